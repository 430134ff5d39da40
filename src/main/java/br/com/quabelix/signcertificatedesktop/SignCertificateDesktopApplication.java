/*
 * Acts as the JavaFX entry point: builds the main window from main-view.fxml and connects its
 * controller to a presenter and to the WebSocket server owned by a ServiceRegistry. init creates
 * the registry. start builds the UI, installs the tray icon and then starts the services
 * asynchronously with the controller's log as the output. stop removes the tray icon and stops the
 * services. Closing the window only hides it; the tray menu's exit item calls Platform.exit, which
 * leads to stop. A static reference to the running instance lets the Launcher listener thread
 * bring the window forward through Platform.runLater.
 */
package br.com.quabelix.signcertificatedesktop;

import br.com.quabelix.signcertificatedesktop.config.ApplicationConstants;
import br.com.quabelix.signcertificatedesktop.config.ServiceRegistry;
import br.com.quabelix.signcertificatedesktop.controller.SignCertificateController;
import br.com.quabelix.signcertificatedesktop.controller.SignCertificatePresenter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignCertificateDesktopApplication extends Application {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignCertificateDesktopApplication.class);

    /**
     * Set in init and read from the Launcher listener thread. It stays null before init runs, so
     * showExistingInstance does nothing during that time.
     */
    private static SignCertificateDesktopApplication instance;

    private static final int SCENE_WIDTH = 1000;
    private static final int SCENE_HEIGHT = 700;
    private static final int ICON_SIZE = 16;
    private static final int ICON_PADDING = 2;
    /**
     * 16 - 2 * 2 = 12, so the rounded square covers pixels 2 to 13 and leaves a 2-pixel
     * transparent margin.
     */
    private static final int ICON_INNER_SIZE = ICON_SIZE - (ICON_PADDING * 2);
    private static final int ICON_RADIUS = 4;
    private static final int ICON_FONT_SIZE = 10;
    private static final int ICON_TEXT_X = 5;
    private static final int ICON_TEXT_Y = 12;
    private static final int BLUE_R = 66;
    private static final int BLUE_G = 139;
    private static final int BLUE_B = 202;

    private ServiceRegistry serviceRegistry;
    private Stage primaryStage;
    /**
     * Stays null when the tray is unsupported or its setup fails, so the notification and removal
     * methods check it first.
     */
    private TrayIcon trayIcon;

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Traz a janela existente ao foco. Chamado pelo Launcher quando
     * uma segunda instância é iniciada.
     */
    public static void showExistingInstance() {
        if (instance != null) {
            // The caller is the socket listener thread, so the stage is handled on the JavaFX
            // thread through runLater.
            Platform.runLater(instance::showStage);
        }
    }

    @Override
    public void init() {
        // init runs before start, so the registry exists by the time start reads its services.
        instance = this;
        serviceRegistry = new ServiceRegistry();
    }
    
    @Override
    public void start(Stage stage) throws Exception {
        this.primaryStage = stage;

        // Carrega o FXML
        FXMLLoader fxmlLoader = new FXMLLoader(SignCertificateDesktopApplication.class.getResource("main-view.fxml"));
        Scene scene = new Scene(fxmlLoader.load(), SCENE_WIDTH, SCENE_HEIGHT);

        // The controller is only available after load() has built the scene graph.
        SignCertificateController controller = fxmlLoader.getController();
        SignCertificatePresenter presenter = new SignCertificatePresenter(serviceRegistry.getPkcs11Service());
        controller.initServices(presenter, serviceRegistry.getWebSocketServer());

        stage.setTitle(ApplicationConstants.APP_TITLE);
        stage.setScene(scene);
        stage.setResizable(true);
        loadWindowIcon(stage);
        setupCloseHandler(stage);

        // Mantém a aplicação JavaFX em execução ao fechar a ultima janela aberta ( janela Principal )
        Platform.setImplicitExit(false);
        setupSystemTray(stage);
        stage.show();
        LOGGER.info("Interface gráfica carregada com sucesso");

        // Services start only after the stage is shown and the controller is wired, so their log
        // lines reach a live controller. The presenter also receives provisioning status updates.
        serviceRegistry.startAsync(controller::appendLog, presenter);
    }

    @Override
    public void stop() {
        LOGGER.info("Encerrando Desktop Agent...");
        // The tray icon is removed before the services stop, so no tray entry remains after exit.
        removeTrayIcon();
        serviceRegistry.stop();
        LOGGER.info("Agent encerrado com sucesso");
    }

    //Configura o handler de fechamento da janela.
    private void setupCloseHandler(Stage stage) {
        stage.setOnCloseRequest(event -> {
            // Consuming the event cancels the close, so the stage survives and is hidden instead.
            event.consume();
            hideToTray();
        });
    }

    //Configura o ícone na bandeja do sistema e o menu de contexto.
    private void setupSystemTray(Stage stage) {
        // Returning here leaves trayIcon null, so notifications and tray removal become no-ops.
        if (!SystemTray.isSupported()) {
            LOGGER.warn("System Tray não é suportado neste sistema operacional");
            return;
        }

        try {
            SystemTray systemTray = SystemTray.getSystemTray();
            Image image = createTrayIcon();

            PopupMenu popupMenu = createPopupMenu(stage);

            trayIcon = new TrayIcon(image, ApplicationConstants.APP_TITLE, popupMenu);
            trayIcon.setImageAutoSize(true);
            
            // Ação no ícone restaura a janela
            trayIcon.addActionListener(e -> Platform.runLater(this::showStage));

            systemTray.add(trayIcon);
            LOGGER.info("System Tray configurado com sucesso");

        } catch (Exception e) {
            LOGGER.error("Erro ao configurar System Tray", e);
        }
    }

    private PopupMenu createPopupMenu(Stage stage) {
        PopupMenu popupMenu = new PopupMenu();

        MenuItem openItem = new MenuItem("Abrir");
        openItem.addActionListener(e -> Platform.runLater(this::showStage));
        
        MenuItem aboutItem = new MenuItem("Sobre");
        aboutItem.addActionListener(e -> Platform.runLater(this::showAboutDialog));
        
        MenuItem exitItem = new MenuItem("Sair");
        // exitApplication itself moves the work to the JavaFX thread, so no runLater is needed
        // here.
        exitItem.addActionListener(e -> exitApplication(stage));

        popupMenu.add(openItem);
        popupMenu.addSeparator();
        popupMenu.add(aboutItem);
        popupMenu.addSeparator();
        popupMenu.add(exitItem);

        return popupMenu;
    }

    //Encerra a aplicação completamente no JavaFX thread.
    private static void exitApplication(Stage stage) {
        // Platform.exit ends the JavaFX runtime, which calls stop() and shuts down the services.
        Platform.runLater(() -> {
            stage.close();
            Platform.exit();
        });
    }

    private void loadWindowIcon(Stage stage) {
        InputStream iconStream = getClass().getResourceAsStream(ApplicationConstants.ICON_RESOURCE_PATH);
        // getResourceAsStream returns null when the resource is missing, so the window then keeps
        // the default icon.
        if (iconStream != null) {
            stage.getIcons().add(new javafx.scene.image.Image(iconStream));
        } else {
            LOGGER.warn("Ícone da janela não encontrado: {}", ApplicationConstants.ICON_RESOURCE_PATH);
        }
    }

    private Image createTrayIcon() {
        // Tenta carregar imagem do classpath, se falhar cria um ícone simples
        InputStream iconStream = getClass().getResourceAsStream(ApplicationConstants.ICON_RESOURCE_PATH);
        // Uses the same resource as the window icon. A missing resource or a read error falls
        // through to the drawn icon.
        if (iconStream != null) {
            try {
                return ImageIO.read(iconStream);
            } catch (IOException e) {
                LOGGER.warn("Não foi possível carregar ícone personalizado, usando ícone padrão", e);
            }
        }

        // Ícone padrão
        return createDefaultIcon();
    }

    private static Image createDefaultIcon() {
        // ARGB keeps the pixels outside the rounded square transparent.
        BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();

        // Desenha um quadrado arredondado azul
        g2d.setColor(new Color(BLUE_R, BLUE_G, BLUE_B));
        g2d.fillRoundRect(ICON_PADDING, ICON_PADDING, ICON_INNER_SIZE, ICON_INNER_SIZE, ICON_RADIUS, ICON_RADIUS);

        // Desenha letra "S"
        g2d.setColor(Color.WHITE);
        g2d.setFont(new Font("Arial", Font.BOLD, ICON_FONT_SIZE));
        // The baseline sits at y = 12 in a 16-pixel image, and the glyph starts at x = 5.
        g2d.drawString("S", ICON_TEXT_X, ICON_TEXT_Y);

        g2d.dispose();
        return image;
    }
    
    private void showStage() {
        if (primaryStage != null) {
            primaryStage.show();
            // show brings back a hidden stage, and toFront raises it above other windows.
            primaryStage.toFront();
        }
    }

    private void hideToTray() {
        if (primaryStage != null) {
            primaryStage.hide();
            showTrayNotification(ApplicationConstants.TRAY_MESSAGE_TITLE,
                ApplicationConstants.TRAY_MINIMIZE_MESSAGE);
        }
    }

    private void showAboutDialog() {
        String title = ApplicationConstants.APP_TITLE + " - " + ApplicationConstants.APP_VERSION;
        // The port is read from the running server, so the dialog shows the port actually in use.
        String message = "Exemplo Assinador Desktop Agent - Certificado Digital A3\n" +
            "WebSocket rodando na porta " + serviceRegistry.getWebSocketServer().getPort();
        showTrayNotification(title, message);
    }

    private void showTrayNotification(String title, String message) {
        if (trayIcon != null) {
            trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
        }
    }

    private void removeTrayIcon() {
        // SystemTray.getSystemTray throws when the tray is unsupported, so support is checked
        // before removal.
        if (trayIcon != null && SystemTray.isSupported()) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
    }
}

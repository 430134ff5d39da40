/*
 * Runs the JavaFX screen through which a user loads a PKCS#11 token driver, enters the PIN, lists
 * the token's certificates and watches the WebSocket server's status. FXML calls initialize()
 * first, which builds the table, starts a 2-second status timer and disables every input.
 * initServices() must follow to attach the presenter and server, register the presenter callbacks
 * and start the token-removal monitor. Button handlers hand presenter calls to daemon background
 * threads. Each result comes back through Platform.runLater, where handlers set the enabled state
 * of the buttons, the token indicator and the log. The presenter and server fields stay null until
 * initServices(), so the timer tick guards against that.
 */
package br.com.quabelix.signcertificatedesktop.controller;

import br.com.quabelix.signcertificatedesktop.config.ApplicationConstants;
import br.com.quabelix.signcertificatedesktop.pkcs11.CertificateValidationStatus;
import br.com.quabelix.signcertificatedesktop.utils.CertificateDisplayUtils;
import br.com.quabelix.signcertificatedesktop.websocket.model.CertificateInfo;
import br.com.quabelix.signcertificatedesktop.websocket.server.SignWebSocketServer;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller principal da interface de certificados PKCS#11.
 * Gerencia a UI e delega operações ao SignCertificatePresenter.
 */
public class SignCertificateController {

    private static final Logger log = LoggerFactory.getLogger(SignCertificateController.class);

    // ===== CONSTANTES DE CORES =====
    private static final String COLOR_GREEN = "#27ae60";
    /**
     * Yellow marks in-between states such as initialized-but-no-PIN, a closed or expired session,
     * or TLS still starting. Red marks errors and not-ready states, and green marks an open
     * session or a running server.
     */
    private static final String COLOR_YELLOW = "#f39c12";
    private static final String COLOR_RED = "#e74c3c";

    // ===== CONSTANTES DE TEMPO =====
    private static final int WS_STATUS_INTERVAL_SECONDS = 2;

    // ===== CONSTANTES DE DIÁLOGO =====
    private static final int DIALOG_WIDTH = 500;

    // ===== CONSTANTES DE LOG =====
    private static final String LOG_DATE_FORMAT_PATTERN = "HH:mm:ss";
    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance can serve appendLog
     * from any thread. The pattern yields prefixes like 14:05:09.
     */
    private static final DateTimeFormatter LOG_DATE_FORMATTER =
            DateTimeFormatter.ofPattern(LOG_DATE_FORMAT_PATTERN);

    // ===== CONSTANTES DE NOMES DE THREAD =====
    private static final String THREAD_NAME_PKCS11_INIT = "pkcs11-init";
    /**
     * Each name labels one kind of daemon thread started by runInBackground, so these workers can
     * be told apart in thread dumps and logs.
     */
    private static final String THREAD_NAME_PKCS11_MANUAL_INIT = "pkcs11-manual-init";
    private static final String THREAD_NAME_LIST_CERTIFICATES = "list-certificates";
    private static final String THREAD_NAME_TOKEN_MONITOR = "token-removal-monitor";
    /**
     * The token monitor polls on its own thread every 2000 ms, separate from the Timeline that
     * ticks on the FX thread.
     */
    private static final int TOKEN_MONITOR_INTERVAL_MS = 2_000;

    // ===== FXML FIELDS =====
    @FXML private PasswordField pinField;
    @FXML private Button btnInitialize;
    @FXML private Button btnListCertificates;
    @FXML private Hyperlink btnDisconnect;
    @FXML private TableView<CertificateInfo> certificateTable;
    @FXML private TableColumn<CertificateInfo, String> colCN;
    @FXML private TableColumn<CertificateInfo, String> colIssuer;
    @FXML private TableColumn<CertificateInfo, String> colNotBefore;
    @FXML private TableColumn<CertificateInfo, String> colNotAfter;
    @FXML private TableColumn<CertificateInfo, String> colStatus;
    @FXML private TextArea logArea;
    @FXML private Circle tokenStatusIndicator;
    @FXML private Label tokenStatusLabel;
    @FXML private Circle wsStatusIndicator;
    @FXML private Label wsStatusLabel;
    @FXML private Label wsPortLabel;
    @FXML private Label wsClientsLabel;

    // ===== DEPENDENCIES =====
    private SignCertificatePresenter presenter;
    private SignWebSocketServer webSocketServer;
    /**
     * Bound to the table in initialize(). It is changed only on the FX thread, through setAll in
     * the listing handler and clear inside the session-closed callback's runLater.
     */
    private final ObservableList<CertificateInfo> certificateList = FXCollections.observableArrayList();

    // ===== INITIALIZATION =====
    /**
     * Inicializa os serviços necessários para o controller.
     *
     * @param presenter     O presenter para acessar operações PKCS#11 (não pode ser nulo)
     * @param webSocketServer O servidor WebSocket para obter status (não pode ser nulo)
     * @throws NullPointerException se algum parâmetro for nulo
     */
    public void initServices(SignCertificatePresenter presenter, SignWebSocketServer webSocketServer) {
        // Must run after FXML loading, because the callbacks and status refresh touch the injected
        // controls.
        this.presenter = presenter;
        this.webSocketServer = webSocketServer;
        // appendLog queues its UI work with runLater, so the server can call it from its own
        // threads.
        this.webSocketServer.setLogConsumer(this::appendLog);
        // Limpa a tabela quando a sessão PKCS#11 é encerrada
        this.presenter.setOnSessionClosedCallback(() -> Platform.runLater(certificateList::clear));
        // Desabilita botão "Inicializar" quando o provisionamento TLS falha
        this.presenter.setOnProvisioningFailedCallback(() -> Platform.runLater(this::handleProvisioningFailed));
        // Reabilita o botão ao sucesso do provisionamento
        this.presenter.setOnProvisioningSucceededCallback(() -> Platform.runLater(this::handleProvisioningSucceeded));
        // Refreshes the server status at once instead of waiting for the first timer tick.
        updateWebSocketStatus();
        startTokenRemovalMonitor();
    }

    @FXML
    public void initialize() {
        // At this point presenter and webSocketServer are still null, so nothing here may call
        // them.
        setupTableColumns();
        setupStatusTimer();
        certificateTable.setItems(certificateList);
        certificateTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // btnInitialize stays disabled until the provisioning-succeeded callback or a failure
        // handler enables it.
        btnInitialize.setDisable(true);
        pinField.setDisable(true);
        btnListCertificates.setDisable(true);
        btnDisconnect.setDisable(true);

        setTokenStatus(COLOR_RED, "Aguardando inicialização");
        appendLog("Aplicação iniciada. Aguardando operações...");
    }

    // ===== ACTION HANDLERS =====
    @FXML
    private void onInitializeToken() {
        // Disabling before the thread starts blocks a second click from launching a parallel
        // initialization. The result handlers enable the button again on the failure paths.
        appendLog("Inicializando PKCS#11...");
        btnInitialize.setDisable(true);
        runInBackground(THREAD_NAME_PKCS11_INIT, this::doInitializeToken);
    }

    @FXML
    private void onListCertificates() {
        // A blocked PIN is refused before reading the field, so no further attempt reaches the
        // token.
        if (presenter.isPinBlocked()) {
            showAlert(Alert.AlertType.ERROR, "PIN Bloqueado",
                    "Limite de tentativas atingido.",
                    "A entrada de PIN foi bloqueada por segurança.\nReinicie a aplicação para tentar novamente.\nATENÇÃO: Tentativas adicionais podem bloquear permanentemente o token.\n");
            return;
        }

        // The PIN is read here on the FX thread and captured by the lambda, so the worker thread
        // never touches the control.
        String pin = pinField.getText();
        if (pin == null || pin.isBlank()) {
            showAlert(Alert.AlertType.WARNING, "PIN Necessário",
                    "Informe o PIN do token.",
                    "Digite o PIN do certificado digital no campo correspondente.");
            pinField.requestFocus();
            return;
        }
        appendLog("Abrindo sessão com o token e listando certificados...");
        // Enabled again in both the success and the error path of doListCertificates.
        btnListCertificates.setDisable(true);
        runInBackground(THREAD_NAME_LIST_CERTIFICATES, () -> doListCertificates(pin));
    }

    @FXML
    private void onCloseSession() {
        // Runs on the FX thread. The table is cleared only through the presenter's session-closed
        // callback. btnListCertificates stays enabled, so a new PIN can reopen the session.
        presenter.closeSession();
        setTokenStatus(COLOR_YELLOW, "Sessão fechada - token disponível");
        btnDisconnect.setDisable(true);
        pinField.clear();
        appendLog("Sessão com o token fechada.");
    }

    @FXML
    private void onClearLog() {
        logArea.clear();
    }

    // ===== OPERAÇÕES PKCS#11 =====
    private void doInitializeToken() {
        try {
            // Runs on the pkcs11-init thread. The result has three outcomes (no drivers, drivers
            // but no token, success), and each is handled on the FX thread.
            SignCertificatePresenter.TokenInitResult result = presenter.initializeToken();

            if (result.noDrivers()) {
                Platform.runLater(this::handleNoDriversDetected);
            } else if (result.tokenNotConnected()) {
                Platform.runLater(() -> handleTokenNotConnected(result.providersCount()));
            } else {
                Platform.runLater(() -> handleSuccessfulInitialization(result.tokenInfo(), result.providersCount()));
            }

        } catch (Exception e) {
            // Catches any exception, runtime ones included, so the button is always handed back to
            // the user through the error handler.
            Platform.runLater(() -> handleInitializationError(e));
        }
    }

    /**
     * Runs on the pkcs11-manual-init thread with the path already trimmed by the dialog handler.
     */
    private void doInitializeWithLibrary(String libraryPath) {
        try {
            presenter.initializeWithLibrary(libraryPath);
            Platform.runLater(() -> {
                setTokenStatus(COLOR_YELLOW, "PKCS#11 inicializado (manual) - insira o PIN");
                btnListCertificates.setDisable(false);
                pinField.setDisable(false);
                // As in automatic success, initialization stays disabled once a driver is loaded.
                btnInitialize.setDisable(true);
                appendLog("Driver registrado manualmente: " + libraryPath);
            });
        } catch (Exception e) {
            Platform.runLater(() -> {
                setTokenStatus(COLOR_RED, "Driver inválido ou não encontrado.");
                btnInitialize.setDisable(false);
                btnListCertificates.setDisable(true);
                pinField.setDisable(true);
                appendLog("Erro ao registrar driver manual: " + e.getMessage());
                showAlert(Alert.AlertType.ERROR, "Driver Inválido",
                        "Não foi possível carregar o driver informado.",
                        e.getMessage() + "\n\nVerifique se o caminho esta correto e o arquivo existe.");
            });
        }
    }

    /**
     * Runs on the list-certificates thread with the PIN captured on the FX thread.
     */
    private void doListCertificates(String pin) {
        try {
            SignCertificatePresenter.CertificateListResult result = presenter.listCertificates(pin);
            // Clears the failure count after a good PIN, so earlier wrong attempts do not carry
            // over to later sessions.
            presenter.resetPinFailures();
            Platform.runLater(() -> handleSuccessfulCertificateListing(result.certificates(), result.providerInfo()));

        } catch (Exception e) {
            // The failure is recorded on this thread before runLater is queued, so handlePinError
            // already sees the updated count when it checks for a block.
            boolean isPinError = isPinError(e);
            if (isPinError) {
                presenter.recordPinFailure();
            }

            Platform.runLater(() -> {
                // Enabled even on error so the user can retry. handlePinError disables it again if
                // the limit was just reached.
                btnListCertificates.setDisable(false);
                appendLog("Erro ao listar certificados: " + e.getMessage());

                if (isPinError) {
                    handlePinError();
                } else {
                    showAlert(Alert.AlertType.ERROR, "Erro ao Listar",
                            "Não foi possível acessar os certificados.",
                            e.getMessage());
                }
            });
        }
    }

    /**
     * Runs on the FX thread after recordPinFailure. It decides between a final blocked state and a
     * retry warning that shows the remaining attempts.
     */
    private void handlePinError() {
        if (presenter.isPinBlocked()) {
            pinField.setDisable(true);
            btnListCertificates.setDisable(true);
            setTokenStatus(COLOR_RED, "PIN bloqueado - limite de tentativas atingido");
            appendLog("Limite de tentativas de PIN atingido. Entrada de PIN bloqueada.");
            showAlert(Alert.AlertType.ERROR, "PIN Bloqueado", "Limite de tentativas atingido.",
                    "A entrada de PIN foi bloqueada por segurança.\nReinicie a aplicação para tentar novamente.\nATENÇÃO: Tentativas adicionais podem bloquear permanentemente o token.\n");
        } else {
            // The count comes from the presenter, which owns the failure counter and limit.
            int remaining = presenter.getRemainingPinAttempts();
            showAlert(Alert.AlertType.ERROR, "PIN Incorreto",
                    "O PIN informado está incorreto.",
                    "Verifique o PIN e tente novamente.\nTentativas restantes: " + remaining + "\n\nMúltiplas tentativas incorretas podem bloquear permanentemente o token.");
        }
    }

    /**
     * A null or TRUSTED status falls back to the certificate's own validity flag. Each other
     * handled status maps to its own label. Any other enum constant throws from inside the cell
     * value factory while the table renders.
     */
    private static String trustStatusLabel(CertificateInfo cert) {
        CertificateValidationStatus trustStatus = cert.getCertificateValidationStatus();
        if (trustStatus == null || trustStatus == CertificateValidationStatus.TRUSTED) {
            return cert.isValid() ? ApplicationConstants.STATUS_VALID : ApplicationConstants.STATUS_INVALID;
        }
        return switch (trustStatus) {
            case NOT_ICP_BRASIL          -> ApplicationConstants.STATUS_NOT_ICP_BRASIL;
            case REVOKED                 -> ApplicationConstants.STATUS_REVOKED;
            case REVOCATION_UNAVAILABLE  -> ApplicationConstants.STATUS_REVOCATION_UNAVAILABLE;
            case CHAIN_UNAVAILABLE_OFFLINE -> ApplicationConstants.STATUS_CHAIN_UNAVAILABLE_OFFLINE;
            default -> throw new IllegalStateException("Unexpected value: " + trustStatus);
        };
    }

    /**
     * The match is a case-sensitive substring test on "PIN". A message such as "CKR_PIN_INCORRECT"
     * counts as a PIN error, "pin wrong" does not, and a null message yields false.
     */
    private static boolean isPinError(Exception e) {
        String msg = e.getMessage();
        return msg != null && msg.contains("PIN");
    }

    // ===== TABLE SETUP =====
    private void setupTableColumns() {
        // Each factory wraps a freshly computed string in a new property, so cells show a
        // snapshot. The table re-reads values when certificateList changes.
        colCN.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getCommonName()));
        colIssuer.setCellValueFactory(d -> new SimpleStringProperty(CertificateDisplayUtils.extractCN(d.getValue().getIssuerDN())));
        colNotBefore.setCellValueFactory(d -> new SimpleStringProperty(CertificateDisplayUtils.formatDate(d.getValue().getNotBefore())));
        colNotAfter.setCellValueFactory(d -> new SimpleStringProperty(CertificateDisplayUtils.formatDate(d.getValue().getNotAfter())));
        colStatus.setCellValueFactory(d -> new SimpleStringProperty(
                trustStatusLabel(d.getValue())));

        // The style centers the status column's content. The cell factory below supplies the cells
        // that render the label text.
        colStatus.setStyle("-fx-alignment: CENTER;");

        // Each call creates a new cell for the status column. The value it receives is the label
        // from trustStatusLabel.
        colStatus.setCellFactory(col -> new StatusBadgeCell());
    }

    // ===== STATUS MANAGEMENT =====
    private void setupStatusTimer() {
        // The KeyFrame handler runs on the FX thread every two seconds for the life of the screen.
        // It starts before initServices, hence the null checks in the tick.
        Timeline timeline = new Timeline(
            new KeyFrame(Duration.seconds(WS_STATUS_INTERVAL_SECONDS), e -> checkSessionAndRefreshStatus())
        );
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }

    private void checkSessionAndRefreshStatus() {
        // checkAndExpireSession runs on the FX thread at each tick. A true result means the
        // presenter closed an idle session, which only this method reports to the user.
        if (presenter != null && presenter.checkAndExpireSession()) {
            Platform.runLater(() -> {
                setTokenStatus(COLOR_YELLOW, "Sessão expirada por inatividade");
                appendLog("Sessão PKCS#11 encerrada por inatividade.");
            });
        }
        updateWebSocketStatus();
    }

    private void updateWebSocketStatus() {
        // Guards the timer ticks that fire before initServices assigns the server.
        if (webSocketServer == null) return;

        // Always defers the refresh with runLater, even when already on the FX thread.
        Platform.runLater(this::refreshWebSocketStatus);
    }

    private void refreshWebSocketStatus() {
        // After a provisioning failure this returns early, so the red failure text set by
        // handleProvisioningFailed is not overwritten every two seconds.
        if (presenter != null && presenter.isProvisioningFailed()) {
            return;
        }
        try {
            // While TLS is not up, the client count is shown as 0 without querying connections.
            if (!webSocketServer.isStarted()) {
                wsStatusIndicator.setFill(Color.web(COLOR_YELLOW));
                wsStatusLabel.setText("WebSocket: Iniciando TLS...");
                wsPortLabel.setText("Porta: " + webSocketServer.getPort());
                wsClientsLabel.setText("Clientes conectados: 0");
                return;
            }

            int clients = webSocketServer.getConnections().size();
            int port = webSocketServer.getPort();

            wsStatusIndicator.setFill(Color.web(COLOR_GREEN));
            wsStatusLabel.setText("WebSocket: Rodando");
            wsPortLabel.setText("Porta: " + port);
            wsClientsLabel.setText("Clientes conectados: " + clients);
        } catch (Exception e) {
            wsStatusIndicator.setFill(Color.web(COLOR_RED));
            wsStatusLabel.setText("WebSocket: Erro");
            appendLog(e.getMessage());
            log.error(String.valueOf(e));
        }
    }

    private void setTokenStatus(String color, String text) {
        tokenStatusIndicator.setFill(Color.web(color));
        tokenStatusLabel.setText(text);
    }

    /**
     * Daemon threads do not keep the JVM alive, so the endless monitor loop and any stuck token
     * call end when the application exits.
     */
    private static void runInBackground(String threadName, Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.setName(threadName);
        thread.start();
    }

    /**
     * showAndWait blocks until the alert closes and must run on the FX thread. Every caller here
     * is an FXML handler or code inside runLater.
     */
    private void showAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.initOwner(getOwnerWindow());
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }

    private Window getOwnerWindow() {
        // The owner is taken from btnInitialize's scene, so the button must be attached to a shown
        // window when an alert opens.
        return btnInitialize.getScene().getWindow();
    }

    // ===== INITIALIZATION RESULT HANDLERS =====
    private void handleNoDriversDetected() {
        // Sets the same disabled state as the other failure handlers before the modal dialog
        // opens.
        setTokenStatus(COLOR_RED, "Token não detectado");
        btnInitialize.setDisable(false);
        btnListCertificates.setDisable(true);
        pinField.setDisable(true);

        appendLog("Nenhum driver PKCS#11 detectado automaticamente. Solicitando caminho manual...");

        // The dialog is modal. OK yields the entered text, which is trimmed and loaded on a
        // background thread. Cancel or closing the dialog leads to the cancellation handler.
        TextInputDialog dialog = new TextInputDialog();
        dialog.initOwner(getOwnerWindow());
        dialog.setTitle("Driver PKCS#11 não encontrado");
        dialog.setHeaderText("Nenhum driver foi detectado automaticamente.");
        dialog.setContentText("Informe o caminho completo da biblioteca do token (.dll no Windows):\nEx: C:\\Windows\\System32\\eToken.dll");
        dialog.getEditor().setPrefWidth(DIALOG_WIDTH);

        dialog.showAndWait().ifPresentOrElse(
                path -> runInBackground(THREAD_NAME_PKCS11_MANUAL_INIT, () -> doInitializeWithLibrary(path.trim())),
                this::handleManualInitializationCancelled
        );
    }

    private void handleManualInitializationCancelled() {
        setTokenStatus(COLOR_RED, "Driver não configurado");
        btnInitialize.setDisable(false);
        btnListCertificates.setDisable(true);
        pinField.setDisable(true);
        appendLog("Inicialização cancelada pelo usuario.");
    }

    private void handleTokenNotConnected(int providersCount) {
        setTokenStatus(COLOR_RED, "Token não conectado");
        btnInitialize.setDisable(false);
        btnListCertificates.setDisable(true);
        pinField.setDisable(true);

        // providersCount comes from the presenter's result, for example 2, giving "2 driver(s)
        // disponível(eis)...".
        appendLog(providersCount + " driver(s) disponível(eis), mas nenhum token USB foi detectado.");
        appendLog("Conecte o token USB e clique em 'Inicializar' novamente.");

        showAlert(Alert.AlertType.WARNING, "Token não detectado",
                "Drivers encontrados, mas token não está conectado.",
                "Foi(ram) encontrado(s) " + providersCount + " driver(s) PKCS#11 no sistema,\n" +
                "mas nenhum token USB foi detectado.\n\n" +
                "Conecte o token e clique em 'Inicializar' novamente.");
    }

    /**
     * Runs on the FX thread. tokenInfo is expected to hold, under "providers", a list of maps with
     * "name" and "library" keys.
     */
    private void handleSuccessfulInitialization(Map<String, Object> tokenInfo, int providersCount) {
        setTokenStatus(COLOR_YELLOW, "PKCS#11 inicializado - insira o PIN");
        btnListCertificates.setDisable(false);
        pinField.setDisable(false);
        btnInitialize.setDisable(true);

        appendLog("PKCS#11 inicializado com sucesso. " + providersCount + " driver(s) disponível(eis):");
        // The cast is unchecked, so a value of another element type fails only when its entries
        // are read in the loop. A missing key yields null and skips the listing.
        @SuppressWarnings("unchecked")
        List<Map<String, String>> providers = (List<Map<String, String>>) tokenInfo.get("providers");
        if (providers != null && !providers.isEmpty()) {
            providers.forEach(provider ->
                appendLog("  - " + provider.get("name") + ": " + provider.get("library"))
            );
        }
    }

    private void handleInitializationError(Exception e) {
        setTokenStatus(COLOR_RED, "Erro ao inicializar PKCS#11");
        btnInitialize.setDisable(false);
        btnListCertificates.setDisable(true);
        pinField.setDisable(true);

        appendLog("Erro ao inicializar PKCS#11: " + e.getMessage());
        showAlert(Alert.AlertType.ERROR, "Erro PKCS#11",
                "Falha ao inicializar o driver do token.",
                e.getMessage() + "\n\nVerifique:\n1. Token USB esta conectado\n2. Driver esta instalado");
    }

    // ===== TOKEN REMOVAL MONITOR =====
    private void startTokenRemovalMonitor() {
        // The loop sleeps before each check, so the first presence check comes two seconds after
        // initServices.
        runInBackground(THREAD_NAME_TOKEN_MONITOR, () -> {
            // InterruptedException restores the interrupt flag so the loop condition ends the
            // thread. Any other exception thrown by the presenter ends only this check; the next
            // one runs after the interval.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(TOKEN_MONITOR_INTERVAL_MS);
                    // A true result means the presenter found the token gone and closed the
                    // session. UI cleanup is then queued for the FX thread.
                    if (presenter != null && presenter.checkTokenPresenceAndCloseIfRemoved()) {
                        Platform.runLater(this::handleTokenRemovedDuringSession);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (RuntimeException e) {
                    // The monitor keeps running; the next check may succeed.
                }
            }
        });
    }

    /**
     * Runs on the FX thread. It returns the controls to the pre-initialization state, enabling
     * only btnInitialize, and disconnects all WebSocket clients.
     */
    private void handleTokenRemovedDuringSession() {
        pinField.clear();
        pinField.setDisable(true);
        btnDisconnect.setDisable(true);
        btnListCertificates.setDisable(true);
        btnInitialize.setDisable(false);
        setTokenStatus(COLOR_RED, "Token removido — inicialize novamente");
        appendLog("Token removido fisicamente. Sessão e conexão WebSocket encerradas.");
        if (webSocketServer != null) {
            webSocketServer.closeAllConnectionsWithMessage();
        }
    }

    // ===== PROVISIONING CALLBACK HANDLERS =====
    private void handleProvisioningSucceeded() {
        // Only enables the initialize button, leaving PIN entry and listing to the later
        // initialization steps.
        btnInitialize.setDisable(false);
    }

    /**
     * Disables every token input and marks the server red. From here on refreshWebSocketStatus
     * returns early, so this failure text stays on screen.
     */
    private void handleProvisioningFailed() {
        btnInitialize.setDisable(true);
        pinField.setDisable(true);
        btnListCertificates.setDisable(true);
        wsStatusIndicator.setFill(Color.web(COLOR_RED));
        wsStatusLabel.setText("WebSocket: Falha no provisionamento TLS");
    }

    // ===== CERTIFICATE LISTING HANDLER =====
    private void handleSuccessfulCertificateListing(List<CertificateInfo> certs, Map<String, String> providerInfo) {
        // setAll replaces the whole list in one change, and the bound table redraws from it.
        certificateList.setAll(certs);
        setTokenStatus(COLOR_GREEN, "Token conectado - " + certs.size() + " certificado(s)");
        btnListCertificates.setDisable(false);
        btnDisconnect.setDisable(false);
        appendLog("Sessão aberta. " + certs.size() + " certificado(s) encontrado(s).");
        // getOrDefault supplies a placeholder when the presenter omits a key. providerInfo itself
        // must not be null.
        appendLog("Provider ativo: " + providerInfo.getOrDefault("name", "Desconhecido"));
        appendLog("Biblioteca: " + providerInfo.getOrDefault("library", "Desconhecida"));
    }

    // ===== LOGGING =====
    /**
     * Adiciona uma mensagem ao log de atividades da aplicação.
     * Método público utilizado em threads assíncronos.
     *
     * @param message A mensagem a ser registrada (não deve ser nula)
     */
    public void appendLog(String message) {
        // The timestamp is taken on the calling thread before queuing, so it records when the
        // event happened and not when the FX thread gets to show it.
        String timestamp = LocalDateTime.now().format(LOG_DATE_FORMATTER);
        String line = "[" + timestamp + "] " + message + "\n";
        Platform.runLater(() -> {
            logArea.appendText(line);
            // Double.MAX_VALUE scrolls the text area to its last line, keeping the newest entry
            // visible.
            logArea.setScrollTop(Double.MAX_VALUE);
        });
    }

}

/*
 * Allows only one running copy of the application by binding a loopback server socket on a fixed
 * port before starting the JavaFX application. If the bind succeeds, a daemon thread accepts
 * connections and asks the running application to bring its window forward for each one. If
 * binding throws an IOException, the process treats the port as owned by another instance,
 * connects to it once as a signal, and returns without starting the UI. The connection carries no
 * data, and its arrival alone is the signal.
 */
package br.com.quabelix.signcertificatedesktop;

import br.com.quabelix.signcertificatedesktop.config.ApplicationConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launcher com controle de instância única via socket.
 * Tenta abrir um ServerSocket local (porta 47200). Se falhar,
 * sinaliza a instância existente e encerra imediatamente.
 */
public class Launcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(Launcher.class);

    public static void main(String[] args) {
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            // Binding to the loopback address accepts only local connections. A backlog of 1 is
            // enough because a connection is only a signal and is closed as soon as it is
            // accepted.
            ServerSocket serverSocket = new ServerSocket(ApplicationConstants.SINGLE_INSTANCE_PORT, 1, loopback);
            startInstanceListener(serverSocket);
            SignCertificateDesktopApplication.main(args);
        } catch (IOException exception) {
            LOGGER.info("Outra instância já está em execução. Abrindo janela existente.");
            signalExistingInstance();
        }
    }

    private static void startInstanceListener(ServerSocket serverSocket) {
        var listenerThread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept()) {
                    LOGGER.info("Nova tentativa de abertura de instância. Trazendo janela ao foco.");
                    SignCertificateDesktopApplication.showExistingInstance();
                } catch (IOException exception) {
                    // accept throws once the socket is closed, so a warning is logged only when
                    // the failure happened while the socket was still open.
                    if (!serverSocket.isClosed()) {
                        LOGGER.warn("Erro no listener de instância única", exception);
                    }
                }
            }
        });
        listenerThread.setName("single-instance-listener");
        // As a daemon thread it does not keep the JVM alive after the JavaFX application exits.
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    private static void signalExistingInstance() {
        try {
            // Opening the connection is enough to make the other process bring its window forward,
            // so the socket is closed right away.
            Socket ignored = new Socket(
                InetAddress.getLoopbackAddress(),
                ApplicationConstants.SINGLE_INSTANCE_PORT
            );
            ignored.close();
        } catch (IOException exception) {
            LOGGER.warn("Não foi possível sinalizar a instância existente", exception);
        }
    }
}

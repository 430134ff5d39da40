/*
 * Provisions TLS and then starts a secure WebSocket server on a background daemon thread, and
 * stops that server on request. startAsync spawns the thread, and runProvisioning provisions,
 * takes an SSL context from the supplier, installs an SSL factory on the server, starts it, and
 * reports the outcome to the log consumer and the listener. The volatile started flag is set only
 * after a successful start, so stop does nothing if the server never came up.
 */
package br.com.quabelix.signcertificatedesktop.config;

import br.com.quabelix.signcertificatedesktop.provisioning.ProvisioningStatusListener;
import br.com.quabelix.signcertificatedesktop.provisioning.TlsProvisioningService;
import br.com.quabelix.signcertificatedesktop.websocket.server.SignWebSocketServer;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketLifecycleManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketLifecycleManager.class);

    private final TlsProvisioningService tlsProvisioner;
    private final SignWebSocketServer webSocketServer;
    private final Supplier<SSLContext> sslContextSupplier;

    /**
     * Volatile because the provisioning thread writes it and stop may read it from another thread.
     */
    private volatile boolean started;

    public WebSocketLifecycleManager(
        TlsProvisioningService tlsProvisioner,
        SignWebSocketServer webSocketServer,
        Supplier<SSLContext> sslContextSupplier) {

        this.tlsProvisioner = tlsProvisioner;
        this.webSocketServer = webSocketServer;
        this.sslContextSupplier = sslContextSupplier;
    }

    public void startAsync(Consumer<String> log, ProvisioningStatusListener listener) {
        Thread t = new Thread(() -> runProvisioning(log, listener), "provisioning-thread");
        // A daemon thread lets the JVM exit without waiting for provisioning to finish.
        t.setDaemon(true);
        t.start();
    }

    private void runProvisioning(Consumer<String> log, ProvisioningStatusListener listener) {
        try {
            log.accept("Iniciando provisionamento do certificado TLS corporativo...");
            tlsProvisioner.provisionIfNeeded();

            log.accept("Configurando contexto SSL...");
            // The SSL context is requested only after provisionIfNeeded returns, and any exception
            // thrown before this skips it.
            SSLContext sslContext = sslContextSupplier.get();
            // The factory and SSL flag are set before start() so the server starts with SSL.
            webSocketServer.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
            webSocketServer.setSslEnabled(true);

            webSocketServer.start();
            webSocketServer.setStarted(true);
            // Set last, so a failure in start() leaves it false and stop() returns early.
            started = true;
            LOGGER.info("WebSocket Server iniciado na porta {}", webSocketServer.getPort());
            log.accept(
                "WebSocket Server iniciado em wss://ws-host.example:"
                    + webSocketServer.getPort());
            listener.onProvisioningSucceeded();
        } catch (Exception e) {
            LOGGER.error("Falha ao iniciar serviços TLS/WebSocket", e);
            log.accept("ERRO ao provisionar TLS: " + e.getMessage());
            // Only one level of cause is reported.
            if (e.getCause() != null) {
                log.accept("Causa: " + e.getCause().getMessage());
            }
            log.accept("A aplicação não conseguirá receber conexões seguras (WSS).");
            log.accept("Para resolver: verifique o certificado raiz, a conectividade com o SIGN e reinicie a aplicação.");
            // The message passed to the listener can be null if the exception has none.
            listener.onProvisioningFailed(e.getMessage());
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        try {
            // Waits up to WEBSOCKET_STOP_TIMEOUT ms for open connections to close.
            webSocketServer.stop(ApplicationConstants.WEBSOCKET_STOP_TIMEOUT);
            LOGGER.info("WebSocket Server parado com sucesso");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            LOGGER.warn("Interrupção ao parar WebSocket Server", e);
        }
    }
}

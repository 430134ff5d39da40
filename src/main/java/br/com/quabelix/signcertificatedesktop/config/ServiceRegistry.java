/*
 * Creates and owns the application's long-lived services in its constructor. These are the
 * PKCS#11, signer and HTTP services, the platform-specific provisioning components from
 * ProvisioningComponentFactory, and the WebSocket server. TLS provisioning, the server and an
 * SSLContext supplier are handed to a WebSocketLifecycleManager. The constructor only creates and
 * connects objects; startAsync starts the managed work and stop shuts it down. One
 * certificateInstaller instance is shared by the provisioning service and the WebSocket server.
 */
package br.com.quabelix.signcertificatedesktop.config;

import br.com.quabelix.signcertificatedesktop.pkcs11.PKCS11Service;
import br.com.quabelix.signcertificatedesktop.provisioning.ProvisioningComponentFactory;
import br.com.quabelix.signcertificatedesktop.provisioning.ProvisioningStatusListener;
import br.com.quabelix.signcertificatedesktop.provisioning.TlsProvisioningService;
import br.com.quabelix.signcertificatedesktop.service.HttpService;
import br.com.quabelix.signcertificatedesktop.sign.service.SignerService;
import br.com.quabelix.signcertificatedesktop.websocket.server.SignWebSocketServer;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceRegistry.class);

    private final PKCS11Service pkcs11Service;
    private final SignWebSocketServer webSocketServer;
    private final WebSocketLifecycleManager lifecycleManager;

    public ServiceRegistry() {
        LOGGER.info("Inicializando serviços...");

        this.pkcs11Service = new PKCS11Service();
        var signerService = new SignerService();
        var httpService = new HttpService();

        // Every provisioning component comes from this one factory, so all of them belong to the
        // same platform.
        var componentFactory = ProvisioningComponentFactory.forCurrentPlatform();
        var executor = componentFactory.createProcessExecutor();
        var fileService = componentFactory.createFileService();
        var hostnameResolver = componentFactory.createHostnameResolver();
        var certificateStore = componentFactory.createCertificateStore();
        var executionContextResolver = componentFactory.createExecutionContextResolver();
        // The CSR generator needs the executor, file service, execution context resolver and
        // hostname resolver, so those are created first.
        var csrGenerator = componentFactory.createCsrGenerator(
            executor, fileService, executionContextResolver, hostnameResolver);
        var pkiClient = componentFactory.createPkiClient(httpService);
        var certificateInstaller = componentFactory.createCertificateInstaller(executor, fileService);
        var tlsProvisioningService = new TlsProvisioningService(
            certificateStore, csrGenerator, pkiClient, certificateInstaller, executionContextResolver);

        int websocketPort = EnvironmentConfig.resolveWebSocketPort();
        // The port comes from WEBSOCKET_PORT or the default. The server is created here but
        // started only through the lifecycle manager.
        this.webSocketServer = new SignWebSocketServer(
            websocketPort, pkcs11Service, signerService, httpService, certificateInstaller);
        this.webSocketServer.setConnectionLostTimeout(ApplicationConstants.CONNECTION_LOST_TIMEOUT);

        this.lifecycleManager = new WebSocketLifecycleManager(
            tlsProvisioningService,
            webSocketServer,
            SslContextFactory::createForCurrentPlatform);
    }

    public void startAsync(Consumer<String> log, ProvisioningStatusListener listener) {
        lifecycleManager.startAsync(log, listener);
    }

    public void stop() {
        // PKCS#11 cleanup runs before the lifecycle manager is stopped.
        pkcs11Service.cleanup();
        lifecycleManager.stop();
    }

    public PKCS11Service getPkcs11Service() {
        return pkcs11Service;
    }

    public SignWebSocketServer getWebSocketServer() {
        return webSocketServer;
    }
}

package br.com.quabelix.signcertificatedesktop.provisioning;

import br.com.quabelix.signcertificatedesktop.config.ApplicationConstants;
import br.com.quabelix.signcertificatedesktop.provisioning.csr.CsrGenerator;
import br.com.quabelix.signcertificatedesktop.provisioning.install.CertificateInstaller;
import br.com.quabelix.signcertificatedesktop.provisioning.model.CertificateChain;
import br.com.quabelix.signcertificatedesktop.provisioning.pki.PkiClient;
import br.com.quabelix.signcertificatedesktop.provisioning.store.CertificateStore;
import br.com.quabelix.signcertificatedesktop.provisioning.system.ExecutionContextResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orquestrador do fluxo de provisionamento TLS corporativo.
 * <p>
 * Coordena a verificação do certificado instalado, geração de CSR, solicitação ao Serviço de Emissão e
 * instalação do certificado no Trust store / Keychain do SO.
 * <p>
 * Delega para implementações de:
 * {@link CertificateStore}, {@link CsrGenerator}, {@link PkiClient},
 * {@link CertificateInstaller}
 * e {@link ExecutionContextResolver}.
 *
 */
public class TlsProvisioningService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TlsProvisioningService.class);

    private final CertificateStore certificateStore;
    private final CsrGenerator csrGenerator;
    private final PkiClient pkiClient;
    private final CertificateInstaller certificateInstaller;
    private final ExecutionContextResolver contextResolver;

    public TlsProvisioningService(
            CertificateStore certificateStore,
            CsrGenerator csrGenerator,
            PkiClient pkiClient,
            CertificateInstaller certificateInstaller,
            ExecutionContextResolver contextResolver) {
        this.certificateStore = certificateStore;
        this.csrGenerator = csrGenerator;
        this.pkiClient = pkiClient;
        this.certificateInstaller = certificateInstaller;
        this.contextResolver = contextResolver;
    }

    /**
     * Executa o provisionamento TLS se necessário.
     * <p>
     * Verifica se já existe certificado válido instalado. Se não existir,
     * executa o fluxo completo de provisionamento.
     */
    public void provisionIfNeeded() {
        // Only a present, currently valid certificate skips provisioning. An expired one, or any
        // error reading the store, leads to a full run.
        if (certificateStore.isValidCertificateInstalled(ApplicationConstants.TLS_CERT_ALIAS)) {
            LOGGER.info("Certificado TLS já instalado (alias: {}). Provisionamento desnecessário.",
                    ApplicationConstants.TLS_CERT_ALIAS);
            return;
        }

        provision();
    }

    /**
     * The order matters. The ID must exist before the request, and the CSR must put the key pair
     * in place before install. The keyword is saved only after install succeeds. Any exception
     * stops the remaining steps.
     */
    private void provision() {
        LOGGER.info("Iniciando provisionamento do certificado TLS corporativo...");

        // Resolved once so the ID, certificate and keyword all go to the same machine or user
        // storage.
        boolean machineContext = contextResolver.isMachineContext();
        String installationId = certificateInstaller.ensureInstallationId(machineContext);
        // On macOS this also stores the private key that install needs, so it must run before
        // install.
        String csrPem = csrGenerator.generateCsr();

        CertificateChain chain = pkiClient.requestCertificate(csrPem, installationId);

        certificateInstaller.install(chain, machineContext);

        certificateInstaller.saveInstallationKeyword(
                chain.installationKeyword(), machineContext);

        LOGGER.info("Provisionamento concluído com sucesso.");
    }
}

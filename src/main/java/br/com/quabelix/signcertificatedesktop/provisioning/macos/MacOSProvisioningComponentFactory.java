/*
 * Assembles the macOS provisioning components: a shared default executor, file service and
 * hostname resolver, plus the macOS context resolver, keychain store, CSR generator and installer,
 * and an HTTP client for the issuing service. The CSR generator and installer created by one
 * factory instance share a single key-pair holder. That holder is how the private key made in
 * generateCsr reaches install, so components from different instances do not see each other's
 * keys.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.macos;

import br.com.quabelix.signcertificatedesktop.provisioning.ProvisioningComponentFactory;
import br.com.quabelix.signcertificatedesktop.provisioning.csr.CsrGenerator;
import br.com.quabelix.signcertificatedesktop.provisioning.install.CertificateInstaller;
import br.com.quabelix.signcertificatedesktop.provisioning.pki.HttpPkiClient;
import br.com.quabelix.signcertificatedesktop.provisioning.pki.PemParser;
import br.com.quabelix.signcertificatedesktop.provisioning.pki.PkiClient;
import br.com.quabelix.signcertificatedesktop.provisioning.pki.PkiResponseParser;
import br.com.quabelix.signcertificatedesktop.provisioning.shared.DefaultHostnameResolver;
import br.com.quabelix.signcertificatedesktop.provisioning.shared.DefaultProcessExecutor;
import br.com.quabelix.signcertificatedesktop.provisioning.shared.DefaultTempFileService;
import br.com.quabelix.signcertificatedesktop.provisioning.store.CertificateStore;
import br.com.quabelix.signcertificatedesktop.provisioning.system.ExecutionContextResolver;
import br.com.quabelix.signcertificatedesktop.provisioning.system.FileService;
import br.com.quabelix.signcertificatedesktop.provisioning.system.HostnameResolver;
import br.com.quabelix.signcertificatedesktop.provisioning.system.ProcessExecutor;
import br.com.quabelix.signcertificatedesktop.service.HttpService;

import java.security.KeyPair;
import java.util.concurrent.atomic.AtomicReference;

public class MacOSProvisioningComponentFactory implements ProvisioningComponentFactory {

    /**
     * One holder per factory, shared by every CSR generator and installer it creates.
     */
    private final AtomicReference<KeyPair> keyPairHolder = new AtomicReference<>();

    @Override
    public ProcessExecutor createProcessExecutor() {
        return new DefaultProcessExecutor();
    }

    @Override
    public FileService createFileService() {
        return new DefaultTempFileService();
    }

    @Override
    public HostnameResolver createHostnameResolver() {
        return new DefaultHostnameResolver();
    }

    @Override
    public ExecutionContextResolver createExecutionContextResolver() {
        return new MacOSExecutionContextResolver();
    }

    @Override
    public CertificateStore createCertificateStore() {
        return new MacOSCertificateStore();
    }

    @Override
    public CsrGenerator createCsrGenerator(
            ProcessExecutor executor,
            FileService fileService,
            ExecutionContextResolver contextResolver,
            HostnameResolver hostnameResolver) {
        // Only the hostname resolver is used; the executor, file service and context resolver
        // parameters are ignored on macOS.
        return new MacOSCsrGenerator(keyPairHolder, hostnameResolver);
    }

    @Override
    public PkiClient createPkiClient(HttpService httpService) {
        // Each call builds a new client whose response parser delegates PEM handling to a
        // PemParser.
        return new HttpPkiClient(httpService, new PkiResponseParser(new PemParser()));
    }

    @Override
    public CertificateInstaller createCertificateInstaller(
            ProcessExecutor executor,
            FileService fileService) {
        // The installer runs commands and temp files through the executor and file service passed
        // in, not ones created here.
        return new MacOSCertificateInstaller(executor, fileService, keyPairHolder);
    }
}

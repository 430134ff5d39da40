/*
 * Abstracts how the TLS provisioning components are built for each operating system. Callers first
 * obtain a factory and create the process executor, file service, hostname resolver and context
 * resolver with the no-argument methods. They then pass those into the CSR generator and installer
 * creators. The static helpers choose the concrete factory from the Platform value, and each call
 * returns a new factory instance, so components meant to cooperate should come from the same
 * instance.
 */
package br.com.quabelix.signcertificatedesktop.provisioning;

import br.com.quabelix.signcertificatedesktop.provisioning.csr.CsrGenerator;
import br.com.quabelix.signcertificatedesktop.provisioning.install.CertificateInstaller;
import br.com.quabelix.signcertificatedesktop.provisioning.macos.MacOSProvisioningComponentFactory;
import br.com.quabelix.signcertificatedesktop.provisioning.pki.PkiClient;
import br.com.quabelix.signcertificatedesktop.provisioning.store.CertificateStore;
import br.com.quabelix.signcertificatedesktop.provisioning.system.ExecutionContextResolver;
import br.com.quabelix.signcertificatedesktop.provisioning.system.FileService;
import br.com.quabelix.signcertificatedesktop.provisioning.system.HostnameResolver;
import br.com.quabelix.signcertificatedesktop.provisioning.system.Platform;
import br.com.quabelix.signcertificatedesktop.provisioning.system.ProcessExecutor;
import br.com.quabelix.signcertificatedesktop.provisioning.windows.WindowsProvisioningComponentFactory;
import br.com.quabelix.signcertificatedesktop.service.HttpService;

public interface ProvisioningComponentFactory {

    ProcessExecutor createProcessExecutor();

    FileService createFileService();

    HostnameResolver createHostnameResolver();

    ExecutionContextResolver createExecutionContextResolver();

    CertificateStore createCertificateStore();

    CsrGenerator createCsrGenerator(
            ProcessExecutor processExecutor,
            FileService fileService,
            ExecutionContextResolver contextResolver,
            HostnameResolver hostnameResolver);

    PkiClient createPkiClient(HttpService httpService);

    CertificateInstaller createCertificateInstaller(
            ProcessExecutor processExecutor,
            FileService fileService);

    static ProvisioningComponentFactory forCurrentPlatform() {
        return forPlatform(Platform.current());
    }

    /**
     * Maps WINDOWS and MACOS to their factories; the switch expression has no default, so adding a
     * Platform constant stops compilation until a case is added here.
     */
    static ProvisioningComponentFactory forPlatform(Platform platform) {
        return switch (platform) {
            case WINDOWS -> new WindowsProvisioningComponentFactory();
            case MACOS -> new MacOSProvisioningComponentFactory();
        };
    }
}

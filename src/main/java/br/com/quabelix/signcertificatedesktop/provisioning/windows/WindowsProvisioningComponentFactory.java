/*
 * Builds the Windows provisioning components, and each call returns a new instance. The factory
 * holds no state of its own. The process executor, file service, hostname resolver and context
 * resolver are made by their own methods and passed back in. This lets the CSR generator and the
 * certificate installer share the same instances. Helpers used by only one component, such as the
 * INF builder, the response and PEM parsers, and the thumbprint extractor, are created inline.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.windows;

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

/**
 * Fábrica concreta de componentes de provisionamento para Windows.
 * Encapsula a criação de todas as dependências específicas do SO.
 *
 * <p>
 * Esta classe contém as referências a todas as implementações
 * Windows-specific, isolando-as do resto do sistema.
 * </p>
 */
public class WindowsProvisioningComponentFactory implements ProvisioningComponentFactory {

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
  public CertificateStore createCertificateStore() {
    return new WindowsCertificateStore();
  }

  @Override
  public CsrGenerator createCsrGenerator(final ProcessExecutor executor, final FileService fileService,
                                         final ExecutionContextResolver contextResolver, final HostnameResolver hostnameResolver) {
    // The generator writes the INF text from a new CertreqInfBuilder to a path given by
    // fileService and runs certreq through the executor. It then reads back and deletes the CSR
    // file. contextResolver chooses between the machine and user INF content.
    return new WindowsCsrGenerator(executor, fileService, contextResolver, hostnameResolver, new CertreqInfBuilder());
  }

  @Override
  public PkiClient createPkiClient(final HttpService httpService) {
    // PEM parsing sits inside the response parser. The given HttpService is passed through
    // unchanged for transport.
    return new HttpPkiClient(httpService, new PkiResponseParser(new PemParser()));
  }

  @Override
  public CertificateInstaller createCertificateInstaller(final ProcessExecutor executor, final FileService fileService) {
    // Gets the same executor and file service types as the CSR generator, plus a new thumbprint
    // extractor.
    return new WindowsCertificateInstaller(executor, fileService, new CertificateThumbprintExtractor());
  }

  @Override
  public ExecutionContextResolver createExecutionContextResolver() {
    // Nothing is cached: each isMachineContext call on this resolver starts a new whoami process.
    return new WindowsExecutionContextResolver();
  }
}

package br.com.quabelix.signcertificatedesktop.provisioning.windows;

import br.com.quabelix.signcertificatedesktop.config.ApplicationConstants;
import br.com.quabelix.signcertificatedesktop.provisioning.csr.CsrGenerator;
import br.com.quabelix.signcertificatedesktop.provisioning.system.ExecutionContextResolver;
import br.com.quabelix.signcertificatedesktop.provisioning.system.FileService;
import br.com.quabelix.signcertificatedesktop.provisioning.system.HostnameResolver;
import br.com.quabelix.signcertificatedesktop.provisioning.system.ProcessExecutor;

import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gera um CSR (Certificate Signing Request) utilizando o CertReq
 * do Windows.
 *
 * <p>
 * Monta um arquivo INF com os parâmetros do CSR, executa o
 * certreq.exe para criar o CSR e depois lê o conteúdo
 * gerado.
 * </p>
 */
public class WindowsCsrGenerator implements CsrGenerator {

  private static final Logger LOGGER = LoggerFactory.getLogger(WindowsCsrGenerator.class);

  private final ProcessExecutor processExecutor;
  private final FileService fileService;
  private final ExecutionContextResolver contextResolver;
  private final HostnameResolver hostnameResolver;
  private final CertreqInfBuilder infBuilder;

  /**
   * Cria um gerador de CSR para Windows.
   *
   * @param processExecutor    executor de processos
   * @param fileService        serviço de arquivos temporários
   * @param contextResolver    resolver do contexto de execução
   * @param hostnameResolver   resolver do hostname
   * @param infBuilder         builder do arquivo INF
   */
  public WindowsCsrGenerator(final ProcessExecutor processExecutor,
                             final FileService fileService,
                             final ExecutionContextResolver contextResolver,
                             final HostnameResolver hostnameResolver,
                             final CertreqInfBuilder infBuilder) {
    this.processExecutor = processExecutor;
    this.fileService = fileService;
    this.contextResolver = contextResolver;
    this.hostnameResolver = hostnameResolver;
    this.infBuilder = infBuilder;
  }

  /**
   * Runs certreq with a temporary INF file and returns the CSR text. Every call writes and removes
   * the same two file names.
   */
  @Override
  public String generateCsr() {
    LOGGER.info("Gerando CSR via certreq.exe...");

    final boolean machineContext = contextResolver.isMachineContext();
    final String hostname = hostnameResolver.resolve();

    // Machine context and user context get different INF contents for the same hostname.
    final String infContent = machineContext
        ? infBuilder.buildForMachineContext(hostname)
        : infBuilder.buildForUserContext(hostname);

    final Path infPath = fileService.resolvePath(ApplicationConstants.CERTREQ_INF_FILENAME);
    final Path csrPath = fileService.resolvePath(ApplicationConstants.CERTREQ_CSR_FILENAME);

    fileService.write(infPath, infContent);

    // "-new" builds the request from the INF and "-q" keeps certreq from prompting. If the process
    // fails, the exception propagates and the CSR file is never read.
    try {
      processExecutor.execute(List.of(
          ApplicationConstants.CERTREQ_EXE,
          "-new",
          "-q",
          infPath.toString(),
          csrPath.toString()
      ));
    } finally {
      // The INF is removed whether or not certreq succeeded.
      fileService.silentDelete(infPath);
    }

    LOGGER.debug("CSR gerado em: {}", csrPath);
    // This is reached only after certreq returned normally. The CSR file is removed once its
    // content has been read.
    return fileService.readAndDelete(csrPath);
  }
}

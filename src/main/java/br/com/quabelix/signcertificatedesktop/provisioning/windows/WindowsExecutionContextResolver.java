/*
 * Decides whether the process runs in the Windows machine context by starting whoami with /user
 * and looking for the system SID in its output. If the command cannot be started, read or waited
 * on, it falls back to comparing the user.name system property with SYSTEM, ignoring case.
 * createProcess is protected, so a subclass can supply a different process.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.windows;

import br.com.quabelix.signcertificatedesktop.config.ApplicationConstants;
import br.com.quabelix.signcertificatedesktop.provisioning.system.ExecutionContextResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolve o contexto de execução de acordo com a Microsoft/Windows.
 */
public class WindowsExecutionContextResolver implements ExecutionContextResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(WindowsExecutionContextResolver.class);

  private static final String WINDOWS_SYSTEM_SID = "S-1-5-18";
  private static final String WINDOWS_SYSTEM_USERNAME = "SYSTEM";

  @Override
  public boolean isMachineContext() {
    try {
      final Process process = createProcess();
      // The three pipes are closed once read, so repeated checks hold no handles.
      try (InputStream in = process.getInputStream(); OutputStream out = process.getOutputStream();
           InputStream err = process.getErrorStream()) {
        // All output is read before waitFor, so the child cannot stall on a full pipe. The exit
        // code is never checked; only the text decides the result.
        final String output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output.contains(WINDOWS_SYSTEM_SID);
      }
    } catch (final InterruptedException e) {
      // Restores the interrupt flag so callers still see the interruption. The answer then comes
      // from the user-name fallback, whose empty default never equals SYSTEM.
      Thread.currentThread().interrupt();
      LOGGER.debug("Não foi possível verificar o contexto de execução: {}", e.getMessage(), e);
      return WINDOWS_SYSTEM_USERNAME.equalsIgnoreCase(System.getProperty("user.name", ""));
    } catch (final IOException e) {
      LOGGER.debug("Não foi possível verificar o contexto de execução: {}", e.getMessage(), e);
      return WINDOWS_SYSTEM_USERNAME.equalsIgnoreCase(System.getProperty("user.name", ""));
    }
  }

  protected Process createProcess() throws IOException {
    final ProcessBuilder pb = new ProcessBuilder(ApplicationConstants.WHOAMI_EXE, "/user");
    // Errors are merged into standard output, so an error text is searched for the SID as well.
    pb.redirectErrorStream(true);
    return pb.start();
  }
}

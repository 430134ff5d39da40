/*
 * Runs one external command to completion and returns everything it printed, decoded as UTF-8. A
 * command that cannot start, an interruption or a non-zero exit each becomes a
 * ProvisioningException that names the command's first element.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.shared;

import br.com.quabelix.signcertificatedesktop.exceptions.ProvisioningException;
import br.com.quabelix.signcertificatedesktop.provisioning.system.ProcessExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Runs the command with stderr merged into stdout. A non-zero exit, or a command that cannot
 * start, throws ProvisioningException carrying the output.
 */
public class DefaultProcessExecutor implements ProcessExecutor {

    @Override
    public String execute(List<String> command) {
        String output;
        int exitCode;
        try {
            // Merging stderr lets one read drain both streams, and reading all output before
            // waitFor keeps the child from stalling on a full pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Closing the child's stdin gives it end of input at once, so a command that reads
            // input does not hang.
            try (InputStream in = process.getInputStream(); OutputStream out = process.getOutputStream();
                 InputStream err = process.getErrorStream()) {
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                exitCode = process.waitFor();
            }
        } catch (IOException e) {
            throw new ProvisioningException("Falha ao executar " + command.get(0) + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ProvisioningException("Execução interrompida: " + command.get(0), e);
        }
        if (exitCode != 0) {
            throw new ProvisioningException(
                    command.get(0) + " terminou com código " + exitCode + ": " + output.trim());
        }
        return output;
    }
}

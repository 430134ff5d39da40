/*
 * Contract for running an external command, given as an argument list, and returning its output as
 * text.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.system;

import java.util.List;

public interface ProcessExecutor {
    String execute(List<String> command);
}

package br.com.quabelix.signcertificatedesktop.exceptions;

/**
 * Unchecked failure of a TLS provisioning step, including a failed external command.
 */
public class ProvisioningException extends RuntimeException {

    public ProvisioningException(String message) {
        super(message);
    }

    public ProvisioningException(String message, Throwable cause) {
        super(message, cause);
    }
}

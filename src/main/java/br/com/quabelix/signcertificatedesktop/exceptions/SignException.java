package br.com.quabelix.signcertificatedesktop.exceptions;

/**
 * Unchecked failure of a signing step: key access, trust check or CMS generation.
 */
public class SignException extends RuntimeException {

    public SignException(String message) {
        super(message);
    }

    public SignException(String message, Throwable cause) {
        super(message, cause);
    }
}

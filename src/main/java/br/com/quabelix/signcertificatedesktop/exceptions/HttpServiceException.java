package br.com.quabelix.signcertificatedesktop.exceptions;

import java.io.IOException;

/**
 * HTTP failure whose message can be shown to the client, such as the backend's own error text.
 */
public class HttpServiceException extends IOException {

    public HttpServiceException(String message) {
        super(message);
    }

    public HttpServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Lists the certificates on the token and replies with a CERTIFICATES message holding only those
 * whose validation status is TRUSTED. Every other certificate is logged to SLF4J with its status
 * and alias, and is not sent. Work starts from the constructor. All three catches route through
 * handleCertificateError, which replies with type ERROR and success false; only the state error
 * carries its exception message to the client.
 */
package br.com.quabelix.signcertificatedesktop.websocket.handlers;

import br.com.quabelix.signcertificatedesktop.pkcs11.CertificateValidationStatus;
import br.com.quabelix.signcertificatedesktop.pkcs11.PKCS11Service;
import br.com.quabelix.signcertificatedesktop.websocket.model.WebSocketMessageType;
import br.com.quabelix.signcertificatedesktop.websocket.utils.WebSocketUtils;

import java.security.GeneralSecurityException;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListCertificatesMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListCertificatesMessageHandler.class);

    private final PKCS11Service pkcs11Service;
    private final WebSocketUtils webSocketUtils;

    public ListCertificatesMessageHandler(
        WebSocket conn,
        PKCS11Service pkcs11Service,
        WebSocketUtils webSocketUtils
    ) {
        this.pkcs11Service = pkcs11Service;
        this.webSocketUtils = webSocketUtils;

        handleMessage(conn);
    }

    private void handleMessage(WebSocket conn) {
        try {
            webSocketUtils.log("Listando certificados do token");
            var certificates = pkcs11Service.listCertificates();

            // Two passes stream the same collection, one to log exclusions and one to collect
            // trusted entries. The comparison is by reference, so a null status counts as
            // excluded.
            certificates.stream()
                .filter(c -> CertificateValidationStatus.TRUSTED != c.getCertificateValidationStatus())
                .forEach(c -> LOGGER.info("Certificado excluído da listagem ({}): {}",
                    c.getCertificateValidationStatus(), c.getAlias()));

            // The result may be empty; it is still sent with success true. For example, three
            // certificates with none trusted log "0 certificado(s)" and send an empty list.
            var trusted = certificates.stream()
                .filter(c -> CertificateValidationStatus.TRUSTED == c.getCertificateValidationStatus())
                .toList();

            webSocketUtils.log(trusted.size() + " certificado(s) ICP-Brasil disponíveis");

            webSocketUtils.sendResponse(
                conn,
                WebSocketMessageType.CERTIFICATES,
                true,
                null,
                trusted
            );

        } catch (IllegalStateException e) {
            // Errors reply with type ERROR rather than CERTIFICATES. Only this state error passes
            // its message through; the others send the generic text.
            handleCertificateError(
                conn,
                "Sessão inválida ao listar certificados",
                "Erro de estado ao listar certificados",
                "Erro de estado: " + e.getMessage(),
                e
            );

        } catch (GeneralSecurityException e) {
            // Checked security failures from listing give the client only the generic text; the
            // detail stays in SLF4J.
            handleCertificateError(
                conn,
                "Erro de segurança ao listar certificados",
                "Erro de segurança ao listar certificados",
                WebSocketUtils.genericErrorMessage(),
                e
            );

        } catch (Exception e) {
            handleCertificateError(
                conn,
                "Erro inesperado ao listar certificados",
                "Erro inesperado ao listar certificados",
                WebSocketUtils.genericErrorMessage(),
                e
            );
        }
    }

    /**
     * Sends logError with the stack trace to SLF4J, logMessage to the user log, and
     * responseMessage to the client. The reply always has type ERROR and success false.
     */
    private void handleCertificateError(
        WebSocket conn,
        String logError,
        String logMessage,
        String responseMessage,
        Exception e
    ) {
        LOGGER.error(logError, e);
        webSocketUtils.log(logMessage);
        webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false, responseMessage, null);
    }

}

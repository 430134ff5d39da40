/*
 * Handles a request to end the token session. It closes the PKCS11 session, then sends a
 * SESSION_CLOSED reply with a success flag. All work runs inside the constructor, so creating the
 * object processes the message, and the instance keeps only its two collaborators afterwards.
 * Failures reply with success false and only a short text.
 */
package br.com.quabelix.signcertificatedesktop.websocket.handlers;

import br.com.quabelix.signcertificatedesktop.pkcs11.PKCS11Service;
import br.com.quabelix.signcertificatedesktop.websocket.model.WebSocketMessageType;
import br.com.quabelix.signcertificatedesktop.websocket.utils.WebSocketUtils;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloseMessageHandler.class);
    private static final String SUCCESS_SESSION_CLOSED = "Sessão fechada";

    private final PKCS11Service pkcs11Service;
    private final WebSocketUtils webSocketUtils;

    public CloseMessageHandler(
        WebSocket conn,
        PKCS11Service pkcs11Service,
        WebSocketUtils webSocketUtils
    ) {
        this.pkcs11Service = pkcs11Service;
        this.webSocketUtils = webSocketUtils;

        // Called last, after both fields are assigned; calling it earlier would use null
        // collaborators.
        handleMessage(conn);
    }

    private void handleMessage(WebSocket conn) {
        try {
            webSocketUtils.log("Fechando sessão do token");
            // If this throws, the success reply below is skipped and one of the catches sends a
            // false reply instead.
            pkcs11Service.closeSession();

            webSocketUtils.sendResponse(
                conn,
                WebSocketMessageType.SESSION_CLOSED,
                true,
                SUCCESS_SESSION_CLOSED,
                null
            );

        } catch (IllegalStateException e) {
            // Only this branch passes the exception message back to the client. Any other error is
            // replaced by the generic text.
            LOGGER.error("Estado inválido ao fechar sessão", e);
            webSocketUtils.log("Erro de estado ao fechar sessão");
            webSocketUtils.sendResponse(
                conn,
                WebSocketMessageType.SESSION_CLOSED,
                false,
                "Erro de estado ao fechar sessão: " + e.getMessage(),
                null
            );

        } catch (Exception e) {
            // The stack trace goes only to SLF4J, while the user log and the client get fixed
            // texts.
            LOGGER.error("Erro ao fechar sessão", e);
            webSocketUtils.log("Erro ao fechar sessão");
            webSocketUtils.sendResponse(
                conn,
                WebSocketMessageType.SESSION_CLOSED,
                false,
                WebSocketUtils.genericErrorMessage(),
                null
            );
        }
    }

}

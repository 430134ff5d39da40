/*
 * Answers a token information request by taking the map from PKCS11Service, adding agentVersion
 * and sending it as a TOKEN_INFO reply. It then writes a one-line summary to the user log,
 * choosing between an active provider and the number of available providers by whether a session
 * is open. The constructor does all of this at once. Failure replies are TOKEN_INFO with success
 * false and fixed text; exception messages never reach the client.
 */
package br.com.quabelix.signcertificatedesktop.websocket.handlers;

import br.com.quabelix.signcertificatedesktop.pkcs11.PKCS11Service;
import br.com.quabelix.signcertificatedesktop.websocket.model.WebSocketMessageType;
import br.com.quabelix.signcertificatedesktop.websocket.utils.WebSocketUtils;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTokenInfoMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetTokenInfoMessageHandler.class);

    private final PKCS11Service pkcs11Service;
    private final WebSocketUtils webSocketUtils;

    public GetTokenInfoMessageHandler(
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
            webSocketUtils.log("Obtendo informações do token");
            var tokenInfo = pkcs11Service.getTokenInfo();
            // The returned map must be mutable. This hard-coded value overwrites any agentVersion
            // already in the map.
            tokenInfo.put("agentVersion", "1.0.0");

            webSocketUtils.sendResponse(
                conn,
                WebSocketMessageType.TOKEN_INFO,
                true,
                "Informações do token obtidas",
                tokenInfo
            );

            // This runs after the reply has gone out and only shapes the log line. If these keys
            // hold values that are not String, the cast throws after the success reply, and the
            // generic catch then sends a second TOKEN_INFO reply with false.
            if (pkcs11Service.isSessionOpen()) {
                var providerName = (String) tokenInfo.get("providerName");
                var library = (String) tokenInfo.get("providerLibrary");
                webSocketUtils.log("Informações do token enviadas: Provider ativo - " +
                    WebSocketUtils.sanitizeForLog(providerName) + " (" + WebSocketUtils.sanitizeForLog(library) + ")");
            } else {
                var providersAvailable = (Integer) tokenInfo.get("providersAvailable");
                // A missing providersAvailable key is logged as 0. For example, an absent key
                // gives "sem sessão - 0 provider(s) disponível(eis)".
                webSocketUtils.log("Informações do token enviadas: sem sessão - " +
                    (providersAvailable != null ? providersAvailable : 0) + " provider(s) disponível(eis)");
            }

        } catch (IllegalStateException e) {
            LOGGER.error("Estado inválido ao obter informações do token", e);
            webSocketUtils.log("Erro de estado ao obter informações do token");
            webSocketUtils.sendResponse(
                conn,
                WebSocketMessageType.TOKEN_INFO,
                false,
                "Estado invalido ao obter informações do token",
                null
            );

        } catch (Exception e) {
            LOGGER.error("Erro ao obter informações do token", e);
            webSocketUtils.log("Erro ao obter informações do token");
            webSocketUtils.sendResponse(
                conn,
                WebSocketMessageType.TOKEN_INFO,
                false,
                WebSocketUtils.genericErrorMessage(),
                null
            );
        }
    }

}

/*
 * Answers a ping at once, from the constructor, with a PONG reply marked successful. The reply has
 * no message, and its payload is an immutable map with the current epoch milliseconds under
 * "timestamp". The handler keeps no fields.
 */
package br.com.quabelix.signcertificatedesktop.websocket.handlers;

import br.com.quabelix.signcertificatedesktop.websocket.model.WebSocketMessageType;
import br.com.quabelix.signcertificatedesktop.websocket.utils.WebSocketUtils;

import java.util.Map;

import org.java_websocket.WebSocket;

public class PingMessageHandler {

    public PingMessageHandler(
        WebSocket conn,
        WebSocketUtils webSocketUtils
    ) {
        webSocketUtils.sendResponse(
            conn,
            WebSocketMessageType.PONG,
            true,
            null,
            Map.of("timestamp", System.currentTimeMillis())
        );
    }

}

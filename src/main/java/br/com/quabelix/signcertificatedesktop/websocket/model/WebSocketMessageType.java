/*
 * Names the message types exchanged over the WebSocket and maps each wire string back to its
 * constant.
 */
package br.com.quabelix.signcertificatedesktop.websocket.model;

import java.util.HashMap;
import java.util.Map;

public enum WebSocketMessageType {
    PING("ping"),
    PONG("pong"),
    GET_TOKEN_INFO("getTokenInfo"),
    TOKEN_INFO("tokenInfo"),
    LIST_CERTIFICATES("listCertificates"),
    CERTIFICATES("certificates"),
    SIGN_PDF("signPDF"),
    SIGNED("signed"),
    SIGN_PROGRESS("signProgress"),
    CLOSE_SESSION("closeSession"),
    SESSION_CLOSED("sessionClosed"),
    CONNECTED("connected"),
    ERROR("error");

    private final String type;

    private static final Map<String, WebSocketMessageType> TYPE_MAP;

    static {
        // Filled once when the enum class initializes, after all constants exist.
        TYPE_MAP = new HashMap<>();
        for (WebSocketMessageType messageType : WebSocketMessageType.values()) {
            TYPE_MAP.put(messageType.type, messageType);
        }
    }

    WebSocketMessageType(String type) {
        this.type = type;
    }

    /**
     * Lookup is exact and case-sensitive: "ping" gives PING, while "Ping", an unknown string or
     * null all return null.
     */
    public static WebSocketMessageType fromString(String type) {
        return TYPE_MAP.get(type);
    }

    public String getType() {
        return type;
    }
}

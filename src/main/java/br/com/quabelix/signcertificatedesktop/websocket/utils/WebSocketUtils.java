package br.com.quabelix.signcertificatedesktop.websocket.utils;

import br.com.quabelix.signcertificatedesktop.websocket.model.WebSocketMessageType;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is shared by the server and every handler it creates, so all of them see the same
 * PIN failure counters.
 */
public class WebSocketUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketUtils.class);

    private static final String GENERIC_ERROR_MESSAGE = "Ocorreu um erro interno. Consulte os logs da aplicação.";

    private static final String LOG_PREFIX = "[WebSocket] ";

    private static final String UNKNOWN_NAME = "unknown";

    // caracteres de quebra de linha ou controle que permitiriam falsificar entradas de log
    // (CRLF log injection, CWE-117)
    private static final Pattern PATTERN_LINE_BREAKS = Pattern.compile("[\r\n\t]");
    private static final Pattern PATTERN_CONTROL_CHARS = Pattern.compile("[\\p{Cntrl}]");

    /** Número máximo de tentativas incorretas de PIN antes do bloqueio temporário. */
    private static final int PIN_MAX_FAILURES = 3;

    /** Duração do bloqueio temporário por IP em milissegundos (60 segundos). */
    private static final long PIN_BLOCK_DURATION_MS = 60_000L;

    /** Estado por IP do cliente para rate limiting anti-brute-force. */
    private final Map<String, Integer> pinFailureCount = new ConcurrentHashMap<>();
    /**
     * Both maps are keyed by remote IP, not by connection. Reconnecting does not clear a count,
     * and all clients from one address share it.
     */
    private final Map<String, Long> pinBlockedUntil = new ConcurrentHashMap<>();

    private final Gson gson = new Gson();

    private Consumer<String> logConsumer;

    public void log(String message) {
        LOGGER.info(message);
        if (logConsumer != null) {
            logConsumer.accept(LOG_PREFIX + message);
        }
    }

    /**
     * Envia uma resposta JSON padronizada ao cliente WebSocket.
     *
     * @param conn conexão WebSocket destinatária
     * @param type tipo da mensagem de resposta
     * @param success indica se a operação foi bem-sucedida
     * @param message mensagem descritiva
     * @param data dados adicionais (pode ser null)
     */
    public void sendResponse(WebSocket conn, WebSocketMessageType type, boolean success, String message, Object data) {
        // "message" and "data" are left out of the response entirely when null rather than sent as
        // null. "timestamp" is in epoch milliseconds.
        Map<String, Object> response = new HashMap<>();
        response.put("type", type.getType());
        response.put("success", success);
        response.put("timestamp", System.currentTimeMillis());

        if (message != null) {
            response.put("message", message);
        }

        if (data != null) {
            response.put("data", data);
        }

        conn.send(gson.toJson(response));
    }

    public static String genericErrorMessage() {
        // Always returns the same fixed text, so no exception detail reaches the client.
        return GENERIC_ERROR_MESSAGE;
    }

    /**
     * Verifica se a tentativa de uso de PIN está bloqueada por rate limiting.
     *
     * @param conn conexão WebSocket
     * @return true se bloqueado (e envia resposta de erro)
     */
    public boolean checkPinRateLimit(WebSocket conn) {
        String ip = getClientIp(conn);
        Long blockedUntil = pinBlockedUntil.get(ip);
        if (blockedUntil != null) {
            long remaining = blockedUntil - System.currentTimeMillis();
            if (remaining > 0) {
                // Rounds up to whole seconds. For example, 1_500 ms left reports 2 s and 1 ms left
                // reports 1 s.
                long seconds = (remaining / 1000) + 1;
                sendResponse(conn, WebSocketMessageType.ERROR, false,
                        "Muitas tentativas incorretas. Aguarde " + seconds + " segundos.", null);
                return true;
            } else {
                // Bloqueio expirou — resetar contadores
                pinBlockedUntil.remove(ip);
                // Clearing the count along with the expired block makes the next failure count as
                // the first again.
                pinFailureCount.remove(ip);
            }
        }
        return false;
    }

    /**
     * Registra uma tentativa incorreta de PIN.
     *
     * @param conn conexão WebSocket
     */
    public void recordPinFailure(WebSocket conn) {
        String ip = getClientIp(conn);
        // merge is atomic on ConcurrentHashMap, so concurrent failures from one IP are each
        // counted.
        int failures = pinFailureCount.merge(ip, 1, Integer::sum);
        // The third failure blocks for 60 s. Every later failure before a reset moves the block
        // end to 60 s after that failure.
        if (failures >= PIN_MAX_FAILURES) {
            pinBlockedUntil.put(ip, System.currentTimeMillis() + PIN_BLOCK_DURATION_MS);
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("IP bloqueado por {} tentativas incorretas de PIN: {}", failures, sanitizeForLog(ip));
            }
            log("IP bloqueado por excesso de tentativas de PIN incorreto");
        }
    }

    /**
     * Reseta o contador de falhas de PIN.
     *
     * @param conn conexão WebSocket
     */
    public void resetPinFailure(WebSocket conn) {
        String ip = getClientIp(conn);
        pinFailureCount.remove(ip);
        pinBlockedUntil.remove(ip);
    }

    private static String getClientIp(WebSocket conn) {
        if (conn.getRemoteSocketAddress() != null) {
            return conn.getRemoteSocketAddress().getAddress().getHostAddress();
        }
        // All connections without a remote address share the "unknown" bucket.
        return UNKNOWN_NAME;
    }

    /**
     * Sanitiza uma String para uso seguro em logs, trocando quebras de linha e tab
     * por "_" e os demais caracteres de controle ASCII (U+0000–U+001F, U+007F) por "?",
     * evitando falsificação de entradas de log (CWE-117 — CRLF log injection).
     *
     * @param input string suspeita de conter caracteres perigosos
     * @return string limpa sem CR/LF/tab/caracteres de controle, ou "(null)" se nula
     */
    public static String sanitizeForLog(String input) {
        if (input == null) {
            return "(null)";
        }
        return PATTERN_CONTROL_CHARS.matcher(
                   PATTERN_LINE_BREAKS.matcher(input).replaceAll("_")
               ).replaceAll("?");
    }

    public void setLogConsumer(Consumer<String> logConsumer) {
        this.logConsumer = logConsumer;
    }
}

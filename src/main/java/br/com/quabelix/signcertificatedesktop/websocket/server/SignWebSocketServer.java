package br.com.quabelix.signcertificatedesktop.websocket.server;

import br.com.quabelix.signcertificatedesktop.config.ApplicationConstants;
import br.com.quabelix.signcertificatedesktop.pkcs11.PKCS11Service;
import br.com.quabelix.signcertificatedesktop.provisioning.install.CertificateInstaller;
import br.com.quabelix.signcertificatedesktop.service.HttpService;
import br.com.quabelix.signcertificatedesktop.sign.service.SignerService;
import br.com.quabelix.signcertificatedesktop.websocket.handlers.CloseMessageHandler;
import br.com.quabelix.signcertificatedesktop.websocket.handlers.GetTokenInfoMessageHandler;
import br.com.quabelix.signcertificatedesktop.websocket.handlers.ListCertificatesMessageHandler;
import br.com.quabelix.signcertificatedesktop.websocket.handlers.PingMessageHandler;
import br.com.quabelix.signcertificatedesktop.websocket.handlers.SignMessageHandler;
import br.com.quabelix.signcertificatedesktop.websocket.model.WebSocketMessageType;
import br.com.quabelix.signcertificatedesktop.websocket.utils.WebSocketUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servidor WebSocket do assinador desktop.
 * Recebe conexoes e processa mensagens de assinatura
 */
public class SignWebSocketServer extends WebSocketServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignWebSocketServer.class);

    private static final String LOG_PREFIX = "[WebSocket] ";

    private static final String UNKNOWN_NAME = "unknown";

    private static final String ERROR_UNKNOWN_MESSAGE_TYPE = "Tipo de mensagem desconhecido: ";

    private static final String ERROR_PROCESSING_MESSAGE = "Erro ao processar mensagem";

    private static final String ERROR_UNSUPPORTED_MESSAGE_TYPE = "Tipo de mensagem não suportado: ";

    private static final String SUCCESS_CONNECTED = "Conectado ao Desktop Agent";

    private static final String LOCALHOST = "localhost";

    private static final String LOOPBACK_IP = "127.0.0.1";

    private static final int WS_CLOSE_POLICY_VIOLATION = 1008;

    /** Tamanho máximo de frame WebSocket: 10 MB. */
    private static final int MAX_FRAME_SIZE = 10 * 1024 * 1024;

    private final PKCS11Service pkcs11Service;
    private final SignerService signerService;
    private final HttpService httpService;
    private final CertificateInstaller certificateInstaller;
    private final Gson gson = new Gson();
    private final WebSocketUtils webSocketUtils = new WebSocketUtils();
    private Consumer<String> logConsumer;
    private boolean sslEnabled;

    /** Flag indicando se o servidor está rodando. */
    private volatile boolean started;

    /**
     * Construtor com as dependências do servidor.
     *
     * @param port porta do servidor
     * @param pkcs11Service instância do PKCS11Service
     * @param signerService instância do SignerService
     * @param httpService instância do HttpService
     * @param certificateInstaller instância do CertificateInstaller
     */
    public SignWebSocketServer(int port, PKCS11Service pkcs11Service, SignerService signerService,
                               HttpService httpService, CertificateInstaller certificateInstaller) {
        // Binding to the loopback address means only processes on this machine can reach the port.
        // The Origin check in onOpen then decides which browser pages may connect.
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.pkcs11Service = pkcs11Service;
        this.signerService = signerService;
        this.httpService = httpService;
        this.certificateInstaller = certificateInstaller;
    }

    /**
     * Call this before starting the server. The same consumer is passed to the PKCS#11 service,
     * the signer and the shared WebSocketUtils, so handler output also reaches it. log() here
     * skips a null consumer.
     */
    public void setLogConsumer(Consumer<String> logConsumer) {
        this.logConsumer = logConsumer;
        // Propagar logConsumer para sub-serviços
        this.pkcs11Service.setLogConsumer(logConsumer);
        this.signerService.setLogConsumer(logConsumer);
        this.webSocketUtils.setLogConsumer(logConsumer);
    }

    private void log(String message) {
        LOGGER.info(message);
        if (logConsumer != null) {
            logConsumer.accept(LOG_PREFIX + message);
        }
    }

    /**
     * Verifica se o Origin HTTP da conexão é permitido.
     * Aceita Origin ausente, origens locais (localhost/127.0.0.1)
     * e o domínio permitido com seus subdomínios.
     *
     * @param origin valor do header Origin da conexão
     * @return true se o Origin é permitido
     */
    private static boolean isOriginAllowed(String origin) {
        // Any non-blank Origin without a host fails both checks below. This includes the literal
        // "null" some browsers send, which parses to a URI whose host is null.
        if (origin == null || origin.isBlank()) return true;

        if (isLocalOrigin(origin)) {
            return true;
        }

        return isAllowedDomainOrigin(origin);
    }

    private static boolean isLocalOrigin(String origin) {
        String host;
        try {
            // URI.create throws IllegalArgumentException on bad syntax. That case and a host-less
            // origin both count as not local. Nothing is logged here, because
            // isAllowedDomainOrigin parses the same string and logs the failure once.
            host = URI.create(origin).getHost();
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        String lower = host.toLowerCase(Locale.ROOT);
        return lower.equals(LOCALHOST) || lower.equals(LOOPBACK_IP);
    }

    private static boolean isAllowedDomainOrigin(String origin) {
        String host;
        try {
            host = URI.create(origin).getHost();
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Origin inválido recebido (redacted): {}", e.getMessage());
            return false;
        }
        if (host == null) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, so "LOCALHOST"-style
        // hosts compare the same everywhere.
        String hostLower = host.toLowerCase(Locale.ROOT);
        // The leading dot in the suffix accepts "app.assinador.example" but not
        // "otherassinador.example". Scheme and port are not checked.
        return hostLower.equals(ApplicationConstants.ALLOWED_ORIGIN_EXACT)
                || hostLower.endsWith(ApplicationConstants.ALLOWED_ORIGIN_SUFFIX);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // The lowercase spelling is tried only if the first lookup is null or blank. If both are
        // absent, the result is null or blank, and isOriginAllowed accepts that.
        String origin = handshake.getFieldValue("Origin");
        if (origin == null || origin.isBlank()) {
            origin = handshake.getFieldValue("origin");
        }

        if (!isOriginAllowed(origin)) {
            LOGGER.warn("Conexão rejeitada — Origin não autorizado (redacted)");
            // 1008 is the RFC 6455 policy-violation close code. Returning here means a rejected
            // client never receives the CONNECTED greeting.
            conn.close(WS_CLOSE_POLICY_VIOLATION, "Origin não autorizado");
            return;
        }

        String remoteAddress = conn.getRemoteSocketAddress() != null
                ? conn.getRemoteSocketAddress().toString() : UNKNOWN_NAME;
        log("Cliente conectado: " + WebSocketUtils.sanitizeForLog(remoteAddress));

        // Enviar mensagem de boas-vindas
        webSocketUtils.sendResponse(conn, WebSocketMessageType.CONNECTED, true, SUCCESS_CONNECTED, null);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String remoteAddress = conn != null && conn.getRemoteSocketAddress() != null
                ? conn.getRemoteSocketAddress().toString() : UNKNOWN_NAME;
        log("Cliente desconectado: " + WebSocketUtils.sanitizeForLog(remoteAddress));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Rejeitar mensagem se exceder o tamanho máximo de frame
        if (message != null && message.length() > MAX_FRAME_SIZE) {
            LOGGER.warn("Mensagem rejeitada: tamanho {} excede limite de {} bytes",
                    message.length(), MAX_FRAME_SIZE);
            // Oversized messages get an ERROR reply and are never parsed. The connection stays
            // open.
            webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false,
                    "Mensagem excede o tamanho máximo permitido", null);
            return;
        }

        try {
            // Gson returns null for a null or empty message, and the check below turns that into
            // the "type missing" reply.
            JsonObject json = gson.fromJson(message, JsonObject.class);

            // Verificar se o campo 'type' existe antes de acessar
            if (json == null || !json.has("type") || json.get("type") == null) {
                log("Erro: mensagem sem campo 'type'");
                webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false,
                        "Mensagem inválida: campo 'type' ausente", null);
                return;
            }

            // An explicit "type": null yields JsonNull, not Java null, so it passes the check
            // above. getAsString then throws, and one of the catch blocks below replies with an
            // error.
            String typeStr = json.get("type").getAsString();

            WebSocketMessageType type = WebSocketMessageType.fromString(typeStr);

            if (type == null) {
                log(ERROR_UNKNOWN_MESSAGE_TYPE + WebSocketUtils.sanitizeForLog(typeStr));
                webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false,
                        ERROR_UNKNOWN_MESSAGE_TYPE + WebSocketUtils.sanitizeForLog(typeStr), null);
                return;
            }
            log("Mensagem recebida: " + type.getType());

            // Direcionar para o handler apropriado
            routeMessage(conn, type, json);

        } catch (JsonParseException e) {
            // Log genérico para JSON malformado — não expor conteúdo da mensagem
            LOGGER.error("Erro ao parsear mensagem JSON", e);
            // No catch branch logs or echoes the raw message. Each sends a fixed ERROR text and
            // leaves the connection open.
            log("Erro ao parsear mensagem JSON");
            webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false,
                    "Mensagem JSON invalida", null);
        } catch (IllegalStateException e) {
            // Log genérico para estrutura JSON inválida — não expor conteúdo
            LOGGER.error("Erro ao processar mensagem: estrutura invalida", e);
            log("Erro: mensagem com estrutura invalida");
            webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false,
                    "Estrutura de mensagem invalida", null);
        } catch (Exception e) {
            // Tratamento geral sem expor conteúdo da mensagem no log
            LOGGER.error("Erro inesperado ao processar mensagem", e);
            log(ERROR_PROCESSING_MESSAGE);
            webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false,
                    WebSocketUtils.genericErrorMessage(), null);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        LOGGER.error("Erro no WebSocket", ex);
        log("Erro no WebSocket");
    }

    @Override
    public void onStart() {
        String scheme = sslEnabled ? "wss" : "ws";
        // The logged host is a fixed name, not the bound loopback address. The scheme reflects
        // sslEnabled only if setSslEnabled ran before start.
        log("WebSocket Server rodando em " + scheme + "://websocket-sign.vendor.example:" + getPort());
        log("Serviço pronto para receber conexões");
    }

    /**
     * Roteia mensagens para os handlers apropriados
     */
    private void routeMessage(WebSocket conn, WebSocketMessageType type, JsonObject json) {
        switch (type) {
            // Each handler does its work in its constructor. A new one is built per message and
            // the instance is not kept.
            case PING -> new PingMessageHandler(conn, webSocketUtils);
            case GET_TOKEN_INFO -> new GetTokenInfoMessageHandler(conn, pkcs11Service, webSocketUtils);
            case LIST_CERTIFICATES -> new ListCertificatesMessageHandler(conn, pkcs11Service, webSocketUtils);
            case SIGN_PDF -> new SignMessageHandler(conn, json, pkcs11Service, signerService, httpService,
                    webSocketUtils, certificateInstaller);
            case CLOSE_SESSION -> new CloseMessageHandler(conn, pkcs11Service, webSocketUtils);
            // A type that fromString recognises but has no case here gets an "unsupported" ERROR
            // reply instead of being dropped.
            default -> webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false,
                    ERROR_UNSUPPORTED_MESSAGE_TYPE + type.getType(), null);
        }
    }

    /**
     * Encerra todas as conexões WebSocket ativas notificando a remoção do token.
     */
    public void closeAllConnectionsWithMessage() {
        // The loop runs over a copy, because closing a connection can remove it from the live
        // collection. Each connection has its own try, so one failed send or close does not stop
        // the rest.
        for (WebSocket conn : new ArrayList<>(getConnections())) {
            try {
                webSocketUtils.sendResponse(conn, WebSocketMessageType.SESSION_CLOSED, false,
                        "Token removido — sessão encerrada", null);
                conn.close();
            } catch (Exception e) {
                LOGGER.warn("Erro ao encerrar conexão WebSocket: {}", e.getMessage());
            }
        }
        log("Conexões WebSocket encerradas por remoção de token");
    }

    /**
     * Retorna se SSL/TLS está habilitado para o servidor.
     *
     * @return true se SSL está habilitado
     */
    public boolean isSslEnabled() {
        return sslEnabled;
    }

    /**
     * Define se SSL/TLS deve ser usado.
     *
     * @param sslEnabled true para habilitar SSL
     */
    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    /**
     * Retorna se o servidor está rodando.
     *
     * @return true se o servidor está ativo
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Define o estado de execução do servidor.
     *
     * @param started true quando o servidor está rodando
     */
    public void setStarted(boolean started) {
        // started is volatile, so a value set here is visible to threads calling isStarted. This
        // class never sets it itself.
        this.started = started;
    }
}

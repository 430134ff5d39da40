/*
 * Starts a real SignWebSocketServer on a free loopback port, backed by the test PKCS#11 token, a
 * fake macOS installer and two JDK HTTP servers, then talks to it with a Java-WebSocket client.
 * One HTTP server listens on the port and path of the configured signature endpoint and records
 * the tenant headers and the last payload. The other records the tenants it receives, so the test
 * can show it is never called. All tests share this static state and the token service, and each
 * test that opens a token session closes it again before it ends.
 */
package br.com.quabelix.signcertificatedesktop.websocket.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabelix.signcertificatedesktop.config.EnvironmentConfig;
import br.com.quabelix.signcertificatedesktop.pkcs11.PKCS11Service;
import br.com.quabelix.signcertificatedesktop.pkcs11.TestPki;
import br.com.quabelix.signcertificatedesktop.provisioning.macos.MacOSCertificateInstaller;
import br.com.quabelix.signcertificatedesktop.provisioning.shared.DefaultTempFileService;
import br.com.quabelix.signcertificatedesktop.service.HttpService;
import br.com.quabelix.signcertificatedesktop.sign.service.SignerService;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The WebSocket API on a plain ws server on a free loopback port, with the test token behind it.
 */
class SignWebSocketServerTest {

    private static final Gson GSON = new Gson();
    /**
     * The server and the tests share this one service, so opening or closing a session here
     * changes what the server answers.
     */
    private static final PKCS11Service PKCS11 = TestPki.service();
    /**
     * Filled on HTTP server threads and read by the tests after the WebSocket reply has arrived.
     */
    private static final List<String> BACKEND_TENANTS = new ArrayList<>();
    private static final List<String> FOREIGN_TENANTS = new ArrayList<>();
    /**
     * Holds only the body of the last request.
     */
    private static final AtomicReference<JsonObject> BACKEND_PAYLOAD = new AtomicReference<>();
    private static SignWebSocketServer server;
    private static HttpServer backend;
    private static HttpServer foreign;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        TestPki.ensureToken();
        PKCS11.initializeWithLibrary(TestPki.LIBRARY);
        // The socket is bound to port 0 and closed again only to learn a free port number to give
        // the server.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // The installation id and keyword come from the plist through plutil.
        var installer = new MacOSCertificateInstaller(command -> command.contains("InstallationId")
                ? "id-1\n" : "keyword-1\n", new DefaultTempFileService(), new AtomicReference<>());
        server = new SignWebSocketServer(port, PKCS11, new SignerService(), new HttpService(), installer);
        server.start();
        // The configured backend, and another host that a client could name as its endpoint.
        URI endpoint = URI.create(EnvironmentConfig.signatureEndpoint());
        // Binds the exact port and path parsed from the configured endpoint, so the server's posts
        // reach this recorder. The endpoint must name an explicit port, because getPort returns -1
        // otherwise.
        backend = backend(endpoint.getPort(), endpoint.getPath(), BACKEND_TENANTS);
        // Port 0 gives the second server any free port. The test reads that port when it names
        // this server as the endpoint.
        foreign = backend(0, "/sign", FOREIGN_TENANTS);
    }

    private static HttpServer backend(int httpPort, String path, List<String> tenants) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext(path, exchange -> {
            tenants.add(exchange.getRequestHeaders().getFirst("X-tenant"));
            // Assumes the body is JSON. Only the last payload is kept.
            BACKEND_PAYLOAD.set(GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8), JsonObject.class));
            byte[] ok = "{\"message\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        http.start();
        return http;
    }

    @AfterAll
    static void stop() throws Exception {
        // Closes the token session in case a failed test left it open.
        PKCS11.closeSession();
        // Gives the WebSocket server up to 1000 ms to close its connections.
        server.stop(1000);
        backend.stop(0);
        foreign.stop(0);
    }

    @Test
    void onlyLocalAndAllowedDomainOriginsConnect() throws Exception {
        // A null origin sends no Origin header. Localhost, the allowed domain and a subdomain of
        // it are all accepted, and each first receives a "connected" message.
        for (String origin : new String[]{null, "http://localhost:3000", "https://assinador.example",
                "https://app.assinador.example"}) {
            Client client = Client.connect(origin);
            assertEquals("connected", client.next().get("type").getAsString(), String.valueOf(origin));
            client.close();
        }
        // This host only ends with the allowed domain's text, with no dot before it, so it must be
        // refused. 1008 is the WebSocket policy-violation close code.
        Client foreign = Client.connect("https://evilassinador.example");
        // poll returns null after 5 s, which fails the assertEquals.
        assertEquals(1008, foreign.closeCode.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void answersEachMessageTypeAndSurvivesBadMessages() throws Exception {
        Client client = Client.connect(null);
        // Discards the connected greeting, so ask returns the reply to its own message.
        client.next();
        assertEquals("pong", client.ask("{\"type\":\"ping\"}").get("type").getAsString());

        JsonObject info = client.ask("{\"type\":\"getTokenInfo\"}");
        assertEquals("tokenInfo", info.get("type").getAsString());
        assertEquals(1, info.getAsJsonObject("data").get("providersAvailable").getAsInt());

        // No session is open yet, so listing fails, but the connection stays usable.
        JsonObject noSession = client.ask("{\"type\":\"listCertificates\"}");
        assertEquals("error", noSession.get("type").getAsString());

        // Malformed JSON, a missing type and an unknown type each get an error reply, and the next
        // message still works.
        assertEquals("Mensagem JSON invalida", client.ask("{nao json").get("message").getAsString());
        assertEquals("Mensagem inválida: campo 'type' ausente", client.ask("{}").get("message").getAsString());
        assertEquals("Tipo de mensagem desconhecido: outro",
                client.ask("{\"type\":\"outro\"}").get("message").getAsString());

        // Opening the session on the shared service directly, not through the socket, is enough
        // for the server to see it.
        PKCS11.openSession(TestPki.PIN.toCharArray());
        JsonObject certificates = client.ask("{\"type\":\"listCertificates\"}");
        assertEquals("certificates", certificates.get("type").getAsString());
        assertEquals(1, certificates.getAsJsonArray("data").size());
        // The token holds one certificate, aliased "valid", which the sign requests below also use
        // as certificateId.
        assertEquals("valid", certificates.getAsJsonArray("data").get(0).getAsJsonObject().get("alias").getAsString());
        assertTrue(client.ask("{\"type\":\"getTokenInfo\"}").getAsJsonObject("data").get("sessionOpen").getAsBoolean());

        // Closing through the socket closes the shared session, so listing fails again.
        assertEquals("sessionClosed", client.ask("{\"type\":\"closeSession\"}").get("type").getAsString());
        assertEquals("error", client.ask("{\"type\":\"listCertificates\"}").get("type").getAsString());
        client.close();
    }

    @Test
    void signPdfSignsEachDocumentOnTheTokenAndPostsToTheBackend() throws Exception {
        PKCS11.openSession(TestPki.PIN.toCharArray());
        Client client = Client.connect(null);
        client.next();
        byte[][] documents = {"%PDF-1 um".getBytes(StandardCharsets.UTF_8), "%PDF-1 dois".getBytes(StandardCharsets.UTF_8)};

        String endpoint = EnvironmentConfig.signatureEndpoint();
        // A request with no documents or with a blank tenant is refused before anything is posted,
        // as the still-empty tenant list shows.
        assertEquals("Nenhum documento fornecido", client.ask(signRequest("tenant-a", new byte[0][], endpoint)).get("message").getAsString());
        assertEquals("Tenant não fornecido", client.ask(signRequest(" ", documents, endpoint)).get("message").getAsString());
        assertTrue(BACKEND_TENANTS.isEmpty());

        client.send(signRequest("tenant-a", documents, endpoint));
        JsonObject reply;
        int progress = 0;
        // Progress messages arrive before the final reply. The loop counts them and stops at the
        // first message of another type.
        while ("signProgress".equals((reply = client.next()).get("type").getAsString())) {
            progress++;
        }
        assertEquals("signed", reply.get("type").getAsString(), reply.toString());
        // Six progress messages are expected for two documents.
        assertEquals(6, progress);
        assertEquals(List.of("tenant-a"), BACKEND_TENANTS);

        JsonObject payload = BACKEND_PAYLOAD.get();
        assertEquals("id-1", payload.get("installationId").getAsString());
        assertEquals("keyword-1", payload.get("installationKeyword").getAsString());
        // Each documentsDetached entry is a detached CMS signature. Attaching the original bytes
        // in the same order lets BouncyCastle check both the digest and the signature against the
        // certificate carried in the CMS.
        int i = 0;
        for (JsonElement detached : payload.getAsJsonArray("documentsDetached")) {
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(documents[i++]),
                    Base64.getDecoder().decode(detached.getAsJsonObject().get("signatureContent").getAsString()));
            SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
            var holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
        }
        // Exactly two signatures, one per document.
        assertEquals(2, i);

        // An endpoint on another host is not followed: the signatures go to the configured backend.
        client.send(signRequest("tenant-b", documents, "http://127.0.0.1:" + foreign.getAddress().getPort() + "/sign"));
        // progress keeps counting from the first request but is not checked again.
        while ("signProgress".equals((reply = client.next()).get("type").getAsString())) {
            progress++;
        }
        assertEquals("signed", reply.get("type").getAsString(), reply.toString());
        // The second post also reaches the configured backend, with tenant-b, and the other server
        // receives nothing.
        assertEquals(List.of("tenant-a", "tenant-b"), BACKEND_TENANTS);
        assertTrue(FOREIGN_TENANTS.isEmpty());
        client.close();
        PKCS11.closeSession();
    }

    /**
     * Builds a signPDF message in which document i gets versionId "v" + i, a title and its Base64
     * bytes. certificateId "valid" is the token's alias.
     */
    private static String signRequest(String tenant, byte[][] documents, String apiEndpoint) {
        List<Map<String, String>> docs = new ArrayList<>();
        for (int i = 0; i < documents.length; i++) {
            docs.add(Map.of("versionId", "v" + i, "title", "Documento " + i,
                    "bytesToSign", Base64.getEncoder().encodeToString(documents[i])));
        }
        return GSON.toJson(Map.of("type", "signPDF", "data", Map.of("certificateId", "valid", "tenant", tenant,
                "envelopeId", "env-1", "documents", docs,
                "apiEndpoint", apiEndpoint)));
    }

    /**
     * Queues received messages and close codes, so the test thread can wait on them with timeouts.
     */
    private static final class Client extends WebSocketClient {
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        private final BlockingQueue<Integer> closeCode = new LinkedBlockingQueue<>();

        private Client(String origin) {
            // Connects by IP to the server's port, and adds an Origin header only when one is
            // given.
            super(URI.create("ws://127.0.0.1:" + port), origin == null ? Map.of() : Map.of("Origin", origin));
        }

        static Client connect(String origin) throws InterruptedException {
            Client client = new Client(origin);
            // connectBlocking returns false on timeout instead of throwing. A failed connect shows
            // up later as next returning null.
            client.connectBlocking(5, TimeUnit.SECONDS);
            return client;
        }

        JsonObject ask(String message) throws InterruptedException {
            send(message);
            return next();
        }

        JsonObject next() throws InterruptedException {
            // Waits up to 30 s, long enough for signing. On timeout the message is null and Gson
            // returns null.
            String message = messages.poll(30, TimeUnit.SECONDS);
            return GSON.fromJson(message, JsonObject.class);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            messages.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // The origin test reads the close code from this queue.
            closeCode.add(code);
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}

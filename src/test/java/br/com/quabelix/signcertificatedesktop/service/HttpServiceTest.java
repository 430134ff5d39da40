/*
 * Runs HttpService against a JDK HttpServer on loopback whose answers are scripted per attempt, to
 * check which failures are retried and which fail at once. The attempts counter is shared by the
 * server handler and the assertions and counts every request the server received.
 */
package br.com.quabelix.signcertificatedesktop.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.quabelix.signcertificatedesktop.exceptions.HttpServiceException;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class HttpServiceTest {

    private final AtomicInteger attempts = new AtomicInteger();

    /** A backend answering the given statuses in turn, then 200. */
    private String backend(int... statuses) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            int attempt = attempts.getAndIncrement();
            // For example, backend(503, 500) answers 503 on attempt 0, 500 on attempt 1 and 200
            // from attempt 2 on.
            int status = attempt < statuses.length ? statuses[attempt] : 200;
            // Error bodies carry a message field, which the client-error test expects to see as
            // the exception message.
            byte[] body = (status == 200 ? "{\"ok\":true}" : "{\"message\":\"recusado " + status + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/endpoint";
    }

    @Test
    void serverErrorsAreRetried() throws Exception {
        // Two server errors, then 200: the third attempt succeeds, so exactly three requests are
        // made.
        assertEquals("{\"ok\":true}", new HttpService().post(backend(503, 500), "tenant", Map.of("a", 1)));
        assertEquals(3, attempts.get());
    }

    @Test
    void clientErrorsFailAtOnceWithTheBackendsMessage() throws Exception {
        HttpServiceException failure = assertThrows(HttpServiceException.class,
                () -> new HttpService().post(backend(403), Map.of("a", 1)));
        assertEquals("recusado 403", failure.getMessage());
        // A 4xx answer is not retried, so only one request is made.
        assertEquals(1, attempts.get());
    }

    @Test
    void downloadFailsAtOnceOnAClientError() throws Exception {
        // The loopback backend stands in for a host of the allowed domain.
        HttpService service = new HttpService() {
            @Override
            public void validateDownloadUrl(String url) {
            }
        };
        String url = backend(404);
        HttpServiceException failure = assertThrows(HttpServiceException.class, () -> service.download(url));
        // The download message is built by the service from the status and the URL, not from the
        // body the backend sent.
        assertEquals("Erro ao baixar documento. HTTP 404: Documento não encontrado - " + url, failure.getMessage());
        assertEquals(1, attempts.get());
    }
}

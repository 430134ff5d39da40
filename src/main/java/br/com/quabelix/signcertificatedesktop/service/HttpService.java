package br.com.quabelix.signcertificatedesktop.service;

import br.com.quabelix.signcertificatedesktop.exceptions.HttpServiceException;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serviço para realizar downloads de documentos e envios de dados ao backend de assinaturas.
 * Possui timeout e retry automático.
 */
public class HttpService {
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpService.class);

  /**
   * Applied both as the client's connect timeout and as each request's timeout.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(30);
  /**
   * This is the total number of attempts, not extra retries, so a request is sent at most 3 times.
   */
  private static final int MAX_RETRIES = 3;
  /**
   * Base of a linear backoff: the wait is 1000 ms after attempt 1 and 2000 ms after attempt 2.
   */
  private static final long RETRY_DELAY_MS = 1000L;
  private static final String LOG_RETRY_FAILED = "Tentativa {} de {} falhou: {}";

  private static final int HTTP_OK = 200;
  private static final int HTTP_MULTIPLE_CHOICES = 300;
  private static final int HTTP_BAD_REQUEST = 400;
  private static final int HTTP_UNAUTHORIZED = 401;
  private static final int HTTP_FORBIDDEN = 403;
  private static final int HTTP_NOT_FOUND = 404;
  private static final int HTTP_INTERNAL_ERROR = 500;

  private static final String MESSAGE_DOMAIN_NOT_AUTHORIZED =
    "URL não permitida: domínio não autorizado";
  private static final String MESSAGE_FIELD = "message";

  private final HttpClient httpClient;
  private final Gson gson;

  /**
   * Cria o serviço HTTP com um {@link HttpClient} configurado
   * com timeout de 30 segundos.
   */
  public HttpService() {
    this.httpClient = HttpClient.newBuilder()
      .connectTimeout(TIMEOUT)
      .build();
    this.gson = new Gson();
  }

  /**
   * Valida se a URL de download é segura.
   *
   * <p>
   * Regras:
   * <ul>
   *   <li>Apenas HTTPS é permitido</li>
   *   <li>Domínio deve ser o domínio autorizado ou um de seus subdomínios</li>
   *   <li>Não são permitidos endereços IP privados (10.x, 172.16-31.x, 192.168.x, 127.x)
   *       nem loopback ou link-local</li>
   * </ul>
   * </p>
   *
   * @param url       URL a ser validada
   * @throws HttpServiceException se a URL não for permitida
   */
  public void validateDownloadUrl(final String url) throws HttpServiceException {
    // Checks run in this order: syntax, scheme, host allowlist, then a DNS lookup. Hosts outside
    // the allowlist are therefore never resolved. Every rejection uses the same message.
    final URI uri = parseUri(url);

    validateScheme(uri.getScheme());
    validateHost(uri.getHost());
    validateResolvedAddresses(uri.getHost());
  }

  private static URI parseUri(final String url) throws HttpServiceException {
    // Null, blank and unparsable URLs all fail with the domain message rather than a parse error.
    if (url == null || url.isBlank()) {
      throw new HttpServiceException(MESSAGE_DOMAIN_NOT_AUTHORIZED);
    }

    try {
      return URI.create(url);
    } catch (final IllegalArgumentException e) {
      throw new HttpServiceException(MESSAGE_DOMAIN_NOT_AUTHORIZED);
    }
  }

  private static void validateScheme(final String scheme) throws HttpServiceException {
    if (!"https".equalsIgnoreCase(scheme)) {
      LOGGER.warn("Tentativa de download com scheme não permitido: {}", scheme);
      throw new HttpServiceException(MESSAGE_DOMAIN_NOT_AUTHORIZED);
    }
  }

  /**
   * getHost returns null when the URI has no server-based authority.
   */
  private static void validateHost(final String host) throws HttpServiceException {
    if (host == null || host.isBlank()) {
      throw new HttpServiceException(MESSAGE_DOMAIN_NOT_AUTHORIZED);
    }

    // Locale.ROOT keeps lower-casing independent of the default locale.
    final String hostLower = host.toLowerCase(Locale.ROOT);
    // Accepts the exact domain, or a name ending in "." plus the domain. A host that merely ends
    // with the same letters, without the dot, is rejected.
    if (!hostLower.equals("allowed-domain.example")
        && !hostLower.endsWith(".allowed-domain.example")) {
      LOGGER.warn("Tentativa de download de domínio não autorizado (domínio redacted)");
      throw new HttpServiceException(MESSAGE_DOMAIN_NOT_AUTHORIZED);
    }
  }

  /**
   * Every resolved address must pass. One loopback, link-local or site-local address (10/8,
   * 172.16/12, 192.168/16) rejects the whole host. A host that cannot be resolved is rejected too.
   */
  private static void validateResolvedAddresses(final String host) throws HttpServiceException {
    try {
      for (final InetAddress addr : InetAddress.getAllByName(host)) {
        if (addr.isLoopbackAddress()
            || addr.isLinkLocalAddress()
            || addr.isSiteLocalAddress()) {
          LOGGER.warn("Tentativa de download para IP privado/loopback (redacted)");
          throw new HttpServiceException(MESSAGE_DOMAIN_NOT_AUTHORIZED);
        }
      }
    } catch (final UnknownHostException e) {
      LOGGER.warn("Não foi possível resolver host para validação de IP");
      throw new HttpServiceException(MESSAGE_DOMAIN_NOT_AUTHORIZED);
    }
  }

  /**
   * Baixa um documento de uma URL fornecida com validação de segurança e retry automático.
   *
   * @param url a URL do documento a ser baixado (deve ser HTTPS e de domínio autorizado)
   * @return um array de bytes contendo o conteúdo do documento
   * @throws IOException          se houver um erro de I/O durante o download
   * @throws HttpServiceException se houver um erro no serviço HTTP (ex: HTTP 404, domínio não autorizado)
   */
  public byte[] download(final String url) throws IOException {
    // Validation happens once, before the retry loop.
    validateDownloadUrl(url);

    LOGGER.info("Baixando documento de domínio autorizado");

    final HttpRequest request = HttpRequest.newBuilder()
      .uri(URI.create(url))
      .timeout(TIMEOUT)
      .GET()
      .build();

    IOException lastException = null;
    // I/O errors and statuses that are neither 2xx nor 4xx, such as 3xx and 5xx, lead to another
    // attempt. The last failure becomes the cause of the final exception.
    for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
      try {
        final HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());

        if (isSuccessfulResponse(response.statusCode())) {
          LOGGER.info("Documento baixado ({} bytes)", response.body().length);
          return response.body();
        }

        final String errorMessage = buildDownloadErrorMessage(response.statusCode(), url);

        if (isClientError(response.statusCode())) {
          throw new HttpServiceException(errorMessage);
        }

        LOGGER.warn(LOG_RETRY_FAILED, attempt, MAX_RETRIES, errorMessage);
        lastException = new HttpServiceException(errorMessage);

        // There is no wait after the final attempt.
        if (attempt < MAX_RETRIES) {
          waitBeforeRetry(attempt);
        }
      } catch (final InterruptedException e) {
        // The interrupt flag is restored and the download ends without further attempts.
        Thread.currentThread().interrupt();
        throw new HttpServiceException("Download interrompido", e);
      } catch (final HttpServiceException e) {
        // A 4xx status ends the download at once, without another attempt.
        throw e;
      } catch (final IOException e) {
        LOGGER.warn(LOG_RETRY_FAILED, attempt, MAX_RETRIES, e.getMessage());
        lastException = e;

        if (attempt < MAX_RETRIES) {
          waitBeforeRetry(attempt);
        }
      }
    }

    throw new HttpServiceException("Falha ao baixar documento após " + MAX_RETRIES + " tentativas", lastException);
  }

  /**
   * Envia uma assinatura para o endpoint informado (POST), sem header de tenant.
   *
   * @param apiEndpoint endpoint da API do backend
   * @param payload     dados a serem enviados
   * @return resposta do servidor como String JSON
   * @throws IOException se houver um erro de I/O durante o envio
   */
  public String post(final String apiEndpoint, final Object payload) throws IOException {
    // A null tenant means no X-tenant header is sent.
    return post(apiEndpoint, null, payload);
  }

  /**
   * Envia uma assinatura para o endpoint informado (POST) usando o tenant informado.
   *
   * @param apiEndpoint endpoint da API do backend
   * @param tenant      tenant do usuário (pode ser nulo)
   * @param payload     dados a serem enviados
   * @return resposta do servidor como String JSON
   * @throws IOException se houver um erro de I/O durante o envio
   */
  public String post(final String apiEndpoint, final String tenant, final Object payload) throws IOException {
    // The payload is serialized once, and the same request is resent on every attempt.
    final String json = gson.toJson(payload);

    LOGGER.info("Enviando assinatura para endpoint configurado");

    final HttpRequest request = buildPostRequest(apiEndpoint, tenant, json);

    IOException lastException = null;
    for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
      final HttpResponse<String> response;
      try {
        response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new HttpServiceException("Envio interrompido", e);
      } catch (final IOException e) {
        LOGGER.warn(LOG_RETRY_FAILED, attempt, MAX_RETRIES, e.getMessage());
        lastException = e;

        if (attempt < MAX_RETRIES) {
          waitBeforeRetry(attempt);
        }
        // Status handling is skipped because this attempt produced no response.
        continue;
      }

      if (isSuccessfulResponse(response.statusCode())) {
        LOGGER.info("Backend respondeu: HTTP {}", response.statusCode());
        return response.body();
      }

      final String errorMessage = buildPostErrorMessage(response.statusCode(), response.body());

      // This is thrown outside the try, so a 4xx response ends the loop at once without retry.
      if (isClientError(response.statusCode())) {
        throw new HttpServiceException(errorMessage);
      }

      LOGGER.warn(LOG_RETRY_FAILED, attempt, MAX_RETRIES, errorMessage);
      lastException = new HttpServiceException(errorMessage);

      if (attempt < MAX_RETRIES) {
        waitBeforeRetry(attempt);
      }
    }

    throw new HttpServiceException("Falha ao enviar assinatura após " + MAX_RETRIES + " tentativas", lastException);
  }

  /**
   * Monta a request POST para o endpoint, incluindo header de tenant quando informado.
   *
   * @param apiEndpoint URI do endpoint
   * @param tenant      tenant opcional
   * @param json        corpo JSON
   * @return request pronta para envio
   */
  private static HttpRequest buildPostRequest(final String apiEndpoint, final String tenant, final String json) {
    final HttpRequest.Builder builder = HttpRequest.newBuilder()
      .uri(URI.create(apiEndpoint))
      .timeout(TIMEOUT)
      .header("Content-Type", "application/json");

    // A blank tenant is treated like null and the header is left out.
    if (tenant != null && !tenant.isBlank()) {
      builder.header("X-tenant", tenant);
    }

    return builder.POST(HttpRequest.BodyPublishers.ofString(json)).build();
  }

  /**
   * Aguarda antes da próxima tentativa de request (retry), com backoff simples.
   *
   * @param attempt número da tentativa atual
   */
  private static void waitBeforeRetry(final int attempt) {
    try {
      // An interrupt here restores the flag instead of propagating.
      TimeUnit.MILLISECONDS.sleep(RETRY_DELAY_MS * attempt);
    } catch (final InterruptedException ie) {
      Thread.currentThread().interrupt();
      LOGGER.warn("Espera antes de retry foi interrompida");
    }
  }

  /**
   * Verifica se o status code representa sucesso HTTP.
   *
   * @param statusCode código HTTP
   * @return true se representar sucesso (2xx)
   */
  private static boolean isSuccessfulResponse(final int statusCode) {
    // Accepts 200–299 inclusive.
    return statusCode >= HTTP_OK && statusCode < HTTP_MULTIPLE_CHOICES;
  }

  /**
   * Verifica se o status code representa um erro de cliente (4xx).
   *
   * @param statusCode código HTTP
   * @return true se for erro de cliente (4xx)
   */
  private static boolean isClientError(final int statusCode) {
    // Accepts 400–499 inclusive. Any other non-2xx code counts as retryable for the callers.
    return statusCode >= HTTP_BAD_REQUEST && statusCode < HTTP_INTERNAL_ERROR;
  }

  /**
   * Constrói a mensagem de erro para downloads HTTP com base no status code.
   *
   * @param statusCode código HTTP
   * @param url URL do download
   * @return mensagem de erro detalhada
   */
  private static String buildDownloadErrorMessage(final int statusCode, final String url) {
    final String baseMessage = "Erro ao baixar documento. HTTP " + statusCode;

    // Example: a 404 gives "Erro ao baixar documento. HTTP 404: Documento não encontrado - "
    // followed by the URL.
    return switch (statusCode) {
      case HTTP_NOT_FOUND -> baseMessage + ": Documento não encontrado - " + url;
      case HTTP_UNAUTHORIZED -> baseMessage + ": Não autorizado - " + url;
      case HTTP_FORBIDDEN -> baseMessage + ": Acesso negado - " + url;
      default -> baseMessage + ": " + url;
    };
  }

  /**
   * Constrói a mensagem de erro para posts HTTP com base no status code e corpo da resposta.
   *
   * @param statusCode código HTTP
   * @param responseBody corpo da resposta contendo a mensagem de erro do backend
   * @return mensagem de erro detalhada
   */
  private String buildPostErrorMessage(final int statusCode, final String responseBody) {
    // A non-null "message" field in a JSON object body wins and is returned as is, without the
    // status code. Other bodies, or a message that cannot be read as a string, fall back to the
    // generic text.
    if (responseBody != null && !responseBody.isEmpty()) {
      try {
        final JsonObject json = gson.fromJson(responseBody, JsonObject.class);
        if (json != null && json.has(MESSAGE_FIELD) && !json.get(MESSAGE_FIELD).isJsonNull()) {
          return json.get(MESSAGE_FIELD).getAsString();
        }
      } catch (final Exception e) {
        LOGGER.debug("Não foi possível extrair mensagem do corpo da resposta do backend");
      }
    }

    final String baseMessage = "Erro do backend. HTTP " + statusCode;
    final String detail = switch (statusCode) {
      case HTTP_BAD_REQUEST -> "Requisição inválida";
      case HTTP_UNAUTHORIZED -> "Não autorizado";
      case HTTP_FORBIDDEN -> "Acesso negado";
      case HTTP_NOT_FOUND -> "Endpoint não encontrado";
      default -> "Erro no servidor";
    };
    // Example: a 503 with body "oops" gives "Erro do backend. HTTP 503: Erro no servidor - oops".
    final String suffix = (responseBody != null) && !responseBody.isEmpty() ? " - " + responseBody : "";

    return baseMessage + ": " + detail + suffix;
  }

}

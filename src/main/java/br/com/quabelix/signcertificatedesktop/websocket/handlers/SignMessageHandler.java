/*
 * Handles one signing request received over a WebSocket, and the constructor runs the whole job
 * before it returns. The JSON "data" element becomes a SignatureRequest and is checked first. The
 * token's signing context is then fetched once and shared to produce a detached signature for
 * every document. The signatures are posted in request order, together with request metadata,
 * certificate details and installation credentials. Progress goes to the client as SIGN_PROGRESS
 * messages, and caught exceptions become an ERROR reply instead of propagating.
 */
package br.com.quabelix.signcertificatedesktop.websocket.handlers;

import br.com.quabelix.signcertificatedesktop.config.EnvironmentConfig;
import br.com.quabelix.signcertificatedesktop.exceptions.HttpServiceException;
import br.com.quabelix.signcertificatedesktop.exceptions.SignException;
import br.com.quabelix.signcertificatedesktop.pkcs11.PKCS11Service;
import br.com.quabelix.signcertificatedesktop.provisioning.install.CertificateInstaller;
import br.com.quabelix.signcertificatedesktop.service.HttpService;
import br.com.quabelix.signcertificatedesktop.sign.model.DocumentsDetached;
import br.com.quabelix.signcertificatedesktop.sign.model.SignatureCertificateDetachedPayload;
import br.com.quabelix.signcertificatedesktop.sign.model.SignaturePayload;
import br.com.quabelix.signcertificatedesktop.sign.service.SignerService;
import br.com.quabelix.signcertificatedesktop.websocket.model.CertificateInfo;
import br.com.quabelix.signcertificatedesktop.websocket.model.EnvelopeDocument;
import br.com.quabelix.signcertificatedesktop.websocket.model.SignatureRequest;
import br.com.quabelix.signcertificatedesktop.websocket.model.SigningContext;
import br.com.quabelix.signcertificatedesktop.websocket.model.WebSocketMessageType;
import br.com.quabelix.signcertificatedesktop.websocket.utils.WebSocketUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignMessageHandler.class);
    private static final String ERROR_NO_DOCUMENTS = "Nenhum documento fornecido";
    private static final String ERROR_INCOMPLETE_DATA = "Dados incompletos para assinatura";
    private final PKCS11Service pkcs11Service;
    private final SignerService signerService;
    private final HttpService httpService;
    private final WebSocketUtils webSocketUtils;
    private final CertificateInstaller certificateInstaller;
    private final Gson gson = new Gson();

    /**
     * conn and json are not stored; they are passed down as arguments, so an instance holds only
     * its collaborators once processing ends.
     */
    public SignMessageHandler(WebSocket conn, JsonObject json,
                               PKCS11Service pkcs11Service, SignerService signerService,
                               HttpService httpService, WebSocketUtils webSocketUtils,
                               CertificateInstaller certificateInstaller) {
        this.pkcs11Service = pkcs11Service;
        this.signerService = signerService;
        this.httpService = httpService;
        this.webSocketUtils = webSocketUtils;
        this.certificateInstaller = certificateInstaller;
        handleMessage(conn, json);
    }

    /**
     * Validation, context lookup, signing of every document and posting run in that order; because
     * posting comes last, a failure while decoding or signing any document means nothing reaches
     * the backend.
     */
    private void handleMessage(WebSocket conn, JsonObject json) {
        try {
            // When "data" is absent, json.get returns null and Gson maps that to a null request,
            // which validateSignatureRequest answers as invalid.
            SignatureRequest request = gson.fromJson(json.get("data"), SignatureRequest.class);

            if (!validateSignatureRequest(conn, request)) {
                return;
            }

            var documentsSize = request.getDocuments().size();
            webSocketUtils.log("Iniciando processo de assinatura para " + documentsSize + " documento(s)");
            sendProgress(conn, "Acessando certificado no token...");

            SigningContext context = pkcs11Service.getSigningContext(request.getCertificateId());
            var documentsDetached = processDocuments(conn, request.getDocuments(), context);
            sendSignaturesToBackend(conn, request, documentsDetached, context.getCertificateInfo());

            var successMsg = documentsSize + " PDF(s) assinado(s) e enviado(s) com sucesso";
            webSocketUtils.log(successMsg);
            webSocketUtils.sendResponse(conn, WebSocketMessageType.SIGNED, true,
                    successMsg, null);

        } catch (IllegalArgumentException e) {
            // A malformed Base64 payload or endpoint URI surfaces as IllegalArgumentException and
            // gets this invalid-data reply. Only the HttpServiceException branch forwards the
            // exception's own message to the client; I/O and other failures get the generic text.
            handleSignError(conn, "Dados inválidos para assinatura", "Erro: dados inválidos", e);
        } catch (IllegalStateException e) {
            handleSignError(conn, "Estado invalido durante assinatura", "Erro de estado durante assinatura", e);
        }catch (HttpServiceException e) {
            handleSignError(conn, "Falha ao enviar assinatura: " + e.getMessage(), e.getMessage(), e);
        } catch (IOException e) {
            handleSignError(conn, "Erro de I/O ao assinar PDF", WebSocketUtils.genericErrorMessage(), e);
        } catch (Exception e) {
            handleSignError(conn, "Erro ao assinar PDF", WebSocketUtils.genericErrorMessage(), e);
        }
    }

    /**
     * The stack trace goes only to the SLF4J log, the short logError text to webSocketUtils.log,
     * and clientMessage is sent separately, so the client text can differ from what is logged.
     */
    private void handleSignError(WebSocket conn, String logError, String clientMessage, Exception e) {
        LOGGER.error(logError, e);
        webSocketUtils.log(logError);
        webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false,
                clientMessage, null);
    }

    /**
     * Returns false only after a response has already been sent, so the caller just stops.
     */
    private boolean validateSignatureRequest(WebSocket conn, SignatureRequest request) {
        if(request == null) {
            webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false,
                    "Requisição inválida", null);
            return false;
        }
        try {
            validateSignatureRequestFields(conn, request);
        } catch (SignException e) {
            LOGGER.warn("Validação de requisição de assinatura falhou: {}", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Checks stop at the first failure, and each failure logs, replies with ERROR, then throws.
     * For example, a request with no documents and no tenant gets only the no-documents error.
     * SignException is not declared here, so it must be unchecked.
     */
    private void validateSignatureRequestFields(WebSocket conn, SignatureRequest request) {
        if (request.getDocuments() == null || request.getDocuments().isEmpty()) {
            webSocketUtils.log("Assinatura falhou: " + ERROR_NO_DOCUMENTS);
            webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false,
                    ERROR_NO_DOCUMENTS, null);
            throw new SignException(ERROR_NO_DOCUMENTS);
        }

        if (request.getCertificateId() == null) {
            webSocketUtils.log("Assinatura falhou: Dados incompletos");
            webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false,
                    ERROR_INCOMPLETE_DATA, null);
            throw new SignException(ERROR_INCOMPLETE_DATA);
        }

        // A blank tenant is rejected like a missing one because it is later passed to the backend
        // post. The thrown exception carries the incomplete-data text, while the client sees the
        // tenant message.
        if (request.getTenant() == null || request.getTenant().isBlank()) {
            webSocketUtils.log("Assinatura falhou: Tenant não fornecido");
            webSocketUtils.sendResponse(conn, WebSocketMessageType.ERROR, false,
                    "Tenant não fornecido", null);
            throw new SignException(ERROR_INCOMPLETE_DATA);
        }
    }

    /**
     * Positions are one-based for display, so three documents produce "1 de 3", "2 de 3" and "3 de
     * 3". The result keeps input order, one entry per document.
     */
    private List<DocumentsDetached> processDocuments(WebSocket conn, List<EnvelopeDocument> documents, SigningContext context) {
        List<DocumentsDetached> documentsDetached = new ArrayList<>();
        int total = documents.size();
        for (int i = 0; i < total; i++) {
            EnvelopeDocument doc = documents.get(i);
            documentsDetached.add(processDocument(conn, doc, i + 1, total, context));
        }
        return documentsDetached;
    }

    private DocumentsDetached processDocument(WebSocket conn, EnvelopeDocument doc, int current, int total, SigningContext context) {
        String progressMsg = "Baixando documento " + current + " de " + total + ": " + WebSocketUtils.sanitizeForLog(doc.getTitle());
        webSocketUtils.log(progressMsg);
        sendProgress(conn, progressMsg);
        // The basic Base64 decoder rejects malformed text with IllegalArgumentException, which
        // handleMessage reports as invalid data.
        byte[] content = Base64.getDecoder().decode(doc.getBytesToSign());

        progressMsg = "Assinando documento " + current + " de " + total + ": " + WebSocketUtils.sanitizeForLog(doc.getTitle());
        webSocketUtils.log(progressMsg);
        sendProgress(conn, progressMsg);

        // Every document uses the key, chain and provider from the single context obtained in
        // handleMessage.
        var signature = signerService.signDetached(content, context.privateKey(), context.certificateChain(), context.providerName());
        var docDetached = new DocumentsDetached();
        docDetached.setDocumentVersionId(doc.getVersionId());
        docDetached.setSignatureContent(Base64.getEncoder().encodeToString(signature));
        return docDetached;
    }

    /**
     * The payload is built in two stages: request metadata from getBackendSignaturePayload, then
     * the signed documents, certificate info, and the installer's id and keyword. It is then
     * posted under the request's tenant.
     */
    private void sendSignaturesToBackend(WebSocket conn, SignatureRequest request, List<DocumentsDetached> documentsDetached, CertificateInfo certificateInfo) throws IOException {
        webSocketUtils.log("Enviando assinaturas ao servidor");
        sendProgress(conn, "Enviando assinaturas ao servidor...");

        // The client's endpoint is taken only on the configured backend's scheme, host and port,
        // so the signatures and the installation credentials never go to a host it chose.
        String endpoint = request.getApiEndpoint() != null && !request.getApiEndpoint().isBlank()
                && isBackendEndpoint(request.getApiEndpoint())
                ? request.getApiEndpoint()
                : EnvironmentConfig.signatureEndpoint();

        SignatureCertificateDetachedPayload payload = getBackendSignaturePayload(request);
        payload.setDocumentsDetached(documentsDetached);
        payload.setCertificate(certificateInfo);
        payload.setInstallationId(certificateInstaller.readInstallationId());
        payload.setInstallationKeyword(certificateInstaller.readInstallationKeyword());
        httpService.post(endpoint, request.getTenant(), payload);
    }

    private static boolean isBackendEndpoint(String apiEndpoint) {
        URI requested = URI.create(apiEndpoint);
        URI backend = URI.create(EnvironmentConfig.signatureEndpoint());
        return backend.getScheme().equalsIgnoreCase(requested.getScheme())
                && backend.getHost().equalsIgnoreCase(requested.getHost())
                && backend.getPort() == requested.getPort();
    }

    /**
     * Only signer and context metadata are copied here; the caller must still add the documents,
     * certificate and installation fields.
     */
    private static SignatureCertificateDetachedPayload getBackendSignaturePayload(SignatureRequest request) {
        SignaturePayload signature = new SignaturePayload();
        signature.setEnvelopeId(request.getEnvelopeId());
        signature.setEmail(request.getSignerEmail());
        signature.setReason(request.getReason());
        signature.setGeolocation(request.getGeolocation());
        signature.setPlatform(request.getPlatform());
        signature.setUserAgent(request.getUserAgent());

        SignatureCertificateDetachedPayload payload = new SignatureCertificateDetachedPayload();
        payload.setSignature(signature);
        payload.setSignatureType(request.getSignatureType());
        return payload;
    }

    /**
     * Progress is always reported as a successful message with no data payload.
     */
    private void sendProgress(WebSocket conn, String message) {
        webSocketUtils.sendResponse(conn, WebSocketMessageType.SIGN_PROGRESS, true,
                message, null);
    }
}

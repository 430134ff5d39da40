/*
 * Turns the backend's JSON reply into a CertificateChain: Gson parses the text, the certificate
 * and installationKeyword fields are required, and the optional chain field, one PEM string that
 * may hold several certificates, is split by PemParser. Every validation failure is reported as a
 * ProvisioningException with a fixed message.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.pki;

import br.com.quabelix.signcertificatedesktop.exceptions.ProvisioningException;
import br.com.quabelix.signcertificatedesktop.provisioning.model.CertificateChain;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class PkiResponseParser {

    private static final String FIELD_CERTIFICATE = "certificate";
    private static final String FIELD_CHAIN = "chain";
    private static final String FIELD_INSTALLATION_KEYWORD = "installationKeyword";

    private static final String ERROR_MISSING_CERTIFICATE =
            "Backend PKI retornou resposta inválida: campo 'certificate' ausente";
    private static final String ERROR_MISSING_KEYWORD =
            "Backend PKI retornou resposta inválida: campo 'installationKeyword' ausente";
    private static final String ERROR_MALFORMED_JSON =
            "Backend PKI retornou resposta inválida: JSON malformado";

    private final PemParser pemParser;
    private final Gson gson;

    public PkiResponseParser(PemParser pemParser) {
        this.pemParser = pemParser;
        this.gson = new Gson();
    }

    public CertificateChain parse(String responseJson) {
        JsonObject json = parseJson(responseJson);

        // certificate is checked before installationKeyword, so a reply lacking both reports the
        // missing certificate; if Gson yields null, as it does for empty input, the json == null
        // test fails here with that same message.
        requireField(json, FIELD_CERTIFICATE);
        requireField(json, FIELD_INSTALLATION_KEYWORD);

        String certPem = json.get(FIELD_CERTIFICATE).getAsString();
        // An absent or JSON-null chain becomes the empty string, which splitCerts turns into an
        // empty list rather than an error.
        String chainPem = json.has(FIELD_CHAIN) && !json.get(FIELD_CHAIN).isJsonNull()
                ? json.get(FIELD_CHAIN).getAsString()
                : "";
        String installationKeyword = json.get(FIELD_INSTALLATION_KEYWORD).getAsString();

        return new CertificateChain(certPem, pemParser.splitCerts(chainPem), installationKeyword);
    }

    private JsonObject parseJson(String responseJson) {
        try {
            // JsonParseException covers Gson's syntax errors, so malformed text is rethrown with
            // the generic malformed-JSON message and the original as cause.
            return gson.fromJson(responseJson, JsonObject.class);
        } catch (JsonParseException e) {
            throw new ProvisioningException(ERROR_MALFORMED_JSON, e);
        }
    }

    private void requireField(JsonObject json, String field) {
        // A field that is present but holds JSON null counts as absent.
        if (json == null || !json.has(field) || json.get(field).isJsonNull()) {
            throw new ProvisioningException(missingFieldError(field));
        }
    }

    private String missingFieldError(String field) {
        return switch (field) {
            case FIELD_CERTIFICATE -> ERROR_MISSING_CERTIFICATE;
            case FIELD_INSTALLATION_KEYWORD -> ERROR_MISSING_KEYWORD;
            default -> ERROR_MISSING_CERTIFICATE;
        };
    }
}

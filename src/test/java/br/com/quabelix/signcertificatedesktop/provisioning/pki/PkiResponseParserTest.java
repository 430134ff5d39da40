/*
 * Checks that PkiResponseParser, built over a PemParser, turns the PKI backend's JSON into a
 * CertificateChain and refuses answers that lack required fields or are not valid JSON, each with
 * a fixed message.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.pki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.quabelix.signcertificatedesktop.exceptions.ProvisioningException;
import br.com.quabelix.signcertificatedesktop.provisioning.model.CertificateChain;

import java.util.List;

import org.junit.jupiter.api.Test;

class PkiResponseParserTest {

    private static final String ONE = "-----BEGIN CERTIFICATE-----\nAAA\n-----END CERTIFICATE-----";
    private static final String TWO = "-----BEGIN CERTIFICATE-----\nBBB\n-----END CERTIFICATE-----";

    private final PkiResponseParser parser = new PkiResponseParser(new PemParser());

    @Test
    void parsesCertificateKeywordAndEachCertificateOfTheChain() {
        // The replace calls turn real newlines into JSON escapes, so the parsed strings contain
        // newlines again. The chain field holds a leading text line, two complete PEM blocks and a
        // final BEGIN block with no END. Only ONE and TWO are expected, so text outside a
        // BEGIN/END pair is dropped.
        CertificateChain chain = parser.parse("{\"certificate\":\"" + ONE.replace("\n", "\\n")
                + "\",\"installationKeyword\":\"kw\",\"chain\":\"intro\\n" + ONE.replace("\n", "\\n") + "\\n"
                + TWO.replace("\n", "\\n") + "\\n-----BEGIN CERTIFICATE-----\\nsem fim\"}");
        assertEquals(ONE, chain.certPem());
        assertEquals("kw", chain.installationKeyword());
        assertEquals(List.of(ONE, TWO), chain.chainCerts());
        // With no chain field the list is empty, not null.
        assertEquals(List.of(), parser.parse("{\"certificate\":\"c\",\"installationKeyword\":\"k\"}").chainCerts());
    }

    @Test
    void missingFieldsAndMalformedJsonAreRefused() {
        // An empty body is reported as a missing certificate, not as malformed JSON.
        assertEquals("Backend PKI retornou resposta inválida: campo 'certificate' ausente",
                assertThrows(ProvisioningException.class, () -> parser.parse("")).getMessage());
        // A JSON null counts as absent.
        assertEquals("Backend PKI retornou resposta inválida: campo 'installationKeyword' ausente",
                assertThrows(ProvisioningException.class,
                        () -> parser.parse("{\"certificate\":\"c\",\"installationKeyword\":null}")).getMessage());
        assertEquals("Backend PKI retornou resposta inválida: JSON malformado",
                assertThrows(ProvisioningException.class, () -> parser.parse("{certificate")).getMessage());
    }
}

/*
 * Splits concatenated PEM text into one trimmed string per certificate block, and returns an empty
 * list for null or blank input.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.pki;

import java.util.ArrayList;
import java.util.List;

/**
 * Divide uma string PEM contendo múltiplos certificados em uma lista de blocos PEM individuais.
 */
public class PemParser {

    private static final String PEM_BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    private static final String PEM_END_CERTIFICATE = "-----END CERTIFICATE-----";

    public List<String> splitCerts(String pem) {
        List<String> certs = new ArrayList<>();
        if (pem == null || pem.isBlank()) {
            return certs;
        }
        int start = pem.indexOf(PEM_BEGIN_CERTIFICATE);
        // Each END is searched from its own BEGIN, and the next BEGIN from just past that END; two
        // full blocks followed by a BEGIN with no END give two entries, the dangling block is
        // dropped, and text between blocks is ignored.
        while (start != -1) {
            int end = pem.indexOf(PEM_END_CERTIFICATE, start);
            if (end == -1) {
                break;
            }
            certs.add(pem.substring(start, end + PEM_END_CERTIFICATE.length()).trim());
            start = pem.indexOf(PEM_BEGIN_CERTIFICATE, end + PEM_END_CERTIFICATE.length());
        }
        return certs;
    }
}

/*
 * Builds the text of a certreq INF request for a non-exportable ECDSA P-256 key signed with
 * SHA-256; machine and user context differ only in MachineKeySet. The subject common name is
 * fixed, and the subject alternative name extension lists it plus the given hostname as DNS
 * entries.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.windows;

import br.com.quabelix.signcertificatedesktop.config.ApplicationConstants;

public class CertreqInfBuilder {

    private static final String MACHINE_KEY_SET_TRUE = "TRUE";
    private static final String MACHINE_KEY_SET_FALSE = "FALSE";
    private static final String EXPORTABLE = "FALSE";
    private static final String PROVIDER_NAME = "Microsoft Software Key Storage Provider";
    private static final String KEY_ALGORITHM = "ECDSA_P256";
    private static final String HASH_ALGORITHM = "SHA256";
    private static final String SAN_OID = "2.5.29.17";

    public String buildForMachineContext(String hostname) {
        return buildContent(MACHINE_KEY_SET_TRUE, hostname);
    }

    public String buildForUserContext(String hostname) {
        return buildContent(MACHINE_KEY_SET_FALSE, hostname);
    }

    private static String buildContent(String machineKeySet, String hostname) {
        String cn = "websocket-sign.product.example";
        // Lines are joined with CRLF and no trailing newline; the "&" that ends the first
        // _continue_ line chains the two DNS names into one SAN value, and the hostname is
        // inserted as given.
        return String.join("\r\n",
                "[NewRequest]",
                "Subject = \"CN=" + cn + "\"",
                "FriendlyName = \"" + ApplicationConstants.TLS_CERT_ALIAS + "\"",
                "MachineKeySet = " + machineKeySet,
                "Exportable = " + EXPORTABLE,
                "ProviderName = \"" + PROVIDER_NAME + "\"",
                "KeyAlgorithm = " + KEY_ALGORITHM,
                "HashAlgorithm = " + HASH_ALGORITHM,
                "[Extensions]",
                SAN_OID + " = \"{text}\"",
                "_continue_ = \"dns=" + cn + "&\"",
                "_continue_ = \"dns=" + hostname + "\""
        );
    }
}

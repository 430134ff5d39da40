/*
 * Contract for exchanging a CSR and installation id for a signed CertificateChain.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.pki;

import br.com.quabelix.signcertificatedesktop.provisioning.model.CertificateChain;

public interface PkiClient {
    CertificateChain requestCertificate(String csrPem, String installationId);
}

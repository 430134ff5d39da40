/*
 * Checks each outcome of IcpBrasilTrustValidator, which is built from two suppliers of CA
 * certificates, using certificates made by TestPki and the CRL that TestPki serves on loopback.
 */
package br.com.quabelix.signcertificatedesktop.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

class IcpBrasilTrustValidatorTest {

    /**
     * Both suppliers return the test CA, so any certificate TestPki issues chains to a known CA.
     */
    private final IcpBrasilTrustValidator validator =
            new IcpBrasilTrustValidator(() -> List.of(TestPki.CA), () -> List.of(TestPki.CA));

    @Test
    void certificateIssuedByAKnownCaAndNotOnItsCrlIsTrusted() {
        X509Certificate cert = TestPki.issue("Titular", TestPki.rsa().getPublic());
        assertEquals(CertificateValidationStatus.TRUSTED,
                validator.validate(cert, new X509Certificate[]{cert, TestPki.CA}));
    }

    @Test
    void certificateOnTheCrlIsRevoked() {
        // REVOKED comes from the test CA and its serial is on the served CRL; the chain passed in
        // holds only the leaf.
        assertEquals(CertificateValidationStatus.REVOKED,
                validator.validate(TestPki.REVOKED, new X509Certificate[]{TestPki.REVOKED}));
    }

    @Test
    void certificateChainingToNoKnownCaIsNotIcpBrasil() {
        KeyPair keys = TestPki.rsa();
        X509Certificate cert = TestPki.selfSigned("Autoassinado", keys);
        // A null chain is accepted, and a self-signed certificate reaches none of the known CAs.
        assertEquals(CertificateValidationStatus.NOT_ICP_BRASIL, validator.validate(cert, null));
    }

    @Test
    void unknownToTheBundledCasAndNoOnlineListIsUnavailableOffline() {
        // The first supplier gives no CAs and the second throws, so the issuer cannot be found and
        // the result is CHAIN_UNAVAILABLE_OFFLINE rather than NOT_ICP_BRASIL.
        IcpBrasilTrustValidator offline = new IcpBrasilTrustValidator(List::of, () -> {
            throw new IllegalStateException("sem rede");
        });
        X509Certificate cert = TestPki.issue("Titular", TestPki.rsa().getPublic());
        assertEquals(CertificateValidationStatus.CHAIN_UNAVAILABLE_OFFLINE, offline.validate(cert, null));
    }
}

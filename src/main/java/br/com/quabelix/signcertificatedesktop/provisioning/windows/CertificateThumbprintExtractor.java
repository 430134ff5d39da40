/*
 * Computes the SHA-1 thumbprint of one PEM certificate as uppercase hex, the form
 * WindowsCertificateInstaller stores in the registry; parse or digest failures are logged and
 * yield null instead of an exception.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.windows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extrai o thumbprint SHA-1 de um certificado X.509 em PEM.
 */
public class CertificateThumbprintExtractor implements UnaryOperator<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateThumbprintExtractor.class);

    @Override
    public String apply(String pem) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // CertificateFactory accepts the PEM text directly, base64 between the BEGIN and END
            // lines, so no manual decoding is needed.
            X509Certificate cert = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The digest covers the DER encoding from getEncoded and gives 20 bytes, which format
            // to 40 hex characters; for example, bytes 0x0a and 0xff become "0AFF".
            byte[] bytes = sha1.digest(cert.getEncoded());
            return HexFormat.of().formatHex(bytes).toUpperCase();
        } catch (CertificateException | NoSuchAlgorithmException e) {
            LOGGER.warn("Não foi possível extrair thumbprint do certificado CA: {}", e.getMessage());
            return null;
        }
    }
}

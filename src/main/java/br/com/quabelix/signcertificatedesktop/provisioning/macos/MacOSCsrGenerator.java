/*
 * Builds a PEM-encoded PKCS#10 certificate request for a freshly generated P-256 EC key pair,
 * signed with SHA256withECDSA. The key pair is stored in the holder shared with the macOS
 * installer before the request is built. Each call replaces it, so only the key from the most
 * recent CSR can be paired with the certificate issued later.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.macos;

import br.com.quabelix.signcertificatedesktop.exceptions.ProvisioningException;
import br.com.quabelix.signcertificatedesktop.provisioning.csr.CsrGenerator;
import br.com.quabelix.signcertificatedesktop.provisioning.system.HostnameResolver;

import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacOSCsrGenerator implements CsrGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(MacOSCsrGenerator.class);

    private static final String KEY_ALGORITHM = "EC";
    private static final String CURVE_NAME = "secp256r1";
    private static final String SIGN_ALGORITHM = "SHA256withECDSA";
    /**
     * Fixed subject CN, also repeated as the first DNS subject alternative name.
     */
    private static final String TLS_CERTIFICATE_COMMON_NAME = "websocket-sign.desktop.example";

    private final AtomicReference<KeyPair> keyPairHolder;
    private final HostnameResolver hostnameResolver;

    public MacOSCsrGenerator(
            AtomicReference<KeyPair> keyPairHolder,
            HostnameResolver hostnameResolver) {
        this.keyPairHolder = keyPairHolder;
        this.hostnameResolver = hostnameResolver;
    }

    @Override
    public String generateCsr() {
        LOGGER.info("Gerando CSR via BouncyCastle...");

        try {
            KeyPair keyPair = generateKeyPair();
            // Set before the request is built, so the new key stays in the holder even if a later
            // step throws.
            keyPairHolder.set(keyPair);

            // The local hostname becomes the second DNS SAN; e.g. a host named mac01 yields SANs
            // for the fixed name and mac01.
            String hostname = hostnameResolver.resolve();
            X500Name subject = new X500Name("CN=" + TLS_CERTIFICATE_COMMON_NAME);

            JcaPKCS10CertificationRequestBuilder requestBuilder =
                    new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());

            // SANs: mesmo CN como DNS + hostname
            GeneralName[] sanNames = {
                    new GeneralName(GeneralName.dNSName, TLS_CERTIFICATE_COMMON_NAME),
                    new GeneralName(GeneralName.dNSName, hostname),
            };
            ExtensionsGenerator extGen = new ExtensionsGenerator();
            // The non-critical SAN extension travels inside a PKCS#9 extensionRequest attribute,
            // the standard place where a CA reads requested extensions.
            extGen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(sanNames));
            requestBuilder.addAttribute(
                    PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                    extGen.generate());

            // Signing the request with the new private key lets the issuer check that the
            // requester holds the key matching the public key inside it.
            ContentSigner signer = new JcaContentSignerBuilder(SIGN_ALGORITHM)
                    .build(keyPair.getPrivate());

            PKCS10CertificationRequest csr = requestBuilder.build(signer);

            StringWriter sw = new StringWriter();
            // Closing the PEM writer flushes its buffer into the StringWriter, so toString is read
            // only after the try block.
            try (JcaPEMWriter pw = new JcaPEMWriter(sw)) {
                pw.writeObject(csr);
            }

            LOGGER.debug("CSR gerado com sucesso.");
            return sw.toString();

        } catch (Exception e) {
            // Any failure, including one from the hostname resolver, surfaces as
            // ProvisioningException.
            throw new ProvisioningException("Falha ao gerar CSR", e);
        }
    }

    protected KeyPair generateKeyPair() throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        // secp256r1 is the NIST P-256 named curve.
        gen.initialize(new ECGenParameterSpec(CURVE_NAME));
        return gen.generateKeyPair();
    }
}

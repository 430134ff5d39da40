/*
 * Builds a detached CMS signature over a byte array from a private key and its certificate chain.
 * The signature uses SHA256withRSA computed by the provider the caller names, while digests come
 * from BouncyCastle, looked up as "BC". The static block registers that provider when the class
 * loads, so the "BC" lookup can succeed. Progress and error messages go to SLF4J and, if one is
 * set, to a string consumer. Any failure inside the signing steps is rethrown as SignException
 * with the original as cause.
 */
package br.com.quabelix.signcertificatedesktop.sign.service;

import br.com.quabelix.signcertificatedesktop.exceptions.SignException;

import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.function.Consumer;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignerService.class);
    /**
     * Optional sink for user-facing messages. It is null until setLogConsumer is called, and while
     * it is null log() does nothing.
     */
    private Consumer<String> logConsumer;

    static {
        // Runs once when the class initializes. Security.addProvider returns -1 without adding a
        // copy if the provider is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    private void log(String message) {
        if (logConsumer != null) {
            logConsumer.accept(message);
        }
    }

    public byte[] signDetached(
        byte[] content,
        PrivateKey privateKey,
        Certificate[] chain,
        String providerName
    ) {
        // Reading content.length here, before the try, means null content throws
        // NullPointerException directly rather than SignException.
        LOGGER.info("Iniciando assinatura PAdES detached ({} bytes)", content.length);
        log("Iniciando assinatura PAdES detached (" + content.length + " bytes)");

        try {
            // The first chain entry is taken as the signer certificate. An empty chain or a
            // non-X509 entry fails inside the try and becomes SignException.
            var cert = (X509Certificate) chain[0];

            var generator = new CMSSignedDataGenerator();

            // The algorithm is fixed, so the key must be RSA. The signing operation is done by the
            // provider named providerName, which must hold this key.
            var contentSigner = new JcaContentSignerBuilder("SHA256withRSA")
                .setProvider(providerName)
                .build(privateKey);

            var digestProviderBuilder = new JcaDigestCalculatorProviderBuilder()
                .setProvider("BC");

            var signerInfoGenerator = new JcaSignerInfoGeneratorBuilder(
                digestProviderBuilder.build()
            ).build(contentSigner, cert);

            generator.addSignerInfoGenerator(signerInfoGenerator);
            // The whole chain, not only the signer certificate, is embedded in the signed data.
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));

            var cmsData = new CMSProcessableByteArray(content);

            // Passing false leaves the content out of the output, so the result holds only the
            // signature and certificates. A verifier must supply the original bytes; the content
            // is still digested for signing.
            var signedData = generator.generate(cmsData, false);
            var signature = signedData.getEncoded();

            LOGGER.info("Assinatura PAdES detached gerada com sucesso ({} bytes)", signature.length);
            log("Assinatura PAdES detached gerada com sucesso (" + signature.length + " bytes)");
            return signature;

        } catch (Exception e) {
            // The failure reaches the consumer as a message only; the stack trace is not logged
            // here.
            log("Erro ao assinar PDF: " + e.getMessage());
            throw new SignException("Erro ao realizar a assinatura PAdES detached.", e);
        }
    }

    public void setLogConsumer(Consumer<String> logConsumer) {
        this.logConsumer = logConsumer;
    }
}

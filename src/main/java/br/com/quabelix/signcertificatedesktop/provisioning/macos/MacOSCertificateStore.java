/*
 * Answers whether the keychain holds a certificate under the alias that is within its validity
 * period right now. Every failure, from an absent alias to an unreadable keychain, yields false,
 * which makes the caller provision again.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.macos;

import br.com.quabelix.signcertificatedesktop.provisioning.store.CertificateStore;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacOSCertificateStore implements CertificateStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(MacOSCertificateStore.class);

    private static final String KEYCHAIN_STORE = "KeychainStore";

    @Override
    public boolean isValidCertificateInstalled(String alias) {
        boolean installed = false;
        try {
            KeyStore ks = loadKeyStore();
            // An absent alias gives null and so false.
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            if (cert != null) {
                // Throws when the current time is outside the notBefore to notAfter range, which
                // the first catch logs at info before returning false.
                cert.checkValidity();
                installed = true;
            }
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            LOGGER.info("Certificado TLS existente inválido ({}). Re-provisionamento necessário.",
                    e.getClass().getSimpleName(), e);
        } catch (Exception e) {
            // Any other exception, such as a keystore load failure, is logged only at debug and
            // also yields false.
            LOGGER.debug("Não foi possível verificar Keychain: {}", e.getMessage(), e);
        }
        return installed;
    }

    protected KeyStore loadKeyStore() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        KeyStore ks = KeyStore.getInstance(KEYCHAIN_STORE);
        ks.load(null, null);
        return ks;
    }
}

/*
 * Reports whether the Windows-MY store, read through the SunMSCAPI provider, holds a certificate
 * under the given alias that is valid at the current time. Any failure, whether a missing alias,
 * an expired or not-yet-valid certificate, or a store that cannot be opened, yields false rather
 * than an exception.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.windows;

import br.com.quabelix.signcertificatedesktop.provisioning.store.CertificateStore;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsCertificateStore implements CertificateStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsCertificateStore.class);
    private static final String WINDOWS_MY_STORE = "Windows-MY";
    private static final String KEYSTORE_PROVIDER = "SunMSCAPI";

    @Override
    public boolean isValidCertificateInstalled(String alias) {
        boolean installed = false;
        try {
            KeyStore ks = loadKeyStore();
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            if (cert != null) {
                cert.checkValidity();
                installed = true;
            }
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            // Invalidity is logged at info because it calls for re-provisioning; other failures,
            // such as a non-X.509 entry failing the cast, only go to debug.
            LOGGER.info("Certificado TLS existente inválido ({}). Re-provisionamento necessário.", e.getClass().getSimpleName(), e);
        } catch (Exception e) {
            LOGGER.debug("Não foi possível verificar Windows-MY: {}", e.getMessage(), e);
        }
        return installed;
    }

    protected KeyStore loadKeyStore() throws KeyStoreException, NoSuchProviderException,
            NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore ks = KeyStore.getInstance(WINDOWS_MY_STORE, KEYSTORE_PROVIDER);
        // The MSCAPI store takes no stream or password, so load(null, null) reads its entries from
        // the operating system; the method is protected so a subclass can supply another KeyStore.
        ks.load(null, null);
        return ks;
    }
}

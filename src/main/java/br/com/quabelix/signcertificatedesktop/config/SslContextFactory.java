/*
 * Builds an SSLContext whose key material comes from the operating system's certificate store. On
 * Windows this is Windows-MY through the SunMSCAPI provider; on macOS it is the KeychainStore.
 * createForCurrentPlatform switches on Platform.current() and calls the matching private builder.
 * Both builders load the store without a stream or password, create key managers with the default
 * algorithm and initialize a TLS context. Checked security and I/O exceptions are wrapped in
 * SignException with a message naming the store.
 */
package br.com.quabelix.signcertificatedesktop.config;

import br.com.quabelix.signcertificatedesktop.exceptions.SignException;
import br.com.quabelix.signcertificatedesktop.provisioning.system.Platform;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SslContextFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(SslContextFactory.class);

    private static final String WINDOWS_KEYSTORE_TYPE = "Windows-MY";
    private static final String WINDOWS_KEYSTORE_PROVIDER = "SunMSCAPI";
    private static final String MACOS_KEYSTORE_TYPE = "KeychainStore";
    private static final String SSL_PROTOCOL = "TLS";

    private SslContextFactory() {
    }

    private static SSLContext createFromWindowsStore() {
        try {
            LOGGER.info("Carregando certificado TLS do Windows-MY (SunMSCAPI)...");

            KeyStore keyStore = KeyStore.getInstance(WINDOWS_KEYSTORE_TYPE, WINDOWS_KEYSTORE_PROVIDER);
            // Both arguments are null because this store is opened from the operating system, not
            // from a file, and needs no password.
            keyStore.load(null, null);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key password is null, the same as when the store was loaded.
            kmf.init(keyStore, null);

            SSLContext sslContext = SSLContext.getInstance(SSL_PROTOCOL);
            // Passing null trust managers makes the context use the default trust managers
            // installed in the runtime.
            sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());

            LOGGER.info("SSLContext carregado com sucesso do Windows-MY");
            return sslContext;

        } catch (KeyStoreException | NoSuchProviderException | IOException | NoSuchAlgorithmException
                 | CertificateException | UnrecoverableKeyException | KeyManagementException e) {
            throw new SignException("Erro ao carregar certificado TLS do Windows-MY", e);
        }
    }

    private static SSLContext createFromMacOSStore() {
        try {
            LOGGER.info("Carregando certificado TLS do Keychain (macOS)...");

            // No provider name is given, unlike the Windows store, so NoSuchProviderException
            // cannot occur and is not caught here.
            KeyStore keyStore = KeyStore.getInstance(MACOS_KEYSTORE_TYPE);
            keyStore.load(null, null);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, null);

            SSLContext sslContext = SSLContext.getInstance(SSL_PROTOCOL);
            sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());

            LOGGER.info("SSLContext carregado com sucesso do Keychain");
            return sslContext;

        } catch (KeyStoreException | IOException | NoSuchAlgorithmException
                 | CertificateException | UnrecoverableKeyException | KeyManagementException e) {
            throw new SignException("Erro ao carregar certificado TLS do Keychain", e);
        }
    }

    public static SSLContext createForCurrentPlatform() {
        // The switch expression has no default. It compiles only because WINDOWS and MACOS cover
        // every Platform constant, so adding a constant requires a new case here.
        return switch (Platform.current()) {
            case WINDOWS -> createFromWindowsStore();
            case MACOS -> createFromMacOSStore();
        };
    }
}

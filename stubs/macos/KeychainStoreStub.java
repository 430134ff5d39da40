/*
 * STAND-IN for the macOS Keychain's JCA provider (KeyStore type "KeychainStore"), which exists only
 * on macOS. Not part of the product: a provider registered for the run with
 * -Djava.security.properties=stubs/macos/keychain.security, backed by a PKCS#12 file at
 * ~/Library/Keychains/login.keychain-db, the same file stubs/macos/security writes. As with the
 * real Keychain, load(null, null) reads it, store(null, null) writes it and keys need no password.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Registers a KeyStore of type KeychainStore whose entries are kept in a PKCS#12 store in memory,
 * and written to a file under the user's home rather than to the macOS Keychain. Loading and
 * storing ignore the stream and password arguments. They always use that file and the fixed
 * FILE_PASSWORD. When the file is absent, loading starts an empty store.
 */
public final class KeychainStoreStub extends Provider {

    /** Protects the file only; shared with stubs/macos/security. */
    static final char[] FILE_PASSWORD = "keychain".toCharArray();

    public KeychainStoreStub() {
        super("KeychainStoreStub", "1.0", "Stand-in for the macOS KeychainStore, backed by a PKCS#12 file");
        put("KeyStore.KeychainStore", Spi.class.getName());
    }

    static Path file() {
        return Path.of(System.getProperty("user.home"), "Library", "Keychains", "login.keychain-db");
    }

    public static final class Spi extends KeyStoreSpi {

        private KeyStore store;

        @Override
        public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                store = KeyStore.getInstance("PKCS12");
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
            if (Files.exists(file())) {
                try (InputStream in = Files.newInputStream(file())) {
                    store.load(in, FILE_PASSWORD);
                }
            } else {
                store.load(null, null);
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            Files.createDirectories(file().getParent());
            try (OutputStream out = Files.newOutputStream(file())) {
                store.store(out, FILE_PASSWORD);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password)
                throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return store.getKey(alias, FILE_PASSWORD);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            store.setKeyEntry(alias, key, FILE_PASSWORD, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            store.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store.setCertificateEntry(alias, cert);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            store.deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(store::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(store::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        private interface StoreCall<T> {
            T run() throws KeyStoreException;
        }

        private static <T> T call(StoreCall<T> storeCall) {
            try {
                return storeCall.run();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

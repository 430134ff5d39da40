/*
 * Runs TlsProvisioningService with the macOS components against a local HttpServer that issues a
 * certificate for whatever CSR it receives, using the TestPki CA. The commands handled by execute
 * and the backend calls both append to events, so each test asserts the exact order of side
 * effects. plutil edits land in the plist map, and key entries land in keychain. The CSR generator
 * and the installer share keyPair, which lets a test compare the installed entry with the key
 * behind the CSR.
 */
package br.com.quabelix.signcertificatedesktop.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.quabelix.signcertificatedesktop.exceptions.ProvisioningException;
import br.com.quabelix.signcertificatedesktop.pkcs11.TestPki;
import br.com.quabelix.signcertificatedesktop.provisioning.macos.MacOSCertificateInstaller;
import br.com.quabelix.signcertificatedesktop.provisioning.macos.MacOSCertificateStore;
import br.com.quabelix.signcertificatedesktop.provisioning.macos.MacOSCsrGenerator;
import br.com.quabelix.signcertificatedesktop.provisioning.macos.MacOSExecutionContextResolver;
import br.com.quabelix.signcertificatedesktop.provisioning.pki.HttpPkiClient;
import br.com.quabelix.signcertificatedesktop.provisioning.pki.PemParser;
import br.com.quabelix.signcertificatedesktop.provisioning.pki.PkiResponseParser;
import br.com.quabelix.signcertificatedesktop.provisioning.shared.DefaultHostnameResolver;
import br.com.quabelix.signcertificatedesktop.provisioning.shared.DefaultTempFileService;
import br.com.quabelix.signcertificatedesktop.provisioning.system.ProcessExecutor;
import br.com.quabelix.signcertificatedesktop.service.HttpService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Provisioning with the macOS components, against a backend on SENIOR_API_BASE_URL (set by the
 * build). The Keychain and the two commands are replaced through the code's own seams.
 */
class TlsProvisioningServiceTest {

    /**
     * Alias under which the store looks for an entry and the installer writes one; the tests read
     * the entry back by this name.
     */
    private static final String ALIAS = "senior-sign-tls";

    @TempDir
    Path home;

    /**
     * Synchronized because the backend handler adds to it from the server's own thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Plist keys mapped to values, as the plutil calls in execute leave them.
     */
    private final Map<String, String> plist = new HashMap<>();
    private final KeyStore keychain = InMemoryKeychain.create();
    /**
     * Holds the key pair behind the CSR; the same reference is handed to both the generator and
     * the installer.
     */
    private final AtomicReference<KeyPair> keyPair = new AtomicReference<>();
    private HttpServer backend;
    /**
     * When set, the backend answers 400 with a JSON message instead of issuing a certificate.
     */
    private boolean backendRefuses;

    @BeforeEach
    void startBackend() throws Exception {
        // Binds the port of SENIOR_API_BASE_URL, the variable EnvironmentConfig builds the
        // provisioning endpoint from, so the client's request reaches this server.
        int port = URI.create(System.getenv("SENIOR_API_BASE_URL")).getPort();
        backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.createContext("/", exchange -> {
            JsonObject request = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8), JsonObject.class);
            // Records whether the path is the provisioning action and which installationId was
            // sent, for example "backend true" followed by the id.
            events.add("backend " + exchange.getRequestURI().getPath().endsWith("/actions/provisionCertificate")
                    + " " + request.get("installationId").getAsString());
            // A refusal carries the backend's message, which the failure test expects to see in
            // the exception text.
            String answer = backendRefuses ? "{\"message\":\"CSR recusado\"}" : issue(request.get("csr").getAsString());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(backendRefuses ? 400 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        backend.start();
    }

    @AfterEach
    void stopBackend() {
        // Stopping at once frees the fixed port for the next test's server.
        backend.stop(0);
    }

    @Test
    void nothingHappensWhenAValidCertificateIsInstalled() throws Exception {
        KeyPair keys = TestPki.rsa();
        // A key entry whose certificate the test CA issued, valid for a year, under the expected
        // alias.
        keychain.setKeyEntry(ALIAS, keys.getPrivate(), null,
                new Certificate[]{TestPki.issue("instalado", keys.getPublic())});
        service().provisionIfNeeded();
        assertEquals(List.of(), events);
    }

    @Test
    void provisionsIdThenCsrThenRequestThenInstallThenKeyword() throws Exception {
        service().provisionIfNeeded();

        String id = plist.get("InstallationId");
        // Each plutil -replace on a missing key is followed by -insert. The backend call comes
        // after the id is stored, security add-trusted-cert after the response, and the keyword is
        // written last.
        assertEquals(List.of("plutil -replace InstallationId", "plutil -insert InstallationId",
                "backend true " + id, "security add-trusted-cert",
                "plutil -replace InstallationKeyword", "plutil -insert InstallationKeyword"), events);
        // The keyword comes from the backend's answer.
        assertEquals("keyword-1", plist.get("InstallationKeyword"));
        // The installed certificate is the one issued for the key of the CSR just sent.
        assertEquals(keyPair.get().getPublic(), keychain.getCertificate(ALIAS).getPublicKey());
        assertEquals(keyPair.get().getPrivate(), keychain.getKey(ALIAS, null));
    }

    @Test
    void backendFailureStopsBeforeInstall() {
        backendRefuses = true;
        ProvisioningException failure = assertThrows(ProvisioningException.class, () -> service().provisionIfNeeded());
        // The backend's message ends up in the exception text after a fixed prefix.
        assertEquals("Falha na comunicação com o backend PKI: CSR recusado", failure.getMessage());
        // A refused CSR means neither the trust command nor the keyword write runs.
        assertFalse(events.contains("security add-trusted-cert"));
        assertFalse(plist.containsKey("InstallationKeyword"));
    }

    /**
     * Builds a fresh service on each call. Overrides point the store and installer at the shared
     * keychain, the plist path at the temporary home, and the user name at a fixed value.
     */
    private TlsProvisioningService service() {
        // A method reference serves as the executor, so no real process starts.
        ProcessExecutor executor = this::execute;
        var store = new MacOSCertificateStore() {
            @Override
            protected KeyStore loadKeyStore() {
                return keychain;
            }
        };
        var installer = new MacOSCertificateInstaller(executor, new DefaultTempFileService(), keyPair) {
            @Override
            protected KeyStore loadKeyStore() {
                return keychain;
            }

            @Override
            protected Path getUserPlistPath() {
                return home.resolve("config.plist");
            }
        };
        var context = new MacOSExecutionContextResolver() {
            @Override
            protected String getUserName() {
                return "usuario";
            }
        };
        // The PKI client makes real HTTP requests, which reach the local backend.
        return new TlsProvisioningService(store, new MacOSCsrGenerator(keyPair, new DefaultHostnameResolver()),
                new HttpPkiClient(new HttpService(), new PkiResponseParser(new PemParser())), installer, context);
    }

    /** plutil and security as the macOS installer calls them, on an in-memory plist. */
    private String execute(List<String> command) {
        // Matches on the file name so absolute command paths match as well.
        String tool = Path.of(command.get(0)).getFileName().toString();
        String verb = command.get(1);
        // -create calls, and any tool other than plutil and security, are neither recorded nor
        // applied.
        if (tool.equals("plutil") && !verb.equals("-create")) {
            // The key is at index 2; a write takes its value from index 4.
            String key = command.get(2);
            boolean absent = !plist.containsKey(key);
            // -extract returns the value with a trailing newline and throws when the key is
            // missing.
            if (verb.equals("-extract")) {
                if (absent) {
                    throw new ProvisioningException("No value at that key path");
                }
                return plist.get(key) + "\n";
            }
            // Recorded before a -replace can fail, which is why both -replace and -insert appear
            // in the expected events.
            events.add(tool + " " + verb + " " + key);
            // Replacing a missing key throws; the expected events show the installer then
            // inserting the key.
            if (verb.equals("-replace") && absent) {
                throw new ProvisioningException("No value at that key path");
            }
            plist.put(key, command.get(4));
        } else if (tool.equals("security")) {
            // security calls are only recorded by verb and change nothing.
            events.add(tool + " " + verb);
        }
        return "";
    }

    /**
     * Reads the CSR's public key and answers with a certificate for it, the CA as the chain, and a
     * fixed keyword.
     */
    private static String issue(String csrPem) {
        try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
            // The Bouncy Castle provider is set so the CSR's public key can be extracted.
            var csr = new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) parser.readObject())
                    .setProvider(new BouncyCastleProvider());
            JsonObject answer = new JsonObject();
            answer.addProperty("certificate", TestPki.pem(TestPki.issue("websocket", csr.getPublicKey())));
            answer.addProperty("chain", TestPki.pem(TestPki.CA));
            answer.addProperty("installationKeyword", "keyword-1");
            return answer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A KeychainStore in memory: like the real one, it stores to no stream and needs no key password. */
    private static final class InMemoryKeychain extends KeyStoreSpi {
        /**
         * Private keys by alias; key entries appear here and in chains, certificate entries only
         * in chains.
         */
        private final Map<String, Key> keys = new HashMap<>();
        private final Map<String, Certificate[]> chains = new HashMap<>();

        /**
         * KeyStore's constructor is protected, hence the empty subclass; it reports the type
         * KeychainStore.
         */
        static KeyStore create() {
            try {
                KeyStore store = new KeyStore(new InMemoryKeychain(), null, "KeychainStore") { };
                // A KeyStore must be loaded before use, and loading this one does nothing.
                store.load(null, null);
                return store;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return chains.get(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            // The first element of a chain is the entry's own certificate; an unknown alias gives
            // null.
            return chains.containsKey(alias) ? chains.get(alias)[0] : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return new Date();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The password is ignored.
            keys.put(alias, key);
            chains.put(alias, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            chains.put(alias, new Certificate[]{cert});
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
            chains.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Aliases come from chains, which holds every entry.
            return Collections.enumeration(chains.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return chains.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return chains.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // A certificate entry has a chain but no key.
            return chains.containsKey(alias) && !keys.containsKey(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Storing and loading do nothing, so the contents last only as long as this instance.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}

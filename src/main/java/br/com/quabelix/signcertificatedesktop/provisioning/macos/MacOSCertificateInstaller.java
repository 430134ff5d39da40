/*
 * Installs an issued TLS certificate into the macOS keychains and keeps the installation
 * identifiers in a property list. install first writes each chain CA to a temp file and trusts it
 * through the security tool. It then pairs the issued certificate with the private key from the
 * key-pair holder shared with the CSR generator, so generateCsr must run on that holder before
 * install. InstallationId and InstallationKeyword live in a machine plist under /Library or a user
 * plist under the home folder, edited with plutil. Writes target the plist chosen by context,
 * while the read methods try the machine plist before the user one.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.macos;

import br.com.quabelix.signcertificatedesktop.config.ApplicationConstants;
import br.com.quabelix.signcertificatedesktop.exceptions.ProvisioningException;
import br.com.quabelix.signcertificatedesktop.provisioning.install.CertificateInstaller;
import br.com.quabelix.signcertificatedesktop.provisioning.model.CertificateChain;
import br.com.quabelix.signcertificatedesktop.provisioning.system.FileService;
import br.com.quabelix.signcertificatedesktop.provisioning.system.ProcessExecutor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacOSCertificateInstaller implements CertificateInstaller {

    private static final Logger LOGGER = LoggerFactory.getLogger(MacOSCertificateInstaller.class);

    private static final String KEYCHAIN_STORE = "KeychainStore";
    private static final String TRUST_ROOT = "trustRoot";
    private static final String APP_SUPPORT_DIR = "SeniorFlowSign";

    private final ProcessExecutor processExecutor;
    private final FileService fileService;
    /**
     * Filled by the CSR generator built from the same factory; install only reads it and leaves
     * the key in place.
     */
    private final AtomicReference<KeyPair> keyPairHolder;

    public MacOSCertificateInstaller(
            ProcessExecutor processExecutor,
            FileService fileService,
            AtomicReference<KeyPair> keyPairHolder) {
        this.processExecutor = processExecutor;
        this.fileService = fileService;
        this.keyPairHolder = keyPairHolder;
    }

    // -- install -----------------------------------------------------------

    @Override
    public void install(CertificateChain chain, boolean machineContext) {
        // Only the issued certificate is checked here; an empty chainCerts list simply skips the
        // CA loop.
        validateCertificateChain(chain);
        LOGGER.info("Instalando certificado no Keychain...");

        List<String> chainCerts = chain.chainCerts();
        // CA certificates are trusted before the key entry is written, and the 1-based index names
        // each temp file, e.g. the second CA uses senior-ca-chain-2-temp.crt; an exception from
        // any CA step leaves the key entry unwritten.
        for (int i = 0; i < chainCerts.size(); i++) {
            installChainCert(chainCerts.get(i), i + 1, machineContext);
        }

        KeyPair keyPair = keyPairHolder.get();
        // Null means no CSR was generated through the shared holder, so there is no private key to
        // pair with the certificate.
        if (keyPair == null) {
            throw new ProvisioningException("Par de chaves não encontrado. Gere o CSR antes de instalar.");
        }

        try {
            X509Certificate cert = parseCertificate(chain.certPem());

            KeyStore ks = loadKeyStore();
            // The entry has no password and a one-element chain holding only the issued
            // certificate; an existing entry under the same alias is replaced.
            ks.setKeyEntry(ApplicationConstants.TLS_CERT_ALIAS, keyPair.getPrivate(), null, new Certificate[]{cert});
            // Commits the entry with no stream or password, since the keychain itself backs this
            // store.
            ks.store(null, null);

            // Verificação imediata: tentar recuperar a chave privada para garantir que o Keychain a preservou
            if (ks.getKey(ApplicationConstants.TLS_CERT_ALIAS, null) == null) {
                throw new ProvisioningException("Chave privada não preservada no Keychain");
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException
                 | IOException | UnrecoverableKeyException e) {
            // Each checked keystore or parsing failure leaves as a ProvisioningException carrying
            // the cause.
            throw new ProvisioningException("Falha ao instalar certificado no Keychain", e);
        }

        LOGGER.info("Certificado instalado no Keychain.");
    }

    private void installChainCert(String caPem, int index, boolean machineContext) {
        Path caTempPath = fileService.resolvePath("senior-ca-chain-" + index + "-temp.crt");
        LOGGER.info("Instalando CA da cadeia no Keychain {} ...", machineContext ? "(sistema)" : "(usuário)");

        fileService.write(caTempPath, caPem);

        try {
            // Builds security add-trusted-cert -r trustRoot; machine context adds -d and the
            // system keychain, user context adds the login keychain, and the temp file path comes
            // last in both cases.
            ArrayList<String> cmd = new ArrayList<>(
                    List.of(ApplicationConstants.MACOS_SECURITY_EXE, "add-trusted-cert", "-r", TRUST_ROOT));
            if (machineContext) {
                cmd.add("-d");
                cmd.addAll(List.of("-k", ApplicationConstants.MACOS_SYSTEM_KEYCHAIN));
            } else {
                cmd.addAll(List.of("-k", getLoginKeychainPath()));
            }
            cmd.add(caTempPath.toString());

            processExecutor.execute(cmd);
            LOGGER.info("CA da cadeia instalada com sucesso.");
        } finally {
            // Runs even when the command throws, so the temp CA file is removed whether or not the
            // command succeeds.
            fileService.silentDelete(caTempPath);
        }
    }

    // -- InstallationId management -----------------------------------------
    // Em machine context (root), usa-se o plist de /Library/Application Support;
    // caso contrário, o plist do usuário (~/Library/Application Support).
    // A leitura prioriza o plist de máquina.

    @Override
    public String ensureInstallationId(boolean machineContext) {
        // Looks only in the plist for the current context, with no fallback: a root process whose
        // id exists only in the user plist gets a new UUID written to the machine plist.
        Path plistPath = machineContext ? getMachinePlistPath() : getUserPlistPath();
        String existing = readPlistValue(plistPath, "InstallationId");
        if (existing != null) {
            return existing;
        }

        String newId = UUID.randomUUID().toString();
        writePlistValue(plistPath, "InstallationId", newId);
        LOGGER.info("InstallationId gerado e salvo no plist ({}).", plistPath);
        return newId;
    }

    @Override
    public String readInstallationId() {
        // Tenta plist de máquina primeiro
        String id = readPlistValue(getMachinePlistPath(), "InstallationId");
        // Returns the machine value when present, otherwise the user value, or null when neither
        // plist yields one.
        if (id != null) {
            return id;
        }
        return readPlistValue(getUserPlistPath(), "InstallationId");
    }

    @Override
    public String readInstallationKeyword() {
        String keyword = readPlistValue(getMachinePlistPath(), "InstallationKeyword");
        if (keyword != null) {
            return keyword;
        }
        return readPlistValue(getUserPlistPath(), "InstallationKeyword");
    }

    @Override
    public void saveInstallationKeyword(String keyword, boolean machineContext) {
        Path plistPath = machineContext ? getMachinePlistPath() : getUserPlistPath();
        // Overwrites an earlier keyword in the chosen plist through the replace-then-insert path
        // of writePlistValue.
        writePlistValue(plistPath, "InstallationKeyword", keyword);
        LOGGER.info("InstallationKeyword salvo no plist ({}).", plistPath);
    }

    // -- Plist helpers (usando plutil nativo) ------------------------------

    private String readPlistValue(Path plistPath, String key) {
        try {
            // plutil -extract with raw and -o - prints the bare value to standard output, and trim
            // drops the trailing newline so callers get the plain string.
            return processExecutor.execute(
                    List.of(ApplicationConstants.MACOS_PLUTIL_EXE, "-extract", key, "raw", "-o", "-",
                            plistPath.toString())).trim();
        } catch (ProvisioningException e) {
            // Valor não encontrado ou plist não existe — tratado como ausência do valor
            LOGGER.debug("Valor '{}' não encontrado em {}: {}", key, plistPath, e.getMessage());
            return null;
        }
    }

    private void writePlistValue(Path plistPath, String key, String value) {
        ensurePlistExists(plistPath);
        // replace is tried first so an existing key is overwritten; if the fallback insert also
        // fails, its exception propagates to the caller.
        try {
            processExecutor.execute(List.of(
                    ApplicationConstants.MACOS_PLUTIL_EXE, "-replace", key, "-string", value, plistPath.toString()));
        } catch (ProvisioningException e) {
            // Chave ainda não existe no plist — usar -insert
            LOGGER.debug("Chave '{}' não existe em {}, usando -insert: {}", key, plistPath, e.getMessage());
            processExecutor.execute(
                    List.of(ApplicationConstants.MACOS_PLUTIL_EXE, "-insert", key, "-string", value,
                            plistPath.toString()));
        }
    }

    /**
     * Creates missing parent folders and an empty XML plist so the replace or insert call has a
     * file to edit; an existing plist is left untouched.
     */
    private void ensurePlistExists(Path plistPath) {
        Path parent = plistPath.getParent();
        if (parent != null) {
            fileService.createDirectories(parent);
        }
        if (!fileService.exists(plistPath)) {
            processExecutor.execute(
                    List.of(ApplicationConstants.MACOS_PLUTIL_EXE, "-create", "xml1", plistPath.toString()));
        }
    }

    // -- Métodos protegidos, sobrescrevíveis por subclasses

    protected KeyStore loadKeyStore() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        KeyStore ks = KeyStore.getInstance(KEYCHAIN_STORE);
        // Loading with a null stream and password reads the current keychain contents rather than
        // a file.
        ks.load(null, null);
        return ks;
    }

    protected X509Certificate parseCertificate(String pem) throws CertificateException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        // Reads a single certificate from the PEM text as UTF-8 bytes; the cast assumes an X.509
        // result.
        return (X509Certificate) certFactory.generateCertificate(
                new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
    }

    protected Path getUserPlistPath() {
        return Path.of(System.getProperty("user.home"),
                "Library", "Application Support", APP_SUPPORT_DIR, "config.plist");
    }

    protected Path getMachinePlistPath() {
        return Path.of("/Library", "Application Support", APP_SUPPORT_DIR, "config.plist");
    }

    protected String getLoginKeychainPath() {
        // Target keychain for CA trust when not in machine context.
        return System.getProperty("user.home") + "/Library/Keychains/login.keychain-db";
    }

    private static void validateCertificateChain(CertificateChain chain) {
        // Rejects a null or blank certificate before any keychain or temp file is touched.
        if (chain.certPem() == null || chain.certPem().isBlank()) {
            throw new ProvisioningException("CertificateChain não contém certificado válido");
        }
    }
}

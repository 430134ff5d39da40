package br.com.quabelix.signcertificatedesktop.pkcs11;

import br.com.quabelix.signcertificatedesktop.exceptions.SignException;
import br.com.quabelix.signcertificatedesktop.utils.CertificateDisplayUtils;
import br.com.quabelix.signcertificatedesktop.websocket.model.CertificateInfo;
import br.com.quabelix.signcertificatedesktop.websocket.model.SigningContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.demoiselle.signer.core.keystore.loader.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gerencia a comunicacao com tokens PKCS#11.
 * <p>
 * Fluxo de trabalho:
 * <ol>
 *   <li>{@link #initialize()} - coleta drivers conhecidos e registra como providers</li>
 *   <li>{@link #openSession(char[])} - abre sessao com PIN</li>
 *   <li>{@link #listCertificates()} - lista certificados disponiveis</li>
 *   <li>{@link #closeSession()} - encerra a sessao</li>
 *   <li>{@link #cleanup()} - encerra tudo e limpa recursos</li>
 * </ol>
 */
public class PKCS11Service {

    private static final Logger LOGGER = LoggerFactory.getLogger(PKCS11Service.class);

    private static final int HEX_RADIX = 16;
    /**
     * Return value of Security.addProvider when the provider was not installed.
     */
    private static final int PROVIDER_NOT_ADDED = -1;

    /** Sessao PKCS#11 expira apos 1h de inatividade */
    private static final long ONE_HOUR_SESSION_TIMEOUT_MS = 60L * 60 * 1000;

    /** Prefixo para nomes de providers registrados */
    private static final String PROVIDER_PREFIX = "SunPKCS11-Driver-";

    /** Nome do provider padrao Java para PKCS#11 */
    private static final String PROVIDER_NAME_SUNPKCS11 = "SunPKCS11";

    /** Prefixo do nome do provider passado ao configure() */
    private static final String PROVIDER_CONFIG_PREFIX = "Driver-";

    /** Tipo de KeyStore usado para acessar tokens PKCS#11 */
    private static final String KEYSTORE_TYPE_PKCS11 = "PKCS11";

    /** Nome do sistema operacional obtido uma unica vez (usado para filtrar drivers) */
    private static final String OS_NAME = System.getProperty("os.name", "");

    /** Fallback para biblioteca desconhecida */
    private static final String UNKNOWN_LIBRARY = "Desconhecido";

    /** Chaves do mapa retornado por getTokenInfo() */
    private static final String MAP_KEY_INITIALIZED = "initialized";
    private static final String MAP_KEY_SESSION_OPEN = "sessionOpen";
    private static final String MAP_KEY_TOKEN_CONNECTED = "tokenConnected";
    private static final String MAP_KEY_PROVIDER_NAME = "providerName";
    private static final String MAP_KEY_PROVIDER_LIBRARY = "providerLibrary";
    private static final String MAP_KEY_PROVIDER_VERSION = "providerVersion";
    private static final String MAP_KEY_PROVIDER_INFO = "providerInfo";
    private static final String MAP_KEY_CERTIFICATES_COUNT = "certificatesCount";
    private static final String MAP_KEY_PROVIDERS_AVAILABLE = "providersAvailable";
    private static final String MAP_KEY_ERROR = "error";

    /** Chaves do mapa retornado por getActiveProviderInfo() */
    private static final String MAP_KEY_STATUS = "status";
    private static final String MAP_KEY_NAME = "name";
    private static final String MAP_KEY_VERSION = "version";
    private static final String MAP_KEY_CLASS = "class";
    private static final String MAP_KEY_INFO = "info";
    private static final String MAP_KEY_LIBRARY = "library";

    /** Erro retornado pelo token quando o PIN esta incorreto (PKCS#11 spec) */
    private static final String ERROR_PIN_INCORRECT = "CKR_PIN_INCORRECT";

    /** Outras keywords que indicam erro de PIN (comparacao sensivel a maiusculas) */
    private static final String ERROR_PIN_KEYWORD = "PIN";
    private static final String ERROR_PASSWORD_KEYWORD = "password";

    /** Conjunto de keywords de PIN aceitas em mensagens de erro */
    private static final String[] PIN_ERROR_KEYWORDS = {
            ERROR_PIN_INCORRECT, ERROR_PIN_KEYWORD, ERROR_PASSWORD_KEYWORD
    };

    /**
     * Palavras-chave que indicam ausencia do token fisico, em formas normalizadas para lowercase.
     */
    private static final String[] TOKEN_ABSENT_KEYWORDS = {
            "not present", "not found", "not recognized",
            "no token",
            "ckr_token_not_present", "ckr_token_not_recognized",
            "ckr_device_removed", "ckr_device_error", "ckr_slot_id_invalid",
            "device not found"
    };

    // Prefixos de log para drivers conhecidos
    private static final String LOG_STATUS_FOUND = "FOUND";
    private static final String LOG_STATUS_MISSING = "MISSING";
    private static final String LOG_STATUS_NEW = "NEW";
    private static final String LOG_STATUS_DUP = "DUP";

    /**
     * Null means no open session. Every session check reads this reference.
     */
    private final AtomicReference<KeyStore> keyStore = new AtomicReference<>();
    private boolean initialized;
    private final Map<String, String> registeredProviders = new LinkedHashMap<>();
    private Consumer<String> logConsumer;
    private Runnable onSessionClosedCallback;
    /**
     * Volatile so an expiry check running on another thread sees the latest activity time.
     */
    private volatile long lastActivityTimestamp;
    private final IcpBrasilTrustValidator trustValidator;

    public PKCS11Service() {
        this(new IcpBrasilTrustValidator(
                new IcpBrasilCaProvider(),
                new IcpBrasilOnlineCaProvider()
        ));
    }

    /**
     * Package-private so a different trust validator can be supplied. The public constructor
     * combines the bundled and online ICP-Brasil CA providers.
     */
    PKCS11Service(IcpBrasilTrustValidator trustValidator) {
        this.trustValidator = trustValidator;
    }

    /**
     * Detecta todos os drivers PKCS#11 disponiveis no sistema e os registra como providers.
     * Se nenhum driver for encontrado, o servico fica inicializado mas sem providers registrados.
     */
    public void initialize() {
        LOGGER.info("Inicializando detecção de drivers PKCS#11... (OS: {})", OS_NAME);
        log("Inicializando detecção de drivers PKCS#11... (OS: " + OS_NAME + ")");

        Map<String, String> driversFound = new LinkedHashMap<>();

        collectFromKnownList(driversFound);
        collectFromDemoiselle(driversFound);

        // With no driver on disk, the service is still marked initialized. openSession then fails
        // with "no driver registered" instead of "not initialized".
        if (driversFound.isEmpty()) {
            LOGGER.warn("Nenhum driver PKCS#11 encontrado no disco. Token conectado e driver instalado?");
            log("Nenhum driver PKCS#11 encontrado no disco. Token conectado e driver instalado?");
            initialized = true;
            return;
        }

        // Registration runs only after both sources were merged, so one driver found by both gets
        // a single provider name.
        registerAllDrivers(driversFound);
        logInitializationResult();

        initialized = true;
    }

    /**
     * Registra manualmente o caminho de uma biblioteca PKCS#11 como provider.
     * Utiliza-se quando a deteccao automatica nao encontra o driver.
     *
     * @param libraryPath caminho completo para o .dll ou .so do driver PKCS#11
     * @throws IllegalArgumentException se o caminho for nulo, vazio ou o arquivo nao existir
     * @throws IllegalStateException    se o provider SunPKCS11 nao estiver disponivel na JVM
     */
    public void initializeWithLibrary(String libraryPath) {
        if (libraryPath == null || libraryPath.isBlank()) {
            throw new IllegalArgumentException("Caminho da biblioteca PKCS#11 não pode ser vazio");
        }
        if (!Files.exists(Path.of(libraryPath))) {
            throw new IllegalArgumentException("Arquivo não encontrado: " + libraryPath);
        }

        LOGGER.info("Registrando driver manualmente: {}", libraryPath);
        log("Registrando driver manualmente: " + libraryPath);
        // Registered names run 0..size-1, so size() is the next unused index. With two providers
        // already registered, this becomes "SunPKCS11-Driver-2".
        String providerName = PROVIDER_PREFIX + registeredProviders.size();
        registerProvider(providerName, libraryPath);
        // This runs only after registerProvider succeeded. A failure there throws
        // IllegalStateException and leaves the map and the initialized flag unchanged.
        registeredProviders.put(providerName, libraryPath);
        initialized = true;
        LOGGER.info("Driver registrado com sucesso: {} -> {}", providerName, libraryPath);
        log("Driver registrado com sucesso: " + providerName + " -> " + libraryPath);
    }

    /**
     * Abre sessao com o token, tentando cada provider registrado com o PIN informado.
     * O primeiro provider que carregar o KeyStore define a sessao ativa; um PIN incorreto
     * encerra as tentativas.
     *
     * @param pin PIN do token
     * @throws IllegalArgumentException se o PIN estiver incorreto
     * @throws IllegalStateException    se o servico nao estiver inicializado, nao houver drivers
     *                                  registrados ou nenhum driver autenticar o token
     */
    public void openSession(char[] pin) {
        requireInitialized();
        LOGGER.info("Abrindo sessão com o token ({} provider(s) disponíveis)...", registeredProviders.size());
        log("Abrindo sessão com o token (" + registeredProviders.size() + " provider(s) disponíveis)...");

        // This is checked before the loop, so the loop runs at least once and always leaves a
        // lastError when every attempt fails.
        if (registeredProviders.isEmpty()) {
            throw new IllegalStateException(
                "Nenhum driver PKCS#11 registrado. Verifique se o token esta conectado e o driver instalado.");
        }

        Exception lastError = null;
        for (var entry : registeredProviders.entrySet()) {
            String providerName = entry.getKey();
            String driverPath = entry.getValue();
            try {
                LOGGER.debug("Tentando provider '{}' ({})", providerName, driverPath);
                log("Tentando provider '" + providerName + "' (" + driverPath + ")");
                // Each attempt reinstalls the provider under the same name, so the KeyStore below
                // is built on a newly configured instance of this driver.
                registerProvider(providerName, driverPath);
                KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE_PKCS11, providerName);
                // For a PKCS11 KeyStore, loading with a null stream and the PIN performs the token
                // login. A wrong PIN, a missing token or a driver that does not fit all surface
                // here as exceptions. A wrong PIN ends the loop, so it is not sent to the token
                // again through another driver; any other error moves on to the next provider.
                ks.load(null, pin);
                keyStore.set(ks);
                lastActivityTimestamp = System.currentTimeMillis();
                LOGGER.info("Sessão aberta com provider '{}' ({})", providerName, driverPath);
                log("Sessão aberta com provider '" + providerName + "' (" + driverPath + ")");
                return;
            } catch (Exception e) {
                LOGGER.debug("Provider '{}' falhou: {}", providerName, e.getMessage());
                log("Provider '" + providerName + "' falhou: " + e.getMessage());
                lastError = e;
                if (isPinError(e)) {
                    break;
                }
            }
        }

        LOGGER.error("Nenhum provider autenticou o token.");
        log("Nenhum provider autenticou o token.");
        // The last error tried decides between "wrong PIN" and "no driver worked"; a PIN error
        // stops the loop, so it is always that error. lastError is never null here, because the
        // list was checked non-empty and every failed attempt sets it.
        if (isPinError(lastError)) {
            throw new IllegalArgumentException("PIN incorreto", lastError);
        }
        throw new IllegalStateException(
            "Não foi possível abrir sessão com nenhum driver disponível. "
            + "Verifique se o token esta conectado. Último erro: " + lastError.getMessage(), lastError);
    }

    /**
     * Lista todos os certificados disponiveis no token.
     *
     * @throws IllegalStateException se a sessao nao estiver aberta
     */
    public List<CertificateInfo> listCertificates() throws KeyStoreException {
        requireSessionOpen();

        LOGGER.info("Listando certificados...");
        log("Listando certificados...");
        List<CertificateInfo> certificates = new ArrayList<>();
        KeyStore ks = keyStore.get();

        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Only entries with a private key are listed. Trusted-certificate entries on the token
            // are skipped.
            if (!ks.isKeyEntry(alias)) {
                continue;
            }
            Certificate cert = ks.getCertificate(alias);
            if (cert instanceof X509Certificate x509) {
                Certificate[] chainCerts = ks.getCertificateChain(alias);
                certificates.add(mapCertificate(alias, x509, toX509Chain(chainCerts)));
            }
        }

        LOGGER.info("{} certificado(s) encontrado(s)", certificates.size());
        log(certificates.size() + " certificado(s) encontrado(s)");
        lastActivityTimestamp = System.currentTimeMillis();
        return certificates;
    }

    /**
     * Obtem o contexto de assinatura para um certificado pelo alias.
     *
     * @throws SignException         se a chave privada ou a cadeia nao puderem ser carregadas
     *                               ou o certificado nao estiver autorizado para assinatura
     * @throws IllegalStateException se a chave privada ou a cadeia nao forem encontradas
     * @throws KeyStoreException     se houver falha na leitura do keystore
     */
    public SigningContext getSigningContext(String alias) throws SignException, KeyStoreException {
        requireSessionOpen();
        KeyStore ks = keyStore.get();

        PrivateKey privateKey;
        try {
            // The null password relies on the login already done in openSession. A key of another
            // type fails the cast, and that ClassCastException is caught and turned into
            // SignException.
            privateKey = (PrivateKey) ks.getKey(alias, null);
        } catch (Exception e) {
            throw new SignException("Erro ao carregar a chave privada", e);
        }

        Certificate[] chain;
        try {
            chain = ks.getCertificateChain(alias);
        } catch (KeyStoreException e) {
            throw new SignException("KeyStore not found", e);
        }

        // A missing key, a null chain and an empty chain all count as "not found" and throw
        // IllegalStateException, not SignException.
        if (privateKey == null || chain == null || chain.length == 0) {
            throw new IllegalStateException(
                    "Chave privada ou cadeia de certificados não encontrada para: " + alias);
        }

        CertificateInfo certificateInfo = null;
        if (ks.isKeyEntry(alias)) {
            Certificate cert = ks.getCertificate(alias);
            if (cert instanceof X509Certificate x509) {
                certificateInfo = mapCertificate(alias, x509, toX509Chain(chain));
            }
        }

        // Signing is allowed only when the trust validator returned TRUSTED. The status is
        // null-safe here: a non-key entry or a non-X509 certificate leaves certificateInfo null
        // and is rejected as "não encontrado".
        if (certificateInfo == null || certificateInfo.getCertificateValidationStatus() != CertificateValidationStatus.TRUSTED) {
            throw new SignException(
                    "Certificado não autorizado para assinatura: " + (certificateInfo != null ? certificateInfo.getCertificateValidationStatus() : "não encontrado"));
        }

        lastActivityTimestamp = System.currentTimeMillis();
        return new SigningContext(privateKey, chain, ks.getProvider().getName(), certificateInfo);
    }

    /**
     * Fecha a sessao se estiver inativa ha mais de 1 hora.
     */
    public void checkAndExpireSession() {
        // The idle limit is 60 × 60 × 1000 = 3,600,000 ms. Only openSession, listCertificates and
        // getSigningContext refresh lastActivityTimestamp. This method does nothing without an
        // open session.
        if (keyStore.get() != null && (System.currentTimeMillis() - lastActivityTimestamp) > ONE_HOUR_SESSION_TIMEOUT_MS) {
            LOGGER.info("Sessão PKCS#11 expirada por inatividade");
            log("Sessão PKCS#11 encerrada por inatividade (1 h)");
            closeSession();
        }
    }

    /**
     * Se uma sessao estiver aberta, verifica se o token ainda esta conectado ao provider ativo;
     * caso contrario, encerra a sessao.
     *
     * @return {@code true} se a sessao foi fechada por remocao do token
     */
    public boolean checkAndCloseSessionOnTokenRemoved() {
        KeyStore current = keyStore.get();
        if (current == null) {
            return false;
        }
        // Only the provider behind the open session is probed, not every registered one as in
        // isTokenConnected.
        String activeProvider = current.getProvider().getName();
        if (checkProviderForToken(activeProvider)) {
            return false;
        }
        LOGGER.info("Token removido fisicamente — encerrando sessão PKCS#11");
        log("Token removido — encerrando sessão");
        closeSession();
        return true;
    }

    /**
     * Encaminha a mensagem para o {@link #logConsumer} se este estiver registrado.
     * Permite ao chamador receber atualizacoes de progresso do servico PKCS#11.
     */
    private void log(String message) {
        if (logConsumer != null) {
            logConsumer.accept(message);
        }
    }

    /**
     * Fecha o KeyStore ativo fazendo C_Logout no provider PKCS#11 e notifica
     * o callback de encerramento de sessão, se registrado.
     */
    public void closeSession() {
        // getAndSet hands the old KeyStore to one caller only. Concurrent or repeated calls
        // therefore run the logout and the callback at most once per session.
        KeyStore old = keyStore.getAndSet(null);
        if (old != null) {
            logoutProvider(old);
            LOGGER.info("Sessão fechada");
            log("Sessão fechada");
            // This runs only when a session was actually closed. The callback runs on the calling
            // thread.
            if (onSessionClosedCallback != null) {
                onSessionClosedCallback.run();
            }
        }
    }

    /**
     * Executa C_Logout no token PKCS#11 do provider do KeyStore informado.
     */
    private static void logoutProvider(KeyStore ks) {
        // Failures are logged and swallowed, so closeSession still clears the session and runs the
        // callback when logout throws.
        try {
            Provider provider = ks.getProvider();
            if (provider instanceof AuthProvider authProvider) {
                authProvider.logout();
                LOGGER.debug("C_Logout realizado no provider '{}'", provider.getName());
            } else {
                LOGGER.warn("Provider '{}' não implementa AuthProvider — logout PKCS#11 não realizado", provider.getName());
            }
        } catch (Exception e) {
            LOGGER.warn("Erro ao fazer logout do provider PKCS#11: {}", e.getMessage());
        }
    }

    /**
     * Encerra a sessão ativa com o token.
     */
    public void cleanup() {
        closeSession();
    }

    public boolean isSessionOpen() {
        return keyStore.get() != null;
    }

    /**
     * Verifica se o token esta conectado, testando cada provider registrado sem enviar o PIN.
     * Sem nenhum provider registrado, o token e considerado desconectado.
     */
    public boolean isTokenConnected() {
        // With no registered provider, there is nothing to probe, so the token counts as
        // disconnected.
        if (registeredProviders.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, String> entry : registeredProviders.entrySet()) {
            String providerName = entry.getKey();
            if (checkProviderForToken(providerName)) {
                return true;
            }
        }
        LOGGER.warn("Token não está conectado (verificado por exceções explícitas)");
        return false;
    }

    /**
     * Verifica se um provider especifico tem token conectado.
     * Tenta carregar o KeyStore sem PIN; se carregar, o token esta disponivel.
     * Qualquer excecao tambem e tratada como token conectado, exceto quando
     * contem mensagens conhecidas de token ausente (ver {@link #isTokenNotPresentException}).
     *
     * @param providerName nome do provider a testar
     * @return {@code true} se o token responder (conectado), {@code false} se desconectado
     */
    static boolean checkProviderForToken(String providerName) {
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE_PKCS11, providerName);
            // Loading without a PIN does not log in. The token only has to answer, so the probe
            // never sends credentials.
            ks.load(null, null);
            LOGGER.debug("Provider '{}' carregou sem PIN - token conectado", providerName);
            return true;
        } catch (Exception e) {
            LOGGER.debug("Provider '{}' - Exceção: {} - Mensagem: {}",
                    providerName, e.getClass().getSimpleName(), e.getMessage());
            // Only a message matching a known absence keyword counts as disconnected. Any other
            // exception counts as present, so a driver that reports absence in unknown words keeps
            // the token "connected".
            if (isTokenNotPresentException(e)) {
                LOGGER.debug("Provider '{}' - Token explicitamente não presente", providerName);
                return false;
            }
            LOGGER.warn("Provider '{}' - Exceção não mapeada: {} - {}. Assumindo token presente.",
                    providerName, e.getClass().getName(), e.getMessage());
            return true;
        }
    }

    /**
     * Determina se a excecao indica que o token fisico nao esta presente/conectado.
     * Examina a mensagem contra uma lista de keywords conhecidas de erros do PKCS#11
     * (CKR_TOKEN_NOT_PRESENT, "device not found", etc).
     * Se a mensagem nao corresponder a nenhum padrao conhecido, retorna {@code false}.
     */
    static boolean isTokenNotPresentException(Exception e) {
        String msg = e.getMessage();
        if (msg == null) {
            return false;
        }
        // ROOT locale keeps lowercasing independent of the system language. The keywords are
        // stored lowercase, so they match whatever case the driver uses.
        String msgLower = msg.toLowerCase(Locale.ROOT);
        for (String keyword : TOKEN_ABSENT_KEYWORDS) {
            if (msgLower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retorna um resumo do estado atual: provider ativo/versao, numero de certificados
     * e lista de providers registrados. Inclui apenas telemetria tecnica.
     */
    public Map<String, Object> getTokenInfo() {
        // HashMap gives no stable key order. With a session open, the map holds provider details
        // and the certificate count. Without one, it holds the registered providers and a live
        // connection probe, which loads the KeyStore of each provider.
        Map<String, Object> info = new HashMap<>();
        info.put(MAP_KEY_INITIALIZED, initialized);
        info.put(MAP_KEY_SESSION_OPEN, isSessionOpen());

        if (keyStore.get() != null) {
            populateActiveSessionInfo(info);
        } else {
            info.put(MAP_KEY_PROVIDERS_AVAILABLE, registeredProviders.size());
            info.put("providers", buildProvidersList());
            info.put(MAP_KEY_TOKEN_CONNECTED, isTokenConnected());
        }
        return info;
    }

    /** Metadados do provider PKCS#11 ativo: nome, versao, classe e biblioteca. */
    public Map<String, String> getActiveProviderInfo() {
        Map<String, String> info = new HashMap<>();
        KeyStore ks = keyStore.get();
        if (ks == null) {
            info.put(MAP_KEY_STATUS, "Nenhuma sessão aberta");
            return info;
        }
        try {
            Provider provider = ks.getProvider();
            info.put(MAP_KEY_NAME, provider.getName());
            info.put(MAP_KEY_VERSION, provider.getVersionStr());
            info.put(MAP_KEY_CLASS, provider.getClass().getName());
            info.put(MAP_KEY_INFO, provider.getInfo());
            info.put(MAP_KEY_LIBRARY, findActiveLibrary(provider.getName()));
        } catch (Exception e) {
            LOGGER.debug("Erro ao obter informações do provider: {}", e.getMessage());
            info.put(MAP_KEY_ERROR, e.getMessage());
        }
        return info;
    }

    // --- Metodos privados ---

    /** Coleta drivers conhecidos do disco e das properties. */
    private void collectFromKnownList(Map<String, String> target) {
        List<String> knownPaths = DriverProperties.loadForCurrentOS(OS_NAME);
        LOGGER.info("Verificando {} drivers conhecidos no disco:", knownPaths.size());
        log("Verificando " + knownPaths.size() + " drivers conhecidos no disco:");
        for (String path : knownPaths) {
            boolean exists = Files.exists(Path.of(path));
            LOGGER.info("  [{}] {}", exists ? LOG_STATUS_FOUND : LOG_STATUS_MISSING, path);
            log("  [" + (exists ? LOG_STATUS_FOUND : LOG_STATUS_MISSING) + "] " + path);
            if (exists) {
                // Keys are lowercased paths, so paths that differ only in case are registered
                // once. The first spelling seen is kept. The known list runs before Demoiselle, so
                // its entries come first in insertion order, and that order sets the provider
                // indexes and the order openSession tries them in.
                target.putIfAbsent(path.toLowerCase(Locale.ROOT), path);
            }
        }
    }

    /** Coleta drivers detectados pela biblioteca Demoiselle (complementar). */
    private void collectFromDemoiselle(Map<String, String> target) {
        try {
            // Demoiselle detection is only a complement. Any failure here is logged at debug level
            // and leaves the known-list results unchanged.
            SortedMap<String, String> drivers = Configuration.getInstance().getDrivers();
            if (drivers == null || drivers.isEmpty()) {
                LOGGER.debug("Demoiselle não detectou drivers adicionais.");
                return;
            }
            for (var entry : drivers.entrySet()) {
                String path = entry.getValue();
                if (Files.exists(Path.of(path))) {
                    // putIfAbsent returns null only when the path was new. A path the known list
                    // already added is logged as DUP and not registered twice.
                    boolean added = target.putIfAbsent(path.toLowerCase(Locale.ROOT), path) == null;
                    LOGGER.info("  [DEMOISELLE {}] {}", added ? LOG_STATUS_NEW : LOG_STATUS_DUP, path);
                    log("  [DEMOISELLE " + (added ? LOG_STATUS_NEW : LOG_STATUS_DUP) + "] " + path);
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Erro ao consultar drivers do Demoiselle: {}", e.getMessage());
        }
    }

    /**
     * Registra o caminho de um driver PKCS#11 como provider PKCS#11 na JVM.
     * <p>
     * Remove o provider com mesmo nome se ja existir. Em seguida, cria configuracao baseada
     * no provider padrao {@code SunPKCS11} e registra o provider personalizado.
     *
     * @throws IllegalStateException se o provider SunPKCS11 nao estiver disponivel
     */
    private static void registerProvider(String name, String libraryPath) {
        // Security.addProvider refuses a name that is already installed and returns -1. Removing
        // the old instance first lets repeated calls with the same name (from openSession, or a
        // second initialize) replace the driver instead of failing.
        Provider existing = Security.getProvider(name);
        if (existing != null) {
            Security.removeProvider(name);
        }
        Provider sunPkcs11 = Security.getProvider(PROVIDER_NAME_SUNPKCS11);
        if (sunPkcs11 == null) {
            throw new IllegalStateException("Provider SunPKCS11 não disponível nesta JVM");
        }
        // SunPKCS11 names a configured provider "SunPKCS11-" plus its config name, so turning
        // "SunPKCS11-Driver-0" into "Driver-0" here gives back exactly the name passed in.
        // KeyStore.getInstance and Security.getProvider look it up by that name.
        String configName = name.replace(PROVIDER_PREFIX, PROVIDER_CONFIG_PREFIX);
        // A config string starting with "--" is read by SunPKCS11.configure as inline content, not
        // as a file path. The line break after the library path ends that entry.
        String config = "--name=" + configName + "\nlibrary=" + libraryPath + "\n";
        Provider configured = sunPkcs11.configure(config);
        int pos = Security.addProvider(configured);
        if (pos == PROVIDER_NOT_ADDED) {
            throw new IllegalStateException("Falha ao adicionar provider: " + name);
        }
    }

    /** Garante que {@link #initialize()} foi chamado antes de outras operacoes. */
    private void requireInitialized() {
        if (!initialized) {
            throw new IllegalStateException("PKCS#11 não foi inicializado.");
        }
    }

    /** Garante que existe uma sessao ativa com o token. */
    private void requireSessionOpen() {
        if (keyStore.get() == null) {
            throw new IllegalStateException("Sessão não aberta. Chame openSession() primeiro.");
        }
    }

    /** Registra todos os drivers descobertos como providers PKCS#11 na JVM. */
    private void registerAllDrivers(Map<String, String> driversFound) {
        int index = 0;
        for (var entry : driversFound.entrySet()) {
            String providerName = PROVIDER_PREFIX + index;
            try {
                registerProvider(providerName, entry.getValue());
                registeredProviders.put(providerName, entry.getValue());
                LOGGER.info("  [OK] Provider '{}' -> {}", providerName, entry.getValue());
                log("  [OK] Provider '" + providerName + "' -> " + entry.getValue());
                // The index grows only on success. Registered names stay contiguous (Driver-0,
                // Driver-1, ...) even when a driver fails, which initializeWithLibrary depends on.
                index++;
            } catch (Exception e) {
                LOGGER.warn("  [FAIL] {} -> {}: {}", providerName, entry.getValue(), e.getMessage());
                log("  [FAIL] " + providerName + " -> " + entry.getValue() + ": " + e.getMessage());
            }
        }
    }

    /** Loga o resumo da inicializacao, avisando se nenhum provider foi registrado. */
    private void logInitializationResult() {
        if (registeredProviders.isEmpty()) {
            LOGGER.warn("Nenhum driver PKCS#11 pode ser registrado como provider.");
            log("Nenhum driver PKCS#11 pode ser registrado como provider.");
        } else {
            LOGGER.info("{} provider(s) PKCS#11 registrado(s) com sucesso.", registeredProviders.size());
            log(registeredProviders.size() + " provider(s) PKCS#11 registrado(s) com sucesso.");
        }
    }

    /** Coleta informacoes do provider ativo: nome, biblioteca, versao, info e numero de certificados. */
    private void populateActiveSessionInfo(Map<String, Object> info) {
        try {
            KeyStore ks = keyStore.get();
            Provider provider = ks.getProvider();
            String providerName = provider.getName();
            String activeLibrary = findActiveLibrary(providerName);

            info.put(MAP_KEY_PROVIDER_NAME, providerName);
            info.put(MAP_KEY_PROVIDER_LIBRARY, activeLibrary);
            info.put(MAP_KEY_PROVIDER_VERSION, provider.getVersionStr());
            info.put(MAP_KEY_PROVIDER_INFO, provider.getInfo());
            info.put(MAP_KEY_CERTIFICATES_COUNT, countCertificates());
        } catch (Exception e) {
            LOGGER.debug("Erro ao obter detalhes do token: {}", e.getMessage());
            info.put(MAP_KEY_ERROR, "Não foi possível obter detalhes: " + e.getMessage());
        }
    }

    /** Busca o caminho da biblioteca associada ao provider ativo pelo nome do provider. */
    private String findActiveLibrary(String providerName) {
        // The match is by substring of the provider name. The first registered entry in insertion
        // order wins, and UNKNOWN_LIBRARY comes back when none matches.
        return registeredProviders.entrySet().stream()
                .filter(entry -> providerName.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(UNKNOWN_LIBRARY);
    }

    /** Converte o mapa de providers registrados em lista. */
    private List<Map<String, String>> buildProvidersList() {
        List<Map<String, String>> providers = new ArrayList<>();
        for (var entry : registeredProviders.entrySet()) {
            Map<String, String> providerInfo = new HashMap<>();
            providerInfo.put(MAP_KEY_NAME, entry.getKey());
            providerInfo.put(MAP_KEY_LIBRARY, entry.getValue());
            providers.add(providerInfo);
        }
        return providers;
    }

    /** Conta certificados com chave privada presente no keystore. */
    private int countCertificates() throws KeyStoreException {
        int count = 0;
        KeyStore ks = keyStore.get();
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Counts every key entry, including ones listCertificates skips because their
            // certificate is not X509. The two numbers can therefore differ.
            if (ks.isKeyEntry(alias)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the messages along the whole cause chain, because SunPKCS11 reports a wrong PIN as
     * IOException("load failed") with CKR_PIN_INCORRECT only in a cause. Null messages are
     * skipped, so a chain without any keyword makes openSession report the generic failure.
     */
    static boolean isPinError(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            String msg = t.getMessage();
            if (msg == null) {
                continue;
            }
            for (String keyword : PIN_ERROR_KEYWORDS) {
                // The match is case-sensitive and uses substrings. "PIN" matches any message
                // containing it in upper case, such as other CKR_PIN_ codes, while "Password"
                // with a capital P does not match.
                if (msg.contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- Metodos de mapeamento de certificado ---

    /** Converte certificado X509 em objeto de dominio {@link CertificateInfo}. */
    CertificateInfo mapCertificate(String alias, X509Certificate x509, X509Certificate[] chain) {
        CertificateInfo info = new CertificateInfo();
        info.setAlias(alias);
        info.setCommonName(CertificateDisplayUtils.extractCN(x509.getSubjectX500Principal().getName()));
        info.setSubjectDN(x509.getSubjectX500Principal().getName());
        info.setIssuerDN(x509.getIssuerX500Principal().getName());
        // Hexadecimal without leading zeros or a prefix: serial 255 gives "ff".
        info.setSerialNumber(x509.getSerialNumber().toString(HEX_RADIX));
        info.setNotBefore(x509.getNotBefore());
        info.setNotAfter(x509.getNotAfter());
        // This reflects the validity dates at the current time only. Trust is judged separately by
        // the validator on the next line.
        info.setValid(isCertificateValid(x509));
        info.setCertificateValidationStatus(trustValidator.validate(x509, chain));
        return info;
    }

    private static X509Certificate[] toX509Chain(Certificate[] chain) {
        // A null chain from the KeyStore becomes an empty array. Entries that are not X509 are
        // dropped, so the result can be shorter than the input.
        if (chain == null) return new X509Certificate[0];
        List<X509Certificate> result = new ArrayList<>();
        for (Certificate c : chain) {
            if (c instanceof X509Certificate x509) result.add(x509);
        }
        return result.toArray(X509Certificate[]::new);
    }

    /** Verifica se o certificado esta dentro do periodo de validade. */
    static boolean isCertificateValid(X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            LOGGER.debug("Certificado inválido ou expirado: {}", e.getMessage());
            return false;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Registra callback para mensagens de progresso durante operacoes de sessao. */
    public void setLogConsumer(Consumer<String> logConsumer) {
        this.logConsumer = logConsumer;
    }

    /** Callback invocado ao encerrar a sessão. */
    public void setOnSessionClosedCallback(Runnable onSessionClosedCallback) {
        this.onSessionClosedCallback = onSessionClosedCallback;
    }
}

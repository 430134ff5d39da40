/*
 * Holds fixed values shared across the application. These include window and tray texts,
 * certificate validation status labels, the domain used for origin checks, WebSocket port limits
 * and timeouts, the TLS certificate alias with its derived request file names, and absolute paths
 * of Windows and macOS system tools. Every field is static and final, and the class cannot be
 * instantiated. The Windows tool paths are computed once at class load from the SYSTEMROOT
 * environment variable.
 */
package br.com.quabelix.signcertificatedesktop.config;

public final class ApplicationConstants {

    // Aplicação
    public static final String APP_TITLE = "Exemplo Assinador - Certificado Digital A3";
    public static final String APP_VERSION = "v1.0.0";

    // Tray / Mensagens 
    public static final String TRAY_MESSAGE_TITLE = "Exemplo Assinador";
    public static final String TRAY_MINIMIZE_MESSAGE =
        "Aplicação minimizada na bandeja do sistema. Clique no ícone para abrir.";

    // Recursos de UI
    public static final String ICON_RESOURCE_PATH = "/icon.png";

    // Status de validação
    public static final String STATUS_VALID = "Válido";
    public static final String STATUS_INVALID = "Inválido";
    public static final String STATUS_NOT_ICP_BRASIL = "Não ICP-Brasil";
    public static final String STATUS_REVOKED = "Revogado";
    public static final String STATUS_REVOCATION_UNAVAILABLE = "Revogação não verificada";
    public static final String STATUS_CHAIN_UNAVAILABLE_OFFLINE = "Verificação indisponível";

    // Domínios autorizados 
    public static final String ALLOWED_DOMAIN = "assinador.example";
    /**
     * The leading dot makes a suffix match cover subdomains but not the bare domain, which is held
     * separately in ALLOWED_ORIGIN_EXACT.
     */
    public static final String ALLOWED_ORIGIN_SUFFIX = "." + ALLOWED_DOMAIN;
    public static final String ALLOWED_ORIGIN_EXACT = ALLOWED_DOMAIN;
    public static final String ALLOWED_URL_SUFFIX = "." + ALLOWED_DOMAIN;

    // WebSocket
    public static final String WEBSOCKET_AGENT_DOMAIN = "agent.assinador.example";
    public static final String TLS_CERT_ALIAS = "senior-sign-tls";
    /**
     * File names are derived from the alias, for example "senior-sign-tls" + ".inf" gives
     * "senior-sign-tls.inf".
     */
    public static final String CERTREQ_INF_FILENAME = TLS_CERT_ALIAS + ".inf";
    public static final String CERTREQ_CSR_FILENAME = TLS_CERT_ALIAS + ".csr";
    public static final String CERTREQ_CRT_FILENAME = TLS_CERT_ALIAS + ".crt";
    public static final String REGISTRY_VALUE_INSTALLATION_ID = "InstallationId";
    public static final String REGISTRY_VALUE_INSTALLATION_KEYWORD = "InstallationKeyword";
    /**
     * EnvironmentConfig falls back to this port when WEBSOCKET_PORT is unset or invalid. The
     * accepted range starts at 1024, which excludes privileged ports.
     */
    public static final int DEFAULT_WEBSOCKET_PORT = 8443;
    public static final int MIN_RANGE_WEBSOCKET_PORT = 1024;
    public static final int MAX_RANGE_WEBSOCKET_PORT = 65535;
    public static final String ENV_WEBSOCKET_PORT = "WEBSOCKET_PORT";
    /**
     * Passed to the server's setConnectionLostTimeout in ServiceRegistry.
     */
    public static final int CONNECTION_LOST_TIMEOUT = 30;
    public static final int WEBSOCKET_STOP_TIMEOUT = 1000;

    //Windows Paths (absolute, no PATH dependency)
    private static final String WINDOWS_SYSTEM32 = resolveSystem32();
    /**
     * Each path is the resolved directory plus the executable name, which relies on the directory
     * ending with a backslash, for example C:\Windows\System32\certreq.exe.
     */
    public static final String CERTREQ_EXE   = WINDOWS_SYSTEM32 + "certreq.exe";
    public static final String CERTUTIL_EXE  = WINDOWS_SYSTEM32 + "certutil.exe";
    public static final String WHOAMI_EXE    = WINDOWS_SYSTEM32 + "whoami.exe";
    public static final String REG_EXE       = WINDOWS_SYSTEM32 + "reg.exe";

    //Single-instance control
    public static final int SINGLE_INSTANCE_PORT = 47200;

    // macOS Paths (absolutos)
    public static final String MACOS_SECURITY_EXE  = "/usr/bin/security";
    public static final String MACOS_PLUTIL_EXE    = "/usr/bin/plutil";
    public static final String MACOS_SYSTEM_KEYCHAIN = "/Library/Keychains/System.keychain";

    private ApplicationConstants() {
        // Utility class
    }

    /**
     * Runs on every platform. If SYSTEMROOT is unset, as on macOS, the result falls back to
     * C:\Windows\System32\, always with a trailing backslash.
     */
    private static String resolveSystem32() {
        String root = System.getenv("SYSTEMROOT");
        return (root != null ? root : "C:\\Windows") + "\\System32\\";
    }
}

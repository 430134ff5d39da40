package br.com.quabelix.signcertificatedesktop.pkcs11;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carrega listas de caminhos de bibliotecas PKCS#11 conhecidas a partir de
 * arquivos .properties no classpath
 * ({@code pkcs11/drivers-windows|macos|linux.properties}).
 *
 * <p><b>Formato do arquivo</b>: propriedades chave=valor, uma por linha.
 * Linhas com {@code #} são comentários. Exemplo:
 * <pre>
 * # Drivers extras
 * 10=C:\Programas\MeuToken\driver.dll
 * 20=${PROGRAMFILES}\Token\token.dll
 * </pre>
 *
 * <p><b>Variáveis de ambiente</b> suportadas:
 * <ul>
 *   <li>{@code ${WIN}} — Windows (%SystemRoot%)</li>
 *   <li>{@code ${PROGRAMFILES}} — Arquivos de Programas</li>
 *   <li>{@code ${PROGRAMFILES_X86}} — Arquivos de Programas (x86)</li>
 *   <li>{@code ${WIN_PROGRAMFILES_PTBR}} — Arquivos de programas (pt-BR)</li>
 *   <li>{@code ${HOME}} — diretório HOME do usuário</li>
 * </ul>
 */
public final class DriverProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(DriverProperties.class);

    // ── Resolução de variáveis de ambiente (nomes padrão Windows) ─────────────
    private static final String WIN = resolveWindowsRoot();
    /**
     * These are resolved once, at class load. A missing or blank variable falls back to the
     * default path.
     */
    private static final String PROGRAMFILES = resolveEnv("ProgramFiles", "C:\\Program Files");
    private static final String PROGRAMFILES_X86 = resolveEnv("ProgramFiles(x86)", "C:\\Program Files (x86)");
    private static final String HOME = System.getProperty("user.home", "");

    private DriverProperties() {}

    /** Carrega caminhos de bibliotecas PKCS#11 para {@code osName}. */
    static List<String> loadForCurrentOS(String osName) {
        List<String> paths = new ArrayList<>();
        String resource = resolveResourceName(osName);
        if (resource == null) {
            LOGGER.warn("Sistema operacional n\u00e3o suportado para detec\u00e7\u00e3o autom\u00e1tica: {}", osName);
            return paths;
        }
        Properties props = new Properties();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream is = cl.getResourceAsStream(resource)) {
            if (is == null) {
                LOGGER.warn("Arquivo de drivers n\u00e3o encontrado no classpath: {}", resource);
                return paths;
            }
            props.load(is);
            LOGGER.debug("Arquivo de drivers carregado: {} ({} entradas)", resource, props.size());

            // Properties is hash-based, so iteration does not follow key order. Keys such as 10
            // and 20 do not set any priority among the paths.
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                String raw = entry.getValue().toString().trim();
                // Properties.load already drops comment lines. This check also skips values that
                // start with "#", and empty values.
                if (raw.isEmpty() || raw.startsWith("#")) {
                    continue;
                }
                paths.add(resolvePlaceholders(raw));
            }


        } catch (IOException e) {
            LOGGER.error("Erro ao carregar arquivo de drivers '{}': {}", resource, e.getMessage());
        }

        return paths;
    }


    // ── Utilitários ───────────────────────────────────────────────────────────

    private static String resolveResourceName(String osName) {
        // The checks run in sequence and the last match wins. A name matching none of them returns
        // null, which the caller reports as unsupported.
        String lower = osName.toLowerCase(Locale.ROOT);
        String resourceName = null;
        if (lower.contains("win"))
            resourceName = "pkcs11/drivers-windows.properties";
        if (lower.contains("mac"))
            resourceName = "pkcs11/drivers-macos.properties";
        if (lower.contains("linux"))
            resourceName = "pkcs11/drivers-linux.properties";
        return resourceName;
    }

    private static String resolvePlaceholders(String value) {
        return value
                .replace("${WIN}", WIN)
                .replace("${PROGRAMFILES}", PROGRAMFILES)
                .replace("${PROGRAMFILES_X86}", PROGRAMFILES_X86)
                .replace("${WIN_PROGRAMFILES_PTBR}", "C:\\Arquivos de programas")
                .replace("${HOME}", HOME);
    }

    private static String resolveWindowsRoot() {
        // SystemRoot is tried first, then WINDIR, then the literal default. Blank values count as
        // unset.
        String root = System.getenv("SystemRoot");
        if (root != null && !root.isBlank()) {
            return root;
        }
        root = System.getenv("WINDIR");
        if (root != null && !root.isBlank()) {
            return root;
        }
        return "C:\\Windows";
    }

    private static String resolveEnv(String envVar, String fallback) {
        String value = System.getenv(envVar);
        return (value != null && !value.isBlank()) ? value : fallback;
    }
}

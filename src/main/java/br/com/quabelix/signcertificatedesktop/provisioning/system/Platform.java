package br.com.quabelix.signcertificatedesktop.provisioning.system;

import java.util.Locale;

/**
 * Operating systems the agent supports. Every other system takes the macOS path.
 */
public enum Platform {
    WINDOWS,
    MACOS;

    public static Platform current() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return osName.contains("windows") ? WINDOWS : MACOS;
    }
}

/*
 * Reads runtime settings from environment variables: the API base URL used to build the
 * provisioning and signing endpoints, and the local WebSocket port. Each public method delegates
 * to a package-private overload that takes a UnaryOperator lookup, so the parsing works with any
 * name-to-value function and not only the real environment. Missing, blank or invalid values fall
 * back to defaults, and a warning is logged for unusable port values.
 */
package br.com.quabelix.signcertificatedesktop.config;

import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EnvironmentConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentConfig.class);

    private static final String ENV_API_BASE_URL = "SENIOR_API_BASE_URL";
    private static final String DEFAULT_BASE_URL = "https://api.assinador.example";
    private static final String PATH_SIGN_BASE = "/t/assinador.example/bridge/1.0/anonymous/rest/platform/sign";
    private static final String PATH_PROVISIONING = PATH_SIGN_BASE + "/actions/provisionCertificate";
    private static final String PATH_SIGNATURE = PATH_SIGN_BASE + "/doSignCertificateDetached";

    private EnvironmentConfig() {
    }

    public static String provisioningEndpoint() {
        // System::getenv fits UnaryOperator<String> because it maps a variable name to its value,
        // or null when unset.
        return provisioningEndpoint(System::getenv);
    }

    public static String signatureEndpoint() {
        return signatureEndpoint(System::getenv);
    }

    public static int resolveWebSocketPort() {
        return resolveWebSocketPort(System::getenv);
    }

    // =========================================================================
    // Package-private
    // =========================================================================
    
    static String provisioningEndpoint(UnaryOperator<String> env) {
        return baseUrl(env) + PATH_PROVISIONING;
    }

    static String signatureEndpoint(UnaryOperator<String> env) {
        return baseUrl(env) + PATH_SIGNATURE;
    }

    static int resolveWebSocketPort(UnaryOperator<String> env) {
        String portEnv = env.apply(ApplicationConstants.ENV_WEBSOCKET_PORT);
        // An unset variable (null) and a whitespace-only value are both treated as absent, without
        // logging.
        if (portEnv == null || portEnv.isBlank()) {
            return ApplicationConstants.DEFAULT_WEBSOCKET_PORT;
        }
        try {
            // The value is trimmed first, so " 9443 " gives 9443. "80" parses but falls below 1024
            // and yields 8443. "abc", or a number too large for an int, throws
            // NumberFormatException and also yields 8443.
            int port = Integer.parseInt(portEnv.trim());
            if (port < ApplicationConstants.MIN_RANGE_WEBSOCKET_PORT
                    || port > ApplicationConstants.MAX_RANGE_WEBSOCKET_PORT) {
                LOGGER.warn("Porta fora do intervalo permitido (1024-65535): {}. Usando padrão: {}",
                    port, ApplicationConstants.DEFAULT_WEBSOCKET_PORT);
                return ApplicationConstants.DEFAULT_WEBSOCKET_PORT;
            }
            return port;
        } catch (NumberFormatException e) {
            LOGGER.warn("Porta inválida na variável de ambiente '{}', usando padrão: {}",
                portEnv, ApplicationConstants.DEFAULT_WEBSOCKET_PORT);
            return ApplicationConstants.DEFAULT_WEBSOCKET_PORT;
        }
    }

    private static String baseUrl(UnaryOperator<String> env) {
        String url = env.apply(ENV_API_BASE_URL);
        if (url == null || url.isBlank()) {
            return DEFAULT_BASE_URL;
        }
        String trimmed = url.strip();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }
}

/*
 * Checks the resolvers of EnvironmentConfig through a variable lookup function, so each case
 * passes a map's get or a lambda instead of the process environment.
 */
package br.com.quabelix.signcertificatedesktop.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class EnvironmentConfigTest {

    @Test
    void webSocketPortFallsBackTo8443UnlessAValidUnprivilegedPortIsSet() {
        // Surrounding spaces are trimmed before parsing, so " 9000 " yields 9000.
        assertEquals(9000, EnvironmentConfig.resolveWebSocketPort(Map.of("WEBSOCKET_PORT", " 9000 ")::get));
        for (String value : new String[]{null, " ", "abc", "1023", "65536"}) {
            // Null, blank, non-numeric, 1023 and 65536 all fall back to 8443; the value is used as
            // the failure message, so a broken case names itself.
            assertEquals(8443, EnvironmentConfig.resolveWebSocketPort(name -> value), String.valueOf(value));
        }
    }

    @Test
    void endpointsHangOffTheBaseUrlWithoutItsTrailingSlash() {
        // Spaces and the trailing slash are stripped before the fixed path is appended.
        assertEquals("http://127.0.0.1:8099/t/assinador.example/bridge/1.0/anonymous/rest/platform/sign"
                        + "/actions/provisionCertificate",
                EnvironmentConfig.provisioningEndpoint(Map.of("SENIOR_API_BASE_URL", " http://127.0.0.1:8099/ ")::get));
        // With no variable set, the built-in base URL is used.
        assertEquals("https://api.assinador.example/t/assinador.example/bridge/1.0/anonymous/rest/platform/sign"
                + "/doSignCertificateDetached", EnvironmentConfig.signatureEndpoint(name -> null));
    }
}

/*
 * Exercises PKCS11Service on the SoftHSM2 token from TestPki: library loading, PIN login, listing
 * with trust status, signing-context checks and session shutdown. JUnit makes a new instance, and
 * so a new service, for each test, and the session is closed after each test.
 */
package br.com.quabelix.signcertificatedesktop.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabelix.signcertificatedesktop.exceptions.SignException;
import br.com.quabelix.signcertificatedesktop.websocket.model.CertificateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PKCS11ServiceTest {

    private final PKCS11Service service = TestPki.service();

    @BeforeAll
    static void token() throws Exception {
        TestPki.ensureToken();
    }

    @AfterEach
    void logout() {
        // Also runs when no session was opened; the main test shows that a repeated close does no
        // harm.
        service.closeSession();
    }

    @Test
    void manualLibraryPathMustNameAnExistingFile() {
        // Blank and nonexistent paths are both rejected, and neither leaves the service
        // initialized.
        assertThrows(IllegalArgumentException.class, () -> service.initializeWithLibrary(" "));
        assertThrows(IllegalArgumentException.class, () -> service.initializeWithLibrary("/nao/existe/lib.so"));
        assertFalse(service.isInitialized());
    }

    @Test
    void sessionOnTheTokenListsItsCertificatesAndSignsOnlyWithTrustedOnes() throws Exception {
        // Two drivers for the same token.
        service.initializeWithLibrary(TestPki.LIBRARY);
        service.initializeWithLibrary(TestPki.LIBRARY);
        List<String> log = new ArrayList<>();
        // Captures the log so the lines starting "Tentando provider" can be counted, one for each
        // provider the PIN was tried on.
        service.setLogConsumer(log::add);

        IllegalArgumentException wrongPin = assertThrows(IllegalArgumentException.class,
                () -> service.openSession("0000".toCharArray()));
        // A rejected PIN surfaces as IllegalArgumentException with exactly this message, and no
        // session is left open.
        assertEquals("PIN incorreto", wrongPin.getMessage());
        // The wrong PIN reaches the token once, not again through the second driver.
        assertEquals(1, log.stream().filter(line -> line.startsWith("Tentando provider")).count());
        assertFalse(service.isSessionOpen());

        service.openSession(TestPki.PIN.toCharArray());
        // Keyed by alias, so a duplicate alias would make the collect throw.
        Map<String, CertificateValidationStatus> statuses = service.listCertificates().stream()
                .collect(Collectors.toMap(CertificateInfo::getAlias, CertificateInfo::getCertificateValidationStatus));
        // The CA-issued entry is TRUSTED and the self-signed one is NOT_ICP_BRASIL.
        assertEquals(Map.of("valid", CertificateValidationStatus.TRUSTED,
                "selfsigned", CertificateValidationStatus.NOT_ICP_BRASIL), statuses);

        // A signing context is refused for the untrusted entry and granted for the trusted one.
        assertThrows(SignException.class, () -> service.getSigningContext("selfsigned"));
        assertEquals("valid", service.getSigningContext("valid").getCertificateInfo().getAlias());

        AtomicInteger closed = new AtomicInteger();
        // The callback is registered after login, and two closes fire it only once.
        service.setOnSessionClosedCallback(closed::incrementAndGet);
        service.closeSession();
        service.closeSession();
        assertEquals(1, closed.get());
        assertFalse(service.isSessionOpen());
        // Listing needs an open session, while the loaded providers stay in place.
        assertThrows(IllegalStateException.class, service::listCertificates);
        assertTrue(service.isInitialized());
    }
}

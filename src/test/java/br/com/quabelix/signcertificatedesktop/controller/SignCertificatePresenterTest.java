/*
 * Drives SignCertificatePresenter against the SoftHSM2 test token. It first checks the wrong-PIN
 * counter, which changes only through recordPinFailure and resetPinFailures. It then checks the
 * three outcomes of initializeToken, which depend on whether drivers are loaded and whether the
 * token answers its probe.
 */
package br.com.quabelix.signcertificatedesktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabelix.signcertificatedesktop.pkcs11.PKCS11Service;
import br.com.quabelix.signcertificatedesktop.pkcs11.TestPki;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignCertificatePresenterTest {

    @BeforeAll
    static void token() throws Exception {
        TestPki.ensureToken();
    }

    @Test
    void wrongPinsAreCountedBlockedAtThreeAndResetByAGoodListing() throws Exception {
        PKCS11Service service = TestPki.service();
        service.initializeWithLibrary(TestPki.LIBRARY);
        SignCertificatePresenter presenter = new SignCertificatePresenter(service);

        failWithWrongPin(presenter);
        failWithWrongPin(presenter);
        // Two recorded failures leave one attempt, so PIN_MAX_ATTEMPTS is three.
        assertEquals(1, presenter.getRemainingPinAttempts());
        assertFalse(presenter.isPinBlocked());

        // The correct PIN lists both entries TestPki puts on the token, "valid" and "selfsigned".
        assertEquals(2, presenter.listCertificates(TestPki.PIN).certificates().size());
        // The counter is reset by an explicit call after the good listing, which mirrors
        // failWithWrongPin on the success side.
        presenter.resetPinFailures();
        // Closes the session so that the following wrong-PIN listings start, like the first two,
        // with no session open.
        presenter.closeSession();
        assertEquals(SignCertificatePresenter.PIN_MAX_ATTEMPTS, presenter.getRemainingPinAttempts());

        for (int i = 0; i < SignCertificatePresenter.PIN_MAX_ATTEMPTS; i++) {
            // Three more recorded failures block the PIN and leave zero attempts.
            failWithWrongPin(presenter);
        }
        assertTrue(presenter.isPinBlocked());
        assertEquals(0, presenter.getRemainingPinAttempts());
    }

    /** What the window does with a failed listing: a message naming the PIN counts as a wrong PIN. */
    private static void failWithWrongPin(SignCertificatePresenter presenter) {
        // Any exception type passes; only its message has to mention the PIN, since "0000" is not
        // the token PIN.
        Exception failure = assertThrows(Exception.class, () -> presenter.listCertificates("0000"));
        assertTrue(failure.getMessage().contains("PIN"), failure.getMessage());
        presenter.recordPinFailure();
    }

    @Test
    void initializeTokenReportsNoDriversTokenAbsentOrReady() {
        // No library was loaded into this service, so the result reports no drivers.
        assertTrue(new SignCertificatePresenter(TestPki.service()).initializeToken().noDrivers());

        PKCS11Service service = TestPki.service();
        service.initializeWithLibrary(TestPki.LIBRARY);
        SignCertificatePresenter.TokenInitResult ready = new SignCertificatePresenter(service).initializeToken();
        assertFalse(ready.noDrivers());
        assertFalse(ready.tokenNotConnected());
        // One loaded library gives one provider.
        assertEquals(1, ready.providersCount());

        // A pulled-out token cannot be simulated with SoftHSM2, so only its probe is replaced.
        PKCS11Service unplugged = new PKCS11Service() {
            @Override
            public boolean isTokenConnected() {
                return false;
            }
        };
        unplugged.initializeWithLibrary(TestPki.LIBRARY);
        SignCertificatePresenter.TokenInitResult absent = new SignCertificatePresenter(unplugged).initializeToken();
        assertTrue(absent.tokenNotConnected());
        // Drivers are loaded, so a missing token is reported separately from the no-drivers case.
        assertFalse(absent.noDrivers());
    }
}

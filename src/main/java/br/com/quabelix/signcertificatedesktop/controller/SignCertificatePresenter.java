/*
 * Sits between the certificate screen and a PKCS#11 service. It passes token initialization,
 * session opening, certificate listing and session expiry on to that service and repackages the
 * results as small records. It also keeps a PIN failure counter and relays provisioning outcomes
 * to callbacks the screen registers. The counter changes only through recordPinFailure and
 * resetPinFailures; nothing in the class calls them itself.
 */
package br.com.quabelix.signcertificatedesktop.controller;

import br.com.quabelix.signcertificatedesktop.pkcs11.PKCS11Service;
import br.com.quabelix.signcertificatedesktop.provisioning.ProvisioningStatusListener;
import br.com.quabelix.signcertificatedesktop.websocket.model.CertificateInfo;

import java.security.KeyStoreException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logica de negocio da tela de certificados.
 * Gerencia: provisionamento, sessao PKCS#11, contagem de tentativas de PIN,
 * listagem de certificados e verificacao de inatividade.
 */
public class SignCertificatePresenter implements ProvisioningStatusListener {

    public static final int PIN_MAX_ATTEMPTS = 3;

    private final PKCS11Service pkcs11Service;
    /**
     * Atomic so that increments from different threads are not lost; it returns to zero only
     * through resetPinFailures.
     */
    private final AtomicInteger pinFailureCount = new AtomicInteger(0);
    /**
     * Volatile so a value set on the provisioning thread is seen by isProvisioningFailed on
     * another thread; nothing here sets it back to false.
     */
    private volatile boolean provisioningFailed;
    private Runnable onProvisioningFailedCallback;
    private Runnable onProvisioningSucceededCallback;

    public SignCertificatePresenter(PKCS11Service pkcs11Service) {
        this.pkcs11Service = pkcs11Service;
    }

    // ── PIN tracking ─────────────────────────────────────────────────────

    public boolean isPinBlocked() {
        // Blocked once the count reaches the limit, e.g. after three recordPinFailure calls.
        return pinFailureCount.get() >= PIN_MAX_ATTEMPTS;
    }

    public void recordPinFailure() {
        pinFailureCount.incrementAndGet();
    }

    public void resetPinFailures() {
        pinFailureCount.set(0);
    }

    public int getRemainingPinAttempts() {
        // Clamped at zero: four failures give 3 - 4 = -1, which is returned as 0.
        return Math.max(0, PIN_MAX_ATTEMPTS - pinFailureCount.get());
    }

    // ── Session management ───────────────────────────────────────────────

    public void setOnSessionClosedCallback(Runnable callback) {
        pkcs11Service.setOnSessionClosedCallback(callback);
    }

    // ── Provisioning (ProvisioningStatusListener) ────────────────────────

    @Override
    public void onProvisioningFailed(String errorMessage) {
        // The flag is set before the callback runs, so the callback already sees
        // isProvisioningFailed as true; with no callback registered, only the flag records the
        // failure and errorMessage is dropped.
        provisioningFailed = true;
        if (onProvisioningFailedCallback != null) {
            onProvisioningFailedCallback.run();
        }
    }

    @Override
    public void onProvisioningSucceeded() {
        if (onProvisioningSucceededCallback != null) {
            onProvisioningSucceededCallback.run();
        }
    }

    // ── Token initialization ─────────────────────────────────────────────

    public record TokenInitResult(
            boolean noDrivers,
            boolean tokenNotConnected,
            int providersCount,
            Map<String, Object> tokenInfo) {}

    public TokenInitResult initializeToken() {
        pkcs11Service.initialize();

        Map<String, Object> tokenInfo = pkcs11Service.getTokenInfo();
        // The cast assumes the service stores an Integer under this key; any other type throws
        // ClassCastException.
        Integer providersCount = (Integer) tokenInfo.get("providersAvailable");

        // Missing or zero providers report noDrivers with tokenNotConnected false, whatever the
        // tokenConnected entry says.
        if (providersCount == null || providersCount == 0) {
            return new TokenInitResult(true, false, 0, tokenInfo);
        }

        // Only an explicit Boolean.FALSE counts as not connected; a missing or null entry leaves
        // tokenNotConnected false.
        boolean tokenNotConnected = Boolean.FALSE.equals(tokenInfo.get("tokenConnected"));
        return new TokenInitResult(false, tokenNotConnected, providersCount, tokenInfo);
    }

    public void initializeWithLibrary(String library) {
        pkcs11Service.initializeWithLibrary(library);
    }

    // ── Certificate listing ──────────────────────────────────────────────

    public record CertificateListResult(
            List<CertificateInfo> certificates,
            Map<String, String> providerInfo) {}

    public CertificateListResult listCertificates(String pin) throws KeyStoreException {
        // The session must be open before listing; a null pin throws NullPointerException before
        // the service is called, and a KeyStoreException from any step reaches the caller.
        pkcs11Service.openSession(pin.toCharArray());
        List<CertificateInfo> certificates = pkcs11Service.listCertificates();
        Map<String, String> providerInfo = pkcs11Service.getActiveProviderInfo();
        return new CertificateListResult(certificates, providerInfo);
    }

    // ── Session lifecycle ────────────────────────────────────────────────

    public void closeSession() {
        pkcs11Service.closeSession();
    }

    /**
     * Verifica e expira sessao por inatividade.
     * Retorna true se a sessao foi encerrada por inatividade agora.
     */
    public boolean checkAndExpireSession() {
        // The state is read before expiry so the result means "closed by this call": open then
        // closed gives true, already closed gives false.
        boolean wasOpen = pkcs11Service.isSessionOpen();
        pkcs11Service.checkAndExpireSession();
        return wasOpen && !pkcs11Service.isSessionOpen();
    }

    public boolean checkTokenPresenceAndCloseIfRemoved() {
        return pkcs11Service.checkAndCloseSessionOnTokenRemoved();
    }

    public boolean isProvisioningFailed() {
        return provisioningFailed;
    }

    public void setOnProvisioningFailedCallback(Runnable callback) {
        this.onProvisioningFailedCallback = callback;
    }

    public void setOnProvisioningSucceededCallback(Runnable callback) {
        this.onProvisioningSucceededCallback = callback;
    }
}

package br.com.quabelix.signcertificatedesktop.provisioning;

/**
 * Listener para status do provisionamento TLS.
 */
public interface ProvisioningStatusListener {

    void onProvisioningSucceeded();

    /**
     * Receives the failure description; success carries no data.
     */
    void onProvisioningFailed(String message);
}

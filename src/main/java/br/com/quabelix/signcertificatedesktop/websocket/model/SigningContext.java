/*
 * Bundles what one signing run needs from the token: the private key, its certificate chain, the
 * provider name and certificate details. The chain array is cloned on the way in and on the way
 * out, so no caller can change the stored array. toString prints only the provider name, which
 * keeps the key and the chain out of logs.
 */
package br.com.quabelix.signcertificatedesktop.websocket.model;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Objects;

public final class SigningContext {
    private final PrivateKey privateKey;
    private final Certificate[] certificateChain;
    private final String providerName;
    private final CertificateInfo certificateInfo;

    public SigningContext(PrivateKey privateKey, Certificate[] certificateChain, String providerName, CertificateInfo certificateInfo) {
        this.privateKey = privateKey;
        // Cloning fails with NullPointerException when the chain is null, so a chain must be
        // supplied.
        this.certificateChain = certificateChain.clone();
        this.providerName = providerName;
        this.certificateInfo = certificateInfo;
    }

    public Certificate[] certificateChain() {
        return certificateChain.clone();
    }

    @Override
    public String toString() {
        return "SigningContext[providerName=" + providerName + "]";
    }

    public PrivateKey privateKey() {
        return privateKey;
    }

    public String providerName() {
        return providerName;
    }

    public CertificateInfo getCertificateInfo() {
        return certificateInfo;
    }

    /**
     * certificateInfo is not part of equality, so contexts with the same key, chain and provider
     * are equal even when their certificate details differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || obj.getClass() != this.getClass()) return false;
        var that = (SigningContext) obj;
        return Objects.equals(this.privateKey, that.privateKey) &&
                Arrays.equals(this.certificateChain, that.certificateChain) &&
                Objects.equals(this.providerName, that.providerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(privateKey, Arrays.hashCode(certificateChain), providerName);
    }

}

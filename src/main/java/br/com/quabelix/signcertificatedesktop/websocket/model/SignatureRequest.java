/*
 * Carries the "data" part of a signing message, bound by Gson. certificateId selects the token's
 * signing context, documents lists what to sign, and tenant and apiEndpoint steer the backend
 * post. The remaining signer fields are copied into the signature payload sent with the
 * signatures.
 */
package br.com.quabelix.signcertificatedesktop.websocket.model;

import java.util.List;

public class SignatureRequest {
    /**
     * Required: a null value is rejected, and otherwise it is passed to
     * PKCS11Service.getSigningContext to pick the key.
     */
    private String certificateId;
    /**
     * Must be non-null and non-empty; each entry yields one detached signature, in list order.
     */
    private List<EnvelopeDocument> documents;
    private String envelopeId;
    private String signerEmail;
    /**
     * Optional; honoured only when its scheme, host and port equal those of the configured
     * signature endpoint, which is used otherwise.
     */
    private String apiEndpoint;
    /**
     * Required and non-blank; passed to the HTTP post alongside the payload.
     */
    private String tenant;
    private Geolocation geolocation;
    private String reason;
    /**
     * Set on the outer payload, not on the nested signature object like the other signer fields.
     */
    private String signatureType;
    private String platform;
    private String userAgent;

    public SignatureRequest() {
    }

    public String getCertificateId() {
        return certificateId;
    }

    public List<EnvelopeDocument> getDocuments() {
        return documents;
    }

    public String getEnvelopeId() {
        return envelopeId;
    }

    public String getSignerEmail() {
        return signerEmail;
    }

    public String getApiEndpoint() {
        return apiEndpoint;
    }

    public String getTenant() {
        return tenant;
    }

    public Geolocation getGeolocation() {
        return geolocation;
    }

    public String getReason() {
        return reason;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public String getPlatform() {
        return platform;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    public void setDocuments(List<EnvelopeDocument> documents) {
        this.documents = documents;
    }

    public void setEnvelopeId(String envelopeId) {
        this.envelopeId = envelopeId;
    }

    public void setSignerEmail(String signerEmail) {
        this.signerEmail = signerEmail;
    }

    public void setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public void setGeolocation(Geolocation geolocation) {
        this.geolocation = geolocation;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}

/*
 * Mutable holder of signer and request details: envelope and signer ids, contact data, token,
 * geolocation, network and client details, reason and authentication type. Every field starts as
 * null except incrementSignature, which starts as true. The getters and setters only store and
 * return values, with no validation or copying, so a Geolocation passed in stays shared with the
 * caller.
 */
package br.com.quabelix.signcertificatedesktop.sign.model;

import br.com.quabelix.signcertificatedesktop.websocket.model.Geolocation;

public class SignaturePayload {

    private String envelopeId;
    private String email;
    private String signerId;
    private String token;
    private Geolocation geolocation;
    private String phone;
    private String name;
    private String ip;
    /**
     * This boxed flag defaults to true, so an instance whose setter is never called reports true.
     * Calling setIncrementSignature(null) makes the getter return null, so callers that unbox it
     * must allow for null.
     */
    private Boolean incrementSignature = true;
    private String reason;
    private String platform;
    private String userAgent;
    private String authenticationType;

    public String getEnvelopeId() {
        return envelopeId;
    }

    public String getEmail() {
        return email;
    }

    public String getSignerId() {
        return signerId;
    }

    public String getToken() {
        return token;
    }

    public Geolocation getGeolocation() {
        return geolocation;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public Boolean getIncrementSignature() {
        return incrementSignature;
    }

    public String getReason() {
        return reason;
    }

    public String getPlatform() {
        return platform;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public void setEnvelopeId(String envelopeId) {
        this.envelopeId = envelopeId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSignerId(String signerId) {
        this.signerId = signerId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setGeolocation(Geolocation geolocation) {
        this.geolocation = geolocation;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Accepts null and replaces the true default without checking. Once replaced, that default
     * cannot be recovered from this object.
     */
    public void setIncrementSignature(Boolean incrementSignature) {
        this.incrementSignature = incrementSignature;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }
}

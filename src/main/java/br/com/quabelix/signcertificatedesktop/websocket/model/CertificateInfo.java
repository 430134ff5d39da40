/*
 * Mutable holder with no logic of its own: each field is set while a token entry is mapped and
 * read back through the getters, while Gson serialises every field whether or not it has a getter.
 */
package br.com.quabelix.signcertificatedesktop.websocket.model;

import br.com.quabelix.signcertificatedesktop.pkcs11.CertificateValidationStatus;

import java.util.Date;

/**
 * A token certificate as filled by PKCS11Service.mapCertificate. Gson sends it to the web page and
 * to the backend; the alias is what the page sends back as certificateId.
 */
public class CertificateInfo {
    private String alias;
    private String commonName;
    /**
     * Has a setter but no getter, so it leaves the application only through Gson, which reads
     * fields directly.
     */
    private String subjectDN;
    private String issuerDN;
    /**
     * Likewise has no getter in Java code, but Gson still writes it into the JSON.
     */
    private String serialNumber;
    private Date notBefore;
    private Date notAfter;
    /**
     * Set on its own; nothing in this class keeps it in step with the validation status.
     */
    private boolean valid;
    /**
     * Result of the trust check. The tests show TRUSTED, REVOKED, NOT_ICP_BRASIL and
     * CHAIN_UNAVAILABLE_OFFLINE, and PKCS11ServiceTest shows signing refused for a NOT_ICP_BRASIL
     * entry.
     */
    private CertificateValidationStatus certificateValidationStatus;

    public String getAlias() {
        return alias;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public boolean isValid() {
        return valid;
    }

    public CertificateValidationStatus getCertificateValidationStatus() {
        return certificateValidationStatus;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setCertificateValidationStatus(CertificateValidationStatus certificateValidationStatus) {
        this.certificateValidationStatus = certificateValidationStatus;
    }
}

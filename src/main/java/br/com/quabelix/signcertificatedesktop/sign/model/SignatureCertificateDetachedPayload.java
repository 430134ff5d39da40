/*
 * Mutable holder grouping one SignaturePayload, a list of DocumentsDetached entries, a signature
 * type, a CertificateInfo, and an installation id and keyword. No field has a default, so each is
 * null until its setter runs. The accessors only store and return references, with no copying or
 * checks.
 */
package br.com.quabelix.signcertificatedesktop.sign.model;

import br.com.quabelix.signcertificatedesktop.websocket.model.CertificateInfo;

import java.util.List;

public class SignatureCertificateDetachedPayload {

    private SignaturePayload signature;
    /**
     * One entry per detached document. It may be null or empty, and nothing here rejects either.
     * The setter keeps the caller's own list, so later changes to that list show through
     * getDocumentsDetached.
     */
    private List<DocumentsDetached> documentsDetached;
    private String signatureType;
    private CertificateInfo certificate;
    private String installationId;
    private String installationKeyword;

    public SignaturePayload getSignature() {
        return signature;
    }

    public List<DocumentsDetached> getDocumentsDetached() {
        return documentsDetached;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public CertificateInfo getCertificate() {
        return certificate;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getInstallationKeyword() {
        return installationKeyword;
    }

    public void setSignature(SignaturePayload signature) {
        this.signature = signature;
    }

    public void setDocumentsDetached(List<DocumentsDetached> documentsDetached) {
        this.documentsDetached = documentsDetached;
    }

    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }

    public void setCertificate(CertificateInfo certificate) {
        this.certificate = certificate;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public void setInstallationKeyword(String installationKeyword) {
        this.installationKeyword = installationKeyword;
    }
}

/*
 * Mutable holder that pairs a document version identifier with its signature content, both as
 * strings; nothing is checked or defaulted, so each field stays null until its setter runs.
 */
package br.com.quabelix.signcertificatedesktop.sign.model;

public class DocumentsDetached {

    private String documentVersionId;
    private String signatureContent;

    public String getDocumentVersionId() {
        return documentVersionId;
    }

    public String getSignatureContent() {
        return signatureContent;
    }

    public void setDocumentVersionId(String documentVersionId) {
        this.documentVersionId = documentVersionId;
    }

    public void setSignatureContent(String signatureContent) {
        this.signatureContent = signatureContent;
    }
}

/*
 * Holds one document entry of a signing request as plain mutable properties, which Gson fills from
 * the request JSON. The signing handler reads only versionId, title and bytesToSign; the other
 * fields travel with the object but are not used there.
 */
package br.com.quabelix.signcertificatedesktop.websocket.model;

public class EnvelopeDocument {
    /**
     * Copied onto the resulting detached signature so the backend can match it to this document
     * version.
     */
    private String versionId;
    private String title;
    private String url;
    private boolean read;
    private boolean checked;
    private int envelopePosition;
    private String signatureBase64;
    /**
     * Base64 text of the content to sign; the handler decodes it with the basic decoder, and
     * malformed text fails the whole request.
     */
    private String bytesToSign;

    public EnvelopeDocument() {
    }

    public String getVersionId() {
        return versionId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getEnvelopePosition() {
        return envelopePosition;
    }

    public String getSignatureBase64() {
        return signatureBase64;
    }

    public String getBytesToSign() {
        return bytesToSign;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setEnvelopePosition(int envelopePosition) {
        this.envelopePosition = envelopePosition;
    }

    public void setSignatureBase64(String signatureBase64) {
        this.signatureBase64 = signatureBase64;
    }

    public void setBytesToSign(String bytesToSign) {
        this.bytesToSign = bytesToSign;
    }
}

/*
 * Contract for checking whether a currently valid certificate exists under an alias.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.store;

public interface CertificateStore {
    boolean isValidCertificateInstalled(String alias);
}

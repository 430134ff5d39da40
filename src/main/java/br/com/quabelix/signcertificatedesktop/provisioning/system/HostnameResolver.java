/*
 * Contract for obtaining the local machine's host name as a string.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.system;

public interface HostnameResolver {
    String resolve();
}

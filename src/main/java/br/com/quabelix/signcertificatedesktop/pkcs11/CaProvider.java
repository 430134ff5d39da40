package br.com.quabelix.signcertificatedesktop.pkcs11;

import java.security.cert.X509Certificate;
import java.util.Collection;

/** Group of Certificate Authorities. */
interface CaProvider {
    /** Returns the list of CAs certificates. */
    Collection<X509Certificate> getCAs();
}

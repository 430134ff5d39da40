package br.com.quabelix.signcertificatedesktop.pkcs11;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.demoiselle.signer.chain.icp.brasil.provider.impl.ICPBrasilOnLineITIProviderCA;

/** Provider of ICP-Brasil online CAs. Using the Demoiselle Signer Implementation. */
class IcpBrasilOnlineCaProvider implements CaProvider {

    /** {@inheritDoc} */
    @Override
    public Collection<X509Certificate> getCAs() {
        // A new Demoiselle online provider is created on every call. Nothing is cached here, so
        // callers pay its full cost each time.
        return new ICPBrasilOnLineITIProviderCA().getCAs();
    }
}

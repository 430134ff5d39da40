package br.com.quabelix.signcertificatedesktop.pkcs11;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.demoiselle.signer.chain.icp.brasil.provider.impl.ICPBrasilProviderCA;

/** Provider of ICP-Brasil common CAs. Using the Demoiselle Signer Implementation. */
class IcpBrasilCaProvider implements CaProvider {

    /** {@inheritDoc} */
    @Override
    public Collection<X509Certificate> getCAs() {
        // A new Demoiselle provider is created on every call. Nothing is cached here.
        return new ICPBrasilProviderCA().getCAs();
    }
}

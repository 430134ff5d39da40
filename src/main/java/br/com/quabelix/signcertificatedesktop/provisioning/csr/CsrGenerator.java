package br.com.quabelix.signcertificatedesktop.provisioning.csr;

/**
 * Must be called before CertificateInstaller.install in the same provisioning run.
 */
public interface CsrGenerator {

    /**
     * Gera um CSR (Certificate Signing Request) em formato PEM.
     * <p>
     * A chave privada gerada é mantida em memória até a instalação do certificado.
     *
     * @return string PEM do CSR
     */
    String generateCsr();
}

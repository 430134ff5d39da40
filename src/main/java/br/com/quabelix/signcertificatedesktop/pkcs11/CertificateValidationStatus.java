package br.com.quabelix.signcertificatedesktop.pkcs11;

/**
 * Resultado da validacao de um certificado do token PKCS#11.
 */
public enum CertificateValidationStatus {

    /** Certificado confiavel: ICP-Brasil + status de revogacao verificado com sucesso. */
    TRUSTED,

    /**
     * Certificado valido mas NAO emitido por uma autoridade da ICP-Brasil.
     */
    NOT_ICP_BRASIL,

    /** Certificado foi revogado pela autoridade certificadora. */
    REVOKED,

    /**
     * A verificacao de revogacao (CRL/OCSP) esta indisponivel no momento.
     */
    REVOCATION_UNAVAILABLE,

    /**
     * A verificacao da cadeia de certificacao esta indisponivel no momento
     * (sem acesso a rede).
     */
    CHAIN_UNAVAILABLE_OFFLINE
}

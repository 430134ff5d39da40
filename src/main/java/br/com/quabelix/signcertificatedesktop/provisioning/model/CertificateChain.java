package br.com.quabelix.signcertificatedesktop.provisioning.model;

import java.util.List;

/**
 * Resposta estruturada do backend PKI.
 * Contém o certificado TLS em PEM, os certificados da cadeia em PEM
 * e a installationKeyword retornada pelo backend.
 */
public record CertificateChain(String certPem, List<String> chainCerts, String installationKeyword) {
    public CertificateChain {
        // A null chain becomes an empty list. Otherwise the list is copied into an unmodifiable
        // list, so later changes by the caller do not reach the record. A null element throws
        // NullPointerException here.
        chainCerts = chainCerts != null ? List.copyOf(chainCerts) : List.of();
    }
}

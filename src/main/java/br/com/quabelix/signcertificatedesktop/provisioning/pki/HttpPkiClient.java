/*
 * Sends a certificate signing request and the installation id to the provisioning endpoint through
 * HttpService, then turns the JSON reply into a CertificateChain with PkiResponseParser. An
 * IOException from the transport is wrapped in ProvisioningException with the cause kept, while
 * errors raised by the parser pass through unwrapped.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.pki;

import br.com.quabelix.signcertificatedesktop.config.EnvironmentConfig;
import br.com.quabelix.signcertificatedesktop.exceptions.ProvisioningException;
import br.com.quabelix.signcertificatedesktop.provisioning.model.CertificateChain;
import br.com.quabelix.signcertificatedesktop.service.HttpService;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPkiClient implements PkiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpPkiClient.class);

    private final HttpService httpService;
    private final PkiResponseParser responseParser;

    public HttpPkiClient(HttpService httpService, PkiResponseParser responseParser) {
        this.httpService = httpService;
        this.responseParser = responseParser;
    }

    @Override
    public CertificateChain requestCertificate(String csrPem, String installationId) {
        LOGGER.info("Enviando CSR ao backend PKI...");
        try {
            // Map.of rejects null values with a NullPointerException, so both csrPem and
            // installationId must be non-null; the endpoint is read from EnvironmentConfig on
            // every call.
            String responseJson = httpService.post(
                    EnvironmentConfig.provisioningEndpoint(),
                    Map.of("csr", csrPem, "installationId", installationId)
            );
            CertificateChain chain = responseParser.parse(responseJson);
            LOGGER.info("Certificado recebido do backend PKI.");
            return chain;
        } catch (IOException e) {
            throw new ProvisioningException("Falha na comunicação com o backend PKI: " + e.getMessage(), e);
        }
    }
}

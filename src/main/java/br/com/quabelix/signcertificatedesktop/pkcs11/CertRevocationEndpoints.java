package br.com.quabelix.signcertificatedesktop.pkcs11;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilitário package-private para log diagnóstico de erros e extração de
 * endpoints de revogação (CDP e AIA) diretamente do certificado via BouncyCastle.
 * Não possui estado interno; todos os métodos são stateless.
 */
final class CertRevocationEndpoints {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertRevocationEndpoints.class);

    /** OID da extensão CRL Distribution Points. */
    private static final String OID_CRL_DIST_POINTS = "2.5.29.31";

    /** OID da extensão Authority Information Access (CA Issuers + OCSP). */
    private static final String OID_AIA = "1.3.6.1.5.5.7.1.1";

    /** Profundidade máxima para iteração de causas no log diagnóstico. */
    private static final int MAX_CAUSE_DEPTH = 8;

    private CertRevocationEndpoints() {}

    /**
     * Percorre a cadeia de causas de um throwable logando cada nível em WARN.
     * Loga apenas classe + mensagem, sem stack trace.
     */
    static void logCauseChain(Throwable root) {
        // Logging starts at the root's cause, so the root itself is not logged here. At most 8
        // levels are printed, which also bounds a cyclic cause chain.
        Throwable cause = root.getCause();
        int depth = 1;
        while (cause != null && depth <= MAX_CAUSE_DEPTH) {
            LOGGER.warn("  causa[{}] {} : {}", depth, cause.getClass().getSimpleName(), cause.getMessage());
            cause = cause.getCause();
            depth++;
        }
    }

    /**
     * Loga os endpoints CRL e OCSP do certificado em nível DEBUG.
     */
    static void logCrlOcspEndpointsAtDebug(X509Certificate cert) {
        // Each extractor parses the certificate again and returns an empty list instead of
        // throwing.
        List<String> crlUrls = extractCrlUrls(cert);
        List<String> ocspUrls = extractOcspUrls(cert);

        if (crlUrls.isEmpty()) {
            LOGGER.debug("  CRL Distribution Points : (nenhum)");
        } else {
            crlUrls.forEach(url -> LOGGER.debug("  CRL  : {}", url));
        }

        if (ocspUrls.isEmpty()) {
            LOGGER.debug("  OCSP (AIA)              : (nenhum)");
        } else {
            ocspUrls.forEach(url -> LOGGER.debug("  OCSP : {}", url));
        }
    }

    /**
     * Loga os endpoints CRL e OCSP do certificado em nível WARN.
     */
    static void logCrlOcspEndpointsAtWarn(X509Certificate cert) {
        List<String> crlUrls = extractCrlUrls(cert);
        List<String> ocspUrls = extractOcspUrls(cert);

        if (crlUrls.isEmpty()) {
            LOGGER.warn("  CRL Distribution Points : (nenhum)");
        } else {
            crlUrls.forEach(url -> LOGGER.warn("  CRL  : {}", url));
        }

        if (ocspUrls.isEmpty()) {
            LOGGER.warn("  OCSP (AIA)              : (nenhum)");
        } else {
            ocspUrls.forEach(url -> LOGGER.warn("  OCSP : {}", url));
        }
    }

    // ── Extração de endpoints ─────────────────────────────────────────────────

    /**
     * Extrai as URLs de CRL Distribution Points via BouncyCastle ASN.1 parser.
     * Retorna lista vazia (sem exceção) se a extensão não existir ou não puder
     * ser parseada.
     */
    static List<String> extractCrlUrls(X509Certificate cert) {
        List<String> urls = new ArrayList<>();
        try {
            // The value comes back wrapped in an OCTET STRING, so it is unwrapped below. Null
            // means the extension is absent, which gives an empty list.
            byte[] rawExt = cert.getExtensionValue(OID_CRL_DIST_POINTS);
            if (rawExt == null) {
                return urls;
            }
            // A extensão é DER-encoded como OCTET STRING; o conteúdo real é CRLDistPoint
            byte[] innerBytes = ASN1OctetString.getInstance(rawExt).getOctets();
            CRLDistPoint cdp = CRLDistPoint.getInstance(ASN1Primitive.fromByteArray(innerBytes));

            // If parsing fails partway through, URLs collected before the failure stay in the
            // returned list.
            for (DistributionPoint dp : cdp.getDistributionPoints()) {
                urls.addAll(extractUrlsFromDistributionPoint(dp));
            }
        } catch (Exception e) {
            LOGGER.debug("Erro ao extrair CRL Distribution Points: {}", e.getMessage());
        }
        return urls;
    }

    /** Extrai URLs de um único DistributionPoint via Bouncy Castle API tipada. */
    private static List<String> extractUrlsFromDistributionPoint(DistributionPoint dp) {
        List<String> urls = new ArrayList<>();
        DistributionPointName dpn = dp.getDistributionPoint();
        // Only the fullName form is read. Points with no name or a nameRelativeToCRLIssuer yield
        // nothing.
        if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME) {
            return urls;
        }
        GeneralNames names = (GeneralNames) dpn.getName();
        for (GeneralName gn : names.getNames()) {
            // Only URI entries are kept. Other GeneralName types, such as directory names, are
            // skipped.
            if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                urls.add(gn.getName().toString());
            }
        }
        return urls;
    }

    /**
     * Extrai as URLs de OCSP responder do Authority Information Access.
     * Retorna lista vazia se a extensão não existir.
     */
    static List<String> extractOcspUrls(X509Certificate cert) {
        List<String> urls = new ArrayList<>();
        try {
            byte[] rawExt = cert.getExtensionValue(OID_AIA);
            if (rawExt == null) {
                return urls;
            }

            // The extension is unwrapped from its OCTET STRING, the same way as the CRL extension.
            byte[] innerBytes = ASN1OctetString.getInstance(rawExt).getOctets();
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                    ASN1Primitive.fromByteArray(innerBytes));

            // Entries whose method is not id-ad-ocsp, such as CA Issuers, contribute nothing. A
            // failure partway through keeps the URLs found so far.
            for (AccessDescription ad : aia.getAccessDescriptions()) {
                extractOcspUrl(ad).ifPresent(urls::add);
            }
        } catch (Exception e) {
            LOGGER.debug("Erro ao extrair OCSP (AIA): {}", e.getMessage());
        }
        return urls;
    }

    /** Extrai a URL de OCSP de um AccessDescription se o OID corresponder a id-ad-ocsp. */
    private static Optional<String> extractOcspUrl(AccessDescription ad) {
        if (!X509ObjectIdentifiers.id_ad_ocsp.equals(ad.getAccessMethod())) {
            return Optional.empty();
        }
        GeneralName gn = ad.getAccessLocation();
        // An OCSP entry whose location is not a URI is ignored.
        if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
            return Optional.of(gn.getName().toString());
        }
        return Optional.empty();
    }

}

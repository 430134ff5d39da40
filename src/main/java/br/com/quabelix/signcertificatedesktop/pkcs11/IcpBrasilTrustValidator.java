/*
 * Decides whether an end-entity certificate chains to an ICP-Brasil root and, if it does, whether
 * it has been revoked, producing one CertificateValidationStatus. validate loads CAs from the
 * bundled provider and tries a PKIX path build against them; only if that fails does it load CAs
 * from the online provider and try again. The CA set that produced a path is then handed to
 * checkRevocation, which builds the path a second time with a revocation checker attached.
 * buildCertPath and buildCertPathWithRevocation are protected hooks that perform the actual PKIX
 * build, and both receive parameters assembled by buildParams.
 */
package br.com.quabelix.signcertificatedesktop.pkcs11;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates ICP-Brasil certificate chains using a two-layer strategy:
 *
 * <ol>
 *   <li><strong>Bundled BKS CA</strong> — always attempted first.</li>
 *   <li><strong>ITI online fallback</strong> — used only if layer 1 fails.</li>
 * </ol>
 *
 * <p>For ICP-Brasil certificates, two separate questions are answered independently:
 * <ul>
 *   <li><strong>Chain validation</strong> — can the certificate chain to a known trust anchor?</li>
 *   <li><strong>Revocation</strong> — is the certificate still valid (not revoked)?</li>
 * </ul>
 *
 * <p>Revocation of the end-entity certificate is checked via {@code PKIXRevocationChecker},
 * preferring CRLs over OCSP.</p>
 */
class IcpBrasilTrustValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(IcpBrasilTrustValidator.class);

    /**
     * Consulted on every call; an empty or failing result simply makes the chain check against it
     * fail.
     */
    private final CaProvider bundledCaProvider;
    /**
     * Only read when the bundled CAs cannot build a path to the certificate.
     */
    private final CaProvider onlineCaProvider;

    IcpBrasilTrustValidator(CaProvider bundledCaProvider, CaProvider onlineCaProvider) {
        this.bundledCaProvider = bundledCaProvider;
        this.onlineCaProvider = onlineCaProvider;
    }

    /**
     * Validates the certificate and returns a detailed status.
     *
     * @param cert  the target (end-entity) certificate
     * @param chain the full certificate chain (may be null or empty)
     * @return validation status
     */
    CertificateValidationStatus validate(X509Certificate cert, X509Certificate[] chain) {
        LOGGER.debug("Iniciando validação do certificado");

        // Step 1: chain validation (bundled BKS)
        Collection<X509Certificate> bundledCAs = loadCAs(bundledCaProvider, "BKS bundled");
        // If the bundled set is empty, the PKIXBuilderParameters constructor rejects the empty
        // anchor set and isIcpBrasil returns false, so control falls through to the online
        // provider.
        if (isIcpBrasil(cert, chain, bundledCAs)) {
            LOGGER.debug("Cadeia ICP-Brasil validada via BKS bundled ({} CAs)", bundledCAs.size());
            return checkRevocation(cert, chain, bundledCAs);
        }

        // Step 2: online fallback (ITI)
        LOGGER.info("Certificado não encontrado no BKS bundled, tentando fallback online ITI...");
        Collection<X509Certificate> onlineCAs = loadCAs(onlineCaProvider, "ITI online");
        // An empty online set is treated as unreachable rather than as a negative answer, so a
        // provider failure or null result yields CHAIN_UNAVAILABLE_OFFLINE instead of
        // NOT_ICP_BRASIL.
        if (onlineCAs.isEmpty()) {
            LOGGER.warn("Fallback online ITI indisponível — sem conectividade ou timeout");
            return CertificateValidationStatus.CHAIN_UNAVAILABLE_OFFLINE;
        }
        return resolveOnlineStatus(cert, chain, onlineCAs);
    }

    private CertificateValidationStatus resolveOnlineStatus(X509Certificate cert,
            X509Certificate[] chain, Collection<X509Certificate> cas) {
        // The online set is non-empty here, so a failed build is reported as NOT_ICP_BRASIL.
        if (!isIcpBrasil(cert, chain, cas)) {
            LOGGER.debug("Certificado não pertence à cadeia ICP-Brasil");
            return CertificateValidationStatus.NOT_ICP_BRASIL;
        }
        LOGGER.debug("Cadeia ICP-Brasil validada via ITI online ({} CAs)", cas.size());
        return checkRevocation(cert, chain, cas);
    }

    // ---- protected: overridable hooks ----

    /**
     * Attempts full PKIX chain building, including signature verification of every link.
     * Must succeed for {@link #isIcpBrasil} to return {@code true}.
     */
    protected void buildCertPath(PKIXBuilderParameters params)
            throws CertPathBuilderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // The built path is discarded; callers only care whether build throws.
        CertPathBuilder.getInstance("PKIX").build(params);
    }

    /**
     * Like {@link #buildCertPath} but also enforces revocation of the end-entity certificate
     * via {@link PKIXRevocationChecker}, preferring CRLs over OCSP.
     */
    protected void buildCertPathWithRevocation(PKIXBuilderParameters params)
            throws CertPathBuilderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
        // The cast relies on the PKIX builder returning a PKIXRevocationChecker; each call to
        // getRevocationChecker returns a new instance, so the options set here apply only to this
        // build.
        PKIXRevocationChecker rc = (PKIXRevocationChecker) builder.getRevocationChecker();
        // ONLY_END_ENTITY limits revocation lookups to the target certificate, so intermediate CAs
        // are not checked; PREFER_CRLS tries CRLs before OCSP, keeping the other as a fallback
        // because NO_FALLBACK is not set.
        rc.setOptions(EnumSet.of(
                PKIXRevocationChecker.Option.PREFER_CRLS,
                PKIXRevocationChecker.Option.ONLY_END_ENTITY
        ));
        // Adding the checker mutates params, which is why checkRevocation passes in a freshly
        // built parameter set.
        params.addCertPathChecker(rc);
        builder.build(params);
    }

    // ---- private helpers ----

    private boolean isIcpBrasil(X509Certificate cert, X509Certificate[] chain,
            Collection<X509Certificate> cas) {
        try {
            // Passes false for revocation so this step answers only whether a signed path to one
            // of the anchors exists.
            PKIXBuilderParameters params = buildParams(cert, chain, cas, false);
            buildCertPath(params);
            return true;
        } catch (CertPathBuilderException e) {
            LOGGER.debug("Cadeia ICP-Brasil não encadeada: {}", e.getMessage());
            return false;
        } catch (Exception e) {
            LOGGER.warn("Erro ao verificar cadeia ICP-Brasil: {}", e.getMessage());
            return false;
        }
    }

    private CertificateValidationStatus checkRevocation(X509Certificate cert,
            X509Certificate[] chain, Collection<X509Certificate> cas) {

        LOGGER.debug(
                "checkRevocation: trustAnchors={} chainLength={}",
                cas.size(),
                chain == null ? 0 : chain.length);
        LOGGER.debug(
                "  Emissor presente nos trust anchors: {}",
                isIssuerInAnchors(cert, cas));
        if (LOGGER.isDebugEnabled()) {
            CertRevocationEndpoints.logCrlOcspEndpointsAtDebug(cert);
        }

        try {
            // A new parameter set is built rather than reusing the one from isIcpBrasil, because
            // buildCertPathWithRevocation adds a checker to whatever it receives.
            PKIXBuilderParameters params = buildParams(cert, chain, cas, false);
            buildCertPathWithRevocation(params);
            return CertificateValidationStatus.TRUSTED;
        } catch (CertPathBuilderException e) {
            // Any build failure whose reason is not REVOKED, including a null reason or an
            // unrelated path problem, is treated as revocation data being unreachable.
            CertPathValidatorException.BasicReason reason = extractReason(e);
            if (reason == CertPathValidatorException.BasicReason.REVOKED) {
                LOGGER.warn("Certificado revogado");
                return CertificateValidationStatus.REVOKED;
            }
            LOGGER.warn(
                    "CRL/OCSP inacessível — verificação de revogação não concluída. Causa: {}",
                    e.getMessage());
            CertRevocationEndpoints.logCauseChain(e);
            CertRevocationEndpoints.logCrlOcspEndpointsAtWarn(cert);
            return CertificateValidationStatus.REVOCATION_UNAVAILABLE;
        } catch (Exception e) {
            LOGGER.warn("Erro inesperado na verificação de revogação: {}", e.getMessage());
            return CertificateValidationStatus.REVOCATION_UNAVAILABLE;
        }
    }

    /**
     * Every CA becomes an anchor without name constraints, and a Collection CertStore holds the
     * target, the CAs and any chain entries so the builder can find intermediates. Example: cert
     * E, CAs {R}, chain [E, I] gives store entries [E, R, E, I]; the repeated E is just a second
     * match for the same lookup. The revocationEnabled flag is copied straight into the
     * parameters.
     */
    private static PKIXBuilderParameters buildParams(X509Certificate cert,
            X509Certificate[] chain, Collection<X509Certificate> cas, boolean revocationEnabled)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate ca : cas) {
            anchors.add(new TrustAnchor(ca, null));
        }

        List<X509Certificate> storeEntries = new ArrayList<>();
        storeEntries.add(cert);
        storeEntries.addAll(cas);
        if (chain != null) {
            for (Certificate c : chain) {
                // The instanceof test also skips null slots in the chain array.
                if (c instanceof X509Certificate x509) {
                    storeEntries.add(x509);
                }
            }
        }

        X509CertSelector selector = new X509CertSelector();
        // Pins the build target to exactly this certificate, not merely one with the same subject.
        selector.setCertificate(cert);

        // Throws InvalidAlgorithmParameterException when anchors is empty, which is how an empty
        // CA collection surfaces to the callers.
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
        params.addCertStore(CertStore.getInstance(
                "Collection", new CollectionCertStoreParameters(storeEntries)));
        params.setRevocationEnabled(revocationEnabled);
        return params;
    }

    /**
     * Walks from e down its cause chain and returns the first BasicReason found on a
     * CertPathValidatorException; an exception carrying a non-basic reason, such as a PKIXReason,
     * is passed over and the walk continues. Returns null when nothing matches.
     */
    private static CertPathValidatorException.BasicReason extractReason(
            CertPathBuilderException e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertPathValidatorException cpve) {
                CertPathValidatorException.Reason r = cpve.getReason();
                if (r instanceof CertPathValidatorException.BasicReason br) {
                    return br;
                }
            }
        }
        return null;
    }

    /**
     * Normalises a provider result: a null return and a thrown exception both become an empty
     * immutable list, so callers never receive null; label appears only in log messages.
     */
    private static Collection<X509Certificate> loadCAs(CaProvider provider, String label) {
        try {
            Collection<X509Certificate> cas = provider.getCAs();
            LOGGER.debug("CAs carregadas via {}: {} entradas", label, cas == null ? 0 : cas.size());
            return cas == null ? List.of() : cas;
        } catch (Exception e) {
            LOGGER.warn("Falha ao carregar CAs via {}: {}", label, e.getMessage());
            return List.of();
        }
    }

    /**
     * Used only for a debug message: compares the issuer DN with each CA's subject DN, so it can
     * be true even when no signature has been verified.
     */
    private static boolean isIssuerInAnchors(X509Certificate cert, Collection<X509Certificate> cas) {
        X500Principal issuer = cert.getIssuerX500Principal();
        return issuer != null
                && cas.stream().anyMatch(ca -> issuer.equals(ca.getSubjectX500Principal()));
    }

}

/*
 * Installs a provisioned certificate on Windows by driving certutil, certreq and reg through
 * ProcessExecutor, with FileService passing PEM text to those tools as temporary files. install
 * first adds every chain certificate to the CA store, records their thumbprints in the registry,
 * and then accepts the leaf certificate with certreq. The remaining methods keep the installation
 * id and keyword as string values under one registry key, and a machineContext flag picks the HKLM
 * or HKCU hive.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.windows;

import br.com.quabelix.signcertificatedesktop.config.ApplicationConstants;
import br.com.quabelix.signcertificatedesktop.exceptions.ProvisioningException;
import br.com.quabelix.signcertificatedesktop.provisioning.install.CertificateInstaller;
import br.com.quabelix.signcertificatedesktop.provisioning.model.CertificateChain;
import br.com.quabelix.signcertificatedesktop.provisioning.system.FileService;
import br.com.quabelix.signcertificatedesktop.provisioning.system.ProcessExecutor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsCertificateInstaller implements CertificateInstaller {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsCertificateInstaller.class);

    private static final String WINDOWS_CA_STORE = "CA";
    private static final String REGISTRY_PATH_SUFFIX = "Software\\Senior\\SeniorFlowSign";
    private static final String INTERMEDIATE_CA_REGISTRY_VALUE = "IntermediateCAThumbprint";
    private static final String REGISTRY_HIVE_MACHINE = "HKLM";
    private static final String REGISTRY_HIVE_USER = "HKCU";
    private static final String REGISTRY_TYPE_STRING = "REG_SZ";

    /**
     * Splitting with limit 2 cuts only at the first REG_SZ, so a value that itself contains that
     * text stays whole.
     */
    private static final int REGISTRY_VALUE_SPLIT_LIMIT = 2;
    private static final Pattern REGISTRY_TYPE_PATTERN =
            Pattern.compile(REGISTRY_TYPE_STRING);

    private final ProcessExecutor processExecutor;
    private final FileService fileService;

    /**
     * Maps a PEM certificate to its thumbprint, or to null when it cannot, in which case install
     * skips it.
     */
    private final UnaryOperator<String> thumbprintExtractor;

    public WindowsCertificateInstaller(
            ProcessExecutor processExecutor,
            FileService fileService,
            UnaryOperator<String> thumbprintExtractor) {
        this.processExecutor = processExecutor;
        this.fileService = fileService;
        this.thumbprintExtractor = thumbprintExtractor;
    }

    @Override
    public void install(CertificateChain chain, boolean machineContext) {
        // Only the leaf is checked; chainCerts is never null because the CertificateChain
        // constructor replaces null with an empty list, so an empty chain simply skips the CA
        // loop.
        validateCertificateChain(chain);
        LOGGER.info("Instalando certificado via certreq -accept...");

        List<String> chainCerts = chain.chainCerts();
        List<String> thumbprints = new ArrayList<>();
        for (int i = 0; i < chainCerts.size(); i++) {
            // i + 1 numbers the temp files from 1, so a two-certificate chain uses names ending in
            // -1-temp.crt and -2-temp.crt; an exception from any certutil call leaves install
            // before the leaf is touched.
            String thumbprint = installChainCert(chainCerts.get(i), i + 1, machineContext);
            if (thumbprint != null) {
                thumbprints.add(thumbprint);
            }
        }

        // The registry is written only when at least one thumbprint was extracted, and failures
        // there are only logged, so they never stop the leaf installation.
        if (!thumbprints.isEmpty()) {
            saveIntermediateCaThumbprints(thumbprints, machineContext);
        }

        Path crtPath = fileService.resolvePath(ApplicationConstants.CERTREQ_CRT_FILENAME);
        fileService.write(crtPath, chain.certPem());
        // The finally block removes the temporary leaf file whether certreq succeeds or throws.
        try {
            processExecutor.execute(List.of(
                    ApplicationConstants.CERTREQ_EXE, "-accept", "-q", crtPath.toString()
            ));
            LOGGER.debug("certreq -accept concluído");
        } finally {
            fileService.silentDelete(crtPath);
        }

        LOGGER.info("Certificado instalado no Windows-MY.");
    }

    private String installChainCert(String caPem, int index, boolean machineContext) {
        Path caTempPath = fileService.resolvePath(
                "senior-ca-chain-" + index + "-temp.crt"
        );

        LOGGER.info("Instalando CA da cadeia no Windows {} store...", machineContext ? "CA (machine)" : "CA (user)");
        fileService.write(caTempPath, caPem);
        try {
            // Machine context adds to the machine CA store; otherwise -user targets the current
            // user's CA store, and both use -f.
            if (machineContext) {
                processExecutor.execute(List.of(
                        ApplicationConstants.CERTUTIL_EXE,
                        "-f", "-addstore",
                        WINDOWS_CA_STORE,
                        caTempPath.toString()
                ));
            } else {
                processExecutor.execute(List.of(
                        ApplicationConstants.CERTUTIL_EXE,
                        "-user", "-f", "-addstore",
                        WINDOWS_CA_STORE,
                        caTempPath.toString()
                ));
            }
            LOGGER.info("CA da cadeia instalada com sucesso.");
        } finally {
            fileService.silentDelete(caTempPath);
        }

        // The thumbprint is computed from the PEM text after installation, not read back from the
        // store.
        return thumbprintExtractor.apply(caPem);
    }

    private void saveIntermediateCaThumbprints(List<String> thumbprints, boolean machineContext) {
        String hive = machineContext ? REGISTRY_HIVE_MACHINE : REGISTRY_HIVE_USER;
        try {
            // Thumbprints are joined with semicolons, so two CAs give "AB12...;CD34...", and this
            // replaces any earlier value.
            saveRegistryStringValue(hive, INTERMEDIATE_CA_REGISTRY_VALUE, String.join(";", thumbprints));
            LOGGER.info("Thumbprint(s) da CA intermediária salvos no registro ({}).", hive);
        } catch (Exception e) {
            LOGGER.warn("Não foi possível salvar thumbprint(s) da CA intermediária no registro: {}", e.getMessage());
        }
    }

    @Override
    public String readInstallationId() {
        // The machine hive takes precedence; the user hive is read only when the machine value is
        // missing, and null means neither hive holds it.
        String id = readRegistryValue(REGISTRY_HIVE_MACHINE, ApplicationConstants.REGISTRY_VALUE_INSTALLATION_ID);
        if (id != null) {
            return id;
        }
        return readRegistryValue(REGISTRY_HIVE_USER, ApplicationConstants.REGISTRY_VALUE_INSTALLATION_ID);
    }

    @Override
    public String readInstallationKeyword() {
        String keyword = readRegistryValue(
                REGISTRY_HIVE_MACHINE, ApplicationConstants.REGISTRY_VALUE_INSTALLATION_KEYWORD);
        if (keyword != null) {
            return keyword;
        }
        return readRegistryValue(REGISTRY_HIVE_USER, ApplicationConstants.REGISTRY_VALUE_INSTALLATION_KEYWORD);
    }

    @Override
    public String ensureInstallationId(boolean machineContext) {
        String hive = machineContext ? REGISTRY_HIVE_MACHINE : REGISTRY_HIVE_USER;
        // Unlike readInstallationId, only the chosen hive is consulted, so an id held only in the
        // other hive leads to a new UUID here; a failing registry write propagates instead of
        // being logged.
        String existing = readRegistryValue(hive, ApplicationConstants.REGISTRY_VALUE_INSTALLATION_ID);
        if (existing != null) {
            return existing;
        }

        String newId = UUID.randomUUID().toString();
        saveRegistryStringValue(hive, ApplicationConstants.REGISTRY_VALUE_INSTALLATION_ID, newId);
        LOGGER.info("InstallationId gerado e salvo no registro ({}).", hive);
        return newId;
    }

    @Override
    public void saveInstallationKeyword(String keyword, boolean machineContext) {
        String hive = machineContext ? REGISTRY_HIVE_MACHINE : REGISTRY_HIVE_USER;
        // reg add with /f overwrites any existing keyword without prompting, and failures
        // propagate to the caller.
        saveRegistryStringValue(hive, ApplicationConstants.REGISTRY_VALUE_INSTALLATION_KEYWORD, keyword);
        LOGGER.info("InstallationKeyword salvo no registro ({}).", hive);
    }

    private String readRegistryValue(String hive, String valueName) {
        try {
            String output = processExecutor.execute(List.of(
                    ApplicationConstants.REG_EXE, "query",
                    hive + "\\" + REGISTRY_PATH_SUFFIX, "/v", valueName
            ));
            // The first line containing REG_SZ yields the value, and trim drops padding along with
            // any carriage return left by splitting on "\n". A ProvisioningException from the
            // executor is treated as not found and returns null.
            for (String line : output.split("\n")) {
                String value = parseRegistryLine(line);
                if (value != null) {
                    return value;
                }
            }
            return null;
        } catch (ProvisioningException e) {
            LOGGER.debug("Valor '{}' não encontrado no registro ({}): {}", valueName, hive, e.getMessage());
            return null;
        }
    }


    /**
     * For a query line such as "    Name    REG_SZ    abc", the split gives "    Name    " and "
     * abc", and the second part trimmed is "abc"; lines without REG_SZ return null.
     */
    private static String parseRegistryLine(String line) {
        if (!line.contains(REGISTRY_TYPE_STRING)) {
            return null;
        }
        String[] parts = REGISTRY_TYPE_PATTERN.split(line, REGISTRY_VALUE_SPLIT_LIMIT);
        return parts.length == REGISTRY_VALUE_SPLIT_LIMIT ? parts[1].trim() : null;
    }

    private void saveRegistryStringValue(String hive, String valueName, String value) {
        processExecutor.execute(List.of(
                ApplicationConstants.REG_EXE, "add",
                hive + "\\" + REGISTRY_PATH_SUFFIX,
                "/v", valueName, "/t", REGISTRY_TYPE_STRING, "/d", value, "/f"
        ));
    }

    private static void validateCertificateChain(CertificateChain chain) throws ProvisioningException {
        if (chain.certPem() == null || chain.certPem().isBlank()) {
            throw new ProvisioningException("CertificateChain não contém certificado válido");
        }
    }
}

/*
 * Drives WindowsCertificateInstaller through a fake command runner that records every command line
 * and answers registry queries, so the tests can check the exact certutil, reg and certreq calls
 * without running them. Queries under HKLM always fail with reg's not-found message. HKCU queries
 * fail the same way unless output is given. JUnit creates a new test instance for each method, so
 * the commands list starts empty in every test.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabelix.signcertificatedesktop.config.ApplicationConstants;
import br.com.quabelix.signcertificatedesktop.exceptions.ProvisioningException;
import br.com.quabelix.signcertificatedesktop.pkcs11.TestPki;
import br.com.quabelix.signcertificatedesktop.provisioning.model.CertificateChain;
import br.com.quabelix.signcertificatedesktop.provisioning.shared.DefaultTempFileService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class WindowsCertificateInstallerTest {

    /**
     * Registry path without the hive prefix, used under both HKLM and HKCU.
     */
    private static final String KEY = "Software\\Senior\\SeniorFlowSign";

    private final List<List<String>> commands = new ArrayList<>();

    private WindowsCertificateInstaller installer(String hkcuQueryOutput) {
        return new WindowsCertificateInstaller(command -> {
            commands.add(command);
            if (command.contains("query")) {
                // Index 2 is the key argument in a list shaped like [reg exe, "query", key, ...].
                if (command.get(2).startsWith("HKLM") || hkcuQueryOutput == null) {
                    throw new ProvisioningException("ERROR: The system was unable to find the specified registry key or value.");
                }
                return hkcuQueryOutput;
            }
            return "";
        }, new DefaultTempFileService(), new CertificateThumbprintExtractor());
    }

    @Test
    void installTrustsTheChainSavesItsThumbprintAndAcceptsTheCertificate() throws Exception {
        String caPem = TestPki.pem(TestPki.CA);
        // The leaf is issued by TestPki.CA. The expected thumbprint below is the CA's, so the
        // stored value identifies the chain certificate, not the leaf.
        installer(null).install(new CertificateChain(TestPki.pem(TestPki.issue("tls", TestPki.rsa().getPublic())),
                List.of(caPem), "kw"), true);

        // The temp file names are fixed, which lets the test check afterwards that both files were
        // removed.
        Path caFile = Path.of(System.getProperty("java.io.tmpdir"), "senior-ca-chain-1-temp.crt");
        Path crtFile = Path.of(System.getProperty("java.io.tmpdir"), "senior-sign-tls.crt");
        // The thumbprint is SHA-1 over the DER certificate, written as 40 upper-case hex
        // characters.
        String thumbprint = HexFormat.of().withUpperCase()
                .formatHex(MessageDigest.getInstance("SHA-1").digest(TestPki.CA.getEncoded()));
        // Expected order: the CA goes into the CA store, its thumbprint is written under HKLM,
        // then certreq accepts the leaf. No registry query runs on this path.
        assertEquals(List.of(
                List.of(ApplicationConstants.CERTUTIL_EXE, "-f", "-addstore", "CA", caFile.toString()),
                List.of(ApplicationConstants.REG_EXE, "add", "HKLM\\" + KEY, "/v", "IntermediateCAThumbprint",
                        "/t", "REG_SZ", "/d", thumbprint, "/f"),
                List.of(ApplicationConstants.CERTREQ_EXE, "-accept", "-q", crtFile.toString())), commands);
        // Install must delete both temp files once the commands have run.
        assertFalse(Files.exists(caFile));
        assertFalse(Files.exists(crtFile));
    }

    @Test
    void readsTheValueAfterRegSzFallingBackFromMachineToUser() {
        // Mimics reg query output: a blank line, the key line, then name, type and data separated
        // by spaces. The value read is the text after REG_SZ.
        String output = "\r\nHKEY_CURRENT_USER\\" + KEY + "\r\n    InstallationId    REG_SZ    abc-123\r\n\r\n";
        assertEquals("abc-123", installer(output).readInstallationId());
        // The HKLM query runs first and throws, and the installer then falls back to HKCU.
        assertEquals(List.of("HKLM\\" + KEY, "HKCU\\" + KEY), commands.stream().map(c -> c.get(2)).toList());
    }

    @Test
    void ensureInstallationIdStoresANewIdWhenNoneIsFound() {
        // Both queries fail, so a new id is generated and written. With false, the last command
        // shows it goes to HKCU.
        String id = installer(null).ensureInstallationId(false);
        List<String> add = commands.get(commands.size() - 1);
        assertEquals(List.of(ApplicationConstants.REG_EXE, "add", "HKCU\\" + KEY, "/v", "InstallationId",
                "/t", "REG_SZ", "/d", id, "/f"), add);
        // 36 characters of lower-case hex and hyphens, the text form of a UUID.
        assertTrue(id.matches("[0-9a-f-]{36}"));
    }
}

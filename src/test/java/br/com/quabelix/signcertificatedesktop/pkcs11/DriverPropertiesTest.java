/*
 * Checks the per-OS driver path lists by passing os.name values directly, so all three lists are
 * tested on any build host.
 */
package br.com.quabelix.signcertificatedesktop.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DriverPropertiesTest {

    @Test
    void eachOsGetsItsListWithPlaceholdersResolved() {
        List<String> windows = DriverProperties.loadForCurrentOS("Windows 11");
        List<String> macos = DriverProperties.loadForCurrentOS("Mac OS X");
        List<String> linux = DriverProperties.loadForCurrentOS("Linux");
        // Every Windows entry is a DLL, with each ${...} placeholder already substituted.
        assertTrue(windows.stream().allMatch(path -> path.endsWith(".dll") && !path.contains("${")), windows::toString);
        assertTrue(windows.contains("C:\\Arquivos de programas\\Gemplus\\GemSafe Libraries\\BIN\\gclib.dll"));
        // macOS entries can be built from the user's home directory.
        assertTrue(macos.contains(System.getProperty("user.home") + "/Library/OpenSC/lib/opensc-pkcs11.so"));
        assertTrue(linux.stream().allMatch(path -> path.startsWith("/usr/lib/")), linux::toString);
        // An unrecognised system gives an empty list rather than an error.
        assertEquals(List.of(), DriverProperties.loadForCurrentOS("SunOS"));
    }
}

/*
 * Implements FileService on java.nio Files with UTF-8 text, places named files in the JVM temp
 * directory, and turns IOExceptions into ProvisioningException, except in silentDelete, which only
 * logs them at debug.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.shared;

import br.com.quabelix.signcertificatedesktop.exceptions.ProvisioningException;
import br.com.quabelix.signcertificatedesktop.provisioning.system.FileService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTempFileService implements FileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTempFileService.class);

    @Override
    public void write(Path path, String content) {
        try {
            // With no open options, Files.writeString creates the file or truncates an existing
            // one, so writing to a name that is already used overwrites the earlier content.
            Files.writeString(path, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ProvisioningException("Falha ao escrever arquivo: " + path, e);
        }
    }

    @Override
    public String readAndDelete(Path path) {
        try {
            String content = Files.readString(path, StandardCharsets.UTF_8);
            // Deletion runs only after a successful read; if the read fails the file stays, and if
            // the delete fails the content already read is lost and the error is reported as a
            // read failure.
            Files.deleteIfExists(path);
            return content;
        } catch (IOException e) {
            throw new ProvisioningException("Falha ao ler arquivo: " + path, e);
        }
    }

    @Override
    public void silentDelete(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            LOGGER.debug("Não foi possível deletar arquivo temporário: {}", path, e);
        }
    }

    @Override
    public Path resolvePath(String filename) {
        // Files sit directly under java.io.tmpdir, so the same filename always maps to the same
        // path.
        return Path.of(System.getProperty("java.io.tmpdir"), filename);
    }

    @Override
    public void createDirectories(Path path) {
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new ProvisioningException("Falha ao criar diretório: " + path, e);
        }
    }

    @Override
    public boolean exists(Path path) {
        return Files.exists(path);
    }
}

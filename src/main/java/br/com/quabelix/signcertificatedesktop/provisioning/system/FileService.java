/*
 * File-system operations used during provisioning, behind an interface so the temp-directory
 * implementation or another can be plugged in.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.system;

import java.nio.file.Path;

public interface FileService {
    void write(Path path, String content);
    String readAndDelete(Path path);
    void silentDelete(Path path);
    Path resolvePath(String filename);
    void createDirectories(Path path);
    boolean exists(Path path);
}

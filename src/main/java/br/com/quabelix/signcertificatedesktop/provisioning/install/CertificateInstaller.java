package br.com.quabelix.signcertificatedesktop.provisioning.install;

import br.com.quabelix.signcertificatedesktop.provisioning.model.CertificateChain;

/**
 * machineContext picks machine-wide or per-user storage for writes, but the read methods take no
 * context. On macOS they check machine storage first, then user storage, and return null when
 * neither holds the value. This includes readInstallationKeyword.
 */
public interface CertificateInstaller {

    /**
     * Instala a cadeia de certificados (CAs da cadeia e certificado emitido)
     * no trust store / Keychain do sistema operacional.
     *
     * @param chain         cadeia de certificados retornada pelo Serviço de Emissão
     * @param machineContext true para instalação no nível de máquina; false para o usuário atual.
     */
    void install(CertificateChain chain, boolean machineContext);

    /**
     * Garante que existe um InstallationId único para esta instalação.
     * <p>
     * Se não existir, gera um UUID e persiste no armazenamento adequado
     * (plist no macOS).
     *
     * @param machineContext true para ler/gravar no armazenamento de máquina; false para o do usuário.
     * @return o InstallationId existente ou recém-criado
     */
    String ensureInstallationId(boolean machineContext);

    /**
     * Lê o InstallationId armazenado localmente (macOS: plist).
     *
     * @return o InstallationId ou null se não encontrado
     */
    String readInstallationId();

    /**
     * Lê o InstallationKeyword armazenado localmente.
     *
     * @return a palavra de instalação
     */
    String readInstallationKeyword();

    /**
     * Salva o InstallationKeyword no armazenamento adequado.
     * <p>
     * No macOS: plist config.
     *
     * @param keyword        a palavra de instalação
     * @param machineContext true para o armazenamento de máquina; false para o do usuário.
     */
    void saveInstallationKeyword(String keyword, boolean machineContext);
}

/*
 * Resolves the machine's host name through InetAddress and falls back to the literal "unknown"
 * with a warning on any exception, so resolution failures never reach the caller.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.shared;

import br.com.quabelix.signcertificatedesktop.provisioning.system.HostnameResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHostnameResolver implements HostnameResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultHostnameResolver.class);

    @Override
    public String resolve() {
        try {
            return getLocalHost().getHostName();
        } catch (Exception e) {
            LOGGER.warn("Não foi possível obter hostname da máquina: {}", e.getMessage());
            return "unknown";
        }
    }

    /**
     * Protected so a subclass can supply a different local address to resolve.
     */
    protected InetAddress getLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost();
    }
}

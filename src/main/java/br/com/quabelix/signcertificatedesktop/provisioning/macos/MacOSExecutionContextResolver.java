/*
 * Reports machine context only when the JVM user.name property is exactly root; when the property
 * is missing, the empty default means user context.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.macos;

import br.com.quabelix.signcertificatedesktop.provisioning.system.ExecutionContextResolver;

public class MacOSExecutionContextResolver implements ExecutionContextResolver {

    private static final String ROOT_USER = "root";

    @Override
    public boolean isMachineContext() {
        return ROOT_USER.equals(getUserName());
    }

    protected String getUserName() {
        return System.getProperty("user.name", "");
    }
}

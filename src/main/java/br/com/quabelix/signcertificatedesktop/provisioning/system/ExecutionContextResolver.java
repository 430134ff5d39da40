/*
 * Contract answering whether the current execution runs in machine context.
 */
package br.com.quabelix.signcertificatedesktop.provisioning.system;

public interface ExecutionContextResolver {
    boolean isMachineContext();
}

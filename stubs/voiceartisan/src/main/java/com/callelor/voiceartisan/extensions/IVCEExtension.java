/*
 * Stand-in for the host IDE's voice engine extension interface (the IDE itself cannot be had): only
 * the members the engine extensions implement and the host calls.
 */
package com.callelor.voiceartisan.extensions;

import org.eclipse.core.runtime.CoreException;

/**
 * A voice engine that an extension bundle contributes to the host.
 */
public interface IVCEExtension {

    /**
     * @return the path of the engine executable inside the extension's bundle
     * @throws CoreException if the bundle's file cannot be located
     */
    String getInterpreterPath() throws CoreException;

    /**
     * @return the version of the engine
     */
    String getVCPCVersion();
}

/*
 * Stand-in for the host IDE's plugin class (the IDE itself cannot be had): only the member the
 * extensions call, building the CoreException they throw.
 */
package com.callelor.voiceartisan;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class VoiceArtisanPlugin {

    /** The host's bundle symbolic name, used as the plugin id of its statuses. */
    public static final String PLUGIN_ID = "com.callelor.voiceartisan";

    private VoiceArtisanPlugin() {
    }

    /**
     * @return a CoreException with an error status carrying the message and the cause
     */
    public static CoreException createCoreException(Throwable e, String message) {
        return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
    }
}

/*
 * Stand-in for the host IDE's logger (the IDE itself cannot be had): only the member the extensions
 * call, writing the error to the platform log.
 */
package com.callelor.voiceartisan;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;

public final class VoiceArtisanLogger {

    private VoiceArtisanLogger() {
    }

    /**
     * Logs the error with its stack trace to the platform log of the host bundle.
     */
    public static void logError(Throwable e) {
        ILog.of(VoiceArtisanLogger.class).log(Status.error(String.valueOf(e.getMessage()), e));
    }
}

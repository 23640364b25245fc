// Stand-in for the code model's logging: writes to the Eclipse log of this bundle (stderr outside OSGi).
package org.python.pydev.shared_core.log;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Each call logs at ERROR except logInfo, and a failed Eclipse log call falls back to stderr.
 */
public class Log {

    private static final String PLUGIN_ID = "org.python.pydev.stubs";

    private static void write(int severity, String message, Throwable e) {
        try {
            ILog.of(Log.class).log(new Status(severity, PLUGIN_ID, message, e));
        } catch (Throwable notInOsgi) {
            System.err.println(message);
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    public static void log(Throwable e) {
        write(IStatus.ERROR, String.valueOf(e.getMessage()), e);
    }

    public static void log(String message) {
        write(IStatus.ERROR, message, null);
    }

    public static void log(String message, Throwable e) {
        write(IStatus.ERROR, message, e);
    }

    public static void logInfo(String message) {
        write(IStatus.INFO, message, null);
    }
}

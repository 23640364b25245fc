// Stand-in for org.eclipse.ls.core's logging: writes to stderr, since stdout carries the protocol.
package org.eclipse.ls.core;

import java.io.PrintStream;
import java.util.Date;

public class LSPLog {

    private static final PrintStream err = System.err;

    public static synchronized void logInfo(String message) {
        err.println(new Date() + " INFO " + message);
    }

    public static synchronized void logError(String message) {
        err.println(new Date() + " ERROR " + message);
    }

    public static synchronized void logException(String message, Throwable e) {
        logError(message);
        if (e != null) {
            e.printStackTrace(err);
        }
    }

    public static void log(Throwable e) {
        logException(String.valueOf(e.getMessage()), e);
    }
}

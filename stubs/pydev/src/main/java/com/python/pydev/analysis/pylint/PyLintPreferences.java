// Stand-in for the code model's PyLint preferences: the values the server's settings mapping writes to
// the org.python.pydev preferences, and the hook that gives the stream for PyLint's output.
package com.python.pydev.analysis.pylint;

import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

public class PyLintPreferences {

    public static final String USE_PYLINT = "USE_PYLINT";
    public static final String PYLINT_ARGS = "PYLINT_ARGS";
    public static final String USE_CONSOLE = "USE_CONSOLE";

    public static final String SEVERITY_ERRORS = "SEVERITY_ERRORS";
    public static final String SEVERITY_WARNINGS = "SEVERITY_WARNINGS";
    public static final String SEVERITY_FATAL = "SEVERITY_FATAL";
    public static final String SEVERITY_CODING_STANDARD = "SEVERITY_CODING_STANDARD";
    public static final String SEVERITY_REFACTOR = "SEVERITY_REFACTOR";
    public static final String SEVERITY_INFO = "SEVERITY_INFO";

    /**
     * @param severityKey one of the SEVERITY_* keys.
     * @return the severity the settings mapping stored for that kind of message (IMarker
     *         severities: 2 error, 1 warning, 0 info, -1 ignore).
     */
    public static int getSeverity(String severityKey) {
        int def = severityKey.equals(SEVERITY_INFO) ? 0
                : severityKey.equals(SEVERITY_WARNINGS) ? 1
                        : severityKey.equals(SEVERITY_ERRORS) || severityKey.equals(SEVERITY_FATAL) ? 2 : -1;
        return getPreferences().getInt(severityKey, def);
    }

    /**
     * Set by the server: gives, for a project, the consumer of PyLint's output lines, or null when the
     * output is not shown.
     */
    public static Function<Object, Consumer<String>> createPyLintStream;

    private static Preferences getPreferences() {
        return InstanceScope.INSTANCE.getNode("org.python.pydev");
    }

    public static boolean usePyLint(IAdaptable projectAdaptable) {
        return getPreferences().getBoolean(USE_PYLINT, false);
    }

    public static String getPyLintArgs(IAdaptable projectAdaptable) {
        return getPreferences().get(PYLINT_ARGS, "");
    }

    public static boolean useConsole(IAdaptable projectAdaptable) {
        return getPreferences().getBoolean(USE_CONSOLE, false);
    }
}

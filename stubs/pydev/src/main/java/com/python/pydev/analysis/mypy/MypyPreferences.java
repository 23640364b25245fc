// Stand-in for the code model's Mypy preferences: the values the server's settings mapping writes to
// the org.python.pydev preferences, and the hook that gives the stream for Mypy's output.
package com.python.pydev.analysis.mypy;

import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

public class MypyPreferences {

    public static final String USE_MYPY = "USE_MYPY";
    public static final String MYPY_ARGS = "MYPY_ARGS";
    public static final String MYPY_USE_CONSOLE = "MYPY_USE_CONSOLE";
    /**
     * Set by the server: gives, for a project, the consumer of Mypy's output lines, or null when the
     * output is not shown.
     */
    public static Function<Object, Consumer<String>> createMypyStream;

    private static Preferences getPreferences() {
        return InstanceScope.INSTANCE.getNode("org.python.pydev");
    }

    public static boolean useMypy(IAdaptable projectAdaptable) {
        return getPreferences().getBoolean(USE_MYPY, false);
    }

    public static String getMypyArgs(IAdaptable projectAdaptable) {
        return getPreferences().get(MYPY_ARGS, "--follow-imports=silent --show-column-numbers");
    }

    public static boolean useMypyConsole(IAdaptable projectAdaptable) {
        return getPreferences().getBoolean(MYPY_USE_CONSOLE, false);
    }
}

// Stand-in for the code model's Ruff preferences: the values the server's settings mapping writes to
// the org.python.pydev preferences, and the hook that gives the stream for Ruff's output.
package com.python.pydev.analysis.ruff;

import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

public class RuffPreferences {

    public static final String USE_RUFF = "USE_RUFF";
    public static final String RUFF_ARGS = "RUFF_ARGS";
    public static final String RUFF_USE_CONSOLE = "RUFF_USE_CONSOLE";
    /**
     * Set by the server: gives, for a project, the consumer of Ruff's output lines, or null when the
     * output is not shown.
     */
    public static Function<Object, Consumer<String>> createRuffStream;

    private static Preferences getPreferences() {
        return InstanceScope.INSTANCE.getNode("org.python.pydev");
    }

    public static boolean useRuff(IAdaptable projectAdaptable) {
        return getPreferences().getBoolean(USE_RUFF, false);
    }

    public static String getRuffArgs(IAdaptable projectAdaptable) {
        return getPreferences().get(RUFF_ARGS, "");
    }

    public static boolean useRuffConsole(IAdaptable projectAdaptable) {
        return getPreferences().getBoolean(RUFF_USE_CONSOLE, false);
    }
}

// Stand-in for the code model's Flake8 preferences: the values the server's settings mapping writes to
// the org.python.pydev preferences, and the hook that gives the stream for Flake8's output.
package com.python.pydev.analysis.flake8;

import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

public class Flake8Preferences {

    public static final String USE_FLAKE8 = "USE_FLAKE8";
    public static final String FLAKE8_ARGS = "FLAKE8_ARGS";
    public static final String FLAKE8_USE_CONSOLE = "FLAKE8_USE_CONSOLE";

    public static final String FLAKE8_CODES_CONFIG = "FLAKE8_CODES_CONFIG";

    /**
     * @return the map from message codes to severities, as the text the settings mapping stored.
     */
    public static String getCodesConfig(IAdaptable projectAdaptable) {
        return getPreferences().get(FLAKE8_CODES_CONFIG, "{'F': 'error', 'E': 'error', 'W': 'warning'}");
    }

    /**
     * Set by the server: gives, for a project, the consumer of Flake8's output lines, or null when the
     * output is not shown.
     */
    public static Function<Object, Consumer<String>> createFlake8Stream;

    private static Preferences getPreferences() {
        return InstanceScope.INSTANCE.getNode("org.python.pydev");
    }

    public static boolean useFlake8(IAdaptable projectAdaptable) {
        return getPreferences().getBoolean(USE_FLAKE8, false);
    }

    public static String getFlake8Args(IAdaptable projectAdaptable) {
        return getPreferences().get(FLAKE8_ARGS, "");
    }

    public static boolean useFlake8Console(IAdaptable projectAdaptable) {
        return getPreferences().getBoolean(FLAKE8_USE_CONSOLE, false);
    }
}

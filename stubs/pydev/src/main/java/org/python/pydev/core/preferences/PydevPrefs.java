// Stand-in for the code model's preferences access: the "org.python.pydev" instance preferences node.
package org.python.pydev.core.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class PydevPrefs {

    public static final String PLUGIN_ID = "org.python.pydev";

    public static IEclipsePreferences getEclipsePreferences() {
        return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
    }
}

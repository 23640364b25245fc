// Stand-in for the code model's formatter preferences: read from the "org.python.pydev" instance node,
// where the language server writes the settings.
package org.python.pydev.core.formatter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.python.pydev.core.preferences.PydevPrefs;

public class PyFormatterPreferences {

    /**
     * The preferences are the same for every project.
     */
    public static FormatStd getFormatStd(IProject project) {
        IEclipsePreferences prefs = PydevPrefs.getEclipsePreferences();
        return new FormatStd(prefs.get("FORMATTER_STYLE", "pydevf"), prefs.getBoolean("MANAGE_BLANK_LINES", true));
    }
}

// Stand-in for the code model's indentation preferences: read from the "org.python.pydev" instance
// node (4 spaces and automatic parentheses unless set there).
package org.python.pydev.core.autoedit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.python.pydev.core.IIndentPrefs;
import org.python.pydev.core.preferences.PydevPrefs;

public class DefaultIndentPrefs implements IIndentPrefs {

    public static final String USE_SPACES = "USE_SPACES";
    public static final String TAB_WIDTH = "TAB_WIDTH";
    public static final String AUTO_PAR = "AUTO_PAR";

    /**
     * The preferences are the same for every file (the adaptable may be null).
     */
    public DefaultIndentPrefs(IAdaptable projectOrFile) {
    }

    public static IIndentPrefs get(IProject project) {
        return new DefaultIndentPrefs(project);
    }

    private static IEclipsePreferences prefs() {
        return PydevPrefs.getEclipsePreferences();
    }

    private boolean getUseSpaces() {
        return prefs().getBoolean(USE_SPACES, true);
    }

    @Override
    public int getTabWidth() {
        return Math.max(1, prefs().getInt(TAB_WIDTH, 4));
    }

    @Override
    public boolean getAutoParentesis() {
        return prefs().getBoolean(AUTO_PAR, true);
    }

    @Override
    public String getIndentationString() {
        return getUseSpaces() ? " ".repeat(getTabWidth()) : "\t";
    }
}

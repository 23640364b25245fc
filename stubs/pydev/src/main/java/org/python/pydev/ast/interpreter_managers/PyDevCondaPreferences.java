// Stand-in for the code model's conda preferences: the conda executable configured in CONDA_PATH.
package org.python.pydev.ast.interpreter_managers;

import java.io.File;

import org.eclipse.core.runtime.preferences.InstanceScope;

public class PyDevCondaPreferences {

    public static final String CONDA_PATH = "CONDA_PATH";

    /**
     * @return the configured conda executable, or null when none is set or it does not exist.
     */
    public static File getExecutable() {
        String path = InstanceScope.INSTANCE.getNode("org.python.pydev").get(CONDA_PATH, "").trim();
        if (path.isEmpty()) {
            return null;
        }
        File f = new File(path);
        return f.isFile() ? f : null;
    }
}

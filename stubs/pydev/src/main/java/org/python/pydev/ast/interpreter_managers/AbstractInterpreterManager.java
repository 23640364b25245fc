// Stand-in for the code model's interpreter manager base: keeps the configured interpreters in
// memory and rebuilds the python path of the natures that use them when they change.
package org.python.pydev.ast.interpreter_managers;

import java.io.File;
import java.util.Set;
import java.util.function.BiFunction;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.plugin.nature.PythonNature;
import org.python.pydev.shared_core.log.Log;

public abstract class AbstractInterpreterManager implements IInterpreterManager {

    /**
     * Called when running an interpreter to get its information fails, with the executable and the
     * error. It may return an info to use instead; null means the creation fails.
     */
    public static BiFunction<String, String, InterpreterInfo> errorCreatingInterpreterInfo;

    protected final IEclipsePreferences preferences;
    private volatile IInterpreterInfo[] infos = new IInterpreterInfo[0];

    public AbstractInterpreterManager(IEclipsePreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public IInterpreterInfo[] getInterpreterInfos() {
        return infos.clone();
    }

    @Override
    public void setInfos(IInterpreterInfo[] infos, Set<String> interpreterNamesToRestore, IProgressMonitor monitor) {
        this.infos = infos.clone();
        if (interpreterNamesToRestore == null || interpreterNamesToRestore.isEmpty()) {
            return;
        }
        for (PythonNature nature : PythonNature.getInitializedPythonNatures()) {
            try {
                if (interpreterNamesToRestore.contains(nature.getProjectInterpreterName())) {
                    nature.rebuildPath();
                }
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }

    @Override
    public IInterpreterInfo getDefaultInterpreterInfo(boolean autoConfigureIfNotConfigured)
            throws MisconfigurationException {
        IInterpreterInfo[] current = infos;
        if (current.length == 0) {
            throw new MisconfigurationException("No interpreter configured.");
        }
        return current[0];
    }

    /**
     * @return the interpreter with the given name ("Default" is the first one), or null.
     */
    public IInterpreterInfo getInterpreterInfo(String name) {
        IInterpreterInfo[] current = infos;
        if ("Default".equals(name) && current.length > 0) {
            return current[0];
        }
        for (IInterpreterInfo info : current) {
            if (info.getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    /**
     * @return the executable with the given name found in the folders of PATH, or null.
     */
    public static File findInPath(String name) {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        boolean windows = File.separatorChar == '\\';
        String[] suffixes = windows ? new String[] { ".exe", ".bat", "" } : new String[] { "" };
        for (String dir : path.split(File.pathSeparator)) {
            for (String suffix : suffixes) {
                File f = new File(dir, name + suffix);
                if (f.isFile() && f.canExecute()) {
                    return f;
                }
            }
        }
        return null;
    }
}

// Stand-in for the code model's registry of Python nature listeners.
package org.python.pydev.plugin.nature;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.shared_core.log.Log;

public class PythonNatureListenersManager {

    private static final List<IPythonNatureListener> listeners = new CopyOnWriteArrayList<>();

    public static void addPythonNatureListener(IPythonNatureListener listener) {
        listeners.add(listener);
    }

    public static void removePythonNatureListener(IPythonNatureListener listener) {
        listeners.remove(listener);
    }

    /**
     * A failing listener is logged and the others are still notified.
     */
    public static void notifyPythonPathRebuilt(IProject project, IPythonNature nature) {
        for (IPythonNatureListener listener : listeners) {
            try {
                listener.notifyPythonPathRebuilt(project, nature);
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }
}

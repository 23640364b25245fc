// Stand-in for the code model's Ironpython interpreter manager: registered by the server, holds the
// interpreters set on it (none are created for Ironpython).
package org.python.pydev.ast.interpreter_managers;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class IronpythonInterpreterManager extends AbstractInterpreterManager {

    public IronpythonInterpreterManager(IEclipsePreferences preferences) {
        super(preferences);
    }
}

// Stand-in for the code model's Jython interpreter manager: registered by the server, holds the
// interpreters set on it (none are created for Jython).
package org.python.pydev.ast.interpreter_managers;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class JythonInterpreterManager extends AbstractInterpreterManager {

    public JythonInterpreterManager(IEclipsePreferences preferences) {
        super(preferences);
    }
}

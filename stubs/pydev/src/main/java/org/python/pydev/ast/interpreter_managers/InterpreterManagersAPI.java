// Stand-in for the code model's registry of interpreter managers: only the members the language
// server calls.
package org.python.pydev.ast.interpreter_managers;

import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.core.IPythonNature;

/**
 * Holds one interpreter manager per type in static volatile fields that stay null until their
 * setters run; lookup by type returns that field as it is, and an unknown type throws
 * IllegalArgumentException.
 */
public class InterpreterManagersAPI {

    private static volatile IInterpreterManager pythonInterpreterManager;
    private static volatile IInterpreterManager jythonInterpreterManager;
    private static volatile IInterpreterManager ironpythonInterpreterManager;

    public static IInterpreterManager getPythonInterpreterManager() {
        return pythonInterpreterManager;
    }

    public static void setPythonInterpreterManager(IInterpreterManager manager) {
        pythonInterpreterManager = manager;
    }

    public static void setJythonInterpreterManager(IInterpreterManager manager) {
        jythonInterpreterManager = manager;
    }

    public static void setIronpythonInterpreterManager(IInterpreterManager manager) {
        ironpythonInterpreterManager = manager;
    }

    /**
     * @param type one of IInterpreterManager.INTERPRETER_TYPE_*.
     */
    public static IInterpreterManager getInterpreterManagerFromType(int type) {
        switch (type) {
            case IInterpreterManager.INTERPRETER_TYPE_PYTHON:
                return pythonInterpreterManager;
            case IInterpreterManager.INTERPRETER_TYPE_JYTHON:
                return jythonInterpreterManager;
            case IInterpreterManager.INTERPRETER_TYPE_IRONPYTHON:
                return ironpythonInterpreterManager;
            default:
                throw new IllegalArgumentException("Unknown interpreter type: " + type);
        }
    }

    /**
     * Every nature here is a Python (CPython) one.
     */
    public static IInterpreterManager getInterpreterManager(IPythonNature nature) {
        return pythonInterpreterManager;
    }
}

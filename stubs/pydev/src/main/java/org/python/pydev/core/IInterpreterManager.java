// Stand-in for the code model's interpreter manager contract: only the members the language server
// calls.
package org.python.pydev.core;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IInterpreterManager {

    int INTERPRETER_TYPE_PYTHON = 0;
    int INTERPRETER_TYPE_JYTHON = 1;
    int INTERPRETER_TYPE_IRONPYTHON = 2;

    /**
     * Never null: an empty array when nothing is configured.
     */
    IInterpreterInfo[] getInterpreterInfos();

    /**
     * Replaces the configured interpreters. The natures using one of interpreterNamesToRestore get
     * their python path rebuilt.
     */
    void setInfos(IInterpreterInfo[] infos, Set<String> interpreterNamesToRestore, IProgressMonitor monitor);

    /**
     * The first configured interpreter.
     *
     * @throws MisconfigurationException when no interpreter is configured.
     */
    IInterpreterInfo getDefaultInterpreterInfo(boolean autoConfigureIfNotConfigured)
            throws MisconfigurationException;
}

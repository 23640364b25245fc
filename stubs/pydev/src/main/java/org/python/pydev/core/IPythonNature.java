// Stand-in for the code model's per-project Python nature: only the members the language server and
// the other stand-in classes call.
package org.python.pydev.core;

import java.io.File;

import org.eclipse.core.resources.IProject;

public interface IPythonNature extends IGrammarVersionProvider {

    IProject getProject();

    IPythonPathNature getPythonPathNature();

    /**
     * The index of the project's modules, created on first use; null without a project.
     */
    ICodeCompletionASTManager getAstManager();

    /**
     * @throws MisconfigurationException when the project's interpreter is not configured.
     */
    IInterpreterInfo getProjectInterpreter() throws MisconfigurationException;

    /**
     * The dotted module name of the file in the project's python path, or null when the file is
     * not in it.
     */
    String resolveModule(File file);

    /**
     * Must be paired with endRequests (in a finally) when it returns true.
     */
    boolean startRequests();

    void endRequests();
}

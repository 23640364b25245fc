// Stand-in for the code model's completion manager of a project: only the members the language server calls.
package org.python.pydev.core;

public interface ICodeCompletionASTManager {

    IModulesManager getModulesManager();
}

// Stand-in for the code model's completion manager of a project: holds the project's modules manager.
package org.python.pydev.ast.codecompletion.revisited;

import org.python.pydev.core.ICodeCompletionASTManager;
import org.python.pydev.core.IModulesManager;

public class ASTManager implements ICodeCompletionASTManager {

    private final IModulesManager modulesManager;

    public ASTManager(IModulesManager modulesManager) {
        this.modulesManager = modulesManager;
    }

    @Override
    public IModulesManager getModulesManager() {
        return modulesManager;
    }
}

// Stand-in for the code model's "create function" action: a function named after the token, taking
// the arguments it is called with.
package com.python.pydev.analysis.refactoring.tdd;

import java.io.File;
import java.util.List;

import org.python.pydev.ast.refactoring.RefactoringInfo;

public class PyCreateFunction extends AbstractPyCreateAction {

    /**
     * @param module the module to create in, null for the editor's document.
     */
    public PyCreateFunction(File module) {
        super(module);
    }

    @Override
    public TemplateInfo createProposal(RefactoringInfo refactoringInfo, String actTok, int locationStrategy,
            List<String> parametersAfterCall) {
        String code = "def " + actTok + "(" + getParameters(null, parametersAfterCall) + "):\n" + getIndent() + "pass";
        return createTopLevel(refactoringInfo, actTok, code, locationStrategy);
    }
}

// Stand-in for the code model's "create class" action: a class named after the token, with an
// __init__ taking the arguments it is called with.
package com.python.pydev.analysis.refactoring.tdd;

import java.io.File;
import java.util.List;

import org.python.pydev.ast.refactoring.RefactoringInfo;

public class PyCreateClass extends AbstractPyCreateAction {

    /**
     * @param module the module to create in, null for the editor's document.
     */
    public PyCreateClass(File module) {
        super(module);
    }

    @Override
    public TemplateInfo createProposal(RefactoringInfo refactoringInfo, String actTok, int locationStrategy,
            List<String> parametersAfterCall) {
        String indent = getIndent();
        String code = "class " + actTok + ":\n" + indent;
        if (parametersAfterCall == null || parametersAfterCall.isEmpty()) {
            code += "pass";
        } else {
            code += "def __init__(" + getParameters("self", parametersAfterCall) + "):\n" + indent + indent + "pass";
        }
        return createTopLevel(refactoringInfo, actTok, code, locationStrategy);
    }
}

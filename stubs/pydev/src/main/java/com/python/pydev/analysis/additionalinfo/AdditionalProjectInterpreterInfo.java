// Stand-in for the code model's token index of a project (its modules, through the project's modules
// manager), and the lookup of the indexes a nature sees.
package com.python.pydev.analysis.additionalinfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.python.pydev.ast.interpreter_managers.InterpreterManagersAPI;
import org.python.pydev.core.ICodeCompletionASTManager;
import org.python.pydev.core.IModulesManager;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.shared_core.structure.Tuple;

public class AdditionalProjectInterpreterInfo extends AbstractAdditionalTokensInfo {

    private final IPythonNature nature;

    public AdditionalProjectInterpreterInfo(IPythonNature nature) {
        this.nature = nature;
    }

    public IProject getProject() {
        return nature.getProject();
    }

    @Override
    protected IModulesManager getModulesManager() {
        ICodeCompletionASTManager astManager = nature.getAstManager();
        return astManager == null ? null : astManager.getModulesManager();
    }

    /**
     * The index of the nature's project, then (with addSystemInfo) the index of its interpreter.
     * Referencing projects are not tracked by the stand-in, so addReferencingProjects adds nothing.
     *
     * @throws MisconfigurationException when the system info is asked for and the project's
     * interpreter is not configured.
     */
    public static List<Tuple<AbstractAdditionalTokensInfo, IPythonNature>> getAdditionalInfoAndNature(
            IPythonNature nature, boolean addSystemInfo, boolean addReferencingProjects)
            throws MisconfigurationException {
        List<Tuple<AbstractAdditionalTokensInfo, IPythonNature>> ret = new ArrayList<>();
        ret.add(new Tuple<>(new AdditionalProjectInterpreterInfo(nature), nature));
        if (addSystemInfo) {
            ret.add(new Tuple<>(new AdditionalSystemInterpreterInfo(InterpreterManagersAPI.getInterpreterManager(nature),
                    nature.getProjectInterpreter()), nature));
        }
        return ret;
    }
}

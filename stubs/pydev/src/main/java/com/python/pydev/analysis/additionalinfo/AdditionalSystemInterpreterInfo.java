// Stand-in for the code model's token index of an interpreter (its modules, through the interpreter
// info's modules manager).
package com.python.pydev.analysis.additionalinfo;

import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.core.IModulesManager;

public class AdditionalSystemInterpreterInfo extends AbstractAdditionalTokensInfo {

    private final IInterpreterManager manager;
    private final IInterpreterInfo info;

    public AdditionalSystemInterpreterInfo(IInterpreterManager manager, IInterpreterInfo info) {
        this.manager = manager;
        this.info = info;
    }

    public IInterpreterManager getManager() {
        return manager;
    }

    @Override
    protected IModulesManager getModulesManager() {
        return info == null ? null : info.getModulesManager();
    }
}

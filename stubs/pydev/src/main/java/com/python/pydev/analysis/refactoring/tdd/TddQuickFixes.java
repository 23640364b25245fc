// Stand-in for the code model's create quick fixes: create class/method/function proposals for an
// undefined name, created through the CompletionProposalFactory.
package com.python.pydev.analysis.refactoring.tdd;

import java.util.ArrayList;
import java.util.List;

import org.python.pydev.core.IMarkerInfoForAnalysis;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.shared_core.code_completion.ICompletionProposalHandle;

public class TddQuickFixes {

    public static List<ICompletionProposalHandle> getCreateProposals(IPyEdit edit, PySelection ps,
            IMarkerInfoForAnalysis marker) {
        // TODO(issue 7)
        return new ArrayList<>();
    }
}

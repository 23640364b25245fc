/*
 * Completion proposal that also records a replacement offset and reports, through
 * getOverrideBehavior, how it stands against another proposal: another proposal of this class with
 * an equal display string yields 2, one with a different display string yields 1, and any other
 * kind of proposal yields 2.
 */
package org.python.pydev.pydev_lsp.completions;

import org.python.pydev.ast.codecompletion.IPyCompletionProposal2;
import org.python.pydev.shared_core.code_completion.ICompletionProposalHandle;
import org.python.pydev.shared_core.code_completion.IPyCompletionProposal;

public class LSPCompletionProposalCtxInsensitive extends LSPCompletionProposal implements IPyCompletionProposal2 {

    public final int replacementOffset;

    public LSPCompletionProposalCtxInsensitive(LSPCompletionProposal.Type type, String displayString,
            String replacementString, String realImportRep, int infoTypeForImage, int replacementOffset, int priority,
            IPyCompletionProposal.ICompareContext compareContext) {
        super(type, displayString, replacementString, realImportRep, infoTypeForImage, priority, compareContext);
        // Kept only in this subclass; the superclass constructor is not given the offset.
        this.replacementOffset = replacementOffset;
    }

    // IPyCompletionProposal2
    public String getInternalDisplayStringRepresentation() {
        // The replacement text, not the display label, is used as the internal representation.
        return replacementString;
    }

    @Override
    public int getOverrideBehavior(ICompletionProposalHandle curr) {
        if (curr instanceof LSPCompletionProposalCtxInsensitive) {
            if (curr.getDisplayString().equals(getDisplayString())) {
                return 2;
            } else {
                return 1;
            }
        }
        return 2;
    }

}

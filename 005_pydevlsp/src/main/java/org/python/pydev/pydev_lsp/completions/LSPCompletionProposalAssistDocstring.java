/*
 * A docstring-assist completion that hands its edit computation to AssistDocstringProposalCore.
 * The constructor passes every docstring setting and the replacement range to that core.
 * createTextEdit asks the core for an edit against the document and converts it to an LSP
 * TextEdit. Its Type is ASSIST_DOCSTRING, which the batch converter skips, so its edit is obtained
 * only through createTextEdit.
 */
package org.python.pydev.pydev_lsp.completions;

import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.python.pydev.core.docstrings.AssistDocstringProposalCore;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.pydev_lsp.StructureTranslationUtilities;
import org.python.pydev.shared_core.code_completion.IPyCompletionProposal;
import org.python.pydev.shared_core.image.IImageHandle;
import org.python.pydev.shared_core.string.FastStringBuffer;

public class LSPCompletionProposalAssistDocstring extends LSPCompletionProposal {

    /**
     * Holds all the state needed to build the docstring edit. Apart from the Type and display
     * string, this class keeps none of its own.
     */
    private final AssistDocstringProposalCore core;

    public LSPCompletionProposalAssistDocstring(String replacementString, int replacementOffset,
            int replacementLength, int cursorPosition, IImageHandle image, String displayString,
            String additionalProposalInfo, int priority, IPyCompletionProposal.ICompareContext compareContext,
            String initial, String delimiter, String docStringMarker, String delimiterAndIndent,
            String preferredDocstringStyle, boolean inFunctionLine,
            PySelection.DocstringInfo finalDocstringFromFunction, String indentation, FastStringBuffer buf,
            List<String> params) {
        // The two-argument super constructor leaves the inherited replacement fields null and 0
        // and logs the proposal as unhandled. The real replacement data lives only in the core.
        super(Type.ASSIST_DOCSTRING, displayString);
        this.core = new AssistDocstringProposalCore(initial, delimiter, docStringMarker, delimiterAndIndent,
                preferredDocstringStyle, inFunctionLine, finalDocstringFromFunction, indentation, buf, params, replacementString, replacementOffset, replacementLength, cursorPosition);
    }

    /**
     * The ReplaceEdit uses document offsets, and the same document is passed on so the conversion
     * can turn them into LSP positions.
     */
    public TextEdit createTextEdit(IDocument doc) {
        ReplaceEdit edit = core.createTextEdit(doc);
        return StructureTranslationUtilities.convertToLSPTextEdit(doc, edit);
    }

}

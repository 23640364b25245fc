/*
 * An immutable completion proposal that carries the data the LSP converter needs. This is a Type
 * tag plus the replacement and display strings, and optionally an apply action, a token, an image
 * type and an import representation. Each constructor fills a different subset of fields and gives
 * the rest fixed defaults: onApplyAction 1, infoTypeForImage 0, null token and import, offsets 0.
 * The editor hooks are inert: apply does nothing, there is no context information, and the
 * override behaviour is always 0.
 */
package org.python.pydev.pydev_lsp.completions;

import org.eclipse.jface.text.IDocument;
import org.python.pydev.core.IToken;
import org.python.pydev.core.log.Log;
import org.python.pydev.shared_core.code_completion.ICompletionProposalHandle;
import org.python.pydev.shared_core.code_completion.IPyCompletionProposal;
import org.python.pydev.shared_core.image.IImageHandle;

public class LSPCompletionProposal implements ICompletionProposalHandle, IPyCompletionProposal {

    /**
     * The converter turns only LINKED_MODE, CTX_INSENSITIVE, OVERRIDE and SIMPLE_ASSIST into items
     * and skips the other constants.
     */
    public enum Type {
        NONE,
        LINKED_MODE,
        CTX_INSENSITIVE,
        SIMPLE_ASSIST,
        OVERRIDE, 
        ASSIST_DOCSTRING, 
        REGULAR_REPLACE,
    }
    
    public final Type type;
    public final String replacementString;
    public final String displayString;
    /**
     * For LINKED_MODE the converter reads this as 1 for the full call snippet, 2 to skip, or 3 for
     * an arguments-only snippet.
     */
    public final int onApplyAction;
    /**
     * Supplies both the documentation string and, for linked mode, the completion kind. When it is
     * null the kind is Text and there is no documentation.
     */
    public final IToken element;
    
    // CTX_INSENSITIVE:
    public final int infoTypeForImage;
    public final String realImportRep;
    public final IPyCompletionProposal.ICompareContext compareContext;
    public final int priority;
    public final int replacementOffset;
    public final int replacementLength;

    /**
     * Builds a placeholder of Type NONE with no replacement string, which the converter skips, and
     * it logs each such creation.
     */
    public LSPCompletionProposal(String displayString) {
        this.type = Type.NONE;
        this.replacementString = null;
        this.displayString = displayString;
        this.onApplyAction = 1;
        this.element = null;
        this.infoTypeForImage = 0;
        this.realImportRep = null;
        this.compareContext = null;
        this.replacementOffset = 0;
        this.replacementLength = 0;
        this.priority = 10;
        Log.log("Creating unhandled completion proposal: " + displayString);
    }
    
    /**
     * Keeps offsets, priority and compare context. The cursor position, image, context information
     * and additional info are accepted but not stored.
     */
    public LSPCompletionProposal(Type type, String replacementString, int replacementOffset, int replacementLength, int cursorPosition,
            IImageHandle image, String displayString, Object contextInformation, String additionalProposalInfo,
            int priority, ICompareContext compareContext) {
        this.type = type;
        this.replacementString = replacementString;
        this.displayString = displayString;
        this.priority = priority;
        this.compareContext = compareContext;
        this.replacementOffset = replacementOffset;
        this.replacementLength = replacementLength;
        this.infoTypeForImage = 0;
        this.realImportRep = null;
        this.onApplyAction = 1;
        this.element = null;
    }

    /**
     * This is the only constructor that sets onApplyAction and the token, so linked-mode proposals
     * that need action 2 or 3 or a kind must come from here.
     */
    public LSPCompletionProposal(Type type, String replacementString, String displayString, int onApplyAction,
            IToken element, int priority, ICompareContext compareContext) {
        this.type = type;
        this.replacementString = replacementString;
        this.displayString = displayString;
        this.onApplyAction = onApplyAction;
        this.element = element;
        this.priority = priority;
        this.compareContext = compareContext;
        this.infoTypeForImage = 0;
        this.realImportRep = null;
        this.replacementOffset = 0;
        this.replacementLength = 0;
    }

    /**
     * The parameter order here is display first, then replacement, which is the reverse of the
     * constructor above. This is the only constructor that sets realImportRep and
     * infoTypeForImage.
     */
    public LSPCompletionProposal(Type type, String displayString, String replacementString, String realImportRep,
            int infoTypeForImage, int priority, ICompareContext compareContext) {
        this.type = type;
        this.replacementString = replacementString;
        this.displayString = displayString;
        this.realImportRep = realImportRep;
        this.infoTypeForImage = infoTypeForImage;
        this.priority = priority;
        this.compareContext = compareContext;
        this.onApplyAction = 1;
        this.element = null;
        this.replacementOffset = 0;
        this.replacementLength = 0;
    }

    /**
     * The display string equals the replacement string, and priority defaults to 10.
     */
    public LSPCompletionProposal(Type type, String replacementString) {
        this.type = type;
        this.replacementString = replacementString;
        this.displayString = replacementString;
        this.priority = 10;
        this.compareContext = null;
        this.onApplyAction = 1;
        this.element = null;
        this.infoTypeForImage = 0;
        this.realImportRep = null;
        this.replacementOffset = 0;
        this.replacementLength = 0;
    }

    public LSPCompletionProposal(Type type, String displayString, String replacementString) {
        this.type = type;
        this.displayString = displayString;
        this.replacementString = replacementString;
        this.priority = 10;
        this.compareContext = null;
        this.onApplyAction = 1;
        this.element = null;
        this.infoTypeForImage = 0;
        this.realImportRep = null;
        this.replacementOffset = 0;
        this.replacementLength = 0;
    }

    /**
     * Documentation comes from the token alone, so proposals without one return null.
     */
    @Override
    public String getAdditionalProposalInfo() {
        if (element != null) {
            return element.getDocStr();
        }
        return null;
    }

    @Override
    public String getDisplayString() {
        return displayString;
    }

    public void apply(IDocument doc) {
        // Nothing to do.
    }

    public Object getContextInformation() {
        return null;
    }

    public int getPriority() {
        return priority;
    }

    public ICompareContext getCompareContext() {
        return compareContext;
    }

    /**
     * Always 0 whatever proposal it is compared with.
     */
    public int getOverrideBehavior(ICompletionProposalHandle curr) {
        return 0;
    }

}

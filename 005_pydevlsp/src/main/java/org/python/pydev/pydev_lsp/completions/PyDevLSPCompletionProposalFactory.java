/*
 * Builds the LSP-side proposal objects that the shared completion and quick-fix code asks for
 * through ICompletionProposalFactory. Each method only forwards its arguments to one constructor
 * and returns the new object. The class has no fields, so calls can come in any order and from any
 * caller without affecting each other. Regular, linked-mode, override and simple-assist proposals
 * all share LSPCompletionProposal and differ only by the Type tag passed first. Every other kind
 * gets a dedicated class.
 */
package org.python.pydev.pydev_lsp.completions;

import java.io.File;
import java.util.List;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.IToken;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.core.proposals.ICompletionProposalFactory;
import org.python.pydev.shared_core.code_completion.ICompletionProposalHandle;
import org.python.pydev.shared_core.code_completion.IPyCompletionProposal.ICompareContext;
import org.python.pydev.shared_core.image.IImageHandle;
import org.python.pydev.shared_core.string.FastStringBuffer;

/**
 * Creates the code model's proposals as the LSP proposal classes, which ConvertCompletionsToLSP and
 * the code actions turn into LSP items.
 */
public class PyDevLSPCompletionProposalFactory implements ICompletionProposalFactory {

    /**
     * A regular proposal replaces replacementLength characters at replacementOffset with
     * replacementString and puts the cursor at cursorPosition. It keeps the image, priority and
     * compare context for ranking and display.
     */
    @Override
    public ICompletionProposalHandle createPyCompletionProposal(String replacementString, int replacementOffset,
            int replacementLength, int cursorPosition, IImageHandle image, String displayString,
            Object contextInformation, String additionalProposalInfo, int priority, ICompareContext compareContext) {
        // REGULAR_REPLACE is the only thing separating this object from the linked-mode, override
        // and simple-assist proposals, which are built with the same class.
        return new LSPCompletionProposal(LSPCompletionProposal.Type.REGULAR_REPLACE, replacementString,
                replacementOffset, replacementLength, cursorPosition, image, displayString, contextInformation,
                additionalProposalInfo, priority, compareContext);
    }

    @Override
    public ICompletionProposalHandle createPyLinkedModeCompletionProposal(String replacementString,
            String displayString, int onApplyAction, IToken element, int priority, ICompareContext compareContext) {
        // No offsets are passed here. The proposal holds the IToken element and onApplyAction
        // instead, so what it applies to comes from the token rather than from a replacement
        // range.
        return new LSPCompletionProposal(LSPCompletionProposal.Type.LINKED_MODE, replacementString, displayString,
                onApplyAction, element, priority, compareContext);
    }

    @Override
    public ICompletionProposalHandle createCtxInsensitiveImportComplProposal(String displayString,
            String replacementString, String realImportRep, int infoTypeForImage, int replacementOffset,
            int priority, ICompareContext compareContext) {
        // realImportRep travels beside replacementString, so the name inserted and the import
        // statement to add can differ. infoTypeForImage is an int code rather than an image
        // handle.
        return new LSPCompletionProposalCtxInsensitive(LSPCompletionProposal.Type.CTX_INSENSITIVE, displayString,
                replacementString, realImportRep, infoTypeForImage, replacementOffset, priority, compareContext);
    }

    @Override
    public ICompletionProposalHandle createOverrideMethodCompletionProposal(String displayString,
            String replacementString) {
        // Override proposals carry only display and replacement text: no offsets, image or
        // priority are set through this factory.
        return new LSPCompletionProposal(LSPCompletionProposal.Type.OVERRIDE, displayString, replacementString);
    }

    @Override
    public ICompletionProposalHandle createSimpleAssistProposal(String displayString, String replacementString) {
        // Like the override proposal, it has only the two strings, and its Type tag is the one
        // difference.
        return new LSPCompletionProposal(LSPCompletionProposal.Type.SIMPLE_ASSIST, displayString, replacementString);
    }

    @Override
    public ICompletionProposalHandle createAssistDocstringCompletionProposal(String replacementString,
            int replacementOffset, int replacementLength, int cursorPosition, IImageHandle image,
            String displayString, String additionalProposalInfo, int priority, ICompareContext compareContext,
            String initial, String delimiter, String docStringMarker, String delimiterAndIndent,
            String preferredDocstringStyle, boolean inFunctionLine, PySelection.DocstringInfo finalDocstringFromFunction,
            String indentation, FastStringBuffer buf, List<String> params) {
        // All nineteen arguments go through unchanged and in the same order. Several of them are
        // adjacent Strings (initial, delimiter, docStringMarker, delimiterAndIndent,
        // preferredDocstringStyle), so a reordering on either side would compile and silently swap
        // values.
        return new LSPCompletionProposalAssistDocstring(replacementString, replacementOffset, replacementLength,
                cursorPosition, image, displayString, additionalProposalInfo, priority, compareContext, initial,
                delimiter, docStringMarker, delimiterAndIndent, preferredDocstringStyle, inFunctionLine,
                finalDocstringFromFunction, indentation, buf, params);
    }

    @Override
    public ICompletionProposalHandle createTemplateProposal(Template template, TemplateContext context, IRegion region,
            int relevance) {
        // The Eclipse Template and TemplateContext are kept as they are. relevance is passed where
        // other proposals receive a priority.
        return new LSPCompletionTemplateProposal(template, context, region, relevance);
    }

    @Override
    public ICompletionProposalHandle createPyCreateClassOrMethodProposal(String replacementString, IImageHandle image,
            String displayString, Object contextInformation, String additionalProposalInfo, int priority,
            IPyEdit edit, int locationStrategy, List<String> parametersAfterCall, Object pyCreateAction,
            PySelection ps) {
        // This variant creates the class or method in the edited module, placed by
        // locationStrategy. parametersAfterCall holds the parameter names to generate.
        return new LSPCompletionProposalRefactorCompletion(replacementString, image, displayString,
                contextInformation, additionalProposalInfo, priority, edit, locationStrategy, parametersAfterCall,
                pyCreateAction, ps);
    }

    @Override
    public ICompletionProposalHandle createPyCreateClassOrMethodInModuleProposal(String replacementString,
            IImageHandle image, String displayString, Object contextInformation, String additionalProposalInfo,
            int priority, IPyEdit edit, File module, List<String> parametersAfterCall, Object pyCreateAction,
            PySelection ps, int locationStrategy) {
        // This variant targets an existing module file. Here locationStrategy is the last
        // argument, in both the interface method and the constructor.
        return new LSPCompletionProposalRefactorCompletionInModule(replacementString, image, displayString,
                contextInformation, additionalProposalInfo, priority, edit, module, parametersAfterCall,
                pyCreateAction, ps, locationStrategy);
    }

    @Override
    public ICompletionProposalHandle createPyCreateClassOrMethodInNewModuleProposal(String replacementString,
            IImageHandle image, String displayString, Object contextInformation, String additionalProposalInfo,
            int priority, IPyEdit edit, File module, List<String> parametersAfterCall, Object pyCreateAction,
            PySelection ps) {
        // This variant targets a module file that does not exist yet. It takes no
        // locationStrategy, since the new file has no existing code to place the definition
        // against.
        return new LSPCompletionProposalRefactorCompletionInNewModule(replacementString, image, displayString,
                contextInformation, additionalProposalInfo, priority, edit, module, parametersAfterCall,
                pyCreateAction, ps);
    }
}

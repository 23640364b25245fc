// Stand-in for the code model's completion proposal factory: one create method per proposal kind the
// code model hands to the language server (the server sets the implementation at start).
package org.python.pydev.core.proposals;

import java.io.File;
import java.util.List;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.IToken;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.shared_core.code_completion.ICompletionProposalHandle;
import org.python.pydev.shared_core.code_completion.IPyCompletionProposal.ICompareContext;
import org.python.pydev.shared_core.image.IImageHandle;
import org.python.pydev.shared_core.string.FastStringBuffer;

public interface ICompletionProposalFactory {

    /**
     * A plain replacement of replacementLength chars at replacementOffset.
     */
    ICompletionProposalHandle createPyCompletionProposal(String replacementString, int replacementOffset,
            int replacementLength, int cursorPosition, IImageHandle image, String displayString,
            Object contextInformation, String additionalProposalInfo, int priority, ICompareContext compareContext);

    /**
     * A token completed in linked mode (e.g. a call with its arguments); onApplyAction tells what to do
     * with the arguments.
     */
    ICompletionProposalHandle createPyLinkedModeCompletionProposal(String replacementString, String displayString,
            int onApplyAction, IToken element, int priority, ICompareContext compareContext);

    /**
     * A name from another module, with the import (realImportRep) to add.
     */
    ICompletionProposalHandle createCtxInsensitiveImportComplProposal(String displayString,
            String replacementString, String realImportRep, int infoTypeForImage, int replacementOffset,
            int priority, ICompareContext compareContext);

    /**
     * A method override (the whole def to write).
     */
    ICompletionProposalHandle createOverrideMethodCompletionProposal(String displayString,
            String replacementString);

    /**
     * A keyword or statement assist (e.g. "self." or "return").
     */
    ICompletionProposalHandle createSimpleAssistProposal(String displayString, String replacementString);

    ICompletionProposalHandle createAssistDocstringCompletionProposal(String replacementString,
            int replacementOffset, int replacementLength, int cursorPosition, IImageHandle image,
            String displayString, String additionalProposalInfo, int priority, ICompareContext compareContext,
            String initial, String delimiter, String docStringMarker, String delimiterAndIndent,
            String preferredDocstringStyle, boolean inFunctionLine, PySelection.DocstringInfo finalDocstringFromFunction,
            String indentation, FastStringBuffer buf, List<String> params);

    ICompletionProposalHandle createTemplateProposal(Template template, TemplateContext context, IRegion region,
            int relevance);

    /**
     * Create class/method/function in the current module, at the place locationStrategy names.
     */
    ICompletionProposalHandle createPyCreateClassOrMethodProposal(String replacementString, IImageHandle image,
            String displayString, Object contextInformation, String additionalProposalInfo, int priority,
            IPyEdit edit, int locationStrategy, List<String> parametersAfterCall, Object pyCreateAction,
            PySelection ps);

    /**
     * Create class/method/function in another (existing) module.
     */
    ICompletionProposalHandle createPyCreateClassOrMethodInModuleProposal(String replacementString,
            IImageHandle image, String displayString, Object contextInformation, String additionalProposalInfo,
            int priority, IPyEdit edit, File module, List<String> parametersAfterCall, Object pyCreateAction,
            PySelection ps, int locationStrategy);

    /**
     * Create class/method/function in a new module.
     */
    ICompletionProposalHandle createPyCreateClassOrMethodInNewModuleProposal(String replacementString,
            IImageHandle image, String displayString, Object contextInformation, String additionalProposalInfo,
            int priority, IPyEdit edit, File module, List<String> parametersAfterCall, Object pyCreateAction,
            PySelection ps);
}

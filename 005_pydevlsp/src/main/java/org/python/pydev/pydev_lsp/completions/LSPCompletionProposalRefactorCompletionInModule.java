/*
 * A completion that creates code in another module's file through an AbstractPyCreateAction. The
 * first createTextEdit call builds a TemplateInfo from the editor and an empty selection at offset
 * 0 and caches it. Later calls reuse it. The template is then expanded into an LSP TextEdit
 * through LSPCompletionTemplateProposal. getTargetFile reports the module file, so callers know
 * the edit is not for the current document.
 */
package org.python.pydev.pydev_lsp.completions;

import com.python.pydev.analysis.refactoring.tdd.AbstractPyCreateAction;
import com.python.pydev.analysis.refactoring.tdd.TemplateInfo;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.python.pydev.ast.refactoring.RefactoringInfo;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.shared_core.code_completion.ICompletionProposalHandle;
import org.python.pydev.shared_core.image.IImageHandle;
import org.python.pydev.shared_core.string.CoreTextSelection;

public class LSPCompletionProposalRefactorCompletionInModule
        implements ICompletionProposalHandle, ICompletionProposalRefactorCompletion {

    public final String replacementString;
    public final IImageHandle image;
    public final String displayString;
    public final Object contextInformation;
    public final String additionalProposalInfo;
    public final int priority;
    /**
     * The file the edit belongs to. It must not be null, because getTargetFile wraps it with
     * Optional.of.
     */
    public final File module;
    public final List<String> parametersAfterCall;
    public final AbstractPyCreateAction pyCreateAction;
    public final PySelection ps;
    public final int locationStrategy;
    private TemplateInfo templateInfo;

    public LSPCompletionProposalRefactorCompletionInModule(String replacementString, IImageHandle image, String displayString,
            Object contextInformation, String additionalProposalInfo, int priority, IPyEdit edit, File module,
            List<String> parametersAfterCall, Object pyCreateAction, PySelection ps, int locationStrategy) {
        this.replacementString = replacementString;
        this.image = image;
        this.displayString = displayString;
        this.contextInformation = contextInformation;
        this.additionalProposalInfo = additionalProposalInfo;
        this.priority = priority;
        this.module = module;
        this.parametersAfterCall = parametersAfterCall;
        this.pyCreateAction = (AbstractPyCreateAction) pyCreateAction;
        this.ps = ps;
        this.locationStrategy = locationStrategy;
    }

    @Override
    public String getAdditionalProposalInfo() {
        return additionalProposalInfo;
    }

    @Override
    public String getDisplayString() {
        return displayString;
    }

    public void apply(IDocument doc) {
        // Nothing to do.
    }

    public Object getContextInformation() {
        return contextInformation;
    }

    /**
     * Optional.of throws NullPointerException when the module is null.
     */
    @Override
    public Optional<File> getTargetFile() {
        return Optional.of(module);
    }

    @Override
    public TextEdit createTextEdit(IDocument doc, IPyEdit edit) throws MisconfigurationException, BadLocationException, TemplateException {
        TemplateInfo asTemplateInfo = getAsTemplateInfo(edit);
        if (asTemplateInfo == null) {
            LSPLog.logInfo("Unable to resolve template for: " + displayString);
            return new TextEdit(new Range(new Position(0, 0), new Position(0, 0)), "");
        }
        
        LSPCompletionTemplateProposal prop = new LSPCompletionTemplateProposal(asTemplateInfo.fTemplate, asTemplateInfo.fContext, asTemplateInfo.fRegion, 0);
        return prop.createTextEdit(doc);
    }

	/**
	 * The result is cached only when it is not null. The editor is set on the action before the
	 * proposal is computed.
	 */
	public TemplateInfo getAsTemplateInfo(IPyEdit edit) throws MisconfigurationException {
		if (templateInfo == null) {
			pyCreateAction.setActiveEditor(edit);
            // The selection is an empty range at offset 0 rather than the caller's selection,
            // because the code goes into the other module. The location strategy decides where it
            // is placed.
            RefactoringInfo refactoringInfo = new RefactoringInfo(edit, new CoreTextSelection(0, 0));
            templateInfo = pyCreateAction.createProposal(
            		refactoringInfo, replacementString, locationStrategy, parametersAfterCall);
		}
        return templateInfo;
	}

}

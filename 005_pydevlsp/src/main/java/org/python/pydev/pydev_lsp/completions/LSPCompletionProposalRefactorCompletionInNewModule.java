/*
 * Carries the display data for a completion that creates code in another file, and converts it
 * into an LSP text edit on request. The edit is built lazily: the first call to getAsTemplateInfo
 * points the stored create action at the given editor and asks it for a template, which is cached,
 * so the editor passed on that first call fixes the result. createTextEdit then hands that
 * template to LSPCompletionTemplateProposal to render snippet text, while apply does nothing; the
 * target file is reported separately through getTargetFile.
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

/**
 * Keeps information to create a completion proposal to create a new method/param/class/module.
 */
public class LSPCompletionProposalRefactorCompletionInNewModule
        implements ICompletionProposalHandle, ICompletionProposalRefactorCompletion {

    public final String replacementString;
    public final IImageHandle image;
    public final String displayString;
    public final Object contextInformation;
    public final String additionalProposalInfo;
    public final int priority;
    /**
     * File the generated code targets; getTargetFile wraps it with Optional.of, which throws
     * NullPointerException if it is null.
     */
    public final File module;
    public final List<String> parametersAfterCall;
    public final AbstractPyCreateAction pyCreateAction;

    public LSPCompletionProposalRefactorCompletionInNewModule(
            String replacementString, IImageHandle image, String displayString, Object contextInformation,
            String additionalProposalInfo, int priority, IPyEdit edit, File module,
            List<String> parametersAfterCall,
            Object pyCreateAction, PySelection ps) {

        this.replacementString = replacementString;
        this.image = image;
        this.displayString = displayString;
        this.contextInformation = contextInformation;
        this.additionalProposalInfo = additionalProposalInfo;
        this.priority = priority;
        this.module = module;
        this.parametersAfterCall = parametersAfterCall;

        // Passed in as Object and cast here, so an argument that is not an AbstractPyCreateAction
        // fails at construction with ClassCastException rather than later.
        this.pyCreateAction = (AbstractPyCreateAction) pyCreateAction;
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
        // Applying this won't work for it (at least by itself as it needs a document to work on
        // and there it goes through the #createTextEdit below to work).
    }

    public Object getContextInformation() {
        return contextInformation;
    }

    @Override
    public Optional<File> getTargetFile() {
        return Optional.of(this.module);
    }

    @Override
    public TextEdit createTextEdit(IDocument document, IPyEdit edit)
            throws MisconfigurationException, BadLocationException, TemplateException {
        TemplateInfo asTemplateInfo = this.getAsTemplateInfo(edit);
        if (asTemplateInfo == null) {
            return new TextEdit(new Range(new Position(0, 0), new Position(0, 0)), "");
        }

        // Relevance 0 is given because the wrapper here only renders the edit; its createTextEdit
        // requires the template context to be a DocumentTemplateContext.
        LSPCompletionTemplateProposal prop = new LSPCompletionTemplateProposal(
                asTemplateInfo.fTemplate,
                asTemplateInfo.fContext,
                asTemplateInfo.fRegion, 0);
        return prop.createTextEdit(document);
    }

    /**
     * Cached result of getAsTemplateInfo; a null result is not kept, so a later call asks the
     * create action again.
     */
    private TemplateInfo templateInfo;

    public TemplateInfo getAsTemplateInfo(IPyEdit edit) throws MisconfigurationException {
        if (templateInfo == null) {
            pyCreateAction.setActiveEditor(edit);
            RefactoringInfo refactoringInfo = new RefactoringInfo(edit, new CoreTextSelection(0, 0));
            this.templateInfo = pyCreateAction.createProposal(refactoringInfo, replacementString, 1, parametersAfterCall);
        }

        return templateInfo;
    }

}

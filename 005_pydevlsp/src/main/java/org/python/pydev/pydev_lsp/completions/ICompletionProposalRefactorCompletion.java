/*
 * Declares what a refactoring completion provides: an optional other file to edit, and an LSP text
 * edit built from a document and an editor.
 */
package org.python.pydev.pydev_lsp.completions;

import java.io.File;
import java.util.Optional;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.lsp4j.TextEdit;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.MisconfigurationException;

public interface ICompletionProposalRefactorCompletion {

    /**
     * Empty means the edit applies to the current document.
     */
    Optional<File> getTargetFile();

    TextEdit createTextEdit(IDocument doc, IPyEdit edit) throws MisconfigurationException, BadLocationException,
            TemplateException;

}

// Stand-in for the code model's refactoring request: the editor and the selection it applies to.
package org.python.pydev.ast.refactoring;

import org.eclipse.jface.text.IDocument;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.shared_core.string.ICoreTextSelection;

public class RefactoringInfo {

    public final IPyEdit edit;
    public final ICoreTextSelection selection;

    public RefactoringInfo(IPyEdit edit, ICoreTextSelection selection) {
        this.edit = edit;
        this.selection = selection;
    }

    public IDocument getDocument() {
        return edit.getDocument();
    }

    /**
     * A selection over the editor's document at the selection's place.
     */
    public PySelection getPySelection() {
        return new PySelection(getDocument(), selection.getOffset());
    }
}

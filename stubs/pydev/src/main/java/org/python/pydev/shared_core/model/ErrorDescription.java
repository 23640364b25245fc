// Stand-in for the code model's description of a parse error: the message, its 1-based line and the
// document offsets where it starts and ends.
package org.python.pydev.shared_core.model;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

public class ErrorDescription {

    public final String message;
    public final int errorLine;
    public final int errorStart;
    public final int errorEnd;

    public ErrorDescription(String message, int errorLine, int errorStart, int errorEnd) {
        this.message = message;
        this.errorLine = errorLine;
        this.errorStart = errorStart;
        this.errorEnd = errorEnd;
    }

    private static int clamp(IDocument doc, int offset) {
        return Math.max(0, Math.min(offset, doc.getLength()));
    }

    private int lineOf(IDocument doc, int offset) {
        try {
            return doc.getLineOfOffset(clamp(doc, offset)) + 1;
        } catch (BadLocationException e) {
            return errorLine;
        }
    }

    private int colOf(IDocument doc, int offset) {
        try {
            int o = clamp(doc, offset);
            return o - doc.getLineOffset(doc.getLineOfOffset(o));
        } catch (BadLocationException e) {
            return 0;
        }
    }

    /**
     * 1-based line of the start.
     */
    public int getBeginLine(IDocument doc) {
        return lineOf(doc, errorStart);
    }

    /**
     * 1-based line of the end.
     */
    public int getEndLine(IDocument doc) {
        return lineOf(doc, errorEnd);
    }

    /**
     * 0-based column of the start.
     */
    public int getBeginColumn(IDocument doc) {
        return colOf(doc, errorStart);
    }

    /**
     * 0-based column of the end.
     */
    public int getEndCol(IDocument doc) {
        return colOf(doc, errorEnd);
    }
}

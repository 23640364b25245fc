// Stand-in for the code model's analysis message: a finding on one line, kept 0-based, read 1-based.
package org.python.pydev.ast.analysis.messages;

import org.eclipse.jface.text.IDocument;

public class Message implements IMessage {

    private final int type;
    private final int severity;
    private final String message;
    private final int line;
    private final int startCol;
    private final int endCol;

    /**
     * @param line 0-based line.
     * @param startCol 0-based column where the finding starts.
     * @param endCol 0-based column just after it.
     */
    public Message(int type, int severity, String message, int line, int startCol, int endCol) {
        this.type = type;
        this.severity = severity;
        this.message = message;
        this.line = line;
        this.startCol = startCol;
        this.endCol = endCol;
    }

    @Override
    public int getStartLine(IDocument doc) {
        return line + 1;
    }

    @Override
    public int getStartCol(IDocument doc) {
        return startCol + 1;
    }

    @Override
    public int getEndLine(IDocument doc) {
        return line + 1;
    }

    @Override
    public int getEndCol(IDocument doc) {
        return endCol + 1;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getSeverity() {
        return severity;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return message + " (line " + (line + 1) + ")";
    }
}

// Stand-in for the code model's analysis message: 1-based lines and columns of a finding.
package org.python.pydev.ast.analysis.messages;

import org.eclipse.jface.text.IDocument;

public interface IMessage {

    int getStartLine(IDocument doc);

    int getStartCol(IDocument doc);

    int getEndLine(IDocument doc);

    int getEndCol(IDocument doc);

    String getMessage();

    /**
     * One of the IMarker severities.
     */
    int getSeverity();

    /**
     * The analysis type (e.g. 3 for an undefined variable).
     */
    int getType();
}

// Stand-in for org.eclipse.ls.core's selection: a range to select in a document.
package org.eclipse.ls.core;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public class Selection {

    public final String uri;
    public final Range range;

    public Selection(String uri, int startLine, int startCol, int endLine, int endCol) {
        this.uri = uri;
        this.range = new Range(new Position(startLine, startCol), new Position(endLine, endCol));
    }
}

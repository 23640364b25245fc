// Stand-in for the code model's AST entry: a class/def node with the entry it is nested in.
package org.python.pydev.parser.visitors.scope;

import org.python.pydev.parser.jython.ast.stmtType;

public class ASTEntry {

    public final ASTEntry parent;
    public final stmtType node;

    /**
     * 1-based last line of the node (its body included).
     */
    public final int endLine;

    public ASTEntry(ASTEntry parent, stmtType node) {
        this.parent = parent;
        this.node = node;
        this.endLine = node.endLine;
    }
}

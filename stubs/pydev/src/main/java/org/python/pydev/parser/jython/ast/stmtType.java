// Stand-in for the code model's statement node (the parser only builds class and def statements).
package org.python.pydev.parser.jython.ast;

import org.python.pydev.parser.jython.SimpleNode;

public abstract class stmtType extends SimpleNode {

    /**
     * 1-based last line of the statement (its body included).
     */
    public int endLine;

    /**
     * The class and def statements directly inside this one.
     */
    public stmtType[] body = new stmtType[0];
}

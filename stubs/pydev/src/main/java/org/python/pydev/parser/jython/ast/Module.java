// Stand-in for the code model's module node: the root of a parsed file.
package org.python.pydev.parser.jython.ast;

import org.python.pydev.parser.jython.SimpleNode;

public class Module extends SimpleNode {

    /**
     * The top-level class and def statements.
     */
    public stmtType[] body = new stmtType[0];
}

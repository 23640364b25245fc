// Stand-in for the code model's AST node base: 1-based begin line and column.
package org.python.pydev.parser.jython;

public class SimpleNode {

    public int beginLine;
    public int beginColumn;
}

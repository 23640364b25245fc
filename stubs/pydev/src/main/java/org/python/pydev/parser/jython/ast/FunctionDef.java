// Stand-in for the code model's def statement node.
package org.python.pydev.parser.jython.ast;

import org.python.pydev.parser.jython.SimpleNode;

public class FunctionDef extends stmtType {

    public SimpleNode name;
}

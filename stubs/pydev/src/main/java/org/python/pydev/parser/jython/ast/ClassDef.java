// Stand-in for the code model's class statement node.
package org.python.pydev.parser.jython.ast;

import org.python.pydev.parser.jython.SimpleNode;

public class ClassDef extends stmtType {

    public SimpleNode name;
}

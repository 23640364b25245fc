// Stand-in for the code model's name token node (the name of a class or def).
package org.python.pydev.parser.jython.ast;

import org.python.pydev.parser.jython.SimpleNode;

public class NameTok extends SimpleNode {

    public final String id;

    public NameTok(String id, int beginLine, int beginColumn) {
        this.id = id;
        this.beginLine = beginLine;
        this.beginColumn = beginColumn;
    }
}

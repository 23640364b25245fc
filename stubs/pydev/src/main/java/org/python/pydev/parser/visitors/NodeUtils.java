// Stand-in for the code model's AST helpers: only the members the language server calls.
package org.python.pydev.parser.visitors;

import org.python.pydev.parser.jython.SimpleNode;
import org.python.pydev.parser.jython.ast.ClassDef;
import org.python.pydev.parser.jython.ast.FunctionDef;
import org.python.pydev.parser.jython.ast.NameTok;

public class NodeUtils {

    /**
     * The name a node stands for: a name token's id, or the name of a class/def.
     */
    public static String getFullRepresentationString(SimpleNode node) {
        if (node instanceof NameTok) {
            return ((NameTok) node).id;
        }
        if (node instanceof ClassDef) {
            return getFullRepresentationString(((ClassDef) node).name);
        }
        if (node instanceof FunctionDef) {
            return getFullRepresentationString(((FunctionDef) node).name);
        }
        return "";
    }

    /**
     * @return {line, column} (1-based) just after the end of a name node (a name token stays on
     * its line).
     */
    public static int[] getColLineEnd(SimpleNode node) {
        return new int[] { node.beginLine, node.beginColumn + getFullRepresentationString(node).length() };
    }
}

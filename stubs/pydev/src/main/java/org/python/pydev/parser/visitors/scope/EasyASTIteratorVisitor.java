// Stand-in for the code model's AST walker: the classes and defs of a module, each with its parent entry.
package org.python.pydev.parser.visitors.scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.python.pydev.parser.jython.SimpleNode;
import org.python.pydev.parser.jython.ast.ClassDef;
import org.python.pydev.parser.jython.ast.FunctionDef;
import org.python.pydev.parser.jython.ast.Module;
import org.python.pydev.parser.jython.ast.stmtType;

public class EasyASTIteratorVisitor {

    private final List<ASTEntry> entries = new ArrayList<>();

    /**
     * @return the visitor over the given module, or null when there is no module.
     */
    public static EasyASTIteratorVisitor create(SimpleNode ast) {
        if (!(ast instanceof Module)) {
            return null;
        }
        EasyASTIteratorVisitor visitor = new EasyASTIteratorVisitor();
        visitor.visit(null, ((Module) ast).body);
        return visitor;
    }

    private void visit(ASTEntry parent, stmtType[] body) {
        for (stmtType node : body) {
            ASTEntry entry = new ASTEntry(parent, node);
            entries.add(entry);
            visit(entry, node.body);
        }
    }

    public Iterator<ASTEntry> getClassesIterator() {
        return filter(ClassDef.class);
    }

    public Iterator<ASTEntry> getMethodsIterator() {
        return filter(FunctionDef.class);
    }

    /**
     * The classes and defs in the order they appear.
     */
    public Iterator<ASTEntry> getClassesAndMethodsIterator() {
        return entries.iterator();
    }

    private Iterator<ASTEntry> filter(Class<?> c) {
        List<ASTEntry> ret = new ArrayList<>();
        for (ASTEntry entry : entries) {
            if (c.isInstance(entry.node)) {
                ret.add(entry);
            }
        }
        return ret.iterator();
    }
}

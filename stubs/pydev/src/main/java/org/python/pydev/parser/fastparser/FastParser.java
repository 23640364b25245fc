// Stand-in for the code model's fast parser: finds the class or def nearest to a line.
package org.python.pydev.parser.fastparser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.python.pydev.parser.PyParser;
import org.python.pydev.parser.jython.ast.ClassDef;
import org.python.pydev.parser.jython.ast.stmtType;

public class FastParser {

    /**
     * @param line 0-based line where the search starts (that line included).
     * @param forward whether to look at this line and below (else this line and above).
     * @param classesOnly whether only classes count.
     * @return the first class/def found from the line in the given direction, or null.
     */
    public static stmtType firstClassOrFunction(IDocument doc, int line, boolean forward, boolean classesOnly) {
        List<stmtType> all = new ArrayList<>();
        collect(PyParser.parse(doc.get()).ast.body, all, classesOnly);
        stmtType found = null;
        for (stmtType node : all) {
            int nodeLine = node.beginLine - 1;
            if (forward ? nodeLine >= line && (found == null || nodeLine < found.beginLine - 1)
                    : nodeLine <= line && (found == null || nodeLine > found.beginLine - 1)) {
                found = node;
            }
        }
        return found;
    }

    private static void collect(stmtType[] body, List<stmtType> all, boolean classesOnly) {
        for (stmtType node : body) {
            if (!classesOnly || node instanceof ClassDef) {
                all.add(node);
            }
            collect(node.body, all, classesOnly);
        }
    }
}

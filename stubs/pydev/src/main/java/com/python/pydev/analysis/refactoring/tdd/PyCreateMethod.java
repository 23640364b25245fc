// Stand-in for the code model's "create method" action: a method named after the token (used as
// self.<token>), added at the end of the class that holds the selection.
package com.python.pydev.analysis.refactoring.tdd;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.python.pydev.ast.refactoring.RefactoringInfo;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.parser.PyTokenizer;
import org.python.pydev.parser.PyTokenizer.LogicalLine;

public class PyCreateMethod extends AbstractPyCreateAction {

    public PyCreateMethod() {
        super(null);
    }

    /**
     * The logical lines of the innermost class holding the offset: its header first, then its body;
     * null when the offset is in no class (or the class has no body lines of its own).
     */
    static List<LogicalLine> getClassLines(IDocument doc, int offset) {
        try {
            int line = doc.getLineOfOffset(Math.min(offset, doc.getLength()));
            List<LogicalLine> lines = new PyTokenizer(doc.get()).lines;
            List<LogicalLine> found = null;
            List<LogicalLine> open = new ArrayList<>();
            for (LogicalLine ll : lines) {
                while (!open.isEmpty() && ll.indent <= open.get(0).indent) {
                    open.remove(0);
                }
                if (!open.isEmpty()) {
                    open.add(ll);
                }
                if (found == null && ll.first().line > line && !open.isEmpty() && open.size() > 1) {
                    found = open;
                }
                if (ll.first().line <= line && ll.first().is("class") && ll.toks.size() > 1) {
                    open = new ArrayList<>(List.of(ll));
                }
            }
            return found != null ? found : open.size() > 1 ? open : null;
        } catch (BadLocationException e) {
            return null;
        }
    }

    /**
     * The name of the class holding the offset, or null.
     */
    public static String getClassName(IDocument doc, int offset) {
        List<LogicalLine> classLines = getClassLines(doc, offset);
        return classLines == null ? null : classLines.get(0).toks.get(1).text;
    }

    @Override
    public TemplateInfo createProposal(RefactoringInfo refactoringInfo, String actTok, int locationStrategy,
            List<String> parametersAfterCall) {
        IDocument doc = getTargetDocument(refactoringInfo);
        List<LogicalLine> classLines = getClassLines(doc, refactoringInfo.selection.getOffset());
        if (classLines == null) {
            return null;
        }
        try {
            String bodyIndent = PySelection.getIndentationFromLine(lineText(doc, classLines.get(1).first().line));
            int lastLine = classLines.get(classLines.size() - 1).lastLine;
            int offset = doc.getLineOffset(lastLine) + lineText(doc, lastLine).replaceAll("[\r\n]+$", "").length();
            String code = "\n\n" + bodyIndent + "def " + actTok + "(" + getParameters("self", parametersAfterCall)
                    + "):\n" + bodyIndent + getIndent() + "pass";
            return createTemplate(doc, actTok, code, offset);
        } catch (BadLocationException e) {
            return null;
        }
    }
}

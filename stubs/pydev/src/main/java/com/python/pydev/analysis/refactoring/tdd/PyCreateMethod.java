// Stand-in for the code model's "create method" action: a method named after the token (used as
// self.<token>), added at the end of the class that holds the selection.
package com.python.pydev.analysis.refactoring.tdd;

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
     * The logical lines of the innermost class holding the offset in its body: its header first,
     * then its body; null when the offset is in no class body.
     */
    static List<LogicalLine> getClassLines(IDocument doc, int offset) {
        try {
            int line = doc.getLineOfOffset(Math.min(offset, doc.getLength()));
            List<LogicalLine> lines = new PyTokenizer(doc.get()).lines;
            int u = 0;
            while (u < lines.size() && lines.get(u).lastLine < line) {
                u++;
            }
            if (u == lines.size() || lines.get(u).first().line > line) {
                return null;
            }
            // Going up, each line indented less than all below it opens a block holding the use.
            int minIndent = lines.get(u).indent;
            for (int k = u - 1; k >= 0; k--) {
                LogicalLine header = lines.get(k);
                if (header.indent < minIndent) {
                    minIndent = header.indent;
                    if (header.first().is("class") && header.toks.size() > 1) {
                        int end = k + 1;
                        while (end < lines.size() && lines.get(end).indent > header.indent) {
                            end++;
                        }
                        return lines.subList(k, end);
                    }
                }
            }
            return null;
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

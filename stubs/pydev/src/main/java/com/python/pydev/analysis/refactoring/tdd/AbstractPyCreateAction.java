// Stand-in for the code model's create actions base (create class/method/function from a name):
// builds the template to insert and where it goes.
package com.python.pydev.analysis.refactoring.tdd;

import java.io.File;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.python.pydev.ast.refactoring.RefactoringInfo;
import org.python.pydev.core.IIndentPrefs;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.parser.PyTokenizer;
import org.python.pydev.parser.PyTokenizer.LogicalLine;
import org.python.pydev.shared_core.io.FileUtils;

public abstract class AbstractPyCreateAction {

    /**
     * Insert before the top-level statement holding the selection.
     */
    public static final int LOCATION_STRATEGY_BEFORE_CURRENT = 0;

    /**
     * Insert at the end of the module.
     */
    public static final int LOCATION_STRATEGY_END = 1;

    protected IPyEdit targetEditor;

    /**
     * The module to create in (read from disk, empty when it does not exist yet); null for the
     * editor's own document.
     */
    protected final File module;

    protected AbstractPyCreateAction(File module) {
        this.module = module;
    }

    public void setActiveEditor(IPyEdit edit) {
        this.targetEditor = edit;
    }

    /**
     * @param actTok the name to create.
     * @param parametersAfterCall the arguments the name is called with (null when not called).
     * @return the template to apply, or null when it cannot be created.
     */
    public abstract TemplateInfo createProposal(RefactoringInfo refactoringInfo, String actTok, int locationStrategy,
            List<String> parametersAfterCall) throws MisconfigurationException;

    protected IDocument getTargetDocument(RefactoringInfo refactoringInfo) {
        if (module == null) {
            return refactoringInfo.getDocument();
        }
        return new Document(module.exists() ? FileUtils.getFileContents(module) : "");
    }

    /**
     * One level of indentation, as the editor's preferences say.
     */
    protected String getIndent() {
        IIndentPrefs prefs = targetEditor == null ? null : targetEditor.getIndentPrefs();
        return prefs == null ? "    " : prefs.getIndentationString();
    }

    protected static String getParameters(String first, List<String> parametersAfterCall) {
        StringBuilder buf = new StringBuilder(first == null ? "" : first);
        if (parametersAfterCall != null) {
            for (String p : parametersAfterCall) {
                buf.append(buf.length() > 0 ? ", " : "").append(p);
            }
        }
        return buf.toString();
    }

    /**
     * A top-level statement (code with '\n' line ends) set apart by two blank lines, at the place
     * locationStrategy names.
     */
    protected TemplateInfo createTopLevel(RefactoringInfo refactoringInfo, String name, String code,
            int locationStrategy) {
        IDocument doc = getTargetDocument(refactoringInfo);
        String contents = doc.get();
        int offset;
        if (locationStrategy == LOCATION_STRATEGY_BEFORE_CURRENT) {
            offset = getTopLevelStatementStart(doc, refactoringInfo.selection.getOffset());
            code = code + "\n\n\n";
        } else {
            offset = contents.length();
            String text = contents.replace("\r", "");
            int newLines = 0;
            while (newLines < text.length() && text.charAt(text.length() - 1 - newLines) == '\n') {
                newLines++;
            }
            code = (contents.trim().isEmpty() ? "" : "\n".repeat(Math.max(0, 3 - newLines))) + code + "\n";
        }
        return createTemplate(doc, name, code, offset);
    }

    /**
     * The offset of the line starting the top-level statement that holds the offset, its decorators
     * and the comment lines right above it included.
     */
    protected static int getTopLevelStatementStart(IDocument doc, int offset) {
        try {
            int line = doc.getLineOfOffset(Math.min(offset, doc.getLength()));
            int start = 0;
            List<LogicalLine> lines = new PyTokenizer(doc.get()).lines;
            for (int i = 0; i < lines.size() && lines.get(i).first().line <= line; i++) {
                if (lines.get(i).indent == 0) {
                    int j = i;
                    while (j > 0 && lines.get(j - 1).indent == 0 && lines.get(j - 1).first().is("@")) {
                        j--;
                    }
                    start = lines.get(j).first().line;
                }
            }
            while (start > 0 && lineText(doc, start - 1).startsWith("#")) {
                start--;
            }
            return doc.getLineOffset(start);
        } catch (BadLocationException e) {
            return 0;
        }
    }

    protected static String lineText(IDocument doc, int line) throws BadLocationException {
        return doc.get(doc.getLineOffset(line), doc.getLineLength(line));
    }

    /**
     * A template inserting the code (its '\n' turned to the document's line delimiter) at offset.
     */
    protected static TemplateInfo createTemplate(IDocument doc, String name, String code, int offset) {
        code = code.replace("\n", TextUtilities.getDefaultLineDelimiter(doc)).replace("$", "$$");
        TemplateContextType contextType = new TemplateContextType("pydev_create_action");
        DocumentTemplateContext context = new DocumentTemplateContext(contextType, doc, offset, 0);
        Template template = new Template(name, "", contextType.getId(), code, true);
        return new TemplateInfo(template, context, new Region(offset, 0));
    }
}

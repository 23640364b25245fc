// Stand-in for the code model's create actions base (create class/method/function from a name):
// builds the template to insert and where it goes.
package com.python.pydev.analysis.refactoring.tdd;

import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.python.pydev.ast.refactoring.RefactoringInfo;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.MisconfigurationException;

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

    /**
     * A template with the given pattern (template variables such as ${pass} and ${cursor} allowed)
     * to be inserted in the document as the location strategy says, set apart by blank lines.
     */
    protected TemplateInfo createTemplate(RefactoringInfo refactoringInfo, String name, String pattern,
            int locationStrategy) {
        IDocument doc = refactoringInfo.getDocument();
        try {
            String delim = "\n";
            int offset;
            if (locationStrategy == LOCATION_STRATEGY_BEFORE_CURRENT) {
                int line = doc.getLineOfOffset(Math.min(refactoringInfo.selection.getOffset(), doc.getLength()));
                // Go up to the start of the top-level statement holding the line.
                while (line > 0) {
                    IRegion r = doc.getLineInformation(line);
                    String text = doc.get(r.getOffset(), r.getLength());
                    if (!text.isEmpty() && !Character.isWhitespace(text.charAt(0))) {
                        break;
                    }
                    line--;
                }
                offset = doc.getLineOffset(line);
                pattern = pattern + delim + delim + delim;
            } else {
                offset = doc.getLength();
                String contents = doc.get();
                String prefix = contents.isEmpty() ? "" : contents.endsWith(delim) ? delim + delim : delim + delim + delim;
                pattern = prefix + pattern;
            }
            TemplateContextType contextType = new TemplateContextType("pydev_create_action");
            DocumentTemplateContext context = new DocumentTemplateContext(contextType, doc, offset, 0);
            Template template = new Template(name, "", contextType.getId(), pattern, true);
            return new TemplateInfo(template, context, new Region(offset, 0));
        } catch (BadLocationException e) {
            return null;
        }
    }
}

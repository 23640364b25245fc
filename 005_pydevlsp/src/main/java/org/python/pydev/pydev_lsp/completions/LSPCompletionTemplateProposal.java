/*
 * Wraps a text template with its context so it can be shown as an LSP completion and turned into
 * snippet text. asCompletionItem registers the proposal under an id and returns an item without
 * insert text; resolveCompletionItem later evaluates the template and fills that text in.
 * resolveTemplateSnippetText converts an evaluated template buffer into LSP snippet syntax,
 * turning the cursor into $0 and each other ambiguous variable into a ${n|values|} choice, and
 * createTextEdit uses it for an edit over the context's start-to-end range.
 */
package org.python.pydev.pydev_lsp.completions;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.InsertTextMode;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.python.pydev.core.Counter;
import org.python.pydev.core.log.Log;
import org.python.pydev.pydev_lsp.StructureTranslationUtilities;
import org.python.pydev.pydev_lsp.settings.PyDevSettings;
import org.python.pydev.shared_core.code_completion.ICompletionProposalHandle;
import org.python.pydev.shared_core.string.FastStringBuffer;

public class LSPCompletionTemplateProposal implements ICompletionProposalHandle {

    public final Template fTemplate;
    public final TemplateContext fContext;
    public final IRegion region;
    public final int relevance;

    public LSPCompletionTemplateProposal(Template template, TemplateContext context, IRegion region, int relevance) {
        fTemplate = template;
        fContext = context;
        this.region = region;
        this.relevance = relevance;
    }

    @Override
    public String getAdditionalProposalInfo() {
        try {
            // The read-only flag is set before evaluating and never cleared, so later evaluations
            // of this same context see it too; any evaluation failure yields null instead of
            // preview text.
            fContext.setReadOnly(true);
            TemplateBuffer templateBuffer;
            try {
                templateBuffer = fContext.evaluate(fTemplate);
            } catch (TemplateException e) {
                return null;
            }

            return templateBuffer.getString();

        } catch (BadLocationException e) {
            return null;
        }
    }

    @Override
    public String getDisplayString() {
        // Example: name main with description run script gives main - run script; a null or empty
        // description gives just the name.
        if (fTemplate.getDescription() != null && fTemplate.getDescription().length() > 0) {
            return fTemplate.getName() + " - " + fTemplate.getDescription();
        } else {
            return fTemplate.getName();
        }
    }

    public void apply(IDocument doc) {
        // Applying this won't work for it (at least by itself as it needs a
        // document to work on
        // and there it goes through the #createTextEdit below to work).
    }

    public Object getContextInformation() {
        return null;
    }

    public CompletionItem asCompletionItem(
            Map<Integer, ICompletionProposalHandle> idToProposal, int offset, PyDevSettings pyDevSettings) {
        CompletionItem item = new CompletionItem();
        item.setLabel(fTemplate.getName());
        item.setInsertTextMode(InsertTextMode.AsIs);
        item.setInsertTextFormat(InsertTextFormat.Snippet);
        item.setKind(CompletionItemKind.Snippet);

        // The identity hash keys this proposal in idToProposal and is also stored as the item's
        // data, so a caller holding that data can look the proposal up again and call
        // resolveCompletionItem.
        int id = System.identityHashCode(this);
        item.setData(id);
        idToProposal.put(id, this);

        return item;
    }

    public void resolveCompletionItem(CompletionItem unresolved) {
        String pattern = fTemplate.getPattern();
        try {

            // If evaluation or conversion fails, the error is logged and the raw template pattern
            // is inserted instead of snippet text.
            TemplateBuffer templateBuffer = this.fContext.evaluate(this.fTemplate);

            pattern = resolveTemplateSnippetText(templateBuffer);

        } catch (BadLocationException | TemplateException e) {
            Log.log(e);
        }

        unresolved.setInsertText(pattern);
        unresolved.setDocumentation(this.fTemplate.getDescription());
    }

    /**
     * Resolves the template to a snippet-supported string.
     *
     * @param templateBuffer buffer generated from a template
     * @return The snippet string corresponding to the template
     * @throws BadLocationException
     * @throws TemplateException
     */
    public static String resolveTemplateSnippetText(TemplateBuffer templateBuffer)
            throws BadLocationException, TemplateException {
        FastStringBuffer buf = new FastStringBuffer(templateBuffer.getString(), 16);

        TemplateVariable[] variables = templateBuffer.getVariables();

        // Visit each variable and setup its offsets in the string
        TreeMap<Integer, TemplateVariable> offsetToVar = new TreeMap<>();
        boolean foundCursor = false;
        for (TemplateVariable variable : variables) {
            // The cursor is kept (it becomes $0); other unambiguous variables are skipped
            if (variable.getType().equals("cursor")) {
                foundCursor = true;
            } else if (variable.isUnambiguous()) {
                continue;
            }

            // Get offsets for each edit of the variable and store
            int offsets[] = variable.getOffsets();
            for (int offset : offsets) {
                offsetToVar.put(offset, variable);
            }
        }

        // Example: two ambiguous variables at offsets 4 and 12 plus a cursor at 20 give three
        // entries, so firstValue is 2; the cursor takes no number.
        int firstValue = offsetToVar.size();
        if (foundCursor) {
            firstValue -= 1;
        }
        Counter counter = new Counter(firstValue, false);
        NavigableMap<Integer, TemplateVariable> descendingMap = offsetToVar.descendingMap();
        FastStringBuffer tempbuf = new FastStringBuffer();
        // Walking offsets from highest to lowest means each replacement only changes text after
        // the offsets still to be visited, so those offsets stay valid without adjustment.
        descendingMap.forEach((Integer offset, TemplateVariable variable) -> {
            if (variable.getType().equals("cursor")) {
                buf.insert(variable.getOffsets()[0], "$0");
            } else {
                // Every occurrence is replaced over the variable's length. Example: buffer def
                // f(x): with a variable at offset 6, length 1, values x and y becomes def
                // f(${n|x,y|}): where n comes from the counter.
                int valueLength = variable.getLength();
                String[] values = variable.getValues();
                tempbuf.clear();
                tempbuf.append("${");
                tempbuf.append(counter.next());
                tempbuf.append('|');
                for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                    if (valueIndex > 0) {
                        tempbuf.append(',');
                    }
                    tempbuf.append(values[valueIndex]);
                }
                tempbuf.append('|');
                tempbuf.append('}');
                buf.replace(offset, offset + valueLength, tempbuf.toString());
            }
        });

        String pattern = buf.toString();

        return pattern;
    }

    public TextEdit createTextEdit(IDocument document) throws BadLocationException, TemplateException {
        // Any other context type fails here with ClassCastException; start and end are offsets
        // into the document.
        DocumentTemplateContext docContext = (DocumentTemplateContext) fContext;
        int start = docContext.getStart();
        int end = docContext.getEnd();

        TemplateBuffer templateBuffer = this.fContext.evaluate(this.fTemplate);
        // The range spans end minus start characters from start; for example start 10, end 14
        // covers 4 characters, converted to LSP line and column positions.
        Range range = StructureTranslationUtilities.toRange(document, start, end - start);
        String text = resolveTemplateSnippetText(templateBuffer);

        return new TextEdit(range, text);
    }

}

// Stand-in for the code model's "add import" edit: computes the edit that adds an import statement
// to a module (joined to an existing "from x import ..." line when grouping, else a new line after
// the module's top-level imports, or after its docstring).
package com.python.pydev.analysis.refactoring.quick_fixes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.ReplaceEdit;
import org.python.pydev.parser.PyTokenizer;
import org.python.pydev.parser.PyTokenizer.LogicalLine;
import org.python.pydev.parser.PyTokenizer.Tok;

public class AddTokenAndImportStatement {

    /**
     * What to import and where the token goes; createTextEdit fills replaceEdit (the import edit is
     * the last one).
     */
    public static class ComputedInfo {
        public final String realImportRep;
        public final int offset;
        public final int fLen;
        public final String indentString;
        public final String fReplacementString;
        public final boolean appliedWithTrigger;
        public final int importLen;
        public final IDocument document;
        public final List<ReplaceEdit> replaceEdit = new ArrayList<>();

        public ComputedInfo(String realImportRep, int offset, int fLen, String indentString,
                String fReplacementString, boolean appliedWithTrigger, int importLen, IDocument document) {
            this.realImportRep = realImportRep;
            this.offset = offset;
            this.fLen = fLen;
            this.indentString = indentString;
            this.fReplacementString = fReplacementString;
            this.appliedWithTrigger = appliedWithTrigger;
            this.importLen = importLen;
            this.document = document;
        }
    }

    private final IDocument document;
    private final char trigger;
    private final int offset;
    private final boolean addLocalImport;
    private final boolean addLocalImportsOnTopOfMethod;
    private final boolean groupImports;
    private final int maxCols;

    public AddTokenAndImportStatement(IDocument document, char trigger, int offset, boolean addLocalImport,
            boolean addLocalImportsOnTopOfMethod, boolean groupImports, int maxCols) {
        this.document = document;
        this.trigger = trigger;
        this.offset = offset;
        this.addLocalImport = addLocalImport;
        this.addLocalImportsOnTopOfMethod = addLocalImportsOnTopOfMethod;
        this.groupImports = groupImports;
        this.maxCols = maxCols;
    }

    /**
     * Adds to info.replaceEdit the edit that imports info.realImportRep in the module (an empty
     * edit at the offset when the module already has that import).
     */
    public void createTextEdit(ComputedInfo info) {
        // This stub adds only the import edit and never reads fReplacementString, fLen,
        // appliedWithTrigger or importLen, whereas PyDev's own createTextEdit also adds the edit
        // that puts fReplacementString in place of the typed token.
        String delim = String.valueOf(trigger == '\r' ? '\r' : '\n');
        String rep = info.realImportRep.trim();
        if (addLocalImport) {
            try {
                ReplaceEdit local = createLocalImportEdit(rep, delim, info.indentString);
                if (local != null) {
                    info.replaceEdit.add(local);
                    return;
                }
            } catch (BadLocationException e) {
                // Then as a global import.
            }
        }
        String fromModule = null;
        String name = null;
        if (rep.startsWith("from ") && rep.contains(" import ")) {
            fromModule = rep.substring(5, rep.indexOf(" import ")).trim();
            name = rep.substring(rep.indexOf(" import ") + 8).trim();
        }
        try {
            int insertLine = 0;
            boolean docstringFirst = false;
            for (LogicalLine ll : new PyTokenizer(document.get()).lines) {
                Tok first = ll.first();
                if (ll.indent != 0) {
                    continue;
                }
                boolean isImport = first.is("import") || first.is("from");
                if (!isImport) {
                    if (insertLine == 0 && !docstringFirst && ll.toks.size() == 1
                            && first.kind == PyTokenizer.STRING) {
                        docstringFirst = true;
                        insertLine = ll.lastLine + 1;
                        continue;
                    }
                    break;
                }
                String text = joined(ll.toks, 0, ll.toks.size());
                if (text.equals(rep.replace(" ", ""))) {
                    info.replaceEdit.add(new ReplaceEdit(offset, 0, ""));
                    return;
                }
                insertLine = ll.lastLine + 1;
                int importAt = indexOf(ll.toks, "import");
                if (fromModule != null && first.is("from") && importAt > 0
                        && joined(ll.toks, 1, importAt).equals(fromModule.replace(" ", ""))) {
                    for (Tok t : ll.toks.subList(importAt + 1, ll.toks.size())) {
                        if (t.is(name)) {
                            info.replaceEdit.add(new ReplaceEdit(offset, 0, ""));
                            return;
                        }
                    }
                    Tok last = ll.toks.get(ll.toks.size() - 1);
                    if (groupImports && ll.lastLine == first.line && indexOf(ll.toks, "(") < 0
                            && indexOf(ll.toks, "*") < 0 && last.col + last.text.length() + name.length() + 2 <= maxCols) {
                        int end = document.getLineOffset(first.line) + last.col + last.text.length();
                        info.replaceEdit.add(new ReplaceEdit(end, 0, ", " + name));
                        return;
                    }
                }
            }
            int at;
            String text = rep + delim;
            if (insertLine >= document.getNumberOfLines()) {
                at = document.getLength();
                String contents = document.get();
                if (!contents.isEmpty() && !contents.endsWith("\n") && !contents.endsWith("\r")) {
                    text = delim + text;
                }
            } else {
                at = document.getLineOffset(insertLine);
            }
            info.replaceEdit.add(new ReplaceEdit(at, 0, text));
        } catch (BadLocationException e) {
            info.replaceEdit.add(new ReplaceEdit(offset, 0, ""));
        }
    }

    /**
     * Inside a def: the import on the line before the offset's line (indented as it) or, with
     * addLocalImportsOnTopOfMethod, at the start of the def's body (after its docstring). Null
     * outside a def.
     */
    private ReplaceEdit createLocalImportEdit(String rep, String delim, String indentString)
            throws BadLocationException {
        int line = document.getLineOfOffset(offset);
        String lineText = document.get(document.getLineOffset(line), document.getLineLength(line));
        String lineIndent = lineText.substring(0, lineText.length() - lineText.stripLeading().length());
        List<LogicalLine> lines = new PyTokenizer(document.get()).lines;
        List<Integer> open = new ArrayList<>();
        for (int i = 0; i < lines.size() && lines.get(i).lastLine < line; i++) {
            while (!open.isEmpty() && lines.get(open.get(open.size() - 1)).indent >= lines.get(i).indent) {
                open.remove(open.size() - 1);
            }
            Tok first = lines.get(i).first();
            if (first.is("def") || first.is("class") || (first.is("async") && lines.get(i).toks.size() > 1
                    && lines.get(i).toks.get(1).is("def"))) {
                open.add(i);
            }
        }
        int width = lineIndent.replace("\t", "        ").length();
        while (!open.isEmpty() && lines.get(open.get(open.size() - 1)).indent >= width) {
            open.remove(open.size() - 1);
        }
        if (open.isEmpty() || lines.get(open.get(open.size() - 1)).first().is("class")) {
            return null;
        }
        if (!addLocalImportsOnTopOfMethod) {
            return new ReplaceEdit(document.getLineOffset(line), 0, lineIndent + rep + delim);
        }
        int def = open.get(open.size() - 1);
        int at = lines.get(def).lastLine + 1;
        String bodyIndent = null;
        if (def + 1 < lines.size() && lines.get(def + 1).indent > lines.get(def).indent) {
            LogicalLine body = lines.get(def + 1);
            String bodyLine = document.get(document.getLineOffset(body.first().line), body.first().col);
            bodyIndent = bodyLine;
            if (body.toks.size() == 1 && body.first().kind == PyTokenizer.STRING) {
                at = body.lastLine + 1;
            }
        }
        if (bodyIndent == null) {
            String defLine = document.get(document.getLineOffset(lines.get(def).first().line),
                    lines.get(def).first().col);
            bodyIndent = defLine + indentString;
        }
        if (at >= document.getNumberOfLines()) {
            return new ReplaceEdit(document.getLength(), 0, delim + bodyIndent + rep);
        }
        return new ReplaceEdit(document.getLineOffset(at), 0, bodyIndent + rep + delim);
    }

    /**
     * The tokens from..to joined without spaces (e.g. "froma.bimportc,d").
     */
    private static String joined(List<Tok> toks, int from, int to) {
        StringBuilder buf = new StringBuilder();
        for (int i = from; i < to; i++) {
            buf.append(toks.get(i).text);
        }
        return buf.toString();
    }

    private static int indexOf(List<Tok> toks, String text) {
        for (int i = 0; i < toks.size(); i++) {
            if (toks.get(i).is(text)) {
                return i;
            }
        }
        return -1;
    }
}

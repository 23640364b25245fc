// Stand-in for the code model's on-type formatting rules for python: completing a def's signature when
// "(" is typed and dedenting elif/else/except/finally to the statement they continue.
package org.python.pydev.core.autoedit;

import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.python.pydev.core.IIndentPrefs;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.shared_core.structure.Tuple;
import org.python.pydev.shared_core.utils.IDocumentCommand;

public class PyAutoIndentStrategy {

    /**
     * "def name" (or "async def name") up to the cursor; the "(" may already be in the document.
     */
    private static final Pattern DEF_UP_TO_PARENS = Pattern.compile("\\s*(async\\s+)?def\\s+[\\w]+\\s*\\(?");

    /**
     * Rewrites a command that types "(": after "def name" it becomes "():", "(self):" in a class
     * or "(cls):" in a class under @classmethod; elsewhere "()" when the next char does not start an
     * expression. Left as "(" when text is selected (the parenthesis then wraps it) or automatic
     * parentheses are off.
     */
    public static void customizeParenthesis2(IDocumentCommand command, boolean hasSelection, IIndentPrefs prefs,
            PySelection ps) throws BadLocationException {
        if (!"(".equals(command.getText()) || hasSelection || !prefs.getAutoParentesis()) {
            return;
        }
        String lineToCursor = ps.getLineContentsToCursor();
        String rest = ps.getLineContentsFromCursor().trim();
        if (DEF_UP_TO_PARENS.matcher(lineToCursor).matches() && (rest.isEmpty() || rest.equals(")"))) {
            String firstParam = getFirstParam(ps.getDoc(), ps.getCursorLine(),
                    PySelection.getIndentationFromLine(lineToCursor), prefs);
            command.setText("(" + firstParam + "):");
            return;
        }
        if (rest.isEmpty() || ")]},:".indexOf(rest.charAt(0)) >= 0) {
            command.setText("()");
        }
    }

    /**
     * "self" for a method, "cls" for a class method, "" for a function or static method.
     */
    private static String getFirstParam(IDocument doc, int defLine, String defIndent, IIndentPrefs prefs)
            throws BadLocationException {
        int tabWidth = prefs.getTabWidth();
        int threshold = width(defIndent, tabWidth);
        boolean inClass = false;
        for (int i = defLine - 1; i >= 0; i--) {
            String line = getLine(doc, i);
            String stripped = line.trim();
            if (stripped.isEmpty() || stripped.startsWith("#")) {
                continue;
            }
            int w = width(PySelection.getIndentationFromLine(line), tabWidth);
            if (w >= threshold) {
                continue;
            }
            if (PySelection.startsWithToken(stripped, "class")) {
                inClass = true;
                break;
            }
            if (PySelection.startsWithToken(stripped, "def") || stripped.startsWith("async ")) {
                break;
            }
            threshold = w; // e.g. an if in the class body: look further up.
        }
        if (!inClass) {
            return "";
        }
        // The decorators right above the def.
        for (int i = defLine - 1; i >= 0; i--) {
            String stripped = getLine(doc, i).trim();
            if (!stripped.startsWith("@")) {
                break;
            }
            if (stripped.startsWith("@classmethod")) {
                return "cls";
            }
            if (stripped.startsWith("@staticmethod")) {
                return "";
            }
        }
        return "self";
    }

    /**
     * When the line up to the command plus the command's text is the given token (e.g. "else:", or
     * "except ValueError:" for "except:"), finds the nearest line above at the same or a lower
     * indentation that starts with one of tokensBefore and gives its indentation and the number of
     * chars to remove from the start of the line to reach it (0 when it already matches). Null when
     * the line is not the token or no such statement is found before a line of lower indentation.
     * With applyToDocument, those chars are also removed from the document.
     */
    public static Tuple<String, Integer> autoDedentStatement(IDocument doc, IDocumentCommand command, String tok,
            String[] tokensBefore, IIndentPrefs prefs, boolean applyToDocument) throws BadLocationException {
        PySelection ps = new PySelection(doc, command.getOffset());
        String lineToCursor = ps.getLineContentsToCursor();
        String typed = (lineToCursor + command.getText()).trim();
        if (!typed.equals(tok.trim()) && !(tok.endsWith(":") && typed.endsWith(":")
                && PySelection.startsWithToken(typed, tok.substring(0, tok.length() - 1)))) {
            return null;
        }
        int tabWidth = prefs.getTabWidth();
        String indent = PySelection.getIndentationFromLine(lineToCursor);
        int indentWidth = width(indent, tabWidth);
        int cursorLine = ps.getCursorLine();
        for (int i = cursorLine - 1; i >= 0; i--) {
            String line = getLine(doc, i);
            String stripped = line.trim();
            if (stripped.isEmpty() || stripped.startsWith("#")) {
                continue;
            }
            String lineIndent = PySelection.getIndentationFromLine(line);
            int w = width(lineIndent, tabWidth);
            if (w > indentWidth) {
                continue;
            }
            for (String t : tokensBefore) {
                if (PySelection.startsWithToken(stripped, t)) {
                    int toRemove = charsToRemove(indent, lineIndent, tabWidth);
                    if (applyToDocument && toRemove > 0) {
                        doc.replace(doc.getLineOffset(cursorLine), toRemove, "");
                    }
                    return new Tuple<>(lineIndent, toRemove);
                }
            }
            if (w < indentWidth) {
                return null;
            }
        }
        return null;
    }

    /**
     * How many chars to remove from the start of indent so that what is left is as wide as target.
     */
    private static int charsToRemove(String indent, String target, int tabWidth) {
        if (indent.endsWith(target)) {
            return indent.length() - target.length();
        }
        int targetWidth = width(target, tabWidth);
        int i = 0;
        while (i < indent.length() && width(indent.substring(i), tabWidth) > targetWidth) {
            i++;
        }
        return i;
    }

    private static int width(String indent, int tabWidth) {
        int w = 0;
        for (int i = 0; i < indent.length(); i++) {
            w = indent.charAt(i) == '\t' ? (w / tabWidth + 1) * tabWidth : w + 1;
        }
        return w;
    }

    private static String getLine(IDocument doc, int line) throws BadLocationException {
        IRegion region = doc.getLineInformation(line);
        return doc.get(region.getOffset(), region.getLength());
    }
}

// Stand-in for the code model's selection helper over a python document: the cursor (offset and
// length), its line and column, line contents, and the statements an else/elif/except/finally closes.
package org.python.pydev.core.docutils;

import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.python.pydev.shared_core.string.CoreTextSelection;
import org.python.pydev.shared_core.string.ICoreTextSelection;
import org.python.pydev.shared_core.structure.Tuple;

public class PySelection {

    /**
     * The statements whose block an elif/else/except/finally continues.
     */
    public static final String[] TOKENS_BEFORE_ELIF = { "if", "elif" };
    public static final String[] TOKENS_BEFORE_ELSE = { "if", "elif", "for", "async for", "while", "try", "except" };
    public static final String[] TOKENS_BEFORE_EXCEPT = { "try", "except" };
    public static final String[] TOKENS_BEFORE_FINALLY = { "try", "except", "else" };

    /**
     * A docstring literal of a function: its offsets in the document (start of the opening quotes, end
     * after the closing quotes) and its contents.
     */
    public static class DocstringInfo {

        public final int startLiteralOffset;
        public final int endLiteralOffset;
        public final String string;

        public DocstringInfo(int startLiteralOffset, int endLiteralOffset, String string) {
            this.startLiteralOffset = startLiteralOffset;
            this.endLiteralOffset = endLiteralOffset;
            this.string = string;
        }
    }

    private final IDocument doc;
    private final int offset;
    private final int length;

    public PySelection(IDocument doc) {
        this(doc, 0, 0);
    }

    public PySelection(IDocument doc, int offset) {
        this(doc, offset, 0);
    }

    public PySelection(IDocument doc, int offset, int length) {
        this.doc = doc;
        this.offset = offset;
        this.length = length;
    }

    /**
     * The selection at the 0-based line and column.
     */
    public PySelection(IDocument doc, int line, int col, int length) {
        this(doc, lineOffset(doc, line) + col, length);
    }

    private static int lineOffset(IDocument doc, int line) {
        try {
            return doc.getLineOffset(line);
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
    }

    public IDocument getDoc() {
        return doc;
    }

    public ICoreTextSelection getTextSelection() {
        return new CoreTextSelection(offset, length);
    }

    public IRegion getRegion() {
        return new Region(offset, length);
    }

    /**
     * The 0-based line of the cursor.
     */
    public int getCursorLine() {
        return getLineOfOffset(offset);
    }

    /**
     * The 0-based line of the cursor.
     */
    public int getLineOfOffset() {
        return getLineOfOffset(offset);
    }

    /**
     * The 0-based line of the offset (offsets past the end count as the last line).
     */
    public int getLineOfOffset(int offset) {
        try {
            return doc.getLineOfOffset(Math.max(0, Math.min(offset, doc.getLength())));
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The 0-based line and column of the offset.
     */
    public Tuple<Integer, Integer> getLineAndCol(int offset) {
        int line = getLineOfOffset(offset);
        int col = Math.max(0, Math.min(offset, doc.getLength())) - lineOffset(doc, line);
        return new Tuple<>(line, col);
    }

    /**
     * The contents of the 0-based line without its delimiter ("" for a line that does not exist).
     */
    public String getLine(int line) {
        try {
            IRegion region = doc.getLineInformation(line);
            return doc.get(region.getOffset(), region.getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    /**
     * The contents of the cursor's line from its start to the cursor.
     */
    public String getLineContentsToCursor() {
        int line = getCursorLine();
        try {
            int start = doc.getLineOffset(line);
            return doc.get(start, Math.max(0, Math.min(offset, doc.getLength()) - start));
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The contents of the cursor's line from the cursor to its end (without the delimiter).
     */
    public String getLineContentsFromCursor() {
        String line = getLine(getCursorLine());
        int col = getLineAndCol(offset).o2;
        return col < line.length() ? line.substring(col) : "";
    }

    /**
     * The leading spaces and tabs of the line.
     */
    public static String getIndentationFromLine(String line) {
        int i = 0;
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
            i++;
        }
        return line.substring(0, i);
    }

    /**
     * Whether the (stripped) line starts with the token as a whole word (e.g. "if" in "if(a):" but not
     * in "ifx = 1").
     */
    public static boolean startsWithToken(String strippedLine, String token) {
        if (!strippedLine.startsWith(token)) {
            return false;
        }
        return strippedLine.length() == token.length()
                || !Character.isJavaIdentifierPart(strippedLine.charAt(token.length()));
    }

    /**
     * Adds to offsetsAndLens an (offset, length) pair for each comma-separated argument in args, with
     * the surrounding whitespace left out; commas inside brackets or strings do not separate
     * arguments. E.g. "a, b=(1, 2)" gives 0, 1, 3, 8.
     */
    public static void computeArgsOffsetsAndLens(String args, List<Integer> offsetsAndLens) {
        int level = 0;
        char quote = 0;
        int start = 0;
        int len = args.length();
        for (int i = 0; i < len; i++) {
            char c = args.charAt(i);
            if (quote != 0) {
                if (c == '\\') {
                    i++;
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(' || c == '[' || c == '{') {
                level++;
            } else if (c == ')' || c == ']' || c == '}') {
                level--;
            } else if (c == ',' && level == 0) {
                addArg(args, start, i, offsetsAndLens);
                start = i + 1;
            }
        }
        addArg(args, start, len, offsetsAndLens);
    }

    private static void addArg(String args, int start, int end, List<Integer> offsetsAndLens) {
        while (start < end && Character.isWhitespace(args.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(args.charAt(end - 1))) {
            end--;
        }
        if (end > start) {
            offsetsAndLens.add(start);
            offsetsAndLens.add(end - start);
        }
    }
}

// Stand-in helper of the code model's parser: splits python source into tokens grouped in logical
// lines (indentation, brackets, strings, comments and line continuations handled), noting the first
// lexical error (unbalanced bracket, unterminated string, invalid character).
package org.python.pydev.parser;

import java.util.ArrayList;
import java.util.List;

import org.python.pydev.parser.jython.ParseException;

public final class PyTokenizer {

    public static final int NAME = 1;
    public static final int NUMBER = 2;
    public static final int STRING = 3;
    public static final int OP = 4;

    /**
     * A token; line and col are 0-based, depth is the bracket depth the token is in.
     */
    public static final class Tok {
        public final int kind;
        public final String text;
        public final int line;
        public final int col;
        public final int depth;

        Tok(int kind, String text, int line, int col, int depth) {
            this.kind = kind;
            this.text = text;
            this.line = line;
            this.col = col;
            this.depth = depth;
        }

        public boolean is(String s) {
            return kind != STRING && text.equals(s);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * A logical line: its tokens and the indentation (in columns) of its first physical line.
     */
    public static final class LogicalLine {
        public final List<Tok> toks = new ArrayList<>();
        public int indent;
        public int lastLine;

        public Tok first() {
            return toks.get(0);
        }
    }

    public final List<LogicalLine> lines = new ArrayList<>();
    public ParseException error;

    private final String s;
    private int pos;
    private int line;
    private int lineStart;

    public PyTokenizer(String source) {
        this.s = source;
        tokenize();
    }

    private void setError(String msg, int line, int col, int len) {
        if (error == null) {
            error = new ParseException(msg, line + 1, col + 1, col + 1 + Math.max(1, len));
        }
    }

    private static String closerOf(char c) {
        return c == '(' ? ")" : c == '[' ? "]" : "}";
    }

    private void tokenize() {
        List<Tok> openers = new ArrayList<>();
        LogicalLine cur = null;
        boolean atLineStart = true;
        int len = s.length();
        while (pos < len && error == null) {
            char c = s.charAt(pos);
            if (atLineStart && openers.isEmpty()) {
                // Measure the indentation of a new logical line (tabs go to the next multiple of 8).
                int indent = 0;
                while (pos < len && (s.charAt(pos) == ' ' || s.charAt(pos) == '\t' || s.charAt(pos) == '\f')) {
                    indent = s.charAt(pos) == '\t' ? (indent / 8 + 1) * 8 : indent + 1;
                    pos++;
                }
                atLineStart = false;
                if (cur == null) {
                    cur = new LogicalLine();
                    cur.indent = indent;
                }
                continue;
            }
            if (c == '\n' || c == '\r') {
                pos += (c == '\r' && pos + 1 < len && s.charAt(pos + 1) == '\n') ? 2 : 1;
                if (openers.isEmpty()) {
                    if (cur != null && !cur.toks.isEmpty()) {
                        cur.lastLine = line;
                        lines.add(cur);
                        cur = null;
                    } else if (cur != null && cur.toks.isEmpty()) {
                        cur = null;
                    }
                    atLineStart = true;
                }
                line++;
                lineStart = pos;
                continue;
            }
            if (c == ' ' || c == '\t' || c == '\f') {
                pos++;
                continue;
            }
            if (c == '#') {
                while (pos < len && s.charAt(pos) != '\n' && s.charAt(pos) != '\r') {
                    pos++;
                }
                continue;
            }
            if (c == '\\') {
                int p = pos + 1;
                if (p < len && (s.charAt(p) == '\n' || s.charAt(p) == '\r')) {
                    pos = p + ((s.charAt(p) == '\r' && p + 1 < len && s.charAt(p + 1) == '\n') ? 2 : 1);
                    line++;
                    lineStart = pos;
                    continue;
                }
                setError("unexpected character after line continuation character", line, pos - lineStart, 1);
                break;
            }
            if (cur == null) {
                cur = new LogicalLine();
            }
            int col = pos - lineStart;
            int depth = openers.size();
            int startLine = line;
            if (isIdStart(c)) {
                int p = pos;
                while (p < len && isIdPart(s.charAt(p))) {
                    p++;
                }
                String word = s.substring(pos, p);
                if (p < len && (s.charAt(p) == '\'' || s.charAt(p) == '"') && isStringPrefix(word)) {
                    int start = pos;
                    pos = p;
                    if (!readString(start, col)) {
                        break;
                    }
                    cur.toks.add(new Tok(STRING, s.substring(start, pos), startLine, col, depth));
                    continue;
                }
                pos = p;
                cur.toks.add(new Tok(NAME, word, startLine, col, depth));
                continue;
            }
            if (c == '\'' || c == '"') {
                int start = pos;
                if (!readString(start, col)) {
                    break;
                }
                cur.toks.add(new Tok(STRING, s.substring(start, pos), startLine, col, depth));
                continue;
            }
            if (Character.isDigit(c) || (c == '.' && pos + 1 < len && Character.isDigit(s.charAt(pos + 1)))) {
                int p = pos;
                while (p < len) {
                    char d = s.charAt(p);
                    if (Character.isLetterOrDigit(d) || d == '_' || d == '.') {
                        p++;
                    } else if ((d == '+' || d == '-') && (s.charAt(p - 1) == 'e' || s.charAt(p - 1) == 'E')
                            && !s.substring(pos, p).toLowerCase().startsWith("0x")) {
                        p++;
                    } else {
                        break;
                    }
                }
                cur.toks.add(new Tok(NUMBER, s.substring(pos, p), startLine, col, depth));
                pos = p;
                continue;
            }
            if (c == '(' || c == '[' || c == '{') {
                Tok t = new Tok(OP, String.valueOf(c), startLine, col, depth);
                cur.toks.add(t);
                openers.add(t);
                pos++;
                continue;
            }
            if (c == ')' || c == ']' || c == '}') {
                if (openers.isEmpty()) {
                    setError("unmatched '" + c + "'", line, col, 1);
                    break;
                }
                Tok open = openers.remove(openers.size() - 1);
                if (!closerOf(open.text.charAt(0)).equals(String.valueOf(c))) {
                    setError("closing parenthesis '" + c + "' does not match opening parenthesis '" + open.text + "'",
                            line, col, 1);
                    break;
                }
                cur.toks.add(new Tok(OP, String.valueOf(c), startLine, col, depth - 1));
                pos++;
                continue;
            }
            String op = readOp();
            if (op == null) {
                setError("invalid character '" + c + "'", line, col, 1);
                break;
            }
            cur.toks.add(new Tok(OP, op, startLine, col, depth));
            pos += op.length();
        }
        if (error == null && !openers.isEmpty()) {
            Tok open = openers.get(openers.size() - 1);
            setError("'" + open.text + "' was never closed", open.line, open.col, 1);
        }
        if (cur != null && !cur.toks.isEmpty()) {
            cur.lastLine = line;
            lines.add(cur);
        }
    }

    private static final String[] OPS = { "**=", "//=", ">>=", "<<=", "...", "!=", "==", "<=", ">=", "->", ":=",
            "**", "//", "<<", ">>", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "@=", "+", "-", "*", "/", "%",
            "&", "|", "^", "~", "<", ">", "=", ".", ",", ":", ";", "@" };

    private String readOp() {
        for (String op : OPS) {
            if (s.startsWith(op, pos)) {
                return op;
            }
        }
        return null;
    }

    /**
     * Reads a string literal starting at pos (prefix included); on an unterminated one sets the
     * error and returns false.
     */
    private boolean readString(int start, int col) {
        int len = s.length();
        while (s.charAt(pos) != '\'' && s.charAt(pos) != '"') {
            pos++;
        }
        char q = s.charAt(pos);
        boolean triple = s.startsWith("" + q + q + q, pos);
        int startLine = line;
        pos += triple ? 3 : 1;
        while (pos < len) {
            char c = s.charAt(pos);
            if (c == '\\') {
                if (pos + 1 < len && s.charAt(pos + 1) == '\n') {
                    line++;
                    lineStart = pos + 2;
                } else if (pos + 1 < len && s.charAt(pos + 1) == '\r') {
                    line++;
                    int skip = (pos + 2 < len && s.charAt(pos + 2) == '\n') ? 3 : 2;
                    lineStart = pos + skip;
                    pos += skip;
                    continue;
                }
                pos += 2;
                continue;
            }
            if (c == '\n' || c == '\r') {
                if (!triple) {
                    setError("unterminated string literal", startLine, col, pos - start);
                    return false;
                }
                pos += (c == '\r' && pos + 1 < len && s.charAt(pos + 1) == '\n') ? 2 : 1;
                line++;
                lineStart = pos;
                continue;
            }
            if (c == q && (!triple || s.startsWith("" + q + q + q, pos))) {
                pos += triple ? 3 : 1;
                return true;
            }
            pos++;
        }
        setError(triple ? "unterminated triple-quoted string literal" : "unterminated string literal", startLine,
                col, 3);
        return false;
    }

    private static boolean isStringPrefix(String w) {
        if (w.length() > 2) {
            return false;
        }
        for (char c : w.toCharArray()) {
            if ("rRbBuUfF".indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isIdStart(char c) {
        return c == '_' || Character.isLetter(c);
    }

    private static boolean isIdPart(char c) {
        return c == '_' || Character.isLetterOrDigit(c);
    }
}

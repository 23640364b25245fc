// Stand-in for the code model's formatter: formats code with the formatter the preferences choose:
// pydevf (a plain formatter: one space after commas and around assignments and binary operators, no
// trailing white space, the blank lines around classes and defs) or autopep8, black or ruff, run as
// "<interpreter> -m <tool>" with the project's interpreter.
package org.python.pydev.ast.formatter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.formatter.FormatStd;
import org.python.pydev.core.log.Log;

public class PyFormatter {

    /**
     * @return the formatted code (the given code when nothing changes or the tool fails).
     */
    public static String format(IPyEdit edit, String code) {
        FormatStd std = (FormatStd) edit.getFormatStd();
        switch (std.formatterStyle) {
            case "autopep8":
                return runTool(edit, code, "autopep8", "-");
            case "black":
                return runTool(edit, code, "black", "-q", "-");
            case "ruff":
                return runTool(edit, code, "ruff", "format", "-");
            default:
                return formatPydevf(code, std.manageBlankLines);
        }
    }

    /**
     * Runs the tool on the code (dedented as a whole when all of it is indented, e.g. a range in a
     * def body) in the folder of the edited file.
     */
    private static String runTool(IPyEdit edit, String code, String module, String... args) {
        String indent = commonIndent(code);
        List<String> cmd = new ArrayList<>();
        try {
            cmd.add(edit.getPythonNature().getProjectInterpreter().getExecutableOrJar());
            cmd.add("-m");
            cmd.add(module);
            cmd.addAll(Arrays.asList(args));
            ProcessBuilder pb = new ProcessBuilder(cmd);
            File file = edit.getEditorFile();
            if (file != null && file.getParentFile() != null && file.getParentFile().isDirectory()) {
                pb.directory(file.getParentFile());
            }
            Process process = pb.start();
            CompletableFuture<byte[]> out = CompletableFuture.supplyAsync(() -> readAll(process.getInputStream()));
            CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
            try (OutputStream in = process.getOutputStream()) {
                in.write(reindent(code, indent, "").getBytes(StandardCharsets.UTF_8));
            }
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                Log.log("Formatter timed out: " + cmd);
                return code;
            }
            if (process.exitValue() != 0) {
                Log.log("Formatter failed (" + cmd + "): " + new String(err.get(), StandardCharsets.UTF_8));
                return code;
            }
            return reindent(new String(out.get(), StandardCharsets.UTF_8), "", indent);
        } catch (Exception e) {
            Log.log("Unable to run formatter: " + cmd, e);
            return code;
        }
    }

    private static byte[] readAll(InputStream in) {
        try (in) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

    /**
     * The indentation every non-blank line starts with ("" when a line is not indented).
     */
    private static String commonIndent(String code) {
        String common = null;
        for (String line : code.split("\r?\n|\r")) {
            if (line.isBlank()) {
                continue;
            }
            String indent = line.substring(0, line.length() - line.stripLeading().length());
            while (common != null && !indent.startsWith(common)) {
                common = common.substring(0, common.length() - 1);
            }
            common = common == null ? indent : common;
        }
        return common == null ? "" : common;
    }

    /**
     * Each non-blank line with the prefix "from" replaced by "to".
     */
    private static String reindent(String code, String from, String to) {
        if (from.equals(to)) {
            return code;
        }
        StringBuilder buf = new StringBuilder();
        for (String line : code.split("(?<=\n)")) {
            buf.append(line.isBlank() ? line : to + line.substring(from.length()));
        }
        return buf.toString();
    }

    // pydevf ------------------------------------------------------------------------------------

    private static final int WS = 0, NL = 1, COMMENT = 2, STRING = 3, NAME = 4, NUMBER = 5, OP = 6;

    private static final String[] OPS = { "**=", "//=", ">>=", "<<=", "...", "!=", "==", "<=", ">=", "->", ":=",
            "**", "//", "<<", ">>", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "@=" };

    /**
     * Operators written with one space on each side (the arithmetic ones only when binary).
     */
    private static final Set<String> SPACED = new HashSet<>(Arrays.asList("==", "!=", "<", ">", "<=", ">=", "->",
            ":=", "+=", "-=", "*=", "/=", "//=", "%=", "**=", ">>=", "<<=", "&=", "|=", "^=", "@=", "+", "-", "*", "/",
            "//", "%", "**"));
    private static final Set<String> UNARY_CAPABLE = new HashSet<>(Arrays.asList("+", "-", "*", "**"));
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "as", "assert", "await",
            "del", "elif", "else", "except", "for", "from", "if", "import", "in", "is", "lambda", "not", "or",
            "raise", "return", "while", "with", "yield"));

    private static final class Token {
        final int kind;
        final String text;
        final String ws;
        final int depth;

        Token(int kind, String text, String ws, int depth) {
            this.kind = kind;
            this.text = text;
            this.ws = ws;
            this.depth = depth;
        }
    }

    /**
     * Splits the code in tokens, each with the white space before it (strings, comments and newlines
     * are tokens of their own, so a string's contents are never changed).
     */
    private static List<Token> tokenize(String code) {
        List<Token> ret = new ArrayList<>();
        int pos = 0;
        int depth = 0;
        int len = code.length();
        while (pos < len) {
            int wsStart = pos;
            while (pos < len && (code.charAt(pos) == ' ' || code.charAt(pos) == '\t' || code.charAt(pos) == '\f')) {
                pos++;
            }
            String ws = code.substring(wsStart, pos);
            if (pos >= len) {
                ret.add(new Token(WS, "", ws, depth));
                break;
            }
            char c = code.charAt(pos);
            int start = pos;
            int kind;
            if (c == '\r' || c == '\n') {
                pos += c == '\r' && pos + 1 < len && code.charAt(pos + 1) == '\n' ? 2 : 1;
                kind = NL;
            } else if (c == '#') {
                while (pos < len && code.charAt(pos) != '\n' && code.charAt(pos) != '\r') {
                    pos++;
                }
                kind = COMMENT;
            } else if (c == '\'' || c == '"' || (Character.isLetter(c) && stringPrefixEnd(code, pos) > pos)) {
                pos = stringEnd(code, stringPrefixEnd(code, pos));
                kind = STRING;
            } else if (Character.isJavaIdentifierStart(c)) {
                while (pos < len && Character.isJavaIdentifierPart(code.charAt(pos))) {
                    pos++;
                }
                kind = NAME;
            } else if (Character.isDigit(c) || (c == '.' && pos + 1 < len && Character.isDigit(code.charAt(pos + 1)))) {
                while (pos < len && (Character.isLetterOrDigit(code.charAt(pos)) || code.charAt(pos) == '.'
                        || code.charAt(pos) == '_' || ((code.charAt(pos) == '+' || code.charAt(pos) == '-')
                                && (code.charAt(pos - 1) == 'e' || code.charAt(pos - 1) == 'E')))) {
                    pos++;
                }
                kind = NUMBER;
            } else {
                pos++;
                for (String op : OPS) {
                    if (code.startsWith(op, start)) {
                        pos = start + op.length();
                        break;
                    }
                }
                kind = OP;
                if ("([{".indexOf(c) >= 0) {
                    depth++;
                } else if (")]}".indexOf(c) >= 0 && depth > 0) {
                    depth--;
                }
            }
            ret.add(new Token(kind, code.substring(start, pos), ws, depth));
        }
        return ret;
    }

    /**
     * The position of the quote after a string prefix (r, b, f, u, rb...) at pos, or pos.
     */
    private static int stringPrefixEnd(String code, int pos) {
        int p = pos;
        while (p < code.length() && p - pos < 2 && "rRbBuUfF".indexOf(code.charAt(p)) >= 0) {
            p++;
        }
        return p < code.length() && (code.charAt(p) == '\'' || code.charAt(p) == '"') ? p : pos;
    }

    /**
     * The position after the string literal whose quote is at pos (the end of the code or line when
     * it is not closed).
     */
    private static int stringEnd(String code, int pos) {
        char q = code.charAt(pos);
        boolean triple = code.startsWith("" + q + q + q, pos);
        int p = pos + (triple ? 3 : 1);
        while (p < code.length()) {
            char c = code.charAt(p);
            if (c == '\\') {
                p += 2;
            } else if (triple ? code.startsWith("" + q + q + q, p) : c == q) {
                return p + (triple ? 3 : 1);
            } else if (!triple && (c == '\n' || c == '\r')) {
                return p;
            } else {
                p++;
            }
        }
        return code.length();
    }

    static String formatPydevf(String code, boolean manageBlankLines) {
        StringBuilder buf = new StringBuilder();
        boolean lineStart = true;
        Token prev = null;
        Token prevPrev = null;
        for (Token t : tokenize(code)) {
            String ws = t.ws;
            if (t.kind == NL || t.kind == WS) {
                ws = "";
            } else if (!lineStart && t.kind != COMMENT) {
                ws = spacing(prevPrev, prev, t);
            }
            buf.append(ws).append(t.text);
            lineStart = t.kind == NL;
            prevPrev = prev;
            prev = t;
        }
        return manageBlankLines ? blankLines(buf.toString()) : buf.toString();
    }

    /**
     * The white space between prev and t on a line.
     */
    private static String spacing(Token prevPrev, Token prev, Token t) {
        if (t.kind == OP && t.text.equals(",")) {
            return "";
        }
        if (prev.kind == OP && prev.text.equals(",")) {
            return t.kind == OP && ")]}".contains(t.text) ? "" : " ";
        }
        return spaced(t, prev) || spaced(prev, prevPrev) ? " " : t.ws;
    }

    /**
     * Whether the operator token gets a space on each side: "=" outside brackets, the comparisons and
     * augmented assignments, and an arithmetic operator after an operand.
     */
    private static boolean spaced(Token t, Token before) {
        if (t.kind != OP || (t.text.equals("=") && t.depth > 0)) {
            return false;
        }
        if (t.text.equals("=") || (SPACED.contains(t.text) && !UNARY_CAPABLE.contains(t.text)
                && !t.text.equals("/") && !t.text.equals("//") && !t.text.equals("%"))) {
            return true;
        }
        if (!SPACED.contains(t.text) || (t.text.equals("**") && t.depth > 0)) {
            return false;
        }
        return before != null && (before.kind == NUMBER || before.kind == STRING
                || (before.kind == NAME && !KEYWORDS.contains(before.text))
                || (before.kind == OP && ")]}".contains(before.text)));
    }

    private static final int BLANK = 0, CODE = 1, COMMENT_LINE = 2, OTHER = 3;

    /**
     * Two blank lines around top-level classes and defs (before their decorators and comments), one
     * before a nested one that does not start its block, none between a decorator and its def, and
     * no more than two anywhere else.
     */
    private static String blankLines(String text) {
        String[] lines = text.split("(?<=\n)");
        int n = lines.length;
        int[] kind = new int[n];
        int[] indent = new int[n];
        String[] first = new String[n];
        Arrays.fill(kind, OTHER);
        int line = 0;
        boolean start = true;
        boolean seen = false;
        Token prev = null;
        for (Token t : tokenize(text)) {
            if (line >= n) {
                break;
            }
            if (t.kind == NL) {
                if (start && !seen) {
                    kind[line] = BLANK;
                }
                start = t.depth == 0 && (prev == null || !prev.text.equals("\\"));
                seen = false;
                line++;
            } else if (t.kind != WS) {
                if (start && !seen) {
                    kind[line] = t.kind == COMMENT ? COMMENT_LINE : CODE;
                    indent[line] = t.ws.length();
                    first[line] = t.text;
                }
                seen = true;
                if (t.kind == STRING) {
                    int nl = t.text.split("\n", -1).length - 1;
                    line += nl;
                    start = start && nl == 0;
                }
            }
            prev = t;
        }
        int[] desired = new int[n];
        Arrays.fill(desired, -1);
        int prevCode = -1;
        boolean topLevelDefLike = false;
        for (int i = 0; i < n; i++) {
            if (kind[i] != CODE) {
                continue;
            }
            boolean defLike = first[i].equals("def") || first[i].equals("class") || first[i].equals("@")
                    || (first[i].equals("async") && lines[i].trim().startsWith("async def"));
            if (prevCode >= 0) {
                int anchor = i;
                while (anchor > 0 && kind[anchor - 1] == COMMENT_LINE && indent[anchor - 1] == indent[i]) {
                    anchor--;
                }
                if (defLike && first[prevCode].equals("@") && indent[prevCode] == indent[i]) {
                    desired[i] = 0;
                } else if (defLike && indent[i] == 0) {
                    desired[anchor] = 2;
                } else if (defLike && indent[prevCode] >= indent[i]) {
                    desired[anchor] = 1;
                } else if (indent[i] == 0 && indent[prevCode] > 0 && topLevelDefLike) {
                    desired[anchor] = 2;
                }
            }
            if (indent[i] == 0) {
                topLevelDefLike = defLike;
            }
            prevCode = i;
        }
        String delim = text.contains("\r\n") ? "\r\n" : "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            int j = i;
            while (j < n && kind[j] == BLANK) {
                j++;
            }
            int want = j < n && desired[j] >= 0 ? desired[j] : Math.min(j - i, 2);
            for (int b = 0; b < want; b++) {
                out.append(delim);
            }
            if (j < n) {
                out.append(lines[j]);
            }
            i = j;
        }
        return out.toString();
    }
}

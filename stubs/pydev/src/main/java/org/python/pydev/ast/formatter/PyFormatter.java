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

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.formatter.FormatStd;
import org.python.pydev.core.log.Log;
import org.python.pydev.parser.PyTokenizer;
import org.python.pydev.parser.PyTokenizer.LogicalLine;
import org.python.pydev.parser.PyTokenizer.Tok;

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

    // pydevf: on the tokens of the code (so strings and comments are never changed).

    /**
     * Operators written with one space on each side (the arithmetic ones only after an operand).
     */
    private static final Set<String> SPACED = new HashSet<>(Arrays.asList("==", "!=", "<", ">", "<=", ">=", "->",
            ":=", "+=", "-=", "*=", "/=", "//=", "%=", "**=", ">>=", "<<=", "&=", "|=", "^=", "@="));
    private static final Set<String> ARITHMETIC = new HashSet<>(Arrays.asList("+", "-", "*", "/", "//", "%", "**"));
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "as", "assert", "await",
            "del", "elif", "else", "except", "for", "from", "if", "import", "in", "is", "lambda", "not", "or",
            "raise", "return", "while", "with", "yield"));

    /**
     * The code with one space after commas (none before) and around "=" outside brackets, the
     * comparisons, augmented assignments and binary arithmetic operators, without trailing white
     * space and, with manageBlankLines, with the blank lines around classes and defs of PEP 8. Code
     * that does not tokenize is left as it is.
     */
    static String formatPydevf(String code, boolean manageBlankLines) {
        PyTokenizer tokenizer = new PyTokenizer(code);
        if (tokenizer.error != null) {
            return code;
        }
        Document doc = new Document(code);
        StringBuilder buf = new StringBuilder();
        Set<Integer> inString = new HashSet<>();
        int copied = 0;
        int prevEnd = -1;
        Tok prev = null;
        Tok prevPrev = null;
        try {
            for (LogicalLine ll : tokenizer.lines) {
                for (Tok t : ll.toks) {
                    int start = doc.getLineOffset(t.line) + t.col;
                    String ws = prev == null || prevEnd > start ? null : code.substring(prevEnd, start);
                    if (ws != null && ws.matches("[ \\t\\f]*")) {
                        buf.append(code, copied, prevEnd).append(spacing(prevPrev, prev, t, ws));
                        copied = start;
                    }
                    int end = start + t.text.length();
                    int newlines = t.kind == PyTokenizer.STRING ? doc.getLineOfOffset(end) - t.line : 0;
                    for (int l = 0; l < newlines; l++) {
                        inString.add(t.line + l);
                    }
                    prevPrev = prev;
                    prev = t;
                    prevEnd = end;
                }
                prev = null;
            }
            buf.append(code.substring(copied));
            doc = new Document(buf.toString());
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < doc.getNumberOfLines() && doc.getLineLength(i) > 0; i++) {
                String delim = doc.getLineDelimiter(i) == null ? "" : doc.getLineDelimiter(i);
                String text = doc.get(doc.getLineOffset(i), doc.getLineLength(i) - delim.length());
                lines.add((inString.contains(i) ? text : text.stripTrailing()) + delim);
            }
            return manageBlankLines ? blankLines(lines, tokenizer.lines) : String.join("", lines);
        } catch (BadLocationException e) {
            Log.log(e);
            return code;
        }
    }

    /**
     * The white space between prev and t (on one line; ws is the one there now).
     */
    private static String spacing(Tok prevPrev, Tok prev, Tok t, String ws) {
        if (t.is(",")) {
            return "";
        }
        if (prev.is(",")) {
            return t.is(")") || t.is("]") || t.is("}") ? "" : " ";
        }
        return spaced(t, prev) || spaced(prev, prevPrev) ? " " : ws;
    }

    private static boolean spaced(Tok t, Tok before) {
        if (t.kind != PyTokenizer.OP) {
            return false;
        }
        if (t.text.equals("=") || SPACED.contains(t.text)) {
            return !t.text.equals("=") || t.depth == 0;
        }
        return ARITHMETIC.contains(t.text) && !(t.text.equals("**") && t.depth > 0) && before != null
                && (before.kind == PyTokenizer.NUMBER || before.kind == PyTokenizer.STRING
                        || (before.kind == PyTokenizer.NAME && !KEYWORDS.contains(before.text))
                        || before.is(")") || before.is("]") || before.is("}"));
    }

    private static final int OTHER = 0, BLANK = 1, CODE = 2, COMMENT = 3;

    /**
     * Two blank lines around top-level classes and defs (before their decorators and comments), one
     * before a nested one that does not start its block, none between a decorator and its def, and
     * no more than two anywhere else.
     */
    private static String blankLines(List<String> lines, List<LogicalLine> logicalLines) {
        int n = lines.size();
        int[] kind = new int[n];
        int[] indent = new int[n];
        boolean[] defLike = new boolean[n];
        boolean[] decorator = new boolean[n];
        for (LogicalLine ll : logicalLines) {
            int line = ll.first().line;
            kind[line] = CODE;
            indent[line] = ll.indent;
            decorator[line] = ll.first().is("@");
            defLike[line] = decorator[line] || ll.first().is("def") || ll.first().is("class")
                    || (ll.first().is("async") && ll.toks.size() > 1 && ll.toks.get(1).is("def"));
            for (int l = line + 1; l <= ll.lastLine && l < n; l++) {
                kind[l] = -1;
            }
        }
        for (int i = 0; i < n; i++) {
            String stripped = lines.get(i).strip();
            if (kind[i] == OTHER && (stripped.isEmpty() || stripped.startsWith("#"))) {
                kind[i] = stripped.isEmpty() ? BLANK : COMMENT;
                indent[i] = lines.get(i).length() - lines.get(i).stripLeading().length();
            }
        }
        int[] desired = new int[n];
        Arrays.fill(desired, -1);
        int prevCode = -1;
        boolean topLevelDefLike = false;
        for (int i = 0; i < n; i++) {
            if (kind[i] != CODE) {
                continue;
            }
            if (prevCode >= 0) {
                int anchor = i;
                while (anchor > 0 && kind[anchor - 1] == COMMENT && indent[anchor - 1] == indent[i]) {
                    anchor--;
                }
                if (defLike[i] && decorator[prevCode] && indent[prevCode] == indent[i]) {
                    desired[i] = 0;
                } else if (defLike[i] && (indent[i] == 0 || indent[prevCode] >= indent[i])) {
                    desired[anchor] = indent[i] == 0 ? 2 : 1;
                } else if (indent[i] == 0 && indent[prevCode] > 0 && topLevelDefLike) {
                    desired[anchor] = 2;
                }
            }
            topLevelDefLike = indent[i] == 0 ? defLike[i] : topLevelDefLike;
            prevCode = i;
        }
        String delim = !lines.isEmpty() && lines.get(0).endsWith("\r\n") ? "\r\n" : "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            int j = i;
            while (j < n && kind[j] == BLANK) {
                j++;
            }
            int want = j < n && desired[j] >= 0 ? desired[j] : Math.min(j - i, 2);
            out.append(delim.repeat(want));
            if (j < n) {
                out.append(lines.get(j));
            }
            i = j;
        }
        return out.toString();
    }
}

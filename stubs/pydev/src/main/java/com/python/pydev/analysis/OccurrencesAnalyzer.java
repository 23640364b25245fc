// Stand-in for the code model's code analysis: finds the unused imports and the undefined names of a
// module from its tokens. A name counts as defined when any scope of the module defines it (imports,
// class/def names, parameters, assignment/for/with/except targets, global declarations), so names
// are only reported when nothing in the module could give them.
package com.python.pydev.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IMarker;
import org.python.pydev.ast.analysis.messages.IMessage;
import org.python.pydev.ast.analysis.messages.Message;
import org.python.pydev.parser.PyTokenizer;
import org.python.pydev.parser.PyTokenizer.LogicalLine;
import org.python.pydev.parser.PyTokenizer.Tok;

/**
 * Tokenizes the source, splits each logical line into statements, and fills shared sets of defined
 * and used names; the messages are only worked out after every statement has been seen, so a use
 * may come before its definition. Unlike PyDev's analyzer, which works on the parsed AST with
 * scopes and resolves imports through the project and interpreter, this stub reports only unused
 * imports and undefined variables, and never reports unresolved imports or unused variables.
 */
public class OccurrencesAnalyzer {

    public static final int TYPE_UNUSED_IMPORT = 1;
    public static final int TYPE_UNDEFINED_VARIABLE = 3;

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(("False None True and as assert async "
            + "await break class continue def del elif else except finally for from global if import in is lambda "
            + "nonlocal not or pass raise return try while with yield").split(" ")));

    /**
     * A fixed list of builtins, whereas PyDev takes the builtins from the configured interpreter,
     * so a builtin missing here is reported as undefined.
     */
    private static final Set<String> BUILTINS = new HashSet<>(Arrays.asList(("ArithmeticError AssertionError "
            + "AttributeError BaseException BaseExceptionGroup BlockingIOError BrokenPipeError BufferError "
            + "BytesWarning ChildProcessError ConnectionAbortedError ConnectionError ConnectionRefusedError "
            + "ConnectionResetError DeprecationWarning EOFError Ellipsis EncodingWarning EnvironmentError Exception "
            + "ExceptionGroup FileExistsError FileNotFoundError FloatingPointError FutureWarning GeneratorExit "
            + "IOError ImportError ImportWarning IndentationError IndexError InterruptedError IsADirectoryError "
            + "KeyError KeyboardInterrupt LookupError MemoryError ModuleNotFoundError NameError NotADirectoryError "
            + "NotImplemented NotImplementedError OSError OverflowError PendingDeprecationWarning PermissionError "
            + "ProcessLookupError RecursionError ReferenceError ResourceWarning RuntimeError RuntimeWarning "
            + "StopAsyncIteration StopIteration SyntaxError SyntaxWarning SystemError SystemExit TabError "
            + "TimeoutError TypeError UnboundLocalError UnicodeDecodeError UnicodeEncodeError UnicodeError "
            + "UnicodeTranslateError UnicodeWarning UserWarning ValueError Warning WindowsError ZeroDivisionError "
            + "__build_class__ __debug__ __doc__ __import__ __loader__ __name__ __package__ __spec__ __file__ "
            + "__builtins__ __path__ __annotations__ __dict__ __module__ __qualname__ __class__ __cached__ abs "
            + "aiter all anext any ascii bin bool breakpoint bytearray bytes callable chr classmethod compile "
            + "complex copyright credits delattr dict dir divmod enumerate eval exec exit filter float format "
            + "frozenset getattr globals hasattr hash help hex id input int isinstance issubclass iter len license "
            + "list locals map max memoryview min next object oct open ord pow print property quit range repr "
            + "reversed round set setattr slice sorted staticmethod str sum super tuple type vars zip").split(" ")));

    private static final Set<String> BLOCK_KEYWORDS = new HashSet<>(Arrays.asList("class", "def", "if", "elif",
            "else", "for", "while", "try", "except", "finally", "with"));

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_]\\w*");
    private static final Pattern ANNOTATION_LIKE = Pattern.compile("[A-Za-z_][\\w.]*(\\[[\\w.\\[\\], |]*\\])?");

    private static final class Import {
        final String bound;
        final String rep;
        final Tok first;
        final Tok last;

        Import(String bound, String rep, Tok first, Tok last) {
            this.bound = bound;
            this.rep = rep;
            this.first = first;
            this.last = last;
        }
    }

    private final Set<String> defined = new HashSet<>();
    private final Set<String> used = new HashSet<>();
    private final List<Tok> uses = new ArrayList<>();
    private final List<Import> imports = new ArrayList<>();
    private boolean wildImport;

    /**
     * @param reportUnusedImports false for modules that exist to re-export names (__init__.py).
     * @return the findings (warnings), in the order of the source.
     */
    public static List<IMessage> analyze(String source, boolean reportUnusedImports) {
        OccurrencesAnalyzer analyzer = new OccurrencesAnalyzer();
        for (LogicalLine ll : new PyTokenizer(source).lines) {
            for (List<Tok> statement : splitStatements(ll.toks)) {
                analyzer.statement(statement);
            }
        }
        List<IMessage> ret = new ArrayList<>();
        if (reportUnusedImports) {
            for (Import imp : analyzer.imports) {
                if (!analyzer.used.contains(imp.bound)) {
                    ret.add(new Message(TYPE_UNUSED_IMPORT, IMarker.SEVERITY_WARNING, "Unused import: " + imp.rep,
                            imp.first.line, imp.first.col,
                            imp.last.line == imp.first.line ? imp.last.col + imp.last.text.length()
                                    : imp.first.col + imp.first.text.length()));
                }
            }
        }
        // Any wildcard import turns off every undefined-variable report for the module, because
        // the stub does not resolve what the star brings in, as PyDev does when it can find the
        // imported module.
        if (!analyzer.wildImport) {
            for (Tok tok : analyzer.uses) {
                if (!analyzer.defined.contains(tok.text) && !BUILTINS.contains(tok.text)) {
                    ret.add(new Message(TYPE_UNDEFINED_VARIABLE, IMarker.SEVERITY_WARNING,
                            "Undefined variable: " + tok.text, tok.line, tok.col, tok.col + tok.text.length()));
                }
            }
        }
        ret.sort((a, b) -> a.getStartLine(null) != b.getStartLine(null) ? a.getStartLine(null) - b.getStartLine(null)
                : a.getStartCol(null) - b.getStartCol(null));
        return ret;
    }

    /**
     * Splits a logical line at the top-level ';' and after the ':' of a block statement's header.
     */
    private static List<List<Tok>> splitStatements(List<Tok> toks) {
        List<List<Tok>> ret = new ArrayList<>();
        List<Tok> cur = new ArrayList<>();
        boolean lookForColon = false;
        int lambdas = 0;
        for (Tok t : toks) {
            if (cur.isEmpty()) {
                lookForColon = t.kind == PyTokenizer.NAME && (BLOCK_KEYWORDS.contains(t.text) || t.is("async")
                        || t.is("match") || t.is("case"));
                lambdas = 0;
            }
            if (t.depth == 0 && t.is(";")) {
                if (!cur.isEmpty()) {
                    ret.add(cur);
                }
                cur = new ArrayList<>();
                continue;
            }
            cur.add(t);
            if (lookForColon && t.depth == 0) {
                if (t.is("lambda")) {
                    lambdas++;
                } else if (t.is(":")) {
                    if (lambdas > 0) {
                        lambdas--;
                    } else {
                        ret.add(cur);
                        cur = new ArrayList<>();
                    }
                }
            }
        }
        if (!cur.isEmpty()) {
            ret.add(cur);
        }
        return ret;
    }

    /**
     * Whether a statement starting with match/case is a match statement or case clause (its
     * header ends with ':'), not a use of a name called so.
     */
    private static boolean isSoftKeywordStatement(List<Tok> s) {
        return s.size() > 2 && s.get(s.size() - 1).is(":") && !s.get(1).is("=") && !s.get(1).is(".")
                && !s.get(1).is(":");
    }

    private void statement(List<Tok> s) {
        Tok first = s.get(0);
        if (first.is("import")) {
            importStatement(s);
            return;
        }
        if (first.is("from") && s.size() > 1) {
            fromImportStatement(s);
            return;
        }
        if (first.is("global") || first.is("nonlocal")) {
            for (Tok t : s) {
                if (t.kind == PyTokenizer.NAME) {
                    defined.add(t.text);
                }
            }
            return;
        }
        Set<Tok> skip = new HashSet<>();
        int start = first.is("async") && s.size() > 1 ? 1 : 0;
        Tok kw = s.get(start);
        if ((kw.is("def") || kw.is("class")) && s.size() > start + 1) {
            Tok name = s.get(start + 1);
            defined.add(name.text);
            skip.add(name);
            if (kw.is("def") && s.size() > start + 2 && s.get(start + 2).is("(")) {
                parameters(s, start + 3, kw.depth + 1, false, skip);
            }
        } else if (first.is("match") && isSoftKeywordStatement(s)) {
            skip.add(first);
        } else if (first.is("case") && isSoftKeywordStatement(s)) {
            skip.add(first);
            // A match case: the pattern captures names (dotted values and class patterns are uses).
            for (int i = 1; i < s.size(); i++) {
                Tok t = s.get(i);
                if (t.kind == PyTokenizer.NAME && !KEYWORDS.contains(t.text) && !s.get(i - 1).is(".")
                        && !(i + 1 < s.size() && (s.get(i + 1).is(".") || s.get(i + 1).is("(")))) {
                    defined.add(t.text);
                    skip.add(t);
                }
            }
        } else if (s.size() > 1 && first.kind == PyTokenizer.NAME && s.get(1).is(":")) {
            // An annotated assignment.
            defined.add(first.text);
            skip.add(first);
        }
        // The targets of assignments: the names before the last top-level '='.
        int lastAssign = -1;
        for (int i = 0; i < s.size(); i++) {
            if (s.get(i).depth == first.depth && s.get(i).is("=")) {
                lastAssign = i;
            }
        }
        for (int i = 0; i < lastAssign; i++) {
            Tok t = s.get(i);
            if (t.kind == PyTokenizer.NAME && (i == 0 || !s.get(i - 1).is(".")) && !(i + 1 < s.size()
                    && (s.get(i + 1).is(".") || s.get(i + 1).is("[") || s.get(i + 1).is("(")))) {
                defined.add(t.text);
                skip.add(t);
            }
        }
        boolean allStrings = first.is("__all__");
        for (int i = 0; i < s.size(); i++) {
            Tok t = s.get(i);
            Tok prev = i > 0 ? s.get(i - 1) : null;
            Tok next = i + 1 < s.size() ? s.get(i + 1) : null;
            if (t.kind == PyTokenizer.STRING) {
                stringUses(t, allStrings);
                continue;
            }
            if (t.kind != PyTokenizer.NAME) {
                continue;
            }
            if (t.is("for")) {
                // for/comprehension targets: the names up to the matching 'in'.
                for (int j = i + 1; j < s.size() && !(s.get(j).is("in") && s.get(j).depth == t.depth); j++) {
                    if (s.get(j).kind == PyTokenizer.NAME && !s.get(j - 1).is(".")) {
                        defined.add(s.get(j).text);
                        skip.add(s.get(j));
                    }
                }
            } else if (t.is("as") && next != null && next.kind == PyTokenizer.NAME) {
                defined.add(next.text);
                skip.add(next);
            } else if (t.is("lambda")) {
                parameters(s, i + 1, t.depth, true, skip);
            } else if (next != null && next.is(":=")) {
                defined.add(t.text);
                skip.add(t);
            }
            if (skip.contains(t) || KEYWORDS.contains(t.text) || (prev != null && prev.is("."))) {
                continue;
            }
            if (t.depth > 0 && next != null && next.is("=") && prev != null && (prev.is("(") || prev.is(","))) {
                continue; // a keyword argument
            }
            used.add(t.text);
            uses.add(t);
        }
    }

    /**
     * The parameters of a def (from just after its '(') or of a lambda (up to its ':'): the names
     * right after '(', ',', '*', '**' or 'lambda' at the given depth.
     */
    private void parameters(List<Tok> s, int from, int depth, boolean lambda, Set<Tok> skip) {
        for (int i = from; i < s.size(); i++) {
            Tok t = s.get(i);
            if (t.depth < depth || (lambda && t.depth == depth && t.is(":"))) {
                break;
            }
            if (t.kind == PyTokenizer.NAME && t.depth == depth) {
                Tok prev = s.get(i - 1);
                if (prev.is("(") || prev.is(",") || prev.is("*") || prev.is("**") || prev.is("lambda")) {
                    defined.add(t.text);
                    skip.add(t);
                }
            }
        }
    }

    /**
     * Names inside f-string fields, in __all__ and in string annotations count as used.
     */
    private void stringUses(Tok t, boolean allStrings) {
        String text = t.text;
        int q = 0;
        while (q < text.length() && text.charAt(q) != '\'' && text.charAt(q) != '"') {
            q++;
        }
        String prefix = text.substring(0, q).toLowerCase();
        String content = text.substring(q).replaceAll("^('''|\"\"\"|'|\")|('''|\"\"\"|'|\")$", "");
        if (prefix.contains("f")) {
            Matcher fields = Pattern.compile("\\{([^{}]*)\\}").matcher(content);
            while (fields.find()) {
                addIdentifiers(fields.group(1));
            }
        } else if (allStrings || ANNOTATION_LIKE.matcher(content.trim()).matches()) {
            addIdentifiers(content);
        }
    }

    private void addIdentifiers(String text) {
        Matcher m = IDENTIFIER.matcher(text);
        while (m.find()) {
            if (m.start() == 0 || text.charAt(m.start() - 1) != '.') {
                used.add(m.group());
            }
        }
    }

    /**
     * import a.b.c [as x], ...
     */
    private void importStatement(List<Tok> s) {
        int i = 1;
        while (i < s.size()) {
            int begin = i;
            StringBuilder dotted = new StringBuilder();
            while (i < s.size() && !s.get(i).is(",") && !s.get(i).is("as")) {
                dotted.append(s.get(i).text);
                i++;
            }
            if (begin == i) {
                i++;
                continue;
            }
            Tok firstTok = s.get(begin);
            Tok lastTok = s.get(i - 1);
            String bound = firstTok.text;
            String rep = dotted.toString();
            if (i + 1 < s.size() && s.get(i).is("as")) {
                bound = s.get(i + 1).text;
                rep = bound;
                firstTok = s.get(i + 1);
                lastTok = firstTok;
                i += 2;
            }
            defined.add(bound);
            imports.add(new Import(bound, rep, firstTok, lastTok));
            i++; // the ','
        }
    }

    /**
     * from module import a [as x], ... (from __future__ imports are not names).
     */
    private void fromImportStatement(List<Tok> s) {
        int i = 1;
        StringBuilder module = new StringBuilder();
        while (i < s.size() && !s.get(i).is("import")) {
            module.append(s.get(i).text);
            i++;
        }
        boolean future = module.toString().equals("__future__");
        for (i++; i < s.size(); i++) {
            Tok t = s.get(i);
            if (t.is("*")) {
                wildImport = true;
            } else if (t.kind == PyTokenizer.NAME && !t.is("as")) {
                Tok boundTok = t;
                if (i + 2 < s.size() && s.get(i + 1).is("as")) {
                    boundTok = s.get(i + 2);
                    i += 2;
                }
                defined.add(boundTok.text);
                if (!future) {
                    imports.add(new Import(boundTok.text, boundTok.text, boundTok, boundTok));
                }
            }
        }
    }
}

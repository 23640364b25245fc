// Part of the stand-in for the code model's completion engine: the names a python source defines,
// by scope, read from its logical lines (classes and defs with their parameters and docstrings,
// assignments, imports, for/with/except targets, the self attributes of a class), and the scopes
// open at a cursor.
package org.python.pydev.ast.codecompletion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.python.pydev.core.IToken;
import org.python.pydev.parser.PyTokenizer;
import org.python.pydev.parser.PyTokenizer.LogicalLine;
import org.python.pydev.parser.PyTokenizer.Tok;

public final class CompletionScopes {

    /**
     * The token types of the names (IToken.getType).
     */
    public static final int IMPORT = 0;
    public static final int CLASS = 1;
    public static final int FUNCTION = 2;
    public static final int ATTR = 3;
    public static final int PARAM = 5;
    public static final int LOCAL = 9;

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "as", "assert", "async", "await",
            "break", "class", "continue", "def", "del", "elif", "else", "except", "finally", "for", "from", "global",
            "if", "import", "in", "is", "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while",
            "with", "yield"));

    /**
     * A name defined in source.
     */
    public static final class Name implements IToken {
        public final String name;
        public final int type;
        /**
         * For an imported name: the absolute dotted name it stands for (e.g. "pkg.mod.f").
         */
        public final String module;
        /**
         * The parameters of a def (without the self/cls of a method) or of a class's __init__; null
         * for other names and for a class without __init__.
         */
        public List<String> params;
        public String docStr;
        /**
         * The body of a class or def.
         */
        public Scope scope;

        Name(String name, int type, String module) {
            this.name = name;
            this.type = type;
            this.module = module;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public String getDocStr() {
            return docStr;
        }
    }

    /**
     * The module, or the body of a class or def.
     */
    public static final class Scope {
        public final Scope parent;
        public final boolean isClass;
        public final int indent;
        public final Map<String, Name> names = new LinkedHashMap<>();
        /**
         * For a class: the attributes its methods set on self.
         */
        public final Map<String, Name> selfAttrs = new LinkedHashMap<>();
        Name owner;
        /**
         * For a method: its first parameter.
         */
        String selfName;

        Scope(Scope parent, boolean isClass, int indent) {
            this.parent = parent;
            this.isClass = isClass;
            this.indent = indent;
        }
    }

    public final Scope module = new Scope(null, false, -1);
    /**
     * The scopes open at the cursor, the module first.
     */
    public final List<Scope> atCursor = new ArrayList<>();
    private final String moduleName;

    /**
     * @param moduleName the dotted name of the module (for relative imports), or null.
     * @param cursorLine the 0-based line of the cursor, whose contents are left out (-1 for none).
     * @param cursorIndent the indentation width of the cursor's line (tabs to multiples of 8).
     */
    public CompletionScopes(String source, String moduleName, int cursorLine, int cursorIndent) {
        this.moduleName = moduleName;
        if (cursorLine >= 0) {
            source = blankLine(source, cursorLine);
        }
        List<LogicalLine> lines = new PyTokenizer(source).lines;
        List<Scope> stack = new ArrayList<>();
        stack.add(module);
        boolean cursorDone = cursorLine < 0;
        for (int i = 0; i < lines.size(); i++) {
            LogicalLine ll = lines.get(i);
            if (!cursorDone && ll.lastLine >= cursorLine) {
                snapshot(stack, ll.first().line < cursorLine ? ll.indent : cursorIndent);
                cursorDone = true;
            }
            while (stack.size() > 1 && stack.get(stack.size() - 1).indent >= ll.indent) {
                stack.remove(stack.size() - 1);
            }
            Scope opened = handle(ll, stack.get(stack.size() - 1), i + 1 < lines.size() ? lines.get(i + 1) : null);
            if (opened != null) {
                stack.add(opened);
            }
        }
        if (!cursorDone) {
            snapshot(stack, cursorIndent);
        }
    }

    private void snapshot(List<Scope> stack, int indent) {
        atCursor.addAll(stack);
        while (atCursor.size() > 1 && atCursor.get(atCursor.size() - 1).indent >= indent) {
            atCursor.remove(atCursor.size() - 1);
        }
    }

    private static String blankLine(String source, int line) {
        int start = 0;
        for (int l = 0; l < line; l++) {
            int nl = source.indexOf('\n', start);
            if (nl < 0) {
                return source;
            }
            start = nl + 1;
        }
        int end = start;
        while (end < source.length() && source.charAt(end) != '\n' && source.charAt(end) != '\r') {
            end++;
        }
        return source.substring(0, start) + source.substring(end);
    }

    /**
     * The names visible at the cursor: those of the innermost scope, then of the enclosing defs
     * and the module (the bodies of enclosing classes are not seen from their methods).
     */
    public Map<String, Name> visibleAtCursor() {
        Map<String, Name> ret = new LinkedHashMap<>();
        for (int i = atCursor.size() - 1; i >= 0; i--) {
            Scope s = atCursor.get(i);
            if (!s.isClass || i == atCursor.size() - 1) {
                s.names.forEach(ret::putIfAbsent);
            }
        }
        return ret;
    }

    /**
     * The class whose method has the given first parameter at the cursor (e.g. self), or null.
     */
    public Scope classOfSelf(String selfName) {
        for (int i = atCursor.size() - 1; i > 0; i--) {
            Scope s = atCursor.get(i);
            if (!s.isClass && selfName.equals(s.selfName) && s.parent.isClass) {
                return s.parent;
            }
        }
        return null;
    }

    /**
     * Adds the names the logical line defines to the scope; answers the scope a class or def opens.
     */
    private Scope handle(LogicalLine ll, Scope cur, LogicalLine next) {
        List<Tok> t = ll.toks;
        int k = t.get(0).is("async") && t.size() > 1 ? 1 : 0;
        Tok first = t.get(k);
        if ((first.is("def") || first.is("class")) && t.size() > k + 1 && t.get(k + 1).kind == PyTokenizer.NAME) {
            boolean isClass = first.is("class");
            Name n = new Name(t.get(k + 1).text, isClass ? CLASS : FUNCTION, null);
            Scope s = new Scope(cur, isClass, ll.indent);
            s.owner = n;
            n.scope = s;
            n.docStr = docstring(ll, next);
            if (!isClass) {
                List<String> params = params(t, k + 2);
                for (String p : params) {
                    String bare = p.replace("*", "");
                    s.names.put(bare, new Name(bare, PARAM, null));
                }
                if (cur.isClass && !params.isEmpty() && (params.get(0).equals("self") || params.get(0).equals("cls"))) {
                    s.selfName = params.get(0);
                    params = params.subList(1, params.size());
                }
                n.params = params;
                if (cur.isClass && n.name.equals("__init__") && cur.owner != null) {
                    cur.owner.params = params;
                }
            }
            cur.names.put(n.name, n);
            return s;
        }
        if (first.is("import")) {
            for (List<Tok> seg : split(t, k + 1, t.size())) {
                String dotted = dotted(seg);
                if (dotted.isEmpty()) {
                    continue;
                }
                String alias = alias(seg);
                add(cur, alias != null ? new Name(alias, IMPORT, dotted)
                        : new Name(dotted.split("\\.")[0], IMPORT, dotted.split("\\.")[0]));
            }
        } else if (first.is("from")) {
            int imp = k + 1;
            while (imp < t.size() && !t.get(imp).is("import")) {
                imp++;
            }
            String from = absolute(dotted(t.subList(k + 1, imp)));
            if (from != null) {
                for (List<Tok> seg : split(t, imp + 1, t.size())) {
                    String name = dotted(seg);
                    if (!name.isEmpty()) {
                        String alias = alias(seg);
                        add(cur, new Name(alias != null ? alias : name, IMPORT,
                                from.isEmpty() ? name : from + "." + name));
                    }
                }
            }
        } else if (first.is("for")) {
            for (int j = k + 1; j < t.size() && !t.get(j).is("in"); j++) {
                addTarget(cur, t.get(j));
            }
        } else if (first.is("with") || first.is("except")) {
            for (int j = k + 1; j + 1 < t.size(); j++) {
                if (t.get(j).is("as")) {
                    addTarget(cur, t.get(j + 1));
                }
            }
        } else {
            assignment(cur, t);
        }
        return null;
    }

    private void assignment(Scope cur, List<Tok> t) {
        int start = 0;
        for (int j = 0; j < t.size(); j++) {
            Tok tok = t.get(j);
            boolean annotated = j == 1 && tok.is(":") && t.get(0).kind == PyTokenizer.NAME;
            if ((tok.is("=") && tok.depth == 0) || annotated) {
                target(cur, t, start, j);
                if (annotated) {
                    return;
                }
                start = j + 1;
            }
        }
    }

    /**
     * The names assigned by the target t[from..to), when it is plain names, tuples or self.NAME.
     */
    private void target(Scope cur, List<Tok> t, int from, int to) {
        for (int j = from; j < to; j++) {
            Tok tok = t.get(j);
            if (tok.kind == PyTokenizer.NAME ? KEYWORDS.contains(tok.text) : !"()[],.*".contains(tok.text)) {
                return;
            }
        }
        for (int j = from; j < to; j++) {
            Tok tok = t.get(j);
            boolean afterDot = j > from && t.get(j - 1).is(".");
            boolean beforeDotOrIndex = j + 1 < to && (t.get(j + 1).is(".") || t.get(j + 1).is("["));
            if (tok.kind != PyTokenizer.NAME || afterDot) {
                continue;
            }
            if (!beforeDotOrIndex) {
                addTarget(cur, tok);
            } else if (tok.text.equals(cur.selfName) && j + 2 < to && t.get(j + 1).is(".")
                    && t.get(j + 2).kind == PyTokenizer.NAME && (j + 3 == to || t.get(j + 3).is(","))) {
                cur.parent.selfAttrs.putIfAbsent(t.get(j + 2).text, new Name(t.get(j + 2).text, ATTR, null));
            }
        }
    }

    private void addTarget(Scope cur, Tok tok) {
        if (tok.kind == PyTokenizer.NAME && !KEYWORDS.contains(tok.text)) {
            add(cur, new Name(tok.text, cur.parent == null || cur.isClass ? ATTR : LOCAL, null));
        }
    }

    private static void add(Scope cur, Name n) {
        cur.names.putIfAbsent(n.name, n);
    }

    /**
     * The absolute name of a from-import's module ("" for "from . import x" in a top-level module),
     * or null when a relative one goes above the top.
     */
    private String absolute(String from) {
        int dots = 0;
        while (dots < from.length() && from.charAt(dots) == '.') {
            dots++;
        }
        if (dots == 0) {
            return from;
        }
        List<String> parts = new ArrayList<>(
                moduleName == null ? List.of() : Arrays.asList(moduleName.split("\\.")));
        for (int i = 0; i < dots; i++) {
            if (parts.isEmpty()) {
                return dots == 1 && i == 0 ? from.substring(dots) : null;
            }
            parts.remove(parts.size() - 1);
        }
        String rest = from.substring(dots);
        String base = String.join(".", parts);
        return base.isEmpty() ? rest : rest.isEmpty() ? base : base + "." + rest;
    }

    /**
     * The parameters between the parentheses starting at t[open]: "*args" and "**kwargs" keep their
     * stars; a bare "*" or "/" is left out.
     */
    private static List<String> params(List<Tok> t, int open) {
        List<String> ret = new ArrayList<>();
        if (open >= t.size() || !t.get(open).is("(")) {
            return ret;
        }
        int depth = t.get(open).depth + 1;
        boolean expectName = true;
        String stars = "";
        for (int j = open + 1; j < t.size() && !(t.get(j).is(")") && t.get(j).depth == depth - 1); j++) {
            Tok tok = t.get(j);
            if (tok.depth != depth) {
                continue;
            }
            if (tok.is(",")) {
                expectName = true;
                stars = "";
            } else if (expectName && (tok.is("*") || tok.is("**"))) {
                stars = tok.text;
            } else if (expectName && tok.kind == PyTokenizer.NAME) {
                ret.add(stars + tok.text);
                expectName = false;
            } else {
                expectName = false;
            }
        }
        return ret;
    }

    /**
     * The text of the string that is the first statement of the body, without its quotes.
     */
    private static String docstring(LogicalLine def, LogicalLine next) {
        if (next == null || next.indent <= def.indent || next.toks.size() != 1
                || next.first().kind != PyTokenizer.STRING) {
            return null;
        }
        String s = next.first().text;
        int q = 0;
        while (q < s.length() && s.charAt(q) != '\'' && s.charAt(q) != '"') {
            q++;
        }
        int quotes = s.startsWith(s.substring(q, q + 1).repeat(3), q) && s.length() - q >= 6 ? 3 : 1;
        return s.substring(q + quotes, s.length() - quotes).strip();
    }

    /**
     * The tokens from..to split at the commas outside brackets (parentheses left out).
     */
    private static List<List<Tok>> split(List<Tok> t, int from, int to) {
        List<List<Tok>> ret = new ArrayList<>();
        List<Tok> cur = new ArrayList<>();
        for (int j = from; j < to; j++) {
            Tok tok = t.get(j);
            if (tok.is(",")) {
                ret.add(cur);
                cur = new ArrayList<>();
            } else if (!tok.is("(") && !tok.is(")")) {
                cur.add(tok);
            }
        }
        ret.add(cur);
        return ret;
    }

    /**
     * The dotted name at the start of the tokens (up to "as").
     */
    private static String dotted(List<Tok> seg) {
        StringBuilder buf = new StringBuilder();
        for (Tok tok : seg) {
            if (tok.is("as") || !(tok.kind == PyTokenizer.NAME || tok.is(".") || tok.is("..."))) {
                break;
            }
            buf.append(tok.text);
        }
        return buf.toString();
    }

    private static String alias(List<Tok> seg) {
        for (int j = 0; j + 1 < seg.size(); j++) {
            if (seg.get(j).is("as")) {
                return seg.get(j + 1).text;
            }
        }
        return null;
    }
}

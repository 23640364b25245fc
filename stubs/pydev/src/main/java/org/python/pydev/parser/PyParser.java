// Stand-in for the code model's python parser: reads the class/def structure of a module by
// indentation and finds plain syntax errors (unbalanced brackets, unterminated strings, a missing
// colon after a block statement, bad indentation).
package org.python.pydev.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.python.pydev.parser.PyTokenizer.LogicalLine;
import org.python.pydev.parser.PyTokenizer.Tok;
import org.python.pydev.parser.jython.ParseException;
import org.python.pydev.parser.jython.ast.ClassDef;
import org.python.pydev.parser.jython.ast.FunctionDef;
import org.python.pydev.parser.jython.ast.Module;
import org.python.pydev.parser.jython.ast.NameTok;
import org.python.pydev.parser.jython.ast.stmtType;
import org.python.pydev.shared_core.model.ErrorDescription;

public class PyParser {

    /**
     * The result of a parse: the module (always built, also when there is an error) and the first
     * syntax error found (or null).
     */
    public static final class ParseOutput {
        public final Module ast;
        public final Throwable error;

        public ParseOutput(Module ast, Throwable error) {
            this.ast = ast;
            this.error = error;
        }
    }

    private static final Set<String> BLOCK_KEYWORDS = new HashSet<>(Arrays.asList("class", "def", "if", "elif",
            "else", "for", "while", "try", "except", "finally", "with"));

    private static final class Open {
        final int indent;
        final stmtType node;
        final List<stmtType> body = new ArrayList<>();

        Open(int indent, stmtType node) {
            this.indent = indent;
            this.node = node;
        }
    }

    public static ParseOutput parse(String source) {
        PyTokenizer tokenizer = new PyTokenizer(source);
        ParseException error = tokenizer.error;
        Module module = new Module();
        module.beginLine = 1;
        module.beginColumn = 1;

        List<Open> open = new ArrayList<>();
        open.add(new Open(-1, null));
        List<Integer> indents = new ArrayList<>();
        indents.add(0);
        LogicalLine prev = null;
        boolean prevOpensBlock = false;

        // Only indentation, block colons and def/class names are checked here, so a line such as
        // "x = = 1" parses without error, unlike PyDev's grammar-based parser, which reports any
        // syntax error.
        for (LogicalLine ll : tokenizer.lines) {
            Tok first = ll.first();
            if (error == null) {
                int top = indents.get(indents.size() - 1);
                if (prevOpensBlock && ll.indent <= prev.indent) {
                    error = new ParseException("expected an indented block", first.line + 1, first.col + 1,
                            first.col + 1 + first.text.length());
                } else if (ll.indent > top) {
                    if (!prevOpensBlock) {
                        error = new ParseException("unexpected indent", first.line + 1, first.col + 1,
                                first.col + 1 + first.text.length());
                    } else {
                        indents.add(ll.indent);
                    }
                } else {
                    while (ll.indent < indents.get(indents.size() - 1)) {
                        indents.remove(indents.size() - 1);
                    }
                    if (ll.indent != indents.get(indents.size() - 1)) {
                        error = new ParseException("unindent does not match any outer indentation level",
                                first.line + 1, first.col + 1, first.col + 1 + first.text.length());
                    }
                }
            }
            // Close the class/def statements this line is not inside of.
            while (open.size() > 1 && ll.indent <= open.get(open.size() - 1).indent) {
                close(open);
            }
            // A decorator line holds no statement of its own.
            int i = first.is("@") ? ll.toks.size() : 0;
            if (i < ll.toks.size()) {
                Tok kw = ll.toks.get(i);
                if (kw.is("async") && i + 1 < ll.toks.size()) {
                    i++;
                }
                Tok keyword = ll.toks.get(i);
                // Only def and class statements become nodes here, so module and class bodies hold
                // nothing else, whereas PyDev's grammar-based parser builds nodes for every
                // statement and expression.
                if (keyword.kind == PyTokenizer.NAME && BLOCK_KEYWORDS.contains(keyword.text)) {
                    int colon = findBlockColon(ll, i);
                    if (colon < 0) {
                        if (error == null) {
                            Tok last = ll.toks.get(ll.toks.size() - 1);
                            int endCol = last.col + last.text.length();
                            error = new ParseException("expected ':'", last.line + 1, endCol + 1, endCol + 2);
                        }
                    }
                    if ((keyword.is("def") || keyword.is("class")) && i + 1 < ll.toks.size()) {
                        Tok name = ll.toks.get(i + 1);
                        if (name.kind != PyTokenizer.NAME) {
                            if (error == null) {
                                error = new ParseException("invalid syntax", name.line + 1, name.col + 1,
                                        name.col + 1 + name.text.length());
                            }
                        } else {
                            stmtType node;
                            NameTok nameTok = new NameTok(name.text, name.line + 1, name.col + 1);
                            if (keyword.is("def")) {
                                FunctionDef def = new FunctionDef();
                                def.name = nameTok;
                                node = def;
                            } else {
                                ClassDef def = new ClassDef();
                                def.name = nameTok;
                                node = def;
                            }
                            // The statement starts where its name does (callers take the
                            // name's range from it).
                            node.beginLine = nameTok.beginLine;
                            node.beginColumn = nameTok.beginColumn;
                            node.endLine = ll.lastLine + 1;
                            open.get(open.size() - 1).body.add(node);
                            open.add(new Open(ll.indent, node));
                        }
                    }
                }
            }
            // A line ending with a top-level ':' opens a block (match/case too).
            Tok lastTok = ll.toks.get(ll.toks.size() - 1);
            prevOpensBlock = lastTok.is(":") && lastTok.depth == 0;
            for (Open o : open) {
                if (o.node != null) {
                    o.node.endLine = ll.lastLine + 1;
                }
            }
            prev = ll;
        }
        if (error == null && prevOpensBlock) {
            Tok last = prev.toks.get(prev.toks.size() - 1);
            error = new ParseException("expected an indented block", last.line + 1, last.col + 1, last.col + 2);
        }
        while (open.size() > 1) {
            close(open);
        }
        module.body = open.get(0).body.toArray(new stmtType[0]);
        return new ParseOutput(module, error);
    }

    private static void close(List<Open> open) {
        Open o = open.remove(open.size() - 1);
        o.node.body = o.body.toArray(new stmtType[0]);
    }

    /**
     * @return the index of the ':' that ends the header of the block statement whose keyword is at
     * index i (else/try/finally need it right after the keyword), or -1 when there is none.
     */
    private static int findBlockColon(LogicalLine ll, int i) {
        Tok keyword = ll.toks.get(i);
        List<Tok> toks = ll.toks;
        if (keyword.is("else") || keyword.is("try") || keyword.is("finally")) {
            return i + 1 < toks.size() && toks.get(i + 1).is(":") ? i + 1 : -1;
        }
        int lambdas = 0;
        for (int j = i + 1; j < toks.size(); j++) {
            Tok t = toks.get(j);
            if (t.depth != keyword.depth) {
                continue;
            }
            if (t.is("lambda")) {
                lambdas++;
            } else if (t.is(":")) {
                if (lambdas == 0) {
                    return j;
                }
                lambdas--;
            }
        }
        return -1;
    }

    /**
     * Describes a parse error (a ParseException) for the document: the message, its 1-based line
     * and the document offsets where it starts and ends.
     */
    public static ErrorDescription createErrorDesc(Throwable error, IDocument doc) {
        if (!(error instanceof ParseException)) {
            return new ErrorDescription(String.valueOf(error.getMessage()), 1, 0, 0);
        }
        ParseException e = (ParseException) error;
        try {
            int line = Math.min(e.line, doc.getNumberOfLines());
            IRegion region = doc.getLineInformation(line - 1);
            int start = region.getOffset() + Math.min(e.column - 1, region.getLength());
            int end = region.getOffset() + Math.min(e.endColumn - 1, region.getLength());
            return new ErrorDescription(e.getMessage(), line, start, Math.max(start, end));
        } catch (BadLocationException e1) {
            return new ErrorDescription(e.getMessage(), e.line, 0, 0);
        }
    }
}

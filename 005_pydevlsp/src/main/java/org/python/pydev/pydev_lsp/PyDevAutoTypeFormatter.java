/*
 * Turns PyDev's auto-edit rules into LSP text edits for a character the client just typed. Each
 * public method builds a one-character DocCmd at the given offset, runs it through
 * PyAutoIndentStrategy with the indent preferences, and maps the outcome to edits: an open paren
 * may gain a cls or self parameter and a colon, while a space or colon may strip leading
 * indentation from the current line. An empty list means no change.
 */
package org.python.pydev.pydev_lsp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.python.pydev.core.IIndentPrefs;
import org.python.pydev.core.autoedit.PyAutoIndentStrategy;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.shared_core.structure.Tuple;
import org.python.pydev.shared_core.utils.DocCmd;
import org.python.pydev.shared_core.utils.IDocumentCommand;

public class PyDevAutoTypeFormatter {

    private IIndentPrefs prefs;

    public PyDevAutoTypeFormatter(IIndentPrefs prefs) {
        this.prefs = prefs;
    }

    private TextEdit createWordTextEdit(String word, Position position) {
        Position start = position;
        // Start equals end, so the edit inserts the word at the position without replacing any
        // text.
        Position end = new Position(start.getLine(), start.getCharacter());
        Range range = new Range(start, end);
        return new TextEdit(range, word);
    }

    private TextEdit createColonTextEdit(Position position) {
        // Zero-width insertion one character right of the given position; alongside a word edit,
        // both use coordinates of the unedited document, as LSP edit arrays do.
        Position start = new Position(position.getLine(), position.getCharacter() + 1);
        Position end = start;
        Range range = new Range(start, end);
        return new TextEdit(range, ":");
    }

    private List<? extends TextEdit> createAutoDedentTextEdit(IDocument document, IDocumentCommand command,
            Tuple<String, Integer> autoDedent) {
        // Null means no dedent rule matched and a count of zero or less means nothing to remove;
        // both give no edits.
        if (autoDedent == null || autoDedent.o2 <= 0) {
            return Collections.emptyList();
        }
        PySelection ps = new PySelection(document, command.getOffset());
        Position start = new Position(ps.getLineOfOffset(), 0);
        // o2 is how many leading characters to delete: for example 4 gives a range from column 0
        // to 4 on the command's line, replaced by "", removing four spaces.
        Position end = new Position(ps.getLineOfOffset(), autoDedent.o2);
        // remove autoDedent chars from beginning of line
        Range range = new Range(start, end);
        TextEdit textEdit = new TextEdit(range, "");
        return Arrays.asList(textEdit);
    }

    /**
     * pass in the position of the open parens
     */
    public List<? extends TextEdit> autoFormatOnOpenParens(IDocument document, int offset, Position position)
            throws BadLocationException {
        if (!prefs.getAutoParentesis()) {
            return Collections.emptyList();
        }

        // Keeps offset-1 and offset+1 inside the document so the two-character read cannot throw;
        // in "f()" (length 3) only offsets 1 and 2 pass.
        if (offset <= 0 || offset >= document.getLength()) {
            // edge condition that shouldn't happen
            return Collections.emptyList();
        }
        // The character before offset must be the open paren and the one at offset the close paren
        // of an empty pair.
        if (!document.get(offset - 1, 2).equals("()")) {
            // only care when parens are empty
            return Collections.emptyList();
        }
        int commandOffset = offset;
        PySelection ps = new PySelection(document, offset);

        IDocumentCommand command = new DocCmd(commandOffset, 0, "(");
        // customizeParenthesis2 rewrites the command text in place; the checks below map each
        // recognised result to edits.
        PyAutoIndentStrategy.customizeParenthesis2(command, false, prefs, ps);

        if (command.getText().equals("():")) {
            return Arrays.asList(createColonTextEdit(position));
        }
        if (command.getText().equals("(cls):")) {
            return Arrays.asList(createWordTextEdit("cls", position), createColonTextEdit(position));
        }
        if (command.getText().equals("(self):")) {
            return Arrays.asList(createWordTextEdit("self", position), createColonTextEdit(position));
        }
        if (command.getText().equals("()") || command.getText().equals("(")) {
            return Collections.emptyList();
        }
        // Any other text is logged and dropped, so only the three known shapes produce edits.
        LSPLog.logError(
                "PyAutoIndentStrategy.customizeParenthesis2 returned unexpected text: " + command.getText());
        return Collections.emptyList();
    }

    /**
     * pass in the position of the space
     */
    public List<? extends TextEdit> autoFormatOnSpace(IDocument document, int offset, Position position)
            throws BadLocationException {
        IDocumentCommand command = new DocCmd(offset, 0, " ");

        Tuple<String, Integer> autoDedent = PyAutoIndentStrategy.autoDedentStatement(document, command, "elif",
                PySelection.TOKENS_BEFORE_ELIF, prefs, false);
        return createAutoDedentTextEdit(document, command, autoDedent);
    }

    /**
     * pass in the position of the colon
     */
    public List<? extends TextEdit> autoFormatOnColon(IDocument document, int offset, Position position)
            throws BadLocationException {
        IDocumentCommand command = new DocCmd(offset, 0, ":");

        // try autoDedent on all colon handling statements
        Tuple<String, Integer> autoDedent = null;
        // Tried in order else, except, finally; the first non-null result is returned even when
        // its count is zero, so later keywords are then not tried.
        if ((autoDedent = PyAutoIndentStrategy.autoDedentStatement(document, command, "else:",
                PySelection.TOKENS_BEFORE_ELSE, prefs, false)) != null) {
            return createAutoDedentTextEdit(document, command, autoDedent);
        }
        if ((autoDedent = PyAutoIndentStrategy.autoDedentStatement(document, command, "except:",
                PySelection.TOKENS_BEFORE_EXCEPT, prefs, false)) != null) {
            return createAutoDedentTextEdit(document, command, autoDedent);
        }
        if ((autoDedent = PyAutoIndentStrategy.autoDedentStatement(document, command, "finally:",
                PySelection.TOKENS_BEFORE_FINALLY, prefs, false)) != null) {
            return createAutoDedentTextEdit(document, command, autoDedent);
        }
        return Collections.emptyList();
    }
}

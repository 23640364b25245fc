// Stand-in for the code model's docstring assist: builds the edit that writes a function's docstring
// (or adds the parameters an existing one lacks) in the preferred style.
package org.python.pydev.core.docstrings;

import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.ReplaceEdit;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.shared_core.string.FastStringBuffer;

public class AssistDocstringProposalCore {

    private final String initial;
    private final String delimiter;
    private final String docStringMarker;
    private final String delimiterAndIndent;
    private final String preferredDocstringStyle;
    private final boolean inFunctionLine;
    private final PySelection.DocstringInfo docstringInfo;
    private final String indentation;
    private final FastStringBuffer buf;
    private final List<String> params;
    private final int replacementOffset;
    private final int replacementLength;

    /**
     * replacementString and cursorPosition are not needed: the edit is computed from the parts.
     */
    public AssistDocstringProposalCore(String initial, String delimiter, String docStringMarker,
            String delimiterAndIndent, String preferredDocstringStyle, boolean inFunctionLine,
            PySelection.DocstringInfo finalDocstringFromFunction, String indentation, FastStringBuffer buf,
            List<String> params, String replacementString, int replacementOffset, int replacementLength,
            int cursorPosition) {
        this.initial = initial;
        this.delimiter = delimiter;
        this.docStringMarker = docStringMarker;
        this.delimiterAndIndent = delimiterAndIndent;
        this.preferredDocstringStyle = preferredDocstringStyle;
        this.inFunctionLine = inFunctionLine;
        this.docstringInfo = finalDocstringFromFunction;
        this.indentation = indentation;
        this.buf = buf;
        this.params = params;
        this.replacementOffset = replacementOffset;
        this.replacementLength = replacementLength;
    }

    /**
     * The line documenting a parameter: ":param p:" (sphinx, ":"), "@param p:" (epydoc, "@") or
     * "p:" (google, "G", under an "Args:" line).
     */
    private void appendParam(String param) {
        buf.append(delimiterAndIndent);
        if ("G".equals(preferredDocstringStyle)) {
            buf.append(indentation).append(param).append(':');
        } else {
            buf.append(preferredDocstringStyle).append("param ").append(param).append(':');
        }
    }

    /**
     * With an existing docstring: the lines of the parameters it does not mention, inserted before its
     * closing marker. Else: a new docstring with one line per parameter, after the initial text (the
     * def line when the cursor is on it).
     */
    public ReplaceEdit createTextEdit(IDocument doc) {
        buf.clear();
        if (docstringInfo != null) {
            for (String param : params) {
                if (!docstringInfo.string.contains(param + ":") && !docstringInfo.string.contains(param + " ")) {
                    appendParam(param);
                }
            }
            buf.append(delimiterAndIndent);
            int closing = docstringInfo.endLiteralOffset - docStringMarker.length();
            return new ReplaceEdit(closing, 0, buf.toString());
        }
        buf.append(initial);
        if (inFunctionLine) {
            buf.append(delimiterAndIndent);
        }
        buf.append(docStringMarker);
        if (!params.isEmpty()) {
            buf.append(delimiterAndIndent);
            if ("G".equals(preferredDocstringStyle)) {
                buf.append(delimiterAndIndent).append("Args:");
            }
            for (String param : params) {
                appendParam(param);
            }
        }
        buf.append(delimiterAndIndent).append(docStringMarker);
        if (!inFunctionLine) {
            buf.append(delimiter);
        }
        return new ReplaceEdit(replacementOffset, replacementLength, buf.toString());
    }
}

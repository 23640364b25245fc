/*
 * Declares an empty class with no declared members.
 */
package org.python.pydev.pydev_lsp.completions;

public class LSPCompletionProposalReplaceEdit {
}

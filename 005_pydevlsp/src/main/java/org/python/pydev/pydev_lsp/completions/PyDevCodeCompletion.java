/*
 * Converts PyDev completion proposals into LSP CompletionItems and returns a map from each emitted
 * item's data id back to its proposal, so the proposal can be found again from an item.
 * convertProposalsToLSP branches on the proposal type: linked-mode and simple-assist call strings
 * are rewritten into snippets by replaceArgs, context-insensitive ones get their import as an
 * additional text edit built by AddTokenAndImportStatement, and override ones become method
 * snippets. The public getKind and getSymbolKind translate an image type number, while the private
 * getKind translates the token type. One buffer and one offset list are shared by every
 * replaceArgs call, which clears both before use.
 */
package org.python.pydev.pydev_lsp.completions;

import com.python.pydev.analysis.refactoring.quick_fixes.AddTokenAndImportStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ls.core.LSPLog;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.TextEdit;
import org.python.pydev.core.IToken;
import org.python.pydev.core.autoedit.DefaultIndentPrefs;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.pydev_lsp.PyDevEditorBuffer;
import org.python.pydev.pydev_lsp.StructureTranslationUtilities;
import org.python.pydev.pydev_lsp.settings.PyDevSettings;
import org.python.pydev.shared_core.code_completion.ICompletionProposalHandle;
import org.python.pydev.shared_core.string.FastStringBuffer;

public class PyDevCodeCompletion {

    /**
     * Appends one item per handled proposal to outLst and returns id to proposal; proposals that
     * are not LSPCompletionProposal, have an unhandled type, or are linked-mode with action 2 or
     * an unexpected action are skipped and get no id. Settings, indentation and the import helper
     * are computed once and shared by all proposals.
     */
    public static Map<Integer, ICompletionProposalHandle> convertProposalsToLSP(ArrayList<CompletionItem> outLst,
            Collection<ICompletionProposalHandle> proposals, PyDevEditorBuffer editorBuffer, int offset,
            PyDevSettings pyDevSettings) {

        // Sized for the case where every proposal is kept.
        outLst.ensureCapacity(proposals.size());
        final Map<Integer, ICompletionProposalHandle> idToProposal = new HashMap<Integer, ICompletionProposalHandle>();
        // Scratch storage reused by every replaceArgs call below; contents never carry over, since
        // replaceArgs clears them first.
        final FastStringBuffer buffer = new FastStringBuffer();
        final List<Integer> offsetsAndLens = new ArrayList<>();
        PySelection pySelection = new PySelection(editorBuffer.getDocument().document, offset);

        boolean addLocalImport = pyDevSettings.getAddLocalImports();
        boolean addLocalImportsOnTopOfMethod = pyDevSettings.getAddLocalImportsOnTopOfMethod();

        // Indentation string handed to each import computation in the context-insensitive branch.
        String indentString = new DefaultIndentPrefs(null).getIndentationString();

        // A single helper serves the whole request, bound to the document and the completion
        // offset; the other arguments are fixed.
        AddTokenAndImportStatement addTokenAndImportStatement = new AddTokenAndImportStatement(pySelection.getDoc(),
                '\n',
                offset,
                addLocalImport,
                addLocalImportsOnTopOfMethod,
                true,
                80);

        for (ICompletionProposalHandle proposal : proposals) {
            CompletionItem completionItem = new CompletionItem();

            if (!(proposal instanceof LSPCompletionProposal)) {
                LSPLog.logInfo("Unhandled proposal: " + proposal.getClass());
                continue;
            }
            LSPCompletionProposal lspCompletionProposal = (LSPCompletionProposal) proposal;

            if (lspCompletionProposal.type == LSPCompletionProposal.Type.LINKED_MODE) {
                completionItem.setLabel(lspCompletionProposal.displayString);
                String replacementString = lspCompletionProposal.replacementString;

                int onApplyAction = lspCompletionProposal.onApplyAction;

                if (onApplyAction == 2) {
                    // Not converted to an LSP item.
                    continue;
                } else if (onApplyAction == 1) {
                    // Turn the arguments into snippet placeholders (keeping the name and parens).
                    int iPar = replacementString.indexOf('(');
                    // Only a string that contains '(' and ends in ')' is rewritten; otherwise it
                    // is inserted unchanged but still marked as a snippet.
                    if (iPar != -1) {
                        if (replacementString.charAt(replacementString.length() - 1) == ')') {
                            replacementString = replaceArgs(replacementString, iPar, buffer, offsetsAndLens, false);
                        }
                    }
                } else if (onApplyAction == 3) {
                    // Turn the arguments into snippet placeholders (only the arguments are kept).
                    int iPar = replacementString.indexOf('(');
                    if (iPar != -1) {
                        if (replacementString.charAt(replacementString.length() - 1) == ')') {
                            replacementString = replaceArgs(replacementString, iPar, buffer, offsetsAndLens, true);
                        }
                    }
                } else {
                    LSPLog.logError("Unexpected onApplyAction: " + onApplyAction);
                    continue;
                }
                completionItem.setInsertText(replacementString);
                completionItem.setInsertTextFormat(InsertTextFormat.Snippet);
                // Kind comes from the proposal's token type, falling back to Text when there is no
                // token.
                completionItem.setKind(getKind(lspCompletionProposal));

            } else if (lspCompletionProposal.type == LSPCompletionProposal.Type.CTX_INSENSITIVE) {
                // The label is the display string plus a trailing ' *', while the insert text is
                // the plain replacement string.
                completionItem.setLabel(lspCompletionProposal.displayString + " " + "*");
                completionItem.setInsertText(lspCompletionProposal.replacementString);
                // getKind(int) throws for image types outside 1 to 6, which would abort the whole
                // conversion.
                completionItem.setKind(getKind(lspCompletionProposal.infoTypeForImage));

                // The import is added as an additional text edit.
                AddTokenAndImportStatement.ComputedInfo computedInfo = new AddTokenAndImportStatement.ComputedInfo(
                        lspCompletionProposal.realImportRep,
                        offset, 0, indentString, lspCompletionProposal.replacementString, false, 0, pySelection.getDoc());
                // createTextEdit must leave at least one edit in computedInfo.replaceEdit, because
                // only the last one is converted and get(size - 1) throws on an empty list.
                addTokenAndImportStatement.createTextEdit(computedInfo);
                List<TextEdit> additionalTextEdits = new ArrayList<TextEdit>(1);
                additionalTextEdits.add(StructureTranslationUtilities.convertToLSPTextEdit(pySelection.getDoc(),
                        computedInfo.replaceEdit.get(computedInfo.replaceEdit.size() - 1)));
                completionItem.setAdditionalTextEdits(additionalTextEdits);
            } else if (lspCompletionProposal.type == LSPCompletionProposal.Type.OVERRIDE) {
                String displayString = lspCompletionProposal.displayString;
                completionItem.setLabel(displayString);

                String replacementString = lspCompletionProposal.replacementString;
                // Insert text is set only when it differs; with none set, LSP clients insert the
                // label.
                if (!replacementString.equals(displayString)) {
                    completionItem.setInsertText(replacementString);
                }

                // Snippet format is set even when no insert text was given.
                completionItem.setInsertTextFormat(InsertTextFormat.Snippet);
                completionItem.setKind(CompletionItemKind.Method);
            } else if (lspCompletionProposal.type == LSPCompletionProposal.Type.SIMPLE_ASSIST) {
                String displayString = lspCompletionProposal.displayString;
                completionItem.setLabel(displayString);

                String replacementString = lspCompletionProposal.replacementString;
                int iPar = replacementString.indexOf('(');
                if (iPar != -1) {
                    if (replacementString.charAt(replacementString.length() - 1) == ')') {
                        replacementString = replaceArgs(replacementString, iPar, buffer, offsetsAndLens, false);
                        // Here the snippet format is set only when the arguments were actually
                        // turned into placeholders.
                        completionItem.setInsertTextFormat(InsertTextFormat.Snippet);
                    }
                }
                if (!replacementString.equals(displayString)) {
                    completionItem.setInsertText(replacementString);
                }
                completionItem.setKind(CompletionItemKind.Snippet);
            } else {
                LSPLog.logInfo("Unhandled proposal: " + proposal.getClass());
                continue;
            }
            outLst.add(completionItem);
            // The identity hash maps the item back to its proposal.
            int id = System.identityHashCode(proposal);
            completionItem.setData(id);
            idToProposal.put(id, proposal);
        }
        return idToProposal;
    }

    /**
     * Rebuilds a call string as an LSP snippet: each argument span becomes a numbered placeholder
     * ${j:arg}, joined by ', ' and followed by the final stop $0. Callers must pass the index of
     * '(' and a string ending in ')'; the ')' is dropped from args and added back only when the
     * name is kept. Example: for 'foo(a, b)' with spans for a and b, the result is 'foo(${1:a},
     * ${2:b}$0)', or '${1:a}, ${2:b}$0' with keepOnlyArgs.
     */
    public static String replaceArgs(String replacementString, int iPar, FastStringBuffer buffer,
            List<Integer> offsetsAndLens, boolean keepOnlyArgs) {
        buffer.clear();
        offsetsAndLens.clear();

        if (!keepOnlyArgs) {
            buffer.append(replacementString.substring(0, iPar + 1));
        }

        // Text strictly between the parentheses; for 'foo()' this is empty.
        String args = replacementString.substring(iPar + 1, replacementString.length() - 1);

        // Fills offsetsAndLens with flat pairs, an offset into args followed by a length, one pair
        // per argument.
        PySelection.computeArgsOffsetsAndLens(args, offsetsAndLens);

        // Placeholders are numbered from 1 because $0 is the final cursor stop in LSP snippets.
        int j = 1;
        int len = offsetsAndLens.size();
        for (int i = 0; i < len; i += 2, j++) {
            Integer offset = offsetsAndLens.get(i);
            Integer len2 = offsetsAndLens.get(i + 1);

            String arg = args.substring(offset, offset + len2);

            buffer.append("${");
            buffer.append(j);
            buffer.append(':');
            buffer.append(arg);
            buffer.append("}, ");
        }
        // Drops the ', ' left after the last placeholder; skipped when there are no arguments, so
        // 'foo()' becomes 'foo($0)'.
        if (len > 0) {
            buffer.deleteLast();
            buffer.deleteLast();
        }

        // Places the final cursor after the last argument, before any closing ')'.
        buffer.append("$0");

        if (!keepOnlyArgs) {
            buffer.append(')');
        }
        return buffer.toString();
    }

    /**
     * Maps an image type number to a completion kind; 5 and 6 both give Module, and any other
     * value outside 1 to 6 throws RuntimeException.
     */
    public static CompletionItemKind getKind(int infoTypeForImage) {
        switch (infoTypeForImage) {
            case 1:
                return CompletionItemKind.Class;
            case 2:
                return CompletionItemKind.Method;
            case 3:
                return CompletionItemKind.Field;
            case 4:
                return CompletionItemKind.Reference;
            case 5:
                return CompletionItemKind.Module;
            case 6:
                return CompletionItemKind.Module;
            default:
                throw new RuntimeException("Unexpected type: " + infoTypeForImage);
        }
    }

    /**
     * Same numbering as getKind(int), except that 4 gives Namespace here instead of Reference;
     * unknown values also throw.
     */
    public static SymbolKind getSymbolKind(int infoTypeForImage) {
        switch (infoTypeForImage) {
            case 1:
                return SymbolKind.Class;
            case 2:
                return SymbolKind.Method;
            case 3:
                return SymbolKind.Field;
            case 4:
                return SymbolKind.Namespace;
            case 5:
                return SymbolKind.Module;
            case 6:
                return SymbolKind.Module;
            default:
                throw new RuntimeException("Unexpected type: " + infoTypeForImage);
        }
    }

    /**
     * Types -1 to 12 each map to a kind, several sharing one such as Text, Module, Value and
     * Property; a null token gives Text and any other type throws RuntimeException.
     */
    private static CompletionItemKind getKind(LSPCompletionProposal proposal) {
        IToken iToken = proposal.element;
        if (iToken == null) {
            return CompletionItemKind.Text;
        }
        int type = iToken.getType();
        switch (type) {
            case -1:
                return CompletionItemKind.Text;
            case 0:
                return CompletionItemKind.Module;
            case 1:
                return CompletionItemKind.Class;
            case 2:
                return CompletionItemKind.Function;
            case 3:
                return CompletionItemKind.Field;
            case 4:
                return CompletionItemKind.Value;
            case 5:
                return CompletionItemKind.Variable;
            case 6:
                return CompletionItemKind.Module;
            case 7:
                return CompletionItemKind.Reference;
            case 8:
                return CompletionItemKind.Text;
            case 9:
                return CompletionItemKind.Value;
            case 10:
                return CompletionItemKind.Interface;
            case 11:
                return CompletionItemKind.Property;
            case 12:
                return CompletionItemKind.Property;
        }
        throw new RuntimeException("Unexpected type: " + type);
    }
}

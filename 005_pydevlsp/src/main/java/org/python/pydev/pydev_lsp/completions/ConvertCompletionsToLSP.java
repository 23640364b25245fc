/*
 * Converts the completion proposals the completion engine produced into LSP CompletionItems, and
 * supplies the kind mappings for them. convertProposalsToLSP reads each proposal's Type and sets
 * the item's label, insert text, snippet format and kind. It builds argument placeholders through
 * replaceArgs, and for context-insensitive proposals it attaches an extra text edit that adds the
 * import. One FastStringBuffer and one offsets list are shared by every replaceArgs call in a run,
 * and replaceArgs clears both before use. The returned map links each item's data id back to its
 * proposal.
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
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.pydev_lsp.PyDevEditorBuffer;
import org.python.pydev.pydev_lsp.StructureTranslationUtilities;
import org.python.pydev.pydev_lsp.settings.PyDevSettings;
import org.python.pydev.shared_core.code_completion.ICompletionProposalHandle;
import org.python.pydev.shared_core.string.FastStringBuffer;

public class ConvertCompletionsToLSP {

    /**
     * Appends one item to outLst for each proposal it keeps and returns a map from the id stored
     * in the item's data to that proposal. Proposals that are not LSPCompletionProposal, that have
     * an unhandled Type (NONE, ASSIST_DOCSTRING, REGULAR_REPLACE), or that have onApplyAction 2 or
     * an unknown onApplyAction are skipped. So are SIMPLE_ASSIST proposals whose replacement is
     * exactly "print()". An unmapped kind number throws RuntimeException out of this method.
     */
    public static Map<Integer, ICompletionProposalHandle> convertProposalsToLSP(ArrayList<CompletionItem> outLst,
            Collection<ICompletionProposalHandle> proposals, PyDevEditorBuffer editorBuffer, int documentOffset,
            PyDevSettings pyDevSettings, String indentString) {
        outLst.ensureCapacity(proposals.size());
        Map<Integer, ICompletionProposalHandle> idToProposal = new HashMap<>();

        // Scratch storage reused by every replaceArgs call in the loop. This is possible because
        // replaceArgs clears both and returns a new String.
        FastStringBuffer buffer = new FastStringBuffer();
        List<Integer> offsetsAndLens = new ArrayList<>();
        // The selection is anchored at documentOffset, and its document is also the one the import
        // edits are computed against.
        PySelection pySelection = new PySelection(editorBuffer.getDocument().document, documentOffset);
        boolean addLocalImport = pyDevSettings.getAddLocalImports();
        boolean addLocalImportsOnTopOfMethod = pyDevSettings.getAddLocalImportsOnTopOfMethod();
        boolean groupImports = true;
        int maxCols = 80;
        boolean appliedWithTrigger = false;
        int importLen = 0;
        int fLen = 0;
        // One import helper serves every CTX_INSENSITIVE proposal. It is built with '\n' as the
        // line delimiter and with the local-import settings read above.
        AddTokenAndImportStatement addTokenAndImportStatement = new AddTokenAndImportStatement(pySelection.getDoc(),
                '\n', documentOffset, addLocalImport, addLocalImportsOnTopOfMethod, groupImports, maxCols);

        nextProposal:
        for (ICompletionProposalHandle proposal : proposals) {
            CompletionItem item = new CompletionItem();

            if (!(proposal instanceof LSPCompletionProposal)) {
                LSPLog.logInfo("Unhandled proposal: " + proposal.getClass());
                continue;
            }

            LSPCompletionProposal lspCompletionProposal = (LSPCompletionProposal) proposal;
            // In linked mode the onApplyAction number picks the snippet shape: 1 keeps the whole
            // call with placeholders, 3 keeps only the argument placeholders, and 2 drops the
            // proposal.
            if (lspCompletionProposal.type == LSPCompletionProposal.Type.LINKED_MODE) {
                item.setLabel(lspCompletionProposal.displayString);
                String replacementString = lspCompletionProposal.replacementString;
                switch (lspCompletionProposal.onApplyAction) {
                    case 1:
                        int iPar = replacementString.indexOf('(');
                        // We have () after the paren (and it actually ends with )
                        // (i.e.: we may have find in strings which would not end with ')' at the end).
                        if (iPar != -1 && replacementString.charAt(replacementString.length() - 1) == ')') {
                            replacementString = replaceArgs(replacementString, iPar, buffer, offsetsAndLens, false);
                        }
                        break;
                    case 3:
                        // Only the arguments are kept in the snippet.
                        int iPar2 = replacementString.indexOf('(');
                        if (iPar2 != -1 && replacementString.charAt(replacementString.length() - 1) == ')') {
                            replacementString = replaceArgs(replacementString, iPar2, buffer, offsetsAndLens, true);
                        }
                        break;
                    case 2:
                        continue nextProposal;
                    default:
                        LSPLog.logError("Unexpected onApplyAction: " + lspCompletionProposal.onApplyAction);
                        continue nextProposal;
                }

                item.setInsertText(replacementString);
                item.setInsertTextFormat(InsertTextFormat.Snippet);
                // The kind comes from the proposal's IToken type. With no token it is Text.
                item.setKind(getKind(lspCompletionProposal));

            } else if (lspCompletionProposal.type == LSPCompletionProposal.Type.CTX_INSENSITIVE) {
                // The " *" suffix is only on the label, so the insert text stays the bare
                // replacement string.
                item.setLabel(lspCompletionProposal.displayString + " *");
                item.setInsertText(lspCompletionProposal.replacementString);
                // infoTypeForImage must be 1 to 6 here. Only the constructor that takes
                // realImportRep sets it, and the other constructors leave 0, which makes getKind
                // throw.
                item.setKind(getKind(lspCompletionProposal.infoTypeForImage));

                // The import is computed for documentOffset. The token itself reaches the document
                // through insertText, and the import goes through the additional edit below.
                AddTokenAndImportStatement.ComputedInfo computedInfo = new AddTokenAndImportStatement.ComputedInfo(
                        lspCompletionProposal.realImportRep, documentOffset, 0, indentString,
                        lspCompletionProposal.replacementString, false, 0, pySelection.getDoc());
                addTokenAndImportStatement.createTextEdit(computedInfo);
                List<TextEdit> additionalTextEdits = new ArrayList<>(1);
                // Only the last edit that createTextEdit left in replaceEdit is sent, as an
                // additional edit. The list must not be empty, or this line throws.
                additionalTextEdits.add(StructureTranslationUtilities.convertToLSPTextEdit(pySelection.getDoc(),
                        computedInfo.replaceEdit.get(computedInfo.replaceEdit.size() - 1)));
                item.setAdditionalTextEdits(additionalTextEdits);

            } else if (lspCompletionProposal.type == LSPCompletionProposal.Type.OVERRIDE) {
                String displayString = lspCompletionProposal.displayString;
                item.setLabel(displayString);
                String replacementString = lspCompletionProposal.replacementString;
                // When insertText is left unset, LSP clients insert the label, so it is set only
                // when the two differ.
                if (!replacementString.equals(displayString)) {
                    item.setInsertText(replacementString);
                }
                item.setInsertTextFormat(InsertTextFormat.Snippet);
                item.setKind(CompletionItemKind.Method);

            } else if (lspCompletionProposal.type == LSPCompletionProposal.Type.SIMPLE_ASSIST) {
                String displayString = lspCompletionProposal.displayString;
                item.setLabel(displayString);
                String replacementString = lspCompletionProposal.replacementString;
                if ("print()".equals(replacementString)) {
                    // FIXME: Maybe let's skip anything with print? 
                    continue nextProposal;
                }
                // Only a replacement with a '(' and a final ')' becomes a snippet. Anything else
                // keeps the default plain-text format.
                int iPar = replacementString.indexOf('(');
                // We have () after the paren (and it actually ends with )
                // (i.e.: we may have find in strings which would not end with ')' at the end).
                if (iPar != -1 && replacementString.charAt(replacementString.length() - 1) == ')') {
                    replacementString = replaceArgs(replacementString, iPar, buffer, offsetsAndLens, false);
                    item.setInsertTextFormat(InsertTextFormat.Snippet);
                }

                if (!replacementString.equals(displayString)) {
                    item.setInsertText(replacementString);
                }

                item.setKind(CompletionItemKind.Text);

            } else {
                LSPLog.logInfo("Unhandled proposal: " + proposal.getClass());
                continue;
            }

            outLst.add(item);
            // The identity hash of the proposal object acts as the id. The same value goes into
            // the item's data and the map key, so the map can resolve an item back to its
            // proposal.
            int id = System.identityHashCode(proposal);
            item.setData(id);
            idToProposal.put(id, proposal);
        }

        return idToProposal;
    }

    /**
     * Rewrites the text between iPar and the final character as numbered snippet placeholders and
     * ends with $0. The caller must ensure that iPar indexes '(' and that the last character is
     * ')'. For example, "foo(a, b)" with iPar 3 gives "foo(${1:a}, ${2:b}$0)" when the computed
     * pairs select a and b. With keepOnlyArgs it gives "${1:a}, ${2:b}$0", and "foo()" gives
     * "foo($0)".
     */
    public static String replaceArgs(String replacementString, int iPar, FastStringBuffer buffer,
            List<Integer> offsetsAndLens, boolean keepOnlyArgs) {
        buffer.clear();
        offsetsAndLens.clear();

        // With keepOnlyArgs the name and '(' are left out, and so is the closing ')' further down.
        if (!keepOnlyArgs) {
            buffer.append(replacementString.substring(0, iPar + 1));
        }
        // The slice excludes both the '(' and the last character, which is assumed to be ')'.
        String args = replacementString.substring(iPar + 1, replacementString.length() - 1);

        // Fills offsetsAndLens with flat pairs of offset and length into args, one pair per
        // argument.
        PySelection.computeArgsOffsetsAndLens(args, offsetsAndLens);

        int size = offsetsAndLens.size();
        int i = 0;
        int j = 1;
        // Pairs are read two entries at a time, and j numbers the placeholders from 1 because $0
        // is the final cursor stop.
        while (i < size) {
            Integer offset = offsetsAndLens.get(i);
            Integer len = offsetsAndLens.get(i + 1);
            String arg = args.substring(offset, offset + len);

            buffer.append("${");
            buffer.append(j);
            buffer.append(':');
            buffer.append(arg);
            buffer.append("}, ");
            i += 2;
            j++;
        }
        if (size > 0) {
            // Remove last ", "
            buffer.deleteLast();
            buffer.deleteLast();
        }
        // $0 is placed after the last argument, inside the parenthesis when one is kept.
        buffer.append("$0");
        if (!keepOnlyArgs) {
            buffer.append(')');
        }
        return buffer.toString();
    }

    /**
     * Maps the image-type number of a context-insensitive proposal to a completion kind. Both 5
     * and 6 map to Module.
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
                // I.e.: it's a parameter?
                return CompletionItemKind.Reference;
            case 5:
                return CompletionItemKind.Module;
            case 6:
                return CompletionItemKind.Module;
        }
        // Any number other than 1 to 6, including the default 0, ends up here.
        throw new RuntimeException("Unexpected type: " + infoTypeForImage);
    }

    /**
     * The same numbering as getKind, mapped to symbol kinds, where 4 becomes Namespace instead of
     * Reference.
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
                // I.e.: it's a parameter?
                return SymbolKind.Namespace;
            case 5:
                return SymbolKind.Module;
            case 6:
                return SymbolKind.Module;
        }
        throw new RuntimeException("Unexpected type: " + infoTypeForImage);
    }

    /**
     * Maps the token type, from -1 to 12, to a completion kind. Several types share a kind: 0 and
     * 6 give Module, 4 and 9 give Value, 11 and 12 give Property, and -1 and 8 give Text. Other
     * types throw.
     */
    private static CompletionItemKind getKind(LSPCompletionProposal lspCompletionProposal) {
        IToken token = lspCompletionProposal.element;
        if (token != null) {
            switch (token.getType()) {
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
            throw new RuntimeException("Unexpected type: " + token.getType());
        }
        return CompletionItemKind.Text;
    }

}

/*
 * Moves the client's selection to the name of the nearest class or function after (or before) the
 * cursor line in an open Python document, or to the document's end or start when there is none.
 * The command's execute always searches forward through the static navigate, and other callers
 * choose the direction with searchForward. navigate reads a location map from the single argument
 * and builds a PySelection over the buffer held by the lifecycle handler. It then asks FastParser
 * for the nearest definition and sends the name token's position to the client as a zero-based
 * Selection. Both collaborators must be injected through the setters before execute runs.
 */
package org.python.pydev.pydev_lsp.commands;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.ls.core.Selection;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.parser.fastparser.FastParser;
import org.python.pydev.parser.jython.ast.ClassDef;
import org.python.pydev.parser.jython.ast.FunctionDef;
import org.python.pydev.parser.jython.ast.NameTok;
import org.python.pydev.parser.jython.ast.stmtType;
import org.python.pydev.parser.visitors.NodeUtils;
import org.python.pydev.pydev_lsp.PyDevDocumentLifeCycleHandler;
import org.python.pydev.pydev_lsp.PyDevEditorBuffer;
import org.python.pydev.pydev_lsp.StructureTranslationUtilities;

public class NextMethodCommand implements ILSPCommand {

    /**
     * Assigned through setClient; navigate pushes the new selection through it, so it must be set
     * before execute.
     */
    private EnhancedClientConnection client;

    /**
     * Resolves the uri to an editor buffer; when no buffer is found, navigate returns without
     * changing anything.
     */
    private PyDevDocumentLifeCycleHandler documentLifeCycleHandler;

    @Override
    public String getCommandId() {
        return "pydev.editor.nextMethodOrClass.internal";
    }

    @Override
    public void setClient(EnhancedClientConnection client) {
        this.client = client;
    }

    @Override
    public void setDocumentLifeCycleHandler(PyDevDocumentLifeCycleHandler documentLifeCycleHandler) {
        this.documentLifeCycleHandler = documentLifeCycleHandler;
    }

    @Override
    public CompletableFuture<Object> execute(ExecuteCommandParams params) {

        // Always forward; the future completes at once with a placeholder, because the result
        // reaches the client through changeSelection rather than the return value.
        boolean searchForward = true;
        NextMethodCommand.navigate(params, searchForward, this.documentLifeCycleHandler, client);
        return CompletableFuture.completedFuture(new Object());
    }

    /**
     * Navigates to the next/previous class or method.
     * 
     * @param params the params that should have a map {"uri", "startLine", "startCol", "endLine", "endCol"} with the location.
     * @param searchForward whether we should go to the next (if true) or previous (if false) class or function in the file.
     * @param documentLifeCycleHandler the lifecycle handler to access the PySelection.
     * @param client the client to set the new selection.
     */
    @SuppressWarnings("unchecked")
    public static void navigate(ExecuteCommandParams params, boolean searchForward,
            PyDevDocumentLifeCycleHandler documentLifeCycleHandler, EnhancedClientConnection client) {
        List<Object> arguments = params.getArguments();
        // Anything other than exactly one argument is ignored, as are a null argument and a map
        // missing any of the five keys.
        if (arguments.size() == 1) {
            Object object = arguments.get(0);
            if (object == null) {
                return;
            }
            Map<Object, Object> map = StructureTranslationUtilities.asMap(object);
            Object uri = map.get("uri");
            Object oStartLine = map.get("startLine");
            Object oStartCol = map.get("startCol");
            Object oEndLine = map.get("endLine");
            Object oEndCol = map.get("endCol");
            // endLine and endCol must be present but are never read; only the start position
            // places the cursor.
            if (uri != null && oStartLine != null && oStartCol != null && oEndLine != null && oEndCol != null) {
                int startLine = StructureTranslationUtilities.asInt(oStartLine);
                int startCol = StructureTranslationUtilities.asInt(oStartCol);

                PyDevEditorBuffer buffer = documentLifeCycleHandler.getPyDevEditorBuffer(uri.toString());
                if (buffer != null) {
                    // The selection has zero length at startLine/startCol, so getCursorLine gives
                    // the line where the selection starts.
                    PySelection ps = new PySelection(buffer.getDocument().document, startLine, startCol, 0);
                    int cursorLine = ps.getCursorLine();
                    if (searchForward) {
                        cursorLine++;
                    } else {
                        cursorLine--;
                    }
                    stmtType goHere = FastParser.firstClassOrFunction(ps.getDoc(), cursorLine, searchForward,
                            false);
                    // A null result here means the parser found no class or function in that
                    // direction, or returned some other kind of statement.
                    NameTok node = NextMethodCommand.getNameNode(goHere);
                    if (node != null) {
                        // Each token coordinate is reduced by one to form the zero-based
                        // Selection; getColLineEnd supplies the pair passed as the end of the
                        // selection, so the whole name is selected.
                        int[] colLineEnd = NodeUtils.getColLineEnd(node);
                        client.changeSelection(new Selection(uri.toString(), node.beginLine - 1, node.beginColumn - 1,
                                colLineEnd[0] - 1, colLineEnd[1] - 1));
                    } else {
                        if (searchForward) {
                            Selection selection = StructureTranslationUtilities.toSelection(uri.toString(),
                                    ps.getDoc(), ps.getDoc().getLength(), 0);
                            client.changeSelection(selection);
                        } else {
                            client.changeSelection(new Selection(uri.toString(), 0, 0, 0, 0));
                        }
                    }

                }
            }
        }
    }

    /**
     * @param defNode the node for which we want to get the name.
     * @return the name for the given node (if it could be gotten)
     */
    protected static NameTok getNameNode(stmtType defNode) {
        // Returns null for a null statement and for any statement that is neither a ClassDef nor a
        // FunctionDef, and navigate treats null as no match.
        NameTok node = null;
        if (defNode != null) {
            if (defNode instanceof ClassDef) {
                ClassDef classDef = (ClassDef) defNode;
                node = (NameTok) classDef.name;
            }
            if (defNode instanceof FunctionDef) {
                FunctionDef functionDef = (FunctionDef) defNode;
                node = (NameTok) functionDef.name;
            }
        }
        return node;
    }

}

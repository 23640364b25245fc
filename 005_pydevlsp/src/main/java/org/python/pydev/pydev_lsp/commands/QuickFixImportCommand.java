/*
 * Applies a text edit to one document for a code action: the first command argument names the
 * document URI, and each remaining non-null argument is a map describing one replacement range and
 * its text. The edits are gathered into a single workspace edit and sent to the client, whose
 * answer is not awaited. The client must be set before execute runs.
 */
package org.python.pydev.pydev_lsp.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.python.pydev.pydev_lsp.StructureTranslationUtilities;

/**
 * Applies a workspace edit given the command code action.
 */
public class QuickFixImportCommand implements ILSPCommand {

    private EnhancedClientConnection client;

    @Override
    public void setClient(EnhancedClientConnection client) {
        this.client = client;
    }

    @Override
    public CompletableFuture<Object> execute(ExecuteCommandParams params) {
        List<Object> arguments = params.getArguments();
        // The URI must be the first argument; removing it changes the arguments list in place, so
        // the loop below sees only the edit maps.
        Object uriParam = arguments.remove(0);

        String uri = StructureTranslationUtilities.asString(uriParam);

        List<TextEdit> changes = new ArrayList<>();

        for (Object object : arguments) {
            // Null entries are skipped, so a null slot contributes no edit.
            if (object == null) {
                continue;
            }

            // Each map must hold startLine, startCol, endLine, endCol and text; the numbers are
            // read through their string form, so a string such as "3" or an integer value parses
            // to 3.
            Map<Object, Object> map = StructureTranslationUtilities.asMap(object);

            int startLine = Integer.parseInt(map.get("startLine").toString());
            int startCol = Integer.parseInt(map.get("startCol").toString());
            int endLine = Integer.parseInt(map.get("endLine").toString());
            int endCol = Integer.parseInt(map.get("endCol").toString());
            String text = (String) map.get("text");

            Position start = new Position(startLine, startCol);
            Position end = new Position(endLine, endCol);
            Range range = new Range(start, end);

            TextEdit e = new TextEdit(range, text);
            changes.add(e);
        }

        // All edits go under the one URI, so a single call can only change one document.
        Map<String, List<TextEdit>> documentChanges = new HashMap<>();
        documentChanges.put(uri, changes);
        WorkspaceEdit workspaceEdit = new WorkspaceEdit(documentChanges);
        // The request is sent and execute returns right away, without checking whether the client
        // applied the edit.
        client.applyWorkspaceEdit(workspaceEdit);
        // This is not really meaningful to the client
        return CompletableFuture.completedFuture(new Object());
    }

    @Override
    public String getCommandId() {
        return "pydev.edit.quickFixImport";
    }
}

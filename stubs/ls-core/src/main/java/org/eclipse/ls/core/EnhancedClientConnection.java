// Stand-in for org.eclipse.ls.core's client connection: what the server sends to the client, as
// standard LSP messages where one fits.
package org.eclipse.ls.core;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.ApplyWorkspaceEditParams;
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowDocumentParams;
import org.eclipse.lsp4j.WorkspaceEdit;

public class EnhancedClientConnection {

    private final EnhancedLanguageClient client;

    public EnhancedClientConnection(EnhancedLanguageClient client) {
        this.client = client;
    }

    public void showNotificationMessage(MessageType type, String message) {
        client.showMessage(new MessageParams(type, message));
    }

    public void logMessage(MessageType type, String message) {
        client.logMessage(new MessageParams(type, message));
    }

    public void publishDiagnostics(PublishDiagnosticsParams params) {
        client.publishDiagnostics(params);
    }

    public void openFile(File file) {
        ShowDocumentParams params = new ShowDocumentParams(file.toURI().toString());
        params.setTakeFocus(true);
        client.showDocument(params);
    }

    public void changeSelection(Selection selection) {
        ShowDocumentParams params = new ShowDocumentParams(selection.uri);
        params.setSelection(selection.range);
        client.showDocument(params);
    }

    public CompletableFuture<ApplyWorkspaceEditResponse> applyWorkspaceEdit(WorkspaceEdit edit) {
        return client.applyEdit(new ApplyWorkspaceEditParams(edit));
    }

    public CompletableFuture<Object> sendExecuteWorkspaceCommand(Command command) {
        return client.executeClientCommand(command);
    }

    public void sendStatusReport(StatusReport report) {
        client.sendStatusReport(report);
    }

    public void sendLintMessage(LintMessage message) {
        client.sendLintMessage(message);
    }

    public void sendTestsCollected(Map<Object, Object> params) {
        client.sendTestsCollected(params);
    }

    public void sendProjectsUpdated(String projectsInfo) {
        client.sendProjectsUpdated(projectsInfo);
    }
}

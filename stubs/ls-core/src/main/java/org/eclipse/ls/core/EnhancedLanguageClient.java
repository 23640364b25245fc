// Stand-in for org.eclipse.ls.core's client interface: the standard LSP client plus the messages LSP
// lacks (status, lint messages, tests collected, projects updated, a command run by the client).
package org.eclipse.ls.core;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.services.LanguageClient;

public interface EnhancedLanguageClient extends LanguageClient {

    @JsonNotification("pydev/status")
    void sendStatusReport(StatusReport report);

    @JsonNotification("pydev/lintMessage")
    void sendLintMessage(LintMessage message);

    @JsonNotification("pydev/testsCollected")
    void sendTestsCollected(Map<Object, Object> params);

    @JsonNotification("pydev/projectsUpdated")
    void sendProjectsUpdated(String projectsInfo);

    @JsonRequest("pydev/executeClientCommand")
    CompletableFuture<Object> executeClientCommand(Command command);
}

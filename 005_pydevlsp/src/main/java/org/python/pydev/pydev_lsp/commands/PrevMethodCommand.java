/*
 * Command that moves the editor position to the previous method or class by handing the work to
 * the same navigation routine the forward command uses, with the search direction set to backward.
 * The client connection and document handler are injected through setters and must be set before
 * execute runs.
 */
package org.python.pydev.pydev_lsp.commands;

import java.util.concurrent.CompletableFuture;

import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.python.pydev.pydev_lsp.PyDevDocumentLifeCycleHandler;

/**
 * Changes the position to the previous method or class.
 */
public class PrevMethodCommand implements ILSPCommand {

    private EnhancedClientConnection client;
    private PyDevDocumentLifeCycleHandler documentLifeCycleHandler;

    @Override
    public String getCommandId() {
        return "pydev.editor.prevMethodOrClass.internal";
    }

    @Override
    public CompletableFuture<Object> execute(ExecuteCommandParams params) {
        // False selects the backward direction; the navigation routine itself is shared with
        // NextMethodCommand.
        boolean searchForward = false;
        // Both fields are passed through as they are, so they are still null if their setters were
        // not called first.
        NextMethodCommand.navigate(params, searchForward, documentLifeCycleHandler, client);
        // This is not really meaningful to the client
        return CompletableFuture.completedFuture(new Object());
    }

    @Override
    public void setClient(EnhancedClientConnection client) {
        this.client = client;
    }

    @Override
    public void setDocumentLifeCycleHandler(PyDevDocumentLifeCycleHandler documentLifeCycleHandler) {
        this.documentLifeCycleHandler = documentLifeCycleHandler;
    }
}

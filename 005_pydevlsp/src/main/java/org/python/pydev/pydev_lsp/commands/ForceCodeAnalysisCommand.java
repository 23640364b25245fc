/*
 * Lets the client ask for a fresh code analysis of one document. The uri is read from the single
 * command argument and handed to the document life-cycle handler, which must have been injected
 * through setDocumentLifeCycleHandler first.
 */
package org.python.pydev.pydev_lsp.commands;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.ls.core.LSPLog;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.python.pydev.pydev_lsp.PyDevDocumentLifeCycleHandler;

public class ForceCodeAnalysisCommand implements ILSPCommand {

    private PyDevDocumentLifeCycleHandler documentLifeCycleHandler;

    @Override
    public String getCommandId() {
        return ILSPCommandConstants.PYDEV_FORCE_CODE_ANALYSIS_INTERNAL;
    }

    @Override
    public void setDocumentLifeCycleHandler(PyDevDocumentLifeCycleHandler documentLifeCycleHandler) {
        this.documentLifeCycleHandler = documentLifeCycleHandler;
    }

    @Override
    public CompletableFuture<Object> execute(ExecuteCommandParams params) {
        Optional<String> uriFromParams = getUriFromParams(params);
        // Missing or malformed arguments are only logged, so the client still gets a completed
        // null result instead of an error.
        if (uriFromParams.isEmpty()) {
            // It's an error: this command must be called with 1 uri parameter
            LSPLog.logInfo("Unable to force code analysis because uri was not passed in the parameters: " + params);
            return CompletableFuture.completedFuture(null);
        }
        String uri = uriFromParams.get();
        // This only schedules the analysis; the returned future is already complete and carries no
        // analysis results.
        documentLifeCycleHandler.scheduleNewAnalysis(uri);
        return CompletableFuture.completedFuture(null);
    }

}

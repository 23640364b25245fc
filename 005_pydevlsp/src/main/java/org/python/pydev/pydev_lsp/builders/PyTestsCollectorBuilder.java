package org.python.pydev.pydev_lsp.builders;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.ls.core.LSPLog;
import org.python.pydev.ast.builder.PyDevBuilderVisitor;
import org.python.pydev.pydev_lsp.PyDevLanguageServer;
import org.python.pydev.pydev_lsp.PyDevLanguageServerPlugin;
import org.python.pydev.pydev_lsp.Uris;
import org.python.pydev.pydev_lsp.commands.ListTestsCommand;
import org.python.pydev.shared_core.callbacks.ICallback0;

/**
 * A builder which is called when files change. It keeps track of files which have tests
 * within them and updates the display when that changes.
 */
public class PyTestsCollectorBuilder extends PyDevBuilderVisitor {

    /**
     * Acts only while a language server is running, and only on files whose name starts with
     * "test" (pytest-style layout); every other change is ignored.
     */
    @Override
    public void visitChangedResource(IResource resource, ICallback0<IDocument> document, IProgressMonitor monitor) {
        PyDevLanguageServer languageServer = PyDevLanguageServerPlugin.getLanguageServer();
        if (languageServer != null) {
            if (resource.getType() == IResource.FILE) {
                // So, it's a file, let's see if it has the potential for having tests to show.
                // Right now support pytest layout only so, if the name starts with test => it can
                // have tests...

                try {
                    // TODO: Handle folder name layout for unittest?
                    if (resource.getName().startsWith("test")) {
                        // The same URI form as the rest of this plugin, so the client can match it
                        // to the file it already knows.
                        URI resourceUri = Uris.toUri(resource);
                        String uriStr = resourceUri.toString();

                        // TODO: If we have a snapshot with the file we don't want to compute the analysis on
                        // disk because we'll end up showing a different state of the file.
                        CompletableFuture<List<Map<String, Object>>> testsFromUri = ListTestsCommand
                                .getTestsFromUri(languageServer.getDocumentLifeCycleHandler(), uriStr);
                        // Blocks this builder thread until collection finishes. A null result (no
                        // buffer or no AST) is sent as null testInfo, and cancellation or failure
                        // is only logged.
                        notifyAboutTests(resourceUri.toString(), testsFromUri.get());
                    }
                } catch (Exception e) {
                    // If it's cancelled it will throw, just log it.
                    LSPLog.log(e);
                }
            }
        }
    }

    @Override
    public void visitRemovedResource(IResource resource, ICallback0<IDocument> document, IProgressMonitor monitor) {
        // If a test file is removed, notifies that it has no tests anymore.
        try {
            // The resource type is not checked here, so removed folders named "test..." also send
            // an empty list.
            if (resource.getName().startsWith("test")) {
                URI resourceUri = Uris.toUri(resource);
                notifyAboutTests(resourceUri.toString(), new ArrayList<>(0));
            }
        } catch (Exception e) {
            LSPLog.log(e);
        }
    }

    /**
     * Does nothing when no language server is running. An empty list tells the client the file no
     * longer has tests.
     */
    public static void notifyAboutTests(String uri, List<Map<String, Object>> testsCollected) {
        PyDevLanguageServer languageServer = PyDevLanguageServerPlugin.getLanguageServer();
        if (languageServer != null) {
            EnhancedClientConnection client = languageServer.getClient();
            Map<Object, Object> params = new HashMap<>();
            params.put("uri", uri);
            params.put("testInfo", testsCollected);
            client.sendTestsCollected(params);
        }
    }

}

/*
 * Tracks each open document under its normalized uri in two concurrent maps: its PyDevUriInfo (the
 * document, an edit counter and save state) and the editor buffer built for its target project.
 * didOpen, didChange and didSave update that state, then schedule a background Job that runs a
 * PyDevCodeAnalysis bound to the counter value current at scheduling time. Because each edit or
 * close advances the counter, computeAnalysisTargets and publishCodeAnalysisErrors can turn down
 * an analysis made for an older edit. didOpen reads both the projects and the settings, so their
 * setters have to run before the first document opens.
 */
package org.python.pydev.pydev_lsp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.python.pydev.ast.codecompletion.revisited.modules.SourceModule;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.pydev_lsp.projects.PyDevProjects;
import org.python.pydev.pydev_lsp.projects.PyDevTargetProject;
import org.python.pydev.pydev_lsp.settings.PyDevSettings;

/**
 * Keeps the open buffers (didOpen/didChange/didSave/didClose) and schedules the code analysis of
 * each one, a newer edit superseding the analysis of an older one.
 */
public class PyDevDocumentLifeCycleHandler {

    /**
     * Thrown by uriAsFile, carrying the uri in its message and the conversion error as its cause.
     */
    public static class UnableToConvertUriToFile extends Exception {
        private static final long serialVersionUID = 1L;

        public UnableToConvertUriToFile(String uri, Throwable cause) {
            super("Unable to convert uri to file: " + uri, cause);
        }
    }

    /**
     * The diagnostics of one analysis: syntax errors first, then the code analysis results.
     */
    public static class AvailableDiagnostics {
        /**
         * publishCodeAnalysisErrors sends this list ahead of codeAnalysisErrors in one report.
         */
        public final List<Diagnostic> syntaxErrors = new ArrayList<>();
        public final List<Diagnostic> codeAnalysisErrors = new ArrayList<>();
    }

    public static class AnalysisTargets {
        /**
         * computeAnalysisTargets sets at most one of the two flags; both false means that analysis
         * has nothing to do.
         */
        public final boolean analyzeSaved;
        public final boolean analyzeDirty;

        public AnalysisTargets(boolean analyzeSaved, boolean analyzeDirty) {
            this.analyzeSaved = analyzeSaved;
            this.analyzeDirty = analyzeDirty;
        }
    }

    /**
     * One uri with its document (when open) and its modification counter: each edit increments
     * mtime, so an analysis created for an older mtime knows it is stale.
     */
    public static class PyDevUriInfo {
        private final String uri;
        public volatile PyDevDocument document;
        /**
         * Incremented under the info's lock by didChange and didClose; the synchronized methods of
         * this class read it under the same lock.
         */
        public volatile int mtime;
        /**
         * The mtime at the last save, or -1 before any save.
         */
        private int savedMtime = -1;
        /**
         * The last mtime handed out for analysis; -1 lets the next request through.
         */
        private int analyzedMtime = -1;
        /**
         * Set only by didOpen; while it is null nothing is published.
         */
        private EnhancedClientConnection client;

        /**
         * @param normalize whether the uri is first normalized (Uris.normalizeUri).
         */
        public PyDevUriInfo(String uri, boolean normalize) {
            // didOpen passes false, so uriAsStr gives back the client's own uri, which is the uri
            // the diagnostics are published under.
            this.uri = normalize ? Uris.normalizeUri(uri) : uri;
        }

        public String uriAsStr() {
            return uri;
        }

        public File uriAsFile() throws UnableToConvertUriToFile {
            try {
                return new File(Uris.toFsPath(uri));
            } catch (Exception e) {
                throw new UnableToConvertUriToFile(uri, e);
            }
        }

        /**
         * Nothing is analyzed for a stale mtime or for one already analyzed; otherwise the saved
         * contents when the buffer was saved at that mtime, else the dirty ones.
         */
        public synchronized AnalysisTargets computeAnalysisTargets(int mtime) {
            // For example, with mtime 3 already analyzed a call for 3 gets nothing, and so does a
            // call for 2 once the counter is at 3.
            if (mtime != this.mtime || mtime == analyzedMtime) {
                return new AnalysisTargets(false, false);
            }
            // Recording the mtime before returning means that, of several jobs asking for the same
            // mtime, only the first gets a target.
            analyzedMtime = mtime;
            // After markSaved at mtime 3 (savedMtime 3, analyzedMtime -1) a call for 3 analyzes
            // the saved contents; a later edit moves to 4, which no longer matches savedMtime, so
            // the dirty buffer is analyzed.
            boolean saved = savedMtime == mtime;
            return new AnalysisTargets(saved, !saved);
        }

        public void notifyOnParseDone(IPythonNature nature, String moduleName, SourceModule module, int mtime) {
            LSPLog.logInfo("Parsed: " + moduleName + " (mtime: " + mtime + ")");
        }

        /**
         * Publishes the syntax and code analysis errors unless a newer edit made them stale.
         */
        public void publishCodeAnalysisErrors(int mtime, AvailableDiagnostics diagnostics, String kind) {
            // Results from an analysis scheduled before the latest edit or close are dropped.
            if (mtime != this.mtime || client == null) {
                return;
            }
            List<Diagnostic> all = new ArrayList<>(diagnostics.syntaxErrors);
            all.addAll(diagnostics.codeAnalysisErrors);
            LSPLog.logInfo("Publishing " + kind + " report (" + all.size() + " diagnostics) for: " + uri);
            client.publishDiagnostics(new PublishDiagnosticsParams(uri, all));
        }

        /**
         * Resetting analyzedMtime lets a save at an mtime already analyzed as dirty be analyzed
         * again as saved.
         */
        private synchronized void markSaved() {
            savedMtime = mtime;
            analyzedMtime = -1;
        }
    }

    private final EnhancedClientConnection client;
    /**
     * Keyed by normalized uri; holds the same keys as buffers unless buffer creation in didOpen
     * failed.
     */
    private final Map<String, PyDevUriInfo> openUris = new ConcurrentHashMap<>();
    private final Map<String, PyDevEditorBuffer> buffers = new ConcurrentHashMap<>();
    private PyDevProjects pyDevProjects;
    private PyDevSettings pyDevSettings;

    public PyDevDocumentLifeCycleHandler(EnhancedClientConnection client) {
        this.client = client;
    }

    public void setPyDevProjects(PyDevProjects pyDevProjects) {
        this.pyDevProjects = pyDevProjects;
    }

    public void setPyDevSettings(PyDevSettings pyDevSettings) {
        this.pyDevSettings = pyDevSettings;
    }

    public PyDevEditorBuffer getPyDevEditorBuffer(String uri) {
        return buffers.get(Uris.normalizeUri(uri));
    }

    public void didOpen(DidOpenTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        // The info keeps the raw uri, while the map key below is normalized.
        PyDevUriInfo info = new PyDevUriInfo(uri, false);
        info.client = client;
        info.document = new PyDevDocument(pyDevProjects, uri, params.getTextDocument().getText());
        String key = Uris.normalizeUri(uri);
        // The info is registered before the buffer is made; when that fails the uri stays open
        // without a buffer and scheduleAnalysis only logs for it.
        openUris.put(key, info);
        try {
            // A folder with its own project markers (pyproject.toml, a venv...) gets its project.
            if (pyDevSettings.getAutoConfigProjects()) {
                pyDevProjects.computeProjectInfo(uri).ifPresent(pyDevProjects::autoConfigProject);
            }
            PyDevTargetProject targetProject = pyDevProjects.getTargetProject(info);
            File file = info.uriAsFile();
            // The IFile is looked up through the supplier each time the buffer asks for it, not
            // once here.
            buffers.put(key, new PyDevEditorBuffer(() -> getIFile(targetProject, file), info.document, file,
                    targetProject, pyDevSettings));
        } catch (Exception e) {
            LSPLog.logException("Unable to create buffer for: " + uri, e);
            return;
        }
        scheduleAnalysis(key, false);
    }

    /**
     * Gives null when the resource found is not a file; exceptions are wrapped unchecked because
     * the supplier in didOpen cannot throw checked ones.
     */
    private static IFile getIFile(PyDevTargetProject targetProject, File file) {
        try {
            IResource resource = targetProject.getResource(file, false);
            return resource instanceof IFile ? (IFile) resource : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void didChange(DidChangeTextDocumentParams params) {
        String key = Uris.normalizeUri(params.getTextDocument().getUri());
        PyDevUriInfo info = openUris.get(key);
        if (info == null) {
            LSPLog.logInfo("didChange for a buffer not opened: " + key);
            return;
        }
        PyDevDocument document = info.document;
        IDocument doc = document.document;
        try {
            // Changes apply in the order given, each one's range taken against the text as left by
            // the one before; a change without a range replaces the whole text.
            for (TextDocumentContentChangeEvent change : params.getContentChanges()) {
                Range range = change.getRange();
                if (range == null) {
                    doc.set(change.getText());
                } else {
                    int start = document.toOffset(range.getStart());
                    int end = document.toOffset(range.getEnd());
                    doc.replace(start, end - start, change.getText());
                }
            }
        } catch (BadLocationException e) {
            // A bad range ends the remaining changes of this notification, but the counter below
            // still advances and a new analysis is scheduled.
            LSPLog.log(e);
        }
        // Held on the same lock as computeAnalysisTargets so that no increment lands in the middle
        // of its check.
        synchronized (info) {
            info.mtime++;
        }
        scheduleAnalysis(key, false);
    }

    public void didSave(DidSaveTextDocumentParams params) {
        String key = Uris.normalizeUri(params.getTextDocument().getUri());
        PyDevUriInfo info = openUris.get(key);
        if (info != null) {
            // A save of a uri that is not open is ignored.
            info.markSaved();
            scheduleAnalysis(key, false);
        }
    }

    public void didClose(DidCloseTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        String key = Uris.normalizeUri(uri);
        // Both entries go, so later requests for this uri find no buffer.
        PyDevUriInfo info = openUris.remove(key);
        buffers.remove(key);
        if (info != null) {
            synchronized (info) {
                // Any analysis still running for it becomes stale.
                info.mtime++;
            }
        }
        // Clears the client's diagnostics for the raw uri even when it was not open.
        PyDevCodeAnalysis.clearErrors(client, uri);
    }

    /**
     * Forces a new analysis of the given open buffer.
     */
    public void scheduleNewAnalysis(String uri) {
        // force asks the analysis to run even when nothing changed since the last one.
        scheduleAnalysis(Uris.normalizeUri(uri), true);
    }

    public void scheduleNewAnalysisForAllOpenBuffers() {
        for (String key : openUris.keySet()) {
            scheduleAnalysis(key, true);
        }
    }

    private void scheduleAnalysis(String key, boolean force) {
        PyDevUriInfo info = openUris.get(key);
        PyDevEditorBuffer buffer = buffers.get(key);
        if (info == null || buffer == null) {
            LSPLog.logInfo("No open buffer to analyze for: " + key);
            return;
        }
        // The analysis captures info.mtime as it is now; any edit after this point makes its
        // results stale.
        PyDevCodeAnalysis analysis = new PyDevCodeAnalysis(buffer.getPythonNature(), info, info.mtime,
                buffer.getIFile(), force);
        Job job = new Job("PyDev: code analysis: " + key) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                analysis.setMonitor(monitor);
                analysis.run();
                return Status.OK_STATUS;
            }
        };
        // Runs at the job manager's BUILD priority, below interactive jobs.
        job.setPriority(Job.BUILD);
        job.schedule();
    }
}

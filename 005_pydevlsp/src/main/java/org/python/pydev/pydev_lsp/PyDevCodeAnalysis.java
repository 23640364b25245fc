/*
 * Analyses one open Python buffer and publishes its LSP diagnostics. run() first checks whether
 * the buffer version needs analysis (saved, dirty or forced). It then builds a SourceModule from
 * the document, reports the parse result to uriInfo, turns any parse error into a syntax
 * diagnostic and collects tests. A delayed job can publish a syntax-only report, while the
 * analysis visitor runs inside the nature's request bracket. Markers for this resource then become
 * a full report. A shared lock and flag decide which of the two reports is published.
 */
package org.python.pydev.pydev_lsp;

import com.python.pydev.analysis.additionalinfo.builders.AnalysisBuilderVisitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.python.pydev.ast.analysis.messages.IMessage;
import org.python.pydev.ast.builder.VisitorMemo;
import org.python.pydev.ast.codecompletion.revisited.modules.AbstractModule;
import org.python.pydev.ast.codecompletion.revisited.modules.SourceModule;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.concurrency.IRunnableWithMonitor;
import org.python.pydev.core.log.Log;
import org.python.pydev.parser.PyParser;
import org.python.pydev.pydev_lsp.builders.PyTestsCollectorBuilder;
import org.python.pydev.pydev_lsp.commands.ListTestsCommand;
import org.python.pydev.shared_core.io.FileUtils;
import org.python.pydev.shared_core.markers.PyMarkerUtils;
import org.python.pydev.shared_core.model.ErrorDescription;
import org.python.pydev.shared_core.resources.DocumentChanged;

/**
 * Each instance serves a single analysis request. setMonitor may replace the default monitor
 * before run is called.
 */
public class PyDevCodeAnalysis implements IRunnableWithMonitor {

    private final PyDevDocumentLifeCycleHandler.PyDevUriInfo uriInfo;
    /**
     * The buffer version this analysis was created for. It is compared with uriInfo.mtime to
     * detect staleness and is passed along with every parse notification and published report.
     */
    private final int mtime;
    private final IPythonNature nature;
    private final IFile resource;
    /**
     * Starts as a NullProgressMonitor so run works even if setMonitor is never called; it is not
     * final because setMonitor replaces it.
     */
    private IProgressMonitor monitor;
    /**
     * Makes run analyse even when computeAnalysisTargets reports neither a saved nor a dirty
     * target.
     */
    private boolean force;

    public PyDevCodeAnalysis(IPythonNature nature, PyDevDocumentLifeCycleHandler.PyDevUriInfo uriInfo, int mtime,
            IFile resource, boolean force) {
        this.monitor = new NullProgressMonitor();
        this.uriInfo = uriInfo;
        this.mtime = mtime;
        this.nature = nature;
        this.resource = resource;
        this.force = force;
    }

    /**
     * Publishing an empty list for the uri replaces whatever diagnostics the client currently
     * shows for it.
     */
    public static void clearErrors(EnhancedClientConnection connection, String uri) {
        PublishDiagnosticsParams params = new PublishDiagnosticsParams(uri,
                Collections.emptyList());
        connection.publishDiagnostics(params);
    }

    public void run() {
        if (monitor.isCanceled()) {
            return;
        }
        PyDevDocument document = uriInfo.document;
        if (document == null) {
            LSPLog.logInfo("Code analysys for buffer: " + uriInfo.uriAsStr() + ": no document.");
            return;
        }
        IDocument doc = document.document;

        // Syntax errors are added first and code-analysis errors only at the end. Because the
        // delayed job shares this object, a partial report carries syntax errors only.
        PyDevDocumentLifeCycleHandler.AvailableDiagnostics diagnostics = new PyDevDocumentLifeCycleHandler.AvailableDiagnostics();

        PyDevDocumentLifeCycleHandler.AnalysisTargets analysisTargets = uriInfo.computeAnalysisTargets(mtime);

        // When none of the three conditions holds, run does nothing at all.
        if (analysisTargets.analyzeSaved || analysisTargets.analyzeDirty || this.force) {
            if (analysisTargets.analyzeSaved) {
                LSPLog.logInfo("Code analysis for saved buffer: " + uriInfo.uriAsStr());
                // Saved times are recorded only on the saved path, not for dirty or forced runs.
                DocumentChanged.markSavedTimes(this.resource, document.document);

            } else if (analysisTargets.analyzeDirty) {
                LSPLog.logInfo("Code analysis for dirty buffer: " + uriInfo.uriAsStr());

            } else if (this.force) {
                LSPLog.logInfo("Code analysis (forced) for buffer: " + uriInfo.uriAsStr());
            }

            SourceModule module;
            try {
                File file = uriInfo.uriAsFile();

                String moduleName = nature.resolveModule(file);
                // Get the info on the module and see if there are parse errors.

                module = AbstractModule.createModuleFromDoc(moduleName, file, doc, nature, true);
                if (module == null) {
                    LSPLog.logInfo("Code analysys for buffer: " + uriInfo.uriAsStr() + ": no module from doc.");
                } else {
                    // The parse result is handed over even when the module has a parse error.
                    uriInfo.notifyOnParseDone(nature, moduleName, module, mtime);

                    if (module.parseError != null) {
                        // createErrorDesc may return null, in which case no syntax diagnostic is
                        // added.
                        ErrorDescription errorDescription = PyParser.createErrorDesc(module.parseError, doc);
                        if (errorDescription != null) {
                            Diagnostic diagnostic = createDiagnosticFromErrorDescription(doc, errorDescription);
                            diagnostics.syntaxErrors.add(diagnostic);
                            // Returning here also skips test collection, scheduling and
                            // publishing.
                            if (monitor.isCanceled()) {
                                return;
                            }
                        }
                    }
                }

                // Handle tests collection separately.
                if (module != null && file.getName().startsWith("test")) {
                    // Test collection only runs for files whose name starts with "test" (and that
                    // gave a module).
                    List<Map<String, Object>> tests = ListTestsCommand.getTestsFromAst(uriInfo.uriAsStr(),
                            FileUtils.getFileAbsolutePath(file), module.getAst());

                    PyTestsCollectorBuilder.notifyAboutTests(uriInfo.uriAsStr(), tests);
                }
            } catch (Exception e) {
                // Any failure while parsing or collecting tests ends the run before a publish job
                // is scheduled, so nothing is published for this run.
                LSPLog.log(e);
                return;
            }

            // important: publishedReportWithCodeAnalysis is only changed below (and always while holding
            // publishReportLock).
            Object publishReportLock = new Object();
            // A one-element array lets the anonymous Job read a flag that this method later sets,
            // since captured locals must be effectively final.
            boolean[] publishedReportWithCodeAnalysis = new boolean[1];

            // If the full analysis is slow, this job publishes the syntax-only diagnostics. Its
            // isCanceled check uses the job's own monitor parameter, not this class's monitor.
            Job publishSyntaxReport = new Job("PyDev: publish syntax report:" + uriInfo.uriAsStr()) {
                protected IStatus run(IProgressMonitor monitor) {
                    if (monitor.isCanceled()) {
                        return Status.OK_STATUS;
                    }
                    synchronized (publishReportLock) {
                        if (!publishedReportWithCodeAnalysis[0]) {
                            // i.e.: only report the syntax errors if the full report is still not published
                            uriInfo.publishCodeAnalysisErrors(mtime, diagnostics, "partial");
                        }
                    }

                    return Status.OK_STATUS;
                }

            };
            publishSyntaxReport.setPriority(Job.BUILD);
            // The job runs 1500 ms from now. If the full report reaches the locked block first,
            // the job is cancelled or sees the flag and skips. If the job already holds the lock,
            // its partial report goes out first and the full one replaces it afterwards.
            publishSyntaxReport.schedule(1500);

            // The early returns from here on leave the syntax job scheduled, so it can still
            // publish the partial report.
            if (monitor.isCanceled()) {
                return;
            }

            ArrayList<Diagnostic> codeAnalysisErrors = new ArrayList<>();

            // When startRequests returns false there is no matching endRequests call, so the
            // method returns before entering the try block.
            if (!nature.startRequests()) {
                return;
            }
            try {
                if (monitor.isCanceled()) {
                    return;
                }

                // The document's modification stamp serves as the document time, both in the memo
                // and in the visit call.
                long docTime = ((IDocumentExtension4) document.document).getModificationStamp();
                // This local shadows the field, so the visitor is always forced regardless of
                // this.force.
                boolean force = true;
                AnalysisBuilderVisitor visitor = new AnalysisBuilderVisitor();
                LSPMarkerHandler markerHandler = new LSPMarkerHandler();
                visitor.setMarkerHandler(markerHandler);
                visitor.memo = new VisitorMemo();
                // Tells the visitor that this is a single-resource visit rather than a full build.
                visitor.memo.put("IS_FULL_BUILD", false);
                visitor.memo.put("DOCUMENT_TIME", docTime);
                // visitingWillStart and visitingEnded bracket the visit; the finally block
                // guarantees visitingEnded even when the visit throws.
                visitor.visitingWillStart(new NullProgressMonitor(), false, null);
                try {
                    visitor.doVisitChangedResource(nature, this.resource, uriInfo.document.document, null, module,
                            new NullProgressMonitor(), force, 2, docTime, true);
                } finally {
                    visitor.visitingEnded(new NullProgressMonitor());
                }

                // The marker handler collected markers grouped by resource and then by a string
                // key.
                for (Map.Entry<IResource, Map<String, List<PyMarkerUtils.MarkerInfo>>> resourceEntry : markerHandler.resourceToMarkers
                        .entrySet()) {
                    IResource key = resourceEntry.getKey();
                    // Resources are compared by identity, and markers recorded for any other
                    // resource are dropped.
                    if (key == this.resource) {
                        // i.e.: Only add markers for this resource.
                        for (Map.Entry<String, List<PyMarkerUtils.MarkerInfo>> problemEntry : resourceEntry.getValue()
                                .entrySet()) {
                            codeAnalysisErrors.ensureCapacity(codeAnalysisErrors.size() + problemEntry.getValue().size());
                            for (PyMarkerUtils.MarkerInfo m : problemEntry.getValue()) {
                                codeAnalysisErrors.add(createDiagnosticFromMarkerInfo(doc, m));
                            }
                        }
                    }
                }

                // Holding the lock makes the cancel, the flag set and the full publish atomic with
                // respect to the job's flag check, so a partial report can never follow the full
                // one.
                synchronized (publishReportLock) {
                    publishSyntaxReport.cancel();
                    publishedReportWithCodeAnalysis[0] = true;
                    diagnostics.codeAnalysisErrors.addAll(codeAnalysisErrors);
                    uriInfo.publishCodeAnalysisErrors(mtime, diagnostics, "full");
                }

            } catch (OperationCanceledException e) {
                // Ignore
            } finally {
                try {
                    // This finally runs only after a successful startRequests, keeping the
                    // start/end calls paired; errors raised while ending are logged rather than
                    // thrown.
                    nature.endRequests();
                } catch (Throwable e) {
                    Log.log("Error when analyzing: " + uriInfo.uriAsStr(), e);
                }
            }
        } // else:
        // I.e.: Did not run, not dirty/saved and not forced.
    }

    private Diagnostic createDiagnosticFromErrorDescription(IDocument doc, ErrorDescription errorDescription) {
        int errorDescriptionBeginLine = errorDescription.getBeginLine(doc);
        int startLine = errorDescriptionBeginLine - 1;
        int endLine = errorDescription.getEndLine(doc) - 1;
        int startCol = errorDescription.getBeginColumn(doc);
        int endCol = errorDescription.getEndCol(doc);

        Position start = new Position(startLine, startCol);
        Position end = new Position(endLine, endCol);
        Range range = new Range(start, end);
        String message = errorDescription.message;

        Diagnostic diagnostic = new Diagnostic(range,
                message, DiagnosticSeverity.Error,
                "PyDev: syntax error");
        return diagnostic;
    }

    /**
     * Marker coordinates are copied unchanged. Unknown severities fall back to Error. A String
     * PYDEV_TYPE becomes the code as-is, while an Integer is converted through getTypeAsString, so
     * 3 becomes "3". Any other value leaves the code unset.
     */
    private Diagnostic createDiagnosticFromMarkerInfo(IDocument doc, PyMarkerUtils.MarkerInfo m) {
        int startLine = m.lineStart;
        int startCol = m.colStart;
        int endLine = m.lineEnd;
        int endCol = m.colEnd;
        String message = m.message;

        Position start = new Position(startLine, startCol);
        Position end = new Position(endLine, endCol);
        Range range = new Range(start, end);
        DiagnosticSeverity diagnosticSeverity;
        switch (m.severity) {
            case IMarker.SEVERITY_WARNING:
                diagnosticSeverity = DiagnosticSeverity.Warning;
                break;
            case IMarker.SEVERITY_INFO:
                diagnosticSeverity = DiagnosticSeverity.Information;
                break;
            case IMarker.SEVERITY_ERROR:
                diagnosticSeverity = DiagnosticSeverity.Error;
                break;
            default:
                diagnosticSeverity = DiagnosticSeverity.Error;
        }

        Diagnostic diagnostic = new Diagnostic(range,
                message, diagnosticSeverity,
                "PyDev");
        if (m.additionalInfo != null) {
            // Use the PyDev type as the code, if available.
            Object pyDevType = m.additionalInfo.get("PYDEV_TYPE");
            if (pyDevType instanceof String) {
                diagnostic.setCode((String) pyDevType);
            } else if (pyDevType instanceof Integer) {
                diagnostic.setCode(getTypeAsString((Integer) pyDevType));
            }
        }
        return diagnostic;
    }

    /**
     * Maps marker type ids to short labels; getCodeFromMarker reads from this map.
     */
    private static Map<String, String> markerToLabel = new HashMap<>();

    static {
        markerToLabel.put("com.python.pydev.analysis.pydev_analysis_problemmarker", "pydev");
        markerToLabel.put("org.python.pydev.pylintproblemmarker", "pylint");
        markerToLabel.put("org.python.pydev.mypyproblemmarker", "mypy");
        markerToLabel.put("org.python.pydev.ruffproblemmarker", "ruff");
        markerToLabel.put("org.python.pydev.flake8problemmarker", "flake8");
    }

    /**
     * Unknown marker types are logged and fall back to the raw type string, so the result is
     * always the Left side.
     */
    private Either<String, Integer> getCodeFromMarker(String markerType) {
        String use = markerToLabel.get(markerType);
        if (use == null) {
            Log.log("Did not find label for marker type: " + markerType);
            use = markerType;
        }
        return Either.forLeft(use);
    }

    public final static String CODE_ANALYSIS_DIAGNOSTIC_SOURCE = "PyDev";
    /**
     * Equals getTypeAsString(3), the form produced when an integer type is turned into a
     * diagnostic code.
     */
    public final static String TYPE_UNDEFINED_VARIABLE_CODE = "3";

    private Diagnostic createDiagnosticFromMessage(IDocument doc, IMessage codeAnalysisMessage) {
        int startLine = codeAnalysisMessage.getStartLine(doc) - 1;
        int startCol = codeAnalysisMessage.getStartCol(doc) - 1;
        int endLine = codeAnalysisMessage.getEndLine(doc) - 1;
        int endCol = codeAnalysisMessage.getEndCol(doc) - 1;
        String message = codeAnalysisMessage.getMessage();

        Position start = new Position(startLine, startCol);
        Position end = new Position(endLine, endCol);
        Range range = new Range(start, end);
        DiagnosticSeverity diagnosticSeverity;
        switch (codeAnalysisMessage.getSeverity()) {
            case IMarker.SEVERITY_WARNING:
                diagnosticSeverity = DiagnosticSeverity.Warning;
                break;
            case IMarker.SEVERITY_INFO:
                diagnosticSeverity = DiagnosticSeverity.Information;
                break;
            case IMarker.SEVERITY_ERROR:
                diagnosticSeverity = DiagnosticSeverity.Error;
                break;
            default:
                diagnosticSeverity = DiagnosticSeverity.Error;
        }

        Diagnostic diagnostic = new Diagnostic(range,
                message, diagnosticSeverity,
                CODE_ANALYSIS_DIAGNOSTIC_SOURCE);
        diagnostic.setCode(getTypeAsString(codeAnalysisMessage.getType()));
        return diagnostic;
    }

    public void setMonitor(IProgressMonitor monitor) {
        // Reports cancellation when the wrapped monitor is cancelled or when uriInfo.mtime no
        // longer equals this request's mtime. A newer buffer version therefore stops a stale run
        // at every isCanceled check in run.
        this.monitor = new ProgressMonitorWrapper(monitor) {
            public boolean isCanceled() {
                if (super.isCanceled() || uriInfo.mtime != mtime) {
                    return true;
                }
                return false;
            };
        };

    }

    /**
     * Returns the plain decimal form of the type, for example 12 becomes "12".
     */
    public static String getTypeAsString(int type) {
        return Integer.toString(type);
    }

}

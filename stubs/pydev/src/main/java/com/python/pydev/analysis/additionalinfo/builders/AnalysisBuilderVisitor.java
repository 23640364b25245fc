// Stand-in for the code model's analysis builder participant: analyses a module (unused imports,
// undefined names) and reports the findings as markers through the marker handler it is given.
package com.python.pydev.analysis.additionalinfo.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.python.pydev.ast.analysis.messages.IMessage;
import org.python.pydev.ast.builder.PyDevBuilderVisitor;
import org.python.pydev.ast.codecompletion.revisited.modules.AbstractModule;
import org.python.pydev.ast.codecompletion.revisited.modules.SourceModule;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.shared_core.callbacks.ICallback0;
import org.python.pydev.shared_core.markers.PyMarkerUtils;

import com.python.pydev.analysis.LintersRunner;
import com.python.pydev.analysis.OccurrencesAnalyzer;

public class AnalysisBuilderVisitor extends PyDevBuilderVisitor {

    public static final String PYDEV_ANALYSIS_PROBLEM_MARKER = "com.python.pydev.analysis.pydev_analysis_problemmarker";

    private IMarkerHandler markerHandler;

    public void setMarkerHandler(IMarkerHandler markerHandler) {
        this.markerHandler = markerHandler;
    }

    @Override
    public void visitChangedResource(IResource resource, ICallback0<IDocument> document, IProgressMonitor monitor) {
        IDocument doc = document.call();
        if (doc != null) {
            doVisitChangedResource(null, resource, doc, null, null, monitor, false, 0, 0, true);
        }
    }

    @Override
    public void visitRemovedResource(IResource resource, ICallback0<IDocument> document, IProgressMonitor monitor) {
        if (markerHandler != null) {
            markerHandler.deleteAnalysisMarkers(resource);
        }
    }

    /**
     * Analyses the document and replaces the analysis markers of the resource with the findings
     * (none while the module has a syntax error).
     *
     * @param moduleCallback gives the parsed module when module is null (when both are null the
     * document is parsed here).
     */
    public void doVisitChangedResource(IPythonNature nature, IResource resource, IDocument document,
            ICallback0<SourceModule> moduleCallback, SourceModule module, IProgressMonitor monitor, boolean force,
            int analysisCause, long documentTime, boolean forceAnalyzeInThisThread) {
        if (markerHandler == null) {
            return;
        }
        if (module == null && moduleCallback != null) {
            module = moduleCallback.call();
        }
        if (module == null) {
            module = AbstractModule.createModuleFromDoc(null, null, document, nature, false);
        }
        List<PyMarkerUtils.MarkerInfo> markers = new ArrayList<>();
        if (module.parseError == null) {
            boolean reportUnusedImports = !"__init__.py".equals(resource.getName());
            for (IMessage message : OccurrencesAnalyzer.analyze(document.get(), reportUnusedImports)) {
                markers.add(toMarkerInfo(document, message));
            }
        }
        markerHandler.replaceMarkers(markers, resource, PYDEV_ANALYSIS_PROBLEM_MARKER, true, monitor);
        LintersRunner.lint(nature, resource, document, markerHandler, monitor);
    }

    /**
     * A marker with 0-based lines and columns, holding the analysis type as PYDEV_TYPE.
     */
    private static PyMarkerUtils.MarkerInfo toMarkerInfo(IDocument doc, IMessage message) {
        Map<String, Object> additionalInfo = new HashMap<>();
        additionalInfo.put("PYDEV_TYPE", message.getType());
        return new PyMarkerUtils.MarkerInfo(doc, message.getMessage(), PYDEV_ANALYSIS_PROBLEM_MARKER,
                message.getSeverity(), false, false, message.getStartLine(doc) - 1, message.getStartCol(doc) - 1,
                message.getEndLine(doc) - 1, message.getEndCol(doc) - 1, additionalInfo);
    }
}

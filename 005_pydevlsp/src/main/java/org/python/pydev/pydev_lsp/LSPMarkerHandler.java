/*
 * Collects analysis markers in memory, keyed by resource and then by marker type, so the server
 * can report them to the client. Analysis code calls the replace and delete methods, and readers
 * use the public map directly.
 */
package org.python.pydev.pydev_lsp;

import com.python.pydev.analysis.additionalinfo.builders.IMarkerHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.python.pydev.shared_core.markers.PyMarkerUtils;

/**
 * Save info on analysis problems so that we can report back to the IDE.
 */
public class LSPMarkerHandler implements IMarkerHandler {

    /**
     * Inner map goes from marker type id to that type's full marker list; a resource appears here
     * only after its first replaceMarkers call.
     */
    public final Map<IResource, Map<String, List<PyMarkerUtils.MarkerInfo>>> resourceToMarkers = new HashMap<>();

    @Override
    public void replaceMarkers(List<PyMarkerUtils.MarkerInfo> lst, IResource resource, String markerType,
            boolean removeUserEditable, IProgressMonitor monitor) {
        Map<String, List<PyMarkerUtils.MarkerInfo>> map = resourceToMarkers.get(resource);
        if (map == null) {
            map = new HashMap<>();
            resourceToMarkers.put(resource, map);
        }
        // Replaces rather than appends, so the given list becomes the complete marker set for this
        // resource and type.
        map.put(markerType, lst);
    }

    @Override
    public void deleteAnalysisMarkers(IResource r) {
        resourceToMarkers.remove(r);
    }

    @Override
    public void deleteOnlyPydevAnalysisMarkers(IResource r) {
        String markerType = "com.python.pydev.analysis.pydev_analysis_problemmarker";
        Map<String, List<PyMarkerUtils.MarkerInfo>> map = resourceToMarkers.get(r);
        if (map != null) {
            // Other marker types, and a possibly empty inner map, stay in place.
            map.remove(markerType);
        }
    }

    @Override
    public void deleteMarkers(IResource resource, String problemMarkerId) {
        Map<String, List<PyMarkerUtils.MarkerInfo>> map = resourceToMarkers.get(resource);
        if (map != null) {
            map.remove(problemMarkerId);
        }
    }
}

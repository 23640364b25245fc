// Stand-in for the code model's marker sink: where the analysis reports the markers of a resource.
package com.python.pydev.analysis.additionalinfo.builders;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.python.pydev.shared_core.markers.PyMarkerUtils;

public interface IMarkerHandler {

    /**
     * Replaces the markers of the given type of the resource with the given list.
     */
    void replaceMarkers(List<PyMarkerUtils.MarkerInfo> lst, IResource resource, String markerType,
            boolean removeUserEditable, IProgressMonitor monitor);

    void deleteAnalysisMarkers(IResource r);

    void deleteOnlyPydevAnalysisMarkers(IResource r);

    void deleteMarkers(IResource resource, String problemMarkerId);
}

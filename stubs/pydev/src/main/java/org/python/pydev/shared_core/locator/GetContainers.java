// Stand-in for the code model's lookup of a workspace folder by its file system path.
package org.python.pydev.shared_core.locator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;

public class GetContainers {

    /**
     * The path of the location relative to the container's location, or null when it is not under it.
     */
    static IPath relativeTo(IPath location, IContainer container) {
        IPath containerLocation = container.getLocation();
        if (containerLocation == null || location == null || !containerLocation.isPrefixOf(location)) {
            return null;
        }
        return location.removeFirstSegments(containerLocation.segmentCount()).setDevice(null);
    }

    /**
     * The container (the given one or a folder in it) whose location is the given absolute path, or
     * null when the path is not under the container's location, is a file on disk, or (with mustExist)
     * the workspace does not hold it.
     */
    public static IContainer getContainerInContainer(IPath location, IContainer container, boolean mustExist) {
        IPath relative = relativeTo(location, container);
        if (relative == null || location.toFile().isFile()) {
            return null;
        }
        IContainer ret = relative.segmentCount() == 0 ? container : container.getFolder(relative);
        if (mustExist && !ret.exists()) {
            return null;
        }
        return ret;
    }
}

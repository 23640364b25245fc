// Stand-in for the code model's lookup of a workspace file by its file system path.
package org.python.pydev.shared_core.locator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public class GetFiles {

    /**
     * The file of the container whose location is the given absolute path, or null when the path is
     * not under the container's location, is the container itself or a directory on disk, or (with
     * mustExist) the workspace does not hold it.
     */
    public static IFile getFileInContainer(IPath location, IContainer container, boolean mustExist) {
        IPath relative = GetContainers.relativeTo(location, container);
        if (relative == null || relative.segmentCount() == 0 || location.toFile().isDirectory()) {
            return null;
        }
        IFile file = container.getFile(relative);
        if (mustExist && !file.exists()) {
            return null;
        }
        return file;
    }
}

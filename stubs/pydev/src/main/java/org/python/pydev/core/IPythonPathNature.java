// Stand-in for the code model's project python path (source folders): only the members the language
// server calls.
package org.python.pydev.core;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public interface IPythonPathNature {

    /**
     * @param projectSourcePath workspace paths joined with '|', which may use ${PROJECT_DIR_NAME}
     *        for the project's name (e.g. "/${PROJECT_DIR_NAME}/src").
     */
    void setProjectSourcePath(String projectSourcePath) throws CoreException;

    /**
     * @param replace whether ${PROJECT_DIR_NAME} is replaced by the project name.
     */
    Set<String> getProjectSourcePathSet(boolean replace) throws CoreException;

    /**
     * The source folders that exist in the workspace.
     */
    Set<IResource> getProjectSourcePathFolderSet() throws CoreException;

    List<String> getProjectExternalSourcePathAsList(boolean replace) throws CoreException;

    /**
     * The file system paths of the source folders, then the external source folders, then the
     * interpreter's python path (info, or the manager's default when info is null; none when both
     * are null).
     */
    List<String> getCompleteProjectPythonPath(IInterpreterInfo info, IInterpreterManager manager);
}

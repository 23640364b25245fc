// Stand-in for the code model's project python path: the source folders of one project, kept in
// memory as workspace paths joined with '|'.
package org.python.pydev.plugin.nature;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.shared_core.log.Log;

/**
 * Resolves one project's python path from its source-folder string and external-folder string,
 * then appends the interpreter's own path entries. In this stub both strings change only through
 * these setters and are never written to disk, unlike PyDev, which stores them in the project's
 * .pydevproject file.
 */
public class PythonPathNature implements IPythonPathNature {

    private static final String PROJECT_DIR_NAME = "${PROJECT_DIR_NAME}";

    private final PythonNature nature;
    private volatile String projectSourcePath = "";
    private volatile String externalSourcePath = "";

    PythonPathNature(PythonNature nature) {
        this.nature = nature;
    }

    @Override
    public void setProjectSourcePath(String projectSourcePath) throws CoreException {
        this.projectSourcePath = projectSourcePath == null ? "" : projectSourcePath;
    }

    void setProjectExternalSourcePath(String externalSourcePath) {
        this.externalSourcePath = externalSourcePath == null ? "" : externalSourcePath;
    }

    @Override
    public Set<String> getProjectSourcePathSet(boolean replace) throws CoreException {
        return split(projectSourcePath, replace);
    }

    @Override
    public Set<IResource> getProjectSourcePathFolderSet() throws CoreException {
        Set<IResource> ret = new LinkedHashSet<>();
        for (String path : getProjectSourcePathSet(true)) {
            IResource member = ResourcesPlugin.getWorkspace().getRoot()
                    .findMember(new org.eclipse.core.runtime.Path(path));
            if (member instanceof IContainer) {
                ret.add(member);
            }
        }
        return ret;
    }

    @Override
    public List<String> getProjectExternalSourcePathAsList(boolean replace) throws CoreException {
        return new ArrayList<>(split(externalSourcePath, replace));
    }

    @Override
    public List<String> getCompleteProjectPythonPath(IInterpreterInfo info, IInterpreterManager manager) {
        List<String> ret = new ArrayList<>();
        try {
            for (IResource folder : getProjectSourcePathFolderSet()) {
                IPath location = folder.getLocation();
                if (location != null) {
                    ret.add(location.toOSString());
                }
            }
            ret.addAll(getProjectExternalSourcePathAsList(true));
        } catch (CoreException e) {
            Log.log(e);
        }
        if (info == null && manager != null) {
            try {
                info = manager.getDefaultInterpreterInfo(false);
            } catch (MisconfigurationException e) {
                // No interpreter: only the project's folders.
            }
        }
        if (info != null) {
            ret.addAll(info.getPythonPath());
        }
        return ret;
    }

    private Set<String> split(String paths, boolean replace) {
        Set<String> ret = new LinkedHashSet<>();
        for (String s : paths.split("\\|")) {
            s = s.trim();
            if (s.isEmpty()) {
                continue;
            }
            if (replace) {
                s = s.replace(PROJECT_DIR_NAME, nature.getProject().getName());
            }
            ret.add(s);
        }
        return ret;
    }
}

// Stand-in for the code model's listener of Python natures: told when a project's python path was
// rebuilt.
package org.python.pydev.plugin.nature;

import org.eclipse.core.resources.IProject;
import org.python.pydev.core.IPythonNature;

public interface IPythonNatureListener {

    void notifyPythonPathRebuilt(IProject project, IPythonNature nature);
}

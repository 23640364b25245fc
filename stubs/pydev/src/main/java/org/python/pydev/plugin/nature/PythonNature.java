// Stand-in for the code model's Python nature of a project: kept as a session property of the
// project, with its python path (source folders) and interpreter name.
package org.python.pydev.plugin.nature;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.python.pydev.ast.builder.PyDevBuilder;
import org.python.pydev.ast.codecompletion.revisited.ASTManager;
import org.python.pydev.ast.codecompletion.revisited.ModulesManager;
import org.python.pydev.ast.interpreter_managers.InterpreterManagersAPI;
import org.python.pydev.core.ICodeCompletionASTManager;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.shared_core.global_feedback.GlobalFeedback;

public class PythonNature implements IPythonNature {

    private static final QualifiedName NATURE_KEY = new QualifiedName("org.python.pydev", "PythonNature");
    private static final long REBUILD_DELAY_MILLIS = 500;

    private final IProject project;
    private final PythonPathNature pythonPathNature = new PythonPathNature(this);
    private final ReentrantLock requestsLock = new ReentrantLock();
    private volatile String interpreterName;
    private volatile ICodeCompletionASTManager astManager;

    private PythonNature(IProject project) {
        this.project = project;
    }

    /**
     * @return the nature added to the project, or null (also for a null, missing or closed project).
     */
    public static PythonNature getPythonNature(IProject project) {
        if (project == null || !project.isAccessible()) {
            return null;
        }
        try {
            return (PythonNature) project.getSessionProperty(NATURE_KEY);
        } catch (CoreException e) {
            return null;
        }
    }

    /**
     * Adds the nature to the project (the existing one is kept). Null arguments leave their value
     * unset; a null interpreter means "Default". The grammar follows the interpreter, so the
     * version is not kept, and the stand-in applies no variable substitution.
     */
    public static synchronized PythonNature addNature(IProject project, IProgressMonitor monitor, String version,
            String projectPythonpath, String externalProjectPythonpath, String projectInterpreter,
            Map<String, String> variableSubstitution) throws CoreException {
        PythonNature nature = getPythonNature(project);
        if (nature != null) {
            return nature;
        }
        nature = new PythonNature(project);
        nature.interpreterName = projectInterpreter == null ? "Default" : projectInterpreter;
        nature.pythonPathNature.setProjectSourcePath(projectPythonpath);
        nature.pythonPathNature.setProjectExternalSourcePath(externalProjectPythonpath);
        project.setSessionProperty(NATURE_KEY, nature);
        // A python project gets the builder that runs the builder participants on its changes.
        PyDevBuilder.install();
        return nature;
    }

    /**
     * @return the natures of the open projects of the workspace.
     */
    public static List<PythonNature> getInitializedPythonNatures() {
        List<PythonNature> ret = new ArrayList<>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            PythonNature nature = getPythonNature(project);
            if (nature != null) {
                ret.add(nature);
            }
        }
        return ret;
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public PythonPathNature getPythonPathNature() {
        return pythonPathNature;
    }

    public String getProjectInterpreterName() throws CoreException {
        return interpreterName;
    }

    /**
     * A null interpreter name keeps the current one (the grammar follows the interpreter, so the
     * version is not kept).
     */
    public void setVersion(String version, String interpreterName) throws CoreException {
        if (interpreterName != null) {
            this.interpreterName = interpreterName;
        }
    }

    /**
     * "Default" is the first configured interpreter; any other name must be configured.
     */
    @Override
    public IInterpreterInfo getProjectInterpreter() throws MisconfigurationException {
        IInterpreterManager manager = InterpreterManagersAPI.getPythonInterpreterManager();
        IInterpreterInfo[] infos = manager == null ? new IInterpreterInfo[0] : manager.getInterpreterInfos();
        if ("Default".equals(interpreterName) && infos.length > 0) {
            return infos[0];
        }
        for (IInterpreterInfo info : infos) {
            if (info.getName().equals(interpreterName)) {
                return info;
            }
        }
        throw new MisconfigurationException(
                "Interpreter: " + interpreterName + " not configured (project: " + project.getName() + ").");
    }

    /**
     * The major.minor of the project's interpreter as major * 100 + minor (e.g. 311 for 3.11).
     */
    @Override
    public int getGrammarVersion() throws MisconfigurationException {
        String v = getProjectInterpreter().getVersion();
        try {
            String[] parts = v.split("\\.");
            return Integer.parseInt(parts[0]) * 100 + Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            throw new MisconfigurationException("Unexpected interpreter version: " + v);
        }
    }

    /**
     * The project is checked against its interpreter's grammar only.
     */
    @Override
    public AdditionalGrammarVersionsToCheck getAdditionalGrammarVersions() throws MisconfigurationException {
        return null;
    }

    /**
     * The index of the modules in the project's source folders (and external source folders),
     * created on first use and again on each rebuild of the path.
     */
    @Override
    public ICodeCompletionASTManager getAstManager() {
        ICodeCompletionASTManager manager = astManager;
        if (manager == null) {
            manager = createAstManager(false);
            astManager = manager;
        }
        return manager;
    }

    private ICodeCompletionASTManager createAstManager(boolean reportFolders) {
        List<File> roots = new ArrayList<>();
        for (String path : pythonPathNature.getCompleteProjectPythonPath(null, null)) {
            if (reportFolders) {
                GlobalFeedback.progress("Python path folder: " + path);
            }
            roots.add(new File(path));
        }
        return new ASTManager(new ModulesManager(roots));
    }

    /**
     * The stand-in's index lives in memory only, so there is nothing to write.
     */
    public void saveAstManager() {
    }

    /**
     * Replaces the index built from the old python path by one of the current python path, then
     * tells the listeners. The global feedback listeners see the start, each folder and the end.
     * This runs in the background, after the caller has returned (and has stored the settings that
     * came with the change): it starts REBUILD_DELAY_MILLIS later.
     */
    public void rebuildPath() {
        new Job("Rebuilding python path: " + project.getName()) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                GlobalFeedback.start(getName());
                try {
                    astManager = createAstManager(true);
                } finally {
                    GlobalFeedback.end();
                }
                PythonNatureListenersManager.notifyPythonPathRebuilt(project, PythonNature.this);
                return Status.OK_STATUS;
            }
        }.schedule(REBUILD_DELAY_MILLIS);
    }

    /**
     * The folder of the python path holding the file that is nearest to it gives the module name:
     * /src/pkg/mod.py in /src gives pkg.mod, and /src/pkg/__init__.py gives pkg.
     */
    @Override
    public String resolveModule(File file) {
        Path filePath = file.toPath().toAbsolutePath().normalize();
        IInterpreterInfo info = null;
        try {
            info = getProjectInterpreter();
        } catch (MisconfigurationException e) {
            // Only the project's folders then.
        }
        Path best = null;
        for (String entry : pythonPathNature.getCompleteProjectPythonPath(info, null)) {
            Path root = new File(entry).toPath().toAbsolutePath().normalize();
            if (filePath.startsWith(root) && !filePath.equals(root)
                    && (best == null || root.getNameCount() > best.getNameCount())) {
                best = root;
            }
        }
        if (best == null) {
            return null;
        }
        String relative = best.relativize(filePath).toString().replace('\\', '/');
        int dot = relative.lastIndexOf('.');
        if (dot > relative.lastIndexOf('/')) {
            relative = relative.substring(0, dot);
        }
        if (relative.equals("__init__")) {
            return null;
        }
        if (relative.endsWith("/__init__")) {
            relative = relative.substring(0, relative.length() - "/__init__".length());
        }
        return relative.replace('/', '.');
    }

    /**
     * One request at a time per project; true once the caller holds it.
     */
    @Override
    public boolean startRequests() {
        requestsLock.lock();
        return true;
    }

    @Override
    public void endRequests() {
        requestsLock.unlock();
    }

    @Override
    public String toString() {
        return "PythonNature: " + project.getName();
    }
}

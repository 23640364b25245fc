/*
 * Holds one language-server project's settings (interpreter executable, source folders, forced
 * builtins, environment and extra python path entries) and mirrors them into an Eclipse workspace
 * project with a Python nature. updateProjectPythonPath drives the work. It first registers the
 * interpreter through setInterpreterInfo, then computes the folders that must be on the python
 * path. If those differ from the project's current linked folders, it replaces the folders with
 * links to them and rewrites the project source path. getProject creates, opens and configures the
 * workspace project on first use under a lock. getResource maps filesystem paths to resources
 * inside the linked folders. Root folders come from the shared PyDevProjects, so they and the
 * setters must be in place before updateProjectPythonPath runs.
 */
package org.python.pydev.pydev_lsp.projects;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.lsp4j.MessageType;
import org.python.pydev.ast.interpreter_managers.InterpreterInfo;
import org.python.pydev.ast.interpreter_managers.InterpreterManagersAPI;
import org.python.pydev.ast.interpreter_managers.PythonInterpreterManager;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.plugin.nature.PythonNature;
import org.python.pydev.shared_core.io.FileUtils;
import org.python.pydev.shared_core.locator.GetContainers;
import org.python.pydev.shared_core.locator.GetFiles;
import org.python.pydev.shared_core.log.Log;
import org.python.pydev.shared_core.progress.PrintProgressMonitor;
import org.python.pydev.shared_core.resource_stubs.FileStub;
import org.python.pydev.shared_core.resource_stubs.FolderStub;
import org.python.pydev.shared_core.string.FastStringBuffer;
import org.python.pydev.shared_core.string.StringUtils;
import org.python.pydev.shared_core.structure.OrderedSet;
import org.python.pydev.shared_core.structure.Tuple;
import org.python.pydev.shared_core.utils.ArrayUtils;

/**
 * One instance per project name, with mutable configuration that is applied to the interpreter
 * manager and workspace only when updateProjectPythonPath is called.
 */
public class PyDevTargetProject {
    /**
     * Absolute interpreter library paths, or null until updateProjectPythonPath finds an
     * interpreter info; while null, getFullSystemPythonPath returns null and the update stops
     * early.
     */
    private List<String> fullSystemPythonPath;
    /**
     * Cached workspace project, filled by getProject and reset to null by cleanDefaultProject.
     */
    private IProject project;

    /**
     * Uses the same four fields as equals; project, environ, forcedBuiltins and the appended path
     * play no part in identity.
     */
    public int hashCode() {
        return Objects.hash(interpreterName, projectName, sourceFolders, pythonInterpreter);
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PyDevTargetProject other = (PyDevTargetProject) obj;
        if (Objects.equals(interpreterName, other.interpreterName) && Objects.equals(projectName, other.projectName)
                && Objects.equals(sourceFolders, other.sourceFolders)
                && Objects.equals(pythonInterpreter, other.pythonInterpreter))
            return true;
        return false;
    }

    // If null, "Default" will be used.
    private String pythonInterpreter = null;

    /**
     * Absolute, de-duplicated paths from setSourceFolders; when non-empty they are used as-is as
     * the folders that must be on the python path.
     */
    private OrderedSet<Path> sourceFolders;
    private List<String> forcedBuiltins;
    private List<String> appendToFullSystemPythonPath;
    private final String projectName;
    /**
     * Serializes creating the workspace project in getProject with deleting it in
     * cleanDefaultProject.
     */
    private final Object lock = new Object();
    private final PyDevProjects pyDevProjects;
    /**
     * Name under which this project's interpreter info is registered with the interpreter manager.
     */
    private String interpreterName;
    private Map<String, String> environ;

    /**
     * Supplies the heuristics returned by getInterpreterHeuristic and getSourceFoldersHeuristics.
     */
    public final PyDevFoldersSetup.ProjectInfo computedProjectInfo;

    public PyDevTargetProject(PyDevProjects pyDevProjects, String projectName,
            PyDevFoldersSetup.ProjectInfo projectInfo) {
        this.projectName = projectName;
        this.pyDevProjects = pyDevProjects;

        // For example, a project named "foo" registers its interpreter as "foo", while the project
        // named "pydev-ls-project" shares the "Default" entry.
        if (projectName.equals("pydev-ls-project")) {
            interpreterName = "Default";
        } else {
            interpreterName = projectName;
        }
        this.computedProjectInfo = projectInfo;
    }

    /**
     * While no executable is set this reports "Default" even when interpreterName is the project
     * name, so lookups and the nature set in getProject fall back to the default interpreter.
     */
    public String getInterpreterName() {
        if (pythonInterpreter == null) {
            // If there's no executable, the interpreter name must be "Default".
            return "Default";
        }
        return interpreterName;
    }

    public PythonNature getPythonNature() {
        return PythonNature.getPythonNature(getProject());
    }

    public void setPythonInterpreter(String pythonInterpreter) {
        this.pythonInterpreter = pythonInterpreter;
    }

    /**
     * @return either null (to mean 'Default') or the python interpreter path to be
     *         used.
     */
    public String getPythonInterpreter() {
        return this.pythonInterpreter;
    }

    /**
     * @return the full python path that the user set to be used.
     */
    public List<String> getFullSystemPythonPath() {
        // Returns a fresh list of the interpreter libs followed by any appended entries; stays
        // null while the libs are unknown, even if appended entries exist.
        if (fullSystemPythonPath == null) {
            return null;
        }
        List<String> ret = new ArrayList<>();
        ret.addAll(fullSystemPythonPath);
        if (appendToFullSystemPythonPath != null) {
            ret.addAll(appendToFullSystemPythonPath);
        }
        return ret;
    }

    /**
     * Each entry is made absolute without resolving symbolic links before being stored.
     */
    private void setFullSystemPythonPath(List<String> systemPythonPath) {
        ArrayList<String> lst = new ArrayList<>(systemPythonPath.size());
        for (String string : systemPythonPath) {
            lst.add(FileUtils.getFileAbsolutePathNotFollowingLinks(new File(string)));
        }
        this.fullSystemPythonPath = lst;
    }

    /**
     * Passing null clears the appended entries; otherwise each entry is made absolute as in
     * setFullSystemPythonPath.
     */
    public void setAppendToFullSystemPythonPath(List<String> pythonPath) {
        if (pythonPath != null) {
            ArrayList<String> lst = new ArrayList<>(pythonPath.size());
            for (String string : pythonPath) {
                lst.add(FileUtils.getFileAbsolutePathNotFollowingLinks(new File(string)));
            }
            this.appendToFullSystemPythonPath = lst;
        } else {
            this.appendToFullSystemPythonPath = null;
        }
    }

    /**
     * Must be called after setRootFolders was called with the roots dirs.
     */
    public boolean updateProjectPythonPath() {
        // With an explicit executable its info is built and registered; a failure is shown to the
        // client as an error notification and logged but not rethrown, so the method goes on with
        // whatever interpreter the manager already has.
        if (pythonInterpreter != null) {
            LSPLog.logInfo("Python interpreter used: " + pythonInterpreter);
            IInterpreterManager manager = InterpreterManagersAPI.getPythonInterpreterManager();
            try {
                this.setInterpreterInfo(manager);
            } catch (Exception e) {
                EnhancedClientConnection client = this.pyDevProjects.getClient();
                String msg = "Inconsistent configuration: the python interpreter: " + pythonInterpreter
                        + " does not seem valid (used in project: " + projectName + ".";
                client.showNotificationMessage(MessageType.Error, msg);
                LSPLog.logException(msg, e);
            }
        } else {
            LSPLog.logInfo("Python interpreter null in project: " + projectName + " (will use default)");
        }
        // acceptDefault is true, so when no interpreter matches the name the first registered one
        // supplies the libs.
        InterpreterInfo info = (InterpreterInfo) getInterpreterInfo(true);
        if (info != null) {
            this.setFullSystemPythonPath(info.libs);
        }

        // Without root folders or interpreter libs the method returns false and leaves the project
        // untouched.
        Collection<Path> rootFolders = this.pyDevProjects.getRootFolders();
        if (rootFolders == null) {
            LSPLog.logInfo("rootFolders must be set in order to update the internal structures.");
            return false;
        }

        if (getFullSystemPythonPath() == null) {
            LSPLog.logInfo("Interpreter info must be set in order to update the internal structures.");
            return false;
        }

        // Only care for PyDev projects we know about!
        IProject defaultProject = getProject();
        if (defaultProject == null) {
            throw new RuntimeException("Default project must not be null");
        }

        // Get current folders in project.
        try {
            // Refresh one level so that members() reflects the folders currently on disk before
            // they are compared.
            this.project.refreshLocal(IResource.DEPTH_ONE, null);
        } catch (CoreException e) {
            LSPLog.log(e);
        }

        // The raw location is preferred and the resolved location is the fallback; paths with no
        // file name, such as a filesystem root, are skipped because a link is named after its last
        // segment.
        Set<IContainer> projectFolders = this.getProjectFolders(defaultProject);
        List<Path> projectFoldersAsPath = new ArrayList<>();
        for (IContainer container : projectFolders) {
            IPath rawLocation = container.getRawLocation();
            if (rawLocation == null) {
                rawLocation = container.getLocation();
            }
            if (rawLocation == null) {
                Log.logInfo("Both getLocation()/getRawLocation() of container: " + container + " returned null.");
                continue;
            }
            Path p = rawLocation.toFile().toPath();
            if (p.getFileName() == null) {
                continue;
            }
            projectFoldersAsPath.add(p);
        }

        // If reading the current source path fails, the error is logged and an empty set is used.
        PythonNature pythonNature = PythonNature.getPythonNature(defaultProject);
        IPythonPathNature pythonPathNature = pythonNature.getPythonPathNature();
        Set<IResource> projectSourcePathFolderSet = new HashSet<>();
        try {
            projectSourcePathFolderSet = pythonPathNature.getProjectSourcePathFolderSet();
        } catch (CoreException e) {
            LSPLog.log(e);
        }
        Set<Path> projectSourcePathFiles = new HashSet<>();
        Map<Path, IResource> pathToResource = new HashMap<>();
        for (IResource resource : projectSourcePathFolderSet) {
            IPath location = resource.getRawLocation();
            if (location == null) {
                location = resource.getLocation();
            }
            if (location == null) {
                continue;
            }
            Path path = location.toFile().toPath();
            if (path.getFileName() == null) {
                continue;
            }
            projectSourcePathFiles.add(path);
            pathToResource.put(path, resource);
        }

        // Compared as sets, so order is ignored; when the linked folders already match exactly,
        // the method returns false without deleting or relinking anything.
        Set<Path> mustBeInPythonpath = getMustBeInProjectPythonPathFolders();
        // mustBeInPythonpath contains all folders that should be in the project (based on
        // the user configuration in the client).

        if (new HashSet<>(projectFoldersAsPath).equals(mustBeInPythonpath)) {
            // If it's the same as requested, don't recreate it.
            return false;
        }

        // Remove previous folders
        IResource[] members = new IResource[0];
        // Delete folders link to self
        try {
            members = defaultProject.members();
        } catch (CoreException e) {
            LSPLog.log(e);
        }
        // Every folder member is deleted, linked or not; plain files at the project top level are
        // left alone.
        for (IResource member : members) {
            if (member instanceof IFolder) {
                try {
                    member.delete(true, new org.eclipse.core.runtime.NullProgressMonitor());
                } catch (CoreException e) {
                    LSPLog.log(e);
                }
            }
        }

        try {
            // Refresh again so that exists() below no longer sees the deleted folders.
            this.project.refreshLocal(IResource.DEPTH_ONE, null);
        } catch (CoreException e) {
            LSPLog.log(e);
        }

        // Each link is named after the path's last segment; on a name clash the suffixes 0 to 99
        // are tried. For example, /a/src and /b/src become "src" and "src0". If all 100 names are
        // taken, the path is not linked.
        for (Path addPath : mustBeInPythonpath) {
            String fileName = addPath.getFileName().toString();
            IFolder iFolder = defaultProject.getFolder(fileName);
            if (!iFolder.exists()) {
                try {
                    createFolderLinkTo(addPath, iFolder);
                } catch (CoreException e) {
                    LSPLog.log(e);
                }
            } else {
                for (int i = 0; i < 100; i++) {
                    String checkName = fileName + i;
                    iFolder = defaultProject.getFolder(checkName);
                    if (!iFolder.exists()) {
                        try {
                            createFolderLinkTo(addPath, iFolder);
                            break; // Found at least one that is ok.
                        } catch (CoreException e) {
                            LSPLog.log(e);
                            break;
                        }
                    }
                }
            }
        }

        // The new source path is built from the links that now exist, as
        // "/${PROJECT_DIR_NAME}/<link name>" entries joined with "|", so any path that failed to
        // link is left out.
        Set<String> set = new HashSet<>();
        for (IContainer iContainer : getProjectFolders(defaultProject)) {

            // Now, set the project source path to point to the new folders.
            // It looks like this is always relative to the project config... it won't
            // follow files as configured in .project.

            set.add("/${PROJECT_DIR_NAME}/" + iContainer.getName());
        }

        try {
            // A full-depth refresh makes the linked folders' contents visible before the nature
            // rebuilds its path.
            this.project.refreshLocal(IResource.DEPTH_INFINITE, null);
        } catch (CoreException e) {
            LSPLog.log(e);
        }

        try {
            pythonPathNature.setProjectSourcePath(StringUtils.join("|", set));
        } catch (CoreException e) {
            LSPLog.log(e);
        }

        // This will make the changes actually do effect on the PyDev side.
        pythonNature.rebuildPath();
        // True tells the caller that the project structure was rebuilt.
        return true;
    }

    /**
     * For "Default" the first registered interpreter is returned; otherwise the first exact name
     * match. With acceptDefault the first registered interpreter is the fallback. Null comes back
     * when none are registered, or when nothing matches and the fallback is off.
     */
    private IInterpreterInfo getInterpreterInfo(boolean acceptDefault) {
        IInterpreterManager manager = InterpreterManagersAPI.getPythonInterpreterManager();
        IInterpreterInfo[] interpreterInfos = manager.getInterpreterInfos();

        String useName = getInterpreterName();
        if (useName.equals("Default")) {
            if (interpreterInfos.length > 0) {
                return interpreterInfos[0];
            }
        }
        for (IInterpreterInfo iInterpreterInfo : interpreterInfos) {
            if (iInterpreterInfo.getName().equals(useName)) {
                return iInterpreterInfo;
            }
        }
        if (acceptDefault) {
            if (interpreterInfos.length > 0) {
                return interpreterInfos[0];
            }
        }
        return null;
    }

    /**
     * Only linked top-level containers count, so ordinary folders created inside the project are
     * ignored; if listing members fails, an empty set is returned.
     */
    public Set<IContainer> getProjectFolders(IProject defaultProject) {
        Set<IContainer> folders = new HashSet<>();
        IResource[] members = new IResource[0];
        try {
            members = defaultProject.members();
        } catch (CoreException e) {
            LSPLog.log(e);
        }
        for (IResource iResource : members) {
            if (iResource instanceof IContainer) {
                IContainer container = (IContainer) iResource;
                if (container.isLinked()) {
                    folders.add(container);
                }
            }
        }
        return folders;
    }

    /**
     * Any failure is logged and swallowed rather than thrown, so the caller moves on to the next
     * path.
     */
    private void createFolderLinkTo(Path addPath, IFolder iFolder) throws CoreException {
        try {
            iFolder.createLink(org.eclipse.core.runtime.Path.fromOSString(addPath.toString()),
                    IResource.BACKGROUND_REFRESH, new org.eclipse.core.runtime.NullProgressMonitor());
        } catch (Exception e) {
            Log.log("Error creating link to: " + addPath.toString() + " in location: " + iFolder + " - "
                    + iFolder.getLocation(), e);
        }
    }

    /**
     * Builds a fresh interpreter info from the executable path and registers it unless an equal
     * one exists. A null info is returned unregistered.
     */
    private InterpreterInfo setInterpreterInfo(IInterpreterManager manager) throws CoreException {
        IProgressMonitor monitor = new PrintProgressMonitor();
        Tuple<InterpreterInfo, String> interpreterInfo = PythonInterpreterManager
                .doCreateInterpreterInfo(pythonInterpreter, monitor, false);
        InterpreterInfo info = interpreterInfo.o1;
        if (info == null) {
            return info;
        }

        // Conda activation is always on; forced builtins and the environment map are copied onto
        // the info, and a null or empty map clears its environment variables.
        info.setActivateCondaEnv(true); // Always activate conda.
        if (this.forcedBuiltins != null) {
            if (this.forcedBuiltins.size() > 0) {
                for (String forcedBuiltin : this.forcedBuiltins) {
                    info.addForcedLib(forcedBuiltin);
                }
            }
        }

        if (this.environ != null && this.environ.size() > 0) {
            String[] envWithMap = InterpreterInfo.createEnvWithMap(environ);
            info.setEnvVariables(envWithMap);
        } else {
            info.setEnvVariables(new String[0]);
        }

        // Logs the project and interpreter folders together so the final python path can be
        // inspected.
        OrderedSet<Path> folders = getMustBeInProjectPythonPathFolders();
        FastStringBuffer buf = new FastStringBuffer();
        for (Path path : folders) {
            buf.append("Source (project) folder: ").appendObject(path).append('\n');
        }
        for (String lib : info.libs) {
            buf.append("System (interpreter) folder: ").append(lib).append('\n');
        }
        Log.logInfo(buf.toString());

        // Remove from interpreter the paths available in the project (to avoid
        // duplicating the source folders in the tree found manually).
        for (Path path : folders) {
            // For each project folder, at most the first interpreter lib that Files.isSameFile
            // reports as the same location is removed. For example, source folder /w/src and lib
            // /w/src leave /w/src only in the project. A lib that cannot be checked, such as one
            // that does not exist, is logged and kept.
            Iterator<String> it = info.libs.iterator();
            while (it.hasNext()) {
                String lib = it.next();
                File f = new File(lib);
                try {
                    if (Files.isSameFile(f.toPath(), path)) {
                        Log.logInfo("'" + f + "' and '" + path
                                + "' are the same (removing from interpreter and leaving only in project).");
                        it.remove();
                        break;
                    }
                } catch (IOException e) {
                    Log.log("Error checking that '" + f + "' and '" + path + "' are the same", e);
                }
            }
        }

        // If the manager already holds an equal info, it is returned without renaming or
        // re-registering anything.
        IInterpreterInfo[] currentInterpreterInfos = manager.getInterpreterInfos();
        if (currentInterpreterInfos != null) {
            if (currentInterpreterInfos.length != 0) {
                // Ok, we have interpreters set, let's make sure the interpreter is set.
                for (IInterpreterInfo iInterpreterInfo : currentInterpreterInfos) {
                    if (iInterpreterInfo.equals(info)) {
                        return info; // Ok, the current interpreter info stays as is!
                    }
                }

            }
        }
        // The info takes this project's interpreter name before it is registered.
        info.setName(interpreterName);

        // Interpreters of other projects that must survive the update.
        Set<String> interpreterNamesToKeep = this.pyDevProjects.getInterpreterNamesToKeep();
        if (currentInterpreterInfos == null || currentInterpreterInfos.length == 0) {
            // With nothing registered, this info becomes the only interpreter.
            manager.setInfos(new IInterpreterInfo[] { info }, Set.of(this.interpreterName), null);
        } else {
            // ok, we have to keep interpreters...
            currentInterpreterInfos = ArrayUtils
                    .concatArrays(new IInterpreterInfo[][] { currentInterpreterInfos, new IInterpreterInfo[] {
                            info } });
            // The new info was appended last, so any older entry with the same name is skipped
            // first and the new one is added in its place. "Default" entries go to index 0, or the
            // new info does if this project is "Default". Other entries are kept only if named in
            // interpreterNamesToKeep. Example: [Default, foo-old, bar, foo-new] with name foo and
            // keep {bar} gives [Default, bar, foo-new].
            List<IInterpreterInfo> keepInterpreters = new ArrayList<>();
            for (IInterpreterInfo iInterpreterInfo : currentInterpreterInfos) {
                if (iInterpreterInfo != info && iInterpreterInfo.getName().equals(this.interpreterName)) {
                    // The old entry of this name: the appended info takes its place.
                    continue;
                }
                if ("Default".equals(iInterpreterInfo.getName())) {
                    // The "Default" interpreter always comes in first!
                    if ("Default".equals(interpreterName)) {
                        keepInterpreters.add(0, info);
                    } else {
                        keepInterpreters.add(0, iInterpreterInfo);
                    }
                } else if (iInterpreterInfo.getName().equals(this.interpreterName)) {
                    keepInterpreters.add(info);
                } else if (interpreterNamesToKeep.contains(iInterpreterInfo.getName())) {
                    keepInterpreters.add(iInterpreterInfo);
                }
            }

            // The filtered list replaces every registered interpreter, so entries not kept above
            // are dropped from the manager.
            manager.setInfos(keepInterpreters.toArray(new IInterpreterInfo[0]),
                    Set.of(this.interpreterName), null);
        }
        return info;
    }

    /**
     * Relative entries are logged and skipped; duplicates collapse while first-seen order is kept.
     */
    public void setSourceFolders(List<String> sourceFolders) {
        OrderedSet<Path> lst = new OrderedSet();
        for (String string : sourceFolders) {
            File file = new File(string);
            if (!file.isAbsolute()) {
                LSPLog.logError("Internal error: at this point files are expected to be absolute! Found: " + string);
                continue;
            }
            Path path = Paths.get(file.toURI());
            lst.add(path);
        }
        this.sourceFolders = lst;
    }

    /**
     * Returns an empty list when no source folders were set, otherwise their string forms in
     * insertion order.
     */
    public List<String> getSourceFolders() {
        if (this.sourceFolders == null) {
            return new ArrayList<>(0);
        }
        return this.sourceFolders.stream().map(c -> c.toString()).toList();
    }

    /**
     * Stored as given; applied only on the next setInterpreterInfo.
     */
    public void setForcedBuiltins(List<String> forcedBuiltins) {
        this.forcedBuiltins = forcedBuiltins;
    }

    /**
     * Explicit source folders win. Otherwise the full python path minus the entries the helper
     * reports as interpreter paths is used. If the python path or root folders are unknown, the
     * root folders are returned, or an empty set when they are missing too. If filtering leaves
     * nothing, the root folders are used.
     */
    public OrderedSet<Path> getMustBeInProjectPythonPathFolders() {
        if (this.sourceFolders != null) {
            if (this.sourceFolders.size() > 0) {
                return this.sourceFolders;
            }
        }

        // Must calculate it from the root dirs.
        InterpreterInfo.HelperToComputeIfPathIsInInterpreter helper = new InterpreterInfo.HelperToComputeIfPathIsInInterpreter();
        if (pythonInterpreter != null) {
            helper.setPythonExecutable(pythonInterpreter);
        }
        Collection<Path> rootFolders = this.pyDevProjects.getRootFolders();
        if (getFullSystemPythonPath() == null || rootFolders == null) {

            if (rootFolders != null) {
                OrderedSet<Path> mustBeInPythonpath = new OrderedSet<>();
                mustBeInPythonpath.addAll(rootFolders);
                return mustBeInPythonpath;
            }
            return new OrderedSet<>();
        }

        OrderedSet<Path> mustBeInPythonpath = new OrderedSet<>();

        for (String pythonPathEntry : getFullSystemPythonPath()) {
            if (helper.isInterpreterPath(pythonPathEntry)) {
                continue;
            }
            mustBeInPythonpath.add(new File(pythonPathEntry).toPath());
        }

        if (mustBeInPythonpath.size() == 0) {
            // If nothing is left, use all root folders as project folders.
            mustBeInPythonpath.addAll(rootFolders);
        }
        return mustBeInPythonpath;
    }

    /**
     * Gets the workspace project, creating and opening it when needed, and adds a Python nature
     * with getInterpreterName() or corrects an existing nature's interpreter name. Failures to
     * create, open or add the nature are rethrown as RuntimeException; a failure to check the name
     * is only logged. The result is cached until cleanDefaultProject.
     */
    public IProject getProject() {

        if (project == null) {
            synchronized (lock) {
                IProject tempProject = ResourcesPlugin.getWorkspace().getRoot().getProject(this.projectName);
                if (!tempProject.exists()) {
                    try {
                        tempProject.create(new NullProgressMonitor());
                    } catch (CoreException e) {
                        Log.log(e);
                        throw new RuntimeException(e);
                    }
                }
                if (!tempProject.isOpen()) {
                    try {
                        tempProject.open(new NullProgressMonitor());
                    } catch (CoreException e) {
                        Log.log(e);
                        throw new RuntimeException(e);
                    }
                }
                PythonNature nature = PythonNature.getPythonNature(tempProject);
                if (nature == null) {
                    try {
                        PythonNature.addNature(tempProject, null, null, null, null, getInterpreterName(), null);
                    } catch (CoreException e) {
                        Log.log(e);
                        throw new RuntimeException(e);
                    }
                } else {
                    // Check if the interpreter name is correct!
                    try {
                        String projectInterpreterName = nature.getProjectInterpreterName();
                        if (!this.getInterpreterName().equals(projectInterpreterName)) {
                            nature.setVersion(null, this.getInterpreterName());
                        }
                    } catch (CoreException e) {
                        LSPLog.log(e);
                    }
                }
                project = tempProject;
            }
        }
        return project;
    }

    /**
     * Deletes the workspace project with force and clears the cache, so the next getProject
     * recreates it from scratch.
     */
    public void cleanDefaultProject() throws CoreException {
        synchronized (lock) {
            IProject tempProject = ResourcesPlugin.getWorkspace().getRoot().getProject(this.projectName);
            if (tempProject.exists()) {
                tempProject.delete(true, new org.eclipse.core.runtime.NullProgressMonitor());
            }
            this.project = null;
        }
    }

    /**
     * First looks for the path as a file, then as a container, in each linked folder. If neither
     * is found, it climbs parent directories until one maps into a linked folder, refreshes every
     * such match and searches again. As a last resort it returns a stub. For example, a new
     * /w/src/pkg/new.py is found after /w/src/pkg is refreshed.
     */
    public IResource getResource(File file, boolean mustExist) throws URISyntaxException, CoreException {
        IPath path = org.eclipse.core.runtime.Path.fromOSString(file.toString());

        IProject project = this.getProject();

        Set<IContainer> projectFolders = this.getProjectFolders(project);
        for (IContainer iContainer : projectFolders) {
            IFile fileInContainer = GetFiles.getFileInContainer(path, iContainer, mustExist);
            if (fileInContainer != null) {
                return fileInContainer;
            }
            IContainer containerInContainer = GetContainers.getContainerInContainer(path, iContainer, mustExist);
            if (containerInContainer != null) {
                return containerInContainer;
            }
        }
        // Ok, we didn't find it: let's go upwards reloading the contents.
        boolean refreshed = false;
        File parent = file;
        while (!refreshed) {
            parent = parent.getParentFile();
            // Stops at the filesystem root, where getParentFile returns null.
            if (parent == null || parent.equals(file)) {
                break;
            }
            for (IContainer iContainer : projectFolders) {
                IContainer containerInContainer = GetContainers.getContainerInContainer(
                        org.eclipse.core.runtime.Path.fromOSString(parent.toString()), iContainer, mustExist);
                if (containerInContainer != null) {
                    containerInContainer.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
                    LSPLog.logInfo("Refreshed container: " + containerInContainer + " to find file: " + file);
                    refreshed = true;
                }
            }
        }

        // It still wasn't found: search again.
        for (IContainer iContainer : projectFolders) {
            IFile fileInContainer = GetFiles.getFileInContainer(path, iContainer, mustExist);
            if (fileInContainer != null) {
                return fileInContainer;
            }
            IContainer containerInContainer = GetContainers.getContainerInContainer(path, iContainer, mustExist);
            if (containerInContainer != null) {
                return containerInContainer;
            }
        }

        // Ok, it still wasn't found, so, let's just create a stub.
        if (file.isFile()) {
            // If it's a file, just create a FileStub
            Log.logInfo("Using FileStub for: " + file);
            // An existing regular file that is not under any linked folder gets a FileStub.
            return new FileStub(project, file);
        }

        // A path that does not exist is also treated as a file.
        if (!file.exists()) {
            // If it doesn't exist, assume it's a file as well
            return new FileStub(project, file);
        }

        // If it's not a file and it exists assume it's a dir.
        Log.logInfo("Using FolderStub for: " + file);
        // An existing path that is not a regular file is taken to be a directory.
        return new FolderStub(project, file);
    }

    public String getProjectName() {
        return this.projectName;
    }

    /**
     * Stored as given; applied to the interpreter info on the next setInterpreterInfo.
     */
    public void setEnviron(Map<String, String> environ) {
        this.environ = environ;
    }

    public Map<String, String> getEnviron() {
        return environ;
    }

    public PyDevFoldersSetup.InterpreterHeuristic getInterpreterHeuristic() {
        return computedProjectInfo.interpreterHeuristic;
    }

    public Set<PyDevFoldersSetup.SourceFoldersHeuristic> getSourceFoldersHeuristics() {
        return computedProjectInfo.sourceFoldersHeuristics;
    }

    /**
     * True only when a registered interpreter matches getInterpreterName() exactly, or when that
     * name is "Default" and any interpreter is registered; there is no fallback to the first one.
     */
    public boolean isValid() {
        IInterpreterInfo interpreterInfo = getInterpreterInfo(false);
        if (interpreterInfo != null) {
            return true;
        }
        return false;
    }

}

/*
 * Keeps one Eclipse workspace project, "pydev-ls-project", matched to the language server's
 * settings: root folders, explicit source folders, a Python executable, forced builtins and extra
 * python path entries. updateProjectPythonPath ties these together. It builds interpreter info
 * from the executable, takes that interpreter's libs as the system python path, and works out
 * which folders must be on the project python path. If the project's linked folders differ from
 * those, it replaces every folder link and rewrites the source path. getResource maps a file on
 * disk to a resource under those links, or to a stub. The project is created lazily under a lock,
 * and cleanDefaultProject removes it.
 */
package org.python.pydev.pydev_lsp;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import org.python.pydev.shared_core.string.StringUtils;
import org.python.pydev.shared_core.structure.OrderedSet;
import org.python.pydev.shared_core.structure.Tuple;

public class PyDevProjects {

    /**
     * Absolute paths set by setRootFolders, with links not followed; null until then, and
     * updateProjectPythonPath does nothing while it is null.
     */
    private Collection<Path> rootFolders;
    /**
     * Absolute lib entries of the default interpreter, filled by updateProjectPythonPath; stays
     * null when no interpreter info is found.
     */
    private List<String> fullSystemPythonPath;
    /**
     * Extra entries that getFullSystemPythonPath appends after the interpreter libs; null means
     * nothing is appended.
     */
    private List<String> appendToFullSystemPythonPath;
    private IProject project;
    /**
     * Guards creation and deletion of the default project, so concurrent callers don't create or
     * delete it twice.
     */
    private Object lock = new Object();
    private String pythonInterpreter = null;
    /**
     * When non-empty, it is returned as-is by getMustBeInProjectPythonPathFolders instead of
     * deriving folders from the python path.
     */
    private OrderedSet<Path> sourceFolders;
    /**
     * Each entry is added as a forced lib to the interpreter info built in setInterpreterInfo.
     */
    private List<String> forcedBuiltins;
    private EnhancedClientConnection client;

    public void setPythonInterpreter(String pythonInterpreter) {
        this.pythonInterpreter = pythonInterpreter;
    }

    public String getPythonInterpreter() {
        return this.pythonInterpreter;
    }

    public Collection<Path> getRootFolders() {
        return this.rootFolders;
    }

    /**
     * Returns a fresh concatenated list, so callers can't change the stored lists; e.g. libs [/a,
     * /b] plus appended [/c] gives [/a, /b, /c]. It returns null when the interpreter libs are
     * unset, even if an append list exists.
     */
    public List<String> getFullSystemPythonPath() {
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
     * Paths are made absolute without resolving links, so the startsWith checks in
     * getMustBeInProjectPythonPathFolders compare them in the same form as the python path
     * entries.
     */
    public void setRootFolders(Collection<Path> rootFolders) {
        ArrayList<Path> lst = new ArrayList<>(rootFolders.size());
        for (Path folder : rootFolders) {
            lst.add(new File(FileUtils.getFileAbsolutePathNotFollowingLinks(folder.toFile())).toPath());
        }
        this.rootFolders = lst;
    }

    private void setFullSystemPythonPath(List<String> systemPythonPath) {
        ArrayList<String> lst = new ArrayList<>(systemPythonPath.size());
        for (String entry : systemPythonPath) {
            lst.add(FileUtils.getFileAbsolutePathNotFollowingLinks(new File(entry)));
        }
        this.fullSystemPythonPath = lst;
    }

    /**
     * Passing null clears any previously appended entries.
     */
    public void setAppendToFullSystemPythonPath(List<String> pythonPath) {
        if (pythonPath != null) {
            ArrayList<String> lst = new ArrayList<>(pythonPath.size());
            for (String entry : pythonPath) {
                lst.add(FileUtils.getFileAbsolutePathNotFollowingLinks(new File(entry)));
            }
            this.appendToFullSystemPythonPath = lst;
        } else {
            this.appendToFullSystemPythonPath = null;
        }
    }

    /**
     * The first info registered with the manager for the default project's nature counts as the
     * default. Any exception is logged and turns into null. The call may create the default
     * project.
     */
    public IInterpreterInfo getDefaultInterpreterInfo() {
        try {
            IInterpreterManager interpreterManager = InterpreterManagersAPI
                    .getInterpreterManager(this.getPythonNature(this.getDefaultProject()));
            IInterpreterInfo[] interpreterInfos = interpreterManager.getInterpreterInfos();
            if (interpreterInfos.length <= 0) {
                return null;
            }
            return interpreterInfos[0];
        } catch (Exception e) {
            Log.log(e);
            return null;
        }
    }

    /**
     * Returns true only when the linked folders and source path were rebuilt. It returns false
     * when a required input is missing or nothing changed. The configured interpreter is
     * registered first, because its libs feed the python path used below.
     */
    public boolean updateProjectPythonPath() throws CoreException {
        if (pythonInterpreter != null) {
            LSPLog.logInfo("Python interpreter used: " + pythonInterpreter);
            IInterpreterManager manager = InterpreterManagersAPI.getPythonInterpreterManager();
            try {
                setInterpreterInfo(manager);

            } catch (Exception e) {
                // A bad executable doesn't abort the update: the user is told, and whatever
                // interpreter is already registered is used instead, if any.
                client.showNotificationMessage(MessageType.Error, "Please set 'python.pydev.pythonExecutable' to point to a proper Python executable. The current value: " + pythonInterpreter + " does not seem valid.");
                String additionalMessage = "";
                InterpreterInfo info = (InterpreterInfo) this.getDefaultInterpreterInfo();
                if (info != null) {
                    additionalMessage = "\n*** Proceeding with internally found interpreter: " + info.executableOrJar;
                }
                LSPLog.logException("Bad interpreter configured: " + pythonInterpreter + additionalMessage, e);
            }
        } else {
            LSPLog.logInfo("No Python interpreter found.");
        }

        // After a successful setInterpreterInfo, the first registered info equals the one just
        // built, so its libs become the system python path.
        InterpreterInfo info = (InterpreterInfo) this.getDefaultInterpreterInfo();
        if (info != null) {
            this.setFullSystemPythonPath(info.libs);

        }

        if (this.rootFolders == null || this.getFullSystemPythonPath() == null) {
            LSPLog.logInfo("Both rootFolders and pythonPath must be set in order to update the internal structures.");
            return false;
        } else {
            final IProject defaultProject = this.getDefaultProject();
            if (defaultProject == null) {
                throw new RuntimeException("Default project must not be null");
            }

            // First, we get all the links. If the links are in-sync with the must be
            // in pythonpath, there's no
            // reason to change anything.
            this.project.refreshLocal(IResource.DEPTH_INFINITE, null);
            // Only linked top-level containers are compared, since those are the only folders this
            // class creates.
            Set<IContainer> projectFolders = this.getProjectFolders(defaultProject);
            List<Path> projectFoldersAsPath = new ArrayList<>();
            for (IContainer container : projectFolders) {
                Path p = container.getRawLocation().toFile().toPath();

                Path fileName = p.getFileName();
                // A raw location with no file name, such as a filesystem root, is skipped.
                if (fileName == null) {
                    continue;
                }

                projectFoldersAsPath.add(p);
            }

            PythonNature pythonNature = PythonNature.getPythonNature(defaultProject);
            IPythonPathNature pythonPathNature = pythonNature.getPythonPathNature();
            Set<IResource> projectSourcePathFolderSet = pythonPathNature.getProjectSourcePathFolderSet();
            Set<Path> projectSourcePathFiles = new HashSet<>();
            Map<Path, IResource> pathToResource = new HashMap<>();
            for (IResource resource : projectSourcePathFolderSet) {
                Path path = resource.getRawLocation().toFile().toPath();

                Path fileName = path.getFileName();
                if (fileName == null) {
                    continue;
                }

                projectSourcePathFiles.add(path);
                pathToResource.put(path, resource);
            }

            OrderedSet<Path> mustBeInProjectPythonPathFolders = getMustBeInProjectPythonPathFolders();
            Set<Path> mustBePathFolders = new HashSet<>(projectFoldersAsPath);
            // When the linked folder locations already match the required folders, the project is
            // left untouched.
            if (mustBePathFolders.equals(mustBeInProjectPythonPathFolders)) {
                return false; // No changes to be done!
            }

            // At this point, some changes have to be done (try to keep it simple, remove all
            // and add all new).

            // First, we remove all the current folders.
            IResource[] members = defaultProject.members();
            // Every folder member is deleted and the links are recreated from scratch, rather than
            // diffing old and new links.
            for (IResource member : members) {
                if (member instanceof IFolder) {
                    member.delete(true, new NullProgressMonitor());
                }
            }
            this.project.refreshLocal(IResource.DEPTH_INFINITE, null);

            // Now, we add the individual folders as we should.
            for (Path addPath : mustBeInProjectPythonPathFolders) {
                // Each link is named after the folder's last segment. On a clash, a digit suffix
                // is tried, so a second "src" becomes "src0", a third "src1", and so on up to
                // "src99". A folder that finds no free name is not linked.
                String fileName = addPath.getFileName().toString();
                IFolder iFolder = defaultProject.getFolder(fileName);
                if (!iFolder.exists()) {
                    createFolderLinkTo(addPath, iFolder);
                } else {
                    // We must create in a different location
                    for (int i = 0; i < 100; i++) {
                        // up to a limit!
                        String checkName = fileName + i;
                        iFolder = defaultProject.getFolder(checkName);
                        if (!iFolder.exists()) {
                            createFolderLinkTo(addPath, iFolder);
                            break;
                        }
                    }
                }
            }

            // Now, we set the source path accordingly
            Set<String> set = new HashSet<>();
            // Source path entries are project-relative, using the ${PROJECT_DIR_NAME} placeholder
            // plus each link name, and are joined with "|". A HashSet holds them, so their order
            // is not kept.
            for (IContainer iContainer : getProjectFolders(defaultProject)) {
                // We must use paths relative to the project for this.
                set.add("/${PROJECT_DIR_NAME}/" + iContainer.getName());
            }
            this.project.refreshLocal(IResource.DEPTH_INFINITE, null);

            pythonPathNature.setProjectSourcePath(StringUtils.join("|", set));
            // The nature's path is rebuilt so the new source path takes effect.
            pythonNature.rebuildPath();
            return true;
        }

    }

    /**
     * ALLOW_MISSING_LOCAL lets the link point at a location that doesn't exist yet. Failures are
     * logged rather than thrown, so one bad link doesn't stop the remaining folders from being
     * linked.
     */
    private void createFolderLinkTo(Path addPath, IFolder iFolder) throws CoreException {
        try {
            iFolder.createLink(org.eclipse.core.runtime.Path.fromOSString(addPath.toString()),
                    IResource.ALLOW_MISSING_LOCAL,
                    new NullProgressMonitor());
        } catch (Exception e) {
            Log.log("Error creating link to: " + addPath.toString() + " in location: " + iFolder + " - "
                    + iFolder.getLocation(), e);
        }
    }

    /**
     * Builds interpreter info for pythonInterpreter, adjusts it, and registers it with the manager
     * only if it differs from the current first info. Returns the built info, or null if none was
     * created.
     */
    private InterpreterInfo setInterpreterInfo(IInterpreterManager manager) throws CoreException {

        IProgressMonitor monitor = new PrintProgressMonitor();

        Tuple<InterpreterInfo, String> interpreterInfo = PythonInterpreterManager
                .doCreateInterpreterInfo(pythonInterpreter, monitor, false);
        InterpreterInfo info = interpreterInfo.o1;
        if (info != null) {
            // Always activate the conda environment if available.
            info.setActivateCondaEnv(true);

            if (forcedBuiltins != null && forcedBuiltins.size() > 0) {
                for (String forcedBuiltin : forcedBuiltins) {
                    info.addForcedLib(forcedBuiltin);
                }
            }

            // Remove things that will be already in the pythonpath (we'll configure that
            // later on).
            OrderedSet<Path> folders = getMustBeInProjectPythonPathFolders();
            // Removes from the interpreter libs each folder that the project source path will
            // hold, so it is not listed twice. The labeled continue stops after the first match
            // for each folder. For example, if libs hold /w/src twice and /w/src must be in the
            // project path, one copy remains.
            nextFolder: for (Path path : folders) {
                Iterator<String> it = info.libs.iterator();
                while (it.hasNext()) {
                    String next = it.next();
                    if (new File(next).toPath().equals(path)) {
                        it.remove();
                        continue nextFolder;
                    }
                }
            }

            IInterpreterInfo[] currentInterpreterInfos = manager.getInterpreterInfos();
            // Registration happens only when no infos exist or the first one differs, and the name
            // is set to the executable path. An unchanged interpreter is therefore not
            // re-registered on every update.
            if (currentInterpreterInfos == null || currentInterpreterInfos.length == 0
                    || !currentInterpreterInfos[0].equals(info)) {
                info.setName(this.pythonInterpreter);
                manager.setInfos(new IInterpreterInfo[] { info }, null, null);
            }

        }
        return info;
    }

    /**
     * Entries must already be absolute: relative ones are logged as errors and dropped. The rest
     * are collected in insertion order as Paths.
     */
    public void setSourceFolders(List<String> sourceFolders) {
        OrderedSet<Path> lst = new OrderedSet<>();
        for (String sourceFolder : sourceFolders) {
            File file = new File(sourceFolder);
            if (!file.isAbsolute()) {
                LSPLog.logError(
                        "Internal error: at this point files are expected to be absolute! Found: " + sourceFolder);
                continue;
            }
            java.nio.file.Path path = Paths.get(file.toURI());
            lst.add(path);
        }
        this.sourceFolders = lst;
    }

    public void setForcedBuiltins(List<String> forcedBuiltins) {
        this.forcedBuiltins = forcedBuiltins;
    }

    /**
     * Chooses folders in this order of priority: explicit source folders; then python path entries
     * lying under any root folder, or the root folders when none do; then the root folders alone;
     * otherwise an empty set. Example: roots [/w] and path [/usr/lib/python3, /w/src] give
     * [/w/src]. The explicit source folder set is returned directly, not copied.
     */
    public OrderedSet<Path> getMustBeInProjectPythonPathFolders() {

        if (sourceFolders != null && sourceFolders.size() > 0) {
            return sourceFolders; // Already deduced.

        } else if (this.getFullSystemPythonPath() != null && this.rootFolders != null) {
            // Only get the folders that belong to the workspace root
            OrderedSet<Path> mustBeInPythonpath = new OrderedSet<>();
            // Each entry is added at most once, under the first root folder that contains it,
            // thanks to the labeled continue.
            oute: for (String pythonPathEntry : this.getFullSystemPythonPath()) {
                Path file = new File(pythonPathEntry).toPath();

                for (Path rootFolder : this.rootFolders) {
                    if (file.startsWith(rootFolder)) {
                        mustBeInPythonpath.add(file);
                        continue oute;
                    }
                }
            }
            if (mustBeInPythonpath.size() == 0) {
                // Actually if we don't have any we add the workspace root folders.
                mustBeInPythonpath.addAll(this.rootFolders);
            }
            return mustBeInPythonpath;

        } else if (this.rootFolders != null) {
            OrderedSet<Path> mustBeInPythonpath = new OrderedSet<>();
            mustBeInPythonpath.addAll(this.rootFolders);
            return mustBeInPythonpath;
        } else {
            return new OrderedSet<>();
        }
    }

    /**
     * Collects only the linked containers among the project's direct members; regular folders and
     * files are ignored.
     */
    public Set<IContainer> getProjectFolders(IProject defaultProject) throws CoreException {
        Set<IContainer> folders = new HashSet<>();
        IResource[] members = defaultProject.members();
        for (IResource iResource : members) {
            if (iResource instanceof IContainer) {
                IContainer c = (IContainer) iResource;
                if (c.isLinked()) {
                    folders.add(c);
                }
            }
        }
        return folders;
    }

    /**
     * Looks up the file or folder inside each linked container. On a miss, it refreshes the
     * nearest ancestor container and tries again. As a last resort it returns a FileStub for an
     * existing file or a missing path, and a FolderStub for an existing directory.
     */
    public IResource getResource(File file, boolean mustExist) throws URISyntaxException, CoreException {
        IPath path = org.eclipse.core.runtime.Path.fromOSString(file.toString());
        IProject project = this.getDefaultProject();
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

        File parent = file;
        boolean refreshed = false;
        // Walks up the parent chain until some linked container holds an ancestor. Every container
        // found at that level is refreshed, then the walk stops. The refresh brings files created
        // on disk after the last refresh into the workspace model.
        while (!refreshed && (parent = parent.getParentFile()) != null) {
            // Guards against a parent that resolves to the file itself, which would otherwise loop
            // forever.
            if (parent.equals(file)) {
                // Should never happen (as it reached the root folder).
                break;
            }
            for (IContainer iContainer : projectFolders) {

                IContainer parentContainer = GetContainers.getContainerInContainer(
                        org.eclipse.core.runtime.Path.fromOSString(parent.toString()),
                        iContainer, mustExist);
                if (parentContainer != null) {
                    parentContainer.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
                    LSPLog.logInfo("Refreshed container: " + parentContainer + " to find file: " + file);
                    refreshed = true;
                }
            }
        }

        // Same lookup as before, now after the possible refresh.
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

        if (file.isFile()) {
            Log.logInfo("Using FileStub for: " + file);
            return new FileStub(project, file);
        }
        // A path that doesn't exist still gets a FileStub, so callers always receive a resource.
        if (!file.exists()) {
            // Still create a file stub if it doesn't exist nor if it's a folder.
            return new FileStub(project, file);
        }
        Log.logInfo("Using FolderStub for: " + file);
        return new FolderStub(project, file);
    }

    /**
     * Yes, this is a single project! The source of truth for structure is not
     * here and this structure is basically transient to get resources to work
     * (it's not a persisted definition/structure, it's just how things work).
     */
    public IProject getDefaultProject() {
        // The unlocked null check skips locking once the project is set. Inside the lock, the
        // project is looked up by a fixed name and created, opened and given a Python nature as
        // needed. Any CoreException is logged and rethrown unchecked.
        if (project == null) {
            synchronized (lock) {
                IProject tempProject = ResourcesPlugin.getWorkspace().getRoot().getProject("pydev-ls-project");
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
                // The Python nature is required because the python path and interpreter manager
                // lookups go through it.
                if (PythonNature.getPythonNature(tempProject) == null) {
                    try {
                        PythonNature.addNature(tempProject, null, null, null, null, null, null);
                    } catch (CoreException e) {
                        Log.log(e);
                        throw new RuntimeException(e);
                    }
                }

                // The field is set only after create, open and nature setup have succeeded.
                project = tempProject;
            }
        }
        return project;
    }

    /**
     * Deletes the fixed-name project if present, with force, and clears the cached field. The next
     * getDefaultProject call then recreates it from scratch.
     */
    public void cleanDefaultProject() throws CoreException {
        synchronized (lock) {
            IProject tempProject = ResourcesPlugin.getWorkspace().getRoot().getProject("pydev-ls-project");
            if (tempProject.exists()) {
                tempProject.delete(true, new NullProgressMonitor());
            }
            project = null;
        }
    }

    public PythonNature getDefaultPythonNature() {
        return PythonNature.getPythonNature(this.getDefaultProject());
    }

    public PythonNature getPythonNature(IProject project) {
        return PythonNature.getPythonNature(project);
    }

    public void setClient(EnhancedClientConnection client) {
        this.client = client;
    }

    /**
     * Returns every project in the workspace, not just the default project.
     */
    public IProject[] getAllProjects() {
        return ResourcesPlugin.getWorkspace().getRoot().getProjects();
    }

}

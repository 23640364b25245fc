/*
 * Keeps the mapping from absolute folder paths to PyDev target projects that the language server
 * uses to pick an interpreter and source folders for each document. The empty-string key holds a
 * default project for files outside any configured folder. The map is copy-on-write: writers build
 * a new map under a lock and swap it into a volatile field, so readers such as getTargetProject
 * take no lock. When a client connection is first set, the persisted JSON file is read in the
 * background and each entry is registered, and only then can autoConfigProject run. Later
 * configurations are saved back to that file and sent to the client as JSON.
 */
package org.python.pydev.pydev_lsp.projects;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.python.pydev.ast.interpreter_managers.InterpreterManagersAPI;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.json.eclipsesource.JsonArray;
import org.python.pydev.json.eclipsesource.JsonObject;
import org.python.pydev.json.eclipsesource.JsonValue;
import org.python.pydev.pydev_lsp.PyDevDocumentLifeCycleHandler.PyDevUriInfo;
import org.python.pydev.pydev_lsp.PyDevDocumentLifeCycleHandler.UnableToConvertUriToFile;
import org.python.pydev.pydev_lsp.Uris;
import org.python.pydev.pydev_lsp.projects.PyDevFoldersSetup.InterpreterHeuristic;
import org.python.pydev.pydev_lsp.projects.PyDevFoldersSetup.ProjectInfo;
import org.python.pydev.pydev_lsp.projects.PyDevFoldersSetup.SourceFoldersHeuristic;
import org.python.pydev.shared_core.io.FileUtils;
import org.python.pydev.shared_core.log.Log;
import org.python.pydev.shared_core.string.FastStringBuffer;
import org.python.pydev.shared_core.string.StringUtils;

/**
 * Every method that looks up the default project relies on the constructor having put an entry
 * under the empty-string key, and clearCaches keeps that entry.
 */
public class PyDevProjects {

    public static final String DEFAULT_PROJECT_NAME = "pydev-ls-project";

    /**
     * Absolute root folders without followed links, set by setRootFolders; computeProjectInfo
     * passes them to PyDevFoldersSetup for its heuristics.
     */
    private Collection<Path> rootFolders;

    /**
     * Serializes the writers that replace folderToProject, so two concurrent copy-and-put steps
     * cannot drop each other's entry.
     */
    private final Object lockChangeFolderToProject = new Object();

    /**
     * This map maps from absolute path to project in which the path should
     * be used -- the path can be the project root itself or a subdir.
     *
     * Whenever a change is made to this map, it must be recreated
     * (we must not modify it, but instead recreate as we don't expect
     * many changes to the structure and we don't want to create a lock
     * to access it).
     */
    private volatile Map<String, PyDevTargetProject> folderToProject = new HashMap<>();
    /**
     * Set by setClient; the first non-null assignment also starts the background restore, and
     * notifications go through this connection.
     */
    private EnhancedClientConnection client;

    /**
     * Minimum length of dir from folderToProject.
     */
    private int minPathLen = -1;
    /**
     * folderToProjectMap.json inside the workspace root location; written by
     * saveFolderToProjectInfo, read by restoreInThread and deleted by clearCaches.
     */
    private final File persistInfoAt;
    /**
     * Guards reads and writes of persistInfoAt so the restore thread never reads a half-written
     * file.
     */
    private final Object lockAccessPersistInfoAtFile = new Object();

    /**
     * Time stamp for projectInfo. Incremented whenever the project info
     * is changed.
     */
    public volatile long mTimeProjectInfo = 0;

    /**
     * Starts without permits so that autoConfigProject waits until the persisted
     * project info has been restored (which happens once the client is set).
     */
    private final Semaphore initializedSemaphore = new Semaphore(0);

    /**
     * Builds the default project rooted at the workspace root with the DEFAULT interpreter
     * heuristic and registers it under the empty key, which later lookups fall back to.
     */
    public PyDevProjects() {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        File file = root.getRawLocation().toFile();

        File info = new File(file, "folderToProjectMap.json");
        this.persistInfoAt = info;
        ProjectInfo defaultProjectInfo = new ProjectInfo(file.toPath());
        defaultProjectInfo.interpreterHeuristic = InterpreterHeuristic.DEFAULT;
        folderToProject.put("", new PyDevTargetProject(this, DEFAULT_PROJECT_NAME, defaultProjectInfo));

    }

    /**
     * Runs the restore asynchronously, so setClient returns at once; the work is cancellable
     * between JSON entries.
     */
    private void restoreInThread() {
        CompletableFutures.computeAsync(cc -> {
            try {
                String fileContents = null;
                try {
                    synchronized (lockAccessPersistInfoAtFile) {
                        // A missing or unreadable file leaves fileContents null, which is treated
                        // like an empty file and restores nothing.
                        fileContents = FileUtils.getFileContents(this.persistInfoAt);
                    }
                } catch (Exception e) {
                    // ignore
                }
                if (fileContents != null && fileContents.length() > 0) {
                    try {
                        JsonValue readContents = JsonValue.readFrom(fileContents);
                        JsonArray asArray = readContents.asArray();
                        for (JsonValue v : asArray) {
                            if (cc.isCanceled()) {
                                return "";
                            }

                            JsonObject asObject = v.asObject();
                            String dirPath = asObject.get("dirPath").asString();
                            // The empty key is the default project, which is also written to the
                            // file but never restored from it, so its settings start fresh on each
                            // run.
                            if (dirPath.length() == 0) {
                                continue;
                            }
                            File dirAsFile = new File(dirPath);
                            // Folders removed since the last save are dropped rather than
                            // registered.
                            if (!dirAsFile.exists()) {
                                continue;
                            }

                            ProjectInfo projectInfo = new ProjectInfo(dirAsFile.toPath());
                            JsonValue jsonValue = asObject.get("pythonInterpreter");
                            String pythonInterpreter = null;
                            if (jsonValue != null && !jsonValue.isNull()) {
                                pythonInterpreter = jsonValue.asString();
                                projectInfo.pythonInterpreter = new File(pythonInterpreter);
                            }

                            JsonValue interpreterHeuristic = asObject.get("interpreterHeuristic");
                            if (interpreterHeuristic != null && !interpreterHeuristic.isNull()) {
                                try {
                                    projectInfo.interpreterHeuristic = InterpreterHeuristic
                                            .valueOf(interpreterHeuristic.asString());
                                } catch (Exception e) {
                                    LSPLog.logException(
                                            "Unable to restore interpreter heuristic: " + interpreterHeuristic.toString(),
                                            e);
                                }
                            }

                            JsonValue sourceFoldersHeuristics = asObject.get("sourceFoldersHeuristics");
                            Set<SourceFoldersHeuristic> sourceFoldersHeuristicsSet = new HashSet<>();
                            if (sourceFoldersHeuristics != null && !sourceFoldersHeuristics.isNull()) {
                                JsonArray sourceFoldersHeuristicsArray = sourceFoldersHeuristics.asArray();
                                for (JsonValue sourceFoldersHeuristic : sourceFoldersHeuristicsArray) {
                                    try {
                                        sourceFoldersHeuristicsSet.add(
                                                SourceFoldersHeuristic.valueOf(sourceFoldersHeuristic.asString()));
                                    } catch (Exception e) {
                                        LSPLog.logException(
                                                "Unable to restore source code heuristic: " + sourceFoldersHeuristic.toString(),
                                                e);
                                    }
                                }
                                // The heuristics set replaces the default only when the key is
                                // present; unknown names inside it are logged and skipped, so the
                                // set may end up empty.
                                projectInfo.sourceFoldersHeuristics = sourceFoldersHeuristicsSet;
                            }

                            JsonValue sourceFolders = asObject.get("sourceFolders");
                            List<Path> fullPaths = new ArrayList<>();
                            if (sourceFolders != null && !sourceFolders.isNull()) {
                                JsonArray jsonArray = sourceFolders.asArray();
                                for (JsonValue sourceFolder : jsonArray) {
                                    fullPaths.add(new File(sourceFolder.asString()).toPath());
                                }
                            }
                            // Source folders are always assigned, as an empty list when the key is
                            // absent, because autoConfigProjectNoSaveNoSemaphore streams over
                            // them.
                            projectInfo.sourceFolders = fullPaths;

                            JsonValue environ = asObject.get("environ");
                            if (environ != null && !environ.isNull()) {
                                Map<String, String> useEnv = new HashMap<>();
                                JsonObject envAsObject = environ.asObject();
                                for (String envName : envAsObject.names()) {
                                    JsonValue envValue = envAsObject.get(envName);
                                    String envValueStr = envValue.asString();
                                    useEnv.put(envName, envValueStr);
                                }
                                // An empty environ object is treated as no environment, leaving
                                // projectInfo.environ untouched.
                                if (useEnv.size() > 0) {
                                    projectInfo.environ = useEnv;
                                }
                            }

                            // Registers without saving, since saving while restoring would rewrite
                            // the file being read; an unchanged or already valid entry is not
                            // replaced.
                            this.autoConfigProjectNoSaveNoSemaphore(projectInfo);
                        }
                    } catch (Exception e) {
                        // A malformed file stops at the first bad entry, but entries registered
                        // before it stay in the map.
                        LSPLog.log(e);
                    }
                }
            } finally {
                try {
                    // The finally block runs even on cancel or failure, so the client always gets
                    // the current map and the single permit is always released, unblocking
                    // autoConfigProject.
                    this.notifyOnFolderToProjectUpdated();
                } catch (Exception e) {
                    LSPLog.log(e);
                }
                this.initializedSemaphore.release();
            }
            return "";
        });

    }

    /**
     * Returns the JSON text that was written, the same pretty form that is sent to the client.
     */
    private String saveFolderToProjectInfo() {
        JsonArray jsonArray = projectInfosToJsonValue();

        String jsonStr = jsonArray.toPrettyString();
        synchronized (lockAccessPersistInfoAtFile) {
            FileUtils.writeStrToFile(jsonStr, this.persistInfoAt);
        }
        return jsonStr;
    }

    /**
     * Reads the volatile map once and iterates that snapshot, so a concurrent swap does not
     * disturb the loop; the default project under the empty key is included.
     */
    private JsonArray projectInfosToJsonValue() {
        JsonArray jsonArray = new JsonArray();
        Set<Entry<String, PyDevTargetProject>> entrySet = folderToProject.entrySet();
        for (Entry<String, PyDevTargetProject> entry : entrySet) {
            PyDevTargetProject targetProject = entry.getValue();
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("dirPath", entry.getKey());
            jsonObject.add("pythonInterpreter", targetProject.getPythonInterpreter());
            // Stored by enum name so restoreInThread can read it back with valueOf.
            jsonObject.add("interpreterHeuristic", targetProject.getInterpreterHeuristic().toString());

            JsonArray sourceFolders = new JsonArray();
            for (String s : targetProject.getSourceFolders()) {
                sourceFolders.add(s);
            }
            jsonObject.add("sourceFolders", sourceFolders);

            Set<SourceFoldersHeuristic> sourceFoldersHeuristics = targetProject.getSourceFoldersHeuristics();
            JsonArray sourceFoldersHeuristicsArray = new JsonArray();
            for (SourceFoldersHeuristic sourceFoldersHeuristic : sourceFoldersHeuristics) {
                sourceFoldersHeuristicsArray.add(sourceFoldersHeuristic.toString());
            }
            jsonObject.add("sourceFoldersHeuristics", sourceFoldersHeuristicsArray);

            Map<String, String> environ = targetProject.getEnviron();
            // The environ key is left out when the project has none, which restore treats the same
            // as an empty object.
            if (environ != null) {
                JsonObject useEnv = new JsonObject();
                for (Entry<String, String> envEntry : environ.entrySet()) {
                    useEnv.add(envEntry.getKey(), envEntry.getValue());
                }
                jsonObject.add("environ", useEnv);
            }

            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Changes only the default project and notifies the client; nothing is written to the
     * persisted file.
     */
    public void setPythonInterpreter(String pythonInterpreter) {
        folderToProject.get("").setPythonInterpreter(pythonInterpreter);
        notifyOnFolderToProjectUpdated();
    }

    /**
     * Failures, including the case where no client has been set yet, are logged and never reach
     * the caller.
     */
    private void notifyOnFolderToProjectUpdated() {
        try {
            client.sendProjectsUpdated(projectInfosToJsonValue().toPrettyString());
        } catch (Exception e) {
            LSPLog.log(e);
        }
    }

    public Collection<Path> getRootFolders() {
        return rootFolders;
    }

    /**
     * Stores a copy of absolute paths without following symbolic links; the caller's collection is
     * not kept.
     */
    public void setRootFolders(Collection<Path> rootFolders) {
        ArrayList<Path> lst = new ArrayList<>(rootFolders.size());
        for (Path string : rootFolders) {
            lst.add(new File(FileUtils.getFileAbsolutePathNotFollowingLinks(string.toFile())).toPath());
        }
        this.rootFolders = lst;
    }

    /**
     * Returns the first configured Python interpreter, or null when none is configured or the
     * lookup throws.
     */
    public IInterpreterInfo getDefaultInterpreterInfo() {
        try {
            IInterpreterManager interpreterManager = InterpreterManagersAPI
                    .getInterpreterManagerFromType(IInterpreterManager.INTERPRETER_TYPE_PYTHON);
            IInterpreterInfo[] interpreterInfos = interpreterManager.getInterpreterInfos();
            if (interpreterInfos.length > 0) {
                return interpreterInfos[0];
            }
            return null;
        } catch (Exception e) {
            Log.log(e);
            return null;
        }
    }

    /**
     * Only the first non-null client triggers a restore; later calls just replace the connection.
     * The semaphore starts with no permits, so autoConfigProject blocks until this has run and the
     * restore has finished.
     */
    public void setClient(EnhancedClientConnection client) {
        if (this.client == null) {
            // If it wasn't set before, try to restore info.
            this.client = client;
            this.restoreInThread();
        } else {
            // Just update it, we're already restored.
            this.client = client;
        }
    }

    /**
     * Lists every project in the Eclipse workspace, not only those in folderToProject.
     */
    public IProject[] getAllProjects() {
        return ResourcesPlugin.getWorkspace().getRoot().getProjects();
    }

    /**
     * Walks up from the file's directory and returns the project of the nearest ancestor present
     * in the map, falling back to the default project. The walk stops once a candidate path is
     * shorter than minPathLen, because no key can match beyond that point. Example with a single
     * key /a/proj (length 7): /a/proj/pkg/m.py checks /a/proj/pkg, then /a/proj, which matches;
     * /b/x.py checks /b (length 2 < 7) and falls back at once.
     */
    public PyDevTargetProject getTargetProject(PyDevUriInfo uriInfo) throws UnableToConvertUriToFile {
        // Get any parent dir of 'fileAbsolutePath' in 'folderToProject'
        String fsPath = Uris.toFsPath(uriInfo.uriAsStr());
        Path path = Path.of(fsPath);
        String fileAbsolutePath = FileUtils.getFileAbsolutePath(path);
        Path p = Path.of(fileAbsolutePath).getParent();
        // A value of -1 (only the default key) or 0 (after clearCaches) skips the walk entirely.
        if (minPathLen > 0) {
            while (true) {
                String searchP = FileUtils.getFileAbsolutePath(p);
                if (searchP.length() < minPathLen) {
                    break;
                }
                PyDevTargetProject found = folderToProject.get(searchP);
                if (found != null) {
                    LSPLog.logInfo("Using interpreter: " + found.getInterpreterName() + " for: " + fileAbsolutePath);
                    return found;
                }
                p = p.getParent();
            }
        }

        // For now, putting all at an 'empty project' (we could do some heuristics
        // to find the project env later on).
        return folderToProject.get("");
    }

    /**
     * Like setPythonInterpreter, this affects only the default project and is not persisted.
     */
    public void setSourceFolders(List<String> sourceFolders) {
        folderToProject.get("").setSourceFolders(sourceFolders);
        notifyOnFolderToProjectUpdated();
    }

    /**
     * Sets forced builtins on the default project only, without notifying the client or saving.
     */
    public void setForcedBuiltins(List<String> forcedBuiltins) {
        folderToProject.get("").setForcedBuiltins(forcedBuiltins);
    }

    public boolean updateProjectPythonPath() throws CoreException {
        boolean updated = false;
        Collection<PyDevTargetProject> values = folderToProject.values();
        for (PyDevTargetProject pyDevTargetProject : values) {
            // We must not get a fast-fail here because we must update all of them!
            if (pyDevTargetProject.updateProjectPythonPath()) {
                updated = true;
            }
        }
        // True when at least one project reported a change.
        return updated;
    }

    public EnhancedClientConnection getClient() {
        return client;
    }

    public PyDevTargetProject getDefaultTargetProject() {
        return folderToProject.get("");
    }

    /**
     * Interpreter names used by any registered project, the default included; projects that share
     * an interpreter add one name.
     */
    public Set<String> getInterpreterNamesToKeep() {
        Collection<PyDevTargetProject> values = folderToProject.values();
        Set<String> ret = new HashSet<>();
        for (PyDevTargetProject pyDevTargetProject : values) {
            String projectName = pyDevTargetProject.getInterpreterName();
            ret.add(projectName);
        }
        return ret;
    }

    /**
     * Blocks until the restore has released its permit, then holds that single permit for the
     * whole call, so configurations run one at a time and never interleave with the restore. Only
     * a change leads to a save and a client notification.
     */
    public void autoConfigProject(ProjectInfo projectInfo) {
        try {
            while (true) {
                try {
                    // Waits without limit, logging every 10 seconds; an interrupt is logged and
                    // the wait starts again, so the loop exits only with the permit acquired.
                    while (!this.initializedSemaphore.tryAcquire(10, TimeUnit.SECONDS)) {
                        LSPLog.logInfo("Waiting for semaphore to autoConfigProject to be available. Project at: "
                                + projectInfo.dirPath);
                    }
                    break;
                } catch (InterruptedException e) {
                    LSPLog.log(e);
                }
            }

            if (autoConfigProjectNoSaveNoSemaphore(projectInfo)) {
                this.saveFolderToProjectInfo();
                this.notifyOnFolderToProjectUpdated();
            }
        } finally {
            // Gives the permit back even if configuration throws, so later callers are not blocked
            // forever.
            this.initializedSemaphore.release();
        }
    }

    /**
     * Builds a target project from projectInfo and installs it under the directory's absolute
     * path, returning true only when the map was replaced. An equal, valid project already at that
     * path makes it a no-op. The check runs once without the lock, to skip the lock in the common
     * unchanged case, and again under the lock, because another writer may have installed it in
     * between.
     */
    private boolean autoConfigProjectNoSaveNoSemaphore(ProjectInfo projectInfo) {
        Path dirPath = projectInfo.dirPath;
        String path = FileUtils.getFileAbsolutePath(dirPath);

        // The project name is derived from the path, so the same folder gets the same name on
        // every run.
        PyDevTargetProject target = new PyDevTargetProject(this, makeValidProjectName(path), projectInfo);
        if (projectInfo.pythonInterpreter != null) {
            target.setPythonInterpreter(FileUtils.getFileAbsolutePath(projectInfo.pythonInterpreter));
        }
        List<Path> sourceFolders = projectInfo.sourceFolders;
        List<String> fullPaths = sourceFolders.stream().map(FileUtils::getFileAbsolutePath)
                .collect(Collectors.toList());
        target.setSourceFolders(fullPaths);
        if (projectInfo.environ != null) {
            target.setEnviron(projectInfo.environ);
        }

        PyDevTargetProject existing = folderToProject.get(path);
        // An equal but invalid project is rebuilt and replaced rather than kept.
        if (existing != null && existing.equals(target)) {
            if (existing.isValid()) {
                Log.logInfo("Existing project already valid for path: " + path + " interpreter: "
                        + existing.getPythonInterpreter());
                return false;
            }
        }

        LSPLog.logInfo("Config projectInfo: " + projectInfo);
        // Only actually do anything with the lock active!
        synchronized (lockChangeFolderToProject) {
            existing = folderToProject.get(path);
            if (existing != null && existing.equals(target)) {
                if (existing.isValid()) {
                    Log.logInfo("Existing project already valid for path (with lock): " + path + " interpreter: "
                            + existing.getPythonInterpreter());
                    return false;
                }
            }

            try {
                // A failure to compute the PYTHONPATH is logged and the project is still
                // registered.
                target.updateProjectPythonPath();
            } catch (Exception e) {
                LSPLog.log(e);
            }

            // Copy, modify and then publish the new map by a single volatile write; readers
            // holding the old map are never affected.
            Map<String, PyDevTargetProject> mapCopy = new HashMap<>(folderToProject);
            mapCopy.put(path, target);
            folderToProject = mapCopy;
            // Lets observers detect that the project info changed.
            this.mTimeProjectInfo += 1;

            // Recomputes the shortest non-empty key for getTargetProject; the empty default key is
            // skipped. Example: keys "", "/a/b" and "/a/b/c" give 4.
            int minLen = -1;
            for (String s : this.folderToProject.keySet()) {
                int length = s.length();
                if (length > 0) {
                    if (minLen == -1) {
                        minLen = length;
                    } else {
                        minLen = Math.min(length, minLen);
                    }
                }
            }
            this.minPathLen = minLen;
            return true;
        }
    }

    /**
     * Produces the first 10 characters of the path's MD5 hash, then "_", the parent folder name,
     * "_" and the folder name. Example: /home/u/proj gives <hash10>_u_proj. The hash keeps names
     * unique for folders that share the same two trailing names.
     */
    private static String makeValidProjectName(String path) {
        String md5 = StringUtils.md5(path);
        if (md5.length() > 10) {
            md5 = md5.substring(0, 10);
        }
        File file = new File(path);
        String parentName = file.getParentFile().getName();
        String name = file.getName();
        FastStringBuffer buf = new FastStringBuffer(md5, parentName.length() + name.length() + 5);
        buf.append('_');
        buf.append(parentName);
        buf.append('_');
        buf.append(name);
        return buf.toString();
    }

    /**
     * Tries a marker-file based project root first, and if that yields nothing or fails, falls
     * back to PyDevFoldersSetup's heuristics over the root folders. The result is not registered
     * here; callers pass it to autoConfigProject.
     */
    public Optional<ProjectInfo> computeProjectInfo(String uri) throws UnableToConvertUriToFile {
        PyDevFoldersSetup setup = new PyDevFoldersSetup(this.getRootFolders());
        java.net.URI uriObj = Uris.normalized(uri);
        File f = new File(uriObj);
        Optional<ProjectInfo> projectInfo = Optional.empty();
        try {
            // Try to first resolve with Sema4aI heuristics (if it's within a Sema4aI project).
            File projectRoot = findSema4aiProjectRoot(f);
            if (projectRoot != null) {

                Map<String, Object> args = new HashMap<>();
                args.put("target_robot", f.toString());
                // Asks the client to run a workspace command that resolves the interpreter for the
                // target file, passing the file path in a single map argument.
                Command command = new Command("sema4ai.resolveInterpreter", "sema4ai.resolveInterpreter", Arrays.asList(args));
                java.util.concurrent.CompletableFuture<Object> completableFuture = client.sendExecuteWorkspaceCommand(command);
                // Blocks the calling thread until the client answers; an error or an unexpected
                // reply shape leaves projectInfo empty so the fallback runs.
                Object object = completableFuture.get();
                projectInfo = PyDevProjects.convertObjectToProjectInfo(f, object, projectRoot, new HashSet<>(Arrays.asList(SourceFoldersHeuristic.SEMA4AI)), InterpreterHeuristic.SEMA4AI);
            }
        } catch (Exception e) {
            LSPLog.log(e);
        }
        if (projectInfo.isEmpty()) {
            projectInfo = setup.computeProjectInfoForUri(f);
        }
        return projectInfo;
    }

    /**
     * Returns the nearest directory, starting at file itself and moving through its ancestors,
     * that contains package.yaml or robot.yaml; package.yaml is checked first at each level. It
     * returns null once the filesystem root is passed without a match.
     */
    private File findSema4aiProjectRoot(File file) {
        File parentFile;
        while (!new File(file, "package.yaml").exists()) {
            if (new File(file, "robot.yaml").exists()) {
                return file;
            }
            parentFile = file.getParentFile();
            if (parentFile == null || parentFile.equals(file)) {
                return null;
            }
            file = parentFile;
        }
        return file;
    }

    /**
     * Accepts only a reply shaped as {success: true, result: {pythonExe: string, environ: map,
     * additionalPythonpathEntries: list}}; any other shape gives an empty Optional. The project
     * root becomes the project directory and the extra PYTHONPATH entries become source folders.
     */
    private static Optional<ProjectInfo> convertObjectToProjectInfo(File file, Object object, File projectRoot,
            Set<SourceFoldersHeuristic> sourceFoldersHeuristics, InterpreterHeuristic interpreterHeuristic) {
        if (object instanceof Map) {
            Map map = (Map) object;
            Object success = map.get("success");
            if (success != null && success instanceof Boolean) {
                boolean b = (boolean) success;
                if (b) {
                    Object result = map.get("result");
                    if (result instanceof Map) {
                        Map resultMap = (Map) result;
                        Object pythonExeObj = resultMap.get("pythonExe");
                        Object environObj = resultMap.get("environ");
                        Object additionalPythonpathEntriesObj = resultMap.get("additionalPythonpathEntries");
                        if (pythonExeObj instanceof String && environObj instanceof Map
                                && additionalPythonpathEntriesObj instanceof List) {
                            String pythonExe = (String) pythonExeObj;
                            Map environ = (Map) environObj;
                            List additionalPythonpathEntries = (List) additionalPythonpathEntriesObj;

                            ProjectInfo projectInfo = new ProjectInfo(projectRoot.toPath());
                            projectInfo.sourceFoldersHeuristics = sourceFoldersHeuristics;
                            projectInfo.interpreterHeuristic = interpreterHeuristic;
                            projectInfo.pythonInterpreter = new File(pythonExe);
                            List<Path> lst = new ArrayList<>();
                            for (Object o : additionalPythonpathEntries) {
                                // Non-string entries are skipped silently.
                                if (o instanceof String) {
                                    lst.add(new File((String) o).toPath());
                                }
                            }
                            projectInfo.sourceFolders = lst;
                            projectInfo.environ = environ;
                            return Optional.of(projectInfo);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Resets to only the default project and deletes the persisted file, so the next restore
     * starts empty.
     */
    public void clearCaches() {
        // Only actually do anything with the lock active!
        synchronized (lockChangeFolderToProject) {
            // A new map (readers may hold the old one) that keeps the default project, whose
            // workspace project is created again on next use.
            PyDevTargetProject defaultProject = folderToProject.get("");
            Map<String, PyDevTargetProject> mapCopy = new HashMap<>();
            mapCopy.put("", defaultProject);
            folderToProject = mapCopy;
            try {
                defaultProject.cleanDefaultProject();
            } catch (CoreException e) {
                LSPLog.log(e);
            }
            this.persistInfoAt.delete();
            // Setting 0 disables the ancestor walk in getTargetProject until the next
            // configuration recomputes the minimum.
            minPathLen = 0;
        }
    }

}

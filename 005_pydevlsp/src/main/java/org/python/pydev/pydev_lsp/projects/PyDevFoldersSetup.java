/*
 * Works out Python project layouts (a project directory, its interpreter and its source folders)
 * inside the given workspace folders and stores each as a ProjectInfo in a map keyed by the
 * directory's absolute path string. The public computeAutoSetup walks down from each workspace
 * folder looking for directories with a virtual environment child, while computeProjectInfoForUri
 * walks up from one file's directory until it finds a project, a workspace folder or the
 * filesystem root. Both share projectInfos and pathsCache, so results and directory listings
 * collected by one call are seen by every later call on the same instance. Source folders come
 * from pyproject.toml (poetry path dependencies, poetry packages, mypy_path), then from well-known
 * folder names, then from the directory itself.
 */
package org.python.pydev.pydev_lsp.projects;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.ls.core.LSPLog;
import org.python.pydev.ast.interpreter_managers.PyDevCondaPreferences;
import org.python.pydev.ast.package_managers.CondaCore;
import org.python.pydev.ast.package_managers.NameAndExecutable;
import org.python.pydev.pydev_lsp.PyDevDocumentLifeCycleHandler;
import org.python.pydev.shared_core.io.FileUtils;
import org.python.pydev.shared_core.log.Log;
import org.python.pydev.shared_core.string.FastStringBuffer;
import org.python.pydev.shared_core.string.StringUtils;
import org.python.pydev.shared_core.structure.OrderedSet;
import org.python.pydev.shared_core.utils.PlatformUtils;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseError;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

/**
 * This class is responsible for the setup of python projects (given the passed workspace folders).
 *
 * It will try to set up based on pyproject.toml files and venvs.
 */
public class PyDevFoldersSetup {

    /**
     * Workspace roots to scan; computeProjectInfoForUri also stops climbing at any of them, using
     * Path.equals, so they must be in the same form as the paths derived from file URIs.
     */
    private final Collection<Path> folderUris;

    /**
     * Records which rules produced a project's source folders; several can match for one project,
     * so ProjectInfo keeps a set of them.
     */
    public static enum SourceFoldersHeuristic {
        DEFAULT,
        SEMA4AI,
        HARDCODED_FOLDER_NAMES,
        ROOT,
        PYPROJECT_POETRY_DEP_FOUND,
        PYPROJECT_POETRY,
        PYPROJECT_MYPY;
    }

    /**
     * Memoizes filesystem queries for the lifetime of the owning PyDevFoldersSetup, with no
     * invalidation, so directories created or removed after the first query are not seen; backed
     * by plain HashMaps, so it is not meant for concurrent use.
     */
    public static class PathsCache {

        private final Map<Path, Path[]> childrenCache = new HashMap<>();
        private final Map<Path, Boolean> directoryCache = new HashMap<>();
        private final Map<Path, Boolean> existsCache = new HashMap<>();

        /**
         * Listing is cached only after Files.list succeeds, so a listing that threw IOException is
         * retried on the next call; the same array instance is returned to every caller.
         */
        public Path[] children(Path path) throws IOException {
            Path[] children = childrenCache.get(path);
            if (children != null) {
                return children;
            }
            try (Stream<Path> stream = Files.list(path)) {
                children = stream.toArray(Path[]::new);
            }
            childrenCache.put(path, children);
            return children;
        }

        /**
         * Files::isDirectory follows symbolic links by default, so a link to a directory counts as
         * a directory and is listed and recursed into.
         */
        public boolean isDirectory(Path path) {
            return directoryCache.computeIfAbsent(path, Files::isDirectory);
        }

        public boolean exists(Path path) {
            return existsCache.computeIfAbsent(path, Files::exists);
        }
    }

    /**
     * Only VENV and PROJECT_NAME_MATCHED_CONDA_NAME are assigned in computeProjectInfoForUri;
     * entries created by the directory scan keep DEFAULT.
     */
    public static enum InterpreterHeuristic {
        DEFAULT, SEMA4AI, VENV, PROJECT_NAME_MATCHED_CONDA_NAME;
    }

    /**
     * Mutable result for one project directory; a null pythonInterpreter means no interpreter was
     * detected and is printed as "Default".
     */
    public static class ProjectInfo {
        public List<Path> sourceFolders = new ArrayList<>();
        public File pythonInterpreter;
        public final Path dirPath;
        public Map<String, String> environ;
        public Set<SourceFoldersHeuristic> sourceFoldersHeuristics = new HashSet<>();
        public InterpreterHeuristic interpreterHeuristic = InterpreterHeuristic.DEFAULT;

        public ProjectInfo(Path dirPath) {
            this.dirPath = dirPath;
        }

        /**
         * @param p the basis for converting the paths to relative paths.
         * @return a string with the project info (using relative paths relative to p).
         */
        public String toStringRelativeTo(Path p) {
            // Path.relativize throws IllegalArgumentException when the two paths cannot be
            // related, for example different Windows drives or one absolute and one relative path;
            // backslashes are turned into '/' so the text is the same on every platform.
            String interpreterRelativePath;
            if (pythonInterpreter != null) {
                try {
                    interpreterRelativePath = p.relativize(pythonInterpreter.toPath()).toString().replace("\\", "/");
                } catch (IllegalArgumentException e) {
                    // Unable to relativize (still print but with the full path)
                    interpreterRelativePath = pythonInterpreter.toPath().toString().replace("\\", "/");
                }
            } else {
                interpreterRelativePath = "Default";
            }

            FastStringBuffer buf = new FastStringBuffer();
            // Produces text such as "Interpreter Heuristic: VENV", then "Interpreter:" with an
            // indented path like ".venv/bin/python", then the matched heuristics set and one
            // indented line per source folder.
            buf.append("Interpreter Heuristic: ").appendObject(this.interpreterHeuristic).append('\n');
            buf.append("Interpreter:\n  " + interpreterRelativePath).append('\n');
            buf.append("Source Folder Heuristics matched: ").appendObject(this.sourceFoldersHeuristics).append('\n');
            buf.append("Source Folders:\n");
            for (Path sourceFolder : sourceFolders) {
                buf.append("  " + p.relativize(sourceFolder).toString().replace("\\", "/")).append('\n');
            }
            return buf.toString();
        }

        @Override
        public String toString() {
            FastStringBuffer buf = new FastStringBuffer(500);
            buf.append("ProjectInfo[\n");
            // Prints the absolute directory once and then everything else relative to it, so a
            // source folder dir/src shows as "src".
            buf.append("dirPath: ").append(dirPath.toString().replace("\\", "/")).append('\n');
            buf.append(toStringRelativeTo(dirPath));
            buf.append("]");
            return buf.toString();
        }

        @Override
        public int hashCode() {
            // Throwing here keeps a ProjectInfo out of hash-based collections, since its public
            // fields can change after insertion and would leave it in the wrong bucket.
            throw new RuntimeException("Mutable (not hashable)");
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ProjectInfo other = (ProjectInfo) obj;
            // Equality compares every field, so two infos for the same directory differ if any
            // interpreter, heuristic, environment or source folder differs.
            if (Objects.equals(dirPath, other.dirPath)
                    && Objects.equals(environ, other.environ)
                    && Objects.equals(interpreterHeuristic, other.interpreterHeuristic)
                    && Objects.equals(pythonInterpreter, other.pythonInterpreter)
                    && Objects.equals(sourceFolders, other.sourceFolders)
                    && Objects.equals(sourceFoldersHeuristics, other.sourceFoldersHeuristics)) {
                return true;
            }
            return false;
        }

    }

    /**
     * Keyed by absolute path string so the same directory reached through a relative and an
     * absolute Path maps to one entry; computeAutoSetup returns this live map itself.
     */
    private final Map<String, ProjectInfo> projectInfos = new HashMap<>();
    private final PathsCache pathsCache = new PathsCache();

    public PyDevFoldersSetup(Collection<Path> folderUris) {
        this.folderUris = folderUris;
    }

    /**
     * A workspace folder that is not a directory is skipped, and a failed listing of one folder is
     * logged without stopping the others.
     */
    public Map<String, ProjectInfo> computeAutoSetup() {
        for (Path path : folderUris) {
            if (pathsCache.isDirectory(path)) {
                try {
                    computeAutoSetup(path, 0, pathsCache.children(path));
                } catch (IOException e) {
                    Log.log("Error computing auto setup for folder: " + path, e);
                }
            }
        }
        return projectInfos;
    }

    /**
     * OrderedSet keeps heuristics in the order they first matched and ignores repeats of the same
     * value.
     */
    class SourceFolderHeristicCollector {

        Set<SourceFoldersHeuristic> heuristics = new OrderedSet<>();

        public void addHeuristic(SourceFoldersHeuristic sourceFoldersHeuristic) {
            heuristics.add(sourceFoldersHeuristic);
        }

    }

    /**
     * The scan starts at level 0 and recurses while level < 3, so venv checks run on directories
     * one to four levels under a workspace folder; e.g. with the venv at ws/a/b/c/d/.venv, d is
     * checked at level 3 and becomes the project, but one more level is never reached.
     */
    private final static int MAX_DEPTH = 3;

    /**
     * This method will find a venv to set as the interpreter and also the closest probably source folders
     * to that interpreter.
     */
    private void computeAutoSetup(Path dir, int level, Path[] rootChildrenFiles) {
        // A directory counts as a project when one of its child directories is a venv, so the
        // workspace folder itself is never the project here; only its descendants are.
        if (rootChildrenFiles == null) {
            return;
        }

        // Look for a venv (up to MAX_DEPTH levels deep)...
        for (Path file : rootChildrenFiles) {
            if (pathsCache.isDirectory(file)) {
                Path[] children;
                try {
                    children = pathsCache.children(file);
                } catch (IOException e) {
                    Log.log("Error listing children for folder: " + file, e);
                    continue;
                }
                // Once a directory is a project, its subtree is not scanned further, so a venv
                // nested inside an already matched project is not reported.
                Optional<Path> venvFolder = getVenvFolder(file, children);
                if (venvFolder.isPresent()) {
                    // Source folders are still searched when the venv has no usable python
                    // executable; a ProjectInfo is created only if either an interpreter or source
                    // folders were found.
                    Optional<Path> pythonExecutableFromVenvFolder = getPythonExecutableFromVenvFolder(venvFolder.get());
                    if (pythonExecutableFromVenvFolder.isPresent()) {
                        // Ok, we found the interpreter, search for the source folders.
                        addInterpreterToProjectInfo(file, pythonExecutableFromVenvFolder.get());
                    }
                    SourceFolderHeristicCollector heuristicCollector = new SourceFolderHeristicCollector();
                    // Yields folders only when this directory has a pyproject.toml; the collected
                    // heuristics are not copied into the ProjectInfo on this path.
                    List<Path> sourceFolders = findSourceFoldersInDir(file, heuristicCollector);
                    if (sourceFolders.size() > 0) {
                        addSourceFoldersToProjectInfo(file, sourceFolders);
                    }
                } else {
                    if (level < MAX_DEPTH) {
                        computeAutoSetup(file, level + 1, children);
                    }
                }
            }

        }

    }

    /**
     * Matched exactly and case-sensitively against a child's file name, so "Src" or "testing" do
     * not qualify.
     */
    private static Set<String> SOURCE_FOLDER_NAMES = Set.of("src", "sources", "source", "test", "tests");

    /**
     * A fresh memo per top-level call lets poetry path dependencies be followed without revisiting
     * directories within that one search.
     */
    private List<Path> findSourceFoldersInDir(Path dir, SourceFolderHeristicCollector heuristicCollector) {
        return findSourceFoldersInDir(dir, new HashSet<Path>(), heuristicCollector);
    }

    private List<Path> findSourceFoldersInDir(Path dir, Set<Path> recursionMemo,
            SourceFolderHeristicCollector heuristicCollector) {
        // The memo stops cycles such as A depending on B by path while B depends back on A; a
        // directory reached a second time contributes nothing the second time.
        if (recursionMemo.contains(dir)) {
            return new ArrayList<Path>(0);
        }
        recursionMemo.add(dir);

        // Collected in a set so a folder found through several rules, or through several
        // dependencies, appears once.
        Set<Path> ret = new HashSet<Path>();

        Path[] children;
        try {
            // The listing is needed for the name-based fallback below; a failed listing yields an
            // empty result.
            children = pathsCache.children(dir);
        } catch (IOException e) {
            Log.log("Error listing children for folder: " + dir, e);
            return asSortedList(ret);
        }
        // .../pyproject.toml
        File pyprojectToml = new File(dir.toFile(), "pyproject.toml");
        // Checked with File.exists directly rather than through pathsCache, so a pyproject.toml is
        // always looked up afresh; without one, this directory yields no source folders at all.
        if (pyprojectToml.exists()) {
            LSPLog.logInfo("Found pyproject.toml at: " + pyprojectToml);
            // Parse errors are only logged, and whatever tomlj managed to parse is still used.
            TomlParseResult result = parseToml(pyprojectToml);

            // Search dependencies for this pyproject.toml
            // .tool.poetry.dependencies, .tool.poetry.group.dev.dependencies
            for (String groupName : new String[] { "tool.poetry.dependencies", "tool.poetry.group.dev.dependencies" }) {
                @Nullable
                Object object = result.get(groupName);
                if (object instanceof TomlTable) {
                    TomlTable dependencies = (TomlTable) object;
                    Map<String, Object> map = dependencies.toMap();
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        Object value = entry.getValue();
                        // Only inline-table dependencies are considered, e.g. mylib = { path =
                        // "../mylib" }; plain version strings such as "^1.2" are not tables and
                        // are skipped.
                        if (value instanceof TomlTable) {
                            TomlTable dep = (TomlTable) value;
                            Map<String, Object> map2 = dep.toMap();
                            Object depPath = map2.get("path");
                            if (depPath instanceof String) {
                                // Ok, we found a local dependency...
                                File projectDep = new File(dir.toFile(), (String) depPath);
                                List<Path> sourceFoldersInDir = findSourceFoldersInDir(projectDep.toPath(),
                                        recursionMemo,
                                        new SourceFolderHeristicCollector());

                                // A dependency directory without a pyproject.toml returns nothing,
                                // so it neither adds folders nor marks the heuristic.
                                if (sourceFoldersInDir.size() > 0) {
                                    ret.addAll(sourceFoldersInDir);
                                    heuristicCollector.addHeuristic(SourceFoldersHeuristic.PYPROJECT_POETRY_DEP_FOUND);
                                }
                            }
                        }
                    }
                }
            }

            // Also check if there's a tool.poetry.packages and use it
            // e.g.: [tool.poetry]
            // packages = [
            // { include = "my_package", from = "src" },
            // ]
            Object poetryPackages = result.get("tool.poetry.packages");
            if (poetryPackages instanceof TomlArray) {
                TomlArray tomlArray = (TomlArray) poetryPackages;
                List<Object> list = tomlArray.toList();
                for (Object object : list) {
                    if (object instanceof TomlTable) {
                        TomlTable dependencies = (TomlTable) object;
                        Map<String, Object> map = dependencies.toMap();
                        Object fromFolder = map.get("from");
                        if (fromFolder instanceof String) {
                            // e.g.: 'src/my_package'
                            String fromFolderStr = (String) fromFolder;
                            // Each '/'-separated segment is appended in turn, so from = "src/pkgs"
                            // gives dir/src/pkgs; the folder is added without checking that it
                            // exists.
                            String[] split = fromFolderStr.split("/");
                            File f = dir.toFile();
                            for (String s : split) {
                                f = new File(f, s);
                            }
                            ret.add(f.toPath());
                            heuristicCollector.addHeuristic(SourceFoldersHeuristic.PYPROJECT_POETRY);
                        }
                    }
                }
            }
            // Also check for mypy_path
            // e.g.: [tool.mypy]
            // mypy_path = "src"
            Object mypyPath = result.get("tool.mypy.mypy_path");
            if (mypyPath instanceof String) {
                // e.g.: 'src'
                String mypyPathStr = (String) mypyPath;
                // Split on ':' so mypy_path = "src:stubs" adds dir/src and dir/stubs; these paths
                // are also not checked for existence.
                List<String> split = StringUtils.split(mypyPathStr, ':');
                if (split.size() > 0) {
                    for (String s : split) {
                        ret.add(new File(dir.toFile(), s).toPath());
                        heuristicCollector.addHeuristic(SourceFoldersHeuristic.PYPROJECT_MYPY);
                    }
                }
            }

            // If we didn't manage to find any dependencies, let's add some default folders...
            if (ret.size() == 0) {
                // Let's just add subfolders which have semantics for being a source folder (test, source, src, sources, ...)
                for (Path child : children) {
                    // Reached only when none of the pyproject keys produced a folder; e.g.
                    // children src, tests and docs give src and tests.
                    if (pathsCache.isDirectory(child)) {
                        if (SOURCE_FOLDER_NAMES.contains(child.getFileName().toString())) {
                            heuristicCollector.addHeuristic(SourceFoldersHeuristic.HARDCODED_FOLDER_NAMES);
                            ret.add(child);
                        }
                    }
                }
            }
            // If we didn't match anything, we'll just add the root.
            if (ret.size() == 0) {
                // Last resort so a directory with a pyproject.toml always yields at least one
                // source folder, itself.
                heuristicCollector.addHeuristic(SourceFoldersHeuristic.ROOT);
                ret.add(dir);
            }
        }
        // Sorting gives a stable order regardless of HashSet iteration order, so equal inputs
        // produce equal ProjectInfo lists.
        return asSortedList(ret);
    }

    /**
     * Reads and parses the whole file on every call; nothing is cached, so
     * computeProjectInfoForUri parses the same file again after findSourceFoldersInDir did, and
     * error messages are concatenated with no separator.
     */
    private TomlParseResult parseToml(File pyprojectToml) {
        String source = FileUtils.getFileContents(pyprojectToml);
        TomlParseResult result = Toml.parse(source);
        List<TomlParseError> errors = result.errors();
        if (errors.size() > 0) {
            FastStringBuffer buf = new FastStringBuffer();
            for (TomlParseError err : errors) {
                buf.append(err.toString());
            }
            LSPLog.logError("Errors parsing: " + pyprojectToml + ": " + buf.toString());
        }
        return result;
    }

    /**
     * Sorted by Path's natural order; Arrays.asList returns a fixed-size list backed by the array,
     * which still allows the in-place Collections.sort in addSourceFoldersToProjectInfo.
     */
    private List<Path> asSortedList(Set<Path> ret) {
        Path[] array = ret.toArray(new Path[0]);
        Arrays.sort(array);
        return Arrays.asList(array);
    }

    /**
     * The entry is keyed by the absolute path string, while dirPath keeps the path exactly as
     * passed in by the first caller.
     */
    private ProjectInfo obtainProjectInfo(Path file) {
        ProjectInfo projectInfo = projectInfos.get(file.toAbsolutePath().toString());
        if (projectInfo == null) {
            projectInfo = new ProjectInfo(file);
            projectInfos.put(file.toAbsolutePath().toString(), projectInfo);
        }
        return projectInfo;
    }

    /**
     * Replaces any previous source folder list for the directory instead of merging with it.
     */
    private ProjectInfo addSourceFoldersToProjectInfo(Path file, List<Path> sourceFolders) {
        ProjectInfo projectInfo = obtainProjectInfo(file);
        Collections.sort(sourceFolders);
        projectInfo.sourceFolders = sourceFolders;
        return projectInfo;
    }

    /**
     * Overwrites any previously set interpreter, so the last detection for a directory wins;
     * callers set interpreterHeuristic afterwards themselves.
     */
    private ProjectInfo addInterpreterToProjectInfo(Path file, Path pythonExecutable) {
        ProjectInfo projectInfo = obtainProjectInfo(file);
        projectInfo.pythonInterpreter = pythonExecutable.toFile();
        return projectInfo;
    }

    /**
     * Uses the standard venv layout for each platform, Scripts/python.exe on Windows and
     * bin/python elsewhere, and only checks existence through the cache.
     */
    private Optional<Path> getPythonExecutableFromVenvFolder(Path folder) {
        Path pythonInterpreter;
        if (PlatformUtils.isWindowsPlatform()) {
            pythonInterpreter = folder.resolve("Scripts/python.exe");
        } else {
            pythonInterpreter = folder.resolve("bin/python");
        }
        if (pathsCache.exists(pythonInterpreter)) {
            return Optional.of(pythonInterpreter);
        }
        return Optional.empty();
    }

    /**
     * Returns the first child directory holding a pyvenv.cfg, in listing order; Files.list gives
     * no ordering guarantee, so with two venvs either may be picked.
     */
    private Optional<Path> getVenvFolder(Path folder, Path[] children) {
        if (children == null) {
            return Optional.empty();
        }
        // A child folder which has a 'pyvenv.cfg' in it is a virtual environment
        for (Path f : children) {
            if (pathsCache.isDirectory(f)) {
                File pyenv = new File(f.toFile(), "pyvenv.cfg");
                if (pyenv.exists()) {
                    return Optional.of(f);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Starts at the parent directory of the given file and climbs toward the root, one directory
     * per loop iteration, returning the first directory that has, or now gets, a ProjectInfo.
     */
    public Optional<ProjectInfo> computeProjectInfoForUri(File uriAsFile)
            throws PyDevDocumentLifeCycleHandler.UnableToConvertUriToFile {

        Path dir = uriAsFile.getParentFile().toPath();

        while (true) {

            // This will contain source folders found (if any)
            List<Path> sourceFolders = null;

            // This will contain the found project info (if any)
            ProjectInfo projectInfo = null;

            // .../pyproject.toml
            File pyprojectToml = new File(dir.toFile(), "pyproject.toml");
            // The pyproject check runs first so its source folders and heuristics are kept when a
            // venv is also found in the same directory.
            boolean pyprojectExists = pyprojectToml.exists();
            if (pyprojectExists) {
                SourceFolderHeristicCollector heuristicCollector = new SourceFolderHeristicCollector();
                // These heuristics replace whatever set the ProjectInfo had before.
                sourceFolders = findSourceFoldersInDir(dir, heuristicCollector);
                if (sourceFolders.size() > 0) {
                    projectInfo = addSourceFoldersToProjectInfo(dir, sourceFolders);
                    projectInfo.sourceFoldersHeuristics = heuristicCollector.heuristics;
                }
            }

            Path[] children = null;
            try {
                children = pathsCache.children(dir);
            } catch (IOException e) {
                Log.log("Error listing children for folder: " + dir, e);
            }
            if (children != null) {

                // A venv inside the directory sets the interpreter with the VENV heuristic, even
                // if an earlier call had set another interpreter for the same directory.
                Optional<Path> venvFolder = getVenvFolder(dir, children);
                if (venvFolder.isPresent()) {
                    Optional<Path> pythonExecutableFromVenvFolder = getPythonExecutableFromVenvFolder(venvFolder.get());
                    if (pythonExecutableFromVenvFolder.isPresent()) {
                        projectInfo = addInterpreterToProjectInfo(dir, pythonExecutableFromVenvFolder.get());
                        projectInfo.interpreterHeuristic = InterpreterHeuristic.VENV;
                    }
                    // Avoids recomputing source folders when the pyproject branch above already
                    // did it for this directory.
                    if (sourceFolders == null) {
                        SourceFolderHeristicCollector heuristicCollector = new SourceFolderHeristicCollector();
                        sourceFolders = findSourceFoldersInDir(dir, heuristicCollector);
                        if (sourceFolders.size() > 0) {
                            projectInfo = addSourceFoldersToProjectInfo(dir, sourceFolders);
                            projectInfo.sourceFoldersHeuristics = heuristicCollector.heuristics;
                        }
                    }

                    // An already found project for the dir, let the caller know about it.
                    projectInfo = projectInfos.get(dir.toAbsolutePath().toString());
                    // Any entry for this directory counts, including ones created earlier by
                    // computeAutoSetup or by previous calls, so returning here skips the conda
                    // lookup.
                    if (projectInfo != null) {
                        return Optional.of(projectInfo);
                    }
                }
            }

            // Reached when the directory has a pyproject.toml but no venv produced a project
            // entry; the project name is then matched against conda environment names.
            if (pyprojectExists) {
                TomlParseResult tomlParseResult = parseToml(pyprojectToml);

                // A top-level [project] name is preferred, falling back to [tool.poetry] name; a
                // non-string value skips the conda lookup.
                Object projectNameInPyProject = tomlParseResult.get("project.name");
                if (projectNameInPyProject == null) {
                    projectNameInPyProject = tomlParseResult.get("tool.poetry.name");
                }
                if (projectNameInPyProject instanceof String) {
                    // Let's see if there's a conda environment matching the project name
                    File condaExecutable = PyDevCondaPreferences.getExecutable();
                    if (condaExecutable == null) {
                        condaExecutable = CondaCore.findCondaExecutableInSystem();
                    }
                    if (condaExecutable != null) {
                        List<File> condaEnvironments = CondaCore.listCondaEnvironments(condaExecutable);
                        List<NameAndExecutable> condaEnvsAsNameAndExecutable = CondaCore
                                .getCondaEnvsAsNameAndExecutable(condaEnvironments);
                        for (NameAndExecutable nameAndExecutable : condaEnvsAsNameAndExecutable) {
                            // Exact, case-sensitive string comparison; the first matching
                            // environment wins because of the break.
                            if (projectNameInPyProject.equals(nameAndExecutable.getName())) {
                                // Found a match!
                                projectInfo = addInterpreterToProjectInfo(dir,
                                        new File(nameAndExecutable.executable).toPath());
                                projectInfo.interpreterHeuristic = InterpreterHeuristic.PROJECT_NAME_MATCHED_CONDA_NAME;
                                break;
                            }
                        }
                    }

                }

            }

            // An already found project for the dir, let the caller know about it.
            projectInfo = projectInfos.get(dir.toAbsolutePath().toString());
            // A project with only source folders, only an interpreter, or both stops the climb
            // here.
            if (projectInfo != null) {
                return Optional.of(projectInfo);
            }

            // Let's check the parent folder
            if (folderUris.contains(dir)) {
                // Ok, we reached the root, no pyprojects here. We'll use the defaults.
                return Optional.empty();
            }
            // The workspace-folder check above runs after this directory was examined, so a
            // workspace root is still tried before giving up; e.g. for ws/a/b/x.py with workspace
            // ws, the search covers ws/a/b, ws/a and ws, then returns empty.
            Path useDir = dir.getParent();
            // A null parent or a parent equal to the directory means the filesystem root was
            // reached.
            if (useDir == null || useDir.equals(dir)) {
                // Ok, we reached the root (Windows case: 'C:\' -- parent == current)
                return Optional.empty();
            }
            // Moves one level up and repeats all the checks for the parent directory.
            dir = useDir;
        }
    }

}

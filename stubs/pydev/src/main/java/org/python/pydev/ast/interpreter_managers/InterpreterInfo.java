// Stand-in for the code model's interpreter information (executable, version, python path, forced
// builtins, environment): only the members the language server calls.
package org.python.pydev.ast.interpreter_managers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.python.pydev.ast.codecompletion.revisited.ModulesManager;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IModulesManager;
import org.python.pydev.shared_core.progress.CancelException;

/**
 * Holds one interpreter's executable, version, display name (the executable until setName changes
 * it), python path in libs, forced builtins and environment entries. getModulesManager builds its
 * module index once, under the object's lock, from the libs present at that first call. Equality
 * compares name, executable, version, libs, forced builtins in insertion order, environment
 * entries and the conda flag, while hashCode uses only the first four, so equal objects share a
 * hash. The nested helper treats a path entry as part of the interpreter when it lies under the
 * prefix found from the executable (for /usr/bin/python3, the folder /usr) or has a segment such
 * as site-packages or lib-dynload.
 */
public class InterpreterInfo implements IInterpreterInfo {

    /**
     * Chooses the python path entries to keep from the ones the interpreter reports.
     */
    public static interface IPythonSelectLibraries {
        List<String> select(List<String> orderedEntries, List<String> allChoices) throws CancelException;
    }

    /**
     * Set by the server; when null every entry is kept.
     */
    public static IPythonSelectLibraries selectLibraries;

    /**
     * The python path of the interpreter (mutable: callers remove entries they hold elsewhere).
     */
    public final List<String> libs = new ArrayList<>();

    public final String executableOrJar;

    private final String version;
    private String name;
    private boolean activateCondaEnv;
    private final Set<String> forcedLibs = new LinkedHashSet<>();
    private String[] envVariables;
    private final Properties stringSubstitutionVariables = new Properties();
    private final List<String> predefinedCompletionsPath = new ArrayList<>();
    private IModulesManager modulesManager;

    public InterpreterInfo(String version, String executableOrJar, List<String> libs) {
        this.version = version;
        this.executableOrJar = executableOrJar;
        this.name = executableOrJar;
        this.libs.addAll(libs);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNameForUI() {
        if (Objects.equals(name, executableOrJar)) {
            return executableOrJar;
        }
        return name + " (" + executableOrJar + ")";
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getExecutableOrJar() {
        return executableOrJar;
    }

    @Override
    public boolean getActivateCondaEnv() {
        return activateCondaEnv;
    }

    public void setActivateCondaEnv(boolean activateCondaEnv) {
        this.activateCondaEnv = activateCondaEnv;
    }

    @Override
    public List<String> getPythonPath() {
        return libs;
    }

    public void addForcedLib(String forcedLib) {
        forcedLibs.add(forcedLib);
    }

    @Override
    public Iterator<String> forcedLibsIterator() {
        return forcedLibs.iterator();
    }

    @Override
    public String[] getEnvVariables() {
        return envVariables;
    }

    public void setEnvVariables(String[] envVariables) {
        this.envVariables = envVariables;
    }

    /**
     * @return the map as KEY=VALUE entries, sorted by key.
     */
    public static String[] createEnvWithMap(Map<String, String> env) {
        List<String> ret = new ArrayList<>();
        for (Map.Entry<String, String> entry : new TreeMap<>(env).entrySet()) {
            ret.add(entry.getKey() + "=" + entry.getValue());
        }
        return ret.toArray(new String[0]);
    }

    @Override
    public Properties getStringSubstitutionVariables(boolean addEnvironmentVariables) {
        Properties ret = new Properties();
        ret.putAll(stringSubstitutionVariables);
        if (addEnvironmentVariables && envVariables != null) {
            for (String s : envVariables) {
                int i = s.indexOf('=');
                if (i > 0) {
                    ret.put(s.substring(0, i), s.substring(i + 1));
                }
            }
        }
        return ret;
    }

    @Override
    public List<String> getPredefinedCompletionsPath() {
        return predefinedCompletionsPath;
    }

    /**
     * The index of the modules in the interpreter's python path, created on first use.
     */
    @Override
    public synchronized IModulesManager getModulesManager() {
        if (modulesManager == null) {
            List<File> roots = new ArrayList<>();
            for (String lib : libs) {
                roots.add(new File(lib));
            }
            modulesManager = new ModulesManager(roots);
        }
        return modulesManager;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, executableOrJar, version, libs);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InterpreterInfo)) {
            return false;
        }
        InterpreterInfo other = (InterpreterInfo) obj;
        return Objects.equals(name, other.name) && Objects.equals(executableOrJar, other.executableOrJar)
                && Objects.equals(version, other.version) && libs.equals(other.libs)
                && new ArrayList<>(forcedLibs).equals(new ArrayList<>(other.forcedLibs))
                && java.util.Arrays.equals(envVariables, other.envVariables)
                && activateCondaEnv == other.activateCondaEnv;
    }

    @Override
    public String toString() {
        return getNameForUI() + " " + version + " " + libs;
    }

    /**
     * Tells whether a python path entry belongs to an interpreter installation (its prefix, or a
     * site-packages/dist-packages/standard library folder) rather than to the user's code.
     */
    public static class HelperToComputeIfPathIsInInterpreter {

        private final List<String> prefixes = new ArrayList<>();

        public void setPythonExecutable(String pythonExecutable) {
            File executable = new File(pythonExecutable);
            if (!executable.isAbsolute()) {
                executable = AbstractInterpreterManager.findInPath(pythonExecutable);
                if (executable == null) {
                    return;
                }
            }
            File parent = executable.getParentFile();
            if (parent == null) {
                return;
            }
            // bin/python (or Scripts/python.exe) lives in the prefix; python.exe on Windows lives in
            // the prefix itself.
            String dirName = parent.getName();
            File prefix = dirName.equalsIgnoreCase("bin") || dirName.equalsIgnoreCase("Scripts")
                    ? parent.getParentFile()
                    : parent;
            if (prefix != null && prefix.getParentFile() != null) {
                prefixes.add(normalize(prefix.toString()) + "/");
            }
        }

        public boolean isInterpreterPath(String pythonPathEntry) {
            String p = normalize(pythonPathEntry);
            for (String prefix : prefixes) {
                if ((p + "/").startsWith(prefix)) {
                    return true;
                }
            }
            for (String segment : p.split("/")) {
                if (segment.equals("site-packages") || segment.equals("dist-packages")
                        || segment.matches("python\\d+(\\.\\d+)?(\\.zip)?") || segment.equals("lib-dynload")) {
                    return true;
                }
            }
            return false;
        }

        private static String normalize(String path) {
            String p = new File(path).getAbsolutePath().replace('\\', '/');
            while (p.endsWith("/") && p.length() > 1) {
                p = p.substring(0, p.length() - 1);
            }
            return p;
        }
    }
}

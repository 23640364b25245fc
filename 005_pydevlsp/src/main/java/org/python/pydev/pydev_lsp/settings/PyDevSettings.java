/*
 * Keeps the client's python.pydev settings subtree and a StringSubstitution used to expand
 * variables in path-like settings. setSettings stores the subtree. setRootFolders records the
 * first root folder and rebuilds the substitution variables from the roots, the current directory
 * and the environment. Typed accessors resolve dotted keys through getFromMap, which tries the
 * whole key first and then descends into nested maps; a missing, wrongly typed or invalid value
 * yields the caller's default. setRootFolders replaces the substitution object, so variables added
 * earlier through addAdditionalStringSubstitutionVariables are lost and must be added again
 * afterwards.
 */
package org.python.pydev.pydev_lsp.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ls.core.LSPLog;
import org.python.pydev.core.docutils.StringSubstitution;
import org.python.pydev.core.log.Log;
import org.python.pydev.pydev_lsp.StructureTranslationUtilities;
import org.python.pydev.shared_core.io.FileUtils;
import org.python.pydev.shared_core.string.StringUtils;
import org.python.pydev.shared_core.structure.OrderedSet;
import org.python.pydev.shared_core.structure.Tuple;

/**
 * Helper class to manage PyDev settings and related variable substitution.
 */
public class PyDevSettings {

    public static final String PYDEV_SETTINGS_ROOT = "pydev";
    public static final String PYTHON_SETTINGS_ROOT = "python";

    /**
     * Null when no settings were given or they lack the python.pydev nesting; every accessor
     * checks this before reading.
     */
    private Map pythonPyDevMap;
    /**
     * Starts with no variables until setRootFolders builds a real set.
     */
    private StringSubstitution stringSubstitution = new StringSubstitution(new HashMap<>());

    /**
     * First root folder, used to resolve relative source folders; null until setRootFolders
     * receives a non-empty set.
     */
    private File workspace;

    /**
     * Resets the map first, so a later call with a malformed or null value clears earlier
     * settings. For example {"python": {"pydev": {...}}} keeps the inner map, while {"python": 1}
     * leaves it null. A non-map value is logged; null is cleared silently.
     */
    public void setSettings(Object settings) {
        this.pythonPyDevMap = null;
        if (settings instanceof Map<?, ?> map) {
            Object object = map.get("python");
            if (object instanceof Map<?, ?> pythonMap) {
                object = pythonMap.get("pydev");
                if (object instanceof Map<?, ?> pyDevMap) {
                    this.pythonPyDevMap = pyDevMap;
                }
            }
        } else if (settings != null) {
            Log.log("Expected settings to be a Map. Found:" + settings.getClass());
        }
    }

    /**
     * Adds variables to be used in the string substitution.
     */
    public void addAdditionalStringSubstitutionVariables(Properties stringSubstitutionVariables) {
        // These variables live only in the current substitution object, which setRootFolders
        // replaces.
        stringSubstitution.addAdditionalStringSubstitutionVariables(stringSubstitutionVariables);
    }

    /**
     * With roots /a and /b this gives workspaceRoot and workspaceFolder as /a, workspaceRoot[0]
     * and workspaceFolder[0] as /a, and the [1] variants as /b, plus cwd and one env: entry per
     * environment variable.
     */
    public void setRootFolders(OrderedSet<File> rootFolders) {
        Map<String, String> vars = new HashMap<>();
        this.workspace = null;
        if (rootFolders != null) {

            // An empty set skips the unindexed variables and leaves workspace null, but cwd is
            // still set; a null set gets only the env: entries.
            if (rootFolders.size() > 0) {
                File firstRootFolder = rootFolders.iterator().next();
                workspace = firstRootFolder;

                // Standard variables for the first root folder.
                vars.put("workspaceRoot", firstRootFolder.toString());
                vars.put("workspaceFolder", firstRootFolder.toString());
            }

            // Now provide workspaceRoot[i] and workspaceFolder[i]
            int i = 0;
            for (File f : rootFolders) {
                vars.put("workspaceRoot[" + i + "]", f.toString());
                vars.put("workspaceFolder[" + i + "]", f.toString());
                i++;
            }
            // The current directory is resolved when this runs, not when a substitution happens.
            vars.put("cwd", FileUtils.getFileAbsolutePath("."));
        }

        // Standard environment variables.
        Map<String, String> env = System.getenv();
        Set<Map.Entry<String, String>> entrySet = env.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            // For example PATH becomes the variable env:PATH with the same value.
            vars.put("env:" + entry.getKey(), entry.getValue());
        }

        // Replaces the whole substitution object, dropping any additional variables added earlier.
        this.stringSubstitution = new StringSubstitution(vars);
    }

    /**
     * A private copy of the allowed import locations, kept apart from PyDevLSPSettingsMapping's
     * set.
     */
    private static Set<String> VALID_PREFERRED_LOCATIONS = new HashSet<>();
    private static String PREFERRED_LOCATION_GLOBAL = "global";
    private static String PREFERRED_LOCATION_TOP_OF_METHOD = "topOfMethod";
    private static String PREFERRED_LOCATION_BEFORE_USAGE = "lineBeforeUsage";
    static {
        VALID_PREFERRED_LOCATIONS.add(PREFERRED_LOCATION_GLOBAL);
        VALID_PREFERRED_LOCATIONS.add(PREFERRED_LOCATION_TOP_OF_METHOD);
        VALID_PREFERRED_LOCATIONS.add(PREFERRED_LOCATION_BEFORE_USAGE);
    }

    // Preferred import locations

    public String getPreferredImportLocation() {
        return this.getPyDevSettingAsStringEnum(PyDevLSPSettingsMapping.PREFERRED_IMPORT_LOCATION,
                PREFERRED_LOCATION_GLOBAL, VALID_PREFERRED_LOCATIONS);
    }

    public boolean getAddLocalImports() {
        // True for both "topOfMethod" and "lineBeforeUsage"; only "global" turns local imports
        // off.
        return !getPreferredImportLocation().equals(PREFERRED_LOCATION_GLOBAL);
    }

    public boolean getAddLocalImportsOnTopOfMethod() {
        return getPreferredImportLocation().equals(PREFERRED_LOCATION_TOP_OF_METHOD);
    }

    public String getImportSortPreference() {
        // Falls back to "no" when unset or invalid.
        return this.getPyDevSettingAsStringEnum(PyDevLSPSettingsMapping.SORT_IMPORTS_ON_FORMAT,
                PyDevLSPSettingsMapping.SORT_IMPORTS_ON_FORMAT_NO,
                PyDevLSPSettingsMapping.VALID_SORT_IMPORTS_ON_FORMAT_VALUES);
    }

    public String getDocstringStylePreference() {
        return this.getPyDevSettingAsStringEnum(PyDevLSPSettingsMapping.DOCSTRING_STYLE,
                PyDevLSPSettingsMapping.DOCSTRING_STYLE_SPHINX,
                PyDevLSPSettingsMapping.VALID_DOCSTRING_STYLE_VALUES);
    }

    /**
     * Looked up directly by its undotted key rather than through getFromMap.
     */
    public String getPythonExecutable() {
        if (this.pythonPyDevMap != null) {
            Object object = this.pythonPyDevMap.get(PyDevLSPSettingsMapping.PYTHON_EXECUTABLE);
            if (object instanceof String) {
                // Variables set by setRootFolders and addAdditionalStringSubstitutionVariables are
                // expanded here.
                return performStringSubstitution((String) object);
            } else if (object != null) {
                Log.log(
                        "Expected " + PyDevLSPSettingsMapping.PYTHON_EXECUTABLE + " to be a String. Found: "
                                + object.getClass());
            }
        }
        // Also returned when the value has the wrong type, after that value is logged.
        return "python";
    }

    private String performStringSubstitution(String s) {
        // The false argument is passed through to StringSubstitution unchanged.
        try {
            return this.stringSubstitution.performStringSubstitution(s, false);
        } catch (CoreException e) {
            // On failure the input is returned unexpanded, so callers still get a usable string.
            Log.log(e);
            return s;
        }
    }

    public List<String> getForcedBuiltins() {
        // Entries are used as written, with no variable expansion.
        return getPyDevSettingAsList(PyDevLSPSettingsMapping.FORCED_BUILTINS, false);
    }

    public List<String> getSourceFolders() {
        // Substitution runs first, so a variable that expands to an absolute path is kept as is.
        List<String> pyDevSettingAsList = getPyDevSettingAsList(PyDevLSPSettingsMapping.PYTHON_PATH, true);
        return pyDevSettingAsList.stream().map(s -> {
            File file = new File(s);
            if (file.isAbsolute()) {
                return s;
            }
            // For example "src" with workspace /home/p becomes the absolute form of /home/p/src.
            // With workspace null, the File constructor treats the entry as a plain relative path.
            String ret = FileUtils.getFileAbsolutePath(new File(workspace, s));
            LSPLog.logInfo(StringUtils.format("Making %s relative to the workspace. Final: %s", s, ret));
            return ret;
        }).toList();
    }

    /**
     * @return the value for the setting as a String.
     */
    public String getPyDevSettingAsStringEnum(String key, String defaultValue, Set<String> validValues) {
        // A non-string value, or a null validValues, returns the default silently; only a string
        // outside the set is logged.
        if (this.pythonPyDevMap != null) {
            Object object = getFromMap(key);
            if (object instanceof String) {
                String string = (String) object;
                if (validValues != null) {
                    if (validValues.contains(string)) {
                        return string;
                    }
                    // The log shows the full dotted path, for example python.pydev.formatter.
                    Log.log(
                            "Invalid value for setting: " + PYTHON_SETTINGS_ROOT + '.' + PYDEV_SETTINGS_ROOT + '.' + key
                                    + " (" + string
                                    + ") using default: " + defaultValue + " (valid values: " + validValues + ")");
                    return defaultValue;
                }
            }

        }

        return defaultValue;
    }

    /**
     * @param key the key used to query the settings.
     * @param defaultValue the severity used when the setting is not available or invalid.
     * @return the severity (2=error, 1=warning, 0=info, -1=ignore).
     */
    public int getPyDevSettingAsPyLintSeverity(String key, int defaultValue) {
        // An Integer is returned without a range check. Strings are trimmed and lower-cased, so "
        // Warn " becomes warning. Anything else, such as "fatal", is logged and the default is
        // returned.
        if (this.pythonPyDevMap == null) {
            return defaultValue;
        }
        Object object = this.getFromMap(key);
        if (object instanceof Integer) {
            return (Integer) object;
        }
        if (object instanceof String) {
            String s = ((String) object).toLowerCase().trim();
            if ("error".equals(s) || "err".equals(s) || "e".equals(s)) {
                return IMarker.SEVERITY_ERROR;
            }
            if ("warning".equals(s) || "warn".equals(s) || "w".equals(s)) {
                return IMarker.SEVERITY_WARNING;
            }
            if ("info".equals(s) || "information".equals(s)) {
                return IMarker.SEVERITY_INFO;
            }
            if ("ignore".equals(s)) {
                // IMarker has no ignore constant, so -1 is used directly to match the documented
                // mapping.
                return -1;
            }

        }
        if (object != null) {
            Log.log("Bad severity for: " + key + ": " + object);
        }

        return defaultValue;
    }

    /**
     * @return the value for the setting as a String.
     */
    public String getPyDevSettingAsString(String key, String defaultValue) {
        // A non-string value such as the number 5 is ignored without a log, giving the default.
        if (this.pythonPyDevMap != null) {
            Object object = this.getFromMap(key);
            if (object instanceof String) {
                return (String) object;
            }
        }
        return defaultValue;
    }

    /**
     * @return the value for the setting as a boolean.
     */
    public boolean getPyDevSettingAsBoolean(String key, boolean defaultValue) {
        // Conversion errors from asBool are logged and the default is returned, so bad client
        // input does not throw.
        if (this.pythonPyDevMap != null) {
            Object object = this.getFromMap(key);
            if (object != null) {
                try {
                    return StructureTranslationUtilities.asBool(object);
                } catch (RuntimeException e) {
                    Log.log(e);
                }
            }
        }
        return defaultValue;
    }

    /**
     * @return the value for the setting as an int.
     */
    public int getPyDevSettingAsInt(String key, int defaultValue) {
        // Same pattern as the boolean accessor, using asInt.
        if (this.pythonPyDevMap != null) {
            Object object = this.getFromMap(key);
            if (object != null) {
                try {
                    return StructureTranslationUtilities.asInt(object);
                } catch (RuntimeException e) {
                    Log.log(e);
                }
            }
        }
        return defaultValue;
    }

    /**
     * Can't be called if this.pythonPyDevMap == null.
     *
     * @param key the key in the format a.b.c representing the path in the map.
     * @return the result found or null if not found.
     */
    private Object getFromMap(String key) {
        /*
         * The key is first looked up as a whole (i.e.: "lint.severity.E" as a single key).
         *
         * If not found, the key is split on the first '.' and the lookup continues in the
         * intermediary map, so that a structure such as
         *
         * lint:
         *   severity:
         *     E
         *
         * is also found.
         */
        int maxRecursions = StringUtils.count(key, '.') + 2;
        // For "lint.pylint.use" it first tries that whole key at the root. If absent, it looks up
        // "lint" and then retries "pylint.use" inside it, and so on. maxRecursions starts at 2
        // plus the number of dots, here 4, so a valid path never hits the limit.
        Object last = this.pythonPyDevMap;

        String initialKey = key;
        do {
            if (!(last instanceof Map<?, ?>)) {
                return last;
            }

            Object object;
            object = last;
            Map<?, ?> map = (Map<?, ?>) object;
            object = map.get(key);

            // A whole-key hit wins over the nested form when both exist.
            if (object != null) {
                return object;
            }

            Tuple<String, String> splitted = StringUtils.splitOnFirst(key, '.');
            object = map.get(splitted.o1);
            // A missing first segment ends the search with null, so the accessor uses its default.
            if (object == null) {
                return null;
            }
            last = object;
            key = splitted.o2; // recursion...
            // An empty remainder ends the walk and returns the value reached.
            if (key.isEmpty()) {
                return last;
            }
            maxRecursions--;
            if (maxRecursions < 0) {
                // Reaching this throws out of the accessor; only the boolean and int accessors
                // catch RuntimeException.
                throw new RuntimeException("Error: recursed when trying to get: " + initialKey);
            }
        } while (true);
    }

    /**
     * @return the value for the setting as a list of strings.
     */
    private List<String> getPyDevSettingAsList(String key, boolean performStringSubstitution) {
        // Uses a plain map lookup, so list settings must sit directly under python.pydev and
        // cannot use the nested form.
        Map<?, ?> map = this.pythonPyDevMap;
        List<String> lst = new ArrayList<>();
        if (map != null) {
            Object object = map.get(key);
            if (object instanceof List<?>) {
                List<?> asList = (List<?>) object;
                for (Object o : asList) {
                    // Non-string items are dropped silently; a non-list value yields an empty
                    // list.
                    if (o instanceof String) {
                        String s = (String) o;
                        if (performStringSubstitution) {
                            s = performStringSubstitution(s);
                        }
                        lst.add(s);
                    }
                }
                return lst;
            }
        }
        return lst;
    }

    public Map<String, String> getSubstitutionVariables() {
        // Reflects the variables of the current substitution object, including any added after
        // setRootFolders.
        return this.stringSubstitution.getStringSubstitutionVariables();
    }

    public boolean getAutoConfigProjects() {
        // Defaults to true when the setting is absent or cannot be converted.
        return getPyDevSettingAsBoolean(PyDevLSPSettingsMapping.AUTO_DETECT_PROJECTS, true);
    }

}

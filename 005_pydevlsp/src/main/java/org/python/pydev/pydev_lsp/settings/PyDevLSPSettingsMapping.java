/*
 * Holds the dotted keys under which client settings are read from the map that PyDevSettings keeps
 * for python.pydev, together with the allowed values of the enumerated settings, collected into
 * sets by static initializers. updatePyDevSettingsFromVSCodeSettings reads each setting through a
 * typed PyDevSettings accessor with a default and writes it into the Eclipse instance-scope
 * preference node "org.python.pydev" under PyDev's own preference names. Enumerated settings are
 * checked against their sets, so an unknown value falls back to the default. Import sorting and
 * docstring style need their values translated, so PyDevManualLSPSettingsMapping writes those
 * instead.
 */
package org.python.pydev.pydev_lsp.settings;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

/**
 * Helper class to share the settings API.
 */
public class PyDevLSPSettingsMapping {

    // Constants related to launching the language server.
    public static final String JAVA_HOME = "java.home";
    public static final String LS_VMARGS = "ls.vmargs";

    // Free ends.
    public static final String PYTHON_EXECUTABLE = "pythonExecutable";
    /**
     * Not read by any method shown here; only the key string is defined.
     */
    public static final String ASK_INSTALL_DEBUGGER = "askInstallDebugger";
    /**
     * Read by PyDevSettings.getAutoConfigProjects, which defaults to true.
     */
    public static final String AUTO_DETECT_PROJECTS = "autoDetectProjects";
    /**
     * Read as a list of strings with variable substitution, and relative entries are resolved
     * against the first root folder (see PyDevSettings.getSourceFolders).
     */
    public static final String PYTHON_PATH = "pythonPath";
    /**
     * Read as a list without substitution; a non-list value yields an empty list.
     */
    public static final String FORCED_BUILTINS = "forcedBuiltins";

    /**
     * PyDevSettings.getPreferredImportLocation checks this key against its own private set of the
     * same three strings, not against the set below, so a new location must be added to both.
     */
    public static final String PREFERRED_IMPORT_LOCATION = "preferredImportLocation";
    public static final String PREFERRED_IMPORT_LOCATION_GLOBAL = "global";
    public static final String PREFERRED_IMPORT_LOCATION_TOPOFMETHOD = "topOfMethod";
    public static final String PREFERRED_IMPORT_LOCATION_LINEBEFOREUSAGE = "lineBeforeUsage";
    /**
     * Filled by the static block below; a client value is accepted only if it is an exact,
     * case-sensitive member.
     */
    public static final Set<String> VALID_PREFERRED_IMPORT_LOCATION_VALUES = new HashSet<>();

    static {
        VALID_PREFERRED_IMPORT_LOCATION_VALUES.add(PREFERRED_IMPORT_LOCATION_GLOBAL);
        VALID_PREFERRED_IMPORT_LOCATION_VALUES.add(PREFERRED_IMPORT_LOCATION_TOPOFMETHOD);
        VALID_PREFERRED_IMPORT_LOCATION_VALUES.add(PREFERRED_IMPORT_LOCATION_LINEBEFOREUSAGE);
    }

    // Formatter
    public static final String FORMAT_MANAGE_BLANK_LINES = "format.manageBlankLines";

    // Linters
    public static final String LINT_MYPY_USE = "lint.mypy.use";
    /**
     * Stored as a single string of arguments; the default is supplied in
     * updatePyDevSettingsFromVSCodeSettings.
     */
    public static final String LINT_MYPY_ARGS = "lint.mypy.args";
    public static final String LINT_MYPY_SHOW_OUTPUT = "lint.mypy.showOutput";

    public static final String LINT_PYLINT_USE = "lint.pylint.use";
    public static final String LINT_PYLINT_ARGS = "lint.pylint.args";
    public static final String LINT_PYLINT_SHOW_OUTPUT = "lint.pylint.showOutput";
    /**
     * Each severity may be an integer or a word such as "error", "warn", "info" or "ignore"; see
     * PyDevSettings.getPyDevSettingAsPyLintSeverity.
     */
    public static final String LINT_PYLINT_E_SEVERITY = "lint.pylint.E.severity";
    public static final String LINT_PYLINT_W_SEVERITY = "lint.pylint.W.severity";
    public static final String LINT_PYLINT_F_SEVERITY = "lint.pylint.F.severity";
    public static final String LINT_PYLINT_C_SEVERITY = "lint.pylint.C.severity";
    public static final String LINT_PYLINT_R_SEVERITY = "lint.pylint.R.severity";
    public static final String LINT_PYLINT_I_SEVERITY = "lint.pylint.I.severity";

    public static final String LINT_FLAKE8_USE = "lint.flake8.use";
    public static final String LINT_FLAKE8_ARGS = "lint.flake8.args";
    public static final String LINT_FLAKE8_SHOW_OUTPUT = "lint.flake8.showOutput";
    /**
     * Passed through as one string, so its dict-like syntax is not checked here.
     */
    public static final String LINT_FLAKE8_SEVERITY_MAP = "lint.flake8.severityMap";

    public static final String LINT_RUFF_USE = "lint.ruff.use";
    public static final String LINT_RUFF_ARGS = "lint.ruff.args";
    public static final String LINT_RUFF_SHOW_OUTPUT = "lint.ruff.showOutput";

    // Formatters
    public static final String FORMATTER = "formatter";
    /**
     * The first entry is the default used when the client sends nothing or an unknown name.
     */
    public static final String FORMATTER_PYDEVF = "pydevf";
    public static final String FORMATTER_AUTOPEP8 = "autopep8";
    public static final String FORMATTER_BLACK = "black";
    public static final String FORMATTER_RUFF = "ruff";

    /**
     * Used only to validate FORMATTER; its order does not matter because it is a HashSet.
     */
    public static final Set<String> VALID_FORMATTER_VALUES = new HashSet<>();
    static {
        VALID_FORMATTER_VALUES.add(FORMATTER_PYDEVF);
        VALID_FORMATTER_VALUES.add(FORMATTER_AUTOPEP8);
        VALID_FORMATTER_VALUES.add(FORMATTER_BLACK);
        VALID_FORMATTER_VALUES.add(FORMATTER_RUFF);
    }

    // Import sorting on format
    public static final String SORT_IMPORTS_ON_FORMAT = "sortImportsOnFormat";
    /**
     * PyDevManualLSPSettingsMapping maps "no" to the same import engine as "pydev:pep8".
     */
    public static final String SORT_IMPORTS_ON_FORMAT_NO = "no";
    public static final String SORT_IMPORTS_ON_FORMAT_PYDEV_PEP8 = "pydev:pep8";
    public static final String SORT_IMPORTS_ON_FORMAT_PYDEV_REGULAR = "pydev:regular";
    public static final String SORT_IMPORTS_ON_FORMAT_ISORT = "isort";

    /**
     * Validates SORT_IMPORTS_ON_FORMAT; anything outside it falls back to "no".
     */
    public static final Set<String> VALID_SORT_IMPORTS_ON_FORMAT_VALUES = new HashSet<>();
    static {
        VALID_SORT_IMPORTS_ON_FORMAT_VALUES.add(SORT_IMPORTS_ON_FORMAT_NO);
        VALID_SORT_IMPORTS_ON_FORMAT_VALUES.add(SORT_IMPORTS_ON_FORMAT_PYDEV_PEP8);
        VALID_SORT_IMPORTS_ON_FORMAT_VALUES.add(SORT_IMPORTS_ON_FORMAT_PYDEV_REGULAR);
        VALID_SORT_IMPORTS_ON_FORMAT_VALUES.add(SORT_IMPORTS_ON_FORMAT_ISORT);
    }

    // Determines which test runner to use: "pytest", "unittest" or "nose".
    public static final String TESTS_RUNNER = "tests.runner";
    /**
     * Only the key and its allowed values are defined here; no method shown reads them.
     */
    public static final String TESTS_RUNNER_PYTEST = "pytest";
    public static final String TESTS_RUNNER_UNITTEST = "unittest";
    public static final String TESTS_RUNNER_NOSE = "nose";

    /**
     * Filled by the static block below with the three runner names.
     */
    public static final Set<String> VALID_TESTS_RUNNER_VALUES = new HashSet<>();
    static {
        VALID_TESTS_RUNNER_VALUES.add(TESTS_RUNNER_PYTEST);
        VALID_TESTS_RUNNER_VALUES.add(TESTS_RUNNER_UNITTEST);
        VALID_TESTS_RUNNER_VALUES.add(TESTS_RUNNER_NOSE);
    }

    // Determines the arguments passed to pytest (if tests.runner is 'pytest').
    public static final String TESTS_RUNNER_PYTEST_ARGS = "tests.runner.pytest.args";

    // Determines the arguments passed to PyDev's unittest runner (if tests.runner is 'unittest').
    public static final String TESTS_RUNNER_PYDEV_UNITTEST_ARGS = "tests.runner.pydev-unittest.args";

    // Determines the arguments passed to nose.
    public static final String TESTS_RUNNER_NOSE_ARGS = "tests.runner.nose.args";

    // Docstrings.
    public static final String DOCSTRING_CHARACTER = "docstring.character"; // String
    /**
     * Each constant is a one-character string holding the quote itself.
     */
    public static final String DOCSTRING_CHARACTER_DOUBLE_QUOTE = "\"";
    public static final String DOCSTRING_CHARACTER_SINGLE_QUOTE = "\'";

    /**
     * Validates DOCSTRING_CHARACTER; the default used on write is the single quote.
     */
    public static final Set<String> VALID_DOCSTRING_CHARACTER_VALUES = new HashSet<>();
    static {
        VALID_DOCSTRING_CHARACTER_VALUES.add(DOCSTRING_CHARACTER_DOUBLE_QUOTE);
        VALID_DOCSTRING_CHARACTER_VALUES.add(DOCSTRING_CHARACTER_SINGLE_QUOTE);
    }

    /**
     * Translated into a one-character marker by PyDevManualLSPSettingsMapping rather than stored
     * as is.
     */
    public static final String DOCSTRING_STYLE = "docstring.style"; // String
    public static final String DOCSTRING_STYLE_SPHINX = "sphinx";
    public static final String DOCSTRING_STYLE_GOOGLE = "google";
    public static final String DOCSTRING_STYLE_EPYDOC = "epydoc";

    /**
     * An unknown style falls back to "sphinx" in getDocstringStylePreference.
     */
    public static final Set<String> VALID_DOCSTRING_STYLE_VALUES = new HashSet<>();
    static {
        VALID_DOCSTRING_STYLE_VALUES.add(DOCSTRING_STYLE_SPHINX);
        VALID_DOCSTRING_STYLE_VALUES.add(DOCSTRING_STYLE_GOOGLE);
        VALID_DOCSTRING_STYLE_VALUES.add(DOCSTRING_STYLE_EPYDOC);
    }

    /**
     * The default applied on write is "never".
     */
    public static final String DOCSTRING_GENERATE_TYPE = "docstring.generateType"; // "always" | "never" | "custom"
    public static final String DOCSTRING_GENERATE_TYPE_ALWAYS = "always";
    public static final String DOCSTRING_GENERATE_TYPE_NEVER = "never";
    public static final String DOCSTRING_GENERATE_TYPE_CUSTOM = "custom";

    /**
     * Validates DOCSTRING_GENERATE_TYPE before it is stored under TYPETAGGENERATION.
     */
    public static final Set<String> VALID_DOCSTRING_GENERATE_TYPE_VALUES = new HashSet<>();
    static {
        VALID_DOCSTRING_GENERATE_TYPE_VALUES.add(DOCSTRING_GENERATE_TYPE_ALWAYS);
        VALID_DOCSTRING_GENERATE_TYPE_VALUES.add(DOCSTRING_GENERATE_TYPE_NEVER);
        VALID_DOCSTRING_GENERATE_TYPE_VALUES.add(DOCSTRING_GENERATE_TYPE_CUSTOM);
    }

    /**
     * Read as a single string, not as a list; the default written is "sz,n,f".
     */
    public static final String DOCSTRING_SKIP_TYPE_GENERATION_PREFIXES = "docstring.skipTypeGenerationPrefixes";

    // Wrap columns.
    public static final String TEXT_WRAP_COLUMNS = "text.wrap.columns";

    // Conda location.
    public static final String CONDA_LOCATION = "conda.location";

    // TODO: Add decorations?
    public static final String DECORATIONS_PY_SOURCE_FOLDER_CONTENTS_ENABLED = "decorations.pySourceFolderContents.enabled";

    /**
     * Copies the settings received from the client into the PyDev preferences.
     */
    public static void updatePyDevSettingsFromVSCodeSettings(PyDevSettings pyDevSettings) {
        // Every put below overwrites its preference, so a setting missing from the client map
        // resets it to the default given here instead of keeping an older value.
        Preferences node = InstanceScope.INSTANCE.getNode("org.python.pydev");
        // A present value that asBool cannot convert is logged and the default is used instead.
        node.putBoolean("MANAGE_BLANK_LINES", pyDevSettings.getPyDevSettingAsBoolean(FORMAT_MANAGE_BLANK_LINES, true));

        node.putBoolean("USE_MYPY", pyDevSettings.getPyDevSettingAsBoolean(LINT_MYPY_USE, false));
        // When the client sends no string, mypy gets "--follow-imports=silent
        // --show-column-numbers".
        node.put("MYPY_ARGS",
                pyDevSettings.getPyDevSettingAsString(LINT_MYPY_ARGS, "--follow-imports=silent --show-column-numbers"));
        node.putBoolean("MYPY_USE_CONSOLE", pyDevSettings.getPyDevSettingAsBoolean(LINT_MYPY_SHOW_OUTPUT, false));

        node.putBoolean("USE_PYLINT", pyDevSettings.getPyDevSettingAsBoolean(LINT_PYLINT_USE, false));
        node.put("PYLINT_ARGS", pyDevSettings.getPyDevSettingAsString(LINT_PYLINT_ARGS, ""));
        node.putBoolean("USE_CONSOLE", pyDevSettings.getPyDevSettingAsBoolean(LINT_PYLINT_SHOW_OUTPUT, false));
        node.putInt("SEVERITY_ERRORS", pyDevSettings.getPyDevSettingAsPyLintSeverity(LINT_PYLINT_E_SEVERITY, 2));
        node.putInt("SEVERITY_WARNINGS", pyDevSettings.getPyDevSettingAsPyLintSeverity(LINT_PYLINT_W_SEVERITY, 1));
        node.putInt("SEVERITY_FATAL", pyDevSettings.getPyDevSettingAsPyLintSeverity(LINT_PYLINT_F_SEVERITY, 2));
        node.putInt("SEVERITY_CODING_STANDARD",
                pyDevSettings.getPyDevSettingAsPyLintSeverity(LINT_PYLINT_C_SEVERITY, -1));
        node.putInt("SEVERITY_REFACTOR", pyDevSettings.getPyDevSettingAsPyLintSeverity(LINT_PYLINT_R_SEVERITY, -1));
        node.putInt("SEVERITY_INFO", pyDevSettings.getPyDevSettingAsPyLintSeverity(LINT_PYLINT_I_SEVERITY, 0));

        node.putBoolean("USE_FLAKE8", pyDevSettings.getPyDevSettingAsBoolean(LINT_FLAKE8_USE, false));
        node.put("FLAKE8_ARGS", pyDevSettings.getPyDevSettingAsString(LINT_FLAKE8_ARGS, ""));
        node.putBoolean("FLAKE8_USE_CONSOLE", pyDevSettings.getPyDevSettingAsBoolean(LINT_FLAKE8_SHOW_OUTPUT, false));
        // The default map gives F, E, E[400,500] and E600 error, W and N8 warning, and C9 info.
        node.put("FLAKE8_CODES_CONFIG",
                pyDevSettings.getPyDevSettingAsString(LINT_FLAKE8_SEVERITY_MAP,
                        "{'F': 'error', 'E': 'error', 'E[400,500]': 'error', 'E600': 'error', 'W': 'warning', 'N8': 'warning', 'C9': 'info'}"));

        node.putBoolean("USE_RUFF", pyDevSettings.getPyDevSettingAsBoolean(LINT_RUFF_USE, false));
        node.put("RUFF_ARGS", pyDevSettings.getPyDevSettingAsString(LINT_RUFF_ARGS, ""));
        node.putBoolean("RUFF_USE_CONSOLE", pyDevSettings.getPyDevSettingAsBoolean(LINT_RUFF_SHOW_OUTPUT, false));

        // An unknown formatter name, for example "yapf", is logged and "pydevf" is stored instead.
        node.put("FORMATTER_STYLE",
                pyDevSettings.getPyDevSettingAsStringEnum(FORMATTER, FORMATTER_PYDEVF, VALID_FORMATTER_VALUES));

        // The preference name contains a space and must match exactly as written.
        node.put("DOCSTRING CHARACTER",
                pyDevSettings.getPyDevSettingAsStringEnum(DOCSTRING_CHARACTER, DOCSTRING_CHARACTER_SINGLE_QUOTE,
                        VALID_DOCSTRING_CHARACTER_VALUES));
        // Stores the validated generate-type word; an invalid word becomes "never".
        node.put("TYPETAGGENERATION",
                pyDevSettings.getPyDevSettingAsStringEnum(DOCSTRING_GENERATE_TYPE, DOCSTRING_GENERATE_TYPE_NEVER,
                        VALID_DOCSTRING_GENERATE_TYPE_VALUES));
        // Stored unchanged as one string; the client value is not split or checked.
        node.put("DONT_GENERATE_TYPETAGS_PREFIXES",
                pyDevSettings.getPyDevSettingAsString(DOCSTRING_SKIP_TYPE_GENERATION_PREFIXES, "sz,n,f"));

        // An empty default leaves the conda path blank when no location is given.
        node.put("CONDA_PATH", pyDevSettings.getPyDevSettingAsString(CONDA_LOCATION, ""));
    }

}

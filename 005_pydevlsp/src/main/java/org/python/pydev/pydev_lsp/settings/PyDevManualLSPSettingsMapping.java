/*
 * Translates two enumerated settings into the values PyDev stores in the "org.python.pydev"
 * instance preference node: the import-sort choice becomes an import engine name, and the
 * docstring style becomes a one-character marker. Both values come from PyDevSettings accessors
 * that return either a valid member or a non-null default, so the string switches never see null.
 */
package org.python.pydev.pydev_lsp.settings;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

/**
 * Helper class to share the settings API.
 */
public class PyDevManualLSPSettingsMapping {

    public static void updatePyDevSettingsFromVSCodeSettings(PyDevSettings pyDevSettings) {
        Preferences node = InstanceScope.INSTANCE.getNode("org.python.pydev");

        String importSortPreference = pyDevSettings.getImportSortPreference();
        String importEngine;
        // The default label shares the pep8 branch, so any value outside the four cases is stored
        // as IMPORT_ENGINE_PEP_8.
        switch (importSortPreference) {
            default:
            case PyDevLSPSettingsMapping.SORT_IMPORTS_ON_FORMAT_PYDEV_PEP8:
                importEngine = "IMPORT_ENGINE_PEP_8";
                break;

            case PyDevLSPSettingsMapping.SORT_IMPORTS_ON_FORMAT_PYDEV_REGULAR:
                importEngine = "IMPORT_ENGINE_REGULAR_SORT";
                break;

            case PyDevLSPSettingsMapping.SORT_IMPORTS_ON_FORMAT_ISORT:
                importEngine = "IMPORT_ENGINE_ISORT";
                break;

            // "no" also gives IMPORT_ENGINE_PEP_8, so this preference alone does not turn sorting
            // off.
            case PyDevLSPSettingsMapping.SORT_IMPORTS_ON_FORMAT_NO:
                importEngine = "IMPORT_ENGINE_PEP_8";
                break;
        }
        node.put("IMPORT_ENGINE", importEngine);

        String docstringStylePreference = pyDevSettings.getDocstringStylePreference();
        String docstringStyle;
        // Sphinx maps to ":", Google to "G" and Epydoc to "@"; any other value falls to the
        // default branch and gets ":".
        switch (docstringStylePreference) {

            default:
            case PyDevLSPSettingsMapping.DOCSTRING_STYLE_SPHINX:
                docstringStyle = ":";
                break;

            case PyDevLSPSettingsMapping.DOCSTRING_STYLE_GOOGLE:
                docstringStyle = "G";
                break;

            case PyDevLSPSettingsMapping.DOCSTRING_STYLE_EPYDOC:
                docstringStyle = "@";
                break;
        }
        node.put("DOCSTRING STYLE", docstringStyle);

    }
}

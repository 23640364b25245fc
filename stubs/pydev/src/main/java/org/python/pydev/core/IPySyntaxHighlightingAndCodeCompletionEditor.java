// Stand-in for the code model's editor seen by highlighting and completion: the members the language server implements.
package org.python.pydev.core;

import java.io.File;

import org.eclipse.core.runtime.IAdaptable;
import org.python.pydev.core.docutils.PySelection;

public interface IPySyntaxHighlightingAndCodeCompletionEditor extends IGrammarVersionProvider, IAdaptable {

    void resetForceTabs();

    void resetIndentPrefixes();

    IIndentPrefs getIndentPrefs();

    IPySourceViewer getEditorSourceViewer();

    IPyEditConfigurationWithoutEditor getEditConfiguration();

    IColorCache getColorCache();

    PySelection createPySelection();

    File getEditorFile();

    IPythonNature getPythonNature() throws MisconfigurationException;
}

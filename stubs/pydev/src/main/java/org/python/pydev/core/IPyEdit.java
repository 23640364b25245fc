// Stand-in for the code model's python editor: the members the language server implements.
package org.python.pydev.core;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.text.IDocument;
import org.python.pydev.shared_core.editor.IBaseEditor;
import org.python.pydev.shared_core.model.IModelListener;
import org.python.pydev.shared_core.model.ISimpleNode;
import org.python.pydev.shared_core.string.ICoreTextSelection;

public interface IPyEdit extends IBaseEditor, IGrammarVersionProvider, IAdaptable {

    void parserChanged(ISimpleNode root, IAdaptable file, IDocument doc, long generatedOnStamp);

    void parserError(Throwable error, IAdaptable file, IDocument doc);

    IDocument getDocument();

    IAdaptable getEditorInput();

    int getPrintMarginColums();

    Map<String, Object> getCache();

    boolean hasSameInput(IBaseEditor edit);

    void addModelListener(IModelListener modelListener);

    void removeModelListener(IModelListener modelListener);

    Object getFormatStd();

    IGrammarVersionProvider getGrammarVersionProvider();

    IIndentPrefs getIndentPrefs();

    File getEditorFile();

    void addOfflineActionListener(String type, Object adapter, String message, boolean isInMiddleOfAction);

    boolean isCythonFile();

    ICoreTextSelection getTextSelection();

    IPythonNature getPythonNature() throws MisconfigurationException;

    void setStatusLineErrorMessage(String msg);

    IProject getProject();

    Object getAST();

    long getAstModificationTimeStamp();

    IFile getIFile();

    Object getParser();
}

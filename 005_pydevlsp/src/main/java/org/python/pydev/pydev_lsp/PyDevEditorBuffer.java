/*
 * Wraps one Python document opened by a language-server client, together with its file, target
 * project and settings, and presents it through PyDev's editor interfaces so editor-oriented PyDev
 * code can run without a UI editor. The buffer holds the state. createPyEditConfiguration and
 * createPyEdit build lightweight adapters that read back into the buffer instead of copying from
 * it. The workspace IFile is fetched through a callback on each use, and Python nature and project
 * lookups all go through the target project. createAST parses the document's current in-memory
 * text into a SourceModule afresh on every call.
 */
package org.python.pydev.pydev_lsp;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.ls.core.LSPLog;
import org.python.pydev.ast.codecompletion.revisited.modules.AbstractModule;
import org.python.pydev.ast.codecompletion.revisited.modules.SourceModule;
import org.python.pydev.core.IColorCache;
import org.python.pydev.core.IGrammarVersionProvider;
import org.python.pydev.core.IIndentPrefs;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.IPyEditConfigurationWithoutEditor;
import org.python.pydev.core.IPySourceViewer;
import org.python.pydev.core.IPySyntaxHighlightingAndCodeCompletionEditor;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.core.autoedit.DefaultIndentPrefs;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.core.formatter.PyFormatterPreferences;
import org.python.pydev.core.log.Log;
import org.python.pydev.parser.PyParser;
import org.python.pydev.plugin.nature.PythonNature;
import org.python.pydev.pydev_lsp.projects.PyDevTargetProject;
import org.python.pydev.pydev_lsp.settings.PyDevSettings;
import org.python.pydev.shared_core.callbacks.ICallback0;
import org.python.pydev.shared_core.editor.IBaseEditor;
import org.python.pydev.shared_core.model.ErrorDescription;
import org.python.pydev.shared_core.model.IModelListener;
import org.python.pydev.shared_core.model.ISimpleNode;
import org.python.pydev.shared_core.string.ICoreTextSelection;

public class PyDevEditorBuffer {

    /**
     * Invoked on every use rather than cached, so getIFile, getAdapter and getEditorInput always
     * see whatever IFile the callback yields at that moment.
     */
    private ICallback0<IFile> getFileAdaptable;
    /**
     * Its uri field is turned back into a File for module resolution, and its document field holds
     * the live text that gets parsed.
     */
    private PyDevDocument document;
    private File file;
    private PyDevTargetProject pyDevTargetProject;
    /**
     * The buffer never reads this itself; it is only handed to each PyEditFromEditorBuffer for
     * settings lookups.
     */
    private PyDevSettings pyDevSettings;

    public PyDevEditorBuffer(ICallback0<IFile> getFileAdaptable, PyDevDocument document, File file,
            PyDevTargetProject pyDevTargetProject, PyDevSettings pyDevSettings) {
        this.pyDevTargetProject = pyDevTargetProject;
        this.getFileAdaptable = getFileAdaptable;
        this.document = document;
        this.file = file;
        this.pyDevSettings = pyDevSettings;
    }

    public PyDevDocument getDocument() {
        return document;
    }

    public File getFile() {
        return file;
    }

    /**
     * The indent preferences are computed once, from the IFile returned at this moment, and shared
     * by every call on the returned adapter, so later preference changes are not seen by an
     * existing adapter.
     */
    public IPySyntaxHighlightingAndCodeCompletionEditor createPyEditConfiguration() {
        final IIndentPrefs indentPrefs = new DefaultIndentPrefs(getFileAdaptable.call());

        IPySyntaxHighlightingAndCodeCompletionEditor editor = new IPySyntaxHighlightingAndCodeCompletionEditor() {

            @Override
            public void resetForceTabs() {
            }

            @Override
            public void resetIndentPrefixes() {
            }

            @Override
            public IIndentPrefs getIndentPrefs() {
                return indentPrefs;
            }

            // Callers get null here and from createPySelection, since no viewer or selection
            // exists behind this adapter.
            @Override
            public IPySourceViewer getEditorSourceViewer() {
                return null;
            }

            @Override
            public IPyEditConfigurationWithoutEditor getEditConfiguration() {
                throw new RuntimeException("Not implemented.");
            }

            @Override
            public IColorCache getColorCache() {
                throw new RuntimeException("Not implemented.");
            }

            @Override
            public PySelection createPySelection() {
                return null;
            }

            @Override
            public File getEditorFile() {
                return file;
            }

            @Override
            public IPythonNature getPythonNature() throws MisconfigurationException {
                return PyDevEditorBuffer.this.getPythonNature();
            }

            // Asks the nature through this adapter's getPythonNature, which delegates to the
            // buffer's target project.
            @Override
            public int getGrammarVersion() throws MisconfigurationException {
                IPythonNature nature = getPythonNature();
                if (nature == null) {
                    Log.logInfo("Expected to get the PythonNature at this point...");
                    // Fallback grammar version when no nature is available.
                    return 107;
                }
                return nature.getGrammarVersion();
            }

            @Override
            public AdditionalGrammarVersionsToCheck getAdditionalGrammarVersions() throws MisconfigurationException {
                // With no nature this returns null and does not fall back to a fixed value, unlike
                // getGrammarVersion above.
                IPythonNature nature = getPythonNature();
                if (nature == null) {
                    Log.logInfo("Expected to get the PythonNature at this point...");
                    return null;
                }
                return nature.getAdditionalGrammarVersions();
            }

            // Adaptation is delegated to the IFile fetched now through the callback, not to this
            // adapter.
            @Override
            public <T> T getAdapter(Class<T> adapterType) {
                return getFileAdaptable.call().getAdapter(adapterType);
            }
        };
        return editor;
    }

    /**
     * Builds the module from the in-memory document, not from disk, so unsaved client edits are
     * included. The module name comes from the nature resolving the file path. A module with a
     * parse error is still returned after the error is logged. Any exception, such as a malformed
     * URI, is logged and yields an empty Optional instead of propagating.
     */
    public Optional<SourceModule> createAST() {
        try {
            PythonNature nature = this.getPythonNature();
            // This local shadows the field: the path is rebuilt from the document URI, not taken
            // from the File given to the constructor.
            File file = new File(new URI(document.uri));
            String moduleName = nature.resolveModule(file);
            IDocument doc = document.document;
            SourceModule module = AbstractModule.createModuleFromDoc(moduleName, file, doc, nature, true);
            if (module == null) {
                LSPLog.logInfo("Unable to get source module for: " + file);
                return Optional.empty();
            }
            if (module.parseError != null) {
                // The parse error is turned into a description against doc only to build the log
                // message. Nothing here stops the module from being returned.
                ErrorDescription errorDescription = PyParser.createErrorDesc(module.parseError, doc);
                LSPLog.logInfo("Error creating AST for: " + file + ": " + errorDescription.message);
            }
            return Optional.of(module);
        } catch (Exception e) {
            LSPLog.log(e);
        }
        return Optional.empty();
    }

    public IFile getIFile() {
        return getFileAdaptable.call();
    }

    public IProject getProject() {
        return pyDevTargetProject.getProject();
    }

    public PythonNature getPythonNature() {
        return pyDevTargetProject.getPythonNature();
    }

    /**
     * IPyEdit view of a buffer bound to one selection. Document, file, project and nature are read
     * through the buffer on each call. The cache map belongs to this instance, so anything stored
     * in it is dropped with the adapter.
     */
    static final class PyEditFromEditorBuffer implements IPyEdit {
        private final PyDevEditorBuffer buffer;
        private final PySelection ps;
        private final Map<String, Object> cache = new HashMap<>();
        private final PyDevSettings pyDevSettings;

        public PyEditFromEditorBuffer(PyDevEditorBuffer pyDevEditorBuffer, PySelection ps, PyDevSettings pyDevSettings) {
            this.buffer = pyDevEditorBuffer;
            this.ps = ps;
            this.pyDevSettings = pyDevSettings;
        }

        @Override
        public void parserChanged(ISimpleNode root, IAdaptable file, IDocument doc, long generatedOnStamp) {
            throw new RuntimeException("Not implemented");

        }

        @Override
        public void parserError(Throwable error, IAdaptable file, IDocument doc) {
            throw new RuntimeException("Not implemented");

        }

        @Override
        public IDocument getDocument() {
            return buffer.document.document;
        }

        @Override
        public IAdaptable getEditorInput() {
            return buffer.getFileAdaptable.call();
        }

        @Override
        public int getPrintMarginColums() {
            // Column limit comes from the "text.wrap.columns" setting, with 88 passed as the
            // default value.
            return pyDevSettings.getPyDevSettingAsInt("text.wrap.columns", 88);
        }

        @Override
        public Map<String, Object> getCache() {
            return cache;
        }

        @Override
        public boolean hasSameInput(IBaseEditor edit) {
            // Only identity counts, so two adapters over the same buffer are not treated as the
            // same input.
            if (edit == this) {
                return true;
            }
            return false;
        }

        @Override
        public void addModelListener(IModelListener modelListener) {
            throw new RuntimeException("Not implemented");
        }

        @Override
        public void removeModelListener(IModelListener modelListener) {
            throw new RuntimeException("Not implemented");
        }

        @Override
        public Object getFormatStd() {
            // Looked up per call from the buffer's project, so project format changes apply
            // immediately.
            return PyFormatterPreferences.getFormatStd(buffer.getProject());
        }

        @Override
        public IGrammarVersionProvider getGrammarVersionProvider() {
            return buffer.getPythonNature();
        }

        @Override
        public IIndentPrefs getIndentPrefs() {
            // Unlike the configuration adapter, indent preferences here come from the project and
            // are fetched on each call, not once at creation.
            return DefaultIndentPrefs.get(buffer.getProject());
        }

        @Override
        public File getEditorFile() {
            return buffer.file;
        }

        @Override
        public <T> T getAdapter(Class<T> adapterType) {
            return buffer.getFileAdaptable.call().getAdapter(adapterType);
        }

        @Override
        public int getGrammarVersion() throws MisconfigurationException {
            // Reads straight from the buffer's nature on each call, with no fixed fallback value.
            return buffer.getPythonNature().getGrammarVersion();
        }

        @Override
        public AdditionalGrammarVersionsToCheck getAdditionalGrammarVersions() throws MisconfigurationException {
            return buffer.getPythonNature().getAdditionalGrammarVersions();
        }

        @Override
        public void addOfflineActionListener(String type, Object adapter, String message, boolean isInMiddleOfAction) {
            throw new RuntimeException("Not implemented");

        }

        @Override
        public boolean isCythonFile() {
            throw new RuntimeException("Not implemented");
        }

        @Override
        public ICoreTextSelection getTextSelection() {
            // The selection captured at construction is returned, not one tracked from later
            // client edits.
            return ps.getTextSelection();
        }

        @Override
        public IPythonNature getPythonNature() throws MisconfigurationException {
            return buffer.getPythonNature();
        }

        @Override
        public void setStatusLineErrorMessage(String msg) {
            throw new RuntimeException("Not implemented");
        }

        @Override
        public IProject getProject() {
            return buffer.getProject();
        }

        @Override
        public Object getAST() {
            // Each call triggers a fresh createAST parse of the current text. When that yields an
            // empty Optional, null is returned rather than a stale tree.
            return buffer.createAST().map(SourceModule::getAst).orElse(null);
        }

        @Override
        public long getAstModificationTimeStamp() {
            // The in-memory document stamp is preferred because it changes with every edit, even
            // before saving. Only documents without IDocumentExtension4 fall back to the IFile's
            // stamp.
            IDocument document = this.getDocument();
            if (document instanceof IDocumentExtension4) {
                IDocumentExtension4 documentExtension4 = (IDocumentExtension4) document;
                return documentExtension4.getModificationStamp();
            }
            return buffer.getIFile().getModificationStamp();
        }

        @Override
        public IFile getIFile() {
            return buffer.getIFile();
        }

        @Override
        public Object getParser() {
            throw new RuntimeException("Not implemented");
        }
    }

    public IPyEdit createPyEdit(PySelection ps) {
        // The buffer's settings are passed along so the adapter can read options such as the print
        // margin.
        return new PyEditFromEditorBuffer(this, ps, pyDevSettings);
    }

}

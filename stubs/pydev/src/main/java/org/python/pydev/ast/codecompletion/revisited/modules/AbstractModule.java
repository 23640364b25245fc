// Stand-in for the code model's module base: builds a parsed module from a document.
package org.python.pydev.ast.codecompletion.revisited.modules;

import java.io.File;

import org.eclipse.jface.text.IDocument;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.parser.PyParser;

public abstract class AbstractModule {

    protected final String name;
    protected final File file;

    protected AbstractModule(String name, File file) {
        this.name = name;
        this.file = file;
    }

    /**
     * Parses the document's current contents into a source module (a syntax error is kept in
     * parseError, the structure read so far in the AST).
     */
    public static SourceModule createModuleFromDoc(String name, File f, IDocument doc, IPythonNature nature,
            boolean checkForPath) {
        PyParser.ParseOutput output = PyParser.parse(doc.get());
        return new SourceModule(name, f, output.ast, output.error);
    }
}

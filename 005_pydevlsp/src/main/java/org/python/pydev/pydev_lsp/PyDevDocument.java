/*
 * Wraps an IDocument together with its URI and owning PyDevProjects, creating a Document when only
 * text is given. Both constructors pass the document through checkPartitionScanner.
 */
package org.python.pydev.pydev_lsp;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4j.Position;
import org.python.pydev.core.partition.PyPartitionScanner;
import org.python.pydev.pydev_lsp.projects.PyDevProjects;

/**
 * Basically a simple wrapper to an IDocument (given or created from its contents).
 */
public class PyDevDocument {
    public final PyDevProjects pyDevProjects;
    public final IDocument document;
    public final String uri;

    public PyDevDocument(PyDevProjects pyDevProjects, String uri, IDocument document) {
        this.uri = uri;
        this.pyDevProjects = pyDevProjects;
        this.document = document;
        PyPartitionScanner.checkPartitionScanner(document);
    }

    public PyDevDocument(PyDevProjects pyDevProjects, String uri, String contents) {
        this(pyDevProjects, uri, new Document(contents));
    }

    public int getLength() {
        return document.getLength();
    }

    public int toOffset(Position position) throws BadLocationException {
        return document.getLineOffset(position.getLine()) + position.getCharacter();
    }
}

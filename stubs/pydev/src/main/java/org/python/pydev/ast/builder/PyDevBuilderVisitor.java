// Stand-in for the code model's builder participant base: told about each python file changed in or
// removed from the workspace (see PyDevBuilder, which finds and calls the participants).
package org.python.pydev.ast.builder;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.shared_core.callbacks.ICallback0;

public abstract class PyDevBuilderVisitor {

    /**
     * Values shared during one build (set before visitingWillStart).
     */
    public VisitorMemo memo;

    public void visitingWillStart(IProgressMonitor monitor, boolean isFullBuild, IPythonNature nature) {
    }

    public void visitingEnded(IProgressMonitor monitor) {
    }

    /**
     * @param document gives the file's contents when called.
     */
    public abstract void visitChangedResource(IResource resource, ICallback0<IDocument> document,
            IProgressMonitor monitor);

    public abstract void visitRemovedResource(IResource resource, ICallback0<IDocument> document,
            IProgressMonitor monitor);
}

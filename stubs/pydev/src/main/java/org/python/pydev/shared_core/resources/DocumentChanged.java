// Stand-in for the code model's tracking of saved documents: remembers, per file, the file and
// document modification stamps at the last save.
package org.python.pydev.shared_core.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;

public class DocumentChanged {

    private static final Map<IFile, long[]> savedTimes = new ConcurrentHashMap<>();

    public static void markSavedTimes(IFile file, IDocument doc) {
        if (file == null) {
            return;
        }
        long docStamp = doc instanceof IDocumentExtension4 ? ((IDocumentExtension4) doc).getModificationStamp()
                : IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP;
        savedTimes.put(file, new long[] { file.getModificationStamp(), docStamp });
    }
}

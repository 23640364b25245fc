// Stand-in for the code model's marker helpers: only the marker information the language server reads.
package org.python.pydev.shared_core.markers;

import java.util.Map;

import org.eclipse.jface.text.IDocument;

/**
 * MarkerInfo only stores its constructor's arguments in final fields, with markerType kept under
 * the name type.
 */
public class PyMarkerUtils {

    /**
     * A problem found in a document, with 0-based lines and columns.
     */
    public static class MarkerInfo {

        public final IDocument doc;
        public final String message;
        public final String type;
        public final int severity;
        public final boolean userEditable;
        public final boolean isTransient;
        public final int lineStart;
        public final int colStart;
        public final int lineEnd;
        public final int colEnd;
        public final Map<String, Object> additionalInfo;

        public MarkerInfo(IDocument doc, String message, String markerType, int severity, boolean userEditable,
                boolean isTransient, int lineStart, int colStart, int lineEnd, int colEnd,
                Map<String, Object> additionalInfo) {
            this.doc = doc;
            this.message = message;
            this.type = markerType;
            this.severity = severity;
            this.userEditable = userEditable;
            this.isTransient = isTransient;
            this.lineStart = lineStart;
            this.colStart = colStart;
            this.lineEnd = lineEnd;
            this.colEnd = colEnd;
            this.additionalInfo = additionalInfo;
        }
    }
}

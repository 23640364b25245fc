// Stand-in for the code model's pointer to a place in a file (a definition or a reference).
package org.python.pydev.ast.item_pointer;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class ItemPointer {

    /**
     * A 0-based line and column.
     */
    public static class Location {
        public final int line;
        public final int column;

        public Location(int line, int column) {
            this.line = line;
            this.column = column;
        }
    }

    public final File file;
    public final Location start;
    public final Location end;

    public ItemPointer(File file, Location start, Location end) {
        this.file = file;
        this.start = start;
        this.end = end;
    }

    /**
     * @return the file as an URI (file:///path, the form editors send), or null when the pointer has
     * no file.
     */
    public URI getFileAsURI() {
        if (file == null) {
            return null;
        }
        try {
            return new URI("file", "", file.getAbsoluteFile().toURI().getPath(), null);
        } catch (URISyntaxException e) {
            return file.toURI();
        }
    }
}

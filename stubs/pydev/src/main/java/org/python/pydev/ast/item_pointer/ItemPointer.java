// Stand-in for the code model's pointer to a place in a file (a definition or a reference).
package org.python.pydev.ast.item_pointer;

import java.io.File;
import java.net.URI;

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
     * @return the file as an URI, or null when the pointer has no file.
     */
    public URI getFileAsURI() {
        return file == null ? null : file.toURI();
    }
}

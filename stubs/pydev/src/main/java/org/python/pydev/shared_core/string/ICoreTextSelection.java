// Stand-in for the code model's text selection (offset and length in a document).
package org.python.pydev.shared_core.string;

public interface ICoreTextSelection {

    int getOffset();

    int getLength();
}

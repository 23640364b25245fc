// Stand-in for the code model's text selection: only the members the language server calls.
package org.python.pydev.shared_core.string;

public class CoreTextSelection implements ICoreTextSelection {

    private final int offset;
    private final int length;

    public CoreTextSelection(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public int getLength() {
        return length;
    }
}

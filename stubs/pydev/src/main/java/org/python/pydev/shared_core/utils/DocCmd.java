// Stand-in for the code model's plain document command: only the members the language server calls.
package org.python.pydev.shared_core.utils;

public class DocCmd implements IDocumentCommand {

    public int offset;
    public int length;
    public String text;

    public DocCmd(int offset, int length, String text) {
        this.offset = offset;
        this.length = length;
        this.text = text;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }
}

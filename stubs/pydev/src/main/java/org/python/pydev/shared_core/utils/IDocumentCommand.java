// Stand-in for the code model's document command (text typed at an offset, replacing length chars),
// which the indent strategy may rewrite.
package org.python.pydev.shared_core.utils;

public interface IDocumentCommand {

    int getOffset();

    String getText();

    void setText(String text);
}

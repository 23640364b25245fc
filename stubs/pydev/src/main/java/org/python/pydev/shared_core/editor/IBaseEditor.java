// Stand-in for the code model's base editor (the type an editor is compared with).
package org.python.pydev.shared_core.editor;

public interface IBaseEditor {
}

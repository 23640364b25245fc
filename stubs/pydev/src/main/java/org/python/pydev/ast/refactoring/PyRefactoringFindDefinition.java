// Stand-in for the code model's definition and reference search: by the name at an offset, in the
// module and in the project's modules.
package org.python.pydev.ast.refactoring;

import java.util.ArrayList;
import java.util.List;

import org.python.pydev.ast.item_pointer.ItemPointer;
import org.python.pydev.core.IPyEdit;

public class PyRefactoringFindDefinition {

    public static List<ItemPointer> findDefinition(IPyEdit edit, int offset) {
        // TODO(issue 6)
        return new ArrayList<>();
    }

    public static List<ItemPointer> findReferences(IPyEdit edit, int offset) {
        // TODO(issue 6)
        return new ArrayList<>();
    }
}

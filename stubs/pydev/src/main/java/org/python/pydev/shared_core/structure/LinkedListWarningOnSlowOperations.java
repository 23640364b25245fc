// Stand-in for the code model's linked list (the original warns on slow indexed access): a plain LinkedList.
package org.python.pydev.shared_core.structure;

import java.util.LinkedList;

public class LinkedListWarningOnSlowOperations<E> extends LinkedList<E> {

    private static final long serialVersionUID = 1L;
}

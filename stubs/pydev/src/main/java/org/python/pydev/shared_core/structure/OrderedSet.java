// Stand-in for the code model's insertion-ordered set: only the members the language server calls.
package org.python.pydev.shared_core.structure;

import java.util.Collection;
import java.util.LinkedHashSet;

public class OrderedSet<E> extends LinkedHashSet<E> {

    private static final long serialVersionUID = 1L;

    public OrderedSet() {
        super();
    }

    public OrderedSet(Collection<? extends E> c) {
        super(c);
    }
}

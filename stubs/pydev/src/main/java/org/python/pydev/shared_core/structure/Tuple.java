// Stand-in for the code model's pair of values: only the members the language server calls.
package org.python.pydev.shared_core.structure;

import java.util.Objects;

public class Tuple<X, Y> {

    public X o1;
    public Y o2;

    public Tuple(X o1, Y o2) {
        this.o1 = o1;
        this.o2 = o2;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) obj;
        return Objects.equals(o1, other.o1) && Objects.equals(o2, other.o2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(o1, o2);
    }

    @Override
    public String toString() {
        return "Tuple [" + o1 + " -- " + o2 + "]";
    }
}

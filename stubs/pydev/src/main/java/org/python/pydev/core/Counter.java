// Stand-in for the code model's counter: next() gives the current value and steps up or down.
package org.python.pydev.core;

public class Counter {

    private int value;
    private final boolean increasing;

    public Counter(int initialValue, boolean increasing) {
        this.value = initialValue;
        this.increasing = increasing;
    }

    public int next() {
        int ret = value;
        value += increasing ? 1 : -1;
        return ret;
    }
}

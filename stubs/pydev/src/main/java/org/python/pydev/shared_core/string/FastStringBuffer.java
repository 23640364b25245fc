// Stand-in for the code model's unsynchronized string buffer: only the members the language server calls.
package org.python.pydev.shared_core.string;

public class FastStringBuffer implements CharSequence {

    private final StringBuilder buf;

    public FastStringBuffer() {
        this(16);
    }

    public FastStringBuffer(int initialSize) {
        buf = new StringBuilder(initialSize);
    }

    /**
     * Starts with the given contents, with room for additionalSize more chars.
     */
    public FastStringBuffer(String initialContents, int additionalSize) {
        buf = new StringBuilder(initialContents.length() + additionalSize);
        buf.append(initialContents);
    }

    public FastStringBuffer append(String s) {
        buf.append(s);
        return this;
    }

    public FastStringBuffer append(char c) {
        buf.append(c);
        return this;
    }

    public FastStringBuffer append(int i) {
        buf.append(i);
        return this;
    }

    public FastStringBuffer append(boolean b) {
        buf.append(b);
        return this;
    }

    public FastStringBuffer appendObject(Object o) {
        buf.append(o);
        return this;
    }

    public FastStringBuffer insert(int offset, String s) {
        buf.insert(offset, s);
        return this;
    }

    /**
     * Replaces the chars from start (inclusive) to end (exclusive) with the given string.
     */
    public FastStringBuffer replace(int start, int end, String s) {
        buf.replace(start, end, s);
        return this;
    }

    public FastStringBuffer deleteLast() {
        if (buf.length() > 0) {
            buf.setLength(buf.length() - 1);
        }
        return this;
    }

    public FastStringBuffer removeWhitespaces() {
        int j = 0;
        for (int i = 0; i < buf.length(); i++) {
            char c = buf.charAt(i);
            if (!Character.isWhitespace(c)) {
                buf.setCharAt(j++, c);
            }
        }
        buf.setLength(j);
        return this;
    }

    public FastStringBuffer clear() {
        buf.setLength(0);
        return this;
    }

    @Override
    public int length() {
        return buf.length();
    }

    @Override
    public char charAt(int index) {
        return buf.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return buf.subSequence(start, end);
    }

    @Override
    public String toString() {
        return buf.toString();
    }
}

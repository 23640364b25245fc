// Stand-in for the code model's global token info: a class, def or module-level name declared in a
// module file, with its 0-based place.
package com.python.pydev.analysis.additionalinfo;

import java.io.File;

import org.python.pydev.core.IInfo;

public class TokenInfo implements IInfo {

    public static final int TYPE_CLASS = 1;
    public static final int TYPE_METHOD = 2;
    public static final int TYPE_ATTRIBUTE = 3;

    private final String name;
    private final String moduleName;
    private final String path;
    private final int type;
    public final File file;
    public final int line;
    public final int column;

    public TokenInfo(String name, String moduleName, String path, int type, File file, int line, int column) {
        this.name = name;
        this.moduleName = moduleName;
        this.path = path;
        this.type = type;
        this.file = file;
        this.line = line;
        this.column = column;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDeclaringModuleName() {
        return moduleName;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * By name, module, path, line and column.
     */
    @Override
    public int compareTo(IInfo o) {
        int v = name.compareTo(o.getName());
        if (v != 0 || !(o instanceof TokenInfo)) {
            return v;
        }
        TokenInfo t = (TokenInfo) o;
        v = compare(moduleName, t.moduleName);
        if (v == 0) {
            v = compare(path, t.path);
        }
        if (v == 0) {
            v = line != t.line ? Integer.compare(line, t.line) : Integer.compare(column, t.column);
        }
        return v;
    }

    private static int compare(String a, String b) {
        return (a == null ? "" : a).compareTo(b == null ? "" : b);
    }

    @Override
    public String toString() {
        return name + " (" + moduleName + (path == null ? "" : "." + path) + ")";
    }
}

// Stand-in for the code model's global token info: a class, def or module-level name declared in a
// module file, with its 0-based place.
package com.python.pydev.analysis.additionalinfo;

import java.io.File;
import java.util.Comparator;

import org.python.pydev.core.IInfo;

public class TokenInfo implements IInfo {

    public static final int TYPE_CLASS = 1;
    public static final int TYPE_METHOD = 2;
    public static final int TYPE_ATTRIBUTE = 3;

    private static final Comparator<TokenInfo> ORDER = Comparator.comparing((TokenInfo i) -> i.name)
            .thenComparing(i -> i.moduleName == null ? "" : i.moduleName)
            .thenComparing(i -> i.path == null ? "" : i.path)
            .thenComparingInt(i -> i.line)
            .thenComparingInt(i -> i.column);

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

    @Override
    public int compareTo(IInfo o) {
        if (o instanceof TokenInfo) {
            return ORDER.compare(this, (TokenInfo) o);
        }
        return name.compareTo(o.getName());
    }

    @Override
    public String toString() {
        return name + " (" + moduleName + (path == null ? "" : "." + path) + ")";
    }
}

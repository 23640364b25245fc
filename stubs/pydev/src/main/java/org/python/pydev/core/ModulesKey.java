// Stand-in for the code model's module key: a dotted module name and the file that holds it.
package org.python.pydev.core;

import java.io.File;

public class ModulesKey implements Comparable<ModulesKey> {

    public final String name;
    public final File file;

    public ModulesKey(String name, File file) {
        this.name = name;
        this.file = file;
    }

    @Override
    public int compareTo(ModulesKey o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModulesKey && ((ModulesKey) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + " - " + file;
    }
}

// Stand-in for the code model's modules manager: the python modules found by walking the given
// source folders (a folder's sub-folders named as identifiers are packages).
package org.python.pydev.ast.codecompletion.revisited;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.python.pydev.core.IModulesManager;
import org.python.pydev.core.ModulesKey;

public class ModulesManager implements IModulesManager {

    private final List<File> roots;

    /**
     * @param roots the folders of the python path (the first one holding a module wins).
     */
    public ModulesManager(List<File> roots) {
        this.roots = new ArrayList<>(roots);
    }

    @Override
    public SortedMap<ModulesKey, ModulesKey> getAllDirectModulesStartingWith(String prefix) {
        SortedMap<ModulesKey, ModulesKey> ret = new TreeMap<>();
        for (File root : roots) {
            walk(root, "", prefix, ret, 0);
        }
        return ret;
    }

    private static void walk(File dir, String pkg, String prefix, SortedMap<ModulesKey, ModulesKey> ret, int level) {
        File[] files = dir.listFiles();
        if (files == null || level > 20) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                if (isIdentifier(name)) {
                    walk(f, pkg + name + ".", prefix, ret, level + 1);
                }
            } else if (name.endsWith(".py") || name.endsWith(".pyi")) {
                String base = name.substring(0, name.lastIndexOf('.'));
                String moduleName;
                if (base.equals("__init__")) {
                    if (pkg.isEmpty()) {
                        continue;
                    }
                    moduleName = pkg.substring(0, pkg.length() - 1);
                } else if (isIdentifier(base)) {
                    moduleName = pkg + base;
                } else {
                    continue;
                }
                ModulesKey key = new ModulesKey(moduleName, f);
                if (moduleName.startsWith(prefix) && !ret.containsKey(key)) {
                    ret.put(key, key);
                }
            }
        }
    }

    private static boolean isIdentifier(String name) {
        if (name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        return true;
    }
}

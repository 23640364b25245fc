// Stand-in for the code model's modules manager: the python modules found by walking the given
// source folders (a folder's sub-folders named as identifiers are packages). The listing of each
// folder is kept and read again only when the folder's time stamp changes (a file added, removed or
// renamed in it) or was less than a second old when it was read (a change within the same clock tick
// keeps the time stamp), so the modules are always those on disk.
package org.python.pydev.ast.codecompletion.revisited;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.python.pydev.core.IModulesManager;
import org.python.pydev.core.ModulesKey;

public class ModulesManager implements IModulesManager {

    /**
     * A folder's sub-folders (named as identifiers) and python files, as listed at its time stamp.
     */
    private static final class Listing {
        final long stamp;
        final List<File> dirs = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        Listing(long stamp) {
            this.stamp = stamp;
        }
    }

    private final List<File> roots;
    private final Map<File, Listing> listings = new ConcurrentHashMap<>();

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

    private Listing list(File dir) {
        long stamp = dir.lastModified();
        Listing listing = listings.get(dir);
        if (listing != null && listing.stamp == stamp) {
            return listing;
        }
        listing = new Listing(System.currentTimeMillis() - stamp < 1000 ? Long.MIN_VALUE : stamp);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith(".py") || name.endsWith(".pyi")) {
                    if (f.isFile()) {
                        listing.files.add(f);
                    }
                } else if (isIdentifier(name) && f.isDirectory()) {
                    listing.dirs.add(f);
                }
            }
        }
        listings.put(dir, listing);
        return listing;
    }

    private void walk(File dir, String pkg, String prefix, SortedMap<ModulesKey, ModulesKey> ret, int level) {
        if (level > 20 || (!pkg.isEmpty() && !pkg.startsWith(prefix) && !prefix.startsWith(pkg))) {
            return;
        }
        Listing listing = list(dir);
        for (File f : listing.dirs) {
            walk(f, pkg + f.getName() + ".", prefix, ret, level + 1);
        }
        for (File f : listing.files) {
            String name = f.getName();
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

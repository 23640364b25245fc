// Stand-in for the code model's module index: only the members the language server calls.
package org.python.pydev.core;

import java.util.SortedMap;

public interface IModulesManager {

    /**
     * The modules whose dotted name starts with the given prefix ("" gives all).
     */
    SortedMap<ModulesKey, ModulesKey> getAllDirectModulesStartingWith(String prefix);
}

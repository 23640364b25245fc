// Stand-in for the code model's synchronizer of interpreter modules: only the flag the language server sets.
package org.python.pydev.ast.codecompletion.revisited;

public class SyncSystemModulesManager {

    /**
     * When set, changes found in the interpreter's modules are applied without asking the user.
     */
    public static boolean ALWAYS_APPLY_ALL_CHANGES_WITHOUT_ASKING = false;
}

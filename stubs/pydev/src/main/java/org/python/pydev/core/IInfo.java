// Stand-in for the code model's global token info (a class/function/attribute declared in a module).
package org.python.pydev.core;

public interface IInfo extends Comparable<IInfo> {

    String getName();

    String getDeclaringModuleName();

    /**
     * The dotted path inside the module (e.g. the class of a method), or null at module level.
     */
    String getPath();

    /**
     * 1 class, 2 method/function, 3 attribute, 4 name, 5 module.
     */
    int getType();
}

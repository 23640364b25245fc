// Stand-in for the code model's completion token: only the members the language server calls.
package org.python.pydev.core;

public interface IToken {

    /**
     * One of the token types (e.g. 1 class, 2 function, 3 attribute, 6 module).
     */
    int getType();

    String getDocStr();
}

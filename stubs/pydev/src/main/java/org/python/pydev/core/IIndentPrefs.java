// Stand-in for the code model's indentation preferences: only the members the language server calls.
package org.python.pydev.core;

public interface IIndentPrefs {

    /**
     * The string for one indentation level (spaces or a tab).
     */
    String getIndentationString();

    /**
     * How many columns a tab counts for.
     */
    int getTabWidth();

    /**
     * Whether typing "(" may add the closing parenthesis (and complete a def's signature).
     */
    boolean getAutoParentesis();
}

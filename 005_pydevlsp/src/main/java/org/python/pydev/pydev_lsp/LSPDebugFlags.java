/*
 * Compile-time switch for debug output on temporary modules; currently off.
 */
package org.python.pydev.pydev_lsp;

public class LSPDebugFlags {

    public static final boolean DEBUG_TEMPORARY_MODULES = false;

}

// Stand-in for the code model's platform helpers: only the members the language server calls.
package org.python.pydev.shared_core.utils;

public class PlatformUtils {

    public static boolean isWindowsPlatform() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}

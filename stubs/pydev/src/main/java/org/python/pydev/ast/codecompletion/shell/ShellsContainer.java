// Stand-in for the code model's registry of running Python shell processes: ends them on shutdown.
package org.python.pydev.ast.codecompletion.shell;

import java.util.ArrayList;
import java.util.List;

public class ShellsContainer {

    private static final List<AbstractShell> shells = new ArrayList<>();

    static synchronized void add(AbstractShell shell) {
        shells.add(shell);
    }

    /**
     * Ends every registered shell's process and forgets them.
     */
    public static void shutdownAllShells() {
        List<AbstractShell> toEnd;
        synchronized (ShellsContainer.class) {
            toEnd = new ArrayList<>(shells);
            shells.clear();
        }
        for (AbstractShell shell : toEnd) {
            shell.endIt();
        }
    }
}

// Stand-in for the code model's Python shell process (used for completions from compiled modules):
// only its registration and shutdown (the stand-in code model starts no shell).
package org.python.pydev.ast.codecompletion.shell;

public abstract class AbstractShell {

    protected final Process process;

    protected AbstractShell(Process process) {
        this.process = process;
        ShellsContainer.add(this);
    }

    public void endIt() {
        process.destroy();
    }

    public static void shutdownAllShells() {
        ShellsContainer.shutdownAllShells();
    }
}

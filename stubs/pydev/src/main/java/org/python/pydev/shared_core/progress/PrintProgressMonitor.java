// Stand-in for the code model's progress monitor that prints the progress (to stderr: stdout carries
// the language server protocol).
package org.python.pydev.shared_core.progress;

import org.eclipse.core.runtime.NullProgressMonitor;

public class PrintProgressMonitor extends NullProgressMonitor {

    @Override
    public void beginTask(String name, int totalWork) {
        System.err.println("Begin task: " + name);
    }

    @Override
    public void setTaskName(String name) {
        System.err.println("Task: " + name);
    }

    @Override
    public void subTask(String name) {
        System.err.println("Sub task: " + name);
    }

    @Override
    public void done() {
        System.err.println("Done.");
    }
}

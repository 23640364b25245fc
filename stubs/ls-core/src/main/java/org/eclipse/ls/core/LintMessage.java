// Stand-in for org.eclipse.ls.core's lint message: a linter's output line for the client.
package org.eclipse.ls.core;

public class LintMessage {

    public final String source;
    public final String message;

    public LintMessage(String source, String message) {
        this.source = source;
        this.message = message;
    }
}

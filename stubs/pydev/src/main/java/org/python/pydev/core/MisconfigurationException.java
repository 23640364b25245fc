// Stand-in for the code model's configuration error: raised when a project or interpreter is not set up.
package org.python.pydev.core;

public class MisconfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MisconfigurationException(String message) {
        super(message);
    }
}

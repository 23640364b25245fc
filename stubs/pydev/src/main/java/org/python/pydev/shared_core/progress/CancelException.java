// Stand-in for the code model's cancellation exception: thrown when the user cancels a choice.
package org.python.pydev.shared_core.progress;

public class CancelException extends Exception {

    private static final long serialVersionUID = 1L;

    public CancelException() {
        super();
    }

    public CancelException(String message) {
        super(message);
    }
}

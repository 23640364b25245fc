/*
 * Holds an action's outcome: a success flag, a message and a typed result; failure leaves the
 * result null, success leaves the message null.
 */
package org.python.pydev.pydev_lsp;

public class ActionResult<T> {

    public boolean success;
    public String message;
    public T result;

    public ActionResult(boolean sucess, String message, T result) {
        this.success = sucess;
        this.message = message;
        this.result = result;
    }

    public static <X> ActionResult<X> failure(String message) {
        return new ActionResult<>(false, message, null);
    }

    public static <X> ActionResult<X> success(X result) {
        return new ActionResult<>(true, null, result);
    }

}

// Stand-in for org.eclipse.ls.core's status report: the progress notification's payload.
package org.eclipse.ls.core;

public class StatusReport {

    private String type;
    private String message;

    public StatusReport withType(String type) {
        this.type = type;
        return this;
    }

    public StatusReport withMessage(String message) {
        this.message = message;
        return this;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.device;

/**
 * Thrown by an action handler; the caller gets a UPnP error with this code and description.
 */
public class ActionError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int code;

    public ActionError() {
        this("Action Failed", 501);
    }

    public ActionError(String description, int code) {
        super(description);
        this.code = code;
    }
}

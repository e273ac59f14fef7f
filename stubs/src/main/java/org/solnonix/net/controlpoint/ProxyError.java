/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.controlpoint;

/**
 * An action call that failed: the UPnP error the device sent, or code 0 when no answer came.
 */
public class ProxyError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;
    private final String description;

    public ProxyError(int code, String description) {
        super(code + (description != null ? " " + description : ""));
        this.code = code;
        this.description = description;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorDescription() {
        return description;
    }
}

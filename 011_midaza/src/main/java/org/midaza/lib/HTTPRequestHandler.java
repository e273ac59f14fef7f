package org.midaza.lib;

import java.io.IOException;

/**
 * Handles the requests that HTTPService dispatches to a registered path.
 */
public interface HTTPRequestHandler {
    void processRequest(HTTPRequest request) throws IOException;

    // called when the connection of a request that the handler still holds is closed
    void closeSocket(HTTPRequest request);
}

package org.midaza.lib;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;

/**
 * One request on a connection, also carrying its response state. HTTPContext reads getKeepAlive to
 * choose the Connection header and getMethod to drop the body for HEAD, and it writes via
 * getOutStr. sendResponse always calls sentResponse afterwards, even when writing fails;
 * okResponse never does.
 */
public interface HTTPRequest {
    
    /**
     * @return response OutputStream
     */
    OutputStream getOutStr();

    /**
     * @return request InputStream
     */
    InputStream getInStr();

    /**
     * @return request Socket
     */
    Socket getSocket();

    /**
     * Clear the socket reference when the handler is done with the socket.
     */
    void setNoSocket();

    /**
     * @return Request method
     */
    String getMethod();

    /**
     * @return Request path
     */
    String getPath();

    /**
     * @return Request query
     */
    String getQuery();

    /**
     * @return Request query fields in a map.
     */
    Map<String, String> getQueryFields();

    /**
     * @return Request header for name
     */
    String getHeader(String name);

    /**
     * @return Request header names
     */
    ArrayList<String> getHeaderNames();

    /**
     * @return Request content
     */
    String getContent();

    /**
     * @return Request request line
     */
    String getRequest();

    /**
     * @return Should connection be kept alive?
     */
    boolean getKeepAlive();

    /**
     * No keep alive
     */
    void setNoKeepAlive();

    /**
     * @return Get the request status
     */
    String getStatus();

    /**
     * @param status Set the request status
     */
    void setStatus(String status);

    /**
     * @return Get the request message
     */
    String getMessage();

    /**
     * @param message Set the request message
     */
    void setMessage(String message);

    /**
     * @return Get the request response headers
     */
    String getResponseHeaders();

    /**
     * @param headers Set the request response headers
     */
    void setResponseHeaders(String headers);

    /**
     * @return Get the request resource
     */
    HTTPResource getResource();

    /**
     * @param resource Set the request resource
     */
    void setResource(HTTPResource resource);

    /**
     * Request that the connection be stopped.
     * @param connection Connection of the request
     */
    void requestStop(HTTPConnection connection);

    boolean isStopping();

    /**
     * Called when the handler is done responding.
     */
    void sentResponse();
}

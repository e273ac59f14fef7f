/*
 * Gives each client a handle on the shared HTTPService. It adds, replaces and removes handler
 * paths through the service's package-private singleton methods, and remembers in contextRoots
 * which roots this handle added. That record lets setPath choose between adding and replacing, and
 * lets dispose release every root. After dispose, setPath and removePath throw
 * IllegalStateException. Static helpers write raw HTTP/1.1 responses to a request's output stream,
 * build Date and Last-Modified headers, and encode and decode URL paths and query data with a
 * caller-chosen escape character.
 */
package org.midaza.lib;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.midaza.Log;

public class HTTPContext {

    /**
     * Shared service; every path and port call is forwarded to its singleton methods.
     */
    private HTTPService singleton;
    private Log log;
    /**
     * Holds only the roots registered through this handle. A root held by another handle is absent
     * here, so setPath tries to add it and the service refuses.
     */
    private HashSet<String> contextRoots = new HashSet<>();
    /**
     * Set once by dispose, and read and written under this object's lock.
     */
    private boolean disposed;
    // HTTP response strings
    public static final String OK = "HTTP/1.1 200 OK\r\n";
    public static final String PARTIAL_CONTENT = "HTTP/1.1 206 Partial Content\r\n";
    public static final String FOUND = "HTTP/1.1 302 Found\r\n";
    public static final String BAD_REQUEST = "HTTP/1.1 400 Bad Request\r\n";
    public static final String FORBIDDEN = "HTTP/1.1 403 Forbidden\r\n";
    public static final String NOT_FOUND = "HTTP/1.1 404 Not Found\r\n";
    public static final String METHOD_NOT_ALLOWED = "HTTP/1.1 405 Method Not Allowed\r\n";
    public static final String RANGE_ERROR = "HTTP/1.1 416 Requested Range Not Satisfiable\r\n";
    public static final String SERVER_ERROR = "HTTP/1.1 500 Internal Server Error\r\n";
    public static final String SERVICE_UNAVAILABLE = "HTTP/1.1 503 Service Unavailable\r\n";

    /**
     * Used with Locale.US and the GMT zone wherever it is applied, so day and month names stay
     * English and the zone prints as GMT.
     */
    private static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
    private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
    private static final Charset ASCII_CHARSET = StandardCharsets.US_ASCII;

    /**
     * HTTPContext constructor
     *
     * @param singleton reference to HTTPService singleton
     * @param log       log for messages
     */
    public HTTPContext(HTTPService singleton, Log log) {
        this.singleton = singleton;
        this.log = log;
    }

    /**
     * Get the listening port.
     */
    public int getPort() {
        return singleton.singletonGetPort();
    }

    /**
     * Set the listening port.
     */
    public void setPort(int port) {
        // Forwarded to the service, which only applies the change while no server socket exists
        // and otherwise logs an error.
        singleton.singletonSetPort(port);
    }

    /**
     * Set the path of the request handler. This method can also be used to replace an
     * existing path with a new handler.
     *
     * @param contextRoot the path
     * @param handler     HTTPRequestHandler implementation handle request
     * @throws IllegalStateException if called after dispose, or if contextRoot is already in use
     *                               by the service for another context
     */
    public synchronized void setPath(String contextRoot, HTTPRequestHandler handler) {
        if (disposed) throw new IllegalStateException("HTTPContext: not allowed after dispose call");
        // A root not yet held by this handle is added as new, and one it already holds is swapped
        // in place. Calling setPath twice with the same root therefore replaces the handler
        // instead of failing.
        if (!contextRoots.contains(contextRoot)) {
            // False means the service already has a current handler for this root, so nothing is
            // recorded locally.
            if (!singleton.singletonAddPath(contextRoot, handler)) {
                throw new IllegalStateException("HTTPContext: contextRoot " + contextRoot + " is already in use");
            }
            contextRoots.add(contextRoot);
        } else {
            singleton.singletonReplacePath(contextRoot, handler);
        }
    }

    /**
     * Remove the context root path of the request handler.
     *
     * @throws IllegalArgumentException if contextRoot is not an existing path
     * @throws IllegalStateException    if contextRoot has already been removed
     */
    public synchronized void removePath(String contextRoot) {
        if (disposed) throw new IllegalStateException("HTTPContext: not allowed after dispose call");
        if (contextRoots.contains(contextRoot)) {
            // The service returns false when the root is no longer among its current handlers, for
            // example after the service was stopped and moved its handlers to the retired map. The
            // local record is kept in that case.
            if (singleton.singletonRemovePath(contextRoot)) {
                contextRoots.remove(contextRoot);
            } else {
                throw new IllegalStateException("HTTPContext: contextRoot " + contextRoot + " is no longer in use");
            }
        } else {
            throw new IllegalArgumentException("HTTPContext: contextRoot " + contextRoot + " is not in use");
        }
    }

    /**
     * Get the HTTPRequestHandler assigned to the path.
     *
     * @return HTTPRequestHandler assigned to the path, null if no match
     */
    public HTTPRequestHandler getHandler(String path) {
        // Looks in the service's current handlers first and then in retired ones, so a removed
        // path can still resolve.
        return singleton.singletonGetHandler(path);
    }

    /**
     * Dispose - removes all context root paths. Can only be called once.
     */
    public void dispose() {
        log.debug("disposing HTTPContext");
        // Only the flag flip is locked. The removal loop below can run outside the lock because
        // setPath and removePath refuse to touch contextRoots once disposed is true.
        synchronized (this) {
            if (disposed) throw new IllegalStateException("HTTPContext: not allowed after dispose call");
            disposed = true;
        }
        // contextRoots is not cleared. Each root moves to the service's retired map, and the
        // service stops listening once its last current root is gone.
        for (String contextRoot : contextRoots) {
            log.debug("removing contextRoot " + contextRoot);
            singleton.singletonRemovePath(contextRoot);
        }
    }

    /**
     * OK response. If no headers are given, Date, Content-Length: 0 and Connection headers
     * are added.
     */
    public void okResponse(HTTPRequest req, String response, String headers) throws IOException {
        // Caller-supplied headers replace the defaults entirely, so they need their own Date,
        // Content-Length or Connection lines, each ending in CRLF. The blank line that ends the
        // head is still added below.
        if (headers != null) {
            response += headers;
        } else {
            response += dateHeader();
            response += "Content-Length: 0\r\n";
            response += "Connection: " + (req.getKeepAlive() ? "keep-alive" : "close") + "\r\n";
        }
        response += "\r\n";
        byte[] bytes = response.getBytes();
        if (log.isDebug()) {
            // Drops the last 4 characters (the final header's CRLF and the blank-line CRLF) and
            // joins the lines with commas, so the head logs on one line.
            String debug = response.substring(0, response.length() - 4).replace("\r\n", ", ");
            log.debug(debug);
        }
        // Only the head is written and no body follows. Unlike sendResponse, this method does not
        // call sentResponse.
        OutputStream os = req.getOutStr();
        os.write(bytes, 0, bytes.length);
        os.flush();
    }

    /**
     * Error response.
     */
    public void errorResponse(HTTPRequest req, String response, String content) throws IOException {
        sendResponse(req, response, content, null);
    }

    /**
     * Error response with additional headers.
     */
    public void errorResponse(HTTPRequest req, String response, String content, String headers)
            throws IOException {
        sendResponse(req, response, content, headers);
    }

    /**
     * Send a response with Date, Connection, Content-Length and, if not given in the headers,
     * Content-Type headers, followed by the content.
     */
    public void sendResponse(HTTPRequest req, String response, String content, String headers)
            throws IOException {

        // The finally block reports completion to the request even when building or writing the
        // response throws.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(response).append(dateHeader());
            sb.append("Connection: ").append(req.getKeepAlive() ? "keep-alive" : "close").append("\r\n");
            byte[] bytes = null;
            // The length counts UTF-8 bytes, not chars, so content "é" gives Content-Length: 2.
            if (content != null && !"".equals(content)) {
                bytes = content.getBytes(HTTPService.UTF8_CHARSET);
                sb.append("Content-Length: ").append(bytes.length).append("\r\n");
            } else {
                sb.append("Content-Length: 0\r\n");
            }
            // Extra headers go after the defaults. A caller header that repeats Date, Connection
            // or Content-Length adds a second line rather than replacing the first.
            if (headers != null) sb.append(headers);
            // if there weren't any headers specifying Content-Type, set default.
            boolean isContentType = false;
            // Walks the head one CRLF-delimited line at a time. r is the next CRLF or the end of
            // the string, so a final header without CRLF is still checked, and l skips the
            // 2-character separator. The match is case-sensitive and anchored at the line start,
            // so "content-type:" is not found and the default is added as well.
            String str = sb.toString();
            int l = 0;
            while (l < str.length()) {
                int r = str.indexOf("\r\n", l);
                if (r == -1) r = str.length();
                String header = str.substring(l, r);
                if (header.startsWith("Content-Type:")) {
                    isContentType = true;
                    break;
                }
                l = r + 2;
            }
            if (!isContentType)
                sb.append("Content-Type: text/plain; charset=utf-8\r\n");
            sb.append("\r\n");
            str = sb.toString();
            if (log.isDebug()) {
                String debugStr = str.substring(0, str.length() - 4).replace("\r\n", ", ");
                log.debug(debugStr);
            }
            byte[] headerBytes = str.getBytes();
            OutputStream os = req.getOutStr();
            os.write(headerBytes, 0, headerBytes.length);
            // For HEAD, Content-Length still reports the body size, but the body bytes are not
            // written.
            if (bytes != null) {
                log.debug(content);
                if (!"HEAD".equals(req.getMethod()))
                    os.write(bytes, 0, bytes.length);
            }
            os.flush();
        }
        finally {
            req.sentResponse();
        }
    }

    /**
     * Return the string for a dateHeader.
     */
    public static String dateHeader() {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
        // safe to share across threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(GMT_ZONE);
        return "Date: " + dateFormat.format(new Date()) + "\r\n";
    }

    /**
     * Return the string for a Last-Modified header.
     */
    public static String lastModifiedHeader(long lastModified) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(GMT_ZONE);
        // lastModified is milliseconds since the epoch, as java.util.Date expects.
        return "Last-Modified: " + dateFormat.format(new Date(lastModified)) + "\r\n";
    }

    /**
     * Encode a path, escaping reserved characters with the given escape character.
     */
    public static String urlEncodePath(String str, char escape) {
        // Works on UTF-8 bytes, so each byte of a multi-byte character is escaped separately. buf
        // is sized for the worst case, where every byte becomes three.
        byte bytes[] = str.getBytes(HTTPService.UTF8_CHARSET);
        byte buf[] = new byte[3 * bytes.length];
        boolean changed = false;
        int len = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Kept as is: letters, digits and ! $ ( ) + , - . / _, plus ' and * only when the
            // escape is '%'. Everything else is escaped, including space and bytes above 0x7F.
            if (bytes[i] >= '0' && bytes[i] <= '9' || bytes[i] >= 'A' && bytes[i] <= 'Z' ||
                    bytes[i] >= 'a' && bytes[i] <= 'z' || bytes[i] == '!' || bytes[i] == '$' ||
                    bytes[i] == '(' || bytes[i] == ')' || bytes[i] == '+' || bytes[i] == ',' ||
                    bytes[i] == '-' || bytes[i] == '.' || bytes[i] == '/' || bytes[i] == '_' ||
                    (escape == '%' && (bytes[i] == '\'' || bytes[i] == '*'))) {
                buf[len++] = bytes[i];
            } else {
                changed = true;
                buf[len++] = (byte) escape;
                // Masking before shifting keeps sign extension out. Byte 0xC3 (-61) gives 0xC0 >>
                // 4 = 12, which becomes 'c', and its low nibble gives '3', so 'é' (C3 A9) with '%'
                // becomes "%c3%a9". Hex digits are always lowercase.
                buf[len++] = toHexDigit((bytes[i] & 0xF0) >> 4);
                buf[len++] = toHexDigit(bytes[i] & 0xF);
            }
        }
        String encoded;
        if (changed) {
            encoded = new String(buf, 0, len);
        } else {
            // Returns the original instance when nothing needed escaping.
            encoded = str;
        }
        return encoded;

    }

    /**
     * Encode query data, escaping reserved characters with the given escape character.
     */
    public static String urlEncodeQueryData(String str, char escape) {
        byte bytes[] = str.getBytes(HTTPService.UTF8_CHARSET);
        byte buf[] = new byte[3 * bytes.length];
        boolean changed = false;
        int len = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Same scheme as urlEncodePath but with a narrower kept set: $ + , and / are escaped
            // here, so "a b/c" with '%' becomes "a%20b%2fc".
            if (bytes[i] >= '0' && bytes[i] <= '9' || bytes[i] >= 'A' && bytes[i] <= 'Z' ||
                    bytes[i] >= 'a' && bytes[i] <= 'z' || bytes[i] == '!' ||
                    bytes[i] == '(' || bytes[i] == ')' || bytes[i] == '-' || bytes[i] == '.' ||
                    bytes[i] == '_' || (escape == '%' && (bytes[i] == '\'' || bytes[i] == '*'))) {
                buf[len++] = bytes[i];
            } else {
                changed = true;
                buf[len++] = (byte) escape;
                buf[len++] = toHexDigit((bytes[i] & 0xF0) >> 4);
                buf[len++] = toHexDigit(bytes[i] & 0xF);
            }
        }
        String encoded;
        if (changed) {
            encoded = new String(buf, 0, len);
        } else {
            encoded = str;
        }
        return encoded;
    }

    /**
     * Reverses the encoders: each escape followed by two hex digits of either case becomes one
     * byte, and the collected bytes are read as UTF-8, so "%C3%a9" yields "é". The input is first
     * encoded as US-ASCII, whose encoder replaces non-ASCII characters with '?'. '+' is not turned
     * into a space.
     */
    public static String urlDecode(String str, char escape) {
        byte bytes[] = str.getBytes(HTTPContext.ASCII_CHARSET);
        byte buf[] = new byte[bytes.length];
        int len = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != escape) {
                buf[len++] = bytes[i];
            } else if (i + 2 < bytes.length) {
                try {
                    byte b = (byte) (fromHexDigit(bytes[i + 1]) << 4 |
                            fromHexDigit(bytes[i + 2]));
                    buf[len++] = b;
                    // Skips the two digits just consumed, and the loop's i++ then moves to the
                    // next unread byte.
                    i = i + 2;
                } catch (NumberFormatException nfe) {
                    // A non-hex digit, as in "%zg", keeps the escape character and resumes at the
                    // byte after it, so the rest passes through unchanged.
                    buf[len++] = (byte) escape;
                }
            } else {
                buf[len++] = (byte) escape;
            }
        }
        String decoded = new String(buf, 0, len, HTTPService.UTF8_CHARSET);
        return decoded;
    }

    // HELPER FUNCTIONS

    private static byte toHexDigit(int n) {
        // Only 0 to 15 are valid. The encoders pass masked nibbles, so they never reach the
        // exception branch.
        if (n >= 0 && n <= 9) {
            return (byte) ('0' + n);
        } else if (n >= 10 && n <= 15) {
            return (byte) ('a' + n - 10);
        } else {
            throw new NumberFormatException();
        }
    }

    /**
     * Accepts upper- and lowercase digits. Anything else throws, and urlDecode catches that.
     */
    private static int fromHexDigit(byte nibble) throws NumberFormatException {
        if (nibble >= '0' && nibble <= '9') {
            return nibble - '0';
        } else if (nibble >= 'A' && nibble <= 'F') {
            return nibble - 'A' + 10;
        } else if (nibble >= 'a' && nibble <= 'f') {
            return nibble - 'a' + 10;
        } else {
            throw new NumberFormatException();
        }
    }
}

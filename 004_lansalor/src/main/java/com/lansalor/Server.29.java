/*
 * Serves the component's browser status page and declares nested types for a tree of contained
 * objects and their values. IndexRequestHandler answers requests for the root path or index.html.
 * It may first show a license acceptance page, then parses form posts that set the content
 * directory or ask for a rescan. A post is answered with a redirect back to the page, and other
 * requests get the status page, built from the stored contentDir property and the runtime service.
 * Its message, contentDirPath and newStatus fields persist between requests, so one post's outcome
 * appears on the next GET. After the response is written, a changed directory or rescan restarts
 * the server through ServerControl.
 */
package com.lansalor;

import com.lansalor.lib.ServerControl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.lib.HTTPRequestHandler;

public class Server implements Component, PropertyCallback {
    /**
     * Encodes the generated page, so Content-Length counts UTF-8 bytes rather than characters: a
     * path containing "é" adds two bytes for that one character.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private Log log;
    private Context context;
    private HTTPContext httpIndex;
    private ServerControl control;

    /**
     * Keeps insertion order and drops duplicates by a linear scan, so each add costs time
     * proportional to the current size.
     */
    private class IdentityStringListNoDup extends ArrayList<IdentityString> {
        /**
         * Returns false without adding when an entry is the same object or matches byte-for-byte
         * through compareEqual; otherwise it returns the result of ArrayList.add, which is true.
         */
        public boolean addNoDup(IdentityString string) {
            for (int i = 0; i < size(); i++) {
                IdentityString existing = get(i);
                if (existing == string || existing.compareEqual(string.getBytes())) {
                    return false;
                }
            }
            return add(string);
        }
    }

    /**
     * Base for nodes in a tree linked by string IDs: each node stores only its parent's ID, never
     * a reference to the parent.
     */
    private abstract class Contained {
        protected String title;
        protected String id;
        protected String parentID;

        public Contained(String title, String id, String parentID) {
            this.title = title;
            this.id = id;
            this.parentID = parentID;
        }

        public String getID() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Resolves the parent by ID through findContainer on every call rather than caching it.
         */
        public Container<? extends Contained> getParent() {
            return findContainer(parentID);
        }

        /**
         * Default for nodes that cannot be sorted as an item; it always throws, so subclasses that
         * support sorting must override it.
         */
        public Item getSortableItem() {
            throw new ActionException("LansaLor: getSortableItem not supported for container " + id,
                    ACTION_ERROR_720);
        }

        public abstract void getDIDL(StringBuilder builder, String filter, String prefix);
    }

    /**
     * One instance can serve many requests; message, contentDirPath and newStatus carry state from
     * a POST to the GET that follows its redirect, and writing is shared with closeSocket under
     * this object's lock.
     */
    private class IndexRequestHandler implements HTTPRequestHandler {
        /**
         * Looked up once, when the handler is constructed; it supplies the component status and
         * about text shown on the page.
         */
        private RuntimeActions runtime;
        /**
         * Selects which "Getting started" page the footer links to: true gives the "2" variant and
         * false the "1" variant.
         */
        private boolean isInteractive;
        /**
         * True only while a chunk is being written to the socket, so closeSocket knows whether to
         * abort the connection rather than close it normally.
         */
        private boolean writing;
        /**
         * One-shot status override: set when a redirect follows a restart request, shown on the
         * next rendered page, then cleared.
         */
        private String newStatus;
        private String message;
        /**
         * Text refilled into the directory input field, so a rejected or not-yet-applied entry is
         * not lost.
         */
        private String contentDirPath;

        public IndexRequestHandler(boolean isInteractive) {
            runtime = (RuntimeActions) context.getService("org.midaza.lib.RuntimeService",
                    RuntimeActions.class);
            this.isInteractive = isInteractive;
        }

        public void processRequest(final HTTPRequest request) throws IOException {
            String path = request.getPath();
            // Only the root path and index.html are served, compared after percent-decoding;
            // anything else gets a 404 and no page.
            if (!"".equals(httpIndex.urlDecode(path, '%')) &&
                    !"index.html".equals(httpIndex.urlDecode(path, '%'))) {
                httpIndex.errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "Resource not found");
                return;
            }
            boolean licensed = false;
            String license = context.getProperty("license", Server.this);
            log.debug("IndexRequestHandler: license is " + license);
            // A non-empty license value other than the saved acceptance marker means the license
            // has not been accepted yet. If confirmLicense already wrote the license page, the
            // method returns here; on acceptance the marker is saved and the page redirects to
            // itself.
            if (license != null && !"".equals(license) && !"0.8.1".equals(license)) {
                licensed = confirmLicense(request);
                if (licensed) {
                    context.saveLocalProperty("license", "0.8.1", Server.this);
                } else {
                    return;
                }
            }
            boolean updateContentDir = false;
            boolean restartScan = false;
            // Form fields are processed only on a normal request; on the request that accepted the
            // license the POST body holds license fields, not directory fields.
            if (!licensed) {
                if ("POST".equals(request.getMethod())) {
                    log.debug("IndexRequestHandler: POST request");
                    // Cleared on every post so that only a value submitted with this post is shown
                    // again in the input field.
                    contentDirPath = null;
                    String content = request.getContent();
                    String dir = null;
                    String action = null;
                    int pos = 0;
                    // Splits an urlencoded body on '&', turning '+' into a space before
                    // percent-decoding. For example, "dir=%2Fmusic&sub=Refresh+status" yields dir
                    // "/music" and action "Refresh status". Parameters other than dir and sub are
                    // ignored, and a later duplicate overwrites an earlier one.
                    while (pos < content.length()) {
                        int nextPos = content.indexOf('&', pos);
                        if (nextPos == -1) {
                            nextPos = content.length();
                        }
                        String param = httpIndex.urlDecode(content.substring(pos, nextPos).replace('+', ' '), '%');
                        log.debug("IndexRequestHandler: param=" + param);
                        if (param.startsWith("dir=")) {
                            dir = param.substring(4);
                        } else if (param.startsWith("sub=")) {
                            action = param.substring(4);
                        }
                        pos = nextPos + 1;
                    }
                    // Refresh only re-renders the page, keeping any typed directory so it
                    // reappears in the field.
                    if ("Refresh status".equals(action)) {
                        if (dir != null && !"".equals(dir)) {
                            contentDirPath = dir;
                        }
                    } else if ("Reset".equals(action)) {
                        message = null;
                    } else if ("Rescan".equals(action)) {
                        if (dir != null && !"".equals(dir)) {
                            message = "To change the content directory, click the Update button";
                            contentDirPath = dir;
                        } else {
                            message = null;
                            restartScan = true;
                        }
                    } else {
                        if (dir != null && !"".equals(dir)) {
                            message = null;
                            File dirFile = new File(dir);
                            try {
                                log.debug("IndexRequestHandler: calling checkUserContentDir");
                                // Validation reports problems by throwing LogErrorException, whose
                                // message becomes the red text shown on the page.
                                checkUserContentDir(dirFile);
                                String title = getContentDirName(dirFile);
                                // A directory with an empty name is only logged; it is still
                                // accepted and saved.
                                if ("".equals(title)) {
                                    log.error("LansaLor: content directory has no name: " + dirFile.getPath());
                                }
                            } catch (LogErrorException e) {
                                message = e.getMessage();
                                log.debug("IndexRequestHandler: " + message);
                                if (message.startsWith("LansaLor: ")) {
                                    message = message.substring(13, 14).toUpperCase() + message.substring(14);
                                }
                            }
                            if (message == null) {
                                updateContentDir = true;
                                String dirPath = dirFile.getPath();
                                log.debug("setting content directory " + dirPath);
                                // Saved as one path, which replaces any existing newline-separated
                                // list of directories.
                                context.saveLocalProperty("contentDir", dirPath, Server.this);
                            } else {
                                contentDirPath = dir;
                            }
                        } else {
                            message = "No content directory was specified";
                        }
                    }
                }
            }
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
            Date now = new Date();
            String statusStr = "HTTP/1.1 200 OK\r\n";
            String locationStr = null;
            // A successful license acceptance or any POST is answered with 302 back to the same
            // path, so reloading the browser does not resubmit the form. Without a Host header the
            // page is rendered directly with 200 instead.
            if (licensed || "POST".equals(request.getMethod())) {
                String hostHdr = request.getHeader("host");
                if (hostHdr != null) {
                    statusStr = "HTTP/1.1 302 Found\r\n";
                    locationStr = "http://" + hostHdr + "/" + path;
                    if (restartScan || updateContentDir) {
                        // Shown on the page reached through the redirect, because the restart
                        // itself happens only after this response has been sent.
                        newStatus = "Restarting";
                    }
                }
            }
            List<String> contentDirs = new ArrayList<String>();
            String contentDir = context.getProperty("contentDir", Server.this);
            // The stored property may hold several directories separated by newlines. For
            // "/a\n\n/b" the empty middle segment is skipped and the list is ["/a", "/b"]. A
            // segment made only of spaces still passes the pos != nextPos test and is added as an
            // empty string after trimming.
            if ((contentDir != null) & (!"".equals(contentDir))) {
                int pos = 0;
                while (pos < contentDir.length()) {
                    int nextPos = contentDir.indexOf('\n', pos);
                    if (nextPos == -1) {
                        nextPos = contentDir.length();
                    }
                    if (pos != nextPos) {
                        contentDirs.add(contentDir.substring(pos, nextPos).trim());
                    }
                    pos = nextPos + 1;
                }
            }
            String html = "<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "<title>";
            // A redirect response carries only a minimal body with a link to the target; the
            // Location header added later does the actual redirect.
            if (locationStr != null) {
                html = html +
                        "Redirection</title>\n" +
                        "<body>\n" +
                        "You are being redirected to <a href=\"" + locationStr + "\">this page</a>\n" +
                        "</body>\n" +
                        "</html>";
            } else {
                html = html +
                        "LansaLor Status</title>\n" +
                        "<style type=\"text/css\">\n" +
                        "body { font-family: sans-serif; font-size: 13px; background-color: #f6f6f6; color: #000000 }\n" +
                        "h3 { font-size: 16px }\n" +
                        "p { margin-top: 11px; margin-bottom: 9px }\n" +
                        "p.prenote { margin-top: 11px; margin-bottom: 0px }\n" +
                        "p.note { margin-top: 3px; margin-bottom: 0px }\n" +
                        "p.lastnote { margin-top: 3px; margin-bottom: 9px }\n" +
                        "p.newline { margin-top: 0px; margin-bottom: 9px }\n" +
                        "A:link { text-decoration: none; color: blue }\n" +
                        "A:visited { text-decoration: none; color: blue }\n" +
                        "A:hover { text-decoration: none; color: red }\n" +
                        "A:active { text-decoration: none; color: blue }\n" +
                        "</style>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "<h3>LansaLor Status</h3>\n" +
                        "<p>This page was last updated at " + timeFormat.format(now) +
                        " on " + dateFormat.format(now) + "</p>\n";
                String serverStatus;
                if (newStatus != null) {
                    serverStatus = newStatus;
                    newStatus = null;
                } else {
                    String componentStatus = runtime.getComponentStatus("lansalor");
                    // Keeps the text after the last comma. For example, "x,Running" gives
                    // "Running", and a value with no comma is used whole because lastIndexOf
                    // returns -1.
                    serverStatus = componentStatus.substring(componentStatus.lastIndexOf(',') + 1);
                    // An error reported while no content directory is configured is shown as
                    // Stopped.
                    if ("Error".equals(serverStatus) && contentDirs.size() == 0) {
                        serverStatus = "Stopped";
                    }
                }
                try {
                    String aboutInfo = runtime.getAboutInfo();
                    StringBuilder sb = new StringBuilder();
                    int pos = 0;
                    // Trims each line of the about text, drops blank lines and joins the rest in
                    // one paragraph with <br/>. For example, "A\n\n B \n" becomes
                    // "<p>A<br/>B</p>". If nothing remains, no paragraph is added.
                    while (pos < aboutInfo.length()) {
                        int nextPos = aboutInfo.indexOf('\n', pos);
                        if (nextPos == -1) {
                            nextPos = aboutInfo.length();
                        }
                        String s = aboutInfo.substring(pos, nextPos);
                        s = s.trim();
                        if (!"".equals(s)) {
                            if (sb.length() == 0) {
                                sb.append("<p>");
                            } else {
                                sb.append("<br/>");
                            }
                            sb.append(s);
                        }
                        pos = nextPos + 1;
                    }
                    aboutInfo = sb.toString();
                    if (aboutInfo.length() > 0) {
                        aboutInfo += "</p>\n";
                        html += aboutInfo;
                    }
                } catch (RuntimeActionException e) {
                    // When the about text cannot be obtained, the exception message is shown in
                    // its place, so the page still renders.
                    html += "<p>" + e.getMessage() + "</p>\n";
                }
                html +=
                        "<form name=\"inputform\" action=\"\" method=\"post\">\n" +
                        "<p>Media server status for " + control.getServerDisplayName() + ": " +
                        serverStatus +
                        "&nbsp;&nbsp;<input type=\"submit\" name=\"sub\" value=\"Refresh status\">" +
                        "&nbsp;&nbsp;<input type=\"submit\" name=\"sub\" value=\"Rescan\"></p>\n";
                // With no directory, the page shows a prompt plus an input form. With exactly one,
                // it shows that path and the same form for changing it. With several, it only
                // lists them and offers no input field.
                if (contentDirs.size() == 0) {
                    // Each of the three recognised install layouts gets the tighter prenote
                    // spacing, because an extra help paragraph follows the prompt.
                    String prenoteTag = (isSynology() || isASUSTOR() || isQNAP()) ? "<p class=\"prenote\">" : "<p>";
                    String instr = (isSynology()) ? "location of" : "full path to";
                    html +=
                            "<p>You have no content directory (music folder) selected.</p>\n" +
                            prenoteTag + "Enter the " + instr + " your content directory in the field below and click Update.</p>\n";
                    if (isSynology()) {
                        html += "<p class=\"newline\">To find the correct location to enter, you can use File Station, as shown on <a href=\"http://lansalor.com/synology/contentdir.html\" target=\"_blank\">this page</a>.</p>\n";
                    } else if (isASUSTOR()) {
                        html += "<p class=\"newline\">To find the correct path to enter, you can use File Explorer, as shown on <a href=\"http://lansalor.com/asustor/contentdir.html\" target=\"_blank\">this page</a>.</p>\n";
                    } else if (isQNAP()) {
                        html += "<p class=\"newline\">To find the correct path to enter, you can use File Station, as shown on <a href=\"http://lansalor.com/qnap/contentdir.html\" target=\"_blank\">this page</a>.</p>\n";
                    }
                    if (message != null) {
                        // Only '&' and '<' are escaped here because the text sits in element
                        // content; the input value below also escapes '"' because it is inside a
                        // quoted attribute.
                        html += "<p style=\"color:red\">" + message.replace("&", "&amp;").replace("<", "&lt;") + "</p>\n";
                    }
                    html +=
                            "<p>Content directory: <input type=\"text\" size=\"30\" name=\"dir\"" +
                            ((contentDirPath != null) ? " value=\"" + contentDirPath.replace("&", "&amp;")
                                    .replace("\"", "&quot;").replace("<", "&lt;") + "\">" : ">") +
                            "&nbsp;<input type=\"submit\" name=\"sub\" value=\"Update\">" +
                            "&nbsp;<input type=\"submit\" name=\"sub\" value=\"Reset\"></p>\n";
                } else if (contentDirs.size() == 1) {
                    String instr = (isSynology()) ? "location of" : "full path to";
                    String prenoteTag = (isSynology() || isASUSTOR() || isQNAP()) ? "<p class=\"prenote\">" : "<p>";
                    html +=
                            "<p>Your selected content directory is " + contentDirs.get(0).replace("&", "&amp;")
                                    .replace("<", "&lt;") + "</p>\n" +
                            prenoteTag + "To change this, enter the " + instr + " your new content directory in the field below and click Update.</p>\n";
                    if (isSynology()) {
                        html += "<p class=\"newline\">To find the correct location to enter, you can use File Station, as shown on <a href=\"http://lansalor.com/synology/contentdir.html\" target=\"_blank\">this page</a>.</p>\n";
                    } else if (isASUSTOR()) {
                        html += "<p class=\"newline\">To find the correct path to enter, you can use File Explorer, as shown on <a href=\"http://lansalor.com/asustor/contentdir.html\" target=\"_blank\">this page</a>.</p>\n";
                    } else if (isQNAP()) {
                        html += "<p class=\"newline\">To find the correct path to enter, you can use File Station, as shown on <a href=\"http://lansalor.com/qnap/contentdir.html\" target=\"_blank\">this page</a>.</p>\n";
                    }
                    if (message != null) {
                        html += "<p style=\"color:red\">" + message.replace("&", "&amp;").replace("<", "&lt;") + "</p>\n";
                    }
                    html +=
                            "<p>Content directory: <input type=\"text\" size=\"30\" name=\"dir\"" +
                            ((contentDirPath != null) ? " value=\"" + contentDirPath.replace("&", "&amp;")
                                    .replace("\"", "&quot;").replace("<", "&lt;") + "\">" : ">") +
                            "&nbsp;<input type=\"submit\" name=\"sub\" value=\"Update\">" +
                            "&nbsp;<input type=\"submit\" name=\"sub\" value=\"Reset\"></p>\n";
                } else {
                    html += "<p class=\"prenote\">You have selected the following content directories:</p>\n";
                    for (int i = 0; i < contentDirs.size(); i++) {
                        // Each entry except the last uses the "note" class; the last uses
                        // "lastnote" for its larger bottom margin.
                        if (i < contentDirs.size()-1) {
                            html += "<p class=\"note\">" + contentDirs.get(i).replace("&", "&amp;")
                                    .replace("<", "&lt;") + "</p>\n";
                        } else {
                            html += "<p class=\"lastnote\">" + contentDirs.get(i).replace("&", "&amp;")
                                    .replace("<", "&lt;") + "</p>\n";
                        }
                    }
                }
                html +=
                        "</form>\n" +
                        "<p>For more information about using LansaLor, see the <a href=\"http://lansalor.com/started" +
                                (isInteractive ? "2" : "1") + ".html\" target=\"_blank\">Getting started</a> page.</p>\n" +
                        "</body>\n" +
                        "</html>\n";
            }
            log.trace(html);
            // The whole page is encoded before the headers are built, so Content-Length is the
            // exact byte count.
            byte[] data = html.getBytes(UTF8_CHARSET);
            InputStream str = new ByteArrayInputStream(data);
            try {
                str = new BufferedInputStream(str);
                html = httpIndex.dateHeader() + httpIndex.lastModifiedHeader(System.currentTimeMillis()) +
                        "Content-Length: " + data.length + "\r\n" +
                        "Content-Type: text/html\r\n" +
                        "Connection: " + (request.getKeepAlive() ? "keep-alive" : "close") + "\r\n";
                if (locationStr != null) {
                    html = html +
                            "Location: " + locationStr + "\r\n";
                }
                // An interrupted thread returns before any status line or header is sent, so the
                // client receives nothing from this handler.
                if (Thread.currentThread().isInterrupted()) {
                    log.debug("IndexRequestHandler: thread interrupted");
                    return;
                }
                httpIndex.okResponse(request, statusStr, html);
                // HEAD gets the status line and headers, including the real Content-Length, but no
                // body.
                if (!"HEAD".equals(request.getMethod())) {
                    log.debug("IndexRequestHandler: writing data: total=" + data.length);
                    BufferedOutputStream out = new BufferedOutputStream(request.getOutStr());
                    byte[] buf = new byte[8000];
                    int total = 0;
                    int len = 0;
                    // Copies the page in chunks of at most 8000 bytes, asking only for what
                    // remains. For example, 20000 bytes are requested as 8000, 8000 and 4000.
                    // total grows by the count each read actually returns.
                    while (total < data.length) {
                        len = str.read(buf, 0, (total+buf.length > data.length) ?
                                data.length - total : buf.length);
                        // Setting the flag under the handler's lock makes it consistent with
                        // closeSocket, which is synchronized on the same object.
                        synchronized (this) {
                            writing = true;
                        }
                        if (log.isTrace() && total < 240000) {
                            log.trace("writing " + len + " bytes: total=" + data.length);
                        }
                        out.write(buf, 0, len);
                        total += len;
                        synchronized (this) {
                            writing = false;
                        }
                    }
                    out.flush();
                    log.debug("IndexRequestHandler: completed writing " + data.length + " bytes");
                }
            } finally {
                // Cleared on every exit, including an exception thrown mid-write, so a later
                // closeSocket call does not abort a connection that is no longer writing.
                writing = false;
                try {
                    str.close();
                } catch (IOException e) {}
            }
            // Runs only after the response has been fully written, so the redirect reaches the
            // browser before the server restarts.
            if (restartScan || updateContentDir) {

                // Set restartScan flag in local component properties.
                context.setLocalProperty("restartScan", "true", Server.this);
                try {
                    // A failed restart is reported through the log rather than thrown; the
                    // response has already been sent.
                    control.restartServer();
                } catch (RuntimeErrorException e) {
                    log.reportError("LansaLor: server restart failed: " + e.getMessage());
                }
            }
        }

        /**
         * Synchronized with the writes' updates of the writing flag. While a chunk is being
         * written, SO_LINGER with a zero timeout makes close discard unsent data and reset the
         * connection instead of waiting for the data to drain.
         */
        public synchronized void closeSocket(HTTPRequest request) {
            Socket s = request.getSocket();
            try {
                if (writing) {
                    log.debug("IndexRequestHandler: forced socket close: " + s);
                    s.setSoLinger(true, 0);
                } else {
                    log.debug("IndexRequestHandler: closing " + s);
                }
                s.close();
            } catch (IOException e) {
                log.debug("IndexRequestHandler: socket close exception: " + e);
            }
        }

        /**
         * The three platform checks below inspect the library extension directory system property.
         * This one and the third match by path suffix, and the second needs an exact path; a
         * missing property gives false in all three.
         */
        private boolean isSynology() {
            String libExtDir = context.getSystemProperty(".libExtDir");
            return (libExtDir != null) &&
                    libExtDir.endsWith("@appstore/LansaLor/libext");
        }

        private boolean isASUSTOR() {
            return "/volume1/.@plugins/AppCentral/lansalor/libext".equals(
                    context.getSystemProperty(".libExtDir"));
        }

        private boolean isQNAP() {
            String libExtDir = context.getSystemProperty(".libExtDir");
            return (libExtDir != null) &&
                    libExtDir.endsWith(".qpkg/LansaLor/libext");
        }

        /**
         * Returns true when the license is taken as accepted: either a POST carries accept=true,
         * or no license page resource exists. Otherwise it writes the license page as the full
         * response and returns false, so the caller must stop without writing anything more.
         */
        private boolean confirmLicense(HTTPRequest request) throws IOException {
            if ("POST".equals(request.getMethod())) {
                log.debug("confirmLicense: POST request");
                String content = request.getContent();
                String accept = null;
                String action = null;
                int pos = 0;
                // Same urlencoded parsing as in processRequest. The sub value is collected, but
                // only accept decides the result.
                while (pos < content.length()) {
                    int nextPos = content.indexOf('&', pos);
                    if (nextPos == -1) {
                        nextPos = content.length();
                    }
                    String param = httpIndex.urlDecode(content.substring(pos, nextPos).replace('+', ' '), '%');
                    log.debug("confirmLicense: param=" + param);
                    if (param.startsWith("accept=")) {
                        accept = param.substring(7);
                    } else if (param.startsWith("sub=")) {
                        action = param.substring(4);
                    }
                    pos = nextPos + 1;
                }
                // Acceptance writes no response here; the caller saves the acceptance marker and
                // answers with a redirect.
                if ("true".equals(accept)) {
                    return true;
                }
            }

            // Loaded from the handler's class loader, so the file must be on the component's
            // classpath; when it is absent, no license page is shown and the license counts as
            // accepted.
            InputStream reader = this.getClass().getClassLoader().
                    getResourceAsStream("acceptLicense.html");
            if (reader == null) {
                return true;
            }

            // The Content-Length and the number of bytes copied below both come from available(),
            // measured before the stream is wrapped.
            int bufSize = reader.available();
            try {
                reader = new BufferedInputStream(reader);
                String outStr = httpIndex.dateHeader() +
                        httpIndex.lastModifiedHeader(System.currentTimeMillis()) +
                        "Content-Length: " + bufSize + "\r\n" +
                        "Content-Type: text/html\r\n" +
                        "Connection: " + (request.getKeepAlive() ? "keep-alive" : "close") + "\r\n";
                // An interrupted thread returns false before any response is sent, so the caller
                // also sends nothing.
                if (Thread.currentThread().isInterrupted()) {
                    log.debug("confirmLicense: thread interrupted");
                    return false;
                }
                httpIndex.okResponse(request, "HTTP/1.1 200 OK\r\n", outStr);
                if (!"HEAD".equals(request.getMethod())) {
                    log.debug("confirmLicense: writing data: total=" + bufSize);
                    BufferedOutputStream out = new BufferedOutputStream(request.getOutStr());
                    byte[] buf = new byte[8000];
                    int total = 0;
                    int len = 0;
                    // Uses the same chunked copy as the status page, but bounded by the byte count
                    // taken from available().
                    while (total < bufSize) {
                        len = reader.read(buf, 0, (total+buf.length > bufSize) ?
                                bufSize - total : buf.length);
                        synchronized (this) {
                            writing = true;
                        }
                        if (log.isTrace() && total < 240000) {
                            log.trace("writing " + len + " bytes: total=" + bufSize);
                        }
                        out.write(buf, 0, len);
                        total += len;
                        writing = false;
                    }
                    out.flush();
                    log.debug("confirmLicense: completed writing " + bufSize + " bytes");
                }
            } finally {
                writing = false;
                try {
                    reader.close();
                } catch (IOException e) {}
            }
            // Reached after the license page has been served, or after HEAD received only its
            // headers.
            return false;
        }
    }

    /**
     * Indexed read access to a container's children, plus lookup of a child object or child
     * container by its ID string.
     */
    private interface ContainerView<T extends Contained> {
        T get(int index);

        int size();

        Contained childObject(String id);

        Container<? extends Contained> childContainer(String id);
    }

    /**
     * Values are addressed by an int tag. Each copy method appends into a caller-supplied
     * duplicate-free list, one taking only the first value for a tag and the other all values not
     * already present.
     */
    private interface ItemAlbum {
        void copyValuesFirstTag(int tag, IdentityStringListNoDup values);

        void copyValuesNoDup(int tag, IdentityStringListNoDup values);

        String getTitle();
    }

    /**
     * A contained item that also reports an int cache location.
     */
    private interface CacheItem extends ContainedItem {
        int getCacheLocation();
    }

    /**
     * Turns an item into a Contained node, given the new node's ID, its index and its parent's ID.
     */
    private interface ContainedItem {
        Contained createContainerItem(String id, int index, String parentID);

        String getTitle();
    }

    /**
     * Picture metadata with methods to read from a data cache, read from an offset, and write to a
     * DataOutputStream; the URI prefix is set separately from the URI getter.
     */
    private interface PictureInfo {
        String getMimeType();

        int getWidth();

        int getHeight();

        void setURIPrefix(String prefix);

        String getPictureURI();

        void readDataCache(DataInputStream in) throws IOException;

        boolean readData(long offset) throws IOException;

        void writeData(DataOutputStream out) throws IOException;

        String getDLNAProfile();
    }

    /**
     * String values kept as byte arrays. compareEqual is the byte comparison that
     * IdentityStringListNoDup uses to detect duplicates, and the alpha and numeric comparisons
     * return int results.
     */
    private interface IdentityString {
        byte[] getBytes();

        boolean equalsValue(IdentityString other);

        boolean compareEqual(byte[] bytes);

        int compareAlpha(IdentityString other);

        int compareNumeric(IdentityString other);

        int getCollation();
    }
}

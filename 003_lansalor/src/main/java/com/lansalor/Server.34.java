/*
 * Defines the content-tree model types used by the server and two helpers: an HTTP handler that
 * gates requests behind a license page, and a collector for command output. Contained and the
 * interfaces describe nodes, items, pictures, album tags and identity-keyed strings; nodes find
 * their parent by id through findContainer. IndexRequestHandler.confirmLicense either accepts a
 * form POST with accept=true or streams a page built from two classpath resources around the
 * license text. A writing flag, shared under the handler's lock, lets closeSocket reset a
 * connection that is mid-write.
 */
package com.lansalor;

import com.lansalor.lib.CommandHandler;
import com.lansalor.lib.ServerControl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Vector;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.lib.HTTPRequestHandler;

/**
 * The log and httpIndex fields are shared by the inner handler classes for logging and HTTP
 * responses.
 */
public class Server implements Component, PropertyCallback, PropertyListener {

	/**
	 * Base for nodes in the content tree; a node knows its parent only by the parentID string.
	 */
	abstract private class Contained {
		/**
		 * Output is appended to s, so a caller can build one document from many nodes in turn.
		 */
		public abstract void getDIDL(StringBuilder s, String baseURL, String filter);

		protected String title;

		protected String id;

		protected String parentID;

		public Contained(String title, String id, String parentID) {
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}

		public String getTitle() {
			return this.title;
		}

		public String getID() {
			return this.id;
		}

		public String getParentID() {
			return this.parentID;
		}

		/**
		 * The parent is looked up by id on each call, so the result follows findContainer's
		 * current state.
		 */
		public Container<? extends Contained> getParent() {
			return findContainer(this.parentID);
		}

		/**
		 * By default this refuses with ACTION_ERROR_720, so only subclasses that override it yield
		 * a sortable item.
		 */
		public Item getSortableItem() {
			throw new ActionException("LansaLor: getSortableItem not supported for container "
							+ this.id, ACTION_ERROR_720);
		}

	}

	/**
	 * Image metadata: MIME type, size and DLNA profile, plus a URI built from the prefix given to
	 * setURIPrefix; data is read from a cache stream and written back with writeData.
	 */
	private interface PictureInfo {

        public String getMimeType();

        public int getWidth();

        public int getHeight();

        public void setURIPrefix(String baseURI);

        public String getPictureURI();

		public void readDataCache(DataInputStream ins) throws IOException;

        public boolean readData(long last) throws IOException;

		public void writeData(DataOutputStream outs) throws IOException;

		public String getDLNAProfile();

	}

    /**
	 * Interface for items included in containers
	 */
	private interface ContainedItem {

        public String getTitle();

        /**
         * The integer key can be assigned after construction through setKey.
         */
        public int getKey();

        public void setKey(int key);

        public String getDisplayTitle();

        /**
         * Builds a tree node for this item using an id and parent id chosen by the caller.
         */
        public Contained createContainerItem(String id, String parentID);

        public PictureInfo getAlbumArtInfo();

	}

	/**
	 * Rejects duplicates by reference (==), not by equalsValue, so two distinct objects with equal
	 * bytes are both kept.
	 */
	private class IdentityStringListNoDup extends ArrayList<IdentityString> {

        public boolean addNoDup(IdentityString newString) {
            int i;

            // A linear scan, so adding n strings takes O(n²) comparisons.
            for (i = 0; i < size(); i++) {
                if (get(i) == newString) {
                    return false;
                }
            }
            // Returns true when the string is appended and false when that same instance is
            // already present.
            return add(newString);
        }

    }

    /**
     * Gives indexed access to children and lookup of a child object or child container by key
     * string.
     */
    private interface ContainerView<T extends Contained> {

        public T get(int index);

        public int size();

		public Contained childObject(String key);

        public Container<? extends Contained> childContainer(String key);

	}

	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private Log log;

	private HTTPContext httpIndex;

    /**
     * Adds a cache location and the ability to create an alias of the item under another title.
     */
    private interface CacheItem extends ContainedItem {

        public int getCacheLocation();

        public ContainedItem createAlias(String title);
    }

    /**
     * Tag values are addressed by an int tag and copied into a no-duplicate list in the given
     * sortType.
     */
    private interface ItemAlbum {

        public IdentityString getFirstTagValue(int tag);

        public void copyValuesFirstTag(int tag, IdentityStringListNoDup strings, int sortType);

        public void copyValuesNoDup(int tag, IdentityStringListNoDup strings, int sortType);

        public String getTitle();

    }

	private interface IdentityString {

        public byte[] getBytes();

        public int getKey();

        public boolean equalsValue(IdentityString otherID);

        public boolean compareEqual(byte[] otherBytes);

        public int compareAlpha(IdentityString otherID);

        public int compareNumeric(IdentityString otherID);

        public int getCollation();

	}

	/**
	 * The writing flag is true only while a chunk is being written, so closeSocket can tell a busy
	 * socket from an idle one.
	 */
	private class IndexRequestHandler implements HTTPRequestHandler {

        private ServerControl control;

        /**
         * Only "Error" or "Failed" count as a server error; any other value, including null, does
         * not.
         */
        private boolean isServerError(String statusCode) {
            return "Error".equals(statusCode) || "Failed".equals(statusCode);
        }

        private boolean writing;

        /**
         * Synchronized with the updates to writing, so the choice of close mode sees a consistent
         * flag.
         */
        @Override
        public synchronized void closeSocket(HTTPRequest request) {
            Socket s = request.getSocket();

            try {
                if (writing) {
                    log.debug("IndexRequestHandler: forced socket close: " + s);
                    // SO_LINGER with timeout 0 makes close reset the connection and drop unsent
                    // data instead of waiting.
                    s.setSoLinger(true, 0);
                }
                else {
                    log.debug("IndexRequestHandler: closing " + s);
                }
                s.close();
            }
            catch (java.io.IOException e) {
                log.debug("IndexRequestHandler: socket close exception: " + e);
            }
        }

        /**
         * Returns true when the request may proceed: a POST carrying accept=true, or when either
         * resource or the license text is unavailable. Returns false after sending the page, or if
         * interrupted before sending.
         */
        private boolean confirmLicense(HTTPRequest request) throws IOException {
            log.debug("IndexRequestHandler: confirmLicense");
            if ("POST".equals(request.getMethod())) {
                log.debug("confirmLicense: POST request");

                String form = request.getContent();

                String paramValue;
                String paramName;
                int ix, ixEnd;
                String accept;

                paramName = null;
                accept = null;
                // Splits the form at '&': for "sub=a&accept=true" it reads "sub=a", then
                // "accept=true".
                for (ix = 0; ix < form.length(); ix = ixEnd + 1) {
                    ixEnd = form.indexOf('&', ix);
                    if (ixEnd == -1) {
                        ixEnd = form.length();
                    }
                    // '+' becomes a space before percent-decoding, as in form encoding; the whole
                    // pair is decoded, then matched by prefix.
                    paramValue = HTTPContext.urlDecode(form.substring(ix, ixEnd).replace('+',
                                    ' '), '%');
                    log.debug("confirmLicense: param=" + paramValue);
                    if (paramValue.startsWith("accept=")) {
                        // 7 is the length of "accept="; if the field repeats, the last one wins.
                        accept = paramValue.substring(7);
                    }
                    else if (paramValue.startsWith("sub=")) {
                        // 4 is the length of "sub=".
                        paramName = paramValue.substring(4);
                    }
                }
                if ("true".equals(accept)) {
                    return true;
                }
            }

            ClassLoader cl = getClass().getClassLoader();

            InputStream ins1 = cl.getResourceAsStream("acceptLicense1");
            // Without this resource the page cannot be built, so the request is let through.
            if (ins1 == null) {
                log.debug("confirmLicense: acceptLicense1 not found");
                return true;
            }

            String license = control.getServerLicense();
            if (license == null) {
                log.debug("confirmLicense: license text not found");
                return true;
            }
            byte[] licBytes = license.getBytes(UTF8_CHARSET);
            InputStream ins2 = new ByteArrayInputStream(licBytes);

            InputStream ins3 = cl.getResourceAsStream("acceptLicense2");
            if (ins3 == null) {
                log.debug("confirmLicense: acceptLicense2 not found");
                // ins1 must be closed here because it has not yet been handed to the sequence
                // stream.
                try {
                    ins1.close();
                }
                catch (IOException e) {
                }
                return true;
            }

            // The page is the head resource, then the license bytes, then the tail resource;
            // SequenceInputStream needs an Enumeration, hence the Vector.
            Vector<InputStream> vstrs = new Vector<InputStream>();
            vstrs.add(ins1);
            vstrs.add(ins2);
            vstrs.add(ins3);
            InputStream ins = new SequenceInputStream(vstrs.elements());

            // The length is fixed before sending; for example 500 + 2000 + 300 gives 2800 bytes.
            int contentLength = ins1.available() + licBytes.length + ins3.available();

            try {
                // Closing the buffered stream in finally also closes the sequence and its
                // remaining parts.
                ins = new BufferedInputStream(ins);

                StringBuilder headerBuf = new StringBuilder();

                headerBuf.append(HTTPContext.dateHeader());
                headerBuf.append(HTTPContext.lastModifiedHeader(System.currentTimeMillis()));
                headerBuf.append("Content-Length: ").append(contentLength).append("\r\n");
                headerBuf.append("Content-Type: text/html; charset=utf-8\r\n");
                headerBuf.append("Connection: ").append((request.getKeepAlive()) ? "keep-alive"
                                : "close").append("\r\n");

                String header = headerBuf.toString();

                // Checked before the headers go out, so an interrupted thread writes nothing.
                if (Thread.currentThread().isInterrupted()) {
                    log.debug("confirmLicense: thread interrupted");
                    return false;
                }

                httpIndex.okResponse(request, "HTTP/1.1 200 OK\r\n", header);

                // A HEAD request gets headers only.
                if (!"HEAD".equals(request.getMethod())) {
                    log.debug("confirmLicense: writing data: total=" + contentLength);

                    BufferedOutputStream outs = new BufferedOutputStream(request.getOutStr());
                    byte[] buf = new byte[8000];
                    int rd, total = 0;

                    // Copies in chunks of at most 8000 bytes; for 20000 bytes, each read asks for
                    // 8000, then 8000, then 4000.
                    while (total < contentLength) {
                        rd = contentLength - total;
                        if (rd > buf.length) {
                            rd = buf.length;
                        }
                        // A read may return fewer bytes than asked; total advances by the count
                        // actually read.
                        rd = ins.read(buf, 0, rd);

                        synchronized (this) {
                            writing = true;
                        }

                        // Trace output stops once 240000 bytes have been written.
                        if (log.isTrace() && total < 30000 * 8) {
                            log.trace("writing " + rd + " bytes: total=" + contentLength);
                        }
                        outs.write(buf, 0, rd);
                        total += rd;

                        synchronized (this) {
                            writing = false;
                        }
                    }
                    outs.flush();
                    log.debug("confirmLicense: completed writing " + contentLength + " bytes");
                }
            }
            finally {
                // Cleared again in case an exception left the flag set mid-write.
                writing = false;
                try {
                    ins.close();
                }
                catch (IOException e) {
                }
            }
            // false tells the caller the license page was sent instead of the request being
            // accepted.
            return false;
        }

    }

	/**
	 * Collects command output as newline-terminated lines in the caller's StringBuilder.
	 */
	private class CommandOutput implements CommandHandler.Output {

        private StringBuilder stringBuf;

        public CommandOutput(StringBuilder s) {
            stringBuf = s;
        }

        @Override
        public void error(String s) {
            // Errors abort the command by throwing instead of being recorded in the output.
            throw new LogErrorException(s);
        }

        @Override
        public void display(String s) {
            println(s);
        }

        @Override
        public String prompt(String label) {
            // There is no interactive input, so every prompt gets null.
            return null;
        }

        @Override
        public void println(String s) {
            this.stringBuf.append(s);
            this.stringBuf.append('\n');
        }

        @Override
        public void println(String[] strs) {
            int i;
            for (i = 0; i < strs.length; i++) {
                println(strs[i]);
            }
        }

        @Override
        public void showIcon(String s) {
        }

    }

}

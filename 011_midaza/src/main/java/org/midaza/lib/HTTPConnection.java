/*
 * Serves one accepted HTTP socket with two threads that share a request queue guarded by the
 * connection's monitor. The reader thread parses each request's line, headers and body, and queues
 * it; when a request is malformed it queues an error request instead. The writer thread takes
 * requests in arrival order, writes error responses itself, and passes the rest to a handler
 * chosen by the first path segment. Either thread can end the connection through stop(), which
 * runs its body once, closes the socket, interrupts the writer and removes the connection from the
 * service. When input ends, the stop can be put off until the last queued request's response has
 * been sent.
 */
package org.midaza.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.midaza.Log;

/**
 *  Class processing an HTTP connection.
 */

public class HTTPConnection {
  /**
   * True unless the system property is exactly "false"; while true, a query field connection=close
   * turns keep-alive off just as a "Connection: close" header does.
   */
  private static boolean queryConnection = !"false".equals(System.getProperty("org.midaza.queryConnection"));

  private Socket socket;
  private HTTPService service;
  protected Log log;
  private InputStream inStr;
  private OutputStream outStr;
  private Thread readerThread;
  private Thread writerThread;
  /**
   * FIFO queue that the reader fills through addRequest and the writer drains through getRequest,
   * both synchronized on this connection.
   */
  private ArrayList<Request> requests = new ArrayList<Request>();
  /**
   * The request a handler is working on, with its handler, so that stop() can ask that handler to
   * close the socket mid-request; the writer sets both fields before processRequest and clears
   * them afterwards.
   */
  private Request handlerRequest;
  private HTTPRequestHandler requestHandler;
  /**
   * Set by the reader to the error request that ends the connection; when the writer finishes
   * writing that request's response, it stops.
   */
  private Request finalRequest;
  /**
   * Once set, start() does nothing and any later stop() call returns at once, so the shutdown
   * steps run at most once.
   */
  private boolean stopped;

  //************************************************************************

  /**
   *  Construct an HTTPConnection object.
   *
   *  @param socket     the socket
   *  @param service    the HTTP service
   *  @param log        log
   */

  public HTTPConnection(Socket socket, HTTPService service, Log log) {
    this.socket = socket;
    this.service = service;
    this.log = log;
  }

  //************************************************************************

  /**
   *  Start the connection.  This opens the socket streams and spawns the
   *  reader and writer threads.
   */

  public synchronized void start() {
    // A stop() that ran before start() leaves the connection dead, so no streams are opened and no
    // threads are spawned.
    if (stopped) return;
    
    try {
      inStr = socket.getInputStream();
    } catch (IOException e) {
      log.warning("HTTPConnection: error opening input stream for request: " + e.getMessage());
      stop();
      return;
    }

    try {
      outStr = socket.getOutputStream();
    } catch (IOException e) {
      log.warning("HTTPConnection: error opening output stream for response: " + e.getMessage());
      stop();
      return;
    }

    // Both threads are inner classes that read inStr and outStr, so they are created only after
    // both streams have opened.
    writerThread = new WriterThread();
    writerThread.start();

    readerThread = new ReaderThread();
    readerThread.start();
  }
  
  //************************************************************************

  /**
   *  Stop the connection.
   */

  public void stop() {
    log.debug("HTTPConnection: stopping connection");

    // The flag test and the copy of the in-flight handler state happen under the lock; closeSocket
    // and the socket close then run with the monitor released.
    Request handlerRequest;
    HTTPRequestHandler requestHandler;

    synchronized (this) {
      if (stopped) return;
      stopped = true;

      handlerRequest = this.handlerRequest;
      requestHandler = this.requestHandler;
    }

    // Gives the active handler a chance to close the socket for the request it is serving before
    // the socket itself is closed below.
    if (handlerRequest != null)
      requestHandler.closeSocket(handlerRequest);

    if (!socket.isClosed()) {
      log.debug("HTTPConnection: closing " + socket);
      try {
        // Closing the socket makes a read blocked in the reader thread fail with a
        // SocketException, which ends its loop.
        socket.close();
      } catch (IOException e) {
        log.debug("HTTPConnection: error closing " + socket + ": " + e);
      }
    }

    // The interrupt wakes a writer blocked in wait() inside getRequest, which then returns null so
    // the writer ends.
    if (writerThread != null)
      writerThread.interrupt();
    service.removeConnection(this);
  }
  
  //************************************************************************

  /**
   *  Add a request from the reader thread to the list for this connection.  This
   *  request is returned next time getRequest is called, blocking if no requests
   *  are currently available.
   *
   *  @param request    the request
   */

  private synchronized void addRequest(Request request) {
    requests.add(request);
    // The writer thread is the only waiter on this monitor, so notify is enough to wake it.
    notify();
  }

  //************************************************************************

  /**
   *  Get the next request for processing from the reader thread.  This blocks until
   *  a request is available or the thread is interrupted.
   *
   *  @return the next request, or null if the thread is interrupted
   */

  private synchronized Request getRequest() {
    // The loop guards against spurious wakeups; an interrupt returns null instead, which the
    // writer reads as a stop signal.
    while (requests.size() == 0) {
      log.debug("HTTPConnection: writer thread waiting for request");
      try {
        wait();
      } catch (InterruptedException e) {
        return null;
      }
    }

    // Taking from index 0 answers requests in the order they were read.
    return requests.remove(0);
  }

  //************************************************************************

  /**
   *  Set the response handler in case the socket is closed.
   *
   *  @param request        the active request, or null if none
   *  @param requestHandler the request handler
   */

  private synchronized void setHandlerRequest(Request request, HTTPRequestHandler requestHandler) {
    handlerRequest = request;
    this.requestHandler = requestHandler;
  }

  //************************************************************************
  //* ReaderThread
  //************************************************************************

  /**
   *  The reader thread.
   */

  private class ReaderThread extends Thread {
    /**
     * After an error response is queued, this flag makes the next readRequest call discard input
     * until the stream ends.
     */
    private boolean readError;
    /**
     * The last well-formed request queued, whose response must be sent before the connection is
     * stopped at end of input.
     */
    private Request lastRequest;

    /**
     *  Run the thread.
     */

    @Override
    public void run() {
      try {
        runReaderThread();

        // If a request was queued, the stop is left to that request, and it happens once its
        // response has been sent; otherwise there is nothing pending and the connection stops now.
        if (lastRequest != null) {
          log.debug("HTTPConnection: requestStop");
          lastRequest.requestStop(HTTPConnection.this);
        } else {
          HTTPConnection.this.stop();
        }
      } catch (Throwable e) {
        log.reportErrorEx("HTTPConnection: exception while processing HTTP request: " + e, e);
        HTTPConnection.this.stop();
      }
    }

    //************************************************************************

    private void runReaderThread() {
      // A header line must fit in this 4000-byte buffer; both the buffer and the lines list are
      // reused for every request on the connection.
      byte[] buffer = new byte[4000];
      ArrayList<String> lines = new ArrayList<String>();

      boolean keepReading = true;
      // Each call reads one request; false means end of input or an unrecoverable error.
      while (keepReading)
        keepReading = readRequest(buffer, lines);
    }

    //************************************************************************

    private boolean readRequest(byte[] buffer, ArrayList<String> lines) {
      if (readError) {
        log.debug("HTTPConnection: skipping input following read error");
        try {
          for (;;) {
            // skip can return 0 without the stream being at its end, so a single read() is used to
            // tell data from end of stream (-1).
            long skipped = inStr.skip(500);
            if (skipped == 0) {
              int ret = inStr.read();
              log.debug("HTTPConnection: socket input stream read returned " + ret);
              if (ret == -1)
                return false;
            }
          }
        } catch (IOException e) {
          log.debug("HTTPConnection: socket input stream read exception: " + e);
          return false;
        }
      }

      // Read lines until a blank line then queue the request

      int start = 0, dataLen = 0, ix = 0;
      lines.clear();
      log.debug("HTTPConnection: reading HTTP request");
      try {
        for (;;) {
          // Scans from ix up to dataLen; if no '\n' is found, ix ends equal to dataLen, and that
          // is where the next read appends.
          for (; ix < dataLen && buffer[ix] != '\n'; ++ix) ;
          if (ix < dataLen) {
            // Found a line

            int endIx = ix - 1;
            // Strips trailing '\r' characters; a line that is empty once they are stripped is the
            // blank line that ends the headers, and the loop breaks with ix still on its '\n'.
            for (; endIx >= start && buffer[endIx] == '\r'; --endIx) ;
            if (endIx < start)
              break;
            lines.add(new String(buffer, start, endIx + 1 - start, HTTPService.UTF8_CHARSET));
            start = ++ix;
          } else {
            // Read next buffer from input stream

            if (dataLen == buffer.length) {
              if (start == 0) {
                log.warning("HTTPConnection: request header line too long");
                return false;
              }
              // For example, with start=3500 and dataLen=4000, 500 bytes move to offset 0, dataLen
              // and ix become 500, and 3500 bytes are free for the next read.
              System.arraycopy(buffer, start, buffer, 0, dataLen - start);
              dataLen -= start;
              ix -= start;
              start = 0;
            }

            int readLen = inStr.read(buffer, ix, buffer.length - ix);
            // End of stream before any byte of a request is a normal client close. End of stream
            // partway through the headers is logged as a warning. Both end the reader loop.
            if (readLen == -1) {
              if (dataLen > 0) {
                log.warning("HTTPConnection: end of data while reading request");
                return false;
              } else {
                log.debug("HTTPConnection: end of input stream data");
                return false;
              }
            } else
              dataLen += readLen;
          }
        }
      } catch (SocketException e) {
        // A socket error with no bytes read is treated as the client closing the connection, which
        // includes the close done by stop().
        if (dataLen > 0)
          log.warning("HTTPConnection: error reading request: " + e.getMessage());
        else
          log.debug("HTTPConnection: connection closed by client");
        return false;
      } catch (IOException e) {
        log.warning("HTTPConnection: error reading request: " + e.getMessage());
        return false;
      }
      // Moves past the '\n' of the blank line, so ix is now the first body byte within buffer.
      ++ix;

      Request request = new Request(outStr, inStr, socket);

      //******************
      // Request line
      //******************

      if (lines.isEmpty()) {
        sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Incorrect request format");
        return true;
      }
      String requestLine = lines.remove(0);
      log.debug(requestLine);
      request.setRequest(requestLine);

      // The method is the text before the first space; only HEAD, GET, POST and PUT pass, and any
      // other gets a 400.
      int methodEndIx = requestLine.indexOf(' ');
      if (methodEndIx == -1) {
        sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Incorrect request format");
        return true;
      }
      String method = requestLine.substring(0, methodEndIx);
      if (!"HEAD".equals(method) && !"GET".equals(method) && !"POST".equals(method) && !"PUT".equals(method)) {
        sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Unsupported method " + method);
        return true;
      }
      request.setMethod(method);

      // The path begins at the first '/' in the line and ends at '?' or at the next space. For
      // "GET /app/page?x=1 HTTP/1.1", slashIx=4, queryIx=13 and spaceIx=17, so the path is
      // "/app/page", the query is "x=1" and the version is "HTTP/1.1".
      int slashIx = requestLine.indexOf('/');
      if (slashIx == -1) {
        sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Incorrect path format");
        return true;
      }

      int queryIx = requestLine.indexOf('?', slashIx + 1);

      int spaceIx = requestLine.indexOf(' ', slashIx + 1);
      if (spaceIx ==-1) {
        sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Incorrect request format");
        return true;
      }

      request.setPath(requestLine.substring(slashIx, queryIx == -1 ? spaceIx : queryIx));

      if (queryIx != -1) {
        request.setQuery(requestLine.substring(queryIx + 1, spaceIx));

        int fromIx = queryIx + 1;
        // Splits the query on '&'. A field is stored only when its '=' lies inside it and is not
        // its first character, so "a&=b&c=" stores only c with an empty value. A repeated name
        // keeps its last value, and no percent-decoding is done.
        while (fromIx < spaceIx) {
          int endIx = requestLine.indexOf('&', fromIx);
          if (endIx == -1) endIx = spaceIx;

          int equalIx = requestLine.indexOf('=', fromIx);
          if (equalIx > fromIx && equalIx < endIx)
            request.putQueryField(requestLine.substring(fromIx, equalIx), requestLine.substring(equalIx + 1, endIx));

          fromIx = endIx + 1;
        }
      }

      // Everything after the space that follows the path, taken as given, with no format check.
      String httpVersion = requestLine.substring(spaceIx + 1);

      if (log.isDebug()) {
        StringBuilder logMsg = new StringBuilder();
        for (int i = 0; i < lines.size(); ++i) {
          if (logMsg.length() > 0) logMsg.append(", ");
          logMsg.append(lines.get(i));
        }
        log.debug(logMsg.toString());
      }

      //******************
      // HTTP headers
      //******************

      for (int i = 0; i < lines.size(); ++i) {
        String header = lines.get(i);
        int colonIx = header.indexOf(':');
        if (colonIx == -1) {
          sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "No colon in header");
          return true;
        }
        String headerName = header.substring(0, colonIx).trim();
        if ("".equals(headerName)) {
          sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Header name missing");
          return true;
        }
        request.putHeader(headerName, header.substring(colonIx + 1).trim());
      }

      //******************
      // End of headers
      //******************

      String connection = request.getHeader("connection");
      boolean keepAlive = true;
      // HTTP/1.0 keeps the connection only with an explicit "Connection: keep-alive". Any other
      // version keeps it unless the header says "close", in either case of letters.
      if ("HTTP/1.0".equals(httpVersion)) {
        if (!"keep-alive".equalsIgnoreCase(connection))
          keepAlive = false;
      } else if ("close".equalsIgnoreCase(connection))
        keepAlive = false;
      if (queryConnection && "close".equals(request.getQueryFields().get("connection")))
        keepAlive = false;
      request.setKeepAlive(keepAlive);

      // Read content

      String content = null;
      String contentLength = request.getHeader("content-length");
      if (contentLength != null) {
        int contentLenNum;
        try {
          // parseInt rejects text that is not a number and values beyond int range, and both get a
          // 400; a negative length gets a 400 as well.
          contentLenNum = Integer.parseInt(contentLength);
          if (contentLenNum < 0) {
            sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Incorrect content length value");
            return true;
          }
        } catch (NumberFormatException e) {
          sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Incorrect content length format");
          return true;
        }

        // A zero or missing length leaves content null.
        if (contentLenNum > 0 ) {
          byte[] contentBuf = buffer;
          int contentIx = ix;
          // Bodies that fit in the rest of the buffer after ix are read in place. Larger ones are
          // gathered in a ByteArrayOutputStream. For example, with ix=300 and a length of 5000,
          // the 3700-byte limit is exceeded, so the bytes already read are copied and the rest is
          // read in chunks of up to 4000.
          if (contentLenNum > buffer.length - ix) {
            ByteArrayOutputStream contentOut = new ByteArrayOutputStream();
            // dataLen - ix is at most buffer.length - ix, which is below contentLenNum here, so
            // this copy never takes bytes beyond the body.
            contentOut.write(buffer, ix, dataLen - ix);
            int remaining = contentLenNum - (dataLen - ix);
            while (remaining > 0) {
              try {
                // Each read is capped at the bytes still owed, so the body ends exactly at
                // contentLenNum.
                int count = inStr.read(buffer, 0, Math.min(buffer.length, remaining));
                if (count != -1) {
                  contentOut.write(buffer, 0, count);
                  remaining -= count;
                } else {
                  sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "End of data while reading content");
                  return true;
                }
              } catch (IOException e) {
                sendErrorResponse(request, "HTTP/1.1 500 Internal Server Error\r\n", "Error while reading content");
                return true;
              }
            }
            contentBuf = contentOut.toByteArray();
            contentIx = 0;
          } else {
            // Reads until ix + contentLenNum bytes are present; with ix=300, dataLen=500 and a
            // length of 150, no read is needed and the body is bytes 300 to 449.
            while (dataLen < ix + contentLenNum) {
              try {
                int count = inStr.read(buffer, dataLen, buffer.length - dataLen);
                if (count != -1)
                  dataLen += count;
                else {
                  sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "End of data while reading content");
                  return true;
                }
              } catch (IOException e) {
                sendErrorResponse(request, "HTTP/1.1 500 Internal Server Error\r\n", "Error while reading content");
                return true;
              }
            }
          }
          // The body is decoded as UTF-8 from whichever buffer holds it.
          content = new String(contentBuf, contentIx, contentLenNum, HTTPService.UTF8_CHARSET);
          if (log.isDebug()) {
            String contentSubstr = content.length() > 100 ? content.substring(0, 100) : content;
            // The debug log shows at most the first 100 characters, and skips them when they
            // contain either of the two field markers.
            if (!contentSubstr.contains("email=") && !contentSubstr.contains("licensecode="))
              log.debug("Request content: " + contentSubstr);
          }
        }
      }
      request.setContent(content);

      //******************

      addRequest(request);
      lastRequest = request;

      return true;
    }

    //************************************************************************

    private void sendErrorResponse(Request request, String status, String msg) {
      log.debug("HTTPConnection: sending error response: " + msg);

      request.setStatus(status);
      request.setMessage(msg);

      // Once an error is queued, the reader drops the rest of the input, and the writer stops
      // after sending this response because it is finalRequest.
      readError = true;
      finalRequest = request;

      addRequest(request);
    }
  }

  //***********************************************************************
  //* WriterThread
  //***********************************************************************

  /**
   *  The writer thread.
   */

  private class WriterThread extends Thread {

    /**
     *  Run the thread
     */

    @Override
    public void run() {
      try {
        runWriterThread();
      } catch (Throwable e) {
        log.reportErrorEx("HTTPConnection: exception while processing HTTP request: " + e, e);
      } finally {
        // Whatever ends the writer loop, whether a return, close, interrupt or exception, the
        // connection is stopped; repeated calls have no effect.
        try {
          HTTPConnection.this.stop();
        } catch (Throwable e) {
          log.reportErrorEx("HTTPConnection: exception while stopping HTTP connection: " + e, e);
        }
      }
    }

    //************************************************************************

    private void runWriterThread() {
      boolean keepRunning = true;

      // Stays true only while each handled request keeps keep-alive.
      while (keepRunning) {
        Request request = getRequest();
        // A null from getRequest, or an interrupt flag set by stop(), ends the loop;
        // Thread.interrupted() also clears the flag.
        if (request == null || Thread.interrupted()) {
          log.debug("HTTPConnection: writer thread interrupted");
          return;
        }

        log.debug("HTTPConnection: writer thread processing request");
        // A status set before dispatch marks an error request from the reader, and it is answered
        // without any handler.
        if (request.getStatus() != null) {
          writeErrorResponse(request);
          if (finalRequest == request) {
            log.debug("HTTPConnection: ending writer thread processing");
            HTTPConnection.this.stop();
            return;
          }
        }

        String resourceName = request.getPath();
        // The first path segment picks the handler, and the request keeps the rest. "/app/page"
        // selects "app" with path "page", while "/page" selects "" with path "page".
        int slashIx = resourceName.indexOf('/', 1);
        String extraInfo = slashIx == -1 ? "" : resourceName.substring(1, slashIx);
        request.setPath(slashIx == -1 ? resourceName.substring(1) : resourceName.substring(slashIx + 1));

        HTTPRequestHandler handler = service.getHandler(extraInfo);
        if (handler == null) {
          // An unknown segment gets a 404, and the loop goes on to the next queued request.
          errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "Unknown resource " + resourceName);
          continue;
        }

        if (Thread.interrupted()) {
          log.debug("HTTPConnection: writer thread interrupted");
          return;
        }
        // Recorded just before the handler runs, so that a concurrent stop() can reach this
        // handler through closeSocket.
        setHandlerRequest(request, handler);
        try {
          handler.processRequest(request);
          // Handlers can call setNoKeepAlive to make this the connection's last request.
          keepRunning = request.getKeepAlive();
          log.debug("HTTPConnection: completed request; socket=" + socket + ", keepAlive=" + keepRunning);
        } catch (SocketException e) {
          log.debug("HTTPConnection: SocketException writing HTTP response to " + socket);
          keepRunning = false;
        } catch (IOException e) {
          log.warning("HTTPConnection: exception writing response: " + e.getMessage());
          log.debugEx("stack trace: ", e);
          keepRunning = false;
        } finally {
          // Cleared in finally so that stop() never calls closeSocket on a request that has
          // already finished.
          setHandlerRequest(null, null);
        }

        if (Thread.interrupted()) {
          log.debug("HTTPConnection: writer thread interrupted");
          return;
        }
      }
    }
    
    //************************************************************************

    private void writeErrorResponse(Request request) {
      String status = request.getStatus();
      String message = request.getMessage();
      log.debug("HTTPConnection: unable to process request " + request.getRequest());
      // Status lines end in "\r\n", which is cut off for the log message.
      log.debug("HTTPConnection: sending response " + status.substring(0, status.length() - 2) + ": " + message);
      // Error responses always say "Connection: close"; Content-Length and a UTF-8 text type are
      // added only when there is a non-empty message.
      String responseHeader = status + HTTPContext.dateHeader() + "Connection: close\r\n";
      byte[] messageBuf = null;
      if (message != null && !"".equals(message)) {
        messageBuf = message.getBytes(HTTPService.UTF8_CHARSET);
        responseHeader += "Content-Length: " + messageBuf.length + "\r\nContent-Type: text/plain; charset=utf-8\r\n";
      }
      responseHeader += "\r\n";
      if (log.isTrace())
        log.trace(responseHeader.substring(0, responseHeader.length() - 4).replace("\r\n", ", "));
      byte[] headerBuf = responseHeader.getBytes();

      try {
        OutputStream outStr = request.getOutStr();
        outStr.write(headerBuf, 0, headerBuf.length);
        // HEAD requests get the headers without the body, while Content-Length still states the
        // body size.
        if (messageBuf != null && !"HEAD".equals(request.getMethod()))
          outStr.write(messageBuf, 0, messageBuf.length);
        outStr.flush();
      } catch (SocketException e) {
        // ignore
      } catch (IOException e) {
        log.warning("HTTPConnection: exception writing error response: " + e.getMessage());
        log.debugEx("stack trace: ", e);
      }

      // Called even when writing failed, so a stop that was put off through requestStop still
      // takes place.
      request.sentResponse();
    }

    //************************************************************************

    private void errorResponse(Request request, String status, String message) {
      // Sets the status and message on the request so that writeErrorResponse and any later reader
      // of the request see the same values.
      request.setStatus(status);
      request.setMessage(message);
      writeErrorResponse(request);
    }
  }

  //************************************************************************
  //* Request
  //************************************************************************

  /**
   *  An HTTP request.
   */

  private static class Request implements HTTPRequest {
    private OutputStream outStr;
    private InputStream inStr;
    private Socket socket;
    private String method;
    private String contextRoot;
    private String path;
    private String query;
    /**
     * Query fields and headers are live maps returned to handlers; parsing fills them before the
     * request is queued.
     */
    private Map<String, String> queryFields = new HashMap<String, String>();
    /**
     * Keys are lower-cased by putHeader, so getHeader finds a value only when given a lower-case
     * name.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Names as sent, in order and with repeats kept; the map keeps only the last value for a
     * repeated name.
     */
    private ArrayList<String> headerNames = new ArrayList<String>();
    private String content;
    private String request;
    private boolean keepAlive;
    private String status;
    private String message;
    private String responseHeaders;
    private HTTPResource resource;
    /**
     * These three fields decide which of requestStop and sentResponse calls stop() on the
     * connection, and are read and written only under this request's lock.
     */
    private boolean stopping;
    private HTTPConnection stopConnection;
    private boolean responseSent;

    //***********************************************************************

    private Request(OutputStream outStr, InputStream inStr, Socket socket) {
      this.outStr = outStr;
      this.inStr = inStr;
      this.socket = socket;
    }

    //***********************************************************************

    /**
     *  Get the output stream.
     *
     *  @return the output stream
     */

    @Override
    public OutputStream getOutStr() {
      return outStr;
    }

    //***********************************************************************

    /**
     *  Get the input stream.
     *
     *  @return the input stream
     */

    @Override
    public InputStream getInStr() {
      return inStr;
    }

    //***********************************************************************

    /**
     *  Get the socket for the request.  The socket is null after
     *  setNoSocket has been called.
     *
     *  @return the socket
     */

    @Override
    public Socket getSocket() {
      return socket;
    }

    //***********************************************************************

    /**
     *  Set the socket to null.
     */

    @Override
    public void setNoSocket() {
      socket = null;
    }

    //***********************************************************************

    /**
     *  Get the HTTP method: "GET", "HEAD", "PUT" or "POST".
     *
     *  @return the method
     */

    @Override
    public String getMethod() {
      return method;
    }

    //***********************************************************************

    private void setMethod(String method) {
      this.method = method;
    }

    //***********************************************************************

    /**
     * Get the path value
     *
     *  @return the path value
     */

    @Override
    public String getPath() {
      return path;
    }

    //***********************************************************************

    private void setPath(String path) {
      this.path = path;
    }

    //***********************************************************************

    /**
     *  Get the entire query value
     *
     *  @return the query value
     */

    @Override
    public String getQuery() {
      return query;
    }

    //***********************************************************************

    private void setQuery(String query) {
      this.query = query;
    }

    //***********************************************************************

    /**
     *  Get the query fields
     *
     *  @return the query fields
     */

    @Override
    public Map<String, String> getQueryFields() {
      return queryFields;
    }

    //***********************************************************************

    private void putQueryField(String name, String value) {
      queryFields.put(name, value);
    }

    //***********************************************************************

    /**
     *  Get the value of the given header name.  Returns null if not found.
     *
     *  @param name   the header name
     *  @return the value of the header
     */

    @Override
    public String getHeader(String name) {
      // Looks up the name exactly as given; the stored keys are lower case.
      return headers.get(name);
    }

    //***********************************************************************

    private void putHeader(String name, String value) {
      // The name goes into the list in its original case and into the map in lower case; a
      // repeated name replaces the earlier value in the map.
      headerNames.add(name);
      headers.put(name.toLowerCase(), value);
    }

    //***********************************************************************

    /**
     *  Get the header names
     *
     *  @return the header names
     */

    @Override
    public ArrayList<String> getHeaderNames() {
      return headerNames;
    }

    //***********************************************************************

    /**
     *  Get the content
     *
     *  @return the content
     */

    @Override
    public String getContent() {
      return content;
    }

    //***********************************************************************

    private void setContent(String content) {
      this.content = content;
    }

    //***********************************************************************

    /**
     *  Get the request line
     *
     *  @return the request line
     */

    @Override
    public String getRequest() {
      return request;
    }

    //***********************************************************************

    private void setRequest(String request) {
      this.request = request;
    }

    //***********************************************************************

    /**
     *  Get the keep alive flag
     *
     *  @return the keep alive flag
     */

    @Override
    public boolean getKeepAlive() {
      return keepAlive;
    }

    //***********************************************************************

    /**
     *  Set the keep alive flag to false
     */

    @Override
    public void setNoKeepAlive() {
      keepAlive = false;
    }

    //***********************************************************************

    private void setKeepAlive(boolean keepAlive) {
      this.keepAlive = keepAlive;
    }

    //***********************************************************************

    /**
     *  Get the response status
     *
     *  @return the response status
     */

    @Override
    public String getStatus() {
      return status;
    }

    //***********************************************************************

    /**
     *  Set the response status
     *
     *  @param status the response status line ("HTTP/1.1 404 Not Found\r\n", etc.)
     */


    @Override
    public void setStatus(String status) {
      this.status = status;
    }

    //***********************************************************************

    /**
     *  Get the response message
     *
     *  @return the response message
     */

    @Override
    public String getMessage() {
      return message;
    }

    //***********************************************************************

    /**
     *  Set the response message
     *
     *  @param message the response message
     */

    @Override
    public void setMessage(String message) {
      this.message = message;
    }

    //***********************************************************************

    /**
     *  Get the response headers
     *
     *  @return the response headers
     */

    @Override
    public String getResponseHeaders() {
      return responseHeaders;
    }

    //***********************************************************************

    /**
     *  Set the response headers.
     *
     *  @param headers the response headers
     */

    @Override
    public void setResponseHeaders(String headers) {
      this.responseHeaders = headers;
    }

    //***********************************************************************

    /**
     *  Get the HTTP resource associated with the request.  This may be
     *  null if one is not provided.
     *
     *  @return the HTTP resource.
     */

    @Override
    public HTTPResource getResource() {
      return resource;
    }

    //***********************************************************************

    /**
     *  Set the HTTP resource associated with the request.
     *
     *  @param resource the HTTP resource.
     */

    @Override
    public void setResource(HTTPResource resource) {
      this.resource = resource;
    }

    //***********************************************************************

    /**
     *  Request a thread be stopped.
     */

    @Override
    public void requestStop(HTTPConnection stopConnection) {
      // If the response is not yet sent, the connection is saved and sentResponse stops it later;
      // otherwise it is stopped right away.
      synchronized (this) {
        stopping = true;
        if (!responseSent) {
          this.stopConnection = stopConnection;
          return;
        }
      }

      // Called outside the lock, so the connection's stop runs without this request's monitor
      // held.
      stopConnection.stop();
    }

    //***********************************************************************

    /**
     *  Return true if a thread should be stopped.
     *
     *  @return true if a thread should be stopped
     */

    @Override
    public synchronized boolean isStopping() {
      return stopping;
    }

    //***********************************************************************

    /**
     *  Set the response sent flag.
     */

    @Override
    public void sentResponse() {
      synchronized (this) {
        // With no stop pending, only the flag is recorded, and a later requestStop stops the
        // connection at once. Whichever of the two methods runs second performs the stop.
        if (stopConnection == null) {
          responseSent = true;
          return;
        }
      }

      stopConnection.stop();
    }
  }

}

package org.midaza.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;

import org.midaza.Log;

/**
 * Fetches targetURLPrefix plus the request path and streams the body back to the client as
 * application/octet-stream. Each instance serves one request at a time.
 */
public class ProxyRequestHandler implements HTTPRequestHandler
{
    private HTTPContext http;
    private String targetURLPrefix;
    private String userAgent;
    private Log log;
    private HTTPRequest httpRequest;

    // writing indicates that data is being read from the proxied URL and written to
    // the client's connection. closeSocket may be called while this is true from another thread
    private volatile boolean writing;

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new ProxyRequestHandler
     */
    public ProxyRequestHandler(HTTPContext http, String targetURLPrefix, String userAgent, Log log)
    {
        this.http = http;
        this.targetURLPrefix = targetURLPrefix;
        this.userAgent = userAgent;
        this.log = log;
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * processRequest is not reentrant
     */
    public void processRequest(HTTPRequest httpRequest) throws IOException
    {
        // A non-null field means a request is still in progress, so a second call is refused with
        // 403. The outer finally clears the field on every exit.
        if(this.httpRequest!=null)
        {
            http.errorResponse(httpRequest, "HTTP/1.1 403 Forbidden\r\n", "Multiple requests not allowed"); return;
        }

        try
        {
            // This is set inside the outer try so that every early error return below still clears
            // it.
            this.httpRequest = httpRequest;

            // The path is appended as is, so the prefix must already hold the scheme, host and any
            // base path.
            String urlString = targetURLPrefix + httpRequest.getPath();
            URL url;
            try
            {
                // Any parse failure, including a URI that is not absolute, is reported to the
                // client as 404.
                url = new URI(urlString).toURL();
            }
            catch(Exception e)
            {
                http.errorResponse(httpRequest, "HTTP/1.1 404 Not Found\r\n", "Incorrect URL specification"); return;
            }

            HttpURLConnection connection;
            int responseCode;

            try
            {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                // Connect and read are each bounded at 5000 ms. A timeout surfaces as an
                // IOException and becomes a 404.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                responseCode = connection.getResponseCode();
            }
            catch (IOException e)
            {
                log.debug("ProxyRequestHandler openConnection: " + e);
                http.errorResponse(httpRequest, "HTTP/1.1 404 Not Found\r\n", "URL resource not available"); return;
            }

            // Only 200 is forwarded. Any other code, including 206, is reported as 404.
            if(responseCode!=HttpURLConnection.HTTP_OK)
            {
                log.debug("ProxyRequestHandler: connection response code " + responseCode);
                connection.disconnect();
                http.errorResponse(httpRequest, "HTTP/1.1 404 Not Found\r\n", "URL resource not available"); return;
            }

            // A -1 value indicates that the content-length is not known
            int total = connection.getContentLength();

            log.debug("ProxyRequestHandler: resource length is " + total);

            // The Content-Length header must be exact before any body is sent. An unknown length
            // (-1) and an empty resource are both rejected.
            if(total<=0)
            {
                connection.disconnect();
                http.errorResponse(httpRequest, "HTTP/1.1 404 Not Found\r\n", "URL resource contains no data"); return;
            }

            InputStream in;

            try
            {
                in = connection.getInputStream();
            }
            catch(IOException e)
            {
                http.errorResponse(httpRequest, "HTTP/1.1 404 Not Found\r\n", "Unable to read data from URL resource");
                return;
            }

            try
            {
                in = new BufferedInputStream(in);

                String headers = HTTPContext.dateHeader()
                                 + "Content-Length: " + total + "\r\n"
                                 + "Content-Type: application/octet-stream" + "\r\n"
                                 + "Connection: " + (httpRequest.getKeepAlive() ? "keep-alive" : "close") + "\r\n";

                // we must not send any more data to the socket connection if the thread has been interrupted

                if(Thread.currentThread().isInterrupted())
                {
                    log.debug("ProxyRequestHandler: thread interrupted"); return;
                }

                // After this line no error response can be sent. A later failure only leaves the
                // body short.
                http.okResponse(httpRequest, "HTTP/1.1 200 OK\r\n", headers);

                // HEAD receives the real length but no body. The finally still closes the input
                // and marks the response sent.
                if("HEAD".equals(httpRequest.getMethod())) return;

                log.debug("ProxyRequestHandler: writing data: total=" + total + " from URL " + url);

                BufferedOutputStream socketStream = new BufferedOutputStream(httpRequest.getOutStr());

                final int bufferLength = 8000;

                byte[] buffer = new byte[bufferLength];
                long count = 0;

                while(count<total)
                {
                    // ensure that we do not read more bytes from the URL than are specified in the header
                    int length = count+buffer.length>total ? (int)(total-count) : buffer.length;

                    int len = in.read(buffer, 0, length);

                    // If the source ends early, the client gets fewer bytes than Content-Length
                    // promised. This is logged as an interrupted download.
                    if(len==-1) break;

                    // the flag is set under the same lock as closeSocket, which may be called from another
                    // thread in order to force a socket close prior to the client's data receive completion.

                    synchronized(this)
                    {
                        writing = true;
                    }

                    // Only chunks that start below 240000 bytes are traced, which is about the
                    // first 30 full buffers.
                    if(count<240000) log.trace("writing " + len + " bytes: total=" + total);

                    // This write can block on a slow client. If closeSocket runs while writing is
                    // true, the socket is reset and this write throws.
                    socketStream.write(buffer, 0, len);

                    writing = false;

                    count += len;
                }

                // The final partial buffer stays in the BufferedOutputStream unless it is flushed
                // here.
                socketStream.flush();

                if(count==total)
                {
                    log.debug("ProxyRequestHandler: completed writing " + total + " bytes from URL " + url);
                }
                else
                {
                    log.debug("ProxyRequestHandler: download interrupted after " + count + " bytes from URL " + url);
                }
            }
            finally
            {
                writing = false;
                try{ in.close(); }catch(IOException e){}
                // This runs on every path after the input stream is obtained, including HEAD, an
                // interrupted thread and a truncated transfer.
                httpRequest.sentResponse();
            }
        }
        finally
        {
            this.httpRequest = null;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * This is synchronized with processRequest to enable the socket to be closed
     * immediately if writing to the client's socket connection is in progress
     */
    public synchronized void closeSocket(HTTPRequest httpRequest)
    {
        Socket socket = httpRequest.getSocket();

        try
        {
            if(writing)
            {
                // normal close will attempt to send outstanding data -
                // we want to close as quickly as possible so we set the linger timeout to zero
                log.debug("ProxyRequestHandler: forced socket close: " + socket);
                // A linger time of zero makes close discard unsent data and reset the connection
                // instead of waiting for delivery.
                socket.setSoLinger(true, 0);
            }
            else log.debug("ProxyRequestHandler: closing " + socket);

            socket.close();
        }
        catch(IOException e)
        {
            log.debug("ProxyRequestHandler: socket close exception: " + e);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
}

//---------------------------------------------------------------------------------------------------------------------

// EOF

/*
 * Serves files from named context directories over HTTP, including picture data taken from a file
 * at an offset and length, and streams transcoded to WAVE, DoP WAVE, L16 or L24 through a resource
 * factory. processRequest URL-decodes the path and maps its first segment to a context directory.
 * It rejects "." and ".." segments and absolute paths, then reads parameters from a special last
 * path segment and from query fields. It then picks a MIME type, builds a ServerResource, narrows
 * the byte window by offset, length and Range header, and writes headers and data. While a request
 * is being served, its resource is kept in a synchronized map so closeSocket can reach it.
 */
package com.lansalor;

import com.lansalor.reader.AudioResource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.lib.HTTPRequestHandler;

public class ServerRequestHandler implements HTTPRequestHandler
{
    private Server server;
    private Map<String, Path> contextDirs;
    private HTTPContext http;
    private ServerResourceFactory factory;
    private Log log;
    /**
     * Filled only between addResource and the finally block of processRequest; every access goes
     * through a synchronized helper because closeSocket reads it separately from the request being
     * served.
     */
    private Map<HTTPRequest, ServerResource> resources = new HashMap<>();

    public ServerRequestHandler(Server server, Map<String, Path> contextDirs,
                                HTTPContext http, ServerResourceFactory factory,
                                Log log)
    {
        this.server = server;
        this.contextDirs = contextDirs;
        this.http = http;
        this.factory = factory;
        this.log = log;
    }

    public void processRequest(HTTPRequest request) throws IOException
    {
        String request_name = http.urlDecode(request.getPath(), '%');
        int pos = request_name.lastIndexOf('/');
        // The last path segment may carry parameters rather than a file name; with no '/' it is
        // empty, so no parameter is found.
        String filename = ((pos != -1) ? request_name.substring(pos + 1) : "");
        String parameter = "";
        boolean picture = false, transcode = false;

        // "picture-..." names keep the whole segment as the parameter, while "$!..." names drop
        // the prefix; a "$!" segment followed by anything other than picture or transcode ends up
        // as an ordinary file name.
        if (filename.startsWith("picture-"))
            parameter = filename;
        if (filename.startsWith("$!"))
            parameter = filename.substring("$!".length());

        if (parameter.startsWith("picture"))
            picture = true;
        else if (parameter.startsWith("transcode"))
            transcode = true;
        else
            parameter = null;

        // pos still holds the last '/' found above.
        if (parameter != null)
            request_name = request_name.substring(0, pos);

        int escape_char = (request_name.startsWith("*/")) ? '*' : '%';
        String path_name =
                   (escape_char == '*') ? http.urlDecode(request_name.substring(2), '*') : request_name;
        pos = path_name.indexOf('/');

        // The text before the first '/' names the context; a path with no '/' or an unknown
        // context gets a 404.
        Path context_dir = (pos != -1) ? contextDirs.get(path_name.substring(0, pos)) : null;

        if (context_dir == null)
        {
            http.errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "Incorrect URL specification");
            return;
        }

        String full_path = path_name;
        // full_path keeps the context prefix for addFilePlayed, while path_name becomes relative
        // to the context directory.
        path_name = path_name.substring(pos + 1);

        // Checks each segment between slashes, so "a/../b" and "./x" are rejected; empty segments
        // from "//" pass.
        for (int i = 0; i < path_name.length(); )
        {
            int j = path_name.indexOf('/', i);

            if (j == -1)
                j = path_name.length();

            String name = path_name.substring(i, j);

            if ((name.equals("..")) || (name.equals(".")))
            {
                http.errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "Incorrect URL specification");
                return;
            }

            i = j + 1;
        }

        // Rejects relative paths that the platform still treats as absolute.
        if ((new File(path_name)).isAbsolute())
        {
            http.errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "Incorrect URL specification");
            return;
        }

        String start_s = null, length_s = null, bits_s = null, rate_s = null;
        StringBuilder par = null;
        boolean unsync = false;

        // Query values are read as raw objects and cast to String where used.
        Map fields = request.getQueryFields();

        if (picture)
        {
            // For "picture-unsync-1024-2048.jpg", s becomes "-unsync-1024-2048.jpg", then
            // "-1024-2048.jpg" after the unsync marker. getFileParam then yields start "1024" and
            // length "2048" and leaves ".jpg" for the MIME lookup.
            String s = parameter.substring("picture".length());

            if (s.startsWith("-unsync"))
            {
                unsync = true;
                s = s.substring("-unsync".length());
            }

            if (fields.containsKey("unsync"))
                unsync = "true".equals(fields.get("unsync"));

            par = new StringBuilder(s);
            start_s = getFileParam(par);

            if (fields.containsKey("offset"))
                start_s = (String)fields.get("offset");

            length_s = getFileParam(par);

            if (fields.containsKey("length"))
                length_s = (String)fields.get("length");
        }
        else if (transcode)
        {
            // For "transcode-24,96000-audio,wav", the first token "24,96000" splits into bits_s
            // "24" and rate_s "96000". The remaining "-audio,wav" is left for the MIME type.
            String s = parameter.substring("transcode".length());
            String bits = null;

            par = new StringBuilder(s);
            bits = getFileParam(par);

            if (bits != null)
            {
                int offset = bits.indexOf(',');

                if (offset >= 0)
                {
                    rate_s = bits.substring(offset + 1);
                    bits = bits.substring(0, offset);
                }

                bits_s = bits;
            }

            if (fields.containsKey("bits"))
                bits_s = (String)fields.get("bits");

            if (fields.containsKey("rate"))
                rate_s = (String)fields.get("rate");
        }

        // offset and length query fields apply to every request, not only pictures, and override
        // values taken from the file name.
        if (fields.containsKey("offset"))
            start_s = (String)fields.get("offset");

        if (fields.containsKey("length"))
            length_s = (String)fields.get("length");

        MIMEType mime_type = null, stream_type = null;
        String mime_type_value = null;
        // A name ending in a dot yields no extension; the lower-casing lets ".FLAC" match.
        pos = path_name.lastIndexOf('.');

        if ((pos != -1) && (pos < path_name.length() - 1))
            mime_type = getMimeType(path_name.substring(pos).toLowerCase());

        // The MIME value comes from the type query field if present, otherwise from the parameter
        // text, otherwise from the file extension.
        if (fields.containsKey("type"))
        {
            mime_type_value = (escape_char == '*') ?
                                http.urlDecode((String)fields.get("type"), '*') : (String)fields.get("type");
        }
        else if (par != null)
        {
            mime_type_value = getFileParam(par);

            if (mime_type_value != null)
            {
                if (escape_char == '*')
                    mime_type_value = http.urlDecode(mime_type_value, '*');

                // A comma stands in for the slash, which would otherwise split the path, so
                // "audio,wav" becomes "audio/wav".
                int offset = mime_type_value.indexOf(',');

                if (offset != -1)
                {
                    String head = mime_type_value.substring(0, offset);
                    String tail = mime_type_value.substring(offset + 1);

                    mime_type_value = head + "/" + tail;
                }
            }
            else if ((par.length() > 0) && (par.charAt(0) == '.'))
                mime_type_value = getContentMimeType(par.toString());
        }
        else
            mime_type_value = (mime_type != null) ? server.getMimeTypeValue(mime_type) : null;

        if (mime_type_value == null)
            mime_type_value = "application/octet-stream";

        // the value goes into a response header, so line breaks must not get through
        mime_type_value = mime_type_value.replace("\r", "").replace("\n", "");

        ServerResource resource;

        int sample_rate = 0;

        // An interrupted thread leaves without sending any response.
        if (Thread.currentThread().isInterrupted())
        {
            log.debug("ServerRequestHandler: thread interrupted");

            return;
        }

        Path file_path;

        try
        {
            // A path the server refuses to create is treated the same as a missing file.
            file_path = server.createPath(context_dir, path_name);
        }
        catch (Server.CreatePathException ex)
        {
            file_path = null;
        }

        if ((file_path == null) || (!Files.isRegularFile(file_path)) || (server.isHiddenFile(file_path)))
        {
            http.errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "Requested resource not found");

            return;
        }

        String method = request.getMethod();
        String s;

        // Only GET requests for non-image, non-PDF types are recorded as played, so HEAD requests
        // and cover art are not counted.
        if ((("GET").equals(method)) &&
            (!"image/jpeg".equals(mime_type_value)) &&
            (!"image/png".equals(mime_type_value)) && (!"image/gif".equals(mime_type_value)) &&
            (!"image/bmp".equals(mime_type_value)) && (!"application/pdf".equals(mime_type_value)))
            server.addFilePlayed(full_path);

        if (transcode)
        {
            int bits = 0;

            // The stream type follows the requested MIME value. "dop" selects DOPWAV, and bits
            // stays 0 when bits_s is not 16, 24 or 32. Any other MIME value leaves stream_type
            // null, which ends in the 404 below.
            if (MIMEType.WAVE.value().equals(mime_type_value))
            {
                if (("dop").equals(bits_s))
                    stream_type = MIMEType.DOPWAV;
                else
                {
                    stream_type = MIMEType.WAVE;

                    if ("32".equals(bits_s))
                        bits = 32;
                    else if ("24".equals(bits_s))
                        bits = 24;
                    else if ("16".equals(bits_s))
                        bits = 16;
                }
            }
            else if (MIMEType.L16.value().equals(mime_type_value))
            {
                stream_type = MIMEType.L16;
                bits = 16;
            }
            else if (MIMEType.L24.value().equals(mime_type_value))
            {
                stream_type = MIMEType.L24;
                bits = 24;
            }

            // A FLAC source with an empty rate (as from "transcode-24,") gets -1; other cases pass
            // rate_s to Server.getSampleRateValue.
            if ((MIMEType.FLAC == mime_type) && ("".equals(rate_s)))
                sample_rate = -1;
            else
                sample_rate = Server.getSampleRateValue(rate_s);

            resource = null;

            if (stream_type != null)
            {
                log.debug("ServerRequestHandler: " + "factory=" + factory +
                          " resourcePath=" + file_path +
                          " relativePath=" + path_name +
                          " fileMimeType=" + mime_type +
                          " streamMimeType=" + stream_type +
                          " streamSampleBits=" + bits +
                          " streamSampleRate=" + sample_rate);

                if (factory != null)
                {
                    // fall back to the older createResource signatures if the factory lacks the newer ones
                    try {
                        resource = factory.createResource(file_path, path_name, mime_type, stream_type, bits,
                                                          sample_rate, log);
                    }
                    catch (AbstractMethodError ex)
                    {
                        try
                        {
                            resource = factory.createResource(file_path, path_name, mime_type, stream_type, bits, log);
                        }
                        catch (AbstractMethodError ex1)
                        {
                            resource = factory.createResource(file_path.toFile(), path_name, mime_type, stream_type, bits, 
                                                              log);
                        }
                    }
                }
            }

            if (resource == null)
            {
                http.errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "Unable to transcode requested resource");

                return;
            }
        }
        else
        {
            // Requests that are not transcoded read the file directly, with the picture and unsync
            // flags and the server's flow factor.
            resource = new FileResource(file_path, path_name, mime_type, picture, unsync, log, server.getFlowFactor());
        }

        if (Thread.currentThread().isInterrupted())
        {
            log.debug("ServerRequestHandler: thread interrupted");

            return;
        }

        try
        {
            // Registered before anything can fail, so the finally block always closes and
            // unregisters it, including on the early returns below.
            addResource(request, resource);

            long resource_length = resource.getLength();

            if (resource_length == -1L)
            {
                http.errorResponse(request, "HTTP/1.1 404 Not Found\r\n",
                                   "Unable to compute length of requested resource");

                return;
            }

            long start = 0L;

            if (start_s != null)
            {
                try
                {
                    // Offsets that fail to parse give 400; values at or past the resource length
                    // give 404.
                    start = Long.parseLong(start_s);
                }
                catch (NumberFormatException ex)
                {
                    http.errorResponse(request, "HTTP/1.1 400 Bad Request\r\n",
                                       "Incorrect number format for picture offset");

                    return;
                }

                if (start >= resource_length)
                {
                    http.errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "Incorrect value for picture offset");

                    return;
                }
            }

            long end = resource_length - 1L;

            if (length_s != null)
            {
                // end is inclusive: offset 1024 with length 2048 gives end 3071, which must be
                // below resource_length.
                try { end = Long.parseLong(length_s) + start - 1L; }
                catch (NumberFormatException ex)
                {
                    http.errorResponse(request, "HTTP/1.1 400 Bad Request\r\n",
                                       "Incorrect number format for picture length");

                    return;
                }

                if (end >= resource_length)
                {
                    http.errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "Incorrect value for picture length");

                    return;
                }
            }

            // Size of the selected window; Range values below are relative to it.
            long length = end + 1L - start;
            String range = request.getHeader("range");

            if (range != null)
            {
                if (!range.startsWith("bytes="))
                {
                    http.errorResponse(request, "HTTP/1.1 403 Forbidden\r\n",
                                       "Unsupported format for range header");

                    return;
                }

                range = range.substring("bytes=".length());

                // range_length actually holds the inclusive last index within the window.
                // "bytes=-500" starts 500 bytes before the window's end, "bytes=100-" keeps the
                // end, and "bytes=100-199" with a 1000-byte window at start 0 gives start 100 and
                // end 999-(999-199)=199. Unparsable numbers set error, which skips the adjustment.
                int offset = range.indexOf('-');
                boolean error = false;
                long range_start = 0L, range_length = length - 1;

                if (offset == -1)
                    error = true;
                else if (offset == 0)
                {
                    s = range.substring(1);

                    long range_suffix = -1L;

                    try { range_suffix = Long.parseLong(s); } catch (NumberFormatException ex) {}

                    if (range_suffix < 0L)
                        error = true;
                    else
                        range_start = length - range_suffix;
                }
                else
                {
                    s = range.substring(0, offset);

                    long val = -1L;

                    try { val = Long.parseLong(s); } catch (NumberFormatException ex) {}

                    if (val < 0L)
                        error = true;
                    else
                    {
                        range_start = val;

                        if (offset < range.length() - 1)
                        {
                            s = range.substring(offset + 1);
                            val = -1L;

                            try { val = Long.parseLong(s); } catch (NumberFormatException ex) {}

                            if (val >= range_start)
                                range_length = val;
                            else
                                error = true;
                        }
                    }
                }

                if (!error)
                {
                    // A start beyond the window gets 416, with the window size in the
                    // Content-Range header.
                    if (range_start >= length)
                    {
                        http.errorResponse(request, "HTTP/1.1 416 Requested Range Not Satisfiable\r\n",
                                           "Incorrect value for range start",
                                           "Content-Range: bytes */" + length + "\r\n");

                        return;
                    }

                    if (range_start > 0L)
                        start += range_start;

                    if (range_length < length - 1L)
                        end -= length - 1L - range_length;
                }
            }

            if (Thread.currentThread().isInterrupted())
            {
                log.debug("ServerRequestHandler: thread interrupted");

                return;
            }

            // The resource is positioned at the final start offset, which includes both the
            // picture offset and the Range start.
            if (!resource.open(start))
            {
                http.errorResponse(request, "HTTP/1.1 404 Not Found\r\n",
                                   "Unable to read data from requested resource");

                return;
            }

            String message = "HTTP/1.1 200 OK\r\n";
            String headers = "";

            // Content-Range reports the adjusted start and end against the full resource length,
            // not against the window.
            if ((range != null) && (!("HEAD").equals(method)))
            {
                message = "HTTP/1.1 206 Partial Content\r\n";
                headers = headers + "Content-Range: bytes " + start + "-" + end + "/" + resource_length + "\r\n";
            }

            headers = headers + "Accept-Ranges: bytes\r\n";

            String audio_mime_type;

            // L16 and L24 content types carry rate and channel parameters. A positive requested
            // sample rate wins over the rate reported by the audio resource.
            if (("audio/L16".equals(mime_type_value)) || ("audio/L24".equals(mime_type_value)))
            {
                AudioResource audio = null;

                try
                {
                    audio = resource.getAudioResource();
                }
                catch (AbstractMethodError ex)
                {
                    Method get_audio = null;

                    try
                    {
                        get_audio = resource.getClass().getMethod("getAudioResource");
                    }
                    catch (NoSuchMethodException ex1) {}

                    if (get_audio != null)
                    {
                        try
                        {
                            audio = (AudioResource)get_audio.invoke(resource);
                        }
                        catch (IllegalAccessException ex1)
                        {
                            http.errorResponse(request, "HTTP/1.1 500 Internal Server Error\r\n",
                                               "getAudioResource method not accessible");

                            return;
                        }
                        catch (InvocationTargetException ex1)
                        {
                            log.reportErrorEx("getAudioResource invocation exception", ex1);

                            http.errorResponse(request, "HTTP/1.1 500 Internal Server Error\r\n",
                                               "getAudioResource invocation exception");

                            return;
                        }
                    }
                    else
                    {
                        http.errorResponse(request, "HTTP/1.1 500 Internal Server Error\r\n",
                                           "getAudioResource method not found");

                        return;
                    }
                }

                int rate = (sample_rate > 0) ? sample_rate : audio.getSampleRate();

                audio_mime_type = mime_type_value + ";rate=" + rate + ";channels=" + audio.getChannels();
            }
            else
                audio_mime_type = mime_type_value;

            headers = headers + http.dateHeader();
            // For bytes 100 through 199 this gives a Content-Length of 100.
            headers = headers + "Content-Length: " + (end + 1L - start) + "\r\n";
            headers = headers + "Content-Type: " + audio_mime_type + "\r\n";
            headers = headers + "Connection: " + (request.getKeepAlive() ? "keep-alive" : "close") + "\r\n";

            try
            {
                // The Last-Modified header is added only for a positive time; a read failure
                // simply omits it.
                long last_modified = Files.getLastModifiedTime(file_path).toMillis();

                if (last_modified > 0L)
                    headers = headers + http.lastModifiedHeader(last_modified);
            }
            catch (IOException ex) {}

            // DLNA clients that ask with "1" get a contentFeatures header, whose profile is "MP3"
            // for audio/mpeg and empty otherwise.
            if ("1".equals(request.getHeader("getcontentfeatures.dlna.org")))
            {
                s = "";

                if ("audio/mpeg".equals(mime_type_value))
                    s = s + "MP3";

                headers = headers + "contentFeatures.dlna.org: DLNA.ORG_PN=" + s + ";DLNA.ORG_OP=01\r\n";
            }

            // The requested DLNA transfer mode is echoed back unchanged.
            s = request.getHeader("transfermode.dlna.org");
            if (s != null)
                headers = headers + "transferMode.dlna.org: " + s + "\r\n";

            if (("HEAD").equals(method))
            {
                try
                {
                    // HEAD sends the status line and headers only; sentResponse runs even if
                    // sending throws.
                    http.okResponse(request, message, headers);
                }
                finally
                {
                    request.sentResponse();
                }
            }
            else
            {
                long count = end + 1L - start;

                if (Thread.currentThread().isInterrupted())
                    log.debug("ServerRequestHandler: thread interrupted");
                else
                    resource.writeData(request, http, message, headers, count);
            }
        }
        finally
        {
            // Runs after every path that reached addResource, so the resource is closed and
            // removed from the map before the server info is refreshed.
            resource.close();
            removeResource(request);
            server.updateResourceInfo("resource request");
        }
    }

    public void closeSocket(HTTPRequest request)
    {
        // While a request is being served, closing goes through its resource; otherwise the
        // request's socket is closed directly and close errors are only logged.
        ServerResource resource = getResource(request);

        if (resource != null)
            resource.closeSocket();
        else
        {
            Socket socket = request.getSocket();

            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ex)
                {
                     log.debug("ServerRequestHandler: socket close exception: " + ex);
                }
            }
        }
    }

    private synchronized void addResource(HTTPRequest request, ServerResource resource)
    {
        resources.put(request, resource);
    }

    private synchronized void removeResource(HTTPRequest request)
    {
        resources.remove(request);
    }

    private synchronized ServerResource getResource(HTTPRequest request)
    {
        return resources.get(request);
    }

    /**
     * Consumes one "-value" token from the front of the builder and returns the value. The value
     * ends at the next '-', else at the next '.', else at the end. The delimiter is left in the
     * builder for the next call. Returns null and consumes nothing when the text does not start
     * with '-'.
     */
    private String getFileParam(StringBuilder request)
    {
        String parameter = null;

        if ((request.length() > 0) && (request.charAt(0) == '-'))
        {
            int end = request.indexOf("-", 1);

            if (end != -1)
            {
                parameter = request.substring(1, end);
                request.delete(0, end);
            }
            else
            {
                end = request.indexOf(".", 1);

                if (end != -1)
                {
                    parameter = request.substring(1, end);
                    request.delete(0, end);
                }
                else
                {
                    parameter = request.substring(1);
                    request.setLength(0);
                }
            }
        }

        return parameter;
    }

    /**
     * Maps an extension that includes its dot, such as ".mp3", to a MIMEType, and returns null for
     * unknown extensions.
     */
    private MIMEType getMimeType(String ext)
    {
        MIMEType mime_type = null;

        if (".flac".equals(ext))
            mime_type = MIMEType.FLAC;
        else if ((".mp4".equals(ext)) || (".m4a".equals(ext)) || (".m4b".equals(ext)))
            mime_type = MIMEType.MP4;
        else if (".mp3".equals(ext))
            mime_type = MIMEType.MPEG;
        else if ((".aif".equals(ext)) || (".aiff".equals(ext)))
            mime_type = MIMEType.AIFF;
        else if (".wav".equals(ext))
            mime_type = MIMEType.WAVE;
        else if (".L16".equalsIgnoreCase(ext))
            mime_type = MIMEType.L16;
        else if (".L24".equalsIgnoreCase(ext))
            mime_type = MIMEType.L24;
        else if (".aac".equals(ext))
            mime_type = MIMEType.AAC;
        else if (".dff".equals(ext))
            mime_type = MIMEType.DFF;
        else if (".dsf".equals(ext))
            mime_type = MIMEType.DSF;
        else if (".ogg".equals(ext))
            mime_type = MIMEType.OGG;
        else if (".bmp".equals(ext))
            mime_type = MIMEType.BMP;
        else if (".gif".equals(ext))
            mime_type = MIMEType.GIF;
        else if (".jpg".equals(ext))
            mime_type = MIMEType.JPEG;
        else if (".png".equals(ext))
            mime_type = MIMEType.PNG;
        else if (".pdf".equals(ext))
            mime_type = MIMEType.PDF;

        return mime_type;
    }

    /**
     * Turns an extension into its MIME value string through the server, or null when the extension
     * is unknown.
     */
    private String getContentMimeType(String ext)
    {
        MIMEType mime_type = getMimeType(ext);

        if (mime_type != null)
            return server.getMimeTypeValue(mime_type);
        else
            return null;
    }
}

/*
 * Contract for a servable resource: the request handler reads its length, opens it at a start
 * offset, writes count bytes with the response, then closes it.
 */
package com.lansalor;

import com.lansalor.reader.AudioResource;

import java.io.IOException;

import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;

public interface ServerResource
{
    long getLength();

    boolean open(long position);

    void close();

    void closeSocket();

    void writeData(HTTPRequest request, HTTPContext http, String message, String headers, long count)
             throws IOException;

    AudioResource getAudioResource();
}

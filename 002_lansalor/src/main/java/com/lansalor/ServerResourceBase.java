/*
 * Abstract base for server resources. It holds the shared log, the input stream being read and the
 * HTTP request whose socket carries the data. Subclasses supply the length, opening, data writing
 * and the audio resource. close releases the stream, and closeSocket shuts the connection,
 * aborting it if a write is still in progress.
 */
package com.lansalor;

import com.lansalor.reader.AudioResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.midaza.Log;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;

public abstract class ServerResourceBase implements ServerResource
{
  protected Log log;
  protected InputStream inStr;
  /**
   * Volatile, so a change made by a writing thread is seen by another thread calling closeSocket.
   */
  protected volatile boolean writing; 
  protected HTTPRequest httpRequest; // to manage the socket
 

  public ServerResourceBase(Log log)
  {
    this.log = log;
  }


  @Override
  public abstract long getLength();
  @Override
  public abstract boolean open(long howto);
  

  @Override
  public void close()
  {
    log.debug("ServerResourceBase: close");
    if(inStr != null)
    {
      try
      {
        inStr.close();
      }
      catch (IOException e)
      { }
      // Cleared even when close failed, so a repeated close does nothing.
      inStr = null;
    }
  }

  
  @Override
  public synchronized void closeSocket()
  {
    if (httpRequest != null)
    {
      Socket sock = httpRequest.getSocket();
      try
      {
        // force close while writing
        if (writing)
        {
          log.debug("ServerResourceBase: forced socket close: " + sock);
          // SO_LINGER enabled with 0 makes close reset the connection at once, discarding unsent
          // data instead of waiting on a blocked write.
          sock.setSoLinger(true, 0); // timeout must be 0
        }
        else
          log.debug("ServerResourceBase: closing " + sock);
        sock.close();
      }
      catch (IOException e)
      {
        log.debug("ServerResourceBase: socket close exception: " + e);
      }
      // Cleared so later calls skip the close; synchronized keeps two callers from closing the
      // same socket concurrently.
      httpRequest = null;
    }
  }
  


  @Override
  public abstract void writeData(
    HTTPRequest request, HTTPContext context, final String httpHeader, 
    String httpCallID, long itemID
  ) throws IOException;
  
  
  @Override
  public abstract AudioResource getAudioResource(); 
}

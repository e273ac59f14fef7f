/*
 * Read-only accessors for a stream's URL, MIME type, duration and transcode bits.
 */
package com.lansalor;

import org.midaza.MIMEType;

/*
 * provides stream-specific data
 */
public interface ServerStreamData
{
  public String getURL();
  
  
  public MIMEType getMIMEType();
  
  
  public int getDuration();
  
  
  public int getTranscodeBits();
}

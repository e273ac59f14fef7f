package com.lansalor;

import java.util.ArrayList;

import org.midaza.MIMEType;

/**
 * Stream info and stream data come back by filling caller-supplied lists, not as return values.
 */
public interface ServerURLFactory
{
/*
 * retrieves transcode targets for the given source
 */
  public String getTranscodeTargets(
    String tableID, int sourceType, int bitrate, int duration
  ); 
  
  
/*
 * fills target names and mimeTypes for the given stream
 */
  public void getStreamInfo(
    String store_lang, String code, String stream, String mime, String ext, 
    ArrayList<String> names, ArrayList<MIMEType> mimeTypes
  );


/*
 * get streamID for url
 */
  public String getStreamID(String url);
  

 // fills streams
  public void getStreamData(String store_lang, String stream, String mimeType, String ext,
                            String urlContext, ArrayList<ServerStreamData> streams);
  
  /**
   * Sets the callback to be told when a stream has been played.
   */
  public void setStreamCallback(ServerStreamCallback streamCallback);
}

/*
 * Declares three ways to build a ServerResource from a Path or File, an id, source and target MIME
 * types and a target bit rate; only one also takes a duration.
 */
package com.lansalor;

import java.io.File;
import java.nio.file.Path;

import org.midaza.Log;
import org.midaza.MIMEType;

public interface ServerResourceFactory
{
  ServerResource createResource(
    Path path, 
    String id, 
    MIMEType sourceType, MIMEType targetType, int targetBitRate, 
    int duration, Log log
  );
  ServerResource createResource(
    File file, String id, 
    MIMEType sourceType, MIMEType targetType, int targetBitRate, Log log
  );
  ServerResource createResource(
    Path path, String id, 
    MIMEType sourceType, MIMEType targetType, int targetBitRate, Log log
  );
}

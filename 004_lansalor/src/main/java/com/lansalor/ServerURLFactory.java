/*
 * Declares how URLs for served files and streams are built, and how suffixes and content types map
 * to MIME types.
 */
package com.lansalor;

import org.midaza.MIMEType;

public interface ServerURLFactory {
	public String createURL(String contextName, String directoryPath, String fileName, String MIMEType);
	public String createStreamURL(String contextName, String directoryPath, String fileName, String MIMEType, String streamMIMEType);
	public String getMIMEType(String suffix);
	public MIMEType getStreamMIMEType(String contentMIMEType, String streamMIMEType);
}

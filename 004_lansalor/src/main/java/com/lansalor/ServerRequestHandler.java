/*
 * Serves HTTP GET and HEAD requests for files under named context directories, optionally as a
 * picture slice or a transcoded audio stream. processRequest decodes the path, picks the context
 * directory from its first segment, and reads offset, length, sample bits and content type from
 * dash-separated name tokens or query fields. It then builds a ServerResource, applies the offset,
 * length and any byte range, and writes the headers and data. While a request is being served its
 * resource sits in a synchronized map, so closeSocket, called from another thread, can close that
 * resource's socket.
 */
package com.lansalor;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.lib.HTTPRequestHandler;

public class ServerRequestHandler implements HTTPRequestHandler {
	private Server server;
	private Map<String,File> contextDirs;
	private HTTPContext http;
	private ServerResourceFactory factory;
	private Log log;
	
	/**
	 * Keyed by request object identity as HTTPRequest defines it; filled only for the span of the
	 * try block in processRequest.
	 */
	private Map<HTTPRequest,ServerResource> resources = new HashMap<HTTPRequest,ServerResource>();

	public ServerRequestHandler(Server server, Map<String,File> contextDirs, HTTPContext http, ServerResourceFactory factory, Log log) {
		super();
		this.server = server;
		this.contextDirs = contextDirs;
		this.http = http;
		this.factory = factory;
		this.log = log;
	}
	
	public void processRequest(HTTPRequest request) throws IOException {
		boolean picture = false,
				transcode = false;
		String d = HTTPContext.urlDecode(request.getPath(),'%');
		
		int n = d.lastIndexOf('/');
		String f = null;
		if(n != -1)
			f = d.substring(n+1);
		else
			f = "";
		String name = f;
		// A bare name counts only when it starts with "picture-"; the "$!" prefix lets any name
		// through, and it is the only way to reach the transcode branch.
		f = name.startsWith("picture-") ? name : "";
		if(name.startsWith("$!"))
			f = name.substring(2);
		
		if(f.startsWith("picture")) {
			picture = true;
		}
		else if(f.startsWith("transcode")) {
			transcode = true;
		}
		else
			f = null;
		
		StringBuilder urlPath = null;
		// A special name is the last segment, so it is cut off and only the directory path stays;
		// otherwise the whole path names the file.
		if(f != null)
			urlPath = new StringBuilder(d.substring(0, n));
		else
			urlPath = new StringBuilder(d);

		char type = '%';
		if(urlPath.toString().startsWith("*/")) {
			type = '*';
			d = urlPath.substring(2);
			urlPath = new StringBuilder(HTTPContext.urlDecode(d,'*'));
		}
		
		int m = urlPath.indexOf("/");
		String contextDirName = null;
		File dir = null;
		String longPath;
		
		if(m != -1) {
			contextDirName = urlPath.substring(0,m);
			dir = contextDirs.get(contextDirName);
		}
		
		// A path with no '/' after the context name, or an unknown context name, gets a 404.
		if(dir == null) {
			http.errorResponse(request,
					"HTTP/1.1 404 Not Found\r\n",
					"Incorrect URL specification");
			return;
		}
			
		d = urlPath.substring(m+1);

		// Reject "." and ".." path segments
		longPath = d;
		int a,b;
		// Walks each '/'-separated segment of the relative path so that none can step out of the
		// context directory.
		for(a=0; a<longPath.length();) {
			b = longPath.indexOf('/',a);
			if(b == -1)
				b = longPath.length();
			String p = longPath.substring(a, b);
			if("..".equals(p) || ".".equals(p)) {
				http.errorResponse(request,
						"HTTP/1.1 404 Not Found\r\n",
						"Incorrect URL specification");
				return;
			}
			a = b + 1;
		}
		
		File absolutePath = new File(longPath);
		if(absolutePath.isAbsolute()) {
			http.errorResponse(request,
					"HTTP/1.1 404 Not Found\r\n",
					"Incorrect URL specification");
			return;
		}
		
		boolean unsync = false;
		String offset = null,
				length = null;
		String streamSampleBits = null;
		StringBuilder fileIn = null;

		StringBuilder parameters;
		Map<String,String> query = request.getQueryFields();
		
		if(picture) {
			// Drops the 7 characters of "picture", e.g. "picture-10-20.jpg" leaves "-10-20.jpg",
			// which getFileParam then splits into offset "10", length "20" and ".jpg".
			parameters = new StringBuilder(f.substring(7));
			if(parameters.toString().startsWith("-unsync")) {
				// Removes the 7 characters of "-unsync" so the next token starts at its dash.
				unsync = true;
				parameters.delete(0, 7);
			}
			
			if(query.containsKey("unsync"))
				unsync = "true".equals(query.get("unsync"));
			
			fileIn = new StringBuilder(parameters.toString());
			
			offset = getFileParam(fileIn);
			if(query.containsKey("offset"))
				offset = query.get("offset");
			
			length = getFileParam(fileIn);
			if(query.containsKey("length"))
				length = query.get("length");
		}
		else {
			

			if(transcode) {
				String transcodeParams = f.substring(9);
				fileIn = new StringBuilder(transcodeParams);
				streamSampleBits = getFileParam(fileIn);
				if(query.containsKey("bits")) 
					streamSampleBits = query.get("bits");
			}
			
			if(query.containsKey("offset"))
				offset = query.get("offset");
			if(query.containsKey("length"))
				length = query.get("length");
		}

		MIMEType fileMIMEType = null;
		String contentMIMEType = null;
		
		n = longPath.lastIndexOf('.');
		// Requires at least one character after the dot; the suffix is lowercased before lookup.
		if(n != -1 && n < longPath.length()-1) {
			String suffix = longPath.substring(n).toLowerCase();
			fileMIMEType = getMIMEType(suffix);
		}
		
		if(query.containsKey("type")) {
			contentMIMEType = query.get("type");
			if(type == '*')
				contentMIMEType = HTTPContext.urlDecode(contentMIMEType,'*');
		}
		else if(fileIn != null) {
			String ipath = getFileParam(fileIn);
			if(ipath != null) {
				ipath = type == '*' ? HTTPContext.urlDecode(ipath,'*') : ipath;
				contentMIMEType = ipath;
				// A comma stands for the slash, e.g. "audio,L16" becomes "audio/L16".
				n = contentMIMEType.indexOf(',');
				if(n != -1)
					contentMIMEType = contentMIMEType.substring(0, n)+"/"+contentMIMEType.substring(n+1);
			}
			else if(fileIn.length() > 0 && fileIn.charAt(0) == '.')
				contentMIMEType = getContentMIMEType(fileIn.toString());
		}
		else {
			contentMIMEType = fileMIMEType != null ? fileMIMEType.value() : null;
		}
		
		if(contentMIMEType == null)
			contentMIMEType = "application/octet-stream";

		// An interrupted thread returns with no response at all.
		if(Thread.currentThread().isInterrupted()) {
			log.debug("ServerRequestHandler: thread interrupted");
			return;
		}
			
		// We can now open the resource
		File file = new File(dir,longPath);
		// Hidden files and directories are reported as not found.
		if(!file.isFile() || file.isHidden()) {
			http.errorResponse(request,
					"HTTP/1.1 404 Not Found\r\n",
					"Requested resource not found");
			return;
		}
		
		ServerResource sResource = null;
		if(transcode) {
			MIMEType streamMIMEType = null;
			int sampleBits = 0;
			// WAVE keeps the requested bits only when they are 16 or 24; otherwise sampleBits
			// stays 0 and is passed to the factory as is.
			if(MIMEType.WAVE.value().equals(contentMIMEType)) {
				streamMIMEType = MIMEType.WAVE;
				
				if("24".equals(streamSampleBits))
					sampleBits = 24;
				else if("16".equals(streamSampleBits))
					sampleBits = 16;
			}
			else if(MIMEType.L16.value().equals(contentMIMEType)) {
				streamMIMEType = MIMEType.L16;
				sampleBits = 16;
			}
			else if(MIMEType.L24.value().equals(contentMIMEType)) {
				streamMIMEType = MIMEType.L24;
				sampleBits = 24;
			}
			
			if(streamMIMEType != null) {
				log.debug("ServerRequestHandler: factory="+factory+" resourceFile="+file+" relativePath="+longPath+" fileMIMEType="+fileMIMEType+" streamMIMEType="+streamMIMEType+" streamSampleBits="+sampleBits);
				if(factory != null)
					sResource = factory.createResource(file, longPath, fileMIMEType, streamMIMEType, sampleBits, log);
			}
				
			// Covers types other than WAVE, L16 and L24, a missing factory and a factory that
			// returns null.
			if(sResource == null) {
				http.errorResponse(request,
						"HTTP/1.1 404 Not Found\r\n",
						"Unable to transcode requested resource");
				return;
			}
		}
		else
			sResource = new FileResource(file, longPath, unsync, log, server.isTestMode());
		
		if(Thread.currentThread().isInterrupted()) {
			log.debug("ServerRequestHandler: thread interrupted");
			return;
		}
		
		// Returns before this point leave no entry in resources; from here on the finally block
		// always closes and unregisters the resource.
		try {
			addResource(request,sResource);
			
			long len = sResource.getLength();
			// -1 signals that the resource cannot tell its length.
			if(len == -1) {
				http.errorResponse(request,
						"HTTP/1.1 404 Not Found\r\n",
						"Unable to compute length of requested resource");
				return;
			}
			
			long o = 0;
			if(offset != null) {
				try {
					o = new Long(offset).longValue();
				}
				catch(NumberFormatException e) {
					http.errorResponse(request,
							"HTTP/1.1 400 Bad Request\r\n",
							"Incorrect number format for picture offset");
					return;
				}
				if(o >= len) {
					http.errorResponse(request,
							"HTTP/1.1 404 Not Found\r\n",
							"Incorrect value for picture offset");
					return;
				}
			}
			
			long l = len - 1;
			if(length != null) {
				try { 
					// l is the last byte index included, e.g. offset 200, length 500 in a
					// 1000-byte file give l = 699 and len becomes 500.
					l = new Long(length).longValue() + o - 1;
				}
				catch(NumberFormatException e) {
					http.errorResponse(request,
							"HTTP/1.1 400 Bad Request\r\n",
							"Incorrect number format for picture length");
					return;
				}
				if(l >= len) {
					http.errorResponse(request,
							"HTTP/1.1 404 Not Found\r\n",
							"Incorrect value for picture length");
					return;
				}
			}
			long total = len;
			len = l+1-o;
			
			String opt = "";
			String range = request.getHeader("range");
			if(range != null) {
				if(!range.startsWith("bytes=")) {
					http.errorResponse(request,
							"HTTP/1.1 403 Forbidden\r\n",
							"Unsupported format for range header");
					return;
				}
				
				range = range.substring(6);
				
				n = range.indexOf('-');
				// s and e are relative to the offset/length window, not to the whole file.
				long s = 0, e = len-1;
				boolean errorFlag = false;
				if(n == -1)
					errorFlag = true;
				else if(n == 0) {
					// Suffix range: get the last bytes
					String r = range.substring(1);
					s = -1;
					try { 
						s = new Long(r).longValue();
					}
					catch(NumberFormatException ex) {
						errorFlag = true;
					}
					if(s < 0)
						errorFlag = true;
					else {
						// Suffix range: with len 1000, "bytes=-100" gives s = 900, so the last 100
						// bytes are sent.
						s = len - s;
					}
				}
				else {
					String r = range.substring(0,n);
					s = -1;
					try { 
						s = new Long(r).longValue();
					}
					catch(NumberFormatException ex) {
						errorFlag = true;
					}
					if(s < 0)
						errorFlag = true;
					if(n < range.length()-1) {
						String r2 = range.substring(n+1);
						e = -1;
						try { 
							e = new Long(r2).longValue();
						}
						catch(NumberFormatException ex) {
							errorFlag = true;
						}
						if(e < 0 || e < s)
							errorFlag = true;
					}
				}
				
				// A malformed range leaves o and l untouched, yet the response below is still 206
				// because range is non-null.
				if(!errorFlag) {
					if(s >= len) {
						http.errorResponse(request,
								"HTTP/1.1 416 Requested Range Not Satisfiable\r\n",
								"Incorrect value for range start", "Content-Range: bytes */"+len+"\r\n");
						return;
					}
					
					if(s > 0)
						o += s;
					
					// Pulls the end in, e.g. window 200..699 (len 500) and "bytes=0-99" give l =
					// 699 - 400 = 299, so 100 bytes are sent.
					if(e < len-1) {
						l -= len-1-e;
					}
				}
			}

			if(Thread.currentThread().isInterrupted()) {
				log.debug("ServerRequestHandler: thread interrupted");
				return;
			}
			
			if(!sResource.open(o)) {
				http.errorResponse(request,
						"HTTP/1.1 404 Not Found\r\n",
						"Unable to read data from requested resource");
				return;
			}

			String m2 = request.getMethod();
			String resp = null;
			
			// HEAD always answers 200 without Content-Range, even when a range was asked for.
			if(range != null && !"HEAD".equals(m2)) {
				resp = "HTTP/1.1 206 Partial Content\r\n";
				opt += "Content-Range: bytes "+o+"-"+l+"/"+total+"\r\n";
			}
			else
				resp = "HTTP/1.1 200 OK\r\n";
			
			opt += "Accept-Ranges: bytes\r\n";
			
			String ct = contentMIMEType;
			
			// Raw PCM types carry rate and channels as MIME parameters taken from the resource's
			// audio data.
			if("audio/L16".equals(ct) || "audio/L24".equals(ct)) {
				AudioResource ar = sResource.getAudioResource();
				ct += ";rate="+ar.getSampleRate()+";channels="+ar.getChannels();
			}
				
			boolean k = request.getKeepAlive();
			String header = opt + HTTPContext.dateHeader()+
							"Content-Length: "+(l+1-o)+"\r\n"+
							"Content-Type: "+ct+"\r\n"+
							"Connection: "+(k ? "keep-alive" : "close")+"\r\n";
			
			long lm = file.lastModified();
			if(lm > 0)
				header += HTTPContext.lastModifiedHeader(lm);
			
			String x = request.getHeader("getcontentfeatures.dlna.org");
			// DLNA content features are only added on request, with a profile name only for MP3.
			if("1".equals(x)) {
				String pn = "";
				if("audio/mpeg".equals(ct)) {
					pn = "MP3";
				}
	
				header += "contentFeatures.dlna.org: DLNA.ORG_PN="+pn+";DLNA.ORG_OP=01\r\n";
			}
			
			x = request.getHeader("transfermode.dlna.org");
			// Echoes the client's DLNA transfer mode back unchanged.
			if(x != null) {
				header += "transferMode.dlna.org: "+x+"\r\n";
			}
			
			if("HEAD".equals(m2)) {
				http.okResponse(request, resp, header);
				return;
			}

			long count = l+1-o;

			if(!Thread.currentThread().isInterrupted())
				sResource.writeData(request, http, resp, header, count);
			else {
				log.debug("ServerRequestHandler: thread interrupted");
				return;
			}
		}
		finally {
			sResource.close();
			removeResource(request);
			server.updateResourceInfo("resource request");
		}
	}
	
	/**
	 * Aborts a request in progress: a registered resource closes its own socket, otherwise the
	 * request's socket is closed directly.
	 */
	public void closeSocket(HTTPRequest request) {
		ServerResource resource = getResource(request);
		if(resource != null)
			resource.closeSocket();
		else {
			Socket s = request.getSocket();
			if(s != null) {
				try {
					s.close();
				} catch (IOException e) { log.debug("ServerRequestHandler: socket close exception: "+e); }
			}
		}
	}
	
	synchronized private void addResource(HTTPRequest r, ServerResource res) {
		resources.put(r, res);
	}
	
	synchronized private void removeResource(HTTPRequest r) {
		resources.remove(r);
	}
	
	synchronized private ServerResource getResource(HTTPRequest r) {
		return resources.get(r);
	}
	
	/**
	 * Reads one '-'-prefixed token and removes it from input, leaving the next '-' or '.' in
	 * place. The token ends before the next '-', else before the next '.', else at the end.
	 * Returns null and changes nothing when input does not start with '-'.
	 */
	private String getFileParam(StringBuilder input) {
		String res = null;
		
		if(input.length() > 0 && input.charAt(0) == '-') {
			int n = input.indexOf("-",1);
			if(n != -1) {
				res = input.substring(1,n);
				input.delete(0,n);
			}
			else {
				n = input.indexOf(".",1);
				if(n != -1) {
					res = input.substring(1,n);
					input.delete(0, n);
				}
				else {
					res = input.substring(1);
					input.setLength(0);
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Maps a dotted suffix by exact, case-sensitive match; unknown suffixes give null.
	 */
	private MIMEType getMIMEType(String suffix) {
		MIMEType fileMIMEType = null;

		if(".flac".equals(suffix))
			fileMIMEType = MIMEType.FLAC;
		else if(".mp4".equals(suffix) || ".m4a".equals(suffix))
			fileMIMEType = MIMEType.MP4;
		else if(".mp3".equals(suffix))
			fileMIMEType = MIMEType.MPEG;
		else if(".aif".equals(suffix) || ".aiff".equals(suffix))
			fileMIMEType = MIMEType.AIFF;
		else if(".wav".equals(suffix))
			fileMIMEType = MIMEType.WAVE;
		else if(".L16".equals(suffix))
			fileMIMEType = MIMEType.L16;
		else if(".L24".equals(suffix))
			fileMIMEType = MIMEType.L24;
		else if(".aac".equals(suffix))
			fileMIMEType = MIMEType.AAC;
		else if(".dff".equals(suffix))
			fileMIMEType = MIMEType.DFF;
		else if(".dsf".equals(suffix))
			fileMIMEType = MIMEType.DSF;
		else if(".jpg".equals(suffix))
			fileMIMEType = MIMEType.JPEG;
		else if(".png".equals(suffix))
			fileMIMEType = MIMEType.PNG;
		else if(".gif".equals(suffix))
			fileMIMEType = MIMEType.GIF;

		return fileMIMEType;
	}
	
	private String getContentMIMEType(String suffix) {
		MIMEType mt = getMIMEType(suffix);
		return mt != null ? mt.value() : null;
	}
}

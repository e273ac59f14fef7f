/*
 * Serves one HTTP status page for the media server and accepts two kinds of POST on it. A
 * text/plain body is run as a list of commands, one per line, through a command handler, and the
 * outputs are joined into one reply. A form POST can update the content directory, request a
 * rescan or clear the message, and is answered with a redirect back to the same page. The status
 * page is built from the component status, the about info and the newline-separated contentDir
 * property. Fields of the handler carry a message, a typed directory and a pending status from a
 * POST to the page render that follows it. Any restart runs only after the response has been
 * written.
 */
package com.lansalor;

import com.lansalor.lib.CommandHandler;
import com.lansalor.lib.ServerControl;
import com.lansalor.lib.WatchActions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.lib.HTTPRequestHandler;

public class Server implements Component, PropertyCallback,
							   PropertyListener
{
	/**
	 * Used to encode the page once, so the Content-Length header counts bytes, not chars: "é" is
	 * one char but two bytes.
	 */
	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	private Log log;
	private Context context;

	private HTTPContext httpIndex;

	private String programName;
	private String programVersion;

	// Collects the output of a command run from a posted text/plain request.
	private class CommandOutput implements CommandHandler.Output
	{
		/**
		 * processRequest empties this buffer before each command and then copies it into the
		 * reply, so it only ever holds the current command's echo and output.
		 */
		private StringBuilder builder;

		public CommandOutput(StringBuilder b)
		{
			this.builder = b;
		}

		public void println(String line)
		{
			builder.append(line);
			builder.append('\n');
		}

		public void println(String[] lines)
		{
			for (int i = 0; i < lines.length; i++)
				println(lines[i]);
		}

		public void error(String message)
		{
			// The exception is caught per command in processRequest and turned into a 500 reply
			// carrying the output so far.
			throw new LogErrorException(message);
		}

		public void display(String message)
		{
			println(message);
		}

		public String prompt(String key)
		{
			// No input can be read over HTTP, so any command that prompts gets null.
			return null;
		}

		public void showIcon(String key) { }
	}

	private class IndexRequestHandler implements HTTPRequestHandler
	{
		private RuntimeActions runtime;
		private ServerControl control;
		private WatchActions watchService;

		/**
		 * newStatus, message and contentDirPath outlive a single request: a POST sets them and the
		 * redirected GET that follows renders them.
		 */
		private boolean writing;
		private String newStatus;
		private String message;
		private String contentDirPath;

		// Serves the status page, or runs the commands of a posted
		// text/plain request.

		@Override
		public void processRequest(HTTPRequest req) throws IOException
		{
			boolean licenseUpdated = false;
			boolean startServerScan = false;
			boolean refresh = false;

			String filename = req.getPath();
			String decodedName = HTTPContext.urlDecode(filename, '%');
			// Only the root path or index.html is served; the check uses the percent-decoded path,
			// so an encoded "index.html" matches too.
			if (!"".equals(decodedName) && !"index.html".equals(decodedName))
			{
				httpIndex.errorResponse(req, "HTTP/1.1 404 Not Found\r\n",
										"Resource not found");
				return;
			}

			String method = req.getMethod();
			String contentType = req.getHeader("content-type");

			log.debug("IndexRequestHandler: method=" + method + " contentType=" +
					  contentType);

			// handle POST with content text/plain, expecting a command

			if ("POST".equals(req.getMethod()) &&
				(contentType != null && contentType.toLowerCase().startsWith(
					"text/plain")))
			{
				String content = req.getContent();

				if (content == null)
				{
					httpIndex.errorResponse(req, "HTTP/1.1 400 Bad Request\r\n",
											"Request content missing");
					return;
				}

				BufferedReader rd = new BufferedReader(new StringReader(content));

				StringBuilder builder = new StringBuilder();
				CommandOutput out = new CommandOutput(builder);
				// A new handler is made for each posted body, and its control is disposed in the
				// finally below on every exit path.
				CommandHandler handler = watchService.createCommandHandler(
					Server.this, out);
				ServerControl servControl = handler.getControl();

				StringBuilder respBuilder = new StringBuilder();

				try
				{
					String stopping = null;

					// Each line gives ">*" plus its echo and output on success, or ">!" plus the
					// same on failure, which ends the request. Example: "a\nb" with b failing
					// replies 400 with ">*a\n…>!b\n…", keeping a's output.
					for (;;)
					{
						String line;

						// A read error is treated like the end of the body.
						try { line = rd.readLine(); }
						catch (IOException e) { line = null; }

						if (line == null)
							break;

						if (Thread.currentThread().isInterrupted())
						{
							log.debug("IndexRequestHandler: thread interrupted");
							break;
						}

						// Lines are trimmed and blank ones are skipped, so they add nothing to the
						// reply.
						line = line.trim();
						if ("".equals(line))
							continue;

						log.debug("IndexRequestHandler: running command '" +
								  line + "'");

						// The command line is echoed first, so every reply block starts with the
						// command that produced it.
						builder.setLength(0);
						out.println(line);

						// Once exit or relaunch has succeeded, the next command is refused with
						// 503 and "The server is exiting" or "relaunching", because stopping is
						// the command plus "ing".
						if (stopping != null)
						{
							out.println("The server is " + stopping);
							respBuilder.append(">!");
							respBuilder.append(builder);
							httpIndex.errorResponse(req,
								"HTTP/1.1 503 Service Unavailable\r\n",
								respBuilder.toString());
							return;
						}

						String errprefix = "LansaLor: exception while running command '" +
							line + "'";

						try
						{
							boolean ok = handler.runCommand(line);

							if (!ok)
							{
								respBuilder.append(">!");
								respBuilder.append(builder);
								httpIndex.errorResponse(req, "HTTP/1.1 400 Bad Request\r\n",
														respBuilder.toString());
								return;
							}
							else if ("exit".equals(line) ||
									 "relaunch".equals(line))
							{
								// The connection is closed after this reply because the server is
								// going down.
								req.setNoKeepAlive();
								stopping = line + "ing";
							}
						}
						catch (LogErrorException e)
						{
							out.println(e.getMessage());
							respBuilder.append(">!");
							respBuilder.append(builder);
							httpIndex.errorResponse(req,
								"HTTP/1.1 500 Internal Server Error\r\n",
								respBuilder.toString());
							return;
						}
						catch (InterruptedException e)
						{
							out.println("server command thread interrupted");
							respBuilder.append(">!");
							respBuilder.append(builder);
							httpIndex.errorResponse(req,
								"HTTP/1.1 500 Internal Server Error\r\n",
								respBuilder.toString());
							return;
						}
						catch (RuntimeErrorException e)
						{
							// If logging itself throws, the client still gets the same 500 reply
							// as when logging succeeds.
							try { log.errorEx(errprefix + ": " + e, e); }
							catch (Throwable ee)
							{
								out.println(e.getMessage());
								respBuilder.append(">!");
								respBuilder.append(builder);
								httpIndex.errorResponse(req,
									"HTTP/1.1 500 Internal Server Error\r\n",
									respBuilder.toString());
								return;
							}

							out.println(e.getMessage());
							respBuilder.append(">!");
							respBuilder.append(builder);
							httpIndex.errorResponse(req,
								"HTTP/1.1 500 Internal Server Error\r\n",
								respBuilder.toString());
							return;
						}

						// done executing the command
						respBuilder.append(">*");
						respBuilder.append(builder);
					}

					// Reached when every line ran; an empty or all-blank body gives 200 with an
					// empty body.
					httpIndex.sendResponse(req, "HTTP/1.1 200 OK\r\n",
										   respBuilder.toString(), null);
					return;
				}
				finally
				{
					servControl.dispose();
					try { rd.close(); } catch (IOException e) {}
				}
			}

			// The stored license property is compared with the server's license version; on a
			// mismatch the page is not built until confirmLicense returns true.
			String licenseVer = context.getProperty("license", Server.this);

			String licenseVersion = control.getServerLicenseVersion();

			log.debug("IndexRequestHandler: licenseVer=" + licenseVer +
					   " licenseVersion=" +
					   licenseVersion);

			if (licenseVersion != null && !licenseVersion.equals(licenseVer))
			{
				licenseUpdated = confirmLicense(req);
				if (!licenseUpdated)
					return;

				// Saving the confirmed version makes later requests skip the confirmation.
				context.saveLocalProperty("license",
								 licenseVersion,
								 Server.this);
			}

			// If this is a POST that sets the content directory, do it.

			boolean licenseWasUpdated = licenseUpdated;

			// A just-confirmed license skips form parsing; the request is still redirected below
			// because licenseWasUpdated is true.
			if (licenseWasUpdated)
				; // the license was just confirmed, redirect below
			else if ("POST".equals(req.getMethod()))
			{
				log.debug("IndexRequestHandler: POST request");

				// Cleared on each form POST so an old typed directory is not shown again; a later
				// GET still shows whatever the last POST left here.
				contentDirPath = null;
				String content = req.getContent();
				if (content == null)
					content = "";
				int len = content.length();
				int i = 0;
				String dirParam = null;
				String sub = null;

				// Parses an urlencoded form: split on '&', '+' to space, then percent-decode.
				// Example: "dir=%2Fm+x&sub=Update" gives dirParam "/m x" and sub "Update". A
				// repeated key keeps its last value.
				while (i < len)
				{
					int j = content.indexOf('&', i);
					if (j == -1)
						j = len;

					String token = content.substring(i, j).replace('+', ' ');
					token = HTTPContext.urlDecode(token, '%');

					log.debug("IndexRequestHandler: param=" + token);

					if (token.startsWith("dir="))
						dirParam = token.substring(4);
					else if (token.startsWith("sub="))
						sub = token.substring(4);

					i = j+1;
				}

				if ("Refresh status".equals(sub))
				{
					// The user clicked the Refresh status button. A typed
					// contentDir is kept in the field, but nothing is
					// changed or saved.
					if (dirParam != null && !"".equals(dirParam))
						contentDirPath = dirParam;
				}
				else if ("Reset".equals(sub))
				{
					// Reset clears the message; contentDirPath was already nulled above, so the
					// field comes back empty.
					message = null;
				}
				else if ("Rescan".equals(sub))
				{
					// The user clicked the Rescan button. This never changes
					// the contentDir property, although if it was specified in
					// the edit field then it is included in the page.

					message = null;

					if (dirParam != null && !"".equals(dirParam))
					{
						message = "To change the content directory, click the "+
							"Update button";
						contentDirPath = dirParam;
					}
					else
					{
						// No contentDir was typed, so a rescan is started
						// after the response has been sent.
						startServerScan = true;
					}
				}
				else if (dirParam != null && !"".equals(dirParam))
				{
					// The user clicked the Update button with a contentDir.
					// We will check it and save it as the new contentDir
					// property.

					message = null;

					try
					{
						log.debug("IndexRequestHandler: calling checkUserContentDirName");

						// An unusable path throws LogErrorException and sets message; a null name
						// is only logged and does not stop the save.
						Path p = checkUserContentDirName(dirParam);

						String name = getContentDirName(p);
						if (name == null)
						{
							log.error("LansaLor: content directory has no name: " +
									  dirParam);
						}
					}
					catch (LogErrorException e)
					{
						message = e.getMessage();

						log.debug("IndexRequestHandler: " + message);

						if (message.startsWith("LansaLor: "))
						{
							message = message.substring(13,14).toUpperCase() + 
									  message.substring(14);
						}
					}

					// The property is saved only when the check raised nothing; otherwise the
					// typed value is put back in the field next to the error.
					if (message == null)
					{
						log.debug("setting content directory " + dirParam);
						context.saveLocalProperty("contentDir", dirParam, Server.this);
						refresh = true;
					}
					else
						contentDirPath = dirParam;
				}
				else
				{
					// The user clicked the Update button without specifying
					// a contentDir.
					message = "No content directory was specified";
				}
			}

			// Build the page and send it back.

			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy");

			Date now = new Date();

			// By default, we send back a 200 OK page. However, if the
			// last operation was a POST, we will do a Redirect to the
			// index.html page, so that the user won't be asked whether
			// they really want to repeat the POST if they later reload
			// the page in their browser.

			String responseCode = "HTTP/1.1 200 OK\r\n";
			String redirectURL = null;

			if (licenseWasUpdated || "POST".equals(req.getMethod()))
			{
				String host = req.getHeader("host");
				if (host != null)
				{
					responseCode = "HTTP/1.1 302 Found\r\n";
					redirectURL = "http://" + host + "/" + filename;

					// The redirected page shows this status while the
					// server is being restarted.

					if (startServerScan || refresh)
						newStatus = "Restarting";
				}
			}

			// contentDir holds one directory per line, and each non-empty line is trimmed into an
			// entry: "a\n\nb" gives two entries, a and b.
			ArrayList<String> aliases = new ArrayList<String>();

			String contentDir = context.getProperty("contentDir", Server.this);

			if (contentDir != null && !"".equals(contentDir))
			{
				int i = 0, len = contentDir.length();

				while (i < len)
				{
					int j = contentDir.indexOf('\n', i);

					if (j == -1)
						j = len;

					if (i != j)
						aliases.add(contentDir.substring(i, j).trim());

					i = j+1;
				}
			}

			String text = "<!DOCTYPE html>\n" +
						  "<html>\n" +
						  "<head>\n" +
						  "<title>";

			if (redirectURL != null)
			{
				text += "Redirection</title>\n" +
						"<body>\n" +
						"You are being redirected to <a href=\"" +
						redirectURL + "\">this page</a>\n" +
						"</body>\n" +
						"</html>";
			}
			else
			{
				text += "LansaLor Status</title>\n" +
						"<style type=\"text/css\">\n" +
						"body { font-family: sans-serif; font-size: 13px; background-color: #f6f6f6; color: #000000 }\n" +
						"h3 { font-size: 16px }\n" +
						"h3.prenote { margin-bottom: 10px }\n" +
						"p { margin-top: 11px; margin-bottom: 9px }\n" +
						"p.prenote { margin-top: 11px; margin-bottom: 0px }\n" +
						"p.note { margin-top: 3px; margin-bottom: 0px }\n" +
						"p.lastnote { margin-top: 3px; margin-bottom: 9px }\n" +
						"p.newline { margin-top: 0px; margin-bottom: 9px }\n" +
						"A:link { text-decoration: none; color: blue }\n" +
						"A:visited { text-decoration: none; color: blue }\n" +
						"A:hover { text-decoration: none; color: red }\n" +
						"A:active { text-decoration: none; color: blue }\n" +
						"</style>\n" +
						"</head>\n" +
						"<body>\n";

				// An empty string means no newer version is known; anything else shows the
				// unsupported-version warning.
				String obsoleteVersion = control.getNewVersion();

				if (!"".equals(obsoleteVersion))
				{
					text += "<h3 class=\"prenote\">LansaLor Status</h3>\n" +
							"<p class=\"note\" style=\"color:red\"><strong>" +
							programName + " " + programVersion + " is no longer supported\n" +
							"<br>For continued support and updates, please install " +
							programName + " " + obsoleteVersion + "</strong></p>\n";
				}
				else
					text += "<h3>LansaLor Status</h3>\n";

				text += "<p>This page was last updated at " + sdfTime.format(now) + " on " +
						sdfDate.format(now) + "</p>\n";

				String status;

				// A pending status from the previous POST is shown once and then cleared, so the
				// next refresh reads the live status.
				if (newStatus != null)
				{
					status = newStatus;
					newStatus = null;
				}
				else
				{
					// The text after the last comma is the status: "x,Running" gives "Running";
					// with no comma lastIndexOf is -1 and the whole string is used.
					String s = runtime.getComponentStatus("lansalor");

					int i = s.lastIndexOf(',');
					status = s.substring(i+1);

					// An error with no content directory configured is shown as Stopped.
					if ("Error".equals(status) && aliases.size() == 0)
						status = "Stopped";
				}

				try
				{
					// add about status
					String about = runtime.getAboutInfo();
					// Non-blank about lines are joined into one paragraph with <br/> between them;
					// if every line is blank, nothing is added.
					StringBuilder abuilder = new StringBuilder();
					int i = 0, len = about.length();
					while (i < len)
					{
						int j = about.indexOf('\n', i);

						if (j == -1)
							j = len;

						String line = about.substring(i, j).trim();
						if (!"".equals(line))
						{
							if (abuilder.length() == 0)
								abuilder.append("<p>");
							else
								abuilder.append("<br/>");

							abuilder.append(line);
						}

						i = j+1;
					}

					if (abuilder.length() > 0)
					{
						abuilder.append("</p>\n");
						text += abuilder.toString();
					}
				}
				catch (RuntimeActionException e)
				{
					// A failure to get the about info is shown in the page instead of failing the
					// request.
					text += "<p>" + e.getMessage() + "</p>\n";
				}

				// The form posts back to this page, and the sub values of its buttons are the ones
				// matched in the POST branch above.
				text += "<form name=\"inputform\" action=\"\" method=\"post\">\n" +
						"<p" +
						(isServerError(status) ? " class=\"prenote\"" : "") +
						">Media server status for " +
						control.getServerDisplayName() + ": " + status +
						"&nbsp;&nbsp;<input type=\"submit\" name=\"sub\" value=\"Refresh status\">" +
						"&nbsp;&nbsp;<input type=\"submit\" name=\"sub\" value=\"Rescan\">" +
						"</p>\n";

				// Error details appear only for an error status; the prenote class tightens the
				// spacing above them.
				if (isServerError(status))
				{
					String err = runtime.getErrorInfo();

					if (err.startsWith("LansaLor: "))
					{
						err = err.substring(13,14).toUpperCase() +
							  err.substring(14);
					}

					text += "<p class=\"note\" style=\"color:red\">" + err + "</p>\n";
				}

				// No entries shows an input field; one shows the current directory plus the field;
				// two or more only list the directories, with no field to change them.
				if (aliases.size() == 0)
				{
					String dir = isSynology() ? "location of" : "full path to";

					text += "<p>You have no content directory (music folder) selected.</p>\n";
					// On the three platforms with a help paragraph, the prenote class keeps the
					// instruction close to the paragraph that follows it.
					text += !isSynology() && !isASUSTOR() && !isQNAP() ?
							"<p>" : "<p class=\"prenote\">";
					text += "Enter the " + dir + " your content directory in the " +
							"field below and click Update.</p>\n";
					if (isSynology())
					{
						final String contentDirURL =
							"http://www.server-help.example/synology/contentdir.html";

						text += "<p class=\"newline\">To find the correct location to enter, " +
								"you can use File Station, as shown on " +
								"<a href=\"" + contentDirURL + "\" target=\"_blank\">this page" +
								"</a>.</p>\n";
					}
					else if (isASUSTOR())
					{
						final String contentDirURL =
							"http://www.server-help.example/asustor/contentdir.html";

						text += "<p class=\"newline\">To find the correct path to enter, " +
								"you can use File Explorer, as shown on " +
								"<a href=\"" + contentDirURL + "\" target=\"_blank\">this page" +
								"</a>.</p>\n";
					}
					else if (isQNAP())
					{
						final String contentDirURL =
							"http://www.server-help.example/qnap/contentdir.html";

						text += "<p class=\"newline\">To find the correct path to enter, " +
								"you can use File Station, as shown on " +
								"<a href=\"" + contentDirURL + "\" target=\"_blank\">this page" +
								"</a>.</p>\n";
					}
					// message stays set across requests until a later Reset, Rescan or Update POST
					// replaces it.
					if (message != null)
						text += "<p style=\"color:red\">" + message + "</p>\n";
					text += "<p>Content directory: <input type=\"text\" size=\"30\" name=\"dir\"";
					// '&' is escaped first so the entities added for '"' and '<' are not escaped
					// again; this keeps the typed value inside the value attribute.
					text += contentDirPath != null ? " value=\"" + contentDirPath.replace("&", "&amp;")
							.replace("\"", "&quot;").replace("<", "&lt;") + "\">" : ">";
					text += "&nbsp;<input type=\"submit\" name=\"sub\" value=\"Update\">" +
							"&nbsp;<input type=\"submit\" name=\"sub\" value=\"Reset\">" +
							"</p>\n";
				}
				else if (aliases.size() == 1)
				{
					String dir = isSynology() ? "location of" : "full path to";

					text += "<p>Your selected content directory is " + aliases.get(0) + "</p>\n";
					text += !isSynology() && !isASUSTOR() && !isQNAP() ?
							"<p>" : "<p class=\"prenote\">";
					text += "To change this, enter the " + dir +
							" your new content directory in the field below and click Update." +
							"</p>\n";
					if (isSynology())
					{
						final String contentDirURL =
							"http://www.server-help.example/synology/contentdir.html";

						text += "<p class=\"newline\">To find the correct location to enter, " +
								"you can use File Station, as shown on " +
								"<a href=\"" + contentDirURL + "\" target=\"_blank\">this page" +
								"</a>.</p>\n";
					}
					else if (isASUSTOR())
					{
						final String contentDirURL =
							"http://www.server-help.example/asustor/contentdir.html";

						text += "<p class=\"newline\">To find the correct path to enter, " +
								"you can use File Explorer, as shown on " +
								"<a href=\"" + contentDirURL + "\" target=\"_blank\">this page" +
								"</a>.</p>\n";
					}
					else if (isQNAP())
					{
						final String contentDirURL =
							"http://www.server-help.example/qnap/contentdir.html";

						text += "<p class=\"newline\">To find the correct path to enter, " +
								"you can use File Station, as shown on " +
								"<a href=\"" + contentDirURL + "\" target=\"_blank\">this page" +
								"</a>.</p>\n";
					}

					if (message != null)
						text += "<p style=\"color:red\">" + message + "</p>\n";

					text += "<p>Content directory: <input type=\"text\" size=\"30\" name=\"dir\"";
					text += contentDirPath != null ? " value=\"" + contentDirPath.replace("&", "&amp;")
							.replace("\"", "&quot;").replace("<", "&lt;") + "\">" : ">";
					text += "&nbsp;<input type=\"submit\" name=\"sub\" value=\"Update\">" +
							"&nbsp;<input type=\"submit\" name=\"sub\" value=\"Reset\">" +
							"</p>\n";
				}
				else
				{
					text += "<p class=\"prenote\">You have selected the following content directories:</p>\n";

					int i, ii = aliases.size();
					for (i = 0; i < ii; i++)
					{
						// The last entry gets the lastnote class for its bottom margin.
						if (i < aliases.size()-1)
							text += "<p class=\"note\">" + aliases.get(i) + "</p>\n";
						else
							text += "<p class=\"lastnote\">" + aliases.get(i) + "</p>\n";
					}
				}

				text += "</form>\n";
				text += "<p>For more information about using LansaLor, " +
						"see the <a href=\"http://www.server-help.example/started" +
						(control.isInteractive() ? "2" : "1") + ".html\" " +
						"target=\"_blank\">Getting started</a> page.</p>\n";

				text += "</body>\n" +
						"</html>\n";
			}

			log.trace(text);

			final byte textBytes[] = text.getBytes(UTF8_CHARSET);

			InputStream rd = new ByteArrayInputStream(textBytes);

			try
			{
				rd = new BufferedInputStream(rd);

				// The header block reuses text; the page bytes were already captured in textBytes
				// above.
				text = HTTPContext.dateHeader();
				text += HTTPContext.lastModifiedHeader(System.currentTimeMillis());
				text += "Content-Length: " + textBytes.length + "\r\n";
				text += "Content-Type: text/html; charset=utf-8\r\n";
				text += "Connection: " + (req.getKeepAlive() ? "keep-alive" : "close") + "\r\n";

				if (redirectURL != null)
					text += "Location: " + redirectURL + "\r\n";

				// An interrupted thread sends nothing, not even headers.
				if (Thread.currentThread().isInterrupted())
				{
					log.debug("IndexRequestHandler: thread interrupted");
					return;
				}
				httpIndex.okResponse(req, responseCode, text);

				int off, bytesRead;

				// HEAD gets only the headers, with Content-Length still set to the full body size.
				if (!"HEAD".equals(req.getMethod()))
				{
					log.debug("IndexRequestHandler: writing data: total=" +
							   textBytes.length);

					// The body is copied in 8000-byte chunks and the last chunk is clamped: 20000
					// bytes go out as 8000, 8000 and 4000.
					byte buf[] = new byte[8*1000];
					int len;
					BufferedOutputStream out =
						new BufferedOutputStream(req.getOutStr());

					for (off = 0; off < textBytes.length; off += bytesRead)
					{
						len = off + buf.length > textBytes.length ?
								textBytes.length - off :
								buf.length;

						// off advances by the count actually read, so a short read is still
						// handled correctly.
						bytesRead = rd.read(buf, 0, len);

						synchronized (this)
						{
							writing = true;
						}

						if (log.isTrace())
						{
							if (off < 240000)
								log.trace("writing " + bytesRead +
										   " bytes: total=" +
										   textBytes.length);
						}

						out.write(buf, 0, bytesRead);

						writing = false;
					}

					// The buffered stream must be flushed or the last chunk may never be sent; the
					// underlying request stream is left open.
					out.flush();

					log.debug("IndexRequestHandler: completed writing " +
							  textBytes.length + " bytes");
				}
			}
			finally
			{
				// Resets the flag on every exit, including an exception thrown during a write.
				writing = false;
				try { rd.close(); } catch (IOException ee) {}
			}

			// Restart the server once the page has been sent, after a
			// rescan request or a changed content directory.
			if (startServerScan ||
				refresh)
			{
				// Set before the restart, and only after the redirect or page has been written, so
				// the client gets its reply before the server goes down.
				context.setLocalProperty("restartScan", "true", Server.this);

				try
				{
					// A failed restart is swallowed; the status shown after the redirect is
					// "Restarting" either way.
					control.restartServer();
				}
				catch (RuntimeErrorException e)
				{
					// a failed restart is not reported to the client
				}
			}
		}
	}
}

/*
 * Serves a browser-based configuration interface and a plain-text command endpoint for the media
 * server over HTTP. processRequest routes each decoded path to a handler. GET handlers render
 * either the status page, built in code, or a class-path template whose ##key## tokens are filled
 * by writeResourcePage and writePageStream; every page body is sent through writePage. POST
 * handlers parse form fields, act on the server, context or runtime, park a one-shot message in a
 * field and answer with a 302 redirect, so the following GET shows the message and clears it. init
 * must run before the first request because it looks up the runtime service, package manager and
 * program version that the handlers use.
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
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.lib.HTTPRequestHandler;
import org.midaza.lib.PackageManager;
import org.midaza.lib.WaitLatch;

/**
 * Request state lives in plain instance fields shared by all requests. Apart from writing and the
 * export monitor map, nothing is locked, so a message set while handling one POST is shown by
 * whichever page GET renders next.
 */
public class ServerConfigHandler implements HTTPRequestHandler
{
/**
 * Every generated body is encoded with this charset before its Content-Length is taken, so lengths
 * are byte counts: a page containing "é" counts that one character as two bytes.
 */
private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
private static final String JPEG_MIME_TYPE = "image/jpeg";

/**
 * Stops inside the open title element, so each caller appends its own title text and then closes
 * title and head itself, as requestStatus and writeRedirectPage do.
 */
private static final String PAGE_START =
   "<!DOCTYPE html>\n" +
   "<html>\n" +
   "<head>\n" +
   "<meta charset=\"utf-8\"/>\n" +
   "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\n" +
   "<title>";
/**
 * Appended after the body content by the two pages built in code; template pages carry their own
 * closing tags.
 */
private static final String PAGE_END =
   "</body>\n" +
   "</html>\n";

/**
 * Passed to each WaitLatch created for a profile export id. monitorExport blocks in waitForSignal
 * on that latch and afterwards asks isReady whether writeProfile signalled it in time.
 */
private static final int EXPORT_MONITOR_WAIT = 5000;
/**
 * Delay in milliseconds added to the current time when writeProfile schedules removal of an export
 * id that no monitor request has collected; it is larger than EXPORT_MONITOR_WAIT.
 */
private static final int EXPORT_MONITOR_TIMEOUT = 8000;

/**
 * Both formatters use the default locale's LONG style; formatLocalDateTime and formatLocalDate
 * apply them after converting to the system default time zone.
 */
private DateTimeFormatter localDateTimeFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG);
private DateTimeFormatter localDateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG);

private Server server;
private Context context;
private ServerControl control;
private WatchActions watchService;
private Log log;
private HTTPContext http;
private RuntimeActions runtime;
/**
 * Set once in init from system properties. They change the help text and paragraph classes on the
 * status page. isMelcoEX also selects the old-layout starter welcome page and adds a note to the
 * license type line.
 */
private boolean isQNAP, isSynology, isASUSTOR, isMelcoEX;
/**
 * True only while response bytes are being handed to the socket stream. It is set to true inside
 * synchronized (this), so the synchronized closeSocket cannot see a writer mark itself busy
 * halfway through choosing how to close.
 */
private volatile boolean writing;
/**
 * One-shot override for the status text. A status POST that triggers a rescan or a content
 * directory change sets it to "Restarting", and the next status page render clears it.
 */
private String newStatus;
/**
 * One-shot plain-text message shown in red on the status page; it is HTML-encoded when rendered
 * and nulled afterwards.
 */
private String message;
/**
 * Keeps the directory text the user typed, so the content directory field is refilled after a
 * refresh or a failed update; nulled once the field has been rendered.
 */
private String contentDirValue;
/**
 * Result of a package install, shown once on the status page. It is written into the page without
 * encoding because it may hold a link.
 */
private String installMessage;
/**
 * Already-encoded HTML shown once in red on the status page. Most handlers set it when their own
 * page cannot be rendered and then redirect to the root path.
 */
private String statusMessage;
/**
 * This and the following per-page status fields follow one pattern. A POST sets the text, and the
 * redirected GET inserts it as ##message##. The GET clears it only if the template was written;
 * otherwise the text moves to statusMessage.
 */
private String activationStatus;
private String confirmTrialStatus;
private String profileSelectStatus;
private String profileCreateStatus;
private String profileRenameStatus;
private String profileImportStatus;
private String profileResetStatus;
private String profileDeleteStatus;
/**
 * Set together with the next three fields when a properties save fails. propsErrorPage names the
 * page they belong to, and processRequest discards all of them as soon as any other path is
 * requested.
 */
private String propsErrorName;
private String propsSaveError;
private Map<String,String> propsErrorMap;
private String propsErrorPage;
private String propertiesStatus;
/**
 * Set after any successful property save and reported to the next properties page as
 * ##property_saved##; that render then resets it.
 */
private boolean propertySaved;
/**
 * Set when a saved property is one that needs a restart. Only serverRestart clears it, so every
 * properties page reports the pending restart until then.
 */
private boolean propsRestartNeeded;
/**
 * One-shot message for the streamer about page, already encoded, consumed by the next about page
 * render.
 */
private String streamerAboutMessage;
/**
 * Set after a successful package install or removal. The next status or streamer about page then
 * loads with relaunchServer() instead of bodyOnLoad() and resets the flag.
 */
private boolean relaunchServer;
/**
 * Last entered values, kept after a failed activation so the form is refilled; cleared once the
 * form renders.
 */
private String lastLicenseEmail;
private String lastLicenseCode;
private String lastTrialEmail;
/**
 * Streamer status seen on the previous visit to streamer.html. The properties page is chosen only
 * when the status is "running" now and was "running" then.
 */
private String lastStreamerStatus;
/**
 * Carries the profile named in a select POST to the profile-confirm-select.html GET that follows
 * the redirect; that GET clears it after reading.
 */
private String profileSelectName;
/**
 * Guards exportMonitors. Every read, insert and removal on the map, including the scheduled
 * cleanup, happens inside synchronized blocks on this object.
 */
private Object exportMonitorLock = new Object();
/**
 * Keyed by the client-supplied export id. Whichever of writeProfile and monitorExport arrives
 * first creates the latch, and the other finds it.
 */
private Map<String,WaitLatch> exportMonitors = new HashMap<>();
/**
 * Result of the version test in init. When true, the status page uses the newer layout, and a
 * status POST with sub=reset is not treated as a reset.
 */
private boolean propertiesTab;
/**
 * Passed verbatim into page scripts and templates as configOptions; either "propertiesTab" or
 * empty.
 */
private String configOptions;
private PackageManager packageManager;
private String programVersion;

/**
 * Only stores its collaborators; lookups that need running services are done later in init.
 */
public ServerConfigHandler(Server server, Context context, ServerControl control,
                           WatchActions watchService, Log log, HTTPContext http)
{
   this.server = server;
   this.context = context;
   this.control = control;
   this.watchService = watchService;
   this.log = log;
   this.http = http;
}

/**
 * Must be called once before processRequest: request handlers dereference runtime, packageManager
 * and programVersion.
 */
public void init()
{
   runtime = context.getService("org.midaza.lib.RuntimeService",RuntimeActions.class);
   isQNAP = isQNAP();
   isSynology = isSynology();
   isASUSTOR = isASUSTOR();
   isMelcoEX = isMelcoEX();
   packageManager = control.getPackageManager();
   programVersion = context.getSystemProperty(".version");
   // The same compareVersion test against "2.2" recurs in getWelcomePageName,
   // getWelcomePageVersion and requestLicense, so they all agree with this flag on which layout
   // applies.
   propertiesTab = server.compareVersion("2.2",programVersion) <= 0;
   configOptions = propertiesTab ? "propertiesTab" : "";
   log.debug("ServerConfigHandler: programVersion=" + programVersion + " propertiesTab=" +
             propertiesTab + " configOptions=" + configOptions);
   // Migrates an older welcomePage=no setting into noWelcomePage with version "2" and saves null
   // for the old key. showWelcomePage afterwards compares the current welcome version against "2".
   if ("no".equals(context.getLocalProperty("welcomePage",server)))
   {
      context.saveLocalProperty("noWelcomePage","2",server);
      context.saveLocalProperty("welcomePage",null,server);
   }
}

/**
 * Returns the template for the welcome page, or null when there is none. Null makes processRequest
 * skip the welcome redirect and never route any path to requestWelcome.
 */
private String getWelcomePageName()
{
   if (server.compareVersion("2.2",programVersion) <= 0)
   {
        if (server.isLicenseTypeStarter())
        {
           return "welcome22-starter.html";
        }
        else
        {
           return "welcome22.html";
        }
   }
   else
   {
      if (server.isLicenseTypeStarter())
      {
          return (isMelcoEX ? "welcome-melco-ex.html" : "welcome.html");
      }
      else
      {
          return null;
      }
   }
}

/**
 * Shows the page when the user has never declined it, or when the current welcome version compares
 * greater than the one recorded at decline time; so a newer welcome page appears again once.
 */
private boolean showWelcomePage()
{
   String welcomePageVer = context.getLocalProperty("noWelcomePage",server);
   if (welcomePageVer == null)
   {
      return true;
   }

   return server.compareVersion(getWelcomePageVersion(),welcomePageVer) > 0;
}

/**
 * The value recorded in noWelcomePage when the user declines the welcome page in requestWelcome.
 */
private String getWelcomePageVersion()
{
   return server.compareVersion("2.2",programVersion) <= 0 ?
          "2.2" : "2";
}

/**
 * Called from outside after the server restarts; clearing the flag stops properties pages from
 * reporting a pending restart.
 */
public void serverRestart()
{
   propsRestartNeeded = false;
}

public void processRequest(HTTPRequest request)
   throws IOException
{
   try
   {
      // The Host header is required because redirect URLs are built from it and the referer check
      // below compares against it.
      String host = request.getHeader("host");

      if (host == null)
      {
         http.errorResponse(request,"HTTP/1.1 400 Bad Request\r\n","Host header missing");
         return;
      }

      String path = request.getPath();
      String decodedPath = HTTPContext.urlDecode(path,'%');

      // Drops a failed properties save's error state once the user requests any other path. E.g.
      // with propsErrorPage "properties-server.html", a request for "license.html" clears all five
      // fields before routing.
      if (propsErrorPage != null && !propsErrorPage.equals(decodedPath))
      {
         propsErrorName = null;
         propsSaveError = null;
         propsErrorMap = null;
         propsErrorPage = null;
         propertiesStatus = null;
      }

      String method = request.getMethod();
      String contentType = request.getHeader("content-type");

      log.debug("ServerConfigHandler: decodedPath=" + decodedPath + " method=" + method +
                " contentType=" + contentType);

      // A text/plain POST to any path is treated as a command script and never reaches the page
      // routing below.
      if ("POST".equals(method) && contentType != null)
      {
         String contentTypeLower = contentType.toLowerCase();

         if (contentTypeLower.startsWith("text/plain"))
         {
            requestCommand(request,request.getContent());
            return;
         }

         // *** LuminController sends rescan as a form post ***
         String userAgent = request.getHeader("user-agent");
         // One controller's user agent posts a rescan as the form body "sub=Rescan"; it is mapped
         // onto the same command path as a text/plain "rescan".
         if (userAgent != null && userAgent.startsWith("LuminController") &&
             "application/x-www-form-urlencoded".equals(contentTypeLower) &&
             "sub=Rescan".equals(request.getContent()))
         {
            requestCommand(request,"rescan");
            return;
         }
      }

      // Computed once here because it both decides the welcome redirect for the root path and
      // routes the welcome template's own path further down.
      String welcomePageName = getWelcomePageName();

      if ("".equals(decodedPath) || "index.html".equals(decodedPath))
      {
         String licenseVer = context.getProperty("license",server);
         String licenseVersion = control.getServerLicenseVersion();

         log.debug("ServerConfigHandler: licenseVer=" + licenseVer + " licenseVersion=" +
                   licenseVersion);

         // License acceptance comes first: when the server's license version differs from the
         // version stored at acceptance, the root path always redirects to eula.html.
         if (licenseVersion != null && !licenseVersion.equals(licenseVer))
         {
            writeRedirectPage(request,"eula.html");
         }
         else
         {
            String referer = request.getHeader("referer");
            if (referer == null)
            {
               referer = "";
            }
            String refererPath = referer;
            if (referer.startsWith("http://"))
            {
               refererPath = referer.substring(7);
            }
            else if (referer.startsWith("https://"))
            {
               refererPath = referer.substring(8);
            }

            // The welcome page is shown only on a GET that arrives from outside this host or
            // straight from the license agreement. Navigating back to the root from another
            // configuration page therefore shows the status page instead.
            if ("GET".equals(request.getMethod()) && (!refererPath.startsWith(host) ||
                refererPath.contains("eula.html")) &&  showWelcomePage() &&
                welcomePageName != null)
            {
               writeRedirectPage(request,welcomePageName);
            }
            else
            {
               requestStatus(request);
            }
         }
      }
      else if ("eula.html".equals(decodedPath))
      {
         // When this returns false, the agreement page has already been written as the response,
         // so nothing more is sent here.
         if (confirmLicenseAgreement(request))
         {
            // Recording the accepted license version makes the comparison on the root path pass on
            // the next request.
            context.saveLocalProperty("license",control.getServerLicenseVersion(),server);
            writeRedirectPage(request,"");
         }
      }
      else if (welcomePageName != null && welcomePageName.equals(decodedPath))
      {
         requestWelcome(request);
      }
      else if ("license.html".equals(decodedPath))
      {
         requestLicense(request);
      }
      else if ("activate-trial.html".equals(decodedPath))
      {
         requestActivateTrial(request);
      }
      else if ("confirm-trial.html".equals(decodedPath))
      {
         requestConfirmTrial(request);
      }
      else if ("activate-full.html".equals(decodedPath))
      {
         requestActivateFull(request);
      }
      else if ("deactivate-license.html".equals(decodedPath))
      {
         requestDeactivateLicense(request);
      }
      else if ("confirm-deactivate.html".equals(decodedPath))
      {
         requestConfirmDeactivate(request);
      }
      else if ("profile-select.html".equals(decodedPath))
      {
         requestProfileSelect(request);
      }
      else if ("profile-confirm-select.html".equals(decodedPath))
      {
         requestProfileConfirmSelect(request);
      }
      else if ("profile-create.html".equals(decodedPath))
      {
         requestProfileCreate(request);
      }
      else if ("profile-rename.html".equals(decodedPath))
      {
         requestProfileRename(request);
      }
      else if ("profile-export.html".equals(decodedPath))
      {
         requestProfileExport(request);
      }
      else if ("profile-import.html".equals(decodedPath))
      {
         requestProfileImport(request);
      }
      else if ("profile-view.html".equals(decodedPath))
      {
         requestProfileView(request);
      }
      else if ("profile-reset.html".equals(decodedPath))
      {
         requestProfileReset(request);
      }
      else if ("profile-delete.html".equals(decodedPath))
      {
         requestProfileDelete(request);
      }
      else if ("properties-server.html".equals(decodedPath))
      {
         requestPropertiesServer(request);
      }
      else if ("properties-advanced.html".equals(decodedPath))
      {
         requestPropertiesAdvanced(request);
      }
      else if ("properties-system.html".equals(decodedPath))
      {
         requestPropertiesSystem(request);
      }
      else if ("streamer-properties.html".equals(decodedPath))
      {
         requestStreamerProperties(request);
      }
      else if ("streamer-about.html".equals(decodedPath))
      {
         requestStreamerAbout(request);
      }
      else if ("streamer.html".equals(decodedPath))
      {
         requestStreamer(request);
      }
      else if ("site.css".equals(decodedPath) || "site-win.css".equals(decodedPath) ||
               "site-mac.css".equals(decodedPath) || "site2.css".equals(decodedPath) ||
               "site2-win.css".equals(decodedPath) || "site2-mac.css".equals(decodedPath) ||
               "minim.png".equals(decodedPath) || "favicon.ico".equals(decodedPath) ||
               "status-script.js".equals(decodedPath) || "license-script.js".equals(decodedPath) ||
               "profile-script.js".equals(decodedPath) || "properties-script.js".equals(decodedPath) ||
               "relaunch-script.js".equals(decodedPath) || "streamer-script.js".equals(decodedPath))
      {
         // Only the fixed names listed above reach writeResource; any other unmatched path ends in
         // the 404 below.
         writeResource(decodedPath,request);
      }
      else if (decodedPath.endsWith(".profile"))
      {
         // The ".profile" suffix is eight characters, so "Home.profile" is passed on as profile
         // name "Home".
         writeProfile(decodedPath.substring(0,decodedPath.length()-8),request);
      }
      else if ("xhr-check-profile".equals(decodedPath))
      {
         checkProfile(request);
      }
      else if ("xhr-monitor-export".equals(decodedPath))
      {
         monitorExport(request);
      }
      else
      {
         http.errorResponse(request,"HTTP/1.1 404 Not Found\r\n","Requested resource not found");
      }
   }
   catch (Throwable e)
   {
      // Any failure in a handler, including errors as well as exceptions, is logged and answered
      // with a 500 that carries the exception text.
      log.reportErrorEx("LansaLor: exception while processing HTTP request: " + e,e);
      http.errorResponse(request,"HTTP/1.1 500 Internal Server Error\r\n",e.toString());
   }
}

/**
 * Synchronized on the same object as the blocks that set writing to true, so no writer can mark
 * itself busy while this decides how to close.
 */
public synchronized void closeSocket(HTTPRequest request)
{
   Socket socket = request.getSocket();

   try
   {
      // With a write in progress, a linger of 0 makes close reset the connection instead of
      // waiting for unsent bytes; otherwise the socket is closed normally.
      if (writing)
      {
         log.debug("ServerConfigHandler: forced socket close: " + socket);
         socket.setSoLinger(true,0); // discard pending output data (Java closes gracefully by default)
      }
      else
      {
         log.debug("ServerConfigHandler: closing " + socket);
      }
      socket.close();
   }
   catch (IOException e)
   {
      log.debug("ServerConfigHandler: socket close exception: " + e);
   }
}

/**
 * Runs each non-blank line of content as one command and collects the output of all of them into
 * one response, each section prefixed by "+*". E.g. "ping\nrestart" yields "+*ping\n<ping
 * state>\n+*restart\n..." and, because restart came last, waits for the server to be ready before
 * sending the 200. The first failing command ends the run with an error status whose body holds
 * every section so far.
 */
private void requestCommand(HTTPRequest request, String content)
   throws IOException
{
   if (content == null)
   {
      http.errorResponse(request,"HTTP/1.1 400 Bad Request\r\n","Request content missing");
      return;
   }

   BufferedReader reader = new BufferedReader(new StringReader(content));
   StringBuilder outputBuilder = new StringBuilder();
   // All handler output lands in outputBuilder. It is emptied before each command, so it holds
   // exactly one command's section when copied into responseBody.
   CommandOutput output = new CommandOutput(outputBuilder);
   CommandHandler handler = watchService.createCommandHandler(server,output);
   String userAgent = request.getHeader("user-agent");

   // Clients identifying as the remote console get the handler's remote console mode.
   if (userAgent != null && userAgent.startsWith("mscript-rc/"))
   {
      handler.setRemoteConsole(true);
   }

   // This handler's own ServerControl shadows the field for the rest of the method and is disposed
   // in the finally block whichever way the method exits.
   ServerControl control = handler.getControl();
   StringBuilder responseBody = new StringBuilder();

   try
   {
      String shutdownState = null;
      boolean restart = false, rescanPending = false;

      while (true)
      {
         String line;

         try
         {
            // A read failure on the in-memory reader is treated like end of input.
            line = reader.readLine();
         }
         catch (IOException e)
         {
            line = null;
         }

         if (line == null)
         {
            break;
         }

         // An interrupted thread stops further commands, but the sections already collected are
         // still sent below.
         if (Thread.currentThread().isInterrupted())
         {
            log.debug("requestCommand: thread interrupted");
            break;
         }

         String command = line.trim();

         if ("".equals(command))
         {
            continue;
         }

         log.debug("requestCommand: running command '" + command + "'");
         outputBuilder.setLength(0);
         // Each section starts with the command text itself, so the client can match output to
         // commands.
         output.println(command);

         // After exit or relaunch, any later command is refused with 503; e.g. "exit\nping"
         // answers the ping section with "The server is exiting".
         if (shutdownState != null)
         {
            output.println("The server is " + shutdownState);
            responseBody.append("+*");
            responseBody.append(outputBuilder);
            http.errorResponse(request,"HTTP/1.1 503 Service Unavailable\r\n",
                               responseBody.toString());
            return;
         }

         try
         {
            // Reset for every command, so only the last command decides whether the method waits
            // for readiness before replying.
            restart = false;

            // A rescan started by the previous command must finish before the next command runs.
            // When no command follows, the readiness wait after the loop takes its place.
            if (rescanPending)
            {
               control.waitForRescan();

               rescanPending = false;
            }

            // False means the command was rejected; the body holds its output, including anything
            // the handler printed about it.
            if (!handler.runCommand(command))
            {
               responseBody.append("+*");
               responseBody.append(outputBuilder);
               http.errorResponse(request,"HTTP/1.1 400 Bad Request\r\n",responseBody.toString());
               return;
            }

            if ("restart".equals(command))
            {
               restart = true;
            }
            else if ("rescan".equals(command))
            {
               restart = true; // trigger wait for restart to complete
               rescanPending = true;
            }
            else if ("exit".equals(command) || "relaunch".equals(command))
            {
               // The connection is not kept alive because the server is stopping or relaunching
               // after this response.
               request.setNoKeepAlive();
               shutdownState = command + "ing";
            }
            else if ("ping".equals(command))
            {
               output.println(server.getPingState());
            }
         }
         catch (LogErrorException e)
         {
            // CommandOutput.error throws this exception type, so errors reported by the handler
            // end here as a 500 with the message.
            output.println(e.getMessage());
            responseBody.append("+*");
            responseBody.append(outputBuilder);
            http.errorResponse(request,"HTTP/1.1 500 Internal Server Error\r\n",responseBody.toString());
            return;
         }
         catch (InterruptedException e)
         {
            // The interrupt flag is restored after replying, so code further up the thread still
            // sees the interruption.
            output.println("server command thread interrupted");
            responseBody.append("+*");
            responseBody.append(outputBuilder);
            http.errorResponse(request,"HTTP/1.1 500 Internal Server Error\r\n",responseBody.toString());
            Thread.currentThread().interrupt();
            return;
         }
         catch (RuntimeErrorException e)
         {
            log.reportErrorEx("LansaLor: exception while running command '" + command + "': " + e,e);
            output.println(e.getMessage());
            responseBody.append("+*");
            responseBody.append(outputBuilder);
            http.errorResponse(request,"HTTP/1.1 500 Internal Server Error\r\n",responseBody.toString());
            return;
         }
         catch (Throwable e)
         {
            log.reportErrorEx("LansaLor: exception while running command '" + command + "': " + e,e);
            output.println("Exception while running command '" + command + "': " + e);
            responseBody.append("+*");
            responseBody.append(outputBuilder);
            http.errorResponse(request,"HTTP/1.1 500 Internal Server Error\r\n",responseBody.toString());
            return;
         }

         // A successful command: its section is added and the loop moves on.
         responseBody.append("+*");
         responseBody.append(outputBuilder);
      }

      // A final restart or rescan is reported as done only once the server is ready again.
      if (restart)
      {
         try
         {
            control.waitForReady();
         }
         catch (InterruptedException e)
         {
            responseBody.append("server command thread interrupted during restart");
            http.errorResponse(request,"HTTP/1.1 500 Internal Server Error\r\n",responseBody.toString());
            Thread.currentThread().interrupt();
            return;
         }
      }

      http.sendResponse(request,"HTTP/1.1 200 OK\r\n",responseBody.toString(),null);
   }
   finally
   {
      // Disposed on every exit path, including the early error returns inside the loop.
      control.dispose();

      try
      {
         reader.close();
      }
      catch (IOException e) {}
   }
}

/**
 * Returns true when the agreement counts as accepted: a POST with accept=true, or any of the three
 * page parts missing. Otherwise it writes the agreement page itself and returns false, so the
 * caller sends nothing else. The page is the acceptLicense1 resource, then the server's license
 * text, then the acceptLicense2 resource, in that order.
 */
private boolean confirmLicenseAgreement(HTTPRequest request)
   throws IOException
{
   InputStream licenseStream1, licenseStream3;
   ClassLoader classLoader;
   int pos;
   String acceptLicenseStr = null;

   log.debug("ServerConfigHandler: confirmLicenseAgreement");

   if ("POST".equals(request.getMethod()))
   {
      log.debug("confirmLicenseAgreement: POST request");

      String content = request.getContent();

      // Form-field parsing used throughout this class: split on '&', turn '+' into a space, then
      // percent-decode; setting pos to end lets the loop increment skip the '&'. E.g.
      // "x=1&accept=true" gives "x=1" (pos 0..3), then "accept=true" (pos 4..15). A repeated field
      // keeps its last value.
      for (pos = 0; pos < content.length(); pos++)
      {
         int end = content.indexOf('&',pos);

         if (end == -1)
         {
            end = content.length();
         }

         // '+' is replaced before decoding, so a literal plus sent as %2B survives as '+'.
         String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

         log.debug("confirmLicenseAgreement: param=" + param);

         if (param.startsWith("accept="))
         {
            acceptLicenseStr = param.substring(7);
         }

         pos = end;
      }

      if ("true".equals(acceptLicenseStr))
      {
         return true;
      }
   }

   classLoader = this.getClass().getClassLoader();
   licenseStream1 = classLoader.getResourceAsStream("acceptLicense1");

   // Without the first part there is no agreement page to show, so acceptance is assumed.
   if (licenseStream1 == null)
   {
      log.debug("confirmLicenseAgreement: acceptLicense1 not found");
      return true;
   }

   String licenseText = control.getServerLicense();

   if (licenseText == null)
   {
      log.debug("confirmLicenseAgreement: license text not found");
      return true;
   }

   byte[] licenseBytes = licenseText.getBytes(UTF8_CHARSET);
   ByteArrayInputStream licenseStream2 = new ByteArrayInputStream(licenseBytes);
   licenseStream3 = classLoader.getResourceAsStream("acceptLicense2");

   if (licenseStream3 == null)
   {
      log.debug("confirmLicenseAgreement: acceptLicense2 not found");

      // The first part was already opened, so it is closed before giving up.
      try
      {
         licenseStream1.close();
      }
      catch (IOException e) {}

      return true;
   }

   Vector<InputStream> streams = new Vector<>();

   streams.add(licenseStream1);
   streams.add(licenseStream2);
   streams.add(licenseStream3);

   SequenceInputStream stream = new SequenceInputStream(streams.elements());
   // Content-Length is the sum of the three parts. The license text is counted in UTF-8 bytes and
   // the class-path parts are taken from available(); writePage then copies exactly that many
   // bytes from the sequence.
   int length = licenseStream1.available()+licenseBytes.length+licenseStream3.available();

   writePage(stream,length,"HTTP/1.1 200 OK\r\n",
             null,request);

   return false;
}

/**
 * Handles the root path. A POST reads dir, sub and version, carries out one action (diagnostic
 * command, refresh, rescan, install or content directory update) and replies with a 302 back to
 * the same path; a GET builds the full status page. Any restart is requested only after the
 * response has been written, so the browser gets its page before the server goes down.
 */
private void requestStatus(HTTPRequest request)
   throws IOException
{
   String method = request.getMethod();
   String contentType = request.getHeader("content-type");

   log.debug("requestStatus: method=" + method + " contentType=" + contentType);

   boolean rescan = false;
   boolean newContentDir = false;

   if ("POST".equals(method))
   {
      log.debug("requestStatus: POST request");

      // Cleared on every POST; only a refresh or a failed directory update sets it again.
      contentDirValue = null;

      String content = request.getContent();
      String dir = "";
      String sub = null;
      String version = null;

      for (int pos = 0; pos < content.length(); pos++)
      {
         int end = content.indexOf('&',pos);

         if (end == -1)
         {
            end = content.length();
         }

         String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

         // dir is trimmed; sub and version are kept exactly as sent.
         if (param.startsWith("dir="))
         {
            dir = param.substring(4).trim();
         }
         else if (param.startsWith("sub="))
         {
            sub = param.substring(4);
         }
         else if (param.startsWith("version="))
         {
            version = param.substring(8);
         }

         pos = end;
      }

      // **** allow thread dump via config page status ****

      if ("#*xdump".equals(dir.toLowerCase()))
      {
         // These special values typed into the directory field are diagnostic commands rather than
         // paths; the comparison ignores case.
         String filepath = log.writeThreadDump();

         message = "Created thread dump file " + filepath;
      }
      else if ("#*xtrace".equals(dir.toLowerCase()) ||
               dir.toLowerCase().startsWith("#*xtrace "))
      {
         // "#*xtrace " is nine characters, so the argument starts at index 9. E.g. "#*xtrace
         // +http" gives "+http", which sets "http". "#*xtrace -" with nothing after it passes null
         // to clearXTrace.
         String command = dir.length() >= 10 ? dir.substring(9).trim() : "";

         if ("".equals(command))
         {
            message = getXTraceSettings();
         }
         else if (command.startsWith("+") && command.length() > 1)
         {
            String setting = command.substring(1).trim();

            log.setXTrace(setting);
            message = getXTraceSettings();
         }
         else if (command.startsWith("-"))
         {
            if (command.length() > 1)
            {
               String setting = command.substring(1).trim();

               log.clearXTrace(setting);
            }
            else
            {
               log.clearXTrace(null);
            }

            message = getXTraceSettings();
         }
         else
         {
            // Anything else, including "+" alone, is rejected.
            message = "Incorrect value for xTrace";
         }
      }
      else if ("cancel".equals(sub))
      {
      }
      else if ("refresh_status".equals(sub))
      {
         // A refresh keeps a non-empty typed directory in the field without saving it.
         if (!"".equals(dir))
         {
            contentDirValue = dir;
         }
      }
      else if (!propertiesTab && "reset".equals(sub))
      {
         // In the older layout Reset just clears the message. With propertiesTab, a reset
         // submission is not matched here and falls through to the directory branches below.
         message = null;
      }
      else if ("rescan".equals(sub))
      {
         message = null;
         // rescan makes the POST reply set newStatus and restart the server after the response.
         rescan = true;
      }
      else if ("install".equals(sub))
      {
         try
         {
            // Installs the package named "lansalor-" followed by the posted version; on success
            // the next status page loads with the relaunch script.
            control.installPackage("lansalor-" + version,null,false);

            installMessage = "LansaLor " + version +
                                  " installed successfully; relaunch in progress ....";
            relaunchServer = true;
         }
         catch (RuntimeActionException e)
         {
            // Error code 857 gets an extra link appended to its message; other codes show the
            // message alone.
            if (e.getCode() == 857)
            {
               installMessage = e.getMessage() + ". To extend this date, visit " +
               "<a href=\"https://shop.example/license-extend.html\" target=\"_blank\">this page</a>";
            }
            else
            {
               installMessage = e.getMessage();
            }
         }
         catch (RuntimeErrorException e)
         {
            installMessage = e.getMessage();
         }
      }
      else if ("".equals(dir))
      {
         // Reached for submissions such as update or save when the directory field is empty.
         message = "No content directory was specified";
      }
      else
      {
         message = null;

         try
         {
            log.debug("requestStatus: calling checkContentDirectory");
            // Throws LogErrorException with the reason when the directory cannot be used; the
            // reason then appears on the page without its "LansaLor: " prefix.
            server.checkContentDirectory(dir);
         }
         catch (LogErrorException e)
         {
            message = stripPrefix(e.getMessage());
            log.debug("requestStatus: " + message);
         }

         if (message == null)
         {
            log.debug("setting content directory " + dir);
            // The directory is saved only when the check passed; newContentDir then triggers the
            // restart after the response.
            context.saveLocalProperty("contentDir",dir,server);
            newContentDir = true; // trigger server restart
         }
         else
         {
            // A rejected directory is kept so the user can correct it.
            contentDirValue = dir;
         }
      }
   }

   String statusCode = "HTTP/1.1 200 OK\r\n";
   String redirectURL = null;

   if ("POST".equals(method))
   {
      statusCode = "HTTP/1.1 302 Found\r\n";
      redirectURL = "http://" + request.getHeader("host") + "/" + request.getPath();

      if (rescan || newContentDir)
      {
         newStatus = "Restarting";
      }
   }

   // Fetched before building the page because it decides both the directory section and whether an
   // "Error" status is shown as "Stopped".
   ArrayList<String> contentDirs = server.getAllContentDirs();
   StringBuilder builder = new StringBuilder();
   String statusMsg;

   builder.append(PAGE_START);

   // A POST gets only a short redirect body; all status content is produced by the GET that
   // follows.
   if (redirectURL != null)
   {
      builder.append("Redirection</title>\n</head>\n<body>\nYou are being redirected to <a href=\"");
      builder.append(redirectURL);
      builder.append("\">this page</a>\n</body>\n</html>");
   }
   else
   {
      // **** add displayName for web UI title ****

      builder.append("LansaLor Configuration</title>\n");
      builder.append("<script>\n");
      // The display name is HTML-encoded first and then escaped for a single-quoted JavaScript
      // string.
      builder.append("var displayName = '" +
                     htmlEncodeJS(htmlEncodeElement(control.getServerDisplayName())) + "';\n");
      builder.append("var configOptions = '" + configOptions + "';\n");
      builder.append("</script>\n");

      builder.append(
         "<script type=\"text/javascript\" src=\"status-script.js\"></script>\n" +
         "<script type=\"text/javascript\" src=\"relaunch-script.js\"></script>\n" +
         "<script>\n" +
         "function licenseDetails(key) {\n" +
         "    document.getElementById('details_key').value = key;\n" +
         "    document.getElementById('details_form').submit();\n" +
         "    return false;\n" +
         "}\n" +
         "// When the user clicks on the Install button, open the modal\n" +
         "var modal, installVersion;\n" +
         "function showInstallModal() {\n" +
         "    modal = document.getElementById('modal_background');\n" +
         "    var closeModal = document.getElementsByClassName('close')[0];\n" +
         "    document.getElementById('version_span').innerHTML = installVersion;\n" +
         "    document.getElementById('version_hidden').value = installVersion;\n" +
         "    closeModal.onclick = closeModalClicked;\n" +
         "    window.onclick = clickedOutsideModal;\n" +
         "    modal.style.display = 'block';\n" +
         "}\n" +
         "// When the user clicks on <span> (x), close the modal\n" +
         "function closeModalClicked() {\n" +
         "    modal.style.display = 'none';\n" +
         "}\n" +
         "// When the user clicks anywhere outside the modal, close it\n" +
         "function clickedOutsideModal(event) {\n" +
         "    if (event.target == modal) {\n" +
         "        modal.style.display = 'none';\n" +
         "    }\n" +
         "}\n" +
         "</script>\n" +
         "</head>\n");

      // The relaunch flag is consumed by this one page load.
      if (relaunchServer)
      {
         builder.append("<body onload=\"relaunchServer()\">\n");

         relaunchServer = false;
      }
      else
      {
         builder.append("<body onload=\"bodyOnLoad()\">\n");
      }

      // *** hidden form for license details request ***

      builder.append(
         "<form id=\"details_form\" action=\"https://shop.example/license-details.php\" " +
         "method=\"post\" target=\"_blank\" style=\"display: none\">\n" +
         "<input id=\"details_key\" type=\"hidden\" name=\"key\">\n" +
         "<input type=\"hidden\" name=\"sub\" value=\"show_details\">\n" +
         "</form>\n");

      builder.append("<div class=\"outer\">\n");
      builder.append("<script>writeStatusHeader();</script>\n");

      // **** add new version message (if any) ****

      ArrayList<PackageManager.NewVersionInfo> infoList = packageManager.getNewVersionInfo();
      // Each entry is either an available update (a non-empty update version) or a current version
      // that is no longer supported and has a replacement. An Install button is added only for the
      // LansaLor entry, and only when the matching package file is listed as available.
      if (infoList.size() > 0)
      {
         StringBuilder newVersionMsg = new StringBuilder();

         for (int i = 0; i < infoList.size(); i++)
         {
            PackageManager.NewVersionInfo info = infoList.get(i);
            String infoName = info.getName();
            String currentVer = info.getVersion();
            String newVer = "";
            String updateVer = info.getVersionUpdate();
            String versionUpdateURL = null;
            String installVer = null;

            if (!"".equals(updateVer))
            {
               versionUpdateURL = info.getVersionUpdateURL();
               append(newVersionMsg,"<span style=\"color:darkcyan\"><strong>",
                      infoName," ",updateVer," is now available\n",
                      "<br>For continued support and updates, install this version");
               // isPackageAvailable returns false on any error, so the Install button is left out
               // whenever the package list cannot be fetched.
               if ("LansaLor".equals(infoName) && isPackageAvailable("lansalor-" + updateVer))
               {
                  installVer = updateVer;
               }
            }
            else
            {
               newVer = info.getNewVersion();
               versionUpdateURL = info.getNewVersionURL();
               append(newVersionMsg,"<span style=\"color:red\"><strong>",
                      infoName," ",currentVer," is no longer supported\n",
                      "<br>For continued support and updates, install ",infoName," ",newVer);
               if ("LansaLor".equals(infoName) && isPackageAvailable("lansalor-" + newVer))
               {
                  installVer = newVer;
               }
            }

            if (!"".equals(versionUpdateURL))
            {
               append(newVersionMsg,"\n<br>For more information, see ",
                      "<a href=\"",versionUpdateURL,"\" ","target=\"_blank\">this section</a>");
            }

            if (installVer != null)
            {
               append(newVersionMsg,"\n<br>To install LansaLor ",installVer,
                      " and relaunch LansaLor, click Install:</strong></span>\n");
               // The inline script sets installVersion, which showInstallModal copies into the
               // modal's hidden version field; with several entries, the last script run wins.
               append(newVersionMsg,"<script>installVersion = '" + installVer + "';</script>\n");
               append(newVersionMsg,"<button onclick=\"showInstallModal()\"" +
                      " style=\"margin-left: 10px\">Install</button>");
            }

            // The closing tags are appended for every entry, whichever branch built it.
            append(newVersionMsg,"\n</strong></span>\n");
            builder.append(newVersionMsg.toString());

            newVersionMsg.setLength(0);
         }
      }

      if (installMessage != null)
      {
         builder.append("<p id=\"reload_message\" class=\"note\" style=\"color:red\">");
         builder.append(installMessage);
         builder.append("</p>\n");

         installMessage = null;
      }

      if (newStatus != null)
      {
         statusMsg = newStatus;

         newStatus = null;
      }
      else
      {
         // The status is the last comma-separated field of the component status; e.g.
         // "x,y,Running" gives "Running".
         String componentStatus = runtime.getComponentStatus("lansalor");

         statusMsg = componentStatus.substring(componentStatus.lastIndexOf(',')+1);

         // *** with no content directory, report the server as stopped rather than in error ***

         if ("Error".equals(statusMsg) && contentDirs.size() == 0)
         {
            statusMsg = "Stopped";
         }
      }

      // Add program info (if available) ...

      try
      {
         // Blank lines are dropped and the rest joined with <br> into one paragraph; e.g. "A\n\nB"
         // becomes <p class="prenote">A<br>B</p>, and all-blank text adds nothing.
         String aboutInfo = runtime.getAboutInfo();
         StringBuilder aboutBuilder = new StringBuilder();

         for (int pos = 0; pos < aboutInfo.length(); pos++)
         {
            int end = aboutInfo.indexOf('\n',pos);

            if (end == -1)
            {
               end = aboutInfo.length();
            }

            String line = aboutInfo.substring(pos,end).trim();

            if (!"".equals(line))
            {
               if (aboutBuilder.length() == 0)
               {
                  aboutBuilder.append("<p class=\"prenote\">");
               }
               else
               {
                  aboutBuilder.append("<br>");
               }

               aboutBuilder.append(line);
            }

            pos = end;
         }

         if (aboutBuilder.length() > 0)
         {
            aboutBuilder.append("</p>\n");
            builder.append(aboutBuilder.toString());
         }
      }
      catch (RuntimeActionException e)
      {
         // If the runtime cannot supply the information, its error message is shown in the same
         // paragraph style.
         builder.append("<p class=\"prenote\">");
         builder.append(e.getMessage());
         builder.append("</p>\n");
      }

      builder.append("<p class=\"note\">Your license type is " + initCap(getLicenseTypeConfig()));
      if (server.isLicenseTypeStarter() && isMelcoEX)
      {
         // *** Melco EX identification ***
         builder.append(" (Melco EX)");
      }
      builder.append(".\n");
      builder.append("For more information, select the License tab.</p>\n");

      if (statusMessage != null)
      {
         builder.append("<p class=\"note\" style=\"color:red\">");
         builder.append(statusMessage);
         builder.append("</p>\n");

         statusMessage = null;
      }

      long lastRescan = -1;
      // Epoch milliseconds of the last rescan; a missing, empty or unparsable value leaves -1.
      String lastRescanStr = context.getLocalProperty("lastRescan",server);

      if (lastRescanStr != null && !"".equals(lastRescanStr))
      {
         try
         {
            lastRescan = Long.parseLong(lastRescanStr);
         }
         catch (NumberFormatException e) {}
      }

      // The two layouts differ only in the paragraph class: the older one uses prenote only when
      // the status is an error.
      if (!propertiesTab)
      {
         builder.append(
            "<form name=\"statusform\" action=\"\" method=\"post\">\n" +
            "<p" + (isServerError(statusMsg) ? " class=\"prenote\"" : "") +
                          ">Media server status for " +
                          htmlEncodeElement(control.getServerDisplayName()) + ": " + statusMsg +
            "<button type=\"submit\" name=\"sub\" value=\"refresh_status\" " +
                    "style=\"margin-left: 15px\">Refresh&nbsp;status</button>\n");
      }
      else
      {
         builder.append(
            "<form name=\"statusform\" action=\"\" method=\"post\">\n" +
            "<p class=\"prenote\">Media server status for " +
            htmlEncodeElement(control.getServerDisplayName()) + ": " + statusMsg +
            "<button type=\"submit\" name=\"sub\" value=\"refresh_status\" " +
                    "style=\"margin-left: 15px\">Refresh&nbsp;status</button>\n");
      }

      // Without a recorded rescan, the Rescan button and the end of the status form are written
      // here. Otherwise the rescan paragraph below supplies both, so the form is closed exactly
      // once.
      if (lastRescan <= 0)
      {
         builder.append(
            "<button type=\"submit\" name=\"sub\" value=\"rescan\" " +
                    "style=\"margin-left: 15px\">Rescan</button></p>\n" +
            "</form>\n");
      }

      // Both patterns use the default locale and time zone; they format the current time and,
      // further down, the last rescan time.
      SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
      Date currentDate = new Date();

      if (!propertiesTab)
      {
         builder.append("<p" + (isServerError(statusMsg) ? " class=\"prenote\"" : "") + ">This page " +
                    "was last updated at " + timeFormat.format(currentDate) +
                    " on " + dateFormat.format(currentDate) + "</p>\n");
      }
      else
      {
         builder.append("<p class=\"note\">This page " +
                    "was last updated at " + timeFormat.format(currentDate) +
                    " on " + dateFormat.format(currentDate) + "</p>\n");
      }

      if (isServerError(statusMsg))
      {
         // Error details are fetched only for an Error or Failed status and are shown without the
         // program prefix.
         String errorInfo = runtime.getErrorInfo();

         errorInfo = stripPrefix(errorInfo);
         builder.append("<p class=\"note\" style=\"color:red\">" + errorInfo + "</p>\n");
      }

      if (lastRescan > 0)
      {
         Date rescanDate = new Date(lastRescan);
         builder.append(
            "<p>Your last rescan was at " + timeFormat.format(rescanDate) + " on " +
            dateFormat.format(rescanDate) +
            "<button type=\"submit\" name=\"sub\" value=\"rescan\" " +
                    "style=\"margin-left: 15px\">Rescan</button>\n" +
            "</form></p>\n");
      }

      // In the older layout, zero or one directory gets an editable field with Update and Reset
      // buttons. Several directories are only listed, each but the last with class note and the
      // last with lastnote.
      if (!propertiesTab)
      {
         if (contentDirs.size() <= 1)
         {
            if (contentDirs.size() == 0)
            {
               builder.append("<p>You have no content directory (music folder) selected.</p>\n");
            }
            else
            {
               builder.append("<p>Your selected content directory is "  + contentDirs.get(0) + "</p>\n");
            }

            // The platform flags switch to the prenote class because a platform help paragraph
            // follows.
            builder.append(!isSynology && !isASUSTOR && !isQNAP ? "<p>" : "<p class=\"prenote\">");

            if (contentDirs.size() == 0)
            {
               builder.append("Enter the ");
            }
            else
            {
               builder.append("To change this, enter the ");
            }

            builder.append(isSynology ? "location of" : "full path to");

            builder.append(" your content directory in the field below and click Update.</p>\n");

            if (isSynology)
            {
                builder.append("<p class=\"newline\">To find the correct location to enter, " +
                               "you can use File Station, as shown on " +
                               "<a href=\"http://docs.example/synology/contentdir.html\"" +
                               " target=\"_blank\">this page</a>.</p>\n");
            }
            else if (isASUSTOR)
            {
               builder.append("<p class=\"newline\">To find the correct path to enter, " +
                               "you can use File Explorer, as shown on " +
                               "<a href=\"http://docs.example/asustor/contentdir.html\"" +
                               " target=\"_blank\">this page</a>.</p>\n");
            }
            else if (isQNAP)
            {
               builder.append("<p class=\"newline\">To find the correct path to enter, " +
                               "you can use File Station, as shown on " +
                               "<a href=\"http://docs.example/qnap/contentdir.html\"" +
                               " target=\"_blank\">this page</a>.</p>\n");
            }

            builder.append(
               "<form name=\"contentdirform\" action=\"\" method=\"post\">\n" +
               "<p>Content directory: <input type=\"text\" size=\"30\" name=\"dir\"" +
               (contentDirValue != null ? " value=\"" + htmlEncodeAttribute(contentDirValue) + "\">" :
                                        ">") +
               "&nbsp;<button type=\"submit\" name=\"sub\" value=\"update\">Update</button>" +
               "&nbsp;<button type=\"submit\" name=\"sub\" value=\"reset\">Reset</button></p>\n" +
               "</form>\n");

            // The retained directory text is used once.
            contentDirValue = null;
         }
         else
         {
            builder.append(
               "<p class=\"prenote\">You have selected the following content directories:</p>\n");

            for (int i = 0; i < contentDirs.size(); i++)
            {
               if (i < contentDirs.size()-1)
               {
                  builder.append("<p class=\"note\">" + contentDirs.get(i) + "</p>\n");
               }
               else
               {
                  builder.append("<p class=\"lastnote\">" + contentDirs.get(i) + "</p>\n");
               }
            }
         }
      }
      else if (contentDirs.size() == 0)
      {
         // In the newer layout with no directory, the form offers Save, which posts sub=save and
         // so reaches the directory update branch.
         builder.append("<p class=\"prenote\">You have no content directory (music folder) selected.</p>\n");

         builder.append("<p class=\"note\">Enter the ");
         builder.append(isSynology ? "location of" : "full path to");

         builder.append(" your content directory in the field below and click Save.</p>\n");

         if (isSynology)
         {
             builder.append("<p class=\"newline\">To find the correct location to enter, " +
                            "you can use File Station, as shown on " +
                            "<a href=\"http://docs.example/synology/contentdir.html\"" +
                            " target=\"_blank\">this page</a>.</p>\n");
         }
         else if (isASUSTOR)
         {
            builder.append("<p class=\"newline\">To find the correct path to enter, " +
                            "you can use File Explorer, as shown on " +
                            "<a href=\"http://docs.example/asustor/contentdir.html\"" +
                            " target=\"_blank\">this page</a>.</p>\n");
         }
         else if (isQNAP)
         {
            builder.append("<p class=\"newline\">To find the correct path to enter, " +
                            "you can use File Station, as shown on " +
                            "<a href=\"http://docs.example/qnap/contentdir.html\"" +
                            " target=\"_blank\">this page</a>.</p>\n");
         }

         builder.append(
            "<form name=\"contentdirform\" action=\"\" method=\"post\">\n" +
            "<p class=\"note\">&nbsp;&nbsp;&nbsp;Content directory:&nbsp;&nbsp;" +
            "<input type=\"text\" size=\"30\" name=\"dir\"" +
            (contentDirValue != null ? " value=\"" + htmlEncodeAttribute(contentDirValue) + "\">" :
                                        ">") +
            "&nbsp;&nbsp;&nbsp;<button type=\"submit\" name=\"sub\" value=\"save\">" +
            "&nbsp;&nbsp;Save&nbsp;&nbsp;</button></p>\n" +
            "</form>\n");

         contentDirValue = null;
      }
      else
      {
         // In the newer layout, existing directories are listed read-only and changes are made
         // through the Properties tab.
         if (contentDirs.size() == 1)
         {
            builder.append("<p class=\"prenote\">You have selected the following content directory:</p>\n");
         }
         else
         {
            builder.append("<p class=\"prenote\">You have selected the following content directories:</p>\n");
         }

         for (int i = 0; i < contentDirs.size(); i++)
         {
            builder.append("<p class=\"note\">&nbsp;&nbsp;&nbsp;" + contentDirs.get(i) + "</p>\n");
         }

         builder.append("<p class=\"note\">To change this, select the Properties tab and update the contentDir property.</p>\n");
      }

      if (message != null)
      {
         builder.append("<p style=\"color:red\">");
         // Encoded because the message may carry a path or an exception text.
         builder.append(htmlEncodeElement(message));
         builder.append("</p>\n");

         message = null;
      }

      builder.append(
         "<p>For more information about using LansaLor, see the " +
         "<a href=\"http://docs.example/server2/quickstart.html\" " +
         "target=\"_blank\">Quick start</a> page.</p>\n");

      // *** modal ***

      builder.append(
         "<div id=\"modal_background\" class=\"modal\">\n" +
         "  <div class=\"modal-content\">\n" +
         "    <span class=\"close\">&times;</span>\n" +
         "    <p class=\"modal-text\">\n" +
         "    To install LansaLor <span id=version_span>x.x</span> and relaunch LansaLor, click the OK button below.\n" +
         "    To cancel and return to the configuration page, click Cancel.\n" +
         "    </p><p>\n" +
         "    <form name=\"install_form\" action=\"\" method=\"post\">\n" +
         "      <input id=\"version_hidden\" type=\"hidden\" name=\"version\" value=\"x.x\">\n" +
         "      <button class=\"medium\" type=\"submit\" name=\"sub\" value=\"install\" style=\"margin-left: 10px\">OK</button>\n" +
         "      <button class=\"medium\" type=\"submit\" name=\"sub\" value=\"cancel\" style=\"margin-left: 40px\">Cancel</button>\n" +
         "    </form>\n" +
         "</p>\n" +
         "  </div>\n" +
         "</div>\n");

      builder.append("</div>\n");
      builder.append(PAGE_END);
   }

   byte[] statusPageBytes = builder.toString().getBytes(UTF8_CHARSET);
   ByteArrayInputStream statusPageStream = new ByteArrayInputStream(statusPageBytes);
   int pageLength = statusPageBytes.length;

   writePage(statusPageStream,pageLength,statusCode,redirectURL,request);

   // The restart happens after writePage has sent the page; a failure is only logged.
   if (rescan || newContentDir)
   {
      try
      {
         control.restartServer(true);
      }
      catch (RuntimeErrorException e)
      {
         log.reportError("LansaLor: server restart failed: " + e.getMessage());
      }
   }
}

/**
 * True only when the package list was fetched and contains the exact file name, e.g. "lansalor-"
 * plus a version; any error gives false.
 */
private boolean isPackageAvailable(String packageFN)
{
   ArrayList<String> packageList = new ArrayList<>();
   String error;

   try
   {
      error = control.getAvailablePackages(packageList);

      if (error != null)
      {
         log.debug("isPackageAvailable: " + error);
         return false;
      }
   }
   catch (RuntimeErrorException e)
   {
      log.debug("isPackageAvailable: " + e);
      return false;
   }

   return packageList.contains(packageFN);
}

/**
 * Formats the active xTrace settings with Arrays.toString, e.g. "[http, db]".
 */
private String getXTraceSettings()
{
   String[] xTrace = log.getXTrace();

   if (xTrace.length > 0)
   {
      return "xTrace settings: " + Arrays.toString(xTrace);
   }
   else
   {
      return "No xTrace settings are active";
   }
}

/**
 * Only these two status words count as an error state, both for styling and for fetching error
 * details.
 */
private boolean isServerError(String status)
{
   return "Error".equals(status) || "Failed".equals(status);
}

/**
 * A POST with sub=ok records the current welcome version when welcomepage=no, and otherwise clears
 * the record; any POST then redirects to the root. A GET renders the welcome template, and if it
 * cannot be written, the error goes to the status page.
 */
private void requestWelcome(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestWelcome: POST request");

      redirect = true;
      redirectPage = "";

      String content = request.getContent();
      String welcomePage = null;
      String sub = null;

      for (int pos = 0; pos < content.length(); pos++)
      {
          int end = content.indexOf('&',pos);

          if (end == -1)
          {
             end = content.length();
          }

          String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

          if (param.startsWith("welcomepage="))
          {
             welcomePage = param.substring(12);
          }
          else if (param.startsWith("sub="))
          {
             sub = param.substring(4);
          }

          pos = end;
      }

      if ("ok".equals(sub))
      {
         if ("no".equals(welcomePage))
         {
            context.saveLocalProperty("noWelcomePage",getWelcomePageVersion(),server);
         }
         else
         {
            context.saveLocalProperty("noWelcomePage",null,server);
         }
      }
   }
   else
   {
      Map<String, String> subMap = createLicenseSubMap();
      String welcomePageName = getWelcomePageName();

      String error = writeResourcePage(welcomePageName,subMap,"HTTP/1.1 200 OK\r\n",null,request);

      if (error != null)
      {
         log.reportError(error);
         statusMessage = htmlEncodeElement(error);

         redirect = true;
         redirectPage = "";
      }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

/**
 * Builds the license paragraph: the type, an expiry or "no expiry date", a streamer line for trial
 * and full licenses, and an updates line. The updates line appears only when the updates expiry
 * differs from the license expiry, so the same date is not shown twice.
 */
private String getLicenseHTML()
{
   String licHTML = "<p class=\"note\">Your LansaLor license type is " +
                    initCap(getLicenseTypeConfig());
   if (server.isLicenseTypeStarter() && isMelcoEX)
   {
      // *** Melco EX identification ***
      licHTML += " (Melco EX)";
   }
   long licenseExpiry = server.getLicenseExpiry();
   long expiryTime = licenseExpiry;

   if (expiryTime > 0)
   {
      String dateStr = formatLocalDateTime(expiryTime);

      licHTML += ", expiring " + dateStr + ".\n";
   }
   else
   {
      licHTML += ", with no expiry date.\n";
   }

   if (server.isLicenseTypeTrial() || server.isLicenseTypeFull())
   {
      expiryTime = server.getStreamerExpiry();

      if (expiryTime > 0)
      {
         licHTML += "<br>Your MinimStreamer license";
         // A true result from server.parseInfo for the expiry time selects the past-tense wording.
         licHTML += server.parseInfo(expiryTime) ? " expired on " : " expires on ";
         licHTML += formatLocalDateTime(expiryTime) + ".\n";
      }
   }

   expiryTime = server.getUpdatesExpiry();

   if (expiryTime > 0 && expiryTime != licenseExpiry)
   {
      licHTML += "<br>Your license includes updates until " +
               formatLocalDateTime(expiryTime) + ".\n";
   }

   return licHTML;
}

/**
 * Converts epoch milliseconds to a LONG localized date and time in the system default zone.
 */
private String formatLocalDateTime(long timeMillis)
{
   ZonedDateTime dateTime = ZonedDateTime.ofInstant(
      Instant.ofEpochMilli(timeMillis),ZoneId.systemDefault());

   return localDateTimeFormat.format(dateTime);
}

/**
 * Date-only variant; it logs both its input and its output at debug level.
 */
private String formatLocalDate(long timeMillis)
{
   ZonedDateTime dateTime = ZonedDateTime.ofInstant(
      Instant.ofEpochMilli(timeMillis),ZoneId.systemDefault());
   String formattedDate = localDateFormat.format(dateTime);

   log.debug("formatLocalDate: timeMillis=" + timeMillis +
             " formattedDate=" + formattedDate);

   return formattedDate;
}

/**
 * A POST with sub=restart restarts the server, and every POST then redirects back to license.html.
 * A GET may first activate a starter license, then refreshes the license file, detects a
 * starter-to-full upgrade and renders license-<type>.html. If any step returns an error, the
 * license is reset to starter and the error is shown on the status page.
 */
private void requestLicense(HTTPRequest request)
   throws IOException
{
   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestLicense: POST request");

      String content = request.getContent();
      String sub = null;

      for (int pos = 0; pos < content.length(); pos++)
      {
          int end = content.indexOf('&',pos);

          if (end == -1)
          {
             end = content.length();
          }

          String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

          log.debug("requestLicense: param=" + param);

          if (param.startsWith("sub="))
          {
             sub = param.substring(4);
          }

          pos = end;
       }

       if ("restart".equals(sub))
       {
          // *** restart LansaLor ***

          server.restartServer();
       }

       writeRedirectPage(request,"license.html");
   }
   else
   {
      String errorMsg = null;

      // Activation runs only when cancelCreateStarterLicenseAction returns true and the license is
      // starter. A network failure is logged and leaves errorMsg null, so the page still renders.
      if (server.cancelCreateStarterLicenseAction() && server.isLicenseTypeStarter())
      {
         try
         {
            errorMsg = server.activateStarterLicense();
         }
         catch (Server.NetworkException e)
         {
            log.debug(e.getMessage());
         }
      }

      if (errorMsg == null)
      {
         server.cancelUpdateLicenseAction();

         String resourcePage = null;
         String updateInfo = null;
         String propertiesInfo = null;
         String formButton = null;
         Map<String,String> subMap = createLicenseSubMap();
         // Read before updating the file, so an upgrade can be detected by comparing the old and
         // new types.
         String originalLicType = server.getLicenseTypeString();
         ArrayList<String> updatedList = new ArrayList<String>();
         Server.FileData fileData = server.newFileData();

         try
         {
            // updateFile fills updatedList with the names of the properties it changed. On a
            // network failure fileData becomes null, which later skips the activation count line.
            errorMsg = fileData.updateFile(updatedList);
         }
         catch (Server.NetworkException e)
         {
            log.debug(e.getMessage());
            fileData = null;
         }

         if (errorMsg == null && server.isLicenseTypeFull() && "starter".equals(originalLicType))
         {
            // *** starter to full upgrade was accepted so add 'upgraded from starter' info ***

            resourcePage = "license-update.html";
            updateInfo = "Your license has been updated from " + initCap(originalLicType) +
                          " to " + initCap(getLicenseTypeConfig()) + ".\n";
            formButton = "<button class=\"medium\" type=\"submit\" name=\"sub\" value=\"ok\" " +
                         "style=\"margin-left: 30px\">OK</button>";
            // E.g. updated names ["a","b"] produce "The following properties have been updated: a,
            // b.". If either needs a restart, the OK button is replaced by Restart, which posts
            // sub=restart.
            if (updatedList.size() > 0)
            {
               boolean restartNeeded = false;

               propertiesInfo = "The following properties have been updated: ";
               for (int i = 0; i < updatedList.size(); i++)
               {
                  if (i > 0)
                  {
                     propertiesInfo += ", ";
                  }
                  String propName = updatedList.get(i);
                  propertiesInfo += propName;
                  if (server.isRestartProperty(propName))
                  {
                     restartNeeded = true;
                  }
               }
               propertiesInfo += ".\n";
               if (restartNeeded)
               {
                  propertiesInfo += "To activate the updated property values, " +
                                    "a LansaLor restart is needed.\n";

                  propertiesInfo += "</p><p>\n";
                  propertiesInfo += "To restart LansaLor, click Restart.\n";

                  formButton = "<button class=\"medium\" type=\"submit\" name=\"sub\" " +
                               "value=\"restart\" " +
                               "style=\"margin-left: 30px\">Restart</button>";
               }
            }
            else
            {
               propertiesInfo = "To continue, click OK.\n";
            }

            subMap.put("##update_info##",updateInfo);
            subMap.put("##properties_info##",propertiesInfo);
            subMap.put("##form_button##",formButton);
         }

         if (errorMsg == null)
         {
            String licHTML = getLicenseHTML();

            if (server.isLicenseTypeFull())
            {
               // *** add number of activations used ***

               if (fileData != null)
               {
                  int totalActivations = fileData.getProperty("activationsTotal").getIntValue();
                  int currentActivations = fileData.getProperty("activationsUsed").getIntValue();
                  long ukey = fileData.getProperty("ukey").getLongValue();

                  // The key is printed as sixteen uppercase hex digits, e.g. 255 becomes
                  // "00000000000000FF". It is passed to licenseDetails, which submits it through
                  // the hidden details form.
                  licHTML += "<br>You are using " + currentActivations + " of " +
                             totalActivations + " license " +
                             "activations\n(click <a href=\"\" onclick=\"return " +
                             "licenseDetails('" +
                             String.format("%016X",ukey) +
                             "');\">here</a> for details)\n";
               }
            }

            // The default template is chosen by license type, e.g. "license-trial.html".
            if (resourcePage == null)
            {
               resourcePage = "license-" + getLicenseTypeConfig() + ".html";
            }

            if (server.isLicenseTypeStarter())
            {
               // *** check if recently expired trial licence ***

               String trialVersion = context.getLocalProperty("trialVersion",server);

               // The expired-trial notice is considered when the layout test against "2.2" fails,
               // or when the stored trialVersion compares at or above the program version.
               if (server.compareVersion("2.2",programVersion) > 0 ||
                   (trialVersion != null && server.compareVersion(trialVersion,programVersion) >= 0))
               {
                  String trialExpiryStr = context.getLocalProperty("trialExpiry",server);

                  if (trialExpiryStr != null && !"".equals(trialExpiryStr))
                  {
                     long trialExpiry = -1;

                     try
                     {
                        trialExpiry = Long.parseLong(trialExpiryStr);
                     }
                     catch (NumberFormatException e)
                     {
                     }

                     // An unparsable expiry stays at -1 and is skipped. A positive one for which
                     // parseInfo returns true switches to the no-trial template.
                     if (trialExpiry > 0 && server.parseInfo(trialExpiry))
                     {
                        // *** change resource page and add trial expiry info ***

                        resourcePage = "license-starter-notrial.html";
                        String dateStr = formatLocalDateTime(trialExpiry);

                        licHTML += "<br>Your trial license expired on " + dateStr + "\n";
                     }
                  }
               }
            }

            subMap.put("##license_html##",licHTML);

            long updatesExpiry = server.getUpdatesExpiry();
            if (updatesExpiry > 0)
            {
               // DateFormat.format accepts a Long as epoch milliseconds and formats it in the
               // default time zone.
               subMap.put("##updates_expiry##",
                          DateFormat.getDateInstance(DateFormat.LONG).format(updatesExpiry));
            }

            long streamerExpiry = server.getStreamerExpiry();
            if (streamerExpiry > 0)
            {
               subMap.put("##streamer_expiry##",
                          DateFormat.getDateInstance(DateFormat.LONG).format(streamerExpiry));
            }

            errorMsg = writeResourcePage(resourcePage,subMap,"HTTP/1.1 200 OK\r\n",null,request);
         }
         else
         {
            // A multi-line message gets the reset note on a new line; a single-line one gets it
            // after a semicolon.
            if (errorMsg.contains("\n"))
            {
               // *** multi-line error message ***
               errorMsg += "\nResetting to Starter Edition";
            }
            else
            {
               errorMsg += "; resetting to Starter Edition";
            }
            // setProperty returns "" on success. The active profile is then reselected under the
            // new license type, and the changes it reports are passed to restartIfNeeded.
            String reactivationStatus = context.setProperty("#license_type","starter",server);

            if ("".equals(reactivationStatus))
            {
               ArrayList<String> changes = new ArrayList<String>();
               String result = server.selectProfile(server.getActiveProfile(),changes);

               if (result == null)
               {
                  server.restartIfNeeded(changes);
               }
               else
               {
                  reactivationStatus = result;
               }
            }

            if (!"".equals(reactivationStatus))
            {
               errorMsg += "\n" + reactivationStatus;
            }
         }
      }

      if (errorMsg != null)
      {
         log.reportError(errorMsg);
         // Encoded first, then line breaks are turned into <br>, so the message keeps its lines on
         // the status page.
         statusMessage = htmlEncodeElement(errorMsg).replace("\n","<br>");

         writeRedirectPage(request,"");
      }
   }
}

/**
 * A POST always redirects to confirm-trial.html, unless some field equals exactly "sub=cancel",
 * which sends the user to the root instead.
 */
private void requestActivateTrial(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestActivateTrial: POST request");

      redirect = true;
      redirectPage = "confirm-trial.html";

      String content = request.getContent();

      for (int pos = 0; pos < content.length(); pos++)
      {
         int end = content.indexOf('&',pos);

         if (end == -1)
         {
            end = content.length();
         }

         String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

         log.debug("requestActivateTrial: param=" + param);

         if (param.equals("sub=cancel"))
         {
            redirectPage = "";
         }

         pos = end;
      }
   }
   else
   {
      Map<String,String> subMap = createLicenseSubMap();
      String error = writeResourcePage("activate-trial.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);

      if (error != null)
      {
         log.reportError(error);
         statusMessage = htmlEncodeElement(error);

         redirect = true;
         redirectPage = "";
      }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

/**
 * A POST either cancels back to license.html or switches the license to trial with an optional
 * email, reselects the active profile and reads the license file to report the outcome. Success
 * redirects to the root with statusMessage set. A failure stores confirmTrialStatus and the email;
 * with redirectPage still null, the redirect returns to this same page to show them.
 */
private void requestConfirmTrial(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestConfirmTrial: POST request");

      redirect = true;

      String content = request.getContent();
      String email = null;
      String sub = null;

      for (int pos = 0; pos < content.length(); pos++)
      {
         int end = content.indexOf('&',pos);

         if (end == -1)
         {
            end = content.length();
         }

         String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

         if (param.startsWith("email="))
         {
            email = param.substring(6);
         }
         else if (param.equals("sub=cancel"))
         {
            sub = "cancel";
         }

         pos = end;
      }

      if ("cancel".equals(sub))
      {
         redirectPage = "license.html";
      }
      else
      {
         // *** email entry was not cancelled so activate trial ***

         boolean unitTestTrial = false;

         // An email starting with "*ut*" has the marker removed and requests a two-minute trial.
         if (email.startsWith("*ut*"))
         {
            email = email.substring(4);
            unitTestTrial = true;
         }

         if ("".equals(email) || email.matches("^.+@.+(\\.[^\\.]+)+$"))
         {
            // The new value is "trial" followed by '&'-separated settings, each built as
            // name=value and passed through urlEncodeQueryData.
            String newLicType = "trial";

            if (!"".equals(email))
            {
               String trialEmailStr = "trialEmail=" + email;

               newLicType += "&" + HTTPContext.urlEncodeQueryData(trialEmailStr,'%');

               newLicType += "&trialEmailConsent=true";
            }

            if (unitTestTrial)
            {
               // *** use a 2-minute trial duration for unit testing ***

               newLicType += "&duration=PT2M";
            }

            String errorMsg = context.setProperty("#license_type",newLicType,server);

            if ("".equals(errorMsg))
            {
               ArrayList<String> changes = new ArrayList<String>();
               String result = server.selectProfile(server.getActiveProfile(),changes);

               if (result == null)
               {
                  server.restartIfNeeded(changes);
               }
               else
               {
                  errorMsg = result;
               }
            }

            if ("".equals(errorMsg))
            {
               Server.FileData fileData = server.newFileData();
               String readError = fileData.readFile("lansalor.license",false,3);

               if (readError == null)
               {
                  int activationChange = fileData.getProperty("activationChange").getIntValue();
                  // An activationChange of 0 is reported as "reactivated", and any other value as
                  // "activated".
                  String changedStr = activationChange == 0 ? "reactivated" : "activated";

                  statusMessage = "Your trial license has been " + changedStr + " successfully";
               }
               else
               {
                  errorMsg = readError;
               }
            }

            if ("".equals(errorMsg))
            {
               redirectPage = "";
            }
            else
            {
               confirmTrialStatus = htmlEncodeElement(errorMsg).replace("\n","<br>");
            }
         }
         else
         {
            confirmTrialStatus = "This email address is not valid";
         }
      }

      // Only failures set the status, so the email is kept only for refilling the form after an
      // error.
      if (confirmTrialStatus != null)
      {
         log.debug(confirmTrialStatus);

         lastTrialEmail = email;
      }
   }
   else
   {
      Map<String,String> subMap = createLicenseSubMap();

      // Refills the email entered before the last failure, encoded for use in an attribute.
      subMap.put("##email##",lastTrialEmail != null ? htmlEncodeAttribute(lastTrialEmail) : "");

      subMap.put("##message##",confirmTrialStatus != null ?
                               "<p class=\"note\" style=\"color:red\">" +
                                confirmTrialStatus + "</p>\n" : "");

      String error = writeResourcePage("confirm-trial.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);

      // Cleared only after a successful render; a failed render moves the message to the status
      // page instead.
      if (error == null)
      {
         lastTrialEmail = null;
         confirmTrialStatus = null;
      }
      else
      {
         log.reportError(error);
         statusMessage = confirmTrialStatus != null ? confirmTrialStatus : htmlEncodeElement(error);
         confirmTrialStatus = null;

         redirect = true;
         redirectPage = "";
      }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

/**
 * Same flow as requestConfirmTrial, for a full license. Empty email or code fields are rejected
 * with a message, fields absent from the form are left out of the new license value, and success
 * reports activation counts on the status page.
 */
private void requestActivateFull(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestActivateFull: POST request");

      redirect = true;

      String content = request.getContent();
      String email = null;
      String licenseCode = null;
      boolean cancel = false;

      for (int pos = 0; pos < content.length(); pos++)
      {
         int end = content.indexOf('&',pos);

         if (end == -1)
         {
            end = content.length();
         }

         String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

         if (param.startsWith("email="))
         {
            email = param.substring(6);
         }
         else if (param.startsWith("licensecode="))
         {
            licenseCode = param.substring(12);
         }
         else if (param.equals("sub=cancel"))
         {
            cancel = true;
         }

         pos = end;
      }

      if (cancel)
      {
         redirectPage = "";
      }
      else
      {
         // An empty field is rejected, but a field missing from the form (null) passes and is left
         // out of the new value.
         if ("".equals(email))
         {
            activationStatus = "Email address for license was not specified";
         }
         else if ("".equals(licenseCode))
         {
            activationStatus = "License code was not specified";
         }
         else
         {
            String newLicType = "full";

            // *** add licenseEmail and licenseCode ***

            if (email != null)
            {
               String licenseEmailStr = "licenseEmail=" + email;

               newLicType += "&" + HTTPContext.urlEncodeQueryData(licenseEmailStr,'%');
            }
            if (licenseCode != null)
            {
               String licenseCodeStr = "licenseCode=" + licenseCode;

               newLicType += "&" + HTTPContext.urlEncodeQueryData(licenseCodeStr,'%');
            }

            String errorMsg = context.setProperty("#license_type",newLicType,server);

            if ("".equals(errorMsg))
            {
               ArrayList<String> changes = new ArrayList<String>();
               String result = server.selectProfile(server.getActiveProfile(),changes);

               if (result == null)
               {
                  server.restartIfNeeded(changes);
               }
               else
               {
                  errorMsg = result;
               }
            }

            if ("".equals(errorMsg))
            {
               Server.FileData fileData = server.newFileData();
               String readError = fileData.readFile("lansalor.license",false,3);

               if (readError == null)
               {
                  int activationChange = fileData.getProperty("activationChange").getIntValue();
                  int totalActivations = fileData.getProperty("activationsTotal").getIntValue();
                  int currentActivations = fileData.getProperty("activationsUsed").getIntValue();
                  long ukey = fileData.getProperty("ukey").getLongValue();
                  String changedStr = activationChange == 0 ? "reactivated" : "activated";

                  statusMessage = "Your full license has been " + changedStr + " successfully";
                  statusMessage += "<br>You are using " + currentActivations + " of " +
                                   totalActivations + " license " +
                                   "activations (click <a href=\"\" onclick=\"return " +
                                   "licenseDetails('" +
                                   String.format("%016X",ukey) +
                                   "');\">here</a> for details)";
               }
               else
               {
                  errorMsg = readError;
               }
            }

            if ("".equals(errorMsg))
            {
               redirectPage = "";
            }
            else
            {
               activationStatus = htmlEncodeElement(errorMsg).replace("\n","<br>");
            }
         }
      }

      // A failure keeps email and code so the form is refilled; on success activationStatus stays
      // null and nothing is kept.
      if (activationStatus != null)
      {
         log.debug(activationStatus);

         lastLicenseEmail = email;
         lastLicenseCode = licenseCode;
      }
  }
  else
  {
      Map<String,String> subMap = createLicenseSubMap();

      subMap.put("##email##",lastLicenseEmail != null ? htmlEncodeAttribute(lastLicenseEmail) : "");

      subMap.put("##licensecode##",lastLicenseCode != null ? htmlEncodeAttribute(lastLicenseCode) : "");

      subMap.put("##message##",activationStatus != null ?
                               "<p class=\"note\" style=\"color:red\">" +
                                activationStatus + "</p>\n" : "");

      String error = writeResourcePage("activate-full.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);

      if (error == null)
      {
         lastLicenseEmail = null;
         lastLicenseCode = null;
         activationStatus = null;
      }
      else
      {
         log.reportError(error);
         statusMessage = activationStatus != null ? activationStatus : htmlEncodeElement(error);
         activationStatus = null;

         redirect = true;
         redirectPage = "";
      }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

/**
 * Two-step deactivation. sub=deactivate checks which settings of the active profile are restricted
 * under a starter license. If any are, the user is sent to confirm-deactivate.html; otherwise sub
 * is rewritten to do_deactivate and deactivation happens in the same request. A GET renders the
 * template for the current trial or full license.
 */
private void requestDeactivateLicense(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;
   String resourcePage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestDeactivateLicense: POST request");

      redirect = true;

      String content = request.getContent();
      String sub = null;
      boolean cancel = false;

      for (int pos = 0; pos < content.length(); pos++)
      {
         int end = content.indexOf('&',pos);

         if (end == -1)
         {
            end = content.length();
         }

         String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

         if (param.equals("sub=cancel"))
         {
            cancel = true;
         }
         else if (param.startsWith("sub="))
         {
            sub = param.substring(4);
         }

         pos = end;
      }

      if (cancel)
      {
         redirectPage = "license.html";
      }
      else
      {
         if ("deactivate".equals(sub))
         {
            Map<String,String> restrictedMap = new HashMap<>();
            String errorMsg = server.checkStarterProfile(server.getActiveProfile(),restrictedMap);

            if (errorMsg == null)
            {
               if (restrictedMap.size() > 0)
               {
                  // *** restriction confirmation needed ***

                  redirectPage = "confirm-deactivate.html";
               }
               else
               {
                  sub = "do_deactivate";
               }
            }
            else
            {
               statusMessage = htmlEncodeElement(errorMsg);

               redirectPage = "";
            }
         }

         if ("do_deactivate".equals(sub))
         {
            // Read before switching to starter, so the message names the type that was
            // deactivated. For a full license, the license file is re-read to show the remaining
            // activations.
            String licType = getLicenseTypeConfig();
            String errorMsg = context.setProperty("#license_type","starter",server);

            if ("".equals(errorMsg))
            {
               ArrayList<String> changes = new ArrayList<>();
               String result = server.selectProfile(server.getActiveProfile(),changes);

               if (result == null)
               {
                  server.restartIfNeeded(changes);
               }
               else
               {
                  errorMsg = result;
               }
            }

            if ("".equals(errorMsg))
            {
               if ("full".equals(licType))
               {
                  Server.FileData fileData = server.newFileData();
                  String readError = fileData.readFile("lansalor.license",false,3);

                  if (readError == null)
                  {
                     int totalActivations = fileData.getProperty("activationsTotal").getIntValue();
                     int currentActivations = fileData.getProperty("activationsUsed").getIntValue();
                     long ukey = fileData.getProperty("ukey").getLongValue();

                     statusMessage = "Your " + licType +
                                 " license has been deactivated successfully";
                     statusMessage += "<br>You are using " + currentActivations + " of " +
                                   totalActivations + " license " +
                                   "activations (click <a href=\"\" onclick=\"return " +
                                   "licenseDetails('" +
                                   String.format("%016X",ukey) +
                                   "');\">here</a> for details)";
                  }
                  else
                  {
                     errorMsg = readError;
                  }
               }
               else
               {
                  statusMessage = "Your " + licType +
                                  " license has been deactivated successfully";
               }
            }

            // Any error replaces the success text.
            if (!"".equals(errorMsg))
            {
               statusMessage = htmlEncodeElement(errorMsg).replace("\n","<br>");
            }

            redirectPage = "";
         }
         else if (!"deactivate".equals(sub))
         {
            // *** expected sub=deactivate or sub=do_deactivate but got something else ***

            statusMessage = "Unexpected submission action '" + htmlEncodeElement(sub) + "'";
            redirectPage = "";
         }
      }
   }
   else
   {
      // Only trial and full licenses have a deactivation page; other types go back to the status
      // page with a message.
      if (server.isLicenseTypeTrial())
      {
         resourcePage = "deactivate-trial.html";
      }
      else if (server.isLicenseTypeFull())
      {
         resourcePage = "deactivate-full.html";
      }
      else
      {
         statusMessage = "Incorrect license type " + getLicenseTypeConfig() +
                         " for deactivation page";
         log.debug(statusMessage);

         redirect = true;
         redirectPage = "";
      }

      if (resourcePage != null)
      {
         Map<String,String> subMap = createLicenseSubMap();
         String error = writeResourcePage(resourcePage,subMap,
                                          "HTTP/1.1 200 OK\r\n",null,request);
         if (error != null)
         {
            log.reportError(error);
            statusMessage = htmlEncodeElement(error);

            redirect = true;
            redirectPage = "";
         }
      }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

/**
 * Lists the restricted settings of the active profile as "<br>name = value" lines, both parts
 * encoded, and renders the confirmation page. An error from the check or from the render goes to
 * the status page.
 */
private void requestConfirmDeactivate(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String restrictedData = "";
   Map<String,String> restrictedMap = new HashMap<>();
   String errorMsg = server.checkStarterProfile(server.getActiveProfile(),restrictedMap);

   if (errorMsg == null)
   {
      if (restrictedMap.size() > 0)
      {
         for (Map.Entry<String,String> mapEntry : restrictedMap.entrySet())
         {
            restrictedData += "<br>" + htmlEncodeElement(mapEntry.getKey()) +
                              " = " + htmlEncodeElement(mapEntry.getValue());
         }
      }

      String activeProfile = server.getActiveProfile();
      Map<String,String> subMap = createLicenseSubMap();

      subMap.put("##current_profile##",htmlEncodeElement(activeProfile));
      subMap.put("##restricted_settings##",restrictedData);

      errorMsg = writeResourcePage("confirm-deactivate.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);
   }

   if (errorMsg != null)
   {
      log.reportError(errorMsg);
      statusMessage = htmlEncodeElement(errorMsg);

      redirect = true;
   }

   if (redirect)
   {
      writeRedirectPage(request,"");
   }
}

/**
 * Substitutions common to all license pages; callers add page-specific keys before writing.
 */
private Map<String,String> createLicenseSubMap()
{
   Map<String,String> map = new HashMap<>();

   map.put("##license_type##",getLicenseTypeConfig());
   map.put("##display_name##",htmlEncodeJS(htmlEncodeElement(control.getServerDisplayName())));
   map.put("##config_options##",configOptions);

   return map;
}

/**
 * For a starter license, a select POST first checks the chosen profile for settings restricted
 * under starter. If any are found, the name is stashed in profileSelectName and the user is sent
 * to profile-confirm-select.html. Otherwise, and for other licenses, the profile is selected at
 * once. With redirectPage null, the redirect returns to profile-select.html.
 */
private void requestProfileSelect(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestProfileSelect: POST request");

      redirect = true;

      String content = request.getContent();
      String sub = null;
      boolean cancel = false;
      String profileName = null;

      for (int pos = 0; pos < content.length(); pos++)
      {
         int end = content.indexOf('&',pos);

         if (end == -1)
         {
            end = content.length();
         }

         String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

         log.debug("requestProfileSelect: param=" + param);

         if (param.equals("sub=cancel"))
         {
            cancel = true;
         }
         else if (param.startsWith("sub="))
         {
            sub = param.substring(4);
         }
         else if (param.startsWith("profile="))
         {
            profileName = param.substring(8);
         }

         pos = end;
      }

      if (cancel)
      {
      }
      else
      {
         if ("select".equals(sub))
         {
            if (server.isLicenseTypeStarter())
            {
               Map<String,String> restrictedMap = new HashMap<>();
               String errorMsg = server.checkStarterProfile(profileName,restrictedMap);

               if (errorMsg == null)
               {
                  if (restrictedMap.size() > 0)
                  {
                     // *** restriction confirmation needed ***

                     redirectPage = "profile-confirm-select.html";
                     profileSelectName = profileName;
                  }
                  else
                  {
                     sub = "do_select";
                  }
               }
               else
               {
                  profileSelectStatus = htmlEncodeElement(errorMsg);
               }
            }
            else
            {
               sub = "do_select";
            }
         }

         if ("do_select".equals(sub))
         {
            String currentActiveProfile = server.getActiveProfile();
            log.debug("requestProfileSelect: currentActiveProfile=" + currentActiveProfile);
            ArrayList<String> changes = new ArrayList<String>();

            String result = server.selectProfile(profileName,changes);

            if (result == null)
            {
               profileSelectStatus = "Your current profile is now '" +
                                               htmlEncodeElement(profileName) + "'";
            }
            else
            {
               profileSelectStatus = htmlEncodeElement(result).replace("\n","<br>");
            }

            String newActiveProfile = server.getActiveProfile();
            log.debug("requestProfileSelect: newActiveProfile=" + newActiveProfile);

            // The restart check runs only when the active profile actually changed, even if
            // selectProfile returned an error.
            if (!newActiveProfile.equals(currentActiveProfile))
            {
               server.restartIfNeeded(changes);
            }
         }
         else if (!"select".equals(sub))
         {
            // *** expected sub=select or sub=do_select but got something else ***

            profileSelectStatus = "Unexpected submission action '" + htmlEncodeElement(sub) + "'";
         }
      }
   }
   else
   {
      Map<String,String> subMap = createProfileSubMap();

      subMap.put("##message##",profileSelectStatus != null ?
                               "<p class=\"note\" style=\"color:red\">" +
                                profileSelectStatus + "</p>\n" : "");

      String error = writeResourcePage("profile-select.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);

      if (error == null)
      {
         profileSelectStatus = null;
      }
      else
      {
         log.reportError(error);
         statusMessage = profileSelectStatus != null ? profileSelectStatus : htmlEncodeElement(error);
         profileSelectStatus = null;

         redirect = true;
         redirectPage = "";
      }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

/**
 * Reads the profile stashed by requestProfileSelect, recomputes its restricted settings and
 * renders the confirmation page; an error is shown back on profile-select.html.
 */
private void requestProfileConfirmSelect(HTTPRequest request)
   throws IOException
{
   String restrictedData = "";
   Map<String,String> subMap;
   Map<String,String> restrictedMap = new HashMap<>();
   String error = server.checkStarterProfile(profileSelectName,restrictedMap);

   if (error == null)
   {
      subMap = createProfileSubMap();
      subMap.put("##new_profile##",htmlEncodeElement(profileSelectName));
      subMap.put("##new_profile_attr##",htmlEncodeAttribute(profileSelectName));
      // The stash is single-use: it is cleared as soon as its values are in the substitution map.
      profileSelectName = null;

      if (restrictedMap.size() > 0)
      {
         for (Map.Entry<String,String> mapEntry : restrictedMap.entrySet())
         {
            restrictedData += "<br>" + htmlEncodeElement(mapEntry.getKey()) +
                              " = " + htmlEncodeElement(mapEntry.getValue());
         }
      }

      subMap.put("##restricted_settings##",restrictedData);

      error = writeResourcePage("profile-confirm-select.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);
   }

   if (error != null)
   {
      log.reportError(error);
      profileSelectStatus = htmlEncodeElement(error);

      writeRedirectPage(request,"profile-select.html");
   }
}

/**
 * Checks the name's characters, creates the profile and redirects back here with the result. A GET
 * for a starter license still renders the page, with a message that create is not supported.
 */
private void requestProfileCreate(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestProfileCreate: POST request");

      redirect = true;

      String content = request.getContent();
      String sub = null;
      String profileName = null;

      for (int pos = 0; pos < content.length(); pos++)
      {
          int end = content.indexOf('&',pos);

          if (end == -1)
          {
             end = content.length();
          }

          String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

          log.debug("requestProfileCreate: param=" + param);

          if (param.startsWith("sub="))
          {
             sub = param.substring(4);
          }
          else if (param.startsWith("profile="))
          {
             profileName = param.substring(8);
          }

          pos = end;
       }

       if ("create".equals(sub))
       {
          // checkProfileNameChars returns null for an acceptable name and otherwise the reason, in
          // which case creation is skipped.
          String result = Server.checkProfileNameChars(profileName);

          if (result == null)
          {
             result = context.createProfile(profileName,server);
          }

          if (result == null)
          {
             profileCreateStatus = "Profile '" + htmlEncodeElement(profileName) + "' has been created";
          }
          else
          {
             profileCreateStatus = htmlEncodeElement(result);
          }
       }
       else
       {
          // *** expected sub=create but got something else ***

          profileCreateStatus = "Unexpected submission action '" + htmlEncodeElement(sub) + "'";
       }
   }
   else
   {
       if (server.isLicenseTypeStarter())
       {
          profileCreateStatus = "Starter Edition: profile create not supported";
       }

       Map<String,String> subMap = createProfileSubMap();

       subMap.put("##message##",profileCreateStatus != null ?
                               "<p class=\"note\" style=\"color:red\">" +
                                profileCreateStatus + "</p>\n" : "");

      String error = writeResourcePage("profile-create.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);

      if (error == null)
      {
         profileCreateStatus = null;
      }
      else
      {
         log.reportError(error);
         statusMessage = profileCreateStatus != null ? profileCreateStatus : htmlEncodeElement(error);
         profileCreateStatus = null;

         redirect = true;
         redirectPage = "";
      }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

/**
 * Same pattern as create: checks the new name, renames the profile and redirects back here with
 * the result.
 */
private void requestProfileRename(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestProfileRename: POST request");

      redirect = true;

      String content = request.getContent();
      String sub = null;
      String profileName = null;
      String newProfileName = null;

      for (int pos = 0; pos < content.length(); pos++)
      {
          int end = content.indexOf('&',pos);

          if (end == -1)
          {
             end = content.length();
          }

          String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

          log.debug("requestProfileRename: param=" + param);

          if (param.startsWith("sub="))
          {
             sub = param.substring(4);
          }
          else if (param.startsWith("profile="))
          {
             profileName = param.substring(8);
          }
          else if (param.startsWith("newprofile="))
          {
             newProfileName = param.substring(11);
          }

          pos = end;
       }

       if ("rename".equals(sub))
       {
          String result = Server.checkProfileNameChars(newProfileName);

          if (result == null)
          {
             result = context.renameProfile(profileName,newProfileName,server);
          }

          if (result == null)
          {
             profileRenameStatus = "Profile '" + htmlEncodeElement(profileName) + "' has been renamed to '" +
                                    htmlEncodeElement(newProfileName) + "'." ;
          }
          else
          {
             profileRenameStatus = htmlEncodeElement(result);
          }
       }
       else
       {
          // *** expected sub=rename but got something else ***

          profileRenameStatus = "Unexpected submission action '" + htmlEncodeElement(sub) + "'";
       }
   }
   else
   {
       if (server.isLicenseTypeStarter())
       {
          profileRenameStatus = "Starter Edition: profile rename not supported";
       }

       Map<String,String> subMap = createProfileSubMap();

       subMap.put("##message##",profileRenameStatus != null ?
                               "<p class=\"note\" style=\"color:red\">" +
                                profileRenameStatus + "</p>\n" : "");

      String error = writeResourcePage("profile-rename.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);

      if (error == null)
      {
         profileRenameStatus = null;
      }
      else
      {
         log.reportError(error);
         statusMessage = profileRenameStatus != null ? profileRenameStatus : htmlEncodeElement(error);
         profileRenameStatus = null;

         redirect = true;
         redirectPage = "";
      }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

/**
 * Renders the export page only; the downloads themselves are served by writeProfile for paths
 * ending in ".profile".
 */
private void requestProfileExport(HTTPRequest request)
   throws IOException
{
   Map<String,String> subMap = createProfileSubMap();
   String error = writeResourcePage("profile-export.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);

   if (error != null)
   {
      log.reportError(error);
      statusMessage = htmlEncodeElement(error);

      writeRedirectPage(request,"");
   }
}

/**
 * The text returned by importProfile is shown as it is, whether it reports success or failure,
 * encoded and with its lines turned into <br>. It goes into ##message_text##, so the template
 * supplies the surrounding paragraph.
 */
private void requestProfileImport(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestProfileImport: POST request");

      redirect = true;

      String content = request.getContent();
      String sub = null;
      String fileName = null;
      String fileData = null;

      for (int pos = 0; pos < content.length(); pos++)
      {
          int end = content.indexOf('&',pos);

          if (end == -1)
          {
             end = content.length();
          }

          String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

          log.debug("requestProfileImport: param=" + param);

          if (param.startsWith("sub="))
          {
             sub = param.substring(4);
          }
          else if (param.startsWith("filename="))
          {
             fileName = param.substring(9);
          }
          else if (param.startsWith("filedata="))
          {
             fileData = param.substring(9);
          }

          pos = end;
       }

       if ("import".equals(sub))
       {
          String result = server.importProfile(fileName,fileData);

          profileImportStatus = htmlEncodeElement(result).replace("\n","<br>");
       }
       else
       {
          // *** expected sub=import but got something else ***

          profileImportStatus = "Unexpected submission action '" + htmlEncodeElement(sub) + "'";
       }
   }
   else
   {
      Map<String,String> subMap = createProfileSubMap();

      subMap.put("##message_text##",profileImportStatus != null ? profileImportStatus : "");

      String error = writeResourcePage("profile-import.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);

      if (error == null)
      {
         profileImportStatus = null;
      }
      else
      {
         log.reportError(error);
         statusMessage = profileImportStatus != null ? profileImportStatus : htmlEncodeElement(error);
         profileImportStatus = null;

         redirect = true;
         redirectPage = "";
      }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

private void requestProfileView(HTTPRequest request)
   throws IOException
{
   Map<String,String> subMap = createProfileSubMap();
   String error = writeResourcePage("profile-view.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);

   if (error != null)
   {
      log.reportError(error);
      statusMessage = htmlEncodeElement(error);

      writeRedirectPage(request,"");
   }
}

/**
 * sub=reset resets the active profile, sub=cancel does nothing and anything else is reported;
 * every POST redirects back here.
 */
private void requestProfileReset(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestProfileReset: POST request");

      redirect = true;

      String content = request.getContent();
      String sub = null;

      for (int pos = 0; pos < content.length(); pos++)
      {
         int end = content.indexOf('&',pos);

         if (end == -1)
         {
            end = content.length();
         }

         String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

         log.debug("requestProfileReset: param=" + param);

         if (param.startsWith("sub="))
         {
            sub = param.substring(4);
         }

         pos = end;
      }

      if ("reset".equals(sub))
      {
         String error = server.resetActiveProfile();

         if (error == null)
         {
            profileResetStatus = "Profile '" + htmlEncodeElement(server.getActiveProfile()) +
                               "' has been reset";
         }
         else
         {
            profileResetStatus = htmlEncodeElement(error);
         }
      }
      else if (!"cancel".equals(sub))
      {
         // *** expected sub=reset or sub=cancel but got something else ***

         profileResetStatus = "Unexpected submission action '" + htmlEncodeElement(sub) + "'";
      }
   }
   else
   {
      Map<String,String> subMap = createProfileSubMap();

      subMap.put("##message##",profileResetStatus != null ?
                               "<p class=\"note\" style=\"color:red\">" +
                                profileResetStatus + "</p>\n" : "");

      String error = writeResourcePage("profile-reset.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);

      if (error == null)
      {
         profileResetStatus = null;
      }
      else
      {
         log.reportError(error);
         statusMessage = profileResetStatus != null ? profileResetStatus : htmlEncodeElement(error);
         profileResetStatus = null;

         redirect = true;
         redirectPage = "";
      }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

/**
 * Same shape as reset, but deletes the named profile; String.valueOf turns a missing sub into
 * "null" for the message.
 */
private void requestProfileDelete(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestProfileDelete: POST request");

      redirect = true;

      String content = request.getContent();
      String sub = null;
      String profileName = null;

      for (int pos = 0; pos < content.length(); pos++)
      {
          int end = content.indexOf('&',pos);

          if (end == -1)
          {
             end = content.length();
          }

          String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

          log.debug("requestProfileDelete: param=" + param);

          if (param.startsWith("sub="))
          {
             sub = param.substring(4);
          }
          else if (param.startsWith("profile="))
          {
             profileName = param.substring(8);
          }

          pos = end;
       }

       if ("delete".equals(sub))
       {
          String result = context.deleteProfile(profileName);

          if (result == null)
          {
             profileDeleteStatus = "Profile '" + htmlEncodeElement(profileName) + "' has been deleted";
          }
          else
          {
             profileDeleteStatus = htmlEncodeElement(result);
          }
       }
       else if (!"cancel".equals(sub))
       {
          // *** expected sub=delete or sub=cancel but got something else ***

          profileDeleteStatus = "Unexpected submission action '" +
                                htmlEncodeElement(String.valueOf(sub)) + "'";
      }
   }
   else
   {
       if (server.isLicenseTypeStarter())
       {
          profileDeleteStatus = "Starter Edition: profile delete not supported";
       }

       Map<String,String> subMap = createProfileSubMap();

       subMap.put("##message##",profileDeleteStatus != null ?
                               "<p class=\"note\" style=\"color:red\">" +
                                profileDeleteStatus + "</p>\n" : "");

       String error = writeResourcePage("profile-delete.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);

       if (error == null)
       {
          profileDeleteStatus = null;
       }
       else
       {
          log.reportError(error);
          statusMessage = profileDeleteStatus != null ? profileDeleteStatus : htmlEncodeElement(error);
          profileDeleteStatus = null;

          redirect = true;
          redirectPage = "";
       }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

/**
 * Substitutions for profile pages. ##all_profiles## joins the encoded names with "\",\"", so the
 * template can wrap it in quotes to form JavaScript array items; e.g. "A,B" becomes A","B.
 */
private Map<String,String> createProfileSubMap()
{
   Map<String,String> map = new HashMap<>();

   map.put("##active_profile##",htmlEncodeJS(htmlEncodeElement(server.getActiveProfileString())));
   String availableProfiles = context.listProfiles(true);
   StringBuilder allNames = new StringBuilder();

   for (int pos = 0; pos < availableProfiles.length(); pos++)
   {
      int end = availableProfiles.indexOf(',',pos);

      if (end == -1)
      {
         end = availableProfiles.length();
      }

      allNames.append(htmlEncodeJS(htmlEncodeElement(availableProfiles.substring(pos,end))));

      if (end < availableProfiles.length())
      {
         allNames.append("\",\"");
      }

      pos = end;
    }

   map.put("##all_profiles##",allNames.toString());
   map.put("##current_profile##",htmlEncodeJS(htmlEncodeElement(server.getActiveProfile())));
   map.put("##license_type##",getLicenseTypeConfig());
   // **** add displayName for web UI title ****
   map.put("##display_name##",htmlEncodeJS(htmlEncodeElement(control.getServerDisplayName())));
   map.put("##config_options##",configOptions);

   return map;
}

/**
 * Background check run before an import. An empty 200 response means the profile may be imported,
 * and any text in the body is a message for the page. The message is either a name or content
 * problem, or, for a starter license importing over the active profile, the restricted settings as
 * "<br>name = value" lines.
 */
private void checkProfile(HTTPRequest request)
   throws IOException
{
   if (!"POST".equals(request.getMethod()))
   {
      http.errorResponse(request,"HTTP/1.1 405 Method Not Allowed\r\n","POST method is required",
            "Allow: POST\r\n");
      return;
   }

   String fileName = null;
   String fileData = null;
   String content = request.getContent();

   for (int pos = 0; pos < content.length(); pos++)
   {
      int end = content.indexOf('&',pos);

      if (end == -1)
      {
         end = content.length();
      }

      String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

      if (param.startsWith("fileName="))
      {
         fileName = param.substring(9);
      }
      else if (param.startsWith("fileData="))
      {
         fileData = param.substring(9);
      }

      pos = end;
   }

   log.debug("checkProfile: fileName=" + fileName);

   String result = Server.checkProfileNameChars(fileName);

   if (result == null)
   {
      result = context.checkProfile(fileName,fileData);
   }

   if (result != null)
   {
      http.sendResponse(request,"HTTP/1.1 200 OK\r\n",result,null);
      return;
   }

   if (server.isLicenseTypeStarter())
   {
      // Here the file name is expected to end in ".profile", whose eight characters are removed;
      // e.g. "Home.profile" is compared with the active profile "Home".
      String profileName = fileName.substring(0,fileName.length()-8);

      if (profileName.equals(server.getActiveProfile()))
      {
         Map<String,String> restrictedMap = new HashMap<>();

         result = server.checkStarterProfileData(profileName,fileData,restrictedMap);
         if (result != null)
         {
            http.sendResponse(request,"HTTP/1.1 200 OK\r\n",result,null);
            return;
         }

         if (restrictedMap.size() > 0)
         {
            String restrictedData = "";

            for (Map.Entry<String,String> mapEntry : restrictedMap.entrySet())
            {
                 restrictedData += "<br>" + htmlEncodeElement(mapEntry.getKey()) +
                                   " = " + htmlEncodeElement(mapEntry.getValue());
            }

            http.sendResponse(request,"HTTP/1.1 200 OK\r\n",restrictedData,null);
            return;
         }
      }
   }

   try
   {
      // okResponse sends only the status line and headers; the request is then marked as answered
      // even if sending fails.
      http.okResponse(request,"HTTP/1.1 200 OK\r\n",null);
   }
   finally
   {
      request.sentResponse();
   }
}

/**
 * Each properties page is the same shared template, driven by a different list property that names
 * its entries.
 */
private void requestPropertiesServer(HTTPRequest request)
   throws IOException
{
   requestProperties(request,"properties-server.html","propNamesServer");
}

private void requestPropertiesAdvanced(HTTPRequest request)
   throws IOException
{
   requestProperties(request,"properties-advanced.html","propNamesAdvanced");
}

private void requestPropertiesSystem(HTTPRequest request)
   throws IOException
{
   requestProperties(request,"properties-system.html","propNamesSystem");
}

private void requestStreamerProperties(HTTPRequest request)
   throws IOException
{
   // The streamer properties page is available only while the list of streamer property names is
   // non-empty.
   if (!"".equals(context.getProperty("propNamesStreamer",server)))
   {
      requestProperties(request,"streamer-properties.html","propNamesStreamer");
   }
   else
   {
      statusMessage = "MinimStreamer is not enabled";
      log.reportError(statusMessage);

      writeRedirectPage(request,"");
   }
}

/**
 * A POST collects name=value fields in form order and, for sub=save, saves each changed value
 * until the first failure. After a failure, the failing value and all later changed values are
 * kept in propsErrorMap with the message, and the redirect back to this page shows them again. A
 * GET renders properties.html for the page's list, including any pending error, and clears the
 * one-shot state.
 */
private void requestProperties(HTTPRequest request, String resourcePage, String propNamesName)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestPropertiesServer: POST request");

      redirect = true;

      String content = request.getContent();
      String sub = null;
      Map<String,String> propValuesMap = new LinkedHashMap<>();
      String propName;

      for (int pos = 0; pos < content.length(); pos++)
      {
         int end = content.indexOf('&',pos);

         if (end == -1)
         {
            end = content.length();
         }

         String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

         log.debug("requestPropertiesServer: param=" + param);

         // The submission button is not a property, so it is taken out before the name=value
         // handling.
         if (param.startsWith("sub="))
         {
            sub = param.substring(4);

            pos = end;
            continue;
         }

         int delimPos = param.indexOf('=');

         if (delimPos > 0)
         {
            propName = param.substring(0,delimPos);

            String newValue = param.substring(delimPos+1).trim();
            String existingValue = propValuesMap.get(propName);

            // A repeated name is a multi-line value: non-empty later lines are joined with
            // newlines and empty ones are dropped. E.g. a=x&a=&a=y gives "x\ny", and a=&a=y gives
            // "y".
            if (existingValue != null)
            {
               // *** this is a multiline value so append additional line(s) ***
               if (!"".equals(newValue))
               {
                  propValuesMap.put(propName,"".equals(existingValue) ? newValue :
                                       existingValue + "\n" + newValue);
               }
            }
            else
            {
               propValuesMap.put(propName,newValue);
            }
         }
         else
         {
            // A field with no name before '=' stops parsing; the status is then shown and nothing
            // is saved.
            propertiesStatus = "Unexpected property setting '" + htmlEncodeElement(param) + "'";
            break;
         }

         pos = end;
      }

      if (propertiesStatus != null)
      {
      }
      else if ("save".equals(sub))
      {
         log.debug("requestProperties: update");

         String firstErrorName = null;
         String currentValue, newValue;
         String errorMsg = "";
         Map<String,String> errorMap = new LinkedHashMap<>();

         for (Map.Entry<String,String> mapEntry : propValuesMap.entrySet())
         {
            propName = mapEntry.getKey();

            newValue = mapEntry.getValue();
            currentValue = getPropertyValue(propName);

            // Unchanged values are skipped; a missing current value counts as equal to an empty
            // submission.
            if (currentValue == null ? "".equals(newValue) : currentValue.equals(newValue))
            {
               continue;
            }

            // Saving stops at the first error, but later changed values are still collected below.
            if (firstErrorName == null)
            {
               // *** no error on earlier property so proceed with update ***

               errorMsg = savePropertyValue(propName,newValue);

               if ("".equals(errorMsg))
               {
                  propertySaved = true;

                  // *** is restart needed? ***

                  if (server.isRestartProperty(propName))
                  {
                     propsRestartNeeded = true;
                  }
               }
               else
               {
                  firstErrorName = propName;
               }
            }

            // This includes the failing property itself, since firstErrorName was just set when
            // its save failed.
            if (firstErrorName != null)
            {
               // *** if there have been any errors save name-value in map ***
               errorMap.put(propName,newValue);
            }
         }

         if (firstErrorName != null)
         {
            // errorMsg still holds the first failure's message, because no save runs after it.
            propsErrorName = firstErrorName;
            propsSaveError = errorMsg;
            propsErrorMap = errorMap;
            propsErrorPage = resourcePage;

            log.debug("requestProperties: propsSaveError=" + propsSaveError +
                      " propsErrorPage=" + propsErrorPage);
         }
      }
      else if ("cancel".equals(sub))
      {
         log.debug("requestProperties: cancel");
      }
      else if ("restart".equals(sub))
      {
         log.debug("requestProperties: restart");

         // Restarts the server, then redirects to the root status page.
         server.restartServer();

         redirectPage = "";
      }
      else
      {
         propertiesStatus = "Unexpected submission action '" + htmlEncodeElement(sub) + "'";
      }
   }
   else
   {
      Map<String,String> subMap;

      if (resourcePage.equals(propsErrorPage))
      {
         String errorTag = "";
         String errorMsg = propsSaveError;

         // A message may begin with a tag in braces. E.g. "{2}Bad value" gives errorTag ":2" and
         // text "Bad value", and the error id sent to the page is the property name plus the tag,
         // e.g. "port:2".
         if (errorMsg.charAt(0) == '{')
         {
            // *** error message begins with tag ***
            int tagEndPos = errorMsg.indexOf('}',1);
            if (tagEndPos > 1)
            {
               errorTag = ":" + errorMsg.substring(1,tagEndPos);
               errorMsg = errorMsg.substring(tagEndPos+1);
            }
         }

         propertiesStatus = errorMsg + "; correct highlighted value and retry";
         subMap = createPropertiesSubMap(propNamesName,propsErrorName,errorTag,
                                  propsErrorMap);

         propsErrorName = null;
         propsSaveError = null;
         propsErrorMap = null;
         propsErrorPage = null;
      }
      else
      {
         subMap = createPropertiesSubMap(propNamesName,null,null,null);
      }

      // Reset after the substitution map has reported it, so the saved notice appears once.
      propertySaved = false;

      subMap.put("##resource_page##",resourcePage);

      subMap.put("##message##",propertiesStatus != null ?
                               "<p class=\"note\" style=\"color:red\">" +
                                propertiesStatus + "</p>\n" : "");

      // All properties pages share one template; ##resource_page## tells it which page it is
      // serving.
      String error = writeResourcePage("properties.html",subMap,"HTTP/1.1 200 OK\r\n",null,request);

      if (error == null)
      {
         propertiesStatus = null;
      }
      else
      {
         log.reportError(error);
         statusMessage = propertiesStatus != null ? propertiesStatus : htmlEncodeElement(error);
         propertiesStatus = null;

         redirect = true;
         redirectPage = "";
      }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

/**
 * Builds three parallel JavaScript lists of equal length for the template: property names, current
 * values and unsaved values, with null where a value is missing. Values are attribute-encoded and
 * then passed through appendJS, which also encodes them for HTML and JavaScript.
 */
private Map<String, String> createPropertiesSubMap(String propNamesName, String errorPropName,
                                                   String errorId, Map<String,String> unsavedData)
{
   String propNames = context.getProperty(propNamesName,server);
   ArrayList<String> propNameList = parseNameList(propNames);
   String propName;
   StringBuilder propNamesBuilder = new StringBuilder();
   StringBuilder propValuesBuilder = new StringBuilder();
   StringBuilder unsavedValuesBuilder = new StringBuilder();
   Map<String,String> subMap;

   for (int i = 0; i < propNameList.size(); i++)
   {
      propName = propNameList.get(i);

      appendJS(propNamesBuilder,propName);

      String propValue = getPropertyValue(propName);

      appendJS(propValuesBuilder,propValue != null ? htmlEncodeAttribute(propValue) : null);

      // *** add hidden items for unsaved property values ***

      String value = unsavedData != null ? unsavedData.get(propName) : null;

      appendJS(unsavedValuesBuilder,value != null ? htmlEncodeAttribute(value) : null);
   }

   subMap = new HashMap<>();
   // The title comes from the list name minus its nine-character "propNames" prefix, e.g.
   // "propNamesServer" gives "Server Properties"; the streamer list has a fixed title.
   String propNamesSuffix = "propNamesStreamer".equals(propNamesName) ? "MinimStreamer" :
                                                                        propNamesName.substring(9);
   subMap.put("##title_tag##",propNamesSuffix + " Properties");
   subMap.put("##property_names##",propNamesBuilder.toString());
   subMap.put("##property_values##",propValuesBuilder.toString());
   subMap.put("##unsaved_values##",unsavedValuesBuilder.toString());
   // For a starter license, the page receives an array of the names it may edit; otherwise it
   // receives null.
   subMap.put("##enabled_properties##",server.isLicenseTypeStarter() ?
                                       starterPropertiesJS() : "null");
   subMap.put("##property_saved##",propertySaved ? "true" : "false");
   subMap.put("##restart_needed##",propsRestartNeeded ? "true" : "false");
   subMap.put("##error_id##",errorPropName != null ? "\"" +
                    htmlEncodeJS(htmlEncodeElement(errorPropName + errorId)) + "\"" : "null");
   // **** add displayName for web UI title ****
   subMap.put("##display_name##",htmlEncodeJS(htmlEncodeElement(control.getServerDisplayName())));
   subMap.put("##config_options##",configOptions);

   return subMap;
}

/**
 * Names containing a dot address a property of a runtime process: "proc.name" reads name from
 * process "proc", and a leading dot, as in ".name", passes a null process. Other names are read
 * from the context. The result is trimmed, so it compares cleanly with trimmed form values.
 */
private String getPropertyValue(String propName)
{
   String value;
   int delimPos = propName.indexOf('.');

   if (delimPos < 0)
   {
      value = context.getProperty(propName,server);
   }
   else
   {
      String processName = delimPos > 0 ? propName.substring(0,delimPos) : null;
      String name = propName.substring(delimPos+1);
      value = runtime.getProperty(processName,name);
   }

   return value != null ? value.trim() : null;
}

/**
 * Uses the same name split as getPropertyValue; callers treat an empty result as success.
 */
private String savePropertyValue(String propName, String value)
{
   String result;
   int delimPos = propName.indexOf('.');

   if (delimPos < 0)
   {
      result = context.saveProperty(propName,value,server);
   }
   else
   {
      String processName = delimPos > 0 ? propName.substring(0,delimPos) : null;
      String name = propName.substring(delimPos+1);
      result = runtime.saveProperty(processName,name,value);
   }

   return result;
}

/**
 * Returns a JavaScript array literal such as ["a","b"], or [] when the list is empty.
 */
private String starterPropertiesJS()
{
   String propNames = context.getProperty("starterPropNames",server);
   ArrayList<String> propNameList = parseNameList(propNames);
   StringBuilder builder = new StringBuilder();

   builder.append('[');

   for (int i = 0; i < propNameList.size(); i++)
   {
      appendJS(builder,propNameList.get(i));
   }

   builder.append(']');

   return builder.toString();
}

/**
 * Sends the properties page only when the streamer is running now and was running at the previous
 * visit. Otherwise, or when the status cannot be read, it sends the about page and remembers the
 * status.
 */
private void requestStreamer(HTTPRequest request)
   throws IOException
{
   try
   {
      String streamerStatus = getStreamerStatus();

      if ("running".equals(streamerStatus) && "running".equals(lastStreamerStatus))
      {
         // *** MinimStreamer property configuration ***

         writeRedirectPage(request,"streamer-properties.html");
      }
      else
      {
         // *** MinimStreamer about page with version, install/remove ***

         lastStreamerStatus = streamerStatus;

         writeRedirectPage(request,"streamer-about.html");
      }
   }
   catch (LogErrorException e)
   {
      writeRedirectPage(request,"streamer-about.html");
   }
}

/**
 * A POST installs or removes the streamer package and stores the outcome in streamerAboutMessage;
 * a successful change also sets relaunchServer. A GET fills the about template with license type,
 * expiry, status and that message; any error there goes to the status page instead.
 */
private void requestStreamerAbout(HTTPRequest request)
   throws IOException
{
   boolean redirect = false;
   String redirectPage = null;

   if ("POST".equals(request.getMethod()))
   {
      log.debug("requestStreamerAbout: POST request");

      redirect = true;

      String content = request.getContent();
      String sub = null;

      for (int pos = 0; pos < content.length(); pos++)
      {
          int end = content.indexOf('&',pos);

          if (end == -1)
          {
             end = content.length();
          }

          String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

          log.debug("requestStreamerAbout: param=" + param);

          if (param.startsWith("sub="))
          {
             sub = param.substring(4);
          }

          pos = end;
       }

       if ("install".equals(sub))
       {
          String errorMsg = null;
          ArrayList<String> packageList = new ArrayList<>();
          String packageFN = null;

          errorMsg = control.getInstalledPackages(packageList);
          if (errorMsg == null)
          {
             for (int i = 0; i < packageList.size(); i++)
             {
                String packageData = packageList.get(i);

                // Each installed package entry holds the file name before its first space.
                packageFN = packageData.substring(0,packageData.indexOf(' '));
                if (packageFN.startsWith("minimstreamer-"))
                {
                   // The characters after the 14-character package prefix are the version shown in
                   // messages.
                   errorMsg = "MinimStreamer " + packageFN.substring(14) + " is already installed";
                   break;
                }
             }
          }
          packageFN = null;

          if (errorMsg == null)
          {
             packageList = new ArrayList<>();
             try
             {
                errorMsg = control.getAvailablePackages(packageList);
             }
             catch (RuntimeErrorException e)
             {
                errorMsg = e.getMessage();
             }

             if (errorMsg == null)
             {
                // The first available package with the prefix is the one installed.
                for (int i = 0; i < packageList.size(); i++)
                {
                   packageFN = packageList.get(i);
                   if (packageFN.startsWith("minimstreamer-"))
                   {
                      break;
                   }
                   packageFN = null;
                }

                if (packageFN == null)
                {
                   errorMsg = "MinimStreamer is not available for installation";
                  }
               }
          }

          if (errorMsg == null)
          {
             try
             {
                log.debug("requestStreamerAbout: installing package " + packageFN);

                control.installPackage(packageFN,null,false);

                errorMsg = "MinimStreamer " + packageFN.substring(14) +
                                  " installed successfully; relaunch in progress ....";
                relaunchServer = true;
             }
             catch (RuntimeActionException e)
             {
                if (e.getCode() == 857)
                {
                   errorMsg = e.getMessage() + ". To extend this date, visit " +
                   "<a href=\"https://shop.example/license-extend.html\" target=\"_blank\">this page</a>";
                }
                else
                {
                   errorMsg = e.getMessage();
                }
             }
             catch (RuntimeErrorException e)
             {
                errorMsg = e.getMessage();
             }
          }

          // Both success and failure texts are shown through this field, encoded.
          streamerAboutMessage = htmlEncodeElement(errorMsg);
       }
       else if ("remove".equals(sub))
       {
          String errorMsg = null;
          ArrayList<String> packageList = new ArrayList<>();
          String packageFN = null;

          errorMsg = control.getInstalledPackages(packageList);

          if (errorMsg == null)
          {
             for (int i = 0; i < packageList.size(); i++)
             {
                String packageData = packageList.get(i);

                packageFN = packageData.substring(0,packageData.indexOf(' '));
                if (packageFN.startsWith("minimstreamer-"))
                {
                   break;
                }
                packageFN = null;
             }
             if (packageFN == null)
             {
                errorMsg = "MinimStreamer is not installed";
             }
          }

          if (errorMsg == null)
          {
             try
             {
                log.debug("requestStreamerAbout: removing package " + packageFN);
                runtime.removePackage(packageFN);
                errorMsg = "MinimStreamer " + packageFN.substring(14) +
                                  " removed successfully; relaunch in progress ....";
                relaunchServer = true;
             }
             catch (RuntimeErrorException e)
             {
                errorMsg = e.getMessage();
             }
          }

          streamerAboutMessage = htmlEncodeElement(errorMsg);
       }
       else if (!"cancel".equals(sub))
       {
          streamerAboutMessage = "Unexpected submission action '" + htmlEncodeElement(sub) + "'";
       }
  }
  else
  {
      Map<String,String> subMap = new HashMap<>();

      subMap.put("##license_type##",getLicenseTypeConfig());

      long expiryTime = server.getStreamerExpiry();

      subMap.put("##streamer_expiry##",expiryTime > 0 ?
                 formatLocalDate(expiryTime) : "");
      // "true" only when an expiry exists and parseInfo returns true for it.
      subMap.put("##streamer_expired##",expiryTime > 0 &&
                 server.parseInfo(expiryTime) ? "true" : "false");

      if (relaunchServer)
      {
         subMap.put("##body_onload##","relaunchServer");
         relaunchServer = false;
      }
      else
      {
         subMap.put("##body_onload##","bodyOnLoad");
      }

      String errorMsg = null;
      String streamerStatus = "";

      try
      {
         streamerStatus = getStreamerStatus();
      }
      catch (LogErrorException e)
      {
         errorMsg = e.getMessage();
      }

      if (errorMsg == null)
      {
         subMap.put("##streamer_status##",streamerStatus);

         if (streamerAboutMessage != null)
         {
            subMap.put("##streamer_message##",streamerAboutMessage);
            streamerAboutMessage = null;
         }
         else
         {
            subMap.put("##streamer_message##","");
         }

         // **** add displayName for web UI title ****
         subMap.put("##display_name##",htmlEncodeJS(htmlEncodeElement(control.getServerDisplayName())));
         subMap.put("##config_options##",configOptions);

         errorMsg = writeResourcePage("streamer-about.html",subMap,"HTTP/1.1 200 OK\r\n",
                                      null,request);
      }

      if (errorMsg != null)
      {
         log.reportError(errorMsg);
         streamerAboutMessage = null;
         statusMessage = htmlEncodeElement(errorMsg);

         redirect = true;
         redirectPage = "";
      }
   }

   if (redirect)
   {
      writeRedirectPage(request,redirectPage);
   }
}

// *** return "disabled", "installed", "inactive", "running" or "" ***

private String getStreamerStatus()
{
   // Any non-empty streamer property list means "running"; otherwise the installed packages are
   // scanned. Entries marked "+Inactive" are skipped. The first other streamer entry decides the
   // result by its markers, and no matching entry leaves "". A package list error is thrown as
   // LogErrorException.
   String propNames = context.getProperty("propNamesStreamer",server);
   String status = "";

   if ("".equals(propNames))
   {
      ArrayList<String> packageList = new ArrayList<>();
      String errorMsg = control.getInstalledPackages(packageList);

      if (errorMsg != null)
      {
         throw new LogErrorException(errorMsg);
      }

      for (int i = 0; i < packageList.size(); i++)
      {
         String packageData = packageList.get(i);

         // *** ignore inactive package ***
         if (packageData.startsWith("minimstreamer-") && !packageData.contains("+Inactive"))
         {
            if (packageData.contains("+Disabled"))
            {
               return "disabled";
            }
            else if (packageData.contains("Active"))
            {
               return "installed";
            }

            status = "inactive";
            break;
         }
      }
   }
   else
   {
      status = "running";
   }

   return status;
}

/**
 * Adds one list item: a comma before every item but the first, then either a quoted, encoded
 * string or the literal null. E.g. "a", null, "b" gives "a",null,"b".
 */
private void appendJS(StringBuilder builder, String text)
{
   if (builder.length() > 0)
   {
      builder.append(',');
   }

   if (text != null)
   {
      builder.append('"');
      builder.append(htmlEncodeJS(htmlEncodeElement(text)));
      builder.append('"');
   }
   else
   {
      builder.append("null");
   }
}

/**
 * Splits on commas and keeps empty items between commas. E.g. "a,,b" gives [a, "", b], "" gives an
 * empty list, and a trailing comma adds nothing.
 */
private static ArrayList<String> parseNameList(String list)
{
   int pos, end;
   ArrayList<String> nameList = new ArrayList<>();

   for (pos = 0; pos < list.length(); pos++)
   {
      end = list.indexOf(',',pos);

      if (end == -1)
      {
         end = list.length();
      }

      nameList.add(list.substring(pos,end));

      pos = end;
   }

   return nameList;
}

/**
 * XHR endpoint that a browser posts with the id it used for a profile download. It waits on the
 * latch for that id, creating the latch if the download has not started, then removes the entry.
 * An empty 200 means the download was signalled in time; a text body reports a timeout or a
 * missing entry.
 */
private void monitorExport(HTTPRequest request)
   throws IOException
{
   if (!"POST".equals(request.getMethod()))
   {
      http.errorResponse(request,"HTTP/1.1 405 Method Not Allowed\r\n","POST method is required",
                               "Allow: POST\r\n");
      return;
   }

   String id = null;
   String content = request.getContent();

   for (int pos = 0; pos < content.length(); pos++)
   {
       int end = content.indexOf('&',pos);

       if (end == -1)
       {
          end = content.length();
       }

       String param = HTTPContext.urlDecode(content.substring(pos,end).replace('+',' '),'%');

       if (param.startsWith("id="))
       {
          id = param.substring(3);
       }

       pos = end;
    }

    log.debug("monitorExport: id=" + id);

    if (id == null)
    {
       http.sendResponse(request,"HTTP/1.1 200 OK\r\n","Error: profile export monitor id parameter missing",null);
       return;
    }

    WaitLatch monitor = null;

    synchronized (exportMonitorLock)
    {
       monitor = exportMonitors.get(id);

       if (monitor == null)
       {
          // *** this is first request for the supplied id so save id in list ***

          monitor = new WaitLatch("exportMonitorWait",EXPORT_MONITOR_WAIT,log);
          exportMonitors.put(id,monitor);
       }
    }

    // Waits outside the lock, so writeProfile can find and signal the same latch meanwhile.
    monitor.waitForSignal();

    String errorMsg = null;

    synchronized (exportMonitorLock)
    {
       WaitLatch removedMonitor = exportMonitors.remove(id);

       if (removedMonitor != null)
       {
          if (!removedMonitor.isReady())
          {
             errorMsg = "Profile export monitor timed out";
          }
       }
       else
       {
          errorMsg = "Profile export monitor not found";
       }
    }

    if (errorMsg == null)
    {
       try
       {
          http.okResponse(request,"HTTP/1.1 200 OK\r\n",null);
       }
       finally
       {
          request.sentResponse();
       }
    }
    else
    {
       log.debug("monitorExport: " + errorMsg);
       http.sendResponse(request,"HTTP/1.1 200 OK\r\n",errorMsg,null);
    }
}

/**
 * Sends a stored profile. With an id query field it is a download sent as application/octet-stream
 * and paired with a monitor latch; without one it is viewed as HTML. A platform starting with
 * "Win" is passed to readProfile as the line-feed option. After the response, the latch is
 * signalled and a cleanup is scheduled in case no monitor request collects the id.
 */
private void writeProfile(String profileName, HTTPRequest request)
   throws IOException
{
   String platform = request.getQueryFields().get("platform");
   String id = request.getQueryFields().get("id");
   log.debug("writeProfile: profileName=" + profileName + " platform=" + platform + " id=" + id);

   WaitLatch monitor = null;

   if (id != null)
   {
      synchronized (exportMonitorLock)
      {
         monitor = exportMonitors.get(id);

         if (monitor == null)
         {
            // *** this is first request for the supplied id so save id in list ***

            monitor = new WaitLatch("exportMonitorWait",EXPORT_MONITOR_WAIT,log);
            exportMonitors.put(id,monitor);
         }
      }
   }

   boolean uselineFeed = platform != null && platform.startsWith("Win");
   boolean viewMode = id == null;
   StringBuilder dataBuilder = new StringBuilder();
   String errorMsg = context.readProfile(profileName,dataBuilder,uselineFeed,viewMode);

   if (errorMsg != null)
   {
      log.debug("Profile not found: " + profileName);
      http.errorResponse(request,"HTTP/1.1 404 Not Found\r\n",errorMsg);
      return;
   }

   try
   {
      String data = dataBuilder.toString();

      if (log.isTrace())
      {
         log.trace("profile data: " + data);
      }

      byte[] dataBytes = data.getBytes(UTF8_CHARSET);
      InputStream pageStream = new ByteArrayInputStream(dataBytes);
      int pageLength = dataBytes.length;

      StringBuilder headerBuilder = new StringBuilder();

      headerBuilder.append(HTTPContext.dateHeader());
      headerBuilder.append(HTTPContext.lastModifiedHeader(System.currentTimeMillis()));
      headerBuilder.append("Content-Length: ");
      headerBuilder.append(pageLength);
      headerBuilder.append("\r\n");
      headerBuilder.append("Content-Type: ");
      headerBuilder.append(viewMode ? "text/html; charset=utf-8" : "application/octet-stream");
      headerBuilder.append("\r\n");
      headerBuilder.append("Connection: ");
      headerBuilder.append(request.getKeepAlive() ? "keep-alive" : "close");
      headerBuilder.append("\r\n");
      headerBuilder.append("Cache-Control: no-store, must-revalidate\r\n");
      String header = headerBuilder.toString();

      http.okResponse(request,"HTTP/1.1 200 OK\r\n",header);

      if (!"HEAD".equals(request.getMethod()))
      {
         BufferedOutputStream outStream = new BufferedOutputStream(request.getOutStr());

         // *** write data bytes via intermediate buffer to permit close on interrupt ***

         byte[] buf = new byte[pageLength];

         // The buffer holds the whole profile and is filled before writing; the loop handles short
         // reads and fails if the stream ends early.
         for (int pos = 0; pos < pageLength;)
         {
             // *** read directly into output buffer  ***

            int readLen = pageStream.read(buf,pos,pageLength-pos);

            if (readLen == -1)
            {
               throw new IOException("Unable to read " + pageLength + " bytes from input stream");
            }
            pos += readLen;
         }

         // writing covers only the write call; it is cleared before the flush and again in
         // finally.
         synchronized (this)
         {
            writing = true;
         }

         try
         {
            outStream.write(buf);
            writing = false;
            outStream.flush();
         }
         catch (SocketException e)
         {
            // A socket error is ignored only while the request is stopping; otherwise it
            // propagates.
            if (!request.isStopping())
            {
               throw e;
            }
            log.debug("unable to send response data: " + e.getMessage());
         }
      }
   }
   finally
   {
      writing = false;
      request.sentResponse();
   }

   if (monitor != null)
   {
      // Signalling after the response has been sent means the monitor reply comes after the end of
      // the download.
      monitor.signal();

      // *** handle case where monitor request is not received ***

      Runnable timeoutAction = new Runnable()
      {
         public void run()
         {
            synchronized (exportMonitorLock)
            {
               // Removes the entry only if monitorExport has not already done so.
               if (exportMonitors.containsKey(id))
               {
                  log.debug("timeoutAction: no profile export monitor request received for id " + id);
                  exportMonitors.remove(id);
               }
            }
         }
      };

      runtime.runAction(timeoutAction,System.currentTimeMillis() + EXPORT_MONITOR_TIMEOUT);
   }
}

/**
 * Sends the headers and then exactly pageLength bytes from pageStream, in chunks of at most 8000.
 * The stream is closed and the request marked as answered in every case. E.g. 20000 bytes go out
 * as 8000, 8000 and 4000.
 */
private void writePage(InputStream pageStream, int pageLength,
                       String statusCode, String redirectURL, HTTPRequest request)
   throws IOException
{
   log.debug("writePage: numBytes=" + pageLength + " redirectURL=" + redirectURL);

   try
   {
      pageStream = new BufferedInputStream(pageStream);

      StringBuilder headerBuilder = new StringBuilder();

      headerBuilder.append(HTTPContext.dateHeader());
      headerBuilder.append(HTTPContext.lastModifiedHeader(System.currentTimeMillis()));
      headerBuilder.append("Content-Length: ");
      headerBuilder.append(pageLength);
      headerBuilder.append("\r\n");
      headerBuilder.append("Content-Type: text/html; charset=utf-8\r\n");
      headerBuilder.append("Connection: ");
      headerBuilder.append(request.getKeepAlive() ? "keep-alive" : "close");
      headerBuilder.append("\r\n");
      headerBuilder.append("Cache-Control: no-store, must-revalidate\r\n");
      String header = headerBuilder.toString();

      // Only redirects get a Location header; the status line itself comes from the caller.
      if (redirectURL != null)
      {
         header += "Location: " + redirectURL + "\r\n";
      }

      // *** test for interrupted thread here to minimize the risk of an incomplete response ***

      if (Thread.currentThread().isInterrupted())
      {
         log.debug("writePage: thread interrupted");
         return;
      }

      http.okResponse(request,statusCode,header);

      if (!"HEAD".equals(request.getMethod()))
      {
         BufferedOutputStream outStream = new BufferedOutputStream(request.getOutStr());

         byte[] buf = new byte[8000];
         int readLen, pos = 0;

         try
         {
            while (pos < pageLength)
            {
               // A full chunk is read while one fits; the last read asks only for the bytes still
               // due.
               if (pos + buf.length <= pageLength)
               {
                  readLen = pageStream.read(buf,0,buf.length);
               }
               else
               {
                  readLen = pageStream.read(buf,0,pageLength-pos);
               }

               synchronized (this)
               {
                  writing = true;
               }

               // Trace logging stops once 240000 bytes have been written.
               if (log.isTrace() && pos < 240000)
               {
                  log.trace("writing " + readLen + " bytes: total=" + pageLength);
               }
               outStream.write(buf,0,readLen);
               writing = false;

               pos += readLen;
            }

            outStream.flush();
            log.debug("writePage: completed writing " + pageLength + " bytes");
         }
         catch (SocketException e)
         {
            if (!request.isStopping())
            {
               throw e;
            }
            log.debug("unable to send response data: " + e.getMessage());
         }
      }
   }
   finally
   {
      writing = false;

      try
      {
         pageStream.close();
      }
      catch (IOException e) {}

      request.sentResponse();
   }
}

private void writeRedirectPage(HTTPRequest request, String redirectPage)
   throws IOException
{
   log.debug("writeRedirectPage: redirectPage=" + redirectPage);
   StringBuilder builder = new StringBuilder();

   builder.append(PAGE_START);

   String host = request.getHeader("host");
   String redirectFN = redirectPage != null ? redirectPage : request.getPath();
   String redirectURL = "http://" + host + "/" + redirectFN;

   builder.append("Redirection</title>\n</head>\n<body>\nYou are being redirected to <a href=\"");
   builder.append(redirectURL);
   builder.append("\">this page</a>\n");

   builder.append(PAGE_END);

   byte[] bytes = builder.toString().getBytes(UTF8_CHARSET);
   ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
   int pageLength = bytes.length;

   writePage(inStream,pageLength,"HTTP/1.1 302 Found\r\n",redirectURL,request);
}

/**
 * Returns an error text, without sending anything, when the resource is missing; resources are
 * loaded through Server's class loader.
 */
private String writeResourcePage(String resourceName, Map<String,String> subMap,
                               String statusCode, String redirectURL, HTTPRequest request)
   throws IOException
{
   log.debug("writeResourcePage: resourceName=" + resourceName + " redirectURL=" + redirectURL);

   InputStream pageStream = Server.class.getClassLoader().getResourceAsStream(resourceName);

   if (pageStream == null)
   {
      return "Resource not found: " + resourceName;
   }

   return writePageStream(pageStream,subMap,statusCode,redirectURL,request);
}

/**
 * Replaces each ##key## token line by line from subMap, and sends the result only after the whole
 * page is built. A syntax error or a missing key is therefore returned before any byte is written.
 * E.g. "Hi ##name##!" with ##name## mapped to "Bo" gives "Hi Bo!". Scanning resumes after the
 * inserted value, so a value containing ## is not expanded again.
 */
private String writePageStream(InputStream pageStream, Map<String,String> subMap,
                               String statusCode, String redirectURL, HTTPRequest request)
   throws IOException
{
   StringBuilder pageBuilder = new StringBuilder();

   try
   {
      BufferedReader reader = new BufferedReader(new InputStreamReader(pageStream,UTF8_CHARSET));
      String line;
      int lineNum = 0;

      while ((line = reader.readLine()) != null)
      {
         lineNum++;

         int pos = 0;

         while (true)
         {
            int start = line.indexOf("##",pos);

            if (start < 0)
            {
               break;
            }

            int end = line.indexOf("##",start+2);

            // An unclosed "##" or an empty key "####" is a syntax error.
            if (end <= start+2)
            {
               return "Incorrect substitution key syntax on line " + lineNum;
            }

            String key = line.substring(start,end+2);
            String value = subMap.get(key);

            if (value == null)
            {
               return "Substitution key " + key + " has no value";
            }

            line = line.substring(0,start) + value + line.substring(end+2);
            pos = start + value.length();
         }

         pageBuilder.append(line);
         // Every line is ended with '\n', whatever the original line ending.
         pageBuilder.append('\n');
      }
   }
   finally
   {
      try
      {
         pageStream.close();
      }
      catch (IOException e) {}
   }

   byte[] bytes = pageBuilder.toString().getBytes(UTF8_CHARSET);
   ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
   int pageLength = bytes.length;

   writePage(byteStream,pageLength,statusCode,redirectURL,request);

   return null;
}

/**
 * Serves a static class-path file with its last-modified time, a length from available() and a
 * content type chosen by extension. Anything not css, js, ico or jpg becomes "image/" plus the
 * extension, e.g. "minim.png" gives image/png.
 */
private void writeResource(String resourceName, HTTPRequest request)
   throws IOException
{
   log.debug("writeResource: resourceName=" + resourceName);

   long lastModified = 0;
   InputStream stream = null;

   URL url = Server.class.getClassLoader().getResource(resourceName);

   if (url != null)
   {
      try
      {
         URLConnection conn = url.openConnection();
         lastModified = conn.getLastModified();
         stream = conn.getInputStream();
      }
      catch (IOException e)
      {
         log.debug("writeResource: resource '" + resourceName + "' error: " + e);
      }
   }

   if (stream == null)
   {
      log.debug("Resource not found: " + resourceName);
      http.errorResponse(request,"HTTP/1.1 404 Not Found\r\n","Requested resource not found");
      return;
   }

   try
   {
      stream = new BufferedInputStream(stream);
      int length = stream.available();

      String contentType;
      if (resourceName.endsWith(".css"))
      {
         contentType = "text/css";
      }
      else if (resourceName.endsWith(".js"))
      {
         contentType = "text/javascript";
      }
      else if (resourceName.endsWith(".ico"))
      {
         contentType = "image/x-icon";
      }
      else if (resourceName.endsWith(".jpg"))
      {
         contentType = JPEG_MIME_TYPE;
      }
      else
      {
         contentType = "image/" + resourceName.substring(resourceName.lastIndexOf('.')+1);
      }

      StringBuilder headerBuilder = new StringBuilder();

      headerBuilder.append(HTTPContext.dateHeader());
      headerBuilder.append(HTTPContext.lastModifiedHeader(lastModified));
      headerBuilder.append("Content-Length: ");
      headerBuilder.append(length);
      headerBuilder.append("\r\n");
      headerBuilder.append("Content-Type: ");
      headerBuilder.append(contentType);
      headerBuilder.append("\r\n");
      headerBuilder.append("Connection: ");
      headerBuilder.append(request.getKeepAlive() ? "keep-alive" : "close");
      headerBuilder.append("\r\n");
      String header = headerBuilder.toString();

      http.okResponse(request,"HTTP/1.1 200 OK\r\n",header);

      if (!"HEAD".equals(request.getMethod()))
      {
         BufferedOutputStream outStream = new BufferedOutputStream(request.getOutStr());

         // *** write data bytes via intermediate buffer to permit close on interrupt ***

         byte[] buf = new byte[length];

         for (int pos = 0; pos < length;)
         {
             // *** read directly into output buffer  ***

            int readLen = stream.read(buf,pos,length-pos);

            if (readLen == -1)
            {
               throw new IOException("Unable to read " + length + " bytes from input stream");
            }
            pos += readLen;
         }

         synchronized (this)
         {
            writing = true;
         }

         try
         {
            outStream.write(buf);
            writing = false;
            outStream.flush();
         }
         catch (SocketException e)
         {
            if (!request.isStopping())
            {
               throw e;
            }
            log.debug("unable to send response data: " + e.getMessage());
         }
      }
   }
   finally
   {
      writing = false;

      try
      {
         stream.close();
      }
      catch (IOException e) {}

      request.sentResponse();
   }
}

/**
 * Appends each argument in order; a null argument appends "null".
 */
private static void append(StringBuilder builder, String... s)
{
   for (int i = 0; i < s.length; i++)
   {
      builder.append(s[i]);
   }
}

/**
 * Upper-cases the first character only, e.g. "starter" gives "Starter".
 */
private String initCap(String s)
{
   return s.substring(0,1).toUpperCase() + s.substring(1);
}

//**** convert '&', apostrophe, less/greater than and double-quote to equivalent HTML code ****

private String htmlEncodeElement(String s)
{
   // E.g. "a<b & 'c'" becomes "a&lt;b &amp; &#x27;c&#x27;".
   return s.replace("&","&amp;") //must be first
           .replace("'","&#x27;")
           .replace("<","&lt;")
           .replace(">","&gt;")
           .replace("\"","&quot;");
}

//**** convert apostrophe and double-quote to equivalent HTML code ****

private String htmlEncodeAttribute(String s)
{
   // Only quotes are changed, so '&' and '<' pass through; appendJS applies htmlEncodeElement on
   // top of this.
   return s.replace("'","&#x27;")
           .replace("\"","&#x22;");
}

//**** convert all ASCII control characters and special characters to JavaScript code ****

private String htmlEncodeJS(String s)
{
   // After the named escapes, the loop turns any remaining character below space into \x and two
   // lowercase hex digits, e.g. 0x01 into "\x01". Escaping "/" keeps a value containing
   // "</script>" from ending an enclosing script block.
   s = s.replace("\\","\\\\"); //must be first
   s = s.replace("\b","\\b");
   s = s.replace("\t","\\t");
   s = s.replace("\n","\\n");
   s = s.replace("\f","\\f");
   s = s.replace("\r","\\r");
   s = s.replace("\"","\\x22");
   s = s.replace("&","\\x26");
   s = s.replace("'","\\x27");
   s = s.replace("/","\\/");

   char[] buf = s.toCharArray();
   // Four output characters per input character is the most any one character can expand to.
   char[] newBuf = new char[buf.length*4];
   int newLen = 0;
   boolean converting = false;

   for (int i = 0; i < buf.length; i++)
   {
      if (buf[i] >= ' ')
      {
         newBuf[newLen++] = buf[i];
      }
      else
      {
         converting = true;
         newBuf[newLen++] = '\\';
         newBuf[newLen++] = 'x';
         newBuf[newLen++] = toHexDigit((buf[i] & 0xF0) >> 4);
         newBuf[newLen++] = toHexDigit(buf[i] & 0x0F);
      }
   }

   // The string from the replace steps is returned as it is when no control character was found.
   return converting ? new String(newBuf,0,newLen) : s;
}

// **** convert from integer value to ASCII digit or letter ****

private static char toHexDigit(int digit)
{
   // Callers pass nibbles from 0 to 15; e.g. 11 gives 'b'.
   if (digit >= 0 && digit <= 9)
   {
      return (char)('0' + digit);
   }
   else if (digit >= 10 && digit <= 15)
   {
      return (char)('a' + digit-10);
   }

   throw new NumberFormatException();
}

// *** remove "LansaLor: " prefix and capitalize the first letter of the remaining text ***

private String stripPrefix(String errorMsg)
{
   // E.g. "LansaLor: directory not found" becomes "Directory not found".
   final String prefix = "LansaLor: ";

   if (errorMsg.startsWith(prefix))
   {
      return errorMsg.substring(prefix.length(),prefix.length()+1).toUpperCase() +
             errorMsg.substring(prefix.length()+1);
   }

   return errorMsg;
}

// *** use the runtime licenseType property if the server license type is not yet known ***

private String getLicenseTypeConfig()
{
   if (server.isLicenseTypeUnknown())
   {
      String licenseType = runtime.getProperty(null,"licenseType");

      if (licenseType != null)
      {
         return licenseType;
      }

      // *** default to "starter" if the property is not present ***

      return "starter";
   }
   else
   {
      return server.getLicenseTypeString();
   }
}

// *** check if running on QNAP NAS ***

private boolean isQNAP()
{
   // *** simple QPKG test based on fixed library directory path ***
   String libExtDir = context.getSystemProperty(".libExtDir");
   // Only the end of the path is compared, so any volume prefix before it matches.
   return libExtDir != null && libExtDir.endsWith(".qpkg/LansaLor/libext");
}

// *** check if running on Synology NAS ***

private boolean isSynology()
{
   // *** simple Synology test based on fixed library directory path ***
   String libExtDir = context.getSystemProperty(".libExtDir");
   return libExtDir != null && libExtDir.endsWith("@appstore/LansaLor/libext");
}

private boolean isASUSTOR()
{
   // *** simple ASUSTOR test based on fixed library directory path ***
   String libExtDir = context.getSystemProperty(".libExtDir");
   // Unlike the two tests above, the whole path must match exactly.
   return "/volume1/.@plugins/AppCentral/lansalor/libext".equals(libExtDir);
}

// *** check if running on MelcoEX ***

private boolean isMelcoEX()
{
   // *** based on fixed directory paths and BRAND environment variable ***
   String libExtDir = context.getSystemProperty(".libExtDir");
   String defaultLogDir = context.getSystemProperty(".defaultLogDir");
   String licenseDir = context.getSystemProperty(".licenseDir");
   // All four conditions must hold, including the environment variable.
   return "/mnt/app/opt/LansaLor/lansalor/libext".equals(libExtDir) &&
          "/mnt/app/share/log/LansaLor".equals(defaultLogDir) &&
          "/mnt/app/opt/config/LansaLor/license".equals(licenseDir) &&
          "MELCO".equals(System.getenv("BRAND"));
}

/**
 * Collects command output into the caller's StringBuilder. error throws LogErrorException, which
 * requestCommand turns into a 500. prompt always returns null, and showIcon does nothing.
 */
private class CommandOutput implements CommandHandler.Output
{
   private StringBuilder buffer;

   public CommandOutput(StringBuilder buffer)
   {
      this.buffer = buffer;
   }

   public void println(String message)
   {
      buffer.append(message);
      buffer.append('\n');
   }

   public void println(String[] messages)
   {
      for (int i = 0; i < messages.length; i++)
      {
         println(messages[i]);
      }
   }

   public void error(String errorMsg)
   {
      throw new LogErrorException(errorMsg);
   }

   public void display(String message)
   {
      println(message);
   }

   public String prompt(String message)
   {
      return null;
   }

   public void showIcon(String iconName)
   {
   }
}
}

/*
 * Runs a command-line client that posts script commands as plain-text HTTP requests to a server
 * and prints what the server sends back. launch creates an instance and calls runScript, which
 * parses the options and resolves a host:port address. It then either sends one -c command or
 * reads lines from a script file or standard input. In interactive mode each line is posted on its
 * own. Otherwise lines build up into a batch that is posted at end of input or at each "relaunch"
 * line. runCommands performs each request, retrying refused connections once a second until the
 * timeout, and maps the HTTP status to an exit code using the fields runScript set first.
 */
package com.lansalor.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

//  static entry point
//
//  syntax:  mscript [ options ] [ scripfile ]
//
//  if script-file is -, script is read from standard input
//
//  options:
//
//  -i                            interactive
//  -t timeout                    number of seconds to wait for server response
//  -a host | host:port | :port   network address and port of server, or port only for localhost
//  -c command                    command to run
//  -d                            debug output
//  --help                        syntax help
//
//  Exit status:
//
//  0  -  normal completion
//  1  -  command error (returned by server)
//  2  -  server not available
//  3  -  command line, script file or server communication error

public class MScript
{
  /**
   * isRelaunch is set after a relaunch batch and cleared by the next getTimeout call, so only one
   * request gets the extra time; isRemoteConsole chooses the User-Agent sent on every request.
   */
  private boolean isDebug, isInteractive, isRelaunch, isRemoteConsole;
  /**
   * After runScript normalizes it, server always holds host:port; script is a file path or "-",
   * and command is the -c text.
   */
  private String server, script, command;
  /**
   * Seconds, used for the connect timeout, the read timeout and the window for retrying a refused
   * connection.
   */
  private int timeout;
  /**
   * Built once from server; every request is posted to this root path.
   */
  private URL serverURL;

  private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

  private static final int EXIT_SUCCESS = 0;
  private static final int EXIT_COMMAND = 1;
  private static final int EXIT_SERVER = 2;
  private static final int EXIT_SYNTAX = 3;
  /**
   * Communication failures report the same status, 3, as syntax errors, as the header table lists.
   */
  private static final int EXIT_ERROR = 3;

  private static final int DEFAULT_TIMEOUT = 5;
  private static final int DEFAULT_HTTP_PORT = 9790;

  /**
   * Printed as "+:status=N" after a run, for example "+:status=1" when the server returns a
   * non-200 reply.
   */
  private static final String STATUS_PROMPT = "+:status";
  private static final String PGM_PREFIX = "mscript";

  public MScript()
  {
  }

  /**
   * A zero status returns without System.exit, so the process ends normally; home names the
   * directory searched for the configuration file.
   */
  public static void launch(String[] args, String home)
  {
    MScript client = new MScript();

    int status = client.runScript(args, home);

    if (status > 0)
      System.exit(status);
  }

  private int runScript(String[] args, String home)
  {
    // A console decides both the default interactive mode and whether the remote-console banner is
    // shown.
    boolean isConsole = System.console() != null;

    timeout = DEFAULT_TIMEOUT;

    // An option that needs a value but comes last is not taken as an option, e.g. "mscript -a"
    // treats "-a" as the script name.
    for (int i = 0; i < args.length; i++)
      {
        if ("-a".equals(args[i]) && i < args.length-1)
          server = args[++i];

        else if ("-t".equals(args[i]) && i < args.length-1)
          {
            try
              {
                // Negative values are rejected but zero passes; HttpURLConnection treats a zero
                // timeout as no limit, and the retry deadline then leaves no time for retries.
                timeout = Integer.parseInt(args[++i]);

                if ( timeout < 0)
                  {
                    error("Incorrect timeout value");

                    return EXIT_SYNTAX;
                  }
              }

            catch (NumberFormatException f)
              {
                error("Incorrect timeout number format");

                return EXIT_SYNTAX;
              }
          }

        else if ("-c".equals(args[i]) && i < args.length-1)
          command = args[++i];

        else if ("-d".equals(args[i]))
          isDebug = true;

        else if ("-i".equals(args[i]))
          isInteractive = true;

        else if ("--help".equals(args[i]) || "-help".equals(args[i]) || "-h".equals(args[i])
                || "?".equals(args[i]))
          {
            showHelp();

            return EXIT_SUCCESS;
          }

        else if (script == null)
          script = args[i];

        else
          {
            error("Incorrect command syntax: use --help for syntax summary");

            return EXIT_SYNTAX;
          }
      }

    // -c excludes both -i and a script file, since a single command has no input stream to read.
    if (command != null)
      {
        if (isInteractive)
          {
            error("Cannot specify both -c and -i");

            return EXIT_SYNTAX;
          }

        else if (script != null)
          {
            error("Cannot specify a script and -c");

            return EXIT_SYNTAX;
          }
      }

    else  // no command specified
      {
        // With no script or command and a console attached, interactive mode is the default; piped
        // standard input without -i is read as a batch.
        if (script == null && isConsole && !isInteractive)
          isInteractive = true;
      }

    // Address rules: no -a reads the port from the configuration file, "-a srv" becomes
    // "srv:9790", "-a :8000" becomes "localhost:8000", and "host:port" is kept as given.
    if (server == null)
      {
        // no server address specified - use configuration file port for localhost

        Properties props = new Properties();

        InputStream configStream = null;
        BufferedReader configReader;
        Path configPath = null;

        try
          {
            // A missing or unreadable file is not an error; props stays empty and the default port
            // is used.
            configPath = FileSystems.getDefault().getPath(home, "lansalor.config");

            configStream = Files.newInputStream(configPath);
          }

        catch (IOException | InvalidPathException f)
          {
            debug("LansaLor configuration file not found");
          }

        if (configStream != null)
          {
            // The configuration file is decoded with the platform default charset.
            configReader = new BufferedReader(new InputStreamReader(configStream));

            try
              {
                props.load(configReader);
              }

            catch (IOException f)
              {
                debug("Error reading LansaLor configuration file " + configPath);
              }

            finally
              {
                try
                  {
                    configReader.close();
                  }

                catch (IOException f)
                  {
                  }
              }
          }

        // http.listenerPort wins over http.port; only http.port has an "ipv4:" or "ipv6:" prefix
        // removed, so "ipv4:9000" gives "localhost:9000".
        String port = props.getProperty("http.listenerPort");

        if (port == null)
          {
            port = props.getProperty("http.port");

            if (port != null)
              if (port.startsWith("ipv4:") || port.startsWith("ipv6:"))
                port = port.substring(5);
          }

        // Without either property the address falls back to localhost:9790.
        if (port != null)
          this.server = "localhost:" + port;

        else
          this.server = "localhost" + ":" + DEFAULT_HTTP_PORT;
      }

    else if (server.indexOf(':') < 0)
      // host name without port - use default port
      server = server + ":" + DEFAULT_HTTP_PORT;

    else if (server.startsWith(":"))
      // port address only, assume localhost
      server = "localhost" + server;

    // set server URL

    String url = "http://" + server + "/";

    try
      {
        // Only the URL syntax is checked here; no connection is made until runCommands.
        serverURL = new URL(url);
      }

    catch (Exception f)
      {
        error("Incorrect server address '" + server + "'");

        return EXIT_SYNTAX;
      }

    // run a single command line

    int status = EXIT_SUCCESS;

    // The single command's output is printed directly, followed by its status line, and its status
    // is also the exit status.
    if (command != null)
      {
        status = runCommands(command, null);

        System.out.println(STATUS_PROMPT + "=" + status);

        return status;
      }

    // read from a script file or standard input

    InputStream finp = null;

    // A null script means standard input, the same as "-".
    if (script == null || "-".equals(script))
      finp = System.in;

    else
      try
        {
          finp = Files.newInputStream(FileSystems.getDefault().getPath(script));
        }

      catch (IOException | InvalidPathException f)
        {
          error("Script file not found: " + script);

          return EXIT_SYNTAX;
        }

    // Script text is read with the platform default charset, while runCommands sends it as UTF-8.
    BufferedReader rdr = new BufferedReader(new InputStreamReader(finp));

    // buf stays null in interactive mode, where each line runs at once; a non-null buf collects
    // lines into a batch.
    StringBuilder buf = null;

    // Holds the output of the latest relaunch batch instead of printing it.
    ArrayList<String> remout = null;
    String line;

    try
      {
        if (!isInteractive)
          buf = new StringBuilder();

        // The banner appears only in interactive mode with no script and a console, which is also
        // when the remote-console User-Agent is used.
        if (buf == null && script == null && isConsole)
          {
            isRemoteConsole = true;

            System.out.println(PGM_PREFIX + ": server URL is " + serverURL);

            System.out.println("Enter commands (null line to terminate):");
          }

        remout = new ArrayList<>();

        while (true)
          {
            line = rdr.readLine();

            // End of input stops interactive mode; in batch mode the loop continues with line null
            // so the pending batch is sent.
            if (line == null)
              {
                if (buf == null)
                  break;
              }

            else if ((line = line.trim()).equals(""))
              {
                // a null line ends interactive input, blank script lines are skipped

                if (buf == null)
                  {
                    status = EXIT_SUCCESS;

                    break;
                  }

                continue;
              }

            else
              {
                // Each nonblank line, comments included, is echoed when debug output is on.
                debug(line);

                // skip comment lines

                if (line.charAt(0) == '#')
                  continue;
              }

            // Interactive mode reports each line's status and keeps going even after an error;
            // only a blank line or end of input stops it.
            if (buf == null)
              {
                if (line != null)
                  {
                    status = runCommands(line, null);

                    System.out.println(STATUS_PROMPT + "=" + status);
                  }

                continue;
              }

            if (line != null)
              {
                // The "relaunch" line is itself appended, so the server receives it as the last
                // line of that batch.
                buf.append(line).append('\n');

                // Reading another line discards the held relaunch output, so a successful relaunch
                // batch's output is shown only if nothing follows it.
                remout.clear();
              }

            if (line == null || "relaunch".equals(line) )
              {
                // buf can only be empty at end of input, after a relaunch batch or for a script
                // with no command lines.
                if (buf.length() == 0)
                  // nothing left to run
                  break;

                else
                  {
                    if ("relaunch".equals(line))
                      {
                        // Output is held in remout so it is shown only if this batch fails or is
                        // the last one.
                        status = runCommands(buf.toString(), remout);

                        // On failure the held output and status are printed, then the loop stops;
                        // a successful relaunch prints no status line.
                        if (status != EXIT_SUCCESS)
                          {
                            // command returned an error status
                            // write out any accumulated data command output

                            for (int i = 0; i < remout.size(); i++)
                              System.out.println(remout.get(i));

                            remout.clear();

                            System.out.println(STATUS_PROMPT + "=" + status);
                          }
                      }

                    else
                      {
                        // The final batch at end of input prints its output directly.
                        status = runCommands(buf.toString(), null);

                        System.out.println(STATUS_PROMPT + "=" + status);
                      }

                    // terminate if error status

                    if (status != EXIT_SUCCESS)
                      break;

                    // stop at end of input

                    if (line == null)
                      break;

                    // clear the buffer and allow extra time for the relaunch

                    buf.setLength(0);

                    // The next request, the first batch after the relaunch, gets 20 seconds more
                    // to connect and read.
                    isRelaunch = true;
                  }
              }
          }

        // The held output is printed with status 0, because it exists here only when the last
        // batch was a successful relaunch.
        if (remout.size() > 0)
          {
            // there are accumulated command output lines

            for (int i = 0; i < remout.size(); i++)
              System.out.println(remout.get(i));

            System.out.println(STATUS_PROMPT + "=" + EXIT_SUCCESS);
          }
      }

    catch (IOException f)
      {
        error("Error reading script file: " + f);

        // A read failure on the script or standard input is reported as status 3.
        status = EXIT_SYNTAX;
      }

    finally
      {
        try
          {
            rdr.close();
          }

        catch (IOException f)
          {
          }
      }

    // This is the last request's status, or 0 when a blank line ended interactive input.
    return status;
  }

  /**
   * Adds 20 seconds only once after a relaunch; with the default of 5, the next request gets 25
   * seconds and later ones get 5.
   */
  private int getTimeout()
  {
    if (isRelaunch)
      {
        // allow 20 extra seconds for relaunch

        isRelaunch = false;

        return timeout + 20;
      }

    else
      return timeout;
  }

  /**
   * Posts the commands as one UTF-8 body and returns 0 for HTTP 200, 1 for any other HTTP status,
   * 2 when the server can't be reached and 3 for stream errors. A null savedOutput prints the
   * reply; otherwise its lines are collected.
   */
  private  int runCommands(String commands, ArrayList<String> savedOutput)
  {
    // encode commands to be sent to the server

    byte[] bytes = commands.getBytes(UTF8_CHARSET);

    // open connection to the server

    HttpURLConnection conn = null;

    try
      {
        conn = (HttpURLConnection)serverURL.openConnection();

        conn.setRequestMethod("POST");
      }

    catch (IOException f)
      {
        debug("openConnection exception: " + f);

        error("Server connection error: " + server);

        return EXIT_ERROR;
      }

    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
    // The length counts encoded bytes, not characters, so a non-ASCII character such as "é" counts
    // as 2.
    conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
    conn.setRequestProperty("User-Agent", isRemoteConsole ? "mscript-rc/1.0" : "mscript/1.0");

    // For example, a timeout of 5 gives 5000 ms for the connect timeout, the read timeout and the
    // retry window.
    int waitmsecs = this.getTimeout()*1000;

    conn.setConnectTimeout(waitmsecs);
    conn.setReadTimeout(waitmsecs);

    // The deadline is fixed once, so the time spent sleeping between retries counts against it.
    long timeLimit = System.currentTimeMillis() + waitmsecs;

    while (true)
      {
        boolean isServerUnavailable = false;

        // make connection to the server each time round the loop

        debug("connecting: " + serverURL);

        try
          {
            conn.connect();

            isServerUnavailable = false;
          }

        catch (IOException f)
          {
            debug("connect exception: " + f);

            // Only a refused connection is retried before the deadline; other connect failures,
            // such as an unknown host or a connect timeout, return EXIT_SERVER at once.
            if (f instanceof ConnectException && (timeLimit > System.currentTimeMillis()))
              isServerUnavailable = true;

            else
              {
                error("Server not available: " + server);

                return EXIT_SERVER;
              }
          }

        // attempt to sleep for 1 second and then try to reconnect to the server

        if (isServerUnavailable)
          try
            {
              // With a 5-second window this gives roughly five attempts, one second apart, on the
              // same connection object.
              Thread.sleep(1000);

              continue;
            }

          catch (InterruptedException f)
            {
              // reset the interrupt and go on to send the commands

              Thread.currentThread().interrupt();
            }

        // send commands to the server

          {
            OutputStream cnos = null;

            try
              {
                cnos = conn.getOutputStream();
              }

            catch (IOException f)
              {
                debug("getOutputStream exception: " + f);

                error("Error opening stream: " + server);

                return EXIT_ERROR;
              }

            try
              {
                try
                  {
                    cnos.write(bytes);

                    cnos.close();
                  }

                catch (IOException f)
                  {
                    debug("write commands exception: " + f);

                    error("Error writing commands: " + server);

                    return EXIT_ERROR;
                  }
              }

            finally
              {
                try
                  {
                    cnos.close();
                  }

                catch (IOException f)
                  {
                  }
              }

            // wait for and read response

            int status = HttpURLConnection.HTTP_OK;

            try
              {
                // This call blocks until the server replies or the read timeout expires.
                status = conn.getResponseCode();
              }

            catch (IOException f)
              {
                debug("getResponseCode exception: " + f);

                error("Server not responding: " + server);

                return EXIT_ERROR;
              }

            BufferedReader crOutRdr = null;

            boolean errored = false;

            // read command output data

            try
              {
                // For error statuses such as 4xx or 5xx this throws, which sends the reply body to
                // the error-stream branch below.
                InputStream cinp = conn.getInputStream();

                crOutRdr = new BufferedReader(new InputStreamReader(cinp, UTF8_CHARSET));
              }

            catch (IOException f)
              {
                debug("getInputStream exception: " + f);

                errored = true;
              }

            if (!errored)
              try
                {
                  String response;

                  while (true)
                    {
                      response = crOutRdr.readLine();

                      if (response == null)
                        break;

                      else if (savedOutput == null)
                        System.out.println(response);

                      else
                        // save output to show after the relaunch
                        savedOutput.add(response);
                    }
                }

              catch (IOException f)
                {
                  debug("read command output exception: " + f);

                  errored = true;
                }

              finally
                {
                  try
                    {
                      crOutRdr.close();
                    }

                  catch (IOException f)
                    {
                    }
                }

            // The error body is printed or saved exactly like normal output; getErrorStream gives
            // null when there is no body.
            if (errored)
              {
                // read error output data

                InputStream cerr = conn.getErrorStream();

                if (cerr != null)
                  {
                    crOutRdr = new BufferedReader(new InputStreamReader(cerr, UTF8_CHARSET));

                    try
                      {
                        String response;

                        while (true)
                          {
                            response = crOutRdr.readLine();

                            if (response == null)
                              break;

                            if (savedOutput == null)
                              System.out.println(response);

                            else
                              // save output to show after the relaunch
                              savedOutput.add(response);
                          }
                      }

                    catch (IOException f)
                      {
                        debug("read error output exception: " + f);
                      }

                    finally
                      {
                        try
                          {
                            crOutRdr.close();
                          }

                        catch (IOException f)
                          {
                          }
                      }
                  }
              }

            // Any status other than 200, even another 2xx such as 201, gives EXIT_COMMAND.
            return (status == HttpURLConnection.HTTP_OK) ? EXIT_SUCCESS : EXIT_COMMAND;
          }
      }
  }

  private void debug(String s)
  {
    // Debug lines go to stderr with a ".." prefix, so they never mix with the command output on
    // stdout.
    if (isDebug)
      System.err.println(".." + s);
  }

  private static void error(String s)
  {
    // Errors go to stderr, so stdout carries only command output and status lines.
    System.err.println(s);
  }

  private static void showHelp()
  {
    // Help text goes to stderr, and the caller then returns status 0.
    System.err.println("\n" +
                       "Syntax: mscript [ options ] [ script-file ]\n\n"
                       + " where options is any combination of the following:\n\n"
                       + " -i           use interactive mode\n\n"
                       + " -a address   host and port address of the server\n\n"
                       + " -t timeout   number of seconds (default " + DEFAULT_TIMEOUT + ") to wait for server response\n\n"
                       + " -c command   single command to run\n\n"
                       + " -d           enable debug output\n\n"
                       + " --help       show syntax summary\n\n"
                       + "If script-file is '-', the script is read from standard input\n\n"
                       + "For more information, see http://docs.example/scripting.html\n");
  }
}

/*
 * Reads LansaLor commands from a script file or standard input, posts them as UTF-8 text to an
 * HTTP server and prints the server's reply. launch creates an instance and calls runScript, which
 * parses the arguments into fields, resolves the server address and then loops over the input
 * lines. Console input without a script sends each line on its own; otherwise lines are batched
 * and sent at end of input or after a "relaunch" line. After a relaunch, the isRelaunch flag makes
 * getTimeout add 20 seconds to the next request. runCommands performs the POST, retries refused
 * connections until the timeout, and maps the outcome to exit status 0 to 3.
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
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Properties;

/*
 * A simple utility for running LansaLor commands.
 *
 */
public class MScript {

    /**
     * Encodes the outgoing commands and decodes the server's output and error bodies.
     */
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Holds host:port once runScript has completed it, and is also quoted in error messages.
     */
    private String server;
    private boolean isDebug;
    /**
     * Path of the script file; null means commands come from standard input.
     */
    private String script;
    /**
     * True only when no script is given and a console is attached.
     */
    private boolean isInteractive;

    private URL serverURL;
    /**
     * Timeout in seconds, taken from -t or the default of 5.
     */
    private int timeout;
    /**
     * Set after a relaunch batch is sent and cleared by getTimeout, so only the next request gets
     * the extra time.
     */
    private boolean isRelaunch;

    /*
     * Program entry point.
     *
     * @param args The application arguments.
     * @param basedir The directory containing the LansaLor configuration file.
     */
    public static void launch(String[] args, String basedir) {

        // Only positive statuses reach System.exit; a status of 0 simply returns.
        int status = new MScript().runScript(args, basedir);
        if (status > 0) {
            System.exit(status);
        }
    }

    /*
     * Runs the script.
     *
     * @param args The application arguments.
     * @param basedir The directory containing the LansaLor configuration file.
     * @return The application exit status.
     */
    private int runScript(String[] args, String basedir) {

        long to = 5;

        // Parse the application arguments
        for (int i = 0; i < args.length; i++) {

            // -a and -t consume the following argument only if one exists; a trailing -a or -t
            // falls through and is taken as the script name, or as a syntax error if a script was
            // already given.
            if ("-a".equals(args[i]) && i < args.length - 1) {
                server = args[++i];
            } else if ("-t".equals(args[i]) && i < args.length - 1) {
                try {
                	++i;
                	// For example, "-t 30" gives 30 seconds, while "-t -1" is rejected with status
                	// 3.
                	to = Integer.parseInt(args[i]);
                	if (to < 0) {
                		error("Incorrect timeout value");
                		return 3;
                	}
                } catch (NumberFormatException e) {
                    error("Incorrect timeout number format");
                    return 3;
                }
            } else if ("-d".equals(args[i])) {
                isDebug = true;
            } else if (script == null) {
                // The first argument that is not an option is the script; a second one is a syntax
                // error.
                script = args[i];
            } else {
                error("Incorrect command syntax");
                return 3;
            }
        }

        // The cast loses nothing, because the value came from parseInt or the default.
        timeout = (int) to;

        // When standard input is piped, System.console() is null, so the input is batched rather
        // than run line by line.
        if (script == null && System.console() != null) {
            isInteractive = true;
        }

        // Without -a, the port comes from http.port in basedir/lansalor.config and falls back to
        // 9790 when the file or the property is absent.
        if (server == null) {
            Properties config;
            Path configPath = null;
            InputStream configStream;

            config = new Properties();
            configPath = null;
            configStream = null;

            try {
            	// An invalid path is treated the same as a missing file: the load is skipped and
            	// the defaults apply.
            	configPath = FileSystems.getDefault().getPath(basedir, "lansalor.config");
            	
                configStream = Files.newInputStream(configPath);
            } catch (IOException | InvalidPathException e) {
                debug("LansaLor configuration file not found");
            }

            if (configStream != null) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(configStream));

                try {
                    config.load(reader);
                } catch (IOException e) {
                    debug("Error reading LansaLor configuration file " + configPath);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
            String s = config.getProperty("http.port");
            // For example, http.port=8080 gives "localhost:8080".
            server = "localhost" + ':' + (s != null ? s : "9790");
        } else if (server.indexOf(':') < 0) {
            server += ':' + "9790";
        } else if (server.startsWith(":")) {
            server = "localhost" + server;
        }

        String value = "http://" + server + "/";
        try {
            // Any failure to build the URL returns status 3 before any input is read.
            serverURL = new URL(value);
        } catch (Exception e) {
            error("Incorrect server address '" + server + "'");
            return 3;
        }

        InputStream scriptStream;
        BufferedReader reader;
        if (script != null) {

            InputStream scriptStream2 = null;

            try {
                Path p = FileSystems.getDefault().getPath(script);
                scriptStream2 = Files.newInputStream(p);
            } catch (IOException | InvalidPathException e) {
                // A missing script file stops the run before anything is sent to the server.
                error("Script file not found: " + script);
                return 3;
            }

            scriptStream = scriptStream2;

        } else {
            scriptStream = System.in;
        }

        // The script is decoded with the platform default charset, unlike the server output.
        reader = new BufferedReader(new InputStreamReader(scriptStream));

        try {
            StringBuilder commands;
            String line;
            int cstatus;

            // Interactive input runs each line at once; otherwise lines are batched
            commands = isInteractive ? null : new StringBuilder();

            if (commands == null) {
                System.out.println("Enter commands (null line to terminate):");
            }

            while (true) {

                line = reader.readLine();
                if (line != null) {

                    // Trimming lets indented comment lines and an indented "relaunch" be
                    // recognized.
                    line = line.trim();

                    // A blank line ends an interactive session with status 0; in batch mode blank
                    // lines are skipped.
                    if ("".equals(line)) {
                        if (commands == null) {
                        	return 0;
                        } else {
                            continue;
                        }
                    }

                    debug(line);

                    // Comment lines are skipped in both modes but are still echoed under -d,
                    // because debug runs first.
                    if (line.charAt(0) == '#') {
                        continue;
                    }
                }

                // In interactive mode a failing status is reported and the session continues; end
                // of input exits with 0.
                if (commands == null) {
                    if (line != null) {
                        cstatus = runCommands(line);
                        if (cstatus != 0) {
                            error("status=" + cstatus);
                        }
                        continue;
                    } else {
                        break;
                    }
                } else {

                    if (line != null) {
                        // Each line keeps a newline terminator, so the server receives one command
                        // per line.
                        commands.append(line);
                        commands.append('\n');
                    }

                    // The relaunch line itself is part of the batch it ends. For input "a",
                    // "relaunch", "b", the first POST carries "a\nrelaunch\n" and the second
                    // carries "b\n" with the longer timeout. A nonzero batch status stops the
                    // script and becomes the exit status.
                    if (line == null || "relaunch".equals(line)) {
                        if (commands.length() == 0) {
                            break;
                        } else {
                            cstatus = runCommands(commands.toString());
                            if (cstatus != 0) {
                            	return cstatus;
                            } else if (line == null) {
                            	return 0;
                            }
                            commands.setLength(0);
                            isRelaunch = true;
                        }
                    }
                }
            }

        	// Reached when the loop breaks, either at end of input with an empty batch or after
        	// interactive input ends.
        	return 0;

        } catch (IOException e) {
            error("Error reading script file: " + e);
            return 3;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    private int getTimeout() {

        // For example, with -t 5 the first request after a relaunch gets 25 seconds, and later
        // requests get 5 again.
        if (isRelaunch) {
            isRelaunch = false;
            return timeout + 20;
        } else {
            return timeout;
        }
    }

    /*
     * Sends the commands to the server.
     *
     * @param commands The commands.
     * @return The application exit status.
     */
    private int runCommands(String commands) {

        HttpURLConnection connection;
        byte[] bytes;
        int toms;
        long endTime;

        // Content-Length must count bytes rather than characters; for example, "é" is two bytes in
        // UTF-8.
        bytes = commands.getBytes(UTF8_CHARSET);

        // Prepare to send the commands to the server
        try {
        	connection = (HttpURLConnection) serverURL.openConnection();

            connection.setRequestMethod("POST");
        } catch (IOException e) {
            debug("openConnection exception: " + e);
            error("Server connection error: " + server);
            return 3;
        }

        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
        connection.setRequestProperty("User-Agent", "mscript/1.0");

        // The same millisecond value bounds the connect attempt, each read, and the window for
        // connection retries.
        toms = getTimeout() * 1000;
        connection.setConnectTimeout(toms);
        connection.setReadTimeout(toms);
        endTime = System.currentTimeMillis() + toms;

        // Wait for the timeout period for the server to become available
        while (true) {

            debug("connecting: " + serverURL);

            try {
                connection.connect();
                break;
            } catch (IOException e) {
                debug("connect exception: " + e);
                // Only ConnectException, such as a refused connection, is retried, once per second
                // until endTime; other errors or an expired window return 2. If the sleep is
                // interrupted, the interrupt flag is restored and the loop is left so that sending
                // proceeds.
                if (e instanceof ConnectException && endTime > System.currentTimeMillis()) {
                    try {
                        Thread.sleep(1000);
                        continue;
                    } catch (InterruptedException e2) {
                        Thread.currentThread().interrupt();
                    }
                    break;
                }
                error("Server not available: " + server);
                return 2;
            }
        }

        // Send the commands
        OutputStream out;
        try {
            out = connection.getOutputStream();
        } catch (IOException e) {
            debug("getOutputStream exception: " + e);
            error("Error opening stream: " + server);
            return 3;
        }
        try {
            out.write(bytes);
            // Closing inside the try lets a failure while flushing be reported as a write error;
            // the close in finally covers the case where the write itself throws.
            out.close();
        } catch (IOException e) {
            debug("write commands exception: " + e);
            error("Error writing commands: " + server);
            return 3;
        } finally {
            try {
                out.close();
            } catch (IOException e2) {
            }
        }

        // Get the response code and read the response
        int responseStatus;
        try {
            // Failing to obtain a status line returns 3 without printing any output.
            responseStatus = connection.getResponseCode();
        } catch (IOException e) {
            debug("getResponseCode exception: " + e);
            error("Server not responding: " + server);
            return 3;
        }

        boolean failed = false;
        InputStream in = null;

        // HttpURLConnection.getInputStream throws for HTTP statuses of 400 and above, so those
        // response bodies are read from the error stream below.
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            debug("getInputStream exception: " + e);
            failed = true;
        }

        if (!failed) {

            // The server output is echoed line by line to standard output.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8_CHARSET));

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }
            } catch (IOException e) {
                debug("read command output exception: " + e);
                failed = true;
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // Fall back to the error stream if the normal output could not be read
        if (failed) {

            // getErrorStream returns null when there is no error body, and then nothing is
            // printed.
            InputStream err = connection.getErrorStream();
            if (err != null) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(err, UTF8_CHARSET));

                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        System.out.println(line);
                    }
                } catch (IOException e) {
                    debug("read error output exception: " + e);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // Only 200 counts as success; any other status gives 1, even though its body has already
        // been printed.
        if (responseStatus == HttpURLConnection.HTTP_OK) {
            return 0;
        } else {
            return 1;
        }
    }

    /*
     * Logs an error message.
     *
     * @param message The message to be printed.
     */
    private void error(String message) {
        // Errors always go to standard error, whether or not -d is set.
        System.err.println(message);
    }

    /*
     * Logs a debug message.
     *
     * @param message The message to be printed.
     */
    private void debug(String message) {
        // Debug lines are prefixed with ".." and appear only with -d.
        if (isDebug) {
            System.err.println(".." + message);
        }
    }
}

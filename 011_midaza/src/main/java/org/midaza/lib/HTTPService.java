/*
 * Runs the shared HTTP listener as a lifecycle component: init registers the port property and its
 * default, start parses the configured port, and stop closes the listener and live connections.
 * Clients get HTTPContext handles from getService and register handlers through the
 * package-private singleton methods. The first added path opens the server socket, and removing
 * the last one closes it. An accept thread hands each new socket to one SocketThread queue, which
 * wraps it in an HTTPConnection tracked in connections.
 */
package org.midaza.lib;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.Service;

public class HTTPService implements Component, PropertyCallback, Service {

    private Log log;
    private Context context;
    private int port;
    /**
     * Current root-to-handler map, matched by exact path string.
     */
    private Map<String, HTTPRequestHandler> handlers = new HashMap<>();
    /**
     * Retired handlers kept after a removal or a stop so lookups still resolve. An entry is
     * dropped when its root is added again.
     */
    private Map<String, HTTPRequestHandler> oldHandlers = new HashMap<>();
    private Set<HTTPConnection> connections = new HashSet<>();
    private Map<Socket, String> streamSockets = new HashMap<>();
    private ServerSocket serverSocket;
    private SocketThread socketThread;
    private boolean ipv6;
    /**
     * True when the configured port equals the default. It enables the next-port retry in
     * createServerThread.
     */
    private boolean isDefaultPort;
    private String defaultPort;

    private static final String[] DEFAULT_PROPERTY_NAMES = {
            // default property names
            "port"
    };
    private static final String[] PROFILE_PROPERTY_NAMES = {
            // profile property names
            "port"
    };
    private static final String[] STARTER_PROPERTY_NAMES = {
            // starter property names
    };

    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    private static final String HTTP_DEFAULT_PORT = "9790";


    /**
     * Declares "port" as a default and profile property and sets its default before reading it
     * back into defaultPort. Later code compares against defaultPort to decide whether the
     * configured port is the default.
     */
    public void init(Log log, Context context) {
        this.log = log;
        this.context = context;
        context.setDefaultPropertyNames(DEFAULT_PROPERTY_NAMES, this);
        context.setProfilePropertyNames(PROFILE_PROPERTY_NAMES, this);
        context.setStarterPropertyNames(STARTER_PROPERTY_NAMES, this);
        context.setDefaultPropertyValue("port", HTTP_DEFAULT_PORT, this);
        defaultPort = context.getPropertyDefault("port", this);
    }

    public void start() {
        log.debug("starting HTTPService");
        handlers.clear();
        streamSockets.clear();
        serverSocket = null;
        socketThread = null;
        // A missing or empty port falls back to the default and is stored as a local property.
        String portStr = context.getProperty("port", this);
        if (portStr == null || "".equals(portStr)) {
            portStr = HTTP_DEFAULT_PORT;
            context.setLocalProperty("port", portStr, this);
            isDefaultPort = true;
        } else {
            isDefaultPort = portStr.equals(defaultPort);
        }
        try {
            // A case-insensitive "ipv4:" or "ipv6:" prefix is stripped before parsing, so
            // "IPv6:8080" sets ipv6 and port 8080.
            String lcPortStr = portStr.toLowerCase();
            if (lcPortStr.startsWith("ipv6:")) {
                ipv6 = true;
                portStr = portStr.substring(5);
            } else if (lcPortStr.startsWith("ipv4:")) {
                ipv6 = false;
                portStr = portStr.substring(5);
            } else {
                ipv6 = false;
            }
            // A non-numeric value leaves port at its previous value after the error is logged.
            int tmpPort = Integer.parseInt(portStr);
            if (tmpPort <= 0 || tmpPort > 65535) {
                log.error("HTTPService: incorrect value for property 'port'");
            }
            this.port = tmpPort;
        } catch (NumberFormatException e) {
            log.error("HTTPService: incorrect number format for property 'port'");
        }
        log.debug("HTTPService: using " + (ipv6 ? "IPv6" : "IPv4") + " port " + port);
        // Retired handlers from an earlier stop mean clients still expect their paths, so the
        // listener reopens at once instead of waiting for a new add.
        if (oldHandlers.size() > 0) {
            createServerThread();
        }
    }

    public synchronized void stop() {
        log.debug("stopping HTTPService");
        stopServerThread();
        // Iterates a copy so the loop stays valid if connections changes during it, for example
        // through removeConnection.
        for (HTTPConnection connection : new HashSet<>(connections)) {
            connection.stop();
        }
        // transfer currently installed handlers to list of old ones
        for (Map.Entry<String, HTTPRequestHandler> handler : handlers.entrySet()) {
            oldHandlers.put(handler.getKey(), handler.getValue());
        }
        handlers.clear();
        log.debug("stopped HTTPService");
    }

    /**
     * Closes the listener and the worker but, unlike stop, keeps handlers and connections.
     */
    public void disable() {
        stopServerThread();
    }

    public Object getService() {
        // Each call returns a fresh handle with its own root set, and all handles share this
        // service.
        return new HTTPContext(this, log);
    }

    public String getComponentName() {
        return "http";
    }

    public String getContextName() {
        return "httpContext";
    }

    public String refreshProperty(String name) {
        if ("port".equals(name)) {
            // Reports the port actually in use, which can be higher than the configured one after
            // the retry in createServerThread. A port of 0 yields null.
            if (port != 0) return Integer.toString(port);
        }
        return null;
    }

    public String checkProperty(String name, String value) {
        // An empty result means valid, and empty values pass without checks. Otherwise the value,
        // after an optional prefix, must parse to 1..65535: "ipv4:80" passes, while "abc" fails to
        // parse, keeps -1 and gets the message.
        if (!"".equals(value)) {
            if ("port".equals(name)) {
                String lcPortStr = value.toLowerCase();
                if (lcPortStr.startsWith("ipv6:") || lcPortStr.startsWith("ipv4:")) {
                    value = value.substring(5);
                }
                int portInt = -1;
                try {
                    portInt = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                }
                if (portInt <= 0 || portInt > 65535) {
                    return "Must be between 1 and 65535";
                }
            }
        }
        return "";
    }

    public String modifyProperty(String name, String value) {
        return value;
    }

    public void updateProperty(String name, String value) {
    }

    public synchronized HTTPRequestHandler getHandler(String path) {
        // Exact string match only; no prefix or parent-path lookup is done.
        HTTPRequestHandler handler = handlers.get(path);
        if (handler == null)
            handler = oldHandlers.get(path);
        return handler;
    }

    // HTTPContext interface

    synchronized int singletonGetPort() {
        // Once the socket is bound, its local port is reported, which reflects any port the OS or
        // the retry picked.
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        } else {
            return port;
        }
    }

    synchronized void singletonSetPort(int port) {
        // The value only takes effect before the socket exists, and is used when the first path
        // opens it.
        if (serverSocket == null) {
            this.port = port;
            isDefaultPort = Integer.toString(port).equals(defaultPort);
        } else {
            log.error("HTTPService: already listening on port " + this.port);
        }
    }

    synchronized boolean singletonAddPath(String contextRoot, HTTPRequestHandler handler) {
        log.debug("HTTPService: adding path " + contextRoot + " for " + handler);
        // A root that already has a current handler is refused, and HTTPContext then reports it as
        // in use.
        boolean rc = !handlers.containsKey(contextRoot);
        if (rc) {
            handlers.put(contextRoot, handler);
            // The first root opens the listener lazily.
            if (serverSocket == null) {
                try {
                    createServerThread();
                } catch (LogErrorException e) {
                    // undo the add if the server could not be started
                    handlers.remove(contextRoot);
                    throw e;
                }
            }
            // if this previously had a handler, remove link
            oldHandlers.remove(contextRoot);
        }
        return rc;
    }

    synchronized boolean singletonReplacePath(String contextRoot, HTTPRequestHandler handler) {
        log.debug("HTTPService: replacing path " + contextRoot + " with " + handler);
        // Only a current root can be replaced. A retired one returns false and stays retired.
        boolean rc = handlers.containsKey(contextRoot);
        if (rc) {
            handlers.put(contextRoot, handler);
        }
        return rc;
    }

    synchronized boolean singletonRemovePath(String contextRoot) {
        log.debug("HTTPService: removing path " + contextRoot);
        boolean rc = handlers.containsKey(contextRoot);
        if (rc) {
            log.debug("HTTPService: found handler for " + contextRoot);
            HTTPRequestHandler handler = handlers.remove(contextRoot);
            oldHandlers.put(contextRoot, handler);
        }
        // Checked even when this root was not found: once no current root remains, the listener
        // closes, and the next add reopens it.
        if (handlers.size() == 0) {
            stopServerThread();
        }
        return rc;
    }

    synchronized HTTPRequestHandler singletonGetHandler(String path) {
        return getHandler(path);
    }

    // THREAD FUNCTIONS

    private synchronized void createServerThread() {
        log.debug("HTTPService: createServerThread");
        // The worker is created once and reused until stopServerThread closes it.
        if (socketThread == null) {
            socketThread = new SocketThread();
            log.debug("HTTPService: starting socket thread " + socketThread);
            socketThread.start();
        }
        // is the server socket already created?
        if (serverSocket == null) {
            log.debug("HTTPService: creating server socket");
            IOException ioEx = null;
            // Makes up to nine bind attempts. On failure the port is raised only when it is the
            // nonzero default: a busy 9790 leads to tries on 9790 through 9798, leaving port at
            // 9799 if all fail. Any other port is retried on the same number.
            for (int i = 0; i < 9; i++) {
                try {
                    // A backlog of 0 makes ServerSocket use the platform's default queue length.
                    serverSocket = new ServerSocket(port, 0);
                    // The bound port is published as listenerPort, and stopServerThread clears it.
                    context.saveLocalProperty("listenerPort", Integer.toString(port), this);
                    break;
                } catch (IOException ex) {
                    ioEx = ex;
                    // if the default port is already used, try the next one
                    if (port != 0 && isDefaultPort) {
                        log.debug("HTTPService: error creating server socket (port " + port + "): " + ex.getMessage());
                        port++;
                    }
                }
            }
            if (serverSocket == null) {
                log.error("HTTPService: error creating server socket: " + ioEx.getMessage());
            }
        }
        // The accept thread captures the socket current at this moment and serves it until it is
        // closed.
        final ServerSocket listenSocket = serverSocket;
        Thread thread = new Thread() {
            public void run() {
                try {
                    runServerThread(listenSocket);
                    log.debug("HTTPService: exiting server thread " + this);
                } catch (Throwable e) {
                    log.reportErrorEx("HTTPService: server thread caught exception: " + e, e);
                }
            }
        };
        log.debug("HTTPService: starting server thread " + thread);
        thread.start();
    }

    private void runServerThread(ServerSocket serverSocket) {
        while (true) {
            try {
                log.debug("HTTPService: waiting for incoming connection");
                // Blocks until a client connects. Closing the server socket in stopServerThread
                // makes this throw SocketException, which ends the loop.
                Socket connection = serverSocket.accept();
                log.debug("HTTPService: accepted incoming connection");
                SocketThread worker;
                synchronized (HTTPService.this) {
                    // Read under the service lock because stopServerThread may null the field
                    // concurrently. A socket arriving after that is closed right away.
                    worker = socketThread;
                }
                if (worker != null) {
                    worker.addSocket(connection);
                } else {
                    connection.close();
                }
            } catch (SocketException e1) {
                log.debug("HTTPService: server socket accept exception: " + e1.getMessage());
                break;
            } catch (IOException e2) {
                log.warning("HTTPService: server socket error: " + e2.getMessage());
                break;
            }
        }
    }

    private synchronized void stopServerThread() {
        log.debug("HTTPService: stopServerThread");
        // Cleared first so listenerPort stops advertising a port that is about to close.
        context.saveLocalProperty("listenerPort", null, this);
        if (serverSocket != null) {
            try {
                log.debug("HTTPService: closing server socket");
                serverSocket.close();
            } catch (IOException ioEx2) {
                log.debugEx("HTTPService: error closing socket " + serverSocket, ioEx2);
            }
            serverSocket = null;
        }
        if (socketThread != null) {
            // Closes queued sockets not yet taken and interrupts the worker out of its wait.
            socketThread.close();
            socketThread = null;
        }
    }

    private synchronized void addConnection(HTTPConnection connection) {
        log.debug("HTTPService: adding connection " + connection);
        connections.add(connection);
    }

    public synchronized void removeConnection(HTTPConnection connection) {
        log.debug("HTTPService: removing connection " + connection);
        connections.remove(connection);
    }

    /**
     * Worker thread to handle incoming sockets.
     */

    private class SocketThread extends Thread {
        /**
         * Accepted sockets waiting to become connections, guarded by this thread's monitor.
         */
        private ArrayList<Socket> sockets = new ArrayList<>();
        /**
         * Volatile because run reads it outside the lock at the top of each pass.
         */
        private volatile boolean closed;

        public void run() {
            try {
                Socket socket;
                while (true) {
                    if (closed) break;
                    synchronized (this) {
                        // Loops on the size because wait can wake spuriously. An interrupt from
                        // close ends the thread.
                        while (sockets.size() == 0) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        socket = sockets.remove(0);
                    }
                    log.debug("HTTPService: received request, " + socket);
                    // Each socket gets its own HTTPConnection, registered before it starts so stop
                    // can reach it.
                    HTTPConnection connection = new HTTPConnection(socket, HTTPService.this, log);
                    addConnection(connection);
                    connection.start();
                }
            } catch (Throwable e) {
                log.reportErrorEx("HTTPService: socket thread caught exception: " + e, e);
            }
        }

        public synchronized void addSocket(Socket socket) {
            // After close, new sockets are closed instead of queued, since nothing will take them.
            if (!closed) {
                sockets.add(socket);
                notify();
            } else {
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
            }
        }

        public synchronized void close() {
            closed = true;
            for (int i = 0; i < sockets.size(); i++) {
                try {
                    Socket socket = sockets.get(i);
                    socket.close();
                } catch (IOException ioEx) {
                }
            }
            interrupt();
        }
    }
}

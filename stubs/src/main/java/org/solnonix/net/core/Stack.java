/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpServer;

/**
 * What the device and control point stacks share: an HTTP server, an HTTP client, the SSDP
 * sockets whose messages go to the registered handlers, and one timer thread that runs the
 * stack's delayed and ordered work. Also the XML helpers of both sides.
 */
public class Stack implements Ssdp.Handler {

    public static final String SOAP_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
        + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    public static final String SOAP_END = "</s:Body></s:Envelope>";

    private final Library library;
    private final HttpServer server;
    private final ExecutorService serverThreads;
    private final HttpClient client;
    private final ScheduledExecutorService timer;
    private final Ssdp ssdp;
    private final List<Ssdp.Handler> handlers = new CopyOnWriteArrayList<Ssdp.Handler>();

    Stack(Library library, int port) throws IOException {
        this.library = library;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        ssdp = new Ssdp(library, this);
        serverThreads = Executors.newCachedThreadPool(library);
        server.setExecutor(serverThreads);
        server.start();
        client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();
        timer = Executors.newSingleThreadScheduledExecutor(library);
        library.log(DebugLevel.Network, getClass().getSimpleName() + " started on port " + getPort());
    }

    public Library getLibrary() {
        return library;
    }

    public HttpServer getServer() {
        return server;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public HttpClient getClient() {
        return client;
    }

    public ScheduledExecutorService getTimer() {
        return timer;
    }

    public Ssdp getSsdp() {
        return ssdp;
    }

    public void addHandler(Ssdp.Handler handler) {
        handlers.add(handler);
    }

    public void removeHandler(Ssdp.Handler handler) {
        handlers.remove(handler);
    }

    @Override
    public void ssdp(String startLine, Map<String, String> headers, InetSocketAddress from) {
        for (Ssdp.Handler handler : handlers) {
            handler.ssdp(startLine, headers, from);
        }
    }

    void close() {
        ssdp.close();
        timer.shutdownNow();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static Document parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in);
        }
        catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    public static List<Element> children(Node parent) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * @return The text of the first element of that local name below the node, or null.
     */
    public static String text(Document document, String localName) {
        Node node = document.getElementsByTagNameNS("*", localName).item(0);
        return node == null ? null : node.getTextContent().trim();
    }

    /**
     * @return The element that a SOAP body holds: the action, its response or the fault.
     */
    public static Element soapContent(Document document) {
        return children(document.getElementsByTagNameNS("*", "Body").item(0)).get(0);
    }
}

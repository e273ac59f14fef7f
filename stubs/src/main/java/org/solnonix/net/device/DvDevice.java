/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.device;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.solnonix.net.core.DebugLevel;
import org.solnonix.net.core.DeviceStack;
import org.solnonix.net.core.NetworkAdapter;
import org.solnonix.net.core.Ssdp;
import org.solnonix.net.core.Stack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * A device: its attributes and services. Once enabled, a standard device is announced by SSDP,
 * answers searches, and serves below /<udn>/ its description (Upnp/device.xml), its resources
 * (Upnp/resource/...) and each service's description, control and eventing.
 */
public class DvDevice implements Ssdp.Handler, HttpHandler {

    private static final int MAX_AGE = 1800;
    static final String XML = "text/xml; charset=\"utf-8\"";

    private final DeviceStack stack;
    private final String udn;
    private final IResourceManager resourceManager;
    private final boolean standard;
    private final Map<String, String> attributes = new ConcurrentHashMap<String, String>();
    private final List<DvProvider> providers = new CopyOnWriteArrayList<DvProvider>();
    private ScheduledFuture<?> announcer;

    DvDevice(DeviceStack stack, String udn, IResourceManager resourceManager, boolean standard) {
        this.stack = stack;
        this.udn = udn;
        this.resourceManager = resourceManager;
        this.standard = standard;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /**
     * Publishes the device, and announces it again every half of its max-age.
     */
    public synchronized void setEnabled() {
        if (standard && announcer == null) {
            stack.getServer().createContext("/" + udn + "/", this);
            stack.addHandler(this);
            announcer = stack.getTimer().scheduleAtFixedRate(() -> announce("ssdp:alive"), 0, MAX_AGE / 2, TimeUnit.SECONDS);
            stack.getLibrary().log(DebugLevel.Device, "device " + udn + " enabled");
        }
    }

    /**
     * Withdraws a published device with a byebye.
     */
    public synchronized void destroy() {
        if (announcer != null) {
            announcer.cancel(false);
            announcer = null;
            stack.removeHandler(this);
            stack.getServer().removeContext("/" + udn + "/");
            announce("ssdp:byebye");
            stack.getLibrary().log(DebugLevel.Device, "device " + udn + " destroyed");
        }
    }

    DeviceStack getStack() {
        return stack;
    }

    String getUdn() {
        return udn;
    }

    void addProvider(DvProvider provider) {
        providers.add(provider);
    }

    void removeProvider(DvProvider provider) {
        providers.remove(provider);
    }

    @Override
    public void ssdp(String startLine, Map<String, String> headers, InetSocketAddress from) {
        String target = headers.get("ST");
        NetworkAdapter adapter = stack.getLibrary().adapterFor(from.getAddress());
        if (!startLine.startsWith("M-SEARCH") || target == null || adapter == null) {
            return;
        }
        int mx;
        try {
            mx = Math.min(Math.max(Integer.parseInt(headers.get("MX")), 1), 5);
        }
        catch (NumberFormatException e) {
            mx = 1;
        }
        for (String type : types()) {
            if (Ssdp.matches(target, type)) {
                String st = "ssdp:all".equals(target) ? type : target;
                String message = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + MAX_AGE + "\r\nEXT:\r\nLOCATION: " + location(adapter)
                    + "\r\nSERVER: Java/17 UPnP/1.1 ohnet\r\nST: " + st + "\r\nUSN: " + usn(st) + "\r\n\r\n";
                long delay = ThreadLocalRandom.current().nextLong(mx * 1000L);
                stack.getLibrary().log(DebugLevel.Timer, "answering search for " + target + " in " + delay + " ms");
                stack.getTimer().schedule(() -> stack.getSsdp().send(message, from), delay, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(udn.length() + 2);
            stack.getLibrary().log(DebugLevel.Http, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " from " + exchange.getRemoteAddress());
            if (stack.getLibrary().adapterFor(exchange.getRemoteAddress().getAddress()) == null) {
                send(exchange, 403, null, "");
                return;
            }
            if ("Upnp/device.xml".equals(path)) {
                send(exchange, 200, XML, description(exchange));
                return;
            }
            if (path.startsWith("Upnp/resource/") && resourceManager != null) {
                resource(exchange, path.substring("Upnp/resource/".length()));
                return;
            }
            for (DvProvider provider : providers) {
                if (path.startsWith(provider.getName() + "/")) {
                    provider.handle(exchange, path.substring(provider.getName().length() + 1));
                    return;
                }
            }
            send(exchange, 404, null, "");
        }
        finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private List<String> types() {
        List<String> types = new ArrayList<String>();
        types.add("upnp:rootdevice");
        types.add("uuid:" + udn);
        types.add(Ssdp.urn(attributes.get("Upnp.Domain"), "device", attributes.get("Upnp.Type"), Integer.parseInt(attributes.get("Upnp.Version"))));
        for (DvProvider provider : providers) {
            types.add(provider.getServiceType());
        }
        return types;
    }

    private String usn(String type) {
        return type.startsWith("uuid:") ? type : "uuid:" + udn + "::" + type;
    }

    private String location(NetworkAdapter adapter) {
        return "http://" + adapter.getAddress().getHostAddress() + ":" + stack.getPort() + "/" + udn + "/Upnp/device.xml";
    }

    private void announce(String nts) {
        for (NetworkAdapter adapter : stack.getLibrary().adapters()) {
            for (String type : types()) {
                stack.getSsdp().send("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=" + MAX_AGE + "\r\nLOCATION: "
                    + location(adapter) + "\r\nNT: " + type + "\r\nNTS: " + nts + "\r\nSERVER: Java/17 UPnP/1.1 ohnet\r\nUSN: " + usn(type) + "\r\n\r\n", adapter);
            }
        }
    }

    /**
     * The description, with the presentation URL made absolute on the adapter of the request.
     */
    private String description(HttpExchange exchange) {
        String host = exchange.getLocalAddress().getAddress().getHostAddress();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
            + "<specVersion><major>1</major><minor>1</minor></specVersion><device><deviceType>" + types().get(2) + "</deviceType>");
        element(xml, "friendlyName", attributes.get("Upnp.FriendlyName"));
        element(xml, "manufacturer", attributes.get("Upnp.Manufacturer"));
        element(xml, "modelName", attributes.get("Upnp.ModelName"));
        xml.append("<UDN>uuid:").append(udn).append("</UDN>");
        String presentation = attributes.get("Upnp.PresentationUrl");
        element(xml, "presentationURL", presentation != null && presentation.startsWith(":") ? "http://" + host + presentation : presentation);
        xml.append("<serviceList>");
        for (DvProvider provider : providers) {
            String path = "/" + udn + "/" + provider.getName() + "/";
            xml.append("<service><serviceType>").append(provider.getServiceType()).append("</serviceType><serviceId>").append(provider.getServiceId())
                .append("</serviceId><SCPDURL>").append(path).append("scpd.xml</SCPDURL><controlURL>").append(path)
                .append("control</controlURL><eventSubURL>").append(path).append("event</eventSubURL></service>");
        }
        xml.append("</serviceList>");
        String extension = attributes.get("Upnp.DeviceXmlExtension");
        return xml.append(extension == null ? "" : extension).append("</device></root>").toString();
    }

    private static void element(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append('<').append(name).append('>').append(Stack.escape(value)).append("</").append(name).append('>');
        }
    }

    private void resource(HttpExchange exchange, String tail) throws IOException {
        List<String> languages = new ArrayList<String>();
        String accept = exchange.getRequestHeaders().getFirst("Accept-Language");
        if (accept != null) {
            for (String language : accept.split(",")) {
                languages.add(language.split(";")[0].trim());
            }
        }
        boolean[] begun = new boolean[1];
        resourceManager.writeResource(tail, DvInvocation.pack(exchange.getLocalAddress().getAddress()), languages, new IResourceWriter() {
            @Override
            public void writeResourceBegin(int totalBytes, String mimeType) {
                begun[0] = true;
                exchange.getResponseHeaders().set("Content-Type", mimeType);
                try {
                    exchange.sendResponseHeaders(200, totalBytes);
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void writeResource(byte[] data, int bytes) {
                try {
                    exchange.getResponseBody().write(data, 0, bytes);
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void writeResourceEnd() {
                exchange.close();
            }
        });
        if (!begun[0]) {
            send(exchange, 404, null, "");
        }
    }
}

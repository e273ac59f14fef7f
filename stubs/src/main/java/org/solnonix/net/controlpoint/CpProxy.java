/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.controlpoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.solnonix.net.core.ControlPointStack;
import org.solnonix.net.core.DebugLevel;
import org.solnonix.net.core.NetworkAdapter;
import org.solnonix.net.core.PropertyError;
import org.solnonix.net.core.Ssdp;
import org.solnonix.net.core.Stack;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The base of the proxies of a device's service: calls its actions by SOAP and keeps its
 * properties from GENA events. A subscription's first event (SEQ 0) sets every property and is
 * reported to the initial event listener; each later event reports the properties it changed.
 * An event out of sequence makes the proxy subscribe anew. Subscribing and unsubscribing happen
 * in the order asked, on the stack's timer thread.
 */
public class CpProxy implements ICpProxy, HttpHandler {

    private static final AtomicLong ids = new AtomicLong();

    private final CpDevice device;
    private final ControlPointStack stack;
    private final String serviceType;
    private final URI[] service;
    private final String path;
    private final Map<String, String> properties = new HashMap<String, String>();
    private final Map<String, IPropertyChangeListener> listeners = new HashMap<String, IPropertyChangeListener>();
    private final Map<Long, CompletableFuture<String[]>> pending = new ConcurrentHashMap<Long, CompletableFuture<String[]>>();
    private IPropertyChangeListener initialEvent;
    private boolean subscribed;
    private boolean disposed;
    private String sid;
    private long nextSeq;
    private ScheduledFuture<?> renewal;

    protected CpProxy(CpDevice device, String domain, String type, int version) {
        this.device = device;
        stack = device.getStack();
        serviceType = Ssdp.urn(domain, "service", type, version);
        service = device.getService(serviceType);
        path = "/event" + ids.incrementAndGet() + "/";
        stack.getServer().createContext(path, this);
    }

    /**
     * Calls an action.
     *
     * @param args The input arguments: name, value, name, value...
     * @return The output argument values, in order.
     * @throws ProxyError if the call failed.
     */
    protected String[] invoke(String action, Object... args) {
        if (service == null) {
            throw new ProxyError(0, "device " + device.getUdn() + " has no service " + serviceType);
        }
        StringBuilder xml = new StringBuilder(Stack.SOAP_START).append("<u:").append(action).append(" xmlns:u=\"").append(serviceType).append("\">");
        for (int i = 0; i < args.length; i += 2) {
            xml.append('<').append(args[i]).append('>').append(Stack.escape(String.valueOf(args[i + 1]))).append("</").append(args[i]).append('>');
        }
        xml.append("</u:").append(action).append('>').append(Stack.SOAP_END);
        HttpRequest request = HttpRequest.newBuilder(service[1]).timeout(Duration.ofSeconds(30))
            .header("Content-Type", "text/xml; charset=\"utf-8\"").header("SOAPACTION", "\"" + serviceType + "#" + action + "\"")
            .POST(HttpRequest.BodyPublishers.ofString(xml.toString())).build();
        stack.getLibrary().log(DebugLevel.Service, "action " + action + " at " + service[1]);
        try {
            HttpResponse<InputStream> response = stack.getClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200 && response.statusCode() != 500) {
                throw new ProxyError(response.statusCode(), "HTTP status " + response.statusCode());
            }
            Document document = Stack.parse(response.body());
            if (response.statusCode() == 200) {
                List<Element> out = Stack.children(Stack.soapContent(document));
                String[] values = new String[out.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = out.get(i).getTextContent();
                }
                return values;
            }
            String code = Stack.text(document, "errorCode");
            throw new ProxyError(code == null ? response.statusCode() : Integer.parseInt(code), Stack.text(document, "errorDescription"));
        }
        catch (IOException e) {
            throw new ProxyError(0, e.toString());
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ProxyError(0, e.toString());
        }
    }

    /**
     * Calls an action on another thread; the listener gets a handle for endInvoke.
     */
    protected void beginInvoke(ICpProxyListener listener, String action, Object... args) {
        long handle = ids.incrementAndGet();
        CompletableFuture<String[]> future = new CompletableFuture<String[]>();
        pending.put(handle, future);
        future.whenComplete((values, error) -> listener.callbackAsyncComplete(handle));
        CompletableFuture.runAsync(() -> {
            try {
                future.complete(invoke(action, args));
            }
            catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
    }

    /**
     * @return The output argument values of a call begun by beginInvoke.
     * @throws ProxyError if the call failed.
     */
    protected String[] endInvoke(long handle) {
        try {
            return pending.remove(handle).join();
        }
        catch (CompletionException e) {
            throw (RuntimeException) e.getCause();
        }
    }

    protected synchronized void setPropertyChanged(String name, IPropertyChangeListener listener) {
        listeners.put(name, listener);
    }

    /**
     * @throws PropertyError if no event has given the property a value.
     */
    protected synchronized String getProperty(String name) {
        String value = properties.get(name);
        if (value == null) {
            throw new PropertyError();
        }
        return value;
    }

    @Override
    public synchronized void setPropertyInitialEvent(IPropertyChangeListener listener) {
        initialEvent = listener;
    }

    @Override
    public synchronized void subscribe() {
        subscribed = true;
        nextSeq = 0;
        properties.clear();
        later(() -> sendSubscribe(true));
    }

    @Override
    public synchronized void unsubscribe() {
        subscribed = false;
        properties.clear();
        if (renewal != null) {
            renewal.cancel(false);
        }
        later(this::sendUnsubscribe);
    }

    public synchronized void dispose() {
        if (!disposed) {
            disposed = true;
            unsubscribe();
            stack.getServer().removeContext(path);
        }
    }

    /**
     * Receives the events of the subscription.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        List<IPropertyChangeListener> report = new ArrayList<IPropertyChangeListener>();
        int status = 200;
        try {
            String eventSid = exchange.getRequestHeaders().getFirst("SID");
            long seq = Long.parseLong(exchange.getRequestHeaders().getFirst("SEQ"));
            Map<String, String> values = new HashMap<String, String>();
            NodeList list = Stack.parse(exchange.getRequestBody()).getElementsByTagNameNS("*", "property");
            for (int i = 0; i < list.getLength(); i++) {
                for (Element property : Stack.children(list.item(i))) {
                    values.put(property.getLocalName(), property.getTextContent());
                }
            }
            synchronized (this) {
                if (subscribed && seq == 0 && (sid == null || sid.equals(eventSid))) {
                    sid = eventSid;
                    properties.putAll(values);
                    nextSeq = 1;
                    if (initialEvent != null) {
                        report.add(initialEvent);
                    }
                }
                else if (subscribed && eventSid.equals(sid) && seq == nextSeq) {
                    properties.putAll(values);
                    nextSeq++;
                    for (String name : values.keySet()) {
                        if (listeners.containsKey(name)) {
                            report.add(listeners.get(name));
                        }
                    }
                }
                else if (subscribed && eventSid.equals(sid) && nextSeq > 0) {
                    stack.getLibrary().log(DebugLevel.Event, "event " + seq + " out of sequence, subscribing again to " + serviceType);
                    nextSeq = 0;
                    properties.clear();
                    later(() -> sendSubscribe(true));
                }
                else {
                    status = 412;
                }
            }
            stack.getLibrary().log(DebugLevel.Event, "event " + seq + " of " + serviceType + ": " + values.keySet());
        }
        catch (IOException | RuntimeException e) {
            stack.getLibrary().error("event of " + serviceType + " failed: " + e);
            status = 400;
        }
        for (IPropertyChangeListener listener : report) {
            try {
                listener.notifyChange();
            }
            catch (RuntimeException e) {
                stack.getLibrary().error("property listener failed: " + e);
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private void later(Runnable action) {
        try {
            stack.getTimer().execute(action);
        }
        catch (RejectedExecutionException e) {
            // the stack has been closed
        }
    }

    /**
     * Makes a new subscription, or renews the current one, and plans its renewal.
     */
    private void sendSubscribe(boolean fresh) {
        String current;
        synchronized (this) {
            if (!subscribed || service == null) {
                return;
            }
            if (fresh) {
                sid = null;
            }
            current = sid;
        }
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(service[2]).timeout(Duration.ofSeconds(5)).header("TIMEOUT", "Second-1800")
                .method("SUBSCRIBE", HttpRequest.BodyPublishers.noBody());
            if (current == null) {
                NetworkAdapter adapter = stack.getLibrary().adapterFor(InetAddress.getByName(service[2].getHost()));
                if (adapter == null) {
                    throw new IOException("no subnet in use holds " + service[2].getHost());
                }
                request.header("CALLBACK", "<http://" + adapter.getAddress().getHostAddress() + ":" + stack.getPort() + path + ">").header("NT", "upnp:event");
            }
            else {
                request.header("SID", current);
            }
            HttpResponse<Void> response = stack.getClient().send(request.build(), HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() == 412 && current != null) {
                sendSubscribe(true);
                return;
            }
            if (response.statusCode() != 200) {
                throw new IOException("status " + response.statusCode());
            }
            String timeout = response.headers().firstValue("TIMEOUT").orElse("Second-1800");
            long seconds = Long.parseLong(timeout.substring(timeout.indexOf('-') + 1));
            synchronized (this) {
                sid = response.headers().firstValue("SID").orElse(null);
                if (subscribed) {
                    renewal = stack.getTimer().schedule(() -> sendSubscribe(false), seconds / 2, TimeUnit.SECONDS);
                }
            }
            stack.getLibrary().log(DebugLevel.Event, "subscribed to " + serviceType + " at " + service[2]);
        }
        catch (IOException | RuntimeException e) {
            stack.getLibrary().error("subscription to " + serviceType + " at " + service[2] + " failed: " + e);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void sendUnsubscribe() {
        String current;
        synchronized (this) {
            current = sid;
            sid = null;
        }
        if (current != null) {
            try {
                stack.getClient().send(HttpRequest.newBuilder(service[2]).timeout(Duration.ofSeconds(5)).header("SID", current)
                    .method("UNSUBSCRIBE", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
            }
            catch (IOException e) {
                stack.getLibrary().error("unsubscribe from " + serviceType + " failed: " + e);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

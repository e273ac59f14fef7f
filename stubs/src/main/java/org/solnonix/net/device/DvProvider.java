/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.device;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solnonix.net.core.DebugLevel;
import org.solnonix.net.core.Library;
import org.solnonix.net.core.Ssdp;
import org.solnonix.net.core.Stack;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;

/**
 * The base of a device's services: the enabled actions, called by SOAP, and the enabled
 * properties, sent to subscribers by GENA. Each subscriber gets an initial event holding every
 * property (SEQ 0) and then an event for each change; the events of the whole stack are sent in
 * order by its timer thread. An argument is given as its name, or as name:type for a type other
 * than string.
 */
public class DvProvider {

    protected interface ActionHandler {

        /**
         * @return The output argument values, in the order of the action's output arguments.
         */
        Object[] invoke(IDvInvocation invocation, String[] args);
    }

    private static final int TIMEOUT = 1800;

    private final DvDevice device;
    private final String name;
    private final String serviceType;
    private final String serviceId;
    private final Map<String, String[][]> arguments = new LinkedHashMap<String, String[][]>();
    private final Map<String, ActionHandler> handlers = new HashMap<String, ActionHandler>();
    private final Map<String, String> propertyTypes = new LinkedHashMap<String, String>();
    private final Map<String, String> values = new HashMap<String, String>();
    private final List<Subscription> subscriptions = new ArrayList<Subscription>();

    private static class Subscription {
        String sid;
        URI callback;
        long expiry;
        long seq;
    }

    protected DvProvider(DvDevice device, String domain, String type, int version) {
        this.device = device;
        name = type;
        serviceType = Ssdp.urn(domain, "service", type, version);
        serviceId = "urn:" + ("upnp.org".equals(domain) ? "upnp-org" : domain.replace('.', '-')) + ":serviceId:" + type;
        device.addProvider(this);
    }

    protected synchronized void enableProperty(String name, String type) {
        propertyTypes.put(name, type);
    }

    protected synchronized void enableAction(String name, String[] in, String[] out, ActionHandler handler) {
        arguments.put(name, new String[][] {in, out});
        handlers.put(name, handler);
    }

    /**
     * @return true if the value changed, in which case the subscribers are sent an event.
     */
    protected synchronized boolean setProperty(String name, Object value) {
        String text = String.valueOf(value);
        if (text.equals(values.put(name, text))) {
            return false;
        }
        long now = System.currentTimeMillis();
        subscriptions.removeIf(subscription -> subscription.expiry < now);
        for (Subscription subscription : subscriptions) {
            event(subscription, Collections.singletonMap(name, text));
        }
        return true;
    }

    protected synchronized String getProperty(String name) {
        return values.get(name);
    }

    public synchronized void dispose() {
        device.removeProvider(this);
        subscriptions.clear();
    }

    String getName() {
        return name;
    }

    String getServiceType() {
        return serviceType;
    }

    String getServiceId() {
        return serviceId;
    }

    void handle(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        if ("control".equals(path) && "POST".equals(method)) {
            control(exchange);
        }
        else if ("event".equals(path) && "SUBSCRIBE".equals(method)) {
            subscribe(exchange);
        }
        else if ("event".equals(path) && "UNSUBSCRIBE".equals(method)) {
            synchronized (this) {
                subscriptions.remove(find(exchange.getRequestHeaders().getFirst("SID")));
            }
            DvDevice.send(exchange, 200, null, "");
        }
        else if ("scpd.xml".equals(path)) {
            DvDevice.send(exchange, 200, DvDevice.XML, scpd());
        }
        else {
            DvDevice.send(exchange, 404, null, "");
        }
    }

    private void control(HttpExchange exchange) throws IOException {
        Library library = device.getStack().getLibrary();
        String action = null;
        String response;
        int status = 200;
        try {
            Element request = Stack.soapContent(Stack.parse(exchange.getRequestBody()));
            action = request.getLocalName();
            String[][] args;
            ActionHandler handler;
            synchronized (this) {
                args = arguments.get(action);
                handler = handlers.get(action);
            }
            if (handler == null) {
                throw new ActionError("Invalid Action", 401);
            }
            Map<String, String> given = new HashMap<String, String>();
            for (Element arg : Stack.children(request)) {
                given.put(arg.getLocalName(), arg.getTextContent());
            }
            String[] in = new String[args[0].length];
            for (int i = 0; i < in.length; i++) {
                in[i] = given.get(argName(args[0][i]));
                if (in[i] == null) {
                    throw new ActionError("Invalid Args", 402);
                }
            }
            library.log(DebugLevel.Device, "action " + name + "." + action + " from " + exchange.getRemoteAddress());
            Object[] out = handler.invoke(new DvInvocation(exchange, device.getUdn()), in);
            StringBuilder xml = new StringBuilder(Stack.SOAP_START).append("<u:").append(action).append("Response xmlns:u=\"").append(serviceType).append("\">");
            for (int i = 0; i < out.length; i++) {
                String arg = argName(args[1][i]);
                xml.append('<').append(arg).append('>').append(Stack.escape(String.valueOf(out[i]))).append("</").append(arg).append('>');
            }
            response = xml.append("</u:").append(action).append("Response>").append(Stack.SOAP_END).toString();
        }
        catch (ActionError e) {
            status = 500;
            response = fault(e.code, e.getMessage());
        }
        catch (IOException | RuntimeException e) {
            library.error("action " + name + "." + action + " failed: " + e);
            status = 500;
            response = fault(501, e.toString());
        }
        DvDevice.send(exchange, status, DvDevice.XML, response);
    }

    private static String fault(int code, String description) {
        return Stack.SOAP_START + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
            + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
            + Stack.escape(description == null ? "" : description) + "</errorDescription></UPnPError></detail></s:Fault>" + Stack.SOAP_END;
    }

    /**
     * A new subscription, with CALLBACK and NT, gets the initial event; one with SID is renewed.
     */
    private void subscribe(HttpExchange exchange) throws IOException {
        String sid = exchange.getRequestHeaders().getFirst("SID");
        String callback = exchange.getRequestHeaders().getFirst("CALLBACK");
        Subscription subscription;
        synchronized (this) {
            subscription = find(sid);
            if (sid == null && callback != null && callback.startsWith("<") && "upnp:event".equals(exchange.getRequestHeaders().getFirst("NT"))) {
                subscription = new Subscription();
                subscription.sid = "uuid:" + UUID.randomUUID();
                subscription.callback = URI.create(callback.substring(1, callback.indexOf('>')));
                subscriptions.add(subscription);
                Map<String, String> initial = new LinkedHashMap<String, String>();
                for (String property : propertyTypes.keySet()) {
                    initial.put(property, values.containsKey(property) ? values.get(property) : "");
                }
                event(subscription, initial);
            }
            if (subscription != null) {
                subscription.expiry = System.currentTimeMillis() + TIMEOUT * 1000L;
            }
        }
        if (subscription == null) {
            DvDevice.send(exchange, 412, null, "");
            return;
        }
        exchange.getResponseHeaders().set("SID", subscription.sid);
        exchange.getResponseHeaders().set("TIMEOUT", "Second-" + TIMEOUT);
        DvDevice.send(exchange, 200, null, "");
    }

    private Subscription find(String sid) {
        for (Subscription subscription : subscriptions) {
            if (subscription.sid.equals(sid)) {
                return subscription;
            }
        }
        return null;
    }

    /**
     * Queues the event on the stack's timer thread, which sends the events one after another.
     */
    private void event(Subscription subscription, Map<String, String> properties) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
        for (Map.Entry<String, String> property : properties.entrySet()) {
            xml.append("<e:property><").append(property.getKey()).append('>').append(Stack.escape(property.getValue()))
                .append("</").append(property.getKey()).append("></e:property>");
        }
        HttpRequest request = HttpRequest.newBuilder(subscription.callback).timeout(Duration.ofSeconds(5))
            .header("Content-Type", DvDevice.XML).header("NT", "upnp:event").header("NTS", "upnp:propchange")
            .header("SID", subscription.sid).header("SEQ", Long.toString(subscription.seq++))
            .method("NOTIFY", HttpRequest.BodyPublishers.ofString(xml.append("</e:propertyset>").toString())).build();
        Library library = device.getStack().getLibrary();
        device.getStack().getTimer().execute(() -> {
            try {
                device.getStack().getClient().send(request, HttpResponse.BodyHandlers.discarding());
                library.log(DebugLevel.Event, "event " + request.headers().firstValue("SEQ").get() + " of " + name + " sent to " + request.uri());
            }
            catch (IOException e) {
                library.error("event to " + request.uri() + " failed: " + e);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private synchronized String scpd() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
            + "<specVersion><major>1</major><minor>1</minor></specVersion><actionList>");
        Map<String, String> variables = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String[][]> action : arguments.entrySet()) {
            xml.append("<action><name>").append(action.getKey()).append("</name><argumentList>");
            for (int direction = 0; direction < 2; direction++) {
                for (String arg : action.getValue()[direction]) {
                    xml.append("<argument><name>").append(argName(arg)).append("</name><direction>").append(direction == 0 ? "in" : "out")
                        .append("</direction><relatedStateVariable>A_ARG_TYPE_").append(argName(arg)).append("</relatedStateVariable></argument>");
                    variables.put("A_ARG_TYPE_" + argName(arg), arg.indexOf(':') < 0 ? "string" : arg.substring(arg.indexOf(':') + 1));
                }
            }
            xml.append("</argumentList></action>");
        }
        xml.append("</actionList><serviceStateTable>");
        for (Map.Entry<String, String> property : propertyTypes.entrySet()) {
            xml.append("<stateVariable sendEvents=\"yes\"><name>").append(property.getKey()).append("</name><dataType>").append(property.getValue()).append("</dataType></stateVariable>");
        }
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            xml.append("<stateVariable sendEvents=\"no\"><name>").append(variable.getKey()).append("</name><dataType>").append(variable.getValue()).append("</dataType></stateVariable>");
        }
        return xml.append("</serviceStateTable></scpd>").toString();
    }

    private static String argName(String arg) {
        int colon = arg.indexOf(':');
        return colon < 0 ? arg : arg.substring(0, colon);
    }
}

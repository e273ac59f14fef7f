/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.controlpoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solnonix.net.core.ControlPointStack;
import org.solnonix.net.core.Ssdp;
import org.solnonix.net.core.Stack;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A device found by a control point, made from its description. Its attributes are Upnp.Location,
 * Upnp.DeviceXml, Upnp.FriendlyName and Upnp.PresentationUrl.
 */
public class CpDevice {

    private final ControlPointStack stack;
    private final String udn;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final List<URI[]> services = new ArrayList<URI[]>();

    CpDevice(ControlPointStack stack, String udn, String location, String xml) throws IOException {
        this.stack = stack;
        this.udn = udn;
        Document document = Stack.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        attributes.put("Upnp.Location", location);
        attributes.put("Upnp.DeviceXml", xml);
        attributes.put("Upnp.FriendlyName", Stack.text(document, "friendlyName"));
        attributes.put("Upnp.PresentationUrl", Stack.text(document, "presentationURL"));
        URI base = URI.create(location);
        NodeList list = document.getElementsByTagNameNS("*", "service");
        for (int i = 0; i < list.getLength(); i++) {
            Element service = (Element) list.item(i);
            services.add(new URI[] {URI.create(text(service, "serviceType")), base.resolve(text(service, "controlURL")), base.resolve(text(service, "eventSubURL"))});
        }
    }

    /**
     * @return The UDN, without "uuid:".
     */
    public String getUdn() {
        return udn;
    }

    public CpAttribute getAttribute(String key) {
        return new CpAttribute(attributes.get(key));
    }

    /**
     * A device holds nothing that needs releasing here, so references are not counted.
     */
    public void addRef() {
    }

    public void removeRef() {
    }

    ControlPointStack getStack() {
        return stack;
    }

    /**
     * @return The service type, control URI and event URI of the device's service of that type,
     *   or of a higher version of it, or null.
     */
    URI[] getService(String serviceType) {
        for (URI[] service : services) {
            if (Ssdp.matches(serviceType, service[0].toString())) {
                return service;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        return parent.getElementsByTagNameNS("*", name).item(0).getTextContent().trim();
    }
}

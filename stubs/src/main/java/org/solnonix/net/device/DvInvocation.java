/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.device;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;

class DvInvocation implements IDvInvocation {

    private final HttpExchange exchange;
    private final String udn;

    DvInvocation(HttpExchange exchange, String udn) {
        this.exchange = exchange;
        this.udn = udn;
    }

    @Override
    public int getVersion() {
        String action = exchange.getRequestHeaders().getFirst("SOAPACTION");
        String type = action == null ? "" : action.replace("\"", "");
        int hash = type.indexOf('#');
        if (hash >= 0) {
            type = type.substring(0, hash);
        }
        try {
            return Integer.parseInt(type.substring(type.lastIndexOf(':') + 1));
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getAdapter() {
        return pack(exchange.getLocalAddress().getAddress());
    }

    @Override
    public String getResourceUriPrefix() {
        InetSocketAddress local = exchange.getLocalAddress();
        return "http://" + local.getAddress().getHostAddress() + ":" + local.getPort() + "/" + udn + "/Upnp/resource/";
    }

    @Override
    public int getClientAddress() {
        return pack(exchange.getRemoteAddress().getAddress());
    }

    @Override
    public int getClientPort() {
        return exchange.getRemoteAddress().getPort();
    }

    @Override
    public String getClientUserAgent() {
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        return agent == null ? "" : agent;
    }

    static int pack(InetAddress address) {
        int value = 0;
        for (byte b : address.getAddress()) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}

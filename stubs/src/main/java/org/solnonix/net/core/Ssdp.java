/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * SSDP messages: a socket on port 1900 that hears searches and announcements, and a socket on a
 * free port that sends them and hears the answers to searches. On the loopback adapter the
 * adapter's broadcast address takes the place of the multicast group 239.255.255.250.
 */
public class Ssdp {

    public interface Handler {

        /**
         * @param startLine The first line, e.g. "M-SEARCH * HTTP/1.1" or "HTTP/1.1 200 OK".
         * @param headers The headers, with upper-case names.
         * @param from The sender.
         */
        void ssdp(String startLine, Map<String, String> headers, InetSocketAddress from);
    }

    private static final int PORT = 1900;

    private final Library library;
    private final Handler handler;
    private final InetAddress group;
    private final MulticastSocket listener;
    private final MulticastSocket sender;

    Ssdp(Library library, Handler handler) throws IOException {
        this.library = library;
        this.handler = handler;
        group = InetAddress.getByName("239.255.255.250");
        listener = new MulticastSocket(PORT);
        for (NetworkAdapter adapter : SubnetList.list()) {
            if (!adapter.isLoopback()) {
                try {
                    listener.joinGroup(new InetSocketAddress(group, 0), adapter.iface);
                }
                catch (IOException e) {
                    // joined already through another address of the interface
                }
            }
        }
        sender = new MulticastSocket(0);
        sender.setBroadcast(true);
        library.newThread(() -> receive(listener)).start();
        library.newThread(() -> receive(sender)).start();
    }

    /**
     * Sends a message to every SSDP listener on the adapter's subnet.
     */
    public void send(String message, NetworkAdapter adapter) {
        library.log(DebugLevel.SsdpMulticast, "SSDP to " + adapter.getSubnet().getHostAddress() + ": " + message.trim().replace("\r\n", ", "));
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        try {
            synchronized (sender) {
                if (adapter.isLoopback()) {
                    sender.send(new DatagramPacket(bytes, bytes.length, adapter.getBroadcast(), PORT));
                }
                else {
                    sender.setNetworkInterface(adapter.iface);
                    sender.send(new DatagramPacket(bytes, bytes.length, group, PORT));
                }
            }
        }
        catch (IOException e) {
            library.error("SSDP send failed: " + e);
        }
    }

    /**
     * Sends a message to one address, such as the sender of a search.
     */
    public void send(String message, InetSocketAddress to) {
        library.log(DebugLevel.Network, "SSDP to " + to + ": " + message.trim().replace("\r\n", ", "));
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        try {
            sender.send(new DatagramPacket(bytes, bytes.length, to));
        }
        catch (IOException e) {
            library.error("SSDP send failed: " + e);
        }
    }

    void close() {
        listener.close();
        sender.close();
    }

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            }
            catch (IOException e) {
                continue;
            }
            String[] lines = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split("\r\n");
            Map<String, String> headers = new HashMap<String, String>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
                }
            }
            try {
                handler.ssdp(lines[0], headers, (InetSocketAddress) packet.getSocketAddress());
            }
            catch (RuntimeException e) {
                library.error("SSDP message failed: " + e);
            }
        }
    }

    /**
     * @return The type urn, e.g. urn:schemas-upnp-org:service:ContentDirectory:1 for domain upnp.org.
     */
    public static String urn(String domain, String kind, String type, int version) {
        String name = "upnp.org".equals(domain) ? "schemas-upnp-org" : domain.replace('.', '-');
        return "urn:" + name + ":" + kind + ":" + type + ":" + version;
    }

    /**
     * @return true if a search for target finds the given type: the same type, any type for
     *   ssdp:all, or a device or service type of the same name and the same or a higher version.
     */
    public static boolean matches(String target, String type) {
        if (target.equals(type) || "ssdp:all".equals(target)) {
            return true;
        }
        int colon = target.lastIndexOf(':');
        if (!target.startsWith("urn:") || colon < 0 || !type.startsWith(target.substring(0, colon + 1))) {
            return false;
        }
        try {
            return Integer.parseInt(type.substring(colon + 1)) >= Integer.parseInt(target.substring(colon + 1));
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
}

/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

/**
 * An IPv4 address of a network interface, with its prefix length.
 */
public class NetworkAdapter {

    final NetworkInterface iface;
    private final Inet4Address address;
    private final int prefix;

    NetworkAdapter(NetworkInterface iface, Inet4Address address, int prefix) {
        this.iface = iface;
        this.address = address;
        this.prefix = prefix;
    }

    /**
     * @return The subnet address: the address with the host bits cleared, 127.0.0.0 for 127.0.0.1/8.
     */
    public Inet4Address getSubnet() {
        return withHostBits(0);
    }

    public InetAddress getAddress() {
        return address;
    }

    /**
     * Adapters hold nothing that needs releasing here.
     */
    public void removeRef() {
    }

    /**
     * @return The address with all host bits set; on the loopback adapter it takes the place of the
     *   SSDP multicast group, so that loopback traffic stays inside 127.0.0.0/8.
     */
    Inet4Address getBroadcast() {
        return withHostBits(-1);
    }

    boolean isLoopback() {
        return address.isLoopbackAddress();
    }

    boolean contains(InetAddress other) {
        return other instanceof Inet4Address && new NetworkAdapter(iface, (Inet4Address) other, prefix).getSubnet().equals(getSubnet());
    }

    private Inet4Address withHostBits(int hostBits) {
        byte[] b = address.getAddress();
        int value = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        value = (value & mask) | (hostBits & ~mask);
        try {
            return (Inet4Address) InetAddress.getByAddress(new byte[] {
                (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
        }
        catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}

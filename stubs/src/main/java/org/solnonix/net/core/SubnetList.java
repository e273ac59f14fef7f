/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.core;

import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The IPv4 subnets of this machine's interfaces that are up. The system property
 * org.solnonix.net.subnets lists the subnet addresses that may be used (comma-separated); it
 * defaults to 127.0.0.0, so that the stack works on the loopback adapter only unless told otherwise.
 */
public class SubnetList {

    private final List<NetworkAdapter> adapters;

    public SubnetList() {
        adapters = new ArrayList<NetworkAdapter>(list());
    }

    public int size() {
        return adapters.size();
    }

    public NetworkAdapter getSubnet(int index) {
        return adapters.get(index);
    }

    public void destroy() {
        adapters.clear();
    }

    static List<NetworkAdapter> list() {
        List<String> allowed = Arrays.asList(System.getProperty("org.solnonix.net.subnets", "127.0.0.0").split("\\s*,\\s*"));
        List<NetworkAdapter> result = new ArrayList<NetworkAdapter>();
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp()) {
                    continue;
                }
                for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        NetworkAdapter adapter = new NetworkAdapter(iface, (Inet4Address) address.getAddress(), address.getNetworkPrefixLength());
                        if (allowed.contains(adapter.getSubnet().getHostAddress())) {
                            result.add(adapter);
                        }
                    }
                }
            }
        }
        catch (SocketException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }
}

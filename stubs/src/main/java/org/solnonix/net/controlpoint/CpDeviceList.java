/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.controlpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.solnonix.net.core.ControlPointStack;
import org.solnonix.net.core.DebugLevel;
import org.solnonix.net.core.Library;
import org.solnonix.net.core.NetworkAdapter;
import org.solnonix.net.core.Ssdp;

/**
 * The devices of one search target. A device is added when a search answer or an announcement
 * first names it, once its description has been read; it is removed by its byebye, when its
 * max-age runs out, or when it does not answer the search of a refresh. The list's state is kept
 * by the stack's timer thread.
 */
class CpDeviceList implements ICpDeviceList, Ssdp.Handler {

    private final ControlPointStack stack;
    private final String target;
    private final ICpDeviceListListener listener;
    private final Map<String, CpDevice> devices = new HashMap<String, CpDevice>();
    private final Map<String, long[]> times = new HashMap<String, long[]>();
    private final ScheduledFuture<?> expiry;
    private volatile boolean destroyed;

    CpDeviceList(ControlPointStack stack, String target, ICpDeviceListListener listener) {
        this.stack = stack;
        this.target = target;
        this.listener = listener;
        stack.addHandler(this);
        search();
        expiry = stack.getTimer().scheduleWithFixedDelay(() -> removeOlder(System.currentTimeMillis(), 1), 10, 10, TimeUnit.SECONDS);
    }

    @Override
    public void refresh() {
        long start = System.currentTimeMillis();
        search();
        stack.getTimer().schedule(() -> removeOlder(start, 0), stack.getLibrary().getMsearchTimeSecs() + 1, TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        destroyed = true;
        stack.removeHandler(this);
        expiry.cancel(false);
    }

    @Override
    public void ssdp(String startLine, Map<String, String> headers, InetSocketAddress from) {
        String type = startLine.startsWith("NOTIFY") ? headers.get("NT") : startLine.startsWith("HTTP/") ? headers.get("ST") : null;
        String usn = headers.get("USN");
        if (type == null || usn == null || !usn.startsWith("uuid:") || !Ssdp.matches(target, type) || !inUse(from.getAddress())) {
            return;
        }
        String udn = usn.substring(5, usn.indexOf("::") < 0 ? usn.length() : usn.indexOf("::"));
        if ("ssdp:byebye".equals(headers.get("NTS"))) {
            stack.getTimer().execute(() -> remove(udn));
            return;
        }
        String location = headers.get("LOCATION");
        long maxAge = 1800;
        String cache = headers.get("CACHE-CONTROL");
        if (cache != null && cache.contains("max-age=")) {
            maxAge = Long.parseLong(cache.substring(cache.indexOf("max-age=") + 8).trim());
        }
        long expires = System.currentTimeMillis() + maxAge * 1000;
        stack.getTimer().execute(() -> found(udn, location, expires));
    }

    private void search() {
        for (NetworkAdapter adapter : stack.getLibrary().adapters()) {
            stack.getSsdp().send("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: "
                + stack.getLibrary().getMsearchTimeSecs() + "\r\nST: " + target + "\r\n\r\n", adapter);
        }
    }

    private boolean inUse(InetAddress address) {
        return stack.getLibrary().adapterFor(address) != null;
    }

    /**
     * @param which The time of each device to compare: 0 = last seen, 1 = expiry.
     */
    private void removeOlder(long time, int which) {
        for (Map.Entry<String, long[]> entry : new ArrayList<Map.Entry<String, long[]>>(times.entrySet())) {
            if (entry.getValue()[which] < time) {
                remove(entry.getKey());
            }
        }
    }

    private void found(String udn, String location, long expires) {
        if (destroyed || location == null) {
            return;
        }
        times.put(udn, new long[] {System.currentTimeMillis(), expires});
        if (devices.containsKey(udn)) {
            return;
        }
        Library library = stack.getLibrary();
        CpDevice device;
        try {
            URI uri = URI.create(location);
            if (!inUse(InetAddress.getByName(uri.getHost()))) {
                return;
            }
            HttpResponse<String> response = stack.getClient().send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5)).build(),
                HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("HTTP status " + response.statusCode());
            }
            device = new CpDevice(stack, udn, location, response.body());
        }
        catch (IOException | RuntimeException e) {
            times.remove(udn);
            library.error("description of " + udn + " at " + location + " failed: " + e);
            return;
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        devices.put(udn, device);
        library.log(DebugLevel.Service, "device " + udn + " added to list " + target);
        listener.deviceAdded(device);
    }

    private void remove(String udn) {
        times.remove(udn);
        CpDevice device = devices.remove(udn);
        if (device != null && !destroyed) {
            stack.getLibrary().log(DebugLevel.Service, "device " + udn + " removed from list " + target);
            listener.deviceRemoved(device);
        }
    }
}

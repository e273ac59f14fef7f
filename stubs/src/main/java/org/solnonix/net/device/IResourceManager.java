/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.device;

import java.util.List;

/**
 * Serves the files below a device's resource path, /<udn>/Upnp/resource/.
 */
public interface IResourceManager {

    /**
     * @param uriTail The path below the resource path.
     * @param adapter The IPv4 address the request came in on, packed big-endian.
     * @param languages The languages of the request's Accept-Language header.
     * @param writer Receives the resource; nothing written means the resource was not found.
     */
    void writeResource(String uriTail, int adapter, List<String> languages, IResourceWriter writer);
}

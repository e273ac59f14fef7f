/*
 * Serves a UPnP device's icons, network streaming requests and ConnectionManager service. Four
 * icon byte arrays are loaded when the object is built, and the resource manager returns whichever
 * one exactly matches the requested URI tail. HTTP requests go to a handler named
 * "minimstreamer-network", which is looked up the first time a request arrives; if no such handler
 * exists, the client gets a 404. The ConnectionManager provider publishes fixed protocol-info and
 * connection-ID properties, answers its three actions with constant values, and logs each
 * invocation and reply at debug level.
 */
package com.lansalor;
import java.io.IOException;
import java.util.List;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.lib.HTTPRequestHandler;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IResourceManager;
import org.solnonix.net.device.IResourceWriter;
import org.solnonix.net.device.providers.DvProviderUpnpOrgConnectionManager1;

public class Server implements Component, PropertyCallback, PropertyListener {
    // icons served by the resource manager
    private byte[] minimicon120png = loadResourceIcon("minimicon-120.png");
    /**
     * Field initializers run in declaration order each time a Server is built, so loadResourceIcon
     * runs once per icon here and ResourceManager hands these same arrays to the writer on every
     * request.
     */
    private byte[] minimicon48png = loadResourceIcon("minimicon-48.png");
    private byte[] minimicon120jpg = loadResourceIcon("minimicon-120.jpg");
    private byte[] minimicon48jpg = loadResourceIcon("minimicon-48.jpg");

    private Log log;
    private Context context;
    private HTTPContext http;
    private DvDevice device;


    private class StreamerRequestHandler implements HTTPRequestHandler {
        public void processRequest(HTTPRequest request) throws IOException {
            // While the lookup keeps returning null it is repeated on every request, so a handler
            // registered later is still picked up.
            if (handler == null) handler = http.getHandler("minimstreamer-network");
            
            if (handler != null) {
                handler.processRequest(request);
                
                // This runs only after the delegated request returns; if processRequest throws an
                // IOException, the exception propagates and no update happens.
                updateResourceInfo("network streaming request");
            } else {
                http.errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "network streamer not configured");
            }
        }

        /**
         * Before the first successful lookup the handler is null, so closing a socket does
         * nothing.
         */
        public void closeSocket(HTTPRequest request) {
            if (handler != null) {
                handler.closeSocket(request);
            }
        }

        /**
         * Cached per StreamerRequestHandler instance once the lookup succeeds, and never cleared
         * afterwards.
         */
        private HTTPRequestHandler handler;
    }

    private class ResourceManager implements IResourceManager {

        /**
         * Only the four exact tails are served. Any other tail, including null (equals returns
         * false for it), returns without calling the writer at all.
         */
        public void writeResource(String uriTail, int adapter, List<String> language,
                IResourceWriter resourceWriter) {

            byte [] content;

            if ("minimicon-120.png".equals(uriTail)) content = minimicon120png;
            else if ("minimicon-48.png".equals(uriTail)) content = minimicon48png;
            else if ("minimicon-120.jpg".equals(uriTail)) content = minimicon120jpg;
            else if ("minimicon-48.jpg".equals(uriTail)) content = minimicon48jpg;
            else return;

            // For "minimicon-48.png", lastIndexOf('.') points at the dot, the substring after it
            // is "png" and the type becomes "image/png". Tails ending in .jpg are mapped to
            // "image/jpeg", the registered name, rather than "image/jpg".
            String mimeType = uriTail.endsWith(".jpg") ? "image/jpeg" :
                "image/" + uriTail.substring(uriTail.lastIndexOf('.')+1);

            // The length is announced in writeResourceBegin before the bytes are written, and
            // writeResourceEnd closes the response, so the three calls must stay in this order.
            resourceWriter.writeResourceBegin(content.length, mimeType);
            resourceWriter.writeResource(content, content.length);
            resourceWriter.writeResourceEnd();
        }
    }


    // UPnP

    private class ConnectionManagerProvider extends DvProviderUpnpOrgConnectionManager1 {
        /**
         * The fields of this inner class are initialized right after super(device) returns, so
         * sourceProtocolInfo and the other values already hold their declared strings when the
         * setters below read them.
         */
        public ConnectionManagerProvider(DvDevice device) {
            super(device);

            // Each property is enabled before it is given a value.
            enablePropertySourceProtocolInfo();
            setPropertySourceProtocolInfo(sourceProtocolInfo);

            enablePropertySinkProtocolInfo();
            setPropertySinkProtocolInfo(sinkProtocolInfo);

            enablePropertyCurrentConnectionIDs();
            setPropertyCurrentConnectionIDs(currentConnectionIDs);


            // Enabling these three actions routes their invocations to the overriding methods
            // below.
            enableActionGetProtocolInfo();
            enableActionGetCurrentConnectionIDs();
            enableActionGetCurrentConnectionInfo();
        }

        /**
         * The reply never varies: source "http-get:*:*:*" and an empty sink. Both debug blocks are
         * built only when debug logging is on, so the string concatenation costs nothing
         * otherwise.
         */
        protected GetProtocolInfo getProtocolInfo(IDvInvocation invocation) {
            if (log.isDebug()) {
                log.debug(new String [] {
                                                    "ConnectionManager action: GetProtocolInfo",
                                                    " version=" + invocation.getVersion()
                                                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                                                    + ", uriPrefix=" + invocation.getResourceUriPrefix()
                                                    + ", clientEndpoint=" + String.format("%s:%d",
                                                                                          getAdapterIP(invocation.getClientAddress()),
                                                                                          invocation.getClientPort())
                                                });
            }

            if (log.isDebug()) {
                log.debug(new String [] {
                                                        "ConnectionManager response: GetProtocolInfo",
                                                        " Source=" + sourceProtocolInfo
                                                        + " Sink=" + sinkProtocolInfo
                                                    });
            }

            return new GetProtocolInfo(sourceProtocolInfo, sinkProtocolInfo);
        }

        /**
         * Always answers "0", the same single ID published as the CurrentConnectionIDs property.
         */
        protected String getCurrentConnectionIDs(IDvInvocation invocation) {
            if (log.isDebug()) {
                log.debug(new String [] {
                                                    "ConnectionManager action: GetCurrentConnectionIDs",
                                                    " version=" + invocation.getVersion()
                                                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                                                    + ", uriPrefix=" + invocation.getResourceUriPrefix()
                                                    + ", clientEndpoint=" + String.format("%s:%d",
                                                                                          getAdapterIP(invocation.getClientAddress()),
                                                                                          invocation.getClientPort())
                                                });
            }

            if (log.isDebug()) {
                log.debug(new String [] {
                                                        "ConnectionManager response: GetCurrentConnectionIDs",
                                                        " ConnectionIDs=" + currentConnectionIDs
                                                    });
            }

            return currentConnectionIDs;
        }

        /**
         * Every connection ID gets the same fixed reply. The requested ID appears only in the
         * debug log.
         */
        protected GetCurrentConnectionInfo getCurrentConnectionInfo(IDvInvocation invocation, int aConnectionID) {
            if (log.isDebug()) {
                log.debug(new String [] {
                                                    "ConnectionManager action: GetCurrentConnectionInfo",
                                                    " version=" + invocation.getVersion()
                                                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                                                    + ", uriPrefix=" + invocation.getResourceUriPrefix()
                                                    + ", clientEndpoint=" + String.format("%s:%d",
                                                                                          getAdapterIP(invocation.getClientAddress()),
                                                                                          invocation.getClientPort()),
                                                    " ConnectionID=" + aConnectionID
                                                });
            }

            // Connection ID 0 here matches the "0" listed by GetCurrentConnectionIDs.
            int rcsID = 0;
            int connectionID = 0;
            String protocolInfo = "";
            String peerConnectionManager = "";
            // A peer ID of -1 together with an empty peer manager string reports that no peer
            // connection manager is known. Direction "Output" describes this device as a source.
            int peerConnectionId = -1;
            String direction = "Output";
            String status = "Unknown";

            if (log.isDebug()) {
                log.debug(new String [] {
                                                        "ConnectionManager response: GetCurrentConnectionInfo",
                                                        " RcsID=" + rcsID
                                                        + " AVTransportID=" + connectionID
                                                        + " ProtocolInfo=" + protocolInfo
                                                        + " PeerConnectionManager=" + peerConnectionManager
                                                        + " PeerConnectionID=" + peerConnectionId
                                                        + " Direction=" + direction
                                                        + " Status=" + status
                                                });
            }

            return new GetCurrentConnectionInfo(rcsID, connectionID, protocolInfo, peerConnectionManager,
                                                peerConnectionId, direction, status);
        }

        /**
         * In UPnP protocolInfo the four colon-separated fields are protocol, network, content
         * format and additional info. This value advertises HTTP GET with wildcards in the other
         * three.
         */
        private String sourceProtocolInfo = "http-get:*:*:*";
        /**
         * An empty sink list advertises that the device accepts no incoming formats.
         */
        private String sinkProtocolInfo = "";
        /**
         * A comma-separated list holding the single ID 0, consistent with the connection ID
         * returned by getCurrentConnectionInfo.
         */
        private String currentConnectionIDs = "0";
    }

}

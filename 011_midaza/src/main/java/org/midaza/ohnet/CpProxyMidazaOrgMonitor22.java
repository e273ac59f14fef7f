/*
 * Client proxy for the Monitor2 service at version 2, built on the Monitor1 proxy class and its
 * invoke helpers. It adds the CheckPackageLicenseType action in a blocking form and a begin/end
 * pair.
 */
package org.midaza.ohnet;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;

/**
 * Proxy of the midaza.org Monitor2:2 service of a remote runtime: the Monitor:1 actions and
 * CheckPackageLicenseType.
 */
public class CpProxyMidazaOrgMonitor22 extends CpProxyMidazaOrgMonitor1 implements ICpProxyMidazaOrgMonitor22 {

    public CpProxyMidazaOrgMonitor22(CpDevice aDevice) {
        // Passes the service name and version to the parent constructor, so the inherited invoke
        // helpers address Monitor2 version 2.
        super(aDevice, "Monitor2", 2);
    }

    @Override
    public void syncCheckPackageLicenseType(String aPackageName, String aPackageUri) {
        // Arguments are given as name/value pairs in the order the action declares them. Nothing
        // is returned because the action has no outputs.
        invoke("CheckPackageLicenseType", "PackageName", aPackageName, "PackageUri", aPackageUri);
    }

    @Override
    public void beginCheckPackageLicenseType(String aPackageName, String aPackageUri, ICpProxyListener aListener) {
        beginInvoke(aListener, "CheckPackageLicenseType", "PackageName", aPackageName, "PackageUri", aPackageUri);
    }

    @Override
    public void endCheckPackageLicenseType(long aAsyncHandle) {
        // The handle identifies a call started by beginCheckPackageLicenseType.
        endInvoke(aAsyncHandle);
    }
}

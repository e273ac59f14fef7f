package org.midaza.ohnet;

import org.solnonix.net.controlpoint.CpDevice;

/**
 * Proxy of the midaza.org Log2:1 service of a remote runtime.
 */
public class CpProxyMidazaOrgLog21 extends CpProxyMidazaOrgLog1 implements ICpProxyMidazaOrgLog21 {

    public CpProxyMidazaOrgLog21(CpDevice aDevice) {
        super(aDevice, "Log2", 1);
    }
}

package com.lansalor.lib;

import java.util.Properties;

import org.midaza.Log;
import org.midaza.lib.PackageManager;

/**
 * Update offer found by ServerControl. It is the update offer of the control's PackageManager, so
 * viewing it is recorded in the 'checkedUpdates' property that the control reads back.
 */
public class UpdateOffer extends PackageManager.UpdateOffer
{
    public UpdateOffer(String serverName, Properties packageProps, Properties updatePackageProps,
                       String updateFile, ServerControl control, Log log)
    {
        control.getPackageManager().super(serverName, packageProps, updatePackageProps, updateFile);
    }
}

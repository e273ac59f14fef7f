/*
 * Static helpers for Swing setup: initUI sets two system properties and touches several Swing and
 * ImageIO singletons, ignoring any failure of each step on its own. createSharedOwnerFrame
 * captures the window that owns ownerless dialogs, and destroySharedOwnerFrame releases it; they
 * share the sharedOwnerFrame field, so destroy does nothing unless create found an owner first.
 */
package org.midaza.mlaunch;

import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.imageio.spi.IIORegistry;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import sun.java2d.pipe.BufferedContext;
import sun.java2d.pipe.RenderQueue;
import sun.java2d.pipe.hw.BufferedContextProvider;

public class MinimLaunchUI {
    private static Window sharedOwnerFrame;

    public static void initUI() {
        JPanel jPanel;
        JPopupMenu jPopupMenu;

        System.setProperty("swing.bufferPerWindow", "false");
        System.setProperty("sun.java2d.d3d", "false");

        // Eagerly initialise Swing and ImageIO singletons.
        try { ToolTipManager.sharedInstance(); } catch (Throwable t) {}
        // A 1x1 RGB image is the smallest input that still runs the ImageIcon construction path.
        try { BufferedImage bufImg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB); new ImageIcon(bufImg); } catch (Throwable t) {}
        // The popup is hidden as soon as it is made, so nothing stays on screen.
        try { jPanel = new JPanel(); jPopupMenu = new JPopupMenu(); PopupFactory.getSharedInstance().getPopup(jPanel, jPopupMenu, 0, 0).hide(); } catch (Throwable t) {}
        try { IIORegistry.getDefaultInstance().registerApplicationClasspathSpis(); } catch (Throwable t) {}
    }

    public static void createSharedOwnerFrame() {
        try {
            // An ownerless JDialog is owned by Swing's shared owner frame; keep a reference to it.
            JDialog tmpDialog = new JDialog();
            // For an ownerless dialog the ancestor found is the shared owner, which outlives the
            // dialog.
            sharedOwnerFrame = SwingUtilities.getWindowAncestor(tmpDialog);
            // Only the temporary dialog is disposed; its owner stays referenced in
            // sharedOwnerFrame.
            tmpDialog.dispose();
        } catch (Throwable t) {
        }
    }

    public static void destroySharedOwnerFrame() {
        try {
            if (sharedOwnerFrame != null) {
                // Invalidate the context's surfaces under the render queue lock before disposing.
                GraphicsConfiguration gc = sharedOwnerFrame.getGraphicsConfiguration();
                if (gc instanceof BufferedContextProvider) {
                    BufferedContext bufferedContext = ((BufferedContextProvider) gc).getContext();
                    RenderQueue rq = bufferedContext.getRenderQueue();
                    rq.lock();
                    try {
                        // getDeclaredMethod also finds non-public methods.
                        Method method = BufferedContext.class.getDeclaredMethod("invalidateSurfaces");
                        // Needed because getDeclaredMethod may return a non-public method, which
                        // invoke would otherwise reject.
                        method.setAccessible(true);
                        method.invoke(bufferedContext);
                    } finally {
                        rq.unlock();
                    }
                }
                // Dispose, remove the native peer, then clear the field so a second call does
                // nothing; an exception before the last step leaves the field set.
                sharedOwnerFrame.dispose();
                sharedOwnerFrame.removeNotify();
                sharedOwnerFrame = null;
            }
        } catch (Throwable t) {
        }
    }
}

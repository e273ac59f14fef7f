package com.lansalor.lib;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.MenuComponent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.event.WindowEvent;
import java.awt.peer.ComponentPeer;
import java.awt.peer.KeyboardFocusManagerPeer;
import java.awt.peer.MenuComponentPeer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxUI;

import org.midaza.ActionException;
import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogExceptionHandler;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.lib.Observer;

import sun.awt.AppContext;

/**
 * Owns the tray views, the devices map and the observer subscription for one program run. dispose
 * releases them and also clears process-wide AWT and Swing state left behind by this instance's
 * windows, because that state outlives the instance.
 */
public class TrayControl {
    /**
     * Reports the error to the context from a non-UI action, then queues the relaunch-or-exit
     * dialog on the UI side.
     */
    private class WatchExceptionHandler implements LogExceptionHandler {
        public void displayException(final Throwable ex) {
            checkUI(false, "displayException");
            context.reportComponentError(comp, ex);
            invokeUI(new ActionUI() {
                protected void action() {
                    displayFatalExceptionUI(ex);
                }
            });
        }
    }
    
    /**
     * Reports the error only; no dialog is shown.
     */
    private class ServerExceptionHandler implements LogExceptionHandler {
        public void displayException(final Throwable e) {
            checkUI(false, "displayException");
            context.reportComponentError(comp, e);
        }
    }
    
    /**
     * Before its body, run applies checkUI(true) for ActionUI subclasses and checkUI(false) for
     * all others. runAsync defaults to true and is only stored here.
     */
    private abstract class Action implements Runnable {
        private boolean runAsync = true;
        
        public Action() {
        }
        
        public Action(boolean runAsync) {
            this.runAsync = runAsync;
        }
        
        public boolean isRunAsync() {
            return runAsync;
        }
        
        public final void run() {
            if (this instanceof ActionUI) {
                checkUI(true, "ActionUI.run");
                action();
            }
            else {
                checkUI(false, "Action.run");
                action();
            }
        }
        
        protected abstract void action();
    }
    
    /**
     * UI actions are always created with runAsync false.
     */
    private abstract class ActionUI extends Action {
        public ActionUI() {
            super(false);
        }
    }
    
    /**
     * Results of createAndShowTrayIcon. TRAY_ICON_FAILURE is also returned when the graphics
     * environment is headless.
     */
    public static final int TRAY_ICON_OK = 0;
    public static final int TRAY_ICON_ERROR = 1;
    public static final int TRAY_ICON_SHUTDOWN = 2;
    public static final int TRAY_ICON_FAILURE = -1;
    
    private static final String ICON_STARTING = "IconStarting.png";
    private static final String ICON_RUNNING = "IconRunning.png";
    private static final String ICON_ERROR = "IconError.png";
    private static final String ICON_STOPPED = "IconStopped.png";
    private static final String ICON_GREY = "IconGrey.png";
    private static final String ICON_WATCH_ERROR = "IconWatchError.png";
    private static final String ICON_TRANSPARENT = "IconTransparent.png";
    private static final String ICON_CADET = "IconCadet.png";
    
    private static final int MAX_LOG_DATA = 500000;
    private static final int MAX_LOG_CHUNK = 30000;
    private static int LOG_UPDATE_INTERVAL = 30;
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private static final String[] YES_NO_CANCEL = {"Yes", "No", "Cancel"};
    private static final String[] OK_CANCEL = {"OK", "Cancel"};
    private static final String SERVER_UPDATES_AVAILABLE = "LansaLor updates are available";
    private static final String WATCH_UPDATES_AVAILABLE = "MinimWatch updates are available";
    
    private Log log;
    private Context context;
    private org.midaza.Component comp;
    private org.midaza.Component launchComp;
    private RuntimeActions runtime;
    private Observer trayObserver;
    private TrayView defaultTray;
    private TrayCallback trayCallback;
    private Map<RuntimeProxy, RuntimeEvents> devices = new HashMap<RuntimeProxy, RuntimeEvents>();
    private Object devicesLock = new Object();
    private int trayCount;
    private Font font;
    private ServerControl localControl;
    private String programName;
    private Window sharedOwnerFrame;
    private Object dropHandlerKey;
    private Object defaultListCellRendererKey;
    private Field recognizerField;
    private boolean isConsoleLogging;
    private ArrayList<TrayView> updateViews = new ArrayList<TrayView>();
    private TrayView currentOfferUpdateView;
    private boolean inDoCheckUpdates;
    private String lookAndFeel;
    
    public TrayControl(Log log, Context context, org.midaza.Component comp,
                       org.midaza.Component launchComp) {
        this.log = log;
        this.context = context;
        this.comp = comp;
        this.launchComp = launchComp;
        
        runtime = (RuntimeActions) context.getService(
                "org.midaza.lib.RuntimeService", RuntimeActions.class);
        programName = context.getSystemProperty(".programName");
        
        // A JDialog built with no owner gets Swing's shared hidden owner frame, which dispose uses
        // as the opposite window in synthetic focus events. Any failure leaves sharedOwnerFrame
        // null, and dispose then sends no such events.
        try {
            JDialog dialog = new JDialog();
            sharedOwnerFrame = SwingUtilities.getWindowAncestor(dialog);
            dialog.dispose();
        }
        catch (Throwable t) {
        }
    }
    
    /**
     * Captures private JDK handles by reflection for use in dispose. Each lookup fails
     * independently and is logged, leaving only its own field null.
     */
    private void init() {
        JTextField field = new JTextField();
        DropTarget dt = field.getDropTarget();
        
        try {
            // The class of a fresh JTextField's drop listener is kept as an AppContext key that
            // dispose removes.
            Field dropField = DropTarget.class.getDeclaredField("dtListener");
            dropField.setAccessible(true);
            Object object = dropField.get(dt);
            
            dropHandlerKey = object.getClass();
        }
        catch (Exception e) {
            log.errorEx("TrayControl: dropHandlerKey error: " + e, e);
        }
        
        try {
            // The key is a static field, hence get(null).
            Field comboField = BasicComboBoxUI.class.
                               getDeclaredField("COMBO_UI_LIST_CELL_RENDERER_KEY");
            
            comboField.setAccessible(true);
            defaultListCellRendererKey = comboField.get(null);
        }
        catch (Exception e) {
            log.errorEx("TrayControl: defaultListCellRendererKey error: " + e, e);
        }
        
        try {
            // recognizer is static in TransferHandler; dispose sets it back to null.
            recognizerField = TransferHandler.class.getDeclaredField("recognizer");
            recognizerField.setAccessible(true);
        }
        catch (Exception e) {
            log.errorEx("TrayControl: recognizerField error: " + e, e);
        }
    }
    
    public int createAndShowTrayView(ServerControl control) {
        return createAndShowTrayView(control, false);
    }
    
    /**
     * When headless, returns TRAY_ICON_FAILURE without creating a view. Only TRAY_ICON_OK installs
     * the exception handler, runs init and sets defaultTray; any other result leaves this object
     * unchanged.
     */
    public int createAndShowTrayView(ServerControl control, boolean isConsoleLogging) {
        if (GraphicsEnvironment.isHeadless()) {
            log.debug("createAndShowTrayView: graphics environment is headless");
            return TRAY_ICON_FAILURE;
        }
        
        TrayView view = new TrayView(control, false, isConsoleLogging);
        int trayIconResult = view.createAndShowTrayIcon();
        
        if (trayIconResult == TRAY_ICON_OK) {
            log.setExceptionHandler(new ServerExceptionHandler());
            init();
            control.setView(view);
            defaultTray = view;
        }
        
        return trayIconResult;
    }
    
    public int createAndShowTrayView(Observer observer) {
        return createAndShowTrayView(observer, false);
    }
    
    /**
     * Watch mode builds its own ServerControl for the "minimwatch" component. The display name
     * depends on the launch component's class name.
     */
    public int createAndShowTrayView(Observer observer, boolean isConsoleLogging) {
        if (GraphicsEnvironment.isHeadless()) {
            log.debug("createAndShowTrayView: graphics environment is headless");
            return TRAY_ICON_FAILURE;
        }
        
        localControl = new ServerControl(log, context, comp);
        localControl.setServerComponentName("minimwatch");
        
        if ("com.lansalor.ServerWatch".equals(launchComp.getClass().getName()))
            localControl.setServerDisplayName("ServerWatch");
        else
            localControl.setServerDisplayName("MinimWatch");
        
        TrayView view = new TrayView(localControl, false, isConsoleLogging);
        
        // trayObserver is set before the icon is created and cleared on LogFatalException or a
        // non-OK result. It is therefore non-null afterwards only on success.
        trayObserver = observer;
        
        int trayStartupResult;
        
        try {
            trayStartupResult = view.createAndShowTrayIcon();
        }
        catch (LogFatalException e) {
            trayObserver = null;
            throw e;
        }
        
        if (trayStartupResult == TRAY_ICON_OK) {
            localControl.setView(view);
            runtime.addEventListener(localControl);
            log.setExceptionHandler(new WatchExceptionHandler());
            init();
            defaultTray = view;
            
            trayCallback = new TrayCallback();
            this.isConsoleLogging = isConsoleLogging;
            // The same callback instance is unsubscribed by dispose.
            trayObserver.subscribe(trayCallback);
        }
        else
            trayObserver = null;
        
        return trayStartupResult;
    }
    
    public ServerControl getLocalControl() {
        return localControl;
    }
    
    /**
     * Teardown order: stop observer callbacks, release device listeners under devicesLock, dispose
     * the default tray and local control, then clear UI-wide state on the UI thread. The last step
     * is skipped once the runtime has shut down.
     */
    public void dispose() {
        log.debug("TrayControl: dispose");
        
        if (trayObserver != null) {
            if (trayCallback != null) {
                trayObserver.unsubscribe(trayCallback);
                trayCallback = null;
            }
            
            trayObserver = null;
        }
        
        synchronized (devicesLock) {
            for (Map.Entry<RuntimeProxy, RuntimeEvents> entry : devices.entrySet()) {
                RuntimeEvents listener = entry.getValue();
                
                // A ServerControl listener disposes itself. Any other listener is detached from
                // its proxy.
                if (listener instanceof ServerControl) {
                    ((ServerControl) listener).dispose();
                }
                else {
                    RuntimeProxy proxy = entry.getKey();
                    proxy.removeEventListener(listener);
                }
            }
            
            devices.clear();
        }
        
        if (defaultTray != null) {
            defaultTray.dispose();
            defaultTray = null;
        }
        
        if (localControl != null) {
            localControl.dispose();
            localControl = null;
        }
        
        if (!runtime.isShutdown()) {
            invokeUI(new ActionUI() {
                protected void action() {
                    Toolkit toolkit = Toolkit.getDefaultToolkit();
                    KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                    
                    Window focusedWindow = kfm.getFocusedWindow();
                    
                    // These lost/gained and deactivated/activated pairs hand focus and activation
                    // to the shared owner frame. The focus manager then no longer records one of
                    // this instance's windows as focused or active.
                    if (focusedWindow != null && sharedOwnerFrame != null) {
                        log.debug("TrayControl: sending WindowEvent.WINDOW_LOST_FOCUS");
                        
                        kfm.dispatchEvent(new WindowEvent(focusedWindow, WindowEvent.WINDOW_LOST_FOCUS,
                                                          sharedOwnerFrame));
                        
                        log.debug("TrayControl: sending WindowEvent.WINDOW_GAINED_FOCUS");
                        
                        kfm.dispatchEvent(new WindowEvent(sharedOwnerFrame, WindowEvent.WINDOW_GAINED_FOCUS,
                                                          focusedWindow));
                    }
                    
                    Window activeWindow = kfm.getActiveWindow();
                    
                    if (activeWindow != null && sharedOwnerFrame != null) {
                        log.debug("TrayControl: sending WindowEvent.WINDOW_DEACTIVATED");
                        
                        kfm.dispatchEvent(new WindowEvent(activeWindow, WindowEvent.WINDOW_DEACTIVATED,
                                                          sharedOwnerFrame));
                        
                        log.debug("TrayControl: sending WindowEvent.WINDOW_ACTIVATED");
                        
                        kfm.dispatchEvent(new WindowEvent(sharedOwnerFrame, WindowEvent.WINDOW_ACTIVATED, 
                                                          activeWindow));
                    }
                    
                    // If the peer lookup fails, peer stays null, and the resulting exception in
                    // the next call is swallowed by its catch of Throwable.
                    KeyboardFocusManagerPeer peer = null;
                    
                    try {
                        Field peerField = KeyboardFocusManager.class.getDeclaredField("peer");
                        peerField.setAccessible(true);
                        peer = (KeyboardFocusManagerPeer) peerField.get(kfm);
                    }
                    catch (Exception e) {
                        log.errorEx("TrayControl: peerField error: " + e, e);
                    }
                    
                    try {
                        peer.setCurrentFocusedWindow(null);
                    }
                    catch (Throwable t) {
                    }
                    
                    try {
                        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                    }
                    catch (Exception e) {
                    }
                    
                    // Clipboard contents whose class is not the JDK's ClipboardTransferable are
                    // replaced with an empty StringSelection. Afterwards the clipboard no longer
                    // holds an object created in this process.
                    try {
                        Clipboard clipboard = toolkit.getSystemClipboard();
                        Transferable contents = clipboard.getContents(null);
                        
                        if (contents != null &&
                            ! "sun.awt.datatransfer.ClipboardTransferable".equals(
                            contents.getClass().getName())) {
                                clipboard.setContents(new StringSelection(""), null);
                        }
                        
                        // getSystemSelection returns null on platforms without a system selection,
                        // so the second replacement is skipped there.
                        Clipboard selection = toolkit.getSystemSelection();
                        
                        if (selection != null)
                            contents = selection.getContents(null);
                        else
                            contents = null;
                        
                        if (contents != null &&
                            ! "sun.awt.datatransfer.ClipboardTransferable".equals(
                            contents.getClass().getName())) {
                                selection.setContents(new StringSelection(""), null);
                        }
                    }
                    catch (Exception e) {
                    }
                    
                    // These keys were captured by init. They are removed here so the next Swing
                    // use builds fresh entries.
                    AppContext appContext = AppContext.getAppContext();
                    appContext.remove(dropHandlerKey);
                    appContext.remove(defaultListCellRendererKey);
                    
                    try {
                        recognizerField.set(null, null);
                    }
                    catch (Exception e) {
                        log.errorEx("TrayControl: set recognizerField error: " + e, e);
                    }
                    
                    Class toolkitClass = toolkit.getClass();
                    
                    // Only the X11 toolkit is handled. Menu windows are first copied out of winMap
                    // under its own lock, then destroyed from the copy, so destroy never runs
                    // while winMap's values are being iterated.
                    if ("sun.awt.X11.XToolkit".equals(toolkitClass.getName())) {
                        // Destroy any remaining XMenuWindows.
                        
                        Map winMap = null;
                        
                        try {
                            Field winMapField = toolkitClass.getDeclaredField("winMap");
                            winMapField.setAccessible(true);
                            winMap = (Map) winMapField.get(null);
                        }
                        catch (Exception e) {
                            log.errorEx("TrayControl: winMapField error: " + e, e);
                        }
                        
                        if (winMap != null) {
                            ArrayList xPopups = new ArrayList();
                            
                            synchronized (winMap) {
                                for (Object window : winMap.values()) {
                                    if ("sun.awt.X11.XMenuWindow".equals(
                                        window.getClass().getName())) {
                                            xPopups.add(window);
                                    }
                                }
                            }
                            
                            try {
                                Class xBaseWindowClass = getClass().getClassLoader().loadClass(
                                                         "sun.awt.X11.XBaseWindow");
                                Method destroyMethod = xBaseWindowClass.getDeclaredMethod(
                                                       "destroy");
                                destroyMethod.setAccessible(true);
                                
                                for (int i = 0; i < xPopups.size(); i++) {
                                    destroyMethod.invoke(xPopups.get(i));
                                }
                            }
                            catch (Exception e) {
                                log.errorEx("TrayControl: destroy error: " + e, e);
                            }
                        }
                    }
                    
                    // Clear the image observer cache.
                    
                    try {
                        log.debug("TrayControl: checking for ObserverCache");
                        
                        // ClassNotFoundException is expected on runtimes without this class and is
                        // ignored. Any other failure is logged.
                        Class<?> clazz = Class.forName("sun.awt.image.MultiResolutionToolkitImage$ObserverCache");
                        Field field = clazz.getDeclaredField("INSTANCE");
                        field.setAccessible(true);
                        Map map = (Map) field.get(null);
                        
                        log.debug("TrayControl: clearing ObserverCache");
                        map.clear();
                    }
                    catch (ClassNotFoundException e) {
                        // doesn't exist
                    }
                    catch (Exception e) {
                        log.errorEx("TrayControl: ObserverCache error: " + e, e);
                    }
                }
            });
        }
    }
    
    /**
     * Returns null if the private peer field cannot be read. The failure is logged.
     */
    private ComponentPeer getComponentPeer(java.awt.Component component) {
        ComponentPeer peer = null;
        
        try {
            Field peerField = java.awt.Component.class.getDeclaredField("peer");
            peerField.setAccessible(true);
            peer = (ComponentPeer) peerField.get(component);
        }
        catch (Throwable t) {
            log.errorEx("TrayControl: getComponentPeer error: " + t, t);
        }
        
        return peer;
    }
    
    /**
     * Returns null if the private peer field cannot be read. The failure is logged.
     */
    private MenuComponentPeer getMenuComponentPeer(MenuComponent component) {
        MenuComponentPeer peer = null;
        
        try {
            Field peerField = MenuComponent.class.getDeclaredField("peer");
            peerField.setAccessible(true);
            peer = (MenuComponentPeer) peerField.get(component);
        }
        catch (Throwable t) {
            log.errorEx("TrayControl: getMenuComponentPeer error: " + t, t);
        }
        
        return peer;
    }
    
    /**
     * Walks updateViews from the head. A view with no offer, or whose check throws
     * RuntimeErrorException, is removed and the next view is tried. The first view with an offer
     * becomes currentOfferUpdateView, stays at the head of the list, and ends the loop. The lock
     * is held only around list and flag access, never across checkUpdateOffer or offerUpdate.
     */
    private void doCheckUpdates() {
        log.debug("TrayControl: running doCheckUpdates");
        
        while (true) {
            TrayView view;
            
            synchronized (this) {
                if (updateViews.size() == 0) {
                    log.debug("TrayControl.doCheckUpdates: updateViews is empty");
                    inDoCheckUpdates = false;
                    return;
                }
                else
                    view = updateViews.get(0);
            }
            
            log.debug("TrayControl.doCheckUpdates: checking update offers for " + view.getControl().getServerDisplayName());
            
            UpdateOffer offer = null;
            
            try {
                offer = view.getControl().checkUpdateOffer(false);
            }
            catch (RuntimeErrorException e) {
            }
            
            if (offer != null) {
                synchronized (this) {
                    log.debug("TrayControl.doCheckUpdates: offering update for " + view.getControl().getServerDisplayName());
                    
                    currentOfferUpdateView = view;
                    // inDoCheckUpdates is cleared under the lock on both exits, before any offer
                    // is shown.
                    inDoCheckUpdates = false;
                }
                
                view.offerUpdate(offer);
                break;
            }
            else {
                synchronized (this) {
                    log.debug("TrayControl.doCheckUpdates: removing update view for " + view.getControl().getServerDisplayName());
                    updateViews.remove(view);
                }
            }
        }
    }
    
    /**
     * trayCount is guarded by this object's monitor and has no lower bound.
     */
    private synchronized void incrementTrayCount() {
        checkUI(false, "incrementTrayCount");
        trayCount++;
    }
    
    private synchronized void decrementTrayCount() {
        checkUI(false, "decrementTrayCount");
        trayCount--;
    }
    
    /**
     * Shows the default icon whenever the count is zero, so defaultTray must already be set by a
     * successful createAndShowTrayView.
     */
    private synchronized void checkDefaultTray() {
        checkUI(false, "checkDefaultTray");
        
        if (trayCount == 0) {
            log.debug("showing default tray icon");
            defaultTray.showTrayIcon(null);
        }
    }
    
    /**
     * Called from a non-UI action; the dialog itself is queued as a UI action.
     */
    private void showMessage(final String message) {
        checkUI(false, "showMessage");
        
        invokeUI(new ActionUI() {
            protected void action() {
                showMessageDialog(null, message, programName + " Error",
                                  JOptionPane.ERROR_MESSAGE);
            }
        });
    }
    
    /**
     * Never returns normally; the throwable is logged, then rethrown wrapped in ActionException.
     */
    private void reportFatalException(Throwable e) {
        checkUI(false, "reportFatalException");
        
        log.reportException(e);
        throw new ActionException(e);
    }
    
    private void reportFatalExceptionUI(Throwable e) {
        checkUI(true, "reportFatalExceptionUI");
        
        // A LogErrorException is not logged again here; any other throwable is logged as
        // unexpected.
        if (! (e instanceof LogErrorException))
            log.reportErrorEx("Unexpected exception " + e, e);
        
        context.reportComponentError(comp, e);
        
        displayFatalExceptionUI(e);
    }
    
    private void displayFatalExceptionUI(Throwable e) {
        checkUI(true, "displayFatalExceptionUI");
        
        JPanel panel = new JPanel(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        // A LogErrorException with a message shows just that message. Anything else shows
        // toString, which includes the class name.
        if (e instanceof LogErrorException && e.getMessage() != null) {
            panel.add(leftLabelBoxUI("An unexpected error has occurred:", 0, 10));
            panel.add(leftLabelBoxUI(e.getMessage(), 5, 10));
        }
        else {
            panel.add(leftLabelBoxUI("An unexpected exception has occurred:", 0, 10));
            panel.add(leftLabelBoxUI(e.toString(), 5, 10));
        }
        
        panel.add(Box.createVerticalStrut(10));
        panel.add(leftLabelBoxUI("Diagnostic information has been written to a crash log file.", 0, 50));
        panel.add(Box.createVerticalStrut(10));
        panel.add(leftLabelBoxUI("Click OK to relaunch " + programName + " or Cancel to exit.", 0, 10));
        panel.add(Box.createVerticalStrut(5));
        
        // OK relaunches the runtime. Cancel or closing the dialog stops it. Both run as non-UI
        // actions with runAsync false.
        if (showConfirmDialog(null, panel, programName + " Error",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.OK_OPTION) {
                runAction(new Action(false) {
                    protected void action() {
                        runtime.relaunchRuntime();
                    }
                });
        }
        else {
            runAction(new Action(false) {
                protected void action() {
                    runtime.stopRuntime();
                }
            });
        }
    }
    
}

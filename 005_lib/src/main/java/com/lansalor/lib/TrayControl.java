/*
 * Drives a system-tray front end for one or more runtime servers. TrayControl creates a default
 * TrayView, either for a given ServerControl or for a local control plus an Observer, and
 * TrayCallback then adds a listener for each discovered RuntimeProxy to the devices map under
 * devicesLock. Work is split by thread: plain Actions run on worker threads through the runtime's
 * runAsync or runAction, ActionUIs run on the Swing event thread through invokeUI or runUI, and
 * checkUI throws IllegalStateException whenever a method is entered on the wrong side. Update
 * offers are checked one view at a time through updateViews, currentOfferUpdateView and
 * inDoCheckUpdates, all guarded by the TrayControl monitor. dispose tears down views and listeners
 * and then, by reflection, clears AWT and Swing internal state such as peers, AppContext keys,
 * clipboard contents and X11 menu windows.
 */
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
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.lang.reflect.InvocationTargetException;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;
import org.midaza.lib.ObserverCallback;
import org.solnonix.net.core.SubnetList;
import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.peer.TrayIconPeer;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import org.midaza.RuntimeActionException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JTabbedPane;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import java.util.Properties;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import javax.swing.text.Element;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import javax.swing.JComponent;
import java.awt.event.WindowListener;
import java.awt.Dialog;

public class TrayControl {
    /**
     * Log exception handler installed by the Observer variant of createAndShowTrayView. It records
     * the error against comp in the context from the calling worker thread, then shows the
     * relaunch-or-exit dialog on the event thread and waits there until the user has answered.
     */
    private class WatchExceptionHandler implements LogExceptionHandler {
        public void displayException(final Throwable ex) {
            // Must run off the event thread because invokeUI below hands the dialog over to the
            // event thread and waits for it to finish; calling it on the event thread throws
            // IllegalStateException at once.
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
	 * Log exception handler installed by the ServerControl variant of createAndShowTrayView; it
	 * only records the error against comp in the context and shows no dialog, so the program keeps
	 * running without user interaction.
	 */
	private class ServerExceptionHandler implements LogExceptionHandler
	{
		public void displayException(Throwable ex)
		{
			checkUI(false, "displayException");
			context.reportComponentError(comp, ex);
		}
	}

    // Scheduled-for-later action.
    private abstract class Action implements Runnable {
        
        // Should run method be queued in a worker thread (synchronously if UI action)? This is
        // true for all actions, except for ActionUI, where this is false by default.
        private boolean runAsync = true;
        
        // Default constructor.
        public Action() { }
        
        // Full constructor.
        public Action(boolean runAsync) {
            // runAsync decides which runner accepts the action: runAsync only logs a debug line
            // for a false value, while both runAction overloads throw IllegalStateException when
            // it is true.
            this.runAsync = runAsync;
        }
        
        // Should run method be queued in a worker thread (synchronously if UI action)? This is
        // true for all actions, except for ActionUI, where this is false by default.
        public boolean isRunAsync() {
            return runAsync;
        }
        
        // Enclosing call to method action(). Required to check that it runs in the user interface
        // thread if and only if this object is an instance of ActionUI or subclass.
        public final void run() {
            // The instanceof test ties the required thread to the class: an ActionUI must reach
            // here on the event thread and any other Action on a worker thread, so a misrouted
            // action fails with IllegalStateException before action() runs any code.
            if (this instanceof ActionUI) {
                checkUI(true, "ActionUI.run");
                action();
            } else {
                checkUI(false, "Action.run");
                action();
            }
        }
        
        // User-defined action to execute.
        protected abstract void action();
    }

//-----------------------------------------------------------------------------
	private abstract class ActionUI
		extends Action
	{
		/**
		 * Every ActionUI reports isRunAsync false. confirmPropertiesTabCloseUI tests instanceof
		 * ActionUI before looking at isRunAsync, so UI actions are run directly there instead of
		 * being passed to runAction.
		 */
		public ActionUI()
		{
			super( false );
		}
	}

    /**
     * Result codes of createAndShowTrayView: 0 when the icon is in the tray, -1 for a headless
     * environment or missing icon resources. TrayView's INIT_TRAY_NOT_SUPPORTED and
     * INIT_RUNTIME_SHUTDOWN use the same numbers 1 and 2 as TRAY_ICON_ERROR and
     * TRAY_ICON_SHUTDOWN, so those codes pass straight through.
     */
    public static final int TRAY_ICON_OK = 0;
    public static final int TRAY_ICON_ERROR = 1;
    public static final int TRAY_ICON_SHUTDOWN = 2;
    public static final int TRAY_ICON_FAILURE = -1;

    /**
     * Resource names looked up through the TrayView class loader in createTrayIconUI. Six of them
     * are chosen per platform; if any chosen one is missing, no tray icon is created and
     * TRAY_ICON_FAILURE is returned.
     */
    private static final String ICON_STARTING = "IconStarting.png";
    private static final String ICON_RUNNING = "IconRunning.png";
    private static final String ICON_ERROR = "IconError.png";
    private static final String ICON_STOPPED = "IconStopped.png";
    private static final String ICON_GREY = "IconGrey.png";
    private static final String ICON_WATCH_ERROR = "IconWatchError.png";
    private static final String ICON_TRANSPARENT = "IconTransparent.png";
    private static final String ICON_CADET = "IconCadet.png";

    /**
     * Document length in characters above which updateTextArea drops whole lines from the start of
     * the log text area before appending a new chunk.
     */
    private static final int MAX_LOG_DATA = 500000;
    /**
     * Largest number of characters requested from getLogData in a single call, both by updateLog
     * and by ScheduledUpdateTextArea.
     */
    private static final int MAX_LOG_CHUNK = 30000;
    /**
     * Minimum milliseconds between two log fetches in updateLog; ScheduledUpdateTextArea uses half
     * of it when scheduling a follow-up fetch while more data is still waiting.
     */
    private static              int              LOG_UPDATE_INTERVAL                 = 30;
    /**
     * Encoding used by writeLogFile for saved log files, independent of the platform default.
     */
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Labels for the replace-file question in getSaveLogFile. OptionDialog.show returns the index
     * of the chosen label, so indices 0, 1 and 2 line up with JOptionPane's YES_OPTION, NO_OPTION
     * and CANCEL_OPTION in the switch there.
     */
    private static final String[] YES_NO_CANCEL = { "Yes", "No", "Cancel" };

    /**
     * Labels for the package-replacement questions. Index 0 equals JOptionPane.OK_OPTION, which is
     * why callers compare the OptionDialog result with 0 and with OK_OPTION interchangeably.
     */
    private static final String[] OK_CANCEL = new String[] { "OK", "Cancel" };
    private static final String SERVER_UPDATES_AVAILABLE = "LansaLor updates are available";
    private static final String WATCH_UPDATES_AVAILABLE = "MinimWatch updates are available";

    /**
     * comp is the component that errors are reported against and that owns the saved
     * lastLogDirectory property; launchComp is only inspected by its class name to choose between
     * behaviours.
     */
    private Log log;
    private Context context;
    private org.midaza.Component comp;
    private org.midaza.Component launchComp;

    // Properties  --------------------------------------------------------------------------------
    
    private RuntimeActions runtime;
    /**
     * Non-null only while a tray created from an Observer is active; many menu, error and update
     * paths test it to choose observer-style behaviour over plain single-server behaviour.
     */
    private Observer trayObserver;
    /**
     * First view created by createAndShowTrayView. Other views remove its icon when they add their
     * own, and checkDefaultTray puts it back once no icon is left in the tray.
     */
    private TrayView defaultTray;
    private TrayCallback trayCallback;

    /**
     * One listener per discovered runtime: a ServerControl that owns a TrayView, or a
     * WatchListener that only watches the runtime's serverView property. Every read and change of
     * the map in this class happens while holding devicesLock.
     */
    private Map<RuntimeProxy,RuntimeEvents> devices = new HashMap<RuntimeProxy,RuntimeEvents>();
    private Object devicesLock = new Object();
    /**
     * Number of views whose icon is currently in the system tray, raised by addTrayIcon and
     * lowered by removeTrayIcon under the TrayControl monitor.
     */
    private int trayCount;
    /**
     * Set from the look and feel's OptionPane.font by the first initUI; labels, lists and buttons
     * built afterwards all use it.
     */
    private Font font;
    private ServerControl localControl;
    private String programName;
    /**
     * Swing's hidden owner window for ownerless dialogs, found in the constructor; dispose uses it
     * as the opposite window of the synthetic focus and activation events it sends.
     */
    private Window sharedOwnerFrame;
    /**
     * These three are captured by init through reflection so dispose can remove the matching
     * AppContext entries and clear TransferHandler's static recognizer field.
     */
    private Object dropHandlerKey;
    private Object defaultListCellRendererKey;
    private Field recognizerField;
    /**
     * Passed to the views that TrayCallback creates later; when true, the show methods of those
     * views skip their log.info call.
     */
    private boolean isConsoleLogging;

    // Views that take part in update checks.
    private ArrayList<TrayView> updateViews = new ArrayList<TrayView>();
    /**
     * View whose offer dialog is open. While it is non-null, checkUpdates starts no new
     * doCheckUpdates run; OfferDialog.dispose clears it and restarts the check for the remaining
     * views.
     */
    private TrayView currentOfferUpdateView;

    // Is TrayControl.doCheckUpdates currently running.
    private boolean inDoCheckUpdates;
    /**
     * System look-and-feel class name, set once by the first initUI; isWindowsLookAndFeel compares
     * it to choose the order of dialog buttons.
     */
    private String lookAndFeel;

    /**
     * Stores the collaborators, looks up the runtime service and program name, and records Swing's
     * shared owner frame. No tray object is created here; that waits for createAndShowTrayView.
     */
    public TrayControl(Log log, Context context, org.midaza.Component comp,
                       org.midaza.Component launchComp) {
        this.log = log;
        this.context = context;
        this.comp = comp;
        this.launchComp = launchComp;
        
        runtime = (RuntimeActions) context.getService(
                "org.midaza.lib.RuntimeService", RuntimeActions.class);
        programName = context.getSystemProperty(".programName");
        
        // A throwaway ownerless JDialog reveals the shared owner window as its ancestor. Any
        // failure, such as HeadlessException, is swallowed and leaves sharedOwnerFrame null, and
        // dispose then skips the synthetic focus events.
        try {
            JDialog dialog = new JDialog();
            sharedOwnerFrame = SwingUtilities.getWindowAncestor(dialog);
            dialog.dispose();
        }
        catch (Throwable t) {
        }
    }

    /**
     * Captures three Swing internals that dispose clears later: the class of a text field's drop
     * listener, used as an AppContext key, the combo box renderer key, and TransferHandler's
     * recognizer field. Each lookup is separate, so one failure logs an error and leaves only that
     * value null.
     */
    private void init() {
        // The text field exists only so that Swing installs a DropTarget on it whose private
        // listener can be inspected.
        JTextField field = new JTextField();
        DropTarget dt = field.getDropTarget();
        
        try {
            Field dropField = DropTarget.class.getDeclaredField("dtListener");
            dropField.setAccessible(true);
            dropHandlerKey = dropField.get(dt).getClass();
        }
        catch (Exception e) {
            log.errorEx("TrayControl: dropHandlerKey error: " + e, e);
        }
        
        try {
            Field comboField = BasicComboBoxUI.class.
                               getDeclaredField("COMBO_UI_LIST_CELL_RENDERER_KEY");
            
            comboField.setAccessible(true);
            defaultListCellRendererKey = comboField.get(null);
        }
        catch (Exception e) {
            log.errorEx("TrayControl: defaultListCellRendererKey error: " + e, e);
        }
        
        try {
            recognizerField = TransferHandler.class.getDeclaredField("recognizer");
            recognizerField.setAccessible(true);
        }
        catch (Exception e) {
            log.errorEx("TrayControl: recognizerField error: " + e, e);
        }
    }

    public int createAndShowTrayView(ServerControl control) {
        // Overload that creates the view with console logging off, so each state message is also
        // written with log.info.
        return createAndShowTrayView(control, false);
    }

    /**
     * Creates the default view for a single server control when the tray is usable. Only on
     * TRAY_ICON_OK does it install ServerExceptionHandler, capture the reflection state, bind the
     * view to the control and make it defaultTray; any other result is returned with nothing
     * installed.
     */
    public int createAndShowTrayView(ServerControl control, boolean isConsoleLogging) {
        // A headless environment returns -1 before any AWT object is created, so callers can fall
        // back to a non-graphical mode.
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
        // Overload that starts the observer variant with console logging off.
        return createAndShowTrayView(observer, false);
    }

    /**
     * Creates the default view for observer mode: a local ServerControl with its own tray icon,
     * then a subscription so that each discovered runtime gets a listener. trayObserver is set
     * before the icon is built because createIconMenuUI reads it to decide which extra menu items
     * to add.
     */
    public int createAndShowTrayView(Observer observer, boolean isConsoleLogging) {
        if (GraphicsEnvironment.isHeadless()) {
            log.debug("createAndShowTrayView: graphics environment is headless");
            return TRAY_ICON_FAILURE;
        }
        
        localControl = new ServerControl(log, context, comp);
        localControl.setServerComponentName("minimwatch");
        
        // Only the display name depends on the launch component's class; everything else about the
        // local control is the same in both cases.
        if ("com.lansalor.ServerWatch".equals(launchComp.getClass().getName()))
            localControl.setServerDisplayName("ServerWatch");
        else
            localControl.setServerDisplayName("MinimWatch");
        
        TrayView view = new TrayView(localControl, false, isConsoleLogging);
        
        trayObserver = observer;
        
        int trayStartupResult;
        
        // A fatal log exception during icon creation clears trayObserver before propagating, so no
        // later code treats the tray as observer-driven.
        try {
            trayStartupResult = view.createAndShowTrayIcon();
        }
        catch (LogFatalException e) {
            trayObserver = null;
            throw e;
        }
        
        // On success the local control gets the view and runtime events, the watch exception
        // handler replaces the log handler, and the observer subscription comes last so
        // monitorAdded callbacks already see defaultTray and isConsoleLogging.
        if (trayStartupResult == TRAY_ICON_OK) {
            localControl.setView(view);
            runtime.addEventListener(localControl);
            log.setExceptionHandler(new WatchExceptionHandler());
            init();
            defaultTray = view;
            
            trayCallback = new TrayCallback();
            this.isConsoleLogging = isConsoleLogging;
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
     * Tears down in dependency order: observer callbacks first so no devices arrive, then each
     * device listener, the default view and the local control, and finally, unless the runtime is
     * already shut down, global AWT and Swing state on the event thread. Must be called off the
     * event thread because the last step uses invokeUI.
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
            // ServerControl entries own their views and are disposed; WatchListener entries were
            // only registered as event listeners, so they are just removed from their proxy.
            for (Map.Entry<RuntimeProxy, RuntimeEvents> entry : devices.entrySet()) {
                RuntimeEvents listener = entry.getValue();
                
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
        
        // The whole reset of AWT and Swing state is skipped once the runtime reports shutdown.
        if (!runtime.isShutdown()) {
            invokeUI(new ActionUI() {
                protected void action() {
                    Toolkit toolkit = Toolkit.getDefaultToolkit();
                    KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                    
                    // Sending LOST_FOCUS and then GAINED_FOCUS with the shared owner frame as the
                    // other window moves the focus manager's bookkeeping over to that frame; both
                    // windows must be known, so the step is skipped if either is null.
                    Window focusedWindow = kfm.getFocusedWindow();
                    
                    if (focusedWindow != null && sharedOwnerFrame != null) {
                        log.debug("TrayControl: sending WindowEvent.WINDOW_LOST_FOCUS");
                        
                        kfm.dispatchEvent(new WindowEvent(focusedWindow, WindowEvent.WINDOW_LOST_FOCUS,
                                                          sharedOwnerFrame));
                        
                        log.debug("TrayControl: sending WindowEvent.WINDOW_GAINED_FOCUS");
                        
                        kfm.dispatchEvent(new WindowEvent(sharedOwnerFrame, WindowEvent.WINDOW_GAINED_FOCUS,
                                                          focusedWindow));
                    }
                    
                    // Same hand-over for the active window, using DEACTIVATED and ACTIVATED events
                    // with the shared owner frame as the opposite window.
                    Window activeWindow = kfm.getActiveWindow();
                    
                    if (activeWindow != null && sharedOwnerFrame != null) {
                        log.debug("TrayControl: sending WindowEvent.WINDOW_DEACTIVATED");
                        
                        kfm.dispatchEvent(new WindowEvent(activeWindow, WindowEvent.WINDOW_DEACTIVATED,
                                                          sharedOwnerFrame));
                        
                        log.debug("TrayControl: sending WindowEvent.WINDOW_ACTIVATED");
                        
                        kfm.dispatchEvent(new WindowEvent(sharedOwnerFrame, WindowEvent.WINDOW_ACTIVATED, 
                                                          activeWindow));
                    }
                    
                    // The focus manager's private peer is read by reflection so its current
                    // focused window can be cleared; if reading fails, peer stays null and the
                    // exception from the next call is swallowed.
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
                    
                    // Switching to the cross-platform look and feel replaces the system one that
                    // initUI installed; any failure is ignored.
                    try {
                        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                    }
                    catch (Exception e) {
                    }
                    
                    // Clipboard and primary selection contents are replaced with an empty string
                    // unless their class is the platform's ClipboardTransferable, which is left
                    // alone. getSystemSelection returns null on platforms without a primary
                    // selection, and the null test covers that case.
                    try {
                        Clipboard clipboard = toolkit.getSystemClipboard();
                        Transferable contents = clipboard.getContents(null);
                        
                        if (contents != null &&
                            ! "sun.awt.datatransfer.ClipboardTransferable".equals(
                            contents.getClass().getName())) {
                                clipboard.setContents(new StringSelection(""), null);
                        }
                        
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
                    
                    // Removes the AppContext entries under the drop listener class and the combo
                    // renderer key captured by init, then sets TransferHandler's static recognizer
                    // field to null.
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
                    
                    // Only on the X11 toolkit: every XMenuWindow in the toolkit's static winMap is
                    // collected while holding the map's lock, then the private destroy method is
                    // called on each after the lock is released.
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
                                // destroy is looked up as a declared method of XBaseWindow and
                                // made accessible; an exception stops the loop and is logged,
                                // leaving any later windows undestroyed.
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
                        
                        // ClassNotFoundException means this nested class is absent in the running
                        // JDK and is ignored; any other reflection failure is logged.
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
     * Reads java.awt.Component's private peer field, returning null and logging if reflection
     * fails. Callers read the peer before calling dispose() on the window so they can still pass
     * it to disposePeer afterwards.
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
     * MenuComponent counterpart of getComponentPeer; removeTrayIcon polls it until the popup
     * menu's peer has become null.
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
     * Runs on a worker thread and walks updateViews from the front: each view's control is asked
     * for an update offer, views without one are removed, and the first view with one becomes
     * currentOfferUpdateView and shows it, which ends the run. The list is touched only under the
     * TrayControl monitor, while the remote check and the dialog run outside it.
     */
    private void doCheckUpdates() {
        log.debug("TrayControl: running doCheckUpdates");
        
        while (true) {
            TrayView view;
            
            synchronized (this) {
                // An empty list ends the run and clears inDoCheckUpdates, which lets the next
                // checkUpdates call start a fresh run.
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
            
            // A RuntimeErrorException is treated like no offer, so a failing server is dropped
            // from the list instead of being retried by this run.
            try {
                offer = view.getControl().checkUpdateOffer(false);
            }
            catch (RuntimeErrorException e) {
            }
            
            if (offer != null) {
                synchronized (this) {
                    log.debug("TrayControl.doCheckUpdates: offering update for " + view.getControl().getServerDisplayName());
                    
                    // inDoCheckUpdates is cleared here, yet checkUpdates still starts nothing
                    // while currentOfferUpdateView is set; OfferDialog.dispose later resets both
                    // and restarts this loop.
                    currentOfferUpdateView = view;
                    inDoCheckUpdates = false;
                }
                
                // The view stays at the head of updateViews while its offer is shown; installOffer
                // removes it before relaunching, and TrayView.dispose removes it when the view
                // goes away.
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
     * Synchronized on TrayControl together with decrementTrayCount and checkDefaultTray, so the
     * zero test in checkDefaultTray sees a count that is not being changed concurrently.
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
     * Puts the default view's icon back when no icon is left. Example: the default icon is in the
     * tray (count 1); view A removes it and adds its own (1); view B adds its own (2); disposing A
     * gives 1, disposing B gives 0, and only B's dispose restores the default icon.
     */
    private synchronized void checkDefaultTray() {
        checkUI(false, "checkDefaultTray");
        
        if (trayCount == 0) {
            log.debug("showing default tray icon");
            defaultTray.showTrayIcon(null);
        }
    }

    /**
     * Shows a modal error box titled with the program name. Called on worker threads, it blocks
     * until the user closes the box, because invokeUI waits for the event thread.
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
     * Logs the exception and rethrows it wrapped in ActionException, which ends the calling worker
     * action.
     */
    private void reportFatalException(Throwable e) {
        checkUI(false, "reportFatalException");
        
        log.reportException(e);
        throw new ActionException(e);
    }

    /**
     * Event-thread counterpart used by listeners and by the invokeUI and runUI wrappers: a
     * LogErrorException is not logged again here, other throwables are reported as unexpected,
     * then the component error is recorded and the relaunch-or-exit dialog shown.
     */
    private void reportFatalExceptionUI(Throwable e) {
        checkUI(true, "reportFatalExceptionUI");
        
        if (! (e instanceof LogErrorException))
            log.reportErrorEx("Unexpected exception " + e, e);
        
        context.reportComponentError(comp, e);
        
        displayFatalExceptionUI(e);
    }

    /**
     * Builds the error panel and offers a choice: OK relaunches the runtime, while Cancel or
     * closing the box stops it. Both actions are created with runAsync false because runAction
     * throws for async actions.
     */
    private void displayFatalExceptionUI(Throwable e) {
        checkUI(true, "displayFatalExceptionUI");
        
        JPanel panel = new JPanel(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        // A LogErrorException with a message shows just that message; anything else shows
        // toString, which includes the exception's class name.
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

	/**
	 * Wraps msg in html tags so the label renders markup, then puts it in a horizontal box with
	 * head pixels before it and glue plus tail pixels after it, which keeps the text left-aligned
	 * when the box is wider than the label.
	 */
	private Box leftLabelBoxUI(String msg, int head, int tail)
	{
		checkUI(true, "leftLabelBoxUI");
		JLabel lbl = new JLabel("<html>" + msg + "</html>");
		lbl.setFont(font);
		Box box = new Box(BoxLayout.X_AXIS);
		box.add(Box.createHorizontalStrut(head));
		box.add(lbl);
		box.add(Box.createHorizontalGlue());
		box.add(Box.createHorizontalStrut(tail));
		return box;
	}

	/**
	 * Like leftLabelBoxUI but with glue on both sides of the label, so the text is centred between
	 * the head and tail struts.
	 */
	private Box centreLabelBoxUI(String msg, int head, int tail)
	{
		checkUI(true, "centreLabelBoxUI");
		JLabel lbl = new JLabel("<html>" + msg + "</html>", SwingConstants.CENTER);
		lbl.setFont(font);
		Box box = new Box(BoxLayout.X_AXIS);
		box.add(Box.createHorizontalStrut(head));
		box.add(Box.createHorizontalGlue());
		box.add(lbl);
		box.add(Box.createHorizontalGlue());
		box.add(Box.createHorizontalStrut(tail));
		return box;
	}

	/**
	 * Evaluates a script with the AppleScript script engine found through this class's loader.
	 * Returns null when no engine of that name is registered or evaluation throws ScriptException,
	 * otherwise the engine's result; must be called off the event thread.
	 */
	private Object runAppleScript(String script)
	{
		checkUI(false, "runAppleScript");
		log.debug("runAppleScript: running script: " + script);
		ClassLoader loader = getClass().getClassLoader();
		ScriptEngine engine = new ScriptEngineManager(loader).getEngineByName("AppleScript");
		if (engine == null) {
			log.debug("runAppleScript: script engine not available");
			return null;
		}
		Object res;
		try {
			res = engine.eval(script);
		}
		catch (ScriptException e) {
			log.debug("runAppleScript: activation script error: " + e);
			return null;
		}
		log.debug("runAppleScript: script result: " + res);
		return res;
	}

	/**
	 * Central thread guard: wantUI true demands the Swing event dispatch thread, false demands any
	 * other thread, and a mismatch throws IllegalStateException whose message names the method and
	 * the thread it needs.
	 */
	private void checkUI(boolean wantUI, String method)
	{
		if (SwingUtilities.isEventDispatchThread()) {
			if (!wantUI)
				throw new IllegalStateException(method + " should be called from non-UI thread");
		}
		else {
			if (wantUI)
				throw new IllegalStateException(method + " should be called from UI thread");
		}
	}

	/**
	 * Shows a modal option pane and then disposes its dialog; the peer is read before dispose so
	 * disposePeer can still clear the window peer's back-references afterwards.
	 */
	private void showMessageDialog(java.awt.Component parent, Object message, String title, int messageType)
	{
		JDialog dlg = new JOptionPane(message, messageType).createDialog(parent, title);
		dlg.show();
		ComponentPeer peer = getComponentPeer(dlg);
		dlg.dispose();
		disposePeer(peer);
	}

	private int showConfirmDialog(java.awt.Component parent, Object message, String title, int optionType)
	{
		return showConfirmDialog(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * Returns the pane's Integer value, such as OK_OPTION 0 or CANCEL_OPTION 2, or CLOSED_OPTION
	 * when the value is not an Integer, as after the window is closed without a button.
	 */
	private int showConfirmDialog(java.awt.Component parent, Object message, String title, int optionType, int messageType)
	{
		JOptionPane pane = new JOptionPane(message, messageType, optionType);
		JDialog dlg = pane.createDialog(parent, title);
		// Selecting the initial value before showing gives the default button the initial focus.
		pane.selectInitialValue();
		dlg.show();
		ComponentPeer peer = getComponentPeer(dlg);
		dlg.dispose();
		disposePeer(peer);
		Object obj = pane.getValue();
		if (obj != null && obj instanceof Integer)
			return ((Integer)obj).intValue();
		return JOptionPane.CLOSED_OPTION;
	}

	/**
	 * Returns the index of the chosen entry in options, or CLOSED_OPTION (-1); the mapping is done
	 * by OptionDialog.show.
	 */
	private int showOptionDialog(java.awt.Component parent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue)
	{
		return new OptionDialog(parent, message, title, optionType, messageType, icon, options, initialValue).show();
	}

	/**
	 * Splits on commas without trimming. Example: "a,b" gives [a, b]; "a,,b" keeps the empty
	 * middle entry and gives three names; a trailing comma adds nothing, so "a," gives [a]; an
	 * empty string gives an empty array.
	 */
	private static String[] parseNameList(String nameList)
	{
		ArrayList<String> nameArr = new ArrayList();
		for (int sep = 0; sep < nameList.length(); ) {
			int nxt = nameList.indexOf(',', sep);
			if (nxt == -1)
				nxt = nameList.length();
			nameArr.add(nameList.substring(sep, nxt));
			sep = nxt + 1;
		}
		return nameArr.toArray(new String[nameArr.size()]);
	}

	/**
	 * Remove is enabled only for a selected package whose status contains neither Original nor
	 * Removed. installed is parallel to the list model, index for index, as refreshPackageList
	 * fills both.
	 */
	private static void refreshPackageRemoveButton(JList<Object> packageList, ArrayList<String> installed, JButton removeBtn)
	{
		int index = packageList.getSelectedIndex();
		if (index >= 0) {
			String pack = installed.get(index);
			boolean active = !pack.contains("Original") && !pack.contains("Removed");
			removeBtn.setEnabled(active);
		}
		else
			removeBtn.setEnabled(false);
	}

	/**
	 * Undo is enabled for a selected pending change, that is a status containing Installed or
	 * Removed; anything else, or no selection, disables it.
	 */
	private static void refreshPackageUndoButton(JList<Object> packageList, ArrayList<String> installed, JButton undoBtn)
	{
		int index = packageList.getSelectedIndex();
		if (index >= 0) {
			String pack = installed.get(index);
			boolean active = pack.contains("Installed") || pack.contains("Removed");
			undoBtn.setEnabled(active);
		}
		else
			undoBtn.setEnabled(false);
	}

	/**
	 * Install needs a selected available package or text in the other-package field, and no
	 * install in progress; installing is a one-element array so listeners and worker actions share
	 * the same flag.
	 */
	private static void refreshPackageInstallButton(JList<Object> packageList, JButton installBtn, JTextField packageField, boolean[] installing)
	{
		installBtn.setEnabled((packageList.getSelectedIndex() >= 0 || !"".equals(packageField.getText())) && !installing[0]);
	}

	/**
	 * Returns the system property, or an empty string when it is unset, so callers get no null.
	 */
	private static String getJavaProperty(String name)
	{
		String res = System.getProperty(name);
		return (res != null) ? res : "";
	}

	/**
	 * Runs an ActionUI on the event thread and waits for it, and may only be called off that
	 * thread. Throwables from the action are handed to reportFatalExceptionUI on the event thread;
	 * an interrupted wait or any failure of the hand-over itself is rethrown as ActionException.
	 */
	private void invokeUI(final ActionUI actionUI)
	{
		checkUI(false, "invokeUI");
		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				try {
					actionUI.run();
				}
				catch (Throwable e) {
					reportFatalExceptionUI(e);
				}
			}
		};
		try {
			SwingUtilities.invokeAndWait(runnable);
		}
		catch (InterruptedException e) {
			throw new ActionException(e);
		}
		catch (InvocationTargetException e) {
			// An ActionException cause is wrapped again without logging; any other cause is logged
			// first and then wrapped.
			Throwable cause = e.getCause();
			if (cause instanceof ActionException)
				throw new ActionException(e);
			log.reportException(cause);
			throw new ActionException(e);
		}
		catch (Throwable e) {
			log.reportException(e);
			throw new ActionException(e);
		}
	}

	/**
	 * Like invokeUI but without waiting: on the event thread the action runs at once, elsewhere it
	 * is queued with invokeLater. It has no thread check, so it can be called from either side.
	 */
	private void runUI(final ActionUI actionUI)
	{
		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				try {
					actionUI.run();
				}
				catch (Throwable e) {
					reportFatalExceptionUI(e);
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		}
		else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Hands a synchronous action, one whose isRunAsync is false, to the runtime's action runner;
	 * an async action here throws IllegalStateException.
	 */
	private void runAction(Action action)
	{
		if (action.isRunAsync())
			throw new IllegalStateException("Can't run async action on the action thread");
		runtime.runAction(action);
	}

	/**
	 * Delayed form of runAction, used by the log update code to schedule ScheduledUpdateTextArea
	 * with the time value it computes.
	 */
	private void runAction(Action action, long delayMillis)
	{
		if (action.isRunAsync())
			throw new IllegalStateException("Can't run async action on the timer action thread");
		runtime.runAction(action, delayMillis);
	}

	/**
	 * Queues an action on the runtime's async runner; a non-async action is still accepted and
	 * only produces a debug log line.
	 */
	private void runAsync(Action action)
	{
		if (!action.isRunAsync())
			log.debug("running non-async action on the async thread");
		runtime.runAsync(action);
	}

	/**
	 * True when the os.name system property starts with Mac OS X.
	 */
	private static boolean isMacOSX()
	{
		String os = System.getProperty("os.name");
		return os.startsWith("Mac OS X");
	}

	/**
	 * True for any os.version not starting with 10.9, 10.8 or 10.7; for example 10.10 and 11.2
	 * give true, 10.9.5 gives false, and a missing property gives false. It is only used after
	 * isMacOSX.
	 */
	private static boolean isMacYosemite()
	{
		String osVer = System.getProperty("os.version");
		return (osVer != null && !osVer.startsWith("10.9") && !osVer.startsWith("10.8") && !osVer.startsWith("10.7"));
	}

	/**
	 * True for the Windows and the Metal look and feel; dialog builders use it to choose the order
	 * of their buttons.
	 */
	private boolean isWindowsLookAndFeel()
	{
		checkUI(true, "isWindowsLookAndFeel");
		return "com.sun.java.swing.plaf.windows.WindowsLookAndFeel".equals(lookAndFeel) || "javax.swing.plaf.metal.MetalLookAndFeel".equals(lookAndFeel);
	}

	/**
	 * Acts only on LWAWT window peers: nulls the target field of LWComponentPeer and of the peer's
	 * platform window, so neither still refers to the disposed window. Null and other peer classes
	 * are left alone, and reflection errors are logged.
	 */
	private void disposePeer(ComponentPeer peer)
	{
		if (peer == null)
			return;
		Class<?> peerCls = peer.getClass();
		if (!"sun.lwawt.LWWindowPeer".equals(peerCls.getName()))
			return;
		try {
			// clear the target references held by the LWAWT peer and its platform window
			Class lwCompCls = Class.forName("sun.lwawt.LWComponentPeer");
			Field lwComp_target = lwCompCls.getDeclaredField("target");
			lwComp_target.setAccessible(true);
			lwComp_target.set(peer, null);
			
			Field lww_platWin = peerCls.getDeclaredField("platformWindow");
			lww_platWin.setAccessible(true);
			Object platWin = lww_platWin.get(peer);
			Class<?> plW = platWin.getClass();
			Field platWin_target = plW.getDeclaredField("target");
			platWin_target.setAccessible(true);
			platWin_target.set(platWin, null);
		}
		catch (Exception e) {
			log.errorEx("TrayControl: disposePeer error: " + e, e);
		}
	}

	/**
	 * Runs an activate script, with the tell given twice, so the application comes to the front
	 * before a window is shown; the script result is ignored.
	 */
	private void activateMacOSX()
	{
		checkUI(false, "activateMacOSX");
		String activateCmd = "tell me to activate\n"
		 + "tell me to activate";
		runAppleScript(activateCmd);
	}

	/**
	 * Third argument to installPackage: true only in observer mode, for a control other than the
	 * local one, and when launchComp is not of the class named in the check.
	 */
	private boolean isUseProxy(ServerControl wc)
	{
		return trayObserver != null && wc != localControl &&
			!"com.lansalor.ServerWatch".equals(launchComp.getClass().getName())
		;
	}

	/**
	 * Takes the host part before the first colon of the proxy's host-and-port value and compares
	 * it with the address of each local subnet entry, so for host:port only host matters. The
	 * SubnetList is destroyed in finally, and a RuntimeErrorException yields false.
	 */
	private boolean isLocalServer(RuntimeProxy proxy)
	{
		boolean res = false;
		try {
			String hostPort = proxy.getHostAndPort();
			String host = hostPort.substring(0, hostPort.indexOf(':'));
			SubnetList subnets = new SubnetList();
			try {
				for (int i = 0; i < subnets.size(); i ++) {
					if (host.equals(subnets.getSubnet(i).getAddress().getHostAddress())) {
						res = true;
						break;
					}
				}
			}
			finally {
				subnets.destroy();
			}
		}
		catch (RuntimeErrorException e) {
		}
		return res;
	}

	/**
	 * Option dialog that can be closed from another thread while it is showing: the pane and
	 * dialog are kept, so dispose can be called, for example through licenseDialog, and the peer
	 * cleared like the other dialogs here.
	 */
	private class OptionDialog
	{
		private JDialog dialog;
		private Object[] options;
		private JOptionPane pane;
		
		public OptionDialog(java.awt.Component parent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue)
		{
			checkUI(true, "new OptionDialog");
			this.options = options;
			pane = new JOptionPane(message, messageType, optionType, icon, options, initialValue);
			dialog = pane.createDialog(parent, title);
		}
		
		/**
		 * Blocks in the modal dialog, disposes it, then maps the pane's value to its index in
		 * options by equals. Example: with options Accept and Decline, clicking Decline returns 1,
		 * while closing the window returns CLOSED_OPTION (-1).
		 */
		public int show()
		{
			checkUI(true, "OptionDialog.show");
			pane.selectInitialValue();
			dialog.show();
			dispose();
			Object obj = pane.getValue();
			for (int i = 0, n = options.length; i < n; i ++) {
				if (options[i].equals(obj))
					return i;
			}
			return JOptionPane.CLOSED_OPTION;
		}
		
		public JDialog getDialog()
		{
			checkUI(true, "OptionDialog.getDialog");
			return dialog;
		}
		
		/**
		 * Reads the peer before disposing the dialog so disposePeer can still clear it; a null
		 * dialog does nothing.
		 */
		public void dispose()
		{
			checkUI(true, "OptionDialog.dispose");
			if (dialog != null) {
				ComponentPeer peer = getComponentPeer(dialog);
				dialog.dispose();
				disposePeer(peer);
			}
		}
	}

    // Plain text document that keeps the "i18n" property at its initial value, so that no
    // bidirectional text handling is enabled.
    private class PlainDocumentNoBidi extends PlainDocument {
		private Object defaultI18NProperty = getProperty("i18n");

        public PlainDocumentNoBidi() { }

        // Restores the initial "i18n" property before each insertion.
        protected void insertUpdate(DefaultDocumentEvent event, AttributeSet attributes) {
            if (!defaultI18NProperty.equals(getProperty("i18n")))
                putProperty("i18n", defaultI18NProperty);
            super.insertUpdate(event, attributes);
        }
    }

	/**
	 * Observer callback that gives each discovered runtime either a tray view of its own or, for a
	 * local runtime whose serverView setting asks for it, a WatchListener that waits for that
	 * setting to change. Each entry goes into devices before its listener is registered.
	 */
	private class TrayCallback implements ObserverCallback
	{
		public void monitorAdded(RuntimeProxy runtimeProxy)
		{
			log.debug("TrayCallback: discovered remote device");
			// Remote runtimes, and every runtime when launchComp is of the class named in the
			// check, get a ServerControl with a remote TrayView.
			if ("com.lansalor.ServerWatch".equals(launchComp.getClass().getName()) || !isLocalServer(runtimeProxy)) {
				// launched by ServerWatch or not running on localhost
				log.debug("TrayCallback: adding ServerControl");
				final ServerControl wc = new ServerControl(log, context, comp);
				final TrayView tv = new TrayView(wc, true, isConsoleLogging);
				// createTrayIcon builds the icon without adding it to the tray; it appears later
				// through showTrayIcon. A non-zero result disposes the half-built view and the
				// runtime gets no entry at all.
				if (tv.createTrayIcon() != 0) {
					log.warning("Unable to create tray icon");
					tv.dispose();
					return;
				}
				wc.setView(tv);
				synchronized (devicesLock) {
					devices.put(runtimeProxy, wc);
					runtimeProxy.addEventListener(wc);  // process events only after adding to map
				}
				if ("com.lansalor.ServerWatch".equals(launchComp.getClass().getName())) {
					log.debug("TrayCallback: setting serverWatchStarted");
					try {
						// Sets the serverWatchStarted property on the newly found runtime; a
						// failure is only logged at debug level.
						wc.getRuntime().setProperty("lansalor", "serverWatchStarted", "true");
					}
					catch (RuntimeErrorException e) {
						log.debug("TrayCallback: error setting serverWatchStarted");
					}
				}
			}
			else {
				try {
					// For a local runtime, watch.serverView decides: if it contains trayIcon or is
					// empty, no view is created here and, for runtimes at 0.6.200 or later, a
					// WatchListener is added instead.
					String serverView = runtimeProxy.getProperty("watch", "serverView");
					if (serverView.contains("trayIcon") || "".equals(serverView)) {
						// A runtime before 0.6.200 gets no listener at all.
						if (context.compareVersion("0.6.200", runtimeProxy.getRuntimeVersion()) <= 0) {
							synchronized (devicesLock) {
								log.debug("TrayCallback: adding WatchListener");
								WatchListener wl = new WatchListener(runtimeProxy);
								devices.put(runtimeProxy, wl);
								runtimeProxy.addEventListener(wl);  // process events only after adding to map
							}
						}
						return;
					}
				}
				catch (RuntimeErrorException e) {
					// failed to get serverView, default to using tray icon
				}
				// A serverView without trayIcon, or one that could not be read, gets a
				// ServerControl with a remote TrayView, exactly as for a remote runtime.
				log.debug("TrayCallback: adding ServerControl");
				final ServerControl wc = new ServerControl(log, context, comp);
				final TrayView tv = new TrayView(wc, true, isConsoleLogging);
				if (tv.createTrayIcon() != 0) {
					log.warning("Unable to create tray icon");
					tv.dispose();
					return;
				}
				wc.setView(tv);
				synchronized (devicesLock) {
					devices.put(runtimeProxy, wc);
					runtimeProxy.addEventListener(wc);  // process events only after adding to map
				}
			}
		}
		
		/**
		 * Removes the runtime's entry and undoes what monitorAdded did: a ServerControl is
		 * disposed together with its view, a WatchListener is unregistered. A proxy with no entry
		 * is ignored.
		 */
		public void monitorRemoved(RuntimeProxy runtimeProxy)
		{
			synchronized (devicesLock) {
				RuntimeEvents re = devices.remove(runtimeProxy);
				if (re != null) {
					log.debug("TrayControl: removed remote device");
					if (re instanceof ServerControl) {
						((ServerControl)re).dispose();
					}
					else {
						log.debug("TrayControl: removing WatchListener");
						runtimeProxy.removeEventListener(re);
					}
				}
			}
		}
	}

	/**
	 * Listener for a local runtime that shows its own tray icon. It ignores every event except a
	 * change of watch.serverView, and once that no longer contains trayIcon it replaces itself in
	 * devices with a ServerControl and TrayView.
	 */
	private class WatchListener implements RuntimeEvents
	{
		private RuntimeProxy monitor;
		
		public WatchListener(RuntimeProxy monitor)
		{
			this.monitor = monitor;
		}
		
		public void listenerAdded(RuntimeActions actions)
		{
		}
	
		public void listenerAdded(RuntimeProxy monitor)
		{
		}
	
		public void listenerRemoved()
		{
		}
		
		public void startupComplete() { }

		public void runtimeExit() { }
	
		public void propertyUpdated(String group, String name)
		{
			// isLocalServer is checked again on each property update, so an update from a proxy
			// that is not local never triggers the swap.
			if (isLocalServer(monitor) && "watch".equals(group) && "serverView".equals(name)) {
				log.debug("WatchListener: propertyUpdated event for " + group + "." + name);
				try {
					String serverView = monitor.getProperty(group, name);
					if (!serverView.contains("trayIcon")) {
						synchronized (devicesLock) {
							if (devices.get(monitor) != WatchListener.this) {  // check in lock to ensure we do this only once
								return;
							}
							log.debug("TrayControl: replacing WatchListener by ServerControl");
							// The new control is put into devices and registered before this
							// listener is removed, all under devicesLock, so the map holds an
							// entry for the runtime throughout the swap.
							ServerControl wc = new ServerControl(log, context, comp);
							TrayView tv = new TrayView(wc, true, isConsoleLogging);
							if (tv.createTrayIcon() != 0) {
								log.warning("Unable to create tray icon");
								tv.dispose();
								return;
							}
							wc.setView(tv);
							devices.put(monitor, wc);
							monitor.addEventListener(wc);  // process events only after adding to map
							monitor.removeEventListener(WatchListener.this);
						}
					}
				}
				catch (final Throwable ex) {
					// Any failure, including one from tray icon creation, is logged and rethrown
					// as ActionException.
					reportFatalException(ex);
				}
			}
		}
	
		public void logUpdate(int startOffset) { }

		public void logUpdateStart(int startOffset) { }

		public void logUpdateLevel(String level) { }

		public void contextStarting(String name) { }

		public void contextRunning(String name) { }

		public void contextStopping(String name) { }

		public void contextStopped(String name) { }

		public void contextFailed(String name) { }

		public void componentStarting(String context, String name, String category) { }

		public void componentStarted(String context, String name, String category) { }

		public void componentRunning(String context, String name, String category) { }

		public void componentStopping(String context, String name, String category) { }

		public void componentStopped(String context, String name, String category) { }

		public void componentFailed(String context, String name, String category) { }

		public void componentError(String context, String name, String category) { }

		public void componentRemoved(String context, String name, String category) { }
	}

	/**
	 * One tray icon and its dialogs for one ServerControl. The control calls the ServerView
	 * methods to report state changes, and the view calls back into the control for the actions
	 * chosen in its menu and dialogs. createTrayIcon calls init, which must precede any use of the
	 * helper dialogs.
	 */
	private class TrayView implements ServerView {

		/**
		 * Results of createTrayIcon; the values match TrayControl's TRAY_ICON_OK, TRAY_ICON_ERROR
		 * and TRAY_ICON_SHUTDOWN, so they can be returned straight from createAndShowTrayView.
		 */
		private static final int INIT_OK = 0;
		private static final int INIT_TRAY_NOT_SUPPORTED = 1;
		private static final int INIT_RUNTIME_SHUTDOWN = 2;

        // Control object of the server shown by this view.
        private ServerControl control;
		private boolean remote;
		private boolean consoleLogging;

		/**
		 * Both are set by createTrayIconUI. sysTray is cleared when adding the icon fails, which
		 * makes showTrayIcon and removeTrayIcon do nothing afterwards.
		 */
		private TrayIcon trayIcon;
		private SystemTray sysTray;

		private java.awt.Image iconStarting;

		private java.awt.Image iconRunning;
		private Image iconError;

		private java.awt.Image iconStopped;
		private Image iconGrey;
		private Image iconWatchError;

		/**
		 * True between a successful addTrayIcon and the matching removeTrayIcon; volatile because
		 * worker threads read it without a common lock.
		 */
		private volatile boolean iconInTray;

		private AboutDialog aboutDialog;
		private UpdatesDialog updatesDialog;
		private OfferDialog offerDialog;
		private NewVersionDialog newVersionDialog;

		/**
		 * Set by dispose; the file chooser paths check it so that no new chooser is shown after
		 * disposal.
		 */
		private volatile boolean disposed;

		/**
		 * Single reusable UI action that drains queued log chunks into the text area in fetch
		 * order. updatingTextArea guards against a second drain, the queue is taken under
		 * logDataLock, and each update runs while logDataLockSD is held.
		 */
		private class TextAreaUpdates extends ActionUI {
			private ArrayList<TextAreaUpdate> updateList = new ArrayList<TextAreaUpdate>();
			
			private TextAreaUpdates() {
				super();
			}
			
			/**
			 * Called with logDataLock held, from updateLog and ScheduledUpdateTextArea, so appends
			 * do not race with the drain loop removing entries.
			 */
			public void addUpdate(String s, int i) {
				updateList.add(new TextAreaUpdate(s, i));
			}
			
			@Override
			protected void action() {
				synchronized (logDataLockSD) {
					if (updatingTextArea) {
						// an update is already in progress, try again later
						SwingUtilities.invokeLater(this);
					} else {
						try {
							updatingTextArea = true;
							// Chunks are applied one at a time in the order they were fetched,
							// releasing logDataLock between them so fetching threads can keep
							// appending meanwhile.
							while (true) {
								TextAreaUpdate update;
								synchronized (logDataLock) {
									if (updateList.size() == 0) {
										break;
									}
									update = updateList.remove(0);
								}
								update.doUpdate();
							}
						} finally {
							updatingTextArea = false;
						}
					}
				}
			}
		}

        /** Refreshes the module list shown in the modules panel. */
        private class RefreshModulesPanel extends Action
        {
            private JLabel panelMessage;
            private JTextArea moduleList;

            public RefreshModulesPanel(JLabel panelMessage, JTextArea moduleList) {
                super();
                this.panelMessage = panelMessage;
                this.moduleList = moduleList;
            }

            /**
             * Runs on a worker thread, since this is an async Action, and fills the module list
             * from the runtime.
             */
            protected void action() {
                refreshModuleList(moduleList, panelMessage);
            }
        }

		/**
		 * Wrapped help-text boxes of the Packages and Modules tabs, given a fixed height by
		 * packPropertiesDialogUI while packing; volatile as they are set on the event thread and
		 * cleared by disposePropertiesDialog on a worker thread.
		 */
		private volatile Box multiBox1;
		private volatile Box multiBox2;
		private volatile Box multiBox3;
		private volatile Box multiBox4;
		private volatile JPanel panel4;
		private volatile JPanel panel5;
		/**
		 * Property tab data indexed by tab index, null for tabs without properties;
		 * confirmPropertiesTabCloseUI uses it to find unsaved edits on the selected tab.
		 */
		private volatile PropertiesPanelInfo[] panelInfo;
		/**
		 * Actions that refresh the Packages and Modules tabs when those tabs are selected; null
		 * until the tabs are built.
		 */
		private volatile RefreshPackagesPanel refreshPackagesPanel;
		private volatile RefreshModulesPanel refreshModulesPanel;
		/**
		 * File choosers currently open, replaced through setContentDirChooser and
		 * setLogFileChooser so that dispose can cancel them.
		 */
		private JFileChooser contentDirChooser;
		private JFileChooser logFileChooser;

        // Pending updates of the log text area.
        private TextAreaUpdates textAreaUpdates = new TextAreaUpdates();
		/**
		 * True while TextAreaUpdates is draining; read and written under logDataLockSD.
		 */
		private boolean updatingTextArea;

        // Component that allows the user to select the log level.
        private JComboBox<Object> levelSelection;
		/**
		 * Kept so showFailure can disable items or relabel them to Relaunch, and so the restart
		 * and refresh listeners can branch on the current label.
		 */
		private MenuItem menuItemRescan;
		private MenuItem menuItemStop;
		private MenuItem menuItemRestart;
		private MenuItem menuItemRefresh;

        // Dialog currently displaying a license question, or null if no such dialog currently
        // exists.
        private OptionDialog licenseDialog;

        // Most recent new version reported to this view, with its program name and version.
        private String newVersion;
		/**
		 * Stored by showNewVersion for AboutDialog, which then shows the unsupported-version
		 * notice and disables its Show updates button.
		 */
		private String nvProgName;
		private String nvProgVersion;

		/**
		 * Only stores its arguments; no dialog or tray object exists until init and
		 * createTrayIconUI run.
		 */
		public TrayView(ServerControl control, boolean remote, boolean consoleLogging) {
			this.control = control;
			this.remote = remote;
			this.consoleLogging = consoleLogging;
		}

		/**
		 * Creates the four helper dialogs, which build no windows yet, then sets up the shared
		 * look and feel and font on the event thread. Called from createTrayIcon, so it runs again
		 * on each call.
		 */
		public void init() {
			checkUI(false, "init");
			
			aboutDialog = new AboutDialog(this);
			updatesDialog = new UpdatesDialog(this);
			offerDialog = new OfferDialog(this);
			newVersionDialog = new NewVersionDialog(this);
			
			invokeUI(new ActionUI() {
				protected void action() {
					initUI();
				}
			});
		}

		/**
		 * Synchronized on TrayControl so the first view to get here sets the system look and feel
		 * and the shared font and later views reuse them; a failure to apply the look and feel is
		 * ignored.
		 */
		private void initUI() {
			checkUI(true, "initUI");
			synchronized (TrayControl.this) {
				if (lookAndFeel == null) {
					// choose system look and feel
					try {
						lookAndFeel = UIManager.getSystemLookAndFeelClassName();
						log.verbose("System look and feel is " + lookAndFeel);
						UIManager.setLookAndFeel(lookAndFeel);
						
						// display mnemonics
						UIManager.put("Button.showMnemonics", Boolean.TRUE);
					} catch (Exception ex) {
					}
				}
				if (font == null) {
					font = UIManager.getFont("OptionPane.font");
				}
			}
		}

		/**
		 * Creates the icon and adds it to the system tray. A failed add disposes the view and
		 * returns INIT_TRAY_NOT_SUPPORTED, clearing sysTray first so dispose's removeTrayIcon does
		 * nothing; a LogFatalException is rethrown after the same cleanup.
		 */
		public int createAndShowTrayIcon() {
			checkUI(false, "createAndShowTrayIcon");
			
			int rc = createTrayIcon();
			if (rc == INIT_OK) {
				try {
					addTrayIcon();
				} catch (LogFatalException e) {
					sysTray = null;
					dispose();
					throw e;
				} catch (Exception e) {
					log.warning("Unable to add tray icon to system tray");
					log.debugEx("TrayView: error adding TrayIcon to SystemTray", e);
					sysTray = null;
					dispose();
					return INIT_TRAY_NOT_SUPPORTED;
				}
			} else {
				dispose();
			}
			
			return rc;
		}

		/**
		 * Returns INIT_RUNTIME_SHUTDOWN or INIT_TRAY_NOT_SUPPORTED without building anything;
		 * otherwise initializes the dialogs and builds the icon on the event thread, returning
		 * INIT_OK or TRAY_ICON_FAILURE from createTrayIconUI.
		 */
		public int createTrayIcon() {
			checkUI(false, "createTrayIcon");
			
			if (runtime.isShutdown()) {
				return INIT_RUNTIME_SHUTDOWN;
			}
			
			if (! SystemTray.isSupported()) {
				log.debug("createTrayIcon: system tray not supported");
				return INIT_TRAY_NOT_SUPPORTED;
			}
			
			init();
			
			// The one-element array carries the result out of the anonymous ActionUI; invokeUI
			// waits, so the value is set before it is read.
			final Integer[] result = new Integer[1];
			
			invokeUI(new ActionUI() {
				protected void action() {
					result[0] = createTrayIconUI();
				}
			});
			
			return result[0];
		}

		/**
		 * Loads the icon images, scales them to a square of the tray's smaller preferred dimension
		 * and creates a TrayIcon showing the grey image with no tooltip and the popup menu.
		 */
		private int createTrayIconUI() {
			checkUI(true, "createTrayIconUI");
			
			log.debug("TrayView: creating tray icon");
			
			ClassLoader classLoader = this.getClass().getClassLoader();
			log.debug("TrayView classloader is " + classLoader);
			
			// get icons
			URL startingUrl = classLoader.getResource(ICON_STARTING);
			URL errorUrl = classLoader.getResource(ICON_ERROR);
			URL greyUrl = classLoader.getResource(ICON_GREY);
			URL watchErrorUrl = classLoader.getResource(ICON_WATCH_ERROR);
			
			URL runningUrl, stoppedUrl;
			
			// On Mac OS X the running and stopped states use other images: for os.version 10.7 to
			// 10.9 running uses the transparent image and stopped the stopped image; for other
			// versions running uses the stopped image and stopped the cadet image.
			if (isMacOSX()) {
				if (isMacYosemite()) {
					runningUrl = classLoader.getResource(ICON_STOPPED);
					stoppedUrl = classLoader.getResource(ICON_CADET);
				} else {
					runningUrl = classLoader.getResource(ICON_TRANSPARENT);
					stoppedUrl = classLoader.getResource(ICON_STOPPED);
				}
			} else {
				runningUrl = classLoader.getResource(ICON_RUNNING);
				stoppedUrl = classLoader.getResource(ICON_STOPPED);
			}
			
			if (startingUrl != null && errorUrl != null && greyUrl != null && watchErrorUrl != null &&
					runningUrl != null && stoppedUrl != null) {
				sysTray = SystemTray.getSystemTray();
				
				// scale images to system tray preferred size
				Dimension preferredIconSize = sysTray.getTrayIconSize();
				log.debug("TrayView: tray icon width " + preferredIconSize.width + " height " + preferredIconSize.height);
				// Example: a preferred size of 24 by 16 gives 16, so each of the six images is
				// scaled to 16 by 16.
				int size = preferredIconSize.width < preferredIconSize.height ? preferredIconSize.width : preferredIconSize.height;
				
				Toolkit toolkit = Toolkit.getDefaultToolkit();
				iconStarting = toolkit.getImage(startingUrl).getScaledInstance(size, size, Image.SCALE_SMOOTH);
				iconRunning = toolkit.getImage(runningUrl).getScaledInstance(size, size, Image.SCALE_SMOOTH);
				iconError = toolkit.getImage(errorUrl).getScaledInstance(size, size, Image.SCALE_SMOOTH);
				iconStopped = toolkit.getImage(stoppedUrl).getScaledInstance(size, size, Image.SCALE_SMOOTH);
				iconGrey = toolkit.getImage(greyUrl).getScaledInstance(size, size, Image.SCALE_SMOOTH);
				iconWatchError = toolkit.getImage(watchErrorUrl).getScaledInstance(size, size, Image.SCALE_SMOOTH);
				
				trayIcon = new TrayIcon(iconGrey, null, createIconMenuUI());
				
				log.debug("TrayView: created tray icon");
				return INIT_OK;
			} else {
				log.warning("Tray icon not available");
				return TRAY_ICON_FAILURE;
			}
		}

		public void reportServerError(RuntimeErrorException ex) {
			reportServerError(ex, true);
		}

		/**
		 * Logs the server error, as a reported error when display is true and at debug level
		 * otherwise, optionally shows a message box, and in observer mode refreshes the observer
		 * or, when launchComp is of the class named in the check, stops the whole runtime. A
		 * RuntimeActionException arriving here is also logged with its stack.
		 */
		@Override
		public void reportServerError(RuntimeErrorException ex, boolean display) {
			checkUI(false, "reportServerError");
			
			if (display) {
				log.reportError(ex.getMessage());
			} else {
				log.debug(ex.getMessage());
			}
			
			if (ex instanceof RuntimeActionException) {
				log.errorEx("TrayView.reportServerError called with RuntimeActionException", ex);
			}
			
			if (display) {
				String msg = "Error from server " + control.getServerDisplayName() + ": see " + programName + " log for details";
				showMessage(msg);
			}
			
			if (trayObserver != null) {
				// refresh the observer, or stop the runtime when launched by ServerWatch
				if (! TrayControl.this.launchComp.getClass().getName().equals("com.lansalor.ServerWatch")) {
					trayObserver.refresh();
				} else {
					runtime.stopRuntime();
				}
			}
		}

		/**
		 * Sets the icon image when one is given and makes sure the icon is in the tray; a
		 * non-default view first removes the default view's icon. Adding is tried up to three
		 * times because addTrayIcon may dispose a stale X11 peer and throw so a retry can succeed;
		 * the third AWTException is reported as fatal.
		 */
		public void showTrayIcon(final Image newIcon) {
			checkUI(false, "showTrayIcon");
			
			if (! runtime.isShutdown() && sysTray != null && trayIcon != null) {
				if (newIcon != null) {
					invokeUI(new ActionUI() {
						protected void action() {
							trayIcon.setImage(newIcon);
						}
					});
				}
					
				if (! iconInTray) {
					if (defaultTray != null && defaultTray != this) {
						log.debug("removing default tray icon");
						defaultTray.removeTrayIcon();
					}

					// retry add on failure
					for (int i=0; i<3; i++) {
						try {
							addTrayIcon();
							break;
						} catch (AWTException ex) {
							// report failure on last attempt
							if (i == 2) {
								reportFatalException(ex);
							}
						}
					}
				}
			}
		}

		/**
		 * Adds the icon on the event thread and counts it. On X11 an AWTException leads to a
		 * search of the toolkit's winToDispatcher map for a peer whose target is this trayIcon; if
		 * found, it is disposed and the exception rethrown for a retry, otherwise abortEx logs the
		 * failure.
		 */
		private void addTrayIcon() throws AWTException {
			checkUI(false, "addTrayIcon");
			
			log.debug("TrayView: adding tray icon");
			
			try {
				trayAddIcon();
			} catch (AWTException ex) {
				// on XToolkit, look for a stale peer of trayIcon in winToDispatcher
				Toolkit toolkit = Toolkit.getDefaultToolkit();
				Class<?> toolkitClass = toolkit.getClass();
				if (! "sun.awt.X11.XToolkit".equals(toolkitClass.getName())) {
					throw ex;
				}
				
				// winToDispatcher is a static field of the toolkit class, hence get(null).
				Map winToDispatcher = null;
				try {
					Field winToDispatcherField = toolkitClass.getDeclaredField("winToDispatcher");
					winToDispatcherField.setAccessible(true);
					winToDispatcher = (Map)winToDispatcherField.get(null);
				} catch (Exception e) {
					log.errorEx("addTrayIcon: winToDispatcherField error: " + e, e);
				}
				
				TrayIconPeer peer = null;
				if (winToDispatcher != null) {
					// look for matching TrayIcon with TrayIconPeer in winToDispatcher values,
					// access is synchronized on the map
					synchronized (winToDispatcher) {
						search:
						for (Object value : winToDispatcher.values()) {
							// Each map value is a collection of dispatchers; for an inner-class
							// instance, this$0 holds the enclosing object, which is tested for
							// being a TrayIconPeer and then for targeting this trayIcon.
							for (Object obj : (Collection<?>)value) {
								// use peer if it is the value of the obj field named this$0
								Object use = null;
								try {
									Field field = obj.getClass().getDeclaredField("this$0");
									field.setAccessible(true);
									use = field.get(obj);
								} catch (Exception e) {
								}
								if (! (use instanceof TrayIconPeer)) {
									continue;
								}
								// return peer if target field of peer is trayIcon instance
								Object target = null;
								try {
									Field field = use.getClass().getDeclaredField("target");
									field.setAccessible(true);
									target = field.get(use);
								} catch (Exception e) {
								}
								if (target == trayIcon) {
									peer = (TrayIconPeer)use;
									break search;
								}
							}
						}
					}
				}
				
				if (peer != null) {
					// dispose peer so that the caller can retry
					log.debug("addTrayIcon: disposing " + peer);
					peer.dispose();
					log.warning("Unable to add icon to system tray, retrying...");
					throw ex;
				} else {
					// error
					log.abortEx(programName + ": error adding icon to system tray", ex);
				}
			}
			
			iconInTray = true;
			incrementTrayCount();
			log.debug("TrayView: added tray icon");
		}

		/**
		 * Calls SystemTray.add on the event thread and rethrows its AWTException on the calling
		 * thread; the array carries it out because action() cannot throw checked exceptions.
		 */
		private void trayAddIcon() throws AWTException {
			checkUI(false, "trayAddIcon");
			
			final AWTException[] ex = new AWTException[1];
			invokeUI(new ActionUI() {
				protected void action() {
					try {
						sysTray.add(trayIcon);
					} catch (AWTException awtEx) {
						ex[0] = awtEx;
					}
				}
			});
			if (ex[0] != null) {
				throw ex[0];
			}
		}

		/**
		 * Removes the icon only if this view added it and the runtime still runs. The popup menu's
		 * peer is destroyed on the event thread first, then this thread polls every 50 ms until it
		 * is gone; at the twentieth retry a heap dump is written and logged once, and polling
		 * continues. A message dialog peer is cleared after removal.
		 */
		private void removeTrayIcon() {
			checkUI(false, "removeTrayIcon");
			
			if (iconInTray && ! runtime.isShutdown() && sysTray != null && trayIcon != null) {
				log.debug("TrayView: removing tray icon");
				
				final PopupMenu popupMenu = trayIcon.getPopupMenu();
				
				invokeUI(new ActionUI() {
					protected void action() {
						// destroy menu peer in the UI thread
						if (popupMenu != null) {
							popupMenu.removeNotify();
						}
					}
				});
				
				// wait until the menu peer has been destroyed
				int retries = 0;
				while (popupMenu != null && getMenuComponentPeer(popupMenu) != null) {
					if (retries++ == 20) {
						String fileName = log.writeHeapDump();
						log.error("Unable to dispose popupMenu peer: see " + fileName);
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						log.error("Thread interrupted while waiting to dispose popupMenu peer");
					}
				}
				log.debug("disposed popupMenu peer after " + retries + ((retries == 1) ? " retry" : " retries"));
				
				// The message dialog and its peer are fetched before the icon leaves the tray,
				// while the icon's own peer still exists.
				final JDialog trayIconMessageDialog = getTrayIconMessageDialog(trayIcon);
				log.debug("trayIcon messageDialog is " + trayIconMessageDialog);
				final ComponentPeer messageDialogPeer = (trayIconMessageDialog != null) ? getComponentPeer(trayIconMessageDialog) : null;
				
				invokeUI(new ActionUI() {
					protected void action() {
						sysTray.remove(trayIcon);
						
						if (messageDialogPeer != null) {
							disposePeer(messageDialogPeer);
						}
					}
				});
				
				iconInTray = false;
				decrementTrayCount();
				log.debug("TrayView: removed tray icon");
			}
		}

		/**
		 * Reads the TrayIcon's private peer and, only when its class is the LWAWT CTrayIcon, that
		 * peer's private messageDialog field; any other class, a null peer or a reflection error
		 * gives null.
		 */
		private JDialog getTrayIconMessageDialog(TrayIcon trayIcon) {
			// get peer of trayIcon
			Object peer = null;
			try {
				Field peerField = TrayIcon.class.getDeclaredField("peer");
				peerField.setAccessible(true);
				peer = peerField.get(trayIcon);
				if (peer == null) {
					return null;
				}
				log.debug("got trayIcon peer");
				
				// should be sun.lwawt.macosx.CTrayIcon on mac osx
				Class<?> peerClass = peer.getClass();
				if (! "sun.lwawt.macosx.CTrayIcon".equals(peerClass.getName())) {
					return null;
				}
				log.debug("trayIcon peer class is sun.lwawt.macosx.CTrayIcon");
				
				// get JDialog messageDialog of peer
				Field messageDialogField = peerClass.getDeclaredField("messageDialog");
				messageDialogField.setAccessible(true);
				return (JDialog)messageDialogField.get(peer);
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Does nothing once the runtime is shut down. Otherwise it marks the view disposed, closes
		 * its dialogs and choosers, leaves updateViews, stops log updates, flushes the icon images
		 * and removes the icon; a non-default view then lets checkDefaultTray restore the default
		 * icon if no icon remains.
		 */
		@Override
		public void dispose() {
			checkUI(false, "dispose");
			
			log.debug("TrayView: dispose");
			
			if (runtime.isShutdown()) {
				return;
			}
			
			disposed = true;
			if (aboutDialog != null) {
				aboutDialog.dispose();
			}
			if (updatesDialog != null) {
				updatesDialog.dispose();
			}
			synchronized (TrayControl.this) {
				log.debug("TrayView.dispose: removing update view for " + control.getServerDisplayName());
				updateViews.remove(this);
			}
			if (offerDialog != null) {
				offerDialog.dispose();
			}
			if (newVersionDialog != null) {
				newVersionDialog.dispose();
			}
			disposeLicenseDialog();
			disposePropertiesDialog();
			disposeLogFrame();
			setContentDirChooser(null);
			setLogFileChooser(null);
			
			control.setLogUpdates(false);
			
			// flush any images
			if (iconStarting != null) {
				iconStarting.flush();
			}
			if (iconRunning != null) {
				iconRunning.flush();
			}
			if (iconError != null) {
				iconError.flush();
			}
			if (iconStopped != null) {
				iconStopped.flush();
			}
			if (iconGrey != null) {
				iconGrey.flush();
			}
			if (iconWatchError != null) {
				iconWatchError.flush();
			}
			
			removeTrayIcon();
			
			if (defaultTray != null && defaultTray != this) {
				checkDefaultTray();
			}
		}

		public ServerControl getControl() {
			return control;
		}

		public UpdatesDialog getUpdatesDialog() {
			return updatesDialog;
		}

		public String getNewVersion() {
			return newVersion;
		}

		public String getProgName() {
			return nvProgName;
		}

		public String getProgVersion() {
			return nvProgVersion;
		}
		/** Available log levels */
		private final String[] logLevels = new String[]{"Info","Verbose","Debug","Trace"};

        // Window used to display the log information for this server.
        private JDialog logFrame;

        // Text area displaying log information for this server.
        private JTextArea logTextArea;

        // Locked before changing or reading the contents of textArea.
        private Object textAreaLock = new Object();

        // Logged data. Index of the first logged character that can be accessed, the index of the
        // log start.
        private int logDataStart;

        // Logged data. Index of the next character after the last character accessible through the
        // text area.
        private int logDataDisplayed;

        // Lock that must be held to access the data fields in this section.
        private Object logDataLockSD = new Object();

        /**
         * Index just past the last log character known to exist on the server, raised by updateLog
         * and never lowered here. Together with the other indices: logDataNotified is how far text
         * has been fetched, logDataDisplayed how far it has reached the text area, and
         * logDataScheduled how far fetches are planned.
         */
        private int                 logDataAvailable;

        // Index of the next character after the last character that has been scheduled to be
        // retrieved from the logging components on the server.
        private int logDataScheduled;

        // Index of the next character after the last character that has already been notified.
        private int logDataNotified;

        // Time in milliseconds at which the next retrieval of log data is scheduled. If this is
        // 0, no retrieval is currently scheduled.
        private long nextLogTextAreaUpdate;

        // Time in milliseconds at which the most recent check of the log data has begun.
        private long lastLogTextAreaUpdate;

        // Lock that must be held when accessing data in this section.
        private Object logDataLock = new Object();

        // Currently selected log level.
        private int logLevelIndex;
		/**
		 * Tab positions chosen by showProperties, or -1 for tabs that are not shown; the tabbed
		 * pane and confirmPropertiesTabCloseUI compare the selected index against them.
		 */
		private int propsTabIndex;
		private int serverTabIndex;
		private int advancedTabIndex;
		private int systemTabIndex;
		private int packagesTabIndex;
		private int modulesTabIndex;
		/**
		 * True while checkServerLicense waits on the control; another caller meanwhile gets false
		 * instead of starting a second check.
		 */
		private boolean serverLicenseCheck;

        /**
         * Created on the event thread, tested and cleared by worker threads under this view's
         * monitor, hence volatile.
         */
        private volatile JDialog    propsDialog;

		/**
		 * Swaps the current chooser under this view's monitor and cancels the old one after
		 * releasing it; passing null, as dispose does, just cancels an open chooser.
		 */
		private void setContentDirChooser(JFileChooser chooser) {
			JFileChooser current;
			synchronized (this) {
				current = this.contentDirChooser;
				log.debug("setContentDirChooser: current=" + current
						+ " chooser=" + chooser);
				this.contentDirChooser = chooser;
			}
			// cancel the previous chooser outside the lock
			if (current != null) {
				log.debug("setContentDirChooser: calling cancelSelection");
				current.cancelSelection();
			}
		}

		private void setLogFileChooser(JFileChooser chooser) {
			JFileChooser current;
			synchronized (this) {
				current = logFileChooser;
				log.debug("setLogFileChooser: current=" + current + " chooser="
						+ chooser);
				logFileChooser = chooser;
			}
			if (current != null) {
				log.debug("setLogFileChooser: calling cancelSelection");
				current.cancelSelection();
			}
		}

		/**
		 * Builds the popup menu: server items, extra watch items when trayObserver is set and
		 * launchComp is of the class named in the check, then Exit. For the local control the
		 * server items are disabled. Listeners run on the event thread and hand work to worker
		 * actions, mostly after confirmPropertiesTabCloseUI has dealt with unsaved property edits.
		 */
		private PopupMenu createIconMenuUI() {
			checkUI(true, "createIconMenuUI");
			PopupMenu menu = new PopupMenu();

			menuItemRescan = new MenuItem("Rescan");

			ActionListener rescanListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						log.debug("TrayView: rescan action");
						// Rescan restarts the server with restartScan true or, when checkRelaunch
						// finds installed packages and the user agrees, saves relaunchScan true
						// and relaunches the runtime instead.
						confirmPropertiesTabCloseUI(new Action() {
							@Override
							protected void action() {
								try {
									if (!checkRelaunch()) {
										control.setProperty(
												"lansalor.restartScan",
												"true");
										control.restartServer();
									} else {
										control.saveProperty(
												"lansalor.relaunchScan",
												"true");
										control.getRuntime()
												.relaunchRuntime();
									}

								} catch (RuntimeErrorException re) {
									reportServerError(re);
								}
							}
						});
					} catch (Throwable t) {
						reportFatalExceptionUI(t);
					}
				}
			};

			menuItemRescan.addActionListener(rescanListener);

			menu.add(menuItemRescan);

			MenuItem propertiesItem = new MenuItem("Properties");
			// Properties, Show log and About act on this view's control; the Options submenu below
			// builds the same items for the local control.
			propertiesItem.addActionListener(new PropertiesListener(control,
					this));

			menu.add(propertiesItem);

			MenuItem showLogItem = new MenuItem("Show log");
			showLogItem.addActionListener(new ShowLogListener(control, this));
			menu.add(showLogItem);

			MenuItem aboutItem = new MenuItem("About");
			aboutItem.addActionListener(new AboutListener(control, this));
			menu.add(aboutItem);

			menu.addSeparator();

			menuItemStop = new MenuItem("Stop");
			menuItemStop.addActionListener(new StopListener(control, this));
			menu.add(menuItemStop);

			menuItemRestart = new MenuItem("Restart");
			ActionListener restartListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						log.debug("TrayView: restart action");
						// The Restart item's label selects the behaviour: after showFailure
						// relabels it to Relaunch, it relaunches the runtime without setting a
						// scan property or asking about packages.
						if ("Restart".equals(menuItemRestart.getLabel())) {
							log.debug("TrayView: restart selected");
							confirmPropertiesTabCloseUI(new Action() {
								@Override
								protected void action() {
									try {
										if (!checkRelaunch()) {
											log.debug("TrayView: calling restartServer");
											control.setProperty(
													"lansalor.restartScan",
													"false");
											control.restartServer();
										} else {
											log.debug("TrayView: calling relaunchRuntime");
											control.saveProperty(
													"lansalor.relaunchScan",
													"false");
											control.getRuntime()
													.relaunchRuntime();
										}
									} catch (RuntimeErrorException re) {
										reportServerError(re);
									}
								}
							});
						} else if ("Relaunch".equals(menuItemRestart
								.getLabel())) {
							log.debug("TrayView: relaunch selected");
							confirmPropertiesTabCloseUI(new Action() {
								@Override
								protected void action() {
									try {
										log.debug("TrayView: calling relaunchRuntime");
										control.getRuntime().relaunchRuntime();
									} catch (RuntimeErrorException re) {
										reportServerError(re);
									}
								}
							});
						}
					} catch (Throwable t) {
						reportFatalExceptionUI(t);
					}
				}
			};
			menuItemRestart.addActionListener(restartListener);
			menu.add(menuItemRestart);
			MenuItem closeItem = null;
			// extra items when launched as the watch component
			if (trayObserver != null
					&& "com.lansalor.watch.MinimWatch".equals(launchComp
							.getClass().getName())) {
				// Close shuts down this server through its control after any unsaved property
				// edits are dealt with.
				closeItem = new MenuItem("Close");
				closeItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							log.debug("TrayView: close action");
							confirmPropertiesTabCloseUI(new Action() {
								@Override
								protected void action() {
									try {
										control.closeServer();
									} catch (RuntimeErrorException re) {
										reportServerError(re);
									}
								}
							});
						} catch (Throwable t) {
							reportFatalExceptionUI(t);
						}
					}
				});
				menu.add(closeItem);
				menu.addSeparator();
				PopupMenu lansaLorSubmenu = new PopupMenu("Options");
				MenuItem properties2Item = new MenuItem("Properties (watch)");
				properties2Item.addActionListener(new PropertiesListener(
						localControl, this));
				lansaLorSubmenu.add(properties2Item);
				MenuItem showLog2Item = new MenuItem("Show log (watch)");
				showLog2Item.addActionListener(new ShowLogListener(
						localControl, this));
				lansaLorSubmenu.add(showLog2Item);

				MenuItem about2Item = new MenuItem("About (watch)");
				about2Item.addActionListener(new AboutListener(localControl,
						this));
				lansaLorSubmenu.add(about2Item);

				menu.add(lansaLorSubmenu);

				menuItemRefresh = new MenuItem("Refresh");
				ActionListener refreshListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						log.debug("TrayView: refresh action");
						// Refresh asks the observer to rescan while trayObserver is set; after
						// showFailure relabels it to Relaunch, it relaunches the runtime instead.
						if ("Refresh".equals(menuItemRefresh.getLabel())
								&& trayObserver != null) {
							log.debug("TrayView: refresh selected");
							runAsync(new Action() {
								protected void action() {
									log.debug("TrayView: calling trayObserver.refresh");
									trayObserver.refresh();
								}
							});
						} else if ("Relaunch".equals(menuItemRefresh
								.getLabel())) {
							log.debug("TrayView: relaunch selected");
							runAsync(new Action() {
								protected void action() {
									log.debug("TrayView: calling runtime.relaunchRuntime");
									runtime.relaunchRuntime();
								}
							});
						}
					}
				};
				menuItemRefresh.addActionListener(refreshListener);
				menu.add(menuItemRefresh);
			}

			MenuItem exitItem = new MenuItem("Exit");
			// When launchComp is of the class named in the check, Exit closes this server through
			// its control; otherwise it stops the whole runtime.
			if (trayObserver != null
					&& "com.lansalor.ServerWatch".equals(launchComp
							.getClass().getName())) {
				exitItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							log.debug("TrayView: ServerWatch exit action");
							confirmPropertiesTabCloseUI(new Action() {
								@Override
								protected void action() {
									try {
										control.closeServer();
									} catch (RuntimeErrorException re) {
										reportServerError(re);
									}
								}
							});
						} catch (Throwable t) {
							reportFatalExceptionUI(t);
						}
					}
				});
			} else {
				exitItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							log.debug("TrayView: exit action");
							// This ActionUI is run directly by confirmPropertiesTabCloseUI on the
							// event thread, and it then hands stopRuntime to a worker thread.
							confirmPropertiesTabCloseUI(new ActionUI() {
								@Override
								protected void action() {
									runAsync(new Action() {
										@Override
										protected void action() {
											runtime.stopRuntime();
										}
									});
								}
							});
						} catch (Throwable t) {
							reportFatalExceptionUI(t);
						}
					}
				});
			}
			menu.add(exitItem);

			// For the local control's view only Exit, and in watch mode the Options submenu and
			// Refresh, stay enabled.
			if (control == localControl) {
				menuItemRescan.setEnabled(false);
				propertiesItem.setEnabled(false);
				showLogItem.setEnabled(false);
				aboutItem.setEnabled(false);
				menuItemStop.setEnabled(false);
				menuItemRestart.setEnabled(false);
				if (closeItem != null) {
					closeItem.setEnabled(false);
				}

			}
			return menu;
		}

		/**
		 * True only when isRelaunchNeeded finds a pending Installed package and the user clicks
		 * OK; the result starts at -1, so any other answer gives false.
		 */
		private boolean checkRelaunch() {
			checkUI(false, "checkRelaunch");
			if (!isRelaunchNeeded()) {
				return false;
			}
			final String serverName = control.getServerDisplayName();
			final int[] result = new int[1];
			result[0] = -1;
			invokeUI(new ActionUI() {
				@Override
				protected void action() {
					result[0] = showConfirmDialog(null,
							"New packages have been installed. Relaunch "
									+ serverName + " now to activate these packages?",
							"Confirm " + serverName + " Relaunch",
							JOptionPane.OK_CANCEL_OPTION);
				}
			});
			return result[0] == JOptionPane.OK_OPTION;
		}

		/**
		 * The state methods below share a pattern: log the message unless console logging is on
		 * and, while the runtime runs, set the icon image, then show a balloon message, skipped on
		 * Mac OS X, and the tooltip on the event thread.
		 */
		public void showStarting(final String message) {
			checkUI(false, "showStarting");
			if (!consoleLogging) {
				log.info(message);
			}
			if (!runtime.isShutdown()) {
				showTrayIcon(iconStarting);
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						if (!isMacOSX()) {
							log.debug("TrayView: displaying tray icon message: "
									+ message);
							trayIcon.displayMessage(programName, message,
									TrayIcon.MessageType.NONE);
						}
						log.debug("TrayView: displaying tray icon tooltip: "
								+ message);
						trayIcon.setToolTip(message);
					}
				});
			}
		}

		public void showRunning(final String message) {
			checkUI(false, "showRunning");
			if (!consoleLogging) {
				log.info(message);
			}
			if (!runtime.isShutdown()) {
				showTrayIcon(iconRunning);

				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						if (!isMacOSX()) {
							log.debug("TrayView: displaying tray icon message: "
									+ message);
							trayIcon.displayMessage(programName, message,
									TrayIcon.MessageType.NONE);
						}
						log.debug("TrayView: displaying tray icon tooltip: "
								+ message);
						trayIcon.setToolTip(message);
					}
				});

				// Entering the running state starts the update-offer check in observer mode and,
				// in either mode, the control's new-version check.
				if (trayObserver != null) {
					checkUpdates();
				}
				control.checkNewVersion();
			}
		}

		public void showStopping(final String message) {
			checkUI(false, "showStopping");
			if (!consoleLogging) {
				log.info(message);
			}
			if (!runtime.isShutdown()) {
				// The stopping state reuses the starting image, so only the tooltip tells starting
				// and stopping apart.
				showTrayIcon(iconStarting);

				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						if (!isMacOSX()) {
							log.debug("TrayView: displaying tray icon message: "
									+ message);
							trayIcon.displayMessage(programName, message,
									TrayIcon.MessageType.NONE);
						}
						log.debug("TrayView: displaying tray icon tooltip: "
								+ message);
						trayIcon.setToolTip(message);
					}
				});
			}
		}

		public void showStopped(final String message) {
			checkUI(false, "showStopped");
			if (!consoleLogging) {
				log.info(message);
			}
			if (!runtime.isShutdown()) {
				showTrayIcon(iconStopped);

				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						if (!isMacOSX()) {
							log.debug("TrayView: displaying tray icon message: "
									+ message);
							trayIcon.displayMessage(programName, message,
									TrayIcon.MessageType.NONE);
						}
						log.debug("TrayView: displaying tray icon tooltip: "
								+ message);
						trayIcon.setToolTip(message);
					}
				});
			}
		}

		/**
		 * Restarting and closing keep the current icon and change only the balloon message and
		 * tooltip.
		 */
		public void showRestarting(final String message) {
			checkUI(false, "showRestarting");
			if (!consoleLogging) {
				log.info(message);
			}
			if (!runtime.isShutdown()) {
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						if (!isMacOSX()) {
							log.debug("TrayView: displaying tray icon message: "
									+ message);
							trayIcon.displayMessage(programName, message,
									TrayIcon.MessageType.NONE);
						}
						log.debug("TrayView: displaying tray icon tooltip: "
								+ message);
						trayIcon.setToolTip(message);
					}
				});
			}
		}

		public void showClosing(final String message) {
			checkUI(false, "showClosing");
			if (!consoleLogging) {
				log.info(message);
			}
			if (!runtime.isShutdown()) {
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						if (!isMacOSX()) {
							log.debug("TrayView: displaying tray icon message: "
									+ message);
							trayIcon.displayMessage(programName, message,
									TrayIcon.MessageType.NONE);
						}
						log.debug("TrayView: displaying tray icon tooltip: "
								+ message);
						trayIcon.setToolTip(message);
					}
				});
			}
		}

		/**
		 * Exiting also keeps the icon and returns early once the runtime has shut down.
		 */
		public void showExiting(final String message) {
			checkUI(false, "showExiting");
			
			if (!consoleLogging) {
				log.info(message);
			}

			if (runtime.isShutdown()) {
				return;
			}

			invokeUI(new ActionUI() {
				protected void action() {
					if (!isMacOSX()) {
						log.debug("TrayView: displaying tray icon message: " + message);
						trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
					}
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});
		}

		/**
		 * Errors use the error image, or the watch-error image for the default view in observer
		 * mode, and an ERROR balloon that is shown on Mac OS X too.
		 */
		public void showError(final String message) {
			checkUI(false, "showError");

			if (runtime.isShutdown()) {
				return;
			}

			if (this == defaultTray && trayObserver != null) {
				showTrayIcon(iconWatchError);
			} else {
				showTrayIcon(iconError);
			}

			invokeUI(new ActionUI() {
				protected void action() {
					log.debug("TrayView: displaying tray icon message: " + message);
					trayIcon.displayMessage(programName, message, TrayIcon.MessageType.ERROR);
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});
		}

		/**
		 * Also changes the menu: the default observer view's Refresh becomes Relaunch; any other
		 * view loses Rescan and Stop and its Restart becomes Relaunch, so the restart listener
		 * relaunches the runtime.
		 */
		public void showFailure(final String message) {
			checkUI(false, "showFailure");

			if (runtime.isShutdown()) {
				return;
			}

			if (this == defaultTray && trayObserver != null) {
				showTrayIcon(iconWatchError);
			} else {
				showTrayIcon(iconError);
			}

			invokeUI(new ActionUI() {
				protected void action() {
					log.debug("TrayView: showFailure action");
					if (TrayView.this == defaultTray && trayObserver != null) {
						if (menuItemRefresh != null) {
							menuItemRefresh.setLabel("Relaunch");
						}
					} else {
						if (menuItemRescan != null && menuItemRescan.isEnabled()) {
							menuItemRescan.setEnabled(false);
						}

						if (menuItemStop != null && menuItemStop.isEnabled()) {
							menuItemStop.setEnabled(false);
						}

						if (menuItemRestart != null && menuItemRestart.isEnabled()) {
							menuItemRestart.setLabel("Relaunch");
						}
					}

					log.debug("TrayView: displaying tray icon message: " + message);
					trayIcon.displayMessage(programName, message, TrayIcon.MessageType.ERROR);
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});
		}

		public void infoMessage(String message) {
			log.info(message);
		}

		/**
		 * Lets one license check run at a time per view: the flag is set and cleared under the
		 * view's monitor, while the control call runs outside it. A concurrent caller gets false,
		 * so its dialog is not shown.
		 */
		private boolean checkServerLicense() {
			synchronized (this) {
				if (serverLicenseCheck) {
					return false;
				}
				serverLicenseCheck = true;
			}

			boolean licensed = control.checkServerLicense();

			synchronized (this) {
				serverLicenseCheck = false;
			}

			return licensed;
		}

		/**
		 * Shows the about dialog only while the runtime runs and the server license check passes.
		 */
		public void showAboutInformation(String serverName, ArrayList<String> aboutLines,
				String hostAndPort) {
			checkUI(false, "showAboutInformation");

			if (runtime.isShutdown()) {
				return;
			}

			if (!checkServerLicense()) {
				return;
			}

			aboutDialog.show(serverName, aboutLines, hostAndPort);
			log.debug("TrayView: returning from showAboutInformation method");
		}

		/**
		 * Gathers property names and values on this worker thread, then builds the dialog on the
		 * event thread. Empty propNames means built-in defaults. Without advanced names, the
		 * single Properties tab drops .logLevel; with them, undotted names go to Advanced, dotted
		 * names other than .logLevel to System, and the plain names to Server.
		 */
		public void showProperties(final String serverName, final String serverCompName) {
			checkUI(false, "showProperties");

			final String[] defaultProps =
					new String[] { "albumSortTags", "alphaGroup", "contentDir", "displayName",
							"indexTags", "listViewAlbums", "tagOptions", "transcode" };

			final String[] defaultAdvancedProps =
					new String[] { "delayStart", "http.persistent", "http.port", ".logFile",
							"mergeFolderAlbums", "ohnet.port", "ohnet.subnet", "showExtras",
							"tagUpdates", "upnpComposer", "writeAllTags", "writeTagChanges" };

			if (!checkServerLicense()) {
				return;
			}

			String[] tempProps;
			String[] advancedProps;
			String[] systemProps;
			log.debug("TrayControl: getting property names for component " + serverCompName);

			String propNamesText;
			String advancedPropNamesText;
			try {
				propNamesText = control.getRuntime().getProperty(serverCompName, "propNames");
				advancedPropNamesText = control.getRuntime().getProperty(serverCompName, "advancedPropNames");
			} catch (RuntimeErrorException e) {
				reportServerError(e);
				return;
			}

			// Example: propNames "contentDir,displayName" yields two names; an empty value falls
			// back to the eight defaults listed above.
			String[] propNames = "".equals(propNamesText) ? defaultProps : parseNameList(propNamesText);
			String[] advancedPropNames =
					"".equals(propNamesText)
							? defaultAdvancedProps
							: parseNameList(advancedPropNamesText);

			// .logLevel is removed by copying around it: names [a, .logLevel, b] give [a, b]. The
			// search loop ends by setting i past the end once it finds the name.
			if (advancedPropNames.length <= 0) {
				int logLevelIndex = -1;
				for (int i = 0; i < propNames.length; i++) {
					if (".logLevel".equals(propNames[i])) {
						logLevelIndex = i;
						i = propNames.length;
					}
				}

				if (logLevelIndex < 0) {
					tempProps = propNames;
				} else {
					tempProps = new String[propNames.length - 1];
					if (logLevelIndex > 0) {
						System.arraycopy(propNames, 0, tempProps, 0, logLevelIndex);
					}
					if (logLevelIndex < propNames.length - 1) {
						System.arraycopy(propNames, logLevelIndex + 1, tempProps, logLevelIndex,
								propNames.length - 1 - logLevelIndex);
					}
				}

				advancedProps = new String[] {};
				systemProps = new String[] {};
			} else {
				ArrayList<String> advancedPropsList = new ArrayList<String>();
				ArrayList<String> systemPropsList = new ArrayList<String>();

				// Example: advanced names http.port, .logFile, tagUpdates and .logLevel put
				// tagUpdates into Advanced and http.port and .logFile into System, and drop
				// .logLevel.
				for (int i = 0; i < advancedPropNames.length; i++) {
					String name = advancedPropNames[i];
					if (name.indexOf('.') == -1) {
						advancedPropsList.add(name);
					} else if (!".logLevel".equals(name)) {
						systemPropsList.add(name);
					}
				}

				advancedProps =
						advancedPropsList.toArray(new String[advancedPropsList.size()]);
				systemProps = systemPropsList.toArray(new String[systemPropsList.size()]);

				tempProps = propNames;
			}

			final String[] props = tempProps;

			// Two layouts: Server, Advanced, System, Packages, Modules at 0 to 4, or Properties,
			// Packages, Modules at 0 to 2. numTabs equals packagesTabIndex taken before the
			// version check, so it counts only the property tabs.
			if (advancedProps.length > 0) {
				propsTabIndex = -1;
				serverTabIndex = 0;
				advancedTabIndex = 1;
				systemTabIndex = 2;
				packagesTabIndex = 3;
				modulesTabIndex = 4;
			} else {
				propsTabIndex = 0;
				serverTabIndex = -1;
				advancedTabIndex = -1;
				systemTabIndex = -1;
				packagesTabIndex = 1;
				modulesTabIndex = 2;
			}

			final int numTabs = packagesTabIndex;

			// A runtime version before 0.6 gets no Packages or Modules tab.
			if (context.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
				packagesTabIndex = -1;
				modulesTabIndex = -1;
			}
			
			if (runtime.isShutdown()) {
				return;
			}

			// An existing dialog is only brought to the front; otherwise a new shell is created
			// and the refresh actions of any earlier dialog are dropped.
			if (!showPropertiesDialog()) {
				createPropertiesDialog(serverName);
				refreshPackagesPanel = null;
				refreshModulesPanel = null;

				final String[] propValues;
				final String[] advancedPropValues;
				final String[] systemPropValues;

				try {
					// Values are fetched only for tabs that exist; a server error reports and
					// returns before anything is shown.
					propValues =
							propsTabIndex < 0 && serverTabIndex < 0 ? null
									: getPropertyValues(props, serverCompName);
					advancedPropValues =
							advancedTabIndex < 0 ? null : getPropertyValues(advancedProps,
									serverCompName);
					systemPropValues =
							systemTabIndex < 0 ? null : getPropertyValues(systemProps,
									serverCompName);
				} catch (RuntimeErrorException e) {
					reportServerError(e);
					return;
				}

				if (isMacOSX()) {
					activateMacOSX();
				}

				invokeUI(new ActionUI() {
					protected void action() {
						doShowPropertiesUI(serverName, serverCompName, numTabs, props,
								advancedProps, systemProps, propValues, advancedPropValues,
								systemPropValues);
					}
				});

				control.checkNewVersion();
			}

			log.debug("TrayView: returning from showProperties method");
		}

		/**
		 * Example: .logFile reads runtime property logFile with a null component, http.port reads
		 * port from component http, and contentDir reads from serverCompName. Null values become
		 * empty strings and every value is trimmed.
		 */
		private String[] getPropertyValues(String[] propNames, String serverCompName) throws
		                                                       RuntimeErrorException {
			checkUI(false, "getPropertyValues");

			String[] values = new String[propNames.length];

			for (int i = 0; i < propNames.length; i++) {
				String compName = serverCompName;
				String name = propNames[i];
				boolean bool = true;

				// a leading '.' names a runtime property, a "component." prefix names another component
				if (name.charAt(0) == '.') {
					compName = null;
					name = name.substring(1);
				} else {
					int index = name.indexOf('.');
					if (index > 0) {
						compName = name.substring(0, index);
						name = name.substring(index + 1);
					}
				}

				if (bool) {
					String value = control.getRuntime().getProperty(compName, name);
					if (value == null) {
						value = "";
					}
					values[i] = value.trim();
				}
			}

			return values;
		}

		/**
		 * Fills the empty dialog created by createPropertiesDialog with one tab per non-negative
		 * tab index, packs it and shows it centred on the screen.
		 */
		private void doShowPropertiesUI(final String serverName, String serverCompName,
				int numTabs, String[] props, String[] advancedProps, String[] systemProps,
				String[] propValues, String[] advancedPropValues, String[] systemPropValues) {
			checkUI(true, "doShowPropertiesUI");

			JTabbedPane tabbedPane = new JTabbedPane() {
				// Tab changes go through confirmPropertiesTabCloseUI, so leaving a tab with
				// unsaved edits asks first; the actual switch, the title change and the refresh of
				// Packages or Modules happen only in the confirmed action.
				public void setSelectedIndex(final int index) {
					int selectedIndex = getSelectedIndex();
					if (index == selectedIndex) {
						return;
					}

					confirmPropertiesTabCloseUI(new ActionUI() {
						protected void action() {
							superSetSelectedIndex(index);

							String suffix;
							if (index == propsTabIndex) {
								suffix = " Properties";
							} else if (index == serverTabIndex) {
								suffix = " Server Properties";
							} else if (index == advancedTabIndex) {
								suffix = " Advanced Properties";
							} else if (index == systemTabIndex) {
								suffix = " System Properties";
							} else if (index == packagesTabIndex) {
								suffix = " Packages";
							} else if (index == modulesTabIndex) {
								suffix = " Modules";
							} else {
								suffix = "";
							}

							propsDialog.setTitle(serverName + suffix);

							if (index == packagesTabIndex) {
								if (refreshPackagesPanel != null) {
									refreshPackagesPanel.setStatus("Updating list of available packages....");
									runAsync(refreshPackagesPanel);
								}
							} else if (index == modulesTabIndex) {
								if (refreshModulesPanel != null) {
									runAsync(refreshModulesPanel);
								}
							}
						}
					});
				}

				// Gives the anonymous confirmation action access to the real
				// JTabbedPane.setSelectedIndex, bypassing the override above.
				public void superSetSelectedIndex(int tabIndex) {
					super.setSelectedIndex(tabIndex);
				}
			};

			propsDialog.add(tabbedPane);

			JLabel tabLabel;
			// panelInfo has numTabs slots, so the Packages and Modules tabs, whose indices are at
			// least numTabs, never get entries there.
			panelInfo = new PropertiesPanelInfo[numTabs];

			if (propsTabIndex >= 0) {
				JPanel panel1 = new JPanel(false);
				panelInfo[propsTabIndex] =
						initPropsPanelUI(panel1, serverCompName, props, propValues);

				tabbedPane.addTab("Properties", panel1);
				tabLabel = new JLabel("Properties ");
				tabLabel.setFont(font);
				tabbedPane.setTabComponentAt(propsTabIndex, tabLabel);
			}

			if (serverTabIndex >= 0) {
				JPanel panel1 = new JPanel(false);
				panelInfo[serverTabIndex] =
						initPropsPanelUI(panel1, serverCompName, props, propValues);

				tabbedPane.addTab("Server", panel1);
				tabLabel = new JLabel(" Server ");
				tabLabel.setFont(font);
				tabbedPane.setTabComponentAt(serverTabIndex, tabLabel);
			}

			if (advancedTabIndex >= 0) {
				JPanel panel2 = new JPanel(false);
				panelInfo[advancedTabIndex] =
						initPropsPanelUI(panel2, serverCompName, advancedProps,
								advancedPropValues);

				tabbedPane.addTab("Advanced", panel2);
				tabLabel = new JLabel("Advanced ");
				tabLabel.setFont(font);
				tabbedPane.setTabComponentAt(advancedTabIndex, tabLabel);
			}

			if (systemTabIndex >= 0) {
				JPanel panel3 = new JPanel(false);
				panelInfo[systemTabIndex] =
						initPropsPanelUI(panel3, serverCompName, systemProps, systemPropValues);

				tabbedPane.addTab("System", panel3);
				tabLabel = new JLabel(" System ");
				tabLabel.setFont(font);
				tabbedPane.setTabComponentAt(systemTabIndex, tabLabel);
			}

			if (packagesTabIndex >= 0) {
				panel4 = new JPanel(false);
				initPackagesPanelUI(panel4, serverName);

				tabbedPane.addTab("Packages", panel4);
				tabLabel = new JLabel("Packages ");
				tabLabel.setFont(font);
				tabbedPane.setTabComponentAt(packagesTabIndex, tabLabel);
			}

			if (modulesTabIndex >= 0) {
				panel5 = new JPanel(false);
				initModulesPanelUI(panel5, serverName);

				tabbedPane.addTab("Modules", panel5);
				tabLabel = new JLabel("Modules ");
				tabLabel.setFont(font);
				tabbedPane.setTabComponentAt(modulesTabIndex, tabLabel);
			}

			// Packing happens before the dialog is visible, so packPropertiesDialogUI uses its
			// first-display branch for the wrapped help boxes.
			packPropertiesDialogUI();
			
			propsDialog.setLocationRelativeTo(null);
			propsDialog.setVisible(true);
			propsDialog.toFront();
			
			log.debug("TrayView: returning from doShowPropertiesUI method");
		}

		/**
		 * Opens the log window or raises the existing one. It reads the runtime's log level,
		 * builds the window on the event thread, resets the display indices to the server's log
		 * start, loads the first text with updateLog, and only then enables Clear and Save and
		 * turns on log update events.
		 */
		public void showLog(String serverName, final int logDataLength) {
			checkUI(false, "showLog");

			if (runtime.isShutdown()) {
				return;
			}

			if (!checkServerLicense()) {
				return;
			}

			if (showLogFrame()) {
				log.debug("TrayView: returning from showLog method");
				return;
			}

			String logLevel;
			try {
				logLevel = control.getRuntime().getProperty(null, "logLevel");
			} catch (RuntimeErrorException e) {
				reportServerError(e);
				return;
			}

			int i;

			// An unknown level leaves i equal to the array length; the combo box then starts at
			// Info and the window shows the message in red.
			for (i = 0; i < logLevels.length; i++) {
				if (logLevels[i].toLowerCase().equals(logLevel)) {
					break;
				}
			}

			log.debug("Remote runtime log level: " + logLevel);

			final String message;
			if (i == logLevels.length) {
				message = "Unexpected logLevel property value: " + logLevel;
				logLevelIndex = 0;
			} else {
				message = null;
				logLevelIndex = i;
			}

			createLogFrame(serverName + " Log");

			if (isMacOSX()) {
				activateMacOSX();
			}

			final ActionUI[] enableButtons = new ActionUI[1];
			final JTextArea[] initialTextArea = new JTextArea[1];

			invokeUI(new ActionUI() {
				protected void action() {
					doShowLogUI(logLevels, enableButtons, initialTextArea, message);
				}
			});

			ActionUI ui = enableButtons[0];
			JTextArea area = initialTextArea[0];

			int logStart = control.getRuntime().getLogStart();

			// Locks are always taken in this order, logDataLockSD then logDataLock, as in
			// TextAreaUpdates and disposeLogFrame.
			synchronized (logDataLockSD) {
				synchronized (logDataLock) {
					logTextArea = area;

					// Display starts at the later of the server's log start and a start already
					// moved forward by Clear, and all three progress indices restart from there.
					if (logStart > logDataStart) {
						logDataStart = logStart;
					}

					logDataScheduled = logDataStart;
					logDataNotified = logDataStart;
					logDataDisplayed = logDataStart;
				}
			}

			updateLog(logDataLength);

			invokeUI(ui);
			control.setLogUpdates(true);
			control.checkNewVersion();

			log.debug("TrayView: returning from showLog method");
		}

        // Enables the Clear and Save buttons of the log window.
        private class EnableLogButtons extends ActionUI {
            private JButton clearButton;
            private JButton saveButton;
            
            // Full constructor. Parameter clearButton and saveButton are the Swing components to
            // enable.
            public EnableLogButtons(JButton clearButton, JButton saveButton) {
                this.clearButton = clearButton;
                this.saveButton = saveButton;
            }
            
            // Enable the buttons to facilitate user interaction.
            protected void action() {
                clearButton.setEnabled(true);
                saveButton.setEnabled(true);
            }
        }

        // Final creation of log dialog, runs within user interface thread.
        // Parameter actionUIs is an array with a single element after return of this method; the
        // single element is the action that enables the buttons (clearButton and saveButton).
        // Parameter textAreas is an array with a single element after return of this method; the
        // single element is the text area holding the log data.
        // Parameter message is a message to be displayed below the log data (in red), or null.
        private void doShowLogUI(
                String[] logLevels, ActionUI[] actionUIs, JTextArea[] textAreas, String message) {
            checkUI(true, "doShowLogUI");
            
            // Add the text area.
            logFrame.setLayout(new BorderLayout());
            JPanel logPanel = new JPanel(new GridLayout(0, 1));
            logFrame.add(logPanel, BorderLayout.CENTER);
            // The local name shadows the field; showLog assigns the field from textAreas after
            // this method returns.
            final JTextArea logTextArea = new JTextArea(new PlainDocumentNoBidi(), null, 25, 50);
            logTextArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
            logTextArea.setEditable(false);
            JScrollPane scroll = new JScrollPane(logTextArea);
            logPanel.add(scroll);
            
            // Add message, level selection and buttons to manipulate the log text area.
            JPanel bottomPanel = new JPanel(new BorderLayout());
            bottomPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            logFrame.add(bottomPanel, BorderLayout.SOUTH);
            final JLabel logMessage = new JLabel("", JLabel.CENTER);
            logMessage.setFont(font);
            logMessage.setForeground(Color.RED);
            if (message != null)
                logMessage.setText(message);
            bottomPanel.add(logMessage, BorderLayout.CENTER);
            
            // Log level selection.
            JPanel rightLevelPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
            bottomPanel.add(rightLevelPanel, BorderLayout.WEST);
            JLabel logLevelLabel = new JLabel("Logging level:");
            logLevelLabel.setFont(font);
            rightLevelPanel.add(logLevelLabel);
            levelSelection = new JComboBox<Object>(logLevels);
            levelSelection.setFont(font);
            levelSelection.setSelectedIndex(logLevelIndex);
            ActionListener listen = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        logMessage.setText("");
                        int newLogLevelIndex = levelSelection.getSelectedIndex();
                        // Only a real change is sent. The saved level becomes logLevelIndex only
                        // when the runtime returns an empty error string; otherwise the combo box
                        // is set back and the error shown.
                        if (newLogLevelIndex != logLevelIndex) {
                            final String newLogLevel = logLevels[newLogLevelIndex].toLowerCase();
                            log.debug("User changed log level: " + newLogLevel);
                            runAsync(new Action() {
                                protected void action() {
                                    String error;
                                    try {
                                        error = control.getRuntime().saveProperty(
                                            null, "logLevel", newLogLevel);
                                    } catch (RuntimeErrorException e) {
                                        reportServerError(e);
                                        return;
                                    }
                                    if ("".equals(error)) {
                                        logLevelIndex = newLogLevelIndex;
                                    } else {
                                        final String errorMsg = error;
                                        invokeUI(new ActionUI() {
                                            protected void action() {
                                                logMessage.setText(errorMsg);
                                                levelSelection.setSelectedIndex(logLevelIndex);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } catch (Throwable eee) {
                        reportFatalExceptionUI(eee);
                    }
                }
            };
            levelSelection.addActionListener(listen);
            rightLevelPanel.add(levelSelection);
            
            // Clear and Save buttons.
            JPanel leftButtonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 0));
            bottomPanel.add(leftButtonPanel, BorderLayout.EAST);
            JButton clearButton = new JButton("Clear");
            clearButton.setEnabled(false);
            clearButton.setFont(font);
            clearButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Clear moves the display start to what has been displayed, empties the
                        // text area and sends the new log start to the runtime on a worker thread;
                        // nothing happens when nothing is displayed past the start.
                        synchronized (logDataLockSD) {
                            if (logDataStart < logDataDisplayed) {
                                logDataStart = logDataDisplayed;
                                synchronized (textAreaLock) {
                                    if (TrayView.this.logTextArea != null)
                                        TrayView.this.logTextArea.setText("");
                                }
                                runAsync(new Action() {
                                    protected void action() {
                                        control.getRuntime().setLogStart(logDataStart);
                                    }
                                });
                            }
                        }
                    } catch (Throwable eee) {
                        reportFatalExceptionUI(eee);
                    }
                }
            });
            leftButtonPanel.add(clearButton);
            JButton saveButton = new JButton("Save as...");
            saveButton.setEnabled(false);
            saveButton.setFont(font);
            saveButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        logMessage.setText("");
                        // The file is chosen on the event thread and written on a worker thread; a
                        // non-empty error string is shown in red, an empty one means success.
                        final File logFile = getSaveLogFile();
                        if (logFile != null) {
                            runAsync(new Action() {
                                protected void action() {
                                    final String error = writeLogFile(logFile);
                                    if (!"".equals(error)) {
                                        invokeUI(new ActionUI() {
                                            protected void action() {
                                                logMessage.setText(error);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } catch (Throwable eee) {
                        reportFatalExceptionUI(eee);
                    }
                }
            });
            leftButtonPanel.add(saveButton);
            
            logFrame.pack();
            logFrame.setLocationRelativeTo(null);
            logFrame.setVisible(true);
            logFrame.toFront();
            // The buttons stay disabled until showLog runs this action after the initial log text
            // has been loaded.
            actionUIs[0] = new EnableLogButtons(clearButton, saveButton);
            textAreas[0] = logTextArea;
        }

        /**
         * Returns true only if the user picks Accept, index 0. Text containing a newline is shown
         * as plain text, anything else as HTML.
         */
        public boolean approvePackageLicense(final String title, final String licenseText) {
            checkUI(false, "approvePackageLicense");
            if (runtime.isShutdown())
                return false;
            final int[] result = new int[1];
            invokeUI(new ActionUI() {
                protected void action() {
                    if (licenseText.indexOf('\n') >= 0)
                        approveTextLicenseUI(title, licenseText, result);
                    else
                        approveHTMLLicenseUI(title, licenseText, result);
                }
            });
            return result[0] == 0;
        }

        // Asks the user whether a plain text license should be accepted. Stores the selected
        // option in result[0]: 0 for Accept, 1 for Decline.
        private void approveTextLicenseUI(String title, String licenseText, int[] result) {
            checkUI(true, "approveTextLicenseUI");
            
            JPanel panel = new JPanel(false);
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            
            panel.add(leftLabelBoxUI(
                "Please review the license terms and click Accept or Decline:", 5, 5));
            
            panel.add(Box.createVerticalStrut(5));
            
            JTextArea licenseTextArea = new JTextArea(22, 44);
            licenseTextArea.setFont(font);
            licenseTextArea.setEditable(false);
            licenseTextArea.setWrapStyleWord(true);
            licenseTextArea.setLineWrap(true);
            JScrollPane scroll = new JScrollPane(licenseTextArea);
            Box scrollBox = new Box(BoxLayout.X_AXIS);
            scrollBox.add(Box.createHorizontalStrut(5));
            scrollBox.add(scroll);
            scrollBox.add(Box.createHorizontalStrut(5));
            panel.add(scrollBox);
            
            panel.add(Box.createVerticalStrut(5));
            licenseTextArea.setText(licenseText);
            licenseTextArea.setCaretPosition(0);
            
            String[] options = {"Accept", "Decline"};
            // Decline is passed as the initial value, so it has the initial focus.
            OptionDialog pane = new OptionDialog(
                null, panel, "Approve " + title + " License", -1, -1, null, options, options[1]);
            if (licenseDialog != null)
                log.error("approveTextLicenseUI: license dialog already exists");
            // licenseDialog lets disposeLicenseDialog close the dialog from another thread while
            // show blocks; it is cleared when show returns.
            licenseDialog = pane;
            result[0] = pane.show();
            licenseDialog = null;
        }

        public boolean serverLicenseCheck() {
            checkUI(false, "serverLicenseCheck");
            // False for the local control's view and true for any other view.
            return control != localControl;
        }

        // Asks the user whether a license in HTML format should be accepted. Stores the selected
        // option in result[0]: 0 for Accept, 1 for Decline.
        private void approveHTMLLicenseUI(String title, String licenseText, int[] result) {
            checkUI(true, "approveHTMLLicenseUI");
            
            JPanel panel = new JPanel(false);
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            
            panel.add(leftLabelBoxUI(
                "Please review the license terms and click Accept or Decline:", 5, 5));
            
            panel.add(Box.createVerticalStrut(10));
            
            JEditorPane licenseTextPane = new JEditorPane();
            licenseTextPane.setEditorKit(new HTMLEditorKit());
            licenseTextPane.setEditable(false);
            JScrollPane scroll = new JScrollPane(licenseTextPane);
            // The style sheet takes the font family and point size from the shared font so the
            // HTML text matches the other labels.
            String css = "body { font-family: " + font.getFamily() + "; " +
                "font-size: " + font.getSize() + "pt; }";
            StyleSheet ss =
                ((HTMLDocument) licenseTextPane.getDocument()).getStyleSheet();
            ss.addRule(css);
            ss.addRule("a { text-decoration: none; color: blue }");
            ss.addRule("p { margin-top: 6px; margin-bottom: 0px }");
            ss.addRule("ol { padding-left: 6px; margin-left: 6px; margin-top: 0px }");
            ss.addRule("li { margin-top: 6px }");
            // An activated link opens in the desktop browser when the Desktop API is supported;
            // failures are ignored.
            licenseTextPane.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED &&
                        Desktop.isDesktopSupported())
                    {
                        try {
                            Desktop desktop = Desktop.getDesktop();
                            desktop.browse(e.getURL().toURI());
                        } catch (Exception ee) {
                        }
                    }
                }
            });
            licenseTextPane.setPreferredSize(new Dimension(501, 304));
            Box scrollBox = new Box(BoxLayout.X_AXIS);
            scrollBox.add(Box.createHorizontalStrut(5));
            scrollBox.add(scroll);
            scrollBox.add(Box.createHorizontalStrut(5));
            panel.add(scrollBox);
            
            panel.add(Box.createVerticalStrut(5));
            licenseTextPane.setText(licenseText);
            licenseTextPane.setCaretPosition(0);
            
            String[] options = {"Accept", "Decline"};
            OptionDialog pane = new OptionDialog(
                null, panel, title + " License", -1, -1, null, options, options[1]);
            if (licenseDialog != null)
                log.error("approveHTMLLicenseUI: license dialog already exists");
            licenseDialog = pane;
            result[0] = pane.show();
            licenseDialog = null;
        }

        public void showUpdates(String serverName, ArrayList<String> packages) {
            checkUI(false, "showUpdates");
            if (runtime.isShutdown())
                return;
            // Returns without showing anything once the runtime has shut down.
            updatesDialog.show(serverName, packages, null);
            log.debug("TrayView: returning from showUpdates method");
        }

        public void showNewVersion(
            String serverName, String nvProgName0, String nvProgVersion0, String newVersion0) {
            
            // Remembers the new-version details for AboutDialog before showing the notice.
            checkUI(false, "showNewVersion");
            
            newVersion = newVersion0;
            nvProgName = nvProgName0;
            nvProgVersion = nvProgVersion0;
            
            newVersionDialog.show(serverName, nvProgName0, nvProgVersion0, newVersion0);
        }

        public boolean newVersionCheck() {
            return true;
        }

        public void checkUpdates() {
            
            log.debug("TrayView: running checkUpdates");
            synchronized (TrayControl.this) {
                
                // Add this to updateViews if it is not already there.
                if (!updateViews.contains(this)) {
                    log.debug("TrayView.checkUpdates: adding update view for " +
                        control.getServerDisplayName());
                    updateViews.add(this);
                }
                
                // Start doCheckUpdates unless an update is being offered or a check is already
                // running.
                if (currentOfferUpdateView == null && !inDoCheckUpdates) {
                    inDoCheckUpdates = true;
                    // inDoCheckUpdates is set before queuing, so a second call arriving before the
                    // worker starts does not queue another loop.
                    runtime.runAsync(new Action() {
                        protected void action() {
                            doCheckUpdates();
                        }
                    });
                }
            }
        }

        public void updateWatchServerView(String type) {
            
            checkUI(false, "updateWatchServerView");
            
            // Only applies when a tray observer exists, the launched component is not
            // ServerWatch and the type concerns the tray icon.
            if (trayObserver != null &&
                !"com.lansalor.ServerWatch".equals(launchComp.getClass().getName()) &&
                type.contains("trayIcon"))
            {
                RuntimeProxy runtime = control.getRuntime();
                
                // Is this really a ServerControl object for a local server?
                if (isLocalServer(runtime)) {
                    
                    // The entry may have already been removed or replaced. In either case, we
                    // don't need to do anything here.
                    synchronized (devicesLock) {
                        RuntimeEvents entry = devices.get(runtime);
                        if (entry == control) {
                        
                            // Watch the local runtime instead of controlling it from this view.
                            log.debug("TrayControl: replacing ServerControl by WatchListener");
                            // The WatchListener is registered before the control is disposed, all
                            // under devicesLock, so the runtime keeps a listener throughout.
                            WatchListener listener = new WatchListener(runtime);
                            devices.put(runtime, listener);
                            runtime.addEventListener(listener);
                            control.dispose();
                        }
                    }
                }
            }
        }

        /**
         * Called with the server's latest log length. Under logDataLock it fetches one chunk of up
         * to MAX_LOG_CHUNK characters when the interval has passed, or schedules a
         * ScheduledUpdateTextArea and marks all available text as scheduled; fetched text reaches
         * the text area later through textAreaUpdates.
         */
        public void updateLog(int newLogDataAvailable) {
            
            boolean newLogUI = false;
            synchronized (logDataLock) {
                if (newLogDataAvailable > logDataAvailable)
                    logDataAvailable = newLogDataAvailable;
                // Example: notified 0, available 70000 and the interval has passed; the first pass
                // fetches 0 to 30000, the second finds the interval not passed yet, schedules a
                // timed update and marks 70000 as scheduled, which ends the loop.
                while (!runtime.isShutdown() && logTextArea != null &&
                    logDataScheduled < logDataAvailable)
                {
                    long nowMillis = System.currentTimeMillis();
                    // A timed update is already pending and will fetch the rest, so the new total
                    // is only recorded as scheduled.
                    if (nextLogTextAreaUpdate > 0) {
                        logDataScheduled = logDataAvailable;
                    } else if (nowMillis >= lastLogTextAreaUpdate + LOG_UPDATE_INTERVAL) {
                        
                        // Perform the log update now. Get no more than 30000 characters at once.
                        int scheduled = logDataNotified +
                            Math.min(logDataAvailable - logDataNotified, MAX_LOG_CHUNK);
                        if (scheduled > logDataScheduled)
                            logDataScheduled = scheduled;
                        String newText = control.getRuntime().getLogData(logDataNotified,
                            scheduled - logDataNotified);
                        logDataNotified = scheduled;
                        lastLogTextAreaUpdate = nowMillis;
                        // The chunk is tagged with the index just past it so updateTextArea can
                        // drop any part before logDataStart.
                        textAreaUpdates.addUpdate(newText, scheduled);
                        newLogUI = true;
                    } else {
                        
                        // Wait until the next time to check for log data.
                        nextLogTextAreaUpdate = lastLogTextAreaUpdate + LOG_UPDATE_INTERVAL;
                        logDataScheduled = logDataAvailable;
                        runAction(new ScheduledUpdateTextArea(), nextLogTextAreaUpdate);
                    }
                }
            }
            // The drain runs outside logDataLock; runUI runs it at once on the event thread or
            // queues it from elsewhere.
            if (newLogUI)
                runUI(textAreaUpdates);
        }

        /**
         * When the server's log start moves forward, removes text now before the start from the
         * front of the area. Example: displayed 1000 with a 400-character document, so it begins
         * at 600; a new start of 700 removes 700 + 400 - 1000 = 100 characters.
         */
        public void updateLogStart(final int newLogStart) {
            
            checkUI(false, "updateLogStart");
            invokeUI(new ActionUI() {
                protected void action() {
                    synchronized (logDataLockSD) {
                        if (newLogStart > logDataStart) {
                            logDataStart = newLogStart;
                            synchronized (textAreaLock) {
                                
                                Document document = logTextArea.getDocument();
                                if (logDataStart > logDataDisplayed - document.getLength()) {
                                    int removeChars0 = logDataStart + document.getLength() - logDataDisplayed;
                                    final int removeChars = removeChars0 > document.getLength() ?
                                        document.getLength() : removeChars0;
                                    if (removeChars > 0) {
                                        try {
                                            document.remove(0, removeChars);
                                        } catch (BadLocationException e) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
		/** See documentation for ServerView.updateLogLevel(). */
		public void updateLogLevel(String runtimeLogLevel)
			{
			// Syncs the combo box with a level changed elsewhere; an unknown level is ignored. In
			// observer mode, with launchComp of the class named in the check, a remote control's
			// level is also passed on to the local control.
			checkUI(false,"updateLogLevel");
			int i = 0;
			while (i < logLevels.length && !logLevels[i].toLowerCase().equals(runtimeLogLevel)) i++;
			log.debug("TrayView.updateLogLevel: remote runtime log level: "+runtimeLogLevel);
			if (i < logLevels.length)
				{
				if (i != logLevelIndex)
					{
					final int ii = i;
					invokeUI(new ActionUI()
						{
						protected void action()
							{
							if (levelSelection != null) levelSelection.setSelectedIndex(ii);
							}
						});
					}
				if (trayObserver != null && control != localControl && "com.lansalor.ServerWatch".equals(launchComp.getClass().getName()))
					{
					log.debug("TrayView: updating logLevel for localControl");
					localControl.logUpdateLevel(runtimeLogLevel);
					}
				}
			}
		/** Selects a content directory and returns it to the calling thread.
		 *  @return Selected content directory, or null if none selected */
		public File getContentDir()
			{
			// Shows a directory chooser on the event thread and returns the chosen directory or
			// null. The chooser is registered first so dispose can cancel it, and none is shown
			// once the view is disposed.
			checkUI(false,"getContentDir");
			final File[] result = new File[1];
			try
				{
				invokeUI(new ActionUI(){
					protected void action()
						{
						JFileChooser chooser = new JFileChooser();
						chooser.setDialogTitle("LansaLor: Select Content Directory");
						chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						chooser.setApproveButtonText("Select");
						setContentDirChooser(chooser);
						if (!disposed)
							{
				        	log.debug("getContentDir: calling showOpenDialog");
							int returnVal = chooser.showOpenDialog(null);
							log.debug("getContentDir: showOpenDialog returned "+returnVal);
							if (returnVal == JFileChooser.APPROVE_OPTION)
								result[0] = chooser.getSelectedFile();
							}
						}
					});
				}
			catch (ActionException e)
				{
				// an interrupted wait returns no selection
				if (!(e.getCause() instanceof InterruptedException))
					throw e;
				}
			return result[0];
			}
		/** See documentation for ServerView.isInteractive.  Always returns true. */
		public boolean isInteractive()
			{
			return true;
			}
		/** See documentation for ServerView.offerUpdate(UpdateOffer) */
		public void offerUpdate(final UpdateOffer updateOffer)
			{
			// Shows the offer dialog with an action that marks the offer viewed; the dialog runs
			// that action at most once, when the user installs, defers or closes.
			checkUI(false,"offerUpdate");
			if (runtime.isShutdown()) return;
			if (!checkServerLicense()) return;
			final String serverName = updateOffer.getServerName();
			final Properties packageProps = updateOffer.getPackageProps();
			final Properties updatePackageProps = updateOffer.getUpdatePackageProps();
			Action viewedAction = new Action()
				{
				protected void action()
					{
					try
						{
						updateOffer.writeOfferViewed();
						}
					catch (RuntimeErrorException e)
						{
						reportServerError(e);
						}
					}
				};
			offerDialog.show(serverName,packageProps,updatePackageProps,viewedAction);
			log.debug("TrayView: returning from offerUpdate method");
			}
		/** Builds a panel for display in a JDialog or JInternalFrame
		 *  @param panel Panel to be built
		 *  @param title Panel title
		 *  @param propertyNames Property names to be displayed
		 *  @param initialValues Property values to be displayed
		 *  @return Properties panel information to be passed to propertiesApply() and others
		 *  @throws ActionException if called from the wrong thread */
		private PropertiesPanelInfo initPropsPanelUI(JPanel panel,String title,final String[] propertyNames,final String[] initialValues)
			{
			// Adds one row per property, a multi-value editor for contentDir and a text field
			// otherwise, records each starting value as its initial value, then adds a message
			// label and Apply, Cancel and OK. Apply saves in the background, OK closes only if all
			// saves succeed, and Cancel closes without saving.
			checkUI(true,"initPropsPanelUI");
			panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
			JLabel propsLabel = new JLabel("Enter updated values and click Apply or OK to save changes:");
			propsLabel.setFont(font);
			Box propsLabelBox = new Box(BoxLayout.X_AXIS);
			propsLabelBox.add(Box.createHorizontalStrut(10));
			propsLabelBox.add(propsLabel);
			propsLabelBox.add(Box.createHorizontalGlue());
			propsLabelBox.add(Box.createHorizontalStrut(10));
			panel.add(Box.createVerticalStrut(10));
			panel.add(propsLabelBox);

			// Points at the first property row box: rows are added as a strut followed by a box,
			// so after the strut and label box above they sit at every second index from here.
			int componentIndex = panel.getComponentCount()+1;
			int nWidth = 0;
			int nHeight = 0;
			PropertyValue[] propertyValues = new PropertyValue[propertyNames.length];

			for (int i=0; i<propertyNames.length; i++)
				{
				if (true)
					{
					if ("contentDir".equals(propertyNames[i]))
						propertyValues[i] = new PropertyValueMultiple(propertyNames[i],initialValues[i],panel);
					else
						propertyValues[i] = new PropertyValueSingle(propertyNames[i],initialValues[i],panel);
					propertyValues[i].setInitialValue(propertyValues[i].getValue());
					// Measures the label of the row just added; the widest and tallest label size
					// is then forced on every row label so the text fields line up.
					Dimension size = ((Box)panel.getComponent(panel.getComponentCount()-1)).getComponent(1).getPreferredSize();
					if (size.width > nWidth) nWidth = size.width;
					if (size.height > nHeight) nHeight = size.height;
					}
				}
			for (int i=componentIndex; i<panel.getComponentCount(); i+=2)
				{
				JLabel propertyValue = (JLabel)((Box)panel.getComponent(i)).getComponent(1);
				Dimension size = new Dimension(nWidth,nHeight);
				propertyValue.setPreferredSize(size);
				propertyValue.setMinimumSize(size);
				propertyValue.setMaximumSize(size);
				}
			Box propsMessageBox = new Box(BoxLayout.X_AXIS);
			propsMessageBox.add(Box.createHorizontalStrut(10));
			propsMessageBox.add(Box.createHorizontalGlue());
			final JLabel propsMessage = new JLabel(" ");
			propsMessage.setFont(font);
			propsMessage.setForeground(Color.RED);
			propsMessageBox.add(propsMessage);
			propsMessageBox.add(Box.createHorizontalGlue());
			propsMessageBox.add(Box.createHorizontalStrut(10));

			panel.add(Box.createVerticalStrut(10));
			panel.add(propsMessageBox);

			final int[] propsErrorIndex = new int[1];
			propsErrorIndex[0] = -1;

			final PropertiesPanelInfo propsInfo = new PropertiesPanelInfo(propertyNames,propertyValues,propsMessage,propsErrorIndex);

			JButton propsCancelButton;
			JButton propsOKButton;
			JButton propsApplyButton = new JButton("Apply");
			propsApplyButton.setFont(font);
			propsApplyButton.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent evt)
					{
					runAsync(new Action()
						{
						protected void action()
							{
							propertiesApply(propsInfo);
							}
						});
					}
				});
			propsCancelButton = new JButton("Cancel");
			propsCancelButton.setFont(font);
			propsCancelButton.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent evt)
					{
					runAction(new Action(false)
						{
						protected void action()
							{
							disposePropertiesDialog();
							}
						});
					}
				});
			propsOKButton = new JButton("OK");
			propsOKButton.setFont(font);
			propsOKButton.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent evt)
					{
					runAsync(new Action()
						{
						protected void action()
							{
							if (propertiesApply(propsInfo))
								disposePropertiesDialog();
							}
						});
					}
				});

			Box propsButtonsBox = new Box(BoxLayout.X_AXIS);
			propsButtonsBox.add(Box.createHorizontalGlue());
			if (isWindowsLookAndFeel())
				{
				propsButtonsBox.add(propsOKButton);
				propsButtonsBox.add(Box.createHorizontalStrut(10));
				propsButtonsBox.add(propsCancelButton);
				propsButtonsBox.add(Box.createHorizontalStrut(10));
				propsButtonsBox.add(propsApplyButton);
				}
			else
				{
				propsButtonsBox.add(propsApplyButton);
				propsButtonsBox.add(Box.createHorizontalStrut(10));
				propsButtonsBox.add(propsCancelButton);
				propsButtonsBox.add(Box.createHorizontalStrut(10));
				propsButtonsBox.add(propsOKButton);
				}
			propsButtonsBox.add(Box.createHorizontalGlue());
			Dimension buttonSize = propsCancelButton.getPreferredSize();
			propsApplyButton.setPreferredSize(buttonSize);
			propsApplyButton.setMinimumSize(buttonSize);
			propsApplyButton.setMaximumSize(buttonSize);
			propsOKButton.setPreferredSize(buttonSize);
			propsOKButton.setMinimumSize(buttonSize);
			propsOKButton.setMaximumSize(buttonSize);

			panel.add(Box.createVerticalStrut(10));
			panel.add(propsButtonsBox);
			panel.add(Box.createVerticalStrut(5));

			return propsInfo;
			}
		/** Processes specified properties.  Displays updated properties to the user, if any.
		 *  @param propsInfo Properties panel information
		 *  @return true if no errors occurred */
		private boolean propertiesApply(PropertiesPanelInfo propsInfo)
			{
			checkUI(false,"propertiesApply");
			final String[] propertyNames = propsInfo.getPropertyNames();
			final PropertyValue[] propertyValues = propsInfo.getPropertyValues();
			final JLabel propsMessage = propsInfo.getPropertiesMessage();
			final int[] propsErrorIndex = propsInfo.getPropertiesErrorIndex();
			invokeUI(new ActionUI()
				{
				protected void action()
					{
					propsMessage.setText(" ");
					if (propsErrorIndex[0] != -1)
						{
						propertyValues[propsErrorIndex[0]].clearHighlight();
						propsErrorIndex[0] = -1;
						}
					}
				});
			for (int i=0; i<propertyNames.length; i++)
				{
				if (propertyValues[i] == null) continue;
				final String[] values = new String[2];
				final int rowIndex = i;
				invokeUI(new ActionUI()
					{
					protected void action()
						{
						values[0] = propertyValues[rowIndex].getValue().trim();
						values[1] = propertyValues[rowIndex].getInitialValue();
						}
					});
				String propValue = values[0];
				if (values[1].equals(propValue)) continue;
				int propsValueIndex = 0;
				String errorMessage;
				try
					{
					// Example of the index prefix: "{2}bad path" on a contentDir row with at least
					// three values highlights the third value and shows "bad path". An index
					// beyond getMaxIndex, or one that is not a number, keeps the whole message and
					// highlights index 0.
					if (!"".equals(errorMessage = control.saveProperty(propertyNames[i],propValue)))
						{
						// an error message may start with "{index}" giving the position of the bad value
						if (errorMessage.charAt(0) == '{')
							{
							int pos = errorMessage.indexOf('}',1);
							if (pos > 1)
								{
								int errorIndex = -1;
								try
									{
									errorIndex = Integer.parseInt(errorMessage.substring(1,pos));
									}
								catch (NumberFormatException e){}
								if (errorIndex >= 0)
									{
									final int[] maxIndex = new int[1];
									invokeUI(new ActionUI()
										{
										protected void action()
											{
											maxIndex[0] = propertyValues[rowIndex].getMaxIndex();
											}
										});
									if (errorIndex <= maxIndex[0])
										{
										propsValueIndex = errorIndex;
										errorMessage = errorMessage.substring(pos+1);
										}
									}
								}
							}
						}
					else
						{
						final String newValue = control.getProperty(propertyNames[i]).trim();
						invokeUI(new ActionUI()
							{
							protected void action()
								{
								// don't change value if the display value is same as new value
								if (!newValue.equals(propValue))
									propertyValues[rowIndex].setValue(newValue);
								propertyValues[rowIndex].setInitialValue(newValue);
								}
							});
						}
					}
				catch (RuntimeErrorException e)
					{
					log.reportError(e.getMessage());
					showMessage("Unable to save updated property: see "+programName+" log for details");
					// A server error also refreshes the observer in observer mode and returns
					// false, so OK leaves the dialog open.
					if (trayObserver != null) trayObserver.refresh();
					return false;
					}
				if (!"".equals(errorMessage))
					{
					final String propsErrorMessage = errorMessage;
					final int propsErrorValueIndex = propsValueIndex;
					invokeUI(new ActionUI()
						{
						protected void action()
							{
							propsMessage.setText(propsErrorMessage+"; correct highlighted value and retry");
							propertyValues[rowIndex].setHighlight(propsErrorValueIndex);
							propsErrorIndex[0] = rowIndex;
							}
						});
					return false;
					}
				}
			return true;
			}

		/**
		 * Builds the Packages tab: available packages, an Other package field and Install;
		 * installed packages with Remove and Undo; help text, a message label, Close and Relaunch.
		 * Lists start empty and are filled by the RefreshPackagesPanel stored at the end when the
		 * tab is selected.
		 */
		private void initPackagesPanelUI( JPanel panel, String title )
		{
			checkUI( true, "initPackagesPanelUI" );

			panel.setLayout( new BoxLayout(panel, BoxLayout.Y_AXIS) );
			panel.add( Box.createVerticalStrut(5) );
			
			// Boxes for Panel components
			Box	cBox0 = new Box( BoxLayout.X_AXIS );
			panel.add( cBox0 );
			cBox0.add( Box.createHorizontalGlue() );
			Box cBox1 = new Box( BoxLayout.Y_AXIS );
			cBox0.add( cBox1 );
			cBox0.add( Box.createHorizontalGlue() );
			Box cBox2 = new Box( BoxLayout.Y_AXIS );
			cBox0.add( cBox2 );
			cBox0.add( Box.createHorizontalGlue() );
			panel.add( Box.createVerticalStrut(5) );

			// Box for mixed
			Box	cBox3 = new Box( BoxLayout.Y_AXIS );
			panel.add( cBox3 );
			panel.add( Box.createVerticalStrut(10) );

			// Box for text message
			Box	cBox4 = new Box( BoxLayout.X_AXIS );
			panel.add( cBox4 );
			panel.add( Box.createVerticalStrut(10) );
			
			// Box for buttons
			Box	cBox5 = new Box( BoxLayout.X_AXIS );
			panel.add( cBox5 );
			panel.add( Box.createVerticalStrut(5) );
			
			// Top Box for message
			cBox4.add( Box.createHorizontalStrut(10) );
			cBox4.add( Box.createHorizontalGlue() );
			JLabel panelMessage = new JLabel( " " );
			panelMessage.setFont( font );
			panelMessage.setForeground( Color.RED );
			cBox4.add( panelMessage );
			cBox4.add( Box.createHorizontalGlue() );
			cBox4.add( Box.createHorizontalStrut(10) );
			
			// Box for Installed packages label
			JLabel label =new JLabel( "Installed packages:" );
			label.setFont( font );
			Box b1 = new Box( BoxLayout.X_AXIS );
			b1.add( Box.createHorizontalStrut(3) );
			b1.add( label );
			b1.add( Box.createHorizontalGlue() );
			b1.setMaximumSize(new Dimension(5000, b1.getPreferredSize().height));
			cBox2.add( Box.createVerticalStrut(2) );
			cBox2.add( b1 );
			cBox2.add( Box.createVerticalStrut(2) );
			
			// Scroll box for Installed packages
			DefaultListModel<Object>	ipModel = new DefaultListModel<Object>();
			JList<Object> ipPackageList = new JList<Object>( ipModel );
			DefaultListModel<Object>	apModel = new DefaultListModel<Object>();
			JList<Object> apPackageList = new JList<Object>( apModel );
			ipPackageList.setFont( font );
			// Row height is 23/20 of the font height; for example a 20-pixel font gives 23-pixel
			// rows.
			ipPackageList.setFixedCellHeight( ipPackageList.getFontMetrics(font).getHeight() 
																				* 23 / 20 );
			ipPackageList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			ipPackageList.setVisibleRowCount( 6 );
			final ArrayList<String> ipStatusList = new ArrayList<String>();
			// Prefixes each name from the parallel status list: + for Installed, - for Removed, *
			// for Original, and brackets for Inactive. Example: status Original Inactive for name
			// core shows [* core].
			ipPackageList.setCellRenderer( new DefaultListCellRenderer() {
				public java.awt.Component getListCellRendererComponent( JList<?> list, Object value, int index,
							boolean isSelected, boolean cellHasFocus )
				{
					java.awt.Component component = super.getListCellRendererComponent( list, value, index, isSelected,
																																		cellHasFocus );
					final String packageName = (String)DefaultListModel.class.cast( list.getModel() ).get( index );
					String status = ipStatusList.get( index );
					String text = packageName; 
					
					if( status.contains("Installed") )
						text = "+ " + text;
					else if( status.contains("Removed") )
						text = "- " + text;
					else if( status.contains("Original") )
						text =  "* " + text;

					if( status.contains("Inactive") )
						text = "[" + text + "]";
					
					// only relabel when a prefix or brackets were added
					if( text != packageName )
						JLabel.class.cast( component ).setText( text );
						
					return component;
				}
			});
			JScrollPane scrollPane1 = new JScrollPane( ipPackageList );
			Box b2 = new Box( BoxLayout.X_AXIS );
			b2.add( scrollPane1 );
			cBox2.add( b2 );

			// Buttons for packages list
			Box b4 = new Box( BoxLayout.X_AXIS );
			JButton button1 = new JButton( "Remove" );
			button1.setFont( font );
			// Remove asks the runtime to remove the selected package; a RuntimeActionException
			// message is shown in red, while success blanks the message and refreshes both lists.
			button1.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ev ) {
					try {
						final String packageName = (String)ipPackageList.getSelectedValue();
						if( packageName == null ) {
							panelMessage.setText( "No package selected" );
							return;
						}
	
						runAsync( new Action() {
							@Override
							protected void action()
							{
								// call server
								String errorMsgFinal = null;
								try {
									control.getRuntime().removePackage( packageName );
									// success
									errorMsgFinal = " ";
								}
								catch( RuntimeActionException ex ) {
									// error if fails
									errorMsgFinal = ex.getMessage();
									log.reportError( errorMsgFinal );
								}
								catch( RuntimeErrorException ex ) {
									reportServerError( ex );
									return;
								}
	
								// remaining must be on UI thread
								final String errorMsgFinal1 = errorMsgFinal;
								invokeUI(
									new ActionUI() {
										@Override
										protected void action() {
											panelMessage.setText( errorMsgFinal1 );
										};
									}
								);

								if( " ".equals(errorMsgFinal) ) {
									refreshPackageList( ipPackageList, ipStatusList, panelMessage );
									refreshAvailPackageList( apPackageList, panelMessage );
								}
							};
						});
					}
					catch( Throwable ex ) {
						reportFatalExceptionUI( ex );
					}
			}});
			b4.add( Box.createHorizontalGlue() );
			b4.add( button1 );
			
			JButton button2 = new JButton( "Undo" );
			button2.setFont( font );
			button2.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ev ) {
	      	try {
						final String packageName = (String)ipPackageList.getSelectedValue();
						if( packageName == null ) {
							panelMessage.setText( "No package selected" );
							return;
						}
	
						// The undo itself, including any confirmation and list refresh, runs on a
						// worker thread.
						runAsync( new Action() {
							@Override
							protected void action()
							{
									undoInstalledPackage( packageName, panelMessage, ipPackageList, 
																				ipStatusList, apPackageList );
							};
						});
	      	}
	      	catch( Throwable ex ) {
	      		reportFatalExceptionUI( ex );
	      	}
			}});
			b4.add( Box.createHorizontalStrut(10) );
			b4.add( button2 );
			b4.add( Box.createHorizontalGlue() );
			button1.setEnabled( false );
			button2.setEnabled( false );
			
			ipPackageList.addListSelectionListener( new InstPackageSelectionListener( 
																	ipPackageList, ipStatusList, button1, button2 ) );
			cBox2.add( Box.createVerticalStrut(5) );
			cBox2.add( b4 );
			
			// Box for Available packages label
			label = new JLabel( "Available packages:" );
			label.setFont( font );
			b1 = new Box( BoxLayout.X_AXIS  );
			b1.add( Box.createHorizontalStrut(3) );
			b1.add( label );
			b1.add( Box.createHorizontalGlue() );
			b1.setMaximumSize( new Dimension(5000, b1.getPreferredSize().height) );
			cBox1.add( Box.createVerticalStrut(2) );
			cBox1.add( b1 );
			cBox1.add( Box.createVerticalStrut(2) );
			
			// Scroll box for Available packages
			apPackageList.setFont( font );
			apPackageList.setFixedCellHeight( apPackageList.getFontMetrics(font).getHeight() 
																				* 23 / 20 );
			apPackageList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
      apPackageList.setVisibleRowCount( 4 );
			JScrollPane scrollPane2 = new JScrollPane( apPackageList );
			// Both lists are given the width of 25 digit characters in the list font, keeping the
			// two columns the same size.
			int width = SwingUtilities.computeStringWidth( ipPackageList.getFontMetrics(font), 
																							"1234567890123456789012345" );
			Dimension dim = scrollPane1.getPreferredSize();
			dim.width = width;
			scrollPane1.setPreferredSize( dim );
			dim = scrollPane2.getPreferredSize();
			dim.width = width;
			scrollPane2.setPreferredSize( dim );
			 b2 = new Box( BoxLayout.X_AXIS );
			b2.add( scrollPane2 );
			cBox1.add( b2 );

			// Box for 'Other package'
			label =new JLabel( "Other package:" );
			label.setFont( font );
			b1 = new Box( BoxLayout.X_AXIS );
			b1.add( Box.createHorizontalStrut(3) );
			b1.add( label );
			b1.add( Box.createHorizontalGlue() );
			b1.setMaximumSize( new Dimension(5000, b1.getPreferredSize().height) );
			cBox1.add( Box.createVerticalStrut(2) );
			cBox1.add( b1 );
			cBox1.add( Box.createVerticalStrut(2) );

			// Scroll box for 'Other package'
			final JTextField apTextField = new JTextField( 1 );
			apTextField.setFont( font );
			apTextField.setMaximumSize( new Dimension(5000, apTextField.getPreferredSize().height) );
			b2 = new Box( BoxLayout.X_AXIS );
			b2.add( apTextField );
			cBox1.add( b2 );

			// Buttons for 'Other package'
			Box b5 = new Box( BoxLayout.X_AXIS );
			final JButton installButton = new JButton( "Install" );
			installButton.setFont( font );
			final boolean[] installing = new boolean[1];
			// Install takes the selected available package, or else the typed name. It sets
			// installing and disables the button first, asks for confirmation on the event thread,
			// then installs on a worker; the final message and button state are set back on the
			// event thread.
			installButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ev ) {
	      	try {
						installing[0] = true;
						installButton.setEnabled( false );
						final String selectedName = (String)apPackageList.getSelectedValue();
						final String packageName = (selectedName != null ? selectedName : apTextField.getText() );
						if( "".equals(packageName) ) {
							panelMessage.setText( "No package selected" );
							installing[0] = false;
							refreshPackageInstallButton( apPackageList, installButton, apTextField, installing );
							return;
							}
	
							// confirm to install
						if( showConfirmDialog( propsDialog, "Package '" + packageName + "' will be installed. "
									+ "Continue with installation?", "Confirm Package Installation",
									JOptionPane.OK_CANCEL_OPTION
							) != 0 ) {
							installing[0] = false;
							refreshPackageInstallButton( apPackageList, installButton, apTextField, installing );
							return;
						}
						panelMessage.setText( "Installing package '" + packageName + "'...." );
	
						runAsync( new Action() {
							@Override
							protected void action()
							{
								String errorMsg = installNewPackage( packageName, panelMessage, ipPackageList,
																										ipStatusList, apPackageList );
								if( errorMsg == null )
									log.debug( "Package " + packageName + " installed successfully" );
								else {
									log.debug( "Error installing package " + packageName 
																	+ ( "".equals(errorMsg) ? "" : ": " + errorMsg ) );
								}
								
								// remaining must be on UI thread
								invokeUI(
									new ActionUI() {
										@Override
										protected void action()
										{
											if( errorMsg == null ) {
												panelMessage.setText( "Package '" + packageName + "'"
																							+ " has been installed." );
												// The typed name is cleared only when it, rather
												// than a list selection, was installed.
												if( selectedName == null )
													apTextField.setText( "" );
											}
											else
												panelMessage.setText( errorMsg );
											installing[0] = false;
											refreshPackageInstallButton( apPackageList, installButton, apTextField,
																										installing );
										};
									}
								);
							};
						});
	      	}
	      	catch( Throwable ex ) {
	      		reportFatalExceptionUI( ex );
	      	}
			}});
			b5.add( Box.createHorizontalGlue() );
			b5.add( installButton );
			b5.add( Box.createHorizontalGlue() );
			installButton.setEnabled( false );
			
			apPackageList.addListSelectionListener( new AvailPackageSelectionListener( 
																						apPackageList, installButton, apTextField, installing ) );
			// Typing clears the list selection, so the typed name takes precedence, and enables
			// Install while the field is non-empty and no install is running.
			DocumentListener textFieldListener = new DocumentListener() { 

				@Override
				public void changedUpdate( DocumentEvent ev ) {
					apPackageList.clearSelection();
					installButton.setEnabled( !"".equals(apTextField.getText()) && 
																															!installing[0] );
				}

				@Override
				public void insertUpdate( DocumentEvent ev ) {
					apPackageList.clearSelection();
					installButton.setEnabled( !"".equals(apTextField.getText()) && 
																														!installing[0] );
				}

				@Override
				public void removeUpdate( DocumentEvent ev ) {
					apPackageList.clearSelection();
					installButton.setEnabled( !"".equals(apTextField.getText()) && 
																														!installing[0] );
				}
			};
			apTextField.getDocument().addDocumentListener( textFieldListener );		
			cBox1.add( Box.createVerticalStrut(5) );
			cBox1.add( b5 );

			// Box for lower text
			cBox3.add( Box.createVerticalGlue() );
			String msg = "<html>"
									 + "To install an available package, select the package and click Install. "
									 + "To install a package that isn't in the list, enter its name in "
									 + "the 'Other package' field and click Install."
									 + "</html>";
			label = new JLabel( msg );
			label.setFont( font );
			Box textBox1 = new Box( BoxLayout.X_AXIS );
			textBox1.add( Box.createHorizontalStrut(10) );
			textBox1.add( label );
			textBox1.add( Box.createHorizontalGlue() );
			textBox1.add( Box.createHorizontalStrut(10) );
			cBox3.add( Box.createVerticalStrut(5) );
			cBox3.add( textBox1 );

			msg = "<html>"
					 + "To remove an installed package, select the package and click Remove. "
					 + "Packages from the original installation are prefixed with * and can't be removed. "
					 + "Inactive packages are enclosed in brackets [ ]."
					 + "</html>";
			label = new JLabel( msg );
			label.setFont( font );
			Box textBox2 = new Box( BoxLayout.X_AXIS );
			textBox2.add( Box.createHorizontalStrut(10) );
			textBox2.add( label );
			textBox2.add( Box.createHorizontalGlue() );
			textBox2.add( Box.createHorizontalStrut(10) );
			cBox3.add( Box.createVerticalStrut(10) );
			cBox3.add( textBox2 );

			msg = "<html>"
						+ "Changes will be applied when the runtime is relaunched. "
						+ "Pending additions are prefixed with '+' and pending removals are prefixed with '-'. "
						+ "To undo a pending change, select it and click Undo."
						+ "</html>";
			label = new JLabel( msg );
			label.setFont( font );
			Box textBox3 = new Box( BoxLayout.X_AXIS );
			textBox3.add( Box.createHorizontalStrut(10) );
			textBox3.add( label );
			textBox3.add( Box.createHorizontalGlue() );
			textBox3.add( Box.createHorizontalStrut(10) );
			cBox3.add( Box.createVerticalStrut(10) );
			cBox3.add( textBox3 );

			msg = "<html>"
					+ "To relaunch the runtime and process all pending changes, click Relaunch."
					+ "</html>";
			label = new JLabel( msg );
			label.setFont( font );
			Box textBox4 = new Box( BoxLayout.X_AXIS );
			textBox4.add( Box.createHorizontalStrut(10) );
			textBox4.add( label );
			textBox4.add( Box.createHorizontalGlue() );
			textBox4.add( Box.createHorizontalStrut(10) );
			cBox3.add( Box.createVerticalStrut(10) );
			cBox3.add( textBox4 );

			// Three help boxes, plus one from the Modules tab, are kept so packPropertiesDialogUI
			// can size the wrapped text while packing.
			multiBox1 = textBox1;
			multiBox2 = textBox2;
			multiBox3 = textBox3;

			// Boxes for buttons
		  // Close/Cancel button
			final JButton closeButton = new JButton( "Close" );
			closeButton.setFont( font );
			closeButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ev ) {
					runAction( new Action(false) {
						@Override
						public void action()
						{
							disposePropertiesDialog();
						}
					});
			}});
			
			// Restart button
			JButton restartButton = new JButton( "Relaunch" );
			restartButton.setFont( font );
			restartButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ev ) {
					runAsync( new Action() {
						@Override
						public void action()
						{
							try {
								control.getRuntime().relaunchRuntime();
							}
							catch( RuntimeErrorException ex ) {
								reportServerError( ex );
							}
						};
					});
			}});
			cBox5.add( Box.createHorizontalGlue() );
			if( isWindowsLookAndFeel() ) {
				cBox5.add( closeButton );
				cBox5.add( Box.createHorizontalStrut(10) );
				cBox5.add( restartButton );
			}
			else {
				cBox5.add( restartButton );
				cBox5.add( Box.createHorizontalStrut(10) );
				cBox5.add( closeButton );
			}
			cBox5.add( Box.createHorizontalGlue() );
			
			refreshPackagesPanel = new RefreshPackagesPanel( panelMessage, apPackageList, ipPackageList, ipStatusList );
		}

        /** Installs the new package. */
        private String installNewPackage(final String packageName, final JLabel panelMessage,
            final JList<Object> packageList, final ArrayList<String> statusList, final JList<Object> availablePackageList)
        {
        	// Returns null on success, an empty string after a server error that was already
        	// reported, or a message to show. A license refusal is returned unchanged. When the
        	// install fails with code 844, the exception names the package it would replace and
        	// the user is asked whether to replace it.
        	checkUI(false, "installNewPackage");
        	
        	String message = control.checkPackageLicense(packageName);
        	if (message != null) return message;
            
            String removalPackage = null;
            String finalMessage = null;
            // try to install the package and check whether it removes another one
            try {
            	log.debug("installNewPackage: calling installPackage for "+packageName);
                control.installPackage(packageName, null, isUseProxy(control));
            }
            catch (RuntimeActionException e) {
                if (e.getCode() == 844) removalPackage = e.getFormatValue(0);
                if (removalPackage == null) {
                    finalMessage = e.getMessage();
                    log.reportError(finalMessage);
                }
            }
            catch (RuntimeErrorException e) {
                reportServerError(e);
                return "";
            }
            
            // if another package would be removed, ask whether this is OK and retry if necessary
            if (removalPackage != null) {
                final String removalPackageFinal = removalPackage;
                final int[] result = new int[1];
                result[0] = -1;
                invokeUI(new ActionUI() {
                    public void action() {
                        result[0] = showOptionDialog(propsDialog,
                            "Installing package '"+packageName+"' will remove package '"+removalPackageFinal+"'. Do you want to do this?",
                            "Confirm removal of existing package", JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE, null, OK_CANCEL, OK_CANCEL[0]);
                    }
                });
                // Result 0 is OK, the first OK_CANCEL label; any other answer cancels with a
                // message.
                if (result[0] == 0) {
                    finalMessage = null;
                    try {
                        // The versions are compared number by number. Runtimes
                        // at or after "0.6.200" replace the package in one call. Older ones remove
                        // and then install in two separate calls.
                        if (context.compareVersion("0.6.200", control.getRuntimeVersion()) <= 0) {
                        	log.debug("installNewPackage: calling installPackage for "+packageName+" replacing "+removalPackage);
                            control.installPackage(packageName, removalPackage, isUseProxy(control));
                        }
                        else {
                            log.debug("installNewPackage: calling removePackage for "+removalPackage);
                            control.getRuntime().removePackage(removalPackage);
                            log.debug("installNewPackage: calling installPackage for "+packageName);
                            control.installPackage(packageName, null, isUseProxy(control));
                        }
                    }
                    catch (RuntimeActionException e) {
                        finalMessage = e.getMessage();
                        log.reportError(finalMessage);
                    }
                    catch (RuntimeErrorException e) {
                        reportServerError(e);
                        return "";
                    }
                }
                else {
                    finalMessage = "Install operation cancelled";
                }
            }
            
            // Both lists are refreshed only after a successful install.
            if (finalMessage == null) {
                log.debug("installNewPackage: calling refreshPackageList for "+packageName);
                refreshPackageList(packageList, statusList, panelMessage);
                log.debug("installNewPackage: calling refreshAvailPackageList for "+packageName);
                refreshAvailPackageList(availablePackageList, panelMessage);
            }
            return finalMessage;
        }

        /**
         * getAvailablePackages fills the list and returns null, or returns an error message; the
         * model is replaced on the event thread and the selection cleared.
         */
        private void refreshAvailPackageList(final JList<Object> packageList, final JLabel panelMessage) {
            final ArrayList<String> available = new ArrayList<String>();
            String errorMsgFinal = null;
            try {
                errorMsgFinal = control.getAvailablePackages(available);
            }
            catch (RuntimeActionException e) {
                errorMsgFinal = e.getMessage();
                log.reportError(errorMsgFinal);
            }
            catch (RuntimeErrorException e) {
                reportServerError(e);
                return;
            }
            if (errorMsgFinal == null) {
                invokeUI(new ActionUI() {
                    public void action() {
                        @SuppressWarnings("unchecked")
                        DefaultListModel model = ((DefaultListModel)packageList.getModel());
                        model.clear();
                        for (int i = 0; i < available.size(); i++) {
                            model.addElement(available.get(i));
                        }
                        packageList.clearSelection();
                    }
                });
            }
            else {
                final String errorMsgFinal1 = errorMsgFinal;
                invokeUI(new ActionUI() {
                    public void action() {
                        panelMessage.setText(errorMsgFinal1);
                    }
                });
            }
        }

        /**
         * Parses the status string as name,field,status records. Example:
         * "a,1.0,Installed,b,2.0,Original" gives a with Installed and b with Original; the middle
         * field is skipped. Parsing stops at the first record without two commas.
         */
        private void refreshPackageList(final JList<Object> packageList, final ArrayList<String> statusList, final JLabel panelMessage) {
            checkUI(false, "refreshPackageList");
            log.debug("TrayView: refreshing package list");
            String allPackageStatusFinal = null;
            String errorMsgFinal = null;
            try {
                allPackageStatusFinal = control.getRuntime().getAllPackageStatus();
            }
            catch (RuntimeActionException e) {
                errorMsgFinal = e.getMessage();
                log.reportError(errorMsgFinal);
            }
            catch (RuntimeErrorException e) {
                reportServerError(e);
                return;
            }
            if (errorMsgFinal != null) {
                final String errorMsgFinal1 = errorMsgFinal;
                invokeUI(new ActionUI() {
                    public void action() {
                        panelMessage.setText(errorMsgFinal1);
                    }
                });
            }
            else {
                log.debug("TrayView: allPackageStatus="+allPackageStatusFinal);
                final String allPackageStatusFinal1 = allPackageStatusFinal;
                invokeUI(new ActionUI() {
                    public void action() {
                        @SuppressWarnings("unchecked")
                        DefaultListModel model = ((DefaultListModel)packageList.getModel());
                        model.clear();
                        statusList.clear();
                        int start = 0;
                        int comma1;
                        while ((comma1 = allPackageStatusFinal1.indexOf(',', start)) != -1) {
                            int comma2 = allPackageStatusFinal1.indexOf(',', comma1+1);
                            if (comma2 == -1) break;
                            int comma3 = allPackageStatusFinal1.indexOf(',', comma2+1);
                            if (comma3 == -1) comma3 = allPackageStatusFinal1.length();
                            String packname = allPackageStatusFinal1.substring(start, comma1);
                            String status = allPackageStatusFinal1.substring(comma2+1, comma3);
                            statusList.add(status);
                            model.addElement(packname);
                            start = comma3 + 1;
                        }
                        packageList.clearSelection();
                    }
                });
            }
        }

        private void undoInstalledPackage(final String packageName, final JLabel panelMessage, final JList<Object> packageList,
            final ArrayList<String> statusList, final JList<Object> availablePackageList)
        {
        	// Undoes a pending change. Code 844 names another package whose change must be undone
        	// as well; after confirmation that package is undone first, then the selected one.
        	// Messages go to the panel, and success blanks it and refreshes both lists.
        	checkUI(false, "undoInstalledPackage");
            
            String removalPackage = null;
            String finalMessage = null;
            // try to undo the package and check whether another package must be undone too
            try {
            	log.debug("undoInstalledPackage: calling undoPackage for "+packageName);
                control.getRuntime().undoPackage(packageName);
            }
            catch (RuntimeActionException e) {
                if (e.getCode() == 844) removalPackage = e.getFormatValue(0);
                if (removalPackage == null) {
                    finalMessage = e.getMessage();
                    log.reportError(finalMessage);
                }
            }
            catch (RuntimeErrorException e) {
                reportServerError(e);
                return;
            }
            
            // if another package is affected, ask whether this is OK and retry if necessary
            if (removalPackage != null) {
                final String removalPackageFinal = removalPackage;
                final int[] result = new int[1];
                result[0] = -1;
                invokeUI(new ActionUI() {
                    public void action() {
                        result[0] = showOptionDialog(propsDialog,
                            "Undoing the change to package '"+packageName+"' will also undo the change" +
                            " to package '"+removalPackageFinal+"'. Do you want to do this?",
                            "Confirm undo of additional package", JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE, null, OK_CANCEL, OK_CANCEL[0]);
                    }
                });
                if (result[0] == 0) {
                    finalMessage = null;
                    try {
                    	log.debug("undoInstalledPackage: calling undoPackage for "+removalPackage);
                        control.getRuntime().undoPackage(removalPackage);
                        log.debug("undoInstalledPackage: calling undoPackage for "+packageName);
                        control.getRuntime().undoPackage(packageName);
                    }
                    catch (RuntimeActionException e) {
                        finalMessage = e.getMessage();
                        log.reportError(finalMessage);
                    }
                    catch (RuntimeErrorException e) {
                        reportServerError(e);
                        return;
                    }
                }
                else {
                    finalMessage = "Undo operation cancelled";
                }
            }
            
            log.debug("undoInstalledPackage: completed undoing package "+packageName);
            if (finalMessage != null) {
                final String finalMessageFinal = finalMessage;
                invokeUI(new ActionUI() {
                    public void action() {
                        panelMessage.setText(finalMessageFinal);
                    }
                });
            }
            else {
                invokeUI(new ActionUI() {
                    public void action() {
                        panelMessage.setText(" ");
                    }
                });
                log.debug("undoInstalledPackage: calling refreshPackageList for "+packageName);
                refreshPackageList(packageList, statusList, panelMessage);
                log.debug("undoInstalledPackage: calling refreshAvailPackageList for "+packageName);
                refreshAvailPackageList(availablePackageList, panelMessage);
            }
        }

        /**
         * Builds the read-only Modules tab: explanations, a text area filled by refreshModuleList
         * when the tab is selected, a message label and Close.
         */
        private void initModulesPanelUI(JPanel panel, final String title) {
            checkUI(true, "initModulesPanelUI");
            
            Box tmpBox;
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            
            JLabel multiLabel1a = new JLabel("<html>The installed packages contain the following modules:</html>");
            multiLabel1a.setFont(font);
            Box multiBox1a = new Box(BoxLayout.X_AXIS);
            multiBox1a.add(Box.createHorizontalStrut(10));
            multiBox1a.add(multiLabel1a);
            multiBox1a.add(Box.createHorizontalGlue());
            multiBox1a.add(Box.createHorizontalStrut(10));
            panel.add(Box.createVerticalStrut(5));
            panel.add(multiBox1a);
            
            final JTextArea moduleList = new JTextArea(8, 25);
            moduleList.setFont(font);
            moduleList.setEditable(false);
            Box multiBox1b = new Box(BoxLayout.X_AXIS);
            multiBox1b.add(Box.createHorizontalStrut(10));
            multiBox1b.add(Box.createHorizontalGlue());
            final JLabel modMessage = new JLabel(" ");
            modMessage.setFont(font);
            modMessage.setForeground(Color.RED);
            multiBox1b.add(modMessage);
            multiBox1b.add(Box.createHorizontalGlue());
            multiBox1b.add(Box.createHorizontalStrut(10));
            multiBox1a = new Box(BoxLayout.X_AXIS);
            multiBox1a.add(Box.createHorizontalGlue());
            multiBox1a.add(Box.createHorizontalStrut(20));
            multiBox1a.add(new JScrollPane(moduleList));
            multiBox1a.add(Box.createHorizontalStrut(20));
            multiBox1a.add(Box.createHorizontalGlue());
            panel.add(Box.createVerticalStrut(10));
            panel.add(multiBox1a);
            
            JLabel multiLabel1b = new JLabel("<html>Modules from the original installation are prefixed with *.</html>");
            multiLabel1b.setFont(font);
            multiBox1a = new Box(BoxLayout.X_AXIS);
            multiBox1a.add(Box.createHorizontalStrut(10));
            multiBox1a.add(multiLabel1b);
            multiBox1a.add(Box.createHorizontalGlue());
            multiBox1a.add(Box.createHorizontalStrut(10));
            panel.add(Box.createVerticalStrut(5));
            panel.add(multiBox1a);
            
            JLabel multiLabel1c = new JLabel("<html>If multiple versions of the same module are installed by different packages, only the"+
                " latest version is active. Inactive modules are enclosed in brackets [ ].</html>");
            multiLabel1c.setFont(font);
            Box multiBox1c = new Box(BoxLayout.X_AXIS);
            multiBox1c.add(Box.createHorizontalStrut(10));
            multiBox1c.add(multiLabel1c);
            multiBox1c.add(Box.createHorizontalGlue());
            multiBox1c.add(Box.createHorizontalStrut(10));
            panel.add(Box.createVerticalStrut(5));
            panel.add(multiBox1c);
            

            JLabel multiLabel1d = new JLabel("<html>Pending changes since the most recent launch are prefixed with '+' for additions" +
            		" and '-' for removals.<html>");
            multiLabel1d.setFont(font);
            Box multiBox1d = new Box(BoxLayout.X_AXIS);
            multiBox1d.add(Box.createHorizontalStrut(10));
            multiBox1d.add(multiLabel1d);
            multiBox1d.add(Box.createHorizontalGlue());
            multiBox1d.add(Box.createHorizontalStrut(10));
            panel.add(Box.createVerticalStrut(5));
            panel.add(multiBox1d);

            
            JLabel multiLabel1e = new JLabel("<html>Use the Packages tab to view" +
            		" the installed packages and make any changes.</html>");
            multiLabel1e.setFont(font);
            Box multiBox1e = new Box(BoxLayout.X_AXIS);
            multiBox1e.add(Box.createHorizontalStrut(10));
            multiBox1e.add(multiLabel1e);
            multiBox1e.add(Box.createHorizontalGlue());
            multiBox1e.add(Box.createHorizontalStrut(10));
            panel.add(Box.createVerticalStrut(5));
            panel.add(multiBox1e);

            // The wrapped explanation box joins the package help boxes for
            // packPropertiesDialogUI's sizing.
            multiBox4 = multiBox1c;

            
            panel.add(Box.createVerticalStrut(10));
            panel.add(multiBox1b);
            
            tmpBox = new Box(BoxLayout.X_AXIS);
            tmpBox.add(Box.createHorizontalGlue());
            JButton button4 = new JButton("Close");
            button4.setFont(font);
            button4.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    runAction(new Action(false) { public void action() { disposePropertiesDialog(); } });
                }
            });
            tmpBox.add(button4);
            tmpBox.add(Box.createHorizontalGlue());
            panel.add(Box.createVerticalStrut(10));
            panel.add(tmpBox);
            panel.add(Box.createVerticalStrut(5));
            
            refreshModulesPanel = new RefreshModulesPanel(modMessage, moduleList);
        }

        /**
         * Parses name,status pairs. Example: "x,Original,y,Installed Inactive" lists "* x" and "[+
         * y]" on separate lines.
         */
        private void refreshModuleList(final JTextArea moduleList, final JLabel modMessage) {
            checkUI(false, "refreshModuleList");
            log.debug("TrayView: refreshing module list");
            final String allModuleStatus;
            try {
                allModuleStatus = control.getRuntime().getAllModuleStatus();
            }
            catch (RuntimeActionException e) {
                invokeUI(new ActionUI() {
                    public void action() { modMessage.setText(e.getMessage()); }
                });
                return;
            }
            catch (RuntimeErrorException e) {
                reportServerError(e);
                return;
            }
            log.debug("TrayView: allModuleStatus="+allModuleStatus);
            invokeUI(new ActionUI() {
                public void action() {
                    moduleList.setText("");
                    int start = 0;
                    int comma1;
                    while ((comma1 = allModuleStatus.indexOf(',', start)) != -1) {
                        int comma2 = allModuleStatus.indexOf(',', comma1+1);
                        if (comma2 == -1) comma2 = allModuleStatus.length();
                        String module = allModuleStatus.substring(start, comma1);
                        String modstatus = allModuleStatus.substring(comma1+1, comma2);
                        if (modstatus.contains("Installed")) module = "+ "+module;
                        else if (modstatus.contains("Removed")) module = "- "+module;
                        else if (modstatus.contains("Original")) module = "* "+module;
                        if (modstatus.contains("Inactive")) module = "["+module+"]";
                        if (moduleList.getDocument().getLength() > 0) module = "\n" + module;
                        moduleList.append(module);
                        start = comma2 + 1;
                    }
                }
            });
        }

        /** Asks the user for the file to save the log to. Returns null if no file was chosen. */
        public File getSaveLogFile() {
            // Runs on the event thread; opens in the last log directory stored for comp, asks
            // before replacing an existing file and stores the chosen directory. Returns null when
            // cancelled or after dispose.
            checkUI(true, "getSaveLogFile");
            String lastLogDirectory = context.getProperty("lastLogDirectory", comp);
            JFileChooser fc = new JFileChooser(lastLogDirectory) {
                // asks for confirmation before replacing an existing file
                public void approveSelection() {
                    File f = getSelectedFile();
                    if(f.isFile()) {
                        // Yes approves; Cancel also closes the chooser; No or closing the question
                        // returns to the chooser.
                        switch (showOptionDialog(this, "File \""+f.getName()+"\" already exists. Do you want to replace this file?",
                                "Confirm replacement of existing file", JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE, null, YES_NO_CANCEL, YES_NO_CANCEL[1]))
                        {
                        case JOptionPane.YES_OPTION:
                            super.approveSelection();
                            return;
                        case JOptionPane.CANCEL_OPTION:
                            cancelSelection();
                        default:
                            return;
                        }
                    }
                    super.approveSelection();
                }
            };
            fc.setDialogTitle(programName+": Save log as file");
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            setLogFileChooser(fc);
            if (!disposed) {
                log.debug("getSaveLogFile: calling showSaveDialog");
                int returnVal = fc.showSaveDialog(logFrame);
                log.debug("getSaveLogFile: showSaveDialog returned "+returnVal);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = fc.getSelectedFile();
                    context.saveLocalProperty("lastLogDirectory", file.getParent(), comp);
                    return file;
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }
        }

		/**
		 * Writes the text area as UTF-8 in 30000-character pieces while holding textAreaLock,
		 * replacing each newline with BufferedWriter.newLine when Log.nl is not a bare newline.
		 * Returns an empty string on success or a short error for creating, reading, writing or
		 * closing.
		 */
		public String writeLogFile(File dest) {
			checkUI(false, "writeLogFile");

			BufferedWriter writer = null;
			try {
				log.debug("Opening saved log file " + dest);
				FileOutputStream fos = new FileOutputStream(dest);
				OutputStreamWriter osw = new OutputStreamWriter(fos, UTF8_CHARSET);
				writer = new BufferedWriter(osw);
			}
			catch(IOException e) {
				try {
					if(writer != null) {
						try {
							writer.close();
						}
						catch(IOException cloge) {
						}
					}
				}
				finally {
					log.warning("Error creating saved log file " + dest + ": " + e);
					return "Error creating file " + dest;
				}
			}

			try {
				synchronized(textAreaLock) {
					if(logTextArea != null) {
						int len = logTextArea.getDocument().getLength();
						int start = 0;
						// Stops early if the runtime shuts down; the partial file is still closed
						// normally and reported as success.
						while(!runtime.isShutdown() && start < len) {
							int reqLen = 30000;
							int end = Math.min(len - start, reqLen);
							try {
								String chunk = logTextArea.getText(start, end);
								if(!"\n".equals(Log.nl)) {
									int pstart = 0;
									while(pstart < chunk.length()) {
										int nlpos = chunk.indexOf('\n', pstart);
										if(nlpos < 0) {
											writer.write(chunk, pstart, chunk.length() - pstart);
											break;
										}
										writer.write(chunk, pstart, nlpos - pstart);
										writer.newLine();
										pstart = nlpos + 1;
									}
								}
								else {
									writer.write(chunk);
								}
								start += end;
							}
							catch(BadLocationException e) {
								log.warning("Error reading log data: " + e);
								try {
									writer.close();
								}
								catch(IOException cloge) { }
								return "Error reading log data";
							}
						}
					}
				}
			}
			catch(IOException e) {
				try {
					writer.close();
				}
				catch(IOException cloge) { }
				log.warning("Error writing saved log file " + dest + ": " + e);
				return "Error writing file " + dest;
			}

			try {
				writer.close();
				return "";
			}
			catch(IOException e) {
				log.warning("Error closing saved log file " + dest + ": " + e);
				return "Error closing file " + dest;
			}
		}

		/**
		 * Returns true and raises the existing window when there is one; synchronized with
		 * createLogFrame and disposeLogFrame on the view's monitor.
		 */
		private synchronized boolean showLogFrame() {
			checkUI(false, "showLogFrame");

			if(logFrame != null) {
				if(isMacOSX()) {
					activateMacOSX();
				}
				invokeUI(new ActionUI() {
					protected void action() {
						logFrame.toFront();
					}
				});
				return true;
			}
			return false;
		}

		/**
		 * Disposes the window and its peer on the event thread, drops the level box and text area,
		 * and resets the progress indices under both log locks; logDataStart and logDataAvailable
		 * are kept.
		 */
		private synchronized void disposeLogFrame() {
			checkUI(false, "disposeLogFrame");

			if(logFrame != null) {
				log.debug("disposing log frame");
				
				invokeUI(new ActionUI() {
					protected void action() {
						ComponentPeer peer = getComponentPeer(logFrame);
						logFrame.dispose();
						disposePeer(peer);

						levelSelection = null;
						synchronized(textAreaLock) {
							if(logTextArea != null) {
								logTextArea.setText("");
								logTextArea = null;
							}
						}
					}
				});
				logFrame = null;
			}

			synchronized(logDataLockSD) {
				synchronized(logDataLock) {
					logDataScheduled = 0;
					logDataNotified = 0;
					logDataDisplayed = 0;
				}
			}
		}

		/**
		 * Starts from a fresh window: any existing one is disposed first, then the new one is
		 * created on the event thread.
		 */
		private synchronized void createLogFrame(final String logTitle) {
			checkUI(false, "createLogFrame");

			disposeLogFrame();

			invokeUI(new ActionUI() {
				protected void action() {
					createLogFrameUI(logTitle);
				}
			});
		}

		private void createLogFrameUI(String logTitle) {
			checkUI(true, "createLogFrameUI");

			// Closing is handled by hand: DO_NOTHING_ON_CLOSE plus a windowClosing listener that
			// disposes the window and stops log updates on the action thread. The listener removes
			// itself once the window has closed.
			logFrame = new JDialog((Frame)null, logTitle);

			WindowAdapter wa = new WindowAdapter() {
				public void windowClosed(WindowEvent evt) {
					evt.getWindow().removeWindowListener(this);
				}
				public void windowClosing(WindowEvent evt) {
					runAction(new Action(false) {
						protected void action() {
							disposeLogFrame();
							control.setLogUpdates(false);
						}
					});
				}
			};
			logFrame.addWindowListener(wa);
			logFrame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		}

		/**
		 * Closes a license question that is showing, from a worker thread; show then returns
		 * CLOSED_OPTION, which counts as not accepted.
		 */
		private synchronized void disposeLicenseDialog() {
			checkUI(false, "disposeLicenseDialog");

			invokeUI(new ActionUI() {
				protected void action() {
					if(licenseDialog != null) {
						licenseDialog.dispose();
						licenseDialog = null;
					}
				}
			});
		}

		/**
		 * Returns true and raises the existing properties dialog when there is one; otherwise
		 * returns false so showProperties builds a new one.
		 */
		private synchronized boolean showPropertiesDialog() {
			checkUI(false, "showPropertiesDialog");

			if(propsDialog != null) {
				if(isMacOSX()) {
					activateMacOSX();
				}
				invokeUI(new ActionUI() {
					protected void action() {
						propsDialog.toFront();
					}
				});
				return true;
			}
			return false;
		}

		/**
		 * Also clears panelInfo, so later confirmPropertiesTabCloseUI calls find no unsaved edits
		 * to ask about.
		 */
		private synchronized void disposePropertiesDialog() {
			checkUI(false, "disposePropertiesDialog");

			if(propsDialog != null) {
				log.debug("disposing properties dialog");

				invokeUI(new ActionUI() {
					protected void action() {
						ComponentPeer peer = getComponentPeer(propsDialog);
						propsDialog.dispose();
						disposePeer(peer);
					}
				});
				
				propsDialog = null;
				panelInfo = null;
				multiBox1 = null;
				multiBox2 = null;
				multiBox3 = null;
				multiBox4 = null;
				panel4 = null;
				panel5 = null;
			}
		}

		/**
		 * Packs the dialog without letting wrapped HTML labels set its size. Before first display
		 * the help boxes get width 100 and twice their current height while packing, then are
		 * released; once visible, the Packages and Modules panels are pinned to their current size
		 * during a repack.
		 */
		private void packPropertiesDialogUI() {
			checkUI(true, "packPropertiesDialogUI");

			if (propsDialog != null) {
				if (!propsDialog.isVisible()) {
					if(multiBox1 != null) {
						Dimension size = new Dimension(100, multiBox1.getPreferredSize().height * 2);
						multiBox1.setPreferredSize(size);
						multiBox2.setPreferredSize(size);
						multiBox3.setPreferredSize(size);
						multiBox4.setPreferredSize(size);

						propsDialog.pack();

						multiBox1.setPreferredSize(null);
						multiBox2.setPreferredSize(null);
						multiBox3.setPreferredSize(null);
						multiBox4.setPreferredSize(null);
					}
					else {
						propsDialog.pack();
					}
				}
				else if(panel4 != null && panel5 != null) {
					panel4.setPreferredSize(panel4.getSize());

					panel5.setPreferredSize(panel5.getSize());

					propsDialog.pack();

					panel4.setPreferredSize(null);
					panel5.setPreferredSize(null);
				}
				else {
					propsDialog.pack();
				}
			}
		}

		/**
		 * Disposes any existing dialog, then creates the empty shell on the event thread;
		 * doShowPropertiesUI fills it.
		 */
		private synchronized void createPropertiesDialog(final String serverName) {
			checkUI(false, "createPropertiesDialog");

			disposePropertiesDialog();

			invokeUI(new ActionUI() {
				protected void action() {
					createPropertiesDialogUI(serverName);
				}
			});
		}

		private void createPropertiesDialogUI(String serverName) {
			checkUI(true, "createPropertiesDialogUI");

			// Closing goes through confirmPropertiesTabCloseUI, so unsaved edits are offered for
			// saving first; the listener removes itself once the window has closed.
			propsDialog = new JDialog((Frame)null, serverName + " Server Properties");

			WindowAdapter wa = new WindowAdapter() {
				public void windowClosed(WindowEvent evt) {
					evt.getWindow().removeWindowListener(this);
				}
				public void windowClosing(WindowEvent evt) {
					confirmPropertiesTabCloseUI(new Action(false) {
						protected void action() {
							disposePropertiesDialog();
						}
					});
				}
			};
			propsDialog.addWindowListener(wa);
			propsDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		}

		/**
		 * Runs closeAction after dealing with unsaved edits on the selected tab. The first changed
		 * value asks Save all changes: Yes saves in the background and runs closeAction only if
		 * all saves succeed, Cancel or closing drops it, and No reverts this and every later
		 * changed value.
		 */
		private void confirmPropertiesTabCloseUI(final Action closeAction) {
			checkUI(true, "confirmPropertiesTabCloseUI");

			if(panelInfo != null) {
				int choice2 = JOptionPane.YES_OPTION;
				JTabbedPane tabbedPane = (JTabbedPane)propsDialog.getContentPane().getComponent(0);
				int tab = tabbedPane.getSelectedIndex();
				if(tab >= 0 && tab < panelInfo.length && panelInfo[tab] != null) {
					final PropertiesPanelInfo pi = panelInfo[tab];
					String[] propertyNames = pi.getPropertyNames();
					PropertyValue[] propertyValues = pi.getPropertyValues();
					for(int i = 0; i < propertyNames.length; ++i) {
						if(propertyValues[i] != null) {
							String value = propertyValues[i].getValue().trim();
							String initVal = propertyValues[i].getInitialValue();
							if(value.equals(initVal)) {
								continue;
							}
							if(choice2 == JOptionPane.YES_OPTION) {
								choice2 = showConfirmDialog(propsDialog,
											"The current properties tab has unsaved changes. Save all changes?",
											"Unsaved Property Changes", JOptionPane.YES_NO_CANCEL_OPTION);
							}
							if(choice2 == JOptionPane.YES_OPTION) {
								runAsync(new Action() {
									protected void action() {
										if(propertiesApply(pi)) {
											// After saving on a worker, a UI action is sent back
											// to the event thread, while any other action runs
											// directly on that worker.
											if(closeAction instanceof ActionUI) {
												invokeUI((ActionUI)closeAction);
											}
											else {
												closeAction.run();
											}
										}
									}
								});
								return;
							}
							if(choice2 != JOptionPane.NO_OPTION) {
								return;
							}
							propertyValues[i].setValue(initVal);
						}
					}
				}
			}
			// Without edits, an ActionUI runs at once here, an async action goes to runAsync and
			// any other to runAction.
			if(closeAction instanceof ActionUI) {
				closeAction.run();
			}
			else if(closeAction.isRunAsync()) {
				runAsync(closeAction);
			}
			else {
				runAction(closeAction);
			}
		}

		/**
		 * True when any package status contains Installed; runtimes before 0.6 and any error give
		 * false. Uses the same name,field,status parsing as refreshPackageList.
		 */
		public boolean isRelaunchNeeded() {
			checkUI(false, "isRelaunchNeeded");

			// A runtime version before 0.6, such as 0.5, never needs a relaunch.
			if(context.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
				return false;
			}

			String allPackageStatus = "";
			try {
				allPackageStatus = control.getRuntime().getAllPackageStatus();
			}
			catch(RuntimeActionException e) {
				log.reportError(e.getMessage());
				return false;
			}
			catch(RuntimeErrorException e) {
				reportServerError(e);
				return false;
			}
			log.debug("isRelaunchNeeded: allPackageStatus=" + allPackageStatus);
			int start = 0;
			for( ; ; ) {
				int comma1 = allPackageStatus.indexOf(',', start);
				if(comma1 == -1) break;

				int comma2 = allPackageStatus.indexOf(',', comma1 + 1);
				if(comma2 == -1) break;

				int comma3 = allPackageStatus.indexOf(',', comma2 + 1);
				if(comma3 == -1) {
					comma3 = allPackageStatus.length();
				}

				String status = allPackageStatus.substring(comma2 + 1, comma3);
				if(status.contains("Installed")) {
					return true;
				}

				start = comma3 + 1;
			}

			return false;
		}

		/**
		 * Applies one chunk ending at endChunk. Text before logDataStart is cut: with start 1000,
		 * end 1200 and a 300-character chunk, only the last 200 remain. Above MAX_LOG_DATA, text
		 * up to the end of the line holding offset newLogData.length is removed first; a chunk
		 * ending at or before the start is ignored.
		 */
		private void updateTextArea(String newLogData, int endChunk) {
			if(endChunk > logDataStart) {
				if(newLogData.length() > endChunk - logDataStart) {
					newLogData = newLogData.substring(newLogData.length() - (endChunk - logDataStart));
				}
				synchronized(textAreaLock) {
					if(logTextArea != null) {
						Document doc = logTextArea.getDocument();
						if(doc.getLength() > MAX_LOG_DATA) {
							// drop old text from the start, up to the end of a whole line
							int end = newLogData.length();
							Element root = doc.getDefaultRootElement();
							int line = root.getElementIndex(end);
							if(line >= 0) {
								end = root.getElement(line).getEndOffset();
							}
							logTextArea.replaceRange("", 0, end);
						}
						logTextArea.append(newLogData);
					}
				}
				logDataDisplayed = endChunk;
			}
		}

		/**
		 * One fetched chunk and the log index just past it, queued until the event thread applies
		 * it.
		 */
		private class TextAreaUpdate {
			private String newLogData;
			private int endChunk;

			public TextAreaUpdate(String newLogData, int endChunk) {
				super();
				this.newLogData = newLogData;
				this.endChunk = endChunk;
			}

			public void doUpdate() {
				updateTextArea(newLogData, endChunk);
			}
		}

        private class ScheduledUpdateTextArea extends Action
        {
            /**
             * Timed follow-up fetch scheduled by updateLog. It clears the pending marker, fetches
             * up to MAX_LOG_CHUNK characters and, if more remains, schedules another run. Example:
             * available 70000 and notified 30000; this run fetches 30000 to 60000 and schedules
             * one more for the last 10000.
             */
            public ScheduledUpdateTextArea()
            {
                super(false);
            }

            @Override
            protected void action()
            {
                boolean updated = false;

                synchronized(logDataLock)
                {
                    nextLogTextAreaUpdate = 0;

                    if (!runtime.isShutdown() && logTextArea != null)
                    {
                        // update text in chunks of at most 30000 characters, catching up if we've got behind
                        int fetched = Math.min(logDataAvailable - logDataNotified, MAX_LOG_CHUNK);

                        int newReached = logDataNotified + fetched;

                        // record how far updates have been scheduled
                        if (newReached > logDataScheduled)
                            logDataScheduled = newReached;

                        long now = System.currentTimeMillis();
                        String update = control.getRuntime().getLogData(logDataNotified, fetched);
                        logDataNotified = newReached;
                        lastLogTextAreaUpdate = now;

                        textAreaUpdates.addUpdate(update, newReached);
                        updated = true;

                        if (logDataNotified < logDataAvailable)
                        {
                            // more to do
                            nextLogTextAreaUpdate = now + LOG_UPDATE_INTERVAL/2;
                            logDataScheduled = logDataAvailable;

                            runAction(new ScheduledUpdateTextArea(), nextLogTextAreaUpdate);
                        }
                    }
                }

                // The chunk is shown through invokeUI, which waits, so this must run on a worker
                // thread.
                if (updated)
                    invokeUI(textAreaUpdates);
            }
        }

        private class PropertyValueSingle implements PropertyValue
        {
            /**
             * The field's preferred width is clamped to 320 to 420 pixels; a 500-pixel value
             * becomes 420 with the caret moved to the start so the beginning stays visible, and it
             * may still grow to 5000 when the dialog widens.
             */
            private final int                       MIN_TEXT                    = 320;
            private final int                       MAX_TEXT                    = 420;

            private JTextField                      textField;
            private String                          initialValue;

            public PropertyValueSingle(String propName, String propValue, Container tabPane)
            {
                checkUI(true, "PropertyValueSingle");

                JLabel lbl = new JLabel(propName);

                lbl.setHorizontalAlignment(SwingConstants.TRAILING);
                lbl.setFont(font);

                textField = new JTextField();
                textField.setFont(font);
                setValue(propValue);

                int width = textField.getPreferredSize().width;
                int widthAdj = width < MIN_TEXT ? MIN_TEXT : width > MAX_TEXT ? MAX_TEXT : width;

                if (widthAdj != width)
                    textField.setPreferredSize(new Dimension(widthAdj, textField.getPreferredSize().height));

                // we allow resize beyond our preferred size
                textField.setMaximumSize(new Dimension(5000, textField.getPreferredSize().height));

                if (widthAdj < width)
                    textField.setCaretPosition(0);

                // and add it starting at a reasonable position
                Box horizBox = new Box(BoxLayout.X_AXIS);
                horizBox.add(Box.createHorizontalStrut(10));
                horizBox.add(lbl);
                horizBox.add(Box.createHorizontalStrut(10));
                horizBox.add(textField);
                horizBox.add(Box.createHorizontalStrut(10));

                tabPane.add(Box.createVerticalStrut(10));
                tabPane.add(horizBox);
            }

            public void setHighlight(int index)
            {
                checkUI(true, "setHighlight");

                // A single field has only index 0, so any other index is logged as an internal
                // error and the field is highlighted anyway.
                if (index != 0)
                	log.println("LansaLor internal error: PropertyValueSingle.setHighlight index not zero");

                textField.setForeground(Color.RED);
            }

            public void clearHighlight()
            {
                checkUI(true, "clearHighlight");

                textField.setForeground(Color.BLACK);
            }

            public String getValue()
            {
                checkUI(true, "getValue");

                return textField.getText();
            }

            public void setValue(String propValue)
            {
                checkUI(true, "setValue");

                textField.setText(propValue);
            }

            public String getInitialValue()
            {
                checkUI(true, "getInitialValue");

                return initialValue;
            }

            public void setInitialValue(String value)
            {
                checkUI(true, "setInitialValue");

                initialValue = value;
            }

            public int getMaxIndex()
            {
                checkUI(true, "getMaxIndex");

                return 0;
            }
        }

        private class PropertyValueMultiple implements PropertyValue
        {
            /**
             * Editor for a newline-separated list of up to eight values, one row each with - and +
             * buttons. Rows go into the tab panel right after the components present at
             * construction, each as a strut and a box, and getValue joins the fields with
             * newlines.
             */
            private final int                       MAX_BOXES                   = 8;
            private final int                       MIN_TEXT                    = 220;
            private final int                       MAX_TEXT                    = 300;

            private String                          propName;
            private Container                       tabPane;
            private int                             componentCount;
            private java.util.ArrayList<Box>        boxes                       = new java.util.ArrayList<Box>();
            private String                          initialValue;

            public PropertyValueMultiple(String propName, String propValue, Container tabPane)
            {
                checkUI(true, "PropertyValueMultiple");

                this.propName = propName;
                this.tabPane = tabPane;
                this.componentCount = tabPane.getComponentCount();

                setValue(propValue);
            }

            public void setHighlight(int index)
            {
                checkUI(true, "setHighlight");

                // Row layout: child 1 is the label and child 3 the inner box, which holds the
                // field at 0, the - button at 2 and the + button at 4.
                Box mainBox = boxes.get(index);
                Box secondLevelBox = (Box)mainBox.getComponent(3);
                JTextField txt = (JTextField)secondLevelBox.getComponent(0);
                txt.setForeground(Color.RED);
            }

            public void clearHighlight()
            {
                checkUI(true, "clearHighlight");

                for (int boxIndex = 0; boxIndex < boxes.size(); boxIndex++)
                {
                    Box mainBox = boxes.get(boxIndex);
                    Box secondLevelBox = (Box)mainBox.getComponent(3);
                    JTextField txt = (JTextField)secondLevelBox.getComponent(0);
                    txt.setForeground(Color.BLACK);
                }
            }

            public String getValue()
            {
                checkUI(true, "getValue");

                Box firstBox = boxes.get(0);
                Box firstSecondLevelBox = (Box)firstBox.getComponent(3);
                JTextField firstTxt = (JTextField)firstSecondLevelBox.getComponent(0);

                StringBuilder sb = new StringBuilder(firstTxt.getText());

                for (int i = 1; i < boxes.size(); i++)
                {
                    sb.append('\n');

                    Box mainBox = boxes.get(i);
                    Box secondLevelBox = (Box)mainBox.getComponent(3);
                    JTextField txt = (JTextField)secondLevelBox.getComponent(0);
                    sb.append(txt.getText());
                }

                return sb.toString();
            }

            public void setValue(String propValue)
            {
                checkUI(true, "setValue");

                JLabel label = null;

                // The old first label is reused for the new first row, keeping the size that
                // initPropsPanelUI forced on it.
                if (boxes.size() > 0)
                    label = (JLabel)boxes.get(0).getComponent(1);

                while (boxes.size() > 0)
                    removeBox(0);

                int i = 0;

                // Splits on newlines, skipping empty lines except a first one, and stops at eight
                // rows. Example: "a\n\nb" gives rows a and b; an empty string gives one empty row.
                while (i == 0 || i < propValue.length())
                {
                    if (boxes.size() == MAX_BOXES)
                    {
                        log.warning("can't have more than " + MAX_BOXES + " values for property '" + propName + "'");

                        break;
                    }

                    int j = propValue.indexOf('\n', i);

                    if (j == -1)
                        j = propValue.length();

                    if (i != j || i == 0)
                        addBox(propValue.substring(i, j), boxes.size(), boxes.size() == 0 ? label : null);

                    i = j + 1;
                }

                checkButtons();

                // now that we've reloaded the properties, need to pack again
                if (propsDialog.isVisible())
                    packPropertiesDialogUI();
            }

            private void removeBox(int boxIndex)
            {
                checkUI(true, "removeBox");

                boxes.remove(boxIndex);
                // Each value owns two adjacent tabPane slots: a vertical strut at componentCount +
                // boxIndex*2 and its row box right after it. Removing the same index twice takes
                // the strut first and then the box, which has shifted into that slot. For example,
                // with componentCount 5 and boxIndex 2, both calls remove index 9.
                tabPane.remove(componentCount + boxIndex*2);
                tabPane.remove(componentCount + boxIndex*2);
            }

            public String getInitialValue()
            {
                checkUI(true, "getInitialValue");

                return initialValue;
            }

            public void setInitialValue(String value)
            {
                checkUI(true, "setInitialValue");

                initialValue = value;
            }

            public int getMaxIndex()
            {
                checkUI(true, "getMaxIndex");

                return boxes.size() - 1;
            }

            private void removeValue(Box mainBox)
            {
                checkUI(true, "removeValue");

                // If the first row goes, the next row becomes first and its blank label gets the
                // property name. The - button is disabled with a single row, so a row always
                // remains.
                int boxIndex = boxes.indexOf(mainBox);

                removeBox(boxIndex);

                if (boxIndex == 0)
                {
                    // first item, need to reset label
                    JLabel remainingLabel = (JLabel)boxes.get(0).getComponent(1);

                    remainingLabel.setText(propName);
                }

                checkButtons();

                packPropertiesDialogUI();
            }

            private void addValue(Box mainBox)
            {
                checkUI(true, "addValue");

                // The new empty row goes right after the clicked one and receives focus.
                int boxIndex = boxes.indexOf(mainBox);

                addBox("", boxIndex + 1, null);
                checkButtons();

                Box twoLevelsDownBox = (Box)boxes.get(boxIndex + 1).getComponent(3);
                JTextField txt = (JTextField)twoLevelsDownBox.getComponent(0);
                txt.requestFocusInWindow();

                packPropertiesDialogUI();
            }

            private void addBox(String propValue, int boxIndex, JLabel label)
            {
                // A label passed in is used as is; later rows get a blank label fixed to the first
                // label's size.
                checkUI(true, "addBox");

                Box mainBox = new Box(BoxLayout.X_AXIS);
                JLabel lbl;

                if (label == null)
                {
                    lbl = new JLabel(boxIndex == 0 ? propName : " ");
                    lbl.setHorizontalAlignment(SwingConstants.TRAILING);
                    lbl.setFont(font);

                    if (boxIndex > 0)
                    {
                        // fix the width, else different label text will result in misaligned text fields
                        Dimension dim = ((JLabel)boxes.get(0).getComponent(1)).getPreferredSize();

                        lbl.setPreferredSize(dim);
                        lbl.setMinimumSize(dim);
                        lbl.setMaximumSize(dim);
                    }
                }
                else
                    lbl = label;

                mainBox.add(Box.createHorizontalStrut(10));
                mainBox.add(lbl);

                JTextField txt = new JTextField();

                // contentDir fields accept dropped files through DirTransferHandler only when
                // there is no tray observer.
                if ("contentDir".equals(propName) && trayObserver == null)
                {
                    TransferHandler currentHandler = txt.getTransferHandler();
                    TransferHandler dirHandler = new DirTransferHandler(currentHandler);

                    txt.setTransferHandler(dirHandler);
                }

                txt.setFont(font);
                txt.setText(propValue);

                int width = txt.getPreferredSize().width;
                int widthAdj = width < MIN_TEXT ? MIN_TEXT : width > MAX_TEXT ? MAX_TEXT : width;

                if (widthAdj != width)
                    txt.setPreferredSize(new Dimension(widthAdj, txt.getPreferredSize().height));

                // we allow resize beyond our preferred size
                txt.setMaximumSize(new Dimension(5000, txt.getPreferredSize().height));

                if (widthAdj < width)
                    txt.setCaretPosition(0);

                final Document doc = txt.getDocument();

                doc.addDocumentListener(
                    new DocumentListener()
                    { 
                        public void changedUpdate(DocumentEvent e)
                        {
                            //Plain text components don't fire these events.
                        }

                        // Any insertion rechecks the buttons, but a deletion only when the field
                        // becomes empty, the only deletion that can change a button.
                        public void insertUpdate(DocumentEvent e)
                        {
                            checkButtons();
                        }

                        public void removeUpdate(DocumentEvent e)
                        {
                            if (doc.getLength() == 0)
                                checkButtons();
                        }
                    }
                );

                Box txtBox = new Box(BoxLayout.X_AXIS);
                txtBox.add(txt);

                JButton btnRemove = new JButton("-");

                btnRemove.setFont(font);

                btnRemove.addActionListener(
                    new java.awt.event.ActionListener()
                    {
                        public void actionPerformed(java.awt.event.ActionEvent ev)
                        {
                            try
                            {
                                removeValue(mainBox);
                            }
                            catch(Throwable e)
                            {
                                reportFatalExceptionUI(e);
                            }
                        }
                    }
                );

                txtBox.add(Box.createHorizontalStrut(10));
                txtBox.add(btnRemove);

                JButton btnAdd = new JButton("+");

                btnAdd.setFont(font);

                btnAdd.addActionListener(
                    new java.awt.event.ActionListener()
                    {
                        public void actionPerformed(java.awt.event.ActionEvent ev)
                        {
                            try
                            {
                                addValue(mainBox);
                            }
                            catch(Throwable e)
                            {
                                reportFatalExceptionUI(e);
                            }
                        }
                    }
                );

                txtBox.add(Box.createHorizontalStrut(10));
                txtBox.add(btnAdd);

                mainBox.add(Box.createHorizontalStrut(10));
                mainBox.add(txtBox);
                mainBox.add(Box.createHorizontalStrut(10));

                boxes.add(boxIndex, mainBox);

                // The strut goes in before the row, keeping the two-slots-per-value layout that
                // removeBox relies on. For example, componentCount 5 and boxIndex 1 put the strut
                // at 7 and the row at 8.
                tabPane.add(Box.createVerticalStrut(10),       componentCount + boxIndex*2);
                tabPane.add(mainBox,                           componentCount + 1 + boxIndex*2);
            }

            private void checkButtons()
            {
                // - is disabled when one row is left. + on a row is disabled at eight rows, or
                // when that row or the next is empty. Example: rows a, empty, b leave + off on the
                // first two and on for b.
                checkUI(true, "checkButtons");

                Box firstMainBox = boxes.get(0);
                Box firstSecondLevelBox = (Box)firstMainBox.getComponent(3);
                JTextField firstTxt = (JTextField)firstSecondLevelBox.getComponent(0);

                String textNext = firstTxt.getText();

                for (int i = 0; i < boxes.size(); i++)
                {
                    // '-' button
                    boolean disable = boxes.size() == 1;
                    Box mainBox = boxes.get(i);
                    Box secondLevelX = (Box)mainBox.getComponent(3);
                    JButton btn = (JButton)secondLevelX.getComponent(2);

                    if (disable == btn.isEnabled())
                        btn.setEnabled(!disable);       // only update if required

                    // '+' button
                    String textThis = textNext;

                    if (i + 1 < boxes.size())
                    {
                        Box nextMainBox = boxes.get(i + 1);
                        Box nextSecondLevelBox = (Box)nextMainBox.getComponent(3);
                        JTextField nextTxt = (JTextField)nextSecondLevelBox.getComponent(0);

                        textNext = nextTxt.getText();
                    }
                    else
                        textNext = null;

                    disable = boxes.size() == MAX_BOXES || "".equals(textThis) || "".equals(textNext);
                    mainBox = boxes.get(i);

                    secondLevelX = (Box)mainBox.getComponent(3);
                    btn = (JButton)secondLevelX.getComponent(4);

                    if (disable == btn.isEnabled())
                        btn.setEnabled(!disable);       // only update if required
                }
            }
        }

        /**
         * Wraps the field's original handler: file-list drops are accepted as LINK and put the
         * first file's absolute path into the field; every other import, export and drag image
         * call goes to the original handler.
         */
        private class DirTransferHandler extends TransferHandler
        {
            private TransferHandler defaultHandler;

            public DirTransferHandler(TransferHandler defaultHandler)
            {
                this.defaultHandler = defaultHandler;
            }
            
            @Override
            public boolean canImport(TransferHandler.TransferSupport support)
            {
                if (!support.isDrop())
                    return defaultHandler.canImport(support);

                if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                     return defaultHandler.canImport(support); 
                
                support.setDropAction(LINK);
                
                return true;
            }            

            @Override
            public boolean importData(TransferHandler.TransferSupport support)
            {
                if (!canImport(support))
                    return false;

                if (!support.isDrop())
                    return defaultHandler.importData(support);

                if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                    return defaultHandler.importData(support);

                java.util.List<File> files;

                try
                {
                    // fetch the Transferable and its data
                    files = (java.util.List)support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                }
                catch (UnsupportedFlavorException e)
                {
                    return false;
                }
                catch (IOException e)
                {
                    return false;
                }
                
                // An empty file list is refused, leaving the field unchanged.
                if (files.size() == 0)
                    return false;

                File f = files.get(0);

                JTextField txt = (JTextField)support.getComponent();
                txt.setText(f.getAbsolutePath());
                txt.requestFocusInWindow();

                return true;
            }

            @Override
            public void exportAsDrag(JComponent comp, InputEvent e, int action)
            {
                defaultHandler.exportAsDrag(comp, e, action);
            }

            @Override
            public void exportToClipboard(JComponent comp, java.awt.datatransfer.Clipboard clip, int action)
            {
                defaultHandler.exportToClipboard(comp, clip, action);
            }

            @Override
            public int getSourceActions(JComponent c)
            {
                return defaultHandler.getSourceActions(c);
            }

            @Override
            public boolean canImport(JComponent comp, java.awt.datatransfer.DataFlavor[] transferFlavors)
            {
                return defaultHandler.canImport(comp, transferFlavors);
            }

            @Override
            public boolean importData(JComponent comp, Transferable t)
            {
                return defaultHandler.importData(comp, t);
            }

            @Override
            public java.awt.Image getDragImage()
            {
                return defaultHandler.getDragImage();
            }

            @Override
            public java.awt.Point getDragImageOffset()
            {
                return defaultHandler.getDragImageOffset();
            }

            @Override
            public Icon getVisualRepresentation(Transferable t)
            {
                return defaultHandler.getVisualRepresentation(t);
            }

            @Override
            public void setDragImage(java.awt.Image img)
            {
                defaultHandler.setDragImage(img);
            }

            @Override
            public void setDragImageOffset(java.awt.Point p)
            {
                defaultHandler.setDragImageOffset(p);
            }

            @Override
            protected Transferable createTransferable(JComponent c)
            {
                // createTransferable and exportDone are protected in TransferHandler, so they are
                // invoked on the wrapped handler by reflection; a failure is logged and yields
                // null or nothing.
                try
                {
                    Class<?>[] parms = { javax.swing.JComponent.class };
                    java.lang.reflect.Method createTransferable = TransferHandler.class.getDeclaredMethod("createTransferable", parms);
                    
                    createTransferable.setAccessible(true);
                    
                    return (Transferable)createTransferable.invoke(defaultHandler, new Object[] {c});
                }
                catch(Exception e)
                {
                	log.errorEx("TrayControl: createTransferable error: " + e, e);

                    return null;
                }
            }

            @Override
            protected void exportDone(JComponent source, Transferable data, int action)
            {
                try
                {
                    Class<?>[] parms = { JComponent.class, Transferable.class, int.class };
                    java.lang.reflect.Method exportDone = TransferHandler.class.getDeclaredMethod("exportDone", parms);
                
                    exportDone.setAccessible(true);                
                    exportDone.invoke(defaultHandler, new Object[] {source, data, Integer.valueOf(action)});
                }
                catch(Exception e)
                {
                	log.errorEx("TrayControl: exportDone error: " + e, e);
                }
            }
        }

        /**
         * Worker action run when the Packages tab is selected: refreshes both lists, then clears
         * the status message that setStatus showed before it was queued.
         */
        private class RefreshPackagesPanel extends Action {
            private JLabel panelMessage;
            private JList<Object> apPackageList;
            private JList<Object> ipPackageList;
            private ArrayList<String> ipStatusList;

            public RefreshPackagesPanel(JLabel panelMessage,
                JList<Object> apPackageList,
                JList<Object> ipPackageList, ArrayList<String> ipStatusList) {
                this.panelMessage = panelMessage;
                this.apPackageList = apPackageList;
                this.ipPackageList = ipPackageList;
                this.ipStatusList = ipStatusList;
            }

            @Override
            protected void action() {
                refreshAvailPackageList(apPackageList, panelMessage);
                refreshPackageList(ipPackageList, ipStatusList, panelMessage);
                invokeUI(new ActionUI() {
                    @Override
                    protected void action() {
                        panelMessage.setText(" ");
                    }
                });
            }

            public void setStatus(final String status) {
                checkUI(true, "setStatus");
                panelMessage.setText(status);
            }
        }
	}

	/**
	 * Ties a tab's property names, editors, message label and error index together; the error
	 * index is a one-element array so UI actions can update it in place.
	 */
	private class PropertiesPanelInfo {
		private String[] propertyNames;
		private PropertyValue[] propertyValues;
		private JLabel propsMessage;
		private int[] propsErrorIndex;

		public PropertiesPanelInfo(String[] propertyNames, PropertyValue[] propertyValues, 
		     JLabel propsMessage, int[] propsErrorIndex) {
			this.propertyNames = propertyNames;
			this.propertyValues = propertyValues;
			this.propsMessage = propsMessage;
			this.propsErrorIndex = propsErrorIndex;
		}

		public String[] getPropertyNames() {
			return propertyNames;
		}

		public PropertyValue[] getPropertyValues() {
			return propertyValues;
		}

		public JLabel getPropertiesMessage() {
			return propsMessage;
		}

		public int[] getPropertiesErrorIndex() {
			return propsErrorIndex;
		}
	}

    /**
     * Menu listener that asks a control to show its properties on a worker thread, away from the
     * event thread.
     */
    private class PropertiesListener implements ActionListener {
        private ServerControl control;
        private TrayView view;

        public PropertiesListener(ServerControl control, TrayView view) {
            this.control = control;
            this.view = view;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            log.debug("TrayView: properties action");
            runAsync(new Action() {
                @Override
                protected void action() {
                    control.showProperties();
                }
            });
        }
    }

    /**
     * Menu listener that asks a control to show its log on a worker thread.
     */
    private class ShowLogListener implements ActionListener {
        private ServerControl control;
        private TrayView view;

        public ShowLogListener(ServerControl control, TrayView view) {
            this.control = control;
            this.view = view;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            log.debug("TrayView: show log action");
            runAsync(new Action() {
                @Override
                protected void action() {
                    control.showLog();
                }
            });
        }
    }

	/**
	 * Stops the server on a worker thread; errors go to the view's reportServerError.
	 */
	private class StopListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public StopListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}

		public void actionPerformed(ActionEvent e) {
			log.debug("TrayView: stop action");
			runAsync(new Action() {
				protected void action() {
					try {
						control.stopServer();
					} catch (RuntimeErrorException re) {
						view.reportServerError(re);
					}
				}
			});
		}
	}

	/**
	 * Asks the control for its about information on a worker thread; errors go to the view's
	 * reportServerError.
	 */
	private class AboutListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public AboutListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}

		public void actionPerformed(ActionEvent e) {
			log.debug("TrayView: about action");
			runAsync(new Action() {
				protected void action() {
					try {
						control.showAboutInfo();
					} catch (RuntimeErrorException re) {
						view.reportServerError(re);
					}
				}
			});
		}
	}

	/** Interface for displaying and accessing property values */
	private interface PropertyValue
		{
		/** Highlights value specified by index */
		public void setHighlight(int index);
		/** Clears any current highlight */
		public void clearHighlight();
		/** Gets the current property value */
		public String getValue();
		/** Sets the property value */
		public void setValue(String value);
		/** Gets the initial property value */
		public String getInitialValue();
		/** Sets the initial property value */
		public void setInitialValue(String value);
		/** Gets the maximum index (not value) */
		public int getMaxIndex();
		}

//-----------------------------------------------------------------------------
	private static class InstPackageSelectionListener
		implements ListSelectionListener
	{
		/**
		 * Refreshes Remove and Undo once a selection change settles, ignoring the intermediate
		 * adjusting events.
		 */
		private JList<Object>	packageList;
		private ArrayList<String> statusList;
		private JButton removeButton;
		private JButton undoButton;
		
		public InstPackageSelectionListener( JList<Object> packageList, ArrayList<String> statusList, 
			JButton removeButton, JButton undoButton )
		{
			this.packageList = packageList;
			this.statusList = statusList;
			this.removeButton = removeButton;
			this.undoButton = undoButton;
		}
		
		@Override
		public void valueChanged( ListSelectionEvent e )
		{
			if( !e.getValueIsAdjusting() ) {
				refreshPackageRemoveButton( packageList, statusList, removeButton );
				refreshPackageUndoButton( packageList, statusList, undoButton );
			}
		}
	}

    private static class AvailPackageSelectionListener implements ListSelectionListener {
        /**
         * Refreshes Install once a selection change in the available list settles.
         */
        private JList<Object> packageList;
        private JButton installButton;
        private JTextField apTextField;
        private boolean installing[];

        public AvailPackageSelectionListener(JList<Object> packageList, JButton installButton,
            JTextField apTextField, boolean installing[]) {
            this.packageList = packageList;
            this.installButton = installButton;
            this.apTextField = apTextField;
            this.installing = installing;
        }

        @Override
        public void valueChanged(ListSelectionEvent event) {
            if (!event.getValueIsAdjusting()) {
                refreshPackageInstallButton(packageList, installButton, apTextField, installing);
            }
        }
    }

    /**
     * About window built on first show and kept until dispose. The relaunch notice and button are
     * added or removed in place when the relaunch-needed state changes; dialogRelaunch records
     * which state the window shows.
     */
    private class AboutDialog {
        private TrayView trayView;
        private JDialog dialog;
        private boolean relaunch;
        private boolean dialogRelaunch;
        private boolean populated;
        private Container contentPane;
        private Box labelBox3;
        private int labelPos;
        private Box buttonBox;
        private JLabel panelMessage;

        public AboutDialog(TrayView trayView) {
            this.trayView = trayView;
        }

        /**
         * Resets the layout bookkeeping on the event thread so the next show builds a new window;
         * does nothing after shutdown.
         */
        public synchronized void dispose() {
            checkUI(false, "dispose");
            if (!runtime.isShutdown() && dialog != null) {
                invokeUI(new ActionUI() {
                    @Override
                    protected void action() {
                        ComponentPeer peer = getComponentPeer(dialog);
                        dialog.dispose();
                        disposePeer(peer);
                        dialogRelaunch = false;
                        populated = false;
                        contentPane = null;
                        labelBox3 = null;
                        labelPos = 0;
                        buttonBox = null;
                        panelMessage = null;
                    }
                });
                dialog = null;
            }
        }

        /**
         * Refreshes the relaunch state first, so the window reflects packages installed since it
         * was built.
         */
        public void show(final String serverName, final ArrayList<String> aboutInfoList, final String hostAndPort) {
            checkUI(false, "show");
            checkApplyRelaunch();
            showDialog(serverName, aboutInfoList, hostAndPort);
        }

        public synchronized void setMessage(final String message) {
            checkUI(false, "setMessage");
            if (panelMessage != null) {
                invokeUI(new ActionUI() {
                    @Override
                    protected void action() {
                        panelMessage.setText(message);
                    }
                });
            }
        }

        public void checkApplyRelaunch() {
            checkUI(false, "checkApplyRelaunch");
            applyRelaunch(trayView.isRelaunchNeeded());
        }

        private synchronized void showDialog(final String serverName, final ArrayList<String> aboutInfoList,
            final String hostAndPort) {
            checkUI(false, "showDialog");

            if (!populated) {
                invokeUI(new ActionUI() {
                    @Override
                    protected void action() {
                        populateUI(serverName, aboutInfoList, hostAndPort);
                        if (relaunch) {
                            populateRelaunchUI();
                        } else {
                            pack();
                        }
                        dialog.setLocationRelativeTo(null);
                    }
                });

                populated = true;
            }

            if (isMacOSX()) {
                activateMacOSX();
            }

            invokeUI(new ActionUI() {
                @Override
                protected void action() {
                    dialog.setVisible(true);
                    dialog.toFront();
                }
            });
        }

        /**
         * Stores the state and, if the built window shows the other state, rebuilds only the
         * relaunch part.
         */
        private synchronized void applyRelaunch(boolean relaunch) {
            checkUI(false, "applyRelaunch");
            this.relaunch = relaunch;
            if (populated) {
                if (dialogRelaunch != this.relaunch) {
                    invokeUI(new ActionUI() {
                        @Override
                        protected void action() {
                            populateRelaunchUI();
                        }
                    });
                }
            }

        }

        private void populateUI(String serverName, ArrayList<String> aboutInfoList, String hostAndPort) {
            checkUI(true, "populateUI");

            dialog = new JDialog((Frame) null, "About " + serverName);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            contentPane = dialog.getContentPane();
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
            contentPane.add(Box.createVerticalStrut(15));

            for (int i = 0; i < aboutInfoList.size(); i++) {
                Box labelBox = new Box(BoxLayout.X_AXIS);
                labelBox.add(Box.createHorizontalStrut(20));
                JLabel label = new JLabel(aboutInfoList.get(i));
                label.setFont(font);
                labelBox.add(label);
                labelBox.add(Box.createHorizontalStrut(20));
                contentPane.add(labelBox);
                contentPane.add(Box.createVerticalStrut(2));
            }

            JLabel label2 = null;
            // A value with a colon is described as host and port, otherwise as the local host; an
            // empty value adds no line.
            if (!"".equals(hostAndPort)) {
                if (hostAndPort.indexOf(':') != -1) {
                    label2 = new JLabel("Running on host and port " + hostAndPort);
                } else {
                    label2 = new JLabel("Running on local host " + hostAndPort);
                }
                label2.setFont(font);
            }

            if (label2 != null) {
                Box labelBox2 = new Box(BoxLayout.X_AXIS);
                labelBox2.add(Box.createHorizontalStrut(20));
                labelBox2.add(label2);
                labelBox2.add(Box.createHorizontalStrut(20));
                contentPane.add(Box.createVerticalStrut(15));
                contentPane.add(labelBox2);
            }

            // labelPos marks where the relaunch notice goes: after the information and host lines,
            // before the message label.
            labelPos = contentPane.getComponentCount();

            panelMessage = new JLabel(" ");
            panelMessage.setFont(font);
            panelMessage.setForeground(Color.RED);

            contentPane.add(Box.createVerticalStrut(10));
            Box labelBox = new Box(BoxLayout.X_AXIS);
            labelBox.add(Box.createHorizontalStrut(10));
            labelBox.add(Box.createHorizontalGlue());
            labelBox.add(panelMessage);
            labelBox.add(Box.createHorizontalGlue());
            labelBox.add(Box.createHorizontalStrut(10));
            contentPane.add(labelBox);
            contentPane.add(Box.createVerticalStrut(10));

            JButton closeButton = new JButton("Close");
            closeButton.setFont(font);
            closeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    runAction(new Action(false) {
                        @Override
                        protected void action() {
                            dispose();
                        }
                    });
                }
            });

            JButton updatesButton = null;
            // Versions are compared number by number, so 0.6 and 1.0 show the button and 0.5 does
            // not.
            if (context.compareVersion("0.6", trayView.getControl().getRuntimeVersion()) <= 0) {
                updatesButton = new JButton("Show updates");
                updatesButton.setFont(font);
                updatesButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        runAsync(new Action() {
                            @Override
                            protected void action() {
                                if (runtime.isShutdown()) {
                                    return;
                                }
                                String status;
                                ArrayList<String> updateList = new ArrayList<String>();
                                try {
                                    // getUpdateNames fills the list and returns null, or returns a
                                    // status message; an empty list without a message becomes All
                                    // packages are up to date.
                                    status = trayView.getControl().getUpdateNames(updateList);
                                    if (status == null && updateList.size() == 0) {
                                        status = "All packages are up to date";
                                    }
                                } catch (RuntimeActionException e) {
                                    status = e.getMessage();
                                    log.reportError(status);
                                } catch (RuntimeErrorException e) {
                                    trayView.reportServerError(e);
                                    return;
                                }
                                if (status != null) {
                                    setMessage(status);
                                } else {
                                    String sname = trayView.getControl().getServerDisplayName();
                                    trayView.getUpdatesDialog()
                                        .show(sname, updateList, AboutDialog.this);
                                }
                            }
                        });
                    }
                });
            }

            String version = trayView.getNewVersion();
            if (version != null) {
                String progName = trayView.getProgName();
                String progVersion = trayView.getProgVersion();
                panelMessage.setText(progName + " " + progVersion + " is no longer supported." +
                    " For continued support and updates, please install " +
                    progName + " " + version + ".");
                if (updatesButton != null) {
                    updatesButton.setEnabled(false);
                }
            }

            buttonBox = new Box(BoxLayout.X_AXIS);
            buttonBox.add(Box.createHorizontalGlue());
            if (isWindowsLookAndFeel()) {
                buttonBox.add(closeButton);
                if (updatesButton != null) {
                    buttonBox.add(Box.createHorizontalStrut(10));
                    buttonBox.add(updatesButton);
                }
            } else {
                if (updatesButton != null) {
                    buttonBox.add(updatesButton);
                    buttonBox.add(Box.createHorizontalStrut(10));
                }
                buttonBox.add(closeButton);
            }
            buttonBox.add(Box.createHorizontalGlue());
            contentPane.add(buttonBox);
            contentPane.add(Box.createVerticalStrut(10));

            WindowAdapter listener = new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent event) {
                    event.getWindow().removeWindowListener(this);
                }

                @Override
                public void windowClosing(WindowEvent event) {
                    runAction(new Action(false) {
                        @Override
                        protected void action() {
                            dispose();
                        }
                    });
                }

                @Override
                public void windowOpened(WindowEvent event) {
                    // Index 1 is Close in the Windows order; otherwise the last component before
                    // the closing glue is Close, so both pick Close.
                    int buttonPos = isWindowsLookAndFeel() ? 1 : buttonBox.getComponentCount() - 2;
                    JButton defButton = (JButton) buttonBox.getComponent(buttonPos);
                    dialog.getRootPane().setDefaultButton(defButton);
                    defButton.requestFocus();
                }
            };
            dialog.addWindowListener(listener);
        }

        /**
         * Adds or removes the notice at labelPos and the Relaunch button with a strut at fixed
         * indices. Example, Windows order: glue, Close, strut, Show updates, glue becomes glue,
         * Relaunch, strut, Close, strut, Show updates, glue; index 3 is Close in both orders when
         * removing.
         */
        private void populateRelaunchUI() {
            checkUI(true, "populateRelaunchUI");

            if (relaunch) {
                JLabel topLabel = new JLabel("<html><center>New updates have been installed. To relaunch the runtime and activate these updates, click Relaunch.</center></html>");
                topLabel.setFont(font);
                labelBox3 = new Box(BoxLayout.X_AXIS);
                labelBox3.add(Box.createHorizontalStrut(10));
                labelBox3.add(topLabel);
                labelBox3.add(Box.createHorizontalStrut(10));
                contentPane.add(Box.createVerticalStrut(10), labelPos);
                contentPane.add(labelBox3, labelPos + 1);

                JButton relaunchBtn = new JButton("Relaunch");
                relaunchBtn.setFont(font);
                relaunchBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        runAsync(new Action() {
                            @Override
                            protected void action() {
                                try {
                                    trayView.getControl().getRuntime().relaunchRuntime();
                                } catch (RuntimeErrorException e) {
                                    trayView.reportServerError(e);
                                }
                            }
                        });
                    }
                });

                if (isWindowsLookAndFeel()) {
                    buttonBox.add(relaunchBtn, 1);
                    buttonBox.add(Box.createHorizontalStrut(10), 2);
                } else {
                    buttonBox.add(Box.createHorizontalStrut(10), 4);
                    buttonBox.add(relaunchBtn, 5);
                }
                dialog.getRootPane().setDefaultButton(relaunchBtn);
                relaunchBtn.requestFocus();

            } else {
                JButton defButton = (JButton) buttonBox.getComponent(3);
                dialog.getRootPane().setDefaultButton(defButton);
                defButton.requestFocus();

                contentPane.remove(labelPos + 1);
                contentPane.remove(labelPos);

                if (isWindowsLookAndFeel()) {
                    buttonBox.remove(2);
                    buttonBox.remove(1);
                } else {
                    buttonBox.remove(5);
                    buttonBox.remove(4);
                }
            }

            dialogRelaunch = relaunch;
            pack();
        }

        private void pack() {
            checkUI(true, "pack");
            // Pack with a doubled label height so the wrapped relaunch text gets room
            if (labelBox3 != null) {
                Dimension size = new Dimension(100, labelBox3.getPreferredSize().height * 2);
                labelBox3.setPreferredSize(size);
            }
            // The height is set back to automatic right after packing.
            dialog.pack();
            if (labelBox3 != null) {
                labelBox3.setPreferredSize(null);
            }
        }

    }
    /**
     * Window listing available updates for one view. Each show with a non-empty list rebuilds it
     * and an empty list closes it; the AboutDialog that opened it, if any, is told about the
     * relaunch state and final status.
     */
    private class UpdatesDialog
    {
        private TrayView trayView;
        private JDialog dialog;
        private boolean populated;
        private JList<Object> updateList;
        private AboutDialog aboutDialog;
        
        public UpdatesDialog(TrayView trayView)
        {
            this.trayView = trayView;
        }
        
        public synchronized void dispose()
        {
            checkUI(false, "dispose");
            
            if(runtime.isShutdown())
                return;
            
            if(dialog != null)
            {
                invokeUI(
                    new ActionUI()
                    {
                        protected void action()
                        {
                            ComponentPeer peer = getComponentPeer(dialog);
                            dialog.dispose();
                            disposePeer(peer);
                        }
                    }
                );
                dialog = null;
            }
            
            populated = false;
            updateList = null;
            aboutDialog = null;
        }
        
        public synchronized void show(final String serverName, final ArrayList<String> updateNames, AboutDialog aboutDialog)
        {
            checkUI(false, "show");
            
            if(runtime.isShutdown())
                return;
            
            // if there are no updates, then hide the dialog
            if(updateNames.size() == 0)
            {
                // An empty list closes any open window instead of showing an empty one.
                dispose();
                return;
            }
            
            if(populated)
                dispose();
            
            this.aboutDialog = aboutDialog;
            
            invokeUI(
                new ActionUI()
                {
                    protected void action()
                    {
                        populateUI(serverName);
                    }
                }
            );
            
            populated = true;

            if(isMacOSX())
                activateMacOSX();
            
            invokeUI(
                new ActionUI()
                {
                    protected void action()
                    {
                        refreshUpdateList(updateNames);
                        dialog.setVisible(true);
                        dialog.toFront();
                    }
                }
            );
        }
        
        private void populateUI(final String serverName)
        {
            checkUI(true, "populateUI");
            
            // The install flow sets installing and disables the button before asking, so a second
            // click does not start another install.
            dialog = new JDialog((Frame)null, serverName + " Updates");
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
            
            JLabel updatesLabel = new JLabel("<html>The following updates are available:</html>");
            updatesLabel.setFont(font);
            Box updatesLabelBox = new Box(BoxLayout.X_AXIS);
            updatesLabelBox.add(Box.createHorizontalStrut(10));
            updatesLabelBox.add(updatesLabel);
            updatesLabelBox.add(Box.createHorizontalGlue());
            updatesLabelBox.add(Box.createHorizontalStrut(10));
            contentPane.add(Box.createVerticalStrut(10));
            contentPane.add(updatesLabelBox);
            
            final DefaultListModel model = new DefaultListModel();
            updateList = new JList(model);
            updateList.setFont(font);
            updateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            updateList.setVisibleRowCount(5);

            Box updateListBox = new Box(BoxLayout.X_AXIS);
            updateListBox.add(Box.createHorizontalStrut(20));
            updateListBox.add(Box.createHorizontalGlue());
            updateListBox.add(new JScrollPane(updateList));
            updateListBox.add(Box.createHorizontalGlue());
            updateListBox.add(Box.createHorizontalStrut(20));
            contentPane.add(Box.createVerticalStrut(10));
            contentPane.add(updateListBox);
            
            JLabel installLabel = new JLabel("<html>To install an update, select it and click Install.</html>");
            installLabel.setFont(font);
            Box installLabelBox = new Box(BoxLayout.X_AXIS);
            installLabelBox.add(Box.createHorizontalStrut(10));
            installLabelBox.add(installLabel);
            installLabelBox.add(Box.createHorizontalGlue());
            installLabelBox.add(Box.createHorizontalStrut(100));
            contentPane.add(Box.createVerticalStrut(10));
            contentPane.add(installLabelBox);
            
            Box updateMessageBox = new Box(BoxLayout.X_AXIS);
            updateMessageBox.add(Box.createHorizontalStrut(10));
            updateMessageBox.add(Box.createHorizontalGlue());
            JLabel updateMessage = new JLabel(" ");
            updateMessage.setFont(font);
            updateMessage.setForeground(Color.RED);
            updateMessageBox.add(updateMessage);
            updateMessageBox.add(Box.createHorizontalGlue());
            updateMessageBox.add(Box.createHorizontalStrut(10));
            contentPane.add(Box.createVerticalStrut(10));
            contentPane.add(updateMessageBox);
            
            final JButton installButton = new JButton("Install");
            installButton.setFont(font);
            final boolean[] installing = new boolean[1];
            installButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent event)
                    {
                        try
                        {
                            installing[0] = true;
                            installButton.setEnabled(false);
                            final String packageName = (String)updateList.getSelectedValue();
                            if(showConfirmDialog(dialog, "Package '" + packageName + "' will be installed. Continue with installation?", "Confirm Package Installation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
                            {
                                updateMessage.setText("Installing package '" + packageName + "'....");
                                
                                runAsync(
                                    new Action()
                                    {
                                        protected void action()
                                        {
                                            installUpdate(packageName, serverName, updateMessage, installButton, installing);
                                        }
                                    }
                                );
                            }
                            else
                            {
                                installing[0] = false;
                                refreshUpdateInstallButton(installButton, installing);
                            }
                        }
                        catch(Throwable e)
                        {
                            reportFatalExceptionUI(e);
                        }
                    }
                }
            );
            
            refreshUpdateInstallButton(installButton, installing);
            
            JButton closeButton = new JButton("Close");
            closeButton.setFont(font);
            closeButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent event)
                    {
                        log.debug("closing updates dialog");
                        runAction(
                            new Action(false)
                            {
                                protected void action()
                                {
                                    dispose();
                                }
                            }
                        );
                    }
                }
            );

            Box buttonBox = new Box(BoxLayout.X_AXIS);
            buttonBox.add(Box.createHorizontalGlue());
            if(isWindowsLookAndFeel())
            {
                buttonBox.add(installButton);
                buttonBox.add(Box.createHorizontalStrut(10));
                buttonBox.add(closeButton);
            }
            else
            {
                buttonBox.add(closeButton);
                buttonBox.add(Box.createHorizontalStrut(10));
                buttonBox.add(installButton);
            }
            buttonBox.add(Box.createHorizontalGlue());
            contentPane.add(Box.createVerticalStrut(10));
            contentPane.add(buttonBox);
            contentPane.add(Box.createVerticalStrut(10));

            WindowListener windowListener = new WindowAdapter()
            {
                public void windowClosed(WindowEvent event)
                {
                    // don't listen to window close events anymore
                    event.getWindow().removeWindowListener(this);
                }

                public void windowClosing(WindowEvent event)
                {
                    runAction(
                        new Action(false)
                        {
                            protected void action()
                            {
                                dispose();
                            }
                        }
                    );
                }

                public void windowOpened(WindowEvent event)
                {
                    dialog.getRootPane().setDefaultButton(installButton);
                    installButton.requestFocus();
                }
            };
            dialog.addWindowListener(windowListener);

            ListSelectionListener listListener = new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent event)
                {
                    if(!event.getValueIsAdjusting())
                        refreshUpdateInstallButton(installButton, installing);
                }
            };
            updateList.addListSelectionListener(listListener);

            dialog.pack();
            dialog.setLocationRelativeTo(null);
        }
        
        private void refreshUpdateInstallButton(JButton installButton, boolean[] installing)
        {
            checkUI(true, "refreshUpdateInstallButton");
            // Install needs a selected update and no install in progress.
            installButton.setEnabled(updateList.getSelectedIndex() >= 0 && !installing[0]);
        }

        private void refreshUpdateList(ArrayList<String> updateNames)
        {
            checkUI(true, "refreshUpdateList");
            DefaultListModel model = (DefaultListModel)updateList.getModel();
            model.clear();
            for(int i = 0; i < updateNames.size(); i++)
                model.addElement(updateNames.get(i));
            // The first entry is selected so Install is enabled straight away.
            if(updateNames.size() > 0)
                updateList.setSelectedIndex(0);
        }
        
        private void installUpdate(final String packageName, String serverName, JLabel updateMessage, JButton installButton, boolean[] installing)
        {
            checkUI(false, "installUpdate");
            
            // Same install sequence as installNewPackage, then an offer to relaunch. Declining
            // refreshes the about dialog's relaunch state and the update list; when none remain,
            // the window closes and either the about dialog shows the status or a message box
            // reports completion.
            String errorMsg = trayView.getControl().checkPackageLicense(packageName);
            if(errorMsg != null)
            {
                final String errorMsgFinal = errorMsg;
                invokeUI(
                    new ActionUI()
                    {
                        protected void action()
                        {
                            updateMessage.setText(errorMsgFinal);
                            installing[0] = false;
                            refreshUpdateInstallButton(installButton, installing);
                        }
                    }
                );
                return;
            }

            String removalPackage = null;
            String errorMsgFinal = null;
            try
            {
                log.debug("installUpdate: calling installPackage for " + packageName);
                ServerControl control = trayView.getControl();
                control.installPackage(packageName, null, isUseProxy(control));
            }
            catch(RuntimeActionException e)
            {
                // code 844 names an installed package that this one would replace
                if(e.getCode() == 844)
                    removalPackage = e.getFormatValue(0);
                
                if(removalPackage == null)
                {
                    errorMsgFinal = e.getMessage();
                    log.reportError(errorMsgFinal);
                }
            }
            catch(RuntimeErrorException e)
            {
                trayView.reportServerError(e);
                return;
            }
            
            if(removalPackage != null)
            {
                final String removalPackageFinal = removalPackage;
                final int[] result = new int[1];
                result[0] = -1;
                invokeUI(
                    new ActionUI()
                    {
                        protected void action()
                        {
                            result[0] = showOptionDialog(dialog, "Installing package '" + packageName + "' will remove package '" + removalPackageFinal + "'. Do you want to do this?", "Confirm removal of existing package", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, OK_CANCEL, OK_CANCEL[JOptionPane.OK_OPTION]);
                        }
                    }
                );

                if(result[0] == JOptionPane.OK_OPTION)
                {
                    errorMsgFinal = null;
                    try
                    {
                        ServerControl control = trayView.getControl();
                        // runtimes from 0.6.200 on can replace a package in one call
                        if(context.compareVersion("0.6.200", control.getRuntimeVersion()) <= 0)
                        {
                            log.debug("installUpdate: calling installPackage for " + packageName + " replacing " + removalPackage);
                            control.installPackage(packageName, removalPackage, isUseProxy(control));
                        }
                        else
                        {
                            log.debug("installUpdate: calling removePackage for " + removalPackage);
                            control.getRuntime().removePackage(removalPackage);
                            log.debug("installUpdate: calling installPackage for " + packageName);
                            control.installPackage(packageName, null, isUseProxy(control));
                        }
                    }
                    catch(RuntimeActionException e)
                    {
                        errorMsgFinal = e.getMessage();
                        log.reportError(errorMsgFinal);
                    }
                    catch(RuntimeErrorException e)
                    {
                        trayView.reportServerError(e);
                        return;
                    }
                }
                else
                    errorMsgFinal = "Install operation cancelled";
            }
            
            if(errorMsgFinal != null)
            {
                final String errorMsgFinal1 = errorMsgFinal;
                invokeUI(
                    new ActionUI()
                    {
                        protected void action()
                        {
                            updateMessage.setText(errorMsgFinal1);
                            installing[0] = false;
                            refreshUpdateInstallButton(installButton, installing);
                        }
                    }
                );
            }
            else
            {
                final int[] result = new int[1];
                result[0] = -1;
                invokeUI(
                    new ActionUI()
                    {
                        protected void action()
                        {
                            result[0] = showConfirmDialog(dialog, "Update '" + packageName + "' has been installed successfully." + " Relaunch " + serverName + " now to activate this update?", "Confirm " + serverName + " Relaunch", JOptionPane.OK_CANCEL_OPTION);
                        }
                    }
                );
                if(result[0] == JOptionPane.OK_OPTION)
                {
                    try
                    {
                        trayView.getControl().getRuntime().relaunchRuntime();
                    }
                    catch(RuntimeErrorException e)
                    {
                        trayView.reportServerError(e);
                    }
                }
                else
                {
                    if(aboutDialog != null)
                        aboutDialog.checkApplyRelaunch();
                    
                    ArrayList<String> updateNames = new ArrayList<String>();
                    String content = null;
                    errorMsgFinal = null;
                    try
                    {
                        content = trayView.getControl().getUpdateNames(updateNames);
                        if(content == null && updateNames.size() == 0)
                            content = "All packages are up to date";
                    }
                    catch(RuntimeActionException e)
                    {
                        errorMsgFinal = e.getMessage();
                        log.reportError(errorMsgFinal);
                    }
                    catch(RuntimeErrorException e)
                    {
                        trayView.reportServerError(e);
                        return;
                    }

                    if(errorMsgFinal == null && updateNames.size() == 0)
                    {
                        if(aboutDialog != null && content != null)
                        {
                            // The about dialog reference is copied first because dispose clears
                            // the field.
                            AboutDialog aboutDialog1 = aboutDialog;
                            dispose();
                            aboutDialog1.setMessage(content);
                        }
                        else
                        {
                            dispose();
                            invokeUI(
                                new ActionUI()
                                {
                                    protected void action()
                                    {
                                        showMessageDialog(null, "All available updates have been installed. These updates will be activated when the runtime is relaunched.", "Updates installed successfully", JOptionPane.PLAIN_MESSAGE);
                                    }
                                }
                            );
                        }
                    }
                    else
                    {
                        final String msgTextFinal = (errorMsgFinal != null ? errorMsgFinal : (content != null ? content : " "));
                        invokeUI(
                            new ActionUI()
                            {
                                protected void action()
                                {
                                    updateMessage.setText(msgTextFinal);
                                    refreshUpdateList(updateNames);
                                    installing[0] = false;
                                    refreshUpdateInstallButton(installButton, installing);
                                }
                            }
                        );
                    }
                }
            }
        }
    }

    /**
     * Application-modal notice that the running version is no longer supported; built once and
     * reshown until disposed.
     */
    private class NewVersionDialog
    {
        private TrayView trayView;
        private JDialog dialog;
        private boolean populated;


        public NewVersionDialog(TrayView trayView)
        {
            this.trayView = trayView;
        }

        public synchronized void dispose()
        {
            checkUI(false, "dispose");
            log.debug("NewVersionDialog: dispose");
            if (!runtime.isShutdown())
            {
                if (dialog != null)
                {
                    invokeUI(new ActionUI()
                    {
                        protected void action()
                        {
                            ComponentPeer peer = getComponentPeer(dialog);
                            dialog.dispose();
                            disposePeer(peer);
                            populated = false;
                        }
                    });
                    dialog = null;
                }
            }
        }


        private synchronized void show(final String serverName, final String progName, final String progVersion, final String version)
        {
            checkUI(false, "show");
            log.debug("NewVersionDialog: show");
            if (!populated)
            {
                invokeUI(new ActionUI()
                {
                    @Override
                    protected void action()
                    {
                        populateUI(serverName, progName, progVersion, version);
                        dialog.pack();
                        dialog.setLocationRelativeTo(null);
                    }
                });
                populated = true;
            }
            if (isMacOSX())
            {
                activateMacOSX();
            }
            // runUI queues the modal setVisible with invokeLater when called off the event thread,
            // so show returns without waiting for the user.
            runUI(new ActionUI()
            {
                protected void action()
                {
                    dialog.setVisible(true);
                }
            });
        }

        private void populateUI(final String serverName, final String progName, final String progVersion, final String version)
        {
            checkUI(true, "populateUI");
            log.debug("NewVersionDialog: populateUI");
            // create dialog
            dialog = new JDialog((Frame) null, serverName + ": Newer version available");
            dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
            contentPane.add(Box.createVerticalStrut(20));
            contentPane.add(
                    centreLabelBoxUI(progName + " " + progVersion + " is no longer supported.", 30, 30)
            );
            contentPane.add(Box.createVerticalStrut(10));
            contentPane.add(
                    centreLabelBoxUI("For continued support and updates, please install " + progName + " " + version + ".", 30, 30)
            );
            contentPane.add(Box.createVerticalStrut(20));
            final JButton okButton = new JButton("OK");
            okButton.setFont(font);
            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    runAction(new Action(false)
                    {
                        protected void action()
                        {
                            dispose();
                        }
                    });
                }
            });
            Box buttonsBox = new Box(BoxLayout.X_AXIS);
            buttonsBox.add(Box.createHorizontalGlue());
            buttonsBox.add(okButton);
            buttonsBox.add(Box.createHorizontalGlue());
            contentPane.add(buttonsBox);
            contentPane.add(Box.createVerticalGlue());
            contentPane.add(Box.createVerticalStrut(10));
            // add listeners to dialog
            WindowListener windowListener = new WindowAdapter()
            {
                public void windowClosed(WindowEvent ev)
                {
                    ev.getWindow().removeWindowListener(this);
                }

                public void windowOpened(WindowEvent ev)
                {
                    dialog.getRootPane().setDefaultButton(okButton);
                    okButton.requestFocus();
                }

                public void windowClosing(WindowEvent ev)
                {
                    runAction(new Action(false)
                    {
                        protected void action()
                        {
                            dispose();
                        }
                    });
                }
            };
            dialog.addWindowListener(windowListener);
        }
    }

    /**
     * Window offering one online update. Deferring or closing runs the offer-viewed action once
     * and disposes it; disposing the current offering view's dialog restarts doCheckUpdates for
     * the remaining views.
     */
    private class OfferDialog
    {
        private TrayView trayView;
        private JDialog dialog;
        private boolean populated;
        private Action offerViewedAction;


        public OfferDialog(TrayView trayView)
        {
            this.trayView = trayView;
        }

        public synchronized void dispose()
        {
            checkUI(false, "dispose");
            if (!runtime.isShutdown())
            {
                if (dialog != null)
                {
                    invokeUI(new ActionUI()
                    {
                        @Override
                        protected void action()
                        {
                            ComponentPeer peer = getComponentPeer(dialog);
                            dialog.dispose();
                            disposePeer(peer);
                        }
                    });
                    dialog = null;
                }
                populated = false;
                offerViewedAction = null;
                synchronized (TrayControl.this)
                {
                    if (currentOfferUpdateView == trayView)
                    {
                        // only set currentOfferUpdateView to null if this is the update offer that
                        // is being viewed (otherwise this dispose() call is for a previous offer)
                        log.debug("OfferDialog.dispose: setting currentOfferUpdateView to null");
                        currentOfferUpdateView = null; // allows subsequent offer dialogs
                        // inDoCheckUpdates is set before queuing, as in checkUpdates, so no second
                        // loop starts meanwhile.
                        inDoCheckUpdates = true;
                        runtime.runAsync(new Action()
                        {
                            @Override
                            protected void action()
                            {
                                doCheckUpdates();
                            }
                        });
                    }
                }
            }
        }


        public synchronized void show(final String serverName, final Properties packageProps, final Properties updatePackageProps,
                                      Action offerViewedAction)
        {
            checkUI(false, "show");
            if (runtime.isShutdown()) return;
            // A dialog from an earlier offer is disposed before the new one is built.
            if (populated)
            {
                dispose();
            }
            this.offerViewedAction = offerViewedAction;
            invokeUI(new ActionUI()
            {
                protected void action()
                {
                    populateUI(serverName, packageProps, updatePackageProps);
                }
            });
            populated = true;
            if (isMacOSX())
            {
                activateMacOSX();
            }
            invokeUI(new ActionUI()
            {
                protected void action()
                {
                    dialog.setVisible(true);
                    dialog.toFront();
                }
            });
        }


        /**
         * Runs the stored action on the calling worker thread and clears it, so it runs at most
         * once per show.
         */
        private synchronized void runOfferViewedAction()
        {
            if (offerViewedAction != null)
            {
                offerViewedAction.run();
                offerViewedAction = null;
            }
        }

        /**
         * Populate UI from the package properties.
         */
        private void populateUI(final String serverName, final Properties packageProps, final Properties updatePackageProps)
        {
            // The heading names the installed package; the second line names either a full new
            // version, when .updatePackage is empty, or an update to the current version.
            checkUI(true, "populateUI");
            // create dialog
            dialog = new JDialog((Frame) null, serverName + " Update Available");
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
            String text;
            JLabel label1;
            JLabel label2;
            Box labelBox;
            // add heading label
            label1 = new JLabel(
                    "<html>The following online update is available for " +
                            packageProps.getProperty(".name") + " " + packageProps.getProperty(".version") + ":</html>"
            );
            label1.setFont(font);
            labelBox = new Box(BoxLayout.X_AXIS);
            labelBox.add(Box.createHorizontalStrut(30));
            labelBox.add(label1);
            labelBox.add(Box.createHorizontalGlue());
            labelBox.add(Box.createHorizontalStrut(30));
            contentPane.add(Box.createVerticalStrut(15));
            contentPane.add(labelBox);
            // add update package name
            final String updatePackage = updatePackageProps.getProperty(".updatePackage");
            if (updatePackage == null || "".equals(updatePackage))
            {
                // new full version
                text = updatePackageProps.getProperty(".name") +
                        " " + updatePackageProps.getProperty(".version");
            }
            else
            {
                // update to prevailing version
                text = packageProps.getProperty(".name") +
                        " " + packageProps.getProperty(".version") +
                        " update " + updatePackageProps.getProperty(".version");
            }
            label2 = new JLabel("<html>" + text + "</html>");
            label2.setFont(font);
            labelBox = new Box(BoxLayout.X_AXIS);
            labelBox.add(Box.createHorizontalStrut(40));
            labelBox.add(label2);
            labelBox.add(Box.createHorizontalGlue());
            labelBox.add(Box.createHorizontalStrut(30));
            contentPane.add(Box.createVerticalStrut(10));
            contentPane.add(labelBox);
            // add link panel
            JEditorPane editorPane = new JEditorPane();
            editorPane.setEditorKit(new HTMLEditorKit());
            editorPane.setEditable(false);
            editorPane.setOpaque(false);
            // The link host depends only on the package's .name property.
            String host = "MinimStreamer".equals(packageProps.getProperty(".name")) ? "streamer-updates" : "server-updates";
            editorPane.setText(
                    "Please install this update to ensure you have the latest fixes. For more information, " +
                            "see <a href=\"http://" + host + ".example/relnotes.html\">this page</a>."
            );
            text = "body { font-family: " + font.getFamily() + "; " +
                    "font-size: " + font.getSize() + "pt; }";
            StyleSheet css = ((HTMLDocument) editorPane.getDocument()).getStyleSheet();
            css.addRule(text);
            css.addRule("a { text-decoration: none; color: blue }");
            editorPane.addHyperlinkListener(new HyperlinkListener()
            {
                public void hyperlinkUpdate(HyperlinkEvent event)
                {
                    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                    {
                        if (Desktop.isDesktopSupported())
                        {
                            try
                            {
                                Desktop.getDesktop().browse(event.getURL().toURI());
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                }
            });
            // The editor is as wide as the heading plus 20 pixels and as tall as two heading lines
            // plus 10.
            editorPane.setPreferredSize(new Dimension(
                            label1.getPreferredSize().width + 20,
                            label1.getPreferredSize().height * 2 + 10)
            );
            labelBox = new Box(BoxLayout.X_AXIS);
            labelBox.add(Box.createHorizontalStrut(27));
            labelBox.add(editorPane);
            labelBox.add(Box.createHorizontalGlue());
            labelBox.add(Box.createHorizontalStrut(30));
            contentPane.add(Box.createVerticalStrut(10));
            contentPane.add(labelBox);
            // add offer message area
            final JLabel offerMessage = new JLabel(" ");
            offerMessage.setFont(font);
            labelBox = new Box(BoxLayout.X_AXIS);
            labelBox.add(Box.createHorizontalStrut(30));
            labelBox.add(Box.createHorizontalGlue());
            offerMessage.setForeground(Color.RED);
            labelBox.add(offerMessage);
            labelBox.add(Box.createHorizontalGlue());
            labelBox.add(Box.createHorizontalStrut(30));
            contentPane.add(labelBox);
            // add buttons
            final JButton cancelButton = new JButton("Remind me later");
            cancelButton.setFont(font);
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    log.debug("closing offer dialog");
                    runAsync(new Action()
                    {
                        protected void action()
                        {
                            runOfferViewedAction();
                            dispose();
                        }
                    });
                }
            });
            final JButton installButton = new JButton("Install now");
            installButton.setFont(font);
            final String packageName = updatePackageProps.getProperty(".package");
            installButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // Buttons are disabled on the event thread, the offer is marked viewed, then
                    // confirmation is asked; a refusal re-enables both buttons.
                    runAsync(new Action()
                    {
                        protected void action()
                        {
                            try
                            {
                                // disable buttons
                                invokeUI(new ActionUI()
                                {
                                    protected void action()
                                    {
                                        installButton.setEnabled(false);
                                        cancelButton.setEnabled(false);
                                        offerMessage.setText(" ");
                                    }
                                });
                                runOfferViewedAction();
                                // ask user to confirm install (on UI)
                                final int[] response = new int[] {-1};
                                invokeUI(new ActionUI()
                                {
                                    protected void action()
                                    {
                                        response[0] = showConfirmDialog(
                                                dialog,
                                                "Package '" + packageName + "' will be installed. Continue with installation?",
                                                "Confirm Package Installation",
                                                JOptionPane.OK_CANCEL_OPTION);
                                        if (response[0] == JOptionPane.OK_OPTION)
                                        {
                                            offerMessage.setText("Installing package '" + packageName + "'....");
                                        }
                                    }
                                });
                                if (response[0] != JOptionPane.OK_OPTION)
                                {
                                    invokeUI(new ActionUI()
                                    {
                                        protected void action()
                                        {
                                            installButton.setEnabled(true);
                                            cancelButton.setEnabled(true);
                                        }
                                    });
                                    return;
                                }
                                // install offer
                                installOffer(packageName, serverName, offerMessage, installButton, cancelButton);
                            }
                            catch (Throwable ex)
                            {
                                reportFatalExceptionUI(ex);
                            }
                        }
                    });
                }
            });
            Box buttonsBox = new Box(BoxLayout.X_AXIS);
            buttonsBox.add(Box.createHorizontalGlue());
            if (isWindowsLookAndFeel())
            {
                buttonsBox.add(installButton);
                buttonsBox.add(Box.createHorizontalStrut(10));
                buttonsBox.add(cancelButton);
            }
            else
            {
                buttonsBox.add(cancelButton);
                buttonsBox.add(Box.createHorizontalStrut(10));
                buttonsBox.add(installButton);
            }
            buttonsBox.add(Box.createHorizontalGlue());
            contentPane.add(Box.createVerticalStrut(10));
            contentPane.add(buttonsBox);
            contentPane.add(Box.createVerticalStrut(10));
            // add listeners to dialog
            WindowListener windowListener = new WindowAdapter()
            {
                public void windowClosed(WindowEvent ev)
                {
                    ev.getWindow().removeWindowListener(this);
                }

                public void windowOpened(WindowEvent ev)
                {
                    dialog.getRootPane().setDefaultButton(installButton);
                    installButton.requestFocus();
                }

                public void windowClosing(WindowEvent ev)
                {
                    runAsync(new Action()
                    {
                        @Override
                        protected void action()
                        {
                            runOfferViewedAction();
                            dispose();
                        }
                    });
                }
            };
            dialog.addWindowListener(windowListener);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
        }


        private void installOffer(String packageName, String serverName, JLabel offerMessage, JButton installButton, JButton cancelButton)
        {
            // Same sequence as installUpdate. On success the user may relaunch; then the view
            // leaves updateViews before the relaunch. After a success the dialog is disposed
            // either way.
            checkUI(false, "installOffer");
            // check for license
            String error = trayView.getControl().checkPackageLicense(packageName);
            if (error != null)
            {
                final String errorfinal = error;
                invokeUI(new ActionUI()
                {
                    @Override
                    protected void action()
                    {
                        offerMessage.setText(errorfinal);
                        installButton.setEnabled(true);
                        cancelButton.setEnabled(true);
                    }
                });
                return;
            }
            // install update
            String existingPackageName = null;
            try
            {
                log.debug("installOffer: calling installPackage for " + packageName);
                ServerControl control = trayView.getControl();
                control.installPackage(packageName, null, isUseProxy(control));
            }
            catch (RuntimeActionException ex)
            {
                if (ex.getCode() == 844) // existing package
                {
                    existingPackageName = ex.getFormatValue(0);
                }
                if (existingPackageName == null)
                {
                    error = ex.getMessage();
                    log.reportError(error);
                }
            }
            catch (RuntimeErrorException ex)
            {
                trayView.reportServerError(ex);
                return;
            }
            if (existingPackageName != null)
            {
                final String existingPackageNameFinal = existingPackageName;
                final int[] response = new int[] {-1};
                invokeUI(new ActionUI()
                {
                    protected void action()
                    {
                        response[0] = showOptionDialog(
                                dialog,
                                "Installing package '" + packageName + "' will remove package '" + existingPackageNameFinal + "'. " +
                                        "Do you want to do this?",
                                "Confirm removal of existing package",
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null,
                                OK_CANCEL,
                                OK_CANCEL[0]);
                    }
                });
                if (response[0] == JOptionPane.OK_OPTION)
                {
                    // ok to replace existing package
                    error = null;
                    try
                    {
                        ServerControl control = trayView.getControl();
                        // Compares the versions number by number. For example, 0.6.210 and
                        // 0.6.200 take this branch, and 0.6.199 does not.
                        if (context.compareVersion("0.6.200", control.getRuntimeVersion()) <= 0)
                        {
                            // runtime is 0.6.200+, can handle existing package replacement
                            log.debug("installOffer: calling installPackage for " + packageName + " replacing " + existingPackageName);
                            control.installPackage(packageName, existingPackageName, isUseProxy(control));
                        }
                        else
                        {
                            // remove existing package, then install new package
                            log.debug("installOffer: calling removePackage for " + existingPackageName);
                            control.getRuntime().removePackage(existingPackageName);
                            log.debug("installOffer: calling installPackage for " + packageName);
                            control.installPackage(packageName, null, isUseProxy(control));
                        }
                    }
                    catch (RuntimeActionException ex)
                    {
                        error = ex.getMessage();
                        log.reportError(error);
                    }
                    catch (RuntimeErrorException ex)
                    {
                        trayView.reportServerError(ex);
                        return;
                    }
                }
                else
                {
                    // user changed mind
                    error = "Install operation cancelled";
                }
            }
            // do post-install
            if (error != null)
            {
                final String errorfinal = error;
                invokeUI(new ActionUI()
                {
                    @Override
                    protected void action()
                    {
                        offerMessage.setText(errorfinal);
                        installButton.setEnabled(true);
                        cancelButton.setEnabled(true);
                    }
                });
            }
            else
            {
                final int[] response = new int[] {-1};
                invokeUI(new ActionUI()
                {
                    protected void action()
                    {
                        response[0] = showConfirmDialog(
                                dialog,
                                "Update '" + packageName + "' has been installed successfully." +
                                        " Relaunch " + serverName + " now to activate this update?",
                                "Confirm " + serverName + " Relaunch",
                                JOptionPane.OK_CANCEL_OPTION);
                    }
                });
                // Leaving updateViews first keeps doCheckUpdates, restarted by dispose, from
                // offering this update again.
                if (response[0] == JOptionPane.OK_OPTION)
                {
                    // ok to relaunch
                    synchronized (TrayControl.this)
                    {
                        // remove this update from the collection of update views
                        log.debug("OfferDialog.installOffer: " +
                                "removing update view for " + trayView.getControl().getServerDisplayName());
                        updateViews.remove(trayView);
                    }
                    try
                    {
                        // call control from background thread
                        trayView.getControl().getRuntime().relaunchRuntime();
                    }
                    catch (RuntimeErrorException ex)
                    {
                        trayView.reportServerError(ex);
                    }
                }
                dispose();
            }
        }
    }
}

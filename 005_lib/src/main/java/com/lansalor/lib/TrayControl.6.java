package com.lansalor.lib;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import org.midaza.Component;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.lib.Observer;

public class TrayControl {
    
    // Properties  --------------------------------------------------------------------------------
    
    private RuntimeActions runtime;
    private Log log;
    private ServerControl localControl;
    
    private Observer trayObserver;
    private Component launchComp;
    
    /**
     * Maps each runtime to the object receiving its events, either a ServerControl or a
     * WatchListener. Access it only while holding devicesLock.
     */
    private Map<RuntimeProxy,RuntimeEvents> devices = new HashMap<RuntimeProxy,RuntimeEvents>();
    private Object devicesLock = new Object();
    
    private Font font;
    
    // Views that take part in update checks.
    private ArrayList<TrayView> updateViews = new ArrayList<TrayView>();
    
    // View currently used to offer an update, or null.
    private TrayView currentOfferUpdateView;
    
    // Is TrayControl.doCheckUpdates currently running.
    private boolean inDoCheckUpdates;
    
    // Minimum interval in milliseconds between two retrievals of log data.
    private static int LOG_UPDATE_INTERVAL = 30;
    
    // Plain text document that keeps the "i18n" property at its initial value, so that no
    // bidirectional text handling is enabled.
    private class PlainDocumentNoBidi extends PlainDocument {
        private Object defaultI18NProperty = getProperty("i18n");
        
        public PlainDocumentNoBidi() { }
        
        // Restores the initial "i18n" property before each insertion.
        protected void insertUpdate(DefaultDocumentEvent event, AttributeSet attributes) {
            // This runs before super.insertUpdate, so every insertion is handled with the "i18n"
            // value the document started with, even if an earlier insertion changed it.
            if (!defaultI18NProperty.equals(getProperty("i18n")))
                putProperty("i18n", defaultI18NProperty);
            super.insertUpdate(event, attributes);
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
            // ActionUI instances must run in the user interface thread and all other actions must
            // run outside it. checkUI enforces this before action() runs.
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
    
    // User interface action, the run method is to be run in the user interface thread.
    private abstract class ActionUI extends Action {
        /**
         * Passing false makes isRunAsync return false for every user interface action.
         */
        public ActionUI() { super(false); }
    }
    
    // Implementation of a view to use with the tray icon or Swing-based user interface.
    private class TrayView implements ServerView {
        
        // Control object of the server shown by this view.
        private ServerControl control;
        
        private UpdatesDialog updatesDialog;
        private NewVersionDialog newVersionDialog;
        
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
        
        // Index of the next character after the last character that can be retrieved from the
        // logging components on the server.
        private int logDataAvailable;
        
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
        
        // Selectable log levels.
        private final String[] logLevels = new String[] { "Info", "Verbose", "Debug", "Trace" };
        
        // Currently selected log level.
        private int logLevelIndex;
        
        // Component that allows the user to select the log level.
        private JComboBox<Object> levelSelection;
        
        private boolean serverLicenseCheck;
        
        // Dialog currently displaying a license question, or null if no such dialog currently
        // exists.
        private OptionDialog licenseDialog;
        
        // Pending updates of the log text area.
        private TextAreaUpdates textAreaUpdates = new TextAreaUpdates();
        
        // Most recent new version reported to this view, with its program name and version.
        private String newVersion;
        private String nvProgName;
        private String nvProgVersion;
        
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
            // The log area uses PlainDocumentNoBidi and starts with 25 rows and 50 columns.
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
            // The combo box opens showing the level currently in effect.
            levelSelection.setSelectedIndex(logLevelIndex);
            ActionListener listen = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        logMessage.setText("");
                        int newLogLevelIndex = levelSelection.getSelectedIndex();
                        // Nothing is saved when the selection did not change. This also stops the
                        // reset of the selected index after a failed save from starting another
                        // save.
                        if (newLogLevelIndex != logLevelIndex) {
                            final String newLogLevel = logLevels[newLogLevelIndex].toLowerCase();
                            log.debug("User changed log level: " + newLogLevel);
                            runAsync(new Action() {
                                protected void action() {
                                    String error;
                                    try {
                                        // saveProperty returns an empty string on success and an
                                        // error message otherwise. The level is stored under the
                                        // lower-case name.
                                        error = control.getRuntime().saveProperty(
                                            null, "logLevel", newLogLevel);
                                    } catch (RuntimeErrorException e) {
                                        reportServerError(e);
                                        return;
                                    }
                                    if ("".equals(error)) {
                                        // logLevelIndex changes only after the server has accepted
                                        // the new level.
                                        logLevelIndex = newLogLevelIndex;
                                    } else {
                                        final String errorMsg = error;
                                        invokeUI(new ActionUI() {
                                            protected void action() {
                                                logMessage.setText(errorMsg);
                                                // On failure the combo box goes back to the level
                                                // that is still in effect, and the error is shown in
                                                // red.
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
            // Both buttons stay disabled until the EnableLogButtons action stored in actionUIs[0]
            // runs.
            clearButton.setEnabled(false);
            clearButton.setFont(font);
            clearButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        synchronized (logDataLockSD) {
                            // Clearing only has an effect when displayed text lies beyond the
                            // current start. Moving the start to logDataDisplayed keeps the
                            // cleared text from being shown again.
                            if (logDataStart < logDataDisplayed) {
                                logDataStart = logDataDisplayed;
                                synchronized (textAreaLock) {
                                    if (TrayView.this.logTextArea != null)
                                        TrayView.this.logTextArea.setText("");
                                }
                                runAsync(new Action() {
                                    protected void action() {
                                        // The new start is sent to the server from a worker
                                        // thread, not from the button's event handler.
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
                        // Nothing is written when no file is returned.
                        final File logFile = getSaveLogFile();
                        if (logFile != null) {
                            runAsync(new Action() {
                                protected void action() {
                                    final String error = writeLogFile(logFile);
                                    // writeLogFile returns an empty string on success. Any other
                                    // string is shown as the error message.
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
            // The action and the text area are passed back through single-element arrays, because
            // this method returns nothing.
            actionUIs[0] = new EnableLogButtons(clearButton, saveButton);
            textAreas[0] = logTextArea;
        }
        
        public boolean approvePackageLicense(final String title, final String licenseText) {
            checkUI(false, "approvePackageLicense");
            // Once the runtime is shut down, no dialog is shown and the license is treated as
            // declined.
            if (runtime.isShutdown())
                return false;
            // The single-element array lets the user interface action pass the chosen option back
            // to this thread. Option 0 is Accept.
            final int[] result = new int[1];
            invokeUI(new ActionUI() {
                protected void action() {
                    // Text containing a line break is shown as plain text. Anything else is
                    // rendered as HTML.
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
            // Decline (options[1]) is the initial option of the dialog.
            OptionDialog pane = new OptionDialog(
                null, panel, "Approve " + title + " License", -1, -1, null, options, options[1]);
            // licenseDialog refers to the dialog only while show() waits for the user's choice,
            // and it is reset to null afterwards. Only one license dialog is expected at a time.
            if (licenseDialog != null)
                log.error("approveTextLicenseUI: license dialog already exists");
            licenseDialog = pane;
            result[0] = pane.show();
            licenseDialog = null;
        }
        
        public boolean serverLicenseCheck() {
            checkUI(false, "serverLicenseCheck");
            // Licenses are checked only for servers other than the local one.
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
            // The body style uses the family and size of the shared font, so the HTML license
            // matches the other dialog text.
            String css = "body { font-family: " + font.getFamily() + "; " +
                "font-size: " + font.getSize() + "pt; }";
            StyleSheet ss =
                ((HTMLDocument) licenseTextPane.getDocument()).getStyleSheet();
            ss.addRule(css);
            ss.addRule("a { text-decoration: none; color: blue }");
            ss.addRule("p { margin-top: 6px; margin-bottom: 0px }");
            ss.addRule("ol { padding-left: 6px; margin-left: 6px; margin-top: 0px }");
            ss.addRule("li { margin-top: 6px }");
            licenseTextPane.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    // Only activated links are opened, and only where the desktop can browse.
                    // Failures to open the browser are ignored, so the dialog stays usable.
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
        
        public void showUpdates(String time, ArrayList<String> packages) {
            checkUI(false, "showUpdates");
            // After shutdown no updates dialog is shown.
            if (runtime.isShutdown())
                return;
            updatesDialog.show(time, packages, null);
            log.debug("TrayView: returning from showUpdates method");
        }
        
        public void showNewVersion(
            String time, String nvProgName0, String nvProgVersion0, String newVersion0) {
            
            checkUI(false, "showNewVersion");
            
            // The most recent new version is kept in this view's fields before the dialog is
            // shown.
            newVersion = newVersion0;
            nvProgName = nvProgName0;
            nvProgVersion = nvProgVersion0;
            
            newVersionDialog.show(time, nvProgName0, nvProgVersion0, newVersion0);
        }
        
        public boolean newVersionCheck() {
            // This view always takes part in new version checks.
            return true;
        }
        
        public void checkUpdates() {
            
            log.debug("TrayView: running checkUpdates");
            // Locking TrayControl.this guards updateViews, currentOfferUpdateView and
            // inDoCheckUpdates, which are shared by all views.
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
                    // The flag is set inside the lock before scheduling, so concurrent calls from
                    // several views start only one run of doCheckUpdates.
                    inDoCheckUpdates = true;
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
                // This local runtime hides the TrayControl field of the same name.
                RuntimeProxy runtime = control.getRuntime();
                
                // Is this really a ServerControl object for a local server?
                if (isLocalServer(runtime)) {
                    
                    // The entry may have already been removed or replaced. In either case, we
                    // don't need to do anything here.
                    synchronized (devicesLock) {
                        RuntimeEvents entry = devices.get(runtime);
                        // The entry is replaced only if it is still this exact control. An entry
                        // already removed or replaced by another thread is left alone.
                        if (entry == control) {
                        
                            // Watch the local runtime instead of controlling it from this view.
                            log.debug("TrayControl: replacing ServerControl by WatchListener");
                            WatchListener listener = new WatchListener(runtime);
                            // The map entry and the listener are set up before this control is
                            // disposed, all while holding devicesLock.
                            devices.put(runtime, listener);
                            runtime.addEventListener(listener);
                            control.dispose();
                        }
                    }
                }
            }
        }
        
        public void updateLog(int newLogDataAvailable) {
            
            boolean newLogUI = false;
            synchronized (logDataLock) {
                // logDataAvailable only grows, so a late notification with a smaller count is
                // ignored.
                if (newLogDataAvailable > logDataAvailable)
                    logDataAvailable = newLogDataAvailable;
                // Each pass either fetches one chunk now, or marks everything available as
                // scheduled, which ends the loop. Nothing is fetched once the runtime is shut down
                // or while no log window exists.
                while (!runtime.isShutdown() && logTextArea != null &&
                    logDataScheduled < logDataAvailable)
                {
                    long nowMillis = System.currentTimeMillis();
                    // A retrieval is already pending, and it will cover all data available so far,
                    // so this data only needs to be marked as scheduled.
                    if (nextLogTextAreaUpdate > 0) {
                        logDataScheduled = logDataAvailable;
                    } else if (nowMillis >= lastLogTextAreaUpdate + LOG_UPDATE_INTERVAL) {
                        
                        // Perform the log update now. Get no more than 30000 characters at once.
                        int scheduled = logDataNotified +
                            Math.min(logDataAvailable - logDataNotified, 30000);
                        // logDataScheduled may already be ahead of this chunk from an earlier
                        // scheduled retrieval. It must never move back.
                        if (scheduled > logDataScheduled)
                            logDataScheduled = scheduled;
                        String newText = control.getRuntime().getLogData(logDataNotified,
                            scheduled - logDataNotified);
                        logDataNotified = scheduled;
                        lastLogTextAreaUpdate = nowMillis;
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
            // The text area is updated only after logDataLock is released, so the user interface
            // work never runs while holding that lock.
            if (newLogUI)
                runUI(textAreaUpdates);
        }
        
        public void updateLogStart(final int newLogStart) {
            
            checkUI(false, "updateLogStart");
            invokeUI(new ActionUI() {
                protected void action() {
                    synchronized (logDataLockSD) {
                        // The log start only moves forward. A smaller or equal value leaves the
                        // text area unchanged.
                        if (newLogStart > logDataStart) {
                            logDataStart = newLogStart;
                            synchronized (textAreaLock) {
                                
                                Document document = logTextArea.getDocument();
                                // logDataDisplayed minus the document length is the log index of
                                // the first character still shown. For example, with
                                // logDataDisplayed 1000 and 400 characters shown, the text area
                                // starts at index 600, and a new start of 750 removes 150
                                // characters from the front.
                                if (logDataStart > logDataDisplayed - document.getLength()) {
                                    int removeChars0 = logDataStart + document.getLength() - logDataDisplayed;
                                    // The removal is capped at the document length. With the
                                    // numbers above, a new start of 1200 would give 600 but
                                    // removes only the 400 characters present.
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
    }
}

package com.lansalor.lib;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeErrorException;

public class TrayControl
{
    /**
     * The order of these labels matters, because the dialog results are matched against them by
     * position.
     */
    private static final String[] YES_NO_CANCEL = { "Yes", "No", "Cancel" };
    private static final String[] OK_CANCEL = { "OK", "Cancel" };

    private Log log;
    private Component comp;
    private Context context;
    private Font font;
    private String programName;

    /** Represents an action that runs in the background unless told otherwise. */
    private abstract class Action implements Runnable
    {
        private boolean runAsync;

        /**
         * Plain actions default to asynchronous. ActionUI always passes false.
         */
        public Action() {
            super();
            runAsync = true;
        }

        public Action(boolean runAsync) {
            super();
            this.runAsync = runAsync;
        }

        public boolean isRunAsync() { return runAsync; }

        /**
         * ActionUI subclasses pass true to checkUI, and every other action passes false. action()
         * runs after the check either way.
         */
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

    /** Represents an action that may only be run on the UI thread. */
    private abstract class ActionUI extends Action
    {
        public ActionUI() {
            super(false);
        }
    }

    // ----------------------------------------------------------------- //

    /** The ServerView for the system tray icon. */
    private class TrayView implements ServerView
    {
        private ServerControl control;

        private volatile boolean disposed;
        private JDialog logFrame;
        private volatile JDialog propsDialog;

        private volatile RefreshModulesPanel refreshModulesPanel;
        private volatile Box multiBox4;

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

            protected void action() {
                refreshModuleList(moduleList, panelMessage);
            }
        }

        /** Installs the new package. */
        private String installNewPackage(final String packageName, final JLabel panelMessage,
            final JList<Object> packageList, final ArrayList<String> statusList, final JList<Object> availablePackageList)
        {
        	// Returns null on success, after both package lists have been refreshed. Returns an
        	// empty string when a server error was already reported, and otherwise the message to
        	// show. A message from checkPackageLicense stops the method before any install is
        	// tried.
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
                // Code 844 carries the name of the package this install would remove. Any other
                // code, or 844 without that value, is treated as a plain failure.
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
                // The anonymous ActionUI can only capture effectively final locals, so a
                // one-element array carries the dialog result back. It starts at -1 so that
                // anything other than choosing OK (index 0 of OK_CANCEL) counts as cancel. The
                // value is read right after invokeUI, so this relies on invokeUI finishing the
                // dialog before it returns.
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
                if (result[0] == 0) {
                    finalMessage = null;
                    try {
                        // The versions are compared as strings, character by character. Runtimes
                        // at or after "0.6.200" replace the package in one call. Older ones remove
                        // and then install in two separate calls.
                        if ("0.6.200".compareTo(control.getRuntimeVersion()) <= 0) {
                        	log.debug("installNewPackage: calling installPackage for "+packageName+" replacing "+removalPackage);
                            control.installPackage(packageName, removalPackage, isUseProxy(control));
                        }
                        else {
                            // If the install below fails, the removal has already happened, and
                            // finalMessage carries the install error.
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
            
            // Both lists are refreshed only when every step succeeded. After a cancel or a failure
            // they keep their previous contents.
            if (finalMessage == null) {
                log.debug("installNewPackage: calling refreshPackageList for "+packageName);
                refreshPackageList(packageList, statusList, panelMessage);
                log.debug("installNewPackage: calling refreshAvailPackageList for "+packageName);
                refreshAvailPackageList(availablePackageList, panelMessage);
            }
            return finalMessage;
        }

        /**
         * getAvailablePackages fills the available list and returns either an error text or null.
         * On error, only the message label changes and the list keeps its old entries. A server
         * error is reported and nothing on screen changes.
         */
        private void refreshAvailPackageList(final JList<Object> packageList, final JLabel panelMessage) {
            final ArrayList<Object> available = new ArrayList<Object>();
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
         * Must not run on the UI thread. The list and statusList are only touched inside the
         * ActionUI, and both are cleared before being refilled.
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
            // On error the list and statusList keep their previous contents.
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
                        int i = 0;
                        int j;
                        // The status string is read as comma-separated triples of name, an unused
                        // middle field and status. For "a,1,Active,b,2,Inactive" the model gets
                        // "a" and "b" and statusList gets "Active" and "Inactive", so the two stay
                        // index-aligned. A trailing fragment with fewer than two commas after its
                        // name is dropped, and an empty string yields an empty list.
                        while ((j = allPackageStatusFinal1.indexOf(',', i)) != -1) {
                            int k = allPackageStatusFinal1.indexOf(',', j+1);
                            if (k == -1) break;
                            int l = allPackageStatusFinal1.indexOf(',', k+1);
                            if (l == -1) l = allPackageStatusFinal1.length();
                            String packname = allPackageStatusFinal1.substring(i, j);
                            String status = allPackageStatusFinal1.substring(k+1, l);
                            statusList.add(status);
                            model.addElement(packname);
                            i = l + 1;
                        }
                        packageList.clearSelection();
                    }
                });
            }
        }

        private void undoInstalledPackage(final String packageName, final JLabel panelMessage, final JList<Object> packageList,
            final ArrayList<String> statusList, final JList<Object> availablePackageList)
        {
        	checkUI(false, "undoInstalledPackage");
            
            String removalPackage = null;
            String finalMessage = null;
            // try to undo the package and check whether another package must be undone too
            try {
            	log.debug("undoInstalledPackage: calling undoPackage for "+packageName);
                control.getRuntime().undoPackage(packageName);
            }
            catch (RuntimeActionException e) {
                // This is the same 844 handling as for install. The exception names a second
                // package whose change must be undone along with this one.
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
                        // The other package is undone first, then the one asked for. If the first
                        // call fails, the second is never made.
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
            // Unlike installNewPackage, this method shows its own result in the message label. A
            // server error returns earlier and leaves the label unchanged.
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
                        // A single space, rather than an empty string, clears the message while
                        // keeping the label's height.
                        panelMessage.setText(" ");
                    }
                });
                log.debug("undoInstalledPackage: calling refreshPackageList for "+packageName);
                refreshPackageList(packageList, statusList, panelMessage);
                log.debug("undoInstalledPackage: calling refreshAvailPackageList for "+packageName);
                refreshAvailPackageList(availablePackageList, panelMessage);
            }
        }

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

            // multiBox4 holds the row with the note on inactive module versions, not the last row
            // added.
            multiBox4 = multiBox1c;

            
            panel.add(Box.createVerticalStrut(10));
            // The message row was built earlier but is added here, below the explanatory notes and
            // above the Close button.
            panel.add(multiBox1b);
            
            tmpBox = new Box(BoxLayout.X_AXIS);
            tmpBox.add(Box.createHorizontalGlue());
            JButton button4 = new JButton("Close");
            button4.setFont(font);
            button4.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // This is a plain Action, not an ActionUI, so run() applies the non-UI check
                    // even though runAsync is false.
                    runAction(new Action(false) { public void action() { disposePropertiesDialog(); } });
                }
            });
            tmpBox.add(button4);
            tmpBox.add(Box.createHorizontalGlue());
            panel.add(Box.createVerticalStrut(10));
            panel.add(tmpBox);
            panel.add(Box.createVerticalStrut(5));
            
            // Created last, once the label and text area exist. It uses the default Action
            // constructor, so it is asynchronous.
            refreshModulesPanel = new RefreshModulesPanel(modMessage, moduleList);
        }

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
                    int i = 0;
                    int j;
                    // The status string is read as name,status pairs. For
                    // "m1,Original,m2,Installed Inactive" the text becomes "* m1" and, on the next
                    // line, "[+ m2]". Only one prefix is applied: Installed wins over Removed,
                    // which wins over Original. The Inactive brackets wrap the prefix.
                    while ((j = allModuleStatus.indexOf(',', i)) != -1) {
                        int l = allModuleStatus.indexOf(',', j+1);
                        if (l == -1) l = allModuleStatus.length();
                        String module = allModuleStatus.substring(i, j);
                        String modstatus = allModuleStatus.substring(j+1, l);
                        if (modstatus.contains("Installed")) module = "+ "+module;
                        else if (modstatus.contains("Removed")) module = "- "+module;
                        else if (modstatus.contains("Original")) module = "* "+module;
                        if (modstatus.contains("Inactive")) module = "["+module+"]";
                        // A newline goes before every entry except the first, so the text never
                        // ends with a line break.
                        if (moduleList.getDocument().getLength() > 0) module = "\n" + module;
                        moduleList.append(module);
                        i = l + 1;
                    }
                }
            });
        }

        /** Asks the user for the file to save the log to. Returns null if no file was chosen. */
        public File getSaveLogFile() {
            checkUI(true, "getSaveLogFile");
            // If no directory is saved and this is null, JFileChooser starts in the user's default
            // directory.
            String lastLogDirectory = context.getProperty("lastLogDirectory", comp);
            JFileChooser fc = new JFileChooser(lastLogDirectory) {
                // asks for confirmation before replacing an existing file
                public void approveSelection() {
                    File f = getSelectedFile();
                    if(f.isFile()) {
                        // YES_OPTION and CANCEL_OPTION are 0 and 2, matching the Yes and Cancel
                        // positions in YES_NO_CANCEL. No is preselected, so the default choice
                        // does not overwrite the file.
                        switch (showOptionDialog(this, "File \""+f.getName()+"\" already exists. Do you want to replace this file?",
                                "Confirm replacement of existing file", JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE, null, YES_NO_CANCEL, YES_NO_CANCEL[1]))
                        {
                        case JOptionPane.YES_OPTION:
                            super.approveSelection();
                            return;
                        // Cancel closes the chooser as cancelled by falling through to the return.
                        // No, or any other result, returns while the chooser stays open so another
                        // name can be picked.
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
            // A disposed view shows no dialog and returns null, but the chooser has already been
            // handed to setLogFileChooser.
            if (!disposed) {
                log.debug("getSaveLogFile: calling showSaveDialog");
                int returnVal = fc.showSaveDialog(logFrame);
                log.debug("getSaveLogFile: showSaveDialog returned "+returnVal);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = fc.getSelectedFile();
                    // The chosen file's parent directory becomes the starting directory for the
                    // next save.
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
    }
}

package com.lansalor.lib;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.peer.ComponentPeer;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;

public class TrayControl
{
    /**
     * Holds one updates dialog built from the tray. The public methods pass false to checkUI, and
     * every Swing call is wrapped in an ActionUI passed to invokeUI.
     */
    private class UpdatesDialog
    {
        private TrayView trayView;
        private JDialog dialog;
        /**
         * Set once the dialog has been built. show() disposes first when it is set, so each call
         * builds a fresh dialog.
         */
        private boolean populated;
        private JList<Object> updateList;
        private AboutDialog aboutDialog;
        
        public UpdatesDialog(TrayView trayView)
        {
            this.trayView = trayView;
        }
        
        /**
         * Resets all state, so the next show() starts from scratch. After runtime shutdown it
         * returns before touching the dialog or any field.
         */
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
                            // The peer must be read before dispose(), because disposing a window
                            // releases its native peer.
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
        
        /**
         * An empty updateNames closes the dialog instead of showing an empty list.
         */
        public synchronized void show(final String serverName, final ArrayList<String> updateNames, AboutDialog aboutDialog)
        {
            checkUI(false, "show");
            
            if(runtime.isShutdown())
                return;
            
            // if there are no updates, then hide the dialog
            if(updateNames.size() == 0)
            {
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

            // Activation comes after the dialog is built and before it is made visible, so the
            // dialog can come to the front.
            if(isMacOSX())
                activateMacOSX();
            
            invokeUI(
                new ActionUI()
                {
                    protected void action()
                    {
                        // The list is filled only here. When populateUI returns, the list is empty
                        // and Install is disabled.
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
            
            dialog = new JDialog((Frame)null, serverName + " Updates");
            // Closing is handled by the windowClosing listener below, so dispose() also resets the
            // fields, not just the window.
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
            // A one-element array so the listeners and the async install can all change the same
            // flag. While it is true, Install stays disabled whatever is selected.
            final boolean[] installing = new boolean[1];
            installButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent event)
                    {
                        try
                        {
                            // The flag is set and the button disabled before the confirm dialog
                            // opens, so a second click cannot start another install.
                            installing[0] = true;
                            installButton.setEnabled(false);
                            final String packageName = (String)updateList.getSelectedValue();
                            if(showConfirmDialog(dialog, "Package '" + packageName + "' will be installed. Continue with installation?", "Confirm Package Installation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
                            {
                                updateMessage.setText("Installing package '" + packageName + "'....");
                                
                                // installUpdate passes false to checkUI, so it is handed to
                                // runAsync rather than run in this listener.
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
                                // On cancel the button is re-enabled only if a row is still
                                // selected.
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
            
            // At this point the model is empty, so the button starts disabled.
            refreshUpdateInstallButton(installButton, installing);
            
            JButton closeButton = new JButton("Close");
            closeButton.setFont(font);
            closeButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent event)
                    {
                        log.debug("closing updates dialog");
                        // dispose() passes false to checkUI, so it goes through runAction instead
                        // of being called here.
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
            // Install comes first under the Windows look and feel, and Close comes first
            // elsewhere.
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
                    // Default button and focus are set once the window is open, so Enter triggers
                    // Install.
                    dialog.getRootPane().setDefaultButton(installButton);
                    installButton.requestFocus();
                }
            };
            dialog.addWindowListener(windowListener);

            ListSelectionListener listListener = new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent event)
                {
                    // Skips intermediate events while a selection is being dragged, so the button
                    // is refreshed once per final selection.
                    if(!event.getValueIsAdjusting())
                        refreshUpdateInstallButton(installButton, installing);
                }
            };
            updateList.addListSelectionListener(listListener);

            dialog.pack();
            dialog.setLocationRelativeTo(null);
        }
        
        /**
         * Install is enabled only when a row is selected and no install is in progress.
         */
        private void refreshUpdateInstallButton(JButton installButton, boolean[] installing)
        {
            checkUI(true, "refreshUpdateInstallButton");
            installButton.setEnabled(updateList.getSelectedIndex() >= 0 && !installing[0]);
        }

        private void refreshUpdateList(ArrayList<String> updateNames)
        {
            checkUI(true, "refreshUpdateList");
            DefaultListModel model = (DefaultListModel)updateList.getModel();
            model.clear();
            for(int i = 0; i < updateNames.size(); i++)
                model.addElement(updateNames.get(i));
            // Selecting row 0 fires the selection listener, which enables Install unless an
            // install is running.
            if(updateNames.size() > 0)
                updateList.setSelectedIndex(0);
        }
        
        /**
         * Runs off the UI path. Order: licence check, install, optional replacement of a
         * conflicting package after the user confirms, then an offer to relaunch. Every failure
         * path reached through a RuntimeActionException writes the message to the dialog and
         * clears the installing flag.
         */
        private void installUpdate(final String packageName, String serverName, JLabel updateMessage, JButton installButton, boolean[] installing)
        {
            checkUI(false, "installUpdate");
            
            // Any non-null message stops the install before installPackage is called.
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
                
                // A code 844 with no package name at index 0 is treated like any other failure.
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
                // -1 is JOptionPane.CLOSED_OPTION and never equals OK_OPTION (0). If the action
                // leaves it unset, or the user closes the dialog, it counts as a cancel.
                result[0] = -1;
                invokeUI(
                    new ActionUI()
                    {
                        protected void action()
                        {
                            // With an options array, showOptionDialog returns the index of the
                            // chosen button. OK_CANCEL puts "OK" at index OK_OPTION (0), so the
                            // check below compares against the same value.
                            result[0] = showOptionDialog(dialog, "Installing package '" + packageName + "' will remove package '" + removalPackageFinal + "'. Do you want to do this?", "Confirm removal of existing package", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, OK_CANCEL, OK_CANCEL[JOptionPane.OK_OPTION]);
                        }
                    }
                );

                if(result[0] == JOptionPane.OK_OPTION)
                {
                    // Clears any earlier message so that only a failure of the replacement install
                    // is reported.
                    errorMsgFinal = null;
                    try
                    {
                        ServerControl control = trayView.getControl();
                        // runtimes from 0.6.200 on can replace a package in one call
                        if("0.6.200".compareTo(control.getRuntimeVersion()) <= 0)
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
                // Same -1 default as above: a closed dialog declines the relaunch.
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
                    
                    // Asks for the updates still outstanding, so the list can shrink or the dialog
                    // can close.
                    ArrayList<String> updateNames = new ArrayList<String>();
                    String content = null;
                    errorMsgFinal = null;
                    try
                    {
                        content = trayView.getControl().getUpdateNames(updateNames);
                        // Whenever no error occurs and the list is empty, content is non-null
                        // after this line.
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

                    // Because of that rule, the inner else branch runs exactly when aboutDialog is
                    // null.
                    if(errorMsgFinal == null && updateNames.size() == 0)
                    {
                        if(aboutDialog != null && content != null)
                        {
                            // The reference is kept in a local because dispose() sets the
                            // aboutDialog field to null.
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
                        // Priority is the error, then the runtime's message, then a single space.
                        // The space keeps the label's height, as its initial text does.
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
     * Wraps work for runAction, runAsync and invokeUI. The default constructor marks the action as
     * async.
     */
    private abstract class Action implements Runnable
    {
        private boolean runAsync;
        
        public Action()
        {
            runAsync = true;
        }
        
        public Action(boolean runAsync)
        {
            this.runAsync = runAsync;
        }

        public boolean isRunAsync()
        {
            return(runAsync);
        }
        
        /**
         * Final, so every action goes through the same check. An ActionUI is checked with true and
         * any other action with false.
         */
        public final void run()
        {
            if(this instanceof ActionUI)
            {
                checkUI(true, "ActionUI.run");
                action();
            }
            else
            {
                checkUI(false, "Action.run");
                action();
            }
        }
        
        protected abstract void action();
    }

    private abstract class ActionUI extends Action
    {
        public ActionUI()
        {
            // UI actions always report isRunAsync() as false.
            super(false);
        }
    }
    
    private static final String[] OK_CANCEL = new String[] { "OK", "Cancel" };
    
    private Log log;
    private RuntimeActions runtime;
    private Font font;
}

package com.lansalor.lib;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.peer.ComponentPeer;
import java.util.ArrayList;
import java.util.Properties;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;


/**
 * Shows the tray's update dialogs and runs their work, keeping UI work on the UI thread and
 * blocking server calls on background threads. updateViews and currentOfferUpdateView are changed
 * while holding the lock on this object.
 */
public class TrayControl
{
    private static final String[] OK_CANCEL = new String[] {"OK", "Cancel"};

    private Log log;
    private RuntimeActions runtime;
    private Font font;
    private ArrayList<TrayView> updateViews = new ArrayList<>();
    /**
     * The update view whose offer dialog is showing, or null when none is. OfferDialog.dispose
     * clears it only for its own view, so a later offer dialog can be shown.
     */
    private TrayView currentOfferUpdateView;
    private boolean inDoCheckUpdates;


    /** Runnable that checks it is run on the expected thread (UI thread for ActionUI, background otherwise). */
    private abstract class Action implements Runnable
    {
        /**
         * True by default. ActionUI passes false. isRunAsync exposes the flag to callers that
         * schedule the action.
         */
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
            return runAsync;
        }

        /**
         * Final, so every action passes the thread check before action() runs. ActionUI must be on
         * the UI thread; any other Action must not be.
         */
        @Override
        public final void run()
        {
            if (this instanceof ActionUI)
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



    /**
     * Base for work that must run on the UI thread. The thread check in Action.run enforces this.
     */
    private abstract class ActionUI extends Action
    {
        public ActionUI()
        {
            super(false);
        }
    }



    private interface PropertyValue
    {
        void setHighlight(int index);

        void clearHighlight();

        String getValue();

        void setValue(String s);

        String getInitialValue();

        void setInitialValue(String s);

        int getMaxIndex();
    }



    /**
     * Application-modal notice that the running version is no longer supported. It is built once
     * per instance and rebuilt only after dispose resets populated.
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

        /**
         * Must be called off the UI thread. Does nothing after runtime shutdown, or when no dialog
         * has been built.
         */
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
                            // The peer is fetched before dialog.dispose(), because disposing a
                            // window releases its peer and the component no longer returns it.
                            ComponentPeer peer = getComponentPeer(dialog);
                            dialog.dispose();
                            disposePeer(peer);
                            populated = false;
                        }
                    });
                    // The UI action reads this field, not a copy of it. So the field is cleared
                    // only after invokeUI, never before.
                    dialog = null;
                }
            }
        }


        /**
         * Builds the dialog on first use, then shows it. Must be called off the UI thread.
         */
        private synchronized void show(final String serverName, final String progName, final String progVersion, final String version)
        {
            checkUI(false, "show");
            log.debug("NewVersionDialog: show");
            // Repeated calls reuse the built dialog and only show it again.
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
            // The dialog is application-modal, so setVisible(true) does not return until the
            // dialog is hidden or disposed.
            runUI(new ActionUI()
            {
                protected void action()
                {
                    dialog.setVisible(true);
                }
            });
        }

        /**
         * Builds the dialog on the UI thread and stores it in dialog. Both version strings go into
         * the text exactly as given.
         */
        private void populateUI(final String serverName, final String progName, final String progVersion, final String version)
        {
            checkUI(true, "populateUI");
            log.debug("NewVersionDialog: populateUI");
            // create dialog
            dialog = new JDialog((Frame) null, serverName + ": Newer version available");
            dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // The window close button does not close the dialog directly. windowClosing routes it
            // through dispose(), the same path as OK.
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
                    // dispose() asserts it is off the UI thread, so the click is wrapped in a
                    // non-UI Action rather than calling it here.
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
                    // Removes the listener once the window is closed, so the dialog no longer
                    // holds a reference to it.
                    ev.getWindow().removeWindowListener(this);
                }

                public void windowOpened(WindowEvent ev)
                {
                    // Makes Enter press OK and puts keyboard focus on it when the dialog first
                    // opens.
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
     * Non-modal offer to install an update for one tray view. offerViewedAction runs at most once
     * per show, on the first Install, Remind or close.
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

        /**
         * Must be called off the UI thread. The OfferDialog lock is held while the TrayControl
         * lock is taken below. Other code that takes both locks should take them in this order.
         */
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
                // Reset even when no dialog was built, so the next show() always rebuilds the
                // dialog.
                populated = false;
                offerViewedAction = null;
                synchronized (TrayControl.this)
                {
                    // Compares by identity. A dispose for an older offer leaves the current one in
                    // place.
                    if (currentOfferUpdateView == trayView)
                    {
                        // only set currentOfferUpdateView to null if this is the update offer that
                        // is being viewed (otherwise this dispose() call is for a previous offer)
                        log.debug("OfferDialog.dispose: setting currentOfferUpdateView to null");
                        currentOfferUpdateView = null; // allows subsequent offer dialogs
                        // Set inside the lock and before runAsync, so the flag is already true
                        // when doCheckUpdates starts on the other thread.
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


        /**
         * Does nothing after shutdown. An already built dialog is disposed first. If its view is
         * the current offer view, that disposal also clears currentOfferUpdateView and starts a
         * new update check.
         */
        public synchronized void show(final String serverName, final Properties packageProps, final Properties updatePackageProps,
                                      Action offerViewedAction)
        {
            checkUI(false, "show");
            if (runtime.isShutdown()) return;
            if (populated)
            {
                dispose();
            }
            // Assigned after the dispose() above, because dispose() sets offerViewedAction to
            // null.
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
                    // The dialog is not modal, so setVisible returns at once. toFront raises it
                    // above other windows.
                    dialog.setVisible(true);
                    dialog.toFront();
                }
            });
        }


        /**
         * Runs the action on the calling thread and then clears it, so it runs at most once. If
         * run() throws, the action stays set. A plain Action here must be called off the UI
         * thread.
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
            // An absent or empty .updatePackage means a full new version. Otherwise the text names
            // the current package and the update version. For example, name "Server", version
            // "2.1" and update version "3" give "Server 2.1 update 3".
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
            // String.equals on the literal, so a null .name chooses the server host.
            String host = "MinimStreamer".equals(packageProps.getProperty(".name")) ? "streamer-updates" : "server-updates";
            editorPane.setText(
                    "Please install this update to ensure you have the latest fixes. For more information, " +
                            "see <a href=\"http://" + host + ".example/relnotes.html\">this page</a>."
            );
            // The HTML pane does not use the component font. This body rule makes its text match
            // the labels, for example "font-size: 12pt" for a 12-point font.
            text = "body { font-family: " + font.getFamily() + "; " +
                    "font-size: " + font.getSize() + "pt; }";
            StyleSheet css = ((HTMLDocument) editorPane.getDocument()).getStyleSheet();
            css.addRule(text);
            css.addRule("a { text-decoration: none; color: blue }");
            editorPane.addHyperlinkListener(new HyperlinkListener()
            {
                public void hyperlinkUpdate(HyperlinkEvent event)
                {
                    // Only clicks open the link. Hover enter and exit events are ignored.
                    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                    {
                        // When the desktop API is not supported, clicking the link does nothing.
                        if (Desktop.isDesktopSupported())
                        {
                            try
                            {
                                // Any failure to open the browser is swallowed, and the dialog
                                // stays as it is.
                                Desktop.getDesktop().browse(event.getURL().toURI());
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                }
            });
            // Sized from the heading label to fit about two lines. For example, a 300x16 label
            // gives a 320x42 pane.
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
            // The label starts as a single space so its line height is reserved. Setting a message
            // later does not resize the dialog.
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
                    // dispose() and a plain Action must run off the UI thread, so the click hands
                    // the work to a background action.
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
                    runAsync(new Action()
                    {
                        protected void action()
                        {
                            try
                            {
                                // disable buttons
                                installButton.setEnabled(false);
                                // The buttons stay disabled while an install is being attempted.
                                // The decline and error paths below re-enable them.
                                cancelButton.setEnabled(false);
                                offerMessage.setText(" ");
                                // The viewed action runs on the first Install click, even if the
                                // user then declines the confirmation.
                                runOfferViewedAction();
                                // ask user to confirm install (on UI)
                                final int[] response = new int[] {-1};
                                // The one-element array carries the answer from the UI action back
                                // to this background thread.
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
                                // The starting value -1 is not OK_OPTION. Closing the confirmation
                                // also returns -1, so either case counts as declined.
                                if (response[0] != JOptionPane.OK_OPTION)
                                {
                                    installButton.setEnabled(true);
                                    cancelButton.setEnabled(true);
                                    return;
                                }
                                // install offer
                                installOffer(packageName, serverName, offerMessage, installButton, cancelButton);
                            }
                            catch (Throwable ex)
                            {
                                // Any failure in the install flow, including errors, is passed to
                                // reportFatalExceptionUI.
                                reportFatalExceptionUI(ex);
                            }
                        }
                    });
                }
            });
            Box buttonsBox = new Box(BoxLayout.X_AXIS);
            buttonsBox.add(Box.createHorizontalGlue());
            // Button order follows the look and feel: Install first under the Windows look, Remind
            // me later first otherwise.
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
                    // Makes Enter press Install when the dialog opens.
                    dialog.getRootPane().setDefaultButton(installButton);
                    installButton.requestFocus();
                }

                public void windowClosing(WindowEvent ev)
                {
                    // Closing the window counts as viewed, the same as Remind me later.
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


        /**
         * Must be called off the UI thread. It checks the licence, installs the package, and
         * offers a replacement if an existing package conflicts. It shows any error in
         * offerMessage, and on success asks whether to relaunch.
         */
        private void installOffer(String packageName, String serverName, JLabel offerMessage, JButton installButton, JButton cancelButton)
        {
            checkUI(false, "installOffer");
            // check for license
            String error = trayView.getControl().checkPackageLicense(packageName);
            // On a licence error nothing is installed. The message is shown and the buttons are
            // re-enabled.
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
                // Code 844 carries the conflicting package name as format value 0. Any other code,
                // or a null name, is treated as a plain error.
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
                        // showOptionDialog returns the index of the chosen option. Index 0 is
                        // "OK", which equals JOptionPane.OK_OPTION (0). Closing the dialog returns
                        // -1.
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
                        // Compares the versions as strings, character by character. For example,
                        // "0.6.210" and "0.6.200" take this branch, and "0.6.199" does not.
                        if ("0.6.200".compareTo(control.getRuntimeVersion()) <= 0)
                        {
                            // runtime is 0.6.200+, can handle existing package replacement
                            log.debug("installOffer: calling installPackage for " + packageName + " replacing " + existingPackageName);
                            control.installPackage(packageName, existingPackageName, isUseProxy(control));
                        }
                        else
                        {
                            // remove existing package, then install new package
                            log.debug("installOffer: calling removePackage for " + existingPackageName);
                            // Two separate calls. If installPackage then fails, the existing
                            // package has already been removed.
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
                // Reached only when the install succeeded with no error.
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
                if (response[0] == JOptionPane.OK_OPTION)
                {
                    // ok to relaunch
                    synchronized (TrayControl.this)
                    {
                        // remove this update from the collection of update views
                        log.debug("OfferDialog.installOffer: " +
                                "removing update view for " + trayView.getControl().getServerDisplayName());
                        // The view is removed under the TrayControl lock, before the relaunch
                        // call, and only when the user agrees to relaunch.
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
                // After a successful install the dialog is disposed whether or not the user chose
                // to relaunch.
                dispose();
            }
        }
    }
}

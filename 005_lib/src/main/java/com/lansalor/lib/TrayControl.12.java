package com.lansalor.lib;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.peer.ComponentPeer;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;

/**
   The methods in this class generally add a Runnable to the GUI
   thread queue in order to manipulate Swing objects.
 */
public class TrayControl {

    private Log log;
    private RuntimeActions runtime;

    private Font font;

    private abstract class Action implements Runnable {
        private boolean runAsync;

        /**
         * Actions default to asynchronous.
         */
        public Action() {
            runAsync = true;
        }

        public Action(boolean runAsync) {
            this.runAsync = runAsync;
        }

        public boolean isRunAsync() {
            return runAsync;
        }

        /**
         * Enforces the threading rule: ActionUI subclasses must run on the UI thread, and all
         * other actions must run off it.
         */
        @Override
        public final void run() {
            if (this instanceof ActionUI) {
                checkUI(true, "ActionUI.run");
                action();
            } else {
                checkUI(false, "Action.run");
                action();
            }
        }

        protected abstract void action();
    }

    /**
     * UI actions are never marked async; they are queued to the UI thread through invokeUI.
     */
    private abstract class ActionUI extends Action {
        public ActionUI() {
            super(false);
        }
    }

    private interface PropertyValue {
        public void setHighlight(int input);

        public void clearHighlight();

        public String getValue();

        public void setValue(String input);

        public String getInitialValue();

        public void setInitialValue(String input);

        public int getMaxIndex();
    }

    private class TrayView implements ServerView {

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
                // The lists are refreshed off the UI thread. The message is cleared afterwards on
                // the UI thread, once both refreshes have returned.
                refreshAvailPackageList(apPackageList, panelMessage);
                refreshPackageList(ipPackageList, ipStatusList, panelMessage);
                invokeUI(new ActionUI() {
                    @Override
                    protected void action() {
                        panelMessage.setText(" ");
                    }
                });
            }

            /**
             * Must be called on the UI thread, since it sets the label directly.
             */
            public void setStatus(final String status) {
                checkUI(true, "setStatus");
                panelMessage.setText(status);
            }
        }

        private class RefreshModulesPanel extends Action {
            private JLabel panelMessage;
            private JTextArea moduleList;

            public RefreshModulesPanel(JLabel panelMessage, JTextArea moduleList) {
                this.panelMessage = panelMessage;
                this.moduleList = moduleList;
            }

            @Override
            protected void action() {
                refreshModuleList(moduleList, panelMessage);
            }

        }

    }

    private static class InstPackageSelectionListener implements ListSelectionListener {
        private JList<Object> packageList;
        private ArrayList<String> statusList;
        private JButton removeButton;
        private JButton undoButton;

        public InstPackageSelectionListener(JList<Object> packageList,
            ArrayList<String> statusList, JButton removeButton,
            JButton undoButton) {
            this.packageList = packageList;
            this.statusList = statusList;
            this.removeButton = removeButton;
            this.undoButton = undoButton;
        }

        @Override
        public void valueChanged(ListSelectionEvent event) {
            // Adjusting events are skipped, so the buttons refresh once per finished selection
            // change.
            if (!event.getValueIsAdjusting()) {
                refreshPackageRemoveButton(packageList, statusList,
                    removeButton);
                refreshPackageUndoButton(packageList, statusList,
                    undoButton);
            }
        }
    }

    private static class AvailPackageSelectionListener implements ListSelectionListener {
        private JList<Object> packageList;
        private JButton installButton;
        private JTextField apTextField;
        /**
         * The array is held by reference, so changes to its elements by the owner are seen on each
         * selection change.
         */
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

    private class PropertiesPanelInfo {
        private String[] propertyNames;
        private PropertyValue[] propertyValues;
        private JLabel propsMessage;
        /**
         * The array is held by reference, so an index written into it stays visible through this
         * holder.
         */
        private int[] propsErrorIndex;

        public PropertiesPanelInfo(String[] propertyNames,
            PropertyValue[] propertyValues,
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
            // The control call runs as an async Action, off the UI thread.
            runAsync(new Action() {
                @Override
                protected void action() {
                    control.showProperties();
                }
            });
        }
    }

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

    private class StopListener implements ActionListener {
        private ServerControl control;
        private TrayView view;

        public StopListener(ServerControl control, TrayView view) {
            this.control = control;
            this.view = view;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            log.debug("TrayView: stop action");

            runAsync(new Action() {
                @Override
                protected void action() {
                    // Server errors are reported through the view instead of propagating out of
                    // the action.
                    try {
                        control.stopServer();
                    } catch (RuntimeErrorException e) {
                        view.reportServerError(e);
                    }
                }
            });
        }
    }

    private class AboutListener implements ActionListener {
        private ServerControl control;
        private TrayView view;

        public AboutListener(ServerControl control, TrayView view) {
            this.control = control;
            this.view = view;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            log.debug("TrayView: about action");

            runAsync(new Action() {
                @Override
                protected void action() {
                    try {
                        control.showAboutInfo();
                    } catch (RuntimeErrorException e) {
                        view.reportServerError(e);
                    }
                }
            });

        }
    }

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
         * Synchronized with showDialog and applyRelaunch, so populate, relaunch and dispose steps
         * are queued in a consistent order.
         */
        public synchronized void dispose() {
            checkUI(false, "dispose");
            // Nothing is queued once the runtime is shut down or when no dialog exists, so
            // repeated closes are harmless.
            if (!runtime.isShutdown() && dialog != null) {
                invokeUI(new ActionUI() {
                    @Override
                    protected void action() {
                        // dispose releases the dialog's native peer, so the peer is fetched first
                        // and handed to disposePeer afterwards.
                        ComponentPeer peer = getComponentPeer(dialog);
                        dialog.dispose();
                        disposePeer(peer);
                        // Resetting every layout field makes the next show build the dialog from
                        // scratch.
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

        public void show(final String serverName, final ArrayList<String> aboutInfoList, final String hostAndPort) {
            checkUI(false, "show");
            // Applied before showing, so a reused dialog gains or loses the relaunch row before it
            // becomes visible.
            checkApplyRelaunch();
            showDialog(serverName, aboutInfoList, hostAndPort);
        }

        public synchronized void setMessage(final String message) {
            checkUI(false, "setMessage");
            // Before populateUI runs, there is no label, and the message is dropped.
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
                        // populateRelaunchUI packs on its own, so pack is needed only without the
                        // relaunch row.
                        if (relaunch) {
                            populateRelaunchUI();
                        } else {
                            pack();
                        }
                        // A null component centres the dialog on the screen, which must happen
                        // after packing has fixed its size.
                        dialog.setLocationRelativeTo(null);
                    }
                });

                // Set on the calling thread right after queuing, so a second showDialog call does
                // not queue a second populate.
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

        private synchronized void applyRelaunch(boolean relaunch) {
            checkUI(false, "applyRelaunch");
            // The flag is always stored. The UI is rebuilt only if the dialog is already populated
            // and shows the other state. An unpopulated dialog picks the flag up in showDialog.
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
            // Closing the window goes through windowClosing and dispose, so the layout state is
            // reset the same way as with the Close button.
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
            // hostAndPort must not be null. An empty value omits the host row. A value with ':' is
            // shown as host and port, and any other value as a local host.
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

            // Recorded so the relaunch strut and label can be inserted at labelPos and labelPos +
            // 1, after the info and host rows and before the message row.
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
                    // dispose checks that it runs off the UI thread, so it is wrapped in an Action
                    // instead of being called from this listener.
                    runAction(new Action(false) {
                        @Override
                        protected void action() {
                            dispose();
                        }
                    });
                }
            });

            JButton updatesButton = null;
            // Versions are compared as strings, so "0.6" and "1.0" show the button and "0.5" does
            // not.
            if ("0.6".compareTo(trayView.getControl().getRuntimeVersion()) <= 0) {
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
                                    status = trayView.getControl().getUpdateNames(updateList);
                                    // A null status with an empty list means nothing to update. A
                                    // non-null status goes to the message label. Otherwise the
                                    // updates dialog lists the names.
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
                // Disabled because updates are not offered for an unsupported version.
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
                    // The listener removes itself once the dialog is closed, so the disposed
                    // window no longer holds it.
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
                    // Close is at index 1 in the Windows row and at count minus 2 in the other
                    // row, and Relaunch takes those same slots when present. So the initial
                    // default button is Relaunch if shown, otherwise Close. Without updates, the
                    // row is glue, Close, glue, and both formulas give 1.
                    int buttonPos = isWindowsLookAndFeel() ? 1 : buttonBox.getComponentCount() - 2;
                    JButton defButton = (JButton) buttonBox.getComponent(buttonPos);
                    dialog.getRootPane().setDefaultButton(defButton);
                    defButton.requestFocus();
                }
            };
            dialog.addWindowListener(listener);
        }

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

                // With updates, the Windows row is glue, Close, strut, Show updates, glue, and
                // Relaunch goes in at index 1. The other row is glue, Show updates, strut, Close,
                // glue, and Relaunch goes at index 5 after a strut at 4. Either way Relaunch sits
                // where windowOpened looks for the default button.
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
                // While the relaunch row is shown, index 3 holds Close in both layouts, so Close
                // is read here before the relaunch components are removed and becomes the default
                // button again.
                JButton defButton = (JButton) buttonBox.getComponent(3);
                dialog.getRootPane().setDefaultButton(defButton);
                defButton.requestFocus();

                // Removed highest index first, so the second removal is not shifted by the first.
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

            // Records which state the components now show, so applyRelaunch can skip rebuilding
            // when nothing changed.
            dialogRelaunch = relaunch;
            pack();
        }

        private void pack() {
            checkUI(true, "pack");
            // Pack with a doubled label height so the wrapped relaunch text gets room
            if (labelBox3 != null) {
                // A width of 100 keeps the wrapped relaunch text from deciding the dialog width,
                // so the other rows set it. The preferred size is cleared after packing so later
                // layouts use the computed size again.
                Dimension size = new Dimension(100, labelBox3.getPreferredSize().height * 2);
                labelBox3.setPreferredSize(size);
            }
            dialog.pack();
            if (labelBox3 != null) {
                labelBox3.setPreferredSize(null);
            }
        }

    }

}

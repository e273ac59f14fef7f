package com.lansalor.lib;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.TrayIcon;
import java.util.ArrayList;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.lib.Observer;

/**
 * <code>TrayControl</code> is the server control and display mechanism.
 * 
 */
public class TrayControl {
	private Log log;
	private String programName;
	private Font font;
	private RuntimeActions runtime;
	private TrayView defaultTray;
	private Observer trayObserver;

	private abstract class ActionUI extends Action {
		public ActionUI() {
			super(false);
		}
	}

	/**
	 * Holds the per-tab property names, values, message label and error indices for one properties
	 * tab.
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
	 * Tray-based ServerView. Methods checked with checkUI(false, ...) run off the UI thread and
	 * pass UI work to invokeUI.
	 */
	private class TrayView implements ServerView {
		private final String[] logLevels = new String[] { "Info", "Verbose", "Debug", "Trace" };
		private ServerControl control;
		private boolean consoleLogging;

		private TrayIcon trayIcon;
		private Image iconError;
		private Image iconWatchError;
		private AboutDialog aboutDialog;

		private JTextArea logTextArea;
		private int logDataStart;
		private int logDataDisplayed;
		private Object logDataLockSD = new Object();
		private int logDataScheduled;
		private int logDataNotified;
		private Object logDataLock = new Object();
		private int logLevelIndex;

		private int propsTabIndex;
		private int serverTabIndex;
		private int advancedTabIndex;
		private int systemTabIndex;
		private int packagesTabIndex;
		private int modulesTabIndex;

		private boolean serverLicenseCheck;
		private volatile JDialog propsDialog;
		private volatile JPanel panel4;
		private volatile JPanel panel5;
		private volatile PropertiesPanelInfo[] panelInfo;
		private volatile RefreshPackagesPanel refreshPackagesPanel;
		private volatile RefreshModulesPanel refreshModulesPanel;

		private MenuItem menuItemRescan;
		private MenuItem menuItemStop;
		private MenuItem menuItemRestart;
		private MenuItem menuItemRefresh;

		public void showExiting(final String message) {
			checkUI(false, "showExiting");
			
			if (!consoleLogging) {
				log.info(message);
			}

			// After runtime shutdown the tray icon is left untouched.
			if (runtime.isShutdown()) {
				return;
			}

			invokeUI(new ActionUI() {
				protected void action() {
					// No balloon message on Mac OS X, only the tooltip.
					if (!isMacOSX()) {
						log.debug("TrayView: displaying tray icon message: " + message);
						trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
					}
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});
		}

		public void showError(final String message) {
			checkUI(false, "showError");

			if (runtime.isShutdown()) {
				return;
			}

			// The default tray, when an observer is set, uses its own error icon so a watched
			// server's error looks different.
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
					// For the watched default tray only Refresh is relabelled. Otherwise Rescan
					// and Stop are disabled and Restart becomes "Relaunch".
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
		 * A reentrancy guard. While one check is in progress, a second caller gets false and its
		 * show request is dropped. The flag is cleared once the check returns.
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

		public void showAboutInformation(String versionString, ArrayList<String> featureList,
				String copyrightString) {
			checkUI(false, "showAboutInformation");

			if (runtime.isShutdown()) {
				return;
			}

			if (!checkServerLicense()) {
				return;
			}

			aboutDialog.show(versionString, featureList, copyrightString);
			log.debug("TrayView: returning from showAboutInformation method");
		}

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

			String propNamesText1;
			String propNamesText2;
			try {
				propNamesText1 = control.getRuntime().getProperty(serverCompName, "propNames");
				propNamesText2 = control.getRuntime().getProperty(serverCompName, "advancedPropNames");
			} catch (RuntimeErrorException e) {
				reportServerError(e);
				return;
			}

			// An empty propNames property selects the built-in default name lists.
			String[] temp1 = "".equals(propNamesText1) ? defaultProps : parseNameList(propNamesText1);
			String[] temp2 =
					"".equals(propNamesText1)
							? defaultAdvancedProps
							: parseNameList(propNamesText2);

			// With no advanced names, only the single Properties tab is used and ".logLevel" is
			// dropped from its list. For example, ["a", ".logLevel", "b"] gives index 1, copies
			// "a" before it and "b" after it, and yields ["a", "b"].
			if (temp2.length <= 0) {
				int logLevelIndex = -1;
				for (int i = 0; i < temp1.length; i++) {
					if (".logLevel".equals(temp1[i])) {
						logLevelIndex = i;
						// Setting i past the end stops the loop at the first match.
						i = temp1.length;
					}
				}

				if (logLevelIndex < 0) {
					tempProps = temp1;
				} else {
					tempProps = new String[temp1.length - 1];
					if (logLevelIndex > 0) {
						System.arraycopy(temp1, 0, tempProps, 0, logLevelIndex);
					}
					if (logLevelIndex < temp1.length - 1) {
						System.arraycopy(temp1, logLevelIndex + 1, tempProps, logLevelIndex,
								temp1.length - 1 - logLevelIndex);
					}
				}

				advancedProps = new String[] {};
				systemProps = new String[] {};
			} else {
				ArrayList<String> advancedPropsList = new ArrayList<String>();
				ArrayList<String> systemPropsList = new ArrayList<String>();

				// Undotted names go to the Advanced tab. Dotted names, meaning runtime ".x" or
				// other-component "comp.x", go to the System tab, except ".logLevel", which is
				// left out.
				for (int i = 0; i < temp2.length; i++) {
					String name = temp2[i];
					if (name.indexOf('.') == -1) {
						advancedPropsList.add(name);
					} else if (!".logLevel".equals(name)) {
						systemPropsList.add(name);
					}
				}

				advancedProps =
						advancedPropsList.toArray(new String[advancedPropsList.size()]);
				systemProps = systemPropsList.toArray(new String[systemPropsList.size()]);

				tempProps = temp1;
			}

			final String[] props = tempProps;

			// Two layouts: Server/Advanced/System/Packages/Modules at indices 0 to 4, or
			// Properties/Packages/Modules at indices 0 to 2. A value of -1 marks a tab that is not
			// shown.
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

			// Taken before the version check clears the Packages and Modules indices, so it counts
			// only the property tabs: 3 with Advanced tabs, 1 without. panelInfo is sized by it,
			// and the Packages and Modules tabs never get an entry.
			final int numTabs = packagesTabIndex;

			// This is a string comparison, so any runtime version that sorts before "0.6" gets no
			// Packages or Modules tab.
			if ("0.6".compareTo(control.getRuntimeVersion()) > 0) {
				packagesTabIndex = -1;
				modulesTabIndex = -1;
			}
			
			if (runtime.isShutdown()) {
				return;
			}

			// A new dialog is built and values fetched only when showPropertiesDialog returns
			// false. The refresh panels are cleared so tab switches cannot act on panels from an
			// earlier dialog.
			if (!showPropertiesDialog()) {
				createPropertiesDialog(serverName);
				refreshPackagesPanel = null;
				refreshModulesPanel = null;

				final String[] propValues;
				final String[] advancedPropValues;
				final String[] systemPropValues;

				try {
					// Values are fetched here, off the UI thread, and handed to the UI action. The
					// Properties and Server tabs are never both shown, so they share props and
					// propValues.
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
					// A missing property shows as an empty field, and all values are trimmed.
					if (value == null) {
						value = "";
					}
					values[i] = value.trim();
				}
			}

			return values;
		}

		private void doShowPropertiesUI(final String serverName, String serverCompName,
				int numTabs, String[] props, String[] advancedProps, String[] systemProps,
				String[] propValues, String[] advancedPropValues, String[] systemPropValues) {
			checkUI(true, "doShowPropertiesUI");

			JTabbedPane tabbedPane = new JTabbedPane() {
				// Tab switches are deferred. A click on the current tab is ignored. Otherwise the
				// pane only changes once confirmPropertiesTabCloseUI runs the action, so the close
				// check for the open tab can hold the switch back.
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

							// Entering the Packages or Modules tab starts an async refresh,
							// provided its panel has been built.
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

				// The anonymous action cannot call super.setSelectedIndex of the pane, so this
				// exposes the inherited setter to it.
				public void superSetSelectedIndex(int tabIndex) {
					super.setSelectedIndex(tabIndex);
				}
			};

			propsDialog.add(tabbedPane);

			JLabel tabLabel;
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

			packPropertiesDialogUI();
			
			propsDialog.setLocationRelativeTo(null);
			propsDialog.setVisible(true);
			propsDialog.toFront();
			
			log.debug("TrayView: returning from doShowPropertiesUI method");
		}

		public void showLog(String serverName, final int logFlags) {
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

			for (i = 0; i < logLevels.length; i++) {
				if (logLevels[i].toLowerCase().equals(logLevel)) {
					break;
				}
			}

			log.debug("Remote runtime log level: " + logLevel);

			final String message;
			// An unrecognised level falls back to index 0 ("Info"), and the message is passed to
			// the log window. A match needs the runtime value in lower case, e.g. "verbose".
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

			// One-element arrays let the UI action hand back its button action and text area. They
			// are read right after invokeUI returns, so the action must have finished by then.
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

			// Both locks are taken, logDataLockSD first. logDataStart never moves backwards. All
			// three counters restart from it, so the new window shows log data from that point on.
			synchronized (logDataLockSD) {
				synchronized (logDataLock) {
					logTextArea = area;

					if (logStart > logDataStart) {
						logDataStart = logStart;
					}

					logDataScheduled = logDataStart;
					logDataNotified = logDataStart;
					logDataDisplayed = logDataStart;
				}
			}

			updateLog(logFlags);

			// The log window's buttons are enabled only after the counters are reset and the first
			// update has run.
			invokeUI(ui);
			control.setLogUpdates(true);
			control.checkNewVersion();

			log.debug("TrayView: returning from showLog method");
		}
	}
}

package com.lansalor.lib;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import org.midaza.Component;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.lib.Observer;

public class TrayControl {

	private Log log;
	private String programName;
	private Observer trayObserver;
	private Component launchComp;
	private ServerControl localControl;
	private RuntimeActions runtime;

	private abstract class Action implements Runnable {

		private boolean runAsync;

		public Action() {
			this.runAsync = true;
		}

		public Action(boolean runAsync) {
			this.runAsync = runAsync;
		}

		public boolean isRunAsync() {
			return runAsync;
		}

		/**
		 * ActionUI subclasses are checked with checkUI(true) and all other actions with
		 * checkUI(false), so an action must be handed to the runner that matches its type.
		 */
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
	 * ActionUI actions are built with runAsync false; they run through invokeUI or
	 * confirmPropertiesTabCloseUI, not runAsync.
	 */
	private abstract class ActionUI extends Action {
		public ActionUI() {
			super(false);
		}
	}

	private class PropertiesListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public PropertiesListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}

		public void actionPerformed(ActionEvent e) {
			log.debug("TrayView: properties action");
			runAsync(new Action() {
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

		public void actionPerformed(ActionEvent e) {
			log.debug("TrayView: show log action");
			runAsync(new Action() {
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

		/**
		 * Stopping runs through runAsync; a RuntimeErrorException from the server is shown through
		 * the view rather than thrown.
		 */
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

	private class AboutListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public AboutListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}

		/**
		 * A RuntimeErrorException from the about call is reported through the view, the same way
		 * as for stop.
		 */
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

	private class TrayView implements ServerView {

		private JFileChooser logFileChooser;

		private JFileChooser contentDirChooser;

		private boolean consoleLogging;

		private ServerControl control;

		private TrayIcon trayIcon;

		private java.awt.Image iconStarting;

		private java.awt.Image iconRunning;

		private java.awt.Image iconStopped;

		private MenuItem menuItemStop;
		private MenuItem menuItemRestart;
		private MenuItem menuItemRescan;
		private MenuItem menuItemRefresh;

		/**
		 * At most one content chooser is tracked; installing a new one, or null, cancels the one
		 * it replaces.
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

		/**
		 * Same swap-then-cancel rule as the content chooser: the previous log chooser is cancelled
		 * after the lock is released.
		 */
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

		private PopupMenu createIconMenuUI() {
			checkUI(true, "createIconMenuUI");
			PopupMenu menu = new PopupMenu();

			menuItemRescan = new MenuItem("Rescan");

			// Any Throwable escaping the listener is reported as fatal; RuntimeErrorException from
			// the server call is reported as a server error inside the action.
			ActionListener rescanListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						log.debug("TrayView: rescan action");
						confirmPropertiesTabCloseUI(new Action() {
							@Override
							protected void action() {
								try {
									// A restart only sets restartScan on the control, while a
									// relaunch saves relaunchScan with saveProperty before
									// relaunching the runtime.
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
						// Which action runs depends on the item's current label; a label other
						// than "Restart" or "Relaunch" makes the click do nothing.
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
				// These entries act on localControl rather than on control, so they show the
				// watch's own properties, log and about information.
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
						// The "Refresh" label needs trayObserver, but a "Relaunch" label works
						// without it and goes to the runtime directly.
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
			// A ServerWatch launch closes the server on Exit; every other launch stops the whole
			// runtime.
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
							// The confirmation runs as a UI action, and stopRuntime is then handed
							// to runAsync so it does not run on the UI thread.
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

			// When this view drives the local control, every item acting on that control is
			// disabled; Exit, the watch "Options" submenu and Refresh stay enabled.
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
		 * Must be called off the UI thread; it returns false without asking when no relaunch is
		 * needed.
		 */
		private boolean checkRelaunch() {
			checkUI(false, "checkRelaunch");
			if (!isRelaunchNeeded()) {
				return false;
			}
			final String serverName = control.getServerDisplayName();
			// The array lets the UI-thread action hand its answer back; -1 is not OK_OPTION, so
			// any answer other than OK means no relaunch.
			final int[] result = new int[1];
			result[0] = -1;
			// The result is read straight after invokeUI returns, so this relies on the dialog
			// having finished by then; if it has not, the -1 preset remains and counts as a
			// cancel.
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
		 * With console logging on, the message is not logged again here. Once the runtime is shut
		 * down the icon and tooltip are left unchanged.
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
						// The balloon message is skipped on Mac OS X; the tooltip is set on every
						// platform.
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

				// checkUpdates runs only when a tray observer exists, but checkNewVersion runs on
				// every transition to running.
				if (trayObserver != null) {
					checkUpdates();
				}
				control.checkNewVersion();
			}
		}

		/**
		 * Stopping reuses the starting icon, so both transitional states look the same in the
		 * tray.
		 */
		public void showStopping(final String message) {
			checkUI(false, "showStopping");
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
		 * Restarting and closing update only the message and tooltip and keep the current icon.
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
	}

}

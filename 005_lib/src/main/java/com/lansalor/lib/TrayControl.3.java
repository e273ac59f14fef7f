package com.lansalor.lib;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.peer.ComponentPeer;
import java.awt.peer.TrayIconPeer;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.midaza.Component;
import org.midaza.Log;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.lib.Observer;

public class TrayControl {
	
	private TrayView defaultTray;
	
	private ArrayList<TrayView> updateViews = new ArrayList<TrayView>();
	
	private String lookAndFeel;
	private Font font;
	
	private Log log;
	private Component launchComp;
	private RuntimeActions runtime;
	private Observer trayObserver;
	
	private String programName;
	
	private abstract class ActionUI extends Action {
		public ActionUI() {
			super(false);
		}
	}
	
	/**
	 * Holds the arrays and label of one properties panel so they can be passed around together.
	 */
	private class PropertiesPanelInfo {
		private String[] propertyNames;
		private PropertyValue[] propertyValues;
		private JLabel propsMessage;
		private int[] propsErrorIndex;
		
		public PropertiesPanelInfo(String[] propertyNames, PropertyValue[] propertyValues, JLabel propsMessage,
				int[] propsErrorIndex) {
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
	 * One tray view per ServerControl: it owns the tray icon, its six images and its dialogs. It
	 * is unusable once dispose has run.
	 */
	private class TrayView implements ServerView {
		
		private static final int INIT_OK = 0;
		private static final int INIT_TRAY_NOT_SUPPORTED = 1;
		private static final int INIT_RUNTIME_SHUTDOWN = 2;
		
		private ServerControl control;
		private boolean remote;
		private boolean consoleLogging;
		
		private TrayIcon trayIcon;
		private SystemTray sysTray;
		private Image iconStarting;
		private Image iconRunning;
		private Image iconError;
		private Image iconStopped;
		private Image iconGrey;
		private Image iconWatchError;
		
		private volatile boolean iconInTray;
		
		private AboutDialog aboutDialog;
		private UpdatesDialog updatesDialog;
		private OfferDialog offerDialog;
		private NewVersionDialog newVersionDialog;
		
		private volatile boolean disposed;
		
		private class TextAreaUpdates extends ActionUI {
			private ArrayList<TextAreaUpdate> updateList = new ArrayList<TextAreaUpdate>();
			
			private TextAreaUpdates() {
				super();
			}
			
			public void addUpdate(String s, int i) {
				updateList.add(new TextAreaUpdate(s, i));
			}
			
			@Override
			protected void action() {
				// updatingTextArea is only read and set under logDataLockSD. Java monitors are
				// reentrant, so a nested call from inside doUpdate on the same thread gets past
				// the lock; the flag stops it and defers it with invokeLater.
				synchronized (logDataLockSD) {
					if (updatingTextArea) {
						// an update is already in progress, try again later
						SwingUtilities.invokeLater(this);
					} else {
						try {
							updatingTextArea = true;
							while (true) {
								TextAreaUpdate update;
								// logDataLock is held only while taking one entry, so doUpdate
								// runs without it.
								synchronized (logDataLock) {
									if (updateList.size() == 0) {
										break;
									}
									// Updates are applied in the order they were added.
									update = updateList.remove(0);
								}
								update.doUpdate();
							}
						} finally {
							// The flag is cleared even if doUpdate throws, or later updates would
							// be deferred forever.
							updatingTextArea = false;
						}
					}
				}
			}
		}
		
		private class RefreshModulesPanel extends Action {
			private JLabel panelMessage;
			private JTextArea moduleList;
			
			public RefreshModulesPanel(JLabel panelMessage, JTextArea moduleList) {
				super();
				this.panelMessage = panelMessage;
				this.moduleList = moduleList;
			}
			
			@Override
			protected void action() {
				refreshModuleList(moduleList, panelMessage);
			}
		}
		
		private volatile Box multiBox1;
		private volatile Box multiBox2;
		private volatile Box multiBox3;
		private volatile Box multiBox4;
		private volatile JPanel panel4;
		private volatile JPanel panel5;
		private volatile PropertiesPanelInfo[] panelInfo;
		private volatile RefreshPackagesPanel refreshPackagesPanel;
		private volatile RefreshModulesPanel refreshModulesPanel;
		private JFileChooser contentDirChooser;
		private JFileChooser logFileChooser;
		private TextAreaUpdates textAreaUpdates = new TextAreaUpdates();
		private boolean updatingTextArea;
		private JComboBox<Object> levelSelection;
		private MenuItem menuItemRescan;
		private MenuItem menuItemStop;
		private MenuItem menuItemRestart;
		private MenuItem menuItemRefresh;
		private OptionDialog licenseDialog;
		private String newVersion;
		private String nvProgName;
		private String nvProgVersion;
		
		public TrayView(ServerControl control, boolean remote, boolean consoleLogging) {
			this.control = control;
			this.remote = remote;
			this.consoleLogging = consoleLogging;
		}
		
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
		
		private void initUI() {
			checkUI(true, "initUI");
			synchronized (TrayControl.this) {
				// The look and feel and font are shared by all views and set once under the
				// TrayControl lock. lookAndFeel is assigned before setLookAndFeel, so a failure
				// there is not retried by later views.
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
		 * Every result other than INIT_OK leaves this view disposed.
		 */
		public int createAndShowTrayIcon() {
			checkUI(false, "createAndShowTrayIcon");
			
			int rc = createTrayIcon();
			if (rc == INIT_OK) {
				try {
					addTrayIcon();
				} catch (LogFatalException e) {
					// sysTray is cleared before dispose so removeTrayIcon skips the icon that was
					// never added.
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
		
		public int createTrayIcon() {
			checkUI(false, "createTrayIcon");
			
			// This is checked before init so no dialogs are built once the runtime is shut down.
			if (runtime.isShutdown()) {
				return INIT_RUNTIME_SHUTDOWN;
			}
			
			if (! SystemTray.isSupported()) {
				log.debug("createTrayIcon: system tray not supported");
				return INIT_TRAY_NOT_SUPPORTED;
			}
			
			init();
			
			final Integer[] result = new Integer[1];
			
			invokeUI(new ActionUI() {
				protected void action() {
					result[0] = createTrayIconUI();
				}
			});
			
			// This relies on invokeUI having run the action before it returns. Unboxing a null
			// result would throw NullPointerException.
			return result[0];
		}
		
		private int createTrayIconUI() {
			checkUI(true, "createTrayIconUI");
			
			log.debug("TrayView: creating tray icon");
			
			ClassLoader classLoader = this.getClass().getClassLoader();
			log.debug("TrayView classloader is " + classLoader);
			
			// get icons
			URL startingUrl = classLoader.getResource("IconStarting.png");
			URL errorUrl = classLoader.getResource("IconError.png");
			URL greyUrl = classLoader.getResource("IconGrey.png");
			URL watchErrorUrl = classLoader.getResource("IconWatchError.png");
			
			URL runningUrl, stoppedUrl;
			
			// On macOS, IconStopped is the running image and IconCadet the stopped one under
			// Yosemite. Older versions use IconTransparent for running.
			if (isMacOSX()) {
				if (isMacYosemite()) {
					runningUrl = classLoader.getResource("IconStopped.png");
					stoppedUrl = classLoader.getResource("IconCadet.png");
				} else {
					runningUrl = classLoader.getResource("IconTransparent.png");
					stoppedUrl = classLoader.getResource("IconStopped.png");
				}
			} else {
				runningUrl = classLoader.getResource("IconRunning.png");
				stoppedUrl = classLoader.getResource("IconStopped.png");
			}
			
			// All six images must be present; otherwise no tray is created and -1 is returned,
			// which matches none of the INIT_ codes.
			if (startingUrl != null && errorUrl != null && greyUrl != null && watchErrorUrl != null &&
					runningUrl != null && stoppedUrl != null) {
				sysTray = SystemTray.getSystemTray();
				
				// scale images to system tray preferred size
				Dimension preferredIconSize = sysTray.getTrayIconSize();
				log.debug("TrayView: tray icon width " + preferredIconSize.width + " height " + preferredIconSize.height);
				// This uses the smaller side so every image is square, e.g. a 22x24 tray slot
				// gives size 22.
				int size = preferredIconSize.width < preferredIconSize.height ? preferredIconSize.width : preferredIconSize.height;
				
				Toolkit toolkit = Toolkit.getDefaultToolkit();
				iconStarting = toolkit.getImage(startingUrl).getScaledInstance(size, size, Image.SCALE_SMOOTH);
				iconRunning = toolkit.getImage(runningUrl).getScaledInstance(size, size, Image.SCALE_SMOOTH);
				iconError = toolkit.getImage(errorUrl).getScaledInstance(size, size, Image.SCALE_SMOOTH);
				iconStopped = toolkit.getImage(stoppedUrl).getScaledInstance(size, size, Image.SCALE_SMOOTH);
				iconGrey = toolkit.getImage(greyUrl).getScaledInstance(size, size, Image.SCALE_SMOOTH);
				iconWatchError = toolkit.getImage(watchErrorUrl).getScaledInstance(size, size, Image.SCALE_SMOOTH);
				
				// The icon starts grey; showTrayIcon swaps in the other images later.
				trayIcon = new TrayIcon(iconGrey, null, createIconMenuUI());
				
				log.debug("TrayView: created tray icon");
				return INIT_OK;
			} else {
				log.warning("Tray icon not available");
				return -1;
			}
		}
		
		public void reportServerError(RuntimeErrorException ex) {
			reportServerError(ex, true);
		}
		
		@Override
		public void reportServerError(RuntimeErrorException ex, boolean display) {
			checkUI(false, "reportServerError");
			
			// display selects both the log level and whether a message is shown.
			if (display) {
				log.reportError(ex.getMessage());
			} else {
				log.debug(ex.getMessage());
			}
			
			// The cast to Object keeps this instanceof legal whatever the declared relation
			// between the two exception types.
			if ((Object) ex instanceof RuntimeActionException) {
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
					// When this view shows its icon, the default view's icon is removed first.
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
		
		private void addTrayIcon() throws AWTException {
			checkUI(false, "addTrayIcon");
			
			log.debug("TrayView: adding tray icon");
			
			// Only the X11 toolkit gets the stale-peer recovery below; on any other toolkit the
			// AWTException is rethrown unchanged.
			try {
				trayAddIcon();
			} catch (AWTException ex) {
				// on XToolkit, look for a stale peer of trayIcon in winToDispatcher
				Toolkit toolkit = Toolkit.getDefaultToolkit();
				Class<?> toolkitClass = toolkit.getClass();
				if (! "sun.awt.X11.XToolkit".equals(toolkitClass.getName())) {
					throw ex;
				}
				
				Map winToDispatcher = null;
				try {
					// winToDispatcher is read as a static field through get(null). If reflection
					// fails, the map stays null, no peer is found and the abort path is taken.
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
							// Each map value is treated as a collection. A failure reading this$0
							// or target leaves that object null, so the entry is skipped rather
							// than matched.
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
					// Disposing the stale peer and rethrowing lets the retry loop in showTrayIcon
					// try again. createAndShowTrayIcon does not retry; it disposes the view
					// instead.
					peer.dispose();
					log.warning("Unable to add icon to system tray, retrying...");
					throw ex;
				} else {
					// error
					log.abortEx(programName + ": error adding icon to system tray", ex);
				}
			}
			
			// iconInTray and the tray count change only after a successful add, and
			// decrementTrayCount in removeTrayIcon mirrors this.
			iconInTray = true;
			incrementTrayCount();
			log.debug("TrayView: added tray icon");
		}
		
		private void trayAddIcon() throws AWTException {
			checkUI(false, "trayAddIcon");
			
			// The exception is carried out of the UI action through this array and rethrown on the
			// calling thread.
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
		
		private void removeTrayIcon() {
			checkUI(false, "removeTrayIcon");
			
			// This does nothing unless the icon was actually added, so it may be called from
			// dispose after a failed add.
			if (iconInTray && ! runtime.isShutdown() && sysTray != null && trayIcon != null) {
				log.debug("TrayView: removing tray icon");
				
				// The menu is fetched before the icon is removed from the tray.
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
					// After 20 retries of 50 ms (about one second) a heap dump is written once.
					// The loop keeps waiting after that, and also after an interrupt.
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
				
				final JDialog trayIconMessageDialog = getTrayIconMessageDialog(trayIcon);
				log.debug("trayIcon messageDialog is " + trayIconMessageDialog);
				// The dialog peer is captured here and disposed in the same UI action that removes
				// the icon.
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
		 * Returns null on a null peer, on any peer class other than sun.lwawt.macosx.CTrayIcon, or
		 * on any reflection failure.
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
		
		@Override
		public void dispose() {
			checkUI(false, "dispose");
			
			log.debug("TrayView: dispose");
			
			// After shutdown nothing is released, and disposed stays false.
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
				// updateViews is changed under the TrayControl lock, the same lock initUI uses for
				// shared state.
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
			
			// The icon is removed only after dialogs, choosers and images are released.
			removeTrayIcon();
			
			// Only a view other than the default one triggers this check.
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
	}
}

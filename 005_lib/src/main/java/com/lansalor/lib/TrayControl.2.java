package com.lansalor.lib;

import java.awt.Font;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.peer.ComponentPeer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;

import org.midaza.ActionException;
import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogExceptionHandler;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.lib.Observer;
import org.midaza.lib.ObserverCallback;
import org.solnonix.net.core.SubnetList;

public class TrayControl
{
	private Log log;
	private Context context;
	private Component comp;
	private Component launchComp;
	private RuntimeActions runtime;
	private Observer trayObserver;
	/**
	 * Maps each discovered runtime to the listener registered on it; guarded by devicesLock.
	 */
	private Map<RuntimeProxy, RuntimeEvents> devices = new HashMap();
	private Object devicesLock = new Object();
	private Font font;
	private ServerControl localControl;
	private boolean isConsoleLogging;
	private String lookAndFeel;
	
	private Box leftLabelBoxUI(String msg, int head, int tail)
	{
		checkUI(true, "leftLabelBoxUI");
		// The message is wrapped in HTML so the label renders markup and can wrap; it is inserted
		// as given, so '<' and '&' are read as markup.
		JLabel lbl = new JLabel("<html>" + msg + "</html>");
		lbl.setFont(font);
		Box box = new Box(BoxLayout.X_AXIS);
		box.add(Box.createHorizontalStrut(head));
		box.add(lbl);
		// Trailing glue pushes the label to the left; head and tail are fixed strut widths.
		box.add(Box.createHorizontalGlue());
		box.add(Box.createHorizontalStrut(tail));
		return box;
	}
	
	private Box centreLabelBoxUI(String msg, int head, int tail)
	{
		checkUI(true, "centreLabelBoxUI");
		JLabel lbl = new JLabel("<html>" + msg + "</html>", SwingConstants.CENTER);
		lbl.setFont(font);
		Box box = new Box(BoxLayout.X_AXIS);
		box.add(Box.createHorizontalStrut(head));
		// Glue on both sides keeps the label centred between the struts.
		box.add(Box.createHorizontalGlue());
		box.add(lbl);
		box.add(Box.createHorizontalGlue());
		box.add(Box.createHorizontalStrut(tail));
		return box;
	}
	
	/**
	 * Must run off the event thread. Returns null when no AppleScript engine is available or the
	 * script fails; both cases are logged only at debug level.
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
	 * Throws IllegalStateException when the caller is on the wrong side: wantUI true requires the
	 * event dispatch thread, false forbids it.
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
	
	private void showMessageDialog(java.awt.Component parent, Object message, String title, int messageType)
	{
		JDialog dlg = new JOptionPane(message, messageType).createDialog(parent, title);
		dlg.show();
		// The peer is read before dispose, because dispose detaches it from the dialog and
		// disposePeer could no longer reach it.
		ComponentPeer peer = getComponentPeer(dlg);
		dlg.dispose();
		disposePeer(peer);
	}
	
	private int showConfirmDialog(java.awt.Component parent, Object message, String title, int optionType)
	{
		return showConfirmDialog(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
	}
	
	private int showConfirmDialog(java.awt.Component parent, Object message, String title, int optionType, int messageType)
	{
		JOptionPane pane = new JOptionPane(message, messageType, optionType);
		JDialog dlg = pane.createDialog(parent, title);
		// Gives the initial option focus before the modal dialog blocks.
		pane.selectInitialValue();
		dlg.show();
		ComponentPeer peer = getComponentPeer(dlg);
		dlg.dispose();
		disposePeer(peer);
		// A dialog closed without a button press leaves a non-Integer value, mapped to
		// CLOSED_OPTION.
		Object obj = pane.getValue();
		if (obj != null && obj instanceof Integer)
			return ((Integer)obj).intValue();
		return JOptionPane.CLOSED_OPTION;
	}
	
	private int showOptionDialog(java.awt.Component parent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue)
	{
		return new OptionDialog(parent, message, title, optionType, messageType, icon, options, initialValue).show();
	}
	
	/**
	 * Splits on commas without trimming: "a,,b" gives "a", "", "b"; "a," gives just "a"; an empty
	 * string gives an empty array.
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
	 * The list selection index must match the index in installed. Remove is enabled unless the
	 * entry mentions "Original" or "Removed".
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
	 * installing is a one-element array so the flag can be shared and updated by reference.
	 */
	private static void refreshPackageInstallButton(JList<Object> packageList, JButton installBtn, JTextField packageField, boolean[] installing)
	{
		installBtn.setEnabled((packageList.getSelectedIndex() >= 0 || !"".equals(packageField.getText())) && !installing[0]);
	}

	/**
	 * A missing property yields an empty string, never null.
	 */
	private static String getJavaProperty(String name)
	{
		String res = System.getProperty(name);
		return (res != null) ? res : "";
	}
	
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
		// Blocks the calling thread until the UI action has finished. Errors thrown by the action
		// are reported inside the runnable, so only failures of that reporting reach the catch
		// blocks below.
		try {
			SwingUtilities.invokeAndWait(runnable);
		}
		catch (InterruptedException e) {
			throw new ActionException(e);
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// An ActionException cause is rewrapped without logging it again; other causes are
			// logged first.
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
		// On the event thread the action runs at once; from any other thread it is queued and this
		// returns immediately.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		}
		else {
			SwingUtilities.invokeLater(runnable);
		}
	}
	
	private void runAction(Action action)
	{
		if (action.isRunAsync())
			throw new IllegalStateException("Can't run async action on the action thread");
		runtime.runAction(action);
	}
	
	private void runAction(Action action, long delayMillis)
	{
		if (action.isRunAsync())
			throw new IllegalStateException("Can't run async action on the timer action thread");
		runtime.runAction(action, delayMillis);
	}
	
	private void runAsync(Action action)
	{
		// A non-async action is still run, only logged at debug level.
		if (!action.isRunAsync())
			log.debug("running non-async action on the async thread");
		runtime.runAsync(action);
	}
	
	private static boolean isMacOSX()
	{
		String os = System.getProperty("os.name");
		return os.startsWith("Mac OS X");
	}
	
	/**
	 * True for any version not starting with 10.7, 10.8 or 10.9, for example "10.10"; false when
	 * os.version is unset.
	 */
	private static boolean isMacYosemite()
	{
		String osVer = System.getProperty("os.version");
		return (osVer != null && !osVer.startsWith("10.9") && !osVer.startsWith("10.8") && !osVer.startsWith("10.7"));
	}
	
	private boolean isWindowsLookAndFeel()
	{
		checkUI(true, "isWindowsLookAndFeel");
		// Metal is treated as the Windows look as well.
		return "com.sun.java.swing.plaf.windows.WindowsLookAndFeel".equals(lookAndFeel) || "javax.swing.plaf.metal.MetalLookAndFeel".equals(lookAndFeel);
	}
	
	/**
	 * Only the macOS LWAWT window peer is handled; a null peer or any other peer class returns
	 * unchanged, and reflection failures are logged rather than thrown.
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
	
	private void activateMacOSX()
	{
		checkUI(false, "activateMacOSX");
		String activateCmd = "tell me to activate\n"
		 + "tell me to activate";
		runAppleScript(activateCmd);
	}
	
	/**
	 * True only with an active tray observer, a non-local control, and a launch component other
	 * than ServerWatch.
	 */
	private boolean isUseProxy(ServerControl wc)
	{
		return trayObserver != null && wc != localControl &&
			!"com.lansalor.ServerWatch".equals(launchComp.getClass().getName())
		;
	}

	private boolean isLocalServer(RuntimeProxy proxy)
	{
		// Any RuntimeErrorException leaves the result false. The host is the text before the first
		// ':' in "host:port" and must equal one of the local subnet addresses exactly.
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
				// The subnet list is released even when the lookup throws.
				subnets.destroy();
			}
		}
		catch (RuntimeErrorException e) {
		}
		return res;
	}
	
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
		 * Returns the index of the chosen option, or CLOSED_OPTION when the dialog was closed or
		 * the value matches no option; options must not be null.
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
	
	private class PlainDocumentNoBidi extends PlainDocument
	{
		/**
		 * Initialised after the superclass constructor, so this holds the i18n value the document
		 * started with.
		 */
		private Object defaultI18NProperty = getProperty("i18n");
		
		public PlainDocumentNoBidi()
		{
		}
		
		/**
		 * AbstractDocument may switch i18n on when bidirectional text is inserted; restoring the
		 * value captured at construction keeps this document on the plain path.
		 */
		protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr)
		{
			if (!defaultI18NProperty.equals(getProperty("i18n")))
				putProperty("i18n", defaultI18NProperty);
			super.insertUpdate(chng, attr);
		}
	}
	
	private class WatchExceptionHandler implements LogExceptionHandler
	{
		public void displayException(final Throwable ex)
		{
			// Reports the error, then blocks until the fatal-error dialog has been shown on the
			// event thread.
			checkUI(false, "displayException");
			context.reportComponentError(comp, ex);
			invokeUI(new ActionUI()
			{
				protected void action()
				{
					displayFatalExceptionUI(ex);
				}
			});
		}
	}
	
	private class ServerExceptionHandler implements LogExceptionHandler
	{
		public void displayException(Throwable ex)
		{
			// Only reports the error to the context; no dialog is shown.
			checkUI(false, "displayException");
			context.reportComponentError(comp, ex);
		}
	}
	
	private abstract class Action implements Runnable
	{
		/**
		 * Defaults to true; ActionUI always passes false, so UI actions can only go through
		 * runAction.
		 */
		private boolean runAsync;
		
		public Action()
		{
			this.runAsync = true;
		}
		
		public Action(boolean runAsync)
		{
			this.runAsync = runAsync;
		}
		
		public boolean isRunAsync()
		{
			return runAsync;
		}
		
		public final void run()
		{
			// ActionUI instances must run on the event thread, all other actions off it.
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
	
	private abstract class ActionUI extends Action
	{
		public ActionUI()
		{
			super(false);
		}
	}
	
	private class TrayCallback implements ObserverCallback
	{
		public void monitorAdded(RuntimeProxy runtimeProxy)
		{
			log.debug("TrayCallback: discovered remote device");
			// Controls are created for every server when launched by ServerWatch, otherwise only
			// for servers not on a local address.
			if ("com.lansalor.ServerWatch".equals(launchComp.getClass().getName()) || !isLocalServer(runtimeProxy)) {
				// launched by ServerWatch or not running on localhost
				log.debug("TrayCallback: adding ServerControl");
				final ServerControl wc = new ServerControl(log, context, comp);
				final TrayView tv = new TrayView(wc, true, isConsoleLogging);
				// On failure the view is disposed and nothing is recorded in devices, so
				// monitorRemoved later finds no entry.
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
						wc.getRuntime().setProperty("lansalor", "serverWatchStarted", "true");
					}
					catch (RuntimeErrorException e) {
						log.debug("TrayCallback: error setting serverWatchStarted");
					}
				}
			}
			else {
				try {
					String tstr = runtimeProxy.getProperty("watch", "serverView");
					// An empty or tray-icon serverView needs only a watcher here; any other value,
					// or a failed read, falls through to a full ServerControl.
					if (tstr.contains("trayIcon") || "".equals(tstr)) {
						// String comparison, not numeric: "0.10.0" sorts below "0.6.200", so such
						// a runtime gets no listener at all.
						if ("0.6.200".compareTo(runtimeProxy.getRuntimeVersion()) <= 0) {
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
					// failed to get tstr, default to using tray icon
				}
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
		
		public void monitorRemoved(RuntimeProxy runtimeProxy)
		{
			// An unknown proxy is ignored; a ServerControl is disposed, while a WatchListener is
			// only unregistered.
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
			// Reacts only to watch.serverView changes from a local server.
			if (isLocalServer(monitor) && "watch".equals(group) && "serverView".equals(name)) {
				log.debug("WatchListener: propertyUpdated event for " + group + "." + name);
				try {
					String tstr = monitor.getProperty(group, name);
					if (!tstr.contains("trayIcon")) {
						synchronized (devicesLock) {
							// Several updates can arrive; only the first one that still finds this
							// listener mapped does the swap.
							if (devices.get(monitor) != WatchListener.this) {  // check in lock to ensure we do this only once
								return;
							}
							// The new listener is added before this one is removed, so events are
							// never left unhandled. If the tray icon cannot be created, this
							// listener stays in place.
							log.debug("TrayControl: replacing WatchListener by ServerControl");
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
	
	private class TrayView implements ServerView
	{
		private final String[] logLevels = { "Info", "Verbose", "Debug", "Trace" };
		private ServerControl control;
		private boolean remote, consoleLogging;
		private TrayIcon trayIcon;
		private SystemTray sysTray;
		private Image iconStarting, iconRunning, iconError, iconStopped, iconGrey, iconWatchError;
		private volatile boolean iconInTray;
		private AboutDialog aboutDialog;
		private UpdatesDialog updatesDialog;
		private OfferDialog offerDialog;
		private NewVersionDialog newVersionDialog;
		private JDialog logFrame;
		private JTextArea logTextArea;
		private Object textAreaLock = new Object();
		private int logDataStart, logDataDisplayed;
		private Object logDataLockSD = new Object();
		private int logDataAvailable;
		private int logDataScheduled;
		private int logDataNotified;
		private long nextLogTextAreaUpdate;
		private long lastLogTextAreaUpdate;
		private Object logDataLock = new Object();
		private int logLevelIndex, propsTabIndex, serverTabIndex, advancedTabIndex, systemTabIndex, packagesTabIndex, modulesTabIndex;
		private boolean serverLicenseCheck;
		private volatile boolean disposed;
		private volatile JDialog propsDialog;
	}
}

package org.midaza.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.midaza.ActionException;
import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.StopContextException;

/**
 * The internal implementation of Runtime.
 */
public class RuntimeImpl implements RuntimeActions, RuntimeProxy
{
	//
	// Nested classes
	//
	
	// RuntimeStatus
	private static enum RuntimeStatus {
		STARTING, STARTED, RUNNING, STOPPING, STOPPED, FAILED, ERROR, UNKNOWN;
		public String toString()
		{
			String name = name().toString();
			return name.charAt(0) + name.substring(1).toLowerCase();
		}
	}
	
	// RequestType 
	private static enum RequestType {
		START, STOP, START_ALL, STOP_ALL, EXIT
	}

	// Request
	private static final class Request {
		
		private RequestType type;
		private Context context;
		
		public Request(RequestType type)
		{
			this.type = type;
		}
		
		public Request(RequestType type, Context context)
		{
			this.type = type;
			this.context = context;
		}
		
		public RequestType getType() { return type; }
		
		public ContextImpl getContextImpl() { return (ContextImpl)context; }
		
	}
	
	// ModuleStatus 
	private static enum ModuleStatus {
		ACTIVE, INACTIVE, REMOVED, INSTALLING, INSTALLED, MISSING, ERROR;
		public String toString()
		{
			String name = name().toString();
			return name.charAt(0) + name.substring(1).toLowerCase();
		}
	}

	// PackageStatus 
	private static enum PackageStatus {
		ACTIVE, INACTIVE, REMOVED, INSTALLING, INSTALLED, ERROR;
		public String toString()
		{
			String name = name().toString();
			return name.charAt(0) + name.substring(1).toLowerCase();
		}
	}

	// ContextInfo
	private static final class ContextInfo {
		
		private Context context;
		private RuntimeStatus status;
		
		private ArrayList<ComponentInfo> compList;
		
		public ContextInfo(Context context)
		{
			compList = new ArrayList<ComponentInfo>();
			
			this.context = context;
			this.status = RuntimeStatus.UNKNOWN;
		}
		
		public Context getContext() { return context; }
		
		public RuntimeStatus getStatus() { return status; }
		
		public void setStatus(RuntimeStatus status) { this.status = status; }
		
		public String getName() { return context.getName(); }
		
		public synchronized void addComponentInfo(ComponentInfo compInfo)
		{
			compList.add(compInfo);
		}
		
		public synchronized void removeComponentInfo(ComponentInfo compInfo)
		{
			compList.remove(compInfo);
		}
		
		public synchronized ArrayList<ComponentInfo> getComponents()
		{
			return compList;
		}
		
	}

	// ComponentInfo
	private static final class ComponentInfo {
		
		private Component comp;
		private ContextInfo contextInfo;
		private RuntimeStatus status;
		
		public ComponentInfo(Component comp, ContextInfo contextInfo)
		{
			this.comp = comp;
			this.contextInfo = contextInfo;
			this.status = RuntimeStatus.UNKNOWN;
		}
		
		public Component getComponent() { return comp; }
		
		public ContextInfo getContextInfo() { return contextInfo; }
		
		public RuntimeStatus getStatus() { return status; }
		
		public void setStatus(RuntimeStatus status) { this.status = status; }
		
		public String getName()
		{
			return contextInfo.getContext().getComponentName(comp);
		}
		
		public String getType()
		{
			return comp.getClass().getName();
		}
		
	}

	// ModuleInfo 
	private static final class ModuleInfo implements Comparable<ModuleInfo> {
		
		private String fileName;		// extension may be .dir
		private String name;
		private boolean original;
		private ModuleStatus status;
		private ModuleStatus origStatus;

		public ModuleInfo(String fileName, boolean original, ModuleStatus status)
		{
			this.fileName = fileName;
			this.original = original;
			this.status = status;
			this.origStatus = status;
			
			// create module name from file name
			
			// first strip off any file extension
			int pos = fileName.lastIndexOf('.');
			if (pos == -1)
				pos = fileName.length();
			
			String basename = fileName.substring(0, pos);
			String ext = fileName.substring(pos);
			
			// names of the form <basename>#<suffix><ext> are reduced to <basename><ext>
			// (a '#' followed by '-' is not treated as a suffix marker)
			pos = basename.lastIndexOf('#');
			if (pos > 0 && pos < basename.length() - 1 && basename.charAt(pos + 1) != '-')
				name = basename.substring(0, pos) + ext;
			else
				// no suffix: module name is the file name
				name = fileName;
		}
		
		public String getFileName() { return fileName; }
		
		public String getName() { return name; }
		
		public boolean isOriginal() { return original; }
		
		public boolean isActive() { return origStatus == ModuleStatus.ACTIVE; }
		
		public ModuleStatus getStatus() { return status; }
		
		public void setStatus(ModuleStatus status) { this.status = status; }
		
		@Override
		public int compareTo(ModuleInfo info)
		{
			if (info == null)
				throw new NullPointerException("can't compare null");
			
			if (equals(info))
				return 0;
			
			// order by name, then status, then original before not original
			
			int result = name.compareTo(info.name);
			if (result != 0)
				return result;
			if (status == ModuleStatus.REMOVED && info.status != ModuleStatus.REMOVED)
				return 1;
			if (status != ModuleStatus.REMOVED && info.status == ModuleStatus.REMOVED)
				return -1;
			if (status == ModuleStatus.INACTIVE && info.status != ModuleStatus.INACTIVE)
				return 1;
			if (status != ModuleStatus.INACTIVE && info.status == ModuleStatus.INACTIVE)
				return -1;
			if (!original && info.original)
				return 1;
			if (original && !info.original)
				return -1;
			throw new RuntimeException("midaZa internal error: ModuleInfo comparison failure for " +
									   this + " and " + info);
		}
		
		public String toString()
		{
			return fileName + "," + status +
					(status == ModuleStatus.REMOVED && origStatus == ModuleStatus.INACTIVE ? "+Inactive" : "") +
					(status == ModuleStatus.REMOVED && origStatus == ModuleStatus.ACTIVE ? "+Active" : "") +
					(original ? "+Original" : "");
		}
		
	}

	// PackageInfo 
	private static final class PackageInfo implements Comparable<PackageInfo> {
		
		private String name;
		private Properties packageProps; 
		private boolean original;
		private PackageStatus status;
		private PackageStatus origStatus;

		private ArrayList<ModuleInfo> modules = new ArrayList<ModuleInfo>();
		private ArrayList<String> requires = new ArrayList<String>();
		private ArrayList<String> conflicts = new ArrayList<String>();
		private ArrayList<String> removes = new ArrayList<String>();
		
		private boolean disabled;

		public PackageInfo(String name, Properties packageProps, boolean original, PackageStatus status)
		{
			this.name = name;
			this.packageProps = packageProps;
			this.original = original;
			this.status = status;
			this.origStatus = status;
		}
		
		public String getName() { return name; }
		
		public String getProperty(String name)
		{
			String value = packageProps.getProperty(name);
			if (value != null)
				value = value.trim();
			else
				value = "";
			return value;
		}
		
		public void setProperty(String name, String value)
		{
			packageProps.setProperty(name, value);
		}
		
		public Set<String> getPropertyNames()
		{
			return packageProps.stringPropertyNames();
		}
		
		public Properties getProperties()
		{
			return packageProps;
		}
		
		public boolean isOriginal() { return original; }
		
		public PackageStatus getStatus() { return status; }
		
		public void setStatus(PackageStatus status)
		{ 
			this.status = status;
			if (status == PackageStatus.INACTIVE)
				origStatus = PackageStatus.INACTIVE;
		}
		
		public void restoreOrigStatus()
		{ 
			status = origStatus;
		}
		
		public String getStatusString() {
			String statusStr = status.toString();
			if (status == PackageStatus.REMOVED) {
				if (origStatus == PackageStatus.ACTIVE)
					statusStr += "+Active";
				else if (origStatus == PackageStatus.INACTIVE)
					statusStr += "+Inactive";
			}
			if (original)
				statusStr += "+Original";
			if (disabled)
				statusStr += "+Disabled";
			return statusStr;
		}
		
		public boolean isActive()
		{
			return status == PackageStatus.ACTIVE ||
					status == PackageStatus.REMOVED && origStatus == PackageStatus.ACTIVE;
		}
		
		public boolean isDisabled() { return disabled; }
		
		public void setDisabled(boolean disabled) { this.disabled = disabled; }
		
		public synchronized void addModuleInfo(ModuleInfo info) { modules.add(info); }
		
		public synchronized ModuleInfo getModuleInfo(String name)
		{
			ModuleInfo info;
			for (int i = 0; i < modules.size(); i++) {
				info = modules.get(i);
				if (info.equals(name))
					return info;
			}
			return null;
		}
		
		public synchronized boolean hasModuleInfo(ModuleInfo info)
		{
			for (int i = 0; i < modules.size(); i++) {
				if (info == modules.get(i))
					return true;
			}
			return false;
		}
		
		public ArrayList<ModuleInfo> getModules() { return modules; }
		
		public void addRequires(String packageName) { requires.add(packageName); }
		
		public ArrayList<String> getRequires() { return requires; }
		
		public void addConflict(String packageName) { conflicts.add(packageName); }
		
		public ArrayList<String> getConflicts() { return conflicts; }
		
		public void addRemove(String packageName) { removes.add(packageName); }
		
		public ArrayList<String> getRemoves() { return removes; }
		
		@Override
		public int compareTo(PackageInfo info)
		{
			if (info == null)
				throw new NullPointerException("can't compare null");
			
			if (equals(info))
				return 0;
			
			// order by name, then REMOVED status last
			
			int result = name.compareTo(info.name);
			if (result != 0)
				return result;
			if (status == PackageStatus.REMOVED && info.status != PackageStatus.REMOVED)
				return 1;
			if (status != PackageStatus.REMOVED && info.status == PackageStatus.REMOVED)
				return -1;
			throw new RuntimeException("midaZa internal error: PackageInfo comparison failure");
		}

		public String toString()
		{
			return name + "," + getProperty(".name") + "," + getStatusString();
		}
	}

	// TimerAction
	private static class TimerAction {
		private Runnable action;
		private long timeMillis;
		private boolean async;
		public TimerAction(Runnable action, long timeMillis, boolean async)
		{
			this.action = action;
			this.timeMillis = timeMillis;
			this.async = async;
		}
		public Runnable getAction() { return action; }
		public long getTimeMillis() { return timeMillis; }
		public boolean isAsync() { return async; }
	}
	
	// ActionThread
	// Handles actions submitted by components.
	private class ActionThread extends Thread
	{
		private ArrayList<Runnable> actions;
		
		public ActionThread() 
		{
			actions = new ArrayList<Runnable>();
		}
		
		public void run()
		{
			Runnable action = null;
			
			// Run actions in the order received.
			// Exit when stopping, on interrupt or on action failure.
			
			while (!isStopping()) {
				
				// get action to execute
				synchronized (this) {
					while (actions.size() == 0) {
						try { wait(); } catch (InterruptedException e) { return; }
					}
					action = actions.remove(0);
				}
				
				// run action
				try {
					action.run();
				} catch (ActionException e) {
					return;
				} catch (Throwable e) {
					log.reportException(e);
					return;
				}
			}
		}
		
		public void addAction(Runnable action)
		{
			synchronized (this) {
				actions.add(action);
				this.notify();
			}
		}
	}

	// TimerThread
	// Handles timed actions submitted by components.
	private class TimerThread extends Thread
	{
		private ArrayList<TimerAction> timerActions;
		
		public TimerThread() 
		{
			timerActions = new ArrayList<TimerAction>();
		}
		
		public void run()
		{
			TimerAction timerAction = null;
			
			// Run actions in time order as they become due.
			// Exit when stopping, on interrupt or on action failure.
			
			while (!isStopping()) {
				
				// get action to execute
				synchronized (this) {
					for (;;) {
						long delay = 0;		// zero waits until notified
						if (timerActions.size() > 0) {
							delay = timerActions.get(0).getTimeMillis() - System.currentTimeMillis();
							if (delay <= 0) {
								timerAction = timerActions.remove(0);
								break;
							}
						}
						try {
							wait(delay);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				
				// run action
				final Runnable action = timerAction.getAction();
				if (!timerAction.isAsync()) {
					// run timer action in this thread
					try {
						action.run();
					} catch (ActionException e) {
						return;
					} catch (Throwable e) {
						log.reportException(e);
						return;
					}
				}
				else {
					// run timer action in separate thread
					new Thread() {
						public void run()
						{
							try {
								action.run();
							} catch (ActionException e) {
								// shutting down
							} catch (Throwable e) {
								log.reportException(e);
							}
						}
					}.start();
				}
			}
		}
		
		public void addAction(Runnable action, long delay, boolean async)
		{
			TimerAction timerAction = new TimerAction(action, delay, async);
			synchronized (this) {
				for (int i = timerActions.size(); i > 0; i--) {
					if (delay >= timerActions.get(i - 1).getTimeMillis()) {
						timerActions.add(i, timerAction);
						return;
					}
				}
				timerActions.add(0, timerAction);
				this.notify();
			}
		}
		
		public void removeAction(Runnable action)
		{
			synchronized (this) {
				for (int i = 0; i < timerActions.size(); i++) {
					if (timerActions.get(i).getAction() == action) {
						timerActions.remove(i);
						return;
					}
				}
			}
		}
	}
	
	//
	// Class declarations
	//

	private static final int BUFSIZE = 8192;	// stream read/write buffer size
	private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
   
	// when set, memory log handlers are pushed at shutdown
	private static boolean jmLogger =
       "true".equals(System.getProperty("org.midaza.logger"));
	
	private Log log;
	private RootContextImpl rootContext;
	private Properties props;
	private Properties propDefaults;
	private Properties configProps;
	
	private ArrayList<File> packages;				// initial library extension packages
	private Map<String, File> activeModules;		// initial active modules (by name)
	private ArrayList<File> inactiveModules;		// initial inactive modules
	
	private String launchError;
	private String moduleError;
	private String licenseError;
	
	// Event handling
	private CopyOnWriteArrayList<RuntimeEvents> eventListeners =
		new CopyOnWriteArrayList<RuntimeEvents>();
	
	// Request handling
	private LinkedList<Request> requestList = new LinkedList<Request>();
	private Object requestListLock = new Object();
	private volatile boolean exitFlag;
	private volatile boolean abortFlag;
	private volatile boolean shutdown;
	private volatile boolean stopping;
	private volatile boolean relaunch;
	
	// Other fields
	private String programName;
	private String programVersion;
	private String fullVersion;		// includes update if installed
	private String runtimeVersion;
	private String libExtDir;
	private String product;						// product name or null
	private ArrayList<String> moduleNames;		// module names
	
	// Structures describing the runtime status
	private ArrayList<ContextInfo> contextList = new ArrayList<ContextInfo>();
	private Map<Context, ContextInfo> contextMap = new HashMap<Context, ContextInfo>();
	private Map<Component, ComponentInfo> componentMap = new HashMap<Component, ComponentInfo>();
	private ArrayList<ModuleInfo> moduleList = new ArrayList<ModuleInfo>();
	private Object moduleListLock = new Object();
	private ArrayList<PackageInfo> packageList = new ArrayList<PackageInfo>();
	private Object packageListLock = new Object();
	private String errorInfo;
	
	private ActionThread actionThread;
	private TimerThread timerThread;
	private int lastLogDataLength;
	
	// this is initialized to the shutdown Thread set up in createShutdownThread
	private Thread shutdownThread;
	
	private String platform;
	private Thread mainThread;
	private Context startingContext;
	private long networkTime;

	/**
	 * Construct a RuntimeImpl.
	 */
	public RuntimeImpl(Log log, RootContextImpl rootContext,
						Properties props, Properties propDefaults,
						Properties configProps,
						ArrayList<File> packages, Map<String, File> activeModules,
						ArrayList<File> inactiveModules,
						String launchError, String moduleError)
    {
		this.log = log;
		this.rootContext = rootContext;
		this.props = props;
		this.propDefaults = propDefaults;
		this.configProps = configProps;

		this.packages = packages;
		this.activeModules = activeModules;
		this.inactiveModules = inactiveModules;
		this.launchError = launchError;
		this.moduleError = moduleError;
		
		this.mainThread = Thread.currentThread();

		// get runtime version
		runtimeVersion = props.getProperty(".runtimeVersion");
	}
	
	
	/**
	 * Initialise the runtime.
	 * Returns true if relaunch of runtime is required.
	 */
	public boolean initRuntime()
	{
		//
		// De-reference passed properties
		//
		programName = props.getProperty(".programName");
		programVersion = props.getProperty(".version");

		fullVersion = programVersion;
		props.setProperty(".fullVersion", fullVersion);
		
		if (launchError == null && moduleError == null) {
			// save the config version
			saveProperty(null, "configVersion", runtimeVersion);
		}

		libExtDir = props.getProperty(".libExtDir");
		props.getProperty(".configDir");

		File libExtDirFile = libExtDir != null ? new File(libExtDir) : null;
		
		product = props.getProperty(".product");
		
		//
		// Set up initial lists of active and inactive modules
		//
		ModuleInfo modInfo;
		boolean remote;
		String modName;
		File mf;
		
		// active modules
		
		Collection<File> modFiles = activeModules.values();
		if (log.isDebug())
			log.debug("active modules: " + modFiles);
		
		for (File modFile: modFiles) {
			modName = modFile.getName();
			remote = !modFile.getParentFile().equals(libExtDirFile);
			modInfo = new ModuleInfo(modName, remote, ModuleStatus.ACTIVE);
			moduleList.add(modInfo);
		}
		
		// inactive modules
		
		log.debug("inactive modules: " + inactiveModules);
		for (int i = 0; i < inactiveModules.size(); i++) {
			mf = inactiveModules.get(i);
			modName = mf.getName();
			remote = !mf.getParentFile().equals(libExtDirFile);
			modInfo = new ModuleInfo(modName, remote, ModuleStatus.INACTIVE);
			moduleList.add(modInfo);
		}
		
		Collections.sort(moduleList);
		
		//
		// Set up list of initial packages
		//
		
		ArrayList<PackageInfo> localExtPkgList = new ArrayList<PackageInfo>();
		ArrayList<PackageInfo> packageModList = new ArrayList<PackageInfo>();	// packages with missing modules
		
		log.debug("packages: " + packages);
		
		for (int i = 0; i < packages.size(); i++) {
			File packageFile = packages.get(i);
			String packageName = packageFile.getName().toLowerCase();
			if (packageName.endsWith(".jmpkg"))
				packageName = packageName.substring(0, packageName.length() - 6);
			
			// see if remote or local package
			remote = !packageFile.getParentFile().equals(libExtDirFile);
			
			// open package file
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(packageFile);
			} catch (IOException e) {
				setLaunchError("Error opening package file " + packageFile.getPath());
				continue;
			}
			
			// read properties
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			Properties packageProps = new Properties();
			try {
				packageProps.load(reader);
			} catch (IOException e) {
				setLaunchError("Error reading package file " + packageFile.getPath());
				continue;
			} finally {
				try { reader.close(); } catch (IOException e) { }
			}
			
			// create new PackageInfo and add to appropriate list
			PackageInfo pkgInfo = new PackageInfo(packageName, packageProps, remote, PackageStatus.ACTIVE);
			if (remote)
				packageList.add(pkgInfo);
			else {
				// add local extension packages to separate list initially
				localExtPkgList.add(pkgInfo);
			}

			// get package's required packages

			String requiredAllStr = mergeProductPropValue(packageProps, ".requires");
			if (!"".equals(requiredAllStr)) {
				int p, q;
				p = 0;
				while (p < requiredAllStr.length()) {
					q = requiredAllStr.indexOf(',', p);
					if (q == -1)
						q = requiredAllStr.length();
					String requiredName = requiredAllStr.substring(p, q).trim();
					p = q + 1;
					if (!"".equals(requiredName)) {
						if (requiredName.charAt(0) == '.')		// skip platform/product specific packages
							continue;
						// check package name
						if (getPackageVersion(requiredName) == null) {
							setLaunchError(
								"Package '" + packageName + "' has incorrect required package '" +
								requiredName + "'");
							continue;
						}
						log.debug("package " + packageName + " adding required package " + requiredName);
						pkgInfo.addRequires(requiredName);
					}
				}
			}
			
			// get package's conflicting packages
			
			String conflictEitherStr = mergeProductPropValue(packageProps, ".conflict");
			if (!"".equals(conflictEitherStr)) {
				int p, q;
				p = 0;
				while (p < conflictEitherStr.length()) {
					q = conflictEitherStr.indexOf(',', p);
					if (q == -1)
						q = conflictEitherStr.length();
					String conflictName = conflictEitherStr.substring(p, q).trim();
					p = q + 1;
					if (!"".equals(conflictName)) {
						if (conflictName.charAt(0) == '.')		// skip platform/product specific packages
							continue;
						// check package name
						if (getPackageVersion(conflictName) == null) {
							setLaunchError(
								"Package '" + packageName + "' has incorrect conflicting package '" +
								conflictName + "'");
							continue;
						}
						log.debug("package " + packageName + " adding conflict package " + conflictName);
						pkgInfo.addConflict(conflictName);
					}
				}
			}

			// get package's removal packages

			String removeStr = mergeProductPropValue(packageProps, ".remove");
			if (!"".equals(removeStr)) {
				int p, q;
				p = 0;
				while (p < removeStr.length()) {
					q = removeStr.indexOf(',', p);
					if (q == -1)
						q = removeStr.length();
					String removeName = removeStr.substring(p, q).trim();
					p = q + 1;
					if (!"".equals(removeName)) {
						// check package name
						if (getPackageVersion(removeName) == null) {
							setLaunchError(
								"Package '" + packageName + "' has incorrect removal package '" +
								removeName + "'");
							continue;
						}
						log.debug("package " + packageName + " adding removal package " + removeName);
						pkgInfo.addRemove(removeName);
					}
				}
			}
		}
		
		//
		// Check all initial remote packages
		//
		
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo pkg = packageList.remove(i);
			try {
				checkPackage(pkg.getName(), mergePropValue(pkg, ".requires"), mergePropValue(pkg, ".conflict"));
			} catch (RuntimeActionException e) {
				log.error(e.getMessage());
			}
			packageList.add(i, pkg);
		}

		//
		// Check all initial remote packages for license type conflict
		//

		PackageInfo pkg;
		
		for (int i = 0; i < packageList.size(); i++) {
			pkg = packageList.get(i);
			String pkgName, licenseTypeConflictStr;
			try {
				pkgName = pkg.getName();
				licenseTypeConflictStr = pkg.getProperty(".licenseTypeConflict");
				checkPackageLicenseType(pkgName, licenseTypeConflictStr);
			} catch (RuntimeActionException e) {
				log.warning(e.getMessage());
			}
		}

		//
		// Check updates expiry and streamer license expiry of all initial remote packages
		// and reset to starter license if necessary
		//

		for (int i = 0; i < packageList.size(); i++) {
			pkg = packageList.get(i);
			String pkgDateStr = pkg.getProperty(".packageDate");
			String pkgName = pkg.getName();
			if (pkgDateStr.length() != 0 && pkgDateStr.length() != 8) {
				// report incorrect package date as launch error
				setLaunchError("Package '" + pkgName + "' has incorrect package date '" + pkgDateStr + "'");
				continue;
			}
			try {
				checkPackageUpdatesExpiry(pkgName, pkgDateStr);
				if (pkgName.startsWith("minimstreamer"))		// MinimStreamer
					checkStreamerLicenseExpiry(pkgName);
			} catch (RuntimeActionException e) {
				log.warning(e.getMessage());
				// set license type and key to starter
				setStarterLicense();
				// report cause in license error
				setLicenseError(pkg.getProperty(".name") + pkg.getProperty(".version") +
					" is newer than updates license expiry date; resetting to Starter Edition");
			}
		}
		
		//
		// Inactivate local extension packages that other packages require to be removed
		//
		
		for (int i = 0; i < localExtPkgList.size(); i++) {
			PackageInfo localExtPkg = localExtPkgList.get(i);
			String localExtPkgName = localExtPkg.getName();
			if (isRemovalRequired(localExtPkgName, packageList) ||
					isRemovalRequired(localExtPkgName, localExtPkgList)) {
				log.debug("setting package " + localExtPkgName + " status to inactive");
				localExtPkg.setStatus(PackageStatus.INACTIVE);
			}
		}
		
		//
		// Check for local extension package license type conflicts.
		//

		for (int i = 0; i < localExtPkgList.size(); i++) {
			PackageInfo localExtPkg = localExtPkgList.get(i);
			if (localExtPkg.getStatus() != PackageStatus.ACTIVE)
				continue;
			String pkgName, licenseTypeConflictStr;
			try {
				pkgName = localExtPkg.getName();
				licenseTypeConflictStr = localExtPkg.getProperty(".licenseTypeConflict");
				checkPackageLicenseType(pkgName, licenseTypeConflictStr);
			} catch (RuntimeActionException e) {
				log.warning(e.getMessage());
			}
		}

		//
		// Check for local extension package updates expiry and streamer license expiry
		//

		for (int i = 0; i < localExtPkgList.size(); i++) {
			PackageInfo localExtPkg = localExtPkgList.get(i);
			if (localExtPkg.getStatus() != PackageStatus.ACTIVE)
				continue;
			String pkgDateStr = localExtPkg.getProperty(".packageDate");
			String pkgName = localExtPkg.getName();
			if (pkgDateStr.length() != 0 && pkgDateStr.length() != 8) {
				// log this and inactivate the package
				log.warning("Package '" + pkgName + "' has incorrect package date '" + pkgDateStr + "'");
				localExtPkg.setStatus(PackageStatus.INACTIVE);
				continue;
			}
			try {
				checkPackageUpdatesExpiry(pkgName, pkgDateStr);
			} catch (RuntimeActionException e) {
				log.warning(e.getMessage());
				// inactivate local extension package
				localExtPkg.setStatus(PackageStatus.INACTIVE);
				continue;
			}
			if (pkgName.startsWith("minimstreamer")) {		// MinimStreamer
				try {
					checkStreamerLicenseExpiry(pkgName);
				} catch (RuntimeActionException e) {
					log.warning(e.getMessage());
					// disable MinimStreamer
					localExtPkg.setDisabled(true);
					continue;
				}
			}
		}
		
		//
		// Add modules to packages, collecting packages with missing modules
		//
		
		// find common package modules
		findPackageModules(packageList, packageModList);
		findPackageModules(localExtPkgList, packageModList);
		
		// find platform modules (if platform not null)
		String pf = platform;
		findPlatformModules(packageList, pf, packageModList);
		findPlatformModules(localExtPkgList, pf, packageModList);

		// find product modules
		findProductModules(packageList, packageModList);
		findProductModules(localExtPkgList, packageModList);
		
		// find platform product modules (if platform not null)
		pf = platform;
		findPlatformProductModules(packageList, pf, packageModList);
		findPlatformProductModules(localExtPkgList, pf, packageModList);
		
		// process extension packages
		
		while (launchError == null) {
			
			// save number of remaining extension packages
			int numPkgList = localExtPkgList.size();
			
			// check each remaining package in turn
			
			for (int i = 0; i < localExtPkgList.size(); i++) {
				
				pkg = localExtPkgList.get(i);
				String pkgName = pkg.getName();
				
				// validate active packages
				
				if (pkg.getStatus() == PackageStatus.ACTIVE) {
					
					log.debug("validating extension package " + pkgName);
					
					try {
						checkPackage(pkgName, mergePropValue(pkg, ".requires"), mergePropValue(pkg, ".conflict"));
					} catch (RuntimeActionException e) {	// bad package properties or conflict
						
						if (e.getCode() == RuntimeActionException.PACKAGE_ALREADY_INSTALLED || e.getCode() == RuntimeActionException.PACKAGE_LATER_PREINSTALLED) {		// already exists or newer original
							
							// inactivate local package
							
							log.warning(e.getMessage());
							pkg.setStatus(PackageStatus.INACTIVE);
							
						}
						else {												// other validation failure
							
							// log debug message and continue processing
							
							log.debug("extension package " + pkgName + " not validated: " + e.getMessage());
							
							// check all modules are available in later versions or original packages
							
							if (!checkLaterModulesInstalled(pkg))
								continue;
							
							// later versions of the modules are installed: inactivate package
							
							log.warning("Package " + pkgName + " is no longer required");
							pkg.setStatus(PackageStatus.INACTIVE);
						}
					}
					
				}
				
				// add extension package to main list to enable it to be a source of conflicts
				
				log.debug("adding package " + pkgName + " to packageList");
				packageList.add(pkg);
				localExtPkgList.remove(i--);
				
			}	// end for - local extension packages
			
			// exit if no packages moved
			
			if (localExtPkgList.size() == numPkgList) {
				log.debug("completed package conflict checking");
				break;
			}
		
		}	// end while - local extension packages

		//
		// Check packages with missing modules, removing the package as necessary
		//

		for (int i = 0; launchError == null && i < packageModList.size(); i++) {
			pkg = packageModList.get(i);
			if (pkg.getStatus() != PackageStatus.ACTIVE)
				continue;
			String pkgName = pkg.getName();
			ArrayList<ModuleInfo> modInfos = pkg.getModules();
			for (int j = 0; j < modInfos.size(); j++) {
				modInfo = modInfos.get(j);
				if (modInfo.getStatus() != ModuleStatus.MISSING)
					continue;
				log.debug("package " + pkgName + " has missing module " + getModuleFileName(modInfo.getName()));
				launchError = "Package " + pkgName + " has missing module " +
					getModuleFileName(modInfo.getName());
				try {
					removeInitialPackage(pkg, false);
				} catch (RuntimeActionException e) {
					log.debug("error removing incomplete package " + pkgName);
					launchError = "Error removing incomplete package " + pkgName +
						": " + e.getMessage();
				}
				break;
			}
		}

		//
		// Go through the main list and remove any inactive packages
		//

		for (int i = 0; launchError == null && i < packageList.size(); i++) {
			
			pkg = packageList.get(i);
			
			if (pkg.getStatus() == PackageStatus.INACTIVE) {
				
				// remove inactive packages
				
				try {
					removeInitialPackage(pkg, false);
				} catch (RuntimeActionException e) {
					launchError = e.getMessage();
				}
			}
		}
		
		//
		// If there are any local extension packages remaining, report a conflict
		//
		
		if (localExtPkgList.size() > 0 && launchError == null) {
			
			pkg = localExtPkgList.get(0);
			String pkgName = pkg.getName();
			log.debug("reporting package conflict for " + pkgName);
			launchError = "Previously installed package " + pkgName +
				" conflicts with this installation";
			
			// remove local package
			
			try {
				removeInitialPackage(pkg, false);
			} catch (RuntimeActionException e) {
				log.debug("error removing conflicting package " + pkgName);
				launchError = "Error removing conflicting package " + pkgName +
					": " + e.getMessage();
			}
		}

		//
		// If a module error was reported, this is used if no other error was set
		//
		
		if (launchError == null && moduleError != null)
			launchError = moduleError;

		//
		// Go through the main list and check for incompatible platform modules,
		// removing the package as necessary. If launchError has been set then
		// skip this check
		//

		boolean relaunch = false;
		if (launchError == null) {
			String runtimePlatform = System.getProperty("sun.arch.data.model");
			for (int i = 0; i < packageList.size(); i++) {
				pkg = packageList.get(i);
				String pkgName = pkg.getName();
				if (pkg.getStatus() != PackageStatus.ACTIVE)
					continue;
				boolean removePkg = false;
				ArrayList<ModuleInfo> modInfos = pkg.getModules();
				for (int j = 0; j < modInfos.size(); j++) {
					modInfo = modInfos.get(j);
					if (modInfo.getStatus() != ModuleStatus.ACTIVE)
						continue;
					String modFileName = modInfo.getFileName();	// extension may be .dir
					// check for supported platform: accept (xxx-32) with 32 runtime and (xxx-64) with 64 runtime
					int q = modFileName.lastIndexOf('-');
					if (q <= 0 || modFileName.charAt(q - 1) != ')')
						continue;	// no platform in name
					int p = modFileName.lastIndexOf('(', q - 2);
					if (p <= 0)
						continue;
					String modPf = modFileName.substring(p + 1, q - 1);
					// if name ends with 32 then require 32-bit runtime platform, and so on
					if (modPf.endsWith("64") && !"64".equals(runtimePlatform) ||
						modPf.endsWith("32") && !"32".equals(runtimePlatform) ||
						modPf.endsWith("x86") && !"32".equals(runtimePlatform) ) {
						if (programName.equals(pkg.getProperty(".name"))) {
							launchError = "Module " + modFileName + " is incompatible with Java platform";
							break;
						}
						log.warning("Module " + modFileName + " is incompatible with Java platform");
						removePkg = true;
					}
				}
				if (removePkg) {
					log.warning("Removing incompatible package '" + pkgName + "'");
					try {
						removeInitialPackage(pkg, false);
						relaunch = true;
					} catch (RuntimeActionException e) {
						log.debug("error removing incompatible package " + pkgName);
						launchError = "Error removing incompatible package " + pkgName +
							": " + e.getMessage();
						break;
					}
				}
			}
		}
		
		if (launchError == null && relaunch) {
			log.warning("Relaunching...");
			return true;		// start runtime again without incompatible packages
		}
		
		//
		// Check integrity of active packages
		//
		String minCheckVers = "0.7.200";
		
		for (int i = 0; i < packageList.size(); i++) {
			pkg = packageList.get(i);
			if (pkg.getStatus() != PackageStatus.ACTIVE)
				continue;
			String integrityCheck = pkg.getProperty(".integrityCheck");
			if (!"".equals(integrityCheck)) {
				// check properties against integrity value
				if (!integrityCheck(pkg.getProperties(), integrityCheck))
					setLaunchError("Integrity check failed for package " + pkg.getName());
			}
			else {
				// check runtime version to see if integrity value should be present
				try {
					if (compareVersion(minCheckVers, runtimeVersion) <= 0)
						setLaunchError("Integrity check value missing in package " + pkg.getName());
				} catch (RuntimeActionException e) {
					log.errorEx("initRuntime: compareVersion failed", e);
				}
			}
		}
		
		//
		// Inactivate original packages for which a later non-original version exists
		//
		
		for (int i = 0; i < packageList.size(); i++) {
			pkg = packageList.get(i);
			if (!pkg.isOriginal())
				continue;
			String pkgName = pkg.getName();
			String pkgKey = getPackageKey(pkgName);
			String pkgVers = getPackageVersion(pkgName);
			for (int j = 0; j < packageList.size(); j++) {
				PackageInfo pk = packageList.get(j);
				String name = pk.getName();
				try {
					if (pkgKey.equals(getPackageKey(name)) && !pk.isOriginal() &&
							compareVersion(getPackageVersion(name), pkgVers) > 0) {
						pkg.setStatus(PackageStatus.INACTIVE);
						break;
					}
				} catch (RuntimeActionException e) {
					log.errorEx("initRuntime: compareVersion failed", e);
				}
			}
		}
		
		//
		// Add local extension packages to main list
		//
		
		log.debug("adding extension packages to packageList");
		packageList.addAll(localExtPkgList);
		Collections.sort(packageList);
		
		//
		// Find main package version and set in runtime properties
		//
		
		Map<String, PackageInfo> mainPkgMap = new HashMap<String, PackageInfo>();
		try {
			String mainPkgKey = getMainPackageKey(mainPkgMap);
			if (mainPkgKey != null) {
				pkg = mainPkgMap.get(mainPkgKey);
				String version = pkg.getProperty(".version");
				if (!version.equals(programVersion)) {
					log.debug("updating main package version from " + programVersion + " to " + version);
					props.put(".version", version);
					programVersion = version;
					
					fullVersion = programVersion;
					props.setProperty(".fullVersion", fullVersion);
				}
			}
		} catch (RuntimeActionException e) {
			log.errorEx("initRuntime: getMainPackageKey failed", e);
		}

		//
		// Set latest package date
		//
		
		String latestPkgDate = "";
		String latestPkgDatePkgName = "";
		for (int i = 0; i < packageList.size(); i++) {
			pkg = packageList.get(i);
			String pkgDate = pkg.getProperty(".packageDate");
			if (pkgDate.compareTo(latestPkgDate) > 0) {
				latestPkgDate = pkgDate;
				latestPkgDatePkgName = pkg.getName();
			}
		}
		if (!"".equals(latestPkgDate)) {
			props.setProperty(".#pkd", latestPkgDate);
			props.setProperty(".#dpk", latestPkgDatePkgName);
		}

		//
		// Fix up key package license strings
		//
		
		for (int i = 0; i < packageList.size(); i++) {
			pkg = packageList.get(i);
			if (!"".equals(pkg.getProperty(".license"))) {
				log.debug("package " + pkg.getName() + " has license");
				continue;
			}
			log.debug("checking license merge for package " + pkg.getName());
			String license1 = pkg.getProperty(".license1");
			String license2 = pkg.getProperty(".license2");
			if (!"".equals(license1)) {
				log.debug("found license1");
				for (int j = 0; j < packageList.size(); j++) {
					if (!"MinimJRE".equals(packageList.get(j).getProperty(".name")))
						continue;
					log.debug("found MinimJRE");
					// have MinimJRE : get optional alternate license2
					String license2j = pkg.getProperty(".license2j");
					if (!"".equals(license2j)) {
						log.debug("found license2j");
						license2 = license2j;
					}
					break;
				}
				if (!"".equals(license2)) {
					log.debug("found license2");
					pkg.setProperty(".license", license1 + license2);
				}
			}
		}
		
		//
		// Go through package list and merge any update package info into base package property values.
		//
		
		if (launchError == null) {
			
			log.debug("merging update information into base packages");

			for (int i = 0; i < packageList.size(); i++) {
				pkg = packageList.get(i);
				// base packages have no .updatePackage property
				String pkgName = pkg.getName();
				String updatePkgName = pkg.getProperty(".updatePackage");
				if (!"".equals(updatePkgName))
					continue;
				log.debug("found base package " + pkg.getProperty(".name"));
				// for base packages, find update package with highest precedence
				PackageInfo updatePkg = null;
				for (int j = 0; j < packageList.size(); j++) {
					PackageInfo candidatePkg = packageList.get(j);
					if (candidatePkg.getStatus() != PackageStatus.ACTIVE)
						continue;
					String candidateUpdateName = candidatePkg.getProperty(".updatePackage");
					if (!"".equals(candidateUpdateName)) {
						log.debug("found update package " + candidatePkg.getProperty(".name"));
						boolean found;
						if (candidateUpdateName.charAt(candidateUpdateName.length() - 1) != '*') {
							// match by name
							found = candidateUpdateName.equals(pkgName);
						}
						else {
							// match by partial name (group of similar packages)
							found = getPackageKey(candidateUpdateName).equals(getPackageKey(pkgName));
						}
						// if matching and has highest precedence then set as the preferred update package
						if (found && packageHasPrecedence(candidatePkg, updatePkg)) {
							log.debug("setting updateInfo");
							updatePkg = candidatePkg;
						}
					}
				}
				// check that have an update package
				if (updatePkg == null)
					continue;	// nothing to merge
				// copy update package's properties into base package
				String updateNameProp = updatePkg.getProperty(".name");
				if (!"".equals(updateNameProp))
					pkg.setProperty(".updateName", updateNameProp);
				String updateVersionProp = updatePkg.getProperty(".version");
				if (!"".equals(updateVersionProp)) {
					pkg.setProperty(".updateVersion", updateVersionProp);
					// set .updateVersion system property for main package only
					if (programName.equals(pkg.getProperty(".name"))) {
						log.debug("setting .updateVersion system property to " + updateVersionProp);
						props.setProperty(".updateVersion", updateVersionProp);
						// set full version string to include update version
						if (updateNameProp != null && updateNameProp.endsWith(" update"))
							fullVersion = programVersion + "u" + updateVersionProp;
						else
							fullVersion = updateVersionProp;	// avoid duplication
						
						props.setProperty(".fullVersion", fullVersion);
					}
				}
				String updateVal = updatePkg.getProperty(".update");
				if (!"".equals(updateVal))
					pkg.setProperty(".update", updateVal);
				String copyrightVal = updatePkg.getProperty(".copyright");
				if (!"".equals(copyrightVal))
					pkg.setProperty(".copyright", copyrightVal);
				String licenseVersionVal = updatePkg.getProperty(".licenseVersion");
				if (!"".equals(licenseVersionVal))
					pkg.setProperty(".licenseVersion", licenseVersionVal);
				String licenseHTMLVal = updatePkg.getProperty(".licenseHTML");
				if (!"".equals(licenseHTMLVal))
					pkg.setProperty(".licenseHTML", licenseHTMLVal);
				String licenseVal = updatePkg.getProperty(".license");
				if (!"".equals(licenseVal))
					pkg.setProperty(".license", licenseVal);
				String newVersionVal = updatePkg.getProperty(".newVersion");
				if (!"".equals(newVersionVal))
					pkg.setProperty(".newVersion", newVersionVal);
				String newVersionURLVal = updatePkg.getProperty(".newVersionURL");
				if (!"".equals(newVersionURLVal))
					pkg.setProperty(".newVersionURL", newVersionURLVal);
				String versionUpdateVal = updatePkg.getProperty(".versionUpdate");
				if (!"".equals(versionUpdateVal))
					pkg.setProperty(".versionUpdate", versionUpdateVal);
				String versionUpdateURLVal = updatePkg.getProperty(".versionUpdateURL");
				if (!"".equals(versionUpdateURLVal))
					pkg.setProperty(".versionUpdateURL", versionUpdateURLVal);
				String resourceHost = updatePkg.getProperty(".resourceHost");
				if (!"".equals(resourceHost)) {
					pkg.setProperty(".resourceHost", resourceHost);
					if (programName.equals(pkg.getProperty(".name"))) {
						props.setProperty(".resourceHost", resourceHost);
					}
				}
			}
		}
		
		//
		// Set up platform property
		//
		if (platform != null)
			props.setProperty(".platform", platform);

		//
		// Start timer & action threads
		//
		
		actionThread = new ActionThread();
		actionThread.start();
		
		timerThread = new TimerThread();
		timerThread.start();

		log.debug("RuntimeImpl: completed initRuntime processing");
		
		return false;
	}
	
	// Find packages with generic modules
	private void findPackageModules(ArrayList<PackageInfo> packageList, ArrayList<PackageInfo> localExtPkgList)
	{
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo pkg = packageList.get(i);
			addModules(".modules", pkg, localExtPkgList);
		}
	}
	
	// Find packages with modules specific to the current platform
	private void findPlatformModules(ArrayList<PackageInfo> packageList, String platform,
												ArrayList<PackageInfo> localExtPkgList)
	{
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo pkg = packageList.get(i);
			String modPropName = findPlatformProperty(pkg.getPropertyNames(), platform);
			addModules(modPropName, pkg, localExtPkgList);
		}
	}

	// Find packages with modules specific to the current product
	private void findProductModules(ArrayList<PackageInfo> packageList, ArrayList<PackageInfo> localExtPkgList)
	{
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo pkg = packageList.get(i);
			String modPropName = findProductProperty(pkg.getPropertyNames());
			addModules(modPropName, pkg, localExtPkgList);
		}
	}
	
	// Find packages with modules specific to the current platform and product
	private void findPlatformProductModules(ArrayList<PackageInfo> packageList, String platform,
												ArrayList<PackageInfo> localExtPkgList)
	{
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo pkg = packageList.get(i);
			String modPropName = findPlatformProductProperty(pkg.getPropertyNames(), platform);
			addModules(modPropName, pkg, localExtPkgList);
		}
	}
	
	// Find platform modules property.
	// propNames: returned from PackageInfo.getPropertyNames
	private String findPlatformProperty(Set<String> propNames, String platform)
	{
		if (platform != null) {
			Iterator<String> iter = propNames.iterator();
			while (iter.hasNext()) {
				String propName = iter.next();
				if (propName.startsWith(".modules.") &&
					isPlatformCompatible(platform, propName.substring(9)))
					return propName;
			}
		}
		return null;
	}

	// Find product modules property.
	// propNames: returned from PackageInfo.getPropertyNames
	private String findProductProperty(Set<String> propNames)
	{
		if (product != null) {
			Iterator<String> iter = propNames.iterator();
			while (iter.hasNext()) {
				String propName = iter.next();
				if (propName.startsWith(".modules.*.") && propName.substring(11).equals(product))
					return propName;
			}
		}
		return null;
	}

	// Find platform and product modules property.
	// propNames: returned from PackageInfo.getPropertyNames
	private String findPlatformProductProperty(Set<String> propNames, String platform)
	{
		if (platform != null && product != null) {
			Iterator<String> iter = propNames.iterator();
			while (iter.hasNext()) {
				String propName = iter.next();
				if (propName.startsWith(".modules.")) {
					// found a platform modules property : check product also
					int p = propName.indexOf('.', 9);
					if (p != -1 && isPlatformCompatible(platform, propName.substring(9, p)) &&
								propName.substring(p + 1).equals(product))
						return propName;
				}
			}
		}
		return null;
	}
	
	// Add a set of module infos to package
	private void addModules(String modPropName, PackageInfo pkg, ArrayList<PackageInfo> localExtPkgList)
	{
		String modStr = null;

		// get package modules
		if (modPropName != null)
			modStr = pkg.getProperty(modPropName);

		// add module info instances to package
		if (modStr != null) {
			
			boolean remote = pkg.isOriginal();
			
			int p, q;
			p = 0;
			while (p < modStr.length()) {
				q = modStr.indexOf(',', p);
				if (q == -1)
					q = modStr.length();
				String modName = modStr.substring(p, q).trim();
				p = q + 1;
				
				// get module info for module and add to package
				ModuleInfo modInfo = findModuleInfo(modName, remote);
				if (modInfo != null) {
					pkg.addModuleInfo(modInfo);
				} else {
					if (remote)
						log.error("Package " + pkg.getName() +
								" has missing module " + getModuleFileName(modName));
					else if (!isLaterModuleInstalled(modName)) {
						// missing module: add marker instance
						pkg.addModuleInfo(new ModuleInfo(modName, remote, ModuleStatus.MISSING));
						// add package to list of packages with missing modules if not already added
						if (!localExtPkgList.contains(pkg))
							localExtPkgList.add(pkg);
					}
				}
			}
		}
	}
	
	// Search module list to see if the same or a later version of an original module is installed
	private boolean isLaterModuleInstalled(String modName)
	{
		for (int i = 0; i < moduleList.size(); i++) {
			ModuleInfo modInfo = moduleList.get(i);
			String name = modInfo.getName();
			try {
				if (getModuleKey(modName).equals(getModuleKey(name)) &&
					modInfo.isOriginal() &&
					compareVersion(getModVersion(name), getModVersion(modName)) >= 0)
					return true;
			} catch (RuntimeActionException e) {
				log.errorEx("isLaterModuleInstalled: compareVersion failed", e);
			}
		}
		return false;
	}
	
	// Check whether later versions of all modules are installed in the module list
	private boolean checkLaterModulesInstalled(PackageInfo pkg)
	{
		ArrayList<ModuleInfo> modInfos = pkg.getModules();
		for (int i = 0; i < modInfos.size(); i++) {
			ModuleInfo modInfo = modInfos.get(i);
			if (!isLaterModuleInstalled(modInfo.getName()))
				return false;
		}
		return true;
	}
	
	// Check package removals in supplied package list.
	// Fully specified packages are used, with properties.
	private boolean isRemovalRequired(String packageName, ArrayList<PackageInfo> packageList)
	{
		log.debug("isRemovalRequired: packageName=" + packageName);
		// split package name into key and version
		String pkgKey = getPackageKey(packageName);
		String pkgVersion = getPackageVersion(packageName);
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo packageInfo = packageList.get(i);
			ArrayList<String> removes = packageInfo.getRemoves();
			for (int j = 0; j < removes.size(); j++) {
				String comparator, removeName;
				removeName = removes.get(j);
				// check for comparison indicator
				if (removeName.startsWith("{lt}") || removeName.startsWith("{le}") ||
						removeName.startsWith("{eq}") || removeName.startsWith("{ge}") ||
						removeName.startsWith("{gt}")) {
					comparator = removeName.substring(0, 4);
					removeName = removeName.substring(4);
				}
				else {
					// default is equality
					comparator = "{eq}";
				}
				// split specific package name into key and version
				String spKey = getPackageKey(removeName);
				String spVersion = getPackageVersion(removeName);
				log.debug("isRemovalRequired: removeName=" + removeName + " comparator=" + comparator);
				try {
					if (pkgKey.equals(spKey) && comparePackageVersion(pkgVersion, spVersion, comparator))
						return true;
				} catch (RuntimeActionException e) {
					log.errorEx("isRemovalRequired: comparePackageVersion failed", e);
				}
			}
		}
		return false;
	}
	
	// Get module info from module list.
	// Abstract module names are also matched.
	private ModuleInfo findModuleInfo(String name, boolean remote)
	{
		boolean abstrMod = isAbstractModuleName(name);
		// first look for matching name and origin
		for (int i = 0; i < moduleList.size(); i++) {
			ModuleInfo modInfo = moduleList.get(i);
			String modName = modInfo.getName();
			if (abstrMod)
				modName = getAbstractModuleName(modName);
			if (name.equals(modName) && remote == modInfo.isOriginal())
				return modInfo;
		}
		// for local packages, also accept a module regardless of origin
		if (!remote) {
			for (int i = 0; i < moduleList.size(); i++) {
				ModuleInfo modInfo = moduleList.get(i);
				String modName = modInfo.getName();
				if (abstrMod)
					modName = getAbstractModuleName(modName);
				if (name.equals(modName))
					return modInfo;
			}
		}
		return null;
	}
	
	/**
	 * Start specified context.
	 */
	public void startContext(String name) throws RuntimeActionException
	{
		Context context = (Context)rootContext.getComponent(name);
		if (context == null)
			throw new RuntimeActionException(RuntimeActionException.CONTEXT_UNKNOWN, new Object[] { name });
		
		// add Request to queue
		
		submitRequest(new Request(RequestType.START, context));
	}
	
	/**
	 * Stop specified context.
	 */
	public void stopContext(String name) throws RuntimeActionException
	{
		Context context = (Context)rootContext.getComponent(name);
		if (context == null)
			throw new RuntimeActionException(RuntimeActionException.CONTEXT_UNKNOWN, new Object[] { name });
		
		((ContextImpl)context).setStopping(true);
		
		// add Request to queue
		submitRequest(new Request(RequestType.STOP, context));
		
		// interrupt any starting context in main thread
		interruptStartingContext(context);
	}
	
	/**
	 * Stop the runtime.
	 */
	public void stopRuntime()
	{	
		stopping = true;
		
		// disable all services
		rootContext.disableServices();
		
		submitRequest(new Request(RequestType.EXIT));
		
		// interrupt any starting context in main thread
		interruptStartingContext(null);
	}
	
	/**
	 * Relaunch the runtime.
	 */
	public void relaunchRuntime()
	{
		relaunch = true;
		stopRuntime();
	}
	
	/**
	 * Get status of all contexts.
	 */
	public synchronized String getAllContextStatus()
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < contextList.size(); i++) {
			ContextInfo context = contextList.get(i);
			if (buf.length() > 0)
				buf.append(',');
			buf.append(context.getName());
			buf.append(',');
			buf.append(context.getStatus().toString());
		}
		return buf.toString();
	}

	/**
	 * Get status of all components.
	 */
	public String getAllComponentStatus()
	{
		return getContextComponentStatusInfo(null);
	}

	/**
	 * Get status of specified context.
	 */
	public String getContextStatus(String name)
	{
		if (name != null)
			return getContextStatusInfo(name);
		else
			throw new NullPointerException("null context name passed to getContextStatus");
	}
	
	/**
	 * Get status of specified component.
	 */
	public String getComponentStatus(String name)
	{
		if (name != null)
			return getComponentStatusInfo(name);
		else
			throw new NullPointerException("null component name passed to getComponentStatus");
	}
	
	/**
	 * Get list of components in specified context.
	 */
	public String getContextComponentStatusList(String name)
	{
		if (name != null)
			return getContextComponentStatusInfo(name);
		else
			throw new NullPointerException("null context name passed to getContextComponentStatusList");
	}
	
	/**
	 * Get context containing specified component.
	 */
	public String getComponentContextStatus(String name)
	{
		if (name != null)
			return getComponentContextStatusInfo(name);
		else
			throw new NullPointerException("null component name passed to getComponentContextStatus");
	}
	
	/**
	 * Get runtime host name.
	 */
	public String getHostAndPort()
	{
		String hostName = "";
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			// return empty string
		}
		return hostName;
	}
	
	/**
	 * Get about information for the main package and other active packages.
	 */
	public String getAboutInfo() throws RuntimeActionException
	{
		Map<String, PackageInfo> mainPkgMap = new HashMap<String, PackageInfo>();
		String mainPkgKey = getMainPackageKey(mainPkgMap);
		
		String aboutInfo = "";

		// check for main package
		if (mainPkgKey != null) {
			PackageInfo mainPkg = mainPkgMap.remove(mainPkgKey);
			String info = getPackageAboutInfo(mainPkg.getName());
			aboutInfo += info;
		}
		
		// add remaining active packages
		Collection<PackageInfo> packages = mainPkgMap.values();
		for (PackageInfo pkg: packages) {
			if (!pkg.isActive())
				continue;
			String pkgAboutInfo = getPackageAboutInfo(pkg.getName());
			if (!"".equals(pkgAboutInfo)) {
				if (!"".equals(aboutInfo))
					aboutInfo += "\n";
				aboutInfo += pkgAboutInfo;
			}
		}
		
		return aboutInfo;
	}

	// fills map with the base package of highest precedence for each package key
	// and returns the key of the main program package, or null if none
	private String getMainPackageKey(Map<String, PackageInfo> mainPkgMap) throws RuntimeActionException
	{
		String entryKey = null;
		synchronized (packageListLock) {
			for (int i = 0; i < packageList.size(); i++) {
				PackageInfo pkg = getPackageInfo(i);
				// skip update packages
				if (!"".equals(pkg.getProperty(".updatePackage")))
					continue;
				String key = getPackageKey(pkg.getName());
				PackageInfo entry = mainPkgMap.get(key);
				if (packageHasPrecedence(pkg, entry)) {
					mainPkgMap.put(key, pkg);
					// mark main package entry
					if (programName.equals(pkg.getProperty(".name")))
						entryKey = key;
				}
			}
		}
		return entryKey;
	}
	
	/**
	 * Get last info string.
	 */
	public String getErrorInfo()
	{
		return errorInfo;
	}
	
	/**
	 * Get launch error string.
	 */
	public String getLaunchError()
	{
		return launchError;
	}
	
	/**
	 * Get license error string.
	 */
	public String getLicenseError()
	{
		return licenseError;
	}
	
	/**
	 * Get property: if component is specified, get the value from the
	 * context containing the component.
	 */
	public String getProperty(String comp, String name)
	{
		String retVal;
		if (comp == null || "".equals(comp)) {
			// if no component specified then get property from rootContext
			retVal = rootContext.getProperty(name, null);
		}
		else {
			ComponentInfo compInfo = getComponentInfo(comp);
			if (compInfo != null)
				retVal = compInfo.getContextInfo().getContext().getProperty(name, compInfo.getComponent());
			else
				retVal = "";
		}
		return retVal;
	}
	
	/**
	 * Set property: if component is specified, set the value in the
	 * context containing the component.
	 */
	public String setProperty(String comp, String name, String value)
	{
		String retVal;
		if (comp == null || "".equals(comp))
			retVal = rootContext.setProperty(name, value, null);
		else {
			ComponentInfo compInfo = getComponentInfo(comp);
			if (compInfo != null)
				retVal = compInfo.getContextInfo().getContext().setProperty(name, value, compInfo.getComponent());
			else
				retVal = "Unknown component name";
		}
		return retVal;
	}
	
	/**
	 * Save property: if component is specified, save the value in the
	 * context containing the component.
	 */
	public String saveProperty(String comp, String name, String value)
	{
		String retVal;
		if (comp == null || "".equals(comp))
			retVal = rootContext.saveProperty(name, value, null);
		else {
			ComponentInfo compInfo = getComponentInfo(comp);
			if (compInfo != null)
				retVal = compInfo.getContextInfo().getContext().saveProperty(name, value, compInfo.getComponent());
			else 
				retVal = "Unknown component name";
		}
		return retVal;
	}
	
	/**
	 * Notify listeners that a property has been updated for the root configuration
	 * or for the specified component.
	 */
	public void propertyUpdated(String comp, String name)
	{
		String eventName = (comp != null ? comp : "") + '.' + name;
		log.debug(">>> EVENT >>> propertyUpdated: " + eventName);
		
		// notify listeners
		for (RuntimeEvents listener: eventListeners) {
			listener.propertyUpdated(comp, name);
		}
	}
	
	/**
	 * Get runtime version string.
	 */
	public String getRuntimeVersion()
	{
		return runtimeVersion;
	}
	
	/**
	 * Get all modules with their status.
	 */
	public String getAllModuleStatus() throws RuntimeActionException
	{
		synchronized(moduleListLock) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < moduleList.size(); i++) {
				ModuleInfo module = getModuleInfo(i);
				if (buf.length() > 0)
					buf.append(',');
				buf.append(module.toString());
			}
			return buf.toString();
		}
	}

	/**
	 * Get status of specified module.
	 */
	public String getModuleStatus(String name) throws RuntimeActionException
	{
		synchronized(moduleListLock) {
			for (int i = 0; i < moduleList.size(); i++) {
				ModuleInfo module = getModuleInfo(i);
				if (name.equals(module.getName()))
					return module.toString();
			}
			return "";
		}
	}

	/**
	 * Get all packages with their status.
	 */
	public String getAllPackageStatus() throws RuntimeActionException
	{
		synchronized(packageListLock) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < packageList.size(); i++) {
				PackageInfo pkg = getPackageInfo(i);
				if (buf.length() > 0)
					buf.append(',');
				buf.append(pkg.toString());
			}
			return buf.toString();
		}
	}

	/**
	 * Get status of specified package.
	 */
	public String getPackageStatus(String name) throws RuntimeActionException
	{
		synchronized(packageListLock) {
			for (int i = 0; i < packageList.size(); i++) {
				PackageInfo pkg = getPackageInfo(i);
				if (name.equals(pkg.getName()))
					return pkg.toString();
			}
			return "";
		}
	}

	/**
	 * Get all packages with their status, followed by the values of requested
	 * properties (comma-separated).
	 * Note that '.disabled' cannot be accessed using this method.
	 */
	public String getAllPackageProperties(String propNameList) throws RuntimeActionException
	{
		ArrayList<String> propList = new ArrayList<String>();
		if (propNameList != null) {
			int p, q;
			p = 0;
			while (p < propNameList.length()) {
				q = propNameList.indexOf(',', p);
				if (q == -1)
					q = propNameList.length();
				String propName = propNameList.substring(p, q).trim();
				p = q + 1;
				if (!"".equals(propName))
					propList.add(propName);
			}
		}
		synchronized(packageListLock) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < packageList.size(); i++) {
				PackageInfo pkg = getPackageInfo(i);
				if (buf.length() > 0)
					buf.append(',');
				buf.append(pkg.getName());
				buf.append(',');
				buf.append(pkg.getStatusString());
				for (int j = 0; j < propList.size(); j++) {
					buf.append(',');
					buf.append(pkg.getProperty(propList.get(j)));
				}
			}
			return buf.toString();
		}
	}

	/**
	 * Get specified package property.
	 * Note that '.disabled' cannot be accessed using this method.
	 */
	public String getPackageProperty(String packageName, String propName) throws RuntimeActionException
	{
		synchronized(packageListLock) {
			for (int i = 0; i < packageList.size(); i++) {
				PackageInfo pkg = getPackageInfo(i);
				if (packageName.equals(pkg.getName()))
					return pkg.getProperty(propName);
			}
		}
		return "";
	}
	
	/**
	 * Get about info string for the current version of a package.
	 * If the package is not present or does not have a copyright
	 * property then an empty string is returned.
	 * Package status is not significant.
	 */
	public String getPackageAboutInfo(String name) throws RuntimeActionException
	{
		// get package, quit if doesn't exist
		synchronized(packageListLock) {
			PackageInfo pkg = getPackageInfo(name);
			if (pkg == null)
				return "";

			// quit if no copyright properties
			synchronized (pkg) {
				String copyright = pkg.getProperty(".copyright");
				if ("".equals(copyright))
					return "";
			
				String version;
				String updateVersion = pkg.getProperty(".updateVersion");
				if ("".equals(updateVersion))
					// no update installed
					version = pkg.getProperty(".version");
				else {
					// update installed
					if (pkg.getProperty(".updateName").endsWith(" update"))
						version = pkg.getProperty(".version") + " update " + updateVersion;
					else
						version = updateVersion;	// avoid duplication
				}
				// return name, version and copyright text
				return pkg.getProperty(".name") + " " + version + ", " + copyright;
			}
		}
	}
	
	/**
	 * Perform basic package check, including product, platform, required and conflicting packages.
	 */
	public void checkPackage(String name,
			String requiredStr, String conflictStr)
			throws RuntimeActionException
	{
		checkPackage(name, requiredStr, conflictStr, "");
	}

	/**
	 * Perform basic package check, including product, platform, required and conflicting packages.
	 * @param replacedPackageName comma-separated list of packages to be removed
	 */
	public void checkPackage(String name,
			String requiredStr, String conflictStr, String replacedPackageName)
			throws RuntimeActionException
	{
		// get package version
		String pkgVersion = getPackageVersion(name);
		if (pkgVersion == null)
			throw new RuntimeActionException(RuntimeActionException.PACKAGE_NAME_ERROR);
		
		// parse required package strings
		ArrayList<String> requiredExcPkg = new ArrayList<String>();
		String requiredPlatform = "", requiredProduct = "";
		for (int p = 0, q; p < requiredStr.length(); p = q + 1) {
			q = requiredStr.indexOf(',', p);
			if (q == -1)
				q = requiredStr.length();
			String pkgName = requiredStr.substring(p, q).trim();
			if ("".equals(pkgName))
				continue;
			if (pkgName.startsWith(".platform."))
				requiredPlatform = pkgName.substring(10).trim();
			else if (pkgName.startsWith(".product."))
				requiredProduct = pkgName.substring(9).trim();
			else
				requiredExcPkg.add(pkgName);
		}
		
		// check required product and platform
		
		checkRequiredPlatform(name, requiredPlatform);
		
		checkRequiredProduct(name, requiredProduct);
		
		// parse conflict strings
		ArrayList<String> conflictExcPkg = new ArrayList<String>();
		String conflictPlatform = "", conflictProduct = "";
		for (int p = 0, q; p < conflictStr.length(); p = q + 1) {
			q = conflictStr.indexOf(',', p);
			if (q == -1)
				q = conflictStr.length();
			String pkgName = conflictStr.substring(p, q).trim();
			if ("".equals(pkgName))
				continue;
			if (pkgName.startsWith(".platform."))
				conflictPlatform = pkgName.substring(10).trim();
			else if (pkgName.startsWith(".product."))
				conflictProduct = pkgName.substring(9).trim();
			else
				conflictExcPkg.add(pkgName);
		}
		
		// check conflicting product and platform
		
		checkConflictPlatform(name, conflictPlatform);
		
		checkConflictProduct(name, conflictProduct);
		
		// parse replaced package strings
		ArrayList<String> replacedExcPkg = new ArrayList<String>();
		for (int p = 0, q; p < replacedPackageName.length(); p = q + 1) {
			q = replacedPackageName.indexOf(',', p);
			if (q == -1)
				q = replacedPackageName.length();
			String pkgName = replacedPackageName.substring(p, q).trim();
			if ("".equals(pkgName))
				continue;
			replacedExcPkg.add(pkgName);
		}

		synchronized(packageListLock) {

			PackageInfo pkg = getPackageInfo(name);
			if (pkg != null && pkg.getStatus() != PackageStatus.REMOVED)
				// don't allow existing name (original or installed extension)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_ALREADY_INSTALLED, new Object[] { name });
			
			// check required packages
			boolean requiredOK;
			for (int i = 0; i < requiredExcPkg.size(); i++) {
				String reqPkgName = requiredExcPkg.get(i);
				// search package list for required package, which should match and
				// be ACTIVE or INSTALLED
				requiredOK = false;
				for (int j = 0; j < packageList.size(); j++) {
					pkg = getPackageInfo(j);
					if ((pkg.getStatus() == PackageStatus.ACTIVE ||
							pkg.getStatus() == PackageStatus.INSTALLED) &&
							comparePackages(pkg.getName(), reqPkgName)) {
						requiredOK = true;
						break;
					}
				}
				// the package itself may satisfy the requirement
				if (!requiredOK && comparePackages(name, reqPkgName))
					requiredOK = true;
				if (!requiredOK) {
					throw new RuntimeActionException(RuntimeActionException.PACKAGE_REQUIRES_ERROR, new Object[] { name, reqPkgName });
				}
			}
			
			// check conflict packages
			boolean conflictOK;
			for (int i = 0; i < conflictExcPkg.size(); i++) {
				String conPkgName = conflictExcPkg.get(i);
				for (int j = 0; j < packageList.size(); j++) {
					pkg = getPackageInfo(j);
					if (pkg.getStatus() == PackageStatus.REMOVED)
						continue;
					String pkgName = pkg.getName();
					if (!comparePackages(pkgName, conPkgName))
						continue;
					// pkg matches conPkgName : found package which conflicts with name
					conflictOK = false;
					// see if ok as pkgName is being replaced
					for (int k = 0; k < replacedExcPkg.size(); k++) {
						if (comparePackages(pkgName, replacedExcPkg.get(k))) {
							conflictOK = true;
							break;
						}
					}
					if (!conflictOK)
						throw new RuntimeActionException(RuntimeActionException.PACKAGE_CONFLICT_ERROR, new Object[] { name, pkgName });
				}
			}

			// check against packages that name conflicts with
			for (int i = 0; i < packageList.size(); i++) {
				pkg = getPackageInfo(i);
				if (pkg.getStatus() == PackageStatus.REMOVED)
					continue;
				String pkgName = pkg.getName();
				ArrayList<String> pkgConList = pkg.getConflicts();
				String pkgConPkg;
				for (int j = 0; j < pkgConList.size(); j++) {
					pkgConPkg = pkgConList.get(j);
					if (!comparePackages(name, pkgConPkg))
						continue;
					// name matches pkgConPkg : found package which name conflicts with
					conflictOK = false;
					// see if ok as pkgName is being replaced
					for (int k = 0; k < replacedExcPkg.size(); k++) {
						if (comparePackages(pkgName, replacedExcPkg.get(k))) {
							conflictOK = true;
							break;
						}
					}
					if (!conflictOK)
						throw new RuntimeActionException(RuntimeActionException.PACKAGE_CONFLICT_ERROR, new Object[] { pkgName, name });
				}
			}
			
			// check newer original versions of package don't already exist
			String pkgKey = getPackageKey(name);
			for (int i = 0; i < packageList.size(); i++) {
				pkg = packageList.get(i);
				String pkgName = pkg.getName();
				String key = getPackageKey(pkgName);
				if (pkgKey.equals(key) && pkg.isOriginal() &&
						compareVersion(getPackageVersion(pkgName), pkgVersion) > 0) {
					// don't allow installation of earlier version
					throw new RuntimeActionException(RuntimeActionException.PACKAGE_LATER_PREINSTALLED, new Object[] { name });
				}
			}
			
		}	// end synchronized
	}
	
	// Compare package names, which are fully specified.
	// Specification may have a comparator indicator.
	private boolean comparePackages(String packageName, String specification)
			throws RuntimeActionException
	{
		String comparator, specName;
		if (specification.startsWith("{lt}") || specification.startsWith("{le}") ||
				specification.startsWith("{eq}") || specification.startsWith("{ge}") ||
				specification.startsWith("{gt}")) {
			comparator = specification.substring(0, 4);
			specName = specification.substring(4);
		}
		else {
			// default is equality
			comparator = "{eq}";
			specName = specification;
		}
		// split specName into key and version
		String spKey = getPackageKey(specName);
		getPackageVersion(specName);
		return getPackageKey(packageName).equals(spKey) &&
			comparePackageVersion(getPackageVersion(packageName),
					getPackageVersion(specName), comparator);	// compare versions
	}
	
	/**
	 * Check the supplied package for incompatible license type.
	 */
	public void checkPackageLicenseType(String pkgName, String licenseTypeConflictStr)
			throws RuntimeActionException
	{
		log.debug("checkPackageLicenseType: packageName=" + pkgName
				+ " licenseTypeConflict=" + licenseTypeConflictStr);
		
		// ignore for LogPipe
		if ("true".equals(getProperty(null, "logPipe")))
			return;
		
		String licenseTypeStr = getLicenseType();
		
		for (int p = 0, q; p < licenseTypeConflictStr.length(); p = q + 1) {
			
			q = licenseTypeConflictStr.indexOf(',', p);
			if (q == -1)
				q = licenseTypeConflictStr.length();
			String licTypeStr = licenseTypeConflictStr.substring(p, q).trim();
			if ("".equals(licTypeStr))
				continue;
			if (licTypeStr.equals(licenseTypeStr))
				throw new RuntimeActionException(855, new Object[] { pkgName, licenseTypeStr });
		}
	}
	
	private String getLicenseType()
	{
		String licenseTypeStr;
		String ltc = getProperty(null, "#ltc");
		if (ltc != null)
			licenseTypeStr = licenseTypeToString(ltc);
		else {
			licenseTypeStr = getProperty(null, "licenseType");
			if (licenseTypeStr == null)
				licenseTypeStr = "starter";
		}
		return licenseTypeStr;
	}
	
	private String licenseTypeToString(String ltc)
	{
		if ("1".equals(ltc))
			return "starter";
		else if ("2".equals(ltc))
			return "trial";
		else if ("3".equals(ltc))
			return "full";
		else
			return "unknown";
	}
	
	private void setStarterLicense()
	{
		log.debug("setting license type to starter");
		setProperty(null, "#ltc", "1");
		saveProperty(null, "licenseType", "starter");
	}
	
	/**
	 * Check package updates expiry date for full licence.
	 */
	private void checkPackageUpdatesExpiry(String pkgName, String pkgDatePropStr)
			throws RuntimeActionException
	{
		log.debug("checkPackageUpdatesExpiry: packageName=" + pkgName
				+ " packageDate=" + pkgDatePropStr);
		
		// ignore for LogPipe
		if ("true".equals(getProperty(null, "logPipe")))
			return;
		
		// ignore trial or starter license
		String licTypeStr = getLicenseType();
		if (!"full".equals(licTypeStr))
			return;
	
		String myExpiryStr = getProperty(null, "#udx");
		if (myExpiryStr == null)
			myExpiryStr = getProperty(null, "updatesExpiry");
		// treat missing or zero value as no expiry constraint
		if (myExpiryStr == null || "".equals(myExpiryStr) || "0".equals(myExpiryStr))
			return;
		log.debug("checkPackageUpdatesExpiry: packageDate=" + pkgDatePropStr
				+ " updatesExpiry=" + myExpiryStr);
		
		// if provided package date is > expiry date then reject
		if (pkgDatePropStr.compareTo(myExpiryStr) > 0)
			throw new RuntimeActionException(857, new Object[] { "LansaLor updates",
					formatDate(myExpiryStr) });
	}
	
	/**
	 * Check MinimStreamer license expiry date.
	 * Called when creating MinimStreamer from properties and when installing a
	 * MinimStreamer package.
	 */
	private void checkStreamerLicenseExpiry(String pkgName)
			throws RuntimeActionException
	{
		log.debug("checkStreamerLicenseExpiry: packageName=" + pkgName);
		
		// ignore for LogPipe
		if ("true".equals(getProperty(null, "logPipe")))
			return;
		
		// check updates expiry date
		
		String updatesExpiryStr = getProperty(null, "#udx");
		
		// treat missing or zero value as no constraint
		if (updatesExpiryStr == null)
			updatesExpiryStr = getProperty(null, "updatesExpiry");
		if (updatesExpiryStr == null || "".equals(updatesExpiryStr) || "0".equals(updatesExpiryStr))
			return;
		log.debug("checkStreamerLicenseExpiry: updatesExpiry=" + updatesExpiryStr);
		
		// only check streamers
		if (!pkgName.startsWith("minimstreamer"))
			return;
		
		// get later of network and system time
		long now;
		long netMillis = netMillis();
		long mdt = System.currentTimeMillis();
		if (netMillis <= mdt)						// network time missing or before machine time
			now = mdt;
		else
			now = netMillis;
		
		// create date string from time with format yyyyMMdd
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");		// TimeZone.getDefault
		String startDateStr = df.format(new Date(now));
		
		// if current date is > expiry date then reject
		if (startDateStr.compareTo(updatesExpiryStr) > 0)
			throw new RuntimeActionException(857, new Object[] { "MinimStreamer",
					formatDate(updatesExpiryStr) });
	}
	
	private String formatDate(String dateStr)
	{
		return dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" +
				dateStr.substring(6);
	}
	
	// Check required platform for a package
	private void checkRequiredPlatform(String pkgName, String reqPfs)
			throws RuntimeActionException
	{
		log.debug("checkRequiredPlatform: packageName=" + pkgName + " platform=" + platform
				+ " platforms=" + reqPfs);
		
		// ignore empty required specs
		if ("".equals(reqPfs))
			return;
		
		// check against current platform
		if (platform != null) {
			ArrayList<String> pfList = parseValueList(reqPfs, '|');
			for (int i = 0; i < pfList.size(); i++) {
				String pf = pfList.get(i);
				if (isPlatformCompatible(platform, pf))
					return;
			}
		}
		
		throw new RuntimeActionException(RuntimeActionException.PACKAGE_PLATFORM_CONFLICT, new Object[] { pkgName });
	}
	
	// Check required product for a package
	private void checkRequiredProduct(String pkgName, String reqPts)
			throws RuntimeActionException
	{
		log.debug("checkRequiredProduct: packageName=" + pkgName + " product=" + product
				+ " products=" + reqPts);
		
		// ignore empty required specs
		if ("".equals(reqPts))
			return;
		
		if (product != null) {
			ArrayList<String> ptList = parseValueList(reqPts, '|');
			for (int i = 0; i < ptList.size(); i++) {
				String pt = ptList.get(i);
				if (product.equals(pt))
					return;
			}
		}
		
		throw new RuntimeActionException(854, new Object[] { pkgName });
	}
	
	// Check conflict platform for a package
	private void checkConflictPlatform(String pkgName, String conPfs)
			throws RuntimeActionException
	{
		log.debug("checkConflictPlatform: packageName=" + pkgName + " platform=" + platform
				+ " platforms=" + conPfs);
		
		// check against current platform
		if (platform != null) {
			ArrayList<String> pfList = parseValueList(conPfs, '|');
			for (int i = 0; i < pfList.size(); i++) {
				String pf = pfList.get(i);
				if (isPlatformCompatible(platform, pf))
					throw new RuntimeActionException(RuntimeActionException.PACKAGE_PLATFORM_CONFLICT, new Object[] { pkgName });
			}
		}
	}
	
	// Check conflict product for a package
	private void checkConflictProduct(String pkgName, String conPts)
			throws RuntimeActionException
	{
		log.debug("checkConflictProduct: packageName=" + pkgName + " product=" + product
				+ " products=" + conPts);
		
		if (product != null) {
			ArrayList<String> ptList = parseValueList(conPts, '|');
			for (int i = 0; i < ptList.size(); i++) {
				String pt = ptList.get(i);
				if (product.equals(pt))
					throw new RuntimeActionException(854, new Object[] { pkgName });
			}
		}
	}

	/**
	 * Install a remote package (package itself and any modules).
	 */
	public void installPackage(String name, String packageURLStr, String moduleURLStr)
			throws RuntimeActionException
	{
		installPackage(name, packageURLStr, moduleURLStr, null);
	}
	
	/**
	 * Install a remote package (package itself and any modules).
	 */
	public void installPackage(String name, String packageURLStr, String moduleURLStr,
			String replacedPackageName) throws RuntimeActionException
	{
		log.debug("installPackage: installing package " + name);
		
		if (libExtDir == null)
			throw new RuntimeActionException(RuntimeActionException.LIBEXT_NOT_AVAILABLE);

		// check package hasn't already been added

		synchronized(packageListLock) {
			PackageInfo pkg = getPackageInfo(name);
			if (pkg != null && pkg.getStatus() != PackageStatus.REMOVED)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_ALREADY_INSTALLED, new Object[] { name });
		}
		
		// get package from URL and save in libext directory
		
		File packageFile;
		Properties packageProps;
		
		String urlStr = packageURLStr + name + ".jmpkg";
		log.debug("installPackage: downloading package from URL (unencoded) " + urlStr);
		
		packageFile = downloadFile(urlStr, name + ".jmpkg", name);
		log.debug("installPackage: downloaded package file " + packageFile);
		
		// get properties from package file
		
		packageProps = getPackageProperties(packageFile, name);
		
		// get required module names
		
		ArrayList<String> modNames = getPackageModules(packageProps);
		
		if (modNames.size() == 0) {
			log.debug("installPackage: no modules in package " + name);
			throw new RuntimeActionException(RuntimeActionException.PACKAGE_NO_MODULES);
		}

		// check license type

		checkPackageLicenseType(name, packageProps.getProperty(".licenseTypeConflict", ""));

		// perform some basic checks with required and conflicting packages

		String requiredStr = mergeProductPropValue(packageProps, ".requires");
		String conflictStr = mergeProductPropValue(packageProps, ".conflict");
		String removeStr = mergeProductPropValue(packageProps, ".remove");
		
		checkPackage(name, requiredStr, conflictStr, removeStr);
		
		// check package date, updates expiry and streamer license expiry
		
		String pkgDatePropStr = packageProps.getProperty(".packageDate", "");
		if (pkgDatePropStr.length() != 0 && pkgDatePropStr.length() != 8) {
			throw new RuntimeActionException(858, new Object[] { pkgDatePropStr });
		}
		checkPackageUpdatesExpiry(name, pkgDatePropStr);
		if (name.startsWith("minimstreamer")) {		// MinimStreamer
			checkStreamerLicenseExpiry(name);
		}
		
		// get package key and remove versions of any existing packages
		// before creating new package list entry

		String pkgKey = getPackageKey(name);
		log.debug("installPackage: packageKey=" + pkgKey);
		PackageInfo pkg = null;
		ArrayList<ModuleInfo> addedModInfoList = new ArrayList<ModuleInfo>();	// track list additions
		synchronized(packageListLock) {
			try {
				for (int i = 0; i < packageList.size(); i++) {
					PackageInfo pk = getPackageInfo(i);
					if (pk.getStatus() == PackageStatus.REMOVED)
						continue;
					String pkgName = pk.getName();
					log.debug("installPackage: pkgName=" + pkgName);
					// don't allow existing name (original or installed extension)
					if (pkgName.equals(name))
						throw new RuntimeActionException(RuntimeActionException.PACKAGE_ALREADY_INSTALLED, new Object[] { name });
					// don't allow another installed version of the package unless it is being replaced
					String key = getPackageKey(pkgName);
					log.debug("installPackage: pkgKey=" + key);
					if (key.equals(pkgKey) && !pk.isOriginal() &&
							!pkgName.equals(replacedPackageName))
						throw new RuntimeActionException(RuntimeActionException.PACKAGE_REMOVAL_REQUIRED, new Object[] { pkgName });
					// remove any installed packages matching removal spec
					for (int p = 0, q; p < removeStr.length(); p = q + 1) {
						q = removeStr.indexOf(',', p);
						if (q == -1)
							q = removeStr.length();
						String pkgPattern = removeStr.substring(p, q).trim();
						if (!"".equals(pkgPattern) &&
								comparePackages(pkgName, pkgPattern)) {
							log.debug("installPackage: removing package " + pkgName);
							// remove package
							doRemovePackage(pkgName, false);
							// an installed package is taken out of the list, so keep the index in step
							if (!packageList.contains(pk))
								i--;
							break;
						}
					}
				}
				
				// create new package list entry
				
				log.debug("installPackage: creating new PackageInfo for package " + name);
				pkg = new PackageInfo(name, packageProps, false, PackageStatus.INSTALLING);
				packageList.add(pkg);
				Collections.sort(packageList);

			} catch (RuntimeActionException e) {

				// delete package file and rethrow exception

				log.debug("installPackage: deleting package file " + packageFile);
				if (!packageFile.delete()) {
					log.debug("installPackage: unable to delete package file " +
						packageFile);
					if (pkg != null)
						pkg.setStatus(PackageStatus.ERROR);
				}

				throw e;
			}
			
			// get ModuleInfo objects for all modules already present in the module list,
			// remove corresponding names from list and add new instances for others

			synchronized(moduleListLock) {
				
				try {
					for (int i = 0; i < modNames.size(); ) {
						
						ModuleInfo mod;
						String modFileName = getModuleFileName(modNames.get(i));
						
						// get module from list, adding to list if not present
						// ignore REMOVED instances; a new instance is added
						
						mod = getModuleInfo(modFileName);
						
						if (mod != null && mod.getStatus() != ModuleStatus.REMOVED) {
							// already present : remove from modNames, keeping the index unchanged
							modNames.remove(i--);
						} else {
							log.debug("installPackage: creating new ModuleInfo for module " +
								modFileName);
							// create a new instance with status INSTALLING
							mod = new ModuleInfo(modFileName, false, ModuleStatus.INSTALLING);
							moduleList.add(0, mod);
							// indicate added
							addedModInfoList.add(mod);
						}
						
						// add module to package already added to package list
						
						synchronized (pkg) {
							pkg.addModuleInfo(mod);
							i++;
						}
					}
					Collections.sort(moduleList);
					
				} catch (RuntimeActionException e) {
					// remove any added modules and package from list and rethrow
					for (int i = 0; i < addedModInfoList.size(); i++)
						moduleList.remove(addedModInfoList.get(i));
					packageList.remove(pkg);
					throw e;
				}
			}
		}

		File newPackageFile = new File(libExtDir, name + ".jmpkg.jmnew");
		
		try {			
		
			// get modules from URL and save in libext directory

			ArrayList<File> moduleFiles = new ArrayList<File>();
			for (int i = 0; i < modNames.size(); i++) {
				String modFileName = getModuleFileName(modNames.get(i));
				// modify .dir extension to platform-specific archive file
				if (modFileName.endsWith(".dir"))
					modFileName += isWindows() ? ".zip" : ".tar.gz";
				urlStr = moduleURLStr + modFileName;
				log.debug("installPackage: downloading module from URL (unencoded) " + urlStr);
				File moduleFile = downloadFile(urlStr, modFileName, name);
				log.debug("installPackage: downloaded module file " + moduleFile);
				moduleFiles.add(moduleFile);
			}

			// rename the downloaded package and module files

			synchronized(pkg) {
				
				// rename package file
				
				log.debug("installPackage: renaming package file " + packageFile);
				if (!packageFile.renameTo(newPackageFile)) {
					log.debug("installPackage: unable to rename package file " + packageFile);
					pkg.setStatus(PackageStatus.ERROR);
					throw new RuntimeActionException(RuntimeActionException.PACKAGE_RENAME_ERROR);
				}
				
				// rename/extract module files
				
				synchronized(moduleListLock) {
					ModuleInfo mod;
					for (int i = 0; i < modNames.size(); i++) {
						
						// get module info and rename
						
						String modName = getModuleFileName(modNames.get(i));
						mod = getModuleInfo(modName);
						synchronized(mod) {
							
							File moduleFile = moduleFiles.get(i);
							File newModuleFile;
							String stagePath = modName + ".jmnew";
							
							// if module is a .dir then extract files from archive

							if (modName.endsWith(".dir")) {
								if (isWindows()) {
									// archive is in .zip format
									if (!extractZipFile(moduleFile, stagePath, modName)) {
										mod.setStatus(ModuleStatus.ERROR);
										throw new RuntimeActionException(RuntimeActionException.MODULE_EXTRACT_ERROR, new Object[] { modName });
									}
								} else {
									// archive is in .tar.gz format
									if (!extractTarFile(moduleFile, stagePath, modName)) {
										mod.setStatus(ModuleStatus.ERROR);
										throw new RuntimeActionException(RuntimeActionException.MODULE_EXTRACT_ERROR, new Object[] { modName });
									}
								}
								// delete archive file
								if (!moduleFile.delete()) {
									log.warning("Error deleting module archive file " + moduleFile);
									mod.setStatus(ModuleStatus.ERROR);
									throw new RuntimeActionException(RuntimeActionException.MODULE_EXTRACT_ERROR, new Object[] { modName });
								}
							}
							else {
							
								// just rename non-archive module file

								newModuleFile = new File(libExtDir, stagePath);
								
								log.debug("installPackage: renaming module file " + moduleFile);
								if (!moduleFile.renameTo(newModuleFile)) {
									log.debug("installPackage: unable to rename module file " +
										moduleFile);
									mod.setStatus(ModuleStatus.ERROR);
									throw new RuntimeActionException(RuntimeActionException.MODULE_RENAME_ERROR);
								}
							}
								
							mod.setStatus(ModuleStatus.INSTALLED);
						}
					}
				}
				
				pkg.setStatus(PackageStatus.INSTALLED);
			}

			// if package being replaced then remove it

			if (replacedPackageName != null) {
				String replPkgKey = getPackageKey(replacedPackageName);
				String packageVersion = getPackageVersion(name);
				String replPkgVersion = getPackageVersion(replacedPackageName);
				boolean replaces = pkgKey.equals(replPkgKey) && packageVersion != null &&
						replPkgVersion != null && compareVersion(packageVersion, replPkgVersion) < 0;
				doRemovePackage(replacedPackageName, replaces);
			}
			
			// delete corresponding entry in update disabled list if present
			
			removeUpdateDisabled(name);
			
		} catch (RuntimeActionException e) {
			
			// remove incomplete new files for package and any modules
			
			synchronized(packageListLock) {
				synchronized(pkg) {
					
					if (pkg.getStatus() == PackageStatus.INSTALLING) {
						// package not yet installed, so clean up
						if (newPackageFile.isFile()) {
							log.debug("installPackage: deleting package file " + newPackageFile);
							if (!newPackageFile.delete()) {
								log.debug("installPackage: unable to delete package file " +
									newPackageFile);
								pkg.setStatus(PackageStatus.ERROR);
								throw e;
							}
						}
						if (packageFile.isFile()) {
							log.debug("installPackage: deleting package file " + packageFile);
							if (!packageFile.delete()) {
								log.debug("installPackage: unable to delete package file " +
									packageFile);
								pkg.setStatus(PackageStatus.ERROR);
								throw e;
							}
						}
						
						packageList.remove(pkg);
					}
				}
				
				synchronized(moduleListLock) {
					
					for (int i = 0; i < addedModInfoList.size(); i++) {
						ModuleInfo mod = addedModInfoList.get(i);
						
						if (isModuleNeeded(mod))
							continue;
						
						String modName = mod.getName();
						boolean error = false;
						
						if (modName.endsWith(".dir")) {
							// clean directories
							error |= deleteModuleDir(modName + ".jmnew");
							if (mod.getStatus() == ModuleStatus.INSTALLING) {
								if (isWindows()) {
									// delete temporary archive if present
									error |= deleteModuleFile(modName + ".zip.jmnew.jmtemp");
								}
								else {
									// delete staging directory if present
									error |= deleteModuleDir(modName + ".jmnew.jmtemp");
									// delete temporary archive if present
									error |= deleteModuleFile(modName + ".tar.gz.jmnew.jmtemp");
								}
							}
						}
						else {
							if (mod.getStatus() == ModuleStatus.INSTALLING) {
								// delete temporary module file
								error |= deleteModuleFile(modName + ".jmnew.jmtemp");
							}
							else if (mod.getStatus() == ModuleStatus.INSTALLED) {
								// delete module file
								error |= deleteModuleFile(modName + ".jmnew");
							}
						}
						
						if (error)
							mod.setStatus(ModuleStatus.ERROR);
						else
							moduleList.remove(mod);
					}
				}
			}

			throw e;
		}
		
		// update latest package date property
		
		if (!"".equals(pkgDatePropStr)) {
			synchronized (this) {
				String pkgDateStr = props.getProperty(".#pkd");
				if (pkgDateStr == null || pkgDatePropStr.compareTo(pkgDateStr) > 0) {
					props.setProperty(".#pkd", pkgDatePropStr);
					props.setProperty(".#dpk", name);
				}
			}
		}
	}
	
	// Merge common and product-specific property values.
	private String mergeProductPropValue(Properties packageProps, String propName)
	{
		String commPropValue = packageProps.getProperty(propName, "").trim();
		if (product != null) {
			String fullPropName = propName + "." + product;
			String prodPropValue = packageProps.getProperty(fullPropName, "").trim();
			if (!"".equals(prodPropValue)) {
				if (!"".equals(commPropValue))
					return commPropValue + ", " + prodPropValue;
				else
					return prodPropValue;
			}
		}
		return commPropValue;
	}

	// Merge common and product-specific property values.
	private String mergePropValue(PackageInfo pkgInfo, String propName)
	{
		String commPropValue = pkgInfo.getProperty(propName);
		if (product != null) {
			String fullPropName = propName + "." + product;
			String prodPropValue = pkgInfo.getProperty(fullPropName);
			if (!"".equals(prodPropValue)) {
				if (!"".equals(commPropValue))
					return commPropValue + ", " + prodPropValue;
				else
					return prodPropValue;
			}
		}
		return commPropValue;
	}

	// returns true if the file exists and could not be deleted
	private boolean deleteModuleFile(String fileName)
	{
		File file = new File(libExtDir, fileName);
		if (file.isFile()) {
			log.debug("installPackage: deleting module file " + file);
			if (!file.delete()) {
				log.debug("installPackage: unable to delete module file " + file);
				return true;
			}
		}
		return false;
	}
	
	// returns true if the directory exists and could not be deleted
	private boolean deleteModuleDir(String dirName)
	{
		File dir = new File(libExtDir, dirName);
		if (dir.isDirectory()) {
			log.debug("installPackage: deleting module archive directory " + dir);
			if (!deleteDir(dir)) {
				log.debug("installPackage: unable to delete module archive directory " + dir);
				return true;
			}
		}
		return false;
	}
	
	// remove directory and all its sub-directories
	private boolean deleteDir(File dir)
	{
		File[] list = dir.listFiles();
		for (File file: list) {
			if (file.isFile()) {
				if (!file.delete()) {
					log.warning("Unable to delete file " + file.getAbsolutePath());
					return false;
				}
			}
			else if (file.isDirectory()) {
				if (!deleteDir(file))
					return false;
			}
			else {
				log.warning("Unexpected file type " + file.getAbsolutePath());
				return false;
			}
		}
		if (!dir.delete()) {
			log.warning("Unable to delete directory " + dir.getAbsolutePath());
			return false;
		}
		return true;
	}
	
	private boolean extractZipFile(File archiveFile, String filePath, String modName)
	{
		log.debug("extracting files from archive " + archiveFile + "/" + modName +
					" into directory " + filePath);
		
		byte buffer[] = new byte[BUFSIZE];
		OutputStream os = null;
		InputStream is = null;
		boolean complete = false;
		
		try {
			
			// open archive file
			
			try {
				
				is = new BufferedInputStream(new FileInputStream(archiveFile));
				is = new ZipInputStream(is);
				
			} catch (IOException e) {
				
				log.warning("Error opening archive file " + archiveFile);
				return false;
			}
			
			// read archive entries
			
			ZipEntry zipEntry;
			
			for (;;) {

				// get archive entry
				
				try {
					zipEntry = ((ZipInputStream)is).getNextEntry();
				} catch (IOException e) {
					log.warning("Error reading archive entry in file " + archiveFile);
					return false;
				}
				if (zipEntry == null)
					break;
				String zipPath = zipEntry.getName();
				// only extract entries within the module directory
				int p = zipPath.indexOf('/');
				if (p <= 0 || !modName.equals(zipPath.substring(0, p)))
					continue;
				
				// get corresponding output file and create directories as necessary
				
				File outFile = new File(libExtDir, filePath + zipPath.substring(p));
				
				// reject entries that would be written outside the target directory
				try {
					String basePath = new File(libExtDir, filePath).getCanonicalPath();
					String outPath = outFile.getCanonicalPath();
					if (!outPath.equals(basePath) && !outPath.startsWith(basePath + File.separator)) {
						log.warning("Invalid archive entry " + zipPath + " in file " + archiveFile);
						return false;
					}
				} catch (IOException e) {
					log.warning("Invalid archive entry " + zipPath + " in file " + archiveFile);
					return false;
				}
				
				boolean isDir = zipEntry.isDirectory();
				File dir;
				if (isDir)
					dir = outFile;
				else
					dir = outFile.getParentFile();
				if (!dir.isDirectory()) {
					// create missing parent directories
					if (!dir.mkdirs()) {
						log.warning("Error creating directory " + dir.getAbsolutePath());
						return false;
					}
					if (isDir) {
						// set last modified time or os setting will be used
						long time = zipEntry.getTime();
						if (time > 0)
							dir.setLastModified(time);
					}
				}

				// write entry contents to file
				
				if (!isDir) {
					
					// open file to write to
					
					try {
						os = new BufferedOutputStream(new FileOutputStream(outFile));

					} catch (IOException e) {
						
						log.warning("Error opening output file " + outFile);
						return false;
					}
					
					// loop until no more data; error is set when reading fails
					int r;
					boolean error = false;
					
					try {
						for (;;) {
							try {
								r = is.read(buffer, 0, buffer.length);
							} catch (IOException e) {
								error = true;
								throw e;
							}
							if (r == -1) {
								break;
							}
							os.write(buffer, 0, r);
						}
						
					} catch (IOException e) {
						
						if (error)
							log.warning("Error reading data in archive file " + archiveFile);
						else
							log.warning("Error writing output file " + outFile);
						return false;

					} finally {
						
						// close output file
						
						try {
							os.close();
						} catch (IOException e) {
							log.warning("Error closing output file " + outFile);
							return false;
						}
					}
					
					// set last modified time or os setting will be used

					long time = zipEntry.getTime();
					if (time > 0)
						outFile.setLastModified(time);
				}
				
			}	// end for - archive zip entries
			
			complete = true;
			
		} finally {
			
			// close archive file
			
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				log.warning("Error closing archive file " + archiveFile);
				return false;
			}
		}
		
		return complete;
	}
	
	private boolean extractTarFile(File archiveFile, String filePath, String modName)
	{
		// create temporary staging directory

		log.debug("creating temporary directory " + filePath + ".jmtemp");
		String tempDirPath = filePath + ".jmtemp";
		File tempDir = new File(libExtDir, tempDirPath);
		
		if (!tempDir.mkdir()) {
			log.warning("Error creating temporary directory " + tempDirPath);
			return false;
		}
		
		// extract files from archive file into temporary directory
		
		log.debug("extracting files from archive " + archiveFile +
					" into directory " + tempDirPath);
		int result = runCommand(new String[] { "tar", "xf", archiveFile.getPath(), "-C",
										tempDir.getPath() });
		if (result != 0) {
			log.warning("Error extracting files from archive " + archiveFile +
					" into directory " + tempDirPath);
			return false;
		}
		
		// rename module directory within temporary directory
		
		log.debug("renaming directory " + tempDirPath + "/" + modName + " to " + filePath);
		File srcDir = new File(tempDir, modName);
		File tgtDir = new File(libExtDir, filePath);
		boolean renameResult = srcDir.renameTo(tgtDir);
		if (!renameResult) {
			log.warning("Error renaming directory " + tempDirPath + "/" + modName +
						" to " + filePath);
			return false;
		}
		
		// delete temporary directory
		
		log.debug("deleting temporary directory " + tempDirPath);
		if (!deleteDir(tempDir)) {
			log.warning("Error deleting temporary directory " + tempDirPath);
			return false;
		}
		
		return true;
	}
	
	private int runCommand(String[] command)
	{
		int result = -1;
		try {
			// run command
			Process p = Runtime.getRuntime().exec(command);
			// get error stream
			log.debug("creating error stream reader");
			BufferedReader rdr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			log.debug("reading error stream");
			String err;
			while ((err = rdr.readLine()) != null) {
				log.debug("error stream: " + err);
			}
			try {
				result = p.waitFor();
			} catch (InterruptedException e) {
				// restore interrupted state
				Thread.currentThread().interrupt();
			}
			log.debug("process ended: result=" + result);
			log.debug("closing stream reader");
			try { rdr.close(); } catch (IOException e) { }
		} catch (IOException e) {
		}
		return result;
	}
	
	/**
	 * Remove a package, changing all associated modules to REMOVED status.
	 * If specified package is original, an exception is thrown.
	 */
	public void removePackage(String packageName) throws RuntimeActionException
	{
		doRemovePackage(packageName, true);
	}
	
	private void doRemovePackage(String packageName, boolean addToUpdateDisabled)
		throws RuntimeActionException
	{
		if (libExtDir == null)
			throw new RuntimeActionException(RuntimeActionException.LIBEXT_NOT_AVAILABLE);
		
		PackageInfo pkg;

		// check package exists in package list
		// cannot remove an original package
		
		synchronized(packageListLock) {
			
			pkg = getPackageInfo(packageName);
			if (pkg == null)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_FOUND);
			PackageStatus status = pkg.getStatus();
			
			if (pkg.isOriginal() || status == PackageStatus.INSTALLING)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_REMOVABLE);

			// check that package is not already REMOVED
			
			if (status == PackageStatus.REMOVED)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_ALREADY_REMOVED);
			
			if (status == PackageStatus.INSTALLED)
				removeInstalledPackage(pkg);
			else if (status == PackageStatus.ACTIVE || status == PackageStatus.INACTIVE)
				removeInitialPackage(pkg, addToUpdateDisabled);
			else
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
		}
	}

	/**
	 * Undo package removal or installation.
	 */
	public void undoPackage(String packageName) throws RuntimeActionException
	{
		if (libExtDir == null)
			throw new RuntimeActionException(RuntimeActionException.LIBEXT_NOT_AVAILABLE);
		
		PackageInfo pkg;
		
		// check package exists in package list

		synchronized(packageListLock) {
			
			pkg = getPackageInfo(packageName);
			if (pkg == null)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_FOUND);
			PackageStatus status = pkg.getStatus();
			
			if (status == PackageStatus.REMOVED) {
				// perform basic package checks
				checkPackage(packageName, 
						mergePropValue(pkg, ".requires"),
						mergePropValue(pkg, ".conflict"));
				undoRemovedPackage(pkg);
			} else
			// check that package is still INSTALLED
			if (status == PackageStatus.INSTALLED) {
				removeInstalledPackage(pkg);
			} else
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_UNDOABLE);
		}
	}
	
	/**
	 * Set the disabled flag of the specified package.
	 */
	public void disablePackage(String packageName) throws RuntimeActionException
	{
		PackageInfo pkgInfo;
		
		synchronized (packageListLock) {
			pkgInfo = getPackageInfo(packageName);
			if (pkgInfo == null)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_FOUND);
			pkgInfo.setDisabled(true);
		}
	}
	
	/**
	 * Clear the disabled flag of the specified package.
	 */
	public void enablePackage(String packageName) throws RuntimeActionException
	{
		PackageInfo pkgInfo;
		
		synchronized (packageListLock) {
			pkgInfo = getPackageInfo(packageName);
			if (pkgInfo == null)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_FOUND);
			pkgInfo.setDisabled(false);
		}
	}
	
	/**
	 * Check whether update for a specified package is disabled.
	 * The updateDisabled property holds package names which are tested for equality
	 * with the supplied package name.
	 *   This method also removes any updateDisabled entries with the same package key
	 * but an earlier version.
	 */
	public boolean isUpdateDisabled(String packageName)
	{
		synchronized (packageListLock) {
			boolean disabled = false;
			ArrayList<String> installDisable = readUpdateDisabled();
			boolean updateRead = false;
			for (int i = 0; i < installDisable.size(); i++) {
				String pkgName = installDisable.get(i);
				if (packageName.equals(pkgName)) {
					log.debug("isUpdateDisabled: found match for " + packageName);
					disabled = true;
				}
				else {
					// remove earlier version of package if it exists
					String pkgKey = getPackageKey(pkgName);
					String packKey = getPackageKey(packageName);
					if (pkgKey.equals(packKey)) {
						String pkgVersion = getPackageVersion(pkgName);
						String packVersion = getPackageVersion(packageName);
						try {
							if (compareVersion(pkgVersion, packVersion) < 0) {
								// remove earlier version
								log.debug("isUpdateDisabled: removing " + pkgName);
								installDisable.remove(i--);
								updateRead = true;
							}
						} catch (RuntimeActionException e) {
							log.errorEx("isUpdateDisabled: compareVersion failed", e);
						}
					}
				}
			}
			if (updateRead)
				writeUpdateDisabled(installDisable);
			return disabled;
		}
	}
	
	/**
	 * Get current log data length.
	 */
	public int getLogDataLength()
	{
		return lastLogDataLength;	// see comment in logUpdate for why not log.getBufferLength
	}

	/**
	 * Get specified position and length of log data.
	 */
	public String getLogData(int logPosn, int logLen)
	{
    	return ((LogImpl)log).getBufferData(logPosn, logLen);
    }

	/**
	 * Get log start position.
	 */
	public int getLogStart()
	{
    	return ((LogImpl)log).getBufferStart();
	}

	/**
	 * Set log start position.
	 */
	public void setLogStart(int logStart)
	{
		((LogImpl)log).setBufferStart(logStart);
	}

	/**
	 * Set whether to enable log update messages.
	 * This is currently ignored, as all update messages are sent.
	 */
	public void setLogUpdates(boolean logUpd)
	{
	}

	/**
	 * Get current log level.
	 */
	public String getLogLevel()
	{
		return ((LogImpl)log).getLevel();
	}
	
	/**
	 * Add listener for runtime events.
	 */
	public boolean addEventListener(RuntimeEvents listener)
	{
		if (eventListeners.contains(listener))
			return false;
		
		eventListeners.add(listener);
		
		// notify listener
		listener.listenerAdded((RuntimeActions)this);
		listener.listenerAdded((RuntimeProxy)this);
		if (!(isStopping() || isShutdown())) {
			listener.logUpdate(((LogImpl)log).getBufferLength());
			listener.logUpdateStart(((LogImpl)log).getBufferStart());
		}
		
		return true;
	}
	
	/**
	 * Remove listener for runtime events.
	 */
	public boolean removeEventListener(RuntimeEvents listener)
	{
		boolean removed = eventListeners.remove(listener);
		if (removed)
			listener.listenerRemoved();
		return removed;
	}
	
	/**
	 * Run an action in action thread.
	 * Actions cannot be cancelled.
	 */
	public void runAction(Runnable action)
	{
		actionThread.addAction(action);
	}
	
	/**
	 * Run action in new thread.
	 * Actions cannot be cancelled.
	 */
	public void runAsync(final Runnable action)
	{
		new Thread() {
			public void run()
			{
				try {
					action.run();
				} catch (ActionException e) {
					// shutting down
				} catch (Throwable e) {
					log.reportException(e);
				}
			}
		}.start();
	}

	/**
	 * Run action in timer thread at the specified time.
	 * Actions can be cancelled.
	 */
	public void runAction(Runnable action, long delay)
	{
		timerThread.addAction(action, delay, false);
	}
	
	/**
	 * Run action in new thread at the specified time.
	 * Actions can be cancelled.
	 */
	public void runAsync(final Runnable action, long delay)
	{
		timerThread.addAction(action, delay, true);
	}
	
	/**
	 * Cancel a previously scheduled action.
	 */
	public void cancelAction(Runnable action)
	{
		timerThread.removeAction(action);
	}

	/**
	 * Set the runtime abort flag.
	 */
	public void setAbortFlag(boolean flag)
	{
		abortFlag = flag;
	}

	/**
	 * Set the value of the stopping flag.
	 */
	public void setStopping(boolean flag)
	{
		stopping = flag;
	}
	
	/**
	 * Get the current value of the stopping flag.
	 */
	public boolean isStopping()
	{
		return stopping;
	}

	/**
	 * Check whether runtime is shutting down.
	 */
	public boolean isShutdown()
	{
		return shutdown;
	}

	/**
	 * Check whether runtime is refreshing.
	 */
	public boolean isRefreshing()
	{
		return false;
	}
	
	/**
	 * Set runtime refreshing status.
	 */
	public void setRefreshing(boolean refreshing)
	{
	}
	
	/**
	 * Download properties from URL.
	 */
	public String urlLoadProperties(String urlStr, Properties props, String urlStrMessage)
	{
		URL url;
		try {
			url = new URL(urlStr);
		} catch (Exception e) {
			log.debug("urlLoadProperties new URL: " + e);
			return "Incorrect URL: " + urlStrMessage;
		}

		HttpURLConnection conn;
		int response;
		try {
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestProperty("User-Agent", programName + "/" + fullVersion);
			conn.setUseCaches(false);
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(3000);

			urlConnect(conn);
			response = conn.getResponseCode();
			
		} catch (IOException e) {
			log.debug("urlLoadProperties openConnection: " + e);
			return "Resource not available: " + urlStrMessage;
		}

		if (response != HttpURLConnection.HTTP_OK) {
			log.debug("urlLoadProperties: connection response code " + response);
			conn.disconnect();
			return "Resource not available: " + urlStrMessage;
		}

		int len = conn.getContentLength();
		if (len <= 0) {
			log.debug("urlLoadProperties: resource length is " + len);
			conn.disconnect();
			return "Resource not available: " + urlStrMessage;
		}

		InputStream is = null;
		try {
			is = conn.getInputStream();
		} catch (IOException e) {
			log.debug("urlLoadProperties getInputStream: " + e);
			try { if (is != null) is.close(); } catch (IOException e1) { }
			return "Error opening stream: " + urlStrMessage;
		}

		// read properties
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try {
			props.load(reader);
		} catch (IOException e) {
			log.debug("urlLoadProperties load: " + e);
			return "Error reading properties: " + urlStrMessage;
		} finally {
			try { reader.close(); } catch (IOException e) { }
		}
		
		return null;
	}
	
	/**
	 * Connect to URL using java HttpURLConnection connect method and save date header.
	 */
	public void urlConnect(HttpURLConnection conn) throws IOException
	{
		conn.connect();
		// set network time from date header field
		long date = conn.getDate();
		if (date != 0)
			setNetworkTime(date);
	}
	
	/**
	 * Get last network time received, or zero if none.
	 */
	public synchronized long netMillis()
	{
		return networkTime;
	}
	
	
	//
	// Other public methods
	//
	
	/**
	 * Start all loaded contexts.
	 */
	public void startAllContexts()
	{
		submitRequest(new Request(RequestType.START_ALL));
	}
	
	/**
	 * Get context containing specified service.
	 */
	public ContextImpl getServiceContext(String name)
	{
		return rootContext.findServiceContext(name);
	}
	
	/**
	 * Get service with specified name, using its specified type.
	 */
	public <T> T getService(String name, Class<T> type)
	{
		return type.cast(rootContext.getService(name).getService());
	}
	
	/**
	 * Get property defaults.
	 */
	public Properties getPropertyDefaults() { return propDefaults; }
	
	/**
	 * Check whether specified component is currently started.
	 */
	public synchronized boolean isStarted(Component comp)
	{
		if (comp instanceof Context) {
			// component is context
			ContextInfo ctxInfo = contextMap.get((Context)comp);
			if (ctxInfo == null)
				return false;
			return ctxInfo.getStatus() != RuntimeStatus.STOPPING &&
					ctxInfo.getStatus() != RuntimeStatus.STOPPED;
		}
		
		// component is component in contexts
		ComponentInfo compInfo = componentMap.get(comp);
		if (compInfo == null)
			return false;
		return compInfo.getStatus() != RuntimeStatus.STOPPING &&
				compInfo.getStatus() != RuntimeStatus.STOPPED;
	}
	
	/**
	 * Run the main runtime loop. This does not return until the runtime is stopped or relaunched.
	 * @return true if relaunch required
	 */
	public boolean run()
	{
		createShutdownThread();
		
		// start loaded contexts
		startAllContexts();
		
		// main loop

		while (!exitFlag) {
			
			// wait for a request and get from list
			Request request = waitForRequest();
			if (shutdown)
				return relaunch;	// shutdown hook has run
			
			RequestType type = request.getType();
			
			// execute request
			try {
				if (type == RequestType.START) {
					// start context
					ContextImpl contextImpl = request.getContextImpl();
					setStartingContext(contextImpl);
					try {
						contextImpl.start();
					} finally {
						setStartingContext(null);
						// clear any interrupt status set while the context was starting
						// so that it isn't seen by a subsequent context start
						Thread.interrupted();
					}	
				} else if (type == RequestType.STOP) {
					// stop context
					ContextImpl contextImpl = request.getContextImpl();
					contextImpl.stop();
				} else if (type == RequestType.START_ALL) {
					// start all contexts
					try {
						rootContext.start();
					} finally {
						// complete startup process on normal or abnormal termination
						if (!(isStopping() || isShutdown()))
							startupComplete();
					}
				}
			} catch (ActionException | StopContextException |
					LogErrorException | LogFatalException e) {
				// continue until exit flag set
			} catch (ShutdownException e) {
				return relaunch;
			} catch (Throwable e) {
				log.printStackTrace(e);
				log.exit(99);
			}
			
			// check for exit request and exit without waiting for 
			// all other requests to be executed
			if (type == RequestType.EXIT) {
				exitRuntime();
			}
		}

		// exit runtime

		actionThread.interrupt();
		while (true) {
			try {
				actionThread.join();
				break;
			} catch (InterruptedException e) {
			}
		}
		timerThread.interrupt();
		while (true) {
			try {
				timerThread.join();
				break;
			} catch (InterruptedException e) {
			}
		}
		
		// report any error
		if (abortFlag) {
			log.exit(102);
		}
		return relaunch;
	}
	
	/**
	 * Stop the root context.
	 */
	public void stopRootContext()
	{
		if (rootContext.isStarted())
			rootContext.stop();
	}
	
	//
	// Events from root context
	//
	
	/**
	 * Notify listeners that a log update has been received.
	 */
	public void logUpdate(int length)
	{
		// save log length so that it can be retrieved by listeners of this event
		// with the same value that was notified
		lastLogDataLength = length;
		
		// notify listeners
		for (RuntimeEvents listener: eventListeners) {
			if (!(isStopping() || isShutdown()))
				listener.logUpdate(length);
		}
	}
	
	/**
	 * Notify listeners that a log update start has been received.
	 */
	public void logUpdateStart(int start)
	{
		// notify listeners
		for (RuntimeEvents listener: eventListeners) {
			if (!(isStopping() || isShutdown()))
				listener.logUpdateStart(start);
		}
	}
	
	/**
	 * Notify listeners that a log level update has been received.
	 */
	public void logUpdateLevel(String level)
	{
		// notify listeners
		for (RuntimeEvents listener: eventListeners) {
			if (!(isStopping() || isShutdown()))
				listener.logUpdateLevel(level);
		}
	}
	
	
	//
	// Context status events from Context
	//
	
	public void contextStarting(Context context)
	{
		synchronized (this) {
			// create a ContextInfo instance if one doesn't exist already
			ContextInfo contextInfo = contextMap.get(context);
			if (contextInfo == null) {
				contextInfo = new ContextInfo(context);
				contextList.add(contextInfo);
				contextMap.put(context, contextInfo);
			}
			contextInfo.setStatus(RuntimeStatus.STARTING);
		}
		
		String name = context.getName();
		log.debug(">>> EVENT >>> contextStarting: " + name);
		for (RuntimeEvents listener: eventListeners)
			listener.contextStarting(name);
	}
	
	public void contextRunning(Context context)
	{
		synchronized (this) {
			ContextInfo contextInfo = contextMap.get(context);
			contextInfo.setStatus(RuntimeStatus.RUNNING);
		}

		String name = context.getName();
		log.debug(">>> EVENT >>> contextRunning: " + name);
		for (RuntimeEvents listener: eventListeners)
			listener.contextRunning(name);
	}
	
	public void contextStopping(Context context)
	{
		synchronized (this) {
			ContextInfo contextInfo = contextMap.get(context);
			contextInfo.setStatus(RuntimeStatus.STOPPING);
		}

		String name = context.getName();
		log.debug(">>> EVENT >>> contextStopping: " + name);
		for (RuntimeEvents listener: eventListeners)
			listener.contextStopping(name);
	}
	
	public void contextStopped(Context context)
	{
		synchronized (this) {
			ContextInfo contextInfo = contextMap.get(context);
			contextInfo.setStatus(RuntimeStatus.STOPPED);
		}

		String name = context.getName();
		log.debug(">>> EVENT >>> contextStopped: " + name);
		for (RuntimeEvents listener: eventListeners)
			listener.contextStopped(name);
	}
	
	public void contextFailed(Context context, Throwable e)
	{
		synchronized (this) {
			ContextInfo contextInfo = contextMap.get(context);
			contextInfo.setStatus(RuntimeStatus.FAILED);
		}

		String name = context.getName();
		log.debug(">>> EVENT >>> contextFailed: " + name);
		errorInfo = e.getMessage();
		for (RuntimeEvents listener: eventListeners)
			listener.contextFailed(name);
	}

	
	//
	// Component status events from Context
	//
	
	public void componentStarting(Component comp, Context context)
	{
		synchronized (this) {
			// create a ComponentInfo instance if one doesn't exist already
			ContextInfo contextInfo = contextMap.get(context);
			ComponentInfo compInfo = componentMap.get(comp);
			if (compInfo == null) {
				compInfo = new ComponentInfo(comp, contextInfo);
				contextInfo.addComponentInfo(compInfo);
				componentMap.put(comp, compInfo);
			}
			compInfo.setStatus(RuntimeStatus.STARTING);
		}

		String contextName = context.getName();
		String compName = context.getComponentName(comp);
		log.debug(">>> EVENT >>> componentStarting: " + compName);
		for (RuntimeEvents listener: eventListeners)
			listener.componentStarting(compName, comp.getClass().getName(), contextName);
	}
	
	public void componentStarted(Component comp, Context context)
	{
		synchronized (this) {
			ComponentInfo compInfo = componentMap.get(comp);
			compInfo.setStatus(RuntimeStatus.STARTED);
		}

		String contextName = context.getName();
		String compName = context.getComponentName(comp);
		log.debug(">>> EVENT >>> componentStarted: " + compName);
		for (RuntimeEvents listener: eventListeners)
			listener.componentStarted(compName, comp.getClass().getName(), contextName);
	}
	
	public void componentRunning(Component comp, Context context)
	{
		synchronized (this) {
			ComponentInfo compInfo = componentMap.get(comp);
			compInfo.setStatus(RuntimeStatus.RUNNING);
		}

		String contextName = context.getName();
		String compName = context.getComponentName(comp);
		log.debug(">>> EVENT >>> componentRunning: " + compName);
		for (RuntimeEvents listener: eventListeners)
			listener.componentRunning(compName, comp.getClass().getName(), contextName);
	}
	
	public void componentStopping(Component comp, Context context)
	{
		boolean doNotify = false;
		synchronized (this) {
			ComponentInfo compInfo = componentMap.get(comp);
			// keep ERROR and FAILED status
			if (compInfo.getStatus() != RuntimeStatus.ERROR &&
					compInfo.getStatus() != RuntimeStatus.FAILED)
				compInfo.setStatus(RuntimeStatus.STOPPING);
			doNotify = true;
		}

		if (doNotify) {
			String contextName = context.getName();
			String compName = context.getComponentName(comp);
			log.debug(">>> EVENT >>> componentStopping: " + compName);
			for (RuntimeEvents listener: eventListeners)
				listener.componentStopping(compName, comp.getClass().getName(), contextName);
		}
	}
	
	public void componentStopped(Component comp, Context context)
	{
		boolean doNotify = false;
		synchronized (this) {
			ComponentInfo compInfo = componentMap.get(comp);
			// keep ERROR and FAILED status
			if (compInfo.getStatus() != RuntimeStatus.ERROR &&
					compInfo.getStatus() != RuntimeStatus.FAILED)
				compInfo.setStatus(RuntimeStatus.STOPPED);
			doNotify = true;
		}

		if (doNotify) {
			String contextName = context.getName();
			String compName = context.getComponentName(comp);
			log.debug(">>> EVENT >>> componentStopped: " + compName);
			for (RuntimeEvents listener: eventListeners)
				listener.componentStopped(compName, comp.getClass().getName(), contextName);
		}
	}
	
	public void componentFailed(Component comp, Context context, Throwable e)
	{
		synchronized (this) {
			ComponentInfo compInfo = componentMap.get(comp);
			if (compInfo.getStatus() == RuntimeStatus.FAILED)
				return;
			compInfo.setStatus(RuntimeStatus.FAILED);
		}

		String contextName = context.getName();
		String compName = context.getComponentName(comp);
		log.debug(">>> EVENT >>> componentFailed: " + compName);
		if (e instanceof LogErrorException || e instanceof LogFatalException)
			errorInfo = e.getMessage();
		else
			errorInfo = programName + ": unexpected exception " + e;
		for (RuntimeEvents listener: eventListeners)
			listener.componentFailed(compName, comp.getClass().getName(), contextName);
	}
	
	public void componentError(Component comp, Context context, Throwable e)
	{
		synchronized (this) {
			ComponentInfo compInfo = componentMap.get(comp);
			if (compInfo.getStatus() == RuntimeStatus.ERROR)
				return;
			compInfo.setStatus(RuntimeStatus.ERROR);
		}

		String contextName = context.getName();
		String compName = context.getComponentName(comp);
		log.debug(">>> EVENT >>> componentError: " + compName);
		if (e instanceof LogErrorException || e instanceof LogFatalException)
			errorInfo = e.getMessage();
		else
			errorInfo = programName + ": unexpected exception " + e;
		for (RuntimeEvents listener: eventListeners)
			listener.componentError(compName, comp.getClass().getName(), contextName);
	}
	
	public void componentRemoved(Component comp, Context context)
	{
		synchronized (this) {
			ComponentInfo compInfo = componentMap.get(comp);
			ContextInfo contextInfo = contextMap.get(context);
			contextInfo.removeComponentInfo(compInfo);
			componentMap.remove(comp);
		}
		
		String contextName = context.getName();
		String compName = context.getComponentName(comp);
		log.debug(">>> EVENT >>> componentRemoved: " + compName);
		for (RuntimeEvents listener: eventListeners)
			listener.componentRemoved(compName, comp.getClass().getName(), contextName);
	}

	
	//
	// Other methods
	//

	// Set the context being started in the main thread, so that the main
	// thread can be interrupted if required
	public synchronized void setStartingContext(Context context)
	{
		startingContext = context;
	}
	
	public Properties getConfigProps() { return configProps; }

	/**
	 * Check package integrity
	 * @param props package properties
	 * @param integrityCheckStr integrity check value, prefixed by its type
	 * @return check result
	 */
	public static boolean integrityCheck(Properties props, String integrityCheckStr)
	{
		if (integrityCheckStr.startsWith("2")) {
			String intCheckHash = getIntegrityHashValue(props);
			return integrityCheckStr.equals(intCheckHash);
		}
		else if (integrityCheckStr.startsWith("3")) {
			String intCheckShort = getIntegrityValue(props);
			return integrityCheckStr.equals(intCheckShort);
		}
		else if (integrityCheckStr.startsWith("9")) {
			// "9" : override
			// override value is accepted for today, yesterday and the day before (UTC)
			GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.US);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DATE);
			calendar.setTimeInMillis(0);
			calendar.set(year, month, day);		// time is midnight at start of day
			Date today = calendar.getTime();
			// get yesterday
			calendar.add(Calendar.DATE, -1);
			Date yesterday = calendar.getTime();
			// get day before yesterday
			calendar.add(Calendar.DATE, -1);
			Date dayB4Yest = calendar.getTime();
			return getIntegrityOverride(today).equals(integrityCheckStr) ||
					getIntegrityOverride(yesterday).equals(integrityCheckStr) ||
					getIntegrityOverride(dayB4Yest).equals(integrityCheckStr);
		}
		// unsupported version of check
		return false;
	}
	
	/**
	 * Get 32-digit hash check value for supplied properties,
	 * omitting .integrityCheck and prefixed by '2'.
	 */
	public static String getIntegrityHashValue(Properties props)
	{
		Set<String> set = new HashSet<String>();
		set.addAll(props.stringPropertyNames());
		set.remove(".integrityCheck");		// this can't be part of the check
		String[] propNames = set.toArray(new String[set.size()]);
		Arrays.sort(propNames, null);		// sorted in natural order
		StringBuilder buf = new StringBuilder();
		int len = propNames.length;
		for (int i = 0; i < len; i++) {
			String name = propNames[i];
			buf.append(name);
			buf.append('=');
			buf.append(props.get(name));
		}
		return "2" + getMessageDigest(buf.toString());
	}
	
	/**
	 * Get 32-digit hash check value for supplied properties,
	 * omitting .integrityCheck and prefixed by '3'.
	 */
	public static String getIntegrityValue(Properties props)
	{
		Set<String> set = new HashSet<String>();
		set.addAll(props.stringPropertyNames());
		set.remove(".integrityCheck");		// this can't be part of the check
		String[] propNames = set.toArray(new String[set.size()]);
		Arrays.sort(propNames, null);		// sorted in natural order
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < propNames.length; i++) {
			String name = propNames[i];
			buf.append(name);
			buf.append('=');
			buf.append((char)i);			// index character separator
			buf.append(props.get(name));
		}
		return "3" + getMessageDigest(buf.toString());
	}
	
	/**
	 * Get version of module, or null if it is not an active module.
	 */
	public String getModuleVersion(String name)
	{
		ModuleInfo moduleInfo;
		synchronized (moduleListLock) {
			for (int i = 0; i < moduleList.size(); i++) {
				moduleInfo = moduleList.get(i);
				if (moduleInfo.isActive()) {
					String modName = moduleInfo.getName();
					// strip any platform part from module name
					int q = modName.lastIndexOf('-');
					if (q > 0 && modName.charAt(q - 1) == ')') {
						int p = modName.lastIndexOf('(', q - 1);
						if (p >= 0)
							q = p;
					}
					if (q >= 0 && name.equals(modName.substring(0, q)))
						return getModVersion(modName);
				}
			}
			return null;
		}
	}
	
    private static SimpleDateFormat sdfOverride = new SimpleDateFormat("yyyyMMddyyyyMMddyyyyMMddyyyyMMddyyyyMMddyyyyMMdd");
    
	/**
	 * Create integrity override value for the specified date.
	 */
    private static String getIntegrityOverride(Date date)
	{
		String permit2 = "9" + getMessageDigest(sdfOverride.format(date));
		return permit2;
	}
	
	private static String getMessageDigest(String instr)
	{
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		// calculate the digest and return it as a string
		md.update(UTF8_CHARSET.encode(instr));
		String digest = String.format("%032x", new BigInteger(1, md.digest()));
		return digest;
	}

	/**
	 * Set network time and save in properties.
	 */
	private synchronized void setNetworkTime(long netMillis)
	{
		networkTime = netMillis;
		props.setProperty(".#ntm", Long.toString(netMillis));
	}
	
	// interrupt main thread if it is starting the specified context,
	// or any context if none is specified
	private synchronized void interruptStartingContext(Context context)
	{
		if (startingContext != null && (context == startingContext || context == null)) {
			log.debug("interruptStartingContext: interrupting main thread");
			mainThread.interrupt();
		}
	}
	
	// determine whether pkg takes precedence over entry:
	// active packages take precedence over others, and an active
	// installed package takes precedence over an active original package
	private boolean packageHasPrecedence(PackageInfo pkg, PackageInfo entry)
	{
		if (entry == null)
			return true;
		
		if (pkg.getStatus() == PackageStatus.ACTIVE &&
				entry.getStatus() != PackageStatus.ACTIVE)
			return true;
		if (pkg.isActive() && !entry.isActive())
			return true;
		
		if (pkg.getStatus() == PackageStatus.ACTIVE &&
				!pkg.isOriginal() &&
				entry.getStatus() == PackageStatus.ACTIVE &&
				entry.isOriginal())
			return true;
		
		return false;
	}
	
	// remove package which has already been installed, but not yet activated
	private void removeInstalledPackage(PackageInfo pkg) throws RuntimeActionException
	{
		String pkgName = pkg.getName();
		synchronized (pkg) {
			
			// delete new package file
			
			File pkgFile = new File(libExtDir, pkgName + ".jmpkg.jmnew");
			if (!pkgFile.isFile()) {
				log.debug("removeInstalledPackage: no package file " + pkgFile);
				pkg.setStatus(PackageStatus.ERROR);
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
			}
			if (!pkgFile.delete()) {
				log.debug("removeInstalledPackage: unable to delete package file " +
					pkgFile);
				pkg.setStatus(PackageStatus.ERROR);
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_DELETE_ERROR);
			}
			packageList.remove(pkg);
			
			// delete installed modules only required by this package and
			// mark active modules no longer required for removal
			
			boolean error = false;
			synchronized(moduleListLock) {
				ArrayList<ModuleInfo> modInfos = pkg.getModules();
				ModuleInfo modInfo;
				for (int j = 0; j < modInfos.size(); j++) {
					modInfo = modInfos.get(j);
					synchronized(modInfo) {
						if (modInfo.getStatus() == ModuleStatus.INSTALLED &&
								!isModuleNeeded(modInfo)) {
							// installed : delete file and remove from list
							String filePath = modInfo.getName();	// extension may be .dir
							File moduleFile = new File(libExtDir, filePath + ".jmnew");
							boolean isDir = filePath.endsWith(".dir");
							String dirStr = isDir ? "directory " : "file ";
							if (!(isDir ? moduleFile.isDirectory() : moduleFile.isFile())) {
								log.debug("removeInstalledPackage: no module " + dirStr + moduleFile);
								modInfo.setStatus(ModuleStatus.ERROR);
								error = true;
								continue;
							}
							log.debug("removeInstalledPackage: deleting module " + dirStr + moduleFile);
							if (!(isDir ? deleteDir(moduleFile) : moduleFile.delete())) {
								log.debug("removeInstalledPackage: unable to delete module " +
									dirStr + moduleFile);
								modInfo.setStatus(ModuleStatus.ERROR);
								error = true;
								continue;
							}
							// remove from module list
							moduleList.remove(modInfo);
						}
						else if (modInfo.getStatus() == ModuleStatus.ACTIVE &&
								!isModuleNeeded(modInfo, PackageStatus.ACTIVE) &&
								!isModuleNeeded(modInfo, PackageStatus.INSTALLED) &&
								!isModuleNeeded(modInfo, PackageStatus.INSTALLING)) {
							// leave reference to module and update status
							File moduleFile = new File(libExtDir, modInfo.getFileName() + ".jmdel");
							log.debug("removeInstalledPackage: creating module removal marker file " + moduleFile);
							boolean created = true;
							try {
								created = moduleFile.createNewFile();
							} catch (IOException e) {
								created = false;
							}
							if (!created) {
								log.debug("removeInstalledPackage: unable to create module removal marker file " + moduleFile);
								modInfo.setStatus(ModuleStatus.ERROR);
								error = true;
							}
							else {
								modInfo.setStatus(ModuleStatus.REMOVED);
							}
						}
					}
				}
			}
			
			if (error)
				throw new RuntimeActionException(RuntimeActionException.MODULE_ERROR);		// inform user of removal failure
		}		
	}
	
	// Remove a package which was initially installed by creating removal marker
	// files; module information is left in place
	private void removeInitialPackage(PackageInfo pkg, boolean addToUpdateDisabled)
		throws RuntimeActionException
	{
		String pkgName = pkg.getName();
		
		if (addToUpdateDisabled) {
			// add to update disabled list
			addUpdateDisabled(pkgName);
		}

		synchronized (pkg) {
			
			// add removal marker file
			
			File pkgFile = new File(libExtDir, pkgName + ".jmpkg.jmdel");
			log.debug("removeInitialPackage: creating package removal marker file " + pkgFile);
			boolean created = true;
			try {
				created = pkgFile.createNewFile();
			} catch (IOException e) {
				created = false;
			}
			if (!created) {
				log.debug("removeInitialPackage: unable to create package removal marker file " +
					pkgFile);
				pkg.setStatus(PackageStatus.ERROR);
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_MARKER_CREATE_ERROR);
			}
			
			// set package status
			
			pkg.setStatus(PackageStatus.REMOVED);
			
			// remove modules only required by this package (leaving references in place)
			
			boolean error = false;
			ArrayList<ModuleInfo> modInfos = pkg.getModules();
			ModuleInfo modInfo;
			for (int j = 0; j < modInfos.size(); j++) {
				modInfo = modInfos.get(j);
				if (modInfo.getStatus() == ModuleStatus.MISSING) {
					log.debug("removeInitialPackage: missing module " + modInfo.getName());
					continue;
				}
				synchronized(modInfo) {
					if (isModuleNeeded(modInfo, PackageStatus.ACTIVE) ||
							isModuleNeeded(modInfo, PackageStatus.INSTALLED) ||
							isModuleNeeded(modInfo, PackageStatus.INSTALLING))
						continue;
					// add removal marker file for module
					File moduleFile =
						new File(libExtDir, modInfo.getFileName() + ".jmdel");
					log.debug("removeInitialPackage: creating module removal marker file " + moduleFile);
					created = true;
					try {
						created = moduleFile.createNewFile();
					} catch (IOException e) {
						created = false;
					}
					if (!created) {
						log.debug("removeInitialPackage: unable to create module removal marker file " + moduleFile);
						modInfo.setStatus(ModuleStatus.ERROR);
						error = true;
						continue;
					}
					// set status
					modInfo.setStatus(ModuleStatus.REMOVED);
				}
			}
			
			if (error)
				throw new RuntimeActionException(RuntimeActionException.MODULE_ERROR);
		}
	}
	
	// undo removal of a previously removed package and its modules
	private void undoRemovedPackage(PackageInfo pkg) throws RuntimeActionException
	{
		// fail if another non-original version of the package exists

		String pkgKey = getPackageKey(pkg.getName());
		log.debug("undoRemovedPackage: packageKey=" + pkgKey);
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo pk = getPackageInfo(i);
			if (pk.getStatus() == PackageStatus.REMOVED)
				continue;
			String pkgName = pk.getName();
			log.debug("undoRemovedPackage: pkgName=" + pkgName);
			String key = getPackageKey(pkgName);
			log.debug("undoRemovedPackage: pkgKey=" + key);
			if (key.equals(pkgKey) && !pk.isOriginal()) {
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_REMOVAL_REQUIRED, new Object[] { pkgName });
			}
		}
		
		synchronized (pkg) {
			
			// check the package removal marker file exists
		
			File pkgFile = new File(libExtDir, pkg.getName() + ".jmpkg.jmdel");
			if (!pkgFile.isFile()) {
				log.debug("undoRemovedPackage: no package removal marker file " + pkgFile);
				pkg.setStatus(PackageStatus.ERROR);
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
			}
			
			// delete the package removal marker file
		
			if (!pkgFile.delete()) {
				log.debug("undoRemovedPackage: unable to delete package removal marker file " +
					pkgFile);
				pkg.setStatus(PackageStatus.ERROR);
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_MARKER_DELETE_ERROR);
			}
			
			// set the package's original status
			
			pkg.restoreOrigStatus();
			
			// restore removed modules of this package
			
			boolean error = false;
			synchronized(moduleListLock) {
				
				ArrayList<ModuleInfo> modInfos = pkg.getModules();
				ModuleInfo modInfo;
				for (int j = 0; j < modInfos.size(); j++) {
					modInfo = modInfos.get(j);
					synchronized(modInfo) {
						if (modInfo.getStatus() == ModuleStatus.REMOVED) {
							File moduleFile =
								new File(libExtDir, modInfo.getFileName() + ".jmdel");
							if (moduleFile.isFile()) {
								log.debug("undoRemovedPackage: deleting module removal marker file " + moduleFile);
								if (moduleFile.delete()) {
									// restore status to ACTIVE or INACTIVE
									File restoredModuleFile = new File(libExtDir, modInfo.getFileName());
									modInfo.setStatus(inactiveModules.contains(restoredModuleFile) ?
										ModuleStatus.INACTIVE : ModuleStatus.ACTIVE);
								} else {
									log.debug("undoRemovedPackage: unable to delete module removal marker file " + moduleFile);
									modInfo.setStatus(ModuleStatus.ERROR);
									error = true;
								}
							}
							else {
								log.debug("undoRemovedPackage: no module removal marker file " + moduleFile);
								modInfo.setStatus(ModuleStatus.ERROR);
								error = true;
							}
						}
					}
				}
			}
			
			if (error)
				throw new RuntimeActionException(RuntimeActionException.MODULE_MARKER_DELETE_ERROR);
		}
	}
	
	// check whether supplied module is required by any packages
	private boolean isModuleNeeded(ModuleInfo modInfo)
	{
		// look for any package (any status) which has this module
		PackageInfo pk;
		for (int i = 0; i < packageList.size(); i++) {
			pk = packageList.get(i);
			if (pk.hasModuleInfo(modInfo))
				return true;
		}
		return false;
	}
	
	// check whether supplied module is required by any packages of specified status
	private boolean isModuleNeeded(ModuleInfo modInfo, PackageStatus status)
	{
		// look for specified package status which has this module
		PackageInfo pk;
		for (int i = 0; i < packageList.size(); i++) {
			pk = packageList.get(i);
			if (pk.getStatus() == status && pk.hasModuleInfo(modInfo))
				return true;
		}
		return false;
	}
	
	// Read stream from URL, create new local file, write bytes to it, and return File.
	// If an error occurs, the download is aborted and a RuntimeActionException is thrown.
	private File downloadFile(String urlStr, String filePath, String packageName)
		throws RuntimeActionException
	{
		File result = null;
		
		String saveFilePath;
		
		// always download modules and packages to temporary local files
		
		saveFilePath = filePath + ".jmnew.jmtemp";

		log.debug("downloadFile: opening input stream for download URL (unencoded) " + urlStr);

		// create encoded URL
		URL url;
		try {
			int colon = urlStr.indexOf(':');
			String encodedUrl = new URI(urlStr.substring(0, colon), urlStr.substring(colon + 1), null).toASCIIString();
			url = new URI(encodedUrl).toURL();
		} catch (Exception e) {
			throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_URL_INVALID, new Object[] { filePath });
		}
		log.debug("downloadFile: encoded download URL is " + url);

		HttpURLConnection conn;
		int response;
		try {
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestProperty("User-Agent", programName + "/" + fullVersion);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);

			conn.connect();
			response = conn.getResponseCode();
			
		} catch (IOException e) {
			log.debug("Error connecting to download URL " + urlStr + ": " + e);
			throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_URL_NOT_FOUND, new Object[] { filePath });
		}

		if (response != HttpURLConnection.HTTP_OK) {
			log.debug("Error response from download URL " + urlStr + ": " + response);
			conn.disconnect();
			throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_URL_NOT_FOUND, new Object[] { filePath });
		}

		// check length is greater than zero
		int len = conn.getContentLength();
		log.debug("downloadFile: resource length is " + len);
		if (len <= 0) {
			conn.disconnect();
			throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_LENGTH_ERROR);
		}

		InputStream is = null;
		try {
			is = conn.getInputStream();
			is = new BufferedInputStream(is);

		} catch (IOException e) {
			try { if (is != null) is.close(); } catch (IOException e1) { }
			log.debug("Error opening input stream for download URL " + urlStr + ": " + e);
			throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_OPEN_ERROR);
		}

		// open file to write to
		
		File file = new File(libExtDir, saveFilePath);
		OutputStream os = null;
		boolean cleanup = false;		// set when the incomplete download file must be deleted
		
		try {
			
			try {
				
				log.debug("downloadFile: opening output stream for new download file " + saveFilePath);
				os = new FileOutputStream(file);
				os = new BufferedOutputStream(os);
				
			} catch (IOException e) {
				
				try { if (os != null) os.close(); } catch (IOException e1) { }
				log.debug("Error opening output stream for new download file " + saveFilePath + ": " + e);
				try { is.close(); } catch (IOException e1) { }
				throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_CREATE_ERROR);
			}
			
			// loop until all written; writing is set while the output is being written
			
			boolean writing = false;
			try {
				
				int b;
				long total = 0;
				byte buf[] = new byte[BUFSIZE];
				while (total < len) {
					// don't read past the specified length
					int reqlen = buf.length;
					if (total + reqlen > len)
						reqlen = (int)(len - total);
					b = is.read(buf, 0, reqlen);
					if (b == -1) {
						// end of stream
						break;
					}
					if (total == 0)
						log.debug("downloadFile: read " + b + " bytes from download URL " + urlStr);
					writing = true;
					os.write(buf, 0, b);
					writing = false;
					total += b;
				}
				
				// if we didn't read the full content length, the download has been truncated
				
				if (total != len) {
					log.debug("downloadFile: end of input data after writing " + total +
						" bytes to new download file " + saveFilePath);
					cleanup = true;
					throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_INCOMPLETE);
				}
				log.debug("downloadFile: completed writing " + len + " bytes to new download file " + saveFilePath);

			} catch (IOException e) {
				
				cleanup = true;
				if (!writing) {
					log.debug("Error reading input stream for download URL " + urlStr + ": " + e);
					throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_READ_ERROR);
				}
				log.debug("Error writing output stream for new download file " + saveFilePath + ": " + e);
				throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_WRITE_ERROR);
				
			} finally {
				
				// close output stream, reporting an error only if no previous error occurred
				
				try {
					os.close();
				} catch (IOException e) {
					if (!cleanup) {
						log.debug("Error closing output stream for new download file " + saveFilePath + ": " + e);
						cleanup = true;
						throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_FILE_CLOSE_ERROR);
					}
				} finally {
					
					// close input stream
					
					try {
						is.close();
					} catch (IOException e) {
						if (!cleanup) {
							log.debug("Error closing input stream for download URL " + urlStr + ": " + e);
							cleanup = true;
							throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_DATA_CLOSE_ERROR);
						}
					}
				}
			}
			
		} finally {
			
			// cleanup
			
			if (cleanup) {
				if (file.isFile()) {
					log.debug("downloadFile: deleting incomplete target file " + saveFilePath);
					if (!file.delete()) {
						// failed to delete incomplete target file
						log.debug("downloadFile: unable to delete incomplete target file " + saveFilePath);
						synchronized(packageListLock) {
							PackageInfo pkg = getPackageInfo(packageName);
							if (pkg != null)
								pkg.setStatus(PackageStatus.ERROR);
							else {
								pkg = new PackageInfo(packageName, null, false, PackageStatus.ERROR);
								packageList.add(pkg);
								Collections.sort(packageList);
							}
						}
					}
				}
			}
			else
				result = file;		// return download
		}
		
		return result;
	}

	// Get names of modules in specified package as a list
	private ArrayList<String> getPackageModules(Properties packageProps)
	{
		ArrayList<String> modNames = new ArrayList<String>();
		
		String modStr = packageProps.getProperty(".modules");
		if (modStr != null)
			parseCommaList(modStr, modNames);
		
		String pfModKey = ".modules." + platform;
		if (platform != null) {
			modStr = packageProps.getProperty(pfModKey);
			if (modStr != null)
				parseCommaList(modStr, modNames);
		}
		
		pfModKey = ".modules.*." + product;
		if (product != null) {
			modStr = packageProps.getProperty(pfModKey);
			if (modStr != null)
				parseCommaList(modStr, modNames);
		}
		
		pfModKey = ".modules." + platform + "." + product;
		if (platform != null && product != null) {
			modStr = packageProps.getProperty(pfModKey);
			if (modStr != null)
				parseCommaList(modStr, modNames);
		}
		
		return modNames;
	}

	// Parse comma list, trim spaces and add items to list
	private void parseCommaList(String str, ArrayList<String> items)
	{
		String item;
		int p, q;
		p = 0;
		while (p < str.length()) {
			q = str.indexOf(',', p);
			if (q == -1)
				q = str.length();
			item = str.substring(p, q).trim();
			p = q + 1;
			if (!"".equals(item))
				items.add(item);
		}
	}

	// Parse specified character separated list, trim spaces, and add items to list
	private ArrayList<String> parseValueList(String list, char sep)
	{
		String item;
		int p, q;
		ArrayList<String> items = new ArrayList<String>();
		p = 0;
		while (p < list.length()) {
			q = list.indexOf(sep, p);
			if (q == -1)
				q = list.length();
			item = list.substring(p, q).trim();
			p = q + 1;
			if (!"".equals(item))
				items.add(item);
		}
		return items;
	}

	// Get package properties file
	private Properties getPackageProperties(File packageFile, String name)
		throws RuntimeActionException
	{
		// open file
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(packageFile);
		} catch (IOException e) {
			log.debug("Error opening package file " + packageFile.getName() + ": " + e);
			throw new RuntimeActionException(RuntimeActionException.PACKAGE_OPEN_ERROR);
		}
		
		// read properties
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		Properties packageProps = new Properties();
		try {
			packageProps.load(reader);
		} catch (IOException e) {
			log.debug("Error reading package file " + packageFile.getName() + ": " + e);
			throw new RuntimeActionException(RuntimeActionException.PACKAGE_READ_ERROR);
		} finally {
			try { reader.close(); } catch (IOException e) { }
		}
		
		// check integrity
		
		String integrityCheck = packageProps.getProperty(".integrityCheck");
		if (integrityCheck != null) {
			if (!integrityCheck(packageProps, integrityCheck)) {
				log.debug("Integrity check failed for package " + name);
				throw new RuntimeActionException(850, new Object[] { name });
			}
		}
		else {
			String minCheckVers = "0.7.200";
			if (compareVersion(minCheckVers, runtimeVersion) <= 0)
				throw new RuntimeActionException(851, new Object[] { name });	// missing check value
		}
		return packageProps;
	}
	
	private static String getPackageKey(String name)
	{
		String key = name.substring(0, name.lastIndexOf('-') + 1) + '*';
		return key;
	}

	private static String getPackageVersion(String name)
	{
		String ver = null;
		int p;
		p = name.lastIndexOf('-');
		if (p > 0 && p < name.length() - 1) {
			ver = name.substring(p + 1, name.length());
			// check version is composed of digits and dots only
			for (int i = 0; i < ver.length(); i++) {
				char c = ver.charAt(i);
				if (c == '.' || (c >= '0' && c <= '9'))
					continue;
				return null;
			}
		}
		return ver;
	}

	// Compare versions using the comparator:
	//
	//  {lt} first version is less than the second version
	//  {le} first version is less than or equal to the second version
	//  {eq} versions are equal 
	//  {ge} first version is greater than or equal to the second version 
	//  {gt} first version is greater than the second version 
	private boolean comparePackageVersion(String version1, String version2,
											String comparator)
		throws RuntimeActionException
	{
		if ("{lt}".equals(comparator))
			return compareVersion(version1, version2) < 0;
		else if ("{le}".equals(comparator))
			return compareVersion(version1, version2) <= 0;
		else if ("{eq}".equals(comparator))
			return compareVersion(version1, version2) == 0;
		else if ("{ge}".equals(comparator))
			return compareVersion(version1, version2) >= 0;
		else if ("{gt}".equals(comparator))
			return compareVersion(version1, version2) > 0;
		else {
			throw new RuntimeActionException(
				"Package comparison failure for " + version1 + " and " + version2 +
				": " + comparator, RuntimeActionException.ACTION_ERROR);
		}
	}

	// Get module "key" (the lower-case name without version or platform,
	// followed by "-*"), or null if the name has no version.
	private static String getModuleKey(String name)
	{
		String mv = getModVersion(name);
		if (mv != null) {
			name = name.substring(0, name.lastIndexOf('-'));
			name = name.toLowerCase();	// deal with platform variation in naming
			String ext = "";
			if (name.charAt(name.length() - 1) == ')') {
				int p = name.lastIndexOf('(');
				if (p > 0 && p < name.length() - 2) {
					name = name.substring(0, p);
					ext = "()";
				}
			}
			name = name + ext + "-*";
			return name;
		}
		return null;
	}

	// Get module version.
	// Versions are of the form: module-<number>.<number> plus a 4-character
	// extension but checking is limited to digits and dots.
	// Returns version if found, otherwise null.
	private static String getModVersion(String name)
	{
		String ver = null;
		int p;
		p = name.lastIndexOf('-');
		if (p > 0 && p < name.length() - 5) {
			ver = name.substring(p + 1, name.length() - 4);
			// check version is composed of digits and dots only
			for (int i = 0; i < ver.length(); i++) {
				char c = ver.charAt(i);
				if (c == '.' || (c >= '0' && c <= '9')) {
					if (c == '.' && (i == 0 || i == ver.length()))
						return null;
					// include in version
					continue;
				}
				return null;
			}
		}
		return ver;
	}
	
	// Compare version strings of form '<number>.<number>.<number>...' :
	// returns < 0 for v1 < v2, 0 for v1 == v2, > 0 for v1 > v2
	private static int compareVersion(String v1, String v2) throws RuntimeActionException
	{
		int start1 = 0, start2 = 0;
		int end1, end2;
		String number1, number2;
		int value1, value2;
		for (;;) {
			end1 = v1.indexOf('.', start1);
			if (end1 == -1)
				end1 = v1.length();
			end2 = v2.indexOf('.', start2);
			if (end2 == -1)
				end2 = v2.length();
			number1 = v1.substring(start1, end1);
			number2 = v2.substring(start2, end2);
			value1 = value2 = 0;
			try {
				if (!"".equals(number1))	// may be empty if version string ends with '.' or is empty
					value1 = Integer.parseInt(number1);
				if (!"".equals(number2))
					value2 = Integer.parseInt(number2);
			} catch (NumberFormatException e) {
				throw new RuntimeActionException(
					"Version comparison failure for " + v1 + " and " + v2, RuntimeActionException.ACTION_ERROR);
			}
			if (value1 != value2)
				return value1 - value2;
			if (end1 == v1.length()) {
				if (end2 == v2.length())
					return 0;
				else
					return -1;
			}
			if (end2 == v2.length())
				return +1;
			start1 = end1 + 1;
			start2 = end2 + 1;
		}
	}
	
	private void setLaunchError(String message)
	{
		log.warning(message);
		if (launchError == null)
			launchError = message;
	}
	
	private void setLicenseError(String message)
	{
		log.warning(message);
		if (licenseError == null)
			licenseError = message;
	}

	// Get module file with given name from module file list, starting at specified index.
	private File getModuleFile(ArrayList<File> moduleFiles, String pattern, int startPos)
	{
		File f;
		String name;
		for (int i = startPos; i < moduleFiles.size(); i++) {
			f = moduleFiles.get(i);
			name = f.getName();
			if (pattern.equals(name))
				return f;
		}
		return null;
	}
	
	// create an abstract module name from a platform-specific name,
	// setting the runtime platform if not yet set
	private String getAbstractModuleName(String name)
	{
		int q = name.lastIndexOf('-');
		if (q > 2 && name.charAt(q - 1) == ')') {
			int p = name.lastIndexOf('(', q - 2);
			if (p > 0 && p < q - 2) {
				String pf = name.substring(p + 1, q - 1).toLowerCase();
				if (platform == null)
					platform = pf;
				if (isPlatformUpdate(platform, pf))
					platform = pf;
				if (!isPlatformCompatible(platform, pf))
					setLaunchError("Runtime platform conflict: " + platform + " / " + pf);
				return name.substring(0, p + 1) + name.substring(q - 1);
			}
		}
		return name;
	}
	
	// check whether platform curPf can be updated to platform updPf
	private boolean isPlatformUpdate(String curPf, String updPf)
	{
		// check for armv7hf updating to armv7
		if ("linux-armv7hf".equals(curPf) && "linux-armv7".equals(updPf))
			return true;
		
		// check for platforms that can update on Synology:
		// ppc -> ppc500, arm -> armv7, armv7hf, x86/x64 -> intel
		if (isSynology()) {
			if ("linux-arm".equals(curPf)) {
				if ("linux-armv7".equals(updPf) || "linux-armv7hf".equals(updPf))
					return true;
			}
			else if ("linux-ppc".equals(curPf)) {
				if ("linux-ppc500".equals(updPf))
					return true;
			}
			else if ("syno-x86".equals(curPf)) {
				if ("syno-intel".equals(updPf))
					return true;
			}
			else if ("linux-x64".equals(curPf)) {
				if ("syno-intel".equals(updPf))
					return true;
			}
		}
		
		if (isWindows()) {
			// check for windows-x86 or windows-x64 updating to windows
			if ("windows-x86".equals(curPf)) {
				if ("windows".equals(updPf))
					return true;
			}
			else if ("windows-x64".equals(curPf)) {
				if ("windows".equals(updPf))
					return true;
			}
		}

		if (isMacOS()) {
			// check for macosx-x64 updating to macos
			if ("macosx-x64".equals(curPf)) {
				if ("macos".equals(updPf))
					return true;
			}
		}

		// check for platforms that update on Intel:
		// x86 -> intel, x64 -> intel
		if ("linux-x86".equals(curPf)) {
			if ("linux-intel".equals(updPf))
				return true;
		}
		else if ("linux-x64".equals(curPf)) {
			if ("linux-intel".equals(updPf))
				return true;
		}
		
		return false;
	}
	
	// allow updates as well as direct matches
	private boolean isPlatformCompatible(String curPf, String updPf)
	{
		if (curPf.equals(updPf))
			return true;
		return isPlatformUpdate(updPf, curPf);
	}
	
	private boolean isSynology()
	{
		return libExtDir != null && (libExtDir.endsWith("@appstore/LansaLor/libext") ||
									 new File(libExtDir, "synotest").isFile());
	}
	
	private static boolean isWindows()
	{
		String osName = System.getProperty("os.name");
		return osName != null && osName.startsWith("Windows");
	}
	
	private static boolean isMacOS()
	{
		return System.getProperty("os.name").startsWith("Mac OS X");
	}
	
	// read updateDisabled property as a list
	private ArrayList<String> readUpdateDisabled()
	{
		ArrayList<String> installDisable = new ArrayList<String>();
		String list = getProperty(null, "updateDisabled");
		if (list != null) {
			int q;
			for (int p = 0; p < list.length(); p = q + 1) {
				q = list.indexOf(',', p);
				if (q == -1)
					q = list.length();
				installDisable.add(list.substring(p, q));
			}
		}
		return installDisable;
	}
	
	// write supplied list to updateDisabled property
	private void writeUpdateDisabled(ArrayList<String> installDisable)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < installDisable.size(); i++) {
			if (i > 0)
				buf.append(',');
			buf.append(installDisable.get(i));
		}
		saveProperty(null, "updateDisabled", buf.toString());
	}
	
	// add package to updateDisabled list
	private void addUpdateDisabled(String pkgName)
	{
		ArrayList<String> installDisable = readUpdateDisabled();
		if (!installDisable.contains(pkgName)) {
			log.debug("addUpdateDisabled: adding " + pkgName);
			installDisable.add(pkgName);
			writeUpdateDisabled(installDisable);
		}
	}
	
	// remove package from updateDisabled list
	private void removeUpdateDisabled(String pkgName)
	{
		ArrayList<String> installDisable = readUpdateDisabled();
		for (int i = 0; i < installDisable.size(); i++) {
			String pkgPattern = installDisable.get(i);
			if (pkgName.equals(pkgPattern)) {
				log.debug("removeUpdateDisabled: removing " + pkgName);
				installDisable.remove(i);
				writeUpdateDisabled(installDisable);
				break;
			}
		}
	}
	
	// check for abstract module name (platform name removed)
	private boolean isAbstractModuleName(String name)
	{
		// abstract names have an empty platform "()" before the version
		int q = name.lastIndexOf('-');
		return q > 2 && name.charAt(q - 1) == ')' && name.charAt(q - 2) == '(';
	}
	
	// get module file name from abstract module name
	private String getModuleFileName(String name)
	{
		// abstract names have an empty platform "()" before the version
		int q = name.lastIndexOf('-');
		if (q > 2 && name.charAt(q - 1) == ')' && name.charAt(q - 2) == '(') {
			return name.substring(0, q - 1) + platform + name.substring(q - 1);
		}
		return name;
	}
	
	/**
	 * Get module with specified name.
	 */
	private ModuleInfo getModuleInfo(String name) throws RuntimeActionException
	{
		ModuleInfo module;
		for (int i = 0; i < moduleList.size(); i++) {
			module = moduleList.get(i);
			if (name.equals(module.getName())) {
				if (module.getStatus() == ModuleStatus.ERROR)
					throw new RuntimeActionException(RuntimeActionException.MODULE_ERROR);
				return module;
			}
		}
		return null;
	}

	/**
	 * Get module with specified index.
	 */
	private ModuleInfo getModuleInfo(int index) throws RuntimeActionException
	{
		ModuleInfo module = moduleList.get(index);
		if (module.getStatus() == ModuleStatus.ERROR)
			throw new RuntimeActionException(RuntimeActionException.MODULE_ERROR);
		return module;
	}
	
	/**
	 * Get package with specified name.
	 */
	private PackageInfo getPackageInfo(String name) throws RuntimeActionException
	{
		PackageInfo pkg;
		for (int i = 0; i < packageList.size(); i++) {
			pkg = packageList.get(i);
			if (name.equals(pkg.getName())) {
				if (pkg.getStatus() == PackageStatus.ERROR)
					throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
				return pkg;
			}
		}
		return null;
	}

	/**
	 * Get package with specified index.
	 */
	private PackageInfo getPackageInfo(int index) throws RuntimeActionException
	{
		PackageInfo pkg = packageList.get(index);
		if (pkg.getStatus() == PackageStatus.ERROR)
			throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
		return pkg;
	}
	
	private synchronized String getContextComponentStatusInfo(String context)
    {
		ContextInfo ctx;
		ArrayList<ComponentInfo> components;
		StringBuilder buf = new StringBuilder();
		
	    for (int i = 0; i < contextList.size(); i++) {
	    	ctx = contextList.get(i);
	    	if (context == null || context.equals(ctx.getName())) {
	    		components = ctx.getComponents();
	    		for (int j = 0; j < components.size(); j++) {
	    			ComponentInfo comp = components.get(j);
	    			if (buf.length() > 0)
	    				buf.append(',');
	    			buf.append(comp.getName());
	    			buf.append(',');
	    			buf.append(comp.getType());
	    			buf.append(',');
	    			buf.append(comp.getContextInfo().getName());
	    			buf.append(',');
	    			buf.append(comp.getStatus().toString());
	    		}
	    	}
	    }
		return buf.toString();
    }

	private synchronized String getContextStatusInfo(String context)
    {
		ContextInfo ctx;
		
	    for (int i = 0; i < contextList.size(); i++) {
	    	ctx = contextList.get(i);
	    	if (context.equals(ctx.getName())) {
	    		return context + "," + ctx.getStatus();
	    	}
	    }
		return "";
    }

	private synchronized String getComponentStatusInfo(String comp)
    {
		ContextInfo context;
		ArrayList<ComponentInfo> components;
		ComponentInfo component;
		
	    for (int i = 0; i < contextList.size(); i++) {
	    	context = contextList.get(i);
    		components = context.getComponents();
    		for (int j = 0; j < components.size(); j++) {
    			component = components.get(j);
    			if (comp.equals(component.getName())) {
    				return comp + "," + component.getType() +
    						", " + component.getContextInfo().getName() + "," + component.getStatus();
    			}
    		}
	    }
		return "";
    }

	private synchronized String getComponentContextStatusInfo(String component)
    {
		ContextInfo context;
		ArrayList<ComponentInfo> components;
		StringBuilder buf = new StringBuilder();
		
	    for (int i = 0; i < contextList.size(); i++) {
	    	context = contextList.get(i);
    		components = context.getComponents();
    		for (int j = 0; j < components.size(); j++) {
    			if (component.equals(components.get(j).getName())) {
    				buf.append(context.getName());
    				buf.append(',');
    				buf.append(context.getStatus().toString());
    				break;
    			}
    		}
    		if (buf.length() > 0)
    			break;
	    }
		return buf.toString();
    }

	private synchronized ComponentInfo getComponentInfo(String component)
    {
		ContextInfo context;
		ArrayList<ComponentInfo> components;
		
	    for (int i = 0; i < contextList.size(); i++) {
	    	context = contextList.get(i);
    		components = context.getComponents();
    		for (int j = 0; j < components.size(); j++) {
    			ComponentInfo comp = components.get(j);
    			if (component.equals(comp.getName()))
    				return comp;
    		}
	    }
		return null;
    }
	
	// Wait for a request. Returns when one is available.
	private Request waitForRequest()
	{
		synchronized (requestListLock) {
			Request request;
			while ((request = requestList.pollFirst()) == null) {
				try {
					requestListLock.wait();
				} catch (InterruptedException e) {
					// keep waiting
				}
			}
			return request;
		}
	}
	
	// Put request at end of queue.
	private void submitRequest(Request request)
	{
		synchronized (requestListLock) {
			requestList.addLast(request);
			requestListLock.notify();
		}
	}

	// Exit from the runtime
	private void exitRuntime()
	{
		try {
			// remove shutdown hook
			Runtime.getRuntime().removeShutdownHook(shutdownThread);
			
			rootContext.stop();

			log.debug("setting runtime exit flag");
			exitFlag = true;
			log.debug("sending runtimeExit events to all listeners");

			runtimeExit(); 
		
		} catch (LogErrorException e) {
			log.exit(99);
		} catch (LogFatalException e) {
			log.exit(99);
		} catch (Throwable e) {
			log.printStackTrace(e);
			log.exit(99);
		}
	}
	
	// Create and register a shutdown hook.
	private void createShutdownThread()
	{
		shutdownThread = new Thread() {
			public void run()
			{
				shutdown = true;
				
				if (!stopping) {
					LogImpl limpl = (LogImpl)log;
					// avoid ending message if system exit detected
					if (!limpl.isSystemExit()) {
						log.println("ending " + programName);
					}
				}

				// stop root context (stopRootContext checks that the root is started)
				stopRootContext();
				
				// if not exiting via event then send exit event to notify listeners
				if (!exitFlag) {
					exitFlag = true;
					runtimeExit();
				}

				if (jmLogger) {
					// push memory handlers to ensure everything goes to the log
					Handler[] handlers = Logger.getLogger("").getHandlers();
					for (int i = 0; i < handlers.length; i++) {
						Handler handler = handlers[i];
						if (handler instanceof MemoryHandler)
							((MemoryHandler)handler).push();
					}
				}
			}
		};
		Runtime.getRuntime().addShutdownHook(shutdownThread);
	}

	/**
	 * notify listeners that all components have been started.
	 */
	private void startupComplete()
	{
		log.debug(">>> EVENT >>> startupComplete");
		
		// notify listeners
		for (RuntimeEvents listener: eventListeners)
			listener.startupComplete();

		// if quiet then close log streams after notifying listeners
		if (log.isQuiet())
			((LogImpl)log).closeStreams();
	}

	/**
	 * notify listeners that the runtime is stopping.
	 */
	private void runtimeExit()
	{
		log.debug(">>> EVENT >>> runtimeExit");
		
		// notify listeners
		for (RuntimeEvents listener: eventListeners)
			listener.runtimeExit();
	}
}

/*
 * Starts the application in a loop: it checks the Java version and temp directory, applies pending
 * file updates, scans the launcher and libext directories for '.jmpkg' package files and the
 * versioned modules they list, and keeps one active version per module key. It then builds a
 * runtime class loader and a core class loader over the chosen runtime jar and calls
 * org.midaza.core.LauncherImpl.launch by reflection. After each successful run it closes loaders
 * and jars. Unless a launcher-jar update needs a full relaunch, it then waits for the old runtime
 * loader to be collected before launching again. Static fields carry scan state between helpers,
 * so the scan steps depend on their order.
 */
package org.midaza.mlaunch;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.midaza.launch.Launcher;
import org.midaza.launch.LauncherException;
import org.midaza.launch.LauncherUI;

public class MinimLaunch {

	/**
	 * Object name of the HotSpot diagnostic MXBean; createHeapDump uses it to build a proxy
	 * through the platform MBean server.
	 */
	private static final String HOTSPOT_BEAN_NAME =
		"com.sun.management:type=HotSpotDiagnostic";
  
	/**
	 * Current suffix character inside module keys. getModuleKey maps a trailing
	 * OLD_MODULE_SUFFIX_EXTRA to this one, so 'foo#-1.0.jar' and 'foo$-1.0.jar' share the key
	 * 'foo$-*' when both names yield a version.
	 */
	private static final char MODULE_SUFFIX_EXTRA = '$';

	/**
	 * Separator for the integer suffix that processUpdates adds when an existing file cannot be
	 * replaced, e.g. 'foo-1.0.jar' becomes 'foo-1.0#1.jar'; getModFileName strips it again.
	 */
	private static final char OLD_MODULE_SUFFIX_EXTRA = '#';

	private static final int BUFSIZE = 8000;
	
	/**
	 * Exit code processUpdates uses after installing a new runtime environment in --launchrc mode.
	 */
	private static final int EXIT_RELAUNCH = 23;
	
	/**
	 * Line separator used for every line of the thread dump file.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");
	
	/**
	 * Timestamp prefix for strace output, with a trailing space that separates it from the
	 * message. Access is serialized by the lock in strace, since SimpleDateFormat instances are
	 * not thread-safe.
	 */
	private static final SimpleDateFormat milliTime =
		new SimpleDateFormat("HH:mm:ss.SSS ");
	
	/**
	 * Each switch is on only when its system property is exactly 'true'.
	 */
	private static boolean jmTrace = "true".equals(System.getProperty("org.midaza.trace"));
	private static boolean jmLogger = "true".equals(System.getProperty("org.midaza.logger"));
	
	/**
	 * Update processing is skipped only when org.midaza.processUpdates is exactly 'false'; any
	 * other value, or none, leaves it on.
	 */
	private static boolean noProcessUpdates = "false".equals(System.getProperty("org.midaza.processUpdates"));
	
	/**
	 * Jar files that closeJarFiles closes and clears at the end of each launch iteration; access
	 * is synchronized on the set itself.
	 */
	private static Set<JarFile> jarFiles = new HashSet<JarFile>();

	/**
	 * Loader used to find LauncherImpl. It is reset to Launcher's own loader at each iteration,
	 * replaced by a CoreClassLoader in doLaunch on non-Android runtimes, and set to null after the
	 * run.
	 */
	private static ClassLoader cl;
	/**
	 * Parent of the core loader. After a normal run, launch closes it and tracks it through a weak
	 * reference to detect when it has been collected.
	 */
	private static RuntimeClassLoader runtimeLoader;
	
	/**
	 * Version of the chosen runtime jar, published as the '.runtimeVersion' property. It falls
	 * back to '0.0.0' when the jar name yields no version.
	 */
	private static String runtimeVersion = "0.0.0";
	
	/**
	 * Platform tag taken from the first module name with a non-empty '(...)' part.
	 * isPlatformUpdate may later replace it with a preferred tag, and platformDir records the
	 * directory where it was found.
	 */
	private static String platform;
	private static File platformDir;
	private static File launcherDir;
	
	/**
	 * Product tag chosen in doLaunch and matched against '.modules.*.<product>' and
	 * '.modules.<platform>.<product>' package properties.
	 */
	private static String product;
	
	/**
	 * First error met while scanning modules. setLaunchError never overwrites it, and it is handed
	 * to LauncherImpl instead of stopping the launch.
	 */
	private static String launchError;
	/**
	 * Value of the '.libExtDir' property; it is also the basis of most product tests.
	 */
	private static String libExtDirPath;
	
	/**
	 * Runs during class initialization and is true when java.awt.Toolkit can be loaded; every
	 * MinimLaunchUI call in launch is guarded by it. toolkitClass has no initializer, so the value
	 * checkUIClasses stores there is not overwritten afterwards.
	 */
	private static boolean uiClasses = checkUIClasses();
	private static Class<?> toolkitClass;
	
	/**
	 * Set by doLaunch when processUpdates reports a pending launcher-jar update; launch then
	 * returns true instead of relaunching in-process.
	 */
	private static boolean fullRelaunch;

	/**
	 * Entry for script input. It passes no input stream, so doLaunch calls the LauncherImpl.launch
	 * overload that takes a BufferedReader and the database-check holder.
	 */
	public static boolean launch(
		String[] args,
		Properties props,
		String serverName,
		BufferedReader scriptStream,
		PrintStream out)
	{
		
		return launch(args, props, serverName, null, out, scriptStream);
	}

	/**
	 * Entry for stream input. It passes no script reader, so doLaunch calls the eight-argument
	 * LauncherImpl.launch overload.
	 */
	public static boolean launch(
		String[] args,
		Properties props,
		String serverName,
		InputStream inStream,
		PrintStream out)
	{
		return launch(args, props, serverName, inStream, out, null);
	}
	
	/**
	 * Repeats launches until one fails (returns false) or a full relaunch is needed (returns
	 * true). Each normal pass tears down the loaders, waits for the old runtime loader to be
	 * collected, sets '.relaunch' and starts over with the same props, which keep values set by
	 * earlier passes such as '.runtimeVersion'.
	 */
	private static boolean launch(
		String[] args,
		Properties props,
		String serverName,
		InputStream inStream,
		PrintStream out,
		BufferedReader scriptStream)
	{
		if (jmLogger) {
				
			// Hook up a memory handler to the root logger.
			
			Logger root = Logger.getLogger("");
			// The search for an existing handler keeps repeated calls to launch from adding a
			// second MemoryHandler to the root logger.
			boolean addHandler = true;
			
			// Look for any existing memory handler.
			
			Handler[] handlers = root.getHandlers();
			for (int i = 0; i < handlers.length; i++) {
				if (handlers[i] instanceof MemoryHandler) {
					addHandler = false;
				}
			}
			if (addHandler) {
				root.addHandler(new MemoryHandler());
			}
		}
		
		try {
			String javaVersion = getSystemProperty("java.version");
			// This is a string comparison, not a numeric one: '1.7.0_80' sorts before '1.8' and
			// fails. '1.8.0_202', '9' and '11.0.2' sort after it and pass, since '.' sorts below
			// the digits.
			if ("1.8".compareTo(javaVersion) > 0) {
				// reportErrorUC prints and shows the message, then exits the process with code
				// 101.
				reportErrorUC("Java 8 or later is required: " +
					"current version is " + javaVersion, serverName);
			}
		}
		catch (LauncherException e) {
			// Reached when java.version is missing or empty.
			reportError(e.getMessage(), serverName);
		}
	
		// Read before the temp directory check, because getTmpDirPath derives its fallback path
		// from it.
		libExtDirPath = props.getProperty(".libExtDir");

		boolean relaunch = false;
		
		boolean tmpDirOK = false;
		// Probes the default temp directory by creating and deleting a file. If either step fails,
		// java.io.tmpdir is switched to '.tmpDir' or to a 'tmp' sibling of the libext directory.
		try {
			File f = File.createTempFile("minimtemp", null);
			tmpDirOK = f.delete();
		}
		catch (IOException e) {}
		if (!tmpDirOK) {
			String tmpDirProp = getTmpDirPath(props);
			if (tmpDirProp == null) {
				reportError("Unable to create tmpdir", serverName);
			}
			System.setProperty("java.io.tmpdir", tmpDirProp);
		}
		
		// UI setup happens once, before the loop; the owner frame below is created and destroyed
		// on every pass.
		if (uiClasses) MinimLaunchUI.initUI();

		// Single-element holder created once, outside the loop, so the same array reaches
		// LauncherImpl on every relaunch of the script variant.
		StringBuilder[] databaseCheckMsg = new StringBuilder[1];
		
		while (true) {
			
			if (uiClasses) MinimLaunchUI.createSharedOwnerFrame();
			
			// Variables that need to be reset at each iteration.
			
			platform = null;
			platformDir = null;
			launcherDir = null;
			launchError = null;
			
			// Each pass starts from Launcher's own loader; doLaunch builds the runtime and core
			// loaders on top of it.
			cl = Launcher.class.getClassLoader();

			
			boolean launched = doLaunch(args, props, serverName,
				inStream, out, scriptStream, databaseCheckMsg);
			
			// After each attempt, successful or not, every MemoryHandler on the root logger gets
			// push().
			if (jmLogger) {
				Handler[] handlers = Logger.getLogger("").getHandlers();
				for (int i = 0; i < handlers.length; i++) {
					Handler handler = handlers[i];
					if (handler instanceof MemoryHandler) {
						((MemoryHandler) handler).push();
					}
				}
			}
			
			// A failed launch ends the loop without any teardown.
			if (!launched) return false;
			
			strace("$$$ MinimLaunch.launch: fullRelaunch=" + fullRelaunch);

			// Teardown order is stream handlers, core loader, jar files, then UI frame. The
			// runtime loader is closed only on the in-process relaunch path below.
			Launcher.resetStreamHandlers();
			
			// cl is a CoreClassLoader only when doLaunch built loaders. On Android it is still
			// Launcher's loader and is left alone.
			if (cl instanceof CoreClassLoader) {
				try {
					((CoreClassLoader) cl).close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			cl = null;		
			try {
				closeJarFiles(serverName);
			}
			catch (LauncherException e) {
				reportError(e.getMessage(), serverName);
			}
			
			if (uiClasses) MinimLaunchUI.destroySharedOwnerFrame();

			// A pending launcher-jar update returns to the caller and leaves runtimeLoader as it
			// is.
			if (fullRelaunch) return true;
				
			// Close the runtime loader and keep only a weak reference
			// to it, so that we can tell when it has been collected.
			
			try {
				runtimeLoader.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}				
			// The weak reference lets the poll loop below see when nothing else keeps the old
			// runtime loader alive.
			WeakReference<RuntimeClassLoader> ref =
				new WeakReference<RuntimeClassLoader>(runtimeLoader);
			runtimeLoader = null;
				
			// Force relevant classes, objects and files to be garbage collected
			// in order to test for successful relaunch.
			
			int pollCount = 0;
			// Each poll tries to fill the heap, runs System.gc() and checks the reference; polls
			// are 200 ms apart.
			while (true) {
				try {
					// Each inner array needs about 2 GB, so the loop normally ends in
					// OutOfMemoryError. The JVM clears all softly reachable objects before
					// throwing it. If all 1024 allocations succeed, the message below is printed
					// instead.
					int[][] memTrash = new int[1024][];
					for (int i = 0; i < 1024; i++) {
						memTrash[i] = new int[536870904];
					}
					System.err.println("Launcher: unable to clear soft references");		
				}
				catch (OutOfMemoryError e) {}
				System.gc();
				// '.relaunch' is set in props only once the old loader is gone, before the next
				// pass starts.
				if (ref.get() == null) {
					props.setProperty(".relaunch", "true");
					break;
				}
				// True only once, on the 21st poll, after about 4 seconds of sleeps, since
				// pollCount keeps counting afterwards. The dumps go to the config directory and
				// their paths go into the error message.
				if (pollCount++ == 20) {
					String msgId = null;
					String heapDumpFile = createHeapDump(serverName, props);
					if (heapDumpFile != null) {
						System.err.println("Launcher: created heap dump " + heapDumpFile);
						msgId = "see " + heapDumpFile; 
					}
					String threadDumpFile = writeThreadDump(serverName, props);
					if (threadDumpFile != null) {
						System.err.println("Launcher: created thread dump " + threadDumpFile);
						// With both dumps the message reads 'see <heap file>', a line break, then
						// ' and <thread file>'.
						if (msgId != null) msgId += "\n and " + threadDumpFile;
						else msgId = "see " + threadDumpFile; 
					}
					if (msgId != null) {
						reportError("Relaunch failed: " + msgId, serverName);
					}
					else {
						reportError("Relaunch failed", serverName);
					}
				}
				try {
					Thread.sleep(200);
				}
				catch (InterruptedException e) {}
			}
		}
	}
	
	/**
	 * Loads java.awt.Toolkit through Launcher's loader and stores it in toolkitClass. Any
	 * Throwable, including linkage errors, yields false.
	 */
	private static boolean checkUIClasses() {
		boolean rc = true;
		try {
			toolkitClass = Launcher.class.getClassLoader().loadClass(
				"java.awt.Toolkit");
			rc = true;
		}
		catch (Throwable e) {
			rc = false;
		}
		return rc;
	}
	
	/**
	 * Returns the property, or throws LauncherException when it is missing or empty.
	 */
	private static String getSystemProperty(String name)
		throws LauncherException {
		
		String value = System.getProperty(name);
		if (value != null && !"".equals(value)) {
			return value;
		}
		else {
			throw new LauncherException("System property not found: " + name);
		}
	}
	
	/**
	 * Sends the message to the trace, to stderr as '<serverName>: <message>', and to the UI, then
	 * exits with 101. Failures on stderr are ignored so that the UI report and the exit still
	 * happen.
	 */
	private static void reportErrorUC(String errorMessage, String serverName) {
		strace(errorMessage);
		// Print a message to stderr.
		try {
			System.err.println(serverName + ": " + errorMessage);
		}
		catch (Throwable e) {}
		LauncherUI.reportErrorUI(errorMessage, serverName);
		System.exit(101);		
	}
	
	/**
	 * Prints only when org.midaza.trace is 'true'. The class lock keeps lines from different
	 * threads whole and guards the shared milliTime formatter.
	 */
	private static void strace(String msg) {
		if (jmTrace) {
			// Synchronize to avoid interleaving from multiple threads.
			synchronized (MinimLaunch.class) {
				System.err.println(milliTime.format(new Date()) + msg);
			}
		}
	}
	
	/**
	 * Closes every tracked jar under the set's lock. The first close failure throws
	 * LauncherException and skips the clear, so the set keeps all its entries.
	 */
	private static void closeJarFiles(String serverName)
		throws LauncherException {

		synchronized (jarFiles) {
			for (JarFile jf : jarFiles) {
				strace("MinimLaunch: closing jar file " + jf.getName());
				try {
					jf.close();
				}
				catch (IOException e) {
					throw new LauncherException("Problem closing " +
						jf.getName() + ": " + e);
				}
			}
			jarFiles.clear();
		}
	}

	/**
	 * Returns '.tmpDir' if it is set. Otherwise it uses '<parent of libext>/tmp', creating it if
	 * needed and storing its path in '.tmpDir'. It returns null when there is no libext directory,
	 * when 'tmp' exists as a file, or when the directory cannot be made.
	 */
	private static String getTmpDirPath(Properties props) {
	
		// Use the '.tmpDir' property if it is set.
		
		String tmpDirPath = props.getProperty(".tmpDir");
		if (tmpDirPath != null) return tmpDirPath;
		
		// Derive the temp directory path from the lib ext
		// directory path.
		
		File tmpDir = null;
		File libExtDir =  getLibExtDir();
		if (libExtDir != null) {
			File parentDir = libExtDir.getParentFile();
			if (parentDir != null) {
				tmpDir = new File(parentDir, "tmp");
			}
		}
		if (tmpDir == null) return null;
		if (tmpDir.exists() && !tmpDir.isDirectory()) return null;
		if (!tmpDir.exists()) tmpDir.mkdir();
		if (tmpDir.isDirectory()) {
			tmpDirPath = tmpDir.getPath();
			props.setProperty(".tmpDir", tmpDirPath);
		}
		
		return tmpDirPath;
	}
	
	/**
	 * Makes one launch attempt: it picks the product, applies updates, scans packages and modules,
	 * chooses the runtime jar, builds the class loaders and calls LauncherImpl.launch by
	 * reflection. It returns true early, with fullRelaunch set, when processUpdates reports a
	 * launcher-jar update; otherwise it returns LauncherImpl's result. Errors while loading or
	 * calling LauncherImpl go to reportError and leave the result false.
	 */
	private static boolean doLaunch(
		String[] args,
		Properties props,
		String serverName,
		InputStream inStream,
		PrintStream out,
		BufferedReader scriptStream,
		StringBuilder[] databaseCheckMsg)
	{
		// Filled by the scan below and passed to LauncherImpl: the package files, the active file
		// per module key, and the superseded module files. On Android they stay empty.
		ArrayList<File> packageFiles = new ArrayList<File>();
		Map<String, File> moduleFiles = new HashMap<String, File>();
		ArrayList<File> inactiveModules = new ArrayList<File>();

		File mlaunchJarFile = null;
		try {
			mlaunchJarFile = Launcher.getLauncherJar(MinimLaunch.class);
		}
		catch (LauncherException e) {
			reportError(e.getMessage(), serverName);
		}

		strace("$$$ MinimLaunch.doLaunch: mlaunchJarFile=" + mlaunchJarFile);
		
		// launchrc is true when any argument is exactly '--launchrc'; it only matters for
		// runtime-environment updates in processUpdates.
		boolean launchrc = false;
		for (int i = 0; i < args.length; i++) {
			if ("--launchrc".equals(args[i])) {
				launchrc = true;
				break;
			}
		}
		strace("$$$ MinimLaunch.doLaunch: launchrc=" + launchrc);
		
		// The first matching test sets product. Windows and macOS come from os.name, the next five
		// come from fixed libext paths, and 'linux' is the fallback, so product is never null
		// here.
		if (isWindows()) {
			product = "windows";
		}
		else if (isMacOS()) {
			product = "macos";
		}
		else if (isQNAP()) {
			product = "qnap";
		}
		else if (isSynology()) {
			product = "synology";
		}
		else if (isASUSTOR()) {
			product = "asustor";
		}
		else if (isReadyNAS()) {
			product = "readynas";
		}
		else if (isMelco()) {
			product = "melco";
		}
		else {
			product = "linux";
		}
		strace("$$$ MinimLaunch.doLaunch: product=" + product);
		
		if (product != null) {
			props.setProperty(".product", product);
		}

		// Error from processing updates, reported later if no other
		// launch error is found.
		
		String savedLaunchError = null;
		
		// Temp files are removed even when update processing is disabled. With updates disabled,
		// update errors are never produced either.
		File libExtDir =  getLibExtDir();
		if (libExtDir != null) {
			deleteTempFiles(libExtDir);
			if (!noProcessUpdates) {
				// The running launcher jar cannot be replaced in place, so this attempt stops and
				// launch returns true.
				if (processUpdates(libExtDir, mlaunchJarFile, launchrc)) {
					fullRelaunch = true;
					return true;
				}
				if (launchError != null) {
					// If we find that there are problems in the update mechanism,
					// just save the error message to report later, and act as
					// if the lib ext directory is not available.
					libExtDir = null;
					savedLaunchError = launchError;
					launchError = null;
				}
			}
		}
		
		try {
			launcherDir = Launcher.getLauncherDir(Launcher.class);
		}
		catch (LauncherException e) {
			reportError(e.getMessage(), serverName);
		}
		// Assumes getLauncherDir succeeded. addModules and checkModules also read launcherDir to
		// give launcher-directory modules priority.
		props.setProperty(".launcherDir", launcherDir.getPath());
		
		// On Android no scanning is done: cl stays Launcher's loader and no runtime jar is chosen.
		if (!isAndroid()) {
			
			// Launcher-directory packages are listed first and libext packages after them, and
			// later steps keep this order.
			findPackages(launcherDir, packageFiles);
			if (libExtDir != null) findPackages(libExtDir, packageFiles);
			
			// Every package gets its own list before the scans, since the find methods add to
			// modulesMap.get(packageFile) without creating it.
			Map<File, ArrayList<File>> modulesMap = new HashMap<File, ArrayList<File>>();
			for (int i = 0; i < packageFiles.size(); i++) {
				File packageFile = packageFiles.get(i);
				modulesMap.put(packageFile, new ArrayList<File>());
			}
			
			// Four passes run in a fixed order: plain '.modules', platform, product, then
			// platform-and-product lists. Each pass may set platform as a side effect, and the
			// later calls receive the value current at their call.
			findPackageModules(packageFiles, serverName, modulesMap);
			findPlatformModules(packageFiles, platform, serverName, modulesMap);
			findProductModules(packageFiles, serverName, modulesMap);
			findPlatformProductModules(packageFiles, platform, serverName, modulesMap);
			
			checkPackageModules(packageFiles, serverName, modulesMap,
				moduleFiles, inactiveModules);
				
			File runtimeFile = null;
			if (launchError == null) {
				// Keys come from getModuleKey, so "midaza-*" matches every versioned runtime jar
				// named "midaza-<version>".
				runtimeFile = moduleFiles.get("midaza-*");
				if (runtimeFile == null) {
					launchError = "Runtime jar not found";
				}
			}
			
			// On a scan error with libext in use, the runtime jar is looked up again in the
			// launcher directory alone. Only runtimeFile comes from that rescan; the collections
			// passed to LauncherImpl keep the combined result.
			if (launchError != null) {
				if (libExtDir == null) {
					reportError(launchError, serverName);
				}
				else {
					// We got some kind of problem in using the libext directory,
					// so find the runtime jar from the launcher directory only.
					String libExtLaunchError = launchError;
					launchError = null;
					ArrayList<File> mainPackageFiles = new ArrayList<File>();
					findPackages(launcherDir, mainPackageFiles);
					Map<String, File> mainModuleFiles = new HashMap<String, File>();
					ArrayList<File> mainInactiveModules = new ArrayList<File>();
					Map<File, ArrayList<File>> mainModulesMap = new HashMap<File, ArrayList<File>>();
					for (int i = 0; i < mainPackageFiles.size(); i++) {
						File packageFile = mainPackageFiles.get(i);
						mainModulesMap.put(packageFile, new ArrayList<File>());
					}		
					// platform is cleared so the rescan derives it from launcher-directory modules
					// only.
					platform = null;		
					findPackageModules(mainPackageFiles, serverName, mainModulesMap);
					findPlatformModules(mainPackageFiles, platform, serverName, mainModulesMap);
					findProductModules(mainPackageFiles, serverName, mainModulesMap);
					findPlatformProductModules(mainPackageFiles, platform, serverName, mainModulesMap);
					
					checkPackageModules(mainPackageFiles, serverName, mainModulesMap,
						mainModuleFiles, mainInactiveModules);
					if (launchError != null) {
						reportError(launchError, serverName);
					}
					else {
						runtimeFile = mainModuleFiles.get("midaza-*");
						if (runtimeFile == null) {
							reportError("Runtime jar not found", serverName);
						}
						// Report the libext problem as the launch error.
						launchError = libExtLaunchError;
					}
				}
			}
			
			// A scan error takes precedence over an update error; only one message reaches
			// LauncherImpl.
			if (launchError == null) launchError = savedLaunchError;
			
			// A null version keeps the launch going with '0.0.0' and records a launch error if
			// none is pending yet.
			runtimeVersion = getModuleVersion(runtimeFile.getName());
			if (runtimeVersion == null) {
				if (launchError == null) {
					launchError = "Runtime version not available";
				}
				runtimeVersion = "0.0.0";
			}

			props.setProperty(".runtimeVersion", runtimeVersion);
		
			URL[] urls = new URL[1];
			try {
				urls[0] = runtimeFile.toURI().toURL();
			}
			catch (Exception e) {
				reportError("Incorrect URL format for runtime jar " + runtimeFile,
					serverName);
			}
						
			// We need two loaders.  The runtime loader loads classes
			// from the runtime jar file, and is the parent of the core
			// loader which loads LauncherImpl.
		
			runtimeLoader = new RuntimeClassLoader(urls, cl);
			cl = new CoreClassLoader(urls, runtimeLoader);
		}

		boolean launched = false;
		try {
			Class<?> launcherImplClass =
				cl.loadClass("org.midaza.core.LauncherImpl");
			// The script variant needs the nine-argument overload with the database-check holder;
			// the stream variant uses the eight-argument one. Both methods are static, so invoke
			// gets a null target.
			if (scriptStream != null) {
				Method launchMeth =
					launcherImplClass.getDeclaredMethod(
						"launch",  new Class<?>[] {
							String[].class,
							Properties.class,
							BufferedReader.class,
							PrintStream.class,
							ArrayList.class,
							Map.class,
							ArrayList.class,
							String.class,
							StringBuilder[].class});
				launched = (Boolean) launchMeth.invoke(null,
					new Object[] {args, props, scriptStream, out,
						packageFiles, moduleFiles, inactiveModules,
						launchError, databaseCheckMsg});
			}
			else {
				Method launchMeth =
					launcherImplClass.getDeclaredMethod(
						"launch",  new Class<?>[] {
							String[].class,
							Properties.class,
							InputStream.class,
							PrintStream.class,
							ArrayList.class,
							Map.class,
							ArrayList.class,
							String.class});
				launched = (Boolean) launchMeth.invoke(null,
					new Object[] {args, props, inStream, out,
						packageFiles, moduleFiles, inactiveModules, launchError});
			}
		}
		catch (ClassNotFoundException e) {
			reportError("Class not found: org.midaza.core.LauncherImpl", serverName);
		}
		catch (NoSuchMethodException e) {
			reportError("Method not found: LauncherImpl.launch", serverName);
		}
		catch (IllegalAccessException e) {
			reportError("Error calling LauncherImpl.launch: " + e, serverName);
		}
		catch (Throwable e) {
			// Exceptions thrown inside LauncherImpl.launch arrive wrapped in
			// InvocationTargetException and are handled here.
			e.printStackTrace();
			reportError("Error calling LauncherImpl.launch: " + e, serverName);
		}
		
		return launched;
	}
	
	/**
	 * Traces every message but keeps only the first as launchError, so later errors do not hide
	 * the first cause.
	 */
	private static void setLaunchError(String msg) {
		strace(msg);
		if (launchError == null) launchError = msg;
	}
	
	/**
	 * Returns the libext directory, creating it with its parents if it is absent. Returns null
	 * when the property is unset, when the path is a file, or when creation fails.
	 */
	private static File getLibExtDir() {
		File libExtDir = null;
		if (libExtDirPath != null) {
			libExtDir = new File(libExtDirPath);
			if (libExtDir.exists() && !libExtDir.isDirectory()) {
				libExtDir = null;
			}
			if (libExtDir != null && !libExtDir.exists()) libExtDir.mkdirs();
			if (libExtDir != null && !libExtDir.isDirectory()) {
				libExtDir = null;
			}
		}
		return libExtDir;
	}
	
	/**
	 * Deletes leftover '.jmtemp' files in the libext directory; a failed delete is ignored.
	 */
	private static void deleteTempFiles(File libExtDir) {
		FileFilter ff = new FileFilter() {
			public boolean accept(File f) {
				return
					f.isFile() && f.getName().endsWith(".jmtemp");
			}
		};
		for (File f : libExtDir.listFiles(ff)) {
			f.delete();
		}
	}

	/**
	 * Applies pending updates in two passes. First, each 'X.jmdel' marker deletes X and then the
	 * marker, except that the running launcher jar is only flagged. Second, each 'X.jmnew' file or
	 * directory replaces X, or takes a '#n' name when X cannot be deleted. Returns true when the
	 * running launcher jar is to be replaced. A failed marker delete or rename sets launchError
	 * and returns false.
	 */
	private static boolean processUpdates(File libExtDir,
		File mlaunchJarFile, boolean launchrc) {
		
		String mlaunchJar = mlaunchJarFile.getName();
		boolean mlaunchUpdate = false;
		
		FileFilter ff = new FileFilter() {
			public boolean accept(File f) {
				return
					f.isFile() && f.getName().endsWith(".jmdel");
			}
		};
		
		for (File f : libExtDir.listFiles(ff)) {
			String delFileName = f.getName();
			String baseFileName =
				delFileName.substring(0, delFileName.length() - ".jmdel".length());
			strace("$$$ processUpdates(1): baseName=" + baseFileName + " mlaunchJar=" + mlaunchJar);
			// Only the launcher jar inside libext itself is held back. A marker for a same-named
			// jar is handled normally when the launcher runs from another directory.
			if (mlaunchJar.equals(baseFileName) &&
				libExtDir.equals(mlaunchJarFile.getParentFile())) {
				strace("$$$ processUpdates(1): setting mlaunchJarUpdate to true");
				
				// The running launcher jar can't be deleted here.
				
				mlaunchUpdate = true;
			}
			else {
				strace("$$$ processUpdates(1): deleting baseFile");
				File baseFile = new File(libExtDir, baseFileName);
				// deleteBaseFile also returns true when X no longer exists, so a stale marker is
				// removed.
				if (deleteBaseFile(baseFile)) {
					if (!f.delete()) {
						setLaunchError("Unable to delete marker file " +
							f.getAbsolutePath());
						return false;
					}
				}
				// Otherwise the marker file is kept, and a new file for this
				// base name is renamed with an integer suffix below.
			}
		}
		
		String mlaunchKey = getModuleKey(mlaunchJar);
		boolean jreUpdate = false;
		
		ff = new FileFilter() {
			public boolean accept(File f) {
				return
					f.getName().endsWith(".jmnew") &&
					(f.isFile() || f.isDirectory());
			}
			
		};

		for (File f : libExtDir.listFiles(ff)) {
			String newFileName = f.getName();
			String baseFileName =
				newFileName.substring(0, newFileName.length() - ".jmnew".length());
			strace("$$$ processUpdates(2): baseName=" + baseFileName + " mlaunchKey=" + mlaunchKey);
			// A '.jmnew' with the launcher's module key is left in place when a delete is already
			// pending or its version is newer. For example, with a running 'x-1.5.jar', the file
			// 'x-2.0.jar.jmnew' stays if compareVersion ranks 2.0 above 1.5. Otherwise it falls
			// through and replaces its base file like any other update.
			if (mlaunchKey.equals(getModuleKey(baseFileName)) &&
				(mlaunchUpdate ||
				 isLaterVersion(baseFileName, mlaunchJar))) {
				if (mlaunchUpdate) {
					strace("$$$ processUpdates(2): jmdel processing is pending");
				}
				else {
					strace("$$$ processUpdates(2): replacement for older version");
					mlaunchUpdate = true;
				}
			}
			else {
				// The type is only used in the rename error message.
				String fileType = baseFileName.endsWith(".jmpkg") ? "package" : "module";
				File baseFile = new File(libExtDir, baseFileName);
				strace("$$$ processUpdates(2): deleting baseFile " + baseFile);
				if (deleteBaseFile(baseFile)) {
					// Proceed
				}
				else {
					// Rename the update file with an integer suffix.
					strace("$$$ processUpdates(2): failed to delete baseFile");
					// The counter goes before the last dot: 'foo-1.0.jar' tries 'foo-1.0#1.jar',
					// then 'foo-1.0#2.jar', and so on until a free name is found. A name without a
					// dot gets the suffix at its end.
					int pos = baseFileName.lastIndexOf('.');
					if (pos == -1) pos = baseFileName.length();
					boolean found = false;
					String newBaseFileName;
					for (int n = 1; !found; n++) {
						newBaseFileName =
							baseFileName.substring(0, pos) + OLD_MODULE_SUFFIX_EXTRA +
							n + baseFileName.substring(pos);
						baseFile = new File(libExtDir, newBaseFileName);
						if (!baseFile.exists()) {
							strace("$$$ processUpdates(2): using new baseFile " + baseFile);
							found = true;
						}
					}
				}
				// When a free name was chosen, baseFile is the '#n' variant. A failed rename stops
				// processing with a launch error.
				if (!f.renameTo(baseFile)) {
					setLaunchError("Unable to rename new " + fileType +
						" file " + f.getAbsolutePath());
					return false;
				}
				if (baseFileName.startsWith("minimjre") && launchrc) {
					// A new JRE in launchrc mode needs an exit for relaunch.
					jreUpdate = true;
				}
			}
		}
		
		strace("$$$ processUpdates: exitRelaunch=" + jreUpdate);
		// The exit happens only after the whole pass, so all other updates are already renamed
		// into place.
		if (jreUpdate) System.exit(EXIT_RELAUNCH);
		strace("$$$ processUpdates: mlaunchJarUpdate=" + mlaunchUpdate);
		
		return mlaunchUpdate;
	}
	
	/**
	 * True only when both names yield a version and compareVersion puts the first above the
	 * second. A LauncherException from the comparison counts as false.
	 */
	private static boolean isLaterVersion(String fileName1, String fileName2) {
		String version1 = getModuleVersion(fileName1);
		String version2 = getModuleVersion(fileName2);
		if (version1 == null || version2 == null) return false;
		try {
			int compare = compareVersion(version1, version2);
			if (compare > 0) return true;
		}
		catch (LauncherException e) {}
		return false;
	}
	
	/**
	 * Returns true if the file or directory is gone or never existed. Each failed delete triggers
	 * System.gc() and a 200 ms sleep. It gives up on the 11th failure, so there are at most 11
	 * attempts and about 2 seconds of waiting.
	 */
	private static boolean deleteBaseFile(File baseFile) {
		// The type is fixed at entry, so the loop stops once the path is no longer that type.
		boolean isDir = baseFile.isDirectory();
		int tries = 0;
		
		while ((isDir ? baseFile.isDirectory() : baseFile.isFile()) &&
			(isDir ? !deleteDir(baseFile) : !baseFile.delete())) {
		
			// The file may still be held open; run the garbage
			// collector and retry a limited number of times.
			
			System.gc();
			if (tries++ == 10) return false;
			try {Thread.sleep(200);} catch (InterruptedException e) {}
		}
		return true;
	}
	
	/**
	 * Deletes the tree depth-first and stops at the first failure, leaving whatever it has not
	 * reached yet; failures are traced.
	 */
	private static boolean deleteDir(File dir) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				if (!deleteDir(f)) return false;
			}
			else {
				if (!f.delete()) {
					strace("Unable to delete file " + f.getAbsolutePath());
					return false;
				}
			}
		}	
		if (!dir.delete()) {
			strace("Unable to delete directory " + dir.getAbsolutePath());
			return false;
		}
		return true;
	}
	
	/**
	 * Delegates to Launcher. Throughout this class a null result means the name has no usable
	 * version, and the file is skipped or rejected.
	 */
	private static String getModuleVersion(String fileName) {
		return Launcher.getModuleVersion(fileName);
	}

	private static int compareVersion(String version1, String version2)
		throws LauncherException {
	
		return Launcher.compareVersion(version1, version2);
	}

	private static void reportError(String errorMessage, String serverName) {
		Launcher.reportError(errorMessage, serverName);
	}
	
	/**
	 * Detects Android by the java.runtime.name prefix; a missing property counts as not Android.
	 */
	private static boolean isAndroid() {
		String runtimeName = System.getProperty("java.runtime.name");
		return runtimeName != null && runtimeName.startsWith("Android Runtime");
	}
	
	/**
	 * Adds each file in libDir with a '.jmpkg' extension, in any letter case, and skips any file
	 * that has a '<name>.jmdel' marker. The order follows the directory listing.
	 */
	private static void findPackages(File libDir, final ArrayList<File> packageFiles) {

		FileFilter ff = new FileFilter() {
			public boolean accept(File f) {
				return
					f.isFile() && f.getName().toLowerCase().endsWith(".jmpkg");					
			}
		};
		
		for (File f : libDir.listFiles(ff)) {
		
			// Ignore package files that are inactive because they are marked
			// for deletion at the next startup.
			String fileName = f.getName();
			if (new File(libDir, fileName + ".jmdel").isFile()) continue;
			
			packageFiles.add(f);
		}
	}
	
	/**
	 * First pass of the module scan: each package's '.modules' list. A package that cannot be read
	 * goes to reportError and contributes nothing.
	 */
	private static void findPackageModules(ArrayList<File> packageFiles,
		String serverName, Map<File, ArrayList<File>> modulesMap) {
		
		for (int i = 0; i < packageFiles.size(); i++) {
			File packageFile = packageFiles.get(i);
			
			ArrayList<File> moduleFiles = modulesMap.get(packageFile);
			
			try {
				Properties packageProps = getPackageProperties(packageFile);
				addModules(".modules", packageProps, packageFile, moduleFiles);
			}
			catch (LauncherException e) {
				reportError(e.getMessage(), serverName);
			}
		}
	}
	
	/**
	 * Second pass: the first '.modules.<tag>' property whose tag is compatible with the current
	 * platform. It adds nothing while platform is still null.
	 */
	private static void findPlatformModules(ArrayList<File> packageFiles,
		String platform, String serverName, Map<File, ArrayList<File>> modulesMap) {
	
		for (int i = 0; i < packageFiles.size(); i++) {
			File packageFile = packageFiles.get(i);
			ArrayList<File> moduleFiles = modulesMap.get(packageFile);
			
			try {
				Properties packageProps = getPackageProperties(packageFile);
				addModules(
					findPlatformProperty(packageProps.stringPropertyNames(), platform),
					packageProps, packageFile, moduleFiles);
			}
			catch (LauncherException e) {
				reportError(e.getMessage(), serverName);
			}
		}		
	}

	/**
	 * Third pass: the '.modules.*.<product>' list for the current product.
	 */
	private static void findProductModules(ArrayList<File> packageFiles,
		String serverName, Map<File, ArrayList<File>> modulesMap) {
			
		for (int i = 0; i < packageFiles.size(); i++) {
			File packageFile = packageFiles.get(i);
			ArrayList<File> moduleFiles = modulesMap.get(packageFile);
			
			try {
				Properties packageProps = getPackageProperties(packageFile);
				addModules(
					findProductProperty(packageProps.stringPropertyNames()),
					packageProps, packageFile, moduleFiles);
			}
			catch (LauncherException e) {
				reportError(e.getMessage(), serverName);
			}
		}		
	}

	/**
	 * Fourth pass: a '.modules.<tag>.<product>' list that matches both the platform and the
	 * product.
	 */
	private static void findPlatformProductModules(ArrayList<File> packageFiles,
		String platform, String serverName, Map<File, ArrayList<File>> modulesMap) {
			
		for (int i = 0; i < packageFiles.size(); i++) {
			File packageFile = packageFiles.get(i);
			ArrayList<File> moduleFiles = modulesMap.get(packageFile);
			
			try {
				Properties packageProps = getPackageProperties(packageFile);
				addModules(
					findPlatformProductProperty(packageProps.stringPropertyNames(), platform),
					packageProps, packageFile, moduleFiles);
			}
			catch (LauncherException e) {
				reportError(e.getMessage(), serverName);
			}
		}		
	}

	/**
	 * Loads the package file as properties using the platform default charset. Open or read
	 * failures become LauncherException, and the reader is closed in both the success and the
	 * failure case.
	 */
	private static Properties getPackageProperties(File packageFile)
		throws LauncherException {
		
		InputStream is = null;
		try {
			is = new FileInputStream(packageFile);
		}
		catch (IOException e) {
			throw new LauncherException("Error opening package file " +
				packageFile.getPath());
		}
		BufferedReader reader =
			new BufferedReader(new InputStreamReader(is));
		Properties packageProps = new Properties();
		try {
			packageProps.load(reader);
		}
		catch (IOException e) {
			throw new LauncherException("Error reading package file " +
				packageFile.getPath());
		}
		finally {
			try {reader.close();} catch (IOException e) {}
		}
		
		return packageProps;
	}
	
	/**
	 * Splits a comma-separated list, trims each name and adds the resolved module file for it.
	 * Each name is looked up in the package's own directory, then in the launcher directory; names
	 * with no match are only traced. For example, 'a-1.0.jar, b()-2.0.jar' yields the lookups
	 * 'a-1.0.jar' and 'b()-2.0.jar'.
	 */
	private static void addModules(String modulesPropertyName, Properties packageProps,
		File packageFile, ArrayList<File> moduleFiles) {

		String mfList = modulesPropertyName == null ? null :
			packageProps.getProperty(modulesPropertyName);

		if (mfList != null) {
			File libDir = packageFile.getParentFile();
			int index = 0;
			int commaPos = 0;
			while (index < mfList.length()) {
				commaPos = mfList.indexOf(',', index);
				if (commaPos == -1) commaPos = mfList.length();
				String fileName = mfList.substring(index, commaPos).trim();
				strace("$$$ addModules: fileName=" + fileName);

				File moduleFile = getModuleFile(fileName, libDir);
				strace("$$$ addModules: moduleFile#1=" + moduleFile);
				// Now also look for matching module in launcher directory.
				if (moduleFile == null && !libDir.equals(launcherDir)) {
					moduleFile = getModuleFile(fileName, launcherDir);
					strace("$$$ addModules: moduleFile#2=" + moduleFile);
				}
				if (moduleFile != null) {
					strace("$$$ addModules: moduleFile=" + moduleFile);
					moduleFiles.add(moduleFile);
				}
				else {
					strace("$$$ addModules: module file '" + fileName + "' not found");
				}
				index = commaPos + 1;
			}
		}
	}		

	/**
	 * Returns the first matching property name in the set's iteration order, or null when platform
	 * is unset or nothing matches.
	 */
	private static String findPlatformProperty(Set<String> propertyNames,
		String platform) {
			
		String platformProperty = null;
		
		if (platform != null) {
			Iterator<String> it = propertyNames.iterator();
			while (it.hasNext()) {
				String pn = it.next();
				if (pn.startsWith(".modules.") && 
						isPlatformCompatible(platform, pn.substring(".modules.".length()))) {
					platformProperty = pn;
					break;
				}
			}
		}
		
		return platformProperty;
	}

	/**
	 * Matches '.modules.*.<product>' exactly, e.g. '.modules.*.linux' when product is 'linux'.
	 */
	private static String findProductProperty(Set<String> propertyNames) {
			
		String productProperty = null;
		
		if (product != null) {
			Iterator<String> it = propertyNames.iterator();
			while (it.hasNext()) {
				String pn = it.next();
				if (pn.startsWith(".modules.*.") && 
						pn.substring(".modules.*.".length()).equals(product)) {
					productProperty = pn;
					break;
				}
			}
		}
		
		return productProperty;
	}

	/**
	 * Matches '.modules.<tag>.<product>' where the tag is platform-compatible. For example,
	 * '.modules.linux-x64.linux' splits at the first dot after the prefix into 'linux-x64' and
	 * 'linux'. Both platform and product must be set.
	 */
	private static String findPlatformProductProperty(
		Set<String> propertyNames, String platform) {
			
		final String PREFIX = ".modules.";
			
		String platformProductProperty = null;
		
		if (platform != null && product != null) {

			Iterator<String> it = propertyNames.iterator();
			while (it.hasNext()) {
				String pn = it.next();
				if (pn.startsWith(PREFIX)) {
					int pos = pn.indexOf('.', PREFIX.length());
					if (pos == -1) continue;
					if (isPlatformCompatible(platform, pn.substring(PREFIX.length(), pos)) &&
							pn.substring(pos + 1).equals(product)) {
						platformProductProperty = pn;
						break;
					}
				}
			}
		}
		return platformProductProperty;
	}
	
	/**
	 * Feeds each package's modules to checkModules in package order, so launcher-directory
	 * packages are seen first. A version comparison error goes to reportError, and the rest of
	 * that package's modules are skipped.
	 */
	private static void checkPackageModules(ArrayList<File> packageFiles,
		String serverName, Map<File, ArrayList<File>> modulesMap,
		Map<String, File> moduleFiles,
		ArrayList<File> inactiveModules) {
			
		for (int i = 0; i < packageFiles.size(); i++) {
			File packageFile = packageFiles.get(i);
			ArrayList<File> packageModules = modulesMap.get(packageFile);
			
			try {
				checkModules(packageFile, packageModules, moduleFiles, inactiveModules);
			}
			catch (LauncherException e) {
				reportError(e.getMessage(), serverName);
			}
		}		
	}	
	
	/**
	 * Keeps one active file per module key in activeModules and adds superseded files to
	 * inactiveModules without duplicates. A higher version wins; at equal versions a
	 * launcher-directory file beats a libext one; equal versions in the same directory keep the
	 * first entry. For example, with 'foo-1.2.jar' in libext and 'foo-1.1.jar' in the launcher
	 * directory, 1.2 wins and the launcher file goes inactive.
	 */
	private static void checkModules(File packageFile, ArrayList<File> packageModules,
		Map<String, File> activeModules, ArrayList<File> inactiveModules)
		throws LauncherException {
		
		File libDir = packageFile.getParentFile();
		
		for (int i = 0; i < packageModules.size(); i++) {
			File moduleFile = packageModules.get(i);
			strace("$$$ checkModules: moduleFile=" + moduleFile);
			String moduleFileName = moduleFile.getName();
			
			String moduleVersion = getModuleVersion(moduleFileName);
			strace("$$$ checkModules: moduleVersion=" + moduleVersion);
			// An unversioned name records a launch error and is skipped; it does not stop the
			// scan.
			if (moduleVersion == null) {
				setLaunchError("Incorrect name for module file '" +
					moduleFile.getPath() + "'");
				continue;
			}
			
			String key = getModuleKey(moduleFileName);
			strace("$$$ checkModules: key=" + key);
			
			File lastVersion = activeModules.get(key);
			strace("$$$ checkModules: lastVersion=" + lastVersion);
			if (lastVersion == null) {
				activeModules.put(key, moduleFile);
			}
			else {
				int comparison = compareVersion(moduleVersion,
					getModuleVersion(lastVersion.getName()));
				if (comparison > 0) {
					activeModules.put(key, moduleFile);
					// Make sure we don't add multiple inactive entries for the same
					// module.
					if (!inactiveModules.contains(lastVersion))
						inactiveModules.add(lastVersion);
				}
				else if (comparison < 0) {
					if (!inactiveModules.contains(moduleFile))
						inactiveModules.add(moduleFile);
				}
				// For equal versions in different directories, the module
				// in the launcher directory is the active one.
				
				else if (launcherDir.equals(moduleFile.getParentFile()) &&
						 !launcherDir.equals(lastVersion.getParentFile())) {
					strace("$$$ checkModules: activeModules.put(" + key + ", " + moduleFile + ")");
					activeModules.put(key, moduleFile);
					if (!inactiveModules.contains(lastVersion)) {
						strace("$$$ checkModules: inactiveModules.add(" + lastVersion + ")");
						inactiveModules.add(lastVersion);
					}
				}
				else if (!launcherDir.equals(moduleFile.getParentFile()) &&
						 launcherDir.equals(lastVersion.getParentFile())) {
					strace("$$$ checkModules: found additional module in libExtDir");
					if (!inactiveModules.contains(moduleFile)) {
						strace("$$$ checkModules: inactiveModules.add(" + moduleFile + ")");
						inactiveModules.add(moduleFile);
					}
				}
				else {
					strace("$$$ checkModules: both in same directory and shared by multiple packages");
				}
			}
		}
	}
		
	/**
	 * Resolves a module name from a package list to a file in libDir. Candidates are jar or zip
	 * files, or '.dir' directories, that carry a version and have no '.jmdel' marker. An abstract
	 * name such as 'foo()-1.0.jar' matches platform-tagged files like 'foo(linux-x64)-1.0.jar';
	 * other names must equal the file name once any '#n' suffix is removed. The first match in
	 * listing order wins.
	 */
	private static File getModuleFile(String moduleName, File libDir) {
		// getAbstractModuleName rejects names without a version and may set platform from a
		// concrete tagged name.
		String modName = getAbstractModuleName(moduleName, libDir);
		if (modName == null) return null;
		
		FileFilter ff = new FileFilter() {
			public boolean accept(File f) {
				String fileName = f.getName();
				int index = fileName.length();
				// Names of four characters or fewer have no type and are rejected; the extension
				// check ignores letter case.
				String fileType = index > 4 ? fileName.substring(index - 4).toLowerCase() : null;
				return
					(f.isFile() && (".jar".equals(fileType) || ".zip".equals(fileType))) ||
					(f.isDirectory() && ".dir".equals(fileType));
			}
		};
		
		File targetFile = new File(libDir, moduleName);
		boolean isAbstract = isAbstractModuleName(moduleName);

		// Skip files marked for deletion and files without a version,
		// and use the first match.
		
		File moduleFile = null;
		boolean modChosen = false;
		
		for (File f : libDir.listFiles(ff)) {
		
			String fileName = f.getName();
			if (new File(libDir, fileName + ".jmdel").isFile()) continue;
			if (getModuleVersion(fileName) == null) continue;
			
			if (isAbstract) {
				// isAbstractMatch runs for every candidate, even after one is chosen, so its
				// platform updates and conflict errors see all tagged files.
				if (isAbstractMatch(fileName, targetFile, libDir)) {
					if (!modChosen) {
						moduleFile = f;
						modChosen = true;
					}
				}
			}
			else if (targetFile.equals(new File(libDir, getModFileName(fileName)))) {
				if (!modChosen) {
					moduleFile = f;
					modChosen = true;
				}
			}
		}
		
		return moduleFile;
	}

	/**
	 * Maps a concrete module name to its abstract form, or returns null when the name has no
	 * version. For example "midaza(linux-x64)-2.0.jar" becomes "midaza()-2.0.jar": the version
	 * dash is the last '-', so dashes inside the platform are kept. Empty parentheses are not
	 * treated as a platform. As a side effect the first platform seen becomes
	 * MinimLaunch.platform, and its directory becomes platformDir.
	 */
	private static String getAbstractModuleName(String fileName, File libDir) {
		String version = getModuleVersion(fileName);
		if (version != null) {
			int versionDash = fileName.lastIndexOf('-');
			String nameBeforeVersion = fileName.substring(0, versionDash);
	
			if (nameBeforeVersion.charAt(nameBeforeVersion.length() - 1) == ')') {
				int platPos = nameBeforeVersion.lastIndexOf('(');
				if (platPos > 0 && platPos < nameBeforeVersion.length() - 2) {
					String modulePlatform = nameBeforeVersion.substring(
						platPos + 1, nameBeforeVersion.length() - 1).toLowerCase();
					
					if (MinimLaunch.platform == null) {
						MinimLaunch.platform = modulePlatform;
						MinimLaunch.platformDir = libDir;
					}
					// A preferred tag replaces the current platform, e.g. 'linux-armv7hf' gives
					// way to 'linux-armv7'.
					if (isPlatformUpdate(MinimLaunch.platform, modulePlatform)) {
						MinimLaunch.platform = modulePlatform;
					}
					if (isPlatformCompatible(MinimLaunch.platform, modulePlatform)) {
						// Prefer the launcher directory as the platform directory.
						if (!platformDir.equals(libDir) &&
								libDir.equals(launcherDir)) {
							platformDir = libDir;
						}
						fileName = nameBeforeVersion.substring(0, platPos) + "()" +
							fileName.substring(versionDash);
					}
					else {
						// An incompatible tag makes the name unresolvable and records a conflict
						// such as 'linux-x64 / windows-x86'.
						fileName = null;
						setLaunchError("Runtime platform conflict: " +
							MinimLaunch.platform + " / " + modulePlatform);
					}
				}
			}
		}
		else {
			fileName = null;
		}
		return fileName;
	}

	/**
	 * True when ext is a preferred replacement for origin. Some pairs hold everywhere, such as
	 * linux-armv7hf to linux-armv7, and linux-x86 or linux-x64 to linux-intel. Other pairs hold
	 * only when the matching libext path test or os.name test passes.
	 */
	private static boolean isPlatformUpdate(String origin, String ext) {
		boolean update = false;
		if ("linux-armv7hf".equals(origin) && "linux-armv7".equals(ext)) {
			update = true;
		}
		// On Synology, allow these platform fallbacks.
		else if (isSynology()) {
			if ("linux-arm".equals(origin)) {
				if ("linux-armv7".equals(ext) ||
					"linux-armv7hf".equals(ext)) {
					update = true;
				}
			}
			else if ("linux-ppc".equals(origin)) {
				if ("linux-ppc500".equals(ext)) {
					update = true;
				}
			}
			else if ("syno-x86".equals(origin)) {
				if ("syno-intel".equals(ext)) {
					update = true;
				}
			}
			else if ("linux-x64".equals(origin)) {
				if ("syno-intel".equals(ext)) {
					update = true;
				}
			}
		}
		if (isWindows()) {
			if ("windows-x86".equals(origin)) {
				if ("windows".equals(ext)) {
					update = true;
				}
			}
			else if ("windows-x64".equals(origin)) {
				if ("windows".equals(ext)) {
					update = true;
				}
			}
		}
		if (isMacOS()) {
			if ("macosx-x64".equals(origin) && "macos".equals(ext)) {
				update = true;
			}
		}
		if ("linux-x86".equals(origin)) {
			if ("linux-intel".equals(ext)) {
				update = true;
			}
		}
		else if ("linux-x64".equals(origin)) {
			if ("linux-intel".equals(ext)) {
				update = true;
			}				
		}
		return update;
	}
	
	/**
	 * Compatible means equal, or origin is the preferred replacement of ext. For example, origin
	 * 'linux-armv7' with ext 'linux-armv7hf' is compatible, but the reverse is not.
	 */
	private static boolean isPlatformCompatible(String origin, String ext) {
		return origin.equals(ext) || isPlatformUpdate(ext, origin);
	}
	
	private static boolean isWindows() {
		String osName = System.getProperty("os.name");
		return osName != null && osName.startsWith("Windows");
	}
	
	private static boolean isMacOS() {
		return System.getProperty("os.name").startsWith("Mac OS X");
	}
	
	/**
	 * Each product test compares libExtDirPath with a fixed suffix or a full path, and is false
	 * when the property is unset.
	 */
	private static boolean isQNAP() {
		return libExtDirPath != null &&
			libExtDirPath.endsWith(".qpkg/LansaLor/libext");
	}
	
	private static boolean isSynology() {
		return libExtDirPath != null &&
			libExtDirPath.endsWith("@appstore/LansaLor/libext");
	}
	
	private static boolean isASUSTOR() {
		return
			"/volume1/.@plugins/AppCentral/lansalor/libext".equals(libExtDirPath);
	}

	private static boolean isReadyNAS() {
		return
	  		"/etc/frontview/addons/bin/LANSALOR/libext".equals(libExtDirPath);
	}
	
	private static boolean isMelco() {
		return "/mnt/system/config/Apps/LansaLor/lansalor/libext".equals(libExtDirPath)
			|| "/mnt/system/config/Apps/lansalor/libext".equals(libExtDirPath)
			|| "/mnt/app/opt/LansaLor/lansalor/libext".equals(libExtDirPath)
			|| "/mnt/app/lansalor/libext".equals(libExtDirPath);
	
	}
	
	/**
	 * True only for a versioned name with an empty '()' directly before the version dash, e.g.
	 * 'foo()-1.0.jar'. Neither 'foo(linux)-1.0.jar' nor 'foo-1.0.jar' is abstract.
	 */
	private static boolean isAbstractModuleName(String fileName) {
		String version = getModuleVersion(fileName);
		if (version != null) {
			int versionDash = fileName.lastIndexOf('-');
			int platPos;
			String nameBeforeVersion = fileName.substring(0, versionDash);
			char term = nameBeforeVersion.charAt(nameBeforeVersion.length() - 1);
			if (term == ')') {
				platPos = nameBeforeVersion.lastIndexOf('(');
				if (platPos > 0 && platPos == nameBeforeVersion.length() - 2) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Removes a '#n' suffix placed before the extension, so 'foo-1.0#2.jar' gives 'foo-1.0.jar'.
	 * The name stays unchanged when '#' is followed by '-', as in 'foo#-1.0.jar', or when '#' is
	 * the first or last character of the base name.
	 */
	private static String getModFileName(String fileName) {
		int lastDot = fileName.lastIndexOf('.');
		if (lastDot == -1) lastDot = fileName.length();
		String baseFileName = fileName.substring(0, lastDot);
		String ext = fileName.substring(lastDot);
		int lastSuffix = baseFileName.lastIndexOf(OLD_MODULE_SUFFIX_EXTRA);
		if (lastSuffix > 0 && lastSuffix < baseFileName.length() - 1) {
			if (baseFileName.charAt(lastSuffix + 1) != '-') {
				// Trim off the integer suffix.
				baseFileName =
					baseFileName.substring(0, lastSuffix) + ext;
			}
			else {
				baseFileName = fileName;
			}
		}
		else {
			baseFileName = fileName;
		}
		return baseFileName;
	}
	
	/**
	 * Tests whether a platform-tagged file name reduces to targetFile's abstract name, e.g.
	 * 'foo(linux-x64)-1.0.jar' against 'foo()-1.0.jar'. On a name match it updates platform the
	 * way getAbstractModuleName does, and it returns true only when the tag is compatible.
	 */
	private static boolean isAbstractMatch(String fileName,
		File targetFile, File libDir) {
			
		fileName = getModFileName(fileName);
		
		int versionDash = fileName.lastIndexOf('-');
		String nameBeforeVersion = fileName.substring(0, versionDash);
		char term = nameBeforeVersion.charAt(nameBeforeVersion.length() - 1);

		if (term == ')') {
			int platPos = nameBeforeVersion.lastIndexOf('(');
			if (platPos > 0 && platPos < nameBeforeVersion.length() - 2) {
				String abstractFileName = nameBeforeVersion.substring(0, platPos) + "()" +
					fileName.substring(versionDash);
				if (targetFile.equals(new File(libDir, abstractFileName))) {
					String modulePlatform = nameBeforeVersion.substring(
						platPos + 1, nameBeforeVersion.length() - 1).toLowerCase();
					if (MinimLaunch.platform == null) {
						MinimLaunch.platform = modulePlatform;
						MinimLaunch.platformDir = libDir;
					}
					if (isPlatformUpdate(MinimLaunch.platform, modulePlatform)) {
						MinimLaunch.platform = modulePlatform;
					}
					if (isPlatformCompatible(platform, modulePlatform)) {
						// Prefer the launcher directory as the platform directory.
						if (!platformDir.equals(libDir) &&
								libDir.equals(launcherDir)) {
							platformDir = libDir;
						}
						return true;
					}
					else {
						// Report a conflict unless the platform came from the
						// launcher directory and this module does not.
						if (libDir.equals(launcherDir) || !platformDir.equals(launcherDir)) {
							setLaunchError("Runtime platform conflict: " +
								platform + " / " + modulePlatform);
						}
					}
				}
			}
		}
		return false;
	}
		
	/**
	 * Builds the key shared by all versions of a module: the lower-cased name before the last
	 * dash, with any platform tag reduced to '()', plus '-*'. For example,
	 * 'Foo(linux-x64)-1.0.jar' gives 'foo()-*'. Returns null for unversioned names.
	 */
	private static String getModuleKey(String fileName) {
		String key = null;
		String version = getModuleVersion(fileName);
		if (version != null) {
			int versionDash = fileName.lastIndexOf('-');
			key = fileName.substring(0, versionDash).toLowerCase();
			String term = "";
			if (key.charAt(key.length() - 1) == ')') {
				int platPos = key.lastIndexOf('(');
				if (platPos > 0 && platPos < key.length() - 2) {
					key = key.substring(0, platPos);
					term = "()";
				}
			}
			// A trailing old suffix character is mapped to the current one.
			if (key.charAt(key.length() - 1) == OLD_MODULE_SUFFIX_EXTRA) {
				key = key.substring(0, key.length() - 1) +
					MODULE_SUFFIX_EXTRA;
			}
			key += term + "-*";
		}
		return key;
	}
	
	/**
	 * Writes a heap dump named '<server>-heapdump-<yyyyMMdd-HHmmss>.hprof' in the config directory
	 * and returns its path. Any failure is reported with its stack trace and yields null. With no
	 * config directory, the name is relative to the working directory.
	 */
	private static String createHeapDump(String serverName, Properties props) {
		String outputFile = null;
		try {
			HotSpotDiagnosticMXBean hsdiag =
				ManagementFactory.newPlatformMXBeanProxy(
					ManagementFactory.getPlatformMBeanServer(),
					HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
			Date now = new Date();
			String fileName = serverName.toLowerCase() +
				"-heapdump-" + formatter.format(now) + ".hprof";
			File configDir = getConfigDir(props);
			File dumpFile = new File(configDir, fileName);
			outputFile = dumpFile.getPath();
			// The true argument limits the dump to reachable objects.
			hsdiag.dumpHeap(outputFile, true);
		}
		catch (Throwable t) {
			String message =
				"Error from createHeapDump: " +
				getStackTrace(t);
			reportError(message, serverName);
			outputFile = null;
		}
		return outputFile;
	}
	
	/**
	 * Collects info for all threads, including locked monitors and synchronizers, and writes it
	 * through doWriteThreadDump. Failures are reported and yield null.
	 */
	private static String writeThreadDump(String serverName, Properties props) {
		String outputFile = null;
		try {
			ManagementFactory.getPlatformMBeanServer();
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			ThreadInfo[] infos = bean.getThreadInfo(
				bean.getAllThreadIds(), true, true);
			outputFile = doWriteThreadDump(infos, serverName, props);
		}
		catch (Throwable t) {
			String message =
				"Error from writeThreadDump: " +
				getStackTrace(t);
			reportError(message, serverName);
		}
		return outputFile;
	}
	
	/**
	 * Renders the full stack trace of t, with its causes, as a string for error messages.
	 */
	private static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}
	
	/**
	 * Writes '<server>-threads-<yyyyMMdd-HHmmss>.log' in the config directory: a header line, then
	 * one block per thread. Null entries, which the thread bean returns for threads no longer
	 * alive, are skipped. Returns null only when the file cannot be opened; after a write or close
	 * failure the error is reported and the name is still returned.
	 */
	private static String doWriteThreadDump(
		ThreadInfo[] infos, String serverName, Properties props) {
		
		String timeStr = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		String fileName = serverName.toLowerCase() + "-threads-" + timeStr + ".log";
		File configDir = getConfigDir(props);
		File outputFile = new File(configDir, fileName);
		String outputFileName = outputFile.getPath();
				
		BufferedWriter writer = null;
		try
		{
			FileOutputStream fos = new FileOutputStream(outputFile, false);
			writer = new BufferedWriter(new OutputStreamWriter(fos));
		}
		catch (IOException e) {
			try {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e1) {}
				}
			}
			catch (Throwable t) {
				reportError(
					"Error opening thread dump file '" +
					outputFileName + "': " + e, serverName);
				return null;
			}
			reportError(
				"Error opening thread dump file '" +
				outputFileName + "': " + e, serverName);
			return null;
		}
	
		try {
			writer.write(NEWLINE);
			writer.write(serverName + " thread dump, produced at ");
			writer.write(timeStr);
			writer.write(NEWLINE);
			for (int i = 0; i < infos.length; i++) {
				if (infos[i] != null) writeThreadInfo(infos[i], writer);
			}
		}
		catch (IOException e) {
			try {
				writer.close();
			} catch (IOException e1) {}
			reportError(
				"Error writing thread dump file '" +
				outputFileName + "': " + e, serverName);
			return outputFileName;
		}
		try {
			writer.close();
		} catch (IOException e) {
			reportError(
				"Error closing thread dump file '" +
				outputFileName + "': " + e, serverName);
		}
		
		return outputFileName;
	}
	
	/**
	 * Formats one thread: a header with name, id, state and flags, then each frame. The lock being
	 * waited on follows the top frame, each monitor appears under the frame that took it, and
	 * owned synchronizers come last.
	 */
	private static void writeThreadInfo(ThreadInfo info, BufferedWriter writer)
	throws IOException {
		StackTraceElement[] stackTrace = info.getStackTrace();
		MonitorInfo[] monitors = info.getLockedMonitors();
		LockInfo[] locks = info.getLockedSynchronizers();
		writer.write(NEWLINE);
		writer.write("\"" + info.getThreadName() + "\" id=" + info.getThreadId() + " " +
			info.getThreadState() +
			(info.isSuspended() ? " (suspended)" : "") +
			(info.isInNative() ? " (in native)" : ""));
		writer.write(NEWLINE);
		for (int i = 0; i < stackTrace.length; i++) {
			writer.write("\tat " + stackTrace[i]);
			writer.write(NEWLINE);
			if (i == 0 && info.getLockInfo() != null) {
				writer.write("\t- " + 
					(info.getThreadState() == Thread.State.BLOCKED ? "blocked" : "waiting") +
					" on " + info.getLockInfo());
				writer.write(NEWLINE);
				if (info.getLockOwnerName() != null) {
					writer.write("\t- owned by \"" + info.getLockOwnerName() +
						"\" id=" + info.getLockOwnerId());
					writer.write(NEWLINE);
				}
			}
			for (int j = 0; j < monitors.length; j++) {
				MonitorInfo monitor = monitors[j];
				// A monitor's locked stack depth is the index of the frame that locked it, so it
				// is printed right below that frame.
				if (monitor.getLockedStackDepth() == i) {
					writer.write("\t- locked " + monitor);
					writer.write(NEWLINE);
				}
			}
		}
		if (locks.length > 0) {
			writer.write("\tLocked synchronizers:");
			writer.write(NEWLINE);
			for (int i = 0; i < locks.length; i++) {
				writer.write("\t- " + locks[i]);
				writer.write(NEWLINE);
			}
		}
	}
	
	/**
	 * Follows the same pattern as getLibExtDir for the '.configDir' property: the directory is
	 * created if missing. The result is null if the property is unset, the path is a file, or the
	 * directory cannot be created.
	 */
	private static File getConfigDir(Properties props) {
		String configDirPath = props.getProperty(".configDir");
		File configDir = null;
		if (configDirPath != null) {
			configDir = new File(configDirPath);
			if (configDir.exists() && !configDir.isDirectory()) {
				configDir = null;
			}
			if (configDir != null && !configDir.exists()) configDir.mkdirs();
			if (configDir != null && !configDir.isDirectory()) {
				configDir = null;
			}
		}
		return configDir;
	}
}

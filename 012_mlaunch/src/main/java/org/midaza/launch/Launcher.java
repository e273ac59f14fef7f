package org.midaza.launch;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;

/**
 * Helpers of the launcher jars: where the launcher is, module names and versions, and error
 * reports before the runtime has a log.
 */
public class Launcher {

	/**
	 * The jar (or class folder) that holds the given class.
	 */
	public static File getLauncherJar(Class<?> launcherClass) throws LauncherException {
		CodeSource source = launcherClass.getProtectionDomain().getCodeSource();
		if (source == null) {
			throw new LauncherException("Location of " + launcherClass.getName() + " not known");
		}
		try {
			return new File(source.getLocation().toURI());
		}
		catch (URISyntaxException | IllegalArgumentException e) {
			throw new LauncherException("Location of " + launcherClass.getName() +
				" not known: " + source.getLocation());
		}
	}

	/**
	 * The folder of the launcher jar: the lib folder.
	 */
	public static File getLauncherDir(Class<?> launcherClass) throws LauncherException {
		return getLauncherJar(launcherClass).getAbsoluteFile().getParentFile();
	}

	/**
	 * Never returns: the error is printed and the process exits with status 101.
	 */
	public static void reportError(String errorMessage, String programName) {
		System.err.println(programName + ": " + errorMessage);
		System.exit(101);
	}

	public static boolean isMacOSX() {
		String osName = System.getProperty("os.name");
		return osName != null && osName.startsWith("Mac OS X");
	}

	public static boolean isWindows() {
		String osName = System.getProperty("os.name");
		return osName != null && osName.startsWith("Windows");
	}

	/**
	 * An empty value counts as missing.
	 */
	public static String getSystemProperty(String name) throws LauncherException {
		String value = System.getProperty(name);
		if (value == null || "".equals(value)) {
			throw new LauncherException("System property not found: " + name);
		}
		return value;
	}

	/**
	 * An empty value counts as missing.
	 */
	public static String getEnv(String name) throws LauncherException {
		String value = System.getenv(name);
		if (value == null || "".equals(value)) {
			throw new LauncherException("Environment variable not found: " + name);
		}
		return value;
	}

	/**
	 * The libext folder beside the lib folder: /opt/x/lib gives /opt/x/libext.
	 */
	public static String getDefaultLibExtDir(File launcherDir, String configDir) {
		File parent = launcherDir.getAbsoluteFile().getParentFile();
		return new File(parent != null ? parent : launcherDir, "libext").getPath();
	}

	/**
	 * This launcher sets no URL stream handlers, so there are none to reset.
	 */
	public static void resetStreamHandlers() {
	}

	/**
	 * Class loader over the latest version of the module moduleKey ("name" of
	 * "name-1.2.jar") found in the lib folder or the libext folder. Reports an error if there is
	 * none.
	 */
	public static URLClassLoader getModuleLoader(File launcherDir, String libExtDir,
		String moduleKey, String programName) {

		File module = null;
		String moduleVersion = null;
		File[] dirs = { launcherDir, libExtDir != null ? new File(libExtDir) : null };
		for (File dir : dirs) {
			File[] files = (dir != null ? dir.listFiles() : null);
			if (files == null) continue;
			for (File f : files) {
				String name = f.getName();
				String version = getModuleVersion(name);
				if (version == null || !name.endsWith(".jar") ||
					!name.substring(0, name.lastIndexOf('-')).equalsIgnoreCase(moduleKey) ||
					new File(dir, name + ".jmdel").exists()) continue;
				try {
					if (module == null || compareVersion(version, moduleVersion) >= 0) {
						module = f;
						moduleVersion = version;
					}
				}
				catch (LauncherException e) {}
			}
		}
		if (module == null) {
			reportError("Module not found: " + moduleKey, programName);
		}
		try {
			return new URLClassLoader(new URL[] { module.toURI().toURL() },
				Launcher.class.getClassLoader());
		}
		catch (MalformedURLException e) {
			reportError("Incorrect URL format for module " + module, programName);
			return null;
		}
	}

	/**
	 * The version of a module file name: "name-1.2.3.jar" gives "1.2.3", and "name-1.2#1.jar"
	 * gives "1.2". Returns null when the name has no version of digits and dots.
	 */
	public static String getModuleVersion(String fileName) {
		String name = fileName;
		String suffix = (name.length() > 4 ? name.substring(name.length() - 4).toLowerCase() : "");
		if (".jar".equals(suffix) || ".zip".equals(suffix) || ".dir".equals(suffix)) {
			name = name.substring(0, name.length() - 4);
		}
		int i = name.lastIndexOf('-');
		if (i <= 0 || i == name.length() - 1) return null;
		String version = name.substring(i + 1);
		i = version.indexOf('#');
		if (i > 0) version = version.substring(0, i);
		return version.matches("[0-9]+(\\.[0-9]+)*") ? version : null;
	}

	/**
	 * Compares dotted versions number by number; a missing number counts as 0.
	 */
	public static int compareVersion(String version1, String version2) throws LauncherException {
		String[] numbers1 = version1.split("\\.");
		String[] numbers2 = version2.split("\\.");
		try {
			for (int i = 0; i < Math.max(numbers1.length, numbers2.length); i++) {
				int value1 = (i < numbers1.length && !"".equals(numbers1[i]) ?
					Integer.parseInt(numbers1[i]) : 0);
				int value2 = (i < numbers2.length && !"".equals(numbers2[i]) ?
					Integer.parseInt(numbers2[i]) : 0);
				if (value1 != value2) return value1 - value2;
			}
		}
		catch (NumberFormatException e) {
			throw new LauncherException("Version comparison failure for " + version1 +
				" and " + version2);
		}
		return 0;
	}
}

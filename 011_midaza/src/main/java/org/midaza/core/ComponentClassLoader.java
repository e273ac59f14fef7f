/*
 * Loads component classes from a set of URLs, deciding per package whether to delegate to the
 * parent loader or define the class locally. The decision comes from exact or "prefix.*" entries
 * registered through addParentPackage and addLocalPackage, or else from a resource-comparison
 * heuristic, and is cached in the packages map. Jar files reached through findResource are tracked
 * so closeJarFiles can release them. init must run before findLibrary, since it sets the
 * nativeCache directory handed to the launcher.
 */
package org.midaza.core;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;

import org.midaza.Log;

public class ComponentClassLoader extends URLClassLoader {

	private URL[] urlArray;
	private Properties props;
	private LauncherImpl launcher;
	private Log log;
	/**
	 * Keys are exact package names or wildcard keys ending in ".*"; names resolved through a
	 * wildcard are copied in as exact keys.
	 */
	private Map<String, Boolean> packages; // true for parent, false for local
	private Set<JarFile> jarFiles;
	private File nativeCache;
	private boolean debugInit;
	
	public ComponentClassLoader(URL[] urlArray, ClassLoader parent, 
			                                         Properties props,
			                                         LauncherImpl launcher, 
			                                         Log log) {
		super(urlArray, parent);
		packages = new HashMap<String, Boolean>();
		jarFiles = new HashSet<JarFile>();
		this.urlArray = urlArray;
		this.props = props;
		this.launcher = launcher;
		this.log = log;
	}
	
	/**
	 * A path that exists but is not a directory is logged and left in place.
	 */
	public void init() {
		// remove old native cache and tmp dirs from past runs
		String configDir = props.getProperty(".configDir");
		File f = new File(configDir, "native");
		if (f.isDirectory()) {
			deleteDir(f);
		}
		else if (f.exists()) {
			log.error("Unexpected file type for native library cache " + f.getAbsolutePath());
		}
		f = new File(configDir, "tmp/native");
		if (f.isDirectory()) {
			deleteDir(f);
		}
		else if (f.exists()) {
			log.error("Unexpected file type for native library cache " + f.getAbsolutePath());
		}
		f = new File(configDir, "tmp");
		if (f.isDirectory()) {
			deleteDir(f);
		}
		else if (f.exists()) {
			log.error("Unexpected file type for temporary directory " + f.getAbsolutePath());
		}
		// truncate native library cache for our run
		String tmpDir = props.getProperty(".tmpDir");
		nativeCache = new File(tmpDir, "native");
		if (nativeCache.isDirectory()) {
			deleteDir(nativeCache);
		}
		else if (nativeCache.exists()) {
			log.error("Unexpected file type for native library cache " + nativeCache.getAbsolutePath());
		}
	}
	
	public void initLog() {
		if (log.isDebug()) {
			for (int i = 0; i < urlArray.length; i++) {
				log.debug("component classloader URL: " + urlArray[i]);
			}
		}
	}
	
	/**
	 * modified URLClassLoader function to allow finer control over which 
	 * class loader is used to resolve referenced classes.  Normally, the system
	 * classloader is used to resolve any classes not present in the
	 * local class loader. This breaks plugins based on common APIs where the plugin 
	 * implementations may be in local JARs but the APIs (which must share the same
	 * class loader with the application to match properly) are in the system
	 * common path.  The approach taken here is to specify which packages should
	 * be resolved using the common class loader. 
	 */
	protected Class<?> loadClass(String name, boolean resolve)
			                                throws ClassNotFoundException {
		// For "org.midaza.Foo" the package is "org.midaza"; a name with no dot is in the default
		// package and always goes to the parent.
		int i = name.lastIndexOf('.');
		if (i != -1) {
			if (checkParent(name.substring(0, i), name)) {
				log.trace("ComponentClassLoader: using parent class loader for class " + name);
				// super.loadClass asks the parent first and only then falls back to this loader's
				// own URLs.
				return super.loadClass(name, resolve);
			}
			else {
			    // This unsynchronized check is repeated inside the synchronized findLocalClass, so
			    // two threads racing on the same name do not define the class twice.
			    Class c = findLoadedClass(name);
			    if (c == null) {
			    	c = findLocalClass(name);
			    }
			    if (resolve) {
			    	resolveClass(c);
			    }
			    return c;
			}
		}
		else {
			log.trace("ComponentClassLoader: using parent loader for unpackaged class " + name);
			return super.loadClass(name, resolve);
		}
	}

	 
	/**
	 * Opening a connection on a jar: URL registers its JarFile for closeJarFiles; an IOException
	 * is ignored because the URL is still returned. The checkParent heuristic calls this method
	 * too, so its lookups also register jars.
	 */
	public URL findResource(final String name) {
		log.trace("ComponentClassLoader: findResource " + name);
		URL res = super.findResource(name);
		if (null != res && "jar".equals(res.getProtocol())) {
			try {
                getURLConnection(res);
			}
			catch (IOException e) {
				// ignore
			}
		}
		return res;
	}
	
	/**
	 * Close failures are only logged at debug level and the set is cleared regardless, so a jar
	 * that failed to close is not retried.
	 */
	public void closeJarFiles() {        
		log.debug("ComponentClassLoader: closing jar files");
        synchronized (jarFiles) {
            for (JarFile jarFile : jarFiles) {
                log.debug("ComponentClassLoader: closing jar file " + jarFile.getName());
                try {
                    jarFile.close();
                }
                catch (IOException e) {
                    log.debug("ComponentClassLoader: exception closing " + jarFile.getName() + ": " + e);
                    // ignore
                }
            }
            jarFiles.clear();
        }
    }
	
    private URLConnection getURLConnection(URL url) throws IOException {
        URLConnection urlc = url.openConnection();
        if (urlc instanceof JarURLConnection) {
            JarFile jarFile = ((JarURLConnection) urlc).getJarFile();
            synchronized (jarFiles) {
                if (jarFiles.add(jarFile)) {
                    log.debug("ComponentClassLoader: added jar file entry for " + jarFile.getName());
                }
            }
        }
        return urlc;
	}
	
	/**
	 * A class missing from this loader's URLs is asked of the parent, whose loadClass throws
	 * ClassNotFoundException if it cannot find it either.
	 */
	private synchronized Class<?> findLocalClass(String name)
	                          throws ClassNotFoundException {
		Class c = findLoadedClass(name);
		if (c == null) {
			log.trace("ComponentClassLoader: using local class loader for class " + name);
			try {
				c = findClass(name);
			}
			catch (ClassNotFoundException e) {
				// look in parent as a backup, although this is unexpected
				c = getParent().loadClass(name);
			}
		}
		return c;
	}

	/**
	 * Registered entries and wildcards win. Otherwise, if a Package of that name is already known,
	 * the class resource is looked up in both loaders and the package goes local only when both
	 * lookups succeed and differ. An unknown package goes local: unregistered "com.acme" is cached
	 * as false, so every later class in it loads locally.
	 */
	private synchronized boolean checkParent(String name, String className) {
		Boolean parent = getPackageValue(name);
		if (parent == null) {
			if (getPackage(name) != null) {
				// use a heuristic to see if the previously loaded class here came
				// from the parent or the local URLs
				String uriName = className.replace('.', '/') + ".class";
				URL p = getParent().getResource(uriName);
				URL q = findResource(uriName);
				if (p != null && q != null && !p.equals(q)) {
					log.debug("ComponentClassLoader: class resource mismatch, using local loader for package " + name);
					parent = false;
				}
				else {
				    log.trace("ComponentClassLoader: using parent class loader for package " + name);
				    parent = true;
				}
			}
			else {
				log.trace("ComponentClassLoader: using local class loader for package " + name);
				parent = false;
			}
			packages.put(name, parent);
		}
		return parent;
	}
	
	/**
	 * System.mapLibraryName turns "foo" into a platform file name such as "libfoo.so"; if that
	 * resource is missing, "libfoo.so.64" or "libfoo.so.32" is tried according to
	 * sun.arch.data.model. Returning null leaves the JVM to search its usual library path.
	 */
	protected String findLibrary(String libName) {
		// finds library on local path, falling back to data model specific names
		log.trace("finding native library " + libName);
		String libFileName = System.mapLibraryName(libName);
		String resourceName = libFileName;
		URL url = getResource(resourceName);
		if (url == null) {
			String model = System.getProperty("sun.arch.data.model");
			if ("64".equals(model)) {
				resourceName = libFileName + ".64";
				url = getResource(resourceName);
			}
			else if ("32".equals(model)) {
				resourceName = libFileName + ".32";
				url = getResource(resourceName);
			}
		}
		if (url == null) {
			return null;
		}
		log.trace("native library resource URL is " + url);
		// prepare path
		return launcher.getResourceFile(url, resourceName, libFileName, nativeCache);
	}
	
	/**
	 * An existing true entry is kept silently and an existing false one is kept with an error;
	 * checkWildcard conflicts are only logged and the entry is stored anyway. Since
	 * getPackageValue copies resolved names in, a package already looked up cannot be reassigned.
	 */
	public synchronized void addParentPackage(String packageName) {
		Boolean parent = packages.get(packageName);
		if (parent == null) {
			checkWildcard(packageName, true);
			packages.put(packageName, true);
		}
		else if (!parent) {
			log.error("ComponentClassLoader: can't change local setting for loaded package " + packageName);
		}
	}
	
	public synchronized void addLocalPackage(String packageName) {
		Boolean parent = packages.get(packageName);
		if (parent == null) {
			checkWildcard(packageName, false);
			packages.put(packageName, false);
		}
		else if (parent) {
			log.error("ComponentClassLoader: can't change parent setting for loaded package " + packageName);
		}
	}
    
	/**
	 * Walks up the name: for "a.b.c" it tries "a.b.c", then "a.b.*", then "a.*", so the nearest
	 * wildcard wins. A wildcard does not cover its own stem: "a.b.*" never matches "a.b", whose
	 * lookup goes straight to "a.*".
	 */
	private Boolean getPackageValue(String name) {
		Boolean parent = packages.get(name);
		if (parent == null) {
			String stem = name;
			while (parent == null) {
				int i = stem.lastIndexOf('.');
				if (i != -1) {
					stem = stem.substring(0,  i);
				}
				else {
					break;
				}
			    parent = packages.get(stem + ".*");
			}
		    if (parent != null) {
		    	packages.put(name, parent);
		    }
		}
		return parent;
	}
	
	/**
	 * version is the setting being registered, true for parent. For "a.b.c" the loop checks
	 * "a.b.*" and "a.*"; a wildcard "a.b.*" is also compared against every existing key starting
	 * with "a.b.", cached names included.
	 */
	private void checkWildcard(String name, boolean version) {
		String prefix = name;
		while (true) {
			// check for any prefix conflicts
			int idx = prefix.lastIndexOf('.');
			if (idx == -1) {
				break;
			}
			prefix = prefix.substring(0, idx);
			Boolean v = packages.get(prefix + ".*");
			if (v != null) {
				// ensure the prefix wildcard doesn't conflict
				if (version != v) {
					log.error("ComponentClassLoader: wildcard stem conflict for package " + name);
				}
			}
		}
		// check for any wildcard overrides
		if (name.endsWith(".*")) {
			prefix = name.substring(0, name.length() - 1);
			Set<Map.Entry<String, Boolean>> entries = packages.entrySet();
			Iterator<Map.Entry<String, Boolean>> it = entries.iterator();
			while (it.hasNext()) {
				Map.Entry<String, Boolean> entry = it.next();
				if (entry.getKey().startsWith(prefix)) {
					if (version != entry.getValue()) {
						log.error("ComponentClassLoader: wildcard extension conflict for package " + name);
					}
				}
			}
		}
	}
	
	/**
	 * Recursive and depth first; failures are logged and skipped, so a directory still holding an
	 * undeletable entry is left in place with an error.
	 */
	private void deleteDir(File f) {
		File[] files = f.listFiles();
		for (File file: files) {
			if (file.isFile()) {
				if (!file.delete()) {
					log.error("Unable to delete file " + file.getAbsolutePath());
				}
			}
			else if (file.isDirectory()) {
				deleteDir(file);
			}
			else {
				log.error("Unexpected file type " + file.getAbsolutePath());
			}
		}
		if (!f.delete()) {
			log.error("Unable to delete directory " + f.getAbsolutePath());
		}
	}
	
}

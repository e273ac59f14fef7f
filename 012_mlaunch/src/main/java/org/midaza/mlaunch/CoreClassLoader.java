package org.midaza.mlaunch;

import java.net.URL;
import java.net.URLClassLoader;

public class CoreClassLoader extends URLClassLoader {
    private static boolean jmTrace = "true".equals(System.getProperty("org.midaza.trace"));

    public CoreClassLoader(URL[] urls, ClassLoader parent) {
        super (urls, parent);
    }

    /**
     * Classes under org.midaza.core. are loaded child-first from this loader's own URLs;
     * everything else goes parent-first. A core class missing from the URLs fails with
     * ClassNotFoundException and never falls back to the parent.
     */
    protected Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException
    {
        if (name.startsWith("org.midaza.core.")) {
            Class c = findLoadedClass(name);
            if (c == null) {
                if (jmTrace) {
                    strace("CoreClassLoader: using local class loader for class " + name);
            }
                // findClass defines the class here, so a copy visible to the parent stays
                // separate.
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }

        if (jmTrace) {
            strace("CoreClassLoader: using parent class loader for class " + name);
        }
        return super.loadClass(name, resolve);
    }

    private static void strace(String msg) {
        if (jmTrace) {
            System.err.println(msg);
        }
    }
}

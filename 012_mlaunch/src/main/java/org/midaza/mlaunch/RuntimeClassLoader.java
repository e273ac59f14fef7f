/*
 * Loads classes sitting directly in package org.midaza child-first from its own URLs, refuses
 * every class under org.midaza.core. with ClassNotFoundException, and sends everything else
 * parent-first.
 */
package org.midaza.mlaunch;

import java.net.URL;
import java.net.URLClassLoader;

public class RuntimeClassLoader extends URLClassLoader {
    private static boolean jmTrace = "true".equals(System.getProperty("org.midaza.trace"));

    public RuntimeClassLoader(URL[] urls, ClassLoader parent) {
        super (urls, parent);
    }

    protected Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException
    {
        // This matches only classes directly in org.midaza, whose last dot sits at index 10:
        // org.midaza.Foo matches, org.midaza.mlaunch.Foo does not.
        if (name.startsWith("org.midaza.")
            && name.lastIndexOf('.') == "org.midaza".length()) {
            // Reusing a class this loader already defined avoids defining it twice.
            Class c = findLoadedClass(name);
            if (c == null) {
                if (jmTrace) {
                    strace("RuntimeClassLoader: using local class loader for class " + name);
                }
                // No parent fallback: a missing class fails here with ClassNotFoundException.
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }

        // Core names never match the check above, since their last dot lies past index 10, so they
        // reach this refusal.
        if (name.startsWith("org.midaza.core.")) {
            throw new ClassNotFoundException();
        }

        if (jmTrace) {
            strace("RuntimeClassLoader: using parent class loader for class " + name);
        }
        return super.loadClass(name, resolve);
    }

    private static void strace(String msg) {
        if (jmTrace) {
            System.err.println(msg);
        }
    }
}

package org.midaza.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.midaza.Log;

/** Creates instances of classes named at run time.
 *
 */
public class Factory {
	/**
	 * Loads className with classLoader and calls its constructor for argTypes with args. Reports
	 * through log.error, which throws, when the class can't be loaded or created, or isn't of the
	 * expected type.
	 */
	public static Object newInstance(ClassLoader classLoader, String className, Object[] args,
			Class[] argTypes, Class<?> expected, Log log) {
		Class<?> type;
		try {
			type = Class.forName(className, true, classLoader);
		} catch (ClassNotFoundException | LinkageError e) {
			log.errorEx("Class not found: " + className, e);
			return null;
		}
		if (!expected.isAssignableFrom(type)) {
			log.error("Type " + className + " is not a " + expected.getName());
			return null;
		}
		try {
			Constructor<?> constructor = type.getConstructor(argTypes);
			return constructor.newInstance(args);
		} catch (InvocationTargetException e) {
			log.errorEx("Error creating " + className, e.getCause());
		} catch (ReflectiveOperationException e) {
			log.errorEx("Error creating " + className, e);
		}
		return null;
	}
}

/*
 * Buffers log records like the standard memory handler, but before buffering pins each record's
 * source class and method and replaces any parameter that is an instance of
 * sun.awt.X11.XWrapperBase with the result of its clone method. Both constructors call init, which
 * looks that class and method up reflectively; if the lookup fails, doClone stays false and
 * publish buffers records unchanged.
 */
package org.midaza.mlaunch;

import java.lang.reflect.Method;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class MemoryHandler extends java.util.logging.MemoryHandler {
    private Class<?> xWrapperBaseClass;
    private Method cloneMethod;
    private boolean doClone;

    public MemoryHandler() {
        super();
        init();
    }

    public MemoryHandler(Handler target, int size, Level pushLevel) {
        super(target, size, pushLevel);
        init();
    }

    private void init() {
        try {
            xWrapperBaseClass = MemoryHandler.class.getClassLoader().loadClass("sun.awt.X11.XWrapperBase");
            cloneMethod = xWrapperBaseClass.getMethod("clone");
            cloneMethod.setAccessible(true);
            doClone = true;
        } catch (Exception e) {
            System.err.println("init exception " + e);
        }
    }

    public void publish(LogRecord record) {
        record.getMessage();
        Object[] params = record.getParameters();

        // Reading and writing back the source class and method fixes them now, before the record
        // waits in the buffer.
        record.setSourceClassName(record.getSourceClassName());
        record.setSourceMethodName(record.getSourceMethodName());
        if (doClone && params != null) {
            for (int i = 0; i < params.length; i++) {
                if (xWrapperBaseClass.isInstance(params[i])) {
                    try {
                        params[i] = cloneMethod.invoke(params[i]);
                    } catch (Exception e) {
                        System.err.println("publish exception " + e);
                        // A failed clone drops the whole record instead of buffering it.
                        return;
                    }
                }
            }
        }
        super.publish(record);
    }
}

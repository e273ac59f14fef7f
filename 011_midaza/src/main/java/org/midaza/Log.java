package org.midaza;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;

/** This is the interface for logging to the console.
 *
 */
public interface Log {
	BufferedReader getConsoleReader ();
	PrintStream getConsoleOutput ();
	File getLogDir ();
	void println (String message);
	void println (String[] message);
	void println (String leader, String message);
	void println (String[] leader, String[] message);
	void printMessage (String message);
	void print (String leader, String message);
	void print (String message);
	void printStackTrace (Throwable e);
	void verbose (String message);
	void debug (String message);
	void debugNoPipe (String message);
	void debugNoBuffer (String message);
	void debug (String[] message);
	void debugEx (String message, Throwable e);
	void trace (String message);
	void traceNoPipe (String message);
	void info (String message);
	void warning (String message);
	void warningEx (String message, Throwable e);
	void error (String message);
	void errorEx (String message, Throwable e);
	void errorVerbose (String message);
	void reportError (String message);
	void reportErrorEx (String message, Throwable e);
	void fatal (String message);
	void fatalEx (String message, Throwable e);
	void fatalError (String message);
	void abort (String message);
	void abortEx (String message, Throwable ex);
	/**
	 * The byte writers take an offset and a length so a caller can pass part of a larger buffer
	 * without copying it first.
	 */
	void write (byte[] bs, int offset, int len);
	void writeVerbose (byte[] bs, int offset, int len);
	void writeDebug (byte[] bs, int offset, int len);
	void writeTrace (byte[] bs, int offset, int len);
	void exit (int returnCode);
	void reportException (Throwable e);
	LogExceptionHandler getExceptionHandler ();
	void setExceptionHandler (LogExceptionHandler eh);
	boolean isQuiet ();
	boolean isVerbose ();
	boolean isDebug ();
	boolean isTrace ();
	String writeThreadDump ();
	String writeHeapDump ();
	// add exception trace ID to enable trace for it
	void setXTrace (String id);
	// return true if the exception trace ID has trace enabled
	boolean isXTrace (String id);
	// clear the exception trace ID
	void clearXTrace (String id);
	// get the set of enabled XTrace IDs
	String[] getXTrace ();

	/**
	 * Interface fields are implicitly public static final, so this separator is read from the
	 * system property once, when Log is first initialized. Later changes to line.separator are not
	 * seen here.
	 */
	String nl = System.getProperty("line.separator");
}

package org.midaza.core;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogExceptionHandler;
import org.midaza.LogFatalException;

// The midaZa logging class, holding the singleton static instance.
// The cloned instances are only used as wrappers around the static instance,
// to report themselves using a different prefix.

public final class LogImpl implements Log, Cloneable
{
  // log levels: console/output, verbose/debug/trace
  private final static int LEVEL_NONE = 20;    // no output
  /**
   * A message is emitted where its level is at least the threshold. LEVEL_NONE (20) is above every
   * message level, so a threshold set to it admits nothing.
   */
  private final static int LEVEL_EXIT = 18;    // system exit - immediate
  private final static int LEVEL_FATAL = 16;   // fatal error - immediate
  private final static int LEVEL_ERROR = 14;   // normal error - immediate
  private final static int LEVEL_INFO = 12;    // informational message
  private final static int LEVEL_WARNING = 10; // warning message
  private final static int LEVEL_VERBOSE = 8;  // verbose mode ouput
  private final static int LEVEL_DEBUG = 6;    // debug mode ouput
  private final static int LEVEL_TRACE = 2;    // trace mode output

  /**
   * Both values are counted in characters of the in-memory buffer.
   */
  private final static int MAX_LOG_DATA = 500000;    // maximum buffer length
  private final static int LOG_DATA_REMOVE = 10000;  // length to remove

  /**
   * The interval is in milliseconds.
   */
  private final static int FILE_CHECK_INTERVAL = 5000;  // check every 5 seconds

  private final static String HOTSPOT_BEAN_NAME =
    "com.sun.management:type=HotSpotDiagnostic";

  private final static SimpleDateFormat milliTime =
    new SimpleDateFormat("HH:mm:ss.SSS ");

  /**
   * The field is volatile so threads other than the exiting one see the change.
   */
  private static volatile boolean exitFlag;  // set to true when exiting through systemExit
  public static LogImpl log;        // static instance

  /**
   * The console starts at INFO and the log output at WARNING.
   */
  private int conLevel = LEVEL_INFO;     // console message level
  private int outLevel = LEVEL_WARNING;  // log output message level

  private String prefix = "";                // log prefix
  private String debugVerbosePrefix;         // special debugging prefix

  private boolean quiet;                    // quiet mode, console level is left unchanged
  private BufferedReader consoleReader;     // console input
  private PrintStream consoleOutput;        // console output
  private File logOutput;                   // log output file
  private File logDir;                      // log current directory
  private File defaultLogDir;               // default log directory
  private PrintStream out;                  // log output stream

  private RuntimeImpl runtime;              // only referenced by the static instance

  private String programName = "midaZa";   // name of program, for crash files

  private StringBuilder buffer;             // in-memory log
  private int bufferDeleted;                // removed section of buffer
  private PrintStream userOutput = System.err;  // output stream for user messages

  private long lastTimeMillis;              // time of last log file check

  private boolean verboseFlag;
  private boolean debugFlag;
  private boolean traceFlag;

  private LogExceptionHandler exceptionHandler; // static instance only

  private boolean logPipe;

  private Map<String, String> xTraceOptions = new HashMap<String, String>();


  public Object clone()
  {
    Object copy = null;
    try {
      // super.clone() is shallow, so fields not reset below, such as xTraceOptions and
      // consoleReader, refer to the same objects as the original. The wrapper never owns a file,
      // buffer or runtime, because all of its output goes through log.
      copy = super.clone();
      LogImpl logClone = (LogImpl)copy;

      // do not share certain fields
      logClone.logOutput = null;
      logClone.logDir = null;
      logClone.defaultLogDir = null;
      logClone.out = null;
      logClone.runtime = null;
      logClone.programName = null;
      logClone.buffer = null;
      logClone.bufferDeleted = 0;
      logClone.userOutput = null;
      logClone.lastTimeMillis = 0;
    }
    catch (CloneNotSupportedException cnse) { }
    // Cloneable is implemented, so the catch is not reached and copy is non-null.
    return copy;
  }


  // set the runtime controlling the log, and create the LogExceptionHandler

  public void init(RuntimeImpl runtime)
  {
    this.runtime = runtime;
    // A buffer supplied earlier through setBuffer is kept.
    if (buffer == null) buffer = new StringBuilder();
    // Each init replaces any custom handler with the default one.
    exceptionHandler = new DefaultExceptionHandler();
  }


  // set program name, used for construction of crash dump file names

  public void setProgramName(String name)
  {
    programName = name;
  }


  // default LogExceptionHandler, used if a custom one is not supplied;
  // it stops the runtime

  private class DefaultExceptionHandler implements LogExceptionHandler
  {
    public void displayException(Throwable t)
    {
      runtime.stopRuntime();
    }
  }


  // convert a log level name to its level number, or -1 if not valid

  private int levelNum(String level)
  {
    // The name "info" stands for LEVEL_WARNING, matching getLevel, so setLevel("info") then
    // getLevel() returns "info". Names are case-sensitive, and any other name gives -1.
    if ("info".equals(level)) return LEVEL_WARNING;
    if ("verbose".equals(level)) return LEVEL_VERBOSE;
    if ("debug".equals(level)) return LEVEL_DEBUG;
    if ("trace".equals(level)) return LEVEL_TRACE;
    return -1;
  }


  // set up all access to console input

  public BufferedReader getConsoleReader()
  {
    return consoleReader;
  }

  public PrintStream getConsoleOutput()
  {
    return consoleOutput;
  }

  public File getLogDir()
  {
    return log.logDir;
  }


  // normal log output

  public void println(String msg)
  {
    // Output goes through the static instance; only the prefix comes from this instance.
    log.printlnSync(msg, LEVEL_INFO, prefixString());
  }

  public void println(String[] lines)
  {
    log.printlnSync(lines, LEVEL_INFO, prefixString());
  }

  public void println(String consoleMsg, String outputMsg)
  {
    log.printlnSync(consoleMsg, outputMsg, LEVEL_INFO, prefixString());
  }

  public void println(String[] consoleLines, String[] outputLines)
  {
    log.printlnSync(consoleLines, outputLines, LEVEL_INFO, prefixString());
  }


  // print a message, as a line, no buffering, no logPipe

  public void printMessage(String msg)
  {
    log.printlnSyncNoBuffer(msg, LEVEL_INFO);
  }


  // print without newline

  public void print(String msg)
  {
    log.printSync(msg, LEVEL_INFO, prefixString());
  }

  public void print(String consoleMsg, String outputMsg)
  {
    log.printSync(consoleMsg, outputMsg, LEVEL_INFO, prefixString());
  }


  // print a stack trace, as error

  public void printStackTrace(Throwable t)
  {
    log.printStackTraceSync(null, t, LEVEL_ERROR, prefixString());
  }


  // methods used with -v log output option

  public void verbose(String msg)
  {
    if (verboseFlag)
      log.printlnSync(msg, LEVEL_VERBOSE, prefixString());
  }


  // methods used with the -d log output option

  public void debug(String msg)
  {
    // Such messages go through the static instance's verbose(), so its verbose flag and prefix
    // apply instead of this instance's.
    if (debugVerbosePrefix != null
      && msg.startsWith(debugVerbosePrefix))
        log.verbose(msg);
    else if (debugFlag)
      log.printlnSync(msg, LEVEL_DEBUG, milliThreadPrefix());
  }

  public void debugNoPipe(String msg)
  {
    if (debugFlag)
      log.printlnSyncNoPipe(msg, LEVEL_DEBUG, milliThreadPrefix());
  }

  public void debugNoBuffer(String msg)
  {
    if (debugFlag)
      log.printlnSyncNoBuffer(milliThreadPrefix() + msg, LEVEL_DEBUG);
  }

  public void debug(String[] lines)
  {
    if (debugFlag)
      log.printlnSync(lines, LEVEL_DEBUG, milliThreadPrefix());
  }

  public void debugEx(String msg, Throwable t)
  {
    if (debugFlag)
      log.printStackTraceSync(msg, t, LEVEL_DEBUG, milliThreadPrefix());
  }


  // methods used with the -t log output option

  public void trace(String msg)
  {
    if (traceFlag)
      log.printlnSync(msg, LEVEL_TRACE, milliThreadPrefix());
  }

  public void traceNoPipe(String msg)
  {
    if (traceFlag)
      log.printlnSyncNoPipe(msg, LEVEL_TRACE, milliThreadPrefix());
  }


  // log methods

  public void info(String msg)
  {
    log.printlnSync(msg, LEVEL_INFO, prefixString());
  }

  public void warning(String msg)
  {
    log.printlnSync(msg, LEVEL_WARNING, prefixString());
  }

  public void warningEx(String msg, Throwable t)
  {
    log.printStackTraceSync(msg, t, LEVEL_WARNING, prefixString());
  }

  public void error(String msg)
  {
    log.printlnSync(msg, LEVEL_ERROR, prefixString());
    // This logs and then throws, while reportError logs without throwing.
    throw new LogErrorException(msg);
  }

  public void errorEx(String msg, Throwable t)
  {
    log.printStackTraceSync(msg, t, LEVEL_ERROR, prefixString());
    throw new LogErrorException(msg, t);
  }

  public void errorVerbose(String msg)
  {
    // The message is logged at verbose level, yet the exception is still thrown.
    log.printlnSync(msg, LEVEL_VERBOSE, prefixString());
    throw new LogErrorException(msg);
  }

  public void reportError(String msg)
  {
    log.printlnSync(msg, LEVEL_ERROR, prefixString());
  }

  public void reportErrorEx(String msg, Throwable t)
  {
    log.printStackTraceSync(msg, t, LEVEL_ERROR, prefixString());
  }


  // fatal errors (reported by throwing LogFatalException)

  public void fatal(String msg)
  {
    log.printlnSync(msg, LEVEL_FATAL, prefixString());
    throw new LogFatalException(msg);
  }

  public void fatalEx(String msg, Throwable t)
  {
    log.printStackTraceSync(msg, t, LEVEL_FATAL, prefixString());
    throw new LogFatalException(msg, t);
  }

  // immediate crash dump, with return

  public void fatalError(String msg)
  {
    log.printlnSync(msg, LEVEL_FATAL, prefixString());
    // The log lock is held around writeCrashDump, as it is on the printStackTraceSync path.
    synchronized (log) {
      log.writeCrashDump(msg, null);
    }
  }


  // stop application immediately (return through dummy exception)

  public void abort(String msg)
  {
    log.printlnSync(msg, LEVEL_FATAL, prefixString());
    // The abort flag is set before the runtime stops; this requires init to have set runtime.
    log.abortRuntime();
    throw new LogFatalException(msg);
  }

  public void abortEx(String msg, Throwable t)
  {
    log.printStackTraceSync(msg, t, LEVEL_FATAL, prefixString());
    log.abortRuntime();
    throw new LogFatalException(msg, t);
  }


  // next levels assume binary data, and do not apply log prefix

  public void write(byte[] bytes, int offset, int length)
  {
    log.writeSync(bytes, offset, length, LEVEL_INFO);
  }

  public void writeVerbose(byte[] bytes, int offset, int length)
  {
    if (verboseFlag)
      log.writeSync(bytes, offset, length, LEVEL_VERBOSE);
  }

  public void writeDebug(byte[] bytes, int offset, int length)
  {
    if (debugFlag)
      log.writeSync(bytes, offset, length, LEVEL_DEBUG);
  }

  public void writeTrace(byte[] bytes, int offset, int length)
  {
    if (traceFlag)
      log.writeSync(bytes, offset, length, LEVEL_TRACE);
  }


  // control methods

  public void exit(int status)
  {
    log.systemExit(status);
  }

  public void reportException(Throwable t)
  {
    reportErrorEx("Unexpected exception " + t, t);
    log.getLogExceptionHandler().displayException(t);
  }


  // methods with return values

  public LogExceptionHandler getExceptionHandler()
  {
    return log.getLogExceptionHandler();
  }

  public void setExceptionHandler(LogExceptionHandler exceptionHandler)
  {
    log.setLogExceptionHandler(exceptionHandler);
  }

  public boolean isQuiet()
  {
    return quiet;
  }

  public boolean isVerbose()
  {
    return verboseFlag;
  }

  public boolean isDebug()
  {
    return debugFlag;
  }

  public boolean isTrace()
  {
    return traceFlag;
  }

  public String writeThreadDump()
  {
    return log.writeThreadDumpSync();
  }

  public String writeHeapDump()
  {
    return log.writeHeapDumpSync();
  }


  // xTrace methods

  // set xTrace option
  // (case is ignored when the string is set or tested)

  public synchronized void setXTrace(String str)
  {
    // Keys are lower case for case-insensitive lookup. The value keeps the spelling last set,
    // which getXTrace returns.
    xTraceOptions.put(str.toLowerCase(), str);
  }


  // check if an xTrace option is set

  public synchronized boolean isXTrace(String str)
  {
    return xTraceOptions.containsKey(str.toLowerCase());
  }


  // clear xTrace option(s)

  public synchronized void clearXTrace(String str)
  {
    if (str != null)
      xTraceOptions.remove(str.toLowerCase());
    else
      xTraceOptions.clear();
  }


  // return sorted list of defined xTrace options
  // (return String array in natural order)

  public synchronized String[] getXTrace()
  {
    String[] str = new String[xTraceOptions.size()];
    String[] result = xTraceOptions.values().toArray(str);
    // Sorting uses the stored spelling, so case affects the order.
    Arrays.sort(result);
    return result;
  }


  // methods that affect global state

  public void systemExit(int exitCode)
  {
    // The root context is stopped first. exitFlag is set before System.exit, so shutdown hooks it
    // runs see isSystemExit() as true.
    if (runtime != null) runtime.stopRootContext();
    exitFlag = true;
    System.exit(exitCode);
  }

  public static boolean isSystemExit()
  {
    return exitFlag;
  }


  public void setConsoleReader(BufferedReader reader)
  {
    if (this != log) return;  // changes only allowed to static instance
    consoleReader = reader;
  }


  public void setConsoleOutput(PrintStream out)
  {
    if (this != log) return;  // changes only allowed to static instance
    consoleOutput = out;
    // A null stream leaves userOutput unchanged.
    if (out != null) userOutput = out;
  }


  public void setLogDir(File dir)
  {
    logDir = dir;
  }


  // set default directory for log files
  // (logDir used by crash and thread dump files)

  public void setDefaultLogDir(File dir)
  {
    defaultLogDir = dir;
  }


  // close stdout and stderr

  public void closeStreams()
  {
    // Console output is switched off before the standard streams are closed.
    conLevel = LEVEL_NONE;
    updateFlags();
    System.out.close();
    System.err.close();
  }


  // stop all console and log output

  public void stopOutput()
  {
    conLevel = LEVEL_NONE;
    outLevel = LEVEL_NONE;
    updateFlags();
  }


  // set quiet mode

  public void setQuiet(boolean flag)
  {
    if (this != log) return;  // changes ignored except to static instance
    // Quiet mode can be turned on but never off.
    if (! flag) return;       // turning OFF quiet mode not allowed
    quiet = flag;
  }


  // selects WARNING level unless VERBOSE, DEBUG or TRACE is already set

  public void setWarning(boolean flag)
  {
    if (! flag) return;   // turning off not allowed
    // The first of setWarning, setVerbose, setDebug and setTrace fixes the level. Later calls for
    // another level are ignored, and repeating the same one is allowed. In quiet mode conLevel
    // keeps its value, so this check does not see an earlier choice and the last call sets
    // outLevel.
    if (conLevel == LEVEL_VERBOSE || conLevel == LEVEL_DEBUG
      || conLevel == LEVEL_TRACE) return;
    if (! quiet) conLevel = LEVEL_WARNING;
    outLevel = LEVEL_WARNING;
    updateFlags();
  }

  public void setVerbose(boolean flag)
  {
    if (! flag) return;   // turning off not allowed
    if (conLevel == LEVEL_WARNING || conLevel == LEVEL_DEBUG
      || conLevel == LEVEL_TRACE) return;
    if (! quiet) conLevel = LEVEL_VERBOSE;
    outLevel = LEVEL_VERBOSE;
    updateFlags();
  }

  public void setDebug(boolean flag)
  {
    if (! flag) return;   // turning off not allowed
    if (conLevel == LEVEL_WARNING || conLevel == LEVEL_VERBOSE
      || conLevel == LEVEL_TRACE) return;
    if (! quiet) conLevel = LEVEL_DEBUG;
    outLevel = LEVEL_DEBUG;
    updateFlags();
  }

  public void setTrace(boolean flag)
  {
    if (! flag) return;   // turning off not allowed
    if (conLevel == LEVEL_WARNING || conLevel == LEVEL_VERBOSE
      || conLevel == LEVEL_DEBUG) return;
    if (! quiet) conLevel = LEVEL_TRACE;
    outLevel = LEVEL_TRACE;
    updateFlags();
  }


  // check log file name (returns "" if valid, or error message)

  public String checkFile(String name)
  {
    if (name == null || "".equals(name) || isReservedFileName(name))
      return "Can't set log file to '" + name + "'";
    File file = getLogFile(name);
    if (file == null) return "";  // no error for stdout ("-")
    // Opening without append creates the file, or empties an existing one, as part of the check.
    try {
      FileOutputStream fileOutFile = new FileOutputStream(file);
      PrintStream newOut = new PrintStream(fileOutFile, true, "UTF-8");
      newOut.close();
    }
    catch(IOException ioe) {
      return "Log file error: " + file.getAbsolutePath();
    }
    return "";
  }


  // open a log output file (returns "" if success, or error message)
  // if file is '-', the console output is used instead
  // if file is a relative name, it is opened in defaultLogDir, or else in logDir
  // if append is true, content is appended to any existing content

  public synchronized String setFile(String name, boolean append)
  {
    debug("setFile: logFileName=" + name + " append=" + append);

    // Only the static instance owns the output file.
    if (this != log) return "Can't change log file";
    if (name == null || "".equals(name) || isReservedFileName(name))
      return "Can't set log file to '" + name + "'";

    File newLogOutput = getLogFile(name);
    PrintStream oldOut = out;
    File oldLogOutput = logOutput;

    // A null file means "-", which switches output to the console.
    if (newLogOutput != null) {
      // if new and old names are same, don't alter output
      if (newLogOutput.equals(logOutput)) return "";

      // delete log file if requested
      if (! append) newLogOutput.delete();

      // reset milliseconds check
      lastTimeMillis = System.currentTimeMillis();

      // create and open output stream
      try {
        // Without append the file was just deleted, so this creates it fresh. lastTimeMillis was
        // reset so the existence check waits a full interval.
        FileOutputStream fileOutFile = new FileOutputStream(newLogOutput, append);
        out = new PrintStream(fileOutFile, true, "UTF-8");
      }
      catch(IOException ioe) {
        out = oldOut;
        warning("Unable to open log file: " + newLogOutput.getAbsolutePath());
        return "Log file error: " + newLogOutput.getAbsolutePath();
      }

      logOutput = newLogOutput;
      debug("setFile: logFile is " + newLogOutput.getAbsolutePath());
      // logDir follows the log file, so crash and thread dumps are written beside it.
      logDir = newLogOutput.getParentFile();
      debug("setFile: logDir is " + logDir.getAbsolutePath());
    }
    else {
      debug("setFile: logFile is null");

      // if old name also is null, just return
      if (logOutput == null) return "";

      // switch to console output
      out = null;
      logOutput = null;
    }

    // close old out stream, delete old log file if empty
    if (oldOut != null) oldOut.close();
    // The old file is removed only after its stream is closed, and only if nothing was written to
    // it.
    if (oldLogOutput != null && oldLogOutput.isFile()
      && oldLogOutput.length() == 0) oldLogOutput.delete();
    return "";
  }


  // get the log file corresponding to the given name
  // for relative names, use default log directory if defined, else log directory
  // for special name "-" return null (no file)
  // (must check for reserved names before calling this method)

  private File getLogFile(String logFileName)
  {
    File file;
    if ("-".equals(logFileName)) {
      file = null;
    }
    else {
      file = new File(logFileName);
      if (! file.isAbsolute()) {
        // When both directories are null, new File(null, name) behaves like new File(name), so the
        // path is relative to the working directory.
        if (defaultLogDir != null)
          file = new File(defaultLogDir, logFileName);
        else
          file = new File(logDir, logFileName);
      }
    }
    return file;
  }


  private boolean isReservedFileName(String name)
  {
    // On Windows only "NUL:", in any case, is reserved; elsewhere any path under /dev/ is
    // reserved.
    if (isWindows())
      return "NUL:".equals(name.toUpperCase());
    else
      return name.startsWith("/dev/");
  }

  private static boolean isWindows()
  {
    String osName = System.getProperty("os.name");
    if (osName != null && osName.startsWith("Windows"))
      return true;
    return false;
  }


  // set log pipe option (every line should start with an asterisk)

  public void setLogPipe(boolean flag)
  {
    if (this != log) return;  // changes only allowed to static instance
    if (! flag) return;       // turning off not allowed

    logPipe = flag;
  }


  // update static flags for level checking

  private void updateFlags()
  {
    // A flag is true when either threshold admits that level, so the public methods can skip
    // building prefixes for output that nothing would print.
    verboseFlag = (conLevel <= LEVEL_VERBOSE || outLevel <= LEVEL_VERBOSE);
    debugFlag = (conLevel <= LEVEL_DEBUG || outLevel <= LEVEL_DEBUG);
    traceFlag = (conLevel <= LEVEL_TRACE || outLevel <= LEVEL_TRACE);
  }


  // reopen log file when it no longer exists

  private void reopenLog()
  {
    if (out != null) out.close();
    try {
      // Opening without append creates a new empty file at the same path.
      FileOutputStream fileOutFile = new FileOutputStream(logOutput);
      out = new PrintStream(fileOutFile, true, "UTF-8");
    }
    catch(IOException ioe) {
      warning("Unable to reopen log file: " + logOutput.getAbsolutePath());
      out = null;
    }
  }


  // abort runtime immediately

  private void abortRuntime()
  {
    runtime.setAbortFlag(true);
    runtime.stopRuntime();
  }


  // public method to check level name

  public String checkLevel(String level)
  {
    return (levelNum(level) >= 0) ? "" : "Incorrect log level: " + level;
  }


  // public method to set level name

  public String setLevel(String level)
  {
    // Only the output level changes; the console level stays as it was. The runtime is told only
    // on an actual change.
    int lev = levelNum(level);
    if (lev < 0) return "Incorrect log level: " + level;

    if (outLevel != lev) {
      outLevel = lev;
      updateFlags();
      if (runtime != null) runtime.logUpdateLevel(level);
    }
    return "";
  }


  public String getLevel()
  {
    if (outLevel == LEVEL_WARNING) return "info";
    if (outLevel == LEVEL_VERBOSE) return "verbose";
    if (outLevel == LEVEL_DEBUG) return "debug";
    if (outLevel == LEVEL_TRACE) return "trace";
    return "";
  }


  // set log prefix - can be instance-specific

  public void setPrefix(String pre)
  {
    // check for debugging prefix override
    if (pre.startsWith("+")) {
      // A leading "+" is stripped and makes debug() send messages beginning with "+" to verbose
      // output. For example, "+net" gives prefix ".net. " and sets debugVerbosePrefix.
      debugVerbosePrefix = "+";
      pre = pre.substring(1);
    }
    else {
      debugVerbosePrefix = null;
    }

    // An empty name clears the prefix.
    if (! "".equals(pre))
      prefix = "." + pre + ". ";
    else
      prefix = "";
  }


  private String prefixString()
  {
    // setPrefix("milliThread") stores ".milliThread. ", which selects a time stamp instead of
    // literal text. Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so substring(11,
    // 20) yields "HH:mm:ss " and substring(0, 20) yields "EEE MMM dd HH:mm:ss ".
    if (".milliThread. ".equals(prefix)) {
      // milliTime is one shared SimpleDateFormat, which is not thread-safe, so every use locks
      // log.
      synchronized (log) {
        return milliTime.format(new Date()) + Thread.currentThread().getName() + ": ";
      }
    }
    else if (".thread. ".equals(prefix)) {
      return Thread.currentThread().getName() + ": ";
    }
    else if (".time. ".equals(prefix)) {
      return new Date().toString().substring(11, 20);
    }
    else if (".dateTime. ".equals(prefix)) {
      return new Date().toString().substring(0, 20);
    }
    else if (".milliTime. ".equals(prefix)) {
      synchronized (log) {
        return milliTime.format(new Date());
      }
    }
    return prefix;
  }


  private String milliThreadPrefix()
  {
    synchronized (log) {
      return milliTime.format(new Date()) + Thread.currentThread().getName() + ": ";
    }
  }


  // check file every few seconds

  private void checkLogFileExists()
  {
    // This is reached only while out is non-null, and out is only ever given a stream for
    // logOutput, so logOutput is non-null here.
    long currentTime = System.currentTimeMillis();
    // Existence is checked at most once per FILE_CHECK_INTERVAL, and a log file that has
    // disappeared is recreated by reopenLog.
    if (currentTime > lastTimeMillis + FILE_CHECK_INTERVAL) {
      lastTimeMillis = currentTime;
      if (! logOutput.exists()) reopenLog();
    }
  }


  // output a line and check for errors on the file stream

  private void printlnOut(String msg)
  {
    checkLogFileExists();
    if (out != null) {
      out.println(msg);
      // PrintStream swallows IOExceptions, so checkError is the only failure signal. out is
      // cleared before the warning, so the warning goes to console and buffer only and does not
      // retry the failing file.
      if (out.checkError()) {
        out = null;
        warning("Unable to write to log file: " + logOutput.getAbsolutePath());
      }
    }
  }


  // output text without newline and check for errors on the file stream

  private void printOut(String msg)
  {
    checkLogFileExists();
    if (out != null) {
      out.print(msg);
      if (out.checkError()) {
        out = null;
        warning("Unable to write to log file: " + logOutput.getAbsolutePath());
      }
    }
  }


  // write byte data and check for errors on the file stream
  // (no prefix option - this is used with input/output)

  private void writeOut(byte[] bytes, int offset, int length)
  {
    checkLogFileExists();
    if (out != null) {
      out.write(bytes, offset, length);
      if (out.checkError()) {
        out = null;
        warning("Unable to write to log file: " + logOutput.getAbsolutePath());
      }
    }
  }


  // console and log output methods

  // output a single line

  private void printlnSync(String msg, int level, String prefix)
  {
    int update = 0;
    synchronized (log) {
      // With logPipe set, the console also shows every line the log output admits, each marked
      // with a leading '*'.
      if (level >= conLevel || (logPipe && level >= outLevel)) {
        if (logPipe) System.err.print('*');
        System.err.println(prefix + msg);
      }
      if (level >= outLevel) {
        if (buffer != null) {
          // Trimming runs at most once per append and before it, so the buffer can exceed
          // MAX_LOG_DATA by one message. bufferDeleted keeps positions absolute: at 500001
          // characters the first 10000 are dropped, 490001 remain and bufferDeleted grows by
          // 10000.
          if (buffer.length() > MAX_LOG_DATA) {
            buffer.delete(0, LOG_DATA_REMOVE);
            bufferDeleted += LOG_DATA_REMOVE;
          }
          buffer.append(prefix + msg);
          buffer.append('\n');
          // update is the absolute end position, the same measure that getBufferLength returns and
          // that getBufferStart starts from.
          update = buffer.length() + bufferDeleted;
        }
        if (out != null) printlnOut(prefix + msg);
      }
    }
    // The runtime is told only after the log monitor is released. update stays 0 when nothing
    // reached the buffer, and then no notification is sent.
    if (update != 0 && runtime != null) runtime.logUpdate(update);
  }


  // output a single line, handling line termination on the buffer stream

  private void printlnSync(String consoleMsg, String outputMsg, int level, String prefix)
  {
    int update = 0;
    synchronized (log) {
      // The two-message variants write to userOutput without prefix or pipe marker. Either message
      // may be null, which skips that side.
      if (consoleMsg != null && level >= conLevel)
        userOutput.println(consoleMsg);
      if (outputMsg != null && level >= outLevel) {
        if (buffer != null) {
          if (buffer.length() > MAX_LOG_DATA) {
            buffer.delete(0, LOG_DATA_REMOVE);
            bufferDeleted += LOG_DATA_REMOVE;
          }
          buffer.append(prefix + outputMsg);
          buffer.append('\n');
          update = buffer.length() + bufferDeleted;
        }
        if (out != null) printlnOut(prefix + outputMsg);
      }
    }
    if (update != 0 && runtime != null) runtime.logUpdate(update);
  }


  // output an array of lines

  private void printlnSync(String[] msg, int level, String prefix)
  {
    int update = 0;
    synchronized (log) {
      for (int n = 0; n < msg.length; n++) {
        String line = msg[n];
        if (level >= conLevel || (logPipe && level >= outLevel)) {
          if (logPipe) System.err.print('*');
          System.err.println(prefix + line);
        }
        if (level >= outLevel) {
          if (buffer != null) {
            if (buffer.length() > MAX_LOG_DATA) {
              buffer.delete(0, LOG_DATA_REMOVE);
              bufferDeleted += LOG_DATA_REMOVE;
            }
            buffer.append(prefix + line);
            buffer.append('\n');
            if (n == msg.length - 1) update = buffer.length() + bufferDeleted;
          }
          if (out != null) printlnOut(prefix + line);
        }
      }
    }
    if (update != 0 && runtime != null) runtime.logUpdate(update);
  }


  // output an array of lines, handling line termination on the buffer stream

  private void printlnSync(String[] consoleMsg, String[] outputMsg, int level, String prefix)
  {
    int update = 0;
    synchronized (log) {
      if (consoleMsg != null && level >= conLevel) {
        for (int n = 0; n < consoleMsg.length; n++)
          userOutput.println(consoleMsg[n]);
      }
      if (outputMsg != null && level >= outLevel) {
        for (int n = 0; n < outputMsg.length; n++) {
          String line = outputMsg[n];
          if (buffer != null) {
            if (buffer.length() > MAX_LOG_DATA) {
              buffer.delete(0, LOG_DATA_REMOVE);
              bufferDeleted += LOG_DATA_REMOVE;
            }
            buffer.append(prefix + line);
            buffer.append('\n');
            if (n == outputMsg.length - 1) update = buffer.length() + bufferDeleted;
          }
          if (out != null) printlnOut(prefix + line);
        }
      }
    }
    if (update != 0 && runtime != null) runtime.logUpdate(update);
  }


  // print a line (no newline in the buffer and log file)

  private void printSync(String msg, int level, String prefix)
  {
    int update = 0;
    synchronized (log) {
      // The console still gets a full line here; only the buffer and the file leave the line open.
      if (level >= conLevel || (logPipe && level >= outLevel)) {
        if (logPipe) System.err.print('*');
        System.err.println(prefix + msg);
      }
      if (level >= outLevel) {
        if (buffer != null) {
          if (buffer.length() > MAX_LOG_DATA) {
            buffer.delete(0, LOG_DATA_REMOVE);
            bufferDeleted += LOG_DATA_REMOVE;
          }
          buffer.append(prefix + msg);
          update = buffer.length() + bufferDeleted;
        }
        if (out != null) printOut(prefix + msg);
      }
    }
    if (update != 0 && runtime != null) runtime.logUpdate(update);
  }


  // output a single line, no logPipe on the console

  private void printlnSyncNoPipe(String msg, int level, String prefix)
  {
    int update = 0;
    synchronized (log) {
      // In logPipe mode these lines never reach the console, but they still reach the buffer and
      // the file.
      if (level >= conLevel && ! logPipe) System.err.println(prefix + msg);
      if (level >= outLevel) {
        if (buffer != null) {
          if (buffer.length() > MAX_LOG_DATA) {
            buffer.delete(0, LOG_DATA_REMOVE);
            bufferDeleted += LOG_DATA_REMOVE;
          }
          buffer.append(prefix + msg);
          buffer.append('\n');
          update = buffer.length() + bufferDeleted;
        }
        if (out != null) printlnOut(prefix + msg);
      }
    }
    if (update != 0 && runtime != null) runtime.logUpdate(update);
  }


  // print a single line, no buffering

  private void printlnSyncNoBuffer(String msg, int level)
  {
    synchronized (log) {
      // This skips the buffer and the runtime notification; any prefix must already be part of
      // msg.
      if (level >= conLevel && ! logPipe) System.err.println(msg);
      if (level >= outLevel && out != null) printlnOut(msg);
    }
  }


  // output a single line, handling line termination on the buffer stream
  // (there is no newline at end of user message)

  private void printSync(String consoleMsg, String outputMsg, int level, String prefix)
  {
    int update = 0;
    synchronized (log) {
      if (consoleMsg != null && level >= conLevel)
        userOutput.print(consoleMsg);
      if (outputMsg != null && level >= outLevel) {
        if (buffer != null) {
          if (buffer.length() > MAX_LOG_DATA) {
            buffer.delete(0, LOG_DATA_REMOVE);
            bufferDeleted += LOG_DATA_REMOVE;
          }
          buffer.append(prefix + outputMsg);
          update = buffer.length() + bufferDeleted;
        }
        if (out != null) printOut(prefix + outputMsg);
      }
    }
    if (update != 0 && runtime != null) runtime.logUpdate(update);
  }


  // output a byte data block

  private void writeSync(byte[] bytes, int offset, int length, int level)
  {
    int update = 0;
    synchronized (log) {
      // Raw bytes go to the console with no prefix and no pipe marker.
      if (level >= conLevel)
        System.err.write(bytes, offset, length);
      if (level >= outLevel) {
        if (buffer != null) {
          if (buffer.length() > MAX_LOG_DATA) {
            buffer.delete(0, LOG_DATA_REMOVE);
            bufferDeleted += LOG_DATA_REMOVE;
          }
          // new String decodes with the platform default charset, so the buffer holds decoded text
          // while the log file gets the raw bytes.
          String outputMsg = portableString(new String(bytes, offset, length));
          buffer.append(outputMsg);
          update = buffer.length() + bufferDeleted;
        }
        if (out != null) writeOut(bytes, offset, length);
      }
    }
    if (update != 0 && runtime != null) runtime.logUpdate(update);
  }


  // output a stack trace

  private void printStackTraceSync(String msg, Throwable t, int level, String prefix)
  {
    String trace = null;
    // The trace is built before taking the lock and only when it will be used. That is for the log
    // output, or for the console when there is no message to print in its place.
    if (level >= outLevel || (level >= conLevel && msg == null))
      trace = getStackTrace(t);

    int update = 0;
    synchronized (log) {
      if (level >= conLevel || (logPipe && level >= outLevel)) {
        if (logPipe) System.err.print('*');
        if (msg != null) {
          String console = prefix + msg;
          // The console gets the message plus a pointer instead of the trace. ERROR and above
          // point to the crash file, and lower levels point to the log when outLevel admits them.
          if (level >= LEVEL_ERROR)
            console += " (see crash file for stack trace)";
          else if (level >= outLevel)
            console += " (see log for stack trace)";
          System.err.println(console);
        }
        else {
          System.err.print(prefix + trace);
        }
      }
      if (level >= outLevel) {
        if (buffer != null) {
          if (buffer.length() > MAX_LOG_DATA) {
            buffer.delete(0, LOG_DATA_REMOVE);
            bufferDeleted += LOG_DATA_REMOVE;
          }
          if (msg != null) {
            buffer.append(prefix + msg);
            buffer.append('\n');
          }
          buffer.append(portableString(trace));
          update = buffer.length() + bufferDeleted;
        }
        if (out != null && msg != null) printlnOut(prefix + msg);
        // printOut is used because a trace from printStackTrace already ends in a line separator.
        if (out != null) printOut(trace);

        // A crash dump is written only for ERROR and above, and only when outLevel admits the
        // level. fatalError writes one regardless.
        if (level >= LEVEL_ERROR) writeCrashDump(msg, trace);
      }
    }
    if (update != 0 && runtime != null) runtime.logUpdate(update);
  }


  // get stack trace as a string

  private String getStackTrace(Throwable t)
  {
    // print stack trace into a string
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    t.printStackTrace(printWriter);
    printWriter.close();
    return stringWriter.toString();
  }


  // make a portable string representation from input, which could
  // contain lines with newlines of any system's

  private String portableString(String str)
  {
    // readLine splits on \n, \r or \r\n, so every line ending becomes '\n', and a final terminator
    // is put back once. For example, "a\r\nb\r\n" gives "a\nb\n" and "a\rb" gives "a\nb".
    if ("".equals(str)) return "";

    // check for terminating newline
    String lastCh = "";
    int length = str.length();
    if (length > 0)
      lastCh = str.substring(length - 1, length);
    boolean termNewline = "\n".equals(lastCh) || "\r".equals(lastCh);

    BufferedReader reader = new BufferedReader(new StringReader(str));
    StringBuilder outStr = new StringBuilder();

    // rebuild the lines separated by '\n'
    try {
      String line = reader.readLine();
      while (line != null) {
        outStr.append(line);
        line = reader.readLine();
        if (line != null) outStr.append('\n');
      }
      reader.close();
    }
    catch(IOException ioe) { }

    if (termNewline) outStr.append('\n');
    return outStr.toString();
  }


  // write crash dump

  private void writeCrashDump(String msg, String trace)
  {
    Date nowDate = new Date();
    String dateStr = (new SimpleDateFormat("yyyyMMdd-HHmmss.SSS")).format(nowDate);
    // The last 4 characters (".SSS") are cut, so every crash dump in the same second goes to one
    // file. The file is opened in append mode, each dump ends with a dashed separator, and the
    // header still carries the milliseconds.
    String fileName = programName.toLowerCase() + "-crash-"
      + dateStr.substring(0, dateStr.length() - 4) + ".log";

    ThreadInfo[] infos = null;
    try {
      // throws exception if not supported
      ManagementFactory.getPlatformMBeanServer();
      ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
      infos = threadBean.getThreadInfo(threadBean.getAllThreadIds(), true, true);
    }
    catch(Throwable t) { }  // ignore errors

    BufferedWriter writer = null;
    try {
      FileOutputStream fileOut = new FileOutputStream(new File(logDir, fileName), true);
      writer = new BufferedWriter(new OutputStreamWriter(fileOut));
    }
    catch(IOException ioe) {
      try {
        if (writer != null) writer.close();
      }
      catch(IOException ioe2) { }
      log.warning("Error opening crash dump file " + fileName + " - " + ioe);
      return;
    }

    try {
      writer.write(nl);
      writer.write(programName);
      writer.write(" crash dump, produced at ");
      writer.write(dateStr);
      writer.write(nl);

      if (msg != null) {
        writer.write(nl);
        writer.write(msg);
        writer.write(nl);
      }
      if (trace != null) {
        writer.write(nl);
        writer.write(trace);
      }

      if (infos != null) {
        // Threads that end between getAllThreadIds and getThreadInfo come back as null entries and
        // are skipped.
        for (int i = 0; i < infos.length; i++)
          if (infos[i] != null) writeThreadInfo(infos[i], writer);
      }
      else {
        // This fallback is used when the management beans are unavailable and gives plain stack
        // traces without lock details.
        for (Map.Entry<Thread, StackTraceElement[]> entry
          : Thread.getAllStackTraces().entrySet()) {
            // print thread header
            writer.write(nl);
            writer.write(entry.getKey().toString());
            writer.write(nl);
            // write frames
            StackTraceElement[] frames = entry.getValue();
            for (int i = 0; i < frames.length; i++) {
              writer.write(' ');
              writer.write(frames[i].toString());
              writer.write(nl);
            }
          }
      }

      writer.write(nl + "- - - - - - - - - - - - - - - -" + nl);
    }
    catch(IOException ioe) {
      try {
        writer.close();
      }
      catch(IOException ioe2) { }
      log.warning("Error writing crash dump file " + fileName + " - " + ioe);
      return;
    }

    try {
      writer.close();
    }
    catch(IOException ioe) {
      log.warning("Error closing crash dump file " + fileName + " - " + ioe);
    }
  }


  // write JVM thread info block

  private void writeThreadInfo(ThreadInfo info, BufferedWriter writer)
    throws IOException
  {
    StackTraceElement[] stackTrace = info.getStackTrace();
    MonitorInfo[] lockedMonitors = info.getLockedMonitors();
    LockInfo[] lockedSynchronizers = info.getLockedSynchronizers();

    // print thread header
    writer.write(nl);
    writer.write('"' + info.getThreadName() + '"'
      + " id=" + info.getThreadId()
      + " " + info.getThreadState()
      + (info.isSuspended() ? " (suspended)" : "")
      + (info.isInNative() ? " (in native)" : ""));
    writer.write(nl);

    // write frames
    for (int i = 0; i < stackTrace.length; i++) {
      // frame entry
      writer.write("\tat " + stackTrace[i]);
      writer.write(nl);

      // lock on top frame
      if (i == 0 && info.getLockInfo() != null) {
        // Lock details are attached to the top frame only, since they describe what the thread
        // currently waits on.
        writer.write("\t" + "- "
          + (info.getThreadState() == Thread.State.BLOCKED ? "blocked" : "waiting")
          + " on " + info.getLockInfo());
        writer.write(nl);

        if (info.getLockOwnerName() != null) {
          writer.write("\t" + "- owned by \"" + info.getLockOwnerName()
            + "\" id=" + info.getLockOwnerId());
          writer.write(nl);
        }
      }

      // lock on this frame
      for (int n = 0; n < lockedMonitors.length; n++) {
        MonitorInfo monitor = lockedMonitors[n];
        // Each monitor is printed under the frame at its locked stack depth.
        if (monitor.getLockedStackDepth() == i) {
          writer.write("\t" + "- locked " + monitor);
          writer.write(nl);
        }
      }
    }

    if (lockedSynchronizers.length > 0) {
      writer.write("\t" + "Locked synchronizers:");
      writer.write(nl);
      for (int i = 0; i < lockedSynchronizers.length; i++) {
        writer.write("\t- " + lockedSynchronizers[i]);
        writer.write(nl);
      }
    }
  }


  /**
   * It is called as log.getLogExceptionHandler, so it locks the static instance.
   */
  private synchronized LogExceptionHandler getLogExceptionHandler()
  {
    return exceptionHandler;
  }


  public synchronized void setLogExceptionHandler(LogExceptionHandler exceptionHandler)
  {
    this.exceptionHandler = exceptionHandler;
  }


  public int getBufferStart()
  {
    synchronized (log) {
      return bufferDeleted;
    }
  }


  public void setBufferStart(int start)
  {
    int update = 0;
    synchronized (log) {
      // The start only moves forward, and a value at or below bufferDeleted changes nothing. For
      // example, bufferDeleted 10000 and start 15000 drop 5000 more characters and make 15000 the
      // new start.
      if (start > bufferDeleted) {
        buffer.delete(0, start - bufferDeleted);
        bufferDeleted = start;
        update = start;
      }
    }
    // Once the start has moved, buffer and runtime must both be set, so init must have run.
    if (update > 0) runtime.logUpdateStart(update);
  }


  public int getBufferLength()
  {
    if (buffer != null) {
      synchronized (log) {
        // This is the absolute end position, including trimmed characters.
        return buffer.length() + bufferDeleted;
      }
    }
    return 0;
  }


  public String getBufferData(int start, int length)
  {
    if (buffer != null) {
      synchronized (log) {
        // start and the returned text use absolute positions that count trimmed characters. For
        // example, bufferDeleted 10000, start 12000 and length 50 give buffer.substring(2000,
        // 2050). A length of 0 means up to the end, and a start inside the trimmed part begins at
        // the oldest kept character.
        int from = start - bufferDeleted;
        int to = from + length;
        if (from >= 0) {
          if (length == 0)
            return buffer.substring(from);
          else
            return buffer.substring(from, to);
        }
        else {
          if (length == 0)
            return buffer.toString();
          else if (to > 0)
            return buffer.substring(0, to);
          else
            return "";
        }
      }
    }
    return "";
  }


  public StringBuilder getBuffer()
  {
    return buffer;
  }


  public void setBuffer(StringBuilder buffer)
  {
    this.buffer = buffer;
  }


  private synchronized String writeThreadDumpSync()
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
    Date nowDate = new Date();
    String dateStr = format.format(nowDate);
    // The name has second resolution and the file is opened without append, so a second dump in
    // the same second replaces the first. null is returned only when opening fails; a write error
    // still returns the name.
    String fileName = programName.toLowerCase() + "-threads-" + dateStr + ".log";

    ThreadInfo[] infos = null;
    try {
      // throws exception if not supported
      ManagementFactory.getPlatformMBeanServer();
      ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
      infos = threadBean.getThreadInfo(threadBean.getAllThreadIds(), true, true);
    }
    catch(Throwable t) { }  // ignore errors

    BufferedWriter writer = null;
    try {
      // writeThreadDump always opens a new file
      FileOutputStream fileOut = new FileOutputStream(new File(logDir, fileName), false);
      writer = new BufferedWriter(new OutputStreamWriter(fileOut));
    }
    catch(IOException ioe) {
      try {
        if (writer != null) writer.close();
      }
      catch(IOException ioe2) { }
      log.warning("Error opening thread dump file " + fileName + " - " + ioe);
      return null;
    }

    try {
      writer.write(nl);
      writer.write(programName);
      writer.write(" thread dump, produced at ");
      writer.write(dateStr);
      writer.write(nl);

      if (infos != null) {
        for (int i = 0; i < infos.length; i++)
          if (infos[i] != null) writeThreadInfo(infos[i], writer);
      }
      else {
        for (Map.Entry<Thread, StackTraceElement[]> entry
          : Thread.getAllStackTraces().entrySet()) {
          // print thread header
          writer.write(nl);
          writer.write(entry.getKey().toString());
          writer.write(nl);
          // write frames
          StackTraceElement[] frames = entry.getValue();
          for (int i = 0; i < frames.length; i++) {
            writer.write(' ');
            writer.write(frames[i].toString());
            writer.write(nl);
          }
        }
      }
    }
    catch(IOException ioe) {
      try {
        writer.close();
      }
      catch(IOException ioe2) { }
      log.warning("Error writing thread dump file " + fileName + " - " + ioe);
      return fileName;
    }

    try {
      writer.close();
    }
    catch(IOException ioe) {
      log.warning("Error closing thread dump file " + fileName + " - " + ioe);
    }

    return fileName;
  }


  // write a heap dump file using HotSpot diagnostic management

  private synchronized String writeHeapDumpSync()
  {
    try {
      com.sun.management.HotSpotDiagnosticMXBean mbean = 
        ManagementFactory.newPlatformMXBeanProxy(
        ManagementFactory.getPlatformMBeanServer(), 
        HOTSPOT_BEAN_NAME, 
        HotSpotDiagnosticMXBean.class);

      SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
      Date nowDate = new Date();
      String dateStr = format.format(nowDate);
      // The heap dump goes to this relative name, not into logDir. live = true dumps only
      // reachable objects. dumpHeap refuses an existing file, so a second dump in the same second
      // ends in the catch and returns null.
      String fileName = programName.toLowerCase() + "-heapdump-" + dateStr + ".hprof";
      mbean.dumpHeap(fileName, true);
      return fileName;
    }
    catch(Throwable t) {
      if (logPipe) System.err.print('*');
      System.err.println("writeHeapDump error: " + t);
      t.printStackTrace();
      return null;
    }
  }


}

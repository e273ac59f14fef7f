package org.midaza.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.channels.Channels;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.X509TrustManager;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.LauncherEventHandler;
import org.midaza.LauncherExtension;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeEvents;
import org.midaza.signal.Signals;

/**
 * Launcher class.
 */
public class LauncherImpl {

    /**
     * Looked up with Arrays.binarySearch when a defaults file is applied, so the array must stay
     * sorted in ascending String order. A new name inserted out of order would make lookups for
     * some names fail without any error.
     */
    private static final String[] DEFAULT_PROPERTY_NAMES = new String[] {
        ".autoUpdate",
        ".licenseDir",
        ".logFile",
        ".logLevel",
        ".logPrefix",
        ".options",
        ".path",
        ".updateReminder"
    };
    
    /**
     * Suffixes appended to option error messages to say where the bad option came from, e.g.
     * "--path option not valid" + PROPS_FILE gives "--path option not valid in properties file".
     */
    private static final String COMMAND_LINE = " on command line";
    private static final String CONFIG_FILE = " in config file";
    private static final String PROPS_FILE = " in properties file";

    /**
     * Used as .resourceHost only when the main package file supplies no .resourceHost of its own.
     */
    private static final String RESOURCE_HOST_DEFAULT = "resources.example";
    /**
     * A module whose base name ends in this character is scanned like any other, but its path is
     * kept off the component class path (see isModuleSuffixExtra).
     */
    private static final char MODULE_SUFFIX_EXTRA = '$';
    /**
     * Byte buffer size for copying a resource stream to a file in copyResourceToFile.
     */
    private static final int BUFSIZE = 8192;
    /**
     * Char chunk size for reading and writing the relaunch log buffer file; a 20000-char buffer is
     * written as 8000, 8000 and 4000 chars.
     */
    private static final int CHARBUFSIZE = 8000;
    /**
     * Process exit code used with --launchrc, so the process that started this one can tell from
     * the return code that a relaunch is wanted.
     */
    private static final int EXIT_RELAUNCH = 23;

    /**
     * The relaunch log buffer is written and read with this charset on both sides, so its text
     * survives the handoff regardless of the platform default.
     */
    private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    /**
     * SimpleDateFormat is not thread-safe; strace only formats with it while holding the log
     * monitor.
     */
    private static final SimpleDateFormat milliTime = new SimpleDateFormat("HH:mm:ss.SSS ");
    /**
     * Read once when the class initializes, so changing org.midaza.trace afterwards has no effect
     * on strace output.
     */
    private static boolean jmTrace = "true".equals(System.getProperty("org.midaza.trace"));

    /**
     * Set by launch to the newly created LogImpl.log and cleared once launch finishes; static
     * helpers such as compareVersion and getLauncherDir report through it.
     */
    private static LogImpl log;

    /**
     * Launcher extension class names in first-seen order without duplicates; extensions are
     * created and consulted for options in this order.
     */
    private ArrayList<String> extClasses = new ArrayList<String>();

    /**
     * Loader of the launcher itself; it loads org.midaza.launch.Launcher, and its parent becomes
     * the parent of the component class loader.
     */
    private ClassLoader cl = LauncherImpl.class.getClassLoader();
    /**
     * Loader used for extensions, the root context and resource lookups: the ComponentClassLoader
     * built in run, or cl itself on Android.
     */
    private ClassLoader ccl;

    /**
     * The property set that run assembles from launch properties, module and package values,
     * config, defaults, options and properties files, then hands to the root context and runtime.
     */
    private Properties props = new Properties();
    /**
     * Created late in run, after all options have been parsed, because it is built from the final
     * props and ccl.
     */
    private RootContextImpl rootContext;
    private RuntimeImpl runtime;

    /**
     * Created extensions, asked in order to handle any option the main loop does not recognise.
     */
    private ArrayList<LauncherExtension> extList = new ArrayList<LauncherExtension>();
    /**
     * Optional handler that may rewrite options and help text; null when no handler class is
     * named.
     */
    private LauncherEventHandler launcherEvent;
    private String helpAboutInfo;
    /**
     * Set by any option parser that consumes an option; if it is still false after the main option
     * loop, help is shown.
     */
    private boolean optionFound;
    /**
     * Directory from the .libExtDir launch property; modules whose parent is this directory stay
     * out of nonLibExtPaths, and its parent holds the default tmp directory.
     */
    private File libExtDirFile;
    private String libExtDirPath;
    /**
     * Set by --noprompt and passed on to the runtime as the .noPrompt property.
     */
    private boolean noPrompt;
    /**
     * Set by --noconsole or --quiet; no console reader is created, and with quiet logging the
     * standard streams are closed.
     */
    private boolean noConsole;
    /**
     * Set by --nohup; SIGHUP is ignored while the runtime runs and reset afterwards.
     */
    private boolean noHup;
    /**
     * Set by --launchrc; a relaunch then exits with EXIT_RELAUNCH instead of starting a new JVM
     * from this process.
     */
    private boolean launchrc;
    /**
     * File name of the main module; checkModuleProperties copies its dot-prefixed properties into
     * moduleProps.
     */
    private String mainModuleName;
    /**
     * File name of the runtime module (map key "midaza-*"); its dot-prefixed properties go into
     * defaultProps.
     */
    private String runtimeModuleName;

    /**
     * Values from the main module's module.properties; consulted before defaultProps for program
     * name, version, config file name and other settings.
     */
    private Properties moduleProps = new Properties();
    /**
     * Values from the runtime module's module.properties, used as the fallback when the main
     * module does not define a setting.
     */
    private Properties defaultProps = new Properties();

    /**
     * Program name, taken from module properties and given to the log.
     */
    private String programName;

    /**
     * Jar files opened through zipjar URLs. The URL handler adds to this set and closeJarFiles
     * drains it, both while synchronized on the set.
     */
    private Set<JarFile> jarFiles = new HashSet<JarFile>();

    /**
     * Lock on "<config file>.lock", held so that two launcher processes do not use one config file
     * at the same time.
     */
    private FileLock fileLock;
    /**
     * Set only by the script-mode launch; when non-null it replaces console input as the log's
     * console reader.
     */
    private static BufferedReader scriptReader;

    /**
     * Method to launch midaZa.
     * @param args the program command line arguments
     * @param properties the system properties
     * @param consoleInput the console input stream, or null if unknown
     * @param consoleOutput the console output stream, or null if unknown
     * @param moduleFiles the list of module files
     * @param moduleMap the map of modules
     * @param extraFiles the list of extra files
     * @param relaunchMessage the warning message for the relaunch
     * @return true if a relaunch is required, false otherwise
     */
    public static boolean launch(String[] args, Properties properties,
        InputStream consoleInput, PrintStream consoleOutput, ArrayList<File> moduleFiles,
        Map<String, File> moduleMap, ArrayList<File> extraFiles, String relaunchMessage) {
        // Each launch installs a new LogImpl as the shared static log, so state from an earlier
        // launch in the same JVM does not carry over.
        LogImpl.log = new LogImpl();
        log = LogImpl.log;
        LauncherImpl launcherImpl = new LauncherImpl();
        boolean relaunch = false;
        try {
            // A LogErrorException or LogFatalException escaping run ends the process through
            // log.systemExit with code 101; any other throwable has its stack trace printed and
            // exits with 99.
            relaunch = launcherImpl.run(args, properties, consoleInput, consoleOutput,
                moduleFiles, moduleMap, extraFiles, relaunchMessage);
        } catch (LogErrorException lee) {
            log.systemExit(101);
        } catch (LogFatalException lfe) {
            log.systemExit(101);
        } catch (Throwable t) {
            log.printStackTrace(t);
            log.systemExit(99);
        }
        // Closes the jar files held by the component loader and the zipjar handler once control
        // gets past run and its handlers.
        launcherImpl.closeJarFiles();
        log.debug("LauncherImpl.launch completed; relaunch=" + relaunch);
        // The static log is cleared so that a later launch in the same JVM starts with a new one.
        launcherImpl = null;
        log = null;
        return relaunch;
    }

    /**
     * Script mode: as launch above, with the console reading its input from scriptReader.
     */
    public static boolean launch(String[] args, Properties properties,
        BufferedReader scriptReader, PrintStream consoleOutput, ArrayList<File> moduleFiles,
        Map<String, File> moduleMap, ArrayList<File> extraFiles, String relaunchMessage,
        StringBuilder[] databaseCheckMsg) {
        // Stored in a static field because run reads it only when it builds the console reader,
        // well after this call.
        LauncherImpl.scriptReader = scriptReader;
        return launch(args, properties, (InputStream)null, consoleOutput, moduleFiles, moduleMap,
            extraFiles, relaunchMessage);
    }

    /**
     * Instances are created only by launch, which holds the one instance for the whole run.
     */
    private LauncherImpl() {
    }

    /**
     * Performs the whole launch in one pass and returns true when the runtime asked for a relaunch
     * and the caller must handle it; in the file-based relaunch path this method ends the process
     * itself. Most steps write into props or other fields that later steps read, so moving a step
     * can change which value wins.
     */
    private boolean run(String[] args, Properties properties, InputStream consoleInput,
        PrintStream consoleOutput, ArrayList<File> moduleFiles, Map<String, File> moduleMap,
        ArrayList<File> extraFiles, String relaunchMessage) {

        // The config directory also holds the bootstrap log, lock file, relaunch files and error
        // copies; when not given it is the current directory.
        String configDir = properties.getProperty(".configDir");
        if (configDir == null) {
            configDir = ".";
        }
        log.setLogDir(new File(configDir));
        log.setConsoleOutput(consoleOutput);
        // Opens a bootstrap log file before the real log file is known, so messages from early
        // startup are recorded.
        log.setFile("minimlaunch.log", false);

        // initialize log buffer if in relaunch mode

        boolean relaunchMode = false;
        // The raw arguments are scanned here for --relaunch because the log buffer must be
        // restored before any option parsing logs anything; parseConsoleOptions later removes the
        // flag and sets .relaunch.
        int i = 0;
        while (i < args.length) {
            if ("--relaunch".equals(args[i])) {
                relaunchMode = true;
                break;
            } else {
                i++;
            }
        }
        if (relaunchMode) {
            strace("loading log buffer contents from relaunch.logbuffer file");
            // This file is written by the previous process just before it relaunched, in the
            // relaunch branch at the end of run.
            File logBufferFile = new File(configDir, "relaunch.logbuffer");
            // size of buffer is number of bytes in log buffer file
            int logBufferSize = (int)logBufferFile.length();
            // A missing file has length 0, so nothing is loaded and no delete is attempted.
            if (logBufferSize > 0) {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(logBufferFile);
                } catch (IOException ioe) {
                    log.error("Error opening log buffer file " + logBufferFile.getPath());
                }
                // UTF-8 matches the charset the previous process used to write the buffer file.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,
                    UTF8_CHARSET));
                StringBuilder logBuffer = null;
                try {
                    // The byte length is a safe capacity because every UTF-8 character takes at
                    // least one byte; for example, a 5000-byte file decodes to at most 5000 chars.
                    logBuffer = new StringBuilder(logBufferSize);
                    char[] buffer = new char[CHARBUFSIZE];
                    while (true) {
                        int len = reader.read(buffer, 0, CHARBUFSIZE);
                        if (len == -1) break;
                        logBuffer.append(buffer, 0, len);
                    }
                    // Releases the spare capacity left when multi-byte characters made the text
                    // shorter than the byte count.
                    logBuffer.trimToSize();
                } catch (IOException ioe) {
                    log.error("Error reading log buffer file " + logBufferFile.getPath());
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                    }
                }
                // The buffer file is deleted after reading so the same log history is restored
                // only once.
                if (!logBufferFile.delete()) {
                    log.error("Error deleting log buffer file " + logBufferFile.getPath());
                }
                if (logBuffer != null) {
                    // The previous process's log lines are restored into the new log, so the log
                    // history runs across the relaunch.
                    log.setBuffer(logBuffer);
                }
                strace("completed loading log buffer contents from relaunch.logbuffer file");
            }
        }

        // parse the command-line options

        ArrayList<String> optionList = new ArrayList<String>(Arrays.asList(args));
        // Console flags such as --debug and --quiet are removed from optionList here, so the later
        // parsers and the main option loop never see them.
        parseConsoleOptions(optionList);

        // set the api system properties

        String libExtDir = properties.getProperty(".libExtDir");
        // These launch-time values are copied into props so that the runtime and components can
        // read them through the context.
        if (libExtDir != null) {
            props.setProperty(".libExtDir", libExtDir);
            libExtDirFile = new File(libExtDir);
            libExtDirPath = libExtDir;
        }
        String tmpDirProp = properties.getProperty(".tmpDir");
        if (tmpDirProp != null) {
            props.setProperty(".tmpDir", tmpDirProp);
        }
        String relaunchProp = properties.getProperty(".relaunch");
        if (relaunchProp != null) {
            props.setProperty(".relaunch", relaunchProp);
        }
        String productProp = properties.getProperty(".product");
        if (productProp != null) {
            props.setProperty(".product", productProp);
        }

        // get the main module and package names

        String mainModule = properties.getProperty(".mainModule");
        // When .mainModule is not given, the runtime module pattern is used as the main module
        // key.
        if (mainModule == null) {
            mainModule = "midaza-*.jar";
        }
        // Falls back to the raw .mainModule property, not to the midaza-*.jar default. With
        // neither property set, no package file is read.
        String mainPackage = properties.getProperty(".mainPackage");
        if (mainPackage == null) {
            mainPackage = properties.getProperty(".mainModule");
        }

        // get the package file properties

        Properties packageProperties = new Properties();
        // The package file is the module whose package key matches; for example, mainPackage
        // "midaza-*" matches "midaza-2.1.jar", because getPackageKey turns that name into
        // "midaza-*".
        if (mainPackage != null) {
            File packageFile = null;
            for (int j = 0; j < moduleFiles.size(); j++) {
                File file = moduleFiles.get(j);
                String fileName = file.getName();
                // The file name is lowercased first, so a key compares equal only when it is
                // written in lower case.
                if (mainPackage.equals(getPackageKey(fileName.toLowerCase()))) {
                    packageFile = file;
                    break;
                }
            }

            if (packageFile != null) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(packageFile);
                } catch (IOException ioe) {
                    log.error("Error opening package file " + packageFile.getPath());
                }
                // Read with the platform default charset, unlike the UTF-8 log buffer file.
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                try {
                    packageProperties.load(reader);
                } catch (IOException ioe) {
                    log.error("Error reading package file " + packageFile.getPath());
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        }

        Class launcherClass = null;
        try {
            // The Launcher class supplies the static setStreamHandler method used below and,
            // through getLauncherDir, the launcher directory.
            launcherClass = cl.loadClass("org.midaza.launch.Launcher");
        } catch (ClassNotFoundException cnfe) {
            log.error("Class not found: org.midaza.launch.Launcher");
        }

        // set up a stream handler for zip jar urls

        String zipJarPrefix;
        try {
            // Registers the zipjar protocol through Launcher.setStreamHandler. The handler it
            // returns becomes the proxy that parseURL uses to set URL fields.
            Method setStreamHandler = launcherClass.getDeclaredMethod("setStreamHandler",
                new Class[] { String.class, URLStreamHandler.class });
            ZipJarURLStreamHandler zipJarURLStreamHandler = new ZipJarURLStreamHandler();
            zipJarURLStreamHandler.setProxy((URLStreamHandler)setStreamHandler.invoke(null,
                "zipjar", zipJarURLStreamHandler));
            // "$/" is the marker ZipJarURLStreamHandler.openConnection splits on; for example, a
            // zip path becomes "jar:zipjar:file:/m/b.zip$/lib/a.jar!/".
            zipJarPrefix = "$/";
        } catch (Throwable t) {
            // Any failure, including launcherClass being null, switches to "?/", so the zipjar
            // paths built below carry no "$/" marker.
            zipJarPrefix = "?/";
        }

        // get the paths from the modules

        ArrayList<String> mainMapPaths = new ArrayList<String>();
        // Two candidate class-path lists. mainMapPaths holds entries from moduleMap modules only;
        // nonLibExtPaths holds entries from any scanned file whose parent directory is not
        // libExtDirFile. Which list is used is decided once the integrity and module checks are
        // done.
        ArrayList<String> nonLibExtPaths = new ArrayList<String>();
        ArrayList<File> files = new ArrayList<File>();
        files.addAll(moduleMap.values());
        // Indices below numMapModules refer to moduleMap modules and the rest to extraFiles. Only
        // map modules get their module.properties checked and their paths added to mainMapPaths.
        int numMapModules = files.size();
        files.addAll(extraFiles);
        if (mainModule != null) {
            // mainModuleName and runtimeModuleName must be set before the scan loop, because
            // checkModuleProperties compares file names against them to fill moduleProps and
            // defaultProps.
            File mainFile = moduleMap.get(mainModule);
            if (mainFile != null) {
                mainModuleName = mainFile.getName();
            }
        }
        // The runtime module is stored under the fixed key "midaza-*", the same key shape
        // getModuleKey produces for "midaza-<version>".
        File runtimeFile = moduleMap.get("midaza-*");
        if (runtimeFile != null) {
            runtimeModuleName = runtimeFile.getName();
        } else {
            log.error("Runtime module not found");
        }
        // Only the first module error is kept. A later error never replaces it, but scanning
        // continues so every module's paths and properties are collected.
        String moduleError = null;
        for (int j = 0; j < files.size(); j++) {
            File file = files.get(j);
            String fileName = file.getName();
            int length = fileName.length();
            // The type is chosen by a case-insensitive four-character suffix, and a ".dir" must be
            // a real directory; "Lib.JAR" counts as a jar, while a file named "x.dir" matches none
            // of the three types.
            boolean jar = file.isFile() && length > 4 &&
                ".jar".equals(fileName.substring(length - 4).toLowerCase());
            boolean zip = file.isFile() && length > 4 &&
                ".zip".equals(fileName.substring(length - 4).toLowerCase());
            boolean dir = file.isDirectory() && length > 4 &&
                ".dir".equals(fileName.substring(length - 4).toLowerCase());
            if (jar || zip || dir) {
                String path = file.getAbsolutePath();
                if (j < numMapModules) {
                    mainMapPaths.add(path);
                }
                // When libExtDirFile is null, equals is always false, so every path also goes into
                // nonLibExtPaths.
                if (!file.getParentFile().equals(libExtDirFile)) {
                    nonLibExtPaths.add(path);
                }
            }
            if (jar || zip) {
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(file);
                } catch (IOException ioe) {
                    log.error("Error opening module zip file " + file + ": " + ioe);
                }
                // A zip's own path is added to the lists, and so is each jar it holds, addressed
                // through the zipjar scheme so code can be loaded from a jar nested in the zip.
                if (zip) {
                    Enumeration entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry)entries.nextElement();
                        String name = entry.getName();
                        int nameLength = name.length();
                        if (nameLength > 4 && ".jar".equals(name.substring(nameLength - 4).toLowerCase())) {
                            // Example: file /m/b.zip with entry lib/a.jar gives
                            // "jar:zipjar:file:/m/b.zip$/lib/a.jar!/" when handler registration
                            // worked.
                            String zipPath = "jar:zipjar:" + file.toURI() + zipJarPrefix + name +
                                "!/";
                            if (j < numMapModules) {
                                mainMapPaths.add(zipPath);
                            }
                            if (!file.getParentFile().equals(libExtDirFile)) {
                                nonLibExtPaths.add(zipPath);
                            }
                        }
                        // Only an entry named exactly "module.properties", at the zip root, is
                        // checked; other entries with that file name in subfolders are ignored.
                        if (j < numMapModules && "module.properties".equals(name)) {
                            String error = checkZipModuleProperties(zipFile, entry, fileName,
                                moduleMap);
                            if (moduleError == null) {
                                moduleError = error;
                            }
                        }
                    }
                } else {
                    // A jar only has its root module.properties checked, and only when it is a
                    // moduleMap module.
                    if (j < numMapModules) {
                        ZipEntry entry = zipFile.getEntry("module.properties");
                        if (entry != null) {
                            String error = checkZipModuleProperties(zipFile, entry, fileName,
                                moduleMap);
                            if (moduleError == null) {
                                moduleError = error;
                            }
                        }
                    }
                }
                try {
                    zipFile.close();
                } catch (IOException ioe) {
                    log.error("Error closing module zip file " + file + ": " + ioe);
                }
            } else if (dir) {
                // A .dir module contributes each of its direct children as a separate path,
                // including module.properties itself.
                for (File f : file.listFiles()) {
                    String path = f.getAbsolutePath();
                    if (j < numMapModules) {
                        mainMapPaths.add(path);
                    }
                    if (!file.getParentFile().equals(libExtDirFile)) {
                        nonLibExtPaths.add(path);
                    }
                    // The same dependency and property check as for zip and jar modules, reading
                    // the file directly.
                    if (j < numMapModules && "module.properties".equals(f.getName())) {
                        String error = checkDirModuleProperties(f, fileName, moduleMap);
                        if (moduleError == null) {
                            moduleError = error;
                        }
                    }
                }
            } else {
                // Files that are neither a .jar/.zip file nor a .dir directory are reported
                // through log.error.
                log.error("Invalid module file " + file);
            }
        }

        // set system property values

        programName = moduleProps.getProperty(".programName");
        // Each setting below is taken from the first source that defines it, in a fixed order;
        // most use launch properties or package properties first, then the main module, then the
        // runtime module.
        if (programName == null) {
            programName = defaultProps.getProperty(".programName");
        }
        if (programName == null) {
            log.error("No value found for .programName property");
        }
        log.setProgramName(programName);

        // The runtime version comes only from launch properties; an empty string is treated the
        // same as missing.
        String runtimeVersion = properties.getProperty(".runtimeVersion");
        if (runtimeVersion == null || "".equals(runtimeVersion)) {
            log.error("No value found for .runtimeVersion property");
        }

        // Lookup order is package file, main module, runtime module, and finally, for the program
        // named midaZa only, the runtime version.
        String version = packageProperties.getProperty(".version");
        if (version == null) {
            version = moduleProps.getProperty(".version");
        }
        if (version == null) {
            version = defaultProps.getProperty(".version");
        }
        if (version == null) {
            // Only a program named midaZa may fall back to the runtime version; any other program
            // must supply .version.
            if ("midaZa".equals(programName)) {
                version = runtimeVersion;
            } else {
                log.error("No value found for .version property");
            }
        }

        String copyright = packageProperties.getProperty(".copyright");
        if (copyright == null) {
            copyright = moduleProps.getProperty(".copyright");
        }
        if (copyright == null) {
            copyright = defaultProps.getProperty(".copyright");
        }
        if (copyright == null) {
            log.error("No value found for .copyright property");
        }

        // Launch properties win here, so the caller can redirect to a different config file
        // without changing any module.
        String configFileName = properties.getProperty(".configFile");
        if (configFileName == null) {
            configFileName = moduleProps.getProperty(".configFile");
        }
        if (configFileName == null) {
            configFileName = defaultProps.getProperty(".configFile");
        }
        if (configFileName == null) {
            log.error("No value found for .configFile property");
        }

        String defaultLogFile = properties.getProperty(".defaultLogFile");
        if (defaultLogFile == null) {
            defaultLogFile = moduleProps.getProperty(".defaultLogFile");
        }
        if (defaultLogFile == null) {
            defaultLogFile = defaultProps.getProperty(".defaultLogFile");
        }
        if (defaultLogFile == null) {
            log.error("No value found for .defaultLogFile property");
        }

        // Handler and extension class names come only from module properties, never from launch
        // properties.
        String launcherEventHandlerName = moduleProps.getProperty(".launcherEventHandler");
        if (launcherEventHandlerName == null) {
            launcherEventHandlerName = defaultProps.getProperty(".launcherEventHandler");
        }

        String launcherExtName = moduleProps.getProperty(".launcherExt");
        if (launcherExtName == null) {
            launcherExtName = defaultProps.getProperty(".launcherExt");
        }

        String resourceHost = packageProperties.getProperty(".resourceHost");
        if (resourceHost == null) {
            resourceHost = RESOURCE_HOST_DEFAULT;
        }

        // set system API property values for runtime access

        props.setProperty(".programName", programName);
        // Properties.setProperty rejects null, so these values must have been found above for this
        // step to succeed.
        props.setProperty(".version", version);
        props.setProperty(".copyright", copyright);
        // Example: midaZa, 2.1 and C give "midaZa 2.1, C", which becomes the first line of the
        // help text.
        helpAboutInfo = programName + " " + version + ", " + copyright;
        props.setProperty(".defaultLogFile", defaultLogFile);
        props.setProperty(".runtimeVersion", runtimeVersion);
        props.setProperty(".resourceHost", resourceHost);
        // Example: if Launcher.class was loaded from jar:file:/opt/app/launcher.jar!/..., the
        // launcher directory is /opt/app.
        File launcherDir = getLauncherDir(launcherClass);
        props.setProperty(".launcherDir", launcherDir.getPath());
        // Falls back to an empty string when user.name is not set.
        props.setProperty(".userName", System.getProperty("user.name", ""));

        // add the launcher extensions

        addLauncherExtensionNames(launcherExtName);

        // find and open the config file and get the config properties

        File configDirFile = createConfigDir(configDir);
        // createConfigDir returns null only when the directory is missing and mkdirs fails.
        if (configDirFile == null) {
            log.error("Unable to create configuration directory");
        }

        File configFile = new File(configDirFile, configFileName);
        // Example: config file "midaza.config" is locked through "midaza.config.lock" in the same
        // directory.
        File lockFile = new File(configDirFile, configFileName + ".lock");
        try {
            // The lock is kept in a field and lasts for the life of the process, unless a relaunch
            // releases it for the new process. tryLock returns null when another process already
            // holds it.
            fileLock = new RandomAccessFile(lockFile, "rw").getChannel().tryLock();
            if (fileLock == null) {
                log.error("Another instance is using configuration file " + configFile.getAbsolutePath());
            }
        } catch (IOException ioe) {
            log.error("Error locking configuration lock file " + lockFile.getAbsolutePath());
        }

        // A missing config file is replaced by "<name>.save" when that file exists, before
        // anything tries to load the config.
        if (!configFile.exists()) {
            File saveFile = new File(configFile.getParentFile(), configFile.getName() + ".save");
            if (saveFile.exists()) {
                if (!saveFile.renameTo(configFile)) {
                    log.error("Error renaming configuration file " + saveFile.getAbsolutePath());
                }
            }
        }

        Properties configProperties = null;
        try {
            // loadConfigProperties returns null when the file cannot be opened; a read failure
            // after opening surfaces as IOException.
            configProperties = loadConfigProperties(configFile);
        } catch (IOException e) {
            log.error("Unable to read configuration file " + configFile.getAbsolutePath());
        }

        if (configProperties == null) {
            // A missing config file is created empty, so later steps always have a file path to
            // store in .configFile.
            configFile = createConfigFile(configDirFile, configFileName);
            if (configFile == null) {
                log.error("Unable to create configuration file");
            }
            configProperties = new Properties();
        }
        String configFilePath = configFile.getAbsolutePath();
        // Values from the config file are added to props after this point and may replace earlier
        // values with the same key.
        props.setProperty(".configFile", configFilePath);
        props.setProperty(".configDir", configDir);

        // migrate this LansaLor config property
        String relaunchScan = configProperties.getProperty("lansalor.relaunchScan");
        // A relaunchScan value in the config moves into the launch property .relaunch.scan, unless
        // the launch properties already set one. It is removed from configProperties before the
        // integrity check, so the check sees the set without it.
        String relaunchScanOpt = properties.getProperty(".relaunch.scan");
        if (relaunchScan != null) {
            if (relaunchScanOpt == null) {
                properties.setProperty(".relaunch.scan", relaunchScan);
            }
            configProperties.remove("lansalor.relaunchScan");
        }

        // check the integrity of the config properties

        String integrityMsg = null;
        // The integrity check is skipped when the caller passed a relaunch message or a module
        // error was found. Otherwise any stale ".backup" file is deleted first.
        if (relaunchMessage == null && moduleError == null) {
            File backupFile = new File(configDirFile, configFileName + ".backup");
            if (backupFile.exists()) {
                backupFile.delete();
            }
            String integrityHashValue = configProperties.getProperty(".integrityCheck");
            // A config holding only the udn and monitorUDN keys, or nothing at all, needs no hash.
            // Any other key makes the check apply.
            boolean hasOtherValues = false;
            for (String name : configProperties.stringPropertyNames()) {
                if (!name.equals("lansalor.udn") && !name.equals("lansalor.monitorUDN")) {
                    hasOtherValues = true;
                    break;
                }
            }
            if (hasOtherValues) {
                // A missing .integrityCheck value counts as a failure, and its message says "value
                // missing" rather than "failed".
                if (integrityHashValue == null ? false :
                    RuntimeImpl.integrityCheck(configProperties, integrityHashValue)) {
                    // config property values match hash value
                } else {
                    // config property values do not match hash value
                    String errorMsg = (integrityHashValue == null ? "value missing" : "failed");
                    String configVersion = configProperties.getProperty(".configVersion");
                    // Example: configVersion "1.9" compares below "2" (1 - 2 = -1), so handling is
                    // deferred until the default log directory is known. "2" or "2.0" takes the
                    // immediate rename-and-recover path.
                    if (configVersion == null || compareVersion(configVersion, "2") < 0) {
                        integrityMsg = "Integrity check " + errorMsg + " for file " + configFileName;
                    } else {
                        // rename the config file for debugging
                        Path sourceConfigFile = Paths.get(configFilePath);
                        // The bad file is renamed "<name>.error" in the config directory and kept
                        // for inspection rather than deleted.
                        Path targetConfigFile = Paths.get(configDir, configFileName + ".error");
                        try {
                            // ATOMIC_MOVE makes the rename happen in one filesystem operation, or
                            // it fails with an IOException that is logged below.
                            Files.move(sourceConfigFile, targetConfigFile, StandardCopyOption.ATOMIC_MOVE);
                        } catch (IOException ioe) {
                            log.error("Integrity check " + errorMsg + " for file " + configFileName +
                                "; configuration rename failed");
                        }
                        // create a recovery config file with the udn values
                        try {
                            // The recovery clears configProperties in place and rewrites the file
                            // with only the udn keys and a new hash, so the copy into props that
                            // follows carries only those values.
                            createRecoveryConfiguration(configProperties, configFile);
                        } catch (IOException ioe) {
                            log.error("Integrity check " + errorMsg + " for file " + configFileName +
                                "; configuration recovery failed");
                        }
                        // Setting relaunchMessage here also makes the class path use
                        // nonLibExtPaths and is passed on to the runtime.
                        relaunchMessage = "Integrity check " + errorMsg + " for file " +
                            configFileName + "; select relaunch to continue";
                        strace(relaunchMessage);
                    }
                }
            }
        }

        // copy the config properties to the server props
        props.putAll(configProperties);

        // get the defaults property values

        String defaultsOption = parseDefaultsOption(optionList, COMMAND_LINE, true);
        // Default log output goes to the config directory unless the defaults file names a
        // .logFile elsewhere. The --defaults option is removed from optionList by the call above.
        File configDefaultsDir = configDirFile;
        File defaultsFile = null;
        if (defaultsOption != null) {
            defaultsFile = new File(defaultsOption);
        } else {
            // Example: "midaza.config" drops its seven-character suffix and becomes
            // "midaza.defaults". The suffix test ignores case, so "X.CONFIG" gives "X.defaults".
            // The file is used only if it exists.
            if (configFileName.toLowerCase().endsWith(".config")) {
                File configFileDefaults = new File(configDirFile,
                    configFileName.substring(0, configFileName.length() - 7) + ".defaults");
                if (configFileDefaults.isFile()) {
                    defaultsFile = configFileDefaults;
                }
            }
        }

        FileInputStream fis = null;
        // An explicit --defaults file that cannot be opened is logged as an error; a derived name
        // is used only when isFile was already true.
        if (defaultsFile != null) {
            try {
                fis = new FileInputStream(defaultsFile);
            } catch (IOException ioe) {
                log.error("Error opening defaults file " + defaultsFile.getPath());
            }
        }
        Properties defaultProperties = null;
        if (fis != null) {
            strace("using defaults file " + defaultsFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            defaultProperties = new Properties();
            try {
                defaultProperties.load(reader);
            } catch (IOException ioe) {
                log.error("Unable to read defaults file " + defaultsFile.getAbsolutePath());
            } finally {
                try {
                    reader.close();
                } catch (IOException ioe) {
                }
            }
            // A .logFile in the defaults file becomes the default log file, and its parent
            // directory becomes the default log directory.
            String defaultsLogFile = defaultProperties.getProperty(".logFile");
            if (defaultsLogFile != null) {
                defaultLogFile = defaultsLogFile;
                props.setProperty(".defaultLogFile", defaultsLogFile);
                // A bare file name has no parent, so getParentFile returns null here.
                configDefaultsDir = new File(defaultsLogFile).getParentFile();
            }
            // Recorded as .defaultLogLevel so the log level set from the defaults file is kept
            // separate from the active level.
            String defaultsLogLevel = defaultProperties.getProperty(".logLevel");
            if (defaultsLogLevel != null) {
                props.setProperty(".defaultLogLevel", defaultsLogLevel);
            }
            // Only whitelisted names are copied, and only into keys that are missing or empty in
            // props. A value already set by the config file therefore wins over the defaults file.
            for (String name : defaultProperties.stringPropertyNames()) {
                if (Arrays.binarySearch(DEFAULT_PROPERTY_NAMES, name) >= 0) {
                    String value = props.getProperty(name);
                    if (value != null && !"".equals(value)) {
                        continue;
                    }
                    value = defaultProperties.getProperty(name);
                    props.setProperty(name, value);
                }
            }
        }

        // set the default log directory

        log.setDefaultLogDir(configDefaultsDir);
        // Both the log and props get the same default log directory, so the runtime and the logger
        // agree on where logs go.
        String configDefaultsDirPath = configDefaultsDir.getAbsolutePath();
        props.setProperty(".defaultLogDir", configDefaultsDirPath);

        // see if an integrity error occurred

        if (integrityMsg != null) {
            // save and replace config file
            Path sourceConfigFile = Paths.get(configFilePath);
            // Deferred handling for older config versions: the bad file is copied as "<name>.copy"
            // into the default log directory, deleted, and replaced by a recovery config.
            Path targetConfigFile = Paths.get(configDefaultsDirPath, configFileName + ".copy");
            try {
                Files.copy(sourceConfigFile, targetConfigFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            } catch(IOException ioe) {
                log.error(integrityMsg + "; could not copy configuration");
            }
            try {
                // Deleting the original leaves no file in place, so createRecoveryConfiguration
                // can create it fresh even when it writes no keys.
                Files.delete(sourceConfigFile);
            } catch(IOException ioe) {
                log.error(integrityMsg + "; could not delete configuration");
            }
            try {
                createRecoveryConfiguration(configProperties, configFile);
            } catch(IOException ioe) {
                log.warning("Error creating recovery configuration: " + ioe.toString());
            }

            // This message replaces any earlier relaunch message and is passed on to the runtime.
            relaunchMessage = "Unable to migrate previous configuration; saved as " +
                configFileName + ".copy";
            strace(relaunchMessage);
        }

        // get the config options

        ArrayList<String> configOptionList = new ArrayList<String>();
        // The config file's .options is removed from props so that the later .options check only
        // sees a value loaded from a properties file.
        String configOptionsProps = props.getProperty(".options");
        if (configOptionsProps != null) {
            props.remove(".options");
            configOptionList.addAll(tokenize(configOptionsProps));
        }
        // Read before the properties file is loaded, so a .path appearing only in that file is not
        // added to the class path.
        String propsOptions = props.getProperty(".path");
        // Console flags written in the config file's .options take effect just as they would on
        // the command line.
        parseConsoleOptions(configOptionList);

        // get the jar path locations from the path
        // and command-line options and properties

        ArrayList<String> paths = parsePathOption(optionList, COMMAND_LINE, true);
        // Path order decides class-path search order: command-line --path, config-file --path,
        // .path tokens, the etc directory, jars inside listed directories, then module paths.
        paths.addAll(parsePathOption(configOptionList, CONFIG_FILE, true));
        // An empty .path adds nothing, whereas a non-empty value is split into separate locations
        // by tokenize.
        if (propsOptions != null && !"".equals(propsOptions)) {
            paths.addAll(tokenize(propsOptions));
        }

        // set the etc property
        File etcDir = null;
        // An explicit .etcDir is created if it does not exist. Without one, "etc" beside the
        // config directory is used only when it already exists.
        String etcDirProp = properties.getProperty(".etcDir");
        if (etcDirProp != null) {
            etcDir = new File(etcDirProp);
            // If the directory already exists, mkdirs is not attempted; a failure is reported only
            // when it is missing and cannot be created.
            if (!etcDir.isDirectory() && !etcDir.mkdirs()) {
                log.error("Unable to create directory " + etcDir.getAbsolutePath());
            }
        } else {
            File confDirParent = configDirFile.getParentFile();
            etcDir = confDirParent != null ? new File(confDirParent, "etc") : null;
        }
        // The etc directory goes on the path so that resources placed there, such as a properties
        // file named by --props, can be found through ccl.
        if (etcDir != null && etcDir.isDirectory()) {
            // add the etc directory to the path locations
            String etcPath = etcDir.getAbsolutePath();
            paths.add(etcPath);
            props.setProperty(".etcDir", etcPath);
        }

        // set the tmp property
        File tmpDir = tmpDirProp != null ? new File(tmpDirProp) : createTmpDir();

        // On Android the launcher's own loader is used, and no class path is assembled.
        if (!isAndroid()) {

            // add any jars in a directory specified as a path location

            for (i = 0; i < paths.size(); i++) {
                // Jars found in a directory are inserted right after that directory, and ++i moves
                // past each insert so the new entries are not examined again. For example, [d]
                // with d holding a.jar and b.jar becomes [d, a.jar, b.jar], and i ends at 2.
                File file = new File(paths.get(i));
                if (file.isDirectory()) {
                    // Only regular files with a case-insensitive ".jar" suffix are added;
                    // subdirectories are not searched.
                    File[] jarFiles = file.listFiles(new FileFilter() {
                        public boolean accept(File file) {
                            String fileName = file.getName();
                            int length = fileName.length();
                            return file.isFile() && length > 4 &&
                                ".jar".equals(fileName.substring(length - 4).toLowerCase());
                        }
                    });
                    for (File f : jarFiles) {
                        paths.add(++i, f.getAbsolutePath());
                    }
                }
            }

            // if an error condition does not exist, add module properties paths

            ArrayList<String> searchPaths = relaunchMessage == null && moduleError == null
                ? mainMapPaths : nonLibExtPaths;
            // With no relaunch message and no module error, the moduleMap paths are used.
            // Otherwise nonLibExtPaths is used, which leaves out modules stored directly in the
            // libext directory.
            for (i = 0; i < searchPaths.size(); i++) {
                String path = searchPaths.get(i);
                // Example: "/m/core$-1.2.jar" ends its base name in '$', so it is kept off the
                // class path.
                if (!isModuleSuffixExtra(path)) {
                    paths.add(path);
                }
            }

            // create the component class loader from the URL list

            URL[] urls = new URL[paths.size()];
            String path = null;
            try {
                for (i = 0; i < paths.size(); i++) {
                    path = paths.get(i);
                    // Entries that already carry a file:, jar: or http: scheme are parsed as URLs;
                    // everything else is a local path turned into a file URL.
                    if (path.startsWith("file:") || path.startsWith("jar:") || path.startsWith("http:")){
                        urls[i] = new URL(path);
                    } else {
                        // Converting through toURI escapes characters such as spaces, which would
                        // not be valid in a URL string.
                        urls[i] = new File(path).toURI().toURL();
                    }
                }
            } catch (MalformedURLException mue) {
                log.fatalEx("Incorrect format for path location " + path, mue);
            }

            // The loader is given cl's parent as its parent, along with props, this launcher and
            // the log.
            ComponentClassLoader componentClassLoader = new ComponentClassLoader(urls, cl.getParent(), props, this, log);
            componentClassLoader.init();
            // Every class and resource lookup from here on, including extensions and the
            // properties file, goes through ccl.
            ccl = componentClassLoader;

        } else {

            // use standard class loader for Android
            ccl = cl;
        }

        // create the launcher extension instances
        // and capture any launcher event handler

        setIPv4();

        // Extensions are created through ccl in extClasses order. An extension whose class name
        // equals the handler name is also used as the event handler, so it is not created twice.
        for (i = 0; i < extClasses.size(); i++) {
            String className = extClasses.get(i);
            // Each extension needs a no-argument constructor and must be a LauncherExtension.
            LauncherExtension launcherExt = (LauncherExtension)Factory.newInstance(ccl,
                className, new Object[] { }, new Class[] { }, LauncherExtension.class, log);
            launcherExt.init(log);
            extList.add(launcherExt);
            if (className.equals(launcherEventHandlerName)) {
                if (launcherExt instanceof LauncherEventHandler) {
                    this.launcherEvent = (LauncherEventHandler)launcherExt;
                } else {
                    log.error("Type " + className + " can't be used as LauncherEventHandler");
                }
            }
        }
        // When the handler class is not also listed as an extension, it is created separately and
        // receives only handler calls.
        if (launcherEventHandlerName != null && launcherEvent == null) {
            launcherEvent = (LauncherEventHandler)Factory.newInstance(ccl, launcherEventHandlerName,
                new Object[] {}, new Class[] {}, LauncherEventHandler.class, log);
            launcherEvent.init(log);
        }

        // process the help command-line option

        parseHelpOption(optionList, COMMAND_LINE, true);
        // --help stays in the lists; a command-line --help prints help and exits, while one from
        // the config file is reported as an error.
        parseHelpOption(configOptionList, CONFIG_FILE, false);

        // parse the props option and load the properties file

        parsePropsOption(configOptionList, CONFIG_FILE, true);
        // --props is stripped from the config options above without being used; only the
        // command-line value names a properties file.
        String propsFileOption = parsePropsOption(optionList, COMMAND_LINE, true);
        String propsFileName = null;
        // "-" means no properties file. A name without a dot gets ".properties" appended, so
        // "server" becomes "server.properties".
        if (propsFileOption != null && !"-".equals(propsFileOption)) {
            propsFileName = propsFileOption;
            if (!propsFileName.contains(".")) {
                propsFileName = propsFileName + ".properties";
            }
        }
        FileInputStream propsInput = null;
        if (propsFileName != null) {
            // The file is looked up as a resource through ccl, so it must sit in a path location
            // such as the etc directory.
            URL propsFileURL = ccl.getResource(propsFileName);
            if (propsFileURL != null) {
                try {
                    // Only resources with a file URL can be opened here; a jar-packed resource
                    // throws inside this try and ends up reported as not found.
                    File file = new File(propsFileURL.toURI());
                    propsInput = new FileInputStream(file);
                    file.getAbsolutePath();
                } catch (Exception e) {
                }
            }
            if (propsInput != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(propsInput));
                try {
                    props.load(reader);
                } catch (IOException ioe) {
                    log.error("Error loading properties from file " + propsFileName);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                    }
                }
            } else if (propsFileOption != null) {
                log.error("Properties file not found: " + propsFileName);
            }
        }

        log.debug("Config file is " + props.getProperty(".configFile"));

        // Package delegation settings apply only to the ComponentClassLoader, which Android does
        // not use.
        if (!isAndroid()) {

            // add parent and local packages
            String parentPackages = props.getProperty(".parentPackages");
            // .parentPackages and .localPackages are read after the properties file is loaded, so
            // that file may supply them.
            if (parentPackages != null) {
                ArrayList<String> list = tokenize(parentPackages);
                for (i = 0; i < list.size(); i++) {
                    ((ComponentClassLoader)ccl).addParentPackage(list.get(i));
                }
            }
            String localPackages = props.getProperty(".localPackages");
            if (localPackages != null) {
                ArrayList<String> list = tokenize(localPackages);
                for (i = 0; i < list.size(); i++) {
                    ((ComponentClassLoader)ccl).addLocalPackage(list.get(i));
                }
            }
        }

        // get the options from the properties file

        ArrayList<String> propsOptionList = new ArrayList<String>();
        // A properties file's .options may only contain console flags; --path, --help, --defaults
        // and --props are reported as not valid there.
        String optionsProps = props.getProperty(".options");
        if (optionsProps != null) {
            log.debug("found .options in properties file");
            propsOptionList.addAll(tokenize(optionsProps));
            parseConsoleOptions(propsOptionList);
            parsePathOption(propsOptionList, PROPS_FILE, false);
            parseHelpOption(propsOptionList, PROPS_FILE, false);
            parseDefaultsOption(propsOptionList, PROPS_FILE, false);
            parsePropsOption(propsOptionList, PROPS_FILE, false);
        }

        // Applied only after all option sources are parsed, because --nohup may come from any of
        // them.
        if (noHup) {
            Signals.ignoreHup(log);
        }

        // add all of the options

        ArrayList<String> totalOptionList = new ArrayList<String>();
        // Options are processed in this order, so a command-line --set or --logLevel comes after,
        // and can override, one from the config or properties file.
        addOptions(totalOptionList, configOptionList, "config file");
        addOptions(totalOptionList, propsOptionList, "properties file");
        addOptions(totalOptionList, optionList, "command line");

        // These values are only recorded here; they are applied after the runtime exists, because
        // they go through rootContext.
        String logLevelSpecified = null;
        String logFileSpecified = null;
        String logPrefixSpecified = null;

        int j;

        // select the components to start and process the rest of the options

        ArrayList startList = null;
        // Each entry is a list starting with "--start" or "--context" followed by its key=value
        // tokens.
        ArrayList componentList = new ArrayList();
        boolean endOptionsFlag = false;
        // The loop runs one extra step at i == size to call endOptions once. Because the size is
        // read again on each step, options that endOptions appends are processed in the same loop.
        for (i = 0; i < totalOptionList.size() || endOptionsFlag == false; i++) {
            if (i == totalOptionList.size() && endOptionsFlag == false) {
                endOptionsFlag = true;
                if (launcherEvent != null) {
                    launcherEvent.endOptions(totalOptionList);
                }
            }
            if (i != totalOptionList.size()) {
                optionFound = true;
                if (launcherEvent != null) {
                    // The handler may replace the option at i before it is matched below.
                    launcherEvent.filterOption(totalOptionList, i);
                }
            }

            if (i == totalOptionList.size()) {
                // no more options to process
                break;
            } else if ("--start".equals(totalOptionList.get(i))) {
                startList = new ArrayList();
                startList.add(totalOptionList.get(i));
                // An option's values are the tokens that follow it up to the next "--" token or
                // the end of the list.
                while (i < totalOptionList.size() - 1 &&
                    !totalOptionList.get(i + 1).startsWith("--")) {
                    startList.add(totalOptionList.get(++i));
                }
                // Example: "--start" followed directly by "--debug" leaves a one-element list,
                // which is reported as having no properties.
                if (startList.size() == 1) {
                    log.error("No properties specified for --start");
                }
                componentList.add(startList);
            } else if ("--set".equals(totalOptionList.get(i))) {
                int setIndex = i;
                while (i < totalOptionList.size() - 1 &&
                    !totalOptionList.get(i + 1).startsWith("--")) {
                    // Each key=value token is written straight into props by setProperty.
                    setProperty(totalOptionList.get(++i));
                }
                if (i == setIndex) {
                    log.error("No properties specified for --set");
                }
            } else if ("--context".equals(totalOptionList.get(i))) {
                // --context may have no properties at all; setting type= is rejected because the
                // context type cannot be set this way.
                startList = new ArrayList();
                startList.add(totalOptionList.get(i));
                while (i < totalOptionList.size() - 1 &&
                    !totalOptionList.get(i + 1).startsWith("--")) {
                    if (totalOptionList.get(i + 1).startsWith("type=")) {
                        log.error("Can't set \"type\" property using --context");
                    }
                    startList.add(totalOptionList.get(++i));
                }
                componentList.add(startList);
            } else if ("--logLevel".equals(totalOptionList.get(i))) {
                // A missing value is reported through log.error before the next token is read as
                // the value.
                if (i + 1 >= totalOptionList.size() || totalOptionList.get(i + 1).startsWith("--")) {
                    log.error("Missing option value for " + totalOptionList.get(i));
                }
                logLevelSpecified = totalOptionList.get(++i);
            } else if ("--logFile".equals(totalOptionList.get(i))) {
                if (i + 1 >= totalOptionList.size() || totalOptionList.get(i + 1).startsWith("--")) {
                    log.error("Missing option value for " + totalOptionList.get(i));
                }
                String file = totalOptionList.get(++i);
                // Quotes are stripped so that a quoted log file path with spaces arrives as a
                // plain path.
                file = stripQuotes(file);
                logFileSpecified = file;
            } else if ("--logPrefix".equals(totalOptionList.get(i))) {
                if (i + 1 >= totalOptionList.size() || totalOptionList.get(i + 1).startsWith("--")) {
                    log.error("Missing option value for " + totalOptionList.get(i));
                }
                logPrefixSpecified = totalOptionList.get(++i);
            } else {
                // Unrecognised options are offered to extensions in order. processOption returns
                // the index of the next unprocessed option or -1. Since the loop adds one, i
                // becomes k - 1; for example, consuming indices 5 and 6 returns 7, and the next
                // step handles 7.
                int k = -1;
                for (j = 0; j < extList.size(); j++) {
                    k = extList.get(j).processOption(totalOptionList, i);
                    if (k != -1) {
                        i = k - 1;
                        break;
                    }
                }
                // No extension accepted the option, so it is reported as unknown.
                if (k == -1) {
                    log.error("Unknown option: " + totalOptionList.get(i));
                }
            }
        }

        // Running with no options at all prints the help text, and showHelp ends the process.
        if (!optionFound) {
            showHelp();
        }

        // check if running on a synology and tell user to install Oracle Java

        if (isSynology()) {
            // The runtime properties are read only when the libext path ends with the appstore
            // suffix.
            String osArch = System.getProperty("os.arch");
            String vmName = System.getProperty("java.vm.name");
            String javaVersion = System.getProperty("java.version");
            String vendor = System.getProperty("java.vendor");
            // For one specific ARM runtime and version combination, a notice is written into the
            // log file and an error is raised.
            if (osArch.startsWith("arm") && vmName.startsWith("OpenJDK") &&
                !vendor.startsWith("Azul") &&
                (javaVersion.startsWith("1.8") || javaVersion.startsWith("1.7"))) {
                String logFile = logFileSpecified;
                if (logFile == null) {
                    logFile = props.getProperty(".logFile");
                    if (logFile == null || "".equals(logFile)) {
                        logFile = defaultLogFile;
                    }
                }
                try {
                    FileOutputStream fos = new FileOutputStream(logFile);
                    PrintStream out = new PrintStream(fos, true, "UTF-8");
                    out.println("OpenJDK is not supported for this NAS. Download and install Oracle Java.");
                    out.close();
                } catch (Exception ignored) {
                }
                log.error("Download and install Oracle Java");
            }
        }

        // At least one --start or --context is required.
        if (componentList.size() == 0) {
            log.error("No components to start");
        }
        // Recorded as a property so the runtime and components can check for prompt-free mode.
        if (noPrompt) {
            props.setProperty(".noPrompt", "true");
        }

        // get the relaunch properties if in relaunch mode

        if ("true".equals(props.getProperty(".relaunch"))) {
            // From version 0.8.5 on, relaunch values come from relaunch.properties, which the
            // previous process wrote; older versions take .relaunch.* keys from the caller's
            // properties. Example: "0.8.4" compares below "0.8.5", so it uses the in-memory copy.
            if (compareVersion(version, "0.8.5") >= 0) {
                strace("loading relaunch properties from relaunch.properties file");
                // The file is deleted after loading so a stale set of relaunch values is not
                // reused by a later start.
                File relaunchFile = new File(configDirFile, "relaunch.properties");
                FileInputStream relaunchInput = null;
                try {
                    relaunchInput = new FileInputStream(relaunchFile);
                } catch (IOException ioe) {
                    log.error("Error opening relaunch properties file " + relaunchFile.getPath());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(relaunchInput));
                try {
                    props.load(reader);
                } catch (IOException ioe) {
                    log.error("Error reading relaunch properties file " + relaunchFile.getPath());
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                    }
                }
                if (!relaunchFile.delete()) {
                    log.error("Error deleting relaunch properties file " + relaunchFile.getPath());
                }
                strace("completed loading relaunch properties from relaunch.properties file");
            } else {
                // Only keys starting with ".relaunch." are copied over.
                for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
                    String name = (String)iter.next();
                    if (name.startsWith(".relaunch.")) {
                        props.setProperty(name, properties.getProperty(name));
                    }
                }
            }
        }

        // create the context

        rootContext = new RootContextImpl(props, ccl);
        // The context is initialised before the runtime exists and is linked to it only afterwards
        // through initContext; the runtime constructor takes the context, so it must be created
        // first.
        rootContext.init(log, null);

        // create the runtime instance

        runtime = new RuntimeImpl(log, rootContext, props, defaultProperties, configProperties,
            moduleFiles, moduleMap, extraFiles, relaunchMessage, moduleError);
        rootContext.initContext(runtime);
        // The log is given the runtime only after the context link is in place.
        log.init(runtime);

        // set the log level

        String logLevel = null;
        if (logLevelSpecified != null) {
            // setProperty returns an empty string on success and a message otherwise. On failure
            // the warning is printed and the configured level is used instead.
            logLevel = rootContext.setProperty("logLevel", logLevelSpecified, null);
            if (!"".equals(logLevel)) {
                log.println("Warning: " + logLevel);
                logLevel = null;
                logLevelSpecified = null;
            }
        }
        // Unless the defaults file set it, the log's current level is recorded as the default
        // before the config's level is applied.
        if (props.getProperty(".defaultLogLevel") == null) {
            props.setProperty(".defaultLogLevel", log.getLevel());
        }
        // Without a valid --logLevel, the context's logLevel property sets the log level. If it is
        // absent, the log's current level is stored back into the context.
        if (logLevelSpecified == null) {
            String levelProp = rootContext.getProperty("logLevel", null);
            if (levelProp != null && !"".equals(levelProp)) {
                logLevel = log.setLevel(levelProp);
            } else {
                logLevel = rootContext.setProperty("logLevel", log.getLevel(), null);
            }
            if (!"".equals(logLevel)) {
                log.println("Warning: " + logLevel);
            }
        }

        // open the log file

        boolean logFileOption = false;
        // Log file choice is --logFile, then .logFile, then the default log file.
        String logFile = logFileSpecified;
        if (logFile == null) {
            logFile = props.getProperty(".logFile");
        } else {
            logFileOption = true;
        }
        // logFileOption is true when the name came from --logFile or the default, so a
        // successfully opened file is then recorded as .logFile.
        if (logFile == null || "".equals(logFile)) {
            logFile = defaultLogFile;
            logFileOption = true;
        }
        // setFile also returns an empty string on success; it is told whether this start is a
        // relaunch.
        logLevel = log.setFile(logFile, "true".equals(props.getProperty(".relaunch")));
        if (logFileOption && "".equals(logLevel)) {
            props.setProperty(".logFile", logFile);
        }
        if (!"".equals(logLevel)) {
            log.println("Warning: " + logLevel);
        }

        // set the log prefix

        if (logPrefixSpecified != null) {
            // A --logPrefix goes through the context; otherwise a non-empty .logPrefix property is
            // applied directly to the log.
            rootContext.setProperty("logPrefix", logPrefixSpecified, null);
        } else {
            String prefix = props.getProperty(".logPrefix");
            if (prefix != null && !"".equals(prefix)) {
                log.setPrefix(prefix);
            }
        }
        // Log pipe mode is enabled only by the exact value "true".
        if ("true".equals(props.getProperty(".logPipe"))) {
            log.setLogPipe(true);
        }

        // The component loader sets up its logging only now that the log file and level are final.
        if (ccl instanceof ComponentClassLoader) {
            ((ComponentClassLoader)ccl).initLog();
        }

        // Runs after ccl and the log are ready, because it may look up and copy the cacerts
        // resource through ccl.
        setTrustStore(tmpDir);

        // initRuntime returning true means a relaunch is needed before any component is created,
        // so component startup is skipped.
        boolean relaunch = runtime.initRuntime();
        if (runtime.getLaunchError() != null) {
            log.debug("runtime launch error: " + runtime.getLaunchError());
        }

        log.debug(".resourceHost system property is " + props.getProperty(".resourceHost"));

        if (!relaunch) {

            // display the server information

            String aboutInfo = null;
            // A failure is passed to log.errorEx, and aboutInfo stays null in that case.
            try {
                aboutInfo = runtime.getAboutInfo();
            } catch (RuntimeActionException rae) {
                log.errorEx("Error getting About information", rae);
            }
            int lineStart = 0, lineEnd = 0;
            // With noConsole set, a "~-~" line is written before the about text.
            if (noConsole) {
                log.println("~-~", null);
            }
            // Splits the about text at '\n' and prints each line. "a\nb" gives "a" and "b"; a
            // trailing newline produces no empty last line, because lineStart then equals the
            // length.
            while (lineStart < aboutInfo.length()) {
                lineEnd = aboutInfo.indexOf('\n', lineStart);
                if (lineEnd == -1) {
                    lineEnd = aboutInfo.length();
                }
                String infoLine = aboutInfo.substring(lineStart, lineEnd);
                log.println(infoLine, infoLine);
                lineStart = lineEnd + 1;
            }

            // get the java runtime and vm version information
            String runtimeVersion2 = getJavaProperty("java.runtime.name") + " (build " +
                getJavaProperty("java.runtime.version") + ")";
            // Runtime and VM names are logged at warning level so they appear in the log at the
            // warning setting too.
            log.warning(runtimeVersion2);
            String vmName2 = getJavaProperty("java.vm.name") + " (build " +
                getJavaProperty("java.vm.version") + ", " + getJavaProperty("java.vm.info") + ")";
            log.warning(vmName2);

            // get the java runtime input arguments
            List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
            // Lists the JVM's own startup options, which relaunchJava reuses for the new process.
            if (inputArguments.size() > 0) {
                StringBuilder sb = new StringBuilder("Java runtime options:");
                for (i = 0; i < inputArguments.size(); i++) {
                    sb.append(' ');
                    sb.append(inputArguments.get(i));
                }
                log.warning(sb.toString());
            }

            // get the java default charset
            Charset defaultCharset = Charset.defaultCharset();
            log.warning("Platform default charset is " + defaultCharset.name());

            // get the system platform information
            String platform = props.getProperty(".platform");
            // Refines the platform name from the data model or architecture. For example,
            // "windows" with a 64-bit data model becomes "windows-x64", and "macos" on aarch64
            // becomes "macos-arm"; other values are printed unchanged.
            if (platform != null & !"".equals(platform)) {
                String dataModel = System.getProperty("sun.arch.data.model");
                String arch = System.getProperty("os.arch");
                if ("windows".equals(platform)) {
                    if ("64".equals(dataModel)) {
                        platform = "windows-x64";
                    } else if ("32".equals(dataModel)) {
                        platform = "windows-x86";
                    }
                } else if ("linux-intel".equals(platform)) {
                    if ("64".equals(dataModel)) {
                        platform = "linux-x64";
                    } else if ("32".equals(dataModel)) {
                        platform = "linux-x86";
                    }
                } else if ("macos".equals(platform)) {
                    if ("aarch64".equals(arch)) {
                        platform = "macos-arm";
                    } else {
                        platform = "macos-intel";
                    }
                } else if ("linux-arm".equals(platform)) {
                    platform = "linux-armv5";
                }
                log.warning("System platform is " + platform);
            }

            // display all Java classpath elements if in debug mode
            log.debug("classpath: " + getJavaProperty("java.class.path"));

            // display the network hardware address if in debug mode
            if (log.isDebug()) {
                // Network interface details are logged only in debug mode, and a SocketException
                // while listing them is ignored.
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    while (interfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = interfaces.nextElement();
                        byte[] mac = networkInterface.getHardwareAddress();
                        if (mac != null) {
                            StringBuilder sb = new StringBuilder();
                            for (i = 0; i < mac.length; i++) {
                                if (i > 0) {
                                    sb.append(':');
                                }
                                // Masking turns a signed byte into 0 to 255 before formatting;
                                // byte -1 becomes 255 and prints as "ff".
                                int b = 0xFF & mac[i];
                                sb.append(String.format("%02x", b));
                            }
                            if (sb.length() > 0) {
                                log.debug("hardware address " + sb + " name=" + networkInterface.getName() +
                                    " displayName=" + networkInterface.getDisplayName());
                            }
                        }
                    }
                } catch (SocketException se) {
                }
            }

            // create the console reader

            if (!noConsole) {
                InputStream consoleInputStream = consoleInput;
                if (consoleInputStream == null) {
                    // When no input stream was supplied, standard input is read through a channel
                    // built over FileDescriptor.in.
                    consoleInputStream = Channels.newInputStream(new FileInputStream(FileDescriptor.in).getChannel());
                }
                // A script reader set by the script-mode launch takes priority over console input.
                log.setConsoleReader(scriptReader != null ? scriptReader :
                    new BufferedReader(new InputStreamReader(consoleInputStream)));
            } else {
                // Quiet mode closes both standard input and standard output once console setup is
                // skipped.
                if (log.isQuiet()) {
                    try {
                        System.in.close();
                    } catch (IOException e) {
                        log.fatalEx("Error closing System.in: ", e);
                    }
                    System.out.close();
                }
            }

            // create the components and add them to the context

            Context c = null;
            // A --start that comes before any --context creates one context with no options on
            // first use. Each --context replaces the current context, and later --start entries go
            // into it.
            for (j = 0; j < componentList.size(); j++) {

                // log debugging information about createComponent

                String s = "";
                Iterator iter = ((ArrayList<String>) componentList.get(j)).iterator();
                while (iter.hasNext()) {
                    String string = (String) iter.next();
                    s += string + " ";
                }
                log.debug("creating component: " + s);

                ArrayList componentOptions = (ArrayList)componentList.get(j);
                // Removing the marker leaves only the key=value list that createComponent and
                // createContext expect.
                String start = (String)componentOptions.remove(0);
                if ("--start".equals(start)) {
                    if (c == null) {
                        c = rootContext.createContext(new ArrayList());
                    }
                    Component component = c.createComponent(componentOptions, Component.class);
                    c.addComponent(component);
                    // Components that implement RuntimeEvents are registered with the runtime to
                    // receive its events.
                    if (component instanceof RuntimeEvents) {
                        runtime.addEventListener((RuntimeEvents)component);
                    }
                } else {
                    c = rootContext.createContext(componentOptions);
                }
            }

            // get the console service and run the runtime

            runtime.getService("org.midaza.lib.ConsoleService", RuntimeEvents.class);
            // The console service is requested before run starts. run blocks until the runtime
            // stops and reports whether a relaunch is wanted.
            relaunch = runtime.run();
        }

        // Restores SIGHUP handling that was ignored before the runtime started.
        if (noHup) {
            Signals.resetHup(log);
        }

        // Clears the "why" field of unparseable certificate extensions in the default SSL context,
        // after the runtime has finished.
        fixSSL();

        if (relaunch) {

            // The relaunch handoff mirrors the reading side: from version 0.8.5 on it goes through
            // files in the config directory; older versions copy .relaunch.* keys back into the
            // caller's properties.
            if (compareVersion(version, "0.8.5") >= 0) {
                strace("writing relaunch properties to relaunch.properties file");
                // Only keys starting with ".relaunch." are written, and the next process loads
                // them into its props.
                Properties p = new Properties();
                for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {
                    String name = (String)iter.next();
                    if (name.startsWith(".relaunch.")) {
                        p.setProperty(name, props.getProperty(name));
                    }
                }
                File relaunchFile = new File(configDirFile, "relaunch.properties");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(relaunchFile);
                } catch (IOException ioe) {
                    log.error("Error opening relaunch properties file " + relaunchFile.getPath());
                }
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
                try {
                    p.store(writer, null);
                } catch (IOException ioe) {
                    log.error("Error writing relaunch properties file " + relaunchFile.getPath());
                } finally {
                    try {
                        writer.close();
                    } catch (IOException ioe) {
                    }
                }
                strace("completed writing relaunch properties to relaunch.properties file");

                strace("writing log buffer contents to relaunch.logbuffer file");
                // The log buffer is written in UTF-8 so the next process can read it back the same
                // way.
                File logBufferFile = new File(configDirFile, "relaunch.logbuffer");
                try {
                    fos = new FileOutputStream(logBufferFile);
                } catch (IOException ioe) {
                    log.error("Error opening log buffer file " + logBufferFile.getPath());
                }
                writer = new BufferedWriter(new OutputStreamWriter(fos, UTF8_CHARSET));
                StringBuilder logBuffer = log.getBuffer();
                try {
                    if (logBuffer != null) {
                        char[] buffer = new char[CHARBUFSIZE];
                        int len = logBuffer.length();
                        i = 0;
                        // Writes in CHARBUFSIZE chunks; for example, a 20000-char buffer goes out
                        // as 0–8000, 8000–16000 and 16000–20000.
                        while (i < len) {
                            j = (len - i > CHARBUFSIZE ? i + CHARBUFSIZE : len);
                            logBuffer.getChars(i, j, buffer, 0);
                            writer.write(buffer, 0, j - i);
                            i = j;
                        }
                    }
                } catch (IOException ioe) {
                    log.error("Error writing log buffer file " + logBufferFile.getPath());
                } finally {
                    try {
                        writer.close();
                    } catch (IOException ioe) {
                    }
                }
                strace("completed writing log buffer contents to relaunch.logbuffer file");

                // With --launchrc the process exits with code 23 and leaves starting the new JVM
                // to whatever launched it.
                if (launchrc) {
                    System.exit(EXIT_RELAUNCH);
                } else {
                    try {
                        // The lock is released before the new JVM starts, because the new process
                        // will tryLock the same file and would otherwise be refused.
                        fileLock.release();
                    } catch (IOException ioe) {
                    }
                    // relaunchJava exits this process after starting the new one, with
                    // "--relaunch" appended if needed.
                    relaunchJava(args, new String[] { "--relaunch" });
                }

            } else {
                // For old versions the caller receives the relaunch values through the properties
                // object it passed in.
                for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {
                    String name = (String)iter.next();
                    if (name.startsWith(".relaunch.")) {
                        properties.setProperty(name, props.getProperty(name));
                    }
                }
            }
        }

        return relaunch;
    }

    /**
     * Trace output goes to System.err only when org.midaza.trace was "true" at class load, using a
     * millisecond time stamp.
     */
    private static void strace(String string) {
        if (jmTrace) {
            // Holding the log monitor keeps lines from different threads from interleaving and
            // guards the shared date formatter.
            synchronized (log) {
                System.err.println(milliTime.format(new Date()) + string);
            }
        }
    }

    /**
     * Puts the value into the Properties and writes a "name = value" line, so the hash computed
     * from the Properties matches the keys written to the file.
     */
    private void writeProperty(String name, String value, BufferedWriter writer,
        Properties properties) throws IOException {
        properties.setProperty(name, value);
        writer.write(name + " = " + value);
        writer.newLine();
    }

    private void setIPv4() {
        // The port value may carry an "ipv6:" prefix; the check ignores case, so "IPv6:8080"
        // counts too.
        String portProp = props.getProperty("http.port");
        if (portProp != null) {
            portProp = portProp.toLowerCase();
            if (portProp.startsWith("ipv6:")) {
                // do not set the stack as IPv4-only if IPv6 is explicitly requested
                return;
            }
        }
        // An explicit preferIPv4Stack setting from the JVM command line is never overridden. The
        // property must be set before networking initialises, which is why run calls this before
        // any extension is created.
        if (System.getProperty("java.net.preferIPv4Stack") == null) {
            strace("setting java.net.preferIPv4Stack to true");
            System.setProperty("java.net.preferIPv4Stack", "true");
        }
    }

    private void createRecoveryConfiguration(Properties configProperties, File configFile)
        throws IOException {
        // Both udn values are read before clear, which empties the caller's configProperties
        // object.
        String udn = configProperties.getProperty("lansalor.udn");
        String monitorUdn = configProperties.getProperty("lansalor.monitorUDN");
        configProperties.clear();
        // With neither udn value present, only an empty file is created. createNewFile does not
        // overwrite an existing file, so callers delete or rename the old file first.
        if (udn == null && monitorUdn == null) {
            configFile.createNewFile();
        } else {
            FileOutputStream fos = new FileOutputStream(configFile);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
            try {
                if (udn != null) {
                    writeProperty("lansalor.udn", udn, writer, configProperties);
                }
                if (monitorUdn != null) {
                    writeProperty("lansalor.monitorUDN", monitorUdn, writer, configProperties);
                }
                // this property is used to validate that the config file
                // has not been tampered with
                String hashValue = RuntimeImpl.getIntegrityHashValue(configProperties);
                // The hash is computed over the udn entries alone and then written as the last
                // line, so it does not cover itself.
                writeProperty(".integrityCheck", hashValue, writer, configProperties);
            } finally {
                try {
                    writer.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Returns null only when the file cannot be opened, for example when it does not exist. An
     * error while reading an opened file is thrown to the caller.
     */
    private Properties loadConfigProperties(File configFile) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configFile);
        } catch (IOException ioe) {
        }
        if (fis != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            Properties configProperties = new Properties();
            try {
                configProperties.load(reader);
            } finally {
                try {
                    reader.close();
                } catch (IOException ioe) {
                }
            }
            return configProperties;
        }
        return null;
    }

    private void setTrustStore(File tmpDir) {
        // The JVM's default trust store path under java.home.
        String urlPath = System.getProperty("java.home") + "/lib/security/cacerts";
        File keystoreFile = new File(urlPath);
        long length = keystoreFile.length();
        // A missing file has length 0, and a file of 32 bytes or less is treated as empty; either
        // case switches to the bundled cacerts resource.
        if (length <= 32) {
            log.debug("default cacerts file is empty");
            // The resource is found through ccl and, unless it is already a plain file, copied
            // into tmpDir.
            String path = getFileResource("cacerts", "cacerts", tmpDir);
            if (path != null) {
                log.debug("setting javax.net.ssl.trustStore to " + path);
                System.setProperty("javax.net.ssl.trustStore", path);
            }
        }
    }

    /**
     * Method to create the temporary files directory.
     */
    public File createTmpDir() {
        // Example: libExtDir /opt/app/libext gives /opt/app/tmp. Without a libExtDir, or with one
        // that has no parent, an error is reported.
        File tmpDir = null;
        if (libExtDirFile != null) {
            File libExtDirParentFile = libExtDirFile.getParentFile();
            if (libExtDirParentFile != null) {
                tmpDir = new File(libExtDirParentFile, "tmp");
            }
        }
        if (tmpDir == null) {
            log.error("Unable to create temporary directory for native cache");
        }
        // A plain file in the way of the tmp directory is reported as an error.
        if (tmpDir.exists()) {
            if (!tmpDir.isDirectory()) {
                log.error("Unable to create temporary directory " + tmpDir);
            }
        }
        if (!tmpDir.exists()) {
            if (!tmpDir.mkdir()) {
                log.error("Error creating temporary directory " + tmpDir);
            }
        }
        String tmpDirPath = tmpDir.getPath();
        // Recorded as .tmpDir so the runtime uses the same directory.
        props.setProperty(".tmpDir", tmpDirPath);
        return tmpDir;
    }

    /**
     * Returns null when ccl has no such resource; otherwise returns the absolute path from
     * getResourceFile.
     */
    private String getFileResource(String resourceName, String fileName, File tmpDir) {
        URL jarUrl = ccl.getResource(resourceName);
        if (jarUrl == null) {
            return null;
        }
        return getResourceFile(jarUrl, resourceName, fileName, tmpDir);
    }

    /**
     * Get a file for a jar resource URL.
     * @param url the url.
     * @param resourceName the name of the resource.
     * @param fileName the file name to use.
     * @param tmpDir a directory to put a copy of the file, if necessary.
     * @return the file absolute path instance, null if none.
     */
    public String getResourceFile(URL url, String resourceName, String fileName, File tmpDir) {
        // A file: resource is used in place. Any other URL, such as a jar entry, is copied into
        // tmpDir so callers always get a real file path.
        if ("file".equals(url.getProtocol())) {
            try {
                File file = new File(url.toURI());
                String absolutePath = file.getAbsolutePath();
                log.trace("resource file absolute path is " + absolutePath);
                return absolutePath;
            } catch (Exception e) {
                log.trace("invalid URL for resource: " + url);
            }
            return null;
        }
        File file = copyResourceToFile(url, resourceName, fileName, tmpDir);
        String absolutePath = file.getAbsolutePath();
        log.trace("copied resource file absolute path is " + absolutePath);
        return absolutePath;
    }

    private File copyResourceToFile(URL url, String resourceName, String fileName, File tmpDir) {
        File targetFile = new File(tmpDir, fileName);
        // An existing target file is reused as is, so a copy made on an earlier run is not
        // refreshed.
        if (targetFile.isFile()) {
            return targetFile;
        }
        if (!tmpDir.exists() && !tmpDir.mkdirs()) {
            log.error("Unable to create directory " + tmpDir.getAbsolutePath());
        }

        log.trace("copying resource " + url + " to file " + targetFile.getAbsolutePath());

        // copy the resource url to a temporary file
        File tmpFile = new File(tmpDir, fileName + ".tmp");
        // Data is copied into "<name>.tmp" first and renamed only at the end, so an interrupted
        // copy never sits under the final name.
        InputStream is = null;
        try {
            is = url.openStream();
        } catch (IOException ioe) {
            log.errorEx("Error opening input stream for resource " + resourceName, ioe);
        }
        is = new BufferedInputStream(is);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpFile);
        } catch (IOException ioe) {
            log.errorEx("Error opening output stream for resource file " + tmpFile.getAbsolutePath(), ioe);
        }
        OutputStream os = new BufferedOutputStream(fos);
        int len = 0;
        try {
            byte[] buffer = new byte[BUFSIZE];
            while (true) {
                len = is.read(buffer, 0, buffer.length);
                if (len == -1) break;
                os.write(buffer, 0, len);
                // len is reset after each successful write. An exception with len 0 therefore came
                // from read, and a non-zero len means the write failed; for example, reading 100
                // bytes and then failing to write reports a write error.
                len = 0;
            }
        } catch (IOException ioe) {
            if (len == 0) {
                log.errorEx("Error reading input stream for resource " + resourceName, ioe);
            } else {
                log.errorEx("Error writing output stream for resource file " + tmpFile.getAbsolutePath(), ioe);
            }
        }
        try {
            os.close();
        } catch (IOException ioe) {
            log.errorEx("Error closing output stream for resource file " + tmpFile.getAbsolutePath(), ioe);
        }
        try {
            is.close();
        } catch (IOException ioe) {
            log.errorEx("Error closing input stream for resource " + resourceName, ioe);
        }

        // rename the temporary file to the permanent file name
        if (!tmpFile.renameTo(targetFile)) {
            log.error("Unable to rename resource file " + tmpFile.getAbsolutePath() +
                " to " + targetFile.getAbsolutePath());
        }

        return targetFile;
    }

    /**
     * Detected from java.runtime.name starting with "Android Runtime".
     */
    private static boolean isAndroid() {
        String runtimeName = System.getProperty("java.runtime.name");
        return runtimeName != null && runtimeName.startsWith("Android Runtime");
    }

    private static boolean isWindows() {
        String osName = System.getProperty("os.name");
        return osName != null && osName.startsWith("Windows");
    }

    /**
     * True only when libExtDirPath ends with the appstore libext path suffix.
     */
    private boolean isSynology() {
        return libExtDirPath != null && libExtDirPath.endsWith("@appstore/LansaLor/libext");
    }

    private boolean isMacOSX() {
        String osName = System.getProperty("os.name");
        return osName != null && osName.startsWith("Mac OS X");
    }

    /**
     * Returns an empty string for an unset property, so the version strings built from it never
     * contain "null".
     */
    private static String getJavaProperty(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * Replaces everything after the last hyphen with '*'. "midaza-2.1.jar" becomes "midaza-*", and
     * a name with no hyphen becomes just "*".
     */
    private static String getPackageKey(String name) {
        return name.substring(0, name.lastIndexOf('-') + 1) + "*";
    }

    /**
     * True when the config's configVersion compares at or above "0.8.255".
     */
    private boolean isServerConfig(Properties properties) {
        String version = properties.getProperty("lansalor.configVersion");
        if (version != null) {
            if (compareVersion(version, "0.8.255") >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a config that has a contentDir but no configVersion.
     */
    private boolean isServerConfigFile(Properties properties) {
        String version = properties.getProperty("lansalor.configVersion");
        String contentDir = properties.getProperty("lansalor.contentDir");
        return version == null && contentDir != null;
    }

    /**
     * Opening the entry can fail, in which case the error text is returned instead of checking
     * anything.
     */
    private String checkZipModuleProperties(ZipFile zipFile, ZipEntry zipEntry, String fileName,
        Map<String, File> moduleMap) {
        InputStream is = null;
        try {
            is = zipFile.getInputStream(zipEntry);
        } catch (Exception e) {
            return "Error opening module.properties in module file " + fileName + ": " + e;
        }
        return checkModuleProperties(is, fileName, moduleMap);
    }

    /**
     * Directory module counterpart of checkZipModuleProperties, reading the file from disk.
     */
    private String checkDirModuleProperties(File file, String fileName, Map<String, File> moduleMap) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (Exception e) {
            return "Error opening module.properties in module file " + fileName + ": " + e;
        }
        return checkModuleProperties(fis, fileName, moduleMap);
    }

    /**
     * Returns the first problem as a message or null. It also copies dot-prefixed keys into
     * moduleProps or defaultProps when fileName is the main or runtime module.
     */
    private String checkModuleProperties(InputStream is, String fileName, Map<String, File> moduleMap) {

        // load the module properties

        String error = null;
        // This local shadows the props field, so values from module.properties never land in the
        // launcher's props directly.
        Properties props = new Properties();
        try {
            is = new BufferedInputStream(is);
            // The stream is closed in every case, and a close failure is reported only when
            // reading succeeded.
            props.load(is);
        } catch (Exception e) {
            error = "Error reading module.properties in module file " + fileName + ": " + e;
        } finally {
            try {
                is.close();
            } catch (IOException ioe) {
                if (error == null) {
                    error = "Error closing module.properties in module file " + fileName + ": " + ioe;
                }
            }
        }
        if (error != null) {
            return error;
        }

        // process the module property values

        ArrayList<String> requiredModules = new ArrayList<String>();
        ArrayList<String> conflictingModules = new ArrayList<String>();
        // Keys are matched ignoring case, so "Module.Requires" works. An error stops the loop, so
        // dot keys not yet visited are not copied.
        for (String name : props.stringPropertyNames()) {
            String lcaseName = name.toLowerCase();
            if ("module.requires".equals(lcaseName)) {
                error = parseModuleProperty(props.getProperty(name), requiredModules, fileName);
                if (error != null) {
                    return error;
                }
            } else if ("module.conflict".equals(lcaseName)) {
                error = parseModuleProperty(props.getProperty(name), conflictingModules, fileName);
                if (error != null) {
                    return error;
                }
            } else if ("module.addexports".equals(lcaseName)) {
                error = processAddExportsOpensProperty(props.getProperty(name), fileName, false);
                if (error != null) {
                    return error;
                }
            } else if ("module.addopens".equals(lcaseName)) {
                error = processAddExportsOpensProperty(props.getProperty(name), fileName, true);
                if (error != null) {
                    return error;
                }
            }

            // add any user-defined properties (ones that start with '.') for the main module
            if (fileName.equals(mainModuleName) && name.startsWith(".")) {
                // Example: a main module with ".programName=X" puts X into moduleProps, where it
                // takes precedence over the runtime module's value.
                moduleProps.setProperty(name, props.getProperty(name));
            }
            // add any user-defined properties (ones that start with '.') for the runtime module
            if (fileName.equals(runtimeModuleName) && name.startsWith(".")) {
                defaultProps.setProperty(name, props.getProperty(name));
            }
        }

        for (int i = 0; i < requiredModules.size(); i++) {
            String name = requiredModules.get(i);
            String comparison = null;
            // An optional {lt}, {le}, {eq}, {ge} or {gt} prefix sets the comparison.
            // parseModuleProperty has already lowercased the name, so "{GE}" works as well.
            if (name.startsWith("{lt}") || name.startsWith("{le}") || name.startsWith("{eq}") ||
                name.startsWith("{ge}") || name.startsWith("{gt}")) {
                comparison = name.substring(0, 4);
                name = name.substring(4);
            } else {
                // A requirement without a prefix means installed version at least the named one;
                // for example, "midaza-2.0" is satisfied by midaza-2.1.jar because 2.1 compares
                // above 2.0.
                comparison = "{ge}";
            }
            String version = getModuleVersion(name);
            String key = getModuleKey(name);
            File file = moduleMap.get(key);
            // The installed module is found by key, so any file with the same base name and
            // variant kind is compared by version alone.
            if (file == null || !compareModuleVersion(getModuleVersion(file.getName()), version, comparison)) {
                return "Module '" + fileName + "' requires module '" + name + "'";
            }
        }

        for (int i = 0; i < conflictingModules.size(); i++) {
            String name = conflictingModules.get(i);
            String comparison = null;
            if (name.startsWith("{lt}") || name.startsWith("{le}") || name.startsWith("{eq}") ||
                name.startsWith("{ge}") || name.startsWith("{gt}")) {
                comparison = name.substring(0, 4);
                name = name.substring(4);
            } else {
                // A conflict without a prefix matches only the exact version; "{ge}x-1.0" would
                // instead conflict with any installed x at 1.0 or above.
                comparison = "{eq}";
            }
            String version = getModuleVersion(name);
            String key = getModuleKey(name);
            File file = moduleMap.get(key);
            if (file != null) {
                String installedFileName = file.getName();
                // The installed file's version is compared against the named one; a match means
                // the two modules cannot be used together.
                if (compareModuleVersion(getModuleVersion(installedFileName), version, comparison)) {
                    return "Module '" + fileName + "' conflicts with module '" + installedFileName + "'";
                }
            }
        }

        return null;
    }

    /**
     * Splits a comma list, trims each name, validates it, strips a .jar/.zip/.dir suffix and
     * lowercases it before adding it. It returns a syntax message for the first bad name and stops
     * there.
     */
    private String parseModuleProperty(String value, ArrayList<String> list, String fileName) {

        int i = 0, j;
        String badName = null;
        while (i < value.length()) {
            j = value.indexOf(',', i);
            if (j == -1) {
                j = value.length();
            }
            String name = value.substring(i, j).trim();

            // make sure a version number is present in the dependency
            String moduleVersion = getModuleVersion(name);
            // Each dependency must carry a numeric version after its last hyphen; "core.jar" fails
            // and "core-1.2.jar" passes.
            if (moduleVersion == null) {
                badName = name;
                break;
            }

            // make sure the base name is not empty
            int k = name.lastIndexOf('-');
            // The hyphen must have at least one character before it, so "-1.2" is rejected.
            if (k <= 0) {
                badName = name;
                break;
            }

            // remove the jar, zip, or dir suffix if present, and convert to lower case
            int length = name.length();
            String suffix = (length > 4 ? name.substring(length - 4).toLowerCase() : null);
            String lcaseName = null;
            if (".jar".equals(suffix) || ".zip".equals(suffix) || ".dir".equals(suffix)) {
                lcaseName = name.substring(0, name.length() - 4).toLowerCase();
            } else {
                lcaseName = name.toLowerCase();
            }

            // if variant specified, make sure it is enclosed in parentheses
            String sub = lcaseName.substring(0, k);
            // A variant must be written as empty parentheses right before the hyphen. "x()-1.1"
            // passes, while "x(a)-1.1" is rejected. getModuleKey leaves "x()" unchanged, giving
            // key "x()-*", which equals the key of any installed variant such as x(a)-1.1.jar.
            if (sub.charAt(sub.length() - 1) == ')') {
                int kp = sub.lastIndexOf('(');
                if (kp <= 0 || kp != sub.length() - 2) {
                    badName = name;
                    break;
                }
            }

            // Stored lowercased, so names are compared without regard to case from here on.
            list.add(lcaseName);
            i = j + 1;
        }

        if (badName != null) {
            return "Syntax error in module.properties for " + fileName +
                ": incorrect name " + badName;
        }

        return null;
    }

    /**
     * Returns the numeric part after the last hyphen, ignoring a .jar/.zip/.dir suffix, or null.
     * "midaza-2.1.jar" gives "2.1"; "foo-1.2#3" gives "1.2" because text from '#' on is dropped;
     * "foo-bar" gives null.
     */
    private static String getModuleVersion(String name) {
        int length = name.length();
        String suffix = (length > 4 ? name.substring(length - 4).toLowerCase() : null);
        String sub = null;
        if (".jar".equals(suffix) || ".zip".equals(suffix) || ".dir".equals(suffix)) {
            sub = name.substring(0, name.length() - 4);
        } else {
            sub = name;
        }
        int i = sub.lastIndexOf('-');
        String version = null;
        // The hyphen must be neither the first nor the last character; "foo-" and "-1" give null.
        if (i > 0 && i < sub.length() - 1) {
            version = sub.substring(i + 1);
            i = version.indexOf('#');
            if (i > 0) {
                version = version.substring(0, i);
            }
            // Only digits and dots are accepted, and a leading dot gives null, so "x-.5" has no
            // version.
            for (int j = 0; j < version.length(); j++) {
                char ch = version.charAt(j);
                if (ch != '.' && (ch < '0' || ch > '9')) {
                    version = null;
                    break;
                }
                if (ch == '.' && (j == 0 || j == version.length())) {
                    version = null;
                    break;
                }
            }
        }
        return version;
    }

    /**
     * Builds the moduleMap key: the lowercased base name plus "-*", with a non-empty variant
     * collapsed to "()". "Midaza-2.1.jar" gives "midaza-*", and "tool(pro)-1.0.jar" gives
     * "tool()-*". Names without a version give null.
     */
    private static String getModuleKey(String name) {
        String key = null;
        if (getModuleVersion(name) != null) {
            String sub = name.substring(0, name.lastIndexOf('-')).toLowerCase();
            String suffix = "";
            if (sub.charAt(sub.length() - 1) == ')') {
                int i = sub.lastIndexOf('(');
                // Only a non-empty variant is collapsed; "x()" already has the key form and is
                // kept as is.
                if (i > 0 && i < sub.length() - 2) {
                    sub = sub.substring(0, i);
                    suffix = "()";
                }
            }
            key = sub + suffix + "-*";
        }
        return key;
    }

    /**
     * True when the versioned base name, with any non-empty variant removed, ends in '$'. It works
     * on full paths because only the text before the last hyphen is examined.
     */
    private static boolean isModuleSuffixExtra(String name) {
        boolean extra = false;
        if (getModuleVersion(name) != null) {
            String sub = name.substring(0, name.lastIndexOf('-')).toLowerCase();
            if (sub.charAt(sub.length() - 1) == ')') {
                int i = sub.lastIndexOf('(');
                if (i > 0 && i < sub.length() - 2) {
                    sub = sub.substring(0, i);
                }
            }
            if (sub.charAt(sub.length() - 1) == MODULE_SUFFIX_EXTRA) {
                extra = true;
            }
        }
        return extra;
    }

    /**
     * Compares v1 (installed) against v2 (named) using the given operator; an unknown operator is
     * reported and counts as no match.
     */
    private boolean compareModuleVersion(String v1, String v2, String comparison) {

        if ("{lt}".equals(comparison)) {
            return compareVersion(v1, v2) < 0;
        }
        if ("{le}".equals(comparison)) {
            return compareVersion(v1, v2) <= 0;
        }
        if ("{eq}".equals(comparison)) {
            return compareVersion(v1, v2) == 0;
        }
        if ("{ge}".equals(comparison)) {
            return compareVersion(v1, v2) >= 0;
        }
        if ("{gt}".equals(comparison)) {
            return compareVersion(v1, v2) > 0;
        }

        // error
        log.error("Module comparison failure for " + v1 + " and " + v2 + ": " + comparison);
        return false;
    }

    /**
     * Compares dot-separated numeric segments left to right and returns a negative, zero or
     * positive value. "1.10" vs "1.9" returns 1 (10 - 9). An empty segment counts as 0. When all
     * shared segments are equal, the shorter string is smaller, so "2" vs "2.0" returns -1.
     */
    private static int compareVersion(String v1, String v2) {

        int start1 = 0;
        int start2 = 0;
        while (true) {
            int index1 = v1.indexOf('.', start1);
            if (index1 == -1) {
                index1 = v1.length();
            }
            int index2 = v2.indexOf('.', start2);
            if (index2 == -1) {
                index2 = v2.length();
            }
            String number1 = v1.substring(start1, index1);
            String number2 = v2.substring(start2, index2);
            int value1 = 0;
            int value2 = 0;
            try {
                // A non-numeric segment is reported through log.error, and its value is left at 0
                // for the comparison.
                if (!"".equals(number1)) {
                    value1 = Integer.parseInt(number1);
                }
                if (!"".equals(number2)) {
                    value2 = Integer.parseInt(number2);
                }
            } catch (NumberFormatException nfe) {
                log.error("Version comparison failure for " + v1 + " and " + v2);
            }
            if (value1 != value2) {
                return value1 - value2;
            }
            // The result is decided only after equal segments, by which string runs out first.
            if (index1 == v1.length()) {
                if (index2 == v2.length()) {
                    return 0;
                } else {
                    return -1;
                }
            } else if (index2 == v2.length()) {
                return 1;
            }
            start1 = index1 + 1;
            start2 = index2 + 1;
        }
    }

    /**
     * Each comma-separated item must be "module/package", with text on both sides of the slash.
     * Only java.base and java.desktop are accepted, and any other module name is a syntax error.
     */
    private String processAddExportsOpensProperty(String value, String moduleName, boolean opens) {

        // parse the property value

        int i = 0, j;
        String badName = null;
        while (i < value.length()) {
            j = value.indexOf(',', i);
            if (j == -1) {
                j = value.length();
            }
            String name = value.substring(i, j).trim();

            int k = name.indexOf('/');
            if (k <= 0 || k == name.length() - 1) {
                badName = name;
                break;
            }

            String mName = name.substring(0, k);
            String pkgName = name.substring(k + 1);

            String error = null;
            // Object belongs to java.base, so its module identifies java.base.
            if ("java.base".equals(mName)) {
                error = addExportsOpens(Object.class, pkgName, moduleName, opens);
            } else if ("java.desktop".equals(mName)) {
                Class c = null;
                try {
                    // java.desktop is identified through java.awt.Toolkit. If that class cannot be
                    // loaded, the item is skipped without error.
                    c = cl.loadClass("java.awt.Toolkit");
                } catch (Throwable t) {
                }
                if (c != null) {
                    error = addExportsOpens(c, pkgName, moduleName, opens);
                }
            } else {
                badName = name;
                break;
            }
            if (error != null) {
                return error;
            }

            i = j + 1;
        }

        if (badName != null) {
            return "Syntax error in module.add" + (opens ? "Opens" : "Exports") +
                " for " + moduleName + ": incorrect name " + badName;
        }

        return null;
    }

    /**
     * Exports or opens the package of the given class's module to all unnamed modules by calling
     * jdk.internal.module.Modules reflectively. It returns null on success or on a runtime without
     * java.lang.Module, and returns an error message otherwise.
     */
    private String addExportsOpens(Class<?> classObject, String packageName, String moduleName, boolean opens) {

        Class moduleClass = null;
        try {
            // A runtime without java.lang.Module has no module system, so there is nothing to
            // open.
            moduleClass = getClass().getClassLoader().loadClass("java.lang.Module");
        } catch (Throwable t) {
            strace("addExportsOpens: not using modular Java runtime");
            return null;
        }
        try {
            String methodName = (opens ? "addOpensToAllUnnamed" : "addExportsToAllUnnamed");
            // The method is looked up and called by reflection, so this class compiles and loads
            // on runtimes without that internal class.
            Class modulesClass = getClass().getClassLoader().loadClass("jdk.internal.module.Modules");
            Method m = modulesClass.getDeclaredMethod(methodName, new Class[]{moduleClass, String.class});
            // Class.getModule is also reached by reflection, since it does not exist on older
            // runtimes.
            Method getModuleMethod = Class.class.getDeclaredMethod("getModule");
            Object fromModule = getModuleMethod.invoke(classObject);

            strace(methodName + " fromModule=" + fromModule + " packageName=" + packageName);
            try {
                m.invoke(null, new Object[]{fromModule, packageName});
                return null;
            } catch (InvocationTargetException ite) {
                strace(methodName + " exception: " + ite);
                Throwable cause = ite.getCause();
                // An IllegalArgumentException from the call is treated as success; any other cause
                // is returned as an error.
                if (cause instanceof IllegalArgumentException) {
                    return null;
                }
                return "Error from addExports for package " + packageName +
                    " in " + moduleName + ": " + cause;
            }
        } catch (Throwable t) {
            strace("addExportsOpens exception: " + t);
            return "Error from addExportsOpens for package " + packageName + " in " + moduleName + ": " + t;
        }
    }

    /**
     * Closes the jar files held by the component class loader first, then every jar file the
     * zipjar handler recorded, and empties the set.
     */
    public void closeJarFiles() {
        if (ccl instanceof ComponentClassLoader) {
            ((ComponentClassLoader)ccl).closeJarFiles();
        }
        // Synchronizes on the same set the URL handler adds to, so a connection opened
        // concurrently is either closed here or added after the clear.
        synchronized (jarFiles) {
            Iterator iter = jarFiles.iterator();
            while (iter.hasNext()) {
                JarFile jarFile = (JarFile)iter.next();
                strace("LauncherImpl: closing jar file " + jarFile.getName());
                try {
                    jarFile.close();
                } catch (IOException ioe) {
                    log.println("LauncherImpl: problem closing " + jarFile.getName() + ": " + ioe);
                }
            }
            jarFiles.clear();
        }
    }

    // create the config directory

    private File createConfigDir(String home) {

        // Returns null only when the directory does not exist and cannot be created.
        File dir = new File(home);
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }

        return dir;
    }

    // create the config file

    private File createConfigFile(File configDirFile, String configFileName) {

        // Returns the file even when it already existed, because createNewFile leaves an existing
        // file untouched; null only on IOException.
        File configFile = new File(configDirFile, configFileName);
        try {
            configFile.createNewFile();
        } catch (IOException ioe) {
            return null;
        }

        return configFile;
    }

    /**
     * Splits at the first '=', so "a=b=c" sets a to "b=c". "=b" is missing a name and "a=" is
     * missing a value; both are reported.
     */
    private void setProperty(String s) {

        // check the syntax of the property setting

        int i = s.indexOf("=");
        if (i == -1) {
            log.error("Incorrect syntax for property " + s);
        } else if (i == 0) {
            log.error("Missing name for property " + s);
        } else if (i == s.length() - 1) {
            log.error("Missing value for property " + s);
        } else {
            String name = s.substring(0, i);
            String value = s.substring(i + 1, s.length());
            log.debug("Launcher: setting property " + name + " to value " + value);
            props.setProperty(name, value);
        }
    }

    /**
     * Splits the names with tokenize and appends each one not yet listed, keeping first-seen
     * order.
     */
    private void addLauncherExtensionNames(String launcherExtNames) {

        if (launcherExtNames == null) {
            return;
        }
        ArrayList<String> launcherExtNameList = tokenize(launcherExtNames);
        Iterator<String> iter = launcherExtNameList.iterator();
        while (iter.hasNext()) {
            String className = iter.next();
            if (!extClasses.contains(className)) {
                extClasses.add(className);
            }
        }
    }

    /**
     * Handles flags that affect logging and console state, removing each one so later parsers see
     * only the remaining options; i-- keeps the index on the element that moved into the removed
     * slot.
     */
    private void parseConsoleOptions(ArrayList<String> options) {

        for (int i = 0; i < options.size(); i++) {

            if ("--warning".equals(options.get(i))) {
                log.setWarning(true);
                options.remove(i--);
                optionFound = true;

            } else if ("--verbose".equals(options.get(i))) {
                log.setVerbose(true);
                options.remove(i--);
                optionFound = true;

            } else if ("--debug".equals(options.get(i))) {
                log.setDebug(true);
                options.remove(i--);
                optionFound = true;

            } else if ("--trace".equals(options.get(i))) {
                log.setTrace(true);
                options.remove(i--);
                optionFound = true;

            } else if ("--console".equals(options.get(i))) {
                // A missing value is treated as "--", so the error below is reported before the
                // value is removed.
                String str = i + 1 < options.size() ? options.get(i + 1) : "--";
                if (str.startsWith("--")) {
                    log.error("Missing option value for " + options.get(i));
                }
                // The value is removed before the option itself, so index i still points at
                // "--console" for the error message and the final removal.
                str = options.remove(i + 1);
                if ("stdout".equals(str)) {
                    log.setConsoleOutput(System.out);
                } else if ("stderr".equals(str)) {
                    log.setConsoleOutput(System.err);
                } else {
                    log.error("Unknown option value '" + str + "' for " + options.get(i));
                }
                options.remove(i--);
                optionFound = true;

            } else if ("--noprompt".equals(options.get(i))) {
                noPrompt = true;
                options.remove(i--);
                optionFound = true;

            } else if ("--noconsole".equals(options.get(i))) {
                noConsole = true;
                options.remove(i--);
                optionFound = true;

            } else if ("--quiet".equals(options.get(i))) {
                noConsole = true;
                log.setQuiet(true);
                options.remove(i--);
                optionFound = true;

            } else if ("--nohup".equals(options.get(i))) {
                noHup = true;
                options.remove(i--);
                optionFound = true;

            } else if ("--launchrc".equals(options.get(i))) {
                launchrc = true;
                options.remove(i--);
                optionFound = true;

            } else if ("--relaunch".equals(options.get(i))) {
                props.setProperty(".relaunch", "true");
                options.remove(i--);
                optionFound = true;
            }
        }
    }

    /**
     * Removes --path and the tokens after it up to the next "--" token, stripping quotes, and
     * returns them. Example: ["--path","a","b","--debug"] returns [a, b] and leaves ["--debug"].
     * With allow false the option is reported as not valid for that source.
     */
    private ArrayList<String> parsePathOption(ArrayList<String> options,
        String where, boolean allow) {

        ArrayList<String> pathList = new ArrayList<String>();
        for (int i = 0; i < options.size(); i++) {

            if ("--path".equals(options.get(i))) {
                if (!allow) {
                    log.error("--path option not valid" + where);
                }
                // After each removal i already points at the next token, so the loop reads values
                // without advancing.
                options.remove(i);
                int len = pathList.size();
                while (i < options.size() &&
                    !options.get(i).startsWith("--")) {
                    pathList.add(stripQuotes(options.remove(i)));
                }
                if (pathList.size() == len) {
                    log.error("Missing option value for --path" + where);
                }
                optionFound = true;
            }
        }

        return pathList;
    }

    /**
     * Leaves --help in the list; showHelp prints the help text and ends the process.
     */
    private void parseHelpOption(ArrayList<String> options, String where, boolean allow) {

        for (int i = 0; i < options.size(); i++) {

            if ("--help".equals(options.get(i))) {
                if (!allow) {
                    log.error("--help option not valid" + where);
                }
                showHelp();
                optionFound = true;
            }
        }
    }

    /**
     * Removes --defaults and its value and returns the value with quotes stripped, or null when
     * the option is absent.
     */
    private String parseDefaultsOption(ArrayList<String> options, String where, boolean allow) {

        String defaults = null;
        for (int i = 0; i < options.size(); i++) {

            if ("--defaults".equals(options.get(i))) {
                if (!allow) {
                    log.error("--defaults option not valid" + where);
                }
                options.remove(i);
                if (i < options.size() && !options.get(i).startsWith("--")) {
                    defaults = stripQuotes(options.remove(i));
                } else {
                    log.error("Missing option value for --defaults" + where);
                }
                optionFound = true;
            }
        }
        return defaults;
    }

    /**
     * Same removal as parseDefaultsOption, for --props.
     */
    private String parsePropsOption(ArrayList<String> options, String where, boolean allow) {

        String props = null;

        for (int i = 0; i < options.size(); i++) {

            if ("--props".equals(options.get(i))) {
                if (!allow) {
                    log.error("--props option not valid" + where);
                }
                options.remove(i);
                if (i < options.size() && !options.get(i).startsWith("--")) {
                    props = stripQuotes(options.remove(i));
                } else {
                    log.error("Missing option value for --props" + where);
                }
                optionFound = true;
            }
        }

        return props;
    }

    /**
     * Logs the options from one source on a single debug line, then appends them in order to the
     * combined list.
     */
    private void addOptions(ArrayList<String> allOptions, ArrayList<String> options, String origin) {
        String optionText = "";
        Iterator iter = options.iterator();
        while (iter.hasNext()) {
            String string = (String)iter.next();
            optionText += string + " ";
        }
        log.debug("Options from " + origin + ": " + optionText);
        allOptions.addAll(options);
    }

    /**
     * Builds the help text in this order: the about line, each extension's text, the standard
     * options, then the command-line-only options. It prints it and ends the process with exit
     * code 0.
     */
    private void showHelp() {

        String[] intro = new String[] {
            helpAboutInfo,
            "",
            "Options (command line or properties file):"
        };

        String[] options = new String[] {
            " --set <key>=<value>...        set property values",
            " --start <key>=<value>...      start component and set its property values",
            " --context [<key>=<value>...]  create context with optional property values",
            " --warning                     display warning messages",
            " --verbose                     display additional information",
            " --debug                       display debugging information",
            " --trace                       display detailed trace information",
            " --console <output>            set console output stream (stdout/stderr)",
            " --noprompt                    run without prompting for console input",
            " --noconsole                   run without a console",
            " --quiet                       run without a console and close stdio streams",
            " --nohup                       ignore SIGHUP signal",
            " --launchrc                    use process return code to control relaunch",
            " --relaunch                    perform relaunch processing",
            " --logLevel <level>            set logging level (info/verbose/debug/trace)",
            " --logFile <filename>          set log file name",
            " --logPrefix <prefix>          set prefix for log messages",
        };

        String[] commandLineOnlyOptions = new String[] {
            "",
            "Options (command line only):",
            " --defaults <filename>         use the specified defaults file",
            " --props <filename>            use the specified properties file",
            " --path <location>...          add search locations for code and resources",
            " --help                        display this output",
        };

        // The handler may rewrite the standard option lines and each extension's lines, but not
        // the text of the extension that is itself the handler.
        if (launcherEvent != null) {
            options = launcherEvent.filterHelpText(options);
        }

        // The total is computed after filtering, so the output array matches the filtered text
        // lengths exactly.
        int len = intro.length + options.length + commandLineOnlyOptions.length;
        ArrayList<String[]> extHelpList = new ArrayList<String[]>();
        for (int i = 0; i < extList.size(); i++) {
            LauncherExtension extension = extList.get(i);
            String[] extHelpText = extension.getHelpText();
            if (launcherEvent != null && launcherEvent != extension) {
                extHelpText = launcherEvent.filterHelpText(extHelpText);
            }
            extHelpList.add(extHelpText);
            len += extHelpText.length;
        }

        String[] helpText = new String[len];
        int i = 0;
        System.arraycopy(intro, 0, helpText, i, intro.length);
        i += intro.length;
        for (int j = 0; j < extHelpList.size(); j++) {
            String[] extHelpText = extHelpList.get(j);
            System.arraycopy(extHelpText, 0, helpText, i, extHelpText.length);
            i += extHelpText.length;
        }
        System.arraycopy(options, 0, helpText, i, options.length);
        i += options.length;
        System.arraycopy(commandLineOnlyOptions, 0, helpText, i, commandLineOnlyOptions.length);

        log.println(helpText);
        log.systemExit(0);
    }

    /**
     * Splits a property value on whitespace, treating "..." as one token. For example, `--start
     * "name=a b" x=1` gives ["--start", "name=a b", "x=1"].
     */
    private ArrayList<String> tokenize(String value) {

        StreamTokenizer st = new StreamTokenizer(new StringReader(value));
        // resetSyntax clears the default number and comment handling, so tokens such as "1.0" or
        // "/tmp" come back as plain words.
        st.resetSyntax();
        st.wordChars('!', (char)255);
        st.whitespaceChars(0, ' ');
        // The quote character is set after the word range, so '"' starts a quoted token instead of
        // being part of a word.
        st.quoteChar('"');

        ArrayList<String> list = new ArrayList<String>();
        while (true) {
            try {
                st.nextToken();
            } catch (IOException ioe) {
                log.fatalEx("Error tokenizing property value", ioe);
            }
            if (st.ttype == StreamTokenizer.TT_EOF) {
                break;
            } else if (st.ttype == StreamTokenizer.TT_WORD ||
                st.ttype == '"') {
                list.add(st.sval);
            } else {
                log.error("Unexpected token in property value");
            }
        }

        return list;
    }

    /**
     * Removes one pair of matching outer quotes, double or single. "'a b'" becomes "a b";
     * mismatched quotes or a string shorter than two characters stays unchanged.
     */
    private static String stripQuotes(String s) {

        int len = s.length();
        if (len >= 2) {
            if (s.charAt(0) == '"' && s.charAt(len - 1) == '"' ||
                s.charAt(0) == '\'' && s.charAt(len - 1) == '\'') {
                s = s.substring(1, len - 1);
            }
        }

        return s;
    }

    // Gets the directory containing the Launcher jar file
    // or classes directory
    private static File getLauncherDir(Class launcherClass) {
        // Finds where the Launcher class was loaded from. A
        // "jar:file:/opt/app/launcher.jar!/org/..." resource yields /opt/app; any other resource
        // form is reported as an error.
        String className = launcherClass.getName();
        String classPath = className.replace('.', '/') + ".class";
        URL resource = launcherClass.getClassLoader().getResource(classPath);
        if (resource != null) {
            String launcherJarURL = resource.toString();
            if (launcherJarURL.startsWith("jar:")) {
                int i = launcherJarURL.indexOf("!", 4);
                if (i != -1) {
                    // The text between "jar:" and '!' is the jar file's own URI.
                    String launcherJarPath = launcherJarURL.substring(4, i);
                    try {
                        URI uri = new URI(launcherJarPath);
                        File launcherFile = new File(uri);
                        File launcherDir = launcherFile.getParentFile();
                        return launcherDir;
                    } catch (Exception e) {
                        log.error("Incorrect launcherJarURL: " + launcherJarPath);
                    }
                } else {
                    log.error("Incorrect jar URL: " + launcherJarURL);
                }
            } else {
                log.error("Incorrect jar URL: " + launcherJarURL);
            }
        } else {
            log.error("Resource not found: " + classPath);
        }
        return null;
    }

    /**
     * Returns a declared field with access checks turned off, so private fields can be read and
     * written through it.
     */
    private static Field getAccessibleField(Class c, String name) throws NoSuchFieldException {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // Clear the 'why' field of unparseable extensions in the certificates
    // accepted by the default SSLContext trust manager

    private void fixSSL() {
        // Follows private fields from the default SSLContext to its trust manager's accepted
        // certificates and clears the "why" field of each unparseable extension. A missing class
        // or field on this runtime is logged at debug level only.
        try {
            log.debug("fixSSL: checking for default SSLContext");
            // If no default context has been created yet, the field is null and nothing is
            // changed.
            Field field = getAccessibleField(SSLContext.class, "defaultContext");
            SSLContext context = (SSLContext)field.get(null);
            if (context != null) {
                log.debug("fixSSL: found default SSLContext");
                field = getAccessibleField(SSLContext.class, "contextSpi");
                SSLContextSpi contextSpi = (SSLContextSpi)field.get(context);
                Class sslContextImplClass = Class.forName("sun.security.ssl.SSLContextImpl");
                // Only the runtime's own SSLContextImpl is handled; any other provider is left
                // alone.
                if (sslContextImplClass.isInstance(contextSpi)) {
                    field = getAccessibleField(sslContextImplClass, "trustManager");
                    X509TrustManager x509TrustManager = (X509TrustManager)field.get(contextSpi);
                    X509Certificate[] certificates = x509TrustManager.getAcceptedIssuers();
                    Class x509CertImplClass = Class.forName("sun.security.x509.X509CertImpl");
                    Field infoField = getAccessibleField(x509CertImplClass, "info");
                    Class x509CertInfoClass = Class.forName("sun.security.x509.X509CertInfo");
                    Field extensionsField = getAccessibleField(x509CertInfoClass, "extensions");
                    Class certificateExtensionsClass = Class.forName("sun.security.x509.CertificateExtensions");
                    Field unparseableExtensionsField = getAccessibleField(certificateExtensionsClass, "unparseableExtensions");
                    Class unparseableExtensionClass = Class.forName("sun.security.x509.UnparseableExtension");
                    Field whyField = getAccessibleField(unparseableExtensionClass, "why");
                    // Only certificates that are instances of X509CertImpl carry the info and
                    // extensions fields read below.
                    for (int i = 0; i < certificates.length; i++) {
                        X509Certificate x509Certificate = certificates[i];
                        if (x509CertImplClass.isInstance(x509Certificate)) {
                            Object x509CertInfo = infoField.get(x509Certificate);
                            if (x509CertInfo != null) {
                                Object certificateExtensions = extensionsField.get(x509CertInfo);
                                if (certificateExtensions != null) {
                                    Map map = (Map)unparseableExtensionsField.get(certificateExtensions);
                                    if (map != null) {
                                        Iterator iter = map.values().iterator();
                                        while (iter.hasNext()) {
                                            Object unparseableExtension = iter.next();
                                            log.debug("fixSSL: setting unparseableExtension 'why' field to null");
                                            whyField.set(unparseableExtension, null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
        } catch (ClassNotFoundException cnfe) {
            log.debug("fixSSL: class not found: " + cnfe);
            
        } catch (NoSuchFieldException nsfe) {
            log.debug("fixSSL: field not found: " + nsfe);

        } catch (Exception e) {
            log.errorEx("fixSSL: reflection error: " + e, e);
        }
    }

    /**
     * Starts a new JVM with the same startup options, main class or jar and arguments, plus the
     * relaunch options, then exits this process with code 0.
     */
    private static void relaunchJava(String[] options, String[] relaunchOptions) {

        String javaExecName = "java";
        // On Windows the console-less javaw launcher is chosen when neither sun.stdout.encoding
        // nor sun.stderr.encoding is set.
        if (isWindows()) {
            if (System.getProperty("sun.stdout.encoding") == null &&
                System.getProperty("sun.stderr.encoding") == null) {
                javaExecName = "javaw";
            }
        }

        ArrayList<String> pbCommand = new ArrayList<String>();

        // set up the jvm command

        String javaHomePath = System.getProperty("java.home");
        String jvmCommand = javaHomePath + File.separator + "bin" + File.separator + javaExecName;
        pbCommand.add(jvmCommand);

        // set the java runtime options

        List<String> inputArgumentList = ManagementFactory.getRuntimeMXBean().getInputArguments();
        // The current JVM options, such as memory settings, are passed to the new process
        // unchanged.
        pbCommand.addAll(inputArgumentList);

        // set the class/jar option and main class name/jar path

        String command = System.getProperty("sun.java.command");
        // sun.java.command holds the main class or jar followed by the arguments, which are
        // stripped from the end one by one. Example: "app.jar --start a=b" with options [--start,
        // a=b] loses " a=b", then " --start", leaving "app.jar".
        for (int i = options.length - 1; i >= 0; i--) {
            String suffix = " " + options[i];
            if (command.endsWith(suffix)) {
                command = command.substring(0, command.length() - suffix.length());
            } else {
                log.error("relaunchJava: argument mismatch for '" + suffix + "'");
            }
        }
        // A command ending in ".jar" is relaunched with -jar; anything else is treated as a main
        // class run on the current class path.
        if (command.endsWith(".jar")) {
            pbCommand.add("-jar");
            pbCommand.add(command);
        } else {
            pbCommand.add("-cp");
            pbCommand.add(System.getProperty("java.class.path"));
            pbCommand.add(command);
        }

        // add the options

        pbCommand.addAll(Arrays.asList(options));

        // add the relaunch options unless the options already end with them

        boolean relaunchOptionsNeeded = true;
        // The relaunch options are appended only if the arguments do not already end with them; a
        // run started with "--relaunch" last does not get it twice.
        if (relaunchOptions.length <= options.length) {
            relaunchOptionsNeeded = false;
            for (int i = 1; i <= relaunchOptions.length; i++) {
                int relaunchIndex = relaunchOptions.length - i;
                int optionIndex = options.length - i;
                if (!relaunchOptions[relaunchIndex].equals(options[optionIndex])) {
                    relaunchOptionsNeeded = true;
                    break;
                }
            }
        }
        if (relaunchOptionsNeeded) {
            pbCommand.addAll(Arrays.asList(relaunchOptions));
        }

        // The child inherits this process's standard input, output and error.
        ProcessBuilder pb = new ProcessBuilder(pbCommand);
        pb.redirectInput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        try {
            pb.start();
        } catch (IOException ioe) {
            log.error("relaunchJava: process start error: " + ioe);
        }
        // Exits right after starting the child, without waiting for it.
        System.exit(0);

    }

    /**
     * URLStreamHandler that knows about "zipjar" URLs.
     * A zipjar URL is used to load code and resources contained within a jar file
     * that is itself contained within a zip file.
     * The URL format is:
     *   zipjar:<URI of zip file>$/<path within zip file>!/<path within jar file>
     */
    public class ZipJarURLStreamHandler extends URLStreamHandler {

        /**
         * Handler returned by setStreamHandler; parseURL calls its setURL method by reflection to
         * fill in the URL's fields.
         */
        private URLStreamHandler proxy;

        /**
         * Opens a connection to the resource specified by the URL.
         * @param url the URL to open a connection to.
         * @return an open URL connection.
         * @throws IOException if the connection could not be opened.
         */
        public URLConnection openConnection(URL url) throws IOException {

            // Rewrites "file:/m/b.zip$/lib/a.jar" to "jar:file:/m/b.zip!/lib/a.jar", so the
            // built-in jar protocol reads the entry from the zip.
            try {
                String file = url.getPath();
                // lastIndexOf is used so that only the final "$/" counts as the marker. A path
                // with no marker is opened as written.
                int marker = file.lastIndexOf("$/");
                if (marker >= 0) {
                    // use jar URL protocol handler
                    file = "jar:" + file.substring(0, marker) + "!/" + file.substring(marker + 2);
                }
                URL targetURL = new URL(file);
                URLConnection urlConnection = targetURL.openConnection();
                // The jar file a JarURLConnection opened is recorded so closeJarFiles can close it
                // when the launch ends.
                if (urlConnection instanceof JarURLConnection) {
                    JarFile jarFile = ((JarURLConnection)urlConnection).getJarFile();
                    synchronized (jarFiles) {
                        jarFiles.add(jarFile);
                    }
                }
                return urlConnection;
                
            } catch (IOException ioe) {
                throw ioe;
            }
        }

        /**
         * Parses the URL string.
         * @param url the URL created with the file/ref authority/path/userinfo/protocol/host/port
         *   values from the urlString.
         * @param urlString the url string to parse.
         * @param start the character index from which to begin parsing.
         * @param limit the character index at which to stop parsing, which is also the end of the
         *   string to be parsed.
         */
        public void parseURL(URL url, String urlString, int start, int limit) {

            // Text after the scheme replaces the file part. A '#' after limit supplies the ref,
            // and a '?' in the file splits off the query.
            String file = url.getFile();
            String remainder = urlString.substring(start, limit);
            if (!"".equals(remainder)) {
                file = remainder;
            }

            String ref = url.getRef();
            // The search starts at limit because the fragment lies outside the range this method
            // is asked to parse.
            int refIndex = urlString.indexOf('#', limit);
            if (refIndex >= 0) {
                ref = urlString.substring(refIndex + 1);
            }

            String path = file;
            String query = null;
            int quesMarkIndex = file.indexOf('?');
            if (quesMarkIndex >= 0) {
                path = file.substring(0, quesMarkIndex);
                query = file.substring(quesMarkIndex + 1);
            }

            // invoke is equivalent to: proxy.setURL(url, "zipjar", "", -1, null, null, path, query, ref);
            try {
                // Sets protocol zipjar, an empty host, port -1, and no authority or user info. A
                // failed call becomes a RuntimeException carrying the underlying cause.
                Method setURLMethod = proxy.getClass().getDeclaredMethod("setURL", new Class[] {
                    URL.class, String.class, String.class, int.class, String.class, String.class,
                    String.class, String.class, String.class });
                setURLMethod.invoke(proxy, new Object[] {
                    url, "zipjar", "", Integer.valueOf(-1), null, null, path, query, ref });

            } catch (Throwable t) {
                Throwable tt = t;
                if (tt instanceof InvocationTargetException) {
                    tt = tt.getCause();
                }
                strace("ZipJarURLStreamHandler: setURL invocation failed: " + tt);
                throw new RuntimeException("ZipJarURLStreamHandler: setURL invocation failed: " + tt);
            }
        }

        /**
         * Sets the proxy handler to use.
         * @param urlStreamHandler the handler to set.
         */
        public void setProxy(URLStreamHandler urlStreamHandler) {
            // Must be set before any zipjar URL is parsed; run sets it right after registering the
            // handler.
            this.proxy = urlStreamHandler;
        }
    }
}

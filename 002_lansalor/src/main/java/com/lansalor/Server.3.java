package com.lansalor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;

/**
 * Lifecycle component: init prepares paths, platform flags, bundle files and the optional
 * streamer; start runs doStart and turns its failures into a ping state.
 */
public class Server implements Component, PropertyCallback, PropertyListener {
    private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    private static final boolean isWindows = isWindows();
    private static final boolean isMacOSX = isMacOSX();
    /**
     * Keeps the replaced uninstall script executable.
     */
    private static final Set<PosixFilePermission> executableFile = PosixFilePermissions.fromString("rwxr-xr-x");
    private Log log;
    private Context context;
    private String configDir;
    private Path configDirPath;
    private Path configParentDir;
    private Path etcDirPath;
    private Path userEtcDirPath;
    private String tagFilesDir;
    private String programName;
    private String programVersion;
    private String updateVersion;
    private Component streamer;
    private String streamerPackage;
    private boolean started;
    private String moduleVersion;
    private Map<Long, String> uriPrefixMap;
    private boolean isQNAP;
    private boolean isSynology;
    private boolean isASUSTOR;
    private boolean isReadyNAS;
    private boolean isMelco;
    private boolean isMelcoEX;
    private boolean isDELA;
    private boolean isMelcoN1;
    private boolean isLinux;
    private boolean isDocker;
    private boolean isLXC;
    private Map<String, String> languageCodes = new HashMap<>();
    private RuntimeActions runtime;
    private String[] excludeNames;
    private long licenseExpiry;
    private long streamerExpiry;
    private Path licenseDir;
    private Set<String> locale3;
    private String enableRecentVersion;
    private String enableRecentUpdate;
    /**
     * Each lock's read and write views are cached in the fields below when init runs.
     */
    private ReentrantReadWriteLock lastAddedLock;
    private ReentrantReadWriteLock lastAddedFileLock;
    private Lock lastAddedReadLock;
    private Lock lastAddedWriteLock;
    private Lock lastAddedFileReadLock;
    private Lock lastAddedFileWriteLock;
    private ReentrantReadWriteLock lastPlayedLock;
    private ReentrantReadWriteLock lastPlayedFileLock;
    private Lock lastPlayedReadLock;
    private Lock lastPlayedWriteLock;
    private Lock lastPlayedFileReadLock;
    private Lock lastPlayedFileWriteLock;
    /**
     * Reset in start's finally block, so it is false once start returns or throws.
     */
    private boolean starting;

    /**
     * Lets start end a startup with state "stopped" instead of "error".
     */
    private static class StoppingException extends RuntimeException {
        public StoppingException(String exceptionMessage) {
            super(exceptionMessage);
        }
    }

    /**
     * Sets the fields before anything uses them: the locks and the runtime service are ready
     * before the license and launcher lookups that need them.
     */
    public void init(Log log, Context context) {
        this.log = log;
        this.context = context;
        lastAddedLock = new ReentrantReadWriteLock();
        lastAddedReadLock = lastAddedLock.readLock();
        lastAddedWriteLock = lastAddedLock.writeLock();
        lastAddedFileLock = new ReentrantReadWriteLock();
        lastAddedFileReadLock = lastAddedFileLock.readLock();
        lastAddedFileWriteLock = lastAddedFileLock.writeLock();
        lastPlayedLock = new ReentrantReadWriteLock();
        lastPlayedReadLock = lastPlayedLock.readLock();
        lastPlayedWriteLock = lastPlayedLock.writeLock();
        lastPlayedFileLock = new ReentrantReadWriteLock();
        lastPlayedFileReadLock = lastPlayedFileLock.readLock();
        lastPlayedFileWriteLock = lastPlayedFileLock.writeLock();
        runtime = (RuntimeActions) context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
        programVersion = context.getSystemProperty(".version");
        moduleVersion = getModuleVersion("com/lansalor/Server.class", "lansalor-", ".jar");
        // A missing module version is only logged; init continues.
        if ((moduleVersion == null) || ("".equals(moduleVersion)))
            log.error("LansaLor: module version not available");
        context.setDefaultPropertyNames(DEFAULT_PROPERTY_NAMES, this);
        context.setDefaultPropertyValue("indexTags", "Artist, Date, Genre, All Artists, Composer", this);
        String indexTags = context.getLocalProperty("indexTags", this);
        // After this, indexTags always holds a non-empty local value.
        if ((indexTags == null) || ("".equals(indexTags)))
            context.setLocalProperty("indexTags", "Artist, Date, Genre, All Artists, Composer", this);
        if (compareVersion("2.2", programVersion) <= 0) {
            context.setNonStarterDefault("indexTags", "Artist, Date, Genre, All Artists, Composer, *RecentAdded, *RecentPlayed, #AudioData, #AudioFormat", this);
            context.setNonStarterDefault("serverOptions", "indexArtwork=auto", this);
        }
        configDir = context.getSystemProperty(".configDir");
        configDirPath = Paths.get(configDir);
        // On macOS the configuration directory itself is used as the parent. A root path has no
        // parent, which is only logged.
        configParentDir = isMacOSX() ? configDirPath : configDirPath.getParent();
        if (configParentDir == null)
            log.error("LansaLor: configuration directory " + configDir + " has no parent");
        tagFilesDir = context.getSystemProperty(".defaultLogDir");
        programName = context.getSystemProperty(".programName");
        updateVersion = context.getSystemProperty(".updateVersion");
        uriPrefixMap = Collections.synchronizedMap(new HashMap<Long, String>());
        // Names of the component's contentDir and .logLevel properties, component-qualified as
        // shown.
        excludeNames = new String[] {
          context.getComponentName(this) + ".contentDir",
          ".logLevel"
        };
        // The checks are exclusive and ordered, so the first match wins. The three Melco variants
        // also set isMelco. Linux, Docker and LXC are checked only when no device matched and the
        // OS is neither Windows nor macOS.
        if (isQNAP()) {
            isQNAP = true;
        } else if (isSynology()) {
            isSynology = true;
        } else if (isASUSTOR()) {
            isASUSTOR = true;
        } else if (isReadyNAS()) {
            isReadyNAS = true;
        } else if (isMelcoEX()) {
            isMelcoEX = true;
            isMelco = true;
        } else if (isDELA()) {
            isDELA = true;
            isMelco = true;
        } else if (isMelcoN1()) {
            isMelcoN1 = true;
            isMelco = true;
        } else if (!isWindows && !isMacOSX) {
            isLinux = true;
            isDocker = isDocker();
            isLXC = isLXC();
        }
        String etcDir = context.getSystemProperty(".etcDir");
        // An invalid path is logged and leaves etcDirPath null, which skips legacy cleanup and,
        // without a user etc directory, default bundle copying.
        if (etcDir != null) {
            try {
                etcDirPath = Paths.get(etcDir);
            } catch (InvalidPathException ex) {
                log.error("LansaLor: incorrect etc directory path: " + etcDir);
            }
        }
        String userEtcPath = null;
        // A user etc directory is set only for the Melco variants.
        if (isMelcoEX || isDELA)
            userEtcPath = "/mnt/app/share/log/LansaLor/etc";
        else if (isMelcoN1)
            userEtcPath = "/mnt/disk1/share/MinimServer/etc";
        if (userEtcPath != null) {
            Path userEtcPathPath = null;
            try {
                userEtcPathPath = Paths.get(userEtcPath);
            } catch (InvalidPathException ex) {
                log.error("LansaLor: incorrect user etc directory path: " + userEtcPath);
            }
            if (!Files.isDirectory(userEtcPathPath))
                log.error("LansaLor: incorrect user etc directory: " + userEtcPath);
            userEtcDirPath = userEtcPathPath;
        }
        // Legacy bundle cleanup runs only on Windows or Melco.
        if ((isWindows || isMelco) && (etcDirPath != null)) {
            DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
                public boolean accept(Path entry) throws IOException {
                    String fileName = entry.getFileName().toString();
                    return Files.isRegularFile(entry)
                           && fileName.startsWith("ServerBundle")
                           && fileName.endsWith(".properties");
                }
            };
            try {
                try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(etcDirPath, filter)) {
                    // legacy bundle files are only deleted if they are unmodified (known sizes)
                    long ServerBundleSize = 796L;
                    long ServerBundle_deSize = 1025L;
                    long ServerBundle_frSize = 1059L;
                    long ServerBundle_jaSize = 1523L;
                    long ServerBundle_scSize = 1251L;
                    long ServerBundle_tcSize = 1251L;
                    // A file is deleted only on an exact name and byte size match, so edited or
                    // unknown ServerBundle files are kept. _sc and _tc share a size but are told
                    // apart by name.
                    for (Path entryPath : dirStream) {
                        String fileName = entryPath.getFileName().toString();
                        long fileSize = Files.size(entryPath);
                        if (("ServerBundle.properties".equals(fileName) && (fileSize == ServerBundleSize))
                         || ("ServerBundle_de.properties".equals(fileName) && (fileSize == ServerBundle_deSize))
                         || ("ServerBundle_fr.properties".equals(fileName) && (fileSize == ServerBundle_frSize))
                         || ("ServerBundle_ja.properties".equals(fileName) && (fileSize == ServerBundle_jaSize))
                         || ("ServerBundle_sc.properties".equals(fileName) && (fileSize == ServerBundle_scSize))
                         || ("ServerBundle_tc.properties".equals(fileName) && (fileSize == ServerBundle_tcSize))) {
                            // A failed delete is logged and the scan goes on. An IOException from
                            // Files.size or from opening the stream ends the whole scan through
                            // the outer catch.
                            try {
                                Files.delete(entryPath);
                            } catch (IOException ex) {
                                log.errorEx("LansaLor: error deleting legacy bundle file " + entryPath, ex);
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                log.errorEx("LansaLor: error deleting legacy bundle files", ex);
            }
        }
        // A user etc directory takes precedence over the system etc directory.
        Path defaultBundlesDirPath = (userEtcDirPath != null) ? userEtcDirPath : etcDirPath;
        if (defaultBundlesDirPath != null) {
            log.debug("copying template default bundle files to etc directory");
            ClassLoader loader = this.getClass().getClassLoader();
            String listName = "defaultBundles";
            // defaultBundles lists one bundle base name per line. For example, "ServerBundle_de"
            // copies bundle/ServerBundle_de.properties to ServerBundle_de.defaults, replacing any
            // existing file. A missing resource is logged and the next name is tried.
            InputStream inStream = loader.getResourceAsStream(listName);
            if (inStream != null) {
                try {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, UTF8_CHARSET))) {
                        while (true) {
                            String bundleName = reader.readLine();
                            if (bundleName == null)
                                break;
                            String bundleResource = "bundle/" + bundleName + ".properties";
                            InputStream bundleStream = loader.getResourceAsStream(bundleResource);
                            if (bundleStream != null) {
                                Path outputFilePath = defaultBundlesDirPath.resolve(bundleName + ".defaults");
                                log.debug("copying resource " + bundleResource + " to " + outputFilePath);
                                try {
                                    try (BufferedReader bundleReader = new BufferedReader(new InputStreamReader(bundleStream, UTF8_CHARSET))) {
                                        try (BufferedWriter bundleWriter = Files.newBufferedWriter(outputFilePath, UTF8_CHARSET)) {
                                            while (true) {
                                                String line = bundleReader.readLine();
                                                if (line == null)
                                                    break;
                                                bundleWriter.write(line);
                                                // newLine() writes the platform line separator, so
                                                // the copies use local line endings.
                                                bundleWriter.newLine();
                                            }
                                         }
                                    }
                                } catch (IOException ex) {
                                    log.errorEx("LansaLor: error copying resource '" + bundleResource + "'", ex);
                                }
                            } else {
                                log.error("LansaLor: resource '" + bundleResource + "' not found");
                            }
                        }
                    }
                } catch (IOException ex) {
                    log.errorEx("LansaLor: error reading resource '" + listName + "'", ex);
                }
            } else {
                log.error("LansaLor: resource '" + listName + "' not found");
            }
        }
        // Only on Linux-type and Melco installs. bin is a sibling of launcherDir, e.g.
        // /opt/m/launcher gives /opt/m/bin.
        if (isLinux || isMelco) {
            Path dirPath = Paths.get(runtime.getProperty(null, "launcherDir"));
            Path binDirPath = dirPath.resolveSibling("bin");
            Path uninstallPath = binDirPath.resolve("uninstall");
            // A missing or unreadable script gives 0, which never matches, so nothing is replaced.
            long lastModified = lastModifiedTimeMillis(uninstallPath);
            // only the uninstall script with this known timestamp is replaced
            if (lastModified == 1564741098000L) {
                log.debug("copying new version of uninstall file to bin directory");
                JarFile serverJarFile = getServerJarFile();
                JarEntry entry = serverJarFile.getJarEntry("uninstall");
                if (entry != null) {
                    InputStream inStream = null;
                    try {
                        inStream = serverJarFile.getInputStream(entry);
                    } catch (IOException ex) {
                        log.errorEx("LansaLor: unable to read replacement uninstall file", ex);
                    }
                    // The script is written to uninstall.tmp first and given permissions and a
                    // time there. deleteAndRename then puts it in place, with uninstall.save as
                    // the third path. A non-null result is an error message.
                    Path outPath = binDirPath.resolve("uninstall.tmp");
                    try {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, UTF8_CHARSET))) {
                            try (BufferedWriter writer = Files.newBufferedWriter(outPath, UTF8_CHARSET)) {
                                while (true) {
                                    String line = reader.readLine();
                                    if (line == null)
                                        break;
                                    writer.write(line);
                                    // A bare '\n' rather than newLine() keeps Unix line endings in
                                    // the script on every platform.
                                    writer.write('\n');
                                }
                            }
                        }
                    } catch (IOException ex) {
                        log.errorEx("LansaLor: error writing replacement uninstall file", ex);
                    }
                    try {
                        Files.setPosixFilePermissions(outPath, executableFile);
                    } catch (IOException ex) {
                        log.errorEx("LansaLor: error setting replacement uninstall file permissions", ex);
                    }
                    // The new script gets the jar entry's time, so the known-timestamp check above
                    // matches it again only if that time equals the known one.
                    FileTime lastModifiedTime = entry.getLastModifiedTime();
                    if (lastModifiedTime == null)
                        log.error("LansaLor: no last modified time for resource 'uninstall'");
                    try {
                        Files.setLastModifiedTime(outPath, lastModifiedTime);
                    } catch (IOException ex) {
                        log.errorEx("LansaLor: error setting replacement uninstall file last modified time", ex);
                    }
                    String error = deleteAndRename(outPath, uninstallPath, binDirPath.resolve("uninstall.save"));
                    if (error != null)
                        log.error(error);
                } else {
                    log.error("LansaLor: resource 'uninstall' not found");
                }
            }
        }
        // Java's two-letter language list converted with getISO3Language gives terminology codes
        // such as "deu". The bibliographic forms such as "ger" are added so either spelling is
        // recognised.
        String[] locale2 = Locale.getISOLanguages();
        locale3 = new HashSet<String>(locale2.length);
        for (int i = 0; i < locale2.length; i++)
            locale3.add(new Locale(locale2[i]).getISO3Language());
        locale3.addAll(Arrays.asList(new String[] {
          "alb",
          "arm",
          "baq",
          "tib",
          "bur",
          "cze",
          "chi",
          "wel",
          "ger",
          "dut",
          "gre",
          "per",
          "fre",
          "geo",
          "ice",
          "mac",
          "mao",
          "may",
          "rum",
          "slo"
        }));
        // Maps the platform's UI language codes to language tags. An empty value stands for the
        // platform's default or automatic choice.
        if (isSynology) {
            languageCodes.put("def", "");
            languageCodes.put("enu", "en");
            languageCodes.put("chs", "zh-Hans");
            languageCodes.put("cht", "zh-Hant");
            languageCodes.put("krn", "ko");
            languageCodes.put("ger", "de");
            languageCodes.put("fre", "fr");
            languageCodes.put("ita", "it");
            languageCodes.put("spn", "es");
            languageCodes.put("jpn", "ja");
            languageCodes.put("dan", "da");
            languageCodes.put("nor", "no");
            languageCodes.put("sve", "sv");
            languageCodes.put("nld", "nl");
            languageCodes.put("rus", "ru");
            languageCodes.put("plk", "pl");
            languageCodes.put("ptb", "pt-BR");
            languageCodes.put("ptg", "pt");
            languageCodes.put("hun", "hu");
            languageCodes.put("trk", "tr");
            languageCodes.put("csy", "cs");
            languageCodes.put("tha", "th");
        } else if (isQNAP) {
            languageCodes.put("auto", "");
            languageCodes.put("ENG", "en");
            languageCodes.put("SCH", "zh-Hans");
            languageCodes.put("TCH", "zh-Hant");
            languageCodes.put("CZE", "cs");
            languageCodes.put("DAN", "da");
            languageCodes.put("GER", "de");
            languageCodes.put("SPA", "es");
            languageCodes.put("FRE", "fr");
            languageCodes.put("ITA", "it");
            languageCodes.put("JPN", "ja");
            languageCodes.put("KOR", "ko");
            languageCodes.put("NOR", "no");
            languageCodes.put("POL", "pl");
            languageCodes.put("RUS", "ru");
            languageCodes.put("FIN", "fi");
            languageCodes.put("SWE", "sv");
            languageCodes.put("DUT", "nl");
            languageCodes.put("TUR", "tr");
            languageCodes.put("THA", "th");
            languageCodes.put("POR", "pt");
            languageCodes.put("HUN", "hu");
            languageCodes.put("GRK", "el");
            languageCodes.put("ROM", "ro");
        } else if (isReadyNAS) {
            languageCodes.put("auto", "");
        } else if (isMelco) {
            languageCodes.put("sc", "zh-Hans");
            languageCodes.put("tc", "zh-Hant");
        }
        enableRecentVersion = "2.1";
        enableRecentUpdate = "204";
        // The runtime's licenseDir property wins, then a platform fallback, then the configuration
        // directory. An invalid path is logged and leaves licenseDir unset.
        String licenseDirName = runtime.getProperty(null, "licenseDir");
        if (licenseDirName == null) {
            if (isSynology)
                licenseDirName = "/var/packages/LansaLor/etc";
            else if (isQNAP)
                licenseDirName = "/etc/config/LansaLor";
        }
        if (licenseDirName != null) {
            try {
                licenseDir = Paths.get(licenseDirName);
            } catch (InvalidPathException ex) {
                log.error("LansaLor: incorrect license directory: " + licenseDirName);
            }
        } else {
            licenseDir = configDirPath;
        }
        // Failing to create the directory is only logged; init continues.
        if (!Files.isDirectory(licenseDir)) {
            try {
                Files.createDirectories(licenseDir);
            } catch (IOException ex) {
                log.error("LansaLor: unable to create license directory: " + licenseDirName);
            }
        }
        // The streamer is created only when there is no launch error and an active streamer
        // package exists.
        if (context.getLaunchError() == null) {
            streamerPackage = getStreamerPackageName();
            if(streamerPackage != null) {
                ArrayList<String> componentSpecs = new ArrayList<String>();
                componentSpecs.add("type=com.minimstreamer.Streamer");
                componentSpecs.add("name=stream");
                streamer = context.createComponent(componentSpecs, Component.class);
            }
        }
        if (streamer != null) {
            context.addComponent(streamer);
            // The server listens to the streamer's "transcode" property.
            context.addPropertyListener(this, "transcode", streamer);
        }
    }

    /**
     * Takes the jar path from the class URL. Example:
     * "jar:file:/a/b/s.jar!/com/lansalor/Server.class" gives "file:/a/b/s.jar" (from index 4,
     * past "jar:", up to '!'). Every failure is logged and gives null.
     */
    private JarFile getServerJarFile() {
        String packageClassPath = "com/lansalor/Server.class";
        URL serverClassURL = Server.class.getClassLoader().getResource(packageClassPath);
        if (serverClassURL != null) {
            String serverClassURLString = serverClassURL.toString();
            if (serverClassURLString.startsWith("jar:")) {
                int endURL = serverClassURLString.indexOf("!", 4);
                if (endURL != -1) {
                    String serverJarURL = serverClassURLString.substring(4, endURL);
                    try {
                        File jarFile = new File(new URI(serverJarURL));
                        try {
                            return new JarFile(jarFile);
                        } catch (IOException ex) {
                            log.error("serverJarFile error: " + ex);
                        }
                    } catch (Exception ex) {
                        log.error("Incorrect serverJarURL: " + serverJarURL);
                    }
                } else {
                    log.error("Incorrect jar URL: " + serverClassURLString);
                }
            } else {
                log.error("Incorrect jar URL: " + serverClassURLString);
            }
        } else {
            log.error("Resource not found: " + packageClassPath);
        }
        return null;
    }

    /**
     * Any IOException, including a missing file, gives 0.
     */
    private static long lastModifiedTimeMillis(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ex) {
            return 0L;
        }
    }

    /**
     * An unmapped code is returned unchanged; a mapped code may give "".
     */
    private String getLanguageCode(String code) {
        return (languageCodes.containsKey(code) ? languageCodes.get(code) : code);
    }

    private void resetLicense() {
        setLicenseType(1);
        licenseExpiry = 0L;
        setUpdatesExpiry(1L);
        streamerExpiry = 0L;
    }

    /**
     * Parses "name,type,status" triples and returns the name of the first package whose type is
     * MinimStreamer and whose status starts with "Active". Example:
     * "A,Other,Stopped,B,MinimStreamer,Active" returns "B". A trailing triple without a status is
     * ignored; a RuntimeActionException gives null.
     */
    private String getStreamerPackageName() {
        RuntimeActions runtime = (RuntimeActions) context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
        String statuses;
        try {
            statuses = runtime.getAllPackageStatus();
        } catch (RuntimeActionException ex) {
            return null;
        }
        // entries are "name,type,status" separated by commas
        int p1 = 0;
        for ( ; ; ) {
            int p2 = statuses.indexOf(',', p1);
            if (p2 == -1)
                break;
            int p3 = statuses.indexOf(',', p2 + 1);
            if (p3 == -1)
                break;
            int p4 = statuses.indexOf(',', p3 + 1);
            // The last triple has no trailing comma, so its status runs to the end of the string.
            if (p4 == -1)
                p4 = statuses.length();
            String packageName = statuses.substring(p1, p2);
            String packageType = statuses.substring(p2 + 1, p3);
            String packageStatus = statuses.substring(p3 + 1, p4);
            if ("MinimStreamer".equals(packageType) && packageStatus.startsWith("Active"))
                return packageName;
            // After the last triple p1 is past the end, so the next indexOf returns -1 and the
            // loop ends.
            p1 = p4 + 1;
        }
        return null;
    }

    /**
     * starting is true only while doStart runs. StoppingException ends startup with state
     * "stopped". Other failures set "error". Before started they are logged as fatal, and later
     * they are rethrown. A LogErrorException while stopping is only logged at debug, and a
     * LogFatalException is always rethrown.
     */
    public void start() {
        starting = true;
        try {
            doStart();
        } catch (StoppingException ex) {
            log.debug("server caught StoppingException");
            setPingState("stopped");
            return;
        } catch (LogErrorException ex) {
            setPingState("error");
            if (!started)
                log.fatal("LansaLor: startup error");
            else if (isStopping())
                log.debug("error occurred while server is stopping");
            else
                throw ex;
            return;
        } catch (LogFatalException ex) {
            setPingState("error");
            throw ex;
        } catch (RuntimeException ex) {
            setPingState("error");
            if (!started) {
                log.fatalEx("LansaLor: startup error", ex);
            } else {
                throw ex;
            }
            return;
        } catch (Error ex) {
            setPingState("error");
            if (!started) {
                log.fatalEx("LansaLor: startup error", ex);
            } else {
                throw ex;
            }
            return;
        } finally {
            starting = false;
        }
    }

}

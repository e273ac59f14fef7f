package com.lansalor;

import com.lansalor.lib.ServerControl;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActions;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.OhNetActions;
import org.solnonix.net.device.DvDevice;

public class Server implements Component, PropertyCallback, PropertyListener {

    private Log log;
    private Context context;

    private ArrayList<String> indexTagNames;
    private ArrayList<String> indexTagCustomNames;
    private ArrayList<String> indexTagDisplayNames;
    private ArrayList<String> itemTagNames;
    private ArrayList<String> fileTagNames;
    private ArrayList<Character> fileTagSort;
    private Map<String, Integer> indexTagMap;
    private Map<String, Integer> fileTagMap;
    private int[] albumSortTags;
    private char[] albumSortDirection;
    private int[] folderSortTags;
    private char[] folderSortDirection;
    private int[] itemSortTags;
    private char[] itemSortDirection;
    private CacheItems[] allCacheItems;
    private ItemList allItems;
    private AlbumList allAlbums;
    private ItemList allNonAlbumItems;
    private ArrayList<IdentityString> allFolders;
    private Object allFoldersLock;
    private ArrayList<Playlist> allPlaylists;
    private ArrayList<ContainedItem> allContainedItems;
    private FolderCharArrayList parentFolders;
    private FolderCharArrayList siblingFolders;
    private FolderCharArrayList childFolders;
    private FolderIntArrayList folderCacheStart;
    private FolderIntArrayList folderArtLocations;
    private ArrayList<ContentsHiddenState> contentsHidden;
    private Object contentsHiddenLock;
    private TagContainer rootContainer;
    private int numContentDirs;
    private int[] contentDirFolders;
    private String[] contextDirPrefix;
    private int[] minAlphaGroups;
    private Path[] cacheFiles;
    private RandomAccessFile[] cacheData;
    private Map<ContainedItem, Integer> artFileLocations;
    private Map<ContainedItem, Integer> folderArtFileLocations;
    private Map<Path, Integer> indexArtFileLocations;
    private Map<Path, Integer>[] artFileTypeLocations;
    private Map<Item, Integer> itemInfoFileLocations;
    private Map<CompleteAlbum, Integer> albumInfoFileLocations;
    private Map<Integer, Integer> folderInfoFileLocations;
    private Map<Group, Integer> groupFolderInfoFileLocations;
    private Map<CompleteAlbum, Integer> albumFolderInfoFileLocations;
    private int[] artistRoles;
    private int[] authorRoles;
    private TagValueFormat[] displayFormats;
    private TagValueFormat[] indexFormats;
    private volatile boolean streamerEnabled;
    private boolean[] customTag;
    private TagValueRule[] tagValueRules;
    private Object lastPlayedItemsLock = new Object();

    private Component streamer;
    
    private boolean isLinux;
    
    private boolean lastPlayedItemsEnabled;
    private Path recentDir;
    
    private RuntimeActions runtime;
    
    private OhNetActions ohnet;
    private HTTPContext http;
    private ServerControl control;
    private String testIP;
    private String testMode;
    private boolean isMelco;

    private String serverStatus;
    
    private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    private static final Set<PosixFilePermission> allWriteableDirectory =
        PosixFilePermissions.fromString("rwxrwxrwx");

    private static final Set<PosixFilePermission> allWriteableFile =
        PosixFilePermissions.fromString("rw-rw-rw-");

    private static byte[] encryptBytes(byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        byte[] publicKey = Base64.getDecoder().decode(
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCq34wagDLhkbHvhlHA1RkLqt3e80PQZpj9jBq0KsIKkgzzPJSDWIlnbrreV7/Ew6OEa+UpMNCTS3zVglb0+pMn4Lo4plzN9fAX12b1/ZBliJccfa0cD0EXzX8oxvQ5NinuNl8u+cFqDnSgV6Q7PqDGMcgF7VHby4q+wAan5hRXmwIDAQAB");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
        cipher.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // number of complete or partial blocks to encrypt
        for (int i = 0; i < input.length/86 + 1; i++) {
            // Each chunk is at most 86 bytes, the most RSA with OAEP and SHA-1 can hold when the
            // modulus is 128 bytes, the block size decryptBytes reads back. The last pass takes
            // the remainder. For 200 input bytes the chunks are 86, 86 and 28.
            int blockLen = (i == input.length/86) ? (input.length - i*86) : 86;
            // When the length is an exact multiple of 86, the last pass has a zero-length chunk,
            // which is skipped. For 172 bytes that gives 86, 86 and 0. Empty input returns an
            // empty array.
            if (blockLen > 0) {
                // Each chunk becomes one ciphertext block of modulus length, so the output is
                // longer than the input.
                byte[] block = cipher.doFinal(input, i*86, blockLen);
                try {
                    os.write(block);
                }
                catch (IOException e) {}
            }
        }
        return os.toByteArray();
    }
    
    public byte[] decryptBytes(byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        byte[] publicKey = Base64.getDecoder().decode(
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCq34wagDLhkbHvhlHA1RkLqt3e80PQZpj9jBq0KsIKkgzzPJSDWIlnbrreV7/Ew6OEa+UpMNCTS3zVglb0+pMn4Lo4plzN9fAX12b1/ZBliJccfa0cD0EXzX8oxvQ5NinuNl8u+cFqDnSgV6Q7PqDGMcgF7VHby4q+wAan5hRXmwIDAQAB");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // only whole 128-byte blocks are decrypted
        for (int i = 0; i < input.length/128; i++) {
            byte[] block = cipher.doFinal(input, i*128, 128);
            try {
                os.write(block);
            }
            catch (IOException e) {}
        }
        return os.toByteArray();
    }

    final private static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    private static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xff;
            hex[j * 2] = HEX_ARRAY[v >>> 4];
            hex[j * 2 + 1] = HEX_ARRAY[v & 0x0f];
        }
        return new String(hex);
    }
    
    private long expiredActionTime;
    private long licenseExpiry;
    
    /*
     * check trial license expiry and schedule an action for when it expires
     */
    private void readServerInfo() {
        // No trial licence, just exit
        if (licenseExpiry > 0) {
            Date eTime = new Date(licenseExpiry);
            long eMillis = eTime.getTime();
            if (log.isDebug()) log.debug("Server: eTime is " + eTime);
            long nMillis = runtime.netMillis();
            if (nMillis != 0 && log.isDebug()) log.debug("Server: nTime is " + new Date(nMillis));
            long sMillis = System.currentTimeMillis();
            if (log.isDebug()) log.debug("Server: sTime is " + new Date(sMillis));
            // Use the later of network time and the local clock, so setting the system clock back
            // does not lengthen the remaining trial time. A network time of 0 never wins.
            if (nMillis > sMillis) {
                sMillis = nMillis;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM y");
            final String expiredMsg = "Your trial license for LansaLor expired on " + sdf.format(eTime);
            // time left on trial licence, choose the earliest check time
            long mSecsRemaining = eMillis - sMillis;
            if (mSecsRemaining <= 0) {
                log.debug("trial license has expired");
                serverStatus = "Trial expired";
                log.error(expiredMsg);
            }
            else {
                // This works out to the expiry time itself, since sMillis cancels out.
                long expiredAt = sMillis + mSecsRemaining;
                // Schedule only when nothing is pending (0) or this expiry is earlier than the
                // pending one. Repeated calls then do not queue duplicate actions.
                if (expiredActionTime == 0 || expiredAt < expiredActionTime) {
                    expiredActionTime = expiredAt;
                    log.debug("trial license time remaining is " + mSecsRemaining + " ms");
                    Runnable expiredAction = new Runnable() {
                        @Override public void run() {
                            log.debug("expiredAction: trial license has expired");
                            // The licence type is checked again when the action runs, because it
                            // may no longer be a trial by then.
                            if (isLicenseTypeTrial()) {
                                serverStatus = "Trial expired";
                                context.componentError(Server.this, new LogErrorException(expiredMsg));
                            }
                        }
                    };
                    // The delay is measured from the local clock, using a remainder that may have
                    // been computed from network time.
                    runtime.runAction(expiredAction, System.currentTimeMillis() + mSecsRemaining);
                }
            }
        }
    }

    /**
     * Returns true only for a positive expiry that has already passed, using the same
     * later-of-two-clocks rule as readServerInfo. Zero or negative means never trialled and
     * returns false.
     */
    public boolean parseInfo(long newLicenseExpiry) {
        boolean expired = false;
        // never trialled
        if (newLicenseExpiry > 0) {
            Date eTime = new Date(newLicenseExpiry);
            long eMillis = eTime.getTime();
            long nMillis = runtime.netMillis();
            long sMillis = System.currentTimeMillis();
            if (nMillis > sMillis) {
                sMillis = nMillis;
            }
            long mSecsRemaining = eMillis - sMillis;
            // trial licence expired
            if (mSecsRemaining <= 0) {
                expired = true;
            }
        }
        return expired;
    }

    private Object updateIDLock = new Object();
    private int systemUpdateID;

    private long incrementSystemUpdateID() {
        long u;
        synchronized (updateIDLock) {
            systemUpdateID++;
            // The int counter wraps after Integer.MAX_VALUE. Masking reports it as an unsigned
            // 32-bit value: an int of -1 becomes 4294967295. Saving inside the lock keeps the
            // stored and published values in increment order.
            u = systemUpdateID&0xFFFFFFFFL;
            saveSystemUpdateID(u);
        }
        return u;
    }

    private void saveSystemUpdateID(long updateID) {
        String updateIDStr = Long.toString(updateID);
        context.saveLocalProperty("systemUpdateID", updateIDStr, this);
        // The provider may not exist yet or may already be disposed. The value is still saved
        // locally.
        if (cdProvider != null) {
            cdProvider.setPropertySystemUpdateID(updateID);
        }
    }
    
    /**
     * Tries, in order, the hostname command, /proc/sys/kernel/hostname on Linux, then InetAddress.
     * Returns null if all of them fail.
     */
    private String getHostName() {
        String hostName = null;
        try {
            // run the hostname command first
            Thread t = null;
            BufferedReader rdr = null;
            log.debug("running \"hostname\" command");
            final Process proc = Runtime.getRuntime().exec("hostname");
            try {
                // set off a thread to destroy the process in 5 seconds
                t = new Thread() {
                    @Override
                    public void run() {
                        log.debug("timeout thread sleeping for 5000 ms");
                        try {
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException e) {
                            log.debug("timeout thread interrupted");
                            return;
                        }
                        log.debug("timeout thread destroying \"hostname\" process");
                        proc.destroy();
                    }
                };
                log.debug("creating stream reader");
                rdr = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                log.debug("starting timeout thread");
                t.start();
                log.debug("reading command output");
                String line = rdr.readLine();
                if (line != null && !"".equals(line)) {
                    hostName = line;
                    log.debug("setting host name to " + hostName);
                }
            }
            finally {
                if (t != null) {
                    log.debug("interrupting timeout thread");
                    // Interrupting makes the timeout thread return quietly instead of destroying
                    // the process later.
                    t.interrupt();
                }
                log.debug("destroying \"hostname\" process");
                // Destroyed on every path, including after a successful read.
                proc.destroy();
                if (rdr != null) {
                    log.debug("closing stream reader");
                    try {
                        rdr.close();
                    }
                    catch (IOException e) {}
                }
            }
        }
        catch (IOException e) {}
        if (null == hostName && isLinux) {
            Path path = Paths.get("/proc/sys/kernel/hostname");
            byte[] bytes = null;
            try {
                bytes = Files.readAllBytes(path);
            }
            catch (IOException e) {}
            if (bytes != null) {
                // trim removes the trailing newline stored in the file.
                hostName = new String(bytes, UTF8_CHARSET).trim();
            }
        }
        if (null == hostName) {
            try {
                log.debug("calling getLocalHost");
                InetAddress localHost = InetAddress.getLocalHost();
                // do nothing for InetAddress.LOOPBACK i.e. we can't find anything reasonable
                if (!localHost.isLoopbackAddress()) 
                {
                    log.debug("calling getHostName");
                    hostName = localHost.getHostName();
                    log.debug("setting host name to " + hostName);
                }
            }
            catch (UnknownHostException e) {
                log.debug("caught UnknownHostException");
                // the message starts with the host name,
                // so remove anything from the first colon
                String msg = e.getMessage();
                // For a message such as "myhost: Name or service not known" this gives "myhost". A
                // colon at position 0 gives no name.
                int colon = msg.indexOf(':');
                if (colon > 0) {
                    hostName = msg.substring(0, colon);
                    log.debug("setting host name to " + hostName);
                }
            }
        }
        return hostName;
    }
    
    /**
     * Returns the standard output lines joined by '\n', with no trailing newline. Standard error
     * is not read. An IOException returns whatever was collected so far, possibly "".
     */
    private String getCommandOutput(String... cmdargs) {
        StringBuilder sbuf = new StringBuilder();
        try {
            Process p = Runtime.getRuntime().exec(cmdargs);
            BufferedReader rdr = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = rdr.readLine()) != null) {
                if (sbuf.length() > 0) {
                    sbuf.append('\n');
                }
                sbuf.append(line);
            }
            int result = -1;
            try {
                result = p.waitFor();
            }
            catch (InterruptedException e) {
                // Restore the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
            }
            try {
                rdr.close();
            }
            catch (IOException e) {}
        }
        catch (IOException e) {}
        return sbuf.toString();
    }
    
    /**
     * Parses entries such as "a=x, b={p,q}, c=y" into key to list. A single value becomes a
     * one-element list. A later duplicate key replaces the earlier one. Errors are logged rather
     * than thrown.
     */
    private Map<String, ArrayList<String>> parseCommaBraceList(String optionList, String optionName) {
        Map<String, ArrayList<String>> options = new HashMap<String, ArrayList<String>>();
        String option = optionList;
        while (true) {
            int comma = option.indexOf(',');
            int end = (comma >= 0) ? comma : option.length();
            // check if it looks like key=value
            int equals = option.indexOf('=');
            if (equals >= 0 && equals < end) {
                String key = option.substring(0, equals).trim();
                if ("".equals(key)) {
                    log.error("LansaLor: missing option name in property '" + optionName + "'");
                }
                String value = option.substring(equals+1).trim();
                if (value.startsWith("{")) {
                    // scan ahead to the end of the braces
                    int brace = value.indexOf('}', 1);
                    if (-1 == brace) {
                        log.error("LansaLor: syntax error for '" + key + "' in property '" + optionName + "'");
                    }
                    options.put(key, parseCommaList(value.substring(1, brace)));
                    if (brace != value.length()) {
                        // The remainder starts with the separating comma. The next pass sees it as
                        // an empty entry and skips past it.
                        option = value.substring(brace+1);
                        continue;
                    }
                }
                else {
                    value = option.substring(equals+1, end).trim();
                    if ("".equals(value)) {
                        log.error("LansaLor: missing value for option '" + key + "' in property '" + optionName + "'");
                    }
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(value);
                    options.put(key, list);
                    if (end != option.length()) {
                        option = option.substring(end+1);
                        continue;
                    }
                }
            }
            else {
                String opt = option.substring(0, end).trim();
                if (!"".equals(opt)) {
                    // not a key value pair
                    log.error("LansaLor: syntax error for '" + opt + "' in property '" + optionName + "'");
                    continue;
                }
                if (end != option.length()) {
                    option = option.substring(end+1);
                    continue;
                }
            }
            break;
        }
        return options;
    }
    
    /**
     * Keys are lower-cased and values are kept as given. Empty entries such as ",," are skipped.
     * Any entry without a key or value ("=x", "x=", "x") makes the whole result null. A later
     * duplicate key wins.
     */
    private Map<String, String> parseServerOptions(String serverOption) {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i < serverOption.length(); i++) {
            int end = serverOption.indexOf(',', i);
            end = (end >= 0) ? end : serverOption.length();
            String option = serverOption.substring(i, end).trim();
            if (!"".equals(option)) {
                int equals = option.indexOf('=');
                if (equals < 1 || equals == option.length() - 1) {
                    return null;
                }
                String key = option.substring(0, equals).trim();
                String value = option.substring(equals+1).trim();
                options.put(key.toLowerCase(), value);
            }
            // The loop's own increment then steps past the comma.
            i = end;
        }
        return options;
    }
    
    private String serverFlowFactor;
    
    private void setFlowFactor(String activeValue) {
        serverFlowFactor = activeValue;
        if (streamerEnabled) {
            // The value is kept even when the streamer is disabled. Only an enabled streamer is
            // told about it.
            context.setProperty("flowFactor", activeValue, streamer);
        }
    }

    public String getFlowFactor() {
        return serverFlowFactor;
    }

    private Map<String, String> mimeTypeAliasMap = new HashMap<String, String>();
    
    public String getMimeTypeValue(MIMEType mimeType) {
        String customValue = null;
        // The alias map is shared across threads, so reads are locked.
        synchronized (mimeTypeAliasMap) {
            customValue = mimeTypeAliasMap.get(mimeType.typeCode());
        }
        return (customValue != null) ? customValue : mimeType.value();
    }
    
    /**
     * "4x" gives "4". Values of 1 or less, a bare "x", or a non-number before the 'x' all give
     * null.
     */
    private String parseFlowFactor(String flowFactor) {
        String f = null;
        if (flowFactor.length()>1 && flowFactor.charAt(flowFactor.length()-1)=='x') {
            String s = flowFactor.substring(0, flowFactor.length()-1);
            try {
                if (Integer.parseInt(s)>1) {
                    f = s;
                }
            }
            catch (NumberFormatException e) {}
        }
        return f;
    }

    /**
     * stopDevice must run before ohnet is cleared, because disposing the device goes through
     * ohnet. Turning off last-played tracking first stops further updates during teardown.
     */
    @Override
    public void stop() {
        log.debug("stopping LansaLor");
        synchronized (lastPlayedItemsLock) {
            lastPlayedItemsEnabled = false;
        }
        stopDevice();
        ohnet = null;
        if (http != null) {
            log.debug("disposing http service");
            http.dispose();
            log.debug("http service disposed");
            http = null;
        }
        if (cacheData != null) {
            // Only the first numContentDirs slots are used. Null slots were never opened.
            for (int i = 0; i < numContentDirs; i++) {
                if (cacheData[i] != null) {
                    try {
                        log.debug("closing cacheData[" + i + "]");
                        cacheData[i].close();
                        log.debug("cacheData[" + i + "] closed");
                    }
                    catch (IOException e) {}
                }
            }
        }
        // update permissions to be writeable on shutdown
        if (context.isShutdown() && isMelco && recentDir != null) {
            updateMelcoPermissions(allWriteableDirectory, allWriteableFile);
        }
        indexTagNames = null;
        indexTagCustomNames = null;
        indexTagDisplayNames = null;
        itemTagNames = null;
        fileTagNames = null;
        fileTagSort = null;
        indexTagMap = null;
        fileTagMap = null;
        albumSortTags = null;
        albumSortDirection = null;
        folderSortTags = null;
        folderSortDirection = null;
        itemSortTags = null;
        itemSortDirection = null;
        allCacheItems = null;
        allItems = null;
        allAlbums = null;
        allNonAlbumItems = null;
        allFolders = null;
        allFoldersLock = null;
        allPlaylists = null;
        allContainedItems = null;
        parentFolders = null;
        siblingFolders = null;
        childFolders = null;
        folderCacheStart = null;
        folderArtLocations = null;
        contentsHidden = null;
        contentsHiddenLock = null;
        rootContainer = null;
        contentDirFolders = null;
        contextDirPrefix = null;
        minAlphaGroups = null;
        cacheFiles = null;
        artFileLocations = null;
        folderArtFileLocations = null;
        indexArtFileLocations = null;
        artFileTypeLocations = null;
        itemInfoFileLocations = null;
        albumInfoFileLocations = null;
        folderInfoFileLocations = null;
        groupFolderInfoFileLocations = null;
        albumFolderInfoFileLocations = null;
        artistRoles = null;
        authorRoles = null;
        displayFormats = null;
        indexFormats = null;
        customTag = null;
        tagValueRules = null;
        // The streamer is stopped last, after this server's state has been released.
        if (streamerEnabled) {
            streamer.stop();
        }
        log.debug("stopped LansaLor");
    }
    
    private ConnectionManagerProvider cmProvider;
    private ContentDirectoryProvider cdProvider;
    
    private DvDevice device;
    
    /**
     * Synchronized and idempotent: each field is nulled after disposal, so a second call, for
     * example from DeviceStopAction, does nothing. The providers are disposed before the device
     * they belong to.
     */
    private synchronized void stopDevice() {
        if (cdProvider != null) {
            log.debug("disposing cdProvider");
            cdProvider.dispose();
            log.debug("cdProvider disposed");
            cdProvider = null;
        }
        if (cmProvider != null) {
            log.debug("disposing cmProvider");
            cmProvider.dispose();
            log.debug("cmProvider disposed");
            cmProvider = null;
        }
        if (device != null) {
            log.debug("destroying device");
            device.destroy();
            log.debug("disposing device");
            ohnet.disposeDevice(device);
            log.debug("device disposed");
            device = null;
        }
    }
    
    private class DeviceStopAction implements Runnable {
        @Override
        public void run() {
            stopDevice();
        }
    }
    
    /**
     * Unknown keys return null.
     */
    public String refreshProperty(String key) {
        String returnValue = null;
        if      ("all_profiles".equals(key))                        returnValue = context.listProfiles(true);
        else if ("active_profile".equals(key))                      returnValue = getActiveProfileString();
        else if (key.startsWith("show_profile_"))                   {
            StringBuilder sbuf = new StringBuilder();
            // 13 is the length of "show_profile_". When a profile cannot be read, the text
            // collected in sbuf is returned instead.
            String profileName = key.substring(13);
            String profile = context.readProfile(profileName, sbuf, false, false);
            returnValue = (null == profile) ? sbuf.toString() : profile;
        }
        else if ("show_active_profile".equals(key))                 {
            String activeProfile = getActiveProfile();
            StringBuilder sbuf = new StringBuilder();
            String profile = context.readProfile(activeProfile, sbuf, false, false);
            returnValue = (null == profile) ? sbuf.toString() : profile;
        }
        else if ("#license_type".equals(key))                       returnValue = getLicenseTypeString();
        else if ("#status".equals(key))                             {
            // A status set here, such as "Trial expired", takes priority over the control's
            // status.
            if (serverStatus != null) returnValue = serverStatus;
            else returnValue = (control != null) ? control.getStatus() : "";
        }
        else if ("#test_ip".equals(key))                            returnValue = (testIP != null) ? testIP : "";
        else if ("#test_mode".equals(key))                          returnValue = (testMode != null) ? testMode : "";
        return returnValue;
    }

}

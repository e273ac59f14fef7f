package com.lansalor;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {
    private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    private int FOLDER_NAME;
    private int NO_TAG;
    private Log log;
    private ArrayList<IdentityString> allFolders;
    private Object allFoldersLock;
    private FolderCharArrayList parentFolders;
    private FolderCharArrayList siblingFolders;
    private FolderIntArrayList folderArtLocations;
    private Map<Integer, Integer> folderInfoFileLocations;
    private volatile Map<Integer, InfoFile> infoFileMap;
    private int dirIndex;
    private String cacheVersion;
    private int numAudioFiles;
    private boolean enableInfoFile;
    private boolean isDocker;
    private boolean isLXC;
    private UUID diskUUID;
    private UUID biosUUID;

    private interface IdentityString {
        byte[] getBytes();

        int getKey();

        boolean equalsValue(IdentityString other);

        boolean compareEqual(byte[] bytes);

        int compareNumeric(IdentityString other);

        int getCollation();

        IdentityString getIndexValue();

        IdentityString getDisplayValue();

        IdentityString getSortValue();

        IdentityString getValueCustom(int index);
    }

    public class FileData {
        private static final String MELCO_BOOT_CONFIG = "/initrd/boot/slop";

        private static final String SERIALID = "SLOP_BOARD_SERIALID=";
        private static final char DQ = (char) 34;

        /**
         * Takes the text between the first two double quotes on the first line with the prefix.
         * Example: SLOP_BOARD_SERIALID="AB12" gives AB12. Returns null if the file is unreadable
         * or no quoted pair is found.
         */
        private String getMelcoSerialNo() {
            String serialNo = null;

            BufferedReader bin = null;

            try {
                Path boot = Paths.get(MELCO_BOOT_CONFIG);
                InputStream in = Files.newInputStream(boot);
                bin = new BufferedReader(new InputStreamReader(in, UTF8_CHARSET));

                String line;
                while ((line = bin.readLine()) != null) {
                    if (line.startsWith(SERIALID)) {
                        int dq1 = line.indexOf(DQ);

                        if (dq1 > 0) {

                            int dq2 = line.indexOf(DQ, dq1 + 1);

                            if (dq2 > 0) {
                                serialNo = line.substring(dq1 + 1, dq2);
                                break;
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
            } finally {
                if (bin != null) {
                    try {
                        bin.close();
                    } catch (IOException ioe) {
                    }
                }
            }

            return serialNo;
        }

        private String getSynoSerialNo() {
            String serialNo = null;

            Path synoSerial = Paths.get("/proc/sys/kernel/syno_serial");
            List<String> lines;
            try {
                lines = Files.readAllLines(synoSerial);
            } catch (IOException ioe) {
                lines = null;
            }

            // Only a file of exactly one line is accepted; otherwise null.
            if (lines != null && lines.size() == 1) {
                serialNo = lines.get(0).trim();
            }

            return serialNo;
        }

        private String getQNAPSerialNo() {
            String serialNo = getCommandOutput("/sbin/get_hwsn");
            // The second command is tried when the first prints nothing or the literal text
            // "null".
            if ("".equals(serialNo) || "null".equals(serialNo))
                serialNo = getCommandOutput("/sbin/get_sn", "/dev/sda");
            serialNo = serialNo.trim();
            // An empty result after trimming is reported as null.
            if (!"".equals(serialNo))
                return serialNo;
            return null;
        }

        private String getMacSerialNo() {
            String serialNo = null;


            // Expects a line like "IOPlatformSerialNumber" = "value". The quote search starts
            // after the key, so the key's own quotes are skipped.
            String outString = getCommandOutput("/usr/sbin/ioreg", "-c", "IOPlatformExpertDevice", "-d", "2");

            String idToken = "\"IOPlatformSerialNumber\"";
            int elsIndex = 0;
            while (elsIndex < outString.length()) {
                int endOfLine = outString.indexOf('\n', elsIndex);
                // The last line may have no trailing newline.
                if (endOfLine == -1)
                    endOfLine = outString.length();

                String line = outString.substring(elsIndex, endOfLine).trim();

                if (line.startsWith(idToken)) {
                    int dq1 = line.indexOf('"', idToken.length());
                    if (dq1 > 0) {
                        int dq2 = line.indexOf('"', dq1 + 1);
                        if (dq2 > 0) {
                            serialNo = line.substring(dq1 + 1, dq2);
                            break;
                        }
                    }
                }

                elsIndex = endOfLine + 1;
            }

            return serialNo;
        }

        private String getASUSTORSerialNo() {
            String serialNo = null;

            serialNo = getCommandOutput("/usr/bin/confutil", "-get", "/etc/nas.conf", "Basic", "SerialNumber").trim();
            if (!"".equals(serialNo))
                return serialNo;
            return null;
        }

        private String getReadyNASSerialNo() {
            return getReadyNASInfo("serial");
        }

        private String getLinuxSerialNo() {
            String serialNo = null;

            Path proc = Paths.get("/sys/firmware/devicetree/base/serial-number");
            List<String> lines;
            try {
                lines = Files.readAllLines(proc);
            } catch (IOException ioe) {
                lines = null;
            }

            if (lines != null && lines.size() == 1) {
                serialNo = lines.get(0).trim();
            }

            return serialNo;
        }

        /**
         * Throws before writing anything if readDiskUUID reports an error. Each record is one tag
         * byte plus 16 big-endian bytes; the second UUID record is written only when present.
         */
        private void writeDiskUUIDs(DataOutputStream dout) throws IOException {
            String errorMessage = readDiskUUID();
            if (errorMessage != null)
                throw new IOException(errorMessage);

            dout.writeByte(24);
            dout.writeLong(diskUUID.getMostSignificantBits());
            dout.writeLong(diskUUID.getLeastSignificantBits());

            if (biosUUID != null) {
                dout.writeByte(25);
                dout.writeLong(biosUUID.getMostSignificantBits());
                dout.writeLong(biosUUID.getLeastSignificantBits());
            }
        }

        private void writeMachineID(DataOutputStream dout) throws IOException {
            byte[] machineID = getLinuxMachineID();
            if (machineID != null) {
                dout.writeByte(28);
                dout.write(machineID);
            }
        }

        private byte[] getLinuxMachineID() {
            Path machineIDFile = Paths.get("/etc/machine-id");

            byte[] hexBytes;
            try {
                hexBytes = Files.readAllBytes(machineIDFile);
            } catch (IOException ioe) {
                hexBytes = null;
            }
            if (hexBytes == null)
                return null;

            byte[] machineID = new byte[16];
            int bytesOut = hexToBytes(hexBytes, machineID);
            // Anything other than exactly 32 hex digits yields -1, -2 or a short count, and no ID
            // is written.
            if (bytesOut != 16) {
                return null;
            }

            return machineID;
        }

        /**
         * Writes 48 bits of the time: the low 16 of the upper word, then the lower 32. Example:
         * 0x0000019012345678 gives char 0x0190 and int 0x12345678. A time of 0 means unreadable,
         * and the record is left out.
         */
        private void writeFileTime1(DataOutputStream dout) throws IOException {
            long fileTime = getLinuxFileTime1();
            if (fileTime != 0) {
                int fileTime1 = (int) (fileTime >>> 32);
                int fileTime2 = (int) (fileTime);

                dout.writeByte(29);
                dout.writeChar((char) fileTime1);
                dout.writeInt(fileTime2);
            }
        }

        private long getLinuxFileTime1() {
            if (isDocker) {
                return getLastModifiedTime("/etc/mtab");
            } else if (isLXC) {
                return getLastModifiedTime("/etc/network");
            } else {
                return getLastModifiedTime("/etc/sysctl.d");
            }
        }

        private void writeFileTime2(DataOutputStream dout) throws IOException {
            long fileTime = getLinuxFileTime2();
            if (fileTime != 0) {
                int fileTime1 = (int) (fileTime >>> 32);
                int fileTime2 = (int) (fileTime);

                dout.writeByte(30);
                dout.writeChar((char) fileTime1);
                dout.writeInt(fileTime2);
            }
        }

        private long getLinuxFileTime2() {
            if (isDocker) {
                return 0;
            } else if (isLXC) {
                return getLastModifiedTime("/etc/hosts");
            } else {
                return getLastModifiedTime("/etc/udev");
            }
        }

        /**
         * NOFOLLOW_LINKS gives the time of a link itself, not its target. Returns 0 when the time
         * cannot be read.
         */
        private long getLastModifiedTime(String path) {
            Path file = Paths.get(path);

            FileTime fileTime;
            try {
                fileTime = Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS);
            } catch (IOException ioe) {
                fileTime = null;
            }

            return fileTime != null ? fileTime.toMillis() : 0;
        }

        /**
         * Decodes hex digits into bytes and skips every other character, such as newlines or
         * dashes. Returns the number of bytes written, -1 when there are more digits than fit, or
         * -2 for an odd digit count. Example: "0a1B\n" gives 0x0A, 0x1B and returns 2.
         */
        private int hexToBytes(byte[] hexBytes, byte[] bytes) {
            int b1 = -1;
            int bOut = 0;

            for (int i = 0; i < hexBytes.length; i++) {
                int b = hexBytes[i];

                int value;
                if (b >= '0' && b <= '9') {
                    value = b - '0';
                } else if (b >= 'a' && b <= 'f') {
                    value = b - 'a' + 10;
                } else if (b >= 'A' && b <= 'F') {
                    value = b - 'A' + 10;
                } else {
                    continue;
                }

                // Checked before each digit, so one digit beyond a full buffer already returns -1.
                if (bOut >= bytes.length) {
                    return -1;
                }

                if (b1 < 0) {
                    b1 = value;
                } else {
                    int byteValue1 = ((b1 << 4) | value);
                    bytes[bOut++] = (byte) byteValue1;
                    b1 = -1;
                }
            }

            return b1 >= 0 ? -2 : bOut;
        }
    }

    public FileData newFileData() {
        return new FileData();
    }

    public static class PropertyValue {
        private int intValue;
        private long longValue;
        private String stringValue;
        private byte[] byteArrayValue;

        public PropertyValue() {
            this.intValue = 0;
            this.longValue = 0;
            this.stringValue = "";
            this.byteArrayValue = new byte[0];
        }

        public PropertyValue(int intValue) {
            this.intValue = intValue;
        }

        public PropertyValue(long longValue) {
            this.longValue = longValue;
        }

        public PropertyValue(String stringValue) {
            this.stringValue = stringValue;
        }

        public PropertyValue(byte[] byteArrayValue) {
            this.byteArrayValue = byteArrayValue;
        }

        public int getIntValue() {
            return intValue;
        }

        public long getLongValue() {
            return longValue;
        }

        public String getStringValue() {
            return stringValue;
        }

        public byte[] getByteArrayValue() {
            return byteArrayValue;
        }
    }

    private abstract class PatternMatchItem {
        abstract public int match(String line, int off);
    }

    private class PatternMatchPrefix extends PatternMatchItem {
        private String prefix;

        public PatternMatchPrefix(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public int match(String line, int off) {
            // Always tests from the start of the line, whatever off is.
            if (line.startsWith(prefix))
                return prefix.length();
            return -1;
        }
    }

    private class PatternMatchContains extends PatternMatchItem {
        private String value;

        public PatternMatchContains(String value) {
            this.value = value;
        }

        @Override
        public int match(String line, int off) {
            // Takes the first occurrence at or after off, without backtracking. Example: prefix
            // "a" then contains "b" on "abxb" stops at offset 2, not 4, so the whole pattern
            // fails.
            int index = line.indexOf(value, off);
            if (index >= 0)
                return index + value.length();
            return -1;
        }
    }

    private class PatternMatchRemainder extends PatternMatchItem {
        @Override
        public int match(String line, int off) {
            return line.length();
        }
    }

    private class PatternMatch {
        private ArrayList<PatternMatchItem> items;

        public PatternMatch() {
            items = new ArrayList<PatternMatchItem>();
        }

        public void add(PatternMatchItem item) {
            items.add(item);
        }

        /**
         * Items run in order, each returning the next offset or -1. The line matches only if the
         * last offset reaches its end, so an empty pattern matches only an empty line.
         */
        public boolean matches(String line) {
            int off = 0;
            for (int i = 0; i < items.size(); i++) {
                PatternMatchItem item = items.get(i);
                off = item.match(line, off);
                if (off == -1)
                    return false;
            }
            return off == line.length();
        }
    }

    private class PatternMatchList {
        private ArrayList<PatternMatch> list;

        public PatternMatchList() {
            list = new ArrayList<PatternMatch>();
        }

        public void add(PatternMatch match) {
            list.add(match);
        }

        /**
         * True if any pattern matches; an empty list matches nothing.
         */
        public boolean matches(String line) {
            for (int i = 0; i < list.size(); i++) {
                PatternMatch match = list.get(i);
                if (match.matches(line)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class Directory {
        private Path dirPath;
        private String dirName;
        private Directory parent;
        private Map<Path, BasicFileAttributes> files;
        private Set<String> addedFolders;
        private int folderIndex;
        private int lastSibling;
        private int audioFiles;
        private int startDirIndex;

        public Directory(Path dirPath, Directory parent) {
            this.dirPath = dirPath;
            this.parent = parent;
            Path fileName = this.dirPath.getFileName();
            dirName = fileName != null ? PathUtil.toString(fileName) : "";
            // caches older than 2.0.172 keep files in insertion order
            if (cacheVersion != null && compareVersion("2.0.172", cacheVersion) > 0)
                files = new LinkedHashMap<Path, BasicFileAttributes>();
            else
                files = new TreeMap<Path, BasicFileAttributes>();
            addedFolders = new HashSet<String>();
        }

        public Directory getParent() {
            return parent;
        }

        public Path getPath() {
            return dirPath;
        }

        public void setFolderAdded(String folder) {
            log.debug("setFolderAdded: " + folder);
            addedFolders.add(folder);
        }

        public void removeFolderAdded(String folder) {
            log.debug("removeFolderAdded: " + folder);
            addedFolders.remove(folder);
        }

        public boolean isFolderAdded(String folder) {
            boolean isFolderAdded = addedFolders.contains(folder);
            log.debug("isFolderAdded: " + isFolderAdded);
            return isFolderAdded;
        }

        /**
         * Appends this directory to allFolders at index dirIndex. Expects dirIndex ==
         * allFolders.size(); a mismatch is only logged and the add still happens.
         */
        public void preVisit() {
            log.debug("preVisit: dirPath=" + PathUtil.toString(dirPath));

            String dirNameTrimmed = dirName.trim();
            // Called with the trimmed name before a blank name is replaced, so it may receive an
            // empty string.
            setDirIsPart(dirNameTrimmed);
            // A name that is blank after trimming, such as a root path with no file name, is
            // replaced by the full path.
            if ("".equals(dirNameTrimmed)) {
                dirName = PathUtil.toString(dirPath);
                dirNameTrimmed = dirName.trim();
            }

            log.verbose("Scanning directory " + dirName);

            if (dirIndex != allFolders.size())
                log.error("LansaLor internal error: dirIndex=" + dirIndex + " allFolders.size()=" + allFolders.size());

            // Names with leading or trailing blanks also get an index value built from the trimmed
            // name.
            if (dirName.equals(dirNameTrimmed)) {
                allFolders.add(cachedTagValue(FOLDER_NAME, dirName));
            } else {
                String indexValue = getIndexString(dirName, dirNameTrimmed);
                IdentityString indexIValue = cachedTagValue(NO_TAG, indexValue);

                allFolders.add(cachedTagValue(FOLDER_NAME, dirName, 7, indexIValue));
            }

            folderIndex = dirIndex;
        }

        /**
         * Opens a child's index range; childPostVisit either closes it or rolls it back, so the
         * two calls must pair up for every child.
         */
        public void childPreVisit(Path dir) {
            log.debug("childPreVisit: dir=" + PathUtil.toString(dir));

            // Snapshot of the audio-file count; childPostVisit compares against it to tell whether
            // anything below this child was counted.
            audioFiles = numAudioFiles;

            // Remembered so childPostVisit can roll dirIndex back to this value if the child turns
            // out empty.
            startDirIndex = dirIndex;
            dirIndex++;

            // From index 65000 on, setFoldersExtended is called; it runs again for every later
            // child past that point.
            if (dirIndex >= 65000) {
                setFoldersExtended();
            }

            if (log.isTrace()) {
                log.trace("parentFolders[" + dirIndex + "] = " + folderIndex);
            }
            // Maps the child's folder index to this directory's folder index.
            parentFolders.put(dirIndex, folderIndex);
        }

        public void childPostVisit(Path dir) {
            log.debug("childPostVisit: dir=" + PathUtil.toString(dir));

            // no audio files found below this child: drop the folders added for it
            if (audioFiles == numAudioFiles) {
                // The lock is held for the whole rollback, so the list and the per-index maps are
                // trimmed as one step.
                synchronized (allFoldersLock) {
                    // Walks from the highest index down to startDirIndex + 1, so each remove takes
                    // the current last element and the indices below it stay where they are.
                    // Example: startDirIndex 4 and dirIndex 7 remove 7, 6 and 5 in that order.
                    for (int i = dirIndex; i > startDirIndex; i--) {
                        if (log.isTrace()) {
                            log.trace("removing folder [" + i + "] " + PathUtil.toString(dir.getFileName()));
                        }
                        allFolders.remove(i);
                        // Art locations are reset to 0 rather than removed, keeping that structure
                        // indexed by position.
                        folderArtLocations.put(i, 0);
                        if (enableInfoFile) {
                            folderInfoFileLocations.remove(Integer.valueOf(i));

                            // infoFileMap is volatile and may be null; it is read on each pass.
                            if (infoFileMap != null) {
                                infoFileMap.remove(Integer.valueOf(i));
                            }
                        }
                    }
                }
                dirIndex = startDirIndex;
            } else {
                // lastSibling is the child's own index, and the stored value is the next index
                // after the child's subtree. Example: startDirIndex 4 with the subtree using 5..8
                // stores siblingFolders[5] = 9.
                lastSibling = startDirIndex + 1;
                if (log.isTrace()) {
                    log.trace("siblingFolders[" + lastSibling + "] = " + (dirIndex + 1));
                }
                siblingFolders.put(lastSibling, dirIndex + 1);
            }
        }
    }
}

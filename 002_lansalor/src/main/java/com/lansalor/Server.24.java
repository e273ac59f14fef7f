package com.lansalor;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActions;

public class Server implements Component, PropertyCallback, PropertyListener
{
    private Log log;
    private Context context;
    private Path configDirPath;

    private boolean isLinux;
    private boolean isDocker;
    private boolean isLXC;

    private RuntimeActions runtime;

    private UUID diskUUID;
    private UUID biosUUID;

    public class FileData
    {
        private String readDiskUUID() {
            // Runs only while diskUUID is unset, so the mountvol lookup happens once per instance.
            if (diskUUID == null) {
                Path path = configDirPath.getRoot();
                if (path == null)
                    return "Platform data error 4a";

                // volume GUID is the text between the braces in the mountvol output
                String ustr = null;
                String str1 = getCommandOutput("mountvol",
                                               path.toString(), "/L");
                int i1 = str1.indexOf("{");
                if (i1 > 0) {
                    int i2 = str1.indexOf("}", i1 + 1);
                    if (i2 > 0) {
                        ustr = str1.substring(i1 + 1, i2);
                        // A UUID in canonical text form (8-4-4-4-12 hex digits with hyphens) is
                        // exactly 36 characters, so anything else is rejected before parsing.
                        if (ustr.length() != 36)
                            return "Platform data error 4b";
                    }
                }
                if (ustr == null)
                    return "Platform data error 4c";

                try {
                    diskUUID = UUID.fromString(ustr);
                }
                catch (IllegalArgumentException i)
                {
                    return "Platform data error 4d";
                }

                Path idbpath = Paths.get("idb.exe");

                // .libExtDir is searched before launcherDir, so a copy in the first takes
                // precedence.
                Path idbfile = checkPackageDirs(idbpath,
                        context.getSystemProperty(".libExtDir"));
                if (idbfile == null)
                    idbfile = checkPackageDirs(idbpath, runtime.getProperty(
                                                null, "launcherDir"));
                if (idbfile != null) {
                    str1 = getCommandOutput(idbfile.toString());
                    // Empty output leaves biosUUID null, which later makes checkDiskUUID accept
                    // any disk.
                    if (str1.length() > 0) {
                        if (str1.length() != 36)
                            return "Platform data error 4f";
                        try {
                            biosUUID = UUID.fromString(str1);
                        }
                        catch (IllegalArgumentException i)
                        {
                            return "Platform data error 4e";
                        }
                    } else
                        biosUUID = null;
                } else
                    biosUUID = null;
                log.debug("idb=" + biosUUID);
            }
            return null;
        }

        private String checkDiskUUID(UUID u, UUID u1) {
            String str = readDiskUUID();
            if (str != null)
                return str;
            // Passes when either identifier matches, or when no BIOS value exists on either side;
            // fails only when both are present and both differ.
            if (u1 == null || biosUUID == null || u.equals(diskUUID) ||
                    u1.equals(biosUUID))
                return null;
            // Each expected half is printed next to the actual half, low bits before high, disk
            // pair first, then BIOS pair.
            return "License error 9:" + String.format(" %16x",
                    u.getLeastSignificantBits()) + String.format(" %16x",
                            diskUUID.getLeastSignificantBits()) +
                            String.format(" %16x", u.getMostSignificantBits()) +
                            String.format(" %16x", diskUUID.getMostSignificantBits()) +
                            String.format(" %16x", u1.getLeastSignificantBits()) +
                            String.format(" %16x", biosUUID.getLeastSignificantBits()) +
                            String.format(" %16x", u1.getMostSignificantBits()) +
                            String.format(" %16x", biosUUID.getMostSignificantBits());
        }

        private String checkLinux(byte[] b,
                                  byte[] b1, byte[] b2,
                                  byte[] b3, byte[] b4, int i) {
            String str;
            if (b != null) {
                str = checkSerialNo(b);
                if (str != null)
                    return str;
            }

            // The long literal keeps the product from overflowing int; i = 3000000 gives
            // 3000000000, above Integer.MAX_VALUE.
            long l1 = i * 1000l;
            if (b2 != null) {
                long l = getLinuxFileTime1();
                if (l == 0)
                    return String.format("License error 12: " +
                                         bytesToHex(b2));
                // Only times below the limit are compared; a time at or above it skips this check.
                if (l < l1)
                    return checkFileTimeMatch(l, b2, "License error 13");
            }

            if (b3 != null) {
                long l = getLinuxFileTime2();
                if (l == 0)
                    return String.format("License error 14: " +
                                         bytesToHex(b3));
                if (l < l1)
                    return checkFileTimeMatch(l, b3, "License error 15");
            }

            str = checkMacAddrList(b4);
            if (str != null)
                return str;

            return null;
        }

        // compares the low 6 bytes of the time, most significant first
        private String checkFileTimeMatch(long l, byte[] b, String msg) {
            // Keeps the low 48 bits, e.g. 0x0123456789AB becomes 01 23 45 67 89 AB; higher bytes
            // are dropped.
            byte[] b1 = new byte[6];
            for (int i = b1.length - 1; i >= 0; i--) {
                b1[i] = (byte)l;
                l >>>= 8;
            }
            if (Arrays.equals(b1, b))
                return null;
            return msg + ": " + bytesToHex(b1) + " " + bytesToHex(b);
        }

        public long getFullUkey() {
            long ukey = 0;

            // Non-Linux hosts and containers always get 0.
            if (!isLinux || isDocker || isLXC)
                return ukey;

            Path path = Paths.get("/tmp/.lansalor");
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                for (Path entry: stream) {
                    // An entry that is not a symbolic link throws IOException, which ends the
                    // whole scan and returns 0.
                    Path path1 = Files.readSymbolicLink(entry);
                    String errstr = readLicenseData(
                            path1.resolve("lansalor.license"), 4);
                    if (errstr != null) {
                        log.debug("getFullUkey: " + errstr);
                        continue;
                    }

                    // The instance's own config directory is skipped, so only licenses of other
                    // directories can supply the ukey.
                    if (!path1.equals(configDirPath)) {
                        int licenseType = getProperty(
                                "licenseTypeCode").getIntValue();
                        int enabled = getProperty(
                                "enabled").getIntValue();
                        if (licenseType == 3 && enabled == 1)
                            ukey = getProperty("ukey").getLongValue();
                    }
                    if (ukey != 0)
                        break;
                }
            }
            catch (IOException ie) {
                log.debug("getFullUkey: directory stream error: " + ie);
            }
            return ukey;
        }
    }
}

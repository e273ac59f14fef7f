package com.lansalor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.UUID;
import javax.net.SocketFactory;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActions;
import org.midaza.lib.HTTPContext;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {
	private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    private Log log;

    private static final boolean isWindows = isWindows();
    private static final boolean isMacOSX = isMacOSX();

    private Path configDirPath;
    private String programVersion;
    private boolean isQNAP;
    private boolean isSynology;
    private boolean isASUSTOR;
    private boolean isReadyNAS;
    private boolean isMelco;
    private boolean isLinux;
    private RuntimeActions runtime;

    private String platform = "unknown";
    private Path licenseDir;
    private Path hostConfigDir;
    private String testIP;
    private String udn;

    public static class NetworkException extends Exception {
        public NetworkException(String message) { super(message); }
    }

    public class FileData {
        private byte fileFormat;
        private byte[] fileBytes;
        private byte[] readerData;
        private FileData licenseFileData;

        public String writeFile(Path path, int fileItem, int fileType, Path licensePath, String[] postParams)
                throws NetworkException {

            String resourceHost = runtime.getProperty(null, "resourceHost");

            byte[] serverMACAddrBytes = null;
            try (Socket socket = SocketFactory.getDefault().createSocket()) {
                try {
                    InetAddress addr = InetAddress.getByName(resourceHost);
                    socket.connect(new InetSocketAddress(addr, 80), 2000);
                } catch (IOException e) {
                    throw new NetworkException("Network connection to " + resourceHost + " not available");
                }
                try {
                    NetworkInterface networkInterface = NetworkInterface.getByInetAddress(socket.getLocalAddress());
                    if (networkInterface != null) serverMACAddrBytes = networkInterface.getHardwareAddress();
                } catch (IOException e) {
                    log.debug("socket MAC address not found: " + e);
                }
            } catch (IOException e) {
                log.debug("could not create socket: " + e);
            }

            String licenseEmail = null;
            String licenseCode = null;
            int licenseEmailConsent = 0;
            String duration = null;
            int endUpdates = 0;
            String trialEmail = null;
            int trialEmailConsent = 0;
            if (postParams != null) {
                for (int i = 0; i < postParams.length; i++) {
                    String param = HTTPContext.urlDecode(postParams[i],'%');
                    if (param.startsWith("duration="))
                        duration = param.substring(9);
                    else
                    if (param.startsWith("endUpdates=")) {
                        String endUpdatesS = param.substring(11);
                        try {
                            endUpdates = Integer.parseInt(endUpdatesS);
                        } catch (NumberFormatException e) {
                            return "Incorrect endUpdates parameter value '" + endUpdatesS + "'";
                        }
                    } else
                    if (param.startsWith("trialEmail="))
                        trialEmail = param.substring(11);
                    else
                    if (param.equals("trialEmailConsent=true"))
                        trialEmailConsent = 1;
                    else
                    if (param.startsWith("licenseEmail="))
                        licenseEmail = param.substring(13);
                    else
                    if (param.startsWith("licenseCode="))
                        licenseCode = param.substring(12);
                    else
                    if (param.equals("licenseEmailConsent=true"))
                        licenseEmailConsent = 1;
                }
            }

            Path useLicensePath = (fileType == 0x04 ? licensePath : path);

            if (!Files.exists(useLicensePath)) {
                try {
                    Files.createFile(useLicensePath);
                } catch (Exception e) {
                    return "Unable to create license file";
                }
            }

            int keyHash;
            try {
                keyHash = PathUtil.getFileKeyHash(useLicensePath);
            } catch (PathUtil.FileKeyException e) {
                return e.getMessage();
            }

            if (udn == null)
                return "License client identification not available";

            UUID client;
            try {
                client = UUID.fromString(udn);
            } catch (Exception e) {
                return "Incorrect license client identification";
            }

            long ukey = 0;
            UUID license = null;
            long hostUKey = 0;
            int hostLicenseCode = 0;
            if (hostConfigDir != null) {
                Path starterLicensePath = hostConfigDir.resolve("lansalor-starter.license");
                if (!Files.exists(starterLicensePath) && fileItem == 1)
                    throw(new NetworkException("Host starter license file not found"));
                String errorText;
                if ((errorText = readLicenseData(starterLicensePath, 3)) != null)
                    return errorText;
                ukey = getProperty("ukey").getLongValue();
                if (ukey == 0) {
                    String licenseUId = getProperty("licenseUDN").getStringValue();
                    if (licenseUId != null) {
                        try {
                            license = UUID.fromString(licenseUId);
                        } catch (Exception e) {
                            return "Incorrect group identification";
                        }
                    }
                }
                Path hostLicensePath = hostConfigDir.resolve("lansalor.license");
                if ((errorText = readLicenseData(hostLicensePath, 3)) == null) {
                    hostUKey = getProperty("ukey").getLongValue();
                    hostLicenseCode = getProperty("licenseTypeCode").getIntValue();
                } else
                    log.debug("writeFile host info: " + errorText);
            }

            long machineUKey = getFullUkey();
            String packageDate = runtime.getProperty(null, "#pkd");
            String distributionKey = null;
            byte[] packageDateBytes = null;
            if (packageDate != null && !"".equals(packageDate)) {
                packageDateBytes = packageDate.getBytes(UTF8_CHARSET);
                if (packageDateBytes.length != 8)
                    return "Incorrect package date " + packageDate;
                distributionKey = runtime.getProperty(null, "#dpk");
            }

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);

            try {
                out.writeByte(fileType);
                out.writeByte(1); // client ID
                out.writeLong(client.getMostSignificantBits());
                out.writeLong(client.getLeastSignificantBits());
                out.writeByte(2); // key hash
                out.writeInt(keyHash);
                out.writeByte(3); // type
                out.writeByte(fileItem);
                out.writeByte(4); // platform
                byte[] platformBytes = platform.getBytes(UTF8_CHARSET);
                out.writeByte(platformBytes.length);
                out.write(platformBytes);

                if (machineUKey != 0) {
                    out.writeByte(41);
                    out.writeLong(machineUKey);
                }
                if (ukey != 0) {
                    out.writeByte(38);
                    out.writeLong(ukey);
                }
                if (license != null) {
                    out.writeByte(43);
                    out.writeLong(license.getMostSignificantBits());
                    out.writeLong(license.getLeastSignificantBits());
                }
                if (hostUKey != 0) {
                    out.writeByte(39);
                    out.writeLong(hostUKey);
                }
                if (hostLicenseCode != 0) {
                    out.writeByte(40);
                    out.writeByte(hostLicenseCode);
                }
                if (testIP != null) {
                    out.writeByte(42);
                    byte[] testIPBytes = testIP.getBytes(UTF8_CHARSET);
                    out.writeByte(testIPBytes.length);
                    out.write(testIPBytes);
                }
                if (packageDateBytes != null) {
                    out.writeByte(44);
                    out.write(packageDateBytes);
                    if (distributionKey != null) {
                        out.writeByte(45);
                        byte[] dpkBytes = distributionKey.getBytes(UTF8_CHARSET);
                        out.writeByte(dpkBytes.length);
                        out.write(dpkBytes);
                    }
                }

                if (fileType == 1) {
                    if (duration != null) {
                        out.writeByte(8);
                        byte[] durationBytes = duration.getBytes(UTF8_CHARSET);
                        out.writeByte(durationBytes.length);
                        out.write(durationBytes);
                    }
                    if (3 == fileItem) {
                        if (licenseEmail != null) {
                            out.writeByte(5);
                            byte[] licenseEmailBytes = licenseEmail.getBytes(UTF8_CHARSET);
                            out.writeByte(licenseEmailBytes.length);
                            out.write(licenseEmailBytes);
                            out.writeByte(13);
                            out.writeByte(licenseEmailConsent != 0 ? 1 : 0);
                        }
                        if (licenseCode != null) {
                            out.writeByte(6);
                            out.writeByte(1);
                            byte[] licenseCodeBytes = licenseCode.getBytes(UTF8_CHARSET);
                            out.writeByte(licenseCodeBytes.length);
                            out.write(licenseCodeBytes);
                        }
                    }
                    if (2 == fileItem) {
                        if (trialEmail != null) {
                            out.writeByte(5);
                            byte[] trialEmailBytes = trialEmail.getBytes(UTF8_CHARSET);
                            out.writeByte(trialEmailBytes.length);
                            out.write(trialEmailBytes);
                            out.writeByte(13);
                            out.writeByte(trialEmailConsent != 0 ? 1 : 0);
                        } else
                        if (trialEmailConsent != 0) {
                            out.writeByte(13);
                            out.writeByte(1);
                        }
                        if (endUpdates != 0) {
                            out.writeByte(11);
                            out.writeInt(endUpdates);
                        }
                        if (compareVersion("2.2", programVersion) <= 0) {
                            out.writeByte(46);
                            out.writeByte(0x02); // flags
                        }
                    }
                    if (1 == fileItem && endUpdates != 0) {
                        out.writeByte(11);
                        out.writeInt(endUpdates);
                    }
                } else
                if (fileType == 2 || fileType == 3) {
                    // no action
                } else
                if (fileType == 4) {
                    if (!Files.exists(path)) {
                        try {
                            Files.createFile(path);
                        } catch (Exception e) {
                            return "Unable to create update license file";
                        }
                    }
                    int currentKeyHash;
                    try {
                        currentKeyHash = PathUtil.getFileKeyHash(path);
                    } catch (PathUtil.FileKeyException e) {
                        return e.getMessage();
                    }
                    out.writeByte(37);
                    out.writeInt(currentKeyHash);
                }
                if (isMelco) {
                    writeModel(out);
                    writeMacAddr1(out, true, null);
                    writeSerialNo(out, false);
                } else
                if (isWindows) {
                    writeModel(out);
                    writeDiskUUIDs(out);
                } else
                if (isSynology) {
                    writeModel(out);
                    writeMacAddr1(out, true, null);
                    writeSerialNo(out, true);
                } else
                if (isQNAP) {
                    writeModel(out);
                    writeMacAddr1(out, true, null);
                    writeSerialNo(out, true);
                } else
                if (isASUSTOR) {
                    writeModel(out);
                    writeSerialNo(out, true);
                } else
                if (isReadyNAS) {
                    writeModel(out);
                    writeSerialNo(out, true);
                } else
                if (isLinux) {
                    writeModel(out);
                    writeMacAddrs(out, serverMACAddrBytes);
                    writeSerialNo(out, false);
                    writeMachineID(out);
                    writeFileTime1(out);
                    writeFileTime2(out);
                } else
                if (isMacOSX) {
                    writeModel(out);
                    writeSerialNo(out, true);
                }
            } catch (IOException e) {
                return "Error writing data to license buffer: " + e.getMessage();
            }

            // copy items of the current license into the request, with item IDs offset by 128
            licenseFileData = new FileData();
            String errorText;
            if ((errorText = licenseFileData.readFileBytes(licensePath, true)) == null) {
                byte fileFormat = licenseFileData.getFileFormat();
                byte[] readerData = licenseFileData.getReaderData();
                ByteArrayInputStream in = new ByteArrayInputStream(readerData);
                DataInputStream lin = new DataInputStream(in);
                int dataIndex = 0;
                try {
                    int licenseFormat = lin.readUnsignedByte();
                    dataIndex++;
                    if (licenseFormat == 1) {
                        byte currentFileItem = 0;
                        while (dataIndex < readerData.length) {
                            int dataType;
                            dataType = lin.readUnsignedByte();
                            dataIndex++;
                            if (1 == dataType) {
                                byte[] data = new byte[16];
                                lin.readFully(data);
                                out.writeByte(dataType + 128);
                                out.write(data);
                                dataIndex += 16;
                            } else
                            if (2 == dataType) {
                                lin.skipBytes(4); // skip
                                dataIndex += 4;
                            } else
                            if (3 == dataType) {
                                currentFileItem = lin.readByte();
                                out.writeByte(dataType + 128);
                                out.write(currentFileItem);
                                dataIndex += 1;
                            } else
                            if (7 == dataType) {
                                byte[] data = new byte[8];
                                lin.readFully(data);
                                if (fileFormat == 1 && currentFileItem == 3)
                                    out.writeByte(164);
                                else
                                    out.writeByte(dataType + 128);
                                out.write(data);
                                dataIndex += 8;
                            } else
                            if (9 == dataType) {
                                lin.skipBytes(4); // skip
                                dataIndex += 4;
                            } else
                            if (11 == dataType) {
                                lin.skipBytes(4); // skip
                                dataIndex += 4;
                            } else
                            if (12 == dataType) {
                                lin.skipBytes(1); // skip
                                dataIndex += 1;
                            } else
                            if (21 == dataType) {
                                int platformLength = lin.readUnsignedByte();
                                dataIndex++;
                                byte[] platformBytes = new byte[platformLength];
                                lin.readFully(platformBytes);
                                out.writeByte(dataType + 128);
                                out.writeByte(platformLength);
                                out.write(platformBytes);
                                dataIndex += platformLength;
                            } else
                            if (23 == dataType) {
                                int flagsLength = lin.readUnsignedByte();
                                dataIndex++;
                                byte[] flagsBytes = new byte[flagsLength];
                                lin.readFully(flagsBytes);
                                out.writeByte(dataType + 128);
                                out.writeByte(flagsLength);
                                out.write(flagsBytes);
                                dataIndex += flagsLength;
                            } else
                            if (24 == dataType) {
                                byte[] data = new byte[16];
                                lin.readFully(data);
                                out.writeByte(dataType + 128);
                                out.write(data);
                                dataIndex += 16;
                            } else
                            if (25 == dataType) {
                                byte[] data = new byte[16];
                                lin.readFully(data);
                                out.writeByte(dataType + 128);
                                out.write(data);
                                dataIndex += 16;
                            } else
                            if (28 == dataType) {
                                byte[] data = new byte[16];
                                lin.readFully(data);
                                out.writeByte(dataType + 128);
                                out.write(data);
                                dataIndex += 16;
                            } else
                            if (29 == dataType) {
                                byte[] data = new byte[6];
                                lin.readFully(data);
                                out.writeByte(dataType + 128);
                                out.write(data);
                                dataIndex += 6;
                            } else
                            if (30 == dataType) {
                                byte[] data = new byte[6];
                                lin.readFully(data);
                                out.writeByte(dataType + 128);
                                out.write(data);
                                dataIndex += 6;
                            } else
                            if (31 == dataType) {
                                lin.skipBytes(4); // skip
                                dataIndex += 4;
                            } else
                            if (32 == dataType) {
                                lin.skipBytes(1); // skip
                                dataIndex += 1;
                            } else
                            if (33 == dataType) {
                                lin.skipBytes(1); // skip
                                dataIndex += 1;
                            } else
                            if (34 == dataType) {
                                lin.skipBytes(1); // skip
                                dataIndex += 1;
                            } else
                            if (35 == dataType || 163 == dataType) { // length-prefixed, skipped
                                int layerInfoLength = lin.readUnsignedByte();
                                lin.skipBytes(layerInfoLength);
                                dataIndex += layerInfoLength + 1;
                            } else
                            if (36 == dataType) {
                                byte[] data = new byte[8];
                                lin.readFully(data);
                                out.writeByte(dataType + 128);
                                out.write(data);
                                dataIndex += 8;
                            } else
                            if (38 == dataType) {
                                byte[] data = new byte[8];
                                lin.readFully(data);
                                out.writeByte(dataType + 128);
                                out.write(data);
                                dataIndex += 8;
                            } else
                                return "Unexpected current license item ID " + dataType + " at offset " + dataIndex;
                        }
                    } else {
                        return "Unexpected license format: " + licenseFormat;
                    }
                } catch (IOException e) { return "Error reading data from current license at offset " + dataIndex + ": " + e; }
            } else
                log.debug(errorText);

            byte[] encryptedData;
            try {
                encryptedData = encryptBytes(buf.toByteArray());
            } catch (GeneralSecurityException e) { return "Error creating license post data: " + e; }

            String postData = "data=" + String.format("%02x", 2) + bytesToHex(encryptedData);
            log.debug("postData: " + postData);
            byte[] postDataBytes = postData.getBytes(UTF8_CHARSET);

            String apiVersion = (compareVersion("2.2", programVersion) <= 0 ? "2.2" : "2.1");
            String httpPostPath = "http://" + resourceHost + "/activate-license-" + apiVersion + ".php";
            URL url;
            try {
                url = new URL(httpPostPath);
            } catch (Exception e) {
                return "Incorrect resource host: " + resourceHost;
            }
            HttpURLConnection httpConn;
            try {
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("POST");
            } catch (IOException e) {
                throw(new NetworkException("License server connection error: " + e));
            }
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConn.setRequestProperty("Content-Length", Integer.toString(postDataBytes.length));
            httpConn.setRequestProperty("User-Agent", "LansaLor/1.0");
            httpConn.setUseCaches(false);
            httpConn.setConnectTimeout(2000);
            httpConn.setReadTimeout(3000);

            try {
                httpConn.connect();
            } catch (IOException e) {
                throw(new NetworkException("Unable to connect to license server: " + e));
            }
            OutputStream os;
            try {
                os = httpConn.getOutputStream();
            } catch (IOException e) {
                throw(new NetworkException("Error sending data to license server: " + e));
            }
            try {
                os.write(postDataBytes);
                os.close();
            } catch (IOException e) {
                throw(new NetworkException("Error writing data to license server: " + e));
            } finally {
                try { os.close(); } catch (IOException e) { }
            }

            int resCode, contentLength;

            contentLength = httpConn.getContentLength();
            try {
                resCode = httpConn.getResponseCode();
            } catch (IOException e) {
                throw(new NetworkException("No response from license server: " + e));
            }
            log.debug("License server response code " + resCode + ", content length " + contentLength);

            if (resCode != 200) {
                String errorMessage = null;

                InputStream errorStream;
                errorStream = httpConn.getErrorStream();
                if (errorStream != null) {
                    byte[] buffer = new byte[contentLength];
                    DataInputStream in = new DataInputStream(new BufferedInputStream(errorStream));
                    try {
                        in.readFully(buffer);
                    } catch (IOException e) {
                        throw(new NetworkException("Unable to read error data from license server: " + e));
                    } finally {
                        try { in.close(); } catch (IOException e) { }
                    }
                    errorMessage = new String(buffer, UTF8_CHARSET);
                }
                if (resCode == 500) {
                    String serverErrorText = "License server error " + resCode;
                    if (errorMessage != null)
                        serverErrorText = serverErrorText + ": " + errorMessage;
                    return serverErrorText;
                } else
                if (resCode == 509) {
                    if (errorMessage != null)
                        return errorMessage;
                    else
                        return "License server error " + resCode;
                } else {
                    String serverErrorText = "License server returned " + resCode;
                    if (errorMessage != null)
                        serverErrorText = serverErrorText + ": " + errorMessage;
                    throw(new NetworkException(serverErrorText));
                }
            }
            if (contentLength <= 0)
                throw(new NetworkException("License server returned content length " + contentLength));

            InputStream inputStream;
            try {
                inputStream = httpConn.getInputStream();
            } catch (IOException e) {
                throw(new NetworkException("Unable to read data from license server: " + e));
            }

            fileBytes = new byte[contentLength - 1];
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(inputStream))) {
                fileFormat = in.readByte();
                in.readFully(fileBytes);
            } catch (IOException e) {
                throw(new NetworkException("Error reading data from license server: " + e));
            }

            if (fileType == 1 || fileType == 2)
                return writeAllFileBytes(path);
            else
                return null;
        }


        private String writeAllFileBytes(Path path) {
            String writeErrorText;
            if ((writeErrorText = writeFileBytes(path)) == null) {
                if (!licenseDir.equals(configDirPath)) {
                    Path fileName = path.getFileName();
                    Path altPath = configDirPath.resolve(fileName);
                    writeErrorText = writeFileBytes(altPath);
                }
            }
            return writeErrorText;
        }
    }
}

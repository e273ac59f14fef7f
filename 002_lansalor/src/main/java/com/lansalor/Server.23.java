package com.lansalor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActions;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener
	{
	private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	private static final boolean     isWindows               = isWindows();
	private static final boolean     isMacOSX                = isMacOSX();

	private Log            log;
	private boolean        isQNAP;
	private boolean        isSynology;
	private boolean        isASUSTOR;
	private boolean        isReadyNAS;
	private boolean        isMelco;
	private boolean        isLinux;
	private RuntimeActions runtime;
	private int            licenseType;
	private long           licenseExpiry;
	private long           updatesExpiry;
	private long           streamerExpiry;
	private String         platform = "unknown";
	private Path           licenseDir;

	public static class PropertyValue
		{
		private int    intValue;
		private long   longValue;
		private String stringValue;
		private byte[] byteArrayValue;

		/**
		 * Only this constructor sets every field; the single-value constructors leave the string
		 * and byte array fields null.
		 */
		public PropertyValue()
			{
			this.intValue = 0;
			this.longValue = 0L;
			this.stringValue = "";
			this.byteArrayValue = new byte[0];
			}

		public PropertyValue(int value)
			{
			this.intValue = value;
			}

		public PropertyValue(long value)
			{
			this.longValue = value;
			}

		public PropertyValue(String value)
			{
			this.stringValue = value;
			}

		public PropertyValue(byte[] value)
			{
			this.byteArrayValue = value;
			}

		public int getIntValue()
			{
			return this.intValue;
			}

		public long getLongValue()
			{
			return this.longValue;
			}

		public String getStringValue()
			{
			return this.stringValue;
			}

		public byte[] getByteArrayValue()
			{
			return this.byteArrayValue;
			}
		}

	public static class NetworkException extends Exception
		{
		public NetworkException(String message)
			{
			super(message);
			}
		}

	public class FileData
		{
		private byte         fileFormat;
		private byte[]       fileBytes;            // encrypted
		private byte[]       readerData;           // decrypted
		private String       status;
		private Map<String, PropertyValue> properties = new HashMap<>();
		private FileData     licenseFileData;

		public byte getFileFormat()
			{
			return this.fileFormat;
			}

		public byte[] getReaderData()
			{
			return this.readerData;
			}

		public String getStatus()
			{
			return this.status;
			}

		/**
		 * Returns an empty PropertyValue instead of null for an absent item.
		 */
		public PropertyValue getProperty(String name)
			{
			PropertyValue value = this.properties.get(name);
			return (value != null) ? value : new PropertyValue();
			}

		public String readFile(String fileName, boolean delete, int mode)
			{
			// Any non-null status means failure. The file is deleted only if delete is set, and a
			// delete error is added to the status instead of replacing it.
			Path path = Server.this.licenseDir.resolve(fileName);
			String status = readLicenseData(path, mode);
			if (status != null)
				{
				if (delete)
					{
					// delete the license file that could not be read, if present
					try
						{
						Files.deleteIfExists(path);
						}
					catch (IOException ex)
						{
						// append the delete error to the status
						status += "; delete error: " + ex;
						}
					}
				
				// fileBytes is null if reading stopped before allocation, for example when the
				// file is missing or empty.
				if (this.fileBytes != null)
					{
					Server.this.log.debug("file format: " + this.fileFormat + " file data: " + bytesToHex(this.fileBytes));
					}
				}
			return status;
			}

		public String readFileBytes(Path path, boolean decrypt)
			{
			if (!Files.exists(path))
				{
				return "License file not found";
				}

			// allocate array for file data and read the file
			int fileSize;
			try
				{
				fileSize = (int) Files.size(path);
				}
			catch (IOException ex)
				{
				return "Unable to find size of license file: " + path;
				}
			if (fileSize == 0)
				{
				return "License file has zero length: " + path;
				}
			InputStream fileInputStream;
			try
				{
				fileInputStream = Files.newInputStream(path);
				}
			catch (IOException ex)
				{
				return "Error opening license file for reading: " + path;
				}
			
			// The first byte is the format and the rest is the encrypted payload, so a 33-byte
			// file gives format plus 32 bytes in fileBytes.
			this.fileBytes = new byte[fileSize-1];
			InputStream in = new BufferedInputStream(fileInputStream);

			try
				{
				// The format is read before it is validated, so fileBytes is already set when the
				// format check below fails and readFile can still log it.
				this.fileFormat = (byte) in.read();
				in.read(this.fileBytes);
				in.close();
				}
			catch (IOException ex)
				{
				return "Error reading license file: " + path;
				}
			finally
				{
				try
					{
					in.close();
					}
				catch (IOException ex)
					{
					// ignore
					}
				}

			// check for supported format
			if ((this.fileFormat != 1) && (this.fileFormat != 2))
				{
				return "Unexpected license file format: " + this.fileFormat;
				}

			// fileFormat and fileBytes are kept even when decrypt is false, so readFileInfo can
			// decrypt and validate them later.
			if (decrypt)
				{
				// decrypt the data
				try
					{
					this.readerData = decryptBytes(this.fileBytes);
					}
				catch (GeneralSecurityException ex)
					{
					return "Error reading license data: " + ex;
					}
				}

			return null;
			}

		/**
		 * This expects readFileBytes to have filled fileFormat and fileBytes already; the format
		 * is checked again and readerData is rebuilt from fileBytes.
		 */
		public String readFileInfo(Path path, int activeLicType, Path filePath, int process)
			{
			if ((this.fileFormat != 1) && (this.fileFormat != 2))
				{
				return "Unexpected license file format: " + this.fileFormat;
				}

			// decrypt the data
			try
				{
				this.readerData = decryptBytes(this.fileBytes);
				}
			catch (GeneralSecurityException ex)
				{
				return "Error reading license data: " + ex;
				}

			// validate the data and read properties
			return readInfo(path, activeLicType, filePath, process);
			}

		/**
		 * The license file is written in mode 3 and then read back with process 2, so a type
		 * mismatch fails the check.
		 */
		private String checkFile() throws NetworkException
			{
			String fileName = isLicenseTypeStarter() ? "lansalor-starter.license" : "lansalor.license";
			Path licenseFile = Server.this.licenseDir.resolve(fileName);

			String status = writeFile(licenseFile, Server.this.licenseType, 3, licenseFile, null);
			if (status != null)
				{
				return status;
				}

			status = readFileInfo(licenseFile, Server.this.licenseType, licenseFile, 2);
			if (status != null)
				{
				return status;
				}

			// The file on disk is rewritten only when its decrypted content differs from
			// licenseFileData. A failed write is logged but does not fail the check.
			if (!Arrays.equals(this.readerData, this.licenseFileData.getReaderData()))
				{
				Server.this.log.debug("writing updated license file " + licenseFile);
				status = writeAllFileBytes(licenseFile);
				if (status != null)
					{
					Server.this.log.reportError(status);
					}
				}

			return null;
			}

		/**
		 * Reads, decrypts and validates in one step, using the same path for both key hash cases.
		 */
		private String readLicenseData(Path path, int process)
			{
			// read bytes and readable info
			String status = readFileBytes(path, true);
			if (status == null)
				{
				status = readInfo(path, Server.this.licenseType, path, process);
				}
			return status;
			}

		public String updateFile(List<String> activeProfiles) throws NetworkException
			{
			String fileName = isLicenseTypeStarter() ? "lansalor-starter.license" : "lansalor.license";
			Path downloadedLicenseFile = Server.this.licenseDir.resolve(fileName);
			Path defaultLicenseFile = Server.this.licenseDir.resolve("lansalor.license");

			String status = writeFile(defaultLicenseFile, Server.this.licenseType, 4, downloadedLicenseFile, null);
			if (status != null)
				{
				return status;
				}

			// validate the new file's properties (e.g. license type) against the current values
			int currentLicenseType = Server.this.licenseType;
			status = readFileInfo(downloadedLicenseFile, Server.this.licenseType, defaultLicenseFile, 1);
			// Selecting a profile is needed only when this read moved a type-1 license to full.
			if ((status == null) && isLicenseTypeFull() && (currentLicenseType == 1))
				{
				status = selectProfile(getActiveProfile(), activeProfiles);
				}
			if (status != null)
				{
				return status;
				}

			// the new license file is valid so overwrite the old file
			fileName = isLicenseTypeStarter() ? "lansalor-starter.license" : "lansalor.license";
			Path licenseFile = Server.this.licenseDir.resolve(fileName);
			return writeAllFileBytes(licenseFile);
			}

		private String readInfo(Path path, int activeLicType, Path filePath, int process)
			{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.readerData);
			DataInputStream data = new DataInputStream(byteArrayInputStream);

			// The 0 and -1 initial values mean "item not present" for the checks after the loop,
			// so an item stored as zero counts as missing.
			String  licenseUDN   = null;
			int     keyHash      = 0;
			int    licenseType  = 0;
			long    linkUKey     = 0L;
			int     expiry       = 0;
			int     endUpdates   = 0;
			int     enabled      = -1;
			byte[]  macAddr1     = null;
			byte[]  serialNo     = null;
			UUID    diskUUID1    = null;
			UUID    diskUUID2    = null;
			byte[]  machineID    = null;
			byte[]  fileTime1    = null;
			byte[]  fileTime2    = null;
			int    licTime      = 0;
			int     activChange  = -1;
			int     activTotal   = -1;
			int     activUsed    = -1;
			byte[]  ipAddr       = null;
			byte[]  lastIPAddr   = null;
			long    uKey         = 0L;
			long    groupUKey    = 0L;

			// read and check the license file data
			int offset = 0;
			try
				{
				// check file type byte
				final int fileType = data.readUnsignedByte();
				offset++;
				if (fileType != 1)
					{
					return "Unexpected license file type: " + fileType;
					}

				// loop reading data items until the decrypted data has been completely consumed
				while (offset < this.readerData.length)
					{
					// get field id (one byte)
					final int id = data.readUnsignedByte();
					offset++;

					if (1 == id)
						{
						// license UDN; 16 bytes
						final long msb = data.readLong();
						final long lsb = data.readLong();
						licenseUDN = new UUID(msb, lsb).toString();
						this.properties.put("licenseUDN", new PropertyValue(licenseUDN));
						offset = offset + 16;
						}
					else if (2 == id)
						{
						// file key hash; 4 bytes
						keyHash = data.readInt();
						this.properties.put("fileKeyHash", new PropertyValue(keyHash));
						offset = offset + 4;
						}
					else if (3 == id)
						{
						// license type; 1 byte
						licenseType = data.readUnsignedByte();
						this.properties.put("licenseTypeCode", new PropertyValue(licenseType));
						offset++;
						}
					else if (7 == id)
						{
						// ukey or link ukey; 8 bytes
						if (this.fileFormat == 1)
							{
							uKey = data.readLong();
							this.properties.put("ukey", new PropertyValue(uKey));
							}
						else
							{
							linkUKey = data.readLong();
							this.properties.put("linkUkey", new PropertyValue(linkUKey));
							}
						offset = offset + 8;
						}
					else if (9 == id)
						{
						// expiry; 4 bytes
						expiry = data.readInt();
						this.properties.put("expiry", new PropertyValue(expiry));
						offset = offset + 4;
						}
					else if (11 == id)
						{
						// end of updates; 4 bytes
						endUpdates = data.readInt();
						this.properties.put("endUpdates", new PropertyValue(endUpdates));
						offset = offset + 4;
						}
					else if (12 == id)
						{
						// enabled; 1 byte
						enabled = data.readUnsignedByte();
						this.properties.put("enabled", new PropertyValue(enabled));
						offset++;
						}
					else if (21 == id)
						{
						// MAC address; N bytes
						final int len = data.readUnsignedByte();
						offset++;
						macAddr1 = new byte[len];
						data.readFully(macAddr1);
						this.properties.put("macaddr1", new PropertyValue(macAddr1));
						offset = offset + len;
						}
					else if (23 == id)
						{
						// serial number; N bytes
						final int len = data.readUnsignedByte();
						offset++;
						serialNo = new byte[len];
						data.readFully(serialNo);
						this.properties.put("serialNo", new PropertyValue(serialNo));
						offset = offset + len;
						}
					else if (24 == id)
						{
						// disk UUID 1; 16 bytes
						final long msb = data.readLong();
						final long lsb = data.readLong();
						diskUUID1 = new UUID(msb, lsb);
						this.properties.put("diskuuid1", new PropertyValue(diskUUID1.toString()));
						offset = offset + 16;
						}
					else if (25 == id)
						{
						// disk UUID 2; 16 bytes
						final long msb = data.readLong();
						final long lsb = data.readLong();
						diskUUID2 = new UUID(msb, lsb);
						this.properties.put("diskuuid2", new PropertyValue(diskUUID2.toString()));
						offset = offset + 16;
						}
					else if (28 == id)
						{
						// machine ID; 16 bytes
						machineID = new byte[16];
						data.readFully(machineID);
						this.properties.put("machineID", new PropertyValue(machineID));
						offset = offset + 16;
						}
					else if (29 == id)
						{
						// file time 1; 6 bytes
						fileTime1 = new byte[6];
						data.readFully(fileTime1);
						this.properties.put("fileTime1", new PropertyValue(fileTime1));
						offset = offset + 6;
						}
					else if (30 == id)
						{
						// file time 2; 6 bytes
						fileTime2 = new byte[6];
						data.readFully(fileTime2);
						this.properties.put("fileTime2", new PropertyValue(fileTime2));
						offset = offset + 6;
						}
					else if (31 == id)
						{
						// license time; 4 bytes
						licTime = data.readInt();
						this.properties.put("licenseTime", new PropertyValue(licTime));
						offset = offset + 4;
						}
					else if (32 == id)
						{
						// activation change; 1 byte
						activChange = data.readUnsignedByte();
						this.properties.put("activationChange", new PropertyValue(activChange));
						offset++;
						}
					else if (33 == id)
						{
						// activations total; 1 byte
						activTotal = data.readUnsignedByte();
						this.properties.put("activationsTotal", new PropertyValue(activTotal));
						offset++;
						}
					else if (34 == id)
						{
						// activations used; 1 byte
						activUsed = data.readUnsignedByte();
						this.properties.put("activationsUsed", new PropertyValue(activUsed));
						offset++;
						}
					else if (35 == id)
						{
						// IP address; n bytes
						final int len = data.readUnsignedByte();
						offset++;
						ipAddr = new byte[len];
						data.readFully(ipAddr);
						this.properties.put("ipAddr", new PropertyValue(ipAddr));
						offset = offset + len;
						}
					else if (163 == id)
						{
						// last IP address; n bytes
						final int len = data.readUnsignedByte();
						offset++;
						lastIPAddr = new byte[len];
						data.readFully(lastIPAddr);
						this.properties.put("lastIPAddr", new PropertyValue(lastIPAddr));
						offset = offset + len;
						}
					else if (36 == id)
						{
						// ukey; 8 bytes
						uKey = data.readLong();
						this.properties.put("ukey", new PropertyValue(uKey));
						offset = offset + 8;
						}
					else if (38 == id)
						{
						// group ukey; 8 bytes
						groupUKey = data.readLong();
						this.properties.put("groupUkey", new PropertyValue(groupUKey));
						offset = offset + 8;
						}
					else
						{
						// unknown item IDs are rejected
						return "Unexpected license item ID " + id + " at offset " + offset;
						}
					}
				}
			catch (IOException ex)
				{
				return "Error reading data from license buffer at offset " + offset + ": " + ex;
				}

			// check that all fields have non-null values if required
			if (process == 3)
				{
				// only the data items are needed
				return null;
				}
			if (licenseUDN == null)
				{
				return "Missing license item ID: 1";
				}
			if (keyHash == 0)
				{
				return "Missing license item ID: 2";
				}
			if (licenseType == 0)
				{
				return "Missing license item ID: 3";
				}
			if ((licenseType == 3) && (uKey == 0L))
				{
				return "Missing license item ID: " + ((this.fileFormat == 1) ? 7 : 36);
				}
			if ((licenseType == 2) && (expiry == 0))
				{
				return "Missing license item ID: 9";
				}
			if (((licenseType == 2) || (licenseType == 3)) && (endUpdates == 0))
				{
				return "Missing license item ID: 11";
				}
			if ((licenseType == 3) && (enabled == -1))
				{
				return "Missing license item ID: 12";
				}
			// A missing enabled item counts as enabled for types 1 and 2. Type 3 must carry it,
			// which is checked just above.
			if (((licenseType == 2) || (licenseType == 1)) && (enabled == -1))
				{
				// enabled property is optional for trial and starter licenses
				enabled = 1;
				}
			// These presence checks are cumulative: every platform flag that is set adds its
			// required items, unlike the first-match device check further down.
			if (isMelco)
				{
				if (macAddr1 == null)
					{
					return "Missing license item ID: 21";
					}
				}
			if (Server.isWindows)
				{
				if (diskUUID1 == null)
					{
					return "Missing license item ID: 24";
					}
				}
			if (Server.this.isSynology)
				{
				if (macAddr1 == null)
					{
					return "Missing license item ID: 21";
					}
				if (serialNo == null)
					{
					return "Missing license item ID: 23";
					}
				}
			if (Server.this.isQNAP)
				{
				if (macAddr1 == null)
					{
					return "Missing license item ID: 21";
					}
				if (serialNo == null)
					{
					return "Missing license item ID: 23";
					}
				}
			if (Server.this.isLinux)
				{
				if (macAddr1 == null)
					{
					return "Missing license item ID: 21";
					}
				}
			if (Server.isMacOSX)
				{
				if (serialNo == null)
					{
					return "Missing license item ID: 23";
					}
				}

			// Only process 2 requires the file's type to match the active type; the other modes
			// accept either type.
			if ((process == 2) && (licenseType != activLicType))
				{
				return "License type mismatch";
				}

			// checks for fatal errors in the license data
			if ((licenseType == 3) && (endUpdates != 0))
				{
				// check that the updates expiry date does not conflict with an installed package
				String expiryDate = (new SimpleDateFormat("yyyyMMdd")).format(new Date(endUpdates * 1000L));
				String pkd = Server.this.runtime.getProperty(null, "#pkd");
				if ((pkd != null) && (pkd.compareTo(expiryDate) > 0))
					{
					pkd = Server.this.runtime.getProperty(null, "#dpk");
					return (pkd != null) ? ("License expiry date conflicts with installed package " + pkd) : "License expiry date conflicts with an installed package";
					}
				}

			// process 5 skips the key hash check but still runs the device check.
			if (process != 5)
				{
				// check the keyHash contained in the file data against the key hash of the file
				try
					{
					// if the license type in the data matches the active license type then use the
					// given file, otherwise use the other file path
					Path file = (licenseType == activLicType) ? path : filePath;
					int licenseFileKeyHash = PathUtil.getFileKeyHash(file);
					Server.this.log.debug("getFileKeyHash: file=" + file + " licenseFileKeyHash=0x" + String.format("%08x", licenseFileKeyHash));
					if (keyHash != licenseFileKeyHash)
						{
						if (Server.isWindows)
							{
							return "License error 2a: " + keyHash + "/" + licenseFileKeyHash;
							}
						else
							{
							// check key has the value generated using the old code
							int legacyFileKeyHash = PathUtil.getFileKeyHashCode(file);
							Server.this.log.debug("getFileKeyHash: file=" + file + " legacyFileKeyHash=0x" + String.format("%08x", legacyFileKeyHash));
							if (keyHash != legacyFileKeyHash)
								{
								return "License error 2b: " + keyHash + "/" + licenseFileKeyHash + "/" + legacyFileKeyHash;
								}
							}
						}
					}
				catch (PathUtil.FileKeyException ex)
					{
					return ex.getMessage();
					}
				}

			// check that the license belongs to this device
			String deviceStatus;
			if (isMelco)
				{
				deviceStatus = checkMacAddr(macAddr1);
				}
			else if (isWindows)
				{
				deviceStatus = checkDiskUUID(diskUUID1, diskUUID2);
				}
			else if (Server.this.isSynology)
				{
				deviceStatus = checkSerialNo(serialNo);
				if (deviceStatus == null)
					{
					deviceStatus = checkMacAddr(macAddr1);
					}
				}
			else if (Server.this.isQNAP)
				{
				deviceStatus = checkSerialNo(serialNo);
				// serialNo is non-null here because the QNAP presence check above returned
				// otherwise. A serial mismatch is excused by a matching MAC address only when the
				// stored serial does not start with 'Q'.
				if ((deviceStatus != null) && (serialNo[0] != 'Q'))
					{
					// allow serial number to change if MAC address matches
					deviceStatus = (checkMacAddr(macAddr1) == null) ? null : deviceStatus;
					}
				}
			else if (Server.this.isASUSTOR)
				{
				deviceStatus = checkSerialNo(serialNo);
				}
			else if (Server.this.isReadyNAS)
				{
				deviceStatus = checkSerialNo(serialNo);
				}
			else if (Server.this.isLinux)
				{
				deviceStatus = checkLinux(serialNo, machineID, fileTime1, fileTime2, macAddr1, licTime);
				}
			else if (isMacOSX)
				{
				deviceStatus = checkSerialNo(serialNo);
				}
			else
				{
				deviceStatus = "Unexpected platform " + Server.this.platform;
				}
			if (deviceStatus != null)
				{
				return deviceStatus;
				}

			if (enabled != 1)
				{
				return "Your " + licenseTypeToString(licenseType) + " license is not activated for this device";
				}

			// license data is valid so update the fields in the server object
			if (process == 2)
				{
				// update the expiry times if they have changed
				if (Server.this.licenseExpiry != (1000L * expiry))
					{
					Server.this.log.debug("updating licenseExpiry " + Server.this.licenseExpiry + " from expiry " + expiry);
					Server.this.licenseExpiry = (1000L * expiry);
					}
				if (Server.this.updatesExpiry != (1000L * endUpdates))
					{
					Server.this.log.debug("updating updatesExpiry " + Server.this.updatesExpiry + " from endUpdates " + endUpdates);
					setUpdatesExpiry(1000L * endUpdates);
					// streamerExpiry follows updatesExpiry only for the types these checks accept.
					// Otherwise it keeps its old value.
					if (isLicenseTypeTrial() || isLicenseTypeFull())
						{
						Server.this.streamerExpiry = Server.this.updatesExpiry;
						}
					}
				}
			else if ((process == 1) || (process == 5))
				{
				if (licenseType == 2)
					{
					setLicenseType(licenseType);
					Server.this.licenseExpiry = (1000L * expiry);
					setUpdatesExpiry(1000L * endUpdates);
					Server.this.streamerExpiry = Server.this.updatesExpiry;
					}
				else if (licenseType == 3)
					{
					setLicenseType(licenseType);
					Server.this.licenseExpiry = (1000L * expiry);
					setUpdatesExpiry(1000L * endUpdates);
					Server.this.streamerExpiry = Server.this.updatesExpiry;
					}
				else if (licenseType == 1)
					{
					setLicenseType(licenseType);
					setUpdatesExpiry(1000L * endUpdates);
					Server.this.streamerExpiry = 0L;
					}
				else
					{
					return "License error 5: " + licenseType;
					}
				}

			return null;
			}

		private String checkMacAddr(byte[] expected)
			{
			// getMacAddr writes the address into this buffer and its position gives the length, so
			// a 6-byte MAC gives a 6-byte array to compare. A null expected value never matches
			// and gives error 6.
			byte[] actualBytes = new byte[8];
			ByteBuffer actualUUID = ByteBuffer.wrap(actualBytes);

			// get the MAC address of this device and compare it with the license file data
			String status = getMacAddr(actualUUID, null);
			if (status == null)
				{
				byte[] bytes = Arrays.copyOf(actualBytes, actualUUID.position());
				if (!Arrays.equals(bytes, expected))
					{
					return "License error 6: " + bytesToHex(bytes) + " " + bytesToHex(expected);
					}
				}
			else
				{
				return "License error 7: " + status;
				}
			return null;
			}

		/**
		 * Passes if expected equals any entry in the list, with each entry trimmed to its buffer
		 * position.
		 */
		private String checkMacAddrList(byte[] expected)
			{
			// check if the MAC address in the expected byte array is in the list of MAC addresses
			ArrayList<ByteBuffer> array = new ArrayList<>();
			String status = getMacAddrList(array);
			if (status == null)
				{
				boolean match = false;
				for (int i=0; i<array.size(); i++)
					{
					ByteBuffer buffer = array.get(i);
					byte[] bytes = Arrays.copyOf(buffer.array(), buffer.position());
					if (Arrays.equals(bytes, expected))
						{
						match = true;
						break;
						}
					}
				if (!match)
					{
					return "License error 6a: " + bytesToHex(expected);
					}
				}
			else
				{
				return "License error 7a: " + status;
				}

			return null;
			}

		/**
		 * A local serial needs an equal stored serial (8a or 8c), and a stored serial needs a
		 * local one (8b). It passes when both are null or when the bytes match as UTF-8.
		 */
		private String checkSerialNo(byte[] expected)
			{
			String serialNo = getSerialNo();
			if (serialNo != null)
				{
				// check that the appliance serial number in the license file matches the local serial number
				if (expected == null)
					{
					return "License error 8a";
					}
				else if (!Arrays.equals(serialNo.getBytes(UTF8_CHARSET), expected))
					{
					return "License error 8c: " + serialNo + " " + new String(expected, UTF8_CHARSET);
					}
				}
			else if (expected != null)
				{
				return "License error 8b";
				}

			return null;
			}

		}
	}

package com.lansalor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActions;
import org.midaza.lib.WaitLatch;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {

	public static class CreatePathException extends Exception {
		public CreatePathException(RuntimeException rt) { super(rt); }
	}

	private interface CacheItem extends ContainedItem {
		int getCacheLocation();
		ContainedItem createAlias(String path);
		String getItemPath();
		String getItemAbsolutePath();
	}

	private static final String[] MIME_TYPE_ALIAS_TYPES = new String[] { "dff", "dsf" };
	
	private Log log;
	private Context context;

	private int recentlyPlayedIndex;
	
	private int AUDIOCHANNELS_TAG;
	private int AUDIODATA_TAG;
	private int AUDIODURATION_TAG;
	private int AUDIOFORMAT_TAG;
	private int AUDIOQUALITY_TAG;

	private ArrayList<String> indexTagCustomNames;
	private CacheItems[] allCacheItems;
	private Map<String,Path> contextDirs;
	private volatile boolean showExtras;
	private Path etcDirPath;
	private int resourceInfo;
	private int listViewAlbums;
	private Component streamer;
	
	private String httpPort;
	private WaitLatch serverWatchWait;
	private WaitLatch contentDirWait;
	private boolean isMelcoEX;
	private String serverFlowFactor;
	private Map<String,String> mimeTypeAliasMap = new HashMap<String,String>();
	
	private String displayLangPlatform;
	private String displayLangSystem;
	private String displayLangServer;
	private String displayLang;
	private RuntimeActions runtime;
	
	private int licenseType;
	private long updatesExpiry;

	private boolean folderIndexArtwork;
	private boolean autoIndexArtwork;
	private String artworkFolder;
	private String artworkFolderPath;
	
	private int recentAddedItems;
	private int recentAddedDates;
	private int recentPlayedItems;
	private int recentPlayedFiles;
	private boolean showAllDiscs;
	private long matchLimit;
	private LastItemsMap lastAddedItems;
	private Lock lastAddedWriteLock;
	private LastItemsMap lastPlayedItems;
	private Object lastPlayedItemsLock = new Object();
	private boolean lastPlayedItemsEnabled;
	private Lock lastPlayedWriteLock;

	public void updateProperty(String prop, String value) {
		if ("showExtras".equals(prop)) {
			// Any value other than "false" (in any case) enables showExtras, including an empty
			// value.
			boolean newValue = !"false".equalsIgnoreCase(value);
			if (newValue != showExtras) {
				showExtras = newValue;
				log.warning("Setting showExtras to " + (showExtras ? "enabled" : "disabled"));
				// The container cache is cleared before the update ID is raised, so a client that
				// re-browses on the new ID gets rebuilt containers.
				clearContainerCache();
				long systemUpdateID = incrementSystemUpdateID();
				log.debug("updated showExtras property, systemUpdateID=" + systemUpdateID);
			}
			return;
		}
		if ("listViewAlbums".equals(prop)) {
			// An empty value removes the setting and sets it to 0. An unparseable number is also
			// treated as 0.
			if ("".equals(value)) {
				if (listViewAlbums != 0) {
					log.warning("Removing listViewAlbums setting");
					updateListViewAlbums(0);
				}
				return;
			}
			int newValue = 0;
			try {
				newValue = Integer.parseInt(value);
			} catch (NumberFormatException ex) {}
			if (newValue != listViewAlbums) {
				log.warning("Setting listViewAlbums to " + newValue);
				updateListViewAlbums(newValue);
			}
			return;
		}

		if ("serverOptions".equals(prop)) {
			// Every alias type starts as null. A type that serverOptions no longer names is then
			// removed in the loop below rather than kept.
			Map<String,String> newMimeTypes = new HashMap<String,String>();
			for (int ii=0; ii<MIME_TYPE_ALIAS_TYPES.length; ii++)
				newMimeTypes.put(MIME_TYPE_ALIAS_TYPES[ii], null);
			Map<String,String> map = parseServerOptions(value);
			Iterator<Map.Entry<String,String>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String,String> entry = iterator.next();
				String name = entry.getKey();
				if ("resourceinfo".equals(name)) {
					int resourceInfo = 0;
					try {
						resourceInfo = Integer.parseInt(entry.getValue());
					} catch (NumberFormatException nfe) {}
					if (resourceInfo != this.resourceInfo) {
						log.warning("Setting resourceInfo to " + resourceInfo);
						this.resourceInfo = resourceInfo;
					}
					continue;
				}
				if ("flowcontrol".equals(name)) {
					String flowControl = map.get("flowcontrol").toLowerCase();
					String flowFactor = parseFlowFactor(flowControl);
					if (!flowFactor.equals(serverFlowFactor)) {
						log.warning("Setting flowControl to " + flowControl);
						setFlowFactor(flowFactor);
					}
					continue;
				}
				if (name.startsWith("mimetype.")) {
					String typeName = name.substring(9);
					String value2 = entry.getValue();
					if (!value2.equals(newMimeTypes.get(typeName))) {
						log.warning("Setting mimeType." + typeName + " to " + value2);
						newMimeTypes.put(typeName, value2);
					}
					continue;
				}
				if ("language".equals(name)) {
					String value2 = entry.getValue();
					if (!value2.equals(displayLang)) {
						// The display language is recorded as the server's own choice only when
						// setLanguage returns null.
						if (setLanguage(value2) == null) {
							displayLangServer = displayLang;
							if (indexTagCustomNames != null)
								updateIndexTagDisplayNames();
						}
					}
					continue;
				}
				if ("indexartwork".equals(name)) {
					String value2 = entry.getValue().toLowerCase();
					boolean folderIndexArtwork2 = false;
					boolean autoIndexArtwork2 = false;
					// Only auto, folder, all and none are recognised. Any other value clears both
					// flags, the same as none.
					if ("auto".equals(value2))
						autoIndexArtwork2 = true;
					else if ("folder".equals(value2))
						folderIndexArtwork2 = true;
					else if ("all".equals(value2)) {
						autoIndexArtwork2 = true;
						folderIndexArtwork2 = true;
					}
					else if ("none".equals(value2)) {
					}

					if (folderIndexArtwork2 != folderIndexArtwork || autoIndexArtwork2 != autoIndexArtwork) {
						log.warning("Setting indexArtwork to " + value2);
						folderIndexArtwork = folderIndexArtwork2;
						autoIndexArtwork = autoIndexArtwork2;
						setIndexArtLastUpdate();
					}
					continue;
				}
				if ("artworkfolder".equals(name)) {
					String value2 = entry.getValue();
					if (!value2.equals(artworkFolder)) {
						log.warning("Setting artwork folder to " + value2);
						artworkFolder = value2;
					}
					continue;
				}
				if ("showalldiscs".equals(name)) {
					boolean showAllDiscs2 = "true".equals(entry.getValue().toLowerCase());
					if (showAllDiscs2 != showAllDiscs) {
						log.warning("Setting showAllDiscs to " + showAllDiscs2);
						showAllDiscs = showAllDiscs2;
					}
					continue;
				}
				if ("recentadded".equals(name)) {
					int recentAddedItems2 = 0;
					try {
						recentAddedItems2 = Integer.parseInt(entry.getValue());
					} catch (NumberFormatException nfe) {}
					if (recentAddedItems2 != recentAddedItems) {
						log.warning("Setting recentAdded to " + recentAddedItems2);
						recentAddedItems = recentAddedItems2;
						// The added-dates limit always follows the added-items limit.
						recentAddedDates = recentAddedItems2;
						if (lastAddedItems != null) {
							// The list limit is changed under the write lock, and only once the
							// list exists.
							lastAddedWriteLock.lock();
							try {
								lastAddedItems.setMaxItems(recentAddedItems);
							} finally {
								lastAddedWriteLock.unlock();
							}
						}
					}
					continue;
				}
				if ("recentplayed".equals(name)) {
					int recentPlayedItems2 = 0;
					try {
						recentPlayedItems2 = Integer.parseInt(entry.getValue());
					} catch (NumberFormatException nfe) {}
					if (recentPlayedItems2 != recentPlayedItems) {
						log.warning("Setting recentPlayed to " + recentPlayedItems2);
						recentPlayedItems = recentPlayedItems2;
						// The file count is kept 20 above the item count, so 300 items allow 320
						// files.
						recentPlayedFiles = recentPlayedItems + 20;
						if (lastPlayedItems != null) {
							lastPlayedWriteLock.lock();
							try {
								lastPlayedItems.setMaxItems(recentPlayedItems);
							} finally {
								lastPlayedWriteLock.unlock();
							}
						}
					}
					continue;
				}
				if ("matchlimit".equals(name)) {
					long matchLimit2 = 0L;
					try {
						matchLimit2 = Long.parseLong(entry.getValue());
					} catch (NumberFormatException nfe) {}
					if (matchLimit2 != matchLimit) {
						log.warning("Setting matchLimit to " + matchLimit2);
						matchLimit = matchLimit2;
					}
					continue;
				}
				log.warning("Ignoring unexpected option name '" + entry.getKey() + "' in 'serverOptions' property");
			}
			// After the loop, each option missing from serverOptions reverts to its default. An
			// empty option string therefore resets everything.
			if (!map.containsKey("resourceinfo") && resourceInfo > 0) {
				log.warning("Removing resourceInfo setting");
				resourceInfo = 0;
			}
			if (!map.containsKey("flowcontrol") && serverFlowFactor != null) {
				log.warning("Removing flowControl setting");
				setFlowFactor(null);
			}

			iterator = newMimeTypes.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String,String> entry = iterator.next();
				String type = entry.getKey();
				String newMimeType = entry.getValue();
				// Each alias entry is read and changed under the map's own lock.
				synchronized(mimeTypeAliasMap) {
					String mimeType2 = mimeTypeAliasMap.get(type);
					if (newMimeType != null) {
						if (!newMimeType.equals(mimeType2)) {
							log.warning("Setting mimeType." + type + " to " + newMimeType);
							mimeTypeAliasMap.put(type, newMimeType);
						}
					} else {
						if (mimeType2 != null) {
							log.debug("removing mimeType." + type + " setting");
							mimeTypeAliasMap.remove(type);
						}
					}
				}
			}

			if (!map.containsKey("language") && displayLang != null) {
				if (displayLangServer != null) {
					log.warning("Removing custom language setting");
					displayLangServer = null;
				}
				// The fallback language is the system language, or the platform language when none
				// is set.
				String language = displayLangSystem != null ? displayLangSystem : displayLangPlatform;
				if (!displayLang.equals(language)) {
					setLanguage(language);
					if (indexTagCustomNames != null)
						updateIndexTagDisplayNames();
				}
			}
			if (!map.containsKey("indexartwork") && (autoIndexArtwork || folderIndexArtwork)) {
				folderIndexArtwork = false;
				autoIndexArtwork = false;
				log.warning("Removing indexArtwork setting");
			}
			if (!map.containsKey("artworkfolder") && !"indexArtwork".equals(artworkFolder)) {
				artworkFolder = "indexArtwork";
				log.warning("Removing artworkFolder setting");
				setIndexArtLastUpdate();
			}
			// Rebuilt on every serverOptions update, lowercased and with a trailing slash, so
			// "indexArtwork" becomes "indexartwork/".
			artworkFolderPath = artworkFolder.toLowerCase() + "/";
			if (!map.containsKey("showalldiscs") && showAllDiscs) {
				log.warning("Removing showAllDiscs setting");
				showAllDiscs = false;
			}
			if (!map.containsKey("recentadded") && recentAddedItems != 300) {
				log.warning("Removing recentAdded setting");
				recentAddedItems = 300;
				recentAddedDates = 300;
				if (lastAddedItems != null) {
					lastAddedWriteLock.lock();
					try {
						lastAddedItems.setMaxItems(recentAddedItems);
					} finally {
						lastAddedWriteLock.unlock();
					}
				}
			}
			if (!map.containsKey("recentplayed") && recentPlayedItems != 300) {
				log.warning("Removing recentPlayed setting");
				recentPlayedItems = 300;
				recentPlayedFiles = recentPlayedItems + 20;
				if (lastPlayedItems != null) {
					lastPlayedWriteLock.lock();
					try {
						lastPlayedItems.setMaxItems(recentPlayedItems);
					} finally {
						lastPlayedWriteLock.unlock();
					}
				}
			}
			if (!map.containsKey("matchlimit") && matchLimit > 0L) {
				log.warning("Removing matchLimit setting");
				matchLimit = 0L;
			}

			return;
		}

		if ("serverWatchStarted".equals(prop)) {
			// Only the exact value "true" releases the waiter.
			if ("true".equals(value) && serverWatchWait != null)
				serverWatchWait.signal();
			return;
		}

		if ("contentDir".equals(prop)) {
			log.debug("updateProperty: contentDir");
			if (contentDirWait != null) {
				log.debug("updateProperty: signalling contentDirWait");
				contentDirWait.signal();
			}
			return;
		}
	}

	public void propertyUpdate(String prop, Component ref) {
		// Only a transcode change from the streamer this server holds invalidates the cache.
		if ("transcode".equals(prop) && ref == streamer) {
			clearContainerCache();
			long systemUpdateID = incrementSystemUpdateID();
			log.debug("updated streamer transcode property, systemUpdateID=" + systemUpdateID);
		}
	}

	/**
	 * Compares dot-separated numeric segments from left to right, and an empty segment counts as
	 * 0. The sign of the result gives the order, and the value is the difference of the first
	 * unequal segments, so "1.10" vs "1.9" gives 1. When all shared segments are equal, the string
	 * with more segments is greater, so "1" < "1.0".
	 */
	public int compareVersion(String str1, String str2) {
		int ii1 = 0;
		int ii2 = 0;
		while (true) {
			int id1 = str1.indexOf('.', ii1);
			if (id1 == -1)
				id1 = str1.length();
			int id2 = str2.indexOf('.', ii2);
			if (id2 == -1)
				id2 = str2.length();
			String s1 = str1.substring(ii1, id1);
			String s2 = str2.substring(ii2, id2);
			int num1 = 0;
			int num2 = 0;
			try {
				if (!"".equals(s1))
					num1 = Integer.parseInt(s1);
				if (!"".equals(s2))
					num2 = Integer.parseInt(s2);
			} catch (NumberFormatException ex) {
				log.error("Version comparison failure for " + str1 + " and " + str2);
			}
			if (num1 != num2)
				return num1 - num2;
			if (id1 == str1.length()) {
				if (id2 == str2.length())
					return 0;
				return -1;
			}
			if (id2 == str2.length())
				return 1;
			ii1 = id1 + 1;
			ii2 = id2 + 1;
		}
	}

	public void addFilePlayed(String path) {
		// An index of -1 turns played-file tracking off.
		if (recentlyPlayedIndex == -1)
			return;

		// The first path segment names the content directory, so "Music/a/b.flac" gives directory
		// "Music" and relative path "a/b.flac". A path with no slash is rejected.
		int slash = path.indexOf('/');
		String contextDirName = slash != -1 ? path.substring(0, slash) : path;
		log.debug("addFilePlayed: contextDirName=" + contextDirName);
		Path contextDir = slash != -1 ? contextDirs.get(contextDirName) : null;
		if (contextDir == null) {
			log.warning("Content directory not found for path '" + path + "'");
			return;
		}
		String relPath = path.substring(slash+1);
		log.debug("addFilePlayed: relativePath=" + relPath);
		String absPath = PathUtil.toString(contextDir.resolve(relPath));
		
		CacheItem item = null;
		// The cache lookup runs under lastPlayedItemsLock, but addLastPlayedItem runs outside it.
		// The item passed on is null when tracking is disabled or the location is unknown.
		synchronized(lastPlayedItemsLock) {
			if (lastPlayedItemsEnabled) {
				Path exPath;
				try {
					exPath = createPath(path);
				} catch (CreatePathException ex) {
					log.warning("Path error adding last played item " + path);
					return;
				}
				int itemLocation = getItemCacheLocation(exPath);
				String errMsg = getCacheLocationError(itemLocation);
				if (errMsg != null) {
					log.warning("Unable to add last played item " + path + ": " + errMsg);
					return;
				}
				// The top three bits of itemLocation select the CacheItems array. The unsigned
				// shift keeps the index in 0..7 even when the high bit is set, so 0xA0000010 >>>
				// 29 gives 5.
				int index = itemLocation >>> 29;
				item = allCacheItems[index].locate(itemLocation);
				if (item == null)
					log.error("LansaLor internal error: unknown itemLocation 0x" + String.format("%08X", itemLocation) + " for " + path);
			}
		}

		addLastPlayedItem(item, absPath);
	}

	public String getActiveProfile() {
		String activeProfile = context.getProperty("activeProfile", this);
		if (activeProfile == null)
			activeProfile = "default";
		return activeProfile;
	}

	public String getActiveProfileString() {
		String activeProfile = getActiveProfile();
		// A '*' is added when a matching .profile file exists in the etc directory. This check
		// only happens for non-starter licenses or when isMelcoEX is set.
		if (!isLicenseTypeStarter() || isMelcoEX) {
			if (etcDirPath != null && Files.isRegularFile(etcDirPath.resolve(activeProfile + ".profile")))
				return activeProfile + '*';
		}
		return activeProfile;
	}

	public String getLicenseTypeString() {
		return licenseTypeToString(licenseType);
	}

	/**
	 * Codes 1, 2 and 3 map to starter, trial and full. Any other code is "unknown".
	 * getLicenseTypeFromString is the inverse and returns 0 for unknown names.
	 */
	private String licenseTypeToString(int licenseType) {
		if (licenseType == 1)
			return "starter";
		if (licenseType == 2)
			return "trial";
		if (licenseType == 3)
			return "full";
		return "unknown";
	}

	private int getLicenseTypeFromString(String licenseType) {
		if ("starter".equals(licenseType))
			return 1;
		if ("trial".equals(licenseType))
			return 2;
		if ("full".equals(licenseType))
			return 3;
		return 0;
	}

	private void setLicenseType(int licenseType) {
		this.licenseType = licenseType;
		String ltc = "";
		if (licenseType == 1)
			ltc = "1";
		else if (licenseType == 2)
			ltc = "2";
		else if (licenseType == 3)
			ltc = "3";
		else
			ltc = "0";
		// The runtime property gets the numeric code, while the saved property gets the name.
		runtime.setProperty(null, "#ltc", ltc);
		runtime.saveProperty(null, "licenseType", getLicenseTypeString());
		if (log.isDebug())
			log.debug("license type is " + getLicenseTypeString());
	}

	/**
	 * Expiry values 0 and 1 are special codes. Any other value is epoch milliseconds, formatted as
	 * yyyyMMdd in the default time zone. A code of 0 is saved as an empty value.
	 */
	private void setUpdatesExpiry(long expiry) {
		String ltc = "";
		if (expiry == 0)
			ltc = "0";
		else if (expiry == 1)
			ltc = "1";
		else {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			ltc = fmt.format(new Date(expiry));
		}
		updatesExpiry = expiry;
		runtime.setProperty(null, "#udx", ltc);
		runtime.saveProperty(null, "updatesExpiry", "0".equals(ltc) ? "" : ltc);
		log.debug("updates expiry is '" + ltc + "'");
	}

	/**
	 * Moves the current target aside to tmpPath before replacing it. If the replacement fails and
	 * the target is gone, the original is moved back. On success, the old file stays at tmpPath
	 * until the next call deletes it.
	 */
	private String deleteAndRename(Path sourcePath, Path targetPath, Path tmpPath) {
		if (Files.isRegularFile(targetPath)) {
			if (Files.isRegularFile(tmpPath)) {
				// attempt to delete tmp file
				log.debug("Deleting file " + tmpPath.getFileName());
				try {
					Files.delete(tmpPath);
				} catch (IOException ex) {
					return "Error deleting file " + tmpPath.getFileName();
				}
			}
			log.debug("Renaming " + targetPath.getFileName() + " to " + tmpPath.getFileName());
			try {
				Files.move(targetPath, tmpPath);
			} catch (IOException ex) {
				return "Error renaming file " + targetPath.getFileName() + " to " + tmpPath.getFileName();
			}
		}
		String error = deleteAndRename(sourcePath, targetPath);
		if (error != null) {
			if (!Files.isRegularFile(targetPath) && Files.isRegularFile(tmpPath)) {
				// attempt to restore original file
				try {
					Files.move(tmpPath, targetPath);
				} catch (IOException ex) {
					error += ": restore failed";
				}
			}
		}
		return error;
	}

	/**
	 * Returns null on success or an error message. The target is deleted before the move, so there
	 * is a window where neither file exists at targetPath.
	 */
	private String deleteAndRename(Path sourcePath, Path targetPath) {
		log.debug("deleteAndRename source=" + sourcePath.getFileName() + " target=" + targetPath.getFileName());
		if (Files.isRegularFile(targetPath)) {
			// attempt to delete target file
			log.debug("Deleting file " + targetPath.getFileName());
			try {
				Files.delete(targetPath);
			} catch (IOException ex) {
				return "Error deleting file " + targetPath;
			}
		}
		log.debug("Renaming " + sourcePath.getFileName() + " to " + targetPath.getFileName());
		try {
			Files.move(sourcePath, targetPath);
		} catch (IOException ex) {
			return "Error renaming file " + sourcePath + " to " + targetPath;
		}
		log.debug("Renamed " + sourcePath.getFileName() + " to " + targetPath.getFileName());
		return null;
	}

	/**
	 * items must hold at least one element, because items[0] is read unconditionally. The names
	 * are joined with commas and no spaces.
	 */
	private static String getNameList(String[] items) {
		StringBuilder sb = new StringBuilder(items[0]);
		for (int ii=1; ii<items.length; ii++) {
			sb.append(',');
			sb.append(items[ii]);
		}
		return sb.toString();
	}

	private void readHTTPPort(RuntimeActions runtime) {
		// A missing port is stored as an empty string, so httpPort is never null after this.
		httpPort = runtime.getProperty("http", "port");
		if (httpPort == null)
			httpPort = "";
	}

	private boolean isSpecialTag(int fieldid) {
		return fieldid == AUDIOCHANNELS_TAG
			|| fieldid == AUDIODATA_TAG
			|| fieldid == AUDIODURATION_TAG
			|| fieldid == AUDIOFORMAT_TAG
			|| fieldid == AUDIOQUALITY_TAG;
	}
}

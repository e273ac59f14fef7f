/*
 * Implements a server component run by a host Context that publishes content directory and
 * connection manager providers on a device and keeps media indexes in memory, backed by cache
 * files for each content directory. Host property hooks validate settings in checkProperty before
 * updateProperty applies them. A change to showExtras, or to the streamer's transcode property,
 * raises a 32-bit system update ID under updateIDLock, clears the container cache and saves the
 * new ID. stop tears things down in a fixed order: it releases the config file lock, disposes the
 * providers, the device and the HTTP service, closes the cache files, then drops the index
 * references and stops the streamer. Helpers resolve the host name, compare dotted version strings
 * and parse tag option lists.
 */
package com.lansalor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActions;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.OhNetActions;
import org.solnonix.net.device.DvDevice;

public class Server implements Component, PropertyCallback, PropertyListener {
	/**
	 * Marker values that parseTagOptions passes for '+tag.option' (or a bare entry) and for
	 * '-tag.option'; new String makes each one an object separate from the interned literal.
	 */
	private static final String	OPTION_ENABLE = new String("+");
	private static final String	OPTION_DISABLE = new String("-");

	/**
	 * Pseudo tag indexes that parseTagOptions substitutes when the tag name is all, folder or
	 * items, with or without brackets, and no file tag has that name.
	 */
	private int	ALL_TAGS;
	private int	FOLDER_OPTION;
	private int	ITEMS_OPTION;

	private Log		log;
	private Context			context;
	private OhNetActions	ohnet;
	private HTTPContext	http;
	private DvDevice		device;

	private ConnectionManagerProvider	cmProvider;
	private ContentDirectoryProvider	cdProvider;

	private ArrayList<String>	indexTagNames;
	private ArrayList<String>	indexTagDisplayNames;
	private ArrayList<String>	itemTagNames;
	private ArrayList<String>	fileTagNames;
	private ArrayList<Character> fileTagSort;

	private Map<String, Integer>	indexTagMap;
	private Map<String, Integer>	fileTagMap;

	private int[]		albumSortTags;
	private char[]		albumSortDirection;
	private int[]		folderSortTags;
	private char[]		folderSortDirection;
	private int[]		itemSortTags;
	private char[]		itemSortDirection;

	private CacheItems[]	allCacheItems;
	private ItemList		allItems, allNonAlbumItems;
	private AlbumList		allAlbums;
	private ArrayList<IdentityString>	allFolders;
	private Object		allFoldersLock;
	private ArrayList<Playlist>	allPlaylists;
	private ArrayList<ContainedItem>	allContainedItems;
	private FolderCharArray parentFolders, siblingFolders, childFolders;
	private FolderIntArray	folderCacheStart;
	private FolderArtLocations		folderArtLocations;
	private Map<String, Container<? extends Contained>>	containers;
	private Object		containersLock;
	private ArrayList<ContentsHiddenState>	contentsHidden;
	private Object						contentsHiddenLock;
	private TagContainer		rootContainer;
	private int			numContentDirs;
	private char[]		contentDirFolders;
	private String[] contextDirPrefix;
	private int[] minAlphaGroups;
	private Path[] cacheFiles;
	private RandomAccessFile[] cacheData;
	private Map<ContainedItem, Integer>	pictureLocations;
	/**
	 * Incremented only under updateIDLock. The int wraps and is widened with the mask 0xFFFFFFFF,
	 * so the saved value stays in 0..4294967295: after 2147483647 the next int is -2147483648,
	 * which is saved as 2147483648.
	 */
	private int		systemUpdateID;
	/**
	 * Written by updateProperty; volatile lets other threads see the latest value without taking a
	 * lock.
	 */
	private volatile boolean	showExtras;
	private Object		updateIDLock = new Object();
	private File		lockFile;
	private RandomAccessFile lockFileAccess;
	private FileLock fileLock;

	private int[]		artistRoles;
	private int[]		authorRoles;
	private TagValueFormat[]	displayFormats;
	private TagValueFormat[]	indexFormats;

	private int resourceInfo;
	private Component streamer;
	private String moduleVersion;
	private String ohnetPort;
	private String ohnetSubnet;
	private String httpPort;

	private boolean[] customTag;
	private TagValueRule[] tagValueRules;
	private String[] alphaGroupNames;
	private ServerWatchWait serverWatchWait;

	/**
	 * Unchecked, so checkStopping can throw it from any depth and unwind startup without declaring
	 * it.
	 */
	private static class StoppingException extends RuntimeException {
		public StoppingException(String message) {
			super(message);
		}
	}

	/**
	 * Wraps a RuntimeException from path creation; checkProperty catches it and treats the
	 * tagUpdate value as not a filename.
	 */
	public static class CreatePathException extends Exception {
		public CreatePathException(RuntimeException cause) {
			super(cause);
		}
	}

	/**
	 * isInterrupted only reads the thread's interrupt flag and does not clear it, so later checks
	 * still see it.
	 */
	private boolean isStopping() {
		return context.isStopping() || context.isShutdown() || Thread.currentThread().isInterrupted();
	}

	private void checkStopping() {
		if (isStopping() == true) {
			// The flag is set before the throw and is never reset here, so it stays true after the
			// exception has unwound.
			isStoppingException = true;
			throw new StoppingException("LansaLor: startup interrupted");
		}
	}

	private boolean isStoppingException;

	/**
	 * Clears the container cache, saves the ID as a local property with this object as callback,
	 * and publishes it through cdProvider only while that provider exists; stop sets it to null.
	 */
	private void saveSystemUpdateID(long systemUpdateID) {
		clearContainerCache();
		/* save system update ID */
		context.saveLocalProperty("systemUpdateID", Long.toString(systemUpdateID), this);
		if (cdProvider != null)
			cdProvider.setPropertySystemUpdateID(systemUpdateID);
	}

	private String getJavaProperty(String name) {
		String value = System.getProperty(name);
		// Callers get "" rather than null for an unset property.
		return value != null ? value : "";
	}

	/**
	 * Tries the hostname command first and reads only its first output line. If that yields
	 * nothing, it falls back to InetAddress.getLocalHost, skipping loopback addresses, and then to
	 * the text before the first colon of the UnknownHostException message. Returns null when every
	 * step fails.
	 */
	private String getHostName() {
		String hostName = null;
		try {
			/* a timeout thread destroys the "hostname" process if it hangs */
			final Process proc;
			Thread thread = null;
			BufferedReader reader = null;

			log.debug("running \"hostname\" command");
			proc = Runtime.getRuntime().exec("hostname");
			try {
				// Destroys the process after 5000 ms so a hung readLine returns; being interrupted
				// first makes it return without touching the process.
				thread = new Thread() {
					public void run() {
						log.debug("timeout thread sleeping for 5000 ms");
						try { Thread.sleep(5000); } catch (InterruptedException ex) { log.debug("timeout thread interrupted"); return; }
						log.debug("timeout thread destroying \"hostname\" process");
						proc.destroy();
					}
				};

				log.debug("creating stream reader");
				reader = new BufferedReader(
					new InputStreamReader(proc.getInputStream()));
				log.debug("starting timeout thread");
				thread.start();
				log.debug("reading comand output");
				String line = reader.readLine();
				// An empty first line counts as no result and leads to the fallback below.
				if (line != null && "".equals(line) == false) {
					hostName = line;
					log.debug("setting host name to " + hostName);
				}
			} finally {
				// Runs whether or not reading succeeded: it ends the timeout thread, destroys the
				// process even if it has already exited, and closes the reader, ignoring close
				// errors.
				if (thread != null) {
					log.debug("interrupting timeout thread");
					thread.interrupt();
				}
				log.debug("destroying \"hostname\" process");
				proc.destroy();
				if (reader != null) {
					log.debug("closing stream reader");
					try { reader.close(); } catch (IOException ignore) { }
				}
			}
		} catch (IOException ignore) { } /* no "hostname" command */

		if (hostName == null) {
			try {
				log.debug("calling getLocalHost");
				InetAddress addr = InetAddress.getLocalHost();

				// A loopback address would not identify this machine, so hostName stays null.
				if (addr.isLoopbackAddress() == false) {
					log.debug("calling getHostName");
					hostName = addr.getHostName();
					log.debug("setting host name to " + hostName);
				}
			} catch (UnknownHostException e) {
				log.debug("caught UnknownHostException");
				String message = e.getMessage();
				// For a message such as "myhost: Name or service not known" this yields "myhost";
				// with no colon, or a colon at position 0, the host name stays null.
				int colon = message.indexOf(':');
				if (colon > 0) {
					hostName = message.substring(0, colon);
					log.debug("setting host name to " + hostName);
				}
			}
		}

		return hostName;
	}

	/*
	 *	Component overrides
	 */

	public void stop() {
		log.debug("stopping LansaLor");

		// When the lock is held it releases the lock, closes the file and deletes it. If release
		// or close throws, the remaining steps are skipped and the error is logged. When the file
		// was opened but never locked, it is only closed.
		if (fileLock != null) {
			try {
				fileLock.release();
				fileLock = null;
				lockFileAccess.close();
				lockFileAccess = null;
				lockFile.delete();
				lockFile = null;
			} catch (IOException e) {
				log.errorEx("LansaLor: config file unlock error", e);
			}
		} else if (lockFileAccess != null) {
			try {
				lockFileAccess.close();
				lockFileAccess = null;
			} catch (IOException e) {
				log.errorEx("LansaLor: config file lock close error", e);
			}
		}

		// Providers are disposed before the device is destroyed and handed back to ohnet. Each
		// reference is nulled, so a second stop skips work already done.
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
			ohnet = null;
		}
		if (http != null) {
			log.debug("disposing http service");
			http.dispose();
			log.debug("http service disposed");
			http = null;
		}

		// Closes the first numContentDirs entries, which requires cacheData to be at least that
		// long; close failures are ignored so every other file still gets closed.
		if (cacheData != null) {
			for (int i = 0; i < numContentDirs; ++i) {
				if (cacheData[i] != null) {
					try {
						log.debug("closing cacheData[" + i + "]");
						cacheData[i].close();
						log.debug("cacheData[" + i + "] closed");
					} catch (IOException ignore) { }
				}
			}
		}

		// Dropping these references lets the indexes be garbage collected after stop.
		indexTagNames = null;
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
		containers = null;
		containersLock = null;
		contentsHidden = null;
		contentsHiddenLock = null;
		rootContainer = null;

		contentDirFolders = null;
		contextDirPrefix = null;
		minAlphaGroups = null;
		cacheFiles = null;
		pictureLocations = null;

		artistRoles = null;
		authorRoles = null;
		displayFormats = null;
		indexFormats = null;

		moduleVersion = null;

		customTag = null;
		tagValueRules = null;
		alphaGroupNames = null;

		// The streamer is stopped last, and its reference is kept.
		if (streamer != null)
			streamer.stop();

		log.debug("stopped LansaLor");
	}

	/*
	 *	PropertyCallback overrides
	 */

	public String refreshProperty(String name) {
		// Returns null for every property name.
		return null;
	}

	/**
	 * Returns "" when the value is acceptable, otherwise an error message. An empty value and any
	 * unlisted name are always accepted.
	 */
	public String checkProperty(String name, String value) {
		if ("".equals(value) == false) {
			if ("showExtras".equals(name)) {
				if ("true".equalsIgnoreCase(value) == false &&
					"false".equalsIgnoreCase(value) == false)
					return "Must be 'true' or 'false'";
			} else if ("mergeFolderAlbums".equals(name)) {
				if ("true".equalsIgnoreCase(value) == false &&
					"false".equalsIgnoreCase(value) == false) {
					return "Must be 'true' or 'false'";
				}
			} else if ("numericSort".equals(name)) {
				if ("true".equalsIgnoreCase(value) == false &&
					"false".equalsIgnoreCase(value) == false) {
					return "Must be 'true' or 'false'";
				}
			} else if ("resourceInfo".equals(name)) {
				// A value that cannot be parsed leaves info at 0 and is rejected: "0" and "abc"
				// fail, "5" passes.
				int info = 0;
				try {
					info = Integer.parseInt(value);
				} catch (NumberFormatException ignore) { }

				if (info <= 0)
					return "Must be a positive integer";
			} else if ("delayStart".equals(name)) {
				// Starting at -1 means unparsable text is rejected while "0" passes.
				int delay = -1;
				try {
					delay = Integer.parseInt(value);
				} catch (NumberFormatException ignore) { }

				if (delay < 0)
					return "Must be a positive integer";
			} else if ("contentDir".equals(name)) {
				/* check that value is a valid, non-conflicting list of folders */
				int begin;
				int end;
				int number;
				int num;
				ArrayList<String> dirs;
				String dirName;
				String dir;
				String[] errorMsg;
				Path path;

				dirs = new ArrayList<>();
				begin = 0;
				number = 0;
				while (begin < value.length()) {
					end = value.indexOf('\n', begin);
					if (end == -1)
						end = value.length();
					if (begin != end) {
						dir = value.substring(begin, end);
						errorMsg = new String[1];
						path = checkUserContentDir(dir, number, errorMsg);
						if (path == null)
							return errorMsg[0];

						dirName = getContentDirName(path);
						if (dirName == null)
							return "{" + number + "}No directory name";

						num = 0;
						while (num < dirs.size()) {
							if (checkContentDirNameConflict(dirs.get(num), dirName))
								return "{" + number + "}Directory name conflict";
							++num;
						}
						dirs.add(dirName);
					}
					// Moves past the newline; a trailing newline simply ends the loop.
					begin = end + 1;
					++number;
				}
			} else if ("tagUpdate".equals(name)) {
				/* must be "none" or a valid file */
				if ("none".equals(value) == false) {
					Path file;
					try {
						// createPath failures count as an invalid filename, as does a path that is
						// not a regular file.
						file = createPath(value);
					} catch (CreatePathException ignore) {
						file = null;
					}
					if (file == null || Files.isRegularFile(file) == false)
						return "Must be a filename";
				}
			}
		}

		return "";
	}

	public void updateProperty(String name, String value) {
		// Values that checkProperty rejects are ignored, so the code below sees only validated
		// input.
		if ("".equals(checkProperty(name, value)) == false)
			return;

		if ("showExtras".equals(name)) {
			// Any value other than "false", ignoring case, enables the option, including the empty
			// value.
			boolean showExtras = "false".equalsIgnoreCase(value) == false;
			if (showExtras != this.showExtras) {
				this.showExtras = showExtras;
				log.println("LansaLor: showExtras is " + (this.showExtras ? "enabled" : "disabled"));

				// The update ID changes only when the setting actually flips.
				synchronized (updateIDLock) {
					long update = (long)++systemUpdateID & 0xFFFFFFFFL;

					saveSystemUpdateID(update);

					log.debug("updated showExtras property, systemUpdateID=" + update);
				}
			}
		} else if ("resourceInfo".equals(name)) {
			// An empty value disables resource info.
			if ("".equals(value)) {
				resourceInfo = 0;
				log.println("LansaLor: resourceInfo is disabled");
			} else {
				int info = 0;
				try {
					info = Integer.parseInt(value);
				} catch (NumberFormatException ignore) { }

				resourceInfo = info > 0 ? info : 0;
				log.println("LansaLor: resourceInfo setting is " + resourceInfo);
			}
		} else if ("serverWatchStarted".equals(name)) {
			// Matches "true" case-sensitively and notifies only when a waiter exists.
			if ("true".equals(value))
				if (serverWatchWait != null)
					serverWatchWait.notifyStarted();
		}
	}

	/*
	 *	PropertyListener overrides
	 */

	public void propertyUpdate(String name, Component component) {
		// Only a transcode change coming from this server's own streamer bumps the update ID.
		if ("transcode".equals(name) && component == streamer) {
			synchronized (updateIDLock) {
				long update = (long)++systemUpdateID & 0xFFFFFFFFL;

				saveSystemUpdateID(update);

				log.debug("updated streamer transcode property, systemUpdateID=" + update);
			}
		}
	}

	/*
	 *	LansaLor methods
	 */

	public boolean isTestMode() {
		// The resourceInfo value 999 switches on test mode.
		return resourceInfo == 999;
	}

	/**
	 * Compares dot-separated numeric segments left to right and returns the difference of the
	 * first unequal pair: "1.10" against "1.9" gives 10 - 9 = 1. An empty segment counts as 0. A
	 * non-numeric segment is logged and left at 0, and when the first segment fails the second is
	 * not parsed. If all shared segments are equal, the shorter string is smaller: "1.2" against
	 * "1.2.0" gives -1.
	 */
	public int compareVersion(String version1, String version2) {
		int begin1;
		int begin2;
		int end1;
		int end2;
		String sub1;
		String sub2;
		int num1;
		int num2;

		begin1 = 0;
		begin2 = 0;
		while (true) {
			end1 = version1.indexOf('.', begin1);
			if (end1 == -1)
				end1 = version1.length();
			end2 = version2.indexOf('.', begin2);
			if (end2 == -1)
				end2 = version2.length();
			sub1 = version1.substring(begin1, end1);
			sub2 = version2.substring(begin2, end2);
			num1 = 0;
			num2 = 0;
			try {
				if ("".equals(sub1) == false) num1 = Integer.parseInt(sub1);
				if ("".equals(sub2) == false) num2 = Integer.parseInt(sub2);
			} catch (NumberFormatException e) {
				log.error("Version comparison failure for " + version1 + " and " + version2);
			}
			if (num1 != num2)
				return num1 - num2;
			begin1 = end1;
			begin2 = end2;
			// Version1 is exhausted: the result is 0 only if version2 ended at the same point.
			if (begin1 == version1.length()) {
				if (begin2 == version2.length())
					return 0;
				return -1;
			}
			if (begin2 == version2.length())
				return 1;
			// Steps both cursors past the dot.
			++begin1;
			++begin2;
		}
	}

	private static String getNameList(String[] names) {
		StringBuilder list;
		int num;

		// Requires at least one name; {"a", "b"} yields "a,b".
		list = new StringBuilder(names[0]);
		for (num = 1; num < names.length; ++num) {
			list.append(',');
			list.append(names[num]);
		}

		return list.toString();
	}

	private void readOhnetProperties(RuntimeActions actions) {
		// Missing host properties become "" rather than null.
		ohnetPort = actions.getProperty("ohnet", "port");
		if (ohnetPort == null)
			ohnetPort = "";
		ohnetSubnet = actions.getProperty("ohnet", "subnet");
		if (ohnetSubnet == null)
			ohnetSubnet = "";
	}

	private void readHTTPPort(RuntimeActions actions) {
		httpPort = actions.getProperty("http", "port");
		if (httpPort == null)
			httpPort = "";
	}

	/*
	 *	parseTagOptions
	 *	Parses a comma-separated list of "[+|-]tag.option" or
	 *	"tag.option={value}" entries from the named property.
	 */
	private void parseTagOptions(String options, String property) {
		int begin;
		int end;

		// Walks the entries separated by commas; each pass leaves end at the comma or at the end
		// of the string.
		for (begin = 0; begin < options.length(); begin = end + 1) {
			end = options.indexOf(',', begin);
			if (end == -1)
				end = options.length();
			// An '=' counts only if it lies inside the current entry; one further on belongs to a
			// later entry.
			int equals = options.indexOf('=', begin);
			String value = null;
			String option;
			if (equals >= begin && equals < end) {
				option = options.substring(begin, equals).trim();
				if ("".equals(option) || "+".equals(option) || "-".equals(option))
					log.error("LansaLor: missing option name in property '" + property + "'");
				if (option.charAt(0) == '+' || option.charAt(0) == '-')
					log.error("LansaLor: syntax error for '" + option.substring(1).trim() + "' in property '" + property + "'");
				// The value must be in braces. Moving end to close + 1 lets the braces hold
				// commas: "artist.f={a,b},x.y" gives the value "a,b", and the next entry starts at
				// "x.y".
				if (equals < options.length() - 1 && options.charAt(equals + 1) == '{') {
					int close = options.indexOf('}', equals + 2);
					if (close == -1 || close < options.length() - 1 && options.charAt(close + 1) != ',')
						log.error("LansaLor: syntax error for '" + option + "' in property '" + property + "'");
					value = options.substring(equals + 2, close);
					end = close + 1;
				} else {
					log.error("LansaLor: syntax error for '" + option + "' in property '" + property + "'");
				}
			} else {
				option = options.substring(begin, end).trim();
				if ("".equals(option))
					continue;
				if ("+".equals(option) || "-".equals(option))
					log.error("LansaLor: missing option name in property '" + property + "'");
				// A leading '+' or '-' is removed and turned into the enable or disable marker.
				if (option.charAt(0) == '+') {
					option = option.substring(1).trim();
					value = OPTION_ENABLE;
				} else if (option.charAt(0) == '-') {
					option = option.substring(1).trim();
					value = OPTION_DISABLE;
				} else {
					value = OPTION_ENABLE;
				}
			}

			// Splits at the first dot: "+genre.index" gives the tag "genre", the option "index"
			// and the value OPTION_ENABLE.
			int dot = option.indexOf('.');
			if (dot < 1 || dot == option.length() - 1)
				log.error("LansaLor: syntax error for '" + option + "' in property '" + property + "'");
			String tagName = option.substring(0, dot);
			String optionName = option.substring(dot + 1);
			// File tag lookup uses the upper-cased name; the pseudo names apply only when no file
			// tag matches.
			int tagIndex = getFileTagIndex(tagName.toUpperCase());
			if (tagIndex == -1) {
				if ("all".equalsIgnoreCase(tagName) || "[all]".equalsIgnoreCase(tagName))
					tagIndex = ALL_TAGS;
				else if ("folder".equalsIgnoreCase(tagName) || "[folder]".equalsIgnoreCase(tagName))
					tagIndex = FOLDER_OPTION;
				else if ("items".equalsIgnoreCase(tagName) || "[items]".equalsIgnoreCase(tagName))
					tagIndex = ITEMS_OPTION;
			}
			if (tagIndex == -1)
				log.error("LansaLor: incorrect tag name '" + tagName + "' in property '" + property + "'");
			parseTagOption(tagIndex, tagName, optionName, value, property, false);
		}
	}

}

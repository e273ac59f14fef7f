package com.lansalor;
import com.lansalor.lib.WatchActions;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.LaunchErrorException;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeEvents;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.OhNetActions;
import org.midaza.lib.WaitLatch;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener
{
	private static final String[] PROPERTY_NAMES = { "aliasTags", "alphaGroup", "contentDir", "displayName",
			"indexTags", "itemTags", "listViewAlbums", "mergeFolderAlbums", "tagOptions", "tagValue" };

	private static final String[] SPECIAL_PROPERTY_NAMES = { "#license_type", "#status", "#system_language", "#test_ip",
			"#test_mode" };

	private static final String[] STARTER_PROPERTY_NAMES = { "contentDir", "delayStart", "displayName", ".logLevel",
			".logPrefix", "ohnet.debug", "ohnet.subnet", "showExtras", "startupScan" };

	private static final String[] STREAMER_PROFILE_PROPERTY_NAMES = { "stream.converter", "stream.options",
			"stream.record", "stream.transcode" };

	// required tags may not be included in configuration
	private static final String[] REQUIRED_FILE_TAGS = { "ALBUMARTIST", "ALBUM ARTIST", "TITLE", "ALBUM", "GROUP",
			"TRACKNUMBER", "DISCNUMBER", "DISCSUBTITLE" };

	// each format property must have a custom file tag
	private static final String[] FORMAT_PROPERTIES = { "*INFOFILEURI" };

	/**
	 * Must stay sorted in ascending order, because serverOptions parsing checks mimeType names
	 * with Arrays.binarySearch on this array.
	 */
	private static final String[] MIME_TYPE_ALIAS_TYPES = { "dff", "dsf" };

	/**
	 * Both markers are built with new String, so each is a distinct object. Option maps are tested
	 * with == and !=, and that identity check tells these markers apart from any equal "+" or "-"
	 * text parsed from a property. Interning or replacing them with literals would break those
	 * tests.
	 */
	private static final String OPTION_ENABLE = new String("+");
	private static final String OPTION_DISABLE = new String("-");

	private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	private static final boolean isWindows = isWindows();
	private static final boolean isMacOSX = isMacOSX();

	/**
	 * The owner can write; group and others may only read and traverse.
	 */
	private static final Set<PosixFilePermission> ownerWriteableDirectory = PosixFilePermissions
			.fromString("rwxr-xr-x");
	private static final Set<PosixFilePermission> ownerWriteableFile = PosixFilePermissions.fromString("rw-r--r--");

	private final LastAddedComparator LAST_ADDED_COMPARATOR = new LastAddedComparator();
	private final AddedDatesComparator ADDED_DATES_COMPARATOR = new AddedDatesComparator();
	private final ItemListComparator ITEM_LIST_COMPARATOR = new ItemListComparator();
	private final NullFilter NULL_FILTER = new NullFilter();
	private final FilterChain NULL_FILTER_CHAIN = new FilterChain();

	private int ARTISTINDEX_TAG;
	private int ARTISTVALUE_TAG;
	private int DATE_TAG;
	private int GENRE_TAG;
	private int ALBUMARTIST_TAG;
	private int ALBUM_ARTIST_TAG;
	private int ARTIST_TAG;
	private int TITLE_TAG;
	private int ALBUM_TAG;
	private int GROUP_TAG;
	private int TRACKNUMBER_TAG;
	private int DISCNUMBER_TAG;
	private int DISCSUBTITLE_TAG;
	private int COMPOSER_TAG;
	private int CONDUCTOR_TAG;
	private int ORCHESTRA_TAG;
	private int COMMENT_TAG;
	private int LABEL_TAG;
	private int AUDIOCHANNELS_TAG;
	private int AUDIODATA_TAG;
	private int AUDIODURATION_TAG;
	private int AUDIOFORMAT_TAG;
	private int AUDIOQUALITY_TAG;
	private int INFOFILE_PROPERTY;

	private int FOLDER_NAME;
	private int NO_TAG;

	private int ALBUMS_ALPHA;
	private int ITEMS_ALPHA;
	private int FOLDER_ALPHA;
	private int ALL_ALPHA;

	private int ALL_TAGS;
	private int FOLDER_OPTION;
	private int ITEMS_OPTION;

	private TagValueMap[] tagValueMaps;

	private IdentityString ALBUMARTIST_ERROR;
	private IdentityString ARTISTVALUE_NONE;
	private IdentityString SORTVALUE_NONE;

	private Log log;
	private Context context;
	private OhNetActions ohnet;

	private HTTPContext httpConfig;

	private HTTPContext http;

	/**
	 * Lists indexed by tagIndex map index tags to names and display positions; indexTagFromDisplay
	 * maps back from display position.
	 */
	private ArrayList<String> indexTagNames; // index by tagIndex
	private ArrayList<String> indexTagCustomNames; // index by tagIndex
	private ArrayList<String> indexTagDisplayNames; // index by tagIndex
	private ArrayList<String> indexTagOriginalNames; // index by tagIndex
	private ArrayList<Integer> indexTagToDisplay; // index by tagIndex
	private ArrayList<Integer> indexTagFromDisplay; // index by displayIndex

	private IdentityString[] autoSelect; // index by index

	private ArrayList<String> itemTagNames; // index by fileTagIndex

	private ArrayList<String> fileTagNames; // index by fileTagIndex
	private ArrayList<Character> fileTagSort; // index by fileTagIndex

	private int numIndexTags;
	private int numItemTags;
	private int numFileTags;

	private int recentlyAddedIndex; // set from indexTags
	private int recentlyPlayedIndex; // set from indexTags

	private int firstFormatProperty;

	private Map<String, Integer> indexTagMap; // index by name
	private Map<String, Integer> fileTagMap; // index by name
	private Map<String, String> aliasTagMap;

	private Map<String, String> minusAliasTagMap;
	private boolean[] minusAliasTags; // index by fileTagIndex
	private boolean isMinusAliasTags;

	private ArrayList<String> albumSortTagNames;
	private int[] albumSortTags;
	private char[] albumSortDirection; // '+' or '-'

	private int[] folderSortTags;

	private boolean started;
	private WaitLatch pingWaitLatch;
	private String pingState;
	private Object pingWaitLock = new Object();

	/**
	 * The new state is stored before the latch is signalled, so a waiter in getPingState sees it
	 * on wake-up. A signal is sent only if some caller is currently waiting.
	 */
	private void setPingState(String pingState) {
		this.pingState = pingState;
		synchronized (pingWaitLock) {
			if (pingWaitLatch != null) {
				pingWaitLatch.signal();
			}
		}
	}

	/**
	 * Returns at once unless the state is "wait". Otherwise it blocks on a latch until
	 * setPingState signals or the wait ends. A state still at "wait" after that is turned into
	 * "timeout".
	 */
	public String getPingState() {
		synchronized (pingWaitLock) {
			if (!"wait".equals(pingState)) {
				return pingState;
			}
			// The latch is created inside the same lock that setPingState takes before signalling.
			// A state change that lands between the "wait" check and this line therefore still
			// signals the new latch instead of being lost.
			pingWaitLatch = new WaitLatch("PingWait", 20000, log);
		}

		pingWaitLatch.waitForSignal();

		synchronized (pingWaitLock) {
			if ("wait".equals(pingState)) {
				pingState = "timeout";
			}
			pingWaitLatch = null;
		}

		return pingState;
	}

	/**
	 * Reads a version from the name of the jar that holds baseName. For example,
	 * "mod-1.0.4#0af244.jar" with nameStart "mod-" and nameEnd ".jar" gives "1.0.4". Gives null
	 * when the resource isn't in a jar or the name doesn't match.
	 */
	private String getModuleVersion(String baseName, String nameStart, String nameEnd) {
		String moduleVersion = null;
		URL resource = getClass().getClassLoader().getResource(baseName);
		if (resource != null) {
			String path = resource.toString();
			if (path.startsWith("jar:")) {
				// The search starts after "jar:" for the '!' that ends the jar file URL; the jar's
				// file name lies between the last '/' before it and the '!'.
				int separatorIndex = path.indexOf("!", 4);
				if (separatorIndex >= 0) {
					int nameIndex = path.lastIndexOf("/", separatorIndex);
					if (nameIndex >= 0) {
						String name = path.substring(nameIndex + 1, separatorIndex);
						if (name.startsWith(nameStart) && name.endsWith(nameEnd)) {
							moduleVersion = name.substring(nameStart.length(),
									name.length() - nameEnd.length());
							// change 1.0.4#0af244 to 1.0.4
							int index = moduleVersion.indexOf('#');
							if (index > 0) {
								moduleVersion = moduleVersion.substring(0, index);
							}
						}
					}
				}
			}
		}
		return moduleVersion;
	}

	private void doStart() {
		log.debug("starting LansaLor");
		// Per-start state is reset. pingState "wait" makes getPingState block until configuration
		// is parsed.
		isStoppingException = false;
		serverStatus = null;

		pingState = "wait";

		testMode = context.getProperty("test_mode", this);

		// started stays set across calls, so any later call to doStart is a restart.
		if (started) {
			restarted = true;
		}

		String relaunchProp = context.getSystemProperty(".relaunch");
		boolean relaunch = "true".equals(relaunchProp);
		log.debug("relaunch is " + relaunch);

		String relaunchScanProp = context.getSystemProperty(".relaunch.scan");
		boolean relaunchScan = ("true".equals(relaunchScanProp));
		log.debug("relaunchScan is " + (relaunchScan ? "enabled" : "disabled"));

		String launchError = context.getLaunchError();
		// These cleanups are saved only when launch succeeded.
		if (launchError == null && context.getProperty("relaunchScan", this) != null) {
			context.saveLocalProperty("relaunchScan", "", this);
		}

		if (launchError == null && context.getProperty("licenseExpires", this) != null) {
			context.saveLocalProperty("licenseExpires", "", this);
		}

		if (launchError == null && runtime.getProperty(null, "licenseExpires") != null) {
			runtime.saveProperty(null, "licenseExpires", "");
		}

		String licenseType = runtime.getProperty(null, "licenseType");
		if (licenseType == null) {
			licenseType = "starter";
			runtime.saveProperty(null, "licenseType", licenseType);
		}

		String propNames = getNameList(PROPERTY_NAMES);
		context.setProperty("propNames", propNames, this);

		String advancedPropNames = getNameList(ADVANCED_PROPERTY_NAMES);
		if (streamer != null) {
			advancedPropNames = addStreamerProperties(advancedPropNames);
		}
		log.debug("advancedPropNames=" + advancedPropNames);
		context.setProperty("advancedPropNames", advancedPropNames, this);

		String specialPropNames = getNameList(SPECIAL_PROPERTY_NAMES);
		context.setProperty("specialPropNames", specialPropNames, this);

		String starterPropNames = getNameList(STARTER_PROPERTY_NAMES);
		context.setProperty("starterPropNames", starterPropNames, this);

		context.setProperty("propNamesServer", propNames, this);

		StringBuilder propNamesAdvanced = new StringBuilder();
		StringBuilder propNamesSystem = new StringBuilder();
		for (int i = 0; i < ADVANCED_PROPERTY_NAMES.length; i++) {
			String propName = ADVANCED_PROPERTY_NAMES[i];
			// Names containing '.' go to the system list and the rest to the advanced list. For
			// example, "ohnet.subnet" is a system name and "showExtras" is advanced.
			StringBuilder builder = (propName.indexOf('.') == -1) ? propNamesAdvanced : propNamesSystem;
			if (builder.length() != 0) {
				builder.append(',');
			}
			builder.append(propName);
		}
		String advPropNames = propNamesAdvanced.toString();
		context.setProperty("propNamesAdvanced", advPropNames, this);
		log.debug("propNamesAdvanced=" + advPropNames);

		String sysPropNames = propNamesSystem.toString();
		context.setProperty("propNamesSystem", sysPropNames, this);

		String streamerPropNames = (streamer != null) ? addStreamerProperties("") : "";
		context.setProperty("propNamesStreamer", streamerPropNames, this);

		ArrayList<String> profilePropNames = parseCommaList(propNames);
		profilePropNames.addAll(parseCommaList(advancedPropNames));
		context.setProfilePropertyNames(profilePropNames.toArray(new String[profilePropNames.size()]), this);

		if (streamer == null) {
			context.setProfilePropertyNames(STREAMER_PROFILE_PROPERTY_NAMES, this);
		}

		context.setStarterPropertyNames(STARTER_PROPERTY_NAMES, this);

		String activeProfile = context.getProperty("activeProfile", this);
		if (activeProfile == null) {
			log.debug("no active profile");
			activeProfile = "default";
			// After a launch error, values are set locally but not saved, so the stored profile
			// stays untouched. The monitorUDN and udn defaults below follow the same rule.
			if (launchError != null) {
				context.setLocalProperty("activeProfile", activeProfile, this);
			}
		} else {
			log.debug("active profile is " + activeProfile);
		}

		String configError = null;

		// on Synology, keep the profile files in etc/profiles in step with
		// the configuration directory
		DirectoryStream.Filter<Path> profileFileFilter = new DirectoryStream.Filter<Path>() {
			public boolean accept(Path entry) throws IOException {
				String name = entry.getFileName().toString();
				return (Files.isRegularFile(entry) && name.endsWith(".profile"));
			}
		};
		// On this platform, etc/profiles is the copy that lasts. If it exists, its .profile files
		// overwrite those in the config directory. If not, it is created and filled from the
		// config directory. The first copy error stops copying and is kept in configError.
		if (isSynology) {
			Path profileConfigDir = configParentDir.resolve("etc/profiles");
			context.setProfilesDirectory(profileConfigDir);

			if (Files.exists(profileConfigDir)) {
				try (DirectoryStream<Path> entries = Files.newDirectoryStream(profileConfigDir,
						profileFileFilter)) {
					for (Path entry : entries) {
						Path fname = entry.getFileName();
						Path configFile = configDirPath.resolve(fname);
						log.debug("copying profile file " + entry);
						try {
							Files.copy(entry, configFile, StandardCopyOption.REPLACE_EXISTING,
									StandardCopyOption.COPY_ATTRIBUTES);
						} catch (IOException e) {
							configError = "Error copying profile file " + entry + ": " + e;
							break;
						}
					}
				} catch (IOException e) {
					configError = "Error listing backup profile files";
				}
			} else {
				try {
					Files.createDirectories(profileConfigDir,
							PosixFilePermissions.asFileAttribute(ownerWriteableDirectory));
				} catch (IOException e) {
					configError = "Error creating directory " + profileConfigDir + ": " + e;
				}
				if (configError == null) {
					try (DirectoryStream<Path> entries = Files.newDirectoryStream(configDirPath,
							profileFileFilter)) {
						for (Path entry : entries) {
							Path configFile = profileConfigDir.resolve(entry.getFileName());
							log.debug("copying profile file " + entry);
							try {
								Files.copy(entry, configFile, StandardCopyOption.REPLACE_EXISTING,
										StandardCopyOption.COPY_ATTRIBUTES);
							} catch (IOException e) {
								configError = "Error copying profile file " + entry + ": " + e;
								break;
							}
						}
					} catch (IOException e) {
						configError = "Error listing profile files";
					}
				}
			}
			deleteOldProfiles("profiles");
			deleteOldProfiles("opt/profiles");
		}

		if (launchError == null && configError == null) {
			String profileList = context.listProfiles(false);

			boolean foundProfile = false;
			// Looks for an exact, case-sensitive match of activeProfile in the comma-separated
			// list. An active profile that isn't found is created before it is selected.
			for (int i = 0, j; i < profileList.length(); i = j + 1) {
				j = profileList.indexOf(',', i);
				if (j == -1) {
					j = profileList.length();
				}
				if (profileList.substring(i, j).equals(activeProfile)) {
					foundProfile = true;
					break;
				}
			}
			if (!foundProfile) {
				log.debug("creating active profile");
				configError = context.createProfile(activeProfile, this);
			}
			if (configError == null) {
				log.debug("selecting active profile");
				configError = selectProfile(activeProfile, null);
			}
		}

		WatchActions watchService = (WatchActions) context.getService("com.lansalor.lib.WatchService",
				WatchActions.class);
		String watch = runtime.getProperty("watch", "iconDisplay");
		// The watch latch is used only on the first start.
		if (watch != null && !started) {
			serverWatchWait = new WaitLatch("ServerWatchWait", 15000, log);
		} else {
			serverWatchWait = null;
		}

		String monitorUDN = context.getProperty("monitorUDN", this);
		if (monitorUDN == null) {
			monitorUDN = UUID.randomUUID().toString();
			if (launchError == null) {
				context.saveLocalProperty("monitorUDN", monitorUDN, this);
			} else {
				context.setLocalProperty("monitorUDN", monitorUDN, this);
			}
		}

		// The server context name is set once. The control is added as a runtime event listener
		// only then, so repeated starts don't add it twice.
		control = watchService.initServer(this);

		if (control.getServerContextName() == null) {
			log.debug("setting server context name");
			control.setServerContextName(context.getName());
			control.setServerComponentName(context.getComponentName(this));
			runtime.addEventListener(control);
		}

		// The first true platform flag wins, so the order of these tests matters.
		if (isWindows) {
			platform = "Windows";
		} else if (isMacOSX) {
			platform = "MacOSX";
		} else if (isQNAP) {
			platform = "QNAP";
		} else if (isSynology) {
			platform = "Synology";
		} else if (isASUSTOR) {
			platform = "ASUSTOR";
		} else if (isReadyNAS) {
			platform = "ReadyNAS";
		} else if (isMelcoEX) {
			platform = "MelcoEX";
		} else if (isMelcoN1) {
			platform = "MelcoN1";
		} else if (isDELA) {
			platform = "DELA";
		} else {
			platform = "Linux";
		}
		context.setLocalProperty("serverPlatform", platform, this);

		udn = context.getProperty("udn", this);
		// A udn that isn't a valid UUID is replaced by a new random one.
		if (udn != null && !"".equals(udn)) {
			try {
				UUID.fromString(udn);
			} catch (java.lang.IllegalArgumentException e) {
				log.debug("incorrect format for udn property");
				udn = null;
			}
		}
		if (udn == null || "".equals(udn)) {
			udn = UUID.randomUUID().toString();
			if (launchError == null) {
				context.saveLocalProperty("udn", udn, this);
			} else {
				context.setLocalProperty("udn", udn, this);
			}
		}

		if (launchError == null) {
			boolean result = false;
			if (!started) {
				log.debug("Server: calling checkAutoUpdate");
				result = control.checkAutoUpdate();
			}
			// A successful auto-update install ends doStart here and skips the rest of the start.
			// The auto-update check runs only on the first start; later starts just check for
			// updates.
			if (result) {
				log.debug("Server: calling installAutoUpdate");
				result = control.installAutoUpdate();
				log.debug("Server: installAutoUpdate returned " + result);
				if (result) {
					return;
				}
			} else {
				log.debug("Server: calling checkUpdates");
				control.checkUpdates();
			}
		}

		// if the host data root directory is not set, and this is running in
		// Docker or LXC, choose the default directory
		if (isDocker || isLXC) {
			// The default host data directory is /LansaLor/data, falling back to
			// /LansaLor/appData. If neither is a directory, the setting is dropped unless the
			// host is one of the two platforms that must share it, in which case an error is
			// logged.
			if (hostConfigDir == null) {
				hostConfigDir = Paths.get("/LansaLor/data");
				if (!Files.isDirectory(hostConfigDir)) {
					hostConfigDir = Paths.get("/LansaLor/appData");
				}
			}
			if (!Files.isDirectory(hostConfigDir)) {
				if (hostIsQNAP() || hostIsSynology()) {
					log.error("LansaLor shared folder on host is not shared with this container");
				} else {
					hostConfigDir = null;
				}
			}
			if (hostConfigDir != null) {
				String hostError = checkHostConfigVersion();
				if (hostError != null) {
					log.error(hostError);
				}
			}
		}

		// An interactive control marks the start as begun before the monitor service is set up.
		// Otherwise started is set after the monitor is added below.
		if (!started && control.isInteractive()) {
			started = true;
		}

		// A monitor service error kept from the previous start makes the service restart before it
		// is fetched again.
		if (serviceError != null) {
			context.restartService("org.midaza.lib.MonitorService");
		}

		RuntimeEvents monitorService = (RuntimeEvents) context.getService("org.midaza.lib.MonitorService",
				RuntimeEvents.class);
		runtime.setProperty("monitor", "udn", monitorUDN);

		runtime.addEventListener(monitorService);
		log.debug("LansaLor: added monitor as runtime event listener");

		if (!started) {
			started = true;
		}

		runtime.propertyUpdated("watch", "serverView");
		if (serverWatchWait != null) {
			serverWatchWait.waitForSignal();
			serverWatchWait = null;
		}

		boolean restartHTTP = false;
		// HTTP is restarted only when the configured port changed. Otherwise the existing config
		// handler is reused through serverRestart.
		if (httpStarted) {
			String lastPort = httpPort;
			readHTTPPort(runtime);
			log.debug("Server: httpPort=" + httpPort + " lastHTTPPort=" + lastPort);
			if (!httpPort.equals(lastPort)) {
				context.restartService("org.midaza.lib.HTTPService");
				restartHTTP = true;
			}
		}
		if (httpConfig != null && !restartHTTP) {
			configHandler.serverRestart();
		} else {
			try {
				HTTPContext http = (HTTPContext) context.getService("org.midaza.lib.HTTPService",
						HTTPContext.class);
				ServerConfigHandler handler = new ServerConfigHandler(this, context, control, watchService,
						log, http);
				handler.init();
				http.setPath("", handler);
				httpConfig = http;
				configHandler = handler;
			} finally {
				if (!httpStarted) {
					readHTTPPort(runtime);
					httpStarted = true;
				}
			}
		}

		String defaultName = getDefaultDisplayName();
		log.debug("defaultDisplayName is " + defaultName);

		displayName = context.getProperty("displayName", this);
		if (displayName == null || "".equals(displayName) || "none".equals(displayName)) {
			displayName = defaultName;
			context.setLocalProperty("displayName", displayName, this);
		}
		control.setServerDisplayName(displayName);
		context.setDefaultPropertyValue("displayName", defaultName, this);

		// These failures are raised only after the config HTTP handler is registered, and the
		// handler stays registered when start fails. Config errors are only logged and don't stop
		// the start.
		serviceError = context.getServiceError("org.midaza.lib.MonitorService");
		if (serviceError != null) {
			throw serviceError;
		}

		if (launchError != null) {
			log.reportError(launchError);
			throw new LaunchErrorException(launchError);
		}

		String componentError = runtime.getLicenseError();
		if (componentError != null) {
			throw new LogErrorException(componentError);
		}

		if (configError != null) {
			log.error(configError);
		}

		if (log.isDebug()) {
			new FileData().showMacAddrInfo();
		}

		if (isSynology) {
			Path servicePath = Paths.get("/usr/local/etc/services.d/LansaLor.sc");
			// A failed copy is ignored here; success is judged only by whether the file now
			// exists.
			if (!Files.isRegularFile(servicePath)) {
				Path sourcePath = Paths.get("/var/packages/LansaLor/target/etc/LansaLor.sc");
				try {
					Files.copy(sourcePath, servicePath, StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
				}
				if (!Files.isRegularFile(servicePath)) {
					log.warning("Warning: service configuration for firewall ports is not available");
				}
			}
		}

		// License files are handled only on the first start, and only when the license directory
		// differs from the config directory. When isMelco is set, existing copies are removed
		// instead of refreshed.
		if (!restarted && !licenseDir.equals(configDirPath)) {
			if (!isMelco) {
				copyLicenseFile("lansalor-starter.license");
				copyLicenseFile("lansalor.license");
			} else {
				removeLicenseFileCopy("lansalor-starter.license");
				removeLicenseFileCopy("lansalor.license");
			}
		}

		if (isLinux && !isDocker && !isLXC) {
			Path dirPath = Paths.get("/tmp/.lansalor");
			if (!Files.isDirectory(dirPath)) {
				try {
					Files.createDirectory(dirPath);
				} catch (IOException e) {
					log.error("Unable to create directory /tmp/.lansalor");
				}
			}
			// The link is named by udn and must point to configDirPath. An existing link is only
			// checked, never replaced.
			Path symPath = dirPath.resolve(udn);
			if (Files.exists(symPath)) {
				try {
					Path target = Files.readSymbolicLink(symPath);
					if (!target.equals(configDirPath)) {
						log.error("Incorrect target for symbolic link " + target);
					}
				} catch (IOException e) {
					log.error(symPath.toString() + " is not a valid symbolic link");
				}
			} else {
				try {
					Files.createSymbolicLink(symPath, configDirPath);
				} catch (IOException e) {
					log.error("Unable to create symbolic link " + symPath);
				}
			}
		}

		testIP = context.getProperty("test_ip", this);

		int licenseTypeFromString = getLicenseTypeFromString(licenseType);

		// License type 1 is starter; 2 and 3 read the full license file, and any other value is
		// reported as an error. A failed read of a 2 or 3 license resets to starter.
		if (licenseTypeFromString == 1) {
			// starter license
			resetLicense();
			componentError = readLicenseFile("lansalor-starter.license", false, 2);
			if (componentError != null) {
				log.debug("could not validate starter license: " + componentError);
				startCreateStarterLicenseAction(0);
			} else {
				startUpdateLicenseAction(0);
			}
		} else {
			if (licenseTypeFromString == 2 || licenseTypeFromString == 3) {
				componentError = readLicenseFile("lansalor.license", false, 5);
			} else {
				componentError = "Incorrect license type '" + licenseType + "'";
			}
			if (componentError != null) {
				// if reading a trial or full license fails, reset to starter
				// license
				resetLicense();
				// Error texts must be non-empty, because the first character is lower-cased
				// through substring(0, 1). The same holds for the other messages rebuilt this way.
				log.error("LansaLor: "
						+ componentError.substring(0, 1).toLowerCase()
						+ componentError.substring(1)
						+ "; resetting to Starter Edition");
			}

			readServerInfo();
			if (licenseTypeFromString == 3) {
				startCheckLicenseAction(0);
			} else if (licenseTypeFromString == 2) {
				startUpdateLicenseAction(0);
			}
		}

		if (streamer != null) {
			// The streamer is enabled only for a positive expiry for which parseInfo returns
			// false.
			if (streamerExpiry > 0 && !parseInfo(streamerExpiry)) {
				enableStreamer();
			} else {
				disableStreamer();
			}
		}

		ServerResourceFactory streamerFactory = null;
		urlFactory = null;
		context.setProperty("serverVersion", moduleVersion, streamer);

		if (streamerEnabled) {
			streamerFactory = (ServerResourceFactory) context.getPropertyObject("resourceFactory", streamer);
			urlFactory = (ServerURLFactory) context.getPropertyObject("urlFactory", streamer);
			context.setProperty("#license_expiry", Long.toString(streamerExpiry), streamer);
			context.startComponent(streamer);
			streamerVersion = context.getProperty("configVersion", streamer);
		}

		log.debug("setting initial values for LansaLor");
		indexTagMap = new HashMap<>();
		fileTagMap = new HashMap<>();
		aliasTagMap = new HashMap<>();

		minusAliasTagMap = new HashMap<>();

		albumSortTagNames = new ArrayList<>();

		allItems = new ItemList();
		allAlbums = new AlbumList();

		allNonAlbumItems = new ItemList();
		allFolders = new ArrayList<>();
		allFoldersLock = new Object();
		allPlaylists = new ArrayList<>();
		allContainedItems = new ArrayList<>();
		parentFolders = new FolderCharArrayList();
		// Folder 0 gets parent -1, which marks it as the top of the folder tree.
		parentFolders.put(0, -1);
		siblingFolders = new FolderCharArrayList();
		childFolders = new FolderCharArrayList();
		folderCacheStart = new FolderIntArrayList();
		folderArtLocations = new FolderIntArrayList();

		contentsHidden = new ArrayList<>();
		contentsHiddenLock = new Object();

		lastCurrentID = 0;

		// Room for 8 content directories, the same limit that contentDir parsing enforces.
		contentDirs = new Path[8];
		contentDirFolders = new int[8];
		contextDirs = new HashMap<>();
		contextDirPrefix = new String[8];

		allTags = new HashSet<>();
		cacheFileTags = new HashSet<>();
		tagUpdates = new HashMap<>();

		cachedItem = null;
		cachedFolder = null;
		currentFolder = null;
		configFileVersion = null;
		configVersion = null;

		dirAlbums = new HashMap<>();
		dirAlbumGroups = new HashMap<>();
		dirNonAlbumGroups = new HashMap<>();
		dirItemGroups = new HashMap<>();
		dirAudioItems = new ArrayList<>();
		dirPlaylists = new ArrayList<>();
		dirFiles = null;
		artFileLocations = new HashMap<>();
		folderArtFileLocations = new HashMap<>();
		indexArtFileLocations = new HashMap<>();
		itemInfoFileLocations = new HashMap<>();
		albumInfoFileLocations = new HashMap<>();
		folderInfoFileLocations = new HashMap<>();
		infoFileMap = null;

		groupFolderInfoFileLocations = new HashMap<>();
		albumFolderInfoFileLocations = new HashMap<>();

		dirIndex = 0;

		cachedTagsMatch = 0;

		mergeAlbums = new HashMap<>();
		otherAlbumsSameTitle = new HashMap<>();
		mergeAlbumGroups = new HashMap<>();
		mergeAlbumItemGroups = new HashMap<>();

		cacheVersion = null;

		numAudioFiles = 0;
		streamIDs = new HashSet<>();
		streamIDs.add("");
		nextKey = 1;

		enableInfoFile = false;
		enableInfoFileMap = false;

		mimeTypeAliasMap = new HashMap<>();

		numAudioItems = 0;

		// ServerBundle*.properties files in the user etc directory are mirrored into etc. A file
		// is written only when its contents differ, and an etc copy with no user counterpart is
		// deleted.
		if (etcDirPath != null && userEtcDirPath != null) {
			DirectoryStream.Filter<Path> bundlePropertiesFilter = new DirectoryStream.Filter<Path>() {
				public boolean accept(Path entry) throws IOException {
					String name = entry.getFileName().toString();
					return (Files.isRegularFile(entry) && name.startsWith("ServerBundle")
							&& name.endsWith(".properties"));
				}
			};
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(userEtcDirPath,
					bundlePropertiesFilter)) {
				for (Path entry : entries) {
					Path name = entry.getFileName();
					Path etcFile = etcDirPath.resolve(name);
					try {
						byte[] newContents = Files.readAllBytes(entry);
						boolean changed = true;
						if (Files.isRegularFile(etcFile)) {
							byte[] oldContents = Files.readAllBytes(etcFile);
							changed = !Arrays.equals(newContents, oldContents);
						}
						if (changed) {
							log.debug("copying user etc file " + name + " to etc directory");
							Files.write(etcFile, newContents);
						}
					} catch (IOException e) {
						log.errorEx("Error copying user etc file " + name, e);
					}
				}
			} catch (IOException e) {
				log.errorEx("Error copying user etc files", e);
			}
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(etcDirPath,
					bundlePropertiesFilter)) {
				for (Path entry : entries) {
					Path name = entry.getFileName();
					Path userPath = userEtcDirPath.resolve(name);
					if (!Files.exists(userPath)) {
						log.debug("deleting etc file " + name);
						try {
							Files.delete(entry);
						} catch (IOException e) {
							log.errorEx("Error deleting etc file " + name, e);
						}
					}
				}
			} catch (IOException e) {
				log.errorEx("Error deleting etc files", e);
			}
		}

		if (displayLang == null) {

			Locale curLocale = Locale.getDefault(Locale.Category.DISPLAY);
			UserBundleControl control = new UserBundleControl();
			List<Locale> candidateList = control.getCandidateLocales("test", curLocale);
			curLocale = candidateList.get(0);
			displayLangPlatform = curLocale.toLanguageTag();
			// A non-empty MINIM_LANG overrides the platform language. If it doesn't resolve to a
			// language code, the platform default is used.
			String userLang = System.getenv("MINIM_LANG");
			if (userLang != null && !"".equals(userLang)) {
				userLang = getLanguageCode(userLang);
			}
			if (userLang == null || "".equals(userLang)) {
				String displayLanguage = curLocale.getDisplayLanguage(Locale.ENGLISH);
				log.warning("Using platform default language " + displayLanguage + " ("
						+ displayLangPlatform + ")");
				serverBundle = new ServerResourceBundle(curLocale);
				checkServerBundle();
				setCollation(curLocale.getLanguage());
				displayLang = displayLangPlatform;
				displayLocale = curLocale;
			} else {
				String error;
				error = setLanguage(userLang);
				if (error != null) {
					log.error("LansaLor: " + error.substring(0, 1).toLowerCase()
							+ error.substring(1));
				}
				displayLangSystem = displayLang;
			}
		} else {
			// displayLocale is set to specified language
			serverBundle = new ServerResourceBundle(displayLocale);
			checkServerBundle();
		}

		log.warning("Current time is "
				+ (new Date()).toString() + " in time zone "
				+ TimeZone.getDefault().getID());

		String contentDirError;

		boolean renameTags = "true".equals(context.getLocalProperty("tagCustomError", this));

		String contentDirProp = context.getProperty("contentDir", this);

		configFileVersion = context.getProperty("configVersion", this);
		if (configFileVersion != null) {
			configVersion = configFileVersion;
		} else {
			configVersion = moduleVersion;
		}

		ArrayList<String> propIndexTags = null;
		if (compareVersion("2", configVersion) > 0 || renameTags) {
			String lastIndexTags = context.getProperty("lastIndexTags", this);
			if (lastIndexTags == null) {
				lastIndexTags = "";
			}
			propIndexTags = parseCommaList(lastIndexTags);
			// Old index tag entries are reduced to bare lowercase names by stripping a leading '+'
			// or '-' and any ":..." suffix. For example, "+Composer: Composers" becomes
			// "composer".
			for (int i = 0; i < propIndexTags.size(); i++) {
				String indexTag = propIndexTags.get(i);
				if (indexTag.charAt(0) == '+' || indexTag.charAt(0) == '-') {
					indexTag = indexTag.substring(1);
				}
				int j = indexTag.indexOf(':');
				if (j >= 0) {
					indexTag = indexTag.substring(0, j);
				}
				propIndexTags.set(i, indexTag.trim().toLowerCase());
			}
		}

		String indexTags = context.getProperty("indexTags", this);
		if (compareVersion("2", configVersion) > 0) {
			context.saveProperty("lastIndexTags", indexTags, this);
		}
		// "none" means no index tags.
		if ("none".equals(indexTags)) {
			indexTags = "";
		}

		ArrayList<String> propItemTags = null;
		if (compareVersion("2", configVersion) > 0 || renameTags) {
			String lastItemTags = context.getProperty("lastItemTags", this);
			if (lastItemTags == null) {
				lastItemTags = "";
			}
			propItemTags = parseCommaList(lastItemTags);
			// Old item tag entries lose only a leading '+' or '-' and are lowercased. For example,
			// "-Genre" becomes "genre".
			for (int i = 0; i < propItemTags.size(); i++) {
				String itemTag = propItemTags.get(i);
				if (itemTag.charAt(0) == '+' || itemTag.charAt(0) == '-') {
					itemTag = itemTag.substring(1).trim();
				}
				propItemTags.set(i, itemTag.toLowerCase());
			}
		}

		String itemTags = context.getProperty("itemTags", this);
		if (itemTags == null) {
			itemTags = "";
		}
		if (compareVersion("2", configVersion) > 0) {
			context.saveProperty("lastItemTags", itemTags, this);
		}

		String aliasTags = context.getProperty("aliasTags", this);
		if (aliasTags == null) {
			aliasTags = "";
		}

		String tagUpdate = context.getProperty("tagUpdate", this);
		// "" and "none" both turn the option off. A relative file name is resolved against
		// tagFilesDir. writeTagChanges and writeAllTags below follow the same rules.
		if ("".equals(tagUpdate) || "none".equals(tagUpdate)) {
			tagUpdate = null;
		}
		Path tagUpdateFile = null;
		if (tagUpdate != null) {
			try {
				tagUpdateFile = createPath(tagUpdate);
				if (!tagUpdateFile.isAbsolute()) {
					tagUpdateFile = createPath(tagFilesDir, tagUpdate);
				}
			} catch (CreatePathException e) {
				log.error("LansaLor: incorrect filename for property 'tagUpdate'");
			}
		}

		String writeTagChanges = context.getProperty("writeTagChanges", this);
		if ("".equals(writeTagChanges) || "none".equals(writeTagChanges)) {
			writeTagChanges = null;
		}
		if (writeTagChanges != null) {
			try {
				tagChangesLog = createPath(writeTagChanges);
				if (!tagChangesLog.isAbsolute()) {
					tagChangesLog = createPath(tagFilesDir, writeTagChanges);
				}
			} catch (CreatePathException e) {
				log.error("LansaLor: incorrect filename for property 'writeTagChanges'");
			}
		} else {
			tagChangesLog = null;
		}
		if (tagChangesLog != null && tagUpdateFile != null && tagChangesLog.equals(tagUpdateFile)) {
			log.error("LansaLor: can't use the same file for 'tagUpdate' and 'writeTagChanges' properties");
		}
		if (tagChangesLog != null && !Files.isWritable(tagChangesLog)) {
			log.error("LansaLor: 'writeTagChanges' file is not valid for writing");
		}

		String showExtras = context.getProperty("showExtras", this);
		if (showExtras != null && !"".equals(showExtras)) {
			if ("true".equalsIgnoreCase(showExtras)) {
				this.showExtras = true;
			} else if ("false".equalsIgnoreCase(showExtras)) {
				this.showExtras = false;
			} else {
				log.error("LansaLor: incorrect value for property 'showExtras'");
			}
		} else {
			this.showExtras = true;
			context.setLocalProperty("showExtras", "true", this);
		}
		log.debug("showExtras is " + (this.showExtras ? "enabled" : "disabled"));
		context.setDefaultPropertyValue("showExtras", "true", this);

		String startupScanStr = context.getProperty("startupScan", this);
		boolean startupScan;
		// Accepts "true", "false" or "full". "full" also forces a full rescan, and an empty value
		// means "true".
		if (startupScanStr != null && !"".equals(startupScanStr)) {
			if ("true".equals(startupScanStr)) {
				startupScan = true;
				doFullRescan = false;
			} else if ("false".equals(startupScanStr)) {
				startupScan = false;
				doFullRescan = false;
			} else if ("full".equals(startupScanStr)) {
				startupScan = true;
				doFullRescan = true;
			} else {
				log.error("LansaLor: incorrect value for property 'startupScan'");
				startupScan = doFullRescan = false;
			}
		} else {
			startupScan = true;
			doFullRescan = false;
			context.setLocalProperty("startupScan", "true", this);
		}
		log.debug("startupScan is " + (startupScan ? "enabled" : "disabled"));
		context.setDefaultPropertyValue("startupScan", "true", this);

		// A first start scans according to relaunchScan on a relaunch, or startupScan otherwise. A
		// restart uses restartScan once, clearing it after the read, and scans by default.
		if (!restarted) {
			doScanFiles = (relaunch ? relaunchScan : startupScan);
		} else {
			String restartScan = context.getProperty("restartScan", this);
			if (restartScan != null && !"".equals(restartScan)) {
				doScanFiles = !"false".equals(restartScan);
				context.setProperty("restartScan", "", this);
			} else {
				doScanFiles = true;
			}
			if (!doScanFiles && startupScan && !scanCompleted) {
				// rescan if the previous scan did not complete
				doScanFiles = true;
			}
		}
		log.debug("doScanFiles is " + doScanFiles);
		log.debug("doFullRescan is " + doFullRescan);
		log.debug("relaunchScan is " + relaunchScan);

		String propAllTags = context.getProperty("writeAllTags", this);
		if ("".equals(propAllTags) || "none".equals(propAllTags)) {
			propAllTags = null;
		}
		if (propAllTags != null) {
			try {
				allTagsFile = createPath(propAllTags);
				if (!allTagsFile.isAbsolute()) {
					allTagsFile = createPath(tagFilesDir, propAllTags);
				}
			} catch (CreatePathException e) {
				log.error("LansaLor: incorrect filename for property 'writeAllTags'");
			}
		} else {
			allTagsFile = null;
		}
		if (allTagsFile != null && tagUpdateFile != null && allTagsFile.equals(tagUpdateFile)) {
			log.error("LansaLor: can't use the same file for 'tagUpdate' and 'writeAllTags' properties");
		}
		// The all-tags file is written only when a scan runs.
		if (allTagsFile != null && !doScanFiles) {
			// don't create allTags file if not doing startup scan
			allTagsFile = null;
		}

		String mergeStr = context.getProperty("mergeFolderAlbums", this);
		if (mergeStr != null && !"".equals(mergeStr)) {
			if ("true".equals(mergeStr)) {
				mergeFolderAlbums = true;
			} else if ("false".equals(mergeStr)) {
				mergeFolderAlbums = false;
			} else {
				log.error("LansaLor: incorrect value for property 'mergeFolderAlbums'");
			}
		} else {
			mergeFolderAlbums = false;
			context.setLocalProperty("mergeFolderAlbums", "false", this);
		}
		log.debug("mergeFolderAlbums is " + (mergeFolderAlbums ? "enabled" : "disabled"));
		context.setDefaultPropertyValue("mergeFolderAlbums", "false", this);

		String serverOptions = context.getProperty("serverOptions", this);

		String propResourceInfo = context.getProperty("resourceInfo", this);
		// An old resourceInfo property moves into serverOptions if serverOptions is empty. It is
		// removed in either case.
		if (propResourceInfo != null && !"".equals(propResourceInfo)) {
			if (serverOptions == null || "".equals(serverOptions)) {
				serverOptions = "resourceInfo=" + propResourceInfo;
				context.saveLocalProperty("serverOptions", serverOptions, this);
			}
		}
		if (propResourceInfo != null) {
			context.saveLocalProperty("resourceInfo", null, this);
		}

		resourceInfo = 0;
		String flowControl = null;

		Map<String, String> tempMimeTypeMap = new HashMap<String, String>();
		// Every alias type is seeded with null so that a type absent from serverOptions ends up
		// removing any earlier mimeTypeAliasMap entry in the loop below.
		for (int i = 0; i < MIME_TYPE_ALIAS_TYPES.length; i++) {
			tempMimeTypeMap.put(MIME_TYPE_ALIAS_TYPES[i], null);
		}

		folderIndexArtwork = false;
		autoIndexArtwork = false;
		artworkFolder = "indexArtwork";
		showAllDiscs = false;
		recentAddedItems = 300;
		recentAddedDates = 300;
		recentPlayedItems = 300;
		// The played file may hold 20 lines beyond the item limit before it is rewritten: 300
		// items allow 320 lines.
		recentPlayedFiles = recentPlayedItems + 20;
		recentYearGroups = 3;
		matchLimit = 0;

		boolean artworkOptionSet = false;

		if (serverOptions != null && !"".equals(serverOptions)) {
			Map<String, String> optionMap = parseServerOptions(serverOptions);
			if (optionMap == null) {
				log.error("LansaLor: incorrect syntax for property 'serverOptions'");
			}
			Iterator<Entry<String, String>> iter = optionMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
				String name = entry.getKey();
				// Option names are matched in lower case, so "indexArtwork" is checked as
				// "indexartwork".
				if ("resourceinfo".equals(name)) {
					int i = 0;
					String value = entry.getValue();
					try {
						i = Integer.parseInt(value);
						if (i <= 0) {
							log.error("LansaLor: incorrect value for resourceInfo in 'serverOptions' property");
						}
					} catch (NumberFormatException e) {
						log.error("LansaLor: incorrect number format for resourceInfo in 'serverOptions' property");
					}
					log.debug("resourceInfo setting is " + i);
					resourceInfo = i;
				} else if ("flowcontrol".equals(name)) {
					String value = entry.getValue();
					String lowerValue = value.toLowerCase();
					flowControl = parseFlowFactor(lowerValue);
					if (flowControl != null) {
						setFlowFactor(flowControl);
					} else {
						log.error("LansaLor: incorrect value '" + value
						+ "' for flowControl in 'serverOptions' property");
					}
					log.debug("flowControl setting is " + value + ", flow factor is " + flowControl);
				} else if (name.startsWith("mimetype.")) {
					// "mimetype." is 9 characters, so "mimetype.dsf" gives the type "dsf".
					String type = name.substring(9);
					if (Arrays.binarySearch(MIME_TYPE_ALIAS_TYPES, type) < 0) {
						log.error("LansaLor: incorrect type '" + type
						+ "' for mimeType option in 'serverOptions' property");
					}
					tempMimeTypeMap.put(type, entry.getValue());
				} else if ("language".equals(name)) {
					// if change language as a server option
					// sets the server language
					String errorMsg = setServerLanguage(entry.getValue());
					if (errorMsg != null) {
						log.error("LansaLor: " + errorMsg.substring(0, 1).toLowerCase()
								+ errorMsg.substring(1));
					}
					// if not the same as the starting display language,
					// set the display language to the specified one
					if (!displayLangServer.equals(displayLang)) {
						errorMsg = setLanguage(entry.getValue());
						if (errorMsg != null) {
							log.error("LansaLor: " + errorMsg.substring(0, 1).toLowerCase()
									+ errorMsg.substring(1));
						}
					}
				} else if ("indexartwork".equals(name)) {
					String value = entry.getValue();
					String lowerValue = value.toLowerCase();
					if ("auto".equals(lowerValue)) {
						folderIndexArtwork = false;
						autoIndexArtwork = true;
					} else if ("folder".equals(lowerValue)) {
						folderIndexArtwork = true;
						autoIndexArtwork = false;
					} else if ("all".equals(lowerValue)) {
						folderIndexArtwork = true;
						autoIndexArtwork = true;
					} else if ("none".equals(lowerValue)) {
						folderIndexArtwork = false;
						autoIndexArtwork = false;
					} else {
						log.error("LansaLor: incorrect value '" + value
						+ "' for indexArtwork in 'serverOptions' property");
					}
					artworkOptionSet = true;
				} else if ("artworkfolder".equals(name)) {
					String value = entry.getValue();
					try {
						createPath(value);
					} catch (CreatePathException e) {
						log.error("LansaLor: incorrect value '" + value
						+ "' for artworkFolder in 'serverOptions' property");
					}
					artworkFolder = value;
				} else if ("showalldiscs".equals(name)) {
					String value = entry.getValue();
					String lowerValue = value.toLowerCase();
					if ("true".equals(lowerValue)) {
						showAllDiscs = true;
					} else if ("false".equals(lowerValue)) {
						showAllDiscs = false;
					} else {
						log.error("LansaLor: incorrect value '" + value
						+ "' for showAllDiscs in 'serverOptions' property");
					}
				} else if ("recentadded".equals(name)) {
					int i = 0;
					String value = entry.getValue();
					try {
						i = Integer.parseInt(value);
						if (i <= 0 || i > 1000) {
							log.error("LansaLor: incorrect value for recentAdded in 'serverOptions' property");
						}
					} catch (NumberFormatException e) {
						log.error("LansaLor: incorrect number format for recentAdded in 'serverOptions' property");
					}
					log.debug("recentAdded setting is " + i);
					recentAddedItems = i;
					recentAddedDates = i;
				} else if ("recentplayed".equals(name)) {
					int i = 0;
					String value = entry.getValue();
					try {
						i = Integer.parseInt(value);
						if (i <= 0 || i > 1000) {
							log.error("LansaLor: incorrect value for recentPlayed in 'serverOptions' property");
						}
					} catch (NumberFormatException e) {
						log.error("LansaLor: incorrect number format for recentPlayed in 'serverOptions' property");
					}
					log.debug("recentPlayed setting is " + i);
					recentPlayedItems = i;
					recentPlayedFiles = recentPlayedItems + 20;
				} else if ("matchlimit".equals(name)) {
					long i = 0;
					String value = entry.getValue();
					try {
						i = Long.parseLong(value);
						if (i < 0) {
							log.error("LansaLor: incorrect value for matchLimit in 'serverOptions' property");
						}
					} catch (NumberFormatException e) {
						log.error("LansaLor: incorrect number format for matchLimit in 'serverOptions' property");
					}
					log.debug("matchLimit setting is " + i);
					matchLimit = i;
				} else if ("testscalable".equals(name)) {
					String value = entry.getValue();
					try {
						testScalable = Integer.parseInt(value);
						if (testScalable < 0) {
							log.error("LansaLor: incorrect value for testScalable in 'serverOptions' property");
						}
					} catch (NumberFormatException e) {
						log.error("LansaLor: incorrect number format for testScalable in 'serverOptions' property");
					}
					log.debug("testScalable setting is " + testScalable);
				} else {
					log.warning("Ignoring unexpected option name '" + entry.getKey()
							+ "' in 'serverOptions' property");
				}
			}
		}

		// For example, "indexArtwork" becomes "indexartwork/".
		artworkFolderPath = artworkFolder.toLowerCase() + "/";

		setIndexArtLastUpdate();

		if (flowControl == null) {
			// set default flowControl
			setFlowFactor(null);
		}

		// Applies the collected mime type aliases. A changed value replaces the entry and a null
		// value removes it. The map is locked per entry because other threads read it.
		for (Iterator<Entry<String, String>> iter = tempMimeTypeMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
			String type = entry.getKey();
			String newValue = entry.getValue();
			synchronized (mimeTypeAliasMap) {
				String value = mimeTypeAliasMap.get(type);
				if (newValue != null) {
					if (!newValue.equals(value)) {
						log.debug("setting serverOptions mimeType." + type + " to " + newValue);
						mimeTypeAliasMap.put(type, newValue);
					}
				} else if (value != null) {
					log.debug("removing serverOptions mimeType." + type + " setting");
					mimeTypeAliasMap.remove(type);
				}
			}
		}

		String nameList1 = context.getProperty("listViewAlbums", this);
		listViewAlbums = 0;
		if (nameList1 != null && !"".equals(nameList1)) {
			try {
				listViewAlbums = Integer.parseInt(nameList1);
				if (listViewAlbums < 0) {
					log.error("LansaLor: incorrect value for property 'listViewAlbums'");
				}
			} catch (NumberFormatException e) {
				log.error("LansaLor: incorrect number format for property 'listViewAlbums'");
			}
		}

		// move the "updateReminder" profile property to the runtime
		// properties
		String updateReminder = context.getProperty("updateReminder", this);
		if (updateReminder != null && !"".equals(updateReminder)) {
			runtime.saveProperty(null, "updateReminder", updateReminder);
			context.saveLocalProperty("updateReminder", "", this);
		}

		control.checkUpdateReminderProperty();

		synchronized (updateIDLock) {
			String updateID = context.getProperty("systemUpdateID", this);
			if (updateID != null && !"".equals(updateID)) {
				try {
					long i = Long.parseLong(updateID);
					if (i < 0) {
						context.saveLocalProperty("systemUpdateID", "", this);
						log.error("LansaLor: incorrect systemUpdateID value");
					}
					// The stored systemUpdateID is advanced by one on every start, and the
					// container cache is cleared because cached containers belong to the old ID.
					i++;
					log.debug("initial systemUpdateID is " + i);
					// Only the low 32 bits are kept. For example, a stored value of 4294967295
					// becomes 4294967296 after the increment and is published as 0.
					systemUpdateID = (int) (i & 0xffffffffL);

					// clear container cache when changing the SystemUpdateID
					clearContainerCache();

					saveSystemUpdateID(i);

				} catch (NumberFormatException e) {
					context.saveLocalProperty("systemUpdateID", "", this);
					log.error("LansaLor: incorrect systemUpdateID number format");
				}
			} else {
				systemUpdateID = 0;
				context.saveLocalProperty("systemUpdateID", "0", this);
			}
		}

		String excludePattern = context.getProperty("excludePattern", this);
		if (excludePattern != null && !"".equals(excludePattern)) {
			ArrayList<String> excludeList = parseCommaQuoteList(excludePattern.toLowerCase(), false);
			if (excludeList == null) {
				log.error("LansaLor: incorrect syntax for property 'excludePattern'");
			}
			excludePatterns = new PatternMatchList();
			for (int i = 0; i < excludeList.size(); i++) {
				PatternMatch match = new PatternMatch();
				String value = excludeList.get(i);
				// Compiles one lowercased pattern. The text before the first '*' is a prefix, each
				// text between two '*' is a "contains" part, and the tail is a final "contains"
				// part or, after a trailing '*', a remainder match. For "abc*def*" this gives
				// prefix "abc", contains "def", remainder. For "*x" it gives contains "x". A value
				// with no '*' is a plain prefix. Two adjacent '*' are reported as bad syntax.
				int k, l = value.indexOf('*');
				// excludePattern value may have multiple asterisk
				// characters
				if (l != -1) {
					if (l > 0) {
						log.debug("excludePattern " + i + ": adding PatternMatchPrefix("
								+ value.substring(0, l) + ")");
						match.add(new PatternMatchPrefix(value.substring(0, l)));
					}
					for (k = l; (l = value.indexOf('*', l + 1)) != -1; k = l) {
						if (l == k + 1) {
							log.error("LansaLor: incorrect syntax for excludePattern value '"
									+ value + "'");
						}
						log.debug("excludePattern " + i + ": adding PatternMatchContains("
								+ value.substring(k + 1, l) + ")");
						match.add(new PatternMatchContains(value.substring(k + 1, l)));
					}
					if (k == value.length() - 1) {
						log.debug("excludePattern " + i + ": adding PatternMatchRemainder()");
						match.add(new PatternMatchRemainder());
					} else {
						log.debug("excludePattern " + i + ": adding PatternMatchContains("
								+ value.substring(k + 1) + ")");
						match.add(new PatternMatchContains(value.substring(k + 1)));
					}
				} else {
					log.debug("excludePattern " + i + ": adding PatternMatchPrefix(" + value + ")");
					match.add(new PatternMatchPrefix(value));
				}
				excludePatterns.add(match);
			}
		} else {
			excludePatterns = null;
		}

		IndexItemTags indexTags2 = new IndexItemTags();
		String result = indexTags2.parseIndexTags(indexTags);
		if (result != null) {
			log.error("LansaLor: " + result.substring(0, 1).toLowerCase() + result.substring(1));
		}

		// For trial or full licenses, a profile whose version compares below 2.2 is upgraded once;
		// a profile with no version counts as 2.1. indexArtwork=auto is added unless the user set
		// it. The recent and audio index tags are appended when none of them exist, and the
		// version is then set to 2.2.
		if (compareVersion("2.2", programVersion) <= 0 && (isLicenseTypeTrial() || isLicenseTypeFull())) {
			// if indexArtwork is not set by the user, check whether upgrading
			// from older version
			String configVersion = null;
			try {
				configVersion = context.getProfileVersion();
				if (configVersion == null) {
					configVersion = "2.1";
				}
			} catch (LogErrorException e) {
				log.reportError("Error reading profile version: " + e.getMessage());
			}
			if (configVersion != null && compareVersion("2.2", configVersion) > 0) {
				if (!artworkOptionSet) {
					// set the indexArtwork option to "auto"
					autoIndexArtwork = true;
					if (serverOptions == null || "".equals(serverOptions)) {
						context.saveLocalProperty("serverOptions", "indexArtwork=auto", this);
					} else {
						context.saveLocalProperty("serverOptions", serverOptions
								+ ", indexArtwork=auto", this);
					}
				}
				if (!"".equals(indexTags)) {
					String newIndexTags = "";
					String hint = null;

					// if *RecentAdded and *RecentPlayed do not exist, add
					// them
					if (indexTags2.getRecentlyAddedIndex() == -1 && indexTags2.getRecentlyPlayedIndex() == -1) {
						hint = indexTags2.addIndexTag("*RecentAdded");
						if (hint == null) {
							hint = indexTags2.addIndexTag("*RecentPlayed");
						}
						if (hint == null) {
							newIndexTags += ", *RecentAdded, *RecentPlayed";
						}
					}

					// if #AudioData and #AudioFormat and #AudioQuality do not
					// exist, add them
					if (hint == null && !(indexTags2.isIndexTagName("#AudioData")
							|| indexTags2.isIndexTagName("#AudioFormat") || indexTags2.isIndexTagName("#AudioQuality"))) {
						hint = indexTags2.addIndexTag("#AudioData");
						if (hint == null) {
							hint = indexTags2.addIndexTag("#AudioFormat");
						}
						if (hint == null) {
							newIndexTags += ", #AudioData, #AudioFormat";
						}
					}
					if (hint == null) {
						// update profile property
						if (!"".equals(newIndexTags)) {
							context.saveLocalProperty("indexTags", indexTags + newIndexTags, this);
						}
					} else {
						log.error("LansaLor: " + hint.substring(0, 1).toLowerCase()
								+ hint.substring(1));
					}
				}
				String error = context.setProfileVersion("2.2");
				if (error != null) {
					log.reportError("Error setting profile version: " + error);
				}
			}
		}

		result = indexTags2.parseItemTags(itemTags);
		if (result != null) {
			log.error("LansaLor: " + result.substring(0, 1).toLowerCase() + result.substring(1));
		}

		// initialize tag names and related can't be final since must be
		// initialized here
		indexTagNames = indexTags2.getIndexTagNames();
		numIndexTags = indexTagNames.size();

		indexTagCustomNames = indexTags2.getIndexTagCustomNames();
		indexTagDisplayNames = indexTags2.getIndexTagDisplayNames();
		indexTagOriginalNames = indexTags2.getIndexTagOriginalNames();
		indexTagToDisplay = indexTags2.getIndexTagToDisplay();
		indexTagFromDisplay = indexTags2.getIndexTagFromDisplay();
		recentlyAddedIndex = indexTags2.getRecentlyAddedIndex();
		recentlyPlayedIndex = indexTags2.getRecentlyPlayedIndex();

		ArrayList<String> autoSelectValues = indexTags2.getAutoSelectValues();

		itemTagNames = indexTags2.getItemTagNames();
		numItemTags = itemTagNames.size();

		fileTagNames = indexTags2.getFileTagNames();
		fileTagSort = indexTags2.getFileTagSort();

		cachedTags = new Object[numItemTags];
		prevItemTags = null;

		// make sure fileTagNames includes all required tags
		for (int i = 0; i < REQUIRED_FILE_TAGS.length; i++) {
			String tag = REQUIRED_FILE_TAGS[i];
			if (!fileTagNames.contains(tag)) {
				fileTagNames.add(tag);
				fileTagSort.add(Character.valueOf('+'));
			}
		}

		// Format properties are appended after the required tags, and firstFormatProperty records
		// where that range starts.
		firstFormatProperty = fileTagNames.size();
		// make sure fileTagNames includes all format tags
		for (int i = 0; i < FORMAT_PROPERTIES.length; i++) {
			String tag = FORMAT_PROPERTIES[i];
			if (!fileTagNames.contains(tag)) {
				fileTagNames.add(tag);
				fileTagSort.add(Character.valueOf('+'));
			}
		}

		numFileTags = fileTagNames.size();
		for (int i = 0; i < numFileTags; i++) {
			fileTagMap.put(fileTagNames.get(i), i);
		}
		for (int i = 0; i < numIndexTags; i++) {
			indexTagMap.put(indexTagNames.get(i), i);
		}

		artFileTypeLocations = newHashMapArray(numIndexTags);

		ARTISTINDEX_TAG = getFileTagIndex("[artistIndex]");
		// fileTagMap.get results are unboxed into int, so every name looked up this way must be in
		// fileTagMap. Those in REQUIRED_FILE_TAGS are guaranteed by the loop above, while
		// getFileTagIndex is used for tags that may be absent and gives -1.
		ARTISTVALUE_TAG = fileTagMap.get("[artistValue]");

		DATE_TAG = getFileTagIndex("DATE");
		GENRE_TAG = getFileTagIndex("GENRE");

		ALBUMARTIST_TAG = fileTagMap.get("ALBUMARTIST");
		ALBUM_ARTIST_TAG = fileTagMap.get("ALBUM ARTIST");
		ARTIST_TAG = fileTagMap.get("ARTIST");
		TITLE_TAG = fileTagMap.get("TITLE");
		ALBUM_TAG = fileTagMap.get("ALBUM");
		indexTagMap.put("Album", ALBUM_TAG);
		GROUP_TAG = fileTagMap.get("GROUP");
		TRACKNUMBER_TAG = fileTagMap.get("TRACKNUMBER");
		DISCNUMBER_TAG = fileTagMap.get("DISCNUMBER");
		DISCSUBTITLE_TAG = fileTagMap.get("DISCSUBTITLE");

		COMPOSER_TAG = getFileTagIndex("COMPOSER");
		CONDUCTOR_TAG = getFileTagIndex("CONDUCTOR");
		ORCHESTRA_TAG = getFileTagIndex("ORCHESTRA");
		COMMENT_TAG = getFileTagIndex("COMMENT");
		LABEL_TAG = getFileTagIndex("LABEL");

		if (ARTISTINDEX_TAG == -1) {
			ARTISTINDEX_TAG = getFileTagIndex("#ARTISTINDEX");
		}
		AUDIOCHANNELS_TAG = getFileTagIndex("#AUDIOCHANNELS");
		AUDIODATA_TAG = getFileTagIndex("#AUDIODATA");
		AUDIODURATION_TAG = getFileTagIndex("#AUDIODURATION");
		AUDIOFORMAT_TAG = getFileTagIndex("#AUDIOFORMAT");
		AUDIOQUALITY_TAG = getFileTagIndex("#AUDIOQUALITY");
		INFOFILE_PROPERTY = getFileTagIndex("*INFOFILEURI");

		if (log.isDebug()) {
			log.debug("numIndexTags = " + numIndexTags);
			log.debug("numItemTags = " + numItemTags);
			for (int i = 0; i < indexTagNames.size(); i++) {
				log.debug("indexTagNames/" + i + " = " + indexTagNames.get(i));
			}
			for (int i = 0; i < indexTagCustomNames.size(); i++) {
				log.debug("indexTagCustomNames/" + i + " = " + indexTagCustomNames.get(i));
			}
			for (int i = 0; i < indexTagDisplayNames.size(); i++) {
				log.debug("indexTagDisplayNames/" + i + " = " + indexTagDisplayNames.get(i));
			}
			for (int i = 0; i < indexTagOriginalNames.size(); i++) {
				log.debug("indexTagOriginalNames/" + i + " = " + indexTagOriginalNames.get(i));
			}
			for (int i = 0; i < indexTagToDisplay.size(); i++) {
				log.debug("indexTagToDisplay/" + i + " = " + indexTagToDisplay.get(i));
			}
			for (int i = 0; i < indexTagFromDisplay.size(); i++) {
				log.debug("indexTagFromDisplay/" + i + " = " + indexTagFromDisplay.get(i));
			}
			for (int i = 0; i < numFileTags; i++) {
				log.debug("fileTagNames/" + i + " = " + fileTagNames.get(i) + " sort:" + fileTagSort.get(i));
			}
			for (Iterator<Entry<String, Integer>> iter = indexTagMap.entrySet().iterator(); iter
					.hasNext();) {
				Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();
				log.debug("indexTagMap/" + entry.getKey() + " = " + entry.getValue());
			}
			for (Iterator<Entry<String, Integer>> iter = fileTagMap.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();
				log.debug("fileTagMap/" + entry.getKey() + " = " + entry.getValue());
			}
		}

		// Two extra maps follow the file tags. FOLDER_NAME uses index numFileTags and NO_TAG uses
		// numFileTags + 1. With 20 file tags that is 22 maps, FOLDER_NAME = 20 and NO_TAG = 21.
		tagValueMaps = new TagValueMap[numFileTags + 2];
		for (int i = 0; i < tagValueMaps.length; i++) {
			tagValueMaps[i] = new TagValueMap();
		}

		// FOLDER_NAME follows the file tags
		FOLDER_NAME = numFileTags;

		// NO_TAG is fixed tag used to cache general values
		NO_TAG = numFileTags + 1;

		int index;
		boolean minus;
		String value;

		minusAliasTags = new boolean[numFileTags];
		isMinusAliasTags = false;

		// aliasTags is "Alias:Tag" pairs separated by commas. Both sides are upper-cased, and a
		// '-' before the target marks it as a minus alias. For example, "Band:-Artist" maps BAND
		// to ARTIST and flags the ARTIST file tag in minusAliasTags.
		for (int i = 0, j; i < aliasTags.length(); i = j + 1) {
			j = aliasTags.indexOf(',', i);
			if (j == -1) {
				j = aliasTags.length();
			}

			String prop = aliasTags.substring(i, j).trim();
			String key = "";
			value = "";
			int k = prop.indexOf(':');
			if (k > 0) {
				key = prop.substring(0, k).trim();
				value = prop.substring(k + 1).trim();
			}
			minus = false;
			if (value.startsWith("-")) {
				minus = true;
				value = value.substring(1);
			}

			if ("".equals(key) || "".equals(value) || key.indexOf('=') >= 0 || value.indexOf('=') >= 0
					|| key.charAt(0) == '[' || value.charAt(0) == '[' || key.charAt(0) == '#'
					|| value.charAt(0) == '#') {
				log.error("LansaLor: incorrect syntax for property 'aliasTags'");
			}
			String upperKey = key.toUpperCase();
			String upperValue = value.toUpperCase();
			// The first definition of an alias key wins; a repeat is reported as a duplicate.
			if (!aliasTagMap.containsKey(upperKey)) {
				aliasTagMap.put(upperKey, upperValue);
			} else {
				log.error("LansaLor: duplicate alias tag name '" + key
						+ "' in property 'aliasTags'");
			}

			if (minus) {
				minusAliasTagMap.put(upperKey, "-");
				index = getFileTagIndex(upperValue);
				if (index >= 0) {
					minusAliasTags[index] = true;
					isMinusAliasTags = true;
				}
			}
		}

		// Sized numFileTags + 2 so that the FOLDER_NAME and NO_TAG indexes are also valid here.
		customTag = new boolean[numFileTags + 2];
		customTagLastRule = new int[numFileTags];

		ALBUMARTIST_ERROR = cachedTagValue(NO_TAG, "[albumArtistError]");
		ARTISTVALUE_NONE = cachedTagValue(NO_TAG, "[artistValueNone]");
		SORTVALUE_NONE = cachedTagValue(NO_TAG, "[sortValueNone]");

		autoSelect = new IdentityString[numIndexTags];
		for (int i = 0; i < numIndexTags; i++) {
			String value2 = autoSelectValues.get(i);
			if (value2 != null) {
				autoSelect[i] = cachedTagValue(NO_TAG, value2);
			}
		}

		especialTag = new boolean[numFileTags];
		especialTag[TRACKNUMBER_TAG] = true;
		especialTag[DISCNUMBER_TAG] = true;
		especialTag[ALBUM_TAG] = true;
		especialTag[GROUP_TAG] = true;
		especialTag[TITLE_TAG] = true;
		especialTag[ALBUMARTIST_TAG] = true;
		especialTag[ALBUM_ARTIST_TAG] = true;
		especialTag[DISCSUBTITLE_TAG] = true;
		if (DATE_TAG != -1) {
			especialTag[DATE_TAG] = true;
		}

		value = context.getProperty("alphaGroup", this);
		if (value == null) {
			value = "";
		}

		// The alpha group slots sit above the file tag indexes. With 20 file tags they are 21 to
		// 24, and minAlphaGroups has 25 entries.
		ALBUMS_ALPHA = numFileTags + 1;
		ITEMS_ALPHA = numFileTags + 2;
		FOLDER_ALPHA = numFileTags + 3;
		ALL_ALPHA = numFileTags + 4;

		minAlphaGroups = new int[ALL_ALPHA + 1];

		// alphaGroup entries are comma separated, as "name" (minimum 1) or "name=min". For
		// example, "Artist=3, all" gives Artist 3 and ALL_ALPHA 1. Names match index tags
		// case-insensitively first, then all, albums, items and folder, with or without brackets.
		for (int i = 0, j; i < value.length(); i = j + 1) {
			j = value.indexOf(',', i);
			if (j == -1) {
				j = value.length();
			}
			String temp = value.substring(i, j).trim();
			index = temp.indexOf('=');
			int min;
			String groupName;
			if (index == -1) {
				groupName = temp.trim();
				min = 1;
			} else {
				groupName = temp.substring(0, index).trim();
				min = -1;
				try {
					min = Integer.parseInt(temp.substring(index + 1));
				} catch (NumberFormatException e) {
				}
				if (min < 0) {
					log.error("LansaLor: incorrect value for '" + groupName
							+ "' in property 'alphaGroup'");
				}
			}
			index = -1;
			for (int k = 0; k < indexTagNames.size(); k++) {
				if (indexTagNames.get(k).equalsIgnoreCase(groupName)) {
					index = k;
					break;
				}
			}
			if (index == -1) {
				if ("all".equalsIgnoreCase(groupName) || "[all]".equalsIgnoreCase(groupName)) {
					index = ALL_ALPHA;
				} else if ("albums".equalsIgnoreCase(groupName) || "[albums]".equalsIgnoreCase(groupName)) {
					index = ALBUMS_ALPHA;
				} else if ("items".equalsIgnoreCase(groupName) || "[items]".equalsIgnoreCase(groupName)) {
					index = ITEMS_ALPHA;
				} else if ("folder".equalsIgnoreCase(groupName) || "[folder]".equalsIgnoreCase(groupName)) {
					index = FOLDER_ALPHA;
				}
			}
			if (index == -1) {
				log.error("LansaLor: incorrect name '" + groupName
						+ "' in property 'alphaGroup'");
			}
			if (minAlphaGroups[index] != 0) {
				log.error("LansaLor: duplicate name '" + groupName
						+ "' in property 'alphaGroup'");
			}
			minAlphaGroups[index] = min;
		}

		// A value given for "all" fills every group that was left at 0. Explicit entries keep
		// their own value.
		if (minAlphaGroups[ALL_ALPHA] != 0) {
			for (int i = 0; i < ALL_ALPHA; i++) {
				if (minAlphaGroups[i] == 0) {
					minAlphaGroups[i] = minAlphaGroups[ALL_ALPHA];
				}
			}
		}

		String tagOptionsStr = context.getProperty("tagOptions", this);
		if (tagOptionsStr == null) {
			tagOptionsStr = "";
		}

		String customTagsStr = null;
		if (compareVersion("2", configVersion) > 0 || renameTags) {
			customTagsStr = context.getProperty("tagCustom", this);
			if (customTagsStr == null) {
				customTagsStr = "";
			}
			log.debug("propTagCustom is '" + customTagsStr + "'");

			boolean updateTagCustom = false;
			String artistDisplayRole = "AlbumArtist.displayRole={artist}";
			// The AlbumArtist displayRole default is added at most once per profile. The
			// "previousAlbumArtistDisplayRole" flag is saved whether or not tagCustom already had
			// a displayRole for it.
			if (!"true".equals(context.getProperty("previousAlbumArtistDisplayRole", this))) {
				if (!customTagsStr.toLowerCase().contains("albumartist.displayrole={")) {
					// The new entry is joined with ", " unless the text is empty or already ends
					// in a comma. For example, "A.x={y}" becomes "A.x={y},
					// AlbumArtist.displayRole={artist}".
					String temp = customTagsStr.trim();
					if ("".equals(temp)) {
						customTagsStr = artistDisplayRole;
					} else if (temp.endsWith(",")) {
						customTagsStr = temp + " " + artistDisplayRole;
					} else {
						customTagsStr = temp + ", " + artistDisplayRole;
					}
					updateTagCustom = true;
				}
				context.saveProperty("previousAlbumArtistDisplayRole", "true", this);
			}

			// unspecified composer displayRole property
			if (COMPOSER_TAG != -1) {
				// propIndexTags and propItemTags are non-null here because this block uses the
				// same condition under which they were built above.
				if (!propIndexTags.contains("composer") && !propItemTags.contains("composer")) {
					if (!customTagsStr.toLowerCase().contains("composer.displayrole={")) {
						String composerDisplayRole = "Composer.displayRole={artist}";
						String temp = customTagsStr.trim();
						if ("".equals(temp)) {
							customTagsStr = composerDisplayRole;
						} else if (temp.endsWith(",")) {
							customTagsStr = temp + " " + composerDisplayRole;
						} else {
							customTagsStr = temp + ", " + composerDisplayRole;
						}
						updateTagCustom = true;
					}
				}
			}
			if (updateTagCustom) {
				context.saveProperty("tagCustom", customTagsStr, this);
				log.debug("updated propTagCustom is '" + customTagsStr + "'");
			}
		}

		String propUpnpCustom = null;
		if (compareVersion("2", configVersion) <= 0) {
			propUpnpCustom = context.getProperty("upnpCustom", this);
			if (propUpnpCustom == null) {
				propUpnpCustom = "";
			}
			log.debug("propUpnpCustom is '" + propUpnpCustom + "'");
		}

		String formatOptions = context.getProperty("tagFormat", this);
		if (formatOptions == null) {
			formatOptions = "";
		}

		// Stock tagFormat values are reset to empty. The orchestra/conductor format is reset only
		// when one of those tags is absent.
		if ("artist.displayformat={$artist}".equals(formatOptions.toLowerCase())) {
			formatOptions = "";
			context.saveProperty("tagFormat", formatOptions, this);
		}
		if ("Artist.displayFormat={$artist$orchestra$conductor}".equals(formatOptions)
				&& (ORCHESTRA_TAG == -1 || CONDUCTOR_TAG == -1)) {
			formatOptions = "";
			context.saveProperty("tagFormat", formatOptions, this);
		}

		String tagValueStr = context.getProperty("tagValue", this);
		if (tagValueStr == null) {
			tagValueStr = "";
		}

		// fixed folder option constants and tagOptions array
		ALL_TAGS = numFileTags;
		FOLDER_OPTION = numFileTags + 1;
		ITEMS_OPTION = FOLDER_OPTION + 1;

		tagOptions = new TagOptionMap[ITEMS_OPTION + 1];
		displayFormats = new TagValueFormat[numFileTags];
		indexFormats = new TagValueFormat[numIndexTags];
		albumSortTags = null;
		folderSortTags = null;
		itemSortTags = null;

		// parse the tagOptions property and save the option values
		// in the tagOptions array
		parseTagOptions(tagOptionsStr, "tagOptions");

		ArrayList<Integer> artistTags = new ArrayList<Integer>();
		ArrayList<Integer> authorTags = new ArrayList<Integer>();

		// After an earlier tagCustom parse failure on a trial or full license with empty
		// upnpCustom, tagCustom is parsed again and the error flag is cleared. A new parse failure
		// sets the flag and falls back to an empty upnpCustom.
		if ("".equals(propUpnpCustom) && "true".equals(context.getLocalProperty("tagCustomError", this))
				&& (licenseTypeFromString == 3 || licenseTypeFromString == 2)) {
			context.saveLocalProperty("tagCustomError", null, this);
			propUpnpCustom = null;
			parseTagOptions(customTagsStr, "tagCustom");
		} else if (propUpnpCustom != null) {
			parseUpnpCustom(propUpnpCustom, artistTags, authorTags);
		} else {
			try {
				parseTagOptions(customTagsStr, "tagCustom");
			} catch (LogErrorException e) {
				propUpnpCustom = "";
				context.saveLocalProperty("tagCustomError", "true", this);
			}
		}

		parseTagOptions(formatOptions, "tagFormat");

		tagValueRuleList = new ArrayList<>();

		parseTagOptions(tagValueStr, "tagValue");

		// parseTagOptions for "tagValue" fills tagValueRuleList. The list is then frozen into an
		// array and dropped, so it must not be used after this point.
		tagValueRules = tagValueRuleList.toArray(new TagValueRule[tagValueRuleList.size()]);
		tagValueRuleList = null;

		// apply the ALL_TAGS tagOptions to all tags first
		if (tagOptions[ALL_TAGS] != null) {
			for (Iterator<Entry<String, String>> iter = tagOptions[ALL_TAGS].entrySet().iterator(); iter
					.hasNext();) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
				String name = entry.getKey();
				value = entry.getValue();
				for (int i = 0; i < numFileTags; i++) {
					parseTagOption(i, null, name, value, null, true);
				}
			}
		}

		for (int i = 0; i < numFileTags; i++) {
			TagOptionMap options = tagOptions[i];
			if (options == null) {
				continue;
			}
			String tagName = fileTagNames.get(i);
			Iterator<Entry<String, String>> iter = options.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
				String option = entry.getKey();
				value = entry.getValue();
				// Identity test: only the OPTION_DISABLE object itself counts as disabled, not a
				// parsed "-" string.
				if (value == OPTION_DISABLE) {
					continue;
				}

				// apply displayFormat and indexFormat tagOptions
				if ("displayFormat".equals(option)) {
					displayFormats[i] = createTagValueFormat(value, tagName + "." + option, null, false);
				} else if ("indexFormat".equals(option)) {
					if (i == ARTIST_TAG) {
						indexFormats[ARTISTINDEX_TAG] = createTagValueFormat(value, tagName + "." + option, null, false);
					} else {
						indexFormats[i] = createTagValueFormat(value, tagName + "." + option, null, false);
					}

					// apply displayRole tagOptions
				} else if ("displayRole".equals(option)) {
					parseDisplayRole(i, value, tagName + "." + option, artistTags, authorTags);
				}
			}
		}

		if (log.isDebug()) {
			for (int i = 0; i < artistTags.size(); i++) {
				int j = artistTags.get(i).intValue();
				String name = (j == ALBUMARTIST_TAG) ? "AlbumArtist" : itemTagNames.get(j);
				log.debug("artist role: " + name);
			}
			if (artistTags.size() == 0) {
				log.debug("artist role: none");
			}

			for (int i = 0; i < authorTags.size(); i++) {
				int j = authorTags.get(i).intValue();
				String name = (j == ALBUMARTIST_TAG) ? "AlbumArtist" : itemTagNames.get(j);
				log.debug("author role: " + name);
			}
			if (authorTags.size() == 0) {
				log.debug("author role: none");
			}

			boolean set = false;
			for (int i = 0; i < numFileTags; i++) {
				if (getTagOption(i, "display.multiTag") == OPTION_ENABLE) {
					String name = (i == ALBUMARTIST_TAG) ? "AlbumArtist" : itemTagNames.get(i);
					log.debug("multiTag: " + name);
					set = true;
				}
			}
			if (!set) {
				log.debug("multiTag: none");
			}
		}

		// calculate array of artistTags and authorTags indexes from file tag
		// indexes
		artistRoles = toIntArray(artistTags);
		authorRoles = toIntArray(authorTags);

		if (propUpnpCustom == null) {
			ArrayList<Integer> mullTagList = new ArrayList<Integer>();

			if (artistTags.size() > 0) {
				for (int j = 0; j < artistTags.size(); j++) {
					Integer k = artistTags.get(j);
					if (!mullTagList.contains(k)) {
						mullTagList.add(k);
					}
				}
			}
			if (authorTags.size() > 0) {
				for (int j = 0; j < authorTags.size(); j++) {
					Integer k = authorTags.get(j);
					if (!mullTagList.contains(k)) {
						mullTagList.add(k);
					}
				}
			}

			value = null;
			// roleTags is written only when the role tags differ from the default set: AlbumArtist
			// alone, or AlbumArtist and Composer when a Composer tag exists. For example, artist
			// roles {AlbumArtist} and author roles {Composer} match that set and give no roleTags
			// entry.
			if (!mullTagList.contains(ALBUMARTIST_TAG)
					|| (COMPOSER_TAG != -1 && !mullTagList.contains(COMPOSER_TAG))
					|| mullTagList.size() != ((COMPOSER_TAG != -1) ? 2 : 1)) {
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < mullTagList.size(); i++) {
					Integer k = mullTagList.get(i);
					int l = k.intValue();
					String name = (l == ALBUMARTIST_TAG) ? "AlbumArtist" : itemTagNames.get(l);
					if (builder.length() > 0) {
						builder.append(",");
					}
					builder.append(name);
				}
				value = builder.toString();
			}

			// set roleType based on artistTag and authorTag lists
			String artistValue = null;

			// roleType is "author" or "artist,author" whenever any author role exists; artist
			// roles alone write no roleType.
			if (authorTags.size() > 0) {
				if (artistTags.size() > 0) {
					artistValue = "artist,author";
				} else {
					artistValue = "author";
				}
			}

			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < numFileTags; i++) {
				if (getTagOption(i, "display.multiTag") == OPTION_ENABLE) {
					String name = (i == ALBUMARTIST_TAG) ? "AlbumArtist" : itemTagNames.get(i);
					if (builder.length() > 0) {
						builder.append(",");
					}
					builder.append(name);
				}
			}

			StringBuilder builder2 = new StringBuilder();
			if (value != null) {
				builder2.append("roleTags={");
				builder2.append(value);
				builder2.append("}");
			}
			if (artistValue != null) {
				if (builder2.length() > 0) {
					builder2.append(", ");
				}
				builder2.append("roleType={");
				builder2.append(artistValue);
				builder2.append("}");
			}
			if (builder.length() > 0) {
				if (builder2.length() > 0) {
					builder2.append(", ");
				}
				builder2.append("multiTag={");
				builder2.append(builder);
				builder2.append("}");
			}

			// When none of roleTags, roleType or multiTag applies, both upnpCustom and tagCustom
			// are cleared from the profile.
			if (builder2.length() > 0) {
				context.saveProperty("upnpCustom", builder2.toString(), this);
			} else {
				context.saveProperty("upnpCustom", null, this);
				context.saveProperty("tagCustom", null, this);
			}
		}

		// update configVersion to the module version
		context.saveProperty("configVersion", moduleVersion, this);

		// Waiters in getPingState are released here, after configuration is parsed but before the
		// content scan starts.
		setPingState("ready");

		// drop tagOptions entries that have no enabled options
		for (int i = 0; i < numFileTags; i++) {
			if (tagOptions[i] != null) {
				boolean isSet = false;
				Iterator<Entry<String, String>> iter = tagOptions[i].entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
					String key = (String) entry.getKey();
					if (!key.endsWith("=")) {
						value = (String) entry.getValue();
						if (value != OPTION_DISABLE) {
							isSet = true;
						}
					}
				}
				if (!isSet) {
					tagOptions[i] = null;
				}
			}
		}

		for (int i = 0; i < displayFormats.length; i++) {
			if (displayFormats[i] == null) {
				displayFormats[i] = new TagValueFormat(i);
			}
		}

		// When tagOptions set no album sort, the default sort is Album then Artist, each in the
		// direction configured for that file tag.
		if (albumSortTags == null) {
			albumSortTags = new int[2];
			albumSortTags[0] = ALBUM_TAG;
			albumSortTags[1] = ARTIST_TAG;
			albumSortDirection = new char[2];
			albumSortDirection[0] = fileTagSort.get(ALBUM_TAG);
			albumSortDirection[1] = fileTagSort.get(ARTIST_TAG);
		}

		customTagRules = new CustomTagRule[numFileTags][];
		for (int i = 0; i < numFileTags; i++) {
			TagOptionMap options = tagOptions[i];
			if (options != null) {
				ArrayList<CustomTagRule> array = new ArrayList<CustomTagRule>();
				Iterator<Entry<String, String>> iter = options.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
					String name = entry.getKey();
					value = entry.getValue();
					CustomTagRule rule = null;
					// Each rule option is a pair of entries: "name." holding the type, and
					// "name.<type>" holding the state. A rule is built only when that state is the
					// OPTION_ENABLE object. An ignore rule also needs a non-empty exception list.
					if ("reverseName.".equals(name)) {
						String key = name + value;
						if (OPTION_ENABLE == options.get(key)) {
							log.debug("adding custom tag rule " + key + " for tag " + i);
							index = parseCustomType(value);
							rule = new CustomTagRuleReverseName(index);
						}
					} else if ("yearOnly.".equals(name)) {
						String key = name + value;
						if (OPTION_ENABLE == options.get(key)) {
							log.debug("adding custom tag rule " + key + " for tag " + i);
							index = parseCustomType(value);
							rule = new CustomTagRuleYearOnly(index);
						}
					} else if ("yearMonth.".equals(name)) {
						String key = name + value;
						if (OPTION_ENABLE == options.get(key)) {
							log.debug("adding custom tag rule " + key + " for tag " + i);
							index = parseCustomType(value);
							rule = new CustomTagRuleYearMonth(index);
						}
					} else if ("decade.".equals(name)) {
						String key = name + value;
						if (OPTION_ENABLE == options.get(key)) {
							log.debug("adding custom tag rule " + key + " for tag " + i);
							index = parseCustomType(value);
							rule = new CustomTagRuleDecade(index);
						}
					} else if ("ignore.".equals(name)) {
						String key = name + value;
						String exceptions = options.get(key);
						if (OPTION_DISABLE != exceptions) {
							ArrayList<String> exceptionList = parseCommaQuoteList(exceptions, true);
							if (exceptionList == null) {
								log.error("LansaLor: incorrect syntax for '" + key + "' in property 'tagOptions'");
							}
							if (exceptionList.size() > 0) {
								log.debug("adding custom tag rule " + key + " for tag " + i);
								index = parseCustomType(value);
								rule = new CustomTagRuleIgnore(index, exceptionList);
							}
						}
					}
					if (rule != null) {
						array.add(rule);
					}
				}
				CustomTagRule[] rules = null;
				if (array.size() > 0) {
					rules = array.toArray(new CustomTagRule[array.size()]);
				}
				customTagRules[i] = rules;
			}
		}

		if (streamerEnabled && compareVersion("2.2", programVersion) <= 0 && compareVersion("2.0.112", streamerVersion) <= 0) {
			context.setProperty("transcodeInit", "true", streamer);
		}

		// delayStart option delays the LansaLor initialization
		String delayStartStr = context.getProperty("delayStart", this);
		int delayStart = 0;
		if (delayStartStr != null && !"".equals(delayStartStr)) {
			try {
				delayStart = Integer.parseInt(delayStartStr);
				if (delayStart < 0) {
					log.error("LansaLor: incorrect value for property 'delayStart'");
				}
			} catch (NumberFormatException e) {
				log.error("LansaLor: incorrect number format for property 'delayStart'");
			}
		}

		checkStopping();
		// The delay is in seconds and applies only to a first start that isn't a relaunch. A value
		// of 5 sleeps 5000 ms.
		if (delayStart > 0 && !restarted && !relaunch) {
			try {
				Thread.sleep(delayStart * 1000);
			} catch (InterruptedException e) {
				log.error("LansaLor: startup thread interrupted");
			}
		}

		lastEventTime = System.currentTimeMillis();

		checkStopping();
		try {
			context.componentStarted(this);
		} catch (org.midaza.ActionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof InterruptedException) {
				log.error("LansaLor: startup thread interrupted");
			} else {
				throw new LogErrorException(e);
			}
		}

		contentDirNames = new String[8];
		contentDirValid = new boolean[8];
		int invalidCount = 0;
		numContentDirs = 0;

		// test, set, or get the content directory
		if (contentDirProp != null && !"".equals(contentDirProp)) {
			// contentDir holds one directory per line, and empty lines are skipped. A directory
			// that fails checkContentDirPath is still added, with contentDirValid set to false. An
			// error is reported only when every directory is invalid.
			for (int i = 0, j; i < contentDirProp.length(); i = j + 1) {
				j = contentDirProp.indexOf('\n', i);
				if (j == -1) {
					j = contentDirProp.length();
				}
				if (i == j) {
					continue;
				}
				if (numContentDirs == 8) {
					log.error("LansaLor: can't have more than 8 content directories");
				}
				String propDir = contentDirProp.substring(i, j).trim();
				Path dir = getContentDirPath(propDir);

				contentDirError = checkContentDirPath(dir);
				if (contentDirError != null) {
					invalidCount++;
				}

				String dirName = getContentDirName(dir);
				if (dirName == null) {
					log.error("LansaLor: content directory has no name: " + propDir);
				}

				// Each directory name must not conflict with an earlier one, because the name is
				// also the key in contextDirs and part of its URL prefix.
				for (int k = 0; k < numContentDirs; k++) {
					if (checkContentDirNameConflict(contentDirNames[k], dirName)) {
						log.error("LansaLor: content directory name conflict: " + dirName);
					}
				}

				log.debug("adding content directory " + propDir + " dirName=" + dirName);

				contentDirNames[numContentDirs] = dirName;
				contentDirValid[numContentDirs] = (contentDirError == null);
				contentDirs[numContentDirs++] = dir;
				contextDirs.put(dirName, dir);
			}
			if (numContentDirs == 0) {
				log.error("LansaLor: no content directory selected");
			} else if (numContentDirs == invalidCount) {
				log.error("LansaLor: no valid content directory found");
			}
		} else {
			// With no contentDir set, the directory comes from the watch UI, where this call waits
			// until a value is given, or else from the control. On Linux the fallbacks are the
			// user's Music folder and then /Music. The result is saved as contentDir.
			String selectedDir = null;
			if (watch != null) {
				contentDirWait = new WaitLatch("ContentDirWait", log);
				context.setProperty("getContentDir", "true", this);
				runtime.propertyUpdated(context.getComponentName(this),
						"getContentDir");
				contentDirWait.waitForSignal();
				contentDirWait = null;
				context.setProperty("getContentDir", "", this);
				String dir = context.getProperty("contentDir", this);
				if (dir == null || "".equals(dir)) {
					selectedDir = "";
				} else {
					selectedDir = dir;
				}
			} else {
				selectedDir = control.getContentDirectory();
			}

			if (selectedDir == null && isLinux) {
				String home = System.getProperty("user.home");
				if (home != null) {
					File autoMusic = new File(home + "/Music");
					if (autoMusic.exists()) {
						selectedDir = autoMusic.getPath();
					}
				}
				if (selectedDir == null) {
					File autoMusic = new File("/Music");
					if (autoMusic.exists()) {
						selectedDir = autoMusic.getPath();
					}
				}
			}

			checkStopping();
			if (selectedDir == null) {
				log.error("LansaLor: no content directory selected");
			} else {
				Path dir = getContentDirPath(selectedDir);

				contentDirError = checkContentDirPath(dir);
				if (contentDirError != null) {
					log.error(contentDirError);
				}

				String dirName = getContentDirName(dir);
				if (dirName == null) {
					log.error("LansaLor: content directory has no name: " + selectedDir);
				}
				String path = PathUtil.toString(dir);
				log.debug("setting content directory " + path + " dirName=" + dirName);

				context.saveLocalProperty("contentDir", path, this);

				contentDirNames[numContentDirs] = dirName;
				contentDirValid[numContentDirs] = true;
				contentDirs[numContentDirs++] = dir;
				contextDirs.put(dirName, dir);
			}
		}

		cacheFiles = new Path[numContentDirs];
		cacheData = new RandomAccessFile[numContentDirs];
		cacheDataLock = new Object[numContentDirs];
		allCacheItems = new CacheItems[numContentDirs];

		String componentName = context.getComponentName(this);
		this.http = (HTTPContext) context.getService("org.midaza.lib.HTTPService", HTTPContext.class);
		this.http.setPath(componentName,
				new ServerRequestHandler(this, contextDirs, http, streamerFactory, this.log));

		for (int i = 0; i < numContentDirs; i++) {
			contextDirPrefix[i] = componentName + "/*/"
					+ HTTPContext.urlEncodePath(contentDirNames[i] + "/", '*');
			cacheDataLock[i] = new Object();
		}

		if (streamerEnabled) {
			StreamCallback callback = new StreamCallback();
			try {
				urlFactory.setStreamCallback(callback);
			} catch (AbstractMethodError e) {
				// older streamers do not implement setStreamCallback
			}
			http.setPath("minimstreamer", new StreamerRequestHandler());
		}

		if (tagUpdateFile != null) {
			getTagUpdates(tagUpdateFile);
		}

		// The tag changes log is opened only when there are tag updates to record.
		if (tagChangesLog != null && !tagUpdates.isEmpty()) {
			try {
				log.debug("Opening tag changes log file " + PathUtil.toString(tagChangesLog));
				OutputStream output = Files.newOutputStream(tagChangesLog);
				tagWriter = new BufferedWriter(new OutputStreamWriter(output, UTF8_CHARSET));
			} catch (IOException e) {
				try {
					if (tagWriter != null) {
						try {
							tagWriter.close();
						} catch (IOException e1) {
						}
						tagWriter = null;
					}
				} finally {
					checkStopping();
					log.errorEx("LansaLor: error opening tag changes log file "
							+ PathUtil.toString(tagChangesLog), e);
				}
			}
		}

		if (resourceInfo > 0) {
			printResourceInfo("properties processed");
		}

		// The recent directory lives under the config parent's etc on isSynology, otherwise beside
		// the user etc directory or, without one, beside etc.
		if (recentlyAddedIndex >= 0 || recentlyPlayedIndex >= 0) {
			if (isSynology) {
				recentDir = configParentDir.resolve("etc/recent");
			} else {
				recentDir = ((userEtcDirPath != null) ? userEtcDirPath.getParent() : etcDirPath.getParent())
						.resolve("recent");
			}

			if (isMelco) {
				FileSystem fileSystem = recentDir.getFileSystem();
				UserPrincipalLookupService userPrincipalLookupService = fileSystem
						.getUserPrincipalLookupService();
				if (rootUserPrincipal == null) {
					try {
						rootUserPrincipal = userPrincipalLookupService.lookupPrincipalByName("root");
					} catch (IOException e) {
						log.errorEx("LansaLor: error getting root user principal for " + recentDir, e);
					}
				}
				if (rootGroupPrincipal == null) {
					try {
						rootGroupPrincipal = userPrincipalLookupService.lookupPrincipalByGroupName("root");
					} catch (IOException e) {
						log.errorEx("LansaLor: error getting root group principal for " + recentDir, e);
					}
				}
			}

			if (!Files.exists(recentDir)) {
				try {
					if (isSynology || isMelco) {
						Files.createDirectories(recentDir,
								PosixFilePermissions.asFileAttribute(ownerWriteableDirectory));
					} else {
						Files.createDirectories(recentDir);
					}
				} catch (IOException e) {
					log.errorEx("LansaLor: error creating directory " + recentDir, e);
				}
			} else if (isMelco) {
				updateMelcoPermissions(ownerWriteableDirectory, ownerWriteableFile);
			}

			if (recentlyAddedIndex >= 0) {
				addedDatesPath = recentDir.resolve("added-dates.txt");
				addedFilesPath = recentDir.resolve("added-files.txt");
			}

			if (recentlyPlayedIndex >= 0) {
				playedFilesPath = recentDir.resolve("played-files.txt");
			}
		}

		if (recentlyAddedIndex >= 0) {
			addedDates = new HashMap<>();
			firstAddedDate = 0;
			readAddedDates();
			// With no earlier added dates on record, the first added date is taken as now.
			if (firstAddedDate == 0) {
				firstAddedDate = System.currentTimeMillis();
			}
			addedItemsMap = new HashMap<>();
			addedDatesMap = new HashMap<>();
			lastAddedComparatorMap = new HashMap<>();
			lastAddedSortedSet = new TreeSet<>(LAST_ADDED_COMPARATOR);
		}

		// With more than one content directory, folder 0 gets child 1, and a "contentDirs" entry
		// is added to allFolders.
		if (numContentDirs > 1) {
			log.trace("childFolders[0] = 1");
			childFolders.put(0, 1);
			allFolders.add(cachedTagValue(NO_TAG, "contentDirs"));
		}

		updateTagsContext = new UpdateTagsContext();

		if (enableInfoFileMap) {
			infoFileMap = new HashMap<>();
		}

		// Each content directory is read in turn. The finally block closes the tag changes writer
		// and forces it to disk even when the scan throws.
		try {
			for (int i = 0; i < numContentDirs; i++) {
				contentDirIndex = i;
				contentDir = contentDirs[i];
				FileSystem fileSys = contentDir.getFileSystem();
				char separator = fileSys.getSeparator().equals("\\") ? '\\' : 0;
				readFiles(contentDirNames[i]);
			}
		} finally {
			updateTagsContext = null;
			infoFileMap = null;
			try {
				if (tagWriter != null) {
					try {
						tagWriter.close();
					} catch (IOException e) {
						if (!isStoppingException) {
							checkStopping();
							log.errorEx("LansaLor: error closing tag changes log file "
									+ PathUtil.toString(tagChangesLog), e);
						}
					}
					tagWriter = null;
				}
			} finally {
				if (tagChangesLog != null && !tagUpdates.isEmpty()) {
					log.debug("Forcing sync for tag changes log file " + PathUtil.toString(tagChangesLog));
					FileChannel channel = null;
					try {
						channel = FileChannel.open(tagChangesLog, StandardOpenOption.WRITE);
						channel.force(true);
					} catch (IOException e) {
						log.debug("Unable to force sync for tag changes log file "
								+ PathUtil.toString(tagChangesLog));
					} finally {
						if (channel != null) {
							try {
								channel.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}

		// Set only after every content directory was read. A restart that finds it false rescans
		// even if a rescan wasn't requested.
		scanCompleted = true;
		doScanFiles = false;

		// A "full" startup scan is one-shot: the property is put back to "true" once it has run.
		if (doFullRescan) {
			doFullRescan = false;
			context.saveLocalProperty("startupScan", "true", this);
		}

		if (relaunchScan) {
			relaunchScan = false;
			runtime.setProperty(null, "relaunch.scan", "false");
		}

		if (resourceInfo > 0) {
			printResourceInfo("processed all audio files");
		}

		// create the merged albums
		constructMergedAlbums();

		if (resourceInfo > 0) {
			printResourceInfo("merged albums constructed");
		}

		log.debug("Finished scanning audio files");

		if (recentlyAddedIndex >= 0) {
			int size = addedItemsMap.size();
			log.debug("addedItemsMap contains " + size + " entries");
			log.debug("addedDatesMap contains " + addedDatesMap.size() + " entries");
			// Moves each item found during the scan into the recent list and into addedDates,
			// keyed by name with the same date.
			for (Iterator<Entry<String, CacheItem>> iter = addedItemsMap.entrySet().iterator(); iter
					.hasNext();) {
				Map.Entry<String, CacheItem> entry = (Map.Entry<String, CacheItem>) iter.next();
				CacheItem item = (CacheItem) entry.getValue();
				Long date = addedDatesMap.get(item);
				addRecentCacheItem(item, date);
				String name = (String) entry.getKey();
				addedDates.put(name, date);
			}
			addedItemsMap = null;
			addedDatesMap = null;

			log.debug("lastAddedComparatorMap contains " + lastAddedComparatorMap.size() + " entries");
			log.debug("lastAddedSortedSet contains " + lastAddedSortedSet.size() + " items");

			// The recent list is rebuilt under the write lock so readers never see a partly filled
			// map.
			lastAddedWriteLock.lock();
			try {
				lastAddedItems = new LastItemsMap(lastAddedLock, recentAddedItems);
				for (Iterator<CacheItem> iter = lastAddedSortedSet.iterator(); iter.hasNext();) {
					CacheItem item = (CacheItem) iter.next();
					Long date = lastAddedComparatorMap.get(item);
					lastAddedItems.put(item, date);
				}
				log.debug("lastAddedItems size is " + lastAddedItems.itemCount());
			} finally {
				lastAddedWriteLock.unlock();
			}
			lastAddedSortedSet = null;
			lastAddedComparatorMap = null;

			// write contents of addedDates to file
			if (size > 0) {
				ArrayList<String> keys = new ArrayList<String>(addedDates.keySet());
				Collections.sort(keys, ADDED_DATES_COMPARATOR);
				size = writeAddedDates(keys);
				log.debug("addedDates size is " + size);
			}

			size = writeLastItems(addedFilesPath, lastAddedItems, lastAddedFileWriteLock);
			log.debug("addedFiles size is " + size);

			lastAddedReadLock.lock();
			try {
				systemLastAddedModified = lastAddedItems.getModified();
				log.debug("systemLastAddedModified is " + systemLastAddedModified);
			} finally {
				lastAddedReadLock.unlock();
			}
		}

		// lastPlayedItems survives a restart. It is cleared and given the current limit instead of
		// being replaced, so other holders of the object see the new contents.
		synchronized (lastPlayedItemsLock) {
			if (recentlyPlayedIndex >= 0) {
				if (lastPlayedItems == null) {
					lastPlayedItems = new LastItemsMap(lastPlayedLock, recentPlayedItems);
				} else {
					lastPlayedWriteLock.lock();
					try {
						lastPlayedItems.clear();
						lastPlayedItems.setMaxItems(recentPlayedItems);
					} finally {
						lastPlayedWriteLock.unlock();
					}
				}

				lastPlayedLines = readLastPlayedItems(playedFilesPath, lastPlayedItems,
						lastPlayedFileReadLock);
				// if too many lines, rewrite file
				if (lastPlayedLines > recentPlayedFiles) {
					lastPlayedLines = writeLastItems(playedFilesPath, lastPlayedItems,
							lastPlayedFileWriteLock);
				}

				lastPlayedReadLock.lock();
				try {
					systemLastPlayedModified = lastPlayedItems.getModified();
					log.debug("systemLastPlayedModified is " + systemLastPlayedModified);
				} finally {
					lastPlayedReadLock.unlock();
				}

				lastPlayedItemsEnabled = true;
			} else {
				lastPlayedItemsEnabled = false;
			}
		}

		if (allTagsFile != null) {
			BufferedWriter tagStream = null;
			try {
				log.debug("Opening all tags output file " + PathUtil.toString(allTagsFile));
				OutputStream output = Files.newOutputStream(allTagsFile);
				tagStream = new BufferedWriter(new OutputStreamWriter(output, UTF8_CHARSET));
			} catch (IOException e) {
				try {
					if (tagStream != null) {
						try {
							tagStream.close();
						} catch (IOException e1) {
						}
					}
				} finally {
					checkStopping();
					log.errorEx("LansaLor: error opening all tags output file "
							+ PathUtil.toString(allTagsFile), e);
				}
			}
			ArrayList<String> tagList = new ArrayList<String>(allTags);
			Collections.sort(tagList);
			try {
				for (int i = 0; i < tagList.size(); i++) {
					tagStream.write(tagList.get(i));
					tagStream.newLine();
				}
			} catch (IOException e) {
				try {
					tagStream.close();
				} catch (IOException e1) {
				}
				tagStream = null;
				checkStopping();
				log.errorEx("LansaLor: error writing all tags output file "
						+ PathUtil.toString(allTagsFile), e);
			} finally {
				try {
					if (tagStream != null) {
						try {
							tagStream.close();
						} catch (IOException e) {
							if (!isStoppingException) {
								checkStopping();
								log.errorEx("LansaLor: error closing all tags output file "
										+ PathUtil.toString(allTagsFile), e);
							}
						}
					}
				} finally {
					log.debug("Forcing sync for all tags output file " + PathUtil.toString(allTagsFile));
					FileChannel channel = null;
					try {
						channel = FileChannel.open(allTagsFile, StandardOpenOption.WRITE);
						channel.force(true);
					} catch (IOException e) {
						log.debug("Unable to force sync for all tags output file "
								+ PathUtil.toString(allTagsFile));
					} finally {
						if (channel != null) {
							try {
								channel.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}

		log.debug("tags matched and cached: " + cachedTagsMatch);

		if (resourceInfo > 0) {
			printResourceInfo("tags matched and cached");
		}

		// resolve playlists
		for (int i = 0; i < allPlaylists.size(); i++) {
			Playlist playlist = allPlaylists.get(i);
			playlist.readFileEntries();
			playlist.resolveFiles();
		}
		log.debug("resolved playlist items");

		if (resourceInfo > 0) {
			printResourceInfo("resolved playlist items");
		}

		log.warning("Library contains " + numAudioItems + " audio files in " + dirIndex + " folders");

		// Keys are assigned after sorting, so each playlist, item and album key equals its
		// position in sorted order.
		Collections.sort(allPlaylists);
		for (int i = 0; i < allPlaylists.size(); i++) {
			Playlist playlist = allPlaylists.get(i);
			playlist.setKey(i);
		}

		allItems.sortItems(ITEM_LIST_COMPARATOR);
		for (int i = 0; i < allItems.size(); i++) {
			allItems.get(i).setKey(i);
		}

		allAlbums.sortAlbums();
		for (int i = 0; i < allAlbums.size(); i++) {
			CompleteAlbum album = (CompleteAlbum) allAlbums.get(i);
			album.setKey(i);
		}

		RootParentContainer parentContainer = new RootParentContainer();
		rootContainer = new TagContainer("root", "0", "-1", parentContainer,
				NULL_FILTER, allPlaylists, allItems, NULL_FILTER_CHAIN, null);
		populateContainer("0", false);

		rootContainer.getContentsDIDL(new StringBuilder(), 0, 0, "", "");

		// clear objects not used after startup
		tagValueMaps = null;
		aliasTagMap = null;
		minusAliasTagMap = null;
		minusAliasTags = null;
		albumSortTagNames = null;
		contentDir = null;
		contentDirURI = null;
		contentDirSeparator = 0;
		allTags = null;
		cacheFileTags = null;
		customTagRules = null;
		tagUpdates = null;
		inCache = null;
		outCache = null;
		outCacheTemp = null;
		cachedItem = null;
		cachedFolder = null;
		currentFolder = null;
		validCachedFolder = null;
		cachedTags = null;
		dirAlbums = null;
		dirAlbumGroups = null;
		dirNonAlbumGroups = null;
		dirItemGroups = null;
		dirAudioItems = null;
		dirPlaylists = null;
		dirFiles = null;
		cacheVersion = null;
		streamIDs = null;

		if (resourceInfo > 0) {
			printResourceInfo("root container created");
		}

		ohnet = (OhNetActions) context.getService("org.midaza.lib.OhNetService",
				OhNetActions.class);

		// The device starts only after the root container is built, so it never serves an empty
		// tree.
		startDevice();

		ohnet.addDevice(new DeviceStartAction(), new DeviceStopAction());
	}

}

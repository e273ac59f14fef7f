package com.lansalor;

import com.lansalor.reader.ADTSFileReader;
import com.lansalor.reader.AIFFFileReader;
import com.lansalor.reader.CustomInputStream;
import com.lansalor.reader.DFFFileReader;
import com.lansalor.reader.DSFFileReader;
import com.lansalor.reader.FLACFileReader;
import com.lansalor.reader.FileReader;
import com.lansalor.reader.MP4FileReader;
import com.lansalor.reader.MPEGFileReader;
import com.lansalor.reader.OggFileReader;
import com.lansalor.reader.WaveFileReader;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;
import org.solnonix.net.device.ActionError;

public class Server
implements Component, PropertyCallback, PropertyListener
{
	private static final ActionError ACTION_ERROR_701 =
		new ActionError("No such object", 701);
	private static final ActionError ACTION_ERROR_710 =
		new ActionError("No such container", 710);

	private static final Charset UTF8_CHARSET =
		StandardCharsets.UTF_8;
	private static final Charset M3U_CHARSET =
		getM3UCharset();
	private static final boolean isMacOSX =
		isMacOSX();

	/**
	 * The marker is recognised by identity, never by its contents.
	 */
	private final CachedItem FOLDER_END_ITEMS_MARKER = new CachedItemMarker();
	private int TITLE_TAG;
	private Log log;
	private int recentlyAddedIndex;
	private ItemList allItems;
	private AlbumList allAlbums;
	private ArrayList<Playlist> allPlaylists;
	private ArrayList<ContainedItem> allContainedItems;
	private Map<String, Container<? extends Contained>> containers = new HashMap<>();
	private Object containersLock = new Object();
	private TagContainer rootContainer;
	private Path contentDir;
	private Path inCache;
	private CustomInputStream cacheInStr;
	private DataInputStream cacheIn;
	private boolean cacheInClosed;
	private CachedItem cachedItem;
	private String cachedFolder;
	private String currentFolder;
	private Map<Path, BasicFileAttributes> dirFiles;
	private Path allTagsFile;
	private String cacheVersion;
	private boolean doFullRescan;
	
	private abstract class CachedFileItem
	extends CachedItem
	{
		protected CachedFileItem(String relativePath)
		{
			super(relativePath);
		}
		
		public abstract String getItemPath();
		
		public abstract String getItemAbsolutePath();
		
		public abstract boolean isAdded();
		
		public abstract void setAdded(boolean added);
	}
	
	/**
	 * Carries the UPnP error to report. The one-argument constructor leaves the error null.
	 */
	private static class ActionException
	extends RuntimeException
	{
		private ActionError error;
		
		public ActionException(String message)
		{
			super(message);
		}
		
		public ActionException(String message, ActionError error)
		{
			super(message);
			this.error = error;
		}
		
		public ActionError getError()
		{
			return error;
		}
	}

	public static class CreatePathException
	extends Exception
	{
		public CreatePathException(RuntimeException e)
		{
			super(e);
		}
	}
	
	private abstract class Contained
	implements Comparable<Contained>
	{
		protected String title, id, parentID;

		public Contained(String title, String id, String parentID)
		{
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}
		
		/**
		 * A null other sorts after this object.
		 */
		public int compareTo(Contained other)
		{
			if (other != null) {
				return title.compareTo(other.title);
			} else {
				return -1;
			}
		}

		public String getTitle()
		{
			return title;
		}
		
		public String getID()
		{
			return id;
		}
		
		public String getParentID()
		{
			return parentID;
		}
		
		public Container<? extends Contained> getParent()
		{
			return findContainer(parentID);
		}
		
		public Item getSortableItem()
		{
			throw new ActionException("LansaLor: getSortableItem not supported for " +
			                          "container " + id, ACTION_ERROR_720);
		}
		
		public abstract void getDIDL(StringBuilder xmlBuffer,
		                             String filter,
		                             String childFilter);
	}
	
	private interface ContainedItem
	{
		public String getTitle();
		public int getKey();
		public void setKey(int key);
		public String getKeyString();
		public String getDisplayTitle();
		public Contained createContainerItem(String containerID, String objectID);
		public PictureInfo getAlbumArtInfo();
		public String getSearchResource();
	}
	
	private CachedFileItem readMetadata(Path file,
	                                    String relativePath,
	                                    int folderTagID)
	{
		checkStopping();
		String filename = PathUtil.toString(file.getFileName()).
			                                   toLowerCase();
		// file type codes: 1 FLAC, 2 MP4, 3 MP3, 4 AIFF, 5 WAV, 6 AAC,
		// 7 DSF, 8 DFF, 9 Ogg, 10 M3U, 11 M3U8
		int fileType;
		// ".m3u8" does not end with ".m3u", so the two playlist tests cannot shadow each other.
		// Any other extension is not a media file and yields null.
		if (filename.endsWith(".flac")) {
			fileType = 1;
		} else if (filename.endsWith(".mp4") ||
		           filename.endsWith(".m4a") ||
		           filename.endsWith(".m4b")) {
			fileType = 2;
		} else if (filename.endsWith(".mp3")) {
			fileType = 3;
		} else if (filename.endsWith(".aif") ||
		           filename.endsWith(".aiff")) {
			fileType = 4;
		} else if (filename.endsWith(".wav")) {
			fileType = 5;
		} else if (filename.endsWith(".aac")) {
			fileType = 6;
		} else if (filename.endsWith(".dsf")) {
			fileType = 7;
		} else if (filename.endsWith(".dff")) {
			fileType = 8;
		} else if (filename.endsWith(".ogg")) {
			fileType = 9;
		} else if (filename.endsWith(".m3u")) {
			fileType = 10;
		} else if (filename.endsWith(".m3u8")) {
			fileType = 11;
		} else {
			return null;
		}

		boolean added = false;
		// The cache is consulted only while the folder being scanned is the folder the cache
		// reader is positioned in. Cache entries are stored in scan order, so this loop walks
		// forward through them in step with the files of the folder.
		if (cacheIn != null &&
		    (cachedFolder == null ||
		     currentFolder.equals(cachedFolder))) {
			// Each pass compares one cache entry with this file. A matching, unchanged entry is
			// returned. A changed entry is discarded and the file is re-read. An entry for another
			// file that still exists is kept for a later call, and this file counts as added. An
			// entry whose file is gone is dropped, and the loop moves to the next entry.
			for (;;) {
				if (cachedItem == null) {
					try {
						// cache entry types: 1 and 3 audio items, 6 playlist,
						// 8 end of folder items
						int entryType = 0;
						try {
							entryType = cacheIn.readInt();
							if (log.isTrace()) {
								log.trace("readMetadata: " +
								          "reading cache entry " +
								          CACHE_ENTRY_TYPES[entryType]);
							}
						} catch (EOFException e) {
							// end of cache
							log.debug("reached end of input cache file " +
							          PathUtil.toString(inCache.getFileName()));
							try {
								cacheIn.close();
							} catch (IOException e2) {
							}
							cacheIn = null;
							cacheInStr = null;
							cacheInClosed = true;
							break;
						}
						if (entryType == 3 ||
						    entryType == 1) {
							// Each entry is laid out as type int, length int, UTF path, then data.
							// The end offset is the offset after the length field plus the length,
							// e.g. 100 + 40 = 140. readData uses it to stay aligned with the next
							// entry.
							int cacheEntryLength = cacheIn.readInt();
							long fileOffset =
								cacheInStr.getOffset() + cacheEntryLength;
							String entryPath = cacheIn.readUTF();
							CachedAudioItem audioCacheItem =
								new CachedAudioItem(entryPath);
							audioCacheItem.readData(fileOffset);
							// An incomplete entry is skipped. cachedItem stays null, so the loop
							// exits below and this file is read from disk.
							if (!audioCacheItem.isIncomplete()) {
								cachedItem = audioCacheItem;
							}
						} else if (entryType == 6) {
							int cacheEntryLength = cacheIn.readInt();
							long fileOffset =
								cacheInStr.getOffset() + cacheEntryLength;
							String entryPath = cacheIn.readUTF();
							int extIndex = entryPath.lastIndexOf('.');
							// The title is the name between the last '/' and the extension, e.g.
							// "a/b/Mix.m3u" gives "Mix". With no '/', nameIndex is -1 and the name
							// starts at 0.
							int nameIndex = entryPath.lastIndexOf('/', extIndex - 1);
							String title = entryPath.substring(nameIndex + 1, extIndex);
							Playlist playlistCacheItem =
								new Playlist(cachedTagValue(TITLE_TAG, title),
									         entryPath,
									         folderTagID);
							playlistCacheItem.readData(fileOffset);
							cachedItem = playlistCacheItem;
						} else if (entryType == 8) {
							// This length field is read only to keep the stream aligned. The
							// marker entry carries no data.
							cacheIn.readInt();
							cachedItem = FOLDER_END_ITEMS_MARKER;
						} else {
							throw new IOException("input cache file format error 8 at offset " +
													cacheInStr.getOffset());
						}
					} catch (IOException e) {
						log.warning("Warning: problem reading input cache file " +
										PathUtil.toString(inCache.getFileName()) +
										": " + e);
						try {
							cacheIn.close();
						} catch (IOException e2) {
						}
						cacheIn = null;
						cacheInStr = null;
						cachedItem = null;
					}
				}
				// The end-of-folder marker is not cleared here. Every later file in this folder
				// therefore reaches it again and counts as added, until cachedItem is reset.
				if (cachedItem == null ||
				    cachedItem == FOLDER_END_ITEMS_MARKER) {
					if (cachedItem == FOLDER_END_ITEMS_MARKER) {
						if (log.isDebug()) {
							log.debug("added file " +
							          "(end folder) " + PathUtil.toString(file));
						} else {
							log.verbose("Added file " + PathUtil.toString(file));
						}
						added = true;
					}
					break;
				}
				String relativeFile = cachedItem.getRelativePath();
				Path f;
				try {
					f = createPath(contentDir, relativeFile);
				} catch (CreatePathException e1) {
					f = null;
				}
				if (filePathEquals(file, f)) {
					// file must be a key of dirFiles, because its attributes are used without a
					// null check.
					BasicFileAttributes attrs = dirFiles.get(file);
					if (cachedItem.getLastModified() ==
					                      attrs.lastModifiedTime().toMillis() &&
					    cachedItem.getFileLength() == attrs.size()) {
						if (compareVersion("0.8.123", cacheVersion) > 0 &&
						    cachedItem instanceof CachedAudioItem &&
						    ((CachedAudioItem)cachedItem).getAudioMimeType() == MIMEType.M4A) {
							// ignore cache entry created by old
							// version of application
							log.debug("discarding invalid cache " +
							          "entry for " + relativeFile);
							cachedItem = null;
							break;
						}
						// A full rescan, or a set allTagsFile, forces audio files to be re-read
						// even when their cache entry is current. Playlists still come from the
						// cache when allTagsFile is the only reason.
						if (doFullRescan ||
						    (allTagsFile != null &&
						     cachedItem instanceof CachedAudioItem)) {
							cachedItem = null;
							break;
						}
						CachedFileItem cacheItem = (CachedFileItem)cachedItem;
						cachedItem = null;
						if (log.isTrace()) {
							log.trace("using cache entry for " + relativeFile);
						}
						return cacheItem;
					}
					log.debug("discarding outdated cache " +
					          "entry for " + relativeFile);
					if (cachedItem instanceof Playlist) {
						if (log.isDebug()) {
							log.debug("modified playlist " +
							          "(outdated cache entry) " + PathUtil.toString(file));
						} else {
							log.verbose("Modified playlist " + PathUtil.toString(file));
						}
						added = true;
					} else {
						if (log.isDebug()) {
							log.debug("updated file " +
							          "(outdated cache entry) " + PathUtil.toString(file));
						} else {
							log.verbose("Updated file " + PathUtil.toString(file));
						}
					}
					cachedItem = null;
					break;
				} else if (f != null && dirFiles.containsKey(f)) {
					log.debug("provisionally retaining cache " +
					          "entry for " + relativeFile);
					if (log.isDebug()) {
						log.debug("added file " +
						          "(no cache entry) " + PathUtil.toString(file));
					} else {
						log.verbose("Added file " + PathUtil.toString(file));
					}
					added = true;
					break;
				}
				// The entry's file is no longer in the directory listing, so the entry is dropped.
				// The loop then tries the next entry against the same file.
				log.debug("deleting cache " +
				          "entry for " + relativeFile);
				if (recentlyAddedIndex >= 0) {
					removeAddedDatesEntry(f, relativeFile);
				}
				cachedItem = null;
				continue;
			}
		}
		if (cacheInClosed) {
			if (log.isDebug()) {
				log.debug("added file " +
				          "(end cache) " + PathUtil.toString(file));
			} else {
				log.verbose("Added file " + PathUtil.toString(file));
			}
			added = true;
		} else if (cachedFolder != null &&
		           !currentFolder.equals(cachedFolder)) {
			if (log.isDebug()) {
				log.debug("added file " +
				          "(added folder) " + PathUtil.toString(file));
			} else {
				log.verbose("Added file " + PathUtil.toString(file));
			}
			added = true;
		}
		Path f;
		try {
			f = createPath(contentDir, relativePath);
		} catch (CreatePathException e1) {
			f = null;
		}
		// If the relative path does not rebuild to this same file, the file is rejected rather
		// than read under a different path.
		if (!filePathEquals(file, f)) {
			log.warning("Error: couldn't access file " +
			                                PathUtil.toString(file));
			if (log.isDebug()) {
				log.debug("filePathCheck is " + PathUtil.toString(f));
			}
			return null;
		}
		InputStream stream;
		try {
			stream = PathUtil.newInputStream(file);
		} catch (IOException e1) {
			log.debug(e1.toString());
			log.warning("Error: couldn't open file " + relativePath);
			return null;
		}
		CachedFileItem cachedItem;
		if (fileType == 10 ||
		    fileType == 11 ||
		    fileType == 12) {
			String filenameText = PathUtil.toString(file.getFileName());
			String title = filenameText.substring(0, filenameText.lastIndexOf('.'));
			cachedItem =
				new Playlist(cachedTagValue(TITLE_TAG, title),
				             relativePath,
				             folderTagID);
		} else {
			cachedItem = new CachedAudioItem(relativePath);
		}
		BasicFileAttributes attrs = dirFiles.get(file);
		cachedItem.setLastModified(attrs.lastModifiedTime().toMillis());
		cachedItem.setFileLength(attrs.size());
		if (added) {
			cachedItem.setAdded(true);
		}
		if (cachedItem instanceof CachedAudioItem) {
			CachedAudioItem cachedAudioItem = (CachedAudioItem)cachedItem;
			CustomInputStream customInputStream =
				new CustomInputStream(stream, log);
			DataInputStream inStr = new DataInputStream(customInputStream);
			FileReader fileReader;
			if (fileType == 1) {
				fileReader =
					new FLACFileReader(inStr,
					                   customInputStream,
					                   cachedAudioItem,
					                   log);
			} else if (fileType == 2) {
				fileReader =
					new MP4FileReader(inStr,
				                      customInputStream,
						              cachedAudioItem,
						              false,
						              log);
			} else if (fileType == 3) {
				fileReader =
					new MPEGFileReader(inStr,
					                   customInputStream,
					                   cachedAudioItem,
					                   log);
			} else if (fileType == 4) {
				fileReader =
					new AIFFFileReader(inStr,
					                   customInputStream,
					                   cachedAudioItem,
					                   log);
			} else if (fileType == 5) {
				fileReader =
					new WaveFileReader(inStr,
					                   customInputStream,
					                   cachedAudioItem,
					                   log);
			} else if (fileType == 6) {
				fileReader =
					new ADTSFileReader(inStr,
					                   customInputStream,
					                   cachedAudioItem,
					                   log);
			} else if (fileType == 7) {
				fileReader =
					new DSFFileReader(inStr,
					                  customInputStream,
					                  cachedAudioItem,
					                  log);
			} else if (fileType == 8) {
				fileReader =
					new DFFFileReader(inStr,
					                  customInputStream,
					                  cachedAudioItem,
					                  log);
			} else if (fileType == 9) {
				fileReader =
					new OggFileReader(inStr,
					                  customInputStream,
					                  cachedAudioItem,
					                  log);
			} else {
				return null;
			}
			log.debug("reading audio file " +
			          PathUtil.toString(file.getFileName()));
			if (!fileReader.readFileData()) {
				return null;
			}
			// An item with zero timescale is rejected outright, not kept with a warning flag.
			if (cachedAudioItem.getTimescale() == 0) {
				log.warning("Error: zero timescale in file " +
				                relativePath);
				return null;
			}
			if (fileReader.isWarning()) {
				cachedAudioItem.setWarning(true);
			}
		} else {
			// .m3u8 is always read as UTF-8. Plain .m3u uses the charset chosen by getM3UCharset.
			Charset m3uCharset =
				(fileType == 11) ? UTF8_CHARSET : M3U_CHARSET;
			BufferedReader inStr =
				new BufferedReader(new InputStreamReader(stream, m3uCharset));
			Playlist playlist = (Playlist)cachedItem;
			PlaylistReader playlistReader;
			if (fileType == 10 ||
			    fileType == 11) {
				playlistReader =
					new M3UPlaylistReader(inStr,
				                          playlist,
				                          relativePath,
				                          log);
			} else {
				return null;
			}
			log.debug("reading playlist file " + relativePath);
			// A playlist with no entries is treated like an unreadable one and is not listed.
			if (!playlistReader.readFileData() || playlist.numEntries() == 0) {
				return null;
			}
		}
		return cachedItem;
	}
	
	private boolean filePathEquals(Path file,
	                               Path f)
	{
		// A null f never matches, because file.equals(null) is false and the macOS retry is
		// skipped.
		if (file.equals(f)) {
			return true;
		} else if (isMacOSX && f != null) {
			// on macOS, retry with the path re-created from its string form
			try {
				Path p = createPath(file.toString());
				if (p.equals(f)) {
					return true;
				}
			} catch (CreatePathException e) {
			}
		}
		return false;
	}
	
	/**
	 * '&' is replaced first, so entities produced by later replacements are not escaped again. For
	 * example, "<" becomes "&lt;", not "&amp;lt;".
	 */
	private String xmlEscape(String s)
	{
		return s.replace("&", "&amp;").
		         replace("'", "&apos;").
		         replace("<", "&lt;").
		         replace(">", "&gt;").
		         replace("\"", "&quot;");
	}
	
	private String xmlUnescape(String s)
	{
		return s.replace("&amp;", "&").
		         replace("&apos;", "'").
		         replace("&lt;", "<").
		         replace("&gt;", ">").
		         replace("&quot;", "\"");
	}
	
	/**
	 * Matching is case-sensitive, so "L16" and "L24" must be upper case. "alac" maps to MP4. Any
	 * unknown extension gives null.
	 */
	private MIMEType getAudioMIMEType(String audioExt)
	{
		MIMEType mimeType;
		if ("aac".equals(audioExt)) {
			mimeType = MIMEType.AAC;
		} else if ("aiff".equals(audioExt)) {
			mimeType = MIMEType.AIFF;
		} else if ("alac".equals(audioExt)) {
			mimeType = MIMEType.MP4;
		} else if ("dff".equals(audioExt)) {
			mimeType = MIMEType.DFF;
		} else if ("dsf".equals(audioExt)) {
			mimeType = MIMEType.DSF;
		} else if ("flac".equals(audioExt)) {
			mimeType = MIMEType.FLAC;
		} else if ("L16".equals(audioExt)) {
			mimeType = MIMEType.L16;
		} else if ("L24".equals(audioExt)) {
			mimeType = MIMEType.L24;
		} else if ("mp3".equals(audioExt)) {
			mimeType = MIMEType.MPEG;
		} else if ("mp4".equals(audioExt)) {
			mimeType = MIMEType.MP4;
		} else if ("ogg".equals(audioExt)) {
			mimeType = MIMEType.OGG;
		} else if ("wav".equals(audioExt)) {
			mimeType = MIMEType.WAVE;
		} else {
			mimeType = null;
		}
		return mimeType;
	}
	
	/**
	 * IDs have the form parent$last, with "0" as the root. Because the split is on the last '$',
	 * e.g. "0$3$*i12" has parent "0$3" and last "*i12".
	 */
	@SuppressWarnings("unchecked")
	private Container<? extends Contained> getContainer(String id) {
		Container<? extends Contained> container;
		if ("0".equals(id)) {
			return rootContainer;
		} else {
			int i = id.lastIndexOf('$');
			if (i == -1) {
				throw new ActionException("LansaLor: incorrect format for container ID '" + id + "'", ACTION_ERROR_710);
			} else {
				String parentID = id.substring(0, i);
				String lastID = id.substring(i + 1);
				if ("".equals(parentID) || "".equals(lastID)) {
					throw new ActionException("LansaLor: " + id + " isn't a valid object", ACTION_ERROR_701);
				}
				else if (lastID.length() >= 3 && lastID.charAt(0) == '*') {
					container = createKeyContainer(lastID, parentID, id);
				} else
					container = (Container<? extends Contained>)populateContainer(parentID, false).
									childContainer(lastID);
			}
		}
		// A mismatched ID is only logged. The container is still returned.
		if (!id.equals(container.getID())) {
			log.error("LansaLor internal error: " +
			          "getContainer() created " + container.getID() +
			          " instead of " + id);
		}
		return container;
	}
	
	private Contained getContained(String id)
	{
		Contained contained;
		if ("0".equals(id)) {
			return rootContainer;
		} else {
			int i = id.lastIndexOf('$');
			if (i == -1) {
				throw new ActionException("LansaLor: incorrect format for object ID '" + id + "'", ACTION_ERROR_701);
			} else {
				String parentID = id.substring(0, i);
				String lastID = id.substring(i + 1);
				if ("".equals(parentID) || "".equals(lastID)) {
					throw new ActionException("LansaLor: " + id + " isn't a valid object", ACTION_ERROR_701);
				} else if (lastID.length() >= 3 && lastID.charAt(0) == '*') {
					contained = createKeyObject(lastID, parentID, id);
				} else {
					contained = populateContainer(parentID, false).childObject(lastID);
				}
			}
		}
		if (!id.equals(contained.getID())) {
			log.error("LansaLor internal error: " +
			          "getContained() created " + contained.getID() +
			          " instead of " + id);
		}
		return contained;
	}

	/**
	 * A cache miss builds the container without populating it and without adding it to the cache.
	 */
	private Container<? extends Contained> findContainer(String id)
	{
		synchronized (containersLock) {
			if (containers.containsKey(id)) {
				return containers.get(id);
			}
		}
		// not in cache, so create a new one
		return getContainer(id);
	}
	
	private Contained findContained(String id)
	{
		synchronized (containersLock) {
			if (containers.containsKey(id)) {
				return containers.get(id);
			}
		}
		// not in cache, so create a new one
		return getContained(id);
	}
	
	/**
	 * Under the lock, every cached container is evicted unless its ID is a string prefix of id or
	 * id is a prefix of it, and checkRemove returns false. Only the requested branch survives, and
	 * then only the parts that refuse removal.
	 */
	private Container<? extends Contained> populateContainer(String id,
	                                                         boolean rescan)
	{
		synchronized (containersLock) {
			Map.Entry<String,Container<? extends Contained>> entry;
			for (Iterator<Map.Entry<String,Container<? extends Contained>>> i =
					containers.entrySet().iterator();
				 i.hasNext(); ) {
				entry = i.next();
				if (id.startsWith(entry.getKey()) ||
					entry.getKey().startsWith(id)) {
					// current container overlaps
					if (!entry.getValue().checkRemove()) {
				    	// not ready to remove container from cache
						continue;
					}
				}
				// remove polluting entry from cache
				log.debug("removing container from cache: " + entry.getKey());
			    i.remove();
			}
			if (containers.containsKey(id)) {
				return containers.get(id);
			}
		}
		// not in cache, so create a new one
		Container<? extends Contained> container = getContainer(id);
		container.populate(rescan);
		synchronized (containersLock) {
			log.debug("adding container to cache: " + id);
			containers.put(id, container);
		}
		return container;
	}

	private void clearContainerCache()
	{
		synchronized (containersLock) {
			containers.clear();
		}
	}

	@SuppressWarnings("unchecked")
	private Container<? extends Contained> createKeyContainer(String key,
	                                                          String parentID,
	                                                          String id)
	{
		Contained contained = createKeyObject(key, parentID, id);
		if (contained instanceof Container<?>) {
			return (Container<? extends Contained>)contained;
		} else {
			throw new ActionException("LansaLor: " + id + " isn't a valid container", ACTION_ERROR_710);
		}
	}
	
	/**
	 * The second character selects the kind of key: i item, p playlist, c contained item, a
	 * complete album. Any other letter is error 701.
	 */
	private Contained createKeyObject(String key,
	                                  String parentID,
	                                  String id)
	{
		Contained contained;
		char c1 = key.charAt(1);
		if (c1 == 'i') {
			contained = itemContainedObject(key, parentID, id);
		} else if (c1 == 'p') {
			contained = playlistContainedObject(key, parentID, id);
		} else if (c1 == 'c') {
			contained = containedItemContainedObject(key, parentID, id);
		} else if (c1 == 'a') {
			contained = completeAlbumContainedObject(key, parentID, id);
		} else {
			throw new ActionException("LansaLor: " + id + " isn't a valid object", ACTION_ERROR_701);
		}
		return contained;
	}
	
	private Contained itemContainedObject(String key,
	                                      String parentID,
	                                      String id)
	{
		Contained contained;
		int i = key.indexOf('-');
		Item item;
		String itemID = i > 0 ? key.substring(0, i) : key;
		try {
			int subID = keyToInt(itemID, parentID, 2);
			item = allItems.find(subID);
		}
		catch (IndexOutOfBoundsException e) {
			throw new ActionException("LansaLor: " + id + " isn't a valid object", ACTION_ERROR_701);
		}
		// This is an identity test. itemID is key itself only when the key has no '-', so it is
		// true exactly for keys like "*i12-5". There "5" selects a member of group 12.
		if (itemID != key) {
			Group group = (Group)item;
			String xID = key.substring(i + 1);
			item = findKeyItem(xID, group.getItems(),
			                   parentID + '$' + itemID,
			                   "GroupContainer");
		}
		// The child ID drops the "*i" prefix, e.g. "*i12-5" becomes "12-5".
		contained = item.createContainerItem(parentID, key.substring(2));
		return contained;
	}
	
	private Contained playlistContainedObject(String key,
	                                          String parentID,
	                                          String id)
	{
		Contained contained;
		Playlist playlist;
		// An index outside the list surfaces as IndexOutOfBoundsException and is reported as error
		// 701.
		try {
			playlist = allPlaylists.get(keyToInt(key, parentID, 2));
		} catch (IndexOutOfBoundsException e) {
			throw new ActionException("LansaLor: " + id + " isn't a valid object", ACTION_ERROR_701);
		}
		contained =
			new PlaylistContainer(playlist, id, parentID);		
		return contained;
	}
	
	private Contained containedItemContainedObject(String key,
	                                               String parentID,
	                                               String id)
	{
		Contained contained;
		ContainedItem containedItem;
		try {
			containedItem = allContainedItems.get(keyToInt(key, parentID, 2));
		} catch (IndexOutOfBoundsException e) {
			throw new ActionException("LansaLor: " + id + " isn't a valid object", ACTION_ERROR_701);
		}
		contained = containedItem.createContainerItem(parentID, key.substring(2));
		return contained;
	}
	
	private Contained completeAlbumContainedObject(String key,
	                                               String parentID,
	                                               String id)
	{
		Contained contained;
		CompleteAlbum completeAlbum;
		try {
			completeAlbum =
				(CompleteAlbum)allAlbums.find(keyToInt(key, parentID, 2));
		} catch (IndexOutOfBoundsException e) {
			throw new ActionException("LansaLor: " + id + " isn't a valid object", ACTION_ERROR_701);
		}
		contained =
			new AlbumContainer(completeAlbum, id, parentID, false);
		return contained;
	}
	
	/**
	 * A non-number, a value beyond int range or a negative value all become error 701.
	 */
	private int keyToIndex(String key, String id)
	{
		try {
			int x = Integer.parseInt(key);
			if (x >= 0) {
				return x;
			}
		} catch (NumberFormatException e) {
		}
		throw new ActionException("LansaLor: incorrect format for object ID '" + id + "$" + key + "'", ACTION_ERROR_701);
	}
	
	/**
	 * Parsing starts at start, so "*p7" with start 2 gives 7. A non-number, a value beyond int
	 * range or a negative value all become error 710.
	 */
	private int keyToInt(String key, String id, int start)
	{
		try {
			int x = Integer.parseInt(key.substring(start));
			if (x >= 0) {
				return x;
			}
		} catch (NumberFormatException e) {
		}
		throw new ActionException("LansaLor: incorrect format for container ID '" + id + "$" + key + "'", ACTION_ERROR_710);
	}
}

/*
 * Keeps an in-memory index of content folders and cached media items, backed by one random-access
 * data cache file per content directory; records are addressed by packed locations that hold a
 * directory index in the top 3 bits and a byte offset in the low 29 bits. A playlist's raw entries
 * come from the sequential cache stream (readData) or from its record in the random-access file
 * (readEntries). resolveItems then turns each entry into either a stream item or a reference to an
 * already cached file item, found by walking the folder tree and scanning that folder's cache
 * records. Shared state includes allContainedItems, whose indices serve as item keys, the
 * streamIDs set, and the cache files, which are read only while holding the matching cacheDataLock
 * object.
 */
package com.lansalor;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {
	private Log log;
	private Context context;
	/**
	 * Indexed by the directory part of a packed location; locate is called with the full packed
	 * location to find the item whose record is there.
	 */
	private CacheItems[] allCacheItems;
	/**
	 * Folder names by folder index; siblingFolders and childFolders link these indices into a
	 * tree, and a '\0' value ends a sibling chain.
	 */
	private ArrayList<IdentityString> allFolders;
	private ArrayList<ContainedItem> allContainedItems;
	private FolderCharArray siblingFolders;
	private FolderCharArray childFolders;
	/**
	 * Packed cache location of each folder's own record, using the same layout as item cache
	 * locations.
	 */
	private FolderIntArray folderCacheStart;
	private int numContentDirs;
	private Path[] contentDirs;
	/**
	 * Folder index of the root folder of each content directory, parallel to contentDirs.
	 */
	private char[] contentDirFolders;
	private String[] contextDirPrefix;
	private boolean numericSort;
	/**
	 * Sequential reader used by readData; its getOffset is compared with the expected end of each
	 * record.
	 */
	private CustomInputStream cacheInStr;
	private DataInputStream cacheIn;
	private Path[] cacheFiles;
	/**
	 * Each file is shared by all items in its content directory, so every read in this code holds
	 * cacheDataLock[dir] for that whole read.
	 */
	private RandomAccessFile[] cacheData;
	private Object[] cacheDataLock;

	private Component streamer;

	/**
	 * Upper-cased stream IDs claimed so far, shared by all playlists, so an ID can be used only
	 * once across every playlist.
	 */
	private Set<String> streamIDs;

	/**
	 * Wraps the runtime exception from building a path; callers catch it and skip that entry or
	 * candidate.
	 */
	public static class CreatePathException extends Exception {
		public CreatePathException(final RuntimeException e) {
			super(e);
		}
	}

	/**
	 * Common fields of an item that owns a record in a data cache file; relativePath is relative
	 * to the item's content directory.
	 */
	private abstract class CachedItem {
		protected String relativePath;
		protected long lastModified;
		protected long fileLength;

		public CachedItem(final String relativePath) {
			this.relativePath = relativePath;
		}

		public String getRelativePath() {
			return relativePath;
		}

		public long getLastModified() {
			return lastModified;
		}

		public void setLastModified(final long lastModified) {
			this.lastModified = lastModified;
		}

		public long getFileLength() {
			return fileLength;
		}

		public void setFileLength(final long fileLength) {
			this.fileLength = fileLength;
		}

		public abstract void setCacheLocation(int cacheLocation);

		public abstract boolean readData(long endOfItem) throws IOException;

		public abstract void writeData(DataOutputStream out) throws IOException;
	}

	private interface IdentityString {
		byte[] getBytes();

		int getKey();

		boolean equalsValue(IdentityString name);

		boolean compareEqual(byte[] name);

		int compareAlpha(IdentityString name);

		int compareNumeric(IdentityString name);

		int getCollation();
	}

	public class Playlist extends CachedItem implements CacheItem, Comparable<Playlist> {
		private IdentityString title;
		private char folderIndex;
		/**
		 * Stays -1 until setKey is called; getKey logs an internal error if read before then, but
		 * still returns -1.
		 */
		private int key = -1;
		/**
		 * Packed location: the top 3 bits pick the content directory and the low 29 bits give the
		 * record's byte offset.
		 */
		private int cacheLocation;
		private ArrayList<PlaylistEntry> entries;
		private ArrayList<ContainedItem> items;

		/**
		 * Stored as a char, so folder indices are kept to 16 bits.
		 */
		public Playlist(final IdentityString title, final String path, final int folder) {
			super(path);
			entries = new ArrayList<>();
			this.title = title;
			folderIndex = (char)folder;
		}

		@Override
		public String getTitle() {
			return title.toString();
		}

		@Override
		public int getKey() {
			if(key < 0)
				log.error("LansaLor internal error: key not found for playlist " + title);
			return key;
		}

		@Override
		public void setKey(final int key) {
			this.key = key;
		}

		@Override
		public String getDisplayTitle() {
			return title.toString();
		}

		@Override
		public Contained createContainerItem(final String parentID, final String suffix) {
			// Playlists use the "$*p" marker and aliases use "$*c", so container IDs of the two
			// kinds never collide for the same parent and suffix.
			return new PlaylistContainer(this, parentID + "$*p" + suffix, parentID);
		}

		@Override
		public PictureInfo getAlbumArtInfo() {
			return null;
		}

		@Override
		public int getCacheLocation() {
			return cacheLocation;
		}

		@Override
		public ContainedItem createAlias(final String title) {
			return new PlaylistAlias(this, title);
		}

		@Override
		public void setCacheLocation(final int cacheLocation) {
			this.cacheLocation = cacheLocation;
		}

		/**
		 * relativePath, which writeData writes first, is not read here, so the caller must already
		 * have consumed it; returns true, or throws if the stream does not end exactly at
		 * endOfItem.
		 */
		@Override
		public boolean readData(final long endOfItem) throws IOException {
			lastModified = cacheIn.readLong();
			fileLength = cacheIn.readLong();

			final int numEntries = cacheIn.readInt();
			for(int i = 0; i < numEntries; i++) {
				final String title = cacheIn.readUTF();
				final String location = cacheIn.readUTF();
				final int duration = cacheIn.readInt();
				entries.add(new PlaylistEntry(title, location, duration));
			}

			if(endOfItem != cacheInStr.getOffset())
				throw new IOException("input cache file format error 6 at offset " + endOfItem);
			return true;
		}

		/**
		 * The body is buffered first so that its byte count can be written before it; readEntries
		 * depends on this size-then-body order.
		 */
		@Override
		public void writeData(final DataOutputStream out) throws IOException {
			final ByteArrayOutputStream outData = new ByteArrayOutputStream();
			final DataOutputStream outDataStr = new DataOutputStream(outData);
			outDataStr.writeUTF(relativePath);	// write relativePath
			outDataStr.writeLong(lastModified);
			outDataStr.writeLong(fileLength);

			outDataStr.writeInt(entries.size());
			for(int i = 0; i < entries.size(); i++) {
				final PlaylistEntry entry = entries.get(i);
				outDataStr.writeUTF(entry.getTitle());
				outDataStr.writeUTF(entry.getLocation());
				outDataStr.writeInt(entry.getDuration());
			}

			// Size counts only the body bytes; each writeUTF string adds a 2-byte length before
			// its bytes.
			out.writeInt(outDataStr.size());
			outData.writeTo(out);
		}

		/**
		 * Re-reads the entry list from the random-access file; e.g. cacheLocation 0x40000010 gives
		 * dir 0x40000010 >>> 29 = 2 and offset 0x10 = 16.
		 */
		public void readEntries() {
			final int dir = cacheLocation >>> 29;
			final int offset = cacheLocation & 0x1FFFFFFF;
			synchronized(cacheDataLock[dir]) {
				final RandomFileInputStream in = new RandomFileInputStream(cacheData[dir], offset, log);
				try {
					final DataInputStream inDataStr = new DataInputStream(in);

					// The record starts with an entry type and a size int, followed by the fields
					// in the order writeData writes them; all of these are skipped here.
					inDataStr.readInt();	// cache entry type
					inDataStr.readInt();	// size
					inDataStr.readUTF();	// relativePath
					inDataStr.readLong();	// lastModified
					inDataStr.readLong();	// fileLength

					final int numEntries = inDataStr.readInt();
					for(int i = 0; i < numEntries; i++) {
						final String title = inDataStr.readUTF();
						final String location = inDataStr.readUTF();
						final int duration = inDataStr.readInt();
						entries.add(new PlaylistEntry(title, location, duration));
					}

				} catch(final IOException e) {
					try {
						cacheData[dir].close();
					} catch(final IOException e1) {
					} finally {
						log.errorEx("LansaLor: error 2 reading data cache file " + PathUtil
								.toString(cacheFiles[dir].getFileName()) + " at offset " + (offset + in.getOffset()), e);
					}
				}
			}
		}

		@Override
		public int compareTo(final Playlist listItem) {
			if(listItem == null)
				throw new NullPointerException("can't compare null");
			if(equals(listItem))
				return 0;
			final int diff = (numericSort ? title.compareNumeric(listItem.title) : title.compareAlpha(listItem.title));
			if(diff != 0)
				return diff;
			final int diff2 = Integer.compare(cacheLocation, listItem.cacheLocation);
			if(diff2 != 0)
				return diff2;

			log.error("LansaLor internal error: comparison failed for playlists " + relativePath + " and " + listItem
					.relativePath);
			return 0;
		}

		public IdentityString getIdentityTitle() {
			return title;
		}

		public void setIdentityTitle(final IdentityString name) {
			title = name;
		}

		public int getCollation() {
			return title.getCollation();
		}

		public int getFolderIndex() {
			return folderIndex;
		}

		public void addEntry(final String title, final String location, final int duration) {
			entries.add(new PlaylistEntry(title, location, duration));
		}

		public int numEntries() {
			return entries.size();
		}

		public void clearEntries() {
			entries.clear();
		}

		public ContainedItem get(final int index) {
			return items.get(index);
		}

		public int size() {
			return items.size();
		}

		/**
		 * Builds items from entries: URL entries become stream items, and file entries are matched
		 * to cached items found through the folder tree and cache file.
		 */
		public void resolveItems() {
			items = new ArrayList<>();
			for(int i = 0; i < entries.size(); i++) {
				final PlaylistEntry entry = entries.get(i);
				final String title = entry.getTitle().trim();
				String location = entry.getLocation().trim();
				// A "://" after at least one character marks a URL; its prefix is the protocol.
				int n = location.indexOf("://");
				if(n > 0) {
					// streaming content

					final String protocol = location.substring(0, n);
					boolean error = false;
					if("http".equals(protocol)) {
						if(location.length() == 7)
							error = true;
					} else if("iplayer".equals(protocol)) {
						// Protocol plus "://" is 10 characters, so substring(10) is the text after
						// it; the 26-character minimum is 10 + 15 for the required prefix + 1,
						// leaving at least one character after that prefix.
						if(!location.substring(10).startsWith("radio/flashaac/") || location.length() < 26)
							error = true;
					} else
						error = true;
					if(error) {
						log.warning("Error: playlist " + relativePath + ": unsupported URL " + location);
						continue;
					}

					final int duration = entry.getDuration();
					String displayTitle = title;
					String pictureTitle = title;
					int n2;

					boolean wildcard = false;
					String streamID = null;
					String streamAudioFormat = "";
					String streamSampleRate = "";
					String streamNumChannels = "";

					// a title of the form "[streamID;format,sampleRate,numChannels] name" defines a stream ID
					if(!"".equals(title) && title.charAt(0) == '[') {
						// The search starts at index 1, so a found ']' always gives n >= 1; -1
						// means the title has no closing bracket and is used unchanged.
						if((n = title.indexOf(']', 1)) >= 1) {
							pictureTitle = title.substring(n + 1).trim();
							streamID = title.substring(1, n).trim();
							if(streamID.startsWith("*")) {
								wildcard = true;

								streamID = streamID.substring(1).trim();
								displayTitle = "[" + streamID + title.substring(n);
							}

							if((n2 = streamID.indexOf(';')) != -1) {
								// format, sampleRate, numChannels
								final String format = streamID.substring(n2 + 1).trim();
								streamID = streamID.substring(0, n2).trim();
								displayTitle = "[" + streamID + title.substring(n);

								// parse format
								if((n2 = format.indexOf(',')) != -1)
									streamAudioFormat = format.substring(0, n2).trim();
								else
									streamAudioFormat = format;
								if(!"".equals(streamAudioFormat)) {
									streamAudioFormat = streamAudioFormat.toLowerCase();
									// Only these two format names are upper-cased; every other
									// format stays lower case.
									if("l16".equals(streamAudioFormat) || "l24".equals(streamAudioFormat))
										streamAudioFormat = streamAudioFormat.toUpperCase();

									if(n2 != -1) {
										// parse sample rate and number of channels
										final String rate = format.substring(n2 + 1).trim();
										if((n2 = rate.indexOf(',')) != -1)
											streamSampleRate = rate.substring(0, n2).trim();
										else
											streamSampleRate = rate;
										if(n2 != -1) {
											final String channels = rate.substring(n2 + 1).trim();
											// A fourth comma-separated field, if present, is
											// dropped.
											if((n2 = channels.indexOf(',')) != -1)
												streamNumChannels = channels.substring(0, n2).trim();
											else
												streamNumChannels = channels;
										}
									}
								}
							}

							// An empty ID such as "[] name" is treated as no stream ID.
							if(!"".equals(streamID)) {
								// make sure it is unique, ignoring case
								final String compID = streamID.toUpperCase();
								if(streamIDs.contains(compID)) {
									log.warning("Error: playlist " + relativePath + ": duplicate stream ID '" + streamID
											+ "'");
									streamID = null;

								} else {
									streamIDs.add(compID);
									if(streamer == null) {
										log.warning("Error: playlist " + relativePath
												+ ": MinimStreamer is required for stream ID '" + streamID + "'");
										streamID = null;
									}
								}
							} else
								streamID = null;
						}
					}

					// One http entry can yield two items: this ID-based stream item and, unless
					// wildcarded, a plain one below. Every new item's key is its index in
					// allContainedItems, taken just before it is added.
					if(streamID != null) {
						final AudioStream item = new AudioStream(displayTitle, location, duration, streamID);
						if(!"".equals(streamAudioFormat))
							item.setAudioData(streamAudioFormat, streamSampleRate, streamNumChannels);
						items.add(item);
						item.setKey(allContainedItems.size());
						allContainedItems.add(item);
						// Publishes the location under the property key "streamURL-" plus the
						// upper-cased ID, passing the streamer component to setProperty.
						context.setProperty("streamURL-" + streamID.toUpperCase(), location, streamer);
						findStreamArtFile(item, pictureTitle);
					}

					// A wildcard ID suppresses the plain http item, leaving only the ID-based one.
					if("http".equals(protocol)) {
						if(!wildcard) {
							final AudioStream item = new AudioStream(getStreamTitle(pictureTitle, location), location,
									duration, null);
							if(!"".equals(streamAudioFormat))
								item.setAudioData(streamAudioFormat, streamSampleRate, streamNumChannels);
							items.add(item);
							item.setKey(allContainedItems.size());
							allContainedItems.add(item);
							findStreamArtFile(item, pictureTitle);
						}

					} else {
						// A non-http URL with no valid ID still needs a streamer; without one the
						// entry is only logged.
						if(streamID == null) {
							if(streamer != null) {
								final AudioStream item = new AudioStream(displayTitle, location, duration, null);
								if(!"".equals(streamAudioFormat))
									item.setAudioData(streamAudioFormat, streamSampleRate, streamNumChannels);
								items.add(item);
								item.setKey(allContainedItems.size());
								allContainedItems.add(item);
								findStreamArtFile(item, pictureTitle);
							} else
								log.warning("Error: playlist " + relativePath + ": MinimStreamer is required for URL "
										+ location);
						}
					}
					continue;
				}

				// Local file entry: the location is resolved to a path and must name a visible
				// regular file.
				Path path;
				try {
					// Decomposed characters are recomposed to NFC before the path is built.
					if(!Normalizer.isNormalized(location, Normalizer.Form.NFC))
						location = Normalizer.normalize(location, Normalizer.Form.NFC);
					path = createPath(location);
					// A relative location is resolved against the playlist file's own folder, then
					// re-expressed as the filesystem root followed by the URI path relative to
					// that root.
					if(!path.isAbsolute()) {
						final Path contentDir = contentDirs[cacheLocation >>> 29];
						Path path1 = createPath(contentDir, relativePath);
						path1 = path1.resolveSibling(path);
						Path folder = path1;
						while(folder.getParent() != null)
							folder = folder.getParent();
						final String folderURI = folder.toUri().relativize(path1.toUri()).getPath();
						path = createPath(folder, folderURI);
					}
				} catch(final CreatePathException e1) {
					log.warning("Error: playlist " + relativePath + ": incorrect location " + location);
					continue;
				}

				if(!Files.isRegularFile(path) || isHiddenFile(path)) {
					if(!Files.exists(path))
						log.warning("Error: playlist " + relativePath + ": unknown file " + location);
					else
						log.warning("Error: playlist " + relativePath + ": incorrect file " + location);
					continue;
				}

				int dirIndex = -1;
				final ArrayList<Path> paths = new ArrayList<>();
				// Walks up from the file's folder until a parent equals a content directory,
				// collecting folder names from innermost to outermost; dirIndex stays -1 if no
				// ancestor matches.
				for(Path folder = path.getParent(); folder != null; folder = folder.getParent()) {
					dirIndex = getContentDirIndex(folder);
					if(dirIndex >= 0)
						break;
					paths.add(folder.getFileName());
				}
				if(dirIndex == -1) {
					log.warning("Error: playlist " + relativePath + ": no content directory for " + location);
					continue;
				}

				final Path contentDir = contentDirs[dirIndex];
				int folderIndex = contentDirFolders[dirIndex];
				Path folder = contentDir;

				// Descends from the content root by walking paths from its last element; e.g.
				// /music/a/b/x.mp3 under /music gives paths [b, a], so "a" is matched first and
				// "b" gives folderIndex.
				if(paths.size() > 0) {
					int nextIndex = childFolders.get(folderIndex);
					folderIndex = -1;

					// go down the path
					for(int j = paths.size() - 1; j >= 0; j--) {
						int idx = -1;
						final Path candidate = folder.resolve(paths.get(j));
						for(int f = nextIndex; f != '\0'; f = siblingFolders.get(f)) {
							try {
								// Candidates are compared as built paths, not as name strings; a
								// name whose path cannot be built is skipped.
								if(candidate.equals(createPath(folder, allFolders.get(f).toString()))) {
									folder = candidate;
									idx = f;
									break;
								}
							} catch(final CreatePathException e) {
							}
						}

						if(idx == -1)	// folder not found
							break;
						if(j == 0) {
							folderIndex = idx;
							break;
						}
						nextIndex = childFolders.get(idx);
					}

					if(folderIndex == -1) {
						log.warning("Error: playlist " + relativePath + ": unknown folder for " + location);
						continue;
					}
				} else
					folderIndex = contentDirFolders[dirIndex];

				final Path filePath = folder.resolve(path.getFileName());

				final int cacheStart = folderCacheStart.get(folderIndex);
				final int dir = cacheStart >>> 29;
				final int offset = cacheStart & 0x1FFFFFFF;

				int endOfItem = 0;
				synchronized(cacheDataLock[dir]) {
					final RandomFileInputStream in = new RandomFileInputStream(cacheData[dir], offset, log);
					try {
						final DataInputStream inDataStr = new DataInputStream(in);
						// The folder's own record is expected to be type 4; any other type is only
						// logged, and its body is still skipped by size.
						if((n = inDataStr.readInt()) != 4)	// cache entry type
							log.error("LansaLor: unexpected cache entry type " + n + " at offset " + offset
									+ " in data cache file " + PathUtil.toString(cacheFiles[dir].getFileName()));
						n = inDataStr.readInt();	// size
						inDataStr.skipBytes(n);

						// Scans the records after the folder record until a type-8 end marker;
						// types 3, 1 and 6 begin with a size and a relative path, and any other
						// type is logged and the next int is read as a type.
						while(true) {
							final int f = in.getOffset();
							n = inDataStr.readInt();
							if(n == 8)	// end of folder
								break;
							if(n != 3 && n != 1 && n != 6) {
								log.error("LansaLor: unexpected cache entry type " + n + " at offset " + (offset
										+ in.getOffset() - 4) + " in data cache file " + PathUtil
										.toString(cacheFiles[dir].getFileName()));
								continue;
							}
							n = inDataStr.readInt();	// size
							final String relPath = inDataStr.readUTF();

							try {
								if(createPath(contentDir, relPath).equals(filePath)) {
									// f is at least 8 past the folder record's start, so a match
									// always makes endOfItem non-zero and 0 can mean not found.
									endOfItem = offset + f;
									break;
								}
							} catch(final CreatePathException e) {
							}

							// skip to end of item
							inDataStr.skipBytes(f + 8 + n - in.getOffset());
						}

					} catch(final IOException e) {
						try {
							cacheData[dir].close();
						} catch(final IOException e1) {
						} finally {
							log.errorEx("LansaLor: error 3 reading data cache file " + PathUtil
									.toString(cacheFiles[dir].getFileName()) + " at offset " + (offset + in.getOffset()), e);
						}
					}
				}

				if(endOfItem == 0) {
					log.warning("Error: playlist " + relativePath + ": no matching file for " + location);
					continue;
				}

				// Repacks the absolute offset with the directory index in the top 3 bits to look
				// up the cached item.
				final int loc = endOfItem | dir << 29;
				final CacheItem foundItem = allCacheItems[dir].locate(loc);
				if(foundItem == null) {
					log.error("LansaLor internal error: unknown itemLocation 0x" + String.format("%08X", loc)
							+ " in playlist " + relativePath);
					continue;
				}

				// A non-empty entry title gives the item an alias with its own new key; an empty
				// title reuses the cached item and its existing key.
				final String aliasTitle = entries.get(i).getTitle();
				if(!"".equals(aliasTitle)) {
					final ContainedItem item = foundItem.createAlias(aliasTitle);
					items.add(item);
					item.setKey(allContainedItems.size());
					allContainedItems.add(item);
				} else
					items.add(foundItem);	// adds to playlist, but won't add to allContainedItems
			}
			// After this the playlist's contents are reachable only through get and size.
			entries = null;
		}

		/**
		 * Looks next to the playlist file for pictureTitle plus ".jpg", then ".png", skipping
		 * hidden files, and attaches the first match as picture info; attributes fall back to 0 if
		 * they can't be read.
		 */
		private void findStreamArtFile(final AudioStream item, final String pictureTitle) {
			if("".equals(pictureTitle))
				return;

			final Path contentDir = contentDirs[cacheLocation >>> 29];
			Path path = null;
			try {
				path = createPath(contentDir, relativePath);
			} catch(final CreatePathException e1) {
			}
			if(path == null)
				return;

			final Path dir = path.getParent();
			Path streamArtFile = null;
			String streamArtType = null;
			try {
				path = createPath(dir, pictureTitle + ".jpg");
				if(Files.isRegularFile(path) && !isHiddenFile(path)) {
					streamArtFile = path;
					streamArtType = "image/jpeg";
				}
			} catch(final CreatePathException e) {
			}
			if(streamArtFile == null) {
				try {
					path = createPath(dir, pictureTitle + ".png");
					if(Files.isRegularFile(path) && !isHiddenFile(path)) {
						streamArtFile = path;
						streamArtType = "image/png";
					}
				} catch(final CreatePathException e) {
				}
			}
			if(streamArtFile != null) {
				log.debug("findStreamArtFile: found art file " + streamArtFile);
				// The art path is stored relative to the content directory and later served under
				// that directory's URI prefix.
				final String artPath = contentDir.toUri().relativize(streamArtFile.toUri()).getPath();
				long lastModified, fileLength;
				try {
					final BasicFileAttributes attribs = Files.readAttributes(streamArtFile, BasicFileAttributes.class);
					lastModified = attribs.lastModifiedTime().toMillis();
					fileLength = attribs.size();
				} catch(final IOException e) {
					lastModified = 0;
					fileLength = 0;
				}

				final PictureFileInfo art = new PictureFileInfo(artPath);
				art.setLastModified(lastModified);
				art.setFileLength(fileLength);
				art.setMimeType(streamArtType);
				getImageDimensions(streamArtFile, art);
				art.setURIPrefix(contextDirPrefix[cacheLocation >>> 29]);
				item.setPictureInfo(art);
			}
		}

		// use the title if given; otherwise the last path segment after "http://",
		// or the whole remainder if there is none or it ends with '/'
		private String getStreamTitle(final String title, final String location) {
			if(!"".equals(title))
				return title;

			final String path = location.substring(7);
			final int n = path.lastIndexOf('/');
			if(n != -1 && n != path.length() - 1)
				return path.substring(n + 1);
			return path;
		}

		/**
		 * Linear search by path equality; returns -1 when the folder is not a content directory.
		 */
		private int getContentDirIndex(final Path dir) {
			for(int i = 0; i < numContentDirs; i++) {
				if(dir.equals(contentDirs[i]))
					return i;
			}
			return -1;
		}
	}

	/**
	 * One raw playlist line (title, location, duration), held only until resolveItems turns it
	 * into items.
	 */
	private class PlaylistEntry {
		private String title;
		private String location;
		private int duration;

		public PlaylistEntry(final String title, final String location, final int duration) {
			this.title = title;
			this.location = location;
			this.duration = duration;
		}

		public String getTitle() {
			return title;
		}

		public String getLocation() {
			return location;
		}

		public int getDuration() {
			return duration;
		}
	}

	/**
	 * A playlist shown under a different title, with its own key but sharing the underlying
	 * playlist.
	 */
	private class PlaylistAlias implements ContainedItem {
		private Playlist playlist;
		private String title;
		private int key = -1;

		public PlaylistAlias(final Playlist playlist, final String title) {
			this.playlist = playlist;
			this.title = title;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public int getKey() {
			if(key < 0)
				log.error("LansaLor internal error: key not found for aliased playlist " + title);
			return key;
		}

		@Override
		public void setKey(final int key) {
			this.key = key;
		}

		@Override
		public String getDisplayTitle() {
			return title;
		}

		@Override
		public Contained createContainerItem(final String parentID, final String suffix) {
			return new PlaylistContainer(this, parentID + "$*c" + suffix, parentID);
		}

		@Override
		public PictureInfo getAlbumArtInfo() {
			return null;
		}

		public Playlist getPlaylist() {
			return playlist;
		}
	}

	/**
	 * A node of the browse tree identified by id and parentID; getParent looks the parent up by ID
	 * on every call.
	 */
	private abstract class Contained {
		protected String title;
		protected String id;
		protected String parentID;

		public Contained(final String title, final String id, final String parentID) {
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}

		public String getTitle() {
			return title;
		}

		public String getID() {
			return id;
		}

		public String getParentID() {
			return parentID;
		}

		public Container<? extends Contained> getParent() {
			return findContainer(parentID);
		}

		/**
		 * By default sorting is unsupported and throws with error code 720.
		 */
		public Item getSortableItem() {
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id,
					ACTION_ERROR_720);
		}

		public abstract void getDIDL(StringBuilder s, String filter, String userAgent);
	}

	/**
	 * An item backed by a cache record at a packed location that can be shown under another title
	 * through an alias.
	 */
	private interface CacheItem extends ContainedItem {
		int getCacheLocation();

		ContainedItem createAlias(String title);
	}

	private interface ContainedItem {
		String getTitle();

		int getKey();

		void setKey(int key);

		String getDisplayTitle();

		Contained createContainerItem(String parentID, String suffix);

		PictureInfo getAlbumArtInfo();
	}

	/**
	 * Describes an image's type, size and URI; readData and writeData use the same cache record
	 * conventions as cached items.
	 */
	private interface PictureInfo {
		String getMimeType();

		int getWidth();

		int getHeight();

		void setURIPrefix(String prefix);

		String getPictureURI();

		void readDataCache(DataInputStream in) throws IOException;

		boolean readData(long endOfItem) throws IOException;

		void writeData(DataOutputStream out) throws IOException;

		String getDLNAProfile();
	}
}

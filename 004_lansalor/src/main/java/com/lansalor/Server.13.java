/*
 * Keeps a media server's per-file metadata in data cache files and builds playlist contents from
 * it. Each cached item writes itself as a length-prefixed chunk and reads its fields back from a
 * shared sequential cache stream, checking the stream offset after each read. A 32-bit cache
 * location keeps a cache file index in its top 3 bits and a byte offset in the low 29. A playlist
 * first holds raw entries and only gets usable items once resolveItems runs, which needs the
 * folder tables, the random-access cache files and the streamer to be set up beforehand.
 * resolveItems turns URL entries into audio streams and turns file entries into cached items found
 * by walking the folder tree and scanning that folder's cache records.
 */
package com.lansalor;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.lib.HTTPContext;

public class Server implements Component, PropertyCallback
{
	private Log log;
	private Context context;
	private HTTPContext http;

	/**
	 * Indexed by cache file index; locate turns a packed cache location back into its CacheItem.
	 */
	private CacheItems[] allCacheItems;
	/**
	 * Indexed by folder code; a code of 0 ends a sibling chain, so real folder codes start at 1.
	 */
	private ArrayList<IdentityString> allFolders;
	/**
	 * Maps a folder code to the code of its next sibling, or 0 when there is none.
	 */
	private FolderCharArray siblingFolders;
	/**
	 * Maps a folder code to the code of its first child, or 0 when it has no children.
	 */
	private FolderCharArray childFolders;
	/**
	 * Maps a folder code to the packed cache location where that folder's records begin.
	 */
	private FolderIntArray folderCacheStart;

	/**
	 * Base for items stored in the cache: keeps the path relative to the item's content directory,
	 * the modification time and the length, and leaves serialization to the subclasses.
	 */
	private abstract class CachedItem
	{
		protected String relativePath;
		protected long lastModified;
		protected long fileLength;

		public CachedItem(String relativePath)
		{
			this.relativePath = relativePath;
		}

		public String getRelativePath()
		{
			return relativePath;
		}

		public long getLastModified()
		{
			return lastModified;
		}

		public void setLastModified(long lastModified)
		{
			this.lastModified = lastModified;
		}

		public long getFileLength()
		{
			return fileLength;
		}

		public void setFileLength(long fileLength)
		{
			this.fileLength = fileLength;
		}

		public abstract void setCacheLocation(int cacheLocation);

		/**
		 * Implementations read from the shared cacheIn stream and throw unless the stream has then
		 * reached the given offset.
		 */
		public abstract boolean readData(long offset) throws IOException;

		public abstract void writeData(DataOutputStream dataOutStr) throws IOException;
	}

	/**
	 * Node of the container tree, identified by id and linked to its parent by parentID; getParent
	 * looks the parent up through findContainer on every call.
	 */
	private abstract class Contained
	{
		protected String title;
		protected String id;
		protected String parentID;

		public Contained(String title, String id, String parentID)
		{
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}

		public String getID()
		{
			return id;
		}

		public String getTitle()
		{
			return title;
		}

		public Container<? extends Contained> getParent()
		{
			return findContainer(parentID);
		}

		/**
		 * Defaults to failing with ACTION_ERROR_720; only types that override this support
		 * sorting.
		 */
		public Item getSortableItem()
		{
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
		}

		public abstract void getDIDL(StringBuilder result, String uriPrefix, String ifaceAddr);
	}

	private interface CacheItem extends ContainedItem
	{
		int getCacheLocation();
	}

	private interface ContainedItem
	{
		Contained createContainerItem(String parentID, int ID, String folderTitle);

		String getTitle();
	}

	private interface PictureInfo
	{
		String getMimeType();

		int getWidth();

		int getHeight();

		void setURIPrefix(String prefix);

		String getPictureURI();

		void readDataCache(DataInputStream dataInStr) throws IOException;

		boolean readData(long offset) throws IOException;

		void writeData(DataOutputStream dataOutStr) throws IOException;

		String getDLNAProfile();
	}

	private static interface IdentityString
	{
		byte[] getBytes();

		boolean equalsValue(IdentityString idString);

		boolean compareEqual(byte[] bytes);

		int  compareAlpha(IdentityString idString);

		int  compareNumeric(IdentityString idString);

		int getCollation();
	}

	private int numContentDirs;
	private File[] contentDirs;
	/**
	 * Maps a content directory index to the folder code of that directory's root.
	 */
	private char[] contentDirFolders;
	/**
	 * Picks compareNumeric over compareAlpha when playlists are ordered.
	 */
	private boolean numericSort;

	/**
	 * Sequential reader over a cache file; readData implementations parse from cacheIn and check
	 * positions through cacheInStr.getOffset().
	 */
	private CustomInputStream cacheInStr;
	private DataInputStream cacheIn;
	private File[] cacheFiles;
	/**
	 * One RandomAccessFile per cache file, shared by all readers; each read must hold the matching
	 * cacheDataLock entry, because the reader moves the file's position.
	 */
	private RandomAccessFile[] cacheData;
	private Object[] cacheDataLock;

	private Component streamer;
	/**
	 * Upper-cased stream IDs, so IDs that differ only in letter case count as duplicates.
	 */
	private Set<String> streamIDs;

	private class PictureFileInfo extends CachedItem implements PictureInfo
	{
		private String mimeType;
		private int width;
		private int height;
		private String uriPrefix;
		private int cacheLocation;

		public PictureFileInfo(String relativePath)
		{
			super(relativePath);
		}

		public String getMimeType()
		{
			return mimeType;
		}

		public void setMimeType(String mimeType)
		{
			this.mimeType = mimeType;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		public void setURIPrefix(String uriPrefix)
		{
			this.uriPrefix = uriPrefix;
		}

		/**
		 * setURIPrefix has to be called first; until then string concatenation puts "null" in
		 * front of the path.
		 */
		public String getPictureURI()
		{
			return uriPrefix + HTTPContext.urlEncodePath(relativePath, '*');
		}

		public int getCacheLocation()
		{
			return cacheLocation;
		}

		public void setCacheLocation(int cacheLocation)
		{
			this.cacheLocation = cacheLocation;
		}

		/**
		 * Reads the fields in the same order writeData writes them after relativePath.
		 */
		public void readDataCache(DataInputStream dataInStr) throws IOException
		{
			lastModified = dataInStr.readLong();
			fileLength = dataInStr.readLong();
			mimeType = dataInStr.readUTF();
			width = dataInStr.readInt();
			height = dataInStr.readInt();
		}

		/**
		 * The offset passed in is where this chunk should end, so a chunk whose declared length
		 * disagrees with its fields fails with format error 5.
		 */
		public boolean readData(long offset) throws IOException
		{
			readDataCache(cacheIn);
			if (offset != cacheInStr.getOffset())
				throw new IOException("input cache file format error 5 at offset " + offset);
			return true;
		}

		/**
		 * The chunk is buffered first so its size can be written ahead of it. For example, path
		 * "a.jpg" (7 bytes as UTF), two longs (16), "image/jpeg" (12) and two ints (8) give a
		 * length prefix of 43, and the prefix does not count its own 4 bytes.
		 */
		public void writeData(DataOutputStream dataOutStr) throws IOException
		{
			ByteArrayOutputStream chunkOutStr = new ByteArrayOutputStream();
			DataOutputStream chunkDataStr = new DataOutputStream(chunkOutStr);

			chunkDataStr.writeUTF(relativePath);
			chunkDataStr.writeLong(lastModified);
			chunkDataStr.writeLong(fileLength);
			chunkDataStr.writeUTF(mimeType);
			chunkDataStr.writeInt(width);
			chunkDataStr.writeInt(height);

			dataOutStr.writeInt(chunkDataStr.size());
			chunkOutStr.writeTo(dataOutStr);
		}

		public String getDLNAProfile()
		{
			return computeDLNAProfile(mimeType, width, height);
		}
	}

	/**
	 * Playlist read from a file or from the cache: entries holds the raw lines until resolveItems
	 * turns them into items; itemTitles holds per-item title overrides; folderIndex is the folder
	 * the playlist lives in.
	 */
	public class Playlist extends CachedItem implements CacheItem, Comparable<Playlist>
	{
		private IdentityString title;
		private int cacheLocation;
		private ArrayList<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
		private int folderIndex;
		private ArrayList<ContainedItem> items;
		private Map<ContainedItem, String> itemTitles = new HashMap<ContainedItem, String>();

		public Playlist(IdentityString title, String relativePath, int folderIndex)
		{
			super(relativePath);
			this.title = title;
			this.folderIndex = folderIndex;
		}

		public int getCacheLocation()
		{
			return cacheLocation;
		}

		public void setCacheLocation(int cacheLocation)
		{
			this.cacheLocation = cacheLocation;
		}

		/**
		 * Cache layout after the path: modification time, length, entry count, then title,
		 * location and duration for each entry, mirroring writeData.
		 */
		public boolean readData(long offset) throws IOException
		{
			lastModified = cacheIn.readLong();
			fileLength = cacheIn.readLong();
			int entryCount = cacheIn.readInt();
			for (int entryIndex = 0; entryIndex < entryCount; entryIndex++)
			{
				String entryTitle = cacheIn.readUTF();
				String entryLocation = cacheIn.readUTF();
				int duration = cacheIn.readInt();
				entries.add(new PlaylistEntry(entryTitle, entryLocation, duration));
			}
			if (offset != cacheInStr.getOffset())
				throw new IOException("input cache file format error 6 at offset " + offset);
			return true;
		}

		public void writeData(DataOutputStream dataOutStr) throws IOException
		{
			ByteArrayOutputStream chunkOutStr = new ByteArrayOutputStream();
			DataOutputStream chunkDataStr = new DataOutputStream(chunkOutStr);

			chunkDataStr.writeUTF(relativePath);
			chunkDataStr.writeLong(lastModified);
			chunkDataStr.writeLong(fileLength);
			chunkDataStr.writeInt(entries.size());
			for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++)
			{
				PlaylistEntry entry = entries.get(entryIndex);
				chunkDataStr.writeUTF(entry.getTitle());
				chunkDataStr.writeUTF(entry.getLocation());
				chunkDataStr.writeInt(entry.getDuration());
			}

			dataOutStr.writeInt(chunkDataStr.size());
			chunkOutStr.writeTo(dataOutStr);
		}

		/**
		 * The child ID extends the parent's: parent "0$3" and id 5 give "0$3$5". A null
		 * folderTitle falls back to the playlist's own title.
		 */
		public Contained createContainerItem(String parentID, int id, String folderTitle)
		{
			if (folderTitle == null)
				folderTitle = getTitle();
			return new PlaylistContainer(this, parentID + "$" + id, parentID, folderTitle);
		}

		/**
		 * Orders by title, numerically or alphabetically as numericSort says, then by cache
		 * location. Two distinct playlists that tie on both are logged and still reported as
		 * equal.
		 */
		public int compareTo(Playlist that)
		{
			if (that == null)
				throw new NullPointerException("can't compare null");
			int result;
			if (this.equals(that))
				result = 0;
			else if ((result = numericSort ? this.title.compareNumeric(that.title) : this.title.compareAlpha(that.title)) != 0)
				;
			else if ((result = Integer.compare(this.cacheLocation, that.cacheLocation)) != 0)
				;
			else
			{
				log.error("LansaLor internal error: comparison failed for playlists " + this.relativePath + " and " + that.relativePath);
				result = 0;
			}
			return result;
		}

		private synchronized void addItemTitle(ContainedItem item, String itemTitle)
		{
			if (itemTitles == null)
				itemTitles = new HashMap<ContainedItem, String>();
			itemTitles.put(item, itemTitle);
		}

		public synchronized String getItemTitle(ContainedItem item)
		{
			return itemTitles != null ? itemTitles.get(item) : null;
		}

		/**
		 * Uses the title from the playlist line when one was recorded, otherwise the item's own
		 * title.
		 */
		public String getItemTitleString(ContainedItem item)
		{
			String itemTitle = getItemTitle(item);
			return itemTitle != null ? itemTitle : item.getTitle();
		}

		public IdentityString getIdentityTitle()
		{
			return title;
		}

		public void setIdentityTitle(IdentityString idString)
		{
			title = idString;
		}

		public String getTitle()
		{
			return title.toString();
		}

		public int getCollation()
		{
			return title.getCollation();
		}

		public int getFolderIndex()
		{
			return folderIndex;
		}

		public void addEntry(String entryTitle, String entryLocation, int duration)
		{
			entries.add(new PlaylistEntry(entryTitle, entryLocation, duration));
		}

		/**
		 * Valid only after resolveItems, since items stays null until then; the same holds for
		 * size.
		 */
		public ContainedItem get(int index)
		{
			return items.get(index);
		}

		public int size()
		{
			return items.size();
		}

		/**
		 * Builds items from entries in order and skips, with a warning, each entry that cannot be
		 * resolved, so items can be shorter than entries.
		 */
		@SuppressWarnings("resource")
		public void resolveItems()
		{
			items = new ArrayList<ContainedItem>();
			for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++)
			{
				PlaylistEntry entry = entries.get(entryIndex);
				String entryTitle = entry.getTitle().trim();
				String entryLocation = entry.getLocation().trim();
				// An index of 0 or -1 means there is no scheme before "://", so the entry is
				// treated as a file path.
				int urlPrefixIndex = entryLocation.indexOf("://");
				if (urlPrefixIndex > 0)
				{
					String prefix = entryLocation.substring(0, urlPrefixIndex);
					boolean validURL = true;
					if ("http".equals(prefix))
					{
						if (entryLocation.length() == 7)
							validURL = false;
					}
					else if ("iplayer".equals(prefix))
					{
							if (!entryLocation.substring(10).startsWith("radio/flashaac/") || entryLocation.length() < 26)
								validURL = false;
					}
					else
						validURL = false;
					if (!validURL)
						log.warning("Error: playlist " + relativePath + ": unsupported URL " + entryLocation);
					else
					{
						int duration = entry.getDuration();
						String title = entryTitle;
						String trueTitle = entryTitle;
						String streamID = null;
						String streamURL = null;
						boolean starredID = false;
						String audioFormat = "";
						String audioChannels = "";
						String audioSampleRate = "";
						// A title may begin with "[ID] " or "[*ID;format,channels,rate] ". For
						// "[*bbc4;l16,2,48000] Radio", starredID becomes true, streamID "bbc4",
						// title "[bbc4] Radio", trueTitle "Radio", audioFormat "L16",
						// audioChannels "2" and audioSampleRate "48000".
						if (!"".equals(entryTitle) && entryTitle.charAt(0) == '[')
						{
							int closeIndex = entryTitle.indexOf(']', 1);
							// indexOf searching from 1 gives either -1 or a value of at least 1,
							// so this test only rejects a missing ']'.
							if (closeIndex >= 1)
							{
								trueTitle = entryTitle.substring(closeIndex + 1).trim();
								streamID = entryTitle.substring(1, closeIndex).trim();
								if (streamID.startsWith("*"))
								{
									streamID = streamID.substring(1).trim();
									starredID = true;
									title = "[" + streamID + entryTitle.substring(closeIndex);
								}
								int avIndex = streamID.indexOf(';');
								if (avIndex != -1)
								{
									String formatInfo = streamID.substring(avIndex + 1).trim();
									streamID = streamID.substring(0, avIndex).trim();
									title = "[" + streamID + entryTitle.substring(closeIndex);
									int commaIndex = formatInfo.indexOf(',');
									audioFormat = commaIndex != -1 ? formatInfo.substring(0, commaIndex).trim() : formatInfo;
									if (!"".equals(audioFormat))
									{
										audioFormat = audioFormat.toLowerCase();
										if ("l16".equals(audioFormat) || "l24".equals(audioFormat))
											audioFormat = audioFormat.toUpperCase();
										if (commaIndex != -1)
										{
											String audioOptions = formatInfo.substring(commaIndex + 1).trim();
											commaIndex = audioOptions.indexOf(',');
											audioChannels = commaIndex != -1 ? audioOptions.substring(0, commaIndex).trim() : audioOptions;
											if (commaIndex != -1)
											{
												audioOptions = audioOptions.substring(commaIndex + 1).trim();
												commaIndex = audioOptions.indexOf(',');
												audioSampleRate = commaIndex != -1 ? audioOptions.substring(0, commaIndex).trim() : audioOptions;
											}
										}
									}
								}
								// The ID is recorded in streamIDs even when no streamer is
								// present, so a later use of the same ID is still reported as a
								// duplicate.
								if (!"".equals(streamID))
								{
									String upperStreamID = streamID.toUpperCase();
									if (streamIDs.contains(upperStreamID))
									{
										log.warning("Error: playlist " + relativePath + ": duplicate stream ID '" + streamID + "'");
										streamID = null;
									}
									else
									{
										streamIDs.add(upperStreamID);
										if (streamer == null)
										{
											log.warning("Error: playlist " + relativePath + ": MinimStreamer is required for stream ID '" + streamID + "'");
											streamID = null;
										}
									}
								}
								else
									streamID = null;
							}
						}
						// A surviving stream ID gives an item carrying that ID and registers its
						// URL with the streamer under the property "streamURL-" plus the
						// upper-cased ID.
						if (streamID != null)
						{
							AudioStream stream = new AudioStream(title, entryLocation, duration, streamID);
							if (!"".equals(audioFormat))
								stream.setAudioData(audioFormat, audioChannels, audioSampleRate);
							items.add(stream);
							context.setProperty("streamURL-" + streamID.toUpperCase(), entryLocation, streamer);
						}
						// An unstarred http entry also gets a plain stream item, so "[ID] Name"
						// over http yields two items and "[*ID] Name" yields only the ID item.
						if ("http".equals(prefix))
						{
							if (!starredID)
							{
								AudioStream stream = new AudioStream(getStreamTitle(trueTitle, entryLocation), entryLocation, duration, null);
								if (!"".equals(audioFormat))
									stream.setAudioData(audioFormat, audioChannels, audioSampleRate);
								items.add(stream);
							}
						}
						else
						{
							// Non-http URLs without a stream ID need the streamer; iplayer entries
							// that do carry an ID get only the ID item added above.
							if (streamID == null)
							{
								if (streamer != null)
								{
									AudioStream stream = new AudioStream(title, entryLocation, duration, null);
									if (!"".equals(audioFormat))
										stream.setAudioData(audioFormat, audioChannels, audioSampleRate);
									items.add(stream);
								}
								else
									log.warning("Error: playlist " + relativePath + ": MinimStreamer is required for URL " + entryLocation);
							}
						}
					}
				}
				else
				{
					File file = new File(entryLocation);
					if (!file.isAbsolute())
					{
						// The playlist's own cache location picks its content directory through
						// the top 3 bits, and a relative entry is resolved against the playlist's
						// folder.
						File contentDir = contentDirs[cacheLocation >>> 29];
						File playlistPath = new File(contentDir, relativePath);
						file = new File(playlistPath.getParentFile(), entryLocation);
						File rootDir = file;
						while (rootDir.getParentFile() != null)
							rootDir = rootDir.getParentFile();
						// Rebuilds the file from its filesystem root through URI relativization;
						// getPath returns the decoded path text.
						String relativeName = rootDir.toURI().relativize(file.toURI()).getPath();
						file = new File(rootDir, relativeName);
					}
					if (!file.isFile() || file.isHidden())
					{
						if (!file.exists())
							log.warning("Error: playlist " + relativePath + ": unknown file " + entryLocation);
						else
							log.warning("Error: playlist " + relativePath + ": incorrect file " + entryLocation);
					}
					else
					{
						// Climbs from the file's folder until it reaches a content directory,
						// collecting folder names innermost first. With content directory /music,
						// /music/A/B/x.flac gives the list [B, A] and a content directory index of
						// 0.
						int contentDirLevels = -1;
						ArrayList<String> folderNameList = new ArrayList<String>();
						File subFolder = file.getParentFile();
						while (subFolder != null)
						{
							contentDirLevels = getContentDirIndex(subFolder);
							if (contentDirLevels >= 0)
								break;
							folderNameList.add(subFolder.getName());
							subFolder = subFolder.getParentFile();
						}
						if (contentDirLevels == -1)
							log.warning("Error: playlist " + relativePath + ": no content directory for " + entryLocation);
						else
						{
							File contentDir = contentDirs[contentDirLevels];
							File folder = contentDir;
							int contentDirCode = -1;
							if (folderNameList.size() > 0)
							{
								int folderCode = -1;
								// Walks down from the content directory's root code, outermost
								// name first, searching each level's chain of children through
								// siblingFolders until it finds the matching name.
								char nextCode = childFolders.get(contentDirFolders[contentDirLevels]);
								for (int parentIndex = folderNameList.size() - 1; parentIndex >= 0; parentIndex--)
								{
									boolean found = false;
									char testCode = nextCode;
									while (testCode != 0)
									{
										String subFolderName = folderNameList.get(parentIndex);
										subFolder = new File(folder, subFolderName);
										File testFolder = new File(folder, allFolders.get(testCode).toString());
										if (subFolder.equals(testFolder))
										{
											folder = subFolder;
											folderCode = testCode;
											found = true;
											break;
										}
										testCode = siblingFolders.get(testCode);
									}
									if (!found)
										break;
									else if (parentIndex == 0)
									{
										contentDirCode = folderCode;
										break;
									}
									nextCode = childFolders.get(folderCode);
								}
								// A name missing at any level skips this entry and moves on to the
								// next one.
								if (contentDirCode == -1)
								{
									log.warning("Error: playlist " + relativePath + ": unknown folder for " + entryLocation);
									continue;
								}
							}
							else
								contentDirCode = contentDirFolders[contentDirLevels];
							File itemFile = new File(folder, file.getName());
							int folderIndex = contentDirCode;
							// The start location is split in two: for 0x4000_0100, cache file
							// index 2 and offset 256.
							int startOffset = folderCacheStart.get(folderIndex);
							int cacheFileIndex = startOffset >>> 29;
							boolean done = false;
							int folderOffset = 0;
							int fileIndex = 0;
							synchronized(cacheDataLock[cacheFileIndex])
							{
								int dataOffset = startOffset & 0x1FFF_FFFF;
								RandomFileInputStream randomInStr = new RandomFileInputStream(cacheData[cacheFileIndex], dataOffset, log);
								try
								{
									DataInputStream dataInStr = new DataInputStream(randomInStr);
									// The folder's own record, tag 4, comes first and is skipped
									// by its length. Records then follow until tag 8, and tags 1,
									// 3 and 6 are file records whose first field is the relative
									// path.
									int cacheTag = dataInStr.readInt();
									if (cacheTag != 4)
										log.error("LansaLor: unexpected cache entry type " + cacheTag + " at offset " + dataOffset + " in data cache file " + cacheFiles[cacheFileIndex].getName());
									int bytesToSkip = dataInStr.readInt();
									dataInStr.skipBytes(bytesToSkip);
									do
									{
										folderOffset = randomInStr.getOffset();
										cacheTag = dataInStr.readInt();
										if (cacheTag == 8)
											break;
										switch (cacheTag)
										{
											case 3:
											case 1:
											case 6:
												break;
											default:
												log.error("LansaLor: unexpected cache entry type " + cacheTag + " at offset " + (dataOffset + randomInStr.getOffset() - 4) + " in data cache file " + cacheFiles[cacheFileIndex].getName());
												// continue in a do-while(true) loop re-reads the
												// next four bytes as a tag.
												continue;
										}
										int skipChunkLength = dataInStr.readInt();
										if (new File(contentDir, dataInStr.readUTF()).equals(itemFile))
										{
											done = true;
											// folderOffset is relative to dataOffset, so the sum
											// is the record's offset within the cache file.
											fileIndex = dataOffset + folderOffset;
											break;
										}
										// Jumps to the next record: the tag and length take 8
										// bytes, so a record at 100 with length 40, read up to
										// 120, skips 28 and lands at 148.
										dataInStr.skipBytes(folderOffset + 8 + skipChunkLength - randomInStr.getOffset());
									}
									while (true);
								}
								catch (IOException exc)
								{
									// On a read error the shared file is closed and done stays
									// false, so the entry is reported as having no matching file.
									try
									{
										cacheData[cacheFileIndex].close();
									}
									catch (IOException ioExc) {}
									log.errorEx("LansaLor: error reading data cache file " + cacheFiles[cacheFileIndex].getName() + " at offset " + (dataOffset + randomInStr.getOffset()), exc);
								}
							}
							if (!done)
							{
								log.warning("Error: playlist " + relativePath + ": no matching file for " + entryLocation);
								continue;
							}
							// cache file index in the top 3 bits, offset within that file in the rest
							int cacheLocation = fileIndex | (cacheFileIndex << 29);
							CacheItem location = allCacheItems[cacheFileIndex].locate(cacheLocation);
							if (location == null)
								log.error("LansaLor internal error: unknown itemLocation 0x" + String.format("%08X", cacheLocation) + " in playlist " + relativePath);
							else
							{
								// The untrimmed playlist title becomes this item's override; an
								// empty title keeps the item's own title.
								String itemTitle = entries.get(entryIndex).getTitle();
								if (!"".equals(itemTitle))
									addItemTitle(location, itemTitle);
								items.add(location);
							}
						}
					}
				}
			}
			// Drops the raw entries now that items is built; from here on the playlist is served
			// from items and itemTitles only.
			entries = null;
		}

		private String getStreamTitle(String title, String location)
		{
			if ("".equals(title))
			{
				int urlPrefixIndex = location.indexOf("://");
				title = location.substring(urlPrefixIndex + 3);
				int prefix = title.lastIndexOf('/');
				if (prefix != -1 && prefix != title.length() - 1)
					title = title.substring(prefix + 1);
			}
			return title;
		}

		/**
		 * Matches by File equality only, so a folder named by a differently written path does not
		 * count as the content directory.
		 */
		private int getContentDirIndex(File folder)
		{
			for (int contentIndex = 0; contentIndex < numContentDirs; contentIndex++)
				if (folder.equals(contentDirs[contentIndex]))
					return contentIndex;
			return -1;
		}
	}

	/**
	 * One raw playlist line as parsed or read from the cache; resolveItems consumes it.
	 */
	private class PlaylistEntry
	{
		private String title;
		private String location;
		private int duration;
		
		public PlaylistEntry(String title, String location, int duration)
		{
			this.title = title;
			this.location = location;
			this.duration = duration;
		}

		public String getTitle()
		{
			return title;
		}

		public String getLocation()
		{
			return location;
		}

		public int getDuration()
		{
			return duration;
		}
	}

	/**
	 * Cached metadata for one audio file; pictureMimeType starts as NO_MIME_TYPE until an embedded
	 * picture sets it.
	 */
	private class CachedAudioItem extends CachedItem implements AudioItemData
	{
		private static final String NO_MIME_TYPE = "";
		private int sampleRate;
		private int channels;
		private int bitsPerSample;
		private int bitRate;
		private int samplesPerFrame;
		private long duration;
		private int timescale;
		private MIMEType audioMimeType;
		private int pictureType;
		private String pictureMimeType = NO_MIME_TYPE;
		private int pictureLength;
		private long pictureOffset;
		private int pictureWidth;
		private int pictureHeight;
		private ArrayList<String> fileTags = new ArrayList<String>();
		private ArrayList<String> unusedTags = new ArrayList<String>();
		private AudioItem audioItem;
		private boolean warning;

		public CachedAudioItem(String relativePath)
		{
			super(relativePath);
		}

		public int getSampleRate()
		{
			return sampleRate;
		}

		public void setSampleRate(int sampleRate)
		{
			this.sampleRate = sampleRate;
		}

		public int getChannels()
		{
			return channels;
		}

		public void setChannels(int channels)
		{
			this.channels = channels;
		}

		public int getBitsPerSample()
		{
			return bitsPerSample;
		}

		public void setBitsPerSample(int bitsPerSample)
		{
			this.bitsPerSample = bitsPerSample;
		}

		public int getBitRate()
		{
			return bitRate;
		}

		public void setBitRate(int bitRate)
		{
			this.bitRate = bitRate;
		}

		public int getSamplesPerFrame()
		{
			return samplesPerFrame;
		}

		public void setSamplesPerFrame(int samplesPerFrame)
		{
			this.samplesPerFrame = samplesPerFrame;
		}

		public long getDuration()
		{
			return duration;
		}

		public void setDuration(long duration)
		{
			this.duration = duration;
		}

		public int getTimescale()
		{
			return timescale;
		}

		public void setTimescale(int timescale)
		{
			this.timescale = timescale;
		}

		public MIMEType getAudioMimeType()
		{
			return audioMimeType;
		}

		public void setAudioMimeType(MIMEType audioMimeType)
		{
			this.audioMimeType = audioMimeType;
		}

		public int getPictureType()
		{
			return pictureType;
		}

		public void setPictureType(int pictureType)
		{
			this.pictureType = pictureType;
		}

		public void setPictureMimeType(String pictureMimeType)
		{
			this.pictureMimeType = pictureMimeType;
		}
	}
}

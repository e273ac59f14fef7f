package com.lansalor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {
	private int ARTISTINDEX_TAG;
	private int ARTISTVALUE_TAG;
	private int ALBUMARTIST_TAG;
	private IdentityString ALBUMARTIST_ERROR;
	private Log log;
	private int numItemTags;
	private ItemList allItems;
	private AlbumList allAlbums;
	private FolderIntArrayList folderArtLocations;
	private int contentDirIndex;
	private Path outCache;
	private Path outCacheTemp;
	private DataOutputStream cacheOut;
	private Object[] cachedTags;
	private Object[] prevItemTags;
	private Map<Path, BasicFileAttributes> dirFiles;
	private Map<Path, Integer> indexArtFileLocations;
	private Map<Path, Integer>[] artFileTypeLocations;
	private Map<CompleteAlbum, Integer> albumInfoFileLocations;
	private Map<Integer, Integer> folderInfoFileLocations;
	private volatile Map<Integer, InfoFile> infoFileMap;
	private int nextKey;
	private boolean enableInfoFile;
	private boolean showAllDiscs;

	//---------------------------------------------------------------------------------------------
	// Constructs an album and adds it to the list of items and the list of albums, adding group/album artist tags.
	// album (O): CompleteAlbum with all tracks and non-group album disc contents
	// groups (I): map of audio items to groups, null if no groups
	//---------------------------------------------------------------------------------------------
	private void constructAlbum(CompleteAlbum album, Map<AudioItem, Group> groups) {
		// Initialize variables used by both album and album sets
		AlbumSet albumSet = null;
		int numDisc = 0;
		boolean untitledDiscs = false;
		IdentityString albumArtist = null;
		byte artistType = 0;
		// Get album-set specific information
		if (album instanceof AlbumSet) {
			albumSet = (AlbumSet)album;
			numDisc = albumSet.numDiscs();
			// Discs count as untitled only when the set has no items of its own. The first disc
			// with a title clears this flag.
			untitledDiscs = numDisc!=0 && albumSet.size()==0;
			// Sort disc items and validate the album artist
			for (int discNumber = 1; discNumber<=numDisc; discNumber++) {
				AlbumDisc disc = albumSet.getDisc(discNumber);
				if (disc!=null) {
					// Update album set properties from the disc
					if (albumSet.getPictureItem()==null)
						albumSet.setPictureItem(disc.getPictureItem());
					if (albumSet.getFolderArtFileLocation()==0) {
						if (log.isTrace())
							log.trace("constructAlbum: setting folder art file location for album set "+albumSet.getTitle());
						albumSet.setFolderArtFileLocation(disc.getFolderArtFileLocation());
					}
					if (enableInfoFile && !albumInfoFileLocations.containsKey(albumSet)) {
						Integer infoFileLocation = albumInfoFileLocations.get(disc);
						if (infoFileLocation!=null)
							albumInfoFileLocations.put(albumSet, infoFileLocation);
					}
					// Set default disc title if the disc has none
					if (disc.getIdentityTitle()!=null)
						untitledDiscs = false;
					else
						disc.setDefaultTitle();
					// Sort disc items
					disc.sortItems();
					// Check for multiple values of album artist
					checkAlbumArtists(albumSet, "album", disc, "disc " + discNumber, albumSet.getIdentityTitle());
					for (int discNumber2 = discNumber+1; discNumber2<=numDisc; discNumber2++) {
						AlbumDisc disc2 = albumSet.getDisc(discNumber2);
						if (disc2!=null)
							checkAlbumArtists(disc, "disc "+discNumber, disc2, "disc "+discNumber2, albumSet.getIdentityTitle()); }
					}
				}
			// Check for multiple values of album set album artist
			albumArtist = albumSet.computeAlbumArtist(true);
			artistType = albumSet.getArtistType();
			// ALBUMARTIST_ERROR is a sentinel compared by identity. It is treated as having no
			// album artist, with artist type 0.
			if (albumArtist==ALBUMARTIST_ERROR) {
				albumArtist = null;
				artistType = 0;
				}
			for (int discNumber = 1; discNumber<=numDisc; discNumber++) {
				AlbumDisc disc = albumSet.getDisc(discNumber);
				// IdentityString values are compared by reference, so a disc is updated only when
				// the instance or the type differs.
				if (disc!=null && (albumArtist!=disc.getArtist() || artistType!=disc.getArtistType()))
					disc.setAlbumArtist(albumArtist, artistType);
				}
			}
		else {
			albumArtist = album.getArtist();
			artistType = album.getArtistType();
			if (albumArtist==ALBUMARTIST_ERROR) {
				albumArtist = null;
				artistType = 0;
				}
			}
		// Reset comparison objects for setting tags
		prevItemTags = null;
		// Set album artist for the album
		if (albumArtist != album.getArtist() || artistType != album.getArtistType())
			album.setAlbumArtist(albumArtist, artistType);
		log.debug("album="+album.getTitle()+" albumArtist="+albumArtist+" artistType="+artistType);
		// Sort album items
		album.sortItems();
		// When no disc has a title, the discs are merged unless showAllDiscs is set. numDisc
		// becomes 0, so the loops below never touch discs. When the album is not an AlbumSet,
		// albumSet stays null, but numDisc stays 0 and untitledDiscs stays false.
		if (untitledDiscs && !showAllDiscs) {
			// No disc has its own title, so merge the discs into the album set
			albumSet.mergeDiscs();
			numDisc = 0;
			}
		// Add items to the item list, moving the tracks of each group into the group
		int itemNumber = 0;
		int discNumber = 0;
		CompleteAlbum currentAlbum = album;
		// The walk covers the album's own items first, then each non-null disc in number order.
		// Null discs are skipped.
		itemLoop: while (true) {
			// Move on to the next disc at the end of the current one
			if (itemNumber>=currentAlbum.size()) {
				while (++discNumber<=numDisc) {
					currentAlbum = albumSet.getDisc(discNumber);
					if (currentAlbum!=null)
						break;
					}
				if (discNumber>numDisc)
					break;
				itemNumber = 0;
				}
			Item item = currentAlbum.get(itemNumber);
			// See if item is in a group
			Group group = groups==null? null : groups.get(item);
			if (group!=null) {
				// Find the end of the group's tracks on this disc
				boolean invalidGroup = false;
				CompleteAlbum groupAlbum = currentAlbum;
				int groupEnd = itemNumber;
				int discNumber2 = discNumber;
				do {
					groupEnd++;
					if (groupEnd>=groupAlbum.size()) {
						AlbumDisc disc = null;
						while (++discNumber2<=numDisc) {
							disc = albumSet.getDisc(discNumber2);
							if (disc!=null)
								break;
							}
						// A group is invalid if its tracks run to the end of this disc and the
						// first item of the next non-null disc is in the same group.
						if (disc!=null && groups.get(disc.get(0))==group) {
							log.warning("Error: group spans multiple discs: "+group.getTitle()+" in album "+album.getTitle());
							invalidGroup = true;
							}
						break;
						}
					} while (groups.get(groupAlbum.get(groupEnd))==group);
				// Check that no later track belongs to the group
				if (!invalidGroup) {
					// This scans every item after the group's run, across later discs, for another
					// track of the same group.
					int itemNumber2 = groupEnd;
					int discNumber3 = discNumber;
					do {
						itemNumber2++;
						if (itemNumber2>=groupAlbum.size()) {
							while (++discNumber3<=numDisc) {
								groupAlbum = albumSet.getDisc(discNumber3);
								if (groupAlbum!=null)
									break;
								}
							if (discNumber3>numDisc)
								break;
							itemNumber2 = 0;
							}
						} while (groups.get(groupAlbum.get(itemNumber2))!=group);
					if (discNumber3<=numDisc) {
						log.warning("Error: group contains tracks that aren't consecutive: "+group.getTitle()+" in album "+album.getTitle());
						invalidGroup = true;
						}
					}
				// Remove an invalid group from all its tracks and process the current item again
				if (invalidGroup) {
					CompleteAlbum removeAlbum = currentAlbum;
					int itemNumber3 = itemNumber;
					int discNumber3 = discNumber;
					while (true) {
						if (groups.get(item)==group)
							groups.remove(item);
						itemNumber3++;
						if (itemNumber3>=removeAlbum.size()) {
							while (++discNumber3<=numDisc) {
								removeAlbum = albumSet.getDisc(discNumber3);
								if (removeAlbum!=null)
									break;
								}
							if (discNumber3>numDisc)
								continue itemLoop;
							itemNumber3 = 0;
							}
						item = removeAlbum.get(itemNumber3);
						}
					}
				// Remove items from album and add them to group
				currentAlbum.remove(itemNumber);
				group.add((AudioItem)item); ((GroupItem)item).setGroup(group);
				// Keys are assigned in item order from nextKey. Disc keys are assigned after all
				// items.
				item.setKey(nextKey++);
				item.copyTags(group);
				// Items in a row with equal tags share one tag array. This lets setAlbumArtistTags
				// skip repeated work with an identity check against prevItemTags.
				if (group.tagsEquals(cachedTags))
					group.setTags(cachedTags);
				else
					cachedTags = group.getTags();
				item.setTags(cachedTags);
				for (int itemNumber2 = itemNumber+1; itemNumber2<groupEnd; itemNumber2++) {
					// Each removal shifts the list left, so the same index yields the group's next
					// track. In total groupEnd - itemNumber tracks move into the group.
					Item nextItem = currentAlbum.remove(itemNumber);
					group.add((AudioItem)nextItem); ((GroupItem)nextItem).setGroup(group);
					nextItem.setKey(nextKey++);
					if (nextItem.tagsEquals(cachedTags))
						nextItem.setTags(cachedTags);
					else {
						// If the group still holds the shared cached array, it gets its own copy
						// before this item's tags diverge, so the earlier items' array stays
						// unchanged.
						if (cachedTags==group.getTags())
							group.cloneTags();
						cachedTags = nextItem.getTags();
						nextItem.copyTags(group);
						if (group.tagsEquals(cachedTags))
							group.setTags(cachedTags);
						}
					}
				// Put group in item list
				currentAlbum.add(itemNumber, group);
				itemNumber++;
				allItems.add(group);
				continue;
				}
			if (item.tagsEquals(cachedTags))
				item.setTags(cachedTags);
			else
				cachedTags = item.getTags();
			allItems.add(item);
			itemNumber++;
			}
		// Update track and group tags of the album and its discs with album artist
		int tagItemNumber = 0;
		int tagDiscNumber = 0;
		CompleteAlbum tagAlbum = album;
		while (true) {
			if (tagItemNumber>=tagAlbum.size()) {
				while (++tagDiscNumber<=numDisc) {
					tagAlbum = albumSet.getDisc(tagDiscNumber);
					if (tagAlbum!=null)
						break;
					}
				if (tagDiscNumber>numDisc)
					break;
				tagItemNumber = 0;
				}
			Item item = tagAlbum.get(tagItemNumber);
			setAlbumArtistTags(item, albumArtist);
			if (item instanceof Group) {
				Group group = (Group)item;
				for (int groupItemNumber = 0; groupItemNumber<group.size(); groupItemNumber++)
					setAlbumArtistTags(group.get(groupItemNumber), albumArtist);
				}
			tagItemNumber++;
			}
		// Artist values are computed from the tracks only when there is no single album artist.
		if (albumArtist == null) {
			// Create artist values of the discs and the album
			if (numDisc > 0)
				for (int discNumber2 = 1; discNumber2<=numDisc; discNumber2++) {
					AlbumDisc disc = albumSet.getDisc(discNumber2);
					if (disc!=null)
						disc.createArtistValue();
					}
			album.createArtistValue();
			}
		// Put album in list of albums
		allAlbums.add(album);
		// Set the key of each disc
		if (numDisc > 0)
			for (int discNumber2 = 1; discNumber2<=numDisc; discNumber2++) {
				AlbumDisc disc = albumSet.getDisc(discNumber2);
				if (disc!=null)
					disc.setKey(nextKey++);
				}
		}

	//---------------------------------------------------------------------------------------------
	// Sets the artist value in an item and creates the artist index and other index tags if necessary.
	// item (I/O): item with standard and custom tags
	//---------------------------------------------------------------------------------------------
	private void setArtistTags(Item item) {
		Object[] tags = item.getTags();
		// Items that share the previous item's tag array were already processed.
		if (tags != prevItemTags) {
			if (!item.hasTag(ARTISTVALUE_TAG))
				item.addTag(ARTISTVALUE_TAG, item.computeArtistValue());
			if (ARTISTINDEX_TAG!=-1 && !item.hasTag(ARTISTINDEX_TAG))
				item.createArtistIndex();
			item.createIndexTags();
			prevItemTags = tags;
			}
		}

	//---------------------------------------------------------------------------------------------
	// Sets the album artist value in an item and creates the artist index and other index tags if necessary.
	// item (I/O): item with standard and custom tags
	// albumArtist (I): album artist value, null if none
	//---------------------------------------------------------------------------------------------
	private void setAlbumArtistTags(Item item, IdentityString albumArtist) {
		Object[] tags = item.getTags();
		if (tags != prevItemTags) {
			// The album artist tag is updated only when that tag index is within the item tag
			// count.
			if (ALBUMARTIST_TAG<numItemTags) {
				// Update album artist value
				if (item.hasTag(ALBUMARTIST_TAG) && (albumArtist==null || item.numValues(ALBUMARTIST_TAG) != 1 || albumArtist!=item.getFirstValue(ALBUMARTIST_TAG)))
					item.removeTag(ALBUMARTIST_TAG);
				if (albumArtist != null && !item.hasTag(ALBUMARTIST_TAG))
					item.addTag(ALBUMARTIST_TAG, albumArtist);
				}
			// Set artist value and artist index
			if (!item.hasTag(ARTISTVALUE_TAG))
				item.addTag(ARTISTVALUE_TAG, item.computeArtistValue());
			// An ARTISTINDEX_TAG of -1 means no artist index. When there is an album artist, it
			// becomes the index value.
			if (ARTISTINDEX_TAG!=-1 && !item.hasTag(ARTISTINDEX_TAG)) {
				if (albumArtist != null)
					item.addTag(ARTISTINDEX_TAG, albumArtist);
				else
					item.createArtistIndex();
				}
			item.createIndexTags();
			prevItemTags = tags;
			}
		}

	//---------------------------------------------------------------------------------------------
	// Writes art file data to the output cache if there is one, otherwise returns its existing location.
	// artFile (I): PictureFileInfo object to store in the cache
	// return (O): object location in cache
	//---------------------------------------------------------------------------------------------
	private int writeArtFileCacheEntry(PictureFileInfo artFile) {
		// Without an output cache, the location from the existing cache is reused.
		if (outCache != null)
			return writeCacheEntry(artFile, 2);
		else
			return artFile.getCacheLocation();
		}

	//---------------------------------------------------------------------------------------------
	// Writes info file data to the output cache if there is one, otherwise returns its existing location.
	// infoFile (I): InfoFile object to store in the cache
	// return (O): object location in cache
	//---------------------------------------------------------------------------------------------
	private int writeInfoFileCacheEntry(InfoFile infoFile) {
		if (outCache != null)
			return writeCacheEntry(infoFile, 11);
		else
			return infoFile.getCacheLocation();
		}

	//---------------------------------------------------------------------------------------------
	// Writes art file data to the cache and records its location for the folder.
	// artFile (I): PictureInfo object to store in the cache
	// cacheType (I): cache entry type
	// folderKey (I): folder key value
	// return (O): object location in cache
	//---------------------------------------------------------------------------------------------
	private int writeFolderArtCacheEntry(PictureInfo artFile, int cacheType, int folderKey) {
		int location = writeCacheEntry(artFile, cacheType);
		folderArtLocations.put(folderKey, location);
		return location;
		}
	
	//---------------------------------------------------------------------------------------------
	// Writes info file data to the cache and records its location for the folder.
	// infoFile (I): InfoFile object to store in the cache
	// folderKey (I): folder key value
	//---------------------------------------------------------------------------------------------
	private void writeFolderInfoFileCacheEntry(InfoFile infoFile, int folderKey) {
		// The entry is always written, but its location is recorded only when info files are
		// enabled.
		int location = writeCacheEntry(infoFile, 12);
		if (enableInfoFile) {
			folderInfoFileLocations.put(folderKey, location);
			if (infoFileMap != null)
				infoFileMap.put(location, infoFile);
			}
		}

	//---------------------------------------------------------------------------------------------
	// Retrieves cached folder art from the index art file locations.
	// folderArtFile (I): name of art file
	// tagIndex (I): tag index of art file type, or negative if none
	// imageType (I): directory prefix for the art file, or null if none
	// return (O): art file data, or null if none
	//---------------------------------------------------------------------------------------------
	private PictureInfo getFolderIndexArtInfo(String folderArtFile, int tagIndex, String imageType) {
		log.debug("getFolderIndexArtInfo: folderArtFile="+folderArtFile+" tagIndex="+tagIndex+" imageType="+imageType);
		folderArtFile = checkFileName(folderArtFile);
		// A name that checkFileName reduces to empty gives null.
		if (!"".equals(folderArtFile)) {
			if (imageType != null) {
				folderArtFile = imageType + "/" + folderArtFile;
				}
			Path path = null;
			try {
				path = Paths.get(folderArtFile);
				} catch (InvalidPathException e) {
				log.warning("Invalid art file path: "+toUnicode(folderArtFile));
				return null;
				}
			Integer cacheLocation = null;
			// The map for the art type is searched first, then the general index art map. A
			// negative tagIndex skips the type map.
			if (tagIndex >= 0 && artFileTypeLocations[tagIndex]!=null)
				cacheLocation = artFileTypeLocations[tagIndex].get(path);
			if (cacheLocation == null)
				cacheLocation = indexArtFileLocations.get(path);
			if (cacheLocation != null)
				return getCachedPictureInfo(cacheLocation);
			}
		return null;
		}
	
	//---------------------------------------------------------------------------------------------
	// Writes a cache entry to the output cache file.
	// cacheEntry (I): CacheEntry object to write
	// cacheType (I): cache entry type
	// return (O): entry location in cache with the content directory index in the top bits, or 0 on error
	//---------------------------------------------------------------------------------------------
	private int writeCacheEntry(CacheEntry cacheEntry, int cacheType) {
		try {
			// The location is the stream size before this entry is written, so it points at the
			// type int written next.
			int fileLocation = cacheOut.size();
			if (fileLocation >= 512*1024*1024 - 1) {
				log.error("LansaLor: exceeded cache size limit of " + (512*1024*1024 - 1) + " bytes");
				}
			// The offset must stay below 2^29 (536870912) because the top three bits carry the
			// content directory index. For example, index 2 and offset 1000 give 2<<29 | 1000 =
			// 1073742824.
			fileLocation |= contentDirIndex << 29;
			log.trace("writeCacheEntry: writing cache entry " + CACHE_ENTRY_TYPES[cacheType]);
			cacheOut.writeInt(cacheType);
			cacheEntry.writeData(cacheOut);
			return fileLocation;
			} catch (IOException e1) {
			try {
				cacheOut.close();
				} catch (IOException e) {
				// ignore close errors
				}
			finally {
				cacheOut = null;
				checkStopping();
				log.errorEx("LansaLor: error 5 writing output cache file "+PathUtil.toString(outCacheTemp.getFileName()), e1);
				}
			// Callers treat 0 as "no location", as the folder art location check in constructAlbum
			// does.
			return 0;
			}
		}

	//---------------------------------------------------------------------------------------------
	// Returns up-to-date art file information, reusing the known entry if unchanged.
	// path (I): image file path
	// title (I): name of image file
	// artFileMap (I): map of known image files
	// mimeType (I): mime type of the art file
	// return (O): PictureFileInfo object
	//---------------------------------------------------------------------------------------------
	private PictureFileInfo getArtFileInfo(Path path, String title, Map<String,PictureFileInfo> artFileMap, String mimeType) {
		PictureFileInfo artFile = artFileMap.get(title);
		// The path must be present in dirFiles, because its attributes are used without a null
		// check.
		BasicFileAttributes attrs = dirFiles.get(path);
		long lastModified = attrs.lastModifiedTime().toMillis();
		long fileLength = attrs.size();
		if (artFile != null) {
			// A known entry is reused only if both the modification time and the length match.
			// Otherwise a new entry is built and the image dimensions are read again from the
			// file.
			if (artFile.getLastModified() == lastModified && artFile.getFileLength() == fileLength) {
				if (log.isTrace())
					log.trace("using cache entry for art file "+title);
				}
			else {
				log.debug("discarding outdated cache entry for "+title);
				artFile = null;
				}
			}
		if (artFile == null) {
			artFile = new PictureFileInfo(title);
			artFile.setLastModified(lastModified);
			artFile.setFileLength(fileLength);
			artFile.setMimeType(mimeType);
			setImageDimensions(path, artFile);
			}
		return artFile;
		}

	//---------------------------------------------------------------------------------------------
	// Sets image dimensions for JPEG or PNG file.
	// path (I): image file path
	// artFile (O): PictureFileInfo object for which to set image dimensions
	//---------------------------------------------------------------------------------------------
	private void setImageDimensions(Path path, PictureFileInfo artFile) {
		DataInputStream in = null;
		try {
			// Read data from art file
			log.trace("Opening image file "+PathUtil.toString(path));
			InputStream inStream = PathUtil.newInputStream(path);
			in = new DataInputStream(new BufferedInputStream(inStream));
			if ("image/jpeg".equals(artFile.getMimeType())) {
				// Process JPEG header markers until SOF marker is found
				if (in.readUnsignedShort()!=0xFFD8) {
					log.debug("didn't find SOI marker in JPEG image");
					return;
					}
				while (true) {
					int marker = in.readUnsignedShort();
					int length = in.readUnsignedShort();
					// These are the SOF markers C0 to CF, leaving out C4, C8 and CC. An SOF
					// segment holds its length, one precision byte, then height and width in that
					// order.
					if (marker==0xFFC0 || marker==0xFFC1 || marker==0xFFC2 || marker==0xFFC3 || marker==0xFFC5 || marker==0xFFC6 || marker==0xFFC7  || marker==0xFFC9 || marker==0xFFCA || marker==0xFFCB || marker==0xFFCD || marker==0xFFCE || marker==0xFFCF) {
						in.skipBytes(1);
						int imageHeight = in.readUnsignedShort();
						int imageWidth = in.readUnsignedShort();
						log.trace("JPEG image width="+imageWidth+" height="+imageHeight);
						artFile.setHeight(imageHeight);
						artFile.setWidth(imageWidth);
						return;
						}
					// Once EOI or SOS is reached, or the data is not a marker, no SOF can follow,
					// so the search stops here.
					if (marker==0xFFD9 || marker==0xFFDA || (marker&0xFF00)!=0xFF00) {
						log.debug("didn't find SOF marker in JPEG image");
						return;
						}
					// The segment length includes its own two length bytes, which have already
					// been read.
					in.skipBytes(length-2);
					}
				}
			else if (in.readLong()==0x89504e470d0a1a0aL) {
				// Process IHDR chunk in PNG header
				int length = in.readInt();
				int chunkType = in.readInt();
				if (length!=13 || chunkType!=0x49484452) {
					log.debug("didn't find IHDR chunk in PNG image");
					return;
					}
				int imageWidth = in.readInt();
				int imageHeight = in.readInt();
				log.trace("PNG image width="+imageWidth+" height="+imageHeight);
				artFile.setWidth(imageWidth);
				artFile.setHeight(imageHeight);
				}
			else
				log.debug("didn't find PNG header in PNG image");
			} catch (IOException e) {
			log.warning("Warning: error reading image file "+PathUtil.toString(path)+": "+e);
			}
		finally {
			if (in!=null)
				try {
					in.close();
					} catch (IOException e) {
					}
			}
		}

	//---------------------------------------------------------------------------------------------
	// Returns up-to-date info file information, reusing the known entry if unchanged.
	// path (I): info file path
	// title (I): name of info file
	// infoFileMap (I): map of known info files
	// return (O): InfoFile object
	//---------------------------------------------------------------------------------------------
	private InfoFile getInfoFileCacheEntry(Path path, String title, Map<String,InfoFile> infoFileMap) {
		InfoFile infoFile = infoFileMap.get(title);
		BasicFileAttributes attrs = dirFiles.get(path);
		long lastModified = attrs.lastModifiedTime().toMillis();
		long fileLength = attrs.size();
		if (infoFile != null) {
			// A known entry is reused only if both the modification time and the length match.
			if (infoFile.getLastModified() == lastModified && infoFile.getFileLength() == fileLength) {
				if (log.isTrace())
					log.trace("using cache entry for info file "+title);
				}
			else {
				log.debug("discarding outdated cache entry for "+title);
				infoFile = null;
				}
			}
		if (infoFile == null) {
			infoFile = new InfoFile(title);
			infoFile.setLastModified(lastModified);
			infoFile.setFileLength(fileLength);
			}
		return infoFile;
		}

	//---------------------------------------------------------------------------------------------
	// Object to hold picture file information (mime type, image dimensions)
	//---------------------------------------------------------------------------------------------
	private interface PictureInfo extends CacheEntry {
		public String getMimeType();
		public int getWidth();
		public int getHeight();
		public String getDLNAProfile();
		}

	//---------------------------------------------------------------------------------------------
	// Interface for cache entry objects to be read/written to the cache
	//---------------------------------------------------------------------------------------------
	private interface CacheEntry {
		public void setURIPrefix(String uriPrefix);
		public String getURI();
		public void readDataCache(DataInputStream in) throws IOException;
		public void readData(long itemLastModified) throws IOException;
		public void writeData(DataOutputStream out) throws IOException;
		}

	//---------------------------------------------------------------------------------------------
	// Interface for tag string values
	//---------------------------------------------------------------------------------------------
	private interface IdentityString {
		public byte[] getBytes();
		public int getKey();
		public boolean equalsValue(IdentityString identityString);
		public boolean compareEqual(byte[] bytes);
		public int compareNumeric(IdentityString identityString);
		public int getCollation();
		public IdentityString getIndexValue();
		public IdentityString getDisplayValue();
		public IdentityString getSortValue();
		public IdentityString getValueCustom(int tagIndex);
		}

	//---------------------------------------------------------------------------------------------
	// Class for an audio item in a group
	//---------------------------------------------------------------------------------------------
	private class GroupItem extends AudioItem {
		private Group group;

		protected GroupItem(AudioItem audioItem) {
			super(audioItem);
			}

		@Override
		//-----------------------------------------------------------------------------------------
		// Returns the key string, prefixed with the group's key string if the item is in a group.
		// return (O): key string
		//-----------------------------------------------------------------------------------------
		public String getKeyString() {
			// A grouped item's key string is the group's key string, a hyphen, then the item's own
			// key string.
			if (group != null)
				return group.getKeyString()+"-"+super.getKeyString();
			else
				return super.getKeyString();
			}

		@Override
		public Group getGroup() {
			return group;
			}

		public void setGroup(Group group) {
			this.group = group;
			}

		}
	}

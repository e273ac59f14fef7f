package com.lansalor;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {

	private int NO_TAG;
	private Log log;
	private CacheItems[] allCacheItems;
	private ArrayList<IdentityString> allFolders;
	private Object allFoldersLock;
	private ArrayList<Playlist> allPlaylists;
	private FolderCharArray parentFolders;
	private FolderCharArray siblingFolders;
	private FolderCharArray childFolders;
	private FolderIntArray folderCacheStart;
	private FolderArtLocations folderArtLocations;
	private Path contentDir;
	private URI contentDirURI;
	private int contentDirIndex;
	private Path inCache;
	private Path outCacheTemp;
	private CustomInputStream cacheInStr;
	private DataInputStream cacheIn;
	private DataOutputStream cacheOut;
	private CachedItem cachedItem;
	private String cachedFolder;
	private String currentFolder;
	private int testScalable;
	private int dirIndex;
	private boolean dirIsPart;
	private boolean mergeFolderAlbums;
	private int resourceInfo;
	private int numAudioFiles;
	private boolean noScan;
	
	// Represents a folder, file, or item
	private abstract class CachedItem {
		protected String relativePath;		// path relative to the content directory
		
		public CachedItem(String relativePath) {
			this.relativePath = relativePath;
		}
		
		public String getRelativePath() {
			return relativePath;
		}
		
		public long getLastModified() {
			return lastModified;
		}
		
		public void setLastModified(long lastModified)  {
			this.lastModified = lastModified;
		}
		
		public long getFileLength() {
			return fileLength;
		}
		
		public void setFileLength(long fileLength)  {
			this.fileLength = fileLength;
		}
		
		// Called to record the location of the item within the in-memory cache
		public abstract void setCacheLocation(int cacheLocation);
		
		// Called to read the cached metadata at the current offset in the input cache file
		public abstract boolean readData(long maxLength) throws IOException;
		
		// Called to write the stored metadata to the output cache file
		public abstract void writeData(DataOutputStream out) throws IOException;
		
		protected long lastModified;
		protected long fileLength;
	}

	/**
	 * Sentinel compared by identity with cachedItem to mark that the folder's cached item list has
	 * been consumed.
	 */
	private final CachedItem FOLDER_END_ITEMS_MARKER = new CachedItemMarker();
	
	public static class CreatePathException extends Exception {

		public CreatePathException(RuntimeException e) {
			super(e);
		}
		
	}
	
	private void scanFiles(Path dir) {
		// Determine if the current directory is a multi-disc album
		Path filename = dir.getFileName();
		String dirName = filename == null ? "" : PathUtil.toString(filename).trim();
		setDirIsPart(dirName);
		
		if ("".equals(dirName))
			dirName = PathUtil.toString(dir).trim();
		
		log.verbose("Scanning directory " + dirName);
		
		// The position in allFolders must equal dirIndex, because empty sub-folders are later
		// removed by their index.
		allFolders.add(cachedTagValue(NO_TAG, dirName));
		int cacheLocation = cacheOut.size();
		if (cacheLocation >= 0x1FFFFFFF)
			log.error("LansaLor: exceeded cache size limit of " + 0x1FFFFFFF + " bytes");
		// The stored location packs the folder's output offset into the low 29 bits and
		// contentDirIndex into the bits above it. For example, offset 0x100 with contentDirIndex 2
		// gives 0x40000100. An offset of 0x1FFFFFFF or more would spill into the index bits.
		folderCacheStart.put(this.dirIndex, cacheLocation | (contentDirIndex << 29));

        ArrayList<CachedAudioItem> testItems = null;
        if (this.testScalable != 0)
        	testItems = new ArrayList<CachedAudioItem>();
        
        // Get the path relative to the top content directory
		currentFolder = getRelativeDirPath(contentDirURI, dir);
		
		// Skip over input cache entries for folders that are no longer present
		while (true) {	// repeated after the entries of a deleted folder have been skipped
			// A non-null cachedFolder is an input entry already read and not yet consumed, so no
			// further input is read until a scan reaches that folder.
			if(cacheIn != null && cachedFolder == null) {
				try {
					int type;
					try {
						type = cacheIn.readInt();
					} catch (EOFException e) {
						log.debug("reached end of input cache file " + PathUtil.toString(inCache.getFileName()));
						try { cacheIn.close(); } catch (IOException e1) {}
						cacheIn = null;
						cacheInStr = null;
						break;
					}
					// Only a folder start entry may appear between folders. Anything else ends use
					// of the input cache.
					if(type == 4) {	// folder start entry
						int total = cacheIn.readInt();
						long folderEnd = cacheInStr.getOffset() + total;
						cacheIn.skipBytes(4);		// skip the reserved value
						// The header length includes the 4 reserved bytes, so nothing left after
						// them means the entry has no folder name.
						if (cacheInStr.getOffset() >= folderEnd)
							throw new IOException("input cache file incompatible format at offset " + cacheInStr.getOffset());
						cachedFolder = cacheIn.readUTF();
						try {
							Path folderPath = createPath(contentDir, cachedFolder);
							// Leaves cachedFolder set so this folder's cached items are used
							// instead of being skipped.
							if (folderPath.equals(dir)) {
								if (log.isTrace())
									log.trace("using cache entry for '" + cachedFolder + "'");
								// the currently cached folder is a match for this one, so keep it and use the data
								break;
							}
							// The folder still exists but has not been reached yet, so the entry
							// stays pending and the outer loop ends.
							if (Files.isDirectory(folderPath) && !isHiddenFile(folderPath)) {
								// there is a folder at the location specified by the input cache entry, so leave the cache entry in case it was just late in the directory list
								log.debug("provisionally retaining cache entry for '" + cachedFolder + "'");
								break;
							}
						} catch (CreatePathException e) {
						}
						// cache entry is not a match for any existing folder, so delete it
						log.debug("deleting cache entry for '" + cachedFolder + "'");
						// read the cached data to determine when it ends
						while (cachedFolder != null && !currentFolder.equals(cachedFolder)) {
							// read the cached data
							try {
								// Entries of the unmatched folder are read and discarded until its
								// folder end entry clears cachedFolder. The outer loop then reads
								// the next folder start.
								type = cacheIn.readInt();
							} catch (EOFException e) {
								log.debug("reached end of input cache file " + PathUtil.toString(inCache.getFileName()));
								try { cacheIn.close(); } catch (IOException e1) {}
								cacheIn = null;
								cacheInStr = null;
								cachedFolder = null;	// end scan of cache data
								break;
							}
							// Item entries hold a length, then the path, then data. For example,
							// total 100 read at offset 200 ends at 300; if the path ends at 220,
							// 80 bytes are skipped.
							if (type == 3 || type == 1 || type == 6) {
								// audio file or playlist entry
								total = cacheIn.readInt();
								long itemEnd = cacheInStr.getOffset() + total;
								String path = cacheIn.readUTF();
								log.debug("deleting cache entry for " + path);
								cacheIn.skipBytes((int)(itemEnd - cacheInStr.getOffset()));
							}
							else if (type == 8) {	// end of folder items
								// This entry carries only a zero length value.
								cacheIn.readInt();
							}
							else if (type == 2 || type == 9 || type == 7) {
								// These entries are a length followed by that many bytes.
								total = cacheIn.readInt();
								cacheIn.skipBytes(total);
							}
							else if (type == 5) {	// folder end
								cacheIn.readInt();
								cachedFolder = null;
							}
							else {
								throw new IOException("input cache file format error 9 at offset "  + cacheInStr.getOffset());
							}
						}
					}
					else {
						throw new IOException("input cache file format error 1 at offset "  + cacheInStr.getOffset());
					}
				} catch (IOException e) {
					log.warning("Warning: problem reading input cache file " + PathUtil.toString(inCache.getFileName()) + ": " + e);
					try { cacheIn.close(); } catch (IOException e1) {}
					cacheIn = null;
					cacheInStr = null;
					cachedFolder = null;
				}
			}
			else
				break;
		}

		if(cacheIn != null && !currentFolder.equals(cachedFolder)) {
			log.debug("no cache entry for folder '" + currentFolder + "'");
		}

		// Higher rank wins. Because the test is strictly greater, a later file of equal rank never
		// replaces an earlier one.
		int folderArtDepth = 0;		// rank of the best folder art file found so far
		Path folderArtPath = null;
		String folderArtMimeType = null;
		CachedAudioItem firstAudioWithArt = null;
		Map<String, PictureFileInfo> artFilesCache = new HashMap<String, PictureFileInfo>();
		boolean startedDirInCache = false;
		
		DirectoryStream<Path> entries = null;
		if (!noScan) {
	        try {
	            entries = Files.newDirectoryStream(dir);
	        } catch (IOException e) {
	            log.warning("Warning: unable to list files in directory " + PathUtil.toString(dir));
	            log.debug("newDirectoryStream caught exception " + e);
	        }
		}
        if (entries != null) {
        	try {
				try {
					for (Path entry: entries) {
					    if (Files.isRegularFile(entry) && !isHiddenFile(entry)) {
					        String name = PathUtil.toString(entry.getFileName());
					        if (log.isTrace())
					        	log.trace("found file " + toUnicode(name));

					        long startMemory = 0;
					        if (resourceInfo > 0)
					        	startMemory = getHeapMemory();
					        String nameLower = name.toLowerCase();
					        if (nameLower.endsWith(".jpg") || nameLower.endsWith(".png")) {
					            String mimeType;
					            int folderArtDepthNew = 0;
					            if ("folder.jpg".equals(name))
					            	folderArtDepthNew = 8;
					            else if ("folder.jpg".equalsIgnoreCase(name))
					            	folderArtDepthNew = 7;
					            else if ("folder.png".equals(name))
					            	folderArtDepthNew = 6;
					            else if ("folder.png".equalsIgnoreCase(name))
					            	folderArtDepthNew = 5;
					            else if ("cover.jpg".equals(name))
					            	folderArtDepthNew = 4;
					            else if ("cover.jpg".equalsIgnoreCase(name))
					            	folderArtDepthNew = 3;
					            else if ("cover.png".equals(name))
					            	folderArtDepthNew = 2;
					            else if ("cover.png".equalsIgnoreCase(name))
					            	folderArtDepthNew = 1;
					            if (folderArtDepthNew > folderArtDepth) {
					            	folderArtDepth = folderArtDepthNew;
					            	folderArtPath = entry;
						            // Only names ending in .jpg or .png reach this line, so the
						            // last three characters decide the type.
						            mimeType = "jpg".equals(nameLower.substring(nameLower.length() - 3)) ? "image/jpeg" : "image/png";
					            folderArtMimeType = mimeType;
					            }
					        }
					        else {
						        // not an image file, so try to read it as an audio file or playlist
					        	CachedItem item = readMetadata(entry);
					        	if (item != null) {
					        		// The folder start entry is written only when the first item
					        		// is found, so folders with no items or art get no cache
					        		// entry.
					        		if(!startedDirInCache) {
					        			startedDirInCache = true;
					        			writeFolderStartMarker(currentFolder);
					        		}
									firstAudioWithArt = processAudioItem(item, firstAudioWithArt, 0, testItems);
								}
					        }
					        if (resourceInfo > 0) {
					        	long used = getHeapMemory() - startMemory;
					        	if (used >= 1000000L)
					        		log.warning("resourceInfo: used " + used + " bytes for file " + name);
					        }
					    }
					}
				} catch (DirectoryIteratorException e) {
		            log.warning("Warning: unable to read file list for directory " + PathUtil.toString(dir));
		            log.debug("DirectoryStream iterator caught exception " + e + " cause: " + e.getCause());
				}
			} finally { try { entries.close(); } catch (IOException e) { } }
        }

        // skip over any playlists/items in input cache that are not present in new data
		if(currentFolder.equals(cachedFolder) ) {
			// the input cache has an entry for this folder
			if (cachedItem == null || cachedItem instanceof CachedAudioItem || cachedItem instanceof Playlist) {
				// delete the remaining cached item entries for the current folder
				if (cachedItem != null) {
					// The item already read from the input cache matched no file in this scan, so
					// it is dropped.
					log.debug("deleting cache entry for " + cachedItem.getRelativePath());
					cachedItem = null;
				}
				// Skips the remaining cached items of this folder up to its end-of-items entry,
				// leaving the input positioned after it.
				while (cacheIn != null) {
					try {
						int type;
						try {
							type = cacheIn.readInt();
						} catch (EOFException e) {
							log.debug("reached end of input cache file " + PathUtil.toString(inCache.getFileName()));
							try { cacheIn.close(); } catch (IOException e1) {}
							cacheIn = null;
							cacheInStr = null;
							break;
						}
						// Returns when this entry is reached, so reading resumes at the entries
						// that follow the item list.
						if(type == 8) {	// end of folder items
							cacheIn.readInt();	// read the 0 length value
							cachedItem = null;
							break;
						}
						if (type != 3 && type != 1 && type != 6) {
							throw new IOException("input cache file format error 2 at offset "  + cacheInStr.getOffset());
						}
						// read the entry header and skip the rest
						int total = cacheIn.readInt();
						long itemEnd = cacheInStr.getOffset() + total;
						String path = cacheIn.readUTF();
		        		// delete cache entry for deleted audio file or playlist
						log.debug("deleting cache entry for " + path);
						cacheIn.skipBytes((int)(itemEnd - cacheInStr.getOffset()));
					} catch (IOException e) {
						log.warning("Warning: problem reading input cache file " + PathUtil.toString(inCache.getFileName()) + ": " + e);
						try { cacheIn.close(); } catch (IOException e1) {}
						cacheIn = null;
						cacheInStr = null;
					}
				}
				
			} else if(cachedItem == FOLDER_END_ITEMS_MARKER) {
				// The identity check on the marker means the item list was already fully consumed.
				cachedItem = null;		// there were no items to be deleted, or have already been deleted
			} else {
				log.error("LansaLor internal error: unexpected input cache file entry at offset " + cacheInStr.getOffset());
			}
		}

		// The end-of-items entry must follow the items and come before any art entries, matching
		// the order the input cache is read in.
		if (startedDirInCache)
			writeFolderEndItemsMarker();
		
		if(currentFolder.equals(cachedFolder) ) {
			readArtFileCacheEntries(artFilesCache);
		}
		int folderArtCacheEntry = 0;
		if (folderArtPath != null) {
			// A folder with art but no items still needs a start entry and an empty item list
			// before its art entry.
			if (!startedDirInCache) {
				startedDirInCache = true;
				writeFolderStartMarker(currentFolder);
				writeFolderEndItemsMarker();	// no audio files
			}
			folderArtCacheEntry = getFolderArtCacheEntry(folderArtPath, folderArtMimeType, artFilesCache);
		} else if (firstAudioWithArt != null) {
			// Here firstAudioWithArt is non-null, so an item was processed and the folder start
			// entry already exists.
			writeFolderArtCacheEntry(firstAudioWithArt.getPictureInfo(), 7);
		}
		
		processDir(dir, dirName, artFilesCache, folderArtCacheEntry, testItems);

		if (log.isTrace())
			log.trace("finished scanning metadata in " + dirName);

		// Written only when a start entry was written, keeping start and end entries paired.
		if (startedDirInCache)
			writeFolderEndMarker();

		// record current dir index for later array updates if necessary
		int cachedDirIndex = this.dirIndex;

		// scan the sub-folders to get updated folder count and sibling and child arrays
		int prevFolder = 0;
		DirectoryStream<Path> subdirs = null;
		if (!noScan) {
	        try {
	        	subdirs =  Files.newDirectoryStream(dir);
	        } catch (IOException e) {
	            log.warning("Warning: unable to list files in directory " + PathUtil.toString(dir));
	            log.debug("newDirectoryStream caught exception " + e);
	        }
		}
        if (subdirs != null) {
        	try {
				try {
					for (Path entry: subdirs) {
					    if (Files.isDirectory(entry) && !isHiddenFile(entry)) {
							int oldFileCount = numAudioFiles;
							int prevDirIndex = this.dirIndex;
					        // Indices are stored as char, so values above 65535 would wrap. The
					        // limit is logged but scanning continues.
					        if(++this.dirIndex >= 65000) {
					        	log.error("LansaLor: exceeded limit of 65000 folders");
					        }
							if (log.isTrace())
								log.trace("parentFolders[" + this.dirIndex + "] = " + cachedDirIndex);
							parentFolders.put(this.dirIndex, (char) cachedDirIndex);
							// do the recursive scan into the sub-folder
							scanFiles(entry);
							
							// if the sub-folder has no audio files or folders, remove it
							if (oldFileCount == numAudioFiles) {
	                            synchronized (allFoldersLock) {
				                    for (int i = dirIndex; i > prevDirIndex; i--) {
				                        if (log.isTrace())
				                        	log.trace("removing folder [" + i + "] " + PathUtil.toString(entry.getFileName()));
				                        allFolders.remove(i);
				                        folderArtLocations.put(i, 0);
				                    }
	                            }
								// Rolls the index back so the next sub-folder reuses the freed
								// indices.
								this.dirIndex = prevDirIndex;
							} else {
								// the dir is being kept, so it's a sibling of the previous dir (if any)
								prevDirIndex++;
								prevFolder = prevDirIndex;
								if (log.isTrace())
									log.trace("siblingFolders[" + prevFolder + "] = " + (this.dirIndex + 1));
								siblingFolders.put(prevFolder, (char) (this.dirIndex + 1));
							}
					    }
					}
				} catch (DirectoryIteratorException e) {
		            log.warning("Warning: unable to read file list for directory " + PathUtil.toString(dir));
		            log.debug("DirectoryStream iterator caught exception " + e + " cause: " + e.getCause());
				}
			} finally { try { subdirs.close(); } catch (IOException e) { } }
        }
        
        if (prevFolder > 0) {
			// the last kept sub-folder has no next sibling, and the first sub-folder follows this folder
			if (log.isTrace()) {
				log.trace("siblingFolders[" + prevFolder + "] = " + 0);
				log.trace("childFolders[" + cachedDirIndex + "] = " + (cachedDirIndex + 1));
			}
			siblingFolders.put(prevFolder, (char) 0);
			// Removed sub-folders give back their indices, so the first kept sub-folder always has
			// cachedDirIndex + 1.
			childFolders.put(cachedDirIndex, (char) (cachedDirIndex + 1));
		}

        if (log.isTrace())
        	log.trace("finished scanning directory " + dirName);
	}
	
	private boolean isHiddenFile(Path path) {
		try {
			if (isWindows())
				return Files.readAttributes(path, DosFileAttributes.class).isHidden();
			return Files.isHidden(path);
		} catch (IOException e) {
            log.warning("Warning: unable to access file " + PathUtil.toString(path));
            // Files whose attributes cannot be read are treated as hidden and skipped.
            return true;
		}
	}
	
	private String getRelativeDirPath(URI contentURI, Path dir) {
        String relDirPath = contentURI.relativize(dir.toUri()).getPath();
        // Adds a trailing '/' except for the empty path of the content directory itself. For
        // example, "Rock/Album" becomes "Rock/Album/".
        return !"".equals(relDirPath) && !relDirPath.endsWith("/") ? relDirPath + '/' : relDirPath;
	}
	
	// Determine if the given folder name indicates a folder containing an album spanning multiple disks
	private void setDirIsPart(String dirName) {
		if (!mergeFolderAlbums) {
			dirIsPart = false;
			for (int i = 0; i < dirName.length(); i = i + 1) {
                int iLeft = dirName.indexOf('[', i);
                // A match needs six characters from the '[' onward. For example, in "Album [Part]"
                // (length 12), '[' at 6 is still accepted.
                if (iLeft == -1 || iLeft > (dirName.length() - 6)) {
                	break;
                }
                if ("[part]".equalsIgnoreCase(dirName.substring(iLeft, iLeft + 6))) {
                	dirIsPart = true;
                	break;
                }
                // Continues the search just after this '[' once the loop adds 1.
                i = iLeft;
			}
        } else {
        	// Merging is on, so every folder is treated as a multi-disc part.
        	dirIsPart = true;
        }
	}
	
	// Process an audio file or playlist item
	private CachedAudioItem processAudioItem(CachedItem item, CachedAudioItem firstAudioWithArt, int cacheLocation, ArrayList<CachedAudioItem> testItems) {
		// Location 0 means the item is written to the output cache now. Any other value is reused
		// as the item's location.
		if (cacheLocation == 0) {
			try {
				int curCacheLocation = cacheOut.size();
				if (curCacheLocation >= 0x1FFFFFFF)
					log.error("LansaLor: exceeded cache size limit of " + 0x1FFFFFFF + " bytes");
				// Same packing as the folder location: offset in the low 29 bits, contentDirIndex
				// above.
				curCacheLocation = curCacheLocation | (contentDirIndex << 29);
				if (item instanceof CachedAudioItem) {
					CachedAudioItem audioItem = (CachedAudioItem) item;
					// Types 1 and 3 are both audio items and are read and skipped the same way.
					cacheOut.writeInt(audioItem.isWarning() ? 1 : 3);
					audioItem.setAudioItem(new AudioItem(dirIndex));
				} else {
					cacheOut.writeInt(6);	// playlist entry
				}
				item.setCacheLocation(curCacheLocation);
				item.writeData(cacheOut);
			} catch (IOException e) {
				try {
					cacheOut.close();
				} catch (IOException e1) {
				} finally {
					checkStopping();
					log.errorEx("LansaLor: error writing cache data for file " + item.getRelativePath(), e);
				}
			}
		} else {
			if (item instanceof CachedAudioItem) {
				((CachedAudioItem)item).setAudioItem(new AudioItem(dirIndex));
			}
			item.setCacheLocation(cacheLocation);
		}

		// add to the in-memory item lists
		if (item instanceof CachedAudioItem) {
			CachedAudioItem audioItem = (CachedAudioItem) item;
			if (firstAudioWithArt == null && audioItem.getPictureLength() != 0)
				firstAudioWithArt = audioItem;
			if(testItems != null)
				testItems.add(audioItem.createTestCopy());
			audioItem.updateTags();
			allCacheItems[contentDirIndex].add(audioItem.getAudioItem());
		} else {
			Playlist playlist = (Playlist) item;
			playlist.clearEntries();
			allCacheItems[contentDirIndex].add(playlist);
			allPlaylists.add(playlist);
		}
		numAudioFiles++;
		if (resourceInfo > 0 && (numAudioFiles % resourceInfo) == 0)
			printResourceInfo("processed " + numAudioFiles + " audio files");
		return firstAudioWithArt;
	}
	
	private void writeFolderStartMarker(String dirPath) {
		try {
			cacheOut.writeInt(4);	// folder start entry
			// The payload is buffered so its length can be written before it. For example, "A/"
			// gives 4 + 2 + 2 = 8.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeInt(0);	// reserved value, skipped when reading
			out.writeUTF(dirPath);
			int len = out.size();
			cacheOut.writeInt(len);
			buffer.writeTo(cacheOut);
		} catch (IOException e) {
			try {
				cacheOut.close();
			} catch (IOException e1) {
			} finally {
				// After a write failure cacheOut is set to null.
				cacheOut = null;
				checkStopping();
				log.errorEx("LansaLor: error 2 writing output cache file " + PathUtil.toString(outCacheTemp.getFileName()), e);
			}
		}
	}
	
	private void writeFolderEndItemsMarker() {
		try {
			cacheOut.writeInt(8);	// end of folder items entry
			// The zero length keeps every entry in the type-then-length form that readers expect.
			cacheOut.writeInt(0);
		} catch (IOException e) {
			try {
				cacheOut.close();
			} catch (IOException e1) {
			} finally {
				cacheOut = null;
				checkStopping();
				log.errorEx("LansaLor: error 3 writing output cache file " + PathUtil.toString(outCacheTemp.getFileName()), e);
			}
		}
	}
	
	private void writeFolderEndMarker() {
		try {
			cacheOut.writeInt(5);	// folder end entry
			cacheOut.writeInt(0);
		} catch (IOException e) {
			try {
				cacheOut.close();
			} catch (IOException e1) {
			} finally {
				cacheOut = null;
				checkStopping();
				log.errorEx("LansaLor: error 4 writing output cache file " + PathUtil.toString(outCacheTemp.getFileName()), e);
			}
		}
	}
}

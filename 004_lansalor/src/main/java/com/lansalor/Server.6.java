package com.lansalor;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;

public class Server implements Component, PropertyCallback {
	private final CachedItem FOLDER_END_ITEMS_MARKER = new CachedItemMarker();
	private int NO_TAG;
	private Log log;

	private CacheItems[] allCacheItems;
	private ArrayList<IdentityString> allFolders;
	private ArrayList<Playlist> allPlaylists;
	private FolderCharArray parentFolders;
	private FolderCharArray siblingFolders;
	private FolderCharArray childFolders;
	private FolderIntArray folderCacheStart;
	private FolderArtLocations folderArtLocations;

	private File contentDir;
	private URI contentDirURI;
	private int contentDirIndex;
	private File inCache;
	private File outCache;
	private File outCacheTemp;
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

	private abstract class CachedItem {
		protected String relativePath;
		protected long lastModified;
		protected long fileLength;
		
		public CachedItem(String relativePath) {
			this.relativePath = relativePath;
		}
		
		public String getRelativePath() { return relativePath; }
		public long getLastModified() { return lastModified; }
		public void setLastModified(long lastModified) { this.lastModified = lastModified; }
		public long getFileLength() { return fileLength; }
		public void setFileLength(long fileLength) { this.fileLength = fileLength; }
		
		public abstract void setCacheLocation(int cacheLoc);
		public abstract boolean readData(long recordEndOffset) throws IOException;
		public abstract void writeData(DataOutputStream cacheFile) throws IOException;
	}

	private void scanFiles(File dir) {
		String topLevelDirName = dir.getName().trim();
		setDirIsPart(topLevelDirName);

		if ("".equals(topLevelDirName)) {
			topLevelDirName = dir.getPath().trim();
		}

		int outputCacheLocation;

		log.verbose("Scanning directory " + topLevelDirName);
		allFolders.add(cachedTagValue(NO_TAG, topLevelDirName));
		
		outputCacheLocation = cacheOut.size();
		if (outputCacheLocation >= 536870911) {
			log.error("LansaLor: exceeded cache size limit of 536870911 bytes");
		}
		// low 29 bits hold the cache offset, the bits above the content directory index
		folderCacheStart.put(dirIndex, outputCacheLocation | contentDirIndex << 29);

		ArrayList<CachedAudioItem> scalableTestItems = testScalable != 0 ? new ArrayList<CachedAudioItem>() : null;
		
		currentFolder = getRelativeDirPath(contentDirURI, dir);
		while (cacheIn != null && cachedFolder == null) {
			try {
				// read the next folder entry from the input cache file,
				// deleting the entries of any folder that no longer exists
				
				int entryType;
				try {
					entryType = cacheIn.readInt();
				} catch (EOFException e) {
					// normal termination of input cache file
					log.debug("reached end of input cache file " + inCache.getName());
					try {
						cacheIn.close();
					} catch (IOException e2) {/* ignore */}
					cacheIn = null;
					cacheInStr = null;
					break;
				}
				if (entryType != 4) {
					throw new IOException("input cache file format error 1 at offset " + cacheInStr.getOffset());
				}
				int length = cacheIn.readInt();
				final long recordEndOffset = cacheInStr.getOffset() + length;
				cacheIn.skipBytes(4);
				if (cacheInStr.getOffset() >= recordEndOffset) {
					throw new IOException("input cache file incompatible format at offset " + cacheInStr.getOffset());
				}
				cachedFolder = cacheIn.readUTF();
				
				final File cachedFolderFile = new File(contentDir, cachedFolder);
				
				if (cachedFolderFile.equals(dir)) {
					// current input cache folder entry is for the current folder:
					// use it
					if (log.isTrace()) log.trace("using cache entry for '" + cachedFolder + "'");
				} else {
					if (!cachedFolderFile.isDirectory() || cachedFolderFile.isHidden()) {
						// a folder occurring in the cache no longer exists or
						// has been hidden
						log.debug("deleting cache entry for '" + cachedFolder + "'");
						// skip its entries up to its folder end entry
						while (cachedFolder != null && !currentFolder.equals(cachedFolder)) {
							// read another entry
							int entryType2;
							try {
								entryType2 = cacheIn.readInt();
							} catch (EOFException e) {
								// normal termination of input cache file
								log.debug("reached end of input cache file " + inCache.getName());
								try {
									cacheIn.close();
								} catch (IOException e2) {/* ignore */}
								cacheIn = null;
								cacheInStr = null;
								cachedFolder = null;
								break;
							}
							if (entryType2 == 3 ||
								 entryType2 == 1 ||
								 entryType2 == 6) {
								int recordLength = cacheIn.readInt();
								final long recordEndOffset2 = cacheInStr.getOffset() + recordLength;
								final String itemRelativePath = cacheIn.readUTF();
								log.debug("deleting cache entry for " + itemRelativePath);
								cacheIn.skipBytes((int) (recordEndOffset2 - cacheInStr.getOffset()));
							} else if (entryType2 == 5) {
								cacheIn.readInt();	// record length, not needed
								cachedFolder = null;
							} else if (entryType2 == 2 ||
										  entryType2 == 9 ||
										  entryType2 == 7) {
								int recordLength = cacheIn.readInt();
								cacheIn.skipBytes(recordLength);
							} else if (entryType2 == 8) {
								cacheIn.readInt();	// record length, not needed
							} else {
								throw new IOException("input cache file format error 9 at offset " + cacheInStr.getOffset());
							}
						}
						continue;
					} else {
						// the cached folder still exists and may occur later
						// in the tree scan
						log.debug("provisionally retaining cache entry for '" + cachedFolder + "'");
					}
				}
				break;
			} catch (IOException e) {
				// log a warning but continue.
				log.warning("Warning: problem reading input cache file " + inCache.getName() + ": " + e);
				try {
					cacheIn.close();
				} catch (IOException e2) {/* ignore */}
				cacheIn = null;
				cacheInStr = null;
				cachedFolder = null;
			}
		}
		if (cacheIn != null) {
			if (!currentFolder.equals(cachedFolder)) {
				// possible new folder
				log.debug("no cache entry for folder '" + currentFolder + "'");
			}
		}
		
		// for each normal file present in the current folder, note any
		// folder art and attempt to process any audio
		
		File[] files = dir.listFiles();
		if (files == null) {
			return;	// I/O error or not a directory
		}
		int albumArtRank = 0;
		String fileNameLowercase;
		File albumArtFile = null;
		String mimeType = null;
		CachedAudioItem firstCachedAudioItem = null;
		boolean writtenFolderArtCacheEntry = false;
		
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile() && !file.isHidden()) {
				final String fileName = file.getName();
				if (log.isTrace()) log.trace("found file " + fileName);
				long heapMemoryBeforeFile = 0L;
				if (resourceInfo > 0) {
					heapMemoryBeforeFile = getHeapMemory();
				}

				fileNameLowercase = fileName.toLowerCase();
				if (fileNameLowercase.endsWith(".jpg") || fileNameLowercase.endsWith(".png")) {
					// this is an imagery file.
					// make a note of the highest ranked name. Any positive rank
					// prevails over any lower rank, regardless of which is
					// encountered earlier.
					int rank;
					if ("folder.jpg".equals(fileName)) {
						rank = 8;
					} else if ("folder.jpg".equalsIgnoreCase(fileName)) {
						rank = 7;
					} else if ("folder.png".equals(fileName)) {
						rank = 6;
					} else if ("folder.png".equalsIgnoreCase(fileName)) {
						rank = 5;
					} else if ("cover.jpg".equals(fileName)) {
						rank = 4;
					} else if ("cover.jpg".equalsIgnoreCase(fileName)) {
						rank = 3;
					} else if ("cover.png".equals(fileName)) {
						rank = 2;
					} else if ("cover.png".equalsIgnoreCase(fileName)) {
						rank = 1;
					} else {
						rank = 0;
					}				
					if (rank > albumArtRank) {
						albumArtRank = rank;
						albumArtFile = file;
						mimeType = "jpg".equals(fileNameLowercase.substring(fileNameLowercase.length() - 3)) ? "image/jpeg" : "image/png";
					}
				} else {
					// this is not an imagery file: try to read its metadata
					CachedItem fileItem;
					fileItem = readMetadata(file);
					if (fileItem != null) {
						if (!writtenFolderArtCacheEntry) {
							writtenFolderArtCacheEntry = true;
							writeFolderStartMarker(currentFolder);
						}
						firstCachedAudioItem = processAudioItem(fileItem, firstCachedAudioItem, 0, scalableTestItems);
					}
				}
				if (resourceInfo > 0) {
					long heapMemoryForFile = getHeapMemory() - heapMemoryBeforeFile;
					if (heapMemoryForFile >= 1000000L) {
						log.warning("resourceInfo: used " + heapMemoryForFile + " bytes for file " + fileName);
					}
				}
			}
		}
		if (currentFolder.equals(cachedFolder)) {
			// the current folder occurs in the input cache file: delete any
			// remaining item entries up to its end items entry
			if (cachedItem == null || cachedItem instanceof CachedAudioItem || cachedItem instanceof Playlist) {
				if (cachedItem != null) {
					log.debug("deleting cache entry for " + cachedItem.getRelativePath());
					cachedItem = null;
				}
				for (;;) {
					if (cacheIn == null) break;
					try {
						int entryType;
						try {
							entryType = cacheIn.readInt();
						} catch (EOFException e) {
							// normal termination of input cache file
							log.debug("reached end of input cache file " + inCache.getName());
							try {
								cacheIn.close();
							} catch (IOException e2) {/* ignore */}
							cacheIn = null;
							cacheInStr = null;
							break;
						}
						if (entryType == 8) {
							// end of the folder's items
							cacheIn.readInt();	// record length, not needed
							cachedItem = null;
							break;
						} else if (entryType == 3 ||
									  entryType == 1 ||
									  entryType == 6) {
							// item entry no longer matched by a file: delete it
							final int recordLength = cacheIn.readInt();
							final long recordEndOffset2 = cacheInStr.getOffset() + recordLength;
							final String itemRelativePath = cacheIn.readUTF();
							log.debug("deleting cache entry for " + itemRelativePath);
							cacheIn.skipBytes((int) (recordEndOffset2 - cacheInStr.getOffset()));
						} else {
							throw new IOException("input cache file format error 2 at offset " + cacheInStr.getOffset());
						}
					} catch (IOException e) {
						// log a warning but continue
						log.warning("Warning: problem reading input cache file " + inCache.getName() + ": " + e);
						try {
							cacheIn.close();
						} catch (IOException e2) {/* ignore */}
						cacheIn = null;
						cacheInStr = null;
					}
				}
			} else if (cachedItem == FOLDER_END_ITEMS_MARKER) {
				cachedItem = null;
			} else {
				// internal error
				log.error("LansaLor internal error: unexpected input cache file entry at offset " + cacheInStr.getOffset());
			}
		}

		if (writtenFolderArtCacheEntry) {
			writeFolderEndItemsMarker();
		}
		
		// collect any art file entries of this folder in the input cache
		HashMap<String, PictureFileInfo> artFiles = new HashMap<String, PictureFileInfo>();
		if (currentFolder.equals(cachedFolder)) {
			readArtFileCacheEntries(artFiles);
		}
		int outputCacheFolderEndRecordLoc = 0;
		// use the chosen art file, otherwise the picture of the first audio
		// item that has one
		if (albumArtFile != null) {
			if (!writtenFolderArtCacheEntry) {
				writtenFolderArtCacheEntry = true;
				writeFolderStartMarker(currentFolder);
				writeFolderEndItemsMarker();
			}
			outputCacheFolderEndRecordLoc = getFolderArtCacheEntry(albumArtFile, mimeType, artFiles);
		} else if (firstCachedAudioItem != null) {
			writeFolderArtCacheEntry(firstCachedAudioItem.getPictureInfo(), 7);
		}
		processDir(dir, topLevelDirName, artFiles, outputCacheFolderEndRecordLoc, scalableTestItems);
		
		if (log.isTrace()) log.trace("finished scanning metadata in " + topLevelDirName);

		if (writtenFolderArtCacheEntry) {
			writeFolderEndMarker();
		}
		
		int thisFolderIndex = this.dirIndex;
		// by default no descendant folder containing audio items is found
		int lastFolderIndexWithItems = 0;
		// recurse for subfolders.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory() && !file.isHidden()) {
				int numberOfAudioItems = this.numAudioFiles;
				int thisDirIndex = this.dirIndex;
				if (++this.dirIndex >= 65000) {
					log.error("LansaLor: exceeded limit of 65000 folders");
				}
				if (log.isTrace()) log.trace("parentFolders[" + this.dirIndex + "] = " + thisFolderIndex);
				parentFolders.put(this.dirIndex, (char) thisFolderIndex);
				scanFiles(file);
				if (numberOfAudioItems == this.numAudioFiles) {
					// neither this folder nor its descendants contain audio items
					for (int j = this.dirIndex; j > thisDirIndex; j--) {
						if (log.isTrace()) log.trace("removing folder [" + j + "] " + file.getName());
						allFolders.remove(j);
						folderArtLocations.put(j, 0);
					}
					// all the descendant dirIndexes are now free for reuse
					this.dirIndex = thisDirIndex;
				} else {
					lastFolderIndexWithItems = thisDirIndex + 1;
					if (log.isTrace()) log.trace("siblingFolders[" + lastFolderIndexWithItems + "] = " + (this.dirIndex + 1));
					siblingFolders.put(lastFolderIndexWithItems, (char) (this.dirIndex + 1));
				}
			}
		}
		if (lastFolderIndexWithItems > 0) {
			// terminate the sibling chain and link the first child folder
			if (log.isTrace()) log.trace("siblingFolders[" + lastFolderIndexWithItems + "] = 0");
			siblingFolders.put(lastFolderIndexWithItems, '\u0000');
			if (log.isTrace()) log.trace("childFolders[" + thisFolderIndex + "] = " + (thisFolderIndex + 1));
			childFolders.put(thisFolderIndex, (char) (thisFolderIndex + 1));
		}
			if (log.isTrace()) log.trace("finished scanning directory " + topLevelDirName);
	}
	
	private String getRelativeDirPath(URI contentDirURI, File fileInDir) {
		final URI dir = fileInDir.toURI();
		String relativeDirPath = contentDirURI.relativize(dir).getPath();
		if (!"".equals(relativeDirPath) && !relativeDirPath.endsWith("/")) {
			relativeDirPath = relativeDirPath + "/";
		}
		return relativeDirPath;
	}
	
	private void setDirIsPart(String dirName) {
		if (!mergeFolderAlbums) {
			// a directory is a part if its name contains "[part]", ignoring
			// case. Start search at each '['
			dirIsPart = false;
			int nextStartIdx;
			for (int stIdx = 0; stIdx < dirName.length(); stIdx = nextStartIdx+1) {
				nextStartIdx = dirName.indexOf('[', stIdx);
				if (nextStartIdx == -1 || nextStartIdx > dirName.length() - 6) {
					break;
				}
				if ("[part]".equalsIgnoreCase(dirName.substring(nextStartIdx, nextStartIdx+6))) {
					dirIsPart = true;
				}
			}
		} else {
			// when merging folder albums every directory counts as a part
			dirIsPart = true;
		}
	}
	
	private CachedAudioItem processAudioItem(CachedItem item, CachedAudioItem firstCachedAudioItem,
														  int cacheLocation, ArrayList<CachedAudioItem> scalableTestItems) {
		// a non-zero cacheLocation means the item is already in the output cache
		boolean cachedAudioItem = cacheLocation != 0;
		if (cachedAudioItem) {
			if (item instanceof CachedAudioItem) {
				((CachedAudioItem) item).setAudioItem(new AudioItem(dirIndex));
			}
			item.setCacheLocation(cacheLocation);
		} else {
			// need to write this item to the end of the output cache
			try {
				final int outputRecordPos = cacheOut.size();
				if (outputRecordPos >= 536870911) {
					log.error("LansaLor: exceeded cache size limit of 536870911 bytes");
				}
				cacheLocation = outputRecordPos | contentDirIndex << 29;
				if (item instanceof CachedAudioItem) {
					CachedAudioItem caItem = (CachedAudioItem) item;
					final int cacheEntryType = caItem.isWarning() ? 1 : 3;
					cacheOut.writeInt(cacheEntryType);
					caItem.setAudioItem(new AudioItem(dirIndex));
				} else {
					// Playlist
					cacheOut.writeInt(6);
				}
				item.setCacheLocation(cacheLocation);
				item.writeData(cacheOut);
			} catch (IOException e) {
				try {
					cacheOut.close();
				} catch (IOException e2) {/* ignore */} finally {
					log.errorEx("LansaLor: error writing cache data for file " + item.getRelativePath(), e);
				}
			}
		}
		if (item instanceof CachedAudioItem) {
			CachedAudioItem caItem = (CachedAudioItem) item;
			if (firstCachedAudioItem == null && caItem.getPictureLength() != 0) {
				firstCachedAudioItem = caItem;
			}
			if (scalableTestItems != null) {
				// scalability testing: keep a copy of the item
				scalableTestItems.add(caItem.createTestCopy());
			}
			caItem.updateTags();
			allCacheItems[contentDirIndex].add(caItem.getAudioItem());
		} else {
			Playlist playlist = (Playlist) item;
			allCacheItems[contentDirIndex].add(playlist);
			allPlaylists.add(playlist);
		}
		numAudioFiles++;
		if (resourceInfo > 0 && numAudioFiles % resourceInfo == 0) {
			printResourceInfo("processed " + numAudioFiles + " audio files");
		}
		
		return firstCachedAudioItem;
	}

	private void writeFolderStartMarker(String relativeFolderPath) {
		try {
			cacheOut.writeInt(4);
			final ByteArrayOutputStream byteArrayOutStr = new ByteArrayOutputStream();
			final DataOutputStream cacheItem = new DataOutputStream(byteArrayOutStr);
			cacheItem.writeInt(0);
			cacheItem.writeUTF(relativeFolderPath);
			int length = cacheItem.size();
			cacheOut.writeInt(length);
			byteArrayOutStr.writeTo(cacheOut);
		} catch (IOException e) {
			try {
				cacheOut.close();
			} catch (IOException e2) {/* ignore */} finally {
				cacheOut = null;
				log.errorEx("LansaLor: error 2 writing output cache file " + outCacheTemp.getName(), e);
			}
		}
	}
	
	private void writeFolderEndItemsMarker() {
		try {
			cacheOut.writeInt(8);
			cacheOut.writeInt(0);
		} catch (IOException e) {
			try {
				cacheOut.close();
			} catch (IOException e2) {/* ignore */} finally {
				cacheOut = null;
				log.errorEx("LansaLor: error 3 writing output cache file " + outCacheTemp.getName(), e);
			}
		}
	}
	private void writeFolderEndMarker() {
		try {
			cacheOut.writeInt(5);
			cacheOut.writeInt(0);
		} catch (IOException e) {
			try {
				cacheOut.close();
			} catch (IOException e2) {/* ignore */} finally {
				cacheOut = null;
				log.errorEx("LansaLor: error 4 writing output cache file " + outCacheTemp.getName(), e);
			}
		}
	}
	
	private long readArtFileCacheEntries(Map<String, PictureFileInfo> artFiles) {
		// returns the location of the type 9 entry in the high 32 bits and
		// the location of the type 7 entry in the low 32 bits
		int locationOfAlbumArtFile = 0;
		int locationOfArtLocEntry = 0;
		for (;;) {
			if (cacheIn == null) {
				break;
			} else try {
				int entryLocation = (int) cacheInStr.getOffset() | contentDirIndex << 29;
				int entryType;
				try {
					entryType = cacheIn.readInt();
				} catch (EOFException e) {
					// normal termination of input cache file
					log.debug("reached end of input cache file " + inCache.getName());
					try {
						cacheIn.close();
					} catch (IOException e2) {/* ignore */}
					cacheIn = null;
					cacheInStr = null;
					break;
				}
				
				if (entryType == 5) {
					// end of the folder entry
					cacheIn.readInt();	// record length, not needed
					cachedFolder = null;
					break;
				} else if (entryType == 2 ||
								entryType == 9) {
					int length = cacheIn.readInt();
					final long recordEndOffset = cacheInStr.getOffset() + length;
					final String artFileName = cacheIn.readUTF();
					PictureFileInfo artFile = new PictureFileInfo(artFileName);
					artFile.readData(recordEndOffset);
					if (outCache == null) {
						artFile.setCacheLocation(entryLocation);
						if (entryType == 9) {
							locationOfAlbumArtFile = entryLocation;
						}
					}
					artFiles.put(artFileName, artFile);
				} else if (entryType == 7) {
					int length = cacheIn.readInt();
					cacheIn.skipBytes(length);
					if (outCache == null) {
						locationOfArtLocEntry = entryLocation;
					}
				} else {
					throw new IOException("input cache file format error 3 at offset " + cacheInStr.getOffset());
				}
				
			} catch (IOException e) {
				// log a warning but continue.
				log.warning("Warning: problem reading input cache file " + inCache.getName() + ": " + e);
				try {
					cacheIn.close();
				} catch (IOException e2) {/* ignore */}
				cacheIn = null;
				cacheInStr = null;
			}
		}
		
		return ((long) locationOfAlbumArtFile) << 32 | locationOfArtLocEntry;
	}
    
}

/*
 * Rebuilds a numbered folder tree from a binary input cache of earlier folder scans, replaying
 * each cached folder's audio, playlist and picture entries. readCacheFolderStart reads a
 * folder-start entry into cachedFolder. readFolderCache records a directory, and if the
 * directory's relative path matches cachedFolder it consumes that folder's item entries and then
 * its picture entries through readArtFileCacheEntries. It then recurses into every following
 * cached folder that lies under the directory, so folder indices are handed out depth-first. All
 * three methods share the cacheIn/cacheInStr stream position, cachedFolder, dirIndex and
 * numAudioFiles. A read error or end of file closes the stream and sets both stream fields to
 * null.
 */
package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {
   /**
    * Tag identifiers passed to cachedTagValue: TITLE_TAG is used for playlist names and NO_TAG for
    * folder names.
    */
   private int TITLE_TAG;
   private int NO_TAG;

   /** Server fields */
   private Log log;

   /**
    * One entry per folder, appended in the order dirIndex advances and removed by that index when
    * a subtree without audio is dropped.
    */
   private ArrayList<IdentityString> allFolders;
   /**
    * Folder links stored as char values keyed by folder index, which is why dirIndex is checked
    * against the 65000 limit.
    */
   private FolderCharArray parentFolders;
   private FolderCharArray siblingFolders;
   private FolderCharArray childFolders;
   /**
    * Cache location of each folder's start entry: the file offset, with contentDirIndex shifted
    * into bits 29 and up.
    */
   private FolderIntArray folderCacheStart;
   /**
    * Art entry location per folder index, where 0 means the folder has no art.
    */
   private FolderArtLocations folderArtLocations;

   private Path contentDir;
   private URI contentDirURI;
   private int contentDirIndex;

   /** Common cache-related fields (read & write) */
   private Path inCache;
   private Path outCache;

   /** Fields used when reading the input cache */
   private CustomInputStream cacheInStr;
   private DataInputStream cacheIn;
   /**
    * Relative path from the folder-start entry most recently read, or null when that folder has
    * been consumed or the stream has ended.
    */
   private String cachedFolder;
   /**
    * When nonzero, readFolderCache collects the folder's cached audio items into a list that is
    * passed on to processAudioItem and processDir.
    */
   private int testScalable;

   /** Read folder cache fields */
   private int dirIndex; // current folder index
   private int numAudioFiles; // number of audio files read so far
   private int cacheFolderStart; // file offset of entry for start of the current folder

   /**
    * Common state for a cached file or playlist entry; readData consumes the entry body up to the
    * given end offset.
    */
   private abstract class CachedItem {
      /** Relative path to file or folder */
      protected String relativePath;
      /** Last modified date */
      protected long lastModified;
      protected long fileLength;

      public CachedItem(String relativePath) {
         this.relativePath = relativePath;
      }

      /** Get relative path to the item */
      public String getRelativePath() {
         return relativePath;
      }

      public long getLastModified() {
         return lastModified;
      }

      public void setLastModified(long lastModified) {
         this.lastModified = lastModified;
      }

      public long getFileLength() {
         return fileLength;
      }

      public void setFileLength(long fileLength) {
         this.fileLength = fileLength;
      }

      public abstract void setCacheLocation(int cacheLocation);

      public abstract boolean readData(long endOffset) throws IOException;

      public abstract void writeData(DataOutputStream out) throws IOException;
   }

   /**
    * Wraps a RuntimeException raised while building a path so that callers get a checked
    * exception.
    */
   public static class CreatePathException extends Exception {
      public CreatePathException(RuntimeException cause) {
         super(cause);
      }
   }

   /**
    * Reads the picture entries that follow a folder's type-8 entry and stops at the type-5 end
    * marker, at end of file, or on an error. It returns the last folder-art location (type 9) in
    * the high 32 bits and the last type-7 location in the low 32 bits. Both halves stay 0 when
    * outCache is set.
    */
   private long readArtFileCacheEntries(Map<String, PictureFileInfo> previousPictureFiles) {
      int foldArt = 0;
      int iconArt = 0;
      while (cacheIn != null) {
         try {
            // set top 3 bits of integer to cache index
            int entryLocation = (int) cacheInStr.getOffset() | contentDirIndex << 29;
            int entryType;
            try {
               entryType = cacheIn.readInt();
            } catch (EOFException e) {
               // just means we have read the whole cache file
               log.debug("reached end of input cache file " + PathUtil.toString(inCache.getFileName()));
               try {
                  cacheIn.close();
               } catch (IOException e1) {
               }
               cacheIn = null;
               cacheInStr = null;
               break;
            }
            switch (entryType) {
            case 9: // folder art
            case 2: { // picture file
               int length = cacheIn.readInt();
               // The length counts the bytes after the length field, so endOffset marks where this
               // entry stops, including the UTF path read next.
               long endOffset = cacheInStr.getOffset() + length;
               String path = cacheIn.readUTF();
               PictureFileInfo pictureFileInfo = new PictureFileInfo(path);
               pictureFileInfo.readData(endOffset);
               // Cache locations are recorded only when no output cache is being written.
               if (outCache == null) {
                  pictureFileInfo.setCacheLocation(entryLocation);
                  if (entryType == 9) {
                     foldArt = entryLocation;
                  }
               }
               previousPictureFiles.put(path, pictureFileInfo);
               // read next entry
               continue;
            }
            case 7: {
               // skip past the entry data; only its location is used
               int length = cacheIn.readInt();
               cacheIn.skipBytes(length);
               if (outCache == null) {
                  iconArt = entryLocation;
               }
               // read next entry
               continue;
            }
            // The type-5 marker ends this folder's data; clearing cachedFolder tells
            // readFolderCache to read the next folder-start entry.
            case 5:
               cacheIn.readInt();
               cachedFolder = null;
               break;
            default:
               throw new IOException("input cache file format error 3 at offset " + cacheInStr.getOffset());
            } // end switch
         } catch (IOException e) {
            log.warning("Warning: problem reading input cache file " + PathUtil.toString(inCache.getFileName()) + ": " + e);
            // try to close the file
            try {
               cacheIn.close();
            } catch (IOException e1) {
            }
            cacheIn = null;
            cacheInStr = null;
            continue;
         }
         break;
      } // end while
      // Example: foldArt 0x100 and iconArt 0x200 give 0x0000010000000200; the mask keeps a
      // negative iconArt from filling the high half.
      long artLocation = foldArt;
      // foldArt is returned in the top 32 bits, iconArt in the bottom 32 bits
      artLocation <<= 32;
      artLocation |= ((long) iconArt) & 0xffffffffL;
      return artLocation;
   }

   /**
    * Called once for each directory being assigned the current dirIndex. It reads that directory's
    * cached entries only when the directory's relative path equals cachedFolder, then walks the
    * cached subfolders beneath it and links them through parentFolders, siblingFolders and
    * childFolders.
    */
   private void readFolderCache(Path dirPath) {
      Path dirName = dirPath.getFileName();
      String name = dirName != null ? PathUtil.toString(dirName).trim() : "";
      setDirIsPart(name);
      // with an empty name, use the full path
      if ("".equals(name)) {
         name = PathUtil.toString(dirPath).trim();
      }
      allFolders.add(cachedTagValue(NO_TAG, name));
      // cacheFolderStart is the offset that readCacheFolderStart recorded before reading the
      // pending folder-start entry.
      folderCacheStart.put(dirIndex, cacheFolderStart | (contentDirIndex << 29));
      // With no pending cached folder (end of file or a closed stream), the folder is recorded but
      // gets no entries and no subfolders.
      if (this.cachedFolder == null) {
         return;
      }
      String folderPath = getRelativeDirPath(contentDirURI, dirPath);
      if (log.isTrace())
         log.trace("readFolderCache: dirName=" + name + " dirPathURI=" + dirPath.toUri() + " folderPath=" + folderPath);
      if (folderPath.equals(this.cachedFolder)) {
         log.verbose("Reading folder cache for " + name);
         ArrayList<CachedAudioItem> audioItems = null;
         if (testScalable != 0) {
            audioItems = new ArrayList<CachedAudioItem>();
         }
         CachedAudioItem previousAudioItem = null;
         while (true) {
            CachedItem cachedItem = null;
            // set top 3 bits of integer to cache index
            int entryLocation = (int) cacheInStr.getOffset() | (contentDirIndex << 29);
            try {
               int entryType = cacheIn.readInt();
               // check if we have an audio or playlist file to restore
               if (entryType == 3 || entryType == 1) {
                  int length = cacheIn.readInt();
                  long endOffset = cacheInStr.getOffset() + length;
                  String relativePath = cacheIn.readUTF();
                  CachedAudioItem audioItem = new CachedAudioItem(relativePath);
                  if (log.isTrace())
                     log.trace("reading cache entry for audio file " + relativePath);
                  if (!audioItem.readData(endOffset)) {
                     log.error("LansaLor internal error: incomplete cache entry at offset " + cacheInStr.getOffset());
                  }
                  if (entryType == 1)
                     audioItem.setWarning(true);
                  cachedItem = audioItem;
               } else if (entryType == 6) {
                  int length = cacheIn.readInt();
                  long endOffset = cacheInStr.getOffset() + length;
                  String relativePath = cacheIn.readUTF();
                  // Example: "a/b/My List.m3u" gives dirPos 11 and priorPos 3, so the playlist
                  // name is "My List".
                  int dirPos = relativePath.lastIndexOf('.');
                  int priorPos = relativePath.lastIndexOf('/', dirPos - 1);
                  String playlistName = relativePath.substring(priorPos + 1, dirPos);
                  cachedItem = new Playlist(cachedTagValue(TITLE_TAG, playlistName), relativePath, dirIndex);
                  if (log.isTrace())
                     log.trace("reading cache entry for playlist file " + relativePath);
                  cachedItem.readData(endOffset);
               } else if (entryType == 8) {
                  // end of the entries of this folder; the picture entries follow
                  cacheIn.readInt();
                  break;
               } else {
                  throw new IOException("input cache file format error 11 at offset " + cacheInStr.getOffset());
               }
            } catch (IOException e) {
               log.warning("Warning: problem reading input cache file " + PathUtil.toString(inCache.getFileName()) + ": " + e);
               // try to close the file
               try {
                  cacheIn.close();
               } catch (IOException e1) {
               }
               cacheIn = null;
               cacheInStr = null;
               log.error("LansaLor: error reading folder cache entries");
            }
            // Runs after every entry, including an entry whose read failed, where cachedItem is
            // null; the returned item is carried into the next call.
            previousAudioItem = this.processAudioItem(cachedItem, previousAudioItem, entryLocation, audioItems);
         }
         Map<String, PictureFileInfo> pictureFiles = new HashMap<String, PictureFileInfo>();
         // The picture entries are gathered into a map keyed by relative path before the folder is
         // processed.
         long artLocation = readArtFileCacheEntries(pictureFiles);
         // foldArt takes precedence over iconArt
         int foldArt = (int) (artLocation >>> 32);
         int iconArt = (int) (artLocation & 0xffffffffL);
         // Folder art wins over the type-7 location; when both are 0, nothing is stored for this
         // folder.
         if (foldArt != 0) {
            folderArtLocations.put(dirIndex, foldArt);
         } else if (iconArt != 0) {
            folderArtLocations.put(dirIndex, iconArt);
         }
         processDir(dirPath, name, pictureFiles, foldArt, audioItems);
         if (log.isTrace())
            log.trace("finished reading folder cache for " + name);
      } else
         log.debug("Skipping empty parent folder " + name);
      // This folder's index becomes the parent of each subfolder created below.
      int parentIndex = this.dirIndex;
      int prevSibIndex = 0;
      // After this folder's entries are read, cachedFolder is null, so the next folder-start entry
      // is loaded before subfolders are matched.
      if (cachedFolder == null) { // read next cached folder
         readCacheFolderStart();
         if (log.isTrace())
            log.trace("moving to next cached folder " + this.cachedFolder);
      }

      while (true) {
         if (log.isTrace())
            log.trace("readFolderCache: folderPath=" + folderPath + " cachedFolder=" + cachedFolder);
         if (cachedFolder == null) {
            // we must be at end of file
            break;
         }
         // stop when the cached folder is not within this folder
         if (!this.cachedFolder.startsWith(folderPath))
            break;
         // relative path of the immediate subfolder that holds the cached folder
         int pos = this.cachedFolder.indexOf('/', folderPath.length());
         if (pos == -1) {
            log.error("LansaLor: unexpected cached folder '" + cachedFolder + "' for folder path '" + folderPath + "'");
         }
         // Always ends with slash here
         String subdirRelativePath = this.cachedFolder.substring(0, pos + 1);
         // Comparing numAudioFiles before and after the recursive call shows whether the subtree
         // added any audio.
         int numAudioBefore = numAudioFiles;
         int thisIndex = dirIndex;
         // The pre-increment hands the next depth-first index to the subfolder, which the
         // recursive call then records.
         if (++dirIndex >= 65000) {
            log.error("LansaLor: exceeded limit of 65000 folders");
         }
         if (log.isTrace())
            log.trace("parentFolders[" + dirIndex + "] = " + parentIndex);
         // Example: for folderPath "music/" and cachedFolder "music/rock/live/", the subfolder
         // path is "music/rock/", and its new index points back to parentIndex.
         parentFolders.put(dirIndex, (char) parentIndex);
         Path subdirPath = null;
         try {
            subdirPath = createPath(contentDir, subdirRelativePath);
         } catch (CreatePathException e) {
            log.error("LansaLor: unable to create subfolder path for " + subdirRelativePath);
         }
         // The recursion consumes all cached entries of the subtree, so on return cachedFolder is
         // the next folder after it.
         this.readFolderCache(subdirPath);
         int numAudioAfter = numAudioFiles;
         if (numAudioBefore == numAudioAfter) {
            // No audio files were found in this subfolder or below it,
            // so its folders are removed again
            for (int i = dirIndex; i > thisIndex; --i) {
               if (log.isTrace())
                  log.trace("removing folder [" + i + "] " + PathUtil.toString(subdirPath.getFileName()));
               // Removing from the highest index down keeps the lower indices in allFolders in
               // place while the subtree is dropped.
               allFolders.remove(i);
               folderArtLocations.put(i, 0);
            }
            // The dropped indices are reused by the next subfolder.
            dirIndex = thisIndex;
         } else {
            // Example: parent 4 and a subfolder 5 whose subtree ends at 7 give siblingFolders[5] =
            // 8, the index the next sibling will take.
            prevSibIndex = thisIndex + 1;
            if (log.isTrace())
               log.trace("siblingFolders[" + prevSibIndex + "] = " + (dirIndex + 1));
            siblingFolders.put(prevSibIndex, (char) (dirIndex + 1));
         }
      } // end while
      // mark the last subfolder as the end of the sibling chain
      if (prevSibIndex > 0) { // we processed subfolder entries
         if (log.isTrace()) {
            log.trace("siblingFolders[" + prevSibIndex + "] = 0");
            log.trace("childFolders[" + parentIndex + "] = " + (parentIndex + 1));
         }
         // The last kept subfolder gets sibling 0 to end the chain, and the first child of any
         // folder is always parentIndex + 1.
         siblingFolders.put(prevSibIndex, (char) 0);
         childFolders.put(parentIndex, (char) (parentIndex + 1));
      }
      if (log.isTrace())
         log.trace("finished reading subfolder cache entries for " + name);
   }

   /**
    * Reads one type-4 folder-start entry: it skips 4 bytes of the entry and stores the relative
    * path in cachedFolder. At end of file or on an error it closes the stream and leaves
    * cachedFolder null.
    */
   private void readCacheFolderStart() {
      // The offset is recorded before the type is read, so folderCacheStart points at the entry
      // itself.
      cacheFolderStart = (int) cacheInStr.getOffset();
      int entryType = 0;
      try {
         try {
            entryType = cacheIn.readInt();
         } catch (EOFException e) {
            // just means we have read the whole cache file
            log.debug("reached end of input cache file " + PathUtil.toString(inCache.getFileName()));
            try {
               cacheIn.close();
            } catch (IOException e1) {
            }
            cacheIn = null;
            cacheInStr = null;
            this.cachedFolder = null;
            return;
         }
         if (entryType != 4) {
            throw new IOException("input cache file format error 10 at offset " + cacheInStr.getOffset());
         }
         int length = cacheIn.readInt();
         long endOffset = cacheInStr.getOffset() + length;
         cacheIn.skipBytes(4);
         // If the skipped bytes already reach the end of the entry, no path follows, so the entry
         // is rejected rather than reading into the next one.
         if (cacheInStr.getOffset() >= endOffset)
            throw new IOException("input cache file incompatible format at offset " + cacheInStr.getOffset());
         this.cachedFolder = cacheIn.readUTF();
      } catch (IOException e) {
         log.warning("Warning: problem reading input cache file " + PathUtil.toString(inCache.getFileName()) + ": " + e);
         // try to close the file
         try {
            cacheIn.close();
         } catch (IOException e1) {
         }
         cacheIn = null;
         cacheInStr = null;
         this.cachedFolder = null;
         log.error("LansaLor: error reading folder cache start entry");
      }
   }
}

/*
 * Holds the server's tag-option tables, checks user-given content directories, reports memory use,
 * and for the current content directory either reuses a saved cache file or scans the files and
 * writes a new one. Option maps live in tagOptions, one per file tag index, and are filled by
 * putTagOption and read by getTagOption and hasTagOption. readFiles depends on configDir,
 * contentDir, contentDirURI, contentDirIndex, fileTagMap and aliasTagMap already being set, and it
 * fills the slot for contentDirIndex in allCacheItems, cacheData and cacheFiles. The album-merge
 * maps are consumed once by constructMergedAlbums, which then releases them.
 */
package com.lansalor;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {

   /**
    * Built with new String so the identity test in putTagOption matches only values stored from
    * this constant, never another "-" string such as a literal.
    */
   private static final String OPTION_DISABLE = new String("-"); // unique string
   /**
    * Fetched once when the class loads and shared by every instance for the memory sums below.
    */
   private static final List<MemoryPoolMXBean> memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();

   /**
    * Index of the tagOptions slot that putTagOption treats differently: for dotted names it stores
    * only the combined name-plus-suffix key, not the name-to-suffix record.
    */
   private int ALL_TAGS;

   private Log log;
   private Map<String,Integer> fileTagMap; // tag name to file tag index
   private Map<String,String> aliasTagMap; // map alias tag name to real tag name

   private CacheItems[] allCacheItems;     // indexed by contentDir index

   /**
    * Folder links keyed by folder index, stored as char values, where 0 marks no parent or no next
    * sibling.
    */
   private FolderCharArray parentFolders;
   private FolderCharArray siblingFolders;
   private int numContentDirs;
   /**
    * Folder index given to each content directory, indexed by content directory index, so the next
    * directory can link to it as a sibling.
    */
   private char[] contentDirFolders;
   private Path contentDir;
   private URI contentDirURI;
   /**
    * Selects the slot in allCacheItems, cacheData, cacheFiles and contentDirFolders that readFiles
    * fills.
    */
   private int contentDirIndex;

   private class TagOptionMap extends LinkedHashMap<String,String> { } // keeps options in insertion order
   private TagOptionMap[] tagOptions;
   private Path inCache;
   private Path outCache;
   private Path outCacheTemp;
   private CustomInputStream cacheInStr;
   private DataInputStream cacheIn;

   private DataOutputStream cacheOut;
   /**
    * Per content directory, the cache file finally used, and the same file opened read-only.
    */
   private Path[] cacheFiles;
   private RandomAccessFile[] cacheData;
   /**
    * Last folder index handed out; readFiles pre-increments it for each content directory when
    * there is more than one.
    */
   private int dirIndex;
   private Path allTagsFile;

   private Map<IdentityString,CompleteAlbum> mergeAlbums;
   private Map<CompleteAlbum,ArrayList<CompleteAlbum>> otherAlbumsSameTitle;
   private Map<CompleteAlbum,Map<IdentityString,Group>> mergeAlbumGroups;
   private Map<CompleteAlbum,Map<AudioItem,Group>> mergeAlbumItemGroups;

   private String configDir;
   private int[] artistRoles;
   private int[] authorRoles;

   private int resourceInfo;
   private long lastEventTime;

   private String cacheVersion;
   private String moduleVersion;

   private long lastPrintResourceInfo;

   private boolean doScanFiles;
   private boolean doFullRescan;

   private boolean isStoppingException;

   /**
    * Linear search of both role arrays; true if the role appears in either one.
    */
   private boolean isArtistAuthorRole(int role) {
      for (int i = 0; i < artistRoles.length; i++) {
         if (artistRoles[i] == role)
            return true;
      }
      for (int i = 0; i < authorRoles.length; i++) {
         if (authorRoles[i] == role)
            return true;
      }
      return false;
   }

   private boolean isArtistRole(int role) {
      for (int i = 0; i < artistRoles.length; i++) {
         if (artistRoles[i] == role)
            return true;
      }
      return false;
   }

   /**
    * For a name ending in "." the map first gives the stored suffix, then the value under name
    * plus suffix; for example "artist." mapped to "index" makes the lookup use key "artist.index".
    * Returns null when the tag has no option map.
    */
   private String getTagOption(int fileTagIndex, String tagName) {
      String option;
      final TagOptionMap map = tagOptions[fileTagIndex];
      if (map != null) {
         if (tagName.endsWith(".")) {
            option = map.get(tagName + map.get(tagName));
         } else {
            option = map.get(tagName);
         }
      } else {
         option = null;
      }
      return option;
   }

   /**
    * With isMerge false, or when the name isn't in the map yet, the option is always written. With
    * isMerge true and the name already present, it is written only if the stored suffix differs
    * from the new one and the stored option is the OPTION_DISABLE instance, so a merge replaces
    * only a disabled setting.
    */
   private void putTagOption(int fileTagIndex, String tagName, String suffix, String option, boolean isMerge) {
      boolean doSet = false;
      TagOptionMap map = tagOptions[fileTagIndex];
      if (map == null) {
         map = new TagOptionMap();
         tagOptions[fileTagIndex] = map;
         doSet = true;
      } else if (isMerge && map.containsKey(tagName)) {
         final String mergeSuffix = map.get(tagName);
         if (mergeSuffix != null && !mergeSuffix.equals(suffix) && OPTION_DISABLE == map.get(tagName + mergeSuffix)) {
            doSet = true;
         }
      } else {
         doSet = true;
      }
      if (doSet) {
         // Dotted names carry a suffix; a suffix that changes removes the entry under the old
         // combined key, so each dotted name keeps one active suffix.
         if (tagName.endsWith(".")) {
            if (suffix == null) {
               log.error("LansaLor internal error: no suffix for tag option '" + tagName + "'");
            }
            final String oldSuffix = map.get(tagName);
            if (oldSuffix != null && !oldSuffix.equals(suffix)) {
               map.remove(tagName + oldSuffix);
            }
         } else if (suffix != null) {
            log.error("LansaLor internal error: suffix for tag option '" + tagName + "'");
         }
         // Example: "artist." with suffix "index" and option "x" stores "artist." to "index" and
         // "artist.index" to "x"; a name without a dot is stored directly under itself.
         if (suffix != null) {
            if (fileTagIndex != ALL_TAGS) {
               map.put(tagName, suffix);
            }
            map.put(tagName + suffix, option);
         } else {
            map.put(tagName, option);
         }
      }
   }

   /**
    * For a dotted name this tests the name-to-suffix record, not the combined key.
    */
   private boolean hasTagOption(int fileTagIndex, String tagName) {
      boolean result;
      final TagOptionMap map = tagOptions[fileTagIndex];
      if (map != null) {
         result = map.containsKey(tagName);
      } else {
         result = false;
      }
      return result;
   }

   /**
    * Splits on commas, trims each piece and drops empty ones; "a, b,,c," gives [a, b, c], and an
    * empty string gives an empty list.
    */
   private ArrayList<String> parseCommaList(String str) {
      final ArrayList<String> list = new ArrayList<String>();
      int j;
      for (int i = 0; i < str.length(); i = j + 1) {
         j = str.indexOf(',', i);
         if (j == -1) {
            j = str.length();
         }
         final String s = str.substring(i, j).trim();
         if (!"".equals(s)) {
            list.add(s);
         }
      }
      return list;
   }

   /**
    * Dot-separated words become bit flags; "index.sort" gives 1|4 = 5, "*" gives 7, and unknown
    * words add nothing.
    */
   private int parseCustomType(String str) {
      int j;
      int type = 0;
      for (int i = 0; i < str.length(); i = j + 1) {
         j = str.indexOf('.', i);
         if (j == -1) {
            j = str.length();
         }
         final String s = str.substring(i, j);
         // bit flags: 1 index, 2 display, 4 sort
         if ("*".equals(s)) {
            type = 7;
         } else if ("index".equals(s)) {
            type |= 1;
         } else if ("display".equals(s)) {
            type |= 2;
         } else if ("sort".equals(s)) {
            type |= 4;
         }
      }
      return type;
   }

   /**
    * Wraps the runtime exception from path creation so callers must handle an invalid path name as
    * a checked case.
    */
   public static class CreatePathException extends Exception {
      public CreatePathException(RuntimeException ex) {
         super(ex);
      }
   }

   /**
    * Accepts dot-separated words from index, display, sort and "*", each at most once, with "*"
    * allowed only alone. "display.sort" passes; "sort.sort", "*.index" and "index.*" fail; an
    * empty piece such as in ".index" fails; an empty string passes since the loop never runs.
    */
   private boolean checkSuffix(String str) {
      int j;
      final ArrayList<String> list = new ArrayList<String>();
      for (int i = 0; i < str.length(); i = j + 1) {
         j = str.indexOf('.', i);
         if (j == -1) {
            j = str.length();
         }
         final String s = str.substring(i, j);
         if ("*".equals(s) ||
             "index".equals(s) ||
             "display".equals(s) ||
             "sort".equals(s)) {
            if (list.contains(s) || list.contains("*") || ("*".equals(s) && list.size() > 0)) {
               return false;
            }
            list.add(s);
         } else {
            return false;
         }
      }
      return true;
   }

   /**
    * Errors are reported through log.error; the parsed path is then checked for being absolute and
    * a directory.
    */
   private Path checkUserContentDirName(String contentDirName) {
      Path path = null;

      try {
         path = createPath(contentDirName);
      } catch (CreatePathException ex) {
         log.error("LansaLor: content directory isn't valid: " + contentDirName);
      }

      checkUserContentDirPath(path);

      return path;
   }

   /**
    * Only logs problems; the caller receives no result from this check.
    */
   private void checkUserContentDirPath(Path path) {
      if (!path.isAbsolute()) {
         log.error("LansaLor: content directory isn't absolute: " + PathUtil.toString(path));
      }
      if (!Files.isDirectory(path)) {
         // fall back to the real path when the path itself isn't seen as a directory
         Path cpath = null;
         try {
            cpath = path.toRealPath();
         } catch(IOException ex) {
            log.error("LansaLor: content directory error: " + PathUtil.toString(path));
         }
         if (!Files.isDirectory(cpath)) {
            log.error("LansaLor: content directory isn't valid: " + PathUtil.toString(path));
         }
         log.println("Warning: used getCanonicalFile to validate content directory " + PathUtil.toString(path));
      }
   }

   /**
    * Unlike checkUserContentDirName, this reports problems by returning null and putting a message
    * prefixed with the index in errString[0]; for index 2 and a relative path the message is
    * "{2}Not an absolute path".
    */
   private Path checkUserContentDir(String contentDirName, int index, final String[] errString) {
      Path path;
      try {
         path = createPath(contentDirName);
      } catch (CreatePathException ex) {
         errString[0] = "{" + index + "}Not a valid path";
         return null;
      }
      if (!path.isAbsolute()) {
         errString[0] = "{" + index + "}Not an absolute path";
         return null;
      }
      // A path not seen as a directory is retried through its real path, and a warning is logged
      // when that succeeds.
      if (!Files.isDirectory(path)) {
         Path cpath = null;
         try {
            cpath = path.toRealPath();
         } catch(IOException ex) {
            log.debug("getCanonicalFile exception: " + ex.toString());
            errString[0] = "{" + index + "}Not a valid file";
            return null;
         }
         if (!Files.isDirectory(cpath)) {
            errString[0] = "{" + index + "}Must be a directory";
            return null;
         }
         log.println("Warning: used getCanonicalFile to validate content directory " + contentDirName);
      }
      return path;
   }

   /**
    * Sums used bytes over the heap memory pools only.
    */
   private long getHeapMemory() {
      long heap = 0;
      for (MemoryPoolMXBean memoryPoolBean : memoryPoolBeans) {
         if (memoryPoolBean.getType() == MemoryType.HEAP) {
            final MemoryUsage usage = memoryPoolBean.getUsage();
            heap += usage.getUsed();
         }
      }
      return heap;
   }

   /**
    * Prints resource info at most once a minute when resource info is enabled.
    */

   public void updateResourceInfo(String event) {
      // lastPrintResourceInfo starts at 0, so the first enabled call prints; later ones print only
      // after more than 60000 ms.
      if (resourceInfo > 0 && System.currentTimeMillis() > lastPrintResourceInfo + 60000) {
         printResourceInfo(event);
         lastPrintResourceInfo = System.currentTimeMillis();
      }
   }

   private void printResourceInfo(String event) {
      // getElapsedTime also resets lastEventTime, so this reports time since the previous
      // getElapsedTime call from anywhere in the class.
      log.warning("resourceInfo: " + event + " after " + getElapsedTime() + " ms");

      // Heap use measured before the garbage collection request, printed as "consumed" next to the
      // figures taken after it.
      long memoryUsed = 0;

      for (MemoryPoolMXBean memoryPoolBean : memoryPoolBeans) {
         if (memoryPoolBean.getType() == MemoryType.HEAP) {
            final MemoryUsage usage = memoryPoolBean.getUsage();
            memoryUsed += usage.getUsed();
         }
      }

      // request garbage collection for more accurate figures

      System.gc();

      long memoryHeapUsed = 0;
      long memoryHeapCommitted = 0;
      long memoryHeapMax = 0;

      long memoryNonHeapUsed = 0;
      long memoryNonHeapCommitted = 0;
      long memoryNonHeapMax = 0;

      // Each pool is added to the heap or the non-heap totals by its memory type.
      for (MemoryPoolMXBean memoryPoolBean : memoryPoolBeans) {
         if (memoryPoolBean.getType() == MemoryType.HEAP) {
            memoryHeapUsed += memoryPoolBean.getUsage().getUsed();
            memoryHeapCommitted += memoryPoolBean.getUsage().getCommitted();
            memoryHeapMax += memoryPoolBean.getUsage().getMax();
         } else {
            memoryNonHeapUsed += memoryPoolBean.getUsage().getUsed();
            memoryNonHeapCommitted += memoryPoolBean.getUsage().getCommitted();
            memoryNonHeapMax += memoryPoolBean.getUsage().getMax();
         }
      }

      log.warning("resourceInfo: heap bytes used " + memoryHeapUsed + ", consumed " + memoryUsed
        + ", committed " + memoryHeapCommitted + ", max " + memoryHeapMax);
      log.warning("resourceInfo: non-heap bytes used " + memoryNonHeapUsed + ", committed " + memoryNonHeapCommitted
        + ", max " + memoryNonHeapMax);
   }

   /**
    * Returns the number of milliseconds since the last call.
    */

   private long getElapsedTime() {
      // Advances lastEventTime, so two quick calls give a large value then a value near 0.
      final long time = System.currentTimeMillis();
      final long update = time - lastEventTime;
      lastEventTime = time;
      return update;
   }

   /**
    * Returns the heap space used so far in bytes.
    */

   private long getHeapSize() {
      // Used heap is memory already committed minus its free part, not the maximum heap size.
      final Runtime runtime = Runtime.getRuntime();
      return runtime.totalMemory() - runtime.freeMemory();
   }

   /**
    * Returns a description of the total heap space committed to the JVM.
    */

   private String getHeapTotal() {
      final Runtime runtime = Runtime.getRuntime();
      return "committed " + runtime.totalMemory();
   }

   /**
    * Returns a name for the directory: its last path element, or for a Windows drive root such as "C:\"
    * the drive letter followed by "root", or for a Windows network path the share name.  Returns null
    * if no name can be determined.
    */

   private String getContentDirName(Path path) {
      String dirName = null;
      // Made absolute first so a relative path still gives its last element.
      path = path.toAbsolutePath();
      final Path fileName = path.getFileName();
      if (fileName != null) {
         dirName = PathUtil.toString(fileName);
      } else if ("\\".equals(path.getFileSystem().getSeparator())) {
         String s = PathUtil.toString(path);
         final String u = s.toUpperCase();
         // Compared in upper case, so "c:\" gives "Croot".
         if (u.length() == 3 && u.charAt(2) == '\\' && u.charAt(1) == ':' && u.charAt(0) >= 'A' && u.charAt(0) <= 'Z') {
            dirName = Character.toString(u.charAt(0)) + "root";
         } else if (s.startsWith("\\\\")) {
            // For "\\server\share" the text after the server name is "share", used whole; for
            // "\\server\share\" the trailing backslash is cut off; anything with a further
            // backslash leaves the name null.
            int k = s.indexOf('\\', 2);
            if (k > 2) {
               s = s.substring(k + 1);
               k = s.indexOf('\\');
               if (k == -1) {
                  dirName = s;
               } else if (k == s.length() - 1) {
                  dirName = s.substring(0, s.length() - 1);
               }
            }
         }
      }
      log.debug("getContentDirName: dirName=" + dirName);
      return dirName;
   }

   /**
    * Returns true if the two directory names refer to the same directory, testing names that differ
    * only in case with a temporary file to detect a case-insensitive file system.
    */

   private boolean checkContentDirNameConflict(String dirName1, String dirName2) {
      // Exactly equal names conflict; names differing beyond case never do; only names differing
      // in case get the file test.
      if (dirName1.equals(dirName2)) {
         return true;
      } else if (dirName1.equalsIgnoreCase(dirName2)) {
         // Creates name1.tmp and checks whether name2.tmp then appears, which happens when the
         // file system ignores case; any existing .tmp files with either name are deleted first.
         final File file1 = new File(dirName1 + ".tmp");
         final File file2 = new File(dirName2 + ".tmp");
         if (file1.exists()) {
            file1.delete();
         }
         if (!file1.exists()) {
            if (file2.exists()) {
               file2.delete();
            }
            if (!file2.exists()) {
               try {
                  file1.createNewFile();
                  if (file1.exists()) {
                     boolean exists = file2.exists();
                     file1.delete();
                     return exists;
                  }
               } catch (IOException ignore) { }
            }
         }
         // Reached when the test file can't be created; File.equals then compares the names using
         // the platform's case rules.
         return file1.equals(file2);
      } else {
         return false;
      }
   }

   /**
    * Of the two cache files, the one with the later modification time is read and the other is
    * overwritten; for example times 500 and 300 make file -1 the input and file -2 the output.
    */
   private void readFiles(String cacheFileName) {
      // the more recently modified cache file is the input cache, the other one is replaced by the output

      try {
         Path cache1 = createPath(configDir, cacheFileName + "-1.mcache");
         Path cache2 = createPath(configDir, cacheFileName + "-2.mcache");
         long time1;
         long time2;
         try {
            time1 = Files.getLastModifiedTime(cache1).toMillis();
         } catch (IOException ex) {
            // A missing or unreadable file counts as time 0, so an existing file always wins over
            // a missing one.
            time1 = 0;
         }
         try {
            time2 = Files.getLastModifiedTime(cache2).toMillis();
         } catch (IOException ex) {
            time2 = 0;
         }
         if (time1 > time2) {
            // A set allTagsFile or a full rescan ignores the input cache but still picks the older
            // file as output.
            inCache = allTagsFile != null || doFullRescan ? null : cache1;
            outCache = cache2;
         } else if (time2 > time1) {
            inCache = allTagsFile != null || doFullRescan ? null : cache2;
            outCache = cache1;
         } else {
            // neither exists or both have the same time
            inCache = null;
            outCache = cache1;
         }
         // New data goes into this temp file first and is renamed over outCache only after it is
         // closed.
         outCacheTemp = createPath(configDir, cacheFileName + "-temp.mcache");
      } catch (CreatePathException ex) {
         log.error("LansaLor: cache file creation error");
      }

      // construct the list of tag names that should be stored in the cache file

      final ArrayList<String> tagNames = new ArrayList<String>();
      // Cached names are the file tags plus any alias whose real tag is a file tag, each listed
      // once.
      for (String tagName : fileTagMap.keySet()) {
         if (isCachedTagName(tagName)) {
            tagNames.add(tagName);
         }
      }
      for (String tagName : aliasTagMap.keySet()) {
         if (isCachedTagName(tagName) && !tagNames.contains(tagName)) {
            tagNames.add(tagName);
         }
      }

      checkStopping();

      boolean doTagScan = false;

      if (inCache != null) {
         boolean error = false;
         try {
            log.debug("Opening input cache file " + PathUtil.toString(inCache.getFileName()));
            final InputStream fileIn = PathUtil.newInputStream(inCache);
            cacheInStr = new CustomInputStream(fileIn, log);
            cacheIn = new DataInputStream(cacheInStr);

            // the input cache file is used only if its version and content directory match

            cacheVersion = cacheIn.readUTF();
            // Version strings are compared as text: the file must be at least "0.71", and either
            // below "0.8" or not after moduleVersion by compareVersion; for example "0.75" is
            // accepted.
            if ("0.71".compareTo(cacheVersion) <= 0 && ("0.8".compareTo(cacheVersion) > 0 || compareVersion(cacheVersion, moduleVersion) <= 0)) {
               final String cacheContentDirName = cacheIn.readUTF();
               // A cache is only valid for the content directory whose URI it recorded.
               if (!contentDirURI.toString().equals(cacheContentDirName)) {
                  log.debug("input cache file is for a different content directory");
                  error = true;
               } else {
                  cacheIn.readLong();  // skip the timestamp
                  // From "0.8.105" on, the header continues with format number 10 and a
                  // length-prefixed list of the tag names it was written with; older caches have
                  // no list and force a tag scan.
                  if ("0.8.105".compareTo(cacheVersion) <= 0) {
                     // cache file format version number, currently 10
                     if (cacheIn.readInt() != 10) {
                        log.warning("Warning: input cache file format error 12 at offset " + cacheInStr.getOffset());
                        error = true;
                     } else {
                        final int len = cacheIn.readInt();
                        // The length covers the count and the names, matching what the writer
                        // below measures with dout.size(), so end must equal the offset after the
                        // last name.
                        final long end = cacheInStr.getOffset() + len;
                        final int cnt = cacheIn.readInt();
                        final ArrayList<String> savedTagNames = new ArrayList<String>();
                        for (int i = 0; i < cnt; i++) {
                           final String savedTagName = cacheIn.readUTF();
                           savedTagNames.add(savedTagName);
                        }
                        if (end != cacheInStr.getOffset()) {
                           // for some reason we didn't read all the tag names
                           log.warning("Warning: input cache file format error 13 at offset " + cacheInStr.getOffset());
                           error = true;
                        } else if (!doScanFiles) {
                           // rescan if any current tag name wasn't saved
                           for (int i = 0; i < tagNames.size(); i++) {
                              // A tag now cached but absent from the saved list means the saved
                              // data lacks it, so the files are scanned again.
                              if (!savedTagNames.contains(tagNames.get(i))) {
                                 doTagScan = true;
                                 break;
                              }
                           }
                        }
                     }
                  } else if (!doScanFiles) {
                     doTagScan = true;
                  }
               }
            } else {
               log.debug("ignoring input cache file written by version " + cacheVersion);
               error = true;
            }
         } catch (IOException ex) {
            log.warning("Warning: couldn't open input cache file " + PathUtil.toString(inCache.getFileName()) + ": " + ex);
            // throwing exceptions in the middle of data seems to leave the file open, so close it explicitly
            if (cacheIn != null) {
               error = true;
            }
         }
         // A rejected or broken input cache is closed and cleared, so the code below writes a new
         // cache.
         if (error) {
            try {
               cacheIn.close();
            } catch (IOException exx) { }
            cacheIn = null;
            cacheInStr = null;
         }
      }

      checkStopping();

      // A new cache is written when scanning is requested, no usable input cache is open, or tag
      // names changed.
      if (doScanFiles || cacheIn == null || doTagScan) {
         try {
            log.debug("Opening output cache file " + PathUtil.toString(outCacheTemp.getFileName()));
            final OutputStream fileOut = Files.newOutputStream(outCacheTemp);
            cacheOut = new DataOutputStream(new BufferedOutputStream(fileOut));
            // Header written in the order the reader checks: version, content directory URI,
            // timestamp, format number, then the tag-name block.
            cacheOut.writeUTF(moduleVersion);
            cacheOut.writeUTF(contentDirURI.toString());
            cacheOut.writeLong(System.currentTimeMillis());
            cacheOut.writeInt(10);
            // write the list of tag names, preceded by its length in bytes
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final DataOutputStream dout = new DataOutputStream(bout);
            dout.writeInt(tagNames.size());
            for (int i = 0; i < tagNames.size(); i++) {
               final String s = tagNames.get(i);
               dout.writeUTF(s);
            }
            // Block size in bytes, including the count int, written before the block so a reader
            // can check it read exactly that much.
            final int size = dout.size();
            cacheOut.writeInt(size);
            bout.writeTo(cacheOut);
         } catch(IOException ex) {
            try {
               if (cacheOut != null) {
                  try {
                     cacheOut.close();
                  } catch (IOException exx) { }
                  cacheOut = null;
               }
            } finally {
               checkStopping();
               log.errorEx("LansaLor: error opening output cache file " + PathUtil.toString(outCacheTemp.getFileName()), ex);
            }
         }
      } else {
         // the input cache file is used as it is
         outCache = null;
         // A null outCache tells the code below to read folders from the input cache and to keep
         // the input file as the data file.
         cacheOut = null;
      }

      checkStopping();

      // Fresh item store for this content directory, filled by the read or scan below.
      allCacheItems[contentDirIndex] = new CacheItems();

      try {
         log.debug("Scanning audio files");
         // With several content directories each one gets its own top-level folder index: parent
         // 0, linked as the next sibling of the previous directory's folder, and the last one ends
         // the sibling chain with 0.
         if (numContentDirs > 1) {
            // Folder indexes are stored as char values, so they must stay below the char range;
            // 65000 is the limit checked.
            if ((++dirIndex) >= 65000) {
               log.error("LansaLor: exceeded limit of 65000 folders");
            }
            if (log.isTrace()) {
               log.trace("parentFolders[" + dirIndex + "] = 0");
            }
            parentFolders.put(dirIndex, (char)0);
            if (contentDirIndex > 0) {
               final char siblingDirIndex = contentDirFolders[contentDirIndex - 1];
               if (log.isTrace()) {
                  log.trace("siblingFolders[" + (int)siblingDirIndex + "] = " + dirIndex);
               }
               siblingFolders.put(siblingDirIndex, (char)dirIndex);
            }
            if (contentDirIndex == numContentDirs - 1) {
               if (log.isTrace()) {
                  log.trace("siblingFolders[" + (int)dirIndex + "] = 0");
               }
               siblingFolders.put(dirIndex, (char)0);
            }
         }
         contentDirFolders[contentDirIndex] = (char)dirIndex;
         // Either the input cache feeds the folder data, or the files are scanned, which writes
         // through cacheOut.
         if (outCache == null) {
            readCacheFolderStart();
            readFolderCache(contentDir);
         } else {
            scanFiles(contentDir);
         }
      } finally {
         // Both streams are closed and cleared here even if reading or scanning throws, so the
         // fields never point at closed streams.
         if (cacheIn != null) {
            try {
               cacheIn.close();
            } catch (IOException ex) { }
            cacheIn = null;
            cacheInStr = null;
         }
         if (cacheOut != null) {
            try {
               cacheOut.close();
            } catch (IOException ex) {
               // After a stopping exception, the close error is not reported again.
               if (!isStoppingException) {
                  // many checks to avoid printing multiple messages for repeated exceptions
                  cacheOut = null;
                  checkStopping();
                  log.errorEx("LansaLor: error closing output cache file " + PathUtil.toString(outCacheTemp.getFileName()), ex);
               }
            }
            cacheOut = null;
         }
      }

      if (outCache != null) {
         // an output file was written so process the results
         if (Files.isRegularFile(outCache)) {
            log.debug("Deleting output cache file " + PathUtil.toString(outCache.getFileName()));
            try {
               Files.delete(outCache);
            } catch (IOException ex) {
               log.error("LansaLor: error deleting output cache file " + PathUtil.toString(outCache.getFileName()) + ": " + ex);
            }
         }
         log.debug("Renaming output cache file " + PathUtil.toString(outCacheTemp.getFileName()) + " to " + PathUtil.toString(outCache.getFileName()));
         try {
            Files.move(outCacheTemp, outCache);
         } catch (IOException ex) {
            log.error("LansaLor: error renaming output cache file " + PathUtil.toString(outCacheTemp.getFileName()));
         }
         log.debug("Forcing sync for output cache file " + PathUtil.toString(outCache.getFileName()));
         // Forcing the renamed file to storage makes the new cache durable before it is read back
         // and later preferred by its newer time.
         FileChannel ch = null;
         try {
            ch = FileChannel.open(outCache, StandardOpenOption.WRITE);
            ch.force(true);
         } catch(IOException ex) {
            log.debug("Unable to force sync for output cache file " + PathUtil.toString(outCache.getFileName()));
         } finally {
            if (ch != null) {
               try {
                  ch.close();
               } catch(IOException ex) { }
            }
         }
      } else {
         // no output file was written, so use the input cache file
         outCache = inCache;
      }

      try {
         // Whichever cache file was chosen is opened read-only as this content directory's data
         // file.
         cacheData[contentDirIndex] = new RandomAccessFile(outCache.toFile(), "r");
      } catch (FileNotFoundException ex) {
         log.error("LansaLor: data cache file not found: " + PathUtil.toString(outCache.getFileName()));
      }
      cacheFiles[contentDirIndex] = outCache;
   }

   private boolean isCachedTagName(String tagName) {
      // resolve an alias to its real tag name
      String realTagName = aliasTagMap.get(tagName);
      if (realTagName == null) {
         realTagName = tagName;
      }
      return fileTagMap.containsKey(realTagName);
   }

   private void constructMergedAlbums() {
      // Each merged album is built from its item-to-group map, followed by every other album with
      // the same title.
      for (CompleteAlbum completeAlbum : mergeAlbums.values()) {
         final Map<AudioItem,Group> albumMap = mergeAlbumItemGroups.get(completeAlbum);
         constructAlbum(completeAlbum, albumMap);

         // similarly for any others with the same album title

         final ArrayList<CompleteAlbum> list = otherAlbumsSameTitle.get(completeAlbum);
         if (list != null) {
            for (int i = 0; i < list.size(); i++) {
               final CompleteAlbum completeAlbum2 = list.get(i);
               final Map<AudioItem,Group> albumMap2 = mergeAlbumItemGroups.get(completeAlbum2);
               constructAlbum(completeAlbum2, albumMap2);
            }
         }
      }

      // free up all this memory

      mergeAlbums = null;
      otherAlbumsSameTitle = null;
      mergeAlbumGroups = null;
      mergeAlbumItemGroups = null;
   }

   /**
    * Returns -1 for a name that isn't a file tag.
    */
   private int getFileTagIndex(String tagName) {
      Integer index = fileTagMap.get(tagName);
      return index != null ? index : -1;
   }
}

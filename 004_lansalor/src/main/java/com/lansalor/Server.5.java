/*
 * Builds the catalogue for one content directory from a pair of rotating cache files, either
 * replaying the newer cache unchanged or scanning the folder tree while writing a fresh cache to a
 * temporary file that then replaces the older one. readFiles uses the configured tag and alias
 * maps to pick the tag names recorded in the cache header. It shares the folder index arrays and
 * per-directory cache arrays with the scanning and cache-reading methods it calls. The option
 * parsers check comma-separated tag lists against fileTagMap, and getTagUpdates fills tagUpdates
 * from a line-oriented update file using a small state machine. constructMergedAlbums consumes the
 * album merge maps and then drops them, so they must be rebuilt before it can run again.
 */
package com.lansalor;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;

public class Server implements Component, PropertyCallback {

 // ********** members ********
 
public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
private Log log;
/**
 * Fetched once when the class loads and reused by every printResourceInfo call.
 */
private static final List<MemoryPoolMXBean> memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();

 // ********** config info ********
 
private int numItemTags;
/**
 * Maps a tag name to its index; parseSortTagList treats indexes at or above numItemTags as
 * non-item tags, which it accepts only for ALBUM.
 */
private Map<String, Integer> fileTagMap;
private Map<String, String> aliasTagMap;	// maps alias name to proper tag name
private CacheItems[] allCacheItems;
private FolderCharArray parentFolders;		// maps folder (dir) index to parent folder index
private FolderCharArray siblingFolders;		// maps folder (dir) index to sibling folder index
private int numContentDirs;
/**
 * Indexed by content directory index, holding the folder index of that directory's root folder so
 * the next root can be linked as its sibling.
 */
private char[] contentDirFolders;
private File contentDir;
private String contentDirName;
private URI contentDirURI;
private int contentDirIndex;
private Map<String, ArrayList<String>> tagUpdates;	// maps '@' key to its list of update lines

 // ********** constants ********
 
// states while reading the tag updates file
private enum Tags
{
	/**
	 * ADD follows a line that opened or extended a key's list and still accepts further '+' lines;
	 * AND follows '&' and needs another update line; KEY follows '@'; SKIP is outside any block.
	 */
	ADD,
	AND,
	KEY,
	SKIP
}

 // ********** cache members ********
 
private File inCache;						// cache file that is input, if any
/**
 * Stays null when the input cache is reused as is; readFiles then points it at inCache.
 */
private File outCache;						// cache file that is being written
/**
 * Written first and renamed over outCache only after both cache streams are closed.
 */
private File outCacheTemp;
/**
 * Tracks the byte offset that readFiles uses to check the length of the cache header's format
 * section.
 */
private CustomInputStream cacheInStr;
private DataInputStream cacheIn;
private DataOutputStream cacheOut;
/**
 * Both arrays are indexed by content directory index: the final cache file and a read-only handle
 * on it.
 */
private File[] cacheFiles;
private RandomAccessFile[] cacheData;
private String cachedFolder;
/**
 * Last folder index handed out; readFiles takes the next one for each root folder when there are
 * several content directories.
 */
private int dirIndex;
/**
 * When set, the input cache is never read, although the two cache files still rotate.
 */
private File allTagsFile;

 // ********** album members ********
 
private Map<IdentityString, CompleteAlbum> mergeAlbums;
private Map<CompleteAlbum, ArrayList<CompleteAlbum>> otherAlbumsSameTitle;	// map of first album to other albums with same title
private Map<CompleteAlbum, Map<IdentityString, Group>> mergeAlbumGroups;
private Map<CompleteAlbum, Map<AudioItem, Group>> mergeAlbumItemGroups;

 // ********** other members ********
 
private String configDir;
/**
 * Timestamp of the previous getElapsedTime call.
 */
private long lastEventTime;
private String cacheVersion;
private String moduleVersion;
/**
 * When true, a new output cache is written even if the input cache is valid.
 */
private boolean doScanFiles;

 // ******************************** log and date methods ********************************
 
private void printResourceInfo(String time)
{
	// Logs the time since the previous event and restarts that clock.
	log.warning("resourceInfo: " + time + " after " + getElapsedTime() + " ms");
	// Heap use before the collection, logged as "consumed" for comparison with the figure after
	// it.
	long heapSizeBefore = 0;
	for (MemoryPoolMXBean bean : memoryPoolBeans)
	{
		if (bean.getType() == MemoryType.HEAP)
			heapSizeBefore += bean.getUsage().getUsed();
	}
	// Collecting first makes the second sums reflect live data; a pool whose maximum is undefined
	// reports -1 and adds that to the max total.
	System.gc();
	long heapSize = 0, heapCommitted = 0, heapMax = 0, nonHeapSize = 0, nonHeapCommitted = 0, nonHeapMax = 0;
	for (MemoryPoolMXBean bean : memoryPoolBeans)
	{
		if (bean.getType() == MemoryType.HEAP)
		{
			heapSize += bean.getUsage().getUsed();
			heapCommitted += bean.getUsage().getCommitted();
			heapMax += bean.getUsage().getMax();
		}
		else
		{
			nonHeapSize += bean.getUsage().getUsed();
			nonHeapCommitted += bean.getUsage().getCommitted();
			nonHeapMax += bean.getUsage().getMax();
		}
	}
	log.warning("resourceInfo: heap bytes used " + heapSize + ", consumed " + heapSizeBefore + ", committed "
			+ heapCommitted + ", max " + heapMax);
	log.warning("resourceInfo: non-heap bytes used " + nonHeapSize + ", committed " + nonHeapCommitted + ", max "
			+ nonHeapMax);
}

private long getElapsedTime()
{
	long currentTime = System.currentTimeMillis();
	long elapsed = currentTime - lastEventTime;
	lastEventTime = currentTime;
	return elapsed;
}

 // ********** general utility methods ********
  
private long getHeapSize()
{
	Runtime runtime = Runtime.getRuntime();
	// Used heap is the committed total minus its free part.
	return runtime.totalMemory() - runtime.freeMemory();
}

private String getHeapTotal()
{
	Runtime runtime = Runtime.getRuntime();
	return "committed " + runtime.totalMemory();
}

/**
 * Returns the last path component, which cache file names are built from; a drive root has an
 * empty name, so "c:\" becomes "C:\", passes the length-3 test and yields "Croot".
 */
private String getContentDirName(File dirFile)
{
	File absFile = dirFile.getAbsoluteFile();
	String name = absFile.getName();
	
	if ("".equals(name))
	{
		String path = absFile.getPath().toUpperCase();
		if (path.length() == 3 && path.charAt(2) == File.separatorChar && path.charAt(1) == ':'
				&& path.charAt(0) >= 'A' && path.charAt(0) <= 'Z')
			name = Character.toString(path.charAt(0)) + "root";
	}
	return name;
}

/**
 * Identical names conflict and names differing beyond case do not; for "Music" and "music" it
 * creates Music.tmp and reports a conflict if music.tmp then exists, meaning the file system
 * ignores case.
 */
private boolean checkContentDirNameConflict(String thisDir, String anotherDir)
{
	if (thisDir.equals(anotherDir))
		return true;
	if (!thisDir.equalsIgnoreCase(anotherDir))
		return false;
	// names differ only in case: probe whether the file system treats them as the same file
	File thisFile = new File(thisDir + ".tmp");
	File anotherFile = new File(anotherDir + ".tmp");
	if (thisFile.exists())
		thisFile.delete();
	if (!thisFile.exists()) {
		if (anotherFile.exists())
			anotherFile.delete();
		if (!anotherFile.exists()) {
			try {
				thisFile.createNewFile();
				if (thisFile.exists()) {
					boolean anotherExists = anotherFile.exists();
					thisFile.delete();
					return anotherExists;
				}
			} catch (IOException e1) {}
		}
	}
	// Reached only when the probe couldn't run; File.equals compares the two paths under the
	// platform's rules for case.
	return thisFile.equals(anotherFile);
}

 // ******************************** file methods ********************************
  
private void readFiles(boolean noInputCache)
{
	// The two cache files alternate: the newer one is the input and the other is overwritten as
	// the output.
	File cacheFile1 = new File(configDir, contentDirName + "-1.mcache");
	File cacheFile2 = new File(configDir, contentDirName + "-2.mcache");
	// Equal timestamps, including both files missing (lastModified 0), give no input and file 1 as
	// output.
	if (cacheFile1.lastModified() > cacheFile2.lastModified()) {
		inCache = allTagsFile != null || noInputCache ? null : cacheFile1;
		outCache = cacheFile2;
	}
	else if (cacheFile2.lastModified() > cacheFile1.lastModified()) {
		inCache = allTagsFile != null || noInputCache ? null : cacheFile2;
		outCache = cacheFile1;
	}
	else {
		inCache = null;
		outCache = cacheFile1;
	}
	outCacheTemp = new File(configDir, contentDirName + "-temp.mcache");
	
	// find cached tag names; these are the tags that are in the files (through either actual tags or alias tags)
	ArrayList<String> intCachedTagNames = new ArrayList<>();
	// The header lists each file tag and each alias that resolves to a file tag, with no name
	// added twice.
	for (String tagName : fileTagMap.keySet())
		if (isCachedTagName(tagName))
			intCachedTagNames.add(tagName);
	for (String tagName : aliasTagMap.keySet())
		if (isCachedTagName(tagName) && !intCachedTagNames.contains(tagName))
			intCachedTagNames.add(tagName);

	long contentDirTimeStamp = 0;
	// Set when the cache lacks a tag name now needed, which forces a new output cache.
	boolean newTagNamesCached = false;
	
	 // ******************************** open input cache ********************************

	if (inCache != null) {
		boolean invalidInCache = false;
		try {
			log.debug("Opening input cache file " + inCache.getName());
			FileInputStream fis = new FileInputStream(inCache);
			cacheInStr = new CustomInputStream(fis, log);
			cacheIn = new DataInputStream(cacheInStr);
			// The header holds version, directory URI and a timestamp, then in newer formats a
			// format value, a section length and the tag name list.
			cacheVersion = cacheIn.readUTF();
			// Accepted versions are at least "0.71" by string order and either below "0.8" or not
			// above moduleVersion by compareVersion; "0.75" passes on the first branch.
			if (!("0.71".compareTo(cacheVersion) <= 0 && ("0.8".compareTo(cacheVersion) > 0 || compareVersion(cacheVersion,
					moduleVersion) <= 0)))
			{
				log.debug("ignoring input cache file written by version " + cacheVersion);
				invalidInCache = true;
			}
			else {
				String dirURI = cacheIn.readUTF();
				// A cache written for another directory is discarded.
				if (!contentDirURI.toString().equals(dirURI)) {
					log.debug("input cache file is for a different content directory");
					invalidInCache = true;
				}
				else {
					cacheIn.readLong();
					// Only versions from "0.8" that compareVersion places at or after "0.8.105"
					// carry the format block; older caches have no tag list, so unless files are
					// scanned anyway they are treated as missing tags.
					if ("0.8".compareTo(cacheVersion) <= 0 && compareVersion(cacheVersion, "0.8.105") >= 0) {
						int formatYear = cacheIn.readInt();
						// Must match the value 10 that the writer stores.
						if (formatYear != 10) {
							log.warning("Warning: input cache file format error 12 at offset " + cacheInStr.getOffset());
							invalidInCache = true;
						}
						else {
							int formatSize = cacheIn.readInt();
							// The end of the section is the offset after the length field plus
							// that length; reading the tag list must stop exactly there, or the
							// file is treated as corrupt.
							long formatEnd = cacheInStr.getOffset() + formatSize;

							int cachedTagSize = cacheIn.readInt();
							ArrayList<String> tagNames = new ArrayList<>();
							for (int i = 0; i < cachedTagSize; i++)
								tagNames.add(cacheIn.readUTF());

							if (formatEnd != cacheInStr.getOffset()) {
								log.warning("Warning: input cache file format error 13 at offset "
										+ cacheInStr.getOffset());
								invalidInCache = true;
							}
							else {
								// Any configured tag absent from the cached list forces a rewrite;
								// extra cached tags do not, and when files are scanned anyway the
								// check is skipped because the cache is rewritten regardless.
								if (!doScanFiles)
									for (int i = 0; i < intCachedTagNames.size(); i++)
										if (!tagNames.contains(intCachedTagNames.get(i))) {
											newTagNamesCached = true;
											break;
										}
							}
						}
					}
					else if (!doScanFiles)
						newTagNamesCached = true;
				}
			}
		} catch (IOException e) {
			log.warning("Warning: couldn't open input cache file " + inCache.getName() + ": " + e);
			// If the failure came after the stream was built, the cache is marked invalid so the
			// stream is closed and dropped.
			if (cacheIn != null)
				invalidInCache = true;
		}
		if (invalidInCache) {
			try { cacheIn.close(); } catch (IOException e) {}
			cacheIn = null;
			cacheInStr = null;
		}
	}
	
	 // ******************************** open output cache ********************************
	 
	if (!doScanFiles && cacheIn != null && !newTagNamesCached) {
		outCache = null;
		cacheOut = null;
	}
	else {
		try {
			log.debug("Opening output cache file " + outCacheTemp.getName());
			FileOutputStream fos = new FileOutputStream(outCacheTemp);
			cacheOut = new DataOutputStream(new BufferedOutputStream(fos));
			// Writes the header in the order the reader expects: module version, directory URI,
			// time, format value 10, then the length-prefixed tag section.
			cacheOut.writeUTF(moduleVersion);
			cacheOut.writeUTF(contentDirURI.toString());
			cacheOut.writeLong(System.currentTimeMillis());
			
			int cacheFormatYear = 10;
			cacheOut.writeInt(cacheFormatYear);

			// The tag list is buffered first so its byte length can be written ahead of it; for
			// "ARTIST" and "TITLE" that length is 4 + (2+6) + (2+5) = 19, since writeUTF prefixes
			// two length bytes.
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream cacheSubOut = new DataOutputStream(byteOut);

			cacheSubOut.writeInt(intCachedTagNames.size());
			for (int i = 0; i < intCachedTagNames.size(); i++)
				cacheSubOut.writeUTF(intCachedTagNames.get(i));

			int cacheFormatSize = cacheSubOut.size();
			cacheOut.writeInt(cacheFormatSize);
			byteOut.writeTo(cacheOut);
		} catch (IOException e) {
			// On failure the stream is closed and cleared, so scanning goes on without writing
			// cache output.
			try {
				if (cacheOut != null) {
					try { cacheOut.close(); } catch (IOException e1) {}
					cacheOut = null;
				}
			}
			finally {
				log.errorEx("LansaLor: error opening output cache file " + outCacheTemp.getName(), e);
			}
		}
	}
	
	 // ******************************** scan files/folders ********************************
	 
	allCacheItems[contentDirIndex] = new CacheItems();
	try {
		log.debug("Scanning audio files");
		// With several content directories each gets a root folder with parent 0, and the roots
		// are chained as siblings: roots given indexes 5 and 12 get siblingFolders[5] = 12, and
		// the last root gets sibling 0.
		if (numContentDirs > 1) {
			// the folder with this content directory index is the root folder
			if (++dirIndex >= 65000)
				log.error("LansaLor: exceeded limit of 65000 folders");
			if (log.isTrace()) log.trace("parentFolders[" + dirIndex + "] = 0");
			parentFolders.put(dirIndex, (char) 0);	// parent is invalid
			
			// set previous content directory's top-level folder's sibling folder to this top-level folder
			if (contentDirIndex > 0) {
				char dirIndex2 = contentDirFolders[contentDirIndex - 1];
				if (log.isTrace()) log.trace("siblingFolders[" + (int) dirIndex2 + "] = " + dirIndex);
				siblingFolders.put(dirIndex2, (char) dirIndex);
			}
			
			// last folder in list has invalid sibling
			if (contentDirIndex == numContentDirs - 1) {
				if (log.isTrace()) log.trace("siblingFolders[" + dirIndex + "] = 0");
				siblingFolders.put(dirIndex, (char) 0);
			}
		}
		
		// With one content directory this records the current dirIndex without taking a new one.
		contentDirFolders[contentDirIndex] = (char) dirIndex;
		
		// The replay path runs readFolderCache only if cachedFolder is non-null after
		// readCacheFolderStart.
		if (outCache == null) {
			readCacheFolderStart();
			if (cachedFolder != null)
				readFolderCache(contentDir);
		}
		else
			scanFiles(contentDir);
	}
	finally {
		// Both streams are closed even if scanning throws, so the temporary file is complete and
		// closed before it is renamed.
		if (cacheIn != null) {
			try { cacheIn.close(); } catch (IOException e) {}
			cacheIn = null;
			cacheInStr = null;
		}
		if (cacheOut != null) {
			try { cacheOut.close(); } catch (IOException e) {
				cacheOut = null;
				log.errorEx("LansaLor: error closing output cache file " + outCacheTemp.getName(), e);
			}
			cacheOut = null;
		}
	}

	 // ******************************** rename output cache file ********************************
	 
	if (outCache != null) {
		// The old file is deleted first because File.renameTo can fail when the target already
		// exists.
		if (outCache.isFile()) {
			log.debug("Deleting output cache file " + outCache.getName());
			if (!outCache.delete()) {
				log.error("LansaLor: error deleting output cache file " + outCache.getName());
			}
		}
		log.debug("Renaming output cache file " + outCacheTemp.getName() + " to " + outCache.getName());
		if (!outCacheTemp.renameTo(outCache))
			log.error("LansaLor: error renaming output cache file " + outCacheTemp.getName());
	}
	else
		outCache = inCache;
	
	try {
		// If the file is missing, the error is logged and the handle slot is left as it was.
		cacheData[contentDirIndex] = new RandomAccessFile(outCache, "r");
	} catch (FileNotFoundException e) {
		log.error("LansaLor: data cache file not found: " + outCache.getName());
	}
	cacheFiles[contentDirIndex] = outCache;
}

private boolean isCachedTagName(String tagName)
{
	// Resolves an alias to its tag name first; a name that isn't an alias is looked up as itself.
	String orgTagName = aliasTagMap.get(tagName);
	if (orgTagName == null)
		orgTagName = tagName;
	return fileTagMap.get(orgTagName) != null;
}

private void constructMergedAlbums()
{
	// Each merged album and every album sharing its title are built with their own item group
	// maps.
	Iterator<CompleteAlbum> iter = mergeAlbums.values().iterator();
	while (iter.hasNext()) {
		CompleteAlbum album = iter.next();
		constructAlbum(album, mergeAlbumItemGroups.get(album));
		
		ArrayList<CompleteAlbum> sameTitleAlbums = otherAlbumsSameTitle.get(album);
		if (sameTitleAlbums != null)
			for (int i = 0; i < sameTitleAlbums.size(); i++) {
				CompleteAlbum sameTitleAlbum = sameTitleAlbums.get(i);
				constructAlbum(sameTitleAlbum, mergeAlbumItemGroups.get(sameTitleAlbum));
			}
	}
	// The merge maps are dropped after building; mergeAlbumGroups is not read here.
	mergeAlbums = null;
	otherAlbumsSameTitle = null;
	mergeAlbumGroups = null;
	mergeAlbumItemGroups = null;
}
 
 // ******************************** utilities ********************************
  
private int getFileTagIndex(String tagName)
{
	Integer index = fileTagMap.get(tagName);
	// Unknown tag names give -1.
	return index != null ? index : -1;
}

/**
 * Splits on commas, trims and upper-cases each entry and appends it to the caller's list, so
 * duplicates are found against entries already there; " artist, Album " adds ARTIST and ALBUM.
 */
private void parseSortTagList(String attrTagList, String attrTagName, ArrayList<String> tagNames)
{
	int start, end;
	for (start = 0; start < attrTagList.length(); start = end + 1) {
		end = attrTagList.indexOf(',', start);
		if (end == -1)
			end = attrTagList.length();
		
		String tagStr = attrTagList.substring(start, end).trim();
		String uTagStr = tagStr.toUpperCase();
		// Accepted names are known item tags, ALBUM, or "ALL ARTISTS" even though it is absent
		// from fileTagMap; bad names are logged and still added.
		if ((!fileTagMap.containsKey(uTagStr) || fileTagMap.get(uTagStr) >= numItemTags && !"ALBUM".equals(uTagStr))
				&& !"ALL ARTISTS".equals(uTagStr))
			log.error("LansaLor: incorrect tag name '" + tagStr + "' in option '" + attrTagName
					+ "' in property 'tagOptions'");
		for (int i = 0; i < tagNames.size(); i++)
			if (uTagStr.equals(tagNames.get(i)))
				log.error("LansaLor: duplicate sort tag name '" + tagStr + "' in option '" + attrTagName
						+ "' in property 'tagOptions'");
		tagNames.add(uTagStr);
	}
}

/**
 * Like parseSortTagList but fills a new list, rejecting ALBUM ARTIST and the option's own tag
 * name, and logging an error for an empty list.
 */
private ArrayList<String> parseTagList(String attrTagList, String attrTagName, String attrTagType)
{
	ArrayList<String> tagNames = new ArrayList<String>();
	String uTagName = attrTagName.toUpperCase();
	int start, end;
	// A trailing comma adds no entry because the loop stops once start reaches the length, but
	// "A,,B" yields an empty entry that fails the lookup.
	for (start = 0; start < attrTagList.length(); start = end + 1) {
		end = attrTagList.indexOf(',', start);
		if (end == -1)
			end = attrTagList.length();
		
		String tagStr = attrTagList.substring(start, end).trim();
		String uTagStr = tagStr.toUpperCase();
		if (!fileTagMap.containsKey(uTagStr) || "ALBUM ARTIST".equals(uTagStr)
				|| uTagStr.equals(uTagName))
			log.error("LansaLor: incorrect tag name '" + tagStr + "' in option '" + attrTagName + "."
					+ attrTagType + "' in property 'tagOptions'");
		for (int i = 0; i < tagNames.size(); i++)
			if (uTagStr.equals(tagNames.get(i)))
				log.error("LansaLor: duplicate tag name '" + tagStr + "' in option '" + attrTagName + "."
						+ attrTagType + "' in property 'tagOptions'");
		tagNames.add(uTagStr);
	}
	if (tagNames.size() == 0)
		log.error("LansaLor: empty tag list in option '" + attrTagName + "."
				+ attrTagType + "' in property 'tagOptions'");
	
	return tagNames;
}

private int[] toIntArray(ArrayList<Integer> list)
{
	int[] array = new int[list.size()];
	for (int i = 0; i < array.length; i++)
		array[i] = list.get(i);
	return array;
}

private void getTagUpdates(File tagUpdateFile)
{
	FileInputStream fis;
	try {
		fis = new FileInputStream(tagUpdateFile);
	} catch (FileNotFoundException e1) {
		log.error("LansaLor: tag updates file not found: " + tagUpdateFile);
		return;
	}
	log.verbose("Reading tag updates file " + tagUpdateFile);
	BufferedReader reader = new BufferedReader(new InputStreamReader(fis, UTF8_CHARSET));
	// Starting in SKIP ignores any lines before the first '@'.
	Tags tagState = Tags.SKIP;
	int i;
	ArrayList<String> tagList = null;
	String value = null;
	int lineNumber = 0;
	try {
		for ( ; ; ) {
			String line = reader.readLine();
			if (line == null)
				break;
			lineNumber++;
			
			// An empty line is handled like any other line that has no instruction character.
			char firstChar = line.length() == 0 ? ' ' : line.charAt(0);
			if (firstChar == '@') {
				checkTagUpdateLine(line, tagUpdateFile);
				// NUL characters are removed from the line before it is stored.
				line = line.replace("\000", "");
				if (tagState == Tags.SKIP || tagState == Tags.ADD) {
					// A new key is allowed only outside a block or after a complete ADD block; the
					// key is the text after '@'.
					tagState = Tags.KEY;
					value = line.substring(1);
				}
				else
					log.error("LansaLor: unexpected instruction in line " + lineNumber + " of " + tagUpdateFile);
			}
			else if (firstChar == '=') {
				checkTagUpdateLine(line, tagUpdateFile);
				line = line.replace("\000", "");
				// An '=' line must start with the key up to and including its first '='; for key
				// "TITLE=Old" it must begin "=TITLE=", and a key without '=' gives i = -1, so any
				// line matches.
				i = value != null ? value.indexOf('=') : -1;
				if (value != null && !line.substring(1).startsWith(value.substring(0, i + 1)))
					log.error("LansaLor: non-matching '=' instruction in line " + lineNumber + " of "
							+ tagUpdateFile);
				// Opening a list with put replaces any list stored earlier for the same key.
				if (tagState == Tags.KEY) {
					tagList = new ArrayList<String>();
					tagUpdates.put(value, tagList);
					tagList.add(line);
					tagState = Tags.ADD;
				}
				else if (tagState == Tags.AND) {
					tagList.add(line);
					tagState = Tags.ADD;
				}
				else
					log.error("LansaLor: unexpected instruction in line " + lineNumber + " of " + tagUpdateFile);
			}
			else if (firstChar == '-') {
				// A '-' line must repeat the key exactly, for example "-TITLE=Old" after
				// "@TITLE=Old"; such lines skip the tag-name check and NUL removal.
				if (!line.substring(1).equals(value))
					log.error("LansaLor: non-matching '-' instruction in line " + lineNumber + " of "
							+ tagUpdateFile);
				if (tagState == Tags.KEY) {
					tagList = new ArrayList<String>();
					tagUpdates.put(value, tagList);
					tagList.add(line);
					tagState = Tags.ADD;
				}
				else if (tagState == Tags.AND) {
					tagList.add(line);
					tagState = Tags.ADD;
				}
				else
					log.error("LansaLor: unexpected instruction in line " + lineNumber + " of " + tagUpdateFile);
			}
			else if (firstChar == '+') {
				checkTagUpdateLine(line, tagUpdateFile);
				line = line.replace("\000", "");
				if (tagState == Tags.KEY) {
					tagList = new ArrayList<String>();
					tagUpdates.put(value, tagList);
					tagList.add(line);
					tagState = Tags.ADD;
				}
				else if (tagState == Tags.ADD)
					tagList.add(line);
				else if (tagState == Tags.AND) {
					tagList.add(line);
					tagState = Tags.ADD;
				}
				else
					log.error("LansaLor: unexpected instruction in line " + lineNumber + " of " + tagUpdateFile);
			}
			else if (firstChar == '&') {
				checkTagUpdateLine(line, tagUpdateFile);
				line = line.replace("\000", "");
				if (tagState == Tags.KEY) {
					// An '&' after the key extends any existing list for that key instead of
					// replacing it, and the block then needs another update line.
					tagList = tagUpdates.get(value);
					if (tagList == null) {
						tagList = new ArrayList<String>();
						tagUpdates.put(value, tagList);
					}
					tagList.add(line);
					tagState = Tags.AND;
				}
				else if (tagState == Tags.AND)
					tagList.add(line);
				else
					log.error("LansaLor: unexpected instruction in line " + lineNumber + " of " + tagUpdateFile);
			}
			else {
				// A non-instruction line closes an ADD block; in KEY or AND the block is
				// incomplete, so it is reported.
				if (tagState == Tags.ADD)
					tagState = Tags.SKIP;
				else if (tagState != Tags.SKIP)
					log.error("LansaLor: unexpected instruction in line " + lineNumber + " of " + tagUpdateFile);
			}
		}
		log.debug("finished reading tag updates file");
	} catch (IOException e) {
		log.errorEx("LansaLor: error reading tag updates file " + tagUpdateFile, e);
	}
	finally {
		// Closing the reader also closes the underlying file stream.
		try { reader.close(); } catch (IOException e) {}
	}
}

private void checkTagUpdateLine(String line, File tagUpdateFile)
{
	// The tag name runs from position 1 to the first '='; "+=x" (index 1) and lines with no '='
	// (index -1) are reported as missing a name.
	int index = line.indexOf('=', 1);
	if (index > 1) {
		for (int i = 1; i < index; i++) {
			char c = line.charAt(i);
			// Any character that changes under upper-casing is reported, so "+Title=x" is flagged
			// for its lower-case letters.
			if (Character.toUpperCase(c) != c)
				log.error("LansaLor: tag name isn't upper case in tag update file " + tagUpdateFile + ": " + line);
		}
		if (line.indexOf((char) 0) >= 0) {
			log.warning("Warning: removing NUL character(s) from tag update line in " + tagUpdateFile + ": " + line);
			line.replace("\000", "");
		}
	}
	else
		log.error("LansaLor: missing tag name in " + tagUpdateFile + ": " + line);
}
}

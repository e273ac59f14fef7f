package com.lansalor;
import com.lansalor.reader.CustomInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {

    public static class CreatePathException extends Exception {
        public CreatePathException(RuntimeException ex) {super(ex);}
    }


    // Return true if tagName, or the tag name it is an alias for, is a key in fileTagMap.
    private boolean isCachedTagName(String tagName) {
	// Only one level of alias is resolved; the alias target is not looked up again.
	String realName = aliasTagMap.get(tagName);
	if (realName==null) realName = tagName;
	return (fileTagMap.containsKey(realName));
    }

    // Read the files of the current content directory dir.  With more than one content
    // directory, first record the folder links for it.  If the directory has files, the
    // newer cache file is used as input, and a new output cache file is written unless
    // the input cache can be used as it is.
    private void readFiles(String dir) {
	// true if there is more than one content directory
	boolean multipleContentDirs = (numContentDirs > 1);
	if (multipleContentDirs) {
	    dirIndex++;
	    // Once dirIndex reaches 65000, setFoldersExtended is called before the new index is stored
	    // in parentFolders or siblingFolders below.
	    if (dirIndex >= 65000) {
		setFoldersExtended();
	    }
	    if (log.isTrace()) log.trace("parentFolders["+dirIndex+"] = 0");
	    // The root folder of each content directory has parent 0.
	    parentFolders.put(dirIndex, 0);
	    if (contentDirIndex > 0) {
		int prevRootFolder = contentDirFolders[contentDirIndex-1];
		if (log.isTrace()) log.trace("siblingFolders["+prevRootFolder+"] = "+dirIndex);
		// Root folders are chained as siblings: the previous content directory's root points to
		// this one.
		siblingFolders.put(prevRootFolder, dirIndex);
	    }
	    if (contentDirIndex == numContentDirs-1) {
		if (log.isTrace()) log.trace("siblingFolders["+dirIndex+"] = 0");
		// The last content directory's root ends the sibling chain with 0.
		siblingFolders.put(dirIndex, 0);
	    }
	}
	// With a single content directory dirIndex is not advanced here, so the same value is
	// recorded.
	contentDirFolders[contentDirIndex] = dirIndex;
	// An invalid content directory is handled the same as an empty one.
	boolean contentDirValid = this.contentDirValid[contentDirIndex];
	// Test whether the directory contains any files
	boolean hasFiles = false;
	if (contentDirValid) {
	    try (DirectoryStream<Path> dirFiles = Files.newDirectoryStream(contentDir)) {
		Iterator<Path> iter = dirFiles.iterator();
		if (iter.hasNext()) hasFiles = true;
		else log.debug("content directory " + dir + " is empty");
	    } catch (IOException e) {
		log.warning("Warning: unable to list files in content directory "+dir);
		log.debug("newDirectoryStream caught exception "+e);
	    } catch (DirectoryIteratorException e) {
		log.warning("Warning: unable to read file list for content directory "+dir);
		log.debug("DirectoryStream iterator caught exception "+e+" cause: "+e.getCause());
	    }
	}

	if (!hasFiles) {
	    if (multipleContentDirs) {
		// allFolders is indexed by dirIndex, so an empty or unreadable content directory still
		// gets an entry to keep later indexes aligned.
		if (dirIndex != allFolders.size())
		    log.error("LansaLor internal error: dirIndex="+dirIndex+" allFolders.size()="+allFolders.size());
		allFolders.add(cachedTagValue(NO_TAG, dir));
	    }
	    return;
	}
	// This URI is compared with the one stored in the input cache header and written into the new
	// one.
	contentDirURI = contentDir.toUri();

	// The newer of the two cache files is the input cache, the other one is the output cache
	try {
	    Path cache1 = createPath(configDir, dir+"-1.mcache");
	    Path cache2 = createPath(configDir, dir+"-2.mcache");
	    long modified1 = lastModifiedTimeMillis(cache1);
	    long modified2 = lastModifiedTimeMillis(cache2);
	    // Choose file inCache==null iff the modifed times are equal
	    if (modified1>modified2) {
		inCache = cache1;
		outCache = cache2;
	    } else if (modified2>modified1) {
		inCache = cache2;
		outCache = cache1;
	    } else {
		inCache = null;
		outCache = cache1;
	    }
	    // The new cache is written to this temp file and renamed to outCache only after the scan,
	    // so the previous cache files are left alone until then.
	    outCacheTemp = createPath(configDir, dir+"-temp.mcache");
	} catch (CreatePathException e) {log.error("LansaLor: cache file creation error");}
	// Collect the tag names of fileTagMap and aliasTagMap that are cached
	ArrayList<String> validTagNames = new ArrayList<String>();
	for (String tagString: fileTagMap.keySet()) {
	    if (isCachedTagName(tagString)) {
		validTagNames.add(tagString);
		cacheFileTags.add(tagString);
	    }
	}
	for (String tagString: aliasTagMap.keySet()) {
	    if (isCachedTagName(tagString)) {
		if (!validTagNames.contains(tagString)) {
		    validTagNames.add(tagString);
		    cacheFileTags.add(tagString);
		}
	    }
	}
	checkStopping();
	boolean tagsChanged = false;
	if (inCache!=null) {
	    boolean error = false;
	    try {
		log.debug("Opening input cache file "+PathUtil.toString(inCache.getFileName()));
		InputStream inInnerStr = PathUtil.newInputStream(inCache);
		cacheInStr = new CustomInputStream(inInnerStr, log);
		cacheIn = new DataInputStream(cacheInStr);
		cacheInClosed = false;
		cacheVersion = cacheIn.readUTF();
		log.debug("cache version is "+cacheVersion);
		// A cache written by a newer version than this module is not read.
		if (compareVersion(cacheVersion, moduleVersion)>0) {
		    log.debug("ignoring input cache file written by version "+cacheVersion);
		    error = true;
		} else {
		    String cachedDirURI = cacheIn.readUTF();
		    if (!contentDirURI.toString().equals(cachedDirURI)) {
			log.debug("input cache file is for a different content directory");
			error = true;
		    } else {
			// skip the cache timestamp
			cacheIn.readLong();
			// Only caches from version 0.8.105 on start with a tag list entry; older ones count as
			// a tag change unless files are scanned anyway.
			if (compareVersion("0.8.105",cacheVersion)<=0) {
			    int typeIndex = cacheIn.readInt();
			    if (typeIndex!=10) {
				log.warning("Warning: input cache file format error 12 at offset "+cacheInStr.getOffset());
				error = true;
			    } else {
				log.trace("readFiles: reading cache entry CACHE_ENTRY_TAG_LIST");
				int entryLength = cacheIn.readInt();
				// The end offset is taken after reading the length, so the check below confirms
				// the tag list used exactly entryLength bytes.
				long entryEndPos = cacheInStr.getOffset() + entryLength;
				int numCacheTags = cacheIn.readInt();
				ArrayList<String> cacheTagNames = new ArrayList<String>();
				for (int i=0; i<numCacheTags; i++) {
				    cacheTagNames.add(cacheIn.readUTF());
				}
				if (entryEndPos!=cacheInStr.getOffset()) {
				    log.warning("Warning: input cache file format error 13 at offset "+cacheInStr.getOffset());
				    error = true;
				} else {
				    // retain previously cached tags
				    for (int i=0; i<cacheTagNames.size(); i++) {
					String tagName = cacheTagNames.get(i);
					if (!cacheFileTags.contains(tagName)) {
					    log.debug("retaining previously cached tag " + tagName);
					    cacheFileTags.add(tagName);
					}
				    }
				    // With doScanFiles the output cache is written anyway, so tagsChanged only
				    // matters without it.
				    if (!doScanFiles) {
					for (int i=0; i<validTagNames.size(); i++) {
					    if (!cacheTagNames.contains(validTagNames.get(i))) {
						tagsChanged = true;
						break;
					    }
					}
				    }
				}
			    }
			} else {
			    if (!doScanFiles) tagsChanged = true;
			}
		    }
		}
	    } catch (IOException e) {
		log.warning("Warning: couldn't open input cache file "+PathUtil.toString(inCache.getFileName())+": "+e);
		// If opening the file failed, cacheIn is still null and there is nothing to close; the
		// output cache is then written because cacheIn is null.
		if (this.cacheIn!=null) error = true;
	    }
	    if (error) {
		try {this.cacheIn.close();} catch (IOException ex) {}	// Ignore any error from close
		this.cacheInStr = null;
		this.cacheIn = null;
	    }
	    log.debug("cacheFileTags: " + cacheFileTags);
	}
	checkStopping();
	// Don't bother opening an output cache file if inCache is valid and !doScanFiles && !tagsChanged
	if (doScanFiles || this.cacheIn==null || tagsChanged) {
	    try {
		log.debug("Opening output cache file "+PathUtil.toString(outCacheTemp.getFileName()));
		OutputStream outInnerStr = Files.newOutputStream(outCacheTemp);
		this.cacheOut = new DataOutputStream(new BufferedOutputStream(outInnerStr));
		// The header order here (version, directory URI, timestamp, tag list entry) must match the
		// order it is read in above.
		this.cacheOut.writeUTF("2.0.172");
		this.cacheOut.writeUTF(contentDirURI.toString());
		this.cacheOut.writeLong(System.currentTimeMillis());
		// Write tag list
		log.trace("readFiles: writing cache entry CACHE_ENTRY_TAG_LIST");
		this.cacheOut.writeInt(10);
		// The tag list is built in memory first because its byte length must be written before it.
		ByteArrayOutputStream outByteStr = new ByteArrayOutputStream();
		DataOutputStream outByteData = new DataOutputStream(outByteStr);
		outByteData.writeInt(cacheFileTags.size());
		for (String tagString: cacheFileTags) {
		    outByteData.writeUTF(tagString);
		}
		// entryLength counts the tag count and the UTF strings; the reader checks its offset
		// against this.
		int entryLength = outByteData.size();
		this.cacheOut.writeInt(entryLength);
		outByteStr.writeTo(this.cacheOut);
	    } catch (IOException e) {
		try {
		    if (this.cacheOut != null) {
			try {this.cacheOut.close();} catch (IOException ex) {}	// Ignore any error from close
			this.cacheOut = null;
		    }
		} finally {
		    checkStopping();
		    log.errorEx("LansaLor: error opening output cache file "+PathUtil.toString(outCacheTemp.getFileName()), e);
		}
	    }
	} else {
	    // A null outCache makes the scan below read the folders from the input cache only.
	    outCache = null;
	    this.cacheOut = null;
	}
	checkStopping();
	allCacheItems[contentDirIndex] = new CacheItems();
	try {
	    log.debug("Scanning audio files");
	    validCachedFolder = null;
	    if (outCache==null) {
		readCacheFolderStart();
		readFolderCache(contentDir, "");
	    } else {
		try {
		    // Follow symbolic links if the FOLLOWLINKS tag is defined
		    int followLinks = getFileTagIndex("FOLLOWLINKS");
		    // Symbolic links are followed, at any depth, only if a FOLLOWLINKS tag is defined.
		    if (followLinks!=-1) {
			Files.walkFileTree(contentDir, visitOptions, Integer.MAX_VALUE, new Visitor());
		    } else {
			Files.walkFileTree(contentDir, new Visitor());
		    }
		} catch (IOException e) {
		    log.error("LansaLor: error scanning content directory '"+PathUtil.toString(contentDir)+"': "+e);
		}
	    }
	} finally {
	    if (cacheIn != null) {
		try {cacheIn.close();} catch (IOException ex) {}	// Ignore any error from close()
		cacheIn = null;
		cacheInStr = null;
	    }
	    if (cacheOut != null) {
		try {
		    cacheOut.close();
		} catch (IOException e) {
		    // Errors from closing cacheOut are not reported while stopping
		    if (!isStoppingException) {
			cacheOut = null;
			checkStopping();
			log.errorEx("LansaLor: error closing output cache file "+PathUtil.toString(outCacheTemp.getFileName()), e);
		    }
		}
		cacheOut = null;
	    }
	}
	if (outCache != null) {
	    // The temp file replaces outCache, and the older input cache is then deleted, leaving the
	    // new file as the only cache for dir.
	    String error = deleteAndRename(outCacheTemp, outCache);
	    if (error!=null) log.error(error);
	    if (inCache!=null && Files.isRegularFile(inCache)) {
		log.debug("Deleting file " + inCache.getFileName());
		try {Files.delete(inCache);} catch (IOException ex) {log.debug("Error deleting file " + inCache);}
	    }
	    long now  = System.currentTimeMillis();
	    context.saveLocalProperty("lastRescan", Long.toString(now), this);
	} else {
	    // No new cache was written, so the input cache becomes the data cache opened below.
	    outCache = inCache;
	}
	try {
	    // One read-only handle per content directory, kept open after this method returns.
	    cacheData[contentDirIndex] = new RandomAccessFile(PathUtil.toString(outCache), "r");
	} catch (FileNotFoundException e) {
	    log.error("LansaLor: data cache file not found: "+PathUtil.toString(outCache.getFileName()));
	}
	cacheFiles[contentDirIndex] = outCache;
    }

    /**
     * Builds every merged album and each album sharing its title, then drops the merge maps, which
     * must be filled again before another call.
     */
    private void constructMergedAlbums() {
	for (CompleteAlbum album: mergeAlbums.values()) {
	    if (log.isTrace()) log.trace("constructing mergeAlbums album="+album.getTitle());
	    constructAlbum(album, mergeAlbumItemGroups.get(album));
	    ArrayList<CompleteAlbum> otherAlbums = otherAlbumsSameTitle.get(album);
	    if (otherAlbums!=null) {
		for (int i=0; i<otherAlbums.size(); i++) {
		    CompleteAlbum albumSameTitle = otherAlbums.get(i);
		    if (log.isTrace()) log.trace("constructing albumSameTitle album="+albumSameTitle.getTitle());
		    constructAlbum(albumSameTitle, mergeAlbumItemGroups.get(albumSameTitle));
		}
	    }
	}
	mergeAlbums = null;
	otherAlbumsSameTitle = null;
	mergeAlbumGroups = null;
	mergeAlbumItemGroups = null;
    }

    // Return fileTagMap.get(name), ie the tag index for name, or -1 if name is not a key in fileTagMap
    private int getFileTagIndex(String name) {
	Integer nameInt = fileTagMap.get(name);
	return (nameInt!=null)? nameInt: -1;
    }

    private static final Character SORT_ASCENDING = '+';
    private static final Character SORT_DESCENDING = '-';

    // Append to tagNames the upper-case tag names of the comma-separated tagList of option,
    // and to sortOrder the sort direction of each: SORT_ASCENDING for a '+' prefix,
    // SORT_DESCENDING for a '-' prefix, or null for no prefix.
    // A tag name must be an item tag or one of endTags.
    private void parseSortTagList(String tagList, String option, ArrayList<String> tagNames, ArrayList<Character> sortOrder, String[] endTags) {
	// Example: "+artist, -date,,genre" gives tagNames [ARTIST, DATE, GENRE] and sortOrder ['+',
	// '-', null]; empty entries are skipped.
	for (int start=0; start<tagList.length(); ) {
	    int end = tagList.indexOf(',', start);
	    if (end==-1) end = tagList.length();
	    String tagString = tagList.substring(start,end).trim();
	    start = end + 1;
	    if ("".equals(tagString)) continue;
	    Character tagSortOrder = null;
	    // charAt(0) is reached only for non-empty entries, since empty ones were skipped.
	    if (tagString.charAt(0)==SORT_ASCENDING) {
		tagSortOrder = SORT_ASCENDING;
		tagString = tagString.substring(1);
	    } else if (tagString.charAt(0)==SORT_DESCENDING) {
		tagSortOrder = SORT_DESCENDING;
		tagString = tagString.substring(1);
	    }
	    String tagName = tagString.toUpperCase();
	    boolean validTagName = false;
	    if (fileTagMap.containsKey(tagName)) {
		int tagIndex = fileTagMap.get(tagName);
		// A null comparator makes binarySearch use natural order, so endTags must be sorted in
		// that order.
		if (tagIndex<numItemTags || Arrays.binarySearch(endTags, tagName, null)>=0) validTagName = true;
	    }
	    // Incorrect or duplicate names are logged, but the name and its order are still appended.
	    if (!validTagName) {
		log.error("LansaLor: incorrect tag name '" + tagString + "' in option '" + option + "' in property 'tagOptions'");
	    }
	    for (int i=0; i<tagNames.size(); i++) {
		if (tagName.equals(tagNames.get(i))) {
		    log.error("LansaLor: duplicate sort tag name '" + tagString + "' in option '" + option + "' in property 'tagOptions'");
		}
	    }
	    tagNames.add(tagName);
	    sortOrder.add(tagSortOrder);
	}
    }

    // Parse the comma-separated valueList of option.optName in property 'tagValue'.
    // Tag names are returned in upper case; quoted literal values, which must follow the
    // tag names, are appended to literalValues.  If customTags is not null, a ".CUSTOM"
    // suffix is allowed on tag names, and for each tag name customTags gets whether it
    // had this suffix.
    private ArrayList<String> parseTagValueList(String valueList, String option, String optName, ArrayList<Boolean> customTags, ArrayList<String> literalValues) {
	ArrayList<String> values = new ArrayList<String>();
	String optionU = option.toUpperCase();
	valueList = valueList.trim();
	while (valueList.length()>0) {
	    char ch = valueList.charAt(0);
	    // Adjacent quoted strings up to a comma form one literal: "'a' \"b\", x" gives the literal
	    // ab.
	    if (ch=='\'' || ch=='\"') {
		StringBuilder content = new StringBuilder();
		// Decode adjacent quoted strings up to the next ',' as one literal value
		while (valueList.length()>0) {
		    int end = valueList.indexOf(ch,1);
		    if (end==-1) log.error("LansaLor: syntax error in option '"+option+'.'+optName+"' in property 'tagValue'");
		    content.append(valueList.substring(1,end));
		    valueList = valueList.substring(end+1).trim();
		    if (valueList.length() == 0) {
			literalValues.add(content.toString());
			break;
		    }
		    ch = valueList.charAt(0);
		    if (ch==',') {
			literalValues.add(content.toString());
			valueList = valueList.substring(1).trim();
			break;
		    } else if (ch!='\'' && ch!='\"') {
			log.error("LansaLor: syntax error in option '"+option+'.'+optName+"' in property 'tagValue'");
		    }
		}
	    } else if (ch==',') {
		valueList = valueList.substring(1).trim();
	    } else {
		// Once any literal has been read, a following tag name is an error.
		if (literalValues.size()>0) {
		    log.error("LansaLor: literal values must follow tag names in option '" + option +"."+optName+"' in property 'tagValue'");
		}
		int end = valueList.indexOf(',');
		if (end==-1) end = valueList.length();
		String value = valueList.substring(0,end).trim();
		boolean customTag = false;
		String valueU = value.toUpperCase();
		if (customTags!=null && valueU.endsWith(".CUSTOM")) {
		    customTag = true;
		    // 7 is the length of ".CUSTOM"; the suffix is removed from both the original and
		    // upper-case forms.
		    value  = value .substring(0, value .length() - 7);
		    valueU = valueU.substring(0, valueU.length() - 7);
		}
		int tagIndex = getFileTagIndex(valueU);
		// Allowed are item tags other than ALBUM_ARTIST_TAG, plus TITLE, ALBUM, GROUP, ALBUMARTIST
		// and DISCSUBTITLE, but never the option's own tag.
		if (tagIndex==-1 || ((tagIndex>=numItemTags) && tagIndex!=TITLE_TAG && tagIndex!=ALBUM_TAG && tagIndex!=GROUP_TAG && tagIndex!=ALBUMARTIST_TAG && tagIndex!=DISCSUBTITLE_TAG) || tagIndex==ALBUM_ARTIST_TAG || valueU.equals(optionU)) {
		    log.error("LansaLor: incorrect tag name '"+value+"' in option '"+option+'.'+optName+"' in property 'tagValue'");
		}
		for (int i=0; i<values.size(); i++) {
		    if (valueU.equals(values.get(i))) {
			log.error("LansaLor: duplicate tag name '"+value+"' in option '"+option+'.'+optName+"' in property 'tagValue'");
		    }
		}
		values.add(valueU);
		if (customTags!=null) customTags.add(customTag);
		// Past the last comma nothing remains, which ends the loop.
		valueList = (end<valueList.length())? valueList.substring(end+1).trim(): "";
	    }
	}
	if (values.size()==0 && literalValues.size()==0) {
	    log.error("LansaLor: empty tag list in option '"+option+'.'+optName+"' in property 'tagValue'");
	}
	return values;
    }

    private int[] toIntArray(ArrayList<Integer> intArrayList) {
	int[] intArray = new int[intArrayList.size()];
	for (int j=0; j<intArray.length; j++) intArray[j] = intArrayList.get(j);
	return intArray;
    }

    // Maps upper-case tag names to tag indexes
    private Map<String, Integer> fileTagMap;

    // Maps alias tag names to the tag names used internally
    private Map<String, String> aliasTagMap;

    /**
     * Tag index used for the folder entry of a content directory with no files.
     */
    private int NO_TAG;

    // Tag indexes below numItemTags are item tags
    private int numItemTags;

    private Map<IdentityString, CompleteAlbum> mergeAlbums; 
    private Map<CompleteAlbum, ArrayList<CompleteAlbum>> otherAlbumsSameTitle; 
    private Map<CompleteAlbum, Map<IdentityString, Group>> mergeAlbumGroups;
    private Map<CompleteAlbum, Map<AudioItem, Group>> mergeAlbumItemGroups;

    private int ALBUMARTIST_TAG;
    private int ALBUM_TAG;
    private int GROUP_TAG;
    private int DISCSUBTITLE_TAG;

    private int ALBUM_ARTIST_TAG;

    private int TITLE_TAG;

    private Log log;
    private int dirIndex;
    private FolderCharArrayList parentFolders;
    private FolderCharArrayList siblingFolders;
    private int contentDirIndex;
    private boolean isStoppingException;
    private Context context;

    private ArrayList<IdentityString> allFolders;
    private CacheItems[]allCacheItems;

    private int numContentDirs;
    private boolean[] contentDirValid;
    private int[] contentDirFolders;
    private Path contentDir;
    private URI contentDirURI;
    private Path[] cacheFiles;
    private RandomAccessFile[]cacheData;
    private boolean doScanFiles;	// Scan files even if the input cache file is valid

    private Set<String> cacheFileTags;
    private Path inCache;
    private Path outCache;
    private Path outCacheTemp;
    private CustomInputStream cacheInStr;
    private DataInputStream cacheIn;
    private boolean cacheInClosed;
    private DataOutputStream cacheOut;

    private String configDir;
    private String cacheVersion;
    private String validCachedFolder;
    private String moduleVersion;

	static private final EnumSet<FileVisitOption> visitOptions = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
}

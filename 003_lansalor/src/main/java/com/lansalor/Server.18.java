/*
 * Models the tags of a music library's items: cached audio-file entries with their format and
 * embedded-picture data, and items whose tag slots each hold one value or a list of values,
 * compared by identity. Tag indices below numItemTags live in each item's own array. Title, album,
 * group, album-artist and disc-subtitle indices are answered from the item title or the shared
 * updateTagsContext, which must hold the current album's values before those lookups. Rule
 * processing adds tag values to items, cloning custom values that later rules still change, then
 * fills custom values from source tags and logs conflicts. Items are also collected per artist
 * into ArtistItems for sorted listing.
 */
package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;

public class Server implements Component, PropertyCallback, PropertyListener {

   /**
    * Labels for a custom type used as an index, read as a bit mask: bit 0 is index, bit 1 is
    * display, bit 2 is sort, so type 5 gives "index/sort ". Each label ends in a space because it
    * is put directly before the word "value" in log messages, and type 0 adds nothing.
    */
   private final static String[] CUSTOM_TYPES = { "", "index ", "display ", "index/display ", "sort ", "index/sort ", "display/sort ", "index/display/sort " };
   /**
    * Tag-name indices; this one may be -1, which addItemArtists checks before using it.
    */
   private int ARTISTINDEX_TAG;
   private int ARTISTVALUE_TAG;
   private int ALBUMARTIST_TAG;
   private int ARTIST_TAG;
   /**
    * Indices that may be numItemTags or more are not stored in the item array and are resolved by
    * getTagValues and hasRuleTag instead.
    */
   private int TITLE_TAG;
   private int ALBUM_TAG;
   private int GROUP_TAG;
   private int TRACKNUMBER_TAG;
   private int DISCNUMBER_TAG;
   private int DISCSUBTITLE_TAG;

	private Log log;
	private HTTPContext http;

   /**
    * Tag names by tag index, used to name the tag in custom-value debug and warning messages.
    */
   private ArrayList<String> fileTagNames;
   /**
    * Length of every item's tags array; only indices below this value are stored per item.
    */
   private int numItemTags;
   /**
    * Raised by Item.setTags and lowered by Item.cloneTags; replaceTags leaves it unchanged.
    */
   private int cachedTagsMatch;

   /**
    * For each tag index, a rule id compared by addRuleTagValue: a value added by a rule below this
    * id is cloned so that later rules change a private copy.
    */
   private int[] customTagLastRule;
   /**
    * Album-level values shared by all items while their tags are resolved; reset it and set it per
    * album before calling getTagValues or hasRuleTag on virtual tags.
    */
   private UpdateTagsContext updateTagsContext;

   // Abstract class used to manage cached state for items
   private abstract class CachedItem {
      
      /**
       * Path of the file relative to its library root, used in log messages and picture URIs.
       */
      protected String relativePath;
      protected long lastModified;
      protected long fileLength;
      
      public CachedItem(String relativePath) {
         this.relativePath = relativePath;
      }
      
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
      
      /**
       * Returns a boolean result for the given modification time; the meaning of the result is
       * defined by each subclass.
       */
      public abstract boolean readData(long lastModified) throws IOException;
      public abstract void writeData(DataOutputStream dos) throws IOException;
   }

   // Items for one artist value, sortable by the artist value
   private class ArtistItems implements Comparable<ArtistItems> {
      private IdentityString artistValue;
      private ItemList items;
      
      public ArtistItems(IdentityString artistValue) {
         items = new ItemList();
         this.artistValue = artistValue;
      }
      
      /**
       * The numericSort flag of the enclosing server chooses a numeric or an alphabetic comparison
       * of the artist values; a null argument is rejected explicitly rather than through a failed
       * dereference.
       */
      public int compareTo(ArtistItems anotherArtistValue) {
         
         if (anotherArtistValue == null) {
            throw new NullPointerException("can't compare null");
         } 
         return numericSort ? artistValue.compareNumeric(anotherArtistValue.artistValue) : 
            artistValue.compareAlpha(anotherArtistValue.artistValue);
      }
      
      /**
       * Takes an ArtistItems parameter, so it is a separate overload and not Object.equals.
       */
      public boolean equals(ArtistItems a) {
         return artistValue.equals(a.artistValue);
      }
      
      public IdentityString getArtistValue() {
         return artistValue;
      }
      
      public ItemList getItems() {
         return items;
      }
      
      public int getKey() {
         return artistValue.getKey();
      }
   }
 
   // Album information for all item types
   private interface ItemAlbum {
      
      // Get first value for the specified tag
      public IdentityString getFirstTagValue(int tagNameIndex);
      
      /**
       * Both copy methods add values into a list that drops identical instances.
       */
      public void copyValuesFirstTag(int tagNameIndex, IdentityStringListNoDup valueList, int constraintIdIndex);
      public void copyValuesNoDup(int tagNameIndex, IdentityStringListNoDup valueList, int constraintIdIndex);
      public String getTitle();
   }
   
   // Interface for cacheable data associated with items in the library
   private interface CacheItem extends ContainedItem {
      // Return location of cached data for the item
      public int getCacheLocation();
      
      // Create an alias for this item
      public ContainedItem createAlias(String aliasExpression);
   }

   // Interface used to access cached picture information for audio and image items
   private interface PictureInfo {
      // Return mime-type for picture
      public String getMimeType();
      
      // Picture dimensions
      public int getWidth();
      public int getHeight();

      // Prefix for picture access URIs
      public void setURIPrefix(String prefix);
      
      // Access URI for the picture media data
      public String getPictureURI();
      
      // Picture cache data read and write methods
      public void readDataCache(DataInputStream dis) throws IOException;
      public boolean readData(long lastModified) throws IOException;
      public void writeData(DataOutputStream dos) throws IOException;
      
      public String getDLNAProfile();
   }
   
   // Interface used to manage identity strings
   private interface IdentityString {
      // Get encoded bytes for the value
      public byte[] getBytes();
      // Get key for the string
      public int getKey();
      public boolean equalsValue(IdentityString aValue);
      // Compare encoded bytes with string
      public boolean compareEqual(byte[] compareBytes);
      // Compare alpha of string with another string
      public int compareAlpha(IdentityString anotherValue);
      // Compare numerics of string to another string
      public int compareNumeric(IdentityString anotherValue);
      // Get collation value for string top level comparison
      public int getCollation();
   }
  
   // Implements a cached item for an audio entry
   private class CachedAudioItem extends CachedItem implements AudioItemData {
      
      /**
       * Format and picture details read from or written to the cache; pictureLength 0 means no
       * picture, and a negative length selects the unsync picture URI form.
       */
      private int sampleRate;
      private int channels;
      private int bitsPerSample;
      private int bitRate;
      private long duration;
      private int timescale;
      private MIMEType audioMimeType;
      private String pictureMimeType = "";
      private int pictureLength;
      private long pictureOffset;
      private int pictureWidth;
      private int pictureHeight;
      
      // Saved file tags list
      private ArrayList<String> fileTags = new ArrayList<String>();
      
      // Audio item for this cache entry
      private AudioItem audioItem;
      
      /**
       * A flag kept per cached entry; only its declaration is shown here.
       */
      private boolean warning;
      
      public CachedAudioItem(String relativePath) {
         super(relativePath);
      }
      
      // Return bit-packed values: top 16 bits are offset of format in the title (0 = none),
      // and bottom 16 bits is disc number (-1 = none).
      private int parseAlbumTitle(IdentityString albumValue) {
         // Starts from "no disc" (-1) and offset 0; these stay unchanged unless a valid bracketed
         // disc suffix is found. The album text must be non-empty, because its last character is
         // read first.
         int discNumber = -1;
         int positionValue = 0;
         String album = albumValue.toString();
         // Only a title ending in ']' or ')' is examined, and the opening bracket searched for
         // matches the closing one.
         char lastChar = album.charAt(album.length() - 1);
         int openParen = 0;
         if (lastChar == ']') {
            openParen = '[';
         } else if (lastChar == ')') {
            openParen = '(';
         }
         if (openParen != 0) {
            int position = album.lastIndexOf(openParen);
            // A bracket at index 0 is rejected, so the whole title can never be a disc suffix.
            if (position > 0) {
               // Example: "Greatest Hits (Disc 2)" has '(' at 14, so the text inside is "disc 2",
               // which trims to "2" and parses as disc 2.
               String discText = album.substring(position + 1, album.length() - 1).trim().toLowerCase();
               if (discText.startsWith("disc")) {
                  discText = discText.substring(4).trim();
                  if (!"".equals(discText)) {
                     int dnumber = 0;
                     try {
                        // A value that cannot be parsed leaves dnumber at 0, and the check below
                        // then rejects it, as it does zero and negative disc numbers.
                        dnumber = Integer.parseInt(discText);
                     } catch (NumberFormatException e) {
                     }
                     if (dnumber > 0) {
                        positionValue = position;
                        discNumber = dnumber;
                     }
                  }
               }
            }
         }
         // For the example above this gives (14 << 16) | 2 = 917506; with no disc the low half is
         // 0xffff, the 16-bit form of -1, and the high half is 0.
         return (positionValue << 16) | (discNumber & 0xffff);
      }
      
      public CachedAudioItem createTestCopy() {
         // The copy gets its own AudioItem with the same folder index and cache location, but that
         // item starts without tags.
         CachedAudioItem cachedAudioItem = new CachedAudioItem(this.relativePath);
         AudioItem audioItem = new AudioItem(this.audioItem.getFolderIndex());
         audioItem.setCacheLocation(this.audioItem.getCacheLocation());
         cachedAudioItem.setAudioItem(audioItem);
         cachedAudioItem.lastModified = this.lastModified;
         cachedAudioItem.fileLength = this.fileLength;
         cachedAudioItem.sampleRate = this.sampleRate;
         cachedAudioItem.channels = this.channels;
         cachedAudioItem.bitsPerSample = this.bitsPerSample;
         cachedAudioItem.bitRate = this.bitRate;
         cachedAudioItem.duration = this.duration;
         cachedAudioItem.timescale = this.timescale;
         cachedAudioItem.audioMimeType = this.audioMimeType;
         cachedAudioItem.pictureMimeType = this.pictureMimeType;
         cachedAudioItem.pictureLength = this.pictureLength;
         cachedAudioItem.pictureOffset = this.pictureOffset;
         cachedAudioItem.pictureWidth = this.pictureWidth;
         cachedAudioItem.pictureHeight = this.pictureHeight;
         // A fresh list, so updateTestCopy can rewrite the copy's tags without touching this
         // entry's list.
         cachedAudioItem.fileTags = new ArrayList<String>(this.fileTags);
         return cachedAudioItem;
      }
      
      public void updateTestCopy(int testIndex) {
         // With no slash, lastSlash is -1 and the prefix goes at the start: "a.flac" with
         // testIndex 3 becomes "test3a.flac", and "music/a.flac" becomes "music/test3a.flac".
         int lastSlash = this.relativePath.lastIndexOf('/');
         this.relativePath = this.relativePath.substring(0, lastSlash + 1) + "test" + testIndex + this.relativePath.substring(lastSlash + 1);
         // Add test index prefix to file tag values other than track number, disc number and date
         for (int i = 0; i < this.fileTags.size(); i++) {
            String fileTag = this.fileTags.get(i);
            // Tags are stored as NAME=value; an entry without '=' is only logged and left as it
            // is.
            int separator = fileTag.indexOf('=');
            if (separator == -1) {
               log.warning("Warning: incorrect tag format in file " + this.relativePath);
            } else {
               String fileTagName = fileTag.substring(0, separator + 1);
               String fileTagValue = fileTag.substring(separator + 1);
               // The name includes the '=' and is compared ignoring case, so "tracknumber=5" is
               // also left unchanged, while "ARTIST=Foo" becomes "ARTIST=test3 Foo".
               if (!"TRACKNUMBER=".equalsIgnoreCase(fileTagName) && !"DISCNUMBER=".equalsIgnoreCase(fileTagName) && 
                        !"DATE=".equalsIgnoreCase(fileTagName)) {
                  fileTagValue = "test" + testIndex + " " + fileTagValue;
               }
               fileTags.set(i, fileTagName + fileTagValue);
            }
         }
      }
      
      public PictureInfo getAlbumArtInfo() {
         return audioItem.getAlbumArtInfo();
      }
      
      public PictureInfo getPictureInfo() {
         // A zero pictureLength returns null, meaning the file has no embedded picture.
         if (this.pictureLength != 0) {
            String extension = "";
            if ("image/jpeg".equals(this.pictureMimeType)) {
               extension = ".jpg";
            } else if ("image/png".equals(this.pictureMimeType)) {
               extension = ".png";
            } else if ("image/gif".equals(this.pictureMimeType)) {
               extension = ".gif";
            } else {
               // Other types keep their MIME type in the URI, e.g. "image/bmp" gives "-image,bmp";
               // a type without '/' gives no extension.
               int slash = this.pictureMimeType.indexOf('/');
               if (slash != -1) {
                  // Add mimetype information to the picture URI
                  extension = "-" + this.pictureMimeType.substring(0, slash) + "," + this.pictureMimeType.substring(slash + 1);
               }
            }
            StringBuilder uri = new StringBuilder(HTTPContext.urlEncodePath(this.relativePath, '*'));
            // A negative length selects the unsync form and is negated for the URI; e.g. offset
            // 1024 and length 5000 of a JPEG give ".../$!picture-1024-5000.jpg".
            if (this.pictureLength < 0) {
               append(uri, "/$!picture-unsync-", Long.toString(this.pictureOffset), "-", Integer.toString(-this.pictureLength), extension);
            } else {
               append(uri, "/$!picture-", Long.toString(this.pictureOffset), "-", Integer.toString(this.pictureLength), extension);
            }
            return new PictureItemInfo(uri.toString(), this.pictureMimeType, this.pictureWidth, this.pictureHeight);
         }
         return null;
      }
   }
   
   // Album-level tag values used when resolving tags for an item
   private final static class UpdateTagsContext {
      private int discNumber;
      private IdentityString albumTitle;
      private IdentityString groupTitle;
      private IdentityString albumArtist;
      private IdentityString discSubtitle;
      
      /**
       * Disc number 0 counts as "no disc number" in hasRuleTag, so reset leaves every album-level
       * value absent.
       */
      public void reset() {
         this.discNumber = 0;
         this.albumTitle = null;
         this.groupTitle = null;
         this.albumArtist = null;
         this.discSubtitle = null;
      }
      
      public void setDiscNumber(int discNumber) {
         this.discNumber = discNumber;
      }
      
      public void setAlbumTitle(IdentityString albumTitle) {
         this.albumTitle = albumTitle;
      }
      
      public void setGroupTitle(IdentityString groupTitle) {
         this.groupTitle = groupTitle;
      }
      
      public void setAlbumArtist(IdentityString albumArtist) {
         this.albumArtist = albumArtist;
      }
      
      public void setDiscSubtitle(IdentityString discSubtitle) {
         this.discSubtitle = discSubtitle;
      }
      
      public int getDiscNumber() {
         return this.discNumber;
      }
      
      public IdentityString getAlbumTitle() {
         return this.albumTitle;
      }
      
      public IdentityString getGroupTitle() {
         return this.groupTitle;
      }
      
      public IdentityString getAlbumArtist() {
         return this.albumArtist;
      }
      
      public IdentityString getDiscSubtitle() {
         return this.discSubtitle;
      }
   }
   
   // Class to store List<IdentityString>
   private class IdentityStringList extends ArrayList<IdentityString> {
      public IdentityStringList() {
         super();
      }
      
      public IdentityStringList(Collection<? extends IdentityString> collection) {
         super(collection);
      }
      
      public IdentityStringList(int initialCapacity) {
         super(initialCapacity);
      }
   }
   
   // Class to store List<IdentityString>
   private class IdentityStringListNoDup extends ArrayList<IdentityString> {
      
      // Add identity string omitting duplicates based on identity string
      public boolean addNoDup(IdentityString value) {
         for (int i = 0; i < size(); i++) {
            if (get(i) == value) {
               return false;
            }
         }
         return add(value);
      }
   }
   
   // Map of tag options
   private class TagOptionMap extends LinkedHashMap<String, String> {
   }
   
   // Abstract class for base item types: Group and AudioItem
   private abstract class Item implements CacheItem, ItemAlbum {

      /**
       * Each slot of tags is null, a single IdentityString, or an IdentityStringList of two or
       * more values.
       */
      protected IdentityString title;
      protected Object[] tags;
      /**
       * Stays -1 until setKey is called; getKey then logs an internal error but still returns -1.
       */
      private int key = -1;
      
      public Item() {
         this.tags = new Object[numItemTags];
      }
      
      /**
       * The new item shares the source's tags array itself; call cloneTags before changing the
       * tags of either item on their own.
       */
      protected Item(Item item) {
         this.title = item.title;
         this.tags = item.tags;
      }

      public String getTitle() {
         return title.toString();
      }
      
      public int getKey() {
         if (key < 0) {
            log.error("LansaLor internal error: key not found for item " + this.title);
         }
         return key;
      }
      
      public void setKey(int key) {
         this.key = key;
      }

      public IdentityString getIdentityTitle() {
         return title;
      }
      
      public void setIdentityTitle(IdentityString identityTitle) {
         this.title = identityTitle;
      }
      
      public Object[] getTags() {
         return tags;
      }
      
      public void setTags(Object[] tags) {
         this.tags = tags;
         cachedTagsMatch++;
      }
      
      public void replaceTags(Object[] tags) {
         this.tags = tags;
      }
      
      public String getAlbumSearchValue() {
         CompleteAlbum completeAlbum = getCompleteAlbum();
         // Null when the item has no complete album.
         return completeAlbum != null ? completeAlbum.getTitle() : null;
      }
      
      public IdentityString getAlbumTitle() {
         CompleteAlbum completeAlbum = getCompleteAlbum();
         return completeAlbum != null ? completeAlbum.getIdentityTitle() : null;
      }
      
      public IdentityString getGroupTitle() {
         Group group = getGroup();
         return group != null ? group.getIdentityTitle() : null;
      }

      /**
       * The base version returns null, so getGroupTitle gives null unless a subclass returns a
       * group.
       */
      public Group getGroup() {
         return null;
      }
      
      // Copy the tags into a new array of their own
      public void cloneTags() {
         Object[] oldTags = this.tags;
         // Values are re-added through addTag, so lists are rebuilt as new IdentityStringList
         // objects and repeated values are dropped, while the IdentityString values themselves
         // stay shared.
         this.tags = new Object[numItemTags];
         for (int i = 0; i < numItemTags; i++) {
            Object value = oldTags[i];
            if (value != null) {
               if (value instanceof IdentityString) {
                  this.addTag(i, (IdentityString) value);
               } else {
                  for (int j = 0; j < ((IdentityStringList) value).size(); j++) {
                     this.addTag(i, ((IdentityStringList) value).get(j));
                  }
               }
            }
         }
         cachedTagsMatch--;
      }
      
      // Track a tag value for the item
      public void addTag(int tagNameIndex, IdentityString value) {
         // Example: adding A to an empty slot stores A; adding A again leaves it; adding B makes
         // the list [A, B]; adding A once more leaves [A, B].
         Object currentValue = tags[tagNameIndex];
         if (currentValue == null) {
            tags[tagNameIndex] = value;
         } else if (currentValue instanceof IdentityString) {
            // Skip a duplicate value
            if (value != (IdentityString) currentValue) {
               IdentityStringList values = new IdentityStringList();
               values.add((IdentityString) currentValue);
               values.add(value);
               tags[tagNameIndex] = values;
            }
         } else {
            // Skip a duplicate value
            if (!((IdentityStringList) currentValue).contains(value)) {
               ((IdentityStringList) currentValue).add(value);
            }
         }
      }
      
      public void addCustomValue(IdentityStringCustom customValue, Object sourceValues, 
               int sourceValuesIndex, int customTypeSource, CachedAudioItem cachedAudioItem, 
               int tagCustomId) {
         // Takes the source value at the same position as this custom value; a single source value
         // matches only position 0, and an out-of-range position adds nothing.
         IdentityString sourceValue = null;
         if (sourceValues instanceof IdentityString) {
            if (sourceValuesIndex == 0) {
               sourceValue = (IdentityString) sourceValues;
            }
         } else {
            if (sourceValuesIndex < ((IdentityStringList) sourceValues).size()) {
               sourceValue = ((IdentityStringList) sourceValues).get(sourceValuesIndex);
            }
         }
         if (sourceValue != null) {
            IdentityString currentValue = customValue.getCustomValue();
            int customTypeCurrent = customValue.getCustomType();
            if (sourceValue instanceof IdentityStringCustom) {
               // A custom source is replaced by its underlying value, so the comparison and any
               // stored value use the plain value.
               sourceValue = ((IdentityStringCustom) sourceValue).getValue();
            }
            // Nothing happens if both the value instance and the custom type already match.
            if (sourceValue != currentValue || customTypeSource != customTypeCurrent) {
               // The first differing source fixes the final value and its type; any later
               // differing source is a conflict.
               if (!customValue.isFinalValue()) {
                  if (log.isDebug()) {
                     log.debug("updating " + fileTagNames.get(tagCustomId) + " tag '" + customValue + 
                              "'; current " + CUSTOM_TYPES[customTypeCurrent] + "value is " + (currentValue != null ? "'" + currentValue + "'" : "null") +
                              "; new " + CUSTOM_TYPES[customTypeSource] + "value is '" + sourceValue + "'");
                  }
                  if (customTypeSource != customTypeCurrent) {
                     customValue.setCustomType(customTypeSource);
                  }
                  customValue.setFinalValue(sourceValue);
               } else if (!customValue.isValueConflict()) {
                  log.warning("Warning: custom value conflict for " + fileTagNames.get(tagCustomId) +
                           " tag '" + customValue + "' in file " + cachedAudioItem.getRelativePath());
                  log.warning(" current " + CUSTOM_TYPES[customTypeCurrent] + "value is " + (currentValue != null ? "'" + currentValue + "'" : "null") +
                           "; new " + CUSTOM_TYPES[customTypeSource] + "value is '" + sourceValue + "'");
                  customValue.setValueConflict();
               }
            }
         }
      }
      
      // Get a tag value (this will be an IdentityString or an IdentityStringList)
      public Object getTagValues(int tagNameIndex) {
         // Stored tags are returned as they are, so the result may be a single value or a list;
         // callers must handle both.
         if (tagNameIndex < numItemTags) {
            return tags[tagNameIndex];
         }
         if (tagNameIndex == TITLE_TAG) {
            return title;
         } else if (tagNameIndex == ALBUM_TAG) {
            return updateTagsContext.getAlbumTitle();
         } else if (tagNameIndex == GROUP_TAG) {
            return updateTagsContext.getGroupTitle();
         } else if (tagNameIndex == ALBUMARTIST_TAG) {
            return updateTagsContext.getAlbumArtist();
         } else if (tagNameIndex == DISCSUBTITLE_TAG) {
            return updateTagsContext.getDiscSubtitle();
         } else {
            return null;
         }
      }
      
      public void addItemArtists(Map<IdentityString, ArtistItems> itemArtists) {
         // Artists come from the first non-null of ARTIST_TAG, ARTISTINDEX_TAG (only when it is
         // not -1) and ARTISTVALUE_TAG.
         Object artists = tags[ARTIST_TAG];
         if (artists == null && ARTISTINDEX_TAG != -1) {
            artists = tags[ARTISTINDEX_TAG];
         }
         if (artists == null) {
            artists = tags[ARTISTVALUE_TAG];
         }
         IdentityString albumArtist = getAlbumArtist();
         // Custom values are grouped by their index value, so items with different display text
         // but the same index share one artist entry.
         if (albumArtist instanceof IdentityStringCustom) {
            albumArtist = ((IdentityStringCustom) albumArtist).getIndexValue();
         }
         // When no artist tag is set, the album artist is not added either.
         if (artists != null) {
            if (artists instanceof IdentityString) {
               IdentityString artistValue;
               if (artists instanceof IdentityStringCustom) {
                  artistValue = ((IdentityStringCustom) artists).getIndexValue();
               } else {
                  artistValue = (IdentityString) artists;
               }
               addItemArtist(artistValue, itemArtists);
               // The album artist is added only when it is a different instance from the single
               // artist.
               if (albumArtist != null && albumArtist != artistValue) {
                  addItemArtist(albumArtist, itemArtists);
               }
            } else {
               IdentityStringList artistValues = (IdentityStringList) artists;
               for (int i = 0; i < artistValues.size(); i++) {
                  IdentityString artistValue = artistValues.get(i);
                  if (artistValue instanceof IdentityStringCustom) {
                     artistValue = ((IdentityStringCustom) artistValue).getIndexValue();
                  }
                  addItemArtist(artistValue, itemArtists);
                  // An album artist equal to one of the listed artists is cleared, so it is not
                  // added twice; with artists [A, B], album artist B adds the item under A and B,
                  // and album artist C adds it under A, B and C.
                  if (artistValue == albumArtist) {
                     albumArtist = null;
                  }
               }
               if (albumArtist != null) {
                  addItemArtist(albumArtist, itemArtists);
               }
            }
         }
      }
      
      private void addItemArtist(IdentityString artistValue, Map<IdentityString, ArtistItems> itemArtists) {
         // An ArtistItems entry is created the first time an artist instance is seen; later items
         // are appended to its list.
         ArtistItems artistItems = itemArtists.get(artistValue);
         if (artistItems == null) {
            artistItems = new ArtistItems(artistValue);
            itemArtists.put(artistValue, artistItems);
         }
         artistItems.getItems().add(this);
      }
      
      public void updateTagValueCustom(int tagCustomId, int[] tagCopyId, int customTypeSource, CachedAudioItem cachedAudioItem) {
         // The custom tag must hold an IdentityStringCustom or a list whose members are all
         // IdentityStringCustom, because both are cast without checks.
         Object tagValue = getTagValues(tagCustomId);
         if (tagValue != null) {
            for (int i = 0; i < tagCopyId.length; i++) {
               Object sourceValues = getTagValues(tagCopyId[i]);
               if (sourceValues != null) {
                  if (tagValue instanceof IdentityStringCustom) {
                     addCustomValue((IdentityStringCustom) tagValue, sourceValues, 0, customTypeSource, cachedAudioItem, tagCustomId);
                  } else {
                     // Each custom value at position j is paired with the source value at position
                     // j.
                     for (int j = 0; j < ((IdentityStringList) tagValue).size(); j++) {
                        addCustomValue((IdentityStringCustom) ((IdentityStringList) tagValue).get(j), sourceValues, j, customTypeSource, cachedAudioItem, tagCustomId);
                     }
                  }
                  // Only the first source tag in tagCopyId that has values is used; later source
                  // tags in the list are ignored.
                  break;
               }
            }
         }
      }

      public void addRuleTags(int tagNameIndex, Object tagValues, CachedAudioItem cachedAudioItem, int ruleId, boolean testCache) {
         if (tagValues instanceof IdentityString) {
            // In test-cache mode the values go into this item; otherwise each value is passed to
            // the cached audio entry's addRuleTag.
            if (testCache) {
               addRuleTagValue(tagNameIndex, (IdentityString) tagValues, ruleId);
            } else {
               cachedAudioItem.addRuleTag(tagNameIndex, (IdentityString) tagValues);
            }
         } else {
            IdentityStringList tagValueList = (IdentityStringList) tagValues;
            if (testCache) {
               for (int i = 0; i < tagValueList.size(); i++) {
                  addRuleTagValue(tagNameIndex, tagValueList.get(i), ruleId);
               }
            } else {
               for (int i = 0; i < tagValueList.size(); i++) {
                  cachedAudioItem.addRuleTag(tagNameIndex, tagValueList.get(i));
               }
            }
         }
      }

      private void addRuleTagValue(int tagNameIndex, IdentityString tagValue, int ruleId) {
         // Clone custom values if they have additional rules
         if (customTagLastRule[tagNameIndex] <= ruleId) {
            addTag(tagNameIndex, tagValue);
         } else if (tagValue instanceof IdentityStringCustom) {
            addTag(tagNameIndex, ((IdentityStringCustom) tagValue).createClone());
         } else {
            addTag(tagNameIndex, new IdentityStringCustom(tagValue));
         }
      }
      
      public void removeTag(int tagNameIndex) {
         tags[tagNameIndex] = null;
      }

      /**
       * Matches by identity; for custom values the index value is compared, not the custom value
       * itself.
       */
      public boolean hasIndexTag(int tagNameIndex, IdentityString searchId) {
         Object tagValue = tags[tagNameIndex];
         if (tagValue == null) {
            return false;
         }
         if (tagValue instanceof IdentityStringCustom) {
            return searchId == ((IdentityStringCustom) tagValue).getIndexValue();
         }
         if (tagValue instanceof IdentityString) {
            return searchId == (IdentityString) tagValue;
         }
         for (int i = 0; i < ((IdentityStringList) tagValue).size(); i++) {
            IdentityString tagId = ((IdentityStringList) tagValue).get(i);
            if (tagId instanceof IdentityStringCustom) {
               tagId = ((IdentityStringCustom)tagId).getIndexValue();
            }
            if (tagId == searchId) {
               return true;
            }
         }
         return false;
      }
      
      public boolean hasTag(int tagNameIndex) {
         return tags[tagNameIndex] != null;
      }
      
      /**
       * Unlike hasTag, this also answers for tags that are not stored in the array: title from the
       * item, track number from getTrackNumber being non-zero, and the album-level tags from
       * updateTagsContext.
       */
      public boolean hasRuleTag(int tagNameIndex) {
         if (tagNameIndex < numItemTags) {
            return tags[tagNameIndex] != null;
         }
         if (tagNameIndex == TITLE_TAG) {
            return title != null;
         } else if (tagNameIndex == ALBUM_TAG) {
            return updateTagsContext.getAlbumTitle() != null;
         } else if (tagNameIndex == GROUP_TAG) {
            return updateTagsContext.getGroupTitle() != null;
         } else if (tagNameIndex == ALBUMARTIST_TAG) {
            return updateTagsContext.getAlbumArtist() != null;
         } else if (tagNameIndex == DISCSUBTITLE_TAG) {
            return updateTagsContext.getDiscSubtitle() != null;
         } else if (tagNameIndex == TRACKNUMBER_TAG) {
            return getTrackNumber() != 0;
         } else if (tagNameIndex == DISCNUMBER_TAG) {
            return updateTagsContext.getDiscNumber() != 0;
         } else {
            return false;
         }
      }
      
      /**
       * Compares by instance and by list order, so [A, B] and [B, A] differ, and a single value
       * never equals a list; compareTags must have at least numItemTags entries.
       */
      public boolean tagsEquals(Object[] compareTags) {
         for (int i = 0; i < numItemTags; i++) {
            Object tagValue = this.tags[i];
            Object compareTagValue = compareTags[i];
            if (tagValue == null) {
               if (compareTagValue != null) {
                  return false;
               }
            } else {
               if (tagValue instanceof IdentityString) {
                  if (tagValue != compareTagValue) {
                     return false;
                  }
               } else {
                  IdentityStringList tagValueList = (IdentityStringList) tagValue;
                  if (!(compareTagValue instanceof IdentityStringList)) {
                     return false;
                  }
                  IdentityStringList compareValueList = ((IdentityStringList) compareTagValue);
                  if (tagValueList.size() != compareValueList.size()) {
                     return false;
                  }
                  for (int j = 0; j < tagValueList.size(); j++) {
                     if (tagValueList.get(j) != compareValueList.get(j)) {
                        return false;
                     }
                  }
               }
            }
         }
         return true;
      }
      
      /**
       * Merges this item's tags into the group through addTag, so values the group already holds
       * are not added again.
       */
      public void copyTags(Group group) {
         for (int i = 0; i < numItemTags; i++) {
            Object tagValue = this.tags[i];
            if (tagValue != null) {
               if (tagValue instanceof IdentityString) {
                  group.addTag(i, (IdentityString) tagValue);
               } else {
                  IdentityStringList tagValuesList = (IdentityStringList) tagValue;
                  for (int j = 0; j < tagValuesList.size(); j++) {
                     group.addTag(i, tagValuesList.get(j));
                  }
               }
            }
         }
      }
   }

}

package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.lib.HTTPContext;

public class Server implements Component, PropertyCallback
{
   private	Log				log;
   private	HTTPContext		http;

   /**
    * This is the common state for a file in the cache: its path, modification time and length.
    * Subclasses define how their data is read from and written to the main database.
    */
   private abstract class CachedItem
   {
      protected	String			relativePath;
      protected	long			lastModified;
      protected	long			fileLength;

      public CachedItem(String relativePath)
      {
         this.relativePath = relativePath;
      }

      /**
       * Get the relative path of the item.
       */
      public String getRelativePath() {
         return relativePath;
      }
   
      /**
       * Get the last modification time of the item.
       */
      public long getLastModified() {
         return lastModified;
      }
   
      /**
       * Set the last modification time of the item.
       */
      public void setLastModified(long lastModified) {
         this.lastModified = lastModified;
      }
   
      /**
       * Get the file length of the item.
       */
      public long getFileLength() {
         return fileLength;
      }
   
      /**
       * Set the file length of the item.
       */
      public void setFileLength(long fileLength) {
         this.fileLength = fileLength;
      }
   
      /**
       * Set the cache location of the item.
       */
      public abstract void setCacheLocation(int cacheLocation);
      
      /**
       * Read item cached data from the main database.
       */
      public abstract boolean readData(long baseOffset) throws IOException;
   
      /**
       * Write item cached data to the main database.
       */
      public abstract void writeData(DataOutputStream mainDBWriter) throws IOException;
   }

   private interface PictureInfo
   {
      /**
       * Get the MIME type of the picture
       */
      public String getMimeType();
   
      /**
       * Get the width of the picture
       */
      public int getWidth();
   
      /**
       * Get the height of the picture
       */
      public int getHeight();
   
      /**
       * Set the URI prefix of the picture
       * @param prefix The URI prefix of the picture
       */
      public void setURIPrefix(String prefix);
   
      /**
       * Get the URI of the picture
       */
      public String getPictureURI();
   
      /**
       * Read cached data of the PictureInfo from the cache database.
       * @throws IOException
       */
      public void readDataCache(DataInputStream cacheReader) throws IOException;
   
      /**
       * Read PictureInfo data cache from the main database.
       * @param baseOffset The offset of the PictureInfo data cache in the database.
       */
      public boolean readData(long baseOffset) throws IOException;
   
      /**
       * Write PictureInfo data cache to the main database.
       * @throws IOException
       */
      public void writeData(DataOutputStream mainDBWriter) throws IOException;

      /**
       * Get the DLNA profile of the image.
       */
      public String getDLNAProfile();
   }

   private interface IdentityString
   {
      /**
       * Get the sequence of bytes representing the raw string value.
       */
      public byte[] getBytes();
   
      /**
       * Check if two identity strings are equal.
       * @param cmpValue The string value to compare with.
       * @return <code>true</code>if this {@code IdentityString} and that
       * {@code IdentityString} refer to the same string.
       */
      public boolean equalsValue(IdentityString cmpValue);
   
      /**
       * Compare an identity string with a sequence of bytes.
       * @param cmpValue The sequence of bytes to compare with.
       * @return <code>true</code>if this {@code IdentityString} and the
       * sequence of bytes refer to the same string.
       */
      public boolean compareEqual(byte[] cmpValue);
   
      /**
       * Compare two identity strings for ordering.
       * @param cmpString The string to compare with.
       * @return A negative integer, zero, or a positive integer as this string 
       * is less than, equal to, or greater than the specified string.
       */
      public int compareAlpha(IdentityString cmpString);

      /**
       * Compare two identity strings for numeric ordering.
       * @param cmpString The string to compare with.
       * @return A negative integer, zero, or a positive integer as this string 
       * is less than, equal to, or greater than the specified string.
       */
      public int compareNumeric(IdentityString cmpString);

      /**
       * Get the collation of the string.
       */
      public int getCollation();
   }

   private class CachedAudioItem extends CachedItem implements AudioItemData
   {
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
      private ArrayList<String> fileTags = new ArrayList<String>();
      private AudioItem audioItem;
      private boolean warning;

      public CachedAudioItem(String relativePath)
      {
         super(relativePath);
      }

      /**
       * Parse an album title to determine the disc number.
       * @param identityString The raw album title.
       * @return The disc number encoded in the 16 least significant bits and the 
       * offset of the matched disc number pattern in the 16 most significant 
       * bits.
       */
      private int parseAlbumTitle(IdentityString identityString)
      {
         int discNumber = -1;
         int discNumberOffset = 0;
         String album = identityString.toString();
         int endIndex = album.length() - 1;
         // An empty title makes endIndex -1, and charAt then throws
         // StringIndexOutOfBoundsException.
         char lastChar = album.charAt(endIndex);
         // Only a closing ']' or ')' at the very end of the title starts a disc match. Any other
         // last character leaves bracket as 0.
         char bracket = (lastChar == ']') ? '[' : (lastChar == ')') ? '(' : 0;
         if (bracket != 0)
         {
            int startIndex = album.lastIndexOf(bracket);
            // A bracket at position 0 is not taken as a disc suffix, so a matched offset is always
            // at least 1.
            if (startIndex > 0)
            {
               // This is the text between the brackets, trimmed and lowercased, so "[ DISC 3 ]"
               // and "(disc 3)" both match.
               String cmpValue = album.substring(startIndex + 1, endIndex).trim().toLowerCase();
               if (cmpValue.startsWith("disc"))
               {
                  // This takes whatever follows "disc". Both "disc 2" and "disc2" give "2", while
                  // "discs" gives "s" and is rejected below.
                  String discStr = cmpValue.substring(4).trim();
                  if (!"".equals(discStr)) {
                     int discInt = 0;
                     try {
                        // Text that is not numeric leaves discInt at 0.
                        discInt = new Integer(discStr).intValue();
                     }
                     catch (NumberFormatException e) {}

                     // Zero and negative disc numbers are ignored, so discNumber stays -1.
                     if (discInt > 0)
                     {
                        discNumber = discInt;
                        discNumberOffset = startIndex;
                     }
                  }
               }
            }
         }
         // The offset of the bracket is packed in the high 16 bits and the disc number in the low
         // 16. For example, "Album (Disc 2)" gives offset 6 and disc 2, so the result is (6 << 16)
         // | 2 = 393218. With no match, -1 masks to 0xFFFF and the offset is 0, so the result is
         // 65535.
         return (discNumberOffset << 16) | (discNumber & 0xFFFF);
      }

      /**
       * Create a copy of the item for testing.
       */
      public CachedAudioItem createTestCopy()
      {
         CachedAudioItem testItem = new CachedAudioItem(relativePath);
         // The copy gets its own AudioItem with the same folder index and cache location, so it
         // does not share the original's AudioItem object.
         AudioItem audioItem = new AudioItem(this.audioItem.getFolderIndex());
         audioItem.setCacheLocation(this.audioItem.getCacheLocation());
         testItem.setAudioItem(audioItem);
         testItem.setLastModified(lastModified);
         testItem.setFileLength(fileLength);

         testItem.sampleRate = sampleRate;
         testItem.channels = channels;
         testItem.bitsPerSample = bitsPerSample;
         testItem.bitRate = bitRate;
         testItem.duration = duration;
         testItem.timescale = timescale;
         testItem.audioMimeType = audioMimeType;
         testItem.pictureMimeType = pictureMimeType;
         testItem.pictureLength = pictureLength;
         testItem.pictureOffset = pictureOffset;
         testItem.pictureWidth = pictureWidth;
         testItem.pictureHeight = pictureHeight;
         // The tags go into a new list so that updateTestCopy can rewrite them without changing
         // the original item's list.
         testItem.fileTags = new ArrayList<String>(fileTags);

         return testItem;
      }

      /**
       * Update the copy of an item for testing by changing some values.
       * @param testNumber
       */
      public void updateTestCopy(int testNumber)
      {
         int index = relativePath.lastIndexOf('/');
         String fileName = relativePath.substring(index + 1);
         // The "test" prefix goes on the file name only. For example, "music/a.flac" with test 3
         // becomes "music/test3a.flac". With no '/', index is -1 and the whole path is prefixed.
         relativePath = relativePath.substring(0, index + 1) + "test" + Integer.toString(testNumber) + fileName;
         for (int i = 0; i < fileTags.size(); i++)
         {
            String tag = (String)fileTags.get(i);
            int equalPos = tag.indexOf('=');
            if (equalPos == -1)
            {
               // The warning reports the path after it has been renamed. The tag itself is left as
               // it is.
               log.warning("Warning: incorrect tag format in file " + relativePath);
               continue;
            }
            // The tag name keeps its '=' so it can be compared with the constants below and joined
            // back to the value unchanged.
            String tagName = tag.substring(0, equalPos + 1);
            String tagValue = tag.substring(equalPos + 1);
            // Track number, disc number and date values are kept as they are. Every other value is
            // prefixed, e.g. "ARTIST=X" becomes "ARTIST=test3 X".
            if (!"TRACKNUMBER=".equalsIgnoreCase(tagName) &&
                !"DISCNUMBER=".equalsIgnoreCase(tagName) &&
                !"DATE=".equalsIgnoreCase(tagName))
            {
               tagValue = "test" + testNumber + ' ' + tagValue;
            }
            fileTags.set(i, tagName + tagValue);
         }
      }

      public PictureInfo getAlbumArtInfo() {
         return audioItem.getAlbumArtInfo();
      }

      public PictureInfo getPictureInfo()
      {
         PictureInfo pictureInfo = null;
         // A picture length of 0 means the item has no picture, and then null is returned.
         if (pictureLength != 0)
         {
            String extension = "";
            if ("image/jpeg".equals(pictureMimeType)) {
               extension = ".jpg";
            }
            else if ("image/png".equals(pictureMimeType)) {
               extension = ".png";
            }
            else if ("image/gif".equals(pictureMimeType)) {
               extension = ".gif";
            }
            else
            {
               int index = pictureMimeType.indexOf('/');
               if (index != -1) {
                  // Other types are turned into a suffix such as "-image,bmp" for "image/bmp". A
                  // type with no '/' gets no extension.
                  extension = "-" + pictureMimeType.substring(0, index) + ',' + pictureMimeType.substring(index + 1);
               }
            }

            StringBuilder buffer = new StringBuilder(HTTPContext.urlEncodePath(relativePath, '*'));
            if (pictureLength < 0)
            {
               // If the picture length is negative, encode this in the item URI.
               append(buffer, "/$!picture-unsync-", Long.toString(pictureOffset), "-", Integer.toString(-pictureLength), extension);
            }
            else
            {
               // Standard (synchronized) picture URI.
               append(buffer, "/$!picture-", Long.toString(pictureOffset), "-", Integer.toString(pictureLength), extension);
            }
            // For example, a JPEG at offset 1024 with length 5000 gives the path followed by
            // "/$!picture-1024-5000.jpg".
            pictureInfo = new PictureItemInfo(buffer.toString(), pictureMimeType, pictureWidth, pictureHeight);
         }
         return pictureInfo;
      }
   }

   private class IdentityStringList extends ArrayList<IdentityString>
   {
      public IdentityStringList() {
      }
      public IdentityStringList(Collection<? extends IdentityString> c) {
         super(c);
      }
      public IdentityStringList(int initialCapacity) {
         super(initialCapacity);
      }
   }

   private class IdentityStringListNoDup extends ArrayList<IdentityString>
   {
      public boolean addNoDup(IdentityString identityString)
      {
         // This is a linear scan, so every add costs one comparison per existing entry.
         for (int i = 0; i < size(); i++)
         {
            IdentityString cmpString = (IdentityString)get(i);
            // An entry counts as a duplicate if it is the same object or has equal bytes. In that
            // case nothing is added and false is returned.
            if (cmpString == identityString || cmpString.compareEqual(identityString.getBytes())) {
               return false;
            }
         }
         return add(identityString);
      }
   }

   private class TagOptionMap extends LinkedHashMap<String, String> {}
}

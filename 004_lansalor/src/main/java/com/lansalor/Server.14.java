/*
 * Caches per-file audio metadata and tag lists so files need not be rescanned. A CachedAudioItem
 * gathers tags from a file reader through addFileTag and from rules through addRuleTag, sorting
 * each by name into tracked tags or a list of unused names. The outer Server fields hold the
 * tag-name maps, the cache input streams and the optional all-tags collection that these items
 * share. writeData stores an item as a length-prefixed record, and readData restores it from
 * cacheIn, skipping to the record end given by cacheOffset.
 */
package com.lansalor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;

@SuppressWarnings("ucd")
public class Server implements Component, PropertyCallback
{
   /**
    * Tags longer than this are cut to this many characters, with "...." appended, before going
    * into allTags.
    */
   private static final int ALL_TAGS_STORAGE_LENGTH = 250;
   /**
    * Tracked tags longer than this are dropped in addFileTag, and the reader is flagged with a
    * warning.
    */
   private static final int MAX_TAG_LENGTH = 30000;
   /**
    * Number of leading characters of an oversized or unwritable tag that are shown in log
    * warnings.
    */
   private static final int WARNING_TAG_TRUNCATED_LENGTH = 40;
   private Log log;

   /**
    * Cache entry for one audio file: stream format, duration, embedded picture location, and the
    * kept and unused tags.
    */
   private class CachedAudioItem extends CachedItem implements AudioItemData
      {
      private int sampleRate;
      private int channels;
      private int bitsPerSample;
      private int bitRate;
      private long duration;
      private int timescale;
      private MIMEType audioMimeType;
      private String pictureMimeType;
      private int pictureLength;
      private long pictureOffset;
      private int pictureWidth;
      private int pictureHeight;
      /**
       * Whole "name=value" strings whose name, after alias mapping, is a key of fileTagMap.
       */
      private ArrayList<String> fileTags;
      /**
       * Bare tag names that were seen but not tracked; writeData sets this to null, so writing
       * must be the last use of an item.
       */
      private ArrayList<String> unusedTags;
      private AudioItem audioItem;
      private boolean warning;

      public CachedAudioItem(String relativePath)
         {
         super(relativePath);
         pictureMimeType = "";
         fileTags = new ArrayList<>();
         unusedTags = new ArrayList<>();
         }

      @Override
      public int getPictureLength()
         {
         return pictureLength;
         }

      @Override
      public void setPictureLength(int pictureLength)
         {
         this.pictureLength = pictureLength;
         }

      @Override
      public void setPictureOffset(long pictureOffset)
         {
         this.pictureOffset = pictureOffset;
         }

      @Override
      public void setPictureWidth(int pictureWidth)
         {
         this.pictureWidth = pictureWidth;
         }

      @Override
      public void setPictureHeight(int pictureHeight)
         {
         this.pictureHeight = pictureHeight;
         }

      public boolean isWarning()
         {
         return warning;
         }

      public void setWarning(boolean warning)
         {
         this.warning = warning;
         }

      /**
       * This item keeps no block, sample, audio-offset or compression data, so these getters
       * report zero or false and the setters discard their values.
       */
      @Override
      public int getBlockSize()
         {
         return 0;
         }

      @Override
      public void setBlockSize(int blockSize)
         {
         }

      @Override
      public int getSampleSize()
         {
         return 0;
         }

      @Override
      public void setSampleSize(int sampleSize)
         {
         }

      @Override
      public long getAudioOffset()
         {
         return 0;
         }

      @Override
      public void setAudioOffset(long audioOffset)
         {
         }

      @Override
      public long getAudioLength()
         {
         return 0;
         }

      @Override
      public void setAudioLength(long audioLength)
         {
         }

      @Override
      public boolean isCompressed()
         {
         return false;
         }

      @Override
      public void setCompressed(boolean compressed)
         {
         }

      /**
       * Expects tagValue in "name=value" form; without an '=', indexOf returns -1 and the
       * substring call throws. For example, with "TITLE=Song", the name "TITLE" is replaced by its
       * alias if aliasTagMap has one, and the result is looked up in fileTagMap.
       */
      @Override
      public void addFileTag(String tagValue, FileReader reader)
         {
         // Every tag is recorded when an all-tags file is configured, tracked or not; for example,
         // a 300-character tag is stored as its first 250 characters plus "....".
         if (allTagsFile != null)
            allTags.add(tagValue.length() > ALL_TAGS_STORAGE_LENGTH ? (tagValue.substring(0, ALL_TAGS_STORAGE_LENGTH) + "....") : tagValue);
         String tagname = tagValue.substring(0, tagValue.indexOf('='));
         String aliasName = aliasTagMap.get(tagname);
         if (aliasName == null)
            aliasName = tagname;
         if (fileTagMap.get(aliasName) != null)
            {
            if (tagValue.length() <= MAX_TAG_LENGTH)
               fileTags.add(tagValue);
            else
               {
               // The tag exceeds 30000 characters here, so taking its first 40 cannot go out of
               // range.
               log.warning("Warning: ignoring tag > 30000 characters " +
                           tagValue.substring(0, WARNING_TAG_TRUNCATED_LENGTH) + "... in file " +
                           relativePath);
               reader.setWarning(true);
               }
            }
         else if (!unusedTags.contains(tagname))
            unusedTags.add(tagname);
         }

      /**
       * Rule-generated tags skip alias lookup and the length limit; the name comes from
       * fileTagNames by index and the value from the identity string's toString.
       */
      public void addRuleTag(int tagIdx, IdentityString identityString)
         {
         fileTags.add(fileTagNames.get(tagIdx) + "=" + identityString.toString());
         }

      public AudioItem getAudioItem()
         {
         return audioItem;
         }

      public void setAudioItem(AudioItem audioItem)
         {
         this.audioItem = audioItem;
         }

      @Override
      public String getFileData()
         {
         return relativePath + " (length " + fileLength + ")";
         }

      @Override
      public String getFileInfo()
         {
         return " in file " + relativePath + " (length " + fileLength + ")";
         }

      /**
       * Delegates to the linked AudioItem, so setAudioItem must have been called first.
       */
      @Override
      public void setCacheLocation(int cacheLocation)
         {
         audioItem.setCacheLocation(cacheLocation);
         }

      /**
       * Reads the fixed fields in the same order that writeData writes them after the path; the
       * path itself is not read here.
       */
      public void readDataCache(DataInputStream stream) throws IOException
         {
         lastModified = stream.readLong();
         fileLength = stream.readLong();
         sampleRate = stream.readInt();
         channels = stream.readInt();
         bitsPerSample = stream.readInt();
         bitRate = stream.readInt();
         duration = stream.readLong();
         timescale = stream.readInt();
         String typeString = stream.readUTF();
         audioMimeType = getMimeType(typeString);
         pictureMimeType = stream.readUTF();
         pictureLength = stream.readInt();
         pictureOffset = stream.readLong();
         pictureWidth = stream.readInt();
         pictureHeight = stream.readInt();
         }

      /**
       * Tries the library lookup first; if that finds nothing, it falls back to known MIME
       * strings, switching on length so that only a few equals calls run. For a 24-character code
       * the file extension decides between DFF and DSF; any other unmatched code throws
       * IOException.
       */
      private MIMEType getMimeType(String typeString) throws IOException
         {
         MIMEType typeRet = MIMEType.getMIMEType(typeString);
         if (typeRet != null)
            return typeRet;
         switch (typeString.length())
            {
            case 9:
               if ("audio/mp4".equals(typeString))
                  return MIMEType.MP4;
               if ("audio/aac".equals(typeString))
                  return MIMEType.AAC;
               break;

            case 10:
               if ("audio/mpeg".equals(typeString))
                  return MIMEType.MPEG;
               break;

            case 11:
               if ("audio/x-m4a".equals(typeString))
                  return MIMEType.M4A;
               if ("audio/x-wav".equals(typeString))
                  return MIMEType.WAVE;
               break;

            case 12:
               if ("audio/x-flac".equals(typeString))
                  return MIMEType.FLAC;
               if ("audio/x-aiff".equals(typeString))
                  return MIMEType.AIFF;
               break;

            case 13:
               if ("audio/x-scpls".equals(typeString))
                  return MIMEType.PLS;
               break;

            case 15:
               if ("audio/x-mpegurl".equals(typeString))
                  return MIMEType.M3U;
               break;

            case 24:
               if (relativePath.toLowerCase().endsWith(".dff"))
                  return MIMEType.DFF;
               if (relativePath.toLowerCase().endsWith(".dsf"))
                  return MIMEType.DSF;
               break;
            }
         throw new IOException("LansaLor: incorrect audio type code '" + typeString + "' for file " + relativePath);
         }

      /**
       * Returns false when the cached record is out of date with the current tag configuration,
       * meaning an unused name now maps to a tracked tag. Relies on reads through cacheIn
       * advancing cacheInStr's offset, so that the offset comparisons measure the bytes used.
       */
      @Override
      public boolean readData(long cacheOffset) throws IOException
         {
         boolean readToLatest = true;
         readDataCache(cacheIn);
         String tagname;
         String aliasName;
         int numFileTags = cacheIn.readInt();
         for (int k = 0; k < numFileTags; ++k)
            {
            String tagValue = cacheIn.readUTF();
            tagname = tagValue.substring(0, tagValue.indexOf('='));
            aliasName = aliasTagMap.get(tagname);
            if (aliasName == null)
               aliasName = tagname;
            // Tags are re-sorted against the current maps, so a tag tracked when written may now
            // become unused, and the reverse.
            if (fileTagMap.get(aliasName) != null)
               fileTags.add(tagValue);
            else
               unusedTags.add(tagname);
            }
         if (cacheOffset > cacheInStr.getOffset())     // unused tag names follow only if the record extends past the current offset
            {
            int numUnusedTags = cacheIn.readInt();
            for (int k = 0; k < numUnusedTags; ++k)
               {
               tagname = cacheIn.readUTF();
               aliasName = aliasTagMap.get(tagname);
               if (aliasName == null)
                  aliasName = tagname;
               if (fileTagMap.get(aliasName) != null)
                  {
                  // Stops reading unused names here; the skip below still moves the stream to the
                  // record end.
                  readToLatest = false;
                  break;
                  }
               unusedTags.add(tagname);
               }
            }
         // cacheOffset marks the end of this record, so the remaining bytes are skipped. A
         // negative count means the reads ran past the record, and that is treated as a format
         // error.
         int skipBytes = (int) (cacheOffset - cacheInStr.getOffset());
         if (skipBytes > 0)
            cacheIn.skipBytes(skipBytes);
         else if (skipBytes < 0)
            throw new IOException("input cache file format error 7 at offset " + cacheInStr.getOffset());
         return readToLatest;
         }

      @Override
      public void writeData(DataOutputStream stream) throws IOException
         {
         // Builds the record in memory first so its byte length can be written ahead of it, which
         // lets a reader skip a whole record.
         try
            {
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(arrayOut);
            out.writeUTF(relativePath);
            out.writeLong(lastModified);
            out.writeLong(fileLength);
            out.writeInt(sampleRate);
            out.writeInt(channels);
            out.writeInt(bitsPerSample);
            out.writeInt(bitRate);
            out.writeLong(duration);
            out.writeInt(timescale);
            // Stores the MIME type's code string, which getMimeType converts back when reading.
            out.writeUTF(audioMimeType.typeCode());
            out.writeUTF(pictureMimeType);
            out.writeInt(pictureLength);
            out.writeLong(pictureOffset);
            out.writeInt(pictureWidth);
            out.writeInt(pictureHeight);
            int size = fileTags.size();
            out.writeInt(size);
            for (int j = 0; j < size; ++j)
               {
               String tagValue = fileTags.get(j);
               try
                  {
                  // writeUTF throws when a string's modified UTF-8 encoding exceeds 65535 bytes; a
                  // 30000-character tag can reach that, since one character may take up to 3
                  // bytes.
                  out.writeUTF(tagValue);
                  }
               catch (IOException exc)
                  {
                  // Math.min guards tags shorter than the 40-character preview.
                  log.warning("LansaLor: couldn't write file tag: " + tagValue.substring(0, Math.min(WARNING_TAG_TRUNCATED_LENGTH, tagValue.length())));
                  throw exc;
                  }
               }
            size = unusedTags.size();
            out.writeInt(size);
            for (int j = 0; j < size; ++j)
               {
               String tagValue = unusedTags.get(j);
               try
                  {
                  out.writeUTF(tagValue);
                  }
               catch (IOException exc)
                  {
                  log.warning("LansaLor: couldn't write unused tag: " + tagValue);
                  throw exc;
                  }
               }
            // The record layout is an int byte count, then the path, the fixed fields, the tag
            // count and tags, and the unused count and names.
            stream.writeInt(out.size());
            arrayOut.writeTo(stream);
            }
         finally
            {
            // Runs whether or not the write succeeded, releasing the unused-name list.
            unusedTags = null;
            }
         }

      /**
       * Formats duration, counted in timescale units, as h:mm:ss.mmm. For example, duration
       * 164295550 with timescale 44100 gives 3725500 ms, which prints as "1:02:05.500".
       * Multiplying by 1000 before dividing keeps the milliseconds, and a timescale of zero throws
       * ArithmeticException.
       */
      public String getDurationMillis()
         {
         long duration2 = duration * 1000 / timescale;
         long millis = duration2 % 1000;
         duration2 /= 1000;
         long seconds = duration2 % 60;
         duration2 /= 60;
         long minutes = duration2 % 60;
         duration2 /= 60;
         long hours = duration2;
         return String.format("%d:%02d:%02d.%03d", hours, minutes, seconds, millis);
         }

      }

   /**
    * Base cache entry keyed by a path relative to the scanned root; subclasses define how a record
    * is loaded, stored and linked to a cache location.
    */
   private abstract class CachedItem
      {
      protected String relativePath;
      protected long lastModified;
      protected long fileLength;

      public CachedItem(String name)
         {
         relativePath = name;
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

      public abstract boolean readData(long cacheOffset) throws IOException;

      public abstract void writeData(DataOutputStream stream) throws IOException;
      }

   /**
    * Value type for rule tag values; addRuleTag uses only its toString.
    */
   private static interface IdentityString
      {
      public byte[] getBytes();

      public boolean equalsValue(IdentityString obj);

      public boolean compareEqual(byte[] bytes);

      public int compareAlpha(IdentityString obj);

      public int compareNumeric(IdentityString obj);

      public int getCollation();
      }

   /**
    * Tag names by index, as used by addRuleTag.
    */
   private ArrayList<String> fileTagNames;
   /**
    * Tracked tag names; only whether a key is present is used here.
    */
   private Map<String, Integer> fileTagMap;
   /**
    * Maps a file's tag name to the name it is tracked under.
    */
   private Map<String, String> aliasTagMap;
   /**
    * Collects every tag seen, filled only when allTagsFile is set.
    */
   private Set<String> allTags;
   /**
    * Offset-tracking stream beneath the cache reader; readData uses its offset to find record
    * boundaries.
    */
   private CustomInputStream cacheInStr;
   private DataInputStream cacheIn;
   private File allTagsFile;
   }

package com.lansalor;
import com.lansalor.reader.AudioItemData;
import com.lansalor.reader.CustomInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener
   {
   /**
    * Logging facility.
    */
   private Log log;

   /**
    * The LansaLor configuration.
    */
   private Context context;

   /**
    * All CacheItems arranged by content directory.
    */
   private CacheItems[] allCacheItems;

   /**
    * All ContainedItems.
    */
   private ArrayList<ContainedItem> allContainedItems;

   /**
    * The list of content directories.
    */
   private Path[] contentDirs;
   
   /**
    * Directory names.
    */
   private String[] contentDirNames;
   
   /**
    * The input for the cache persistence format.
    */
   private CustomInputStream cacheInStr;
   private DataInputStream cacheIn;
   
   /**
    * Cache data files by content directory.
    */
   private Path[] cacheFiles;
   private RandomAccessFile[] cacheData;
   private Object[] cacheDataLock;
   
   private Map<ContainedItem, Integer> artFileLocations;
   private Map<ContainedItem, Integer> folderArtFileLocations;
   
   private Component streamer;
   /**
    * Volatile, so a change made on another thread is seen by stream resolution.
    */
   private volatile boolean streamerEnabled;

   /**
    * The list of stream IDs in use.
    */
   private Set<String> streamIDs;
   
   private abstract class CachedFileItem extends CachedItem
      {
      protected CachedFileItem(String relativePath)
         {
         super(relativePath);
         }
      
      public abstract String getItemPath();
      
      public abstract String getItemAbsolutePath();
      
      public abstract boolean isAdded();
      
      public abstract void setAdded(boolean added);
      }
   
   /**
    * Wraps the RuntimeException raised while forming a path, so that callers can handle a bad
    * location as a checked case.
    */
   public static class CreatePathException extends Exception
      {
      public CreatePathException(RuntimeException e)
         {
         super(e);
         }
      }
   
   private abstract class Contained implements Comparable<Contained>
      {
      protected String title;
      protected String id;
      protected String parentID;
      
      public Contained(String title, String id, String parentID)
         {
         this.title = title;
         this.id = id;
         this.parentID = parentID;
         }
      
      @Override
      public int compareTo(Contained contained)
         {
         // A null argument sorts after this container, since the result is -1.
         if (contained != null) return title.compareTo(contained.title);
         return -1;
         }
      
      public String getTitle()
         {
         return title;
         }
      
      public String getID()
         {
         return id;
         }
      
      public String getParentID()
         {
         return parentID;
         }
      
      public Container<? extends Contained> getParent()
         {
         return findContainer(parentID);
         }
      
      public Item getSortableItem()
         {
         // Containers have no sortable item, so this always fails with error 720 unless a subclass
         // overrides it.
         throw new ActionException("LansaLor: getSortableItem not supported for container " + id,
            ACTION_ERROR_720);
         }
      
      public abstract void getDIDL(StringBuilder sb, String filter, String parentKey);
      }
   
   private interface ArtItem
      {
      PictureInfo getAlbumArtInfo();
      }
   
   /**
    * An item stored in the cache, with methods to get its path.
    */
   private interface CacheItem extends ContainedItem
      {
      int getCacheLocation();
      
      ContainedItem createAlias(String title);
      
      String getItemPath();
      
      String getItemAbsolutePath();
      }
   
   
   /**
    * The interface used by all items contained in containers.
    */
   private interface ContainedItem
      {
      String getTitle();
      
      int getKey();
      
      void setKey(int key);
      
      
      String getKeyString();
      
      
      String getDisplayTitle();

      Contained createContainerItem(String parentID, String childKey);
      
      PictureInfo getAlbumArtInfo();
      
      
      String getSearchResource();
      }
   
   private interface PictureInfo extends CacheEntry
      {      
      String getMimeType();
      
      int getWidth();
      
      int getHeight();
      
      String getDLNAProfile();
      }

   private interface IdentityString
      {
      byte[] getBytes();
      
      int getKey();
      
      boolean equalsValue(IdentityString other);
      
      boolean compareEqual(byte[] bytes);
      
      int compareNumeric(IdentityString other);
      
      int getCollation();
      
      IdentityString getIndexValue();
      
      IdentityString getDisplayValue();
      
      IdentityString getSortValue();
      
      IdentityString getValueCustom(int custom);
      }

   
   private class PlaylistEntry
      {
      private String title;
      private String location;
      private int duration;
      
      public PlaylistEntry(String title, String location, int duration)
         {
         this.title = title;
         this.location = location;
         this.duration = duration;
         }
      
      public String getTitle()
         {
         return title;
         }
      
      public String getLocation()
         {
         return location;
         }
      
      public int getDuration()
         {
         return duration;
         }
      }

   /**
    * @see Server.CacheItem
    * @see PlaylistEntry
    */
   public class Playlist extends CachedFileItem implements CacheItem, ArtItem, Comparable<Playlist>
      {
      /**
       * The playlist title.
       */
      private IdentityString title;
      
      private int folderIndex;
      
      private int key = -1;
      
      private int cacheLocation;
      
      private ArrayList<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
      
      /**
       * Resolved items or aliases.
       */
      private ArrayList<ContainedItem> items;
      
      
      /**
       * True if added.
       */
      private boolean added;
      
      /**
       * True if updated.
       */
      private boolean updated;

      
      public Playlist(IdentityString title, String relativePath, int folderIndex)
         {
         super(relativePath);
         this.title = title;
         this.folderIndex = folderIndex;
         }

      @Override
      public String getTitle()
         {
         return title.toString();
         }

      @Override
      public int getKey()
         {
         return key;
         }

      @Override
      public void setKey(int key)
         {
         // A key is meant to be assigned once. Reassignment is reported but still takes effect.
         if (this.key >= 0) reportKeyError(this, title.toString(), this.key, key);
         this.key = key;
         }
      
      @Override
      public String getKeyString()
         {
         // An unassigned key is logged but still returned, as "-1".
         if (key < 0) log.error("LansaLor internal error: key not found for playlist " + title);
         return Integer.toString(key);
         }
      
      @Override
      public String getDisplayTitle()
         {
         return title.toString();
         }

      @Override
      public Contained createContainerItem(String parentID, String childKey)
         {
         // Child container IDs append "$*p" and the child key to the parent ID. For example, "0$1"
         // with child key "5" gives "0$1$*p5".
         return new PlaylistContainer(this, parentID + "$*p" + childKey, parentID);
         }

      @Override
      public PictureInfo getAlbumArtInfo()
         {
         // Art found for this item takes precedence over folder art. The result is null when
         // neither exists.
         Integer cacheLoc = artFileLocations.get(this);
         if (cacheLoc == null) cacheLoc = folderArtFileLocations.get(this);
         if (cacheLoc != null) return getCachedPictureInfo(cacheLoc);
         return null;
         }

      public PictureInfo getItemArtInfo()
         {
         // Returns the art of the first item that has any. This needs items from resolveStreams
         // with every placeholder filled by resolveFiles, since a null element would fail here.
         for (int i=0; i<items.size(); i++)
            {
            PictureInfo artInfo = items.get(i).getAlbumArtInfo();
            if (artInfo != null) return artInfo;
            }
         return null;
         }

      @Override
      public String getSearchResource()
         {
         return getItemPath();
         }

      //---------- CacheItem methods ----------

      @Override
      public int getCacheLocation()
         {
         return cacheLocation;
         }

      @Override
      public ContainedItem createAlias(String title)
         {
         return new PlaylistAlias(this, title);
         }

      @Override
      public String getItemPath()
         {
         // The top 3 bits of cacheLocation select the content directory (0 to 7) and the low 29
         // bits hold the offset in that directory's cache data file. For example, 0x40000010 gives
         // directory 2 at offset 16.
         int dirIndex = cacheLocation >>> 29;
         return contentDirNames[dirIndex] + "/" + relativePath;
         }

      @Override
      public String getItemAbsolutePath()
         {
         int dirIndex = cacheLocation >>> 29;
         return PathUtil.toString(contentDirs[dirIndex].resolve(relativePath));
         }

      @Override
      public void setCacheLocation(int cacheLocation)
         {
         this.cacheLocation = cacheLocation;
         }

      //---------- CacheEntry methods ----------

      /**
       * Read entry from the cache.
       */
      @Override
      public void readData(long offset) throws IOException
         {
         lastModified = cacheIn.readLong();
         fileLength = cacheIn.readLong();
         
         int entryCount = cacheIn.readInt();
         
         for (int i=0; i<entryCount; i++)
            {
            String title = cacheIn.readUTF();
            String location = cacheIn.readUTF();
            int duration = cacheIn.readInt();
            
            entries.add(new PlaylistEntry(title, location, duration));
            }
         
         // After the entry has been read, the stream offset must equal the expected end offset.
         // Any mismatch means the cache layout disagrees with writeData.
         if (offset != cacheInStr.getOffset())
            throw new IOException("input cache file format error 6 at offset " + offset);
         }

      /**
       * Write entry to the cache.
       */
      @Override
      public void writeData(DataOutputStream dosCache) throws IOException
         {
         // write the entry preceded by its length
         ByteArrayOutputStream baosEntry = new ByteArrayOutputStream();
         DataOutputStream dosEntry = new DataOutputStream(baosEntry);
         
         dosEntry.writeUTF(relativePath);
         dosEntry.writeLong(lastModified);
         dosEntry.writeLong(fileLength);
         
         dosEntry.writeInt(entries.size());
         for (int i=0; i<entries.size(); i++)
            {
            PlaylistEntry entry = entries.get(i);
            
            dosEntry.writeUTF(entry.getTitle());
            dosEntry.writeUTF(entry.getLocation());
            dosEntry.writeInt(entry.getDuration());
            }
         
         dosCache.writeInt(dosEntry.size());
         baosEntry.writeTo(dosCache);
         }

      @Override
      public boolean isAdded()
         {
         return added;
         }

      @Override
      public void setAdded(boolean added)
         {
         this.added = added;
         }

      /**
       * Read entries from the cache data file.
       */
      public void readFileEntries()
         {
         entries = new ArrayList<PlaylistEntry>();
         
         int dirIndex = cacheLocation >>> 29;
         // Same split as getItemPath: 0x40000010 gives dirIndex 2 and offset 0x10. The mask keeps
         // offsets below 2^29.
         int offset = cacheLocation & 0x1fffffff;
         
         // The RandomAccessFile of a directory is shared, so reads at an offset must not
         // interleave with other users of the same file.
         synchronized (cacheDataLock[dirIndex])
            {
            // Define input stream on RandomAccessFile starting at offset.
            RandomFileInputStream rfis = new RandomFileInputStream(cacheData[dirIndex],
               offset, log);
            
            try
               {
               // Read through a DataInputStream.
               DataInputStream dis = new DataInputStream(rfis);
               
               // Skip the two leading int fields.
               dis.readInt();
               dis.readInt();
               
               // Relative path not needed here.
               dis.readUTF();
               
               // Skip the lastModified time and file length fields.
               dis.readLong();
               dis.readLong();
               
               int entryCount = dis.readInt();
               for (int i=0; i<entryCount; i++)
                  {
                  String title = dis.readUTF();
                  String location = dis.readUTF();
                  int duration = dis.readInt();
                  
                  String scheme = null;
                  int schemeEnd = location.indexOf("://");
                  if (schemeEnd > 0)
                     {
                     scheme = location.substring(0, schemeEnd).toLowerCase();

                     // treat file: URL with an absolute path as a file location
                     if ("file".equals(scheme))
                        {
                        if (location.length() > 8 && location.charAt(7) == '/')
                           {
                           location = HTTPContext.urlDecode(location.substring(7), '%');
                           scheme = null;
                           }
                        }
                     }
                  if (scheme == null)
                     entries.add(new PlaylistEntry(title, location, duration));
                  }
               }
            catch (IOException ioe)
               {
               // The file is closed on a read error. The entries read so far stay in the list.
               try
                  {
                  // close file so new one is made if required
                  cacheData[dirIndex].close();
                  }
               catch (IOException ioe1)
                  {
                  // ignore
                  }
               finally
                  {
                  // The logged offset is the absolute position where reading stopped, meaning the
                  // entry start plus the bytes consumed.
                  log.errorEx("LansaLor: error 2 reading data cache file " + PathUtil.toString(cacheFiles[dirIndex].getFileName()) + " at offset " + (offset + rfis.getOffset()), ioe);
                  }
               }
            }
         }

      //---------- Comparable method ----------
      
      /**
       * @see ContainedItem
       * @see Comparable
       */
      @Override
      public int compareTo(Playlist arg0)
         {
         // Null is rejected here, unlike Contained.compareTo.
         if (arg0 == null) throw new NullPointerException("can't compare null");
         
         if (equals(arg0))
            return 0;
         
         // Orders by title first, then by cache location. Two distinct playlists with an equal
         // title and location are logged and compared as equal.
         int comparison = title.compareNumeric(arg0.title);
         if (comparison != 0) return comparison;
         
         comparison = (int)((long)this.cacheLocation - arg0.cacheLocation);
         if (comparison != 0) return comparison;
         
         log.error("LansaLor internal error: comparison failed for playlists " + this.relativePath + " and " + arg0.relativePath);

         return 0;
         }

      
      /**
       * @return title
       */
      public IdentityString getIdentityTitle()
         {
         return title;
         }

      
      /**
       * @param title The new title.
       */
      public void setIdentityTitle(IdentityString title)
         {
         this.title = title;
         }
      
      
      public int getCollation()
         {
         return title.getCollation();
         }

      
      
      public int getFolderIndex()
         {
         return folderIndex;
         }

      //---------- entry methods ----------
      
      public void addEntry(String title, String location, int duration)
         {
         entries.add(new PlaylistEntry(title, location, duration));
         }
      
      public int numEntries()
         {
         return entries.size();
         }

      /**
       * Discard the entries list.
       */
      public void clearEntries()
         {
         // After this call, addEntry and numEntries would fail until entries is reassigned.
         entries = null;
         }

      
      //---------- Collection methods ----------

      public ContainedItem get(int index)
         {
         return items.get(index);
         }

      public int size()
         {
         return items.size();         
         }

      //---------- methods to resolve streams and files ----------

      public void resolveStreams(Path playlistContentPath, String playlistRelativePath, Map<String, PictureFileInfo> pictureFiles, int folderArtFileLocation)
         {
         // Afterwards entries holds only the file entries, in playlist order, and each of them has
         // a null placeholder at its position in items. resolveFiles relies on this pairing.
         ArrayList<PlaylistEntry> playlistEntries = entries;
         entries = new ArrayList<PlaylistEntry>();
         items = new ArrayList<ContainedItem>();
         
         for (int i=0; i<playlistEntries.size(); i++)
            {
            PlaylistEntry entry = playlistEntries.get(i);
            String location = entry.getLocation();
            String scheme = null;
            int schemeEnd = location.indexOf("://");
            // A "://" at index 0 does not count as a scheme, so such a location is treated as a
            // file location.
            if (schemeEnd > 0)
               {
               scheme = location.substring(0, schemeEnd).toLowerCase();

               // treat file: URL with an absolute path as a file location
               if ("file".equals(scheme))
                  {
                  if (location.length() > 8 && location.charAt(7) == '/')
                     scheme = null;
                  }
               }
            
            if (scheme != null)
               {
               boolean supported = true;
               if ("iplayer".equals(scheme))
                  {
                  if (!location.substring(10).startsWith("radio/mpegdash/") || location.length() < 26)
                     supported = false;
                  }
               else
                  {
                  // A URL with nothing after "://" is rejected.
                  if (location.length() == schemeEnd + 3)
                     supported = false;
                  }
               
               if (!supported)
                  log.warning("Error: playlist " + relativePath + ": unsupported URL " + location);
               else
                  {
                  String title = entry.getTitle();
                  int duration = entry.getDuration();
                  
                  String itemTitle = title;
                  String altTitle = title;
                  String id = null;
                  String streamInfo = null;
                  boolean directStream = false;
                  
                  String audioType = "";
                  String sampleRate = "";
                  String channels = "";
                  
                  // The title may take the form "[id;type,rate,channels@suffix]display title". For
                  // "[*Radio;flac,44100,2]My Station" the result is id "Radio" with directStream
                  // set, audioType "flac", sampleRate "44100", channels "2" and altTitle "My
                  // Station".
                  if (!"".equals(title) && title.charAt(0) == '[')
                     {
                     int rb = title.indexOf(']', 1);
                     if (rb >= 1)
                        {
                        // extract alternate display title if any
                        altTitle = title.substring(rb + 1).trim();

                        // check if title starts with [id;audioType,sampleRate,channels]
                        id = title.substring(1, rb).trim();
                        int lb = id.indexOf(';');
                        if (lb != -1)
                           {
                           // extract stream info after ;, including audio type,
                           // and set ID to string before ;
                           streamInfo = id.substring(lb + 1).trim();
                           id = id.substring(0, lb).trim();
                           
                           // Everything from '@' onwards moves to the ID. "[X;flac@abc]" gives id
                           // "X@abc" and streamInfo "flac".
                           lb = streamInfo.indexOf('@');
                           if (lb != -1)
                              {
                              // append the part from the @ sign to the ID and keep streamInfo before it
                              id = id + streamInfo.substring(lb);
                              streamInfo = streamInfo.substring(0, lb).trim();
                              }
                           
                           // set item title to have full ID
                           itemTitle = "[" + id + title.substring(rb);
                           
                           int comma = streamInfo.indexOf(',');
                           if (comma != -1)
                              audioType = streamInfo.substring(0, comma).trim();
                           else
                              audioType = streamInfo;
                           
                           if (!"".equals(audioType))
                              {
                              audioType = audioType.toLowerCase();
                              // Audio types are lower-cased, except L16 and L24, which are kept
                              // upper case.
                              if ("l16".equals(audioType) || "l24".equals(audioType))
                                 audioType = audioType.toUpperCase();
                              }
                           
                           if (comma != -1)
                              {
                              String audioInfo = streamInfo.substring(comma + 1).trim();

                              comma = audioInfo.indexOf(',');
                              if (comma != -1)
                                 sampleRate = audioInfo.substring(0, comma).trim();
                              else
                                 sampleRate = audioInfo;
                              
                              if (comma != -1)
                                 {
                                 audioInfo = audioInfo.substring(comma + 1).trim();
                                 
                                 comma = audioInfo.indexOf(',');
                                 if (comma != -1)
                                    channels = audioInfo.substring(0, comma).trim();
                                 else
                                    channels = audioInfo;
                                 }
                              }
                           }
                        
                        // A leading '*' or no prefix marks a direct stream, and a leading '+' does
                        // not. When an ID is present, only a non-direct entry also gets a separate
                        // indirect URL item further down.
                        if ("".equals(id))
                           id = null;
                        else if (id.charAt(0) == '*')
                           {
                           directStream = true;
                           id = id.substring(1).trim();
                           }
                        else if (id.charAt(0) == '+')
                           id = id.substring(1).trim();
                        else
                           directStream = true;
                        
                        if (id != null)
                           {
                           // Without the streamer the ID is dropped. The entry may still be added
                           // as an indirect stream below.
                           if (!streamerEnabled)
                              {
                              log.warning("Error: playlist " + relativePath + ": MinimStreamer is required for stream ID '" + id + "'");
                              id = null;
                              }
                           else
                              {
                              String idUpper = id.toUpperCase();
                              
                              String idSuffix = null;
                              String idBase = idUpper;
                              int suffixNum = 1;
                              // Stream IDs are unique regardless of case. A second "radio" becomes
                              // "radio$1" and registers "RADIO$1", a third becomes "radio$2", and
                              // so on.
                              while (streamIDs.contains(idUpper))
                                 {
                                 idSuffix = "$" + suffixNum;
                                 idUpper = idBase + idSuffix;
                                 suffixNum++;
                                 }
                              streamIDs.add(idUpper);
                              
                              // need to update item title because of any suffix
                              if (idSuffix != null) id = id + idSuffix;
                              itemTitle = "[" + id + title.substring(rb);
                              }
                           }
                        }
                     }
                  
                  // add AudioStream with stream ID
                  if (id != null)
                     {
                     AudioStream stream = new AudioStream(itemTitle, location, duration, id);
                     if (!"".equals(audioType)) stream.setAudioData(audioType, sampleRate, channels);
                     items.add(stream);
                     
                     // The key is the item's index in allContainedItems, so it must be taken from
                     // size() before the add.
                     stream.setKey(allContainedItems.size());
                     allContainedItems.add(stream);
                     
                     // Streamer properties are keyed by the upper-cased ID, so lookups ignore the
                     // case of the ID in the playlist.
                     context.setProperty("streamURL-" + id.toUpperCase(), location, streamer);
                     
                     // if present, add stream info for streamer
                     if (streamInfo != null)
                        {
                        log.debug("Server: setting streamInfo-" + id.toUpperCase() + " to value " + streamInfo);
                        context.setProperty("streamInfo-" + id.toUpperCase(), streamInfo, streamer);
                        }

                     findStreamArtFile(stream, altTitle, playlistContentPath, playlistRelativePath, pictureFiles, folderArtFileLocation);
                     }

                  // add iplayer URL stream without stream ID
                  if ("iplayer".equals(scheme))
                     {
                     if (id == null)
                        {
                        if (streamerEnabled)
                           {
                           AudioStream stream = new AudioStream(itemTitle, location, duration, null);

                           if (!"".equals(audioType)) stream.setAudioData(audioType, sampleRate, channels);
                           items.add(stream);
                           
                           stream.setKey(allContainedItems.size());
                           allContainedItems.add(stream);

                           findStreamArtFile(stream, altTitle, playlistContentPath, playlistRelativePath, pictureFiles, folderArtFileLocation);
                           }
                        else
                           {
                           log.warning("Error: playlist " + relativePath + ": MinimStreamer is required for URL " + location);
                           }
                        }
                     }
                  else
                     // add indirect URL stream
                     if (!directStream)
                        {
                        AudioStream stream = new AudioStream(getStreamTitle(altTitle, location), location, duration, null);
                        if (!"".equals(audioType)) stream.setAudioData(audioType, sampleRate, channels);
                        items.add(stream);
                        
                        stream.setKey(allContainedItems.size());
                        allContainedItems.add(stream);
                        
                        findStreamArtFile(stream, altTitle, playlistContentPath, playlistRelativePath, pictureFiles, folderArtFileLocation);
                        }
                  }
               }
            else
               {
               // Add unresolved file location. Note that we have to mix placeholders
               // and resolved items to be able to replace placeholders in order.
               items.add(null);
               
               this.entries.add(entry);
               }
            }
         }

      /**
       * Resolve the remaining file entries to cached items, using an alias
       * where the entry has a title.
       */
      public void resolveFiles()
         {
         try
            {
            for (int i=0; i<items.size(); i++)
               {
               ContainedItem item = items.get(i);
               }
            
            int fileNoDrop = -1;
            
            int fileNo = 0;
            int entryNo = 0;
            
            // Placeholders in items and entries share one order, both having been built by
            // resolveStreams, so the n-th null is always paired with the n-th entry.
            while (true)
               {
               // individually drop any file entry that couldn't be resolved
               if (fileNo == fileNoDrop)
                  {
                  items.remove(fileNoDrop);
                  }

               for (; fileNo != items.size(); fileNo++)
                  if (items.get(fileNo) == null)
                     break;
               
               // if all items resolved we're done
               if (fileNo == items.size()) break;
               
               fileNoDrop = fileNo;
               
               PlaylistEntry entry = entries.get(entryNo++);
               
               String title = entry.getTitle();
               String location = entry.getLocation();
               
               // normalize location as best we can to a NFC normalized Java string
               Path filePath;
               try
                  {
                  if (!Normalizer.isNormalized(location, Normalizer.Form.NFC))
                     location = Normalizer.normalize(location, Normalizer.Form.NFC);
                  
                  // catch if we can't form the path (also invalid characters)
                  filePath = createPath(location);
                  
                  if (!filePath.isAbsolute())
                     {
                     // resolve relative location relative to absolute playlist path
                     Path contentDir = contentDirs[cacheLocation >>> 29];
                     // A relative location is resolved against the folder holding the playlist.
                     Path playlistPath = createPath(contentDir, relativePath).resolveSibling(filePath);
                     Path contentPath = playlistPath;
                     // This walks up to the topmost ancestor so the path can be rebuilt from it
                     // through PathUtil.
                     while (contentPath.getParent() != null)
                        contentPath = contentPath.getParent();
                     // rebuild the path from its root and the relative file path
                     String remainingPath = PathUtil.getRelativeFilePath(contentPath, playlistPath);
                     filePath = createPath(contentPath, remainingPath);
                     }
                  }
               catch (CreatePathException cpe)
                  {
                  log.warning("Error: playlist " + relativePath + ": incorrect location " + location);
                  continue;
                  }
               
               // use getItemCacheLocation() to get cache location
               int itemLocation = getItemCacheLocation(filePath);
               // A non-null error means the file has no usable cache location. The placeholder is
               // then dropped on the next pass.
               String error = getCacheLocationError(itemLocation);
               if (error != null)
                  {
                  log.warning("Error: playlist " + relativePath + ": " + error + " for " + location);
                  continue;
                  }
               
               // at this point we have a non-zero cacheLocation
               CacheItem cacheEntry = allCacheItems[itemLocation >>> 29].locate(itemLocation);
               
               if (cacheEntry == null) log.error("LansaLor internal error: unknown itemLocation 0x" + String.format("%08X", itemLocation) + " in playlist " + relativePath);
               
               // if we have a file title, create an alias of the item
               if (!"".equals(title))
                  {
                  // create an alias with the entry title
                  ContainedItem fileAlias = cacheEntry.createAlias(title);
                  
                  // set the item
                  items.set(fileNo, fileAlias);
                  
                  // fill in key for the alias item
                  fileAlias.setKey(allContainedItems.size());
                  // and add it to allContainedItems to get key string
                  allContainedItems.add(fileAlias);
                  }
               else
                  {
                  // store the item directly
                  items.set(fileNo, cacheEntry);
                  }
               
               fileNo++;
               }
            }
         finally
            {
            entries = null;
            }
         }

      //---------- utilities ----------
      
      private void findStreamArtFile(AudioStream stream, String fileTitle, Path contentPath, String relativePath, Map<String, PictureFileInfo> pictureFiles, int folderArtFileLocation)
         {
         // check for image/jpeg first, then image/png
         fileTitle = checkFileName(fileTitle);
         PictureFileInfo artFileInfo = null;
         if (!"".equals(fileTitle))
            {
            artFileInfo = getPathArtFileInfo(contentPath, relativePath,
               fileTitle, "image/jpeg", pictureFiles);
            if (artFileInfo == null)
               artFileInfo = getPathArtFileInfo(contentPath, relativePath,
                  fileTitle, "image/png", pictureFiles);
            }

         // use the found PictureFileInfo
         if (artFileInfo != null)
            {
            // use the PictureFileInfo to add a PictureInfo cache location
            artFileLocations.put(stream, writeArtFileCacheEntry(artFileInfo));
            }
         // if we didn't then use an entry for folderArtFileLocation if non-zero
         else if (folderArtFileLocation != 0)
            folderArtFileLocations.put(stream, folderArtFileLocation);
         }

      private String getStreamTitle(String altTitle, String location)
         {
         if (!"".equals(altTitle)) return altTitle;
         
         String stream = location.substring(7);
         int slash = stream.lastIndexOf('/');
         if (slash == -1 || slash == stream.length() - 1) return stream;
         return stream.substring(slash + 1);
         }
      }

   
   private class CachedAudioItem extends CachedFileItem implements AudioItemData, ArtItem
      {
      private static final String NO_MIME_TYPE = "";
      
      private int sampleRate;
      private int channels;
      private int bitsPerSample;
      private int bitRate;
      private int samplesPerFrame;
      private long duration;
      private int timescale;
      private MIMEType audioMimeType;
      
      private int pictureType;
      /**
       * The empty string means no picture MIME type is known, matching NO_MIME_TYPE.
       */
      private String pictureMimeType = "";
      private int pictureLength;
      private long pictureOffset;
      private int pictureWidth;
      private int pictureHeight;
      
      private ArrayList<String> fileTags = new ArrayList<String>();
      private ArrayList<String> unusedTags = new ArrayList<String>();
      
      private AudioItem audioItem;
      
      private boolean warning;
      private boolean incomplete;
      private boolean added;
      
      public CachedAudioItem(String relativePath)
         {
         super(relativePath);
         }
      
      public int getSampleRate()
         {
         return sampleRate;
         }
      
      public void setSampleRate(int sampleRate)
         {
         this.sampleRate = sampleRate;
         }
      
      public int getChannels()
         {
         return channels;
         }
      
      public void setChannels(int channels)
         {
         this.channels = channels;
         }
      
      public int getBitsPerSample()
         {
         return bitsPerSample;
         }
      
      public void setBitsPerSample(int bitsPerSample)
         {
         this.bitsPerSample = bitsPerSample;
         }
      
      public int getBitRate()
         {
         return bitRate;
         }
      
      public void setBitRate(int bitRate)
         {
         this.bitRate = bitRate;
         }
      
      public int getSamplesPerFrame()
         {
         return samplesPerFrame;
         }
      
      public void setSamplesPerFrame(int samplesPerFrame)
         {
         this.samplesPerFrame = samplesPerFrame;
         }
      
      public long getDuration()
         {
         return duration;
         }
      
      public void setDuration(long duration)
         {
         this.duration = duration;
         }
      
      public int getTimescale()
         {
         return timescale;
         }
      
      public void setTimescale(int timescale)
         {
         this.timescale = timescale;
         }
      
      public MIMEType getAudioMimeType()
         {
         return audioMimeType;
         }
      
      public void setAudioMimeType(MIMEType audioMimeType)
         {
         this.audioMimeType = audioMimeType;
         }
      
      public int getPictureType()
         {
         return pictureType;
         }
      
      public void setPictureType(int pictureType)
         {
         this.pictureType = pictureType;
         }
      
      public void setPictureMimeType(String pictureMimeType)
         {
         this.pictureMimeType = pictureMimeType;
         }
      
      public int getPictureLength()
         {
         return pictureLength;
         }
      
      public void setPictureLength(int pictureLength)
         {
         this.pictureLength = pictureLength;
         }
      
      public void setPictureOffset(long pictureOffset)
         {
         this.pictureOffset = pictureOffset;
         }
      }

}

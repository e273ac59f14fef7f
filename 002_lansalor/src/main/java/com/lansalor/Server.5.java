package com.lansalor;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActions;
import org.midaza.lib.OhNetActions;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvDeviceFactory;
import org.solnonix.net.device.IResourceManager;
import org.solnonix.net.device.IResourceWriter;

public class Server implements Component, PropertyCallback, PropertyListener
{
  /**
   * Arrays.binarySearch needs these three arrays to stay in ascending uppercase order; a new entry
   * must be inserted in sorted position or lookups can miss it.
   */
  private static final String[] SPECIAL_INDEX_TAGS = { "#AUDIOCHANNELS", "#AUDIODATA", "#AUDIODURATION", "#AUDIOFORMAT", "#AUDIOQUALITY" };
  private static final String[] SPECIAL_ITEM_TAGS = { "#ARTISTINDEX", "#AUDIOCHANNELS", "#AUDIODATA", "#AUDIODURATION", "#AUDIOFORMAT", "#AUDIOQUALITY" };
  private static final String[] SPECIAL_CONTAINERS = { "*RECENTADDED", "*RECENTPLAYED" };
  private static final Character SORT_ASCENDING = Character.valueOf('+');
  private static final Character SORT_DESCENDING = Character.valueOf('-');
  private Log log;
  private OhNetActions ohnet;
  private DvDevice device;
  private ConnectionManagerProvider cmProvider; 				// Furnizorii de  servicii
  private ContentDirectoryProvider cdProvider;
  private Path configParentDir;		
  private String programVersion;
  private String updateVersion;
  private ServerResourceBundle serverBundle;
  private RuntimeActions runtime;
  private long indexArtLastUpdate;
  private String enableRecentVersion;
  private String enableRecentUpdate;
  private Path recentDir;
  private UserPrincipal rootUserPrincipal;							
  private GroupPrincipal rootGroupPrincipal;
  private String udn;
  private String displayName;

  private class ResourceManager implements IResourceManager						// clasa manageri resurse
    {
	
    	  /* Metoda din IResourceManager: scrie iconita ceruta de dispozitiv
    	   */
      public void writeResource(String uri, int trackingId, List<String> language, IResourceWriter resourceWriter)
      {
        byte[] bytes;

        // Alegerea byte-arilor cu fisierele jpg si png
        if ("minimicon-120.png".equals(uri))
        {
          bytes = Server.this.minimicon120png;
        } else if ("minimicon-48.png".equals(uri))
        {
          bytes = Server.this.minimicon48png;
        } else if ("minimicon-120.jpg".equals(uri))
        {
          bytes = Server.this.minimicon120jpg;
        } else if ("minimicon-48.jpg".equals(uri))
        {
          bytes = Server.this.minimicon48jpg;
        } else
        {
          // An unknown uri returns without writing anything.
          return;
        }

        String mime;
        if (uri.endsWith(".jpg"))									// Gaseste tipul fisierului si zice jpeg
        {
          mime = "image/jpeg";
        } else
        {
          // Example: "minimicon-48.png" gives "image/png".
          mime = "image/" + uri.substring(uri.lastIndexOf('.') + 1);
        }

        resourceWriter.writeResourceBegin(bytes.length, mime);  	// Seteaza tipul mime si dimensiunea
        resourceWriter.writeResource(bytes, bytes.length);
        resourceWriter.writeResourceEnd();
      }
    }

    /**
     * Arrays.copyOf pads with null or truncates. Example: len 3 with one map gives [map, null,
     * null].
     */
    @SafeVarargs
    private static <K, V> Map<K, V>[] newHashMapArray(int len, HashMap<K, V>... maps)		// Metoda de hashmapuri 
    {
      return Arrays.copyOf(maps, len);
    }

   /**
    * The synchronized null check makes repeat calls do nothing, so the device is created only
    * once.
    */
   private synchronized void startDevice()
    {
      if (device == null)
      {
        IDvDeviceFactory factory = ohnet.createDeviceFactory();
        log.debug("Creating UPnP MediaServer device " + udn);
        device = factory.createDeviceStandard(udn, new ResourceManager());			// initializarea dispozitivului
        // The factory is only needed to create the device.
        ohnet.disposeDeviceFactory(factory);

        device.setAttribute("Upnp.Domain", "upnp.org");							// Atributele dispozitivului UPnP
        device.setAttribute("Upnp.Type", "MediaServer");
        device.setAttribute("Upnp.Version", "1");
        device.setAttribute("Upnp.FriendlyName", displayName);
        String port = runtime.getProperty("http", "listenerPort");
        device.setAttribute("Upnp.PresentationUrl", ":" + port + "/");	
        device.setAttribute("Upnp.Manufacturer", "lansalor.com");
        device.setAttribute("Upnp.ModelName", "LansaLor");

        // The icon names here must match those served by ResourceManager.writeResource.
        String path = "/" + udn + "/Upnp/resource/";
        String iconList =
          "<iconList><icon><mimetype>image/png</mimetype><width>120</width><height>120</height><depth>24</depth><url>" +
          path + "minimicon-120.png" +
          "</url></icon>" +
          "<icon><mimetype>image/png</mimetype><width>48</width><height>48</height><depth>24</depth><url>" +
          path + "minimicon-48.png" +
          "</url></icon>" +
          "<icon><mimetype>image/jpeg</mimetype><width>120</width><height>120</height><depth>24</depth><url>" +
          path + "minimicon-120.jpg" +
          "</url></icon>" +
          "<icon><mimetype>image/jpeg</mimetype><width>48</width><height>48</height><depth>24</depth><url>" +
          path + "minimicon-48.jpg" +
          "</url></icon></iconList>";
        device.setAttribute("Upnp.DeviceXmlExtension", iconList);			// Lista iconitelor PNG si JPG

        // Services are initialised before the device is enabled, so it is advertised complete.
        cmProvider = new ConnectionManagerProvider(device);
        cmProvider.init();

        cdProvider = new ContentDirectoryProvider(device);
        cdProvider.init();

        // Pornirea dispozitivului UPnP
        device.setEnabled();
      }
    }

    /**
     * Lets startDevice run from a Runnable; its synchronized guard covers any thread.
     */
    private class DeviceStartAction implements Runnable
    {
      public void run() { startDevice(); }
    }

	private class IndexItemTags					// Parserul tagurilor index si item din configurare
	{
	  private ArrayList<String> ipIndexTagNames = new ArrayList<String>();
	  private ArrayList<String> ipIndexTagCustomNames = new ArrayList<String>();
	  private ArrayList<String> ipIndexTagDisplayNames = new ArrayList<String>();
	  private ArrayList<String> ipIndexTagOriginalNames = new ArrayList<String>();
	  private ArrayList<Integer> ipIndexTagToDisplay = new ArrayList<Integer>();
	  private ArrayList<Integer> ipIndexTagFromDisplay = new ArrayList<Integer>();
	  private ArrayList<String> ipAutoSelectValues = new ArrayList<String>();
	  private int ipRecentlyAddedIndex = -1;
	  private int ipRecentlyPlayedIndex = -1;
	  private ArrayList<String> ipItemTagNames = new ArrayList<String>();
	  private ArrayList<String> ipFileTagNames = new ArrayList<String>();
	  private ArrayList<Character> ipFileTagSort = new ArrayList<Character>();
	  private ArrayList<Character> ipIndexTagSort = new ArrayList<Character>();
	  private ArrayList<Character> ipItemTagSort = new ArrayList<Character>();
	  private ArrayList<String> ipItemTagsPropNames = new ArrayList<String>();
	  private ServerResourceBundle resourceBundle;
	  public ArrayList<String> getIndexTagNames() { return this.ipIndexTagNames; }
	  public ArrayList<String> getIndexTagCustomNames() { return this.ipIndexTagCustomNames; }
	  public ArrayList<String> getIndexTagDisplayNames() { return this.ipIndexTagDisplayNames; }
	  public ArrayList<String> getIndexTagOriginalNames() { return this.ipIndexTagOriginalNames; }
	  public ArrayList<Integer> getIndexTagToDisplay() { return this.ipIndexTagToDisplay; }
	  public ArrayList<Integer> getIndexTagFromDisplay() { return this.ipIndexTagFromDisplay; }
	  public ArrayList<String> getAutoSelectValues() { return this.ipAutoSelectValues; }
	  public int getRecentlyAddedIndex() { return this.ipRecentlyAddedIndex; }
	  public int getRecentlyPlayedIndex() { return this.ipRecentlyPlayedIndex; }
	  public ArrayList<String> getItemTagNames() { return this.ipItemTagNames; }
	  public ArrayList<String> getFileTagNames() { return this.ipFileTagNames; }
	  public ArrayList<Character> getFileTagSort() { return this.ipFileTagSort; }

	  public String parseIndexTags(String indexTags)
	  {
		Locale indexLocale;
		
	    // The bundle is chosen once. serverBundle wins if it is set; otherwise the default display
	    // locale is used.
	    if (this.resourceBundle == null)
	    {
	      if (Server.this.serverBundle != null)
	      {
	        this.resourceBundle = Server.this.serverBundle;
	      }
	      else
	      {
	        indexLocale = Locale.getDefault(Locale.Category.DISPLAY);
	        this.resourceBundle = new ServerResourceBundle(indexLocale);
	      }
	    }
		
	    int s = 0;
	    int length = indexTags.length();				// lista separata prin virgula
        // Blank entries such as "a,,b" are skipped. The first error is returned, and tags added
        // before it stay added.
        while (s < length)
        {
          int e = indexTags.indexOf(',', s);
          if (e < 0) e = indexTags.length();
          String tagName = indexTags.substring(s, e).trim();
          
          if (!"".equals(tagName))
          {
            String errorMessage = addIndexTag(tagName);
            if (errorMessage != null) return errorMessage;
          }
          s = e + 1;
        }
        return null;
	  }

	  public String addIndexTag(String tagSpec)
	  {
        Character sort;
	    // Spec syntax is [+|-]name[=autoSelect][:displayName], or *container[:displayName].
	    // Example: "+Genre=Jazz:Style" gives custom name "Style", autoSelect "Jazz", sort '+' and
	    // tagName "Genre". Callers pass trimmed, non-blank specs.
	    String tagName = tagSpec;
	    String tagCustomName = null;
	    String autoSelect = null;
	    
	    int colonIndex = tagName.indexOf(':');
	    if (colonIndex != -1)
	    {
	      tagCustomName = tagName.substring(colonIndex + 1).trim();
	      tagName = tagName.substring(0, colonIndex).trim();
	      if ("".equals(tagCustomName))
	      {
	        return "Missing display name for index tag '" + tagName + "'";
	      }
	    }

	    boolean isSpecial = (tagName.charAt(0) == '*');
	    if (!isSpecial)
	    {
	      int equalsIndex = tagName.indexOf('=');
	      if (equalsIndex >= 0)
	      {
	        // Rejects an '=' at either end, such as "=Jazz" or "Genre=", so both sides are
	        // non-empty.
	        if (equalsIndex <= 0 || equalsIndex >= tagName.length() - 1)
	        {
	          return "Incorrect syntax for index tag '" + tagName + "'";
	        }
	        autoSelect = tagName.substring(equalsIndex + 1).trim(); 
	        tagName = tagName.substring(0, equalsIndex).trim();
	      } 
	      if (tagName.charAt(0) == SORT_ASCENDING.charValue())
	      {
	        sort = SORT_ASCENDING;
	        tagName = tagName.substring(1);
	      }
	      else if (tagName.charAt(0) == SORT_DESCENDING.charValue())
	      {
	        sort = SORT_DESCENDING;
	        tagName = tagName.substring(1);
	      }
	      else
	      {
	        // Without a prefix, Date, #AudioQuality and #AudioData sort descending and everything
	        // else ascending.
	        sort =
	          ("Date".equalsIgnoreCase(tagName)
	          || "#AudioQuality".equalsIgnoreCase(tagName)
	          || "#AudioData".equalsIgnoreCase(tagName))
	          ? SORT_DESCENDING
	          : SORT_ASCENDING;
	      }
	    }
	    else
	    {
	      // Special containers have no sort. This value is never stored, because specials skip
	      // ipIndexTagSort.
	      sort = ' ';
	    }

	    String nameUpperCase = tagName.toUpperCase();
	    // The sort prefix has already been stripped, so "+#AudioData" passes. '#' names must be in
	    // SPECIAL_INDEX_TAGS. '*' names must be in SPECIAL_CONTAINERS and also need
	    // enableRecent(). Bracketed names collide with internal ones such as [artistValue].
	    if ("ALBUM ARTIST".equals(nameUpperCase)
	      || (tagName.charAt(0) == '[')
	      || (tagName.charAt(0) == '#' && Arrays.binarySearch(SPECIAL_INDEX_TAGS,
	      nameUpperCase) < 0)
	      || (tagName.charAt(0) == '*' && (Arrays.binarySearch(SPECIAL_CONTAINERS,
	      nameUpperCase) < 0 || !enableRecent())))
	    {
	      return "Invalid index tag name '" + tagName + "'";
	    }

	    String tagDisplayName = (tagCustomName != null ? tagCustomName : tagName);
	    String tagValue = null;

	    if (isSpecial)
	    {
	      if (nameUpperCase.equals("*RECENTADDED"))
	      {
	        try
	        {
	          tagValue = this.resourceBundle.getString("text.recently_added");
	        }
	        catch (MissingResourceException e)
	        {
	          Server.this.log.debug("no bundle resource for text.recently_added: " + e);
	        }
	      }
	      else if (nameUpperCase.equals("*RECENTPLAYED"))
	      {
	        try
	        {
	          tagValue = this.resourceBundle.getString("text.recently_played");
	        }
	        catch (MissingResourceException e)
	        {
	          Server.this.log.debug("no bundle resource for text.recently_played: " + e);
	        }
	      }
	    }
	    else
	    {
	      try
	      {
	        // The key comes from the display name, lowercased with spaces as underscores. For
	        // example, "Composer Sort" looks up "tag.composer_sort".
	        tagValue = this.resourceBundle.getString("tag." + tagDisplayName.toLowerCase().replace(' ', '_'));
	      }
	      catch (MissingResourceException e)
	      { 
	      }

	      // When compareVersion ranks "2.2" at or below programVersion, an uncustomised '#' name
	      // gets a second lookup under its own lowercased name.
	      if (compareVersion("2.2", Server.this.programVersion) <= 0)
	      {
	        if (tagValue == null && tagCustomName == null && tagName.charAt(0) == '#')
	        {
	          try
	          {
	            tagValue = this.resourceBundle.getString("tag." + tagName.toLowerCase());
	          }
	          catch (MissingResourceException e)
	          {
	          }
	        }
	      }
	    }
	    // A missing or empty resource falls back to the custom name, or else the tag name.
	    if (tagValue == null || "".equals(tagValue))
	    {
	      tagValue = tagDisplayName;
	    }

	    // Specials never enter ipIndexTagNames, so a repeated container is caught only by the
	    // display-name check below. Both checks ignore case.
	    if (isIndexTagName(tagName))
	    { 
	      return "Duplicate index tag name '" + tagName + "'";
	    }
	    for (int i = 0; i < ipIndexTagDisplayNames.size(); i++)
	    {
	      if (tagValue.equalsIgnoreCase(ipIndexTagDisplayNames.get(i)))
	      {
	        return "Duplicate index tag display name '" + tagValue + "'";
	      }
	    }

	    if (!isSpecial)
	    {
	      Server.this.log.debug("addIndexTag: tagName=" + tagName +
	        " sortDirection=" + sort +" autoSelect=" + autoSelect +
	        " tagCustomName=" + tagCustomName + " tagDisplayName=" + tagValue );

	      // Each display slot gets a fromDisplay entry (tag index, or -1 for a special container);
	      // only real tags get a toDisplay entry. The size is read before the name is added, so it
	      // is the new tag's index. Example: "Artist,*RecentAdded,Genre" gives names [Artist,
	      // Genre], fromDisplay [0, -1, 1], toDisplay [0, 2] and ipRecentlyAddedIndex 1.
	      ipIndexTagFromDisplay.add(ipIndexTagNames.size()); 
	      ipIndexTagToDisplay.add(ipIndexTagDisplayNames.size());
	      ipIndexTagNames.add(tagName);
	      ipIndexTagSort.add(sort);
	      ipAutoSelectValues.add(autoSelect); 
	    }
	    else    // is Special
	    { 
	      Server.this.log.debug("addIndexTag: isSpecial=true tagName=" + tagName +
	        " tagCustomName=" + tagCustomName +" tagDisplayName=" + tagValue );

	      ipIndexTagFromDisplay.add(-1);

	      if (nameUpperCase.equals("*RECENTADDED"))
	      {
	        ipRecentlyAddedIndex = ipIndexTagDisplayNames.size();
	      }
	      else if (nameUpperCase.equals("*RECENTPLAYED"))
	      {
	        ipRecentlyPlayedIndex = ipIndexTagDisplayNames.size();
	      }
	    }

	    ipIndexTagCustomNames.add(tagCustomName);
	    ipIndexTagDisplayNames.add(tagValue);
	    ipIndexTagOriginalNames.add(tagName);

	    return null;
	  }

	  public boolean isIndexTagName(String tag)
	  {
	    for (int i = 0; i < ipIndexTagNames.size(); i++)
	    {
	      if (tag.equalsIgnoreCase(ipIndexTagNames.get(i)))
	        return true;
	    }
	    return false;
	  }

	  public String parseItemTags(String itemTags)
	  {
	    for (int s = 0; s < itemTags.length(); )
	    {
	      int e = itemTags.indexOf(',', s);
	      if (e == -1) e = itemTags.length();
	      String tagName = itemTags.substring(s, e).trim();

	      if (!"".equals(tagName))
	      {
	        Character sort;
	        if (tagName.charAt(0) == SORT_ASCENDING.charValue())
	        {
	          sort = SORT_ASCENDING;
	          tagName = tagName.substring(1);
	        }
	        else if (tagName.charAt(0) == SORT_DESCENDING.charValue())
	        {
	          sort = SORT_DESCENDING;
	          tagName = tagName.substring(1);
	        }
	        else
	        {
	          sort =
	            ("Date".equalsIgnoreCase(tagName)
	            || "#AudioQuality".equalsIgnoreCase(tagName)
	            || "#AudioData".equalsIgnoreCase(tagName))
	            ? SORT_DESCENDING
	            : SORT_ASCENDING;
	        }
	        String nameUpperCase = tagName.toUpperCase();
	        if ("ALBUM ARTIST".equals(nameUpperCase)
	          || (tagName.indexOf('=') >= 0)
	          || (tagName.charAt(0) == '[')
	          || (tagName.charAt(0) == '*')
	          || (tagName.charAt(0) == '#' && Arrays.binarySearch(SPECIAL_ITEM_TAGS, nameUpperCase) < 0))
	        {
	          return "Invalid item tag name '" + tagName + "'";
	        }

	        // An item tag may repeat an index tag only for #AudioData and #AudioFormat. This needs
	        // parseIndexTags to have run first.
	        for (int i = 0; i < ipIndexTagNames.size(); i++)
	        {
	          if (tagName.equalsIgnoreCase(ipIndexTagNames.get(i)))
	          {
	            if (!"#AudioData".equalsIgnoreCase(tagName) &&
	              !"#AudioFormat".equalsIgnoreCase(tagName))
	            {
	              return "Item tag name '" +tagName + "' is listed in indexTags";
	            }
	            else
	            {
	              Server.this.log.debug(
	                "Item tag name " + tagName + " is also in indexTags");
	            }
	          }
	        }
	        for (int i = 0; i < ipItemTagsPropNames.size(); i++)
	        {
	          if (tagName.equalsIgnoreCase(ipItemTagsPropNames.get(i)))
	          {
	            return "Duplicate item tag name '" + tagName + "'";
	          }
	        }

	        ipItemTagsPropNames.add(tagName);
	        ipItemTagSort.add(sort);
	      }

	      s = e + 1;
	    }

	    // Appends to the file-tag lists on every call, so run this once per IndexItemTags.
	    return configureFileTags();
	  }

	  private String configureFileTags()
	  {
	    for (int i = 0; i < ipIndexTagNames.size(); i++)
	    {
	      String tagName = ipIndexTagNames.get(i);
	      ipFileTagSort.add(ipIndexTagSort.get(i));
	      String fileTagName = tagName.toUpperCase();
	      // "All Artists" indexes the ARTIST file tag. "Artist" indexes [artistIndex] instead,
	      // leaving ARTIST free for the item list.
	      if ("ALL ARTISTS".equals(fileTagName))
	        { 		
	        fileTagName = "ARTIST";
	        ipItemTagNames.add("Artist");
	        }
	      else if ("ARTIST".equals(fileTagName))
	        { 		
	        fileTagName = "[artistIndex]";
	        ipItemTagNames.add(fileTagName);
	        } 		
	      else
	        { 		
	        ipItemTagNames.add(tagName);
	        }
	      ipFileTagNames.add(fileTagName);
	    }

	    for (int i = 0; i < ipItemTagsPropNames.size(); i++)
	    {
	      String tagName = ipItemTagsPropNames.get(i);
	      String fileTagName = tagName.toUpperCase();
	      Character sort = ipItemTagSort.get(i);
	      // An item tag already present as a file tag (uppercase match) is not added twice.
	      // Example: index "Genre" with item "Date" gives file tags [GENRE, DATE, ARTIST,
	      // [artistValue]].
	      int fileTagIndex = ipFileTagNames.indexOf(fileTagName);
	      if (fileTagIndex >= 0)
	      {
	        // Compared by identity, which holds because every stored sort value is one of the two
	        // shared constants. Example: index "All Artists" stores ARTIST ascending, so item
	        // "-Artist" fails here.
	        if (sort != ipFileTagSort.get(fileTagIndex))
	        {
	          return "Conflicting sort direction for item tag name '" + tagName + "'";
	        }
	      }
	      else
	      {
	        ipItemTagNames.add(tagName);
	        ipFileTagNames.add(fileTagName);
	        ipFileTagSort.add(sort);
	      }
	    }

	    // ARTIST is always present, ascending if added here, and [artistValue] is always the last
	    // entry.
	    if (!ipFileTagNames.contains("ARTIST"))
	    {
	      ipItemTagNames.add("Artist");
	      ipFileTagNames.add("ARTIST");
	      ipFileTagSort.add(SORT_ASCENDING);
	    }
	    ipItemTagNames.add("[artistValue]");
	    ipFileTagNames.add("[artistValue]");
	    ipFileTagSort.add(SORT_ASCENDING);

	    return null;
	  }
	}

	private void updateMelcoPermissions(Set<PosixFilePermission> dirPermissions,
	Set<PosixFilePermission> filePermissions)
	{
	  // The directory is updated first. Entries are not recursed into, and a listing failure
	  // leaves the directory's own changes in place.
	  updateFilePermissions(recentDir, dirPermissions);

	  try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(recentDir))
     	{
        for (Path file : directoryStream)
      {
        updateFilePermissions(file, filePermissions);
      }
     }
	 catch (IOException e)
	  {
	    log.warning("Error listing files in recent directory");
	  }
	}

	private void updateFilePermissions(Path path, Set<PosixFilePermission> permissions)
	{
	  // The owner, group and mode steps are separate, so one failure does not skip the others.
	  // Each writes only when the value differs.
	  try
	  {
	    if (!Files.getOwner(path).equals(rootUserPrincipal))
	    {
	      log.debug("updateFilePermissions: setting owner for " + path);
	      Files.setOwner(path, rootUserPrincipal);
	    }
	  }
	  catch (IOException e)
	  {
	    log.errorEx("LansaLor: error setting owner for " + path, e);
	  }

	  try
	  {
	    // Needs a file system with a POSIX attribute view.
	    PosixFileAttributeView attributeView = Files.getFileAttributeView(path, PosixFileAttributeView.class);
	    PosixFileAttributes attributes = attributeView.readAttributes();
	    GroupPrincipal group = attributes.group();
	    if (!group.equals(rootGroupPrincipal))
	    {
	      log.debug("updateFilePermissions: setting group for " + path);
	      attributeView.setGroup(rootGroupPrincipal);
	    }
	  }
	  catch (IOException e)
	  {
	    log.errorEx("LansaLor: error setting group for " + path, e);
	  }

	  try
	  {
	    if (!Files.getPosixFilePermissions(path).equals(permissions))
	    {
	      log.debug("updateFilePermissions: setting permissions for " + path);
	      Files.setPosixFilePermissions(path, permissions);
	    }
	  }
	  catch (IOException e)
	  {
	    log.errorEx("LansaLor: error setting permissions for " + path, e);
	  }
	}

	private boolean enableRecent()
	{
	  log.debug("enableRecent: programVersion=" + programVersion + " updateVersion=" + updateVersion);
	  // True when compareVersion ranks enableRecentVersion at or below programVersion, or
	  // enableRecentUpdate below updateVersion.
	  return compareVersion(enableRecentVersion, programVersion) <= 0 ||
	    compareVersion(enableRecentUpdate, updateVersion) < 0;
	}

	private void deleteOldProfiles(String dirName)
	{
	  Path profilesDir = configParentDir.resolve(dirName);
	  // A missing directory is a no-op. Only direct entries are deleted, so a subdirectory makes
	  // both its own delete and the final directory delete fail with just a warning.
	  if (!Files.exists(profilesDir)) return;
	  try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(profilesDir))
	  {
		  
		for (Path path : directoryStream)
		{
		  log.debug("deleting old profile file " + path);
		  try
		  {
			Files.delete(path);
		  }
		  catch (IOException e)
		  {
		log.warning("Error deleting old profile file " + path);
		  }
		}
	  }
	  catch (IOException e)
	  {
	    log.warning("Error listing old profile files");
	  }

	  try
	  {
	    Files.delete(profilesDir);
	  }
	  catch (IOException e)
	  {
	    log.warning("Error deleting old profiles directory " + profilesDir);
	  }
	}

	/**
	 * synchronized because a long field read and written across threads is not guaranteed atomic
	 * without it.
	 */
	private synchronized void setIndexArtLastUpdate()
	{
	  indexArtLastUpdate = System.currentTimeMillis();
	}

	private synchronized long getIndexArtLastUpdate()
	{
	  return indexArtLastUpdate;
	}

	private void checkServerBundle()
	{

	  Enumeration<String> keys = serverBundle.getKeys();
	  while (keys.hasMoreElements())
	  {
		String key = keys.nextElement();
		String value = serverBundle.getString(key);
		// Only logs empty "text." values; addIndexTag already falls back to the display name for
		// those.
		if (key.startsWith("text.") && "".equals(value))
		{
		  log.error("ServerBundle key " + key + " has empty value");
		}
	  }
	}

	private Path checkPackageDirs(Path relativePath, String packageDir)	// cauta fisierul in subdirectoarele *.dir
	{
	  // A null packageDir gives null. Otherwise the first *.dir subdirectory holding relativePath
	  // as a regular file wins; directory stream order is not defined, so with several matches the
	  // choice is arbitrary.
	  if (packageDir != null)
	  {

		  DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>()
		{ 
	    public boolean accept(Path path) throws IOException
	    {
	      return (Files.isDirectory(path) && path.toString().endsWith(".dir"));
	    }
	  };

	  Path dir = Paths.get(packageDir);

	  try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dir, filter))
	  {
		for (Path subDir : directoryStream)
		{
		  Path filePath = subDir.resolve(relativePath);
		  if (Files.isRegularFile(filePath))
		  {
			return filePath;
		  }
		}
	  }
	  catch (IOException e)
	  {
		// A listing error is treated the same as not found.
		log.debug("checkPackageDirs error: " + e.getMessage());
		return null;
	  }
	}
	  return null;
	}
}

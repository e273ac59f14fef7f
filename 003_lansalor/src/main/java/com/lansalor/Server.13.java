/*
 * Shared helpers for a media server component. They strip characters the platform rejects from
 * file names, build paths even when the default file system rejects a string, and detect the host
 * platform. They intern tag strings as one object per distinct value, and track temporarily hidden
 * containers together with the update IDs reported for them. Tag text is normalized to NFC,
 * encoded as UTF-8 and interned through maps keyed by hash code, so equal values can be compared
 * by reference. Hidden-container entries sit in a slot list guarded by contentsHiddenLock; each
 * accessor first expires entries idle for over 15 seconds. Expiring or showing an entry can raise
 * systemUpdateID under updateIDLock, so contentsHiddenLock is always taken first.
 */
package com.lansalor;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener
{
  public static final Charset UTF8_CHARSET = Charset.forName( "UTF-8" );

  /**
   * Tag indices checked by getTagUpnpClass; they also index customTag, tagValueMaps and
   * displayFormats.
   */
  private int ARTISTINDEX_TAG;
  private int GENRE_TAG;
  private int ALBUMARTIST_TAG;
  private int ARTIST_TAG;
  private int COMPOSER_TAG;
  /**
   * Index of the shared map holding plain interned values, used by non-custom tags and wrapped by
   * custom ones.
   */
  private int NO_TAG;
  private Log log;
  private Context context;
  /**
   * Slots can be null after an entry expires or is shown, so indices stay stable and freed slots
   * are reused; access only while holding contentsHiddenLock.
   */
  private ArrayList<ContentsHiddenState> contentsHidden;
  private Object contentsHiddenLock;
  /**
   * Counter behind currentIDSuffix, advanced under this object's monitor.
   */
  private int lastCurrentID;
  private Object updateIDLock = new Object();
  /**
   * Indexed by tag; only the ARTIST_TAG entry is consulted here.
   */
  private TagValueFormat[] displayFormats;
  /**
   * Per tag, true when its values get their own map in tagValueMaps and are wrapped by
   * newIdentityStringCustom.
   */
  private boolean[] customTag;
  /**
   * Key given to each new IdentityValue, incremented once per created value.
   */
  private int nextKey;

  // Nested classes -----------------------------------------------------------

  @SuppressWarnings("serial")
  private class TagValueMap extends HashMap<Integer,Object>
  {
  }

  /**
   * A rule returns null from createIdentityValue to decline, letting createValueFromRules try the
   * next rule.
   */
  private abstract class CustomTagRule
  {
    protected int customType;

    public CustomTagRule( int customType )
    {
      this.customType = customType;
    }

    public abstract IdentityString createIdentityValue( int tag, String tagValue, byte[] bytes );
  }

  @SuppressWarnings("serial")
  private class IdentityStringList extends ArrayList<IdentityString>
  {
    public IdentityStringList()
    {
    }

    public IdentityStringList( Collection<? extends IdentityString> collection )
    {
      super( collection );
    }

    public IdentityStringList( int capacity )
    {
      super( capacity );
    }
  }

  /**
   * Caches compare stored values against candidate UTF-8 bytes through compareEqual; once
   * interned, equality is by reference.
   */
  private interface IdentityString
  {
    public byte[] getBytes();
    public int getKey();
    public boolean equalsValue( IdentityString value );
    public boolean compareEqual( byte[] value );
    public int compareAlpha( IdentityString value );
    public int compareNumeric( IdentityString value );
    public int getCollation();
  }

  /**
   * Removes, rather than replaces, each forbidden character, copying the runs between them. For
   * example "a:b?c" becomes "abc" on Windows, while elsewhere only '/' and NUL are dropped.
   * Returns the same String instance when nothing is removed.
   */
  private static String checkFileName( String fileName )
  {
    int index;
    int start;
    int limit;

    char[] problemChars;
    int lowest;

    StringBuilder sb = null;

    if (isWindows()) {
      // Must stay in ascending order because Arrays.binarySearch below needs a sorted array.
      problemChars = new char[]{ '"', '*', '/', ':', '<', '>', '?', '\\', '|' };
      // On Windows control characters below space are also removed; elsewhere only char 0 is.
      lowest = 32;

    }
    else {
      problemChars = new char[]{ '/' };
      lowest = 1;
    }

    start = 0;
    limit = fileName.length();
    for (index = 0; index < limit; ++index)
    {
      char next = fileName.charAt( index );
      if ((Arrays.binarySearch( problemChars, next ) >= 0) || (next < lowest))
      {
        // The builder is created only on the first bad character, so clean names allocate nothing.
        if (sb == null) sb = new StringBuilder();

        if (start < index)
          sb.append( fileName.substring( start, index ));

        // Skips the bad character; the next copied run starts after it.
        start = index + 1;
      }
    }

    if (sb != null) {
      // Appends the tail after the last removed character, e.g. "c" in "a:b?c".
      if (start < limit)
        sb.append( fileName.substring( start ));

      return sb.toString();
    }

    return fileName;
  }

  /**
   * Maps a short rate label to hertz, e.g. "88" gives 88200; any other string, including null,
   * gives 0.
   */
  public static int getSampleRateValue( String str )
  {
    return "44".equals( str ) ? 44100 : "48".equals( str ) ? 48000 :
        "88".equals( str ) ? 88200 : "96".equals( str ) ? 96000 :
        "176".equals( str ) ? 176400 : "192".equals( str ) ? 192000 :
        "352".equals( str ) ? 352800 : "384".equals( str ) ? 384000 : 0;
  }

  private static boolean isWindows()
  {
    String systemProperty = System.getProperty( "os.name" );
    return ((systemProperty != null) && systemProperty.startsWith( "Windows" ));
  }

  /**
   * Unlike isWindows this does not guard against a missing os.name property.
   */
  private static boolean isMacOSX()
  {
    return System.getProperty( "os.name" ).startsWith( "Mac OS X" );
  }

  /**
   * Detects one packaged install from the suffix of the library-extension directory property;
   * false when the property is absent.
   */
  private boolean isQNAP()
  {
    String systemProperty = context.getSystemProperty( ".libExtDir" );
    return ((systemProperty != null) && systemProperty.endsWith( ".qpkg/LansaLor/libext" ));
  }

  private boolean isSynology()
  {
    String systemProperty = context.getSystemProperty( ".libExtDir" );
    return ((systemProperty != null) && systemProperty.endsWith( "@appstore/LansaLor/libext" ));
  }

  /**
   * These two checks need an exact directory match, so a relocated install is not recognised.
   */
  private boolean isASUSTOR()
  {
    return ("/volume1/.@plugins/AppCentral/lansalor/libext".equals( context.getSystemProperty( ".libExtDir" )));
  }

  private boolean isReadyNAS()
  {
    return ("/etc/frontview/addons/bin/LANSALOR/libext".equals( context.getSystemProperty( ".libExtDir" )));
  }

  /**
   * Checked wrapper so callers must handle a path that neither Paths.get nor the File/URI route
   * could build.
   */
  @SuppressWarnings("serial")
  public static class CreatePathException extends Exception
  {
    public CreatePathException( RuntimeException cause )
    {
      super( cause );
    }
  }

  /**
   * Tries Paths.get first. If the string is rejected, it goes through File and a URI, and a
   * relative name is turned back into a path relative to the working directory.
   */
  private Path createPath( String fileName ) throws CreatePathException
  {
    Path path;
    try {
      path = Paths.get( fileName );
    }
    catch (InvalidPathException ivpe) {
      try {
        File fl = new File( fileName );
        URI uri = fileToURI( fl );
        if (fl.isAbsolute()) {
          path = Paths.get( uri );
        }
        else {
          String cwd = System.getProperty( "user.dir" );
          Path cwdPath = Paths.get( fileToURI( new File( cwd )));
          // Relativizing against the working directory's URI path keeps the result relative, as
          // the input was.
          path = cwdPath.relativize( Paths.get( uri ));
        }
      }
      catch (IllegalArgumentException iae) {
        // Only IllegalArgumentException and its subclasses are wrapped; other runtime exceptions
        // propagate unchanged.
        throw new CreatePathException( iae );
      }
    }
    return path;
  }

  /**
   * Same fallback as the one-argument form, but the result is always built from the joined File's
   * URI.
   */
  private Path createPath( String first, String second ) throws CreatePathException
  {
    Path path;
    try {
      path = Paths.get( first, second );
    }
    catch (InvalidPathException ivpe) {
      try {
        File fl = new File( first, second );
        URI uri = fileToURI( fl );
        path = Paths.get( uri );
      }
      catch (IllegalArgumentException iae) {
        throw new CreatePathException( iae );
      }
    }
      
    return path;
  }

  public Path createPath( Path first, String second ) throws CreatePathException
  {
    Path path;
    try {
      // resolve returns second unchanged when second is absolute.
      path = first.resolve( second );
    }
    catch (InvalidPathException ivpe) {
      try {
        File fl = new File( first.toFile(), second );
        URI uri = fileToURI( fl );
        path = Paths.get( uri );
      }
      catch (IllegalArgumentException iae) {
        throw new CreatePathException( iae );
      }
    }
    return path;
  }

  private static String toUnicode( String str )
  {
    StringBuilder sb = new StringBuilder();
    for (int index = 0; index < str.length(); ++index)
    {
      char next = str.charAt( index );
      if (next < 128)
        sb.append( next );
      else
        sb.append( String.format( "\\u%04x", (int)next ));
    }
    return sb.toString();
  }

  /**
   * Checks only ASCII digits in [start, limit); an empty range yields true.
   */
  private static boolean isNumeric( String str, int start, int limit )
  {
    for (int index = start; index < limit; ++index) {
      char next = str.charAt( index );
      if ((next < '0') || (next > '9'))
        return false;
    }
    return true;
  }

  /**
   * Artist-like tags map to the musicArtist container class, the genre tag to musicGenre, and
   * every other tag to null.
   */
  private String getTagUpnpClass( int key )
  {
    String upnpClass;

    if ((key == ALBUMARTIST_TAG) ||
        (key == ARTIST_TAG) ||
        (key == ARTISTINDEX_TAG) ||
        (key == COMPOSER_TAG) ||
        isArtistAuthorRole( key ) ||
        displayFormats[ARTIST_TAG].usesTag( key ))
    {
      upnpClass = "object.container.person.musicArtist";
    }
    else if (key == GENRE_TAG)
    {
      upnpClass = "object.container.genre.musicGenre";
    }
    else
    {
      upnpClass = null;
    }

    return upnpClass;
  }

  private synchronized String currentIDSuffix()
  {
    // Pre-increments, so the first suffix is ".1" and fresh IDs differ from the ".0" default that
    // currentVersion returns.
    return ".".concat( Integer.toString( ++lastCurrentID ));
  }

  // Compares update IDs as unsigned 32-bit values.
  private static int compareUpdateID( int updateID1, int updateID2 )
  {
    // Subtracts in 64 bits and keeps the low 32 bits, giving a wraparound order. For example,
    // comparing 1 with 0xffffffff gives 1 - 4294967295 = -4294967294, whose low 32 bits are 2, so
    // 1 counts as later.
    return (int)((updateID1 & 0xffffffffL) - (updateID2 & 0xffffffffL));
  }

  private int getSystemUpdateID()
  {
    synchronized (updateIDLock) {
      return systemUpdateID;
    }
  }

  /**
   * Guarded by updateIDLock, including reads through getSystemUpdateID.
   */
  private int systemUpdateID;

  /**
   * Moves systemUpdateID past the IDs handed out for a hidden entry. Example: system 10, min 8,
   * parent 12 yields 13, which is stored and saved; a parent ID of 7, below min, is ignored.
   */
  private void checkHiddenUpdateID( ContentsHiddenState state )
  {
    int minUpdateID = state.getMinUpdateID();
    int parentUpdateID = state.getParentUpdateID();
    int contentUpdateID = state.getContentUpdateID();
    synchronized (updateIDLock) {
      int newUpdateID = systemUpdateID;
      if ((compareUpdateID( parentUpdateID, minUpdateID ) >= 0) &&
          (compareUpdateID( parentUpdateID + 1, newUpdateID ) > 0))
        newUpdateID = parentUpdateID + 1;
  
      // Content IDs count only for containers whose ID ends in ".0".
      if (state.getContainerID().endsWith( ".0" ) &&
          (compareUpdateID( contentUpdateID, minUpdateID ) >= 0) &&
          (compareUpdateID( contentUpdateID + 1, newUpdateID ) > 0))
        newUpdateID = contentUpdateID + 1;
  
      // Only a move forward is stored and saved, so the system ID never goes back here.
      if (compareUpdateID( newUpdateID, systemUpdateID ) > 0) {
        systemUpdateID = newUpdateID;
  
        long updateID2 = systemUpdateID & 0xffffffffL;
        log.debug( "checkHiddenUpdateID: systemUpdateID=" + updateID2 );
        saveSystemUpdateID( updateID2 );
      }
    }
  }

  /**
   * Caller must hold contentsHiddenLock. Entries idle for more than 15000 ms first push the system
   * update ID, then free their slot.
   */
  private void resetContentsHidden( long timeNow )
  {
    for (int listIndex = 0; listIndex < contentsHidden.size(); ++listIndex) {
      ContentsHiddenState state = contentsHidden.get( listIndex );
      if ((state != null) && ((state.getLastAccess() + 15000L) < timeNow)) {
        log.debug( "resetContentsHidden: containerID=" + state.getContainerID() + " removing " + listIndex );
        checkHiddenUpdateID( state );
        contentsHidden.set( listIndex, null );
      }
    }
  }

  private void hideContents( String containerID, String parentID, String contentID )
  {
    synchronized (contentsHiddenLock) {
      long timeNow = System.currentTimeMillis();
      // Expires stale entries first so an expired container is re-added instead of renewed.
      resetContentsHidden( timeNow );
  
      for (int listIndex = 0; listIndex < contentsHidden.size(); ++listIndex) {
        ContentsHiddenState state = contentsHidden.get( listIndex );
        if ((state != null) && containerID.equals( state.getContainerID() )) {
          log.debug( "hideContents: containerID=" + containerID + " renewing " + listIndex );
          state.setLastAccess( timeNow );
          return;
        }
      }
  
      // containerID must contain a '.', otherwise substring gets -1 and throws.
      int dotIndex = containerID.lastIndexOf( '.' );
      String baseID = containerID.substring( 0, dotIndex );
      // Example: "12.0" with lastCurrentID 4 gives baseID "12" and currentID "12.5".
      String currentID = baseID.concat( currentIDSuffix() );
      // Every live entry sharing the base gets the new current ID, so currentVersion reports the
      // newest version for the base.
      for (int listIndex = 0; listIndex < contentsHidden.size(); ++listIndex) {
        ContentsHiddenState state = contentsHidden.get( listIndex );
        if ((state != null) && baseID.equals( state.getBaseID() )) {
          log.debug( "hideContents: containerID=" + state.getContainerID() + " updating " + listIndex );
          state.setCurrentID( currentID );
        }
      }
  
      ContentsHiddenState newState =
          new ContentsHiddenState( containerID, parentID, baseID, currentID, contentID, timeNow );
      // Reuses the first freed slot before growing the list.
      for (int listIndex = 0; listIndex < contentsHidden.size(); ++listIndex)
        if (contentsHidden.get( listIndex ) == null) {
          log.debug( "hideContents: containerID=" + containerID + " setting " + listIndex );
          contentsHidden.set( listIndex, newState );
          return;
        }
  
      log.debug( "hideContents: containerID=" + containerID + " adding " + contentsHidden.size() );
      contentsHidden.add( newState );
    }
  }

  /**
   * Removes only the first matching entry; a missing container does nothing beyond expiring stale
   * entries.
   */
  private void showContents( String containerID )
  {
    synchronized (contentsHiddenLock) {
      long timeNow = System.currentTimeMillis();
      resetContentsHidden( timeNow );

      // checkHiddenUpdateID runs before the slot is cleared, so showing an entry advances the
      // system ID like expiry does.
      for (int listIndex = 0; listIndex < contentsHidden.size(); ++listIndex) {
        ContentsHiddenState state = contentsHidden.get( listIndex );
        if ((state != null) && containerID.equals( state.getContainerID() )) {
          log.debug( "showContents: containerID=" + containerID + " removing " + listIndex );
          checkHiddenUpdateID( state );
          contentsHidden.set( listIndex, null );
          break;
        }
      }
    }
  }

  private boolean isContentsHidden( String containerID )
  {
    synchronized (contentsHiddenLock) {
      long timeNow = System.currentTimeMillis();
      resetContentsHidden( timeNow );

      for (int listIndex = 0; listIndex < contentsHidden.size(); ++listIndex) {
        ContentsHiddenState state = contentsHidden.get( listIndex );
        if ((state != null) && containerID.equals( state.getContainerID() )) {
          log.debug( "isContentsHidden: containerID=" + containerID + " matches " + listIndex );
          return true;
        }
      }

      log.debug( "isContentsHidden: containerID=" + containerID + " not found" );
      return false;
    }
  }

  /**
   * Returns the largest, in wraparound order, of the system ID and the min and parent or content
   * IDs of entries matching objectID. It then records that value on those entries, so later calls
   * for the same object do not report a smaller ID.
   */
  private int computeUpdateID( String objectID )
  {
    synchronized (contentsHiddenLock) {
      long timeNow = System.currentTimeMillis();
      resetContentsHidden( timeNow );

      // This local hides the field; the field itself is not changed here.
      int systemUpdateID = getSystemUpdateID();
      boolean updating = false;
      for (int listIndex = 0; listIndex < contentsHidden.size(); ++listIndex) {
        ContentsHiddenState state = contentsHidden.get( listIndex );
        if (state == null) continue;

        // An entry whose parent and content IDs both equal objectID is treated only as a parent
        // match.
        if (objectID.equals( state.getParentID() )) {
          log.debug( "computeUpdateID: parentID=" + objectID + " matches " + listIndex );
          updating = true;

          int minUpdateID = state.getMinUpdateID();
          if (compareUpdateID( minUpdateID, systemUpdateID ) > 0) {
            log.debug( "computeUpdateID: parentID=" + objectID + " minUpdateID=" + minUpdateID );
            systemUpdateID = minUpdateID;
          }

          int parentUpdateID = state.getParentUpdateID();
          if (compareUpdateID( parentUpdateID, systemUpdateID ) > 0) {
            log.debug( "computeUpdateID: parentID=" + objectID + " parentUpdateID=" + parentUpdateID );
            systemUpdateID = parentUpdateID;
          }

        } else if (objectID.equals( state.getContentID() )) {
          log.debug( "computeUpdateID: contentID=" + objectID + " matches " + listIndex );
          updating = true;

          int minUpdateID = state.getMinUpdateID();
          if (compareUpdateID( minUpdateID, systemUpdateID ) > 0) {
            log.debug( "computeUpdateID: contentID=" + objectID + " minUpdateID=" + minUpdateID );
            systemUpdateID = minUpdateID;
          }

          int contentUpdateID = state.getContentUpdateID();
          if (compareUpdateID( contentUpdateID, systemUpdateID ) > 0) {
            log.debug( "computeUpdateID: contentID=" + objectID + " contentUpdateID=" + contentUpdateID );
            systemUpdateID = contentUpdateID;
          }
        }
      }

      // With no match, the current system ID is returned and no entry changes.
      if (updating) {
        for (int listIndex = 0; listIndex < contentsHidden.size(); ++listIndex) {
          ContentsHiddenState state = contentsHidden.get( listIndex );
          if (state == null) continue;
  
          if (objectID.equals( state.getParentID() )) {
            if (compareUpdateID( systemUpdateID, state.getParentUpdateID() ) != 0) {
              log.debug( "computeUpdateID: parentID=" + objectID + " updating " + listIndex );
              state.setParentUpdateID( systemUpdateID );
            }
          } else if (objectID.equals( state.getContentID() )) {
            if (compareUpdateID( systemUpdateID, state.getContentUpdateID() ) != 0) {
              log.debug( "computeUpdateID: contentID=" + objectID + " updating " + listIndex );
              state.setContentUpdateID( systemUpdateID );
            }
          }
        }
      }

      return systemUpdateID;
    }
  }

  /**
   * Returns the current ID of the first live entry with this base, else the base plus ".0".
   */
  private String currentVersion( String baseID )
  {
    synchronized (contentsHiddenLock) {
      long timeNow = System.currentTimeMillis();
      resetContentsHidden( timeNow );
  
      for (int listIndex = 0; listIndex < contentsHidden.size(); ++listIndex) {
        ContentsHiddenState state = contentsHidden.get( listIndex );
        if ((state != null) && baseID.equals( state.getBaseID() ))
          return state.getCurrentID();
      }

      return baseID.concat( ".0" );
    }
  }

  /**
   * Uses the identity hash, so an overridden toString or hashCode does not affect the result.
   */
  private String objectToString( Object object )
  {
    return object.getClass().getName() + '@' + Integer.toHexString( System.identityHashCode( object ));
  }

  /**
   * Relies on interning: single values and list elements are compared by reference. Null equals
   * only null, and any other non-IdentityString is expected to be an IdentityStringList.
   */
  private boolean tagValuesEqual( Object object1, Object object2 )
  {
    if (object1 == null) {
      if (object2 != null) return false;
    }
    else if (object1 instanceof IdentityString) {
      if (object1 != object2) return false;
    }
    else {
      IdentityStringList list1 = (IdentityStringList)object1;
      if (!(object2 instanceof IdentityStringList)) return false;
      IdentityStringList list2 = (IdentityStringList)object2;
      if (list1.size() != list2.size()) return false;
      for (int index = 0; index < list1.size(); ++index)
        if (list1.get( index ) != list2.get( index )) return false;
    }
    return true;
  }

  /**
   * One map per tag index, keyed by String hash code; each entry holds one IdentityString or an
   * IdentityString[] of colliding values.
   */
  private TagValueMap[] tagValueMaps;

  // A map entry is either a single IdentityString or an array of them
  // when several values share the same hash code.
  private IdentityString cachedNoTagValue( byte[] bytes, Integer key )
  {
    TagValueMap tagValueMap = tagValueMaps[NO_TAG];
    Object locObj = tagValueMap.get( key );
    // First value for this hash: stored directly, without an array.
    if (locObj == null)
    {
      IdentityValue value = new IdentityValue( bytes, nextKey++ );
      tagValueMap.put( key, value );
      return value;
    }
    else if (locObj instanceof IdentityString)
    {
      IdentityString locVal = (IdentityString)locObj;
      if (locVal.compareEqual( bytes ))
        return locVal;

      // A hash collision with different bytes turns the single entry into a two-element array.
      IdentityValue value = new IdentityValue( bytes, nextKey++ );
      IdentityString[] longerList = new IdentityString[2];
      longerList[0] = locVal;
      longerList[1] = value;
      tagValueMap.put( key, longerList );
      return value;
    }

    IdentityString values[] = (IdentityString[])locObj;
    for (int arrayIndex = 0; arrayIndex < values.length; ++arrayIndex) {
      IdentityString locVal = values[arrayIndex];
      if (locVal.compareEqual( bytes ))
        return locVal;
    }

    // The array is replaced by a copy one element longer rather than grown in place.
    IdentityValue value = new IdentityValue( bytes, nextKey++ );
    IdentityString[] longerArray = new IdentityString[values.length + 1];
    System.arraycopy( values, 0, longerArray, 0, values.length );
    longerArray[values.length] = value;
    tagValueMap.put( key, longerArray );
    return value;
  }

  private IdentityString cachedTagValue( int tag, String tagValue )
  {
    // Normalize to NFC.
    String normalizedValue =
    Normalizer.isNormalized( tagValue, Normalizer.Form.NFC ) ?
        tagValue : Normalizer.normalize( tagValue, Normalizer.Form.NFC );
    // NFC first means composed and decomposed spellings, e.g. "e" plus combining acute versus "é",
    // give the same bytes and hash.
    byte[] bytes = normalizedValue.getBytes( Server.UTF8_CHARSET );
    Integer key = normalizedValue.hashCode();
    // Non-custom tags share the NO_TAG map, so one string yields the same object under any such
    // tag.
    TagValueMap tagValueMap = customTag[tag] ? tagValueMaps[tag] : tagValueMaps[NO_TAG];
    Object locObj = tagValueMap.get( key );
    if (locObj == null)
    {
      IdentityString value = customTag[tag] ? newIdentityStringCustom( bytes ) :
          new IdentityValue( bytes, nextKey++ );
      tagValueMap.put( key, value );
      return value;
    }
    else if (locObj instanceof IdentityString)
    {
      IdentityString locVal = (IdentityString)locObj;
      if (locVal.compareEqual( bytes ))
        return locVal;

      IdentityString value = customTag[tag] ? newIdentityStringCustom( bytes ) :
          new IdentityValue( bytes, nextKey++ );
      IdentityString[] longerList = new IdentityString[2];
      longerList[0] = locVal;
      longerList[1] = value;
      tagValueMap.put( key, longerList );
      return value;
    }

    IdentityString values[] = (IdentityString[])locObj;
    for (int arrayIndex = 0; arrayIndex < values.length; ++arrayIndex) {
      IdentityString locVal = values[arrayIndex];
      if (locVal.compareEqual( bytes ))
        return locVal;
    }

    IdentityString value = customTag[tag] ? newIdentityStringCustom( bytes ) :
        new IdentityValue( bytes, nextKey++ );
    IdentityString[] longerArray = new IdentityString[values.length + 1];
    System.arraycopy( values, 0, longerArray, 0, values.length );
    longerArray[values.length] = value;
    tagValueMap.put( key, longerArray );
    return value;
  }

  /**
   * Always uses the tag's own map, so tagValueMaps[tag] must exist; new values are built from
   * oldValue and index.
   */
  private IdentityString cachedTagValue( int tag, String tagValue, int index, IdentityString oldValue )
  {
    // Normalize to NFC.
    String normalizedValue =
    Normalizer.isNormalized( tagValue, Normalizer.Form.NFC ) ?
        tagValue : Normalizer.normalize( tagValue, Normalizer.Form.NFC );
    byte[] bytes = normalizedValue.getBytes( Server.UTF8_CHARSET );
    Integer key = normalizedValue.hashCode();
    TagValueMap tagValueMap = tagValueMaps[tag];
    Object locObj = tagValueMap.get( key );
    if (locObj == null)
    {
      IdentityStringCustom value = newIdentityStringCustom( bytes, oldValue, index );
      tagValueMap.put( key, value );
      return value;
    }
    else if (locObj instanceof IdentityString)
    {
      IdentityString locVal = (IdentityString)locObj;
      if (locVal.compareEqual( bytes ))
        return locVal;

      IdentityStringCustom value = newIdentityStringCustom( bytes, oldValue, index );
      IdentityString[] longerList = new IdentityString[2];
      longerList[0] = locVal;
      longerList[1] = value;
      tagValueMap.put( key, longerList );
      return value;
    }

    IdentityString values[] = (IdentityString[])locObj;
    for (int arrayIndex = 0; arrayIndex < values.length; ++arrayIndex) {
      IdentityString locVal = values[arrayIndex];
      if (locVal.compareEqual( bytes ))
        return locVal;
    }

    IdentityStringCustom value = newIdentityStringCustom( bytes, oldValue, index );
    IdentityString[] longerArray = new IdentityString[values.length + 1];
    System.arraycopy( values, 0, longerArray, 0, values.length );
    longerArray[values.length] = value;
    tagValueMap.put( key, longerArray );
    return value;
  }

  /**
   * Non-custom values that no rule accepts go to the NO_TAG map, not this tag's map, so a later
   * lookup for the same text runs the rules again.
   */
  private IdentityString cachedTagValue( int tag, String tagValue, CustomTagRule rules[] )
  {
    // Normalize to NFC.
    String normalizedValue =
    Normalizer.isNormalized( tagValue, Normalizer.Form.NFC ) ?
        tagValue : Normalizer.normalize( tagValue, Normalizer.Form.NFC );
    byte[] bytes = normalizedValue.getBytes( Server.UTF8_CHARSET );
    Integer key = normalizedValue.hashCode();
    TagValueMap tagValueMap = tagValueMaps[tag];
    Object locObj = tagValueMap.get( key );
    if (locObj == null)
    {
      IdentityString value = createValueFromRules( tag, tagValue, bytes, rules );
      // A null result means no rule applied and the tag is not custom.
      if (value != null)
        tagValueMap.put( key, value );
      else
        value = cachedNoTagValue( bytes, key );
      return value;
    }
    else if (locObj instanceof IdentityString)
    {
      IdentityString locVal = (IdentityString)locObj;
      if (locVal.compareEqual( bytes ))
        return locVal;

      IdentityString value = createValueFromRules( tag, tagValue, bytes, rules );
      if (value != null) {
        IdentityString[] longerList = new IdentityString[2];
        longerList[0] = locVal;
        longerList[1] = value;
        tagValueMap.put( key, longerList );
      }
      else
        value = cachedNoTagValue( bytes, key );
      return value;
    }

    IdentityString values[] = (IdentityString[])locObj;
    for (int arrayIndex = 0; arrayIndex < values.length; ++arrayIndex) {
      IdentityString locVal = values[arrayIndex];
      if (locVal.compareEqual( bytes ))
        return locVal;
    }

    IdentityString value = createValueFromRules( tag, tagValue, bytes, rules );
    if (value != null) {
      IdentityString[] longerArray = new IdentityString[values.length + 1];
      System.arraycopy( values, 0, longerArray, 0, values.length );
      longerArray[values.length] = value;
      tagValueMap.put( key, longerArray );
    }
    else
      value = cachedNoTagValue( bytes, key );
    return value;
  }

  // The first rule that produces a value wins; otherwise custom tags fall back to a plain custom value.
  private IdentityString createValueFromRules( int tag, String tagValue, byte[] bytes, CustomTagRule[] rules )
  {
    // Rule order matters; an empty array goes straight to the custom-or-null fallback.
    for (int ruleIndex = 0; ruleIndex < rules.length; ++ruleIndex) {
      IdentityString value = rules[ruleIndex].createIdentityValue( tag, tagValue, bytes );
      if (value != null)
        return value;
    }
    return customTag[tag] ? newIdentityStringCustom( bytes ) : null;
  }

  /**
   * Decodes the bytes to recompute the key, so it matches the hash of the normalized string that
   * cachedTagValue used. The wrapper holds the shared NO_TAG value, so custom and plain forms of
   * one text share one underlying value.
   */
  private IdentityStringCustom newIdentityStringCustom( byte[] bytes )
  {
    Integer key = new String( bytes, UTF8_CHARSET ).hashCode();
    return new IdentityStringCustom( cachedNoTagValue( bytes, key ));
  }
}

/*
 * Turns tag text into shared IdentityString objects, orders those values for sorting, and groups
 * playlist items by artist. Each cachedTagValue variant encodes text as UTF-8 and files it under
 * String.hashCode in a per-tag TagValueMap. A value seen before comes back as the same object, so
 * later code can test equality by reference and use values as map keys. The compare methods decode
 * the UTF-8 bytes themselves and look up code points below 256 in the static collationTable. The
 * custom-tag paths wrap a plain value that is interned in the shared NO_TAG map.
 */
package com.lansalor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.PropertyCallback;

/**
 * Holds the interning tables and sort helpers that the component and property callback work
 * through.
 */
public class Server implements Component, PropertyCallback
{
  /**
   * Collation keys indexed by code point; the decoders only index it with one-byte characters and
   * two-byte characters led by 0xC2 or 0xC3, so it must cover indices 0 to 255.
   */
  private static int[] collationTable;
  private int ARTISTVALUE_TAG;
  private int NO_TAG;
  /**
   * Compared by reference in populateArtistMap, so it must be the same interned object that item
   * lookups return for an item with no artist.
   */
  private IdentityString ARTISTVALUE_NONE;
  /**
   * Indexed by tag type, with NO_TAG selecting the map shared by every non-custom type and by the
   * plain values inside custom wrappers.
   */
  private TagValueMap[] tagValueMaps;
  /**
   * Indexed by tag type; true makes the single-text cachedTagValue variant build custom wrappers
   * in that type's own map.
   */
  private boolean[] customTag;
  /**
   * Used for every encode and decode, so the bytes kept in values always match the hash taken from
   * the Java string.
   */
  public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  /**
   * Keyed by String.hashCode of the value text. For example, "Aa" and "BB" both hash to 2112, so
   * they end up in one two-element array bucket.
   */
  @SuppressWarnings("serial")
  private class TagValueMap extends HashMap<Integer,Object>
  {
    // each value is either a single IdentityString or an IdentityString[] of values sharing a hash
  }

  /**
   * Collects the items that share one interned artist value.
   */
  private class ArtistItems implements Comparable<ArtistItems>
  {
    private IdentityString artistValue;
    private ArrayList<Item> items = new ArrayList<Item>();

    public ArtistItems(IdentityString artistValue)
    {
      this.artistValue = artistValue;
    }

    /**
     * Sort direction follows the numericSort flag at the moment of each comparison, so changing
     * that flag mid-sort gives an inconsistent order.
     */
    public int compareTo(ArtistItems other)
    {
      if (other == null)
        throw new NullPointerException("can't compare null");
      return numericSort ? artistValue.compareNumeric(other.artistValue) : artistValue.compareAlpha(other.artistValue);
    }

    /**
     * An overload taking ArtistItems, so it is used only when the static type of the argument is
     * ArtistItems.
     */
    public boolean equals(ArtistItems other)
    {
      return artistValue.equals(other.artistValue);
    }

    public IdentityString getArtistValue()
    {
      return artistValue;
    }
    
    public ArrayList<Item> getItems()
    {
      return items;
    }
  }

  /**
   * Lets a custom tag type build its own value objects; customType records the type the rule was
   * made for.
   */
  private abstract class CustomTagRule
  {
    protected int customType;

    public CustomTagRule(int customType)
    {
      this.customType = customType;
    }
    
    /**
     * Returning null means the rule does not apply, and createValueFromRules then tries the next
     * rule.
     */
    public abstract IdentityString createIdentityValue(int type, String textValue, byte[] rawValue);
  }

  /**
   * Interned tag value; the cache hands back one object per distinct text, so equality is a
   * reference test.
   */
  private interface IdentityString
  {
    public byte[] getBytes();
    public boolean equalsValue(IdentityString other);
    public boolean compareEqual(byte[] bytes);
    public int compareAlpha(IdentityString other);
    public int compareNumeric(IdentityString other);
    public int getCollation();
  }

  /**
   * Plain interned value holding the UTF-8 bytes of its text.
   */
  private static class IdentityValue implements IdentityString
  {
    private byte[] bytes;

    public IdentityValue(byte[] bytes)
    {
      this.bytes = bytes;
    }

    public byte[] getBytes()
    {
      return bytes;
    }

    // shallow comparison of unique values
    public boolean equalsValue(IdentityString other)
    {
      // A custom wrapper counts as equal when the object it returns from getValue is this very
      // object.
      if (other instanceof IdentityStringCustom)
        return this == ((IdentityStringCustom)other).getValue();
      else
        return this == other;
    }

    /**
     * Byte-by-byte equality, used by the caches to tell apart texts whose hashes collide.
     */
    public boolean compareEqual(byte[] otherBytes)
    {
      if (bytes.length != otherBytes.length)
        return false;
      for (int i=0; i<bytes.length; i++)
        if (bytes[i] != otherBytes[i])
          return false;
      return true;
    }

    /**
     * Walks both byte arrays one character at a time, comparing collation keys first and raw code
     * points second, so texts whose keys tie still get a fixed order.
     */
    public int compareAlpha(IdentityString other)
    {
      byte[] i1Bytes;
      byte[] i2Bytes;
      int i1;
      int i2;
      byte o;
      int cp1 = 0;
      int cp2 = 0;

      // A custom wrapper is replaced by its sort value, which the cast further down requires to be
      // an IdentityValue.
      if (other instanceof IdentityStringCustom)
        other = ((IdentityStringCustom)other).getSortValue();
      else if (other == null)
        throw new NullPointerException("can't compare null");

      // identical objects are equal
      if (this.equals(other))
        return 0;
      i1Bytes = bytes;
      i2Bytes = ((IdentityValue)other).bytes;

      // Each branch below advances the index past the continuation bytes it reads, and the loop
      // step then moves it onto the next lead byte.
      for (i1=0, i2=0; i1 < i1Bytes.length && i2 < i2Bytes.length; i1++, i2++)
      {
        byte o0 = i1Bytes[i1];
        if ((o0 & 0x80) == 0)
        {
          // Single-byte character: the low seven bits index the table directly.
          cp1 = collationTable[o0 & 0x7f];
        }
        else if ((o0 & 0xfe) == 0xc2)
        {
          // Lead byte 0xC2 or 0xC3 yields code points 128 to 255. For example, é is C3 A9, giving
          // (3<<6)|0x29 = 233, which is looked up as collationTable[233].
          cp1 = collationTable[((o0 & 0x1f) << 6) | (i1Bytes[++i1] & 0x3f)];
        }
        else if ((o0 & 0xe0) == 0xc0)
        {
          // Any other two-byte lead falls back to the raw code point, with no table lookup.
          cp1 = ((o0 & 0x1f) << 6) | (i1Bytes[++i1] & 0x3f);
        }
        else if ((o0 & 0xf0) == 0xe0)
        {
          // Three-byte character uses its code point unchanged. For example, E2 82 AC gives
          // (2<<12)|(2<<6)|0x2C = 8364.
          cp1 = ((o0 & 0x0f) << 12) | ((i1Bytes[++i1] & 0x3f) << 6) | (i1Bytes[++i1] & 0x3f);
        }
        else
        {
          cp1 = ((o0 & 0x07) << 18) | ((i1Bytes[++i1] & 0x3f) << 12) | ((i1Bytes[++i1] & 0x3f) << 6) | (i1Bytes[++i1] & 0x3f);
        }
        o = i2Bytes[i2];
        if ((o & 0x80) == 0)
        {
          cp2 = collationTable[o & 0x7f];
        }
        else if ((o & 0xfe) == 0xc2)
        {
          cp2 = collationTable[((o & 0x1f) << 6) | (i2Bytes[++i2] & 0x3f)];
        }
        else if ((o & 0xe0) == 0xc0)
        {
          cp2 = ((o & 0x1f) << 6) | (i2Bytes[++i2] & 0x3f);
        }
        else if ((o & 0xf0) == 0xe0)
        {
          cp2 = ((o & 0x0f) << 12) | ((i2Bytes[++i2] & 0x3f) << 6) | (i2Bytes[++i2] & 0x3f);
        }
        else
        {
          cp2 = ((o & 0x07) << 18) | ((i2Bytes[++i2] & 0x3f) << 12) | ((i2Bytes[++i2] & 0x3f) << 6) | (i2Bytes[++i2] & 0x3f);
        }
        if (cp1 != cp2)
          return cp1-cp2;
      }

      // Both texts ended together with equal keys, so the tie is broken by raw code points, which
      // is how characters that share a collation key still get an order.
      if (i1 == i1Bytes.length && i2 == i2Bytes.length)
      {
        // collation values are equal, so compare raw code points
        for (i1=0, i2=0; i1 < i1Bytes.length && i2 < i2Bytes.length; i1++, i2++)
        {
          byte o0 = i1Bytes[i1];
          if ((o0 & 0x80) == 0)
          {
            cp1 = o0 & 0x7f;
          }
          else if ((o0 & 0xfe) == 0xc2)
          {
            cp1 = ((o0 & 0x1f) << 6) | (i1Bytes[++i1] & 0x3f);
          }
          else if ((o0 & 0xe0) == 0xc0)
          {
            cp1 = ((o0 & 0x1f) << 6) | (i1Bytes[++i1] & 0x3f);
          }
          else if ((o0 & 0xf0) == 0xe0)
          {
            cp1 = ((o0 & 0x0f) << 12) | ((i1Bytes[++i1] & 0x3f) << 6) | (i1Bytes[++i1] & 0x3f);
          }
          else
          {
            cp1 = ((o0 & 0x07) << 18) | ((i1Bytes[++i1] & 0x3f) << 12) | ((i1Bytes[++i1] & 0x3f) << 6) |(i1Bytes[++i1] &  0x3f);
          }
          o = i2Bytes[i2];
          if ((o & 0x80) == 0)
          {
            cp2 = o & 0x7f;
          }
          else if ((o & 0xfe) == 0xc2)
          {
            cp2 = ((o & 0x1f) << 6) | (i2Bytes[++i2] & 0x3f);
          }
          else if ((o & 0xe0) == 0xc0)
          {
            cp2 = ((o & 0x1f) << 6) | (i2Bytes[++i2] & 0x3f);
          }
          else if ((o & 0xf0) == 0xe0)
          {
            cp2 = ((o & 0x0f) << 12) | ((i2Bytes[++i2] & 0x3f) << 6) | (i2Bytes[++i2] & 0x3f);
          }
          else
          {
            cp2 = ((o & 0x07) << 18) | ((i2Bytes[++i2] & 0x3f) << 12) | ((i2Bytes[++i2] & 0x3f) << 6) | (i2Bytes[++i2] & 0x3f);
          }
          if (cp1 != cp2)
            return cp1-cp2;
        }
        // not reached unless both byte sequences are identical in distinct objects
        throw new ComparisonException("LansaLor internal error: comparison failed for " + this + " and " + other);
      }
      // One text is a prefix of the other in collation terms, and the shorter one sorts first; for
      // example "ab" comes before "abc" and gives -1.
      return i1 == i1Bytes.length ? -1 : 1;
    }
    
    /**
     * Same as compareAlpha, except that runs of ASCII digits are compared as numbers, with leading
     * zeros counted separately.
     */
    public int compareNumeric(IdentityString other)
    {
      byte[] i1Bytes;
      byte[] i2Bytes;
      int i1;
      int i2;
      byte o0;
      byte o;
      int cp1 = 0;
      int cp2 = 0;
      int digits1;
      int digits2;
      int spaces1;
      int spaces2;
      int end1;
      int end2;

      if (other instanceof IdentityStringCustom)
        other = ((IdentityStringCustom)other).getSortValue();
      else if (other == null)
        throw new NullPointerException("can't compare null");

      // identical objects are equal
      if (this.equals(other))
        return 0;
      i1Bytes = bytes;
      i2Bytes = ((IdentityValue)other).bytes;

      // Collation keys are worked out before the digit test, but the digit branch compares raw
      // bytes and does not use them.
      for (i1=0, i2=0; i1 < i1Bytes.length && i2 < i2Bytes.length; i1++, i2++)
      {
        o0 = i1Bytes[i1];
        if ((o0 & 0x80) == 0)
        {
          cp1 = collationTable[o0 & 0x7f];
        }
        else if ((o0 & 0xfe) == 0xc2)
        {
          cp1 = collationTable[((o0 & 0x1f) << 6) | (i1Bytes[++i1] & 0x3f)];
        }
        else if ((o0 & 0xe0) == 0xc0)
        {
          cp1 = ((o0 & 0x1f) << 6) | (i1Bytes[++i1] & 0x3f);
        }
        else if ((o0 & 0xf0) == 0xe0)
        {
          cp1 = ((o0 & 0x0f) << 12) | ((i1Bytes[++i1] & 0x3f) << 6) | (i1Bytes[++i1] & 0x3f);
        }
        else
        {
          cp1 = ((o0 & 0x07) << 18) | ((i1Bytes[++i1] & 0x3f) << 12) | ((i1Bytes[++i1] & 0x3f) << 6) | (i1Bytes[++i1] & 0x3f);
        }

        o = i2Bytes[i2];
        if ((o & 0x80) == 0)
        {
          cp2 = collationTable[o & 0x7f];
        }
        else if ((o & 0xfe) == 0xc2)
        {
          cp2 = collationTable[((o & 0x1f) << 6) | (i2Bytes[++i2] & 0x3f)];
        }
        else if ((o & 0xe0) == 0xc0)
        {
          cp2 = ((o & 0x1f) << 6) | (i2Bytes[++i2] & 0x3f);
        }
        else if ((o & 0xf0) == 0xe0)
        {
          cp2 = ((o & 0x0f) << 12) | ((i2Bytes[++i2] & 0x3f) << 6) | (i2Bytes[++i2] &  0x3f);
        }
        else
        {
          cp2 = ((o & 0x07) << 18) | ((i2Bytes[++i2] & 0x3f) << 12) | ((i2Bytes[++i2] & 0x3f) << 6) | (i2Bytes[++i2] & 0x3f);
        }

        // Non-ASCII lead bytes are negative as signed bytes, so only true ASCII digits on both
        // sides enter this branch.
        if (o0 <= 0x39 && o <= 0x39 && o0 >= 0x30 && o >= 0x30)
        {
          // compare numbers
          end1 = i1;
          digits1 = 0;
          spaces1 = 0;
          // Scans to the end of each digit run, counting leading zeros in spaces and the remaining
          // digits in digits. For "007" that gives spaces1=2 and digits1=1.
          while (end1 < i1Bytes.length && !((i1Bytes[end1] & 0xff) < 48 || (i1Bytes[end1] & 0xff) > 57))
          {
            if ((i1Bytes[end1] & 0xff) == 48 && digits1 == 0)
              spaces1++;
            else
              digits1++;
            end1++;
          }
          end2 = i2;
          digits2 = 0;
          spaces2 = 0;
          while (end2 < i2Bytes.length && !((i2Bytes[end2] & 0xff) < 48 || (i2Bytes[end2] & 0xff) > 57))
          {
            if ((i2Bytes[end2] & 0xff) == 48 && digits2 == 0)
              spaces2++;
            else
              digits2++;
            end2++;
          }
          // The run with more significant digits is the larger number, so "a10" against "a9"
          // returns 2-1=1.
          if (digits1 != digits2)
            return digits1-digits2;
          // Skips the leading zeros so both sides start at their first significant digit. An
          // all-zero run stops one short, keeping a single '0' to compare.
          if (spaces1 > 0)
          {
            if (digits1 > 0)
            {
              i1 += spaces1;
              o0 = i1Bytes[i1];
            }
            else
              i1 += spaces1-1;
          }
          if (spaces2 > 0)
          {
            if (digits2 > 0)
            {
              i2 += spaces2;
              o = i2Bytes[i2];
            }
            else
              i2 += spaces2-1;
          }
          // Steps through equal digits. At the last digit, the number with more leading zeros
          // sorts first, so "007" against "7" returns 0-2=-2.
          while (o0 == o)
          {
            if (i1 == end1 - 1)
            {
              if (spaces1 != spaces2)
                return spaces2-spaces1;
              break;
            }
            o0 = i1Bytes[++i1];
            o = i2Bytes[++i2];
          }
          if (o0 != o)
            return o0-o;
          // The index sits on the last digit of the run, and the loop step moves both sides past
          // it.
          continue;
        }

        if (cp1 != cp2)
          return cp1-cp2;
      }

      // Tie-break on raw code points, as in compareAlpha; digits are compared here as ordinary
      // characters.
      if (i1 == i1Bytes.length && i2 == i2Bytes.length)
      {
        // collation values are equal, so compare raw code points
        for (i1=0, i2=0; i1 < i1Bytes.length && i2 < i2Bytes.length; i1++, i2++)
        {
          o0 = i1Bytes[i1];
          if ((o0 & 0x80) == 0)
          {
            cp1 = o0 & 0x7f;
          }
          else if ((o0 & 0xfe) == 0xc2)
          {
            cp1 = ((o0 & 0x1f) << 6) | (i1Bytes[++i1] & 0x3f);
          }
          else if ((o0 & 0xe0) == 0xc0)
          {
            cp1 = ((o0 & 0x1f) << 6) | (i1Bytes[++i1] & 0x3f);
          }
          else if ((o0 & 0xf0) == 0xe0)
          {
            cp1 = ((o0 & 0x0f) << 12) | ((i1Bytes[++i1] & 0x3f) << 6) | (i1Bytes[++i1] & 0x3f);
          }
          else
          {
            cp1 = ((o0 & 0x07) << 18) | ((i1Bytes[++i1] & 0x3f) << 12) | ((i1Bytes[++i1] & 0x3f) << 6) |(i1Bytes[++i1] &  0x3f);
          }
          o = i2Bytes[i2];
          if ((o & 0x80) == 0)
          {
            cp2 = o & 0x7f;
          }
          else if ((o & 0xfe) == 0xc2)
          {
            cp2 = ((o & 0x1f) << 6) | (i2Bytes[++i2] & 0x3f);
          }
          else if ((o & 0xe0) == 0xc0)
          {
            cp2 = ((o & 0x1f) << 6) | (i2Bytes[++i2] & 0x3f);
          }
          else if ((o & 0xf0) == 0xe0)
          {
            cp2 = ((o & 0x0f) << 12) | ((i2Bytes[++i2] & 0x3f) << 6) | (i2Bytes[++i2] & 0x3f);
          }
          else
          {
            cp2 = ((o & 0x07) << 18) | ((i2Bytes[++i2] & 0x3f) << 12) | ((i2Bytes[++i2] & 0x3f) << 6) | (i2Bytes[++i2] & 0x3f);
          }
          if (cp1 != cp2)
            return cp1-cp2;
        }
        // not reached unless both byte sequences are identical in distinct objects
        throw new ComparisonException("LansaLor internal error: comparison failed for " + this + " and " + other);
      }
      // Prefix rule, as in compareAlpha: the text that ran out first sorts lower.
      return i1 == i1Bytes.length ? -1 : 1;
    }

    /**
     * Collation key of the first character only, decoded with the same branches as the compare
     * loops. It needs at least one byte and throws on an empty value.
     */
    public int getCollation()
    {
      if ((bytes[0] & 0x80) == 0)
        return collationTable[bytes[0] & 0x7f];
      else if ((bytes[0] & 0xfe) == 0xc2)
        return collationTable[((bytes[0] & 0x1f) << 6) | (bytes[1] & 0x3f)];
      else if ((bytes[0] & 0xe0) == 0xc0)
        return ((bytes[0] & 0x1f) << 6) | (bytes[1] & 0x3f);
      else if ((bytes[0] & 0xf0) == 0xe0)
      	return ((bytes[0] & 0x0f) << 12) | ((bytes[1] & 0x3f) << 6) | (bytes[2] & 0x3f);
      else // 4 byte characters use their code point
      	return ((bytes[0] & 0x07) << 18) | ((bytes[1] & 0x3f) << 12) | ((bytes[2] & 0x3f) << 6) | (bytes[3] & 0x3f);
    }
    
    /**
     * Decodes the stored bytes, so it returns the text that was interned.
     */
    public String toString()
    {
      return new String(bytes, UTF8_CHARSET);
    }
  }

  /**
   * Thrown when a comparison finds two distinct objects whose bytes are identical, which interning
   * is meant to rule out.
   */
  @SuppressWarnings("serial")
  private static class ComparisonException extends RuntimeException
  {
    public ComparisonException(String message)
    {
      super(message);
    }
  }

  /**
   * Lets an entry make its container form from an object id, flags and path, and report a title.
   */
  private interface ContainedItem
  {
    public Contained createContainerItem(String objectId, int containerFlags, String fullPath);
    public String getTitle();
  }

  /**
   * Adds every Item in the container that is not yet in includedItems to the map, grouped under
   * its first artist value; elements that are not Items are skipped.
   */
  private void populateArtistMap(Map<IdentityString,ArtistItems> artistMap, Playlist rootContainer, Set<Item> includedItems)
  {
    int i;

    for (i=0; i<rootContainer.size(); i++)
    {
      Object element = rootContainer.get(i);
      if (element instanceof Item)
      {
        Item item = (Item)element;
        // The set is shared across calls, so an item reached through several containers is grouped
        // only once.
        if (!includedItems.contains(item))
        {
          IdentityString artistValue = item.getFirstValue(ARTISTVALUE_TAG);
          // Items whose artist is the no-artist sentinel are left out of the map but are still
          // marked as included.
          if (artistValue != ARTISTVALUE_NONE)
          {
            // Lookup by the interned artist object; this works because the cache returns the same
            // object for the same text.
            ArtistItems artistItems = artistMap.get(artistValue);
            if (artistItems == null)
            {
              artistItems = new ArtistItems(artistValue);
              artistMap.put(artistValue, artistItems);
            }
            artistItems.getItems().add(item);
          }
          includedItems.add(item);
        }
      }
    }
  }

  /**
   * Interns one text value, using the type's own map with a custom wrapper when the type is
   * custom, and otherwise the shared NO_TAG map with a plain value.
   */
  private IdentityString cachedTagValue(int type, String textValue)
  {
    Object bucket;
    IdentityString identityValue;
    byte[] bytes = textValue.getBytes(UTF8_CHARSET);
    Integer hash = textValue.hashCode();
    // The type must index both arrays; non-custom types all share one map, so equal text under
    // different types gives the same object.
    TagValueMap tagValueMap = customTag[type] ? tagValueMaps[type] : tagValueMaps[NO_TAG];
    bucket = tagValueMap.get(hash);
    if (bucket == null)
    {
      identityValue = customTag[type] ? newIdentityStringCustom(bytes) : new IdentityValue(bytes);
      tagValueMap.put(hash, (Object)identityValue);
      return identityValue;
    }
    // A single entry with other bytes means a hash collision, and the bucket becomes a two-element
    // array.
    if (bucket instanceof IdentityString)
    {
      identityValue = (IdentityString)bucket;
      if (identityValue.compareEqual(bytes))
        return identityValue;
      else
      {
        identityValue = customTag[type] ? newIdentityStringCustom(bytes) : new IdentityValue(bytes);
        IdentityString[] array = new IdentityString[2];
        array[0] = (IdentityString)bucket;
        array[1] = identityValue;
        tagValueMap.put(hash, (Object)array);
        return identityValue;
      }
    }
    else
    {
      // bucket is an array
      IdentityString[] array = (IdentityString[])bucket;
      int i;
      for (i=0; i<array.length; i++)
      {
        identityValue = array[i];
        if (identityValue.compareEqual(bytes))
          return identityValue;
      }
      identityValue = customTag[type] ? newIdentityStringCustom(bytes) : new IdentityValue(bytes);
      // Each new collision copies the bucket into an array one element longer, so existing entries
      // keep their positions.
      IdentityString[] newArray = new IdentityString[i+1];
      System.arraycopy(array, 0, newArray, 0, i);
      newArray[i] = identityValue;
      tagValueMap.put(hash, (Object)newArray);
    }
    return identityValue;
  }

  /**
   * Interns a plain value in the shared map. The caller must pass String.hashCode of the text
   * these bytes encode, or lookups would miss entries stored by cachedTagValue.
   */
  private IdentityString cachedNoTagValue(byte[] bytes, Integer hash)
  {
    Object bucket;
    IdentityString identityValue;
    TagValueMap tagValueMap = tagValueMaps[NO_TAG];
    bucket = tagValueMap.get(hash);
    if (bucket == null)
    {
      identityValue = new IdentityValue(bytes);
      tagValueMap.put(hash, (Object)identityValue);
      return identityValue;
    }
    // On a collision this path does not return early; it falls through to the final return with
    // the new value.
    if (bucket instanceof IdentityString)
    {
      identityValue = (IdentityString)bucket;
      if (identityValue.compareEqual(bytes))
        return identityValue;
      else
      {
        identityValue = new IdentityValue(bytes);
        IdentityString[] array = new IdentityString[2];
        array[0] = (IdentityString)bucket;
        array[1] = identityValue;
        tagValueMap.put(hash, (Object)array);
      }
    }
    else
    {
      // bucket is an array
      IdentityString[] array = (IdentityString[])bucket;
      int i;
      for (i=0; i<array.length; i++)
      {
        identityValue = array[i];
        if (identityValue.compareEqual(bytes))
          return identityValue;
      }
      identityValue = new IdentityValue(bytes);
      IdentityString[] newArray = new IdentityString[i+1];
      System.arraycopy(array, 0, newArray, 0, i);
      newArray[i] = identityValue;
      tagValueMap.put(hash, (Object)newArray);
    }
    return identityValue;
  }

  /**
   * Interns a custom value that carries an extra value and count. When the text is already cached,
   * the existing entry is returned and the arguments given here are not used.
   */
  private IdentityString cachedTagValue(int type, String textValue, int count, IdentityString identityValue)
  {
    Object bucket;
    IdentityString cachedValue;
    IdentityStringCustom customValue;
    byte[] bytes = textValue.getBytes(UTF8_CHARSET);
    Integer hash = textValue.hashCode();
    TagValueMap tagValueMap = tagValueMaps[type];
    bucket = tagValueMap.get(hash);
    if (bucket == null)
    {
      customValue = newIdentityStringCustom(bytes, identityValue, count);
      tagValueMap.put(hash, (Object)customValue);
      return customValue;
    }
    if (bucket instanceof IdentityString)
    {
      cachedValue = (IdentityString)bucket;
      if (cachedValue.compareEqual(bytes))
        return cachedValue;
      else
      {
        customValue = newIdentityStringCustom(bytes, identityValue, count);
        IdentityString[] array = new IdentityString[2];
        array[0] = (IdentityString)bucket;
        array[1] = customValue;
        tagValueMap.put(hash, (Object)array);
        return customValue;
      }
    }
    else
    {
      // bucket is an array
      IdentityString[] array = (IdentityString[])bucket;
      int i;
      for (i=0; i<array.length; i++)
      {
        cachedValue = array[i];
        if (cachedValue.compareEqual(bytes))
          return cachedValue;
      }
      customValue = newIdentityStringCustom(bytes, identityValue, count);
      IdentityString[] newArray = new IdentityString[i+1];
      System.arraycopy(array, 0, newArray, 0, i);
      newArray[i] = customValue;
      tagValueMap.put(hash, (Object)newArray);
    }
    return customValue;
  }

  /**
   * Interns a value built by the first rule that applies. When no rule applies and the type is not
   * custom, the text is interned in the shared NO_TAG map and not recorded in this type's map.
   */
  private IdentityString cachedTagValue(int type, String textValue, CustomTagRule[] customTagRuleArray)
  {
    Object mapEntry;
    IdentityString identityValue;
    byte[] bytes = textValue.getBytes(UTF8_CHARSET);
    Integer hash = textValue.hashCode();
    TagValueMap tagValueMap = tagValueMaps[type];
    mapEntry = tagValueMap.get(hash);
    if (mapEntry == null)
    {
      // A null result is never stored here, so later lookups of the same text evaluate the rules
      // again before reaching the shared map.
      identityValue = createValueFromRules(type, textValue, bytes, customTagRuleArray);
      if (identityValue != null)
        tagValueMap.put(hash, (Object)identityValue);
      else
      {
        identityValue = cachedNoTagValue(bytes, hash);
      }
      return identityValue;
    }
    if (mapEntry instanceof IdentityString)
    {
      identityValue = (IdentityString)mapEntry;
      if (identityValue.compareEqual(bytes))
        return identityValue;
      else
      {
        identityValue = createValueFromRules(type, textValue, bytes, customTagRuleArray);
        if (identityValue != null)
        {
          IdentityString[] array = new IdentityString[2];
          array[0] = (IdentityString)mapEntry;
          array[1] = identityValue;
          tagValueMap.put(hash, (Object)array);
        }
        else
        {
          identityValue = cachedNoTagValue(bytes, hash);
        }
        return identityValue;
      }
    }
    else
    {
      // bucket is an array
      IdentityString[] array = (IdentityString[])mapEntry;
      int i;
      for (i=0; i<array.length; i++)
      {
        identityValue = array[i];
        if (identityValue.compareEqual(bytes))
          return identityValue;
      }
      identityValue = createValueFromRules(type, textValue, bytes, customTagRuleArray);
      if (identityValue != null)
      {
        IdentityString[] newArray = new IdentityString[i+1];
        System.arraycopy(array, 0, newArray, 0, i);
        newArray[i] = identityValue;
        tagValueMap.put(hash, (Object)newArray);
      }
      else
      {
        identityValue = cachedNoTagValue(bytes, hash);
      }
    }
    return identityValue;
  }

  /**
   * Tries the rules in array order and returns the first non-null result; when none applies, it
   * falls back to a custom wrapper for custom types or null for the rest.
   */
  IdentityString createValueFromRules(int type, String textValue, byte[] bytes, CustomTagRule[] customTagRuleArray)
  {
    IdentityString result;
    
    for (int i=0; i<customTagRuleArray.length; i++)
    {
      result = customTagRuleArray[i].createIdentityValue(type, textValue, bytes);
      if (result != null)
        return result;
    }
    return customTag[type] ? newIdentityStringCustom(bytes) : null;
  }

  /**
   * Decodes the bytes to get the same hash that cachedTagValue used, so the wrapped plain value is
   * the one interned in the shared map.
   */
  private IdentityStringCustom newIdentityStringCustom(byte[] bytes)
  {
    String sortInfo = new String(bytes, UTF8_CHARSET);
    Integer hash = sortInfo.hashCode();

    return new IdentityStringCustom(cachedNoTagValue(bytes, hash));
  }
  
  /**
   * Same as the one-argument form, but also passes the extra value and the count to the wrapper.
   */
  private IdentityStringCustom newIdentityStringCustom(byte[] bytes, IdentityString identityValue, int count)
  {
    String sortInfo = new String(bytes, UTF8_CHARSET);
    Integer hash = sortInfo.hashCode();

    return new IdentityStringCustom(cachedNoTagValue(bytes, hash), identityValue, count);
  }

  /**
   * Null-tolerant equality: two nulls are equal and one null is unequal; otherwise the test goes
   * to equalsValue, which compares by reference.
   */
  private static boolean equalsIdentityValue(IdentityString i1, IdentityString i2)
  {
    if (i1 == i2)
      return true;
    else if (i1 == null || i2 == null)
      return false;
    return i1.equalsValue(i2);
  }

}

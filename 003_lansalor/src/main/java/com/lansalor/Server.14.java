/*
 * Defines the string values a Server uses for tags: UTF-8 byte arrays ordered through the shared
 * static collationTable, optionally wrapped with a derived custom value. IdentityValue holds the
 * raw bytes and a key, and implements alphabetic ordering and digit-aware numeric ordering.
 * IdentityStringCustom delegates every call to its base value, except where a custom-type bit
 * routes it to the custom value. The CustomTagRule subclasses cut a tag string down to a year,
 * year-month or decade, fetch a cached value for the short form, and wrap the original bytes
 * through newIdentityStringCustom. ContentsHiddenState keeps a set of IDs, a last-access time and
 * update counters seeded from getSystemUpdateID().
 */
package com.lansalor;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener
{
    /**
     * Decodes identity bytes in toString and before hashing in newIdentityStringCustom.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Shared by every instance and indexed by code point, but only for code points 0 to 0xFF:
     * one-byte characters and two-byte sequences led by 0xC2 or 0xC3. Every higher code point is
     * compared by its raw value instead.
     */
    private static int[] collationTable;
    /**
     * Passed as the tag to cachedTagValue when a custom rule caches its derived, shortened string.
     */
    private int NO_TAG;

    /**
     * Unchecked exception thrown by the comparisons when two distinct values match on both
     * collation and raw code points.
     */
    private static class ComparisonException extends RuntimeException
    {
        public ComparisonException(String message)
        {
            super(message);
        }
    }

    /**
     * Common contract for plain and custom-wrapped values. compareAlpha and compareNumeric return
     * a negative, zero or positive int like a Comparator, and getCollation gives the collation of
     * the first character only.
     */
    private interface IdentityString
    {
        byte[] getBytes();

        int getKey();

        boolean equalsValue(IdentityString obj);

        boolean compareEqual(byte[] bytes);

        int compareAlpha(IdentityString obj);

        int compareNumeric(IdentityString obj);

        int getCollation();
    }

    /**
     * Wraps bytes and a derived value in an IdentityStringCustom. The base value comes from
     * cachedNoTagValue, keyed by the hash of the decoded text. customType is the 1/2/4 bit set of
     * index, display and sort.
     */
    private IdentityStringCustom newIdentityStringCustom(byte[] bytes, IdentityString customValue, int customType)
    {
        // String.hashCode of the UTF-8 decoding, so equal byte arrays always give the same hash.
        Integer hash = new String(bytes, UTF8_CHARSET).hashCode();
        return new IdentityStringCustom(cachedNoTagValue(bytes, hash), customValue, customType);
    }

    /**
     * Plain value that owns its byte array and key. It does not override equals, so the identity
     * checks below compare references.
     */
    private static class IdentityValue implements IdentityString
    {
        private byte[] bytes;
        private int key;

        public IdentityValue(byte[] bytes, int key)
        {
            this.bytes = bytes;
            this.key = key;
        }

        @Override
        public byte[] getBytes()
        {
            return bytes;
        }

        @Override
        public int getKey()
        {
            return key;
        }

        @Override
        public boolean equalsValue(IdentityString obj)
        {
            // Equality is by reference. A custom wrapper is first unwrapped to its base value, so
            // a plain value equals any wrapper built on it.
            if (obj instanceof IdentityStringCustom)
                return this == ((IdentityStringCustom)obj).getValue();
            else
                return this == obj;
        }

        @Override
        public boolean compareEqual(byte[] bytes)
        {
            // Byte-by-byte comparison with no decoding, so it tests exact encoding equality.
            if (this.bytes.length != bytes.length)
                return false;
            for (int i = 0; i < this.bytes.length; i++)
            {
                if (this.bytes[i] != bytes[i])
                    return false;
            }
            return true;
        }

        @Override
        public int compareAlpha(IdentityString obj)
        {
            // A custom argument is replaced by its sort value. Only a plain null argument is
            // rejected here, and the value after unwrapping must be an IdentityValue or the cast
            // below throws ClassCastException.
            if (obj instanceof IdentityStringCustom)
                obj = ((IdentityStringCustom)obj).getSortValue();
            else
            if (obj == null)
                throw new NullPointerException("can't compare null");

            // Reference identity, so the same instance compares as 0 without scanning.
            if (this.equals(obj))
                return 0;
            
            int val1, val2;
            byte[] val2Bytes = ((IdentityValue)obj).bytes;
            int xb1, xb2;
            // Walks both arrays one code point at a time. Each decode branch advances its index
            // past continuation bytes, so the two indexes can differ when the sides use different
            // byte lengths.
            for (xb1 = 0, xb2 = 0; xb1 < bytes.length && xb2 < val2Bytes.length; xb1++, xb2++)
            {
                byte b1 = bytes[xb1];
                // For ASCII and lead bytes 0xC2/0xC3 the code point is mapped through
                // collationTable. For example é (C3 A9) becomes (0x03<<6)|0x29 = 0xE9, then
                // collationTable[233]. Longer sequences keep their raw code point.
                if ((b1 & 0x80) == 0)
                    val1 = collationTable[b1 & 0x7F] ;
                else
                if ((b1 & 0xFE) == 0xC2)
                    val1 = collationTable[(b1 & 0x1F) << 6 | bytes[++xb1] & 0x3F];
                else
                if ((b1 & 0xE0) == 0xC0)
                    val1 = (b1 & 0x1F) << 6 | bytes[++xb1] & 0x3F;
                else
                if ((b1 & 0xF0) == 0xE0)
                    val1 = (b1 & 0xF) << 12 | (bytes[++xb1] & 0x3F) << 6 | bytes[++xb1] & 0x3F;
                else
                    val1 = (b1 & 0x7) << 18 | (bytes[++xb1] & 0x3F) << 12 | (bytes[++xb1] & 0x3F) << 6 | bytes[++xb1] & 0x3F;

                // Same decoding for the argument. b1 is reused and keeps the argument's lead byte.
                b1 = val2Bytes[xb2];
                if ((b1 & 0x80) == 0)
                    val2 = collationTable[b1 & 0x7F];
                else
                if ((b1 & 0xFE) == 0xC2)
                    val2 = collationTable[(b1 & 0x1F) << 6 | val2Bytes[++xb2] & 0x3F];
                else
                if ((b1 & 0xE0) == 0xC0)
                    val2 = (b1 & 0x1F) << 6 | val2Bytes[++xb2] & 0x3F;
                else
                if ((b1 & 0xF0) == 0xE0)
                    val2 = (b1 & 0xF) << 12 | (val2Bytes[++xb2] & 0x3F) << 6 | val2Bytes[++xb2] & 0x3F;
                else
                    val2 = (b1 & 0x7) << 18 | (val2Bytes[++xb2] & 0x3F) << 12 | (val2Bytes[++xb2] & 0x3F) << 6 | val2Bytes[++xb2] & 0x3F;

                // Returns the difference of collation values, so the sign decides the order and
                // the size carries no meaning.
                if (val1 != val2)
                    return val1 - val2;
            }

            // One side ran out with all characters equal so far. The shorter string sorts first:
            // "ab" before "abc" returns -1.
            if (xb1 == bytes.length)
            {
                // Both ended together, so the strings are equal by collation. The second pass uses
                // raw code points, so characters that share a collation entry still get a fixed
                // order.
                if (xb2 == val2Bytes.length)
                {
                    // equal by collation: break the tie on raw code points
                    for (xb1 = 0, xb2 = 0; xb1 < bytes.length && xb2 < val2Bytes.length; xb1++, xb2++)
                    {
                        byte b1 = bytes[xb1];
                        if ((b1 & 0x80) == 0)
                            val1 = (b1 & 0x7F) ;
                        else
                        if ((b1 & 0xFE) == 0xC2)
                            val1 = (b1 & 0x1F) << 6 | bytes[++xb1] & 0x3F;
                        else
                        if ((b1 & 0xE0) == 0xC0)
                            val1 = (b1 & 0x1F) << 6 | bytes[++xb1] & 0x3F;
                        else
                        if ((b1 & 0xF0) == 0xE0)
                            val1 = (b1 & 0xF) << 12 | (bytes[++xb1] & 0x3F) << 6 | bytes[++xb1] & 0x3F;
                        else
                            val1 = (b1 & 0x7) << 18 | (bytes[++xb1] & 0x3F) << 12 | (bytes[++xb1] & 0x3F) << 6 | bytes[++xb1] & 0x3F;

                        b1 = val2Bytes[xb2];
                        if ((b1 & 0x80) == 0)
                            val2 = (b1 & 0x7F) ;
                        else
                        if ((b1 & 0xFE) == 0xC2)
                            val2 = (b1 & 0x1F) << 6 | val2Bytes[++xb2] & 0x3F;
                        else
                        if ((b1 & 0xE0) == 0xC0)
                            val2 = (b1 & 0x1F) << 6 | val2Bytes[++xb2] & 0x3F;
                        else
                        if ((b1 & 0xF0) == 0xE0)
                            val2 = (b1 & 0xF) << 12 | (val2Bytes[++xb2] & 0x3F) << 6 | val2Bytes[++xb2] & 0x3F;
                        else
                            val2 = (b1 & 0x7) << 18 | (val2Bytes[++xb2] & 0x3F) << 12 | (val2Bytes[++xb2] & 0x3F) << 6 | val2Bytes[++xb2] & 0x3F;

                        if (val1 != val2)
                            return val1 - val2;
                    }
                    // Reached only by distinct instances whose code points are all identical.
                    // Callers must not compare two different objects holding the same bytes.
                    throw new ComparisonException("LansaLor internal error: comparison failed for " + this + " and " + obj);
                }
                return -1;
            }
            return 1;
        }

        /**
         * Same as compareAlpha, except that where both sides are at a digit, the whole runs of
         * digits are compared as numbers. For example "a9" sorts before "a10".
         */
        @Override
        public int compareNumeric(IdentityString obj)
        {
            if (obj instanceof IdentityStringCustom)
                obj = ((IdentityStringCustom)obj).getSortValue();
            else
            if (obj == null)
                throw new NullPointerException("can't compare null");

            if (this.equals(obj))
                return 0;
            
            int val1, val2;
            byte[] val2Bytes = ((IdentityValue)obj).bytes;
            int xb1, xb2;
            for (xb1 = 0, xb2 = 0; xb1 < bytes.length && xb2 < val2Bytes.length; xb1++, xb2++)
            {
                byte b1 = bytes[xb1];
                if ((b1 & 0x80) == 0)
                    val1 = collationTable[b1 & 0x7F] ;
                else
                if ((b1 & 0xFE) == 0xC2)
                    val1 = collationTable[(b1 & 0x1F) << 6 | bytes[++xb1] & 0x3F];
                else
                if ((b1 & 0xE0) == 0xC0)
                    val1 = (b1 & 0x1F) << 6 | bytes[++xb1] & 0x3F;
                else
                if ((b1 & 0xF0) == 0xE0)
                    val1 = (b1 & 0xF) << 12 | (bytes[++xb1] & 0x3F) << 6 | bytes[++xb1] & 0x3F;
                else
                    val1 = (b1 & 0x7) << 18 | (bytes[++xb1] & 0x3F) << 12 | (bytes[++xb1] & 0x3F) << 6 | bytes[++xb1] & 0x3F;

                b1 = val2Bytes[xb2];
                if ((b1 & 0x80) == 0)
                    val2 = collationTable[b1 & 0x7F];
                else
                if ((b1 & 0xFE) == 0xC2)
                    val2 = collationTable[(b1 & 0x1F) << 6 | val2Bytes[++xb2] & 0x3F];
                else
                if ((b1 & 0xE0) == 0xC0)
                    val2 = (b1 & 0x1F) << 6 | val2Bytes[++xb2] & 0x3F;
                else
                if ((b1 & 0xF0) == 0xE0)
                    val2 = (b1 & 0xF) << 12 | (val2Bytes[++xb2] & 0x3F) << 6 | val2Bytes[++xb2] & 0x3F;
                else
                    val2 = (b1 & 0x7) << 18 | (val2Bytes[++xb2] & 0x3F) << 12 | (val2Bytes[++xb2] & 0x3F) << 6 | val2Bytes[++xb2] & 0x3F;

                // Tests the argument's lead byte and this side's byte at the current index against
                // '0' to '9'. For ASCII digits neither index has moved, so both point at the first
                // digit of a run.
                if (b1 <= 0x39 && bytes[xb1] <= 0x39 && b1 >= '0' && bytes[xb1] >= '0')
                {
                    // both sides start a digit run: compare the runs as numbers
                    int xbend1 = xb1;
                    // Counts this side's run: mlz1 counts zeros before the first significant digit
                    // and nd1 counts the rest. Example: "0070" gives mlz1=2 and nd1=2.
                    int nd1 = 0;
                    int mlz1 = 0;
                    while (xbend1 < bytes.length)
                    {
                        b1 = bytes[xbend1];
                        if ((b1 & 0xFF) < '0' || (b1 & 0xFF) > '9')
                            break;
                        if ((b1 & 0xFF) == '0' && nd1 == 0)
                            mlz1++;
                        else
                            nd1++;
                        xbend1++;
                    }
                    int xbend2 = xb2;
                    int nd2 = 0;
                    int mlz2 = 0;
                    while (xbend2 < val2Bytes.length)
                    {
                        b1 = val2Bytes[xbend2];
                        if ((b1 & 0xFF) < '0' || (b1 & 0xFF) > '9')
                            break;
                        if ((b1 & 0xFF) == '0' && nd2 == 0)
                            mlz2++;
                        else
                            nd2++;
                        xbend2++;
                    }
                    // More significant digits means a larger number. "a10" vs "a9" gives nd 2 vs 1
                    // and returns 1.
                    if (nd1 != nd2)
                        return nd1 - nd2;
                    // skip leading zeros, keeping one if the run is all zeros
                    if (mlz1 > 0)
                    {
                        if (nd1 > 0)
                        {
                            xb1 += mlz1;
                        }
                        else
                        {
                            xb1 += mlz1 - 1;
                        }
                    }
                    if (mlz2 > 0)
                    {
                        if (nd2 > 0)
                        {
                            xb2 += mlz2;
                        }
                        else
                        {
                            xb2 += mlz2 - 1;
                        }
                    }
                    // The runs have equal significant length, so comparing raw digit bytes from
                    // the first significant digit matches numeric order. The loop stops on this
                    // side's last digit, and the outer for-loop's increment then moves both
                    // indexes past the run.
                    val1 = bytes[xb1];
                    val2 = val2Bytes[xb2];
                    for (;;)
                    {
                        if (val1 != val2)
                            return val1 - val2;
                        // xb1 stays inside the run because the loop breaks before stepping past
                        // xbend1 - 1.
                        if (xb1 == xbend1 - 1)
                            break;
                        xb1++;
                        xb2++;
                        val1 = bytes[xb1];
                        val2 = val2Bytes[xb2];
                    }
                    // Numerically equal runs are ordered by leading zeros, the one with more
                    // first. "007" vs "7" returns 0 - 2 = -2.
                    if (mlz1 != mlz2)
                    {
                        return mlz2 - mlz1;
                    }
                }
                else
                {
                    // Outside digit runs the collation values decide, as in compareAlpha.
                    if (val1 != val2)
                        return val1 - val2;
                }
            }

            // End handling and the raw code point tie-break are the same as in compareAlpha. The
            // tie-break pass does not treat digits specially.
            if (xb1 == bytes.length)
            {
                if (xb2 == val2Bytes.length)
                {
                    // equal by collation: break the tie on raw code points
                    for (xb1 = 0, xb2 = 0; xb1 < bytes.length && xb2 < val2Bytes.length; xb1++, xb2++)
                    {
                        byte b1 = bytes[xb1];
                        if ((b1 & 0x80) == 0)
                            val1 = (b1 & 0x7F) ;
                        else
                        if ((b1 & 0xFE) == 0xC2)
                            val1 = (b1 & 0x1F) << 6 | bytes[++xb1] & 0x3F;
                        else
                        if ((b1 & 0xE0) == 0xC0)
                            val1 = (b1 & 0x1F) << 6 | bytes[++xb1] & 0x3F;
                        else
                        if ((b1 & 0xF0) == 0xE0)
                            val1 = (b1 & 0xF) << 12 | (bytes[++xb1] & 0x3F) << 6 | bytes[++xb1] & 0x3F;
                        else
                            val1 = (b1 & 0x7) << 18 | (bytes[++xb1] & 0x3F) << 12 | (bytes[++xb1] & 0x3F) << 6 | bytes[++xb1] & 0x3F;

                        b1 = val2Bytes[xb2];
                        if ((b1 & 0x80) == 0)
                            val2 = (b1 & 0x7F) ;
                        else
                        if ((b1 & 0xFE) == 0xC2)
                            val2 = (b1 & 0x1F) << 6 | val2Bytes[++xb2] & 0x3F;
                        else
                        if ((b1 & 0xE0) == 0xC0)
                            val2 = (b1 & 0x1F) << 6 | val2Bytes[++xb2] & 0x3F;
                        else
                        if ((b1 & 0xF0) == 0xE0)
                            val2 = (b1 & 0xF) << 12 | (val2Bytes[++xb2] & 0x3F) << 6 | val2Bytes[++xb2] & 0x3F;
                        else
                            val2 = (b1 & 0x7) << 18 | (val2Bytes[++xb2] & 0x3F) << 12 | (val2Bytes[++xb2] & 0x3F) << 6 | val2Bytes[++xb2] & 0x3F;

                        if (val1 != val2)
                            return val1 - val2;
                    }
                    throw new ComparisonException("LansaLor internal error: comparison failed for " + this + " and " + obj);
                }
                return -1;
            }
            return 1;
        }

        /**
         * Collation of the first code point only, decoded the same way as in the comparisons. An
         * empty byte array throws ArrayIndexOutOfBoundsException.
         */
        @Override
        public int getCollation()
        {
            int collation;
            if ((bytes[0] & 0x80) == 0)
                collation = collationTable[bytes[0] & 0x7F];
            else
            if ((bytes[0] & 0xFE) == 0xC2)
                collation = collationTable[(bytes[0] & 0x1F) << 6 | bytes[1] & 0x3F];
            else
            if ((bytes[0] & 0xE0) == 0xC0)
                collation = (bytes[0] & 0x1F) << 6 | bytes[1] & 0x3F;
            else
            if ((bytes[0] & 0xF0) == 0xE0)
                collation = (bytes[0] & 0xF) << 12 | (bytes[1] & 0x3F) << 6 | bytes[2] & 0x3F;
            else
                collation = (bytes[0] & 0x7) << 18 | (bytes[1] & 0x3F) << 12 | (bytes[2] & 0x3F) << 6 | bytes[3] & 0x3F;
            return collation;
        }

        /**
         * Decodes the bytes as UTF-8. The ComparisonException message relies on this text.
         */
        public String toString()
        {
            return new String(bytes, UTF8_CHARSET);
        }
    }

    /**
     * Wrapper around a base value and an optional custom value. Three flags pick which of the two
     * serves indexing, display and sorting. Identity, bytes, key, equality and toString always
     * come from the base value.
     */
    private static class IdentityStringCustom implements IdentityString
    {
        private IdentityString value;
        private IdentityString customValue;
        private boolean customIndex;
        private boolean customDisplay;
        private boolean customSort;
        /**
         * Set only by setFinalValue and setValueConflict, and never cleared. Together with a null
         * customValue it marks a conflict.
         */
        private boolean finalValue;

        /**
         * Leaves customValue null and all flags false, so every accessor returns the base value.
         */
        public IdentityStringCustom(IdentityString value)
        {
            this.value = value;
        }

        /**
         * Bit 1 selects index, bit 2 display and bit 4 sort. For example customType 6 customizes
         * display and sort, while indexing uses the base value.
         */
        public IdentityStringCustom(IdentityString value, IdentityString customValue, int customType)
        {
            this.value = value;
            this.customValue = customValue;
            this.customIndex = (customType & 1) != 0;
            this.customDisplay = (customType & 2) != 0;
            this.customSort = (customType & 4) != 0;
        }

        /**
         * Copies value, customValue and the flags, but not finalValue: the clone starts as not
         * final.
         */
        public IdentityStringCustom createClone()
        {
            return new IdentityStringCustom(value, customValue, this.getCustomType());
        }

        @Override
        public byte[] getBytes()
        {
            return value.getBytes();
        }

        @Override
        public int getKey()
        {
            return value.getKey();
        }

        @Override
        public boolean equalsValue(IdentityString obj)
        {
            // Compares by the base value, so two wrappers over the same base are equal whatever
            // their custom values.
            return value.equalsValue(obj);
        }

        @Override
        public boolean compareEqual(byte[] bytes)
        {
            return value.compareEqual(bytes);
        }

        @Override
        public int compareAlpha(IdentityString obj)
        {
            // Only this side is routed through customSort. The argument is unwrapped to its own
            // sort value inside IdentityValue.compareAlpha.
            return customSort ? customValue.compareAlpha(obj) : value.compareAlpha(obj);
        }

        @Override
        public int compareNumeric(IdentityString obj)
        {
            return customSort ? customValue.compareNumeric(obj) : value.compareNumeric(obj);
        }

        @Override
        public int getCollation()
        {
            return customSort ? customValue.getCollation() : value.getCollation();
        }
        
        public String toString()
        {
            return value.toString();
        }

        public boolean isCustomIndex()
        {
            return customIndex;
        }

        public boolean isCustomDisplay()
        {
            return customDisplay;
        }

        public boolean isCustomSort()
        {
            return customSort;
        }

        public boolean isFinalValue()
        {
            return finalValue;
        }

        /**
         * Inverse of the constructor's decoding, so setCustomType(getCustomType()) leaves the
         * flags unchanged.
         */
        public int getCustomType()
        {
            int customType = 0;
            if (customIndex) customType |= 1;
            if (customDisplay) customType |= 2;
            if (customSort) customType |= 4;
            return customType;
        }

        public void setCustomType(int customType)
        {
            customIndex = (customType & 1) != 0;
            customDisplay = (customType & 2) != 0;
            customSort = (customType & 4) != 0;
        }

        public IdentityString getIndexValue()
        {
            return customIndex ? customValue : value;
        }

        public IdentityString getDisplayValue()
        {
            return customDisplay ? customValue : value;
        }

        public IdentityString getSortValue()
        {
            return customSort ? customValue : value;
        }

        public IdentityString getValueCustom(int customType)
        {
            // Returns the custom value if any requested bit is set. With index only enabled,
            // getValueCustom(3) returns customValue and getValueCustom(4) returns the base value.
            return (this.getCustomType() & customType) != 0 ? customValue : value;
        }

        public IdentityString getValue()
        {
            return value;
        }

        public IdentityString getCustomValue()
        {
            return customValue;
        }

        public void setCustomValue(IdentityString value)
        {
            this.customValue = value;
        }

        /**
         * Replaces the custom value and freezes the wrapper as final. Passing null here produces
         * the state that isValueConflict reports.
         */
        public void setFinalValue(IdentityString value)
        {
            if (value != customValue)
                customValue = value;
            finalValue = true;
        }

        /**
         * True only for a final wrapper that has no custom value, as left by setValueConflict or
         * by setFinalValue(null).
         */
        public boolean isValueConflict()
        {
            return customValue == null && finalValue;
        }

        /**
         * Clears all three flags before nulling customValue, so no accessor can return the null
         * custom value. Every view falls back to the base value, and isValueConflict becomes true.
         */
        public void setValueConflict()
        {
            if (customIndex)
                customIndex = false;
            if (customDisplay)
                customDisplay = false;
            if (customSort)
                customSort = false;
            customValue = null;
            finalValue = true;
        }
    }

    /**
     * Null-safe equality: two nulls are equal, a single null is not, and otherwise equalsValue's
     * reference rules apply.
     */
    private static boolean equalsIdentityValue(IdentityString value1, IdentityString value2)
    {
        return value1 == value2 || value1 != null && value2 != null && value1.equalsValue(value2);
    }

    /**
     * Non-static inner class because its constructor reads the outer getSystemUpdateID(). Only
     * currentID, lastAccess and the parent and content update IDs can change after construction.
     */
    private class ContentsHiddenState
    {
        private String containerID;
        private String parentID;
        private String baseID;
        private String currentID;
        private String contentID;
        private long lastAccess;
        private int minUpdateID;
        private int parentUpdateID;
        private int contentUpdateID;

        public ContentsHiddenState(String containerID, String parentID, String baseID, String currentID, String contentID, long lastAccess)
        {
            this.containerID = containerID;
            this.parentID = parentID;
            this.baseID = baseID;
            this.currentID = currentID;
            this.contentID = contentID;
            this.lastAccess = lastAccess;
            // minUpdateID starts one above the system ID and the other two counters start at it. A
            // system ID of 41 gives min 42, parent 41 and content 41.
            int systemUpdateID = getSystemUpdateID();
            minUpdateID = systemUpdateID + 1;
            parentUpdateID = systemUpdateID;
            contentUpdateID = systemUpdateID;
        }

        public String getContainerID()
        {
            return containerID;
        }

        public String getParentID()
        {
            return parentID;
        }

        public String getBaseID()
        {
            return baseID;
        }

        public String getCurrentID()
        {
            return currentID;
        }

        public void setCurrentID(String currentID)
        {
            this.currentID = currentID;
        }

        public String getContentID()
        {
            return contentID;
        }

        public long getLastAccess()
        {
            return lastAccess;
        }

        public void setLastAccess(long lastAccess)
        {
            this.lastAccess = lastAccess;
        }

        public int getMinUpdateID()
        {
            return minUpdateID;
        }

        public int getParentUpdateID()
        {
            return parentUpdateID;
        }

        public void setParentUpdateID(int updateID)
        {
            this.parentUpdateID = updateID;
        }

        public int getContentUpdateID()
        {
            return contentUpdateID;
        }

        public void setContentUpdateID(int updateID)
        {
            this.contentUpdateID = updateID;
        }
    }

    /**
     * HashMap from Integer keys to Object values with no members of its own. The annotation
     * silences the missing serialVersionUID warning that comes from HashMap being Serializable.
     */
    @SuppressWarnings("serial")
    private class TagValueMap extends HashMap<Integer, Object>
    {
    };
    
    /**
     * Base for rules that derive a custom value from a tag string. The stored customType is passed
     * on to newIdentityStringCustom. Subclasses return null when the string does not fit their
     * pattern, meaning no wrapper is created.
     */
    private abstract class CustomTagRule
    {
        protected int customType;

        public CustomTagRule(int customType)
        {
            this.customType = customType;
        }

        public abstract IdentityString createIdentityValue(int tag, String value, byte[] bytes);
    }

    /**
     * Reduces a string that starts with four characters isNumeric accepts to those four, for
     * example "1999-05-01" to "1999".
     */
    private class CustomTagRuleYearOnly extends CustomTagRule
    {
        public CustomTagRuleYearOnly(int customType)
        {
            super(customType);
        }
        
        public IdentityString createIdentityValue(int tag, String value, byte[] bytes)
        {
            // Strictly longer than four, so a bare "1999" returns null and gets no wrapper.
            if (value.length() > 4 && isNumeric(value, 0, 4))
            {
                value = value.substring(0, 4);
                // The short string goes through cachedTagValue under NO_TAG, but the wrapper keeps
                // the original bytes as its base value.
                IdentityString yearValue = cachedTagValue(NO_TAG, value);
                return newIdentityStringCustom(bytes, yearValue, customType);
            }
            return null;
        }
    }

    /**
     * Keeps a "YYYY-MM" prefix, for example "2004-11-23" becomes "2004-11".
     */
    private class CustomTagRuleYearMonth extends CustomTagRule
    {
        public CustomTagRuleYearMonth(int customType)
        {
            super(customType);
        }
        
        public IdentityString createIdentityValue(int tag, String value, byte[] bytes)
        {
            // Requires more than seven characters, so an exact "2004-11" returns null. It also
            // needs '-' at index 4 and isNumeric to accept the ranges 0 to 4 and 5 to 7.
            if (value.length() > 7 && isNumeric(value, 0, 4) && value.charAt(4) == '-' && isNumeric(value, 5, 7))
            {
                value = value.substring(0, 7);
                IdentityString dateValue = cachedTagValue(NO_TAG, value);
                return newIdentityStringCustom(bytes, dateValue, customType);
            }
            return null;
        }
    }

    /**
     * Maps a value starting with four ASCII digits to its decade label.
     */
    private class CustomTagRuleDecade extends CustomTagRule
    {
        public CustomTagRuleDecade(int customType)
        {
            super(customType);
        }
        
        public IdentityString createIdentityValue(int tag, String value, byte[] bytes)
        {
            boolean isNumeric = false;
            // Unlike the year rule, an exact four-character string qualifies here. The digit test
            // is done inline rather than through isNumeric.
            if (value.length() >= 4)
            {
                isNumeric = true;
                for (int i = 0; i < 4; i++)
                {
                    char c = value.charAt(i);
                    if (c < '0' || c > '9')
                    {
                        isNumeric = false;
                        break;
                    }
                }
            }
            if (isNumeric)
            {
                // Keeps three digits and appends "0s": "1987-03" becomes "1980s".
                value = value.substring(0, 3) + "0s";
                IdentityString dateValue = cachedTagValue(NO_TAG, value);
                return newIdentityStringCustom(bytes, dateValue, customType);
            }
            return null;
        }
    }
    
}

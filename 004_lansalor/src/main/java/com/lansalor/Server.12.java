/*
 * Nested helpers that manage tag metadata for audio and picture items and their cache records.
 * CustomTagRule subclasses turn a raw tag string into an IdentityStringCustom that pairs the
 * original value with a derived one, such as a year, a decade, a reordered name or a moved leading
 * word. TagValueRule subclasses copy or replace values between tags of a CachedAudioItem.
 * TagValueFormat gathers values from an ItemAlbum into one list, with null between formats, and
 * hands that list to each TagFormat in turn to build a display string. Paged arrays index per-item
 * data by item id, and PictureItemInfo reads and writes its fields through the shared cache
 * streams.
 */
package com.lansalor;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.midaza.Component;
import org.midaza.PropertyCallback;

public class Server implements Component, PropertyCallback
{
    /**
     * Tag number passed to cachedTagValue for every derived string that the CustomTagRule
     * subclasses build, in place of the tag the source value came from.
     */
    private int NO_TAG;
    /**
     * PictureItemInfo.readData reads fields through cacheIn and then checks
     * cacheInStr.getOffset(), so both fields have to describe the same underlying position for
     * that check to mean anything.
     */
    private CustomInputStream cacheInStr;
    private DataInputStream cacheIn;

    /**
     * List that refuses an entry equal to one already present, either as the same object or by
     * byte content; the check is a linear scan, so each insert costs O(size).
     */
    private class IdentityStringListNoDup extends ArrayList<IdentityString>
    {
        /**
         * Returns false and leaves the list unchanged on a duplicate; otherwise returns the result
         * of ArrayList.add, which is true.
         */
        public boolean addNoDup(IdentityString str)
        {
            for (int i = 0; i < size(); i++)
            {
                IdentityString obj = get(i);
                if ((obj == str) || obj.compareEqual(str.getBytes()))
                    return false;
            }
            return add(str);
        }
    }

    /**
     * Source of tag values for TagValueFormat.copyValues, which calls copyValuesFirstTag for the
     * first tag of a format and copyValuesNoDup for each later tag into the same list.
     */
    private interface ItemAlbum
    {
        void copyValuesFirstTag(int tag, IdentityStringListNoDup outSet);
        void copyValuesNoDup(int tag, IdentityStringListNoDup outSet);
        String getTitle();
    }

    /**
     * getCacheLocation is the sort key that CacheItems.locate binary-searches on.
     */
    private interface CacheItem extends ContainedItem
    {
        int getCacheLocation();
    }

    private interface PictureInfo
    {
        String getMimeType();
        int getWidth();
        int getHeight();
        void setURIPrefix(String uriPrefix);
        String getPictureURI();
        void readDataCache(DataInputStream inStr) throws IOException;
        boolean readData(long offset) throws IOException;
        void writeData(DataOutputStream out) throws IOException;
        String getDLNAProfile();
    }

    /**
     * String value with byte-level equality plus alphabetic, numeric and collation ordering;
     * IdentityStringCustom implements it by delegating to one of two such values.
     */
    private interface IdentityString
    {
        byte[] getBytes();
        boolean equalsValue(IdentityString other);
        boolean compareEqual(byte[] bytes);
        int compareAlpha(IdentityString other);
        int compareNumeric(IdentityString other);
        int getCollation();
    }

    /**
     * Wraps an original value with an optional custom value. Byte content, equality and toString
     * always come from the original, while sort-related calls switch to the custom value when the
     * sort flag is set; the index, display and sort flags each choose independently which of the
     * two a caller sees.
     */
    private static class IdentityStringCustom implements IdentityString
    {
        private IdentityString value;
        private IdentityString customValue;
        private boolean customIndex;
        private boolean customDisplay;
        private boolean customSort;
        /**
         * Set by setFinalValue and setValueConflict; combined with a null customValue it marks a
         * conflict.
         */
        private boolean finalValue;

        public IdentityStringCustom(IdentityString value)
        {
            this.value = value;
        }

        /**
         * customType is a bit set: 1 = index, 2 = display, 4 = sort. For example 5 sets index and
         * sort, so display still shows the original value.
         */
        public IdentityStringCustom(IdentityString value, IdentityString customValue, int customType)
        {
            this.value = value;
            this.customValue = customValue;
            customIndex = (customType & 1) != 0;
            customDisplay = (customType & 2) != 0;
            customSort = (customType & 4) != 0;
        }

        public byte[] getBytes()
        {
            return value.getBytes();
        }

        public boolean equalsValue(IdentityString other)
        {
            return value.equalsValue(other);
        }

        public boolean compareEqual(byte[] bytes)
        {
            return value.compareEqual(bytes);
        }

        /**
         * customSort requires a non-null customValue; setValueConflict clears the flag before
         * nulling customValue, which keeps this branch off a null.
         */
        public int compareAlpha(IdentityString other)
        {
            return customSort ? customValue.compareAlpha(other) : value.compareAlpha(other);
        }

        public int compareNumeric(IdentityString other)
        {
            return customSort ? customValue.compareNumeric(other) : value.compareNumeric(other);
        }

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

        // bit 1: index, bit 2: display, bit 4: sort
        public int getCustomType()
        {
            int customType = 0;
            if (customIndex)
                customType |= 1;
            if (customDisplay)
                customType |= 2;
            if (customSort)
                customType |= 4;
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

        /**
         * Any overlap between the requested bits and the set bits picks the custom value. With
         * only display set (2), a request of 6 gives 2 & 6 = 2 and returns customValue, while a
         * request of 1 gives 0 and returns the original.
         */
        public IdentityString getValueCustom(int customType)
        {
            return (getCustomType() & customType) != 0 ? customValue : value;
        }

        public IdentityString getValue()
        {
            return value;
        }

        public IdentityString getCustomValue()
        {
            return customValue;
        }

        public void setCustomValue(IdentityString customValue)
        {
            this.customValue = customValue;
        }

        /**
         * Records the given custom value and marks it final; passing null makes isValueConflict
         * true.
         */
        public void setFinalValue(IdentityString customValue)
        {
            if (customValue != this.customValue)
                this.customValue = customValue;
            finalValue = true;
        }

        /**
         * True only after a final decision left no custom value, as after setValueConflict or
         * setFinalValue(null).
         */
        public boolean isValueConflict()
        {
            return customValue == null && finalValue;
        }

        /**
         * Drops every custom flag before clearing customValue, so each getter falls back to the
         * original value and none can dereference the null custom value; the entry is then marked
         * final.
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

    private class TagValueMap extends HashMap<Integer, Object>
    {
    }

    /**
     * Base for rules that derive a custom value from a tag string; createIdentityValue returns
     * null when the rule does not apply, and customType is passed through to
     * newIdentityStringCustom.
     */
    private abstract class CustomTagRule
    {
        protected int customType;
        public abstract IdentityString createIdentityValue(int tag, String tagStringValue, byte[] utf8Bytes);

        public CustomTagRule(int customType)
        {
            this.customType = customType;
        }
    }

    private class CustomTagRuleYearOnly extends CustomTagRule
    {
        public CustomTagRuleYearOnly(int customType)
        {
            super(customType);
        }

        /**
         * Applies only when the string is longer than four characters and its first four are ASCII
         * digits, so "1999-03-01" yields a custom value "1999" while "1999" alone returns null.
         */
        public IdentityString createIdentityValue(int tag, String tagStringValue, byte[] utf8Bytes)
        {
            boolean allDigits = false;
            if (tagStringValue.length() > 4)
            {
                allDigits = true;
                for (int j = 0; j < 4; j++)
                {
                    char ch = tagStringValue.charAt(j);
                    if (ch < '0' || ch > '9')
                    {
                        allDigits = false;
                        break;
                    }
                }
            }
            if (allDigits)
            {
                String customTagStringValue = tagStringValue.substring(0, 4);
                IdentityString customIdentityStringValue = cachedTagValue(NO_TAG, customTagStringValue);
                return newIdentityStringCustom(utf8Bytes, customIdentityStringValue, customType);
            }
            return null;
        }
    }

    private class CustomTagRuleDecade extends CustomTagRule
    {
        public CustomTagRuleDecade(int customType)
        {
            super(customType);
        }

        /**
         * Needs at least four characters with four leading digits; the decade keeps three digits
         * and adds "0s", so "1987" and "1987-05" both give "1980s". "87" returns null.
         */
        public IdentityString createIdentityValue(int tag, String tagStringValue, byte[] utf8Bytes)
        {
            boolean allDigits = false;
            if (tagStringValue.length() >= 4)
            {
                allDigits = true;
                for (int j = 0; j < 4; j++)
                {
                    char ch = tagStringValue.charAt(j);
                    if (ch < '0' || ch > '9')
                    {
                        allDigits = false;
                        break;
                    }
                }
            }
            if (allDigits)
            {
                String customTagStringValue = tagStringValue.substring(0, 3) + "0s";
                IdentityString customIdentityStringValue = cachedTagValue(NO_TAG, customTagStringValue);
                return newIdentityStringCustom(utf8Bytes, customIdentityStringValue, customType);
            }
            return null;
        }
    }

    private class CustomTagRuleReverseName extends CustomTagRule
    {
        public CustomTagRuleReverseName(int customType)
        {
            super(customType);
        }

        /**
         * Only the first comma splits the name. Trace for "Smith,James (Eight Blades)": lastName
         * "Smith", firstName " James (Eight Blades)", the last '(' is at 7, so suffix is "(Eight
         * Blades)" and firstName becomes " James", trimmed to "James". No comma, or an empty part
         * on either side, returns null.
         */
        public IdentityString createIdentityValue(int tag, String tagStringValue, byte[] utf8Bytes)
        {
            int commaIndex = tagStringValue.indexOf(',');
            if (commaIndex >= 0)
            {
                // Smith,James
                // Smith,James (Eight Blades)
                String lastName = tagStringValue.substring(0, commaIndex).trim();
                String firstName = tagStringValue.substring(commaIndex + 1);
                String suffix = null;
                if (firstName.length() > 0 && firstName.charAt(firstName.length() - 1) == ')')
                {
                    // James (Eight Blades)
                    int parenIndex = firstName.lastIndexOf('(');
                    if (parenIndex >= 0)
                    {
                        suffix = firstName.substring(parenIndex);
                        // Drops the character before '(' on the assumption that it is a space;
                        // Math.max keeps the end index at 0 when '(' is the first character, as in
                        // ",(x)", which then leaves an empty first name and returns null.
                        firstName = firstName.substring(0, Math.max(0, parenIndex - 1));
                    }
                }
                firstName = firstName.trim();
                if (!"".equals(lastName) && !"".equals(firstName))
                {
                    // James Smith (Eight Blades)
                    String customTagStringValue = (suffix == null) ? (firstName + " " + lastName) : (firstName + " " + lastName + " " + suffix);
                    IdentityString customIdentityStringValue = cachedTagValue(NO_TAG, customTagStringValue);
                    return newIdentityStringCustom(utf8Bytes, customIdentityStringValue, customType);
                }
            }
            return null;
        }
    }

    private class CustomTagRuleIgnore extends CustomTagRule
    {
        private int numWords;
        private String[] words;
        private String[] startStrings;

        /**
         * Each word gets a trailing space for matching, so "The" matches "The Beatles" but neither
         * "Theatre" nor a bare "The".
         */
        public CustomTagRuleIgnore(int customType, ArrayList<String> wordList)
        {
            super(customType);
            this.numWords = wordList.size();
            this.words = wordList.toArray(new String[numWords]);
            this.startStrings = new String[numWords];
            for (int i = 0; i < numWords; i++)
                startStrings[i] = words[i] + " ";
        }

        /**
         * The first word in list order whose prefix matches wins, and the comparison is
         * case-sensitive; "The Beatles" becomes "Beatles, The".
         */
        public IdentityString createIdentityValue(int tag, String tagStringValue, byte[] utf8Bytes)
        {
            for (int i = 0; i < numWords; i++)
            {
                String startString = startStrings[i];
                if (tagStringValue.startsWith(startString))
                {
                    String suffixString = words[i];
                    String customTagStringValue = tagStringValue.substring(startString.length()).trim() + ", " + suffixString;
                    IdentityString customIdentityStringValue = cachedTagValue(NO_TAG, customTagStringValue);
                    return newIdentityStringCustom(utf8Bytes, customIdentityStringValue, customType);
                }
            }
            return null;
        }
    }

    private class CustomTagRuleList extends ArrayList<CustomTagRule>
    {
    }

    /**
     * Rule that updates the targetId tag of an audio item from sourceTags; subclasses differ in
     * when they act and in whether they keep the existing target values.
     */
    private abstract class TagValueRule
    {
        protected int targetId;
        protected int[] sourceTags;
        public abstract void updateTagValues(CachedAudioItem cachedAudioItem);

        public TagValueRule(int targetId, int[] sourceTags)
        {
            this.targetId = targetId;
            this.sourceTags = sourceTags;
        }
    }

    private class TagValueRuleCustom extends TagValueRule
    {
        private int customType;

        public TagValueRuleCustom(int targetId, int[] sourceTags, int customType)
        {
            super(targetId, sourceTags);
            this.customType = customType;
        }

        /**
         * Acts only when the target tag already exists, handing the customType and source tags to
         * updateTagValueCustom.
         */
        public void updateTagValues(CachedAudioItem cachedAudioItem)
        {
            AudioItem mItem = cachedAudioItem.getAudioItem();
            if (mItem.hasTag(targetId))
            {
                mItem.updateTagValueCustom(targetId, sourceTags, customType, cachedAudioItem);
            }
        }
    }

    private class TagValueRuleDefault extends TagValueRule
    {
        public TagValueRuleDefault(int targetId, int[] sourceTags)
        {
            super(targetId, sourceTags);
        }

        /**
         * Fills a missing target from the first source tag present, in array order; later sources
         * are ignored, and an existing target is never touched.
         */
        public void updateTagValues(CachedAudioItem cachedAudioItem)
        {
            AudioItem mItem = cachedAudioItem.getAudioItem();
            if (!mItem.hasTag(targetId))
            {
                int sourceTagsLen = sourceTags.length;
                for (int i = 0; i < sourceTagsLen; i++)
                {
                    int sourceTag = sourceTags[i];
                    if (mItem.hasTag(sourceTag))
                    {
                        mItem.addRuleTags(sourceTag, targetId, cachedAudioItem);
                        break;
                    }
                }
            }
        }
    }

    private class TagValueRuleMerge extends TagValueRule
    {
        public TagValueRuleMerge(int targetId, int[] sourceTags)
        {
            super(targetId, sourceTags);
        }

        /**
         * Calls addRuleTags for every source tag in order, without checking whether the target or
         * the source is present.
         */
        public void updateTagValues(CachedAudioItem cachedAudioItem)
        {
            AudioItem mItem = cachedAudioItem.getAudioItem();
            int sourceTagsLen = sourceTags.length;
            for (int i = 0; i < sourceTagsLen; i++)
                mItem.addRuleTags(sourceTags[i], targetId, cachedAudioItem);
        }
    }

    private class TagValueRuleReplace extends TagValueRule
    {
        public TagValueRuleReplace(int targetId, int[] sourceTags)
        {
            super(targetId, sourceTags);
        }

        /**
         * The first source tag present replaces the target: its old values are removed before the
         * new ones are added. If no source is present, the target keeps its values.
         */
        public void updateTagValues(CachedAudioItem cachedAudioItem)
        {
            AudioItem mItem = cachedAudioItem.getAudioItem();
            int sourceTagsLen = sourceTags.length;
            for (int i = 0; i < sourceTagsLen; i++)
            {
                int sourceTag = sourceTags[i];
                if (mItem.hasTag(sourceTag))
                {
                    mItem.removeTag(targetId);
                    mItem.addRuleTags(sourceTag, targetId, cachedAudioItem);
                    break;
                }
            }
        }
    }

    /**
     * Either a list of TagFormats or, when tagFormats is null, a single tag number; equals,
     * usesTag, copyValues and format each branch on that null.
     */
    private class TagValueFormat
    {
        private TagFormat[] tagFormats;
        private int tag;

        /**
         * tag stays 0 here; it is read only when tagFormats is null.
         */
        public TagValueFormat(ArrayList<TagFormat> formatList)
        {
            this.tagFormats = formatList.toArray(new TagFormat[formatList.size()]);
        }

        public TagValueFormat(int tag)
        {
            this.tag = tag;
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof TagValueFormat))
                return false;
            TagValueFormat other = (TagValueFormat)obj;
            if (tagFormats == null)
            {
                if (other.tagFormats == null)
                    return tag == other.tag;
                else
                    return false;
            }
            else
            {
                if (other.tagFormats == null)
                    return false;
                else
                {
                    if (tagFormats.length != other.tagFormats.length)
                        return false;
                    for (int i = 0; i < tagFormats.length; i++)
                    {
                        if (!tagFormats[i].equals(other.tagFormats[i]))
                            return false;
                    }
                    return true;
                }
            }
        }

        public boolean usesTag(int tagNumber)
        {
            if (tagFormats == null)
                return tag == tagNumber;
            else
            {
                for (int i = 0; i < tagFormats.length; i++)
                {
                    int[] tags = tagFormats[i].getTags();
                    for (int j = 0; j < tags.length; j++)
                    {
                        if (tags[j] == tagNumber)
                            return true;
                    }
                }
                return false;
            }
        }


        /**
         * For formats A (tags 1, 2) and B (tag 3), A's values go straight into result, because
         * tagValues starts as result, and B's values follow after a null. Duplicates are rejected
         * only within one format's values. A format with no values still adds its null, which
         * keeps later values aligned with the formats that TagFormat.format walks.
         */
        public ArrayList<IdentityString> copyValues(ItemAlbum audioItem)
        {
            IdentityStringListNoDup tagValues;
            IdentityStringListNoDup result = tagValues = new IdentityStringListNoDup();
            if (tagFormats != null)
            {
                for (int i = 0; i < tagFormats.length; i++)
                {
                    if (i > 0)
                        tagValues = new IdentityStringListNoDup();
                    int[] tags = tagFormats[i].getTags();
                    // Reads tags[0], so every TagFormat needs at least one tag.
                    audioItem.copyValuesFirstTag(tags[0], tagValues);
                    for (int j = 1; j < tags.length; j++)
                        audioItem.copyValuesNoDup(tags[j], tagValues);
                    if (i > 0)
                    {
                        // null separates the values of consecutive formats
                        result.add(null);
                        result.addAll(tagValues);
                    }
                }
            }
            else
                audioItem.copyValuesFirstTag(tag, result);
            // Trims trailing separators: [a1, null] becomes [a1] when the last format found
            // nothing, so callers see an empty list when no format yields a value.
            for (int i = result.size() - 1; i >= 0 && result.get(i) == null; i--)
                result.remove(i);
            return result;
        }

        /**
         * With formats, each TagFormat consumes one run of the list and returns where the next run
         * starts. With a single tag, 0 values gives null, 1 gives its string, and more are joined
         * with ", ". The join skips any value whose text already occurs anywhere in the result as
         * a substring, so "Ann" is dropped after "Anna".
         */
        public String format(ArrayList<IdentityString> tagValues, int customType)
        {
            StringBuilder formattedTagValue;
            if (tagFormats != null)
            {
                formattedTagValue = new StringBuilder();
                int nextTagValue = 0;
                for (int i = 0; i < tagFormats.length; i++)
                    nextTagValue = tagFormats[i].format(tagValues, nextTagValue, formattedTagValue, customType);
            }
            else
            {
                int numTagValues = tagValues.size();
                if (numTagValues == 0)
                    return null;
                else if (numTagValues == 1)
                {
                    IdentityString value = tagValues.get(0);
                    if (value instanceof IdentityStringCustom)
                        value = ((IdentityStringCustom)value).getValueCustom(customType);
                    return value.toString();
                }
                else
                {
                    IdentityString value = tagValues.get(0);
                    if (value instanceof IdentityStringCustom)
                        value = ((IdentityStringCustom)value).getValueCustom(customType);
                    formattedTagValue = new StringBuilder(value.toString());
                    for (int i = 1; i < numTagValues; i++)
                    {
                        value = tagValues.get(i);
                        if (value instanceof IdentityStringCustom)
                            value = ((IdentityStringCustom)value).getValueCustom(customType);
                        String valueString = value.toString();
                        if (formattedTagValue.indexOf(valueString) < 0)
                        {
                            formattedTagValue.append(", ");
                            formattedTagValue.append(valueString);
                        }
                    }
                }
            }
            // A format pass that appended nothing yields null rather than an empty string.
            if (formattedTagValue.length() > 0)
                return formattedTagValue.toString();
            else
                return null;
        }
    }

    /**
     * One segment of a formatted value: the values of its tags wrapped in an optional prefix and
     * suffix, with separator defaulting to ", ".
     */
    private class TagFormat
    {
        private int[] tags;
        private String prefix;
        private String suffix;
        private String separator;

        public TagFormat(int[] tags, String prefix, String suffix, String separator)
        {
            this.tags = tags;
            this.prefix = prefix;
            this.suffix = suffix;
            this.separator = (separator != null) ? separator : ", ";
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof TagFormat))
                return false;
            TagFormat other = (TagFormat)obj;
            if (prefix != other.prefix || separator != other.separator || suffix != other.suffix)
                return false;
            if (tags.length != other.tags.length)
                return false;
            for (int i = 0; i < tags.length; i++)
            {
                if (tags[i] != other.tags[i])
                    return false;
            }
            return true;
        }

        public String toString()
        {
            return "" + tags + "^" + separator + "^" + prefix + "^" + suffix;
        }

        public int[] getTags()
        {
            return tags;
        }

        /**
         * Returns the index where the next format should start. For [a, b, null, c] starting at 0
         * it appends prefix, a, separator, b and suffix, then returns 3. A null at the start index
         * returns index + 1 without writing any prefix or suffix, and an index past the end is
         * returned unchanged with nothing appended. For [a, null, null, c], three formats land on
         * a, nothing and c.
         */
        public int format(ArrayList<IdentityString> tagValues, int nextTagValue, StringBuilder formattedTagValue, int customType)
        {
            if (nextTagValue < tagValues.size())
            {
                IdentityString value = tagValues.get(nextTagValue);
                if (value != null)
                {
                    int i;
                    if (prefix != null)
                        formattedTagValue.append(prefix);
                    if (value instanceof IdentityStringCustom)
                        value = ((IdentityStringCustom)value).getValueCustom(customType);
                    formattedTagValue.append(value.toString());
                    for (i = nextTagValue + 1; i < tagValues.size(); i++)
                    {
                        value = tagValues.get(i);
                        if (value == null)
                        {
                            i++;
                            break;
                        }
                        else
                        {
                            if (value instanceof IdentityStringCustom)
                                value = ((IdentityStringCustom)value).getValueCustom(customType);
                            String valueString = value.toString();
                            // The substring check runs against everything built so far, prefixes
                            // and earlier formats included, so a value already shown elsewhere is
                            // not repeated.
                            if (formattedTagValue.indexOf(valueString) < 0)
                            {
                                formattedTagValue.append(separator);
                                formattedTagValue.append(valueString);
                            }
                        }
                    }
                    if (suffix != null)
                        formattedTagValue.append(suffix);
                    return i;
                }
                else
                    return nextTagValue + 1;
            }
            else
                return nextTagValue;
        }
    }

    /**
     * Two-level table of one char per item id: 16 lazily allocated pages of 4096 entries cover ids
     * 0 to 65535. Id 5000 goes to page 1 (5000 >> 12), slot 904 (5000 & 0xFFF). Unwritten ids read
     * as 0, and ids outside that range throw ArrayIndexOutOfBoundsException on the outer array.
     */
    private class FolderCharArray
    {
        private static final int INDEX_SIZE = 0x1000;
        private static final int INDEX_MASK = INDEX_SIZE - 1;
        private static final int INDEX_SHIFT = 12; // log 2 of INDEX_SIZE

        private char[][] charArray = new char[16][];

        public void put(int itemId, char ch)
        {
            int arrayId = itemId >> INDEX_SHIFT;
            char[] chars = charArray[arrayId];
            if (chars == null)
            {
                chars = new char[INDEX_SIZE];
                charArray[arrayId] = chars;
            }
            int putId = itemId & INDEX_MASK;
            chars[putId] = ch;
        }

        public char get(int itemId)
        {
            char[] chars = charArray[itemId >> INDEX_SHIFT];
            if (chars == null)
                return 0;
            return chars[itemId & INDEX_MASK];
        }
    }

    /**
     * Same paging as FolderCharArray but storing an int per item id; ids never written read as 0.
     */
    private class FolderIntArray
    {
        private static final int INDEX_SIZE = 0x1000;
        private static final int INDEX_MASK = INDEX_SIZE - 1;
        private static final int INDEX_SHIFT = 12; // log 2 of INDEX_SIZE
        private int intArray[][] = new int[16][];

        public void put(int itemId, int fileTime)
        {
            int arrayId = itemId >> INDEX_SHIFT;
            int[] ints = intArray[arrayId];
            if (ints == null)
            {
                ints = new int[INDEX_SIZE];
                intArray[arrayId] = ints;
            }
            int putId = itemId & INDEX_MASK;
            ints[putId] = fileTime;
        }

        public int get(int itemId)
        {
            int[] ints = intArray[itemId >> INDEX_SHIFT];
            if (ints == null)
                return 0;
            return ints[itemId & INDEX_MASK];
        }
    }

    /**
     * Append-only store of items in 4096-entry blocks with no upper limit; the literal 12 in the
     * shifts is log2 of INDEX_SIZE.
     */
    private class CacheItems
    {
        private static final int INDEX_SIZE = 0x1000;
        private static final int INDEX_MASK = INDEX_SIZE - 1;
        private ArrayList<CacheItem[]> itemArray = new ArrayList<CacheItem[]>();
        private int count;
        public void add(CacheItem item)
        {
            int index = count >> 12;
            CacheItem[] block;
            // A new block is allocated exactly when count reaches a multiple of 4096, because the
            // block index then equals the number of blocks held.
            if (itemArray.size() == index)
            {
                block = new CacheItem[INDEX_SIZE];
                itemArray.add(block);
            }
            else
                block = itemArray.get(index);
            block[count & INDEX_MASK] = item;
            count++;
        }

        private CacheItem get(int index)
        {
            CacheItem[] block = itemArray.get(index >> 12);
            return block[index & CacheItems.INDEX_MASK];
        }

        // binary search; items are added in ascending cache location order
        public CacheItem locate(int toLocate)
        {
            int start = 0;
            int end = count - 1;
            while (start <= end)
            {
                int mid = start + (end - start) / 2;
                CacheItem midItem = get(mid);
                int midItemTime = midItem.getCacheLocation();
                if (toLocate < midItemTime)
                    end = mid - 1;
                else if (toLocate > midItemTime)
                    start = mid + 1;
                else
                    return midItem;
            }
            return null;
        }

        public int size()
        {
            return count;
        }
    }

    /**
     * Per-item-id cache location table that reuses FolderIntArray's paging constants, covering ids
     * 0 to 65535; get returns 0 both for ids never stored and for a stored location of 0.
     */
    private class FolderArtLocations
    {
        private int intArray[][] = new int[16][];

        public void put(int itemId, int locationInCache)
        {
            int arrayId = itemId >> FolderIntArray.INDEX_SHIFT;
            int[] ints = intArray[arrayId];
            if (ints == null)
            {
                ints = new int[FolderIntArray.INDEX_SIZE];
                intArray[arrayId] = ints;
            }
            int putId = itemId & FolderIntArray.INDEX_MASK;
            ints[putId] = locationInCache;
        }

        public int get(int itemId)
        {
            int[] ints = intArray[itemId >> FolderIntArray.INDEX_SHIFT];
            if (ints == null)
                return 0;
            return ints[itemId & FolderIntArray.INDEX_MASK];
        }
    }

    /**
     * Picture metadata kept in memory and written to the cache as one length-prefixed record.
     */
    private class PictureItemInfo implements PictureInfo
    {
        private String uriPath;
        private String mimeType;
        private int width;
        private int height;
        private String uriPrefix;

        public PictureItemInfo(String uriPath, String mimeType, int width, int height)
        {
            this.uriPath = uriPath;
            this.mimeType = mimeType;
            this.width = width;
            this.height = height;
        }

        public PictureItemInfo()
        {
        }

        public String getMimeType()
        {
            return mimeType;
        }

        public int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }

        public void setURIPrefix(String uriPrefix)
        {
            this.uriPrefix = uriPrefix;
        }

        /**
         * setURIPrefix has to be called first; otherwise Java string concatenation yields "null"
         * followed by the path.
         */
        public String getPictureURI()
        {
            return uriPrefix + uriPath;
        }

        /**
         * Reads the fields in the same order writeData writes them; the int length that writeData
         * places in front of the record is not read here.
         */
        public void readDataCache(DataInputStream inStr) throws IOException
        {
            uriPath = inStr.readUTF();
            mimeType = inStr.readUTF();
            width = inStr.readInt();
            height = inStr.readInt();
        }

        /**
         * offset is the expected stream position after the record. Reading from the shared cacheIn
         * and finding any other position throws IOException; otherwise the method returns true.
         */
        public boolean readData(long offset) throws IOException
        {
            readDataCache(cacheIn);
            if (offset != cacheInStr.getOffset())
                throw new IOException("input cache file format error 4 at offset " + offset);
            return true;
        }

        /**
         * Fields are buffered first because writeUTF output varies in length, and the byte count
         * has to be written before the record. uriPath and mimeType must be non-null and each
         * encode to at most 65535 bytes, as writeUTF requires.
         */
        public void writeData(DataOutputStream out) throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream tempCache = new DataOutputStream(bytes);
            tempCache.writeUTF(uriPath);
            tempCache.writeUTF(mimeType);
            tempCache.writeInt(width);
            tempCache.writeInt(height);
            out.writeInt(tempCache.size());
            bytes.writeTo(out);
        }

        /**
         * Derived each time from the stored MIME type and dimensions; nothing is cached.
         */
        public String getDLNAProfile()
        {
            return computeDLNAProfile(mimeType, width, height);
        }
    }

    /**
     * Base of a cache record for a file: its relative path, modification time and length, with
     * subclasses defining where it sits in the cache and how it is serialized.
     */
    private abstract class CachedItem
    {
        protected String relativePath;
        protected long lastModified;
        protected long fileLength;
        public abstract void setCacheLocation(int cacheLocation);
        public abstract boolean readData(long lastmodified) throws IOException;
        public abstract void writeData(DataOutputStream out) throws IOException;

        public CachedItem(String relativePath)
        {
            this.relativePath = relativePath;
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
    }

    /**
     * Placeholder record with a null path: setting its location and writing it do nothing, and
     * readData reports success without reading.
     */
    private class CachedItemMarker extends CachedItem
    {
        public CachedItemMarker()
        {
            super(null);
        }

        public void setCacheLocation(int cacheLocation)
        {
            // do nothing
        }

        public boolean readData(long cacheLocation) throws IOException
        {
            // do nothing
            return true;
        }

        public void writeData(DataOutputStream out) throws IOException
        {
            // do nothing
        }
    }
}

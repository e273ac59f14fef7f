package com.lansalor;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.HashMap;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;

public class Server implements Component, PropertyCallback, PropertyListener
{
    private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    private static int		collationTable[];
    private int 			NO_TAG;
    private TagValueMap 	tagValueMaps[];
    private Log				log;
    private HTTPContext 	http;
    private FolderCharArrayList parentFolders;
    private FolderCharArrayList siblingFolders;
    private FolderCharArrayList childFolders;
    private FolderIntArrayList	folderCacheStart;
    private FolderIntArrayList	folderArtLocations;
    private boolean 		customTag[];
    private int 			nextKey;
    
    private class TagValueMap extends HashMap<Integer, Object>
    {
    }

    /**
     * A rule returns null when it does not apply to the value, which lets the next rule try.
     */
    private abstract class CustomTagRule
    {
        protected int customType;
        
        public CustomTagRule(int customType) {
            this.customType = customType;
        }
        
        public abstract IdentityString createIdentityValue(int itemID, String tagValue, byte[] tagValueBytes);
    }
    
    private static class ComparisonException extends RuntimeException {
        public ComparisonException(String mess) {
            super(mess);
        }
    }

    public static class CreatePathException extends Exception
    {
        public CreatePathException(RuntimeException e) {
            super(e);
        }
    }

    private interface IdentityString
    {
        public byte[] getBytes();
        public int getKey();
        public boolean equalsValue(IdentityString value);
        public boolean compareEqual(byte value[]);
        public int compareNumeric(IdentityString value);
        public int getCollation();
        public IdentityString getIndexValue();
        public IdentityString getDisplayValue();
        public IdentityString getSortValue();
        public IdentityString getValueCustom(int tagMask);
    }
    
    private String getURIPath(String uristr) {
        String path = null;
        
        try {
            // This is null on a syntax error and also when the URI has no path component.
            path = new URI(uristr).getPath();
        } catch (URISyntaxException e) {}
        
        return path;
    }
    
    private String getDecodedPath(String path)
    {
        int slash;
        String fname, subPath, decodedPath;
        
        subPath = path;
        
        slash = subPath.lastIndexOf('/');
        
        // With no slash, fname is empty and no suffix is stripped.
        fname = slash != -1 ? subPath.substring(slash+1) : "";
        
        // strip picture, transcoding or stream suffix
        if(fname.startsWith("$!picture") || fname.startsWith("$!transcode") || fname.startsWith("$!stream"))
            subPath = subPath.substring(0, slash);
        
        if ((subPath.startsWith("*/") ? '*' : '%') == '*') {
            decodedPath = HTTPContext.urlDecode(subPath.substring(2), '*');
        } else {
            decodedPath = subPath;
        }

        return decodedPath;
    }
    
    private int getURICacheLocation(String resourceURI)
    {
        Path path;
        String decodedPath, urlPath, error;
        int cacheLocation;
		
		urlPath = getURIPath(resourceURI);
		
		log.debug("getURICacheLocation: path=" + urlPath);
		
		// 0 is the result for every failure in this method.
		if (urlPath == null) {
		    log.debug("no URI path for search resource URI '" + resourceURI + "'");
		    return 0;
		}
		
    	// check for /<context> prefix
    	if (!urlPath.startsWith("/lansalor/")) {
    	    log.debug("no context root for search resource URI '" + resourceURI + "'");
    		return 0;
    	}
    	
		// Drop the 13-character "/lansalor/" prefix, leaving the path without a leading slash.
		decodedPath = getDecodedPath(urlPath.substring(13));
		
		log.debug("getURICacheLocation: decodedPath=" + decodedPath);
		
		try {
			path = createPath(decodedPath);
		} catch (CreatePathException e) {
			log.debug("Path error for search resource URI '" + resourceURI + "'");
			return 0;
		}
		
        cacheLocation = getItemCacheLocation(path);
        
        if ((error = getCacheLocationError(cacheLocation)) != null) {
            log.debug(error + " for search resource URI '" + resourceURI + "'");
            return 0;
        }
		
		log.debug("getURICacheLocation: cacheLocation=" + cacheLocation);
		
		return cacheLocation;
    }
    
    private void setFoldersExtended()
    {
        parentFolders.setExtended();
        childFolders.setExtended();
        siblingFolders.setExtended();
        folderCacheStart.setExtended();
        folderArtLocations.setExtended();
    }

    /**
     * Interns one IdentityValue per byte sequence in the no-tag map. The key is the String hash of
     * the NFC text. A map entry holds either a single value or, after a hash collision, an array
     * of values with different bytes. A colliding array grows by one element per new distinct
     * value.
     */
    private IdentityString cachedNoTagValue(byte[] str, Integer hashKey)
    {
        TagValueMap strings;
        Object obj;
        IdentityString value = null, values[], newValues[];

        strings = tagValueMaps[NO_TAG];

        obj = strings.get(hashKey);

        if (obj == null) {
            // Keys are handed out in creation order and are never reused, so getKey is unique per
            // interned value.
            value = new IdentityValue(str, nextKey++);
            strings.put(hashKey, value);
        } else if (obj instanceof IdentityString) {
            value = (IdentityString)obj;
            if (!value.compareEqual(str)) {
                value = new IdentityValue(str, nextKey++);
                newValues = new IdentityString[]{(IdentityString)obj, value};
                strings.put(hashKey, newValues);
            }
        } else {
            values = (IdentityString[])obj;
            int i;
            for (i = 0; i < values.length; i++) {
                value = values[i];
                if (value.compareEqual(str)) {
                    break;
                }
            }
            if (i == values.length) {
                value = new IdentityValue(str, nextKey++);
                newValues = new IdentityString[values.length+1];
                System.arraycopy(values, 0, newValues, 0, values.length);
                newValues[newValues.length-1] = value;
                strings.put(hashKey, newValues);
            }
        }

        return value;
    }
    
    private IdentityString cachedTagValue(int tagType, String tagValue)
    {
        String nstr;
        byte[] str;
        Object obj;
        TagValueMap strings;
        Integer hashKey;
        IdentityString value = null, values[], newValues[];

        // Normalise to NFC before hashing and encoding, so composed and decomposed spellings of a
        // character share one entry and one set of bytes.
        nstr = Normalizer.isNormalized(tagValue, Normalizer.Form.NFC) ? tagValue : Normalizer.normalize(tagValue, Normalizer.Form.NFC);
        str = nstr.getBytes(UTF8_CHARSET);
        hashKey = nstr.hashCode();

        // Custom tags keep their own map of IdentityStringCustom wrappers, and each wrapper holds
        // the shared interned value. Other tags use the no-tag map directly.
        strings = customTag[tagType] ? tagValueMaps[tagType] : tagValueMaps[NO_TAG];

        obj = strings.get(hashKey);

        if (obj == null) {
            value = customTag[tagType] ? newIdentityStringCustom(str) : new IdentityValue(str, nextKey++);
            strings.put(hashKey, value);
        } else if (obj instanceof IdentityString) {
            value = (IdentityString)obj;
            if (!value.compareEqual(str)) {
                value = customTag[tagType] ? newIdentityStringCustom(str) : new IdentityValue(str, nextKey++);
                newValues = new IdentityString[]{(IdentityString)obj, value};
                strings.put(hashKey, newValues);
            }
        } else {
            values = (IdentityString[])obj;
            int i;
            for (i = 0; i < values.length; i++) {
                value = values[i];
                if (value.compareEqual(str)) {
                    break;
                }
            }
            if (i == values.length) {
                value = customTag[tagType] ? newIdentityStringCustom(str) : new IdentityValue(str, nextKey++);
                newValues = new IdentityString[values.length+1];
                System.arraycopy(values, 0, newValues, 0, values.length);
                newValues[newValues.length-1] = value;
                strings.put(hashKey, newValues);
            }
        }
        
        return value;
    }
    
    private IdentityString cachedTagValue(int tagType, String tagValue, int customType, IdentityString customValue)
    {
        String nstr;
        byte[] str;
        Object obj;
        TagValueMap strings;
        Integer hashKey;
        IdentityString value = null, values[], newValues[];
        IdentityStringCustom vcustom;

        nstr = Normalizer.isNormalized(tagValue, Normalizer.Form.NFC) ? tagValue : Normalizer.normalize(tagValue, Normalizer.Form.NFC);
        str = nstr.getBytes(UTF8_CHARSET);
        hashKey = nstr.hashCode();

        strings = tagValueMaps[tagType];

        obj = strings.get(hashKey);

        // customValue and customType apply only when the entry is first created. A later call with
        // the same text returns the existing entry unchanged.
        if (obj == null) {
            value = vcustom = newIdentityStringCustom(str, customValue, customType);
            strings.put(hashKey, vcustom);
        } else if (obj instanceof IdentityString) {
            value = (IdentityString)obj;
            if (!value.compareEqual(str)) {
                value = vcustom = newIdentityStringCustom(str, customValue, customType);
                newValues = new IdentityString[]{(IdentityString)obj, vcustom};
                strings.put(hashKey, newValues);
            }
        } else {
            values = (IdentityString[])obj;
            int i;
            for (i = 0; i < values.length; i++) {
                value = values[i];
                if (value.compareEqual(str)) {
                    break;
                }
            }
            if (i == values.length) {
                value = vcustom = newIdentityStringCustom(str, customValue, customType);
                newValues = new IdentityString[values.length+1];
                System.arraycopy(values, 0, newValues, 0, values.length);
                newValues[newValues.length-1] = vcustom;
                strings.put(hashKey, newValues);
            }
        }

        return value;
    }
    
    private IdentityString cachedTagValue(int tagType, String tagValue, CustomTagRule customRules[])
    {
        String nstr;
        byte[] str;
        Object obj;
        TagValueMap strings;
        Integer hashKey;
        IdentityString value = null, values[], newValues[];

        nstr = Normalizer.isNormalized(tagValue, Normalizer.Form.NFC) ? tagValue : Normalizer.normalize(tagValue, Normalizer.Form.NFC);
        str = nstr.getBytes(UTF8_CHARSET);
        hashKey = nstr.hashCode();

        strings = tagValueMaps[tagType];

        obj = strings.get(hashKey);

        // Rules are tried only on a miss. When no rule yields a value and the tag is not custom,
        // the shared no-tag value is returned and nothing is stored in this tag's map, so the
        // rules run again on the next lookup of the same text.
        if (obj == null) {
            value = createValueFromRules(tagType, tagValue, str, customRules);
            if (value != null) {
                strings.put(hashKey, value);
            } else {
                value = cachedNoTagValue(str, hashKey);
            }
        } else if (obj instanceof IdentityString) {
            value = (IdentityString)obj;
            if (!value.compareEqual(str)) {
                value = createValueFromRules(tagType, tagValue, str, customRules);
                if (value != null) {
                    newValues = new IdentityString[]{(IdentityString)obj, value};
                    strings.put(hashKey, newValues);
                } else {
                    value = cachedNoTagValue(str, hashKey);
                }
            }
        } else {
            values = (IdentityString[])obj;
            int i;
            for (i = 0; i < values.length; i++) {
                value = values[i];
                if (value.compareEqual(str)) {
                    break;
                }
            }
            if (i == values.length) {
                value = createValueFromRules(tagType, tagValue, str, customRules);
                if (value != null) {
                    newValues = new IdentityString[values.length+1];
                    System.arraycopy(values, 0, newValues, 0, values.length);
                    newValues[newValues.length-1] = value;
                    strings.put(hashKey, newValues);
                } else {
                    value = cachedNoTagValue(str, hashKey);
                }
            }
        }

        return value;
    }
    
    /**
     * The first rule returning non-null wins, so rule order matters. Each rule gets the text
     * before NFC normalisation but the normalised bytes. Returns null only for a non-custom tag
     * that no rule matched.
     */
    private IdentityString createValueFromRules(int tagType, String tagValue, byte tagValueBytes[], CustomTagRule customRules[])
    {
        IdentityString value;

        for (int i = 0; i < customRules.length; i++) {
            value = customRules[i].createIdentityValue(tagType, tagValue, tagValueBytes);
            if (value != null) {
                return value;
            }
        }

        return customTag[tagType] ? newIdentityStringCustom(tagValueBytes) : null;
    }
    
    private IdentityStringCustom newIdentityStringCustom(byte str[])
    {
        Integer hashKey;
        
        // The hash is rebuilt from the bytes so the value lands in the same no-tag map entry that
        // cachedNoTagValue would use for this text.
        hashKey = new String(str, UTF8_CHARSET).hashCode();
        
        return new IdentityStringCustom(cachedNoTagValue(str, hashKey));
    }
    
    private IdentityStringCustom newIdentityStringCustom(byte str[], IdentityString cvalue, int ctype)
    {
        Integer hashKey;
        
        hashKey = new String(str, UTF8_CHARSET).hashCode();
        
        return new IdentityStringCustom(cachedNoTagValue(str, hashKey), cvalue, ctype);
    }
    
    /**
     * Null-safe. Two nulls are equal, and one null never equals a non-null value.
     */
    private static boolean equalsIdentityValue(IdentityString v1, IdentityString v2)
    {
    	if (v1 == v2)
    		return true;
    	
    	if (v1 == null || v2 == null)
    		return false;
    	
    	return v1.equalsValue(v2);
    }
    
    private static class IdentityValue implements IdentityString
    {
        private byte[] bytes;
        private int key;

        public IdentityValue(byte bytes[], int key) {
            this.bytes = bytes;
            this.key = key;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public int getKey() {
            return key;
        }
        
        /**
         * The comparison is by identity only, after unwrapping a custom argument to its underlying
         * value. It relies on values being interned.
         */
        public boolean equalsValue(IdentityString value) {
            if (value instanceof IdentityStringCustom) {
                value = ((IdentityStringCustom)value).getValue();
                return this == value;
            } else {
                return this == value;
            }
        }
        
        public boolean compareEqual(byte value[]) {
            if (bytes.length != value.length)
                return false;
            
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != value[i])
                    return false;
            }
            
            return true;
        }
        
        /**
         * Natural-order comparison over UTF-8 bytes. A custom argument is first replaced by its
         * sort value. A negative, zero or positive result means this value sorts before, with, or
         * after the argument.
         */
        public int compareNumeric(IdentityString value)
        {
            int i1, i2, u1, u2, nl1, nl2, nz1, nz2, nd1;
            byte b1, b2, bytes1[], bytes2[];
 
            if (value instanceof IdentityStringCustom) {
                value = ((IdentityStringCustom)value).getSortValue();
            } else if (value == null) {
                throw new NullPointerException("can't compare null");
            }
            
            // This is Object.equals, i.e. identity. Interned values with equal bytes are the same
            // object.
            if (equals(value)) {
                return 0;
            }
            
            bytes1 = this.bytes;
            // After unwrapping, the argument must be an IdentityValue, otherwise this cast throws
            // ClassCastException.
            bytes2 = ((IdentityValue)value).bytes;
            
            chars:
            for (i1 = 0, i2 = 0; i1 < bytes1.length && i2 < bytes2.length; i1++, i2++) {
                b1 = bytes1[i1];
                if ((b1 & 0x80) == 0) {
                    u1 = collationTable[b1 & 127];
                } else if ((b1 & 0xfe) == 194) {
                    u1 = collationTable[((b1 & 31) << 6) | (bytes1[++i1] & 63)];
                } else if ((b1 & 0xe0) == 0xc0) {
                    u1 = ((b1 & 31) << 6) | (bytes1[++i1] & 63);
                } else if ((b1 & 0xf0) == 0xe0) {
                    u1 = ((b1 & 15) << 12) | ((bytes1[++i1] & 63) << 6) | (bytes1[++i1] & 63);
                } else {
                    u1 = ((b1 & 7) << 18) | ((bytes1[++i1] & 63) << 12) | ((bytes1[++i1] & 63) << 6) | (bytes1[++i1] & 63);
                }

                b2 = bytes2[i2];
                if ((b2 & 0x80) == 0) {
                    u2 = collationTable[b2 & 127];
                } else if ((b2 & 0xfe) == 194) {
                    u2 = collationTable[((b2 & 31) << 6) | (bytes2[++i2] & 63)];
                } else if ((b2 & 0xe0) == 0xc0) {
                    u2 = ((b2 & 31) << 6) | (bytes2[++i2] & 63);
                } else if ((b2 & 0xf0) == 0xe0) {
                    u2 = ((b2 & 15) << 12) | ((bytes2[++i2] & 63) << 6) | (bytes2[++i2] & 63);
                } else {
                    u2 = ((b2 & 7) << 18) | ((bytes2[++i2] & 63) << 12) | ((bytes2[++i2] & 63) << 6) | (bytes2[++i2] & 63);
                }
                
                // Runs of ASCII digits compare as numbers rather than character by character. The
                // test uses the raw signed bytes, so lead bytes of multi-byte characters, which
                // are negative, never count as digits. nz counts digits from the first non-zero
                // digit onward, and nl counts the leading zeros before it.
                if (b1 <= '9' && b2 <= '9' && b1 >= '0' && b2 >= '0') {
                    nz1 = 0;
                    nz2 = 0;
                    nl1 = 0;
                    nl2 = 0;
                    
                    // nd1 ends up just past the digit run in this value
                    for (nd1 = i1; nd1 < this.bytes.length; nd1++) {
                    	u1 = this.bytes[nd1] & 0xff;
                    	if (u1 < '0' || u1 > '9') {
                    		break;
                    	}
                    	if (u1 == '0' && nz1 == 0) {
                    		nl1++;
                    	} else {
                    		nz1++;
                    	}
                    }
                    for (int i = i2; i < bytes2.length; i++) {
                    	u2 = bytes2[i] & 0xff;
                    	if (u2 < '0' || u2 > '9') {
                    		break;
                    	}
                    	if (u2 == '0' && nz2 == 0) {
                    		nl2++;
                    	} else {
                    		nz2++;
                    	}
                    }
                    
                    // More significant digits means a larger number, so "10" sorts after "9" (nz 2
                    // against 1, giving 1) whatever the digits are.
                    if (nz1 != nz2) {
                        return nz1 - nz2;
                    }
                    
                    // Skip the leading zeros so both indexes sit on the first significant digit. A
                    // run of zeros only, such as "00", has nz 0 and stops on its last zero, so it
                    // compares as "0".
                    if (nl1 > 0) {
                        if (nz1 > 0) {
                            i1 += nl1;
                            b1 = bytes1[i1];
                        } else {
                            i1 += nl1 - 1;
                        }
                    }
                    
                    if (nl2 > 0) {
                        if (nz2 > 0) {
                            i2 += nl2;
                            b2 = bytes2[i2];
                        } else {
                            i2 += nl2 - 1;
                        }
                    }
                    
                    // The runs have the same significant length, so the first differing digit
                    // decides: "123" against "129" gives '3' - '9'. The runs only reach their ends
                    // together when every digit matches.
                    while (b1 == b2) {
                        if (i1 == nd1 - 1) {
                            // Equal numbers with different zero padding: more leading zeros sorts
                            // first, so "007" comes before "7" (nl 2 against 0, giving -2).
                            if (nl1 != nl2) {
                                return nl2 - nl1;
                            }
                            // The outer loop's increment moves both indexes past the last digit of
                            // their runs.
                            continue chars;
                        }
                        b1 = bytes1[++i1];
                        b2 = bytes2[++i2];
                    }
                    
                    return b1 - b2;
                } else {
                    if (u1 != u2) {
                        return u1 - u2;
                    }
                }
            }
            
            // If one value runs out first while all compared characters were equal, the shorter
            // one sorts first.
            if (i1 == bytes1.length) {
                if (i2 == bytes2.length) {                		
                    // The values are equal under collation. Compare the raw code points without
                    // the table, so that values differing only in table-equal characters still get
                    // a fixed order.
                    for (i1 = 0, i2 = 0; i1 < bytes1.length && i2 < bytes2.length; i1++, i2++) {
                        b1 = bytes1[i1];
                        if ((b1 & 0x80) == 0) {
                            u1 = b1 & 127;
                        } else if ((b1 & 0xfe) == 194) {
                            u1 = ((b1 & 31) << 6) | (bytes1[++i1] & 63);
                        } else if ((b1 & 0xe0) == 0xc0) {
                            u1 = ((b1 & 31) << 6) | (bytes1[++i1] & 63);
                        } else if ((b1 & 0xf0) == 0xe0) {
                            u1 = ((b1 & 15) << 12) | ((bytes1[++i1] & 63) << 6) | (bytes1[++i1] & 63);
                        } else {
                            u1 = ((b1 & 7) << 18) | ((bytes1[++i1] & 63) << 12) | ((bytes1[++i1] & 63) << 6) | (bytes1[++i1] & 63);
                        }
                        
                        b2 = bytes2[i2];
                        if ((b2 & 0x80) == 0) {
                            u2 = b2 & 127;
                        } else if ((b2 & 0xfe) == 194) {
                            u2 = ((b2 & 31) << 6) | (bytes2[++i2] & 63);
                        } else if ((b2 & 0xe0) == 0xc0) {
                            u2 = ((b2 & 31) << 6) | (bytes2[++i2] & 63);
                        } else if ((b2 & 0xf0) == 0xe0) {
                            u2 = ((b2 & 15) << 12) | ((bytes2[++i2] & 63) << 6) | (bytes2[++i2] & 63);
                        } else {
                            u2 = ((b2 & 7) << 18) | ((bytes2[++i2] & 63) << 12) | ((bytes2[++i2] & 63) << 6) | (bytes2[++i2] & 63);
                        }
                        
                        if (u1 != u2) {
                            return u1 - u2;
                        }
                    }
                    
                    // IdentityValues are only created through the no-tag map, which keeps one
                    // object per byte sequence. Two distinct objects should therefore differ
                    // somewhere, and equal objects already returned 0 above.
                    throw new ComparisonException("LansaLor internal error: comparison failed for " + this + " and " + value);
                }
                
                return -1;
            }
                
            return 1;
        }

        public int getCollation()
        {
            int b, c;

            // Reads the first character only. An empty value throws
            // ArrayIndexOutOfBoundsException.
            b = bytes[0];

            if ((b & 0x80) == 0) {
                c = collationTable[b & 127];
            } else if ((b & 0xfe) == 194) {
                c = collationTable[((b & 31) << 6) | (bytes[1] & 63)];
            } else if ((b & 0xe0) == 0xc0) {
                c = ((b & 31) << 6) | (bytes[1] & 63);
            } else if ((b & 0xf0) == 0xe0) {
                c = ((b & 15) << 12) | ((bytes[1] & 63) << 6) | (bytes[2] & 63);
            } else {
                c = ((b & 7) << 18) | ((bytes[1] & 63) << 12) | ((bytes[2] & 63) << 6) | (bytes[3] & 63);
            }

            return c;
        }
        
        public IdentityString getIndexValue() {
            return this;
        }
        
        public IdentityString getDisplayValue() {
            return this;
        }
        
        public IdentityString getSortValue() {
            return this;
        }
        
        public IdentityString getValueCustom(int tagIndex) {
            return this;
        }

        public String toString() {
            return new String(bytes, UTF8_CHARSET);
        }
    }

    /**
     * Wraps an interned value and optionally substitutes customValue for its index, display or
     * sort role. Bytes, key and equality always come from the wrapped value, so customValue never
     * affects identity.
     */
    private static class IdentityStringCustom implements IdentityString
    {
        private IdentityString value;
        private IdentityString customValue;
        private boolean customIndex;
        private boolean customDisplay;
        private boolean customSort;
        private boolean finalValue;

        /**
         * Custom type 0 with no custom value, so every role returns the wrapped value.
         */
        public IdentityStringCustom(IdentityString value) {
            this.value = value;
        }

        // custom type bits: 1 = index, 2 = display, 4 = sort
        public IdentityStringCustom(IdentityString value, IdentityString customValue, int ctype) {
            this.value = value;
            this.customValue = customValue;
            this.customIndex = (ctype & 1) != 0;
            this.customDisplay = (ctype & 2) != 0;
            this.customSort = (ctype & 4) != 0;
        }

        /**
         * The clone always starts with finalValue false.
         */
        public IdentityStringCustom createClone() {
            return new IdentityStringCustom(value, customValue, getCustomType());
        }
        
        public byte[] getBytes() {
            return value.getBytes();
        }
        
        public int getKey() {
            return value.getKey();
        }
        
        public boolean equalsValue(IdentityString ivalue) {
            return value.equalsValue(ivalue);
        }
        
        public boolean compareEqual(byte value[]) {
            return this.value.compareEqual(value);
        }
        
        public int compareNumeric(IdentityString value) {
            return customSort ? customValue.compareNumeric(value) : this.value.compareNumeric(value);
        }
        
        public int getCollation() {
            return customSort ? customValue.getCollation() : value.getCollation();
        }
        
        public String toString() {
            return value.toString();
        }
        
        public boolean isCustomIndex() {
            return customIndex;
        }

        public boolean isCustomDisplay() {
            return customDisplay;
        }

        public boolean isCustomSort() {
            return customSort;
        }

        public boolean isFinalValue() {
            return finalValue;
        }

        public int getCustomType() {
            int ctype = 0;

            if (customIndex) {
                ctype |= 1;
            }
            if (customDisplay) {
                ctype |= 2;
            }
            if (customSort) {
                ctype |= 4;
            }

            return ctype;
        }

        public void setCustomType(int ctype) {
            customIndex = (ctype & 1) != 0;
            customDisplay = (ctype & 2) != 0;
            customSort = (ctype & 4) != 0;
        }
        
        public IdentityString getIndexValue() {
            return customIndex ? customValue : value;
        }
        
        public IdentityString getDisplayValue() {
            return customDisplay ? customValue : value;
        }
        
        public IdentityString getSortValue() {
            return customSort ? customValue : value;
        }
        
        /**
         * With custom type 2 (display), a mask of 6 returns customValue, while a mask of 1 returns
         * the wrapped value.
         */
        public IdentityString getValueCustom(int tagMask) {
            return (getCustomType() & tagMask) != 0 ? customValue : value;
        }

        public IdentityString getValue() {
            return this.value;
        }

        public IdentityString getCustomValue() {
            return this.customValue;
        }

        public void setCustomValue(IdentityString customValue) {
            this.customValue = customValue;
        }

        /**
         * After this, isValueConflict is true when the given value is null. The custom type bits
         * are left as they are.
         */
        public void setFinalValue(IdentityString customValue) {
            if (customValue != this.customValue) {
                this.customValue = customValue;
            }

            finalValue = true;
        }

        public boolean isValueConflict() {
            return customValue == null && finalValue;
        }

        /**
         * Every role falls back to the wrapped value, and the entry reads as a conflict from then
         * on.
         */
        public void setValueConflict() {
            if (customIndex) {
                customIndex = false;
            }
            if (customDisplay) {
                customDisplay = false;
            }
            if (customSort) {
                customSort = false;
            }
            customValue = null;
            finalValue = true;
        }
    }

    public class FileData
    {
    	public static final int SET_LICENSE_TYPE = 1;
    	public static final int UPDATE_EXPIRY = 2;
    	public static final int GET_PROPERTIES = 3;
    	public static final int CHECK_UPDATE = 4;
    	public static final int INIT_LICENSE_TYPE = 5;
    	
    	private byte fileFormat;
    	private byte fileBytes[];
    }
}

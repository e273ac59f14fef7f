package com.lansalor;
import com.lansalor.reader.AudioItemData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;

public class Server implements Component, PropertyCallback, PropertyListener {
	/**
	 * Indexed by custom type as a bit set, where 1 is index, 2 is display and 4 is sort, so type 5
	 * gives "index/sort ". The trailing space lets the entry sit directly before "value" in log
	 * text.
	 */
	private static final String[] CUSTOM_TYPES = { "", "index ", "display ", "index/display ",	"sort ", "index/sort ", "display/sort ", "index/display/sort " };

	private int ARTISTINDEX_TAG;
	private int ARTISTVALUE_TAG;
	private int ALBUMARTIST_TAG;
	private int ARTIST_TAG;
	private int TITLE_TAG;
	private int ALBUM_TAG;
	private int GROUP_TAG;
	private int DISCSUBTITLE_TAG;

	private IdentityString ARTISTVALUE_NONE;

	private Log log;
	private HTTPContext http;

	private ArrayList<String> fileTagNames;
	private int numItemTags;
	private int cachedTagsMatch;
	/**
	 * Holds, per tag, the rule index that addRuleTagValue compares against.
	 */
	private int [] customTagLastRule;

	private UpdateTagsContext updateTagsContext;

	private abstract class TagValueRule {
		protected int targetTag;
		protected int[] sourceTags;

		public TagValueRule(int targetTag, int[] sourceTags) {
			this.targetTag = targetTag;
			this.sourceTags = sourceTags;
		}

		public abstract void updateTagValues(CachedAudioItem item, int ruleIndex);
	}

	private abstract class Contained implements Comparable<Contained> {
		protected String title;
		protected String id;
		protected String parentID;

		public Contained(String title, String id, String parentID) {
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}

		@Override
		public int compareTo(Contained o) {
			if (o != null)
				return title.compareTo(o.title);
			return -1;
		}

		public abstract void getDIDL(StringBuilder sb, String renderer, String filter);

		public String getTitle() {
			return title;
		}

		public String getID() {
			return id;
		}

		public String getParentID() {
			return parentID;
		}

		public Container<? extends Contained> getParent() {
			return findContainer(parentID);
		}

		public Item getSortableItem() {
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
		}
	}

	private interface ContainedItem {
		String getTitle();

		int getKey();

		void setKey(int key);

		String getKeyString();

		String getDisplayTitle();

		Contained createContainerItem(String id, String title);

		PictureInfo getAlbumArtInfo();

		String getSearchResource();
	}

	private interface CacheItem extends ContainedItem {
		int getCacheLocation();

		ContainedItem createAlias(String aliasPrefix);

		String getItemPath();

		String getItemAbsolutePath();
	}

	private interface ItemAlbum {
		IdentityString getFirstTagValue(int tag);

		void copyValuesFirstTag(int tag, TagValueList values, int valueIndex);

		void copyValuesNoDup(int tag, TagValueList values, int valueType);

		String getTitle();
	}

	private interface ArtItem {
		PictureInfo getAlbumArtInfo();
	}

	private interface PictureInfo extends CacheEntry {
		public String getMimeType();

		public int getWidth();

		public int getHeight();

		public String getDLNAProfile();
	}

	private interface IdentityString {
		int getKey();

		boolean equalsValue(IdentityString object);

		boolean compareEqual(byte[] value);

		int compareNumeric(IdentityString object);

		byte[] getBytes();

		int getCollation();

		IdentityString getIndexValue();

		IdentityString getDisplayValue();

		IdentityString getSortValue();

		IdentityString getValueCustom(int type);
	}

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

	private class TagOptionMap extends LinkedHashMap<String, String> {}

	private static final class UpdateTagsContext {
		private IdentityString albumTitle;
		private int discNumber;
		private IdentityString groupTitle;
		private IdentityString albumArtist;
		private IdentityString discSubtitle;

		/**
		 * Clears the values that getTagValues reads for album, group, album artist and disc
		 * subtitle.
		 */
		public void reset() {
			albumTitle = null;
			discNumber = 0;
			groupTitle = null;
			albumArtist = null;
			discSubtitle = null;
		}

		public void setAlbumTitle(IdentityString albumTitle) {
			this.albumTitle = albumTitle;
		}

		public void setDiscNumber(int discNumber) {
			this.discNumber = discNumber;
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

		public IdentityString getAlbumTitle() {
			return albumTitle;
		}

		public int getDiscNumber() {
			return discNumber;
		}

		public IdentityString getGroupTitle() {
			return groupTitle;
		}

		public IdentityString getAlbumArtist() {
			return albumArtist;
		}

		public IdentityString getDiscSubtitle() {
			return discSubtitle;
		}
	}

	private abstract class CachedFileItem extends CachedItem {
		protected CachedFileItem(String relativePath) {
			super(relativePath);
		}

		public abstract boolean isAdded();

		public abstract void setAdded(boolean added);

		public abstract String getItemPath();

		public abstract String getItemAbsolutePath();
	}

	private class CachedAudioItem extends CachedFileItem implements AudioItemData, ArtItem {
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

		public CachedAudioItem createTestCopy() {
			CachedAudioItem item = new CachedAudioItem(relativePath);

			// A fresh AudioItem with the same folder index and cache location. fileTags is copied
			// so that updateTestCopy leaves the source's tags untouched.
			AudioItem audioItem = createAudioItem(this.audioItem.getFolderIndex());
			audioItem.setCacheLocation(this.audioItem.getCacheLocation());

			item.setAudioItem(audioItem);

			item.lastModified = lastModified;
			item.fileLength = fileLength;
			item.sampleRate = sampleRate;
			item.channels = channels;
			item.bitsPerSample = bitsPerSample;
			item.bitRate = bitRate;
			item.duration = duration;
			item.timescale = timescale;
			item.audioMimeType = audioMimeType;
			item.pictureMimeType = pictureMimeType;
			item.pictureLength = pictureLength;
			item.pictureOffset = pictureOffset;
			item.fileTags = new ArrayList<String>(fileTags);

			return item;
		}

		private String getRuleName(TagValueRule valueRule) {
			String ruleName = valueRule.getClass().getName();
			// Keeps the part after the last '$', so "Outer$Inner" gives "Inner". A name without
			// '$' is returned whole.
			ruleName = ruleName.substring(ruleName.lastIndexOf('$') + 1);
			return ruleName;
		}

		public void updateTestCopy(int testIndex) {
			// relativePath needs a '.' here, or substring is passed -1 and throws. For example,
			// "a/b.flac" with testIndex 2 becomes "a/b test2.flac".
			int i = relativePath.lastIndexOf('.');
			relativePath = relativePath.substring(0, i) + " test" + testIndex + relativePath.substring(i);

			for (i = 0; i < fileTags.size(); i++) {
				String tagContent = fileTags.get(i);
				int equal = tagContent.indexOf('=');
				if (equal == -1) {
					// Malformed entries are logged and left unchanged.
					log.warning("Warning: incorrect tag format in file " + relativePath);
					continue;
				}
				// tagName keeps the '=', so the names below are compared with it and the rebuilt
				// entry needs no separator. "TITLE=Song" becomes "TITLE=Song test2", while track
				// number, disc number and date keep their values.
				String tagName = tagContent.substring(0, equal + 1);
				String tagValue = tagContent.substring(equal + 1);
				if (!"TRACKNUMBER=".equalsIgnoreCase(tagName) && !"DISCNUMBER=".equalsIgnoreCase(tagName) && !"DATE=".equalsIgnoreCase(tagName))
					tagValue += " test" + testIndex;
				fileTags.set(i, tagName + tagValue);
			}
		}

		@Override
		public PictureInfo getAlbumArtInfo() {
			return audioItem.getAlbumArtInfo();
		}

		public PictureInfo getPictureInfo() {
			PictureInfo info = null;
			// A length of 0 means there is no picture, and null is returned.
			if (pictureLength != 0) {
				String suffix = "";
				if ("image/jpeg".equals(pictureMimeType)) {
					suffix = ".jpg";
				} else if ("image/png".equals(pictureMimeType)) {
					suffix = ".png";
				} else if ("image/gif".equals(pictureMimeType)) {
					suffix = ".gif";
				} else if ("image/bmp".equals(pictureMimeType)) {
					suffix = ".bmp";
				} else {
					// Other types give "-" plus the type and subtype joined by a comma, so
					// "image/webp" gives "-image,webp". A type without '/' gives no suffix.
					int i = pictureMimeType.indexOf('/');
					if (i != -1) {
						suffix = '-' + pictureMimeType.substring(0, i) + ',' + pictureMimeType.substring(i + 1);
					}
				}
				
				StringBuilder sb = new StringBuilder(HTTPContext.urlEncodePath(relativePath, '*'));
				// a negative length marks an unsynchronised picture
				if (pictureLength < 0) {
					// For example, offset 1024 and length -5000 give
					// ".../$!picture-unsync-1024-5000", while a JPEG with length 5000 gives
					// ".../$!picture-1024-5000.jpg".
					append(sb, "/$!picture-unsync-", Long.toString(pictureOffset), "-", Integer.toString(-pictureLength), suffix);
				} else {
					append(sb, "/$!picture-", Long.toString(pictureOffset), "-", Integer.toString(pictureLength), suffix);
				}
				
				info = new PictureItemInfo(sb.toString(), pictureMimeType, pictureWidth, pictureHeight);
			}

			return info;
		}
	}

	/**
	 * Only the absolute path is known, and every other member throws LogErrorException.
	 */
	private class UnknownItem implements CacheItem {
		private String itemAbsolutePath;

		public UnknownItem(String itemAbsolutePath) {
			this.itemAbsolutePath = itemAbsolutePath;
		}

		@Override
		public String getTitle() {
			throw new LogErrorException("UnknownItem: getTitle not supported");
		}

		@Override
		public int getKey() {
			throw new LogErrorException("UnknownItem: getKey not supported");
		}

		@Override
		public void setKey(int key) {
			throw new LogErrorException("UnknownItem: setKey not supported");
		}

		@Override
		public String getKeyString() {
			throw new LogErrorException("UnknownItem: getKeyString not supported");
		}

		@Override
		public String getDisplayTitle() {
			throw new LogErrorException("UnknownItem: getDisplayTitle not supported");
		}

		@Override
		public Contained createContainerItem(String id, String title) {
			throw new LogErrorException("UnknownItem: createContainerItem not supported");
		}

		@Override
		public PictureInfo getAlbumArtInfo() {
			throw new LogErrorException("UnknownItem: getAlbumArtInfo not supported");
		}

		@Override
		public String getSearchResource() {
			throw new LogErrorException("UnknownItem: getSearchResource not supported");
		}

		@Override
		public int getCacheLocation() {
			throw new LogErrorException("UnknownItem: getCacheLocation not supported");
		}

		@Override
		public ContainedItem createAlias(String aliasPrefix) {
			throw new LogErrorException("UnknownItem: createAlias not supported");
		}

		@Override
		public String getItemPath() {
			throw new LogErrorException("UnknownItem: getItemPath not supported");
		}

		@Override
		public String getItemAbsolutePath() {
			return itemAbsolutePath;
		}
	}

	private abstract class Item implements CacheItem, ItemAlbum, ArtItem {
		protected IdentityString title;
		// each slot holds null, a single IdentityString or an IdentityStringList
		protected Object[] tags;
		private int key = -1;

		public Item() {
			tags = new Object[numItemTags];
		}

		/**
		 * The copy shares the tags array with the source item, so addTag on either changes both
		 * until cloneTags is called.
		 */
		protected Item(Item item) {
			title = item.title;
			tags = item.tags;
		}

		@Override
		public String getTitle() {
			return title.toString();
		}

		@Override
		public int getKey() {
			return key;
		}

		@Override
		public void setKey(int key) {
			// A second assignment is reported through reportKeyError but still overwrites the key.
			if (this.key >= 0)
				reportKeyError(this, title.toString(), this.key, key);
			this.key = key;
		}

		@Override
		public String getKeyString() {
			// The error is only logged, and the returned string is then "-1".
			if (key < 0)
				log.error("LansaLor internal error: key not found for item " + title);
			return Integer.toString(key);
		}

		public IdentityString getIdentityTitle() {
			return title;
		}

		public void setIdentityTitle(IdentityString title) {
			this.title = title;
		}

		public Object[] getTags() {
			return tags;
		}

		public void setTags(Object[] tags) {
			this.tags = tags;
			// setTags counts cachedTagsMatch up and cloneTags counts it down, while replaceTags
			// leaves it alone. Keep the three in step when changing any of them.
			cachedTagsMatch++;
		}

		public void replaceTags(Object[] tags) {
			this.tags = tags;
		}

		public String getAlbumSearchValue() {
			CompleteAlbum album = getCompleteAlbum();
			return album != null ? album.getTitle() : null;
		}

		public IdentityString getAlbumTitle() {
			CompleteAlbum album = getCompleteAlbum();
			return album != null ? album.getIdentityTitle() : null;
		}

		public IdentityString getGroupTitle() {
			Group group = getGroup();
			return group != null ? group.getIdentityTitle() : null;
		}

		public Group getGroup() {
			return null;
		}

		// gives this item its own copy of the tag values, possibly shared before
		public void cloneTags() {
			// Only the slot array and its lists are new; the IdentityString values themselves stay
			// shared. Rebuilding through addTag drops duplicates and turns a one-element list back
			// into a single value.
			Object[] oldTags = tags;
			tags = new Object[numItemTags];
			for (int tag = 0; tag < numItemTags; tag++) {
				Object values = oldTags[tag];
				if (values != null) {
					if (values instanceof IdentityString) {
						addTag(tag, (IdentityString) values);
					} else {
						IdentityStringList list = (IdentityStringList) values;
						for (int i = 0; i < list.size(); i++) {
							addTag(tag, list.get(i));
						}
					}
				}
			}
			cachedTagsMatch--;
		}

		/**
		 * A slot grows from null to a single value to a list. A single value is compared by
		 * reference, while list entries go through contains, so duplicates are skipped either way.
		 */
		public void addTag(int tag, IdentityString value) {
			Object values = tags[tag];
			if (values == null) {
				tags[tag] = value;
			} else if (values instanceof IdentityString) {
				if (value != (IdentityString) values) {
					IdentityStringList list = new IdentityStringList();
					list.add((IdentityString) values);
					list.add(value);
					tags[tag] = list;
				}
			} else if (!((IdentityStringList) values).contains(value)) {
				((IdentityStringList) values).add(value);
			}
		}

		public void addCustomValue(IdentityStringCustom custom, Object values, int valueIndex, int newType, CachedAudioItem item, int tag) {
			IdentityString value;
			if (values instanceof IdentityString) {
				// A single value counts as index 0, and an index past the end leaves the custom
				// value unchanged.
				value = valueIndex == 0 ? (IdentityString) values : null;
			} else {
				IdentityStringList list = (IdentityStringList) values;
				value = valueIndex < list.size() ? list.get(valueIndex) : null;
			}
			if (value != null) {
				IdentityString customValue = custom.getCustomValue();
				int customType = custom.getCustomType();
				if (value instanceof IdentityStringCustom)
					value = ((IdentityStringCustom) value).getValue();
				// The value is compared by reference. A value that is not yet final is replaced,
				// while a final one only warns, and setValueConflict limits that warning to once
				// per custom value.
				if (value != customValue || newType != customType) {
					if (!custom.isFinalValue()) {
						if (log.isDebug()) {
							log.debug("updating " + fileTagNames.get(tag) + " tag '" + custom + "'; current " + CUSTOM_TYPES[customType] + "value is "
									+ (customValue != null ? "'" + customValue + "'" : "null") + "; new " + CUSTOM_TYPES[newType] + "value is '" + value
									+ "'");
						}
						if (newType != customType)
							custom.setCustomType(newType);
						custom.setFinalValue(value);
					} else if (!custom.isValueConflict()) {
						log.warning("Warning: Ignoring conflicting custom value for " + fileTagNames.get(tag) + " tag '" + custom + "' in file "
								+ item.getRelativePath());
						log.warning(" applied " + CUSTOM_TYPES[customType] + "value is " + (customValue != null ? "'" + customValue + "'" : "null")
								+ "; conflicting " + CUSTOM_TYPES[newType] + "value is '" + value + "'");
						custom.setValueConflict();
					}
				}
			}
		}

		// tags past the item's own ones are taken from the current update context
		public Object getTagValues(int tag) {
			// The branches below are reached only for tags at or past numItemTags. Album, group,
			// album artist and disc subtitle come from updateTagsContext, so it must already hold
			// the values for the item being updated.
			if (tag < numItemTags)
				return tags[tag];
			if (tag == TITLE_TAG)
				return title;
			if (tag == ALBUM_TAG)
				return updateTagsContext.getAlbumTitle();
			if (tag == GROUP_TAG)
				return updateTagsContext.getGroupTitle();
			if (tag == ALBUMARTIST_TAG)
				return updateTagsContext.getAlbumArtist();
			if (tag == DISCSUBTITLE_TAG)
				return updateTagsContext.getDiscSubtitle();
			return null;
		}

		/**
		 * Tries ARTIST, then ARTISTINDEX when it is not -1, then ARTISTVALUE. It returns the tag
		 * used even when ARTISTVALUE_NONE leaves the list unchanged, and custom values are added
		 * as their index value.
		 */
		public int getItemArtists(ArrayList<IdentityString> artists) {
			Object values = tags[ARTIST_TAG];
			int tag = ARTIST_TAG;
			if (values == null && ARTISTINDEX_TAG != -1) {
				values = tags[ARTISTINDEX_TAG];
				tag = ARTISTINDEX_TAG;
			}
			if (values == null) {
				values = tags[ARTISTVALUE_TAG];
				tag = ARTISTVALUE_TAG;
			}
			if (values != null && values != ARTISTVALUE_NONE) {
				if (values instanceof IdentityString) {
					artists.add(values instanceof IdentityStringCustom ? ((IdentityStringCustom) values).getIndexValue() : (IdentityString) values);
				} else {
					IdentityStringList list = (IdentityStringList) values;
					for (int i = 0; i < list.size(); i++) {
						IdentityString artist = list.get(i);
						if (artist instanceof IdentityStringCustom)
							artist = ((IdentityStringCustom) artist).getIndexValue();
						artists.add(artist);
					}
				}
			}
			return tag;
		}

		/**
		 * Appends to artists without clearing it. The album artist comes from getAlbumArtist
		 * rather than from its tag slot.
		 */
		public void getRoleArtists(int tag, ArrayList<IdentityString> artists) {
			if (tag == ALBUMARTIST_TAG) {
				IdentityString albumArtist = getAlbumArtist();
				if (albumArtist != null) {
					if (albumArtist instanceof IdentityStringCustom)
						albumArtist = ((IdentityStringCustom) albumArtist).getIndexValue();
					artists.add(albumArtist);
				}
			} else {
				Object values = tags[tag];
				if (values != null) {
					if (values instanceof IdentityString) {
						artists.add(values instanceof IdentityStringCustom ? ((IdentityStringCustom) values).getIndexValue() : (IdentityString) values);
					} else {
						IdentityStringList list = (IdentityStringList) values;
						for (int i = 0; i < list.size(); i++) {
							IdentityString artist = list.get(i);
							if (artist instanceof IdentityStringCustom)
								artist = ((IdentityStringCustom) artist).getIndexValue();
							artists.add(artist);
						}
					}
				}
			}
		}

		// uses the first source tag that has values, or the given values when none has
		public void updateTagValueCustom(int tag, int[] sourceTags, int customType, CachedAudioItem item, Object defaultValues) {
			Object tagValues = getTagValues(tag);
			if (tagValues != null) {
				// The loop runs one step past the source tags so that the last pass uses
				// defaultValues.
				for (int i = 0; i <= sourceTags.length; i++) {
					Object sourceValues = i < sourceTags.length ? getTagValues(sourceTags[i]) : defaultValues;
					if (sourceValues != null) {
						if (tagValues instanceof IdentityStringCustom) {
							addCustomValue((IdentityStringCustom) tagValues, sourceValues, 0, customType, item, tag);
							return;
						}
						// Target value j is paired with source value j, and targets beyond the
						// source's values are left as they are. Tag values here must be an
						// IdentityStringCustom or a list of them, or the casts fail.
						IdentityStringList list = (IdentityStringList) tagValues;
						for (int j = 0; j < list.size(); j++) {
							addCustomValue((IdentityStringCustom) list.get(j), sourceValues, j, customType, item, tag);
						}
						return;
					}
				}
			}
		}

		public void addRuleTags(int tag, Object values, CachedAudioItem item, int ruleIndex, boolean addToItem) {
			// values must not be null, since null falls through to the list branch. addToItem
			// chooses between this item's tags and the cached audio item's rule tags.
			if (values instanceof IdentityString) {
				if (addToItem)
					addRuleTagValue(tag, (IdentityString) values, ruleIndex);
				else
					item.addRuleTag(tag, (IdentityString) values);
			} else {
				IdentityStringList list = (IdentityStringList) values;
				if (addToItem) {
					for (int i = 0; i < list.size(); i++) {
						addRuleTagValue(tag, list.get(i), ruleIndex);
					}
				} else {
					for (int i = 0; i < list.size(); i++) {
						item.addRuleTag(tag, list.get(i));
					}
				}
			}
		}

		// values that a later rule may still customize are added as their own custom copies
		private void addRuleTagValue(int tag, IdentityString value, int ruleIndex) {
			// For example, with customTagLastRule[tag] at 5, rule 3 adds a wrapped or cloned
			// custom copy, while rule 5 adds the value itself.
			if (customTagLastRule[tag] > ruleIndex) {
				if (value instanceof IdentityStringCustom)
					addTag(tag, ((IdentityStringCustom) value).createClone());
				else
					addTag(tag, new IdentityStringCustom(value));
			} else {
				addTag(tag, value);
			}
		}

		public void removeTag(int tag) {
			tags[tag] = null;
		}

		public boolean hasIndexTag(int tag, IdentityString value) {
			Object values = tags[tag];
			if (values == null)
				return false;
			if (values instanceof IdentityStringCustom)
				return value == ((IdentityStringCustom) values).getIndexValue();
			if (values instanceof IdentityString)
				return value == values;
			IdentityStringList list = (IdentityStringList) values;
			for (int i = 0; i < list.size(); i++) {
				IdentityString tagValue = list.get(i);
				if (tagValue instanceof IdentityStringCustom)
					tagValue = ((IdentityStringCustom) tagValue).getIndexValue();
				if (value == tagValue)
					return true;
			}
			return false;
		}

		public boolean hasAlbumArtist(IdentityString value) {
			IdentityString albumArtist = getAlbumArtist();
			if (albumArtist instanceof IdentityStringCustom)
				return value == ((IdentityStringCustom) albumArtist).getIndexValue();
			// When both value and the album artist are null, this returns true.
			return value == albumArtist;
		}

		public boolean sortCollationEquals(int tag, int collation) {
			Object values = tags[tag];
			if (values == null)
				return false;
			if (values instanceof IdentityStringCustom)
				return collation == ((IdentityStringCustom) values).getSortValue().getCollation();
			if (values instanceof IdentityString)
				return collation == ((IdentityString) values).getCollation();
			IdentityStringList list = (IdentityStringList) values;
			for (int i = 0; i < list.size(); i++) {
				IdentityString tagValue = list.get(i);
				if (tagValue instanceof IdentityStringCustom)
					tagValue = ((IdentityStringCustom) tagValue).getSortValue();
				if (collation == tagValue.getCollation())
					return true;
			}
			return false;
		}

		public boolean sortCollationGreaterEqual(int tag, int collation) {
			Object values = tags[tag];
			if (values == null)
				return false;
			if (values instanceof IdentityStringCustom)
				return collation < ((IdentityStringCustom) values).getSortValue().getCollation();
			if (values instanceof IdentityString)
				return collation < ((IdentityString) values).getCollation();
			IdentityStringList list = (IdentityStringList) values;
			for (int i = 0; i < list.size(); i++) {
				IdentityString tagValue = list.get(i);
				if (tagValue instanceof IdentityStringCustom)
					tagValue = ((IdentityStringCustom) tagValue).getSortValue();
				if (collation < tagValue.getCollation())
					return true;
			}
			return false;
		}
	}
}

package com.lansalor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener {

	/**
	 * Built with new String so this object differs from the literal "+" and every other string;
	 * options are tested with ==, so a value counts as enabled only when it is this exact
	 * reference.
	 */
	private static final String     OPTION_ENABLE = new String("+");
	/**
	 * Same rule as OPTION_ENABLE: a parsed "-" that is not this object is treated as an ordinary
	 * text value.
	 */
	private static final String     OPTION_DISABLE = new String("-");
	
	private int                     ARTISTINDEX_TAG;
	private int                     ARTISTVALUE_TAG;
	private int                     DATE_TAG;
	private int                     GENRE_TAG;
	private int                     ALBUMARTIST_TAG;
	private int                     ARTIST_TAG;
	private int                     TITLE_TAG;
	private int                     ALBUM_TAG;
	private int                     GROUP_TAG;
	private int                     TRACKNUMBER_TAG;
	private int                     DISCNUMBER_TAG;
	private int                     DISCSUBTITLE_TAG;
	private int                     COMMENT_TAG;
	private int                     LABEL_TAG;
	private int                     NO_TAG;
	private int                     ALL_TAGS;
	private int                     FOLDER_OPTION;
	private int                     ITEMS_OPTION;

	private Log                     log;

	private ArrayList<Character>    fileTagSort;
	private int                     numIndexTags;
	private int                     numItemTags;
	private Map<String, Integer>    fileTagMap;
	private int[]                   albumSortTags;
	private char[]                  albumSortDirection;
	private int[]                   folderSortTags;
	private char[]                  folderSortDirection;
	private int[]                   itemSortTags;
	private char[]                  itemSortDirection;
	private TagOptionMap[]          tagOptions;
	private int[]                   artistRoles;
	private int[]                   authorRoles;
	private boolean[]               customTag;
	private int[]                   customTagLastRule;
	private boolean[]               especialTag;
	private ArrayList<TagValueRule> tagValueRuleList;


	/**
	 * A rule that fills targetTag on an item from sourceTags. Subclasses decide how several
	 * non-null sources are combined.
	 */
	private abstract class TagValueRule {

		protected int               targetTag;
		protected int[]             sourceTags;

		public TagValueRule(int targetTag, int[] sourceTags) {
			this.targetTag = targetTag;
			this.sourceTags = sourceTags;
		}

		public abstract void updateTagValues(CachedAudioItem cachedItem, int itemIndex);
    
	}
    
    
	/**
	 * Hands the whole rule to the audio item along with its custom type and literal values.
	 */
	private class TagValueRuleCustom extends TagValueRule {
    
		private int                 customType;
		private Object              sourceValues;

		public TagValueRuleCustom(int targetTag, int[] sourceTags, int customType, Object sourceValues) {
			super(targetTag, sourceTags);
			this.customType = customType;
			this.sourceValues = sourceValues;
		}

		@Override
		public void updateTagValues(CachedAudioItem cachedItem, int itemIndex) {
			cachedItem.getAudioItem().updateTagValueCustom(targetTag, sourceTags, customType, cachedItem, sourceValues);
		}
    
	}
    
    
	/**
	 * Takes the first non-null source only, and only if the target has no rule values yet.
	 */
	private class TagValueRuleDefault extends TagValueRule {
    
		private boolean[]           isCustom;
		private Object              sourceValues;

		public TagValueRuleDefault(int targetTag, int[] sourceTags, boolean[] isCustom, Object sourceValues) {
			super(targetTag, sourceTags);
			this.isCustom = isCustom;
			this.sourceValues = sourceValues;
		}

		@Override
		public void updateTagValues(CachedAudioItem cachedItem, int itemIndex) {
			AudioItem audioItem = cachedItem.getAudioItem();
			// Skips the rule entirely once the target already has rule values, so an earlier rule
			// for the same target takes precedence.
			if (!audioItem.hasRuleTag(targetTag)) {
				// Runs one step past the source tags: the last pass uses the literal sourceValues
				// as a fallback, so the literal only applies when every source tag is null.
				for (int i = 0; i <= sourceTags.length; i++) {
					Object values = (i < sourceTags.length) ? audioItem.getTagValues(sourceTags[i]) : sourceValues;
					// isCustom runs parallel to sourceTags, and the literal fallback is never
					// custom.
					boolean custom = (i < sourceTags.length) ? isCustom[i] : false;
					if (values != null) {
						audioItem.addRuleTags(targetTag, values, cachedItem, itemIndex, custom);                // merge only first value
						break;
					}
				}
			}
		}

	}
    
    
	/**
	 * Adds every non-null source to the target.
	 */
	private class TagValueRuleMerge extends TagValueRule {
    
		private boolean[]           isCustom;
		private Object              sourceValues;

		public TagValueRuleMerge(int targetTag, int[] sourceTags, boolean[] isCustom, Object sourceValues) {
			super(targetTag, sourceTags);
			this.isCustom = isCustom;
			this.sourceValues = sourceValues;
		}

		@Override
		public void updateTagValues(CachedAudioItem cachedItem, int itemIndex) {
			AudioItem audioItem = cachedItem.getAudioItem();
			// Unlike the default rule, this does not stop at the first match: every non-null
			// source is added in order, and the literal values come last.
			for (int i = 0; i <= sourceTags.length; i++) {
				Object values = (i < sourceTags.length) ? audioItem.getTagValues(sourceTags[i]) : sourceValues;
				boolean custom = (i < sourceTags.length) ? isCustom[i] : false;
				if (values != null) {
					audioItem.addRuleTags(targetTag, values, cachedItem, itemIndex, custom);                // collect all values
				}
			}
		}

	}
    
    
	private class IdentityStringList extends ArrayList<IdentityString> {

		public IdentityStringList() {
			super();
		}
		public IdentityStringList(Collection<? extends IdentityString> list) {
			super(list);
		}
		public IdentityStringList(int size) {
			super(size);
		}

	}


	/**
	 * Per-tag option map. LinkedHashMap keeps options in the order they were put.
	 */
	private class TagOptionMap extends LinkedHashMap<String, String> {

	}


	/**
	 * Parses one option for one tag and logs any problem without throwing. Several error flags can
	 * be logged together.
	 */
	private void parseTagOption(int tag, String tagName, String optionName, String value, String optionsType, boolean undefTag) {
		log.debug("parseTagOption: tag=" + tag + " tagName=" + tagName + " optionName=" + optionName + " optionValue=" + value + " optionsType=" + optionsType + " optional=" + undefTag);
		// Starts out true and is cleared only by a recognised name, so a known prefix with a
		// suffix rejected by checkSuffix is still reported as a wrong option name.
		boolean wrongOption = true;
		boolean wrongTag = false;
		boolean wrongValue = false;
		boolean conflictingOption = false;
		// Matching is done on the lower-cased name, but the keys are stored in mixed case
		// ("yearOnly.") because getTagOption looks them up that way.
		String option = optionName.toLowerCase();
		// A null optionsType tests the name against every option group below; otherwise only the
		// named group is tried.
		if (optionsType == null || optionsType.equals("tagOptions")) {
			if (option.startsWith("yearonly.")) {
				// 9 is the length of "yearonly.", so "yearonly.abc" yields suffix "abc". The other
				// prefixes use 10, 7, 12, 7 and 6 the same way.
				String suffix = option.substring(9);
				if (checkSuffix(suffix)) {
					wrongOption = false;
					if (tag == ALL_TAGS || (tag < numItemTags && !isSpecialTag(tag) && tag != ARTISTINDEX_TAG && tag != ALBUMARTIST_TAG &&
						tag != ALBUM_TAG && tag != TITLE_TAG && tag != ARTISTVALUE_TAG && tag != GROUP_TAG && tag != TRACKNUMBER_TAG && tag != DISCNUMBER_TAG && tag != DISCSUBTITLE_TAG)) {
						if (value == OPTION_ENABLE || value == OPTION_DISABLE) {
							String yearMonth = getTagOption(tag, "yearMonth.");
							String decade = getTagOption(tag, "decade.");
							// yearOnly, yearMonth and decade exclude each other. Turning one on
							// fails while another is on, but turning one off is always accepted.
							if (value == OPTION_ENABLE && (yearMonth == OPTION_ENABLE || decade == OPTION_ENABLE)) // only one year option is allowed
								conflictingOption = true;
							else
								putTagOption(tag, "yearOnly.", suffix, value, undefTag);
						}
						else
							wrongValue = true;
					}
					else
						wrongTag = true;
				}
			}
			else if (option.startsWith("yearmonth.")) {
				String suffix = option.substring(10);
				if (checkSuffix(suffix)) {
					wrongOption = false;
					if (tag == ALL_TAGS || (tag < numItemTags && !isSpecialTag(tag) && tag != ARTISTINDEX_TAG && tag != ALBUMARTIST_TAG &&
						tag != ALBUM_TAG && tag != TITLE_TAG && tag != ARTISTVALUE_TAG && tag != GROUP_TAG && tag != TRACKNUMBER_TAG && tag != DISCNUMBER_TAG && tag != DISCSUBTITLE_TAG)) {
						if (value == OPTION_ENABLE || value == OPTION_DISABLE) {
							String yearOnly = getTagOption(tag, "yearOnly.");
							String decade = getTagOption(tag, "decade.");
							if (value == OPTION_ENABLE && (yearOnly == OPTION_ENABLE || decade == OPTION_ENABLE)) // only one year option is allowed
								conflictingOption = true;
							else
								putTagOption(tag, "yearMonth.", suffix, value, undefTag);
						}
						else
							wrongValue = true;
					}
					else
						wrongTag = true;
				}
			}
			else if (option.startsWith("decade.")) {
				String suffix = option.substring(7);
				if (checkSuffix(suffix)) {
					wrongOption = false;
					if (tag == ALL_TAGS || (tag < numItemTags && !isSpecialTag(tag) && tag != ARTISTINDEX_TAG && tag != ALBUMARTIST_TAG &&
						tag != ALBUM_TAG && tag != TITLE_TAG && tag != ARTISTVALUE_TAG && tag != GROUP_TAG && tag != TRACKNUMBER_TAG && tag != DISCNUMBER_TAG && tag != DISCSUBTITLE_TAG)) {
						if (value == OPTION_ENABLE || value == OPTION_DISABLE) {
							String yearOnly = getTagOption(tag, "yearOnly.");
							String yearMonth = getTagOption(tag, "yearMonth.");
							if (value == OPTION_ENABLE && (yearOnly == OPTION_ENABLE || yearMonth == OPTION_ENABLE)) // only one year option is allowed
								conflictingOption = true;
							else
								putTagOption(tag, "decade.", suffix, value, undefTag);
						}
						else
							wrongValue = true;
					}
					else
						wrongTag = true;
				}
			}
			else if (option.startsWith("reversename.")) {
				String suffix = option.substring(12);
				if (checkSuffix(suffix)) {
					wrongOption = false;
					if (tag == ALL_TAGS || tag == ALBUMARTIST_TAG || (tag < numItemTags && !isSpecialTag(tag) && tag != ARTISTINDEX_TAG &&
						tag != DATE_TAG && tag != ARTISTVALUE_TAG && tag != TRACKNUMBER_TAG && tag != DISCNUMBER_TAG))  {
						if (value == OPTION_ENABLE || value == OPTION_DISABLE)
							putTagOption(tag, "reverseName.", suffix, value, undefTag);
						else
							wrongValue = true;
					}
					else
						wrongTag = true;
				}
			}
			else if (option.startsWith("ignore.")) {
				String suffix = option.substring(7);
				if (checkSuffix(suffix)) {
					wrongOption = false;
					if (tag != FOLDER_OPTION && !isSpecialTag(tag) && tag != ARTISTINDEX_TAG && tag != DATE_TAG &&
						tag != ARTISTVALUE_TAG && tag != TRACKNUMBER_TAG && tag != DISCNUMBER_TAG)  {
						// Any value except the enable marker is accepted here, including the
						// disable marker and free text.
						if (value != OPTION_ENABLE)
							putTagOption(tag, "ignore.", suffix, value, undefTag);
						else
							wrongValue = true;
					}
					else
						wrongTag = true;
				}
			}
			else if (option.equals("sorttags")) {
				wrongOption = false;
				if (value != OPTION_ENABLE && value != OPTION_DISABLE) {
					if (tag == ALBUM_TAG) { // album sort
						// A second setting is reported, but parsing goes on and replaces the
						// earlier arrays.
						if (albumSortTags != null)
							log.error("LansaLor: multiple settings not allowed for " + tagName + "." + optionName + "' in property 'tagOptions'");
						ArrayList<String> sortList = new ArrayList<String>();
						ArrayList<Character> sortSuffix = new ArrayList<Character>();
						parseSortTagList(value, tagName + "." + optionName, sortList, sortSuffix, new String[]{"ALBUM", "ALBUMARTIST", "DISCNUMBER", "DISCSUBTITLE"});
						// ALBUM is always present as a sort key. If the list leaves it out, it is
						// appended last with the default direction.
						if (!sortList.contains("ALBUM")) {
							log.debug("adding ALBUM to album sort tag names");
							sortList.add("ALBUM");
							sortSuffix.add(null); // add with default sort
						}
						else
							log.debug("not adding ALBUM to album sort tag names");
						int count = sortList.size();
						albumSortTags = new int[count];
						albumSortDirection = new char[count];
						for (int i = 0; i < count; i++) {
							String tagName1 = sortList.get(i);
							// "ARTIST" sorts on the artist value tag, not on the file tag of that
							// name.
							int sortTag = "ARTIST".equals(tagName1) ? ARTISTVALUE_TAG : fileTagMap.get(tagName1);
							albumSortTags[i] = sortTag;
							Character direction = sortSuffix.get(i);
							// With no explicit direction suffix, the tag's default direction is
							// taken from fileTagSort.
							albumSortDirection[i] = (direction != null) ? direction : fileTagSort.get(sortTag);
						}
					}
					else if (tag == FOLDER_OPTION) {  // sort in folder
						if (folderSortTags != null)
							log.error("LansaLor: multiple settings not allowed for " + tagName + "." + optionName + "' in property 'tagOptions'");
						ArrayList<String> sortList = new ArrayList<String>();
						ArrayList<Character> sortSuffix = new ArrayList<Character>();
						parseSortTagList(value, tagName + "." + optionName, sortList, sortSuffix, new String[]{"ALBUM", "ALBUMARTIST", "DISCNUMBER", "DISCSUBTITLE",
								"GROUP", "TITLE", "TRACKNUMBER"});
						int count = sortList.size();
						folderSortTags = new int[count];
						folderSortDirection = new char[count];
						for (int i = 0; i < count; i++) {
							String tagName1 = (String) sortList.get(i);
							int sortTag = "ARTIST".equals(tagName1) ? ARTISTVALUE_TAG : fileTagMap.get(tagName1);
							folderSortTags[i] =  sortTag;
							Character direction = sortSuffix.get(i);
							folderSortDirection[i] = direction != null ? direction : fileTagSort.get(sortTag);
						}
					}
					else if (tag == ITEMS_OPTION) { // sort items in folder
						if (itemSortTags != null)
							log.error("LansaLor: multiple settings not allowed for " + tagName + "." + optionName + "' in property 'tagOptions'");
						ArrayList<String> sortList = new ArrayList<String>();
						ArrayList<Character> sortSuffix = new ArrayList<Character>();
						parseSortTagList(value, tagName + "." + optionName, sortList, sortSuffix, new String[]{"ALBUM", "ALBUMARTIST", "DISCNUMBER", "DISCSUBTITLE",
								"GROUP", "TITLE", "TRACKNUMBER"});
						int count = sortList.size();
						itemSortTags = new int[count];
						itemSortDirection = new char[count];
						for (int i = 0; i < count; i++) {
							String tagName1 = sortList.get(i);
							int sortTag = "ARTIST".equals(tagName1) ? ARTISTVALUE_TAG : fileTagMap.get(tagName1);
							itemSortTags[i] =  sortTag;
							Character direction = sortSuffix.get(i);
							itemSortDirection[i] = (direction != null) ? direction : fileTagSort.get(sortTag);
						}
					}
					else
						wrongTag = true;
				}
				else
					wrongValue = true;
			}
		}
		if (optionsType == null || optionsType.equals("tagCustom")) {
			if (option.equals("display.multitag")) {
				wrongOption = false;
				if (tag == ALL_TAGS || tag == ALBUMARTIST_TAG || (tag < numItemTags && !isSpecialTag(tag) && tag != ARTISTINDEX_TAG &&
					tag != DATE_TAG && tag != ALBUM_TAG && tag != TITLE_TAG && tag != COMMENT_TAG && tag != ARTISTVALUE_TAG && tag != GROUP_TAG &&
					tag != TRACKNUMBER_TAG && tag != DISCNUMBER_TAG && tag != DISCSUBTITLE_TAG))  {
					if (value == OPTION_ENABLE || value == OPTION_DISABLE) {
						// display.multiTag and displayFormat exclude each other. The one set first
						// is kept and the later one is reported as conflicting.
						if (!hasTagOption(tag, "displayFormat"))
							putTagOption(tag, "display.multiTag", null, value, undefTag);
						else
							conflictingOption = true;
					}
					else
						wrongValue = true;
				}
				else
					wrongTag = true;
			}
			else if (option.equals("displayrole")) {
				wrongOption = false;
				if (tag == ALL_TAGS || tag == ALBUMARTIST_TAG || (tag < numItemTags && !isSpecialTag(tag) && tag != ARTISTINDEX_TAG &&
					tag != ARTIST_TAG && tag != GENRE_TAG && tag != DATE_TAG && tag != ALBUM_TAG && tag != TITLE_TAG && tag != COMMENT_TAG && tag != LABEL_TAG &&
					tag != ARTISTVALUE_TAG && tag != GROUP_TAG && tag != TRACKNUMBER_TAG && tag != DISCNUMBER_TAG && tag != DISCSUBTITLE_TAG))  {
					if (value == OPTION_ENABLE || value == OPTION_DISABLE)
						wrongValue = true;
					else {
						// The role text is checked only for a defined tag but is stored either
						// way.
						if (!undefTag)
							parseDisplayRole(tag, value, tagName + "." + optionName, null, null);
						putTagOption(tag, "displayRole", null, value, undefTag);
					}
				}
				else
					wrongTag = true;
			}
		}
		if (optionsType == null || optionsType.equals("tagValue")) {
			if (option.startsWith("value.")) {
				String suffix = option.substring(6);
				if (checkSuffix(suffix)) {
					wrongOption = false;
					if (tag == ALBUMARTIST_TAG || tag == ALBUM_TAG || tag == TITLE_TAG || tag == GROUP_TAG || tag == DISCSUBTITLE_TAG ||
						(tag < numItemTags && !isSpecialTag(tag) && tag != ARTISTINDEX_TAG &&
						tag != ARTISTVALUE_TAG && tag != TRACKNUMBER_TAG && tag != DISCNUMBER_TAG)) {
						if (value == OPTION_ENABLE || value == OPTION_DISABLE)
							wrongValue = true;
						else {
							int customType = parseCustomType(suffix);
							ArrayList<String> sourceList = new ArrayList<String>();
							ArrayList<String> targetList = parseTagValueList(value, tagName, optionName, null, sourceList);
							int[] targetTags = new int[targetList.size()];
							for (int i = 0; i < targetTags.length; i++)
								targetTags[i] = fileTagMap.get(targetList.get(i));
							Object targetValues = null;
							// No literal gives null; one literal is stored as a single value,
							// several as a list.
							if (sourceList.size() == 0)
								targetValues = null;
							else if (sourceList.size() == 1)
								targetValues = cachedTagValue(NO_TAG, sourceList.get(0));
							else {
								IdentityStringList values = new IdentityStringList();
								for (int i = 0; i < sourceList.size(); i++)
									values.add(cachedTagValue(tag, sourceList.get(i)));
								targetValues = values;
							}
							// Records the position the rule is about to take in tagValueRuleList.
							customTagLastRule[tag] = tagValueRuleList.size();
							tagValueRuleList.add(new TagValueRuleCustom(tag, targetTags, customType, targetValues));
							customTag[tag] = true;
						}
					}
					else
						wrongTag = true;
				}
			}
			else if (option.equals("default") || option.equals("merge") || option.equals("replace") || option.equals("update")) {
				wrongOption = false;
				// Tags marked especial qualify here even if the ordinary item-tag test would
				// reject them.
				if (especialTag[tag] || tag < numItemTags && !isSpecialTag(tag) && tag != ARTISTINDEX_TAG && tag != ARTISTVALUE_TAG)  {
					if (value == OPTION_ENABLE || value == OPTION_DISABLE)
						wrongValue = true;
					else {
						ArrayList<Boolean> isCustomList = new ArrayList<Boolean>();
						ArrayList<String> sourceList = new ArrayList<String>();
						ArrayList<String> targetList = parseTagValueList(value, tagName, optionName, isCustomList, sourceList);
						// This is logged, but the rule is still created and added below.
						if (especialTag[tag] && isCustomList.contains(true))
							log.error("LansaLor: source tag suffix '.custom' not allowed for target tag '" + tagName + "' in option '" + tagName + "." + optionName + "' in property 'tagOptions'");
						int[] sourceTags = new int[targetList.size()];
						for (int i = 0; i < sourceTags.length; i++)
							sourceTags[i] = fileTagMap.get(targetList.get(i));
						Object targetValues = null;
						if (sourceList.size() == 0)
							targetValues = null;
						else if (sourceList.size() == 1)
							targetValues = cachedTagValue(tag, sourceList.get(0));
						else {
							IdentityStringList values = new IdentityStringList();
							for (int i = 0; i < sourceList.size(); i++)
								values.add(cachedTagValue(tag, sourceList.get(i)));
							targetValues = values;
						}
						boolean[] isCustom = new boolean[isCustomList.size()];
						for (int i = 0; i < isCustom.length; i++)
							isCustom[i] = isCustomList.get(i);
						TagValueRule tagValueRule;
						// The rule type is chosen by the option's first letter. Anything not
						// starting with 'd', 'm' or 'r' becomes an update rule.
						if (option.charAt(0) == 'd')
							tagValueRule = new TagValueRuleDefault(tag, sourceTags, isCustom, targetValues);
						else if (option.charAt(0) == 'm')
							tagValueRule = new TagValueRuleMerge(tag, sourceTags, isCustom, targetValues);
						else if (option.charAt(0) == 'r')
							tagValueRule = new TagValueRuleReplace(tag, sourceTags, isCustom, targetValues);
						else
							tagValueRule = new TagValueRuleUpdate(tag, sourceTags, isCustom, targetValues);
						tagValueRuleList.add(tagValueRule);
					}
				}
				else
					wrongTag = true;
			}
		}
		if (optionsType == null || optionsType.equals("tagFormat")) {
			if (option.equals("displayformat")) {
				wrongOption = false;
				if (tag == ALL_TAGS || isSpecialTag(tag) || tag == FOLDER_OPTION || tag == ITEMS_OPTION ||
					tag == ARTISTINDEX_TAG || tag == ARTISTVALUE_TAG || tag == TRACKNUMBER_TAG || tag == DISCNUMBER_TAG) {
					wrongTag = true;
				}
				else if (value == OPTION_ENABLE || value == OPTION_DISABLE)
					wrongValue = true;
				else {
					if (!undefTag)
						createTagValueFormat(value, tagName + "." + optionName, optionsType, true);
					if (!hasTagOption(tag, "display.multiTag"))
						putTagOption(tag, "displayFormat", null, value, undefTag);
					else
						conflictingOption = true;
				}
			}
			else if (option.equals("indexformat")) {
				wrongOption = false;
				// ARTIST qualifies explicitly; any other tag must be a non-special tag below
				// numIndexTags.
				if (tag == ARTIST_TAG || tag < numIndexTags && !isSpecialTag(tag))  {
					if (value == OPTION_ENABLE || value == OPTION_DISABLE)
						wrongValue = true;
					else {
						if (!undefTag)
							createTagValueFormat(value, tagName + "." + optionName, optionsType, true);
						putTagOption(tag, "indexFormat", null, value, undefTag);
					}
				}
				else
					wrongTag = true;
			}
		}
		if (wrongOption)
			log.error("LansaLor: incorrect option name '" + optionName + "' in property '" + optionsType + "'");
		// Tag and conflict errors are suppressed for an undefined tag, while wrong names and
		// values are always reported.
		if (wrongTag && !undefTag)
			log.error("LansaLor: incorrect tag '" + tagName + "' for option '" + optionName + "' in property '" + optionsType + "'");
		if (wrongValue)
			log.error("LansaLor: incorrect value for option '" + optionName + "' in property '" + optionsType + "'");
		if (conflictingOption && !undefTag)
			log.error("LansaLor: conflicting option '" + optionName + "' for tag '" + tagName + "' in property '" + optionsType + "'");
	}
	
	
	/**
	 * Linear search through the artist roles and then the author roles. It is true if either
	 * contains the role.
	 */
	private boolean isArtistAuthorRole(int role) {
		for (int i = 0; i < artistRoles.length; i++)
			if (artistRoles[i] == role)
				return true;
		for (int i = 0; i < authorRoles.length; i++)
			if (authorRoles[i] == role)
				return true;
		return false;
	}
	
	
	private boolean isArtistRole(int role) {
		for (int i = 0; i < artistRoles.length; i++)
			if (artistRoles[i] == role)
				return true;
		return false;
	}
	
	
	private String getTagOption(int tag, String option) {
		TagOptionMap tagOptions = this.tagOptions[tag];
		String value = null;
		if (tagOptions != null) {
			// For a key ending in '.', the entry under the key itself holds the chosen suffix and
			// the setting sits under key+suffix. For example, "yearOnly." may name suffix "x", and
			// the value is read from "yearOnly.x".
			if (option.endsWith("."))
				value = tagOptions.get(option + tagOptions.get(option));
			else
				value = tagOptions.get(option);
		}
		return value;
	}
	
}

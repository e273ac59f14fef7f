/*
 * Turns per-tag configuration options into two kinds of state: a per-tag TagOptionMap of string
 * options held in tagOptions, and an ordered list of TagValueRule objects that later derive one
 * tag's values from other tags of an AudioItem. parseTagOption is the entry point: it normalizes
 * the option name, checks which tags may carry it, validates the value, and writes through
 * putTagOption. It reads back with getTagOption and hasTagOption to reject conflicting pairs such
 * as yearOnly/decade or displayFormat/display.multiTag. Enable and disable flags are recognized by
 * reference against the two sentinel strings, so callers must pass those exact instances. The code
 * also checks a content directory and rate-limits resource reporting, using heap usage summed over
 * the memory pools.
 */
package com.lansalor;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;

public class Server
	implements Component, PropertyCallback
{
	// distinct instances: option values are compared by reference
	private static final String OPTION_ENABLE = new String("+");
	private static final String OPTION_DISABLE = new String("-");

	/**
	 * Looked up once when the class loads; getHeapMemory iterates this list on every call.
	 */
	private static final List<MemoryPoolMXBean> memoryPoolBeans;
	static {
		memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
	}

	/**
	 * Tag indices that the option checks compare against; item tags lie below numItemTags, while
	 * ALL_TAGS and FOLDER_OPTION are tested separately from that range.
	 */
	private int ARTISTINDEX_TAG;
	private int ARTISTVALUE_TAG;
	private int DATE_TAG;
	private int GENRE_TAG;
	private int ALBUMARTIST_TAG;
	private int ARTIST_TAG;
	private int TITLE_TAG;
	private int ALBUM_TAG;
	private int GROUP_TAG;
	private int TRACKNUMBER_TAG;
	private int DISCNUMBER_TAG;
	private int DISCSUBTITLE_TAG;
	private int AUDIOQUALITY_TAG;
	private int AUDIOFORMAT_TAG;
	private int AUDIODATA_TAG;
	private int AUDIOCHANNELS_TAG;
	private int ALL_TAGS;

	private int FOLDER_OPTION;
	
	private Log log;

	private int numItemTags;
	
	/**
	 * Tag name to tag index; getTagIndex upper-cases its argument before the lookup, and the
	 * sort-tag code looks up "[artistIndex]" as a key.
	 */
	private Map<String, Integer> fileTagMap;
	private int[] albumSortTags;
	private int[] folderSortTags;
	
	/**
	 * Indexed by tag; an entry is set to true when a value.* option installs a custom rule for
	 * that tag.
	 */
	private boolean[] customTag;
	/**
	 * Rules are appended in the order their options are parsed, so that order is kept here.
	 */
	private ArrayList<TagValueRule> tagValueRuleList;

	/**
	 * Indexed by tag number, including ALL_TAGS and FOLDER_OPTION; putTagOption creates each entry
	 * the first time a tag gets an option.
	 */
	private TagOptionMap[] tagOptions;
	
	private int[] artistRoles;
	private int[] authorRoles;
	private int resourceInfo;
	private long lastPrintResourceInfo;

	
	/**
	 * Each of the four groups (tagOptions, tagCustom, tagValue, tagFormat) runs only when
	 * optionsType names it, or when optionsType is null, in which case all four are tried. With
	 * fromAlternate set, existing entries are not overwritten and errors about tags or conflicts
	 * are not logged.
	 */
	private void parseTagOption(int tag, String tagName, String optionName, String optionValue, String optionsType, boolean fromAlternate)
	{
		log.debug("parseTagOption: tag=" + tag + " tagName=" + tagName + " optionName=" + optionName + " optionValue=" + optionValue + " optionsType=" + optionsType + " optional=" + fromAlternate);
		boolean incorrectOptionName = true;
		boolean incorrectTag = false;
		boolean incorrectValue = false;
		boolean conflictingOption = false;
		
		// Matching is case-insensitive, but stored keys use fixed camel-case names such as
		// "yearOnly." whatever case the input had.
		String option = optionName.toLowerCase();
		if (optionsType == null || optionsType.equals("tagOptions")) {
			/*
			 * tag options
			 */
			if (option.equals("indexvalue.yearonly")) {
				// Older names are rewritten and then fall through to the prefix checks below, so
				// "indexValue.yearOnly" is handled as yearOnly with suffix "index".
				option = "yearonly.index"; // older option name
			}
			else if (option.equals("indexvalue.decade")) {
				option = "decade.index"; // older option name
			}
			else if (option.equals("sortvalue.ignorethe")) {
				// Enable becomes ignore.sort="The". Disable becomes ignore.sort="", which passes
				// the ignore branch because the new empty literal is not one of the sentinel
				// instances.
				if (optionValue == OPTION_ENABLE) {
					option = "ignore.sort";
					optionValue = "The";
				}
				else if (optionValue == OPTION_DISABLE) {
					option = "ignore.sort";
					optionValue = "";
				}
				else {
					incorrectValue = true;
				}
			}

			// checkSuffix accepts a dot-separated set of index, display and sort, or a lone "*".
			// When it fails, incorrectOptionName stays true and the name error is logged.
			if (option.startsWith("yearonly.")) {
				String suffix = option.substring("yearonly.".length());
				if (checkSuffix(suffix)) {
					incorrectOptionName = false;
					if (tag == ALL_TAGS ||
						(tag < numItemTags
							&& tag != ARTISTINDEX_TAG
							&& tag != ALBUMARTIST_TAG
							&& tag != ALBUM_TAG
							&& tag != TITLE_TAG
							&& tag != AUDIOQUALITY_TAG
							&& tag != AUDIOFORMAT_TAG
							&& tag != AUDIODATA_TAG
							&& tag != AUDIOCHANNELS_TAG
							&& tag != ARTISTVALUE_TAG
							&& tag != GROUP_TAG
							&& tag != TRACKNUMBER_TAG
							&& tag != DISCNUMBER_TAG
							&& tag != DISCSUBTITLE_TAG)
					) {
						if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE) {
							// This returns the value stored for whichever decade suffix is
							// currently selected. Only enabling both options counts as a conflict;
							// disabling is accepted either way.
							String decadeOptionValue = getTagOption(tag, "decade.");
							if (optionValue == OPTION_ENABLE && decadeOptionValue == OPTION_ENABLE) {
								conflictingOption = true;
							}
							else {
								// Stored as two entries, "yearOnly." pointing to the suffix and
								// "yearOnly."+suffix holding the value.
								putTagOption(tag, "yearOnly.", suffix, optionValue, fromAlternate);
							}
						}
						else {
							incorrectValue = true;
						}
					}
					else {
						incorrectTag = true;
					}
				}
			}
			else if (option.startsWith("decade.")) {
				String suffix = option.substring("decade.".length());
				if (checkSuffix(suffix)) {
					incorrectOptionName = false;
					if (tag == ALL_TAGS ||
						(tag < numItemTags
							&& tag != ARTISTINDEX_TAG
							&& tag != ALBUMARTIST_TAG
							&& tag != ALBUM_TAG
							&& tag != TITLE_TAG
							&& tag != AUDIOQUALITY_TAG
							&& tag != AUDIOFORMAT_TAG
							&& tag != AUDIODATA_TAG
							&& tag != AUDIOCHANNELS_TAG
							&& tag != ARTISTVALUE_TAG
							&& tag != GROUP_TAG
							&& tag != TRACKNUMBER_TAG
							&& tag != DISCNUMBER_TAG
							&& tag != DISCSUBTITLE_TAG)
					) {
						if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE) {
							String yearonlyOptionValue = getTagOption(tag, "yearOnly.");
							if (optionValue == OPTION_ENABLE && yearonlyOptionValue == OPTION_ENABLE) {
								conflictingOption = true;
							}
							else {
								putTagOption(tag, "decade.", suffix, optionValue, fromAlternate);
							}
						}
						else {
							incorrectValue = true;
						}
					}
					else {
						incorrectTag = true;
					}
				}
			}
			else if (option.startsWith("reversename.")) {
				String suffix = option.substring("reversename.".length());
				if (checkSuffix(suffix)) {
					incorrectOptionName = false;
					if (tag == ALL_TAGS ||
						(tag < numItemTags
							&& tag != ARTISTINDEX_TAG
							&& tag != DATE_TAG
							&& tag != AUDIOQUALITY_TAG
							&& tag != AUDIOFORMAT_TAG
							&& tag != AUDIODATA_TAG
							&& tag != AUDIOCHANNELS_TAG
							&& tag != ARTISTVALUE_TAG
							&& tag != TRACKNUMBER_TAG
							&& tag != DISCNUMBER_TAG)
					) {
						if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE) {
							putTagOption(tag, "reverseName.", suffix, optionValue, fromAlternate);
						}
						else {
							incorrectValue = true;
						}
					}
					else {
						incorrectTag = true;
					}
				}
			}
			else if (option.startsWith("ignore.")) {
				String suffix = option.substring("ignore.".length());
				if (checkSuffix(suffix)) {
					incorrectOptionName = false;
					// There is no numItemTags bound here, so ALL_TAGS and other tags outside the
					// item range pass unless they are listed below.
					if (tag != FOLDER_OPTION
						&& tag != ARTISTINDEX_TAG
						&& tag != DATE_TAG
						&& tag != AUDIOQUALITY_TAG
						&& tag != AUDIOFORMAT_TAG
						&& tag != AUDIODATA_TAG
						&& tag != AUDIOCHANNELS_TAG
						&& tag != ARTISTVALUE_TAG
						&& tag != TRACKNUMBER_TAG
						&& tag != DISCNUMBER_TAG
					) {
						// The value is literal text to ignore, so the enable/disable sentinels are
						// rejected.
						if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE) {
							incorrectValue = true;
						}
						else {
							putTagOption(tag, "ignore.", suffix, optionValue, fromAlternate);
						}
					}
					else {
						incorrectTag = true;
					}
				}
			}
			else if (option.equals("sorttags")) {
				incorrectOptionName = false;
				if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE) {
					incorrectValue = true;
				}
				else {
					// If the parsed list is [ARTIST, DATE], ALBUM is appended and the names map to
					// [artistIndex], DATE, ALBUM, which gives three indices. "ALL ARTISTS" maps to
					// the plain ARTIST tag.
					if (tag == ALBUM_TAG) {
						ArrayList<String> sortTagList = new ArrayList<String>();
						parseSortTagList(optionValue, tagName + "." + optionName, sortTagList);
						if (!sortTagList.contains("ALBUM")) {
							log.debug("adding ALBUM to album sort tag names");
							sortTagList.add("ALBUM");
						}
						else {
							log.debug("not adding ALBUM to album sort tag names");
						}
						albumSortTags = new int[sortTagList.size()];
						for (int i = 0; i < albumSortTags.length; i++) {
							String tName = sortTagList.get(i);
							if ("ARTIST".equals(tName)) {
								tName = "[artistIndex]";
							}
							else if ("ALL ARTISTS".equals(tName)) {
								tName = "ARTIST";
							}
							albumSortTags[i] = fileTagMap.get(tName);
						}
					}
					else if (tag == FOLDER_OPTION) {
						// Same name mapping as for albums, but ALBUM is not appended to folder
						// sort tags.
						ArrayList<String> sortTagList = new ArrayList<String>();
						parseSortTagList(optionValue, tagName + "." + optionName, sortTagList);
						folderSortTags = new int[sortTagList.size()];
						for (int i = 0; i < folderSortTags.length; i++) {
							String tName = sortTagList.get(i);
							if ("ARTIST".equals(tName)) {
								tName = "[artistIndex]";
							}
							else if ("ALL ARTISTS".equals(tName)) {
								tName = "ARTIST";
							}
							folderSortTags[i] = fileTagMap.get(tName);
						}
					}
					else {
						incorrectTag = true;
					}
				}
			}
		}
		
		if (optionsType == null || optionsType.equals("tagCustom")) {
			/*
			 * custom tag options
			 */
			if (option.equals("display.multitag")) {
				incorrectOptionName = false;
				if (tag == ALL_TAGS || tag == ALBUMARTIST_TAG ||
					(tag < numItemTags
						&& tag != ARTISTINDEX_TAG
						&& tag != DATE_TAG
						&& tag != ALBUM_TAG
						&& tag != TITLE_TAG
						&& tag != AUDIOQUALITY_TAG
						&& tag != AUDIOFORMAT_TAG
						&& tag != AUDIODATA_TAG
						&& tag != AUDIOCHANNELS_TAG
						&& tag != ARTISTVALUE_TAG
						&& tag != GROUP_TAG
						&& tag != TRACKNUMBER_TAG
						&& tag != DISCNUMBER_TAG
						&& tag != DISCSUBTITLE_TAG)
				) {
					if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE) {
						// displayFormat and display.multiTag exclude each other, so whichever is
						// stored first wins. hasTagOption tests only whether the key is present,
						// so a disabled multiTag still blocks displayFormat.
						if (!hasTagOption(tag, "displayFormat")) {
							putTagOption(tag, "display.multiTag", null, optionValue, fromAlternate);
						}
						else {
							conflictingOption = true;
						}
					}
					else {
						incorrectValue = true;
					}
				}
				else {
					incorrectTag = true;
				}
			}
			else if (option.equals("display.artistrole")) {
				incorrectOptionName = false;
				if (tag == ALBUMARTIST_TAG ) {
					if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE) {
						// Only enabling stores anything, as displayRole="artist"; disabling leaves
						// any existing displayRole untouched.
						if (optionValue == OPTION_ENABLE) {
							putTagOption(tag, "displayRole", null, "artist", fromAlternate);
						}
					}
					else {
						incorrectValue = true;
					}
				}
				else {
					incorrectTag = true;
				}
			}
			else if (option.equals("displayrole")) {
				incorrectOptionName = false;
				if (tag == ALL_TAGS || tag == ALBUMARTIST_TAG ||
					(tag < numItemTags
						&& tag != ARTISTINDEX_TAG
						&& tag != ARTIST_TAG
						&& tag != GENRE_TAG
						&& tag != DATE_TAG
						&& tag != ALBUM_TAG
						&& tag != TITLE_TAG
						&& tag != AUDIOQUALITY_TAG
						&& tag != AUDIOFORMAT_TAG
						&& tag != AUDIODATA_TAG
						&& tag != AUDIOCHANNELS_TAG
						&& tag != ARTISTVALUE_TAG
						&& tag != GROUP_TAG
						&& tag != TRACKNUMBER_TAG
						&& tag != DISCNUMBER_TAG
						&& tag != DISCSUBTITLE_TAG)
				) {
					if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE) {
						incorrectValue = true;
					}
					else {
						if (!fromAlternate) {
							// parsed only to detect errors
							parseDisplayRole(tag, optionValue, tagName + "." + optionName, null, null);
						}
						putTagOption(tag, "displayRole", null, optionValue, fromAlternate);
					}
				}
				else {
					incorrectTag = true;
				}
			}
		}
		
		if (optionsType == null || optionsType.equals("tagValue")) {
			/*
			 * tag value options
			 */
			if (option.startsWith("value.")) {
				String suffix = option.substring("value.".length());
				if (checkSuffix(suffix)) {
					incorrectOptionName = false;
					if (tag < numItemTags
						&& tag != ARTISTINDEX_TAG
						&& tag != AUDIOQUALITY_TAG
						&& tag != AUDIOFORMAT_TAG
						&& tag != AUDIODATA_TAG
						&& tag != AUDIOCHANNELS_TAG
						&& tag != ARTISTVALUE_TAG
					) {
						if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE) {
							incorrectValue = true;
						}
						else {
							// Bitmask taken from the suffix: "index.sort" gives 1|4 = 5 and "*"
							// gives 7.
							int customType = parseCustomType(suffix);
							ArrayList<String> tagNameList;
							tagNameList = parseTagList(optionValue, tagName, optionName);
							int[] fileTags = new int[tagNameList.size()];
							for (int i = 0; i < fileTags.length; i++) {
								// Each listed tag name is resolved to its index through
								// fileTagMap.
								fileTags[i] = fileTagMap.get(tagNameList.get(i));
							}
							tagValueRuleList.add(new TagValueRuleCustom(tag, fileTags, customType));
							customTag[tag] = true;
						}
					}
					else {
						incorrectTag = true;
					}
				}
			}
			else if (option.equals("default") || option.equals("merge") || option.equals("replace")) {
				incorrectOptionName = false;
				if (tag < numItemTags
					&& tag != ARTISTINDEX_TAG
					&& tag != AUDIOQUALITY_TAG
					&& tag != AUDIOFORMAT_TAG
					&& tag != AUDIODATA_TAG
					&& tag != AUDIOCHANNELS_TAG
					&& tag != ARTISTVALUE_TAG
				) {
					if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE) {
						incorrectValue = true;
					}
					else {
						ArrayList<String> tagNameList;
						tagNameList = parseTagList(optionValue, tagName, optionName);
						int[] fileTags = new int[tagNameList.size()];
						for (int i = 0; i < fileTags.length; i++) {
							fileTags[i] = fileTagMap.get(tagNameList.get(i));
						}
						// The option is already limited to default, merge or replace, so its first
						// letter picks the rule class.
						TagValueRule tagValueRule =	(option.charAt(0) == 'd') ? new TagValueRuleDefault(tag, fileTags) :
							((option.charAt(0) == 'm') ? new TagValueRuleMerge(tag, fileTags) :
							new TagValueRuleReplace(tag, fileTags));
						tagValueRuleList.add(tagValueRule);
					}
				}
				else {
					incorrectTag = true;
				}
			}
		}
		
		if (optionsType == null || optionsType.equals("tagFormat")) {
			/*
			 * tag format options
			 */
			if (option.equals("displayformat")) {
				incorrectOptionName = false;
				// Unlike the other display options, ALL_TAGS is rejected here.
				if (tag != FOLDER_OPTION
					&& tag != ALL_TAGS
					&& tag != ARTISTINDEX_TAG
					&& tag != AUDIOQUALITY_TAG
					&& tag != AUDIOFORMAT_TAG
					&& tag != AUDIODATA_TAG
					&& tag != AUDIOCHANNELS_TAG
					&& tag != ARTISTVALUE_TAG
					&& tag != TRACKNUMBER_TAG
					&& tag != DISCNUMBER_TAG
				) {
					if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE) {
						incorrectValue = true;
					}
					else {
						if (!fromAlternate) {
							// only create TagValueFormat to detect errors
							createTagValueFormat(optionValue, tagName + "." + optionName, optionsType, true);
						}
						if (!hasTagOption(tag, "display.multiTag")) {
							putTagOption(tag, "displayFormat", null, optionValue, fromAlternate);
						}
						else {
							conflictingOption = true;
						}
					}
				}
				else {
					incorrectTag = true;
				}
			}
			else if (option.equals("indexformat")) {
				/*
				 * index format options
				 */
				incorrectOptionName = false;
				// Index formats are accepted only for ARTIST_TAG.
				if (tag == ARTIST_TAG) {
					if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE) {
						incorrectValue = true;
					}
					else {
						if (!fromAlternate) {
							// only create TagValueFormat to detect errors
							createTagValueFormat(optionValue, tagName + "." + optionName, optionsType, true);
						}
						putTagOption(tag, "indexFormat", null, optionValue, fromAlternate);
					}
				}
				else {
					incorrectTag = true;
				}
			}
		}

		// Name and value errors are logged even for alternate input, while tag and conflict errors
		// are logged only for primary input.
		if (incorrectOptionName) {
			log.error("LansaLor: incorrect option name '" + optionName + "' in property '" + optionsType + "'");
		}
		if (incorrectTag && !fromAlternate) {
			log.error("LansaLor: incorrect tag '" + tagName + "' for option '" + optionName + "' in property '" + optionsType + "'");
		}
		if (incorrectValue) {
			log.error("LansaLor: incorrect value for option '" + optionName + "' in property '" + optionsType + "'");
		}
		if (conflictingOption && !fromAlternate) {
			log.error("LansaLor: conflicting option '" + optionName + "' for tag '" + tagName + "' in property '" + optionsType + "'");
		}
	}

	/**
	 * Linear search over both role arrays; both must be set before this is called.
	 */
	private boolean isArtistAuthorRole(int tag)
	{
		for (int i = 0; i < artistRoles.length; i++) {
			if (artistRoles[i] == tag) {
				return true;
			}
		}
		for (int i = 0; i < authorRoles.length; i++) {
			if (authorRoles[i] == tag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 rather than failing when the upper-cased name is unknown.
	 */
	private int getTagIndex(String tagName)
	{
		Integer tagIndex = fileTagMap.get(tagName.toUpperCase());
		return tagIndex==null ? -1 : tagIndex;
	}

	/**
	 * For names ending in "." the lookup has two steps: "decade." gives the selected suffix, say
	 * "index", and then "decade.index" gives the value. Other names are looked up directly.
	 */
	private String getTagOption(int tag, String optionName)
	{
		TagOptionMap tagOptionsMap = tagOptions[tag];
		String optionValue = null;
		if (tagOptionsMap != null) {
			optionValue = tagOptionsMap.get(optionName);
			if (optionName.endsWith(".")) {
				optionValue = tagOptionsMap.get(optionName + optionValue);
			}
		}
		return optionValue;
	}
	
	/**
	 * Dotted option names need a suffix and plain names must have none; a mismatch is logged as an
	 * internal error, but the value is still written.
	 */
	private void putTagOption(int tag, String optionName, String optionSuffix, String optionValue,
		boolean fromAlternate)
	{
		boolean valid = true;
		TagOptionMap tagOptionsMap = tagOptions[tag];
		if (tagOptionsMap == null) {
			tagOptionsMap = new TagOptionMap();
			tagOptions[tag] = tagOptionsMap;
		}
		else if (fromAlternate && tagOptionsMap.containsKey(optionName)) {
			valid = false;
		}
		if (valid) {
			if (optionName.endsWith(".")) {
				if (optionSuffix == null) {
					log.error("LansaLor internal error: no suffix for tag option '" + optionName + "'");
				}
				// Only one suffix variant is kept per dotted option: with yearOnly.=index and
				// yearOnly.index set, storing suffix sort removes yearOnly.index before
				// yearOnly.=sort and yearOnly.sort are written.
				String oldValue = tagOptionsMap.get(optionName);
				if (oldValue != null && !oldValue.equals(optionSuffix)) {
					tagOptionsMap.remove(optionName + oldValue);
				}
			}
			else {
				if (optionSuffix != null) {
					log.error("LansaLor internal error: suffix for tag option '" + optionName + "'");
				}
			}
			if (optionSuffix != null) {
				// ALL_TAGS stores no selector, so the removal above never fires for it and several
				// suffixed entries can exist side by side.
				if (tag != ALL_TAGS) {
					tagOptionsMap.put(optionName, optionSuffix);
				}
				tagOptionsMap.put(optionName + optionSuffix, optionValue);
			}
			else {
				tagOptionsMap.put(optionName, optionValue);
			}
		}
	}

	/**
	 * True when the key is present, whatever its value.
	 */
	private boolean hasTagOption(int tag, String optionName)
	{
		TagOptionMap tagOptionsMap = tagOptions[tag];
		return (tagOptionsMap == null) ? false : tagOptionsMap.containsKey(optionName);
	}

	/**
	 * Splits on commas, trims each part and drops empty ones: " A, ,B," gives [A, B].
	 */
	private ArrayList<String> parseCommaList(String tagListStr)
	{
		ArrayList<String> tagNameList = new ArrayList<String>();
		int pos = 0;
		while (pos < tagListStr.length()) {
			int endPos = tagListStr.indexOf(',', pos);
			if (endPos == -1) {
				endPos = tagListStr.length();
			}
			String tagName = tagListStr.substring(pos, endPos).trim();
			if (!("".equals(tagName))) {
				tagNameList.add(tagName);
			}
			pos = endPos + 1;
		}
		return tagNameList;
	}

	/**
	 * Parts that are not recognized are ignored; "*" sets all three bits outright, and
	 * "display.sort" gives 2|4 = 6.
	 */
	private int parseCustomType(String optionSuffix)
	{
		int customType = 0;
		
		int pos = 0;
		while (pos < optionSuffix.length()) {
			int endPos = optionSuffix.indexOf('.', pos);
			if (endPos == -1) {
				endPos = optionSuffix.length();
			}
			String optionType = optionSuffix.substring(pos, endPos);
			if ("*".equals(optionType)) {
				customType = 7;
			}
			else if ("index".equals(optionType)) {
				customType |= 1;
			}
			else if ("display".equals(optionType)) {
				customType |= 2;
			}
			else if ("sort".equals(optionType)) {
				customType |= 4;
			}
			pos = endPos + 1;
		}
		return customType;
	}

	/**
	 * Each part must be "*", index, display or sort, with no repeats and with "*" standing alone:
	 * "index.sort" passes, while "sort.sort", "*.index", "index.*" and "index..sort" fail. An
	 * empty suffix passes because the loop never runs.
	 */
	private boolean checkSuffix(String suffix)
	{
		boolean okay = true;
		ArrayList<String> suffixList = new ArrayList<String>();
		int pos = 0;
		while (pos < suffix.length()) {
			int endPos = suffix.indexOf('.', pos);
			if (endPos == -1) {
				endPos = suffix.length();
			}
			String suffixPart = suffix.substring(pos, endPos);
			if ("*".equals(suffixPart) || "index".equals(suffixPart)
				|| "display".equals(suffixPart) || "sort".equals(suffixPart))
			{
				if (suffixList.contains(suffixPart) || suffixList.contains("*") ||
					("*".equals(suffixPart) && suffixList.size() > 0))
				{ 
					okay = false;
					break;
				}
			}
			else {
				okay = false;
				break;
			}
			suffixList.add(suffixPart);
			pos = endPos + 1;
		}
		return okay;
	}
	
	/**
	 * Problems are only logged, never thrown; when the path is not directly a directory, its
	 * canonical form is checked as a fallback.
	 */
	private void checkUserContentDir(File userContentDir)
	{
		if (!userContentDir.isAbsolute()) {
			log.error("LansaLor: content directory isn't absolute: "+userContentDir.getPath());
		}
		if ( ! userContentDir.isDirectory() ) {
			File canonicalFile = null;
			try {
				canonicalFile = userContentDir.getCanonicalFile();
			}
			catch (IOException ex) {
				log.error("LansaLor: content directory error: "+userContentDir.getPath());
			}
			if ( ! canonicalFile.isDirectory() ) {
				log.error("LansaLor: content directory is not valid: "+userContentDir.getPath());
			}
			// Logged whenever the direct isDirectory test fails, whatever the canonical check
			// found.
			log.warning("Warning: used canonical file to validate content directory "+userContentDir.getPath());
		}
	}

	/**
	 * Adds the current used bytes of every heap-type pool, which gives one point-in-time total
	 * across all heap pools.
	 */
	private long getHeapMemory()
	{
	    long total = 0L;
	    for(MemoryPoolMXBean pool : memoryPoolBeans) {
	        if(pool.getType() == MemoryType.HEAP)
	            total += pool.getUsage().getUsed();
	    }
		return total;
	}

	public void updateResourceInfo(String error)
	{
		// Reports only when resourceInfo is positive and more than 60,000 ms have passed since the
		// last report; the timestamp is taken after printing.
		if (resourceInfo > 0 && System.currentTimeMillis() > lastPrintResourceInfo + (60*1000)) {
			printResourceInfo(error);
			lastPrintResourceInfo = System.currentTimeMillis();
		}
	}
	
	/**
	 * Being a LinkedHashMap, it iterates options in the order they were first inserted.
	 */
	private class TagOptionMap
		extends LinkedHashMap<String, String>
	{
	}
	
	/**
	 * A target tag filled from an ordered array of source tag indices when updateTagValues is
	 * applied to an item.
	 */
	private abstract class TagValueRule
	{
		protected int targetTag;
		protected int[] sourceTags;
		
		public TagValueRule(int targetTag, int[] sourceTags)
		{
			this.targetTag = targetTag;
			this.sourceTags = sourceTags;
		}
		
		abstract public void updateTagValues(CachedAudioItem item);
	}
	
	private class TagValueRuleDefault
		extends TagValueRule
	{
		public TagValueRuleDefault(int targetTag, int[] sourceTags)
		{
			super(targetTag, sourceTags);
		}
		
		@Override
		public void updateTagValues(CachedAudioItem cachedItem)
		{
			AudioItem item = cachedItem.getAudioItem();
			// Acts only when the target is missing; the first source that is present, in list
			// order, supplies the values.
			if (!item.hasTag(targetTag)) {
				for (int i = 0; i < sourceTags.length; i++) {
					int sourceTag = sourceTags[i];
					if (item.hasTag(sourceTag)) {
						item.addRuleTags(sourceTag, targetTag, cachedItem);
						break;
					}
				}
			}
		}
	}
	
	private class TagValueRuleMerge
		extends TagValueRule
	{
		public TagValueRuleMerge(int targetTag, int[] sourceTags)
		{
			super(targetTag, sourceTags);
		}
		
		@Override
		public void updateTagValues(CachedAudioItem cachedItem)
		{
			AudioItem item = cachedItem.getAudioItem();
			// Every source is passed to addRuleTags, whether or not the item has it.
			for (int i = 0; i < sourceTags.length; i++) {
				int tagIndex = sourceTags[i];
				item.addRuleTags(tagIndex, targetTag, cachedItem);
			}
		}
	}
	
	private class TagValueRuleReplace
		extends TagValueRule
	{
		public TagValueRuleReplace(int targetTag, int[] sourceTags)
		{
			super(targetTag, sourceTags);
		}
		
		public void updateTagValues(CachedAudioItem cachedItem)
		{
			AudioItem item = cachedItem.getAudioItem();
			for (int i = 0; i < sourceTags.length; i++) {
				int tagIndex = sourceTags[i];
				// The first source that is present replaces the target's values; if no source is
				// present, the target is left as it was.
				if (item.hasTag(tagIndex)) {
					item.removeTag(targetTag);
					item.addRuleTags(tagIndex, targetTag, cachedItem);
					break;
				}
			}
		}
	}
	
	private class TagValueRuleCustom
		extends TagValueRule
	{
		/**
		 * Built by parseCustomType from the option suffix.
		 */
		private int customType; // & 1 => index value, & 2 => display value, & 4 => sort value
		
		public TagValueRuleCustom(int targetTag, int[] sourceTags, int customType)
		{
			super(targetTag, sourceTags);
			this.customType = customType;
		}
		
		public void updateTagValues(CachedAudioItem cachedItem)
		{
			AudioItem item = cachedItem.getAudioItem();
			// Applies only when the target already has a value; the bitmask picks which of its
			// values are updated.
			if (item.hasTag(targetTag)) {
				item.updateTagValueCustom(targetTag, sourceTags, customType, cachedItem);
			}
		}
	}
}

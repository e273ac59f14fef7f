/*
 * Parses per-tag options from configuration property values, checks each option name, target tag
 * and value, and records the result in one of three ways: as a tag option through putTagOption, as
 * parallel sort-tag and direction arrays, or as a TagValueRule appended to tagValueRuleList. The
 * TagValueRule subclasses later derive a target tag's values on a cached audio item from its
 * source tags. They differ in whether they fill only an empty target, merge every source, replace
 * with the first source that has values, or hand the work to AudioItem. parseTagOption picks the
 * option groups to try from optionsType, where null tries all four groups. It collects failure
 * flags along the way and logs them together at the end, so a bad option is reported rather than
 * thrown. On/off values are recognised only by identity with OPTION_ENABLE and OPTION_DISABLE.
 */
package com.lansalor;
import java.util.ArrayList;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener
{
	
	// distinct instances so that option values can be compared by reference
	private static final String OPTION_ENABLE = new String("+");
	/**
	 * Any other String holding "+" or "-" fails the identity checks in parseTagOption and is
	 * treated as ordinary option text, not as a switch.
	 */
	private static final String OPTION_DISABLE = new String("-");

	/**
	 * Tag numbers compared against the tag argument of parseTagOption to decide which options each
	 * tag accepts; ALL_TAGS, FOLDER_OPTION and ITEMS_OPTION are accepted only by some options.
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
	private int COMMENT_TAG;
	private int LABEL_TAG;
	private int AUDIOQUALITY_TAG;
	private int AUDIOFORMAT_TAG;
	private int AUDIODATA_TAG;
	private int AUDIOCHANNELS_TAG;
	private int AUDIODURATION_TAG;
	private int ALL_TAGS;
	private int FOLDER_OPTION;
	private int ITEMS_OPTION;

	private Log log;

	/**
	 * Indexed by tag number; gives the sort direction used for a sort-tag entry whose direction
	 * was not written in the option value.
	 */
	private ArrayList<Character> fileTagSort;
	/**
	 * indexformat is accepted for tags below this count, minus the audio tags, plus ARTIST_TAG.
	 */
	private int numIndexTags;
	/**
	 * Many options reject any tag at or above this count, and TagValueRuleReplace removes an
	 * existing audio item tag only below it.
	 */
	private int numItemTags;
	/**
	 * Resolves the tag names returned by parseTagList and parseSortTagList to tag numbers; the
	 * result is unboxed into int.
	 */
	private Map<String, Integer> fileTagMap;

	/**
	 * Each tag array and its direction array are filled together with equal length; a non-null tag
	 * array means sorttags was already set for that target.
	 */
	private int albumSortTags[];
	private char albumSortDirection[];
	private int folderSortTags[];
	private char folderSortDirection[];
	private int itemSortTags[];
	private char itemSortDirection[];

	/**
	 * Both indexed by tag: customTag turns true once a value.* rule exists, and customTagLastRule
	 * holds the list index of the most recent such rule, because later rules overwrite it.
	 */
	private boolean customTag[];
	private int customTagLastRule[];
	
	/**
	 * Tags flagged here pass the tag check for default/merge/replace whatever their number, may
	 * not use '.custom' sources, and have their rule tag cleared on the cached item by a replace
	 * rule.
	 */
	private boolean specialTag[];
	
	/**
	 * Rules are appended in the order their options are parsed.
	 */
	private ArrayList<TagValueRule> tagValueRuleList;

	/**
	 * Base of the rules that derive targetTag's values from sourceTags on one cached audio item;
	 * subclasses decide which sources contribute.
	 */
	private abstract class TagValueRule
	{
		protected int targetTag;
		protected int sourceTags[];
		
		public TagValueRule(int targetTag, int sourceTags[])
		{
			this.targetTag = targetTag;
			this.sourceTags = sourceTags;
		}
		
		public abstract void updateTagValues(CachedAudioItem cachedItem, int genreCacheIndex);
	}
	
	/**
	 * Applies a value.* option: all work is passed to AudioItem.updateTagValueCustom with the type
	 * number from parseCustomType, and genreCacheIndex is not used.
	 */
	private class TagValueRuleCustom extends TagValueRule
	{
		private int customType;

		public TagValueRuleCustom(int targetTag, int sourceTags[], int customType)
		{
			super(targetTag, sourceTags);
			this.customType = customType;
		}
		
		@Override
		public void updateTagValues(CachedAudioItem cachedItem, int genreCacheIndex)
		{
			AudioItem audioItem = cachedItem.getAudioItem();
			audioItem.updateTagValueCustom(targetTag, sourceTags, customType, cachedItem);
		}
	}
	
	/**
	 * Fills the target only when it has no rule tag yet, taking the first source that has values.
	 * For sources [A, B] where A has no values, B's values are added with isCustom[1] and the loop
	 * stops.
	 */
	private class TagValueRuleDefault extends TagValueRule
	{
		/**
		 * Parallel to sourceTags: entry i tells addRuleTags whether source i was named with the
		 * '.custom' suffix.
		 */
		private boolean isCustom[];
		
		public TagValueRuleDefault(int targetTag, int sourceTags[], boolean isCustom[])
		{
			super(targetTag, sourceTags);
			this.isCustom = isCustom;
		}
		
		@Override
		public void updateTagValues(CachedAudioItem cachedItem, int genreCacheIndex)
		{
			AudioItem audioItem = cachedItem.getAudioItem();
			if (audioItem.hasRuleTag(targetTag))
				return;
			
			for (int i=0; i<sourceTags.length; i++)
			{
				Object sourceValues = audioItem.getTagValues(sourceTags[i]);
				if (sourceValues != null)
				{
					audioItem.addRuleTags(targetTag, sourceValues, cachedItem, genreCacheIndex, isCustom[i]);
					break;
				}
			}
		}
	}
	
	/**
	 * Adds the values of every source that has any, in source order and without checking the
	 * target first. For sources [A, B, C] where B is empty, A and C both contribute.
	 */
	private class TagValueRuleMerge extends TagValueRule
	{
		private boolean isCustom[];
		
		public TagValueRuleMerge(int targetTag, int sourceTags[], boolean isCustom[])
		{
			super(targetTag, sourceTags);
			this.isCustom = isCustom;
		}
		
		@Override
		public void updateTagValues(CachedAudioItem cachedItem, int genreCacheIndex)
		{
			AudioItem audioItem = cachedItem.getAudioItem();
				
			for (int i=0; i<sourceTags.length; i++)
			{
				Object sourceValues = audioItem.getTagValues(sourceTags[i]);
				if (sourceValues != null)
					audioItem.addRuleTags(targetTag, sourceValues, cachedItem, genreCacheIndex, isCustom[i]);
			}
		}
	}
	
	/**
	 * Replaces the target with the values of the first source that has any; when no source has
	 * values, the target is left untouched.
	 */
	private class TagValueRuleReplace extends TagValueRule
	{
		private boolean isCustom[];
		
		public TagValueRuleReplace(int targetTag, int sourceTags[], boolean isCustom[])
		{
			super(targetTag, sourceTags);
			this.isCustom = isCustom;
		}
		
		@Override
		public void updateTagValues(CachedAudioItem cachedItem, int genreCacheIndex)
		{
			AudioItem audioItem = cachedItem.getAudioItem();
			for (int i=0; i<sourceTags.length; i++)
			{
				Object sourceValues = audioItem.getTagValues(sourceTags[i]);
				if (sourceValues == null)
					continue;
				// The stored tag is removed only for item tags, so the added rule values do not
				// sit beside the old ones.
				if (targetTag < numItemTags)
					audioItem.removeTag(targetTag);
				// For special tags the rule tag held on the cached item is cleared as well before
				// the new values go in.
				if (specialTag[targetTag])
					cachedItem.removeRuleTag(targetTag);
				audioItem.addRuleTags(targetTag, sourceValues, cachedItem, genreCacheIndex, isCustom[i]);
				break;
			}
		}
	}
	
	/**
	 * Dispatches one tagName.optionName = optionValue setting on its lower-cased name within the
	 * option groups chosen by optionsType. When optional is true, tag errors, conflicts and the
	 * parse-time checks of displayrole, displayformat and indexformat are skipped.
	 */
	private void parseTagOption(int tag, String tagName, String optionName, String optionValue, String optionsType, boolean optional)
	{
		log.debug("parseTagOption: tag="+tag+" tagName="+tagName+" optionName="+optionName+" optionValue="+optionValue+" optionsType="+optionsType+" optional="+optional);

		// Starts true and is cleared by any branch whose name matches, so a name no branch knows
		// is reported at the end.
		boolean invalidOption = true;
		boolean invalidTag = false;
		boolean invalidValue = false;
		boolean conflict = false;
		// Lower-casing makes names case-insensitive, while putTagOption is given fixed mixed-case
		// keys such as "yearOnly.".
		String reducedOption = optionName.toLowerCase();

		if (optionsType == null || optionsType.equals("tagOptions"))
		{
			// These aliases only rewrite the name; the generic yearonly., decade. and ignore.
			// branches below then handle them.
			if (reducedOption.equals("indexvalue.yearonly"))
				reducedOption = "yearonly.index";
			else if (reducedOption.equals("indexvalue.decade"))
				reducedOption = "decade.index";
			else if (reducedOption.equals("sortvalue.ignorethe"))
			{
				// Enabling maps to ignore.sort with the text "The", and disabling passes
				// OPTION_DISABLE through. Any other value is a value error, and the unchanged name
				// then matches no branch.
				if (optionValue == OPTION_ENABLE)
				{
					reducedOption = "ignore.sort";
					optionValue = "The";
				}
				else if (optionValue == OPTION_DISABLE)
					reducedOption = "ignore.sort";
				else
				{
					invalidOption = false;
					invalidValue = true;
				}
			}

			if (reducedOption.startsWith("yearonly."))
			{
				// Nine is the length of "yearonly.", so "yearonly.index" gives the suffix "index",
				// which checkSuffix must accept.
				String itemType = reducedOption.substring(9);
				if (checkSuffix(itemType))
				{
					invalidOption = false;
					if (tag != ALL_TAGS && (tag >= numItemTags || tag == ARTISTINDEX_TAG || tag == ALBUMARTIST_TAG ||
							tag == ALBUM_TAG || tag == TITLE_TAG || tag == AUDIOQUALITY_TAG || tag == AUDIOFORMAT_TAG ||
							tag == AUDIODATA_TAG || tag == AUDIOCHANNELS_TAG || tag == AUDIODURATION_TAG || tag == ARTISTVALUE_TAG ||
							tag == GROUP_TAG || tag == TRACKNUMBER_TAG || tag == DISCNUMBER_TAG || tag == DISCSUBTITLE_TAG))
					{
						invalidTag = true;
					}
					else if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE)
					{
						// yearOnly, yearMonth and decade exclude one another per tag: enabling one
						// while another is enabled is a conflict, while disabling is always
						// stored.
						String indexValue = getTagOption(tag, "yearMonth.");
						String decadeValue = getTagOption(tag, "decade.");
						if (optionValue == OPTION_ENABLE && (indexValue == OPTION_ENABLE || decadeValue == OPTION_ENABLE))
							conflict = true;
						else
							putTagOption(tag, "yearOnly.", itemType, optionValue, optional);
					}
					else
						invalidValue = true;
				}
			}
			else if (reducedOption.startsWith("yearmonth."))
			{
				// Ten is the length of "yearmonth.".
				String itemType = reducedOption.substring(10);
				if (checkSuffix(itemType))
				{
					invalidOption = false;
					if (tag != ALL_TAGS && (tag >= numItemTags || tag == ARTISTINDEX_TAG || tag == ALBUMARTIST_TAG ||
							tag == ALBUM_TAG || tag == TITLE_TAG || tag == AUDIOQUALITY_TAG || tag == AUDIOFORMAT_TAG ||
							tag == AUDIODATA_TAG || tag == AUDIOCHANNELS_TAG || tag == AUDIODURATION_TAG || tag == ARTISTVALUE_TAG ||
							tag == GROUP_TAG || tag == TRACKNUMBER_TAG || tag == DISCNUMBER_TAG || tag == DISCSUBTITLE_TAG))
					{
						invalidTag = true;
					}
					else if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE)
					{
						String yearOnlyValue = getTagOption(tag, "yearOnly.");
						String decadeValue = getTagOption(tag, "decade.");
						if (optionValue == OPTION_ENABLE && (yearOnlyValue == OPTION_ENABLE || decadeValue == OPTION_ENABLE))
							conflict = true;
						else
							putTagOption(tag, "yearMonth.", itemType, optionValue, optional);
					}
					else
						invalidValue = true;
				}
			}
			else if (reducedOption.startsWith("decade."))
			{
				// Seven is the length of "decade.".
				String itemType = reducedOption.substring(7);
				if (checkSuffix(itemType))
				{
					invalidOption = false;
					if (tag != ALL_TAGS && (tag >= numItemTags || tag == ARTISTINDEX_TAG || tag == ALBUMARTIST_TAG ||
							tag == ALBUM_TAG || tag == TITLE_TAG || tag == AUDIOQUALITY_TAG || tag == AUDIOFORMAT_TAG ||
							tag == AUDIODATA_TAG || tag == AUDIOCHANNELS_TAG || tag == AUDIODURATION_TAG || tag == ARTISTVALUE_TAG ||
							tag == GROUP_TAG || tag == TRACKNUMBER_TAG || tag == DISCNUMBER_TAG || tag == DISCSUBTITLE_TAG))
					{
						invalidTag = true;
					}
					else if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE)
					{
						String yearOnlyValue = getTagOption(tag, "yearOnly.");
						String indexValue = getTagOption(tag, "yearMonth.");
						if (optionValue == OPTION_ENABLE && (yearOnlyValue == OPTION_ENABLE || indexValue == OPTION_ENABLE))
							conflict = true;
						else
							putTagOption(tag, "decade.", itemType, optionValue, optional);
					}
					else
						invalidValue = true;
				}
			}
			else if (reducedOption.startsWith("reversename."))
			{
				// Twelve is the length of "reversename."; ALBUMARTIST_TAG is accepted before the
				// range test.
				String itemType = reducedOption.substring(12);
				if (checkSuffix(itemType))
				{
					invalidOption = false;
					if (tag != ALL_TAGS && tag != ALBUMARTIST_TAG &&
						(tag >= numItemTags || tag == ARTISTINDEX_TAG || tag == DATE_TAG || tag == AUDIOQUALITY_TAG ||
						tag == AUDIOFORMAT_TAG || tag == AUDIODATA_TAG || tag == AUDIOCHANNELS_TAG || tag == AUDIODURATION_TAG ||
						tag == ARTISTVALUE_TAG || tag == TRACKNUMBER_TAG || tag == DISCNUMBER_TAG))
					{
						invalidTag = true;
					}
					else if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE)
					{
						putTagOption(tag, "reverseName.", itemType, optionValue, optional);
					}
					else
						invalidValue = true;
				}
			}
			else if (reducedOption.startsWith("ignore."))
			{
				// Seven is the length of "ignore.".
				String itemType = reducedOption.substring(7);
				if (checkSuffix(itemType))
				{
					invalidOption = false;
					if (tag == FOLDER_OPTION || tag == ARTISTINDEX_TAG || tag == DATE_TAG || tag == AUDIOQUALITY_TAG ||
						tag == AUDIOFORMAT_TAG || tag == AUDIODATA_TAG || tag == AUDIOCHANNELS_TAG || tag == AUDIODURATION_TAG ||
						tag == ARTISTVALUE_TAG || tag == TRACKNUMBER_TAG || tag == DISCNUMBER_TAG)
					{
						invalidTag = true;
					}
					else if (optionValue != OPTION_ENABLE)
						putTagOption(tag, "ignore.", itemType, optionValue, optional);
					else
						invalidValue = true;
				}
			}
			else if (reducedOption.equals("sorttags"))
			{
				// sorttags is valid only for ALBUM_TAG, FOLDER_OPTION and ITEMS_OPTION, and its
				// value must be a list, not a switch.
				invalidOption = false;
				if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE)
				{
					invalidValue = true;
				}
				else if (tag == ALBUM_TAG)
				{
					// A repeated setting is logged, but parsing goes on and the arrays are rebuilt
					// from the newer value.
					if (albumSortTags != null)
		    			log.error("LansaLor: multiple settings not allowed for " + tagName + "." + optionName + "' in property 'tagOptions'");
		    		ArrayList<String> sourceTags = new ArrayList<String>();
		    		ArrayList<Character> targetSortDirections = new ArrayList<Character>();
		    		// parseSortTagList fills the two parallel lists, with null where no direction
		    		// was given; the last argument is a fixed set of tag names passed to the
		    		// parser.
		    		parseSortTagList(optionValue, tagName+"."+optionName, sourceTags, targetSortDirections,
		    				new String[]{ "ALBUM", "ALBUMARTIST", "DISCNUMBER", "DISCSUBTITLE" });
		    		// ALBUM is always the last key of album sorting; "ALBUMARTIST" becomes
		    		// [ALBUMARTIST, ALBUM], with ALBUM using its default direction.
		    		if (!sourceTags.contains("ALBUM"))
		    		{
		    			log.debug("adding ALBUM to album sort tag names");
		    			sourceTags.add("ALBUM");
		    			targetSortDirections.add(null);
		    		}
		    		else
		    			log.debug("not adding ALBUM to album sort tag names");
		    		int numValues = sourceTags.size();
		    		albumSortTags = new int[numValues];
		    		albumSortDirection = new char[numValues];
		    		for(int i=0; i<numValues; i++)
		    		{
		    			String sourceName = sourceTags.get(i);
		    			// "ARTIST" is resolved to ARTISTVALUE_TAG instead of going through
		    			// fileTagMap.
		    			int sourceTag = "ARTIST".equals(sourceName) ? ARTISTVALUE_TAG : fileTagMap.get(sourceName);
		    			albumSortTags[i] = sourceTag;
		    			Character direction = targetSortDirections.get(i);
		    			albumSortDirection[i] = (direction==null ? fileTagSort.get(sourceTag) : direction);
		    		}
				}
				else if (tag == FOLDER_OPTION)
				{
					if (folderSortTags != null)
		    			log.error("LansaLor: multiple settings not allowed for " + tagName + "." + optionName + "' in property 'tagOptions'");
		    		ArrayList<String> sourceTags = new ArrayList<String>();
		    		ArrayList<Character> targetSortDirections = new ArrayList<Character>();
		    		// Unlike the album list, folder and item lists get no tag appended.
		    		parseSortTagList(optionValue, tagName+"."+optionName, sourceTags, targetSortDirections,
		    				new String[]{ "ALBUM","ALBUMARTIST","DISCNUMBER","DISCSUBTITLE","GROUP","TITLE","TRACKNUMBER" });
		    		int numValues = sourceTags.size();
		    		folderSortTags = new int[numValues];
		    		folderSortDirection = new char[numValues];
		    		for(int i=0; i<numValues; i++)
		    		{
		    			String sourceName = sourceTags.get(i);
		    			int sourceTag = "ARTIST".equals(sourceName) ? ARTISTVALUE_TAG : fileTagMap.get(sourceName);
		    			folderSortTags[i] = sourceTag;
		    			Character direction = targetSortDirections.get(i);
		    			folderSortDirection[i] = (direction==null ? fileTagSort.get(sourceTag) : direction);
		    		}
				}
				else if (tag == ITEMS_OPTION)
				{
					if (itemSortTags != null)
		    			log.error("LansaLor: multiple settings not allowed for " + tagName + "." + optionName + "' in property 'tagOptions'");
		    		ArrayList<String> sourceTags = new ArrayList<String>();
		    		ArrayList<Character> targetSortDirections = new ArrayList<Character>();
		    		parseSortTagList(optionValue, tagName+"."+optionName, sourceTags, targetSortDirections,
		    				new String[]{ "ALBUM","ALBUMARTIST","DISCNUMBER","DISCSUBTITLE","GROUP","TITLE","TRACKNUMBER" });
		    		int numValues = sourceTags.size();
		    		itemSortTags = new int[numValues];
		    		itemSortDirection = new char[numValues];
		    		for(int i=0; i<numValues; i++)
		    		{
		    			String sourceName = sourceTags.get(i);
		    			int sourceTag = "ARTIST".equals(sourceName) ? ARTISTVALUE_TAG : fileTagMap.get(sourceName);
		    			itemSortTags[i] = sourceTag;
		    			Character direction = targetSortDirections.get(i);
		    			itemSortDirection[i] = (direction==null ? fileTagSort.get(sourceTag) : direction);
		    		}
				}
				else
					invalidTag = true;
			}
		}

		if (optionsType == null || optionsType.equals("tagCustom"))
		{
			if (reducedOption.equals("display.multitag"))
			{
				invalidOption = false;
				// ALL_TAGS and ALBUMARTIST_TAG are accepted before the range and exclusion test.
				if (tag != ALL_TAGS && tag != ALBUMARTIST_TAG &&
					(tag >= numItemTags || tag == ARTISTINDEX_TAG || tag == DATE_TAG || tag == ALBUM_TAG || tag == TITLE_TAG ||
					tag == COMMENT_TAG || tag == AUDIOQUALITY_TAG || tag == AUDIOFORMAT_TAG || tag == AUDIODATA_TAG ||
					tag == AUDIOCHANNELS_TAG || tag == AUDIODURATION_TAG || tag == ARTISTVALUE_TAG || tag == GROUP_TAG ||
					tag == TRACKNUMBER_TAG || tag == DISCNUMBER_TAG || tag == DISCSUBTITLE_TAG))
				{
					invalidTag = true;
				}
				else if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE)
				{
					// display.multiTag and displayFormat exclude each other; whichever is parsed
					// second is reported as a conflict.
					if (hasTagOption(tag, "displayFormat"))
						conflict = true;
					else
						putTagOption(tag, "display.multiTag", null, optionValue, optional);
				}
				else
					invalidValue = true;
			}
			else if (reducedOption.equals("display.artistrole"))
			{
				invalidOption = false;
				if (tag == ALBUMARTIST_TAG)
				{
					if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE)
						putTagOption(tag, "displayRole", null, optionValue == OPTION_ENABLE ? "artist" : OPTION_DISABLE, optional);
					else
						invalidValue = true;
				}
				else
					invalidTag = true;
			}
			else if (reducedOption.equals("displayrole"))
			{
				invalidOption = false;
				if (tag != ALL_TAGS && tag != ALBUMARTIST_TAG &&
						(tag >= numItemTags || tag == ARTISTINDEX_TAG || tag == ARTIST_TAG || tag == GENRE_TAG || tag == DATE_TAG ||
						tag == ALBUM_TAG || tag == TITLE_TAG || tag == COMMENT_TAG || tag == LABEL_TAG ||
						tag == AUDIOQUALITY_TAG || tag == AUDIOFORMAT_TAG || tag == AUDIODATA_TAG || tag == AUDIOCHANNELS_TAG ||
						tag == AUDIODURATION_TAG || tag == ARTISTVALUE_TAG || tag == GROUP_TAG ||
						tag == TRACKNUMBER_TAG || tag == DISCNUMBER_TAG || tag == DISCSUBTITLE_TAG))
				{
					invalidTag = true;
				}
				else if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE)
					invalidValue = true;
				else
				{
					// The role text is checked by parseDisplayRole only for non-optional settings,
					// and its result is discarded; the raw text is what gets stored.
					if (!optional)
						parseDisplayRole(tag, optionValue, tagName+"."+optionName, null, null);
					putTagOption(tag, "displayRole", null, optionValue, optional);
				}
			}
		}

		if (optionsType == null || optionsType.equals("tagValue"))
		{
			if (reducedOption.startsWith("value."))
			{
				// Six is the length of "value."; the suffix selects the custom type through
				// parseCustomType.
				String valueType = reducedOption.substring(6);
				if (checkSuffix(valueType))
				{
					invalidOption = false;
					if (tag != ALBUMARTIST_TAG && tag != ALBUM_TAG && tag != TITLE_TAG && tag != GROUP_TAG && tag != DISCSUBTITLE_TAG &&
						(tag >= numItemTags || tag == ARTISTINDEX_TAG || tag == AUDIOQUALITY_TAG || tag == AUDIOFORMAT_TAG ||
						tag == AUDIODATA_TAG || tag == AUDIOCHANNELS_TAG || tag == AUDIODURATION_TAG || tag == ARTISTVALUE_TAG ||
						tag == TRACKNUMBER_TAG || tag == DISCNUMBER_TAG))
					{
						invalidTag = true;
					}
					else if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE)
					{
						invalidValue = true;
					}
					else
					{
						int customType = parseCustomType(valueType);

						// A null isCustom list is passed, so value.* sources carry no custom
						// flags.
						ArrayList<String> sourceNames = parseTagList(optionValue, tagName, optionName, null);

						int sourceTags[] = new int[sourceNames.size()];
						for(int i=0; i<sourceTags.length; i++)
							sourceTags[i] = fileTagMap.get(sourceNames.get(i));
						
			    		// Taken before the add, so it equals the index of the rule appended next.
			    		customTagLastRule[tag] = tagValueRuleList.size();
			    		tagValueRuleList.add(new TagValueRuleCustom(tag, sourceTags, customType));
			    		
						customTag[tag] = true;
					}
				}
			}
			else if (reducedOption.equals("default") || reducedOption.equals("merge") || reducedOption.equals("replace"))
			{
				invalidOption = false;
				// specialTag overrides the tag-number exclusions, letting those tags receive
				// default, merge and replace rules.
				if (!specialTag[tag] && (tag >= numItemTags || tag == ARTISTINDEX_TAG || tag == AUDIOQUALITY_TAG ||
						tag == AUDIOFORMAT_TAG || tag == AUDIODATA_TAG || tag == AUDIOCHANNELS_TAG ||
						tag == AUDIODURATION_TAG || tag == ARTISTVALUE_TAG))
				{
					invalidTag = true;
				}
				else if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE)
				{
					invalidValue = true;
				}
				else
				{
					ArrayList<Boolean> isCustom = new ArrayList<Boolean>();
					ArrayList<String> sourceNames = parseTagList(optionValue, tagName, optionName, isCustom);
					// The error is logged, but the rule is still built and added.
					if (specialTag[tag] && isCustom.contains(true))
						log.error("LansaLor: source tag suffix '.custom' not allowed for target tag '"+tagName+"' in option '"+tagName+"."+optionName+"' in property 'tagOptions'");
					
					int sourceTags[] = new int[sourceNames.size()];
					for(int i=0; i<sourceTags.length; i++)
						sourceTags[i] = fileTagMap.get(sourceNames.get(i));

					boolean customFlag[] = new boolean[isCustom.size()];
					for(int i=0; i<customFlag.length; i++)
						customFlag[i] = isCustom.get(i);

					TagValueRule tagValueRule;
					// The first letter is enough because only "default", "merge" and "replace"
					// reach here.
					if (reducedOption.charAt(0) == 'd')
						tagValueRule = new TagValueRuleDefault(tag, sourceTags, customFlag);
					else if (reducedOption.charAt(0) == 'm')
						tagValueRule = new TagValueRuleMerge(tag, sourceTags, customFlag);
					else
						tagValueRule = new TagValueRuleReplace(tag, sourceTags, customFlag);
		    		tagValueRuleList.add(tagValueRule);
				}
			}
		}

		if (optionsType == null || optionsType.equals("tagFormat"))
		{
			if (reducedOption.equals("displayformat"))
			{
				invalidOption = false;
				if (tag == ALL_TAGS || tag == FOLDER_OPTION || tag == ITEMS_OPTION || tag == ARTISTINDEX_TAG ||
						tag == AUDIOQUALITY_TAG || tag == AUDIOFORMAT_TAG || tag == AUDIODATA_TAG || tag == AUDIOCHANNELS_TAG ||
						tag == AUDIODURATION_TAG || tag == ARTISTVALUE_TAG || tag == TRACKNUMBER_TAG || tag == DISCNUMBER_TAG)
				{
					invalidTag = true;
				}
				else if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE)
				{
					invalidValue = true;
				}
				else
				{
					// The format is built only to validate it for non-optional settings; the
					// stored value is the raw text.
					if (!optional)
						createTagValueFormat(optionValue, tagName+"."+optionName, optionsType, true);
					if (hasTagOption(tag, "display.multiTag"))
						conflict = true;
					else
						putTagOption(tag, "displayFormat", null, optionValue, optional);
				}
			}
			else if (reducedOption.equals("indexformat"))
			{
				invalidOption = false;
				// Accepted tags are ARTIST_TAG and tags below numIndexTags other than the five
				// audio tags; every other tag is a tag error.
				if (tag == ARTIST_TAG ||
						(tag < numIndexTags && tag != AUDIOQUALITY_TAG && tag != AUDIOFORMAT_TAG &&
						tag != AUDIODATA_TAG && tag != AUDIOCHANNELS_TAG && tag != AUDIODURATION_TAG))
				{
					if (optionValue == OPTION_ENABLE || optionValue == OPTION_DISABLE)
						invalidValue = true;
					else
					{
						if (!optional)
							createTagValueFormat(optionValue, tagName+"."+optionName, optionsType, true);
						putTagOption(tag, "indexFormat", null, optionValue, optional);
					}
				}
				else
					invalidTag = true;
			}
		}

    	// Errors are logged, not thrown. Tag errors and conflicts are muted for optional settings,
    	// but unknown names and bad values are always reported.
    	if (invalidOption)
    		log.error("LansaLor: incorrect option name '" + optionName + "' in property '" + optionsType + "'");
    	if (invalidTag && !optional)
    		log.error("LansaLor: incorrect tag '" + tagName + "' for option '" + optionName + "' in property '" + optionsType + "'");
    	if (invalidValue)
    		log.error("LansaLor: incorrect value for option '" + optionName + "' in property '" + optionsType + "'");
    	if (conflict && !optional)
    		log.error("LansaLor: conflicting option '" + optionName + "' for tag '" + tagName + "' in property '" + optionsType + "'");
	}
}

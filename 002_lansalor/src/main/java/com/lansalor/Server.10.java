package com.lansalor;
import java.util.ArrayList;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener {
	/**
	 * Built with new String, so each is a distinct object from the literals "+" and "-". A
	 * reference comparison against these constants therefore differs from equals().
	 */
	private static final String OPTION_ENABLE = new String("+");
	private static final String OPTION_DISABLE = new String("-");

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
	private int COMPOSER_TAG;
	private int COMMENT_TAG;
	private int LABEL_TAG;
	private int ALL_TAGS;
	private int FOLDER_OPTION;
	private int ITEMS_OPTION;

	private Log log;

	/**
	 * Reads the roletype, roletags and multitag keys, matched in any case. Each key fills a list,
	 * and any other key is logged.
	 */
	private void parseUpnpCustom(String upnpCustom, ArrayList<Integer> artistTags, ArrayList<Integer> authorTags) {
		ArrayList<String> roleTypeList = null, roleTagsList = null, multiTagList = null;
		String roleTypeOption = null, roleTagsOption = null, multiTagOption = null;

		Map<String, ArrayList<String>> roleMap = parseCommaBraceList(upnpCustom, "upnpCustom");
		for (Map.Entry<String, ArrayList<String>> entry : roleMap.entrySet()) {
			log.debug("parseUpnpCustom: key=" + entry.getKey() + " value=" + entry.getValue());
			String loweredOption = entry.getKey().toLowerCase();
			if ("roletype".equals(loweredOption)) {
				roleTypeList = entry.getValue();
				roleTypeOption = entry.getKey();
			} else if ("roletags".equals(loweredOption)) {
				roleTagsList = entry.getValue();
				roleTagsOption = entry.getKey();
			} else if ("multitag".equals(loweredOption)) {
				multiTagList = entry.getValue();
				multiTagOption = entry.getKey();
			} else {
				log.error("LansaLor: incorrect option '" + entry.getKey() + "' in property 'upnpCustom'");
			}
		}
		// Without roletype only the artist role is used. A roletype with an empty list selects
		// neither role.
		boolean useArtistRole = false, useAuthorRole = false;
		if (roleTypeList != null) {
			for (int i = 0; i < roleTypeList.size(); i++) {
				String role = roleTypeList.get(i).toLowerCase();
				if ("artist".equals(role)) {
					useArtistRole = true;
				} else if ("author".equals(role)) {
					useAuthorRole = true;
				} else {
					log.error("LansaLor: incorrect role '" + roleTypeList.get(i) + "' for option '" + roleTypeOption
							+ "' in property 'upnpCustom'");
				}
			}
		} else {
			useArtistRole = true;
		}
		if (roleTagsList != null) {
			for (int i = 0; i < roleTagsList.size(); i++) {
				String tag = roleTagsList.get(i);
				// Names that getFileTagIndex does not know (-1) are skipped with no message.
				int tagIndex = getFileTagIndex(tag.toUpperCase());
				if (tagIndex != -1) {
					// These tags cannot carry a role. multiTag below rejects a shorter set, so
					// ARTIST, GENRE and LABEL are allowed there.
					if ((tagIndex == ARTISTINDEX_TAG) || (tagIndex == ARTIST_TAG) || (tagIndex == GENRE_TAG)
							|| (tagIndex == DATE_TAG) || (tagIndex == ALBUM_TAG) || (tagIndex == TITLE_TAG)
							|| (tagIndex == COMMENT_TAG) || (tagIndex == LABEL_TAG) || (tagIndex == ARTISTVALUE_TAG)
							|| (tagIndex == GROUP_TAG) || (tagIndex == TRACKNUMBER_TAG) || (tagIndex == DISCNUMBER_TAG)
							|| (tagIndex == DISCSUBTITLE_TAG) || isSpecialTag(tagIndex)) {
						log.error("LansaLor: incorrect tag name '" + roleTagsList.get(i) + "' for option '"
								+ roleTagsOption + "' in property 'upnpCustom'");
					} else {
						if (useArtistRole) {
							// Duplicates are dropped here, but the default branch below adds
							// without checking.
							if (!artistTags.contains(tagIndex))
								artistTags.add(tagIndex);
						}
						if (useAuthorRole) {
							if (!authorTags.contains(tagIndex))
								authorTags.add(tagIndex);
						}
					}
				}
			}
		} else {
			// Without roletags, ALBUMARTIST and then COMPOSER become the role tags.
			if (useArtistRole) {
				artistTags.add(ALBUMARTIST_TAG);
			}
			if (useAuthorRole) {
				authorTags.add(ALBUMARTIST_TAG);
			}
			// COMPOSER_TAG can be -1, and then it is left out.
			if (COMPOSER_TAG != -1) {
				if (useArtistRole) {
					artistTags.add(COMPOSER_TAG);
				}
				if (useAuthorRole) {
					authorTags.add(COMPOSER_TAG);
				}
			}
		}

		if (multiTagList != null) {
			for (int i = 0; i < multiTagList.size(); i++) {
				String tag = multiTagList.get(i);
				int tagIndex = getFileTagIndex(tag.toUpperCase());
				if (tagIndex != -1) {
					if ((tagIndex == ARTISTINDEX_TAG) || (tagIndex == DATE_TAG) || (tagIndex == ALBUM_TAG)
							|| (tagIndex == TITLE_TAG) || (tagIndex == COMMENT_TAG) || (tagIndex == ARTISTVALUE_TAG)
							|| (tagIndex == GROUP_TAG) || (tagIndex == TRACKNUMBER_TAG) || (tagIndex == DISCNUMBER_TAG)
							|| (tagIndex == DISCSUBTITLE_TAG) || isSpecialTag(tagIndex)) {
						log.error("LansaLor: incorrect tag name '" + multiTagList.get(i) + "' for option '"
								+ multiTagOption + "' in property 'upnpCustom'");
					} else {
						putTagOption(tagIndex, "display.multiTag", null, OPTION_ENABLE, false);
					}
				}
			}
		}
	}

	/**
	 * Entries are comma-separated, each "[+|-]tag.option" or "tag.option={group}".
	 */
	private void parseTagOptions(String option, String property) {
		int endPos;

		// Read all options from the option string
		for (int optionPos = 0; optionPos < option.length(); optionPos = endPos + 1) {
			// Find next comma separator
			endPos = option.indexOf(',', optionPos);
			if (endPos == -1)
				endPos = option.length();

			// Get option name and read optionValue from '+', '-' or an optionGroup
			int assignPos = option.indexOf('=', optionPos);
			String optionValue = null;
			String optionName;
			// An '=' that only appears after this entry's comma belongs to a later entry, so this
			// entry counts as having no assignment.
			if ((assignPos < optionPos) || (assignPos >= endPos)) {
				optionName = option.substring(optionPos, endPos).trim();
				// Empty entries, as in ",,", are skipped.
				if ("".equals(optionName)) {
					continue;
				}
				if ("+".equals(optionName) || "-".equals(optionName)) {
					log.error("LansaLor: missing option name in property '" + property + "'");
				}
				if (optionName.charAt(0) == '+') {
					optionName = optionName.substring(1).trim();
					optionValue = OPTION_ENABLE;
				} else if (optionName.charAt(0) == '-') {
					optionName = optionName.substring(1).trim();
					optionValue = OPTION_DISABLE;
				} else {
					// A bare name with no sign means enable.
					optionValue = OPTION_ENABLE;
				}
			} else {
				optionName = option.substring(optionPos, assignPos).trim();
				if ("".equals(optionName) || "+".equals(optionName) || "-".equals(optionName)) {
					log.error("LansaLor: missing option name in property '" + property + "'");
				}
				if (optionName.charAt(0) == '+' || optionName.charAt(0) == '-') {
					log.error("LansaLor: syntax error for '" + optionName.substring(1).trim() + "' in property '"
							+ property + "'");
				}

				// Read optionGroup enclosed in braces
				if ((assignPos < (option.length() - 1)) && (option.charAt(assignPos + 1) == '{')) {
					// Braces let a group hold commas. For "a.b={x,y},c.d" the value is "x,y", and
					// the next entry starts at "c.d".
					int closePos = option.indexOf('}', assignPos + 2);
					if ((closePos == -1) || ((closePos < (option.length() - 1)) && (option.charAt(closePos + 1) != ',')))
						log.error("LansaLor: syntax error for '" + optionName + "' in property '" + property + "'");
					optionValue = option.substring(assignPos + 2, closePos);
					// This points endPos at the comma after '}', so the loop's endPos + 1 resumes
					// past it.
					endPos = closePos + 1;
				} else {
					log.error("LansaLor: syntax error for '" + optionName + "' in property '" + property + "'");
				}
			}

			// Get tag and option name
			int dotPos = optionName.indexOf('.');
			if ((dotPos < 1) || (dotPos == (optionName.length()))) {
				log.error("LansaLor: syntax error for '" + optionName + "' in property '" + property + "'");
			}
			String tag = optionName.substring(0, dotPos);
			String tagOption = optionName.substring(dotPos + 1);

			// Get tag index
			int tagIndex = getFileTagIndex(tag.toUpperCase());
			// all, folder and items, with or without brackets and in any case, are tried only when
			// no real tag matches. A real tag with one of those names wins.
			if (tagIndex == -1) {
				if ("all".equalsIgnoreCase(tag) || "[all]".equalsIgnoreCase(tag))
					tagIndex = ALL_TAGS;
				else if ("folder".equalsIgnoreCase(tag) || "[folder]".equalsIgnoreCase(tag))
					tagIndex = FOLDER_OPTION;
				else if ("items".equalsIgnoreCase(tag) || "[items]".equalsIgnoreCase(tag))
					tagIndex = ITEMS_OPTION;
			}
			if (tagIndex == -1) {
				log.error("LansaLor: incorrect tag name '" + tag + "' in property '" + property + "'");
			}

			parseTagOption(tagIndex, tag, tagOption, optionValue, property, false);
		}
	}
}

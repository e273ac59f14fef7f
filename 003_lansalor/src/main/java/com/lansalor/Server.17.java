/*
 * Turns one audio file's raw "NAME=value" tag strings into a catalogued item, then files that item
 * under the server's albums, disc sets, groups or non-album lists. updateTags first walks
 * fileTags, rewriting entries through the tagUpdates rules and appending rule output, and only
 * then through tagValueRules. Known tag ids are copied onto the AudioItem, while album, disc,
 * group and artist values are collected in locals and in updateTagsContext. Format-derived tags
 * are added last. The directory-wide maps (dirAlbums, dirAlbumGroups, nonAlbumGroups,
 * dirItemGroups) are shared by every file processed, so results depend on the order files arrive
 * in.
 */
package com.lansalor;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {
	/**
	 * Numeric ids of the tags given special handling; the AUDIO* ids are checked against -1 before
	 * use, so -1 marks a tag that is not configured.
	 */
	private int DATE_TAG, ALBUMARTIST_TAG, ALBUM_ARTIST_TAG, TITLE_TAG, ALBUM_TAG, GROUP_TAG, TRACKNUMBER_TAG;
	private int DISCNUMBER_TAG, DISCSUBTITLE_TAG, AUDIOQUALITY_TAG, AUDIOFORMAT_TAG, AUDIODATA_TAG,
		AUDIOCHANNELS_TAG, AUDIODURATION_TAG;
	/**
	 * Id passed to cachedTagValue when building the zero-padded sort strings attached to quality
	 * and data tags.
	 */
	private int NO_TAG;

	/**
	 * Sentinel stored in the local albumArtist once two different album artist values are seen;
	 * while it is set, later values neither warn again nor add a tag.
	 */
	private IdentityString ALBUMARTIST_ERROR;
	/**
	 * Marker passed to cachedTagValue and compared by reference with getSortValue(), to tell
	 * whether a custom sort value still has to be attached.
	 */
	private IdentityString SORTVALUE_NONE;

	private Log log;
	/**
	 * Most branches in updateTags store a value on the item only when its id is below this count;
	 * higher ids only feed album and group building.
	 */
	private int numItemTags;
	/**
	 * Tag name to tag id; names missing here are skipped entirely in updateTags.
	 */
	private Map<String,Integer> fileTagMap;
	/**
	 * Alternative tag names mapped to canonical ones, applied only to tags seen before the value
	 * rules start.
	 */
	private Map<String,String> aliasTagMap;
	private ItemList allItems, allNonAlbumItems;
	/**
	 * Keyed by a complete raw tag string. Entries starting with '&' are conditions, '=' gives a
	 * replacement tag, '-' removes the tag, and '+' adds an extra tag.
	 */
	private Map<String,ArrayList<String>> tagUpdates;
	/**
	 * Optional log of tag rewrites; set to null after a write fails, which turns logging off from
	 * then on.
	 */
	private BufferedWriter tagWriter;
	/**
	 * Tag array of the last ungrouped non-album item, so items with equal tags can share one
	 * array.
	 */
	private Object [] cachedTags;
	/**
	 * Albums of the current directory, keyed by the full ALBUM value read from the file.
	 */
	private Map<IdentityString,CompleteAlbum> dirAlbums;
	private Map<CompleteAlbum,Map<IdentityString,Group>> dirAlbumGroups;
	private Map<IdentityString,Group> nonAlbumGroups;
	private Map<AudioItem,Group> dirItemGroups;
	/**
	 * Ungrouped non-album items whose pictureLength is zero.
	 */
	private ArrayList<CachedAudioItem> nonPictureItems;
	private Path tagChangesLog;
	private boolean dirIsPart;
	private TagValueRule [] tagValueRules;
	/**
	 * Next key given to a grouped non-album item; it increments once per such item.
	 */
	private int nextKey;
	private UpdateTagsContext updateTagsContext;

	/************************************************************************/

	private abstract class CachedItem {
		/**
		 * Fields common to cached entries: the path relative to the scanned root, plus the
		 * timestamp and size recorded for that file.
		 */
		protected String relativePath;
		protected long lastModified, fileLength;

		public CachedItem(String relPath) {
			relativePath = relPath;
		}

		public String getRelativePath() { return relativePath; }

		public abstract void setCacheLocation(int offset);
		public abstract boolean readData(long timeStamp) throws IOException;
		public abstract void writeData(DataOutputStream stream) throws IOException;

		public long getLastModified() { return lastModified; }
		public void setLastModified(long timeStamp) { lastModified = timeStamp; }
		public long getFileLength() { return fileLength; }
		public void setFileLength(long size) { fileLength = size; }
	}

	/**
	 * Copy of an AudioItem that also holds its Group. It is created in updateTags only when a
	 * GROUP value is present.
	 */
	private class GroupItem extends AudioItem {
		private Group group;

		public GroupItem(AudioItem item) {
			super(item);
		}

		@Override
		public Group getGroup() { return group; }

		public void setGroup(Group group) { this.group = group; }
	}

	private interface IdentityString {
		byte [] getBytes();
		int getKey();
		boolean equalsValue(IdentityString other);
		boolean compareEqual(byte [] bytes);
		int compareAlpha(IdentityString other);
		int compareNumeric(IdentityString other);
		int getCollation();
	}

	/**
	 * Cached entry for one audio file. The format fields feed the derived quality, data, channel
	 * and duration tags, and fileTags holds the raw tag strings that updateTags consumes.
	 */
	private class CachedAudioItem extends CachedItem implements AudioItemData {
		private int sampleRate, channels, bitsPerSample, bitRate;
		private MIMEType audioMimeType;
		private int pictureLength;
		private ArrayList<String> fileTags = new ArrayList<String>();
		private AudioItem audioItem;
		private boolean warning;

		/**
		 * Update tags for this audio item file.
		 */
		public void updateTags() {
			// Values that are first-wins per file. They are kept in locals until all tags and
			// rules have run, and only then used to choose the album, disc and group.
			String lastFileName = null;
			int discNumber = 0;
			IdentityString albumTitle = null, groupTitle = null;
			String albumTitleValue = null;
			IdentityString albumArtist = null;
			int albumArtistNum = 0;
			int tagNum;
			IdentityString discSubtitle = null;
			boolean updated = false;
			int ruleNum = 0;

			// Cleared per file so values from the previous file do not reach the tag value rules.
			updateTagsContext.reset();
			// Loop bound is re-read on each pass, because rules and '+' entries insert into
			// fileTags while it is being walked.
			for(tagNum = 0; ; ++tagNum) {
				// No more tags; apply tag value rules
				while(tagNum == fileTags.size() && ruleNum < tagValueRules.length) {
					if(!updated)
						updated = true;
					tagValueRules[ruleNum].updateTagValues(this, ruleNum);
					++ruleNum;
				}
				// No more tags and no more rules, finish up
				if(tagNum == fileTags.size())
					break;

				boolean remove = false;
				String tag = fileTags.get(tagNum);
				String oldTag;
				int oldTagPos;
				// An entry of the form "=-NAME", honoured only after the rules start, clears what
				// was captured for NAME so that a later entry can set it again. For example,
				// "=-ALBUM" resets both albumTitle and albumTitleValue.
				if(updated && tag.startsWith("=-")) {
					String tagArg = tag.substring(2);
					if("TRACKNUMBER".equals(tagArg))
						audioItem.setTrackNumber(0);
					else if("DISCNUMBER".equals(tagArg))
						discNumber = 0;
					else if("ALBUM".equals(tagArg)) {
						albumTitle = null;
						albumTitleValue = null;
					}
					else if("GROUP".equals(tagArg))
						groupTitle = null;
					else if("TITLE".equals(tagArg))
						audioItem.setIdentityTitle(null);
					else if("ALBUMARTIST".equals(tagArg)) {
						albumArtist = null;
						albumArtistNum = 0;
					}
					else if("DISCSUBTITLE".equals(tagArg))
						discSubtitle = null;
					else if("DATE".equals(tagArg)) {
						// Nothing to reset
					}
				}
				else {
					ArrayList<String> updateRule;
					// The loop scans groups of '&' conditions. A group matches when every listed
					// tag is in fileTags, and the first matching group wins. After a failed group,
					// its non-'&' entries are skipped. A rule whose first entry has no '&' always
					// matches, because remove stays true.
					if(!updated && (updateRule = tagUpdates.get(tag)) != null) {
						for(oldTagPos = 0; oldTagPos < updateRule.size(); ) {
							remove = true;
							// Check for a series of && values for old tag
							while(oldTagPos < updateRule.size() && updateRule.get(oldTagPos).charAt(0) == '&') {
								oldTag = updateRule.get(oldTagPos).substring(1);
								if(!fileTags.contains(oldTag))
									remove = false;
								++oldTagPos;
							}
							if(remove)
								break;
							// Skip additional rules
							while(oldTagPos < updateRule.size() && updateRule.get(oldTagPos).charAt(0) != '&')
								++oldTagPos;
						}
						if(remove) {
							// Check for replacement tag
							if(oldTagPos < updateRule.size()) {
								// After the matching group, '=' swaps in a replacement tag and '-'
								// sets tag to null so it is dropped. Any other prefix leaves the
								// tag unchanged.
								char ch = updateRule.get(oldTagPos).charAt(0);
								if(ch == '=' || ch == '-') {
									tag = ch == '='? updateRule.get(oldTagPos).substring(1): null;
									if(tagWriter != null) {
										try {
											// Reference comparison with a value set from
											// relativePath itself, so the "File:" header is
											// written at most once per call.
											if(relativePath != lastFileName) {
												tagWriter.write("File: ");
												tagWriter.write(relativePath);
												tagWriter.newLine();
												lastFileName = relativePath;
											}
											tagWriter.write(" removed: ");
											tagWriter.write(fileTags.get(tagNum));
											tagWriter.newLine();
											if(tag != null) {
												tagWriter.write(" added: ");
												tagWriter.write(tag);
												tagWriter.newLine();
											}
										}
										catch(IOException ex) {
											try { tagWriter.close(); }
											catch(IOException exc) { }
											tagWriter = null;
											checkStopping();
											log.errorEx("LansaLor: error 1 writing tag changes log file " +
												PathUtil.toString(tagChangesLog), ex);
										}
									}
									++oldTagPos;
								}
							}
							// Add any extra tags from the matched rule
							int pos = tagNum + 1;
							while(oldTagPos < updateRule.size() && updateRule.get(oldTagPos).charAt(0) == '+') {
								oldTag = updateRule.get(oldTagPos).substring(1);
								if(!fileTags.contains(oldTag)) {
									if(tagWriter != null) {
										try {
											if(relativePath != lastFileName) {
												tagWriter.write("File: ");
												tagWriter.write(relativePath);
												tagWriter.newLine();
												lastFileName = relativePath;
											}
											tagWriter.write(" added: ");
											tagWriter.write(oldTag);
											tagWriter.newLine();
										}
										catch(IOException ex) {
											try { tagWriter.close(); }
											catch(IOException exc) { }
											tagWriter = null;
											checkStopping();
											log.errorEx("LansaLor: error 2 writing tag changes log file " +
												PathUtil.toString(tagChangesLog), ex);
										}
									}
									fileTags.add(pos++, oldTag);
								}
								++oldTagPos;
							}
						}
					}
					// The tag was removed by a '-' entry.
					if(tag == null)
						continue;
				}
				
				// The tag name is the text before the first '='; the value is everything after it,
				// with surrounding spaces trimmed.
				oldTagPos = tag.indexOf('=');
				oldTag = tag.substring(0, oldTagPos);
				if(!updated) {
					String newTag = aliasTagMap.get(oldTag);
					if(newTag != null)
						oldTag = newTag;
				}
				Integer tagObj = fileTagMap.get(oldTag);
				// Names with no configured id are ignored.
				if(tagObj == null)
					continue;
				String tagValue = tag.substring(oldTagPos + 1).trim();
				// Empty values are ignored, so "ALBUM=" sets nothing.
				if(tagValue.length() == 0)
					continue;

				int tagId = tagObj.intValue();
				// Note TRACKNUMBER, DISCNUMBER and ALBUM tags are handled specially
				if(tagId == TRACKNUMBER_TAG) {
					// Parse track number field followed by optional total
					int trackNum;
					// Only the part before '/' is parsed, so "3/12" gives 3. Text that is not a
					// number gives 0, which is dropped without a warning.
					if((oldTagPos = tagValue.indexOf('/')) == -1)
						oldTagPos = tagValue.length();
					try {
						trackNum = Integer.parseInt(tagValue.substring(0, oldTagPos).trim());
					}
					catch(NumberFormatException ex) { trackNum = 0; }
					// Note: ignore invalid values
					if(trackNum < 0 || trackNum > 0xFFFF) {
						log.warning("Warning: invalid TRACKNUMBER tag value " + tagValue + " ignored for file " + relativePath);
						continue;
					}
					// The first non-zero number is kept; a repeat of the same number is accepted
					// quietly, and a different one is warned about and ignored.
					if(trackNum > 0) {
						int existNum = audioItem.getTrackNumber();
						if(existNum == 0) {
							audioItem.setTrackNumber(trackNum);
							if(tagId < numItemTags)
								audioItem.addTag(tagId, getIdentityValue(tagId, tagValue));
						}
						else if(existNum != trackNum) {
							log.warning("Warning: conflicting TRACKNUMBER tag value " +
								tagValue + " ignored for file " + relativePath);
							continue;
						}
					}
				}

				else if(tagId == DISCNUMBER_TAG) {
					// Parse disc number field followed by optional total number of disks
					int discNum;
					// Parsed the same way as the track number, but the valid range stops at
					// 0x7FFF.
					if((oldTagPos = tagValue.indexOf('/')) == -1)
						oldTagPos = tagValue.length();
					try {
						discNum = Integer.parseInt(tagValue.substring(0, oldTagPos).trim());
					}
					catch(NumberFormatException ex) { discNum = 0; }
					// Ignore invalid values
					if(discNum < 0 || discNum > 0x7FFF) {
						log.warning("Warning: invalid DISCNUMBER tag value " + tagValue + " ignored for file " + relativePath);
						continue;
					}
					if(discNum > 0) {
						if(discNumber == 0) {
							discNumber = discNum;
							if(tagId < numItemTags)
								audioItem.addTag(tagId, getIdentityValue(tagId, tagValue));
							updateTagsContext.setDiscNumber(discNumber);
						}
						else if(discNumber != discNum) {
							log.warning("Warning: conflicting DISCNUMBER tag value " +
								tagValue + " ignored for file " + relativePath);
							continue;
						}
					}
				}

				else if(tagId == ALBUM_TAG) {
					// Values are compared with != by reference. So two equal strings count as the
					// same value only when getIdentityValue returns one shared object for them.
					IdentityString tagMapValue = getIdentityValue(tagId, tagValue);
					if(albumTitle == null) {
						albumTitle = tagMapValue;
						if(tagId < numItemTags)
							audioItem.addTag(tagId, tagMapValue);
						// The raw text is kept because a disc marker found later is cut out of
						// this string by character offset.
						albumTitleValue = tagValue;
						updateTagsContext.setAlbumTitle(albumTitle);
					}
					else if(albumTitle != tagMapValue)
						log.warning("Warning: conflicting ALBUM tag value " + tagValue + " ignored for file " + relativePath);
				}

				else if(tagId == GROUP_TAG) {
					IdentityString tagMapValue = getIdentityValue(tagId, tagValue);
					if(groupTitle == null) {
						groupTitle = tagMapValue;
						if(tagId < numItemTags)
							audioItem.addTag(tagId, tagMapValue);
						updateTagsContext.setGroupTitle(groupTitle);
					}
					else if(groupTitle != tagMapValue)
						log.warning("Warning: conflicting GROUP tag value " + tagValue + " ignored for file " + relativePath);
				}

				else if(tagId == TITLE_TAG) {
					IdentityString tagMapValue = getIdentityValue(tagId, tagValue);
					IdentityString oldTitle = audioItem.getIdentityTitle();
					// Distinct titles are joined. For example, "Intro" followed by "Theme" gives
					// "Intro; Theme". Each value is also added as a separate tag.
					if(oldTitle == null)
						audioItem.setIdentityTitle(tagMapValue);
					else if(oldTitle != tagMapValue) {
						// Append additional values with "; " separator
						IdentityString newTitle = getIdentityValue(tagId, oldTitle.toString() + "; " + tagValue);
						audioItem.setIdentityTitle(newTitle);
					}
					if(tagId < numItemTags)
						audioItem.addTag(tagId, tagMapValue);
				}

				else if(tagId == ALBUMARTIST_TAG) {
					IdentityString tagMapValue = getIdentityValue(tagId, tagValue);
					// albumArtistNum records the source: 4 for ALBUMARTIST and 3 for ALBUM ARTIST.
					// An ALBUMARTIST value replaces one taken earlier from ALBUM ARTIST, rather
					// than conflicting with it.
					if(albumArtist == null || albumArtistNum == 3) {
						albumArtist = tagMapValue;
						albumArtistNum = 4;
						updateTagsContext.setAlbumArtist(albumArtist);
					}
					else if(albumArtist != tagMapValue && albumArtist != ALBUMARTIST_ERROR) {
						log.warning("Warning: conflicting ALBUMARTIST values ignored for file " + relativePath);
						log.warning(" first conflicting value: " + albumArtist);
						log.warning(" second conflicting value: " + tagValue);
						albumArtist = ALBUMARTIST_ERROR;
						if(tagId < numItemTags)
							audioItem.removeTag(tagId);
						updateTagsContext.setAlbumArtist(null);
					}
					if(tagId < numItemTags && albumArtist != ALBUMARTIST_ERROR)
						audioItem.addTag(tagId, tagMapValue);
				}

				else if(tagId == ALBUM_ARTIST_TAG) {
					// Skip this if overridden by ALBUMARTIST tag
					if(albumArtistNum != 4) {
						IdentityString tagMapValue = getIdentityValue(ALBUMARTIST_TAG, tagValue);
						if(albumArtist == null) {
							albumArtist = tagMapValue;
							albumArtistNum = 3;
							updateTagsContext.setAlbumArtist(albumArtist);
						}
						else if(albumArtist != tagMapValue && albumArtist != ALBUMARTIST_ERROR) {
							log.warning("Warning: conflicting ALBUM ARTIST values ignored for file " + relativePath);
							log.warning(" first conflicting value: " + albumArtist);
							log.warning(" second conflicting value: " + tagValue);
							albumArtist = ALBUMARTIST_ERROR;
							if(ALBUMARTIST_TAG < numItemTags)
								audioItem.removeTag(ALBUMARTIST_TAG);
							updateTagsContext.setAlbumArtist(null);
						}
						if(ALBUMARTIST_TAG < numItemTags && albumArtist != ALBUMARTIST_ERROR)
							audioItem.addTag(ALBUMARTIST_TAG, tagMapValue);
					}
				}

				else if(tagId == DISCSUBTITLE_TAG) {
					IdentityString tagMapValue = getIdentityValue(tagId, tagValue);
					if(discSubtitle == null) {
						discSubtitle = tagMapValue;
						if(tagId < numItemTags)
							audioItem.addTag(tagId, tagMapValue);
						updateTagsContext.setDiscSubtitle(discSubtitle);
					}
					else if(discSubtitle != tagMapValue)
						log.warning("Warning: conflicting DISCSUBTITLE tag value " + tagValue + " ignored for file " + relativePath);
				}

				else if(tagId == DATE_TAG) {
					String dateValue = tagValue;
					// Change spaces to hyphens in date fields of form yyyy MM dd or yyyy MM
					if((dateValue.length() == 10 && dateValue.charAt(4) == ' ' && dateValue.charAt(7) == ' ') ||
						(dateValue.length() == 7 && dateValue.charAt(4) == ' '))
						dateValue = dateValue.replace(' ', '-');
					IdentityString tagMapValue;
					// Tries full date, then year-month, then year, and keeps the first form that
					// parses. A longer value that only yields a shorter form is truncated with a
					// warning.
					String parseValue = getYearMonthDay(dateValue);
					if(parseValue != null)
						tagMapValue = getIdentityValue(tagId, parseValue);
					else if((parseValue = getYearMonth(dateValue)) != null) {
						if(tagValue.length() > 7)
							log.warning("Warning: truncating incorrect value for DATE tag " +
								tagValue + " in file " + relativePath);
						tagMapValue = getIdentityValue(tagId, parseValue);
					}
					else if((parseValue = getYear(dateValue)) != null) {
						if(tagValue.length() > 4)
							log.warning("Warning: truncating incorrect value for DATE tag " +
								tagValue + " in file " + relativePath);
						tagMapValue = getIdentityValue(tagId, parseValue);
					}
					else {
						log.warning("Warning: ignoring incorrect value for DATE tag " +
							tagValue + " in file " + relativePath);
						tagMapValue = null;
					}
					// Stored without the numItemTags check that the other branches apply.
					if(tagMapValue != null)
						audioItem.addTag(DATE_TAG, tagMapValue);
				}

				else if(tagId < numItemTags) {
					IdentityString tagMapValue = getIdentityValue(tagId, tagValue);
					audioItem.addTag(tagId, tagMapValue);
				}
			}

			// All tags processed, add implied tags
			if(audioItem.getIdentityTitle() == null) {
				String tagValue = relativePath;
				tagValue = tagValue.substring(tagValue.lastIndexOf('/') + 1);
				audioItem.setIdentityTitle(cachedTagValue(TITLE_TAG, tagValue));
			}

			if(AUDIOQUALITY_TAG != -1) {
				// Uses the stored bitRate when it is positive; otherwise it is computed. For 16
				// bits, 44100 Hz and 2 channels that gives 1411200.
				int bitRateKiloBits = bitRate > 0? bitRate: bitsPerSample * sampleRate * channels;
				String qualityValue;
				IdentityString tagMapValue;
				int sortValue;
	
				// Limits scale with channel count. In stereo, 1411200 equals 705600*2, so the
				// result is "CD". A 24-bit, 48000 Hz stereo file gives 2304000, which reaches
				// 1058400*2 = 2116800, so it is "HD".
				if(bitRateKiloBits >= 2116800 * channels ||
					(bitsPerSample >= 24 && bitRateKiloBits >= 1058400 * channels)) {
					qualityValue = "HD";
					sortValue = 4233600;
				}
				else if(bitRateKiloBits > 705600 * channels) {
					qualityValue = "CD+";
					sortValue = 2304000;
				}
				else if(bitRateKiloBits == 705600 * channels) {
					qualityValue = "CD";
					sortValue = 1411200;
				}
				else if(bitRateKiloBits >= 512000 * channels) {
					qualityValue = "CD-";
					sortValue = 1024000;
				}
				else {
					qualityValue = "LC";
					sortValue = 1;
				}
				tagMapValue = cachedTagValue(AUDIOQUALITY_TAG, qualityValue, 4, SORTVALUE_NONE);
				if(tagMapValue instanceof IdentityStringCustom) {
					IdentityStringCustom tagValueCustom = (IdentityStringCustom)tagMapValue;
					// The sort value is attached only once per cached tag value. It is padded to 8
					// digits, so 1411200 becomes "01411200", and text order then matches numeric
					// order.
					if(tagValueCustom.getSortValue() == SORTVALUE_NONE) {
						String tagValue = String.format("%08d", sortValue);
						tagValueCustom.setCustomValue(cachedTagValue(NO_TAG, tagValue));
					}
				}
				audioItem.addTag(AUDIOQUALITY_TAG, tagMapValue);
			}
	
			if(AUDIOFORMAT_TAG != -1) {
				String tagValue = audioMimeType.displayValue();
				IdentityString tagMapValue = getIdentityValue(AUDIOFORMAT_TAG, tagValue);
				audioItem.addTag(AUDIOFORMAT_TAG, tagMapValue);
			}
					
			if(AUDIODATA_TAG != -1) {
				// Use the bit rate if known, otherwise compute it from the sample format
				int bitRateKiloBits = bitRate > 0? bitRate: bitsPerSample * sampleRate * channels;
				String dataValue;
				IdentityString tagMapValue;
				int sortValue;
	
				// Files with no sample size, or below 512000 per channel, are placed in bands. For
				// example, a bitRate of 320000 is above 288000, so it gives "~320k".
				if(bitsPerSample == 0 || bitRateKiloBits < 512000 * channels) {
					if(bitRateKiloBits > 384000) {
						dataValue = "~400k";
						sortValue = 400000;
					}
					else if(bitRateKiloBits > 288000) {
						dataValue = "~320k";
						sortValue = 320000;
					}
					else if(bitRateKiloBits > 240000) {
						dataValue = "~256k";
						sortValue = 256000;
					}
					else if(bitRateKiloBits > 208000) {
						dataValue = "~224k";
						sortValue = 224000;
					}
					else if(bitRateKiloBits > 176000) {
						dataValue = "~192k";
						sortValue = 192000;
					}
					else if(bitRateKiloBits > 144000) {
						dataValue = "~160k";
						sortValue = 160000;
					}
					else if(bitRateKiloBits > 112000) {
						dataValue = "~128k";
						sortValue = 128000;
					}
					else {
						dataValue = "<128k";
						sortValue = 32000;
					}
				}
				else {
					// Otherwise the tag shows size and rate, such as "24/96000", and sorts by
					// their product, here 2304000.
					dataValue = String.format("%d/%d", bitsPerSample, sampleRate);
					sortValue = bitsPerSample * sampleRate;
				}
				tagMapValue = cachedTagValue(AUDIODATA_TAG, dataValue, 4, SORTVALUE_NONE);
				if(tagMapValue instanceof IdentityStringCustom) {
					IdentityStringCustom tagValueCustom = (IdentityStringCustom)tagMapValue;
					if(tagValueCustom.getSortValue() == SORTVALUE_NONE) {
						String tagValue = String.format("%08d", sortValue);
						tagValueCustom.setCustomValue(cachedTagValue(NO_TAG, tagValue));
					}
				}
				audioItem.addTag(AUDIODATA_TAG, tagMapValue);
			}
	
			if(AUDIOCHANNELS_TAG != -1) {
				// A six-channel layout is shown as "5.1"; any other count is shown as the plain
				// number.
				String tagValue = channels == 6? "5.1": Integer.toString(channels);
				IdentityString tagMapValue = getIdentityValue(AUDIOCHANNELS_TAG, tagValue);
				audioItem.addTag(AUDIOCHANNELS_TAG, tagMapValue);
			}

			if(AUDIODURATION_TAG != -1) {
				IdentityString tagMapValue = getIdentityValue(AUDIODURATION_TAG, getAudioDuration(durationMillis()));
				audioItem.addTag(AUDIODURATION_TAG, tagMapValue);
			}
			
			// Set group object for audio item if one-per-group mode
			if(groupTitle != null)
				setAudioItem(new GroupItem(audioItem));

			// Create and add existing album grouping appropriate for album
			if(albumTitle == null) {
				// A disc number above 1 means nothing without an album.
				if(discNumber > 1)
					log.warning("Warning: disc number " + discNumber +
						" ignored because no ALBUM tag in file " + relativePath);
				if(groupTitle != null) {
					// Create or get existing group item
					Group group = nonAlbumGroups.get(groupTitle);
					// A non-album group is created on the first file that names it, and is added
					// to both item lists only once.
					if(group == null) {
						group = new Group(groupTitle);
						nonAlbumGroups.put(groupTitle, group);
						allItems.add(group);
						allNonAlbumItems.add(group);
					}
					group.add(audioItem);
					((GroupItem)audioItem).setGroup(group);
					audioItem.setKey(nextKey++);
					if(pictureLength != 0)
						group.setPictureItem(audioItem);
				}
				else {
					allItems.add(audioItem);
					allNonAlbumItems.add(audioItem);
					// Items with equal tags reuse one array; otherwise this item's array becomes
					// the one compared against next.
					if(audioItem.tagsEquals(cachedTags))
						audioItem.setTags(cachedTags);
					else
						cachedTags = audioItem.getTags();
					setArtistTags(audioItem);
					if(pictureLength == 0)
						nonPictureItems.add(this);
				}
			}
			else {
				CompleteAlbum album = (CompleteAlbum)dirAlbums.get(albumTitle);
				// Create album if not already exists
				if(album == null) {
					// Parse album title to check for multiple disks in album
					int ret;
					int guessDisc, discOffset;

					// The result is packed. Its low 16 bits hold a signed guessed disc (-1 for
					// none), and its high 16 bits hold the offset where the disc marker starts.
					// For example, ret = (9 << 16) | 2 gives guessDisc 2 and discOffset 9, while a
					// low half of 0xFFFF sign-extends to -1.
					ret = parseAlbumTitle(albumTitle);
					guessDisc = (ret << 16) >> 16;
					discOffset = ret >>> 16;
					// A disc number found in the title overrides a different DISCNUMBER tag.
					if(guessDisc != -1) {
						if(discNumber != guessDisc) {
							if(discNumber != 0)
								log.warning("Warning: ignored conflicting DISCNUMBER value " +
									discNumber + " in file " + relativePath);
							discNumber = guessDisc;
						}
					}
					IdentityString diskAlbum = null;
					// The set title is the album text before the disc marker, trimmed. Without a
					// marker but with a disc number, the set keeps the whole title.
					if(discOffset != 0) {
						diskAlbum = getIdentityValue(ALBUM_TAG,
							albumTitleValue.substring(0, discOffset).trim());
					}
					else if(discNumber != 0)
						diskAlbum = albumTitle;
					if(diskAlbum != null) {
						CompleteAlbum topAlbum = new AlbumSet(diskAlbum);
						topAlbum.setPart(dirIsPart);
						CompleteAlbum addToAlbum;
						if(discNumber > 0) {
							AlbumDisc disc = new AlbumDisc(discSubtitle, discNumber);
							if(guessDisc > 0)
								((AlbumSet)topAlbum).setSingleDisc(guessDisc);
							if(discOffset != 0)
								disc.setDefaultTitle();
							((AlbumSet)topAlbum).addDisc(disc);
							addToAlbum = disc;
						}
						else
							addToAlbum = topAlbum;
						addToAlbum.addAudioItem(audioItem, albumArtist, (byte)albumArtistNum, pictureLength);
						album = topAlbum;
					}
					else {
						// This is the easy case of a single plain disc in album
						if(discSubtitle != null)
							log.warning("Warning: ignored DISCSUBTITLE value '" + discSubtitle +
								"' with no disc number in file " + relativePath);
						album = new CompleteAlbum(albumTitle);
						album.addAudioItem(audioItem, albumArtist, (byte)albumArtistNum, pictureLength);
					}
					// Keyed by the full ALBUM value, so later files with the same title find this
					// album even when it became a set with a shorter title.
					dirAlbums.put(albumTitle, album);
				}
				// Album already started, add tracks if new or combine as a set if disc number
				else if(discNumber == 0) {
					// Album with no disc so simple case of adding tracks to a single disc album
					if(discSubtitle != null)
						log.warning("Warning: ignored DISCSUBTITLE value '" + discSubtitle +
							"' with no disc number in file " + relativePath);

					// For an album set with a single disc, add to that disc
					if(album instanceof AlbumSet) {
						AlbumSet topAlbum = (AlbumSet)album;
						int singleDiscNum = topAlbum.getSingleDisc();
						if(singleDiscNum > 0)
							topAlbum.getDisc(singleDiscNum).addAudioItem(audioItem, albumArtist, (byte)albumArtistNum, pictureLength);
						else
							topAlbum.addAudioItem(audioItem, albumArtist, (byte)albumArtistNum, pictureLength);
					}
					else
						album.addAudioItem(audioItem, albumArtist, (byte)albumArtistNum, pictureLength);
				}
				else {
					// This is more than one disk album
					if(album instanceof AlbumSet) {
						AlbumSet topAlbum = (AlbumSet)album;
						// Multiple disks, be careful about one-disk-only cases
						int singleDiscNum = topAlbum.getSingleDisc();
						// Once the set records a single disc number, a file that names another
						// disc is moved onto it.
						if(singleDiscNum >= 0 && discNumber != singleDiscNum) {
							log.warning("Warning: ignored conflicting DISCNUMBER value " + discNumber + " in file " + relativePath);
							discNumber = singleDiscNum;
						}
						// Get or create disk object
						AlbumDisc disc = topAlbum.numDiscs() >= discNumber?
							topAlbum.getDisc(discNumber): null;
						// Create new disc if necessary and add tracks
						if(disc == null) {
							disc = new AlbumDisc(discSubtitle, discNumber);
							topAlbum.addDisc(disc);
						}
						// Disc previously exists, update subtitle if necessary
						else if(discSubtitle != null) {
							IdentityString discName = disc.getDiscTitle();
							if(discName == null)
								disc.setDiscTitle(discSubtitle);
							else if(discName != discSubtitle)
								log.warning("Warning: ignored conflicting DISCSUBTITLE value " + discSubtitle + " in file " + relativePath);
						}
						disc.addAudioItem(audioItem, albumArtist, (byte)albumArtistNum, pictureLength);
					}
					else {
						// This is a second disc in album so must convert album to be an AlbumSet
						AlbumSet topAlbum = new AlbumSet(albumTitle);
						topAlbum.setPart(dirIsPart);
						topAlbum.setAlbumArtist(album.getArtist());
						topAlbum.setArtistType(album.getArtistType());
						topAlbum.setPictureItem(album.getPictureItem());
						// Tell items that they belong to the new album set
						ArrayList<AudioItem> albumItems = album.getItems();
						for(int i = 0; i < albumItems.size(); ++i)
							albumItems.get(i).setAlbumPart(topAlbum);
						topAlbum.getItems().addAll(albumItems);
						AlbumDisc disc = new AlbumDisc(discSubtitle, discNumber);
						topAlbum.addDisc(disc);
						disc.addAudioItem(audioItem, albumArtist, (byte)albumArtistNum, pictureLength);
						// Replace old album object in dir album map for this directory
						dirAlbums.put(albumTitle, topAlbum);
						// Update item groupings so correct album objects referenced
						Map<IdentityString,Group> albumGroups = dirAlbumGroups.remove(album);
						if(albumGroups != null)
							dirAlbumGroups.put(topAlbum, albumGroups);
						album = topAlbum;
					}
				}
				// Assign to group if required
				if(groupTitle != null) {
					// Get or create the groups for this album
					Map<IdentityString,Group> albumGroups = dirAlbumGroups.get(album);
					if(albumGroups == null) {
						albumGroups = new HashMap<IdentityString,Group>();
						dirAlbumGroups.put(album, albumGroups);
					}
					// Create or update the group membership
					Group group = albumGroups.get(groupTitle);
					if(group == null) {
						group = new Group(groupTitle);
						albumGroups.put(groupTitle, group);
					}
					dirItemGroups.put(audioItem, group);
					if(pictureLength != 0)
						group.setPictureItem(audioItem);
				}
			}

			// Releases the raw tags. A second call would fail on fileTags.size(), so this runs
			// once per item.
			fileTags = null;
		}
	}
}

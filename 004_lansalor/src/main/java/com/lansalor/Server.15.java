/*
 * Turns the raw NAME=value tag strings of each cached audio file into a tagged AudioItem and files
 * it into albums, disc sets and groups. For each file, updateTags first runs configured tag
 * rewrites and name aliases, then the tag value rules. Next it maps names to server tag indices,
 * resolves conflicting values and adds derived quality, format, resolution and channel tags.
 * Album, group and item collections are fields shared by all processed items, so an item can join
 * an album or group that an earlier item created. For single-valued tags the first value a file
 * yields is kept.
 */
package com.lansalor;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;

public class Server implements Component, PropertyCallback {
	/**
	 * Server tag indices that fileTagMap values are compared against; AUDIOQUALITY_TAG,
	 * AUDIOFORMAT_TAG, AUDIODATA_TAG and AUDIOCHANNELS_TAG are tested against -1, which turns off
	 * that derived tag.
	 */
	private int DATE_TAG;
	private int ALBUMARTIST_TAG;
	private int ALBUM_ARTIST_TAG;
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
	/**
	 * Tag index used only for the hidden sort values attached to derived quality and resolution
	 * tags.
	 */
	private int NO_TAG;
	/**
	 * Marks a conflicting album artist; once set from ALBUMARTIST, later ALBUMARTIST values of the
	 * same file neither warn nor add the tag, but an ALBUMARTIST value still replaces an error
	 * raised among ALBUM ARTIST values.
	 */
	private IdentityString ALBUMARTIST_ERROR;
	/**
	 * Passed to cachedTagValue as the initial sort value and checked afterwards; while a value
	 * still carries it, its numeric sort key has not been filled in.
	 */
	private IdentityString SORTVALUE_NONE;
	private Log log;
	/**
	 * Only server tags with an index below this are stored on the item through the generic paths;
	 * DATE and the derived audio tags are added without this check.
	 */
	private int numItemTags;
	/**
	 * Maps a tag name to its server tag index; file tags whose name is absent are dropped.
	 */
	private Map<String, Integer> fileTagMap;
	/**
	 * Renames tag names, applied only while step is 0.
	 */
	private Map<String, String> aliasTagMap;
	private ArrayList<Item> allItems;
	private ArrayList<Item> allNonAlbumItems;
	/**
	 * Keyed by a complete NAME=value string; list entries are prefixed '&' (tag that must also be
	 * present), '=' (replacement), '-' (removal) or '+' (addition).
	 */
	private Map<String, ArrayList<String>> tagUpdates;
	/**
	 * When null, tag changes are not logged; a write error closes it and sets it to null, so later
	 * items log nothing.
	 */
	private BufferedWriter tagWriter;
	/**
	 * Tag array of the last plain non-album item whose tags differed from the one before;
	 * consecutive plain items with equal tags end up sharing one array.
	 */
	private Object[] cachedTags;
	/**
	 * Album per album-title identity; a CompleteAlbum entry can be swapped for an AlbumSet once a
	 * disc number appears.
	 */
	private Map<IdentityString, CompleteAlbum> dirAlbums;
	/**
	 * Groups per album, keyed by group title; re-keyed when an album is replaced by a set.
	 */
	private Map<CompleteAlbum, Map<IdentityString, Group>> dirAlbumGroups;
	private Map<IdentityString, Group> nonAlbumGroups;
	private Map<AudioItem, Group> dirItemGroups;
	/**
	 * Holds the CachedAudioItem wrappers of plain non-album items that carry no picture data.
	 */
	private ArrayList<CachedAudioItem> nonPictureItems;
	private File tagChangesLog;
	/**
	 * Copied into setPart of every AlbumSet created here.
	 */
	private boolean dirIsPart;
	private TagValueRule[] tagValueRules;
	
	/**
	 * Base for cached file entries; relativePath also feeds warnings and the fallback title.
	 */
	private abstract class CachedItem {
		protected String relativePath;
		protected long lastModified;
		protected long fileLength;

		public CachedItem(String relativePath) {
			this.relativePath = relativePath;
		}

		public String getRelativePath() {
			return relativePath;
		}

		public long getLastModified() {
			return lastModified;
		}

		public void setLastModified(long lastModified) {
			this.lastModified = lastModified;
		}

		public long getFileLength() {
			return fileLength;
		}

		public void setFileLength(long fileLength) {
			this.fileLength = fileLength;
		}
		
		public abstract void setCacheLocation(int location);
		public abstract boolean readData(long validLastModified) throws IOException;
		public abstract void writeData(DataOutputStream out)
				throws IOException;
	}

	/**
	 * Keeps stream properties and raw file tags of one audio file; updateTags turns them into the
	 * tags and placement of audioItem.
	 */
	private class CachedAudioItem extends CachedItem implements AudioItemData {
		private int sampleRate;
		private int channels;
		private int bitsPerSample;
		private int bitRate;
		private MIMEType audioMimeType;
		private int pictureLength;
		/**
		 * NAME=value strings; entries can be inserted during step 0, and the list is dropped at
		 * the end of updateTags.
		 */
		private ArrayList<String> fileTags = new ArrayList<String>();
		private AudioItem audioItem;
		private boolean warning;

		/**
		 * Runs once per item: it ends by releasing fileTags, so a second call would find no list.
		 */
		public void updateTags() {
			// Lets the "File:" header precede only the first logged change; reference comparison
			// is enough because relativePath does not change during the call.
			String lastWarningFile = null;
			int trackNumber = 0, discNumber = 0;
			IdentityString albumTitle = null, groupTitle = null, discSubtitle = null,
				albumArtist = null;
			// 0 when unset, 3 when taken from ALBUM ARTIST, 4 from ALBUMARTIST; passed on as a
			// byte to addAudioItem.
			int albumArtistSource = 0;
			IdentityString identityTitle;
			String albumTagValue = null;

			// step 0 applies tag updates and aliases, then tag value rules run
			int step = 0;
			int ruleIndex = 0;
			// Runs until every tag is examined and every rule has run; i advances only after a tag
			// is handled, so entries inserted after position i are processed in turn.
			for (int i = 0; (i != fileTags.size()) || 
					(ruleIndex < tagValueRules.length); ) {
				// if all standard tags are in then apply tag value rules
				if ((i == fileTags.size()) && 
					(ruleIndex < tagValueRules.length)) {
					if (step == 0) {
						step = 1;
					}
					// The condition is checked again after each rule, so if a rule lengthens
					// fileTags the new entries are processed before the next rule runs.
					tagValueRules[ruleIndex++].updateTagValues(this);
					continue;
				}
				String fileTag = fileTags.get(i);
				// at step 0 test for tag updates and fix up fileTag
				if (step == 0) {
					// Looked up by the whole string, name and value together, so only an exact tag
					// triggers an update.
					ArrayList<String> updateTags = tagUpdates.get(fileTag);
					if (updateTags != null) {
						// loop until all required tags in conditions tested true
						int serverTagIndex = 0;
						boolean matchedAll = false;
						// Example: for [&A, +B, &C, =D], if A is missing the scan skips +B and
						// tests &C; if C is present it stops at =D. A list starting with an action
						// matches at once; an empty list never matches.
						while (serverTagIndex < updateTags.size()) {
							matchedAll = true;
							while ((serverTagIndex < updateTags.size()) && 
								updateTags.get(serverTagIndex).charAt(0) == '&') {
								if (!fileTags.contains(updateTags.get(serverTagIndex).substring(1))) {
									matchedAll = false;
								}
								serverTagIndex++;
							}
							if (matchedAll) {
								break;
							}
							while ((serverTagIndex < updateTags.size()) && 
								updateTags.get(serverTagIndex).charAt(0) != '&') {
								serverTagIndex++;
							}
						}
						if (matchedAll) {
							// apply tag changes
							if ((serverTagIndex < updateTags.size()) &&
								((updateTags.get(serverTagIndex).charAt(0) == '=') ||
								(updateTags.get(serverTagIndex).charAt(0) == '-'))) {
								String newFileTag = null;
								if (updateTags.get(serverTagIndex).charAt(0) == '=') {
									newFileTag = updateTags.get(serverTagIndex).substring(1);
								} 
								if (tagWriter != null) {
									try {
										if (relativePath != lastWarningFile) {
											tagWriter.write("File: ");
											tagWriter.write(relativePath);
											tagWriter.newLine();
											lastWarningFile = relativePath;
										}
										tagWriter.write(" removed: ");
										tagWriter.write(fileTag);
										tagWriter.newLine();
										if (newFileTag != null) {
											tagWriter.write(" added: ");
											tagWriter.write(newFileTag);
											tagWriter.newLine();
										}
									} catch (IOException e) {
										try {
											tagWriter.close();
										} catch (IOException e1) {}
										tagWriter = null;
										log.errorEx("LansaLor: error 1 writing tag changes log file " + tagChangesLog, e);
									}
								}
								fileTag = newFileTag;
								serverTagIndex++;
							}
							// Additions go right after the current tag, in list order, so they are
							// examined next while still at step 0 and pass through updates and
							// aliases themselves.
							int fileTagIndex = i + 1;
							while ((serverTagIndex < updateTags.size()) && 
								updateTags.get(serverTagIndex).charAt(0) == '+') {
								String addTag = updateTags.get(serverTagIndex).substring(1);
								if (!fileTags.contains(addTag)) {
									// avoid adding tags already in the list
									if (tagWriter != null) {
										try {
											if (relativePath != lastWarningFile) {
												tagWriter.write("File: ");
												tagWriter.write(relativePath);
												tagWriter.newLine();
												lastWarningFile = relativePath;
											}
											tagWriter.write(" added: ");
											tagWriter.write(addTag);
											tagWriter.newLine();
										} catch (IOException e) {
											try {
												tagWriter.close();
											} catch (IOException e1) {}
											tagWriter = null;
											log.errorEx("LansaLor: error 2 writing tag changes log file " + tagChangesLog, e);
										}
									}
									fileTags.add(fileTagIndex++, addTag);
								}
								serverTagIndex++;
							}
						}
					}
				}

				// Null when an update removed the tag.
				if (fileTag != null) {
					// Each file tag is expected to hold '=' between name and value.
					int equalIndex = fileTag.indexOf('=');
					String tag = fileTag.substring(0, equalIndex);
					if (step == 0) {
						// alias name
						String replace = aliasTagMap.get(tag);
						if (replace != null) {
							tag = replace;
						}
					}
					Integer serverTagObject = fileTagMap.get(tag);
					if (serverTagObject != null) {
						// Whitespace-only values are ignored.
						String value = fileTag.substring(equalIndex + 1).trim();
						if (value.length() != 0) {
							int serverTag = serverTagObject.intValue();
							if (serverTag == TRACKNUMBER_TAG) {
								// "3/12" gives 3; an unparsable number becomes 0 and is ignored
								// without a warning.
								int slashIndex = value.indexOf('/');
								if (slashIndex == -1) {
									slashIndex = value.length();
								}
								try {
									trackNumber = (new Integer(value.substring(0, slashIndex).trim())).intValue();
								} catch (NumberFormatException e) {
									trackNumber = 0;
								}
								if ((trackNumber < 0) || (trackNumber > 65535)) {
									log.warning("Warning: invalid TRACKNUMBER tag value " + 
											value + " ignored for file " + relativePath);
								} else if (trackNumber > 0) {
									// The track number lives on the item: the first positive value
									// is kept, an equal repeat is silent and a different one is
									// warned.
									int currentTrack = audioItem.getTrackNumber();
									if (currentTrack == 0) {
										audioItem.setTrackNumber(trackNumber);
										if (serverTag < numItemTags) {
											audioItem.addTag(serverTag, getIdentityValue(serverTag, value));
										}
									} else if (currentTrack != trackNumber) {
										log.warning("Warning: conflicting TRACKNUMBER tag value " + 
												value + " ignored for file " + relativePath);
									}
								}
							} else if (serverTag == DISCNUMBER_TAG) {
								int slashIndex = value.indexOf('/');
								if (slashIndex == -1) {
									slashIndex = value.length();
								}
								int newDiscNumber = 0;
								try {
									newDiscNumber = (new Integer(value.substring(0, slashIndex).trim())).intValue();
								} catch (NumberFormatException e) {
									newDiscNumber = 0;
								}
								// Disc numbers are kept in the local discNumber, limited to
								// 0..32767.
								if ((newDiscNumber < 0) || (newDiscNumber > 32767)) {
									log.warning("Warning: invalid DISCNUMBER tag value " + 
											value + " ignored for file " + relativePath);
								} else if (newDiscNumber > 0) {
									if (discNumber == 0) {
										discNumber = newDiscNumber;
										if (serverTag < numItemTags) {
											audioItem.addTag(serverTag, getIdentityValue(serverTag, value));
										}
									} else if (discNumber != newDiscNumber) {
										log.warning("Warning: conflicting DISCNUMBER tag value " + 
												value + " ignored for file " + relativePath);									
									}
								}
							} else if (serverTag == ALBUM_TAG) {
								// Identity values are compared by reference, so two values count
								// as equal only when getIdentityValue returns the same instance
								// for them.
								IdentityString albumTag = getIdentityValue(serverTag, value);
								if (albumTitle == null) {
									albumTitle = albumTag;
									if (serverTag < numItemTags) {
										audioItem.addTag(serverTag, albumTag);
									}
									albumTagValue = value;
								} else if (albumTitle != albumTag) {
									log.warning("Warning: conflicting ALBUM tag value " + 
											value + " ignored for file " + relativePath);
								}
							} else if (serverTag == GROUP_TAG) {
								IdentityString groupTag = getIdentityValue(serverTag, value);
								if (groupTitle == null) {
									groupTitle = groupTag;
									if (serverTag < numItemTags) {
										audioItem.addTag(serverTag, groupTag);
									}
								} else if (groupTitle != groupTag) {
									log.warning("Warning: conflicting GROUP tag value " + 
											value + " ignored for file " + relativePath);
								}
							} else if (serverTag == TITLE_TAG) {
								// Several titles are joined: "Intro" then "Part 1" gives "Intro;
								// Part 1", while each single value is still added as its own tag.
								IdentityString identityTag = getIdentityValue(serverTag, value);
								identityTitle = audioItem.getIdentityTitle();
								if (identityTitle == null) {
									audioItem.setIdentityTitle(identityTag);
								} else if (identityTitle != identityTag) {
									// when more than one title tag auto-append the titles
									IdentityString combinedTitle = getIdentityValue(serverTag, identityTitle.toString() + "; " + value);
									audioItem.setIdentityTitle(combinedTitle);
								}
								if (serverTag < numItemTags) {
									audioItem.addTag(serverTag, identityTag);
								}
							} else if (serverTag == ALBUMARTIST_TAG) {
								IdentityString identityTag = getIdentityValue(serverTag, value);
								// ALBUMARTIST takes over a value from ALBUM ARTIST (source 3)
								// without a warning; only a clash between two ALBUMARTIST values
								// is an error.
								if ((albumArtist != null) && (albumArtistSource != 3)) {
									if ((albumArtist != identityTag) && (albumArtist != ALBUMARTIST_ERROR)) {
										log.warning("Warning: conflicting ALBUMARTIST values ignored for file " + 
												relativePath);
										log.warning(" first conflicting value: " + albumArtist);
										log.warning(" second conflicting value: " + value);
										albumArtist = ALBUMARTIST_ERROR;
										if (serverTag < numItemTags) {
											audioItem.removeTag(serverTag);
										}
									}
								} else {
									albumArtist = identityTag;
									albumArtistSource = 4;
								}
								if ((serverTag < numItemTags) && (albumArtist != ALBUMARTIST_ERROR)) {
									audioItem.addTag(serverTag, identityTag);
								}
							} else if (serverTag == ALBUM_ARTIST_TAG) {
								// ALBUM ARTIST counts only until an ALBUMARTIST has been seen, and
								// stores under ALBUMARTIST_TAG so both names feed one tag.
								if (albumArtistSource != 4) {
									IdentityString identityTag = getIdentityValue(ALBUMARTIST_TAG, value);
									if (albumArtist == null) {
										albumArtist = identityTag;
										albumArtistSource = 3;
									} else if ((albumArtist != identityTag) && (albumArtist != ALBUMARTIST_ERROR)) {
										log.warning("Warning: conflicting ALBUM ARTIST values ignored for file " + 
												relativePath);
										log.warning(" first conflicting value: " + albumArtist);
										log.warning(" second conflicting value: " + value);
										albumArtist = ALBUMARTIST_ERROR;
										if (ALBUMARTIST_TAG < numItemTags) {
											audioItem.removeTag(ALBUMARTIST_TAG);
										}
									}
									if ((ALBUMARTIST_TAG < numItemTags) && (albumArtist != ALBUMARTIST_ERROR)) {
										audioItem.addTag(ALBUMARTIST_TAG, identityTag);
									}
								}
							} else if (serverTag == DISCSUBTITLE_TAG) {
								IdentityString identityTag = getIdentityValue(serverTag, value);
								if (discSubtitle == null) {
									discSubtitle = identityTag;
									if (serverTag < numItemTags) {
										audioItem.addTag(serverTag, identityTag);
									}
								} else if (discSubtitle != identityTag) {
									log.warning("Warning: conflicting DISCSUBTITLE tag value " + 
											value + " ignored for file " + relativePath);
								}
							} else if (serverTag == DATE_TAG) {
								// "2001 02 03" becomes "2001-02-03" before parsing.
								String dateYMD = value;
								if ((dateYMD.length() == 10) && (dateYMD.charAt(4) == ' ') &&
									(dateYMD.charAt(7) == ' ')) {
									dateYMD = dateYMD.replace(' ', '-');
								}
								String newDateYMD = getYearMonthDay(dateYMD);
								IdentityString identityName;
								if (newDateYMD != null) {
									identityName = getIdentityValue(serverTag, newDateYMD);
								} else {
									// When no full date parses, the year alone is tried; a value
									// longer than four characters is then reported as truncated.
									String newDateYear = getYear(dateYMD);
									if (newDateYear != null) {
										if (value.length() > 4) {
											log.warning("Warning: truncating incorrect value for DATE tag " +
													value + " in file " + relativePath);
										}
										identityName = getIdentityValue(serverTag, newDateYear);
									} else {
										log.warning("Warning: ignoring incorrect value for DATE tag " +
												value + " in file " + relativePath);
										identityName = null;
									}
								}
								if (identityName != null) {
									audioItem.addTag(serverTag, identityName);
								}
							} else {
								if (serverTag < numItemTags) {
									IdentityString identityName = getIdentityValue(serverTag, value);
									audioItem.addTag(serverTag, identityName);
								}
							}
						}
					}
				}
				i++;
			}

			// finished
			if (audioItem.getIdentityTitle() == null) {
				// Falls back to the file name: "a/b/song.flac" gives "song.flac"; with no slash,
				// lastIndexOf gives -1 and the whole path is used.
				int slash = relativePath.lastIndexOf('/');
				audioItem.setIdentityTitle(cachedTagValue(TITLE_TAG, 
						relativePath.substring(slash + 1)));
			}

			// audio quality tag
			if (AUDIOQUALITY_TAG != -1) {
				String quality;
				int order;
				// Bits per sample times sample rate: 16×44100 = 705600 is CD, 24×44100 = 1058400
				// is CD+, 24×96000 = 2304000 is HD and 16×22050 = 352800 is CD-; zero bits per
				// sample gives LC.
				if (bitsPerSample != 0) {
					int bitsPerSecond = bitsPerSample * sampleRate;
					if (bitsPerSecond >= 2116800) {
						quality = "HD";
						order = 2116800;
					} else if (bitsPerSecond > 705600) {
						quality = "CD+";
						order = 1152000;
					} else if (bitsPerSecond == 705600) {
						quality = "CD";
						order = 705600;
					} else {
						quality = "CD-";
						order = 512000;
					}
				} else {
					quality = "LC";
					order = 1;
				}

				IdentityString identityName = cachedTagValue(AUDIOQUALITY_TAG, 
						quality, 4, SORTVALUE_NONE);
				// The sort key is order padded to eight digits, e.g. 705600 becomes "00705600", so
				// text comparison follows numeric order; it is filled only while the value still
				// has SORTVALUE_NONE.
				if (identityName instanceof IdentityStringCustom) {
					IdentityStringCustom qualityTag = (IdentityStringCustom)identityName;
					if (qualityTag.getSortValue() == SORTVALUE_NONE) {
						String compareValue = String.format("%08d", order);
						qualityTag.setCustomValue(cachedTagValue(NO_TAG, compareValue));
					}
				}
				audioItem.addTag(AUDIOQUALITY_TAG, identityName);
			}

			// audio format tag
			if (AUDIOFORMAT_TAG != -1) {
				String mimeTypeTag = audioMimeType.displayValue();
				IdentityString identityName = getIdentityValue(AUDIOFORMAT_TAG, mimeTypeTag);
				audioItem.addTag(AUDIOFORMAT_TAG, identityName);
			}

			// audio data tag
			if (AUDIODATA_TAG != -1) {
				String resolution;
				int order;
				// With sample size known, 24 bits at 96000 gives "24/96000" with order 2304000;
				// otherwise bit rate thresholds sit halfway between neighbouring nominal rates, so
				// 250000 maps to "~256k".
				if (bitsPerSample != 0) {
					resolution = String.format("%d/%d", bitsPerSample, sampleRate);
					order = bitsPerSample * sampleRate;
				} else if (bitRate > 288000) {
					resolution = "~320k";
					order = 320000;
				} else if (bitRate > 240000) {
					resolution = "~256k";
					order = 256000;
				} else if (bitRate > 208000) {
					resolution = "~224k";
					order = 224000;
				} else if (bitRate > 176000) {
					resolution = "~192k";
					order = 192000;
				} else if (bitRate > 144000) {
					resolution = "~160k";
					order = 160000;
				} else if (bitRate > 112000) {
					resolution = "~128k";
					order = 128000;
				} else {
					resolution = "<128k";
					order = 32000;
				}

				IdentityString identityName = cachedTagValue(AUDIODATA_TAG, 
						resolution, 4, SORTVALUE_NONE);
				if (identityName instanceof IdentityStringCustom) {
					IdentityStringCustom audioDataTag = (IdentityStringCustom)identityName;
					if (audioDataTag.getSortValue() == SORTVALUE_NONE) {
						String compareValue = String.format("%08d", order);
						audioDataTag.setCustomValue(cachedTagValue(NO_TAG, compareValue));
					}
				}
				audioItem.addTag(AUDIODATA_TAG, identityName);
			}

			// audio channels tag
			if (AUDIOCHANNELS_TAG != -1) {
				String channelsTag;
				// Six channels are shown as "5.1"; other counts appear as the plain number.
				if (channels == 6) {
					channelsTag = "5.1";
				} else {
					channelsTag = Integer.toString(channels);
				}
				IdentityString identityName = getIdentityValue(AUDIOCHANNELS_TAG, channelsTag);
				audioItem.addTag(AUDIOCHANNELS_TAG, identityName);
			}

			// create items
			IdentityString compareIdentity;
			// The casts of audioItem to GroupItem further down rely on this call having installed
			// the wrapper.
			if (groupTitle != null) {
				setAudioItem(new GroupItem(audioItem));
			}
			if (albumTitle != null) {
				CompleteAlbum parent = dirAlbums.get(albumTitle);
				if (parent == null) {
					int parseResult = parseAlbumTitle(albumTitle);
					// parseAlbumTitle packs two values: the low 16 bits, sign-extended, are a disc
					// number (-1 for none) and the high 16 bits a title length; 0x000A0002 gives
					// disc 2 and length 10, 0x0000FFFF gives -1 and 0.
					int albumDiscNumber = ((parseResult << 16) >> 16);
					int albumTitleLength = (parseResult >>> 16);
					// A disc number taken from the album title beats the DISCNUMBER tag, warning
					// only when the tag had a different non-zero value.
					if ((albumDiscNumber != -1) && (discNumber != albumDiscNumber)) {
						if (discNumber != 0) {
							log.warning("Warning: ignored conflicting DISCNUMBER value " +
									discNumber + " in file " + relativePath);
						}
						discNumber = albumDiscNumber;
					}
					// The set is named by the trimmed prefix of the raw album value of that
					// length; with no prefix but a disc number the full title is used; otherwise a
					// plain album is made.
					if (albumTitleLength != 0) {
						compareIdentity = getIdentityValue(ALBUM_TAG, albumTagValue.substring(0, albumTitleLength).trim());
					} else if (discNumber != 0) {
						compareIdentity = albumTitle;
					} else {
						compareIdentity = null;
					}
					if (compareIdentity != null) {
						AlbumSet newSet = new AlbumSet(compareIdentity);
						newSet.setPart(dirIsPart);
						CompleteAlbum newAlbum;
						if (discNumber > 0) {
							AlbumDisc newDisc = new AlbumDisc(discSubtitle, discNumber);
							// Recording the title's disc number lets later items without a disc
							// number join that disc.
							if (albumDiscNumber > 0) {
								newSet.setSingleDisc(albumDiscNumber);
							}
							if (albumTitleLength != 0) {
								newDisc.setDefaultTitle();
							}
							newSet.addDisc(newDisc);
							newAlbum = newDisc;
						} else {
							newAlbum = newSet;
						}
						newAlbum.addAudioItem(audioItem, albumArtist, 
								(byte)albumArtistSource, pictureLength);
						parent = newSet;
					} else {
						if (discSubtitle != null) {
							log.warning("Warning: ignored DISCSUBTITLE value '" + 
									discSubtitle + "' with no disc number in file " + relativePath);
						}
						parent = new CompleteAlbum(albumTitle);
						parent.addAudioItem(audioItem, albumArtist, 
								(byte)albumArtistSource, pictureLength);
					}
					// Keyed by the full album title, even when the set itself is named by the
					// shorter prefix.
					dirAlbums.put(albumTitle, parent);
				} else {
					// existing album
					if (discNumber == 0) {
						if (discSubtitle != null) {
							log.warning("Warning: ignored DISCSUBTITLE value '" + 
									discSubtitle + "' with no disc number in file " + relativePath);
						}
						
						if (parent instanceof AlbumSet) {
							AlbumSet parentSet = (AlbumSet)parent;
							int singleDisc = parentSet.getSingleDisc();
							if (singleDisc > 0) {
								// disc already identified for this set
								AlbumDisc disc = parentSet.getDisc(singleDisc);
								disc.addAudioItem(audioItem, albumArtist, 
										(byte)albumArtistSource, pictureLength);
							} else {
								parent.addAudioItem(audioItem, albumArtist, 
										(byte)albumArtistSource, pictureLength);
							}
						} else {
							parent.addAudioItem(audioItem, albumArtist, 
									(byte)albumArtistSource, pictureLength);
						}
					} else if (parent instanceof AlbumSet) {
						// multiple disc
						AlbumSet parentSet = (AlbumSet)parent;
						int singleDisc = parentSet.getSingleDisc();
						if (singleDisc > 0) {
							// a set with a single disc number keeps all items on that disc
							if (discNumber != singleDisc) {
								log.warning("Warning: ignored conflicting DISCNUMBER value " +
										discNumber + " in file " + relativePath);
								discNumber = singleDisc;
							}
						}
						AlbumDisc disc = null;
						// getDisc is only asked when enough discs exist and may still return null;
						// then a new disc is created and added.
						if (parentSet.numDiscs() >= discNumber) {
							disc = parentSet.getDisc(discNumber);
						}
						if (disc == null) {
							disc = new AlbumDisc(discSubtitle, discNumber);
							parentSet.addDisc(disc);
						} else if (discSubtitle != null) {
							IdentityString currentTitle = disc.getDiscTitle();
							if (currentTitle == null) {
								disc.setDiscTitle(discSubtitle);
							} else if (currentTitle != discSubtitle) {
								log.warning("Warning: ignored conflicting DISCSUBTITLE value " + 
										discSubtitle + " in file " + relativePath);
							}
						}
						disc.addAudioItem(audioItem, albumArtist,  
								(byte)albumArtistSource, pictureLength);
					} else {
						// replace the single album with a multiple disc set
						AlbumSet replaceAlbum = new AlbumSet(albumTitle);
						replaceAlbum.setPart(dirIsPart);
						replaceAlbum.setAlbumArtist(parent.getAlbumArtist());
						replaceAlbum.setArtistType(parent.getArtistType());
						replaceAlbum.setPictureItem(parent.getPictureItem());
						
						ArrayList<AudioItem> items = parent.getItems();
						for (int i = 0; i < items.size(); i++) {
							items.get(i).setAlbumPart(replaceAlbum);
						}
						
						replaceAlbum.getItems().addAll(items);
						
						AlbumDisc newDisc = new AlbumDisc(discSubtitle, discNumber);
						replaceAlbum.addDisc(newDisc);
						newDisc.addAudioItem(audioItem, albumArtist, 
								(byte)albumArtistSource, pictureLength);
						
						dirAlbums.put(albumTitle, replaceAlbum);
						
						// Moving the group map to the new key keeps groups built under the
						// replaced album reachable.
						Map<IdentityString, Group> replaceMap = dirAlbumGroups.remove(parent);
						if (replaceMap != null) {
							dirAlbumGroups.put(replaceAlbum, replaceMap);
						}
						parent = replaceAlbum;
					}
				}
				if (groupTitle != null) {
					Map<IdentityString, Group> parentMap = dirAlbumGroups.get(parent);
					if (parentMap == null) {
						parentMap = new HashMap<IdentityString, Group>();
						dirAlbumGroups.put(parent, parentMap);
					}
					Group group = parentMap.get(groupTitle);
					if (group == null) {
						group = new Group(groupTitle);
						parentMap.put(groupTitle, group);
					}
					((GroupItem)audioItem).setGroup(group);
					dirItemGroups.put(audioItem, group);
					// Items carrying picture data are set as the group's picture item.
					if (pictureLength != 0) {
						group.setPictureItem(audioItem);
					}
				}
			} else {
				// Disc 1 without an album is dropped silently; higher numbers are warned about.
				if (discNumber > 1) {
					log.warning("Warning: disc number " + discNumber + " ignored because no " +
							"ALBUM tag in file " + relativePath);
				}
				if (groupTitle != null) {
					// A non-album group is added to both item lists once, when created; its
					// members go into the group instead.
					Group parent = nonAlbumGroups.get(groupTitle);
					if (parent == null) {
						parent = new Group(groupTitle);
						nonAlbumGroups.put(groupTitle, parent);
						allItems.add(parent);
						allNonAlbumItems.add(parent);
					}
					((GroupItem)audioItem).setGroup(parent);
					parent.add(audioItem);
					if (pictureLength != 0) {
						parent.setPictureItem(audioItem);
					}
				} else {
					allItems.add(audioItem);
					allNonAlbumItems.add(audioItem);
					// Consecutive plain items with equal tags share one tag array.
					if (audioItem.tagsEquals(cachedTags)) {
						audioItem.setTags(cachedTags);
					} else {
						cachedTags = audioItem.getTags();
					}
					setArtistTags(audioItem);
					if (pictureLength == 0) {
						nonPictureItems.add(this);
					}
				}
			}
			// Releasing the raw tags means this method must not run again for the item.
			fileTags = null;
		}
	}

	/**
	 * AudioItem copy that carries the Group it belongs to; the group is set once the album or
	 * group has been resolved in updateTags.
	 */
	private class GroupItem extends AudioItem {
		private Group group;
		
		public GroupItem(AudioItem audioItem) {
			super(audioItem);
		}

		public Group getGroup() {
			return group;
		}
		
		public void setGroup(Group group) {
			this.group = group;
		}
	}

	/**
	 * Values of this type are compared by reference throughout updateTags rather than through
	 * equalsValue.
	 */
	private interface IdentityString {
		byte[] getBytes();

		boolean equalsValue(IdentityString other);

		boolean compareEqual(byte[] bytes);

		int compareAlpha(IdentityString other);

		int compareNumeric(IdentityString other);

		int getCollation();
	}
}

package com.lansalor;
import com.lansalor.reader.AudioItemData;
import java.io.BufferedWriter;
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
	private int DATE_TAG;
	private int ALBUMARTIST_TAG;
	private int ALBUM_ARTIST_TAG;
	private int TITLE_TAG;
	private int ALBUM_TAG;
	private int GROUP_TAG;
	private int TRACKNUMBER_TAG;
	private int DISCNUMBER_TAG;
	private int DISCSUBTITLE_TAG;
	private int AUDIOCHANNELS_TAG;
	private int AUDIODATA_TAG;
	private int AUDIODURATION_TAG;
	private int AUDIOFORMAT_TAG;
	private int AUDIOQUALITY_TAG;
	private int NO_TAG;
	private IdentityString ALBUMARTIST_ERROR;
	private IdentityString SORTVALUE_NONE;
	private Log log;
	private int numItemTags;
	private int numFileTags;
	private Map<String, Integer> fileTagMap;
	private Map<String, String> aliasTagMap;
	private Map<String, String> minusAliasTagMap;
	private boolean[] minusAliasTags;
	private boolean isMinusAliasTags;
	private ItemList allItems;
	private ItemList allNonAlbumItems;
	private Map<String, ArrayList<String>> tagUpdates;
	private BufferedWriter tagWriter;
	private Object[] cachedTags;
	private Map<IdentityString, CompleteAlbum> dirAlbums;
	private Map<CompleteAlbum, Map<IdentityString, Group>> dirAlbumGroups;
	private Map<IdentityString, Group> dirNonAlbumGroups;
	private Map<AudioItem, Group> dirItemGroups;
	private ArrayList<CachedAudioItem> dirAudioItems;
	private Path tagChangesLog;
	private boolean dirIsPart;
	private boolean[] especialTag;
	private TagValueRule[] tagValueRules;
	private int nextKey;
	private UpdateTagsContext updateTagsContext;

	private abstract class CachedFileItem extends CachedItem {
	
		protected CachedFileItem(String pathName) {
			super(pathName);
		}
	
		public abstract String getItemPath();
		
		public abstract String getItemAbsolutePath();
		
		public abstract boolean isAdded();
		
		public abstract void setAdded(boolean added);
	
	}

	private class GroupItem extends AudioItem {
		private Group group;
		
		protected GroupItem(AudioItem tracks) {
			super(tracks);
		}
	
		/**
		 * Grouped items are keyed under their group, e.g. "groupKey-itemKey".
		 */
		@Override
		public String getKeyString() {
			if(group != null)
			  return group.getKeyString() + "-" + super.getKeyString();
			else
				return super.getKeyString();
		}
		
		@Override
		public Group getGroup() {
			return group;
		}
		
		public void setGroup(Group grp) {
			group = grp;
		}
	}

	private interface ArtItem {
		public PictureInfo getAlbumArtInfo();
	}

	/**
	 * updateTags compares these values with == and !=. Equal text must yield the same instance
	 * from getIdentityValue and cachedTagValue, or every repeat would be logged as a conflict.
	 */
	private interface IdentityString {
		public byte[] getBytes();

		public int getKey();

		public boolean equalsValue(IdentityString is);

		public boolean compareEqual(byte[] value2);

		public int compareNumeric(IdentityString is);

		public int getCollation();

		public IdentityString getIndexValue();

		public IdentityString getDisplayValue();

		public IdentityString getSortValue();

		public IdentityString getValueCustom(int field);
	}

	private class CachedAudioItem extends CachedFileItem implements AudioItemData, ArtItem {
	  private int sampleRate;
	  private int channels;
	  private int bitsPerSample;
	  private int bitRate;
	  private MIMEType audioMimeType;
	  private int pictureLength;
	  private ArrayList<String> fileTags = new ArrayList<>();
	  private AudioItem audioItem;
	  private boolean warning;
	
	  public void updateTags() {
	  	String tagChangesFilePath = null;
	  	int discNumber = 0;
	  	IdentityString albumTitle = null;
	  	String albumTitleStr = null;
	  	IdentityString groupTitle = null;
	  	IdentityString albumArtist = null;
	  	int albumArtistType = 0;
	  	IdentityString discSubtitle = null;
	  	String discSubtitleStr = null;
	  	int defaultTagState = 0;
	  	int defaultTagIndex = 0; 

	  	// The context is shared by all items and holds album, disc and artist state, so it is
	  	// cleared before each file.
	  	updateTagsContext.reset();
	  	
			boolean[] minusAliasTagFlags = isMinusAliasTags? new boolean[numFileTags]: null;
	
	    for(int i = 0; i < fileTags.size(); i++) {
	    	String tag = fileTags.get(i);
	    	// Trailing spaces and control characters are trimmed, so tagUpdates lookups and the
	    	// '=' split see the same text as the config.
	    	if(tag.charAt(tag.length() - 1) <= ' ')
	    		fileTags.set(i, trimEnd(tag));
	    }
	
	    // Add special tags.
	    if(AUDIOQUALITY_TAG != -1) {
	    	// With no reported bit rate, the PCM rate is used, e.g. 16 * 44100 * 2 = 1,411,200 for
	    	// CD stereo.
	    	int bitRate = this.bitRate > 0? this.bitRate: bitsPerSample * sampleRate * channels;
	      String audioQuality;
	      int qualityCode;
	      if(audioMimeType == MIMEType.DFF || audioMimeType == MIMEType.DSF) {
	      	// Multiples of 44.1 kHz, e.g. 2822400 / 44100 gives "DSD64" and a code of 5,644,800.
	      	audioQuality = String.format("DSD%d", sampleRate / 44100);
	      	qualityCode = sampleRate * 2;
	      }
	      else {
	      	// Thresholds scale with the channel count. For stereo 24/96 the rate is 24 * 96000 * 2
	      	// = 4,608,000, which reaches 48 * 44100 * 2 = 4,233,600 and gives HD. For 24/48 the
	      	// rate is 2,304,000, which passes only the 24-bit test (2,116,800) and also gives HD.
	      	if(bitRate >= 192 * 44100 * channels) {
	      		audioQuality = "DXD";
	      		qualityCode = 192 * 44100;
	      	}
	      	else if(bitRate >= 96 * 44100 * channels) {
	      		audioQuality = "HD+";
	          qualityCode = 96 * 44100;
	      	}
	      	else if(bitRate >= 48 * 44100 * channels || bitsPerSample >= 24 && bitRate >= 24 * 44100 * channels) {
	      		audioQuality = "HD";
	          qualityCode = 48 * 44100;
	      	}
	      	else if(bitRate > 16 * 44100 * channels) {
	      		audioQuality = "CD+";
	          qualityCode = 1152 * 1000;
	        }
	        else if(bitRate == 16 * 44100 * channels) {
	        	audioQuality = "CD";
	          qualityCode = 16 * 44100;
	        }
	        else if(bitRate >= 512 * 1000 * channels) {
	        	audioQuality = "CD-";
	        	qualityCode = 512 * 1000;
	        }
	        else {
	        	audioQuality = "LC";
	          qualityCode = 1;
	        }
	      }
	      // Set the custom sort value if not already set.
	      IdentityString code = cachedTagValue(AUDIOQUALITY_TAG, audioQuality, 4, SORTVALUE_NONE);
	      // The sort value is set only by the first item that sees this quality. It is zero-padded
	      // to 8 digits, e.g. 1411200 becomes "01411200", so text order matches numeric order.
	      if(code instanceof IdentityStringCustom) {
	      	IdentityStringCustom id = (IdentityStringCustom)code;
	      	if(id.getSortValue() == SORTVALUE_NONE)
	          id.setCustomValue(cachedTagValue(NO_TAG, String.format("%08d", qualityCode)));
	      }
	      audioItem.addTag(AUDIOQUALITY_TAG, code);
	      // The '#' prefix keeps these from being parsed again in the main loop. They stay in
	      // fileTags so update conditions and rules can match them.
	      fileTags.add("#AUDIOQUALITY=" + audioQuality);
	    }
	    if(AUDIOFORMAT_TAG != -1) {
	      String audioFormat = audioMimeType.displayValue();
	      IdentityString is = getIdentityValue(AUDIOFORMAT_TAG, audioFormat);
	      audioItem.addTag(AUDIOFORMAT_TAG, is);
	      fileTags.add("#AUDIOFORMAT=" + audioFormat);
	    }
	    if(AUDIODATA_TAG != -1) {
	    	int bitRate = this.bitRate > 0? this.bitRate: bitsPerSample * sampleRate * channels;
	      String audioData;
	      int dataCode;
	      if(audioMimeType == MIMEType.DFF || audioMimeType == MIMEType.DSF) {
	      	audioData = String.format("DSD%d", sampleRate / 44100);
	      	dataCode = sampleRate * 2;
	      }
	      else if(bitsPerSample != 0 && bitRate >= 512 * 1000 * channels) {
	      	// Integer kHz, so 16-bit 44100 Hz gives "16/44" and a code of 705,600.
	      	int khz = sampleRate / 1000;
	      	audioData = String.format("%d/%d", bitsPerSample, khz);
	        dataCode = bitsPerSample * sampleRate;
	      }
	      else {
	      	// Lossy rates are rounded to the nearest standard rate, using midpoints, e.g. 300000
	      	// gives "320k" and 100000 gives "96k".
	      	if(bitRate > 288 * 1000) {
	      	  audioData = "320k";
	          dataCode = 320 * 1000;
	      	}
	      	else if(bitRate > 224 * 1000) {
	        	audioData = "256k";
	          dataCode = 256 * 1000;
	      	}
	      	else if(bitRate > 160 * 1000) {
	      		audioData = "192k";
	          dataCode = 192 * 1000;
	      	}
	      	else if(bitRate > 112 * 1000) {
	      		audioData = "128k";
	          dataCode = 128 * 1000;
	      	}
	      	else if(bitRate > 80 * 1000) {
	      		audioData = "96k";
	          dataCode = 96 * 1000;
	      	}
	      	else if(bitRate > 56 * 1000) {
	      		audioData = "64k";
	          dataCode = 64 * 1000;
	      	}
	      	else {
	        	audioData = "48k";
	          dataCode = 48 * 1000;
	      	}
	      }
	      // Set the custom sort value if not already set.
	      IdentityString code = cachedTagValue(AUDIODATA_TAG, audioData, 4, SORTVALUE_NONE);
	      if(code instanceof IdentityStringCustom) {
	      	IdentityStringCustom id = (IdentityStringCustom)code;
	      	if(id.getSortValue() == SORTVALUE_NONE)
	          id.setCustomValue(cachedTagValue(NO_TAG, String.format("%08d", dataCode)));
	      }
	      audioItem.addTag(AUDIODATA_TAG, code);
	      fileTags.add("#AUDIODATA=" + audioData);
	    }
	    if(AUDIOCHANNELS_TAG != -1) {
	    	String audioChannels;
	      if(channels == 6)
	        audioChannels = "5.1";
	      else if(channels == 8)
	        audioChannels = "7.1";
	      else
	        audioChannels = Integer.toString(channels);
	      IdentityString channelsId = getIdentityValue(AUDIOCHANNELS_TAG, audioChannels);
	      audioItem.addTag(AUDIOCHANNELS_TAG, channelsId);
	      // This uses the identity value's text, which may differ from audioChannels.
	      fileTags.add("#AUDIOCHANNELS=" + channelsId);
	    }
	    if(AUDIODURATION_TAG != -1) {
	      IdentityString durationId = getIdentityValue(AUDIODURATION_TAG, getAudioDuration(durationMillis()));
	      audioItem.addTag(AUDIODURATION_TAG, durationId);
	      fileTags.add("#AUDIODURATION=" + durationId);
	    }
	    
	    // Each file tag is handled in order. Once the list is used up, one tag value rule runs and
	    // the index check repeats, so any tags a rule appends are handled before the next rule.
	    // defaultTagState becomes nonzero when the first rule runs, which turns off tag updates
	    // and alias remapping for everything after.
	    for(int i = 0;;) {
	    	if(i == fileTags.size()) {
	    		if(defaultTagIndex >= tagValueRules.length)
	    			break;
	    		if(defaultTagState == 0)
	    			defaultTagState = 1;
	    		tagValueRules[defaultTagIndex].updateTagValues(this, defaultTagIndex);
	    		defaultTagIndex++;
	    		continue;
	    	}
    		String tag = fileTags.get(i);
    		// In the rule phase, "=-NAME" entries clear the value collected so far for NAME. All
    		// other entries skip the update and alias steps.
    		if(defaultTagState != 0) {
    			if(tag.startsWith("=-")) {
    				String minusTag = tag.substring(2);
    				if("TRACKNUMBER".equals(minusTag))
    					audioItem.setTrackNumber(0);
   					else if("DISCNUMBER".equals(minusTag))
   						discNumber = 0;
    				else if("ALBUM".equals(minusTag)) {
    					albumTitle = null;
    					albumTitleStr = null;
    				}
    				else if("GROUP".equals(minusTag))
   						groupTitle = null;
    				else if("TITLE".equals(minusTag))
   						audioItem.setIdentityTitle(null);
    				else if("ALBUMARTIST".equals(minusTag)) {
    					albumArtist = null;
    					albumArtistType = 0;
    				}
    				else if("DISCSUBTITLE".equals(minusTag)) {
    					discSubtitle = null;
    					discSubtitleStr = null;
    				}
    				else if("DATE".equals(minusTag)) {
    				}
    				i++;
		    		continue;
    			}
    		}
    		else {
	    		// Check tag updates.
	        ArrayList<String> updateTo = tagUpdates.get(tag);
	        if(updateTo != null) {
	          int fromIndex = 0;
	          boolean match = false;
	          do {
	            match = true;
	            for(; fromIndex < updateTo.size() && updateTo.get(fromIndex).charAt(0) == '&'; fromIndex++) {
	              String tag2 = updateTo.get(fromIndex).substring(1);
	              if(!fileTags.contains(tag2))
	                match = false;
	            }
	            if(match)
	              break;
	            // The conditions failed, so skip this group's non-'&' entries to reach the next
	            // group's conditions.
	            for(; fromIndex < updateTo.size(); fromIndex++)
	              if(updateTo.get(fromIndex).charAt(0) != '&')
	                break;
	          } while(fromIndex < updateTo.size());
	          if(match && fromIndex < updateTo.size()) {
	            char c = updateTo.get(fromIndex).charAt(0);
	            if(c == '=' || c == '-') {
	            	String newTag = c == '='? updateTo.get(fromIndex).substring(1): null;
	              if(tagWriter != null) {
	                try {
	                  // relativePath is compared by reference, so the "File:" header is written
	                  // once per call, before the first change.
	                  if(relativePath != tagChangesFilePath) {
	                    tagWriter.write("File: ");
	                    tagWriter.write(relativePath);
	                    tagWriter.newLine();
	                    tagChangesFilePath = relativePath;
	                  }
	                  tagWriter.write(" removed: ");
	                  tagWriter.write(tag);
	                  tagWriter.newLine();
	                  if(newTag != null) {
		                  tagWriter.write(" added: ");
		                  tagWriter.write(newTag);
		                  tagWriter.newLine();
	                  }
	                }
	                catch(IOException e) {
	                  // After a write error, change logging stops for the rest of the run, because
	                  // the writer is closed and set to null.
	                  try {
	                    tagWriter.close();
	                  }
	                  catch(IOException e2) {
	                  }
	                  tagWriter = null;
	                  checkStopping();
	                  log.errorEx("LansaLor: error 1 writing tag changes log file " + PathUtil.toString(tagChangesLog), e);
	                }
	              }
	              // The new tag is handled in place of the old one here, and fileTags still holds
	              // the old string. A null tag means it was removed and is skipped below.
	              tag = newTag;
	              fromIndex++;
	            }
	            
	            // Added tags go right after the current tag, so they are handled next in the loop
	            // and can be updated themselves. A tag already in fileTags is not added again.
	            int newTagIndex = i + 1;
	            for(; fromIndex < updateTo.size(); fromIndex++) {
	              if(updateTo.get(fromIndex).charAt(0) != '+')
	                break;
	              // Insert the added tag after the current tag.
	              String newTag = updateTo.get(fromIndex).substring(1);
	              if(!fileTags.contains(newTag)) {
	                if(tagWriter != null) {
	                  try {
	                    if(relativePath != tagChangesFilePath) {
	                      tagWriter.write("File: ");
	                      tagWriter.write(relativePath);
	                      tagWriter.newLine();
	                      tagChangesFilePath = relativePath;
	                    }
	                    tagWriter.write(" added: ");
	                    tagWriter.write(newTag);
	                    tagWriter.newLine();
	                  }
	                  catch(IOException e) {
	                    try {
	                      tagWriter.close();
	                    }
	                    catch(IOException e2) {
	                    }
	                    tagWriter = null;
	                    checkStopping();
	                    log.errorEx("LansaLor: error 2 writing tag changes log file " + PathUtil.toString(tagChangesLog), e);
	                  }
	                }
	                fileTags.add(newTagIndex++, newTag);
	              }
	            }
	          }
	        }
	        if(tag == null) {
	        	i++;
	        	continue;
	        }
    		}
    		if(tag.charAt(0) != '#') { // Make sure not a recently added special tag.
	        int eqIndex = tag.indexOf('=');
	    	  String tagName = tag.substring(0, eqIndex);
	    	  Integer tagId;
	    	  String origTagName = null;
	    	  if(defaultTagState == 0) {
		      	// Remap the tag if necessary.
		        String aliasName = aliasTagMap.get(tagName);
		        if(aliasName != null) {
		        	origTagName = tagName;
		        	tagName = aliasName;
		        }
	    	  }
	    	  tagId = fileTagMap.get(tagName);
	        if(tagId != null) {
	          String tagValue = tag.substring(eqIndex + 1).trim();
	          if(tagValue.length() != 0) {
	          	int tagId2 = tagId;
	            // A tag reached through a minus alias replaces any values this tag already had.
	            // The first such value clears the item tag and the matching special value, then
	            // sets the flag. After that, values under any other name are skipped, and further
	            // minus-alias values are added.
	            if(defaultTagState == 0 && minusAliasTags[tagId2]) {
	              if(origTagName != null && minusAliasTagMap.containsKey(origTagName)) {
	              	if(!minusAliasTagFlags[tagId2]) {
	              		// Tag ids at or above numItemTags are recognised but never stored on the
	              		// item. Only their special values are used.
	              		if(tagId2 < numItemTags)
	              		  audioItem.removeTag(tagId2);
	              	  // Clear associated special values.
	              	  if(especialTag[tagId2]) {
	            			  if(tagId2 == TRACKNUMBER_TAG)
	            				  audioItem.setTrackNumber(0);
	            	  	  else if(tagId2 == DISCNUMBER_TAG)
	            	  			discNumber = 0;
	            		    else if(tagId2 == ALBUM_TAG) {
	            	  			albumTitle = null;
	            	  			albumTitleStr = null;
	            		    }
	            	      else  if(tagId2 == GROUP_TAG)
	            	  			groupTitle = null;
	            	  	  else if(tagId2 == TITLE_TAG)
	            	  			audioItem.setIdentityTitle(null);
	            	  	  else if(tagId2 == ALBUMARTIST_TAG) {
	            	  			albumArtist = null;
	            	  			albumArtistType = 0;
	            	  	  }
	            	  	  else if(tagId2 == DISCSUBTITLE_TAG) {
	            	  			discSubtitle = null;
	            	  			discSubtitleStr = null;
	            	  	  }
	            	  	  else if(tagId2 == DATE_TAG) {
	            	  	  }
	              	  }
	              	  minusAliasTagFlags[tagId2] = true;
	              	}
	              }
	              else if(minusAliasTagFlags[tagId2]) {
	              	i++;
	              	continue; // Keep the previous value.
	              }
	            }
	            if(tagId2 == TRACKNUMBER_TAG) {
	            	// Only the part before '/' counts, so "3/12" gives 3. Text that does not parse
	            	// gives 0 and is ignored silently. The first nonzero number wins.
	            	int slashIndex = tagValue.indexOf('/');
	            	if(slashIndex == -1)
	            		slashIndex = tagValue.length();
	            	int number = 0;
	      	      try {
	        		    number = Integer.parseInt(tagValue.substring(0, slashIndex).trim());
	              }
	              catch(NumberFormatException e) {
	            	}
	              if(number < 0 || number > 65535) {
	      	        log.warning("Warning: invalid TRACKNUMBER tag value " + tagValue + " ignored for file " + relativePath);
	              }
	              else if(number > 0) {
	            		int trackNumber = audioItem.getTrackNumber();
	            		if(trackNumber == 0) {
		      	      	audioItem.setTrackNumber(number);
		      	        if(tagId2 < numItemTags)
			              audioItem.addTag(tagId2, getIdentityValue(tagId2, tagValue));
	            		}
	            		else if(trackNumber != number)
		      	        log.warning("Warning: conflicting TRACKNUMBER tag value " + tagValue + " ignored for file " + relativePath);
	              }
	            }
	            else if(tagId2 == DISCNUMBER_TAG) {
	            	int slashIndex = tagValue.indexOf('/');
	            	if(slashIndex == -1)
	            		slashIndex = tagValue.length();
	            	int number = 0;
	      	      try {
	        		    number = Integer.parseInt(tagValue.substring(0, slashIndex).trim());
	              }
	              catch(NumberFormatException e) {
	            	}
	              // Disc numbers must be 0..32767. The first nonzero value is kept, and a
	              // different later value is logged.
	              if(number < 0 || number > 32767) {
	      	        log.warning("Warning: invalid DISCNUMBER tag value " + tagValue + " ignored for file " + relativePath);
	              }
	              else if(number > 0) {
	            		if(discNumber == 0) {
	            			discNumber = number;
		      	      	if(tagId2 < numItemTags)
		              	  audioItem.addTag(tagId2, getIdentityValue(tagId2, tagValue));
	            			updateTagsContext.setDiscNumber(discNumber);
	            		}
	            		else if(discNumber != number)
		      	        log.warning("Warning: conflicting DISCNUMBER tag value " + tagValue + " ignored for file " + relativePath);
	              }
	            }
	            else if(tagId2 == ALBUM_TAG) {
	            	IdentityString is = getIdentityValue(tagId2, tagValue);
	              if(albumTitle == null) {
	              	albumTitle = is;
	              	if(tagId2 < numItemTags)
	                  audioItem.addTag(tagId2, is);
	              	albumTitleStr = tagValue;
	              	updateTagsContext.setAlbumTitle(albumTitle);
	              }
	              else if(albumTitle != is)
	                log.warning("Warning: conflicting ALBUM tag value " + tagValue + " ignored for file " + relativePath);
	            }
	            else if(tagId2 == GROUP_TAG) {
	            	IdentityString is = getIdentityValue(tagId2, tagValue);
	              if(groupTitle == null) {
	              	groupTitle = is;
	              	if(tagId2 < numItemTags)
	                  audioItem.addTag(tagId2, is);
	              	updateTagsContext.setGroupTitle(groupTitle);
	              }
	              else if(groupTitle != is)
	                log.warning("Warning: conflicting GROUP tag value " + tagValue + " ignored for file " + relativePath);
	            }
	            else if(tagId2 == TITLE_TAG) {
	            	IdentityString is = getIdentityValue(tagId2, tagValue);
	            	IdentityString is2 = audioItem.getIdentityTitle();
	            	if(is2 == null)
	            		audioItem.setIdentityTitle(is);
	            	else if(is2 != is) {
	                // Several distinct titles are joined for display, e.g. "A; B". Each value is
	                // still added to the item tags separately.
	                IdentityString is3 = getIdentityValue(tagId2, is2.toString() + "; " + tagValue);
	                audioItem.setIdentityTitle(is3);
	            	}
	            	if(tagId2 < numItemTags)
	                audioItem.addTag(tagId2, is);
	            }
	            else if(tagId2 == ALBUMARTIST_TAG) {
	            	IdentityString is = getIdentityValue(tagId2, tagValue);
	              // albumArtistType 4 means the value came from ALBUMARTIST and 3 means it came
	              // from ALBUM ARTIST. An ALBUMARTIST value replaces an ALBUM ARTIST one, and
	              // ALBUM ARTIST is ignored once type 4 is set.
	              if(albumArtist == null || albumArtistType == 3) {
	                albumArtist = is;
	                albumArtistType = 4;
	                updateTagsContext.setAlbumArtist(albumArtist);
	              }
	              else if(albumArtist != is && albumArtist != ALBUMARTIST_ERROR) {
	                log.warning("Warning: conflicting ALBUMARTIST values ignored for file " + relativePath);
	                log.warning(" first conflicting value: " + albumArtist);
	                log.warning(" second conflicting value: " + tagValue);
	                // ALBUMARTIST_ERROR marks a conflict. It stops later values from being added
	                // and stops further conflict warnings for this file.
	                albumArtist = ALBUMARTIST_ERROR;
	                if(tagId2 < numItemTags)
	                  audioItem.removeTag(tagId2);
	                updateTagsContext.setAlbumArtist(null);
	              }
	              if(tagId2 < numItemTags && albumArtist != ALBUMARTIST_ERROR)
	                audioItem.addTag(tagId2, is);
	            }
	            else if(tagId2 == ALBUM_ARTIST_TAG) {
	            	if(albumArtistType != 4) {
	              	IdentityString is = getIdentityValue(ALBUMARTIST_TAG, tagValue);
	                if(albumArtist == null) {
	                	albumArtist = is;
	                	albumArtistType = 3;
	                	updateTagsContext.setAlbumArtist(albumArtist);
	                }
	                else if(albumArtist != is && albumArtist != ALBUMARTIST_ERROR) {
	                  log.warning("Warning: conflicting ALBUM ARTIST values ignored for file " + relativePath);
	                  log.warning(" first conflicting value: " + albumArtist);
	                  log.warning(" second conflicting value: " + tagValue);
	                  albumArtist = ALBUMARTIST_ERROR;
	                  if(ALBUMARTIST_TAG < numItemTags)
	                    audioItem.removeTag(ALBUMARTIST_TAG);
	                	updateTagsContext.setAlbumArtist(null);
	                }
	                if(ALBUMARTIST_TAG < numItemTags && albumArtist != ALBUMARTIST_ERROR)
	                  audioItem.addTag(ALBUMARTIST_TAG, is);
	            	}
	            }
	            else if(tagId2 == DISCSUBTITLE_TAG) {
	            	IdentityString is = getIdentityValue(tagId2, tagValue);
	              if(discSubtitle == null) {
	              	discSubtitle = is;
	              	if(tagId2 < numItemTags)
	                  audioItem.addTag(tagId2, is);
	              	discSubtitleStr = tagValue;
	              	updateTagsContext.setDiscSubtitle(discSubtitle);
	              }
	              else if(discSubtitle != is)
	                log.warning("Warning: conflicting DISCSUBTITLE tag value " + tagValue + " ignored for file " + relativePath);
	            }
	            else if(tagId2 == DATE_TAG) {
	            	String dateValue = tagValue;
	            	// Space-separated dates are converted, e.g. "2001 05 17" becomes "2001-05-17"
	            	// and "2001 05" becomes "2001-05". A full date is tried first, then
	            	// year-month, then year.
	            	if(dateValue.length() == 10 && dateValue.charAt(4) == ' ' && dateValue.charAt(7) == ' ' ||
	                             dateValue.length() == 7 && dateValue.charAt(4) == ' ')
	            		dateValue = dateValue.replace(' ', '-');
	            	IdentityString is;
	            	String date = getYearMonthDay(dateValue);
	            	if(date != null) {
	                is = getIdentityValue(tagId2, date);
	            	}
	            	else {
	            		date = getYearMonth(dateValue);
	              	if(date != null) {
	                	// A "-00" day, as in "2001-05-00", falls back to "2001-05" with a warning.
	                	if(tagValue.length() > 7 && "-00".equals(tagValue.substring(7)))
			                log.warning("Warning: truncating incorrect value for DATE tag " + tagValue + " in file " + relativePath);
	                	is = getIdentityValue(tagId2, date);
	              	}
	              	else {
	              	  date = getYear(dateValue);
	              	  if(date != null) {
		                	if(tagValue.length() > 4 && ("-00-00".equals(tagValue.substring(4)) || "-00".equals(tagValue.substring(4))))
				                log.warning("Warning: truncating incorrect value for DATE tag " + tagValue + " in file " + relativePath);
		                	is = getIdentityValue(tagId2, date);
	              	  }
	              	  else {
				              log.warning("Warning: ignoring incorrect value for DATE tag " + tagValue + " in file " + relativePath);
				              is = null;
	              	  }
	              	}  
	            	}
	            	if(is != null) {
	              	audioItem.addTag(DATE_TAG, is);
	            	}
	            }
	            else if(tagId2 < numItemTags) {
	              IdentityString is = getIdentityValue(tagId2, tagValue);
	              audioItem.addTag(tagId2, is);
	            }
	          }
	        }
    		}
    		i++;
	    }

	    // With no title, the file name is used, e.g. "Rock/Song.flac" gives "Song.flac".
	    if(audioItem.getIdentityTitle() == null) {
	    	// Use the file name as the title.
	    	int slashIndex = relativePath.lastIndexOf('/');
	    	audioItem.setIdentityTitle(cachedTagValue(TITLE_TAG, relativePath.substring(slashIndex + 1)));
	    }
	    // Any item with a group is wrapped in a GroupItem here. The cast in the non-album branch
	    // depends on this.
	    if(groupTitle != null)
	    	setAudioItem(createGroupItem(audioItem));

	    if(albumTitle != null) {
	      CompleteAlbum currentAlbum = dirAlbums.get(albumTitle);
	      if(currentAlbum == null) {
	      	int resetDisc = -1;
	      	int albumLength = 0;
	      	int minIndex = 0;
	      	int maxIndex = 0;
	      	// A trailing disc marker in the album title is split off. "Title (Disc 2)" gives disc
	      	// 2 and album "Title". "Title, disc 1: Live" gives disc 1, subtitle "Live" and album
	      	// "Title". The marker must follow at least one character and have text after "disc".
	      	int ch = albumTitleStr.length();
	      	char car = albumTitleStr.charAt(ch - 1);
	      	int bracket = car == ']'? '[': car == ')'? '(': 0;
	      	int firstCand;
	      	int lastCand;
	      	if(bracket != 0) {
	      		firstCand = albumTitleStr.lastIndexOf(bracket, ch - 2);
	      		lastCand = ch - 1;
	      	}
	      	else {
	      		firstCand = albumTitleStr.lastIndexOf(',');
	      		lastCand = albumTitleStr.length();
	      	}
	      	if(firstCand > 0) {
	        	String discMark = albumTitleStr.substring(firstCand + 1, lastCand).trim();
	          if(discMark.length() > 4 && "disc".equals(discMark.substring(0, 4).toLowerCase())) {
	          	int colon = discMark.indexOf(':');
	          	String discNumberMark;
	          	String subtitleMark;
	          	if(colon > 0) {
	          		discNumberMark = discMark.substring(4, colon).trim();
	          		subtitleMark = discMark.substring(colon + 1).trim();
	          	}
	          	else {
	          		discNumberMark = discMark.substring(4).trim();
	          		subtitleMark = "";
	          	}
	          	if(!"".equals(discNumberMark)) {
	          		int discNumber2 = 0;
	          		try {
	          			discNumber2 = Integer.parseInt(discNumberMark);
	          		}
	          		catch(NumberFormatException e) {
	          		}
	          		if(discNumber2 > 0) {
	          			resetDisc = discNumber2;
				          if(discNumber != discNumber2) {
				          	if(discNumber != 0)
				  	          log.warning("Warning: ignored conflicting DISCNUMBER value " + discNumber + " in file " + relativePath);
				          	discNumber = discNumber2;
				          }
				          albumLength = firstCand;
				          if(!"".equals(subtitleMark)) {
				          	if(discSubtitleStr != null && !subtitleMark.equals(discSubtitleStr)) 
					          	log.warning("Warning: ignored conflicting disc subtitle value " + subtitleMark + " in file " + relativePath);
				          	if(discSubtitleStr == null) {
				          		discSubtitleStr = subtitleMark;
				          		discSubtitle = getIdentityValue(DISCSUBTITLE_TAG, subtitleMark);
				          	}
				          }
	          		}
	          	}
	          }
	      	}
	        IdentityString title = null;
	        // When a marker was stripped, the AlbumSet is titled without it, but dirAlbums is
	        // still keyed by the full tag value below.
	        if(albumLength != 0) {
	        	String aTitle = albumTitleStr.substring(0, albumLength).trim();
	          title = getIdentityValue(ALBUM_TAG, aTitle);
	        }
	        else if(discNumber != 0)
	          title = albumTitle;
	        if(title != null) {
	          if(log.isTrace())
	            log.trace("updateTags: creating AlbumSet for new album " + title);
	          AlbumSet newAlbum = new AlbumSet(title);
	          newAlbum.setPart(dirIsPart);
            if(discNumber > 0) {
		          AlbumDisc disc = new AlbumDisc(discSubtitle, discNumber);
		          // The set records the disc named in its title. Later tracks of this album with
		          // no disc number go to that disc, and other disc numbers are replaced by it.
		          if(resetDisc > 0)
		          	newAlbum.setSingleDisc(resetDisc);
		          if(albumLength != 0)
		            disc.setDefaultTitle();
		          newAlbum.addDisc(disc);
		          currentAlbum = disc;
            }
          	else {
             	currentAlbum = newAlbum;
            }
 					  currentAlbum.addAudioItem(audioItem, albumArtist, (byte)albumArtistType, pictureLength);
    	    	// After the item is added to its disc, currentAlbum is switched to the set, so
    	    	// dirAlbums and the group maps key on the set and not the disc.
    	    	currentAlbum = newAlbum;
          }
          else {
           	if(discSubtitle != null) 
	  	      log.warning("Warning: ignored DISCSUBTITLE value '" + discSubtitle + "' with no disc number in file " + relativePath);
            currentAlbum = new CompleteAlbum(albumTitle);
 					currentAlbum.addAudioItem(audioItem, albumArtist, (byte)albumArtistType, pictureLength);
          }
  	      dirAlbums.put(albumTitle, currentAlbum);
 	      }
	      else if(discNumber == 0) {
	      	if(discSubtitle != null) 
		  	    log.warning("Warning: ignored DISCSUBTITLE value '" + discSubtitle + "' with no disc number in file " + relativePath);
	      	// An unnumbered track goes to the set's title disc if it has one, or otherwise to the
	      	// set itself.
	      	if(currentAlbum instanceof AlbumSet) {
	      		AlbumSet set = (AlbumSet)currentAlbum;
	      		int oneDisc = set.getSingleDisc();
	      		if(oneDisc > 0)
	      			set.getDisc(oneDisc).addAudioItem(audioItem, albumArtist, (byte)albumArtistType, pictureLength);
	      		else
	      			set.addAudioItem(audioItem, albumArtist, (byte)albumArtistType, pictureLength);
	      	}
	      	else
 					currentAlbum.addAudioItem(audioItem, albumArtist, (byte)albumArtistType, pictureLength);
	      }
	      else if(currentAlbum instanceof AlbumSet) {
	      	AlbumSet set = (AlbumSet)currentAlbum;
	      	int oneDisc = set.getSingleDisc();
	      	if(oneDisc >= 0) {
		        if(discNumber != oneDisc) {
  	            log.warning("Warning: ignored conflicting DISCNUMBER value " + discNumber + " in file " + relativePath);
  	            discNumber = oneDisc;
		        }
	        }
 	        AlbumDisc disc = null;
  	      // An existing disc is looked up only when its number is within range. Otherwise a new
  	      // disc is created.
  	      if(set.numDiscs() >= discNumber)
  	      	disc = set.getDisc(discNumber);
 	        if(disc == null) {
  	      	disc = new AlbumDisc(discSubtitle, discNumber);
  	        set.addDisc(disc);
  	      }
 	        else {
 	          if(discSubtitle != null) {
 	            IdentityString title = disc.getDiscTitle();
 	            if(title == null)
 	            	disc.setDiscTitle(discSubtitle);
 	            else if(title != discSubtitle)
  	            log.warning("Warning: ignored conflicting DISCSUBTITLE value " + discSubtitle + " in file " + relativePath);
 	          }
 	        }
 	        disc.addAudioItem(audioItem, albumArtist, (byte)albumArtistType, pictureLength);
	      }
	      else {
	        // Convert to AlbumSet.
	        if(log.isTrace())
	          log.trace("updateTags: converting Album to AlbumSet for album " + albumTitle);
	        // A numbered track has joined an album that was created without disc numbers. The
	        // album is rebuilt as an AlbumSet, its earlier items are kept as set-level items, and
	        // its artist and picture are carried over.
	        AlbumSet newAlbum = new AlbumSet(albumTitle);
	        newAlbum.setPart(dirIsPart);
	        newAlbum.setAlbumArtist(currentAlbum.getArtist());
	        newAlbum.setArtistType(currentAlbum.getArtistType());
	        newAlbum.setPictureItem(currentAlbum.getPictureItem());
	        ArrayList<AudioItem> items = currentAlbum.getItems();
	        for(int i = 0; i < items.size(); i++) {
	        	AudioItem item = items.get(i);
	        	item.setAlbumPart(newAlbum);
	        }
	        newAlbum.getItems().addAll(items);
	        AlbumDisc disc = new AlbumDisc(discSubtitle, discNumber);
	        newAlbum.addDisc(disc);
	        disc.addAudioItem(audioItem, albumArtist, (byte)albumArtistType, pictureLength);
	        dirAlbums.put(albumTitle, newAlbum);
	        // Move grouping indexes to new album.
	        Map<IdentityString, Group> groups = dirAlbumGroups.remove(currentAlbum);
	        // dirAlbumGroups is keyed by the album object, so groups must move to the new set or
	        // they would be lost.
	        if(groups != null)
	          dirAlbumGroups.put(newAlbum, groups);
	      	currentAlbum = newAlbum;
	      }
	      if(groupTitle != null) {
	        Map<IdentityString, Group> groups = dirAlbumGroups.get(currentAlbum);
	        if(groups == null) {
	          groups = new HashMap<IdentityString, Group>();
	          dirAlbumGroups.put(currentAlbum, groups);
	        }
	        Group group = groups.get(groupTitle);
	        if(group == null) {
	          group = new Group(groupTitle);
	          groups.put(groupTitle, group);
	        }
	        // Album group membership is recorded here. Non-album groups are attached directly to
	        // the item below.
	        dirItemGroups.put(audioItem, group);
	        if(pictureLength != 0)
	          group.setPictureItem(audioItem);
	      }
	    }
	    else {
	      // Disc 1 with no album is not reported.
	      if(discNumber > 1) {
  	          log.warning("Warning: disc number " + discNumber + " ignored because no ALBUM tag in file " + relativePath);
	      }
	      if(groupTitle != null) {
	        Group group = dirNonAlbumGroups.get(groupTitle);
	        if(group == null) {
	          group = new Group(groupTitle);
	          dirNonAlbumGroups.put(groupTitle, group);
	          allItems.add(group);
	          allNonAlbumItems.add(group);
	        }
	      	group.add(audioItem);
	        ((GroupItem)audioItem).setGroup(group);
	        // Grouped non-album items get their keys in arrival order.
	        audioItem.setKey(nextKey++);
	        if(pictureLength != 0)
	          group.setPictureItem(audioItem);
		    }
	      else {
	        // Consecutive non-album items with equal tags share one array, so these tags must not
	        // be changed in place afterwards.
	        allItems.add(audioItem);
	        allNonAlbumItems.add(audioItem);
	        // Share a single copy of identical tags.
	        if(audioItem.tagsEquals(cachedTags))
	          audioItem.setTags(cachedTags);
	        else
	          cachedTags = audioItem.getTags();
	        setArtistTags(audioItem);
	      }
	    }
      // fileTags is null after this point, so updateTags can run only once per item.
      dirAudioItems.add(this);
	    fileTags = null;
	  }
	}

}

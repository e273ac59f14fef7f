package com.lansalor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;

public class Server implements Component, PropertyCallback
{		
	/** 
	 * A list of identity strings that ignores values already present
	 */
	private class IdentityStringListNoDup extends ArrayList<IdentityString>
	{
		/**
		 * Linear scan: a value counts as present if it is the same instance or has equal bytes.
		 * Returns false for a duplicate.
		 */
		public boolean addNoDup(IdentityString value)
		{
			for(int i = 0; i < size(); ++i)
			{
				IdentityString testValue = get(i);
				if(testValue == value || testValue.compareEqual(value.getBytes()))
					return false;
			}
			return add(value);
		}
	}

	private Log log;

	private int numItemTags;
	/**
	 * -1 means there is no date tag, and getDate then always returns null.
	 */
	private int DATE_TAG;
	private int ALBUMARTIST_TAG;
	private int ARTIST_TAG;
	private int ALBUM_TAG;
	
	// marker value for conflicting album artists
	private IdentityString ALBUMARTIST_ERROR;
	
	private TagValueFormat[] displayFormats;
	
	private ArrayList<IdentityString> allFolders;
	
	private boolean numericSort;
	
	/**
	 * Filled by addAlbumSameTitle and read by getNextArtistMatch in insertion order.
	 */
	private Map<CompleteAlbum, ArrayList<CompleteAlbum>> otherAlbumsSameTitle;
	
	private interface ItemAlbum
	{
		public void copyValuesFirstTag(int tag, IdentityStringListNoDup values);
		public void copyValuesNoDup(int tag, IdentityStringListNoDup values);
		
		public String getTitle();
	}
	
	/** CompleteAlbum implements the full album structure.
	 * 
	 */
	private class CompleteAlbum extends Album implements ItemAlbum
	{
		public CompleteAlbum(IdentityString identityAlbum)
		{
			super(identityAlbum);
		}

		@Override
		public CompleteAlbum getCompleteAlbum()
		{
			return this;
		}
		
		@Override
		public boolean isComplete()
		{
			return true;
		}
		
		public int totalSize()
		{
			return size();
		}
		
		/**
		 * @return the date
		 */
		public String getDate()
		{
			if(DATE_TAG != -1)
			{
				// check each item until we have a date
				for(int i = 0; i < size(); ++i)
				{
					String itemDate = get(i).getDate();
					if(itemDate != null)
						return itemDate;
				}
			}
			return null;
		}
		
		/**
		 * @return the discNum
		 */
		public int getDiscNum()
		{
			// Albums that are not discs report disc 0 and no discs.
			return 0;
		}
		
		/**
		 * Copy the values of a tag, using the album title as the value for the album tag.
		 * 
		 * @param tag
		 * @param values
		 */
		@Override
		public void copyValuesFirstTag(int tag, IdentityStringListNoDup values)
		{
			// Unlike copyValuesNoDup, the album title is appended even if an equal value is
			// already in the list.
			if(tag == ALBUM_TAG)
				values.add(getIdentityTitle());
			else
				copyValuesNoDup(tag, values);
		}

		/** Copy unique values to an arraylist.
		 * 
		 * @param tag 
		 * @param values
		 */
		@Override
		public void copyValuesNoDup(int tag, IdentityStringListNoDup values)
		{
			if(tag == ALBUM_TAG)
				values.addNoDup(getIdentityTitle());
			else
				for(int i = 0; i < size(); ++i)
					get(i).copyValuesNoDup(tag, values);
		}
		
		public void createArtistValue() {
			IdentityString currentArtistValue;
			// One distinct artist value is used as is. None clears the album artist, and several
			// are passed to getArtistFromValues with 2.
			ArrayList<IdentityString> allArtistValues = displayFormats[ARTIST_TAG].copyValues(this);
			
			if(allArtistValues.size() == 1)
			{
				currentArtistValue = allArtistValues.get(0);
			} else if(allArtistValues.size() == 0) {
				currentArtistValue = null;
			} else {
				currentArtistValue = getArtistFromValues(displayFormats[ARTIST_TAG], allArtistValues, 2);
			}
			
			// The value counts as a single artist only if every item holds that same instance as
			// its artist value; otherwise it is stored as multiple artists.
			if(currentArtistValue == null)
			{
				setAlbumArtist(null);
			} else if(compareArtistValues(currentArtistValue))
			{
				log.debug("album=" + this.getTitle() + " singleArtist=" + currentArtistValue );
				setSingleArtist(currentArtistValue);
			} else
			{
				log.debug("album=" + this.getTitle() + " multipleArtists=" + currentArtistValue );
				setMultipleArtists(currentArtistValue);
			}
		}

		/**
		 * An empty album returns true.
		 */
		protected boolean compareArtistValues(IdentityString artistValue)
		{
			for(int i = 0; i < size(); ++i)
				if(artistValue != get(i).getArtistValue())
					return false;
			
			return true;			
		}
		

		/** Add an item to the album, resolving the album artist.
		 * 
		 * @param audioItem item to add to the album
		 * @param albumArtistValue the album artist value of the item
		 * @param albumArtistType the type of the album artist value
		 * @param startPictureCache if non-zero, the item becomes the picture item
		 */
		public void addAudioItem(AudioItem audioItem, IdentityString albumArtistValue, byte albumArtistType, int startPictureCache)
		{
			// The item that sets or raises the album artist goes to index 0, so get(0) is the item
			// that supplied the current album artist, as the conflict warning below reports. Items
			// whose type is below the album's current type are appended and never change the album
			// artist.
			CompleteAlbum completeAlbum = getCompleteAlbum();
			
			if(albumArtistValue == null || albumArtistType < getArtistType())
				add(audioItem);

			else if(albumArtistValue == ALBUMARTIST_ERROR)
			{
				// conflict indicated, but continue parsing for this album
				if(getAlbumArtist() != ALBUMARTIST_ERROR)
				{
					setAlbumArtist(ALBUMARTIST_ERROR, albumArtistType);
					removeAlbumArtistTags();
				}
				else if(albumArtistType > getArtistType())
					setArtistType(albumArtistType);
				add(audioItem);
			}
			// if no album artist has been found yet, ...
			else if(getAlbumArtist() == null)
			{
				// we have our first album artist
				setAlbumArtist(albumArtistValue, albumArtistType);
				// put item first in album
				add(0, audioItem);
			}
			// album artist has higher priority, make it the album artist
			else if(albumArtistType > getArtistType())
			{
				if(getAlbumArtist() != albumArtistValue && getAlbumArtist() != ALBUMARTIST_ERROR)
					removeAlbumArtistTags();
				
				setAlbumArtist(albumArtistValue, albumArtistType);
				// put item first in album
				add(0, audioItem);
			}
			// same priority, report conflicting values
			else
			{
				// Album artist values are compared by reference, as everywhere in this class. Once
				// the album holds ALBUMARTIST_ERROR, further conflicts at the same type are
				// appended without another warning.
				if(getAlbumArtist() != albumArtistValue && getAlbumArtist() != ALBUMARTIST_ERROR)
				{
					log.warning("Warning: conflicting " + (albumArtistType == 4 ? "ALBUMARTIST" : "ALBUM ARTIST") + " values ignored for album " +
						completeAlbum.getTitle());
					if(this instanceof AlbumDisc)
						log.warning(" on disc " + ((AlbumDisc)this).getDiscNum());
					log.warning(" first conflicting value: " + getAlbumArtist());
					log.warning(" first conflicting item: " + get(0).getTitle());
					log.warning(" second conflicting value: " + albumArtistValue);
					log.warning(" second conflicting item: " + audioItem.getTitle());
					
					setAlbumArtist(ALBUMARTIST_ERROR);

					// The incoming item is not in the list yet, so its own album artist tag is
					// removed here; removeAlbumArtistTags only reaches items already added.
					if(ALBUMARTIST_TAG < numItemTags)
						audioItem.removeTag(ALBUMARTIST_TAG);
					removeAlbumArtistTags();
				}
				add(audioItem);
			}
			// The item refers to this album part, which for a disc is the disc and not its set.
			audioItem.setAlbumPart(this);

			if(startPictureCache != 0)
				setPictureItem(audioItem);
		}
		
		public void removeAlbumArtistTags()
		{
			// only items that hold the album artist tag are affected
			if(ALBUMARTIST_TAG < numItemTags)
				for(int i = 0; i < size(); ++i)
					get(i).removeTag(ALBUMARTIST_TAG);
		}
		
		/** Merge all the contents of an album with this album
		 * 
		 * @param album to merge with this one
		 */
		public void mergeContents(CompleteAlbum album)
		{
			// merge the albumArtist
			IdentityString loopAA = album.getAlbumArtist();
			// Merge rules by type: at equal types a null side takes the other value, an error on
			// either side wins, and two different values become ALBUMARTIST_ERROR with tags
			// stripped from both albums. A higher-typed other album replaces ours. A lower-typed
			// one keeps ours and loses its differing tags.
			if(loopAA != null)
			{
				IdentityString albumArtist = getAlbumArtist();
				if(album.getArtistType() == getArtistType())
				{
					// if our albumArtist is null, use the other albumArtist
					if(albumArtist == null)
						setAlbumArtist(loopAA);
					
					// if our albumArtist is an error, don't overwrite it
					// but remove any albumArtist tags from items of the other album
					else if(albumArtist == ALBUMARTIST_ERROR)
					{
						if(loopAA != ALBUMARTIST_ERROR)
							album.removeAlbumArtistTags();
					}
					else if(loopAA == ALBUMARTIST_ERROR)
					{
						setAlbumArtist(ALBUMARTIST_ERROR);
						removeAlbumArtistTags();
					}
					else if(loopAA != albumArtist)
					{
						log.warning("Warning: conflicting " + (getArtistType() == 4 ? "ALBUMARTIST" : "ALBUM ARTIST") +
								" values ignored for album " + getCompleteAlbum().getTitle());
						log.warning(" " + ((this instanceof AlbumDisc) ? ("disc " + ((AlbumDisc)this).getDiscNum()) : "album") +
								": " + getAlbumArtist());
						log.warning(" " + ((album instanceof AlbumDisc) ? ("disc " + ((AlbumDisc)album).getDiscNum()) : "album") +
								": " + album.getAlbumArtist());

						setAlbumArtist(ALBUMARTIST_ERROR);
						removeAlbumArtistTags();
						album.removeAlbumArtistTags();
					}
				}
				else if(album.getArtistType() > getArtistType())
				{
					if(albumArtist != ALBUMARTIST_ERROR && albumArtist != null && albumArtist != loopAA)
						removeAlbumArtistTags();
					setAlbumArtist(loopAA);
					setArtistType(album.getArtistType());
				}
				else
				{
					if(loopAA != ALBUMARTIST_ERROR && loopAA != albumArtist)
						album.removeAlbumArtistTags();
				}
			}
			// make sure all items refer to this album
			for(int i = 0; i < album.size(); ++i)
				((AudioItem)album.get(i)).setAlbumPart(this);
			getItems().addAll(album.getItems());
			// A picture item from the merged album replaces ours whenever it has one. A picture
			// location of 0 counts as unset.
			AudioItem picItem = album.getPictureItem();
			if(picItem != null)
				setPictureItem(picItem);
		
			if(getPictureLocation() == 0)
				setPictureLocation(album.getPictureLocation());
		}

		public int numDiscs()
		{
			return 0;
		}
		
		/** Get the next album with the same title and the same artist match value
		 * @param findAlbum the album whose artist match value is searched for
		 * @param completeAlbum the previous match, or null to start with this album
		 * @return the next matching album, or null
		 */
		public CompleteAlbum getNextArtistMatch(CompleteAlbum findAlbum, CompleteAlbum completeAlbum)
		{
			// Iteration protocol: pass null to start, which tests this album first, then pass the
			// previous result to continue from it. Candidates are this album, then
			// otherAlbumsSameTitle in insertion order. If the previous result is neither this
			// album nor in the list, the result is null.
			IdentityString findMatch = findAlbum.getArtistMatchValue();
			
			// check whether this album matches the artist
			if(completeAlbum == null)
			{
				if(equalsIdentityValue(getArtistMatchValue(), findMatch))
					return this;
			}
			
			// if we're already there, start looking next
			else if(completeAlbum == this)
				completeAlbum = null;
			
			ArrayList<CompleteAlbum> otherAlbums = otherAlbumsSameTitle.get(this);
			if(otherAlbums ==  null)
				return null;
			for(int nextAlbum = 0; nextAlbum < otherAlbums.size(); ++nextAlbum)
			{
				CompleteAlbum nextCompleteAlbum = otherAlbums.get(nextAlbum);
				
					if(completeAlbum == null)
					{
						if(equalsIdentityValue(nextCompleteAlbum.getArtistMatchValue(), findMatch))
							return nextCompleteAlbum;
					}
					else if(completeAlbum == nextCompleteAlbum)
						completeAlbum = null;
				}
			
			return null;
		}

		protected IdentityString getArtistMatchValue()
		{
			IdentityString albumArtist = getAlbumArtist();
			if(albumArtist != null && albumArtist != ALBUMARTIST_ERROR)
				return albumArtist;
			
			// otherwise use the artist value if all items share it
			IdentityString currentArtistMatch = null;
			// Artist values are compared by reference. A leading null is passed over, but a null
			// after a value counts as a mismatch and gives null. An empty album gives null.
			for(int i = 0; i < size(); ++i) {
                IdentityString artistMatch = get(i).computeArtistValue();
                if(currentArtistMatch == null)
                	currentArtistMatch = artistMatch;
                else if(artistMatch != currentArtistMatch)
                	return null;				
			}
			return currentArtistMatch;
		}

		public void addAlbumSameTitle(CompleteAlbum albumCollection)
		{
			// The list is created on first use; the same album may be added more than once.
			ArrayList<CompleteAlbum> otherAlbums = otherAlbumsSameTitle.get(this);
			if(otherAlbums == null)
			{
				otherAlbums = new ArrayList<CompleteAlbum>();
				otherAlbumsSameTitle.put(this, otherAlbums);
			}
			otherAlbums.add(albumCollection);
		}
		
		/** return a match filter if the folder name of the first item ends with a ['...'] suffix
		 * 
		 * @return the suffix starting at "['", or null
		 */
		public String getMatchFilter()
		{
			Item itemSet = getFirstItem();
			String folderName = allFolders.get(itemSet.getFolderIndex()).toString();
		
			// A filter needs more than 4 characters ending in "']" and an opening "['". The last
			// "['" is used, so "Name ['live']" gives "['live']".
			if(folderName.length() <= 4 || folderName.charAt(folderName.length() - 1) != ']' ||
				folderName.charAt(folderName.length() - 2) != '\'')
				return null;
		
 			int openBracketPos = folderName.lastIndexOf("['");
			if(openBracketPos == -1)
				return null;
			
			return folderName.substring(openBracketPos);
		}
	}

	/** AlbumDisc contains a single disc of an album set
	 * 
	 */
	private class AlbumDisc extends CompleteAlbum
	{
		private int discNum;
		private IdentityString discTitle;
		private AlbumSet albumSet;

		public AlbumDisc(IdentityString newDiscTitle, int newDiscNum)
		{
			super(newDiscTitle);
			discNum = newDiscNum;
			discTitle = newDiscTitle;
		}
		
		@Override
		public CompleteAlbum getCompleteAlbum()
		{
			// Null until addDisc has attached the disc to a set.
			return albumSet;
		}

		public void setCompleteAlbum(AlbumSet newAlbumSet)
		{
			albumSet = newAlbumSet;
		}
		
		/** Set a default title from the disc number if the disc has no title
		 * 
		 */
		public void setDefaultTitle()
		{
			// A disc without a title gets one from its number, e.g. disc 2 becomes "Disc 2".
			// discTitle is left unchanged.
			if(getIdentityTitle() == null)
				setIdentityTitle(getIdentityValue(ALBUM_TAG, "Disc " + discNum));
		}
		
		public IdentityString getDiscTitle()
		{
			return discTitle;
		}
		
		public void setDiscTitle(IdentityString newTitle)
		{
			// copy the title to the discTitle and to the album title
			discTitle = newTitle;
			setIdentityTitle(newTitle);
		}
		
		@Override
		public int getDiscNum()
		{
			return discNum;
		}
	}			

	/** AlbumSet holds an album made up of multiple discs
	 *
	 */
	private class AlbumSet extends CompleteAlbum
	{
		private ArrayList<AlbumDisc> discs;
		private short singleDisc = -1;
		private boolean part;
		
		public AlbumSet(IdentityString newSetTitle)
		{
			super(newSetTitle);
		}
		
		@Override
		public int totalSize()
		{
			int totalItems = size();
			if(discs != null)
				for(int i = 0; i < discs.size(); ++i)
				{
					AlbumDisc disc = discs.get(i);
					if(disc != null)
						totalItems += disc.size();
				}
			return totalItems;
		}
		
		@Override
		public ArrayList<Item> getAllItems()
		{
			// With discs, a new list holds the set's own items first, then each disc's items in
			// disc number order. Missing discs are skipped.
			if(discs != null)
			{
				ArrayList<Item> allItems = new ArrayList<Item>();
				allItems.addAll(getItems());
				for(int i = 0; i < discs.size(); ++i)
				{
					AlbumDisc disc = discs.get(i);
					if(disc != null)
						allItems.addAll(disc.getItems());
				}
				return allItems;
			}
			return getItems();
		}
		
        @Override
        protected boolean compareArtistValues(IdentityString artistValue)
		{
			if (!super.compareArtistValues(artistValue))
				return false;
			
			if(discs != null)
				for(int i = 0; i < discs.size(); ++i)
				{
					AlbumDisc disc = discs.get(i);
					if(disc != null && !disc.compareArtistValues(artistValue))
						return false;
				}
			return true;			
		}      
        
        @Override
        public String getDate()
        {        
			if(DATE_TAG != -1)
			{
				String date = super.getDate();
				if(date != null)
					return date;
				
				if(discs != null)
					for(int i = 0; i < discs.size(); ++i)
					{
						AlbumDisc disc = discs.get(i);
						if(disc != null)
						{
							String discDate = disc.getDate();
							if(discDate != null)
								return discDate;
						}
					}
			}
			return null;
		}
        
		@Override
		public void copyValuesNoDup(int tag, IdentityStringListNoDup values)
		{
			super.copyValuesNoDup(tag, values);
			// The album tag is only taken from the set title, never from disc titles.
			if(discs == null || tag == ALBUM_TAG)
				return;
			for (int discIndex = 0; discIndex < discs.size(); ++discIndex)
			{
				AlbumDisc disc = discs.get(discIndex);
				if(disc != null)
					disc.copyValuesNoDup(tag, values);
			}
		}
        
		@Override
		protected Item getFirstItem()
		{
			// The set's own items come first, then the first item of the first existing disc.
			if(size() > 0)
				return get(0);
			
			// otherwise the first item of the first disc
			if(discs != null)
				for(int i = 0; i < discs.size(); ++i)
				{
					AlbumDisc disc = discs.get(i);
					if(disc != null)
						return disc.get(0);
				}
			return null;
		}
		
		@Override
		public IdentityString getFirstValue(int tag)
		{
			IdentityString value = super.getFirstValue(tag);
			
			if(value == null && discs != null)
				for(int i = 0; i < discs.size(); ++i)
				{
					AlbumDisc disc = discs.get(i);
					if(disc != null && (value = disc.getFirstValue(tag)) != null)
						return value;
				}
			return value;
		}
		
		@Override
		public int numDiscs()
		{
			return discs == null ? 0 : discs.size();
		}
		
		@Override
		protected IdentityString getArtistMatchValue()
		{
			// resort is false so computing the match value leaves the set's album artist
			// unchanged.
			IdentityString albumArtist = computeAlbumArtist(false);
			
			if (albumArtist != null && albumArtist != ALBUMARTIST_ERROR)
				return albumArtist;
			
			// otherwise use the artist value if all items of the set and its discs share it
			IdentityString currentArtistMatch = null;
			for(int i = 0; i < size(); ++i) {
                IdentityString artistMatch = get(i).computeArtistValue();
                if(currentArtistMatch == null)
                	currentArtistMatch = artistMatch;
                else if(artistMatch != currentArtistMatch)
                	return null;				
			}
			if(discs != null)
			{
				for(int j = 0; j < discs.size(); ++j)
				{
					AlbumDisc disc = discs.get(j);
					if (disc != null)
					{
						for(int i = 0; i < disc.size(); ++i) {
		                    IdentityString artistMatch = disc.get(i).computeArtistValue();
		                    if(currentArtistMatch == null)
		                    	currentArtistMatch = artistMatch;
		                    else if(artistMatch != currentArtistMatch)
		                    	return null;				
		                }
					}
				}
			}
			return currentArtistMatch;
		}

		/**
		 * Starts from the set's own album artist and lets discs override: an equal-typed disc
		 * fills a null or spreads an error marker, and a higher-typed disc replaces value and
		 * type. Lower-typed discs are ignored. Only when resort is true and a disc changed the
		 * result is it stored on the set.
		 */
		public IdentityString computeAlbumArtist(boolean resort)
		{
			IdentityString computedAlbumArtist = getAlbumArtist();
			byte computedAlbumArtistType = getArtistType();
			boolean success = false;
			if(discs != null)
				for(int i = 0; i < discs.size(); ++i)
				{
					AlbumDisc disc = discs.get(i);
					if(disc != null && disc.getAlbumArtist() != null)
					{
						if(disc.getArtistType() == computedAlbumArtistType)
						{
							if(computedAlbumArtist == null)
							{
								computedAlbumArtist = disc.getAlbumArtist();
								success = true;
							}
							
							// compare disc to the set
							else if(computedAlbumArtist != ALBUMARTIST_ERROR)
							{
								if(disc.getAlbumArtist() == ALBUMARTIST_ERROR)
								{
									computedAlbumArtist = ALBUMARTIST_ERROR;
									success = true;
								}
								else if(disc.getAlbumArtist() != computedAlbumArtist)
								{
									// Equal-typed discs with different real values should already
									// have been resolved to ALBUMARTIST_ERROR; the set value is
									// kept and only logged.
									log.error("LansaLor internal error: unresolved albumArtist conflict in album set " + getTitle());
								}
							}
						}
						
						// the disc has higher priority, use its album artist
						else if(disc.getArtistType() > computedAlbumArtistType)
						{
							computedAlbumArtist = disc.getAlbumArtist();
							computedAlbumArtistType = disc.getArtistType();
							success = true;
						}
					}
				}
			if(resort && success)
			{
				setAlbumArtist(computedAlbumArtist, computedAlbumArtistType);
			}
			return computedAlbumArtist;
		}
		
		public AlbumDisc getDisc(int searchDiscNum)
		{
			// 1-based. A missing disc gives null, and a number outside 1..numDiscs() throws.
			return discs.get(searchDiscNum - 1);
		}
		
		/**
		 * @return the singleDisc 
		 */
		public int getSingleDisc()
		{
			return singleDisc;
		}
		
		/**
		 * @param newSingleDisc the singleDisc to set
		 */
		public void setSingleDisc(int newSingleDisc)
		{
			// Cast to short, so values outside the short range wrap. -1 is the initial value.
			singleDisc = (short) newSingleDisc;
		}

		/**
		 * @return the part flag
		 */
		public boolean isPart()
		{
			return part;
		}

		/**
		 * @param newPart the part flag to set
		 */
		public void setPart(boolean newPart)
		{
			part = newPart;
		}
		
		public synchronized void addDisc(AlbumDisc albumDisc)
		{
			if(discs == null)
				discs = new ArrayList<AlbumDisc>();
			
			// discs are stored by disc number, missing discs are null entries
			int discNum = albumDisc.getDiscNum();
			while(discs.size() < discNum)
				discs.add(null);
			
			discs.set(discNum - 1, albumDisc);
			albumDisc.setCompleteAlbum(this);
		}
		
		/** Merge the items from multiple discs into the main arrayList of items.
		 * 
		 */
		public void mergeDiscs()
		{
			// Each disc's track numbers are offset by the track number of the set's last item at
			// that moment, e.g. disc 1 ending on track 12 turns disc 2 track 1 into 13. Items
			// already in the set count too. discs must be non-null here.
			for(int i = 0; i < discs.size(); ++i)
			{
				int add = size() == 0 ? 0 : get(size() - 1).getTrackNumber();
				AlbumDisc disc = discs.get(i);
				if(disc != null)
					for(int j = 0; j < disc.size(); ++j)
					{
						AudioItem audioItem = (AudioItem)disc.get(j);
						
						// continue the track numbering after the previous disc
						audioItem.setTrackNumber(audioItem.getTrackNum() + add);
						audioItem.setAlbumPart(this);
						add(audioItem);
					}
			}
			// After merging, numDiscs returns 0 and every disc-aware override falls back to the
			// set's own items.
			discs = null;
		}
	}

	/** Used for sorting items by album
	 * 
	 */
	private class AlbumItemsComparator implements Comparator<Item>
    {
        @Override
        public int compare(Item item1, Item item2)
        {
            // Order: album with null albums last, then track number, title with null titles last,
            // cache location, and finally Group before AudioItem. Equal items compare as 0 before
            // any of this.
            if(item1 == null || item2 == null)
            	throw new NullPointerException("can't compare null");

            if(item1.equals(item2))
            	return 0;
 
            // First sort by album
			CompleteAlbum completeAlbum1 = item1.getCompleteAlbum();
			CompleteAlbum completeAlbum2 = item2.getCompleteAlbum();
			
			if(completeAlbum1 != completeAlbum2)
			{
				if(completeAlbum2 == null)
					return -1;
				
				if(completeAlbum1 == null)
					return 1;
				
				int cmp = completeAlbum1.compareTo(completeAlbum2);
				if(cmp != 0)
					return cmp;
			}
			
			// Second sort by track number
    		int trackDiff = item1.getTrackNumber() - item2.getTrackNumber();
    		if(trackDiff != 0)
    			return trackDiff;
            
    		IdentityString item1Title = item1.getIdentityTitle();
    		IdentityString item2Title = item2.getIdentityTitle();
			if(item1Title != null)
			{
				if(item2Title == null)
					return -1;

				// numericSort chooses compareNumeric over compareAlpha in both comparators.
				int cmp = numericSort ? item1Title.compareNumeric(item2Title) : item1Title.compareAlpha(item2Title);
				if(cmp != 0)
					return cmp;
			}
			else if(item2Title != null)
				return 1;
			
			int cacheLocation1 = item1.getCacheLocation();
			int cacheLocation2 = item2.getCacheLocation();
			if(cacheLocation1 != cacheLocation2)
				return (int)(cacheLocation1 - cacheLocation2);
			
    		if(item1 instanceof Group && item2 instanceof AudioItem)
            	return -1;
    		if(item1 instanceof AudioItem && item2 instanceof Group)
            	return 1;
			
    		// No remaining key separates these two distinct items; they are logged and treated as
    		// equal.
    		log.error("LansaLor internal error: album items comparison failed for " + item1 + " and " + item2 +
    				", item1 title: " + item1.getTitle());           
            
    		return 0;
        }
    }

	/** Used for sorting items by title, artist and date
	 * 
	 */
	private class AllItemsComparator implements Comparator<Item>
    {
        @Override
        public int compare(Item item1, Item item2)
        {
            // Order: title, artist value, sort date, each with null last, then cache location,
            // then Group before AudioItem.
            if(item1 == null || item2 == null)
                throw new NullPointerException("can't compare null");
            
            if(item1.equals(item2))
            	return 0;
            
            // Sort first by title
            int cmp;
            IdentityString item1Title = item1.getIdentityTitle();
            IdentityString item2Title = item2.getIdentityTitle();
            
            if(item1Title != null)
            {
                if(item2Title == null)
                    return -1;
                
				cmp = numericSort ? item1Title.compareNumeric(item2Title) : item1Title.compareAlpha(item2Title);
				if(cmp != 0)
					return cmp;
            }
            else if(item2Title != null)
                return 1;

            IdentityString artist1 = item1.getArtistValue();
            IdentityString artist2 = item2.getArtistValue();
            
            if(artist1 != null)
            {
                if(artist2 == null)
                    return -1;
                
                if(numericSort)
                	cmp = artist1.compareNumeric(artist2);
                else
                	cmp = artist1.compareAlpha(artist2);
                if(cmp != 0)
                    return cmp;
            }
            else if(artist2 != null)
                return 1;

            IdentityString date1 = item1.getDateSort();
            IdentityString date2 = item2.getDateSort();
            
            if(date1 != null)
            {
                if(date2 == null)
                    return -1;
                
				cmp = numericSort ? date1.compareNumeric(date2) : date1.compareAlpha(date2);
				if(cmp != 0)
					return cmp;
            }
            else if(date2 != null)
                return 1;

			int cacheLocation1 = item1.getCacheLocation();
			int cacheLocation2 = item2.getCacheLocation();
			if(cacheLocation1 != cacheLocation2)
				return (int)(cacheLocation1 - cacheLocation2);

    		if(item1 instanceof Group && item2 instanceof AudioItem)
            	return -1;
    		if(item1 instanceof AudioItem && item2 instanceof Group)
            	return 1;
            
    		log.error("LansaLor internal error: all items comparison failed for " + item1 + " and " + item2 +
    				", item1 title: " + item1.getTitle());          
            
    		return 0;
        }
    }

	/**
	 * This class compares values with ==, so two instances with equal bytes differ except in
	 * addNoDup, which also compares bytes.
	 */
	private interface IdentityString
	{
		public byte[] getBytes();
		public boolean equalsValue(IdentityString value);
		public boolean compareEqual(byte[] value);
		public int compareAlpha(IdentityString value);
		public int compareNumeric(IdentityString value);		
		public int getCollation();
	}

}

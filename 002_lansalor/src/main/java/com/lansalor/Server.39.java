package com.lansalor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener {

	// audio item tag ids
	private int DATE_TAG;
	private int ALBUMARTIST_TAG;
	private int ARTIST_TAG;
	private int ALBUM_TAG;
	private int DISCSUBTITLE_TAG;
	private int COMMENT_TAG;
	
	// album property ids
	private int INFOFILE_PROPERTY;
	
	/**
	 * Compared by reference throughout.
	 */
	private IdentityString ALBUMARTIST_ERROR; // marker value for conflicting album artists

	private Log log;
	
	/**
	 * Tag ids below this are stored on items; ids at or above it are album-level.
	 */
	private int numItemTags;
	
	private ArrayList<IdentityString> allFolders;
	
	// info file locations for albums
	private Map<CompleteAlbum, Integer> albumInfoFileLocations;
	private Map<CompleteAlbum, Integer> albumFolderInfoFileLocations;

	// first album for each title
	private Map<IdentityString, CompleteAlbum> mergeAlbums;
	// this map holds non-first albums with identical titles
	private Map<CompleteAlbum, ArrayList<CompleteAlbum>> otherAlbumsSameTitle;

	// display format for each tag
	private TagValueFormat[] displayFormats;

	// flag indicating if INFOFILE_PROPERTY is enabled
	private boolean enableInfoFile;

	private ServerResourceBundle serverBundle;

	private interface ArtItem {
		PictureInfo getAlbumArtInfo();
	}

	private interface ItemAlbum {
		IdentityString getFirstTagValue(int tag);

		void copyValuesFirstTag(int tag, TagValueList list, int subNum);

		void copyValuesNoDup(int tag, TagValueList list, int subNum);

		String getTitle();
	}

	private interface PictureInfo extends CacheEntry {
		String getMimeType();

		int getWidth();

		int getHeight();

		String getDLNAProfile();
	}

	private interface IdentityString {
		byte[] getBytes();

		int getKey();

		boolean equalsValue(IdentityString other);

		boolean compareEqual(byte[] bytes);

		int compareNumeric(IdentityString other);

		int getCollation();

		IdentityString getIndexValue();

		IdentityString getDisplayValue();

		IdentityString getSortValue();

		IdentityString getValueCustom(int subNum);
	}

	/**
	 * The whole album: it returns itself from getCompleteAlbum and has disc number 0, while a disc
	 * returns its set.
	 */
	private class CompleteAlbum extends Album implements ItemAlbum, ArtItem {
		private int key = -1;

		public CompleteAlbum(IdentityString title) {
			super(title);
		}

		@Override
		public CompleteAlbum getCompleteAlbum() {
			return this;
		}

		@Override
		public boolean isComplete() {
			return true;
		}

		/**
		 * Logs an error and returns -1 when no key has been set.
		 */
		public int getKey() {
			if (key < 0) {
				Server.this.log.error("LansaLor internal error: key not found for album " + getTitle());
			}
			return key;
		}

		/**
		 * A key is set once; a second call reports the old and new keys and then overwrites.
		 */
		public void setKey(int key) {
			if (this.key >= 0) {
				Server.this.reportKeyError(this, getTitle(), this.key, key);
			}
			this.key = key;
		}

		public int totalSize() {
			return size();
		}

		public String getDate() {
			// -1 means the date tag is not in use; otherwise the first item with a date supplies
			// it.
			if (Server.this.DATE_TAG != -1) {
				for (int i = 0; i < size(); i++) {
					String date = get(i).getDate();
					if (date != null) {
						return date;
					}
				}
			}
			return null;
		}

		public int getDiscNum() {
			return 0;
		}

		public IdentityString getDiscSubtitle() {
			return null;
		}

		public String getDisplaySubtitle() {
			return null;
		}

		public IdentityString getAlbumArtist() {
			byte artistType = getArtistType();
			// Only artist types 3 and 4 yield an album artist; the warnings label type 4 as
			// ALBUMARTIST.
			if (artistType != 4 && artistType != 3) {
				return null;
			}
			return getArtist();
		}

		@Override
		public IdentityString getFirstTagValue(int tag) {
			if (tag == Server.this.ALBUM_TAG) {
				return getIdentityTitle();
			}
			for (int i = 0; i < size(); i++) {
				IdentityString value = get(i).getFirstTagValue(tag);
				if (value != null) {
					return value;
				}
			}
			return null;
		}

		@Override
		public void copyValuesFirstTag(int tag, TagValueList list, int subNum) {
			if (tag == Server.this.ALBUM_TAG) {
				IdentityString identityTitle = getIdentityTitle();
				if (identityTitle instanceof IdentityStringCustom) {
					list.add(((IdentityStringCustom) identityTitle).getValueCustom(subNum));
				} else {
					list.add(identityTitle);
				}
			} else if (tag == Server.this.ALBUMARTIST_TAG) {
				IdentityString albumArtist = getAlbumArtist();
				if (albumArtist != null) {
					if (albumArtist instanceof IdentityStringCustom) {
						list.add(((IdentityStringCustom) albumArtist).getValueCustom(subNum));
					} else {
						list.add(albumArtist);
					}
				}
			} else {
				copyValuesNoDup(tag, list, subNum);
			}
		}

		@Override
		public void copyValuesNoDup(int tag, TagValueList list, int subNum) {
			if (tag == Server.this.ALBUM_TAG) {
				IdentityString identityTitle = getIdentityTitle();
				if (identityTitle instanceof IdentityStringCustom) {
					list.addNoDup(((IdentityStringCustom) identityTitle).getValueCustom(subNum));
				} else {
					list.addNoDup(identityTitle);
				}
			} else if (tag == Server.this.ALBUMARTIST_TAG) {
				IdentityString albumArtist = getAlbumArtist();
				if (albumArtist != null) {
					if (albumArtist instanceof IdentityStringCustom) {
						list.addNoDup(((IdentityStringCustom) albumArtist).getValueCustom(subNum));
					} else {
						list.addNoDup(albumArtist);
					}
				}
			} else {
				// Tag ids below numItemTags are read from items; higher ids are album properties
				// such as INFOFILE_PROPERTY.
				if (tag < Server.this.numItemTags) {
					// startSize makes the comment check stop at the first item that adds a value,
					// even when list already held values.
					int startSize = list.size();
					for (int i = 0; i < size(); i++) {
						get(i).copyValuesNoDup(tag, list, subNum);
						// only the first item with a comment contributes
						if (tag == Server.this.COMMENT_TAG && list.size() > startSize) {
							return;
						}
					}
					return;
				}
				if (tag == Server.this.INFOFILE_PROPERTY) {
					Integer infoFileLocation = getInfoFileLocation();
					if (infoFileLocation != null) {
						list.addNoDup(Server.this.getCachedInfoFile(infoFileLocation.intValue()).getURI());
					}
				}
			}
		}

		/**
		 * Single artist only when every item holds the same instance as the first value; otherwise
		 * uses the combined display value.
		 */
		public void createArtistValue() {
			IdentityString firstValue = getFirstValue(Server.this.ARTIST_TAG);
			if (firstValue == null) {
				setAlbumArtist(null);
			} else if (compareArtistValues(firstValue)) {
				Server.this.log.debug("album=" + getTitle() + " singleArtist=" + firstValue);
				setSingleArtist(firstValue);
			} else {
				IdentityString displayValue = Server.this.getArtistDisplayValue(this);
				Server.this.log.debug("album=" + getTitle() + " multipleArtists=" + displayValue);
				setMultipleArtists(displayValue);
			}
		}

		// true if every item has this artist value (compared by identity)
		protected boolean compareArtistValues(IdentityString artist) {
			for (int i = 0; i < size(); i++) {
				if (artist != get(i).getArtistValue()) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Artist values rank by artistType. A higher type replaces the album artist. An equal type
		 * must match by identity, or the album becomes ALBUMARTIST_ERROR. A lower type or a null
		 * artist leaves the album artist unchanged.
		 */
		public void addAudioItem(AudioItem item, IdentityString artist, byte artistType, int pictureFlag) {
			CompleteAlbum completeAlbum = getCompleteAlbum();
			if (artist != null && artistType >= getArtistType()) {
				// Equal or lower types keep the error marker in place; only a real value with a
				// higher type replaces it.
				if (artist == Server.this.ALBUMARTIST_ERROR) {
					if (getArtist() != Server.this.ALBUMARTIST_ERROR) {
						setAlbumArtist(Server.this.ALBUMARTIST_ERROR, artistType);
						removeAlbumArtistTags();
					} else if (artistType > getArtistType()) {
						setArtistType(artistType);
					}
					add(item);
				} else if (getArtist() == null) {
					setAlbumArtist(artist, artistType);
					// Items that carry the chosen album artist go to the front, so get(0) always
					// holds the current value; the conflict warning below reports it as the first
					// conflicting item.
					add(0, item);
				} else if (artistType > getArtistType()) {
					if (getArtist() != artist && getArtist() != Server.this.ALBUMARTIST_ERROR) {
						removeAlbumArtistTags();
					}
					setAlbumArtist(artist, artistType);
					add(0, item);
				} else {
					if (getArtist() != artist && getArtist() != Server.this.ALBUMARTIST_ERROR) {
						Server.this.log.warning("Warning: conflicting " + (artistType == 4 ? "ALBUMARTIST" : "ALBUM ARTIST")
								+ " values ignored for album " + completeAlbum.getTitle());
						if (this instanceof AlbumDisc) {
							Server.this.log.warning(" on disc " + ((AlbumDisc) this).getDiscNum());
						}
						Server.this.log.warning(" first conflicting value: " + getArtist());
						Server.this.log.warning(" first conflicting item: " + get(0).getTitle());
						Server.this.log.warning(" second conflicting value: " + artist);
						Server.this.log.warning(" second conflicting item: " + item.getTitle());
						setAlbumArtist(Server.this.ALBUMARTIST_ERROR);
						// The new item is not in the album yet, so removeAlbumArtistTags would
						// miss it and its tag is removed here. Only tags below numItemTags are
						// stored on items.
						if (Server.this.ALBUMARTIST_TAG < Server.this.numItemTags) {
							item.removeTag(Server.this.ALBUMARTIST_TAG);
						}
						removeAlbumArtistTags();
					}
					add(item);
				}
			} else {
				add(item);
			}
			item.setAlbumPart(this);
			if (pictureFlag != 0) {
				setPictureItem(item);
			}
		}

		public void removeAlbumArtistTags() {
			if (Server.this.ALBUMARTIST_TAG < Server.this.numItemTags) {
				for (int i = 0; i < size(); i++) {
					get(i).removeTag(Server.this.ALBUMARTIST_TAG);
				}
			}
		}

		/**
		 * Moves album's items into this one and reconciles artist, subtitle, art and info file.
		 * album's own item list is not cleared.
		 */
		public void mergeContents(CompleteAlbum album) {
			IdentityString otherArtist = album.getArtist();
			if (otherArtist != null) {
				IdentityString thisArtist = getArtist();
				if (album.getArtistType() == getArtistType()) {
					if (thisArtist == null) {
						setAlbumArtist(otherArtist);
					} else if (thisArtist == Server.this.ALBUMARTIST_ERROR) {
						if (otherArtist != Server.this.ALBUMARTIST_ERROR) {
							album.removeAlbumArtistTags();
						}
					} else if (otherArtist == Server.this.ALBUMARTIST_ERROR) {
						setAlbumArtist(Server.this.ALBUMARTIST_ERROR);
						removeAlbumArtistTags();
					} else if (otherArtist != thisArtist) {
						Server.this.log.warning("Warning: conflicting "
								+ (getArtistType() == 4 ? "ALBUMARTIST" : "ALBUM ARTIST") + " values ignored for album "
								+ getCompleteAlbum().getTitle());
						Server.this.log.warning(" "
								+ (this instanceof AlbumDisc ? "disc " + ((AlbumDisc) this).getDiscNum() : "album")
								+ ": " + getArtist());
						Server.this.log.warning(" "
								+ (album instanceof AlbumDisc ? "disc " + ((AlbumDisc) album).getDiscNum() : "album")
								+ ": " + album.getArtist());
						setAlbumArtist(Server.this.ALBUMARTIST_ERROR);
						removeAlbumArtistTags();
						album.removeAlbumArtistTags();
					}
				} else if (album.getArtistType() > getArtistType()) {
					if (thisArtist != Server.this.ALBUMARTIST_ERROR && thisArtist != null && thisArtist != otherArtist) {
						removeAlbumArtistTags();
					}
					setAlbumArtist(otherArtist);
					setArtistType(album.getArtistType());
				} else if (otherArtist != Server.this.ALBUMARTIST_ERROR && otherArtist != thisArtist) {
					album.removeAlbumArtistTags();
				}
			}
			IdentityString otherSubtitle = album.getDiscSubtitle();
			if (otherSubtitle != null) {
				IdentityString thisSubtitle = getDiscSubtitle();
				if (thisSubtitle == null) {
					((AlbumDisc) this).setDiscTitle(otherSubtitle);
				} else if (thisSubtitle != otherSubtitle) {
					Server.this.log.warning("Warning: conflicting DISCSUBTITLE value '" + otherSubtitle
							+ "' ignored for disc '" + thisSubtitle + "' of album '" + getCompleteAlbum().getTitle()
							+ "'");
				}
			}
			for (int i = 0; i < album.size(); i++) {
				((AudioItem) album.get(i)).setAlbumPart(this);
			}
			getItems().addAll(album.getItems());
			AudioItem pictureItem = album.getPictureItem();
			if (pictureItem != null) {
				setPictureItem(pictureItem);
			}
			// Zero means no location. This album keeps its own and takes album's only when unset.
			if (getArtFileLocation() == 0) {
				if (Server.this.log.isTrace()) {
					Server.this.log.trace("mergeContents: setting art file location for "
							+ (this instanceof AlbumDisc ? "disc " + ((AlbumDisc) this).getDiscNum() : "album"));
				}
				setArtFileLocation(album.getArtFileLocation());
			}
			if (getFolderArtFileLocation() == 0) {
				if (Server.this.log.isTrace()) {
					Server.this.log.trace("mergeContents: setting folder art file location for "
							+ (this instanceof AlbumDisc ? "disc " + ((AlbumDisc) this).getDiscNum() : "album"));
				}
				setFolderArtFileLocation(album.getFolderArtFileLocation());
			}
			// Explicit info files beat folder ones. If this has no info location, it takes album's
			// info location; failing that, it takes album's folder location when it has none of
			// its own. Each location is removed from album's map entry as it is read.
			if (Server.this.enableInfoFile) {
				Integer infoLocation = Server.this.albumInfoFileLocations.remove(album);
				Integer folderInfoLocation = infoLocation == null ? Server.this.albumFolderInfoFileLocations.remove(album)
						: null;
				if (!Server.this.albumInfoFileLocations.containsKey(this)) {
					if (infoLocation != null) {
						Server.this.albumInfoFileLocations.put(this, infoLocation);
					} else if (folderInfoLocation != null && !Server.this.albumFolderInfoFileLocations.containsKey(this)) {
						Server.this.albumFolderInfoFileLocations.put(this, folderInfoLocation);
					}
				}
			}
		}

		public int numDiscs() {
			return 0;
		}

		// find the next album with this title whose artist matches, starting after previous (null to start)
		public CompleteAlbum getNextArtistMatch(CompleteAlbum album, CompleteAlbum previous) {
			CompleteAlbum skipUntil = previous;
			IdentityString artistMatchValue = album.getArtistMatchValue();
			// Checks this first, then the same-title list. If previous is this, the search resumes
			// at the start of the list; if previous is in the list, it resumes after it. A
			// previous that is never found yields null.
			if (skipUntil == null) {
				if (Server.equalsIdentityValue(getArtistMatchValue(), artistMatchValue)) {
					return this;
				}
			} else if (skipUntil == this) {
				skipUntil = null;
			}
			ArrayList<CompleteAlbum> list = Server.this.otherAlbumsSameTitle.get(this);
			if (list == null) {
				return null;
			}
			for (int i = 0; i < list.size(); i++) {
				CompleteAlbum other = list.get(i);
				if (skipUntil == null) {
					if (Server.equalsIdentityValue(other.getArtistMatchValue(), artistMatchValue)) {
						return other;
					}
				} else if (skipUntil == other) {
					skipUntil = null;
				}
			}
			return null;
		}

		/**
		 * With no usable album artist, falls back to the items' artists. Returns null if they
		 * differ or the album is empty.
		 */
		protected IdentityString getArtistMatchValue() {
			IdentityString artist = getArtist();
			if (artist != null && artist != Server.this.ALBUMARTIST_ERROR) {
				return artist;
			}
			IdentityString result = null;
			for (int i = 0; i < size(); i++) {
				IdentityString itemArtist = get(i).computeArtistValue();
				if (result == null) {
					result = itemArtist;
				} else if (itemArtist != result) {
					return null;
				}
			}
			return result;
		}

		public void addAlbumSameTitle(CompleteAlbum album) {
			ArrayList<CompleteAlbum> list = Server.this.otherAlbumsSameTitle.get(this);
			if (list == null) {
				list = new ArrayList<>();
				Server.this.otherAlbumsSameTitle.put(this, list);
			}
			list.add(album);
		}

		/**
		 * Puts set where this stood in the title index: either as the first album for its title in
		 * mergeAlbums, or in that album's same-title list.
		 */
		public void replaceAlbum(AlbumSet set) {
			IdentityString identityTitle = getIdentityTitle();
			CompleteAlbum album = Server.this.mergeAlbums.get(identityTitle);
			if (album == this) {
				Server.this.mergeAlbums.put(identityTitle, set);
				return;
			}
			ArrayList<CompleteAlbum> list = Server.this.otherAlbumsSameTitle.get(album);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i) == this) {
						list.set(i, set);
						return;
					}
				}
			}
			Server.this.log.error("LansaLor internal error: replaceAlbum failed for album " + identityTitle);
		}

		// trailing "['...']" part of the first item's folder name, if any
		public String getMatchFilter() {
			Item firstItem = getFirstItem();
			String s = Server.this.allFolders.get(firstItem.getFolderIndex()).getIndexValue()
					.toString();
			// Example: folder "Greatest Hits ['remaster']" gives "['remaster']". A bare "['']" is
			// too short and gives null.
			if (s.length() > 4 && s.charAt(s.length() - 1) == ']' && s.charAt(s.length() - 2) == '\'') {
				int lastIndexOf = s.lastIndexOf("['");
				if (lastIndexOf != -1) {
					return s.substring(lastIndexOf);
				}
			}
			return null;
		}
	}

	private class AlbumDisc extends CompleteAlbum {
		private int discNum;
		private IdentityString discTitle;
		private AlbumSet albumSet;

		public AlbumDisc(IdentityString discTitle, int discNum) {
			super(discTitle);
			this.discNum = discNum;
			this.discTitle = discTitle;
		}

		@Override
		public CompleteAlbum getCompleteAlbum() {
			return albumSet;
		}

		@Override
		public String getDisplayTitle() {
			String s = Server.this.displayFormats[Server.this.ALBUM_TAG].format(getCompleteAlbum(), 2);
			if (s != null) {
				return getDisplaySubtitle() + " : " + s;
			}
			return getDisplaySubtitle();
		}

		public void setCompleteAlbum(AlbumSet albumSet) {
			this.albumSet = albumSet;
		}

		public void setDefaultTitle() {
			// A disc without a subtitle gets a title built from the "text.disc" resource and the
			// disc number.
			if (getIdentityTitle() == null) {
				setIdentityTitle(Server.this.getIdentityValue(Server.this.DISCSUBTITLE_TAG,
						MessageFormat.format(Server.this.serverBundle.getString("text.disc"), Integer.valueOf(discNum))));
			}
		}

		public IdentityString getDiscTitle() {
			return discTitle;
		}

		public void setDiscTitle(IdentityString discTitle) {
			this.discTitle = discTitle;
			setIdentityTitle(discTitle);
		}

		@Override
		public int getDiscNum() {
			return discNum;
		}

		@Override
		public IdentityString getDiscSubtitle() {
			return discTitle;
		}

		@Override
		public String getDisplaySubtitle() {
			String s = Server.this.displayFormats[Server.this.DISCSUBTITLE_TAG].format(this, 2);
			if (s != null) {
				return s;
			}
			return getTitle();
		}

		@Override
		public IdentityString getAlbumArtist() {
			// albumSet must be set through setCompleteAlbum before this or getCompleteAlbum is
			// used.
			return albumSet.getAlbumArtist();
		}

		/**
		 * Art lookup order is the disc art file, then the disc picture item, then the whole
		 * album's art. The URI prefix is set on the returned info on every call.
		 */
		@Override
		public PictureInfo getAlbumArtInfo() {
			if (artFileLocation != 0) {
				return Server.this.getCachedPictureInfo(artFileLocation);
			}
			if (pictureItem != null) {
				PictureInfo pictureInfo = pictureItem.getCachedItem().getPictureInfo();
				pictureInfo.setURIPrefix(pictureItem.getContextDirPrefix());
				return pictureInfo;
			}
			return getCompleteAlbum().getAlbumArtInfo();
		}

		/**
		 * Lookup order is disc info file, album info file, disc folder info, album folder info;
		 * the first non-null one wins.
		 */
		@Override
		public Integer getInfoFileLocation() {
			Integer discLocation = Server.this.albumInfoFileLocations.get(this);
			if (discLocation != null) {
				return discLocation;
			}
			CompleteAlbum completeAlbum = getCompleteAlbum();
			Integer albumLocation = Server.this.albumInfoFileLocations.get(completeAlbum);
			if (albumLocation != null) {
				return albumLocation;
			}
			Integer discFolderLocation = Server.this.albumFolderInfoFileLocations.get(this);
			if (discFolderLocation != null) {
				return discFolderLocation;
			}
			Integer albumFolderLocation = Server.this.albumFolderInfoFileLocations.get(completeAlbum);
			if (albumFolderLocation != null) {
				return albumFolderLocation;
			}
			return null;
		}
	}
}

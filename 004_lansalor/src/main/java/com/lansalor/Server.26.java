/*
 * Serves a folder tree of playlists and items as browsable containers that write UPnP DIDL
 * container XML, and adds album search over a folder's contents. The folder tree lives in the
 * shared parentFolders, childFolders and siblingFolders arrays indexed by folder number, and
 * allFolders holds the folder names. A FolderContainer narrows the item and playlist lists it
 * inherits to its own subtree on first populate, then lists its direct children either sorted or
 * split into alphabetical groups. Child keys resolve through childObject, either to reserved views
 * or to numeric positions from get. Failures surface as ActionException carrying one of the three
 * ActionError codes.
 */
package com.lansalor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.solnonix.net.device.ActionError;

/**
 * The comparators, sort flags and group settings are instance state read by every inner container,
 * so changing numericSort or folderSortTags changes how later populates order their lists.
 */
public class Server implements Component, PropertyCallback {
	/**
	 * These codes ride on ActionException: 701 when a key names no object, 710 when it names a
	 * non-container, and 720 when a container can't serve the request.
	 */
	public final static ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
	public final static ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);
	public final static ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);
	/**
	 * Labels for the middle groups; there are alphaChars.length + 2 groups in all, index 0 shown
	 * as "#", the last as "+", and group i between them shown as alphaChars[i - 1].
	 */
	private static char[] alphaChars;
	private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();
	private final FolderItemsComparator FOLDER_ITEMS_COMPARATOR = new FolderItemsComparator();
	private final FolderComparator FOLDER_COMPARATOR = new FolderComparator();
	/**
	 * Index into minAlphaGroups that picks the entry count at which a folder switches to
	 * alphabetical groups.
	 */
	private int FOLDER_ALPHA;
	/**
	 * populateArtists appends this to the end of every artist's item list after the artists are
	 * sorted.
	 */
	private Item ITEMS_UNSORTED;
	/**
	 * When non-null, folder item lists are sorted with FOLDER_ITEMS_COMPARATOR, otherwise with
	 * ALBUM_ITEMS_COMPARATOR.
	 */
	private int[] folderSortTags;
	/**
	 * Compared by reference: a folder whose items list is still this exact list gets no extra
	 * tag-view entry.
	 */
	private ArrayList<Item> allItems;
	private ArrayList<IdentityString> allFolders;
	/**
	 * The tree is kept as parent, first-child and next-sibling links indexed by folder number, and
	 * '\0' ends a child or sibling chain.
	 */
	private FolderCharArray parentFolders;
	private FolderCharArray siblingFolders;
	private FolderCharArray childFolders;
	/**
	 * A location of 0 means the folder has no art.
	 */
	private FolderArtLocations folderArtLocations;
	private boolean showExtras;
	private boolean numericSort;
	private int[] minAlphaGroups;

	/**
	 * Groups items under one artist value; ordering reads numericSort when each comparison runs,
	 * not when the object is built.
	 */
	private class ArtistItems implements Comparable<ArtistItems> {
		private IdentityString artistValue;
		private ArrayList<Item> items = new ArrayList<Item>();

		public ArtistItems(IdentityString artistValue) {
			this.artistValue = artistValue;
		}

		public int compareTo(ArtistItems other) {
			if (other == null)
				throw new NullPointerException("can't compare null");

			return numericSort ? artistValue.compareNumeric(other.artistValue)
					: artistValue.compareAlpha(other.artistValue);
		}

		public boolean equals(ArtistItems other) {
			return artistValue.equals(other.artistValue);
		}

		public IdentityString getArtistValue() {
			return artistValue;
		}

		public ArrayList<Item> getItems() {
			return items;
		}
	}
	
	/**
	 * Unchecked so it can leave get and childObject freely; the one-argument constructor leaves
	 * the error code null.
	 */
	private static class ActionException extends RuntimeException {
		private ActionError error;
		
		public ActionException(String detail) {
			super(detail);
		}
		
		public ActionException(String message, ActionError error) {
			super(message);
			this.error = error;
		}
		
		public ActionError getError() {
			return error;
		}
	}

	/**
	 * getParent resolves parentID through findContainer on every call rather than keeping a
	 * reference.
	 */
	private abstract class Contained {
		protected String title;
		protected String id;
		protected String parentID;

		public Contained(String title, String id, String parentID) {
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}

		public String getID() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Container<? extends Contained> getParent() {
			return findContainer(parentID);
		}

		/**
		 * Containers refuse this with code 720; only subclasses that override it can supply an
		 * item.
		 */
		public Item getSortableItem() {
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id,
					ACTION_ERROR_720);
		}

		public abstract void getDIDL(StringBuilder sb, String urlBase, String extra);
	}

	private interface PictureInfo {
		String getMimeType();

		int getWidth();

		int getHeight();

		void setURIPrefix(String prefix);

		String getPictureURI();

		void readDataCache(DataInputStream in) throws IOException;

		boolean readData(long position) throws IOException;

		void writeData(DataOutputStream out) throws IOException;

		String getDLNAProfile();
	}

	private interface IdentityString {
		byte[] getBytes();

		boolean equalsValue(IdentityString other);

		boolean compareEqual(byte[] bytes);

		int compareAlpha(IdentityString other);

		int compareNumeric(IdentityString other);

		int getCollation();
	}

	/**
	 * itemsFolder is the ancestor whose lists this container received, and alphaSelect is -1 for
	 * an unfiltered folder or a group index for a group view.
	 */
	private class FolderContainer extends Container<Contained> {
		private int folderIndex;
		private ArrayList<Playlist> playlists;
		private ArrayList<Item> items;
		private int itemsFolder;
		private int alphaSelect;
		private ArrayList<Integer> subFolderList;
		private ArrayList<Playlist> playlistList;
		private ArrayList<Item> itemList;
		private ArrayList<Integer> alphaSelections;
		private ArrayList<String> alphaNames;
		private boolean hidden;
		private ArrayList<Album> albums;
		private ArrayList<ArtistItems> artists;

		public FolderContainer(String title, String id, String parentID, int folderIndex, ArrayList<Playlist> playlists,
				ArrayList<Item> items, int itemsFolder, int alphaSelect) {
			super(title, id, parentID);
			this.folderIndex = folderIndex;
			this.playlists = playlists;
			this.items = items;
			this.itemsFolder = itemsFolder;
			this.alphaSelect = alphaSelect;
		}

		/**
		 * Runs its work once per instance; the lock keeps two concurrent browses from filling the
		 * lists twice.
		 */
		public synchronized void populate(boolean checkHidden) {
			if (populated)
				return;

			if (checkHidden) {
				// For an id such as "0$3$flist.5", the last segment is "flist.5", and index + 7
				// skips "$flist." so the parent is asked about "5".
				int index = id.lastIndexOf('$');

				if (index != -1 && id.substring(index + 1).startsWith("flist."))
					hidden = findContainer(parentID).isContentsHidden(id.substring(index + 7));
			}

			if (!hidden)
				doPopulate();

			populated = true;
		}

		// collation values below 160 go to the "#" group, 208 and above to the "+" group,
		// and the values between to the letter groups
		private void doPopulate() {
			// When this folder is below itemsFolder, each playlist and item is kept if walking up
			// from its folder meets folderIndex before reaching itemsFolder. For example, with
			// itemsFolder 1 and an item in folder 7 whose parent is 4, folder 4 keeps it. The walk
			// stops only at itemsFolder, so every chain must reach it.
			if (folderIndex != itemsFolder) {
				ArrayList<Playlist> listPlaylists = new ArrayList<Playlist>();

				for (int i = 0; i < playlists.size(); i++) {
					Playlist playlist = playlists.get(i);

					for (int index = playlist.getFolderIndex(); index != itemsFolder; index = parentFolders.get(index)) {
						if (index == folderIndex) {
							listPlaylists.add(playlist);
							break;
						}
					}
				}

				// The narrowed lists replace the inherited ones, so children created by get start
				// from this subtree and not from the whole library.
				playlists = listPlaylists;
				ArrayList<Item> listItems = new ArrayList<Item>();

				for (int i = 0; i < itemListSize(items); i++) {
					Item item = items.get(i);

					for (int index = item.getFolderIndex(); index != itemsFolder; index = parentFolders.get(index)) {
						if (index == folderIndex) {
							listItems.add(item);
							break;
						}
					}
				}

				items = listItems;
			}

			subFolderList = new ArrayList<Integer>();

			// Walks the first child, then its siblings, until the '\0' terminator.
			for (char child = childFolders.get(folderIndex); child != '\0'; child = siblingFolders.get(child)) {
				// With a group selected, a child with collation 170 is listed only in group 170 +
				// 1 - 160 = 11, and anything at 208 or above only in the last group.
				if (alphaSelect >= 0) {
					int collation = allFolders.get(child).getCollation();

					if (collation < 160) {
						if (alphaSelect == 0)
							subFolderList.add(Integer.valueOf(child));
					} else if (collation >= 208) {
						if (alphaSelect == alphaChars.length + 1)
							subFolderList.add(Integer.valueOf(child));
					} else if (alphaSelect == collation + 1 - 160)
						subFolderList.add(Integer.valueOf(child));
				} else
					subFolderList.add(Integer.valueOf(child));
			}

			playlistList = new ArrayList<Playlist>();

			for (int i = 0; i < playlists.size(); i++) {
				Playlist playlist = playlists.get(i);

				// Only direct members are listed here; deeper ones stay in the narrowed lists for
				// subfolders to use.
				if (folderIndex == playlist.getFolderIndex()) {
					if (alphaSelect >= 0) {
						int collation = playlist.getCollation();

						if (collation < 160) {
							if (alphaSelect == 0)
								playlistList.add(playlist);
						} else if (collation >= 208) {
							if (alphaSelect == alphaChars.length + 1)
								playlistList.add(playlist);
						} else if (alphaSelect == collation + 1 - 160)
							playlistList.add(playlist);
					} else
						playlistList.add(playlist);
				}
			}

			itemList = new ArrayList<Item>();

			for (int i = 0; i < itemListSize(items); i++) {
				Item item = items.get(i);

				if (folderIndex == item.getFolderIndex()) {
					if (alphaSelect >= 0) {
						int collation = item.getCollation();

						if (collation < 160) {
							if (alphaSelect == 0)
								itemList.add(item);
						} else if (collation >= 208) {
							if (alphaSelect == alphaChars.length + 1)
								itemList.add(item);
						} else if (alphaSelect == collation + 1 - 160)
							itemList.add(item);
					} else
						itemList.add(item);
				}
			}

			int folderCount = subFolderList.size();
			int playlistCount = playlistList.size();
			int itemCount = itemList.size();
			// One extra slot, position 0, holds the tag view when the folder is unfiltered, extras
			// are on, and its items were narrowed.
			int extras = alphaSelect == -1 && showExtras && items != allItems ? 1 : 0;

			// Groups replace the plain listing once the threshold is positive and reached. With a
			// threshold of 20, 12 folders, 9 items and no extra give 21 entries, so this folder
			// shows groups.
			if (alphaSelect == -1 && minAlphaGroups[FOLDER_ALPHA] > 0
					&& minAlphaGroups[FOLDER_ALPHA] <= folderCount + playlistCount + itemCount + extras) {
				boolean[] groups = new boolean[alphaChars.length + 2];

				for (int i = 0; i < folderCount; i++) {
					int collation = allFolders.get(subFolderList.get(i).intValue()).getCollation();

					if (collation < 160)
						groups[0] = true;
					else if (collation >= 208)
						groups[alphaChars.length + 1] = true;
					else
						groups[collation + 1 - 160] = true;
				}

				for (int i = 0; i < playlistCount; i++) {
					int collation = playlistList.get(i).getCollation();

					if (collation < 160)
						groups[0] = true;
					else if (collation >= 208)
						groups[alphaChars.length + 1] = true;
					else
						groups[collation + 1 - 160] = true;
				}

				for (int i = 0; i < itemCount; i++) {
					int collation = itemList.get(i).getCollation();

					if (collation < 160)
						groups[0] = true;
					else if (collation >= 208)
						groups[alphaChars.length + 1] = true;
					else
						groups[collation + 1 - 160] = true;
				}

				alphaSelections = new ArrayList<Integer>();
				alphaNames = new ArrayList<String>();

				// Walking groups in index order keeps alphaSelections and alphaNames in step, with
				// only non-empty groups appearing.
				for (int i = 0; i < groups.length; i++) {
					if (groups[i]) {
						alphaSelections.add(Integer.valueOf(i));

						if (i == 0)
							alphaNames.add("#");
						else if (i == groups.length - 1)
							alphaNames.add("+");
						else
							alphaNames.add(Character.toString(alphaChars[i - 1]));
					}
				}

				// The show-all entry, marked -2, goes first and is added only when there are at
				// least two groups.
				if (showExtras && alphaSelections.size() > 1) {
					alphaSelections.add(0, Integer.valueOf(-2));
					alphaNames.add(0, "[showAll]");
				}
			} else {
				// Sorting happens only on the plain listing; group views sort their own lists when
				// they populate.
				Collections.sort(subFolderList, FOLDER_COMPARATOR);
				Collections.sort(playlistList);

				if (folderSortTags != null)
					Collections.sort(itemList, FOLDER_ITEMS_COMPARATOR);
				else
					Collections.sort(itemList, ALBUM_ITEMS_COMPARATOR);
			}
		}

		/**
		 * Relies on populate having run. With one extra slot, 2 subfolders and 1 playlist, i = 0
		 * is the tag view, 1 and 2 are subfolders, 3 is the playlist and 4 onward are items. Child
		 * ids use the raw i, which keyToIndex in childObject maps back.
		 */
		public Contained get(int i) {
			if (hidden)
				throw new ActionException("LansaLor: FolderContainer contents hidden index out of bounds: " + i,
						ACTION_ERROR_720);

			int index = i - (alphaSelect == -1 && showExtras && items != allItems ? 1 : 0);

			if (index == -1)
				return new ShowTagView(id + "$tagview", id, title, playlists, items);

			if (alphaSelections == null) {
				if (index < subFolderList.size()) {
					int folder = subFolderList.get(index).intValue();

					// Passing folderIndex as the child's itemsFolder makes the child's narrowing
					// walk stop at this folder.
					return new FolderContainer(allFolders.get(folder).toString(),
							id + "$" + i, id, folder, playlists, items, folderIndex, -1);
				}

				index -= subFolderList.size();

				if (index < playlistList.size())
					return new PlaylistContainer(playlistList.get(index), id + "$" + i, id);

				return itemList.get(index - playlistList.size()).createContainerItem(id, i, null);
			}

			if (alphaSelections.get(index).intValue() == -2)
				return new ShowAllFolders(id + "$showaf", id, folderIndex, playlists, items);

			// A group view keeps this folder's index and lists, and differs only in alphaSelect
			// and its title.
			return new FolderContainer(alphaNames.get(index), id + "$" + i, id, folderIndex, playlists, items, folderIndex,
					alphaSelections.get(index).intValue());
		}

		/**
		 * Counts the same slots get serves. Hidden folders report 0, and a populated folder with
		 * groups reports the extra slot plus one slot for each group.
		 */
		public int size() {
			if (hidden)
				return 0;

			int extras = alphaSelect == -1 && showExtras && items != allItems ? 1 : 0;

			if (alphaSelections == null)
				return extras + subFolderList.size() + playlistList.size() + itemList.size();

			return extras + alphaSelections.size();
		}

		/**
		 * Reserved keys are checked before numeric ones, and an index out of range becomes error
		 * 701 rather than escaping as IndexOutOfBoundsException.
		 */
		public Contained childObject(String key) {
			if ("tagview".equals(key))
				return new ShowTagView(id + "$" + key, id, title, playlists, items);

			if ("showaf".equals(key))
				return new ShowAllFolders(id + "$" + key, id, folderIndex, playlists, items);

			if ("?albums".equals(key)) {
				populateAlbums();
				// The search container's constructor prefixes "$?albums" with this id, so its full
				// id is this id followed by "$?albums".
				return new AlbumSearchContainer("Album search list", "$?albums", id, albums);
			}

			if ("?items".equals(key))
				return new ItemSearchContainer("Item search list", "$?items", id, items, playlists, true);

			if ("?playlists".equals(key))
				return new PlaylistSearchContainer("Playlist search list", "$?playlists", id, playlists);

			if ("?artists".equals(key)) {
				populateArtists();
				return new ArtistSearchContainer("Artist search list", "$?artists", id, artists);
			}

			try {
				return get(keyToIndex(key, id));
			} catch(IndexOutOfBoundsException e) {
				throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid object",
						ACTION_ERROR_701);
			}
		}

		/**
		 * Any object that isn't a Container, such as an item, is rejected with code 710.
		 */
		public Container<? extends Contained> childContainer(String key) {
			Contained c = childObject(key);

			if (c instanceof Container)
				return (Container<? extends Contained>) c;

			throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid container",
					ACTION_ERROR_710);
		}

		public void getDIDL(StringBuilder sb, String urlBase, String extra) {
			append(sb, "<container id=\"", id, "\" parentID=\"", parentID);

			// childCount is written only after populate, because size reads lists that populate
			// builds.
			if (populated)
				append(sb, "\" childCount=\"", Integer.toString(size()));

			append(sb, "\" restricted=\"1\" searchable=\"1\"><dc:title>", xmlEscape(title), "</dc:title>");

			// Art is written only when a location is set and getCachedPictureInfo returns info,
			// and the DLNA profile attribute only when the info has one.
			int imageLocation = folderArtLocations.get(folderIndex);

			if (imageLocation != 0) {
				PictureInfo info = getCachedPictureInfo(imageLocation);

				if (info != null) {
					String profileID = info.getDLNAProfile();

					sb.append("<upnp:albumArtURI");

					if (profileID != null)
						append(sb, " dlna:profileID=\"", profileID, "\"");

					append(sb, ">", urlBase, xmlEscape(info.getPictureURI()), "</upnp:albumArtURI>");
				}
			}

			append(sb, "<upnp:class>object.container</upnp:class></container>");
		}

		/**
		 * Built once and cached. The same albumKeys set goes to every populateAlbumMap call for
		 * this container, covering its items and then each playlist. The albums are then sorted,
		 * and each album sorts its own items.
		 */
		private synchronized void populateAlbums() {
			if (albums == null) {
				HashSet<Item> albumKeys = new HashSet<Item>();
				Map<CompleteAlbum, Album> map = new HashMap<CompleteAlbum, Album>();

				populateAlbumMap(map, items, albumKeys);

				for (int i = 0; i < playlists.size(); i++)
					populateAlbumMap(map, playlists.get(i), albumKeys);

				albums = new ArrayList<Album>(map.values());

				Collections.sort(albums);

				for (int i = 0; i < albums.size(); i++)
					albums.get(i).sortItems();
			}
		}

		/**
		 * Same build-once pattern as populateAlbums, keyed by artist value, followed by the
		 * ITEMS_UNSORTED append to each list.
		 */
		private synchronized void populateArtists() {
			if (artists == null) {
				HashSet<Item> artistKeys = new HashSet<Item>();
				Map<IdentityString, ArtistItems> map = new HashMap<IdentityString, ArtistItems>();

				populateArtistMap(map, items, artistKeys);

				for (int i = 0; i < playlists.size(); i++)
					populateArtistMap(map, playlists.get(i), artistKeys);

				artists = new ArrayList<ArtistItems>(map.values());

				Collections.sort(artists);

				for (int i = 0; i < artists.size(); i++)
					artists.get(i).getItems().add(ITEMS_UNSORTED);
			}
		}
	}

	/**
	 * Orders folder numbers by name, using numericSort to pick the comparison, and breaks ties by
	 * folder number. Folders without a name sort after named ones. For example, two folders both
	 * named "Live", 3 and 9, compare as 3 - 9 = -6.
	 */
	private class FolderComparator implements Comparator<Integer> {
		public int compare(Integer folder1, Integer folder2) {
			if (folder1 == null || folder2 == null)
				throw new NullPointerException("can't compare null");

			if (folder1.equals(folder2))
				return 0;

			IdentityString name1 = allFolders.get(folder1);
			IdentityString name2 = allFolders.get(folder2);

			if (name1 != null) {
				if (name2 != null) {
					int result = numericSort ? name1.compareNumeric(name2) : name1.compareAlpha(name2);

					if (result != 0)
						return result;

					return folder1.intValue() - folder2.intValue();
				}

				return -1;
			}

			if (allFolders.get(folder2) != null)
				return 1;

			return folder1.intValue() - folder2.intValue();
		}
	}

	private class AlbumSearchContainer extends Container<Container<Contained>> {
		private ArrayList<Album> albums;

		public AlbumSearchContainer(String title, String id, String parentID, ArrayList<Album> albums) {
			super(title, parentID + id, parentID);
			this.albums = albums;

			sortAlbumList(albums);
		}

		/**
		 * A complete album opens as an AlbumContainer, and any other album as a list of its items.
		 */
		public Container<Contained> get(int i) {
			Album album = albums.get(i);

			if (album.isComplete())
				return new AlbumContainer(album.getCompleteAlbum(), id + "$" + i, id, false);

			return new AlbumItemList(album, id + "$" + i, id);
		}

		public int size() {
			return albums.size();
		}

		public Contained childObject(String id) {
			return childContainer(id);
		}

		/**
		 * A key out of range becomes error 701, matching FolderContainer.childObject.
		 */
		public Container<? extends Contained> childContainer(String id) {
			try {
				return get(keyToIndex(id, this.id));
			} catch(IndexOutOfBoundsException e) {
				throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object",
						ACTION_ERROR_701);
			}
		}

		/**
		 * Each filter is a field, an operator and a value. Any operator other than "contains" is
		 * treated as equality, values are compared lowercased, and a later filter for the same
		 * field replaces an earlier one. An album is added when any set filter matches. Null
		 * filters add every album, while filters naming none of the three fields add none.
		 */
		public void search(ArrayList<Contained> acc, SearchQuery query) {
			String titleContains = null;
			String titleEquals = null;
			String artistContains = null;
			String artistEquals = null;
			String genreContains = null;
			String genreEquals = null;
			ArrayList<String[]> contentFilters = query.getContentFilters();
			String[] filter;

			if (contentFilters != null) {
				for (int i = 0; i < contentFilters.size(); i++) {
					filter = contentFilters.get(i);

					if ("dc:title".equals(filter[0])) {
						if ("contains".equals(filter[1]))
							titleContains = filter[2].toLowerCase();
						else
							titleEquals = filter[2].toLowerCase();
					} else if ("upnp:artist".equals(filter[0])) {
						if ("contains".equals(filter[1]))
							artistContains = filter[2].toLowerCase();
						else
							artistEquals = filter[2].toLowerCase();
					} else if ("upnp:genre".equals(filter[0])) {
						if ("contains".equals(filter[1]))
							genreContains = filter[2].toLowerCase();
						else
							genreEquals = filter[2].toLowerCase();
					}
				}
			}

			for (int i = 0; i < albums.size(); i++) {
				if (contentFilters == null
						|| titleContains != null && albums.get(i).getIdentityTitle().toString().toLowerCase().contains(titleContains)
						|| titleEquals != null && albums.get(i).getIdentityTitle().toString().toLowerCase().equals(titleEquals)
						|| artistContains != null && albums.get(i).getAlbumArtistSearchValue().toLowerCase().contains(artistContains)
						|| artistEquals != null && albums.get(i).getAlbumArtistSearchValue().toLowerCase().equals(artistEquals)
						|| genreContains != null && getGenreSearchValue(albums.get(i).getCompleteAlbum()).toLowerCase().contains(genreContains)
						|| genreEquals != null && getGenreSearchValue(albums.get(i).getCompleteAlbum()).toLowerCase().equals(genreEquals)) {
					acc.add(get(i));
				}
			}
		}
	}

}

package com.lansalor;
import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

@SuppressWarnings("serial")
public class Server implements Component, PropertyCallback, PropertyListener
{
	private static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
	private static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);
    
	private final LastAddedPlaylistComparator LAST_ADDED_PLAYLIST_COMPARATOR = new LastAddedPlaylistComparator();

	private Log log;
	private int listViewAlbums;
	private ServerResourceBundle serverBundle;
		
	private class ItemList extends ArrayList<Item>
	{
		private Comparator<Item> sortComparator;
		
		@Override
		public boolean add(Item item)
		{
			if (sortComparator != null)
			{
				sortComparator = null;
			}
			
			return super.add(item);
		}
		
		public synchronized void sortItems(Comparator<Item> comparator)
		{
			// Skips the sort only when the same comparator instance was used last. add clears it,
			// so any addition forces a re-sort.
			if (comparator != sortComparator)
			{
				Collections.sort(this, comparator);
				sortComparator = comparator;
			}
		}
		
		public Item find(int index)
		{
			return get(index);
		}
	}
	
	private class AlbumList extends ArrayList<Album>
	{
		private boolean sorted;
		private Comparator<Album> sortComparator;
		
		public AlbumList()
		{
			super();
		}
		
		public AlbumList(Collection<? extends Album> c)
		{
			super(c);
		}
		
		@Override
		public synchronized boolean add(Album album)
		{
			if (sorted)
			{
				sorted = false;
			}
			
			return super.add(album);
		}
		
		public synchronized void sortAlbums()
		{
			// A null sortComparator marks natural ordering, so a previous comparator sort forces a
			// natural re-sort.
			if (!sorted || sortComparator != null)
			{
				Collections.sort(this);
				sorted = true;
				sortComparator = null;
			}
		}
		
		public synchronized void sortAlbums(Comparator<Album> comparator)
		{
			if (!sorted || comparator != sortComparator)
			{
				Collections.sort(this, comparator);
				sorted = true;
				sortComparator = comparator;
			}
		}
		
		public Album find(int index)
		{
			return get(index);
		}
	}

	private class FilterChain
	{
		private ArrayList<Filter> filters;

		public FilterChain()
		{
			filters = new ArrayList<Filter>();
		}

		/**
		 * Copies the parent's filters into a new list, so adding one filter never alters the
		 * parent chain.
		 */
		public FilterChain(FilterChain fc, Filter filter)
		{
			filters = new ArrayList<Filter>();
			filters.addAll(fc.filters);
			filters.add(filter);
		}

		public boolean containsFilter(int filterType, IdentityString filterData)
		{
			for (int i = 0; i < filters.size(); i++)
			{
				if (filters.get(i).matches(filterType, filterData))
				{
					return true;
				}
			}
			return false;
		}

		public boolean containsFilter(int filterType)
		{
			for (int i = 0; i < filters.size(); i++)
			{
				if (filters.get(i).matches(filterType))
				{
					return true;
				}
			}
			return false;
		}
	}

	@SuppressWarnings("serial")
	private static class ActionException extends RuntimeException
	{
		private ActionError error;
		
		/**
		 * Leaves the error null.
		 */
		public ActionException(String message)
		{
			super(message);
		}
	
		public ActionException(String message, ActionError error)
		{
			super(message);
			this.error = error;
		}
		
		public ActionError getError()
		{
			return error;
		}
	}
	
	private abstract class Contained implements Comparable<Contained>
	{
		protected String title;
		protected String id;
		protected String parentID;
		
		public Contained(String title, String id, String parentID)
		{
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}
		
		@Override
		public int compareTo(Contained c)
		{
			// A null argument sorts after this object.
			if (c != null)
			{
				return title.compareTo(c.title);
			}
			else
			{
				return -1;
			}
		}

		public abstract void getDIDL(StringBuilder sb, String upnpHost, String server);

		public String getTitle()
		{
			return title;
		}
		
		public String getID()
		{
			return id;
		}
		
		public String getParentID()
		{
			return parentID;
		}
		
		public Container<? extends Contained> getParent()
		{
			return findContainer(parentID);
		}

		public Item getSortableItem()
		{
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
		}
	}

	private interface CacheItem extends ContainedItem
	{
		int getCacheLocation();
		ContainedItem createAlias(String aliasID);
		String getItemPath();
		String getItemAbsolutePath();
	}

	private interface PictureInfo extends CacheEntry
	{
		String getMimeType();
		int getWidth();
		int getHeight();
		String getDLNAProfile();
	}
	
	private class RecentContainer extends Container<Contained>
	{
		private ItemList items;
		private ArrayList<Playlist> playlists;
		private LastItemsMap lastItems;
		private FilterChain filterChain;
		
		private ItemList itemList;
		private ArrayList<Playlist> recentPlaylists;
		private AlbumList albumList;
		private ItemList nonAlbumItems;
		private int indexValues[];
		private AgeGroups ageGroups;
		private AgeGroupFilter[] ageGroupFilters;
		private long lastItemsModified;
		private ZonedDateTime lastRefreshDay;
		private int lastListViewAlbums;
		
		public RecentContainer(String title, String id, String parentID, Container<? extends Contained> parent,
			ItemList items, ArrayList<Playlist> playlists, LastItemsMap lastItems, FilterChain filterChain)
		{
			super(title, id, parentID, parent);
			this.items = items;
			this.playlists = playlists;
			this.lastItems = lastItems;
			this.filterChain = filterChain;
		}
		
		private void doPopulate()
		{
			ItemList iterIdxList = new ItemList();
			ArrayList<Playlist> iterPlaylists = new ArrayList<Playlist>();
			AlbumList iterAlbumList;
			ageGroups = new AgeGroups();
			ItemList iterNoAlbums = new ItemList();
			int[] iterIndex = null;

			lastItems.readLock().lock();
			try
			{
				int i;

				HashMap<CompleteAlbum, Album> iterHashMap = new HashMap<CompleteAlbum, Album>();
				
				// Only items that have a last time are included. Tracks are grouped into albums by
				// their complete album, and tracks without one go to the non-album list.
				for (i = 0; i < items.size(); i++)
				{
					Item item = items.get(i);
					Long itemTime = lastItems.get(item);

					if (itemTime != null)
					{
						iterIdxList.add(item);

						ageGroups.addItemTime(itemTime);
						
						CompleteAlbum completeAlbum = item.getCompleteAlbum();
						Album album;
						if (completeAlbum != null)
						{
							album = iterHashMap.get(completeAlbum);
							if (album == null)
							{
								album = new Album(completeAlbum.getIdentityTitle());
								iterHashMap.put(completeAlbum, album);
							}
							album.add(item);
						}
						else
						{
							iterNoAlbums.add(item);							
						}
					}
				}

				iterAlbumList = new AlbumList(iterHashMap.values());
				iterAlbumList.sortAlbums(getLastAlbumComparator(lastItems));
				iterNoAlbums.sortItems(getLastItemComparator(lastItems));
				
				for (i = 0; i < playlists.size(); i++)
				{
					Playlist playlist = playlists.get(i);
					Long itemTime = lastItems.get(playlist);

					if (itemTime != null)
					{
						iterPlaylists.add(playlist);

						ageGroups.addItemTime(itemTime);
					}
				}
				
				Collections.sort(iterPlaylists, LAST_ADDED_PLAYLIST_COMPARATOR);

				// Captured under the same read lock as the scan, so refreshContents sees any later
				// change as a newer modified value.
				lastItemsModified = lastItems.getModified();

				// At most listViewAlbums albums gives a flat list view with a merged index. More
				// albums gives age-group folders, and indexValues is left null.
				if (iterAlbumList.size() <= listViewAlbums)
				{
					int nextAlbum = 0;
					int size = iterAlbumList.size();
					long noAlbumsDate = 0;
					long playlistDate = 0;
					if (iterNoAlbums.size() > 0)
					{
						// Cannot unbox null: only items with a time entered iterNoAlbums, and the
						// read lock is still held. The first entry is the newest because the list
						// was just sorted by last time.
						noAlbumsDate = lastItems.get(iterNoAlbums.get(0));
						size++;
					}
					if (iterPlaylists.size() > 0)
					{
						playlistDate = lastItems.get(iterPlaylists.get(0));
						size++;
					}

					iterIndex = new int[size];

					// merge albums, non-album items (-1) and playlists (-2) by most recent time
					for (i = 0; i < size; i++)
					{
						long albumDate;
						
						if (nextAlbum < iterAlbumList.size())
						{
							Album album = iterAlbumList.get(nextAlbum);
							albumDate = getAlbumTime(album, lastItems);
						}
						else
						{
							albumDate = 0;
						}

						// An album wins only when strictly newer than both groups. A tie between
						// the non-album group and playlists goes to playlists. Zeroing a group's
						// date after it is placed keeps it from being placed again.
						if (albumDate > noAlbumsDate && albumDate > playlistDate)
						{
							iterIndex[i] = nextAlbum++;
						}
						else
						{
							if (noAlbumsDate > playlistDate)
							{
								iterIndex[i] = -1;
								noAlbumsDate = 0;
							}
							else
							{
								iterIndex[i] = -2;
								playlistDate = 0;
							}
						}
					}
				}
			}
			finally
			{
				lastItems.readLock().unlock();
			}

			// Results are built in locals and published only after the lock is released. The
			// callers populate and refreshContents are synchronized with get, size and
			// childContainer.
			itemList = iterIdxList;
			recentPlaylists = iterPlaylists;
			lastListViewAlbums = listViewAlbums;

			if (iterAlbumList.size() > listViewAlbums)
			{
				// Age groups are relative to today, so the day is kept to force a rebuild when it
				// changes. List view sets it null, so day changes never trigger a rebuild there.
				lastRefreshDay = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS);
				ageGroupFilters = ageGroups.getFilters(lastItems);

				albumList = null;
				nonAlbumItems = null;
				indexValues = null;
			}
			else
			{
				lastRefreshDay = null;
				ageGroupFilters = null;

				albumList = iterAlbumList;
				nonAlbumItems = iterNoAlbums;
				indexValues = iterIndex;
			}
		}

		@Override
    	public synchronized void populate(boolean populateAll)
    	{
    		// Builds once. Later changes are picked up by refreshContents.
    		if (!populated)
			{
				doPopulate();
	
	        	setPopulated();
			}
    	}

		@Override
		public synchronized Contained get(int index)
		{
			// A null index means age-group mode, where each position is one age group.
			if (indexValues == null)
			{
				if (index < ageGroupFilters.length)
				{
					return new TagContainer(ageGroups.getTitle(index), this.id + "$!" + index, this.id, this,
						ageGroupFilters[index], recentPlaylists, itemList, filterChain, null);
				}
			}
			else
			{
				int value = indexValues[index];
	
				if (value >= 0)
				{
					Album album = albumList.get(value);
					int albumKey = album.getCompleteAlbum().getKey();
	
					// Complete albums open as the full album. Otherwise only the recently added
					// tracks of that album are listed.
					if (album.isComplete())
					{
						return new AlbumContainer(album.getCompleteAlbum(), this.id + "$*a" + albumKey, this.id, this, false);
					}
					else
					{
						return new AlbumItemListContainer(album, this.id + "$" + albumKey, this.id, this, null);
					}
				}
				else if (value == -1)
				{
					return new ItemListContainer(serverBundle.getString("text.no_album"), "$noalbum", id, this, nonAlbumItems, -1, null);
				}
				else if (value == -2)
				{
					// The plural text is chosen only when there is more than one playlist, and the
					// count is passed to the format.
					String title = MessageFormat.format(serverBundle.getString(
						recentPlaylists.size() > 1 ? "text.playlists" : "text.playlist"), recentPlaylists.size());
					return new PlaylistListContainer(title, "$playlists", id, this, recentPlaylists, getFolderArtName("text.playlists"));
				}
			}

			// Reached only in age-group mode when the index is at or past the number of groups.
			throw new ActionException("LansaLor: RecentContainer index out of bounds: " + index, ACTION_ERROR_720);
		}

		@Override
		public synchronized int size()
		{
			if (indexValues == null)
			{
				return ageGroupFilters.length;
			}
			else
			{
				return indexValues.length;
			}
		}
	
		@Override
		public Contained childObject(String title)
		{
			return childContainer(title);
		}

		@Override
		public synchronized Container<? extends Contained> childContainer(String title)
		{
			if (indexValues == null)
			{
				// Age-group children are addressed as '!' followed by the group number.
				if (title.charAt(0) == '!')
				{
					int key = keyToInt(title, id, 1);
					if (key < ageGroupFilters.length && ageGroupFilters[key] != null)
					{
						return new TagContainer(ageGroups.getTitle(key), this.id + "$!" + key, this.id, this,
							ageGroupFilters[key], recentPlaylists, itemList, filterChain, null);
					}
				}

				throw new ActionException("LansaLor: " + this.id + "$" + title + " isn't a valid object", ACTION_ERROR_701);
			}
			else
			{
				if ("noalbum".equals(title) && nonAlbumItems.size() > 0)
				{
					return new ItemListContainer(serverBundle.getString("text.no_album"), "$noalbum", id, this, nonAlbumItems, -1, null);
				}
				else if ("playlists".equals(title) && recentPlaylists.size() > 0)
				{
					String playlistsTitle = MessageFormat.format(serverBundle.getString(
						recentPlaylists.size() > 1 ? "text.playlists" : "text.playlist"), recentPlaylists.size());
					return new PlaylistListContainer(playlistsTitle, "$playlists", id, this, recentPlaylists, getFolderArtName("text.playlists"));
				}
				else
				{
					// Any other title is taken as an album key in the list view.
					Album album = findKeyAlbum(title, albumList, this.id, "RecentContainer");

					return new AlbumItemListContainer(album, this.id + "$" + title, this.id, this, null);
				}
			}
		}

		@Override
		protected void appendContainerDIDL(StringBuilder sb, String upnpHost, String server)
		{
			PictureInfo info = getIndexArtInfo();
			if (info != null)
			{
				addArtInfoURITag(sb, info, upnpHost);
			}
		}

		private boolean refreshDayChanged()
		{
			return lastRefreshDay != null && !lastRefreshDay.equals(ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS));
		}
		
		@Override
		protected synchronized boolean refreshContents()
		{
			log.debug("RecentContainer.refreshContents id=" + id + " listViewAlbums=" + listViewAlbums +
				" lastListViewAlbums=" + lastListViewAlbums);

			boolean refreshIndex = false;

			lastItems.readLock().lock();
			try
			{
				// Only the check happens under the read lock. doPopulate takes the lock again
				// itself.
				if (lastItems.getModified() > lastItemsModified || refreshDayChanged() || listViewAlbums != lastListViewAlbums)
				{
					refreshIndex = true;
				}
			}
			finally
			{
				lastItems.readLock().unlock();
			}

			if (refreshIndex)
			{
				log.debug("RecentContainer.refreshContents creating new index");
				doPopulate();
				return true;
			}
			
			return false;
		}

		@Override
		protected PictureInfo getAutoIndexArtwork()
		{
			// use the art of the first recent item or playlist that has any

			lastItems.readLock().lock();
			try
			{
				// This scans in collection order, not recency order, so the art comes from the
				// first recent entry found, not the newest.
				for (int i = 0; i < items.size(); i++)
				{
					Item item = items.get(i);
					if (lastItems.get(item) != null)
					{
						PictureInfo info = item.getAlbumArtInfo();
						if (info != null)
						{
							log.debug("RecentContainer.getAutoIndexArtwork id=" + id + " item=" + item.getTitle());
							return info;
						}
					}
				}

				for (int i = 0; i < playlists.size(); i++)
				{
					Playlist playlist = playlists.get(i);
					if (lastItems.get(playlist) != null)
					{
						PictureInfo info = playlist.getAlbumArtInfo();
						if (info != null)
						{
							log.debug("RecentContainer.getAutoIndexArtwork id=" + id + " playlist=" + playlist.getTitle());
							return info;
						}
					}
				}

				return null;
			}
			finally
			{
				lastItems.readLock().unlock();
			}
		}
	} // private class RecentContainer
} // Server

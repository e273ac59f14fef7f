package com.lansalor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.locks.Lock;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener
{
	private static final ActionError		ACTION_ERROR_720				= new ActionError("Cannot process the request",720);
	private static char[]					alphaChars;

	private final LastAddedAlbumComparator		LAST_ADDED_ALBUM_COMPARATOR			= new LastAddedAlbumComparator();
	private final LastPlayedAlbumComparator		LAST_PLAYED_ALBUM_COMPARATOR		= new LastPlayedAlbumComparator();
	private final LastAddedPlaylistComparator	LAST_ADDED_PLAYLIST_COMPARATOR		= new LastAddedPlaylistComparator();
	private final ItemListComparator			ITEM_LIST_COMPARATOR				= new ItemListComparator();

	// minAlphaGroups[ALBUMS_ALPHA] is the number of entries from which an album list is split into
	// alphabetical groups

	private int						ALBUMS_ALPHA;
	private int[]					minAlphaGroups;
	/**
	 * Read by request threads while building views, so changes must be visible without locking.
	 */
	private volatile boolean		showExtras;

	private String[]				alphaGroupNames;

	private ServerResourceBundle	serverBundle;

	private boolean					folderIndexArtwork;
	private boolean					autoIndexArtwork;

	private LastItemsMap			lastAddedItems;
	/**
	 * Held while lastAddedItems is read together with an album sort.
	 */
	private Lock					lastAddedReadLock;
	private LastItemsMap			lastPlayedItems;
	private Lock					lastPlayedReadLock;

	/*
	** Ordered list of items
	*/
	
	private class ItemList extends ArrayList<Item>
	{
		private Comparator<Item> sortComparator;
		
		/**
		 * Any addition invalidates the remembered sort, so the next sortItems call sorts again.
		 */
		public boolean add(Item item)
		{
			if (sortComparator != null)
				sortComparator = null;
			
			return super.add(item);
		}

		/**
		 * Re-sorts only when the comparator differs from the one last applied.
		 */
		public synchronized void sortItems(Comparator<Item> comparator)
		{
			if (comparator != sortComparator)
			{
				Collections.sort(this,comparator);
				
				sortComparator = comparator;
			}
		}

		public Item find(int i)
		{
			return get(i);
		}
	}

	/*
	** Ordered list of albums
	*/

	private class AlbumList extends ArrayList<Album>
	{
		private boolean			sorted;
		private Comparator<Album> sortComparator;
		
		public AlbumList()
		{
			super();
		}
		
		public AlbumList(Collection<? extends Album> collection)
		{
			super(collection);
		}

		/**
		 * Clearing sorted forces the next sortAlbums call to sort, whichever comparator it uses.
		 */
		public synchronized boolean add(Album album)
		{
			if (sorted)
				sorted = false;
			
			return super.add(album);
		}

		/**
		 * A null sortComparator together with sorted means natural order is already in place. A
		 * previous comparator sort forces a natural re-sort.
		 */
		public synchronized void sortAlbums()
		{
			if (!sorted || (sortComparator != null))
			{
				Collections.sort(this);
				
				sorted = true;
				sortComparator = null;
			}
		}

		public synchronized void sortAlbums(Comparator<Album> comparator)
		{
			if (!sorted || (comparator != sortComparator))
			{
				Collections.sort(this,comparator);
				
				sorted = true;
				sortComparator = comparator;
			}
		}

		public Album find(int i)
		{
			return get(i);
		}
	}
	
	/*
	** Exception carrying an action error
	*/

	@SuppressWarnings("serial")
	private static class ActionException extends RuntimeException
	{
		private ActionError error;

		/**
		 * An exception built this way carries a null error.
		 */
		public ActionException(String msg)
		{
			super(msg);
		}

		public ActionException(String msg,ActionError error)
		{
			super(msg);
			
			this.error = error;
		}

		public ActionError getError()
		{
			return(error);
		}
	}

	/*
	** Base class for CDS hierarchy
	*/

	private abstract class Contained implements Comparable<Contained>
	{
		protected String			title;
		protected String			id;
		protected String			parentID;

		public Contained(String title,String id,String parentID)
		{
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}

		/**
		 * A null argument compares as greater, so this object sorts before it.
		 */
		public int compareTo(Contained contained)
		{
			if (contained != null)
				return(title.compareTo(contained.title));
			else
				return(-1);
		}

		public String getTitle()
		{
			return(title);
		}

		public String getID()
		{
			return(id);
		}

		public String getParentID()
		{
			return(parentID);
		}

		public Container<? extends Contained> getParent()
		{
			return(findContainer(parentID));
		}

		public Item getSortableItem()
		{
			throw(new ActionException("LansaLor: getSortableItem not supported for container "+id,ACTION_ERROR_720));
		}

		abstract public void getDIDL(StringBuilder contents,String baseURI,String objectType);
	}
	
	/**
	 * An always-empty search container whose id is parentID followed by the suffix.
	 */
	private class NullSearchContainer extends Container<Contained>
	{		
		public NullSearchContainer(String title,String idSuffix,String parentID,Container<? extends Contained> parent)
		{
			super(title,parentID+idSuffix,parentID,parent);
		}

		public Contained get(int i)
		{
			throw(new ActionException("LansaLor: NullSearchContainer index out of bounds: "+i,ACTION_ERROR_720));
		}

		public int size()
		{
			return(0);
		}

		public Contained childObject(String name)
		{
			return(childContainer(name));
		}

		public Container<? extends Contained> childContainer(String name)
		{
			// Every child lookup fails because this container has no children.
			throw(new ActionException("LansaLor: "+id+"$"+name+" isn't a valid object",ACTION_ERROR_701));
		}

		public void search(ArrayList<Contained> matches,SearchQuery q)
		{
			// no matches
		}
	}

	/*
	** A fixed list of containers and items
	*/

	private interface ContainerView<T extends Contained> 
	{
		public T get(int i);

		public int size();

		public Contained childObject(String name);

		public Container<? extends Contained> childContainer(String name);
	}

	/*
	** Picture details
	*/

	private interface PictureInfo extends CacheEntry
	{
		public String getMimeType();

		public int getWidth();

		public int getHeight();

		public String getDLNAProfile();
	}

	/*
	** View of a list of albums
	*/

	private class AlbumListView implements ContainerView<Container<? extends Contained>>
	{
		private String 							id;
		private String 							parentID;
		private Container<? extends Contained> 	container;
		private String							albumPrefix;
		private AlbumList						albums;
		private ItemList						nonAlbumItems;
		private ArrayList<Playlist>				playlists;
		private ItemList						showItems;
		private PictureInfo						autoIndexArtInfo;
		/**
		 * Holds ascending group indexes, optionally preceded by -2 for Show All Albums.
		 */
		private ArrayList<Integer>				alphaSelections;
		private boolean							hidden;

		// indexValues has one entry per child container: an index into the list of albums, -1 for
		// the container of items without an album, or -2 for the container of playlists.  If
		// alphaSelections is not null the children are alphabetical groups instead

		private ItemList						items;
		/**
		 * Stays null while the view is hidden.
		 */
		private int[]							indexValues;

		public AlbumListView(String id,String parentID,Container<? extends Contained> container,String albumPrefix,AlbumList albums,ItemList nonAlbumItems,ArrayList<Playlist> playlists,ItemList showItems,int alphaSelect,boolean checkHidden,PictureInfo autoIndexArtInfo)
		{
			this.id = id;
			this.parentID = parentID;
			this.container = container;
			this.albumPrefix = albumPrefix;
			this.albums = albums;
			this.nonAlbumItems = nonAlbumItems;
			this.playlists = playlists;
			this.showItems = showItems;
			this.autoIndexArtInfo = autoIndexArtInfo;

			// Hiding is checked only for an id whose last segment is "hcalist". A hidden view
			// never runs init, so indexValues stays null and every accessor must test hidden
			// first.
			if (checkHidden)
			{
				int lastIndex = id.lastIndexOf('$');

				if ((lastIndex != -1) && "hcalist".equals(id.substring(lastIndex + 1)))
					hidden = Server.this.isContentsHidden(parentID);
			}

			if (!hidden)
				init(alphaSelect);
		}

		public void init(int alphaSelect)
		{
			String[] tokens = idSplit(id);
			int index = tokens.length-1;
			
			// A recently added view is either a child of a $recentadd node or its $albums child.
			// The read lock is held across the sort and the merge so the time map cannot change
			// between them.
			if (((index > 1) && "$recentadd".equals(tokens[index-1])) ||
    			((index > 2) && "$albums".equals(tokens[index]) && "$recentadd".equals(tokens[index-2])))
			{
    			lastAddedReadLock.lock();
				
				try
				{
		    		albums.sortAlbums(LAST_ADDED_ALBUM_COMPARATOR);
					
		    		setIndexValues(lastAddedItems);
				}
				finally
				{
					lastAddedReadLock.unlock();
				}
			}
			else if (((index > 1) && "$recentplay".equals(tokens[index-1])) ||
					 ((index > 2) && "$albums".equals(tokens[index]) && "$recentplay".equals(tokens[index-2])))
			{
    			lastPlayedReadLock.lock();
				
				try
				{
		    		albums.sortAlbums(LAST_PLAYED_ALBUM_COMPARATOR);

		    		setIndexValues(lastPlayedItems);
				}
				finally
				{
					lastPlayedReadLock.unlock();
				}
			}
			else
			{
				if (alphaSelect >= 0)
					albums = getAlphaAlbums(albums,alphaSelect);

				int albumsSize = albums.size();
				int nonAlbumSize = (nonAlbumItems.size() > 0) ? 1 : 0;

				indexValues = new int[albumsSize+nonAlbumSize];

				for (int i = 0; i < albumsSize; i++)
					indexValues[i] = i;

				if (nonAlbumSize == 1)
					indexValues[albumsSize] = -1;

				// Grouping applies only to an unfiltered view (alphaSelect -1), when the threshold
				// is enabled and the child count, including the no-album container, reaches it.
				// indexValues is still filled so it is ready if grouping is dropped.
				if (alphaSelect == -1 && (minAlphaGroups[ALBUMS_ALPHA] > 0) && (minAlphaGroups[ALBUMS_ALPHA] <= (albumsSize+nonAlbumSize)))
				{
					// Only switch to using drill down containers if there are at least two distinct
					// alphabet groups represented by albums in this view

					boolean[]	alphaGroups = new boolean[alphaChars.length+2]; // album starts with non-alphabetic, a letter or non-English
					int			collation;

					for (int i = 0; i < albumsSize; i++)
					{
						collation = albums.get(i).getCollation();

						// Collation below 160 maps to group 0 and 208 or above to the last group.
						// Values in between map to collation-159, so 160 is group 1 and 207 is
						// group 48. This must match the mapping in getAlphaAlbums.
						if (collation < 160)
							alphaGroups[0] = true;
						else if (collation >= 208)
							alphaGroups[alphaGroups.length-1] = true;
						else
							alphaGroups[collation+1-160] = true;
					}

					alphaSelections = new ArrayList<Integer>();

					for (int i = 0; i < alphaGroups.length; i++)
					{
						if (alphaGroups[i])
							alphaSelections.add(i);
					}

					// Grouping is dropped when everything falls in one group, and the albums are
					// put in natural order instead.
					if (alphaSelections.size() == 1)	// all albums in one group
					{
						alphaSelections = null;			// we don't want useless extra drill-down level
						albums.sortAlbums();
					}
					else if (showExtras)
						alphaSelections.add(0,-2);		// add Show All Albums item
				}
				else
					albums.sortAlbums();
			}
		}

		public Container<? extends Contained> get(int i)
		{
			if (hidden)
				throw(new ActionException("LansaLor: AlbumListView contents hidden index out of bounds: "+i,ACTION_ERROR_720));

			// When showItems is present it takes index 0, and every other index is shifted by
			// showOffset.
			if ((showItems != null) && (i == 0))
			{
				String name = MessageFormat.format(serverBundle.getString((showItems.size() > 1) ? "text.items" : "text.item"),showItems.size());
				ItemListContainer container = new ItemListContainer(name,"$items",id,this.container,showItems,-1,getFolderArtName("text.items"));

				container.setUserAnnotation("items");

				return(container);
			}

			int showOffset = (showItems != null) ? 1 : 0;

			if (alphaSelections == null)
			{
				if ((i-showOffset) < indexValues.length)
				{
					int selection = indexValues[i-showOffset];

					if (selection >= 0)
					{
						Album album = albums.get(selection);
						int key = album.getCompleteAlbum().getKey();

						// a complete album is shown as the album itself, otherwise as a list of its items

						if (album.isComplete())
							return(new AlbumContainer(album.getCompleteAlbum(),id+"$*a"+key,id,container,false));
						else
							return(new AlbumItemListContainer(album,id+albumPrefix+"$"+key,id,container,null));
					}

					if (selection == -1)
						return(new ItemListContainer(serverBundle.getString("text.no_album"),albumPrefix+"$noalbum",id,container,nonAlbumItems,-1,null));

					if (selection == -2)
					{
						String name = MessageFormat.format(serverBundle.getString((playlists.size() > 1) ? "text.playlists" : "text.playlist"),playlists.size());
						return(new PlaylistListContainer(name,"$playlists",id,this.container,playlists,getFolderArtName("text.playlists")));
					}
				}

				throw(new ActionException("LansaLor: AlbumListView index out of bounds: "+i,ACTION_ERROR_720));
			}
			else if ((i-showOffset) == alphaSelections.size())
				return(new ItemListContainer(serverBundle.getString("text.no_album"),albumPrefix+"$noalbum",id,this.container,nonAlbumItems,-1,null));
			else if (alphaSelections.get(i-showOffset) == -2)
				return(new ShowAllAlbums(currentVersion(id+albumPrefix+"$showaa"),id,container,albums,nonAlbumItems,autoIndexArtInfo));
			else
				return(new AlbumListContainer(alphaGroupNames[alphaSelections.get(i-showOffset)],albumPrefix+"$!"+alphaSelections.get(i-showOffset),id,container,albums,new ItemList(),alphaSelections.get(i-showOffset),null));
		}

		public int size()
		{
			if (hidden)
				return(0);

			if (alphaSelections == null)
				return(indexValues.length+((showItems != null) ? 1 : 0));

			return(alphaSelections.size()+((nonAlbumItems.size() > 0) ? 1 : 0)+((showItems != null) ? 1 : 0));
		}

		public Contained childObject(String name)
		{
			return(childContainer(name));
		}

		public Container<? extends Contained> childContainer(String name)
		{
			if (hidden)
				throw(new ActionException("LansaLor: AlbumListView "+id+"$"+name+" contents hidden",ACTION_ERROR_720));

			// Accepts any name beginning "showaa." and passes the full name into the new
			// container's id.
			if (name.startsWith("showaa."))
				return(new ShowAllAlbums(id+"$"+name,id,container,albums,nonAlbumItems,autoIndexArtInfo));

			if ("items".equals(name) && (showItems != null))
			{
				String showName = MessageFormat.format(serverBundle.getString((showItems.size() > 1) ? "text.items" : "text.item"),showItems.size());
				ItemListContainer container = new ItemListContainer(showName,"$items",id,this.container,showItems,-1,getFolderArtName("text.items"));

				container.setUserAnnotation("items");

				return(container);
			}

			if ("noalbum".equals(name) && (nonAlbumItems != null))
				return(new ItemListContainer(serverBundle.getString("text.no_album"),"$noalbum",id,this.container,nonAlbumItems,-1,null));

			if ("playlists".equals(name))
			{
				String playlistsName = MessageFormat.format(serverBundle.getString((playlists.size() > 1) ? "text.playlists" : "text.playlist"),playlists.size());
				return(new PlaylistListContainer(playlistsName,"$playlists",id,this.container,playlists,getFolderArtName("text.playlists")));
			}

			if (":albums".equals(name))
				return(new AlbumSearchContainer("Album search list","$:albums",id,container,albums));

			if (":items".equals(name))
			{
				populateItems();
				return(new ItemSearchContainer("Item search list","$:items",id,container,items,null,null));
			}

			// The playlist search always finds nothing.
			if (":playlists".equals(name))
				return(new NullSearchContainer("Playlist search list","$:playlists",id,container));

			if (":artists".equals(name))
			{
				populateItems();
				return(new ArtistSearchContainer("Artist search list","$:artists",id,container,items,null));
			}

			// A name starting with '!' carries a group index after the '!', matching the "$!" ids
			// built in get. Any name not matched above is treated as an album key.
			if (name.charAt(0) == '!')
			{
				int keyVal = keyToInt(name,id,1);

				return(new AlbumListContainer(alphaGroupNames[keyVal],"$"+name,id,container,albums,new ItemList(),keyVal,null));
			}

			Album album = findKeyAlbum(name,albums,id,"AlbumListView");

			return(new AlbumItemListContainer(album,id+"$"+name,id,container,null));
		}

		// orders albums, the non-album items container and the playlists container by their times

		private void setIndexValues(LastItemsMap map)
		{
			int albumsSize = albums.size();
			int size = albumsSize;
			long nonAlbumTime = 0;

			if (nonAlbumItems.size() > 0)
			{
				nonAlbumTime = getItemListTime(nonAlbumItems,map);
				size++;
			}

			long playlistTime = 0;

			if ((playlists != null) && (playlists.size() > 0))
			{
				// Only the newest playlist's time matters, so the list is sorted to bring it to
				// index 0. This reorders the caller's list in place.
				Collections.sort(playlists,LAST_ADDED_PLAYLIST_COMPARATOR);
				playlistTime = map.get(playlists.get(0));
				size++;
			}

			indexValues = new int[size];

			for (int i = 0,k = 0; i < size; i++)
			{
				long albumTime = (k < albumsSize) ? getAlbumTime(albums.get(k),map) : 0;
				
				if ((albumTime > nonAlbumTime) && (albumTime > playlistTime))
					indexValues[i] = k++;
				else if (nonAlbumTime > playlistTime)
				{
					indexValues[i] = -1;
					nonAlbumTime = 0;
				}
				else
				{
					indexValues[i] = -2;
					playlistTime = 0;
				}
			}
		}

		// synchronized because multiple threads could be contesting a check and population of what
		// is meant to be a single item list

		private synchronized void populateItems()
		{
			if (items == null)
			{
				// maintain album order within an album, and album order sequence

				items = new ItemList();

				int size = albums.size();

				for (int i = 0; i < size; i++)
					items.addAll(albums.get(i).getAllItems());

				nonAlbumItems.sortItems(ITEM_LIST_COMPARATOR);

				items.addAll(nonAlbumItems);
			}
		}
	}
	
	/*
	** Albums of one alphabet group
	*/

	private AlbumList getAlphaAlbums(AlbumList albums,int alphaSel)
	{
		AlbumList alphaAlbums = new AlbumList();
		int albumsSize = albums.size();

		for (int j = 0; j < albumsSize; j++)
		{
			Album album = albums.get(j);
			int collation = album.getCollation();

			if (collation < 160)
			{
				if (alphaSel == 0)							// below the alphabetic range: first group
					alphaAlbums.add(album);
			}
			else if (collation >= 208)
			{
				if (alphaSel == alphaChars.length+1)		// above the alphabetic range: last group
					alphaAlbums.add(album);
			}
			else
			{
				if (alphaSel == collation+1-160)			// alphabetical middle
					alphaAlbums.add(album);
			}
		}

		return(alphaAlbums);
	}

	/*
	** Container of albums, optionally restricted to one alphabet group
	*/

	private class AlbumListContainer extends Container<Contained>
	{
		private AlbumList			albums;
		private ItemList			nonAlbumItems;
		private int					alphaSelect;
		private String				folderArtName;
		private AlbumListView		view;
		private String				userAnnotation;

		public AlbumListContainer(String title,String id,String parentID,Container<? extends Contained> parentContainer,AlbumList albums,ItemList nonAlbumItems,int alphaSelect,String folderArtName)
		{
			super(title,parentID+id,parentID,parentContainer);

			this.albums = albums;
			this.nonAlbumItems = nonAlbumItems;
			this.alphaSelect = alphaSelect;
			this.folderArtName = folderArtName;
		}

		/**
		 * Must run before get, size, childObject or childContainer, which all read view. The view
		 * is built only once.
		 */
		public synchronized void populate(boolean checkHidden)
		{
			if (!populated)
			{
				view = new AlbumListView(id,parentID,this,"",albums,nonAlbumItems,null,null,alphaSelect,checkHidden,getIndexArtInfo());

				setPopulated();
			}
		}

		public Contained get(int i)
		{
			return(view.get(i));
		}

		public int size()
		{
			return(view.size());
		}

		public Contained childObject(String name)
		{
			return(view.childObject(name));
		}

		public Container<? extends Contained> childContainer(String name)
		{
			return(view.childContainer(name));
		}

		protected void appendContainerDIDL(StringBuilder contents,String baseURI,String name)
		{
			PictureInfo artInfo = getIndexArtInfo();

			if (artInfo != null)
				addArtInfoURITag(contents,artInfo,baseURI);

			if (userAnnotation != null)
				append(contents,"<upnp:userAnnotation>",userAnnotation,"</upnp:userAnnotation>");
		}

		/**
		 * Folder artwork takes precedence when enabled, and automatic artwork is used only as a
		 * fallback.
		 */
		protected PictureInfo findIndexArtInfo()
		{
			PictureInfo	artInfo = null;

			if (folderIndexArtwork)
				artInfo = getFolderIndexArtwork(folderArtName);

			if ((artInfo == null) && autoIndexArtwork)
				artInfo = getAutoIndexArtwork();

			return(artInfo);
		}

		protected PictureInfo getAutoIndexArtwork()
		{
			// gets album art info for first album in list that has art

			AlbumList alphaAlbums = (alphaSelect >= 0) ? getAlphaAlbums(albums,alphaSelect) : albums;
			int albumsSize = alphaAlbums.size();

			for (int j = 0; j < albumsSize; j++)
			{
				PictureInfo artInfo = alphaAlbums.get(j).getCompleteAlbum().getAlbumArtInfo();

				if (artInfo != null)
					return(artInfo);
			}

			ItemList alphaItems = (alphaSelect >= 0) ? getAlphaItems(nonAlbumItems,alphaSelect) : nonAlbumItems;
			int itemsSize = alphaItems.size();

			for (int j = 0; j < itemsSize; j++)
			{
				PictureInfo artInfo = alphaItems.get(j).getAlbumArtInfo();

				if (artInfo != null)
					return(artInfo);
			}

			return(null);
		}

		public void setUserAnnotation(String annotation)
		{
			userAnnotation = annotation;
		}
	}
}

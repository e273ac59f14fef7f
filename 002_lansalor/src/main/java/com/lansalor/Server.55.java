package com.lansalor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.lib.HTTPRequestHandler;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IResourceManager;
import org.solnonix.net.device.IResourceWriter;
import org.solnonix.net.device.providers.DvProviderUpnpOrgConnectionManager1;

/**
 * Server for the media device. It keeps the ConnectionManager provider, the search containers for
 * playlists and artists, the device icons and the handler that passes network streaming requests
 * on.
 */
public class Server implements Component, PropertyCallback, PropertyListener
{
	private static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
	private static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);
	/**
	 * createSearchFilter returns this exact instance when nothing can match. Callers test it with
	 * == and return before searching.
	 */
	private final SearchFilterComparison MATCHFILTER_NONE = new SearchFilterFalse(); // search for nothing

	private byte[] minimicon120png = loadResourceIcon("minimicon-120.png");
	private byte[] minimicon48png = loadResourceIcon("minimicon-48.png");
	private byte[] minimicon120jpg = loadResourceIcon("minimicon-120.jpg");
	private byte[] minimicon48jpg = loadResourceIcon("minimicon-48.jpg");

	private int ALBUMARTIST_TAG;

	private Log log;
	private Context context;
	private HTTPContext http;
	private DvDevice device;
	private ArrayList<String> itemTagNames;

	private class ItemList extends ArrayList<Item>
	{
		private Comparator<Item> sortComparator;

		public ItemList() {
		}

		@Override
		public boolean add( Item item) {
			if (sortComparator != null)
				sortComparator = null;
			return super.add(item);
		}

		public synchronized void sortItems( Comparator<Item> comparator) {
			// Comparators are compared by reference. Sorting twice with the same instance and no
			// add in between does no work.
			if (comparator != sortComparator) {
				Collections.sort(this, comparator);
				sortComparator = comparator;
			}
		}

		public Item find( int index) {
			return (Item)get(index);
		}
	}

	private static class ActionException extends RuntimeException
	{
		private ActionError error;

		/**
		 * With this constructor, getError() returns null.
		 */
		public ActionException( String message) {
			super(message);
		}

		public ActionException( String message, ActionError error) {
			super(message);
			this.error = error;
		}

		public ActionError getError() {
			return error;
		}
	}

	// Tag container for a single artist (and role) found by an artist search.

	private class TagContainerSearchArtist extends TagContainer
	{
		public TagContainerSearchArtist( String title, String id, String parent,
										 Container<? extends Contained> parentContainer,
										 Filter filter, ItemList containerItems,
										 ArrayList<Item> playlistItems)
		{
			super(title, id, parent, parentContainer, filter, null, containerItems, NULL_FILTER_CHAIN, playlistItems);
		}

		@Override
		public int compareTo( Contained obj) {
			if (!(obj instanceof TagContainerSearchArtist))
				return -1;
			Filter otherFilter = ((TagContainerSearchArtist)obj).filter;
			Filter filter = this.filter;
			if (filter instanceof FilterList)
				filter = ((FilterList)filter).getFirstFilter();
			if (otherFilter instanceof FilterList)
				otherFilter = ((FilterList)otherFilter).getFirstFilter();
			return filter.compareTo(otherFilter);
		}
	}

	private abstract class SearchFilter
	{
		public abstract boolean matches( SearchContext context);
	}

	private interface ContainedItem
	{
		String getTitle();
		int getKey();
		void setKey( int key);
		String getKeyString();
		String getDisplayTitle();
		Contained createContainerItem( String objectId, String parentId);
		PictureInfo getAlbumArtInfo();
		String getSearchResource();
	}

	private interface IdentityString
	{
		byte[] getBytes();
		int getKey();
		boolean equalsValue( IdentityString other);
		boolean compareEqual( byte[] bytes);
		int compareNumeric( IdentityString other);
		int getCollation();
		IdentityString getIndexValue();
		IdentityString getDisplayValue();
		IdentityString getSortValue();
		IdentityString getValueCustom( int index);
	}

	private abstract class Contained implements Comparable<Contained>
	{
		protected String title;
		protected String id;
		protected String parentID;

		public Contained( String title, String id, String parentID) {
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}

		@Override
		public int compareTo( Contained contained) {
			if (contained != null)
				return title.compareTo(contained.title);
			return -1;
		}

		public String getTitle() {
			return title;
		}

		public String getID() {
			return id;
		}

		public String getParentID() {
			return parentID;
		}

		public Container<? extends Contained> getParent() {
			return findContainer(parentID);
		}

		public abstract void getDIDL( StringBuilder didl, String resourceUrlPrefix, String filter);

		/**
		 * Containers that support sorting must override this. By default it fails with error 720.
		 */
		public Item getSortableItem() {
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
		}
	}

	private class PlaylistSearchContainer extends Container<PlaylistContainer>
	{
		private ArrayList<Playlist> playlists;
		private ContainedItem singlePlaylist;

		public PlaylistSearchContainer( String title, String objectId, String parentId,
										Container<? extends Contained> parent, ArrayList<Playlist> playlists)
		{
			super(title, parentId + objectId, parentId, parent);
			this.playlists = playlists;
		}

		public PlaylistSearchContainer( String title, String objectId, String parentId,
										Container<? extends Contained> parent, ContainedItem singlePlaylist)
		{
			// The alias is resolved to its playlist for indexing and counting. singlePlaylist
			// keeps the alias itself, so search can still report it under a "$*c" id.
			super(title, parentId + objectId, parentId, parent);
			this.singlePlaylist = singlePlaylist;
			playlists = new ArrayList<>();
			if (singlePlaylist instanceof Playlist)
				playlists.add((Playlist)singlePlaylist);
			else
				playlists.add(((PlaylistAlias)singlePlaylist).getPlaylist());
		}

		@Override
		public PlaylistContainer get( int index) {
			Playlist[] found = new Playlist[1];
			int count = 0;
			for (int i = 0; i < playlists.size(); i++) {
				count = getPlaylist(found, playlists.get(i), count, index);
				Playlist playlist = found[0];
				if (playlist != null)
					return new PlaylistContainer(playlist, id + "$*p" + playlist.getKey(), id);
			}
			throw new ActionException("LansaLor: " + id + "$" + index + " isn't a valid object", ACTION_ERROR_701);
		}

		// Walks nested playlists depth first; stores the playlist at position index in found[0]
		private int getPlaylist( Playlist[] found, Playlist playlist, int count, int index) {
			// When count reaches index, the current playlist is the one wanted. Its nested
			// playlists are not visited.
			if (count == index)
				found[0] = playlist;
			else {
				count++;
				for (int i = 0; i < playlist.size(); i++) {
					ContainedItem item = playlist.get(i);
					if (item instanceof PlaylistAlias)
						item = ((PlaylistAlias)item).getPlaylist();
					if (item instanceof Playlist) {
						count = getPlaylist(found, (Playlist)item, count, index);
						// Stop at the first hit so count is not advanced past the playlist that
						// was found.
						if (found[0] != null)
							return count;
					}
				}
			}
			return count;
		}

		@Override
		public int size() {
			int count = 0;
			for (int i = 0; i < playlists.size(); i++)
				count = countPlaylist(playlists.get(i), count);
			return count;
		}

		private int countPlaylist( Playlist playlist, int count) {
			count++;
			for (int i = 0; i < playlist.size(); i++) {
				ContainedItem item = playlist.get(i);
				if (item instanceof PlaylistAlias)
					item = ((PlaylistAlias)item).getPlaylist();
				if (item instanceof Playlist)
					count = countPlaylist((Playlist)item, count);
			}
			return count;
		}

		@Override
		public Contained childObject( String objectId) {
			return childContainer(objectId);
		}

		@Override
		public Container<? extends Contained> childContainer( String objectId) {
			throw new ActionException("LansaLor: " + id + "$" + objectId + " isn't a valid object", ACTION_ERROR_701);
		}

		@Override
		public void search( ArrayList<Contained> results, SearchQuery query) {
			ArrayList<Playlist> visited = new ArrayList<>();
			ArrayList contentFiltersList = query.getContentFiltersList();
			SearchFilter filter = null;
			ContainedItemSearchContext context = null;
			if (contentFiltersList != null) {
				context = new ContainedItemSearchContext();
				filter = createSearchFilter(contentFiltersList, context);
				// No playlist can match, so the results are left unchanged.
				if (filter == MATCHFILTER_NONE)
					return;
			}
			if (singlePlaylist == null) {
				for (int i = 0; i < playlists.size(); i++)
					searchPlaylist(results, playlists.get(i), filter, context, visited);
			}
			else
				searchPlaylist(results, singlePlaylist, filter, context, visited);
		}

		private void searchPlaylist( ArrayList<Contained> results, ContainedItem item, SearchFilter filter,
									 ContainedItemSearchContext context, ArrayList<Playlist> visited)
		{
			Playlist playlist = (item instanceof Playlist)? (Playlist)item : ((PlaylistAlias)item).getPlaylist();
			// The visited list is keyed by the underlying playlist. A playlist reached again,
			// directly or through an alias, is reported only once, and looping references end
			// here.
			if (visited.contains(playlist))
				return;
			visited.add(playlist);
			boolean matches = true;
			if (filter != null) {
				context.setContainedItem(item);
				matches = filter.matches(context);
			}
			if (matches) {
				// Playlists get "$*p" ids and aliases get "$*c" ids, both followed by the item
				// key.
				if (item instanceof Playlist)
					results.add(new PlaylistContainer(item, id + "$*p" + item.getKey(), id));
				else
					results.add(new PlaylistContainer(item, id + "$*c" + item.getKey(), id));
			}
			for (int i = 0; i < playlist.size(); i++) {
				ContainedItem child = playlist.get(i);
				if (child instanceof Playlist || child instanceof PlaylistAlias)
					searchPlaylist(results, child, filter, context, visited);
			}
		}
	}

	private class ArtistSearchContainer extends Container<TagContainer>
	{
		private ItemList items;
		private ArrayList<Playlist> playlists;
		private ArrayList<Item> playlistItems;
		private ArrayList<Playlist> recursive;

		public ArtistSearchContainer( String title, String objectId, String parentId,
									  Container<? extends Contained> parent,
									  ItemList items, ArrayList<Playlist> playlists)
		{
			super(title, parentId + objectId, parentId, parent);
			this.items = items;
			this.playlists = playlists;
			if (playlists != null) {
				// The recursive list guards against a playlist being flattened twice or looping
				// back on itself. It is only needed while the constructor runs, so it is cleared
				// afterwards.
				recursive = new ArrayList<>();
				for (int i = 0; i < playlists.size(); i++)
					addPlaylistItems(playlists.get(i));
				recursive = null;
			}
		}

		/**
		 * Collects the audio items of a playlist and of every playlist nested inside it, resolving
		 * aliases. playlistItems stays null if none are found.
		 */
		private void addPlaylistItems( Playlist playlist) {
			if (recursive.contains(playlist))
				return;
			recursive.add(playlist);
			for (int i = 0; i < playlist.size(); i++) {
				ContainedItem item = playlist.get(i);
				if (item instanceof PlaylistAlias)
					item = ((PlaylistAlias)item).getPlaylist();
				if (item instanceof Playlist)
					addPlaylistItems((Playlist)item);
				else if (item instanceof AudioItem) {
					if (playlistItems == null)
						playlistItems = new ArrayList<>();
					playlistItems.add((AudioItem)item);
				}
				else if (item instanceof AudioItemAlias) {
					if (playlistItems == null)
						playlistItems = new ArrayList<>();
					playlistItems.add(((AudioItemAlias)item).getItem());
				}
			}
		}

		@Override
		public TagContainer get( int index) {
			throw new ActionException("LansaLor: ArtistSearchContainer index out of bounds: " + index, ACTION_ERROR_720);
		}

		/**
		 * Children have no positional indexes. They are reached only through search or
		 * childContainer.
		 */
		@Override
		public int size() {
			return 0;
		}

		@Override
		public Contained childObject( String objectId) {
			return childContainer(objectId);
		}

		@Override
		public Container<? extends Contained> childContainer( String objectId) {
			// objectId carries the artist key and the tags that getKeyArtistFilter decodes. It has
			// the same form that search builds.
			Filter filter = getKeyArtistFilter(objectId, items, playlistItems, id, "ArtistSearchContainer");
			TagContainer container = new TagContainerSearchArtist(filter.getName(), id + "$" + objectId, id, this, filter,
																  items, playlistItems);
			container.setUpnpClassDefault("object.container.person.musicArtist");
			return container;
		}

		@Override
		public void search( ArrayList<Contained> results, SearchQuery query) {
			ArrayList contentFiltersList = query.getContentFiltersList();
			SearchFilter filter = null;
			ArtistSearchContext context = null;
			if (contentFiltersList != null) {
				context = new ArtistSearchContext();
				filter = createSearchFilter(contentFiltersList, context);
				if (filter == MATCHFILTER_NONE)
					return;
			}
			ArrayList<IdentityString> artists = new ArrayList<>();
			ArrayList<Contained> found = new ArrayList<>();
			// The title pass runs when there is no filter or when the filter is a title search.
			// Role searches are handled below.
			if (context == null || context.isTitleSearch()) {
				Map<IdentityString, ArrayList<Integer>> artistTags = new HashMap<>();
				// search the container items, then the playlist items
				for (ArrayList<Item> itemList = items; itemList != null; itemList = (itemList == items)? playlistItems : null) {
					int size = itemList.size();
					for (int i = 0; i < size; i++) {
						Item item = itemList.get(i);
						IdentityString albumArtist = item.getAlbumArtist();
						if (albumArtist instanceof IdentityStringCustom)
							albumArtist = ((IdentityStringCustom)albumArtist).getIndexValue();
						int artistTag = item.getItemArtists(artists);
						for (int j = 0; j < artists.size(); j++) {
							IdentityString artist = artists.get(j);
							// If the album artist is the same object as one of the item's artists,
							// it is not recorded again under ALBUMARTIST_TAG.
							if (artist == albumArtist)
								albumArtist = null;
							if (filter != null)
								context.setArtist(artist);
							if (filter == null || filter.matches(context)) {
								ArrayList<Integer> tags = artistTags.get(artist);
								if (tags == null) {
									tags = new ArrayList<>();
									artistTags.put(artist, tags);
								}
								// Each artist keeps one entry per tag, in the order the tags were
								// first seen.
								if (!tags.contains(artistTag))
									tags.add(artistTag);
							}
						}
						// The artists list is reused for every item, so it must be emptied here.
						artists.clear();
						if (albumArtist != null) {
							if (filter != null)
								context.setArtist(albumArtist);
							if (filter == null || filter.matches(context)) {
								ArrayList<Integer> tags = artistTags.get(albumArtist);
								if (tags == null) {
									tags = new ArrayList<>();
									artistTags.put(albumArtist, tags);
								}
								if (!tags.contains(ALBUMARTIST_TAG))
									tags.add(ALBUMARTIST_TAG);
							}
						}
					}
				}
				for (Map.Entry<IdentityString, ArrayList<Integer>> entry : artistTags.entrySet()) {
					IdentityString artist = entry.getKey();
					ArrayList<Integer> tags = entry.getValue();
					// The id holds the artist key followed by each tag. For example, key 12 with
					// tags 3 and 5 gives "$12-3-5".
					StringBuilder tagSuffix = new StringBuilder();
					for (int i = 0; i < tags.size(); i++) {
						tagSuffix.append('-');
						tagSuffix.append(tags.get(i).toString());
					}
					TagContainer container = new TagContainerSearchArtist(artist.toString(),
																		  id + "$" + artist.getKey() + tagSuffix.toString(), id, this,
																		  getItemFilter(tags, artist), items, playlistItems);
					container.setUpnpClassDefault("object.container.person.musicArtist");
					found.add(container);
				}
			}
			// Role searches only happen when a content filter was given. Each artist is added at
			// most once for each role tag.
			if (context != null) {
				ArrayList roleTags = context.getRoleTags();
				log.debug("ArtistSearchContainer: roleTags=" + roleTags);
				for (int i = 0; i < roleTags.size(); i++) {
					int roleTag = (Integer)roleTags.get(i);
					Set<IdentityString> added = new HashSet<>();
					for (ArrayList<Item> itemList = items; itemList != null; itemList = (itemList == items)? playlistItems : null) {
						int size = itemList.size();
						for (int j = 0; j < size; j++) {
							artists.clear();
							itemList.get(j).getRoleArtists(roleTag, artists);
							for (int k = 0; k < artists.size(); k++) {
								IdentityString artist = artists.get(k);
								if (!added.contains(artist)) {
									context.setArtistRole(artist, roleTag);
									if (filter.matches(context)) {
										TagContainer container = new TagContainerSearchArtist(artist.toString(),
																							  id + "$" + artist.getKey() + "-" + roleTag, id, this,
																							  new ItemFilter(roleTag, artist), items, playlistItems);
										container.setUpnpClassDefault("object.container.person.musicArtist");
										// Any role tag other than ALBUMARTIST_TAG is used as an
										// index into itemTagNames.
										container.setArtistRole((roleTag == ALBUMARTIST_TAG)? "AlbumArtist" : itemTagNames.get(roleTag));
										found.add(container);
										added.add(artist);
									}
								}
							}
						}
					}
				}
			}
			// HashMap iteration order is not defined, so the combined results are sorted before
			// they are returned.
			Collections.sort(found);
			results.addAll(found);
		}
	}

	/**
	 * A container that always has no children, and whose search never adds a result.
	 */
	private class NullSearchContainer extends Container<Contained>
	{
		public NullSearchContainer( String title, String objectId, String parentId, Container<? extends Contained> parent) {
			super(title, parentId + objectId, parentId, parent);
		}

		@Override
		public Contained get( int index) {
			throw new ActionException("LansaLor: NullSearchContainer index out of bounds: " + index, ACTION_ERROR_720);
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public Contained childObject( String objectId) {
			return childContainer(objectId);
		}

		@Override
		public Container<? extends Contained> childContainer( String objectId) {
			throw new ActionException("LansaLor: " + id + "$" + objectId + " isn't a valid object", ACTION_ERROR_701);
		}

		@Override
		public void search( ArrayList<Contained> results, SearchQuery query) {
		}
	}

	private class StreamerRequestHandler implements HTTPRequestHandler
	{
		private HTTPRequestHandler handler;

		public StreamerRequestHandler() {
		}

		public void processRequest( HTTPRequest request) throws IOException {
			// The lookup is repeated on each request until a handler is found, and then the
			// handler is kept.
			if (handler == null)
				handler = http.getHandler("minimstreamer-network");
			if (handler != null) {
				handler.processRequest(request);
				updateResourceInfo("network streaming request");
			}
			else
				http.errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "network streamer not configured");
		}

		public void closeSocket( HTTPRequest request) {
			// Nothing to close if no handler has been found yet.
			if (handler != null)
				handler.closeSocket(request);
		}
	}

	private class ResourceManager implements IResourceManager
	{
		public ResourceManager() {
		}

		public void writeResource(String uriTail, int ipAddress, List<String> language, IResourceWriter writer) {
			byte[] icon;

			// An unknown uriTail writes nothing.
			if ("minimicon-120.png".equals(uriTail))
				icon = minimicon120png;
			else if ("minimicon-48.png".equals(uriTail))
				icon = minimicon48png;
			else if ("minimicon-120.jpg".equals(uriTail))
				icon = minimicon120jpg;
			else if ("minimicon-48.jpg".equals(uriTail))
				icon = minimicon48jpg;
			else
				return;
			// A ".jpg" name maps to "image/jpeg", because "jpg" is not the MIME subtype. Other
			// names use their extension, so ".png" becomes "image/png".
			uriTail = uriTail.endsWith(".jpg") ? "image/jpeg" : "image/" + uriTail.substring(uriTail.lastIndexOf('.') + 1);
			writer.writeResourceBegin(icon.length, uriTail);
			writer.writeResource(icon, icon.length);
			writer.writeResourceEnd();
		}
	}

	private class ConnectionManagerProvider extends DvProviderUpnpOrgConnectionManager1
	{
		/**
		 * The server only sources content, over HTTP GET, in any format. The sink list is empty
		 * and the single connection has ID 0.
		 */
		private String sourceProtocolInfo = "http-get:*:*:*";
		private String sinkProtocolInfo = "";
		private String currentConnectionIDs = "0";

		public ConnectionManagerProvider( DvDevice device) {
			super(device);
		}

		public void init() {
			enablePropertySourceProtocolInfo();
			setPropertySourceProtocolInfo(sourceProtocolInfo);
			enablePropertySinkProtocolInfo();
			setPropertySinkProtocolInfo(sinkProtocolInfo);
			enablePropertyCurrentConnectionIDs();
			setPropertyCurrentConnectionIDs(currentConnectionIDs);
			enableActionGetProtocolInfo();
			enableActionGetCurrentConnectionIDs();
			enableActionGetCurrentConnectionInfo();
		}

		@Override
		protected GetProtocolInfo getProtocolInfo( IDvInvocation invocation)
		{
			// Checking the debug level first avoids building the log strings when they would not
			// be written.
			boolean debug = log.isDebug();
			if (debug)
				log.debug(new String[] {"ConnectionManager action: GetProtocolInfo", " version=" + invocation.getVersion() + ", adapter=" + getAdapterIP(invocation.getAdapter()) +
					  ", uriPrefix=" + invocation.getResourceUriPrefix() + ", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
			if (debug)
				log.debug(new String[] {"ConnectionManager response: GetProtocolInfo", " Source=" + sourceProtocolInfo + " Sink=" + sinkProtocolInfo});
			return new GetProtocolInfo(sourceProtocolInfo, sinkProtocolInfo);
		}

		@Override
		protected String getCurrentConnectionIDs( IDvInvocation invocation)
		{
			boolean debug = log.isDebug();
			if (debug)
				log.debug(new String[] {"ConnectionManager action: GetCurrentConnectionIDs", " version=" + invocation.getVersion() + ", adapter=" + getAdapterIP(invocation.getAdapter()) +
					  ", uriPrefix=" + invocation.getResourceUriPrefix() + ", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
			if (debug)
				log.debug(new String[] {"ConnectionManager response: GetCurrentConnectionIDs", " ConnectionIDs=" + currentConnectionIDs});
			return currentConnectionIDs;
		}

		@Override
		protected GetCurrentConnectionInfo getCurrentConnectionInfo( IDvInvocation invocation, int connectionID)
		{
			// Fixed values are returned whatever connectionID is passed in.
			int rcsID = 0;
			int avTransportID = 0;
			String protocolInfo = "";
			String peerConnectionManager = "";
			int peerConnectionID = -1;
			String direction = "Output";
			String status = "Unknown";
			boolean debug = log.isDebug();
			if (debug)
				log.debug(new String[] {"ConnectionManager action: GetCurrentConnectionInfo", " version=" + invocation.getVersion() + ", adapter=" + getAdapterIP(invocation.getAdapter()) +
					  ", uriPrefix=" + invocation.getResourceUriPrefix() + ", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
					  " ConnectionID=" + connectionID});
			if (debug)
				log.debug(new String[] {"ConnectionManager response: GetCurrentConnectionInfo", " RcsID=" + rcsID +" AVTransportID=" + avTransportID + " ProtocolInfo=" + protocolInfo +
					  " PeerConnectionManager=" + peerConnectionManager + " PeerConnectionID=" + peerConnectionID + " Direction=" + direction + " Status=" + status});
			return new GetCurrentConnectionInfo(rcsID, avTransportID, protocolInfo, peerConnectionManager, peerConnectionID, direction, status);
		}

	}
}

package com.lansalor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener {
	private final static ActionError ACTION_ERROR_708 = new ActionError("Unsupported or invalid search criteria", 708); 
					
	/**
	 * Shared sentinel, always tested by identity. When the built filter is this instance, search
	 * returns no results.
	 */
	private final SearchFilterComparison MATCHFILTER_NONE = new SearchFilterFalse();

	private Log log;
	private Context context;

	private Map<String, Integer> fileTagMap;

	private ServerURLFactory urlFactory;
	
	
	/**
	 * Album list that remembers whether it is sorted and by which comparator, so repeated sort
	 * requests skip the work. Any add marks it unsorted.
	 */
	private class AlbumList extends ArrayList<Album> {	
		private boolean sorted;
		private Comparator<Album> sortComparator;
		
		public AlbumList() {
			super();
		}
		
		public AlbumList(Collection<? extends Album> c) {
			super(c);
		}
		
	    public synchronized boolean add(Album album) {
			if (sorted) {
				sorted = false;
			}
			return super.add(album);
		}			
			
		public synchronized void sortAlbums() {
			// Re-sorts into natural order when the last sort used a comparator.
			if (!sorted || sortComparator != null) {
				Collections.sort(this);
				sorted = true;
				sortComparator = null;
			}
		}	

		public synchronized void sortAlbums(Comparator<Album> sortComparator) {
			// Comparators are compared by identity, so an equal but distinct comparator still
			// forces a re-sort.
			if (!sorted || sortComparator != this.sortComparator) {
				Collections.sort(this, sortComparator);
				sorted = true;
				this.sortComparator = sortComparator;
			}
		}

		
		/**
		 * The key is used directly as a list index.
		 */
		public Album find(int key) {
			return get(key);
		}			
	}
	

	/**
	 * Carries the UPnP error to report. The one-argument constructor leaves it null.
	 */
	private static class ActionException extends RuntimeException {
		private ActionError error;
		
		public ActionException(String message) {
			super(message);
		}

		public ActionException(String message, ActionError error) {
			super(message);
			this.error = error;
		}
		
		public ActionError getError() {
			return error;
		}
	}	
		
	
	private abstract class SearchFilter {
		public abstract boolean matches(SearchContext context); 	
	}
	
	private class SearchFilterTitle extends SearchFilterComparison {
		public boolean matches(SearchContext context) {
			return comparator.matches(context.getSearchTitle());
		}
	}

	private class SearchFilterArtist extends SearchFilterComparison {
		public boolean matches(SearchContext context) {
			return comparator.matches(context.getSearchArtist());
		}
	}

	private class SearchFilterAlbum extends SearchFilterComparison {
		public boolean matches(SearchContext context) {
			return comparator.matches(context.getSearchAlbum());
		}
	}

	private class SearchFilterGenre extends SearchFilterComparison {
		public boolean matches(SearchContext context) {
			return comparator.matches(context.getSearchGenre());
		}
	}	
	
	private class SearchFilterDate extends SearchFilterComparison {
		public boolean matches(SearchContext context) {
			return comparator.matches(context.getSearchDate());
		}
	}	
	
	private class SearchFilterResource extends SearchFilterComparison {
		public boolean matches(SearchContext context) {
			return comparator.matches(context.getSearchResource());
		}
	}	

	private class SearchFilterStreamID extends SearchFilterComparison {
		public boolean matches(SearchContext context) {
			return comparator.matches(context.getSearchStreamID());
		}
	}	
	
	private class SearchFilterCacheLocation extends SearchFilterComparison {
		/**
		 * For "=", the URI path is turned into a cache location and compared as that. Other
		 * operands use the inherited comparator.
		 */
		public void setComparator(String operand, String value) {
			if ("=".equals(operand)) {
				int value1 = getURICacheLocation(value);
				comparator = new SearchComparatorCacheLocation(value1);
			} else {
				super.setComparator(operand, value);
			}
		}	
		
		public boolean matches(SearchContext context) {
			return comparator.matches(context.getSearchCacheLocation());
		}
	}
	
	private class SearchFilterRole extends SearchFilterComparison {
		private int tag;
		
		public SearchFilterRole(int tag) {
			this.tag = tag;
		}
		
		public boolean matches(SearchContext context) {
			return comparator.matches(context.getSearchRole(tag));
		}
	}
	
	private abstract class SearchFilterList extends SearchFilter {
		protected ArrayList<SearchFilter> filters = new ArrayList<SearchFilter>();

		public void add(SearchFilter filter) {
			filters.add(filter);
		}			
	}
	
	private class SearchFilterAndList extends SearchFilterList {
		public boolean matches(SearchContext context) {
			for (int i = 0; i < filters.size(); i++) {
				if (!filters.get(i).matches(context)) {
					return false;
				}
			}
			return true;
		}
	}

	private class SearchFilterOrList extends SearchFilterList {
		public boolean matches(SearchContext context) {
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i).matches(context)) {
					return true;
				}
			}
			return false;
		}	
	}
	

	/**
	 * Builds a filter in which the terms of each inner list are ORed and the inner lists are ANDed
	 * together. Returns null when no term is usable, which callers treat as matching everything.
	 * Returns MATCHFILTER_NONE when one inner list can match nothing, because that makes the whole
	 * AND false.
	 */
	private SearchFilter createSearchFilter(ArrayList<ArrayList<String[]>> criteria, SearchContext context) {
		SearchFilter result = null;
		
		for (int i = 0; i < criteria.size(); i++) {
			SearchFilter filters = null;
			ArrayList<String[]> set = criteria.get(i);
			
			for (int j = 0; j < set.size(); j++) {
				String[] subset = set.get(j);
				String property = subset[0];
				String operand = subset[1];
				String value = subset[2];
				SearchFilterComparison filter;
				
				if ("dc:title".equals(property)) {
					filter = new SearchFilterTitle();
					context.setTitleSearch(true);
				} else if ("upnp:artist".equals(property) || "dc:creator".equals(property)) {
					filter = new SearchFilterArtist();
				} else if ("upnp:album".equals(property)) {
					filter = new SearchFilterAlbum();
				} else if ("upnp:genre".equals(property)) {
					filter = new SearchFilterGenre();					
				} else if ("dc:date".equals(property)) {
					filter = new SearchFilterDate();
				} else if ("res".equals(property)) {
					if ("=".equals(operand) || "exists".equals(operand)) {
						String path = getURIPath(value);
	
						if (path == null) {
							log.warning("Incorrect URI in search query 'res " + operand + " " + value + "'");
							continue;
						}
							
						// Resource URIs under /lansalor/ match by cache location. URIs under
						// /minimstreamer/ match by stream ID, which needs the URL factory.
						if (path.startsWith("/lansalor/")) {
							filter = new SearchFilterCacheLocation();
							value = path;
						} else if (path.startsWith("/minimstreamer/")) {
							String streamPath = path.substring("/minimstreamer/".length());
							
							if (urlFactory == null) {
								log.warning("MinimStreamer is required for search query 'res " + operand + " " + value + "'");
								continue;
							}
							
							String streamID;
							try {
								streamID = urlFactory.getStreamID(streamPath);
							} catch (AbstractMethodError e) {
								// factory without getStreamID: derive the stream ID from the decoded path
								streamPath = getDecodedPath(streamPath);
								// For example, the decoded path a/b/$!stream.flac gives stream ID
								// a/b. A path whose last segment doesn't start with $!stream is
								// used whole. With no '/', the last segment counts as empty, so
								// substring(0, -1) is never reached.
								int ix = streamPath.lastIndexOf('/');
								String s = ix != -1 ? streamPath.substring(ix + 1) : "";
								streamID = s.startsWith("$!stream") ? streamPath.substring(0, ix) : streamPath;
							}
							
							
							if ("".equals(streamID)) {
								log.warning("Stream ID error in search query 'res " + operand + " " + value + "'");
								continue;
							}						
							filter = new SearchFilterStreamID();
							value = streamID;
						} else {
							filter = new SearchFilterResource();
						}
					} else {
						log.warning("Unsupported search query 'res " + operand + "'");
						continue;
					}
				} else if (property.startsWith("upnp:artist[@role=")) {
					String role = getArtistRole(property);
					if (role != null) {
						int tag = getRoleTag(role);						
						if (tag >= 0) {
							filter = new SearchFilterRole(tag);
							context.addRoleTag(tag);
						} else {
							// A well-formed role that is not a known artist role matches nothing
							// rather than being ignored.
							filter = MATCHFILTER_NONE;
						}
					} else {
						// Malformed role syntax is reported to the client as UPnP error 708.
						throw new ActionException("LansaLor: unexpected search query property '" + property + "'", ACTION_ERROR_708);
					}				
				} else {
					// Unsupported terms are dropped with a warning rather than rejected, so such a
					// term widens the result instead of narrowing it.
					log.warning("Unsupported search query property '" + property + "'");
					continue;
				}
				
				filter.setComparator(operand, value);

				if (filters == null) {
					filters = filter;
				} else {
					// ORing in a match-nothing term changes nothing, so it is dropped once the set
					// already has a term.
					if (filter == MATCHFILTER_NONE) {
						continue;
					}
					if (filters instanceof SearchFilterList) {
						((SearchFilterList)filters).add(filter);
					} else {
						// A leading match-nothing term is replaced by the first real term.
						if (filters == MATCHFILTER_NONE) {
							filters = filter;
						} else {
							SearchFilterList list = new SearchFilterOrList();
							list.add(filters);
							list.add(filter);
							filters = list;
						}
					}
				}
			}
			
			// This is tested before the null check, because a set whose only terms name unknown
			// roles fails the whole AND.
			if (filters == MATCHFILTER_NONE) {
				return MATCHFILTER_NONE;
			}

			if (filters == null) {
				// A set whose terms were all skipped adds no constraint.
				continue;
			}			

			if (result == null) {
				result = filters;
			} else {
				if (result instanceof SearchFilterList) {
					((SearchFilterList)result).add(filters);
				} else {
					SearchFilterList list = new SearchFilterAndList();
					list.add(result);
					list.add(filters);
					result = list;
				}
			}
		}
		
		return result;
	}

	
	private String getArtistRole(String property) {
		if (property.startsWith("upnp:artist[@role=")) {
			// 18 is the length of "upnp:artist[@role=". The ']' must be the last character, so
			// upnp:artist[@role="Composer"] yields Composer.
			int ix = property.indexOf(']', 18);
			
			if (ix == property.length() - 1) {
				String result = property.substring(18, ix);
				ix = result.length() - 1;
				
				// Quotes are stripped only when both ends carry the same quote and the value has
				// at least two characters.
				if (ix > 0) {
					if ((result.charAt(0) == '\'' && result.charAt(ix) == '\'') ||
						(result.charAt(0) == '\"' && result.charAt(ix) == '\"')) {
						result = result.substring(1, ix);
					}
				}
				
				if (!"".equals(result)) {				
					// Only letters, digits, '_', ' ', '.' and '-' are accepted. Any other
					// character, or an empty role, gives null.
					for (int i = 0; i < result.length(); i++) {
						char ch = result.charAt(i);
						if ((ch >= '0' && ch <= '9') || 
							(ch >= 'a' && ch <= 'z') ||
							(ch >= 'A' && ch <= 'Z') ||
								(ch == '_' || ch == ' ' || ch == '.' || ch == '-')) {
							continue;
						}
						return null;
					}
					return result;
				}
			}
		}
		return null;
	
	}
	

	/**
	 * Roles are matched case-insensitively by upper-casing. Returns -1 when the role is unknown or
	 * its tag is not an artist role.
	 */
	private int getRoleTag(String role) {
		String key = role.toUpperCase();
		
		if (fileTagMap.containsKey(key)) {
			int tag = fileTagMap.get(key);
			
			if (isArtistRole(tag)) {
				return tag;
			}
		}
		
		return -1;
	}
	

	private class AlbumSearchContainer extends Container<Container<Contained>> {
		private AlbumList albums;
		
		public AlbumSearchContainer(String name, String text, String id, Container<? extends Contained> parent, AlbumList albums) {
			super(name, id + text, id, parent);
			this.albums = albums;
			// Sorted here so the indices used by get and search follow a stable order.
			albums.sortAlbums();
		}

		public Container<Contained> get(int index) {
			Album album = albums.get(index);
			// Both branches key the child by the complete album's key. Complete albums use the
			// "$*a" prefix, so their IDs differ from those of partial albums.
			int albumIndex = album.getCompleteAlbum().getKey();
			
			if (album.isComplete()) {
				return new AlbumContainer(album.getCompleteAlbum(), id + "$*a" + albumIndex, id, this, false);
			} else {
				return new AlbumItemListContainer(album, id + "$" + albumIndex, id, this, null);
			}
		}

		public int size() {
			return albums.size();
		}
		
		public Contained childObject(String nextLevel) {
			return childContainer(nextLevel);
		}

		public Container<? extends Contained> childContainer(String nextLevel) {
			Album album = findKeyAlbum(nextLevel, albums, id, "AlbumSearchContainer");
			return new AlbumItemListContainer(album, id + "$" + nextLevel, id, this, null);		
		}	
		
		
		public void search(ArrayList<Contained> result, SearchQuery query) {
			ArrayList<ArrayList<String[]>> list = query.getContentFiltersList();
			SearchFilter filter = null;
			AlbumSearchContext context = null;
			
			if (list != null) {
				context = new AlbumSearchContext();
				filter = createSearchFilter(list, context);
				// Nothing can match, so no album is scanned.
				if (filter == MATCHFILTER_NONE) {
					return;
				}
			}
			
			for (int i = 0; i < albums.size(); i++) {
				if (filter != null) {
					context.setAlbum(albums.get(i));
					if (!filter.matches(context)) {
						continue;
					}
				}
				result.add(get(i));
			}
		}
	}
	
	
	private class ItemSearchContainer extends Container<Contained> {
		private ArrayList<Item> items;
		private ArrayList<Playlist> playlists;
		private SortableItemComparator sortableItemComparator;
		
		public ItemSearchContainer(String name, String text, String id, Container<? extends Contained> parent, ArrayList<Item> items, ArrayList<Playlist> playlists, SortableItemComparator sortableItemComparator) {
			super(name, id + text, id, parent);	
			this.items = items;
			this.playlists = playlists;
			this.sortableItemComparator = sortableItemComparator;
		}
		
		/**
		 * Indices below items.size() are items. Higher indices count through playlist entries
		 * depth-first, with nested playlists and playlist aliases expanded in place, in the same
		 * order that size() counts them.
		 */
		public Contained get(int index) {
			if (index < items.size()) {
				Item item = items.get(index);
				return item.createContainerItem(id, item.getKeyString());
			} else {
				ContainedItem[] holder = new ContainedItem[1];
											
				if (playlists != null) {
					int count = items.size();
					
					for (int i = 0; i < playlists.size(); i++) {
						count = getPlaylistItem(holder, playlists.get(i), count, index);						
						if (holder[0] != null) {
							ContainedItem item = holder[0];
							return item.createContainerItem(id, item.getKeyString());
						}
					}
				}
				
				throw new ActionException("LansaLor: " + id + "$" + index + " isn't a valid object", ACTION_ERROR_701);				
			}	
		}	
		
		/**
		 * Advances count once per non-playlist entry. When count reaches index, the entry is
		 * stored in holder[0] and the walk stops.
		 */
		private int getPlaylistItem(ContainedItem[] holder, Playlist playlist, int count, int index) {
			for (int i = 0; i < playlist.size(); i++) {
				ContainedItem item = playlist.get(i);
				item = item instanceof PlaylistAlias ? ((PlaylistAlias)item).getPlaylist() : item;
				if (item instanceof Playlist) {
					count = getPlaylistItem(holder, (Playlist)item, count, index);
					if (holder[0] != null) {
						return count;
					}
				} else {
					if (count == index) {
						holder[0] = item;
						return count;
					}
					count++;
				}	
			}
			return count;
		}			

		public int size() {
			int count = items.size();
					
			if (playlists != null) {
				for (int i = 0; i < playlists.size(); i++) {
					count = countItems(playlists.get(i), count);			
				}   
			}
			
			return count;
		}
		
		private int countItems(Playlist playlist, int count) {
			for (int i = 0; i < playlist.size(); i++) {
				ContainedItem item = playlist.get(i);
				item = item instanceof PlaylistAlias ? ((PlaylistAlias)item).getPlaylist() : item;
				if (item instanceof Playlist) {
					count = countItems((Playlist)item, count);
				} else {
					count++;
				}
			}
			return count;
		}		

		public Contained childObject(String nextLevel) {
			return childContainer(nextLevel);
		}

		public Container<? extends Contained> childContainer(String nextLevel) {
			throw new ActionException("LansaLor: " + id + "$" + nextLevel + " isn't a valid object", ACTION_ERROR_701);			
		}	
		
		
		public void search(ArrayList<Contained> result, SearchQuery query) {
			ArrayList<ArrayList<String[]>> list = query.getContentFiltersList();
			SearchFilter filter = null;
			ItemSearchContext context = null;

			if (list != null) {
				context = new ItemSearchContext();
				filter = createSearchFilter(list, context);
				// Nothing can match, so no item or playlist is scanned.
				if (filter == MATCHFILTER_NONE) {
					return;
				}
			}

			Set<Object> nodes = new HashSet<Object>();
			ArrayList<Contained> nodeList = new ArrayList<Contained>();
			int itemCount = items.size();
			
			for (int i = 0; i < itemCount; i++) {
				Item item = items.get(i);
			
				if (filter != null) {
					context.setItem(item);
					if (!filter.matches(context)) {
						if (item instanceof Group) {
							// the group itself doesn't match, so check each of its items
							Group group = (Group)item;
							for (int k = 0; k < group.size(); k++) {
								item = group.get(k);
								context.setItem(item);
								if (filter.matches(context)) {
									nodeList.add(item.createContainerItem(id, item.getKeyString()));
									nodes.add(item);
								}
							}		
						}
						continue;
					}
				}
								
				// A matching group is returned as one container when the query asks for music
				// albums, and otherwise as its separate items.
				if (item instanceof Group) {
					Group group = (Group)item;
					GroupContainer container = group.createGroupContainer(id, Integer.toString(group.getKey()));
					
					if (query.matchesUpnpClass("object.container.album.musicAlbum")) {
						nodeList.add(container);						
					} else {
						for (int k = 0; k < container.size(); k++) {							
							nodeList.add(container.get(k));
						}
					}

					// Group members are recorded so the playlist pass doesn't add them again.
					for (int k = 0; k < group.size(); k++) {
						nodes.add(group.get(k));
					}
				} else {
					nodeList.add(item.createContainerItem(id, item.getKeyString()));
				}
							
				nodes.add(item);
			}

			// Only the item and group results are sorted. Playlist matches are appended afterwards
			// in playlist order.
			if (sortableItemComparator != null) {
				Collections.sort(nodeList, sortableItemComparator);
			}
			result.addAll(nodeList);

			if (playlists != null) {
				ArrayList<Playlist> visitedPlaylists = new ArrayList<Playlist>();
				int count = itemCount; 
						
				for (int i = 0; i < playlists.size(); i++) {
					searchPlaylist(result, playlists.get(i), nodes, count, filter, context, visitedPlaylists);
				}
			}			
		}
		
		private void searchPlaylist(ArrayList<Contained> result, Playlist playlist, Set<Object> nodes, int count, SearchFilter filter, ItemSearchContext context, ArrayList<Playlist> visitedPlaylists) {
			// Each playlist is searched once, even when it is reached again through nesting or
			// aliases.
			if (visitedPlaylists.contains(playlist)) {
				return;
			}
			
			visitedPlaylists.add(playlist);
			
			ContainedItemSearchContext containedContext = null;
			
			for (int i = 0; i < playlist.size(); i++) {
				ContainedItem item = playlist.get(i);
				item = item instanceof PlaylistAlias ? ((PlaylistAlias)item).getPlaylist() :  item;
				if (item instanceof Playlist) {
					searchPlaylist(result, (Playlist)item, nodes, count, filter, context, visitedPlaylists);
				} else {
					if (item instanceof Item) {
						Item item2 = (Item)item;
						
						if (filter != null) {
							context.setItem(item2);
							if (!filter.matches(context)) {
								continue;
							}
						}
						
						if (!nodes.contains(item2)) {
							result.add(item2.createContainerItem(id, item2.getKeyString()));
							nodes.add(item2);
						}						
					} else {
						if (filter != null) {
							// Created only when a playlist holds entries that are not Items.
							if (containedContext == null) {
								containedContext = new ContainedItemSearchContext();
							}
							containedContext.setContainedItem(item);
							if (!filter.matches(containedContext)) {
								continue;
							}
						}

						// Aliases are deduplicated by the item they point to, but the result uses
						// the alias's own entry.
						ContainedItem item2 = item instanceof AudioItemAlias ? ((AudioItemAlias)item).getItem() : item;

						if (!nodes.contains(item2)) {
							result.add(item.createContainerItem(id, item.getKeyString()));
							nodes.add(item2);
						}
					}
					count++;
				}
			}
		}
	}	
	
	
}

/*
 * Builds the browse tree of a UPnP media content server, in which items and containers each write
 * themselves as DIDL-Lite XML fragments into a shared StringBuilder. Containers page through their
 * children with get and size, and resolve a child id by the segment after '$', so container
 * objects are rebuilt on each lookup. Anything that must outlive a container instance (its update
 * ID and hide version) is kept in savedState under the container id, guarded by savedStateLock.
 * The "Show All" containers pair a Hide Contents entry with a view whose id carries the current
 * hide version, and browsing that entry bumps the version. Failures leave as ActionException
 * carrying the ActionError to report.
 */
package com.lansalor;
import java.util.ArrayList;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.lib.HTTPContext;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback {

	// Errors
	
	public static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701); // invalid object ID
	/**
	 * Used both for operations a container does not support and for child indexes outside
	 * 0..size()-1.
	 */
	public static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);
	
	private Log log;
	private HTTPContext http;
	private Map<String, ContainerState> savedState; // map of container ids to their saved state
	private Object savedStateLock; // lock on this before using savedState
	/**
	 * Bumped alongside every container updateID, and only while savedStateLock is held.
	 */
	private long systemUpdateID;
	/**
	 * May be null; StreamItem then builds a local streaming URL instead of asking the factory.
	 */
	private ServerURLFactory urlFactory;

	/**
	 * A filter carries an index value and a sort value for one tag; FilterChain stacks filters to
	 * record which tag values a view has already selected.
	 */
	private abstract class Filter implements Comparable<Filter> {
		
		protected int tag;
		protected IdentityString indexValue;
		protected IdentityString sortValue;
		protected String name;
		
		/**
		 * Once set, later calls to setSortValue are ignored and the sort value stays on
		 * indexValue.
		 */
		private boolean sortValueError = false;

		public abstract boolean accept(Item item);

		// Return true if this filter matches a filter having the given tag and value.
		
		public abstract boolean matches(int tag, IdentityString value);
		
		// Return true if this filter matches a filter having the given tag.
		
		public abstract boolean matches(int tag);
		
		public abstract String getName();
		
		public abstract int compareTo(Filter filter);
		
		public void setName(String name) {
			this.name = name;
		}
		
		public IdentityString getSortValue() {
			return sortValue;
		}
		
		// Set the sort value for identity strings that have different index and sort values.
		// A second, different sort value is a conflict and reverts to the index value.

		public void setSortValue(IdentityString sortValue) {
			// Comparisons are by identity, not equals. Example: with index A, setting B is
			// accepted; setting B again does nothing; setting C then logs a warning, reverts to A
			// and sets the error flag, after which any further value is ignored.
			if (this.sortValue != sortValue) {
				if (!sortValueError) {
					// A change is only accepted while sortValue is still the very object held in
					// indexValue.
					if (this.sortValue == indexValue) { // first time setSortValue has actually changed sort values
						this.sortValue = sortValue;
					} else {
						log.warning("Warning: sort value conflict for filter " + getName());
						this.sortValue = indexValue; // an error has occurred: indexValue == sortValue
						sortValueError = true;
					}
				}
			}
		}
		
		/**
		 * Delegates to the sort value, so the collation follows whichever value setSortValue left
		 * in place.
		 */
		public int getCollation() {
			return sortValue.getCollation();
		}
		
	}

	/**
	 * An immutable-by-convention list of filters: a child chain copies its parent's filters and
	 * appends one more, so the parent chain is never modified.
	 */
	private class FilterChain {
		
		private ArrayList<Filter> filters = new ArrayList<Filter>();
		
		public FilterChain() {
		}
		
		public FilterChain(FilterChain parent, Filter filter) {
			// Copying rather than sharing the list lets sibling views extend the same parent chain
			// with different filters.
			filters.addAll(parent.filters);
			filters.add(filter);
		}
		
		/**
		 * Linear scan that stops at the first filter whose matches(tag, value) is true; an empty
		 * chain returns false.
		 */
		public boolean containsFilter(int tag, IdentityString value) {
			for (int i = 0; i < filters.size(); ++i) {
    			Filter filter = filters.get(i);
    			if (filter.matches(tag, value)) {
    				return true;
    			}
    		}
			return false;
		}
		
		/**
		 * Same scan as above but matches on the tag alone, regardless of value.
		 */
		public boolean containsFilter(int tag) {
			for (int i = 0; i < filters.size(); ++i) {
    			Filter filter = filters.get(i);
    			if (filter.matches(tag)) {
    				return true;
    			}
    		}
			return false;
		}
	}

	/**
	 * Internal exception class carrying the action error to return.
	 */
	
	@SuppressWarnings("serial")
	private static class ActionException extends RuntimeException {
	    /**
	     * Null when the one-argument constructor is used, so callers must allow getError() to
	     * return null.
	     */
	    private ActionError error;
	    public ActionException(String s) {
	        super(s);
	    }
	    public ActionException(String s,ActionError p) {
	        super(s);
	        error = p;
	    }
	    public ActionError getError() {
	        return error;
	    }
	 }
	
	/**
	 * Base of every object in the tree: a title, its own id and its parent's id, plus a DIDL
	 * writer.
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
		
		/**
		 * The parent is looked up by id through findContainer on each call instead of being held
		 * as a reference.
		 */
		public Container<? extends Contained> getParent() {
			return findContainer(parentID);
		}
		
		/**
		 * Only subclasses that can yield a sortable item override this; the default fails with
		 * error 720.
		 */
		public Item getSortableItem() throws ActionException {
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
		}
		
		public abstract void getDIDL(StringBuilder buffer, String serverURL, String defaultClass);
		
	}
	
	private class ContainerItem extends Contained {

		public ContainerItem(String title, String id, String parentID) {
			super(title, id, parentID);
		}

		@Override
		public void getDIDL(StringBuilder buffer, String serverURL, String defaultClass) {
			// Items are always marked restricted and carry the generic object.item class; only the
			// title is XML-escaped here.
			append(buffer, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
			append(buffer, "<dc:title>", xmlEscape(title), "</dc:title>");
			append(buffer, "<upnp:class>object.item</upnp:class></item>");
		}

	}
	
	/**
	 * Delegates all child access to an ItemListView that is built on first populate; populate must
	 * run before get, size, childObject or childContainer, which use view directly.
	 */
	private class ItemListContainer extends Container<Contained> {

		private ArrayList<Item> items;
		private int alphaSelect;
		private ItemListView view;

		public ItemListContainer(String title, String id, String parentID, ArrayList<Item> items, int alphaSelect) {
			// The id passed in is a "$..." suffix that is appended to the parent id. Example:
			// parent "P" and "$ilist.0" give "P$ilist.0".
			super(title, parentID + id, parentID); // id is $xxx
			this.items = items;
			this.alphaSelect = alphaSelect;
		}

		@Override
		synchronized public void populate(boolean detailed) {
			if (!populated) {
				// The view is built once, with the detailed flag of the first populate call; later
				// calls reuse it.
				view = new ItemListView(id, parentID, items, alphaSelect, detailed);
				populated = true;
			}
		}

		@Override
		public Contained get(int index) {
			return view.get(index);
		}

		@Override
		public int size() {
			return view.size();
		}

		@Override
		public Contained childObject(String id) {
			return view.childObject(id);
		}
		
		@Override
		public Container<? extends Contained> childContainer(String id) {
			return view.childContainer(id);
		}
	}
	
	/**
	 * An audio stream item whose res element holds either the stream URL itself or a URL built for
	 * it by urlFactory or by the server.
	 */
	private class StreamItem extends ContainerItem {
		
		private AudioStream stream;
		
		public StreamItem(AudioStream stream, String id, String parentID) {
			this(stream, id, parentID, stream.getTitle());
		}
		
		public StreamItem(AudioStream stream, String id, String parentID, String title) {
			super(title, id, parentID);
			this.stream = stream;
		}
		
		@Override
		public void getDIDL(StringBuilder buffer, String serverURL, String defaultClass) {
			append(buffer, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
			append(buffer, "<dc:title>", xmlEscape(title), "</dc:title><res");

			// A duration of -1 means unknown; it omits the duration attribute and selects the
			// audioBroadcast class rather than musicTrack below.
			int duration = stream.getDuration();

			if (duration != -1)
				append(buffer, " duration=\"", durationHMS(duration), "\"");

			MIMEType streamMimeType;
			String streamType = stream.getStreamType();
			String streamURL = stream.getStreamURL();
			int idx = streamURL.indexOf("://");
			String protocol = streamURL.substring(0, idx);
			// A plain http URL with no stream ID is served directly; its MIME part comes from the
			// stream type, or "*" when no type is known.
			if (stream.getStreamID() == null && "http".equals(protocol)) {
				String mimeDataStr;
				if (streamType != null) {
					mimeDataStr = getMimeData(getAudioMIMEType(streamType), stream);
				} else {
					mimeDataStr = "*";
				}
				append(buffer, " protocolInfo=\"http-get:*:", mimeDataStr, ":*\">", xmlEscape(streamURL));
			} else {
				if (urlFactory != null) {
					String url;
					try {
						url = urlFactory.createStreamURL(serverURL, stream.getStreamID(), protocol, streamURL.substring(idx + 2), streamType);
					} catch (AbstractMethodError ame) {	// factory built against an older interface
						url = urlFactory.createURL(serverURL, stream.getStreamID(), protocol, streamURL.substring(idx + 2));
					}
					if (url == null)
						url = streamURL;
					try {
						streamMimeType = urlFactory.getStreamMIMEType(protocol, streamType);
					} catch (AbstractMethodError ame) {	// factory built against an older interface
						String typeStr;
						try {
							typeStr = urlFactory.getMIMEType(protocol);
						} catch (AbstractMethodError ame1) {
							typeStr = "*";
						}
						if (MIMEType.WAVE.value().equals(typeStr))
							streamMimeType = MIMEType.WAVE;
						else if (MIMEType.L16.value().equals(typeStr))
							streamMimeType = MIMEType.L16;
						else if (MIMEType.L24.value().equals(typeStr))
							streamMimeType = MIMEType.L24;
						else if (MIMEType.MPEG.value().equals(typeStr))
							streamMimeType = MIMEType.MPEG;
						else
							streamMimeType = null;
					}
					append(buffer, " protocolInfo=\"http-get:*:", getMimeData(streamMimeType, stream), ":*\">", xmlEscape(url));
				} else {
					buffer.append(" protocolInfo=\"http-get:*:*:*\">");
					append(buffer, serverURL, "minimstreamer/*/", protocol, Server.this.http.urlEncodePath(streamURL.substring(idx + 2), '*'));
				}
			}

			if (duration != -1) {
				buffer.append("</res><upnp:class>object.item.audioItem.musicTrack</upnp:class></item>");
			} else {
				buffer.append("</res><upnp:class>object.item.audioItem.audioBroadcast</upnp:class></item>");
			}
		}
		
		/**
		 * For the L16 and L24 types the stream's extra audio data is appended to the MIME value;
		 * every other type is used as is, and null becomes "*".
		 */
		private String getMimeData(MIMEType streamMimeType, AudioStream stream) {
			String mimeDataStr = streamMimeType != null ? streamMimeType.value() : "*";
			if (streamMimeType == MIMEType.L16 || streamMimeType == MIMEType.L24)
				mimeDataStr += stream.getMimeAudioData();
			return mimeDataStr;
		}
		
	}

	/**
	 * Adds to Contained paging through children, an update ID restored from savedState, an
	 * optional UPnP class and the hooks for hiding contents.
	 */
	private abstract class Container<T extends Contained> extends Contained {
		
		private int updateID;
		/**
		 * childCount is written into the DIDL only once this is set, since size() may depend on
		 * work done in populate.
		 */
		protected boolean populated;
		private String upnpClass;
		protected ContainerState state;

		public Container(String title, String id, String parentID) {
			super(title, id, parentID);
			// Checked after the superclass constructor, so a null title still fails construction
			// with NullPointerException.
			if (title == null) {
				throw new NullPointerException("null value for container title");
			}
			// Containers are rebuilt per lookup, so a new instance with an id seen before picks up
			// that id's saved updateID here.
			synchronized (savedStateLock) {
				state = savedState.get(id);
			}
			if (state != null) {
				log.debug("loading saved state for container " + id);
				updateID = state.getUpdateID();
				log.debug("setting updateID to " + updateID);
			}
		}

		public String getUpnpClass() {
			return upnpClass;
		}

		/**
		 * The UPnP class for this container, if not the default.
		 */

		public void setUpnpClass(String upnpClass) {
			this.upnpClass = upnpClass;
		}
		
		/**
		 * Sets the default UPnP class for this container, which will be superseded by any UPnP
		 * class that has been set.
		 */
		
		public void setUpnpClassDefault(String upnpClass) {
			// A default never replaces a class that was set earlier, and a null default is
			// ignored.
			if (upnpClass != null && this.upnpClass == null) {
				this.upnpClass = upnpClass;
			}
		}

		synchronized public void populate(boolean detailed) {
			if (!populated) {
				populated = true;
			}
		}

		protected void setPopulated() {
			populated = true;
		}

		public int getUpdateID() {
			return updateID;
		}

		/**
		 * Bumps both this container's update ID and the server-wide systemUpdateID, then writes
		 * the new value into the saved state so later instances with the same id load it.
		 */
		synchronized public void incrementUpdateID() {
			updateID += 1;
			synchronized (savedStateLock) {
				systemUpdateID += 1;
			}
			createSavedState();
			log.debug("container " + id + " updating saved state: updateID=" + updateID);
			state.setUpdateID(updateID);
		}

		/**
		 * Not synchronized itself. Both callers hold this container's monitor, and the lookup,
		 * creation and store of the state take savedStateLock.
		 */
		protected void createSavedState() {
			// The unlocked null check skips the lock once state is known; the map is read again
			// under the lock so that two instances with one id share a single ContainerState.
			if (state == null) {
				synchronized (savedStateLock) {
					state = savedState.get(id);
					if (state == null) {
						log.debug("creating saved state for container " + id);
						// Subclasses override createContainerState to store a ContentsHiddenState
						// instead.
						state = createContainerState();
						savedState.put(id, state);
					}
				}
			}
		}

        protected ContainerState createContainerState() {
        	return new ContainerState();
        }

		protected String getContainerClass() {
			// Falls back to the generic container class when no class or default has been set.
			return upnpClass != null ? upnpClass : "object.container";
		}

		@Override
		public void getDIDL(StringBuilder buffer, String serverURL, String defaultUpnpClass) {
			append(buffer, "<container id=\"", id, "\" parentID=\"", parentID);
			if (populated) {
				append(buffer, "\" childCount=\"", Integer.toString(size()));
			}
			append(buffer, "\" restricted=\"1\" searchable=\"1\">");
			append(buffer, "<dc:title>", xmlEscape(title));
			append(buffer, "</dc:title><upnp:class>", getContainerClass(), "</upnp:class></container>");
		}
		
		public int getContentsDIDL(StringBuilder buffer, int startingIndex, int requestedCount, String serverURL, String defaultUpnpClass) {
			int count = 0;
			// A requestedCount of 0 means everything from startingIndex. Example: size 10, start 8
			// and count 5 give limit 10 and a return of 2; a start at or past size returns 0.
			int limit = requestedCount == 0 ? size() : Math.min(size(), startingIndex+requestedCount);
			for (int i = startingIndex; i < limit; ++i, ++count) {
				get(i).getDIDL(buffer, serverURL, defaultUpnpClass);
			}
			return count;
		}
		
		/**
		 * Only containers that support search override this; the default fails with error 720.
		 */
		public void search(ArrayList<Contained> dest, SearchQuery query) {
			throw new ActionException("LansaLor: search not supported for container " + id, ACTION_ERROR_720);
		}

		public abstract T get(int index);
		public abstract int size();
		public abstract Contained childObject(String id);
		public abstract Container<? extends Contained> childContainer(String id);
		
		// ContentsHidden hooks

        /**
         * For use by containers that can hide their contents, returns the current
         * contents version as a string.
         */

		public String getStateVersion() {
    	    // Containers whose state is a plain ContainerState, or that have no state yet, always
    	    // report version "0".
    	    if (state != null && state instanceof ContentsHiddenState) {
    	    	return Integer.toString(((ContentsHiddenState) state).getVersion());
    	    } else {
    	    	return "0";
    	    }
        }

        /**
         * For use by containers that can hide their contents.
         */

		public boolean isContentsHidden(String version) {
        	// A version is hidden when it is below the stored version; a version string that is
        	// not a number, or a state that is not ContentsHiddenState, counts as not hidden.
        	if (state != null && state instanceof ContentsHiddenState) {
        		try {
	        		int id = new Integer(version);
	        		return ((ContentsHiddenState) state).isContentsHidden(id);
        		} catch (NumberFormatException e) {
        			return false;
        		}
	        } else {
	        	return false;
	        }
		}

		/**
         * For use by containers that can hide their contents.
         */

		synchronized public void hideContents(String version) {
			synchronized (savedStateLock) {
				createSavedState();
				if (!isContentsHidden(version)) {
					log.debug("container " + id + " hiding contents for version " + version);
					((ContentsHiddenState) state).incrementVersion();
					incrementUpdateID();
				}
			}
		}
		
	}
	
	/**
	 * Saved data for a container.
	 */
	
	private class ContainerState {

		private int updateID;

		public int getUpdateID() {
			return updateID;
		}

		public void setUpdateID(int updateID) {
			this.updateID = updateID;
		}

	}
	
	/**
	 * Saved data for containers whose contents can be hidden.
	 */
	
	private class ContentsHiddenState extends ContainerState {
		
		private int stateVersion;
		
		private ContentsHiddenState() {
		}

		public boolean isContentsHidden(int id) {
			return id < stateVersion;
		}

		public void incrementVersion() {
			stateVersion += 1;
		}

		public int getVersion() {
			return stateVersion;
		}

	}
	
	/**
	 * Container for showing a single Hide Contents item. 
	 */
	
	private class HideContents extends Container<ContainerItem> {

		public HideContents(String id, String parentID) {
			super(">> Hide Contents", id, parentID);
		}

		@Override
		synchronized public void populate(boolean detailed) {
			if (!populated) {
				// The version is the text after the last '.' in this id. Example: "P$hide.3" gives
				// "3", which is passed to the parent "P".
				String version = id.substring(id.lastIndexOf('.')+1);
				log.debug("hiding contents in container " + parentID);
				Server.this.findContainer(parentID).hideContents(version);
				populated = true;
			}
		}

		@Override
		public ContainerItem get(int index) {
			throw new ActionException("LansaLor: HideContents index out of bounds: " + index, ACTION_ERROR_720);
		}

		/**
		 * Always empty, so get has no valid index and any child lookup fails with error 701.
		 */
		public int size() {
			return 0;
		}

		@Override
		public Contained childObject(String id) {
			return childContainer(id);
		}

		@Override
		public Container<? extends Contained> childContainer(String id) {
			throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
		}

	}
	
	/**
	 * Shows one disc as a Hide Contents entry plus an album view; both child ids embed the current
	 * hide version, so hiding yields new ids.
	 */
	private class ShowDisc extends Container<Contained> {
		
		private CompleteAlbum disc;

		public ShowDisc(CompleteAlbum disc, String id, String parentID) {
			// An AlbumSet is titled ">> [no disc]"; any other disc uses its own title.
			super(disc instanceof AlbumSet ? ">> [no disc]" : ">> " + disc.getTitle(), id, parentID);
			this.disc = disc;
		}
		
		protected ContainerState createContainerState() {
			return new ContentsHiddenState();
		}
		
		@Override
		public Contained get(int index) {
			if (index == 0) {
				return new HideContents(id + "$hide." + getStateVersion(), id);
			} else if (index == 1) {
				return new AlbumContainer(disc, id + "$album." + getStateVersion(), id, true);
			} else {
				throw new ActionException("LansaLor: ShowDisc index out of bounds: " + index, ACTION_ERROR_720);
			}
		}
		
		@Override
		public int size() {
			return 2;
		}
		
		@Override
		public Contained childObject(String id) {
			return childContainer(id);
		}
		
		@Override
		public Container<? extends Contained> childContainer(String id) {
			// Resolves only the "hide." and "album." forms produced by get; the version in the id
			// is not checked here, and any other id fails with error 701.
			if (id.startsWith("hide.")) {
				return new HideContents(this.id + "$" + id, this.id);
			} else if (id.startsWith("album.")) {
				return new AlbumContainer(disc, this.id + "$" + id, this.id, true);
			} else {
				throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
			}
		}
		
	}
	
	/**
	 * Container that shows a complete album, with an entry to hide it.
	 */
	
	private class ShowCompleteAlbum extends Container<Contained> {
		
		/**
		 * The same layout as ShowDisc, for a complete album, with a different flag passed to
		 * AlbumContainer.
		 */
		private CompleteAlbum album;

		public ShowCompleteAlbum(String id, String parentID, CompleteAlbum album) {
			super(">> Complete Album", id, parentID);
			this.album = album;
		}
		
		protected ContainerState createContainerState() {
			return new ContentsHiddenState();
		}
		
		@Override
		public Contained get(int index) {
			if (index == 0) {
				return new HideContents(id + "$hide." + getStateVersion(), id);
			} else if (index == 1) {
				return new AlbumContainer(album, id + "$album." + getStateVersion(), id, false);
			} else {
				throw new ActionException("LansaLor: ShowCompleteAlbum index out of bounds: " + index, ACTION_ERROR_720);
			}
		}
		
		@Override
		public int size() {
			return 2;
		}
		
		@Override
		public Contained childObject(String id) {
			return childContainer(id);
		}
		
		@Override
		public Container<? extends Contained> childContainer(String id) {
			if (id.startsWith("hide.")) {
				return new HideContents(this.id + "$" + id, this.id);
			} else if (id.startsWith("album.")) {
				return new AlbumContainer(album, this.id + "$" + id, this.id, false);
			} else {
				throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
			}
		}
		
	}

	/**
	 * Used to show all unique values with respect to some domain. This is related to
	 * ShowAllAlbums and ShowAllItems, which are used to view the final list of albums or tracks.
	 */

	private class ShowAllValues extends Container<Contained> {

		private ArrayList<Item> items;
		private FilterChain filterChain;
		private int tag;
		private ArrayList<Filter> filters;
		private Filter extraFilter;

		public ShowAllValues(String id, String parentID, ArrayList<Item> items, FilterChain filterChain, int tag, ArrayList<Filter> filters, Filter extraFilter) {
			super(">> Show All", id, parentID);
			setUpnpClass("object.container");
			this.items = items;
			this.filterChain = filterChain;
			this.tag = tag;
			this.filters = filters;
			this.extraFilter = extraFilter;
		}
		
		protected ContainerState createContainerState() {
			return new ContentsHiddenState();
		}
		
		@Override
		public Contained get(int index) {
			if (index == 0) {
				return new HideContents(id + "$hide." + getStateVersion(), id);
			} else if (index == 1) {
				ValueContainer value = new ValueContainer("View All", id + "$values." + getStateVersion(), id, items, filterChain, tag, filters, extraFilter, -2);
				// The parent must be a ValueContainer, because its default contents class is
				// copied onto the new view.
				value.setUpnpContentsDefaultClass(((ValueContainer) findContainer(parentID)).getUpnpContentsDefaultClass());
				return value;
			} else {
				throw new ActionException("LansaLor: ShowAllValues index out of bounds: " + index, ACTION_ERROR_720);
			}
		}

		public int size() {
			return 2;
		}
		
		@Override
		public Contained childObject(String id) {
			return childContainer(id);
		}
		
		@Override
		public Container<? extends Contained> childContainer(String id) {
			// Accepts "hide." and "values." ids built the same way as in get; the new view again
			// copies its parent's default contents class.
			if (id.startsWith("hide.")) {
				return new HideContents(this.id + "$" + id, this.id);
			} else if (id.startsWith("values.")) {
				ValueContainer value = new ValueContainer("View All", this.id + "$" + id, this.id, items, filterChain, tag, filters, extraFilter, -2);
				value.setUpnpContentsDefaultClass(((ValueContainer) findContainer(parentID)).getUpnpContentsDefaultClass());
				return value;
			} else {
				throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
			}
		}

	}

	/**
	 * Offers Hide Contents plus a "View All" album list over the given albums and the items
	 * outside albums.
	 */
	private class ShowAllAlbums extends Container<Contained> {

		private ArrayList<Album> albums;
		private ArrayList<Item> nonAlbumItems;

		public ShowAllAlbums(String id, String parentID, ArrayList<Album> albums, ArrayList<Item> nonAlbumItems) {
			super(">> Show All", id, parentID);
			this.albums = albums;
			this.nonAlbumItems = nonAlbumItems;
		}
		
		protected ContainerState createContainerState() {
			return new ContentsHiddenState();
		}
		
		@Override
		public Contained get(int index) {
			if (index == 0) {
				return new HideContents(id + "$hide." + getStateVersion(), id);
			} else if (index == 1) {
				// Passes a "$alist.N" suffix and this id as the parent, and childContainer below
				// rebuilds the view from the same "$" + id form.
				return new AlbumListContainer("View All", "$alist." + getStateVersion(), id, albums, nonAlbumItems, -2);
			} else {
				throw new ActionException("LansaLor: ShowAllAlbums index out of bounds: " + index, ACTION_ERROR_720);
			}
		}

		public int size() {
			return 2;
		}
		
		@Override
		public Contained childObject(String id) {
			return childContainer(id);
		}
		
		@Override
		public Container<? extends Contained> childContainer(String id) {
			if (id.startsWith("hide.")) {
				return new HideContents(this.id + "$" + id, this.id);
			} else if (id.startsWith("alist.")) {
				return new AlbumListContainer("View All", "$" + id, this.id, albums, nonAlbumItems, -2);
			} else {
				throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
			}
		}

	}

	/**
	 * Offers Hide Contents plus a "View All" list of the given items.
	 */
	private class ShowAllItems extends Container<Contained> {
		
		private ArrayList<Item> items;

		public ShowAllItems(String id, String parentID, ArrayList<Item> items) {
			super(">> Show All", id, parentID);
			this.items = items;
		}
		
		protected ContainerState createContainerState() {
			return new ContentsHiddenState();
		}
		
		@Override
		public Contained get(int index) {
			if (index == 0) {
				return new HideContents(id + "$hide." + getStateVersion(), id);
			} else if (index == 1) {
				// ItemListContainer prefixes the parent id, so this child's id becomes id +
				// "$ilist.N", which childContainer receives back as "ilist.N".
				return new ItemListContainer("View All", "$ilist." + getStateVersion(), id, items, -2);
			} else {
				throw new ActionException("LansaLor: ShowAllItems index out of bounds: " + index, ACTION_ERROR_720);
			}
		}

		public int size() {
			return 2;
		}
		
		@Override
		public Contained childObject(String id) {
			return childContainer(id);
		}
		
		@Override
		public Container<? extends Contained> childContainer(String id) {
			if (id.startsWith("hide.")) {
				return new HideContents(this.id + "$" + id, this.id);
			} else if (id.startsWith("ilist.")) {
				return new ItemListContainer("View All", "$" + id, this.id, items, -2);
			} else {
				throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
			}
		}

	}

	/**
	 * Offers Hide Contents plus a "View All" FolderContainer over the given playlists and items,
	 * starting at folderIndex.
	 */
	private class ShowAllFolders extends Container<Contained> {
		
		private int folderIndex;
		private ArrayList<Playlist> playlists;
		private ArrayList<Item> items;

		public ShowAllFolders(String id, String parentID, int folderIndex, ArrayList<Playlist> playlists, ArrayList<Item> items) {
			super(">> Show All", id, parentID);
			this.folderIndex = folderIndex;
			this.playlists = playlists;
			this.items = items;
		}
		
		protected ContainerState createContainerState() {
			return new ContentsHiddenState();
		}
		
		@Override
		public Contained get(int index) {
			if (index == 0) {
				return new HideContents(id + "$hide." + getStateVersion(), id);
			} else if (index == 1) {
				return new FolderContainer("View All", id + "$flist." + getStateVersion(), id, folderIndex, playlists, items, folderIndex, -2);
			} else {
				throw new ActionException("LansaLor: ShowAllFolders index out of bounds: " + index, ACTION_ERROR_720);
			}
		}

		public int size() {
			return 2;
		}
		
		@Override
		public Contained childObject(String id) {
			return childContainer(id);
		}
		
		@Override
		public Container<? extends Contained> childContainer(String id) {
			// Accepts "hide." and "flist." ids in the form get builds; any other id fails with
			// error 701.
			if (id.startsWith("hide.")) {
				return new HideContents(this.id + "$" + id, this.id);
			} else if (id.startsWith("flist.")) {
				return new FolderContainer("View All", this.id + "$" + id, this.id, folderIndex, playlists, items, folderIndex, -2);
			} else {
				throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
			}
		}

	}

}

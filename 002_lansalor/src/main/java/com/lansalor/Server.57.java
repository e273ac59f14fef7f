package com.lansalor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener {
	private abstract class Contained implements Comparable<Contained> {
		protected String title, id, parentID;
		
		/**
		 * Values are stored as given, with no null checks, although compareTo needs a non-null
		 * title.
		 */
		public Contained(String t, String i, String pid) {
			title = t; id = i; parentID = pid;
		}
		
		/**
		 * Orders by title alone, so two distinct objects with equal titles compare as 0. A null
		 * title here throws NullPointerException. A null argument makes this object sort first.
		 */
		public int compareTo(Contained o) {
			if (o != null) {
				return title.compareTo(o.title);
			} else {
				return -1;
			}
		}
		
		public String getTitle() { return title; }
		public String getID() { return id; }
		public String getParentID() { return parentID; }
		/**
		 * The parent is looked up by parentID on every call rather than held as a reference, so
		 * the result is whatever findContainer returns at that moment.
		 */
		public Container<? extends Contained> getParent() {
			return findContainer(parentID);
		}
		
		/**
		 * Appends the DIDL-Lite data for this object to the buffer.
		 * Implementation class must override
		 * @param buffer StringBuilder to hold DIDL-Lite XML for the object
		 * @param filter filter string for the result
		 * @param rootID id of root container
		 */
		public abstract void getDIDL(StringBuilder buffer, String filter, String rootID);
		
		/**
		 * Gets the sortable item. Default version throws an error; only
		 * classes that support it override this function.
		 */
		public Item getSortableItem() {
			// Subclasses that cannot supply a sortable item inherit this, so callers get an action
			// error with code 720 rather than a null result.
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id,
					ACTION_ERROR_720);
		}
	}
	
	private interface ItemAlbum {
		IdentityString getFirstTagValue(int tag);
		/**
		 * Copies values of specified tag from this item onto the TagValueList specified.
		 */
		void copyValuesFirstTag(int tag, TagValueList list, int id);
		/// Copies values of specified tag from this item onto the TagValueList specified, but excludes any values
		///  already in the list
		void copyValuesNoDup(int tag, TagValueList list, int id);
		String getTitle();
	}

	/**
	 * A cache item can be used wherever a contained item is expected. It adds a location key and
	 * paths for finding its cache entries.
	 */
	private interface CacheItem extends ContainedItem {
		/**
		 * Gets the location-based key for locating cache entries for item.
		 * @return The cache location associated with the item
		 */
		public int getCacheLocation();

		public ContainedItem createAlias(String suffix);
		
		/**
		 * Gets the path of item
		 */
		public String getItemPath();
		
		/**
		 * Gets the absolute path of item
		 */
		public String getItemAbsolutePath();
	}

	private interface ContainedItem {
		public String getTitle();
		public int getKey();
		public void setKey(int key);
		public String getKeyString();
		public String getDisplayTitle();
		
		public Contained createContainerItem(String webFilter, String rootID);
		public PictureInfo getAlbumArtInfo();
		public String getSearchResource();
	}

	private interface PictureInfo extends CacheEntry {
		public String getMimeType();
		public int getWidth();
		public int getHeight();
		public String getDLNAProfile();
	}

	private interface CacheEntry {
		/**
		 * Sets the prefix used to build the URI for this cache entry
		 */
		public void setURIPrefix(String s);
		
		/**
		 * Returns the URI of the cache entry
		 */
		public String getURI();
		
		/**
		 * Reads the cache entry data from the stream specified.
		 * @param stream stream to read cache data from
		 */
		public void readDataCache(DataInputStream stream) throws IOException;

		public void readData(long cacheFormat) throws IOException;
		
		/**
		 * Writes the cache entry to the stream specified
		 */
		public void writeData(DataOutputStream outFile) throws IOException;
	}

	private interface PlatformExcludeDir {
		/**
		 * Returns true if the directory should be excluded.
		 * @param dirPath path of the directory
		 */
		public boolean excludeDir(String dirPath);
	}
	
	private interface IdentityString {
		public byte[] getBytes();
		public int getKey();
		
		public boolean equalsValue(IdentityString other);
		public boolean compareEqual(byte[] value);
		public int compareNumeric(IdentityString other);
		
		/**
		 * Gets the collation for the string used to sort it.
		 */
		public int getCollation();
		
		public IdentityString getIndexValue();
		public IdentityString getDisplayValue();
		public IdentityString getSortValue();

		public IdentityString getValueCustom(int tag);
	}

}

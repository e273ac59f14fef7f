package com.lansalor;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener {

	// Component parameters.
	private Log log;
	
	// LansaLor configuration.
	private ArrayList<String> fileTagNames;
	
	// Unique tags.
	private Set<String> allTags;

	// File cache input.
	private CustomInputStream cacheInStr;
	private DataInputStream cacheIn;
	
	// File listing all tags, or null if not wanted.
	private Path allTagsFile;
	
	/**
	 * Playlist entry.
	 */
	private class PlaylistEntry {

		private String title;
		private String location;
		private int duration;

		public PlaylistEntry(String title, String location, int duration) {
			this.title = title;
			this.location = location;
			this.duration = duration;
		}

		public String getTitle() {
			return title;
		}

		public String getLocation() {
			return location;
		}

		public int getDuration() {
			return duration;
		}

	}

	/**
	 * String value with identity, comparison and collation support.
	 */
	private interface IdentityString {

		public byte[] getBytes();

		public int getKey();

		public boolean equalsValue(IdentityString obj);

		public boolean compareEqual(byte[] token);

		public int compareAlpha(IdentityString obj);

		public int compareNumeric(IdentityString obj);

		public int getCollation();

	}	
	
	/**
	 * Item stored in the file cache.
	 */
	private abstract class CachedItem {

		protected String relativePath;
		protected long lastModified;
		protected long fileLength;

		public CachedItem(String relativePath) {
			this.relativePath = relativePath;
		}

		public String getRelativePath() {
			return relativePath;
		}

		public long getLastModified() {
			return lastModified;
		}

		public void setLastModified(long lastModified) {
			this.lastModified = lastModified;
		}

		public long getFileLength() {
			return fileLength;
		}

		public void setFileLength(long fileLength) {
			this.fileLength = fileLength;
		}

		/**
		 * Set the cache location of this item.
		 */
		public abstract void setCacheLocation(int cacheLocation);

		/**
		 * Read item data from the cache, and
		 * return false if the cached data is not correct.
		 * 
		 * @param timestamp cache timestamp
		 * @return false if failed
		 * @throws IOException if an error occurs reading the file
		 */
		public abstract boolean readData(long timestamp) throws IOException;

		/**
		 * Write data to the cache.
		 * 
		 * @param cacheOut output stream
		 * @throws IOException
		 */
		public abstract void writeData(DataOutputStream cacheOut) throws IOException;

	}	
	
	/**
	 * Audio item.
	 */
	private class CachedAudioItem extends CachedItem implements AudioItemData {

		private static final String NO_MIME_TYPE = "";

		// Stream properties.
		private int sampleRate;
		private int channels;
		private int bitsPerSample;
		private int bitRate;
		private int samplesPerFrame;
		private long duration;
		private int timescale;
		private MIMEType audioMimeType;

		// Picture data.
		private int pictureType;
		/**
		 * writeUTF rejects null, so the picture type starts as an empty string for items with no
		 * picture.
		 */
		private String pictureMimeType = NO_MIME_TYPE;
		private int pictureLength;
		private long pictureOffset;
		private int pictureWidth;
		private int pictureHeight;

		// Cached file tags, and names of tags that aren't cached.
		private ArrayList<String> fileTags = new ArrayList<>();
		private ArrayList<String> unusedTags = new ArrayList<>();

		// Audio item for this cached item.
		private AudioItem audioItem;

		// Flag indicating a problem was found in reading the file.
		private boolean warning;

		public CachedAudioItem(String relativePath) {

			super(relativePath);
		}

		public int getSampleRate() {
			return this.sampleRate;
		}

		@Override
		public void setSampleRate(int sampleRate) {
			this.sampleRate = sampleRate;
		}

		public int getChannels() {
			return this.channels;
		}

		@Override
		public void setChannels(int channels) {
			this.channels = channels;
		}

		public int getBitsPerSample() {
			return this.bitsPerSample;
		}

		@Override
		public void setBitsPerSample(int bitsPerSample) {
			this.bitsPerSample = bitsPerSample;
		}

		public int getBitRate() {
			return this.bitRate;
		}

		@Override
		public void setBitRate(int bitRate) {
			this.bitRate = bitRate;
		}

		public int getSamplesPerFrame() {
			return this.samplesPerFrame;
		}

		@Override
		public void setSamplesPerFrame(int samplesPerFrame) {
			this.samplesPerFrame = samplesPerFrame;
		}

		public long getDuration() {
			return this.duration;
		}

		@Override
		public void setDuration(long duration) {
			this.duration = duration;
		}

		public int getTimescale() {
			return this.timescale;
		}

		@Override
		public void setTimescale(int timescale) {
			this.timescale = timescale;
		}

		@Override
		public MIMEType getAudioMimeType() {
			return this.audioMimeType;
		}

		@Override
		public void setAudioMimeType(MIMEType audioMimeType) {
			this.audioMimeType = audioMimeType;
		}

		@Override
		public int getPictureType() {
			return this.pictureType;
		}

		@Override
		public void setPictureType(int pictureType) {
			this.pictureType = pictureType;
		}

		@Override
		public void setPictureMimeType(String pictureMimeType) {
			this.pictureMimeType = pictureMimeType;
		}

		/**
		 * Get the picture data length.
		 * 
		 * @return length
		 */
		@Override
		public int getPictureLength() {
			return this.pictureLength;
		}

		@Override
		public void setPictureLength(int pictureLength) {
			this.pictureLength = pictureLength;
		}

		@Override
		public void setPictureOffset(long pictureOffset) {
			this.pictureOffset = pictureOffset;
		}

		@Override
		public void setPictureWidth(int pictureWidth) {
			this.pictureWidth = pictureWidth;
		}

		@Override
		public void setPictureHeight(int pictureHeight) {
			this.pictureHeight = pictureHeight;
		}

		/**
		 * Was there a warning while reading the file?
		 * 
		 * @return true if there was a warning
		 */
		public boolean isWarning() {
			return warning;
		}

		/**
		 * Set the warning status when reading this file.
		 * 
		 * @param warning true if there was a warning
		 */
		public void setWarning(boolean warning) {
			this.warning = warning;
		}

		//
		// Empty implementations of unused AudioItemData methods.
		//

		@Override
		public int getBlockSize() {
			// These return fixed values and the matching setters discard their arguments, so
			// values passed to them are neither kept nor cached.
			return 0;
		}

		@Override
		public void setBlockSize(int frameLength) {
		}

		@Override
		public int getSampleSize() {
			return 0;
		}

		@Override
		public void setSampleSize(int samplesPerFrame) {
		}

		@Override
		public long getAudioOffset() {
			return 0;
		}

		@Override
		public void setAudioOffset(long audioOffset) {
		}

		@Override
		public long getAudioLength() {
			return 0;
		}

		@Override
		public void setAudioLength(long audioLength) {
		}

		@Override
		public boolean isCompressed() {
			return false;
		}

		@Override
		public void setCompressed(boolean compressed) {

		}

		/**
		 * Get the modified UTF-8 length of a tag as cached, with illegal characters replaced.
		 * 
		 * @param tag file tag
		 * @return encoded length in bytes
		 */
		private int cachedUTFLength(String tag) {

			int length = 0;

			for (int ix = 0; ix < tag.length(); ix++) {

				char c = tag.charAt(ix);

				if (c < 0x20 && c != 9 && c != 10 && c != 13) {
					length += 3;
				} else if (c <= 0x7f) {
					length += 1;
				} else if (c <= 0x7ff) {
					length += 2;
				} else {
					length += 3;
				}
			}

			return length;
		}

		/**
		 * Add a file tag, keeping it only if its name is cached.
		 * 
		 * @param tag file tag
		 * @param jpl reader
		 */
		@Override
		public void addFileTag(String tag, FileReader jpl) {

			// Add the tag to the set of all tags if all tags are being listed.
			if (allTagsFile != null) {

				// Entries in the all-tags list are capped, so a 300-character tag is stored as its
				// first 250 characters plus "....", 254 in all.
				allTags.add(tag.length() > 250 ? tag.substring(0, 250) + "...." : tag);
			}

			// Find if this tag is cached.
			int equalsOffset = tag.indexOf('=');
			// The tag must contain '='. Without it indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			String name = tag.substring(0, equalsOffset);

			if (isCachedTagName(name)) {

				// Check the length of the tag.
				if (tag.length() <= 30000 && cachedUTFLength(tag) <= 65535) {

					// Replace any illegal characters in the tag value.
					int warningCode = -1;
					// -1 means no illegal character has been seen yet, since 0 (NUL) is itself a
					// code that can be reported.
					char[] chars = tag.toCharArray();
					int len = chars.length;

					for (int ix = equalsOffset + 1; ix < len; ix++) {

						char c = chars[ix];

						if (c < 0x20 && c != 9 && c != 10 && c != 13) {

							if (warningCode == -1) {

								warningCode = chars[ix];
							}

							chars[ix] = '\ufffd';
						}
					}

					// Issue one warning for the first illegal character found.
					if (warningCode >= 0) {

						log.warning("Warning: illegal character " + String.format("0x%02x", warningCode) + " in " + name + " tag value in file " + relativePath);
						jpl.setWarning(true);
						fileTags.add(new String(chars));

					} else {

						fileTags.add(tag);
					}

				} else {

					// Issue a warning if the tag is too long.
					log.warning("Warning: ignoring tag too long to cache " + tag.substring(0, 40) + "... in file " + relativePath);
					jpl.setWarning(true);
				}

			} else if (!unusedTags.contains(name)) {

				// This is the first occurrence of an unused tag.
				unusedTags.add(name);
			}
		}

		/**
		 * Add a tag to the list of file tags from its index and IdentityString value.
		 * 
		 * @param tagIndex tag index
		 * @param value IdentityString value
		 */
		public void addRuleTag(int tagIndex, IdentityString value) {

			// The tag is rebuilt in the same name=value form that addFileTag stores, using the
			// value's toString.
			fileTags.add(fileTagNames.get(tagIndex) + "=" + value.toString());
		}

		/**
		 * Add a removal marker for the tag with this index to the list of file tags.
		 * 
		 * @param tagIndex tag index
		 */
		public void removeRuleTag(int tagIndex) {

			// The marker starts with '=', so the name found before the first '=' is empty. It is
			// followed by '-' and the tag name.
			fileTags.add("=-" + fileTagNames.get(tagIndex));
		}

		public AudioItem getAudioItem() {
			return this.audioItem;
		}

		public void setAudioItem(AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		/**
		 * Get the path and data length for this file.
		 * 
		 * @return path and data length
		 */
		@Override
		public String getFileData() {

			return relativePath + " (length " + fileLength + ")";
		}

		/**
		 * Get the path and data length for this file.
		 * 
		 * @return path and data length
		 */
		@Override
		public String getFileInfo() {

			return " in file " + relativePath + " (length " + fileLength + ")";
		}

		/**
		 * Set the cache location of this audio item.
		 */
		@Override
		public void setCacheLocation(int cacheLocation) {

			// Set the AudioItem cache location.
			audioItem.setCacheLocation(cacheLocation);
		}

		/**
		 * Read mime type of the file.
		 * 
		 * @param name name in the cache file
		 * @return mime type
		 * @throws IOException if the type is not valid
		 */
		private MIMEType getMimeType(String name) throws IOException {

			// First look up the type code in MIMEType, then try known MIME type names.
			MIMEType type = MIMEType.getMIMEType(name);

			if (type != null) {
				
				return type;
			}

			// Names are first grouped by length, so each one is compared with at most two fixed
			// strings.
			int length = name.length();

			if (length == 9) {

				if ("audio/mp4".equals(name)) {

					return MIMEType.MP4;
				}
				
				if ("audio/aac".equals(name)) {

					return MIMEType.AAC;
				}
				
				if ("audio/ogg".equals(name)) {

					return MIMEType.OGG;
				}

			} else if (length == 10 && "audio/mpeg".equals(name)) {

				return MIMEType.MPEG;

			} else if (length == 11) {

				if ("audio/x-m4a".equals(name)) {

					return MIMEType.M4A;
				}
				
				if ("audio/x-wav".equals(name)) {

					return MIMEType.WAVE;
				}
				
			} else if (length == 12) {

				if ("audio/x-flac".equals(name)) {

					return MIMEType.FLAC;
				}
				
				if ("audio/x-aiff".equals(name)) {

					return MIMEType.AIFF;
				}
				
			} else if (length == 13 && "audio/x-scpls".equals(name)) {
				
				return MIMEType.PLS;

			} else if (length == 15 && "audio/x-mpegurl".equals(name)) {
				
				return MIMEType.M3U;

			} else if (length == 24) {
				
				// Choose between DFF and DSF by the file extension.
				if (relativePath.toLowerCase().endsWith(".dff")) {
					
					return MIMEType.DFF;
					
				} else if (relativePath.toLowerCase().endsWith(".dsf")) {
					
					return MIMEType.DSF;
				}
			}
			
			// This is reached for an unknown code, including a 24-character code whose path ends
			// in neither .dff nor .dsf. The IOException fails the read of this cache item.
			throw new IOException("LansaLor: incorrect audio type code '" + name + "' for file " + relativePath);
		}

		/**
		 * Read item data from the cache.
		 *
		 * Cached tags are added to fileTags and the names of other tags to unusedTags.
		 * The rest of the item's data is skipped.
		 * 
		 * @param timestamp cache timestamp
		 * @return false if an unused tag name is now a cached tag name
		 * @throws IOException if an error occurs reading the file
		 */
		@Override
		public boolean readData(long timestamp) throws IOException {

			// This stays true unless a name recorded as unused is now a cached name, which tells
			// the caller that the cached tags for this file are incomplete.
			boolean usedAllTags = true;

			// Read the cached audio stream data.
			readDataCache(cacheIn);

			// Read all file tags cached at this location.
			int tagCount = cacheIn.readInt();

			for (int ix = 0; ix < tagCount; ix++) {

				// Read the file tag.
				String tag = cacheIn.readUTF();

				// Find the tag name.
				String name = tag.substring(0, tag.indexOf('='));

				if (isCachedTagName(name)) {

					// It's a cached tag.
					fileTags.add(tag);

				} else {

					// It's not a cached tag, so record its name as unused.
					unusedTags.add(name);
				}
			}

			// Read the unused tag names if they are within this item's data.
			if (timestamp > cacheInStr.getOffset()) {

				// Read the number of unused tags.
				int unusedTagCount = cacheIn.readInt();

				for (int ix = 0; ix < unusedTagCount; ix++) {

					// Read each tag name.
					String unusedTag = cacheIn.readUTF();

					// Indicate that not all tags were used if this tag is cached now.
					if (isCachedTagName(unusedTag)) {

						// Stopping here leaves the remaining names unread. The skip below moves
						// past them so that the next item starts at the right offset.
						usedAllTags = false;
						break;
					}

					// Add an unused tag.
					unusedTags.add(unusedTag);
				}
			}

			// Skip the rest of the data for this item.
			int offset = (int)(timestamp - cacheInStr.getOffset());

			if (offset > 0) {

				cacheIn.skipBytes(offset);

			} else if (offset < 0) {

				throw new IOException("input cache file format error 7 at offset " + cacheInStr.getOffset());
			}

			// Return false if an unused tag is now cached.
			return usedAllTags;
		}

		/**
		 * Read audio data from the cache.
		 * 
		 * @param cacheIn data input
		 * @throws IOException if an error occurs reading the file
		 */
		public void readDataCache(DataInputStream cacheIn) throws IOException {

			// Read the identifiers.
			lastModified = cacheIn.readLong();
			// Fields must be read in exactly the order writeData writes them after the relative
			// path. The path itself is not read here, so the stream must already be past it.
			fileLength = cacheIn.readLong();

			// Read the stream properties.
			sampleRate = cacheIn.readInt();
			channels = cacheIn.readInt();
			bitsPerSample = cacheIn.readInt();
			bitRate = cacheIn.readInt();
			duration = cacheIn.readLong();
			timescale = cacheIn.readInt();

			// Read the audio type.
			audioMimeType = getMimeType(cacheIn.readUTF());

			// Read the picture data.
			pictureMimeType = cacheIn.readUTF();
			pictureLength = cacheIn.readInt();
			pictureOffset = cacheIn.readLong();
			pictureWidth = cacheIn.readInt();
			pictureHeight = cacheIn.readInt();
		}

		/**
		 * Write the cache data for this item, preceded by its length.
		 * 
		 * The data holds the relative path, file timestamp and length, stream properties,
		 * audio type, picture data, cached file tags and unused tag names.
		 * The unused tag names are discarded afterwards.
		 * 
		 * @param cacheOut output stream
		 * @throws IOException
		 */
		@Override
		public void writeData(DataOutputStream cacheOut) throws IOException {

			// unusedTags is set to null in the finally block whether or not writing succeeds, so
			// after this call the item must not be given more tags or be written again. The length
			// written first counts only the item's bytes, not the four length bytes.
			try {
				// Write the cache data to a byte array first so that its length can be written before it.
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream byteDataOut = new DataOutputStream(byteOut);

				byteDataOut.writeUTF(relativePath);

				byteDataOut.writeLong(lastModified);
				byteDataOut.writeLong(fileLength);

				// Save the stream properties.
				byteDataOut.writeInt(sampleRate);
				byteDataOut.writeInt(channels);
				byteDataOut.writeInt(bitsPerSample);
				byteDataOut.writeInt(bitRate);
				byteDataOut.writeLong(duration);
				byteDataOut.writeInt(timescale);

				// Save the audio type.
				byteDataOut.writeUTF(audioMimeType.typeCode());

				// Save the picture data.
				byteDataOut.writeUTF(pictureMimeType);
				byteDataOut.writeInt(pictureLength);
				byteDataOut.writeLong(pictureOffset);
				byteDataOut.writeInt(pictureWidth);
				byteDataOut.writeInt(pictureHeight);

				// Write the cached tags.
				int count = fileTags.size();
				byteDataOut.writeInt(count);
				int ix = 0;

				// ix advances only after a successful write. A failed write logs at most the first
				// 40 characters and rethrows, which ends the loop. writeUTF throws when the
				// modified UTF-8 form exceeds 65535 bytes, which a 30000-character tag can reach
				// when its characters take two or three bytes each.
				while (ix < count) {

					String tag = fileTags.get(ix);

					try {
						byteDataOut.writeUTF(tag);
						ix++;

					} catch (IOException ioe) {

						log.warning("LansaLor: couldn't write file tag: " + tag.substring(0, Math.min(40, tag.length())));
						throw ioe;
					}
				}

				// Write the unused tags.
				count = unusedTags.size();
				byteDataOut.writeInt(count);
				ix = 0;

				while (ix < count) {

					String tag = unusedTags.get(ix);

					try {
						byteDataOut.writeUTF(tag);
						ix++;

					} catch (IOException ioe) {

						log.warning("LansaLor: couldn't write unused tag: " + tag);
						throw ioe;
					}
				}

				// Write the length of the data.
				cacheOut.writeInt(byteDataOut.size());

				// Write the data itself.
				byteOut.writeTo(cacheOut);

			} finally {

				// Free the unusedTags array.
				unusedTags = null;
			}
		}

		/**
		 * Get duration in milliseconds.
		 * 
		 * @return milliseconds
		 */
		public long durationMillis() {
			// Multiplying before dividing keeps sub-second precision: a duration of 441000 at
			// timescale 44100 gives 10000 ms. A timescale of 0 throws ArithmeticException.
			return duration * 1000 / timescale;
		}

	}	

}

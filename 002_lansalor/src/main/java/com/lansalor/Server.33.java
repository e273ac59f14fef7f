package com.lansalor;
import com.lansalor.reader.AudioItemData;
import com.lansalor.reader.CustomInputStream;
import com.lansalor.reader.FileReader;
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
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {

	private abstract class CachedFileItem extends CachedItem {

		protected CachedFileItem(final String relativePath) {
			super(relativePath);
		}

		abstract public String getItemPath();

		abstract public String getItemAbsolutePath();

		abstract public boolean isAdded();

		abstract public void setAdded(final boolean added);
	}

	private interface ArtItem {
		public PictureInfo getAlbumArtInfo();
	}

	/**
	 * Audio file entry in the cache: holds stream properties, embedded picture location and tags,
	 * and reads and writes itself in the cache file's binary entry format.
	 */
	private class CachedAudioItem extends CachedFileItem implements AudioItemData, ArtItem {

		private int sampleRate;
		private int channels;
		private int bitsPerSample;
		private int bitRate;
		private long duration;
		private int timescale;
		private MIMEType audioMimeType;
		private String pictureMimeType = "";
		private int pictureLength;
		private long pictureOffset;
		private int pictureWidth;
		private int pictureHeight;

		private ArrayList<String> fileTags = new ArrayList<String>();
		private ArrayList<String> unusedTags = new ArrayList<String>();
		private AudioItem audioItem;
		private boolean warning;
		private boolean incomplete;
		private boolean added;

		public void setPictureWidth(final int pictureWidth) {
			this.pictureWidth = pictureWidth;
		}

		public void setPictureHeight(final int pictureHeight) {
			this.pictureHeight = pictureHeight;
		}

		public boolean isWarning() {
			return this.warning;
		}

		public void setWarning(final boolean warning) {
			this.warning = warning;
		}
		
		/**
		 * This item type keeps none of these stream fields. Getters return zero, false or null,
		 * and setters discard their values.
		 */
		public int getBlockSize() {
			return 0;
		}

		public void setBlockSize(final int blockSize) {
		}

		public int getSampleSize() {
			return 0;
		}

		public void setSampleSize(final int sampleSize) {
		}

		public long getAudioOffset() {
			return 0;
		}

		public void setAudioOffset(final long audioOffset) {
		}

		public long getAudioLength() {
			return 0;
		}

		public void setAudioLength(final long audioLength) {
		}

		public boolean isCompressed() {
			return false;
		}

		public void setCompressed(boolean compressed) {
		}

		public byte[] getMetadata() {
			return null;
		}

		public void setMetadata(final byte[] metadata) {
		}

		public int getAudioObjectType() {
			return 0;
		}

		public void setAudioObjectType(final int audioObjectType) {
		}

		public int getSamplingFrequencyIndex() {
			return 0;
		}

		public void setSamplingFrequencyIndex(final int samplingFrequencyIndex) {
		}

		public int getChannelConfiguration() {
			return 0;
		}

		public void setChannelConfiguration(final int channelConfiguration) {
		}

		/**
		 * add a file tag, replacing control characters in its value
		 */
		public void addFileTag(final String tag, final FileReader reader) {

			if (allTagsFile != null) {
				// Values in the all-tags list are cut to 250 characters followed by "....".
				allTags.add(tag.length() > 250 ? tag.substring(0, 250) + "...." : tag);
			}

			// The tag must contain '='. Without it, p1 is -1 and substring throws.
			final int p1 = tag.indexOf('=');
			final String tag_name = tag.substring(0, p1);
			if (cacheFileTags.contains(tag_name)) {
				if (tag.length() <= 30000) {
					int illegalCharacter = -1;
					final char buf[] = tag.toCharArray();
					final int len = buf.length;
					for (int i = p1 + 1; i < len; i++) {
						final char c = buf[i];
						if (c < 32 && c != 9 && c != 10 && c != 13) {
							if (illegalCharacter == -1) {
								illegalCharacter = buf[i];
							}
							buf[i] = 0xfffd;
						}
					}
					if (illegalCharacter >= 0) {
						log.warning("Warning: illegal character " + String.format("0x%02x", illegalCharacter) + " in " + tag_name + " tag value in file "
								+ this.relativePath);
						reader.setWarning(true);
						fileTags.add(new String(buf));
					} else {
						fileTags.add(tag);
					}
				} else {
					log.warning("Warning: ignoring tag > 30000 characters " + tag.substring(0, 40) + "... in file " + this.relativePath);
					reader.setWarning(true);
				}
			} else {
				// Each unused tag name is recorded once, without its value.
				if (!unusedTags.contains(tag_name)) {
					unusedTags.add(tag_name);
				}
			}

		}

		public void addRuleTag(final int tag_id, final IdentityString value) {
			fileTags.add(fileTagNames.get(tag_id) + "=" + value.toString());
		}

		public void removeRuleTag(final int tag) {
			// A removal is stored as a tag with an empty name whose value is "-" followed by the
			// tag name.
			fileTags.add("=-" + fileTagNames.get(tag));
		}

		public AudioItem getAudioItem() {
			return this.audioItem;
		}

		public void setAudioItem(final AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		@Override
		public String getItemPath() {
			// The top three bits of the cache location select the content directory, giving an
			// index from 0 to 7. For example, 0x40000005 >>> 29 is 2.
			final int locationIndex = audioItem.getCacheLocation() >>> 29;
			return contentDirNames[locationIndex] + "/" + this.relativePath;
		}

		@Override
		public String getItemAbsolutePath() {
			final int locationIndex = audioItem.getCacheLocation() >>> 29;
			return PathUtil.toString(contentDirs[locationIndex].resolve(this.relativePath));
		}

		public String getFileData() {
			return this.relativePath + " (length " + this.fileLength + ")";
		}

		public String getFileInfo() {
			return " in file " + this.relativePath + " (length " + this.fileLength + ")";
		}

		@Override
		public void setCacheLocation(final int cacheLocation) {
			this.audioItem.setCacheLocation(cacheLocation);
		}

		public void readDataCache(final DataInputStream in) throws IOException {
			this.lastModified = in.readLong();
			this.fileLength = in.readLong();
			this.sampleRate = in.readInt();
			this.channels = in.readInt();
			this.bitsPerSample = in.readInt();
			this.bitRate = in.readInt();
			this.duration = in.readLong();
			this.timescale = in.readInt();
			this.audioMimeType = getMimeType(in.readUTF());
			this.pictureMimeType = in.readUTF();
			this.pictureLength = in.readInt();
			this.pictureOffset = in.readLong();
			this.pictureWidth = in.readInt();
			this.pictureHeight = in.readInt();
		}

		private MIMEType getMimeType(final String typeCode) throws IOException {
			// An unknown type code fails the cache read instead of leaving the type null.
			final MIMEType mimeType = MIMEType.getMIMEType(typeCode);
			if (mimeType == null) {
				throw new IOException("LansaLor: incorrect audio type code '" + typeCode + "' for file " + this.relativePath);
			}
			return mimeType;
		}

		@Override
		public void readData(final long offset) throws IOException {
			readDataCache(cacheIn);

			final int tagCount = cacheIn.readInt();
			for (int i = 0; i < tagCount; i++) {
				final String tag = cacheIn.readUTF();
				final String tagName = tag.substring(0, tag.indexOf('='));
				if (cacheFileTags.contains(tagName)) {
					this.fileTags.add(tag);
				} else {
					unusedTags.add(tagName);
				}
			}
			// The unused tag list is read only when the entry's end offset lies past the current
			// position. If any listed name is now a cached file tag, the entry is marked
			// incomplete and the remaining names are skipped.
			if (offset > cacheInStr.getOffset()) {
				final int unusedTagCount = cacheIn.readInt();
				for (int i = 0; i < unusedTagCount; i++) {
					final String tag = cacheIn.readUTF();
					if (cacheFileTags.contains(tag)) {
						this.incomplete = true;
						break;
					} else {
						unusedTags.add(tag);
					}
				}
			}
			// Moves to the entry's end offset. A negative distance means more bytes were read than
			// the entry holds.
			final int skip = (int) (offset - cacheInStr.getOffset());
			if (skip > 0) {
				cacheIn.skipBytes(skip);
			} else if (skip < 0) {
				throw new IOException("input cache file format error 7 at offset " + cacheInStr.getOffset());
			}
		}

		public boolean isIncomplete() {
			return this.incomplete;
		}

		@Override
		public void writeData(final DataOutputStream out) throws IOException {
			try {
				final ByteArrayOutputStream data = new ByteArrayOutputStream();
				final DataOutputStream dos = new DataOutputStream(data);
				{
					// The field order must match readDataCache, which starts at lastModified and
					// so expects the path to be read before it is called.
					dos.writeUTF(this.relativePath);
					dos.writeLong(this.lastModified);
					dos.writeLong(this.fileLength);
					dos.writeInt(sampleRate);
					dos.writeInt(channels);
					dos.writeInt(bitsPerSample);
					dos.writeInt(bitRate);
					dos.writeLong(this.duration);
					dos.writeInt(this.timescale);
					dos.writeUTF(audioMimeType.typeCode());
					dos.writeUTF(pictureMimeType);
					dos.writeInt(pictureLength);
					dos.writeLong(pictureOffset);
					dos.writeInt(pictureWidth);
					dos.writeInt(pictureHeight);

					dos.writeInt(this.fileTags.size());
					for (int i = 0; i < this.fileTags.size(); i++) {
						final String tag = fileTags.get(i);
						try {
							// writeUTF fails if the encoded string exceeds 65535 bytes. The tag
							// start is logged and the error rethrown.
							dos.writeUTF(tag);
						} catch (final IOException e) {
							log.warning("LansaLor: couldn't write file tag: " + tag.substring(0, Math.min(40, tag.length())));
							throw e;
						}
					}

					final int uts = unusedTags.size();
					dos.writeInt(uts);
					for (int i = 0; i < uts; i++) {
						final String tag = unusedTags.get(i);
						try {
							dos.writeUTF(tag);
						} catch (final IOException e) {
							log.warning("LansaLor: couldn't write unused tag: " + tag);
							throw e;
						}
					}
				}
				// The entry is built in a buffer so that its byte length can be written ahead of
				// it, letting a reader skip to the end of the entry.
				out.writeInt(dos.size());
				data.writeTo(out);

			} finally {
				this.unusedTags = null; // unused from now on
			}
		}

		@Override
		public boolean isAdded() {
			return this.added;
		}

		@Override
		public void setAdded(final boolean added) {
			this.added = added;
		}

		public long durationMillis() {
			// Duration is in timescale units. It is multiplied before dividing to keep precision:
			// 441000 at timescale 44100 gives 10000 ms. A zero timescale throws
			// ArithmeticException.
			return this.duration * 1000L / this.timescale;
		}



	}

	private interface IdentityString {

		byte[] getBytes();

		int getKey();

		boolean equalsValue(IdentityString other);

		boolean compareEqual(byte[] other);

		int compareNumeric(IdentityString other);

		int getCollation();

		IdentityString getIndexValue();

		IdentityString getDisplayValue();

		IdentityString getSortValue();

		IdentityString getValueCustom(int collation);

	}

	private Log log;
	/**
	 * all known tag names in the filetag rules
	 */
	private ArrayList<String> fileTagNames;

	private Path[] contentDirs;
	private String[] contentDirNames;
	private Set<String> allTags;
	private Set<String> cacheFileTags;
	private CustomInputStream cacheInStr;
	private DataInputStream cacheIn;
	private Path allTagsFile;

}

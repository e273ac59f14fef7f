package com.lansalor.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import org.midaza.Log;

/**
 * Reads an ID3v2.2, ID3v2.3 or ID3v2.4 tag for the reader of the file that holds it. Text frames
 * become file tags with the same names as the other readers use, and the chosen attached picture
 * is recorded by its offset and length. The tag's 4-byte marker ("ID3" and the major version) has
 * already been read by the caller.
 */
public class ID3TagReader {

	/**
	 * ID3v1 genre names with the Winamp extensions, indexed by genre number.
	 */
	public static final String[] ID3V1_GENRES = {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
		"New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
		"Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
		"Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
		"AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
		"Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
		"Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
		"Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebob", "Latin", "Revival", "Celtic", "Bluegrass",
		"Avantgarde", "Gothic Rock", "Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock", "Big Band", "Chorus", "Easy Listening", "Acoustic",
		"Humour", "Speech", "Chanson", "Opera", "Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove",
		"Satire", "Slow Jam", "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul", "Freestyle",
		"Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House", "Dance Hall", "Goa", "Drum & Bass", "Club-House", "Hardcore",
		"Terror", "Indie", "BritPop", "Afro-Punk", "Polsk Punk", "Beat", "Christian Gangsta Rap", "Heavy Metal", "Black Metal", "Crossover",
		"Contemporary Christian", "Christian Rock", "Merengue", "Salsa", "Thrash Metal", "Anime", "JPop", "Synthpop"};

	/**
	 * Text frame ids of ID3v2.3/2.4 and ID3v2.2, each followed by the file tag name it gives.
	 */
	private static final String[] TEXT_FRAMES = {
		"TIT2", "TITLE", "TT2", "TITLE", "TPE1", "ARTIST", "TP1", "ARTIST", "TALB", "ALBUM", "TAL", "ALBUM",
		"TPE2", "ALBUMARTIST", "TP2", "ALBUMARTIST", "TCOM", "COMPOSER", "TCM", "COMPOSER", "TCON", "GENRE", "TCO", "GENRE",
		"TRCK", "TRACKNUMBER", "TRK", "TRACKNUMBER", "TPOS", "DISCNUMBER", "TPA", "DISCNUMBER",
		"TYER", "DATE", "TYE", "DATE", "TDRC", "DATE", "TSST", "DISCSUBTITLE", "TIT1", "CONTENTGROUP", "TT1", "CONTENTGROUP",
		"TBPM", "BPM", "TBP", "BPM", "TCOP", "COPYRIGHT", "TCR", "COPYRIGHT", "TENC", "ENCODEDBY", "TEN", "ENCODEDBY",
		"TOPE", "ORIGINALARTIST", "TOA", "ORIGINALARTIST", "TPE3", "CONDUCTOR", "TP3", "CONDUCTOR",
		"TCMP", "COMPILATION", "TCP", "COMPILATION", "TSOA", "ALBUMSORT", "TSA", "ALBUMSORT",
		"TSO2", "ALBUMARTISTSORT", "TS2", "ALBUMARTISTSORT", "TSOP", "ARTISTSORT", "TSP", "ARTISTSORT",
		"TSOC", "COMPOSERSORT", "TSC", "COMPOSERSORT", "TSOT", "TITLESORT", "TST", "TITLESORT",
		"MVNM", "MOVEMENT", "MVIN", "MOVEMENTNUMBER"};

	private static final HashMap<String, String> TEXT_FRAME_TAGS = new HashMap<String, String>();

	static {
		for (int i = 0; i < TEXT_FRAMES.length; i += 2)
			TEXT_FRAME_TAGS.put(TEXT_FRAMES[i], TEXT_FRAMES[i + 1]);
	}

	private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
			StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

	private static final int COVER_PICTURE = 3;

	private DataInputStream data;
	private CustomInputStream stream;
	private AudioItemData item;
	private FileReader reader;
	private Log log;

	private int version;
	private int flags;
	private long tagStart;
	/**
	 * True while the stream removes unsynchronisation zero bytes.
	 */
	private boolean unsync;

	public ID3TagReader(DataInputStream data, CustomInputStream stream, AudioItemData item, FileReader reader, Log log) {
		this.data = data;
		this.stream = stream;
		this.item = item;
		this.reader = reader;
		this.log = log;
	}

	/**
	 * Skips the rest of the tag.
	 * @param marker the 4 bytes already read: "ID3" and the major version
	 * @return the stream offset after the tag, or -1 if the tag header is incorrect
	 */
	public long skipID3v2Tag(int marker) throws IOException {
		long size = readTagHeader(marker);
		if (size < 0)
			return -1;
		FileReader.skipBytesLong(data, size + footerSize());
		return stream.getOffset();
	}

	/**
	 * Reads the tag into the item's tags and picture.
	 * @param marker the 4 bytes already read: "ID3" and the major version
	 * @param maxSize the number of bytes available for the tag, counted from its marker
	 * @return the stream offset after the tag, or -1 if the tag couldn't be read
	 */
	public long readID3v2Tag(int marker, long maxSize) throws IOException {
		long size = readTagHeader(marker);
		if (size < 0)
			return -1;
		long tagEnd = tagStart + 10 + size + footerSize();
		if (tagEnd - tagStart > maxSize) {
			log.warning("Error: ID3v2 tag size " + (tagEnd - tagStart) + " exceeds available size " + maxSize + " at offset " + tagStart + item.getFileInfo());
			return -1;
		}
		// ID3v2.2 compression has no defined scheme, so such a tag is skipped as unsupported.
		if (version < 2 || version > 4 || (version == 2 && (flags & 0x40) != 0)) {
			log.warning("Warning: unsupported ID3v2." + version + " tag at offset " + tagStart + item.getFileInfo());
			reader.setWarning(true);
		} else {
			long framesEnd = tagStart + 10 + size;
			try {
				// Before ID3v2.4 unsynchronisation covers the whole tag and frame sizes count the
				// bytes after its removal; ID3v2.4 sets it per frame and sizes count stored bytes.
				if ((flags & 0x80) != 0 && version < 4)
					setUnsync(true);
				if ((flags & 0x40) != 0) {
					int extSize = version == 3 ? data.readInt() : readSyncsafeInt() - 4;
					log.trace("skipping ID3v2 extended header size " + extSize);
					data.skipBytes(extSize);
				}
				if (!readFrames(framesEnd))
					return -1;
			} finally {
				if (unsync)
					setUnsync(false);
			}
		}
		long left = tagEnd - stream.getOffset();
		if (left < 0) {
			log.warning("Error: ID3v2 frames exceed the tag size at offset " + tagStart + item.getFileInfo());
			return -1;
		}
		FileReader.skipBytesLong(data, left);
		return stream.getOffset();
	}

	/**
	 * Reads the rest of the 10-byte tag header.
	 * @return the tag size after the header, without any footer, or -1 if the header is incorrect
	 */
	private long readTagHeader(int marker) throws IOException {
		tagStart = stream.getOffset() - 4;
		version = marker & 0xff;
		int revision = data.readUnsignedByte();
		flags = data.readUnsignedByte();
		int size = readSyncsafeInt();
		log.trace("ID3v2." + version + "." + revision + " tag flags=0x" + Integer.toHexString(flags) + " size=" + size);
		if (version == 0xff || revision == 0xff || size < 0) {
			log.warning("Error: incorrect ID3v2 tag header at offset " + tagStart + item.getFileInfo());
			return -1;
		}
		return size;
	}

	private int footerSize() {
		return version == 4 && (flags & 0x10) != 0 ? 10 : 0;
	}

	/**
	 * Reads a 28-bit value stored in the low 7 bits of 4 bytes; -1 if a top bit is set.
	 */
	private int readSyncsafeInt() throws IOException {
		return syncsafe(data.readInt());
	}

	private static int syncsafe(int val) {
		if ((val & 0x80808080) != 0)
			return -1;
		return (val & 0x7f) | (val >> 1 & 0x3f80) | (val >> 2 & 0x1fc000) | (val >> 3 & 0xfe00000);
	}

	private void setUnsync(boolean unsync) {
		this.unsync = unsync;
		stream.setUnsync(unsync);
	}

	/**
	 * Reads frames up to framesEnd or the start of the padding.
	 * @return false if a frame couldn't be read
	 */
	private boolean readFrames(long framesEnd) throws IOException {
		int headerSize = version == 2 ? 6 : 10;
		while (stream.getOffset() + headerSize <= framesEnd) {
			byte[] header = new byte[headerSize];
			data.readFully(header);
			// A zero byte where an id starts begins the padding.
			if (header[0] == 0)
				break;
			String id = new String(header, 0, headerSize == 6 ? 3 : 4, StandardCharsets.ISO_8859_1);
			int size, formatFlags = 0;
			if (version == 2) {
				size = ((header[3] & 0xff) << 16) | ((header[4] & 0xff) << 8) | (header[5] & 0xff);
			} else {
				size = FileReader.toInt4(header, 4);
				if (version == 4)
					size = syncsafe(size);
				formatFlags = header[9] & 0xff;
			}
			long start = stream.getOffset();
			if (size < 0 || start + size > framesEnd) {
				log.warning("Warning: incorrect size " + size + " for ID3v2 frame " + id + " at offset " + (start - headerSize) + item.getFileInfo());
				reader.setWarning(true);
				break;
			}
			log.trace("ID3v2 frame " + id + " size=" + size);
			boolean frameUnsync = version == 4 && ((flags & 0x80) != 0 || (formatFlags & 0x02) != 0);
			if (frameUnsync)
				setUnsync(true);
			try {
				if (!readFrame(id, start, size, formatFlags))
					return false;
			} finally {
				if (frameUnsync)
					setUnsync(false);
			}
		}
		return true;
	}

	/**
	 * Reads one frame's data, whose first byte is at start.
	 * @return false if the frame couldn't be read
	 */
	private boolean readFrame(String id, long start, int size, int formatFlags) throws IOException {
		int count = 0;
		// Compressed or encrypted frames are skipped; a group id byte and an ID3v2.4 data length
		// indicator come before the frame's own data.
		boolean skip = version == 3 ? (formatFlags & 0xc0) != 0 : (formatFlags & 0x0c) != 0;
		int extra = version == 3 ? ((formatFlags & 0x20) != 0 ? 1 : 0) : ((formatFlags & 0x40) != 0 ? 1 : 0) + ((formatFlags & 0x01) != 0 ? 4 : 0);
		String name = TEXT_FRAME_TAGS.get(id);
		boolean picture = "APIC".equals(id) || "PIC".equals(id);
		if (skip || (name == null && !picture && !"TXXX".equals(id) && !"TXX".equals(id) && !"COMM".equals(id)
				&& !"COM".equals(id) && !"USLT".equals(id) && !"ULT".equals(id)) || size <= extra) {
			skipRest(start, size, count);
			return true;
		}
		data.skipBytes(extra);
		count += extra;
		if (picture)
			return readPicture(start, size, count);

		byte[] buf = new byte[(int) left(start, size, count)];
		if (version == 4)
			buf = Arrays.copyOf(buf, stream.readBytesFully(buf, 0, buf.length));
		else
			data.readFully(buf);
		int encoding = buf[0];
		if (encoding < 0 || encoding > 3) {
			log.warning("Warning: unknown text encoding " + encoding + " in ID3v2 frame " + id + " at offset " + start + item.getFileInfo());
			reader.setWarning(true);
			return true;
		}
		int i = 1;
		if (name == null) {
			// TXXX gives a tag named by its description; COMM and USLT begin with a language code,
			// and only comments without a description are kept.
			if (!id.startsWith("T"))
				i = Math.min(i + 3, buf.length);
			int end = textEnd(buf, i, encoding);
			String description = decode(buf, i, end, encoding);
			i = Math.min(end + (encoding == 1 || encoding == 2 ? 2 : 1), buf.length);
			if (id.startsWith("T"))
				name = description.toUpperCase();
			else if (id.startsWith("U"))
				name = "LYRICS";
			else if (description.length() == 0)
				name = "COMMENT";
			if (name == null || name.length() == 0 || name.indexOf('=') >= 0)
				return true;
		}
		// ID3v2.4 separates multiple values with a null character.
		for (String value : decode(buf, i, buf.length, encoding).split("\0")) {
			if (value.length() == 0)
				continue;
			if ("GENRE".equals(name))
				value = genreName(value);
			int slash = value.indexOf('/');
			if (slash > 0 && name.endsWith("NUMBER")) {
				addTag(name, value.substring(0, slash));
				addTag("TRACKNUMBER".equals(name) ? "TOTALTRACKS" : "DISCNUMBER".equals(name) ? "TOTALDISCS" : "MOVEMENTTOTAL", value.substring(slash + 1));
			} else
				addTag(name, value);
		}
		return true;
	}

	/**
	 * Reads an APIC or PIC frame, keeping its picture unless one is already kept; a front cover
	 * replaces a picture of another type.
	 * @return false if the picture data couldn't be read
	 */
	private boolean readPicture(long start, int size, int count) throws IOException {
		int encoding = data.readUnsignedByte();
		count++;
		String mimeType;
		if (version == 2) {
			byte[] format = new byte[3];
			data.readFully(format);
			count += 3;
			String s = new String(format, StandardCharsets.ISO_8859_1).toUpperCase();
			mimeType = "JPG".equals(s) ? "image/jpeg" : "PNG".equals(s) ? "image/png" : "";
		} else {
			StringBuilder sb = new StringBuilder();
			int c;
			while (left(start, size, count) > 0 && (c = data.readUnsignedByte()) != 0) {
				sb.append((char) c);
				count++;
			}
			count++;
			mimeType = sb.toString().toLowerCase();
		}
		int type = data.readUnsignedByte();
		count++;
		if (encoding == 1 || encoding == 2) {
			while (left(start, size, count) > 1 && data.readUnsignedShort() != 0)
				count += 2;
			count += 2;
		} else {
			while (left(start, size, count) > 0 && data.readUnsignedByte() != 0)
				count++;
			count++;
		}
		long left = left(start, size, count);
		if (left <= 0) {
			log.warning("Warning: incorrect picture frame at offset " + start + item.getFileInfo());
			reader.setWarning(true);
			skipRest(start, size, count);
			return true;
		}
		if (item.getPictureLength() != 0 && (type != COVER_PICTURE || item.getPictureType() == COVER_PICTURE)) {
			skipRest(start, size, count);
			return true;
		}
		long offset = stream.getOffset();
		if ((mimeType.length() == 0 || "-->".equals(mimeType)) && left >= 11) {
			mimeType = reader.getMimeType(0);
		}
		if ("image/jpg".equals(mimeType))
			mimeType = "image/jpeg";
		int dimensionBytes;
		if ("image/jpeg".equals(mimeType))
			dimensionBytes = reader.readImageDimensionsJPEG();
		else if ("image/png".equals(mimeType))
			dimensionBytes = reader.readImageDimensionsPNG();
		else if ("image/bmp".equals(mimeType))
			dimensionBytes = reader.readImageDimensionsBMP();
		else if ("image/gif".equals(mimeType))
			dimensionBytes = reader.readImageDimensionsGIF();
		else {
			log.warning("Warning: unsupported picture MIME type '" + mimeType + "' at offset " + offset + item.getFileInfo());
			reader.setWarning(true);
			skipRest(start, size, count);
			return true;
		}
		count += dimensionBytes;
		if (left(start, size, count) < 0) {
			log.warning("Error: format error reading image dimensions at offset " + offset + item.getFileInfo());
			return false;
		}
		// The length counts the picture's bytes after unsynchronisation is removed; a negative
		// length tells the server to remove it while serving the picture.
		long length = dimensionBytes + skipRest(start, size, count);
		log.trace("picture type " + type + " MIME type " + mimeType + " offset " + offset + " length " + length);
		item.setPictureType(type);
		item.setPictureMimeType(mimeType);
		item.setPictureOffset(offset);
		item.setPictureLength((int) (unsync ? -length : length));
		return true;
	}

	/**
	 * Returns the bytes of a frame that are still to be read. ID3v2.4 sizes count stored bytes, so
	 * the stream offset tells; earlier sizes count bytes after unsynchronisation, so the count of
	 * bytes read tells.
	 */
	private long left(long start, int size, int count) {
		return version == 4 ? start + size - stream.getOffset() : size - count;
	}

	/**
	 * Skips the rest of a frame.
	 * @return the number of bytes skipped, after unsynchronisation is removed
	 */
	private long skipRest(long start, int size, int count) throws IOException {
		long left = left(start, size, count);
		if (left <= 0)
			return 0;
		return version == 4 ? stream.skipBytesFully(left) : stream.skipFully(left);
	}

	/**
	 * Returns the index of the null character that ends the text starting at start, or the end of
	 * the buffer.
	 */
	private static int textEnd(byte[] buf, int start, int encoding) {
		if (encoding == 1 || encoding == 2) {
			for (int i = start; i + 1 < buf.length; i += 2) {
				if (buf[i] == 0 && buf[i + 1] == 0)
					return i;
			}
		} else {
			for (int i = start; i < buf.length; i++) {
				if (buf[i] == 0)
					return i;
			}
		}
		return buf.length;
	}

	private static String decode(byte[] buf, int start, int end, int encoding) {
		String s = new String(buf, start, end - start, ENCODINGS[encoding]);
		// trailing null characters end the last value
		int i = s.length();
		while (i > 0 && s.charAt(i - 1) == 0)
			i--;
		return s.substring(0, i);
	}

	/**
	 * Turns a genre given by ID3v1 number, as "(17)", "17" or "(17)Rock", into its name; a name
	 * after the number takes its place.
	 */
	private static String genreName(String value) {
		String number = value;
		if (value.startsWith("(")) {
			int i = value.indexOf(')');
			if (i > 0) {
				if (i + 1 < value.length())
					return value.substring(i + 1);
				number = value.substring(1, i);
			}
		}
		try {
			int n = Integer.parseInt(number);
			if (n >= 0 && n < ID3V1_GENRES.length)
				return ID3V1_GENRES[n];
		} catch (NumberFormatException e) {
		}
		return value;
	}

	private void addTag(String name, String value) {
		String tag = name + "=" + value;
		if (log.isTrace())
			log.trace("adding file tag " + (tag.length() > 60 ? tag.substring(0, 60) : tag));
		item.addFileTag(tag, reader);
	}
}

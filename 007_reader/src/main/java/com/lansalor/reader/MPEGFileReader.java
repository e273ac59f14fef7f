package com.lansalor.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.midaza.Log;
import org.midaza.MIMEType;

/**
 * Reads an MPEG audio file (MP3, or layer 1 or 2): ID3v2 tags at the start, the first frame header
 * and any Xing, Info or VBRI header in the first frame, and an ID3v1 tag at the end. The ID3v1 tag
 * gives the tags only when the file has no ID3v2 tag.
 */
public class MPEGFileReader extends FileReader {

	private static final int XING_HEADER = toInt('X','i','n','g');
	private static final int INFO_HEADER = toInt('I','n','f','o');
	private static final int VBRI_HEADER = toInt('V','B','R','I');
	private static final int ID3V1_SIZE = 128;

	/**
	 * Bit rates in kbit/s, by MPEG-1 (0) or MPEG-2/2.5 (1), then layer 1 to 3, then bit rate index.
	 */
	private static final int[][][] BIT_RATES = {
		{{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
		 {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
		 {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}},
		{{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}}};

	/**
	 * MPEG-1 sample rates by index; MPEG-2 halves them and MPEG-2.5 quarters them.
	 */
	private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

	public MPEGFileReader(DataInputStream data, CustomInputStream stream, AudioItemData item, Log log) {
		super(data, stream, item, log);
	}

	@Override
	protected boolean readFile() throws IOException {
		long fileLength = item.getFileLength();
		boolean id3v2 = false;
		int header;
		// Each 4-byte read is marked so that a value that isn't an ID3v2 marker or a frame header
		// can be read again one byte further on.
		for (;;) {
			data.mark(4);
			header = data.readInt();
			if ((header >>> 8) != ID3V2_MARKER)
				break;
			log.trace("found ID3v2 marker");
			long offset = stream.getOffset() - 4;
			long newOffset = new ID3TagReader(data, stream, item, this, log).readID3v2Tag(header, fileLength - offset);
			if (newOffset == -1)
				return false;
			checkOffset(newOffset, stream);
			id3v2 = true;
		}
		while (!isFrameHeader(header)) {
			data.reset();
			data.skipBytes(1);
			stream.skipNonSync(Math.min(fileLength - stream.getOffset(), Integer.MAX_VALUE));
			if (stream.getOffset() + 4 > fileLength) {
				log.warning("Error: no MPEG frame header found" + item.getFileInfo());
				return false;
			}
			data.mark(4);
			header = data.readInt();
		}
		long frameOffset = stream.getOffset() - 4;
		log.trace("MPEG frame header 0x" + Integer.toHexString(header) + " at offset " + frameOffset);

		// version 3 is MPEG-1, 2 is MPEG-2 and 0 is MPEG-2.5
		int version = (header >>> 19) & 3;
		int layer = 4 - ((header >>> 17) & 3);
		int bitRate = BIT_RATES[version == 3 ? 0 : 1][layer - 1][(header >>> 12) & 0xf] * 1000;
		int sampleRate = SAMPLE_RATES[(header >>> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		int channels = ((header >>> 6) & 3) == 3 ? 1 : 2;
		int samplesPerFrame = layer == 1 ? 384 : (layer == 3 && version != 3) ? 576 : 1152;
		int padding = (header >>> 9) & 1;
		int frameLength = layer == 1 ? (12 * bitRate / sampleRate + padding) * 4 : samplesPerFrame / 8 * bitRate / sampleRate + padding;

		// The frame after its header, up to the end of the file.
		byte[] frame = new byte[(int) Math.min(frameLength - 4, fileLength - stream.getOffset())];
		data.readFully(frame);
		long frames = 0, audioBytes = 0;
		// A Xing or Info header follows the layer 3 side information, after the CRC if there is one.
		int i = (((header >>> 16) & 1) == 0 ? 2 : 0) + (version == 3 ? (channels == 1 ? 17 : 32) : (channels == 1 ? 9 : 17));
		if (layer == 3 && i + 8 <= frame.length && (toInt4(frame, i) == XING_HEADER || toInt4(frame, i) == INFO_HEADER)) {
			int xingFlags = toInt4(frame, i + 4);
			i += 8;
			if ((xingFlags & 1) != 0 && i + 4 <= frame.length) {
				frames = toInt4(frame, i) & 0xffffffffL;
				i += 4;
			}
			if ((xingFlags & 2) != 0 && i + 4 <= frame.length)
				audioBytes = toInt4(frame, i) & 0xffffffffL;
		} else if (32 + 18 <= frame.length && toInt4(frame, 32) == VBRI_HEADER) {
			audioBytes = toInt4(frame, 32 + 10) & 0xffffffffL;
			frames = toInt4(frame, 32 + 14) & 0xffffffffL;
		}
		log.trace("frames=" + frames + " audioBytes=" + audioBytes);

		long audioEnd = fileLength;
		if (fileLength - ID3V1_SIZE >= stream.getOffset()) {
			skipBytesLong(data, fileLength - ID3V1_SIZE - stream.getOffset());
			byte[] tag = new byte[ID3V1_SIZE];
			data.readFully(tag);
			if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
				log.trace("found ID3v1 tag");
				audioEnd = fileLength - ID3V1_SIZE;
				if (!id3v2)
					readID3v1Tag(tag);
			}
		}

		long duration;
		if (frames > 0) {
			// The byte count includes this first frame, which holds no audio; its bit rate need
			// not be that of the audio frames, even when the Info header marks a constant rate.
			duration = frames * samplesPerFrame;
			if (audioBytes <= 0)
				audioBytes = audioEnd - frameOffset;
			bitRate = (int) ((audioBytes - frameLength) * 8 * sampleRate / duration);
		} else {
			// constant bit rate: the duration follows from the length of the audio frames
			duration = (audioEnd - frameOffset) * 8 * sampleRate / bitRate;
		}
		log.trace("sample rate is " + sampleRate + ", channels " + channels + ", bit rate " + bitRate + ", duration " + duration);
		item.setAudioMimeType(MIMEType.MPEG);
		item.setSampleRate(sampleRate);
		item.setTimescale(sampleRate);
		item.setChannels(channels);
		item.setBitRate(bitRate);
		item.setSamplesPerFrame(samplesPerFrame);
		item.setDuration(duration);
		return true;
	}

	/**
	 * Checks the 11 sync bits and that version, layer, bit rate index and sample rate index have
	 * allowed values; the free format bit rate index 0 isn't supported.
	 */
	private static boolean isFrameHeader(int header) {
		return (header >>> 21) == 0x7ff && ((header >>> 19) & 3) != 1 && ((header >>> 17) & 3) != 0
				&& ((header >>> 12) & 0xf) != 0 && ((header >>> 12) & 0xf) != 0xf && ((header >>> 10) & 3) != 3;
	}

	/**
	 * Reads the fixed fields of an ID3v1 tag; ID3v1.1 keeps a track number in the last byte of the
	 * comment after a zero byte.
	 */
	private void readID3v1Tag(byte[] tag) {
		addID3v1Tag("TITLE", tag, 3, 30);
		addID3v1Tag("ARTIST", tag, 33, 30);
		addID3v1Tag("ALBUM", tag, 63, 30);
		addID3v1Tag("DATE", tag, 93, 4);
		if (tag[125] == 0 && tag[126] != 0) {
			addID3v1Tag("COMMENT", tag, 97, 28);
			addID3v1Tag("TRACKNUMBER=" + (tag[126] & 0xff));
		} else
			addID3v1Tag("COMMENT", tag, 97, 30);
		int genre = tag[127] & 0xff;
		if (genre < ID3TagReader.ID3V1_GENRES.length)
			addID3v1Tag("GENRE=" + ID3TagReader.ID3V1_GENRES[genre]);
	}

	private void addID3v1Tag(String name, byte[] tag, int start, int length) {
		String value = new String(tag, start, length, StandardCharsets.ISO_8859_1);
		int i = value.indexOf(0);
		if (i >= 0)
			value = value.substring(0, i);
		value = value.trim();
		if (value.length() > 0)
			addID3v1Tag(name + "=" + value);
	}

	private void addID3v1Tag(String tag) {
		log.trace("adding ID3v1 tag " + tag);
		item.addFileTag(tag, this);
	}
}

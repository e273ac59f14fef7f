/*
 * Reads the FLAC stream header and fills the audio item. It skips any leading ID3v2 tags, checks
 * the fLaC marker, and then walks the metadata blocks until one carries the last-block flag. Along
 * the way it keeps the STREAMINFO and Vorbis comment bytes and records where one embedded picture
 * lies. After the walk it decodes the STREAMINFO bit fields into item properties and turns each
 * Vorbis comment into a file tag. currentOffset tracks the absolute byte position and is passed to
 * checkOffset after each step, so every read must be matched by an equal advance.
 */
package com.lansalor;

import java.io.DataInputStream;
import java.io.IOException;

import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.lib.BitReader;

public class FLACFileReader extends FileReader {
	// warning - constants declared in terms of java (big-endian) ordering
	private final static int FLAC_MARKER = toInt('f', 'L', 'a', 'C');
	
	private final static byte STREAMINFO = 0;
	private final static byte VORBIS_COMMENT = 4;
	private final static byte PICTURE = 6;
	
	private final static int COVER_PICTURE = 3; // c.f. FLAC api
	
	public FLACFileReader(DataInputStream stream, CustomInputStream customStream, AudioItemData data, Log log) {
		super(stream, customStream, data, log);
	}
	
	@Override
	protected boolean readFile() throws IOException {
		int buffer = data.readInt();
		long currentOffset = 4;
		checkOffset(currentOffset, stream);
		
		// Only the top three bytes are compared with the marker. The loop lets several ID3v2 tags
		// follow one another, and skipID3v2Tag returns the offset it stopped at, or -1 on failure.
		while (buffer >>> 8 == ID3V2_MARKER) {
			log.trace("found ID3v2 marker");
			long endOfFileOffset = new ID3TagReader(data, stream, item, this, log).skipID3v2Tag(buffer);
			if (endOfFileOffset == -1)
				return false;
			currentOffset = endOfFileOffset;
			checkOffset(currentOffset, stream);
			buffer = data.readInt();
			currentOffset += 4;
			checkOffset(currentOffset, stream);
		}
		
		byte[] blockHeader = new byte[4];
		byte[] streamInfo = null;
		byte[] vorbisComments = null;
		
		int picLength = 0;
		String picMime = null;
		String mimeType2 = null;
		long picOffset = 0;
		
		if (FLAC_MARKER != buffer) {
			log.warning("Error: incorrect FLAC header 0x" + String.format("%08x", buffer) + " at offset " + (currentOffset - 4) + item.getFileInfo());
			return false;
		}
		do {
			data.readFully(blockHeader);
			currentOffset += blockHeader.length;
			checkOffset(currentOffset, stream);
			// Byte 0 holds the last-block flag in its top bit and the block type in its low 7
			// bits; bytes 1 to 3 are a big-endian 24-bit length. For example, 0x84 00 00 28 is a
			// Vorbis comment block, the last one, 40 bytes long.
			int blockLength = ((blockHeader[1] & 0xff) << 16) | ((blockHeader[2] & 0xff) << 8) | (blockHeader[3] & 0xff);
			log.trace("FLAC block type=" + blockHeader[0] + " length=" + blockLength);
			if ((blockHeader[0] & 0x7f) == STREAMINFO) {
				if (streamInfo != null) {
					log.warning("Error: duplicate STREAMINFO block at offset " + (currentOffset - 4) + item.getFileInfo());
					return false;
				}
				streamInfo = new byte[blockLength];
				data.readFully(streamInfo);
			} else if ((blockHeader[0] & 0x7f) == VORBIS_COMMENT) {
				log.trace("found Vorbis comment block");
				if (vorbisComments != null) {
					log.warning("Error: duplicate Vorbis comment block at offset " + (currentOffset - 4) + item.getFileInfo());
					return false;
				}
				vorbisComments = new byte[blockLength];
				data.readFully(vorbisComments);
			} else if ((blockHeader[0] & 0x7f) == PICTURE && blockLength >= 4) {
				log.trace("found embedded picture");
				int pictureType = data.readInt();
				// The first picture is always kept, since picOffset is 0 until one is recorded. A
				// later picture replaces it only if the later one is a cover and the kept one is
				// not; every other picture is skipped.
				if (picOffset != 0 && (pictureType != COVER_PICTURE || item.getPictureType() == COVER_PICTURE)) {
					data.skipBytes(blockLength - 4);
				} else {
					log.debug("picture type is " + pictureType);
					item.setPictureType(pictureType);
					int mimeLength = data.readInt();
					// The MIME string must fit in the block after the 4-byte type and 4-byte
					// length fields.
					if (mimeLength > blockLength - 8) {
						log.warning("Error: incorrect picture MIME type length " + mimeLength + " at offset " + (currentOffset + 8) + item.getFileInfo());
						return false;
					}
					if (mimeLength > 0) {
						byte[] mimeStr = new byte[mimeLength];
						data.readFully(mimeStr);
						mimeType2 = new String(mimeStr);
						picMime = mimeType2.toLowerCase();
					}

					int descriptionLength = data.readInt();
					data.skipBytes(descriptionLength);

					// skip width, height, color depth and colors used
					data.skipBytes(16);

					picLength = data.readInt();

					// Counts the block bytes consumed so far: type and MIME length (8), MIME,
					// description length (4), description, four 4-byte dimension fields and the
					// picture length (4). For "image/png" with an empty description:
					// 8+9+4+0+16+4=41. currentOffset still points at the block data, so picOffset
					// is where the image bytes start.
					int imageHeaderLength = 8 + mimeLength + 4 + descriptionLength + 4 * 4 + 4;

					picOffset = currentOffset + imageHeaderLength;
					checkOffset(picOffset, stream);

					// The value the dimension readers return is treated as bytes read into the
					// image, so the skip below still ends exactly at the block's end.
					if (picLength > 0) {
						int imgInfoLen = 0;
						if ("image/jpg".equals(picMime))
							picMime = "image/jpeg";
						if ("image/jpeg".equals(picMime))
							imgInfoLen = readImageDimensionsJPEG();
						else if ("image/png".equals(picMime))
							imgInfoLen = readImageDimensionsPNG();
						imageHeaderLength += imgInfoLen;
					} else if (picLength < 0) {
						log.warning("Error: incorrect picture length " + picLength + " at offset " + picOffset + item.getFileInfo());
						return false;
					}

					// Having consumed more than the block means the stream is already past the
					// next block header, so parsing cannot continue.
					if (imageHeaderLength > blockLength) {
						log.warning("Error: format error reading image dimensions at offset " + picOffset + item.getFileInfo());
						return false;
					} else if (imageHeaderLength < blockLength) {
						data.skipBytes(blockLength - imageHeaderLength);
					}
				}
			} else {
				data.skipBytes(blockLength);
			}
			
			// Each branch above consumes exactly blockLength bytes, so the offset moves by the
			// full length.
			currentOffset += blockLength;
			checkOffset(currentOffset, stream);
		} while ((blockHeader[0] & 0x80) == 0);
		
		// now at start of first audio frame
		
		if (streamInfo == null) {
			log.warning("Error: missing STREAMINFO block in FLAC file " + item.getFileData());
			return false;
		}
		
		item.setAudioMimeType(MIMEType.FLAC);
		
		BitReader streamInfoBits = new BitReader(streamInfo);
		
		// STREAMINFO fields in order: 16-bit min block size, 16-bit max block size, two 24-bit
		// frame sizes (the 48 bits skipped), 20-bit sample rate, 3-bit channels minus one, 5-bit
		// bits per sample minus one, 36-bit total samples.
		int minBlockSizeSamples = streamInfoBits.readInt(16);
		
		int maxBlockSizeSamples = streamInfoBits.readInt(16);
		if (minBlockSizeSamples == maxBlockSizeSamples)
			item.setSamplesPerFrame(minBlockSizeSamples); // variable size blocks not supported
		
		streamInfoBits.skip(48);
		
		int sampleRate = streamInfoBits.readInt(20);
		if (sampleRate <= 0) {
			log.warning("Error: invalid sampleRate value " + sampleRate + item.getFileInfo());
			return false;
		}
		item.setSampleRate(sampleRate);
		item.setTimescale(sampleRate);
		
		int numberOfChannels = streamInfoBits.readInt(3) + 1;
		item.setChannels(numberOfChannels);
		
		int bitsPerSample = streamInfoBits.readInt(5) + 1;
		item.setBitsPerSample(bitsPerSample);
		
		// Uncompressed PCM rate, e.g. 44100 × 2 × 16 = 1411200.
		item.setBitRate(sampleRate * numberOfChannels * bitsPerSample);
		
		// Duration is counted in samples, matching the timescale set to the sample rate.
		item.setDuration(streamInfoBits.readLong(36)); // in samples
		
		// A picture is reported only if one was kept and its length is non-zero.
		if (picOffset != 0 && picLength != 0) {
			if (mimeType2 != null) {
				if (!picMime.equals(mimeType2))
					log.debug("original picture MIME type is " + mimeType2);
				log.debug("picture MIME type is " + picMime);
				item.setPictureMimeType(picMime);
			}
			item.setPictureLength(picLength);
			item.setPictureOffset(picOffset);
		}
		
		if(vorbisComments != null) {
			if (vorbisComments.length < 8) {
				log.warning("Error: incorrect Vorbis comment block length in FLAC file " + item.getFileData());
				return false;
			}
			int blockPtr = 0;
			// Vorbis comment integers are 32-bit little-endian. The top byte is left unmasked, so
			// a value of 2^31 or more comes out negative and fails the < 0 check below.
			int vendorLength = (vorbisComments[blockPtr++] & 0xff) | (vorbisComments[blockPtr++] & 0xff) << 8 | 
					(vorbisComments[blockPtr++] & 0xff) << 16 | (vorbisComments[blockPtr++] << 24);
			
			// The vendor string must leave room for the 4-byte comment count that follows it.
			if (vendorLength < 0 || vendorLength > vorbisComments.length - blockPtr - 4) {
				log.warning("Error: incorrect vendor string length in FLAC file " + item.getFileData());
				return false;
			}
			blockPtr += vendorLength; // discard vendor string
			
			int numberOfComments = (vorbisComments[blockPtr++] & 0xff) | (vorbisComments[blockPtr++] & 0xff) << 8 | 
					(vorbisComments[blockPtr++] & 0xff) << 16 | (vorbisComments[blockPtr++] << 24);
			
			// The count comes from the file, so each length field and each comment body is
			// bounds-checked against the buffer before it is read.
			for (int n = 0; n < numberOfComments; ++n) {
				if (vorbisComments.length - blockPtr < 4) {
					log.warning("Error: incorrect tag length in FLAC file " + item.getFileData());
					return false;
				}
				int commentLength = (vorbisComments[blockPtr++] & 0xff) | (vorbisComments[blockPtr++] & 0xff) << 8 | 
					(vorbisComments[blockPtr++] & 0xff) << 16 | (vorbisComments[blockPtr++] << 24);

				if (commentLength < 0 || commentLength > vorbisComments.length - blockPtr) {
					log.warning("Error: incorrect tag length in FLAC file " + item.getFileData());
					return false;
				}
				String comment = new String(vorbisComments, blockPtr, commentLength, Server.UTF8_CHARSET);
				blockPtr += commentLength;
				
				int equals = comment.indexOf('=');
				if (equals == -1) {
					log.warning("Error: incorrect tag format in FLAC file " + item.getFileData());
					return false;
				}
				
				// Only the field name is upper-cased and the value keeps its case: "artist=Foo"
				// becomes "ARTIST=Foo".
				comment = comment.substring(0, equals).toUpperCase() + comment.substring(equals);

				if (log.isTrace())
					log.trace("adding file tag " + (comment.length() > 60 ? comment.substring(0, 60) : comment));

				item.addFileTag(comment, this);
			}
		}
		
		return true;
	}
}

/*
 * Parses a FLAC file by skipping any leading ID3v2 tags, checking the fLaC marker, then walking
 * the metadata blocks until one has its last-block flag set. The STREAMINFO and Vorbis comment
 * blocks are kept as byte arrays and decoded after the walk. A picture block is parsed in place to
 * record the position, length and MIME type of one embedded image, after its dimensions are read.
 * STREAMINFO supplies sample rate, channels, bit depth and sample count for the item, and each
 * Vorbis comment is added to the item as a file tag. offset tracks bytes consumed from the start
 * of the file, and format errors are logged and make readFile return false.
 */
package com.lansalor.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.lib.BitReader;

public class FLACFileReader extends FileReader {

	private final static int FLAC_MARKER = toInt('f','L','a','C');
	private final static byte STREAMINFO = 0;
	private final static byte VORBIS_COMMENT = 4;
	private final static byte PICTURE = 6;
	/**
	 * Picture type 3 is the front cover in a FLAC picture block.
	 */
	private final static int COVER_PICTURE = 3;

	public FLACFileReader(DataInputStream data, CustomInputStream stream, AudioItemData item, Log log) {
		super(data, stream, item, log);
	}

	@Override
	protected boolean readFile() throws IOException {
		int value = data.readInt();
		long offset = 4;
		checkOffset(offset, stream);

		// The top three bytes of the word identify an ID3v2 tag; several tags in a row are each
		// skipped, and the fLaC marker must follow the last one.
		while ((value >>> 8) == ID3V2_MARKER) {
			log.trace("found ID3v2 marker");
			long newOffset = new ID3TagReader(data, stream, item, this, log).skipID3v2Tag(value);
			if (newOffset == -1)
				return false;
			checkOffset(newOffset, stream);
			value = data.readInt();
			offset = newOffset + 4;
			checkOffset(offset, stream);
		}
		if (FLAC_MARKER != value) {
			log.warning("Error: incorrect FLAC header 0x" + String.format("%08x", value) + " at offset " + (offset - 4) + item.getFileInfo());
			return false;
		}

		byte[] dataBuf, header = new byte[4];
		int dataLen;
		byte[] streamInfoData = null, vorbisCommentData = null;
		int pictureSize = 0;
		long pictureOffset = 0;
		String tempType= null, imageType= null;
		
		do {
			data.readFully(header);
			offset += header.length;
			checkOffset(offset, stream);
			// Each block header is one byte of flags and type, where bit 7 marks the last block,
			// followed by a 24-bit big-endian length.
			dataLen = ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3]&0xff);
			log.trace("FLAC block type=" + header[0] + " length=" + dataLen);

			if ((header[0] & 0x7f) == STREAMINFO) {
				// STREAMINFO has a fixed 34-byte body; a later copy that differs from the first is
				// ignored with a warning, and an identical copy is accepted silently.
				if (dataLen != 34) {
					log.warning("Error: incorrect STREAMINFO block length at offset " + (offset - 4) + item.getFileInfo());
					return false;
				}
				dataBuf = new byte[dataLen];
				data.readFully(dataBuf);
				if (streamInfoData == null)
					streamInfoData = dataBuf;
				else if (!Arrays.equals(streamInfoData, dataBuf)) {
					log.warning("Warning: ignoring STREAMINFO block at offset " + (offset - 4) + item.getFileInfo());
					setWarning(true);
				}
			} else if ((header[0] & 0x7f) == VORBIS_COMMENT) {
				log.trace("found Vorbis comment block");
				if (vorbisCommentData != null) {
					log.warning("Error: duplicate Vorbis comment block at offset " + (offset - 4) + item.getFileInfo());
					return false;
				}
				vorbisCommentData = new byte[dataLen];
				data.readFully(vorbisCommentData);
			} else if ((header[0] & 0x7f) == PICTURE && dataLen >= 4) {
				log.trace("found embedded picture");
				// ptr counts the bytes read from this block's body so they can be checked against
				// dataLen and the rest skipped.
				int ptr= 0;
				int pictureType = data.readInt();
				ptr+= 4;
				// keep the first picture unless a front cover replaces a non-cover one
				if (pictureOffset == 0 || (pictureType == COVER_PICTURE && item.getPictureType() != COVER_PICTURE)) {
					log.trace("picture type is " + pictureType);
					String mimeType = null, rawType = null;
					int mimeLength = data.readInt();
					ptr+= 4;
					boolean error = false;
					if (mimeLength > 0) {
						if (mimeLength > dataLen - ptr) {
							log.warning("Error: format error reading image metadata at offset " + (offset + 8) + item.getFileInfo());
							return false;
						}
						dataBuf = new byte[mimeLength];
						data.readFully(dataBuf);
						ptr += dataBuf.length;
						rawType = new String(dataBuf);
						// Parameters after a semicolon are dropped before the check, and rawType
						// is kept for the messages.
						int semicolon = rawType.indexOf(';');
						if (semicolon >= 0)
							mimeType = rawType.substring(0, semicolon);
						else
							mimeType = rawType;
						if (!checkMIMEType(mimeType)) {
							log.warning("Warning: invalid picture MIME type '" + rawType + "' at offset " + (offset + 8) + item.getFileInfo());
							setWarning(true);
							// An invalid MIME type abandons this picture, and the rest of the
							// block is skipped below.
							error = true;
						}
					}
					if (! error) {
						int descLen = data.readInt();
						data.skipBytes(descLen);
						// The 16 skipped bytes are the width, height, colour depth and colour
						// count fields; ptr then adds 4 for the description length, the
						// description, and 20 for these fields plus the picture length.
						data.skipBytes(16);
						int pictureLength = data.readInt();
						ptr+= 4 + descLen + 20;
						
						if (ptr > dataLen) {
							log.warning("Error: format error reading image metadata at offset " + (offset + 8) + item.getFileInfo());
							return false;
						}
						// offset is the start of the block body here, so picOffset is the file
						// position of the image bytes.
						long picOffset = offset + ptr;
						checkOffset(picOffset, stream);
						
						if (pictureLength > 0) {
							if (mimeType == null && pictureLength >= 11) {
								// With no MIME type given, getMimeType(0) is consulted once at
								// least 11 image bytes exist.
								mimeType= getMimeType(0);
							}
							if (mimeType == null) {
								log.warning("Warning: missing picture MIME type at offset " + (offset + 8) + item.getFileInfo());
								setWarning(true);
							} else {
								String lowerType = mimeType.toLowerCase();
								// image/jpg is normalised to image/jpeg, while the type as found
								// stays in imageType for the trace output.
								if ("image/jpg".equals(lowerType))
									lowerType = "image/jpeg";
								boolean gotDimensions = true;
								int dimensionBytes = 0;
								if ("image/jpeg".equals(lowerType)) {
									dimensionBytes = readImageDimensionsJPEG();
								} else if ("image/png".equals(lowerType)) {
									dimensionBytes = readImageDimensionsPNG();
								} else if ("image/bmp".equals(lowerType)) {
									dimensionBytes = readImageDimensionsBMP();
								} else if ("image/gif".equals(lowerType)) {
									dimensionBytes = readImageDimensionsGIF();
								} else {
									log.warning("Warning: unsupported picture MIME type '" + rawType + "' at offset " + picOffset + item.getFileInfo());
									setWarning(true);
									gotDimensions = false;
								}
								if (gotDimensions) {
									// dimensionBytes is the number of image bytes consumed while reading
									// the dimensions.
									ptr+= dimensionBytes;
									if (ptr > dataLen) {
										log.warning("Error: format error reading image dimensions at offset " + picOffset + item.getFileInfo());
										return false;
									}
									// Skipping the remainder leaves ptr equal to dataLen, so the
									// later skip at the end of the block does nothing.
									if (ptr < dataLen) {
										data.skipBytes(dataLen - ptr);
										ptr = dataLen;
									}
									// Only a picture whose dimensions were read replaces the one
									// chosen earlier.
									pictureSize = pictureLength;
									pictureOffset = picOffset;
									imageType = mimeType;
									tempType = lowerType;
									item.setPictureType(pictureType);
								}
							}
						}
						else if (pictureLength < 0) {
							log.warning("Warning: incorrect picture length " + pictureLength + " at offset " + picOffset + item.getFileInfo());
							setWarning(true);
						}
					}

					if (ptr < dataLen)
						data.skipBytes(dataLen - ptr);
				} else
					data.skipBytes(dataLen - 4);
			} else
				data.skipBytes(dataLen);

			// offset moves to the next block header by dataLen, so every branch must consume
			// exactly dataLen bytes of the body.
			offset = offset + dataLen;
			checkOffset(offset, stream);		
		} while ((header[0] & 0x80) == 0);

		if (streamInfoData == null) {
			log.warning("Error: missing STREAMINFO block in FLAC file " + item.getFileData());
			return false;
		}

		item.setAudioMimeType(MIMEType.FLAC);
		// STREAMINFO bit layout: 16-bit minimum and maximum block size, 24-bit minimum and maximum
		// frame size (the 48 skipped bits), 20-bit sample rate, 3-bit channels minus one, 5-bit
		// bits per sample minus one, then 36-bit total samples.
		BitReader br = new BitReader(streamInfoData);
		int blockSize = br.readInt(16);
		// samplesPerFrame is set only when the minimum and maximum block sizes match, meaning a
		// fixed block size.
		if (blockSize == br.readInt(16))
			item.setSamplesPerFrame(blockSize);
		br.skip(48);
		int sampleRate = br.readInt(20);
		if (sampleRate <= 0) {
			log.warning("Error: invalid sampleRate value " + sampleRate + item.getFileInfo());
			return false;
		}
		item.setSampleRate(sampleRate);
		item.setTimescale(sampleRate);
		int channels = br.readInt(3) + 1;
		item.setChannels(channels);
		int bits = br.readInt(5) + 1;
		item.setBitsPerSample(bits);
		// For example, 44100 Hz, 2 channels and 16 bits give 1411200 bits per second.
		item.setBitRate(sampleRate * channels * bits);
		item.setDuration(br.readLong(36));

		// pictureSize is set together with tempType and imageType, so both are non-null here.
		if (pictureSize > 0) {
			if (! tempType.equals(imageType))
				log.trace("original picture MIME type is " + imageType);
			log.trace("picture MIME type is " + tempType);
			item.setPictureMimeType(tempType);
			item.setPictureLength(pictureSize);
			item.setPictureOffset(pictureOffset);
		}

		if (vorbisCommentData != null) {
			// skip the vendor string, then read the comment count and comments (little-endian lengths)
			int pos = 0;
			if (vorbisCommentData.length < 4) {
				log.warning("Error: format error reading Vorbis comment block in FLAC file " + item.getFileData());
				return false;
			}
			int length = vorbisCommentData[pos++] & 0xFF | (vorbisCommentData[pos++] & 0xFF) << 8 | (vorbisCommentData[pos++] & 0xFF) << 16 | (vorbisCommentData[pos++] << 24);
			// The vendor length must leave room for the 4-byte comment count that follows it.
			if (length < 0 || length > vorbisCommentData.length - pos - 4) {
				log.warning("Error: format error reading Vorbis comment block in FLAC file " + item.getFileData());
				return false;
			}
			pos += length;
			// A negative count makes the loop read no comments.
			int commentCount = vorbisCommentData[pos++] & 0xFF | (vorbisCommentData[pos++] & 0xFF) << 8 | (vorbisCommentData[pos++] & 0xFF) << 16 | (vorbisCommentData[pos++] << 24);

			for (int n = 0; n < commentCount; n++) {
				if (vorbisCommentData.length - pos < 4) {
					log.warning("Error: format error reading Vorbis comment block in FLAC file " + item.getFileData());
					return false;
				}
				length = vorbisCommentData[pos++] & 0xFF | (vorbisCommentData[pos++] & 0xFF) << 8 | (vorbisCommentData[pos++] & 0xFF) << 16 | (vorbisCommentData[pos++] << 24);

				if (length < 0 || length > vorbisCommentData.length - pos) {
					log.warning("Error: incorrect tag length in FLAC file " + item.getFileData());
					return false;
				}
				String tag = new String(vorbisCommentData, pos, length, UTF8_CHARSET);
				pos += length;
				int separator = tag.indexOf('=');
				if (separator == -1) {
					log.warning("Error: incorrect tag format in FLAC file " + item.getFileData());
					return false;
				}
				// The field name before '=' is upper-cased and the value kept as is, e.g.
				// artist=Foo becomes ARTIST=Foo.
				tag = tag.substring(0, separator).toUpperCase() + tag.substring(separator);
				if (log.isTrace())
					log.trace("adding file tag " + (tag.length() > 60 ? tag.substring(0, 60) : tag));
				item.addFileTag(tag, this);
			}
		}

		return true;
	}
}

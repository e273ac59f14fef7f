/*
 * Reads a WAV stream, accepting a RIFF or RF64 header, and stores its audio properties and
 * duration on the item. readFile walks the chunks in a fixed order: the form header, the ds64
 * chunk for RF64, chunks up to 'fmt ', the 'fmt ' body, chunks up to 'data' (taking the sample
 * count from 'fact'), the data body, then any trailing chunks up to the form end. ID3 chunks found
 * in any of these loops go to readID3Chunk, and every other chunk goes through skipChunk. Both
 * depend on endOffset, which readFile sets before the first skip. Fatal problems are logged and
 * return false, while recoverable ones call setWarning(true) and parsing continues.
 */
package com.lansalor.reader;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.midaza.Log;
import org.midaza.MIMEType;

public class WaveFileReader extends FileReader {

	/**
	 * Chunk IDs are compared with the raw four bytes returned by data.readInt(), while every size
	 * field is assembled byte by byte because WAV stores it little-endian.
	 */
	public static final int FMT_CHUNK = toInt('f', 'm', 't', ' ');
	public static final int DATA_CHUNK = toInt('d', 'a', 't', 'a');

	private static final int RIFF_CHUNK = toInt('R', 'I', 'F', 'F');
	private static final int RF64_CHUNK = toInt('R', 'F', '6', '4');
	private static final int DS64_CHUNK = toInt('d', 's', '6', '4');
	private static final int FACT_CHUNK = toInt('f', 'a', 'c', 't');
	private static final int ID3_CHUNK_LC = toInt('i', 'd', '3', ' ');
	private static final int ID3_CHUNK_UC = toInt('I', 'D', '3', ' ');
	private static final int WAVE_FORMAT = toInt('W', 'A', 'V', 'E');

	private ID3TagReader id3TagReader;
	/**
	 * File offset just past the form: the form size plus 8 for its ID and size fields. skipChunk
	 * and the overrun checks compare stream.getOffset() against it.
	 */
	private long endOffset;

	public WaveFileReader(DataInputStream data, CustomInputStream stream, AudioItemData item, Log log) {
		super(data, stream, item, log);
	}

	@Override
	protected boolean readFile() throws IOException {

		int chunkID;
		long size;
		int sizeInt;
		boolean isRF64 = false;
		long dataSize64 = 0;
		boolean sizeClamped = false;

		// read beginning of RIFF chunk and check format
		try {
			chunkID = data.readInt();
			if (RIFF_CHUNK == chunkID || RF64_CHUNK == chunkID) {
				// The top byte is not masked, so it sign-extends, and the final mask makes the
				// result unsigned: bytes 24 00 00 80 give 0x80000024, which is 2147483684 rather
				// than a negative size.
				size = ((data.readByte() & 0xff | (data.readByte() & 0xff) << 8 | (data.readByte() & 0xff) << 16
						| data.readByte() << 24) & 0xffffffffl);
				int formatType = data.readInt();
				if (WAVE_FORMAT != formatType) {
					log.warning("Error: Unexpected format type " + atomToString(formatType) + " in WAV file "
							+ item.getFileData());
					return false;
				}
			} else {
				log.warning("Error: missing RIFF chunk at start of WAV file " + item.getFileData());
				return false;
			}
		} catch (EOFException e) {
			log.warning("Error: missing or incomplete RIFF chunk in WAV file " + item.getFileData());
			return false;
		}

		// read ds64 chunk of an RF64 file
		if (RF64_CHUNK == chunkID) {
			isRF64 = true;
			try {
				chunkID = data.readInt();
				if (DS64_CHUNK == chunkID) {
					// The ds64 body must be exactly 28 bytes: three 8-byte values (form size, data
					// size, sample count) plus the 4-byte table length.
					sizeInt = data.readByte() & 0xff | (data.readByte() & 0xff) << 8 | (data.readByte() & 0xff) << 16
							| data.readByte() << 24;
					if (sizeInt != 28) {
						log.warning("Error: Unexpected ds64 chunk size " + sizeInt + " in RF64 WAV file "
								+ item.getFileData());
						return false;
					}

					// Little-endian 64-bit form size. Only the last byte is left unmasked, and it
					// sets the sign.
					long size64 = (data.readByte() & 0xffl) | (data.readByte() & 0xffl) << 8
							| (data.readByte() & 0xffl) << 16 | (data.readByte() & 0xffl) << 24
							| (data.readByte() & 0xffl) << 32 | (data.readByte() & 0xffl) << 40
							| (data.readByte() & 0xffl) << 48 | (long) data.readByte() << 56;

					dataSize64 = (data.readByte() & 0xffl) | (data.readByte() & 0xffl) << 8
							| (data.readByte() & 0xffl) << 16 | (data.readByte() & 0xffl) << 24
							| (data.readByte() & 0xffl) << 32 | (data.readByte() & 0xffl) << 40
							| (data.readByte() & 0xffl) << 48 | (long) data.readByte() << 56;

					long sampleCount64 = (data.readByte() & 0xffl) | (data.readByte() & 0xffl) << 8
							| (data.readByte() & 0xffl) << 16 | (data.readByte() & 0xffl) << 24
							| (data.readByte() & 0xffl) << 32 | (data.readByte() & 0xffl) << 40
							| (data.readByte() & 0xffl) << 48 | (long) data.readByte() << 56;

					int tableLength = data.readByte() & 0xff | (data.readByte() & 0xff) << 8
							| (data.readByte() & 0xff) << 16 | data.readByte() << 24;
					if (tableLength != 0) {
						log.warning("Error: Unexpected tableLength value " + tableLength + " in RF64 WAV file "
								+ item.getFileData());
						return false;
					}

					// The RF64 form size is taken from ds64 only when the 32-bit header field
					// holds the all-ones value.
					if (size == 0xffffffffl) {
						size = size64;
					}

				} else {
					log.warning("Error: missing ds64 chunk in WAV file " + item.getFileData());
					return false;
				}
			} catch (EOFException e) {
				log.warning("Error: missing or incomplete ds64 chunk in RF64 WAV file " + item.getFileData());
				return false;
			}
		}

		// check size
		long length = item.getFileLength();
		// The form size is clamped so that endOffset never passes the file length. A 1000-byte
		// file claiming size 2000 gets size 992 and endOffset 1000. The warning is deferred until
		// the data chunk has been found.
		if (size > length - 8) {
			size = length - 8;
			sizeClamped = true;
		}
		endOffset = size + 8;

		// find fmt chunk and look for ID3 tags in between
		try {
			// Loops until 'fmt '. A 'data' chunk seen first is fatal, and reaching EOF means there
			// is no 'fmt ' chunk.
			while (true) {
				chunkID = data.readInt();
				if (FMT_CHUNK == chunkID) {
					break;
				} else if (DATA_CHUNK == chunkID) {
					log.warning("Error: no 'fmt ' chunk before 'data' chunk in WAV file " + item.getFileData());
					return false;
				} else if (ID3_CHUNK_LC == chunkID || ID3_CHUNK_UC == chunkID) {
					if (!readID3Chunk()) {
						return false;
					}
				} else {
					size = (data.readByte() & 0xff | (data.readByte() & 0xff) << 8 | (data.readByte() & 0xff) << 16
							| data.readByte() << 24) & 0xffffffffl;
					skipChunk(size);
				}
				// Overrun past the form end is only a warning, so chunks that spill past a short
				// form size are still accepted.
				if (stream.getOffset() > endOffset) {
					log.warning("Warning: '" + atomToString(chunkID) + "' chunk extends beyond form size in WAV file "
							+ item.getFileData());
					setWarning(true);
				}
			}
		} catch (EOFException e) {
			log.warning("Error: missing 'fmt ' chunk in WAV file " + item.getFileData());
			return false;
		}

		// read fmt chunk
		int numChannels, sampleRate, blockAlign, bitRate, bitsPerSample;
		try {
			size = (data.readByte() & 0xff | (data.readByte() & 0xff) << 8 | (data.readByte() & 0xff) << 16
					| data.readByte() << 24) & 0xffffffffl;
			// 16 bytes cover the basic fields read below. The extensible layout needs 40.
			if (size < 16) {
				log.warning("Error: invalid 'fmt ' chunk size " + size + item.getFileInfo());
				return false;
			}

			int type = data.readByte() & 0xff | (data.readByte() & 0xff) << 8;
			boolean isExtensible = false;
			if (type == 0xfffe) {
				// extensible format tag
				isExtensible = true;
				if (size < 40) {
					log.warning("Error: invalid 'fmt ' chunk size " + size + item.getFileInfo());
					return false;
				}
			}

			numChannels = data.readByte() & 0xff | (data.readByte() & 0xff) << 8;
			// numChannels comes from an unsigned 16-bit value, so only 0 fails here. sampleRate is
			// a signed 32-bit value and can also be negative.
			if (numChannels <= 0) {
				log.warning("Error: invalid numChannels value " + numChannels + item.getFileInfo());
				return false;
			}

			sampleRate = data.readByte() & 0xff | (data.readByte() & 0xff) << 8 | (data.readByte() & 0xff) << 16
					| data.readByte() << 24;
			if (sampleRate <= 0) {
				log.warning("Error: invalid sampleRate value " + sampleRate + item.getFileInfo());
				return false;
			}

			// The file field is in bytes per second; it is converted to bits further down.
			bitRate = data.readByte() & 0xff | (data.readByte() & 0xff) << 8 | (data.readByte() & 0xff) << 16
					| data.readByte() << 24;

			blockAlign = data.readByte() & 0xff | (data.readByte() & 0xff) << 8;

			bitsPerSample = data.readByte() & 0xff | (data.readByte() & 0xff) << 8;
			if (bitsPerSample == 0) {
				log.warning("Error: invalid bitsPerSample value " + bitsPerSample + item.getFileInfo());
				return false;
			}

			if (isExtensible) {
				// skip extension size, valid bits per sample and channel mask
				data.skipBytes(2);
				data.skipBytes(2);
				data.skipBytes(4);

				// ignore format guid apart from first 2 bytes
				type = data.readByte() & 0xff | (data.readByte() & 0xff) << 8;
				// The 14 bytes here complete the 16-byte GUID. The body consumed so far is then 16
				// + 8 + 16 = 40 bytes, which is why only the excess over 40 is skipped.
				data.skipBytes(14);

				if (size > 40) {
					skipChunk(size - 40);
				}
			} else {
				if (size > 16) {
					skipChunk(size - 16);
				}
			}
		} catch (EOFException e) {
			log.warning("Error: incomplete 'fmt ' chunk in WAV file " + item.getFileData());
			return false;
		}
		if (stream.getOffset() > endOffset) {
			log.warning("Warning: 'fmt ' chunk extends beyond form size in WAV file " + item.getFileData());
			setWarning(true);
		}

		// read optional fact chunk and find data chunk
		long sampleCount = -1;
		try {
			while (true) {
				chunkID = data.readInt();
				if (DATA_CHUNK == chunkID) {
					break;
				} else if (ID3_CHUNK_LC == chunkID || ID3_CHUNK_UC == chunkID) {
					if (!readID3Chunk()) {
						return false;
					}
				} else if (FACT_CHUNK == chunkID) {
					int factSizeInt = data.readByte() & 0xff | (data.readByte() & 0xff) << 8
							| (data.readByte() & 0xff) << 16 | data.readByte() << 24;
					// The fact chunk must hold a 4-byte sample count. Since factSizeInt is signed,
					// sizes of 2^31 or more also fail here.
					if (factSizeInt < 4) {
						log.warning("Error: invalid 'fact' chunk size " + factSizeInt + item.getFileInfo());
						return false;
					}
					// factSizeInt is already known to be at least 4, so the mask only widens it to
					// long.
					long factSize = factSizeInt & 0xffffffffl;

					sampleCount = (data.readByte() & 0xff | (data.readByte() & 0xff) << 8
							| (data.readByte() & 0xff) << 16 | data.readByte() << 24) & 0xffffffffl;

					if (factSize > 4) {
						skipChunk(factSize - 4);
					}
				} else {
					size = (data.readByte() & 0xff | (data.readByte() & 0xff) << 8 | (data.readByte() & 0xff) << 16
							| data.readByte() << 24) & 0xffffffffl;
					skipChunk(size);
				}
				if (stream.getOffset() > endOffset) {
					log.warning("Warning: '" + atomToString(chunkID) + "' chunk extends beyond form size in WAV file "
							+ item.getFileData());
					setWarning(true);
				}
			}
		} catch (EOFException e) {
			log.warning("Error: missing 'data' chunk in WAV file " + item.getFileData());
			return false;
		}

		// The clamping warning is reported only once a 'data' chunk has been found, so files that
		// fail earlier log only their error.
		if (sizeClamped) {
			log.warning("Warning: form size extends past end of file in WAV file " + item.getFileData());
			setWarning(true);
		}

		// read data chunk size
		long chunkSize;
		try {
			chunkSize = (data.readByte() & 0xff | (data.readByte() & 0xff) << 8 | (data.readByte() & 0xff) << 16
					| data.readByte() << 24) & 0xffffffffl;
		} catch (EOFException e) {
			log.warning("Error: incomplete 'data' chunk header in WAV file " + item.getFileData());
			return false;
		}

		// For RF64, an all-ones 'data' size means the real size is the one read from ds64.
		if (isRF64 && chunkSize == 0xffffffffl) {
			chunkSize = dataSize64;
		}

		// set mime type
		item.setAudioMimeType(MIMEType.WAVE);

		// set sample rate
		log.trace("sample rate is " + sampleRate);
		item.setSampleRate(sampleRate);
		item.setTimescale(sampleRate);

		// set number of channels
		log.trace("number of channels is " + numChannels);
		item.setChannels(numChannels);

		// set bits per sample
		log.trace("bits per sample is " + bitsPerSample);
		item.setBitsPerSample(bitsPerSample);

		// calculate and set bit rate and number of samples
		if (blockAlign == 0) {
			// Fallback frame size with bytes per sample rounded up: 2 channels at 12 bits give 2 *
			// ((12 + 7) / 8) = 4. Because numChannels and bitsPerSample are both nonzero,
			// blockAlign is never 0 after this, so the division below is defined.
			blockAlign = numChannels * ((bitsPerSample + 7) / 8);
		}
		// A byte rate of 176400 becomes 1411200 bit/s. A file with no byte rate gets the same
		// figure from 44100 Hz * 4 * 8.
		if (bitRate > 0) {
			bitRate *= 8;
		} else {
			bitRate = sampleRate * blockAlign * 8;
		}
		log.trace("bit rate is " + bitRate);
		item.setBitRate(bitRate);
		if (sampleCount == -1) {
			// Duration is in sample frames, matching the timescale set to sampleRate. For example,
			// 176400 data bytes / 4 gives 44100, which is one second at 44100 Hz.
			sampleCount = chunkSize / blockAlign;
		}
		log.trace("number of samples is " + sampleCount);
		item.setDuration(sampleCount);

		// skip data chunk
		try {
			// All properties are already stored on the item, so a truncated data body still counts
			// as success.
			skipChunk(chunkSize);
		} catch (EOFException e) {
			log.warning("Warning: incomplete 'data' chunk in WAV file " + item.getFileData());
			return true;
		}
		if (stream.getOffset() > endOffset) {
			log.warning("Warning: 'data' chunk extends beyond form size in WAV file " + item.getFileData());
			setWarning(true);
		}

		try {
			// read remaining chunks
			while (stream.getOffset() < endOffset) {
				// Fewer than 8 bytes remain before endOffset, which is too few for a chunk ID and
				// size.
				if (stream.getOffset() > endOffset - 8) {
					// not enough space in file for another chunk header
					log.warning("Warning: final chunk is smaller than minimum chunk size in WAV file "
							+ item.getFileData());
					setWarning(true);
					return true;
				}

				chunkID = data.readInt();
				if (ID3_CHUNK_LC == chunkID || ID3_CHUNK_UC == chunkID) {
					if (!readID3Chunk()) {
						return false;
					}
				} else {
					size = (data.readByte() & 0xff | (data.readByte() & 0xff) << 8 | (data.readByte() & 0xff) << 16
							| data.readByte() << 24) & 0xffffffffl;
					skipChunk(size);
				}

				if (stream.getOffset() > endOffset) {
					log.warning("Warning: '" + atomToString(chunkID) + "' chunk extends beyond form size in WAV file "
							+ item.getFileData());
					setWarning(true);
				}
			}
		} catch (EOFException e) {
			log.warning("Warning: unexpected end of file in WAV file " + item.getFileData());
			setWarning(true);
			return true;
		}

		return true;
	}

	/**
	 * Skips a chunk body, then consumes one pad byte only if it is zero and the offset is still
	 * before endOffset. A nonzero byte is un-read with mark/reset, so a missing pad does not
	 * misalign the next chunk ID. The byte is tested whether the size was odd or even.
	 */
	private void skipChunk(long size) throws IOException {
		skipBytesLong(data, size);
		if (stream.getOffset() < endOffset) {
			// check for optional pad byte
			data.mark(1);
			if (data.readByte() != 0) {
				data.reset();
			}
		}
	}

	/**
	 * Reads an ID3 chunk that follows its ID. It returns false only when the tag reader reports
	 * failure with -1. A chunk with a bad size or header is skipped with a logged warning and
	 * still returns true.
	 */
	private boolean readID3Chunk() throws IOException {
		long size = (data.readByte() & 0xff | (data.readByte() & 0xff) << 8 | (data.readByte() & 0xff) << 16
				| data.readByte() << 24) & 0xffffffffl;
		if (size < 10) {
			log.warning("Warning: incorrect chunk size " + size + " for ID3 chunk in WAV file " + item.getFileData());
			skipChunk(size);
			return true;
		}

		// Offset of the chunk body, which is where the ID3 header starts. It is used after parsing
		// to skip whatever the tag did not consume.
		long offset = stream.getOffset();

		int id3Marker = data.readInt();
		// Only the upper three bytes are matched against ID3V2_MARKER. The whole int, including
		// the fourth byte, is then passed to the tag reader.
		if (id3Marker >>> 8 != ID3V2_MARKER) {
			log.warning("Warning: unexpected header " + Integer.toHexString(id3Marker) + " for ID3 chunk in WAV file "
					+ item.getFileData());
			// The 4 marker bytes are already consumed, so they are deducted from the skip.
			skipChunk(size - 4);
			return true;
		}
		log.trace("found ID3v2 marker in WAV file");
		// Created on first use and reused for later ID3 chunks in the same file.
		if (id3TagReader == null) {
			id3TagReader = new ID3TagReader(data, stream, item, this, log);
		}
		long endPos = id3TagReader.readID3v2Tag(id3Marker, size);
		if (endPos == -1) {
			return false;
		}
		checkOffset(endPos, stream);

		// Skips the rest of the chunk body: with the body at offset 100, size 500 and the tag
		// ending at 560, the remaining 40 bytes are skipped.
		skipChunk(offset + size - endPos);
		return true;
	}
}

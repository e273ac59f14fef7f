/*
 * Parses a RIFF WAVE stream one header at a time. It checks the RIFF/WAVE preamble, walks the
 * chunks to 'fmt ', reads channel count, sample rate and sample width, then finds 'data' and
 * stores the format, bit rate and sample-count duration on item. On bad or truncated input it logs
 * a message and returns false. Unknown chunks are skipped using their little-endian size plus any
 * pad byte. ID3 chunks before or after the audio go to readID3Chunk, which shares one lazily
 * created ID3TagReader. The RIFF size read first bounds the final chunk walk.
 */
package com.lansalor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.midaza.Log;
import org.midaza.MIMEType;

public class WaveFileReader extends FileReader {
	/**
	 * Chunk IDs are the int values toInt builds from four characters, compared directly with the
	 * results of data.readInt().
	 */
	public static final int FMT_CHUNK = toInt('f', 'm', 't', ' ');
	public static final int DATA_CHUNK = toInt('d', 'a', 't', 'a');
	private static final int RIFF_CHUNK = toInt('R', 'I', 'F', 'F');
	private static final int ID3_CHUNK_LC = toInt('i', 'd', '3', ' ');
	private static final int ID3_CHUNK_UC = toInt('I', 'D', '3', ' ');
	private static final int WAVE_FORMAT = toInt('W', 'A', 'V', 'E');

	/**
	 * Created on the first ID3v2 chunk and reused for any later ones in the same file.
	 */
	private ID3TagReader id3TagReader;

	public WaveFileReader(DataInputStream stream, CustomInputStream customStream,
			AudioItemData item, Log log) {
		super(stream, customStream, item, log);
	}

	@Override
	protected boolean readFile() throws IOException {
		// Parse the 'RIFF' chunk header
		long fileSize;
		
		try {
			int chunkID = data.readInt();
			
			if (chunkID != RIFF_CHUNK) {
				log.warning("Error: missing RIFF chunk at start of WAV file "
						+ item.getFileData());
				return false;
			}
			// RIFF sizes are little-endian, so the bytes are assembled low byte first. The cast
			// sign-extends the top byte, and the final mask restores an unsigned 32-bit value:
			// bytes FF FF FF FF give 4294967295. The value excludes the 8-byte RIFF header, hence
			// the fileSize + 8 end bound used later.
			fileSize = (((long)data.readByte() & 255L)
					| ((long)data.readByte() & 255L) << 8L
					| ((long)data.readByte() & 255L) << 16L
					| (long)data.readByte() << 24L)
					& 0xffffffffL;
			int format = data.readInt();
			
			if (format != WAVE_FORMAT) {
				log.warning("Error: Unexpected format type "
						+ atomToString(format) + " in WAV file "
						+ item.getFileData());
				return false;
			}
		}
		catch (EOFException e) {
			log.warning("Error: missing or incomplete RIFF chunk in WAV file "
					+ item.getFileData());
			return false;
		}
		
		// Search for fmt_ chunk header
		try {
			// Loops until 'fmt ' is found, and running off the end surfaces as the EOFException
			// caught below. A 'data' chunk seen first is rejected because its sample count needs
			// the format fields.
			while (true) {
				int chunkID = data.readInt();
				if (chunkID == FMT_CHUNK) {
					break;
				}
				else if (chunkID == DATA_CHUNK) {
					log.warning("Error: no 'fmt ' chunk before 'data' chunk in WAV file "
							+ item.getFileData());
					return false;
				}
				else if (chunkID == ID3_CHUNK_LC || chunkID == ID3_CHUNK_UC) {
					if (!readID3Chunk(fileSize)) {
						return false;
					}
				}
				else {
					// skip other chunks
					int chunkSize = ((int)data.readByte() & 255)
						| ((int)data.readByte() & 255) << 8
						| ((int)data.readByte() & 255) << 16
						| (int)data.readByte() << 24;
					// Chunks are padded to even length, so an odd size such as 7 skips 8 bytes.
					data.skipBytes(chunkSize + (chunkSize & 1));
				}
			}
		}
		catch (EOFException e) {
			log.warning("Error: missing 'fmt ' chunk in WAV file "
					+ item.getFileData());
			return false;
		}
		
		// Parse 'fmt ' chunk
		int numChannels, sampleRate, bitsPerSample;
		
		try {
			int size = ((int)data.readByte() & 255)
				| ((int)data.readByte() & 255) << 8
				| ((int)data.readByte() & 255) << 16
				| (int)data.readByte() << 24;
			// The size is rounded up to even before the checks, so the trailing-field skip below
			// also consumes the pad byte.
			size += (size & 1);
			if (size < 16) {
				log.warning("Error: invalid 'fmt ' chunk size " + size
						+ item.getFileInfo());
				return false;
			}
			int formatTag = ((int)data.readByte() & 255)
					| ((int)data.readByte() & 255) << 8;
			boolean extensibleWave = false;
			// 65534 means the real encoding sits in the extension GUID, which needs at least 40
			// bytes: 16 base bytes, 8 bytes of extension fields and the 16-byte GUID.
			if (formatTag == 65534) {
				// WAVE_FORMAT_EXTENSIBLE
				extensibleWave = true;
				if (size < 16 + 8 + 16) {
					log.warning("Error: invalid 'fmt ' chunk size " + size
							+ item.getFileInfo());
					return false;
				}
			}
			else if (formatTag != 1) { // WAVE_FORMAT_PCM
				log.debug("WaveFileReader: ignoring non-PCM file "
						+ item.getFileData());
				return false;
			}
			numChannels = ((int)data.readByte() & 255)
					| ((int)data.readByte() & 255) << 8;
			if (numChannels <= 0) {
				log.warning("Error: invalid numChannels value " + numChannels
						+ item.getFileInfo());
				return false;
			}
			sampleRate = ((int)data.readByte() & 255)
					| ((int)data.readByte() & 255) << 8
					| ((int)data.readByte() & 255) << 16
					| (int)data.readByte() << 24;
			if (sampleRate <= 0) {
				log.warning("Error: invalid sampleRate value " + sampleRate
						+ item.getFileInfo());
				return false;
			}
			data.skipBytes(4); // skip nAvgBytesPerSec
			data.skipBytes(2); // skip nBlockAlign
			bitsPerSample = ((int)data.readByte() & 255)
					| ((int)data.readByte() & 255) << 8;
			// A width of at least 8 keeps bitsPerSample / 8 nonzero in the sample count below.
			if (bitsPerSample < 8) {
				log.warning("Error: invalid bitsPerSample value " + bitsPerSample
						+ item.getFileInfo());
				return false;
			}
			if (extensibleWave) {
				data.skipBytes(2); // skip cbSize
				data.skipBytes(2); // skip wValidBitsPerSample
				data.skipBytes(4); // skip dwChannelMask
				// The first two bytes of the subformat GUID carry the format code, and the other
				// 14 are skipped next.
				formatTag = ((int)data.readByte() & 255)
						| ((int)data.readByte() & 255) << 8;
				if (formatTag != 1) { // PCM
					log.debug("WaveFileReader: ignoring non-PCM file "
							+ item.getFileData());
					return false;
				}
				data.skipBytes(14); // skip rest of GUID
				// skip any additional fields in the 'fmt ' chunk
				if (size > 16 + 8 + 16) {
					data.skipBytes(size - (16 + 8 + 16)); // skip rest of chunk
				}
			}
			else {
				// skip any additional fields in the 'fmt ' chunk
				if (size > 16) {
					data.skipBytes(size - 16); // skip rest of chunk
				}
			}
		}
		catch (EOFException e) {
			log.warning("Error: incomplete 'fmt ' chunk in WAV file "
					+ item.getFileData());
			return false;
		}
		
		// Search for 'data' chunk header
		try {
			while (true) {
				int chunkID = data.readInt();
				if (chunkID == DATA_CHUNK) {
					break;
				}
				else if (chunkID == ID3_CHUNK_LC || chunkID == ID3_CHUNK_UC) {
					if (!readID3Chunk(fileSize)) {
						return false;
					}
				}
				else {
					// skip other chunks
					int chunkSize = ((int)data.readByte() & 255)
						| ((int)data.readByte() & 255) << 8
						| ((int)data.readByte() & 255) << 16
						| (int)data.readByte() << 24;
					data.skipBytes(chunkSize + (chunkSize & 1));
				}
			}
		}
		catch (EOFException e) {
			log.warning("Error: missing 'data' chunk in WAV file "
					+ item.getFileData());
			return false;
		}
		
		// Parse the 'data' chunk 
		int dataSize;
		
		try {
			dataSize = ((int)data.readByte() & 255)
					| ((int)data.readByte() & 255) << 8
					| ((int)data.readByte() & 255) << 16
					| (int)data.readByte() << 24;
		}
		catch (EOFException e) {
			log.warning("Error: incomplete 'data' chunk in WAV file "
					+ item.getFileData());
			return false;
		}
		
		item.setAudioMimeType(MIMEType.WAVE);
		
		log.trace("sample rate is " + sampleRate);
		item.setSampleRate(sampleRate);
		item.setTimescale(sampleRate);
		log.trace("number of channels is " + numChannels);
		item.setChannels(numChannels);
		log.trace("bits per sample is " + bitsPerSample);
		item.setBitsPerSample(bitsPerSample);
		// Bits per second, e.g. 44100 * 2 * 16 = 1411200.
		item.setBitRate(sampleRate * numChannels * bitsPerSample);
		
		// Divides the data size by whole bytes per sample frame, truncating the width, so 12-bit
		// samples count as 1 byte. For example, 176400 bytes with 2 channels of 16 bits gives
		// 176400 / 4 = 44100. Both factors were validated above, so the divisor is at least 1.
		int samples = dataSize / (numChannels * (bitsPerSample / 8));
		log.trace("number of samples is " + samples);
		item.setDuration(samples);

		// skip audio data
		if (stream.getOffset() + (long)dataSize < fileSize + (long)8)
		    dataSize += (dataSize & 1);
		// dataSize was padded to even just above only when the chunk ends before fileSize + 8. A
		// final odd-length data chunk without a pad byte is therefore skipped exactly to the end.
		try {
			data.skipBytes(dataSize);
		}
		catch (EOFException e) {
			log.warning("Error: incomplete 'data' chunk in WAV file "
					+ item.getFileData());
			return false;
		}
		
		// Parse any additional chunks,
		try {
			while (true) {
				// Normal exit, when the offset reported by stream reaches the end declared by the
				// RIFF size.
				if (stream.getOffset() >= fileSize + 8) {
					break;
				}
				int chunkID = data.readInt();
				if (chunkID == ID3_CHUNK_LC || chunkID == ID3_CHUNK_UC) {
					if (!readID3Chunk(fileSize)) {
						return false;
					}
				}
				else {
					// skip other chunks
					int chunkSize = ((int)data.readByte() & 255)
						| ((int)data.readByte() & 255) << 8
						| ((int)data.readByte() & 255) << 16
						| (int)data.readByte() << 24;
					// Same pad rule as for the data chunk: an odd size gets its pad byte only if
					// the chunk ends before the declared RIFF end.
					if (stream.getOffset() + (long)chunkSize < fileSize + (long)8)
					    chunkSize += (chunkSize & 1);
					data.skipBytes(chunkSize);
				}
				// check that we haven't gone past the end of the file (format error)
				if (stream.getOffset() > fileSize + 8) {
					// Going past fileSize + 8 means a chunk size overran the declared RIFF length.
					log.warning("Error: format error in WAV file "
							+ item.getFileData());
					return false;
				}
			}
		}
		catch (EOFException e) {
			log.warning("Error: unexpected end of file in WAV file "
					+ item.getFileData());
			return false;
		}
		
		// End-of-file
		return true;
	}

	/**
	 * Called just after an ID3 chunk ID has been read. Returns false on an unexpected header or
	 * when the tag reader returns -1; otherwise it leaves the stream at the chunk's padded end.
	 */
	private boolean readID3Chunk(long fileSize) throws IOException {
		int size = ((int)data.readByte() & 255)
				| ((int)data.readByte() & 255) << 8
				| ((int)data.readByte() & 255) << 16
				| (int)data.readByte() << 24;
		// Offset just after the size field, where the chunk payload begins; the final skip is
		// measured from here.
		long chunkStart = stream.getOffset();
		if (chunkStart + (long)size < fileSize + (long)8)
		    size += (size & 1);
		int marker = data.readInt();
		// The shift drops the low byte, so only the first three bytes read are compared with
		// ID3V2_MARKER. The full int is still passed to the tag reader.
		if (marker >>> 8 == ID3V2_MARKER) {
			log.trace("found ID3v2 marker in WAV file");
			if (id3TagReader == null) {
				id3TagReader = new ID3TagReader(data, stream, item, this, log);
			}
			long offset = id3TagReader.readID3v2Tag(marker);
			if (offset == -1) {
				return false;
			}
			checkOffset(offset, stream);
			// If the tag ended before the chunk's end, the remaining bytes are skipped so the
			// caller resumes at the next chunk header. An offset already at or past the end skips
			// nothing.
			if (offset < chunkStart + size) {
				data.skipBytes((int)(chunkStart + size - offset));
			}
			return true;
		}
		else {
			log.warning("Error: unexpected header " + Integer.toHexString(marker)
					+ " for ID3 chunk in WAV file " + item.getFileData());
			return false;
		}
	}

}

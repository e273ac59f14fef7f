/*
 * Parses a RIFF/WAVE stream to fill in the audio item's format details, and rejects anything that
 * is not plain PCM. readFile walks the chunks in order: the RIFF header, any chunks before 'fmt ',
 * the fmt fields, any chunks before 'data', the data size, and then the remaining chunks up to the
 * end of the RIFF body. At each of these points, chunks tagged 'id3 ' or 'ID3 ' go to
 * readID3Chunk, which hands the tag to one lazily created ID3TagReader; other chunks are skipped
 * by their padded size. Truncated sections are caught as EOFException, logged, and reported by
 * returning false.
 */
package com.lansalor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.midaza.Log;
import org.midaza.MIMEType;

public class WaveFileReader extends FileReader {
	/**
	 * Chunk IDs are packed with toInt so they can be compared directly against the value returned
	 * by readInt.
	 */
	private static final int RIFF_CHUNK = toInt('R', 'I', 'F', 'F');
	private static final int ID3_CHUNK_LC = toInt('i', 'd', '3', ' ');
	private static final int ID3_CHUNK_UC = toInt('I', 'D', '3', ' ');
	private static final int WAVE_FORMAT = toInt('W', 'A', 'V', 'E');
	public static final int FMT_CHUNK = toInt('f', 'm', 't', ' ');
	public static final int DATA_CHUNK = toInt('d', 'a', 't', 'a');
	
	/**
	 * Created on the first ID3 chunk and reused for later ones; it stays null when the file has
	 * none.
	 */
	private ID3TagReader id3TagReader;

	public WaveFileReader(DataInputStream in, CustomInputStream cin, AudioItemData data, Log log) {
		super(in, cin, data, log);
	}
	
	@Override
	protected boolean readFile() throws IOException {
		
		// read RIFF chunk 
		
		int riffSize;
		
		try {
			int id = data.readInt();
			
			if (RIFF_CHUNK != id) {
				log.warning("Error: missing RIFF chunk at start of WAV file " + item.getFileData());
				return false;
			}
			
			// Chunk sizes are little-endian, so each one is assembled byte by byte; only the top
			// byte is left unmasked, so its sign carries into bit 31. The value counts the bytes
			// after this 8-byte header and bounds the final chunk scan.
			riffSize = (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8) | ((data.readByte() & 0xFF) << 16) | (data.readByte() << 24);
			int format = data.readInt();
			
			if (WAVE_FORMAT != format) {
				log.warning("Error: Unexpected format type " + atomToString(format) + " in WAV file " + item.getFileData());
				return false;
			}
		}
		
		catch (EOFException ex) {
			log.warning("Error: missing or incomplete RIFF chunk in WAV file " + item.getFileData());
			return false;
		}
		
		// skip any chunks until the fmt chunk
		
		try {
			// The loop ends only at 'fmt ', at 'data' (rejected because the format fields must
			// come first), on an ID3 failure, or at the end of input.
			while (true) {
				
				int id = data.readInt();
				
				if (FMT_CHUNK == id) {
					break;
				}
				
				if (DATA_CHUNK == id) {
					log.warning("Error: no 'fmt ' chunk before 'data' chunk in WAV file " + item.getFileData());
					return false;
				}
				
				if (ID3_CHUNK_LC == id || ID3_CHUNK_UC == id) {
					if (!readID3Chunk()) {
						return false;
					}
				}
				
				else {
					int size = (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8) | ((data.readByte() & 0xFF) << 16) | (data.readByte() << 24);

					// in order to preserve word alignment chunks are padded to word boundaries
					data.skipBytes(size + (size & 1));
				}
			}
		}
		
		catch (EOFException ex) {
			log.warning("Error: missing 'fmt ' chunk in WAV file " + item.getFileData());
			return false;
		}
		
		// fmt chunk found, read its data
		
		int numChannels;
		int sampleRate;
		int bitsPerSample;
		
		try {
			int size = (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8) | ((data.readByte() & 0xFF) << 16) | (data.readByte() << 24);
			// An odd size is rounded up to the padded length, e.g. 17 becomes 18, so the trailing
			// skips below also consume the pad byte.
			size += size & 1;

			// Sixteen bytes cover the base fields read below: format, channels, rate, the two
			// skipped fields and bits per sample.
			if (size < 16) {
				log.warning("Error: invalid 'fmt ' chunk size " + size + item.getFileInfo());
				return false;
			}
			
			int format = (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8);	
			boolean extensible = false;

			// 65534 is WAVE_FORMAT_EXTENSIBLE, 1 is PCM
			if (format == 65534) {
				extensible = true;
				
				// The extensible form adds 24 bytes: 2 + 2 + 4 skipped bytes, then a 16-byte
				// subformat GUID whose first two bytes hold the real format code, so 16 + 24 = 40.
				if (size < 40) {
					log.warning("Error: invalid 'fmt ' chunk size " + size + item.getFileInfo());
					return false;
				}
			}
			else if (format != 1) {
				log.debug("WaveFileReader: ignoring non-PCM file " + item.getFileData());
				return false;
			}
			
			numChannels = (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8);
			
			if (numChannels <= 0) {
				log.warning("Error: invalid numChannels value " + numChannels + item.getFileInfo());
				return false;
			}
			
			sampleRate = (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8)
						| ((data.readByte() & 0xFF) << 16) | (data.readByte() << 24);
			
			if (sampleRate <= 0) {
				log.warning("Error: invalid sampleRate value " + sampleRate + item.getFileInfo());
				return false;
			}

			// skip bytesPerSecond field
			data.skipBytes(4);

			// skip bytesPerSample field
			data.skipBytes(2);
			
			bitsPerSample = (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8);
			
			// Rejecting values below 8 also keeps bitsPerSample / 8 at least 1, so the duration
			// division below cannot divide by zero.
			if (bitsPerSample < 8) {
				log.warning("Error: invalid bitsPerSample value " + bitsPerSample + item.getFileInfo());
				return false;
			}
			
			if (extensible) {
				// skip size of rest of extension field
				data.skipBytes(2);
				
				// skip samplesPerBlock field
				data.skipBytes(2);
				
				// skip channel map field
				data.skipBytes(4);
				
				int actualFormat = (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8);				
				
				if (actualFormat != 1) {
					log.debug("WaveFileReader: ignoring non-PCM file " + item.getFileData());
					return false;
				}
				
				// skip GUID string
				data.skipBytes(14);
				
				// skip any additional bytes
				if (size > 40) {
					data.skipBytes(size - 40);
				}
			}
			else if (size > 16) {
				// skip additional bytes
				data.skipBytes(size - 16);
			}
		}
		
		catch (EOFException ex) {
			log.warning("Error: incomplete 'fmt ' chunk in WAV file " + item.getFileData());
			return false;
		}
		
		// skip any chunks until the data chunk
		
		try {
			// This uses the same skipping rule as the loop before 'fmt ', but now stops only at
			// 'data'.
			while (true) {
				
				int id = data.readInt();
				
				if (DATA_CHUNK == id) {
					break;
				}
				
				if (ID3_CHUNK_LC == id || ID3_CHUNK_UC == id) {
					if (!readID3Chunk()) {
						return false;
					}
				}
				
				else {
					int size = (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8) | ((data.readByte() & 0xFF) << 16) | (data.readByte() << 24);

					// in order to preserve word alignment chunks are padded to word boundaries
					data.skipBytes(size + (size & 1));
				}
			}
		}
		
		catch (EOFException ex) {
			log.warning("Error: missing 'data' chunk in WAV file " + item.getFileData());
			return false;
		}
		
		// read the data chunk size
		
		int dataSize;
		
		try {
			dataSize = (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8)
			| ((data.readByte() & 0xFF) << 16) | (data.readByte() << 24);
		}
		
		catch (EOFException ex) {
			log.warning("Error: incomplete 'data' chunk in WAV file " + item.getFileData());
			return false;
		}
		
		// set audio information
		
		item.setAudioMimeType(MIMEType.WAVE);
		
		log.trace("sample rate is " + sampleRate);
		item.setSampleRate(sampleRate);
		
		// use the sample rate as its time scale
		item.setTimescale(sampleRate);
		
		log.trace("number of channels is " + numChannels);
		item.setChannels(numChannels);
		
		log.trace("bits per sample is " + bitsPerSample);
		item.setBitsPerSample(bitsPerSample);
		
		// Bit rate in bits per second, e.g. 44100 Hz × 2 channels × 16 bits = 1411200.
		item.setBitRate(sampleRate * numChannels * bitsPerSample);
		
		// Duration is counted in sample frames, matching the sample-rate timescale: 176400 data
		// bytes / (2 channels × 2 bytes) = 44100 frames, which is one second.
		int duration = dataSize / (numChannels * (bitsPerSample / 8));
		
		log.trace("number of samples is " + duration);
		item.setDuration(duration);
		
		// skip the data chunk
		
		try {
			// The data chunk is padded like any other chunk, so an odd size skips one extra byte.
			data.skipBytes(dataSize + (dataSize & 1));
		}
		
		catch (EOFException ex) {
			log.warning("Error: incomplete 'data' chunk in WAV file " + item.getFileData());
			return false;
		}
		
		// look for any additional ID3 chunks
		
		try {
			// Trailing chunks are scanned until the stream offset reaches the end of the RIFF
			// body, which is the 8 header bytes plus riffSize.
			while (stream.getOffset() < 8 + riffSize) {

				int id = data.readInt();
				
				if (ID3_CHUNK_LC == id || ID3_CHUNK_UC == id) {
					if (!readID3Chunk()) {
						return false;
					}
				}
				
				else {
					int size = (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8) | ((data.readByte() & 0xFF) << 16) | (data.readByte() << 24);

					// in order to preserve word alignment chunks are padded to word boundaries
					data.skipBytes(size + (size & 1));
				}
			}
		}
		
		catch (EOFException ex) {
			log.warning("Error: unexpected end of file in WAV file " + item.getFileData());
			return false;
		}
		
		// Landing beyond that end means the last chunk's declared size overran the RIFF body.
		if (stream.getOffset() > 8 + riffSize) {
			log.warning("Error: format error in WAV file " + item.getFileData());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads an ID3 chunk whose ID has already been consumed, passes the embedded ID3v2 tag to the
	 * shared reader, and leaves the stream at the end of the padded chunk. Returns false on an
	 * unexpected header or when the tag reader reports -1.
	 */
	private boolean readID3Chunk() throws IOException {
		
		int size = (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8) | ((data.readByte() & 0xFF) << 16) | (data.readByte() << 24);
		
		// in order to preserve word alignment chunks are padded to word boundaries
		size += size & 1;

		// This is the offset just after the size field, so start + size marks the end of the
		// padded chunk.
		long start = stream.getOffset();

		int id = data.readInt();
		
		// Only the top three of the four bytes just read are compared with the marker; the full
		// int is then passed on to readID3v2Tag.
		if (id >>> 8 == ID3V2_MARKER) {
			log.trace("found ID3v2 marker in WAV file");
			
			if (id3TagReader == null) {
				id3TagReader = new ID3TagReader(data, stream, item, this, log);
			}
			
			long endOfTagOffset = id3TagReader.readID3v2Tag(id);
			
			if (endOfTagOffset == -1) {
				return false;
			}
			
			checkOffset(endOfTagOffset ,stream);
			
			// skip over any chunk padding
			if (endOfTagOffset < start + size) {
				// If the tag ended before the chunk end, the remainder is skipped, e.g. start 100,
				// size 50 and a tag ending at 145 skip 5 bytes.
				data.skipBytes((int)(start + size - endOfTagOffset));
			}				
		}

		else {
			log.warning("Error: unexpected header " + Integer.toHexString(id) + " for ID3 chunk in WAV file " + item.getFileData());
			return false;
		}
		
		return true;
	}

}

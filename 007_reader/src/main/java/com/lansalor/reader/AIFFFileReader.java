/*
 * Walks the IFF chunks of an AIFF or AIFF-C file, bounded by the FORM size, and reads the COMM
 * chunk's channels, sample frames, sample size and rate into the shared item. ID3 chunks go to a
 * lazily created ID3TagReader, and any other chunk is skipped. The running offset must track every
 * byte consumed, pad bytes included, or later chunk headers are misread.
 */
package com.lansalor.reader;

import java.io.DataInputStream;
import java.io.IOException;

import org.midaza.Log;
import org.midaza.MIMEType;

/**
 * Reads metadata for AIFF format files.
 *
 */
public class AIFFFileReader extends FileReader {

	private static final int FORM_CHUNK = toInt('F','O','R','M');
	private static final int AIFF_FORM = toInt('A','I','F','F');
	private static final int AIFC_FORM = toInt('A','I','F','C');
	private static final int COMM_CHUNK = toInt('C','O','M','M');
	private static final int ID3_CHUNK = toInt('I','D','3',' ');

	/**
	 * Created on the first ID3 chunk and reused for any later ones.
	 */
	private ID3TagReader id3TagReader;

	public AIFFFileReader(DataInputStream data, CustomInputStream stream, AudioItemData item, Log log) {
		super(data, stream, item, log);
	}

	@Override
	protected boolean readFile() throws IOException {
		int val, type;
		long longVal, formEnd, offset;
		boolean gotCOMM = false;

		val = data.readInt();
		if (FORM_CHUNK != val) {
			log.warning("Error: found "+atomToString(val)+" instead of FORM chunk at start of AIFF file "+item.getFileData());
			return false;
		}

		// The size is read as unsigned 32 bits. A size reaching past the file end is clamped: for
		// example, size 2000 in a 1000-byte file becomes 992, so formEnd is 1000.
		longVal = data.readInt() & 0xffffffffL;
		offset = 8;
		if (longVal > item.getFileLength() - offset) {
			log.warning("Warning: form size extends past end of file in AIFF file "+item.getFileData());
			setWarning(true);
			longVal = item.getFileLength() - offset;
		}
		formEnd = longVal + offset;

		type = data.readInt();
		if (AIFF_FORM != type && AIFC_FORM != type) {
			log.warning("Error: Unexpected form type "+atomToString(type)+" in AIFF file "+item.getFileData());
			return false;
		}

		offset += 4;

		while (offset < formEnd) {

			long chunkSize;
			// Fewer than 8 bytes left cannot hold a chunk ID and size.
			if (offset > formEnd-8) {
				log.warning("Warning: final chunk is smaller than minimum chunk size in AIFF file "+item.getFileData());
				setWarning(true);
				break;
			}
			val = data.readInt();
			chunkSize = data.readInt() & 0xffffffffL;
			offset += 8;

			if (COMM_CHUNK == val) {
				if (AIFF_FORM == type) {
					// An AIFF COMM body is 2+4+2+10 bytes: channels, sample frames, sample size
					// and the extended-precision rate. AIFF-C adds fields after these, which are
					// skipped below.
					if (chunkSize != 18) {
						log.warning("Error: incorrect size for COMM chunk in AIFF file "+item.getFileData());
						return false;
					}
				}
				else { // AIFC_FORM == type
					if (chunkSize < 24) {
						log.warning("Error: incorrect size for COMM chunk in AIFF-C file "+item.getFileData());
						return false;
					}

				}
				if (gotCOMM) {
					log.warning("Error: duplicate COMM chunk in AIFF file "+item.getFileData());
					return false;
				}
				gotCOMM = true;

				char channels = data.readChar();
				int sampleFrames = data.readInt();
				char bitsPerSample = data.readChar();

				/*
				 *  Read the 10-byte sample rate in 80-bit extended format and convert it to a
				 *  double, ignoring the sign, rebiasing the 15 bit exponent and keeping the
				 *  52 fraction bits that follow the explicit integer bit of the 64 bit mantissa.
				 */

				longVal = data.readChar();
				// rebias the exponent (15360 == 16383 - 1023)
				// shift out the lowest 11 bits of the mantissa
				longVal = longVal - 15360 << 52 | (data.readLong() >>> 11) & 0xfffffffffffffL;
				// Example: 44100 Hz is stored with exponent 0x400E and mantissa 0xAC44 followed by
				// zeros. 0x400E - 15360 gives 1038, the double exponent for 2^15, and dropping the
				// integer bit leaves the fraction, which yields 44100.0. Subtraction binds before
				// the shift and & before |. The int cast truncates fractional rates.
				int sampleRate = (int)Double.longBitsToDouble(longVal);
				if (sampleRate <= 0) {
					log.warning("Error: invalid sampleRate value "+sampleRate+item.getFileInfo());
					return false;
				}

				if (AIFC_FORM == type) {
					// 18 body bytes have been read; the AIFF-C extras are skipped so that the
					// offset stays in step with the stream.
					skipBytesLong(data, chunkSize - 18);
				}

				item.setAudioMimeType(MIMEType.AIFF);
				log.trace("sample rate is "+sampleRate);
				item.setSampleRate(sampleRate);
				item.setTimescale(sampleRate);
				log.trace("number of channels is "+(int)channels);
				item.setChannels(channels);
				log.trace("sample size is "+(int)bitsPerSample);
				item.setBitsPerSample(bitsPerSample);
				// This is the uncompressed bit rate; for example, 44100 * 2 * 16 = 1,411,200.
				int bitRate = sampleRate * channels * bitsPerSample;
				item.setBitRate(bitRate);
				log.trace("number of sample frames is "+sampleFrames);
				item.setDuration(sampleFrames);
			}
			else if (ID3_CHUNK == val) {

				val = data.readInt();
				// The first 4 chunk bytes are read as one int. Only the top three bytes are
				// compared with the marker, and the whole int is passed to the tag reader.
				if (val >>> 8 != ID3V2_MARKER) {
					log.warning("Error: unexpected header "+Integer.toHexString(val)+" for ID3 chunk in AIFF file "+item.getFileData());
					return false;
				}

				log.trace("found ID3v2 marker in AIFF file");
				checkOffset(offset + 4, stream);
				if (null == id3TagReader) {
					id3TagReader = new ID3TagReader(data, stream, item, this, log);
				}
				// A result of -1 aborts. Any other result is treated as the offset where the tag
				// stopped, and any shortfall against the chunk end is skipped below.
				longVal = id3TagReader.readID3v2Tag(val, chunkSize);
				if (longVal == -1) {
					return false;
				}
				checkOffset(longVal, stream);
				log.trace("processed ID3v2 tag: newOffset="+longVal+" offset="+offset+" chunkSize="+chunkSize);
				if (longVal < offset + chunkSize) {
					val = (int)(offset + chunkSize - longVal);
					log.trace("skipping "+val+" bytes");
					data.skipBytes(val);
				}
			}
			else {
				skipBytesLong(data, chunkSize);
			}
			offset += chunkSize;
			// Odd-size chunks are followed by a pad byte, so a 17-byte chunk consumes 18 bytes
			// after its header.
			if ((chunkSize & 1L) == 1) {
				log.trace("skipping pad byte");
				data.skipBytes(1);
				offset++;
			}
		}

		if (!gotCOMM) {
			log.warning("Error: missing COMM chunk in AIFF file "+item.getFileData());
			return false;
		}

		return true;
	}

}

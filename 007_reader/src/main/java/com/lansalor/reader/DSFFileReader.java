/*
 * Parses the little-endian chunk sequence of a DSF audio file. It reads the DSD header chunk with
 * the file size and metadata pointer, then the fmt chunk with channel count, sample rate, sample
 * size, sample count and block size, then the data chunk header. Every multi-byte field is
 * assembled byte by byte, because the big-endian DataInputStream cannot read them directly. The
 * results are stored on the item. When the header points at metadata, the stream is skipped
 * forward and handed to ID3TagReader to parse an ID3v2 tag. Validation failures are logged and
 * make readFile return false, while an unexpected format version only sets the warning flag.
 */
package com.lansalor.reader;

import java.io.DataInputStream;
import java.io.IOException;

import org.midaza.Log;
import org.midaza.MIMEType;

public class DSFFileReader extends FileReader {

	/**
	 * Public so that DFFFileReader can match the same tag as its uncompressed audio chunk.
	 */
	public final static int DSD_CHUNK = toInt('D','S','D',' ');

	public DSFFileReader(DataInputStream data, CustomInputStream stream, AudioItemData item, Log log) {
		super(data, stream, item, log);
	}

	@Override
	protected boolean readFile() throws IOException {
		int marker = data.readInt();
		if (DSD_CHUNK != marker) {
			log.warning("Error: found " + atomToString(marker) + " instead of DSD chunk at start of DSF file " + item.getFileData());
			return false;
		}
		// DSF header values are little-endian
		long size = ((long) data.readByte() & 0xff) | (((long) data.readByte() & 0xff) << 8) | (((long) data.readByte() & 0xff) << 16) | (((long) data.readByte() & 0xff) << 24) | (((long) data.readByte() & 0xff) << 32)
				| (((long) data.readByte() & 0xff) << 40) | (((long) data.readByte() & 0xff) << 48) | (((long) data.readByte()) << 56);
		long fileSize = ((long) data.readByte() & 0xff) | (((long) data.readByte() & 0xff) << 8) | (((long) data.readByte() & 0xff) << 16) | (((long) data.readByte() & 0xff) << 24) | (((long) data.readByte() & 0xff) << 32)
				| (((long) data.readByte() & 0xff) << 40) | (((long) data.readByte() & 0xff) << 48) | (((long) data.readByte()) << 56);
		long metadataOffset = ((long) data.readByte() & 0xff) | (((long) data.readByte() & 0xff) << 8) | (((long) data.readByte() & 0xff) << 16) | (((long) data.readByte() & 0xff) << 24) | (((long) data.readByte() & 0xff) << 32)
				| (((long) data.readByte() & 0xff) << 40) | (((long) data.readByte() & 0xff) << 48) | (((long) data.readByte()) << 56);
		// Each 8-byte field is assembled low byte first with the top byte left unmasked, so only
		// that byte sets the sign; a negative metadata offset is rejected here.
		if (metadataOffset < 0) {
			log.warning("Error: invalid metadata offset " + metadataOffset + " in DSF file " + item.getFileData());
			return false;
		}
		// The header fields read so far take 28 bytes (4-byte tag plus three 8-byte values); any
		// extra header bytes are skipped so the fmt chunk is read next.
		if (size > 28)
			data.skipBytes((int) size - 28);
		marker = data.readInt();
		if (WaveFileReader.FMT_CHUNK != marker) {
			log.warning("Error: found " + atomToString(marker) + " instead of FMT chunk as first local chunk in DSF file " + item.getFileData());
			return false;
		}
		long fmtSize = ((long) data.readByte() & 0xff) | (((long) data.readByte() & 0xff) << 8) | (((long) data.readByte() & 0xff) << 16) | (((long) data.readByte() & 0xff) << 24) | (((long) data.readByte() & 0xff) << 32)
				| (((long) data.readByte() & 0xff) << 40) | (((long) data.readByte() & 0xff) << 48) | (((long) data.readByte()) << 56);
		int formatVersion = (data.readByte() & 0xff) | ((data.readByte() & 0xff) << 8) | ((data.readByte() & 0xff) << 16) | (data.readByte() << 24);
		// A format version other than 1 only raises a warning, whereas a non-zero format ID
		// aborts.
		if (formatVersion != 1) {
			log.warning("Warning: found unexpected format version " + formatVersion + " in DSF file " + item.getFileData());
			setWarning(true);
		}
		int formatID = (data.readByte() & 0xff) | ((data.readByte() & 0xff) << 8) | ((data.readByte() & 0xff) << 16) | (data.readByte() << 24);
		if (formatID != 0) {
			log.warning("Error: Unexpected format ID " + formatID + " in DSF file " + item.getFileData());
			return false;
		}
		// Skips the 4-byte channel type field.
		data.skipBytes(4);
		int channelNum = (data.readByte() & 0xff) | ((data.readByte() & 0xff) << 8) | ((data.readByte() & 0xff) << 16) | (data.readByte() << 24);
		log.trace("number of channels is " + channelNum);
		if (channelNum <= 0) {
			log.warning("Error: invalid numChannels value " + channelNum + item.getFileInfo());
			return false;
		}
		int sampleRate = (data.readByte() & 0xff) | ((data.readByte() & 0xff) << 8) | ((data.readByte() & 0xff) << 16) | (data.readByte() << 24);
		log.trace("sample rate is " + sampleRate);
		if (sampleRate <= 0) {
			log.warning("Error: invalid sampleRate value " + sampleRate + item.getFileInfo());
			return false;
		}
		int sampleSize = (data.readByte() & 0xff) | ((data.readByte() & 0xff) << 8) | ((data.readByte() & 0xff) << 16) | (data.readByte() << 24);
		log.trace("sample size is " + sampleSize);
		// sampleSize is the bits-per-sample field; only 1 and 8 are accepted, and it is stored
		// separately while bitsPerSample is set to 1 regardless.
		if (sampleSize != 1 && sampleSize != 8) {
			log.warning("Error: invalid sample size " + sampleSize+ item.getFileInfo());
			return false;
		}
		long sampleCount = ((long) data.readByte() & 0xff) | (((long) data.readByte() & 0xff) << 8) | (((long) data.readByte() & 0xff) << 16) | (((long) data.readByte() & 0xff) << 24) | (((long) data.readByte() & 0xff) << 32)
				| (((long) data.readByte() & 0xff) << 40) | (((long) data.readByte() & 0xff) << 48) | (((long) data.readByte()) << 56);
		log.trace("number of samples is " + sampleCount);
		if (sampleCount < 0) {
			log.warning("Error: invalid numSamples value " + sampleCount + item.getFileInfo());
			return false;
		}
		int blockSize = (data.readByte() & 0xff) | ((data.readByte() & 0xff) << 8) | ((data.readByte() & 0xff) << 16) | (data.readByte() << 24);
		log.trace("channel block size is " + blockSize);
		// Skips the 4 reserved bytes; 52 is the size of the fmt chunk fields read here, from tag
		// to reserved, so a larger chunk has its extra bytes skipped.
		data.skipBytes(4);
		if (fmtSize > 52)
			data.skipBytes((int) fmtSize - 52);
		marker = data.readInt();
		if (WaveFileReader.DATA_CHUNK != marker) {
			log.warning("Error: found " + atomToString(marker) + " instead of DATA chunk in DSF file " + item.getFileData());
			return false;
		}
		long dataSize = ((long) data.readByte() & 0xff) | (((long) data.readByte() & 0xff) << 8) | (((long) data.readByte() & 0xff) << 16) | (((long) data.readByte() & 0xff) << 24) | (((long) data.readByte() & 0xff) << 32)
				| (((long) data.readByte() & 0xff) << 40) | (((long) data.readByte() & 0xff) << 48) | (((long) data.readByte()) << 56);
		// The data chunk size includes its own 12-byte header, so the audio starts after the DSD
		// header, the fmt chunk and that header, e.g. 28 + 52 + 12 = 92, and the audio length is
		// dataSize - 12.
		long dataOffset = size + fmtSize + 12;

		item.setAudioMimeType(MIMEType.DSF);
		item.setSampleRate(sampleRate);
		item.setTimescale(sampleRate);
		item.setChannels(channelNum);
		item.setBitsPerSample(1);
		item.setBitRate(sampleRate * channelNum);
		// sampleCount is used directly as the duration, in units of the sample-rate timescale.
		item.setDuration(sampleCount);
		item.setBlockSize(blockSize);
		item.setSampleSize(sampleSize);
		item.setAudioOffset(dataOffset);
		item.setAudioLength(dataSize - 12);
		
		if (metadataOffset != 0) {
			// Metadata must lie at or after the end of the data chunk, which is size + fmtSize +
			// dataSize.
			if (metadataOffset < size + fmtSize + dataSize) {
				log.warning("Error: incorrect metadata offset " + metadataOffset + " in DSF file " + item.getFileData());
				return false;
			}
			// After the data chunk header the stream sits at dataOffset, so skipping
			// metadataOffset - dataOffset lands on the metadata.
			skipBytesLong(data, metadataOffset - dataOffset);
			marker = data.readInt();
			// Only the upper three bytes of the marker are compared with the ID3v2 marker; the
			// whole word is passed on to the tag reader.
			if ((marker >>> 8) != ID3V2_MARKER) {
				log.warning("Error: unexpected header " + Integer.toHexString(marker) + " for metadata chunk in DSF file " + item.getFileData());
				return false;
			}
			long offset = metadataOffset + 4;
			checkOffset(offset, stream);
			
			// The tag reader is limited to the bytes left in the file after metadataOffset and
			// returns -1 on failure.
			long newOffset = new ID3TagReader(data, stream, item, this, log).readID3v2Tag(marker, fileSize - metadataOffset);
			if (newOffset == -1)
				return false;
			checkOffset(newOffset, stream);
		}

		return true;
	}
}

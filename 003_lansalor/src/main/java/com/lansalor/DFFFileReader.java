package com.lansalor;

import java.io.DataInputStream;
import java.io.IOException;

import org.midaza.Log;
import org.midaza.MIMEType;

public class DFFFileReader extends FileReader {
	private final static int FRM8_CHUNK = toInt('F', 'R', 'M', '8');
	private final static int DSD_FORM = toInt('D', 'S', 'D', ' ');
	private final static int FVER_CHUNK = toInt('F', 'V', 'E', 'R');
	private final static int PROP_CHUNK = toInt('P', 'R', 'O', 'P');
	private final static int SND_CHUNK = toInt('S', 'N', 'D', ' ');
	private final static int FS_CHUNK = toInt('F', 'S', ' ', ' ');
	private final static int CHNL_CHUNK = toInt('C', 'H', 'N', 'L');
	private final static int DST_CHUNK = toInt('D', 'S', 'T', ' ');
	private final static int FRTE_CHUNK = toInt('F', 'R', 'T', 'E');
	
	public DFFFileReader(DataInputStream stream, CustomInputStream customStream, AudioItemData data, Log log) {
		super(stream, customStream, data, log);
	}
	
	@Override
	protected boolean readFile() throws IOException {
		// check FRM8 chunk and get form type
		int buffer = data.readInt();
		if (FRM8_CHUNK != buffer) {
			log.warning("Error: found " + atomToString(buffer) + " instead of FRM8 chunk at start of DFF file " + item.getFileData());
			return false;
		}
		// The size counts only the bytes after this field, so the file ends at offset 12 +
		// chunkSize.
		long chunkSize = data.readLong();
		buffer = data.readInt();
		if (DSD_FORM != buffer) {
			log.warning("Error: Unexpected form type " + atomToString(buffer) + " in DFF file " + item.getFileData());
			return false;
		}

		// check FVER chunk
		buffer = data.readInt();
		if (FVER_CHUNK != buffer) {
			log.warning("Error: found " + atomToString(buffer) + " instead of FVER chunk as first local chunk in DFF file " + item.getFileData());
			return false;
		}
		long fverSize = data.readLong();
		if (fverSize != 4) {
			log.warning("Error: unexpected size " + fverSize + " for FVER chunk in DFF file " + item.getFileData());
			return false;
		}
		data.skipBytes(4); // don't care about version in file
		
		// 12-byte FRM8 header, 4-byte form type, and 16 bytes of FVER: 4 id, 8 size, 4 version.
		long currentOffset = 32; // FRM8 header, form type and FVER chunk
		checkOffset(currentOffset, stream);
		int rate = 0;
		char channels = 0;
		long audioSamples = 0;
		int ratioInPacket = 0;
		boolean dstCoded = false;
		long audioChunkOffset = 0;
		long audioChunkSize = 0;
		
		// FS and CHNL inside PROP must come before the DSD or DST chunk, since both of those
		// require rate and channels to be set already.
		while (currentOffset < 12 + chunkSize) {
			/* Loop exit is when we have sufficient information, or we find the DSD header. We assume that the
			 * chunks which actually contain useful information (DSD or DST or SND) come after any optional
			 * chunks (FVER, PROP etc.) */
			buffer = data.readInt();
			long localChunkSize = data.readLong();
			currentOffset += 12;
			long endChunkOffset = currentOffset + localChunkSize;
			checkOffset(currentOffset, stream);
			
			if (PROP_CHUNK == buffer) {
				/* Delve into this and extract sample rate and number of channels - don't drill any further down - this should cover the needs of almost all
				 * use cases, and it keeps the file parser code reasonably simple and tidy. */
				buffer = data.readInt();
				// The 4-byte property type is counted within the PROP chunk's size.
				currentOffset += 4;
				checkOffset(currentOffset, stream);
				if (buffer != SND_CHUNK) {
					log.warning("Error: unexpected propType " + Integer.toHexString(buffer) + " for PROP chunk in DFF file " + item.getFileData());
					return false;
				}
				
				while (currentOffset < endChunkOffset) {
					// delve into PROP sub-chunks
					int subChunkType = data.readInt();
					long subChunkSize = data.readLong();
					
					if (FS_CHUNK == subChunkType) {
						// found Fs chunk in DFF file
						if (subChunkSize != 4) {
							log.warning("Error: unexpected size " + subChunkSize + " for FS chunk in DFF file " + item.getFileData());
							return false;
						}
						rate = data.readInt();
						log.trace("sample rate is " + rate);
					} else if (CHNL_CHUNK == subChunkType) {
						// found CHNL chunk in DFF file
						channels = data.readChar();
						log.trace("number of channels is " + (int) channels);
						skipBytesLong(data, subChunkSize - 2);
					} else {
						skipBytesLong(data, subChunkSize);
					}
					
					// 12 covers the sub-chunk's own id and size fields.
					currentOffset += subChunkSize + 12;
					// Chunks start on even offsets. The pad byte is not included in the chunk
					// size.
					if ((currentOffset & 0x01) == 1) {
						data.skipBytes(1);
						++currentOffset;
					}
					checkOffset(currentOffset, stream);
				}
			} else if (DSFFileReader.DSD_CHUNK == buffer) {
				if (rate == 0) {
					log.warning("Error: missing FS chunk in DFF file " + item.getFileData());
					return false;
				}
				if (channels == 0) {
					log.warning("Error: missing CHNL chunk in DFF file " + item.getFileData());
					return false;
				}
				// Points past the 12-byte chunk header, at the first audio byte.
				audioChunkOffset = currentOffset;
				audioChunkSize = localChunkSize;

				// Each byte holds 8 one-bit samples of one channel. The duration below is
				// therefore audioSamples * 8. For example, 2822400 Hz stereo with 1411200 bytes
				// gives 705600, then 705600 * 2822400 / 352800 = 5644800 samples, which is 2 s.
				audioSamples = localChunkSize / channels;
				log.trace("number of sample frames is " + audioSamples);
				ratioInPacket = rate / 8;
				log.trace("number of frames per second is " + ratioInPacket);
				break;
			} else if (DST_CHUNK == buffer) {
				if (rate == 0) {
					log.warning("Error: missing FS chunk in DFF file " + item.getFileData());
					return false;
				}
				if (channels == 0) {
					log.warning("Error: missing CHNL chunk in DFF file " + item.getFileData());
					return false;
				}
				dstCoded = true;
				audioChunkOffset = currentOffset;
				audioChunkSize = localChunkSize;

				buffer = data.readInt(); // should be FRTE
				localChunkSize = data.readLong();
				if (FRTE_CHUNK != buffer) {
					log.warning("Error: found " + atomToString(buffer) + " instead of FRTE chunk at start of DST chunk in file " + item.getFileData());
					return false;
				}
				// FRTE holds a 4-byte frame count, then a 2-byte frames-per-second value. For
				// example, 150 frames at 75 per second and 2822400 Hz give a duration of 5644800
				// samples.
				audioSamples = data.readInt();
				log.trace("number of sample frames is " + audioSamples);
				ratioInPacket = data.readChar();
				log.trace("number of frames per second is " + ratioInPacket);
				// This value is the divisor in setDuration.
				if (ratioInPacket <= 0) {
					log.warning("Error: invalid framesPerSecond value " + ratioInPacket + item.getFileInfo());
					return false;
				}
				
				break;
			} else {
				// unknown top-level chunk, so skip it as whole
				skipBytesLong(data, localChunkSize);
				currentOffset = endChunkOffset;
				checkOffset(currentOffset, stream);
			}

			if ((currentOffset & 0x01) == 1) {
				data.skipBytes(1);
				++currentOffset;
			}
			checkOffset(currentOffset, stream);
		}
		
		if (ratioInPacket == 0) {
			log.warning("Error: missing DSD or DST chunk in DFF file " + item.getFileData());
			return false;
		}
		item.setAudioMimeType(MIMEType.DFF);
		item.setSampleRate(rate);
		item.setChannels(channels);
		item.setTimescale(rate);
		item.setBitsPerSample(1);
		// One bit per sample, so the bit rate is rate times channels.
		item.setBitRate(rate * channels);
		item.setDuration(audioSamples * rate / ratioInPacket);
		item.setCompressed(dstCoded);
		item.setAudioOffset(audioChunkOffset);
		item.setAudioLength(audioChunkSize);
		
		return true;
	}
}

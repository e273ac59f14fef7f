/*
 * Parses the big-endian chunk layout of a DSDIFF audio file. It checks the FRM8/DSD form header
 * and the FVER chunk, then walks the top-level chunks, taking the sample rate and channel count
 * from the PROP chunk's sub-chunks. It stops at the first DSD or DST audio chunk, and stores that
 * chunk's position and size and a duration derived from frame counts on the inherited item. offset
 * counts bytes consumed from the start of the file and is passed to checkOffset after each step. A
 * structural mismatch is logged and makes readFile return false.
 */
package com.lansalor.reader;

import java.io.DataInputStream;
import java.io.IOException;

import org.midaza.Log;
import org.midaza.MIMEType;

public class DFFFileReader extends FileReader {

	private final static int FRM8_CHUNK = toInt('F','R','M','8');
	private final static int DSD_FORM = toInt('D','S','D',' ');
	private final static int FVER_CHUNK = toInt('F','V','E','R');
	private final static int PROP_CHUNK = toInt('P','R','O','P');
	private final static int SND_CHUNK = toInt('S','N','D',' ');
	private final static int FS_CHUNK = toInt('F','S',' ',' ');
	private final static int CHNL_CHUNK = toInt('C','H','N','L');
	private final static int DST_CHUNK = toInt('D','S','T',' ');
	private final static int FRTE_CHUNK = toInt('F','R','T','E');

	public DFFFileReader(DataInputStream data, CustomInputStream stream, AudioItemData item, Log log) {
		super(data, stream, item, log);
	}

	@Override
	protected boolean readFile() throws IOException {
		int marker = data.readInt();
		if (FRM8_CHUNK != marker) {
			log.warning("Error: found " + atomToString(marker) + " instead of FRM8 chunk at start of DFF file " + item.getFileData());
			return false;
		}
		// frmSize counts the bytes after the 12-byte FRM8 tag and size, so the form ends at
		// frmSize + 12.
		long frmSize = data.readLong();
		int type = data.readInt();
		if (DSD_FORM != type) {
			log.warning("Error: Unexpected form type " + atomToString(type) + " in DFF file " + item.getFileData());
			return false;
		}
		int chunk = data.readInt();
		if (FVER_CHUNK != chunk) {
			log.warning("Error: found " + atomToString(chunk) + " instead of FVER chunk as first local chunk in DFF file " + item.getFileData());
			return false;
		}
		long size = data.readLong();
		if (size != 4) {
			log.warning("Error: unexpected size " + size + " for FVER chunk in DFF file " + item.getFileData());
			return false;
		}
		// The 4-byte version value is skipped; 32 = 12 (FRM8 header) + 4 (form type) + 12 (FVER
		// header) + 4 (version).
		data.skipBytes(4);
		long offset = 32;
		checkOffset(offset, stream);

		int sampleRate = 0, numChannels = 0, framesPerSecond = 0;
		long numFrames = 0, dataOffset = 0, dataSize = 0;
		boolean isDST = false;

		// Each chunk has a 4-byte tag and an 8-byte size, so its data starts 12 bytes after offset
		// and ends at dataStart + size.
		while (offset < frmSize + 12) {
			int tag = data.readInt();
			size = data.readLong();
			long dataStart = offset + 12;
			checkOffset(dataStart, stream);
			long end = dataStart + size;

			// PROP must carry the SND property type; its sub-chunks are read up to end, with
			// offset moved past each one.
			if (PROP_CHUNK == tag) {
				type = data.readInt();
				offset = dataStart + 4;
				checkOffset(offset, stream);
				if (type != SND_CHUNK) {
					log.warning("Error: unexpected propType " + Integer.toHexString(type) + " for PROP chunk in DFF file " + item.getFileData());
					return false;
				}
				while (offset < end) {
					chunk = data.readInt();
					size = data.readLong();

					if (FS_CHUNK == chunk) {
						if (size != 4) {
							log.warning("Error: unexpected size " + size + " for FS chunk in DFF file " + item.getFileData());
							return false;
						}
						sampleRate = data.readInt();
						log.trace("sample rate is " + sampleRate);
					}else if (CHNL_CHUNK == chunk) {
						// readChar reads an unsigned 16-bit count; the remaining size - 2 bytes of
						// the CHNL chunk are skipped.
						numChannels = data.readChar();
						log.trace("number of channels is " + numChannels);
						skipBytesLong(data, size - 2);
					}else
						skipBytesLong(data, size);

					// chunks are padded to an even length
					offset += 12 + size;
					if ((offset & 1) == 1) {
						data.skipBytes(1);
						offset++;
					}
					checkOffset(offset, stream);
				}

			} else if (DSFFileReader.DSD_CHUNK == tag) {
				// FS and CHNL must come from an earlier PROP chunk, because the loop stops at the
				// audio chunk.
				if (sampleRate == 0) {
					log.warning("Error: missing FS chunk in DFF file " + item.getFileData());
					return false;
				}
				if (numChannels == 0) {
					log.warning("Error: missing CHNL chunk in DFF file " + item.getFileData());
					return false;
				}
				dataOffset = dataStart;
				dataSize = size;
				// Uncompressed DSD holds one bit per sample, so the duration works out to size /
				// numChannels * 8; e.g. 2822400 Hz, 2 channels and 1000 bytes give 500 frames,
				// 352800 frames per second and 4000 samples.
				numFrames = size / numChannels;
				log.trace("number of sample frames is " + numFrames);
				framesPerSecond = sampleRate / 8;
				log.trace("number of frames per second is " + framesPerSecond);
				// Leaving the loop here means no chunk after the audio data is read.
				break;

			}else if (DST_CHUNK == tag) {
				if (sampleRate == 0) {
					log.warning("Error: missing FS chunk in DFF file " + item.getFileData());
					return false;
				}
				if (numChannels == 0) {
					log.warning("Error: missing CHNL chunk in DFF file " + item.getFileData());
					return false;
				}
				// DST data is compressed; its first sub-chunk, FRTE, gives the frame count as an
				// int and the frame rate as an unsigned 16-bit value.
				isDST = true;
				dataOffset = dataStart;
				dataSize = size;
				tag = data.readInt();
				size = data.readLong();
				if (FRTE_CHUNK != tag) {
					log.warning("Error: found " + atomToString(tag) + " instead of FRTE chunk at start of DST chunk in file " + item.getFileData());
					return false;
				}
				numFrames = data.readInt();
				log.trace("number of sample frames is " + numFrames);
				framesPerSecond = data.readChar();
				log.trace("number of frames per second is " + framesPerSecond);
				if (framesPerSecond <= 0) {
					log.warning("Error: invalid framesPerSecond value " + framesPerSecond + item.getFileInfo());
					return false;
				}
				break;
				
			} else {
				// Chunks with any other tag are skipped whole.
				skipBytesLong(data, size);
				offset = end;
				checkOffset(offset, stream);
			}

			// chunks are padded to an even length
			if ((offset & 1) == 1) {
				data.skipBytes(1);
				offset += 1;
			}
			checkOffset(offset, stream);
		}

		// Only a DSD or DST chunk sets framesPerSecond, so zero here means neither appeared before
		// the form ended.
		if (framesPerSecond == 0) {
			log.warning("Error: missing DSD or DST chunk in DFF file " + item.getFileData());
			return false;
		}
		item.setAudioMimeType(MIMEType.DFF);
		item.setSampleRate(sampleRate);
		item.setChannels(numChannels);
		item.setTimescale(sampleRate);
		item.setBitsPerSample(1);
		// With one bit per sample, the bit rate is sampleRate * numChannels.
		item.setBitRate(sampleRate * numChannels);
		// Duration is in sample-rate units; e.g. a DST file with 750 frames at 75 per second and
		// 2822400 Hz gives 750 * 2822400 / 75 = 28224000, which is 10 seconds.
		item.setDuration(numFrames * sampleRate / framesPerSecond);
		item.setCompressed(isDST);
		item.setAudioOffset(dataOffset);
		item.setAudioLength(dataSize);

		return true;
	}
}

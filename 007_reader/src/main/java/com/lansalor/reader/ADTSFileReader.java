/*
 * Reads the leading 7-byte ADTS header to get the sample rate and channel count, then hops from
 * frame to frame by each header's 13-bit frame length. After 500 frames it walks 300 more and
 * scales their average size up to the file length. Shorter files get an exact frame count instead.
 * Results go into the shared item, and false is returned after logging when a header is rejected.
 */
package com.lansalor.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Formatter;

import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.lib.BitReader;

/**
 * Reads data from an ADTS format audio file into a <code>AudioItemData</code> object.
 *
 */
public class ADTSFileReader extends FileReader {

	/**
	 * Indexed by the 4-bit sampling frequency field; indexes 13 to 15 have no entry and are
	 * rejected before lookup.
	 */
	private static final int[] MPEG4_SAMPLING_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350};

	/**
	 * Indexed by the 3-bit channel configuration field, so every possible value is in range; entry
	 * 0 is rejected before lookup.
	 */
	private static final int[] MPEG4_CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};

	private static final int SAMPLES_PER_FRAME = 1024;

	/**
	 * Frames walked before measuring starts; a file with fewer frames gets an exact count rather
	 * than an estimate.
	 */
	private static final int ADTS_BEGIN_BLOCKS = 500;
	private static final int ADTS_MEASURE_BLOCKS = 300;

	public ADTSFileReader(DataInputStream data, CustomInputStream stream, AudioItemData item, Log log) {
		super(data, stream, item, log);

	}

	@Override
	protected boolean readFile() throws IOException {
		int channels;
		byte[] headerBytes = new byte[7];
		data.readFully(headerBytes);
		BitReader bits = new BitReader(headerBytes);
		// Header fields are read in order from bit 0. These first 15 bits must match the fixed
		// pattern, or all 7 bytes are logged in hex.
		if (0x7ff8 != bits.readInt(15)) {
			StringBuilder sb = new StringBuilder("Error: invalid ADTS header 0x");
			Formatter f = new Formatter(sb);
			for (int i = 0; i < 7; i++) {
				f.format("%02x", headerBytes[i]);
			}
			sb.append(item.getFileInfo());
			log.warning(sb.toString());
			return false;
		}
		// The protection flag and the 2 bits after it are read past unused, which leaves the
		// position at bit 18 for the rate index.
		bits.readInt(1);
		bits.skip(2);
		int sampFreqIndex = bits.readInt(4);
		if (sampFreqIndex >= MPEG4_SAMPLING_RATES.length) {
			log.warning("Error: ADTS header has invalid sampling rate index " + sampFreqIndex + item.getFileInfo());
			return false;
		}
		int sampleRate = MPEG4_SAMPLING_RATES[sampFreqIndex];
		log.trace("sample rate is " + sampleRate);
		item.setSampleRate(sampleRate);
		item.setTimescale(sampleRate);
		bits.skip(1);
		int channelIndex = bits.readInt(3);
		if (channelIndex == 0) {
			log.warning("Unsupported: ADTS header doesn't specify channel configuration in file " + item.getFileData());
			return false;
		}
		channels = MPEG4_CHANNELS[channelIndex];
		log.trace("number of channels is " + channels);
		item.setChannels(channels);
		bits.skip(4);
		// The frame length covers the whole frame including this 7-byte header, which is why the
		// loops skip frameLength - 7 to reach the next header.
		int frameLength = bits.readInt(13);
		bits.skip(11);
		int blocksMinusOne = bits.readInt(2);
		int blocks, rawBlocks=0, wantedBlocks;
		long measureStart, measureEnd=0;
		item.setAudioMimeType(MIMEType.AAC);
		long offset=0, fileLength = item.getFileLength();
		// scan for ADTS_BEGIN_BLOCKS
		for (blocks=0; blocks<ADTS_BEGIN_BLOCKS && offset+frameLength<=fileLength; blocks++) {
			rawBlocks += blocksMinusOne + 1;
			data.skipBytes(frameLength - 7);
			offset += frameLength;
			if (offset + 7 > fileLength) {
				// the frame just walked ends the file and counts too
				blocks++;
				break;
			}
			data.readFully(headerBytes);
			bits = new BitReader(headerBytes);
			// The frame length sits at bit 30 and the block count at bit 54, the same positions
			// reached while parsing the first header.
			bits.skip(30);
			frameLength = bits.readInt(13);
			bits.skip(11);
			blocksMinusOne = bits.readInt(2);
		}
		measureStart = offset;
		log.trace("wanted 500: blocks1="+blocks+", offset1="+measureStart);
		boolean doMeasure = false;
		if (blocks >= ADTS_BEGIN_BLOCKS) {
			// continue scanning to get a measurement
			for (wantedBlocks=blocks + ADTS_MEASURE_BLOCKS; blocks<wantedBlocks && offset+frameLength<=fileLength; blocks++) {
				rawBlocks += blocksMinusOne + 1;
				data.skipBytes(frameLength - 7);
				offset += frameLength;
				if (offset + 7 > fileLength) {
					blocks++;
					break;
				}
				data.readFully(headerBytes);
				bits = new BitReader(headerBytes);
				bits.skip(30);
				frameLength = bits.readInt(13);
				bits.skip(11);
				blocksMinusOne = bits.readInt(2);
			}
			measureEnd = offset;
			log.trace("wanted "+wantedBlocks+": blocks="+blocks+", offset="+measureEnd);
			// Running out of file inside the 300-frame window leaves doMeasure false, so the exact
			// count from the else branch is used.
			if (blocks >= wantedBlocks) {
				doMeasure = true;
			}
		}
		int duration;
		int bitRate;
		if (doMeasure) {
			long measuredBytes;
			int measuredBlocks;
			measuredBlocks = blocks - ADTS_BEGIN_BLOCKS;
			log.trace("measuredBlocks = " + measuredBlocks);
			measuredBytes = measureEnd - measureStart;
			log.trace("measuredBytes = " + measuredBytes);
			// Example: 300 frames spanning 112,500 bytes in a 3,750,000-byte file estimate 10,000
			// frames. At 44100 Hz the bit rate is 112,500*8*44100/(300*1024) = 129,199, computed
			// in long before the cast.
			duration = (int) (fileLength * measuredBlocks / measuredBytes);
			log.trace("estimated blocks = " + duration);
			bitRate = (int) (measuredBytes * 8 * sampleRate / (measuredBlocks * SAMPLES_PER_FRAME));
		}
		else {
			duration = blocks;
			log.trace("exact blocks = " + duration);
			bitRate = (int) (offset * 8 * sampleRate / (blocks * SAMPLES_PER_FRAME));
		}
		// Frames become samples in the sample-rate timescale, so 10,000 frames give 10,240,000.
		duration *= SAMPLES_PER_FRAME;
		log.trace("duration is " + duration);
		item.setDuration(duration);
		log.trace("bit rate is " + bitRate);
		item.setBitRate(bitRate);
		item.setSamplesPerFrame(SAMPLES_PER_FRAME);
		return true;
	}

}

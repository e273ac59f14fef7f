/*
 * Defines the record that format readers fill in. Readers read getFileLength to bound their scans,
 * and they write sample rate, channels, duration and similar results through the setters.
 */
package com.lansalor.reader;

import org.midaza.MIMEType;

/**
 * Stores audio file metadata.
 */
public interface AudioItemData {

	long getFileLength();

	void setSampleRate(int sampleRate);

	void setChannels(int channels);

	void setBitsPerSample(int bitsPerSample);

	void setBitRate(int bitRate);

	void setSamplesPerFrame(int samplesPerFrame);

	/**
	 * Duration is counted in timescale units. The readers shown set the timescale to the sample
	 * rate and the duration to a sample count.
	 */
	void setDuration(long duration);

	void setTimescale(int timescale);

	MIMEType getAudioMimeType();

	void setAudioMimeType(MIMEType audioMimeType);

	int getPictureType();

	void setPictureType(int pictureType);

	void setPictureMimeType(String pictureMimeType);

	int getPictureLength();

	void setPictureLength(int pictureLength);

	void setPictureOffset(long pictureOffset);

	void setPictureWidth(int val);

	void setPictureHeight(int val);

	int getBlockSize();

	void setBlockSize(int blockSize);

	int getSampleSize();

	void setSampleSize(int sampleSize);

	long getAudioOffset();

	void setAudioOffset(long audioOffset);

	long getAudioLength();

	void setAudioLength(long audioLength);

	boolean isCompressed();

	void setCompressed(boolean compressed);

	byte[] getMetadata();

	void setMetadata(byte[] metadata);

	int getAudioObjectType();

	void setAudioObjectType(int audioObjectType);

	int getSamplingFrequencyIndex();

	void setSamplingFrequencyIndex(int samplingFrequencyIndex);

	int getChannelConfiguration();

	void setChannelConfiguration(int channelConfiguration);

	void addFileTag(String tag, FileReader reader);

	String getFileData();

	/**
	 * Readers append this directly to their message text, while getFileData follows their own
	 * wording, such as "in AIFF file".
	 */
	String getFileInfo();

}

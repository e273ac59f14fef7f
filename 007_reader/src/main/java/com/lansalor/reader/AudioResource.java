/*
 * Keeps one audio file's metadata as plain fields behind the AudioItemData setters, keyed by a
 * relative path fixed at construction. Callers set the file length before a reader runs, since
 * readers bound their scans with it. Results are then read through getters, several of which the
 * interface lacks. Both message helpers embed the path and the length.
 */
package com.lansalor.reader;

import org.midaza.MIMEType;

public class AudioResource implements AudioItemData {

	private String relativePath;
	/**
	 * Stays 0 unless setFileLength is called before reading; readers compare their offsets against
	 * this value.
	 */
	private long fileLength;
	private int sampleRate;
	private int channels;
	private int bitsPerSample;
	private int bitRate;
	private int samplesPerFrame;
	/**
	 * A sample count in timescale units; for example, timescale 44100 with duration 441,000 means
	 * 10 seconds.
	 */
	private long duration;
	private int timescale;
	private MIMEType audioMimeType;
	private int pictureType;
	/**
	 * Holds NO_MIME_TYPE until setPictureMimeType is called. The static constant is initialised
	 * before any instance, so the forward reference is valid.
	 */
	private String pictureMimeType = NO_MIME_TYPE;
	private int pictureLength;
	private long pictureOffset;
	private int blockSize;
	private int sampleSize;
	private long audioOffset;
	private long audioLength;
	private boolean compressed;
	/**
	 * The array reference is stored as given and returned as is, so the caller and this object
	 * share the same array.
	 */
	private byte[] metadata;
	private int audioObjectType;
	private int samplingFrequencyIndex;
	private int channelConfiguration;

	private static final String NO_MIME_TYPE = "";

	/**
	 * The path is the only value set at construction, and it has no setter.
	 */
	public AudioResource(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public int getBitRate() {
		return bitRate;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame) {
		this.samplesPerFrame = samplesPerFrame;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getTimescale() {
		return timescale;
	}

	public void setTimescale(int timescale) {
		this.timescale = timescale;
	}

	public MIMEType getAudioMimeType() {
		return audioMimeType;
	}

	public void setAudioMimeType(MIMEType audioMimeType) {
		this.audioMimeType = audioMimeType;
	}

	public int getPictureType() {
		return pictureType;
	}

	public void setPictureType(int pictureType) {
		this.pictureType = pictureType;
	}

	public void setPictureMimeType(String pictureMimeType) {
		this.pictureMimeType = pictureMimeType;
	}

	public int getPictureLength() {
		return pictureLength;
	}

	public void setPictureLength(int pictureLength) {
		this.pictureLength = pictureLength;
	}

	public void setPictureOffset(long pictureOffset) {
		this.pictureOffset = pictureOffset;
	}

	/**
	 * No field backs this value, so it cannot be read back.
	 */
	public void setPictureWidth(int val) {
		// not used
	}

	public void setPictureHeight(int val) {
		// not used
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}

	public long getAudioOffset() {
		return audioOffset;
	}

	public void setAudioOffset(long audioOffset) {
		this.audioOffset = audioOffset;
	}

	public long getAudioLength() {
		return audioLength;
	}

	public void setAudioLength(long audioLength) {
		this.audioLength = audioLength;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public byte[] getMetadata() {
		return metadata;
	}

	public void setMetadata(byte[] metadata) {
		this.metadata = metadata;
	}

	public int getAudioObjectType() {
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType) {
		this.audioObjectType = audioObjectType;
	}

	public int getSamplingFrequencyIndex() {
		return samplingFrequencyIndex;
	}

	public void setSamplingFrequencyIndex(int samplingFrequencyIndex) {
		this.samplingFrequencyIndex = samplingFrequencyIndex;
	}

	public int getChannelConfiguration() {
		return channelConfiguration;
	}

	public void setChannelConfiguration(int channelConfiguration) {
		this.channelConfiguration = channelConfiguration;
	}

	public void addFileTag(String tag, FileReader reader) {
		// not used
	}

	public String getFileData() {
		// For example, path music/a.aif with length 1000 gives "music/a.aif (length 1000)".
		return relativePath+" (length "+fileLength+")";
	}

	public String getFileInfo() {
		// Starts with a space so readers can append it straight after a message, for example
		// "...invalid sampling rate index 13 in file music/a.aif (length 1000)".
		return " in file "+relativePath+" (length "+fileLength+")";
	}

}

/*
 * Plain mutable holder for one resource's settings: a file path and MIME type, stream format
 * values (MIME type, sample bits, sample rate, channels, header bytes), and offset, length and
 * start-time numbers. Each getter and setter reads or writes its field directly, with no checks
 * and no link between fields, so callers must keep the values consistent themselves.
 */
package org.midaza.lib;

public class HTTPResource {

    /**
     * Fields that are never set keep Java defaults: null for the strings and the header, 0 for the
     * numbers.
     */
    private String filePath;
    private String fileMimeType;
    private String streamMimeType;
    private int streamSampleBits;
    private int streamSampleRate;
    /**
     * sampleRate and streamSampleRate are separate fields, and setting one never changes the
     * other.
     */
    private int sampleRate;
    private int channels;
    private byte[] streamHeader;
    private long startOffset;
    private long length;
    private long startTimeMillis;

    public String getFilePath() {
    	return filePath;
    }

    public void setFilePath(String filePath) {
    	this.filePath = filePath;
    }

    public String getFileMimeType() {
    	return fileMimeType;
    }

    public void setFileMimeType(String fileMimeType) {
    	this.fileMimeType = fileMimeType;
    }

    public String getStreamMimeType() {
    	return streamMimeType;
    }

    public void setStreamMimeType(String streamMimeType) {
    	this.streamMimeType = streamMimeType;
    }

    public int getStreamSampleBits() {
    	return streamSampleBits;
    }

    public void setStreamSampleBits(int streamSampleBits) {
    	this.streamSampleBits = streamSampleBits;
    }

    public int getStreamSampleRate() {
    	return streamSampleRate;
    }

    public void setStreamSampleRate(int streamSampleRate) {
    	this.streamSampleRate = streamSampleRate;
    }

    public int getSampleRate() {
    	return sampleRate;
    }

    public void setSampleRate(int samplerate) {
    	this.sampleRate = samplerate;
    }

    public int getChannels() {
    	return channels;
    }

    public void setChannels(int channels) {
    	this.channels = channels;
    }

    public byte[] getStreamHeader() {
    	return streamHeader;
    }

    /**
     * Stores the caller's array reference, not a copy, so later writes to that array also show
     * through getStreamHeader.
     */
    public void setStreamHeader(byte[] streamHeader) {
    	this.streamHeader = streamHeader;
    }

    public long getStartOffset() {
    	return startOffset;
    }

    /**
     * Any long is accepted, including negatives; nothing here checks startOffset against length or
     * a file size.
     */
    public void setStartOffset(long startOffset) {
    	this.startOffset = startOffset;
    }

    public long getLength() {
    	return length;
    }

    public void setLength(long length) {
    	this.length = length;
    }

    public long getStartTimeMillis() {
    	return startTimeMillis;
    }

    /**
     * Kept exactly as passed; nothing here reads the clock.
     */
    public void setStartTimeMillis(long startTimeMillis) {
    	this.startTimeMillis = startTimeMillis;
    }

}

package com.lansalor.reader;

/**
 * Specialized AudioResource implementation for MP4/M4A audio files.
 * <p>
 * This class extends the base AudioResource with fields specific to MP4 container
 * structure, particularly containing information needed for audio stream extraction
 * from the MP4 atom structure.
 * </p>
 * @see AudioResource
 * @see com.lansalor.reader.MP4FileReader
 */
public class MP4AudioResource extends AudioResource {

    // Sample metadata arrays
    private int[] sampleCountArray;     // Number of samples per time-to-sample entry
    private int[] sampleDeltaArray;     // Time delta between samples
    
    // Sample size information
    private int defaultSampleSize;      // Default sample size
    private int sampleSizeLength;       // Size of sample size entries
    private int numSampleSizes;         // Number of sample size entries
    /**
     * A long, so a table starting beyond 2 GB into the file can still be addressed.
     */
    private long sampleSizesStart;      // File offset to start of sample size table
    
    // Chunk information
    private int[] firstChunkArray;      // First chunk with this configuration
    private int[] samplesPerChunkArray; // Number of samples per chunk
    private int[] sampleDescriptionIndexArray; // Sample description index
    
    // Chunk offset table information
    private int chunkOffsetLength;      // Size of chunk offset entries
    private int numChunkOffsets;        // Number of chunk offset entries
    /**
     * A long for the same reason as sampleSizesStart.
     */
    private long chunkOffsetsStart;     // File offset to start of chunk offset table

    /**
     * Constructs a new MP4AudioResource with the specified relative path.
     *
     * @param relativePath the relative path of the audio file
     */
    public MP4AudioResource(String relativePath) {
        // Only the relative path is set here. The counts and offsets stay zero and the arrays stay
        // null until their setters are called.
        super(relativePath);
    }

    // Accessor methods
    
    public int[] getSampleCountArray() {
        // Returns the stored array itself, not a copy, so a caller that changes it also changes
        // this resource's table; the other array getters behave the same way.
        return sampleCountArray;
    }

    public void setSampleCountArray(int[] arr) {
        // Keeps the caller's array rather than a copy, and null clears the table; the other array
        // setters behave the same way.
        sampleCountArray = arr;
    }

    public int[] getSampleDeltaArray() {
        return sampleDeltaArray;
    }

    public void setSampleDeltaArray(int[] arr) {
        sampleDeltaArray = arr;
    }

    public int getDefaultSampleSize() {
        return defaultSampleSize;
    }

    public void setDefaultSampleSize(int val) {
        defaultSampleSize = val;
    }

    public int getSampleSizeLength() {
        return sampleSizeLength;
    }

    public void setSampleSizeLength(int len) {
        sampleSizeLength = len;
    }

    public int getNumSampleSizes() {
        return numSampleSizes;
    }

    public void setNumSampleSizes(int num) {
        numSampleSizes = num;
    }

    public long getSampleSizesStart() {
        return sampleSizesStart;
    }

    public void setSampleSizesStart(long offset) {
        sampleSizesStart = offset;
    }

    public int[] getFirstChunkArray() {
        return firstChunkArray;
    }

    public void setFirstChunkArray(int[] arr) {
        firstChunkArray = arr;
    }

    public int[] getSamplesPerChunkArray() {
        return samplesPerChunkArray;
    }

    public void setSamplesPerChunkArray(int[] arr) {
        samplesPerChunkArray = arr;
    }

    public int[] getSampleDescriptionIndexArray() {
        return sampleDescriptionIndexArray;
    }

    public void setSampleDescriptionIndexArray(int[] arr) {
        sampleDescriptionIndexArray = arr;
    }

    public int getChunkOffsetLength() {
        return chunkOffsetLength;
    }

    public void setChunkOffsetLength(int len) {
        chunkOffsetLength = len;
    }

    public int getNumChunkOffsets() {
        return numChunkOffsets;
    }

    public void setNumChunkOffsets(int num) {
        numChunkOffsets = num;
    }

    public long getChunkOffsetsStart() {
        return chunkOffsetsStart;
    }

    public void setChunkOffsetsStart(long offset) {
        chunkOffsetsStart = offset;
    }
}

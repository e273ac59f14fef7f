package org.midaza.lib;

/**
 * Reads bit fields from a byte array, most significant bit first, as in the FLAC STREAMINFO block
 * and the ADTS frame header.
 */
public class BitReader {

    private byte[] buf;
    /**
     * Position of the next bit to read, counted from the top bit of buf[0].
     */
    private int bitPos;

    public BitReader(byte[] buf) {
        this.buf = buf;
    }

    /**
     * Reads an unsigned field of up to 32 bits; a 32-bit field may come back negative.
     */
    public int readInt(int bits) {
        return (int) readLong(bits);
    }

    /**
     * Reads an unsigned field of up to 64 bits. Reading past the end of the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public long readLong(int bits) {
        long val = 0;
        for (int i = 0; i < bits; i++, bitPos++) {
            val = (val << 1) | ((buf[bitPos >>> 3] >>> (7 - (bitPos & 7))) & 1);
        }
        return val;
    }

    public void skip(int bits) {
        bitPos += bits;
    }
}

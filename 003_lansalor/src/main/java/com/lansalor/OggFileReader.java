/*
 * Parses an Ogg Vorbis stream from data and fills the AudioItemData with channels, sample rate,
 * duration, bit rate and comment tags, logging a warning and returning false on any structural
 * mismatch. readFile checks the identification, comment and setup header packets in order, using
 * readBytes, nextPacket and skipCurrentPacket to cross segment and page boundaries. It then
 * alternates skipCurrentPage and loadNextPage until the end-of-stream page. Every helper shares
 * the page state (segTable, segNum, segLength, endSegment) and the running offset, which must grow
 * by exactly the bytes taken from data for the endSegment comparisons to hold.
 */
package com.lansalor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.midaza.Log;
import org.midaza.MIMEType;

public class OggFileReader extends FileReader {

    /**
     * Compared with the first four bytes of each page as read by DataInputStream.readInt, which is
     * big-endian.
     */
    private static final int OGG_MARKER = toInt('O', 'g', 'g', 'S');

    /**
     * Bytes this reader has consumed from data, starting at zero; segment ends in endSegment use
     * the same count, so each read must add its size here.
     */
    private long offset;

    /**
     * Flags of the latest page header: 0x01 marks a continued packet, 0x02 the start page and 0x04
     * the last page.
     */
    private int headerType;
    private long granulePos;
    /**
     * The duration is the last page's granule position minus this first-page value.
     */
    private long startGranulePos;
    /**
     * Serial number that every later page must repeat.
     */
    private int thisBitStream;
    /**
     * Each new page must carry exactly this number plus one.
     */
    private int lastPageNum;

    private int segments;
    /**
     * Lacing values of the current page; 255 means the packet continues into the next segment, and
     * any smaller value ends it.
     */
    private int[] segTable;

    /**
     * segNum indexes segTable (-1 after a page with no segments), segLength is that segment's
     * lacing value and endSegment is the offset where it ends, so offset below endSegment means
     * unread bytes remain.
     */
    private int segNum;
    private int segLength;
    private long endSegment;

    private int bitRateMax;
    private int bitRate;
    private int bitRateMin;

    /**
     * Offset of the first byte returned by the latest readBytes call; it is used only in warnings
     * and is reset to 0 on each call.
     */
    private long startOffset;

    /**
     * Sized for the 30-byte identification header; ensureCapacity enlarges it for longer vendor
     * strings or comments.
     */
    private byte[] bytes = new byte[30];

    /**
     * Offset just past the setup header, where the bit-rate estimate starts counting audio bytes.
     */
    private long audioOffset;

    public OggFileReader(DataInputStream dis, CustomInputStream cis, AudioItemData item, Log log) {
        super(dis, cis, item, log);
    }

    /**
     * Returns false after logging when the stream does not match the expected layout, and true
     * once item is filled.
     */
    @Override
    protected boolean readFile() throws IOException {
        // read Ogg marker of the first page
        int header = data.readInt();
        if (OGG_MARKER != header) {
            log.warning("Error: incorrect Ogg marker 0x" + String.format("%08x", header) + " at offset " + offset + item.getFileInfo());
            return false;
        }
        // The reads do not update offset themselves, so each one is followed by a manual
        // increment.
        offset += 4;

        checkOffset(offset, stream);

        // read Ogg version
        int version = data.readByte() & 0xFF;
        if (version != 0) {
            log.warning("Error: incorrect Ogg version " + version + " at offset " + offset + item.getFileInfo());
            return false;
        }
        offset += 1;

        // read Ogg header type flags
        headerType = data.readByte() & 0xFF;
        // The first page must carry the start flag and no other flag.
        if (headerType != 0x02) {
            log.warning("Error: expecting Ogg start page at offset " + offset + item.getFileInfo());
            return false;
        }
        offset += 1;

        // read  Ogg granule position
        granulePos = readInt64();
        startGranulePos = granulePos;

        // read Ogg bitstream serial number
        thisBitStream = readInt32();

        // read page sequence number
        lastPageNum = readInt32();

        // skip 4 bytes of page checksum
        data.skipBytes(4);
        // 8 granule bytes, 4 serial, 4 sequence and 4 checksum bytes.
        offset += 20;

        // get the number of segments
        segments = data.readByte() & 0xFF;
        // The identification header must sit alone on the first page in a single 30-byte segment;
        // because 30 is below 255, the packet ends with that segment.
        if (segments != 1) {
            log.warning("Error: incorrect segment count " + segments + " at offset " + offset + item.getFileInfo());
            return false;
        }
        offset += 1;

        // get the segment table
        segTable = new int[segments];
        for (int i = 0; i < segments; i++) {
            segTable[i] = data.readByte() & 0xFF;
        }

        // checks for valid segment length
        segLength = segTable[0];
        if (segLength != 30) {
            log.warning("Error: incorrect segment length " + segLength + " at offset " + offset + item.getFileInfo());
            return false;
        }
        segNum = 0;
        offset += segments;
        endSegment = offset + segLength;

        // Fills bytes[0..29] and leaves offset equal to endSegment, which nextPacket requires.
        if (!readBytes(30)) {
            return false;
        }

        // get the packet type
        int packetType = getInt8(bytes, 0);
        if (packetType != 0x01) {
            log.warning("Error: incorrect packet type " + packetType + " at offset " + startOffset + item.getFileInfo());
            return false;
        }

        // check the Vorbis header and version
        if (!checkVorbis(bytes, 1)) {
            log.warning("Error: incorrect Vorbis header at offset " + (startOffset + 1) + item.getFileInfo());
            return false;
        }

        // Layout: type at 0, marker at 1 to 6, version at 7, channels at 11, rate at 12, the three
        // bit rates at 16, 20 and 24, block sizes at 28 and framing at 29, all little-endian.
        int vorbisVersion = getInt32(bytes, 7);
        if (vorbisVersion != 0) {
            log.warning("Error: incorrect Vorbis version " + vorbisVersion + " at offset " + (startOffset + 7) + item.getFileInfo());
            return false;
        }

        // get number of channels
        int channels = getInt8(bytes, 11);
        if (channels <= 0) {
            log.warning("Error: invalid channels value " + channels + item.getFileInfo());
            return false;
        }
        item.setAudioMimeType(MIMEType.OGG);
        log.trace("number of channels is " + channels);
        item.setChannels(channels);

        // get the sample rate
        int sampleRate = getInt32(bytes, 12);
        if (sampleRate <= 0) {
            log.warning("Error: invalid sample rate " + sampleRate + item.getFileInfo());
            return false;
        }
        log.trace("sample rate is " + sampleRate);
        item.setSampleRate(sampleRate);
        item.setTimescale(sampleRate);
        item.setBitsPerSample(0);

        // get the maximum bitrate
        getInt32(bytes, 16);

        // get the nominal bitrate
        int bitRateNominal = getInt32(bytes, 20);

        // get the minimal bitrate
        getInt32(bytes, 24);

        // get the block sizes
        int blockSizes = getInt8(bytes, 28);
        // Each nibble is a power-of-two exponent, and 6 to 13 allows 64 to 8192 samples; for
        // example, 0xB8 gives size0 8 (256) and size1 11 (2048), which passes because size0 is not
        // above size1.
        int blockOfSize0 = blockSizes & 0x0F;
        int blockOfSize1 = (blockSizes & 0xF0) >> 4;

        // check the block sizes
        if (blockOfSize0 < 6 || blockOfSize0 > 13 || blockOfSize1 < 6 || blockOfSize1 > 13 || blockOfSize0 > blockOfSize1) {
            log.warning("Error: incorrect block size 0x" + String.format("%02x", blockSizes) + item.getFileInfo());
            return false;
        }

        // checks the framing bit
        if (bytes[29] != 1) {
            log.warning("Error: framing bit error at offset " + (startOffset + 29) + item.getFileInfo());
            return false;
        }

        checkOffset(offset, stream);

        // next packet
        if (!nextPacket()) {
            return false;
        }

        checkOffset(offset, stream);

        // comment packet
        if (!readBytes(1)) {
            return false;
        }
        packetType = getInt8(bytes, 0);
        if (packetType != 0x03) {
            log.warning("Error: incorrect packet type " + packetType + " at offset " + startOffset + item.getFileInfo());
            return false;
        }
        // check Vorbis tag
        if (!readBytes(6)) {
            return false;
        }
        if (!checkVorbis(bytes, 0)) {
            log.warning("Error: incorrect Vorbis marker at offset " + startOffset + item.getFileInfo());
            return false;
        }
        // get vendor length
        if (!readBytes(4)) {
            return false;
        }
        int len = getInt32(bytes, 0);
        // The vendor string is read and dropped; a negative length makes readBytes fail.
        if (!readBytes(len)) {
            return false;
        }

        // get user comments
        if (!readBytes(4)) {
            return false;
        }
        int numberOfComments = getInt32(bytes, 0);
        checkOffset(offset, stream);

        // read each comment
        for (int i = 0; i < numberOfComments; i++) {
            if (!readBytes(4)) {
                return false;
            }
            len = getInt32(bytes, 0);

            if (!readBytes(len)) {
                return false;
            }

            String id;
            // Decoded as UTF-8, with the name before the first '=' uppercased and the value kept,
            // so "artist=Foo" becomes "ARTIST=Foo".
            String comment = new String(bytes, 0, len, Server.UTF8_CHARSET);
            int index = comment.indexOf('=');
            if (index != -1) {
                id = comment.substring(0, index).toUpperCase();
                comment = id + comment.substring(index);
            } else {
                log.warning("Error: incorrect tag format at offset " + startOffset + item.getFileInfo());
                return false;
            }
            if (log.isTrace()) {
                log.trace("adding file tag " + (comment.length() > 60 ? comment.substring(0, 60) : comment));
            }
            item.addFileTag(comment, this);

            checkOffset(offset, stream);
        }

        // check framing bit
        if (!readBytes(1)) {
            return false;
        }
        if (bytes[0] != 1) {
            log.warning("Error: framing bit error at offset " + startOffset + item.getFileInfo());
            return false;
        }
        checkOffset(offset, stream);

        // skip rest of packet
        if (!skipCurrentPacket()) {
            return false;
        }

        // next packet
        if (!nextPacket()) {
            return false;
        }

        checkOffset(offset, stream);

        // check setup tag
        if (!readBytes(1)) {
            return false;
        }
        packetType = getInt8(bytes, 0);
        // Only the setup packet's type and marker are checked, and its body is skipped.
        if (packetType != 0x05) {
            log.warning("Error: incorrect packet type " + packetType + " at offset " + startOffset + item.getFileInfo());
            return false;
        }
        // check Vorbis tag
        if (!readBytes(6)) {
            return false;
        }
        if (!checkVorbis(bytes, 0)) {
            log.warning("Error: incorrect Vorbis marker at offset " + startOffset + item.getFileInfo());
            return false;
        }

        // skip rest of packet
        if (!skipCurrentPacket()) {
            return false;
        }

        checkOffset(offset, stream);

        // load other pages to the last one to get the maximum duration
        audioOffset = offset;
        // Each pass skips the rest of a page and loads the next header, so granulePos ends as the
        // last page's value; if the current page already has 0x04, the loop does not run.
        while ((headerType & 0x04) == 0) {
            skipCurrentPage();

            checkOffset(offset, stream);

            if (!loadNextPage()) {
                return false;
            }

            checkOffset(offset, stream);
        }

        // compute the duration
        long duration = granulePos - startGranulePos;
        log.trace("duration is " + duration);
        item.setDuration(duration);

        // Skips the last page's body so that length covers all audio bytes up to the end.
        skipCurrentPage();
        long length = offset - audioOffset;
        log.trace("audio length is " + length);

        // Rounded-up bits times rate over samples: 1,000,000 bytes at 44100 Hz over 4,410,000
        // samples gives 8,000,000*44100/4,410,000 = 80,000 bit/s; a zero duration uses the nominal
        // rate.
        int bitRate = duration != 0 ? (int) ((length * 8 * sampleRate + duration - 1) / duration) : bitRateNominal;
        log.trace("bit rate is " + bitRateNominal + "/" + bitRate);
        // A measured rate within 500 of nominal, such as 80,300 against 80,000, reports the
        // nominal value.
        if (bitRate > bitRateNominal - 500 && bitRate < bitRateNominal + 500) {
            item.setBitRate(bitRateNominal);
        } else {
            item.setBitRate(bitRate);
        }

        return true;
    }

    /**
     * Skips the rest of the current segment and every later segment on the page, leaving segNum at
     * or past segments and offset at the next page header; it ignores packet boundaries.
     */
    private void skipCurrentPage() throws IOException {
        while (true) {
            if (endSegment > offset) {
                data.skipBytes((int) (endSegment - offset));
                offset = endSegment;
            }

            segNum++;
            if (segNum >= segments) {
                break;
            }

            segLength = segTable[segNum];
            endSegment += segLength;
        }
    }

    private boolean loadNextPage() throws IOException {
        // read Ogg marker
        int header = data.readInt();
        if (OGG_MARKER != header) {
            log.warning("Error: incorrect Ogg marker 0x" + String.format("%08x", header) + " at offset " + offset + item.getFileInfo());
            return false;
        }
        offset += 4;

        // read Ogg version
        int version = data.readByte() & 0xFF;
        if (version != 0) {
            log.warning("Error: incorrect Ogg version " + version + " at offset " + offset + item.getFileInfo());
            return false;
        }
        offset += 1;

        // read header type
        headerType = data.readByte() & 0xFF;
        // Only the continuation (0x01) and end-of-stream (0x04) bits may be set; masking with 0xFA
        // leaves any other bit.
        if ((headerType & 0xFA) != 0) {
            log.warning("Error: incorrect Ogg header type " + headerType + " at offset " + offset + item.getFileInfo());
            return false;
        }
        // checks for continuation page
        if (segLength == 0xFF) {
            if ((headerType & 0x01) == 0) {
                log.warning("Error: expecting Ogg continuation page at offset " + offset + item.getFileInfo());
                return false;
            }
        } else {
            if ((headerType & 0x01) != 0) {
                log.warning("Error: unexpected Ogg continuation page at offset " + offset + item.getFileInfo());
                return false;
            }
        }
        offset += 1;

        // read granule position
        granulePos = readInt64();
        offset += 8;

        // read Ogg bitstream serial number
        int bitStream = readInt32();
        if (bitStream != thisBitStream) {
            log.warning("Error: incorrect bit stream 0x" + String.format("%08x", bitStream) + " at offset " + offset + item.getFileInfo());
            return false;
        }
        offset += 4;

        // read page number
        int pageNum = readInt32();
        if (pageNum != lastPageNum + 1) {
            log.warning("Error: incorrect page number " + pageNum + " at offset " + offset + item.getFileInfo());
            return false;
        }
        offset += 4;
        lastPageNum = pageNum;

        // skip 4 bytes of page checksum
        data.skipBytes(4);
        offset += 4;

        // get the number of segments
        segments = data.readByte() & 0xFF;
        offset += 1;

        // read segment table
        segTable = new int[segments];
        for (int i = 0; i < segments; i++) {
            segTable[i] = data.readByte() & 0xFF;
        }
        // set up the first segment, if any
        if (segments > 0) {
            segLength = segTable[0];
            segNum = 0;
        } else {
            segLength = 0;
            segNum = -1;
        }
        offset += segments;
        endSegment = offset + segLength;

        return true;
    }

    /**
     * Discards bytes until the end of a segment shorter than 255, loading pages as needed, and
     * leaves offset equal to endSegment on the packet's last segment.
     */
    private boolean skipCurrentPacket() throws IOException {
        while (true) {
            if (endSegment > offset) {
                data.skipBytes((int) (endSegment - offset));
                offset = endSegment;
            }

            if (segLength < 0xFF) {
                return true;
            }

            segNum++;
            if (segNum < segments) {
                // still segments to read in current page
                segLength = segTable[segNum];
                endSegment += segLength;
            } else if (!loadNextPage()) {
                return false;
            }
        }
    }

    /**
     * Requires that the current segment be fully consumed.
     */
    private boolean nextPacket() throws IOException {
        if (offset < endSegment) {
            log.warning("Error: unread data in current packet at offset " + offset + item.getFileInfo());
            return false;
        }

        // A packet whose length is a multiple of 255 ends with a zero lacing value (for example
        // 255 then 0), which is consumed here; a nonzero value means the packet has more data.
        if (segLength == 0xFF) {
            segNum++;
            if (segNum < segments) {
                // still segments to read in current page
                segLength = segTable[segNum];
                endSegment += segLength;
            } else if (!loadNextPage()) {
                return false;
            }

            if (segLength > 0) {
                log.warning("Error: unread data in current packet at offset " + offset + item.getFileInfo());
                return false;
            }
        }

        // Moves to the segment that starts the next packet; loadNextPage sets segNum to 0 itself.
        segNum++;
        if (segNum < segments) {
            segLength = segTable[segNum];
            endSegment += segLength;
        } else if (!loadNextPage()) {
            return false;
        }

        return true;
    }

    /**
     * Copies len bytes of the current packet into bytes from index 0, across segments and pages;
     * the local offset indexes bytes and this.offset is the stream position. With 10 bytes left in
     * a 255 segment and len 30, it copies 10 bytes, advances, then copies 20.
     */
    private boolean readBytes(int len) throws IOException {
        if (len < 0) {
            log.warning("Error: invalid data length " + len + " at offset " + this.offset + item.getFileInfo());
            return false;
        }
        int offset = 0;
        startOffset = 0;
        while (true) {
            int segLen = (int) (endSegment - this.offset);
            if (segLen >= len) {
                ensureCapacity(offset + len);
                data.readFully(bytes, offset, len);
                // remember first packet offset
                if (startOffset == 0) {
                    startOffset = this.offset;
                }
                this.offset += len;
                break;
            }
            if (segLen > 0) {
                ensureCapacity(offset + segLen);
                data.readFully(bytes, offset, segLen);
                // remember first packet offset
                if (startOffset == 0) {
                    startOffset = this.offset;
                }
                offset += segLen;
                len -= segLen;
                this.offset = endSegment;
            }

            // A segment shorter than 255 ends the packet, so reaching it before len is filled
            // fails.
            if (segLength < 0xFF) {
                // end of Ogg packet
                log.warning("Error: premature end of Ogg packet at offset " + this.offset + item.getFileInfo());
                return false;
            }

            segNum++;
            if (segNum < segments) {
                // still segments to read in current page
                segLength = segTable[segNum];
                endSegment += segLength;
            } else if (!loadNextPage()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Grows to at least size, doubling otherwise; copyOf keeps the bytes already filled, which
     * readBytes relies on when it reads in pieces.
     */
    private void ensureCapacity(int size) {
        if (bytes.length < size) {
            bytes = Arrays.copyOf(bytes, Math.max(size, bytes.length * 2));
        }
    }

    /**
     * Little-endian; Java's left-to-right evaluation makes the first byte read the lowest. The top
     * byte needs no mask because its sign bits shift out. Callers advance offset themselves.
     */
    private long readInt64() throws IOException {
        return (long) (data.readByte() & 0xFF) | ((long) (data.readByte() & 0xFF) << 8) | ((long) (data.readByte() & 0xFF) << 16) | ((long) (data.readByte() & 0xFF) << 24)
                | ((long) (data.readByte() & 0xFF) << 32) | ((long) (data.readByte() & 0xFF) << 40) | ((long) (data.readByte() & 0xFF) << 48) | ((long) data.readByte() << 56);
    }

    private int readInt32() throws IOException {
        return (data.readByte() & 0xFF) | ((data.readByte() & 0xFF) << 8) | ((data.readByte() & 0xFF) << 16) | (data.readByte() << 24);
    }

    /**
     * Little-endian from the array; for example, 44 AC 00 00 gives 44100.
     */
    private int getInt32(byte[] array, int offset) {
        return (array[offset] & 0xFF) | ((array[offset + 1] & 0xFF) << 8) | ((array[offset + 2] & 0xFF) << 16) | (array[offset + 3] << 24);
    }

    private int getInt8(byte[] array, int offset) {
        return array[offset] & 0xFF;
    }

    /**
     * True when the six bytes at offset spell "vorbis" in ASCII.
     */
    private boolean checkVorbis(byte[] array, int offset) {
        return array[offset] == 'v' && array[offset + 1] == 'o' && array[offset + 2] == 'r' && array[offset + 3] == 'b' && array[offset + 4] == 'i'
                && array[offset + 5] == 's';
    }

}

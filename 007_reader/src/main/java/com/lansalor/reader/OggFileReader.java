/*
 * Reads an Ogg Vorbis stream page by page and fills the audio item with channels, sample rate,
 * tags, duration and bit rate. readFile checks the first page and the identification, comment and
 * setup packets in that order, then walks the later pages to the end-of-stream page. readBytes,
 * readNextPacket, skipCurrentPacket, skipCurrentPage and loadNextPage share one cursor: offset,
 * the current page's segment table, segNum, segLength and endSegment. Each helper leaves that
 * cursor at a segment boundary or inside a segment, which is what the next helper expects. A
 * segment of 255 bytes means its packet goes on into the next segment, possibly on the next page.
 */
package com.lansalor.reader;

import java.io.DataInputStream;
import java.io.IOException;

import org.midaza.Log;
import org.midaza.MIMEType;

public class OggFileReader extends FileReader {

    /* Marker for the beginning of an Ogg frame. */
    private final static int OGG_MARKER = toInt('O', 'g', 'g', 'S');

    /* Ogg header types. */
    private final static int OHT_CONTINUED      = 0x1;
    private final static int OHT_START          = 0x2;
    private final static int OHT_END            = 0x4;

    /* Size of most common value for number of samples per frame. */
    private final static int SAMPLES_PER_FRAME  = 8192;

    /**
     * Bytes consumed from the stream so far, counted by hand after every read or skip; it is
     * compared with endSegment and fileLength.
     */
    private long offset;
    private int headerType;
    private long granulePos;
    /**
     * Granule position of the first page, subtracted from the last page's position to get the
     * duration in samples.
     */
    private long startGranulePos;
    private int thisBitStream;
    /**
     * Page number of the current page; loadNextPage rejects any page whose number is not larger.
     */
    private int lastPageNum;
    private int segments;
    /**
     * Lacing values of the current page, one per segment, each 0 to 255.
     */
    private int segTable[];
    /**
     * Index of the current segment in segTable; -1 after a page with no segments, so the next
     * increment gives 0, which is not below 0 segments, and the next page is loaded.
     */
    private int segNum;
    private int segLength;
    /**
     * Stream offset where the current segment ends; reads stop here before advancing to the next
     * segment.
     */
    private long endSegment;
    private int bitRateMax, bitRate, bitRateMin;
    /**
     * Offset of the first byte returned by the latest readBytes call; used only in warning
     * messages.
     */
    private long startOffset;
    /**
     * Offset just after the setup packet, where audio data begins; the audio length is measured
     * from here.
     */
    private long audioOffset;
    private long fileLength;

    // default size of most packets
    private byte bytes[] = new byte[30];

    public OggFileReader(DataInputStream dataStream, CustomInputStream customStream, AudioItemData audioItemData, Log logger) {
        super(dataStream, customStream, audioItemData, logger);
        // A file length of 0 or less turns off the remaining-size check in readBytes.
        fileLength = audioItemData.getFileLength();
    }

    @Override
    protected boolean readFile() throws IOException {

        // The first page header: marker, version 0, type flags, granule position, serial number,
        // page number, checksum and segment count.
        int mark = data.readInt();
        if (OGG_MARKER != mark) {
            log.warning("Error: incorrect Ogg marker 0x" + String.format("%08x", mark) +
                " at offset " + offset + item.getFileInfo());
            return false;
        }
        offset += 4;
        checkOffset(offset, stream);

        int version = data.readByte() & 0xFF;
        if (version != 0) {
            log.warning("Error: incorrect Ogg version " + version +
                " at offset " + offset + item.getFileInfo());
            return false;
        }
        offset++;

        headerType = data.readByte() & 0xFF;
        // The first page must carry the beginning-of-stream flag alone, with no continuation or
        // end flag.
        if (headerType != OHT_START) {
            log.warning("Error: expecting Ogg start page at offset " + offset +
                item.getFileInfo());
            return false;
        }
        offset++;

        granulePos = readInt64();
        startGranulePos = granulePos;
        thisBitStream = readInt32();
        lastPageNum = readInt32();
        data.skipBytes(4); // ignore checksum
        // 20 bytes: 8 for the granule position, 4 for the serial number, 4 for the page number and
        // 4 for the skipped checksum.
        offset += 20;

        segments = data.readByte() & 0xFF;
        // The first page must hold exactly one segment of 30 bytes, the whole identification
        // packet.
        if (segments != 1) {
            log.warning("Error: incorrect segment count " + segments +
                " at offset " + offset + item.getFileInfo());
            return false;
        }
        offset++;

        segTable = new int[segments];
        for (int i = 0; i < segments; i++) {
            segTable[i] = data.readByte() & 0xFF;
        }
        segLength = segTable[0];
        if (segLength != 30) {
            log.warning("Error: incorrect segment length " + segLength +
                " at offset " + offset + item.getFileInfo());
            return false;
        }
        segNum = 0;

        offset += segments;
        // The segment's bytes begin right after the segment table, so its end is the current
        // offset plus its length.
        endSegment = offset + segLength;

        // start packet (30 bytes)
        if (!readBytes(30)) {
            return false;
        }

        // Identification packet layout: type 1 at byte 0, "vorbis" at 1 to 6, version at 7,
        // channels at 11, sample rate at 12, maximum, nominal and minimum bit rates at 16, 20 and
        // 24, block sizes at 28 and the framing bit at 29.
        int packetType = getInt8(bytes, 0);
        if (packetType != 1) {
            log.warning("Error: incorrect packet type " + packetType + " at offset " + startOffset +
                item.getFileInfo());
            return false;
        }

        if (!checkVorbis(bytes, 1)) {
            log.warning("Error: incorrect Vorbis header at offset " + (startOffset + 1) +
                item.getFileInfo());
            return false;
        }

        int vorbis_version = getInt32(bytes, 7);
        if (vorbis_version != 0) {
            log.warning("Error: incorrect Vorbis version " + vorbis_version +
                " at offset " + (startOffset + 7) + item.getFileInfo());
            return false;
        }

        int channels = getInt8(bytes, 11);
        if (channels <= 0) {
            log.warning("Error: invalid channels value " + channels + item.getFileInfo());
            return false;
        } else {
            item.setAudioMimeType(MIMEType.OGG);
            log.trace("number of channels is " + channels);
            item.setChannels(channels);
        }

        int sampleRate = getInt32(bytes, 12);
        if (sampleRate <= 0) {
            log.warning("Error: invalid sample rate " + sampleRate + item.getFileInfo());
            return false;
        } else {
            log.trace("sample rate is " + sampleRate);
            item.setSampleRate(sampleRate);

            // set the timescale to the sample rate
            item.setTimescale(sampleRate);
        }

        item.setBitsPerSample(0);

        int bitRateMax = getInt32(bytes, 16);
        int bitRate = getInt32(bytes, 20);
        int bitRateMin = getInt32(bytes, 24);

        // Two block-size exponents share one byte, low nibble first; for 0xB8, block_size0 is 8
        // and block_size1 is 11, which passes because both lie in 6 to 13 and the first is not
        // larger.
        int block_size = getInt8(bytes, 28);
        int block_size0 = block_size & 0xF;
        int block_size1 = (block_size & 0xF0) >> 4;
        if (block_size0 < 6 || block_size0 > 13 || block_size1 < 6 || block_size1 > 13 ||
            block_size0 > block_size1) {
            log.warning("Error: incorrect block size 0x" + String.format("%02x", block_size) +
                item.getFileInfo());
            return false;
        }

        if (bytes[29] != 1) {
            log.warning("Error: framing bit error at offset " + (startOffset + 29) +
                item.getFileInfo());
            return false;
        }

        // next packet
        checkOffset(offset, stream);
        // The identification packet has been read to its end, so this moves the cursor to the
        // first segment of the comment packet.
        if (!readNextPacket()) {
            return false;
        }

        // first byte (3)
        checkOffset(offset, stream);
        if (!readBytes(1)) {
            return false;
        }

        // Comment packet layout: type 3, "vorbis", vendor length and vendor string, comment count,
        // then each comment as a length and a UTF-8 string, then a framing byte.
        packetType = getInt8(bytes, 0);
        if (packetType != 3) {
            log.warning("Error: incorrect packet type " + packetType + " at offset " + startOffset +
                item.getFileInfo());
            return false;
        }

        // marker (6 bytes)
        if (!readBytes(6)) {
            return false;
        }

        if (!checkVorbis(bytes, 0)) {
            log.warning("Error: incorrect Vorbis marker at offset " + startOffset +
                item.getFileInfo());
            return false;
        }

        if (!readBytes(4)) {
            return false;
        }

        // The vendor string is read only to move past it; its length comes from the 4 bytes just
        // read, and a negative or oversized length makes readBytes fail.
        if (!readBytes(getInt32(bytes, 0))) {
            return false;
        }

        if (!readBytes(4)) {
            return false;
        }

        // A count above the int range comes out negative from getInt32, and then the loop runs
        // zero times.
        int comments = getInt32(bytes, 0);

        checkOffset(offset, stream);
        for (int i = 0; i < comments; i++) {

            if (!readBytes(4)) {
                return false;
            }

            int tagSize = getInt32(bytes, 0);
            if (!readBytes(tagSize)) {
                return false;
            }

            // readBytes always fills the buffer from index 0, so the first tagSize bytes are this
            // comment.
            String comment = new String(bytes, 0, tagSize, UTF8_CHARSET);
            int pos = comment.indexOf('=');
            if (pos == -1) {
                log.warning("Error: incorrect tag format at offset " + startOffset +
                    item.getFileInfo());
                return false;
            }

            // capitalize the tag name until '='
            String tag1 = comment.substring(0, pos).toUpperCase();
            String tag2 = comment.substring(pos);

            String tag = tag1 + tag2;
            if (log.isTrace()) {
                log.trace("adding file tag " + ((tag.length() > 60) ? tag.substring(0, 60) : tag));
            }
            item.addFileTag(tag, this);

            checkOffset(offset, stream);
        }

        // last byte (1)
        if (!readBytes(1)) {
            return false;
        }

        if (bytes[0] != 1) {
            log.warning("Error: framing bit error at offset " + startOffset +
                item.getFileInfo());
            return false;
        }

        // skip to next packet
        checkOffset(offset, stream);
        // Moves past any bytes left in the comment packet, across segments and pages if needed, so
        // readNextPacket finds no unread data.
        if (!skipCurrentPacket()) {
            return false;
        }

        // next packet
        if (!readNextPacket()) {
            return false;
        }

        // first byte (5)
        checkOffset(offset, stream);
        if (!readBytes(1)) {
            return false;
        }

        // The setup packet must have type 5 and the "vorbis" marker; the rest of it is not parsed.
        packetType = getInt8(bytes, 0);
        if (packetType != 5) {
            log.warning("Error: incorrect packet type " + packetType + " at offset " + startOffset +
                item.getFileInfo());
            return false;
        }

        // marker (6 bytes)
        if (!readBytes(6)) {
            return false;
        }

        if (!checkVorbis(bytes, 0)) {
            log.warning("Error: incorrect Vorbis marker at offset " + startOffset +
                item.getFileInfo());
            return false;
        }

        // skip to next packet
        if (!skipCurrentPacket()) {
            return false;
        }

        // start of audio
        checkOffset(offset, stream);
        // Audio data starts here; audioLength below is measured from this offset.
        audioOffset = offset;

        // find last page
        while ((headerType & OHT_END) == 0) {
            // skip to next page
            skipCurrentPage();
            checkOffset(offset, stream);
            // Ends the search when the stream runs out before a page with the end flag; the last
            // page read then gives the granule position.
            if (offset == fileLength) {
                break;
            }

            if (!loadNextPage()) {
                return false;
            }
            checkOffset(offset, stream);
        }

        // The duration is in samples, the unit set as timescale; for example a last granule of
        // 4,410,000 and a start of 0 give 4,410,000, which is 100 s at 44100 Hz.
        long samples = granulePos - startGranulePos;
        log.trace("duration is " + samples);
        item.setDuration(samples);        

        skipCurrentPage();
        // Pages are skipped fully, so this covers all audio pages including their headers.
        long audioLength = offset - audioOffset;
        log.trace("audio length is " + audioLength);

        // Bits per second, rounded up: 1,000,000 bytes × 8 × 44100 / 4,410,000 samples gives
        // 80,000; with no samples it is 0.
        int avgBitRate = (samples > 0) ?
            (int) (((audioLength * 8 * sampleRate) + samples - 1) / samples) : 0;

        log.trace("bit rate is " + bitRate + "/" + avgBitRate);

        // The nominal rate from the identification packet is kept when the measured average lies
        // within 500 of it; otherwise the average is used.
        if (avgBitRate > (bitRate - 500) && avgBitRate < (bitRate + 500)) {
            item.setBitRate(bitRate);
        } else {
            item.setBitRate(avgBitRate);
        }

        item.setSamplesPerFrame(SAMPLES_PER_FRAME);

        // success
        return true;
    }

    /**
     * Skip to next page.
     *
     * @throws IOException on error
     */
    private void skipCurrentPage() throws IOException {
        // Skips the rest of the current segment and every later segment on this page, leaving
        // offset at the next page header; it does not read that header.
        for (;;) {
            if (endSegment > offset) {
                // skip remaining packet
                data.skipBytes((int) (endSegment - offset));
                offset = endSegment;
            }
            // For a page with no segments segNum is -1, so the increment gives 0, which is not
            // below 0 segments, and the method returns at once.
            if (++segNum >= segments) {
                // skip page
                return;
            }
            segLength = segTable[segNum];
            endSegment += segLength;
        }
    }

    /**
     * Read next page.
     *
     * @return whether read operation was successful
     * @throws IOException on error
     */
    private boolean loadNextPage() throws IOException {

        // Reads a page header after the first; it accepts only the continuation and end flags and
        // requires the same serial number as the first page.
        int mark = data.readInt();
        if (OGG_MARKER != mark) {
            log.warning("Error: incorrect Ogg marker 0x" + String.format("%08x", mark) +
                " at offset " + offset + item.getFileInfo());
            return false;
        }
        offset += 4;

        int version = data.readByte() & 0xFF;
        if (version != 0) {
            log.warning("Error: incorrect Ogg version " + version +
                " at offset " + offset + item.getFileInfo());
            return false;
        }
        offset++;

        headerType = data.readByte() & 0xFF;
        if ((headerType & ~(OHT_END | OHT_CONTINUED)) != 0) {
            log.warning("Error: incorrect Ogg header type " + headerType +
                " at offset " + offset + item.getFileInfo());
            return false;
        }
        // A previous segment of 255 means its packet runs on, so this page must be flagged as a
        // continuation; otherwise it must not be.
        if (segLength == 255) {
            if ((headerType & OHT_CONTINUED) == 0) {
                log.warning("Error: expecting Ogg continuation page at offset " + offset +
                    item.getFileInfo());
                return false;
            }
        } else {
            if ((headerType & OHT_CONTINUED) != 0) {
                log.warning("Error: unexpected Ogg continuation page at offset " + offset +
                    item.getFileInfo());
                return false;
            }
        }
        offset++;

        granulePos = readInt64();
        offset += 8;

        int bitStream = readInt32();
        if (bitStream != thisBitStream) {
            log.warning("Error: incorrect bit stream 0x" + String.format("%08x", bitStream) +
                " at offset " + offset + item.getFileInfo());
            return false;
        }
        offset += 4;

        int pageNum = readInt32();
        // Any number below or equal to the last one, including a repeat, is rejected, so page
        // numbers must strictly increase.
        if (pageNum <= lastPageNum) {
            log.warning("Error: incorrect page number " + pageNum + " following page " +
                lastPageNum + " at offset " + offset + item.getFileInfo());
            return false;
        }
        lastPageNum = pageNum;
        offset += 4;

        data.skipBytes(4); // skip checksum
        offset += 4;

        segments = data.readByte() & 0xFF;
        offset++;

        segTable = new int[segments];
        for (int i = 0; i < segments; i++) {
            segTable[i] = data.readByte() & 0xFF;
        }
        // With no segments, segLength 0 and endSegment equal to offset mean there is nothing to
        // read, and the next advance loads another page.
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
     * Skip to next packet.
     *
     * @return whether skip operation was successful
     * @throws IOException on error
     */
    private boolean skipCurrentPacket() throws IOException {
        // Advances segment by segment until it passes the end of a segment shorter than 255 bytes,
        // the packet's last one, loading new pages as needed; it fails only when a page header is
        // invalid.
        for (;;) {
            // skip to next segment
            if (endSegment > offset) {
                // skip remaining segment
                data.skipBytes((int) (endSegment - offset));
                offset = endSegment;
            }

            // no more packets in this page
            if (segLength < 255) {
                break;
            }

            // try the next segment
            if (++segNum < segments) {
                // read next segment
                segLength = segTable[segNum];
                endSegment += segLength;
            } else {
                // need to read the next page
                if (!loadNextPage()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Start reading the next packet.
     *
     * @return whether read operation was successful
     * @throws IOException on error
     */
    private boolean readNextPacket() throws IOException {

        // make sure there's no unread data in the current packet
        if (offset < endSegment) {
            log.warning("Error: unread data in current packet at offset " + offset +
                item.getFileInfo());
            return false;
        }

        // Precondition: the current packet has been fully read. When the last segment was exactly
        // 255 bytes, the packet is closed by a following zero-length segment; that segment is
        // consumed first and must be empty. Then the cursor moves to the first segment of the next
        // packet.
        if (segLength == 255) {
            // try the next segment
            if (++segNum < segments) {
                segLength = segTable[segNum];
                endSegment += segLength;
            } else {
                // need to read the next page
                if (!loadNextPage()) {
                    return false;
                }
            }

            // make sure there is no unread data in the current packet
            if (segLength > 0) {
                log.warning("Error: unread data in current packet at offset " + offset +
                    item.getFileInfo());
                return false;
            }
        }

        // read the next packet header
        if (++segNum < segments) {
            segLength = segTable[segNum];
            endSegment += segLength;
        } else {
            // need to read the next page
            if (!loadNextPage()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Read bytes from the stream.
     *
     * @param count count of bytes to read
     * @return whether read operation was successful
     * @throws IOException on error
     */
    private boolean readBytes(int count) throws IOException {

        // the data must fit in the remainder of the file
        if (count < 0 || (fileLength > 0 && count > fileLength - offset)) {
            log.warning("Error: invalid data size " + count + " at offset " + offset +
                item.getFileInfo());
            return false;
        }

        // need larger buffer?
        if (bytes.length < count) {
            // The buffer only grows; a later smaller read reuses it, and the valid data is always
            // the first count bytes.
            bytes = new byte[count];
        }

        int pos = 0;
        int chunkSize = count;
        // Reset so the first chunk actually read records where this read began.
        startOffset = 0;

        for (;;) {
            // read the current segment
            int segRemaining = (int) (endSegment - offset);
            if (segRemaining >= chunkSize) {
                data.readFully(bytes, pos, chunkSize);
                if (startOffset == 0) {
                    startOffset = offset;
                }
                offset += chunkSize;
                break;
            }
            if (segRemaining > 0) {
                // read the remaining content of the current segment
                data.readFully(bytes, pos, segRemaining);
                if (startOffset == 0) {
                    startOffset = offset;
                }
                pos += segRemaining;
                chunkSize -= segRemaining;
                offset = endSegment;
            }

            // unexpected end of current packet
            if (segLength < 255) {
                // The packet ended before count bytes could be read.
                log.warning("Error: premature end of Ogg packet at offset " + offset +
                    item.getFileInfo());
                return false;
            }

            // try the next segment
            if (++segNum < segments) {
                segLength = segTable[segNum];
                endSegment += segLength;
            } else {
                // need to read the next page
                if (!loadNextPage()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Read a 64-bit integer from the stream.
     *
     * @return new value
     * @throws IOException on error
     */
    private long readInt64() throws IOException {
        // Little-endian: the first byte read is least significant. The top byte is not masked, so
        // its high bit sets the sign of the result.
        return (((long) data.readByte() & 0xFF)) |
            (((long) data.readByte() & 0xFF) << 8) |
            (((long) data.readByte() & 0xFF) << 16) |
            (((long) data.readByte() & 0xFF) << 24) |
            (((long) data.readByte() & 0xFF) << 32) |
            (((long) data.readByte() & 0xFF) << 40) |
            (((long) data.readByte() & 0xFF) << 48) |
            (((long) data.readByte()) << 56);
    }

    /**
     * Read a 32-bit integer from the stream.
     *
     * @return new value
     * @throws IOException on error
     */
    private int readInt32() throws IOException {
        // Little-endian like readInt64; a top byte of 0x80 or more gives a negative value.
        return ((data.readByte() & 0xFF)) |
            ((data.readByte() & 0xFF) << 8) |
            ((data.readByte() & 0xFF) << 16) |
            (data.readByte() << 24);
    }

    /**
     * Read a 32-bit integer from a buffer.
     *
     * @param array source buffer
     * @param offset offset in array
     * @return new value
     */
    private int getInt32(final byte[] array, final int offset) {
        // Same little-endian order as readInt32, but read from the buffer at the given index; it
        // needs four bytes from there.
        return (array[offset] & 0xFF) |
            ((array[offset + 1] & 0xFF) << 8) |
            ((array[offset + 2] & 0xFF) << 16) |
            (array[offset + 3] << 24);
    }

    /**
     * Read an 8-bit integer from a buffer.
     *
     * @param array source buffer
     * @param offset offset in array
     * @return new value
     */
    private int getInt8(final byte[] array, final int offset) {
        return array[offset] & 0xFF;
    }

    /**
     * Check for Vorbis marker in the buffer.
     *
     * @param array source buffer
     * @param offset offset in array
     * @return whether the marker is present
     */
    private boolean checkVorbis(final byte[] array, final int offset) {
        // Compares six bytes from the given index with the ASCII text "vorbis"; the buffer must
        // hold offset + 6 bytes.
        return array[offset] == 'v' &&
               array[offset + 1] == 'o' &&
               array[offset + 2] == 'r' &&
               array[offset + 3] == 'b' &&
               array[offset + 4] == 'i' &&
               array[offset + 5] == 's';
    }
}

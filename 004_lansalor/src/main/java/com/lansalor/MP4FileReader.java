/*
 * Reads an MP4 or M4A file as a tree of atoms, scanning forward through the DataInputStream and
 * keeping a running byte offset that must match what has been consumed. A leading 'ftyp' atom is
 * checked for an accepted brand. Then one loop reads an atom header per pass, descends into
 * container atoms by pushing their end offsets onto a stack, and pops finished containers by
 * comparing the offset with the top end. Audio format, duration, optional sample-table positions,
 * metadata tags and cover-art location are stored into the item. Scanning stops once every needed
 * piece is found or the file ends.
 */
package com.lansalor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.midaza.Log;
import org.midaza.MIMEType;

/**
 * Parse MP4 media file.
 * The supported file formats are MP4 or M4A (Apple Lossless).
 */
public class MP4FileReader extends FileReader {

  /**
   * Type of a freeform metadata item whose children are 'mean', 'name' and 'data'. Like every type
   * constant here, it is compared with ==, as a packed int built by toInt, against the int readInt
   * returns for a header's type field.
   */
  private static final int DASHES_META = toInt('-', '-', '-', '-');

  private static final int FTYP_ATOM = toInt('f', 't', 'y', 'p');
  private static final int MOOV_ATOM = toInt('m', 'o', 'o', 'v');
  private static final int TRAK_ATOM = toInt('t', 'r', 'a', 'k');
  private static final int MDIA_ATOM = toInt('m', 'd', 'i', 'a');
  private static final int MINF_ATOM = toInt('m', 'i', 'n', 'f');
  private static final int STBL_ATOM = toInt('s', 't', 'b', 'l');
  private static final int UDTA_ATOM = toInt('u', 'd', 't', 'a');
  private static final int META_ATOM = toInt('m', 'e', 't', 'a');
  private static final int ILST_ATOM = toInt('i', 'l', 's', 't');
  private static final int STSD_ATOM = toInt('s', 't', 's', 'd');
  private static final int MP4A_ATOM = toInt('m', 'p', '4', 'a');
  private static final int ALAC_ATOM = toInt('a', 'l', 'a', 'c');
  private static final int ESDS_ATOM = toInt('e', 's', 'd', 's');
  private static final int MEAN_ATOM = toInt('m', 'e', 'a', 'n');
  private static final int NAME_ATOM = toInt('n', 'a', 'm', 'e');
  private static final int DATA_ATOM = toInt('d', 'a', 't', 'a');
  private static final int COVR_ATOM = toInt('c', 'o', 'v', 'r');
  private static final int STTS_ATOM = toInt('s', 't', 't', 's');
  private static final int STSZ_ATOM = toInt('s', 't', 's', 'z');
  private static final int STZ2_ATOM = toInt('s', 't', 'z', '2');
  private static final int STSC_ATOM = toInt('s', 't', 's', 'c');
  private static final int STCO_ATOM = toInt('s', 't', 'c', 'o');
  private static final int CO64_ATOM = toInt('c', 'o', '6', '4');

  /**
   * Metadata item types that metaAtom turns into tag names; several start with the byte 0xA9
   * rather than a letter, so they cannot be written as four plain characters.
   */
  private static final int TITLE_META = toInt(0xA9, 'n', 'a', 'm');
  private static final int DATE_META = toInt(0xA9, 'd', 'a', 'y');
  private static final int COMPOSER_META = toInt(0xA9, 'w', 'r', 't');
  private static final int GENRE_ID3V1_META = toInt('g', 'n', 'r', 'e');
  private static final int GENRE_CUSTOM_META = toInt(0xA9, 'g', 'e', 'n');
  private static final int ARTIST_META = toInt(0xA9, 'A', 'R', 'T');
  private static final int ALBUM_META = toInt(0xA9, 'a', 'l', 'b');
  private static final int TRACKNUM_META = toInt('t', 'r', 'k', 'n');
  private static final int DISCNUM_META = toInt('d', 'i', 's', 'k');
  private static final int ALBUMARTIST_META = toInt('a', 'A', 'R', 'T');
  private static final int ALBUMSORT_META = toInt('s', 'o', 'a', 'l');
  private static final int ALBUMARTISTSORT_META = toInt('s', 'o', 'a', 'a');
  private static final int ARTISTSORT_META = toInt('s', 'o', 'a', 'r');
  private static final int COMPOSERSORT_META = toInt('s', 'o', 'c', 'o');
  private static final int TITLESORT_META = toInt('s', 'o', 'n', 'm');
  private static final int COMPILATION_META = toInt('c', 'p', 'i', 'l');
  private static final int LYRICS_META = toInt(0xA9, 'l', 'y', 'r');
  private static final int CONTENTGROUP_META = toInt(0xA9, 'g', 'r', 'p');
  private static final int BPM_META = toInt('t', 'm', 'p', 'o');
  private static final int COMMENT_META = toInt(0xA9, 'c', 'm', 't');
  private static final int COPYRIGHT_META = toInt('c', 'p', 'r', 't');
  private static final int ENCODEDBY_META = toInt(0xA9, 't', 'o', 'o');

  /**
   * Brands accepted by checkBrand, whether found as the major brand or as one of the compatible
   * brands in 'ftyp'.
   */
  private static final int MP42_BRAND = toInt('m', 'p', '4', '2');
  private static final int M4A_BRAND = toInt('M', '4', 'A', ' ');
  private static final int ISOM_BRAND = toInt('i', 's', 'o', 'm');
  private static final int ISO2_BRAND = toInt('i', 's', 'o', '2');

  // constants for artwork MIME types
  private static final int GIF_ARTWORK = 12;
  /**
   * Values of the type field of the 'data' atom inside 'covr' that give the image format directly;
   * type 0 makes the reader look at the image bytes instead.
   */
  private static final int JPEG_ARTWORK = 13;
  private static final int PNG_ARTWORK = 14;

  /**
   * When true, sample table positions and arrays are kept in mp4Item, and the scan will not stop
   * until an 'stbl' holding an audio entry has been closed.
   */
  private boolean readSTBL;
  /**
   * Set only when readSTBL is true; every use of it below sits behind a readSTBL check.
   */
  private MP4AudioResource mp4Item;

  /**
   * Constructor. Determine if stbl box must be parsed.
   *
   * @param data input stream with file data
   * @param stream input stream with offset
   * @param item item for storing metadata
   * @param readSTBL if 'true', read the 'stbl' box
   * @param log output debugging messages
   */
  public MP4FileReader(DataInputStream data, CustomInputStream stream, AudioItemData item, boolean readSTBL, Log log) {
    super(data, stream, item, log);
    this.readSTBL = readSTBL;
    if (readSTBL) {
      // With readSTBL set, the item must be an MP4AudioResource or this cast throws
      // ClassCastException.
      mp4Item = (MP4AudioResource) item;
    }
  }

  /**
   * Read MP4 media file.
   *
   * @return 'true' if media data was read successfully
   * @throws IOException on read error
   */
  @Override
  protected boolean readFile() throws IOException {
    // File position of the next unread byte; each branch below adds exactly the bytes it takes
    // from data, and checkOffset is passed the stream after every change.
    long offset = 0;
    checkOffset(offset, stream);

    int numAtoms = 0;
    // Stack of end offsets of the open containers, with the file length at index 0 standing for
    // the whole file; numAtoms is the index of the innermost open container.
    ArrayList<Long> endOffsets = new ArrayList<Long>();
    long fileLength = item.getFileLength();
    endOffsets.add(fileLength);
    boolean audioFound = false;
    boolean metaFound = false;
    boolean sttsFound = false;
    boolean stblFound = false;
    boolean audioStbl = false;
    // Stack depths of the open 'ilst' and 'stbl' containers, or -1 when neither is open.
    int metaAtomNum = -1;
    int stblAtomNum = -1;
    long atomLength;
    int atomType;
    int atomHeaderLength;

    // read first atom header
    atomLength = 0xFFFFFFFFL & data.readInt();
    atomType = data.readInt();
    atomHeaderLength = 8;
    if (atomLength == 0) {
      atomLength = fileLength - offset;
    }
    else if (atomLength == 1) {
      atomLength = data.readLong();
      atomHeaderLength += 8;
    }
    log.trace("atom length is " + atomLength);
    log.trace("atom type is " + atomToString(atomType));
    boolean supportedBrandFound = false;
    // 'ftyp' holds the major brand, a 4-byte minor version that is skipped, and then 4-byte
    // compatible brands up to its end. The loop can test offset < atomLength only because this
    // atom starts at offset 0. For example, a 32-byte ftyp puts the offset at 16 and reads brands
    // at 16, 20, 24 and 28. If there is no 'ftyp', the header already read goes straight to the
    // main loop.
    if (FTYP_ATOM == atomType) {
      boolean majorBrandFound = checkBrand(data.readInt());
      data.skipBytes(4);
      offset += atomHeaderLength + 8;
      checkOffset(offset, stream);
      while (offset < atomLength) {
        if (checkBrand(data.readInt())) {
          supportedBrandFound = true;
        }
        offset += 4;
        checkOffset(offset, stream);
      }
      // The file is accepted if either the major brand or any compatible brand passes checkBrand.
      if (!majorBrandFound && !supportedBrandFound) {
        log.debug("No supported brand found in file " + item.getFileData());
        return false;
      }

      // read next atom header
      log.trace("atom offset is " + offset);
      atomLength = 0xFFFFFFFFL & data.readInt();
      atomType = data.readInt();
      atomHeaderLength = 8;
      if (atomLength == 0) {
        atomLength = fileLength - offset;
      }
      else if (atomLength == 1) {
        atomLength = data.readLong();
        atomHeaderLength += 8;
      }
      log.trace("atom length is " + atomLength);
      log.trace("atom type is " + atomToString(atomType));
    }

    int dataLength;
    int channels;
    int bitsPerSample;

    // read atoms
    for (;;) {

      // 'ftyp' is accepted only as the very first atom; meeting one here ends the read as a
      // failure.
      if (FTYP_ATOM == atomType) {
        log.warning("Error: incorrect 'ftyp' position " + stream.getOffset() + item.getFileInfo());
        return false;
      }
      else if (MOOV_ATOM == atomType || TRAK_ATOM == atomType || MDIA_ATOM == atomType || MINF_ATOM == atomType ||
          STBL_ATOM == atomType || UDTA_ATOM == atomType || META_ATOM == atomType || ILST_ATOM == atomType) {

        // found container atom
        ++numAtoms;
        // A container's end offset is pushed and only its header is passed over, so its children
        // are read next in the same loop.
        endOffsets.add(offset + atomLength);
        offset += atomHeaderLength;
        checkOffset(offset, stream);
        // 'meta' carries 4 bytes of version and flags before its children, unlike the other
        // containers listed.
        if (META_ATOM == atomType) {
          // skip version and flags
          data.skipBytes(4);
          offset += 4;
          checkOffset(offset, stream);
        }
        else if (ILST_ATOM == atomType) {
          // While this depth is set, atoms not matched by an earlier branch are looked up as
          // metadata items by metaAtom.
          metaAtomNum = numAtoms;
        }
        else if (STBL_ATOM == atomType) {
          // Depth of 'stbl'; closing it marks the sample tables as found if it holds an audio entry.
          stblAtomNum = numAtoms;
          // Clearing the flag here means 'stts' and the sample table atoms of this 'stbl' are
          // parsed only if its own 'stsd' has an audio entry.
          audioStbl = false;
        }
      }
      else if (STSD_ATOM == atomType) {
        // skip version and flags
        data.skipBytes(4);
        // get entry count
        int sampleDescriptionCount = data.readInt();
        log.trace("entry count is " + sampleDescriptionCount);
        // Each sample description is read by its declared length. Audio entries ('mp4a' or 'alac')
        // are decoded; any other entry is skipped by its length minus the 8 header bytes already
        // read.
        for (int i = 0; i < sampleDescriptionCount; i++) {
          // get sample description length
          int sampleDescriptionLength = data.readInt();
          log.trace("item length is " + sampleDescriptionLength);
          // get sample description type
          int sampleDescriptionType = data.readInt();
          log.trace("item type is " + atomToString(sampleDescriptionType));
          MIMEType mimeType = null;
          if (MP4A_ATOM == sampleDescriptionType) {
            mimeType = MIMEType.MP4;
          }
          else if (ALAC_ATOM == sampleDescriptionType) {
            mimeType = MIMEType.M4A;
          }
          if (mimeType != null) {
            audioStbl = true;
            // The first audio description sets the MIME type. A later one only raises a warning,
            // yet the channel, size and rate values below are still set again from it.
            if (item.getAudioMimeType() == null) {
              item.setAudioMimeType(mimeType);
            }
            else {
              log.warning("Warning: multiple audio sample descriptions at offset " + stream.getOffset() + item.getFileInfo());
              setWarning(true);
            }
            // skip to channel count
            data.skipBytes(16);
            channels = data.readChar();
            log.trace("MP4FileReader: channels(stsd) is " + channels);
            // get sample size
            bitsPerSample = data.readChar();
            log.trace("MP4FileReader: bitsPerSample(stsd) is " + bitsPerSample);
            // skip 2 bytes
            data.skipBytes(2);
            // get sample rate
            int sampleRate = data.readInt();
            // The int read covers two bytes before the rate and then the upper half of the 16.16
            // fixed-point rate, and the 2 bytes skipped next are its lower half. When those
            // leading bytes are zero, the result is the whole-number rate; for example, bytes 00
            // 00 AC 44 give 44100.
            log.trace("MP4FileReader: sampleRate(stsd) is " + sampleRate);
            data.skipBytes(2);
            // read extension descriptor atom
            int atomLen = data.readInt();
            int atomTyp = data.readInt();
            if (ESDS_ATOM == atomTyp) {
              log.trace("found 'esds' atom");
              // read remaining atom data (version, flags and descriptors)
              if (!checkDataLength(atomLen, 8, Math.min(atomLength, fileLength - offset))) {
                return false;
              }
              byte[] buf = new byte[atomLen - 8];
              data.readFully(buf);
              // The buffer starts with 4 bytes of version and flags, so the first descriptor tag
              // is at index 4; tag 3 marks the ES_Descriptor.
              int pos = 4;
              if (pos < buf.length && buf[pos] == 3) {
                log.trace("found ES_Descriptor");
                // found ES_Descriptor
                pos++;
                // get descriptor length, skip bytes until length field ends (sign bit = 0)
                while (pos < 8 && pos < buf.length && (buf[pos] & 0x80) != 0) {
                  pos++;
                }
                if (pos + 3 < buf.length) {
                  // get flags after the 2-byte ES_ID
                  int flags = buf[pos + 3];
                  // skip last length byte, ES_ID and flags
                  pos += 4;
                  // skip optional 2-byte field
                  if ((flags & 0x80) != 0) {
                    pos += 2;
                  }
                  // skip length-prefixed URL string
                  if ((flags & 0x40) != 0 && pos < buf.length) {
                    // The URL is stored as a 1-byte length followed by that many bytes.
                    pos += 1 + (buf[pos] & 0xFF);
                  }
                  // skip optional 2-byte field
                  if ((flags & 0x20) != 0) {
                    pos += 2;
                  }
                  if (pos < buf.length && buf[pos] == 4) {
                    log.trace("found DecoderConfigDescriptor");
                    // found DecoderConfigDescriptor
                    pos++;
                    // get descriptor length, skip bytes until length field ends (sign bit = 0)
                    int lenEnd = pos + 3;
                    while (pos < lenEnd && pos < buf.length && (buf[pos] & 0x80) != 0) {
                      pos++;
                    }
                    // skip to average bitrate field
                    pos += 10;
                    if (pos + 4 <= buf.length) {
                      // get average bitrate
                      int bitRate = toInt(buf, pos);
                      log.trace("average bit rate is " + bitRate);
                      item.setBitRate(bitRate);
                    }
                  }
                }
              }
            }
            else if (ALAC_ATOM == atomTyp && atomLen == 36) {
              log.trace("found 'alac' atom");
              // skip to bits per sample
              data.skipBytes(9);
              // get bits per sample
              bitsPerSample = (data.readByte() & 0xFF);
              log.trace("MP4FileReader: bitsPerSample(alac) is " + bitsPerSample);
              data.skipBytes(3);
              // get channels
              channels = (data.readByte() & 0xFF);
              log.trace("MP4FileReader: channels(alac) is " + channels);
              // skip 10 bytes
              data.skipBytes(10);
              // get sample rate
              sampleRate = data.readInt();
              log.trace("MP4FileReader: sampleRate(alac) is " + sampleRate);
            }
            else {
              // skip sample description atom
              data.skipBytes(atomLen - 8);
            }
            log.trace("MP4FileReader: channels is " + channels);
            item.setChannels(channels);
            log.trace("MP4FileReader: bitsPerSample is " + bitsPerSample);
            item.setBitsPerSample(bitsPerSample);
            log.trace("MP4FileReader: sampleRate is " + sampleRate);
            item.setSampleRate(sampleRate);
            // set timescale (constant for all tracks)
            item.setTimescale(sampleRate);
            // skip extra data in sample description
            if (sampleDescriptionLength > atomLen + 36) {
              data.skipBytes(sampleDescriptionLength - atomLen - 36);
            }
          }
          else {
            // skip sample description data
            data.skipBytes(sampleDescriptionLength - 8);
          }
        }
        // Stays true once any 'stsd' has set an audio MIME type, since that value is never cleared
        // here.
        if (item.getAudioMimeType() != null) {
          audioFound = true;
        }
        // The offset moves by the full atom length whatever was parsed, so the reads above must
        // end exactly at the atom's end.
        offset += atomLength;
        checkOffset(offset, stream);
      }
      else if (DASHES_META == atomType) {
        // read mean atom header
        dataLength = data.readInt();
        atomType = data.readInt();
        if (MEAN_ATOM == atomType) {
          // skip mean field
          data.skipBytes(dataLength - 8);
          if (atomLength > dataLength + 8) {
            // read tag name
            int nameLength = data.readInt();
            atomType = data.readInt();
            if (NAME_ATOM == atomType) {
              // skip version and flags
              data.skipBytes(4);
              // read tag name bytes
              if (!checkDataLength(nameLength, 12, Math.min(atomLength, fileLength - offset))) {
                return false;
              }
              byte[] nameBuffer = new byte[nameLength - 12];
              data.readFully(nameBuffer);
              if (atomLength > dataLength + nameLength + 8) {
                // read tag value
                int valueLength = data.readInt();
                atomType = data.readInt();
                if (DATA_ATOM == atomType) {
                  // check type
                  int type = data.readInt();
                  // Only data type 1 is read as UTF-8 text. Its 16 bytes of header, type and
                  // locale precede the value, and any other type is skipped after the 12 bytes
                  // already read.
                  if (type == 1) {
                    // skip locale
                    data.skipBytes(4);
                    // read tag value bytes
                    if (!checkDataLength(valueLength, 16, Math.min(atomLength, fileLength - offset))) {
                      return false;
                    }
                    byte[] dataBuffer = new byte[valueLength - 16];
                    data.readFully(dataBuffer);
                    // The tag is the upper-cased name, '=', and the value; for example, name
                    // "mood" with value "calm" gives "MOOD=calm".
                    StringBuilder buf = new StringBuilder(new String(nameBuffer, Server.UTF8_CHARSET).toUpperCase());
                    buf.append('=');
                    buf.append(new String(dataBuffer, Server.UTF8_CHARSET));
                    log.trace("adding custom metadata tag " + buf.toString());
                    item.addFileTag(buf.toString(), this);
                  }
                  else {
                    // skip tag value bytes
                    data.skipBytes(valueLength - 12);
                  }
                }
                // Whatever follows the three children inside the atom is skipped so that data
                // reaches the atom's end.
                if (atomLength > dataLength + nameLength + valueLength + 8) {
                  // skip extra data
                  skipBytesLong(data, atomLength - dataLength - nameLength - valueLength - 8);
                }
              }
            }
          }
        }
        else {
          log.warning("Error: missing 'mean' atom at offset " + stream.getOffset() + item.getFileInfo());
          return false;
        }
        offset += atomLength;
        checkOffset(offset, stream);
      }
      else if (COVR_ATOM == atomType) {
        // read image data
        dataLength = data.readInt();
        atomType = data.readInt();
        if (DATA_ATOM == atomType) {
          atomType = data.readInt();
          String imageMimeType = null;
          int extraLength = 0;
          if (atomType == JPEG_ARTWORK) {
            imageMimeType = "image/jpeg";
          }
          else if (atomType == PNG_ARTWORK) {
            imageMimeType = "image/png";
          }
          else if (atomType == GIF_ARTWORK) {
            imageMimeType = "image/gif";
          }
          else if (atomType == 0 && dataLength > 27) {
            data.skipBytes(4);
            byte[] buf = new byte[11];
            data.readFully(buf);
            extraLength = 15;
            // Tests the JPEG start and APP0 marker with "JFIF\0", the 8-byte PNG signature, or
            // "GIF87a" or "GIF89a".
            if (buf[0] == (byte) 0xFF && buf[1] == (byte) 0xD8 && buf[2] == (byte) 0xFF && buf[3] == (byte) 0xE0 &&
                buf[6] == (byte) 'J' && buf[7] == (byte) 'F' && buf[8] == (byte) 'I' && buf[9] == (byte) 'F' && buf[10] == 0) {
              imageMimeType = "image/jpeg";
            }
            else if (buf[0] == (byte) 0x89 && buf[1] == (byte) 'P' && buf[2] == (byte) 'N' && buf[3] == (byte) 'G' &&
                buf[4] == (byte) 13 && buf[5] == (byte) 10 && buf[6] == (byte) 26 && buf[7] == (byte) 10) {
              imageMimeType = "image/png";
            }
            else if (buf[0] == (byte) 'G' && buf[1] == (byte) 'I' && buf[2] == (byte) 'F' && buf[3] == (byte) '8' &&
                (buf[4] == (byte) '9' || buf[4] == (byte) '7') && buf[5] == (byte) 'a') {
              imageMimeType = "image/gif";
            }
          }
          if (imageMimeType != null) {
            log.trace("picture MIME type is " + imageMimeType);
            item.setPictureMimeType(imageMimeType);
            log.trace("picture length is " + (dataLength - 16));
            // The image starts 24 bytes into 'covr': 8 for the 'covr' header, 8 for the 'data'
            // header, and 4 each for type and locale. For example, a data atom of 1016 bytes gives
            // a 1000-byte picture at offset + 24.
            item.setPictureLength(dataLength - 16);
            log.trace("picture offset is " + (offset + 24));
            item.setPictureOffset(offset + 24);
          }
          else {
            log.warning("Warning: unexpected image item class " + atomType + " at offset " + stream.getOffset() + item.getFileInfo());
            setWarning(true);
          }
          // Twelve bytes of the data atom (length, type, image type) have been read, plus
          // extraLength when the image bytes were examined. With dataLength 1016 this skips 1004
          // bytes, or 989 after the 15-byte check.
          data.skipBytes(dataLength - 12 - extraLength);
          if (atomLength > dataLength + 8) {
            // skip extra data
            skipBytesLong(data, atomLength - dataLength - 8);
          }

        }
        else {
          log.warning("Error: missing image 'data' atom at offset " + stream.getOffset() + item.getFileInfo());
          return false;
        }
        offset += atomLength;
        checkOffset(offset, stream);
      }
      else if (STTS_ATOM == atomType && audioStbl) {
        // skip version and flags
        data.skipBytes(4);
        // get arrays size
        int timeToSampleCount = data.readInt();
        log.trace("time to sample array size is " + timeToSampleCount);
        // Each entry is 8 bytes, and 8 more bytes of version, flags and count come after the
        // header, so the count is capped by the bytes that can exist. For example, a 32-byte atom
        // with an 8-byte header allows (32 - 8 - 8) / 8 = 2 entries.
        if (!checkDataLength(timeToSampleCount, 0, (Math.min(atomLength, fileLength - offset) - atomHeaderLength - 8) / 8)) {
          return false;
        }

        // create arrays
        int[] sampleCountArr = new int[timeToSampleCount];
        int[] sampleDeltaArr = new int[timeToSampleCount];

        // get arrays
        long duration = 0;
        for (int i = 0; i < timeToSampleCount; i++) {
          // get sample count
          sampleCountArr[i] = data.readInt();

          // get sample delta
          sampleDeltaArr[i] = data.readInt();

          // Duration is the sum of count × delta in timescale units, multiplied as long to avoid
          // int overflow; entries (100, 1024) and (1, 512) give 102912.
          duration += ((long) sampleCountArr[i]) * ((long) sampleDeltaArr[i]);
        }

        if (readSTBL) {
          // set arrays
          mp4Item.setSampleCountArray(sampleCountArr);
          mp4Item.setSampleDeltaArray(sampleDeltaArr);
        }

        item.setDuration(duration);

        // Marked found after any 'stts' in an audio 'stbl', which is one of the conditions for
        // ending the scan early.
        sttsFound = true;

        offset += atomLength;
        checkOffset(offset, stream);
      }
      else if (STSZ_ATOM == atomType && readSTBL && audioStbl) {
        // skip version and flags
        data.skipBytes(4);
        // get default sample size
        int defaultSampleSize = data.readInt();
        log.trace("default sample size is " + defaultSampleSize);
        mp4Item.setDefaultSampleSize(defaultSampleSize);
        // 'stsz' always uses 32-bit entries. The sizes themselves are not read: only their start
        // position in the stream is recorded and the table is skipped, so the caller can read it
        // later.
        mp4Item.setSampleSizeLength(32);
        // get sample sizes array size
        int sampleSizeCount = data.readInt();
        log.trace("number of sample sizes is " + sampleSizeCount);
        mp4Item.setNumSampleSizes(sampleSizeCount);
        // get start offset of sample sizes array
        long sampleSizesStart = stream.getOffset();
        // A nonzero default size means every sample has that size and no table follows, so neither
        // a start position is stored nor anything skipped.
        if (defaultSampleSize == 0 && sampleSizeCount > 0) {
          // sample sizes not equal
          log.trace("sample sizes start offset is " + sampleSizesStart);
          mp4Item.setSampleSizesStart(sampleSizesStart);
          // skip sample sizes
          skipBytesLong(data, 4L * sampleSizeCount);
        }
        offset += atomLength;
        checkOffset(offset, stream);
      }
      else if (STZ2_ATOM == atomType && readSTBL && audioStbl) {
        // skip version and flags, and unused field
        data.skipBytes(7);
        // get compact sample size
        mp4Item.setDefaultSampleSize(0);
        int sampleSizeLength = (data.readByte() & 0xFF);
        log.trace("sample size length is " + sampleSizeLength);
        mp4Item.setSampleSizeLength(sampleSizeLength);
        // get sample sizes array size
        int sampleSizeCount = data.readInt();
        log.trace("number of sample sizes is " + sampleSizeCount);
        mp4Item.setNumSampleSizes(sampleSizeCount);
        // get start offset of sample sizes array
        long sampleSizesStart = stream.getOffset();
        log.trace("sample sizes start offset is " + sampleSizesStart);
        mp4Item.setSampleSizesStart(sampleSizesStart);
        // skip sample sizes
        if (sampleSizeCount > 0) {
          // The added 4 rounds the byte count up for 4-bit entries: 5 entries of 4 bits take (4 +
          // 20) / 8 = 3 bytes, while 5 entries of 8 bits take (4 + 40) / 8 = 5.
          skipBytesLong(data, (4L + (long) sampleSizeCount * sampleSizeLength) / 8L);
        }
        offset += atomLength;
        checkOffset(offset, stream);
      }
      else if (STSC_ATOM == atomType && readSTBL && audioStbl) {
        // skip version and flags
        data.skipBytes(4);
        // get arrays size
        int sampleToChunkCount = data.readInt();
        log.trace("sample to chunk array size is " + sampleToChunkCount);
        // Each sample-to-chunk entry is three ints, 12 bytes, so the count is capped the same way
        // as in 'stts', but divided by 12.
        if (!checkDataLength(sampleToChunkCount, 0, (Math.min(atomLength, fileLength - offset) - atomHeaderLength - 8) / 12)) {
          return false;
        }

        // create arrays
        int[] firstChunk = new int[sampleToChunkCount];
        int[] samplesPerChunk = new int[sampleToChunkCount];
        int[] sampleDescIndex = new int[sampleToChunkCount];

        // get arrays
        for (int i = 0; i < sampleToChunkCount; i++) {
          // get first chunk
          firstChunk[i] = data.readInt();

          // get samples per chunk
          samplesPerChunk[i] = data.readInt();

          // get sample description index
          sampleDescIndex[i] = data.readInt();
        }

        // set arrays
        mp4Item.setFirstChunkArray(firstChunk);
        mp4Item.setSamplesPerChunkArray(samplesPerChunk);
        mp4Item.setSampleDescriptionIndexArray(sampleDescIndex);

        offset += atomLength;
        checkOffset(offset, stream);
      }
      else if ((STCO_ATOM == atomType || CO64_ATOM == atomType) && readSTBL && audioStbl) {
        // skip version and flags
        data.skipBytes(4);
        // get bit length of chunk offsets
        int chunkOffsetLength = (STCO_ATOM == atomType ? 32 : 64);
        mp4Item.setChunkOffsetLength(chunkOffsetLength);
        // get chunk offsets array size
        int chunkOffsetCount = data.readInt();
        log.trace("number of chunk offsets is " + chunkOffsetCount);
        mp4Item.setNumChunkOffsets(chunkOffsetCount);
        // get start offset of chunk offsets array
        long chunkOffsetsStart = stream.getOffset();
        log.trace("chunk offsets start offset is " + chunkOffsetsStart);
        mp4Item.setChunkOffsetsStart(chunkOffsetsStart);
        // skip chunk offsets
        if (chunkOffsetCount > 0) {
          skipBytesLong(data, (long) chunkOffsetCount * chunkOffsetLength / 8L);
        }
        offset += atomLength;
        checkOffset(offset, stream);
      }
      else {
        // read metadata item or skip unknown atom
        String tagName = null;
        // Item names are looked up only while inside 'ilst'; elsewhere any atom not matched above
        // is skipped whole.
        if (metaAtomNum >= 0) {
          tagName = metaAtom(atomType);
        }
        if (tagName != null) {
          // read value
          for (int pos = 0; pos < atomLength - 8; ) {
            // read data length
            dataLength = data.readInt();
            // skip data atom type
            data.skipBytes(4);
            int dataTyp = data.readInt();

            // skip locale
            data.skipBytes(4);
            int trackNumber = 0;
            char trackCount = 0;
            String tagValue = null;

            if (GENRE_ID3V1_META == atomType) {
              // read genre number
              char genreNum = data.readChar();
              if (genreNum > 0 && genreNum <= ID3TagReader.ID3V1_GENRES.length) {
                tagValue = tagName + "=" + ID3TagReader.ID3V1_GENRES[genreNum - 1];
              }
              if (dataLength > 18) {
                data.skipBytes(dataLength - 18);
              }
            }
            else if (TRACKNUM_META == atomType || DISCNUM_META == atomType) {
              // readInt covers 2 leading bytes plus the 2-byte number, and readChar then gives the
              // total; 16 + 4 + 2 = 22 bytes are consumed. For example, bytes 00 00 00 05 00 0C
              // give TRACKNUMBER=5 and TOTALTRACKS=12.
              trackNumber = data.readInt();
              if (trackNumber > 0) {
                tagValue = tagName + "=" + trackNumber;
              }
              trackCount = data.readChar();
              if (dataLength > 22) {
                data.skipBytes(dataLength - 22);
              }
            }
            else {
              String value;
              // Data type 21 is an integer whose width comes from the data atom length: 17, 18 or
              // 20 bytes mean a 1-, 2- or 4-byte value. Any other length gives "0" and skips the
              // payload.
              if (dataTyp == 21) {
                // integer tag type
                if (dataLength == 17) {
                  // read one byte unsigned integer
                  value = Integer.toString(data.readUnsignedByte());
                }
                else if (dataLength == 18) {
                  // read two byte unsigned integer
                  value = Integer.toString(data.readUnsignedShort());
                }
                else if (dataLength == 20) {
                  // read four byte integer
                  value = Integer.toString(data.readInt());
                }
                else {
                  value = "0";
                  data.skipBytes(dataLength - 16);
                }
              }
              else {
                // string tag type
                if (!checkDataLength(dataLength, 16, Math.min(atomLength, fileLength - offset))) {
                  return false;
                }
                byte[] buffer = new byte[dataLength - 16];
                data.readFully(buffer);
                // These data types are decoded as UTF-8 and type 2 as UTF-16BE. Any other type
                // still has its bytes consumed but yields the value "?".
                if (dataTyp == 1 || dataTyp == 9 || dataTyp == 10 || dataTyp == 15 || dataTyp == 25) {
                  value = new String(buffer, Server.UTF8_CHARSET);
                }
                else if (dataTyp == 2) {
                  value = new String(buffer, Server.UTF16BE_CHARSET);
                }
                else {
                  value = "?";
                }
              }

              // remove NUL characters from string
              int index = value.indexOf(0);
              if (index >= 0) {
                log.warning("Warning: removing NUL character(s) from " + tagName + " tag value in file " + item.getFileData());
                setWarning(true);
                value = value.replace("\0", "");
              }
              // set tag value
              tagValue = tagName + "=" + value;
            }

            if (tagValue != null) {
              log.trace("adding metaAtom tag " + tagValue);
              // add new tag
              item.addFileTag(tagValue, this);
            }

            // For 'trkn' a nonzero total gives TOTALTRACKS, and for 'disk' it gives TOTALDISCS,
            // even when the number itself is 0.
            if (trackCount > 0) {
              String tagTotalName = (TRACKNUM_META == atomType ? "TOTALTRACKS=" : "TOTALDISCS=");
              String tagTotalValue = tagTotalName + (int) trackCount;
              log.trace("adding metaAtom tag " + tagTotalValue);
              // add new tag
              item.addFileTag(tagTotalValue, this);
            }

            // move to next data position within atom
            pos += dataLength;
          }
        }
        else {
          // skip unknown atom data
          skipBytesLong(data, atomLength - atomHeaderLength);
        }
        offset += atomLength;
        checkOffset(offset, stream);
      }

      // move to next atom if finished with current atom
      while (offset == endOffsets.get(numAtoms)) {
        if (numAtoms == metaAtomNum) {
          // finished with meta atom
          metaFound = true;
          metaAtomNum = -1;
        }
        else if (numAtoms == stblAtomNum) {
          // finished with stbl atom
          stblFound = stblFound || audioStbl;
          stblAtomNum = -1;
        }
        endOffsets.remove(numAtoms);
        --numAtoms;
        if (numAtoms < 0) {
          break;
        }
      }
      // Reading continues only while audio, metadata, 'stts' or a required audio 'stbl' is still
      // missing and the file has not ended. Otherwise the loop exits, and it succeeds only if an
      // audio MIME type was found.
      if ((!audioFound || !metaFound || !sttsFound || (!stblFound && readSTBL)) && numAtoms >= 0) {
        log.trace("atom offset is " + offset);
        atomLength = 0xFFFFFFFFL & data.readInt();
        atomType = data.readInt();
        atomHeaderLength = 8;
        if (atomLength == 0) {
          atomLength = fileLength - offset;
        }
        else if (atomLength == 1) {
          atomLength = data.readLong();
          atomHeaderLength += 8;
        }
        log.trace("atom length is " + atomLength);
        log.trace("atom type is " + atomToString(atomType));
      }
      else {
        if (item.getAudioMimeType() == null) {
          log.debug("No audio sample description in file " + item.getFileData());
          return false;
        }
        break;
      }
    }

    return true;
  }

  /**
   * Check if brand value is supported.
   *
   * @param brand value to check
   * @return 'true' if brand is supported
   */
  private static boolean checkBrand(int brand) {
    return (MP42_BRAND == brand || M4A_BRAND == brand || ISOM_BRAND == brand || ISO2_BRAND == brand);
  }

  /**
   * Check that a length or count read from the file is within the given range.
   *
   * @param length value to check
   * @param min lowest allowed value
   * @param max highest allowed value
   * @return 'true' if value is within range
   * @throws IOException on read error
   */
  private boolean checkDataLength(long length, long min, long max) throws IOException {
    // Both bounds are inclusive. Callers pass the header bytes as min so that length - min is
    // never negative, and pass as max what is left of the atom or the file, measured from the
    // atom's start.
    if (length < min || length > max) {
      log.warning("Error: invalid atom data length at offset " + stream.getOffset() + item.getFileInfo());
      return false;
    }
    return true;
  }

  /**
   * Return metadata tag name for an atom type.
   *
   * @param atom type value to check
   * @return tag name or 'null' if atom type name is not supported
   */
  private static String metaAtom(int atom) {
    // Both 'gnre' and the 0xA9 'gen' item give GENRE. A null result makes the caller skip the atom
    // as unknown.
    if (TITLE_META == atom) {
      return "TITLE";
    }
    else if (DATE_META == atom) {
      return "DATE";
    }
    else if (COMPOSER_META == atom) {
      return "COMPOSER";
    }
    else if (GENRE_ID3V1_META == atom) {
      return "GENRE";
    }
    else if (GENRE_CUSTOM_META == atom) {
      return "GENRE";
    }
    else if (ARTIST_META == atom) {
      return "ARTIST";
    }
    else if (ALBUM_META == atom) {
      return "ALBUM";
    }
    else if (TRACKNUM_META == atom) {
      return "TRACKNUMBER";
    }
    else if (DISCNUM_META == atom) {
      return "DISCNUMBER";
    }
    else if (ALBUMARTIST_META == atom) {
      return "ALBUMARTIST";
    }
    else if (ALBUMSORT_META == atom) {
      return "ALBUMSORT";
    }
    else if (ALBUMARTISTSORT_META == atom) {
      return "ALBUMARTISTSORT";
    }
    else if (ARTISTSORT_META == atom) {
      return "ARTISTSORT";
    }
    else if (COMPOSERSORT_META == atom) {
      return "COMPOSERSORT";
    }
    else if (TITLESORT_META == atom) {
      return "TITLESORT";
    }
    else if (COMPILATION_META == atom) {
      return "COMPILATION";
    }
    else if (LYRICS_META == atom) {
      return "LYRICS";
    }
    else if (CONTENTGROUP_META == atom) {
      return "CONTENTGROUP";
    }
    else if (BPM_META == atom) {
      return "BPM";
    }
    else if (COMMENT_META == atom) {
      return "COMMENT";
    }
    else if (COPYRIGHT_META == atom) {
      return "COPYRIGHT";
    }
    else if (ENCODEDBY_META == atom) {
      return "ENCODEDBY";
    }
    else {
      return null;
    }
  }

}

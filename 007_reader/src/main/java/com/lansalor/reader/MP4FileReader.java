package com.lansalor.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.midaza.Log;
import org.midaza.MIMEType;

/**
  Processes the contents of MP4 files (atoms)
*/
public class MP4FileReader extends FileReader {

  // MP4 atom types
  private static final int FTYP_ATOM = toInt('f', 't', 'y', 'p');
  private static final int MOOV_ATOM = toInt('m', 'o', 'o', 'v');
  private static final int TRAK_ATOM = toInt('t', 'r', 'a', 'k');
  private static final int MDIA_ATOM = toInt('m', 'd', 'i', 'a');
  private static final int MINF_ATOM = toInt('m', 'i', 'n', 'f');
  private static final int STBL_ATOM = toInt('s', 't', 'b', 'l');
  private static final int UDTA_ATOM = toInt('u', 'd', 't', 'a');
  private static final int META_ATOM = toInt('m', 'e', 't', 'a');
  private static final int ILST_ATOM = toInt('i', 'l', 's', 't');
  private static final int MDHD_ATOM = toInt('m', 'd', 'h', 'd'); // Media header
  private static final int HDLR_ATOM = toInt('h', 'd', 'l', 'r'); // Handler reference
  private static final int TKHD_ATOM = toInt('t', 'k', 'h', 'd');
  private static final int STSD_ATOM = toInt('s', 't', 's', 'd');
  private static final int MP4A_ATOM = toInt('m', 'p', '4', 'a');
  private static final int ALAC_ATOM = toInt('a', 'l', 'a', 'c');
  private static final int FLAC_ATOM = toInt('f', 'L', 'a', 'C');
  private static final int DFLA_ATOM = toInt('d', 'f', 'L', 'a');
  private static final int MLPA_ATOM = toInt('m', 'l', 'p', 'a');
  private static final int ESDS_ATOM = toInt('e', 's', 'd', 's');
  private static final int MEAN_ATOM = toInt('m', 'e', 'a', 'n');
  private static final int NAME_ATOM = toInt('n', 'a', 'm', 'e');
  private static final int DATA_ATOM = toInt('d', 'a', 't', 'a');
  private static final int COVR_ATOM = toInt('c', 'o', 'v', 'r');
  private static final int STTS_ATOM = toInt('s', 't', 't', 's'); // Time to sample
  private static final int STSZ_ATOM = toInt('s', 't', 's', 'z'); // Sample sizes
  private static final int STZ2_ATOM = toInt('s', 't', 'z', '2'); // Sample sizes (compact)
  private static final int STSC_ATOM = toInt('s', 't', 's', 'c'); // Sample to chunk map
  private static final int STCO_ATOM = toInt('s', 't', 'c', 'o'); // Chunk offsets (32-bit)
  private static final int CO64_ATOM = toInt('c', 'o', '6', '4'); // Chunk offsets (64-bit)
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
  private static final int ORIGINALARTIST_META = toInt(0xA9, 'o', 'p', 'e');
  private static final int CONDUCTOR_META = toInt(0xA9, 'c', 'o', 'n');
  private static final int WORK_META = toInt(0xA9, 'w', 'r', 'k');
  private static final int MOVEMENT_META = toInt(0xA9, 'm', 'v', 'n');
  private static final int MOVEMENTNUMBER_META = toInt(0xA9, 'm', 'v', 'i');
  private static final int MOVEMENTTOTAL_META = toInt(0xA9, 'm', 'v', 'c');
  private static final int DASHES_META = toInt('-', '-', '-', '-');
  // MP4 brands
  private static final int MP42_BRAND = toInt('m', 'p', '4', '2');
  private static final int M4A_BRAND = toInt('M', '4', 'A', ' ');
  private static final int ISOM_BRAND = toInt('i', 's', 'o', 'm');
  private static final int ISO2_BRAND = toInt('i', 's', 'o', '2');
  private static final int ISO6_BRAND = toInt('i', 's', 'o', '6');
  // subtypes and types
  private static final int MHLR_TYPE = toInt('m', 'h', 'l', 'r');
  private static final int SOUN_SUBTYPE = toInt('s', 'o', 'u', 'n');
  // MP4 artwork (picture) types
  private static final int GIF_ARTWORK = 0x0000000c;
  private static final int JPEG_ARTWORK = 0x0000000d;
  private static final int PNG_ARTWORK = 0x0000000e;
  private static final int BMP_ARTWORK = 0x0000001b;
  // item to read sample tables into
  private MP4AudioResource mp4Item;
  // true to read sample table atoms (stbl and its sub-atoms)
  private boolean readSTBL;
  // list of atom types at each level (index by atom level)
  private ArrayList<Integer> atomTypes = new ArrayList<Integer>();
  // list of end offsets at each level (index by atom level)
  private ArrayList<Long> endOffsets = new ArrayList<Long>();
  // atom level and type
  private int atomLevel;
  private int atomType;

  /**
    Creates a FileReader for a MP4FileResource.
    @param dataStream      get data to read from here
    @param stream          request I/O from here
    @param item            file resource being read
    @param readSTBL        true to read sample table atoms (stbl and its sub-atoms)
    @param log             Log instance
  */
  public MP4FileReader(DataInputStream dataStream, CustomInputStream stream, 
                       AudioItemData item, boolean readSTBL, Log log) {
    super(dataStream, stream, item, log);
    this.readSTBL = readSTBL;
    // mp4Item is set only when readSTBL is true. Every use below is guarded by readSTBL, and
    // otherwise the sample table atoms fall through to the plain skip.
    if (readSTBL)
      mp4Item = (MP4AudioResource)item;
  }

  /**
    Stores the atom type at the current level.
  */
  private void setAtomType(int atomType) {
    // Level L holds the type of the atom being read at L, so exactly L+1 entries must exist. A
    // mismatch means the nesting bookkeeping has drifted, and reading stops with
    // FileReadException.
    if (atomTypes.size() != atomLevel + 1)
      throw new FileReadException("atom type: " + atomToString(atomType)
                                  + " level: " + atomLevel
                                  + " nestLevel: " + atomTypes.size());
    this.atomType = atomType;
    atomTypes.set(atomLevel, this.atomType);
  }

  /**
    Adds an atom level of nesting.
  */
  private void addAtomLevel(long offset, long length) {
    // After this call the container's own type stays at index atomLevel-1, and its end offset sits
    // at index atomLevel, where the end-of-atom loop compares it with atomOffset. The new type
    // slot is null until the child header is read.
    atomLevel++;
    log.trace("adding atom level: " + atomLevel + " offset: " + offset);
    endOffsets.add(offset + length);
    atomTypes.add(null);
  }

  /**
    Removes an atom level of nesting.
  */
  private void removeAtomLevel() {
    // Both removals are by index because atomLevel is an int. Passing an Integer or Long would
    // call remove(Object) and delete a matching value instead.
    long endOffset = endOffsets.remove(atomLevel);
    log.trace("removing atom level: " + atomLevel + " endOffset: " + endOffset);
    atomTypes.remove(atomLevel);
    atomLevel--;
  }

  /**
    Reads a FileItem's tags and structure and sets the corresponding FileItem 
    attributes.
    @return                  true if successful
  */
  @Override
protected boolean readFile() throws IOException
  {
    // get file size
    long atomOffset = 0;
    checkOffset(atomOffset, stream);
    // Level 0 ends at the file length, so top-level atoms close when atomOffset reaches it.
    long fileLength = item.getFileLength();
    // set end offset that covers all data
    endOffsets.add(fileLength);
    atomTypes.add(null);
    // The brand is tested only when the first atom is 'ftyp'; a file starting with any other atom
    // is read without a brand test.
    boolean brandFound = false;
    // nesting level decreased past this point while only skipping atoms
    int skipLevel = -1;
    boolean moovScanned = false;  // true if 'moov' scanned
    boolean mdhdRead = false;  // true if 'mdhd' scanned
    boolean stsdRead = false;  // true if 'stsd' scanned
    boolean ilstDone = false;  // true if done scanning 'ilst'
    boolean sttsRead = false;  // true if 'stts' scanned
    boolean stblDone = false;  // true if done scanning 'stbl'
    // read first atom header
    int atomSize = 8;
    // The 32-bit size is unsigned, hence the mask into a long. Size 0 means the atom runs to end
    // of file. Size 1 means a 64-bit size follows the type, and the header grows to 16 bytes.
    long atomLength = data.readInt() & 0x0FFFFFFFFL;
    setAtomType(data.readInt());
    // level that has MOOV_ATOM type (-1 if not a child of an atom anymore)
    int moovLevel = -1;
    // level that has ILST_ATOM type (-1 if not a child of an atom anymore)
    int ilstLevel = -1;
    // level that has STBL_ATOM type (-1 if not a child of an atom anymore)
    int stblLevel = -1;
    // handle "64-bit length"
    if (atomLength == 0)
      atomLength = fileLength - atomOffset;
    else if (atomLength == 1) {
      atomLength = data.readLong();
      atomSize += 8;
    }
    log.trace("atom type: " + atomToString(atomType) + " level: " + atomLevel
              + " length: " + atomLength + " offset: " + atomOffset);

    // handle ftyp atom
    if (FTYP_ATOM == atomType) {
      // check major brand
      brandFound = checkBrand(data.readInt());
      // read minor version
      data.skipBytes(4);
      // atomSize + 8 covers the header, major brand and minor version. Comparing atomOffset with
      // atomLength works only because 'ftyp' starts at offset 0.
      atomOffset += atomSize + 8;
      checkOffset(atomOffset, stream);
      // check compatible brands
      while (atomOffset < atomLength) {
        // find a supported brand
        if (checkBrand(data.readInt()))
          brandFound = true;
        atomOffset += 4;
        checkOffset(atomOffset, stream);
      }
      if (!brandFound) {
        // no recognized brand found in 'ftyp' atom
        log.warning("Error: no supported brand found in file " + item.getFileData());
        return(false);
      }
      // read next atom header
      atomLength = data.readInt() & 0x0FFFFFFFFL;
      setAtomType(data.readInt());
      atomSize = 8;
      // handle "64-bit length"
      if (atomLength == 0)
        atomLength = fileLength - atomOffset;
      else if (atomLength == 1) {
        atomLength = data.readLong();
        atomSize += 8;
      }
    }
    // offset of end of trak atom
    long trakEnd = 0;
    // timeScale value in mdhd atom of currently selected trak
    int timeScale = 0;
    // true if tkhd atom with enabled flag found
    boolean trackSelected = false;

    // process until end of metadata or file reached
    do {
      log.trace("atom type: " + atomToString(atomType) + " level: " + atomLevel
                + " length: " + atomLength + " offset: " + atomOffset);
      // check for 'ftyp' atom
      if (FTYP_ATOM == atomType) {
        // unexpected 'ftyp' atom position
        log.warning("Error: incorrect 'ftyp' position " + stream.getOffset()
                    + item.getFileInfo());
        // 'ftyp' is accepted only as the first atom.
        return(false);
      // check for container atom
      } else if (MOOV_ATOM == atomType
                 || TRAK_ATOM == atomType
                 || MDIA_ATOM == atomType
                 || MINF_ATOM == atomType
                 || STBL_ATOM == atomType
                 || UDTA_ATOM == atomType
                 || META_ATOM == atomType
                 || ILST_ATOM == atomType)
      {
        // Only these types are descended into; every other atom is skipped whole by the last
        // branch. The end offset is pushed before atomOffset moves past the header, so it is start
        // plus full length. trakEnd below comes out the same for 'trak'. moovLevel, ilstLevel and
        // stblLevel record the level of the container's children, which is the level whose end
        // offset is that container's end.
        addAtomLevel(atomOffset, atomLength);
        atomOffset += atomSize;
        checkOffset(atomOffset, stream);
        // check for TRAK_ATOM
        if (TRAK_ATOM == atomType)
          trakEnd = atomOffset + atomLength - atomSize;
        // check for META_ATOM
        else if (META_ATOM == atomType) {
          // 'meta' carries 4 bytes of version and flags before its children.
          data.skipBytes(4);
          atomOffset +=  4;
          checkOffset(atomOffset, stream);
        }
        // check for MOOV_ATOM
        else if (MOOV_ATOM == atomType)
          moovLevel = atomLevel;
        // check for ILST_ATOM
        else if (ILST_ATOM == atomType)
          ilstLevel = atomLevel;
        // check for STBL_ATOM
        else if (STBL_ATOM == atomType)
          stblLevel = atomLevel;
      }
      // check for TKHD_ATOM
      else if (TKHD_ATOM == atomType) {
        // The first enabled track (flag bit 0 set) is the one whose atoms are read: only the rest
        // of its 'tkhd' is skipped. Any other track, whether disabled or seen after a track is
        // already selected, is skipped whole up to trakEnd.
        boolean skipAtom = false;
        // check for flag 0x001 and track not already selected
        if ((data.readInt() & 0x01) != 0 && !trackSelected) {
          trackSelected = true;
          skipAtom = true;
        }
        // skip to end of trak or rest of atom data
        if (skipAtom) {
          // The 4 is the version and flags word already read.
          skipBytesLong(data, atomLength - atomSize - 4);
          atomOffset += atomLength;
        } else {
          // trakEnd equals the end offset stored for this level, so the end-of-atom loop closes
          // the 'trak' straight after.
          skipBytesLong(data, trakEnd - atomOffset - atomSize - 4);
          atomOffset = trakEnd;
        }
        checkOffset(atomOffset, stream);
      }
      // check for MDHD_ATOM
      else if (MDHD_ATOM == atomType) {
        // read version byte
        byte version = data.readByte();
        // version 0
        if (version == 0) {
          // skip flags, creation time and modification time
          data.skipBytes(11);
          // read time scale value
          timeScale = data.readInt();
          // skip duration
          data.skipBytes(4);
        }
        // version 1
        else if (version == 1) {
          // skip flags, creation time and modification time
          data.skipBytes(19);
          // read time scale value
          timeScale = data.readInt();
          // skip duration
          data.skipBytes(8);
        }
        // unknown version
        else {
          log.warning("Error: unexpected 'mdhd' version " + version
                      + " at offset " + stream.getOffset() + item.getFileInfo());
          return(false);
        }
// For version 0 the bytes read so far are 1 + 11 + 4 + 4 = 20; 4 language and quality bytes
// follow.
log.trace("MP4FileReader: timeScale(mdhd) is " + timeScale);
        // check value
        if (timeScale < 0) {
          log.warning("Error: incorrect 'mdhd' timeScale value " + timeScale 
                      + " at offset " + stream.getOffset() + item.getFileInfo());
          return(false);
        }
        // skip language and quality
        data.skipBytes(4);
        // set flag
        mdhdRead  = true;
        atomOffset += atomLength;
        checkOffset(atomOffset, stream);
      }
      // check for HDLR_ATOM
      else if (HDLR_ATOM == atomType
          && atomLevel == 3
          && MDIA_ATOM == atomTypes.get(2)
          && TRAK_ATOM == atomTypes.get(1))
      {
        // skip version and flags, component type 
        data.skipBytes(8);
        // read component subtype
        int componentSubtype = data.readInt();
        // check if not audio content
        if (SOUN_SUBTYPE != componentSubtype) {
          // skip the rest of this track
          skipLevel = 1;
          // Clearing the selection lets the next enabled 'tkhd' pick another track. Dropping
          // timeScale keeps this track's 'mdhd' value out of the sample rate match in 'stsd'.
          trackSelected = false;
          timeScale = 0;
        }
        // skip handler component description
        skipBytesLong(data, atomLength - atomSize - 12);
        atomOffset += atomLength;
        checkOffset(atomOffset, stream);
      }
      // check for STSD_ATOM
      else if (STSD_ATOM == atomType) {
        // skip version and flags
        data.skipBytes(4);
        // read number of atoms in array
        int entryCount = data.readInt();
log.trace("entry count is " + entryCount);
        // for each atom
        for (int i = 0; i < entryCount; i++) {
          // read atom length
          int itemLength = data.readInt();
log.trace("item length is " + itemLength);
          // read atom type
          int itemType = data.readInt();
log.trace("item type is " + atomToString(itemType));

          // get audio MIME type
          MIMEType type = null;
          if (MP4A_ATOM == itemType)
            type = MIMEType.MP4;
          else if (ALAC_ATOM == itemType)
            type = MIMEType.M4A;
          else if (FLAC_ATOM == itemType)
            type = MIMEType.FLAC;
          // unexpected type: warn and treat as MP4
          else {
            // Unknown entry types are still parsed with the sound-entry layout and reported as
            // MP4.
            log.warning("Warning: unexpected audio type '" + atomToString(itemType)
                        + "'" + item.getFileInfo());
            setWarning(true);
type = MIMEType.MP4; // add as MP4 ...
          }
          // if supported audio type
          if (type != null) {
            // check if type not set
            if (item.getAudioMimeType() == null)
              // save type
              item.setAudioMimeType(type);
            else {
              // multiple audio types
              log.warning("Warning: multiple audio sample descriptions at offset "
                          + stream.getOffset() + item.getFileInfo());
              // The first entry's MIME type is kept, but channels, bit depth and rates below are
              // overwritten by each later entry.
              setWarning(true);
            }
            // skip reserved, data reference index, version, revision level and vendor
            data.skipBytes(16);
            // read number of channels
            int channels = data.readChar();
log.trace("MP4FileReader: channels(stsd) is " + channels);
            // read bit depth (audio bits per sample)
            int bitsPerSample = data.readChar();
log.trace("MP4FileReader: bitsPerSample(stsd) is " + bitsPerSample);
            // skip compression id and packet size
            data.skipBytes(4);
            // read sample rate
            int sampleRate;
            // The entry's rate is 16.16 fixed point, so the integer part is the top 16 bits; e.g.
            // 0xAC440000 gives 44100. Only 'mlpa' entries are read as a plain 32-bit rate.
            if (MLPA_ATOM == itemType)
              sampleRate = data.readInt();
            else
              sampleRate = data.readInt() >>> 16;
log.trace("MP4FileReader: sampleRate(stsd) is " + sampleRate);
            // check for audio data descriptor
            int descLength = data.readInt();
            // descLength counts its own 8-byte header. The fixed part of a sound entry before the
            // descriptor is 36 bytes: length and type 8, the 16 skipped, channels 2, bits 2,
            // compression id and packet size 4, rate 4. Bytes after the descriptor, itemLength -
            // descLength - 36, are skipped at the end of the entry.
            int descType = data.readInt();
            // if "Elementary Stream Descriptor"
            if (ESDS_ATOM == descType) {
log.trace("found 'esds' atom");
              // read esds descriptor
              checkLength((long)descLength - 8, remainingLength());
              // The buffer starts after the descriptor's 8-byte header, so bytes 0-3 are version
              // and flags and byte 4 is the first descriptor tag.
              byte[] esdsDesc = new byte[descLength - 8];
              data.readFully(esdsDesc);
              // scan for ES_Descriptor
              int pos = 5;
              int tag = esdsDesc[4];
              // if ES_Descriptor
              if (tag == 3)
              {
log.trace("found ES_Descriptor");
                // skip ES_Descriptor length
                for (; pos < 8 && (esdsDesc[pos] & 0x80) != 0; pos++) ;
                byte flags = esdsDesc[pos + 3];
                // skip ES_ID and flags
                pos += 4;
                // skip stream dependency
                if ((flags & 0x80) != 0)
                  pos += 2;
                // skip URLstring
                if ((flags & 0x40) != 0)
                  pos += 1 + esdsDesc[pos];
                // skip OCR_ES_ID
                if ((flags & 0x20) != 0)
                  pos += 2;
                // scan for DecoderConfigDescriptor
                tag = esdsDesc[pos];
                // if DecoderConfigDescriptor
                if (tag == 4) {
log.trace("found DecoderConfigDescriptor");
                  // skip DecoderConfigDescriptor length
                  int lengthEnd = pos + 4;
                  // Same 1-to-4-byte length. Afterwards pos is on the last length byte, so the
                  // average bit rate is at pos+10..pos+13 and the next descriptor tag at pos+14.
                  for (pos++; pos < lengthEnd && (esdsDesc[pos] & 0x80) != 0; pos++) ;
                  // read average bit rate
                  int bitRate = toInt4(esdsDesc, pos + 10);
log.trace("average bit rate is " + bitRate);
                  // set bit rate
                  item.setBitRate(bitRate);
                  // skip to DecoderSpecificInfo tag
                  pos += 14;
                  // scan for AudioSpecificConfig
                  tag = esdsDesc[pos];
                  // if AudioSpecificConfig
                  if (tag == 5) {
log.trace("found AudioSpecificConfig");
                    // skip AudioSpecificConfig length
                    lengthEnd = pos + 4;
                    for (pos++; pos < lengthEnd && (esdsDesc[pos] & 0x80) != 0; pos++) ;
                    // read 2 byte AudioSpecificConfig
                    int config = toInt2(esdsDesc, pos + 1);
                    int audioObjectType = (config & 0xF800) >> 11;
log.trace("MP4FileReader: audioObjectType is " + audioObjectType);
                    item.setAudioObjectType(audioObjectType);
                    int samplingFrequencyIndex = (config & 0x0780) >> 7;
log.trace("MP4FileReader: samplingFrequencyIndex is " + samplingFrequencyIndex);
                    item.setSamplingFrequencyIndex(samplingFrequencyIndex);
                    int channelConfiguration = (config & 0x0078) >> 3;
log.trace("MP4FileReader: channelConfiguration is " + channelConfiguration);
                    item.setChannelConfiguration(channelConfiguration);
                  }
                }
              }
            }
            // if an ALAC_ATOM with 'alac' descriptor then read fields from descriptor
            else if (ALAC_ATOM == descType && descLength == 12+24) {
// descLength 36 is the 8-byte header, 4 bytes of version and flags, and a 24-byte config. The
// reads below consume 9+1+3+1+10+4 = 28 bytes, exactly descLength - 8, so nothing is left to skip.
// The & 0xff keeps byte values above 127 positive.
log.trace("found 'alac' descriptor");
              // skip reserved
              data.skipBytes(9);
              // read and override bit depth
              bitsPerSample = data.readByte() & 0xff;
log.trace("MP4FileReader: bitsPerSample(alac) is " + bitsPerSample);
              // skip reserved
              data.skipBytes(3);
              // read and override number of channels
              channels = data.readByte() & 0xff;
log.trace("MP4FileReader: channels(alac) is " + channels);
              // skip reserved and unknown
              data.skipBytes(10);
              // read and override sample rate
              sampleRate = data.readInt();
log.trace("MP4FileReader: sampleRate(alac) is " + sampleRate);
            }
            // if a FLAC_ATOM with 'dfLa' descriptor then read fields from descriptor
            else if (DFLA_ATOM == descType && descLength >= 12) {
// At least 12 bytes: an 8-byte header plus 4 of version and flags. The rest, possibly empty, is
// stored whole as FLAC metadata.
log.trace("found 'dfLa' descriptor");
              // skip version and flags
              data.skipBytes(4);
              // read FLAC descriptor
              checkLength((long)descLength - 12, remainingLength());
              byte[] flacDesc = new byte[descLength - 12];
              data.readFully(flacDesc);
              // set FLAC metadata block
              item.setMetadata(flacDesc);
            }
            // skip other descriptor
            else
              data.skipBytes(descLength - 8);
log.trace("MP4FileReader: channels is " + channels);
            // set channels
            item.setChannels(channels);
log.trace("MP4FileReader: bitsPerSample is " + bitsPerSample);
            // set bits per sample
            item.setBitsPerSample(bitsPerSample);
            // if not MLPA_ATOM and sample rate is a 16-bit value
            //   and time scale low 16 bits equal sample rate
            if (MLPA_ATOM != itemType
                && (sampleRate & 0xffff0000) == 0
                && (timeScale & 0xffff) == sampleRate)
              // use time scale as sample rate
              sampleRate = timeScale;
// Just above, a rate that fits in 16 bits and equals the low 16 bits of the 'mdhd' timescale is
// replaced by the timescale. This recovers rates above 65535: 176400 is 0x2B110, appears here as
// 45328 (0xB110), and timescale 176400 restores it.
log.trace("MP4FileReader: sampleRate is " + sampleRate);
            // set sample rate
            item.setSampleRate(sampleRate);
            // set timescale
            item.setTimescale(sampleRate);
            // check for other unknown descriptor
            if (itemLength > descLength + 36)
              data.skipBytes(itemLength - descLength - 36);
          }
          else
            // skip MP4 or other item
            data.skipBytes(itemLength - 8);
        }
        // check audio type set
        if (item.getAudioMimeType() != null)
          // set flag
          stsdRead  = true;
        atomOffset += atomLength;
        checkOffset(atomOffset, stream);
      }
      // check for DASHES_META
      else if (DASHES_META == atomType) {
        // read mean atom length
        int meanLength = data.readInt();
        // read mean atom type
        int meanAtom = data.readInt();
        // A '----' atom holds 'mean', then 'name', then 'data' atoms. If 'mean' is not first, the
        // file is rejected.
        if (MEAN_ATOM != meanAtom) {
          log.warning("Error: missing 'mean' atom at offset "
                      + stream.getOffset() + item.getFileInfo());
          return(false);
        }
        // skip mean atom data
        data.skipBytes(meanLength - 8);
        // check if more data in DASHES_META
        if (atomLength > meanLength + 8) {
          // read name atom length
          int nameLength = data.readInt();
          // read name atom type
          int nameAtom = data.readInt();
          // 'name' has an 8-byte header and 4 bytes of version and flags before its text, hence
          // nameLength - 12. The 'data' atoms fill what remains: atomLength minus the 8-byte
          // '----' header, 'mean' and 'name'.
          if (NAME_ATOM == nameAtom) {
            // skip 4 bytes
            data.skipBytes(4);
            // read name data
            checkLength((long)nameLength - 12, remainingLength());
            byte[] nameData = new byte[nameLength - 12];
            data.readFully(nameData);
            // process all remaining data in DASHES_META
            for (int offset = 0; offset < atomLength - meanLength - nameLength - 8; ) {
              // read atom length
              int dataLength = data.readInt();
              // read atom type
              int dataAtom = data.readInt();
              // if data atom
              if (DATA_ATOM == dataAtom) {
                int dataClass = data.readInt();
                // if class 1
                if (dataClass == 0x01) {
                  // skip reserved
                  data.skipBytes(4);
                  // read data
                  checkLength((long)dataLength - 16, remainingLength());
                  // A 'data' atom has 16 bytes before its value: length, type, class and 4
                  // reserved.
                  byte[] tagData = new byte[dataLength - 16];
                  data.readFully(tagData);
                  // get upper case version of tag name
                  StringBuilder builder = new StringBuilder(new String(nameData,UTF8_CHARSET).toUpperCase());
                  // separate with '='
                  builder.append('=');
                  // append tag value
                  builder.append(new String(tagData,UTF8_CHARSET));
                  // add tag
                  log.trace("adding custom metadata tag " + builder.toString());
                  // Each class 1 value becomes NAME=value with the name upper-cased. For example,
                  // name replaygain_track_gain with value -6.50 dB gives
                  // REPLAYGAIN_TRACK_GAIN=-6.50 dB. Several 'data' atoms give several tags with
                  // the same name.
                  item.addFileTag(builder.toString(), this);
                }
                else
                  data.skipBytes(dataLength - 12);
              }
              else
                data.skipBytes(dataLength - 8);
              offset += dataLength;
            }
          }
          else
            data.skipBytes(nameLength - 8);
        }
        atomOffset += atomLength;
        checkOffset(atomOffset, stream);
      }
      // check for COVR_ATOM
      else if (COVR_ATOM == atomType) {
        // read picture item data length (includes length of length)
        int dataLength = data.readInt();
        // read data atom type
        int dataAtom = data.readInt();
        // check for data atom
        if (DATA_ATOM == dataAtom) {
          // read data type
          int dataClass = data.readInt();
          String format;
          // check for JPEG data
          if (dataClass == JPEG_ARTWORK)
            format = "image/jpeg";
          // check for PNG data
          else if (dataClass == PNG_ARTWORK)
            format = "image/png";
          // check for GIF data
          else if (dataClass == GIF_ARTWORK)
            format = "image/gif";
          // check for BMP data
          else if (dataClass == BMP_ARTWORK)
            format = "image/bmp";
          // unspecified data type
          else if (dataClass == 0 && dataLength > 27) {
            // detect format from picture data
            format = getMimeType(4);
            if (format == null) {
              log.warning("Warning: unrecognized image format at offset "
                          + stream.getOffset() + item.getFileInfo());
              setWarning(true);
            }
          }
          // unexpected data class
          else {
            log.warning("Warning: unexpected image item class " + dataClass
                        + " at offset " + stream.getOffset() + item.getFileInfo());
            setWarning(true);
            format = null;
          }
          // Counts bytes consumed after the class word: 4 reserved plus whatever the dimension
          // reader read. This lets the final skip land exactly at the end of the 'data' atom.
          int readBytes = 0;
          if (format != null) {
            // check if JPEG file format
            if ("image/jpeg".equals(format)) {
              // skip 4 reserved bytes
              data.skipBytes(4);
              // store actual bytes read
              readBytes += 4 + readImageDimensionsJPEG();
            }
            // check if PNG file format
            else if ("image/png".equals(format)) {
              // skip 4 reserved bytes
              data.skipBytes(4);
              // store actual bytes read
              readBytes += 4 + readImageDimensionsPNG();
            }
            // check if GIF file format
            else if ("image/gif".equals(format)) {
              // skip 4 reserved bytes
              data.skipBytes(4);
              // store actual bytes read
              readBytes += 4 + readImageDimensionsGIF();
            }
            // check if BMP file format
            else if ("image/bmp".equals(format)) {
              // skip 4 reserved bytes
              data.skipBytes(4);
              // store actual bytes read
              readBytes += 4 + readImageDimensionsBMP();
            }
  
            // dataLength - 12 is everything after the length, type and class words; a dimension
            // reader that consumed more has run past the picture.
            if (readBytes > 0 && readBytes > dataLength - 12) {
              log.warning("Error: format error reading image dimensions at offset "
                          + (atomOffset + 24) + item.getFileInfo());
              return(false);
            }
            log.trace("picture MIME type is " + format);
            // set format
            item.setPictureMimeType(format);
            log.trace("picture length is " + (dataLength - 16));
            // set length (data atom length minus 16-byte header)
            item.setPictureLength(dataLength - 16);
            // 24 is the 8-byte 'covr' header plus the 16-byte 'data' header.
            log.trace("picture offset is " + (atomOffset + 24));
            // set offset to start of picture data
            item.setPictureOffset(atomOffset + 24);
          }
          // skip rest of picture data
          data.skipBytes(dataLength - 12 - readBytes);
        }
        else {
          log.warning("Error: missing image 'data' atom at offset "
                      + stream.getOffset() + item.getFileInfo());
          return(false);
        }
        // check if more data in COVR_ATOM
        if (atomLength > dataLength + 8)
          skipBytesLong(data, atomLength - dataLength - 8);
        // Bytes after the first 'data' atom are skipped unread, so only the first picture is
        // recorded.
        atomOffset += atomLength;
        checkOffset(atomOffset, stream);
      }
      // check for STTS_ATOM
      else if (STTS_ATOM == atomType) {
        data.skipBytes(4);
        // get time to sample array size
        int length = data.readInt();
log.trace("time to sample array size is " + length);
        checkLength((long)length * 8, remainingLength());
        int[] sampleCountArray = new int[length];
        int[] sampleDeltaArray = new int[length];
        // Duration is in timescale units: the sum of count times delta. For example, entries
        // (1000, 1024) and (1, 512) give 1024512. The long cast keeps each product from
        // overflowing int.
        long arraySum = 0;
        // for each time to sample array element
        for (int i = 0; i < length; i++) {
          // read sample count element
          sampleCountArray[i] = data.readInt();
          // read sample delta element
          sampleDeltaArray[i] = data.readInt();
          // calculate sum
          arraySum += (long)sampleCountArray[i] * sampleDeltaArray[i];
        }
        // The raw arrays are kept only when sample tables are wanted; duration is set in every
        // case.
        if (readSTBL) {
          mp4Item.setSampleCountArray(sampleCountArray);
          mp4Item.setSampleDeltaArray(sampleDeltaArray);
        }
        // set duration
        item.setDuration(arraySum);
        // set flag
        sttsRead = true;
        atomOffset += atomLength;
        checkOffset(atomOffset, stream);
      }
      // check for STSZ_ATOM
      else if (STSZ_ATOM == atomType && readSTBL) {
        // read version and flags
        data.skipBytes(4);
        // read default sample size
        int sampleSize = data.readInt();
log.trace("default sample size is " + sampleSize);
        mp4Item.setDefaultSampleSize(sampleSize);
        // 'stsz' fields are always 32 bits wide.
        mp4Item.setSampleSizeLength(32);
        // read number of sample sizes
        int numSizes = data.readInt();
log.trace("number of sample sizes is " + numSizes);
        mp4Item.setNumSampleSizes(numSizes);
        // A default size of 0 means a 4-byte size per sample follows, so its start is recorded and
        // the array skipped. Otherwise all samples share the default and no array is present.
        long startOffset = stream.getOffset();
        // check for presence of sample size array
        if (sampleSize == 0 && numSizes > 0) {
log.trace("sample sizes start offset is " + startOffset);
          mp4Item.setSampleSizesStart(startOffset);
          // skip size array
          skipBytesLong(data, numSizes * 4L);
        }
        atomOffset += atomLength;
        checkOffset(atomOffset, stream);
      }
      // check for STZ2_ATOM
      else if (STZ2_ATOM == atomType && readSTBL) {
        // read version, flags and reserved bytes
        data.skipBytes(7);
        // 'stz2' has no default size, so 0 marks every sample as listed in the array.
        mp4Item.setDefaultSampleSize(0);
        // read field size
        int sampleSizeLength = data.readByte() & 0xff;
log.trace("sample size length is " + sampleSizeLength);
        // Field width in bits. The array takes numSizes fields rounded up to whole bytes: 3 fields
        // of 4 bits take (12 + 4) / 8 = 2 bytes. With 8- or 16-bit fields the +4 has no effect.
        mp4Item.setSampleSizeLength(sampleSizeLength);
        // read number of sample sizes
        int numSizes = data.readInt();
log.trace("number of sample sizes is " + numSizes);
        mp4Item.setNumSampleSizes(numSizes);
        long startOffset = stream.getOffset();
log.trace("sample sizes start offset is " + startOffset);
        mp4Item.setSampleSizesStart(startOffset);
        // skip size array
        if (numSizes > 0)
          skipBytesLong(data, ((long)numSizes * sampleSizeLength + 4) / 8);
        atomOffset += atomLength;
        checkOffset(atomOffset, stream);
      }
      // check for STSC_ATOM
      else if (STSC_ATOM == atomType && readSTBL) {
        // skip version and flags
        data.skipBytes(4);
        // read size of sample to chunk array
        int arraySize = data.readInt();
log.trace("sample to chunk array size is " + arraySize);
        checkLength((long)arraySize * 12, remainingLength());
        int[] firstChunkArray = new int[arraySize];
        int[] samplesPerChunkArray = new int[arraySize];
        int[] sampleDescriptionIndexArray = new int[arraySize];
        // read sample to chunk array
        for (int i = 0; i < arraySize; i++) {
          firstChunkArray[i] = data.readInt();
          samplesPerChunkArray[i] = data.readInt();
          sampleDescriptionIndexArray[i] = data.readInt();
        }
        mp4Item.setFirstChunkArray(firstChunkArray);
        mp4Item.setSamplesPerChunkArray(samplesPerChunkArray);
        mp4Item.setSampleDescriptionIndexArray(sampleDescriptionIndexArray);
        atomOffset += atomLength;
        checkOffset(atomOffset, stream);
      }
      // check for STCO_ATOM, CO64_ATOM
      else if ((STCO_ATOM == atomType || CO64_ATOM == atomType) && readSTBL) {
        // skip version and flags
        data.skipBytes(4);
        // use 32-bit for type STCO_ATOM, 64-bit for type CO64_ATOM
        int chunkLength = STCO_ATOM == atomType? 32 : 64;
        // chunkLength is in bits; the array takes numOffsets * chunkLength / 8 bytes, e.g. 100
        // 'co64' entries take 800.
        mp4Item.setChunkOffsetLength(chunkLength);
        // read offset count
        int numOffsets = data.readInt();
log.trace("number of chunk offsets is " + numOffsets);
        mp4Item.setNumChunkOffsets(numOffsets);
        long startOffset = stream.getOffset();
log.trace("chunk offsets start offset is " + startOffset);
        mp4Item.setChunkOffsetsStart(startOffset);
        // skip chunk offset array
        if (numOffsets > 0)
          skipBytesLong(data, (long)numOffsets * chunkLength / 8);
        atomOffset += atomLength;
        checkOffset(atomOffset, stream);
      }
      // check for one of tag atoms under ILST_ATOM
      else if (ilstLevel >= 0 ? metaAtom(atomType) != null : false) {
        // Tag atoms are recognised only inside 'ilst'; the same codes elsewhere go to the plain
        // skip. Each child is a 'data' atom with a 16-byte header of length, type, class and
        // reserved, so metaLength is its payload. The loop bound assumes an 8-byte header on the
        // tag atom itself.
        String metaType = metaAtom(atomType);
        for (int offset = 0; offset < atomLength - 8; ) {
          // read data atom length
          int dataLength = data.readInt();
          // skip data atom type
          data.skipBytes(4);
          // read data class
          int dataClass = data.readInt();
          // skip reserved
          data.skipBytes(4);
          // get data length (atom length minus atom header)
          int metaLength = dataLength - 4 - 4 - 4 - 4;
          // if genre source tag
          if (GENRE_ID3V1_META == atomType) {
            // if class 0 data type
            if (dataClass == 0 || dataClass == 0x12) {
              // loop for all genre id's in atom data
              while (metaLength > 0) {
                // check length at least 2
                if (metaLength < 2) {
                  // An odd payload leaves one byte that cannot form an id; it is skipped as fill
                  // below.
                  log.warning("Warning: incorrect format for 'gnre' atom at offset "
                              + stream.getOffset() + item.getFileInfo());
                  setWarning(true);
                  break;
                }
                // get genre id
                char gnreData = data.readChar();
                // subtract 2-byte id
                metaLength -= 2;
                // if valid genre data
                if (gnreData > 0 && gnreData <= ID3TagReader.ID3V1_GENRES.length) {
                  // add genre name
                  String metaData = metaType + "="
                                    + ID3TagReader.ID3V1_GENRES[gnreData - 1];
                  // Genre ids are 1-based, so id 1 is ID3V1_GENRES[0]. An id of 0 or past the list
                  // adds no tag.
                  log.trace("adding metaAtom tag " + metaData);
                  item.addFileTag(metaData, this);
                }
              }
            }
            // if class 1 or 2
            else if (dataClass == 0x01 || dataClass == 0x02) {
              // get atom data as a string
              checkLength(metaLength, remainingLength());
              byte[] buffer = new byte[metaLength];
              data.readFully(buffer);
              String genre;
              // if class 1
              if (dataClass == 0x01)
                genre = new String(buffer,UTF8_CHARSET);
              // if class 2
              else
                genre = new String(buffer,UTF16BE_CHARSET);
              // skip meta type length
              metaLength = 0;
              String metaData = metaType + "=" + genre;
              log.trace("adding metaAtom tag " + metaData);
              item.addFileTag(metaData, this);
            }
            else {
              log.warning("Warning: unexpected data type " + dataClass
                          + " for 'gnre' atom at offset " + stream.getOffset()
                          + item.getFileInfo());
              setWarning(true);
            }
          }
          else if (TRACKNUM_META == atomType || DISCNUM_META == atomType) {
            // The payload is read as a 4-byte number, then a 2-byte total. For example, 00 00 00
            // 05 00 0C 00 00 gives TRACKNUMBER=5 and TOTALTRACKS=12, and the last 2 bytes are
            // skipped as fill. Zero values add no tag.
            if (metaLength >= 4) {
              // read track or disc number
              int trackNumber = data.readInt();
              // skip track/disc number of atom data
              metaLength -= 4;
              // if track number set
              if (trackNumber > 0) {
                String metaData = metaType + "=" + trackNumber;
                log.trace("adding metaAtom tag " + metaData);
                item.addFileTag(metaData, this);
              }
              // if total tracks or discs set
              if (metaLength >= 2) {
                char maxData = data.readChar();
                // skip total tracks or discs of atom data
                metaLength -= 2;
                // if total tracks set
                if (maxData > 0) {
                  String metaData = (TRACKNUM_META == atomType? "TOTALTRACKS" : "TOTALDISCS") + "=" + (int)maxData;
                  log.trace("adding metaAtom tag " + metaData);
                  item.addFileTag(metaData, this);
                }
              }
            }
          }
          // for all other metadata values
          else {
            String metaData = null;
            // if class 21 (0x15)
            if (dataClass == 21) {
              // Integer class, read by payload width, unsigned for 1 and 2 bytes. Any other width
              // leaves classData at 0, and its bytes are skipped as fill.
              int classData = 0;
              // if 8-bit integer
              if (metaLength == 1) {
                classData = data.readUnsignedByte();
                metaLength -= 1;
              }
              // if 16-bit integer
              else if (metaLength == 2) {
                classData = data.readUnsignedShort();
                metaLength -= 2;
              }
              // if 32-bit integer
              else if (metaLength == 4) {
                classData = data.readInt();
                metaLength -= 4;
              }
              // get string version of integer
              metaData = Integer.toString(classData);
            }
            else {
              // get atom data as a string
              checkLength(metaLength, remainingLength());
              byte[] buffer = new byte[metaLength];
              data.readFully(buffer);
              // skip meta type length
              metaLength = 0;
              // if class 1,9,10,15,25
              if (dataClass == 1 || dataClass == 9 || dataClass == 0xa
                  || dataClass == 0xf || dataClass == 0x19)
                metaData = new String(buffer,UTF8_CHARSET);
              // if class 2
              else if (dataClass == 2)
                metaData = new String(buffer,UTF16BE_CHARSET);
              // unknown class type
              else
                metaData = "?";
            }
            metaData = metaType + "=" + metaData;
            log.trace("adding metaAtom tag " + metaData);
            item.addFileTag(metaData, this);
          }
          // skip any fill bytes at end of atom data
          if (metaLength > 0)
            data.skipBytes(metaLength);
          offset += dataLength;
        }
        atomOffset += atomLength;
        checkOffset(atomOffset, stream);
      }
      else {
        // skip rest of atom content
        skipBytesLong(data, atomLength - atomSize);
        atomOffset += atomLength;
        checkOffset(atomOffset, stream);
      }

      // check for end of one or more atoms
      for (;;) {
        // Closes every container that ends at the current offset, so one atom ending can pop
        // several levels in a single pass. endOffsets.get(atomLevel) is the end of the atom
        // enclosing the current level, and atomTypes.get(parentLevel) is that atom's type. While
        // skipLevel is set, each level deeper than skipLevel is jumped to its end without
        // scanning, then popped. For example, after a non-sound 'hdlr' at level 3, the rest of
        // 'mdia' and then of 'trak' are skipped, and scanning resumes among the children of 'moov'
        // at level 1. Popping level 0 leaves atomLevel at -1, which means end of file.
        int parentLevel = atomLevel - 1;
        // if skipping atoms and subatom of a skipped atom
        if (skipLevel >= 0 && atomLevel > skipLevel && endOffsets.get(atomLevel) > atomOffset) {
          // get number of bytes to skip
          long skipSize = endOffsets.get(atomLevel) - atomOffset;
          // skip to end of skipped atom
          skipBytesLong(data, skipSize);
          atomOffset = endOffsets.get(atomLevel);
          log.trace("skipped atom type: "
                    + atomToString(atomTypes.get(parentLevel))
                    + " level: " + parentLevel + " bytes: " + skipSize);
        }
        // if not at end of parent atom
        else if (atomOffset != endOffsets.get(atomLevel))
          break;
        // if at end of parent atom
        else {
          if (parentLevel >= 0)
            log.trace("scanned atom type: "
                      + atomToString(atomTypes.get(parentLevel))
                      + " level: " + parentLevel + " offset: " + atomOffset);
          // if at end of 'moov' atom
          if (atomLevel == moovLevel) {
            moovScanned = true;
            moovLevel = -1;
          }
          // if at end of 'ilst' atom
          else if (atomLevel == ilstLevel) {
            ilstDone = true;
            ilstLevel = -1;
          }
          // if at end of 'stbl' atom
          else if (atomLevel == stblLevel){
            stblDone = true;
            stblLevel = -1;
          }
        }
        // remove parent atom level
        removeAtomLevel();
        // if at top level
        if (atomLevel < 0)
          break;
      }
      // reset skip atoms level
      skipLevel = -1;
      // if 'moov' scanned, all required atoms read or end of file reached
      if (moovScanned
          || mdhdRead && stsdRead && ilstDone && sttsRead && (stblDone || !readSTBL)
          || atomLevel < 0) {
        // Reached once 'moov' is fully scanned, or once all required atoms are read (sample tables
        // only when readSTBL), or at end of file; && binds before || in the test. Success still
        // requires an audio MIME type from 'stsd'.
        if (item.getAudioMimeType() == null) {
          log.warning("Error: no supported audio type in file " + item.getFileData());
          return(false);
        }
        return(true);
      }
      // read next (separate) atom
      atomSize = 8;
      // Same size rules as the first header: size 0 runs to end of file, size 1 adds a 64-bit
      // size.
      atomLength = data.readInt() & 0x0FFFFFFFFL;
      setAtomType(data.readInt());
      // handle "64-bit length"
      if (atomLength == 0) {
        atomLength = fileLength - atomOffset;
      } else if (atomLength == 1) {
        atomLength = data.readLong();
        atomSize += 8;
      }
    } while (true);
  }

  /**
    Returns the number of file bytes after the current stream offset.
  */
  private long remainingLength() throws IOException {
    // Bounded by the file length, not by the enclosing atom.
    return item.getFileLength() - stream.getOffset();
  }

  /**
    Checks that a length read from the file fits in the available bytes.
  */
  private static void checkLength(long length, long available) {
    // Negative lengths come from sizes smaller than their fixed part, e.g. a descLength of 4 gives
    // 4 - 8 = -4. Both these and lengths past end of file throw FileReadException before any array
    // is allocated.
    if (length < 0 || length > available)
      throw new FileReadException("length: " + length
                                  + " available: " + available);
  }

  /**
    Supported brand types.
  */
  private static boolean checkBrand(int brand) {
    // Used for the major brand and each compatible brand; one match is enough.
    boolean valid = false;
    if (MP42_BRAND == brand)
      valid = true;
    else if (M4A_BRAND == brand)
      valid = true;
    else if (ISOM_BRAND == brand)
      valid = true;
    else if (ISO2_BRAND == brand)
      valid = true;
    else if (ISO6_BRAND == brand)
      valid = true;
    return(valid);
  }

  /**
    Get metadata tag for MP4 metadata atom.
  */
  private static String metaAtom(int atomType) {
    // Both genre codes map to GENRE. null marks an atom that is not a tag, which the 'ilst' branch
    // uses as its filter.
    String meta = null;
    if (TITLE_META == atomType)
      meta = "TITLE";
    else if (DATE_META == atomType) {
      meta = "DATE";
    }
    else if (COMPOSER_META == atomType)
      meta = "COMPOSER";
    else if (GENRE_ID3V1_META == atomType)
      meta = "GENRE";
    else if (GENRE_CUSTOM_META == atomType)
      meta = "GENRE";
    else if (ARTIST_META == atomType)
      meta = "ARTIST";
    else if (ALBUM_META == atomType)
      meta = "ALBUM";
    else if (TRACKNUM_META == atomType)
      meta = "TRACKNUMBER";
    else if (DISCNUM_META == atomType)
      meta = "DISCNUMBER";
    else if (ALBUMARTIST_META == atomType)
      meta = "ALBUMARTIST";
    else if (ALBUMSORT_META == atomType)
      meta = "ALBUMSORT";
    else if (ALBUMARTISTSORT_META == atomType)
      meta = "ALBUMARTISTSORT";
    else if (ARTISTSORT_META == atomType)
      meta = "ARTISTSORT";
    else if (COMPOSERSORT_META == atomType)
      meta = "COMPOSERSORT";
    else if (TITLESORT_META == atomType)
      meta = "TITLESORT";
    else if (COMPILATION_META == atomType)
      meta = "COMPILATION";
    else if (LYRICS_META == atomType)
      meta = "LYRICS";
    else if (CONTENTGROUP_META == atomType)
      meta = "CONTENTGROUP";
    else if (BPM_META == atomType)
      meta = "BPM";
    else if (COMMENT_META == atomType)
      meta = "COMMENT";
    else if (COPYRIGHT_META == atomType)
      meta = "COPYRIGHT";
    else if (ENCODEDBY_META == atomType)
      meta = "ENCODEDBY";
    else if (ORIGINALARTIST_META == atomType)
      meta = "ORIGINALARTIST";
    else if (CONDUCTOR_META == atomType)
      meta = "CONDUCTOR";
    else if (WORK_META == atomType)
      meta = "WORK";
    else if (MOVEMENT_META == atomType)
      meta = "MOVEMENT";
    else if (MOVEMENTNUMBER_META == atomType)
      meta = "MOVEMENTNUMBER";
    else if (MOVEMENTTOTAL_META == atomType)
      meta = "MOVEMENTTOTAL";
    return(meta);
  }
}

package com.lansalor.reader;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.path.PathUtil;

/**
 * Base class for file readers used to parse and extract metadata from audio files.
 * <p>
 * This abstract class provides common functionality for all file reader implementations
 * including stream management, error handling, and media type specific parsing.
 * Concrete implementations exist for various audio formats (MP3, MP4, FLAC, etc.).
 * </p>
 * <p><b>Features:</b></p>
 * <ul>
 *   <li>Stream-based file reading with position tracking</li>
 *   <li>Common error handling for audio parsing</li>
 *   <li>Support for various media metadata extraction</li>
 * </ul>
 *
 */
public abstract class FileReader {

    protected static final String JPEG_MIME_TYPE = "image/jpeg";
    protected static final String JPG_MIME_TYPE = "image/jpg";
    protected static final String PNG_MIME_TYPE = "image/png";
    protected static final String GIF_MIME_TYPE = "image/gif";
    protected static final String BMP_MIME_TYPE = "image/bmp";
    /**
     * The leading zero leaves the top byte empty, so this equals the three bytes "ID3" read as a
     * 24-bit big-endian value, 0x00494433.
     */
    protected static final int ID3V2_MARKER = toInt(0, 'I', 'D', '3');
    protected static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    protected static final Charset UTF16BE_CHARSET = StandardCharsets.UTF_16BE;
    protected DataInputStream data;
    protected CustomInputStream stream;
    protected AudioItemData item;
    protected Log log;
    private boolean warning;

    /**
     * Custom exception for file reading errors.
     */
    protected static class FileReadException extends RuntimeException {
        
        /**
         * Constructs a new exception with a detailed message.
         *
         * @param message The detail message
         */
        public FileReadException(String message) {
            super(message);
        }
    }

    /**
     * Base constructor for all file reader implementations.
     *
     * @param data the DataInputStream for reading primitive types
     * @param stream the CustomInputStream for position tracking and buffering
     * @param item the AudioItemData to store extracted metadata
     * @param log the logging utility for error reporting
     */
    public FileReader(DataInputStream data, CustomInputStream stream, AudioItemData item, Log log) {
        // data is expected to wrap stream, as readAudioStream arranges; otherwise the offsets in
        // log messages and in checkOffset would not follow the reads.
        this.data = data;
        this.stream = stream;
        this.item = item;
        this.log = log;
    }

    /**
     * Opens the file at the given path, records its length in the resource
     * and reads its audio data with the reader for the given MIME type.
     *
     * @param filePath the path to the file
     * @param mimeType the MIME type of the file to parse
     * @param item the AudioResource to populate
     * @param log the logging utility
     * @return true if the file was read successfully, false otherwise
     */
    public static boolean readAudioData(Path filePath, MIMEType mimeType, AudioResource item, Log log) {

        InputStream stream = null;
        try {
            // A failure either to open the file or to read its size is logged as not found and
            // returns false.
            stream = PathUtil.newInputStream(filePath);
            item.setFileLength(Files.readAttributes(filePath, BasicFileAttributes.class).size());
        } catch (IOException e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e2) {
                }
            }
            log.debug("FileReader: file not found: " + PathUtil.toString(filePath));
            return false;
        }

        // Reading from a path always passes true for subsong; readFileData closes the stream when
        // parsing ends.
        return readAudioStream(stream, mimeType, item, true, log);
    }

    public static boolean readAudioStream(InputStream audioStream, MIMEType mimeType, AudioItemData item, boolean subsong,
                                          Log log)
    {
        // The DataInputStream is layered on the counting stream so that every primitive read
        // advances its offset.
        CustomInputStream stream = new CustomInputStream(audioStream, log);
        DataInputStream data = new DataInputStream(stream);

        FileReader fileReader = createFileReader(mimeType, data, stream, item, subsong, log);
        if (fileReader == null) {
            log.debug("FileReader: no file reader available for MIME type " + mimeType);
            // Closing data also closes the wrapped streams, since no reader takes ownership of
            // them here.
            try {
                data.close();
            } catch (IOException e) {
            }
            return false;
        }

        // Ownership of the stream passes to the reader, which closes it whether parsing succeeds
        // or fails.
        return fileReader.readFileData();
    }

    /**
     * Instantiates the appropriate file reader implementation for the given MIME type.
     * <p>
     * This factory method creates the correct FileReader subclass based on the
     * file's MIME type, handling all supported audio formats.
     * </p>
     *
     * @param mimeType the MIME type identifying the file format
     * @param data the DataInputStream for reading the file
     * @param stream the CustomInputStream for position tracking
     * @param item the AudioItemData to populate with metadata
     * @param subsong flag passed on to the MP4 reader
     * @param log the logging utility
     * @return the appropriate FileReader instance, or null if format unsupported
     */
    private static FileReader createFileReader(MIMEType mimeType, DataInputStream data, CustomInputStream stream,
                                               AudioItemData item, boolean subsong, Log log)
    {
        FileReader fileReader;
        // MIME types are compared by reference, so mimeType must be one of the MIMEType constants;
        // any other value yields null.
        if (mimeType == MIMEType.FLAC)
            fileReader = new FLACFileReader(data, stream, item, log);
        else if (mimeType == MIMEType.MP4 || mimeType == MIMEType.M4A)
            fileReader = new MP4FileReader(data, stream, item, subsong, log);
        else if (mimeType == MIMEType.MPEG)
            fileReader = new MPEGFileReader(data, stream, item, log);
        else if (mimeType == MIMEType.AIFF)
            fileReader = new AIFFFileReader(data, stream, item, log);
        else if (mimeType == MIMEType.WAVE)
            fileReader = new WaveFileReader(data, stream, item, log);
        else if (mimeType == MIMEType.AAC)
            fileReader = new ADTSFileReader(data, stream, item, log);
        else if (mimeType == MIMEType.OGG)
            fileReader = new OggFileReader(data, stream, item, log);
        else if (mimeType == MIMEType.DSF)
            fileReader = new DSFFileReader(data, stream, item, log);
        else if (mimeType == MIMEType.DFF)
            fileReader = new DFFFileReader(data, stream, item, log);
        else
            fileReader = null;
        return fileReader;
    }

    public static AudioResource createAudioResource(MIMEType mimeType, String relativePath) {
        AudioResource resource;
        // Only MP4 and M4A get the subclass that can hold sample and chunk tables.
        if (mimeType == MIMEType.MP4 || mimeType == MIMEType.M4A)
            resource = new MP4AudioResource(relativePath);
        else
            resource = new AudioResource(relativePath);
        return resource;
    }

    /**
     * Entry point for file parsing with comprehensive error handling.
     * <p>
     * This method wraps the actual parsing logic with robust error handling for
     * various exception types that might occur during parsing.
     * </p>
     *
     * @return true if parsing was successful, false otherwise
     */
    public boolean readFileData() {
        // Every failure is logged and turned into false, so callers see only success or failure.
        try {
            return readFile();
        } catch (ClosedByInterruptException e) {
            // ClosedByInterruptException is an IOException, so its catch must come first; an
            // interrupted read is logged only at debug level.
            log.debug(e.toString() + " at offset " + stream.getOffset() + item.getFileInfo());
            return false;
        } catch (EOFException e) {
            // EOFException is also an IOException and must stay ahead of the general IOException
            // catch.
            log.warning("Error: unexpected end of file at offset " + stream.getOffset() + item.getFileInfo());
            return false;
        } catch (IOException e) {
            log.warning("Error: " + e + " at offset " + stream.getOffset() + item.getFileInfo());
            return false;
        } catch (FileReadException e) {
            // FileReadException is a RuntimeException, so it is caught first and reported as an
            // internal error, for example after a failed checkOffset.
            log.reportErrorEx("LansaLor internal error: " + e.getMessage() + item.getFileInfo(), e);
            return false;
        } catch (RuntimeException e) {
            log.reportErrorEx("Error: exception reading file " + item.getFileData(), e);
            return false;
        } catch (OutOfMemoryError e) {
            // Running out of memory while parsing fails only this file instead of propagating.
            log.println("Error: " + e + " at offset " + stream.getOffset() + item.getFileInfo());
            return false;
        } finally {
            try {
                // This runs on success too, so readFile implementations need not close the stream.
                data.close();
            } catch (IOException e2) {
            }
        }
    }

    /**
     * Performs the actual file parsing logic specific to each audio format.
     * <p>
     * This abstract method must be implemented by subclasses to handle the
     * format-specific parsing of audio content and metadata.
     * </p>
     *
     * @return true if parsing was successful, false otherwise
     * @throws java.io.IOException if an I/O error occurs during reading
     */
    abstract protected boolean readFile() throws java.io.IOException;

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    // ------------------------------
    // Image parsing methods
    // ------------------------------

    /**
     * Extracts JPEG image dimensions from JPEG format data.
     * <p>
     * This method parses JPEG markers to locate and extract the Start of Frame
     * marker that contains the image dimensions.
     * </p>
     *
     * @return the number of bytes read from the stream
     * @throws java.io.IOException if an I/O error occurs during reading
     */
    protected int readImageDimensionsJPEG() throws java.io.IOException {
        int totalSize = 0;

        // A JPEG must begin with the SOI marker FFD8; otherwise only these two bytes are consumed.
        int marker = data.readUnsignedShort();
        totalSize += 2; // 2 bytes read
        if (marker != 0xffd8) {
            log.debug("didn't find SOI marker in JPEG image");
            return totalSize;
        }

        for (;;) {
            // Each segment has a two-byte marker and a two-byte length that counts itself but not
            // the marker, hence the skip of size - 2.
            int marker2 = data.readUnsignedShort();
            int size = data.readUnsignedShort();
            totalSize += 4; // marker and size read
            
            // SOF markers C0 to CF, leaving out C4, C8 and CC, which are not frame headers.
            if (marker2 == 0xffc0 || marker2 == 0xffc1 || marker2 == 0xffc2 || marker2 == 0xffc3 ||
                marker2 == 0xffc5 || marker2 == 0xffc6 || marker2 == 0xffc7 ||
                marker2 == 0xffc9 || marker2 == 0xffca || marker2 == 0xffcb ||
                marker2 == 0xffcd || marker2 == 0xffce || marker2 == 0xffcf)
            {
                break;
            } else if (marker2 == 0xffd9 || marker2 == 0xffda || (marker2 & 0xff00) != 0xff00) {
                log.debug("didn't find SOF marker in JPEG image");
                return totalSize;
            }

            data.skipBytes(size - 2);
            totalSize += size - 2; // skipped bytes
        }

        // The SOF payload starts with one precision byte, followed by height before width.
        data.skipBytes(1);
        int imageHeight = data.readUnsignedShort();
        int imageWidth = data.readUnsignedShort();
        totalSize += 5; // 5 bytes read
        log.trace("JPEG image width=" + imageWidth + " height=" + imageHeight);
        item.setPictureHeight(imageHeight);
        item.setPictureWidth(imageWidth);
        
        // Example: SOI, a 16-byte APP0 segment, then SOF0 gives 2 + 4 + 14 + 4 + 5 = 29 bytes
        // consumed.
        return totalSize;
    }

    /**
     * Extracts PNG image dimensions from PNG format data.
     * <p>
     * This method parses the IHDR chunk which contains the image width and height.
     * </p>
     *
     * @return the number of bytes read from the stream
     * @throws java.io.IOException if an I/O error occurs during reading
     */
    protected int readImageDimensionsPNG() throws java.io.IOException {
        int totalSize = 0;

        long sig = data.readLong();
        totalSize += 8; // 8 bytes read
        // The eight-byte PNG signature is compared as one big-endian long.
        if (sig != 0x89504e470d0a1a0aL) {
            log.debug("didn't find PNG header in PNG image");
            return totalSize;
        }

        int chunkLength = data.readInt(); // chunk length
        int tag = data.readInt(); // chunk type
        totalSize += 8; // Update totalSize based on the read bytes

        // The first chunk must be IHDR with its fixed 13-byte length; width comes before height,
        // both big-endian.
        if (chunkLength != 13 || tag != 0x49484452) {
            log.debug("didn't find IHDR chunk in PNG image");
            return totalSize;
        }

        int imageWidth = data.readInt();
        int imageHeight = data.readInt();
        totalSize += 8; // 8 bytes read
        log.trace("PNG image width=" + imageWidth + " height=" + imageHeight);
        item.setPictureWidth(imageWidth);
        item.setPictureHeight(imageHeight);
        
        // Returns 8, 16 or 24, depending on how far the header checks got.
        return totalSize;
    }

    /**
     * Extracts BMP image dimensions from BMP format data.
     *
     * @return the number of bytes read from the stream
     * @throws java.io.IOException if an I/O error occurs during reading
     */
    protected int readImageDimensionsBMP() throws java.io.IOException {
        int totalSize = 0;

        byte c1 = data.readByte();
        byte c2 = data.readByte();
        totalSize += 2; // 2 bytes read
        if (c1 != 'B' || c2 != 'M') {
            log.debug("didn't find BMP header in BMP image");
            return totalSize;
        }

        // This passes the remaining 12 bytes of the 14-byte file header and the 4-byte info header
        // size, so width starts at offset 18.
        data.skipBytes(16); // Skip 16 bytes
        totalSize += 16; // 16 bytes skipped

        // Read width and height as integers (little-endian)
        int imageWidth = (data.readByte() & 0xff) | ((data.readByte() & 0xff) << 8) | ((data.readByte() & 0xff) << 16) | (data.readByte() << 24);
        // The top byte is left unmasked so the sign survives; BMP uses a negative height for
        // top-down rows.
        int imageHeight = (data.readByte() & 0xff) | ((data.readByte() & 0xff) << 8) | ((data.readByte() & 0xff) << 16) | (data.readByte() << 24);
        totalSize += 8; // 8 bytes read

        log.trace("BMP image width=" + imageWidth + " height=" + imageHeight);
        item.setPictureWidth(imageWidth);
        item.setPictureHeight(imageHeight);

        // Returns 26 after a full read, or 2 when the signature does not match.
        return totalSize;
    }

    /**
     * Extracts GIF image dimensions from GIF format data.
     *
     * @return the number of bytes read from the stream
     * @throws java.io.IOException if an I/O error occurs during reading
     */
    protected int readImageDimensionsGIF() throws java.io.IOException {
        int totalSize = 0;

        byte c1 = data.readByte();
        byte c2 = data.readByte();
        byte c3 = data.readByte();
        byte c4 = data.readByte();
        byte c5 = data.readByte();
        byte c6 = data.readByte();
        totalSize += 6; // 6 bytes read
        
        // Both GIF87a and GIF89a are accepted.
        if (c1 != 'G' || c2 != 'I' || c3 != 'F' || c4 != '8' || (c5 != '9' && c5 != '7') || c6 != 'a') {
            log.debug("didn't find GIF header in GIF image");
            return totalSize;
        }

        // Read width and height as 16-bit little-endian integers
        int imageWidth = (data.readByte() & 0xff) | ((data.readByte() & 0xff) << 8);
        int imageHeight = (data.readByte() & 0xff) | ((data.readByte() & 0xff) << 8);
        totalSize += 4; // 4 bytes read

        log.trace("GIF image width=" + imageWidth + " height=" + imageHeight);
        item.setPictureWidth(imageWidth);
        item.setPictureHeight(imageHeight);

        // Returns 10 after a full read, or 6 when the signature does not match; both sizes are
        // unsigned, 0 to 65535.
        return totalSize;
    }

    /**
     * Determines the MIME type of an embedded image by examining its header bytes.
     * <p>
     * This method identifies various image formats by looking for their
     * characteristic magic numbers in the file header.
     * </p>
     *
     * @param len the number of bytes to skip before the image header
     * @return the MIME type string, or null if format not recognized
     * @throws IOException if an I/O error occurs during reading
     */
    protected String getMimeType(int len) throws IOException {
        // Eleven bytes cover the longest test, the JPEG APPn identifier that ends at index 10.
        byte[] header = new byte[11];
        // The mark limit covers both the skip and the header read, and reset returns to the mark,
        // so this method consumes nothing. Fewer than len + 11 remaining bytes throw EOFException.
        data.mark(len+header.length);
        data.skipBytes(len);
        data.readFully(header);
        data.reset();

        // JFIF is SOI then APP0, with bytes 4 and 5 holding the segment length, then "JFIF" and a
        // zero byte. A JPEG whose first segment is neither APP0 JFIF nor APP1 Exif returns null.
        if (header[0] == (byte)0xff && header[1] == (byte)0xd8 && header[2] == (byte)0xff && header[3] == (byte)0xe0 &&
                header[6] == (byte)'J' && header[7] == (byte)'F' && header[8] == (byte)'I' && header[9] == (byte)'F' && header[10] == 0)
        {
            return JPEG_MIME_TYPE;
        }
        if (header[0] == (byte)0xff && header[1] == (byte)0xd8 && header[2] == (byte)0xff && header[3] == (byte)0xe1 &&
                header[6] == (byte)'E' && header[7] == (byte)'x' && header[8] == (byte)'i' && header[9] == (byte)'f' && header[10] == 0)
        {
            return JPEG_MIME_TYPE;
        }
        if (header[0] == (byte)0x89 && header[1] == (byte)0x50 && header[2] == (byte)0x4e && header[3] == (byte)0x47 &&
                header[4] == (byte)0x0d && header[5] == (byte)0x0a && header[6] == (byte)0x1a && header[7] == (byte)0x0a)
        {
            return PNG_MIME_TYPE;
        }
        if (header[0] == (byte)'G' && header[1] == (byte)'I' && header[2] == (byte)'F' && header[3] == (byte)'8' &&
                (header[4] == (byte)'9' || header[4] == (byte)'7') && header[5] == (byte)'a')
        {
            return GIF_MIME_TYPE;
        }
        // BMP is matched on its two-byte signature alone.
        if (header[0] == (byte)'B' && header[1] == (byte)'M') {
            return BMP_MIME_TYPE;
        }
        return null;
    }


    // ------------------------------
    // File structure parsing helper methods
    // ------------------------------

    /**
     * Converts four characters to an integer representation.
     * <p>
     * This is commonly used for identifying chunk types and atom names
     * in various audio formats.
     * </p>
     *
     * @param c1 first character
     * @param c2 second character
     * @param c3 third character
     * @param c4 fourth character
     * @return the integer representation
     */
    protected static int toInt(char c1, char c2, char c3, char c4) {
        // Packs four characters big-endian, keeping only the low eight bits of the last three.
        // Example: 'f','t','y','p' gives 0x66747970.
        return (c1 << 24) | ((c2 & 0xff) << 16) | ((c3 & 0xff) << 8) | (c4 & 0xff);
    }

    /**
     * Converts a leading byte value and three characters to an integer representation.
     * <p>
     * This is commonly used for identifying chunk types and atom names
     * in various audio formats.
     * </p>
     *
     * @param c1 first byte value
     * @param c2 second character
     * @param c3 third character
     * @param c4 fourth character
     * @return the integer representation
     */
    protected static int toInt(int c1, char c2, char c3, char c4) {
        // The int first parameter allows a leading byte that is not a character, as in
        // ID3V2_MARKER.
        return (c1 << 24) | ((c2 & 0xff) << 16) | ((c3 & 0xff) << 8) | (c4 & 0xff);
    }

    /**
     * Converts a 4-byte array to an integer value.
     * <p>
     * Used for parsing multi-byte integer values from binary data.
     * </p>
     *
     * @param buf byte array containing the integer
     * @param offset offset within the array
     * @return the integer value
     */
    protected static int toInt4(byte[] buf, int offset) {
        // The result is a signed big-endian value. The first byte's sign extension shifts out, so
        // bytes 80 00 00 00 give Integer.MIN_VALUE.
        return (buf[offset] << 24) | ((buf[offset+1] & 0xff) << 16) | ((buf[offset+2] & 0xff) << 8) | (buf[offset+3] & 0xff);
    }

    protected static int toInt2(byte[] buf, int offset) {
        // The result is an unsigned big-endian value from 0 to 65535, so bytes FF FF give 65535.
        return ((buf[offset] & 0xff) << 8) | (buf[offset+1] & 0xff);
    }

    /**
     * Converts an integer representation of an atom to a printable string.
     * <p>
     * This is commonly used for debugging and logging atom names in MP4/M4A files.
     * </p>
     *
     * @param val the integer representation of the atom
     * @return the printable string
     */
    protected static String atomToString(int val) {
        // This reverses toInt, and each byte becomes the char of the same value. Zero prints as
        // "(null)" instead of four NUL characters.
        if (val != 0) {
            char[] buf = new char[4];
            buf[0] = (char)(val >>> 24);
            buf[1] = (char)((val >>> 16) & 0xff);
            buf[2] = (char)((val >>> 8) & 0xff);
            buf[3] = (char)(val & 0xff);
            return new String(buf);
        } else {
            return "(null)";
        }
    }

    /**
     * Validates that the current stream position matches the expected offset.
     * <p>
     * This is used to verify the integrity of the parsing process and detect
     * potential issues with file structure or parsing logic.
     * </p>
     *
     * @param offset the expected offset
     * @param stream the CustomInputStream to check
     * @throws FileReadException if offset doesn't match
     */
    protected static void checkOffset(long offset, CustomInputStream stream) {
        // A mismatch throws FileReadException, which readFileData reports as an internal error.
        if (offset != stream.getOffset())
            throw new FileReadException("expected offset " + offset + ", stream offset " + stream.getOffset());
    }

    protected static void skipBytesLong(DataInputStream is, long skip) throws IOException {
        // skipBytes takes an int, so longer skips are split. Example: 3,000,000,000 skips as
        // 2,147,483,647 then 852,516,353. A zero or negative skip does nothing.
        while (skip > 0L) {
            int delta = (int) (skip > Integer.MAX_VALUE ? Integer.MAX_VALUE : skip);
            is.skipBytes(delta);
            skip -= delta;
        }
    }

    // ------------------------------
    // MIME type validation methods
    // ------------------------------

    protected boolean checkMIMEType(String s) {
        // Type and subtype split at the first '/', so a second '/' fails the subtype check.
        int i = s.indexOf('/');
        if (i == -1)
            return false;
        String type = s.substring(0, i);
        // The seven top-level types and "X-" extension tokens are accepted, compared
        // case-sensitively.
        if (!"application".equals(type) && !"audio".equals(type) && !"image".equals(type) &&
            !"message".equals(type) && !"multipart".equals(type) && !"text".equals(type) &&
            !"video".equals(type) &&
            !(type.startsWith("X-") && checkMIMEToken(type.substring(2))))
        {
            return false;
        }
        if (!checkMIMEToken(s.substring(i + 1)))
            return false;
        return true;
    }

    /**
     * Subtypes follow the same token rule as each half of a full type.
     */
    protected boolean checkMIMESubtype(String s) {
        return checkMIMEToken(s);
    }

    private boolean checkMIMEToken(String s) {
        // Empty tokens are rejected. Accepted characters run from 33 to 127, minus the listed
        // punctuation.
        if (s.length() > 0) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // control characters, space, tspecials
                if (c < 33 || c > 127 || c == '(' || c == ')' ||
                    c == '<' || c == '>' || c == '@' || c == ',' || c == ';' ||
                    c == ':' || c == '\\' || c == '"' || c == '/' ||
                    c == '[' || c == ']' || c == '?' || c == '=')
                {
                    return false;
                }
            }
            return true;
        } else
            return false;
    }

}

/*
 * Reads the metadata of an audio file by choosing a format-specific subclass from the MIME type
 * and running it over one shared stream. readAudioData opens the file, stores its size on the
 * resource, wraps the input in a CustomInputStream and a DataInputStream, and hands both to the
 * reader that createFileReader picks. Subclasses read typed values through data, while stream
 * supplies the current offset for log messages and checkOffset. readFileData runs the subclass's
 * readFile, turns each kind of failure into a log entry and a false result, and always closes the
 * stream. The static helpers give subclasses JPEG and PNG picture sizes, four-character code
 * packing and long skips.
 */
package com.lansalor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.path.PathUtil;

public abstract class FileReader
{
    /**
     * Packs a zero high byte followed by the three characters, giving 0x00494433.
     */
    protected static final int ID3V2_MARKER = toInt(0,'I','D','3');

    /**
     * Layered directly on stream, so every byte read through data moves the offset that stream
     * reports.
     */
    protected DataInputStream data;
    protected CustomInputStream stream;
    protected AudioItemData item;
    protected Log log;
    /**
     * Only read and written through isWarning and setWarning; nothing in this class sets it.
     */
    private boolean warning;

    //----------------------------------------

    public FileReader(DataInputStream data,CustomInputStream stream,AudioItemData item,Log log)
    {
        this.data = data;
        this.stream = stream;
        this.item = item;
        this.log = log;
    }

    //----------------------------------------
    // class methods

    public static boolean readAudioData(Path path,MIMEType mimeType,AudioResource resource,Log log)
    {
        InputStream inStr;

        // The file size is stored before any parsing, so it is set even when no reader exists for
        // the MIME type.
        try
        {
            inStr = PathUtil.newInputStream(path);
            resource.setFileLength(Files.readAttributes(path,BasicFileAttributes.class).size());
        }
        catch (IOException e)
        {
            log.debug("FileReader: file not found: "+PathUtil.toString(path));
            return false;
        }

        CustomInputStream stream = new CustomInputStream(inStr,log);
        DataInputStream data = new DataInputStream(stream);

        // The reader receives the AudioResource as its AudioItemData, so parsed values land on the
        // caller's resource.
        FileReader fileReader = createFileReader(mimeType,data,stream,resource,log);
        if (fileReader == null)
        {
            log.debug("FileReader: no file reader available for MIME type "+mimeType);

            // With no reader, readFileData never runs and so never reaches its finally block; the
            // stream is closed here so the file is not left open.
            try
            {
                data.close();
            }
            catch (IOException e) {}

            return false;
        }

        return fileReader.readFileData();
    }
    
    /**
     * Returns null for any MIME type not listed, which readAudioData reports as a failed read. MP4
     * and M4A share one reader class.
     */
    private static FileReader createFileReader(MIMEType mimeType, DataInputStream data, CustomInputStream stream, AudioItemData item, Log log)
    {
        FileReader reader = null;
        
        if (mimeType == MIMEType.FLAC)
            reader = new FLACFileReader(data,stream,item,log);
        else
            if (mimeType == MIMEType.MP4 || mimeType == MIMEType.M4A)
                reader = new MP4FileReader(data,stream,item,true,log);
            else
                if (mimeType == MIMEType.MPEG)
                    reader = new MPEGFileReader(data,stream,item,log);
                else
                    if (mimeType == MIMEType.AIFF)
                        reader = new AIFFFileReader(data,stream,item,log);
                    else
                        if (mimeType == MIMEType.WAVE)
                            reader = new WaveFileReader(data,stream,item,log);
                        else
                            if (mimeType == MIMEType.AAC)
                                reader = new ADTSFileReader(data,stream,item,log);
                            else
                                if (mimeType == MIMEType.DSF)
                                    reader = new DSFFileReader(data,stream,item,log);
                                else
                                    if (mimeType == MIMEType.DFF)
                                        reader = new DFFFileReader(data,stream,item,log);

        return reader;
    }

    /**
     * Pairs with createFileReader: the MP4 and M4A types, which get an MP4FileReader, also get an
     * MP4AudioResource, and every other type gets a plain AudioResource.
     */
    public static AudioResource createAudioResource(MIMEType mimeType, String location)
    {
        AudioResource resource;

        if (mimeType == MIMEType.MP4 || mimeType==MIMEType.M4A)
            resource = new MP4AudioResource(location);
        else
            resource = new AudioResource(location);

        return resource;
    }

    /**
     * The catch order matters: EOFException is a subclass of IOException and must come first to
     * get its own message. FileReadException, raised by checkOffset, is reported as an internal
     * error, and other runtime exceptions and OutOfMemoryError are logged rather than propagated.
     * Every path returns false except a normal return from readFile.
     */
    public boolean readFileData()
    {
        try
        {
            return readFile();
        }
        catch (EOFException e)
        {
            log.warning("Error: unexpected end of file at offset "+stream.getOffset()+this.item.getFileInfo());
            return false;
        }
        catch (IOException e)
        {
            log.warning("Error: "+e+" at offset "+stream.getOffset()+this.item.getFileInfo());
            return false;
        }
        catch (FileReadException e)
        {
            log.reportErrorEx("LansaLor internal error: "+e.getMessage()+this.item.getFileInfo(),e);
            return false;
        }
        catch (RuntimeException e)
        {
            log.reportErrorEx("Error: exception reading file "+this.item.getFileData(),e);
            return false;
        }
        catch (OutOfMemoryError e)
        {
            log.println("Error: "+e+" at offset "+stream.getOffset()+this.item.getFileInfo());
            return false;
        }
        finally
        {
            // Runs on every path, including success, so a FileReader instance can read its stream
            // only once.
            try
            {
                data.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    //----------------------------------------
    // instance methods

    protected abstract boolean readFile() throws IOException;

    public boolean isWarning()
    {
        return warning;
    }

    public void setWarning(boolean warning)
    {
        this.warning = warning;
    }

    //----------------------------------------

    protected int readImageDimensionsJPEG() throws IOException
    {
        int dataRead = 0;
        int ident = this.data.readUnsignedShort();
        dataRead += 2;

        if (ident != 0xFFD8)
        {
            this.log.debug("didn't find SOI marker in JPEG image");
            return dataRead;
        }

        for (;;)
        {
            ident = this.data.readUnsignedShort();
            // The length is read for every marker, including the ones that end the loop.
            int len = this.data.readUnsignedShort();
            dataRead += 4;

            // SOF markers

            if (ident == 0xFFC0 || ident == 0xFFC1 || ident == 0xFFC2 || ident == 0xFFC3 ||
                    ident == 0xFFC5 || ident == 0xFFC6 || ident == 0xFFC7 ||
                    ident == 0xFFC9 || ident == 0xFFCA || ident == 0xFFCB ||
                    ident == 0xFFCD || ident == 0xFFCE || ident == 0xFFCF)
            {
                // In a start-of-frame segment a one-byte sample precision comes before the height
                // and the width.
                this.data.skipBytes(1);
                int height = this.data.readUnsignedShort();
                int width = this.data.readUnsignedShort();
                dataRead += 5;

                this.log.debug("JPEG image width=" + width + " height=" + height);
                this.item.setPictureHeight(height);
                this.item.setPictureWidth(width);

                break;
            }

            // stop at EOI, SOS or a non-marker; otherwise skip the segment

            if (ident == 0xFFD9 || ident == 0xFFDA || (ident & 0xFF00) != 0xFF00)
            {
                this.log.debug("didn't find SOF marker in JPEG image");
                break;
            }

            // The segment length includes its own two bytes. For example, a marker with len 16
            // skips 14 more bytes, adding 18 to dataRead in total for that segment.
            this.data.skipBytes(len - 2);

            dataRead += len - 2;
        }

        return dataRead;
    }

    //----------------------------------------

    protected int readImageDimensionsPNG() throws IOException
    {
        int dataRead = 0;

        long header = this.data.readLong();
        dataRead += 8;

        if (header != 0x89504E470D0A1A0AL)
        {
            this.log.debug("didn't find PNG header in PNG image");
            return dataRead;
        }

        int len = this.data.readInt();
        int id = this.data.readInt();
        dataRead += 8;

        if (len != 13 || id != ((((int)'I') << 24) | (((int)'H') << 16) | (((int)'D') << 8) | (((int)'R') << 0)))
        {
            this.log.debug("didn't find IHDR chunk in PNG image");
            return dataRead;
        }

        int width = this.data.readInt();
        int height = this.data.readInt();
        dataRead += 8;

        this.log.debug("PNG image width=" + width + " height=" + height);

        this.item.setPictureWidth(width);
        this.item.setPictureHeight(height);

        return dataRead;
    }

    //----------------------------------------

    protected static int toInt(char ch0,char ch1,char ch2,char ch3)
    {
        return (((int) ch0) << 24) | ((((int) ch1) & 0xFF) << 16) | ((((int) ch2) & 0xFF) << 8) | (((int) ch3) & 0xFF);
    }

    //----------------------------------------

    protected static int toInt(int first,char ch1,char ch2,char ch3)
    {
        return (first << 24) | ((((int) ch1) & 0xFF) << 16) | ((((int) ch2) & 0xFF) << 8) | (((int) ch3) & 0xFF);
    }

    //----------------------------------------

    protected static int toInt(byte[] bytes,int offset)
    {
        return (((int) bytes[offset+0]) << 24) |
               ((((int) bytes[offset+1]) & 0xFF) << 16) |
               ((((int) bytes[offset+2]) & 0xFF) << 8) |
               (((int) bytes[offset+3]) & 0xFF);
    }

    //----------------------------------------

    protected static String atomToString(int atom)
    {
        if (atom != 0)
        {
            char[] ch = new char[4];
            ch[0] = (char) (atom >>> 24);
            ch[1] = (char) ((atom >>> 16) & 0xFF);
            ch[2] = (char) ((atom >>> 8) & 0xFF);
            ch[3] = (char) (atom & 0xFF);

            return new String(ch);
        }

        return "(null)";
    }

    //----------------------------------------

    protected static void checkOffset(long offset,CustomInputStream stream)
    {
        if (offset != stream.getOffset())
            throw new FileReadException("expected offset "+offset+", stream offset "+stream.getOffset());
    }

    //----------------------------------------
    // inner classes
    
    private static class FileReadException extends RuntimeException
    {
        public FileReadException(String message)
        {
            super(message);
        }
    }

    //----------------------------------------

    protected static void skipBytesLong(DataInputStream data,long amount) throws IOException
    {
        while (amount > 0L)
        {
            int now = (int) (amount > Integer.MAX_VALUE ? Integer.MAX_VALUE : amount);

            data.skipBytes(now);
            amount -= now;
        }
    }
}

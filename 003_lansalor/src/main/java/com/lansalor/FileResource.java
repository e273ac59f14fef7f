/*
 * Serves a file's bytes over HTTP through a producer-consumer pipeline. A ReaderThread fills a
 * ring of five 16384-byte buffers from the file while the calling thread writes them to the
 * response. open must run first, because it creates the inherited input stream that the reader
 * thread consumes; writeData then starts the reader, and close interrupts and joins it. Both
 * threads walk the ring in the same order. Each Buffer's state decides which thread may touch it,
 * and that state is changed only inside methods synchronized on the ReaderThread object. A failure
 * in the reader thread is stored there and rethrown on the writer's side.
 */
package com.lansalor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.midaza.Log;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.path.PathUtil;

public class FileResource extends ServerResourceBase
{
    private Path resourcePath;
    private String relativePath;
    /**
     * When true, open wraps the file in a CustomInputStream with setUnsync(true) instead of a
     * BufferedInputStream.
     */
    private boolean unsync;
    private Buffer[] buffers;
    /**
     * Created anew by each writeData call, and cleared by close after it has been joined.
     */
    private ReaderThread reader;

    //----------------------------------------

    public FileResource(Path resourcePath,String relativePath,boolean unsync,Log log)
    {
        super(log);

        this.resourcePath = resourcePath;
        this.relativePath = relativePath;
        this.unsync = unsync;
    }

    //----------------------------------------
    // ServerResourceBase methods

    @Override
    public long getLength()
    {
        // Reads the size fresh on each call, so a file that changed since construction reports its
        // current size. If the size cannot be read, 0 is returned and the failure is only logged
        // at debug level.
        long length;

        try
        {
            length = Files.readAttributes(resourcePath,BasicFileAttributes.class).size();
        }
        catch (IOException e)
        {
            this.log.debug("length not available for file "+relativePath);
            length = 0;
        }

        return length;
    }

    //----------------------------------------

    @Override
    public boolean open(long startPosition)
    {
        try
        {
            this.inStr = PathUtil.newInputStream(this.resourcePath);

            // The skipped count is not checked, so a start position beyond the end of the file
            // still returns true.
            if (startPosition > 0L)
                this.inStr.skip(startPosition);
        }
        catch (IOException e)
        {
            // If the stream opened but the skip failed, it is closed and cleared so that no
            // half-positioned stream is left behind.
            if (this.inStr != null)
            {
                try
                {
                    this.inStr.close();
                }
                catch (IOException e2)
                {
                }

                this.inStr = null;
            }

            return false;
        }

        if (this.unsync)
        {
            this.inStr = new CustomInputStream(this.inStr,this.log);
            ((CustomInputStream) this.inStr).setUnsync(true);
        }
        else
            this.inStr = new BufferedInputStream(this.inStr);

        return true;
    }

    //----------------------------------------

    @Override
    public void writeData(HTTPRequest httpRequest,HTTPContext context,String contentType,String encoding,long statusLen)
            throws IOException
    {
        this.httpRequest = httpRequest;
        boolean sentHeader = false;
        long sentDataLen = 0L;

        final OutputStream outStr = httpRequest.getOutStr();

        int chunkSize = 16384;
        int numChunks = 5;
        // Equal to chunkSize, so each full buffer usually goes out in a single write; a larger
        // chunk size would be split into pieces of this size by the inner loop.
        final int write_thresh = 16384;

        // The buffers are allocated before the reader starts, because the reader thread walks this
        // same array.
        this.buffers = new Buffer[numChunks];

        for (int tloop=0; tloop<this.buffers.length; tloop++)
            this.buffers[tloop] = new Buffer(chunkSize);

        this.reader = new ReaderThread(statusLen);
        this.reader.start();

        long totalLen = statusLen;

        // local statistics to determine performance characteristics
        int reader_maxTimeUsedAhead = -1; // max ms writer was waiting for a buffer to become full
        int reader_minTimeUsedAhead = -1; // min ms writer was waiting for a buffer to become full
        int writer_maxTimeSpentWaiting = -1; // max ms spent in a single write
        int writer_minTimeSpentWaiting = -1; // min ms spent in a single write
        int writerTotalWriteTime_ms = 0; // ms in total that has been spent in write of buffer to network
        int writerCountWrites = 0; // number of writes
        int writerCountRead = 0; // number of buffers read

        long nextResultTime = System.currentTimeMillis() + 1000; // print statistics after 1 s has passed
        long nextReadStartGMT = System.currentTimeMillis();

        for (;;)
        {
            for (int chunk = 0; chunk < this.buffers.length; ++chunk)
            {
                Buffer srcBuffer = this.buffers[chunk];

                // wait for buffer to become full, and lock it for writing
                if (this.reader.waitForFull(srcBuffer))
                {
                    this.log.debug("FileResource: waitForFull returned true");
                    outStr.flush();
                    Thread.currentThread().interrupt();
                    return;
                }

                long nextReadDoneGMT = System.currentTimeMillis();
                ++writerCountRead;

                // Time from the end of the previous write until this buffer became available,
                // which shows how far the reader is ahead.
                int timeUsedAhead = (int) (nextReadDoneGMT - nextReadStartGMT);
                if (reader_maxTimeUsedAhead == -1 || timeUsedAhead > reader_maxTimeUsedAhead) {
                    reader_maxTimeUsedAhead = timeUsedAhead;
                }
                if (reader_minTimeUsedAhead == -1 || timeUsedAhead < reader_minTimeUsedAhead) {
                    reader_minTimeUsedAhead = timeUsedAhead;
                }

                int curOffset = srcBuffer.getOffset();
                int curLength = srcBuffer.getLength();

                for (;;)
                {
                    final int writeLen = (curLength < write_thresh) ? curLength : write_thresh;
                    // The flag is set under this object's lock; the clearing after the write is
                    // done without it.
                    synchronized (this) {
                        this.writing = true;
                    }
                    // The response header goes out right before the first byte of data. If the
                    // reader fails before any buffer is full, no response header is sent from
                    // here.
                    if (!sentHeader) {
                        context.okResponse(httpRequest, contentType, encoding);
                        this.log.debug("writing data: total=" + statusLen + " from file " + relativePath);
                        sentHeader = true;
                    }
                    // Per-write trace lines stop after about 2.4 MB have been sent, to limit log
                    // volume on large files.
                    if (sentDataLen < 2400000L) {
                        this.log.trace("writing " + writeLen + " bytes: total=" + statusLen);
                    }
                    outStr.write(srcBuffer.getData(), curOffset, writeLen);
                    this.writing = false;

                    sentDataLen += writeLen;
                    nextReadStartGMT = System.currentTimeMillis();
                    ++writerCountWrites;
                    int timeSpentInWrite = (int) (nextReadStartGMT - nextReadDoneGMT);
                    writerTotalWriteTime_ms += timeSpentInWrite;
                    if (writer_maxTimeSpentWaiting == -1 || timeSpentInWrite > writer_maxTimeSpentWaiting) {
                        writer_maxTimeSpentWaiting = timeSpentInWrite;
                    }
                    if (writer_minTimeSpentWaiting == -1 || timeSpentInWrite < writer_minTimeSpentWaiting) {
                        writer_minTimeSpentWaiting = timeSpentInWrite;
                    }
                    // Statistics are logged once, after the first second, and then about every two
                    // seconds. The counters are reset after each report, so each report covers one
                    // interval, and writerCountWrites is at least 1 when the average is divided.
                    if (nextReadStartGMT > nextResultTime) {
                        this.log.trace("writing: maxRead=" + reader_maxTimeUsedAhead + ", minRead=" + reader_minTimeUsedAhead + ", maxWrite=" + writer_maxTimeSpentWaiting
                                + ", minWrite=" + writer_minTimeSpentWaiting + ", numReads=" + writerCountRead
                                + ", numWrites=" + writerCountWrites + ", avgWrite=" + (writerTotalWriteTime_ms / writerCountWrites));
                        reader_maxTimeUsedAhead = -1;
                        reader_minTimeUsedAhead = -1;
                        writer_maxTimeSpentWaiting = -1;
                        writer_minTimeSpentWaiting = -1;
                        writerTotalWriteTime_ms = 0;
                        writerCountWrites = 0;
                        writerCountRead = 0;
                        nextReadStartGMT = System.currentTimeMillis();
                        nextResultTime = nextReadStartGMT + 2000L; // print statistics after 2 s has passed
                    }

                    curLength -= writeLen;
                    if (curLength == 0) {
                        break;
                    }
                    nextReadDoneGMT = nextReadStartGMT;
                    curOffset += writeLen;
                }

                // Subtracts the buffer's actual length, which can be less than its capacity when
                // the reader got a short read. This keeps the count in step with the reader's
                // readTotal.
                totalLen -= srcBuffer.getLength();
                if (totalLen == 0)
                {
                    this.log.debug("FileResource: writer thread end of data, bytesWritten=" + sentDataLen);
                    outStr.flush();
                    return;
                }
                // The buffer is given back only if more data is expected, so the reader can refill
                // it with the next chunk.
                this.reader.notifyEmpty(srcBuffer);
            }
        }
    }

    //----------------------------------------

    @Override
    public synchronized void close()
    {
        this.log.debug("FileResource: close");

        if (this.reader != null)
        {
            this.reader.interrupt();

            try
            {
                this.reader.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }

            this.reader = null;
        }

        super.close();
    }
    //----------------------------------------
    // inner classes

    private static class Buffer
    {
        /**
         * Cycles EMPTY, READING, FULL, WRITING and back to EMPTY. The reader owns READING, the
         * writer owns WRITING, and each hand-over happens under the ReaderThread lock.
         */
        public enum State {EMPTY,READING,FULL,WRITING}

        private byte[] data;
        private int offset;
        private int length;
        private State state;

        //----------------------------------------

        public Buffer(int size)
        {
            this.data = new byte[size];
            setState(State.EMPTY);
        }

        //----------------------------------------

        public byte[] getData()
        {
            return this.data;
        }

        //----------------------------------------

        public void setOffset(int offset)
        {
            this.offset = offset;
        }

        //----------------------------------------

        public int getOffset()
        {
            return this.offset;
        }

        //----------------------------------------

        public void setLength(int length)
        {
            this.length = length;
        }

        //----------------------------------------

        public int getLength()
        {
            return this.length;
        }

        //----------------------------------------

        public void setState(State state)
        {
            this.state = state;
        }

        //----------------------------------------

        public State getState()
        {
            return this.state;
        }
    }

    //----------------------------------------

    private class ReaderInterruptedException extends RuntimeException
    {
    }

    //----------------------------------------

    private class ReaderThread extends Thread
    {
        /**
         * Bytes still to read. The last buffer read is sized down to this value so that the reader
         * never reads more than statusLen.
         */
        private long readTotal;
        /**
         * Written only through setException, under the lock, and read by waitForFull while the
         * writer is waiting.
         */
        private Throwable exception;

        //----------------------------------------

        public ReaderThread(long statusLen)
        {
            this.readTotal = statusLen;
        }

        //----------------------------------------

        public void run()
        {
            // Stores any failure, including ReaderInterruptedException, so that the waiting writer
            // is woken and can act on it rather than waiting forever.
            try
            {
                readStream();
            }
            catch (Throwable e)
            {
                setException(e);
            }
        }

        //----------------------------------------

        private void readStream() throws IOException
        {
            for (;;)
            {
                for (int bloop=0; bloop<buffers.length; bloop++)
                {
                    Buffer buffer = buffers[bloop];

                    if (this.waitForEmpty(buffer))
                        throw new ReaderInterruptedException();

                    byte[] data = buffer.getData();
                    // For example, with readTotal 40000 the reads ask for 16384, then 16384, then
                    // 7232 bytes. A short read is simply accepted, and the next buffer asks for
                    // the rest.
                    int count = (data.length > this.readTotal ? (int) this.readTotal : data.length);

                    count = inStr.read(data,0,count);
                    // End of stream before readTotal reaches zero means the file is shorter than
                    // statusLen. The IOException is passed to the writer through setException.
                    if (count < 0)
                        throw new IOException("unexpected end of file "+relativePath);
                    buffer.setLength(count);
                    notifyFull(buffer);

                    // Checked after publishing the buffer, so the writer still gets data that has
                    // already been read before the reader stops.
                    if (Thread.interrupted())
                        throw new ReaderInterruptedException();

                    this.readTotal -= count;

                    if (this.readTotal == 0L)
                    {
                        log.debug("FileResource: reader thread end of data");
                        return;
                    }
                }
            }
        }

        //----------------------------------------

        public synchronized boolean waitForFull(Buffer buffer) throws IOException
        {
            // Runs on the writer thread. It returns true when the writer should stop, throws the
            // reader's IOException as it is, and wraps any other stored failure in a
            // RuntimeException. The loop re-checks after every wake-up, because a notify may be
            // about another buffer.
            if (Thread.interrupted())
                return true;

            while (buffer.getState() != Buffer.State.FULL)
            {
                if (this.exception != null)
                {
                    if (this.exception instanceof ReaderInterruptedException)
                        return true;

                    if (this.exception instanceof IOException)
                        throw (IOException) this.exception;

                    throw new RuntimeException(this.exception);
                }

                try
                {
                    this.wait();
                }
                catch (InterruptedException e)
                {
                    return true;
                }
            }

            buffer.setState(Buffer.State.WRITING);

            return false;
        }

        //----------------------------------------

        public synchronized void notifyEmpty(Buffer buffer)
        {
            buffer.setState(Buffer.State.EMPTY);
            this.notify();
        }

        //----------------------------------------

        private synchronized boolean waitForEmpty(Buffer buffer)
        {
            if (Thread.interrupted())
                return true;

            while (buffer.getState() != Buffer.State.EMPTY)
            {
                try
                {
                    this.wait();
                }
                catch (InterruptedException e)
                {
                    return true;
                }
            }

            buffer.setState(Buffer.State.READING);

            return false;
        }

        //----------------------------------------

        private synchronized void notifyFull(Buffer buffer)
        {
            buffer.setState(Buffer.State.FULL);
            this.notify();
        }

        //----------------------------------------

        private synchronized void setException(Throwable e)
        {
            this.exception = e;
            this.notify();
        }
    }
}

/*
 * Reads from a RandomAccessFile starting at pos, through a 4096-byte buffer whose index matches
 * the file position modulo 4096. The offset field counts the bytes already returned. getData seeks
 * and allocates the buffer on first use, and refills it when it is used up. The first read past
 * end of file logs and throws; later calls return -1.
 */
package com.lansalor;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.midaza.Log;
import org.midaza.LogErrorException;

/**
 * A custom InputStream for a RandomAccessFile.
 * 
 */
public class RandomFileInputStream extends InputStream {
	
	private static final int BUFSIZE = 4096;

	private RandomAccessFile file;
	private long pos;
	private Log log;
	private byte[] buf;
	private int bufPos;
	private int bufLimit;
	private int offset;
	private boolean eof;
	
	
	public RandomFileInputStream(RandomAccessFile file, long pos, Log log) {
		this.file = file;
		this.pos = pos;
		this.log = log;
	}

	
	@Override
	public int read() throws IOException {
		getData();
		if (eof)
			return -1;
		else {
			++offset;
			return (int)buf[bufPos++] & 0xFF;
		}
	}

	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		getData();
		if (eof)
			return -1;
		else {
			// Copies at most what remains in the buffer, so the call can return fewer than len
			// bytes.
			int lim = (len <= bufLimit - bufPos ? len : bufLimit - bufPos);
			try {
				System.arraycopy(buf, bufPos, b, off, lim);
			} catch (RuntimeException e) {
				log.reportErrorEx("RandomFileInputStream copy error; bufPos=" + bufPos + " bufLimit=" + bufLimit
							+ " off=" + off + " len=" + len + " b.length=" + b.length, e);
				throw new LogErrorException("RandomFileInputStream copy error", e);
			}
			offset += lim;
			bufPos += lim;
			return lim;
		}
	}

	
	@Override
	public int available() throws IOException {
		// Counts the bytes left after the starting position and the bytes already returned,
		// clamped to the int range.
		long avail = file.length() - pos - offset;
		return (avail < 0 ? 0 : (avail > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)avail));
	}


	public int getOffset() {
		return offset;
	}
	
	
	private void getData() throws IOException {
		if (buf == null) {
			file.seek(pos);
			buf = new byte[BUFSIZE];
			// With pos=10000, bufPos is 1808, so the first fill reads 2288 bytes, up to file
			// position 12288. After that the buffer wraps to 0 only once bufPos reaches 4096.
			bufPos = (int)(pos % BUFSIZE);
			bufLimit = bufPos;
		}

		if (bufPos == bufLimit) {
			if (bufPos == BUFSIZE) {
				bufPos = 0;
				bufLimit = 0;
			}

			int n = file.read(buf, bufPos, BUFSIZE-bufPos);
			if (n == -1) {
				if (!eof) {
					eof = true;
					LogErrorException e = new LogErrorException("RandomFileInputStream read error");
					log.reportErrorEx("RandomFileInputStream read error; pos=" + pos + " bufPos=" + bufPos 
							+ " len=" + file.length() + " offset=" + offset, e);
					throw e;
				}
			} else {
				eof = false;
				bufLimit = bufPos + n;
			}
		}
	}
}

package com.lansalor.reader;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.midaza.Log;

/**
 * This class is a buffered input stream that supports unsynchronization for ID3v2 tags and tracks the current file offset.
 * In unsynchronization mode, treats a zero following each 0xff byte as padding.
 *
 */
public class CustomInputStream extends BufferedInputStream {

	/**
	 * offset counts raw bytes consumed from the underlying stream, including zeros dropped in
	 * unsync mode, so it stays a true file position.
	 */
	private Log log;
	private long offset;
	/**
	 * Last raw byte seen in unsync mode; carried across calls and buffer refills so a 0xff ending
	 * one read still drops a zero starting the next.
	 */
	private byte lastByte;

	private long markOffset;
	private byte markLastByte;

	private boolean unsync;


	/**
	 * Constructs a new instance from the argument stream.
	 * @param in the <code>InputStream</code> to be read
	 * @param log the log for debug output
	 */
	public CustomInputStream(InputStream in, Log log) {
		super(in);
		this.log = log;
	}

	/**
	 * Saves offset and last byte with the buffer position, so reset restores both the file
	 * position and the unsync state.
	 */
	@Override
	public void mark(int readlimit) {
		super.mark(readlimit);
		markOffset = offset;
		markLastByte = lastByte;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		offset = markOffset;
		lastByte = markLastByte;
	}

	@Override
	public int read() throws IOException {
		int n = super.read();
		if (n < 0) {
			return n;
		}
		offset++;
		if (!unsync) {
			return n;
		}
		// unsync mode, remove a zero byte if previous byte is ff
		if (lastByte == (byte)0xff && n == 0) {
			// The zero is consumed and counted in offset but never returned; the byte after it is
			// returned instead, so ff 00 ff reads as ff ff.
			n = super.read();
			if (n < 0) {
				return n;
			}
			offset++;
		}
		lastByte = (byte)n;
		return n;
	}

	@Override
	public int read(byte[] buffer, int start, int length) throws IOException {
		return readInternal(buffer, start, length, false);
	}

	@Override
	public long skip(long length) throws IOException {
		return skipInternal(length, false);
	}

	/**
	 * Returns the current offset into the input stream.
	 */
	public long getOffset() {
		return offset;
	}

	/**
	 * Sets whether or not to use unsynchronization mode.
	 * @param unsync true to enable, false to disable
	 */
	public void setUnsync(boolean unsync) {
		log.debug("setting unsync: "+unsync);
		this.unsync = unsync;
	}

	/**
	 * Same as {@link #read(byte[], int, int)} but in unsynchronization mode doesn't read extra bytes
	 * to make up for removed zero bytes.
	 */
	public int readBytes(byte[] buffer, int start, int length) throws IOException {
		return readInternal(buffer, start, length, true);
	}

	/**
	 * Same as {@link #skip(long)} but in unsynchronization mode doesn't skip extra bytes
	 * to make up for removed zero bytes.
	 */
	public long skipBytes(long length) throws IOException {
		return skipInternal(length, true);
	}

	/**
	 * Skips up to length bytes, stopping at a 0xff byte that is followed by a byte with its
	 * top three bits set or that is the last byte of the scanned part of the buffer.
	 * @param length the maximum number of bytes to skip
	 * @return the number of bytes skipped
	 * @throws IOException if an I/O error occurs
	 */
	public long skipNonSync(long length) throws IOException {
		// Negative lengths skip nothing.
		int bytesRequested = length < 0 ? 0 : (int) length;
		int bytesLeft = bytesRequested;
		byte lastVal = lastByte;
		long startOffset = offset;
		while (true) {
			int count = this.count - pos;
			if (bytesLeft <= count) {
				count = bytesLeft;
			}
			boolean foundSync = false;
			for (int i = pos, iEnd = i + count; i < iEnd; i++) {
				// A 0xff whose next byte has its top three bits set stops the scan, as does a 0xff
				// at the window end whose next byte isn't known yet. count is cut before the 0xff
				// so the next read starts on it.
				if ((lastVal = buf[i]) == (byte)0xff && (i + 1 >= iEnd || (buf[i + 1] & 0xe0) == 0xe0)) {
					foundSync = true;
					count = i - pos; // make sure not to increment offset below
					break;
				}
			}
			pos += count;
			offset += count;
			bytesLeft -= count;
			if (foundSync || bytesLeft == 0) {
				lastByte = lastVal;
				return offset - startOffset;
			}
			// With the buffer exhausted, one base read refills it; pos steps back over that byte so
			// it is tested as a sync start.
			if (pos == this.count) {
				// read a byte from base implementation to refill buffer
				int n = super.read();
				if (n < 0) {
					lastByte = lastVal;
					return bytesRequested - bytesLeft;
				}
				pos--;
			}
		}
	}

	/**
	 * Like {@link #read(byte[], int, int)}, but repeats read until length bytes have been read or
	 * an I/O error occurs. Throws an exception if EOF is reached before length bytes have been read.
	 * @param buffer the buffer to write
	 * @param offset the offset within the buffer.
	 * @param length the number of bytes to read
	 * @return length
	 * @throws IOException if an I/O error occurs
	 * @see #read(byte[], int, int)
	 */
	public int readFully(byte[] buffer, int offset, int length) throws IOException {
		int total = length;
		while (length > 0) {
			int n = read(buffer, offset, length);
			if (n == -1) {
				throw new EOFException();
			}
			offset += n;
			length -= n;
		}
		return total;
	}

	/**
	 * Like {@link #readBytes(byte[], int, int)}, but repeats read until length bytes have been consumed or
	 * an I/O error occurs. Throws an exception if EOF is reached before length bytes have been consumed.
	 * @param buffer the buffer to write
	 * @param offset the offset within the buffer.
	 * @param length the number of bytes to consume
	 * @return number of bytes stored in the buffer
	 * @throws IOException if an I/O error occurs
	 * @see #readBytes(byte[], int, int)
	 */
	public int readBytesFully(byte[] buffer, int offset, int length) throws IOException {
		int total = 0;
		while (length > 0) {
			long oldOffset = this.offset;
			int n = readBytes(buffer, offset, length);
			if (n == -1) {
				throw new EOFException();
			}
			total += n;
			offset += n;
			// length drops by raw bytes consumed, not bytes stored, since dropped zeros use input
			// but store nothing. Reading ff 00 12 34 with length 4 stores 3 bytes and returns 3.
			length -= (int) (this.offset - oldOffset);
		}
		return total;
	}

	/**
	 * Like {@link #skip(long)}, but repeats skip until length bytes have been skipped or
	 * an I/O error occurs. Throws an exception if EOF is reached before length bytes have been skipped.
	 * @param length the number of bytes to skip
	 * @return length
	 * @throws IOException throws an exception if EOF is reached before length bytes have been skipped
	 * @see #skip(long)
	 */
	public long skipFully(long length) throws IOException {
		long total = length;
		while (length > 0) {
			long n = skip(length);
			// A zero skip is taken as end of stream.
			if (n == 0) {
				throw new EOFException();
			}
			length -= n;
		}
		return total;
	}

	/**
	 * Like {@link #skipBytes(long)}, but repeats until length bytes have been consumed or
	 * an I/O error occurs. Throws an exception if EOF is reached before length bytes have been consumed.
	 * @param length the number of bytes to consume
	 * @return number of bytes skipped
	 * @throws IOException if an I/O error occurs
	 * @see #skipBytes(long)
	 */
	public long skipBytesFully(long length) throws IOException {
		long total = 0;
		while (length > 0) {
			long oldOffset = offset;
			long n = skipBytes(length);
			if (offset == oldOffset) {
				throw new EOFException();
			}
			total += n;
			// As in readBytesFully, length drops by raw bytes consumed rather than by the return
			// value.
			length -= (int) (offset - oldOffset);
		}
		return total;
	}

	/**
	 * Implementation of {@link #read(byte[], int, int)} and {@link #readBytes(byte[], int, int)}.
	 * @param buffer the buffer to write
	 * @param start the offset within the buffer.
	 * @param length the number of bytes to read
	 * @param ignoreUnsync if true don't read extra bytes to make up for removed zero bytes
	 * @return number of bytes read or -1 for EOF
	 * @throws IOException if an I/O error occurs
	 */
	private int readInternal(byte[] buffer, int start, int length, boolean ignoreUnsync) throws IOException {
		if (!unsync) {
			int n = super.read(buffer, start, length);
			if (n >= 0) {
				offset += n;
			}
			return n;
		}
		// read in unsync mode, remove a zero byte following each 0xff
		int dst = start;
		int bytesToRead = length;
		// Once length raw bytes are consumed, extra more are read to fill the output, and zeros
		// among them raise extra again. Input ff 00 12 34 with length 4 consumes one more byte and
		// returns 4; with ignoreUnsync it returns 3.
		int extra = 0; // extra bytes to read
		byte lastVal = lastByte;
		while (true) {
			// Only bytes already buffered are scanned here; pos and this.count are the inherited
			// buffer fields.
			int count = this.count - pos;
			if (bytesToRead <= count) {
				count = bytesToRead;
			}
			int c = pos + count;
			// Never writes more than length bytes: the first pass stores length minus the dropped
			// zeros, the second at most as many as were dropped.
			for (int i = pos; i < c; ) {
				if (lastVal == (byte)0xff) {
					// copy byte unless zero
					byte b = buf[i++];
					lastVal = b;
					if (b == 0) {
						// skip this byte
						extra++;
						continue;
					}
					buffer[dst++] = b;
				}
				else {
					buffer[dst++] = lastVal = buf[i++];
				}
			}
			pos += count;
			offset += count;
			bytesToRead -= count;
			if (bytesToRead == 0) {
				if (ignoreUnsync || extra == 0) {
					// done
					lastByte = lastVal;
					return length - extra;
				}
				// need to read extra bytes
				bytesToRead = extra;
				extra = 0;
			}
			if (pos == this.count) {
				// read a byte from base implementation to refill buffer
				int n = super.read();
				if (n < 0) {
					lastByte = lastVal;
					// Returns -1 only when end of stream comes before any byte was consumed.
					return length == bytesToRead ? n : length-bytesToRead-extra;
				}
				offset++;
				if (lastVal == (byte)0xff) {
					// copy byte unless zero
					byte b = (byte)n;
					lastVal = b;
					if (b == 0) {
						// remove it from input
						extra++;
					}
					else {
						buffer[dst++] = b;
					}
				}
				else {
					buffer[dst++] = lastVal = (byte)n;
				}
				bytesToRead--;
			}
		}
	}

	/**
	 * Implementation for {@link #skip(long)} and {@link #skipBytes(long)}}.
	 * @param length the number of bytes to skip
	 * @param ignoreUnsync if true don't skip extra bytes to make up for removed zero bytes
	 * @return number of bytes skipped
	 * @throws IOException if an I/O error occurs
	 */
	private long skipInternal(long length, boolean ignoreUnsync) throws IOException {
		// A single base skip may skip less than asked; skipFully repeats it.
		if (!unsync) {
			long n = super.skip(length);
			offset += n;
			return n;
		}
		// skip in unsync mode, counting zero bytes that follow 0xff
		int bytesRequested = length < 0 ? 0 : (int) length;
		int bytesLeft = bytesRequested;
		int extra = 0; // extra bytes to read
		byte lastVal = lastByte;
		while (true) {
			int count = this.count - pos;
			if (bytesLeft <= count) {
				count = bytesLeft;
			}
			int c = pos + count;
			for (int i = pos; i < c; ) {
				if (lastVal == (byte)0xff) {
					// skip byte if zero, will need to read extra byte
					if ((lastVal = buf[i++]) == 0) {
						extra++;
					}
				}
				else {
					lastVal = buf[i++];
				}
			}
			pos += count;
			offset += count;
			bytesLeft -= count;
			if (bytesLeft == 0) {
				if (ignoreUnsync || extra == 0) {
					// all done
					lastByte = lastVal;
					return bytesRequested - extra;
				}
				bytesLeft = extra;
				extra = 0;
			}
			if (pos == this.count) {
				// read a byte from base implementation to refill buffer
				int n = super.read();
				if (n < 0) {
					lastByte = lastVal;
					// At end of stream, returns the bytes skipped so far.
					return bytesRequested - bytesLeft - extra;
				}
				offset++;
				if (lastVal == (byte)0xff && (byte)n == 0) {
					// remove it from input
					extra++;
				}
				lastVal = (byte)n;
				bytesLeft--;
			}
		}
	}

}

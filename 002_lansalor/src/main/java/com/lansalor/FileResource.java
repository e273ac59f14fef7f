package com.lansalor;

import com.lansalor.reader.AudioResource;
import com.lansalor.reader.CustomInputStream;
import com.lansalor.reader.FileReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.path.PathUtil;

/**
 * Presents the contents of a file as a ServerResource. <p>
 * 
 * A reader thread reads chunks of data from the file into a ring of buffers,
 * and the calling thread writes the filled buffers to the socket.
 */
public class FileResource extends ServerResourceBase {

	/**
	 * Interval between flow rate reports and restarts of the flow window, in millisecs.
	 */
	private static final int LOG_INTERVAL = 2000;	// interval between trace log entries, in millisecs.
	private static final int FLOW_INTERVAL = 2000;	// interval between flow control recalculations, in millisecs.
	/**
	 * Slack in millisecs the writer may run ahead of the flow rate before it sleeps. It also sets
	 * the smallest write size under flow control.
	 */
	private static final int FLOW_DELAY = 50;	
	/**
	 * Millisecs of history carried into each new flow window, so one window's rate smooths the
	 * start of the next.
	 */
	private static final int FLOW_ORIGIN = 1000;

	/**
	 * Each buffer cycles EMPTY -> READING -> FULL -> WRITING -> EMPTY. The reader moves it through
	 * the first two steps and the writer through the last two.
	 */
	private enum State {EMPTY, READING, FULL, WRITING};

	private static int bufSize = 1024*16;
	private static int numBuffers = 5;
	private static int maxWriteSize = bufSize;

	private int flowFactor;			// multiple of the encoded byte rate at which to transfer file
	private boolean flowControl;	// if true, use flow control

	private Path resourcePath;
	private String relativePath;
	private MIMEType fileMimeType;
	private boolean unsync;

	private Buffer[] buffers;
	private ReaderThread reader;
	private AudioResource audioResource;
	private long fileLength = -1;

	/**
	 * Captured at construction. The reader interrupts this thread on failure, so writeData must
	 * run on the thread that built the instance.
	 */
	private Thread writerThread = Thread.currentThread();
	private volatile Throwable readerException;

	/** Constructs an instance of ServerResource from a file.
	 * @param resourcePath file containing the data.
	 * @param relativePath server's relative path for the data's location in the server's document directory.
	 * @param fileMimeType MIME type from resourcePath.
	 * @param noFlowOption if true, flow control is not used.
	 * @param unsync if true, read the file through a CustomInputStream in unsync mode.
	 * @param log log file and output stream.
	 * @param flowFactorText flow factor as text; flow control is off unless it is a positive number.
	 */
	public FileResource(Path resourcePath, String relativePath, 
			MIMEType fileMimeType, boolean noFlowOption, boolean unsync, Log log, String flowFactorText) {
		super(log);
		this.resourcePath = resourcePath;
		this.relativePath = relativePath;
		this.fileMimeType = fileMimeType;
		this.unsync = unsync;

		// Unparseable text leaves flowFactor at 0, which turns flow control off.
		try {
			flowFactor = Integer.parseInt(flowFactorText);
		} catch (NumberFormatException e) {}

		flowControl = flowFactor > 0 && isAudioFile() && !noFlowOption;
	}

	/**
	 * Returns the length of the resource.
	 * @return the length of this ServerResource, or 0 if it is unknown.
	 */
	@Override
	public synchronized long getLength() {
		// -1 means not yet looked up. A failed lookup stores 0, so it is not retried.
		if (fileLength == -1) {
			try {
				fileLength = Files.readAttributes(resourcePath, BasicFileAttributes.class).size();
			} catch (IOException e) {
				log.debug("length not available for file " + relativePath);
				fileLength = 0;
			}
		}
		return fileLength;
	}

	/** 
	 * Opens the resource.
	 * @param skipBytes number of bytes to skip.
	 * @return true if open succeeds, false if it fails.
	 */
	@Override
	public boolean open(long skipBytes) {
		try {
			inStr = PathUtil.newInputStream(resourcePath);
			if (skipBytes > 0)
				inStr.skip(skipBytes);

		} catch (IOException e) {
			// Closes the raw stream if skipping failed after it was opened.
			if (inStr != null) {
				try {inStr.close();} catch (IOException e1) {}
				inStr = null;
			}
			return false;
		}
		// The wrapper goes on after the skip, so skipped bytes never pass through it.
		if (unsync) {
			inStr = new CustomInputStream(inStr, log);
			((CustomInputStream)inStr).setUnsync(true);
		} else {
			inStr = new BufferedInputStream(inStr);
		}

		return true;
	}


	/**
	 * Sends the OK response and writes the resource data to the request's output stream,
	 * applying flow control if it is enabled.
	 * @param contentSize number of bytes to write.
	 * @exception IOException if an I/O error has occurred.
	 */
	@Override
	public void writeData(HTTPRequest httpRequest, HTTPContext context, String requestAddress, String requestUri, long contentSize) throws IOException {
		this.httpRequest = httpRequest;
		boolean responseDone = false;
		long bytesWritten = 0;
		long now;
		long nextTraceTime;
		int bufLen, writeSize, offset;
		Buffer buffer;
		long remainingTotal;

		OutputStream outStr = httpRequest.getOutStr();

		// create buffers
		buffers = new Buffer[numBuffers];
		// The reader and writer walk the ring in the same index order, so buffer i is always the
		// next one each side touches.
		for (int i = 0; i < buffers.length; i++)
			buffers[i] = new Buffer(bufSize, i);

		// start the reader thread
		reader = new ReaderThread(contentSize);
		reader.start();

		remainingTotal = contentSize;

		int maxRead = -1;
		int minRead = -1;
		int maxWrite = -1;
		int minWrite = -1;
		int totalWriteTime = 0;
		int numReads = 0;
		int numWrites = 0;

		now = System.currentTimeMillis();
		nextTraceTime = now + 1000;	

		long intervalBytes = 0;
		long excessBytes = 0;
		long originBytes = 0;
		int numSleeps = 0;
		long maxSleep = 0;

		// flow control state
		long bytesPerSecond = 0;
		long maxOrigin = 0;
		long totalSleep = 0;
		long intervalStart = 0;
		long flowStart = 0;

		if (flowControl) {
			AudioResource a = getAudioResource();
			long bitRate = a.getBitRate();
			// With no bit rate, the PCM rate is used. Example: 44100 Hz x 16 bits x 2 channels =
			// 1,411,200 bits/s, or 176,400 bytes/s.
			if (bitRate == 0)
				bitRate = (long)a.getSampleRate() * a.getBitsPerSample() * a.getChannels();
			long byteRate = bitRate / 8;
			if (byteRate > 0) {
				bytesPerSecond = byteRate * flowFactor;
				// One second's worth of bytes at the limit; caps the credit carried into each new
				// window.
				maxOrigin = bytesPerSecond * FLOW_ORIGIN / 1000;
				intervalStart = now;
				flowStart = now;
				// Shrinks writes so that one write holds no more than about FLOW_DELAY millisecs
				// of data. Example: 16,000 bytes/s gives minFlowWrite 800, and n halves from 16384
				// to 512. n never drops below 256.
				int minFlowWrite = (int)(bytesPerSecond * FLOW_DELAY / 1000);
				if (minFlowWrite < maxWriteSize) {
					int n = maxWriteSize / 256 * 256;
					while (n > minFlowWrite && n >= 512)
						n /= 2;
					maxWriteSize = n;
				}
				log.debug("using flow control: limit is " + bytesPerSecond + " bytes per second, maxWriteSize=" + maxWriteSize);
			}
		}

		// read and write the file data
		for (;;) {
			for (int i = 0; i < buffers.length; i++) {

				// wait for full buffer
				buffer = buffers[i];
				bufLen = buffer.waitForFull();
				// A negative length means this thread was interrupted, or the reader passed on a
				// read of -1. The interrupt flag is set again for the caller.
				if (bufLen < 0) {
					log.debug("FileResource: waitForFull returned true");
					outStr.flush();
					Thread.currentThread().interrupt();
					return;
				}

				long readTime = System.currentTimeMillis();
				numReads++;
				int timeSpent = (int)(readTime - now);
				if (maxRead == -1 || timeSpent > maxRead)
					maxRead = timeSpent;
				if (minRead == -1 || timeSpent < minRead)
					minRead = timeSpent;

				// write data from buffer
				writeSize = bufLen;
				offset = 0;
				for (;;) {
					int len;
					if (writeSize < maxWriteSize)
						len = writeSize;
					else
						len = maxWriteSize;

					synchronized (this) {
						writing = true;
					}

					// The OK response is sent only once the first buffer has data, so an earlier
					// failure never commits it. sentResponse runs even if okResponse throws.
					if (!responseDone) {
						try {
							context.okResponse(httpRequest, requestAddress, requestUri);
							log.debug("writing data: total=" + contentSize + " from file " + relativePath);
							responseDone = true;
						} finally {
							httpRequest.sentResponse();
						}
					}

					// Traces only roughly the first 100000 bytes.
					if (bytesWritten < 100000)
						log.trace("writing " + len + " bytes: total=" + contentSize);

					outStr.write(buffer.getData(), offset, len);
					writing = false;
					bytesWritten += len;

					now = System.currentTimeMillis();
					numWrites++;
					timeSpent = (int)(now - readTime);
					totalWriteTime += timeSpent;
					if (maxWrite == -1 || timeSpent > maxWrite)
						maxWrite = timeSpent;
					if (minWrite == -1 || timeSpent < minWrite)
						minWrite = timeSpent;
					// Timings are reset once per LOG_INTERVAL, and are logged only when flow
					// control is off.
					if (now > nextTraceTime) {
						if (bytesPerSecond == 0 && log.isTrace()) {
							StringBuilder sb = new StringBuilder("writing: bytesWritten=");
							sb.append(bytesWritten);
							sb.append(" maxRead=");
							sb.append(maxRead);
							sb.append(" minRead=");
							sb.append(minRead);
							sb.append(" maxWrite=");
							sb.append(maxWrite);
							sb.append(" minWrite=");
							sb.append(minWrite);
							sb.append(" numReads=");
							sb.append(numReads);
							sb.append(" numWrites=");
							sb.append(numWrites);
							if (numWrites > 0) {
								sb.append(" avgWrite=");
								sb.append(totalWriteTime / numWrites);
							}
							log.trace(sb.toString());
						}

						maxRead = -1;
						minRead = -1;
						maxWrite = -1;
						minWrite = -1;
						totalWriteTime = 0;
						numReads = 0;
						numWrites = 0;
						now = System.currentTimeMillis();
						nextTraceTime = now + LOG_INTERVAL;
					}

					if (bytesPerSecond > 0) {
						intervalBytes += len;
						// Allowed total: the flow rate over the time since flowStart, plus
						// FLOW_DELAY of slack. originBytes counts as already sent.
						long intervalLimit = bytesPerSecond * (now - flowStart + FLOW_DELAY) / 1000;
						// Sleeps for the excess over the exact rate. Example: at 16,000 bytes/s,
						// 1000 ms after flowStart with 17,000 bytes counted, the limit of 16,800
						// is exceeded; the excess is 1,000, so the writer sleeps 62 ms.
						if (intervalBytes + originBytes > intervalLimit) {
							long flowBytes = bytesPerSecond * (now - flowStart) / 1000;
							long excBytes = intervalBytes + originBytes - flowBytes;
							excessBytes += excBytes;
							long sleepTime = excBytes * 1000 / bytesPerSecond;
							if (log.isTrace()) {
								StringBuilder sb = new StringBuilder("flow control: intervalBytes=");
								sb.append(intervalBytes);
								sb.append(" originBytes=");
								sb.append(originBytes);
								sb.append(" intervalLimit=");
								sb.append(intervalLimit);
								sb.append(" flowBytes=");
								sb.append(flowBytes);
								sb.append(" excessBytes=");
								sb.append(excBytes);
								sb.append(" sleepTime=");
								sb.append(sleepTime);
								log.trace(sb.toString());
							}

							if (sleepTime > 0) {
								// Restores the interrupt flag; the next waitForFull sees it and
								// the writer stops.
								try {Thread.sleep(sleepTime);} catch (InterruptedException e) {Thread.currentThread().interrupt();}

								totalSleep += sleepTime;
								numSleeps++;
								if (sleepTime > maxSleep)
									maxSleep = sleepTime;
							}
							now = System.currentTimeMillis();
						}

						// Every FLOW_INTERVAL the window restarts FLOW_ORIGIN ms back. It is
						// seeded with the last window's bytes per second, capped at maxOrigin.
						// Example: 40,000 bytes in a window gives 20,000, which is capped to
						// 16,000 at a limit of 16,000 bytes/s.
						if (now > intervalStart + FLOW_INTERVAL) {
							long millisecs = now - intervalStart;
							if (log.isDebug()) {
								StringBuilder sb = new StringBuilder("flow interval: bytesWritten=");
								sb.append(bytesWritten);
								sb.append(" intervalBytes=");
								sb.append(intervalBytes);
								sb.append(" millisecs=");
								sb.append(millisecs);
								if (excessBytes > 0) {
									sb.append(" excessBytes=");
									sb.append(excessBytes);
								}
								if (totalSleep > 0) {
									sb.append(" sleepTime=");
									sb.append(totalSleep);
								}
								if (numSleeps > 0) {
									sb.append(" numSleeps=");
									sb.append(numSleeps);
								}
								if (maxSleep > 0) {
									sb.append(" maxSleep=");
									sb.append(maxSleep);
								}
								log.debug(sb.toString());
							}

							totalSleep = 0;
							numSleeps = 0;
							maxSleep = 0;
							flowStart = now - FLOW_ORIGIN;
							intervalStart = now;
							originBytes = intervalBytes * 1000 / FLOW_INTERVAL;
							if (originBytes > maxOrigin)
								originBytes = maxOrigin;
							intervalBytes = 0;
							excessBytes = 0;
						}
					}

					writeSize -= len;
					if (writeSize == 0)
						break;
					// The next chunk's write time is measured from the end of this write.
					readTime = now;
					offset += len;
				}

				// Ends without handing the buffer back, because the reader stops when its own
				// count reaches zero. A contentSize of 0 still sends the OK response and one empty
				// write.
				remainingTotal -= bufLen;
				if (remainingTotal == 0) {
					log.debug("FileResource: writer thread end of data, bytesWritten=" + bytesWritten);
					outStr.flush();
					return;
				}

				// hand the buffer back to the reader thread
				buffer.notifyEmpty();
				// loop back to read next buffer
			}
		}
	}

	/** 
	 * Closes the resource.
	 */
	@Override
	public synchronized void close() {
		log.debug("FileResource: close");
		if (reader != null) {
			log.trace("FileResource.close: terminating reader thread");
			reader.interrupt();		// in case reader waiting for empty buffer
			try {
				// Waits for the reader to stop before super.close runs.
				reader.join();
				log.trace("FileResource.close: reader thread terminated");
			} catch (InterruptedException e) {
				log.trace("FileResource.close: interrupt during join call");
				Thread.currentThread().interrupt();
			}
			reader = null;
		}

		super.close();
	}

	/**
	 * Returns the AudioResource for this ServerResource.
	 * @return the AudioResource, or null if the file can not be opened.
	 */
	@Override
	public synchronized AudioResource getAudioResource() {
		// Only a successful open is cached; if the file cannot be opened, later calls try again.
		if (audioResource == null) {
			log.debug("FileResource: reading file " + relativePath);
			InputStream inStr = null;
			try {
				inStr = PathUtil.newInputStream(resourcePath);
			} catch (IOException e) {
				log.debug("FileResource: file not found: " + relativePath);
			}
			if (inStr != null) {
				AudioResource a = new AudioResource(relativePath);
				a.setFileLength(getLength());
				if (!FileReader.readAudioStream(inStr, fileMimeType, a, false, log))
					log.error("FileResource: error reading file " + relativePath);
				audioResource = a;
			}
		}
		return audioResource;
	}

	// returns true if this ServerResource is an audio file
	private boolean isAudioFile() {
		return fileMimeType == MIMEType.FLAC
			|| fileMimeType == MIMEType.MP4 
			|| fileMimeType == MIMEType.MPEG 
			|| fileMimeType == MIMEType.AIFF 				
			|| fileMimeType == MIMEType.WAVE
			|| fileMimeType == MIMEType.AAC
			|| fileMimeType == MIMEType.DFF
			|| fileMimeType == MIMEType.DSF
			|| fileMimeType == MIMEType.OGG;
	}


	private void xtrace(String s) {
		if (log.isTrace() && log.isXTrace("FileResourceLock"))
			log.trace(s);
	}

	private void strace(String s) {
		if (log.isTrace() && log.isXTrace("FileResourceStream"))
			log.trace(s);
	}

	/**
	 * Interrupting the writer makes its next waitForFull rethrow this exception.
	 */
	private void setReaderException(Throwable exception) {
		readerException = exception;
		writerThread.interrupt();	// in case it's waiting for a full buffer
	}


	private class ReaderThread extends Thread {

		private long readTotal;

		public ReaderThread(long readTotal) {
			this.readTotal = readTotal;
		}

		@Override
		public void run() {
			try {
				readStream();
			} catch (Throwable e) {
				// Any Throwable, errors included, is handed to the writer.
				setReaderException(e);
			}
		}

		private void readStream() throws IOException {
			Buffer buffer;
			int bytesRead;
			int len;

			for (;;) {
				for (int i = 0; i < buffers.length; i++) {
					// wait for empty buffer
					buffer = buffers[i];
					if (buffer.waitForEmpty()) {
						return ;
					}

					// read data into buffer
					len = readTotal < bufSize ? (int)readTotal : bufSize;
					bytesRead = inStr.read(buffer.getData(), 0, len);
					
					// notify full buffer
					buffer.notifyFull(bytesRead);

					readTotal -= bytesRead;
					if (readTotal == 0) {
						log.debug("FileResource: reader thread end of data");
						return;
					}
				}
			}

		}
	}


	private class Buffer {

		private byte[] data;
		private int index;
		private State state;
		private int dataLen;

		public Buffer(int size, int index) {
			data = new byte[size];
			this.index = index;
			state = State.EMPTY;
		}


		public byte[] getData() {
			return data;
		}

		public int getIndex() {
			return index;
		}

		// waits for state to be FULL, then returns number of bytes in buffer
		public synchronized int waitForFull() throws IOException {
			xtrace("waitForFull: buffer=" + index);

			// Checked before waiting, so an interrupt that arrived while the writer was busy is
			// seen; interrupted() clears the flag. A reader exception is rethrown, wrapped unless
			// it is an IOException.
			if (Thread.interrupted()) {
				log.debug("FileResource: waitForFull has been interrupted: buffer=" + index);

				if (readerException != null) {
					if (readerException instanceof IOException)
						throw (IOException)readerException;
					else
						throw new RuntimeException(readerException);
				}

				return -1;
			}

			while (state != State.FULL) {
				xtrace("waitForFull: state=" + state.name());
				try {
					wait();
				} catch (InterruptedException e) {
					log.debug("FileResource: waitForFull caught InterruptedException");
					if (readerException != null) {
						if (readerException instanceof IOException)
							throw (IOException)readerException;
						else
							throw new RuntimeException(readerException);
					}
					return -1;
				}
			}
			state = State.WRITING;   

			xtrace("waitForFull: returning");
			return dataLen;
		}

		
		// signals state is FULL
		public synchronized void notifyFull(int bufLen) {
			xtrace("notifyFull: buffer=" + index + " bufLen=" + bufLen + " threadstate=" + writerThread.getState().name());

			dataLen = bufLen;
			state = State.FULL;			
			// At most one thread waits on a buffer at a time, because the writer waits only while
			// the buffer is EMPTY or READING and the reader only while it is FULL or WRITING.
			if (log.isXTrace("FileResourceNotifyAll"))
				notifyAll();
			else
				notify();

			xtrace("notifyFull: returning threadstate=" + writerThread.getState().name());
		}


		// waits for state to be EMPTY
		public synchronized boolean waitForEmpty() throws IOException {
			xtrace("waitForEmpty: buffer=" + index);
			// An interrupt, as from close, returns true, which tells the reader to stop.
			if (Thread.interrupted()) {
				log.debug("FileResource: waitForEmpty has been interrupted: buffer=" + index);
				return true;
			}

			while (state != State.EMPTY) {
				xtrace("waitForEmpty: state=" + state.name());
				try {
					wait();
				} catch (InterruptedException e) {
					log.debug("FileResource: waitForEmpty caught InterruptedException");
					return true;
				}
			}
			state = State.READING;   
			xtrace("waitForEmpty: returning");
			return false;
		}

		
		// signals state is EMPTY
		public synchronized void notifyEmpty() {
			xtrace("notifyEmpty: buffer=" + index + " threadstate=" + reader.getState().name());

			state = State.EMPTY;
			if (log.isXTrace("FileResourceNotifyAll"))
				notifyAll();
			else
				notify();

			xtrace("notifyEmpty: returning threadstate=" + reader.getState().name());
		}
	}

}

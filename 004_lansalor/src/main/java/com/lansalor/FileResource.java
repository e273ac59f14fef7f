package com.lansalor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.midaza.Log;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;

/**
 * Resource implementation that reads and sends stream from a file.  Reading and writing is done using two threads:
 * one for reading the stream from the file and placing it into one of a set of circular buffers.  The writer thread
 * sits in a loop reading from the buffers and writing to the output stream.  For debugging purposes there is a test
 * mode that writes directly to output stream without any separate reader thread.
 *
 */
public class FileResource extends ServerResourceBase {

	/** File to write. */
	private File resourceFile;
	
	/** Path of resource file relative to the library path. */
	private String relativePath;
	
	/** Specifies if this resource needs to be unsync'ed before writing. */
	private boolean unsync;
	
	/** Specifies if test mode is being used. */
	private boolean testMode;
	
	/** Array of buffers used by reader thread to stash read stream data for output.  Null when writer not running. */
	private Buffer[] buffers;
	
	/** Reader thread.  Null when writer not running. */
	private ReaderThread reader;

	/**
	 * Constructs a new FileResource.
	 * 
	 * @param resourceFile the file to write
	 * @param relativePath is path of resource relative to library path
	 * @param unsync true if data needs to be unsync'ed, false otherwise
	 * @param log to write log messages to
	 * @param testMode specifies if test mode is enabled
	 */
	public FileResource( File resourceFile, String relativePath, boolean unsync, Log log, boolean testMode ) {
		
		super( log );
		this.resourceFile = resourceFile;
		this.relativePath = relativePath;
		this.unsync = unsync;
		this.testMode = testMode;
	} // fileResource
	
	/**
	 * Gets length of resource.
	 */
	@Override
	public long getLength() {
		
		return resourceFile.length();
	}

	/**
	 * Opens an input stream for the resource.
	 * 
	 * @param offset to start reading at
	 * @return true if successful, otherwise false
	 */
	@Override
	public boolean open( long offset ) {
		
		try {
			inStr = new FileInputStream( resourceFile );
			if ( offset > 0 ) inStr.skip( offset );
		} catch ( IOException e ) {
			if ( inStr != null ) {
				try {
					inStr.close();
				} catch ( IOException e1 ) { }
				inStr = null;
			}
			return false;
		} // try 
		/* Only use custom stream when unsync is needed, otherwise use a BufferedInputStream. */
		if ( unsync ) {
			inStr = new CustomInputStream( inStr, log );
			((CustomInputStream)inStr).setUnsync( true );
		}
		else {
			inStr = new BufferedInputStream( inStr );
		}
		return true;
	} // open

	/**
	 * Writes resource to output stream.
	 * 
	 * @param httpRequest to write to
	 * @param context to write OK response to
	 * @param mime is MIME type
	 * @param etag is etag response
	 * @param length is length of resource
	 */
	@Override
	public void writeData( HTTPRequest httpRequest, HTTPContext context, String mime, String etag, long length ) throws IOException {
		
		this.httpRequest = httpRequest;
		boolean okResponse = false;
		/* In test mode the resource is copied to the output stream without a separate reader thread. */
		if ( testMode ) {
			log.warning( "Writing stream using test mode" );
			BufferedOutputStream bos = new BufferedOutputStream( httpRequest.getOutStr() );
			byte[] buffer = new byte[ 8000 ];
			int chunkSize;
			for ( long total = 0; total < length; total += chunkSize ) {
				int bytesToRead = ( total + buffer.length ) > length ? (int)( length - total ) : buffer.length;
				chunkSize = inStr.read( buffer, 0, bytesToRead );
				synchronized ( this ) {
					writing = true;
				}
				if ( ! okResponse ) {
					context.okResponse( httpRequest, mime, etag );
					log.debug( "writing data: total=" + length + " from file " + relativePath );
					okResponse = true;
				}
				if ( total < 2400000 ) log.trace( "writing " + chunkSize + " bytes: total=" + length );
				bos.write( buffer, 0, chunkSize );
				writing = false;
			}
			bos.flush();
		}
		else {
			/* Initialize circular buffers to read stream data into. */
			final long streamSize = length;
			long total = 0;
			long write = 0;
			OutputStream outStr = httpRequest.getOutStr();
			long curReadTime;
			int bufferSize = 16 * 1024;
			int numBuffers = 5;
			int maxChunkSize = 16 * 1024;
			buffers = new Buffer[ numBuffers ];
			for ( int i=0; i<buffers.length; i++ ) {
				buffers[ i ] = new Buffer( bufferSize );
			}
			reader = new ReaderThread( length );
			reader.start();
			int bytesToWrite;
			int maxReadTime = -1;
			int minReadTime = -1;
			int maxWriteTime = -1;
			int minWriteTime = -1;
			int totalWriteTime = 0;
			int numReads = 0;
			int numWrites = 0;
			long lastLogTime = System.currentTimeMillis() + 1000;
			long lastWriteTime = System.currentTimeMillis();
			// reader thread will end a buffer at end of file, so don't wait for buffer to fill at that point!
			while ( true ) {
				for ( int i=0; i<buffers.length; i++ ) {
					Buffer buffer = buffers[ i ];
					/* Wait for reader thread to signal buffer full. */
					if ( reader.waitForFull( buffer ) ) {
						log.debug( "FileResource: waitForFull returned true" );
						outStr.flush();
						Thread.currentThread().interrupt();
						return;
					}
					curReadTime = System.currentTimeMillis();
					numReads++;
					int readTime = (int) ( curReadTime - lastWriteTime );
					if ( ( maxReadTime == -1 ) || 	( readTime > maxReadTime ) ) {
						maxReadTime = readTime;
					}
					if ( ( minReadTime == -1 ) || 	( readTime < minReadTime ) ) {
						minReadTime = readTime;
					}
					int offset = buffer.getOffset();
					int bufferLength = buffer.getLength();
					/* Copy buffer to output stream. */
					while ( true ) {
						/* The maximum number of bytes to write (chunk) is 16K. At end
						 * of buffer this will be the remaining number of bytes (if less than 16K). */
						bytesToWrite = ( bufferLength < maxChunkSize ? bufferLength : maxChunkSize );
						synchronized ( this ) {
							writing = true;
						}
						if ( ! okResponse ) {
							context.okResponse( httpRequest, mime, etag );
							log.debug( "writing data: total=" + length + " from file " + relativePath );
							okResponse = true;
						}
						if ( write < 2400000 ) log.trace( "writing " + bytesToWrite + " bytes: total=" + length );
						outStr.write( buffer.getData(), offset, bytesToWrite );
						writing = false;
						write += bytesToWrite;
						lastWriteTime = System.currentTimeMillis();
						numWrites++;
						int writeTime = (int) ( lastWriteTime - curReadTime );
						totalWriteTime += writeTime; 
						if ( ( maxWriteTime == -1 ) || 	( writeTime > maxWriteTime ) ) {
							maxWriteTime = writeTime;
						}
						if ( ( minWriteTime == -1 ) || 	( writeTime < minWriteTime ) ) {
							minWriteTime = writeTime;
						}
						if ( lastWriteTime > lastLogTime ) {
							log.trace( "transcoding maxRead=" + maxReadTime + ", minRead=" + minReadTime
									+ ", maxWrite=" + maxWriteTime + ", minWrite=" + minWriteTime
									+ ", numReads=" + numReads + ", numWrites=" + numWrites + ", avgWrite=" + ( totalWriteTime / numWrites ) );
							maxReadTime = -1;
							minReadTime = -1;
							maxWriteTime = -1;
							minWriteTime = -1;
							totalWriteTime = 0;
							numReads = 0;
							numWrites = 0;
							lastWriteTime = System.currentTimeMillis();
							lastLogTime = lastWriteTime + 2000;
						}
						bufferLength -= bytesToWrite;
						if ( bufferLength == 0 ) break;
						curReadTime = lastWriteTime;
						offset += bytesToWrite;
					}// while
				
					total += buffer.getLength();
					/* Notify reader thread that we are done with buffer. */
					if ( total == streamSize ) {
						log.debug( "FileResource: writer thread end of data, bytesWritten=" + write );
						outStr.flush();
						return;
					}
					reader.notifyEmpty( buffer );
				} // for i
			}// while
		} // if
	}
	// writeData
	
	/**
	 * Closes resource.
	 */
	@Override
	public synchronized void close() {
		
		log.debug( "FileResource: close" );
		if ( reader != null ) {
			reader.interrupt();
			try {
				reader.join();
			} catch ( InterruptedException e ) {
				Thread.currentThread().interrupt();
			}
			reader = null;
		}
		super.close();
	}

	/* Reader interrupted runtime exception. */
	@SuppressWarnings("serial")
	private class ReaderInterruptedException extends RuntimeException { }
	/**
	 * Buffer for reading/writing streams.  This is just a wrapper for a byte array and is only accessed by the
	 * reader or writer thread, not both/simultaneously.
	 */
	private static class Buffer {

		private byte[] data;
		private int offset;
		private int length;
		private State state;
		
		public static enum State { EMPTY, READING, FULL, WRITING }

		/**
		 * Constructor for Buffer.
		 * 
		 * @param size of array to allocate
		 */
		public Buffer( int size ) {

			this.data = new byte[ size ];
			setState( State.EMPTY );
		}

		/**
		 * Gets data bytes from buffer.
		 * 
		 * @return data bytes from buffer
		 */
		public byte[] getData() {

			return data;
		}

		/**
		 * @param offset the offset to set
		 */
		public void setOffset( int offset ) {
			
			this.offset = offset;
		}

		/**
		 * @return the offset
		 */
		public int getOffset() {
			
			return offset;
		}

		/**
		 * @param length the length to set
		 */
		public void setLength( int length ) {
			
			this.length = length;
		}

		/**
		 * @return the length
		 */
		public int getLength() {
			
			return length;
		}

		/**
		 * Sets the state of this buffer.
		 * 
		 * @param state
		 */
		public void setState( State state ) {
			
			this.state = state;
		}

		/**
		 * Gets the current state of the buffer.
		 * 
		 * @return the state
		 */
		public State getState() {
			
			return state;
		}

	} // Buffer

	/**
	 * Reader thread.  This thread reads data from the stream and places it in an array of circular buffers.  It
	 * waits until a buffer is empty, then reads data from the stream into the buffer and notifies that the buffer is full and can
	 * be written to output.  It terminates when it has read the whole stream.
	 */
	private class ReaderThread extends Thread {

		/** Total number of bytes to read. */
		private long readTotal;
		
		/** Any exception that was thrown while reading. */
		private Throwable exception;
		
		/**
		 * Construct ReaderThread.
		 * 
		 * @param readTotal is total number of bytes to read
		 */
		public ReaderThread( long readTotal ) {

			this.readTotal = readTotal;
		}

		/**
		 * Runs reader thread.
		 */
		@Override
		public void run() {
			
			try {
				readStream();
			} catch ( Throwable e ) {
				setException( e );
			}
		}

		/**
		 * Reads stream and loads into output buffers as they become available.
		 * @throws IOException 
		 */
		private void readStream() throws IOException {
			int bytesToRead;
			while( true ) {
				for ( int i=0; i<buffers.length; i++ ) {
					Buffer buffer = buffers[ i ];
					if ( waitForEmpty( buffer ) ) return;
					byte[] bytes = buffer.getData();
					bytesToRead = ( bytes.length > readTotal ? (int)readTotal : bytes.length );
					bytesToRead = inStr.read( bytes, 0, bytesToRead );
					if ( bytesToRead < 0 ) throw new IOException( "Unexpected end of file: " + relativePath );
					buffer.setLength( bytesToRead );
					notifyFull( buffer );
					if ( Thread.interrupted() ) return;
					readTotal -= bytesToRead;
					if ( readTotal == 0 ) {
						log.debug( "FileResource: reader thread end of data" );
						return;
					}
				}
			}
		}
		
		/**
		 * Waits for a buffer to be full.
		 * 
		 * @param buffer to wait for
		 * @return true if thread was interrupted, otherwise false
		 * @throws IOException
		 */
		public synchronized boolean waitForFull( Buffer buffer ) throws IOException {
			
			if ( Thread.interrupted() ) return true;
			while ( buffer.getState() != Buffer.State.FULL ) {
				if ( exception != null ) {
					if ( exception instanceof ReaderInterruptedException ) {
						return true;
					}
					else if ( exception instanceof IOException ) {
						throw (IOException)exception;
					}
					else {
						throw new RuntimeException( exception );
					}
				} // if exception
				try {
					wait();
				} catch ( InterruptedException e ) {
					return true;
				}
			}
			buffer.setState( Buffer.State.WRITING );
			return false;
		}
		
		/**
		 * Notifies that a buffer is now empty.
		 * 
		 * @param buffer that is now empty
		 */
		public synchronized void notifyEmpty( Buffer buffer ) {
			
			buffer.setState( Buffer.State.EMPTY );
			this.notify();
		}
			
		/**
		 * Waits until buffer is empty.
		 * 
		 * @param buffer to wait for
		 * @return true if thread was interrupted, otherwise false
		 */
		private synchronized boolean waitForEmpty( Buffer buffer ) {
			
			if ( Thread.interrupted() ) return true;
			while ( buffer.getState() != Buffer.State.EMPTY ) {
				try {
					wait();
				} catch ( InterruptedException e ) {
					return true;
				}
			}
			buffer.setState( Buffer.State.READING );
			return false;
		}
		
		/**
		 * Notifies that a buffer is full.
		 * 
		 * @param buffer that is now full
		 */
		private synchronized void notifyFull( Buffer buffer ) {
			
			buffer.setState( Buffer.State.FULL );
			this.notify();
		}
		
		/**
		 * If an exception is thrown while reading, sets it so it can be rethrown when doing a wait.
		 * 
		 * @param exception that was thrown
		 */
		private synchronized void setException( Throwable exception ) {
			
			this.exception = exception;
			this.notify();
		}
		
	} // ReaderThread
}

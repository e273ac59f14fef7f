package com.lansalor;

import java.io.DataInputStream;
import java.io.IOException;

import org.midaza.Log;
import org.midaza.MIMEType;

public class AIFFFileReader extends FileReader {

	private static final int FORM_CHUNK = toInt('F', 'O', 'R', 'M');
	private static final int AIFF_FORM = toInt('A', 'I', 'F', 'F');
	private static final int AIFC_FORM = toInt('A', 'I', 'F', 'C');
	private static final int COMM_CHUNK = toInt('C', 'O', 'M', 'M'); 
	private static final int ID3_CHUNK = toInt('I', 'D', '3', ' ');
	
	private ID3TagReader id3TagReader;
	
	/**
	 * Constructs a new AIFFFileReader.
	 * 
	 * @param stream to read from
	 * @param customStream is the input stream as a custom input stream that can handle unsync
	 * @param data to read from stream
	 * @param log to write log messages to
	 */
	public AIFFFileReader( DataInputStream stream, CustomInputStream customStream, AudioItemData data, Log log ) { 
		
		super( stream, customStream, data, log );
	}
	
	/**
	 * Reads AIFF file.  After entry, data is positioned at the first data byte. 
	 */
	@Override
	protected boolean readFile() throws IOException {
		
		/* Read chunk header at start of FORM chunk. */ 
		int chunkID = data.readInt(); 
					// read first four bytes of FORM chunk 
		if ( FORM_CHUNK != chunkID ) {
			log.warning( "Error: found " + atomToString(chunkID) + " instead of FORM chunk at start of AIFF file " + item.getFileData() );
			return false; 
		}
		int length = data.readInt(); // length of data following form command
		int formatType = data.readInt(); // format type
													// AIFF file has "AIFF" FORM chunk 
		if ( ( AIFF_FORM != formatType ) && ( AIFC_FORM != formatType ) ) {
			log.warning( "Error: Unexpected form type " + atomToString(formatType) + " in AIFF file " + item.getFileData() );
			return false; 
		}
		/* Loop reading AIFF chunks. */
		long offset = 12L; // starting offset of second chunk
		boolean commChunkFound = false; 
		while ( offset < ( 8 + length ) ) {
							// read chunk header
			chunkID = data.readInt();
			int chunkSize = data.readInt();
			long chunkDataOffset = offset + 8L;
			/* Process chunk based on type. */
			if ( COMM_CHUNK == chunkID ) {
				if (( AIFF_FORM == formatType ) && ( chunkSize != 18 ) ) {
					log.warning( "Error: incorrect size for COMM chunk in AIFF file " + item.getFileData() );
					return false;
				}
				if (( AIFC_FORM == formatType ) && ( chunkSize < 24 ) ) {
					log.warning( "Error: incorrect size for COMM chunk in AIFF-C file " + item.getFileData() );
					return false;
				}
				if ( commChunkFound ) {
					log.warning( "Error: duplicate COMM chunk in AIFF file " + item.getFileData() );
					return false;
				}
				commChunkFound = true;
				char chunk_numberChannels = data.readChar(); // # of channels
				int chunk_numSampleFrames = data.readInt(); // # of sample frames
				char chunk_bitsPerSample = data.readChar(); // sample size
				long expPart = (long)data.readChar();
				long num64 = data.readLong();
				expPart = expPart - 15360L; 	// biased exponent part of sample rate
				num64 = num64 >>> 11;
				num64 = ( num64 & 0xFFFFFFFFFFFFFL ) | ( expPart << 52 );
				int sampleRate = (int) Double.longBitsToDouble( num64 );
				if ( sampleRate <= 0 ) {
					log.warning( "Error: invalid sampleRate value " + sampleRate + item.getFileInfo() );
					return false;
				}
				if ( AIFC_FORM == formatType ) { // skip compression type and name
					data.skipBytes( chunkSize - 18 );
				}
				item.setAudioMimeType( MIMEType.AIFF );
				log.trace( "sample rate is " + sampleRate );
				item.setSampleRate( sampleRate );
				item.setTimescale( sampleRate );
				log.trace( "number of channels is " + (int) chunk_numberChannels );
				item.setChannels( chunk_numberChannels );
				log.trace( "sample size is " + (int) chunk_bitsPerSample );
				item.setBitsPerSample( chunk_bitsPerSample );
				item.setBitRate( sampleRate * chunk_numberChannels * chunk_bitsPerSample );
				log.trace( "number of sample frames is " + chunk_numSampleFrames );
				item.setDuration( chunk_numSampleFrames );
			}
			else if ( ID3_CHUNK == chunkID ) {
				int type = data.readInt(); // ID3 chunk has 32 bit ID3 header at start of data
				long tagOffset = chunkDataOffset + 4L;
				int ver = type >>> 8;
				if ( ver != ID3V2_MARKER ) {
					log.warning( "Error: unexpected header " + Integer.toHexString( type ) + " for ID3 chunk in AIFF file " + item.getFileData() );
					return false;
				}
				log.trace( "found ID3v2 marker in AIFF file" );
				checkOffset( tagOffset, stream );
				if ( id3TagReader == null ) { 	// create new ID3 processor if one has not been created yet
					id3TagReader = new ID3TagReader( data, stream, item, this, log );
				}
				long newOffset = id3TagReader.readID3v2Tag( type );
				if ( newOffset == -1 ) return false;
				checkOffset( newOffset, stream );
				log.trace("processed ID3v2 tag: newOffset=" + newOffset + " offset=" + chunkDataOffset + " chunkSize=" + chunkSize);
				if ( newOffset < ( chunkDataOffset + chunkSize ) ) {
					int skip = (int)( chunkDataOffset + chunkSize - newOffset);
					log.trace("skipping " + skip + " bytes");
					data.skipBytes( skip ); // skip any remaining ID3 tag bytes (i.e. those at the end of ID3 chunk)
				}
			}
			else {
				data.skipBytes(chunkSize); // skip current chunk
			}
			offset = chunkDataOffset + chunkSize;
			// word align data
			if ( ( chunkSize & 1 ) == 1 ) {
				log.trace( "skipping pad byte" );
				data.skipBytes( 1 );
				offset++;
			}
		}

		/* Make sure we found required chunks. */
		if ( ! commChunkFound ) { 
			log.warning( "Error: missing COMM chunk in AIFF file " + item.getFileData() );
			return false; 
		}
		return true;
	}
}

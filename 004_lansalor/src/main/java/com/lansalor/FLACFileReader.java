package com.lansalor;

import java.io.DataInputStream;
import java.io.IOException;

import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.lib.BitReader;

public class FLACFileReader extends FileReader {

	private static final int FLAC_MARKER = toInt('f', 'L', 'a', 'C');

	private static final byte STREAMINFO = 0;		// FLAC metadata block type for stream info
	private static final byte VORBIS_COMMENT = 4;	// FLAC metadata block type for Vorbis comment metadata
	private static final byte PICTURE = 6; 			// FLAC metadata block type for picture
	
	public FLACFileReader( DataInputStream stream, CustomInputStream customStream, AudioItemData data, Log log ) {
		
		super( stream, customStream, data, log );
	}
	

	@Override
	protected boolean readFile() throws IOException {

		int type = data.readInt();
		long nextOffset = 4L;
		checkOffset( nextOffset, stream );
		while ( ( type >>> 8 ) == ID3V2_MARKER ) {
			log.trace( "found ID3v2 marker" );
			long newOffset = new ID3TagReader( data, stream, item, this, log ).skipID3v2Tag( type );
			if ( newOffset == -1 ) return false;
			checkOffset( newOffset, stream );
			type = data.readInt();
			nextOffset = newOffset + 4;
			checkOffset( nextOffset, stream );
		}
		byte[] flac = new byte[ 4 ];
		byte[] streaminfo = null;
		byte[] tags = null;
		byte[] pictureBlock = null;
		long pictureBlockOffset = 0;
		if ( FLAC_MARKER != type ) {
			log.warning( "Error: incorrect FLAC header 0x" + String.format("%08x", type) 
					+ " at offset " + ( nextOffset - 4 ) + item.getFileInfo() );
			return false;
		}
		do {
			data.readFully( flac ); // read FLAC metadata block header
			nextOffset += flac.length;
			checkOffset( nextOffset, stream );
			int blockSize = ((flac[1] & 0xFF) << 16 ) | ((flac[2] & 0xFF) << 8 ) | (flac[3] & 0xFF);
			log.trace( "FLAC block type=" + flac[0] + " length=" + blockSize );
			if ( ( flac[ 0 ] & 0x7F ) == STREAMINFO ) {
				if ( streaminfo != null ) {
					log.warning( "Error: duplicate STREAMINFO block at offset " + ( nextOffset - 4 ) + item.getFileInfo() );
					return false;
				}
				streaminfo = new byte[ blockSize ];
				data.readFully( streaminfo );
			}
			else if ( ( flac[ 0 ] & 0x7F ) == VORBIS_COMMENT ) {
				log.trace( "found Vorbis comment block" );
				if ( tags != null ) {
					log.warning( "Error: duplicate Vorbis comment block at offset " + ( nextOffset - 4 ) + item.getFileInfo() );
					return false;
				}
				tags = new byte[ blockSize ];
				data.readFully( tags );
			}
			else if ( ( flac[ 0 ] & 0x7F ) == PICTURE ) {
				log.trace( "found embedded picture" );
				/* We are only interested in the first picture block. */
				if ( pictureBlock != null ) {
					data.skipBytes( blockSize );
				}
				else {
					pictureBlockOffset = nextOffset;
					/* Only read the start (at most 1000 bytes) of the picture block. */
					int maxBuf = 1000;
					int pictureBuf = ( blockSize > maxBuf ? maxBuf : blockSize );
					pictureBlock = new byte[ pictureBuf ];
					data.readFully( pictureBlock );
					/* Skip over rest of picture block. */
					if ( pictureBuf < blockSize ) data.skipBytes( blockSize - pictureBuf );
				}
			}
			else {
				data.skipBytes(blockSize); // unknown metadata block type, skip
			}
			nextOffset += blockSize;
			checkOffset( nextOffset, stream );
		} while ( ( flac[ 0 ] & 0x80 ) == 0 ); // repeat until last-metadata-block flag is set
		/* Make sure we found required STREAMINFO block. */
		if ( streaminfo == null ){ 
			log.warning( "Error: missing STREAMINFO block in FLAC file " + item.getFileData() );
			return false; 
		}
		item.setAudioMimeType( MIMEType.FLAC );
		BitReader br = new BitReader( streaminfo );
		int minBlockSize = br.readInt( 16 );
		int maxBlockSize = br.readInt( 16 );
		if ( minBlockSize == maxBlockSize ) {
			item.setSamplesPerFrame( minBlockSize );
		}
		br.skip( 48 );
		int sampleRate = br.readInt( 20 );
		if ( sampleRate <= 0 ) {
			log.warning( "Error: invalid sampleRate value " + sampleRate + item.getFileInfo() );
			return false;
		}
		item.setSampleRate( sampleRate );
		item.setTimescale( sampleRate );
		int channels = br.readInt( 3 ) + 1; 
		item.setChannels( channels );
		int bitsPerSample = br.readInt( 5 ) + 1; 
		item.setBitsPerSample( bitsPerSample );
		item.setBitRate( sampleRate * channels * bitsPerSample );
		item.setDuration( br.readLong( 36 ) );
		if ( pictureBlock != null ) {
			br = new BitReader( pictureBlock );
			br.skip( 32 ); // picture type
			int mimeLength = br.readInt( 32 );
			if ( ( mimeLength < 0 ) || ( mimeLength > ( pictureBlock.length - 8 ) ) ) {
				log.warning( "Error: incorrect picture MIME type length in FLAC file " + item.getFileData() );
				return false;
			}
			if ( mimeLength > 0 ) {
				byte[] mime = new byte[ mimeLength ];
				br.copyBytes( mime, 0, mimeLength );
				String pictureMime = new String( mime );
				item.setPictureMimeType( pictureMime );
			}
			int pictureDescriptionLength = br.readInt( 32 );
			if ( ( pictureDescriptionLength < 0 ) || ( pictureDescriptionLength > ( pictureBlock.length - 32 - mimeLength ) ) ) {
				log.warning( "Error: incorrect picture description length in FLAC file " + item.getFileData() );
				return false;
			}
			byte[] description = new byte[ pictureDescriptionLength ]; 
			br.copyBytes( description, 0, pictureDescriptionLength );
			br.skip( 4 * 32 ); // picture width, height, color depth, colors used
			int pictureLength = br.readInt( 32 );
			item.setPictureLength( pictureLength );
			item.setPictureOffset( pictureBlockOffset + 8 + mimeLength + 4 + pictureDescriptionLength + 20 );
		}
		if ( tags != null ) {
			int currentTag = 0;
			if ( tags.length < 8 ) {
				log.warning( "Error: incorrect Vorbis comment block length in FLAC file " + item.getFileData() );
				return false;
			}
			int vendorLength = (tags[ currentTag++ ] & 0xFF ) | ( (tags[ currentTag++ ] & 0xFF ) << 8 ) 
					| ( (tags[ currentTag++ ] & 0xFF ) << 16 ) | ( tags[ currentTag++ ] << 24 );	 
			if ( ( vendorLength < 0 ) || ( vendorLength > ( tags.length - 8 ) ) ) {
				log.warning( "Error: incorrect vendor length in FLAC file " + item.getFileData() );
				return false;
			}
			currentTag += vendorLength;
			vendorLength = (tags[ currentTag++ ] & 0xFF ) | ( (tags[ currentTag++ ] & 0xFF ) << 8 ) 
					| ( (tags[ currentTag++ ] & 0xFF ) << 16 ) | ( tags[ currentTag++ ] << 24 );	 
			for ( int i=0; i<vendorLength; i++ ) {
				if ( currentTag > ( tags.length - 4 ) ) {
					log.warning( "Error: incorrect tag length in FLAC file " + item.getFileData() );
					return false;
				}
				int tagLength = (tags[ currentTag++ ] & 0xFF ) | ( (tags[ currentTag++ ] & 0xFF ) << 8 ) 
						| ( (tags[ currentTag++ ] & 0xFF ) << 16 ) | ( tags[ currentTag++ ] << 24 );
				if ( ( tagLength < 0 ) || ( tagLength > ( tags.length - currentTag) ) ) {
					log.warning( "Error: incorrect tag length in FLAC file " + item.getFileData() );
					return false;
				}
				String s = new String( tags, currentTag, tagLength, Server.UTF8_CHARSET );
				currentTag += tagLength;;
				int equalsPos = s.indexOf( '=' );
				if ( equalsPos == -1 ) {
					log.warning( "Error: incorrect tag format in FLAC file " + item.getFileData() );
					return false;
				}
				String tag = s.substring( 0, equalsPos ).toUpperCase();
				String value = s.substring( equalsPos );
				if ( value.indexOf( 0 ) >= 0 ) {
					log.warning( "Warning: removing NUL character(s) from " + tag + " tag value in file "
							+ item.getFileData() );
					setWarning( true );
					value = value.replace( "\u0000", "" );
				}
				s = tag + value;
				if ( log.isTrace() ) log.trace( "adding file tag " + (s.length()>60?s.substring(0, 60):s) );
				item.addFileTag( s, this );
			}
		}
		return true;
	}
}

package com.lansalor;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;

import org.midaza.Log;

/**
 * This abstract class reads the data in an audio playlist.
 * 
 */
public abstract class PlaylistReader {

	protected BufferedReader reader;
	protected Server.Playlist playlist;
	protected String relativePath;
	protected Log log;
	protected int lineNum;


	public PlaylistReader(BufferedReader reader, Server.Playlist playlist, String relativePath, Log log) {
		this.reader = reader;
		this.playlist = playlist;
		this.relativePath = relativePath;
		this.log = log;
	}


	/**
	 * Reads the file.
	 * @return true if the file was read successfully, false on error.
	 */
	public boolean readFileData() {
		// Every failure is logged and reported as false, and the reader is closed in every case.
		try {
			readFile();
		} catch (EOFException e) {
			log.warning("Error: unexpected end of file on line " + lineNum + " of file " + relativePath);
			return false;
		} catch (IOException e) {
			log.warning("Error: " + e + " on line " + lineNum + " of file " + relativePath);
			return false;
		} catch (RuntimeException e) {
			log.reportErrorEx("Error: exception reading line " + lineNum + " of file " + relativePath, e);
			return false;
		} catch (OutOfMemoryError e) {
			log.println("Error: " + e + " on line " + lineNum + " of file " + relativePath);
			return false;
		} finally {
			try {reader.close();} catch (IOException e) {}
		}

		return true;
	}


	/**
	 * Reads the file.
	 * @exception IOException if an I/O error occurs.
	 */
	protected abstract void readFile() throws IOException;
}

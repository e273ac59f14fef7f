/*
 * Turns the lines of an M3U playlist into playlist entries. A leading byte-order mark is dropped,
 * and a first line that is exactly "#EXTM3U" (trailing whitespace allowed) switches on extended
 * mode. In extended mode each "#EXTINF:duration,title" line sets the title and duration for the
 * next location line. Every other non-blank line that does not start with '#' is added as an
 * entry, and the pending title and duration are then reset.
 */
package com.lansalor;

import java.io.BufferedReader;
import java.io.IOException;

import org.midaza.Log;

/**
 * This class reads the data from an M3U or M3U8 playlist.
 * 
 */
public class M3UPlaylistReader extends PlaylistReader {

	public M3UPlaylistReader(BufferedReader reader, Server.Playlist playlist, String relativePath, Log log) {
		super(reader, playlist, relativePath, log);
	}


	/**
	 * Reads the file.
	 * @exception IOException if an I/O error occurs.
	 */
	@Override
	protected void readFile() throws IOException {
		lineNum = 0;
		boolean extendedFormat = false;
		boolean nextIsFilepath = false;
		String line = reader.readLine();
		if (line != null && line.startsWith("\ufeff"))
			line = line.substring(1);
		// The header line is counted here so that lineNum stays correct for the lines after it.
		if (line != null && line.startsWith("#EXTM3U") && "".equals(line.substring(7).trim())) {
			extendedFormat = true;
			line = reader.readLine();
			++lineNum;
		}

		String title = "";
		int duration = -1;

		for (; line != null; line = reader.readLine()) {
			++lineNum;
			// The blank check comes first, so charAt(0) never runs on an empty line.
			if ("".equals(line.trim()) || (line.charAt(0) == '#' && (!extendedFormat || !line.startsWith("#EXTINF:"))))
				continue;

			if (extendedFormat && line.startsWith("#EXTINF:")) {
				// An #EXTINF line that is not followed by a location has its values thrown away
				// before the new line is parsed.
				if (nextIsFilepath) {
					log.warning("Warning: missing location on line " + lineNum + " of file " + relativePath);
					title = "";
					duration = -1;
				} else {
					nextIsFilepath = true;
				}
				int i = line.indexOf(',', 8);
				if (i == -1) {
					log.warning("Warning: missing comma on #EXTINF line " + lineNum + " of file " + relativePath);
				} else {
					title = line.substring(i+1);
					String durationText = line.substring(8, i);
					// A value of -2 marks a failed parse, while -1 stays a valid "unknown"
					// duration. For "#EXTINF:12.6,Song" the integer parse fails and the float
					// parse gives 13. A negative float leaves -2 in place, which logs a warning.
					int t = -2;
					try {
						t = Integer.parseInt(durationText);
					} catch (NumberFormatException e) {}
					if (t == -2) {
						try {
							float f = Float.parseFloat(durationText);
							if (f >= 0)
								t = Math.round(f);
						} catch (NumberFormatException e) {}
					}
					if (t < -1)
						log.warning("Warning: incorrect duration '" + durationText + "' on #EXTINF line " + lineNum + " of file " + relativePath);
					else
						duration = t;
				}
			} else {
				nextIsFilepath = false;
				playlist.addEntry(title.trim(), line.trim(), duration);
				title = "";
				duration = -1;
			}
		}
	}
}

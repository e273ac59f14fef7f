package com.lansalor;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.midaza.Log;

/**
 * This class reads the data from a PLS playlist: FileN, TitleN and LengthN entries of a
 * [playlist] section, added in the order of N.
 * 
 */
public class PLSPlaylistReader extends PlaylistReader {

	public PLSPlaylistReader(BufferedReader reader, Server.Playlist playlist, String relativePath, Log log) {
		super(reader, playlist, relativePath, log);
	}


	/**
	 * Reads the file.
	 * @exception IOException if an I/O error occurs.
	 */
	@Override
	protected void readFile() throws IOException {
		lineNum = 0;
		Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			++lineNum;
			line = line.trim();
			int i = line.indexOf('=');
			String key = (i > 0 ? line.substring(0, i).trim().toLowerCase() : "");
			int field = (key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1);
			if (field == -1)
				continue;
			int n;
			try {
				n = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
			} catch (NumberFormatException e) {
				log.warning("Warning: incorrect entry '" + key + "' on line " + lineNum + " of file " + relativePath);
				continue;
			}
			String[] entry = entries.get(n);
			if (entry == null)
				entries.put(n, entry = new String[] { null, "", "-1" });
			entry[field] = line.substring(i + 1).trim();
		}
		for (Map.Entry<Integer, String[]> e : entries.entrySet()) {
			String[] entry = e.getValue();
			if (entry[0] == null) {
				log.warning("Warning: missing File" + e.getKey() + " entry in file " + relativePath);
				continue;
			}
			int duration = -1;
			try {
				duration = Integer.parseInt(entry[2]);
			} catch (NumberFormatException ex) {}
			playlist.addEntry(entry[1], entry[0], duration < -1 ? -1 : duration);
		}
	}
}

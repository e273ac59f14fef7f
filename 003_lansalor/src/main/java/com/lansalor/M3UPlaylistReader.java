/*
 * Reads an M3U playlist line by line and adds one entry per location to the playlist. A leading
 * byte-order mark is removed. If the first line is exactly #EXTM3U, apart from trailing
 * whitespace, extended mode is on: each #EXTINF line gives the duration and title for the next
 * location line. Outside extended mode, every line starting with # is skipped, and entries get an
 * empty title and a duration of -1.
 */
package com.lansalor;

import java.io.BufferedReader;
import java.io.IOException;

import org.midaza.Log;

public class M3UPlaylistReader extends PlaylistReader
{
    public M3UPlaylistReader(BufferedReader bufReader,Server.Playlist playlist,String relativePath,Log log)
    {
        super(bufReader,playlist,relativePath,log);
    }

    //----------------------------------------
    // PlaylistReader methods

    @Override
    protected boolean readFile() throws IOException
    {
        this.lineNum = 1;
        boolean extendedFormat = false;

        String text = this.reader.readLine();           // check for Unicode BOM marker and remove

        if (text != null && text.startsWith("\uFEFF"))
            text = text.substring(1);

        // Only a header with nothing after it but whitespace turns on extended mode; "#EXTM3U x"
        // does not.
        if (text != null && text.startsWith("#EXTM3U") && "".equals(text.substring(7).trim()))  // check for extended M3U format
        {
            extendedFormat = true;
            text = this.reader.readLine();
            this.lineNum++;
        }

        int duration = -1;
        String track = "";
        // True between an #EXTINF line and its location line, so two #EXTINF lines in a row are
        // rejected.
        boolean pending = false;

        while (text != null)
        {
            if ("".equals(text.trim()))
            {
                // blank lines are ignored
            }
            else
                if (text.charAt(0) != '#' || extendedFormat && text.startsWith("#EXTINF:"))
                {
                    if (extendedFormat && text.startsWith("#EXTINF:"))
                    {
                        if (pending)
                        {
                            this.log.warning("Error: missing location on line "+this.lineNum+" of file "+this.relativePath);
                            return false;
                        }

                        pending = true;
                        // The search starts after the 8-character "#EXTINF:" prefix. For example,
                        // "#EXTINF:123,Song" gives a duration of 123 and the title "Song".
                        int pos = text.indexOf(',',8);

                        if (pos == -1)
                        {
                            this.log.warning("Error: missing comma on #EXTINF line "+this.lineNum+" of file "+this.relativePath);
                            return false;
                        }

                        String durationStr = text.substring(8,pos);

                        // -2 marks unparsable text. Any value below -1 is rejected, while -1
                        // itself, as in "#EXTINF:-1,Stream", is accepted.
                        duration = -2;

                        try
                        {
                            duration = Integer.parseInt(durationStr);
                        }
                        catch (NumberFormatException e)
                        {
                        }

                        if (duration < -1)
                        {
                            this.log.warning("Error: incorrect duration '"+durationStr+"' on #EXTINF line "
                                +  this.lineNum+" of file "+this.relativePath);
                            return false;
                        }

                        track = text.substring(pos+1);
                    }
                    else
                    {
                        // A location line uses the pending title and duration, or "" and -1 when
                        // no #EXTINF came before it. Both are reset afterwards so they do not
                        // carry over to the next location.
                        this.playlist.addEntry(track,text,duration);
                        track = "";
                        duration = -1;
                        pending = false;
                    }
                }

            text = this.reader.readLine();
            this.lineNum++;
        }

        return true;
    }
}

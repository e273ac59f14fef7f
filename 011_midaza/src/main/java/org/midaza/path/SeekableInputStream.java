/*
 * An InputStream over a SeekableByteChannel whose skip moves the channel position instead of
 * reading bytes; PathUtil builds it by reflection.
 */
package org.midaza.path;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;

import sun.nio.ch.ChannelInputStream;

public class SeekableInputStream extends ChannelInputStream {
	
	public SeekableInputStream(SeekableByteChannel ch) {
        super(ch);
    }
	
	// Skips by moving the channel position, clamped at Long.MAX_VALUE.
	public long skip(long n) throws IOException {
        if (n <= 0L) {
            return 0L;
        }
        SeekableByteChannel ch = (SeekableByteChannel) this.ch;
        long pos = ch.position();
        if (n <= (Long.MAX_VALUE - pos)) {
			ch.position(pos + n);
			return n;
		}
		ch.position(Long.MAX_VALUE);
		// For example, with pos 10 and n equal to Long.MAX_VALUE, it returns Long.MAX_VALUE minus
		// 10.
		return Long.MAX_VALUE - pos;
    }
}

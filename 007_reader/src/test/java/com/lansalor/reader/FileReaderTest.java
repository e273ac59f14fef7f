package com.lansalor.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.midaza.Log;
import org.midaza.MIMEType;

/**
 * Reads tiny real files of each format through FileReader's dispatch, as a server scan or a
 * streamed resource does.
 */
public class FileReaderTest {

	private static final Log LOG = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
			(proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);

	/** Keeps the tags and picture offset, which AudioResource drops. */
	private static class Item extends AudioResource {
		final List<String> tags = new ArrayList<String>();
		long pictureOffset;

		Item(long fileLength) {
			super("test");
			setFileLength(fileLength);
		}

		@Override
		public void addFileTag(String tag, FileReader reader) {
			tags.add(tag);
		}

		@Override
		public void setPictureOffset(long pictureOffset) {
			this.pictureOffset = pictureOffset;
		}
	}

	private static byte[] bytes(String name) throws IOException {
		return FileReaderTest.class.getResourceAsStream("/" + name).readAllBytes();
	}

	private static Item read(byte[] file, MIMEType mimeType, boolean ok) {
		Item item = new Item(file.length);
		assertEquals(ok, FileReader.readAudioStream(new ByteArrayInputStream(file), mimeType, item, false, LOG));
		return item;
	}

	private static Item read(String name, MIMEType mimeType, MIMEType audioType, int rate, int channels, int bits,
			long duration, String... tags) throws IOException {
		Item item = read(bytes(name), mimeType, true);
		assertEquals(audioType, item.getAudioMimeType());
		assertEquals(rate, item.getSampleRate());
		assertEquals(rate, item.getTimescale());
		assertEquals(channels, item.getChannels());
		assertEquals(bits, item.getBitsPerSample());
		assertEquals(duration, item.getDuration());
		assertTrue(item.tags.toString(), item.tags.containsAll(Arrays.asList(tags)));
		return item;
	}

	@Test
	public void flacWithTagsAndPicture() throws IOException {
		Item item = read("t.flac", MIMEType.FLAC, MIMEType.FLAC, 8000, 1, 16, 800, "TITLE=Flac Title", "ARTIST=Someone");
		assertEquals(3, item.getPictureType());
		assertEquals(225, item.getPictureLength());
	}

	@Test
	public void mp4AacAndM4aAlac() throws IOException {
		// the AAC track's sample table also counts the 1024 priming samples that an edit list hides
		read("t.mp4", MIMEType.MP4, MIMEType.MP4, 8000, 2, 16, 1824, "TITLE=Mp4 Title", "TRACKNUMBER=3", "TOTALTRACKS=12");
		read("t.m4a", MIMEType.M4A, MIMEType.M4A, 8000, 2, 16, 800, "TITLE=Alac Title");
	}

	@Test
	public void wavRf64AndAiffWithId3Chunks() throws IOException {
		// ID3v2.4 in a WAV chunk, the genre given by its ID3v1 number
		read("t.wav", MIMEType.WAVE, MIMEType.WAVE, 8000, 1, 24, 800, "TITLE=Wav Title", "GENRE=Jazz");
		read("t-rf64.wav", MIMEType.WAVE, MIMEType.WAVE, 8000, 1, 16, 800);
		// ID3v2.3 in UTF-16 in an AIFF chunk
		read("t.aiff", MIMEType.AIFF, MIMEType.AIFF, 8000, 1, 16, 800, "TITLE=Aiff Title");
	}

	@Test
	public void dsfAndDff() throws IOException {
		read("t.dsf", MIMEType.DSF, MIMEType.DSF, 2822400, 2, 1, 32768, "TITLE=Dsf Title");
		read("t.dff", MIMEType.DFF, MIMEType.DFF, 2822400, 2, 1, 4096);
	}

	@Test
	public void oggVorbisAndAdts() throws IOException {
		read("t.ogg", MIMEType.OGG, MIMEType.OGG, 8000, 1, 0, 800, "TITLE=Ogg Title", "ARTIST=Someone");
		read("t.aac", MIMEType.AAC, MIMEType.AAC, 8000, 1, 0, 2048);
	}

	@Test
	public void mp3WithId3v2AndId3v1() throws IOException {
		Item item = read("t.mp3", MIMEType.MPEG, MIMEType.MPEG, 8000, 1, 0, 4 * 576, "TITLE=Mp3 Title", "ARTIST=Someone",
				"TRACKNUMBER=2", "TOTALTRACKS=9");
		assertEquals(16000, item.getBitRate());
		assertEquals(576, item.getSamplesPerFrame());
		assertEquals(225, item.getPictureLength());
		assertEquals(114, item.pictureOffset);
		// no Info header: the duration follows from the length of the frames before the ID3v1 tag
		read("t-v1.mp3", MIMEType.MPEG, MIMEType.MPEG, 8000, 1, 0, 4 * 576, "TITLE=V1 Title", "GENRE=Jazz", "TRACKNUMBER=4");
	}

	@Test
	public void unsynchronisedId3v2Tag() throws IOException {
		Item item = read("t-unsync.mp3", MIMEType.MPEG, MIMEType.MPEG, 8000, 1, 0, 4 * 576, "TITLE=Mp3 Title", "TRACKNUMBER=2");
		// the picture is served from its offset with the zero bytes removed: it must match the
		// picture of the file without unsynchronisation
		assertEquals(-225, item.getPictureLength());
		CustomInputStream in = new CustomInputStream(new ByteArrayInputStream(bytes("t-unsync.mp3")), LOG);
		in.skip(item.pictureOffset);
		in.setUnsync(true);
		byte[] picture = new byte[225];
		in.readFully(picture, 0, 225);
		assertArrayEquals(Arrays.copyOfRange(bytes("t.mp3"), 114, 114 + 225), picture);
	}

	@Test
	public void truncatedOrCorruptFilesAreErrors() throws IOException {
		read(Arrays.copyOf(bytes("t.flac"), 100), MIMEType.FLAC, false);
		read(Arrays.copyOf(bytes("t.mp4"), 700), MIMEType.MP4, false);
		// an ID3v2 tag longer than the file
		read(Arrays.copyOf(bytes("t.mp3"), 200), MIMEType.MPEG, false);
		// no frame header anywhere
		read(new byte[1000], MIMEType.MPEG, false);
	}

	@Test
	public void mp4WithVersion1MediaHeader() throws IOException {
		byte[] m4a = bytes("t.m4a");
		// the 32-byte 'mdhd' at 1572 written as version 1, with 64-bit times and duration; 'moov',
		// 'trak' and 'mdia' grow by the 12 bytes, and 'mdat' comes first, so no chunk offset moves
		ByteBuffer file = ByteBuffer.allocate(m4a.length + 12).put(m4a, 0, 1572).putInt(44).put(m4a, 1576, 4)
				.putInt(0x01000000).putLong(0).putLong(0).putInt(8000).putLong(800).put(m4a, 1600, m4a.length - 1600);
		for (int atom : new int[] {1312, 1428, 1564})
			file.putInt(atom, file.getInt(atom) + 12);
		Item item = read(file.array(), MIMEType.M4A, true);
		assertEquals(8000, item.getSampleRate());
		assertEquals(800, item.getDuration());
		assertTrue(item.tags.toString(), item.tags.contains("TITLE=Alac Title"));
	}

	@Test
	public void mp3FrameRightAfterABufferRefill() throws IOException {
		// 8192 zero bytes fill the stream's first buffer, so the first frame's sync byte is the
		// one that refills it
		byte[] mp3 = ByteBuffer.allocate(8192 + 704).put(new byte[8192]).put(bytes("t-v1.mp3")).array();
		assertEquals(4 * 576, read(mp3, MIMEType.MPEG, true).getDuration());
	}

	@Test
	public void id3v2CommentFrameShorterThanItsLanguageCode() throws IOException {
		// a COMM frame holding only its encoding byte and one letter, before the frames of t-v1.mp3
		byte[] tag = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 12, 'C', 'O', 'M', 'M', 0, 0, 0, 2, 0, 0, 0, 'e'};
		byte[] mp3 = ByteBuffer.allocate(tag.length + 704).put(tag).put(bytes("t-v1.mp3")).array();
		assertEquals(4 * 576, read(mp3, MIMEType.MPEG, true).getDuration());
	}
}

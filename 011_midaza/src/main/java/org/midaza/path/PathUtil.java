/*
 * Opens input streams on paths and turns paths into plain or working-directory-relative strings.
 * On its first call, newInputStream checks by reflection whether the JDK stream class declares
 * skip, and caches the answer in two static flags that later calls reuse. The relative-path
 * helpers relativize against the working-directory URI captured at class load. The file-key hashes
 * open the file to get its FileKey and, when the inode field can be read, fold the inode into an
 * int.
 */
package org.midaza.path;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import sun.nio.ch.FileKey;

public class PathUtil {
	/**
	 * Captured once when the class loads, so a later change to user.dir is not seen.
	 */
	private static URI baseURI = Paths.get(System.getProperty("user.dir")).toUri();
	
	/**
	 * Stays false until newInputStream finishes its first reflective check; useChannelsNew is
	 * meaningful only after that.
	 */
	private static boolean useChannelsNewChecked = false;
	
	private static boolean useChannelsNew;
	
	/**
	 * Creates a new input stream from {@link Path}.
	 * @param path the {@link Path} to create the stream
	 * @return the input stream
	 * @throws IOException
	 */
	public static InputStream newInputStream(Path path) throws IOException {
		SeekableByteChannel ch = Files.newByteChannel(path);
		// The JDK stream is used directly when its ChannelInputStream declares skip;
		// otherwise SeekableInputStream supplies a seeking skip.
		if (!useChannelsNewChecked) {
			try {
				Class<?> cis = PathUtil.class.getClassLoader().loadClass("sun.nio.ch.ChannelInputStream");
				cis.getDeclaredMethod("skip", long.class);
				useChannelsNew = true;
			} catch (NoSuchMethodException e) {
				useChannelsNew = false;
			} catch (Throwable e) {
				// The channel is already open, so it is closed before rethrowing to avoid leaking
				// it.
				ch.close();
				throw new IOException("PathUtil.newInputStream error: " + e, e);
			}
			useChannelsNewChecked = true;
		}
		if (useChannelsNew) {
			return Channels.newInputStream(ch);
		}
		
		try {
			Class<?> cis = PathUtil.class.getClassLoader().loadClass("org.midaza.path.SeekableInputStream");
			Constructor<?> c = cis.getDeclaredConstructor(SeekableByteChannel.class);
			return (InputStream) c.newInstance(ch);
		} catch (Throwable e) {
			ch.close();
			throw new IOException("PathUtil.newInputStream error: " + e, e);
		}
	}
	
	/**
	 * Converts from {@link Path} to {@link String}.
	 * @param path the path to use.
	 * @return string path.
	 */
	public static String toString(Path path) {
		String str = path.toString();
		// The string is rebuilt from the URI only when it contains the U+FFFD replacement
		// character; otherwise path.toString() is returned unchanged.
		if (str.indexOf('\ufffd') >= 0) {
			URI uri = path.toUri();
			if (path.isAbsolute()) {
				str = uri.getPath();
			} else {
				str = baseURI.relativize(uri).getPath();
			}
			// Directory URIs end in "/", which is stripped so files and directories look alike.
			if (str.endsWith("/")) {
				str = str.substring(0, str.length() - 1);
			}
			if ("\\".equals(path.getFileSystem().getSeparator())) {
				if (str.length() > 0) {
					// On backslash-separator file systems, an absolute URI path such as "/C:/x"
					// becomes "C:\x".
					if (str.charAt(0) == '/') {
						str = str.substring(1);
					}
					str = str.replace('/', '\\');
				}
			}
		}
		return str;
	}
	
	public static String getRelativeFilePath(Path rootPath, Path path) {
		// toUri on the relative result resolves against the working directory, and relativizing by
		// baseURI strips it again, e.g. root /r and /r/a/b.txt give "a/b.txt".
		URI uri = rootPath.relativize(path).toUri();
		String str = baseURI.relativize(uri).getPath();
		if (str.endsWith("/")) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}
	
	public static String getRelativeDirPath(Path rootPath, Path path) {
		URI uri = rootPath.relativize(path).toUri();
		String str = baseURI.relativize(uri).getPath();
		// Identical paths give "" and stay empty; any other result ends in "/".
		if (!"".equals(str) && !str.endsWith("/")) {
			str = str + "/";
		}
		return str;
	}
	
	public static int getFileKeyHash(Path file) throws FileKeyException {
		FileKey key = getFileKey(file);
		long inode = 0;
		boolean hasInode = false;
		try {
			Field f = FileKey.class.getDeclaredField("st_ino");
			f.setAccessible(true);
			inode = f.getLong(key);
			hasInode = true;
		} catch (Exception e) {
		}
		if (hasInode) {
			// XOR folds the high 32 bits into the low ones, e.g. inode 0x100000002 gives 3.
			return (int) (inode ^ (inode >>> 32));
		} else {
			// Reached when st_ino is absent or cannot be made accessible.
			return key.hashCode();
		}
	}
	
	public static int getFileKeyHashCode(Path file) throws FileKeyException {
		return getFileKey(file).hashCode();
	}
	
	private static FileKey getFileKey(Path file) throws FileKeyException {
		File f = file.toFile();
		try (FileInputStream fis = new FileInputStream(f)) {
			return FileKey.create(fis.getFD());
		} catch (IOException e) {
			throw new FileKeyException("Error creating file descriptor: " + f);
		}
	}
	
	@SuppressWarnings("serial")
	public static class FileKeyException extends Exception {

		public FileKeyException(String message) {
			super(message);
		}
		
	}
}

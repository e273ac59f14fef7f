package com.lansalor;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.WaitLatch;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener
{
	
	/**
	 * Fetched once and shared by all instances.
	 */
	private static final List<MemoryPoolMXBean> memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
	
	private Log log;
	private Context context;
	private TagOptionMap[] tagOptions;
	private int resourceInfo;
	private long lastEventTime;
	private long lastPrintResourceInfo;
	
	//----------------------------------------------------------------------
	private void putTagOption(int audioType, String name, String value, String data, boolean checkValue)
	{
		boolean process = false;
		TagOptionMap tagOptionMap = tagOptions[audioType];
		
		// The first option for an audio type always creates the map and is always stored.
		if (tagOptionMap == null)
		{
			tagOptionMap = new TagOptionMap();
			tagOptions[audioType] = tagOptionMap;
			process = true;
		}
		else if (checkValue && tagOptionMap.containsKey(name))
		{
			String origValue = tagOptionMap.get(name);
			// The == test is deliberate: OPTION_DISABLE is its own String instance, so only data
			// stored from that constant matches, never another "-" string. With checkValue set, an
			// existing name is replaced only when its current suffix differs and that suffix's
			// entry holds the disable marker.
			if (origValue != null && !origValue.equals(value) && OPTION_DISABLE == tagOptionMap.get(name+origValue))
			{
				process = true;
			}
		}
		else
		{
			process = true;
		}
		
		if (process)
		{
			// Names ending in "." take a suffix in value. The map keeps name to current suffix and
			// name+suffix to data, e.g. "x." with value "sort" stores "x."="sort" and
			// "x.sort"=data. Changing the suffix drops the old combined entry.
			if (name.endsWith("."))
			{
				if (value == null)
					log.error("LansaLor internal error: no suffix for tag option '"+name+"'");

				String origValue = tagOptionMap.get(name);
				if (origValue != null && !origValue.equals(value))
					tagOptionMap.remove(name+origValue);
			}
			else
			{
				if (value != null)
					log.error("LansaLor internal error: suffix for tag option '"+name+"'");
			}
			
			if (value != null)
			{
				// For ALL_TAGS the name-to-suffix entry is never stored, so combined entries for
				// several suffixes can build up side by side.
				if (audioType != ALL_TAGS)
					tagOptionMap.put(name, value);
				tagOptionMap.put(name+value, data);
			}
			else
			{
				tagOptionMap.put(name, data);
			}
		}
	}
	
	//----------------------------------------------------------------------
	private boolean hasTagOption(int audioType, String name)
	{
		TagOptionMap tagOptionMap = tagOptions[audioType];
		return tagOptionMap == null ? false : tagOptionMap.containsKey(name);
	}
	
	//----------------------------------------------------------------------
	private ArrayList<String> parseCommaList(String input)
	{
		ArrayList<String> list = new ArrayList<String>();
		
		int i = 0;
		while (i < input.length())
		{
			int index = input.indexOf(',', i);
			if (index == -1)
				index = input.length();
			
			String token = input.substring(i, index).trim();
			// Empty tokens are dropped, so "a, ,b" gives [a, b].
			if (!"".equals(token))
				list.add(token);
			
			i = index + 1;
		}
		
		return list;
	}
	
	//----------------------------------------------------------------------
	private ArrayList<String> parseCommaQuoteList(String input, boolean autoAddSpace)
	{
		ArrayList<String> list = new ArrayList<String>();
		
		boolean newValue = true;
		boolean useQuotes = false;
		StringBuilder sb = new StringBuilder();
		int lastWhitespaceCount = 0;
		
		for (int i = 0; i < input.length(); i++)
		{
			char ch = input.charAt(i);
			
			// Any char up to and including space counts as whitespace. Leading whitespace of a
			// value is skipped, not appended.
			if (ch <= ' ')
			{
				if (newValue)
					continue;
				lastWhitespaceCount++;
			}
			else
			{
				if (newValue)
				{
					if (ch == '\'' || ch == '\"')
						useQuotes = true;
					newValue = false;
				}
				else
				{
					lastWhitespaceCount = 0;
				}
			}

			// Quotes act only when the value's first non-space character was a quote. A closing
			// quote with no match makes the whole result null.
			if (ch == '\'' && useQuotes)
			{
				int index = input.indexOf('\'', i+1);
				if (index == -1)
					return null;
				sb.append(input.substring(i+1, index));
				i = index;
				lastWhitespaceCount = 0;
			}
			else if (ch == '\"' && useQuotes)
			{
				int index = input.indexOf('\"', i+1);
				if (index == -1)
					return null;
				sb.append(input.substring(i+1, index));
				i = index;
				lastWhitespaceCount = 0;
			}
			else if (ch != ',')
			{
				sb.append(ch);
			}

			if (ch == ',' || i == input.length()-1)
			{
				// Drops the whitespace appended since the last non-space character, as counted
				// above.
				if (lastWhitespaceCount > 0)
				{
					sb.setLength(sb.length() - lastWhitespaceCount);
					lastWhitespaceCount = 0;
				}
				
				int len = sb.length();
				if (len > 0)
				{
					// Unquoted values gain a trailing space unless they end in an apostrophe, e.g.
					// input "'a b' , c" with autoAddSpace gives ["a b", "c "].
					if (autoAddSpace && !useQuotes && sb.charAt(len-1) != '\'')
						sb.append(' ');
					list.add(sb.toString());
					sb.setLength(0);
				}
				newValue = true;
				useQuotes = false;
			}
		}
		
		return list;
	}
	
	//----------------------------------------------------------------------
	private int parseCustomType(String input)
	{
		// bit flags: 1 = index, 2 = display, 4 = sort
		int customType = 0;
		
		int i = 0;
		while (i < input.length())
		{
			int index = input.indexOf('.', i);
			if (index == -1)
				index = input.length();
			
			String token = input.substring(i, index);
			// "*" sets all three bits and overrides earlier tokens. Unknown tokens are ignored, so
			// "index.sort" gives 5 and "foo" gives 0.
			if ("*".equals(token))
				customType = 7;
			else if ("index".equals(token))
				customType |= 1;
			else if ("display".equals(token))
				customType |= 2;
			else if ("sort".equals(token))
				customType |= 4;
			
			i = index + 1;
		}
		
		return customType;
	}
	
	//----------------------------------------------------------------------
	private boolean checkSuffix(String suffix)
	{
		boolean hasValidSuffixes = true;
		ArrayList<String> list = new ArrayList<String>();
		
		int i = 0;
		int len = suffix.length();
		while (i < len)
		{
			int index = suffix.indexOf('.', i);
			// A trailing dot fails at once. Unknown tokens, repeats, an empty token from "..", and
			// "*" combined with any other token make the result false. An empty suffix returns
			// true.
			if (index == len-1)
				return false;
			if (index == -1)
				index = len;
			
			String token = suffix.substring(i, index);
			if (!"*".equals(token) && !"index".equals(token) && !"display".equals(token) && !"sort".equals(token))
				hasValidSuffixes = false;
			
			if (list.contains(token) || list.contains("*") || ("*".equals(token) && list.size() > 0))
				hasValidSuffixes = false;
			list.add(token);
			
			i = index + 1;
		}
		
		return hasValidSuffixes;
	}
	
	//----------------------------------------------------------------------
	public void checkContentDirectory(String dirStr)
	{
		Path dirPath = getContentDirPath(dirStr);
		String mesg = checkContentDirPath(dirPath);
		if (mesg != null)
			log.error(mesg);
		if (getContentDirName(dirPath) == null)
			log.error("LansaLor: content directory has no name: "+dirStr);
	}
	
	//----------------------------------------------------------------------
	private Path getContentDirPath(String dirStr)
	{
		Path dirPath = null;
		try
		{
			dirPath = createPath(dirStr);
		}
		catch (CreatePathException e)
		{
			log.error("LansaLor: content directory isn't valid: "+dirStr);
		}
		return dirPath;
	}

	//----------------------------------------------------------------------
	private String checkContentDirPath(Path dirPath)
	{
		return checkFolderPath(dirPath, "content directory");
	}

	//----------------------------------------------------------------------
	private String checkFolderPath(Path path, String label)
	{
		String mesg = null;
		if ("".equals(path.toString().trim()))
		{
			mesg = "LansaLor: "+label+" path is empty";
		}
		else if (!path.isAbsolute())
		{
			mesg = "LansaLor: "+label+" path isn't absolute: "+PathUtil.toString(path);
		}
		else
		{
			int result = checkDirectory(path);
			if (result == 2 || result == 3)
				mesg = "LansaLor: "+label+" error: "+PathUtil.toString(path);
			else if (result == 1)
				mesg = "LansaLor: "+label+" isn't a folder: "+PathUtil.toString(path);
		}
		return mesg;
	}

	//----------------------------------------------------------------------
	private Path checkContentDir(String dirStr, int line, String[] errorMesgs)
	{
		Path contentDir;
		try
		{
			contentDir = createPath(dirStr);
		}
		catch (CreatePathException e)
		{
			// Messages carry the caller's line number as a "{n}" prefix.
			errorMesgs[0] = "{"+line+"}Not a valid path";
			return null;
		}
		
		// The path is still returned when the directory check fails, so callers must test
		// errorMesgs[0] as well as null.
		if (!contentDir.isAbsolute())
		{
			errorMesgs[0] = "{"+line+"}Not an absolute path";
			return null;
		}
		else
		{
			int result = checkDirectory(contentDir);
			if (result == 2 || result == 3)
				errorMesgs[0] = "{"+line+"}Not a valid file";
			else if (result == 1)
				errorMesgs[0] = "{"+line+"}Must be a directory";
		}
		
		return contentDir;
	}

	//----------------------------------------------------------------------
	private int checkDirectory(Path path)
	{
		//--- execute checkDirectory in a separate thread ---
		//--- this may hang if a directory is offline !!!  -
		WaitLatch waitLatch = new WaitLatch("checkDirectory", 2000, log);
		CheckDirectoryAction action =  new CheckDirectoryAction(path, waitLatch);
		Thread thread = new Thread(action);
		// As a daemon, a thread stuck on a hung directory does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		waitLatch.waitForSignal();
		int status = action.getStatus();
		log.debug("checkDirectory: status is "+status);
		// Status 3 means the worker had not finished or threw, so it is interrupted rather than
		// left running.
		if (status == 3)
			thread.interrupt();
		return status;
	}
	
	private class CheckDirectoryAction implements Runnable
	{
		private Path path;
		private WaitLatch waitLatch;
		/**
		 * Volatile because the waiting thread reads the value written by the worker.
		 */
		private volatile int status;
		
		//----------------------------------------------------------------------
		public CheckDirectoryAction(Path path, WaitLatch waitLatch)
		{
			this.path = path;
			this.waitLatch = waitLatch;
			status = 3; // worst case status, this will be replaced unless the thread is interrupted or throws an exception
		}
		
		//----------------------------------------------------------------------
		@Override
		public void run()
		{
			try
			{
				status = doCheckDirectory();
			}
			catch (Throwable ex)
			{
				log.debug("CheckDirectoryAction error: "+ex);
			}
			log.debug("CheckDirectoryAction status: "+status);
			waitLatch.signal();
		}
		
		//----------------------------------------------------------------------
		private int doCheckDirectory()
		{
			log.debug("doCheckDirectory: "+path);
			// This only yields 0 (directory) or 1 (not a directory). Status 3 comes from the
			// constructor default.
			int status = 0;
			if (!Files.isDirectory(path))
			{
				log.debug("doCheckDirectory: "+path+" is not a directory");
				status = 1;
			}
			return status;
		}
		
		//----------------------------------------------------------------------
		public int getStatus()
		{
			return status;
		}
	}

	//----------------------------------------------------------------------
	public ArrayList<String> getAllContentDirs()
	{
		ArrayList<String> dirs = new ArrayList<String>();
		
		String mediaDirStr = context.getProperty("contentDir", this);
		// The non-short-circuit & does not fault on null, because "".equals(null) is false.
		boolean hasMediaDirStr = mediaDirStr != null & !"".equals(mediaDirStr);
		if (hasMediaDirStr)
		{
			int i = 0;
			while (i < mediaDirStr.length())
			{
				int index = mediaDirStr.indexOf('\n', i);
				if (index == -1)
					index = mediaDirStr.length();
				// Only zero-length lines between newlines are skipped. Other entries are trimmed.
				if (i != index)
					dirs.add(mediaDirStr.substring(i, index).trim());
				i = index + 1;
			}
		}
		
		return dirs;
	}

	//----------------------------------------------------------------------
	private long getHeapMemory()
	{
		long memQuantity = 0;
		for (MemoryPoolMXBean memoryPoolBean : memoryPoolBeans)
		{
			MemoryType type = memoryPoolBean.getType();
			if (type == MemoryType.HEAP)
				memQuantity += memoryPoolBean.getUsage().getUsed();
		}
		return memQuantity;
	}
	
	//----------------------------------------------------------------------------------------------------
	public void updateResourceInfo(String label)
	{
		// Prints at most once per 60000 ms, and only when resourceInfo is positive.
		if (resourceInfo > 0 && System.currentTimeMillis() > lastPrintResourceInfo+60000)
		{
			printResourceInfo(label);
			lastPrintResourceInfo = System.currentTimeMillis();
		}
	}
	
	//----------------------------------------------------------------------------------------------------
	private void printResourceInfo(String eventLabel)
	{
		log.warning("resourceInfo: "+eventLabel+" after "+getElapsedTime()+" ms");

		// Heap is summed before System.gc() and again after, so "consumed" versus "used" shows how
		// much the collection freed.
		long heapConsumed = 0;
		for (MemoryPoolMXBean memoryPoolBean : memoryPoolBeans)
		{
			MemoryType type = memoryPoolBean.getType();
			if (type == MemoryType.HEAP)
				heapConsumed += memoryPoolBean.getUsage().getUsed();
		}

		System.gc();

		long heapUsed = 0;
		long heapCommitted = 0;
		long heapMax = 0;
		long nonHeapUsed = 0;
		long nonHeapCommitted = 0;
		long nonHeapMax = 0;
		for (MemoryPoolMXBean memoryPoolBean : memoryPoolBeans)
		{
			MemoryType type = memoryPoolBean.getType();
			if (type == MemoryType.HEAP)
			{
				heapUsed += memoryPoolBean.getUsage().getUsed();
				heapCommitted += memoryPoolBean.getUsage().getCommitted();
				heapMax += memoryPoolBean.getUsage().getMax();
			}
			else
			{
				nonHeapUsed += memoryPoolBean.getUsage().getUsed();
				nonHeapCommitted += memoryPoolBean.getUsage().getCommitted();
				nonHeapMax += memoryPoolBean.getUsage().getMax();
			}
		}
		log.warning("resourceInfo: heap bytes used "+heapUsed+", consumed "+heapConsumed+", committed "+heapCommitted+", max "+heapMax);
		log.warning("resourceInfo: non-heap bytes used "+nonHeapUsed+", committed "+nonHeapCommitted+", max "+nonHeapMax);
	}

	//----------------------------------------------------------------------------------------------------
	private long getElapsedTime()
	{
		long currTime = System.currentTimeMillis();
		// Measures from the previous call and resets the mark, so each report shows the interval
		// since the last one.
		long elapsedTime = currTime - lastEventTime;
		lastEventTime = currTime;
		return elapsedTime;
	}

	//----------------------------------------------------------------------------------------------------
	private long getHeapSize()
	{
		Runtime runtime = Runtime.getRuntime();
		// Committed heap minus free gives the heap currently in use.
		long heapSize = runtime.totalMemory() - runtime.freeMemory();
		return heapSize;
	}
	
	//----------------------------------------------------------------------------------------------------
	private String getHeapTotal()
	{
		Runtime runtime = Runtime.getRuntime();
		String heapTotal = "committed " + runtime.totalMemory();
		return heapTotal;
	}
	
	//----------------------------------------------------------------------
	/**
	 * A content directory name is the final segment of the absolute path. On Windows, a path
	 * without a final segment is named as follows:
	 * 	drive root such as c:\		--> "Croot"
	 * 	network share root			--> share name
	 * 
	 * @return string which represents a content directory name, or null if no name can be derived
	 */
	private String getContentDirName(Path contentPath)
	{
		String dirName = null;
		Path absPath = contentPath.toAbsolutePath();
		Path fileName = absPath.getFileName();
		if (fileName != null)
		{
			dirName = PathUtil.toString(fileName);
		}
		else if ("\\".equals(absPath.getFileSystem().getSeparator()))
		{
			String pathStr = PathUtil.toString(absPath);
			String pathStrUpper = pathStr.toUpperCase();
			// A drive root such as "c:\" yields "Croot".
			if (pathStrUpper.length() == 3 && pathStrUpper.charAt(2) == '\\' && pathStrUpper.charAt(1) == ':' && pathStrUpper.charAt(0) >= 'A' && pathStrUpper.charAt(0) <= 'Z')
			{
				// drive root, such as c:\ or d:\
				dirName = Character.toString(pathStrUpper.charAt(0)) + "root";
			}
			else if (pathStr.startsWith("\\\\"))
			{
				// remove host name from network drive
				int index1 = pathStr.indexOf('\\', 2);
				// Requires a non-empty host. "\\host\share" and "\\host\share\" both yield
				// "share". Deeper paths already have a file name.
				if (index1 > 2)
				{
					String dirNameSpec = pathStr.substring(index1+1);
					int index2 = dirNameSpec.indexOf('\\');
					if (index2 == -1)
						dirName = dirNameSpec;
					else if (index2 == dirNameSpec.length()-1)
						dirName = dirNameSpec.substring(0, dirNameSpec.length()-1);
				}
			}
		}
		log.debug("getContentDirName: dirName="+dirName);
		return dirName;
	}
	
	//----------------------------------------------------------------------
	/**
	 * Returns true if the two content directory names conflict.
	 */
	private boolean checkContentDirNameConflict(String dirName1, String dirName2)
	{
		// Exact equality is always a conflict. Names that differ beyond letter case never
		// conflict.
		if (dirName1.equals(dirName2))
			return true;
		if (!dirName1.equalsIgnoreCase(dirName2))
			return false;
		
		// For names differing only in case, the file system's case rule is probed. A temporary
		// file for the first name is created in the working directory, then checked under the
		// second name.
		File file1 = new File(dirName1+".tmp");
		File file2 = new File(dirName2+".tmp");
		
		if (file1.exists())
			file1.delete();
		// If an existing probe file cannot be deleted, the probe is abandoned and File.equals
		// decides, using the platform's path comparison.
		if (file1.exists())
			return file1.equals(file2);
		
		if (file2.exists())
			file2.delete();
		if (file2.exists())
			return file1.equals(file2);
		
		try
		{
			file1.createNewFile();
			if (file1.exists())
			{
				boolean nameConflict = file2.exists();
				file1.delete();
				return nameConflict;
			}
		}
		catch (IOException ex)
		{
			// file cannot be created
		}
		
		return file1.equals(file2);
	}
	
	
	/*****************************************************************************************************************
	 * An Exception class that can be used when a path cannot be created from the given input.
	 ****************************************************************************************************************/
	public static class CreatePathException extends Exception
	{
		/**
		 * Wraps the runtime exception raised while building the path.
		 */
		public CreatePathException(RuntimeException ex)
		{
			super(ex);
		}
	}
	
	//----------------------------------------------------------------------
	
	private static final String OPTION_DISABLE = new String("-");
	
	private int ALL_TAGS;
	
	/**
	 * LinkedHashMap keeps options in insertion order.
	 */
	private class TagOptionMap extends LinkedHashMap<String,String> {}
}

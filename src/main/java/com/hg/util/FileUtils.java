/*
 * Static helpers for moving bytes between streams and files, reading text, deleting folder trees
 * and old files, and splitting file names. Most stream work goes through copy, which reads in
 * BUFFER_SIZE chunks and closes the input and, unless told not to, the output. writeStreamToFile,
 * copyFileTo and copyFileQuietly all pass through copy, so the streams they use are closed when
 * they return. The delete and mkdir helpers ignore the boolean results of File.delete and mkdirs.
 */
package com.hg.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.channels.FileChannel;

public class FileUtils 
{
	private static int BUFFER_SIZE = 4096;
	
	public static void copyFile(String source, String target) throws HgException
	{
		FileInputStream instream = null;
		FileOutputStream outstream = null;
		try
		{
			instream = new FileInputStream(source);
			outstream = new FileOutputStream(target);
			FileChannel in = instream.getChannel();
			FileChannel out = outstream.getChannel();
			// Moves the whole file in one channel transfer from position 0; the closes repeated in
			// finally only matter when an exception skipped these.
			in.transferTo(0, in.size(), out);
			in.close();
			out.close();
			instream.close();
			outstream.close();
		}
		catch (Exception e)
		{
			// Any failure, including a missing source, reaches callers as HgException, and finally
			// still closes whichever streams were opened.
			throw new HgException(e);
		}
		finally
		{
			try
			{
				if (instream != null)
				{
					instream.close();
				}
			}
			catch (IOException ignore)
			{
				
			}
			try
			{
				if (outstream != null)
				{
					outstream.close();
				}
			}
			catch (IOException ignore)
			{
				
			}
		}
	}
	
	public static void copyFileQuietly(String source, String target) throws HgException
	{
		try
		{
			// A FileNotFoundException raised while DataUri opens either stream is swallowed, so
			// the call does nothing; failures inside copy still surface as HgException.
			FileUtils.copy(new DataUri(source).getInputStream(), new DataUri(target).getOutputStream());
		}
		catch (FileNotFoundException e)
		{
			// Ignore
		}
	}
	
	public static void copy(InputStream in, OutputStream out) throws HgException
	{
		copy(in, out, true);
	}
	
	public static void copy(InputStream in, OutputStream out, boolean closeOut) throws HgException
	{
		try
		{
			byte[] buffer = new byte[BUFFER_SIZE];
			int p = 1;
			// p starts at 1 only to enter the loop; a read returning -1 at end of stream, or 0,
			// ends it.
			while (p > 0)
			{
				p = in.read(buffer);
				if (p > 0)
				{
					out.write(buffer, 0, p);
				}
			}
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
		finally
		{
			// Closing happens in finally, so the input, and the output when closeOut is true, are
			// released even when a read or write fails.
			if (closeOut)
			{
				try
				{
					out.close();
				}
				catch (Exception ignore)
				{
					
				}
			}
			
			try
			{
				in.close();
			}
			catch (Exception ignore)
			{
				
			}
		}
	}
	
	public static void writeStreamToFile(InputStream in, String path) throws HgException
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(path);
			// copy has already closed out; closing an already closed FileOutputStream again in
			// finally has no effect.
			copy(in, out);
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException ignore)
				{
					
				}
			}
		}
	}
	
	public static String readAllText(InputStream in) throws HgException
	{
		try
		{
			// Uses the platform default charset, and lines are rejoined with "\n" and no trailing
			// newline, so "a\r\nb\r\n" comes back as "a\nb".
			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			StringBuffer toReturn = new StringBuffer();
			String p = null;
			while ((p = rd.readLine()) != null)
			{
				if (toReturn.length() > 0)
				{
					toReturn.append("\n");
				}
				toReturn.append(p);
			}
			// The stream is closed only on success; after an exception the caller still owns it.
			in.close();
			return toReturn.toString();
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
	}
	
	public static void copyFileTo(OutputStream out, String path) throws HgException
	{
		try
		{
			copy(new FileInputStream(path), out);
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
	}
	
	public static void deleteDirectory(String directory)
	{
		File dir = new File(directory);
		if (!dir.exists())
		{
			return;
		}
		// Children are deleted depth first so each folder is empty when dir.delete() runs; a plain
		// file skips the loop and is deleted directly.
		if (dir.isDirectory())
		{
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				deleteDirectory(files[i].getPath());
			}
		}
		dir.delete();
	}
	
	public static String getExtension(String fileName)
	{
		// Uses the last dot anywhere in the string: "Report.PDF" gives "pdf", and "README" with no
		// dot comes back whole as "readme".
		int dot = fileName.lastIndexOf(".");
		if (dot >= 0)
		{
			fileName = fileName.substring(dot+1);
		}
		return fileName.toLowerCase();
	}
	
	public static String getFileName(String path)
	{
		String toReturn = "";
		// Walks back to the first '/' or '\\', so "C:\\docs/a.txt" gives "a.txt" and a path ending
		// in a separator gives "".
		for (int i = path.length() - 1; i >= 0; i--)
		{
			if (path.charAt(i) == '\\' || path.charAt(i) == '/')
			{
				break;
			}
			toReturn = path.charAt(i) + toReturn;
		}
		return toReturn;
	}
	
	static Class uriClass;
	
	public static void openInBrowser(String url)
	{
		try
		{
			URI uri = new URI(url);
			// Calls java.awt.Desktop's browse(URI) by reflection; any Throwable on this path,
			// including a malformed url, falls through to the catch.
			Object desktop = Class.forName("java.awt.Desktop").getDeclaredMethod("getDesktop").invoke(null);
			Class cls = desktop.getClass();
			Class param = uriClass;
			if (param == null)
			{
				try
				{
					param = Class.forName("java.net.URI");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				uriClass = param;
			}
			Method m = cls.getMethod("browse", new Class[] {param});
			m.invoke(desktop, new Object[] {uri});
		}
		catch (Throwable t)
		{
			try
			{
				// The fallback runs the Windows start command with the url appended; its own
				// failure is ignored.
				Runtime.getRuntime().exec("cmd /c start " + url);
			}
			catch (Exception ex) 
			{
				
			}
		}
	}
	
	/**
	 * Deletes the files in the given folder with the given extension
	 * that were last modified at least the given number of milliseconds ago.
	 */
	public static void deleteOldFiles(String folder, String extension, long ms)
	{
		File dir = new File(folder);
		if (!dir.isDirectory())
		{
			return;
		}
		File f;
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			f = files[i];
			if (f.isFile())
			{
				// Only files directly in folder are checked, and ms of 0 removes every match;
				// extension is given without the dot, so "tmp" matches "x.tmp".
				if ((System.currentTimeMillis() - f.lastModified()) >= ms)
				{
					if (f.getName().endsWith("." + extension))
					{
						f.delete();
					}
				}
			}
		}
	}

	/**
	 * Copies the given file or folder into the destination folder.
	 * 
	 * @param src
	 * @param destDir
	 */
	public static void copyInto(String src, String destDir) throws Exception
	{
		File srcFile = new File(src);
		File subDir;
		File[] files;
		if (srcFile.isFile())
		{
			// A file lands directly in destDir, which must already exist; a folder is recreated as
			// destDir/name and filled recursively, so copyInto("a", "b") yields b/a/...
			FileUtils.copyFile(srcFile.getPath(), destDir + "/" + srcFile.getName());
		}
		else if (srcFile.isDirectory())
		{
			String subDirPath = destDir + "/" + srcFile.getName();
			subDir = new File(subDirPath);
			if (!subDir.exists())
			{
				subDir.mkdirs();
			}
			files = srcFile.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isFile())
				{
					copyFile(files[i].getPath(), subDirPath + "/" + files[i].getName());
				}
				else if (files[i].isDirectory())
				{
					copyInto(src + "/" + files[i].getName(), subDirPath);
				}
			}
		}
	}
	
	public static boolean isFontFile(String fileName)
	{
		fileName = fileName.toLowerCase();
		if (fileName.endsWith(".ttf") || fileName.endsWith(".ttc"))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false if the given path has a ':' at index 2 or later
	 * and does not start with '/', i.e. it looks like a URL with a
	 * scheme. Otherwise returns true.
	 * 
	 * @param path
	 * @return
	 */
	public static boolean isRelativePath(String path)
	{
		if (path.indexOf(":") >= 2 && !path.startsWith("/"))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Creates the given directory, including missing parents, if it
	 * does not already exist.
	 * 
	 * @param destPath
	 */
	public static void ensureDirectory(String destPath)
	{
		File file = new File(destPath);
		if (!file.exists())
		{
			file.mkdirs();
		}
	}
	
	public static String readFileAsString(String path)
	{
		try
		{
			ByteCollector bc = new ByteCollector();
			// Returns the file's bytes Base32 encoded, not as text; if reading fails the error is
			// logged and TextUtils.generateCompactUuid() is returned instead.
			StreamUtil.copy(new FileInputStream(path), bc, true);
			return TextUtils.base32Encode(bc.toByteArray());
		}
		catch (Exception e)
		{
			HgLogger.error(e);
			return TextUtils.generateCompactUuid();
		}
	}
	
	public static String stripExtension(String path)
	{
		int p1 = path.lastIndexOf('.');
		// Only a dot within the last five characters counts: "a.html" gives "a", while
		// "notes.backup" is returned unchanged.
		if (p1 >= 0 && p1 >= (path.length() - 5))
		{
			path = path.substring(0, p1);
		}
		return path;
	}
}

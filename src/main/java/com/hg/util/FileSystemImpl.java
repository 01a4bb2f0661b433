package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileSystemImpl implements FileStore 
{
	private static final String[] SKIPPED_DIRS = new String[] {"WEB-INF", "META-INF", "_lib"};
	
	public OutputStream openOutput(String path) throws Exception
	{
		checkPath(path);
		return new FileOutputStream(path);
	}

	public long lastModified2(String path)
	{
		checkPath(path);
		return new File(path).lastModified();
	}

	public boolean exists2(String path)
	{
		checkPath(path);
		return new File(path).exists();
	}

	/**
	 * Lists the sub-folders or the files of the given folder as a row set,
	 * sorted by name. Files are paged by offset and page size; a negative
	 * offset returns all files.
	 * 
	 * @param directories
	 * @param path
	 * @param pageSize
	 * @param offset
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	public RowSet listRows(boolean directories, String path, int pageSize, int offset, String filter) throws Exception
	{
		checkPath(path);
		ArrayList cols = new ArrayList();
    	cols.add(new Field("NAME"));
    	if (!directories)
    	{
    		cols.add(new Field("SIZE"));
    		cols.add(new Field("DATE"));
    	}
    	
    	RowSet toReturn = new RowSet(cols);
    	int fileIndex = -1;

    	File file = new File(path);
    	if (!file.exists() || !file.isDirectory())
    	{
    		return toReturn;
    	}

    	boolean isSkippedDir = false;
   		File[] allFiles = file.listFiles();
   		ArrayList filtered = filterFiles(allFiles, filter);
   		ArrayList files = filtered;
   		Collections.sort(files, new Comparator() {
			public int compare(Object a, Object b)
			{
				File f1 = (File)a;
				File f2 = (File)b;
				return f1.getName().compareTo(f2.getName());
			}
   		});
   		
   		for (int i = 0; i < files.size(); i++)
   		{
   			if (offset >= 0 && ((fileIndex - offset) >= pageSize))
   			{
   				break;
   			}
   			
   			file = (File)files.get(i);
   			
   			if (file.getName().startsWith("_"))
   			{
   				// _lib and such
   				continue;
   			}
 			if (directories)
 			{
 				if (file.isDirectory())
 				{
 					isSkippedDir = false;
	           		// Do not count system folders
	           		for (int j = 0; j < SKIPPED_DIRS.length; j++)
	           		{
	           			if (file.getName().equals(SKIPPED_DIRS[j]))
	           			{
	           				isSkippedDir = true;
	           				break;
	           			}
	           		}
	           		if (!isSkippedDir)
	           		{
	           			toReturn.add().set("NAME", file.getName());
	           		}
 				}
       		}
       		else
       		{
       			if (file.isFile())
       			{
		       		fileIndex++;
		       		if (offset < 0 || (fileIndex >= offset && (fileIndex - offset) < pageSize))
		       		{
		       			Row row = toReturn.add();
		       			row.set("NAME", file.getName());
		       			long size = file.length();
		       			row.set("SIZE", TextUtils.formatSize(size));
		       			row.set("DATE", DateUtil.formatDateTime(new Date(file.lastModified())));
		       		}
       			}
			}
		}
    	
		return toReturn;
	}
	
	private ArrayList filterFiles(File[] files, String filter)
	{
		ArrayList toReturn = new ArrayList();
		File file;
   		for (int i = 0; i < files.length; i++)
   		{
   			file = (File)files[i];
        	if (filter.length() != 0)
        	{
        		if (file.getName().indexOf(filter) < 0)
				{
        			continue;
				}
        	}
        	toReturn.add(file);
   		}
   		return toReturn;
	}

	public void delete(String path) throws Exception
	{
		checkPath(path);
		deleteRecursively(new File(path));
	}

	/**
	 * Creates the folder if it does not already exist.
	 * 
	 * @param path
	 * @throws Exception
	 */
	public void createFile(String path) throws Exception
	{
		checkPath(path);
		new File(path).mkdir();
	}

	/**
	 * Deletes the given file or folder, including all children.
	 * 
	 * @param file
	 * @throws Exception
	 */
	private void deleteRecursively(File file) throws Exception
	{
		if (file.isDirectory())
		{
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				deleteRecursively(files[i]);
			}
			file.delete();
		}
		else
		{
			file.delete();
		}
	}
	
	public boolean isDirectory(String path)
	{
		checkPath(path);
		return new File(path).isDirectory();
	}
	
	/**
	 * Opens an io stream for the given file.
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public InputStream openInput(String path) throws Exception
	{
		checkPath(path);
		return new FileInputStream(path);
	}
	
	/**
	 * Returns the length of the file with the given path, if it
	 * exists. Otherwise return 0.
	 * 
	 * @param path
	 */
	public long length(String path)
	{
		checkPath(path);
		File file = new File(path);
		if (file.exists() && file.isFile())
		{
			return file.length();
		}
		return 0;
	}
	
	private void checkPath(String path)
	{
		String invalidValue = null;
		if (path.indexOf("../") >= 0)
		{
			invalidValue = path.substring(path.indexOf("../"));
		}
		if (path.indexOf("..\\") >= 0)
		{
			invalidValue = path.substring(path.indexOf("..\\"));
		}
		if (invalidValue == null && (path.equals("..") || path.endsWith("/..") || path.endsWith("\\..")))
		{
			invalidValue = path.substring(path.length() - 2);
		}
		if (invalidValue != null)
		{
			throw new InvalidPathException("无效文档地址：" + invalidValue);
		}	
	}
}

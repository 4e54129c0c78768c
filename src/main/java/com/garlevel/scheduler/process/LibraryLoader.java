package com.garlevel.scheduler.process;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This is the Library Loader Class for loading classes from all libraries in the specified Directory.
 */
class LibraryLoader 
{
	/**
	 * This is the Instance Variable of URLClassLoader for loading classes from the Libraries specified.
	 */
    private URLClassLoader classLoader = null;

	/**
	 * This is the constructor of the class
	 * @param dirName This is the library directory or library file path
	 */
    LibraryLoader(String dirName) 
	{
        classLoader = loadLibrary(dirName);
    }

	/**
	 * This method lists all the files recursively in a directory corresponding to File Filter specified
	 */
	private Collection listFiles(File dir, FilenameFilter filter, boolean recurse) 
	{
		Collection files = new ArrayList();

		// The order of entries is whatever the file system returns.
		File[] entries = dir.listFiles();

		for (int i=0; i<entries.length; i++) 
		{
			File entry = entries[i];

			if (entry.isFile()) 
			{
				// A null filter accepts every file.
				if (filter==null || filter.accept(dir, entry.getName())) 
				{
					files.add(entry);
				}
			}

			// Directories contribute only through recursion; the filter is never asked about them.
			if (recurse) 
			{
				if (entry.isDirectory()) 
				{
					files.addAll(listFiles(entry, filter, recurse));
				}
			}
		}
		return files;
	}

	/**
	 * This method loads all the files in the specified Directory. If the Directory is actually a path to a single File, then only that file is loaded 
	 */
    private URLClassLoader loadLibrary(String dirName) 
	{
        File dir = new File(dirName);
        URL[] urls = null;
        LibFileFilter filt = new LibFileFilter();
		Collection files = null;

		// A directory yields every jar and zip beneath it, at any depth.
		if (dir.exists() && dir.isDirectory())
		{
			// Get All the File names recursively from the Directory specified
			files = listFiles(dir, filt, true);

			// Now define required number of URLs to the size of the files ArrayList
			File f[] = new File[files.size()];
			files.toArray(f);
			// An empty directory gives zero URLs, so the loader can only resolve classes through
			// its parent.
			urls = new URL[f.length];

			// Scan through all files found and Add each file to the URLs Array
			for (int i=0; i<f.length; i++) 
			{
				try 
				{
					urls[i] = f[i].toURL();
				}
				catch(MalformedURLException mue) 
				{
					InputParameters.schedulerLog.fatal("", mue);
					System.exit(-1);
				}
			}
		}
		// Otherwise if the File exists then consider only that file
		else if (dir.exists() && dir.isFile())
		{
			// A single file needs only one URL
			urls = new URL[1];

			try 
			{
				urls[0] = dir.toURL();
			}
			catch(MalformedURLException mue) 
			{
				InputParameters.schedulerLog.fatal("", mue);
				System.exit(-1);
			}
		}
		else
		{
			// Any path that is neither a directory nor a file ends the process.
			InputParameters.schedulerLog.fatal("Invalid Service Library Path Specified !!!");
			System.exit(-1);
		}
        // The parent is the system class loader, so classes on the scheduler's own classpath win
        // over library copies. Among libraries, the earliest URL containing a class wins.
        return new URLClassLoader(urls);
    }

	/**
	 * This method loads a class for the class name specified from all the files in the Library Directory
	 */
    public Class loadClass(String clsName) 
	{
        Class c = null;
        if (classLoader!=null) 
		{
            try 
			{
                // A missing class is logged and null is returned, so callers must check for null.
                c = classLoader.loadClass(clsName);
            }
            catch(ClassNotFoundException e) 
			{
                InputParameters.schedulerLog.error("Class '"+clsName+"' can not be loaded.", e);
            }
        }
        return c;
    }
}

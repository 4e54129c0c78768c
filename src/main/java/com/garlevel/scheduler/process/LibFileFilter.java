package com.garlevel.scheduler.process;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This is a File Filter that defines acceptable Library Extensions.
 */
class LibFileFilter implements FilenameFilter 
{
	/**
	 * This String Array contains the acceptable library extensions
	 */
    String[] ext = null;

	/**
	 * This is the constructor of this class which initializes the String Array containing acceptable extensions
	 */
    LibFileFilter() 
	{
        // Entries carry no leading dot, and matching is on the end of the name.
        ext = new String[] {"jar", "zip"};
    }

	/**
	 * This function tells if a file is acceptable or not
	 */
	public boolean accept(File dir, String name) 
	{
		// Scan through the list of Acceptable Extensions
		for (int i=0; i<ext.length; i++) 
		{
			// Accept the file if it ends with this extension (case insensitive)
			if (name.toUpperCase().endsWith(ext[i].toUpperCase())) 
			{
				return true;
			}
		}
		// Return false if the filename does not have an acceptable extension
		return false;
	}
}

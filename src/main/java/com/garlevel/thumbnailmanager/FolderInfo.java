/*
 * Immutable holder of a folder's name, id and path; toString gives the path, which the
 * two-argument constructor sets to an empty string.
 */
package com.garlevel.thumbnailmanager;

public class FolderInfo
{
	private String name, index, path;

	public FolderInfo(String name_in, String index_in, String path_in)
	{
		this.name = name_in;
		this.index = index_in;
		this.path = path_in;
	}

	public FolderInfo(String name_in, String index_in)
	{
		this(name_in, index_in, "");
	}

	public String getFolderName()
	{
		return(name);
	}

// Returns the Folder Index
	public String getFolderId()
	{
		return(index);
	}

	public String getFolderPath()
	{
		return(path);
	}

	public String toString()
	{
		return(path);
	}
}

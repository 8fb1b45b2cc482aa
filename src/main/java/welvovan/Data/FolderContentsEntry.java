/*
 * Collects the folders and files of one folder listing into two separate lists, which the add
 * overloads fill by element type.
 */
package welvovan.Data;

import java.util.ArrayList;
import java.util.List;

public class FolderContentsEntry 
{
	private List<FolderEntry> folders = new ArrayList<FolderEntry>();
	private List<FileEntry> files = new ArrayList<FileEntry>();
	
	public void add(FileEntry fe) 
	{
		files.add(fe);		
	}

	public void add(FolderEntry fe) 
	{
		folders.add(fe);
	}

	/**
	 * Returns the internal list itself, so changes a caller makes show up in this object.
	 */
	public List<FolderEntry> getFolders() 
	{
		return folders;
	}

	public List<FileEntry> getFiles() 
	{
		return files;
	}
	
	
}

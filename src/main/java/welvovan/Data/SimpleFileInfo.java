/*
 * Minimal file record whose size is kept as text and parsed on demand.
 */
package welvovan.Data;

public class SimpleFileInfo 
{

	public String name;
	public String file_id;
	public String file_size;
	public String url;
	
	/**
	 * Throws NumberFormatException when file_size is null or not numeric.
	 */
	public long fileSize()
	{
		return Long.parseLong(file_size);
	}
	
	public String url()
	{
		return url;
	}
	
	public String name()
	{
		return name;
	}
	
	public String fileID()
	{
		return file_id;
	}
}

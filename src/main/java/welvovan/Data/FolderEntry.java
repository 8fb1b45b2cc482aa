/*
 * Represents one folder parsed from XML attributes, or an empty instance made with the no-argument
 * constructor. Required and optional attributes are handled differently, and the getters return
 * the stored values unchanged.
 */
package welvovan.Data;

import com.framework.fm.util.StringHelper;

import org.xml.sax.Attributes;

public class FolderEntry 
{
	public String folderID;
	public String name;
	public boolean shared;
	public String public_url;
	public String rss_url;
	public String parent_folder_id;
	public int total_files;
	public long total_size;
	public int total_folders;
	private boolean business_shared = false;
	private boolean not_owned = false;
	
	/**
	 * Leaves every string null, every count zero and both flags false, so callers must fill in the
	 * fields themselves.
	 */
	public FolderEntry() 
	{
		
	}
	
	public FolderEntry(Attributes atts) 
	{
		folderID = atts.getValue("id");
		name = atts.getValue("name");
		// The "shared" attribute is required: if it is absent or not a number, parseInt throws and
		// the constructor fails. The folder is shared only when the value is exactly 1.
		shared = Integer.parseInt(atts.getValue("shared")) == 1;
		public_url = atts.getValue("public_url");
		rss_url = atts.getValue("rss_url");
		parent_folder_id = atts.getValue("parent_folder_id");
		
		// The totals are optional. When an attribute is empty they stay at 0, but a non-empty,
		// non-numeric value still throws.
		if(!StringHelper.isStringEmpty(atts.getValue("total_files")))
		{
			total_files = Integer.parseInt(atts.getValue("total_files"));
		}
		if(!StringHelper.isStringEmpty(atts.getValue("total_size")))
		{
			total_size = Long.parseLong(atts.getValue("total_size"));
		}
		if(!StringHelper.isStringEmpty(atts.getValue("total_folders")))
		{
			total_folders = Integer.parseInt(atts.getValue("total_folders"));
		}
		
		// As in the file entry, only a parsed value of 1 sets a flag, and any parse failure leaves
		// it false.
		try
		{
			business_shared = (Long.parseLong(StringHelper.SafeString(atts.getValue("business_shared"))) == 1);
		}
		catch(NumberFormatException nfe)
		{
			business_shared = false;
		}
		
		try
		{
			not_owned = (Long.parseLong(StringHelper.SafeString(atts.getValue("not_owned"))) == 1);
		}
		catch(NumberFormatException nfe)
		{
			not_owned = false;
		}
	}

	// convenience functions
	public boolean isShared() 
	{
		return shared;
	}

	public int getTotalFolders() 
	{
		return total_folders;
	}

	public long getTotalSize() 
	{
		return total_size;
	}

	public int getTotalFiles() 
	{
		return total_files;
	}

	public String getParentFolderID() 
	{
		return parent_folder_id;
	}

	public String getRssURL() 
	{
		return rss_url;
	}

	public String getPublicURL() 
	{
		return public_url;
	}

	public String getName() 
	{
		return name;
	}
	
	public String folderID() 
	{
		return folderID;
	}

	public boolean isBusinessShared() {
		return business_shared;
	}

	public boolean isOwned() {
		return !not_owned;
	}
}

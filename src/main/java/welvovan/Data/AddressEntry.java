/*
 * Address-book contact built from one XML element's attributes. Each attribute value passes
 * through StringHelper.SafeString at construction, and the getters return the stored values
 * without further checks.
 */
package welvovan.Data;

import com.framework.fm.util.StringHelper;

import org.xml.sax.Attributes;

public class AddressEntry 
{
	private String email = null;
	private String name = null;
	private String description = null;
	private String type = null;
	
	public AddressEntry(Attributes atts)
	{
		email = StringHelper.SafeString(atts.getValue("email"));
		name = StringHelper.SafeString(atts.getValue("name"));
		description = StringHelper.SafeString(atts.getValue("description"));
		type = StringHelper.SafeString(atts.getValue("type"));
	}

	/**
	 * Parses the stored text on every call and throws NumberFormatException if the attribute was
	 * not a decimal integer.
	 */
	public int getType() 
	{
		return Integer.parseInt(type);
	}

	public String getDescription() 
	{
		return description;
	}

	public String getName() 
	{
		return name;
	}

	public String getEmail() 
	{
		return email;
	}
}

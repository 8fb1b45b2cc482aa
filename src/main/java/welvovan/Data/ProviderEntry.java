/*
 * Login provider built from XML attributes or from explicit values. It holds an authorization
 * link, a display name and an icon link.
 */
package welvovan.Data;

import org.xml.sax.Attributes;

public class ProviderEntry 
{
	private String auth_url = null;
	private String name = null;
	private String icon_url = null;
	
	public ProviderEntry(Attributes atts)
	{
		 // The attribute names differ from the field names: "url" fills auth_url and "icon" fills
		 // icon_url. A missing attribute leaves the field null.
		 auth_url = atts.getValue("url");
		 name = atts.getValue("name");
		 icon_url = atts.getValue("icon");
	}
	
	public ProviderEntry(String auth_url,String name,String icon_url)
	{
		this.auth_url = auth_url;
		this.name = name;
		this.icon_url = icon_url;
	}
	
	public String getAuthURL()
	{
		return this.auth_url;
	}
	
	public String getIconURL()
	{
		return this.icon_url;
	}
	
	public String getName()
	{
		return this.name;
	}
}

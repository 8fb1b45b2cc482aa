/*
 * Appends a ProviderEntry built from each provider tag inside an API result to the list given to
 * the constructor, which the caller owns; with a null list every provider tag is skipped.
 */
package welvovan.XML;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import welvovan.Data.ProviderEntry;

public class ProviderListParser extends BasicAPIResponseParser {
	List<ProviderEntry> providerList = null;
	
	public ProviderListParser(List<ProviderEntry> toFill)
	{
		providerList = toFill;
	}
	
	@Override
	public void parseResultContents(String namespaceURI, String localName, String qName, Attributes attributes)
				throws SAXException {
		if (localName.equalsIgnoreCase("provider") && providerList!=null)
			providerList.add(new ProviderEntry(attributes));
	}
}

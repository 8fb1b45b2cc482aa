/*
 * Reads contact tags inside an API result into AddressEntry objects. It either appends each one to
 * a list the caller passes in and keeps, or, when built without a list, keeps a single contact for
 * GetSingleContact.
 */
package welvovan.XML;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import welvovan.Data.AddressEntry;

public class ContactListParser extends BasicAPIResponseParser {
	List<AddressEntry> contactsList = null;
	AddressEntry singleContact = null;
	
	public ContactListParser() {
		
	}
	
	public ContactListParser(List<AddressEntry> toFill)
	{
		contactsList = toFill;

	}
	
	@Override
	public void parseResultContents(String namespaceURI, String localName, String qName, Attributes attributes)
				throws SAXException {
		if (localName.equalsIgnoreCase("contact"))
		{
			if (contactsList!=null)
				contactsList.add(new AddressEntry(attributes));
			else if (singleContact==null)
				// Without a list to fill, only the first contact is kept
				singleContact = new AddressEntry(attributes);
		}
	}
	
	public AddressEntry GetSingleContact()
	{
		// Null if no contact tag was seen or if a list was supplied.
		return singleContact;
	}
}

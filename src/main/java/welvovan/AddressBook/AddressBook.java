/*
 * Wraps the remote address book methods as static calls, each taking a logged-in service object.
 * Every call builds parallel name and value arrays that start with the current session key, and
 * passes them to BaseAPI with a Context, so an expired session can lead to one re-login and retry.
 * Results come back through the parser that is passed in: a list for listing, one parsed entry for
 * add and update, and the reply's OK flag for delete.
 */
package welvovan.AddressBook;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import welvovan.Authentication.SendSpaceService;
import welvovan.Base.BaseAPI;
import welvovan.Data.AddressEntry;
import welvovan.Shared.BadRequestException;
import welvovan.XML.ContactListParser;

public class AddressBook {
    public static List<AddressEntry> getContacts(Context ctx, SendSpaceService service) throws Exception {
		// The parser appends each parsed contact to this list, so this same object is returned; it
		// stays empty when the reply holds no contacts.
		List<AddressEntry> list = new ArrayList<AddressEntry>();
    	String url = "addressbook.list";
    	String[] param = {"session_key"};
    	String[] param_data = {service.getSessionKey()};
    	
    	ContactListParser parser = new ContactListParser (list);
    	BaseAPI.SafeAPIRequestWithReAuth (ctx, service, url, param, param_data, parser);
		return list; 
    }
    
    public static AddressEntry addContact (Context ctx, SendSpaceService service, String email) throws Exception {
    	// Empty strings are sent for name and description rather than leaving those fields out.
    	return addContact (ctx, service, email, "", "");
    }
    
    public static AddressEntry addContact (Context ctx, SendSpaceService service, String email, String name, String description) throws Exception {
		String url = "addressbook.add";
		String[] param = {"session_key", "email", "name", "description"};
		String[] param_data = {service.getSessionKey(), email, name, description};
	
		ContactListParser parser = new ContactListParser ();
		BaseAPI.SafeAPIRequestWithReAuth (ctx, service, url, param, param_data, parser);
		return parser.GetSingleContact();
    }
    
    public static AddressEntry updateContact (Context ctx, SendSpaceService service, AddressEntry e, String name, String description) throws Exception {
		String url = "addressbook.update";
		String[] param = {"session_key", "email", "name", "description"};
		// The entry's email picks the contact to change; only name and description take the new
		// values.
		String[] param_data = {service.getSessionKey(), e.getEmail(), name, description};
	
		ContactListParser parser = new ContactListParser ();
		BaseAPI.SafeAPIRequestWithReAuth (ctx, service, url, param, param_data, parser);
		return parser.GetSingleContact();
    }
    
    public static boolean deleteContact (Context ctx, SendSpaceService service, AddressEntry e) throws IOException, ParserConfigurationException, SAXException, BadRequestException {
		String url = "addressbook.delete";
		String[] param = {"session_key", "email"};
		String[] param_data = {service.getSessionKey(), e.getEmail()};
		return BaseAPI.requestOK (ctx, service, url, param, param_data);
    }
}

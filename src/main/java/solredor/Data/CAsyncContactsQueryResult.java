/*
 * Holds the contact list produced by a load, where each Contact keeps an id, a display name, a
 * starred flag and lists of phone numbers and mail addresses. clone makes a deep copy, so each
 * holder can change its copy on its own. The getContactData methods reshape the list either into
 * two parallel name and number lists or into ContactData objects. fillEmail looks up one contact's
 * address from the contacts provider.
 */
package solredor.Data;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class CAsyncContactsQueryResult implements Cloneable
{
	/**
	 * An inner, non-static class, so new instances are made through getContact on an owning
	 * result.
	 */
	public class Contact implements Cloneable
	{
		public String sId = new String("");
		public String sContactName = new String("");
		public String sStarred = new String("");
		public ArrayList<String> asPhoneNumberArray = new ArrayList<String>();
		public ArrayList<String> asMailArray = new ArrayList<String>();
		
		public void Clear()
		{
			sId = "";
			sContactName = "";
			sStarred = "";
			asPhoneNumberArray.clear();
			asMailArray.clear();
		}
		
        /**
         * Deep copy: new String objects and new lists, so clearing or editing the copy leaves the
         * original unchanged.
         */
        public Object clone() 
        {
        	Contact clone = new Contact();
        	clone.sStarred = new String(this.sStarred);
        	clone.sId = new String(this.sId);
        	clone.sContactName = new String(this.sContactName);
        	for(int iCount=0; iCount<this.asPhoneNumberArray.size(); iCount++)
        		clone.asPhoneNumberArray.add(new String(this.asPhoneNumberArray.get(iCount)));
        	for(int iCount=0; iCount<this.asMailArray.size(); iCount++)
        		clone.asMailArray.add(new String(this.asMailArray.get(iCount)));
        	return clone;
        }
	}
	
	public ArrayList<Contact> contactList = new ArrayList<Contact>();
	
	public void Clear()
	{
		contactList.clear();
	}
	
	/**
	 * Returns a new empty Contact tied to this result; it is not added to contactList.
	 */
	public Contact getContact()
	{
		Contact contact = new Contact();
		return contact;
	}
	
    public Object clone() 
    {
    	CAsyncContactsQueryResult clone = new CAsyncContactsQueryResult();
    	for(int iCount=0; iCount<this.contactList.size(); iCount++)
    		clone.contactList.add((Contact) this.contactList.get(iCount).clone());
    	return clone;
    }
    
	/**
	 * Flattens the list into two parallel lists with one entry per phone number, repeating the
	 * name for each number. For example, Ann with two numbers and Bob with one give names [Ann,
	 * Ann, Bob], numbers [a1, a2, b1] and a return value of 3. Both lists are cleared before
	 * filling.
	 */
	public int getContactData(ArrayList<String> asContactNameArray, ArrayList<String> asPhoneNumberArray)
	{
		// Count Phone Numbers
		int iCount = 0;
		for(int iCount2=0; iCount2<contactList.size(); iCount2++)
		{
			// The count equals the number of pairs added below.
			iCount += contactList.get(iCount2).asPhoneNumberArray.size();
		}

		asContactNameArray.clear();
		asPhoneNumberArray.clear();
		
		for(int iCount2=0; iCount2<contactList.size(); iCount2++)
		{
			for(int iCount3=0; iCount3<contactList.get(iCount2).asPhoneNumberArray.size(); iCount3++)
			{
				asContactNameArray.add(contactList.get(iCount2).sContactName);
				asPhoneNumberArray.add(contactList.get(iCount2).asPhoneNumberArray.get(iCount3));
			}
		}
		
		return iCount;
	}

	/**
	 * Builds one ContactData per contact, in list order, after clearing the target list.
	 * ContactData keeps numbers in a set, so repeated numbers collapse, and setMail overwrites, so
	 * only the last mail address remains.
	 */
	public void getContactData(ArrayList<ContactData> acContactData)
	{
		acContactData.clear();
		
		for(int iCount=0; iCount<contactList.size(); iCount++)
		{
			ContactData cContactData = new ContactData();
			cContactData.setId(contactList.get(iCount).sId);
			cContactData.setName(contactList.get(iCount).sContactName);
			for(int iCount3=0; iCount3<contactList.get(iCount).asPhoneNumberArray.size(); iCount3++)
			{
				cContactData.setPhoneNumber(contactList.get(iCount).asPhoneNumberArray.get(iCount3));
			}
			for(int iCount3=0; iCount3<contactList.get(iCount).asMailArray.size(); iCount3++)
			{
				cContactData.setMail(contactList.get(iCount).asMailArray.get(iCount3));
			}

			acContactData.add(cContactData);
		}
	}
	
	public void getFavoriteContactData(ArrayList<ContactData> acContactData)
	{
		acContactData.clear();
		
		for(int iCount=0; iCount<contactList.size(); iCount++)
		{
			// Keeps only contacts whose starred value is exactly "1".
			if (contactList.get(iCount).sStarred.compareTo("1") == 0)
			{
				ContactData cContactData = new ContactData();
				cContactData.setId(contactList.get(iCount).sId);
				cContactData.setName(contactList.get(iCount).sContactName);
				for(int iCount3=0; iCount3<contactList.get(iCount).asPhoneNumberArray.size(); iCount3++)
				{
					cContactData.setPhoneNumber(contactList.get(iCount).asPhoneNumberArray.get(iCount3));
				}
				for(int iCount3=0; iCount3<contactList.get(iCount).asMailArray.size(); iCount3++)
				{
					cContactData.setMail(contactList.get(iCount).asMailArray.get(iCount3));
				}

				acContactData.add(cContactData);
			}
		}
	}
	
	/**
	 * Queries the provider's Email rows for this contact's id and stores the first address found;
	 * if there is no row, the mail stays unchanged. The cursor is closed afterwards.
	 */
	public void fillEmail(Context context, ContactData cContactData)
	{
		Cursor emailCur = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
				new String[]{cContactData.getId()}, 
				null);
		
		if(emailCur.moveToNext()) {
			String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			cContactData.setMail(email);
		}
		
		emailCur.close();
	}
}

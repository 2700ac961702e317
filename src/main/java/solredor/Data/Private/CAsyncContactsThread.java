/*
 * Loads the device's phone contacts on a background thread and hands the result to one callback.
 * run reads every phone row through the content resolver and groups the rows into contacts. It
 * then calls IAsyncContactsSucces on that same thread, unless Cancel has cleared the callback.
 */
package solredor.Data.Private;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import solredor.Data.CAsyncContactsQueryResult;
import solredor.Data.IAsyncContacts;

public class CAsyncContactsThread implements Runnable
{
	private IAsyncContacts m_itfAsyncContacts;
	private CAsyncContactsQueryResult m_cACQR;
    /**
     * Used only to reach the content resolver in LoadContacts.
     */
    Context m_cContext;

	public CAsyncContactsThread(IAsyncContacts itfAsyncContacts, Context cContext)
	{
		m_cACQR = new CAsyncContactsQueryResult();
		m_itfAsyncContacts = itfAsyncContacts;
        m_cContext = cContext;
	}

	public void Cancel()
	{
		m_itfAsyncContacts = null;
	}

	@Override
	public void run() 
	{
		LoadContacts();

		// Reads the field once, so the null check and the call use the same value.
		IAsyncContacts itfAsyncContacts = m_itfAsyncContacts;
		if (itfAsyncContacts != null) itfAsyncContacts.IAsyncContactsSucces(m_cACQR);
	}
	
	/**
	 * Rows come sorted by display name, and consecutive rows with the same contact id are merged
	 * into one Contact. For example, rows (5, Ann, n1), (5, Ann, n2), (7, Bob, n3) give Ann with
	 * n1 and n2, and Bob with n3. Rows with a null or empty number are skipped, so a contact that
	 * has only such rows is not created.
	 */
	void LoadContacts()
	{
		m_cACQR.Clear();
		ContentResolver cr = m_cContext.getContentResolver();
		
        Cursor curCU = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        String sPreviousId = null;
        CAsyncContactsQueryResult.Contact myContact = null;
		while (curCU.moveToNext()) 
		{
            String sNumber = curCU.getString(curCU.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String sId     = curCU.getString(curCU.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

            // Ignore empty phone numbers
            if ( (sNumber != null) && (sNumber.compareTo("") != 0) )
            {
                // A new id closes the current Contact by adding it to the list and starts the next
                // one, taking the name and starred flag from this row.
                if ( (sPreviousId == null) || (sId.compareTo(sPreviousId) != 0) )
                {
                    if (null != myContact) m_cACQR.contactList.add(myContact);
                    sPreviousId  = sId;
                    myContact = m_cACQR.getContact();
                    myContact.sId = sId;
                    myContact.sContactName = curCU.getString(curCU.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    myContact.sStarred     = curCU.getString(curCU.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));
                }
                myContact.asPhoneNumberArray.add(sNumber);
			} 
        }
		// The last Contact is only added here, because inside the loop a Contact is added only
		// when the id changes.
		if (null != myContact) m_cACQR.contactList.add(myContact);
        curCU.close();
	}
}

/*
 * Holds one contact for display: an id, a name, a single mail address, an optional picture and a
 * set of phone numbers. The Scydo methods ask UserAccount whether any of those numbers is a
 * registered contact.
 */
package solredor.Data;

import android.graphics.Bitmap;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import java.util.HashSet;
import java.util.Iterator;

public class ContactData 
{
	private String m_sId;
	private String m_sName;
	private String m_sMail;
	/**
	 * A set, so adding the same number twice stores it once; its iteration order is not the
	 * insertion order.
	 */
	private HashSet<String> m_cPhoneNumbers = new HashSet<String>();
    private String m_sScydoContactNumber;
    private Bitmap m_Picture = null;
	
	public String getName() 
	{
		return m_sName;
	}

	public void setName(String sName) 
	{
		m_sName = sName;
	}

    /**
     * True as soon as any number is registered with UserAccount; false for a contact with no
     * numbers.
     */
    public boolean isScydoContact()
    {
        Iterator<String> i = m_cPhoneNumbers.iterator();
        boolean bRet = false;

        while (i.hasNext())
        {
            String sNumber = i.next();

            if (UserAccount.getInstance().IsContactRegistered(sNumber))
            {
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    /**
     * Returns the first registered number in set iteration order, or an empty string when none is
     * registered.
     */
    public String getScydoContactNumber()
    {
        Iterator<String> i = m_cPhoneNumbers.iterator();
        String sRet = "";

        while (i.hasNext())
        {
            String sNumber = i.next();

            if (UserAccount.getInstance().IsContactRegistered(sNumber))
            {
                sRet = sNumber;
                break;
            }
        }

        return sRet;
    }

    public void setPhoneNumber(String sPhoneNumber)
	{
		m_cPhoneNumbers.add(sPhoneNumber);
	}

    /**
     * Returns a new array of the numbers, sized to the set.
     */
    public String[] getPhoneNumbers()
    {
        String[] asRet = new String[m_cPhoneNumbers.size()];

        return m_cPhoneNumbers.toArray(asRet);
    }

	public String getMail() 
	{
		return m_sMail;
	}

	public void setMail(String sMail) 
	{
		m_sMail = sMail;
	}

	public String getId() 
	{
		return m_sId;
	}

	public void setId(String sId) 
	{
		m_sId = sId;
	}

    public void setPicture(Bitmap Picture)
    {
        m_Picture = Picture;
    }

    public Bitmap getPicture()
    {
        return m_Picture;
    }

    public boolean hasPicture()
    {
        return (m_Picture != null);
    }
}

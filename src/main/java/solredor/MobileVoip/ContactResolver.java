/*
 * Resolves a phone number to device contacts on background threads. The singleton needs
 * Start(context) before any request. Each ResolveContactAsync call starts a thread running an
 * AsyncResolver and records it in mRunningThreads; the thread removes itself when run ends, and
 * Stop stops every thread still recorded. The search compares digit-only numbers with leading
 * zeros removed. Exact matches win; otherwise it falls back to numbers longer than four digits
 * that the query ends with, and drops any such number that a longer one also ends with. Results go
 * to the receiver unless the request was cancelled first.
 */
package solredor.MobileVoip;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;

import solredor.Data.ContactData;
import solredor.MobileVoip.ContactsControl.AsyncResolveRequest;
import solredor.MobileVoip.ContactsControl.ContactReceiver;
import solredor.MobileVoip.ContactsControl.Match;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ContactResolver
{
	public final static ContactResolver instance = new ContactResolver();
	
	private ContactResolver()
	{}
	
	private Context mContext = null;
	/**
	 * Guarded by its own monitor; entries are removed by stopped when a thread finishes, and all
	 * of them are cleared by Stop.
	 */
	private HashMap<AsyncResolveRequest, Thread> mRunningThreads = new HashMap<AsyncResolveRequest, Thread>();
	
	public void Start(Context context)
	{
		mContext = context;
	}
	
	public AsyncResolveRequest ResolveContactAsync(ContactReceiver callbackReceiver, String phoneNumber)
	{
		AsyncResolveRequest request = new AsyncResolver(callbackReceiver, phoneNumber);
		// The thread is added to the map before it starts, and stopped takes the same lock, so a
		// fast thread cannot remove itself before it has been recorded.
		synchronized (mRunningThreads)
		{
			Thread requestThread = new Thread(request);
			mRunningThreads.put(request, requestThread);
			requestThread.start();
		}
		return request;
	}
	
	private void stopped(AsyncResolveRequest asyncResolveRequest)
	{
		synchronized (mRunningThreads)
		{
			mRunningThreads.remove(asyncResolveRequest);			
		}
	}
	
	public void Stop()
	{
		synchronized (mRunningThreads)
		{
			for (Thread thread : mRunningThreads.values())
			{
				try 
				{ 
					// Any Throwable from stop is caught and traced, so one failing thread does not
					// end the loop over the others.
					thread.stop();  
				}
				catch (Throwable t)
				{
					Debug.Trace(this, "Stop - Thorwable caught: %s", t.toString());
				}
			}
			mRunningThreads.clear();
		}
	}
	
	public class AsyncResolver implements AsyncResolveRequest
	{
		private ContactReceiver mContactReceiver;
		private String mPhoneNumber;
		private Object mSync = new Object();
		
		public AsyncResolver(ContactReceiver receiver, String phoneNumber)
		{
			mContactReceiver = receiver;
			mPhoneNumber = phoneNumber;
		}
		
		public String GetPhoneNumber()
		{
			return 	mPhoneNumber;
		}
		
		/**
		 * Clears the receiver under mSync. run reads the receiver through GetReceiver, so a
		 * cancelled request delivers nothing, although the contact scan still runs to the end.
		 */
		public void Cancel()
		{
			synchronized (mSync)
			{
				mContactReceiver = null;
			}
		}

		
		public ContactReceiver GetReceiver()
		{
			synchronized (mSync)
			{
				return mContactReceiver;
			}
		}

		public void run()
		{
			try
			{
				// A null result means nothing matched, and in that case the receiver is not
				// called.
				Match[] matches = findMatches(mPhoneNumber);
				if (matches != null)
				{
					ContactReceiver receiver = GetReceiver();
					if (receiver != null)
					{
						receiver.ContactResolved(this, matches);
					}
				}
			}
			catch (Throwable t)
			{
				Debug.Trace(this, "run - Caught: %s", t.toString());
			}
			
			// Reached on both success and failure, so the thread always leaves the running-thread
			// registry.
			ContactResolver.instance.stopped(this);
			mContactReceiver = null;
		}
				
		/**
		 * Scans every contact that has a phone number and sorts each number into full matches or
		 * end matches. It returns the full matches if there are any, otherwise the reduced end
		 * matches, or null when both are empty.
		 */
		private Match[] findMatches(String phoneNumber)
		{
			Match[] returnMatches = null;
			List<Match> resultMatches = null;
			List<Match> fullMatches = new ArrayList<Match>();
			List<Match> endMatches = new ArrayList<Match>();
				String onlyNumericPhoneNumber = getTrimmedPhoneNumber(phoneNumber);
				ContentResolver cr = ContactResolver.this.mContext.getContentResolver();
				Cursor curCC = cr.query(Contacts.CONTENT_URI, null, null, null, Contacts.DISPLAY_NAME + " ASC");
				String sId, sName, sNumber;
				if (curCC.getCount() > 0)
				{
					while(curCC.moveToNext())
					{
						sId    =curCC.getString(curCC.getColumnIndex(Contacts._ID));
						sName  =curCC.getString(curCC.getColumnIndex(Contacts.DISPLAY_NAME));

						ContactData cContactData = new ContactData();
						cContactData.setName(sName);

						// HAS_PHONE_NUMBER is parsed as an integer, and only contacts with a
						// positive value get the per-contact phone query.
						if (Integer.parseInt(curCC.getString(curCC.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) 
						{
							Cursor curCU = cr.query(CommonDataKinds.Phone.CONTENT_URI, null, 
									CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{sId}, null);
							while(curCU.moveToNext())
							{
								int iColumnIndex = curCU.getColumnIndex(CommonDataKinds.Phone.DATA1);
								if (iColumnIndex != -1)
								{
									sNumber = curCU.getString(iColumnIndex);
									// Empty numbers are skipped before trimming.
									if (sNumber.length()>0)
									{
										String trimmedNumber = getTrimmedPhoneNumber(sNumber);					
										if (onlyNumericPhoneNumber.contentEquals(trimmedNumber))
										{
											Match fullMatch = new Match(sId, sName, sNumber, trimmedNumber, loadContactPhoto(cr, sId));
											fullMatches.add(fullMatch);
											Debug.Trace(this, "findMatch - Full Match=%s", fullMatch);
										}
										else
										{
											// Example: a query "0031612345678" trims to
											// "31612345678", and a contact number "0612345678"
											// trims to "612345678". That is longer than four
											// digits and the query ends with it, so it becomes an
											// end match.
											if (trimmedNumber.length()>4 && onlyNumericPhoneNumber.endsWith(trimmedNumber))
											{
												// adding to end matches -> we should return best match
												Match endMatch = new Match(sId, sName, sNumber, trimmedNumber, loadContactPhoto(cr, sId));
												endMatches.add(endMatch);
												Debug.Trace(this, "findMatch - End Match=%s", endMatch);
											}
										}
									}
								}
							}
							curCU.close();
						}
					}
				}
				curCC.close();
				
				// End matches are used only when there is no full match at all.
				if (fullMatches.size() == 0 && endMatches.size() > 0)
				{
					Collections.sort(endMatches, new Comparator<Match>(){
						public int compare(Match arg0, Match arg1)
						{
							// Sorts the end matches by trimmed number length, longest first.
							return arg1.TrimmedPhoneNumber.length() - arg0.TrimmedPhoneNumber.length();
						}});
					
					List<Match> toDelete = new ArrayList<Match>();
					for (Match m1 : endMatches)
					{
						if (!toDelete.contains(m1))
						{
							for (Match m2 : endMatches)
							{
								if (m1 != m2)
								{
									// Drops a match when another, longer match's number ends with
									// it, e.g. "12345" is dropped when "612345" is present, keeping
									// the longest; equal numbers both stay.
									if (m2.TrimmedPhoneNumber.length() > m1.TrimmedPhoneNumber.length() && m2.TrimmedPhoneNumber.endsWith(m1.TrimmedPhoneNumber))
									{
										toDelete.add(m1);
									}
								}						
							}
						}
					}
					endMatches.removeAll(toDelete);
					resultMatches = endMatches;
				}
				else
				{
					if (fullMatches.size() > 0)
					{
						resultMatches = fullMatches;
					}
				}
				
				// An empty result list is returned as null, not as an empty array.
				if (resultMatches != null && resultMatches.size()>0)
				{
					Match[] matches = new Match[resultMatches.size()];
					returnMatches = resultMatches.toArray(matches);
				}

			return returnMatches;
		}

		/**
		 * Any parse or I/O error gives a null photo, so the match is still created, just without a
		 * picture.
		 */
		private Bitmap loadContactPhoto(ContentResolver cr, String sId)
		{
			Bitmap contactPicture = null; 
			try
			{
				long id = Long.parseLong(sId);
				contactPicture = loadContactPhoto(cr, id);				
			}
			catch (Throwable t)
			{
				Debug.Trace(this, "findMatch - Throwable caught: %s", t.toString());
			}
			return contactPicture;
		}
		
		private Bitmap loadContactPhoto(ContentResolver cr, long id) throws IOException
		{
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
			InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
			if (input == null) return null;
			Bitmap photo = BitmapFactory.decodeStream(input);
			input.close();
			return photo;
		}
		
		/**
		 * Keeps only digits and drops the zeros before the first non-zero digit. For example, "00
		 * 31 (0)6" becomes "3106", because after the first non-zero digit every later zero is
		 * kept. A null input returns null.
		 */
		public String getTrimmedPhoneNumber(String phoneNumber)
		{
			if (phoneNumber == null) return null;
			StringBuffer strBuff = new StringBuffer();
			char[] chars = phoneNumber.toCharArray();
			boolean firstzeropassed = false;
			for (char chr : chars)
			{
				if (Character.isDigit(chr))
				{
					if (firstzeropassed == true || chr != '0')
					{
						firstzeropassed = true;
						strBuff.append(chr);						
					}
				}				
			}
			return strBuff.toString();
		}
	}
}

/*
 * Declares a contacts service with a Start, Stop and Reload lifecycle, an asynchronous lookup of a
 * phone number, and a contacts query keyed by its IAsyncContacts receiver, which Cancel also
 * takes. A lookup returns an AsyncResolveRequest handle. The handle is itself Runnable and carries
 * its receiver and number. ContactResolved is given that request along with an array of Match
 * entries.
 */
package solredor.MobileVoip;

import android.graphics.Bitmap;

import solredor.Data.CAsyncContactsQueryResult;
import solredor.Data.IAsyncContacts;

public interface ContactsControl
{
	void Start();
	void Stop();
	void Reload();
	ContactsControl.AsyncResolveRequest ResolveContactAsync(ContactsControl.ContactReceiver receiver, String phoneNumber);
	CAsyncContactsQueryResult ContactsQuery(IAsyncContacts receiver);
	void Cancel(IAsyncContacts receiver);

	public static class Match {

		public Match(String idIn, String nameIn, String phoneNumberIn, String trimmedPhoneNumberIn, Bitmap pictureIn)
		{
			this.Id = idIn;
			this.Name = nameIn;
			this.PhoneNumber = phoneNumberIn;
			this.TrimmedPhoneNumber = trimmedPhoneNumberIn;
			this.Picture = pictureIn;
		}

		/**
		 * TrimmedPhoneNumber is left out of this text.
		 */
		public String toString()
		{
			return String.format("Id=%s, Name=%s, PhoneNumber=%s, Picture=%s", Id, Name, PhoneNumber, Picture);
		}

		public String Id;
		public String Name;
		public String PhoneNumber;
		public String TrimmedPhoneNumber;
		public Bitmap Picture;
	}

	public interface ContactReceiver {
		public void ContactResolved(AsyncResolveRequest req, Match[] contacts);
	}

	public interface AsyncResolveRequest extends Runnable {
		public ContactReceiver GetReceiver();
		public String GetPhoneNumber();
		public void Cancel();
	}

}

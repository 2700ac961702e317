/*
 * Hands the stored Context to the contact singletons. Contact list queries, cancel and reload go
 * to CAsyncContacts, while Start, Stop and number lookups go to ContactResolver. Results are
 * returned as those singletons produce them.
 */
package solredor.MobileVoip;

import android.content.Context;

import solredor.Data.CAsyncContacts;
import solredor.Data.CAsyncContactsQueryResult;
import solredor.Data.IAsyncContacts;

public class AppContactsControl implements ContactsControl {

    private Context mContext;
    public AppContactsControl(Context context) {
        mContext = context;
    }

    @Override
    public CAsyncContactsQueryResult ContactsQuery(IAsyncContacts itfAsyncContacts) {
        return CAsyncContacts.Instance().ContactsQuery(itfAsyncContacts, mContext);
    }

    @Override
    public void Cancel(IAsyncContacts itfAsyncContacts) {
        CAsyncContacts.Instance().Cancel(itfAsyncContacts);
    }

    @Override
    public void Reload() {
        CAsyncContacts.Instance().Reload(mContext);
    }

    @Override
    public void Start() {
        ContactResolver.instance.Start(mContext);
    }

    @Override
    public void Stop() {
        ContactResolver.instance.Stop();
    }

    @Override
    public AsyncResolveRequest ResolveContactAsync(ContactReceiver callbackReceiver, String phoneNumber) {
        return ContactResolver.instance.ResolveContactAsync(callbackReceiver, phoneNumber);
    }
}

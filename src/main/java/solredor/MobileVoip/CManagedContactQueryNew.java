/*
 * Supplies the phone-data table URI and its display-name and number columns, so that the shared
 * contact query code in CManagedContactQuery reads names and numbers from ContactsContract.
 */
package solredor.MobileVoip;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Contact query on the ContactsContract phone table, for API levels above 4.
 */
public class CManagedContactQueryNew extends CManagedContactQuery
{
    public CManagedContactQueryNew()
    {
    }

    @Override
    public Uri getUri()
    {
        return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    }

    @Override
    public String getName()
    {
        return ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    }

    @Override
    public String getNumber()
    {
        return ContactsContract.CommonDataKinds.Phone.NUMBER;
    }
}

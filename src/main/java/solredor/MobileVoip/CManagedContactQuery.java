/*
 * Gives one lazily created contact-query implementation, picked by API level, that supplies the
 * contacts URI and the name and number values. getInstance creates it on the first call and
 * returns the same object after that.
 */
package solredor.MobileVoip;

import android.net.Uri;
import android.os.Build;

/* Bridge to the contact query implementation that fits the running API level.
 * The implementation is loaded by class name.
 */
public abstract class CManagedContactQuery
{
    private static CManagedContactQuery cInstance = null;
    
    public static CManagedContactQuery getInstance()
    {
        if (cInstance == null)
        {
            String sClassName;
            
            // API level 4 or lower picks the old implementation; any higher level picks the new
            // one.
            if (Build.VERSION.SDK_INT <= 4)
                sClassName = "solredor.MobileVoip.CManagedContactQueryOld";
            else
                sClassName = "solredor.MobileVoip.CManagedContactQueryNew";
            
            try 
            {
                Class<? extends CManagedContactQuery> cClass = Class.forName(sClassName).asSubclass(CManagedContactQuery.class);

                cInstance  = cClass.newInstance();
            } 
            catch (Exception e) 
            {
                // Any lookup, cast or construction failure is rethrown as IllegalStateException;
                // cInstance stays null, so the next call tries again.
                throw new IllegalStateException(e);
            }
        }

        return cInstance;
    }

    public abstract Uri getUri();
    
    public abstract String getName();
    
    public abstract String getNumber();
}

/*
 * Contract for registering a receiver callback for one intent action.
 */
package solredor.MobileVoip;

public interface BroadcastSubscription
{
    public void Add(String sActionIntent, MobileApplicationBroadcastReceiver.IntentReceiver ir);
}

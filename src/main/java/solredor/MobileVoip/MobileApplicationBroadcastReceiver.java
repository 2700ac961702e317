/*
 * Lets an activity map broadcast action names to handlers and serve them all with one Android
 * BroadcastReceiver. Handlers are first collected through Add or AddIntentReceiver, and
 * RegisterReceivers then registers the shared receiver once per action. Each delivered intent is
 * looked up by its action and passed to the matching handler.
 */
package solredor.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Iterator;

public class MobileApplicationBroadcastReceiver implements BroadcastSubscription {
	protected interface IntentReceiver {
		public abstract void receive(Intent intent);
	}
	
	
    Context mContext;

    private HashMap<String, IntentReceiver> mIntentReceivers = new HashMap<String, IntentReceiver>();

    /**
     * One receiver instance serves every action; exceptions thrown by handlers are caught and
     * traced so they do not escape onReceive.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			Debug.Trace(this, "onReceive - context=%s, intent=%s", context, intent);
			try {
		         onIntentReceived(intent);
            } catch (Throwable t) {
    			Debug.Trace(this, "onReceive - Exception caught: %s", t.toString());
            }
        }
    };

    public MobileApplicationBroadcastReceiver(Context context) {
        mContext = context;
    }

    public void AddIntentReceiver(String sActionName, IntentReceiver intentReceiver) {
    	// A repeated action name replaces the earlier handler. An action added after
    	// RegisterReceivers is not delivered until the next registration.
    	mIntentReceivers.put(sActionName, intentReceiver);
    }

    public void RemoveIntentReceiver(String sActionName) {
    	mIntentReceivers.remove(sActionName);
    }

    public void RegisterReceivers() {
    	Iterator<String> it = mIntentReceivers.keySet().iterator();
    	while (it.hasNext()) {
    		String action = it.next();
    		Debug.Trace(this, "registerReceivers - register for '%s'", action);
        	IntentFilter intentFilter = new IntentFilter(action);
        	// Registers the same receiver once per action, each time with its own filter.
        	mContext.registerReceiver(mReceiver, intentFilter);
	    }
    }

    public void UnregisterReceivers() {
    	Debug.Trace(this, "unregisterReceivers");

    	// One unregisterReceiver call removes every registration of mReceiver; the call is skipped
    	// when the map is empty.
    	if (mIntentReceivers.size() > 0)
	        mContext.unregisterReceiver(mReceiver);
    }

    private void onIntentReceived(Intent intent) {
    	// Actions with no handler, for example one removed after registration, are only traced.
    	IntentReceiver intentReceiver = mIntentReceivers.get(intent.getAction());
    	if (intentReceiver != null)
    		intentReceiver.receive(intent);
    	else {
    		Debug.Trace(this, "onIntentReceived - No receiver found for intent=%s", intent);
    	}
    }
	@Override
	public void Add(String sAction, IntentReceiver intentReceiver) {
		mIntentReceivers.put(sAction, intentReceiver);
	}
}

package solredor.MobileVoip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Entry point: starts the tab activity in a new task. It finishes on its second resume or when the
 * VCCB state becomes Stopping or Stopped.
 */
public class EntryActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// We register the VCCButtonState receiver so that in case the VCCButtonControl becomes stopping or stopped while we are running, ...
		// we know that there are no services running so we finish.
		IntentFilter intentFilter = new IntentFilter( "solredor.MobileVoip.Value.VCCB_STATE" );
		// Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
		this.registerReceiver(mReceiver, intentFilter);

		Intent intent1 = new Intent( this, MobileApplication.mAppTabActivityClass );
		intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The first resume follows onCreate. Any later one, after the tab activity was shown,
		// finishes this activity.
		mResumed++;
		if(mResumed > 1)
		{
			Debug.Trace(this, "onResume - FINISH after mResumed > 1");
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mResumed = 0;

		unregisterReceiver(mReceiver);
	}

    BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if( intent != null ) {
                if( intent.getAction() != null ) {
                    if( intent.getAction().contentEquals("solredor.MobileVoip.Value.VCCB_STATE")) {
                        // We were called because the VCCButtonState changed ...
                        VCCBControl.EVCCBState c = VCCBControl.EVCCBState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_STATE", -1));

                        if( c == VCCBControl.EVCCBState.Stopping ||
                            c == VCCBControl.EVCCBState.Stopped )  {

                            // ... check if we got into the state Stopping or Stopped and if so, then terminate
                            Debug.Trace(this, "onReceive - FINISH after VCCBState became stopping or idle");
                            finish();
                        }
                    }
                }
            }
        }
    };

	private int mResumed = 0;

}

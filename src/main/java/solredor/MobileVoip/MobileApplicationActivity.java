/*
 * Abstract base for the app's activities. It routes broadcasts through a
 * MobileApplicationBroadcastReceiver and makes sure the application is started when the activity
 * becomes visible. Between onStop and onStart it keeps its visible state in the application's tab
 * control, keyed by the concrete activity class. Subclasses choose their own broadcasts and supply
 * the state save and restore.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class MobileApplicationActivity extends Activity {
	/**
	 * Created with the activity as its Context, so the registrations belong to this activity.
	 */
	protected MobileApplicationBroadcastReceiver mBroadcastReceiver = new MobileApplicationBroadcastReceiver(this);

	protected MobileApplication getApp() {
		MobileApplication mobApp = (MobileApplication)getApplication();
		return mobApp;
	}
	
	/**
	 * Start returns false without doing anything when the application is already running, so
	 * calling this on every onStart repeats no start-up work.
	 */
	protected MobileApplication getRunningApp() {
		MobileApplication mobApp = getApp();
		mobApp.Start();
		return mobApp;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Debug.Trace(this, "onCreated - savedInstanceState=%s", savedInstanceState);
		super.onCreate(savedInstanceState);
		
		// Subclass receivers are added first; the VCCB_STATE entry below replaces any subclass
		// entry for the same action, because actions are map keys.
		onSetupReceivers(mBroadcastReceiver);
		
		mBroadcastReceiver.Add("solredor.MobileVoip.Value.VCCB_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// A missing extra yields -1 for parse.
				VCCBControl.EVCCBState eVCCBState = VCCBControl.EVCCBState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_STATE", -1));
				// Every activity built on this class closes itself once the VCCB core reports
				// Stopping or Stopped.
				if (eVCCBState == VCCBControl.EVCCBState.Stopping || eVCCBState == VCCBControl.EVCCBState.Stopped) {
					Debug.Trace(this, "onReceive - FINISH after VCCBState became stopping or stopped");
					finish();
				}
			}});
	}
	@Override
	protected void onStart() {
		Debug.Trace(this, "onStart");
		super.onStart();
		mBroadcastReceiver.RegisterReceivers();
		// getRunningApp starts the application if needed; a bundle exists only if onStop saved one
		// and onDestroy has not cleared it.
		Bundle bundle = getRunningApp().mTabControl.GetBundle(this.getClass());
		if (bundle != null) {
			restoreVisibleState(bundle);
		}
	}
	@Override
	protected void onRestart() {
		Debug.Trace(this, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Debug.Trace(this, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Debug.Trace(this, "onPause");
		super.onPause();
	}
	@Override
	protected void onStop() {
		Debug.Trace(this, "onStop");
		super.onStop();
		
		// Receivers are registered in onStart and removed here, so broadcasts reach the activity
		// only while it is started.
		mBroadcastReceiver.UnregisterReceivers();
		
		Bundle bundle = new Bundle();
		saveVisibleState(bundle);
		// Uses getApp rather than getRunningApp, so stopping an activity never starts the
		// application.
		getApp().mTabControl.SaveBundle(this.getClass(), bundle);
	}
	@Override
	protected void onDestroy() {
		Debug.Trace(this, "onDestroy");
		super.onDestroy();
		
		getApp().mTabControl.ClearBundle(this.getClass());
	}
	protected abstract void onSetupReceivers(BroadcastSubscription broadcastReceiver);
	protected abstract void saveVisibleState(Bundle bundle);
	protected abstract void restoreVisibleState(Bundle bundle);
}

/*
 * Hosts five tabs (History, Contacts, Call, Settings, My info), each backed by its own activity,
 * and exposes itself through a static instance so other code can switch tabs or enable and disable
 * them. onCreate publishes the instance and starts the call-log resolver, and onDestroy stops the
 * resolver. onResume starts the CKernel service each time the activity regains focus, and the exit
 * menu item stops it. setActiveTab and SetEnabledTab post their work to a Handler created with the
 * activity, so callers on any thread change the tab views on the thread that built the activity.
 * The enabled flags and the current tab survive recreation through the saved-instance Bundle.
 */
package solredor.MobileVoip;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

public class MobileVoip extends TabActivity {

	/**
	 * Returns the MobileVoip whose onCreate ran most recently, or null if none has run yet;
	 * nothing in this class resets the field to null.
	 */
	public static MobileVoip getInstance() {
		return m_cInstance;
	}

	private static MobileVoip m_cInstance = null;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The tab activities and views save their state first; the int "currentTab" below then
		// replaces the base class's tag of the same name.
		super.onSaveInstanceState(savedInstanceState);
		// Only tabs 0 to 3 are saved, so the fifth tab ("My info", index 4) comes back in its
		// default state. These keys must match the ones read in onRestoreInstanceState.
		savedInstanceState.putBoolean("tabEnabled0", getTabHost().getTabWidget().getChildTabViewAt(0).isEnabled());
		savedInstanceState.putBoolean("tabEnabled1", getTabHost().getTabWidget().getChildTabViewAt(1).isEnabled());
		savedInstanceState.putBoolean("tabEnabled2", getTabHost().getTabWidget().getChildTabViewAt(2).isEnabled());
		savedInstanceState.putBoolean("tabEnabled3", getTabHost().getTabWidget().getChildTabViewAt(3).isEnabled());
		savedInstanceState.putInt("currentTab",getTabHost().getCurrentTab());
		
	}
	 
	
	@Override 
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Android calls this after onCreate has rebuilt all five tabs, so child tab views 0 to 3
		// exist and can take the saved flags.
		getTabHost().getTabWidget().getChildTabViewAt(0).setEnabled(savedInstanceState.getBoolean("tabEnabled0"));
		getTabHost().getTabWidget().getChildTabViewAt(1).setEnabled(savedInstanceState.getBoolean("tabEnabled1"));
		getTabHost().getTabWidget().getChildTabViewAt(2).setEnabled(savedInstanceState.getBoolean("tabEnabled2"));
		getTabHost().getTabWidget().getChildTabViewAt(3).setEnabled(savedInstanceState.getBoolean("tabEnabled3"));
		getTabHost().setCurrentTab(savedInstanceState.getInt("currentTab"));
	} 	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Debug.Trace(this, "onCreate - START");

		m_cInstance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Resources res = getResources(); // Resource object to get Drawables
		// Started here and stopped in onDestroy, which ties the resolver's lifetime to this
		// activity.
		CallLogResolver.instance.Start(getApplicationContext());

		
		
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab
		
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, HistoryActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost
				.newTabSpec("History")
				.setIndicator("History", res.getDrawable(R.drawable.clock))
				.setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, ContactsActivity.class);
		spec = tabHost
				.newTabSpec("Contacts")
				.setIndicator("Contacts", res.getDrawable(R.drawable.usericon))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, NumpadActivity.class);
		// Only the Call tab's intent carries FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		spec = tabHost
				.newTabSpec("Call")
				.setIndicator("Call", res.getDrawable(R.drawable.phone))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, SettingsActivity.class);
		spec = tabHost
				.newTabSpec("Settings")
				.setIndicator("Settings", res.getDrawable(R.drawable.gear))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, WebActivity.class);
		spec = tabHost
				.newTabSpec("My info")
				.setIndicator("My info", res.getDrawable(R.drawable.compass))
				.setContent(intent);
		// The order of addTab sets the indices used elsewhere: History 0, Contacts 1, Call 2,
		// Settings 3, My info 4. setActiveTab sends Favorites to index 0, the History tab, and no
		// case reaches index 4.
		tabHost.addTab(spec);

		Debug.Trace(this, "onCreate - EINDE");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CallLogResolver.instance.Stop();
	}

	/**
	 * Called when activity is back in the focus.
	 * */
	@Override
	protected void onResume() {
		super.onResume();

		Intent cKernelIntent = new Intent(Intent.ACTION_MAIN);
		cKernelIntent.setClass(this, CKernel.class);
		// Runs on every resume. Android keeps a single running instance of a started service, so
		// repeat calls only deliver another start request to it.
		startService(cKernelIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_web_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean bResult = false;

		switch (item.getItemId()) {
		// Exit finishes this activity and then stops the CKernel service that onResume started.
		case R.id.menu_exit:
			finish();
			Intent cKernelIntent = new Intent(Intent.ACTION_MAIN);
			cKernelIntent.setClass(this, CKernel.class);
			stopService(cKernelIntent);
			break;

		case R.id.menu_settings:
			// The settings item does not switch tabs itself; it hands the request to CKernel.
			CKernel.getInstance().ActivateSettingTab();
			bResult = true;
			break;
		}

		return bResult;
	}

	public void setActiveTab(final CKernel.EActiveTab eTab) {

		// The switch happens when the handler runs the posted task, not before setActiveTab
		// returns.
		handler.post(new Runnable() {

			public void run() {

				Debug.Trace(this, "setActiveTab - eTab=%s", eTab.toString());

				// For example, Contacts selects index 1, the second tab. An enum value with no
				// case leaves the current tab as it is.
				switch (eTab) {
				case Favorites:
					getTabHost().setCurrentTab(0);
					break;

				case Contacts:
					getTabHost().setCurrentTab(1);
					break;

				case Numpad:
					getTabHost().setCurrentTab(2);
					break;

				case Settings:
					getTabHost().setCurrentTab(3);
					break;

				default:
					// DO NOTHING!!!
					break;
				}
			}
		});
	}

	public void SetEnabledTab(final CKernel.EActiveTab eTab, final boolean Enable) {

		handler.post(new Runnable() {

			public void run() {

				Debug.Trace(this, "SetEnabledTab - eTab=%s, Enable=%s",
						eTab.toString(), Boolean.toString(Enable));

				// A disabled tab view takes no clicks, so the user cannot select that tab by
				// tapping it. The same index mapping as setActiveTab applies.
				switch (eTab) {
				case Favorites:
					getTabHost().getTabWidget().getChildTabViewAt(0)
							.setEnabled(Enable);
					break;

				case Contacts:
					getTabHost().getTabWidget().getChildTabViewAt(1)
							.setEnabled(Enable);
					break;

				case Numpad:
					getTabHost().getTabWidget().getChildTabViewAt(2)
							.setEnabled(Enable);
					break;

				case Settings:
					getTabHost().getTabWidget().getChildTabViewAt(3)
							.setEnabled(Enable);
					break;

				default:
					break;
				}
			}
		});
	}

	/**
	 * Created during construction, so the Handler is bound to the Looper of the thread that
	 * constructs the activity; for activities Android creates, that is the main thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onPause() {
		super.onPause();
	}
}

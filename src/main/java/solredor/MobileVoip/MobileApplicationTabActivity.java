package solredor.MobileVoip;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/*
 * This class manages everything that has to do with the tabs
 */
public class MobileApplicationTabActivity extends TabActivity {
	
	/**
	 * Set from getApplication() in onCreate. Every later lifecycle method and receiver uses it
	 * without a null check.
	 */
	protected MobileApplication mApplication;
	protected MobileApplicationBroadcastReceiver mBroadcastReceiver = new MobileApplicationBroadcastReceiver(this);
	/**
	 * Guards both unregister paths (onDestroy and the exit menu item), so receivers are
	 * unregistered at most once. It also lets onResume register them again if they were
	 * unregistered.
	 */
	private boolean mReceiversRegistered = false;
	/**
	 * Number waiting for the user to be logged on; null means no call is waiting. A second
	 * postponed call replaces the first.
	 */
	private String mPostponedCall = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Debug.Trace(this, "onCreated - savedInstanceState=%s", savedInstanceState);
		super.onCreate(savedInstanceState);
		// Initially start controllers
		mApplication = (MobileApplication)getApplication();
		// Start runs again in onStart and onResume, so repeated calls must be harmless.
		mApplication.Start();
		//
		onSetupReceivers(mBroadcastReceiver); 		// Setup broadcast receivers
		mBroadcastReceiver.RegisterReceivers();		// and register them
		mReceiversRegistered = true;		
	}
	
	@Override
	protected void onStart() {
		Debug.Trace(this, "onStart");
		super.onStart();
		mApplication.Start();		
		// Restore state
		Bundle b = mApplication.mTabControl.GetBundle(getClass());
		if (b != null) restoreVisibleState(b);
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
		// Make sure the receivers are registered
		if (!mReceiversRegistered) {
			mBroadcastReceiver.RegisterReceivers();		// and register them
			mReceiversRegistered = true;		
		}
		// Restart application controllers
		mApplication.Start();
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
		// Save state
		Bundle b = new Bundle();
		saveVisibleState(b);
		mApplication.mTabControl.SaveBundle(getClass(), b);
	}

	@Override
	protected void onDestroy() {
		Debug.Trace(this, "onDestroy");
		super.onDestroy();
		// Unregister receivers 		
		if (mReceiversRegistered) {
			mBroadcastReceiver.UnregisterReceivers();
			mReceiversRegistered = false;
		}		
	}

	protected void saveVisibleState(Bundle b) {
		b.putInt("currentTab", getTabHost().getCurrentTab());
	}
	
	protected void restoreVisibleState(Bundle b) {
		// Falls back to tab 2 (Call) when no tab was saved.
		int currentTab = b.getInt("currentTab", 2);
		restoreTabState(currentTab); 
	}

	protected void restoreTabState(int selectTabIfNotAllTransportEnabled)
	{
		TabControl.TabState lTabState = mApplication.mTabControl.GetTabState();
		restoreTabState(selectTabIfNotAllTransportEnabled, lTabState);
	}
	
	/**
	 * The tab state, when present, decides which tabs are enabled and can override the requested
	 * tab.
	 */
	protected void restoreTabState(int selectTabIfNotAllTransportEnabled, TabControl.TabState tabState)
	{
		// With a null tab state, only the requested tab is selected and the enabled flags are left
		// untouched.
		if (tabState != null)
		{
			Debug.Trace(this, "tabState=%s", tabState.toString());
			
			// Child indexes follow the addTab order in buildTabs: 0 History, 1 Contacts, 2 Call, 3
			// Settings, 4 My info.
			getTabHost().getTabWidget().getChildTabViewAt(0).setEnabled(tabState.FavoritesEnabled);
			getTabHost().getTabWidget().getChildTabViewAt(1).setEnabled(tabState.ContactsEnabled);
			getTabHost().getTabWidget().getChildTabViewAt(2).setEnabled(tabState.NumpadEnabled);
			getTabHost().getTabWidget().getChildTabViewAt(3).setEnabled(tabState.SettingsEnabled);
			getTabHost().getTabWidget().getChildTabViewAt(4).setEnabled(tabState.WebEnabled);
			
			// If any of the first three tabs is disabled, the tab state's currentTab id is used as
			// the index instead. For example, restoring tab 1 while Contacts is disabled selects
			// tabState.currentTab.
			if (!(tabState.FavoritesEnabled && tabState.ContactsEnabled && tabState.NumpadEnabled))
				selectTabIfNotAllTransportEnabled = tabState.currentTab.getId();
		}

		getTabHost().setCurrentTab(selectTabIfNotAllTransportEnabled);
	}
	
	/**
	 * The addTab order fixes the indexes used by restoreTabState, setCurrentTab and enableTabs.
	 * Reordering the tabs here means updating all three.
	 */
	protected void buildTabs() {
		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, HistoryActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost
				.newTabSpec("History")
				.setIndicator("History", res.getDrawable(R.drawable.clock))
				.setContent(intent);
		tabHost.addTab(spec);

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, ContactsActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost
				.newTabSpec("Contacts")
				.setIndicator("Contacts", res.getDrawable(R.drawable.usericon))
				.setContent(intent);
		tabHost.addTab(spec);

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, NumpadActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost
				.newTabSpec("Call")
				.setIndicator("Call", res.getDrawable(R.drawable.phone))
				.setContent(intent);
		tabHost.addTab(spec);

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, SettingsActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost
				.newTabSpec("Settings")
				.setIndicator("Settings", res.getDrawable(R.drawable.gear))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, WebActivity.class);
		
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost
				.newTabSpec("My info")
				.setIndicator("My info", res.getDrawable(R.drawable.compass))
				.setContent(intent);
		tabHost.addTab(spec);

		// Call tab, unless the tab state overrides it in restoreTabState.
		int num_tab = 2; /*dialer*/ 
		restoreTabState(num_tab);
	
	}

	protected void setCurrentTab(TabControl.ETab currentTab) {
		// Enum-to-index mapping must match the addTab order in buildTabs. Any value not listed
		// leaves the current tab unchanged.
		switch (currentTab)
		{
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
    		case Web:
    			getTabHost().setCurrentTab(4);
    			break;
		}
	}
	
	protected void enableTabs(boolean[] tab_enableds) {
		// A null array, or one not of length 5, is ignored as a whole; there is never a partial
		// update.
		if (tab_enableds != null && tab_enableds.length == 5) {
			getTabHost().getTabWidget().getChildTabViewAt(0).setEnabled(tab_enableds[0]);
			getTabHost().getTabWidget().getChildTabViewAt(1).setEnabled(tab_enableds[1]);
			getTabHost().getTabWidget().getChildTabViewAt(2).setEnabled(tab_enableds[2]);
			getTabHost().getTabWidget().getChildTabViewAt(3).setEnabled(tab_enableds[3]);
			getTabHost().getTabWidget().getChildTabViewAt(4).setEnabled(tab_enableds[4]);
		}
	}
	protected void onSetupReceivers(BroadcastSubscription r) {
		r.Add("finarae.MobileVoip.Value.TABS_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// -1 when the extra is missing. Then no tab is selected and only the enabled flags
				// below apply.
				int iCurrent = intent.getIntExtra("finarae.MobileVoip.Value.CURRENT_TAB", -1);
				Debug.Trace(this, "VALUE_CURRENT_TAB=%d", iCurrent);
				if (iCurrent > -1)
				{
					TabControl.ETab currentTab = TabControl.ETab.parse(iCurrent);
					setCurrentTab(currentTab);
				}
				
				// May be null when the extra is missing; enableTabs then does nothing.
				boolean[] tab_enableds = intent.getBooleanArrayExtra("finarae.MobileVoip.Value.TABS_STATE");
				Debug.Trace(this, "BROADCASTID_TABS_STATE=%s", tab_enableds);
				enableTabs(tab_enableds);
			}
		});
		
		r.Add("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// A missing extra is parsed as state 0.
				IUserAccount.UserState iUserState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", 0));
				// Only the LoggedOn state releases a waiting call; any other state leaves it
				// waiting.
				if (iUserState == IUserAccount.UserState.LoggedOn && isPostponendCallWaiting())
				{
					// Start postponed call
					Debug.Trace(this, "receive - Starting postponed call after user logged on");
					continuePostponedAnyTypeCall();
				}
			}
		});  		
		r.Add("solredor.MobileApplication.Value.POPUP_TOAST", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				String sText = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT");
				// Passed unchanged as the Toast duration; 0 when the extra is missing.
				int iDuration = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", 0);
				Debug.Trace(this, "RECEIVING BROADCASTID_POPUP_TOAST sText{%s} iDuration{%d}", sText, iDuration);
				
				Toast t = android.widget.Toast.makeText(MobileApplicationTabActivity.this, sText, iDuration);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();				
			} 
		});   		
	}
	
    @Override
	protected void onNewIntent(Intent intent)
    {
    	Debug.Trace(this, "onNewIntent - intent=%s", intent);
		super.onNewIntent(intent);
		checkStartCallIntent(intent); // check for a CALL_PRIVILEGED or CALL_BUTTON intent
    } 
    
    /*
     * A CALL_PRIVILEGED intent with a "tel:" number starts a call, or postpones it until the user is logged on.
     * A CALL_BUTTON intent switches to the dialer tab.
     */
    private void checkStartCallIntent(Intent intent)
    {
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.contentEquals("android.intent.action.CALL_PRIVILEGED"))
			{
				String sData = null;
				try
				{
					// Decoding happens before the prefix check, so "tel:%2B123" becomes
					// "tel:+123".
					sData = URLDecoder.decode(intent.getData().toString(), "UTF-8");
				} catch (UnsupportedEncodingException e)
				{
					Debug.Trace(this, "checkStartCallIntent - Caught: %s", e);
					// The call request is dropped; nothing is started or postponed.
					return;
				}
				
				Debug.Trace(this, "sData=%s", sData);
				if (sData != null && sData.startsWith("tel:"))
		        {
					// Drops the 4-character "tel:" prefix: "tel:+123" gives "+123".
					String phoneNumber = sData.substring(4);
					if (mApplication.mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn)
						startAnyTypeCall(phoneNumber); // just start the call
					else startPostponedAnyTypeCall(phoneNumber); // start the call when user logged on
		        }				
			} else if (action != null && action.contentEquals(Intent.ACTION_CALL_BUTTON))
			{
				mApplication.mTabControl.TryToSwitchToDailer();
			}
		}  	
    }
    
	private boolean isPostponendCallWaiting()
	{
		return mPostponedCall != null;
	} 	
	
	private void startPostponedAnyTypeCall(String phoneNumber)
	{
		Debug.Trace(this, "startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber);
		mPostponedCall = phoneNumber;
	}	
	
	private void continuePostponedAnyTypeCall()
	{
		// Cleared after starting, so one log-on starts the waiting call only once.
		startAnyTypeCall(mPostponedCall);
		mPostponedCall = null;
	} 
    
	private void startAnyTypeCall(String phoneNumber)
	{
		mApplication.mCallControl.StartAnyTypeCall(phoneNumber);
	}   
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_web_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean lItemHandled = false;
		
		switch (item.getItemId())
		{
			case R.id.menu_settings: 
				{
					mApplication.mTabControl.TryToSwitchToTab(TabControl.ETab.Settings);
					lItemHandled = true;
					break;
				}
			case R.id.menu_exit:
				{
					// Exit is refused while a call is in progress; the menu item still counts as
					// handled.
					if (!mApplication.mCallControl.IsACallInProgress()) 
					{
						// Unregister receivers 		
						if (mReceiversRegistered) {
							mBroadcastReceiver.UnregisterReceivers();
							mReceiversRegistered = false;
						}
						// Stop application
						mApplication.Stop();
						// Finish current activity
						finish();
					}
					else
					{
						mApplication.mUserControl.PopupToast("You can not exit the application when there is a call in progress.", 5000);
					}
					lItemHandled = true;
			        break;
				}
		}

        // false for any other item, so other menu handling can still take it.
        return lItemHandled;
	}	
	
}

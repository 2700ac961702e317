/*
 * Runs the sign-in screen, which hands a typed username and password to the running app's user
 * control and reports the outcome. A sign-in click goes through checkUserAccountChanged, which
 * submits the account and calls logonStarted to show a progress dialog. Results arrive as user
 * states, either from the CURRENT_USER_STATE broadcast or replayed in onResume, and pass through
 * UserStateChanged into ReportUserAccountCorrect. That method calls logonEnded, shows a toast or
 * an alert, and the screen finishes on LoggedOn. Account broadcasts refill the fields through
 * updateUserAccount, and saveVisibleState and restoreVisibleState carry the progress dialog across
 * recreation.
 */
package solredor.MobileVoip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

public class LogonActivity extends MobileApplicationActivity {

	public static SettingsActivity instance;
	
	private Button buttonSignIn;
	private Button buttonForgotPassword;
	private Button buttonCreateUser;
	private EditText textViewUserName;
	private EditText textViewPassword;
	private View.OnFocusChangeListener onFocusChangeListener;
	private View.OnKeyListener onSoftKeyboardDonePress;
	/**
	 * Set true once a correct account is reported, and saved and restored with the visible state.
	 */
	private boolean wasLoggedOn = false;
	private ProgressDialog progressBarLogOn;
	/**
	 * Set by logonStarted and cleared by ReportUserAccountCorrect; a result produces a toast or
	 * alert only while it is set, so states this screen did not ask for are reported silently.
	 */
	private boolean userAccountChanged = false;
	
	/**
	 * The values last shown or submitted; checkUserAccountChanged compares the fields against
	 * these so that an unchanged account is refused.
	 */
	private String sLastUsername = "";
	private String sLastPassword = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Debug.Trace(this,"onCreate - Start");

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_logon);

		buttonSignIn = (Button) findViewById(R.id.LogonButtonSignin);
		buttonSignIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				if (!checkUserAccountChanged()) {
				}
			}
		});
		
		buttonForgotPassword = (Button) findViewById(R.id.LogonButtonForgotPassword);
		buttonForgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// Opens the page in whatever app handles ACTION_VIEW for the URI, normally a
				// browser.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dialer-service.example/mobile/forgotpassword/index.php"));
				startActivity(myIntent);
			}  
		});
		
		buttonCreateUser = (Button) findViewById(R.id.LogonButtonNewUser);
		buttonCreateUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				String url = "https://www.dialer-service.example/mobile/signup";
					// If the sitename resource lookup throws, the plain signup URL without the
					// site parameter is kept.
					try
					{
						url = String.format("https://www.dialer-service.example/mobile/signup/?site=%s", getString(R.string.sitename));
					}
					catch (Throwable t)
					{
					}

				Log.i("newuser", String.format("url=%s", url));
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(myIntent);
			}  
		});
		
		textViewUserName = (EditText) findViewById(R.id.EditTextSettingsName);
		// Clears the password field when it gains focus
		onFocusChangeListener = new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (v instanceof EditText)
				{
					// The listener is attached to both fields, but only the password field reacts.
					if (hasFocus && v == textViewPassword)
						((EditText)v).setText("");
				}	
			};
		};
			
		textViewUserName = (EditText) findViewById(R.id.LogonEditTextUsername);
		textViewPassword = (EditText) findViewById(R.id.LogonEditTextPassword);
		textViewUserName.setOnKeyListener(onSoftKeyboardDonePress);
		textViewPassword.setOnKeyListener(onSoftKeyboardDonePress);
		textViewUserName.setOnFocusChangeListener(onFocusChangeListener);
		textViewPassword.setOnFocusChangeListener(onFocusChangeListener);
		
		// Prefills the fields with the stored account; a non-empty username puts the placeholder
		// into the password field.
		IUserAccount.UserAccountInfo uai = getRunningApp().mUserControl.GetCurrentAccountInfo();
		updateUserAccount(uai.sUserName, uai.sPassword);
		
		Debug.Trace(this,"onCreate - Einde");
	 
	} // end of onCreate.
	
	/**
	 * LoggedOn also closes the screen; states other than the three listed fall through and change
	 * nothing.
	 */
	public void UserStateChanged(IUserAccount.UserState eUserState)
	{
		switch (eUserState) {
		case LoggedOn:
			ReportUserAccountCorrect(true, "");
			this.finish();
			break;	
		case LoggedOnFailed:
			ReportUserAccountCorrect(false, "The given username or password was incorrect.");
			break;	
		case NoInternet:
			ReportUserAccountCorrect(false, "No internet connection.");
			break;	
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// With a true ChangeUser extra the current state is not replayed, so an account that is
		// already logged on does not immediately finish the screen.
		if( ! getIntent().getBooleanExtra("ChangeUser", false) )
			UserStateChanged( getRunningApp().mUserControl.GetCurrentUserState());
		IUserAccount.UserAccountInfo cUserAccountInfo = getRunningApp().mUserControl.GetCurrentAccountInfo();
		// Runs on every resume, so text typed before a pause is replaced by the stored account.
		updateUserAccount(cUserAccountInfo.sUserName, cUserAccountInfo.sPassword);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog goes with the screen; restoreVisibleState shows it again on a new one
		if (progressBarLogOn != null)
			progressBarLogOn.dismiss();
	}

	private void logonStarted(){
		userAccountChanged = true;
		buttonSignIn.setEnabled(false);
		// Reuses a dialog created earlier, for example by restoreVisibleState, instead of stacking
		// a second one.
		if (progressBarLogOn == null )
			progressBarLogOn = ProgressDialog.show(this, "Dialer", "Logging on...");
		if( !progressBarLogOn.isShowing())
			progressBarLogOn.show();
	}
	
	private void logonEnded(){
		buttonSignIn.setEnabled(true);
		if( progressBarLogOn != null && progressBarLogOn.isShowing() )
			progressBarLogOn.dismiss();
	}
	
	/**
	 * Returns true only when the account differs from the last values, both fields are non-empty
	 * after cleaning, and the user control accepts the account; every other path shows the same
	 * toast and returns false.
	 */
	private Boolean checkUserAccountChanged()
	{
		String sCurrentUsername = textViewUserName.getText().toString();
		String sCurrentPassword = textViewPassword.getText().toString();
		
		// Tabs and newlines are removed anywhere and the ends are trimmed, so " al\tice\n" becomes
		// "alice".
		sCurrentUsername = sCurrentUsername.replaceAll("\n", "").replaceAll("\t", "").trim();
		sCurrentPassword = sCurrentPassword.replaceAll("\n", "").replaceAll("\t", "").trim();
		
		// The username is compared case-insensitively and the password exactly, so "Bob" followed
		// by "bob" with the same password counts as unchanged; the last else belongs to this outer
		// test.
		if ((sLastUsername != null && !sLastUsername.equalsIgnoreCase(sCurrentUsername))
				|| sLastPassword != null && sLastPassword.compareTo(sCurrentPassword) != 0) 
			if (sCurrentUsername == null || sCurrentUsername.equalsIgnoreCase("")) 
				Toast.makeText(this, "Please enter a different account", 4000).show();
			else if (sCurrentPassword == null || sCurrentPassword.equalsIgnoreCase("")) 
				Toast.makeText(this, "Please enter a different account", 4000).show();
			else 
			{
				// Stored before the submit, so if SetChangedUserAccount rejects these values,
				// clicking again without editing is refused as unchanged.
				sLastUsername = sCurrentUsername;
				sLastPassword = sCurrentPassword;
				if (getRunningApp().mUserControl.SetChangedUserAccount(sCurrentUsername, sCurrentPassword))
				{
					logonStarted();
					return true;
				}
				else
					Toast.makeText(this, "Please enter a different account", 4000).show();
			}
		else
			Toast.makeText(this, "Please enter a different account", 4000).show();
		
		return false;
	}

	/**
	 * Called from onCreate, onResume and the account broadcast.
	 */
	public void updateUserAccount(String sUsername, String sPassword)
	{
		sLastUsername = sUsername;
		// A dummy value is shown in place of the stored password
		if( sUsername != null && sUsername.compareTo("") != 0)
			sLastPassword = "1234";
		else
			sLastPassword = "";
		textViewUserName.setText(sUsername);	   		
		textViewPassword.setText(sLastPassword);
	}
	
	/**
	 * Always ends the progress first; returns true only when the result answers a logon started
	 * from this screen.
	 */
	public boolean ReportUserAccountCorrect(boolean bUserAccountWasCorrect, String sReason)
	{
		boolean bVoiceMailEnabled = false;
		logonEnded();
		if (userAccountChanged) {
			userAccountChanged = false;
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			if (bUserAccountWasCorrect) {
				wasLoggedOn = true;
				Toast.makeText(this, "Log on success", 4000).show();
			} else {
				adb.setTitle("Log on failure");
				adb.setMessage(sReason);
				adb.setPositiveButton("Ok", null);
				adb.show();
			}
			bVoiceMailEnabled = true;
		} else {
			// A success this screen did not start only records wasLoggedOn, with no message.
			if (bUserAccountWasCorrect) 
				if (wasLoggedOn == false) {
					wasLoggedOn = true;
				}
		}
		return bVoiceMailEnabled;
	}
	
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
		broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_ACCOUNT_INFO", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			public void receive(Intent intent) {
				updateUserAccount(intent.getStringExtra("solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_USERNAME"), intent.getStringExtra("solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_PASSWORD"));
			}
		});
		
		broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			public void receive(Intent intent) {
				// -1 marks a missing extra, and such intents are ignored.
				int iCurrentUserState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
				if( iCurrentUserState != -1 )
					UserStateChanged(IUserAccount.UserState.parse(iCurrentUserState));
			}
		});
	}
	
	protected void saveVisibleState(Bundle bundle)
	{
		bundle.putBoolean("wasLoggedOn", wasLoggedOn);
		// Records whether the dialog was visible so that restoreVisibleState can show it again.
		bundle.putBoolean("logonprogress", progressBarLogOn != null && progressBarLogOn.isShowing());
		bundle.putString("usr", textViewUserName.getText().toString());
		bundle.putString("pwd", textViewPassword.getText().toString());
	}

	protected void restoreVisibleState(Bundle bundle)
	{
		wasLoggedOn = bundle.getBoolean("wasLoggedOn", false);
		
		textViewUserName.setText(bundle.getString("usr"));
		if( bundle.getBoolean("logonprogress"))
		{
			// A recreated activity starts with a null field, so a new dialog is created here.
			if( progressBarLogOn == null )
				progressBarLogOn = ProgressDialog.show(this, "Dialer", "Logging on...");
			progressBarLogOn.show();
		}
	}
	
}

/*
 * Shows the signed-in user's name, credit balance and app version, with three buttons: one opens
 * LogonActivity to switch user, one opens a signup page in the browser and one opens the account
 * page in the browser. Balance text and user-state codes arrive as broadcasts through the handlers
 * registered in onSetupReceivers, and onResume also reads them directly from mUserControl. Any
 * user state other than LoggedOn sends the user to LogonActivity, unless the VCCB control is
 * stopping or stopped or the activity is paused. onPause and onResume keep the paused flag for
 * that check.
 */
package solredor.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

public class SettingsActivity extends MobileApplicationActivity {
	private Button buttonChangeUser;
	private Button buttonCreateUser;
	private Button buttonBuyCredit;
  private EditText textViewUserName;
  private TextView textViewBalance;
  private TextView textViewVersion;
	public static SettingsActivity instance;
	/**
	 * True from onPause until the next onResume, so a user-state broadcast handled while another
	 * screen is in front does not start LogonActivity.
	 */
	private boolean mPauzed = false;

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.Trace(this, "onCreate - Start");
		super.onCreate(savedInstanceState);
   	// Must come before setContentView, because Android rejects window feature requests after
   	// content has been added.
   	this.requestWindowFeature(Window.FEATURE_NO_TITLE);              // remove the title bar
    this.setContentView(R.layout.layout_settings);   

    buttonChangeUser = (Button) findViewById(R.id.ButtonSettingsChangeUser);
    buttonChangeUser.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
      	Intent myIntent = new Intent(SettingsActivity.this, LogonActivity.class);
      	// Only this launch sets ChangeUser; the launch in UserStateChanged sends no extras.
      	myIntent.putExtra("ChangeUser", true);
      	SettingsActivity.this.startActivity(myIntent);
      }
    });
    
    buttonCreateUser = (Button) findViewById(R.id.ButtonSettingsCreateUser);
    buttonCreateUser.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
      	String url = "https://www.callservice.example/mobile/signup";
      	 
      	// If reading the sitename resource or formatting throws, the plain signup address set
      	// above is used instead of the one with the site query parameter.
      	try {
       		url = String.format("https://www.callservice.example/mobile/signup/?site=%s", SettingsActivity.this.getString(R.string.sitename));
      	}
      	catch (Throwable e) {
      		
      	}

      	Log.i( "newuser", String.format("url=%s", url  ) );
      	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      	SettingsActivity.this.startActivity(myIntent);
      }
    });
    
    buttonBuyCredit = (Button) findViewById(R.id.ButtonSettingsBuyCredit);
    buttonBuyCredit.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
      	IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
      	String sUrl;
      	// GetWxxProductNr fills wxxProduct and reports whether a product number was found; only
      	// then is it added as the product query parameter.
      	if (UserAccount.getInstance().GetWxxProductNr(wxxProduct)) {
      		sUrl = String.format("https://www.callservice.example/mobile/myaccount.php?product=%d", wxxProduct.wxxProductNr);
      	}
      	else {
      		sUrl = String.format("https://www.callservice.example/mobile/myaccount.php");
      	}
      	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
      	SettingsActivity.this.startActivity(myIntent);
      	
      }
    });

    
    textViewUserName = (EditText) findViewById(R.id.EditTextSettingsName);
    // The name is filled again in onResume; when there is no account info the field keeps its
    // layout text.
    IUserAccount.UserAccountInfo cUserAccountInfo = getRunningApp().mUserControl.GetCurrentAccountInfo();
		if (cUserAccountInfo != null) {
			textViewUserName.setText( cUserAccountInfo.sUserName );
		}

		textViewBalance = (TextView) findViewById(R.id.TextViewSettingsBalance);
    textViewVersion = (TextView) findViewById(R.id.TextViewSettingsVersion);
   
		Debug.Trace(this, "onCreate - Einde");
	}    
	
	public void UpdateBalanceInfo( String sBalanceInfo ) {
		Debug.Trace(this, "UpdateBalanceInfo - sBalanceInfo=%s",sBalanceInfo );
		textViewBalance.setText( sBalanceInfo );
	}
	
	/**
	 * For any state but LoggedOn, LogonActivity starts only if the VCCB control is neither Stopped
	 * nor Stopping and the activity is not paused; during Stopping, for example, nothing happens.
	 */
	public void UserStateChanged(IUserAccount.UserState eUserState) {
		switch (eUserState) {
		case LoggedOn:
			break;
		default:
			VCCBControl.EVCCBState state = getApp().mVCCBControl.GetVCCBState();
			if (state != VCCBControl.EVCCBState.Stopped && state != VCCBControl.EVCCBState.Stopping) {
				if( mPauzed == false ) {
					Debug.Trace(this, "EVCCBState=%s start LogonActivity", state);
					Intent myIntent = new Intent(this, LogonActivity.class);
					startActivity(myIntent);
				}
			}
			break;
		}
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action string picks the handler; a missing state extra yields the default -1,
			// which is ignored rather than parsed.
			if( intent.getAction().compareTo ( "solredor.MobileVoip.BroadCastId.USERBALANCE_INFORMATION" ) == 0 ) {
				UpdateBalanceInfo(intent.getStringExtra("solredor.MobileVoip.Value.USERBALANCE_INFORMATION"));
			}
			else if(intent.getAction().compareTo( "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE" ) == 0 ) {
				int iCurrentUserState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
				if (iCurrentUserState != -1) {
					UserStateChanged(IUserAccount.UserState.parse(iCurrentUserState));
				}
			}
		}

	}
  
  @Override
	protected void onResume() {
		super.onResume();
    mPauzed = false;

		// mPauzed is cleared first so that this check can start LogonActivity; state, balance and
		// name are read again to cover changes made while the screen was hidden.
		UserStateChanged(getRunningApp().mUserControl.GetCurrentUserState(  ));
		IUserAccount.UserAccountInfo cUserAccountInfo = getRunningApp().mUserControl.GetCurrentAccountInfo();
		UpdateBalanceInfo( getRunningApp().mUserControl.GetUserBalanceInformation(  ) );

		try {
      // Shows "v." plus versionName; if the package lookup fails, the text keeps its layout value.
      textViewVersion.setText("v." + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName); 
		} catch (PackageManager.NameNotFoundException e) {
			//nothing to do, version is not known
		}

		if (cUserAccountInfo != null) {
			textViewUserName.setText( cUserAccountInfo.sUserName );
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mPauzed = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void saveVisibleState(Bundle outState) {
		
	}

	@Override
	protected void restoreVisibleState(Bundle savedInstanceState) {
		
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
		// Each Add pairs an action string with a handler; the user-state handler applies the same
		// -1 rule as MyBroadcastReceiver.
		broadcastSubscription.Add(
				"solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						UpdateBalanceInfo( intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION"));
					}
				});

		broadcastSubscription.Add(
				"solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						int iCurrentUserState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
						if (iCurrentUserState != -1) {
							UserStateChanged(IUserAccount.UserState.parse(iCurrentUserState));
						}
					}
				});
	}

}

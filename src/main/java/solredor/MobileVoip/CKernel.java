/*
 * Android service that connects a shared VoIP core to the phone's platform services. onCreate runs
 * Init, which loads the persisted settings groups and hands this object to the core as its
 * configuration store, connection provider, media, alert, account and call-control callbacks. It
 * then reads the current network type and registers a receiver that tracks later connectivity
 * changes. The core asks for TCP, UDP or SSL sockets by integer reference, and
 * m_cConnectionTypeMap routes each later send, cancel and async result to the right transport and
 * back to the core. Call, user-state, account and balance changes are cached in fields and
 * broadcast as intents for the UI.
 */
package solredor.MobileVoip;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import solredor.Connections.CAsyncSsl;
import solredor.Connections.CAsyncTcp;
import solredor.Connections.CAsyncUdp;
import solredor.Connections.CDns;
import solredor.Connections.IAsyncSsl;
import solredor.Connections.IAsyncTcp;
import solredor.Connections.IAsyncUdp;
import solredor.Connections.IDns;
import solredor.JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.Connections.IConnections;
import solredor.JavaVoipCommonCodebaseItf.Media.IMedia;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAlert.IUserAlert;
import solredor.JavaVoipCommonCodebaseItf.WakeUp.IVCCBWakeUp;
import solredor.Media.CMicSpeaker;
import solredor.Media.PhoneSpecific;

import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

public class CKernel extends Service implements ICallControl, IConfigurationStorage, IConnections, IMedia, IAsyncTcp, IAsyncUdp, IAsyncSsl, IUserAlert, IDns, IUserAccount, IVCCBWakeUp, VoipCommonApplication 
{
	/**
	 * Each BROADCASTID_ action is paired with the VALUE_ extra key that carries the new value;
	 * each setter below sends one such intent per change, so a receiver registers for the action
	 * and reads the matching extra.
	 */
	static public final String BROADCASTID_SELECTED_PHONENUMBER = "solredor.MobileVoip.BroadCastId.SELECTED_PHONENUMBER";
	static public final String VALUE_SELECTED_PHONENUMBER = "solredor.MobileVoip.Value.SELECTED_PHONENUMBER";
	static public final String BROADCASTID_CURRENT_USER_STATE = "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE";
	static public final String VALUE_CURRENT_USER_STATE = "solredor.MobileVoip.Value.CURRENT_USER_STATE";
	static public final String BROADCASTID_CURRENT_ACCOUNT_INFO = "solredor.MobileVoip.BroadCastId.CURRENT_ACCOUNT_INFO";
	static public final String VALUE_CURRENT_ACCOUNT_INFO_USERNAME = "solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_USERNAME";
	static public final String VALUE_CURRENT_ACCOUNT_INFO_PASSWORD = "solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_PASSWORD";
	static public final String BROADCASTID_CURRENT_CALLSTATE = "solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE";
	static public final String VALUE_CURRENT_CALLSTATE = "solredor.MobileVoip.Value.CURRENT_CALLSTATE";
	static public final String BROADCASTID_USERBALANCE_INFORMATION = "solredor.MobileVoip.BroadCastId.USERBALANCE_INFORMATION";
	static public final String VALUE_USERBALANCE_INFORMATION = "solredor.MobileVoip.Value.USERBALANCE_INFORMATION";
	private static final int MOBILE_VOIP_ID = 1;

	/**
	 * Assigned only inside Init's guarded block, so it stays null if MobileVoip.getInstance()
	 * returned null at that point, and getInstance keeps throwing.
	 */
	private static CKernel m_cInstance = null;
	AudioManager m_cAudioManager;
	/**
	 * Set when the core reports Connected and never cleared, so after a call ends it still holds
	 * that call's start until the next Connected.
	 */
	Date m_cCallStartTime;
	/**
	 * Null until Init runs; afterwards written by Init's snapshot and by ConnectionMonitor, and
	 * read by getWifiLock and IUserAccountGetConnectionType.
	 */
	EInternetConnectionType m_eInternetConnectionType;
	/**
	 * Filled from the one-element array CallControl.StartCall writes into; SendDTMF and StopCall
	 * address only this most recent call.
	 */
	private int m_iCallSystemReference;
	/**
	 * Null until the first balance update arrives; GetUserBalanceInformation turns that null into
	 * an empty string.
	 */
	private String m_sUserBalanceInformation;
	private String m_sSelectedPhoneNumber = "";
	private IUserAccount.UserState m_eCurrentUserState = IUserAccount.UserState.LoggedOff;
	private CAudioSettings m_cAudioSettings = new CAudioSettings();
	private EActiveTab m_eActiveTab = EActiveTab.Unknown;
	/**
	 * Kept only for the core through SetWasLoggedOn and GetWasLoggedOn; nothing else in this class
	 * reads it.
	 */
	private boolean mWasLoggedOn = false;
	private ECallState m_eCurrentCallState = ECallState.Idle;

	/**
	 * Throws rather than returning null, so a caller that reaches the kernel before Init has
	 * assigned m_cInstance fails at once and does not fail later on a null.
	 */
	public static CKernel getInstance()
	{
		if (m_cInstance == null)
		{
			throw new RuntimeException("CKernel not instanciated yet");
		}
		return m_cInstance;
	}

	/**
	 * Tabs carry ids 0 to 5, but parse maps only 0 to 4 back to a tab; any other id, including
	 * Unknown's 5, raises InvalidParameterException.
	 */
	public enum EActiveTab
	{
		Favorites(0),
		Contacts(1),
		Numpad(2),
		Settings(3),
		Web(4),
		Unknown(5),
		;
		
		private final int id;
		
		EActiveTab(int id) 
		{
			this.id = id;
		}
		
		public int getId()
		{
			return id;
		}
		
		public static EActiveTab parse(int id)
		{
			EActiveTab state;
			switch(id)
			{
			case 0:
				state = Favorites;
				break;
			case 1:
				state = Contacts;
				break;
			case 2:
				state = Numpad;
				break;
			case 3:
				state = Settings;
				break;
			case 4:
				state = Web;
				break;
			default:
				throw new java.security.InvalidParameterException();
			}
			return state;
		}
	}
	
	@Override
	public String GetSelectedPhoneNumber()
	{
		return m_sSelectedPhoneNumber;
	}

	/**
	 * End and StopCall later write this same number into the call log, so the UI must select it
	 * before the call ends.
	 */
	@Override
	public void SetSelectedPhoneNumber(String sSelectedPhoneNumber)
	{
		m_sSelectedPhoneNumber = sSelectedPhoneNumber;
		Intent iIntent = new Intent(BROADCASTID_SELECTED_PHONENUMBER);
		iIntent.putExtra(VALUE_SELECTED_PHONENUMBER, m_sSelectedPhoneNumber);
		sendBroadcast(iIntent);
	}
	
	public IUserAccount.UserState getCurrentUserState() 
	{
		return m_eCurrentUserState;
	}
	
	/**
	 * The extra carries the state's numeric id from getId(), not the enum, so receivers must map
	 * the int back to a UserState themselves.
	 */
	public void setCurrentUserState(IUserAccount.UserState eCurrentUserState) 
	{
		m_eCurrentUserState = eCurrentUserState;
		Intent iIntent = new Intent(BROADCASTID_CURRENT_USER_STATE);
		iIntent.putExtra(VALUE_CURRENT_USER_STATE, eCurrentUserState.getId());
		sendBroadcast(iIntent);		
	}

	/**
	 * Uses the same monitor as setCurrentAccountInfo and SetChangedUserAccount, so a reader never
	 * sees the reference halfway through a swap.
	 */
	@Override
	public IUserAccount.UserAccountInfo GetCurrentAccountInfo()
	{
		synchronized (this)
		{
			return m_cUserAccountInfo;
		}
	}
	
	/**
	 * Only the field swap is locked; the intent is built from the argument afterwards, so a null
	 * argument is stored and then throws when its fields are read. This is the only broadcast here
	 * restricted to the app's own package through setPackage.
	 */
	public void setCurrentAccountInfo(IUserAccount.UserAccountInfo eCurrentAccountInfo) 
	{
		synchronized (this)
		{
			m_cUserAccountInfo = eCurrentAccountInfo;
		}		
		Intent iIntent = new Intent(BROADCASTID_CURRENT_ACCOUNT_INFO);
		iIntent.setPackage(getPackageName());
		iIntent.putExtra(VALUE_CURRENT_ACCOUNT_INFO_USERNAME, eCurrentAccountInfo.sUserName);
		iIntent.putExtra(VALUE_CURRENT_ACCOUNT_INFO_PASSWORD, eCurrentAccountInfo.sPassword);
		sendBroadcast(iIntent);
	}

	@Override
	public CAudioSettings GetAudioSettings()
	{
		return m_cAudioSettings;
	}
	
	/**
	 * Keeps the cached flag and the system AudioManager in step; m_cAudioManager is assigned in
	 * Init, so calling this earlier throws NullPointerException.
	 */
	public void setSpeakerPhone(boolean bOn)
	{
		m_cAudioSettings.bSpeakerPhone = bOn;
		m_cAudioManager.setSpeakerphoneOn(bOn);
	}
	
	@Override
	public void ToggleSpeakerPhone()
	{
		// The new value comes from the cached flag, not from AudioManager, so if anything else
		// changes the speakerphone the toggle flips relative to the stale cache.
		setSpeakerPhone(!m_cAudioSettings.bSpeakerPhone);
	}
	
	/**
	 * Muting goes to the core's Media singleton, not to AudioManager; the flag here only mirrors
	 * the last request.
	 */
	public void setMicrophoneMute(boolean bMute)
	{
		m_cAudioSettings.bMicrophoneMuted = bMute;
		solredor.JavaVoipCommonCodebaseItf.Media.Media.getInstance().MuteMicrophone(bMute);
	}
	
	@Override
	public void ToggleMicrophoneMute()
	{
		setMicrophoneMute(!m_cAudioSettings.bMicrophoneMuted);
	}
	
	public EActiveTab getActiveTab()
	{
		return m_eActiveTab;
	}
	
	/**
	 * Enabling a tab and selecting it are both delegated to the MobileVoip singleton; setActiveTab
	 * also caches the choice so getActiveTab can answer without asking the UI.
	 */
	private void setEnableTab(EActiveTab eActiveTab, boolean enable)
	{
		MobileVoip.getInstance().SetEnabledTab(eActiveTab, enable);		
	}
	
	private void setActiveTab(EActiveTab eActiveTab)
	{
		m_eActiveTab = eActiveTab;
		MobileVoip.getInstance().setActiveTab(eActiveTab);
	}
	
	@Override
	public void ActivateFavoritesTab()
	{
		setActiveTab(EActiveTab.Favorites);
	}
	
	@Override
	public void ActivateContactsTab()
	{
		setActiveTab(EActiveTab.Contacts);
	}
	
	@Override
	public void ActivateNumpadTab()
	{
		setActiveTab(EActiveTab.Numpad);
	}
	
	@Override
	public void ActivateSettingTab()
	{
		setActiveTab(EActiveTab.Settings);
	}
	
	@Override
	public void ActivateWebTab()
	{
		setActiveTab(EActiveTab.Web);
	}
	
	@Override
	public void SetWasLoggedOn(boolean wasLoggedOn)
	{
		mWasLoggedOn = wasLoggedOn;
	}
	
	@Override
	public boolean GetWasLoggedOn()
	{
		return mWasLoggedOn;
	}
	
	@Override
	public void EnableFavoritesTab(boolean enable)
	{
		setEnableTab(EActiveTab.Favorites, enable);
	}
	
	@Override
	public void EnableContactsTab(boolean enable)
	{
		setEnableTab(EActiveTab.Contacts, enable);
	}
	
	@Override
	public void EnableNumpadTab(boolean enable)
	{
		setEnableTab(EActiveTab.Numpad, enable);
	}
	
	@Override
	public void EnableSettingTab(boolean enable)
	{
		setEnableTab(EActiveTab.Settings, enable);
	}
	
	@Override
	public void EnableWebTab(boolean enable)
	{
		setEnableTab(EActiveTab.Web, enable);
	}
	
	@Override
	public ECallState GetCurrentCallState() 
	{
		return m_eCurrentCallState;
	}
	
	/**
	 * Across the call paths here the state moves Idle to Dialing (StartCall), then Ringing and
	 * Connected from core callbacks, then Ended (End) or Idle (StopCall). Each change is broadcast
	 * as the state's id.
	 */
	public void setCurrentCallState(ECallState eCurrentCallState) 
	{
		m_eCurrentCallState = eCurrentCallState;
		Intent iIntent = new Intent(BROADCASTID_CURRENT_CALLSTATE);
		iIntent.putExtra(VALUE_CURRENT_CALLSTATE, eCurrentCallState.getId());
		sendBroadcast(iIntent);
	}
	
	@Override
	public String GetUserBalanceInformation()
	{
		// The empty string is cached in the field, so every later call returns the same instance
		// until a real balance arrives.
		if (m_sUserBalanceInformation == null)
			m_sUserBalanceInformation = String.format("");
		return m_sUserBalanceInformation;
	}
	
	public void setCurrentUserBalanceInformation(String sUserBalanceInformation) 
	{
		m_sUserBalanceInformation = sUserBalanceInformation;
		Intent iIntent = new Intent(BROADCASTID_USERBALANCE_INFORMATION);
		iIntent.putExtra(VALUE_USERBALANCE_INFORMATION, sUserBalanceInformation);
		sendBroadcast(iIntent);	
	}

	public Date GetCallStartTime() 
	{
		return m_cCallStartTime;
	}
	
	public void setCallStartTime(Date cCallStartTime) 
	{
		m_cCallStartTime = cCallStartTime;
	}	
	
	// Upper-case hex representation of the bytes, or null for null/empty input
	static String byteArrayToHexString(byte[] in)
	{
		String rslt;
		if (in != null && in.length > 0)
		{
			String[] pseudo = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
			StringBuffer out = new StringBuffer(in.length * 2);
			for (int i = 0; i < in.length; i++)
			{
				// Masking before the shift keeps the index in 0 to 15 even for negative bytes. For
				// 0xA7 (-89): 0xA7 & 0xf0 = 0xA0, shifted right by 4 gives 10, which is "A"; the
				// low nibble 0x7 gives "7", so the pair is "A7".
				byte ch = (byte) ((in[i] & 0xf0) >>> 4);
				out.append(pseudo[ch]);
				ch = (byte) (in[i] & 0xf);
				out.append(pseudo[ch]);
			}
			rslt = new String(out);
		}
		else
		{
			rslt = null;
		}
		return rslt;
	}
	
	/**
	 * Returns false only when the username matches case-insensitively, both passwords are
	 * non-empty, and the stored password equals the MD5 hex of the new one. In every other case it
	 * replaces the local account info, if any exists, and forwards the new credentials to
	 * UserAccount. When no account info exists yet, nothing is stored locally, but the forward
	 * still happens and true is returned.
	 */
	@Override
	public boolean SetChangedUserAccount(String sUsername, String sPassword)
	{
		synchronized (this)
		{
			if (m_cUserAccountInfo != null)
			{
				if ((m_cUserAccountInfo.sUserName != null) && (m_cUserAccountInfo.sUserName.equalsIgnoreCase(sUsername)) &&
					(sPassword != null) && (!sPassword.contentEquals("")) &&    
					(m_cUserAccountInfo.sPassword != null) && (!m_cUserAccountInfo.sPassword.contentEquals("")) ) 
				{
					try
					{
						MessageDigest digest = MessageDigest.getInstance("MD5");
						// getBytes() uses the platform default charset, so the hash of a non-ASCII
						// password depends on that charset.
						digest.update(sPassword.getBytes());
						final String sPwd = byteArrayToHexString(digest.digest());
			
						Debug.Trace(this, "SetChangedUserAccount - new hash=%s", sPwd);
						
						// The comparison ignores case, so a stored lower-case hex hash still
						// matches the upper-case output of byteArrayToHexString.
						if (m_cUserAccountInfo.sPassword.equalsIgnoreCase(sPwd))
						{
							// Account hasn't changed - nothing to do!
							Debug.Trace(this, "SetChangedUserAccount - Account was NOT changed, ignore this call!");
							return false;
						}
					}
					 catch (Throwable t) 
					 {
						// Any failure in hashing falls through to the replacement below, so the
						// account is treated as changed.
						Debug.Trace(this, "SetChangedUserAccount - Exception caught: %s", t.toString());
					 }
				}
				// A new object is built instead of mutating the old one, so a caller still holding
				// the result of GetCurrentAccountInfo keeps the earlier values. Unlike
				// setCurrentAccountInfo, no broadcast is sent.
				m_cUserAccountInfo = new UserAccountInfo();
				m_cUserAccountInfo.sPassword = sPassword;
				m_cUserAccountInfo.sUserName = sUsername;
			}			
		}
		Debug.Trace(this,"SetChangedUserAccount - sUsername=%s", sUsername);
		// Runs outside the lock, so the core is told about the change after the local swap is
		// visible.
		UserAccount.getInstance().SetUserAccount(sUsername, sPassword);
		return true;
	}

	void SetNotification() 
	{
	}
	
	
	/**
	 * cancelAll removes every notification this app has posted, not one specific notification.
	 */
	void CancelNotification() 
	{
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancelAll();
	}

	/**
	 * Registered in Init for CONNECTIVITY_ACTION and unregistered in Exit.
	 */
	ConnectionMonitor mConnectionReceiver;
	
	public void setInternetConnectionType(EInternetConnectionType eInternetConnectionType)
	{
		m_eInternetConnectionType = eInternetConnectionType;
	}
	
	public EInternetConnectionType getInternetConnectionType()
	{
		return m_eInternetConnectionType;
	}
	
	/**
	 * Runs from onCreate. If MobileVoip.getInstance() returns null, the whole body is skipped,
	 * leaving m_cInstance, the audio manager, the settings groups and the receiver unset.
	 */
	public void Init()
	{
		Debug.Trace(this, "Init START");
		MobileVoip cMobileVoup = MobileVoip.getInstance();
		if (cMobileVoup != null)
		{
			// The three settings groups are created first because the IConfigurationStorage
			// methods here, the account load below and the unique-number lookup all read them.
			settingsUserAccount = MobileSettingFactory.Create("MobileVoipAccount", this);
			settingsProxyAddresses = MobileSettingFactory.Create("MobileVoipProxies", this);
			settingsConfigGeneral = MobileSettingFactory.Create("MobileVoipVCCB", this);

		    // Assigned before the core is initialized, so code the core's Init reaches can already
		    // use getInstance.
		    m_cInstance = this;
		    
			m_cAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		    
		    m_cAudioManager.setMode(AudioManager.MODE_IN_CALL); 
		    m_cAudioManager.setSpeakerphoneOn(false);

		    IUserAccount.UserAccountInfo cUserAccountInfo = new IUserAccount.UserAccountInfo();
		    cUserAccountInfo.sUserName = settingsUserAccount.GetString("usr");
		    cUserAccountInfo.sPassword = settingsUserAccount.GetString("pwd");
		    // Loads the stored plain (unkeyed) credentials and broadcasts them, so the UI sees the
		    // saved account before the core starts.
		    setCurrentAccountInfo(cUserAccountInfo);
		    
			Debug.Trace(this, "usr=%s", settingsUserAccount.GetString("usr"));
			// Passes this service for six of the core's callback roles; the last argument is null.
			CJavaVoipCommonCodebaseItf.getInstance().Init(this, this, this, this, this, this, null);
			CUniqueNr cUniqueNr = new CUniqueNr();
			// Called for its side effect: it caches sDeviceUniqueNr and, when no device id is
			// available, reads or persists a generated UUID. The filled CUniqueNr is then
			// discarded.
			IConfigurationStorageGetUniqueNr(cUniqueNr);
			
			SetNotification();

			// One-time snapshot of the active network. A connected Wi-Fi network maps to Wifi, any
			// other connected type to Mobile, and no network to None; ConnectionMonitor keeps the
			// value current afterwards.
			ConnectivityManager conn_manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network_info = conn_manager.getActiveNetworkInfo();
			if ((network_info != null) && network_info.isConnected())
			{
				if (network_info.getType() == ConnectivityManager.TYPE_WIFI)
					setInternetConnectionType(EInternetConnectionType.Wifi);
				else
					setInternetConnectionType(EInternetConnectionType.Mobile);
			}
			else
				setInternetConnectionType(EInternetConnectionType.None);
			
			mConnectionReceiver = new ConnectionMonitor();
			IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mConnectionReceiver, aFilter);
			
			// Initial tab layout: only Settings and Web are usable and Settings is shown. The
			// other tabs stay disabled until an Enable*Tab call turns them on.
			setEnableTab(EActiveTab.Settings, true);
			setEnableTab(EActiveTab.Web, true);
			setEnableTab(EActiveTab.Contacts, false);
			setEnableTab(EActiveTab.Favorites, false);
			setEnableTab(EActiveTab.Numpad, false);
			setActiveTab(EActiveTab.Settings);
			
	    	PhoneSpecific.Instance().resetAudioManager(this);
	    	
			Debug.Trace(this, "Init EINDE");
		}
	}

	/**
	 * Runs from onDestroy. It stops connectivity callbacks and the core before cancelling every
	 * transport still in the connection map, then releases any held Wi-Fi lock.
	 */
	public void Exit()
	{
		unregisterReceiver(mConnectionReceiver);
	    
		CancelNotification();
	    
		CJavaVoipCommonCodebaseItf.getInstance().Exit();

	    CLock.getInstance().myLock();
		{
			// The walk empties the map through iterator.remove, which avoids the
			// ConcurrentModificationException that calling remove on the map inside the loop would
			// raise.
			Iterator<Integer> iterator = m_cConnectionTypeMap.keySet().iterator();  
		
			while (iterator.hasNext())
			{  
			    int iClientReference = iterator.next();  
			    
			    EConnectionType eConnectionType = m_cConnectionTypeMap.get(iClientReference);
			    
			    switch (eConnectionType)
			    {
			    case eTcp:
			    	CAsyncTcp.Instance().Cancel(iClientReference);
		    		break;
			    case eUdp:
			    	CAsyncUdp.Instance().Cancel(iClientReference);
		    		break;
			    case eSsl:
			    	CAsyncSsl.Instance().Cancel(iClientReference);
		    		break;
			    }
			    
				iterator.remove();
			} 
		}
	    CLock.getInstance().myUnlock();
	    
		releaseWifiLock();
	}

	/**
	 * Each server name selects its own cached settings group under "wellKnownServer", so address
	 * lists for different servers don't overwrite each other.
	 */
	private MobileSettings getWellKnownServerSetting(final String server)
	{
		return MobileSettingFactory.GetCachedGroupSettings("wellKnownServer", server, this);
	}

	/**
	 * The core returns the call's reference through a one-element array. The state goes to
	 * Dialing, and a Wi-Fi lock is taken only if the current connection type is Wifi.
	 */
	public void StartCall(final String sPhoneNumber)
	{
		int[] iReference = new int[1];
		
		solredor.JavaVoipCommonCodebaseItf.CallControl.CallControl.getInstance().StartCall(iReference, sPhoneNumber);
		
		m_iCallSystemReference = iReference[0];
		
		Debug.Trace(this, "StartCall - sPhoneNumber=%s iSystemReference=%d", sPhoneNumber, m_iCallSystemReference);
		setCurrentCallState(ECallState.Dialing);
		getWifiLock();
	}
	
	public void SendDTMF(final String sDtmf)
	{
		// Always addresses m_iCallSystemReference, that is, the call from the most recent
		// StartCall.
		solredor.JavaVoipCommonCodebaseItf.CallControl.CallControl.getInstance().SendDtmf(m_iCallSystemReference, sDtmf);
	}
	
	/**
	 * iSystemReference is only traced; the kernel tracks a single call, so any Connected callback
	 * sets the start time and state.
	 */
	public void Connected(final int iSystemReference) 
	{
		Debug.Trace(this, "Connected - iSystemReference=%d", iSystemReference);
		setCallStartTime(new Date());
		setCurrentCallState(ECallState.Connected);
	}
		
	/**
	 * The log entry uses the end time and the currently selected number, with duration 0, not the
	 * time held in m_cCallStartTime.
	 */
	public void End(final int iSystemReference, final int iEndCause)
	{
		Debug.Trace(this, "End - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
		insertCallLogCall(new Date(), m_sSelectedPhoneNumber, null);		
		setCurrentCallState(ECallState.Ended);
		releaseWifiLock();
	}

	public void Ringing(final int iSystemReference) 
	{
		Debug.Trace(this, "Ringing - iSystemReference=%d", iSystemReference);
		setCurrentCallState(ECallState.Ringing);
	}
	
	/**
	 * Casting epoch milliseconds to int keeps only the low 32 bits, so the value wraps about every
	 * 49.7 days and can be negative; only differences over short spans are meaningful.
	 */
	public int IConfigurationStorageGetMsTimestamp() 
	{
		return (int)(new Date().getTime());
	}

	public Language IConfigurationStorageGetLanguage() 
	{
		return Language.EN;
	}
	
	/**
	 * Starts from version 1.0.0, then overwrites major and minor from versionName. For "2.5.13"
	 * the result is major 2, minor 5, with "13" skipped and build left 0. For "2.x" major becomes
	 * 2, then parsing "x" throws and minor stays 0.
	 */
	public void IConfigurationStorageGetApplicationInfo(CApplicationInfo cApplicationInfo) 
	{
		cApplicationInfo.eApplicationType = ApplicationType.SolredorDialer;
		cApplicationInfo.ePlatform = Platform.platformAndroid;
		cApplicationInfo.sApplicationDescription = "Android MobileVoip";
		cApplicationInfo.iBuild = 0;
		cApplicationInfo.iMinor = 0;
		cApplicationInfo.iMajor = 1;
		
		try
		{
			String sVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			StringTokenizer st = new StringTokenizer(sVersion, ".");
			int iCnt = 0;
			while (st.hasMoreTokens())
			{
				switch (iCnt)
				{
				case 0:
					cApplicationInfo.iMajor = Integer.parseInt(st.nextToken());
					break;
				case 1:
					cApplicationInfo.iMinor = Integer.parseInt(st.nextToken());
					break;
				default:
					st.nextToken();
					break;
				}
				iCnt++;
			}
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}		
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Cached after the first successful lookup, so the device id, stored UUID or generated UUID is
	 * chosen only once per service instance.
	 */
	private String sDeviceUniqueNr = null;
	private MobileSettings settingsProxyAddresses;
	private MobileSettings settingsUserAccount;
	private MobileSettings settingsConfigGeneral;
	private TelephonyManager telephonyManager = null;

	private UserAccountInfo m_cUserAccountInfo;

	/**
	 * An empty key array selects the plain getter; a non-empty one selects the keyed overload. An
	 * absent key returns false and leaves cSetting.sValue untouched.
	 */
	public boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey, CSetting cSetting) 
	{
		Debug.Trace(this, "IConfigurationStorageSettingGet - cSetting.sKey=%s", cSetting.sKey); 

		boolean bResult;
		
		if (settingsConfigGeneral.Contains(cSetting.sKey))
		{
			if (barrEncryptionKey.length == 0)
				cSetting.sValue = settingsConfigGeneral.GetString(cSetting.sKey);
			else
				cSetting.sValue = settingsConfigGeneral.GetString(barrEncryptionKey, cSetting.sKey);
				
			bResult = true;
		}
		else
			bResult = false;
		
		return bResult;
	}

	/**
	 * The same empty-or-keyed rule as the getter decides which Set overload stores the value.
	 */
	public void IConfigurationStorageSettingSet(byte[] barrEncryptionKey, CSetting cSetting) 
	{
		Debug.Trace(this,"IConfigurationStorageSettingSet - cSetting.sKey=%s, cSetting.sValue=%s", cSetting.sKey, cSetting.sValue);

		if (barrEncryptionKey.length == 0)
			settingsConfigGeneral.Set(cSetting.sKey, cSetting.sValue);
		else
			settingsConfigGeneral.Set(barrEncryptionKey, cSetting.sKey, cSetting.sValue);
	}
	
	/**
	 * Chooses in order: the TelephonyManager device id, then a UUID already saved under "UUID",
	 * then a fresh UUID that is saved. Telephony failures are only traced. Returns false only if
	 * generating or saving the UUID throws; cUniqueNr is then left unfilled, though
	 * sDeviceUniqueNr may already hold the new UUID for the next call.
	 */
	public boolean IConfigurationStorageGetUniqueNr(solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage.CUniqueNr cUniqueNr)
	{
		Debug.Trace(this, "IConfigurationStorageGetUniqueNr");
		
		if (sDeviceUniqueNr == null)
		{
			String deviceId = null;
		    try
		    {
		    	if (telephonyManager == null)
					telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			    if (telephonyManager != null)
					deviceId = telephonyManager.getDeviceId();
		    }
		    catch (Throwable t) 
		    {
				Debug.Trace(this, "IConfigurationStorageGetUniqueNr - Exception caught: %s", t.toString());
			}
		    
		    if (deviceId != null)
		    {
		    	sDeviceUniqueNr = deviceId;
		    }
		    else
		    {
				if ( settingsUserAccount.Contains("UUID"))
				{
					sDeviceUniqueNr = settingsUserAccount.GetString("UUID");
				}
				else
				{
					try
					{
						sDeviceUniqueNr = GenerateUUIDString();
						settingsUserAccount.Set("UUID", sDeviceUniqueNr);
					}
					catch (Throwable t) 
					{
						Debug.Trace(this, "IConfigurationStorageGetUniqueNr - Exception caught: %s", t.toString());
						return false;
					}
				}
			}
		}
		
		cUniqueNr.sNumber = sDeviceUniqueNr;
		Debug.Trace(this, "IConfigurationStorageGetUniqueNr - cUniqueNr.sNumber=%s", cUniqueNr.sNumber);
		
	    return true;
	}
	
	private String GenerateUUIDString()
	{
		return UUID.randomUUID().toString();
	}	
	
	/**
	 * Both "usr" and "pwd" must exist; otherwise it returns false and leaves cAccount unchanged.
	 */
	public boolean IConfigurationStorageGetUserAccount(byte[] barrEncryptionKey, CAccount cAccount) 
	{
		Debug.Trace(this,"IConfigurationStorageGetUserAccount");

		boolean bResult;
		
        if (settingsUserAccount.Contains("usr") &&
			settingsUserAccount.Contains("pwd") )
        {
			if (barrEncryptionKey.length == 0)
			{
				cAccount.sUserName = settingsUserAccount.GetString("usr");
				cAccount.sPassword = settingsUserAccount.GetString("pwd");
			}
			else
			{
				cAccount.sUserName = settingsUserAccount.GetString(barrEncryptionKey, "usr");
				cAccount.sPassword = settingsUserAccount.GetString(barrEncryptionKey, "pwd");
			}
			bResult = true;
        }
        else
        {
        	bResult = false;
        }

        return bResult;
	}
	
	/**
	 * After storing, the current account info is replaced and broadcast from the plain values in
	 * cAccount, whatever key was used for storage. Always returns true.
	 */
	public boolean IConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, CAccount cAccount) 
	{
		Debug.Trace(this, "IConfigurationStorageStoreUserAccount - cAccount.sUserName=%s", cAccount.sUserName); 
		
		if (barrEncryptionKey.length == 0)
		{
			settingsUserAccount.Set("usr", cAccount.sUserName);
			settingsUserAccount.Set("pwd", cAccount.sPassword);
		}
		else
		{
			settingsUserAccount.Set(barrEncryptionKey, "usr", cAccount.sUserName);
			settingsUserAccount.Set(barrEncryptionKey, "pwd", cAccount.sPassword);
		}

	    UserAccountInfo aui = new IUserAccount.UserAccountInfo();
		aui.sUserName = cAccount.sUserName;
		aui.sPassword = cAccount.sPassword;
		setCurrentAccountInfo(aui);
		
		return true;
	}
	
	/**
	 * Walks the list cursor, reading one proxy per position and advancing with Next, until it
	 * reaches a position missing any of "prt", "ip" or "ssl". Returns true even when no entry is
	 * found.
	 */
	public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey, List<CProxyAddress> listProxyAddress) 
	{
		Debug.Trace(this,"IConfigurationStorageLoadProxyIpAddressArray");

		MobileSettings.List listProxies = settingsProxyAddresses.GetList();
		while ( listProxies.Contains("prt") &&
				listProxies.Contains("ip" ) &&
				listProxies.Contains("ssl" ) )
		{
			CProxyAddress pA = new CProxyAddress();
			
			if (barrEncryptionKey.length == 0)
			{
				pA.iPortNr = listProxies.GetInt("prt");			
				pA.sIpAddress = listProxies.GetString("ip");
				pA.sSslServiceName = listProxies.GetString("ssl");
			}
			else
			{
				pA.iPortNr = listProxies.GetInt(barrEncryptionKey, "prt");			
				pA.sIpAddress = listProxies.GetString(barrEncryptionKey, "ip");
				pA.sSslServiceName = listProxies.GetString(barrEncryptionKey, "ssl");
			}
			
			listProxyAddress.add(pA);
			listProxies.Next();
		}
		
		return true;
	}
	
	/**
	 * Clears the list first, so the stored proxies are exactly the given array in order; an empty
	 * array leaves the list empty.
	 */
	public void IConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey,	CProxyAddress[] acProxyAddress) 
	{
		Debug.Trace(this,"IConfigurationStorageStoreProxyIpAddressArray");

		MobileSettings.List listProxies = settingsProxyAddresses.GetList();
		listProxies.Clear();
		for (CProxyAddress proxy : acProxyAddress)
		{
			if (barrEncryptionKey.length == 0)
			{
				listProxies.Set("prt", proxy.iPortNr);
				listProxies.Set("ip", proxy.sIpAddress);
				listProxies.Set("ssl", proxy.sSslServiceName);
			}
			else
			{
				listProxies.Set(barrEncryptionKey, "prt", proxy.iPortNr);
				listProxies.Set(barrEncryptionKey, "ip", proxy.sIpAddress);
				listProxies.Set(barrEncryptionKey, "ssl", proxy.sSslServiceName);
			}
			listProxies.Next();
		}
	}
	
	/**
	 * Same cursor walk as the proxy loader, but each entry needs only "prt" and "ip", and
	 * sServerName picks which server's list is read.
	 */
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, List<CWellKnownAddress> listWellKnownAddress) 
	{
		Debug.Trace(this,"IConfigurationStorageLoadWellKnownIpAddressArray");

		MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();

		while ( listWellKnowns.Contains("prt") && listWellKnowns.Contains("ip" ))
		{
			CWellKnownAddress pA = new CWellKnownAddress();
			
			if (barrEncryptionKey.length == 0)
			{
				pA.iPortNr = listWellKnowns.GetInt("prt");			
				pA.sIpAddress = listWellKnowns.GetString("ip");
			}
			else
			{
				pA.iPortNr = listWellKnowns.GetInt(barrEncryptionKey, "prt");			
				pA.sIpAddress = listWellKnowns.GetString(barrEncryptionKey, "ip");
			}
			
			listWellKnownAddress.add(pA);
			listWellKnowns.Next();
		}
		
		return true;
	}
	
	/**
	 * Clears that server's list, then writes one position per address, so earlier entries for this
	 * server are replaced and other servers are untouched.
	 */
	public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey,	String sServerName, CWellKnownAddress[] acWellKnownAddress) 
	{
		Debug.Trace(this,"IConfigurationStorageStoreWellKnownIpAddressArray");
		
		MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();		
		listWellKnowns.Clear();

		for (CWellKnownAddress addr : acWellKnownAddress)
		{
			if (barrEncryptionKey.length == 0)
			{
				listWellKnowns.Set("prt", addr.iPortNr);
				listWellKnowns.Set("ip", addr.sIpAddress);
			}
			else
			{
				listWellKnowns.Set(barrEncryptionKey, "prt", addr.iPortNr);
				listWellKnowns.Set(barrEncryptionKey, "ip", addr.sIpAddress);
			}
			
			listWellKnowns.Next();
		}
	}
	
	/**
	 * Adds an outgoing entry with duration 0 and the fixed label string; the name is added only
	 * when non-empty. Any Throwable, such as a SecurityException when call-log permission is
	 * missing, is traced and turned into a false result.
	 */
	public boolean insertCallLogCall(Date date,String phoneNumber, String name) 
	{
		try {
			ContentValues values = new ContentValues();

			if (name != null && !name.contentEquals(""))
				values.put(CallLog.Calls.CACHED_NAME, name);

			if (phoneNumber != null)
				values.put(CallLog.Calls.NUMBER, phoneNumber);

			values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "MobileVoid");
			values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
			values.put(CallLog.Calls.DATE, date.getTime());
			values.put(CallLog.Calls.DURATION, 0);

			// make the database call
			getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
			return true;
		} catch (Throwable t) 
		{
			Debug.Trace(this, "insertCallLogCall - Throwable caught: %s", t);
			return false;
		}

	}
	
	/**
	 * Maps the core's connection reference to its transport, so Send and Cancel reach the right
	 * async singleton. Entries are added by the Start methods and removed on cancel, close or
	 * error.
	 */
	private HashMap<Integer, EConnectionType> m_cConnectionTypeMap = new HashMap<Integer, EConnectionType>();
	
	/**
	 * An unknown reference is ignored; a known one is cancelled on its transport and dropped from
	 * the map.
	 */
	public void IConnectionsCancelConnection(final int iSystemReference) 
	{
		Debug.Trace(this, "IConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
		
		EConnectionType eCT = m_cConnectionTypeMap.get(iSystemReference);
		if (eCT != null)
		{
			switch (eCT)
			{
			case eTcp:
				CAsyncTcp.Instance().Cancel(iSystemReference);
				break;
			case eUdp:
				CAsyncUdp.Instance().Cancel(iSystemReference);
				break;
			case eSsl:
				CAsyncSsl.Instance().Cancel(iSystemReference);
				break;
			}
			m_cConnectionTypeMap.remove(iSystemReference);
		}
	}

	public boolean IConnectionsDnsQuery(final int iSystemReference, final String sTargetName) 
	{
		Debug.Trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
		
		CDns.Instance().DnsQuery(iSystemReference, sTargetName, this);
		
		return true;
	}
	
	/**
	 * Data for a reference that is not in the map, for example one already closed or errored, is
	 * dropped without notice.
	 */
	public void IConnectionsSendData(final int iSystemReference, final byte[] abData, final int iDataSize) 
	{
		EConnectionType eCT = m_cConnectionTypeMap.get(iSystemReference);
		if (eCT != null)
		{
			switch (eCT)
			{
			case eTcp:
				CAsyncTcp.Instance().Write(iSystemReference, abData);
				break;
			case eUdp:
				CAsyncUdp.Instance().Write(iSystemReference, abData);
				break;
			case eSsl:
				CAsyncSsl.Instance().Write(iSystemReference, abData);
				break;
			}
		}
	}

	/**
	 * The reference is mapped before Connect, so a Send or Cancel issued while the connect is
	 * pending is still routed. It always returns true; failures arrive later through the IAsyncSsl
	 * callbacks.
	 */
	public boolean IConnectionsStartSslConnection(final int iSystemReference, final String sTargetAddress, final int iPortNr, final String sSSlServiceName) 
	{
		Debug.Trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);

		m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eSsl);
		CAsyncSsl.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, this);
		return true;
	}

	public boolean IConnectionsStartTcpConnection(final int iSystemReference, final String sTargetAddress, final int iPortNr) 
	{
		Debug.Trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
		
		m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eTcp);
		CAsyncTcp.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, this);
		return true;
	}
	
	public boolean IConnectionsStartUdpConnection(final int iSystemReference, final String sTargetIpAddress, final int iPortNr)
	{
		Debug.Trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetIpAddress, iPortNr);
		
		m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eUdp);
		CAsyncUdp.Instance().Connect(iSystemReference, sTargetIpAddress, iPortNr, this);
		return true;
	}
	
	/**
	 * Calibration and real calls use different PhoneSpecific audio profiles, chosen before the
	 * microphone and speaker start.
	 */
	public void IMediaStartMicrophoneAndSpeaker(final int iMicrophoneSampleRateHz, final int iSpeakerSampleRateHz, boolean bIsCalibrating)
	{
		Debug.Trace(this, "IMediaStartMicrophone");
		
		if (!bIsCalibrating)
			PhoneSpecific.Instance().setAudioManagerForCalls(this);
		else
			PhoneSpecific.Instance().setAudioManagerForCalibrating(this);			

		CMicSpeaker.Instance().Start(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, this);
	}
	
	/**
	 * Stops capture and playback first, then restores the audio manager through PhoneSpecific, the
	 * same reset Init performs.
	 */
	public void IMediaStopMicrophoneAndSpeaker()
	{
		Debug.Trace(this, "IMediaStopMicrophone");
		CMicSpeaker.Instance().Stop();
		PhoneSpecific.Instance().resetAudioManager(this);
	}	

	/**
	 * TCP and SSL closes and errors share the core's TcpSsl result calls and pass fixed zero
	 * codes, so the core cannot tell the cause from these values.
	 */
	public void IAsyncTcpConnectionClosed(int iSystemReference)
	{
		Debug.Trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);
		m_cConnectionTypeMap.remove(iSystemReference);
		solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0);
	}

	public void IAsyncTcpConnectionConnected(int iSystemReference)
	{
		Debug.Trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);
		solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
	}

	public void IAsyncTcpConnectionData(int iSystemReference, byte[] abData, int iDataLength)
	{
		solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
	}

	public void IAsyncTcpConnectionError(int iSystemReference, String sError)
	{
		Debug.Trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
		m_cConnectionTypeMap.remove(iSystemReference);
		solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0);
	}

	/**
	 * UDP close and error only drop the map entry, and UDP connect is only traced; none of them
	 * notifies the core, so only incoming UDP data is reported back.
	 */
	public void IAsyncUdpConnectionClosed(int iSystemReference)
	{
		Debug.Trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);
		m_cConnectionTypeMap.remove(iSystemReference);
	}

	public void IAsyncUdpConnectionConnected(int iSystemReference)
	{
		Debug.Trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);
	}

	public void IAsyncUdpConnectionData(int iSystemReference, byte[] abData, int iDataLength)
	{
		solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, abData, iDataLength);
	}

	public void IAsyncUdpConnectionError(int iSystemReference, String sError)
	{
		Debug.Trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
		m_cConnectionTypeMap.remove(iSystemReference);
	}

	public void IAsyncSslConnectionClosed(int iSystemReference)
	{
		Debug.Trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d", iSystemReference);
		m_cConnectionTypeMap.remove(iSystemReference);
		solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0);
	}

	public void IAsyncSslConnectionConnected(int iSystemReference)
	{
		Debug.Trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);
		solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
	}

	public void IAsyncSslConnectionData(int iSystemReference, byte[] abData, int iDataLength)
	{
		solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
	}

	public void IAsyncSslConnectionError(int iSystemReference, String sError)
	{
		Debug.Trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
		m_cConnectionTypeMap.remove(iSystemReference);
		solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0);
	}

	/**
	 * Alerts and status messages are both printed to standard output with the thread id
	 * zero-padded to two digits, for example "[07] ALERT - text".
	 */
	public void IUserAlertAlert(String sAlertMessage) 
	{
		System.out.printf("[%02d] ALERT - %s\n", Thread.currentThread().getId(), sAlertMessage);
	}
	
	public void IUserAlertStatus(String sAlertMessage) 
	{
		System.out.printf("[%02d] ALERT - %s\n", Thread.currentThread().getId(), sAlertMessage);
	}

	/**
	 * DNS lookups started by IConnectionsDnsQuery report back here, and both outcomes are
	 * forwarded to the core's Connections singleton with the same reference.
	 */
	public void IDnsError(int iSystemReference, String sHostName) 
	{
		Debug.Trace(this, "IDnsError - iSystemReference=%d, sHostName=%s", iSystemReference, sHostName);
		solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName);
	}

	public void IDnsSucces(int iSystemReference, String sHostName,
			String sIpAddress)
	{
		Debug.Trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, sIpAddress);
		solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName, sIpAddress);
	}

	/**
	 * The logon result becomes the current user state and is broadcast; connectionType is only
	 * traced.
	 */
	public void IUserAccountUserLogonResult(ConnectionType connectionType, IUserAccount.UserState status)
	{
		Debug.Trace(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s", connectionType.toString(), status.toString());
		setCurrentUserState(status);
	}

	public void IUserAccountUserBalanceInformationString(String sUserBalanceInformationString)
	{
		Debug.Trace(this, "IUserAccountCreateUserResult - sUserBalanceInformationString=%s", sUserBalanceInformationString);
		setCurrentUserBalanceInformation(sUserBalanceInformationString);
	}

	public void IUserAccountCreateAccountResult(ConnectionType ConnectionType,	boolean bSuccess, int iError, int iErrorCode)
	{
	}

	public void IUserAccountRegistrationFailed(int iError, int iErrorCode) 
	{
	}

	public void IUserAccountValidateVerificationCodeResult(ConnectionType ConnectionType, boolean bSuccess, int iError, int iErrorCode)
	{
	}

	
	public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType)
	{
	}

	public void IUserAccountCallRegistrationUrl(String sUrl) 
	{
	}

	@Override
	public int IUserAccountGetWxxProductNumber() 
	{
		return 0;
	}
	
	@Override
	public String IUserAccountGetDeviceIdentifier()
	{
		return "";
	}
	
	@Override
	public void IUserAccountGetPushToken() 
	{
	}
	
	
	/**
	 * Each current EInternetConnectionType value has its own case; before Init sets the type it is
	 * null, and the switch throws NullPointerException.
	 */
	@Override
	public int IUserAccountGetConnectionType() 
	{
		Debug.Trace(this, "IUserAccountGetConnectionType");
		int id;
		switch (this.getInternetConnectionType()) {
			case Mobile:
				id = InternetConnectionType.connectionType3G.getId();
				break;
			case Wifi:
				id = InternetConnectionType.connectionTypeWiFi.getId();
				break;
			case None:
				id = InternetConnectionType.connectionTypeNoInternet.getId();
				break;
			default:
				id = InternetConnectionType.connectionTypeUnknown.getId();
		}
		return id;
	}

	@Override
	public void IUserAccountGetContactList()
	{
	}



	/**
	 * Unlike End, this leaves the state at Idle instead of Ended; like End, it logs the call and
	 * releases the Wi-Fi lock.
	 */
	public void StopCall()
	{
		solredor.JavaVoipCommonCodebaseItf.CallControl.CallControl.getInstance().EndCall(m_iCallSystemReference);
		insertCallLogCall(new Date(), m_sSelectedPhoneNumber, null);
		setCurrentCallState(ECallState.Idle);
		releaseWifiLock();
	}
	
	/**
	 * Returning null means clients cannot bind; the service is used only as a started service
	 * through getInstance.
	 */
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}

    @Override
    public void onCreate() 
    {
        super.onCreate();
        Init();
    }
    
    @Override
    public void onDestroy() 
    {
    	// Exit runs after the superclass teardown, so receivers, sockets and the Wi-Fi lock are
    	// released last.
    	super.onDestroy();
    	Exit();
    }
    
    /**
     * Start requests do no work; all setup happens once in onCreate.
     */
    @Override
    public void onStart(Intent intent, int startid) 
    {
    }
	@Override
	public void SetWakeUpIdentifier(String sWakeUpId)
	{
		Debug.Trace(this, "SetWakeUpIdentifier - sWakeUpId=%s", sWakeUpId);
	}

	public void IValidateVerificationCode(int type) 
	{
	}

	/**
	 * Non-null only from a StartCall made on Wi-Fi until the next releaseWifiLock.
	 */
	WifiManager.WifiLock m_cWifiLock = null;
	
	/**
	 * The lock is taken only if the connection is Wi-Fi when the call starts; switching to Wi-Fi
	 * during a call does not acquire one.
	 */
	void getWifiLock()
	{
		if (getInternetConnectionType() == EInternetConnectionType.Wifi)
		{
			m_cWifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock("wifilock");
			m_cWifiLock.acquire();
		}
	}
	
	public enum EInternetConnectionType
	{
		Wifi(0),
		Mobile(1),
		None(2),
		;
		
		private final int id;
		
		EInternetConnectionType(int id) 
		{
			this.id = id;
		}
		
		public int getId()
		{
			return id;
		}
		
		/**
		 * Only ids 0 to 2 are accepted; any other id raises InvalidParameterException.
		 */
		public static EInternetConnectionType parse(int id)
		{
			EInternetConnectionType eInternetConnectionType;
			switch(id)
			{
			case 0:
				eInternetConnectionType = Wifi;
				break;
			case 1:
				eInternetConnectionType = Mobile;
				break;
			case 2:
				eInternetConnectionType = None;
				break;
			default:
				throw new java.security.InvalidParameterException();
			}
			return eInternetConnectionType;
		}
	}
	
	/**
	 * Transport recorded per reference in m_cConnectionTypeMap, used to pick the CAsyncTcp,
	 * CAsyncUdp or CAsyncSsl singleton.
	 */
	enum EConnectionType
	{
		eTcp,
		eUdp,
		eSsl
	}
	
	/**
	 * Checking isHeld first avoids releasing a reference-counted WifiLock that is not held, which
	 * throws. The field is cleared in every case, so a second call does nothing.
	 */
	void releaseWifiLock()
	{
		if (m_cWifiLock != null)
		{
			if (m_cWifiLock.isHeld())
				m_cWifiLock.release();
		}
		m_cWifiLock = null;
	}
	
	
	/**
	 * Tracks connectivity changes. No connectivity sets None. Wi-Fi after a non-Wi-Fi state asks
	 * the core to reconnect. Wi-Fi again while connections are open asks for a fast reconnect. Any
	 * other network sets Mobile and asks to reconnect. For example, Mobile to Wi-Fi triggers
	 * ReconnectRequest, and Wi-Fi to Wi-Fi with two mapped connections triggers SetFastReconnect.
	 */
	private class ConnectionMonitor extends BroadcastReceiver
	{
        public void onReceive(Context arg0, Intent intent)
        {
        	if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
        		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        		if (noConnectivity)
				{
					setInternetConnectionType(EInternetConnectionType.None);
				}
				else
				{
	        		// The network type carried in the broadcast's NetworkInfo extra, not the
	        		// active-network query used in Init, decides between the Wi-Fi and mobile
	        		// branches.
	        		NetworkInfo aNetworkInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	        		if (aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
	        		{
	        			// In this branch the reconnect is requested before the type changes to
	        			// Wifi; in the mobile branch below the type is set first.
	        			if (getInternetConnectionType() != EInternetConnectionType.Wifi)
	        			{
	        				solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().ReconnectRequest();
	        				setInternetConnectionType(EInternetConnectionType.Wifi);
	        			}
	        			else if (m_cConnectionTypeMap.size() > 0)
	        			{
	        				// Otherwise shorten time before initiating session
	        				solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().SetFastReconnect();
	        			}
	        		}
	        		else
	        		{
        				setInternetConnectionType(EInternetConnectionType.Mobile);
        				solredor.JavaVoipCommonCodebaseItf.Connections.Connections.getInstance().ReconnectRequest();
	        		}
				}
			}
		}
	}

}

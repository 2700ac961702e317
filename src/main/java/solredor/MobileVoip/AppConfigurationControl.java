package solredor.MobileVoip;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * mobile voip configuration control
 * values are stored encrypted only when a non-empty encryption key is passed in
 */
public class AppConfigurationControl implements ConfigurationControl {
	// local members
	private MobileSettings settingsUserAccount; // user account settings
	private MobileSettings settingsProxyAddresses; // proxy addresses
	private MobileSettings settingsConfigGeneral; // general mobile voip configuration

	// well known server specific configuration
	private MobileSettings getWellKnownServerSetting(final String server)
	{
		// group settings for more than one wellknown addresses, one group per server name
		return MobileSettingFactory.GetCachedGroupSettings("MobileVoipWellKnowns", server, mContext);
	}
	
	/**
	 * construct local member variables
	 */
	public AppConfigurationControl(Context context, IConfigurationStorage.ApplicationType applicationType, IConfigurationStorage.Platform platform, final String applicationDescription) {
		
		// configuration core store the context and construct the settings classes
		mContext			= context;
		mApplicationType	= applicationType;
		mPlatform			= platform;
		mApplicationDescription = applicationDescription;
		// Each area uses its own named settings store: account, proxies and general configuration.
		settingsUserAccount		= MobileSettingFactory.Create("MobileVoipAccount", mContext);
		settingsProxyAddresses	= MobileSettingFactory.Create("MobileVoipProxies", mContext);
		settingsConfigGeneral	= MobileSettingFactory.Create("MobileVoipVCCB", mContext);
	}
	
	/**
	 * Configuration control and user control depend on each other, so the user control is supplied
	 * after construction rather than through the constructor.
	 */
	public void SetDependencies(UserControl userControl) {
		mUserControl = userControl;
	}
	
	// the application type and platform we are building for - fixed on construction of app configuration
	private IConfigurationStorage.ApplicationType mApplicationType;
	private IConfigurationStorage.Platform mPlatform;
	private String  mApplicationDescription;
	
	// mutual dependency of user control and configuration control - resolved via SetDependencies call
	private UserControl mUserControl;
	
	// the context is used for this global application configuration
	private Context mContext;
	
	//
	// interface implementation for VoipCommon Code Base interfaces
	//
	
	/*****************************************************************************
	 * @see IConfigurationStorage
	 ****************************************************************************/
	//
	// returns the system time in milliseconds
	//
	@Override public int IConfigurationStorageGetMsTimestamp() {
		
		// WARNING: the millisecond time is truncated to int, so the value
		// may wrap around and become smaller than a previous one
		return (int) (new Date()).getTime();
	}
	
	//
	// returns the currently used application language
	//
	@Override public IConfigurationStorage.Language IConfigurationStorageGetLanguage() {
		// The language is always English, whatever the device locale.
		return IConfigurationStorage.Language.EN;
	}
	
	//
	// returns application specific information
	//
	@Override public void IConfigurationStorageGetApplicationInfo(IConfigurationStorage.CApplicationInfo cApplicationInfo) {

		cApplicationInfo.eApplicationType	= mApplicationType;
		cApplicationInfo.ePlatform			= mPlatform;
		cApplicationInfo.sApplicationDescription = mApplicationDescription;
		// These defaults (1.0.0) remain when the package cannot be found, and from the first part
		// of the version name that is not a number on.
		cApplicationInfo.iBuild				= 0;
		cApplicationInfo.iMinor				= 0;
		cApplicationInfo.iMajor				= 1;
		
		try {
			// get application version
			String sVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 /* no flags */).versionName;
			// With a version name such as "2.5", major becomes 2 and minor becomes 5.
			StringTokenizer st = new StringTokenizer(sVersion, ".");
			// process the version string into the application information
			int iCnt = 0;
			while( st.hasMoreTokens()) {
				switch(iCnt) {
					case 0: cApplicationInfo.iMajor = Integer.parseInt(st.nextToken());
							break;
					case 1: cApplicationInfo.iMinor = Integer.parseInt(st.nextToken());
							break;
					// Further parts are skipped, so the loop still reaches the end
					default: st.nextToken();
							break;
				}
				
				iCnt++;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	//
	// retrieve a setting from the configuration storage
	// returns true if the setting exists
	//
	@Override public boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey, IConfigurationStorage.CSetting cSetting) {

		Debug.Trace(this, "IConfigurationStorageSettingGet - cSetting.sKey=%s", cSetting.sKey );
		
		// check if setting exists
		if (settingsConfigGeneral.Contains(cSetting.sKey)) {
			// An empty key means plain storage. A value must be read back in the same mode it was
			// written in, with or without a key.
			if( barrEncryptionKey.length == 0 )
				cSetting.sValue = settingsConfigGeneral.GetString(cSetting.sKey);
			else
				cSetting.sValue = settingsConfigGeneral.GetString(barrEncryptionKey, cSetting.sKey);

			return true;
		}

		return false;
	}
	
	//
	// store a setting
	//
	@Override public void IConfigurationStorageSettingSet(byte[] barrEncryptionKey, IConfigurationStorage.CSetting cSetting) {

		Debug.Trace(this, "IConfigurationStorageSettingSet - cSetting.sKey=%s, cSetting.sValue=%s", cSetting.sKey, cSetting.sValue );
		// set the setting
		if( barrEncryptionKey.length == 0 )
			settingsConfigGeneral.Set(cSetting.sKey, cSetting.sValue);
		else
			settingsConfigGeneral.Set(barrEncryptionKey, cSetting.sKey, cSetting.sValue);
	}
	
	//
	// retrieve the unique number
	// if this is not available it has to be generated immediately
	//
	private String sDeviceUniqueNr = null;
	private TelephonyManager telephonyManager = null;
	@Override public boolean IConfigurationStorageGetUniqueNr(IConfigurationStorage.CUniqueNr cUniqueNr) {
		
		Debug.Trace(this, "IConfigurationStorageGetUniqueNr");
		
		// The number is worked out once per instance and then cached, preferring the telephony
		// device id, then a UUID already kept in the account settings, then a newly generated one.
		if( sDeviceUniqueNr == null ) {
			// get unique number from telephony manager, if this is available
			String sImei = null;
			
			// Any throwable from the system service or getDeviceId is only traced, so the method
			// falls through to the UUID path.
			try {
				if( telephonyManager == null )
					telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				if( telephonyManager != null )
					sImei = telephonyManager.getDeviceId();
				
			} catch( Throwable t ) {
				
				Debug.Trace(this, "IConfigurationStorageGetUniqueNr - Exception caught: %s", t.toString()  );
			}
			
			// use the imei if it is available
			if( sImei != null ) {
				// The device id is not written to settings, so a later instance asks the telephony
				// manager again rather than reading it back.
				sDeviceUniqueNr = sImei;
			} else {
				// check if there is an uuid stored in our settings
				if( settingsUserAccount.Contains("UUID") )
					sDeviceUniqueNr = settingsUserAccount.GetString("UUID");
				else {			
					// generate a unique number
					try {
						// The new UUID is written to settings so that later instances read the
						// same value back instead of making another one.
						sDeviceUniqueNr = GenerateUUIDString();
						
						// store the unique number in settings
						settingsUserAccount.Set("UUID", sDeviceUniqueNr);
					}
					catch( Throwable t ) {
						Debug.Trace(this, "IConfigurationStorageGetUniqueNr - Exception caught: %s", t.toString()  );
						// On failure the cache stays null and cUniqueNr is left untouched, so the
						// next call tries again from the start.
						return false;
					}
				}
			}
		}
		
		// return the unique number
		cUniqueNr.sNumber = sDeviceUniqueNr;
		Debug.Trace(this, "IConfigurationStorageGetUniqueNr - cUniqueNr.sNumber=%s", cUniqueNr.sNumber);
		return true;
	}
	
	//
	// retrieve the UUID in string format
	//
	private String GenerateUUIDString() {
		
		// A random UUID in its 36 character text form, five hyphen separated hex groups.
		UUID uuid = UUID.randomUUID();
		return uuid.toString();		
	}
	
	//
	// retrieve the stored user account, returns true if there is one
	//
	@Override public boolean IConfigurationStorageGetUserAccount(byte[] barrEncryptionKey, IConfigurationStorage.CAccount cAccount) {
		
		Debug.Trace(this, "IConfigurationStorageGetUserAccount");
		
		// An account only counts as stored when both user name and password are present. A partial
		// pair returns false and leaves cAccount unchanged.
		if (settingsUserAccount.Contains("usr") && settingsUserAccount.Contains("pwd")) {

			// retrieve account information into cAccount
			if( barrEncryptionKey == null || barrEncryptionKey.length == 0 ) {
				cAccount.sUserName = settingsUserAccount.GetString("usr");
				cAccount.sPassword = settingsUserAccount.GetString("pwd");
			} else {
				cAccount.sUserName = settingsUserAccount.GetString(barrEncryptionKey, "usr");
				cAccount.sPassword = settingsUserAccount.GetString(barrEncryptionKey, "pwd");
			}
			
			// done, we have returned at least something
			return true;

		} else {
			return false;
		}
	}

	//
	// store the user account after successful login
	//
	@Override public boolean IConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, IConfigurationStorage.CAccount cAccount) {

		Debug.Trace(this, "IConfigurationStorageStoreUserAccount - cAccount.sUserName=%s", cAccount.sUserName);
		// store account information into settings
		if( barrEncryptionKey.length == 0 ) {
			settingsUserAccount.Set("usr", cAccount.sUserName);
			settingsUserAccount.Set("pwd", cAccount.sPassword);
		} else {
			settingsUserAccount.Set(barrEncryptionKey, "usr", cAccount.sUserName);
			settingsUserAccount.Set(barrEncryptionKey, "pwd", cAccount.sPassword);
		}
		
		// set user account info on user control
		IUserAccount.UserAccountInfo aui = new IUserAccount.UserAccountInfo();
		aui.sUserName = cAccount.sUserName;
		aui.sPassword = cAccount.sPassword;
		// mUserControl comes from SetDependencies, which must run before any account is stored.
		mUserControl.SetCurrentAccountInfo(aui);
		
		// done
		return true;
	}
	
	//
	// retrieve a list of all proxy ip addresses, appended to the given list
	//
	@Override public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey, List<IConfigurationStorage.CProxyAddress> listProxyAddress) {
			
		Debug.Trace(this, "IConfigurationStorageLoadProxyIpAddressArray");
		
		// get proxy addresses into the list
		final MobileSettings.List listProxies = settingsProxyAddresses.GetList();
		// Reading stops at the first entry that lacks any of the three keys. Entries are appended
		// to the caller's list, which is not cleared first.
		while (listProxies.Contains("prt")
				&& listProxies.Contains("ip")
				&& listProxies.Contains("ssl")) {

			// get one proxy address info
			final IConfigurationStorage.CProxyAddress pA = new IConfigurationStorage.CProxyAddress();
			if( barrEncryptionKey.length == 0 ) {
				pA.iPortNr			= listProxies.GetInt("prt");
				pA.sIpAddress		= listProxies.GetString("ip");
				pA.sSslServiceName	= listProxies.GetString("ssl");
			} else {
				pA.iPortNr			= listProxies.GetInt(barrEncryptionKey, "prt");
				pA.sIpAddress		= listProxies.GetString(barrEncryptionKey, "ip");
				pA.sSslServiceName	= listProxies.GetString(barrEncryptionKey, "ssl");
			}
			
			// add proxy address to list
			listProxyAddress.add(pA);
			
			// advance to next
			listProxies.Next();
		}
		
		// done
		return true;
	}
	
	//
	// store a list of all proxy ip addresses, del list if there are already entries
	//
	@Override public void IConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, final IConfigurationStorage.CProxyAddress[] acProxyAddress) {

		Debug.Trace(this, "IConfigurationStorageStoreProxyIpAddressArray");
		// clear all settings in array, store each proxy address into a setting
		MobileSettings.List listProxies = settingsProxyAddresses.GetList();
		// Old proxy entries are dropped before the new array is written.
		listProxies.Clear();
		
		// operate on array
		for (IConfigurationStorage.CProxyAddress proxy : acProxyAddress) {
			
			// store proxy address info
			if( barrEncryptionKey.length == 0 ) {
				listProxies.Set("prt", proxy.iPortNr);
				listProxies.Set("ip", proxy.sIpAddress);
				listProxies.Set("ssl", proxy.sSslServiceName);
			} else {
				listProxies.Set(barrEncryptionKey, "prt", proxy.iPortNr);
				listProxies.Set(barrEncryptionKey, "ip", proxy.sIpAddress);
				listProxies.Set(barrEncryptionKey, "ssl", proxy.sSslServiceName);
			}
			listProxies.Next();
		}
	}
	
	//
	// load a list of all well known ip addresses
	//
	@Override public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, final String sServerName, List<IConfigurationStorage.CWellKnownAddress> listWellKnownAddress) {
		
		Debug.Trace(this, "IConfigurationStorageLoadWellKnownIpAddressArray");
		
		// Each server name has its own settings group, so addresses for different servers never
		// mix.
		MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();
		// Same stop rule as for proxies, but only port and address are required here.
		while (listWellKnowns.Contains("prt") && listWellKnowns.Contains("ip")) {

			// get one well known address info
			final IConfigurationStorage.CWellKnownAddress pA = new IConfigurationStorage.CWellKnownAddress();
			if( barrEncryptionKey.length == 0 ) {
				pA.iPortNr	= listWellKnowns.GetInt("prt");
				pA.sIpAddress = listWellKnowns.GetString("ip");
			} else {
				pA.iPortNr	= listWellKnowns.GetInt(barrEncryptionKey, "prt");
				pA.sIpAddress = listWellKnowns.GetString(barrEncryptionKey, "ip");
			}
			
			// add well known address to list
			listWellKnownAddress.add(pA);
			
			// advance to next
			listWellKnowns.Next();
		}
		
		// done
		return true;
	}
	
	//
	// store a list of all well known ip addresses
	//
	@Override public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, final String sServerName, final IConfigurationStorage.CWellKnownAddress[] acWellKnownAddress) {
		
		Debug.Trace(this, "IConfigurationStorageStoreWellKnownIpAddressArray");
		
		// clear all settings in array, store each well known address into a setting
		MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();
		// Clearing first ensures entries from an earlier, longer array do not stay behind after
		// the new ones.
		listWellKnowns.Clear();

		// operate on array
		for (IConfigurationStorage.CWellKnownAddress addr : acWellKnownAddress) {
			
			// store well known address
			if( barrEncryptionKey.length == 0 ) {
				listWellKnowns.Set("prt", addr.iPortNr);
				listWellKnowns.Set("ip", addr.sIpAddress);
			}
			else {
				listWellKnowns.Set(barrEncryptionKey, "prt", addr.iPortNr);
				listWellKnowns.Set(barrEncryptionKey, "ip", addr.sIpAddress);
			}
			
			// Moves on to the next slot so the following address does not overwrite this one.
			listWellKnowns.Next();
		}
	}	
	
	//
	// implementation for proprietary functions of mobile voip project
	//
	
	// generic settings
	@Override
	public void SetGeneralSetting(String key, String value) {
		// Every general setting accessor checks for a null store and falls back to doing nothing
		// or returning the default.
		if (settingsConfigGeneral != null) {
			settingsConfigGeneral.Set(key, value);
		}
	}

	@Override
	public String GetGeneralSetting(String key, String defValue) {
		String ret = defValue;
		if (settingsConfigGeneral != null) {
			ret = settingsConfigGeneral.GetString(key);
			// A missing key gives null from GetString, and this maps it to the caller's default.
			if (ret == null) {
				ret = defValue;
			}
		}
		return ret;
	}

	@Override
	public int GetGeneralSetting(String key, int defValue) {
		int ret = defValue;
		if (settingsConfigGeneral != null) {
			ret = settingsConfigGeneral.GetInt(key, defValue);
		}
		return ret;
	}

	@Override
	public void SetGeneralSetting(String key, boolean value) {
		if (settingsConfigGeneral != null) {
			// Booleans are stored as the ints 1 and 0, so this setting can also be read with the
			// int getter.
			settingsConfigGeneral.Set(key, (value ? 1 : 0));
		}
	}

	@Override
	public boolean GetGeneralSetting(String key, boolean defValue) {
		boolean ret = defValue;
		if (settingsConfigGeneral != null) {
			// -1 marks a missing key and returns the default. Any stored value other than 1, such
			// as 0 or 2, reads as false.
			int val = settingsConfigGeneral.GetInt(key, -1);
			if (val != -1) {
				ret = (val == 1);
			}
		}
		return ret;
	}
	
	// Special flag for scydo only
	private static final String SETTING_SCYDO_ONLY = "ScydoOnly";

	@Override
	public void SetSettingScydoOnly(boolean onlyScydo) {
		SetGeneralSetting(SETTING_SCYDO_ONLY, onlyScydo);
	}
	
	@Override
	public boolean GetSettingScydoOnly() {
		// False is returned when the flag was never set.
		return GetGeneralSetting(SETTING_SCYDO_ONLY, false);
	}

}

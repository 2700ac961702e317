/*
 * Connects a native library, loaded when the class is initialised, with Java handlers for call
 * control, connections, user alerts, configuration storage, media, user accounts and P2P sessions.
 * One lazily created instance keeps the seven handler interfaces given to Init, which then starts
 * the native side. The public methods after that are entry points for native code: most trace
 * their arguments and forward them to a handler, sometimes after turning int codes into enum
 * values with the handlers' parse methods. Storage queries answer in two steps: a holder object is
 * filled by the storage handler, then its fields are pushed back through one of the private native
 * set...Result methods before the Java method returns. The boolean these queries return tells
 * native code whether that push happened.
 */
package solredor.JavaVoipCommonCodebaseItf;

import solredor.JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.Connections.IConnections;
import solredor.JavaVoipCommonCodebaseItf.DeviceInfo.CDeviceInfo;
import solredor.JavaVoipCommonCodebaseItf.Media.IMedia;
import solredor.JavaVoipCommonCodebaseItf.P2P.IP2P;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAlert.IUserAlert;
import solredor.Media.PhoneSpecific;
import solredor.MobileVoip.Debug;

import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

////////////////////////////////////////////////////////////////////////////////
//
// Access to the Common Codebase function in the Native library
//
////////////////////////////////////////////////////////////////////////////////
public class CJavaVoipCommonCodebaseItf
{
	/**
	 * Shared instance; it stays null until the first getInstance call creates it.
	 */
	private static CJavaVoipCommonCodebaseItf m_cInstance;
	
	/**
	 * Each handler field is null until Init(...) runs. The forwarding methods below use their
	 * field without a null check, so a native callback that arrives before Init throws
	 * NullPointerException.
	 */
	private ICallControl             m_itfCallControl;
	private IConnections             m_itfConnections;  
	private IUserAlert               m_itfUserAlert;
	private IConfigurationStorage    m_itfConfigurationStorage;
	private IMedia                   m_itfMedia;
	private IUserAccount             m_itfUserAccount;
	private IP2P                     m_itfP2P;
	
	/**
	 * Reported by getFrameworkReference. Being an int field, it starts at 0.
	 */
	private int    m_iSystemReference;

	static {
		// Runs once, when the class is first initialised, so the native methods are linked before
		// getInstance can return an object. If the library cannot be found, System.loadLibrary
		// throws UnsatisfiedLinkError and the class fails to initialise.
		System.loadLibrary("JavaVoipCommonCodebaseItf");
		m_cInstance = null;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain an object.
	 */
	private CJavaVoipCommonCodebaseItf()
	{
	}
	
	public static CJavaVoipCommonCodebaseItf getInstance()
	{
		// The object is built on the first call; every later call returns that same object, so
		// handlers set by Init are seen by all callers.
		if (m_cInstance == null)
		{
			m_cInstance = new CJavaVoipCommonCodebaseItf();
		}
		return m_cInstance;
	}
	
	/**
	 * The handlers are stored before the native Init is called, so any callback the native side
	 * makes while it starts up finds them assigned. Calling Init again replaces all seven handlers
	 * and starts the native library again. The int status from the native Init is not checked
	 * here.
	 */
	public void Init(ICallControl itfCallControl, IConnections itfConnections, IUserAlert itfUserAlert, IConfigurationStorage itfConfigurationStorage, IMedia itfMedia, IUserAccount itfUserAccount, IP2P itfP2P)
	{
		m_itfCallControl           = itfCallControl;
		m_itfConnections           = itfConnections;
		
		m_itfUserAlert             = itfUserAlert;
		m_itfConfigurationStorage  = itfConfigurationStorage;
		m_itfMedia                 = itfMedia;
		m_itfUserAccount           = itfUserAccount;
		m_itfP2P                   = itfP2P;
		
		// Init native library
		Init();
	}
	
	/**
	 * Entry points into the library. Init(...) calls the no-argument Init after storing the
	 * handlers; Exit is not called anywhere in this class.
	 */
	public native int Init();
	public native int Exit();
	
	// Methods called from Native Library to Java level
	
	//
	// Call Control
	//
	
	public void CallcontrolRinging(int iSystemReference)
	{
		Debug.Trace(this, "CallcontrolRinging - iSystemReference=%d", iSystemReference);
		// The int reference is passed on unchanged, so the handler can match it with the call it
		// started.
		m_itfCallControl.Ringing(iSystemReference);
	}

	public void CallcontrolConnected(int iSystemReference)
	{
		Debug.Trace(this, "CallcontrolConnected - iSystemReference=%d", iSystemReference);
		m_itfCallControl.Connected(iSystemReference);
	}

	public void CallcontrolEnd(int iSystemReference, int iEndCause)
	{
		Debug.Trace(this, "CallcontrolEnd - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
		// iEndCause is forwarded as a raw int; no enum conversion takes place here.
		m_itfCallControl.End(iSystemReference, iEndCause);
	}
	
	//
	// Connections
	//
	
	public boolean ConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr)
	{
		Debug.Trace(this, "ConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
		// The handler's boolean goes straight back to native code and tells it whether the
		// connection attempt was started.
		return m_itfConnections.IConnectionsStartTcpConnection(iSystemReference, sTargetAddress, iPortNr);
	}
	
	public boolean ConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName)
	{
		Debug.Trace(this, "ConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
		// Same as the TCP case, plus the service name the handler needs for the SSL session.
		return m_itfConnections.IConnectionsStartSslConnection(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
	}
	
	public boolean ConnectionsStartUdpConnection(int iSystemReference, String sTargetIpAddress, int iPortNr)
	{
		Debug.Trace(this, "ConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetIpAddress, iPortNr);
		return m_itfConnections.IConnectionsStartUdpConnection(iSystemReference, sTargetIpAddress, iPortNr);
	}
	
	public void ConnectionsCancelConnection(int iSystemReference)
	{
		Debug.Trace(this, "ConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
		m_itfConnections.IConnectionsCancelConnection(iSystemReference);
	}
	
	/**
	 * Unlike the other connection calls, this one is not traced. The size is passed separately
	 * from the array, so the handler gets both abData and iDataSize as native code supplied them.
	 */
	public void ConnectionsSendData(int iSystemReference, byte abData[], int iDataSize)
	{
		m_itfConnections.IConnectionsSendData(iSystemReference, abData, iDataSize);
	}
	
	public boolean ConnectionsDnsQuery(int iSystemReference, String sTargetName)
	{
		Debug.Trace(this, "ConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
		// The boolean tells native code whether the lookup was started; any answer has to come
		// back by another route.
		return m_itfConnections.IConnectionsDnsQuery(iSystemReference, sTargetName);
	}
	
	//
	// User Alert
	//	
	public void UserAlertAlert(String sAlertMessage)
	{
		// Forwarded without tracing. Alert and Status differ only in which handler method receives
		// the text.
		m_itfUserAlert.IUserAlertAlert(sAlertMessage);
	}
	
	public void UserAlertStatus(String sAlertMessage)
	{
		m_itfUserAlert.IUserAlertStatus(sAlertMessage);
	}
	
	//
	// Media
	//
	
	public void MediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating)
	{
		// Both sample rates and the calibration flag are passed on untouched.
		m_itfMedia.IMediaStartMicrophoneAndSpeaker(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, bIsCalibrating);
	}
	
	public void MediaStopMicrophoneAndSpeaker()
	{
		m_itfMedia.IMediaStopMicrophoneAndSpeaker();
	}
	
	// This function makes it possible to use the EchoCanceller or not
	boolean MediaEnableEchoCanceler()
	{
		// JNI calls ignore Java access rules, so native code can reach these package-private
		// switches. The decision comes from the device-info singleton, not from the media handler.
		return CDeviceInfo.getInstance().EnableEchoCanceler();
	}
	
	// This function makes it possible to use the EchoSuppression instead of EchoCanceller
	boolean MediaEnableEchoSuppressionOnly()
	{
		return CDeviceInfo.getInstance().UseEchoSuppressionOnly();
	}
	
	// This function makes it possible to enable / disable SpeakerUpsampling
	// Decision is always TRUE
	boolean MediaEnableSpeakerUpsampling()
	{
		// The switch is constant; no device data is consulted.
		return true;
	}

	// This function makes it possible to enable / disable Boost on OutputDevice speaker
	boolean MediaEnableSpeakerBoost()
	{
		// Asks the phone-specific singleton whether the speaker volume should be boosted.
		return PhoneSpecific.Instance().boostSpeakerVolume();
	}
	
	//
	// Configuration Storage
	//
	
	public int ConfigurationStorageGetMsTimestamp()
	{
		// A millisecond timestamp returned as an int, exactly as the storage handler reports it.
		return m_itfConfigurationStorage.IConfigurationStorageGetMsTimestamp();
	}
	
	public int ConfigurationStorageGetLanguage()
	{
		// The language enum is turned into its int id, because native code only receives numbers.
		return m_itfConfigurationStorage.IConfigurationStorageGetLanguage().getId();
	}
	
	public void ConfigurationStorageGetApplicationInfo()
	{
		Debug.Trace(this, "ConfigurationStorageGetApplicationInfo");

		// Declare object and let the storage fill it
		IConfigurationStorage.CApplicationInfo cApplicationInfo = new IConfigurationStorage.CApplicationInfo();
		// The handler fills the holder object in place. This method does not check whether it
		// succeeded before pushing the result.
		m_itfConfigurationStorage.IConfigurationStorageGetApplicationInfo(cApplicationInfo);

		Debug.Trace(this, "ConfigurationStorageGetApplicationInfo - cApplicationInfo=%s", cApplicationInfo.toString());
		// The two enum fields are sent as their ids, and the version numbers and description are
		// sent as they are. The push happens before this void method returns.
		setConfigurationStorageGetApplicationInfoResult(cApplicationInfo.eApplicationType.getId(),
														cApplicationInfo.ePlatform.getId(),
														cApplicationInfo.iMajor,
														cApplicationInfo.iMinor,
														cApplicationInfo.iBuild,
														cApplicationInfo.sApplicationDescription);
	}
	
	public boolean ConfigurationStorageSettingGet(byte barrEncryptionKey[], String sKey)
	{
		boolean bSucceed;

		// barrEncryptionKey.length is read for the trace, so a null key throws
		// NullPointerException before the handler is consulted.
		Debug.Trace(this, "ConfigurationStorageSettingGet - barrEncryptionKey=%s(%d), sKey=%s", barrEncryptionKey, barrEncryptionKey.length, sKey);

		// Declare object and fill in sKey
		IConfigurationStorage.CSetting cSetting = new IConfigurationStorage.CSetting();
		cSetting.sKey = sKey;
		
		// If IConfigurationStorageSettingGet succeeds then call setConfigurationStorageSettingGetResult
		if (m_itfConfigurationStorage.IConfigurationStorageSettingGet(barrEncryptionKey, cSetting))
		{
			// The value reaches native code only on success. On failure nothing is pushed and
			// false is returned, so native code should not read a result.
			setConfigurationStorageSettingGetResult(cSetting.sValue);
			bSucceed = true;
		}
		else
		{
			Debug.Trace(this, "ConfigurationStorageSettingGet - not found sKey=" + sKey);
			bSucceed = false;
		}
		
		return bSucceed;
	}
	
	public void ConfigurationStorageSettingSet(byte barrEncryptionKey[], String sKey, String sValue)
	{
		Debug.Trace(this, "ConfigurationStorageSettingSet - barrEncryptionKey=%s(%d), sKey=%s, sValue=%s", barrEncryptionKey, barrEncryptionKey.length, sKey, sValue);

		// Declare object and fill in sKey and sValue
		IConfigurationStorage.CSetting cSetting = new IConfigurationStorage.CSetting();
		cSetting.sKey   = sKey;
		cSetting.sValue = sValue;
		
		// No result is reported back; the handler's outcome is not visible to native code.
		m_itfConfigurationStorage.IConfigurationStorageSettingSet(barrEncryptionKey, cSetting);
	}
	
	public void ConfigurationStorageGetUniqueNr()
	{
		// Declare object
		IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
		
		// Get UniqueNr
        m_itfConfigurationStorage.IConfigurationStorageGetUniqueNr(uniqueNr);
        Debug.Trace(this, "GetUniqueNr: uniqueNr.sNumber=" + uniqueNr.sNumber);

        // Always pushed, even if the handler left sNumber unset.
        setConfigurationStorageGetUniqueNrResult(uniqueNr.sNumber);
	}
	
	public boolean ConfigurationStorageGetUserAccount(byte barrEncryptionKey[])
	{
		boolean bSucceed;
		IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();

		if (m_itfConfigurationStorage.IConfigurationStorageGetUserAccount(barrEncryptionKey, account))
		{
			// Only the user name is traced. The password goes straight to the native setter.
			Debug.Trace(this, "GetUserAccount: user=" + account.sUserName);
			setConfigurationStorageGetUserAccountResult(account.sUserName, account.sPassword);
			bSucceed = true;
		}
		else
		{
			Debug.Trace(this, "GetUserAccount: failed!");
			bSucceed = false;
		}
		return bSucceed;
	}
	
	public boolean ConfigurationStorageStoreUserAccount(byte barrEncryptionKey[], String sUserName, String sPassword)
	{
		// Stays false unless the handler reports that the account was stored.
		boolean bSucceed = false;
		Debug.Trace(this, "StoreUserAccount: sUserName=" + sUserName);
		
		// Declare object and fill in sUserName and sPassword
		IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
		account.sPassword = sPassword;
		account.sUserName = sUserName;
				
		if (m_itfConfigurationStorage.IConfigurationStorageStoreUserAccount(barrEncryptionKey, account))
		{
			bSucceed = true;
		}
		else
		{
			Debug.Trace(this, "StoreUserAccount: failed!");
		}
		
		return bSucceed;
	}
	
	public boolean ConfigurationStorageLoadProxyIpAddressArray(byte barrEncryptionKey[])
	{
		boolean bSucceed = false;
		
		// Create IpAddress array
		List<IConfigurationStorage.CProxyAddress> acAddresses = new ArrayList<IConfigurationStorage.CProxyAddress>();
				
		// Get array
		if (m_itfConfigurationStorage.IConfigurationStorageLoadProxyIpAddressArray(barrEncryptionKey, acAddresses))
		{			
			// Declare three arrays to pass all information
			String arrSslServiceNames[]   = new String [acAddresses.size()];
			// Three parallel arrays that share an index; entry i of each describes the same proxy.
			// For example, a list of two addresses gives three arrays of length 2, filled in list
			// order.
			String arrIpAddresses[]       = new String [acAddresses.size()];
			int    arrPorts[]             = new int    [acAddresses.size()];
			
			// Put all addresses in seperate array for the native level
			int i = 0;
			// The iterator walks the list in order while i moves in step, so i ends equal to
			// acAddresses.size().
			Iterator<IConfigurationStorage.CProxyAddress> itAddress = acAddresses.iterator();
			while (itAddress.hasNext())
			{
				IConfigurationStorage.CProxyAddress cAddress = itAddress.next();
				arrSslServiceNames[i]  = cAddress.sSslServiceName;
				arrIpAddresses[i]      = cAddress.sIpAddress;
				arrPorts[i]            = cAddress.iPortNr;
				i++;
				Debug.Trace(this, "LoadProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n",
						          cAddress.sSslServiceName, cAddress.sIpAddress, cAddress.iPortNr);
			}
			
			// The count is passed alongside the arrays and always equals their length. A
			// successful but empty load sends three empty arrays with count 0 and still returns
			// true.
			setConfigurationStorageLoadProxyIpAddressArrayResult(arrSslServiceNames, arrIpAddresses, arrPorts, acAddresses.size());
			bSucceed = true;
		}
		else
		{
			// When loading fails, nothing is pushed to native code.
			Debug.Trace(this, "LoadProxyIpAddressArray: failed!");
		}
		return bSucceed;
	}
	
	public void ConfigurationStorageStoreProxyIpAddressArray(byte barrEncryptionKey[], String arrIpAddresses[], String arrSslServiceNames[], int arrPorts[], int iAddressArraySize)
	{
		// iAddressArraySize decides the length. Each input array must hold at least that many
		// entries, or the loop throws ArrayIndexOutOfBoundsException. The parameter order here
		// puts IP addresses before service names, while the load result sends service names first.
		IConfigurationStorage.CProxyAddress acProxyAddresses[] = new IConfigurationStorage.CProxyAddress[iAddressArraySize];
		
		// A size of 0 stores an empty array.
		for (int i=0; i<iAddressArraySize; i++)
		{
			acProxyAddresses[i]              = new IConfigurationStorage.CProxyAddress(); 
			acProxyAddresses[i].sIpAddress   = arrIpAddresses[i];
			acProxyAddresses[i].iPortNr      = arrPorts[i];
			acProxyAddresses[i].sSslServiceName = arrSslServiceNames[i];			
			Debug.Trace(this, "StoreProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n",
		                      acProxyAddresses[i].sSslServiceName, acProxyAddresses[i].sIpAddress, acProxyAddresses[i].iPortNr);
		}
		
		// No result is reported back to native code.
		m_itfConfigurationStorage.IConfigurationStorageStoreProxyIpAddressArray(barrEncryptionKey, acProxyAddresses);
	}
	
	public boolean ConfigurationStorageLoadWellKnownIpAddressArray(byte barrEncryptionKey[], String sServerName)
	{
		boolean bSucceed = false;
		
		// Create IpAddress array
		List<IConfigurationStorage.CWellKnownAddress> acAddresses = new ArrayList<IConfigurationStorage.CWellKnownAddress>();
				
		// Get array
		if (m_itfConfigurationStorage.IConfigurationStorageLoadWellKnownIpAddressArray(barrEncryptionKey, sServerName, acAddresses))
		{			
			// Declare two arrays to pass all information
			String arrIpAddresses[] = new String[acAddresses.size()];
			// Two parallel arrays of the same length, indexed the same way as in the proxy loader.
			int    arrPorts[]       = new int   [acAddresses.size()];
			
			// Put all addresses in seperate array for the native level
			int i = 0;
			Iterator<IConfigurationStorage.CWellKnownAddress> itAddress = acAddresses.iterator();
			while (itAddress.hasNext())
			{
				IConfigurationStorage.CWellKnownAddress cAddress = itAddress.next();
				arrIpAddresses[i]  = cAddress.sIpAddress;
				arrPorts[i]        = cAddress.iPortNr;
				i++;
			}
			
			// As with proxies, a successful empty load sends empty arrays with count 0. When
			// loading fails, nothing is pushed, and no failure trace is written.
			setConfigurationStorageLoadWellKnownIpAddressArrayResult(arrIpAddresses, arrPorts, acAddresses.size());
			bSucceed = true;
		}
		return bSucceed;
	}
	
	public void ConfigurationStorageStoreWellKnownIpAddressArray(byte barrEncryptionKey[], String sServerName, String arrIpAddresses[], int arrPorts[], int iAddressArraySize)
	{
		// Array entries are read up to iAddressArraySize, so both arrays must be at least that
		// long.
		IConfigurationStorage.CWellKnownAddress acAddresses[] = new IConfigurationStorage.CWellKnownAddress[iAddressArraySize];
		
		for (int i=0; i<iAddressArraySize; i++)
		{
			acAddresses[i]            = new IConfigurationStorage.CWellKnownAddress(); 
			acAddresses[i].sIpAddress = arrIpAddresses[i];
			acAddresses[i].iPortNr    = arrPorts[i];
		}
		
		// sServerName chooses which list the handler stores; no result is reported back.
		m_itfConfigurationStorage.IConfigurationStorageStoreWellKnownIpAddressArray(barrEncryptionKey, sServerName, acAddresses);
	}
	
	public String ConfigurationStorageGetDeviceInfoModel()
	{
		// Read directly from android.os.Build rather than from the storage handler.
		return android.os.Build.MODEL;
	}
	
	public String ConfigurationStorageGetDeviceInfoVersion()
	{
		// The Android release string, for example "4.4".
		return android.os.Build.VERSION.RELEASE;
	}
	
	//
	// Localization
	//
	
	public String LocalizationFormatDate(int iYear, int iMonth, int iDay)
	{
	    // The Date constructor takes the year as an offset from 1900 and counts months from 0, so
	    // iMonth 0 means January. Out-of-range values roll over; day 32 of month 0 becomes
	    // February 1.
	    Date cDate = new Date(iYear-1900, iMonth, iDay);
	    // Uses the default style and locale, so the text differs between devices.
	    DateFormat dateFormat = DateFormat.getDateInstance();
	    return dateFormat.format(cDate); 
	}
	
	public String LocalizationFormatDateTime(int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
	{
	    Date cDate = new Date(iYear-1900, iMonth, iDay, iHour, iMinute, iSecond);
	    // Date and time are formatted in the default locale and time zone.
	    DateFormat dateFormat = DateFormat.getDateTimeInstance();
	    return dateFormat.format(cDate); 
	}
	
	public String LocalizationFormatSaldo(float fSaldo, String sCurrency)
	{
	    DecimalFormat cDec;
	    
	    // Create decimal format
		cDec = new DecimalFormat("####0.00");
		
		// Get currency symbol
		String sCurrencySymbol = sCurrency;
		// Codes are matched ignoring case, so "eur" becomes the euro sign. A replaced symbol
		// matches none of the later codes, so at most one replacement happens. Any other code,
		// such as "CHF", is kept as given, and a null code throws NullPointerException.
		if (sCurrencySymbol.compareToIgnoreCase("EUR") == 0) sCurrencySymbol = "\u20ac";
		if (sCurrencySymbol.compareToIgnoreCase("GBP") == 0) sCurrencySymbol = "\u00a3";
		if (sCurrencySymbol.compareToIgnoreCase("USD") == 0) sCurrencySymbol = "$";
		
		// Format pattern
		return sCurrencySymbol + " " + cDec.format(fSaldo);	
	}
	
	//
	// User Accounts
	//
	
	public void UserAccountCreateAccountResult(int iConnectionType, boolean bSuccess, int iError, int iErrorCode)
	{
		// The trace turns bSuccess into text; the values forwarded to the handler are unchanged.
		Debug.Trace(this, "UserAccountCreateAccountResult - iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d",
    			iConnectionType, bSuccess?"true":"false", iError, iErrorCode);

		// Unlike UserAccountUserLogonResult, this parse is not wrapped in a catch, so anything it
		// throws reaches the native caller.
		m_itfUserAccount.IUserAccountCreateAccountResult(IUserAccount.ConnectionType.parse(iConnectionType), bSuccess, iError, iErrorCode);
	}

	public void UserAccountUserLogonResult(int iConnectType, int iUserState)
	{
		Debug.Trace(this, "UserAccountUserLogonResult - iConnectType=%d, iUserState=%d", iConnectType, iUserState);
		try
		{
			// Both codes are parsed before the handler is called. If either is invalid, the
			// handler receives nothing and the failure is only traced.
			IUserAccount.ConnectionType eConnectionType = IUserAccount.ConnectionType.parse(iConnectType);
			IUserAccount.UserState      eUserState      = IUserAccount.UserState.parse(iUserState);
		
			m_itfUserAccount.IUserAccountUserLogonResult(eConnectionType, eUserState);
		}
		catch (InvalidParameterException ex)
		{
			// InvalidParameterException is unchecked, so without this catch it would travel up
			// into the native caller.
			Debug.Trace(this, "Exception caught: %s", ex.toString());
		}
		
	}

	public void UserAccountBalanceInformationString(String sUserBalanceInfo)
	{
		Debug.Trace(this, "UserAccountBalanceInformationString - sUserBalanceInfo=%s", sUserBalanceInfo);
		// This String version forwards preformatted text; the float overload below builds the same
		// kind of text itself.
		m_itfUserAccount.IUserAccountUserBalanceInformationString(sUserBalanceInfo);
	}
	
	public void UserAccountRegistrationFailed(int iError, int iErrorCode)
	{
		Debug.Trace(this, "UserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
		m_itfUserAccount.IUserAccountRegistrationFailed(iError, iErrorCode);
	}
	
	public void UserAccountValidateVerificationCodeResult(int iConnectionType, boolean bSuccess, int iError, int iErrorCode)
	{
		Debug.Trace(this, "UserAccountValidateVerificationCodeResult - iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d",
						  iConnectionType, bSuccess?"true":"false", iError, iErrorCode);

		// The connection type is parsed without a catch, as in UserAccountCreateAccountResult.
		m_itfUserAccount.IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType.parse(iConnectionType), bSuccess, iError, iErrorCode);
	}
	
	public void UserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType)
	{
		Debug.Trace(this, "UserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);
		m_itfUserAccount.IUserAccountNewVerificationCodeResult(iError, iErrorCode, iVerificationType);
	}
	
	public void UserAccountCallRegistrationUrl(String sUrl)
	{
		Debug.Trace(this, "UserAccountCallRegistrationUrl - sUrl=%s", sUrl);
		m_itfUserAccount.IUserAccountCallRegistrationUrl(sUrl);
	}
	
	public void UserAccountValidateVerificationCode(int type)
	{
		Debug.Trace(this, "UserAccountValidateVerificationCode - type=%d", type);
		// The int type is forwarded without any enum conversion.
		m_itfUserAccount.IValidateVerificationCode(type);
	}
	
	public int UserAccountGetWxxProductNumber()
	{        
		Debug.Trace(this, "UserAccountGetWxxProductNumber");
        // Return values in this group come back to native code unchanged from the user-account
        // handler.
        return m_itfUserAccount.IUserAccountGetWxxProductNumber();
	}
	
	public String UserAccountGetDeviceIdentifier()
	{
		Debug.Trace(this, "UserAccountGetDeviceIdentifier");
		return m_itfUserAccount.IUserAccountGetDeviceIdentifier();
	}
	
	public void UserAccountGetPushToken()
	{
		Debug.Trace(this, "UserAccountGetPushToken");
		// Void call; any token produced has to reach native code another way.
		m_itfUserAccount.IUserAccountGetPushToken();
	}
	
	public int UserAccountGetConnectionType()
	{
		Debug.Trace(this, "UserAccountGetConnectionType");
		return m_itfUserAccount.IUserAccountGetConnectionType();
	}
	
	public void UserAccountGetContactList()
	{
		Debug.Trace(this, "UserAccountGetContactList");
		m_itfUserAccount.IUserAccountGetContactList();
	}
	
	/**
	 * Same formatting as LocalizationFormatSaldo, for example (12.5, "usd") gives "$ 12.50", but
	 * the text goes to the account handler instead of being returned.
	 */
	public void UserAccountUserBalanceInformationString(float fSaldo, String sCurrency)
	{
	    DecimalFormat cDec;
	    
	    // Create decimal format
		cDec = new DecimalFormat("####0.00");
		
		// Get currency symbol
		String sCurrencySymbol = sCurrency;
		if (sCurrencySymbol.compareToIgnoreCase("EUR") == 0) sCurrencySymbol = "\u20ac";
		if (sCurrencySymbol.compareToIgnoreCase("GBP") == 0) sCurrencySymbol = "\u00a3";
		if (sCurrencySymbol.compareToIgnoreCase("USD") == 0) sCurrencySymbol = "$";
		
		// Format pattern
		m_itfUserAccount.IUserAccountUserBalanceInformationString(sCurrencySymbol + " " + cDec.format(fSaldo));
	}

	//
	//P2P
	//
	
	public void P2PIncommingSession(int iSystemReference, int iSessionType, String sOtherParty, String sOtherPartyName, String sInformation)
	{
		Debug.Trace(this, "P2PIncommingSession - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s sInformation=%s", iSystemReference, iSessionType, sOtherParty, sOtherPartyName, sInformation);
		// The session type is parsed into IP2P.SessionType before forwarding. The other fields
		// pass through as they are, and iSystemReference lets the handler track the session.
		m_itfP2P.IP2PIncommingSession(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sOtherPartyName, sInformation);
	}
	
	public void P2PEndSession(int iSystemReference, int iSessionType, String sOtherParty, String sInformation)
	{
		Debug.Trace(this, "P2PEndSession - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", iSystemReference, iSessionType, sOtherParty, sInformation);
		// Each P2P event below follows this pattern: trace, parse the session type, then forward.
		m_itfP2P.IP2PEndSession(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sInformation);
	}
	
	public void P2PSessionAlerting(int iSystemReference, int iSessionType, String sOtherParty, String sInformation)
	{
		Debug.Trace(this, "P2PSessionAlerting - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", iSystemReference, iSessionType, sOtherParty, sInformation);
		m_itfP2P.IP2PSessionAlerting(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sInformation);
	}
	
	public void P2PSessionAccepted(int iSystemReference, int iSessionType, String sOtherParty, String sInformation)
	{
		Debug.Trace(this, "P2PSessionAccepted - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", iSystemReference, iSessionType, sOtherParty, sInformation);
		m_itfP2P.IP2PSessionAccepted(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sInformation);
	}
	
	public void P2PSessionError(int iSystemReference, int iSessionType, String sOtherParty, String sErrorString)
	{
		Debug.Trace(this, "P2PSessionError - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sErrorString=%s", iSystemReference, iSessionType, sOtherParty, sErrorString);
		m_itfP2P.IP2PSessionError(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sErrorString);
	}
	
	public void P2PSessionServerInformation(int iSystemReference, int iSessionType, String sOtherParty, String sServerInformation)
	{
		Debug.Trace(this, "P2PSessionServerInformation - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sServerInformation=%s", iSystemReference, iSessionType, sOtherParty, sServerInformation);
		m_itfP2P.IP2PSessionServerInformation(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sServerInformation);
	}
	
	public void P2PCallStatistics(int iSessionType, String sOtherParty, String sOtherPartyName, int iCallResult)
	{
		Debug.Trace(this, "P2PCallStatistics - iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s, iCallResult=%d", iSessionType, sOtherParty, sOtherPartyName, iCallResult);

		// Both the session type and the call result are parsed. Unlike the other P2P events, no
		// system reference is sent.
		m_itfP2P.IP2PCallStatistics(IP2P.SessionType.parse(iSessionType), sOtherParty, sOtherPartyName, IP2P.CallResult.parse(iCallResult));
	}
	
	public boolean P2PAllowCpuIntenseCodec()
	{
		// As with the echo switches, the answer comes from the device-info singleton.
		return CDeviceInfo.getInstance().UseCpuIntensiveCodec();
	}
	
	// This function returns the SystemReference
	public int getFrameworkReference()
	{
		// Returns the field as it stands; it is 0 if nothing has written it.
		return m_iSystemReference;
	}

	// Methods called from Java level to Native Library
	
	// Configuration Storage
	private native void setConfigurationStorageSettingGetResult(String sValue);
	/**
	 * Each setter is called from inside the Java method that answers the matching native request,
	 * before that method returns, and never by itself.
	 */
	private native void setConfigurationStorageGetUniqueNrResult(String sNumber);
	private native void setConfigurationStorageGetUserAccountResult(String sUserName, String sPassword);
	private native void setConfigurationStorageGetApplicationInfoResult(int    iApplicationType,
																	    int    iPlatform,
																        int    iMajor, 
																        int    iMinor, 
																        int    iBuild,
																        String sApplicationDescription);
	/**
	 * The arrays are parallel, and iAddressCount equals their length.
	 */
	private native void setConfigurationStorageLoadProxyIpAddressArrayResult(String arrSslServiceNames[], String arrIpAddresses[], int arrPorts[], int iAddressCount);
	private native void setConfigurationStorageLoadWellKnownIpAddressArrayResult(String arrIpAddresses[], int arrPorts[], int iAddressCount);
}

/*
 * Acts as the Android application object and hub of the VoIP client: it holds the control objects,
 * builds them in onCreate, starts and stops the shared services, and implements the seven
 * common-codebase callback interfaces by forwarding each call to one control. onCreate must run
 * first, because it creates every control and then wires their cross-references with
 * SetDependencies. Start and every forwarding method dereference those fields. Start brings up the
 * resolvers, the event store, connectivity and the stored account before handing this object to
 * mVCCBControl. Stop tears these down, and mStarted keeps either one from running twice in a row.
 */
package solredor.MobileVoip;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import solredor.JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.Connections.IConnections;
import solredor.JavaVoipCommonCodebaseItf.Media.IMedia;
import solredor.JavaVoipCommonCodebaseItf.P2P.IP2P;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAlert.IUserAlert;

import java.util.List;

/**
 * The application.
 */
public abstract class MobileApplication extends Application implements
		ICallControl, IConfigurationStorage, IConnections, IMedia, IUserAlert,
		IUserAccount, IP2P {
	/**
	 * True between a completed Start and the next Stop; Start and Stop both test it, so repeated
	 * calls do nothing.
	 */
	private boolean mStarted = false;

	/**
	 * Counts how many times Start has actually run, including runs after a Stop; for example
	 * Start, Stop, Start leaves it at 2, which makes the second Start log its warning.
	 */
	private int mStarts = 0;

	/**
	 * The public control fields below stay null until onCreate assigns them, so nothing may read
	 * them before the application has been created.
	 */
	public AppCallControl mCallControl;

	public AppUserControl mUserControl;

	public AppMediaControl mMediaControl;

	public AppTabControl mTabControl;

	public AppConnectivityControl mConnectivityControl;

	public AppConfigurationControl mConfigurationControl;

	/**
	 * Set to null in onCreate and passed as that null into mUserControl's dependencies.
	 */
	public PushControl mPushControl;

	public AppContactsControl mContactsControl;

	public AppToneControl mToneControl;

	public AppVCCBControl mVCCBControl;

	/**
	 * Static, so it is shared by the whole process and overwritten by every constructor call.
	 */
	public static Class<?> mAppTabActivityClass;

	/**
	 * The constructor's values are kept in the fields below until onCreate hands them to the
	 * controls that need them.
	 */
	private int mWxxProductNumber;

	private Platform mPlatform;

	private ApplicationType mApplicationType;

	private String mApplicationDescription;

	private String mCallLogLabel;

	private Class<?> mCallActivityClass;

	/**
	 * Android resource ids, passed unchanged to AppCallControl in onCreate.
	 */
	private int mR_drawable_sym_action_call;

	private int mR_layout_custom_notification;

	private int mR_drawable_ic_dial_phone_number_green;

	private int mR_id_custom_content_text;

	private int mR_id_custom_content_image;

	/**
	 * Only stores its arguments; nothing is built here, since the controls are created in onCreate
	 * once the application context is attached.
	 */
	public MobileApplication(int wxxProductNumber,
			ApplicationType applicationType, Platform platform,
			String applicationDescription, String callLogLabel,
			Class<?> appTabActivityClass, Class<?> callActivityClass,
			int r_drawable_sym_action_call, int r_layout_custom_notification,
			int r_drawable_ic_dial_phone_number_green,
			int r_id_custom_content_text, int r_id_custom_content_image) {
		mAppTabActivityClass = appTabActivityClass;
		mWxxProductNumber = wxxProductNumber;
		mPlatform = platform;
		mApplicationType = applicationType;
		mApplicationDescription = applicationDescription;
		mCallLogLabel = callLogLabel;
		mAppTabActivityClass = appTabActivityClass;
		mCallActivityClass = callActivityClass;
		mR_drawable_ic_dial_phone_number_green = r_drawable_ic_dial_phone_number_green;
		mR_drawable_sym_action_call = r_drawable_sym_action_call;
		mR_id_custom_content_image = r_id_custom_content_image;
		mR_id_custom_content_text = r_id_custom_content_text;
		mR_layout_custom_notification = r_layout_custom_notification;
	}

	@Override
	public void onCreate() {
		Debug.Trace(this,
				"onCreate - ************** MobileApplication **************");
		super.onCreate();

		// Every control is constructed before any is wired, because the SetDependencies calls
		// below refer to one another in cycles. The call and user controls point at each other,
		// and connectivity points at both, so all the objects must exist first.
		mPushControl = null;
		mContactsControl = new AppContactsControl(this);
		mToneControl = new AppToneControl(this);
		mVCCBControl = new AppVCCBControl(this);
		// The call control receives the call log label, the call activity class and the
		// notification resource ids captured by the constructor.
		mCallControl = new AppCallControl(this, mCallLogLabel, mCallActivityClass,
				mR_drawable_sym_action_call, mR_layout_custom_notification,
				mR_drawable_ic_dial_phone_number_green,
				mR_id_custom_content_text, mR_id_custom_content_image);
		mUserControl = new AppUserControl(this, mWxxProductNumber);
		mMediaControl = new AppMediaControl(this);
		mConnectivityControl = new AppConnectivityControl(this);
		mTabControl = new AppTabControl(this);
		mConfigurationControl = new AppConfigurationControl(this,
				mApplicationType, mPlatform, mApplicationDescription);

		// CallLogResolver.instance is handed over here, but it is not started until Start runs.
		mCallControl.SetDependencies(mToneControl, mUserControl,
				mConnectivityControl, CallLogResolver.instance);
		mUserControl.SetDependencies(mCallControl, mTabControl,
				mConfigurationControl, mConnectivityControl, mPushControl);
		mConnectivityControl.SetDependencies(mCallControl, mUserControl);
		mConfigurationControl.SetDependencies(mUserControl);
	}

	public boolean IsStarted() {
		return mStarted;
	}

	/**
	 * Returns true only when this call performed the start-up and false when the application was
	 * already running, so callers such as MobileApplicationActivity.getRunningApp can call it on
	 * every visit.
	 */
	public boolean Start() {
		boolean fResult;
		if (!mStarted) {
			mStarts++;
			// Reached only on a restart after Stop, because a running application returns false
			// before the counter is incremented.
			if (mStarts > 1) {
				Debug.Trace(this,
						"Start - ************** APPLICATION IS STARTED MORE THAN ONCE **************");
			}
			Debug.Trace(this,
					"Start - ************** APPLICATION IS STARTING **************");
			// Clears notifications left over from an earlier run before the resolvers and the
			// event store start with the application context.
			CancelAllNotifications();
			ContactResolver.instance.Start(this.getApplicationContext());
			EventDbs.instance.Start(this.getApplicationContext());
			CallLogResolver.instance.Start(this.getApplicationContext());

			// Connectivity is started ahead of the account lookup and the VCCB core start.
			mConnectivityControl.Start();

			CAccount cAccount = new CAccount();
			// Loads the stored account into cAccount with a null encryption key; the boolean
			// result is not checked, so the user name and password copied below are whatever
			// cAccount holds after the call.
			mConfigurationControl.IConfigurationStorageGetUserAccount(null,
					cAccount);

			UserAccountInfo uai = new UserAccountInfo();
			uai.sPassword = cAccount.sPassword;
			uai.sUserName = cAccount.sUserName;
			mUserControl.SetCurrentAccountInfo(uai);

			// Passes this application for all seven parameters, so the core reaches the controls
			// through the forwarding methods below.
			mVCCBControl.Start(this, this, this, this, this, this, this);

			// Set only after every step above has returned; if one of them throws, mStarted stays
			// false while mStarts has already grown.
			mStarted = true;
			Debug.Trace(this,
					"Start - ************** APPLICATION WAS STARTED **************");
			fResult = true;
		} else {
			fResult = false;
		}

		return fResult;
	}

	/**
	 * Does nothing unless started. It stops the resolvers, the VCCB core, the event store and
	 * connectivity, and clears mStarted last so a later Start runs the full sequence again.
	 */
	public void Stop() {
		if (mStarted) {
			Debug.Trace(this,
					"Stop - ************** APPLICATION IS STOPPING **************");
			ContactResolver.instance.Stop();
			CallLogResolver.instance.Stop();
			mVCCBControl.Stop();
			EventDbs.instance.Stop();
			mConnectivityControl.Stop();
			// Notifications are cleared again so none outlast the stopped services.
			CancelAllNotifications();
			Debug.Trace(this,
					"Stop - ************** APPLICATION WAS STOPPED **************");
			mStarted = false;
		}
	}

	/**
	 * NotificationManager.cancelAll removes every notification this application has posted; it is
	 * called both at start and at stop.
	 */
	void CancelAllNotifications() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancelAll();
	}

	/****************************************************************************
	 * IUserAccount and IUserAlert implementation: Forward all calls to
	 * mUserControl
	 ****************************************************************************/

	@Override
	public void IUserAccountCreateAccountResult(ConnectionType ConnectionType,
			boolean bSuccess, int iError, int iErrorCode) {
		// These forwarders, like all the later ones, dereference a control field set in onCreate
		// and add no logic of their own, so behaviour and return values come entirely from the
		// target control.
		mUserControl.IUserAccountCreateAccountResult(ConnectionType, bSuccess,
				iError, iErrorCode);
	}

	@Override
	public void IUserAccountUserLogonResult(ConnectionType ConnectionType,
			UserState UserState) {
		mUserControl.IUserAccountUserLogonResult(ConnectionType, UserState);
	}

	@Override
	public void IUserAccountUserBalanceInformationString(
			String sUserBalanceInformationString) {
		mUserControl
				.IUserAccountUserBalanceInformationString(sUserBalanceInformationString);
	}

	@Override
	public void IUserAccountRegistrationFailed(int iError, int iErrorCode) {
		mUserControl.IUserAccountRegistrationFailed(iError, iErrorCode);
	}

	@Override
	public void IUserAccountValidateVerificationCodeResult(
			ConnectionType ConnectionType, boolean bSuccess, int iError,
			int iErrorCode) {
		mUserControl.IUserAccountValidateVerificationCodeResult(
				ConnectionType, bSuccess, iError, iErrorCode);
	}

	@Override
	public void IUserAccountNewVerificationCodeResult(int iError,
			int iErrorCode, int iVerificationType) {
		mUserControl.IUserAccountNewVerificationCodeResult(iError, iErrorCode,
				iVerificationType);
	}

	@Override
	public void IUserAccountCallRegistrationUrl(String sUrl) {
		mUserControl.IUserAccountCallRegistrationUrl(sUrl);
	}

	@Override
	public void IValidateVerificationCode(int type) {
		mUserControl.IValidateVerificationCode(type);
	}

	@Override
	public int IUserAccountGetWxxProductNumber() {
		// Returns the control's value, not the mWxxProductNumber field held here, although
		// onCreate passes that field to AppUserControl.
		return mUserControl.IUserAccountGetWxxProductNumber();
	}

	@Override
	public String IUserAccountGetDeviceIdentifier() {
		return mUserControl.IUserAccountGetDeviceIdentifier();
	}

	@Override
	public void IUserAccountGetPushToken() {
		mUserControl.IUserAccountGetPushToken();
	}

	@Override
	public int IUserAccountGetConnectionType() {
		return mUserControl.IUserAccountGetConnectionType();
	}

	@Override
	public void IUserAccountGetContactList() {
		mUserControl.IUserAccountGetContactList();
	}

	@Override
	public void IUserAlertAlert(String sAlertMessage) {
		mUserControl.IUserAlertAlert(sAlertMessage);
	}

	@Override
	public void IUserAlertStatus(String sAlertMessage) {
		mUserControl.IUserAlertStatus(sAlertMessage);
	}

	/****************************************************************************
	 * IMedia implementation: Forward all calls to mMediaControl
	 ****************************************************************************/

	@Override
	public void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz,
			int iSpeakerSampleRateHz, boolean bIsCalibrating) {
		// The microphone and speaker sample rates in hertz are passed through unchanged.
		mMediaControl.IMediaStartMicrophoneAndSpeaker(iMicrophoneSampleRateHz,
				iSpeakerSampleRateHz, bIsCalibrating);
	}

	@Override
	public void IMediaStopMicrophoneAndSpeaker() {
		mMediaControl.IMediaStopMicrophoneAndSpeaker();
	}

	/****************************************************************************
	 * IConnections implementation: Forward to mConnectivityControl
	 ****************************************************************************/

	@Override
	public boolean IConnectionsStartTcpConnection(int iSystemReference,
			String sTargetAddress, int iPortNr) {
		// The boolean results of the connection starters come straight from mConnectivityControl,
		// and iSystemReference is passed through unchanged.
		return mConnectivityControl.IConnectionsStartTcpConnection(
				iSystemReference, sTargetAddress, iPortNr);
	}

	@Override
	public boolean IConnectionsStartSslConnection(int iSystemReference,
			String sTargetAddress, int iPortNr, String sSSlServiceName) {
		return mConnectivityControl.IConnectionsStartSslConnection(
				iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
	}

	@Override
	public boolean IConnectionsStartUdpConnection(int iSystemReference,
			String sTargetIpAddress, int iPortNr) {
		return mConnectivityControl.IConnectionsStartUdpConnection(
				iSystemReference, sTargetIpAddress, iPortNr);
	}

	@Override
	public void IConnectionsCancelConnection(int iSystemReference) {
		mConnectivityControl.IConnectionsCancelConnection(iSystemReference);
	}

	@Override
	public void IConnectionsSendData(int iSystemReference, byte abData[],
			int iDataSize) {
		mConnectivityControl.IConnectionsSendData(iSystemReference, abData,
				iDataSize);
	}

	@Override
	public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName) {
		return mConnectivityControl.IConnectionsDnsQuery(iSystemReference,
				sTargetName);
	}

	/****************************************************************************
	 * IConfigurationStorage implementation: Forward all calls to
	 * mConfigurationControl
	 ****************************************************************************/

	@Override
	public int IConfigurationStorageGetMsTimestamp() {
		// The configuration calls pass encryption keys and out-parameter objects (CSetting,
		// CAccount, lists and arrays) straight through, so filling them is left to
		// mConfigurationControl.
		return mConfigurationControl.IConfigurationStorageGetMsTimestamp();
	}

	@Override
	public Language IConfigurationStorageGetLanguage() {
		return mConfigurationControl.IConfigurationStorageGetLanguage();
	}

	@Override
	public void IConfigurationStorageGetApplicationInfo(
			CApplicationInfo cApplicationInfo) {
		mConfigurationControl
				.IConfigurationStorageGetApplicationInfo(cApplicationInfo);
	}

	@Override
	public boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey,
			CSetting cSetting) {
		return mConfigurationControl.IConfigurationStorageSettingGet(
				barrEncryptionKey, cSetting);
	}

	@Override
	public void IConfigurationStorageSettingSet(byte[] barrEncryptionKey,
			CSetting cSetting) {
		mConfigurationControl.IConfigurationStorageSettingSet(barrEncryptionKey,
				cSetting);
	}

	@Override
	public boolean IConfigurationStorageGetUniqueNr(CUniqueNr cUniqueNr) {
		return mConfigurationControl.IConfigurationStorageGetUniqueNr(cUniqueNr);
	}

	@Override
	public boolean IConfigurationStorageGetUserAccount(byte[] barrEncryptionKey,
			CAccount cAccount) {
		return mConfigurationControl.IConfigurationStorageGetUserAccount(
				barrEncryptionKey, cAccount);
	}

	@Override
	public boolean IConfigurationStorageStoreUserAccount(
			byte[] barrEncryptionKey, CAccount cAccount) {
		return mConfigurationControl.IConfigurationStorageStoreUserAccount(
				barrEncryptionKey, cAccount);
	}

	@Override
	public boolean IConfigurationStorageLoadProxyIpAddressArray(
			byte[] barrEncryptionKey, List<CProxyAddress> listProxyAddress) {
		return mConfigurationControl.IConfigurationStorageLoadProxyIpAddressArray(
				barrEncryptionKey, listProxyAddress);
	}

	@Override
	public void IConfigurationStorageStoreProxyIpAddressArray(
			byte[] barrEncryptionKey, CProxyAddress acProxyAddress[]) {
		mConfigurationControl.IConfigurationStorageStoreProxyIpAddressArray(
				barrEncryptionKey, acProxyAddress);
	}

	@Override
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray(
			byte[] barrEncryptionKey, String sServerName,
			List<CWellKnownAddress> listWellKnownAddress) {
		return mConfigurationControl.IConfigurationStorageLoadWellKnownIpAddressArray(
				barrEncryptionKey, sServerName, listWellKnownAddress);
	}

	@Override
	public void IConfigurationStorageStoreWellKnownIpAddressArray(
			byte[] barrEncryptionKey, String sServerName,
			CWellKnownAddress acWellKnownAddress[]) {
		mConfigurationControl.IConfigurationStorageStoreWellKnownIpAddressArray(
				barrEncryptionKey, sServerName, acWellKnownAddress);
	}

	/****************************************************************************
	 * ICallControl implementation: Forward all calls to mCallControl
	 ****************************************************************************/

	@Override
	public void Ringing(int iSystemReference) {
		// Call progress events and P2P session events both land on mCallControl, the same object
		// that the user and connectivity controls were wired to in onCreate.
		mCallControl.Ringing(iSystemReference);
	}

	@Override
	public void Connected(int iSystemReference) {
		mCallControl.Connected(iSystemReference);
	}

	@Override
	public void End(int iSystemReference, int iEndCause) {
		mCallControl.End(iSystemReference, iEndCause);
	}

	/****************************************************************************
	 * IP2P implementation: Forward all calls to mCallControl
	 ****************************************************************************/

	@Override
	public void IP2PIncommingSession(int iSystemReference,
			SessionType eSessionType, String sOtherParty,
			String sOtherPartyName, String sInformation) {
		mCallControl.IP2PIncommingSession(iSystemReference, eSessionType,
				sOtherParty, sOtherPartyName, sInformation);
	}

	@Override
	public void IP2PEndSession(int iSystemReference, SessionType eSessionType,
			String sOtherParty, String sInformation) {
		mCallControl.IP2PEndSession(iSystemReference, eSessionType, sOtherParty,
				sInformation);
	}

	@Override
	public void IP2PSessionAlerting(int iSystemReference,
			SessionType eSessionType, String sOtherParty, String sInformation) {
		mCallControl.IP2PSessionAlerting(iSystemReference, eSessionType,
				sOtherParty, sInformation);
	}

	@Override
	public void IP2PSessionAccepted(int iSystemReference,
			SessionType eSessionType, String sOtherParty, String sInformation) {
		mCallControl.IP2PSessionAccepted(iSystemReference, eSessionType,
				sOtherParty, sInformation);
	}

	@Override
	public void IP2PSessionError(int iSystemReference,
			SessionType eSessionType, String sOtherParty, String sErrorString) {
		mCallControl.IP2PSessionError(iSystemReference, eSessionType,
				sOtherParty, sErrorString);
	}

	@Override
	public void IP2PSessionServerInformation(int iSystemReference,
			SessionType eSessionType, String sOtherParty, String sErrorString) {
		mCallControl.IP2PSessionServerInformation(iSystemReference, eSessionType,
				sOtherParty, sErrorString);
	}

	@Override
	public void IP2PCallStatistics(SessionType eSessionType,
			String sOtherParty, String sOtherPartyName, CallResult eCallResult) {
		mCallControl.IP2PCallStatistics(eSessionType, sOtherParty,
				sOtherPartyName, eCallResult);
	}
}

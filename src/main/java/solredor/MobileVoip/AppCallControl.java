/*
 * Coordinates the app's calls: outbound VoIP calls tracked in m_eCurrentCallState, peer-to-peer
 * sessions driven through the mP2PState state machine in onP2PEvent, and the device phone line
 * watched by a PhoneStateListener. User actions (StartCall, StartCallSession, AcceptSession and
 * the like) and engine callbacks (Ringing, Connected, End and the IP2P methods) both funnel into
 * setCurrentCallState or onP2PEvent. Those two play tones, take or release the Wi-Fi lock, show or
 * cancel the ongoing call notification and launch the call activity. Each change is published as a
 * broadcast Intent carrying the new state, the number and the current call type. SetDependencies
 * must run before any call or session callback arrives, because the tone, user, connectivity and
 * logger collaborators are used without null checks.
 */
package solredor.MobileVoip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import solredor.JavaVoipCommonCodebaseItf.P2P.IP2P;
import solredor.JavaVoipCommonCodebaseItf.P2P.P2P;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import java.security.InvalidParameterException;
import java.util.Date;

//
// AppCallControl
//
// All the calling logic in the application is delegated to an 
// instance of this class.
// It does the following: 
//  - synchronizes state between voip calls, p2p calls and the phone state (android API)
//  - emits broadcasts when the state changes
//  - starts the class the that hosts the call UI when going from idle to dialing
//
//
public class AppCallControl implements CallControl {

	/**
	 * Number of the current or last VoIP call; starts empty and is replaced by
	 * SetSelectedPhoneNumber, which StartCall calls before dialing.
	 */
	private String m_sSelectedPhoneNumber = "";
	/**
	 * Engine reference returned by the VoIP StartCall through its out array; SendDTMF and StopCall
	 * address the call with it, so it always names the most recently started VoIP call.
	 */
	private int m_iCallSystemReference;
	/**
	 * VoIP call state; setCurrentCallState is the only method that assigns it, so every change
	 * goes out as a CURRENT_CALLSTATE broadcast.
	 */
	private CallControl.ECallState m_eCurrentCallState = CallControl.ECallState.Idle;
	private CallControl.ECallType m_eCurrentCallType = CallControl.ECallType.None;
	/**
	 * When true, both StartCall and StartCallSession refuse to start anything and show a toast;
	 * defaults to false until SetCallBlock changes it.
	 */
	boolean mBlockCallStart;
    /**
     * Last end cause passed to setCurrentCallState; calls that pass -1 leave it untouched, so it
     * keeps the cause of the previous End until the next one, and it is 0 before any call has
     * ended.
     */
    private int mEndCause;
    
	private ToneControl mToneControl;
	private UserControl mUserControl;
	private ConnectivityControl mConnectivityControl;
	private CallLogger mCallLogger;
	
	/**
	 * Set from the telephony listener: true while the device line rings or is off hook; incoming
	 * P2P sessions are refused while it is true.
	 */
	private boolean mPhoneBusy = false;
	/**
	 * Only assigned in Connected, so GetCallStartTime returns null until the first VoIP call
	 * connects.
	 */
	private Date mCallStartTime;
	private String mCallLogLabel; 
	
	// Context
    Context mContext;
    
	// Class of the activity that must be firedup when there's a call 	
	private Class<?> mCallActivityClass;
	/**
	 * Resource ids passed in by the host app, so this class can build the call notification
	 * without depending on that app's R class.
	 */
	private int mR_drawable_sym_action_call;
	private int mR_layout_custom_notification;
	private int mR_drawable_ic_dial_phone_number_green;
	private int mR_id_custom_content_text;
	private int mR_id_custom_content_image;
	/**
	 * Fixed id shared by setCallNotification and cancelCallNotification, so a new notify replaces
	 * the earlier call notification instead of stacking a second one.
	 */
	private static final int CALL_NOTIFICATION_ID = 2;
	 
	public AppCallControl(Context context,
						  String callLogLabel,
						  Class<?> callActivityClass,
						  int R_drawable_sym_action_call,
						  int r_layout_custom_notification, 
						  int r_drawable_ic_dial_phone_number_green, 
						  int r_id_custom_content_text, 
						  int r_id_custom_content_image  
						  ) 
	{ 
		mContext = context;
		mCallLogLabel = callLogLabel;
		
		// A null or empty label falls back to the app name string; the label is used in the ticker
		// text, the notification text and every call log entry.
		if(mCallLogLabel == null || mCallLogLabel.equalsIgnoreCase(""))
		{
			mCallLogLabel = context.getResources().getString(R.string.app_name);
		}
		
		mCallActivityClass = callActivityClass ;
		mR_drawable_sym_action_call = R_drawable_sym_action_call;	
		mR_layout_custom_notification = r_layout_custom_notification;
		mR_drawable_ic_dial_phone_number_green = r_drawable_ic_dial_phone_number_green;
		mR_id_custom_content_text = r_id_custom_content_text;
		mR_id_custom_content_image = r_id_custom_content_image;
		
		// The phone listener is registered before SetDependencies can run; that is workable
		// because the listener path only uses mContext and EventDbs.
		startPhoneListener();
	}
	
	/**
	 * Must be called after construction and before any call or session activity; every
	 * collaborator stored here is dereferenced directly by the callbacks and by StartCall and
	 * StartCallSession.
	 */
	public void SetDependencies(
			ToneControl toneControl,
			UserControl userControl,
			ConnectivityControl connectivityControl,
			CallLogger callLogger)
	{
		mToneControl = toneControl;
		mConnectivityControl = connectivityControl;
		mCallLogger = callLogger;
		mUserControl = userControl;
	}
	
	@Override
	public String GetSelectedPhoneNumber() {
		return m_sSelectedPhoneNumber;
	}

	@Override
	public void SetSelectedPhoneNumber(String sSelectedPhoneNumber) 
	{
		// The broadcast goes out on every call, even when the number is unchanged.
		m_sSelectedPhoneNumber = sSelectedPhoneNumber;
		Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.SELECTED_PHONENUMBER"); 
		iIntent.putExtra("solredor.MobileVoip.Value.SELECTED_PHONENUMBER", m_sSelectedPhoneNumber);
		mContext.sendBroadcast(iIntent);
	}

	@Override
	public void Ringing(int iSystemReference) {
		Debug.Trace(this, "Ringing - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call ringing");
		// Ringing only moves the VoIP state and broadcasts it; no tone is started here.
		setCurrentCallState(CallControl.ECallState.Ringing);
	}

	@Override
	public void Connected(int iSystemReference) 
	{
		Debug.Trace(this, "Connected - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call connected");
		// The start time is taken before the state change, so a receiver reacting to the Connected
		// broadcast can already read it through GetCallStartTime.
		mCallStartTime = new Date();
		setCurrentCallState(CallControl.ECallState.Connected);
		// Call log code 2 with a null name; the number comes from the selected number, not from
		// the engine reference.
		mCallLogger.InsertCallLogCall(new Date(), 2, mCallLogLabel, GetSelectedPhoneNumber(), null);
	}

	@Override
	public void	End(int iSystemReference, int iEndCause)
	{
		Debug.Trace(this, "End - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call end, cause=" + iEndCause);
		// End cause 2 selects the busy tone, every other cause the end tone; the tone starts
		// before the Ended broadcast is sent.
		if (iEndCause == 2)
		{
			mToneControl.StartBusyTone();
		}
		else
		{
			mToneControl.StartEndTone();
		}
		// Passing the cause stores it in mEndCause, which GetEndCause and IsEndCauseNoBalance then
		// report.
		setCurrentCallState(CallControl.ECallState.Ended, iEndCause);
		mConnectivityControl.ReleaseWifiLock();
	}

	@Override 
	public void SetCallBlock(boolean block)
	{
		mBlockCallStart = block; 
	}

	@Override 
	public boolean ShouldCallBeBlocked()
	{
		return mBlockCallStart; 
	}

	@Override 
	public ECallState GetCallState()
	{
		return getCurrentCallState();
	}

	@Override 
	public void ResetCallStates()
	{
		// Both parts are guarded so that a reset while already idle sends no extra broadcasts.
		if (getCurrentCallState() != ECallState.Idle)
		{
			setCurrentCallState(ECallState.Idle);
		}

		if (mP2PState != EP2PState.idle)
		{
			// A reset event returns any non-idle P2P state to idle, releasing the Wi-Fi lock and
			// cancelling the notification on the way.
			onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
		}
	}
	
	public CallControl.ECallState getCurrentCallState() 
	{
		return m_eCurrentCallState;
	}

	public int GetEndCause()
	{
		return mEndCause;
	}
	
	public boolean IsEndCauseNoBalance()
	{
		// True only when the stored end cause is 7; after StopCall or a reset it still reflects
		// the last End.
		return mEndCause == 7;
	}
	
	public void setCurrentCallState(CallControl.ECallState eCurrentCallState, int endCause) {
		Debug.Trace(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", m_eCurrentCallState, eCurrentCallState, endCause);
		EventDbs.instance.Add(EventDbs.EventType.VoipOut, "Call is " + eCurrentCallState.toString());

		// Only the transition into Dialing launches the call activity; setting Dialing while
		// already Dialing starts nothing. The old state is compared before it is overwritten
		// further down.
		if (m_eCurrentCallState != CallControl.ECallState.Dialing && eCurrentCallState == CallControl.ECallState.Dialing) {
			startVoipOutgoingCall(m_sSelectedPhoneNumber);
		}

		// The notification is cancelled only when leaving an active state, so a later Ended to
		// Idle step does not cancel it again.
		if ( 	 (eCurrentCallState == CallControl.ECallState.Ended || eCurrentCallState == CallControl.ECallState.Idle) 
				&& (m_eCurrentCallState != CallControl.ECallState.Ended && m_eCurrentCallState != CallControl.ECallState.Idle)
				) 
		{
			cancelCallNotification();
		}
		
		// The new state is stored only after the activity launch and the notification handling,
		// both of which compare against the old value.
		m_eCurrentCallState = eCurrentCallState;
		Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE"); 
		iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", eCurrentCallState.getId());
		iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", m_sSelectedPhoneNumber);
		// The call type is read here, so callers must set the type before the state; StartCall
		// sets VoIPOut first, and reversing that order would broadcast the previous type.
		iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", GetCurrentCallType().getId());
		
		// -1 is the sentinel used by the one-argument overload, meaning the previous end cause is
		// kept.
		if (endCause != -1) {
			mEndCause = endCause;
		}
		Debug.Trace(this, "SENDING BROADCAST_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
		mContext.sendBroadcast(iIntent);
	}
	
	public void setCurrentCallState(CallControl.ECallState eCurrentCallState) {
		// The one-argument form keeps mEndCause unchanged.
		setCurrentCallState(eCurrentCallState, -1);
	}

	private void startVoipOutgoingCall(String phoneNumber) {
		Debug.Trace(this, "startVoipOutgoingCall - phoneNumber=%s", phoneNumber);
		// A VoIP call has no caller name, so the activity receives the "Anonymous" name.
		startNewCallActivity(phoneNumber, null, ECallType.VoIPOut);
	}

	private void startP2POutgoingCall(String phoneNumber) 
	{
		Debug.Trace(this, "startP2POutgoingCall - phoneNumber=%s", phoneNumber);
		startNewCallActivity(phoneNumber, null, ECallType.P2POutgoing);
	}

	private void startP2PIncomingCall(String phoneNumber, String name) {
		Debug.Trace(this, "startP2PIncomingCall - phoneNumber=%s, name=%s", phoneNumber, name);
		startNewCallActivity(phoneNumber, name, ECallType.P2PIncoming);
	}

	/**
	 * The notification and activity launch are shared by the three ways a call can start; only the
	 * call type extra differs between them.
	 */
	private void startNewCallActivity(String phoneNumber, String name, ECallType eCallType) {
		Debug.Trace(this, "startNewCallActivity - phoneNumber='%s', name='%s', eCallType=%s", phoneNumber, name, eCallType);

		setCallNotification(phoneNumber);
		Intent intent = new Intent(mContext, mCallActivityClass);
		// Null and empty names both fall back to "Anonymous", so the activity always finds a name
		// extra.
		if (name != null && name.compareTo("") != 0) {
			intent.putExtra("name", name);
		} else {
			// No name known
			intent.putExtra("name", "Anonymous");
		}

		// NEW_TASK is required to start an activity from a non-Activity context such as the
		// application context; EXCLUDE_FROM_RECENTS keeps the call screen out of the recent apps
		// list.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// The number is stored under two keys; receivers may read either of them.
		intent.putExtra("phonenumber", phoneNumber);
		intent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", phoneNumber);
		intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", eCallType.getId());
		mContext.startActivity(intent);
	}

	private void setCallNotification(String phoneNumber) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

		int icon = mR_drawable_sym_action_call;
		CharSequence tickerText = mCallLogLabel + " call";
		long when = System.currentTimeMillis();

		// The notification is built field by field: custom RemoteViews for the body, a pending
		// intent that reopens the call activity, and ongoing plus no-clear flags.
		Notification notification = new Notification(icon, tickerText, when);
		Context context = mContext.getApplicationContext();

		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), mR_layout_custom_notification);
		contentView.setImageViewResource(mR_id_custom_content_image, mR_drawable_ic_dial_phone_number_green);
		contentView.setTextViewText(mR_id_custom_content_text, mCallLogLabel + " - calling " + phoneNumber);
		notification.contentView = contentView;
		Intent notifyIntent = new Intent(context, mCallActivityClass);
		// The reopen intent carries no extras, so the activity reached from the notification gets
		// no number or call type from it.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.contentIntent = contentIntent;

		// Ongoing and no-clear together stop the user from swiping the notification away; only
		// cancelCallNotification removes it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		mNotificationManager.notify(CALL_NOTIFICATION_ID, notification);
	}

	private void cancelCallNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nmgr = (NotificationManager) mContext.getSystemService(ns);
		nmgr.cancel(CALL_NOTIFICATION_ID);
	}

	
	@Override
	public ECallType GetCurrentCallType() {
			return m_eCurrentCallType;
	}

	public void setCurrentCallType(CallControl.ECallType eCurrentCallType) {
		// Only stored; no broadcast is sent until the next call or P2P state change.
		m_eCurrentCallType = eCurrentCallType;
	}

	
	@Override
	public void StartAnyTypeCall(String phoneNumber) {
		Debug.Trace(this, "startAnyTypeCall - phoneNumber='%s'", phoneNumber);

		// Registered contacts go through a P2P session, and every other number goes out as a VoIP
		// call.
		boolean isContactRegistered = UserAccount.getInstance().IsContactRegistered(phoneNumber);
		Debug.Trace(this, "checkStartCallIntent - phoneNumber='%s', isContactRegistered=%s", phoneNumber, Boolean.toString(isContactRegistered));

		if (isContactRegistered) {
			// Registered contact: start a p2p session
			Debug.Trace(this, "checkStartCallIntent - phoneNumber is Scydo contact, start p2p session");
			// The P2P start result, including 1001 for a refused start, is discarded here; the
			// user only sees the toast shown inside StartCallSession.
			StartCallSession(phoneNumber, "");
		} else {
			// Not a registered contact: start a voip out call
			Debug.Trace(this, "checkStartCallIntent - phoneNumber is NOT a Scydo contact, start voip out");
			StartCall(phoneNumber);
		}
	}



	@Override
	public String GetIncommingPhoneNumber() {
		// Set only when an incoming session is accepted into the state machine; it keeps the last
		// caller after the session ends.
		return mIncomingPhoneNumber;
	}


	@Override
	public String GetIncommingName() {
		return mIncomingName;
	}


	@Override
	public EP2PState GetP2PState() {
		return getP2PState();
	}


	@Override
	public boolean GetPhoneBusy() {
		return mPhoneBusy;
	}
	
	
	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// RINGING and OFFHOOK both count as busy and IDLE clears it; any other state value
			// leaves the flag as it was.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				mPhoneBusy = true;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				mPhoneBusy = false;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				mPhoneBusy = true;
				break;
			}
			
			// setPhoneBusy runs and broadcasts on every callback, even when the busy value did not
			// change.
			setPhoneBusy(mPhoneBusy);

			Debug.Trace(this, "PhoneStateListener.onDataConnectionStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(mPhoneBusy));
		}
	};

	private void setPhoneBusy(boolean busy) {
		Debug.Trace(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(busy));
		EventDbs.instance.Add(EventDbs.EventType.Phone, busy ? "Phone is busy" : "Phone is not busy");
		mPhoneBusy = busy;

		// The same string serves as both action and extra key, so receivers must register for this
		// exact action.
		Intent iIntent = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
		iIntent.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", busy);
		mContext.sendBroadcast(iIntent);
	}

	private boolean mListening = false;

	/**
	 * mListening prevents a second registration of the same listener.
	 */
	private void startPhoneListener() {
		try {
			if (!mListening) {
				TelephonyManager tMgr = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				tMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
				mListening = true;
			}
		} catch (Throwable t) {
			Debug.Trace(this, "startPhoneListener - Throwable caught: %s ", t.toString());
		}
	}
	
	
	// ***** begin of IP2P interface implementation
	private String mIncomingPhoneNumber;
	private String mIncomingName;
	/**
	 * Reference of the current P2P session, overwritten by every session callback and by a
	 * successful StartCallSession; EndSession, AcceptSession and RejectSession all act on it.
	 */
	private int mP2PSessionSystemReference;

	@Override
	public void IP2PIncommingSession(int iSystemReference,
			IP2P.SessionType sessionType, String sOtherParty,
			String sOtherPartyName, String sInformation) {

		Debug.Trace(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", iSystemReference, sessionType.toString(),
				sOtherParty, sOtherPartyName, sInformation);

		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PIncommingSession");

		// While the phone line is busy, or a session is already in progress, an incoming session
		// is refused at once and the state machine is never touched.
		if (mPhoneBusy || mP2PState != EP2PState.idle) 
		{
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "EndSession because Busy");
			Debug.Trace(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
			// The refusal uses the callback's own reference, so mP2PSessionSystemReference still
			// points at the session already in progress.
			P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
		} 
		else 
		{
			// The caller details and reference are stored before the event fires, so
			// GetIncommingPhoneNumber and GetIncommingName are valid when the launched activity
			// asks for them.
			setCurrentCallType(ECallType.P2PIncoming);
			mP2PSessionSystemReference = iSystemReference;
			mIncomingPhoneNumber = sOtherParty;
			mIncomingName = sOtherPartyName;
			onP2PEvent(new NamedSessionEvent(sessionType, sOtherParty, sOtherPartyName, sInformation, EP2PEvent.incomming));
		}
	}

	@Override
	public void IP2PEndSession(int iSystemReference, IP2P.SessionType sessionType,
			String sOtherParty, String sInformation) {
		Debug.Trace(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);

		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PEndSession");
		// sInformation must not be null here, since compareTo and equalsIgnoreCase are called on
		// it; any non-empty text is shown to the user for 10 seconds.
		if (sInformation.compareTo("") != 0) {
			mUserControl.PopupToast(sInformation, 10000);
		}

		// Text equal to "busy" in any letter case plays the busy tone, and everything else,
		// including an empty string, plays the end tone.
		if (sInformation.equalsIgnoreCase("busy")) {
			mToneControl.StartBusyTone();
		} else {
			mToneControl.StartEndTone();
		}

		mP2PSessionSystemReference = iSystemReference;
		// "ended" drops the incoming, connected, dialing, wakingupdevice and ringing states to
		// idle; in idle it is ignored apart from the broadcast.
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.ended));
	}

	@Override
	public void IP2PSessionAlerting(int iSystemReference,
			IP2P.SessionType sessionType, String sOtherParty, String sInformation) {
		Debug.Trace(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);

		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAlerting");
		mP2PSessionSystemReference = iSystemReference;
		// "alterting" is only acted on in dialing or wakingupdevice, where it starts the outgoing
		// ringing tone and moves to ringing.
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.alterting));
	}

	@Override
	public void IP2PSessionAccepted(int iSystemReference,
			IP2P.SessionType sessionType, String sOtherParty, String sInformation) {
		Debug.Trace(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);

		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAccepted");

		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.accepted));
		// The log entry is written after the state machine step and uses code 2 with no name, the
		// same as a connected VoIP call.
		mCallLogger.InsertCallLogCall(new Date(), 2, mCallLogLabel, sOtherParty, null);
	}

	@Override
	public void IP2PSessionError(int iSystemReference,
			IP2P.SessionType sessionType, String sOtherParty, String sErrorString) 
	{
		Debug.Trace(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sErrorString=%s", iSystemReference, sessionType.toString(), sOtherParty, sErrorString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionError");

		// The error tone plays before the event, and an error drops any non-idle state back to
		// idle.
		mToneControl.StartErrorTone();

		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sErrorString, EP2PEvent.error));
	}

	@Override
	public void IP2PCallStatistics(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, IP2P.CallResult eCallResult) {
		Debug.Trace(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eCallResult=%s", eSessionType.toString(), sOtherParty, sOtherPartyName, eCallResult.toString());
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PCallStatistics");
		// Statistics only write to the call log; the state machine is not touched.
		insertCallLog(eSessionType, sOtherParty, sOtherPartyName, eCallResult);
	}

	@Override
	public void IP2PSessionServerInformation(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation) 
	{
		Debug.Trace(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionServerInformation");

		mP2PSessionSystemReference = iSystemReference;
		
		// The server text "wakingupdevices", in any letter case, becomes a wakeup event that moves
		// dialing to wakingupdevice. Any other text, including null, becomes an info event that no
		// state handles, so it only produces a broadcast with unchanged from and to states.
		if (sInformation != null && sInformation.equalsIgnoreCase("wakingupdevices"))
		{
			onP2PEvent(new WakingUpDevicesEvent(eSessionType, sOtherParty));
		}			
		
		else
		{
			onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, EP2PEvent.info));
		}
		
	}

	// ***** begin of IP2PControls interface implementation
	@Override
	public int StartCallSession(String sBNummer, String sInformation) 
	{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "StartCallSession " + sBNummer);

		int result;

		// Refusals return 1001 without contacting the P2P engine, whether the block flag is set or
		// a call is already active.
		if (mBlockCallStart)
		{
			mUserControl.PopupToast("Call failed. Please wait and try again.", 3000);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "Start blocked");
			result = 1001;
		}
		else if (mP2PState == EP2PState.idle && (m_eCurrentCallState == CallControl.ECallState.Idle || m_eCurrentCallState == CallControl.ECallState.Ended)) 
		{
			// The type is set before the engine call, so the broadcast from the start event
			// carries P2POutgoing.
			setCurrentCallType(ECallType.P2POutgoing);

			// A one-element array acts as an out parameter through which the engine returns the
			// new session reference.
			int[] ref = new int[1];
			result = P2P.getInstance().StartCallSession(ref, sBNummer, sInformation);
			Debug.Trace(this, "StartCallSession - <<< sBNummer=%s, sInformation=%s, result=%d, ref[0]=%d", sBNummer, sInformation, result, ref[0]);

			// Only a 0 result stores the reference and fires the start event, which takes the
			// Wi-Fi lock, enters dialing and opens the call activity; other results are only
			// logged.
			if (result == 0) {
				mP2PSessionSystemReference = ref[0];
				onP2PEvent(new StartEvent(sBNummer, sInformation));
			} else {
				Log.e("P2P", "StartCallSession failed, result=" + result);
			}
		}
		else
		{
			mUserControl.PopupToast("You can not start a new call when there is already a call active.", 3000);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "P2P block - already calling");
			result = 1001;
		}

		return result;
	}

	@Override
	public int EndSession(String sInformation) {
		EventDbs.instance.Add(EventDbs.EventType.P2P, "EndSession");
		// Uses the stored reference, so it ends whichever session the last callback or
		// StartCallSession reported.
		int result = P2P.getInstance().EndSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);

		if (result == 0) {
			mToneControl.StartEndTone();
			// "end" is handled in the connected, dialing, wakingupdevice and ringing states, each
			// of which returns to idle.
			onP2PEvent(new EndEvent(sInformation));
		} else {
			Log.e("P2P", "EndSession failed, result=" + result);
		}

		return result;
	}

	@Override
	public int AcceptSession(String sInformation) {
		EventDbs.instance.Add(EventDbs.EventType.P2P, "AcceptSession");

		// The state machine is updated before the session is accepted
		onP2PEvent(new AcceptEvent(sInformation));
		// A nonzero result is only logged; the connected state and the stopped ringtone from the
		// event above remain.
		int result = P2P.getInstance().AcceptSession(mP2PSessionSystemReference, sInformation);

		Debug.Trace(this, "AcceptSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);

		if (result != 0) {
			Log.e("P2P", "AcceptSession failed, result=" + result);
		}

		return result;
	}

	@Override
	public int RejectSession(String sInformation) {
		EventDbs.instance.Add(EventDbs.EventType.P2P, "RejectSession");
		int result = P2P.getInstance().RejectSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "RejectSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);

		// Only a successful rejection fires the event, which returns the incoming state to idle
		// and stops the ringtone.
		if (result == 0) {
			onP2PEvent(new RejectEvent(sInformation));
		} else {
			Log.e("P2P", "RejectSession failed, result=" + result);
		}

		return result;
	}

	/**
	 * Starts idle; onP2PEvent is the only method that assigns it.
	 */
	private EP2PState mP2PState = EP2PState.idle;

	public EP2PState getP2PState() {
		synchronized (p2pSync) 
		{
			return mP2PState;
		}
	}

	private final Object p2pSync = new Object();

	/**
	 * Runs under both the object monitor and p2pSync. Each case handles only the events listed for
	 * the current state; any other event leaves the state unchanged but still sends a broadcast.
	 * Example outgoing path: idle -start-> dialing -wakeup-> wakingupdevice -alterting-> ringing
	 * -accepted-> connected -end-> idle.
	 */
	public synchronized void onP2PEvent(P2PEvent p2pEvent) 
	{
		synchronized (p2pSync) 
		{
			Debug.Trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, mP2PState);

			EP2PState oldState = mP2PState;
			
			switch (mP2PState) 
			{
				case idle:
					// Only "incomming" and "start" leave idle, and both take the Wi-Fi lock that
					// every return to idle releases.
					switch (p2pEvent.What()) 
					{
						case incomming:	
							mConnectivityControl.GetWifiLock();
							mToneControl.StartIncomingRingtone();
							// The cast holds because IP2PIncommingSession is the only place that
							// creates an "incomming" event, always as a NamedSessionEvent.
							NamedSessionEvent namedSessionEvent = (NamedSessionEvent) p2pEvent;
							startP2PIncomingCall(namedSessionEvent.mOtherPartyNr, namedSessionEvent.mOtherPartyName);
							mP2PState = EP2PState.incomming;
							break;
							
						case start:
							mConnectivityControl.GetWifiLock();
							mP2PState = EP2PState.dialing;
							// The cast holds because StartCallSession is the only place that
							// creates a start event, always as a StartEvent.
							StartEvent startEvent = (StartEvent) p2pEvent;
							startP2POutgoingCall(startEvent.mBNummer);
							break;
					}
					break;

				case incomming:
					switch (p2pEvent.What()) 
					{
						// The local accept event stops the ringtone; the engine is told by
						// AcceptSession just after this returns.
						case accept:
							mToneControl.StopIncomingRingtone();
							mP2PState = EP2PState.connected;
							break;

						case reject:
						case error:
						case ended:
						case reset:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mToneControl.StopIncomingRingtone();
							mP2PState = EP2PState.idle;
							break;
					}
					break;

				case connected:
					switch (p2pEvent.What()) 
					{
						case end:
						case error:
						case ended:
						case reset:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;
					}
					break;

				case dialing:
				// Waking up a device behaves like dialing, so both states share the same
				// transitions.
				case wakingupdevice:
					switch (p2pEvent.What())
					{
						case alterting:
							mToneControl.StartOutgoingRingingTone();
							mP2PState = EP2PState.ringing;
							break;

						case error:
						case ended:
						case reset:
						case end:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;

						case wakeup:
							mP2PState = EP2PState.wakingupdevice;
							break;
					}
					break;
					
				case ringing:
					switch (p2pEvent.What()) 
					{
						case accepted:
							mToneControl.StopOutgoingRingingTone();
							mP2PState = EP2PState.connected;
							break;
							
						case error:
						case ended:
						case reset:
						case end:
							mConnectivityControl.ReleaseWifiLock();
							mToneControl.StopOutgoingRingingTone();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;
					}
					break;

			}

			Debug.Trace(this, "onP2PEvent - transition from %s to %s", oldState, mP2PState);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "P2P is " + mP2PState.toString());

			// The broadcast carries both the old and the new state plus the call type, then the
			// event appends its own extras through setExtras.
			Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.P2P");
			iIntent.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", mP2PState.getId());
			iIntent.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", oldState.getId());
			iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", GetCurrentCallType().getId());
			p2pEvent.setExtras(iIntent);
			mContext.sendBroadcast(iIntent);
		}
	}

	private void insertCallLog(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, IP2P.CallResult eCallResult) {
		// Only call sessions are logged: answered as code 1, rejected and missed both as code 3;
		// any other result writes nothing.
		if (eSessionType == IP2P.SessionType.sessionTypeCall) {
			switch (eCallResult) {
			case callResultAnswered:
				mCallLogger.InsertCallLogCall(new Date(), 1, mCallLogLabel, sOtherParty, sOtherPartyName);
				break;
			case callResultRejected:
				mCallLogger.InsertCallLogCall(new Date(), 3, mCallLogLabel, sOtherParty, sOtherPartyName);
				break;
			case callResultMissed:
				mCallLogger.InsertCallLogCall(new Date(), 3, mCallLogLabel, sOtherParty, sOtherPartyName);
				break;
			}// switch
		}// if
	}

	/**
	 * Base event; setExtras writes the event id and then calls setDetailedExtras, which each
	 * subclass overrides and chains to super first, so every level adds its own keys.
	 */
	private class P2PEvent {
		private EP2PEvent mP2PEvent;

		public P2PEvent(EP2PEvent p2pEvent) {
			mP2PEvent = p2pEvent;
		}

		public EP2PEvent What() {
			return mP2PEvent;
		}

		public void setExtras(Intent intent) {
			intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", mP2PEvent.getId());
			setDetailedExtras(intent);
		}

		protected void setDetailedExtras(Intent intent) {
		}
	}

	/**
	 * Adds the other party's number and the session type on top of the info text.
	 */
	private class SessionEvent extends InfoEvent {

		public String mOtherPartyNr;
		public IP2P.SessionType mSessiontType;

		public SessionEvent(IP2P.SessionType type, String OtherPartyNr, String sInformation, EP2PEvent event) {
			super(sInformation, event);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;
		}

		@Override
		protected void setDetailedExtras(Intent intent) {
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", mOtherPartyNr);
			intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", mSessiontType.getId());
		}
	}

	/**
	 * Adds the caller's name; used only for incoming sessions.
	 */
	private class NamedSessionEvent extends SessionEvent {

		public String mOtherPartyName;

		public NamedSessionEvent(IP2P.SessionType type, String OtherPartyNr, String OtherPartyName, String sInformation, EP2PEvent event) {
			super(type, OtherPartyNr, sInformation, event);
			mOtherPartyName = OtherPartyName;
		}

		@Override
		protected void setDetailedExtras(Intent intent) {
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", mOtherPartyName);
		}
	}

	private class InfoEvent extends P2PEvent {
		public String mInfo;

		public InfoEvent(String sInformation, EP2PEvent event) {
			super(event);
			mInfo = sInformation;
		}

		@Override
		protected void setDetailedExtras(Intent intent) {
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", mInfo);
		}
	}

	/**
	 * Extends the base class directly, so its broadcast carries the number and session type but no
	 * info text extra.
	 */
	private class WakingUpDevicesEvent extends P2PEvent 
	{
		public String mOtherPartyNr;
		public IP2P.SessionType mSessiontType;

		public WakingUpDevicesEvent(IP2P.SessionType type, String OtherPartyNr) 
		{
			super(EP2PEvent.wakeup);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;
		}

		@Override
		protected void setDetailedExtras(Intent intent) 
		{
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", mOtherPartyNr);
			intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", mSessiontType.getId());
		}
	}

	
	private class ResetEvent extends InfoEvent {
		public ResetEvent(String sInformation) {
			super(sInformation, EP2PEvent.reset);
		}
	}

	private class RejectEvent extends InfoEvent {
		public RejectEvent(String sInformation) {
			super(sInformation, EP2PEvent.reject);
		}
	}

	private class AcceptEvent extends InfoEvent {
		public AcceptEvent(String sInformation) {
			super(sInformation, EP2PEvent.accept);
		}
	}

	private class EndEvent extends InfoEvent {
		public EndEvent(String sInformation) {
			super(sInformation, EP2PEvent.end);
		}
	}

	private class StartEvent extends InfoEvent {
		public String mBNummer;

		public StartEvent(String sBNummer, String sInformation) {
			super(sInformation, EP2PEvent.start);
			mBNummer = sBNummer;
		}

		@Override
		protected void setDetailedExtras(Intent intent) {
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_BNR", mBNummer);
		}
	}

	enum EP2PEvent {
		/**
		 * The ids are the values sent in broadcast extras and must match the numbers in parse;
		 * each one happens to equal the constant's declaration order.
		 */
		incomming(0), ended(1), alterting(2), accepted(3), error(4), info(5), stats(6), start(7), end(8), accept(9), reject(10), reset(11), wakeup(12);

		private final int id;

		private EP2PEvent(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Maps a broadcast id back to its constant; any id outside 0 to 12, for example 13, throws
		 * InvalidParameterException.
		 */
		public static EP2PEvent parse(int id) {
			EP2PEvent event;
			switch (id) {
			case 0:
				event = incomming;
				break;
			case 1:
				event = ended;
				break;
			case 2:
				event = alterting;
				break;
			case 3:
				event = accepted;
				break;
			case 4:
				event = error;
				break;
			case 5:
				event = info;
				break;
			case 6:
				event = stats;
				break;

			case 7:
				event = start;
				break;
			case 8:
				event = end;
				break;
			case 9:
				event = accept;
				break;
			case 10:
				event = reject;
				break;
			case 11:
				event = reset;
				break;
			case 12:
				event = wakeup; 
				break;

			default:
				throw new InvalidParameterException();
			}

			return event;
		}

	}

	@Override
	public void StartCall(String sPhoneNumber) 
	{
        // A blocked start only shows a toast; no call reference or state is changed.
        if (mBlockCallStart)
        {
        	mUserControl.PopupToast("Call failed. Please wait and try again.", 3000);
        }
        else if (IsACallInProgress())
        {
        	mUserControl.PopupToast("You can not start a new call when there is already a call active.", 3000);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "Call block - already calling");
        }
        else 
        {
			// The number is selected and broadcast before dialing because the Dialing transition
			// launches the activity with m_sSelectedPhoneNumber; it stays selected even if the
			// start fails.
			SetSelectedPhoneNumber(sPhoneNumber);
			int iReference[] = new int[1];
			int result = solredor.JavaVoipCommonCodebaseItf.CallControl.CallControl.getInstance().StartCall(iReference, sPhoneNumber);
	
			if (result == 0) {
				// On success the reference is stored before the state change, and the type before
				// the state, so that the Dialing broadcast already carries VoIPOut.
				m_iCallSystemReference = iReference[0];
				setCurrentCallType(ECallType.VoIPOut);
				setCurrentCallState(CallControl.ECallState.Dialing);
				mConnectivityControl.GetWifiLock();
			} else {
				mUserControl.PopupToast("Call failed. Please try again.", 3000);
				Debug.Trace(this, "StartCall - FAILED");
				Log.e("VPO", "StartCall failed");
			}
        }
	}

	@Override
	public boolean IsACallInProgress()
	{
		// Example: P2P idle with the VoIP call Ended gives false, while P2P ringing or a VoIP call
		// in Dialing gives true.
		return mP2PState != CallControl.EP2PState.idle || (m_eCurrentCallState != CallControl.ECallState.Idle && m_eCurrentCallState != CallControl.ECallState.Ended);
	}

	@Override
	public void SendDTMF(String sDtmf) {
		Debug.Trace(this, "SendDTMF - sDtmf=%s", sDtmf);
		// The digits go to the most recently started VoIP call, whatever its current state.
		solredor.JavaVoipCommonCodebaseItf.CallControl.CallControl.getInstance().SendDtmf(m_iCallSystemReference, sDtmf);
	}

	@Override
	public void StopCall() {
		EventDbs.instance.Add(EventDbs.EventType.VoipOut, "User ends call");
		int result = solredor.JavaVoipCommonCodebaseItf.CallControl.CallControl.getInstance().EndCall(m_iCallSystemReference);

		if (result == 0) {
			// A stop goes straight to Idle rather than Ended and passes no end cause, so mEndCause
			// keeps its earlier value; leaving an active state here still cancels the
			// notification.
			setCurrentCallState(CallControl.ECallState.Idle);
			mConnectivityControl.ReleaseWifiLock();
			mToneControl.StartEndTone();
		} else {
			Log.e("VPO", "StopCall failed, result=" + result);
		}
	}

	@Override
	public Date GetCallStartTime() {
		return mCallStartTime;
	}
	// ***** end of IP2PControls interface implementation
}

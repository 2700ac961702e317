/*
 * Shows and drives one call, either a VoIP out call or a P2P session. onCreate takes the number,
 * the name and the call type from the starting intent, or from the app's call control when the
 * type extra is absent, and wires the buttons to call control and media control. onResume reads
 * the current state again, and broadcasts then feed callStateChanged for VoIP calls or
 * p2pStateChanged for sessions. Both handlers set mCallSeen on any non-idle state, and they finish
 * the screen on idle or ended only after that. A Connected state starts SecondTick, which redraws
 * the elapsed time every second. The proximity sensor is registered in onResume and unregistered
 * in onPause, and it hides the call frame through hideScreen.
 */
package solredor.MobileVoip;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

/**
 * In-call screen for VoIP out calls and P2P sessions: shows the other party, the call state and
 * the duration, and offers mute, speaker, the DTMF numpad and hang up. It closes when the call
 * ends.
 */
public class CallActivity extends MobileApplicationActivity
{
	/**
	 * Request code of the numpad screen, matched in onActivityResult so that only its result can
	 * hang up.
	 */
	private static final int REQUEST_CALL_NUMPAD = 1;

	private TextView textviewPhoneNumber;
	private TextView textviewCallState;
	private TextView textviewDuration;
	private ImageButton buttonMicrophone;
	private ImageButton buttonSpeaker;
	private FrameLayout m_cCallFrame;

	private CallControl.ECallType mCallType;
	/**
	 * The screen starts before the new call state is stored, so an idle state counts as the end
	 * of the call only after the call was seen in progress.
	 */
	private boolean mCallSeen = false;

	/**
	 * Reused by each SecondTick run, so redrawing the duration does not build a new builder every
	 * second.
	 */
	StringBuilder m_cStrBuild = new StringBuilder();
	SensorManager m_cSensorManager = null;
	List<Sensor> m_cSensorList;
	/**
	 * The visibility last applied, so hideScreen touches the view only when a sensor event changes
	 * it.
	 */
	boolean m_bScreenIsHidden = false;
	/**
	 * Created with the activity on the main thread, so SecondTick runs there and may update the
	 * duration view.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_call);

		m_cCallFrame = (FrameLayout) findViewById(R.id.call_frame);
		textviewPhoneNumber = (TextView) findViewById(R.id.textviewtelephonenumber);
		textviewCallState = (TextView) findViewById(R.id.textviewcallstate);
		textviewDuration = (TextView) findViewById(R.id.textviewduration);

		AppCallControl callControl = getRunningApp().mCallControl;
		Intent intent = getIntent();
		String sName = intent.getStringExtra("name");
		String sNumber = intent.getStringExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER");
		// -1 marks the call type extra as absent, which is the case when the screen is reopened
		// without the extras.
		int iCallType = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", -1);
		if (iCallType != -1)
		{
			mCallType = CallControl.ECallType.parse(iCallType);
		}
		else
		{
			// Opened again from the call notification: the call control knows the call
			mCallType = callControl.GetCurrentCallType();
			if (mCallType == CallControl.ECallType.P2PIncoming)
			{
				sName = callControl.GetIncommingName();
				sNumber = callControl.GetIncommingPhoneNumber();
			}
			else
			{
				sNumber = callControl.GetSelectedPhoneNumber();
			}
		}
		// A name and a number give two lines with the name first. A null or empty name, or the
		// name "Anonymous", shows the number alone.
		if (sName != null && sName.length() > 0 && !sName.contentEquals("Anonymous"))
			textviewPhoneNumber.setText(sName + "\n" + sNumber);
		else
			textviewPhoneNumber.setText(sNumber);

		buttonMicrophone = (ImageButton) findViewById(R.id.imagebuttonmicrophone);
		buttonMicrophone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getRunningApp().mMediaControl.ToggleMicrophoneMute();
				// The icons are redrawn from the settings that media control reports after the
				// toggle, not flipped locally, so they match the real audio state.
				showAudioSettings();
			}
		});

		buttonSpeaker = (ImageButton) findViewById(R.id.imagebuttonspeaker);
		buttonSpeaker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getRunningApp().mMediaControl.ToggleSpeakerPhone();
				showAudioSettings();
			}
		});

		((ImageButton) findViewById(R.id.imagebuttondialer)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same button does two jobs: it answers an incoming session that is still
				// waiting, and otherwise it opens the numpad for DTMF.
				if (isIncomingSessionWaiting())
				{
					// The layout has no answer button: the dialer button answers
					getRunningApp().mCallControl.AcceptSession("");
				}
				else
				{
					startActivityForResult(new Intent(CallActivity.this, CallNumpadActivity.class), REQUEST_CALL_NUMPAD);
				}
			}
		});

		((ImageButton) findViewById(R.id.imagebuttondisconnect)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hangUp();
			}
		});
	}

	private boolean isP2P()
	{
		return mCallType == CallControl.ECallType.P2POutgoing || mCallType == CallControl.ECallType.P2PIncoming;
	}

	private boolean isIncomingSessionWaiting()
	{
		// The incoming type alone is not enough: the session must still be in the incomming state,
		// which means it has not been answered yet.
		return mCallType == CallControl.ECallType.P2PIncoming && getRunningApp().mCallControl.GetP2PState() == CallControl.EP2PState.incomming;
	}

	private void hangUp()
	{
		CallControl callControl = getRunningApp().mCallControl;
		// None and VoIPOut both count as non-P2P and stop through StopCall. A waiting incoming
		// session is rejected, and any other session is ended.
		if (!isP2P())
			callControl.StopCall();
		else if (isIncomingSessionWaiting())
			callControl.RejectSession("");
		else
			callControl.EndSession("");
	}

	private void showAudioSettings()
	{
		MediaControl.CAudioSettings settings = getRunningApp().mMediaControl.GetAudioSettings();
		buttonMicrophone.setImageResource(settings.bMicrophoneMuted ? R.drawable.microphone_off : R.drawable.microphone_on);
		buttonSpeaker.setImageResource(settings.bSpeakerPhone ? R.drawable.speaker_on : R.drawable.speaker_off);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The numpad's stop key hangs up; its return key keeps the call
		if (requestCode == REQUEST_CALL_NUMPAD && resultCode == RESULT_CANCELED)
		{
			hangUp();
		}
	}

	private void callStateChanged(CallControl.ECallState eCallState)
	{
		// Without mCallSeen, an Idle state read in onResume before the new call's state is stored
		// would close the screen at once.
		if (eCallState == CallControl.ECallState.Ended || eCallState == CallControl.ECallState.Idle)
		{
			if (mCallSeen)
			{
				mHandler.removeCallbacks(SecondTick);
				finish();
			}
		}
		else
		{
			mCallSeen = true;
			if (eCallState == CallControl.ECallState.Connected)
			{
				// The ticker is removed before it is posted, so a repeated Connected state
				// restarts it instead of running two chains of SecondTick.
				mHandler.removeCallbacks(SecondTick);
				mHandler.post(SecondTick);
			}
		}
		// Only the Ended state with a no-balance end cause gets its own text. Every other state
		// shows its enum name, such as "Ringing".
		if (eCallState == CallControl.ECallState.Ended && getApp().mCallControl.IsEndCauseNoBalance())
			textviewCallState.setText("Ended: no balance");
		else
			textviewCallState.setText(eCallState.toString());
	}

	private void p2pStateChanged(CallControl.EP2PState eP2PState)
	{
		if (eP2PState == CallControl.EP2PState.idle)
		{
			if (mCallSeen)
			{
				finish();
			}
		}
		else
		{
			mCallSeen = true;
		}
		textviewCallState.setText(eP2PState.toString());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppCallControl callControl = getRunningApp().mCallControl;
		showAudioSettings();
		// Broadcasts sent while paused are not seen here, so the current state is read again
		if (isP2P())
		{
			p2pStateChanged(callControl.GetP2PState());
		}
		else
		{
			callStateChanged(callControl.GetCallState());
		}

		m_cSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		m_cSensorList = m_cSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		// A device without a proximity sensor skips registration. onPause checks the same list, so
		// unregistering pairs with this call.
		if (m_cSensorList.size() > 0)
		{
			m_cSensorManager.registerListener(ProximityEventListener, m_cSensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The ticker stops while the screen is paused. onResume starts it again through
		// callStateChanged when the state read there is Connected.
		mHandler.removeCallbacks(SecondTick);
		if (m_cSensorList.size() > 0)
		{
			m_cSensorManager.unregisterListener(ProximityEventListener);
		}
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
		broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			public void receive(Intent intent) {
				int iCurrentCallState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
				// Each receiver drops the broadcasts of the other kind of call, so a VoIP state
				// cannot close a P2P screen, or the other way round. The -1 guard keeps parse from
				// throwing.
				if (iCurrentCallState != -1 && !isP2P())
				{
					callStateChanged(CallControl.ECallState.parse(iCurrentCallState));
				}
			}
		});
		broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.P2P", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			public void receive(Intent intent) {
				int iTo = intent.getIntExtra("solredor.MobileVoip.Value.P2P_TO_STATE", -1);
				if (iTo != -1 && isP2P())
				{
					p2pStateChanged(CallControl.EP2PState.parse(iTo));
				}
			}
		});
	}

	/**
	 * No visible state is saved, because onResume rebuilds the whole display from call control.
	 */
	@Override
	protected void saveVisibleState(Bundle bundle)
	{
	}

	@Override
	protected void restoreVisibleState(Bundle bundle)
	{
	}

	protected void hideScreen(boolean bHide)
	{
		if (bHide != m_bScreenIsHidden)
		{
			m_cCallFrame.setVisibility(bHide ? View.INVISIBLE : View.VISIBLE);
			m_bScreenIsHidden = bHide;
		}
	}

	SensorEventListener ProximityEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent cSensorEvent)
		{
			hideScreen(ProximityHandling.HideMe(cSensorEvent));
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	private Runnable SecondTick = new Runnable() {
		public void run()
		{
			// The time is measured from the stored call start, so pauses lose no time. For
			// example, 3,725,000 ms gives 3725 s, which is 1 h, 62 % 60 = 2 min and 5 s, shown as
			// "1:02:05". The hours are not padded.
			long lElapsedms = System.currentTimeMillis() - getRunningApp().mCallControl.GetCallStartTime().getTime();
			long lSeconds = lElapsedms / 1000;
			m_cStrBuild.setLength(0);
			m_cStrBuild.append(lSeconds / 3600);
			m_cStrBuild.append(':');
			if ((lSeconds / 60) % 60 < 10) m_cStrBuild.append('0');
			m_cStrBuild.append((lSeconds / 60) % 60);
			m_cStrBuild.append(':');
			if (lSeconds % 60 < 10) m_cStrBuild.append('0');
			m_cStrBuild.append(lSeconds % 60);
			textviewDuration.setText(m_cStrBuild.toString());
			// The runnable reposts itself, so the chain runs until removeCallbacks in
			// callStateChanged or onPause stops it.
			mHandler.postDelayed(SecondTick, 1000);
		}
	};
}

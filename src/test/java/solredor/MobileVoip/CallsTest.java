/*
 * Drives calls from end to end in Robolectric. The tests call the engine's callbacks directly to
 * feed the app engine events, Device.settle runs the pending work, and Device.follow returns the
 * activity started next. The tests cover VoIP calls from the numpad, DTMF, mute and speaker, the
 * proximity sensor, hang-up and engine-ended calls, incoming and outgoing P2P sessions, and call
 * log rows. AppTestBase stops the app after each test, so every test starts with no call.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import solredor.JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;

public class CallsTest extends AppTestBase {
	/**
	 * The engine singleton; calling its callback methods makes the app act as it does on real
	 * engine events.
	 */
	private static final CJavaVoipCommonCodebaseItf engine = CJavaVoipCommonCodebaseItf.getInstance();
	private static final int CALL = 1; // IP2P.SessionType.sessionTypeCall

	private static AppCallControl calls() {
		return Device.app().mCallControl;
	}

	/** Dials a number on the numpad and returns the call screen that opens. */
	private static Activity dial(MobileVoipActivity tabs, String number) {
		// The number is set and the work settled first, so the call tab holds it when its call
		// button is clicked.
		calls().SetSelectedPhoneNumber(number);
		Device.settle();
		Device.click(tabs.getCurrentActivity(), R.id.imagebuttoncall);
		return Device.follow();
	}

	private static Notification callNotification() {
		// Notification id 2 carries the call; null means that no call notification is posted.
		return shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
	}

	private static String callLog() {
		StringBuilder out = new StringBuilder();
		// Ordered by _id, so the rows appear in insertion order. Each row prints as "type number
		// name", and an unset name prints as "null".
		Cursor c = Device.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "type", "number", "name" }, null, null, "_id");
		while (c.moveToNext())
			out.append(c.getInt(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append('\n');
		c.close();
		return out.toString();
	}

	/**
	 * True if a tone of this type was played at any point in the test.
	 */
	private static boolean played(int tone) {
		for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones())
			if (t.type() == tone) return true;
		return false;
	}

	@Test
	public void callFromTheNumpad() {
		MobileVoipActivity tabs = launchLoggedOn();
		Activity call = dial(tabs, "0201234567");
		assertTrue(call instanceof CallActivity);
		assertEquals("0201234567", Device.text(call, R.id.textviewtelephonenumber));
		assertEquals("Dialing", Device.text(call, R.id.textviewcallstate));
		Notification notification = callNotification();
		TextView text = (TextView) notification.contentView.apply(Device.app(), new FrameLayout(Device.app())).findViewById(R.id.custom_content_text);
		assertEquals("MobileVoip - calling 0201234567", text.getText().toString());

		// The engine callbacks take call id 0 for the call that dial started.
		engine.CallcontrolRinging(0);
		Device.settle();
		assertEquals("Ringing", Device.text(call, R.id.textviewcallstate));
		engine.CallcontrolConnected(0);
		Device.settle();
		assertEquals("Connected", Device.text(call, R.id.textviewcallstate));
		// Connected posts SecondTick at once, so within the first ten seconds the duration reads
		// like "0:00:0d".
		assertTrue(Device.text(call, R.id.textviewduration), Device.text(call, R.id.textviewduration).matches("0:00:0\\d"));
		// The connected out call is logged as an outgoing call, type 2, with no name.
		assertEquals("2 0201234567 null\n", callLog());

		// History shows the call
		Activity history = Device.tab(tabs, 0);
		// Tab 0 is History, which lists the one call made.
		assertEquals(1, ((android.widget.ListView) history.findViewById(R.id.ListViewHistory)).getAdapter().getCount());
	}

	@Test
	public void dtmfKeysAndTheNumpadsReturnAndStop() {
		MobileVoipActivity tabs = launchLoggedOn();
		Activity call = dial(tabs, "0201234567");
		engine.CallcontrolConnected(0);
		Device.click(call, R.id.imagebuttondialer);
		Activity numpad = Device.follow();
		assertTrue(numpad instanceof CallNumpadActivity);
		assertEquals("0201234567", Device.text(numpad, R.id.textviewcallnumpadtelephonenumber));
		for (int key : new int[] { R.id.imagebutton1, R.id.imagebutton0, R.id.imagebuttonstar, R.id.imagebuttonpound })
			Device.click(numpad, key);

		Device.click(numpad, R.id.imagebuttonreturn);
		assertTrue(numpad.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(numpad).getResultCode());
		// The numpad's result is not delivered back on its own, so receiveResult hands it to
		// CallActivity.onActivityResult. RESULT_OK keeps the call.
		shadowOf(call).receiveResult(shadowOf(call).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Device.settle();
		assertEquals(CallControl.ECallState.Connected, calls().GetCallState());

		Device.click(call, R.id.imagebuttondialer);
		numpad = Device.follow();
		Device.click(numpad, R.id.imagebuttonstop);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(numpad).getResultCode());
		// RESULT_CANCELED goes through hangUp and StopCall, which leaves the state Idle and closes
		// the screen.
		shadowOf(call).receiveResult(shadowOf(call).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		Device.settle();
		assertEquals(CallControl.ECallState.Idle, calls().GetCallState());
		assertTrue(call.isFinishing());
	}

	@Test
	public void muteAndSpeakerToggleAndShowTheirState() {
		Activity call = dial(launchLoggedOn(), "0201234567");
		ImageButton microphone = (ImageButton) call.findViewById(R.id.imagebuttonmicrophone);
		ImageButton speaker = (ImageButton) call.findViewById(R.id.imagebuttonspeaker);
		Device.click(call, R.id.imagebuttonmicrophone);
		assertTrue(Device.app().mMediaControl.GetAudioSettings().bMicrophoneMuted);
		assertEquals(R.drawable.microphone_off, shadowOf(microphone.getDrawable()).getCreatedFromResId());
		Device.click(call, R.id.imagebuttonspeaker);
		assertTrue(((AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		assertEquals(R.drawable.speaker_on, shadowOf(speaker.getDrawable()).getCreatedFromResId());
		Device.click(call, R.id.imagebuttonmicrophone);
		assertFalse(Device.app().mMediaControl.GetAudioSettings().bMicrophoneMuted);
		assertEquals(R.drawable.microphone_on, shadowOf(microphone.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theNextCallShowsTheSpeakerOffOnceTheEngineStoppedTheMedia() {
		MobileVoipActivity tabs = launchLoggedOn();
		Activity call = dial(tabs, "0201234567");
		// The media is started so that the speaker toggle acts on a running audio path. After the
		// engine stops it, the next call must show the speaker as off.
		engine.MediaStartMicrophoneAndSpeaker(8000, 8000, false);
		Device.click(call, R.id.imagebuttonspeaker);
		Device.click(call, R.id.imagebuttondisconnect);
		engine.MediaStopMicrophoneAndSpeaker();
		Device.settle();
		Activity next = dial(tabs, "0201234567");
		ImageButton speaker = (ImageButton) next.findViewById(R.id.imagebuttonspeaker);
		assertEquals(R.drawable.speaker_off, shadowOf(speaker.getDrawable()).getCreatedFromResId());
		Device.click(next, R.id.imagebuttonspeaker);
		assertTrue(((AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
	}

	@Test
	public void proximitySensorBlanksTheCallScreen() {
		MobileVoipActivity tabs = launchLoggedOn();
		SensorManager sensors = (SensorManager) Device.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// With a maximum range of 5, a reading of 0 hides the frame and a reading of 5 shows it
		// again.
		shadowOf(proximity).setMaximumRange(5);
		shadowOf(sensors).addSensor(proximity);
		Activity call = dial(tabs, "0201234567");
		View frame = call.findViewById(R.id.call_frame);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		assertEquals(View.INVISIBLE, frame.getVisibility());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
		assertEquals(View.VISIBLE, frame.getVisibility());
	}

	@Test
	public void engineMediaStartAndStopSetTheAudioMode() {
		launchLoggedOn();
		AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
		engine.MediaStartMicrophoneAndSpeaker(8000, 8000, false);
		Device.settle();
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		engine.MediaStopMicrophoneAndSpeaker();
		Device.settle();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	@Test
	public void hangUpFromTheCallScreen() {
		Activity call = dial(launchLoggedOn(), "0201234567");
		Device.click(call, R.id.imagebuttondisconnect);
		assertEquals(CallControl.ECallState.Idle, calls().GetCallState());
		// A hang-up by the user plays the confirm tone and removes the call notification.
		assertTrue(played(ToneGenerator.TONE_SUP_CONFIRM));
		assertNull(callNotification());
		assertTrue(call.isFinishing());
	}

	@Test
	public void engineEndsTheCall() {
		Activity call = dial(launchLoggedOn(), "0201234567");
		// With this end cause the busy tone plays and no no-balance flag is set.
		engine.CallcontrolEnd(0, 2);
		Device.settle();
		assertTrue(played(ToneGenerator.TONE_CDMA_NETWORK_BUSY));
		assertTrue(call.isFinishing());
		assertNull(callNotification());
		assertFalse(calls().IsEndCauseNoBalance());
	}

	@Test
	public void callEndedForLackOfBalanceSaysSo() {
		Activity call = dial(launchLoggedOn(), "0201234567");
		engine.CallcontrolConnected(0);
		// With this end cause the confirm tone plays instead of the busy tone, and the screen says
		// "Ended: no balance".
		engine.CallcontrolEnd(0, 7);
		Device.settle();
		assertTrue(played(ToneGenerator.TONE_SUP_CONFIRM));
		assertFalse(played(ToneGenerator.TONE_CDMA_NETWORK_BUSY));
		assertTrue(calls().IsEndCauseNoBalance());
		assertEquals("Ended: no balance", Device.text(call, R.id.textviewcallstate));
	}

	@Test
	public void secondCallIsRefused() {
		MobileVoipActivity tabs = launchLoggedOn();
		dial(tabs, "0201234567");
		// A second click while a call is active only shows the toast; no screen is started.
		Device.click(tabs.getCurrentActivity(), R.id.imagebuttoncall);
		assertEquals("You can not start a new call when there is already a call active.", ShadowToast.getTextOfLatestToast());
		assertNull(Device.nextStarted());
	}

	@Test
	public void callIsBlockedWhileNotLoggedOn() {
		MobileVoipActivity tabs = launchLoggedOn();
		engine.UserAccountUserLogonResult(0, 1); // Disconnected
		Device.settle();
		// Once the engine reports the logon result, StartCall is refused with a toast and the
		// state stays Idle.
		calls().StartCall("0201234567");
		Device.settle();
		assertEquals("Call failed. Please wait and try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(CallControl.ECallState.Idle, calls().GetCallState());
	}

	private static Activity incomingSession() {
		launchLoggedOn();
		// Session 77 arrives as an incoming call session and opens the call screen with the
		// incoming type.
		engine.P2PIncommingSession(77, CALL, "0612345678", "Ann", "");
		Device.settle();
		return Device.follow();
	}

	@Test
	public void incomingSessionAnsweredAndEnded() {
		Activity call = incomingSession();
		assertEquals("Ann\n0612345678", Device.text(call, R.id.textviewtelephonenumber));
		assertEquals(CallControl.EP2PState.incomming, calls().GetP2PState());
		assertNotNull(callNotification());
		// The dialer button answers the waiting session, because the layout has no answer button.
		Device.click(call, R.id.imagebuttondialer);
		assertEquals(CallControl.EP2PState.connected, calls().GetP2PState());
		assertEquals("connected", Device.text(call, R.id.textviewcallstate));
		// A second session meanwhile is ended as busy, and this one stays
		engine.P2PIncommingSession(79, CALL, "0698765432", "Bob", "");
		Device.settle();
		// The app must record that it ended the second session as busy, while the first session
		// keeps its caller.
		assertTrue(Device.waitForEvent("EndSession because Busy"));
		assertEquals("Ann", calls().GetIncommingName());
		assertNull(Device.nextStarted());
		Device.click(call, R.id.imagebuttondisconnect);
		assertEquals(CallControl.EP2PState.idle, calls().GetP2PState());
		assertTrue(call.isFinishing());
		assertNull(callNotification());
	}

	@Test
	public void incomingSessionRejected() {
		Activity call = incomingSession();
		// A disconnect while the session still waits rejects it, which returns the state to idle.
		Device.click(call, R.id.imagebuttondisconnect);
		assertEquals(CallControl.EP2PState.idle, calls().GetP2PState());
		assertTrue(call.isFinishing());
	}

	@Test
	public void incomingSessionWhilePhoneIsBusyIsEnded() {
		launchLoggedOn();
		// An off-hook phone makes GetPhoneBusy true, so the incoming session is ended without
		// opening a screen.
		shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(calls().GetPhoneBusy());
		engine.P2PIncommingSession(78, CALL, "0612345678", "Ann", "");
		Device.settle();
		assertEquals(CallControl.EP2PState.idle, calls().GetP2PState());
		assertNull(Device.nextStarted());
	}

	@Test
	public void outgoingSession() {
		launchLoggedOn();
		// 0 is expected when the session starts; the state is then dialing and the call screen
		// opens.
		assertEquals(0, calls().StartCallSession("0699999999", ""));
		Device.settle();
		Activity call = Device.follow();
		assertEquals(CallControl.EP2PState.dialing, calls().GetP2PState());
		assertEquals("0699999999", Device.text(call, R.id.textviewtelephonenumber));
		// Session 1 alerting shows "ringing" and plays the ringback tone. Acceptance then shows
		// "connected" and logs an outgoing call.
		engine.P2PSessionAlerting(1, CALL, "0699999999", "");
		Device.settle();
		assertEquals("ringing", Device.text(call, R.id.textviewcallstate));
		assertTrue(played(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK));
		engine.P2PSessionAccepted(1, CALL, "0699999999", "");
		Device.settle();
		assertEquals("connected", Device.text(call, R.id.textviewcallstate));
		assertEquals("2 0699999999 null\n", callLog());
		engine.P2PEndSession(1, CALL, "0699999999", "");
		Device.settle();
		assertEquals(CallControl.EP2PState.idle, calls().GetP2PState());
		assertTrue(call.isFinishing());
	}

	@Test
	public void sessionStatisticsWriteTheCallLog() {
		launchLoggedOn();
		// Answered calls are logged as type 1, and rejected and missed calls both as type 3. Busy
		// results and non-call sessions write no row.
		engine.P2PCallStatistics(CALL, "0611111111", "Ann", 1); // answered
		engine.P2PCallStatistics(CALL, "0622222222", "Bob", 2); // rejected
		engine.P2PCallStatistics(CALL, "0633333333", "Cor", 3); // missed
		engine.P2PCallStatistics(CALL, "0644444444", "Dirk", 5); // busy: not logged
		engine.P2PCallStatistics(2, "0655555555", "Eva", 3); // chat: not logged
		assertEquals("1 0611111111 Ann\n3 0622222222 Bob\n3 0633333333 Cor\n", callLog());
	}
}

/*
 * In-call keypad screen: each digit, star and pound key sends one DTMF tone through the running
 * app's call control, and the return and stop keys close the screen with RESULT_OK or
 * RESULT_CANCELED. Call state comes from a broadcast and from a direct query in onResume.
 * Connected starts a once-per-second tick that shows the time elapsed since the call's start time,
 * and Ended or Idle closes the screen. onResume registers a proximity listener that hides or shows
 * the call frame, and onPause unregisters it and removes pending ticks, so both run only while the
 * screen is in the foreground.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

public class CallNumpadActivity extends MobileApplicationActivity
{
	private ImageButton	button0;
	private ImageButton button1;
	private ImageButton button2;
	private ImageButton button3;
	private ImageButton button4;
	private ImageButton button5;
	private ImageButton button6;
	private ImageButton button7;
	private ImageButton button8;
	private ImageButton button9;
	private ImageButton buttonpound;
	private ImageButton buttonstar;
	private ImageButton buttonreturn;
	private ImageButton buttonstop;
	
	private TextView textviewPhoneNumber;
	private TextView textviewCallState;
	private TextView textviewDuration;
	
	/**
	 * Reused buffer for the duration text; each tick clears it with setLength(0) before building
	 * the new string.
	 */
	StringBuilder m_cStrBuild = new StringBuilder(); 
	
	/**
	 * Set in onResume; onPause uses it, so onPause depends on onResume having run first.
	 */
	SensorManager m_cSensorManager = null;
	/**
	 * Proximity sensors found in onResume; only the first one is registered, and onPause
	 * unregisters only when the list is non-empty.
	 */
	List<Sensor> m_cSensorList;
	
	/**
	 * Tracks whether the call frame is currently hidden, so hideScreen acts only when the
	 * requested state differs from the current one.
	 */
	boolean m_bScreenIsHidden;
	private FrameLayout m_cCallFrame;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_call_numpad);

	     // Set up click listeners for all the buttons
        button1 = (ImageButton) findViewById(R.id.imagebutton1);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CallNumpadActivity.this.getRunningApp().mCallControl.SendDTMF("1");
            }
        });
        
        button2 = (ImageButton) findViewById(R.id.imagebutton2);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CallNumpadActivity.this.getRunningApp().mCallControl.SendDTMF("2");
            }
        });

        button3 = (ImageButton) findViewById(R.id.imagebutton3);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CallNumpadActivity.this.getRunningApp().mCallControl.SendDTMF("3");
            }
        });

        button4 = (ImageButton) findViewById(R.id.imagebutton4);
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CallNumpadActivity.this.getRunningApp().mCallControl.SendDTMF("4");
            }
        });

        button5 = (ImageButton) findViewById(R.id.imagebutton5);
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CallNumpadActivity.this.getRunningApp().mCallControl.SendDTMF("5");
            }
        });

        button6 = (ImageButton) findViewById(R.id.imagebutton6);
        button6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CallNumpadActivity.this.getRunningApp().mCallControl.SendDTMF("6");
            }
        });

        button7 = (ImageButton) findViewById(R.id.imagebutton7);
        button7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CallNumpadActivity.this.getRunningApp().mCallControl.SendDTMF("7");
            }
        });

        button8 = (ImageButton) findViewById(R.id.imagebutton8);
        button8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CallNumpadActivity.this.getRunningApp().mCallControl.SendDTMF("8");
            }
        });

        button9 = (ImageButton) findViewById(R.id.imagebutton9);
        button9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CallNumpadActivity.this.getRunningApp().mCallControl.SendDTMF("9");
            }
        });

        button0 = (ImageButton) findViewById(R.id.imagebutton0);
        button0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CallNumpadActivity.this.getRunningApp().mCallControl.SendDTMF("0");
            }
        });

        buttonpound = (ImageButton) findViewById(R.id.imagebuttonpound);
        buttonpound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CallNumpadActivity.this.getRunningApp().mCallControl.SendDTMF("#");
            }
        });

        buttonstar = (ImageButton) findViewById(R.id.imagebuttonstar);
        buttonstar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CallNumpadActivity.this.getRunningApp().mCallControl.SendDTMF("*");
            }
        });
        
        buttonreturn = (ImageButton) findViewById(R.id.imagebuttonreturn);
        buttonreturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Both this key and the stop key finish the screen; the result code is the only
            	// thing that tells the caller which key was pressed.
            	setResult(RESULT_OK);
            	finish();
            }
        });
        
        buttonstop = (ImageButton) findViewById(R.id.imagebuttonstop);
        buttonstop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	setResult(RESULT_CANCELED);
            	finish();
            }
        });
        
        textviewPhoneNumber = (TextView) findViewById(R.id.textviewcallnumpadtelephonenumber);
        textviewCallState = (TextView) findViewById(R.id.textviewcallnumpadcallstate);
        textviewDuration = (TextView) findViewById(R.id.textviewcallnumpadduration);
        
        // The screen starts visible, so the first "show" request from the proximity listener does
        // nothing.
        m_bScreenIsHidden = false;
        m_cCallFrame = (android.widget.FrameLayout) findViewById(R.id.call_numpad_frame);
    }

    /**
     * Hiding sets the fullscreen flag and makes the call frame invisible. Showing only restores
     * visibility and leaves the window flags as they are. A request matching the current state
     * does nothing.
     */
    protected void hideScreen(boolean bHide)
    {
    	WindowManager.LayoutParams lAttrs = this.getWindow().getAttributes();
    	
    	if (bHide && !m_bScreenIsHidden)
    	{
    		lAttrs.flags = lAttrs.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    		m_cCallFrame.setVisibility(View.INVISIBLE);
    		m_bScreenIsHidden = true;
    		this.getWindow().setAttributes(lAttrs);
    	}
    	else if (!bHide && m_bScreenIsHidden)
    	{
    		m_cCallFrame.setVisibility(View.VISIBLE);
    		m_bScreenIsHidden = false;
    	}
    }
    
    public void CallStateChanged(CallControl.ECallState eCallState)
    {
    	// Connected schedules the first duration tick one second later. Ended and Idle close the
    	// screen with RESULT_OK. Any other state only updates the label below.
    	switch (eCallState)
    	{
			case Connected:
			    mHandler.postDelayed(SecondTick, 1000);
				break;
			case Ended:
			case Idle:
				this.setResult(RESULT_OK);
				this.finish();
				break;
			default:
				//ignore all other states
				break;
    	}
    	
    	// The label shows the enum constant's name, and it is also set in the Ended and Idle cases
    	// after finish() is called.
    	textviewCallState.setText(eCallState.toString());
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
		// Catches up with any state change made while paused; if the call is already Connected,
		// this restarts the tick chain that onPause removed.
		CallStateChanged(getRunningApp().mCallControl.GetCallState());
		textviewPhoneNumber.setText(getRunningApp().mCallControl.GetSelectedPhoneNumber());
		m_cSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		m_cSensorList = m_cSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		if (m_cSensorList.size()>0)
		{
			m_cSensorManager.registerListener(ProximityEventListener, m_cSensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL); 
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Breaks the self-reposting tick chain; without it SecondTick would keep running on the
		// handler while the screen is paused.
		mHandler.removeCallbacks(SecondTick);
		if (m_cSensorList.size()>0)
		{
			m_cSensorManager.unregisterListener(ProximityEventListener);
		}
	}
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
    	// Receiver for call state changes
    	broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE",
            new MobileApplicationBroadcastReceiver.IntentReceiver()
            {
				public void receive(Intent intent)
				{
		    		// The -1 default marks an intent without this extra, and such intents are
		    		// ignored.
		    		int iCurrentCallState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
		    		if (iCurrentCallState != -1)
		    		{
		    			CallStateChanged(CallControl.ECallState.parse(iCurrentCallState)); 
		    		}
				}
            }
        );
	}
	
	@Override
	protected void saveVisibleState(Bundle bundle)
	{
	}
	
	@Override
	protected void restoreVisibleState(Bundle bundle)
	{
	}
	
	/**
	 * On every sensor event, ProximityHandling.HideMe decides the outcome and the frame is either
	 * hidden or shown.
	 */
	SensorEventListener ProximityEventListener =
    	new SensorEventListener()
        {
    		public void onSensorChanged(SensorEvent cSensorEvent)
    		{
    			if (ProximityHandling.HideMe(cSensorEvent))
    			{
    				hideScreen(true);
    			}
    			else
    			{
    				hideScreen(false);
    			}
    		}
    		
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
			}
        };
        
    private Handler mHandler = new Handler();
    /**
     * Rebuilds the H:MM:SS duration from the call start time on each run, not by counting ticks,
     * so late ticks do not add drift.
     */
    private Runnable SecondTick = new Runnable()
    {
        public void run()
        {
        	long lElapsedms = System.currentTimeMillis() - getRunningApp().mCallControl.GetCallStartTime().getTime(); 
        	// Example: 3 725 000 ms gives hours 1, minutes 62 - 60 = 2, and seconds 3725 - 3600 -
        	// 120 = 5, which is shown as "1:02:05".
        	int iHours =  (int)lElapsedms / (1000 * 60 * 60 );
        	int iMinutes =  (int)lElapsedms / (1000 * 60 ) - iHours * 60;
        	int iSeconds =  (int)lElapsedms / 1000 - iHours * 60 * 60 - iMinutes * 60;
        	
        	m_cStrBuild.setLength(0);
        	m_cStrBuild.append(iHours);
        	m_cStrBuild.append(':');
        	// Minutes and seconds are padded to two digits, but hours are not.
        	if (iMinutes < 10) m_cStrBuild.append('0');
        	m_cStrBuild.append(iMinutes);
        	m_cStrBuild.append(':');
        	if (iSeconds < 10) m_cStrBuild.append('0');
        	m_cStrBuild.append(iSeconds);
        	
        	textviewDuration.setText(m_cStrBuild.toString());
        	// Reposts itself, so a single post starts a chain that continues until removeCallbacks
        	// in onPause.
        	mHandler.postDelayed(SecondTick, 1000);
        }
    };
}

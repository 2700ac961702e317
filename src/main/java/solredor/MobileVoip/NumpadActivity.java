/*
 * Provides a dial pad screen. Digit, star and pound buttons append a character to the number field
 * and play the matching DTMF tone. Long-pressing 0 or pressing the plus button appends "+", delete
 * trims the last character, and call passes the number to the running app's call control. The
 * shown number lives in call control: it is read on create and resume, written on pause and on
 * call, and replaced when a SELECTED_PHONENUMBER broadcast arrives. Balance text comes from user
 * control on resume and from USERBALANCE_INFORMATION broadcasts.
 */
package solredor.MobileVoip;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class NumpadActivity extends MobileApplicationActivity {

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static NumpadActivity instance = null;

    /**
     * A single tone generator on the voice-call stream at maximum volume. It is created in
     * onCreate, used by PlayDTMF and released in onDestroy.
     */
    ToneGenerator m_cToneGenerator;
    private TextView txtnumber;

    private TextView balanceInfoView;
    private ImageButton button1, button2, button3, button4, button5, button6, button7, button8, button9, button0, buttonpound, buttonstar, buttoncall, buttondelete, buttonnew;
    /**
     * Each key press records the field's selection start here before appending; the append itself
     * always goes to the end of the text.
     */
    private int cursorpos;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        setContentView(R.layout.layout_numpad);

        txtnumber = (TextView) findViewById(R.id.number);
        balanceInfoView = (TextView) findViewById(R.id.balanceinfo);

        // Loads the number held by call control, so digits typed earlier reappear when the screen
        // is recreated.
        txtnumber.setText(getRunningApp().mCallControl.GetSelectedPhoneNumber());

        // for call

        m_cToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);

        button1 = (ImageButton) findViewById(R.id.imagebutton1);
        // Turns off the system click sound so that only the DTMF tone is heard. The pound and star
        // buttons keep the default click sound in addition to their tone.
        button1.setSoundEffectsEnabled(false);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "1");
                // The tone type equals the digit, because ToneGenerator's TONE_DTMF_0 to
                // TONE_DTMF_9 are the values 0 to 9.
                PlayDTMF(1);
            }
        });
        button2 = (ImageButton) findViewById(R.id.imagebutton2);
        button2.setSoundEffectsEnabled(false);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "2");
                PlayDTMF(2);
            }
        });
        button3 = (ImageButton) findViewById(R.id.imagebutton3);
        button3.setSoundEffectsEnabled(false);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "3");
                PlayDTMF(3);
            }
        });
        button4 = (ImageButton) findViewById(R.id.imagebutton4);
        button4.setSoundEffectsEnabled(false);
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "4");
                PlayDTMF(4);
            }
        });
        button5 = (ImageButton) findViewById(R.id.imagebutton5);
        button5.setSoundEffectsEnabled(false);
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "5");
                PlayDTMF(5);
            }
        });
        button6 = (ImageButton) findViewById(R.id.imagebutton6);
        button6.setSoundEffectsEnabled(false);
        button6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "6");
                PlayDTMF(6);
            }
        });
        button7 = (ImageButton) findViewById(R.id.imagebutton7);
        button7.setSoundEffectsEnabled(false);
        button7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "7");
                PlayDTMF(7);
            }
        });
        button8 = (ImageButton) findViewById(R.id.imagebutton8);
        button8.setSoundEffectsEnabled(false);
        button8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "8");
                PlayDTMF(8);
            }
        });
        button9 = (ImageButton) findViewById(R.id.imagebutton9);
        button9.setSoundEffectsEnabled(false);
        button9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "9");
                PlayDTMF(9);
            }
        });
        button0 = (ImageButton) findViewById(R.id.imagebutton0);
        button0.setSoundEffectsEnabled(false);
        button0.setLongClickable(true);
        button0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "0");
                PlayDTMF(0);
            }
        });

        // Long press appends "+" without a tone. Returning true consumes the long press, so the
        // click listener does not also append "0".
        button0.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "+");
                return true;
            }

        });

        buttonpound = (ImageButton) findViewById(R.id.imagebuttonpound);
        buttonpound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "#");
                // 11 is ToneGenerator.TONE_DTMF_P (pound); the star button below uses 10,
                // TONE_DTMF_S.
                PlayDTMF(11);
            }
        });
        buttonstar = (ImageButton) findViewById(R.id.imagebuttonstar);
        buttonstar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "*");
                PlayDTMF(10);
            }
        });

        buttoncall = (ImageButton) findViewById(R.id.imagebuttoncall);
        buttoncall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String sPhoneNumber = txtnumber.getText().toString();
                // The number is stored even when it is empty, but a call starts only for non-empty
                // text. For example, an empty field clears the selected number and places no call.
                // The echo-canceller save is prepared before the call starts.
                getRunningApp().mCallControl.SetSelectedPhoneNumber(sPhoneNumber);
                if (sPhoneNumber.length() > 0) {
                    EchoCancelerSoundSave.getInstance().PrepareSave();
                    getRunningApp().mCallControl.StartCall(sPhoneNumber);
                }
            }

        });
        buttonnew = (ImageButton) findViewById(R.id.imagebuttonplus);
        buttonnew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cursorpos = txtnumber.getSelectionStart();
                txtnumber.setText(txtnumber.getText() + "+");
            }
        });
        buttondelete = (ImageButton) findViewById(R.id.imagebuttondelete);
        buttondelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete always removes the last character, whatever the selection.
                String txt =txtnumber.getText().toString();

                // For example, "0612" becomes "061"; an empty field stays empty.
                if (txt.length()>0){
                    txt=txt.substring(0, txt.length()-1);

                    txtnumber.setText(txt);
                } else {
                    txtnumber.setText("");
                }

            }
        });
    }

    /**
     * Starts the tone, blocks the calling thread (the UI thread, for the click handlers) for 50
     * ms, then stops the tone, so each key press gives a tone of about 50 ms. If the sleep is
     * interrupted, the stack trace is printed and the tone is still stopped.
     */
    void PlayDTMF(int iToneType) {

        m_cToneGenerator.startTone(iToneType);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        m_cToneGenerator.stopTone();

    }

    public void CallStateChanged(CallControl.ECallState eCallState) {

        switch (eCallState) {
            default:
                break;
        }
    }
    @Override
	protected void onResume() {
		super.onResume();
		
        // Pulls the current balance, call state and number from the app, so the screen matches the
        // app's state each time it returns to the foreground.
        this.UpdateBalanceInfo(getRunningApp().mUserControl.GetUserBalanceInformation());
		this.CallStateChanged(getRunningApp().mCallControl.GetCallState());		
		this.txtnumber.setText(getRunningApp().mCallControl.GetSelectedPhoneNumber());

	}

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the typed digits, which onResume shows again
        getApp().mCallControl.SetSelectedPhoneNumber(txtnumber.getText().toString());
    }

    public void UpdateBalanceInfo(String sBalanceInfo) {
        Debug.Trace(this, "UpdateBalanceInfo - sBalanceInfo=%s", sBalanceInfo);
        this.balanceInfoView.setText(sBalanceInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_cToneGenerator.release();
        // Clears the static only if it still points at this activity, so a newer NumpadActivity
        // whose onCreate ran before this onDestroy stays registered.
        if (instance == this)
            instance = null;
    }
    
    @Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {

		// The action and extra names must match the strings the sender uses, or the receiver never
		// fires or reads a null value.
		broadcastSubscription.Add("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			public void receive(final Intent intent) {
                NumpadActivity.this.UpdateBalanceInfo(intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION"));
			}
		});
		broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			public void receive(final Intent intent) {
				// -1 is the default for a missing extra, and such broadcasts are ignored rather
				// than parsed into a call state.
				int iCurrentCallState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
				if(iCurrentCallState != -1) {
                    NumpadActivity.this.CallStateChanged(CallControl.ECallState.parse(iCurrentCallState));
				}
			}
		});
		broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.SELECTED_PHONENUMBER", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			public void receive(final Intent intent) {
				// Replaces the whole field with the broadcast number, discarding anything typed.
				NumpadActivity.this.txtnumber.setText(intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_PHONENUMBER"));
			}
		});
	}

    /**
     * Nothing goes into the bundle here; the typed number is kept in call control through onPause
     * and onResume instead.
     */
    @Override
    protected void saveVisibleState(Bundle bundle) {
    }

    @Override
    protected void restoreVisibleState(Bundle bundle) {
    }
}

/*
 * Plays the call-related sounds: the looping incoming ringtone with optional vibration, and the
 * outgoing ringback, busy, end and error tones. The ringtone loop is a Runnable that the Handler
 * reruns every 500 ms, restarting playback whenever it has finished, until StopIncomingRingtone
 * removes it. Start and Stop of the ringtone bracket the PhoneSpecific audio setup and reset, so
 * they are meant to be called in pairs. The other tones share one ToneGenerator on the voice-call
 * stream.
 */
package solredor.MobileVoip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import solredor.Media.PhoneSpecific;

public class AppToneControl implements ToneControl
{
    private Ringtone mRingtone = null;
    private Vibrator mVibrator = null;
    /**
     * Created with no Looper argument, so it posts to the looper of the constructing thread, which
     * must have one.
     */
    private Handler mLoopHandler = new Handler();
    /**
     * Reposts itself each run, so it keeps polling while mRingtone is set and stops only through
     * removeCallbacks.
     */
    private final Runnable mRingtoneLoper = new Runnable() {
            @Override
            public void run()
            {
                if ( mRingtone != null )
                {
                    if ( !mRingtone.isPlaying() )
                    {
                    	mRingtone.play();
                    }
                    mLoopHandler.postDelayed( mRingtoneLoper, 500 );
                }
            }
    };
	/**
	 * Tones play at full volume. Only one tone plays at a time, so each Stop call
	 * ends whatever tone is playing.
	 */
	private ToneGenerator mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
    private Context mContext;

    public AppToneControl( Context context )
    {
        mContext = context;
    }

    @Override
    public void StartIncomingRingtone()
    {
        PhoneSpecific.Instance().setAudioManagerForRinging( mContext );

        // vibrate
        final AudioManager audioManager = (AudioManager) mContext.getSystemService( Context.AUDIO_SERVICE );
        final int              ringerMode    = audioManager.getRingerMode();
        // Since && binds tighter than ||, this vibrates in vibrate mode, or in normal mode when
        // the ringer vibrate setting is on; silent mode never vibrates.
        if ( ringerMode == AudioManager.RINGER_MODE_VIBRATE ||
             ringerMode == AudioManager.RINGER_MODE_NORMAL && audioManager.getVibrateSetting( AudioManager.VIBRATE_TYPE_RINGER ) == AudioManager.VIBRATE_SETTING_ON )
        {
            mVibrator = (Vibrator)mContext.getSystemService( Context.VIBRATOR_SERVICE );
            if ( mVibrator != null )
            {
                // The pattern waits 500 ms, vibrates 800 ms, pauses 400 ms, then repeats from
                // index 1, giving an 800 on and 400 off cycle until cancel.
                mVibrator.vibrate( new long[] { 500, 800, 400 }, 1 );
            }
        }
        
        // The ringtone is looked up once and then reused by later calls.
        if ( mRingtone == null )
        {
            Uri ringToneUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
            if (ringToneUri != null)
                mRingtone = RingtoneManager.getRingtone( mContext, ringToneUri );
        }
        
        if ( mRingtone != null )
        {
            if ( !mRingtone.isPlaying() )
            {
               	mRingtone.play();
            }
            
            mLoopHandler.postDelayed( mRingtoneLoper, 500 );
        }
    }

    @Override
    public void StopIncomingRingtone()
    {
        if ( mRingtone != null )
        {
            // Removes every pending post of the loop runnable before stopping, so the loop cannot
            // restart playback afterwards.
            mLoopHandler.removeCallbacks( mRingtoneLoper );
            if ( mRingtone.isPlaying() )
            {
            	mRingtone.stop();
            }
        }

        if ( mVibrator != null )
        {
        	mVibrator.cancel();
        }

        PhoneSpecific.Instance().resetAudioManagerForRinging( mContext );
    }

	@Override
	public void StartOutgoingRingingTone() {
		// Started without a duration, so it plays until stopTone is called.
		mToneGenerator.startTone( ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
	}

	@Override
	public void StopOutgoingRingingTone() {
		mToneGenerator.stopTone();
	}

	@Override
	public void StartBusyTone() {
		// Plays for 3000 ms unless stopped earlier.
		mToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 3000);
	}

	@Override
	public void StopBusyTone() {
		mToneGenerator.stopTone();
	}

	@Override
	public void StartEndTone() {
		mToneGenerator.startTone(ToneGenerator.TONE_SUP_CONFIRM, 2000);
	}

	@Override
	public void StopEndTone() {
		mToneGenerator.stopTone();
	}

	@Override
	public void StartErrorTone() {
		mToneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 2000);
	}

	@Override
	public void StopErrorTone() {
		mToneGenerator.stopTone();
	}
}

/*
 * Controls call audio: the constructor puts the audio manager in in-call mode with the speaker
 * off, and starting and stopping the microphone and speaker go through the media singletons.
 * Speakerphone and mute state are kept in one CAudioSettings object. Each toggle flips the stored
 * flag and then applies it, so the flag holds the last requested state.
 */
package solredor.MobileVoip;

import android.content.Context;
import android.media.AudioManager;

import solredor.JavaVoipCommonCodebaseItf.Media.Media;
import solredor.Media.CMicSpeaker;
import solredor.Media.PhoneSpecific;

public class AppMediaControl implements MediaControl {

    private Context mContext;
    private AudioManager m_cAudioManager;
    /**
     * GetAudioSettings returns this same object, so callers see the changes made here later.
     */
    private CAudioSettings m_cAudioSettings = new CAudioSettings();

    public AppMediaControl(Context context) {
        mContext = context;
        m_cAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        m_cAudioManager.setMode(AudioManager.MODE_IN_CALL);
        m_cAudioManager.setSpeakerphoneOn(false);
    }

    @Override
    public void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating) {
        Debug.Trace(this, "IMediaStartMicrophone");

        // A calibration run gets a different audio manager setup from a call, and the microphone
        // and speaker start only after that setup.
        if (!bIsCalibrating) {
            PhoneSpecific.Instance().setAudioManagerForCalls(mContext);
        }
        else {
            PhoneSpecific.Instance().setAudioManagerForCalibrating(mContext);
        }

        CMicSpeaker.Instance().Start(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, mContext);
    }

    @Override
    public void IMediaStopMicrophoneAndSpeaker() {
        Debug.Trace(this, "IMediaStopMicrophone");
        CMicSpeaker.Instance().Stop();
        // The mic and speaker stop before the audio manager is reset, which switches the speaker
        // off; the stored flag follows, so it keeps matching the device.
        PhoneSpecific.Instance().resetAudioManager(mContext);
        m_cAudioSettings.bSpeakerPhone = false;
    }

    public void setSpeakerPhone(boolean bOn) {
        m_cAudioSettings.bSpeakerPhone = bOn;
        m_cAudioManager.setSpeakerphoneOn(m_cAudioSettings.bSpeakerPhone);
    }

    @Override
    public void ToggleSpeakerPhone() {
        setSpeakerPhone(!m_cAudioSettings.bSpeakerPhone);
    }

    public void setMicrophoneMute(boolean bMute) {
        m_cAudioSettings.bMicrophoneMuted = bMute;
        // Mute is applied through the Media singleton, not through the audio manager.
        Media.getInstance().MuteMicrophone(m_cAudioSettings.bMicrophoneMuted);
    }

    @Override
    public void ToggleMicrophoneMute() {
        setMicrophoneMute(!m_cAudioSettings.bMicrophoneMuted);
    }

    @Override
    public CAudioSettings GetAudioSettings() {
        return m_cAudioSettings;
    }

}

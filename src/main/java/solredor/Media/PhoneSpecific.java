/*
 * Singleton that sets AudioManager mode, volume and speakerphone for calls, calibration and
 * ringing, with device checks on Build.MODEL and Build.MANUFACTURER. Before raising a stream
 * volume it saves the old one, and resetAudioManager restores it; -1 means nothing has been saved.
 * The first set* call runs resetAudioManager once through Init. At that point nothing is saved
 * yet, so only the mode and speakerphone change.
 */
package solredor.Media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import solredor.MobileVoip.Debug;

public class PhoneSpecific {


	private static PhoneSpecific m_cInstance = null;

	public static PhoneSpecific Instance(){
		if (m_cInstance == null){
			m_cInstance = new PhoneSpecific();			
		}
		
		return m_cInstance;			
	}

	/**
	 * -1 means nothing saved. A restore does not set them back to -1, so each later reset restores
	 * the same value again.
	 */
	private int m_iLastStreamMusicVolume = -1;
	private int m_iLastStreamCallVolume = -1;
	private boolean m_bAudioManagerInited = false;
	
	private void Init(Context context){
		if(!m_bAudioManagerInited){
			resetAudioManager(context);
			m_bAudioManagerInited = true;
		}
	}

	/**
	 * Returns false only for the models isGalaxyS lists.
	 */
	public boolean allowSpeakerPhone() {
		if(isGalaxyS()) {
			return false;
		}
		return true;
	}
	
	public void setAudioManagerForCalls(Context context){
		Init(context);
		
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		cAudioManager.setSpeakerphoneOn(false);
		
		if(isGalaxyS()){
			 // This is a workaround for the Galaxy S phone 
			// to make sure the received call volume is high enough
			m_iLastStreamCallVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			// The call volume is set to three quarters of the maximum, multiplying before
			// dividing: a maximum of 7 gives 21/4 = 5.
			cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, cAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)*3/4, 0);
			// On these models the mode is MODE_IN_CALL for only 200 ms and then back to
			// MODE_NORMAL, and the calling thread is blocked for that time.
			cAudioManager.setMode(AudioManager.MODE_IN_CALL);
			
			sleep(200);
			
			cAudioManager.setMode(AudioManager.MODE_NORMAL);
			cAudioManager.setSpeakerphoneOn(false);
		}
		else {
			cAudioManager.setMode(AudioManager.MODE_IN_CALL);	
		}
		
		Debug.Trace(context, "setAudioManagerForCalls() New AudioMode{AudioManager.MODE_IN_CALL}");
	}
	
	public void setAudioManagerForCalibrating(Context context) {
		Init(context);
		
		AudioManager  cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);	
		cAudioManager.setMode(AudioManager.MODE_NORMAL);
		// The music volume is saved before it is raised to three quarters of the maximum, so
		// resetAudioManager can put it back.
		m_iLastStreamMusicVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, cAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*3/4, 0);		
		int iVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);	
		Debug.Trace(context, "setAudioManagerForCalibrating() New AudioMode{AudioManager.MODE_NORMAL} ModeNormalVolume{%d}", iVolume);
	}
	
	public void resetAudioManager(Context context) {
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);	
		
		cAudioManager.setMode(AudioManager.MODE_NORMAL);
		
		//Restore the values that had been read for music and voicecall
		if(m_iLastStreamMusicVolume != -1) {
			cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_iLastStreamMusicVolume, 0);
		}
		
		// The call volume is restored only on Galaxy S models, the only case where
		// setAudioManagerForCalls saves it.
		if(isGalaxyS()){
			if(m_iLastStreamCallVolume != -1) {
				cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, m_iLastStreamCallVolume, 0);
			}
		}
		
		cAudioManager.setSpeakerphoneOn(false);
		
		int iVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		Debug.Trace(context, "resetAudioManager() New AudioMode{AudioManager.MODE_NORMAL} ModeNormalVolume{%d}", iVolume);
	}

	public void setAudioManagerForRinging(Context context){
		Init(context);
		
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setMode(AudioManager.MODE_RINGTONE);
	}
	/**
	 * Only the mode changes; no saved volume is restored here.
	 */
	public void resetAudioManagerForRinging(Context context){
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setMode(AudioManager.MODE_NORMAL);
	}
	
	
	/**
	 * True when the manufacturer string contains "htc" in any letter case.
	 */
	public boolean boostSpeakerVolume() {
		if(isHtc()) {
			return true;
		}
		return false;
	}
	
	public static boolean isGalaxyS() {
		String model = Build.MODEL;
		// Exact model match ignoring case; any other model gives false.
		if(model.equalsIgnoreCase("GT-I9000") || 
			model.equalsIgnoreCase("GT-I9100") || 
			model.equalsIgnoreCase("SPH-D700") || 
			model.equalsIgnoreCase("SGH-I897") ||
			model.equalsIgnoreCase("SGH-T959") ||
			model.equalsIgnoreCase("SCH-I500") ||
			model.equalsIgnoreCase("SCH-I400") ||
			model.equalsIgnoreCase("NEXUS S") ||
			model.equalsIgnoreCase("GT-P1000")
			) { 
			return true;
		}
		return false;
	}
	
	
	private boolean isHtc() {
		String manufacturer = Build.MANUFACTURER;
		boolean bIsHtc = manufacturer.toLowerCase().contains("htc");
		return bIsHtc;
	}
	
	/**
	 * An interrupt is printed and swallowed, so the sleep can end early and the thread's interrupt
	 * status is cleared.
	 */
	private void sleep(int iMillisec) {
		try {
			Thread.sleep(iMillisec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	

}

/*
 * Extends the shared media interface with speaker-phone and microphone-mute toggles and a snapshot
 * of both flags.
 */
package solredor.MobileVoip;

import solredor.JavaVoipCommonCodebaseItf.Media.IMedia;

public interface MediaControl extends IMedia {

	static class CAudioSettings
	{
		public boolean bSpeakerPhone = false;
		public boolean bMicrophoneMuted = false;

		CAudioSettings() {}
	};

	CAudioSettings GetAudioSettings();

	void ToggleSpeakerPhone();
	void ToggleMicrophoneMute();
	
}

package solredor.MobileVoip;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import java.security.InvalidParameterException;
import java.util.Date;

/**
 * This is the interface definition for those access that needed to be
 * implemented in the common voip application.
 */
public interface VoipCommonApplication {

	/**
	 * Separate from VCCBControl.EVCCBState although the values match; both must change together so
	 * ids stay convertible.
	 */
	enum EVCCBState {
		Unstarted(0),
		Starting(1),
		Started(2),
		Stopping(3),
		Stopped(4);
		
		public int getId() { return this.id; }
		private final int id;
		private EVCCBState(int id) { this.id = id; }
		public static EVCCBState parse(int id) {
			switch (id) {
				case 0: return Unstarted;
				case 1: return Starting;
				case 2: return Started;
				case 3: return Stopping;
				case 4: return Stopped;
			}
	
			throw new InvalidParameterException();	
		}
	};
	
	/**
	 * Ids 0 to 4 map one to one in parse; an unknown id throws rather than falling back to Idle.
	 */
	enum ECallState {
		Idle(0),
		Dialing(1),
		Ringing(2),
		Connected(3),
		Ended(4);

		public int getId() { return this.id; }
		private final int id;
		private ECallState(int id) { this.id = id; }
		public static ECallState parse(int id) {
			switch (id) {
				case 0: return Idle;
				case 1: return Dialing;
				case 2: return Ringing;
				case 3: return Connected;
				case 4: return Ended;
			}
	
			throw new InvalidParameterException();	
		}
	}
	
	public abstract String GetSelectedPhoneNumber();
	public abstract void SetSelectedPhoneNumber(String phoneNumber);
	public abstract void SetWasLoggedOn(boolean bWasLoggedOn);
	public abstract boolean GetWasLoggedOn();
	/**
	 * Enable* changes whether a tab can be chosen; Activate* below switches to it.
	 */
	public abstract void EnableFavoritesTab(boolean bEnable);
	public abstract void EnableContactsTab(boolean bEnable);
	public abstract void EnableNumpadTab(boolean bEnable);
	public abstract void EnableSettingTab(boolean bEnable);
	public abstract void EnableWebTab(boolean bEnable);
	
	public abstract void ActivateFavoritesTab();
	public abstract void ActivateContactsTab();
	public abstract void ActivateNumpadTab();
	public abstract void ActivateSettingTab();
	public abstract void ActivateWebTab();

	/**
	 * Return the current call state of this application
	 * 
	 */
	public abstract ECallState GetCurrentCallState();
	
	/**
	 * Send the DTMF to the call manager
	 * 
	 * @param sDtmf The DTMF tone
	 */
	public abstract void SendDTMF(String sDtmf);
	
	/**
	 * Start a call with the provided (_destination) phone number
	 * @param _destination the destination to which the call is connected to
	 */
	public abstract void StartCall(String _destination);
	
	/**
	 * Stop the running call.
	 */
	public abstract void StopCall();
	
	/**
	 * Both flags start false; the constructor is package-private, so code outside this package
	 * only gets instances from GetAudioSettings.
	 */
	class CAudioSettings {
		public	boolean	bSpeakerPhone = false;
		public	boolean	bMicrophoneMuted = false;

		CAudioSettings() {
		}
	};
	
	/**
	 * Returns the current state of the audio settings
	 * (speaker phone & microphone mute)
	 */
	public abstract CAudioSettings GetAudioSettings();
	
	/**
	 * Toggles flip the flags reported by GetAudioSettings, so callers re-read it afterwards
	 * instead of tracking state themselves.
	 */
	public abstract void ToggleSpeakerPhone();
	public abstract void ToggleMicrophoneMute();

	public abstract boolean SetChangedUserAccount(String sUsername, String sPassword);
	
	public abstract IUserAccount.UserAccountInfo GetCurrentAccountInfo();
	
	public abstract Date GetCallStartTime();
	
	public abstract String GetUserBalanceInformation();
}

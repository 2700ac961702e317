/*
 * Declares the call control used by the UI, which joins ICallControl and IP2P with selection,
 * state and session methods. The three enums carry integer ids, and those ids travel in intents:
 * CallActivity reads the call type, the call state and the P2P state as ints and turns them back
 * with parse. Each parse handles only the ids that are listed and throws InvalidParameterException
 * for any other id.
 */
package solredor.MobileVoip;

import solredor.JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import solredor.JavaVoipCommonCodebaseItf.P2P.IP2P;

import java.security.InvalidParameterException;
import java.util.Date;

/**
 * Call control for the UI: VoIP out calls and P2P sessions, with the call, call type and P2P
 * states that AppCallControl broadcasts.
 */
public interface CallControl extends ICallControl, IP2P {

	/**
	 * Same ids as VoipCommonApplication.ECallState.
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
		/**
		 * For example, parse(3) gives Connected and parse(-1) throws, so callers test for -1
		 * before they parse.
		 */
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

	/**
	 * CallActivity treats both P2P values as a session. None and VoIPOut go through the call state
	 * and StopCall.
	 */
	enum ECallType {
		None(0),
		VoIPOut(1),
		P2POutgoing(2),
		P2PIncoming(3);

		public int getId() { return this.id; }
		private final int id;
		private ECallType(int id) { this.id = id; }
		public static ECallType parse(int id) {
			switch (id) {
				case 0: return None;
				case 1: return VoIPOut;
				case 2: return P2POutgoing;
				case 3: return P2PIncoming;
			}

			throw new InvalidParameterException();
		}
	}

	/**
	 * The constant names are shown as they stand on the call screen through toString, so renaming
	 * one changes the visible state text, such as "connected".
	 */
	enum EP2PState {
		idle(0),
		incomming(1),
		dialing(2),
		ringing(3),
		connected(4),
		wakingupdevice(5);

		public int getId() { return this.id; }
		private final int id;
		private EP2PState(int id) { this.id = id; }
		public static EP2PState parse(int id) {
			switch (id) {
				case 0: return idle;
				case 1: return incomming;
				case 2: return dialing;
				case 3: return ringing;
				case 4: return connected;
				case 5: return wakingupdevice;
			}

			throw new InvalidParameterException();
		}
	}

	/**
	 * The number used for out calls. The call screen also shows it when it is reopened without
	 * intent extras.
	 */
	String GetSelectedPhoneNumber();
	void SetSelectedPhoneNumber(String sSelectedPhoneNumber);

	void SetCallBlock(boolean block);
	boolean ShouldCallBeBlocked();

	ECallState GetCallState();
	void ResetCallStates();
	ECallType GetCurrentCallType();

	void StartAnyTypeCall(String phoneNumber);
	void StartCall(String sPhoneNumber);
	boolean IsACallInProgress();
	void SendDTMF(String sDtmf);
	void StopCall();
	Date GetCallStartTime();

	String GetIncommingPhoneNumber();
	String GetIncommingName();
	EP2PState GetP2PState();
	boolean GetPhoneBusy();

	/**
	 * The session methods return int codes; StartCallSession gives 0 in the tests when a session
	 * starts.
	 */
	int StartCallSession(String sBNummer, String sInformation);
	int EndSession(String sInformation);
	int AcceptSession(String sInformation);
	int RejectSession(String sInformation);
}

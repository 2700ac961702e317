/*
 * Extends the shared account and alert interfaces with the app's account lifecycle. This covers a
 * creation state, verification-code checks and cancellation, the registration result, balance
 * text, account switching and toast pop-ups. The string constants pair BROADCASTID_ identifiers
 * with VALUE_ keys, and senders and receivers have to use these exact strings. Their prefixes mix
 * MobileVoip, Scydo and MobileApplication, so no constant can be derived from another.
 */
package solredor.MobileVoip;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAlert.IUserAlert;

import java.security.InvalidParameterException;

public interface UserControl extends IUserAccount, IUserAlert {

	public static final String BROADCASTID_CURRENT_USER_STATE = "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE";
	public static final String VALUE_CURRENT_USER_STATE = "solredor.MobileVoip.Value.CURRENT_USER_STATE";
	
	// For verifying purpose
	public static final String BROADCASTID_VERIFICATION_STATE = "solredor.Scydo.BroadCastId.VERIFICATION";
	public static final String VALUE_VERIFICATION_STATE = "solredor.Scydo.Value.VERIFICATION_STATE";
	
	// For showing info about the registration
	public static final String BROADCASTID_REGISTRATION_STATE = "solredor.Scydo.BroadCastId.REGISTRATION";
	public static final String VALUE_REGISTRATION_STATE = "solredor.Scydo.Value.REGISTRATION_STATE";
	public static final String VALUE_REGISTRATION_ERROR = "solredor.Scydo.Value.REGISTRATION_ERROR";
	public static final String VALUE_REGISTRATION_RESULT = "solredor.Scydo.Value.REGISTRATION_RESULT";
	
	public static final String BROADCASTID_USERBALANCE_INFORMATION = "solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION";
	public static final String VALUE_USERBALANCE_INFORMATION = "solredor.Scydo.Value.USERBALANCE_INFORMATION";
	
	public static final String VALUE_VERIFICATION_RESULT = "solredor.Scydo.Value.VERIFICATION_RESULT";
	
	/**
	 * This id contains Value rather than BroadCastId, unlike the other ids in this interface, so
	 * it cannot be rebuilt from the naming pattern.
	 */
	public static final String BROADCASTID_POPUP_TOAST = "solredor.MobileApplication.Value.POPUP_TOAST";
	public static final String VALUE_POPUP_TOAST_TEXT = "solredor.MobileApplication.Value.POPUP_TOAST_TEXT";
	public static final String VALUE_POPUP_TOAST_DURATION = "solredor.MobileApplication.Value.POPUP_TOAST_DURATION";
	
	// For specifying the type of verification
	public static final String VALUE_VALIDATION_TYPE = "solredor.MobileVoip.Value.VALIDATION_TYPE";
	
	public static final String BROADCASTID_CREATION_STATE = "solredor.MobileVoip.BroadCastId.CREATION";
	public static final String VALUE_CREATION_FROM_STATE = "solredor.MobileVoip.Value.CREATION_FROM_STATE";
	public static final String VALUE_CREATION_TO_STATE = "solredor.MobileVoip.Value.CREATION_TO_STATE";
	
	/**
	 * The key text itself repeats VALUE_ after the package part, so retyping it from the
	 * constant's name alone gives a different string.
	 */
	public static final String VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT = "solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT";
	
	public static final String BROADCASTID_CURRENT_ACCOUNT_INFO = "solredor.MobileVoip.BroadCastId.CURRENT_ACCOUNT_INFO";
	public static final String VALUE_CURRENT_ACCOUNT_INFO_USERNAME = "solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_USERNAME";
	public static final String VALUE_CURRENT_ACCOUNT_INFO_PASSWORD = "solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_PASSWORD";
	
	boolean GetVerifyingState();
	
	enum ECreationState {
		Idle(0),
		Creating(1),
		Asking_Validate_Code(2),
		Wait_Request_New_Validate_Code_Result(3),
		Validating(4),
		Created(5);
		
		public int getId() { return this.id; }
		private final int id;
		private ECreationState(int id) { this.id = id; }
		/**
		 * All six ids 0 to 5 round-trip through getId and parse. Any other int, such as 6 or -1,
		 * throws InvalidParameterException, so an int read from elsewhere may need that exception
		 * handled.
		 */
		public static ECreationState parse(int id) {
			switch (id) {
				case 0: return Idle;
				case 1: return Creating;
				case 2: return Asking_Validate_Code;
				case 3: return Wait_Request_New_Validate_Code_Result;
				case 4: return Validating;
				case 5: return Created;
			}
	
			throw new InvalidParameterException();	
		}
	}
	
	ECreationState GetCreationState();
	
	void SetCurrentAccountInfo(UserAccountInfo _CurrentAccountInfo);
	/**
	 * UserAccountInfo resolves to IUserAccount's nested type, inherited through the extends
	 * clause. VoipCommonApplication declares the same getter using the qualified name.
	 */
	UserAccountInfo GetCurrentAccountInfo();
	
	/**
	 * Has the same signature as VoipCommonApplication.SetChangedUserAccount, so a class
	 * implementing both interfaces satisfies both with one method.
	 */
	boolean SetChangedUserAccount(String sUsername, String sPassword);
	
	UserState GetCurrentUserState();
	
	void ValidationCancelled();
	int CheckVerificationCode(String sCode);
	int RequestNewVerificationCode();

	void PopupToast(String popupToastText, int duration);
	
	RegistrationResult GetRegistrationState();
	
	String GetUserBalanceInformation();
}

/*
 * Declares the callback contract that a user-account client implements, together with small holder
 * classes and int-backed enums for passing values across it. Holder objects are filled in place by
 * the UserAccount wrappers, and only when the native call reports success. Each enum maps between
 * a fixed integer id and a constant: getId gives the id, and parse turns it back into the
 * constant, throwing InvalidParameterException for an unknown id. The methods mix result callbacks
 * (account creation, logon, verification code) with queries the implementer answers (product
 * number, connection type, device identifier, push token).
 */
package solredor.JavaVoipCommonCodebaseItf.UserAccount;

public interface IUserAccount {
	/**
	 * Output holder filled by UserAccount.GetUserAccount, which sets both fields only when the
	 * native result is 0; otherwise they keep their previous values.
	 */
	static public class UserAccountInfo {
		public UserAccountInfo(){
		}

		public String sUserName;
		public String sPassword;
	}

	static public class RegistrationResult {
		public RegistrationResult(){
		}

		public boolean mSuccess;
		public boolean mCreating;
	}

	/**
	 * Output holder that UserAccount.GetWxxProductNr sets only when the native lookup returns
	 * true.
	 */
	static public class WxxProduct {
		public WxxProduct(){
		}
		public int wxxProductNr;
	}
	
	static public enum ConnectionType {
		TCP		(0),
		VTP		(1),
		;
		
		private final int id;	
		ConnectionType(int id) {
			this.id = id;
		}	
		public int getId() { return id; }
		/**
		 * Inverse of getId: for example, parse(1) gives VTP and parse(2) throws, so the null
		 * default is never returned.
		 */
		public static ConnectionType parse(int id) {	
			ConnectionType type = null; // Default
			switch(id) {
			case 0:
				type = TCP;
				break;
			case 1:
				type = VTP;
				break;
			default:
				throw new java.security.InvalidParameterException();
			}
			return type;
		}
	}
	
	public static enum InternetConnectionType {
		connectionTypeUnknown	(0),
		connectionTypeWiFi 		(1),
		connectionType3G 		(2),
		connectionTypeNoInternet(3),
		;
		
		private final int id;	
		InternetConnectionType(int id) {
			this.id = id;
		}	
		public int getId() { return id; }
		public static InternetConnectionType parse(int id) {	
			InternetConnectionType type = null; // Default
			switch(id) {
			case 0:
				type = connectionTypeUnknown;
				break;
			case 1:
				type = connectionTypeWiFi;
				break;
			case 2:
				type = connectionType3G;
				break;
			case 3:
				type = connectionTypeNoInternet;
				break;
			default:
				throw new java.security.InvalidParameterException();
			}
			return type;
		}	
	}
	
	/**
	 * Here the ids match declaration order 0 to 9, but parse maps them by an explicit switch, so
	 * any new state needs a new case there as well.
	 */
	public enum UserState {
		Connecting		(0),
		Disconnected	(1),
		LoggedOff		(2),
		LoggingOn		(3),
		LogonRequest	(4),
		LoggedOn		(5),
		LoggedOnFailed	(6),
		StartCalibrating(7),
		ReadyCalibrating(8),
		NoInternet		(9),
		;
		
		private final int id;	
		UserState(int id) {
			this.id = id;
		}
		public int getId() { return id; }
		public static UserState parse(int id) {	
			UserState state = null; // Default
			switch(id) {
			case 0:
				state = Connecting;
				break;
			case 1:
				state = Disconnected;
				break;
			case 2:
				state = LoggedOff;
				break;
			case 3:
				state = LoggingOn;
				break;
			case 4:
				state = LogonRequest;
				break;
			case 5:
				state = LoggedOn;
				break;
			case 6:
				state = LoggedOnFailed;
				break;
			case 7:
				state = StartCalibrating;
				break;
			case 8:
				state = ReadyCalibrating;
				break;
			case 9:
				state = NoInternet;
				break;
			default:
				throw new java.security.InvalidParameterException();
			}
			return state;
		}
	}

	void IUserAccountCreateAccountResult(ConnectionType connectionType, boolean bSucces, int contactResult, int errorValue);
	void IUserAccountCallRegistrationUrl(String sUrl);
	void IUserAccountGetContactList();
	int IUserAccountGetWxxProductNumber();
	void IUserAccountUserBalanceInformationString(String balanceInformation);
	/**
	 * Logon outcome is reported as a UserState, not as a boolean, so callers see which state was
	 * reached.
	 */
	void IUserAccountUserLogonResult(ConnectionType connectionType, UserState state);
	void IUserAccountValidateVerificationCodeResult(ConnectionType connectionType, boolean bSuccess, int verificationResult, int errorValue);
	void IUserAccountNewVerificationCodeResult(int result, int delaySecond, int attempt);
	void IValidateVerificationCode(int objectId);
	void IUserAccountGetPushToken();
	int IUserAccountGetConnectionType();	
	String IUserAccountGetDeviceIdentifier();
	void IUserAccountRegistrationFailed(int errorVal, int reason);
}

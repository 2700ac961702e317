/*
 * Java facade over native user-account code, reached through a lazily created singleton. Private
 * native getters return a status and leave their values in the public m_*OutputArg fields. The
 * public wrappers then copy those values into the caller's holder, but only on success. The enum
 * overload of SendInvitation converts to the integer id before calling the native version.
 */
package solredor.JavaVoipCommonCodebaseItf.UserAccount;

public class UserAccount {
	static private UserAccount m_cInstance = null;
	
	private UserAccount() {
	}
	
	/**
	 * Init runs once, on first creation and before the instance is returned, so native setup comes
	 * before any other call through getInstance.
	 */
	static public UserAccount getInstance() {
		if (m_cInstance == null){
			m_cInstance = new UserAccount();
			m_cInstance.Init();
		}
		return m_cInstance;
	}

	/**
	 * The native side receives only the integer id, for example 0x4B for invitationTypeEmail.
	 */
	public void SendInvitation(InvitationType invitationType, String sDestination, String sSender) {
		this.SendInvitation(invitationType.getId(), sDestination, sSender);
	}
	
	public int GetUserName(String sUserName) {
		int iResult = this.GetUserName();
		if(0 == iResult) {
			sUserName = m_sOutputArgUserName;
		}
		return iResult;
	}
	
	/**
	 * On a nonzero result the holder is left untouched, so callers must check the return value
	 * before reading it.
	 */
	public int GetUserAccount(IUserAccount.UserAccountInfo userAccount){
		int iResult = this.GetUserAccount();
		if(0 == iResult){
			userAccount.sUserName = m_sOutputArgUserName;
			userAccount.sPassword= m_sOutputArgPassword;
		}
		return iResult;
	}
	
	/**
	 * The Boolean result comes from the native boolean; the product number is copied only when it
	 * is true.
	 */
	public Boolean GetWxxProductNr(IUserAccount.WxxProduct wxxProduct) {
		Boolean bResult;
		bResult = this.GetWxxProductNr();
		if(bResult) {
			wxxProduct.wxxProductNr = m_iOutputArgWxxProductNr;
		}
		return bResult;
	}
	
	public int m_iOutputArgWxxProductNr;			 // set by GetWxxProductNr()

	/**
	 * Written by the native GetUserAccount/GetUserName calls and read right after by the wrappers;
	 * one set is shared by all callers.
	 */
	public String m_sOutputArgPassword;
	public String m_sOutputArgUserName;
	
	public static enum InvitationType{	
		invitationTypeEmail	(0x4B),
		invitationTypeSms		(0x4C),
        ;
		
		private final int id;	
		InvitationType(int id) {
			this.id = id;
		}	
		public int getId() { 
			return id; 
		}	
		/**
		 * Accepts only the two ids declared above and throws InvalidParameterException for any
		 * other value.
		 */
		public static InvitationType parse(int id) {	
			InvitationType type;
			switch(id) {
			case 0x4B:
				type = InvitationType.invitationTypeEmail;
				break;
			case 0x4C:
				type = invitationTypeSms;
				break;
			default:
				throw new java.security.InvalidParameterException();
			}
			return type;
		}
	}	
	private native int GetUserName();	
	public native void Init();	
	public native int SetUserAccount(String sUserName, String sPassword);
	private native int GetUserAccount();	
	public native int CheckVerificationCode(String sVerificationCode);
	private native boolean GetWxxProductNr();
	public native void SetContactList(String sNames[], String phoneNumbers[], int numberOfContacts);
	public native void ForgotPassword(String sUsername);
	
	public native void SendAlive();
	
	public native void SetPushToken(String PushToken);
	
	public native int GetState();	
	public native void RegistrationResult(int regResult, byte[] androidRegId, int iNewAndroidRegIdLength);
	public native int RequestNewVerificationCode();
	
	private native void SendInvitation(int invitationType, String userName, String identifier);
	
	public native int CreateNewUserAccountCountry(String User, String Password, int iCountry);
	
	public native boolean IsContactRegistered(String sContact);
}

/*
 * Connects the account layer's callbacks to the rest of the app. Verification and creation results
 * from the UserAccount singleton drive a synchronized account-creation state machine. Logon state,
 * balance text and account info are stored here, and each change to them is announced as a
 * broadcast Intent through the supplied Context. SetDependencies must run after construction and
 * before the account layer calls back, because logon-state changes drive the call and tab controls
 * and the device-id and connection-type queries read the configuration and connectivity controls.
 * Contact lists reach the account layer either straight from the query result or later through
 * IAsyncContactsSucces, and the push token is sent on a separate thread.
 */
package solredor.MobileVoip;

import android.content.Context;
import android.content.Intent;

import solredor.Data.CAsyncContacts;
import solredor.Data.CAsyncContactsQueryResult;
import solredor.Data.IAsyncContacts;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import solredor.JavaVoipCommonCodebaseItf.WakeUp.IWakeUp;

import java.util.ArrayList;

/**
 * User control implementation
 *
 */
public class AppUserControl implements UserControl, IAsyncContacts
{
    
    /**
     * Starts as LoggedOff and is changed only in setCurrentUserState, which also broadcasts the
     * new value and updates calls and tabs.
     */
    private IUserAccount.UserState      m_eCurrentUserState         = IUserAccount.UserState.LoggedOff;
    /**
     * Replaced only through setCurrentAccountInfo; it may hold null, which is also broadcast.
     */
    private IUserAccount.UserAccountInfo m_cUserAccountInfo;
    /**
     * Set by IValidateVerificationCode and IUserAccountNewVerificationCodeResult, and read by
     * setCreationState only when it enters Asking_Validate_Code, so it must be stored before the
     * event that causes that transition.
     */
    private int                         validationType;
    /**
     * Changed only by setCreationState, which is reached only from the synchronized
     * onCreationEvent, so transitions happen one at a time.
     */
    private UserControl.ECreationState   mCreationState = UserControl.ECreationState.Idle;
    /**
     * Cleared to an empty string whenever the user state becomes anything other than LoggedOn.
     */
    private String                       m_sUserBalanceInformation;
    /**
     * True when the last new-code request reported error 0; it is added to the broadcast only on
     * the move from Wait_Request_New_Validate_Code_Result back to Asking_Validate_Code.
     */
    private boolean                      newValidateCodeRequestResult  = false;
    
    /**
     * These two flags are written together and read together under this object's lock, so
     * GetRegistrationState sees a matching pair.
     */
    private boolean                     mCreatingNewUserAccount = false;
    private boolean                     mCreateNewUserSuccess = false;
    
    /**
     * Written by setVerifyingState, which broadcasts the same value; GetVerifyingState reads it
     * without a lock.
     */
    private boolean                     mVerifying = false;

    private Context                     mContext;
    /**
     * Returned unchanged to the account layer by IUserAccountGetWxxProductNumber.
     */
    private int                         mWxxProductNumber;
    private CallControl                 mCallControl;
    private TabControl                  mTabControl;
    private ConfigurationControl        mConfigurationControl;
    private ConnectivityControl         mConnectivityControl;
    private PushControl                 mPushControl;

    
    /**
     * Only stores the context and product number; the other controls stay null until
     * SetDependencies is called.
     */
    public AppUserControl(Context context, int wxxProductNumber)
    {
        mContext         = context;
        mWxxProductNumber = wxxProductNumber;
    }
    
    public void SetDependencies(CallControl callControl, TabControl tabControl, ConfigurationControl configurationControl, ConnectivityControl connectivityControl, PushControl pushControl)
    {
        mCallControl  = callControl;
        mTabControl   = tabControl;
        mConfigurationControl = configurationControl;
        mConnectivityControl  = connectivityControl;
        mPushControl          = pushControl;
        return;
    }

    
    /********************************************************************************************/
    /*                                                                                          */
    /*                                                                                          */
    /*  Voip base event interface                                                               */
    /*                                                                                          */
    /*                                                                                          */
    /********************************************************************************************/
    
    
    public int CheckVerificationCode(String sVerificationCode)
    {
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "CheckVerificationCode");

        // Moves Asking_Validate_Code to Validating before the check is forwarded, so the result
        // callback finds the machine in Validating. In any other state the event is ignored, but
        // the code is still sent.
        onCreationEvent(ECreationEvent.validation_requested);
        return UserAccount.getInstance().CheckVerificationCode(sVerificationCode);
    }   
    
    public int RequestNewVerificationCode()
    {
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "RequestNewVerificationCode");
        
        // Moves Asking_Validate_Code to Wait_Request_New_Validate_Code_Result first, so that
        // IUserAccountNewVerificationCodeResult can bring it back and attach the outcome.
        onCreationEvent(ECreationEvent.request_new_validate_code);    
        return UserAccount.getInstance().RequestNewVerificationCode();
    }    
    
    //=====================================================================================
    // IUserAccount interface
    //=====================================================================================
    public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode)
    {
        Debug.Trace(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", connectionType.toString(), bSuccess ? "true" : "false", iError, iErrorCode);

        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCreateAccountResult");

        // Success only updates the registration flags and leaves the creation state alone. Failure
        // both broadcasts the error and sends create_failed, which drops Creating or
        // Asking_Validate_Code back to Idle.
        if (bSuccess)
            setRegistrationSuccess();
        else
        {
            setRegistrationFailure(iError);
            onCreationEvent(ECreationEvent.create_failed);
        }
        return;
    }
    
    public void IUserAccountRegistrationFailed(int iError, int iErrorCode)
    {
        Debug.Trace(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);

        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountRegistrationFailed");
        
        // Here the creation machine is reset before the registration failure is broadcast, the
        // reverse of the order in IUserAccountCreateAccountResult.
        onCreationEvent(ECreationEvent.create_failed);
        setRegistrationFailure(iError);
        return;
    }
    
    public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode)
    {
        Debug.Trace(this, "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", connectionType.toString(), bSuccess ? "true" : "false", iError, iErrorCode);

        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountValidateVerificationCodeResult");
        
        // validation_ok turns Validating into Created, while validation_wrong returns to
        // Asking_Validate_Code so another code can be entered. Both are ignored in every other
        // state.
        if (bSuccess) onCreationEvent(ECreationEvent.validation_ok); else onCreationEvent(ECreationEvent.validation_wrong);
    }
  
    public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType)
    {
        Debug.Trace(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);

        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountNewVerificationCodeResult");
        
        // Both values are stored before the event because setCreationState reads them while
        // building the intent. For example, iError 0 sends true and any non-zero error sends
        // false.
        validationType = iVerificationType;
        newValidateCodeRequestResult = iError == 0;
        onCreationEvent(ECreationEvent.request_new_validate_code_result);
    }
    
    public void IUserAccountCallRegistrationUrl(String sUrl)
    {
        Debug.Trace(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
     
        EventDbs.instance.Add(EventDbs.EventType.VCCB,"IUserAccountCallRegistrationUrl");
        return;
    }
    
    public void IValidateVerificationCode(int type)
    {
        Debug.Trace(this, "IValidateVerificationCode");

        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IValidateVerificationCode");
            
        // The type is stored first so the broadcast that enters Asking_Validate_Code carries it;
        // ask_validation only has an effect while the state is Creating.
        validationType = type;
        onCreationEvent(ECreationEvent.ask_validation);
    }
  
    //=====================================================================================
    // IUserAccountCallback interface
    //=====================================================================================
    
    public int IUserAccountGetWxxProductNumber()
    {
        Debug.Trace(this, "IUserAccountGetWxxProductNumber");

        return mWxxProductNumber;
    }

    public String IUserAccountGetDeviceIdentifier()
    {
        Debug.Trace(this, "IUserAccountGetDeviceIdentifier");

        IConfigurationStorage.CUniqueNr cUniqueNr = new IConfigurationStorage.CUniqueNr();

        // Falls back to an empty string when the configuration storage cannot supply the unique
        // number.
        return mConfigurationControl.IConfigurationStorageGetUniqueNr(cUniqueNr) ? cUniqueNr.sNumber : "";
    }

    
    public void IUserAccountGetPushToken()
    {
        Debug.Trace(this, "IUserAccountGetPushToken");
        // Without a push control, or when no wake-up id is returned, no token is sent at all.
        if (mPushControl != null) {
            IWakeUp.WakeUpIdentifier wakeUpId = new IWakeUp.WakeUpIdentifier();
            if (mPushControl.IWakeUpGetWakeUpId(wakeUpId)) {
                // Sends the token on a new thread so this callback returns without waiting on
                // SetPushToken.
                new Thread(new AsyncSetPushToken(wakeUpId)).start();
            }
        }
    }
    
    /**
     * Runnable that hands the registration id of one wake-up identifier to the account layer.
     */
    class AsyncSetPushToken implements Runnable
    {
        IWakeUp.WakeUpIdentifier wakeUpId;
        
        public AsyncSetPushToken(IWakeUp.WakeUpIdentifier wakeUpId) {
            this.wakeUpId = wakeUpId;
        }
        
        public void run()
        {
            if (wakeUpId != null)
            {
                Debug.Trace(this, "wakeUpId=%s", wakeUpId);
                UserAccount.getInstance().SetPushToken(wakeUpId.sRegistrationId);
            }
        }
        
    } // class AsyncSetPushToken

    
    public int IUserAccountGetConnectionType()
    {
        Debug.Trace(this, "IUserAccountGetConnectionType");
        
        int iType;

        // Translates the app's connectivity type into the account layer's numeric ids; any value
        // without its own case is reported as unknown.
        switch (mConnectivityControl.GetInternetConnectionType())
        {
            case Wifi:
                iType = IUserAccount.InternetConnectionType.connectionTypeWiFi.getId();
                break;
            case Mobile:
                iType = IUserAccount.InternetConnectionType.connectionType3G.getId();
                break;
            case None:
                iType = IUserAccount.InternetConnectionType.connectionTypeNoInternet.getId();
                break;
            default:
                iType = IUserAccount.InternetConnectionType.connectionTypeUnknown.getId();
                break;
        } // switch

        return iType;
    } // IUserAccountGetConnectionType()
    
  
    public void IUserAccountGetContactList()
    {
        Debug.Trace(this, "IUserAccountGetContactList");
     
        EventDbs.instance.Add(EventDbs.EventType.VCCB,"IUserAccountGetContactList");

        // Passes this object as the asynchronous callback. When a result comes back here the list
        // is sent now; otherwise nothing is sent in this call and IAsyncContactsSucces sends it
        // when invoked.
        CAsyncContactsQueryResult cACQR = CAsyncContacts.Instance().ContactsQuery(this, mContext);
        if (cACQR != null) {
            ArrayList<String> asContactNameArray  = new ArrayList<String>();
            ArrayList<String> asPhoneNumberArray  = new ArrayList<String>();
            // getContactData fills the two lists and returns the count, which sizes both arrays
            // and is passed on with them to SetContactList.
            int iCnt = cACQR.getContactData(asContactNameArray, asPhoneNumberArray);
            String[] asCNA = new String[iCnt];
            asCNA = asContactNameArray.toArray(asCNA);
            String[] asPNA = new String[iCnt];
            asPNA = asPhoneNumberArray.toArray(asPNA);
            UserAccount.getInstance().SetContactList(asCNA,asPNA,iCnt);
            
            EventDbs.instance.Add(EventDbs.EventType.VCCB,"SetContactList (Sync)");
        }
        return;
    }

    public void IUserAccountUserLogonResult(IUserAccount.ConnectionType connectionType, IUserAccount.UserState state)
    {
        Debug.Trace(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s", connectionType.toString(), state.toString());
        
        EventDbs.instance.Add(EventDbs.EventType.VCCB,"IUserAccountUserLogonResult");

        // All effects of a logon result (creation reset on disconnect, broadcast, call blocking,
        // tab changes) come from setCurrentUserState.
        setCurrentUserState(state);
    }
    
    public void IUserAccountUserBalanceInformationString(String sUserBalanceInformationString)
    {
        Debug.Trace(this, "IUserAccountCreateUserResult - sUserBalanceInformationString=%s", sUserBalanceInformationString);
        
        EventDbs.instance.Add(EventDbs.EventType.VCCB,"IUserAccountUserBalanceInformationString");
        
        // Stores and broadcasts the string unchanged.
        setCurrentUserBalanceInformation(sUserBalanceInformationString);
    }

    /**
     * Inputs to onCreationEvent; each event only has an effect in the states that list it there.
     */
    enum ECreationEvent
    {
        disconnected,
        create_requested,
        create_failed,
        ask_validation,
        validation_requested,
        validation_ok,
        validation_wrong,
        validation_cancelled,
        request_new_validate_code,
        request_new_validate_code_result,
    }
    
    /**
     * Transition table of the account-creation flow: Idle to Creating, then Asking_Validate_Code,
     * then Validating or a new-code wait, then Created. Any event not listed for the current state
     * is ignored. For example, validation_ok while Asking_Validate_Code changes nothing.
     */
    private synchronized void onCreationEvent(ECreationEvent creationEvent)
    {
        Debug.Trace(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, mCreationState);
        
        switch (mCreationState)
        {
            case Idle:
                switch (creationEvent)
                {
                    case create_requested:
                        setCreationState(ECreationState.Creating);
                        break;
                    default:
                        break;
                }
                break;
            // A failure or disconnect abandons the creation; a validation request from the account
            // layer moves on to asking for the code.
            case Creating:
                switch (creationEvent)
                {
                    case create_failed:
                    case disconnected:
                        setCreationState(ECreationState.Idle);
                        break;
                    case ask_validation:
                        setCreationState(ECreationState.Asking_Validate_Code);
                        break;
                    default:
                        break;
                }
                break;
            // Disconnect, failure and cancelling by the user all return to Idle.
            case Asking_Validate_Code:
                switch (creationEvent)
                {
                    case disconnected:
                    case create_failed:
                    case validation_cancelled:
                        setCreationState(ECreationState.Idle);
                        break;
                    case validation_requested:
                        setCreationState(ECreationState.Validating);
                        break;
                    case request_new_validate_code:
                        setCreationState(ECreationState.Wait_Request_New_Validate_Code_Result);
                        break;
                    default:
                        break;
                }
                break;
            // Only the result of the request leaves this state; a disconnect here is ignored.
            case Wait_Request_New_Validate_Code_Result:
                switch (creationEvent)
                {
                    case request_new_validate_code_result:
                        setCreationState(ECreationState.Asking_Validate_Code);
                        break;
                    default:
                        break;
                }
                break;
            // A failed creation event is not handled here; only validation results and disconnect
            // move the state.
            case Validating:
                switch (creationEvent)
                {
                    case validation_ok:
                        setCreationState(ECreationState.Created);
                        break;
                    case disconnected:
                        setCreationState(ECreationState.Idle);
                        break;
                    case validation_wrong:
                        setCreationState(ECreationState.Asking_Validate_Code);
                        break;
                    default:
                        break;
                }
                break;
            // Created and any other state have no outgoing transitions.
            default:
                break;
        }
        
    } // onCreationEvent(ECreationEvent creationEvent)
    
    public ECreationState GetCreationState()
    {
        return mCreationState;
    }
    
    /**
     * Records the transition, then broadcasts both the new and the previous state ids so receivers
     * can tell how the state was reached.
     */
    private void setCreationState(ECreationState creationState)
    {
        EventDbs.instance.Add(EventDbs.EventType.Creation, "Creation is " + creationState.toString());

        // The old state is captured before the field is overwritten, because both the intent and
        // the new-code check below need it.
        ECreationState oldState = mCreationState;

        mCreationState = creationState;

        Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CREATION");
        iIntent.putExtra("solredor.MobileVoip.Value.CREATION_TO_STATE", creationState.getId());
        iIntent.putExtra("solredor.MobileVoip.Value.CREATION_FROM_STATE", oldState.getId());
        // The validation type is attached only when entering Asking_Validate_Code, the one state
        // where a code is being requested.
        if (creationState == ECreationState.Asking_Validate_Code)
        {
            iIntent.putExtra("solredor.MobileVoip.Value.VALIDATION_TYPE", validationType);
        }
        // Attaching the request result only on this transition lets receivers tell a return from a
        // new-code request apart from a return after a wrong code, which comes from Validating.
        if (oldState == ECreationState.Wait_Request_New_Validate_Code_Result && 
            creationState == ECreationState.Asking_Validate_Code)
        {
            iIntent.putExtra("solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", newValidateCodeRequestResult);
        }

        Debug.Trace(this, "setCreationState - from: %s to: %s", oldState, creationState);
        
        mContext.sendBroadcast(iIntent);
    }

    public void ValidationCancelled()
    {
        // Only has an effect while in Asking_Validate_Code, where it returns to Idle.
        onCreationEvent(ECreationEvent.validation_cancelled);
        return;
    }

    /**
     * Copies both flags into a new result object under the lock, so the caller gets a consistent
     * snapshot that later updates do not change.
     */
    public IUserAccount.RegistrationResult GetRegistrationState()
    {
        IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();

        synchronized (this)
        {
            result.mCreating = mCreatingNewUserAccount;
            result.mSuccess  = mCreateNewUserSuccess;
        }
        return result;
    }
    
    private void setRegistrationSuccess()
    {
        setRegistrationState(false, true, 0);
        return;
    }

    private void setRegistrationFailure(int error)
    {
        setRegistrationState(false, false, error);
        return;
    }
    
    /**
     * The error code is only sent in the intent and not stored; success reports error 0.
     */
    private void setRegistrationState(boolean creating, boolean success, int error)
    {
        synchronized (this)
        {
            mCreatingNewUserAccount = creating;
            mCreateNewUserSuccess   = success;
        }
        
        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", mCreateNewUserSuccess);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_STATE", mCreatingNewUserAccount);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", error);

        mContext.sendBroadcast(iIntent);
    }
    
    public boolean GetVerifyingState()
    {
        return mVerifying;
    }
    
    /**
     * Stores the flag and broadcasts it.
     */
    private void setVerifyingState(boolean verifying)
    {
        mVerifying = verifying;

        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.VERIFICATION");
        iIntent.putExtra("solredor.Scydo.Value.VERIFICATION_STATE", verifying);

        mContext.sendBroadcast(iIntent);
    }

    /**
     * Same conversion as the synchronous path in IUserAccountGetContactList. The result is used
     * without a null check, so callers must pass a non-null one.
     */
    public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR)
    {
        ArrayList<String> asContactNameArray  = new ArrayList<String>();
        ArrayList<String> asPhoneNumberArray  = new ArrayList<String>();
        int iCnt = cACQR.getContactData(asContactNameArray,asPhoneNumberArray);
        String [] asCNA = new String[iCnt];
        asCNA = asContactNameArray.toArray(asCNA);
        String [] asPNA = new String[iCnt];
        asPNA = asPhoneNumberArray.toArray(asPNA);
        UserAccount.getInstance().SetContactList(asCNA,asPNA,iCnt);
        
        EventDbs.instance.Add(EventDbs.EventType.VCCB,"SetContactList (Async)");
        return;
    }

    public IUserAccount.UserState GetCurrentUserState()
    {
        return m_eCurrentUserState;
    }
    
    public String GetUserBalanceInformation()
    {
        return m_sUserBalanceInformation;
    }
    
    /**
     * Requires SetDependencies to have run, since both branches below use the call and tab
     * controls.
     */
    private void setCurrentUserState(IUserAccount.UserState eCurrentUserState)
    {
        EventDbs.instance.Add(EventDbs.EventType.User, "User state: " +  eCurrentUserState.toString());

        // Raised before the new state is stored, so a disconnect returns Creating,
        // Asking_Validate_Code or Validating to Idle.
        if (eCurrentUserState == IUserAccount.UserState.Disconnected)
        {
            onCreationEvent(ECreationEvent.disconnected);
        }
        
        m_eCurrentUserState = eCurrentUserState;
        
        Intent iIntent =  new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
                            iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
        
        mContext.sendBroadcast(iIntent);

        // Only LoggedOn enables all tabs and unblocks calls. Every other state blocks calls,
        // resets call states, disables the service tabs and clears the balance, which sends a
        // second broadcast with an empty string.
        if (eCurrentUserState == IUserAccount.UserState.LoggedOn)
        {
            mTabControl.EnableAllTabs();
            mCallControl.SetCallBlock(false);
        } else 
        {
            mCallControl.SetCallBlock(true);
            mCallControl.ResetCallStates();
            mTabControl.DisableAllServiceTabs();
            setCurrentUserBalanceInformation("");
        }
        
        return;
    }
    
    private void setCurrentUserBalanceInformation(String sUserBalanceInformation)
    {
        m_sUserBalanceInformation =  sUserBalanceInformation;
        
        Intent iIntent =  new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION");
        iIntent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", sUserBalanceInformation);
        
        mContext.sendBroadcast(iIntent);
        return;
    }

    public IUserAccount.UserAccountInfo GetCurrentAccountInfo()
    {
        return m_cUserAccountInfo;
    }
    
    /**
     * Public entry point that delegates to the private setter, which logs and broadcasts the
     * change.
     */
    public void SetCurrentAccountInfo(IUserAccount.UserAccountInfo eCurrentAccountInfo)
    {
        setCurrentAccountInfo(eCurrentAccountInfo);
    }
    
    private void setCurrentAccountInfo(IUserAccount.UserAccountInfo eCurrentAccountInfo)
    {
        // A null account is accepted; it is logged as null and broadcast with null username and
        // password extras.
        if (eCurrentAccountInfo != null)
            EventDbs.instance.Add(EventDbs.EventType.User, "Account: " + eCurrentAccountInfo.sUserName);
        else 
            EventDbs.instance.Add(EventDbs.EventType.User, "Account: null");
            
        m_cUserAccountInfo = eCurrentAccountInfo;
        
        Intent iIntent =  new Intent("solredor.MobileVoip.BroadCastId.CURRENT_ACCOUNT_INFO");
        iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_USERNAME", eCurrentAccountInfo != null ? eCurrentAccountInfo.sUserName : null);
        iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_PASSWORD", eCurrentAccountInfo != null ? eCurrentAccountInfo.sPassword : null);
        // setPackage restricts delivery of this intent to receivers in the app's own package.
        iIntent.setPackage(mContext.getPackageName());

        mContext.sendBroadcast(iIntent);
    }
    
    public boolean SetChangedUserAccount(String sUsername, String sPassword)
    {
        EventDbs.instance.Add(EventDbs.EventType.User, "New account: " + sUsername);
        Debug.Trace(this, "SetChangedUserAccount - sUsername=%s", sUsername);
        
        // Returns true only when the account layer reports 0 for the new credentials.
        return UserAccount.getInstance().SetUserAccount(sUsername, sPassword) == 0;
    }
    
    //=====================================================================================
    // IUserAlert interface
    //=====================================================================================
    
    public void IUserAlertAlert(String sAlertMessage)
    {
        // Alerts are only traced; nothing is shown to the user.
        Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
        return;
    }
    public void IUserAlertStatus(String sAlertMessage)
    {
        // Status messages are handled the same way as alerts.
        Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
        return;
    }

    /** Popup an android Toast */
    public void PopupToast(String sText, int iDuration)
    {
        Debug.Trace(this, "PopupToast - sText=%s, iDuration=%d", sText, iDuration);
        // Only broadcasts the text and duration; showing the toast is left to whichever receiver
        // handles this action.
        Intent iIntent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        
        mContext.sendBroadcast(iIntent);
    }

}

/*
 * Starts and stops the CJavaVoipCommonCodebaseItf singleton at most once per cycle, using a flag
 * so that a repeated Start or Stop does nothing and returns false. A real start passes through
 * Starting to Started, and a real stop through Stopping to Stopped. Each step is logged and
 * broadcast with the state's id.
 */
package solredor.MobileVoip;

import android.content.Context;
import android.content.Intent;

import solredor.JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import solredor.JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.Connections.IConnections;
import solredor.JavaVoipCommonCodebaseItf.Media.IMedia;
import solredor.JavaVoipCommonCodebaseItf.P2P.IP2P;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAlert.IUserAlert;

/**
 * Start and stop the java voip codebase interface
 *
 */
public class AppVCCBControl implements VCCBControl
{
    private Context mContext;
    /**
     * Decides whether Start or Stop actually does anything; mVCCBState only mirrors it for readers
     * and receivers.
     */
    private boolean mJVCCBItfStarted = false;
    private EVCCBState mVCCBState = EVCCBState.Unstarted;
    
    public AppVCCBControl(Context context)
    {
        mContext = context;
        // Gets the singleton at construction so it exists before Start calls Init on it.
        CJavaVoipCommonCodebaseItf.getInstance();
    }
    
    /**
     * Init
     *
     */
    public boolean Start(ICallControl   itfCallControl,
                         IConnections   itfConnections,
                         IUserAlert     itfUserAlert, 
                         IConfigurationStorage itfConfigurationStorage,
                         IMedia itfMedia,
                         IUserAccount itfUserAccount,
                         IP2P itfP2P)
    {
        boolean started;
        // Init runs only when not already started; the state is Started once Init has returned,
        // and only then is the flag set.
        if (!mJVCCBItfStarted) 
        {
            setVCCBState(EVCCBState.Starting);
            CJavaVoipCommonCodebaseItf.getInstance().Init(itfCallControl, itfConnections, itfUserAlert, itfConfigurationStorage, itfMedia, itfUserAccount, itfP2P);
            setVCCBState(EVCCBState.Started);
            mJVCCBItfStarted = true;
            started = true;
        } else {
            started = false;
        }
        return started;
    }    
    
    /**
     * Stop Java Voip Codebase Interface
     *
     */
    public boolean Stop()
    {
        boolean stopped;
        if (mJVCCBItfStarted) 
        {
            setVCCBState(EVCCBState.Stopping);

            // Exit runs only after a successful Start, and the flag is cleared afterwards so a
            // later Start can initialise again.
            CJavaVoipCommonCodebaseItf.getInstance().Exit();
            
            setVCCBState(EVCCBState.Stopped);
            
            mJVCCBItfStarted = false;
            stopped = true;
        }
        else 
        {
            stopped = false;
        }
        return stopped;
    }
    
    /**
     * Shares the object lock with setVCCBState, so readers never see a state while it is being
     * replaced.
     */
    public synchronized EVCCBState GetVCCBState()
    {
        return mVCCBState;
    }
    
    private synchronized void setVCCBState(EVCCBState eCurrent)
    {
        
        EventDbs.instance.Add(EventDbs.EventType.Application, "Voip base is " + eCurrent.toString());

        mVCCBState = eCurrent;
        
        Intent iIntent = new Intent("solredor.MobileVoip.Value.VCCB_STATE");

        iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_STATE", eCurrent.getId());

        Debug.Trace(this, "SENDING VALUE_CURRENT_VCCB_STATE{%s}", eCurrent.toString());
        
        mContext.sendBroadcast(iIntent);
    }
}

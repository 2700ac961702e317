/*
 * Tracks the device's internet connection type and carries out the connection and DNS requests of
 * the shared Connections singleton. Start stores the current type and registers a receiver that
 * updates it on connectivity broadcasts and may ask Connections for a full or fast reconnect.
 * Open, write and cancel requests carry an integer reference whose transport is kept in a map, so
 * each call reaches the async TCP, UDP or SSL singleton. Close and error callbacks drop the
 * reference, and TCP and SSL ones also report to Connections. SetDependencies must precede Start,
 * as the receiver uses both controls.
 */
package solredor.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import solredor.Connections.CAsyncSsl;
import solredor.Connections.CAsyncTcp;
import solredor.Connections.CAsyncUdp;
import solredor.Connections.CDns;
import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Connections.Connections;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import java.util.HashMap;
import java.util.Set;

public class AppConnectivityControl implements ConnectivityControl {

    private Context mContext;
    private CallControl mCallControl;
    private UserControl mUserControl;

    private ConnectionMonitor mConnectionReceiver;
    /**
     * Maps each connection reference to its transport, because send and cancel calls carry only
     * the reference. Entries are added when a connection starts and removed on cancel, close or
     * error; Stop clears them all. The receiver treats a non-empty map as a sign that there are
     * connections worth reconnecting on a mobile network.
     */
    private HashMap<Integer,EConnectionType> m_cConnectionTypeMap = new HashMap<Integer,EConnectionType>();
    /**
     * Null until Start or a broadcast sets it, and GetInternetConnectionType returns it as is.
     */
    EInternetConnectionType mInternetConnectionType;
    /**
     * Set only by GetWifiLock while on Wifi, and set back to null by ReleaseWifiLock.
     */
    WifiManager.WifiLock m_cWifiLock = null;

    enum EConnectionType
    {
        eTcp,
        eUdp,
        eSsl
    };

    private class ConnectionMonitor extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // When the extra is absent this defaults to false, so the broadcast is handled as
                // connected.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if(noConnectivity) {
                    setInternetConnectionType(EInternetConnectionType.None);
                }
                else {
                    NetworkInfo aNetworkInfo = intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        // Only a change into Wifi from another state, or from no state yet, blocks
                        // calls and asks for a full reconnect. A repeated Wifi broadcast takes the
                        // fast-reconnect branch instead.
                        if (GetInternetConnectionType() != EInternetConnectionType.Wifi) {
                            Debug.Trace("========== Detected Wifi network in range. Call ReconnectRequest() on VCCB ==========");
                        	mCallControl.SetCallBlock(true);
                    		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "ReconnectRequest issued");

                    		// The stored type is updated only after ReconnectRequest returns, so
                    		// anything it reads through GetInternetConnectionType still sees the
                    		// previous type.
                    		Connections.getInstance().ReconnectRequest();
                            setInternetConnectionType(EInternetConnectionType.Wifi);
                        } else {
                            // A fast reconnect is issued only while the user is logged on;
                            // otherwise a repeated Wifi broadcast changes nothing.
                            if (mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {
                        		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "FastReconnect issued");
                        		Connections.getInstance().SetFastReconnect();
                            }
                        }
                    } else {
                        // Every non-Wifi network type is stored as Mobile. Unlike the Wifi branch,
                        // this runs on each such broadcast, so a Mobile to Mobile broadcast with
                        // two open connections issues ReconnectRequest again.
                        setInternetConnectionType(EInternetConnectionType.Mobile);
                        if (m_cConnectionTypeMap.size() > 0) {
                            String sEvent = String.format("ReconnectRequest issued. Current connectiontype{%d}",aNetworkInfo.getType());
                            EventDbs.instance.Add(EventDbs.EventType.Connectivity, sEvent);
                            Connections.getInstance().ReconnectRequest();
                        }
                    }
                }
                // The Connectivity field is the inverse of the extra. A no-connectivity broadcast
                // logs Connectivity{false} NetworkType{None}.
                String sEventTrace = String.format("Connectivity{%s} NetworkType{%s}", noConnectivity ? "false" : "true", GetInternetConnectionType().toString());
        		EventDbs.instance.Add(EventDbs.EventType.Connectivity, sEventTrace);
            }
        }
    }

    public AppConnectivityControl(Context context) {
        mContext = context;
    }

    public void SetDependencies(CallControl callControl, UserControl userControl) {
        mCallControl = callControl;
        mUserControl = userControl;
    }

    @Override
    public void Start() {
        ConnectivityManager conn_manager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network_info = conn_manager.getActiveNetworkInfo();

        // A null active network, or one that is not connected, is stored as None. The receiver is
        // registered only after this, so its first comparison is against a known type.
        if (network_info != null && network_info.isConnected()) {
            if (network_info.getType() == ConnectivityManager.TYPE_WIFI) {
                setInternetConnectionType(EInternetConnectionType.Wifi);
            } else {
                setInternetConnectionType(EInternetConnectionType.Mobile);
            }
        } else {
            setInternetConnectionType(EInternetConnectionType.None);
        }

        mConnectionReceiver = new ConnectionMonitor();
        IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mConnectionReceiver, aFilter);
    }

    @Override
    public void Stop() {
        // The receiver is unregistered before teardown so that no broadcast can start a reconnect
        // while connections are being cancelled.
        mContext.unregisterReceiver(mConnectionReceiver);

        // The shared CLock is held across the cancel loop and the clear.
        CLock.getInstance().myLock();

        Set<Integer> aKeys = m_cConnectionTypeMap.keySet();
        // Each tracked connection is cancelled on its own transport. This method sends no result
        // to Connections itself, and the map is emptied afterwards in one step.
        for (int iClientReference: aKeys) {
            EConnectionType eConnectionType = m_cConnectionTypeMap.get(iClientReference);

            switch (eConnectionType) {
            case eTcp:
                CAsyncTcp.Instance().Cancel(iClientReference);
                break;
            case eUdp:
                CAsyncUdp.Instance().Cancel(iClientReference);
                break;
            case eSsl:
                CAsyncSsl.Instance().Cancel(iClientReference);
                break;
            }
        }

        m_cConnectionTypeMap.clear();

        CLock.getInstance().myUnlock();
    }

    private void setInternetConnectionType(EInternetConnectionType eInternetConnectionType) {
        // Every call is logged as an event, including a repeat of the type already stored.
        EventDbs.instance.Add(EventDbs.EventType.Connectivity, eInternetConnectionType.toString());
        mInternetConnectionType = eInternetConnectionType;
    }


    @Override
    public EInternetConnectionType GetInternetConnectionType() {
        return mInternetConnectionType;
    }

    @Override
    public void IConnectionsCancelConnection(int iSystemReference) {
        Debug.Trace(this, "IConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsCancelConnection");

        // An unknown reference is ignored, whether it was never started or already closed or
        // failed. After a cancel the entry is removed, so a later send with that reference is
        // dropped.
        EConnectionType eCT = m_cConnectionTypeMap.get(iSystemReference);
        if (eCT != null) {
            switch (eCT) {
            case eTcp:
                CAsyncTcp.Instance().Cancel(iSystemReference);
                break;
            case eUdp:
                CAsyncUdp.Instance().Cancel(iSystemReference);
                break;
            case eSsl:
                CAsyncSsl.Instance().Cancel(iSystemReference);
                break;
            }

            m_cConnectionTypeMap.remove(iSystemReference);
        }
    }

    @Override
    public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName) {
        Debug.Trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference,sTargetName);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsDnsQuery");

        // The answer arrives later through IDnsSucces or IDnsError, which pass it on to
        // Connections. True is returned without waiting, so this result never reports a failure.
        CDns.Instance().DnsQuery(iSystemReference, sTargetName, this);
        return true;
    }

    @Override
    public void IDnsError(int iSystemReference, String sHostName) {
        Debug.Trace(this, "IDnsError - iSystemReference=%d, sHostName=%s", iSystemReference, sHostName);
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IDnsError");

        Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName);
    }

    @Override
    public void IDnsSucces(int iSystemReference, String sHostName, String sIpAddress) {
        Debug.Trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, sIpAddress);
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IDnsSucces");

        Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName, sIpAddress);
    }

    @Override
    public void IConnectionsSendData(int iSystemReference, byte[] abData, int iDataSize) {
        // Data for a reference that is not in the map is dropped without any trace or event.
        EConnectionType eCT = m_cConnectionTypeMap.get(iSystemReference);
        if (eCT != null) {
            switch (eCT) {
                case eTcp:
                    CAsyncTcp.Instance().Write(iSystemReference, abData);
                    break;
                case eUdp:
                    CAsyncUdp.Instance().Write(iSystemReference, abData);
                    break;
                case eSsl:
                    CAsyncSsl.Instance().Write(iSystemReference, abData);
                    break;
            }
        }
    }

    @Override
    public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName) {
        Debug.Trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s",
                iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsStartSslConnection");

        // The entry is stored before Connect, so a close or error reported while Connect runs
        // removes it instead of leaving it behind. Reusing a reference overwrites its earlier
        // transport. The outcome of the connection comes only through the callbacks, never through
        // the returned true.
        m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eSsl);
        CAsyncSsl.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, this);
        return true;
    }

    @Override
    public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr) {
        Debug.Trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d",
                iSystemReference, sTargetAddress, iPortNr);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsStartTcpConnection");

        m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eTcp);
        CAsyncTcp.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, this);
        return true;
    }

    @Override
    public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetIpAddress, int iPortNr) {
        Debug.Trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d",
                iSystemReference, sTargetIpAddress, iPortNr);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsStartUdpConnection");

        m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eUdp);
        CAsyncUdp.Instance().Connect(iSystemReference, sTargetIpAddress, iPortNr, this);
        return true;
    }

    @Override
    public void IAsyncTcpConnectionClosed(int iSystemReference) {
        Debug.Trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncTcpConnectionClosed");

        // TCP and SSL share the TcpSsl result calls of Connections. A close passes 0 as its second
        // argument and an error passes 0, 0, so the error text reaches only the trace.
        m_cConnectionTypeMap.remove(iSystemReference);
        Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference,0);
    }

    @Override
    public void IAsyncTcpConnectionConnected(int iSystemReference) {
        Debug.Trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncTcpConnectionConnected");

        // The map entry added at start stays in place. Only close, error or cancel removes it.
        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
    }

    @Override
    public void IAsyncTcpConnectionData(int iSystemReference, byte[] abData, int iDataLength) {
        // Data callbacks skip tracing and events, and forward the length as given without checking
        // the map.
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
    }

    @Override
    public void IAsyncTcpConnectionError(int iSystemReference, String sError) {
        Debug.Trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncTcpConnectionError");

        m_cConnectionTypeMap.remove(iSystemReference);
        Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference,0,0);
    }

    @Override
    public void IAsyncUdpConnectionClosed(int iSystemReference) {
        Debug.Trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionClosed");

        // Unlike TCP and SSL, a UDP close is not forwarded to Connections; only the map entry is
        // removed.
        m_cConnectionTypeMap.remove(iSystemReference);
    }

    @Override
    public void IAsyncUdpConnectionConnected(int iSystemReference) {
        // A UDP connect is only traced and logged, and Connections is not told of it.
        Debug.Trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionConnected");
    }

    @Override
    public void IAsyncUdpConnectionData(int iSystemReference, byte[] abData, int iDataLength) {
        Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, abData, iDataLength);
    }

    @Override
    public void IAsyncUdpConnectionError(int iSystemReference, String sError) {
        Debug.Trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
		// UDP errors are logged, not reported to the engine. The connection has ended, so its map
		// entry goes, as for a close; a later cancel would find no connection to cancel.
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionError");

        m_cConnectionTypeMap.remove(iSystemReference);
    }

    @Override
    public void IAsyncSslConnectionClosed(int iSystemReference) {
        Debug.Trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncSslConnectionClosed");

        // Handled the same way as a TCP close: the entry is removed and the close is reported with
        // a 0 second argument.
        m_cConnectionTypeMap.remove(iSystemReference);
        Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference,0);
    }

    @Override
    public void IAsyncSslConnectionConnected(int iSystemReference) {
        Debug.Trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncSslConnectionConnected");

        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
    }

    @Override
    public void IAsyncSslConnectionData(int iSystemReference, byte[] abData, int iDataLength) {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
    }

    @Override
    public void IAsyncSslConnectionError(int iSystemReference, String sError) {
        Debug.Trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncSslConnectionError");

        m_cConnectionTypeMap.remove(iSystemReference);
        Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference,0,0);
    }
	
    @Override
	public void GetWifiLock() {
		// The lock is taken only when the stored type is Wifi; on any other type this call does
		// nothing.
		if (this.GetInternetConnectionType() == EInternetConnectionType.Wifi) {
			m_cWifiLock =  ((WifiManager)mContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock("wifilock");		
			m_cWifiLock.acquire();
		}
	}
	
    @Override
	public void ReleaseWifiLock() {
		// The lock is released only if one exists and is still held. The field is cleared either
		// way, so calling this without a lock has no effect.
		if(m_cWifiLock != null && m_cWifiLock.isHeld()) {
			m_cWifiLock.release();
		}
		m_cWifiLock = null;
	}

}

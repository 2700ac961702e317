/*
 * Keeps one shared map from each client reference to the CAsyncUdpThread that handles its UDP
 * traffic. Connect creates a worker, registers it and starts it on a new thread at maximum
 * priority. Write, Close and Cancel forward the request to that worker by reference. The worker
 * removes itself through IAsyncUdpClosedConnectionClosed.
 */
package solredor.Connections;

import solredor.Connections.Private.CAsyncUdpThread;
import solredor.Connections.Private.IAsyncUdpClosed;
import solredor.MobileVoip.Debug;

import java.util.HashMap;
import java.util.Map;

public class CAsyncUdp implements IAsyncUdpClosed
{
    private CAsyncUdp()
    {
    }

    /**
     * The first call creates the instance; later calls return it.
     */
    public static CAsyncUdp Instance() {
        if (m_cInstance == null) {
            m_cInstance = new CAsyncUdp();
        }
        return m_cInstance;
    }

    public void Connect(int iClientReference, String sIpAddress, int iPort, IAsyncUdp itfAsyncUdp)
    {
        Debug.Trace(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", iClientReference, sIpAddress, iPort);
	    CAsyncUdpThread cAsyncUdpThread = new CAsyncUdpThread(iClientReference, itfAsyncUdp, this, sIpAddress, iPort);
		Thread cThread = new Thread(cAsyncUdpThread);
        cThread.setPriority(Thread.MAX_PRIORITY);
        // The worker is registered before the thread starts, so its own removal cannot come before
        // its insertion; a repeated reference overwrites the older entry.
        m_cAsyncUdpThreadMap.put(iClientReference, cAsyncUdpThread);
		cThread.start();
    }

    public void Close(int iClientReference)
    {
        Debug.Trace(this, "Close - iClientReference=%d", iClientReference);
        // The reference must be registered; otherwise the map returns null and the following call
        // throws NullPointerException.
        CAsyncUdpThread cAsyncUdpThread = m_cAsyncUdpThreadMap.get(iClientReference);
		cAsyncUdpThread.Close();
        m_cAsyncUdpThreadMap.remove(iClientReference);
    }

    public void Cancel(int iClientReference)
    {
        Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
        CAsyncUdpThread cAsyncUdpThread = m_cAsyncUdpThreadMap.get(iClientReference);
        cAsyncUdpThread.Cancel();
        m_cAsyncUdpThreadMap.remove(iClientReference);
    }

    public void Write(int iClientReference, byte [] abBuffer)
    {
    	CAsyncUdpThread cAsyncUdpThread = m_cAsyncUdpThreadMap.get(iClientReference);
    	cAsyncUdpThread.Write(abBuffer);
    }

    private static CAsyncUdp m_cInstance = null;
	// key = client reference
	// value = UDP thread object
	Map<Integer, CAsyncUdpThread> m_cAsyncUdpThreadMap = new HashMap<Integer, CAsyncUdpThread>();

    // IAsyncUdpClosed
    public void IAsyncUdpClosedConnectionClosed(int iSystemReference)
    {
    	Debug.Trace(this, "IAsyncUdpClosedConnectionClosed - iSystemReference=%d", iSystemReference);
        // Called back by the worker, so this runs on the worker's thread and not on the caller's
        // thread.
        m_cAsyncUdpThreadMap.remove(iSystemReference);
    }
}

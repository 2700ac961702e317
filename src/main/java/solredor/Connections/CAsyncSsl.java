/*
 * Keeps one shared map from each client reference to the CAsyncSslThread that drives its TLS
 * connection. Connect builds the worker, registers it and starts it on its own thread. Write,
 * Close and Cancel find the worker by reference and hand it the request. The worker reports its
 * own end through IAsyncSslClosedConnectionClosed, which drops the entry, so the map is touched
 * both from callers and from worker threads.
 */
package solredor.Connections;

import solredor.Connections.Private.CAsyncSslThread;
import solredor.Connections.Private.IAsyncSslClosed;
import solredor.MobileVoip.Debug;

import java.util.HashMap;
import java.util.Map;

public class CAsyncSsl implements IAsyncSslClosed
{
    private CAsyncSsl()
    {
    }

    /**
     * The single instance is created on the first call and returned on every later call.
     */
    public static CAsyncSsl Instance() {
        if (m_cInstance == null) {
            m_cInstance = new CAsyncSsl();
        }
        return m_cInstance;
    }

    public void Connect(int iClientReference, String sIpAddress, int iPort, String sSslServiceName, IAsyncSsl itfAsyncSsl)
    {
        Debug.Trace(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d, sSslServiceName=%s",
        		iClientReference, sIpAddress, iPort, sSslServiceName);
	    CAsyncSslThread cAsyncSslThread = new CAsyncSslThread(iClientReference, itfAsyncSsl, this, sIpAddress, iPort, sSslServiceName);
		Thread cThread = new Thread(cAsyncSslThread);
        cThread.setPriority(Thread.MAX_PRIORITY);
		// The worker is registered before it starts, so a worker that fails at once can only
		// remove an entry that already exists; a reused reference replaces the earlier entry.
		m_cAsyncSslThreadMap.put(iClientReference, cAsyncSslThread);
		cThread.start();
    }

    public void Close(int iClientReference)
    {
        Debug.Trace(this, "Close - iClientReference=%d", iClientReference);
        // The reference must still be registered: an unknown one gets null from the map, and the
        // next call throws NullPointerException.
        CAsyncSslThread cAsyncSslThread = m_cAsyncSslThreadMap.get(iClientReference);
		// Close queues a task, so the worker still calls IAsyncSslConnectionClosed; Cancel clears
		// both callbacks first, so nothing is reported.
		cAsyncSslThread.Close();
		m_cAsyncSslThreadMap.remove(iClientReference);
    }

    public void Cancel(int iClientReference)
    {
        Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
        CAsyncSslThread cAsyncSslThread = m_cAsyncSslThreadMap.get(iClientReference);
        cAsyncSslThread.Cancel();
        m_cAsyncSslThreadMap.remove(iClientReference);
    }

    public void Write(int iClientReference, byte [] abBuffer)
    {
    	CAsyncSslThread cAsyncSslThread = m_cAsyncSslThreadMap.get(iClientReference);
    	cAsyncSslThread.Write(abBuffer);
    }

    private static CAsyncSsl m_cInstance = null;
	// key = client reference
	// value = SSL thread object
	Map<Integer, CAsyncSslThread> m_cAsyncSslThreadMap = new HashMap<Integer, CAsyncSslThread>();

    // IAsyncSslClosed
    public void IAsyncSslClosedConnectionClosed(int iSystemReference)
    {
    	Debug.Trace(this, "IAsyncSslClosedConnectionClosed - iSystemReference=%d", iSystemReference);
		m_cAsyncSslThreadMap.remove(iSystemReference);
    }
}

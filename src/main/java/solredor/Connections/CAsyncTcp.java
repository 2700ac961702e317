/*
 * Keeps one shared map from each client reference to the CAsyncTcpThread that drives its TCP
 * connection. Connect creates and registers a worker, then starts it on a new thread. Write, Close
 * and Cancel forward the request to the registered worker. The worker calls
 * IAsyncTcpClosedConnectionClosed when it ends by itself, which removes its entry.
 */
package solredor.Connections;

import solredor.Connections.Private.CAsyncTcpThread;
import solredor.Connections.Private.IAsyncTcpClosed;
import solredor.MobileVoip.Debug;

import java.util.HashMap;
import java.util.Map;

public class CAsyncTcp implements IAsyncTcpClosed
{
    private CAsyncTcp()
    {
    }

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static CAsyncTcp Instance() {
        if (m_cInstance == null) {
            m_cInstance = new CAsyncTcp();
        }
        return m_cInstance;
    }

    public void Connect(int iClientReference, String sIpAddress, int iPort, IAsyncTcp itfAsyncTcp)
    {
        Debug.Trace(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", iClientReference, sIpAddress, iPort);
	    CAsyncTcpThread cAsyncTcpThread = new CAsyncTcpThread(iClientReference, itfAsyncTcp, this, sIpAddress, iPort);
		Thread cThread = new Thread(cAsyncTcpThread);
		// Put comes before start, so a worker that ends at once cannot try to remove its entry
		// before it is added; the same reference twice overwrites the earlier worker in the map.
		m_cAsyncTcpThreadMap.put(iClientReference, cAsyncTcpThread);
		cThread.start();
    }

    public void Close(int iClientReference)
    {
        Debug.Trace(this, "Close - iClientReference=%d", iClientReference);
        // An unregistered reference gets null here and makes the next line throw
        // NullPointerException.
        CAsyncTcpThread cAsyncTcpThread = m_cAsyncTcpThreadMap.get(iClientReference);
		cAsyncTcpThread.Close();
		m_cAsyncTcpThreadMap.remove(iClientReference);
    }

    public void Cancel(int iClientReference)
    {
        Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
        CAsyncTcpThread cAsyncTcpThread = m_cAsyncTcpThreadMap.get(iClientReference);
        cAsyncTcpThread.Cancel();
        m_cAsyncTcpThreadMap.remove(iClientReference);
    }

    /**
     * Passes the bytes to the registered worker, which sends them later on its own thread.
     */
    public void Write(int iClientReference, byte [] abBuffer)
    {
    	CAsyncTcpThread cAsyncTcpThread = m_cAsyncTcpThreadMap.get(iClientReference);
    	cAsyncTcpThread.Write(abBuffer);
    }

    private static CAsyncTcp m_cInstance = null;
	// key = client reference
	// value = TCP thread object
	Map<Integer, CAsyncTcpThread> m_cAsyncTcpThreadMap = new HashMap<Integer, CAsyncTcpThread>();

    // IAsyncTcpClosed
    public void IAsyncTcpClosedConnectionClosed(int iSystemReference)
    {
    	Debug.Trace(this, "IAsyncTcpClosedConnectionClosed - iSystemReference=%d", iSystemReference);
		m_cAsyncTcpThreadMap.remove(iSystemReference);
    }
}

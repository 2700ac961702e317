/*
 * Runs each host-name lookup on its own CDnsThread, keyed by client reference, and reports the
 * result through the IDns callback given to DnsQuery. Within this class, entries leave the map
 * only through Cancel.
 */
package solredor.Connections;

import solredor.Connections.Private.CDnsThread;
import solredor.MobileVoip.Debug;

import java.util.HashMap;
import java.util.Map;

public class CDns
{
    private CDns()
    {
    }

    public static CDns Instance() {
        if (m_cInstance == null) {
            m_cInstance = new CDns();
        }
        return m_cInstance;
    }

    public void DnsQuery(int iClientReference, String sHostName, IDns itfDns)
    {
    	Debug.Trace(this, "DnsQuery - iClientReference=%d, sHostName=%s", iClientReference, sHostName);
	    CDnsThread cDnsThread = new CDnsThread(iClientReference, itfDns, sHostName);
		Thread cThread = new Thread(cDnsThread);
		m_cDnsThreadMap.put(iClientReference, cDnsThread);
		cThread.start();
    }

    public void Cancel(int iClientReference)
    {
        Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
        // An unknown reference gets null from the map, so Cancel throws NullPointerException.
        CDnsThread cDnsThread = m_cDnsThreadMap.get(iClientReference);
        cDnsThread.Cancel();
        m_cDnsThreadMap.remove(iClientReference);
    }

    private static CDns m_cInstance = null;
	// key = client reference
	// value = DNS thread object
	Map<Integer, CDnsThread> m_cDnsThreadMap = new HashMap<Integer, CDnsThread>();
}

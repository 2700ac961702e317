/*
 * Resolves one host name on its own thread and reports either the textual address or a failure
 * through IDns, between CLock's myLock and myUnlock. Cancel only clears the callback, so a lookup
 * already in progress runs to the end and its result is then dropped.
 */
package solredor.Connections.Private;

import solredor.Connections.IDns;
import solredor.JavaVoipCommonCodebaseItf.CLock;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CDnsThread  implements Runnable
{
    private int                  m_iClientReference;
    private IDns                 m_itfDns;
    private String               m_sHostname;

    //
    // Constructor
    //

    public CDnsThread(int iClientReference, IDns itfDns, String sHostname)
    {
        m_iClientReference    = iClientReference;
        m_itfDns              = itfDns;
        m_sHostname           = sHostname;
    }

    public void Cancel()
    {
        m_itfDns = null;
    }

    @Override
    public void run()
    {
        InetAddress cINetAddress;

        try
        {
            // Blocks this thread until the lookup finishes; an unknown host goes to the error
            // callback with the name that was asked for.
            cINetAddress = InetAddress.getByName(m_sHostname);

            CLock.getInstance().myLock();
            if (m_itfDns != null)
                m_itfDns.IDnsSucces(m_iClientReference, m_sHostname, cINetAddress.getHostAddress());
            CLock.getInstance().myUnlock();
        }
        catch (UnknownHostException e)
        {
            CLock.getInstance().myLock();
            if (m_itfDns != null)
                m_itfDns.IDnsError(m_iClientReference, m_sHostname);
            CLock.getInstance().myUnlock();
        }
    }
}

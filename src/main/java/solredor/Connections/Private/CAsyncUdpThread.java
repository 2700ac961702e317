/*
 * Runs one connected UDP socket on its own thread, driven by the same kind of task queue as the
 * TCP connection. The constructor resolves the address and queues the open task, so Talk reads it
 * first unless Cancel clears the queue beforehand; later writes, a close or a cancel follow in
 * call order. Open creates and connects a DatagramSocket and starts a CAsyncUdpListenThread at
 * maximum priority, which reports received datagrams and close events through the IAsyncUdpThread
 * methods. Sent write tasks return to m_cTaskObjectStorage for reuse by Write. Client and owner
 * callbacks are made between CLock's myLock and myUnlock.
 */
package solredor.Connections.Private;

import solredor.Connections.IAsyncUdp;
import solredor.JavaVoipCommonCodebaseItf.CLock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class CAsyncUdpThread implements Runnable, IAsyncUdpThread
{
    private int                        m_iClientReference;
    /**
     * Stays null when the host name cannot be resolved; the failure then surfaces when the open
     * task connects.
     */
    private InetAddress                m_cIpAddress;
    private int                        m_iPort;

    private IAsyncUdp                  m_itfAsyncUdp;
    private IAsyncUdpClosed            m_itfAsyncUdpClosed;
    private Boolean                    m_bKeepRunning;
    private DatagramSocket             m_cDatagramSocket;

    private CAsyncUdpListenThread      m_cListenThread;
    private Thread                     m_cListenThreadHandle;

    private CSynchronizedTaskQueue     m_cTaskQueue;
    /**
     * True from a successful open until the socket is closed. It chooses between the closed and
     * error reports in run and guards the listener and socket shutdown.
     */
    private Boolean                    m_bConnected;
    private CTaskObjectStorage         m_cTaskObjectStorage;

    //
    // Constructor
    //


    public CAsyncUdpThread(int iClientReference, IAsyncUdp itfAsyncUdp, IAsyncUdpClosed itfAsyncUdpClosed, String sIpAddress, int iPort)
    {
        m_iClientReference    = iClientReference;
        m_itfAsyncUdp         = itfAsyncUdp;
        m_itfAsyncUdpClosed   = itfAsyncUdpClosed;
        m_cTaskQueue          = new CSynchronizedTaskQueue();
        m_cTaskObjectStorage  = new CTaskObjectStorage();

        try
        {
            // The lookup runs on the constructing thread, not on the talk thread, and can block
            // that thread while the name is resolved.
            m_cIpAddress          = InetAddress.getByName(sIpAddress);
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }

        m_iPort               = iPort;
        m_bConnected          = false;

        // Because the open is queued here, writes made before run starts already sit behind it.
        CAsyncTask cTask = new CAsyncTask();
        cTask.eTask = CAsyncTask.ETask.eOpen;
        try
        {
            m_cTaskQueue.add(cTask);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public int GetClientReference()
    {
        return m_iClientReference;
    }


    //
    // run method. For our thread
    //

    @Override
    public void run()
    {
        m_bKeepRunning = true;

        try
        {
            // A runtime exception, such as connecting to the null address of a host that could
            // not be resolved, is reported like an IOException.
            Talk(); 
        }
        catch (Exception e)
        {
            CLock.getInstance().myLock();
            // Reached when socket creation, connect or a send throws. An interrupted queue read
            // returns from Talk without reaching here.
            if (m_bConnected)
            {
                // The listener is stopped and the socket closed, so neither outlives a failed
                // send.
                m_cListenThread.Cancel();
                m_cDatagramSocket.close();
                if (m_itfAsyncUdp != null)
                    m_itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference);
                m_bConnected = false;
            }
            else
            {
                // Nothing was connected, so the client gets an error with the exception message
                // instead of a close.
                if (m_itfAsyncUdp != null)
                    m_itfAsyncUdp.IAsyncUdpConnectionError(m_iClientReference, e.getMessage());
            }

            // The owner is told after either report; after Cancel this reference is null and
            // nothing is sent.
            if (m_itfAsyncUdpClosed != null)
                m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed(m_iClientReference);

            CLock.getInstance().myUnlock();
        }
    }


    //
    // Write - method - Write buffer to the Udp connection.
    //

    public void Write(byte[] abBuffer)
    {
        CAsyncTask cTask = null;

        // Reuses a task whose datagram Talk has already sent, instead of allocating one per
        // buffer.
        if (m_cTaskObjectStorage.size() > 0)
            cTask = m_cTaskObjectStorage.read();

        if (cTask == null)
            cTask = new CAsyncTask();

        cTask.eTask = CAsyncTask.ETask.eWrite;
        cTask.CopyBuffer(abBuffer);

        try
        {
            m_cTaskQueue.add(cTask);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    //
    // Cancel - method - Cancel our thread 
    //

    public void Cancel()
    {
        m_itfAsyncUdp        = null;
        m_itfAsyncUdpClosed  = null;

        // Drops pending writes and any pending open or close, leaving the cancel as the only task.
        m_cTaskQueue.clear();

        CAsyncTask cTask = new CAsyncTask();
        cTask.eTask = CAsyncTask.ETask.eCancel;

        try
        {
            m_cTaskQueue.add(cTask);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    //
    // Close - method - Close the Udp connection.
    //

    public void Close()
    {
        // The queue is kept, so datagrams queued before the close are still sent before the socket
        // closes.
        CAsyncTask cTask = new CAsyncTask();
        cTask.eTask  = CAsyncTask.ETask.eClose;
        try
        {
            m_cTaskQueue.add(cTask);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    //
    // Udp. Private - method - Talk - Start listening to the datasocket, and send data on the output stream. 
    //

    private void Talk() throws IOException
    {
        // One packet object is reused for every send; setData points it at each task's buffer, and
        // the one-byte array only gives it a valid starting buffer.
        byte[] abDummy = new byte[1];  
        DatagramPacket cDatagramPacket = new DatagramPacket(abDummy,1);  

        while (m_bKeepRunning)
        {
            CAsyncTask  cTask;
            try
            {
                cTask = m_cTaskQueue.read();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                return;
            }

            switch (cTask.eTask)
            {
            case eOpen:
                m_cDatagramSocket       = new DatagramSocket();
                // Connecting fixes the remote address and port, so sent packets carry none of
                // their own and the socket receives only from that peer.
                m_cDatagramSocket.connect(m_cIpAddress, m_iPort);

                m_cListenThread   = new CAsyncUdpListenThread(this, m_cDatagramSocket);
                m_cListenThreadHandle = new Thread(m_cListenThread);
                // The listener runs at maximum priority, so incoming datagrams are taken off the
                // socket ahead of ordinary threads.
                m_cListenThreadHandle.setPriority(Thread.MAX_PRIORITY);
                m_cListenThreadHandle.start();

                CLock.getInstance().myLock();
                if (m_itfAsyncUdp != null)
                    m_itfAsyncUdp.IAsyncUdpConnectionConnected(m_iClientReference);
                m_bConnected = true;
                CLock.getInstance().myUnlock();
                break;

            case eWrite:
                cDatagramPacket.setData(cTask.abBuffer, 0, cTask.iBufLen);
                m_cDatagramSocket.send(cDatagramPacket);
                // The task returns to the pool only after send has returned, so Write cannot
                // refill a buffer that is still in use.
                m_cTaskObjectStorage.add(cTask);
                break;

            case eCancel:
                m_bKeepRunning = false;
                if (m_bConnected)
                {
                    // Closes without any callback, since Cancel has already cleared both
                    // references.
                    m_cListenThread.Cancel();
                    m_cDatagramSocket.close();        
                    m_bConnected = false;
                }
                break;

            // Close tells both the client and the owner; nothing follows it, so the thread ends.
            case eClose:
                m_bKeepRunning = false;
                if (m_bConnected)
                {
                    m_cListenThread.Cancel();
                    m_cDatagramSocket.close();

                    CLock.getInstance().myLock();
                    if (m_itfAsyncUdp != null)
                        m_itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference);
                    if (m_itfAsyncUdpClosed != null)
                        m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed(m_iClientReference);

                    m_bConnected = false;
                    CLock.getInstance().myUnlock();
                }
                break;
            }
        }
    }


    //
    // Interface IAsyncUdpThread
    //

    public void IAsyncUdpThreadData(byte[] abBuffer, int iDataLength)  //Is called when the Udp listen thread received data from our connection.  
    {
        // Called on the listen thread with the listener's own 4096-byte receive buffer, which the
        // next datagram overwrites, and the length of the datagram.
        CLock.getInstance().myLock();
        if (m_itfAsyncUdp != null)
            m_itfAsyncUdp.IAsyncUdpConnectionData(m_iClientReference, abBuffer, iDataLength);
        CLock.getInstance().myUnlock();
    }

    public void IAsyncUdpThreadClosed()                                //Is called when the Udp listen thread detected that the server closed the connection.    
    {
        CLock.getInstance().myLock();
        // Reports the close to the client, then Cancel clears both callbacks, so the owner is not
        // told on this path.
        if (m_itfAsyncUdp != null)
            m_itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference);
        Cancel();
        CLock.getInstance().myUnlock();
    }
}

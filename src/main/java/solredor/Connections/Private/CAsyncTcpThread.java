/*
 * Runs one outgoing TCP connection on its own thread, driven by a queue of tasks that other
 * threads post. run queues an open task, then Talk takes the tasks one by one. Open connects and
 * starts a CAsyncTcpListenThread, which reports incoming data and remote close back through the
 * IAsyncTcpThread methods; write sends a buffer, and close or cancel ends the loop. Write buffers
 * travel as CAsyncTask objects that the talk thread returns to m_cTaskObjectStorage after sending,
 * so Write can reuse them. Callbacks to the client (IAsyncTcp) and the owner (IAsyncTcpClosed) are
 * made between CLock's myLock and myUnlock.
 */
package solredor.Connections.Private;

import solredor.Connections.IAsyncTcp;
import solredor.JavaVoipCommonCodebaseItf.CLock;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class CAsyncTcpThread implements Runnable, IAsyncTcpThread
{
    /**
     * Identifies this connection in every callback to the client and the owner.
     */
    private int                      m_iClientReference;
    private String                   m_sIpAddress;
    private int                      m_iPort;

    /**
     * Client callback; Cancel sets it to null, and every caller checks for null before using it.
     */
    private IAsyncTcp                m_itfAsyncTcp;
    /**
     * Owner callback, told when the connection ends after a close task or an exception in Talk;
     * Cancel clears it too.
     */
    private IAsyncTcpClosed          m_itfAsyncTcpClosed;
    /**
     * Loop condition for Talk, set by run and cleared by the close and cancel tasks.
     */
    private Boolean                  m_bKeepRunning;
    private Socket                   m_cSocket;

    private CAsyncTcpListenThread    m_cListenThread;
    private Thread                   m_cListenThreadHandle;

    private CSynchronizedTaskQueue   m_cTaskQueue;
    /**
     * True from a successful open until the socket is closed. It decides whether a failure is
     * reported as a closed connection or as a connection error, and whether there is a socket and
     * listener to shut down.
     */
    private Boolean                  m_bConnected;
    /**
     * Pool of already-sent write tasks that Write takes back before allocating a new one.
     */
    private CTaskObjectStorage       m_cTaskObjectStorage;

    //
    // Constructor
    //

    public CAsyncTcpThread(int iClientReference, IAsyncTcp itfAsyncTcp, IAsyncTcpClosed itfAsyncTcpClosed, String sIpAddress, int iPort)
    {
        m_iClientReference    = iClientReference;
        m_itfAsyncTcp         = itfAsyncTcp;
        m_itfAsyncTcpClosed   = itfAsyncTcpClosed;
        m_cTaskQueue          = new CSynchronizedTaskQueue();
        m_sIpAddress          = sIpAddress;
        m_iPort               = iPort;
        m_bConnected          = false;
        m_cTaskObjectStorage  = new CTaskObjectStorage();
    }

    public int GetClientReference()
    {
        return m_iClientReference;
    }

    //
    // run method.
    //

    @Override
    public void run()
    {
        m_bKeepRunning = true;

        try
        {
            CAsyncTask cTask;

            // The open is queued from run, not the constructor, so a Write made before this thread
            // starts sits ahead of it in the queue. Talk then skips that write because the output
            // stream is still null.
            cTask    = new CAsyncTask();
            cTask.eTask = CAsyncTask.ETask.eOpen;
            m_cTaskQueue.add(cTask);

            Talk();
        }
        catch (Exception e)
        {
            // Reached when the socket cannot be created, for example an unknown host or a refused
            // connection, or when a write fails; an interrupted queue read returns from Talk
            // without reaching here.
            CLock.getInstance().myLock();
            if (m_bConnected)
            {
                // The listener is stopped and the socket closed, so neither outlives a failed
                // write, and the listener reports no second close.
                m_cListenThread.Cancel();
                try
                {
                    m_cSocket.close();
                }
                catch (IOException eClose)
                {
                    eClose.printStackTrace();
                }
                if (m_itfAsyncTcp != null)
                    m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
                m_bConnected = false;
            }
            else
            {
                // Nothing was connected, so the failure is reported as an error carrying the
                // exception message.
                if (m_itfAsyncTcp != null)
                    m_itfAsyncTcp.IAsyncTcpConnectionError(m_iClientReference, e.getMessage());
            }

            // The owner is told in both cases; after Cancel this reference is null and nothing is
            // reported.
            if (m_itfAsyncTcpClosed != null)
                m_itfAsyncTcpClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference);

            CLock.getInstance().myUnlock();
        }
    }

    //
    // Write - method - Write buffer to the tcp connection.
    //

    public void Write(byte[] abBuffer)
    {
        // Reuses a task that Talk has already sent, so steady writing does not allocate a new task
        // for each buffer.
        CAsyncTask cTask = null;

        if (m_cTaskObjectStorage.size() > 0)
            cTask = m_cTaskObjectStorage.read();

        if (cTask == null)
            cTask = new CAsyncTask();

        cTask.eTask = CAsyncTask.ETask.eWrite;
        cTask.CopyBuffer(abBuffer);

        try
        {
            // Write tasks queue behind any earlier tasks, so buffers go out in the order Write was
            // called.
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
        // Clearing both callbacks first means that later checks on the talk, listen and error
        // paths find null and report nothing.
        m_itfAsyncTcp       = null;
        m_itfAsyncTcpClosed = null;

        // Pending writes and closes are dropped; the cancel task is then the only entry in the
        // queue, and the loop in Talk ends only once it has carried it out.
        m_cTaskQueue.clear();

        CAsyncTask cTask = new CAsyncTask();
        cTask.eTask      = CAsyncTask.ETask.eCancel;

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
    // Close - method - Close the Tcp connection.
    //

    public void Close()
    {
        // Unlike Cancel, this does not clear the queue, so writes queued before the close are sent
        // before the socket is closed.
        CAsyncTask cTask = new CAsyncTask();
        cTask.eTask   = CAsyncTask.ETask.eClose;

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
    // Private - method - Talk - Start listening to the datasocket, and send data on the output stream. 
    //

    private void Talk() throws IOException
    {
        // Stays null until the open task has run; write tasks seen while it is null are neither
        // sent nor returned to the pool.
        DataOutputStream cDataOutputStream = null;

        while (m_bKeepRunning)
        {
            CAsyncTask cTask;

            try
            {
                // Blocks until a task is queued; an interrupt ends the thread without any
                // callback.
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
                m_cSocket = new Socket(m_sIpAddress, m_iPort);
                // Disables Nagle's algorithm, so each small write is sent at once rather than
                // coalesced.
                m_cSocket.setTcpNoDelay(true);
                cDataOutputStream  = new DataOutputStream(m_cSocket.getOutputStream());

                // The listener reads from the same socket on its own thread and calls back into
                // this object through IAsyncTcpThread.
                m_cListenThread   = new CAsyncTcpListenThread(this, m_cSocket);
                m_cListenThreadHandle = new Thread(m_cListenThread);
                m_cListenThreadHandle.start();

                CLock.getInstance().myLock();
                if (m_itfAsyncTcp != null)
                    m_itfAsyncTcp.IAsyncTcpConnectionConnected(m_iClientReference);
                m_bConnected = true;
                CLock.getInstance().myUnlock();
                break;

            case eWrite:
                if (cDataOutputStream != null)
                {
                    cDataOutputStream.write(cTask.abBuffer, 0, cTask.iBufLen);
                    // The task goes back to the pool only after the write has returned, so Write
                    // never refills a buffer that is still being sent.
                    m_cTaskObjectStorage.add(cTask);
                }
                break;

            case eCancel:
                m_bKeepRunning = false;
                if (m_bConnected)
                {
                    // Shuts both directions before closing, and makes no callback, since Cancel
                    // has already cleared both references.
                    m_cListenThread.Cancel();
                    m_cSocket.shutdownInput();
                    m_cSocket.shutdownOutput();
                    m_cSocket.close();    
                    m_bConnected = false;
                }
                break;

            case eClose:
                // Nothing follows a close, so the thread ends after it.
                m_bKeepRunning = false;
                if (m_bConnected)
                {
                    // Close, unlike cancel, tells both the client and the owner.
                    m_cListenThread.Cancel();
                    m_cSocket.close();

                    CLock.getInstance().myLock();
                    if (m_itfAsyncTcp != null)
                        m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
                    if (m_itfAsyncTcpClosed != null)
                        m_itfAsyncTcpClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference);

                    m_bConnected = false;
                    CLock.getInstance().myUnlock();
                }
                break;
            }
        }
    }

    //
    // Interface - IAsyncTcpThread
    //

    public void IAsyncTcpThreadData(byte[] abBuffer, int iDataLength)       //Is called when the Tcp listen thread received data from our connection.          
    {
        // Runs on the listen thread and hands the client the listener's buffer with the number of
        // bytes actually read.
        CLock.getInstance().myLock();
        if (m_itfAsyncTcp != null)
            m_itfAsyncTcp.IAsyncTcpConnectionData(m_iClientReference, abBuffer, iDataLength);
        CLock.getInstance().myUnlock();
    }

    public void IAsyncTcpThreadClosed()                                      //Is called when the Tcp listen thread detected that the server closed the connection.                
    {
        // Reports the remote close to the client, then Cancel clears both callbacks and queues a
        // silent shutdown. The owner's closed callback is therefore not made on this path, and the
        // talk thread does not report the close a second time.
        CLock.getInstance().myLock();
        if (m_itfAsyncTcp != null)
            m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
        Cancel();
        CLock.getInstance().myUnlock();
    }
}

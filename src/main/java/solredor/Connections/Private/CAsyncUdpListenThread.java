package solredor.Connections.Private;

import solredor.MobileVoip.Debug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Blocks on the datagram socket and passes each received packet to the connection thread until
 * cancelled or the socket fails.
 */
public class CAsyncUdpListenThread implements Runnable
{
    boolean                       m_bKeepRunning;        //If we should keep running or not
    IAsyncUdpThread               m_itfAsyncUdp;         //Reference to the interface of the connection
    DatagramSocket                m_cDatagramSocket;     //The datasocket
    byte[]                        m_abBuffer;            //Our local buffer
    DatagramPacket                m_cDatagramPacket;     //Our local datagram packet


    //
    // Constructor
    //

    CAsyncUdpListenThread(IAsyncUdpThread itfAsyncUdp, DatagramSocket cSocket)
    {
        m_itfAsyncUdp       = itfAsyncUdp;
        m_cDatagramSocket    = cSocket;
        // Datagrams longer than 4096 bytes are cut to this size by receive.
        m_abBuffer           = new byte[4096];
        m_cDatagramPacket    = new DatagramPacket(m_abBuffer, m_abBuffer.length);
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
            Listen();
        }
        catch (IOException e)
        {
            // Closing the socket during a cancel also ends up here, but Cancel has already cleared
            // the interface, so no close is reported.
            Debug.Trace(this, "Caught: %s", e.toString());
            if (m_itfAsyncUdp != null)
                m_itfAsyncUdp.IAsyncUdpThreadClosed();
        }
    }

    //
    // Cancel - method - Cancel our listening thread. 
    //

    public void Cancel()
    {
        m_bKeepRunning  = false;
        // The flag is read only after receive returns, so the loop can stay blocked until the
        // socket is closed.
        m_itfAsyncUdp    = null;
    }


    //
    // Private - method - Listen - Start listening to the datasocket, and send data callbacks using interface.
    //

    private void Listen() throws IOException
    {
        while (m_bKeepRunning)
        {            
            m_cDatagramSocket.receive(m_cDatagramPacket);

            // An empty datagram is taken as the end of the connection.
            if (m_cDatagramPacket.getLength() <= 0)        //No data has been read and the connection is closed
            {
                if (m_itfAsyncUdp != null)  
                    m_itfAsyncUdp.IAsyncUdpThreadClosed();
                m_bKeepRunning = false;
            }

            // The shared buffer is passed on directly, so the data is valid only until the next
            // receive.
            if (m_itfAsyncUdp != null)         
                m_itfAsyncUdp.IAsyncUdpThreadData(m_cDatagramPacket.getData(), m_cDatagramPacket.getLength());
        }
        Debug.Trace(this, "Listen - Stopped");
    }
}

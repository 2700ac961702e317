/*
 * Reads the TCP socket on a separate thread and passes each chunk, up to 4096 bytes, to the owning
 * IAsyncTcpThread. End of stream or a read error is reported through IAsyncTcpThreadClosed. Cancel
 * clears the owner, so a read that fails after the socket is closed reports nothing.
 */
package solredor.Connections.Private;

import solredor.MobileVoip.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class CAsyncTcpListenThread implements Runnable
{
	DataInputStream m_cDataInputStream;
	IAsyncTcpThread m_itfAsyncTcp;
	Socket m_cSocket;
	/**
	 * A single 4096-byte array is reused for every read, so data handed to the owner is only valid
	 * until the next read.
	 */
	byte m_abBuffer[];
	boolean m_bKeepRunning;
	
	CAsyncTcpListenThread(IAsyncTcpThread itfAsyncTcp, Socket cSocket)
	{
		m_itfAsyncTcp = itfAsyncTcp;
		m_cSocket = cSocket;
		m_abBuffer = new byte[4096];
	}
		
	public void run() 
	{
		m_bKeepRunning = true;
		try
		{
			Listen();
		} 
		catch (IOException e) 
		{
			Debug.Trace(this, "Caught: %s", e.toString());
			if (m_itfAsyncTcp != null)
			{				
				m_itfAsyncTcp.IAsyncTcpThreadClosed(); 
			}
		}
	}
	
	public void Cancel()
	{
		m_bKeepRunning = false;
		// Nulling the owner takes effect at once, while the flag only matters after the blocked
		// read returns.
		m_itfAsyncTcp = null;
	}
	
	private void Listen() throws IOException
	{
		m_cDataInputStream = new DataInputStream(m_cSocket.getInputStream());
	    while (m_bKeepRunning == true)
	    {
	        // Returns 1 to 4096 bytes, -1 at end of stream, or throws once the socket is closed.
	        int iBytesRead = m_cDataInputStream.read(m_abBuffer, 0, 4096);
	        if (iBytesRead == -1)
	        {
	            if (m_itfAsyncTcp != null)
	            {				
	            	m_itfAsyncTcp.IAsyncTcpThreadClosed();
	            }
	            m_bKeepRunning = false;
	        }
	        if (m_itfAsyncTcp != null)
	        {
	        	m_itfAsyncTcp.IAsyncTcpThreadData(m_abBuffer, iBytesRead);
	        }
	    }
	    Debug.Trace(this, "Listen - Stopped");
	}
}

/*
 * Reads the TLS socket on a separate thread and passes each chunk, up to 4096 bytes, to the owning
 * IAsyncSslThread. It signals the owner through IAsyncSslThreadClosed when the stream ends or a
 * read fails. The owner calls Cancel before it closes the socket. The blocked read then fails with
 * an exception, and the handler finds no owner, so it says nothing.
 */
package solredor.Connections.Private;

import solredor.MobileVoip.Debug;

import java.io.DataInputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocket;

public class CAsyncSslListenThread implements Runnable
{
	DataInputStream m_cDataInputStream;
	IAsyncSslThread m_itfAsyncSsl;
	SSLSocket m_cSocket;
	/**
	 * One array is reused for every read, so receivers see it overwritten by the next read.
	 */
	byte m_abBuffer[];
	boolean m_bKeepRunning;
	
	CAsyncSslListenThread(IAsyncSslThread itfAsyncSsl, SSLSocket cSocket)
	{
		m_itfAsyncSsl = itfAsyncSsl;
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
			Debug.Trace(this, "run - Caught: %s", e.toString());
			if (m_itfAsyncSsl != null)
			{				
				m_itfAsyncSsl.IAsyncSslThreadClosed(); 
			}
		}
	}
	
	public void Cancel()
	{
		m_bKeepRunning = false;
		// Clearing the owner stops callbacks even while a read is still blocked; the loop flag is
		// only checked after read returns.
		m_itfAsyncSsl = null;
	}
	
	private void Listen() throws IOException
	{
		m_cDataInputStream = new DataInputStream(m_cSocket.getInputStream());
	    while (m_bKeepRunning == true)
	    {
	        // Blocks until data arrives, the peer closes (which gives -1) or the socket is closed.
	        int iBytesRead = m_cDataInputStream.read(m_abBuffer, 0, 4096);
	        if (iBytesRead == -1)
	        {
	            if (m_itfAsyncSsl != null)
	            {				
	            	m_itfAsyncSsl.IAsyncSslThreadClosed();
	            }
	            m_bKeepRunning = false;
	        }
	        if (m_itfAsyncSsl != null)
	        {
	        	m_itfAsyncSsl.IAsyncSslThreadData(m_abBuffer, iBytesRead);
	        }
	    }
	    Debug.Trace(this, "Listen - Stopped");
	}
}

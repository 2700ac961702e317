package solredor.Connections.Private;

import solredor.Connections.IAsyncSsl;
import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.MobileVoip.Debug;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One SSL connection. Open, write, cancel and close run in queue order on this thread, and
 * incoming data arrives on a separate listen thread.
 */
public class CAsyncSslThread implements Runnable, IAsyncSslThread 
{
	public CAsyncSslThread(int iClientReference, IAsyncSsl itfAsyncSsl, IAsyncSslClosed itfAsyncSslClosed, String sIpAddress, int iPort, String sSslServiceName)
	{
		m_iClientReference 			= iClientReference;
		m_itfAsyncSsl 				= itfAsyncSsl;
		m_itfAsyncSslClosed 		= itfAsyncSslClosed;
		m_cTaskQueue 				= new CSynchronizedTaskQueue();
		m_sIpAddress 				= sIpAddress;
		m_iPort						= iPort;
		m_sSslServiceName			= sSslServiceName;
		m_bConnected 				= false;
		m_cTaskObjectStorage 		= new CTaskObjectStorage();
	}
	
	public int GetClientReference()
	{
		return m_iClientReference;
	}

	public void run() 
	{
		m_bKeepRunning = true;
		try
		{
			/* Start this TCP/IP socket communication thread
			 * This is done by creating a new task to open a TCP/IP socket 
			 */
			CAsyncTask cTask = new CAsyncTask();
			// Open is queued like any other task, so the socket is created on this thread and not
			// on the caller's thread.
			cTask.eTask = CAsyncTask.ETask.eOpen;
			m_cTaskQueue.add(cTask);
			
			// Call Talk method which implements the run loop. This method will only return when Cancel function has been called
			Talk();
		}
		catch (Exception e)
		{
			Debug.Trace(this, "Caught: %s", e.toString()); 			
            // Failures from open or write land here. The global lock keeps this callback from
            // interleaving with data callbacks. Once connected the caller sees Closed; before that
            // it sees Error with the message.
            CLock.getInstance().myLock(); 
			if (m_bConnected == true)
			{				
				// Stop the listener and close the socket, so neither outlives a failed write
				m_cListenThread.Cancel();
				try
				{
					m_cSocket.close();
				}
				catch (Throwable t)
				{
					Debug.Trace(this, "Exception caught: %s", t.toString());
				}
				if (m_itfAsyncSsl != null)
				{
					m_itfAsyncSsl.IAsyncSslConnectionClosed(m_iClientReference); 
				}
				m_bConnected = false; 
			}
			else
			{
				if (m_itfAsyncSsl != null)
				{				
					m_itfAsyncSsl.IAsyncSslConnectionError(m_iClientReference, e.getMessage()); 
				}
			}
			// Tells the manager to drop this reference from its map.
			if (m_itfAsyncSslClosed != null)
			{				
				m_itfAsyncSslClosed.IAsyncSslClosedConnectionClosed(m_iClientReference);
			}
			CLock.getInstance().myUnlock(); 
		}
	}

	public void Write(byte[] abBuffer) 
	{
		// Task objects come back to storage after their write, so repeated writes avoid new
		// allocations.
		CAsyncTask cTask = null;
		// Is there a pre used task object in the storage queue
		if (m_cTaskObjectStorage.size() > 0)
		{
			// Re-use this object
			cTask = m_cTaskObjectStorage.read();
		}
		if (cTask == null)
		{
			// There is no existing object. Create a new one
			cTask = new CAsyncTask();
		}
		cTask.eTask = CAsyncTask.ETask.eWrite;
		// The bytes are copied, so the caller may reuse its array as soon as Write returns.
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

	/**
	 * Both callbacks are cleared before anything else, so nothing is reported from here on.
	 */
	public void Cancel() 
	{
		/* Cancel TCP/IP socket communication thread
		 * In this case no Callback will be done
		 */
		m_itfAsyncSsl = null;
		m_itfAsyncSslClosed = null;
		// Pending writes are dropped.
		m_cTaskQueue.clear();
		// This tasks will force the queue to proceed to next element to prevent deadlock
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

	/**
	 * The close task queues behind pending writes, so those writes are sent before the socket
	 * closes.
	 */
	public void Close() 
	{
		/* Close TCP/IP socket communication thread
		 * TCP/IP socket is closed. A callback will be done
		 */
		CAsyncTask cTask = new CAsyncTask();
		cTask.eTask = CAsyncTask.ETask.eClose;
		try 
		{
			m_cTaskQueue.add(cTask);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}			
	}

	private void Talk() throws IOException, NoSuchAlgorithmException, KeyManagementException 
	{
		// The run loop
		DataOutputStream cDataOutputStream = null;
		while (m_bKeepRunning == true)
		{
			CAsyncTask cTask;
			try 
			{
				// Wait for messages in the blocking queue
				cTask = m_cTaskQueue.read();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
				break;
			}
			switch (cTask.eTask)
			{
				case eOpen:
		            // Use the platform's default trust managers to validate certificate chains
	                SSLContext sc = SSLContext.getInstance("TLS");
		            sc.init(null, null, new java.security.SecureRandom());
		            SSLSocketFactory factory = sc.getSocketFactory();
		            
					// TLS runs over a socket to the address, for the service name: the certificate
					// must name the service
					m_cSocket = (SSLSocket) factory.createSocket(new Socket(m_sIpAddress, m_iPort), m_sSslServiceName, m_iPort, true);
					SSLParameters cSslParameters = m_cSocket.getSSLParameters();
					// Makes the handshake check the certificate's host name against the service
					// name. A plain SSLSocket does not check it otherwise.
					cSslParameters.setEndpointIdentificationAlgorithm("HTTPS");
					m_cSocket.setSSLParameters(cSslParameters);
					m_cSocket.setTcpNoDelay(true); // Disable Nagle Algorithm
		            // The handshake finishes before Connected is reported, so a failed handshake
		            // takes the not-connected Error path.
		            m_cSocket.startHandshake();
					cDataOutputStream = new DataOutputStream(m_cSocket.getOutputStream());
					// Start TCP listening thread for incoming socket data
					m_cListenThread = new CAsyncSslListenThread(this, m_cSocket);
					m_cListenThreadHandle = new Thread(m_cListenThread);
		            m_cListenThreadHandle.setPriority(Thread.MAX_PRIORITY);
					m_cListenThreadHandle.start();
					
		            // Connected is reported and the flag is set under the same lock the failure
		            // path uses, so that path sees a consistent state.
		            CLock.getInstance().myLock(); 
					if (m_itfAsyncSsl != null)
					{
						m_itfAsyncSsl.IAsyncSslConnectionConnected(m_iClientReference); 
					}
		            m_bConnected = true;
		            CLock.getInstance().myUnlock(); 
					break;
					
				case eWrite:
					// A write handled before open completes is skipped, and its task does not go
					// back to storage.
					if (cDataOutputStream != null)
					{
						cDataOutputStream.write(cTask.abBuffer, 0, cTask.iBufLen);
						// Return task to task storage. Mark that this is possible to reuse
						m_cTaskObjectStorage.add(cTask);
					}
					break;
					
				case eCancel:
					m_bKeepRunning = false;
					// Each shutdown and the close have their own catch, so one failure does not
					// skip the remaining steps.
					if (m_bConnected == true)
					{
						m_cListenThread.Cancel();
						
						try
						{
							m_cSocket.shutdownInput();
						}
						catch (Throwable t)
						{
							Debug.Trace(this, "Exception caught: %s", t.toString());
						}
						try
						{							
							m_cSocket.shutdownOutput();
						}
						catch (Throwable t)
						{
							Debug.Trace(this, "Exception caught: %s", t.toString());
						}
						try
						{
							m_cSocket.close();
						}
						catch (Throwable t)
						{
							Debug.Trace(this, "Exception caught: %s", t.toString());
						}
						m_bConnected = false;
					}
					break;
					
				case eClose:
					// The task for closing the ssl socket from this side; nothing follows it
					m_bKeepRunning = false;
					// The listener is cancelled before the socket closes, so the read it fails on
					// is not reported as a second close.
					if (m_bConnected == true)
					{
						m_cListenThread.Cancel();
						// Blocking function call
						m_cSocket.close();
						
			            CLock.getInstance().myLock(); 
						if (m_itfAsyncSsl != null)
						{
							m_itfAsyncSsl.IAsyncSslConnectionClosed(m_iClientReference); 
						}
						if (m_itfAsyncSslClosed != null)
						{				
							m_itfAsyncSslClosed.IAsyncSslClosedConnectionClosed(m_iClientReference);
						}
						m_bConnected = false;
			            CLock.getInstance().myUnlock(); 
					}
					break;
			}
		}
	}
	
	private int m_iClientReference;

	private Boolean m_bKeepRunning;
	
    private Boolean m_bConnected;
    // IAsyncSsl interface
    private IAsyncSsl m_itfAsyncSsl;
    private IAsyncSslClosed m_itfAsyncSslClosed;
	private SSLSocket m_cSocket = null;	
	private CSynchronizedTaskQueue m_cTaskQueue;
	private CTaskObjectStorage m_cTaskObjectStorage;
    private String m_sIpAddress;
    private int m_iPort;
    private String m_sSslServiceName;
    private CAsyncSslListenThread m_cListenThread;
    private Thread m_cListenThreadHandle;

	// IAsyncSslThread
	public void IAsyncSslThreadData(byte [] abBuffer, int iDataLength)
	{
		CLock.getInstance().myLock(); 
		if (m_itfAsyncSsl != null)
		{
			m_itfAsyncSsl.IAsyncSslConnectionData(m_iClientReference, abBuffer, iDataLength); 
		}
		CLock.getInstance().myUnlock(); 
	}
	
	// IAsyncSslThread
	public void IAsyncSslThreadClosed()
	{
		CLock.getInstance().myLock(); 
		if (m_itfAsyncSsl != null)
		{
			m_itfAsyncSsl.IAsyncSslConnectionClosed(m_iClientReference);
		}

		Cancel();
		CLock.getInstance().myUnlock(); 
	}
}

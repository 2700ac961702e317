package solredor.JavaVoipCommonCodebaseItf.Connections;

public class Connections
{
	// Ensure this class remains singleton
	private Connections()
	{		
	}
	
	// Private instance attribute for singleton
	private static Connections m_cInstance = null;
	
	/**
	 * Create an instance of this class or return existing instance.
	 * 
	 * @return Return instance of this class. 
	 */
	public static Connections getInstance()
	{
		// Same lazy singleton as the other facades: Init runs once, only when the instance is
		// first created.
		if( m_cInstance == null )
		{
			m_cInstance = new Connections();
			m_cInstance.Init();
		}
		return m_cInstance;
	}

	/**
	 * Initialize the library.
	 */
	public native int Init();
	
	/**
	 * Connection result connected
	 * @param iConnectionId				Id of the connection
	 */
	public native void ConnectionResultTcpSslConnectionConnected(
		int				iConnectionId
		);

	/**
	 * Connection result data
	 * @param iConnectionId				Id of the connection
	 * @param abData					Data
	 * @param iLength					Length of data
	 */
	public native void ConnectionResultTcpSslConnectionData(
		int				iConnectionId,
		byte [] 		abData,
		int				iLength
		);
	
	/**
	 * Connection result closed
	 * @param iConnectionId				Id of the connection
	 * @param iReason					Reason code
	 */
	public native void ConnectionResultTcpSslConnectionClosed(
		int				iConnectionId,
		int				iReason
		);

	/**
	 * Connection result error code
	 * @param iConnectionId				Id of the connection
	 * @param iError					Error code
	 * @param iSubError					Sub error code
	 */
	public native void ConnectionResultTcpSslConnectionError(
		int				iConnectionId,
		int				iError,
		int				iSubError
		);

	

	/**
	 * Connection result data
	 * @param iConnectionId				Id of the connection
	 * @param abData					Data
	 * @param iLength					Length of data
	 */
	public native void ConnectionResultUdpConnectionData(
		int				iConnectionId,
		byte [] 		abData,
		int				iLength
		);
	
	/**
	 * DNS query result error code
	 * @param iQueryId					Id of the query
	 * @param sResultError				Error string
	 */
	public native void DnsQueryResultError(
		int				iQueryId,
		String			sResultError
		);

	/**
	 * DNS query result data
	 * @param iQueryId					Id of the query
	 * @param sHostName					Dns name 
	 * @param sIpAddress				IpAddress that was associated with the Dns name
	 */
	public native void DnsQueryResultOk(
		int				iQueryId,
		String			sHostName,
		String			sIpAddress
		);

	/**
	 * Request a fast reconnect.
	 */
	public native void SetFastReconnect();
	
	/**
	 * Request a reconnect on all connections.
	 */
	public native void ReconnectRequest();

}

package solredor.JavaVoipCommonCodebaseItf.Connections;

/**
 * Implemented by the platform layer; results are reported back through the Connections native
 * methods.
 */
public interface IConnections {

	/**
	 * Only iLength bytes of abData are sent.
	 */
	public void IConnectionsSendData(
		int			iConnectionId,				// in - Id of the connection
		byte []		abData,						// in - Data
		int			iLength						// in - Length of the data
		);

	public boolean IConnectionsStartTcpConnection(
		int			iConnectionId,				// in - Id of the connection
		String		sServer,					// in - IpAddress of the proxy
		int			iPort						// in - PortNr of the proxy
		);

	public boolean IConnectionsStartUdpConnection(
		int			iConnectionId,				// in - Id of the connection
		String		sServer,					// in - IpAddress of the proxy
		int			iPort						// in - PortNr of the proxy
		);

	public boolean IConnectionsDnsQuery(
		int			iQueryId,
		String		sHostName
		);

	/**
	 * sSslServiceName comes from CProxyAddress.sSslServiceName.
	 */
	public boolean IConnectionsStartSslConnection(
		int			iConnectionId,				// in - Id of the connection
		String		sServer,					// in - IpAddress of the proxy
		int			iPort,						// in - PortNr of the proxy
		String		sSslServiceName				// in - SSL service name
	);

	public void IConnectionsCancelConnection(
			int			iConnectionId				// in - Id of the connection		
		);

}

/*
 * Callbacks for one TCP connection, each carrying the client reference that was passed to
 * CAsyncTcp.Connect.
 */
package solredor.Connections;

/*
 * Interface for receiving callbacks from TCP connection
 */
public interface IAsyncTcp
{
    void IAsyncTcpConnectionConnected(int iClientReference);
    void IAsyncTcpConnectionData(int iClientReference, byte [] abBuffer, int iDataLength);
    void IAsyncTcpConnectionClosed(int iClientReference);
    void IAsyncTcpConnectionError(int iClientReference, String sErrorMessage);
}

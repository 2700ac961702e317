/*
 * Callbacks for one UDP connection, each carrying the client reference that was passed to
 * CAsyncUdp.Connect.
 */
package solredor.Connections;

/*
 * Interface for receiving callbacks from UDP connection
 */
public interface IAsyncUdp
{
    void IAsyncUdpConnectionConnected(int iClientReference);
    void IAsyncUdpConnectionData(int iClientReference, byte [] abBuffer, int iDataLength);
    void IAsyncUdpConnectionClosed(int iClientReference);
    void IAsyncUdpConnectionError(int iClientReference, String sErrorMessage);
}

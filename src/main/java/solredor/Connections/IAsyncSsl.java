/*
 * Callbacks for one TLS connection, each tagged with the client reference that was passed to
 * CAsyncSsl.Connect.
 */
package solredor.Connections;

/*
 * Interface for receiving callbacks from SSL connection
 */
public interface IAsyncSsl
{
    void IAsyncSslConnectionConnected(int iClientReference);
    void IAsyncSslConnectionData(int iClientReference, byte [] abBuffer, int iDataLength);
    void IAsyncSslConnectionClosed(int iClientReference);
    void IAsyncSslConnectionError(int iClientReference, String sErrorMessage);
}

/*
 * Callbacks a listen thread uses to pass received data or report a close.
 */
package solredor.Connections.Private;

public interface IAsyncSslThread
{
    void IAsyncSslThreadClosed();
    void IAsyncSslThreadData(byte[] abBuffer, int iDataLength);
}

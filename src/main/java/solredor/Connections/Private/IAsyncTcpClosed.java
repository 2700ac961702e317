/*
 * Owner callback that CAsyncTcpThread calls once the connection with this reference ends.
 */
package solredor.Connections.Private;

public interface IAsyncTcpClosed
{   
    void IAsyncTcpClosedConnectionClosed(int iClientReference);
}

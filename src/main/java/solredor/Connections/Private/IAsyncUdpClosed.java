/*
 * Owner callback that CAsyncUdpThread calls once the connection with this reference ends.
 */
package solredor.Connections.Private;

public interface IAsyncUdpClosed
{   
    void IAsyncUdpClosedConnectionClosed(int iClientReference);
}

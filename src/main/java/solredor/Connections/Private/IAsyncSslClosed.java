/*
 * Owner callback telling it that the connection with this reference has closed.
 */
package solredor.Connections.Private;

public interface IAsyncSslClosed
{   
    void IAsyncSslClosedConnectionClosed(int iClientReference);
}

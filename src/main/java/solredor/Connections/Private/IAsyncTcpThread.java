package solredor.Connections.Private;

/**
 * Callbacks from the TCP listen thread, made on that thread.
 */
public interface IAsyncTcpThread
{
    void IAsyncTcpThreadClosed();                       //Is called when the Tcp listen thread detected that the server closed the connection.  
    void IAsyncTcpThreadData(byte[] abBuffer, int iDataLength); //Is called when the Tcp listen thread received data from our connection.   
}

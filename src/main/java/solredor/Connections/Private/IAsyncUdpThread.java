package solredor.Connections.Private;

/**
 * Callbacks from the UDP listen thread, made on that thread.
 */
public interface IAsyncUdpThread
{
    void IAsyncUdpThreadClosed(); //Is called when the Udp listen thread detected that the server closed the connection.   
    void IAsyncUdpThreadData(byte[] abBuffer, int iDataLength); //Is called when the Udp listen thread received data from our connection.  
}

package solredor.Connections;

/*
 * Interface for receiving callbacks from DNS connection
 */
public interface IDns
{
    /**
     * Gets the reference given to DnsQuery, with the host name and the address it resolved to.
     */
    void IDnsSucces(int iClientReference, String sHostName, String sIpAddress);
    void IDnsError(int iClientReference, String sErrorMessage);
}

/*
 * Combines the connection, DNS and asynchronous TCP, UDP and SSL interfaces with a Start/Stop
 * lifecycle, a Wi-Fi lock acquire and release pair, and a query for the current internet
 * connection type, whose enum constants carry fixed integer ids.
 */
package solredor.MobileVoip;

import solredor.Connections.IAsyncSsl;
import solredor.Connections.IAsyncTcp;
import solredor.Connections.IAsyncUdp;
import solredor.Connections.IDns;
import solredor.JavaVoipCommonCodebaseItf.Connections.IConnections;

import java.security.InvalidParameterException;

public interface ConnectivityControl extends IConnections, IDns, IAsyncTcp, IAsyncUdp, IAsyncSsl
{
	public enum EInternetConnectionType
	{
		Wifi(0),
		Mobile(1),
		None(2);
		
		private final int id;
    	EInternetConnectionType(int id) { this.id = id; }
        public int getId() { return id; }
        /**
         * Inverse of getId: 0, 1 and 2 map back to Wifi, Mobile and None, and any other id throws
         * InvalidParameterException.
         */
        public static EInternetConnectionType parse(int id)
        {
        	switch (id)
        	{
        		case 0:
        			return Wifi;
        		case 1:
        			return Mobile;
        		case 2:
    				return None;
        	}
        	throw new InvalidParameterException();
        }
	}
	
	public EInternetConnectionType GetInternetConnectionType(); 

	public void Start();

	public void Stop();
	
	public void GetWifiLock();
	
	public void ReleaseWifiLock();
}

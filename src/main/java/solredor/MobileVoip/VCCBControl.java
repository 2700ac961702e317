/*
 * Lifecycle contract for a component that is started with seven collaborator interfaces and later
 * stopped. Its five-value state can be read through GetVCCBState.
 */
package solredor.MobileVoip;

import solredor.JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.Connections.IConnections;
import solredor.JavaVoipCommonCodebaseItf.Media.IMedia;
import solredor.JavaVoipCommonCodebaseItf.P2P.IP2P;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAlert.IUserAlert;

import java.security.InvalidParameterException;

public interface VCCBControl {
	/**
	 * Both strings contain .Value., so the id and the key differ only in their last segment.
	 */
	public static final String BROADCASTID_VCCB_STATE = "solredor.MobileVoip.Value.VCCB_STATE";
	public static final String VALUE_CURRENT_VCCB_STATE = "solredor.MobileVoip.Value.CURRENT_STATE";
	
	EVCCBState GetVCCBState();
	
	enum EVCCBState {
		Unstarted(0),
		Starting(1),
		Started(2),
		Stopping(3),
		Stopped(4);
		
		public int getId() { return this.id; }
		private final int id;
		private EVCCBState(int id) { this.id = id; }
		/**
		 * Ids 0 to 4 round-trip and any other int throws. VoipCommonApplication.EVCCBState has the
		 * same names and ids but is a distinct type, so values cross between the two only through
		 * getId and parse.
		 */
		public static EVCCBState parse(int id) {
			switch (id) {
				case 0: return Unstarted;
				case 1: return Starting;
				case 2: return Started;
				case 3: return Stopping;
				case 4: return Stopped;
			}
	
			throw new InvalidParameterException();	
		}
	}
	
	boolean Start(ICallControl pCallControl, IConnections pConnections, IUserAlert pUserAlert, IConfigurationStorage pConfigurationStorage, IMedia pMedia, IUserAccount pUserAccount, IP2P pP2P);
	boolean Stop();

}

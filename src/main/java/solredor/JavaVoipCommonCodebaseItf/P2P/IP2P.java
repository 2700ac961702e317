/*
 * Declares the peer-to-peer session callbacks the app implements, plus two enums whose fixed ids
 * cross the native boundary as plain ints. Each parse method maps an id back to its constant. Each
 * session callback carries the system reference, the session type, a session id and a free-form
 * information string.
 */
package solredor.JavaVoipCommonCodebaseItf.P2P;

import java.security.InvalidParameterException;

public interface IP2P
{
	enum CallResult
	{
		callResultAnswered 					(1),
		callResultRejected 					(2),
		callResultMissed 					(3),
		callResultAnsweredOtherDevice 		(4),
		callResultBusy						(5);
		
		private final int id;
		
		CallResult(int id)			{ this.id = id; }
		
		public int getId() 			{ return id; }
		
		/**
		 * For example, parse(4) gives callResultAnsweredOtherDevice, while parse(0) or parse(6)
		 * throws the unchecked InvalidParameterException. A new constant needs its own case here
		 * as well as its id.
		 */
		public static CallResult parse(int id) 
		{
			CallResult result;
			
			switch(id)
			{
			case 1:
				result = CallResult.callResultAnswered;
				break;
			case 2:
				result = CallResult.callResultRejected;
				break;
			case 3:
				result = CallResult.callResultMissed;
				break;
			case 4:
				result = CallResult.callResultAnsweredOtherDevice;
				break;
			case 5:
				result = CallResult.callResultBusy;
				break;
			default:
				throw new InvalidParameterException();
			}
			return result;
		}
	}

	enum SessionType
	{
		sessionTypeCall 	(1),
		sessionTypeChat		(2);
		
		private final int id;
		
		SessionType(int id)			{ this.id = id; }
		
		public int getId() 			{ return id; }
		
		/**
		 * Only ids 1 and 2 are accepted, and any other value throws InvalidParameterException.
		 */
		public static SessionType parse(int id) 
		{
			SessionType result;
			
			switch(id)
			{
			case 1:
				result = SessionType.sessionTypeCall;
				break;
			case 2:
				result = SessionType.sessionTypeChat;
				break;
			default:
				throw new InvalidParameterException();
			}
			return result;
		}
	}

	/**
	 * Unlike the session callbacks, it carries no system reference or session id, only the type,
	 * codec, remote information and result.
	 */
	public void IP2PCallStatistics(
		SessionType					eSessionType,
		String						sCodec,
		String						sRemoteInformation,
		CallResult					eCallResult
		);
	
	public void IP2PSessionServerInformation(				
		int							iSystemReference,
		SessionType					eSessionType,
		String						sSessionId,
		String						sInformation
		);

	/**
	 * This is the only callback that also passes the number, sBNummmer.
	 */
	public void IP2PIncommingSession(
		int							iSystemReference,
		SessionType					eSessionType,
		String						sSessionId,
		String						sBNummmer,
		String						sInformation
		);

	public void IP2PSessionAlerting(
		int							iSystemReference,
		SessionType					eSessionType,
		String						sSessionId,
		String						sInformation
		);

	public void IP2PSessionAccepted(
		int							iSystemReference,
		SessionType					eSessionType,
		String						sSessionId,
		String						sInformation
		);

	public void IP2PSessionError(			
		int							iSystemReference,
		SessionType					eSessionType,
		String						sSessionId,
		String						sInformation
		);

	public void IP2PEndSession(
		int							iSystemReference,
		SessionType					eSessionType,
		String						sSessionId,
		String						sInformation
		);

}

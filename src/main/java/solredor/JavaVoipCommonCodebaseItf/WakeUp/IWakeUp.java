/*
 * Contract for fetching a wake-up registration id into a caller-supplied holder, with a boolean
 * result.
 */
package solredor.JavaVoipCommonCodebaseItf.WakeUp;

public interface IWakeUp {
	static public class WakeUpIdentifier{
		public WakeUpIdentifier(){
		}
		
		public String sRegistrationId;
	}

	boolean IWakeUpGetWakeUpId(WakeUpIdentifier wakeUpId);
}

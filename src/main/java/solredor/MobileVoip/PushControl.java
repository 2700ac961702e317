/*
 * Wake-up interface that adds a Cancel operation.
 */
package solredor.MobileVoip;

import solredor.JavaVoipCommonCodebaseItf.WakeUp.IWakeUp;

public interface PushControl extends IWakeUp {
	
	public void Cancel();
}

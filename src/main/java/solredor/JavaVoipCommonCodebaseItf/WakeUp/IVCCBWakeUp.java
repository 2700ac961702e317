/*
 * Single-method contract for handing over a wake-up registration identifier.
 */
package solredor.JavaVoipCommonCodebaseItf.WakeUp;

public interface IVCCBWakeUp {

	void SetWakeUpIdentifier(String sRegistrationId);

}

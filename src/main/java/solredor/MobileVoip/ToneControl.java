/*
 * Declares five start/stop pairs for call sounds (incoming ringtone, outgoing ringing, busy, error
 * and end tones), each Start with its own Stop.
 */
package solredor.MobileVoip;

public interface ToneControl {

	public abstract void StartIncomingRingtone();

	public abstract void StopIncomingRingtone();

	public abstract void StartOutgoingRingingTone();

	public abstract void StopOutgoingRingingTone();

	public abstract void StartBusyTone();

	public abstract void StopBusyTone();

	public abstract void StartErrorTone();

	public abstract void StopErrorTone();

	public abstract void StartEndTone();

	public abstract void StopEndTone();

}

/*
 * Callbacks that start audio capture and playback with the given settings, and stop them.
 */
package solredor.JavaVoipCommonCodebaseItf.Media;

public interface IMedia
{

	public void IMediaStartMicrophoneAndSpeaker(
		int							iMicSampleRate,
		int							iMicSamplesPerFrame,
		boolean						bEchoCancellation
		);
	
	public void IMediaStopMicrophoneAndSpeaker();
	
}

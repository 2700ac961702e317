/*
 * Callback the playback thread makes once its audio loop has ended.
 */
package solredor.Media.Private;

public interface ISpeakerThread
{
	void ISpeakerThread_Stopped();
}

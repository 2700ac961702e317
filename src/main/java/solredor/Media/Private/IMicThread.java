/*
 * Callbacks from the capture thread, made once per captured frame and once after capture ends.
 */
package solredor.Media.Private;

public interface IMicThread
{
	void IMicThread_Data(short[] sData);
	void IMicThread_Stopped();
}

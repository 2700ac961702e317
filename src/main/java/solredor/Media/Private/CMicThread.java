/*
 * Runs microphone capture on its own thread. Mic opens a mono 16-bit AudioRecord at the given
 * rate, reads 20 ms frames until stopped, and hands each successful read to the IMicThread
 * callback. After capture ends, run reports IMicThread_Stopped while holding the shared CLock.
 * Stop only ends the loop; Cancel also drops the callback, so no data or stopped notice reaches it
 * afterwards.
 */
package solredor.Media.Private;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.MobileVoip.Debug;

public class CMicThread implements Runnable
{
	int m_iMicrophoneSampleRateHz;
	Context m_cContext;
	IMicThread m_cItf;
	/**
	 * Volatile so that a Stop or Cancel from another thread is seen by the read loop.
	 */
	volatile boolean m_bKeepRunning;
	
	
	public CMicThread(int iMicrophoneSampleRateHz, Context cContext, IMicThread cItf)
	{
		m_cItf = cItf;
		m_iMicrophoneSampleRateHz = iMicrophoneSampleRateHz;
		m_cContext = cContext;
		m_bKeepRunning = true;
	}
	
	public void Stop()
	{
		m_bKeepRunning = false;
	}
	
	public void Cancel()
	{
		m_bKeepRunning = false;
		// Mic copies m_cItf into a local before each call, so clearing it here cannot null it
		// between the check and the call.
		m_cItf = null;
	}

	public void run()
	{
		Mic();
		// Reached also when Mic returns early on a small buffer or a failed initialisation, so the
		// owner still gets the stopped notice.
		CLock.getInstance().myLock();
		if (m_cItf != null)
		{
		    m_cItf.IMicThread_Stopped();
		}
        CLock.getInstance().myUnlock();
	}

    private void Mic()
    {
        int iSampleFreq = m_iMicrophoneSampleRateHz;
        int iBufferSizeInBytes = AudioRecord.getMinBufferSize(iSampleFreq,
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT);
        // A minimum under 320 bytes, including a negative error code from getMinBufferSize, ends
        // capture without opening the device.
        if (iBufferSizeInBytes < 320)
        {
            return;
        }

        // One frame is 20 ms: 8000 Hz gives 160 samples and 16000 Hz gives 320.
        int iSamplesPerFrame = iSampleFreq / 50;
        /* roundup to nearest multiple
           of framesize
         */
        iBufferSizeInBytes = ((iBufferSizeInBytes + iSamplesPerFrame - 1) /iSamplesPerFrame)
                                    * iSamplesPerFrame;
        // Example at 8000 Hz: a 640-byte minimum stays 640 after rounding to a multiple of 160,
        // and this line gives 5120.
        int iBufferSizeInShorts = iBufferSizeInBytes << 3;
        AudioRecord cAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                        iSampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                        AudioFormat.ENCODING_PCM_16BIT, iBufferSizeInShorts);

        try {
            short[] asSamples = new short[iSamplesPerFrame];

            if (cAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                System.out.println("Could not start recording due to an initialization error");
                cAudioRecord.release();
                return;
            }

            cAudioRecord.startRecording();
            while (m_bKeepRunning) {
                // Only a positive read count forwards the frame, and the whole asSamples array is
                // passed even if fewer samples were filled.
                if (cAudioRecord.read(asSamples, 0, iSamplesPerFrame) > 0) {
                    IMicThread cItf = m_cItf;
                    if (cItf != null) {
                        cItf.IMicThread_Data(asSamples);
                    }
                }
            }

            cAudioRecord.stop();
        }
        catch (Throwable ignore)
        {
            Debug.Trace(this, "startRecording exception caught: %s", ignore.toString());
            // A throw inside the loop skipped the stop above, and the wait below needs it
            cAudioRecord.stop();
        }

        /* ensure we don't release while still recording
         */
        while (cAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
        {
            // Polls every 5 ms, and release follows only once the recorder no longer reports
            // recording.
            SystemClock.sleep(5);
        }
        cAudioRecord.release();
    }

}

/*
 * Plays audio on its own thread through a streaming AudioTrack on the voice-call stream. Speaker
 * takes 20 ms frames from a shared CFrameQueue filled elsewhere. When that queue is empty it asks
 * the media layer directly, under CLock. It paces writes by comparing samples written with the
 * track's playback head, so that no more than about one buffer's worth is pending. When the head
 * catches up with everything written it reports an emptied buffer, and after the loop run sends
 * ISpeakerThread_Stopped unless Cancel cleared the callback.
 */
package solredor.Media.Private;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Media.Media;

import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CSpeakerThread implements Runnable
{
	int m_iSpeakerSampleRateHz;
	ISpeakerThread m_cItf;
	volatile boolean m_bKeepRunning;
	
    /**
     * Advanced 20 ms per Wait20ms call from its creation time, giving an absolute schedule;
     * deadlines already past make the wait return at once.
     */
    private Date   			m_cDeadline  = new Date();
    private Lock      		m_cLock      = new ReentrantLock();
    private Condition 		m_cCondition = m_cLock.newCondition();
    /**
     * The same queue object another thread writes into; reads here rely on that queue's own lock.
     */
    private CFrameQueue     m_cQueue;
    
    

	public CSpeakerThread(int iSpeakerSampleRateHz, CFrameQueue Queue, Context cContext, ISpeakerThread cItf)
	{
		m_iSpeakerSampleRateHz = iSpeakerSampleRateHz;
		m_cItf = cItf;
		m_cQueue = Queue;
		m_bKeepRunning = true;
	}
	
	public void Stop()
	{
		m_bKeepRunning = false;
	}

	public void Cancel()
	{
		m_bKeepRunning = false;
		m_cItf = null;
	}

	public void run()
	{
		Speaker();
		CLock.getInstance().myLock();
		if (m_cItf != null)
		{
		    m_cItf.ISpeakerThread_Stopped();
		}
		CLock.getInstance().myUnlock();
	}


    private void Speaker()
    {
        int iSampleFreq = m_iSpeakerSampleRateHz;
        int iBufferSizeInBytes = AudioTrack.getMinBufferSize(iSampleFreq,
                                                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                            AudioFormat.ENCODING_PCM_16BIT);
        if (iBufferSizeInBytes < 320)
        {
            return;
        }

        // Converts bytes to 16-bit samples: 1280 bytes become 640.
        int iBufferSizeInShorts = iBufferSizeInBytes >> 1;
        int iSamplesPerFrame = iSampleFreq / 50;
        /* roundup to nearest multiple
           of framesize
         */
        iBufferSizeInShorts = ((iBufferSizeInShorts + iSamplesPerFrame - 1) /iSamplesPerFrame)
                                    * iSamplesPerFrame;
        /* ensure at least 120 ms buffer size */
        int iSpeakerDataLen = iSampleFreq * 120 / 1000;
        // Example at 8000 Hz: 640 samples is below the 120 ms floor of 960, so 960 is used, which
        // is 6 frames of 160.
        if (iBufferSizeInShorts < iSpeakerDataLen)
        {
            iBufferSizeInShorts = iSpeakerDataLen;
        }

        System.out.println("<<+++ Speakerbuffersize = " 
        		+ iBufferSizeInShorts + " "
        		+ (iBufferSizeInShorts*1000/iSampleFreq) + " ms +++>>");
        
        // The buffer size is given in bytes, hence the shift back by one.
        AudioTrack cAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                                        iSampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                        AudioFormat.ENCODING_PCM_16BIT, iBufferSizeInShorts << 1,
                                        AudioTrack.MODE_STREAM);
        cAudioTrack.setStereoVolume(1.0f,1.0f);

        // A track that did not initialise is released, and nothing is played.
        if (cAudioTrack.getState() != AudioTrack.STATE_INITIALIZED)
        {
            System.out.println("Could not initialize player hardware");
            cAudioTrack.release();
            return;
        }

        cAudioTrack.play();

        short[] sSpeakerData = new short[iSamplesPerFrame];
        // The playback head is an int sample counter; differences between successive readings add
        // up into the 64-bit played total.
        int iPrevPlaybackHeadPosition = 0;

        // Samples handed to write so far; minus i64PlayedSamples, this gives what is still pending
        // in the track.
        long i64PlayableSamples = 0;
        long i64PlayedSamples = 0;

        while(m_bKeepRunning)
        {
            // A failed read also raises the queue's underrun count.
            if (m_cQueue.Read(sSpeakerData) == false)
            {
                /* no data available in queue
                   --> fetch directly from playout
                 */
                System.out.println("Speakerbuffer queue underrun, enforced fetching data from playout");

                CLock.getInstance().myLock();

                if (m_bKeepRunning)
                {
                    // sSpeakerData is filled in place; if the flag was cleared, the previous
                    // frame's samples are written again.
                    Media.getInstance().GetSamplesForPlayer(iSamplesPerFrame, sSpeakerData);
                }

                CLock.getInstance().myUnlock();
            }

            // Pacing loop that exits to write once the pending amount fits in the buffer or the
            // track has drained completely.
            while (true)
            {
                /* calculate nr of samples played */
                int iPlaybackHeadPosition = cAudioTrack.getPlaybackHeadPosition();
                i64PlayedSamples += iPlaybackHeadPosition - iPrevPlaybackHeadPosition;
                iPrevPlaybackHeadPosition = iPlaybackHeadPosition;

                if (i64PlayableSamples > 0)
                {
                    /* only once samples have been written to the speaker */
                    if (i64PlayableSamples == i64PlayedSamples)
                    {
                        /* buffer is empty */
                        System.out.println("<* Speaker played empty detected *>");

                        CLock.getInstance().myLock();

                        if (m_bKeepRunning)
                        {
                            Media.getInstance().SpeakerBufferPlayedEmptyDetected();
                        }

                        CLock.getInstance().myUnlock();
                        break;
                    }
                }
                // Example: 1200 written and 200 played leaves 1000 pending, which exceeds a
                // 960-sample buffer, so the thread waits another 20 ms slot.
                int iNrOfSamplesInPlayoutBuffer = (int) (i64PlayableSamples - i64PlayedSamples);
                if (iNrOfSamplesInPlayoutBuffer > iBufferSizeInShorts)
                {
                    /* playout buffer is filled
                       already, so wait 20 ms */
                    Wait20ms();
                    continue;
                }
                break;
            }

            int iWriteResult = cAudioTrack.write(sSpeakerData, 0, iSamplesPerFrame);
            // A short or negative result ends playback without advancing the written count.
            if (iWriteResult != iSamplesPerFrame)
            {
                /* stop on incomplete write */
                break;
            }
            i64PlayableSamples += iSamplesPerFrame;
        }
        cAudioTrack.flush();
        cAudioTrack.stop();
        /* ensure we don't release while still playing
         */
        while (cAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
        {
            // Waits 5 ms at a time for the play state to leave PLAYING before releasing the track.
            SystemClock.sleep(5);
        }
        cAudioTrack.release();
    }
    
    /**
     * Sleeps until the next 20 ms step of the absolute deadline; nothing in this class signals
     * m_cCondition, so the wait ends at the deadline, on a spurious wakeup or on interruption.
     */
    void Wait20ms()
    {
        long i64Deadline = m_cDeadline.getTime();
        i64Deadline += 20;
        m_cDeadline.setTime(i64Deadline);

        m_cLock.lock();
        try {
            // An interruption is swallowed, and the lock is still released below.
            m_cCondition.awaitUntil(m_cDeadline);
        }
        catch (InterruptedException e) {
        }
        m_cLock.unlock();
    }

}

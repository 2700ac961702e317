/*
 * Fills a playback frame queue on a fixed 20 ms schedule. Each cycle of run asks the media layer
 * for samples under CLock and writes them into a 50-frame CFrameQueue, whose reference GetQueueRef
 * hands to the consumer. A frame limit derived from the platform's minimum track buffer keeps the
 * queue from growing, and a reported underrun makes the next cycle fetch one extra frame. Cancel
 * clears the run flag and signals the condition, so a pending wait returns early and the loop
 * exits.
 */
package solredor.Media.Private;

import android.media.AudioFormat;
import android.media.AudioTrack;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Media.Media;

import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CSpkPacketQueueAndSchedule implements Runnable
{
    private CFrameQueue _cQueue;
    private int _iSamplesPerFrame;
    private short _sSampleBuf[];
    private int _iMaxQueueSize;
    private boolean _bKeepRunning;
    /**
     * An absolute deadline advanced 20 ms per cycle from the start time, so time spent fetching
     * does not stretch the period.
     */
    private Date _cDeadline;
    /** The lock to use. */
    private Lock      _cLock = new ReentrantLock();
    /** The condition used to wake up this thread. */
    private Condition _cCondition = _cLock.newCondition();


    public CSpkPacketQueueAndSchedule(int iSamplesPerFrame, int iSampleFreq)
    {
        _cQueue = new CFrameQueue(iSamplesPerFrame, 50);
        _iSamplesPerFrame = iSamplesPerFrame;
        _sSampleBuf = new short[_iSamplesPerFrame];

        // Example at 8000 Hz with 160-sample frames: the 120 ms floor below is 960 samples, or
        // 1920 bytes.
        int iBufferSizeInBytes = AudioTrack.getMinBufferSize(iSampleFreq,
                                                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                            AudioFormat.ENCODING_PCM_16BIT);
        /* roundup to nearest multiple
           of framesize
         */
        iBufferSizeInBytes = ((iBufferSizeInBytes + iSamplesPerFrame - 1) /iSamplesPerFrame)
                                    * iSamplesPerFrame;
        /* ensure at least 120 ms buffer size, in bytes of 16-bit samples */
        int iSpeakerDataLen = iSampleFreq * 120 / 1000 * 2;
        if (iBufferSizeInBytes < iSpeakerDataLen)
        {
            iBufferSizeInBytes = iSpeakerDataLen;
        }

        /* max queuesize: half the buffer in frames, plus one */
         _iMaxQueueSize = (iBufferSizeInBytes / _iSamplesPerFrame >> 1) + 1;
         // Example: 1920 bytes / 160 = 12, halved to 6, plus 1 gives 7 frames, printed as 140 ms.
         System.out.println("Found max queuesize = " + _iMaxQueueSize + " frames ("
                                + _iMaxQueueSize * 20 + " ms)");

         // The floor is applied after the printout, so the logged value can be below the limit
         // actually used.
         if (_iMaxQueueSize < 3)
         {
             _iMaxQueueSize = 3;
         }
         _bKeepRunning = true;
    }

    public CFrameQueue GetQueueRef()
    {
        return _cQueue;
    }


    public void Cancel()
    {
        _bKeepRunning = false;
        // Signalling under the lock wakes run from awaitUntil at once instead of at the 20 ms
        // deadline.
        _cLock.lock();
        _cCondition.signal();
        _cLock.unlock();
    }


    public void run()
    {
        _cDeadline = new Date();
        long i64EndTime = _cDeadline.getTime();

        while (true)
        {
            try {
                i64EndTime += 20;
                _cDeadline.setTime(i64EndTime);

                int iFramesToFetch = 0;
                int iRealQueueSize = _cQueue.GetNrOfFramesInQueue();

                // The test is strictly greater, so at exactly the limit frames are still fetched
                // and the queue can reach the limit plus one or two.
                if (iRealQueueSize > _iMaxQueueSize)
                {
                    /* queue full enough, don't add data this cycle */
                    iFramesToFetch = 0;
                }
                else
                {
                    /* fetch one new frame per 20 ms cycle */
                    iFramesToFetch = 1;
                    /* fetch one extra frame after underruns
                    */
                    if (_cQueue.GetUnderRunCount() > 0)
                    {
                        iFramesToFetch++;
                    }
                }

                while (iFramesToFetch > 0)
                {
                    CLock.getInstance().myLock();

                    // When cancelled, _sSampleBuf keeps its old samples and is still written to
                    // the queue.
                    if (_bKeepRunning)
                    {
                        Media.getInstance().GetSamplesForPlayer(_iSamplesPerFrame, _sSampleBuf);
                    }

                    CLock.getInstance().myUnlock();
                    // A full queue drops this frame without affecting the loop.
                    _cQueue.Write(_sSampleBuf);

                    iFramesToFetch--;
                }

                _cLock.lock();
                // Returns at the deadline or early on Cancel's signal; a deadline already past
                // returns at once, letting a late cycle catch up.
                _cCondition.awaitUntil(_cDeadline);
                _cLock.unlock();

                if (_bKeepRunning == false)
                {
                    return;
                }
            }
            catch(InterruptedException e) {
                System.out.println("interrupted!!");
                // The interrupted wait took the lock back, so it is released before returning
                _cLock.unlock();
                return;
            }
        }
    }
}

/*
 * Decouples microphone capture from delivery: frames pushed with Write land in a 50-frame queue,
 * and run, on its own thread, drains that queue every 10 ms. Each frame is passed to the media
 * layer while the shared CLock is held. Cancel only clears the run flag, so the loop ends after
 * its current pass.
 */
package solredor.Media.Private;

import android.os.SystemClock;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Media.Media;

public class CMicPacketQueueAndSchedule implements Runnable
{
    private CFrameQueue _cFrameQueue;
    private int _iSamplesPerFrame;
    private short [] _frame;
    private boolean _bKeepRunning;
    private int _iBurstProtectCount;

    public CMicPacketQueueAndSchedule(int iSamplesPerFrame)
    {
        _iSamplesPerFrame = iSamplesPerFrame;

        // When the queue is full, Write drops the new frame, because the queue's false result is
        // not acted on.
        _cFrameQueue = new CFrameQueue(iSamplesPerFrame, 50);
        _frame = new short[_iSamplesPerFrame];
        _bKeepRunning = true;
        _iBurstProtectCount = 0;
    }

    public void Write(short [] MicFrame)
    {
        _cFrameQueue.Write(MicFrame);
    }

    public void Cancel()
    {
        _bKeepRunning = false;
    }

    public void run()
    {
        while (_bKeepRunning)
        {
            HandleQueue();
            SystemClock.sleep(10);
        }
    }


    private void HandleQueue()
    {
        // The count is a snapshot; frames written after it are left for the next 10 ms pass.
        int iFrameCount = _cFrameQueue.GetNrOfFramesInQueue();

        if (iFrameCount != 0)
        {
            if (iFrameCount > 1)
            {
                /* throttle bursts: every fifth burst is limited to two frames */
                if (++_iBurstProtectCount >= 5)
                {
                    _iBurstProtectCount = 0;
                    // Example: a backlog of 6 frames on the fifth pass is cut to 2, leaving 4
                    // queued.
                    iFrameCount = 2;
                }
            }
            for (int i = 0; i < iFrameCount; i++)
            {
                // _frame is reused for every delivery, so the media layer is handed the same array
                // each time.
                _cFrameQueue.Read(_frame);
                CLock.getInstance().myLock();

                // Checked per frame, so once Cancel clears the flag the rest of this pass is read
                // but not delivered.
                if (_bKeepRunning)
                {
                    Media.getInstance().MicrophoneData(_frame, _iSamplesPerFrame);
                }
                CLock.getInstance().myUnlock();
            }
        }
    }
}

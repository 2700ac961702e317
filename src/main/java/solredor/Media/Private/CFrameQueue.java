/*
 * Fixed-capacity ring buffer of audio frames, shared between a thread that calls Write and a
 * thread that calls Read, with every access guarded by the object's monitor. Storage is one flat
 * short array. The read and write offsets advance a whole frame at a time and wrap to zero, while
 * the frame count tells a full queue from an empty one. Failed reads are tallied as underruns,
 * which GetUnderRunCount hands out and resets.
 */
package solredor.Media.Private;

public class CFrameQueue
{
    private int _iSamplesPerFrame;
    private int _iMaxSize;
    /**
     * Frame k starts at index k*_iSamplesPerFrame; with 160 samples and 50 frames the array holds
     * 8000 shorts.
     */
    private short _queue[];
    private int _iReadPtr;
    private int _iWritePtr;
    /**
     * Needed because _iReadPtr equals _iWritePtr both when the queue is empty and when it is full.
     */
    private int _iNrOfFramesInQueue;
    private int _iUnderRunCount;

    public CFrameQueue(int iSamplesPerFrame, int iMaxFramesToStore)
    {
        _iMaxSize = iMaxFramesToStore;
        _iSamplesPerFrame = iSamplesPerFrame;
        _queue = new short[_iMaxSize * _iSamplesPerFrame];
        _iReadPtr = 0;
        _iWritePtr = 0;
        _iNrOfFramesInQueue = 0;
        _iUnderRunCount = 0;
    }

    public int GetNrOfFramesInQueue()
    {
        int iResult;

        synchronized (this)
        {
            iResult = _iNrOfFramesInQueue;
        }

        return iResult;
    }

    public int GetUnderRunCount()
    {
        int iResult;

        synchronized (this)
        {
            // Read and clear happen under one lock, so an underrun counted between the two steps
            // is not lost; a second call with no new underruns returns 0.
            iResult = _iUnderRunCount;
            _iUnderRunCount = 0;
        }

        return iResult;
    }

    public boolean Write(short [] FrameToStore)
    {
        boolean bResult;

        synchronized (this)
        {
            // A full queue drops the incoming frame instead of overwriting the oldest, and the
            // caller sees false.
            if (_iNrOfFramesInQueue < _iMaxSize)
            {
                // FrameToStore must hold at least _iSamplesPerFrame samples, or arraycopy throws.
                System.arraycopy(FrameToStore, 0, _queue, _iWritePtr, _iSamplesPerFrame);
                _iWritePtr += _iSamplesPerFrame;
                // Offsets move only in whole frames, so equality with the array length is the only
                // wrap case.
                if (_iWritePtr == _iMaxSize * _iSamplesPerFrame)
                {
                    _iWritePtr = 0;
                }
                _iNrOfFramesInQueue++;
                bResult = true;
            }
            else
            {
                bResult = false;
            }
        }
        return bResult;
    }

    public boolean Read(short [] FrameToRetrieve)
    {
        boolean bResult;

        synchronized (this)
        {
            // On underrun FrameToRetrieve is left untouched and still holds its previous contents.
            if (_iNrOfFramesInQueue == 0)
            {
                /* underrun */
                _iUnderRunCount++;
                bResult = false;
            }
            else
            {
                System.arraycopy(_queue, _iReadPtr, FrameToRetrieve, 0, _iSamplesPerFrame);
                _iReadPtr += _iSamplesPerFrame;
                if (_iReadPtr == _iMaxSize * _iSamplesPerFrame)
                {
                    _iReadPtr = 0;
                }
                _iNrOfFramesInQueue--;
                bResult = true;
            }
        }
        return bResult;
    }
}

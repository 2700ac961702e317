/*
 * A synchronized, growable ring of sent write tasks: a connection's talk thread fills it and that
 * connection's Write method drains it, so buffers are reused. It never blocks, so callers check
 * size before read, as Write does. A full array grows by 50 slots, and clear empties it.
 */
package solredor.Connections.Private;

public class CTaskObjectStorage
{
    private int _iIncrementSize  = 50;
    private int _iWritePtr       = 0;
    private int _iReadPtr        = 0;
    private int _iQueueSize      = 0;
    private int _iArraySize      = 50;

    private CAsyncTask[]          _arTasks     = new CAsyncTask[_iArraySize];

    public synchronized void add(CAsyncTask cTask)
    {
        if (_iQueueSize == _iArraySize)
            IncrementTaskQueue();

        _arTasks[_iWritePtr] = cTask;
        ++_iWritePtr;

        if (_iWritePtr == _iArraySize)
            _iWritePtr = 0;

        ++_iQueueSize;
    }

    /**
     * Returns the oldest stored task without checking for emptiness; callers check size first.
     */
    public synchronized CAsyncTask read()
    {
        CAsyncTask cTask = _arTasks[_iReadPtr];
        ++_iReadPtr;

        if (_iReadPtr == _iArraySize)
            _iReadPtr = 0;

        --_iQueueSize;       
        return cTask;
    }

    public synchronized void clear()
    {
        _iReadPtr   = 0;
        _iWritePtr  = 0;
        _iQueueSize = 0;
    }

    public synchronized int size()
    {
        return _iQueueSize;
    }

    private void IncrementTaskQueue()
    {    
        CAsyncTask[] arTemp = new CAsyncTask[_iArraySize + _iIncrementSize];

        // Unwrap the circular buffer so the stored objects start at index 0
        System.arraycopy(_arTasks, _iReadPtr, arTemp, 0, _iArraySize - _iReadPtr);
        // With 50 slots and the read position at 30, the first copy moves slots 30 to 49 to 0 to
        // 19 and this one moves 0 to 29 to 20 to 49, so writing resumes at 50.
        System.arraycopy(_arTasks, 0, arTemp, _iArraySize - _iReadPtr, _iReadPtr);
        _iReadPtr    = 0;
        _iWritePtr   = _iArraySize;

        _iArraySize += _iIncrementSize;
        _arTasks     = arTemp;
    }
}

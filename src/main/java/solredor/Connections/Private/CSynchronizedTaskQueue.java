/*
 * A growable ring buffer of tasks that serves as the first-in, first-out link between callers and
 * a connection's talk thread. Every public method is synchronized on the queue, and read waits
 * until add supplies a task. A full array grows by 50 slots instead of blocking, and clear drops
 * every pending task at once.
 */
package solredor.Connections.Private;

public class CSynchronizedTaskQueue
{
    private int _iIncrementSize  = 50;
    private int _iWritePtr       = 0;
    private int _iReadPtr        = 0;
    private int _iQueueSize      = 0;
    private int _iArraySize      = 50;

    private CAsyncTask[]          _arTasks     = new CAsyncTask[_iArraySize];

    public synchronized void add( CAsyncTask cTask ) throws InterruptedException
    {
        if (_iQueueSize == _iArraySize)
            IncrementTaskQueue();

        _arTasks[_iWritePtr] = cTask;
        ++_iWritePtr;

        if (_iWritePtr == _iArraySize)
            _iWritePtr = 0;

        // Readers wait only while the queue is empty, so waking them is needed only when the count
        // goes from zero to one.
        if (_iQueueSize == 0)
            notifyAll();
        ++_iQueueSize;
    }

    public synchronized CAsyncTask read() throws InterruptedException
    {
        // The loop rechecks the count after each wakeup, because wait can return without a
        // matching add.
        while (_iQueueSize == 0)
            wait();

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

    private void IncrementTaskQueue()
    {    
        // This runs only when the array is full, so the read and write positions meet, and copying
        // from the read position puts the tasks oldest first. With 50 slots and the read position
        // at 30, slots 30 to 49 move to 0 to 19 and slots 0 to 29 move to 20 to 49; reading then
        // starts at 0 and writing at 50 of 100.
        CAsyncTask[]  arTemp  = new CAsyncTask[_iArraySize + _iIncrementSize];

        for (int i = 0; i < _iArraySize; ++i)
        {
            arTemp[i] = _arTasks[_iReadPtr];
            ++_iReadPtr;

            if (_iReadPtr == _iArraySize)
                _iReadPtr = 0;
        }
        _iReadPtr   = 0;
        _iWritePtr  = _iArraySize;

        _iArraySize += _iIncrementSize;
        _arTasks     = arTemp;
    }
}

/*
 * Serves the device contact list to callers through one shared instance, loading it once on a
 * background thread and then keeping it. The first query starts a CAsyncContactsThread and
 * registers the caller, and queries made during the load only register. When the thread reports
 * back through IAsyncContactsSucces, every registered caller gets its own copy, and later queries
 * get a copy at once. State and the waiting set are read and changed while the CLock lock is held.
 */
package solredor.Data;

import android.content.Context;

import solredor.Data.Private.CAsyncContactsThread;
import solredor.JavaVoipCommonCodebaseItf.CLock;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Iterator;

public class CAsyncContacts implements IAsyncContacts
{
	/**
	 * Load state: Idle means no load has run or a reload was asked for, Loading means a worker
	 * thread is running, and Loaded means m_cACQR holds the result.
	 */
	private enum EAsyncContactState
	{
		Idle    (0),
		Loading (1),
		Loaded  (2);
		
		private final int id;
	    EAsyncContactState(int id) { this.id = id; }
	    public int getId() { return id; }
	    /**
	     * Maps a numeric id back to its state; any value other than 0, 1 or 2 throws
	     * InvalidParameterException.
	     */
	    public static EAsyncContactState parse(int id) 
	    {
	    	EAsyncContactState eAsyncContactState;
	        switch(id) 
	        {
	            case 0: eAsyncContactState = Idle;     break;
	            case 1: eAsyncContactState = Loading;  break;
	            case 2: eAsyncContactState = Loaded;   break;
	            default: throw new InvalidParameterException();
	        }
	        return eAsyncContactState;
	    }
	};
	
	private static CAsyncContacts m_cInstance = null;
	EAsyncContactState m_eAsyncContactState = EAsyncContactState.Idle;
	/**
	 * Callers waiting for the running load. Because it is a set, a callback registered twice is
	 * notified once. It is emptied after each notification.
	 */
	private HashSet<IAsyncContacts> m_cAsyncContactItfSet = new HashSet<IAsyncContacts>();
	/**
	 * Cached result; cleared when a new load starts and replaced by a copy when the worker
	 * finishes.
	 */
	CAsyncContactsQueryResult m_cACQR = new CAsyncContactsQueryResult();
	
	// Private constructor prevents instantiation from other classes
	private CAsyncContacts() { }
 
	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static CAsyncContacts Instance() {
		if (m_cInstance == null)
		{
			m_cInstance = new CAsyncContacts();
		}
		return m_cInstance;
	}
	
	EAsyncContactState getAsyncContactState() 
	{
		return m_eAsyncContactState;
	}
	
	void setAsyncContactState(EAsyncContactState eAsyncContactState) 
	{
		m_eAsyncContactState = eAsyncContactState;
	}

	/**
	 * Returns a copy of the cached contacts only in the Loaded state. In Idle and Loading it
	 * returns null, and the caller receives the result later through its own IAsyncContactsSucces
	 * callback.
	 */
	public CAsyncContactsQueryResult ContactsQuery(IAsyncContacts itfAsyncContacts, Context cContext)
	{
		CAsyncContactsQueryResult cACQR = null;
		CLock.getInstance().myLock();

		switch (m_eAsyncContactState)
		{
		case Idle:
			{
				m_cACQR.Clear();
				// The state becomes Loading before the thread starts, so a query arriving before
				// the load ends only registers and does not start another thread.
				setAsyncContactState(EAsyncContactState.Loading);

				CAsyncContactsThread cAsyncContactsThread = new CAsyncContactsThread(this, cContext);
				Thread cThread = new Thread(cAsyncContactsThread);
				cThread.start();
				m_cAsyncContactItfSet.add(itfAsyncContacts);

				CLock.getInstance().myUnlock();
			}
			break;

		case Loading:
			m_cAsyncContactItfSet.add(itfAsyncContacts);
			CLock.getInstance().myUnlock();
			break;

		case Loaded:
			// Hands out a copy, so the caller can change its result without touching the cache.
			cACQR = (CAsyncContactsQueryResult)m_cACQR.clone();
			CLock.getInstance().myUnlock();
			break;

		default:
			CLock.getInstance().myUnlock();
		}

		return cACQR;
	}

	
	public void Cancel(IAsyncContacts itfAsyncContacts)
	{
		CLock.getInstance().myLock();

		m_cAsyncContactItfSet.remove(itfAsyncContacts);

		CLock.getInstance().myUnlock();
	}
	
	/**
	 * Starts a new load only after one has finished; while Idle or Loading it does nothing. It
	 * passes a null callback, which goes into the waiting set and is skipped at notification.
	 */
	public void Reload(Context cContext)
	{
		CLock.getInstance().myLock();
		if (m_eAsyncContactState == EAsyncContactState.Loaded)
		{
			m_eAsyncContactState = EAsyncContactState.Idle;
			ContactsQuery(null, cContext);
		}
		CLock.getInstance().myUnlock();
	}
	
	/**
	 * Called on the worker thread with the loaded result. Under the lock it marks the state
	 * Loaded, caches a copy, hands each waiting caller its own copy and then forgets them, so the
	 * callbacks run while the lock is held.
	 */
	@Override
	public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR)
	{
		CLock.getInstance().myLock();

		setAsyncContactState(EAsyncContactState.Loaded);

		m_cACQR = (CAsyncContactsQueryResult)cACQR.clone();

		Iterator<IAsyncContacts> itr = m_cAsyncContactItfSet.iterator();
		IAsyncContacts itfAsyncContacts;
		while(itr.hasNext()) 
		{
			itfAsyncContacts = itr.next();
			// Each waiting caller gets its own clone, as later callers do
			if (null != itfAsyncContacts) itfAsyncContacts.IAsyncContactsSucces((CAsyncContactsQueryResult)m_cACQR.clone());
		}
		// Clearing the set means each caller is notified at most once per load.
		m_cAsyncContactItfSet.clear();

		CLock.getInstance().myUnlock();
	}
	
}

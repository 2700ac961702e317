package solredor.JavaVoipCommonCodebaseItf;

public class CLock
{

	// Ensure this class remains singleton
	private CLock()
	{		
	}
	
	// Private instance attribute for singleton
	private static CLock m_cInstance = null;
	
	/**
	 * Create an instance of this class or return existing instance.
	 * 
	 * @return Return instance of this class. 
	 */
	public static CLock getInstance()
	{
		// Lazily creates one shared instance; the null check is unsynchronized, so the first call
		// should happen on a single thread.
		if( m_cInstance == null )
			m_cInstance = new CLock();
		return m_cInstance;
	}

	/**
	 * Acquire the native lock.
	 */
	public void myLock()
	{
		Lock();
	}
	
	/**
	 * Release the native lock.
	 */
	public void myUnlock()
	{
		Unlock();
	}

	/**
	 * Implemented in native code; every Lock must be paired with an Unlock on the same instance.
	 */
	private native void Lock();
	private native void Unlock();
	
}

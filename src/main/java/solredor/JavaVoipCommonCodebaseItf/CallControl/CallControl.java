package solredor.JavaVoipCommonCodebaseItf.CallControl;

public class CallControl
{
	// Ensure this class remains singleton
	private CallControl()
	{		
	}
	
	// Private instance attribute for singleton
	private static CallControl m_cInstance = null;
	
	/**
	 * Create an instance of this class or return existing instance.
	 * 
	 * @return Return instance of this class. 
	 */
	public static CallControl getInstance()
	{
		// The instance is assigned before Init runs, so a second caller during Init could get an
		// uninitialized instance.
		if( m_cInstance == null )
		{
			m_cInstance = new CallControl();
			// The native library is initialized exactly once, on first access; the Init result
			// code is ignored.
			m_cInstance.Init();
		}
		return m_cInstance;
	}

	/**
	 * Start a new call.
	 * 
	 * @param iSystemReference		System generated reference to identify callback with this call session.
	 * @param sBNummer				Number to call
	 * @return						result code
	 */
	public int StartCall(int []iSystemReference, String sBNummer)
	{
		// The native StartCall writes the new session reference into m_iSystemReference as a side
		// effect, so the field must be read right after this call.
		int iRetVal = StartCall(sBNummer);
		// The caller passes an array of length at least one, which serves as an out parameter for
		// the reference.
		iSystemReference[0] = m_iSystemReference;
		return iRetVal;
	}

	/**
	 * Used in the StartCall() function. Don't call it directly!!!
	 */
	public int m_iSystemReference;	
	
	/**
	 * End a call.
	 * 
	 * @param iSystemReference		Reference to identify a call session.
	 * @return						result code
	 */
	public native int	EndCall(int iSystemReference);

	/**
	 * Initialize the library.
	 * @return result code
	 */
	public native int Init();
	
	/**
	 * Send DTMF for established session.
	 * @param iSystemReference		Reference to identify the session
	 * @param sDtmf					Dtmf tone string.
	 * @return						result code
	 */
	public native int	SendDtmf(int iSystemReference, String sDtmf );
	
	/**
	 * Private so callers go through the public overload that returns the reference.
	 */
	private native int	StartCall(String sBNummer);

}

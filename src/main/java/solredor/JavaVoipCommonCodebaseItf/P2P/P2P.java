package solredor.JavaVoipCommonCodebaseItf.P2P;

public class P2P
{
	// Ensure this class remains singleton
	private P2P()
	{		
	}
	
	// Private instance attribute for singleton
	private static P2P m_cInstance = null;
	
	/**
	 * Create an instance of this class or return existing instance.
	 * 
	 * @return Return instance of this class. 
	 */
	public static P2P getInstance()
	{
		// Init is called once, right after construction; a concurrent first call could run it
		// twice.
		if( m_cInstance == null )
		{
			m_cInstance = new P2P();
			m_cInstance.Init();
		}
		return m_cInstance;
	}

	/**
	 * Initialize the library.
	 * @return result code
	 */
	public native int Init();

	/**
	 * Start a new call.
	 * 
	 * @param iSystemReference		System generated reference  (out)
	 * @param sBNummer				Number to call
	 * @param sInformation			Extra info
	 * @return						result code
	 */
	public int StartCallSession(int []iSystemReference, String sBNummer, String sInformation)
	{
		// The native StartCallSession stores the reference in m_iSystemReference, which is copied
		// out right afterwards.
		int iRetVal = StartCallSession(sBNummer, sInformation);
		// The caller must pass an array with at least one element.
		iSystemReference[0] = m_iSystemReference;
		return iRetVal;
	}

	/**
	 * Accept a call.
	 * 
	 * @param iSystemReference		System generated reference.
	 * @param sInformation			Extra info
	 * @return						result code
	 */
	public native int AcceptSession(int iSystemReference, String sInformation);

	/**
	 * Reject an incomming call.
	 * 
	 * @param iSystemReference		System generated reference.
	 * @param sInformation			Extra info
	 * @return						result code
	 */
	public native int RejectSession(int iSystemReference, String sInformation);

	/**
	 * Hangup an existing session
	 * 
	 * @param iSystemReference		System generated reference.
	 * @param eCallResult			Result of the call
	 * @param sInformation			Extra info
	 * @return						result code
	 */
	public int EndSession(int iSystemReference, IP2P.CallResult eCallResult, String sInformation)
	{
		// The enum is turned into its stable numeric id for native code; a null eCallResult throws
		// before any native call.
		return EndSessionWithResult(iSystemReference, eCallResult.getId(), sInformation);
	}


	/**
	 * Used in the StartCallSession() function. Don't call it directly!!!
	 */
	public int m_iSystemReference;	
	
	/**
	 * Private because the reference is returned only through the field side channel.
	 */
	private native int	StartCallSession(String sBNummer, String sInformation);
	
	private native int	EndSessionWithResult(int iSystemReference, int iCallResultId, String sInformation);
	
	/**
	 * The overload without a call result goes straight to native code.
	 */
	public native int	EndSession(int iSystemReference, String sInformation);
	
}

package solredor.JavaVoipCommonCodebaseItf.Localization;

public class Localization
{
	// Ensure this class remains singleton
	private Localization()
	{		
	}
	
	// Private instance attribute for singleton
	private static Localization m_cInstance = null;
	
	/**
	 * Create an instance of this class or return existing instance.
	 * 
	 * @return Return instance of this class. 
	 */
	public static Localization getInstance()
	{
		// Init runs only once, on first access; later calls return the same instance without
		// re-initializing.
		if( m_cInstance == null )
		{
			m_cInstance = new Localization();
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
	 * Convert a two char code into an iso code.
	 * @param sTwoCharCode				A two char code
	 * @return							iso code
	 */
	public native int	TwoCharCodeToIso(String sTwoCharCode);

}

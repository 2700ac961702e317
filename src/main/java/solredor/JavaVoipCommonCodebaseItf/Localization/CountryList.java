package solredor.JavaVoipCommonCodebaseItf.Localization;

public class CountryList
{
	// Ensure this class remains singleton
	private CountryList()
	{		
	}
	
	// Private instance attribute for singleton
	private static CountryList m_cInstance = null;
	
	/**
	 * Create an instance of this class or return existing instance.
	 * 
	 * @return Return instance of this class. 
	 */
	public static CountryList getInstance()
	{
		// Plain lazy singleton; no native Init is needed before the getters are used.
		if( m_cInstance == null )
		{
			m_cInstance = new CountryList();
		}
		return m_cInstance;
	}

	/**
	 * The count presumably matches the lengths of the three arrays, which are meant to be parallel
	 * and indexed together.
	 */
	public native int GetCountryCount();
	public native String[] GetCountryNames();
	public native String[] GetCountryPrefixes();
	public native int [] GetCountryCodes();
}

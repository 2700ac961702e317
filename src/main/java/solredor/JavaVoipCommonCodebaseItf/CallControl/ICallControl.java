package solredor.JavaVoipCommonCodebaseItf.CallControl;

public interface ICallControl
{
	/**
	 * Callbacks for one call session, matched by the reference that StartCall returns.
	 */
	public void Ringing(
		int		iSystemReference					// in - Reference to identify an event
		);

	public void Connected(
			int		iSystemReference					// in - Reference to identify an event
			);
	
	public void End(
			int		iSystemReference,					// in - Reference to identify an event
			int		iReason								// in - Reason code
			);

}

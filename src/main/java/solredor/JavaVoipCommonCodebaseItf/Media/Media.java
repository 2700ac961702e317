package solredor.JavaVoipCommonCodebaseItf.Media;

public class Media {
	// Ensure this class remains singleton
	private Media()
	{		
	}
	
	// Private instance attribute for singleton
	private static Media m_cInstance = null;
	
	/**
	 * Create an instance of this class or return existing instance.
	 * 
	 * @return Return instance of this class. 
	 */
	public static Media getInstance()
	{
		if( m_cInstance == null )
		{
			m_cInstance = new Media();
			m_cInstance.Init();
		}
		return m_cInstance;
	}

	
	/**
	 * Initialize the library.
	 * @return result code
	 */
	public native int Init();
	
	public native void	SetEchoCancellerTraceMaxBufferSize(
		int						iMaxBufferSize
		);
	
	/**
	 * The caller supplies both buffers; the boolean tells whether a frame was copied into them.
	 */
	public native boolean	GetEchoCancellerTraceFrame(
		short []				asNearFrame,
		short []				asFarFrame
		);

	public native void		SpeakerBufferPlayedEmptyDetected();

	public native int	GetEchoCancellerSamplesPerFrame();
	
	/**
	 * asSampleBuffer must hold at least iSamplesNeeded samples.
	 */
	public native void	GetSamplesForPlayer(
			int					iSamplesNeeded,
			short []			asSampleBuffer
			);

	/**
	 * Only the first iSamplesToSend samples of the buffer are passed on.
	 */
	public native int 	MicrophoneData(
			short []			asSampleBuffer,
			int 				iSamplesToSend
			);
	
	public native void	MuteMicrophone(
		boolean				bMute			// in - True = mute
		);

}

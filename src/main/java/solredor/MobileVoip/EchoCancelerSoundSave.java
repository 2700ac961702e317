/*
 * Dumps the echo canceller's trace of microphone and speaker frames to a raw PCM file on external
 * storage. One instance is created on the first getInstance call. PrepareSave passes
 * m_iSecondsToSave to Media as the trace buffer limit, and SaveOutput drains the buffered frames
 * into the file. Both act only while m_bSaveSound is true and storage is mounted writable, and
 * both hold the shared CLock around their Media calls.
 */
package solredor.MobileVoip;

import android.os.Environment;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Media.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EchoCancelerSoundSave {
	private static EchoCancelerSoundSave m_cInstance = null;

	private boolean m_bSaveSound = false;
	private int m_iSecondsToSave = 60;
	
	public static EchoCancelerSoundSave getInstance() {
		if (m_cInstance == null) {
			m_cInstance = new EchoCancelerSoundSave();
		}
		return m_cInstance;
	}
	
	public void PrepareSave() {
		// Only when the external storage is mounted and writable
		if(m_bSaveSound)
		{
			String evState = Environment.getExternalStorageState();
	
			if(Environment.MEDIA_MOUNTED.equals(evState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(evState)) {
				CLock.getInstance().myLock();
				Media.getInstance().SetEchoCancellerTraceMaxBufferSize(m_iSecondsToSave);
				CLock.getInstance().myUnlock();
			}
		}
	}

	
	public void SaveOutput() {
		if (m_bSaveSound) {
			String evState = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(evState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(evState)) {
				// The lock stays held for the whole file write, so other CLock users wait until
				// the dump ends.
				CLock.getInstance().myLock();
				SaveToFile();
				CLock.getInstance().myUnlock();
			}
		}
	}
	
	private void SaveToFile() {
		File                    pathToExternalStorage = Environment.getExternalStorageDirectory();
		File                    appDirectoryName = pathToExternalStorage;

		// The file sits straight in the storage root, and FileOutputStream truncates any earlier
		// dump of the same name.
		File                    fileName = new File(appDirectoryName, "echo_spkmic.pcm");
		FileOutputStream        streamToFile;
		
		try
		{
			streamToFile = new FileOutputStream(fileName);
			int iSize = Media.getInstance().GetEchoCancellerSamplesPerFrame();
			short [] pMic = new short[iSize];
			short [] pSpk = new short[iSize];
			// Each mic and speaker sample pair takes four bytes; for example, 160 samples per
			// frame give a 640-byte block per write.
			byte [] pConv = new byte[4 * iSize];
			
			int i;

			// Interleave mic and speaker samples as little-endian 16 bit values
			while(Media.getInstance().GetEchoCancellerTraceFrame(pMic,pSpk)) {
				int j = 0;
				for(i=0;i<iSize;i++) {					
					// The (byte) cast keeps the low 8 bits and the next line masks and shifts out
					// the high 8 bits, so 0x1234 is written as 0x34 then 0x12.
					pConv[j++] = (byte) pMic[i];
					pConv[j++] = (byte) ((pMic[i] & 0xff00)>>8);
					pConv[j++] = (byte) pSpk[i];
					pConv[j++] = (byte) ((pSpk[i] & 0xff00)>>8);
				}
				streamToFile.write(pConv);
			}
			streamToFile.close();
		}
		catch(IOException ex)
		{
			System.out.println("Error storing EC output:"+ex.getMessage());
		}
	}
}

/*
 * Detects CPU capabilities once, when the singleton is first created, by running cat on
 * /proc/cpuinfo and keeping the processor value and the feature tokens. The public query methods
 * answer only from that feature list, so echo handling depends on "vfp" and codec choice on
 * "neon".
 */
package solredor.JavaVoipCommonCodebaseItf.DeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CDeviceInfo
{
	private static CDeviceInfo _myInstance = null;
	private String _processor = null;
	private String[] _features = null;

	/**
	 * Runs readCpuInfo synchronously, so the first getInstance call blocks until the cat process
	 * has finished its output.
	 */
	CDeviceInfo()
	{
		readCpuInfo();
	}
	
	public static CDeviceInfo getInstance()
	{
		if(_myInstance == null)
		{
			_myInstance = new CDeviceInfo();
		}
		return _myInstance;
	}

	public boolean EnableEchoCanceler()
	{
		return HasFeature("vfp");
	}

	public boolean UseCpuIntensiveCodec()
	{
		return HasFeature("neon");
	}

	/**
	 * Returns exactly the negation of EnableEchoCanceler, so exactly one of the two is true.
	 */
	public boolean UseEchoSuppressionOnly()
	{
		return !HasFeature("vfp");
	}

	// Reads /proc/cpuinfo and collects processor name and feature flags
	void readCpuInfo()
	{
		try
		{
			String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			InputStreamReader inStream = new InputStreamReader(in);
			BufferedReader inReader = new BufferedReader(inStream);
			// Reads up to the end of the output, which readLine waits for; ready() could be false
			// before the process had written anything.
			String sLine;
			while((sLine = inReader.readLine()) != null)
			{
				AnalyseConfigString(sLine);
			}
			inReader.close();
			inStream.close();
			in.close();	
		}
		catch (IOException ex)
		{
			// After a read failure _features stays null, so every feature check returns false.
			ex.printStackTrace();
		}
	}

	private void AnalyseConfigString(String sLine)
	{
		// "Features : vfp neon" splits into two parts and yields the tokens vfp and neon. A line
		// containing a second colon gives more than two parts and is skipped. If a key appears
		// more than once, the last matching line wins.
		String namevalues[] = sLine.split(":");
		if(namevalues.length == 2)
		{
				if(namevalues[0].trim().equalsIgnoreCase("processor"))
				{
					_processor = namevalues[1].trim();
				}
				if(namevalues[0].trim().equalsIgnoreCase("features"))
				{
					// Splits on a single space, so a double space produces an empty token, which
					// never matches a feature name.
					_features = namevalues[1].trim().split(" ");
				}
		}
	}
	
	/**
	 * Compares case-insensitively. With no features read it returns false, which makes
	 * UseEchoSuppressionOnly true.
	 */
	private boolean HasFeature(String sCompare)
	{
		if(_features != null)
		{
			for(int i = 0; i < _features.length; i++)
			{
				if(_features[i].equalsIgnoreCase(sCompare) == true)
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}
}

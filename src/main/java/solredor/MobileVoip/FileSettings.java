/*
 * Implements MobileSettings by keeping string key/value pairs in a private app file named by
 * preferenceName, one tab-separated pair per line. The constructor loads the file once into
 * namedValues, and every read is served from that map. Each Set, Remove or Clear changes the map
 * and then rewrites the whole file through save. I/O errors are traced and reported only through a
 * false return value.
 */
package solredor.MobileVoip;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class FileSettings extends MobileSettings {
	private Context context;
	private HashMap<String, String> namedValues = new HashMap<String, String>();
	
	public FileSettings(String sharedPreferencesName, Context creationContext)
	{
		super(sharedPreferencesName, creationContext);
		this.context = creationContext;
		load();
	}

	private boolean load()
	{
		FileInputStream fis = null;
		boolean success = false;
		
		try
		{
			// If the file does not exist yet, this throws, the catch traces it, and the map keeps
			// its current contents, which are empty when called from the constructor.
			fis = context.openFileInput(this.preferenceName);
			if (fis != null)
			{
				String line;
				namedValues.clear();
				InputStreamReader inputreader = new InputStreamReader(fis);
				BufferedReader buffreader = new BufferedReader(inputreader);
				while ((line = buffreader.readLine()) != null)
				{
					Debug.Trace(this, "load - line='%s'", line);
					// A line counts only if it splits into exactly two fields. A line such as
					// "a\tb\tc" gives three fields and is skipped. A line such as "k\t" gives one
					// field, because trailing empty strings are dropped, so a key with an empty
					// value does not come back.
					String la[] = line.split("\t");
					if (la.length == 2)
						namedValues.put(la[0], la[1]);
				}
				fis.close();
				success = true;
			}
		}
		catch (Throwable t)
		{
			Debug.Trace(this, "load - Caught: %s", t.toString());
			success=false;
			if (fis != null)
			{
				try { fis.close(); } catch (IOException e1) {}
			}
		}
		return success;
	}
	
	private boolean save()
	{
		FileOutputStream fos = null;
		boolean success = false;
		
		try
		{
			// Private mode truncates the file, so each save replaces all earlier contents with the
			// current map. Lines are written in HashMap iteration order, not insertion order.
			fos = context.openFileOutput(this.preferenceName, Context.MODE_PRIVATE);
			if (fos != null)
			{
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
				Iterator<Entry<String, String>> itr = namedValues.entrySet().iterator();
				while (itr.hasNext()) {
					Entry<String, String> e = itr.next();
					String line = e.getKey() + "\t" + e.getValue() + "\n"; 
					outputStreamWriter.write(line);
					Debug.Trace(this, "save - line='%s'", line);
				}
				outputStreamWriter.flush();
				fos.close();
				success=true;
			}
			
		}
		catch (Throwable t)
		{
			Debug.Trace(this, "save - Caught: %s", t.toString());
			success=false;
			if (fos != null)
			{
				try { fos.close(); } catch (IOException e1) {}
			}
		}
		return success;
	}
	
	@Override
	public Boolean Contains(String key) {
		return this.namedValues.containsKey(key);
	}

	@Override
	public String GetString(String key, String defValue) {
		String value = this.namedValues.get(key);
		return ((value != null)?value:defValue);
	}

	@Override
	public int GetInt(String key, int defValue) {
		// Values are stored as text. The default is converted to a string so that a missing key
		// parses back to defValue, while a stored non-numeric value throws NumberFormatException.
		return Integer.parseInt(GetString(key, Integer.toString(defValue)));
	}

	@Override
	public void Set(String key, int value) {
		Set(key, Integer.toString(value));
	}

	@Override
	public void Set(String key, String value) {
		this.namedValues.put(key, value);
		save();
	}

	@Override
	public Map<String, ?> GetAll() {
		// Returns the backing map itself. Changes made through it reach the file only when a later
		// Set, Remove or Clear calls save.
		return this.namedValues;
	}

	@Override
	public void Clear() {
		this.namedValues.clear();
		save();
	}

	@Override
	public void Remove(String key) {
		this.namedValues.remove(key);
		save();
	}

}

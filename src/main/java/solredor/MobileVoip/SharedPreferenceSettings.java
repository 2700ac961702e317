/*
 * Implements MobileSettings on an Android SharedPreferences file named preferenceName. Reads
 * return the stored value, or the caller's default when the key is absent, and trace the key and
 * result. Each write, remove or clear opens its own editor, makes one change and commits it.
 */
package solredor.MobileVoip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreferenceSettings extends MobileSettings {
	private SharedPreferences sharedPreferences;
	
	public SharedPreferenceSettings (String preferenceName, Context context) {
		super(preferenceName, context);
		// Mode 0 is MODE_PRIVATE, so only this app can read the file.
		sharedPreferences = context.getSharedPreferences(preferenceName, 0);
	}
	
	@Override
	public Boolean Contains( String key ) {
		Boolean result = sharedPreferences.contains(key);
		Debug.Trace(this, "(%s).Contains - key=%s, result=%s\n", preferenceName, key, result.toString() );
		return result;
	}
	@Override
	public String GetString( String key, String def ) {
		// Returns def when the key is absent; SharedPreferences throws ClassCastException if the
		// key holds a value of another type.
		String result = sharedPreferences.getString(key, def);
		Debug.Trace(this, "(%s).GetString - key=%s, result=%s\n", preferenceName, key, result );
		return result;
	}
	
	@Override
	public int GetInt( String key, int def ) {
		int result = sharedPreferences.getInt(key, def);
		Debug.Trace(this, "(%s).GetInt - key=%s, result=%d\n", preferenceName, key, result );
		return result;
	}

	@Override
	public void Set( String key, int value ) {
		Debug.Trace(this, "(%s).Set - key=%s, value=%d\n", preferenceName, key, value );
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putInt(key, value);
    // commit writes synchronously, so the value is stored before Set returns.
    editor.commit();
  }
	
	@Override
	public void Set( String key, String value ) {
		Debug.Trace(this, "(%s).Set - key=%s, value=%s\n", preferenceName, key, value );
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(key, value);
    editor.commit();
  }

	@Override
	public Map<String, ?>  GetAll( ) {
		Map<String, ?> result = sharedPreferences.getAll();
		Debug.Trace(this, "(%s).GetAll - result=%s\n", preferenceName, result.toString() );
		return result;
	}
	
	@Override
	public void Clear( ) {
		Debug.Trace(this, "(%s).Clear\n", preferenceName );
    SharedPreferences.Editor editor = sharedPreferences.edit();
    // Removes every key in this preference file only; other preference names are unaffected.
    editor.clear();
    editor.commit();
  }
	
	@Override
	public void Remove( String key ) {
		Debug.Trace(this, "(%s).Remove - key=%s\n", preferenceName, key );
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.remove(key);
    editor.commit();
  }

}

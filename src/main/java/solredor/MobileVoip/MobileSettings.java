/*
 * Defines a key-value settings store whose subclasses provide plain string and int storage, and
 * adds encrypted values and an indexed list view on top of it. An encrypted Set turns the value
 * into text, encrypts it with a DES key taken from the first 8 bytes of the MD5 digest of the
 * caller's key bytes, Base64-encodes the result and stores it as an ordinary string. The matching
 * Get reverses these steps. Cipher pairs are built once for each distinct key content and then
 * reused from a map. List prefixes every key with "[i]", where i is a cursor the caller moves with
 * Next and Previous, so several records can share one store.
 */
package solredor.MobileVoip;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

/*
 * Adapter class for settings objects. Currently it's implemented with SharedPreferences and a custom encrypted file settings
 */
public abstract class MobileSettings {
	
	protected String preferenceName;

	private MessageDigest md5 = null;
	
    /**
     * Wraps a key byte array so it can act as a map key by content: two separate arrays holding
     * the same bytes are equal and hash alike, which plain arrays do not.
     */
    private class EncryptionKey {
    	private byte[] barrKey;
		public EncryptionKey(byte[] barrKey) {
			this.barrKey = barrKey;
		}
		
		@Override
	    public boolean equals(Object aThat) {
	       boolean result = true;
	       
	       if (aThat == null) {
	    	   result = false;
	       } else if (this == aThat) {
	    	   result = true;
	       } else if (!(aThat instanceof EncryptionKey)) {
	    	   result = false;
	       } else {
	    	   EncryptionKey that = (EncryptionKey) aThat;
	    	   result = Arrays.equals(this.barrKey, that.barrKey);
	       }
	       
	       return result;
	     }
		
		@Override
		public int hashCode() {
			return Arrays.hashCode(barrKey);
		} 
    	
    }
    
    private class Ciphers {
    	public Cipher encrypt, decrypt;
    }
	
    /**
     * Maps key content to its initialised cipher pair. It gains one entry for each distinct key
     * used, and no code in this class removes entries.
     */
    private Map<EncryptionKey, Ciphers> keyCiphers = new HashMap<EncryptionKey, Ciphers>();
    
    /**
     * Returns the cached pair for this key content, or builds and caches both ciphers on first
     * use. It returns null if DES or its padding is unavailable or the key is rejected. That
     * failure is not cached, so the next call tries again.
     */
    private Ciphers getCiphers(byte[] barrKey) {
    	EncryptionKey eKey = new EncryptionKey(barrKey);
    	Ciphers ret;
    	if (keyCiphers.containsKey(eKey)) {
    		ret = keyCiphers.get(eKey);
    	} else {
    		try {
	    		ret = new Ciphers();
	    		
		    	SecretKey keyD = createDESKey(barrKey);
		    	ret.encrypt = Cipher.getInstance("DES"); // cipher is not thread safe
		    	ret.encrypt.init(Cipher.ENCRYPT_MODE, keyD);
		    	ret.decrypt = Cipher.getInstance("DES"); // cipher is not thread safe
		    	ret.decrypt.init(Cipher.DECRYPT_MODE, keyD);
		    	
		    	keyCiphers.put(eKey, ret);
    		} catch (NoSuchPaddingException e) {
    			Debug.Trace(this, "Exception caught: %s", e.toString());
    			ret = null;
    		} catch (NoSuchAlgorithmException e) {
    			Debug.Trace(this, "Exception caught: %s", e.toString());
    			ret = null;
    		} catch (InvalidKeyException e) {
    			Debug.Trace(this, "Exception caught: %s", e.toString());
    			ret = null;
    		}
    	}
    	return ret;
    }

	/**
	 * If MD5 is unavailable, md5 stays null; only the encrypted accessors depend on it.
	 */
	public MobileSettings(String preferenceName, Context context) {
		Debug.Trace(this, "MobileSettings created for " + preferenceName);
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Debug.Trace(this, "Exception chaught: %s", e.toString());
		}
		this.preferenceName = preferenceName;
	}

	public abstract Boolean Contains(String key);
	public abstract void Clear();
	public abstract String GetString(String key, String def);
	public abstract void Set(String key, int value);
	public abstract void Set(String key, String value);
	public abstract Map<String, ?> GetAll();
	public abstract void Remove(String key);
	public abstract int GetInt(String key, int def);

	/**
	 * Indexed view over the owning store: each key is stored as "[i]key". For example, with i at
	 * 2, Set("name", "x") writes the key "[2]name".
	 */
	public class List {
		public class ListKey {
			public String Key;
			public int index;
		}
		private MobileSettings mobileSettings;
		
		private List(MobileSettings mobileSettings) {
			this.mobileSettings = mobileSettings;
		}
		
		private int i = 0;
		public void Next() {
			i++;
		}
		public void Previous() {
			i--;
		}
		public int GetIndex() {
			return i;
		}
		
		private String getListKey(String key) {
			return String.format("[%d]%s",i,key);
		}
		
		public Boolean Contains(String key) {
			return mobileSettings.Contains(getListKey(key));
		}
		public String GetString(byte[] barrKey, String key) {
			return mobileSettings.GetString(barrKey, getListKey(key));
		}
		public String GetString(String key) {
			return GetString(key, "");
		}
		public String GetString(String key, String def) {
			return mobileSettings.GetString(getListKey(key), def);
		}
		public int GetInt(byte[] barrKey, String key) {
			return mobileSettings.GetInt(barrKey, getListKey(key));
		}
		public int GetInt(String key) {
			return GetInt(key, 0);
		}
		public int GetInt(String key, int def) {
			return mobileSettings.GetInt(getListKey(key), def);
		}
		
		public void Set(byte[] barrKey, String key, int value) {
			mobileSettings.Set(barrKey, getListKey(key), value);
		}
		public void Set(byte[] barrKey, String key, String value) {
			mobileSettings.Set(barrKey, getListKey(key), value);
		}
		public void Set(String key, int value) {
			mobileSettings.Set(getListKey(key), value);
		}
		public void Set(String key, String value) {
			mobileSettings.Set(getListKey(key), value);
		}
		public void Remove(String key) {
			mobileSettings.Remove(getListKey(key));
		}
		/**
		 * Returns the current index's entries with the prefix removed, so at index 1 "[1]port"
		 * comes back as "port". Keys of other indexes and unprefixed keys are left out.
		 */
		public Map<String, ?> GetAll() {
			String indexPrefix = String.format("[%d]", i);
			Map<String, Object> result = new HashMap<String, Object>();
			for (Map.Entry<String, ?> entry : mobileSettings.GetAll().entrySet()) {
				if (entry.getKey().startsWith(indexPrefix)) {
					result.put(entry.getKey().substring(indexPrefix.length()), entry.getValue());
				}
			}
			return result;
		}
		
		/**
		 * Collects entries across all indexes, splitting each "[n]rest" key into index n and key
		 * rest. ListKey does not override equals, so every entry gets its own map key.
		 */
		public Map<ListKey, ?> GetTotalList() {
			Map<ListKey, Object> result = new HashMap<ListKey, Object>();
			for (Map.Entry<String, ?> entry : mobileSettings.GetAll().entrySet()) {
				if (entry.getKey().startsWith("[")) {
					// Searching from position 2 needs at least one character between the brackets.
					// For "[12]host", endTag is 3, which gives index 12 and key "host". The
					// bracketed text must parse as an int, or NumberFormatException propagates.
					int endTag = entry.getKey().indexOf(']', 2);
					if (endTag > 1) {
						int ixd = Integer.parseInt(entry.getKey().substring(1, endTag));
						ListKey lk = new ListKey();
						lk.index = ixd;
						lk.Key = entry.getKey().substring(endTag+1);
						result.put(lk, entry.getValue());					
					}
				}
			}
			return result;
		}
		
		public void Clear() {
			// Matching keys are gathered first and removed only after the scan ends, so the store
			// is not modified while its entries are being iterated.
			ArrayList<String> toBeDeleted = new ArrayList<String>();
			for (Iterator<? extends Map.Entry<String, ?>> it = mobileSettings.GetAll().entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, ?> entry = it.next();
				// Every index of the list, not only the current one.
				if (entry.getKey().matches("\\[\\d+\\].*")) {
					toBeDeleted.add(entry.getKey());
				}
			}
			for (Iterator<String> it = toBeDeleted.iterator(); it.hasNext(); ) {
				String key = it.next();
				mobileSettings.Remove(key);
			}
		}
	}
	
	/**
	 * Each call returns a new List over this store with its index at 0.
	 */
	public List GetList() {
		return new List(this);
	}
	
    private SecretKey createDESKey(byte[] bkey) {
    	byte[] key = new byte[8];
    	// MD5 yields 16 bytes and only the first 8 become the DES key, so equal key arrays always
    	// give the same key.
    	ByteBuffer.wrap(md5.digest(bkey)).get(key, 0, 8); 
    	SecretKey sKey = new SecretKeySpec(key, "DES");
    	return sKey;
    }
    
    /**
     * Returns Base64 of the DES ciphertext of the input's UTF-8 bytes, or null when the ciphers
     * cannot be built or encryption throws.
     */
    private String encrypt(byte[] barrKey, String input) {
	   String base64EncryptedString = null;
	   try {
		   Ciphers ciphers = getCiphers(barrKey);
		   if (ciphers != null) {
			   byte[] plainText = input.getBytes("UTF8");
			   byte[] buf = ciphers.encrypt.doFinal(plainText);
			   base64EncryptedString = Base64.encodeBytes(buf);
		   }
	   } catch (BadPaddingException e) {
		   Debug.Trace(this, "Exception caught: %s", e.toString());
	   } catch (IllegalBlockSizeException e) {
		   Debug.Trace(this, "Exception caught: %s", e.toString());
	   } catch (UnsupportedEncodingException e) {
		   Debug.Trace(this, "Exception caught: %s", e.toString());
	   }
	   return base64EncryptedString;
	}	
	
	/**
	 * Reverses encrypt. Returns null on a Base64, padding, block size or charset error, or when
	 * the ciphers are unavailable.
	 */
	private String decrypt(byte[] barrKey, String base64EncryptedString) {
	   String decryptedString = null;
	   try {
		   Ciphers ciphers = getCiphers(barrKey);
		   if (ciphers != null) {
			   byte[] buf = Base64.decode(base64EncryptedString);
			   byte[] plainText = ciphers.decrypt.doFinal(buf);
			   decryptedString = new String(plainText, "UTF8");
		   }
	   } catch (BadPaddingException e) {
		   Debug.Trace(this, "Exception caught: %s", e.toString());
	   } catch (IllegalBlockSizeException e) {
		   Debug.Trace(this, "Exception caught: %s", e.toString());
	   } catch (UnsupportedEncodingException e) {
		   Debug.Trace(this, "Exception caught: %s", e.toString());
	   } catch (IOException e) {
		   Debug.Trace(this, "Exception caught: %s", e.toString());
	   }
	   return decryptedString;
	}
	
	private String encryptNumber(byte[] barrKey, int iNumber) {
		return encrypt(barrKey, Integer.toString(iNumber));
	}
	
	// If decryption fails, function returns -1
	private int decryptNumber(byte[] barrKey, String base64EncryptedNumber) {
		int iNumber = -1;
		try
		{
			String strNumber = decrypt(barrKey, base64EncryptedNumber);
			// Decrypted text that is not an integer also yields -1, so a stored -1 looks the same
			// as a failure.
			if (strNumber != null) iNumber = Integer.parseInt(strNumber);
			else Debug.Trace(this, "Decryption resulted in a null String");
		}
		catch (NumberFormatException e)
		{
			Debug.Trace(this, "Exception caught: %s", e.toString());
		}
		
		return iNumber;
	}

	/**
	 * Reads the stored Base64 text, using "" when the key is absent, and decrypts it with the key
	 * bytes given. It returns null if decryption fails.
	 */
	public String GetString(byte[] barrKey, String key) {
		return decrypt(barrKey, GetString(key, ""));
	}
	public String GetString(String key) {
		return GetString(key, "");
	}
	/**
	 * Gives -1 when the stored text cannot be decrypted or parsed, as decryptNumber does.
	 */
	public int GetInt(byte[] barrKey, String key) {
		return decryptNumber(barrKey, GetString(key));
	}
	public int GetInt(String key) {
		return GetInt(key, 0);
	}
	
	/**
	 * Stores the int as encrypted decimal text under the plain key, so it must be read back with
	 * GetInt(barrKey, key), not GetInt(key).
	 */
	public void Set(byte[] barrKey, String key, int value) {
		Debug.Trace(this, "(%s).Set - barrKey=%s, key=%s\n", preferenceName, barrKey, key);
		Set(key, encryptNumber(barrKey, value));
	}
	
	public void Set(byte[] barrKey, String key, String value) {
		Debug.Trace(this, "(%s).Set - barrKey=%s, key=%s\n", preferenceName, barrKey, key);
		Set(key, encrypt(barrKey, value));
	}
}

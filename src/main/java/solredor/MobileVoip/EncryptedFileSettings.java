/*
 * Keeps string settings in an in-memory map mirrored to a DES-encrypted app-private file named by
 * preferenceName, with a SharedPreferenceSettings fallback for migration. The constructor loads
 * the file once, and every Set, Clear or Remove rewrites the whole file from the map. Both key and
 * IV are rebuilt on each load and save from getKeyFeed, which mixes the device id and package
 * name. When load fails the fallback is opened, and reads of missing keys then copy any
 * non-default value from it into the encrypted store.
 */
package solredor.MobileVoip;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedFileSettings extends MobileSettings {
	/**
	 * Non-null only after load fails; GetString and GetInt use it to pull values not yet in
	 * namedValues.
	 */
	private SharedPreferenceSettings mSharedPrefSettings = null;
    private Context context;
    /**
     * Holds the decrypted settings and is the only source for Contains and GetAll.
     */
    private HashMap< String, String > namedValues = new HashMap< String, String >();

	public EncryptedFileSettings(String preferenceName, Context context) {
		super(preferenceName, context);
        this.context=context;
        load();
	}

    private byte[] getKeyFeed() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = tm.getDeviceId();
        if (deviceId == null) {
            // Fixed fallback so a key can still be built when no device id is returned.
            deviceId = "hfuifeihfueihfehfeish";
        }

        String packageName = context.getPackageName();
        if (packageName == null) {
            packageName = "jce777483jfjeoif";
        }

        // The device id hash lands in bits 31 and up and the package hash in bits 0 to 30; the
        // loop below takes all 64 bits, least significant byte first, so keyFeed[0] is the low
        // byte and keyFeed[7] the high byte.
        long hashId = (Math.abs((long)deviceId.hashCode()) << 31) | (Math.abs(packageName.hashCode()));

        byte[] keyFeed = new byte[8];
        for (int i = 0; i < 8; ++i) {
            keyFeed[i] = (byte)(hashId >> (i * 8));
        }

        return keyFeed;
    }

    private SecretKey getSecretKey()
    {
        SecretKey key;
        try {
            // DESKeySpec reads the first 8 bytes, which is the whole feed; any of the three
            // exceptions leaves the key null, and load and save then return false without touching
            // the file or the map.
            DESKeySpec ks = new DESKeySpec(getKeyFeed());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            key = skf.generateSecret(ks);
        } catch (NoSuchAlgorithmException e) {
            key = null;
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            key = null;
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            key = null;
            e.printStackTrace();
        }

        return key;
    }

	private boolean load()
	{
        SecretKey key = getSecretKey();
        if (key == null) {
            return false;
        }

		try
		{
            FileInputStream fis = context.openFileInput(preferenceName);
            namedValues.clear();

            // CFB8 with no padding works as a stream mode, so ciphertext length equals text length
            // and lines decrypt as they are read; the mode must match the one in save.
            Cipher c = Cipher.getInstance("DES/CFB8/NoPadding");
            // The key feed doubles as the IV, so each save of the same settings yields the same
            // bytes.
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(getKeyFeed()));

            CipherInputStream cis = new CipherInputStream(fis, c);
            InputStreamReader isr = new InputStreamReader(cis);

            BufferedReader buffreader = new BufferedReader(isr);

            String line;
            while ((line = buffreader.readLine()) != null) {
                Debug.Trace(this, "load - line='%s'", line);

                // Only lines with exactly one tab and a non-empty value are kept: split drops
                // trailing empty strings, so "name\t" gives one part and is skipped, and values
                // holding a tab are skipped too.
                String[] la = line.split("\t");
                if (la.length == 2) {
                    namedValues.put(la[0], la[1]);
                }
            }

            cis.close();
            return true;
		}
		catch (Throwable t)
		{
            // Any failure lands here, including a missing file on first run; the map may be partly
            // filled, and the shared-preference fallback is opened for migration.
            Debug.Trace(this, "save - Caught: %s", t.toString());
            mSharedPrefSettings =  new SharedPreferenceSettings(preferenceName, context);
			return false;
		}
	}

    private boolean save()
    {
        SecretKey key = getSecretKey();
        if (key == null) {
            return false;
        }

        try
        {
            Cipher c = Cipher.getInstance("DES/CFB8/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(getKeyFeed()));

            // MODE_PRIVATE replaces the previous file, and the whole map is written as key, tab,
            // value, newline lines that load reads back.
            CipherOutputStream cos = new CipherOutputStream(context.openFileOutput(preferenceName, Context.MODE_PRIVATE), c);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(cos);

            for (Map.Entry<String, String> entry : namedValues.entrySet()) {
                String line = entry.getKey() + "\t" + entry.getValue() + "\n";
                outputStreamWriter.write(line);

                Debug.Trace(this, "save - line='%s'", line);
            }

            outputStreamWriter.flush();

            // Closing the cipher stream finishes the cipher and closes the file stream beneath it.
            cos.close();
        }
        catch (Throwable t)
        {
            Debug.Trace(this, "save - Caught: %s", t.toString());
            // A failed write is reported only by this return value, which Set, Clear and Remove
            // ignore; the map keeps the new value either way.
            return false;
        }

        return true;
    }

	@Override
	public Boolean Contains(String key)
	{
		// Looks only at namedValues, so a key still held only in the fallback reports false.
		return namedValues.containsKey(key);
	}

	@Override
	public String GetString(String key, String defValue)
	{
		String value = namedValues.get(key);

        // A missing key is looked up in the fallback if one exists, and a result that differs from
        // defValue is copied in through Set, which also saves, so later reads hit the map.
        if( value == null ) {
            if( mSharedPrefSettings != null) {
                value = mSharedPrefSettings.GetString(key, defValue);
                if (value.compareTo(defValue) != 0) {
                    Set(key, value);
                }
            }
            else {
                value = defValue;
            }
        }

		return value;
	}

	@Override
	public int GetInt(String key, int defValue)
	{
		// The stored text must be a decimal integer, or parseInt throws NumberFormatException. For
		// example, with the key absent and defValue 5, GetString returns "5", iRetVal is 5, and
		// only then is the fallback's int read and copied in if it is not 5.
		int iRetVal = Integer.parseInt( GetString(key, Integer.toString(defValue)) );
		if( iRetVal == defValue && mSharedPrefSettings != null) {
			iRetVal = mSharedPrefSettings.GetInt(key, defValue);
			if( iRetVal != defValue ) {
				Set(key, iRetVal);
			}
		}
		return iRetVal;
	}

	@Override
	public void Set(String key, int value)
	{
		Set(key, Integer.toString(value));
	}

	@Override
	public void Set(String key, String value)
	{
        namedValues.put(key, value);
        // Every single change rewrites the whole file.
        save();
	}

	@Override
	public Map<String, ?> GetAll()
	{
		// Returns the live map, so changes made through it reach the file only on the next Set,
		// Clear or Remove.
		return namedValues;
	}

	@Override
	public void Clear()
	{
        namedValues.clear();
        save();
	}

    @Override
    public void Remove(String key) {
        namedValues.remove(key);
        save();
    }

}

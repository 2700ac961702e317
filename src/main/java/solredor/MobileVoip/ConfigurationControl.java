/*
 * Extends configuration storage with typed getters for general settings by string key, each of
 * which takes a default, setters for string and boolean values, and a separate boolean flag with
 * its own getter and setter.
 */
package solredor.MobileVoip;

import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

public interface ConfigurationControl extends IConfigurationStorage
{
	abstract int GetGeneralSetting(String key, int def);
	abstract void SetGeneralSetting(String key, String value);
    abstract void SetGeneralSetting(String key, boolean value);
    abstract String GetGeneralSetting(String key, String def);
    abstract boolean GetGeneralSetting(String key, boolean def);
    
    abstract void SetSettingScydoOnly(boolean value);
    abstract boolean GetSettingScydoOnly();
}

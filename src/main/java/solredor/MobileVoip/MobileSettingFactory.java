/*
 * Builds MobileSettings objects, using EncryptedFileSettings when PhoneSpecific.isGalaxyS() is
 * true and SharedPreferenceSettings otherwise. It keeps one cached instance for each group and
 * preference name pair.
 */
package solredor.MobileVoip;

import android.content.Context;

import solredor.Media.PhoneSpecific;

import java.util.HashMap;

public class MobileSettingFactory {
	static private HashMap<String, MobileSettings> groupSettings = new HashMap<String, MobileSettings>();
	
	public static MobileSettings Create(String preferenceName, Context context) {
		return PhoneSpecific.isGalaxyS() ? new EncryptedFileSettings(preferenceName, context): new SharedPreferenceSettings(preferenceName, context);
	}
	
	public static MobileSettings GetCachedGroupSettings(String groupName, String preferenceName, Context context) {
		// The cache key is the lowercased concatenation of both names. For example, group "Main"
		// with preference "User" gives key "mainuser", and its store is named "Groupmainuser".
		groupName = groupName.toLowerCase() + preferenceName.toLowerCase();
		if (!groupSettings.containsKey(groupName)) {
			groupSettings.put(groupName, Create("Group" + groupName, context));
		}
		return groupSettings.get(groupName);
	}
}

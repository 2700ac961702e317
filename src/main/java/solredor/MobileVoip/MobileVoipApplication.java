/*
 * Configures the shared MobileApplication base for this dialer as a SolredorDialer on Android
 * named "Android MobileVoip". It passes the MobileVoipActivity and CallActivity classes and the
 * notification layout, icon and view resource ids.
 */
package solredor.MobileVoip;

import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

public class MobileVoipApplication extends MobileApplication {

	public MobileVoipApplication() {
		super(-1, IConfigurationStorage.ApplicationType.SolredorDialer,
				IConfigurationStorage.Platform.platformAndroid,
				"Android MobileVoip", null, MobileVoipActivity.class,
				CallActivity.class, R.drawable.sym_action_call,
				R.layout.custom_notification, R.drawable.ic_dial_phone_number_green,
				R.id.custom_content_text, R.id.custom_content_image);
	}

}

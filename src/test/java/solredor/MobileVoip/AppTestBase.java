package solredor.MobileVoip;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

/**
 * Every test runs the app as the device would: its providers registered, and the app stopped at
 * the end, as Exit does, so the next test starts it afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Before
	public void registerProviders() {
		// Done before every test, so the content queries in the tests reach these providers.
		Device.registerProviders();
	}

	@After
	public void stopApp() {
		// Settling lets the work queued by Stop run before the next test starts.
		Device.app().Stop();
		Device.settle();
	}

	/** Stores an account, as an earlier logon did, so the engine signs in with it at start. */
	protected static void storeAccount(String user, String password) {
		IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
		account.sUserName = user;
		account.sPassword = password;
		Device.app().mConfigurationControl.IConfigurationStorageStoreUserAccount(new byte[0], account);
	}

	/** The tab screen of a user who is logged on. */
	protected static MobileVoipActivity launchLoggedOn() {
		storeAccount("alice", "secret");
		return Device.launch();
	}
}

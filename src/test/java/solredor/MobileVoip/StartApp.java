package solredor.MobileVoip;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs the app in Robolectric from its launcher and prints what the screen
 * shows. With -Duser=NAME -Dpassword=SECRET it also signs in on the logon screen and starts the
 * app again, which signs in with the stored account.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// Robolectric logs every broadcast on stderr
		System.setErr(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
		// Providers are registered before launch so that the app's queries reach them.
		Device.registerProviders();
		MobileVoipActivity tabs = Device.launch();
		System.out.print(Device.screen(tabs));
		// Settings opens the logon screen for a user who is logged off
		Activity logon = Device.follow();
		// Null when the app asked for no other activity.
		if (logon == null) return;
		System.out.print(Device.screen(logon));

		String user = System.getProperty("user");
		String password = System.getProperty("password");
		// Without both properties, the run stops after printing the logon screen.
		if (user == null || password == null) return;
		Device.type(logon, R.id.LogonEditTextUsername, user);
		Device.type(logon, R.id.LogonEditTextPassword, password);
		Device.click(logon, R.id.LogonButtonSignin);
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		System.out.print(Device.screen(logon));
		System.out.print(Device.screen(tabs));

		// Exit from the menu, then start again from the launcher
		shadowMenuExit(tabs);
		System.out.print(Device.screen(Device.launch()));
	}

	private static void shadowMenuExit(Activity tabs) {
		// Taps Exit in the options menu as a user would. Settling lets the shutdown run before the
		// state is printed.
		org.robolectric.Shadows.shadowOf(tabs).clickMenuItem(R.id.menu_exit);
		Device.settle();
		System.out.println("After Exit: " + (tabs.isFinishing() ? "tab screen finished" : "tab screen still open"));
	}
}

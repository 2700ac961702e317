/*
 * Checks the tab bar on start, using the second line of the screen dump, where an asterisk marks
 * the current tab. A logged-off start disables three tabs, selects Settings and opens logon. A
 * stored account enables every tab, selects Call and opens nothing more.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class AppStartTest extends AppTestBase {
	@Test
	public void loggedOffStartShowsSettingsAndOpensLogon() {
		MobileVoipActivity tabs = Device.launch();
		assertEquals("[ History (disabled)] [ Contacts (disabled)] [ Call (disabled)] [*Settings] [ My info] ",
				Device.screen(tabs).split("\n")[1]);
		Activity logon = Device.follow();
		assertTrue(logon instanceof LogonActivity);
	}

	@Test
	public void storedAccountSignsInAtStartAndEnablesAllTabs() {
		MobileVoipActivity tabs = launchLoggedOn();
		assertEquals("[ History] [ Contacts] [*Call] [ Settings] [ My info] ", Device.screen(tabs).split("\n")[1]);
		assertEquals(null, Device.follow());
	}
}

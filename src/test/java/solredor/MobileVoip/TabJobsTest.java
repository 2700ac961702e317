/*
 * Tests the app's screens by acting as the user through Device. Each test launches the app,
 * follows the started logon screen or signs in through launchLoggedOn, switches tabs, types,
 * clicks and picks list rows, and lets the app's threads settle after each step. It then checks
 * toasts, dialogs, the tab row from Device.screen, the account stored in configuration, the number
 * selected in the call control and the intents the app asked to start. Contacts and call log rows
 * are put into the device's providers before launch, so the lists read them when they are first
 * built.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

public class TabJobsTest extends AppTestBase {
	/**
	 * Reads the user name of the stored account, which is null until a sign-in succeeds, as logOn
	 * shows.
	 */
	private static String storedUser() {
		IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
		Device.app().mConfigurationControl.IConfigurationStorageGetUserAccount(new byte[0], account);
		return account.sUserName;
	}

	/**
	 * Returns the tag of the current tab, such as "Call" or "Settings".
	 */
	private static String currentTab(MobileVoipActivity tabs) {
		return tabs.getTabHost().getCurrentTabTag();
	}

	/**
	 * Each step settles, so the result of the sign-in, such as a toast or the screen closing, is
	 * visible on return.
	 */
	private static void signIn(Activity logon, String user, String password) {
		Device.type(logon, R.id.LogonEditTextUsername, user);
		Device.type(logon, R.id.LogonEditTextPassword, password);
		Device.click(logon, R.id.LogonButtonSignin);
	}

	@Test
	public void logOn() {
		MobileVoipActivity tabs = Device.launch();
		Activity logon = Device.follow();

		// A bare performClick with both fields empty; the toast appears without a settle.
		logon.findViewById(R.id.LogonButtonSignin).performClick();
		assertEquals("Please enter a different account", ShadowToast.getTextOfLatestToast());
		Device.type(logon, R.id.LogonEditTextUsername, "alice");
		Device.click(logon, R.id.LogonButtonSignin);
		// A second refusal toast: a user name without a password is also refused, and nothing is
		// stored.
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(storedUser());

		Device.type(logon, R.id.LogonEditTextPassword, "secret");
		// Not settled on purpose, so the progress dialog is still showing when it is checked.
		logon.findViewById(R.id.LogonButtonSignin).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Logging on...", shadowOf(progress).getMessage().toString());
		// The settle lets the logon finish, which closes the dialog, shows the success toast and
		// finishes the logon screen.
		Device.settle();
		assertEquals("Log on success", ShadowToast.getTextOfLatestToast());
		assertTrue(logon.isFinishing());
		// After the logon every tab is enabled and Call, at index 2, is current.
		assertEquals("[ History] [ Contacts] [*Call] [ Settings] [ My info] ", Device.screen(tabs).split("\n")[1]);
		assertEquals("alice", storedUser());

		// Exit and start again: the engine signs in with the stored account
		shadowOf((Activity) tabs).clickMenuItem(R.id.menu_exit);
		Device.settle();
		assertEquals("[ History] [ Contacts] [*Call] [ Settings] [ My info] ", Device.screen(Device.launch()).split("\n")[1]);
	}

	@Test
	public void logonScreenOpensSignupAndForgotPasswordPages() {
		Device.launch();
		Activity logon = Device.follow();
		Device.click(logon, R.id.LogonButtonNewUser);
		// Each button asks to start a view intent for a page; nextStarted returns it without
		// starting anything.
		assertEquals(Uri.parse("https://www.dialer-service.example/mobile/signup/?site=mobilevoip"), Device.nextStarted().getData());
		Device.click(logon, R.id.LogonButtonForgotPassword);
		assertEquals(Uri.parse("https://www.dialer-service.example/mobile/forgotpassword/index.php"), Device.nextStarted().getData());
	}

	@Test
	public void changeUser() {
		MobileVoipActivity tabs = launchLoggedOn();
		Activity settings = Device.tab(tabs, 3);
		// Change user opens the logon screen with the ChangeUser extra set.
		Device.click(settings, R.id.ButtonSettingsChangeUser);
		Activity logon = Device.follow();
		assertTrue(logon.getIntent().getBooleanExtra("ChangeUser", false));
		assertFalse(logon.isFinishing());

		// The stored account, unchanged, is refused
		Device.click(logon, R.id.LogonButtonSignin);
		assertEquals("Please enter a different account", ShadowToast.getTextOfLatestToast());

		signIn(logon, "bob", "pw2");
		assertEquals("Log on success", ShadowToast.getTextOfLatestToast());
		// The new account is accepted, replaces the stored one, and the logon screen closes.
		assertTrue(logon.isFinishing());
		assertEquals("bob", storedUser());
	}

	@Test
	public void settingsShowVersionUserBalanceAndOpenPages() {
		MobileVoipActivity tabs = launchLoggedOn();
		Activity settings = Device.tab(tabs, 3);
		// The version is shown as "v." followed by the version name, and the balance starts at
		// zero in euros.
		assertEquals("v.1.2", Device.text(settings, R.id.TextViewSettingsVersion));
		assertEquals("alice", Device.text(settings, R.id.EditTextSettingsName));
		assertEquals("\u20ac 0.00", Device.text(settings, R.id.TextViewSettingsBalance));

		Device.click(settings, R.id.ButtonSettingsCreateUser);
		assertEquals(Uri.parse("https://www.callservice.example/mobile/signup/?site=mobilevoip"), Device.nextStarted().getData());
		// The app has no product number, so the account page opens without one
		Device.click(settings, R.id.ButtonSettingsBuyCredit);
		assertEquals(Uri.parse("https://www.callservice.example/mobile/myaccount.php"), Device.nextStarted().getData());
		// With a product number that the engine knows, the page gets it
		Device.app().mUserControl = new AppUserControl(Device.app(), 42);
		Device.click(settings, R.id.ButtonSettingsBuyCredit);
		assertEquals(Uri.parse("https://www.callservice.example/mobile/myaccount.php?product=42"), Device.nextStarted().getData());
	}

	@Test
	public void numpadKeysAndCall() {
		MobileVoipActivity tabs = launchLoggedOn();
		Activity numpad = tabs.getCurrentActivity();
		assertEquals("\u20ac 0.00", Device.text(numpad, R.id.balanceinfo));
		// Keys 1, 2, *, #, + and 0 give "12*#+0"; the long press on 0 below adds a "+".
		for (int key : new int[] { R.id.imagebutton1, R.id.imagebutton2, R.id.imagebuttonstar, R.id.imagebuttonpound, R.id.imagebuttonplus, R.id.imagebutton0 })
			Device.click(numpad, key);
		numpad.findViewById(R.id.imagebutton0).performLongClick();
		assertEquals("12*#+0+", Device.text(numpad, R.id.number));
		// Delete removes only the last character.
		Device.click(numpad, R.id.imagebuttondelete);
		assertEquals("12*#+0", Device.text(numpad, R.id.number));
		// The typed digits are still there after a visit to another tab
		Device.tab(tabs, 3);
		Device.tab(tabs, 2);
		assertEquals("12*#+0", Device.text(numpad, R.id.number));

		// A number chosen on another tab shows up
		Device.app().mCallControl.SetSelectedPhoneNumber("0201234567");
		Device.settle();
		assertEquals("0201234567", Device.text(numpad, R.id.number));

		// The call puts the call control in Dialing and asks to start CallActivity with the number
		// in the "phonenumber" extra.
		Device.click(numpad, R.id.imagebuttoncall);
		assertEquals(CallControl.ECallState.Dialing, Device.app().mCallControl.GetCallState());
		Intent call = Device.nextStarted();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("0201234567", call.getStringExtra("phonenumber"));
	}

	@Test
	public void callKeyWithoutNumberStartsNothing() {
		MobileVoipActivity tabs = launchLoggedOn();
		// With an empty number field the call key changes no state and starts no activity.
		Device.click(tabs.getCurrentActivity(), R.id.imagebuttoncall);
		assertEquals(CallControl.ECallState.Idle, Device.app().mCallControl.GetCallState());
		assertNull(Device.nextStarted());
	}

	@Test
	public void contactsListSearchAndPick() {
		// Five rows go in, and only Ann and Bob are listed: the duplicate Ann row is shown once,
		// and the contact without a number and the one without a name are left out.
		Device.addContact(1, "Ann", "0611111111", false);
		Device.addContact(1, "Ann", "0611111111", false);
		Device.addContact(2, "Bob", "0622222222", false);
		Device.addContact(3, "Nonumber", "", false);
		Device.addContact(4, "", "0644444444", false);
		MobileVoipActivity tabs = launchLoggedOn();
		Activity contacts = Device.tab(tabs, 1);
		ListView list = (ListView) contacts.findViewById(R.id.ListViewContactsList);
		assertEquals(2, list.getAdapter().getCount());
		View clear = contacts.findViewById(R.id.ImageButtonContactsClear);
		assertEquals(View.GONE, clear.getVisibility());

		// "bo" leaves only Bob, and the clear button shows only while the search has text.
		Device.type(contacts, R.id.EditTextContactsSearch, "bo");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, clear.getVisibility());
		Device.click(contacts, R.id.ImageButtonContactsClear);
		assertEquals("", Device.text(contacts, R.id.EditTextContactsSearch));
		assertEquals(2, list.getAdapter().getCount());

		// Bob is row 1. Picking him selects his number, switches to the Call tab and puts the
		// number on the numpad.
		Device.pick(contacts, R.id.ListViewContactsList, 1);
		assertEquals("0622222222", Device.app().mCallControl.GetSelectedPhoneNumber());
		assertEquals("Call", currentTab(tabs));
		assertEquals("0622222222", Device.text(tabs.getCurrentActivity(), R.id.number));
	}

	@Test
	public void contactsSharingANumberThatEndsTheDialedOneBothResolveIt() throws Exception {
		Device.addContact(1, "Ann", "0611111111", false);
		Device.addContact(2, "Ann work", "06 1111 1111", false);
		// Both Ann numbers end in the digits of the dialed number once the spaces and the country
		// prefix are ignored. "11111" also ends those digits but is not matched, so too short a
		// number does not count.
		Device.addContact(3, "Short", "11111", false);
		launchLoggedOn();
		final StringBuilder names = new StringBuilder();
		final CountDownLatch resolved = new CountDownLatch(1);
		// The result arrives on another thread; the latch waits for it, and the countDown/await
		// pair also makes the appended names visible to this thread.
		Device.app().mContactsControl.ResolveContactAsync(new ContactsControl.ContactReceiver() {
			public void ContactResolved(ContactsControl.AsyncResolveRequest request, ContactsControl.Match[] contacts) {
				for (ContactsControl.Match match : contacts)
					names.append(match.Name).append(';');
				resolved.countDown();
			}
		}, "+31 611111111");
		assertTrue(resolved.await(5, TimeUnit.SECONDS));
		assertEquals("Ann;Ann work;", names.toString());
	}

	@Test
	public void historyListsNewestCallsAndPicks() {
		long now = System.currentTimeMillis();
		Device.addCall("0611111111", "Ann", CallLog.Calls.INCOMING_TYPE, now - 5 * 60000L);
		Device.addCall("0622222222", null, CallLog.Calls.MISSED_TYPE, now - 3 * 86400000L);
		// The rows come out newest first: Ann at 5 minutes, Cor at 61 minutes shown as "1 hour
		// ago", then the nameless missed call at three days.
		Device.addCall("0633333333", "Cor", CallLog.Calls.OUTGOING_TYPE, now - 61 * 60000L);
		MobileVoipActivity tabs = launchLoggedOn();
		Activity history = Device.tab(tabs, 0);
		ListView list = (ListView) history.findViewById(R.id.ListViewHistory);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ann", ((android.widget.TextView) row.findViewById(R.id.history_row_name)).getText().toString());
		assertEquals("5 mins ago", ((android.widget.TextView) row.findViewById(R.id.history_row_ago)).getText().toString());
		assertEquals(R.drawable.sym_call_incoming, shadowOf(((ImageView) row.findViewById(R.id.history_row_icon_type)).getDrawable()).getCreatedFromResId());
		row = list.getAdapter().getView(1, null, list);
		assertEquals("1 hour ago", ((android.widget.TextView) row.findViewById(R.id.history_row_ago)).getText().toString());
		row = list.getAdapter().getView(2, null, list);
		// A row without a cached name is shown as "Private".
		assertEquals("Private", ((android.widget.TextView) row.findViewById(R.id.history_row_name)).getText().toString());
		assertEquals(R.drawable.sym_call_missed, shadowOf(((ImageView) row.findViewById(R.id.history_row_icon_type)).getDrawable()).getCreatedFromResId());

		// Row 2 is the missed call, so picking it selects that number and opens the Call tab.
		Device.pick(history, R.id.ListViewHistory, 2);
		assertEquals("0622222222", Device.app().mCallControl.GetSelectedPhoneNumber());
		assertEquals("Call", currentTab(tabs));
	}

	@Test
	public void historyShowsOnlyTheNewest50Calls() {
		long now = System.currentTimeMillis();
		// Call i is i seconds old and has the number "06" + (10000000 + i), so i = 0 gives the
		// newest call, "0610000000".
		for (int i = 0; i < 52; i++)
			Device.addCall("06" + (10000000 + i), null, CallLog.Calls.OUTGOING_TYPE, now - i * 1000L);
		Activity history = Device.tab(launchLoggedOn(), 0);
		ListView list = (ListView) history.findViewById(R.id.ListViewHistory);
		// Of the 52 rows only the 50 newest are listed, and row 0 is the newest.
		assertEquals(50, list.getAdapter().getCount());
		Device.pick(history, R.id.ListViewHistory, 0);
		assertEquals("0610000000", Device.app().mCallControl.GetSelectedPhoneNumber());
	}

	@Test
	public void myInfoLoadsTheAccountPage() {
		// Tab 4, My info, holds a web view whose last loaded address is the account page.
		Activity web = Device.tab(launchLoggedOn(), 4);
		assertEquals("https://www.voipservice.example/mobile/myaccount.php",
				shadowOf((android.webkit.WebView) web.findViewById(R.id.WebViewWebBrowser)).getLastLoadedUrl());
	}

	@Test
	public void menuSettingsAndExit() {
		MobileVoipActivity tabs = launchLoggedOn();
		shadowOf((Activity) tabs).clickMenuItem(R.id.menu_settings);
		Device.settle();
		assertEquals("Settings", currentTab(tabs));

		shadowOf((Activity) tabs).clickMenuItem(R.id.menu_exit);
		Device.settle();
		// Exit finishes the tab screen, marks the app as not started and stops the voip base.
		assertTrue(tabs.isFinishing());
		assertFalse(Device.app().IsStarted());
		assertEquals(VCCBControl.EVCCBState.Stopped, Device.app().mVCCBControl.GetVCCBState());
	}

	@Test
	public void exitIsRefusedDuringACall() {
		MobileVoipActivity tabs = launchLoggedOn();
		// A call in progress must make exit refuse with a toast and leave everything running.
		Device.app().mCallControl.StartCall("0201234567");
		Device.settle();
		shadowOf((Activity) tabs).clickMenuItem(R.id.menu_exit);
		Device.settle();
		assertEquals("You can not exit the application when there is a call in progress.", ShadowToast.getTextOfLatestToast());
		assertTrue(Device.app().IsStarted());
		assertFalse(tabs.isFinishing());
	}

	/**
	 * Hands the intent to the running tab screen as a new intent, the way another app's call
	 * reaches it; data is left unset when null.
	 */
	private static void callFromAnotherApp(Activity tabs, String action, String data) {
		Intent intent = new Intent(action);
		if (data != null) intent.setData(Uri.parse(data));
		Device.newIntent(tabs, intent);
	}

	@Test
	public void callFromAnotherAppWhileLoggedOn() {
		MobileVoipActivity tabs = launchLoggedOn();
		callFromAnotherApp(tabs, "android.intent.action.CALL_PRIVILEGED", "tel:0201234567");
		assertEquals(CallControl.ECallState.Dialing, Device.app().mCallControl.GetCallState());
		assertEquals("0201234567", Device.app().mCallControl.GetSelectedPhoneNumber());
	}

	@Test
	public void callFromAnotherAppWaitsForLogon() {
		MobileVoipActivity tabs = Device.launch();
		Activity logon = Device.follow();
		callFromAnotherApp(tabs, "android.intent.action.CALL_PRIVILEGED", "tel:0201234567");
		// Before the logon the call waits and the state stays Idle; the sign-in then starts the
		// waiting call with the number from the intent.
		assertEquals(CallControl.ECallState.Idle, Device.app().mCallControl.GetCallState());
		signIn(logon, "alice", "secret");
		assertEquals(CallControl.ECallState.Dialing, Device.app().mCallControl.GetCallState());
		assertEquals("0201234567", Device.app().mCallControl.GetSelectedPhoneNumber());
	}

	@Test
	public void callButtonSwitchesToTheCallTab() {
		MobileVoipActivity tabs = launchLoggedOn();
		Device.tab(tabs, 3);
		// The call button intent has no data and only switches from Settings to the Call tab.
		callFromAnotherApp(tabs, Intent.ACTION_CALL_BUTTON, null);
		assertEquals("Call", currentTab(tabs));
	}

	@Test
	public void favoritesListStarredContactsAndPick() {
		Device.addContact(1, "Ann", "0611111111", true);
		Device.addContact(2, "Bob", "0622222222", false);
		MobileVoipActivity tabs = launchLoggedOn();
		Device.tab(tabs, 3);
		// Favorites is started as its own activity while the tab screen runs; its pick still
		// changes the tab screen's current tab.
		Activity favorites = Device.start(new Intent(Device.app(), FavoritesActivity.class));
		ListView list = (ListView) favorites.findViewById(R.id.ListViewFavoritesList);
		// Only the starred contact is listed.
		assertEquals(1, list.getAdapter().getCount());
		Device.pick(favorites, R.id.ListViewFavoritesList, 0);
		assertEquals("0611111111", Device.app().mCallControl.GetSelectedPhoneNumber());
		assertEquals("Call", currentTab(tabs));
	}

	@Test
	public void eventLogListsRecordedEvents() {
		launchLoggedOn();
		EventLog eventLog = (EventLog) Device.start(new Intent(Device.app(), EventLog.class));
		StringBuilder events = new StringBuilder();
		for (int i = 0; i < eventLog.getListAdapter().getCount(); i++)
			events.append(((EventDbs.Event) eventLog.getListAdapter().getItem(i)).Info).append("\n");
		// The full event list is the failure message, so a failed check shows what the log holds.
		assertTrue(events.toString(), events.toString().contains("Voip base is Started"));
		assertTrue(events.toString(), events.toString().contains("User state: LoggedOn"));
	}
}

package solredor.MobileVoip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import stubs.DeviceProvider;
import stubs.RealTabs;

/**
 * The host's part for the tests and the start command: the device's providers, starting
 * activities as Android does, letting the main looper and the app's threads run, and reading what
 * the screen shows.
 */
public final class Device {
	private Device() {
	}

	public static void registerProviders() {
		// The provider is created once under the first authority, and that same instance is
		// registered for every authority, so all of them share one set of rows.
		DeviceProvider provider = Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES[0]);
		for (String authority : DeviceProvider.AUTHORITIES)
			ShadowContentResolver.registerProviderInternal(authority, provider);
	}

	/**
	 * Inserts one phone row through the app's content resolver, with starred stored as 1 or 0.
	 */
	public static void addContact(long contactId, String name, String number, boolean starred) {
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		values.put("display_name", name);
		values.put("data1", number);
		values.put("starred", starred ? 1 : 0);
		app().getContentResolver().insert(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
	}

	public static void addCall(String number, String name, int type, long date) {
		ContentValues values = new ContentValues();
		values.put(android.provider.CallLog.Calls.NUMBER, number);
		values.put(android.provider.CallLog.Calls.CACHED_NAME, name);
		values.put(android.provider.CallLog.Calls.TYPE, type);
		values.put(android.provider.CallLog.Calls.DATE, date);
		app().getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, values);
	}

	public static MobileApplication app() {
		return (MobileApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity and the tab screen that it starts. */
	public static MobileVoipActivity launch() {
		start(new Intent(Intent.ACTION_MAIN).setClass(app(), EntryActivity.class));
		return (MobileVoipActivity) follow();
	}

	public static Activity start(Intent intent) {
		// The activity class comes from the intent, and setup carries the activity through
		// creation to resumed. The controller is kept so that newIntent can reach this activity
		// later.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(RealTabs.RobolectricLocalActivityManager.activityClass(intent), intent).setup();
		controllers.put(controller.get(), controller);
		settle();
		return controller.get();
	}

	/**
	 * Maps each activity started here to its controller.
	 */
	private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.WeakHashMap<Activity, ActivityController<? extends Activity>>();

	/** Hands an intent to a running activity, as Android does for one that is launched singleTask. */
	public static void newIntent(Activity activity, Intent intent) {
		// Only activities started through start have an entry; for any other activity the lookup
		// gives null and this call throws a NullPointerException.
		controllers.get(activity).newIntent(intent);
		settle();
	}

	/** The next activity that the app asked to start, or null. */
	public static Intent nextStarted() {
		// Each call takes the intent off the queue, so a second call returns the request after it,
		// or null.
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Starts the next activity that the app asked for, or returns null when it asked for none. */
	public static Activity follow() {
		Intent intent = nextStarted();
		return intent == null ? null : start(intent);
	}

	/** Switches the tab screen to a tab, as a tap on it does, and returns the tab's activity. */
	public static Activity tab(MobileVoipActivity tabs, int index) {
		tabs.getTabHost().setCurrentTab(index);
		settle();
		return tabs.getCurrentActivity();
	}

	/** Picks a row of a list, as a tap on it does. */
	public static void pick(Activity activity, int listId, int position) {
		android.widget.ListView list = (android.widget.ListView) activity.findViewById(listId);
		// A fresh row from the adapter stands in for the tapped view. The click reaches the list's
		// item-click listener with the adapter's id for that position.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		settle();
	}

	/** Runs the main looper until the app's worker threads have nothing more to post. */
	public static void settle() {
		// Five rounds of idle and a 40 ms sleep give worker threads about 200 ms to post back to
		// the main looper. The idle after the loop runs whatever they posted during the last
		// sleep.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller. The loop itself carries on.
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 5 s for the event log to record an event with this text. */
	public static boolean waitForEvent(String info) {
		// Each round settles first, so events posted from worker threads are in the log before it
		// is read. The text must equal an event's Info exactly.
		for (int i = 0; i < 50; i++) {
			settle();
			java.util.List<EventDbs.Event> events = EventDbs.instance.GetEvents(100);
			for (EventDbs.Event event : events)
				if (event.Info.equals(info)) return true;
		}
		return false;
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
		settle();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The tabs with their enabled state, the current tab, and the texts on the visible screen. */
	public static String screen(Activity activity) {
		// The first line names the activity and marks it when it is finishing.
		StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "") + "\n");
		if (activity instanceof MobileApplicationTabActivity) {
			TabHost tabHost = ((MobileApplicationTabActivity) activity).getTabHost();
			TabWidget tabs = tabHost.getTabWidget();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				View tab = tabs.getChildTabViewAt(i);
				TextView label = (TextView) tab.findViewById(android.R.id.title);
				// "[*" marks the current tab and "[ " the others, for example "[ History] [*Call]
				// [ Settings (disabled)] ". Tests compare this second line word for word.
				out.append(i == tabHost.getCurrentTab() ? "[*" : "[ ").append(label.getText())
						.append(tab.isEnabled() ? "" : " (disabled)").append("] ");
			}
			out.append("\n");
			// For a tab screen, the texts come from the current tab's activity. When there is
			// none, they come from the tab screen itself.
			Activity current = ((MobileApplicationTabActivity) activity).getCurrentActivity();
			if (current != null) activity = current;
			out.append("-- ").append(activity.getClass().getSimpleName()).append("\n");
		}
		texts(activity.getWindow().getDecorView(), out);
		// Only the most recent dialog is read, and only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("Dialog: ");
			texts(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// The tab labels are already on the tab line, so the widget is not walked again.
			if (group instanceof TabWidget) return;
			for (int i = 0; i < group.getChildCount(); i++)
				texts(group.getChildAt(i), out);
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Buttons are printed in angle brackets even when their text is empty. Other views
			// with empty text are left out.
			if (view instanceof Button)
				out.append("<").append(text).append(">\n");
			else if (text.length() > 0)
				out.append(text).append("\n");
		}
	}
}

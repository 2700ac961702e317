/*
 * HOST ADAPTER for Robolectric, which stands in for the device here: Robolectric's own shadows of
 * TabHost, its TabSpec, TabActivity and ActivityGroup keep tabs in a list and never build their
 * indicator views or start the tab activities. The first four shadows implement nothing, so the
 * platform's real tab code runs, as on a device. Robolectric can't launch activities through the
 * platform's ActivityThread, so the LocalActivityManager that embeds the tab activities starts
 * them through Robolectric and moves them through their lifecycle as the platform's does.
 * robolectric.properties registers them.
 */
package stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealTabs {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class RobolectricLocalActivityManager {
		private static final int CREATED = 1, STARTED = 2, RESUMED = 3, DESTROYED = 4;

		private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private final Map<ActivityController<? extends Activity>, Integer> states = new LinkedHashMap<ActivityController<? extends Activity>, Integer>();
		private ActivityController<? extends Activity> resumed;
		private int groupState = CREATED;

		private void moveTo(ActivityController<? extends Activity> child, int target) {
			int state = states.get(child);
			if (target == DESTROYED) {
				if (state != DESTROYED) {
					moveTo(child, CREATED);
					child.destroy();
				}
			} else if (state < target) {
				if (state == CREATED) child.restart();
				if (target == RESUMED) child.resume();
			} else if (state > target) {
				if (state == RESUMED) child.pause();
				if (target == CREATED) child.stop();
			} else {
				return;
			}
			states.put(child, target);
		}

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			// An existing id is reused whatever the new intent is, while the platform's manager
			// replaces the activity when the intents differ.
			ActivityController<? extends Activity> child = activities.get(id);
			if (child == null) {
				child = Robolectric.buildActivity(activityClass(intent), intent).create();
				activities.put(id, child);
				states.put(child, CREATED);
				child.start();
				child.postCreate(null);
				states.put(child, STARTED);
			}
			if (resumed != null && resumed != child && groupState == RESUMED) moveTo(resumed, STARTED);
			resumed = child;
			moveTo(child, groupState == RESUMED ? RESUMED : STARTED);
			return child.get().getWindow();
		}

		/** The activity class that an explicit intent names. */
		@SuppressWarnings("unchecked")
		public static Class<? extends Activity> activityClass(Intent intent) {
			try {
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return resumed == null ? null : resumed.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> child = activities.get(id);
			return child == null ? null : child.get();
		}

		@Implementation
		protected void dispatchResume() {
			groupState = RESUMED;
			if (resumed != null) moveTo(resumed, RESUMED);
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			groupState = STARTED;
			if (resumed != null) moveTo(resumed, STARTED);
		}

		@Implementation
		protected void dispatchStop() {
			groupState = CREATED;
			for (ActivityController<? extends Activity> child : activities.values()) moveTo(child, CREATED);
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : activities.values()) moveTo(child, DESTROYED);
			activities.clear();
			resumed = null;
		}
	}
}

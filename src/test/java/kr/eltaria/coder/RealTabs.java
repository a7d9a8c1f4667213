package kr.eltaria.coder;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's tabs (registered in robolectric.properties). Robolectric's own shadows of TabHost,
 * its TabSpec, TabActivity and ActivityGroup keep tabs without views or child activities; these
 * implement nothing, so the framework's real code runs. A tab's activity is started by the
 * LocalActivityManager, which on a phone asks the system; here it is built by Robolectric and follows
 * the tab host's life cycle.
 */
public class RealTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(LocalActivityManager.class)
	public static class Children {
		/**
		 * Keeps start order, so dispatchDestroy stops children in the order their tabs were first
		 * opened.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private String current;
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// Switching tabs pauses the previous child before the next one resumes.
			if (current != null && !current.equals(id))
				dispatchPause(false);
			ActivityController<? extends Activity> child = started.get(id);
			// A tab opened before keeps its activity; only the first start builds one, and
			// resuming is left to dispatchResume.
			if (child == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				child = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
				started.put(id, child);
			}
			current = id;
			dispatchResume();
			// This window's decor is what the TabHost shows as the tab's content.
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Null until the first tab is started.
			return current == null ? null : started.get(current).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			// The resumed flag keeps a child from being resumed twice.
			if (current != null && !resumed)
				started.get(current).resume();
			resumed = current != null;
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (resumed)
				started.get(current).pause();
			resumed = false;
		}

		/**
		 * Children are stopped only in dispatchDestroy.
		 */
		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected HashMap<String, Object> dispatchDestroy(boolean finishing) {
			dispatchPause(finishing);
			for (ActivityController<? extends Activity> child : started.values())
				child.stop().destroy();
			started.clear();
			current = null;
			return null;
		}
	}
}

package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.SpannableString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** an app with a launcher activity that asks for these permissions; its label is styled text */
	static void install(Application app, String packageName, String... permissions) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.requestedPermissions = permissions;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.name = packageName;
		// A SpannableString, so the label reaches the app as a CharSequence that is not a String.
		info.applicationInfo.nonLocalizedLabel = new SpannableString(packageName);
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = packageName;
		launcher.activityInfo.name = packageName + ".Main";
		launcher.activityInfo.applicationInfo = info.applicationInfo;
		// Registered for the MAIN/LAUNCHER intent, so the package shows up among launcher
		// activities.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
	}

	/** the system's delivery of a broadcast to the receiver the manifest names for it */
	private void broadcast(String action, String packageName) {
		// Package broadcasts carry the package as a "package:" data URI; boot carries none.
		Intent intent = new Intent(action);
		if (packageName != null)
			intent.setData(Uri.parse("package:" + packageName));
		// Robolectric picks the receivers from the manifest; they are called at once, in this
		// thread.
		for (android.content.BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent))
			receiver.onReceive(app, intent);
	}

	private boolean startedCs() {
		// Each call takes one started service off the list, so each assert sees only the latest
		// broadcast.
		Intent started = shadowOf(app).getNextStartedService();
		return started != null && new ComponentName(app, cs.class).equals(started.getComponent());
	}

	@Test
	public void bootAndTheAppsOwnUpdateStartTheService() {
		broadcast(Intent.ACTION_BOOT_COMPLETED, null);
		assertTrue(startedCs());
		broadcast(Intent.ACTION_PACKAGE_REPLACED, "kr.eltaria.coder");
		assertTrue(startedCs());
		// An update of any other package must start nothing.
		broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.other");
		assertFalse(startedCs());
	}

	@Test
	public void aNewAppThatCanListenIsRecordedAndWarnedAbout() {
		// INTERNET alone gives neither a record nor a notification.
		install(app, "com.example.plain", Manifest.permission.INTERNET);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.plain");
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		install(app, "com.example.listener", Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.listener");
		DiagDBHandler db = DiagDBHandler.open(app);
		assertTrue(db.containsPackage("com.example.listener"));
		assertFalse(db.containsPackage("com.example.plain"));
		assertEquals(1, db.countUnread());
		// Column 5 is read with no move first, so the cursor must come back already on its first
		// row.
		Cursor rows = db.getRecordsByDate();
		assertTrue(rows.getString(5).contains(app.getString(R.string.diag_int)));
		rows.close();
		db.close();
		// One notification for the one app that asked for RECORD_AUDIO.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}
}

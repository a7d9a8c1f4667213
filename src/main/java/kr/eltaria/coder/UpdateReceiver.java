/*
 * Reacts to package added and replaced broadcasts by scanning every launcher app's requested
 * permissions, writing flagged apps to the diagnostics database and, if the preference allows,
 * posting a warning notification. onReceive stores the context in the static appContext, builds
 * the shared notification, holds a partial wake lock, restarts the cs service when this app's own
 * package is replaced, and then calls scanInstalledApps. scanInstalledApps and
 * showWarningNotification read the statics that onReceive sets, so they must run after it. A
 * static lock keeps two scans from running at once.
 */
package kr.eltaria.coder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class UpdateReceiver extends BroadcastReceiver {

	/**
	 * Reassigned on every broadcast; the static helpers read it instead of taking a context
	 * parameter.
	 */
	public static Context appContext;
	private static final int NOTIFICATION_ID = 0x1002;
	/**
	 * Shared by all receiver instances, so overlapping broadcasts scan and write to the database
	 * one at a time.
	 */
	private static ReentrantLock scanLock = new ReentrantLock();

	private static List<ResolveInfo> launcherActivities;
	private static NotificationManager notificationManager = null;
	private static Notification notification;

	@Override
	public void onReceive(Context context, Intent intent) {
		appContext = context;

		// Notification 처리
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence tickerText = "Coder";
		int icon = R.drawable.ph_yellow_200;
		// A new Notification is built for each broadcast, so number starts at 0 and the later
		// increment gives 1.
		notification = new Notification(icon, tickerText,
				System.currentTimeMillis());
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"My_UpdateReceiverTag");
		// Keeps the CPU running through the scan; it is released at the end of onReceive only if
		// still held.
		wakeLock.acquire();

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
			// The package name is taken from the data URI, for example package:kr.eltaria.coder.
			if ("kr.eltaria.coder".equals(intent.getData()
					.getSchemeSpecificPart())) {
				// 업데이트 설치 완료시 서비스 시작
				try {
					// Waits 500 ms before starting the service; an interrupt is ignored and the
					// start still goes ahead.
					Thread.sleep(500);
				} catch (InterruptedException ie) {

				}
				Intent serviceIntent = new Intent(context, cs.class);
				serviceIntent.setAction(cs.ACTION_START);
				context.startService(serviceIntent);
			}
		}

		// A replace of this app both restarts the service above and runs the scan.
		if ((intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || (intent
				.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)))) {
			if (scanInstalledApps() > 0) {
				// The preference defaults to "1" when unset; any other value still keeps the
				// records written by the scan but shows no alert.
				if (PreferenceManager.getDefaultSharedPreferences(context)
						.getString("diag_select_pref", "1").equals("1")) {
					cs.BadgeCount.incrementBadge(context);
					notification.number++;
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;
					Intent splashIntent = new Intent(appContext, Splash.class);
					splashIntent
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent splashPendingIntent = PendingIntent
							.getActivity(appContext, 0, splashIntent, 0);
					notification.setLatestEventInfo(appContext, "CODER ",
							"Warning ! Please check new installed app",
							splashPendingIntent);
					// A fixed id means each new warning replaces the previous one instead of
					// stacking.
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
			}
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	// 설치되어 있는 어플리케이션 스캔
	private static int scanInstalledApps() {
		scanLock.lock();
		int warnings = 0;
		boolean writeWarning = false;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Only apps with a launcher entry are examined.
		launcherActivities = appContext.getPackageManager()
				.queryIntentActivities(mainIntent, 0);
		DiagDBHandler diagDBHandler = DiagDBHandler.open(appContext);
		try {
			for (ResolveInfo info : launcherActivities) {
				PackageInfo packageInfo;
				try {
					packageInfo = appContext.getPackageManager()
							.getPackageInfo(info.activityInfo.packageName,
									PackageManager.GET_PERMISSIONS);
				} catch (PackageManager.NameNotFoundException e) {
					// A package that cannot be looked up is skipped; the scan goes on.
					continue;
				}
				// 중복 패키지 확인
				if (diagDBHandler.containsPackage(packageInfo.packageName))
					continue;

				// 전송권한이 있는 앱인지 확인
				String requestedPermissions[] = packageInfo.requestedPermissions;
				// An app that requests no permissions has a null array and is never flagged.
				if (requestedPermissions == null)
					continue;

				boolean recordAudio = false;
				boolean sdCard = false;
				boolean internet = false;
				boolean sms = false;
				// The flags accumulate as the permissions are walked, and the record check runs
				// after the last one, so the warning names every permission in the list.
				for (int i = 0; i < requestedPermissions.length; i++) {
					if (requestedPermissions[i]
							.equalsIgnoreCase("android.permission.RECORD_AUDIO"))
						recordAudio = true;
					if (requestedPermissions[i]
							.equalsIgnoreCase("android.permission.WRITE_EXTERNAL_STORAGE"))
						sdCard = true;
					if (requestedPermissions[i]
							.equalsIgnoreCase("android.permission.INTERNET"))
						internet = true;
					if (requestedPermissions[i]
							.equalsIgnoreCase("android.permission.RECEIVE_SMS")
							|| requestedPermissions[i]
									.equalsIgnoreCase("android.permission.RECEIVE_MMS")
							|| requestedPermissions[i]
									.equalsIgnoreCase("android.permission.READ_SMS")
							|| requestedPermissions[i]
									.equalsIgnoreCase("android.permission.READ_MMS"))
						sms = true;

					// This app and kr.eltaria.hider break out on their first permission, before
					// the record step, so they are never flagged.
					if (packageInfo.packageName.equalsIgnoreCase("kr.eltaria.hider")
							|| packageInfo.packageName.equalsIgnoreCase("kr.eltaria.coder"))
						break;
					// The record step runs only at the last index, after every flag is set. For
					// example, with [INTERNET, RECORD_AUDIO], index 0 continues, and index 1
					// builds diag_warning2 + diag_rec + ", " + diag_int + ", ".
					if (i < requestedPermissions.length - 1)
						continue;
					String warningsString = "";
					String sdCardString = "";
					String internetString = "";
					String smsString = "";
					// Audio recording takes priority, and the SMS label is appended after the
					// other permissions. Either branch counts the app once.
					if (recordAudio) {
						warningsString = appContext.getResources().getString(
								R.string.diag_rec);
						warningsString += ", ";
						if (sdCard) {
							sdCardString = appContext.getResources().getString(
									R.string.diag_sd);
							sdCardString += ", ";
						}
						if (internet) {
							internetString = appContext.getResources()
									.getString(R.string.diag_int);
							internetString += ", ";
						}
						if (sms) {
							smsString = appContext.getResources().getString(
									R.string.diag_sms);
						}
						String warnings2 = appContext.getResources().getString(
								R.string.diag_warning2);
						warnings2 += warningsString + sdCardString
								+ internetString + smsString;
						writeWarning = true;
						warnings++;
						diagDBHandler.insertRecord(1,
								packageInfo.applicationInfo
										.loadLabel(appContext
												.getPackageManager()).toString(),
								packageInfo.packageName, warnings2, 1);
					} else if (sms) {
						// Without audio recording, SMS or MMS access alone flags the app, and the
						// SMS label goes first in the list.
						warningsString = appContext.getResources().getString(
								R.string.diag_sms);
						warningsString += ", ";
						if (sdCard) {
							sdCardString = appContext.getResources().getString(
									R.string.diag_sd);
							sdCardString += ", ";
						}
						if (internet) {
							internetString = appContext.getResources()
									.getString(R.string.diag_int);
							internetString += ", ";
						}
						String warnings2 = appContext.getResources().getString(
								R.string.diag_warning2);
						warnings2 += warningsString + sdCardString
								+ internetString + smsString;
						writeWarning = true;
						warnings++;
						diagDBHandler.insertRecord(1,
								packageInfo.applicationInfo
										.loadLabel(appContext
												.getPackageManager()).toString(),
								packageInfo.packageName, warnings2, 1);
					}
					// Reached only on the last index, so the break just ends the loop and resets
					// the flag for the next app.
					if (writeWarning) {
						writeWarning = false;
						break;
					}
				}
			}
		} finally {
			// The database is closed and the lock released even if a lookup or an insert throws.
			diagDBHandler.close();
			scanLock.unlock();
		}
		// The number of apps recorded in this scan; 0 makes onReceive skip the notification.
		return warnings;
	}

	/**
	 * Repeats the notification steps from onReceive. It needs notification and
	 * notificationManager, which onReceive assigns, and until then they are null.
	 */
	private static void showWarningNotification() {
		notification.number++;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		Intent splashIntent = new Intent(appContext, Splash.class);
		splashIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent splashPendingIntent = PendingIntent.getActivity(
				appContext, 0, splashIntent, 0);
		notification.setLatestEventInfo(appContext, "CODER ",
				"Warning ! Please check new installed app", splashPendingIntent);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}

package kr.eltaria.coder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import org.robolectric.util.ReflectionHelpers;

import relay.RelayServer;

/**
 * The phone's part under Robolectric: a device id, Wi-Fi on this machine, the relay server
 * stand-in as the server the lookup finds, cs created as the phone creates it, each bind action
 * answered with the binder cs.onBind returns for it, each startService handed to cs, and each
 * activity the app starts shown on top, its result handed back when it finishes, sensors that
 * keep moving, and an address book, empty until a test adds entries. Below the phone's part: what
 * its user does, through the app's screens.
 */
final class Phone {
	/**
	 * Each name becomes the action "kr.eltaria.coder.<name>", bound to cs. A bind with any other
	 * action finds no service.
	 */
	static final String[] BIND_ACTIONS = { "IRemoteService", "ISecondary", "Rcv_Remote", "Rcv_Secondary",
			"Tab_Remote", "Tab_Secondary", "Pref_Remote", "Pref_Secondary", "SpPa_Remote", "SpPa_Secondary",
			"Audi_Remote", "Audi_Secondary" };
	static RelayServer server;

	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<cs> service;
	private int startId;
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/** the activities on screen, the intent that started each, and who asked for its result */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Intent> startIntents = new ArrayList<>();
	private final List<Activity> requesters = new ArrayList<>();
	private final Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
	boolean printScreens;
	/** every activity intent the app started, shown or not (a chooser, a store link) */
	final List<Intent> started = new ArrayList<>();
	/** the simple names of the screens the phone showed, in order */
	final List<String> screens = new ArrayList<>();

	/**
	 * One relay server per process, shared by every Phone. If the lookup property is already set
	 * and no server was started here, nothing starts and null is returned.
	 */
	static synchronized RelayServer server() throws IOException {
		if (server == null && System.getProperty("kr.eltaria.coder.lookup") == null) {
			server = new RelayServer(60680, 60627);
			server.start();
		}
		// Set on every call, so the app's lookup always points at the server started here.
		if (server != null)
			System.setProperty("kr.eltaria.coder.lookup", server.lookupUrl());
		return server;
	}

	Phone(String deviceId) throws IOException {
		server();
		// Granted before cs or any activity exists, so every permission check in the app already
		// sees them held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.CONNECTED);
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.DISCONNECTED);
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		WifiManager wifiManager = app.getSystemService(WifiManager.class);
		// A loopback address lets the app reach the relay server on this machine.
		shadowOf(wifiManager.getConnectionInfo()).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifiManager.getConnectionInfo()).setRssi(-50);
		// Sticky, so receivers registered later still get the connectivity state when they
		// register.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
		for (int type : new int[] { Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD })
			sensors.addSensor(ShadowSensor.newInstance(type));
		sensors.addSensor(accelerometer);
		// Registered under the contacts authority, so the app's contact queries reach
		// PhoneContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);

		// A single cs, created once. Every bind action is answered with the binder its onBind
		// returned at this point.
		service = Robolectric.buildService(cs.class).create();
		ComponentName component = new ComponentName(app, cs.class);
		for (String name : BIND_ACTIONS) {
			Intent bind = new Intent("kr.eltaria.coder." + name).setComponent(component);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.get().onBind(bind));
		}
	}

	private static NetworkInfo network(int type, String name, NetworkInfo.DetailedState state) {
		boolean up = state == NetworkInfo.DetailedState.CONNECTED;
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, up, up);
		// Set by reflection so that getTypeName returns "WIFI" or "MOBILE".
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** the phone's launcher: starts the activity of the intent on top of the others */
	Activity launch(Intent intent) {
		return launch(intent, null);
	}

	private Activity launch(Intent intent, Activity requester) {
		// The old top is paused before the new activity is built, in the order Android uses when
		// another activity comes to the front.
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			stack.add(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// stack, startIntents and requesters stay index-aligned. step removes the same index from
		// all three.
		startIntents.add(intent);
		requesters.add(requester);
		screens.add(top().getClass().getSimpleName());
		screen();
		return top();
	}

	/** the activity on top when it started the intent for a result, else null */
	private Activity requester(Intent started) {
		if (stack.isEmpty())
			return null;
		// a start from another thread may be seen before its request code is recorded
		long end = System.currentTimeMillis() + 2000;
		// Drains the top's queue of for-result starts into the map for up to 2 s. The map is keyed
		// by identity, so only the very same Intent object matches.
		while (!requestCodes.containsKey(started) && System.currentTimeMillis() < end) {
			ShadowActivity.IntentForResult r;
			while ((r = shadowOf(top()).getNextStartedActivityForResult()) != null)
				requestCodes.put(r.intent, r.requestCode);
			Thread.yield();
		}
		Integer code = requestCodes.remove(started);
		// A code below zero counts as a start that wants no result.
		return code != null && code >= 0 ? top() : null;
	}

	/** starts what the app started, closes what finished and hands back results */
	private void step() {
		Intent started;
		// Intents without a component, such as a chooser or a store link, are only recorded, not
		// shown.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			this.started.add(started);
			if (started.getComponent() != null)
				launch(started, requester(started));
		}
		// Walks down from the top, so removing index i leaves the lower indices in place. Only the
		// top is running, so only it needs a pause.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (!activity.isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			ActivityController<? extends Activity> done = stack.remove(i);
			Intent intent = startIntents.remove(i);
			Activity requester = requesters.remove(i);
			if (wasTop)
				done.pause();
			done.stop().destroy();
			// The result goes back only to a requester that is still alive, and only after the
			// finished activity is destroyed.
			if (requester != null && !requester.isFinishing())
				shadowOf(requester).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			if (wasTop && !stack.isEmpty()) {
				stack.get(stack.size() - 1).resume();
				screen();
			}
		}
	}

	/** prints the screen on top and the texts it shows */
	void screen() {
		if (printScreens && top() != null)
			System.out.println(shows());
	}

	/** the screen on top and the texts it shows */
	String shows() {
		StringBuilder texts = new StringBuilder("[" + top().getClass().getSimpleName() + "] " + top().getTitle());
		texts(top().getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// A hidden view hides its whole subtree. Nested text lines keep the indentation.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("\n    ").append(((TextView) view).getText().toString().replace("\n", "\n    "));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** runs the phone for at most ms milliseconds or until done; the main looper keeps time with the clock */
	boolean runUntil(long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Idling 20 ms of looper time and then sleeping 20 ms keeps looper time roughly in
			// step with the wall clock, which the timeouts use.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null)
				if (started.getComponent() == null || started.getComponent().getClassName().equals(cs.class.getName()))
					service.withIntent(started).startCommand(0, ++startId);
			step();
			// Each axis gets a value between 1 and 2 on every pass, so the accelerometer never
			// reads still.
			float[] values = { (float) Math.random() + 1, (float) Math.random() + 1, (float) Math.random() + 1 };
			SensorEvent moved = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values)
					.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(System.nanoTime()).build();
			shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(moved, accelerometer);
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	// ---------------------------------------------------------------- what the user does

	/** the first launch: agree, the first passcode 0000, Tabmain with the number */
	void firstLaunch() {
		launch(new Intent(app, Splash.class));
		check(runUntil(30000, () -> top() instanceof AgreeActi), "AgreeActi");
		top().findViewById(R.id.agreebtn).performClick();
		check(runUntil(10000, () -> top() instanceof SplashPassActi), "SplashPassActi");
		((EditText) top().findViewById(R.id.password)).setText("0000");
		// Tabmain can be on top before cs assigns the number, so both are awaited.
		check(runUntil(20000, () -> top() instanceof Tabmain && cs.myNumber > 0), "Tabmain");
	}

	/** shows a tab of Tabmain and returns its activity */
	Activity tab(int index) {
		// Requires Tabmain on the stack. Otherwise tabs stays null and the next line throws.
		TabActivity tabs = null;
		for (ActivityController<? extends Activity> c : stack)
			if (c.get() instanceof Tabmain)
				tabs = (TabActivity) c.get();
		tabs.getTabHost().setCurrentTab(index);
		runUntil(200, () -> false);
		// Tab activities are registered in the local manager as "tab0", "tab1" and so on.
		return tabs.getLocalActivityManager().getActivity("tab" + index);
	}

	/** taps an item of the menu tab */
	void menu(int position) {
		((GridView) tab(3).findViewById(R.id.grid_view)).performItemClick(null, position, position);
		runUntil(300, () -> false);
	}

	/** menu, settings, change passcode: the current one, the new one twice */
	void changePasscode(String now, String next) {
		menu(2);
		check(runUntil(5000, () -> top() instanceof PrefActi), "PrefActi");
		passcodeDialog(now, next, next);
		// Gives the change time to finish before the settings screen closes.
		runUntil(6000, () -> false);
		top().finish();
		runUntil(200, () -> false);
	}

	/** the settings screen's passcode dialog, filled in and confirmed */
	void passcodeDialog(String now, String next, String again) {
		Preference change = preference(app.getString(R.string.editpassword_title));
		change.getOnPreferenceClickListener().onPreferenceClick(change);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.now_pw)).setText(now);
		((EditText) dialog.findViewById(R.id.new_pw)).setText(next);
		((EditText) dialog.findViewById(R.id.again_pw)).setText(again);
		// This dialog confirms with its neutral button, not the positive one.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		runUntil(300, () -> false);
	}

	/** the preference of that title on the settings screen on top */
	Preference preference(String title) {
		return find(((PreferenceActivity) top()).getPreferenceScreen(), title);
	}

	private static Preference find(Preference p, String title) {
		// A null title compares as "null", so it never matches a real title.
		if (title.equals(String.valueOf(p.getTitle())))
			return p;
		if (p instanceof android.preference.PreferenceGroup)
			for (int i = 0; i < ((android.preference.PreferenceGroup) p).getPreferenceCount(); i++) {
				Preference found = find(((android.preference.PreferenceGroup) p).getPreference(i), title);
				if (found != null)
					return found;
			}
		return null;
	}

	/** the friends tab's add dialog, filled in and confirmed */
	void addFriend(String number, String memo) {
		tab(1).findViewById(R.id.friend_add).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.friend_edit_num)).setText(number);
		((EditText) dialog.findViewById(R.id.friend_edit_memo)).setText(memo);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(200, () -> false);
	}

	/** the friends tab's row of a number: the view its list shows */
	View friendRow(int number) {
		ListView list = (ListView) tab(1).findViewById(R.id.friend_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh row view is built from the adapter on each call. Nothing already on screen
			// is returned.
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.friend_number)).getText().toString().equals(String.valueOf(number)))
				return row;
		}
		return null;
	}

	/** opens the chat with a friend by the row's text button, types and sends each text */
	void sendTexts(int number, String... texts) {
		friendRow(number).findViewById(R.id.btn_textonly).performClick();
		check(runUntil(10000, () -> top() instanceof ChatActi), "ChatActi");
		runUntil(1500, () -> false);
		for (String text : texts) {
			((EditText) top().findViewById(R.id.editMsg)).setText(text);
			top().findViewById(R.id.chat_send).performClick();
			runUntil(1200, () -> false);
		}
	}

	/** the stored texts with a number, decrypted as the chat screen shows them: "whoread:text" */
	List<String> texts(int number) {
		List<String> out = new ArrayList<>();
		MsgDBHandler db = MsgDBHandler.open(app);
		Cursor rows = db.getMessagesByNumber(number);
		// The chat screen's key: the user key when it is set, otherwise the device key. A row that
		// fails to decrypt is listed as "n:?".
		Aes.setKey(cs.userKey.length() > 0 ? cs.userKey : cs.deviceKey);
		for (boolean more = rows.moveToFirst(); more; more = rows.moveToNext()) {
			try {
				out.add(rows.getInt(4) + ":" + new Aes().decrypt(rows.getString(5)));
			} catch (Exception e) {
				out.add(rows.getInt(4) + ":?");
			}
		}
		rows.close();
		db.close();
		return out;
	}

	private static void check(boolean reached, String screen) {
		if (!reached)
			throw new AssertionError("the phone did not reach " + screen);
	}

	/** the unread count the friends tab shows for a number, "" when hidden */
	String badge(int number) {
		TextView count = (TextView) friendRow(number).findViewById(R.id.chat_count);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	/** the Wi-Fi signal the phone reports */
	void setRssi(int rssi) {
		shadowOf(app.getSystemService(WifiManager.class).getConnectionInfo()).setRssi(rssi);
	}

	/** the view of that id name on the screen on top */
	View view(String idName) {
		return top().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
	}

	/** taps the view of that id name on the screen on top */
	void click(String idName) {
		view(idName).performClick();
		runUntil(300, () -> false);
	}

	/** calls a friend by one of the row's buttons: btn_phone or btn_speaker */
	void call(int number, int button) {
		friendRow(number).findViewById(button).performClick();
		check(runUntil(10000, () -> top() instanceof ChatActi), "ChatActi");
	}

	/** the notes and texts the chat screen on top lists */
	List<String> comments() {
		List<String> out = new ArrayList<>();
		if (top() instanceof ChatActi) {
			ListView list = (ListView) top().findViewById(R.id.listView1);
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				out.add(((OneComment) list.getAdapter().getItem(i)).content);
		}
		return out;
	}

	/** the phone's own number and the entries of its address book */
	void setContacts(String ownNumber, String... nameThenNumber) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(ownNumber);
		// Arguments come in name-then-number pairs, so an odd count throws. The list is static, so
		// entries stay for later phones in the same process.
		for (int i = 0; i < nameThenNumber.length; i += 2)
			PhoneContacts.contacts.add(new String[] { nameThenNumber[i], nameThenNumber[i + 1] });
	}

	/** the contacts tab's row of a phone number: its state button and the dialog's positive button; the first SMS sent */
	String contactAction(String phone) {
		SentSms.texts.clear();
		ContactListActi contacts = (ContactListActi) tab(0);
		contacts.findViewById(R.id.contact_refresh_btn).performClick();
		runUntil(2000, () -> false);
		ListView list = (ListView) contacts.findViewById(R.id.contact_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Every row with that number is tapped. The dialog confirmed is the latest one, and
			// the call throws if no SMS was sent.
			if (((TextView) row.findViewById(R.id.contact_phonenumber)).getText().toString().equals(phone))
				row.findViewById(R.id.btn_contact_state).performClick();
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(2500, () -> false);
		return SentSms.texts.get(0);
	}

	/** an SMS arriving from a number, as the phone's radio hands it to the receivers */
	void receiveSms(String from, String text) throws Exception {
		java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
		// SMS-DELIVER header: no service-centre address, first octet 4, sender length in digits,
		// international number type.
		pdu.write(new byte[] { 0, 4, (byte) from.length(), (byte) 0x81 });
		// Semi-octets are swapped and an odd count is padded with F, for example "12345" becomes
		// 0x21 0x43 0xF5.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		byte[] body = text.getBytes("UTF-16BE");
		// Protocol id 0, coding 8 (UCS-2), seven timestamp octets, then the body length in bytes.
		// A body over 255 bytes would wrap.
		pdu.write(new byte[] { 0, 8, 0x62, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length });
		pdu.write(body);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		// Each receiver runs directly on this thread, not through the looper.
		for (android.content.BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(sms))
			receiver.onReceive(app, sms);
	}

	/** the numbers of the phone's friends */
	List<Integer> friends() {
		List<Integer> out = new ArrayList<>();
		FriendDBhandler db = FriendDBhandler.open(app);
		Cursor rows = db.queryAllSortedByMemo();
		for (boolean more = rows.moveToFirst(); more; more = rows.moveToNext())
			out.add(rows.getInt(1));
		rows.close();
		db.close();
		return out;
	}
}

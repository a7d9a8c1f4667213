package kr.eltaria.coder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import relay.RelayServer;

/**
 * The phone's part under Robolectric: a device id, Wi-Fi on this machine, the relay server
 * stand-in as the server the lookup finds, cs created as the phone creates it, each bind action
 * answered with the binder cs.onBind returns for it, each startService handed to cs, and each
 * activity the app starts shown on top, its result handed back when it finishes.
 */
final class Phone {
	static final String[] BIND_ACTIONS = { "IRemoteService", "ISecondary", "Rcv_Remote", "Rcv_Secondary",
			"Tab_Remote", "Tab_Secondary", "Pref_Remote", "Pref_Secondary", "SpPa_Remote", "SpPa_Secondary",
			"Audi_Remote", "Audi_Secondary" };
	static RelayServer server;

	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<cs> service;
	private int startId;
	/** the activities on screen, the intent that started each, and who asked for its result */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Intent> startIntents = new ArrayList<>();
	private final List<Activity> requesters = new ArrayList<>();
	private final Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
	boolean printScreens;
	/** the simple names of the screens the phone showed, in order */
	final List<String> screens = new ArrayList<>();

	static synchronized RelayServer server() throws IOException {
		if (server == null) {
			server = new RelayServer(60680, 60627);
			server.start();
		}
		System.setProperty("kr.eltaria.coder.lookup", server.lookupUrl());
		return server;
	}

	Phone(String deviceId) throws IOException {
		server();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		WifiManager wifiManager = app.getSystemService(WifiManager.class);
		shadowOf(wifiManager.getConnectionInfo()).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifiManager.getConnectionInfo()).setRssi(-50);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		service = Robolectric.buildService(cs.class).create();
		ComponentName component = new ComponentName(app, cs.class);
		for (String name : BIND_ACTIONS) {
			Intent bind = new Intent("kr.eltaria.coder." + name).setComponent(component);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.get().onBind(bind));
		}
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** the phone's launcher: starts the activity of the intent on top of the others */
	Activity launch(Intent intent) {
		Activity requester = null;
		if (!stack.isEmpty()) {
			ShadowActivity.IntentForResult r;
			while ((r = shadowOf(top()).getNextStartedActivityForResult()) != null)
				requestCodes.put(r.intent, r.requestCode);
			Integer code = requestCodes.remove(intent);
			if (code != null && code >= 0)
				requester = top();
			stack.get(stack.size() - 1).pause();
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			stack.add(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		startIntents.add(intent);
		requesters.add(requester);
		screens.add(top().getClass().getSimpleName());
		screen();
		return top();
	}

	/** starts what the app started, closes what finished and hands back results */
	private void step() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null)
			if (started.getComponent() != null)
				launch(started);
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
		Activity activity = top();
		if (!printScreens || activity == null)
			return;
		StringBuilder texts = new StringBuilder();
		texts(activity.getWindow().getDecorView(), texts);
		System.out.println("[" + activity.getClass().getSimpleName() + "] " + activity.getTitle() + texts);
	}

	private static void texts(View view, StringBuilder out) {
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
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null)
				if (started.getComponent() == null || started.getComponent().getClassName().equals(cs.class.getName()))
					service.withIntent(started).startCommand(0, ++startId);
			step();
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
}

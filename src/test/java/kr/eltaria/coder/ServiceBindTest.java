package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceBindTest {

	@Test
	public void eachBindActionGetsItsBinderAndCallbacksReceiveWhatCsSends() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both are set before create(), the first point at which the service can read them.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		cs service = Robolectric.buildService(cs.class).create().get();

		for (String name : new String[] { "IRemoteService", "ISecondary", "Rcv_Remote", "Rcv_Secondary", "Tab_Remote",
				"Tab_Secondary", "Pref_Remote", "Pref_Secondary", "SpPa_Remote", "SpPa_Secondary", "Audi_Remote",
				"Audi_Secondary" }) {
			String action = "kr.eltaria.coder." + name;
			// Each bind action gets a binder whose descriptor is that same full action name.
			assertEquals(action, service.onBind(new Intent(action)).getInterfaceDescriptor());
		}

		final int[] received = new int[2];
		Audi_Remote.Stub.asInterface(service.onBind(new Intent("kr.eltaria.coder.Audi_Remote")))
				.registerCallback(new Audi_RemoteCallback.Stub() {
					public void onMessage(int what, int arg1) {
						received[0] = what;
						received[1] = arg1;
					}
				});
		// The callback arrives as a main-looper message; idle() delivers it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(201, received[0]);
		assertEquals(cs.myNumber, received[1]);
	}
}

package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashGuardTest {
	private static final String DEVICE_ID = "356938035643809";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void wrongPasscodesDoNotPassAndMoreThanFiveWipeTheMessages() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
		// The stored passcode is hashed twice, in the same form SettingsTest reads back.
		app.getSharedPreferences("coderseven", 0).edit()
				.putString("codersevena", Aes.sha256Hex(Aes.sha256Hex(DEVICE_ID + "1234"))).commit();
		MsgDBHandler db = MsgDBHandler.open(app);
		db.insertMessage(0, 1002, 10, "m", "t");

		for (int attempt = 1; attempt <= 6; attempt++) {
			// A new activity for each try, so the wrong count must outlast the activity.
			SplashPassActi acti = Robolectric.buildActivity(SplashPassActi.class).setup().get();
			((EditText) acti.findViewById(R.id.password)).setText("99" + attempt + "0");
			Cursor rows = db.getMessagesByNumber(1002);
			// The fifth wrong try leaves the message; the sixth wipes it and closes the screen.
			assertEquals(attempt <= 5 ? 1 : 0, rows.getCount());
			rows.close();
			assertEquals(attempt == 6, acti.isFinishing());
		}
		db.close();

		SplashPassActi acti = Robolectric.buildActivity(SplashPassActi.class).setup().get();
		((EditText) acti.findViewById(R.id.password)).setText("1234");
		assertTrue(acti.isFinishing());
		// Result 1 is the answer for a right passcode.
		assertEquals(1, shadowOf(acti).getResultIntent().getIntExtra("result", 0));
	}

	@Test
	public void aDeviceWithAnSuFileIsRefused() throws Exception {
		// The check reads the real file system, so the file is created for real.
		File su = new File(Splash.SU_PATHS[0]);
		su.getParentFile().mkdirs();
		assertTrue(su.createNewFile());
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertTrue(splash.isFinishing());
		assertEquals(app.getString(R.string.cannot_use_tool), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		su.delete();
	}

	@Test
	@Config(qualifiers = "ko-rKP")
	public void aLaunchInTheKpRegionIsRefused() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertTrue(splash.isFinishing());
		assertEquals("Cannot use CODER in this area. ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPhoneWhoseWhoamiAnswersAnAppUserStarts() throws Exception {
		// The child's PATH is this folder alone, so whoami runs the script and su is not found.
		File bin = new File("target", "phone-bin");
		bin.mkdirs();
		File whoami = new File(bin, "whoami");
		Files.write(whoami.toPath(), "#!/bin/sh\necho u0_a123\n".getBytes());
		assertTrue(whoami.setExecutable(true));
		try (PhoneProcess phone = new PhoneProcess("490154203237518", bin.getAbsolutePath())) {
			// A number above zero shows the launch went through.
			assertTrue(Integer.parseInt(phone.call("launch")) > 0);
		}
	}
}

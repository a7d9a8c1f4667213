package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final String DEVICE_ID = "356938035643809";

	@Test
	public void passcodeChangeRefusesBadInputStoresAGoodOneAndTheListsStoreTheirValues() throws Exception {
		Phone phone = new Phone(DEVICE_ID);
		phone.firstLaunch();
		phone.menu(2);
		// A two-character passcode gives the length toast; a mismatched pair gives the re-enter
		// toast.
		phone.passcodeDialog("0000", "12", "12");
		assertEquals(phone.app.getString(R.string.changepass_char_name), ShadowToast.getTextOfLatestToast());
		phone.passcodeDialog("0000", "1234", "5678");
		assertEquals(phone.app.getString(R.string.changepass_reenter_name), ShadowToast.getTextOfLatestToast());

		MsgDBHandler db = MsgDBHandler.open(phone.app);
		db.insertMessage(1, 2001, 10, "m", "");
		// The count is checked before each try: the message survives five wrong current passcodes,
		// and the sixth wipes it.
		for (int wrong = 1; wrong <= 6; wrong++) {
			assertEquals(1, count(db));
			phone.passcodeDialog("9999", "1234", "1234");
			assertEquals(phone.app.getString(R.string.changepass_currenterror_name), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, count(db));

		// With nothing left to wipe, five more wrong tries still leave the right passcode
		// accepted.
		for (int wrong = 1; wrong <= 5; wrong++)
			phone.passcodeDialog("9999", "1234", "1234");
		phone.passcodeDialog("0000", "1234", "1234");
		// The key is the hex SHA-256 of device id + passcode; the preference stores the hash of
		// that key.
		String key = Aes.sha256Hex(DEVICE_ID + "1234");
		assertEquals(Aes.sha256Hex(key), phone.app.getSharedPreferences("coderseven", 0).getString("codersevena", ""));
		// The new key reaches cs.userKey later, hence the wait.
		assertTrue(phone.runUntil(10000, () -> key.equals(cs.userKey) && cs.p1Bytes.length == 270));
		db.insertMessage(1, 2001, 10, "m", "");
		// One wrong try after a success keeps the message, so a success resets the count.
		phone.passcodeDialog("9999", "5678", "5678");
		assertEquals(1, count(db));
		db.close();

		String[][] lists = { { "day_msg_title", "daymsgday", "7" }, { "diag_msg_title", "diag_select_pref", "2" },
				{ "voicecall_msg_title", "voice_call_pref", "1" } };
		for (String[] list : lists) {
			ListPreference pref = (ListPreference) phone.preference(phone.app.getString(
					phone.app.getResources().getIdentifier(list[0], "string", phone.app.getPackageName())));
			// The listener may refuse; as on a click, the value is stored only when it accepts.
			if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, list[2]))
				pref.setValue(list[2]);
			assertEquals(list[2], PreferenceManager.getDefaultSharedPreferences(phone.app).getString(list[1], ""));
		}
	}

	private static int count(MsgDBHandler db) {
		Cursor rows = db.getMessagesByNumber(2001);
		int n = rows.getCount();
		rows.close();
		return n;
	}
}

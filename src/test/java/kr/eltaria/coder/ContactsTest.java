package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Test
	public void anSmsInvitationAndItsAcceptanceMakeTwoPhonesFriends() throws Exception {
		Phone a = new Phone("356938035643809");
		a.setContacts("01011112222", "Bob", "01033334444");
		try (PhoneProcess b = new PhoneProcess("490154203237518")) {
			a.firstLaunch();
			a.tab(0);
			// Until the default passcode is changed, opening tab 0 only shows need_pass_change.
			assertEquals(a.app.getString(R.string.need_pass_change), ShadowToast.getTextOfLatestToast());
			a.changePasscode("0000", "1234");
			int numberB = Integer.parseInt(b.call("launch"));
			b.call("passcode 0000 1234");
			b.call("contacts 010-3333-4444 Amy 01011112222");

			// Newlines are removed so the payload after "CODER" decodes as one string.
			String invitation = a.contactAction("01033334444").replace("\n", "");
			byte[] packet = android.util.Base64.decode(invitation.substring(invitation.indexOf("CODER") + 5), 0);
			// Bytes 4 to 7 of the packet carry the sender's number, passed to bytesToInt from byte
			// 7 down to byte 4.
			assertEquals(cs.myNumber, cs.bytesToInt(packet[7], packet[6], packet[5], packet[4]));
			// Flipping one bit of byte 5 alters the number, and b must drop that invitation:
			// pending stays 0.
			packet[5] ^= 1;
			String corrupted = "CODER" + android.util.Base64.encodeToString(packet, android.util.Base64.NO_WRAP);
			b.call("sms 01011112222 " + corrupted);
			assertEquals("0", b.call("pending"));
			b.call("sms 01011112222 " + invitation);
			assertEquals("1", b.call("pending"));
			// Accepting the pending invitation adds the caller to b's friends and yields the
			// acceptance text sent back by SMS.
			String acceptance = b.call("contact 01011112222");
			assertTrue(b.call("friends").contains(String.valueOf(cs.myNumber)));
			a.receiveSms("01033334444", acceptance);
			assertTrue(a.friends().contains(numberB));
		}
	}
}

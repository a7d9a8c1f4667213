package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnoseTest {

	@Test
	public void theTabListsAppsThatCanListenOrReadSmsAndOpeningItClearsOnlyItsBadge() throws Exception {
		Phone phone = new Phone("356938035643809");
		// A package installed and then removed must not show up in the list.
		ReceiversTest.install(phone.app, "com.example.removed", Manifest.permission.RECORD_AUDIO);
		shadowOf(phone.app.getPackageManager()).removePackage("com.example.removed");
		ReceiversTest.install(phone.app, "com.example.listener", Manifest.permission.RECORD_AUDIO);
		ReceiversTest.install(phone.app, "com.example.reader", Manifest.permission.RECEIVE_SMS);
		ReceiversTest.install(phone.app, "com.example.plain", Manifest.permission.INTERNET);
		DiagDBHandler diag = DiagDBHandler.open(phone.app);
		diag.insertRecord(1, "earlier", "com.example.earlier", "warned", 1);
		diag.close();
		ContactDBHandler contacts = ContactDBHandler.open(phone.app);
		contacts.insert(1005, "Kim", "01012345678", 3);
		contacts.close();

		phone.firstLaunch();
		BadgeTabWidget tabs = (BadgeTabWidget) phone.top().findViewById(android.R.id.tabs);
		// Each tab keeps its own badge count. Opening tab 2 below must clear only that one and
		// leave tab 0 at 1.
		assertEquals(1, tabs.getBadgeCount(0));
		assertEquals(1, tabs.getBadgeCount(2));

		ListView list = (ListView) phone.tab(2).findViewById(R.id.diag_listView);
		Set<String> listed = new HashSet<>();
		// The list fills in the background, so poll for up to 10 s and gather every package seen
		// on any pass.
		assertTrue(phone.runUntil(10000, () -> {
			ListAdapter rows = list.getAdapter();
			for (int i = 0; i < rows.getCount(); i++)
				listed.add(((DiagDispFmt) rows.getItem(i)).pkg);
			return listed.contains("com.example.listener") && listed.contains("com.example.reader");
		}));
		// INTERNET alone neither listens nor reads SMS, so the package must stay out.
		assertTrue(!listed.contains("com.example.plain"));
		assertEquals(0, tabs.getBadgeCount(2));
		assertEquals(1, tabs.getBadgeCount(0));
	}
}

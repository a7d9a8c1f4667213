package kr.eltaria.coder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A second phone in its own process (started by PhoneProcess): the phone keeps running while its
 * user's commands arrive one a line on standard input; each answer is a line "@@ result".
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePhone {

	@Test
	public void serve() throws Exception {
		// The device id comes from -Dphone.device, set by PhoneProcess.
		Phone phone = new Phone(System.getProperty("phone.device"));
		LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null;)
					commands.add(line);
			} catch (Exception e) {
			}
			// The end of input, such as a closed parent pipe, becomes "quit", so the loop always
			// ends.
			commands.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			// A wait with no practical end: the phone keeps running until a command is queued.
			phone.runUntil(Long.MAX_VALUE / 4, () -> !commands.isEmpty());
			// At most three parts, so the last one keeps its spaces: "contacts Kim 1 2" gives w[2]
			// = "1 2".
			String[] words = commands.take().split(" ", 3);
			String answer;
			try {
				answer = run(phone, words);
			} catch (Throwable t) {
				// Failures are answered as "error …", so PhoneProcess.call fails at once instead
				// of timing out.
				answer = "error " + t;
			}
			System.out.println("@@ " + answer);
			// Flushed so the parent sees each answer without waiting for a buffer to fill.
			System.out.flush();
			// "quit" is answered like any command (default: ok) before serve returns.
			if (words[0].equals("quit"))
				return;
		}
	}

	private static String run(Phone phone, String[] w) throws Exception {
		switch (w[0]) {
		case "launch":
			phone.firstLaunch();
			return String.valueOf(cs.myNumber);
		case "passcode":
			phone.changePasscode(w[1], w[2]);
			return "ok";
		case "friend":
			phone.addFriend(w[1], w[2]);
			return "ok";
		case "send":
			phone.sendTexts(Integer.parseInt(w[1]), w[2].split("\\|"));
			return "ok";
		case "texts":
			return String.join("|", phone.texts(Integer.parseInt(w[1])));
		case "badge":
			return phone.badge(Integer.parseInt(w[1]));
		case "shows":
			return phone.shows().replace("\n", " ");
		case "click":
			phone.click(w[1]);
			return "ok";
		case "type":
			((android.widget.EditText) phone.view(w[1])).setText(w[2]);
			return "ok";
		case "pref":
			android.preference.PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString(w[1], w[2]).commit();
			return "ok";
		case "comments":
			return String.join("|", phone.comments());
		case "contacts":
			phone.setContacts(w[1], w[2].split(" "));
			return "ok";
		case "contact":
			return phone.contactAction(w[1]).replace("\n", "");
		case "sms":
			phone.receiveSms(w[1], w[2]);
			return "ok";
		case "pending":
			ContactDBHandler contacts = ContactDBHandler.open(phone.app);
			int pending = contacts.countPending();
			contacts.close();
			return String.valueOf(pending);
		case "friends":
			return phone.friends().toString();
		case "rssi":
			phone.setRssi(Integer.parseInt(w[1]));
			return "ok";
		default:
			return "ok";
		}
	}
}

package kr.eltaria.coder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts RemotePhone in a JVM of its own, with the same classes, library and server, and talks to
 * it; what the other phone prints goes to target/phone-DEVICE.log.
 */
final class PhoneProcess implements AutoCloseable {
	/**
	 * The child JVM, killed in close() if it outlives the grace time.
	 */
	private final Process process;
	private final PrintWriter in;
	private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

	PhoneProcess(String deviceId) throws IOException {
		this(deviceId, System.getenv("PATH"));
	}

	/** a phone whose commands (su, whoami) are looked up on that PATH */
	PhoneProcess(String deviceId, String path) throws IOException {
		// Surefire can leave only its own booter jar on java.class.path, so its full test class
		// path is taken when that property is set.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child runs RemotePhone through JUnitCore, so its phone is built by the same
		// Robolectric runner, and it uses this JVM's lookup URL.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", classPath, "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Drobolectric.usePreinstrumentedJars=false", "-Dphone.device=" + deviceId,
				"-Dkr.eltaria.coder.lookup=" + Phone.server().lookupUrl(), "org.junit.runner.JUnitCore",
				RemotePhone.class.getName());
		builder.environment().put("PATH", path);
		// With stderr merged, one reader drains everything, and a full error pipe cannot stall the
		// child.
		process = builder.redirectErrorStream(true).start();
		// The target folder must already exist; PrintWriter creates no folders.
		PrintWriter log = new PrintWriter(new File("target", "phone-" + deviceId + ".log"));
		in = new PrintWriter(process.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				// Only lines marked "@@ " are answers; all other output goes to the log.
				for (String line; (line = out.readLine()) != null;)
					if (line.startsWith("@@ "))
						answers.add(line.substring(3));
					else
						log.println(line);
			} catch (IOException e) {
			}
			log.close();
		});
		// A daemon, so a child that never closes its output cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/** one command to the other phone's user; its answer, within a minute and a half */
	String call(String command) throws InterruptedException {
		in.println(command);
		// Answers pair with commands only by order, so commands go one at a time and each waits
		// for its answer.
		String answer = answers.poll(90, TimeUnit.SECONDS);
		// Null here means no answer came within the 90 seconds.
		if (answer == null || answer.startsWith("error"))
			throw new AssertionError(command + ": " + answer);
		return answer;
	}

	/** whether the answer to a command holds a text; for the other phone's state inside runUntil */
	boolean has(String command, String part) {
		try {
			return call(command).contains(part);
		} catch (InterruptedException e) {
			// Inside runUntil, an interrupted wait counts as "not yet".
			return false;
		}
	}

	/** both phones launched, with a passcode, each the other's friend; returns this phone's number */
	int befriend(Phone a) throws InterruptedException {
		a.firstLaunch();
		a.changePasscode("0000", "1234");
		// A is launched and given its passcode first; the child's answer to launch is B's number.
		int number = Integer.parseInt(call("launch"));
		call("passcode 0000 1234");
		a.addFriend(String.valueOf(number), "B");
		call("friend " + cs.myNumber + " A");
		return number;
	}

	@Override
	public void close() throws Exception {
		in.println("quit");
		// "quit" lets RemotePhone answer and return; after 20 s the child is killed.
		if (!process.waitFor(20, TimeUnit.SECONDS))
			process.destroyForcibly();
	}
}

package kr.eltaria.coder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DemosTest {

	/**
	 * Polls at most 600 times, idling the main looper and then sleeping 50 ms, so it gives up
	 * after about 30 seconds. It returns the last check, so a timeout shows up as a false assert
	 * rather than an exception.
	 */
	private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}

	private static String text(Activity acti, int id) {
		return ((TextView) acti.findViewById(id)).getText().toString();
	}

	@Test
	public void theTextDemoEncryptsAndDecryptsATypedText() {
		TextTestActi acti = Robolectric.buildActivity(TextTestActi.class).setup().get();
		((EditText) acti.findViewById(R.id.editMsg)).setText("secret words 16!secret words 16!");
		acti.findViewById(R.id.TextSecondBtn).performClick();
		String hex = text(acti, R.id.encMsg);
		assertFalse(hex.isEmpty());
		// the two equal blocks of the text encrypt to different blocks
		assertNotEquals(hex.substring(hex.length() - 96, hex.length() - 64), hex.substring(hex.length() - 64, hex.length() - 32));
		acti.findViewById(R.id.TextThirdBtn).performClick();
		assertEquals("secret words 16!secret words 16!", text(acti, R.id.decMsg));
	}

	/** wider than 500 pixels: the strips hold a sample for each pixel */
	@Test
	@Config(qualifiers = "w640dp-h800dp")
	public void theVoiceDemoRecordsAndWritesTheEncryptedAndDecryptedFiles() throws Exception {
		CustomViewActi acti = Robolectric.buildActivity(CustomViewActi.class).setup().get();
		// This holds only under the width qualifier above. Without it the strip assertions below
		// would not test one sample per pixel.
		assertTrue(acti.findViewById(R.id.orgView).getWidth() > 500);
		acti.findViewById(R.id.firstBtn).performClick();
		// The record button is enabled again only once recording, encrypting and decrypting are
		// done, so the three files exist from here on.
		assertTrue(waitFor(() -> acti.findViewById(R.id.firstBtn).isEnabled()));
		File rec = new File(acti.getFilesDir(), "rec.pcm");
		File enc = new File(acti.getFilesDir(), "enc.pcm");
		File dec = new File(acti.getFilesDir(), "dec.pcm");
		assertTrue(rec.length() > 0 && enc.length() > 0);
		assertArrayEquals(Files.readAllBytes(rec.toPath()), Files.readAllBytes(dec.toPath()));
		byte[] sound = Files.readAllBytes(rec.toPath()), sealed = Files.readAllBytes(enc.toPath());
		// The recording's first two 16-byte blocks are equal. Unequal blocks in the encrypted
		// file, read 16 bytes further on, therefore do not come from different input.
		assertArrayEquals(Arrays.copyOfRange(sound, 0, 16), Arrays.copyOfRange(sound, 16, 32));
		assertFalse(Arrays.equals(Arrays.copyOfRange(sealed, 16, 32), Arrays.copyOfRange(sealed, 32, 48)));
	}

	@Test
	@Config(qualifiers = "ko")
	public void theManualAndTheSystemNoticeFollowTheLanguage() {
		// With the "ko" qualifier each screen must show its Korean text. The license is checked
		// for a name written in Latin letters.
		assertTrue(text(Robolectric.buildActivity(Manual.class).setup().get(), R.id.viewmanual).contains("암호화 메신저"));
		assertTrue(text(Robolectric.buildActivity(SystemActi.class).setup().get(), R.id.system_acti1).contains("코더"));
		assertTrue(text(Robolectric.buildActivity(License.class).setup().get(), R.id.viewmanual).contains("Opus"));
	}

	@Test
	public void theHomePageAndTheEmptyScreenOpenFromTheirIntents() {
		HomePageActi home = Robolectric.buildActivity(HomePageActi.class).setup().get();
		assertEquals("http://www.homepage.example", shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadedUrl());
		assertFalse(Robolectric.buildActivity(EmptyActi.class).setup().get().isFinishing());
	}
}

package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpFramesTest {

	@Test
	public void aReadWithAWholeFrameAndTheStartOfTheNextQueuesEachFrameOnce() throws Exception {
		// Two 12-byte frames: byte 2 holds the length, byte 3 the command.
		byte[] frames = new byte[24];
		for (int at = 0; at < frames.length; at += 12) {
			frames[at + 2] = 12;
			frames[at + 3] = 65;
			// The CRC covers bytes 2 to 11 and goes into bytes 0 and 1.
			byte[] crc = cs.crc16(0, frames, at + 2, 10);
			frames[at] = crc[0];
			frames[at + 1] = crc[1];
		}
		Method parse = TcpThreads.class.getDeclaredMethod("parseBuffer", byte[].class, int.class);
		parse.setAccessible(true);
		TcpThreads.packetQueue.clear();
		// 18 bytes: the whole first frame plus 6 of the second, so only one is queued.
		parse.invoke(null, Arrays.copyOf(frames, 300), 18);
		assertEquals(1, TcpThreads.packetQueue.size());
		// The second frame's last 6 bytes complete it; the first is not queued again.
		parse.invoke(null, Arrays.copyOfRange(frames, 18, 318), 6);
		assertEquals(2, TcpThreads.packetQueue.size());
	}
}

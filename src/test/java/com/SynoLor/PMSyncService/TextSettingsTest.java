/*
 * Checks how text reaches the scanner: labels as UTF-8 bytes, alert lines fitted to fixed
 * zero-filled fields in MS949, and the date and time as ASCII digits.
 */
package com.SynoLor.PMSyncService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

// Job 3: text settings.
public class TextSettingsTest extends ScannerTestBase {

	@Test
	public void labelsGoOutAsTheirEncodedBytes() throws Exception {
		connect();

		assertEquals(Result.Success, SendCommand.ScanSetPrefixLabel("é"));
		// é goes out as its two UTF-8 bytes C3 A9, not as one character code.
		assertArrayEquals(bytes(0x51, 0x1C, 0x0B, 0xC3, 0xA9), nextBody(0x51));
		assertEquals(Result.Success, SendCommand.ScanSetSuffixLabel("<ü>"));
		assertArrayEquals(bytes(0x51, 0x1C, 0x0C, '<', 0xC3, 0xBC, '>'), nextBody(0x51));
		// An empty label is one zero byte.
		assertEquals(Result.Success, SendCommand.ScanSetPrefixLabel(""));
		assertArrayEquals(bytes(0x51, 0x1C, 0x0B, 0x00), nextBody(0x51));
	}

	@Test
	public void alertTextIsFittedToItsFields() throws Exception {
		connect();

		// Seven two-byte characters do not fit 13 bytes: the line ends after six.
		assertEquals(Result.Success, SendCommand.SysSetAlertMessage(1, 2, "가나다라마바사", "OK"));
		byte[] body = nextBody(0x51);
		// Body: 0x51, 0x62, 0x06, the two numbers, then two 14-byte fields, 33 bytes in all; six
		// characters fill 12 bytes and two zeros follow.
		assertArrayEquals(bytes(0x51, 0x62, 0x06, 1, 2), Arrays.copyOf(body, 5));
		assertArrayEquals(concat("가나다라마바".getBytes("MS949"), new byte[2]), Arrays.copyOfRange(body, 5, 19));
		assertArrayEquals(concat("OK".getBytes(), new byte[12]), Arrays.copyOfRange(body, 19, 33));

		// 128 pixels a line: seven two-byte characters (16 each), or thirteen others (10 each).
		assertEquals(Result.Success,
				SendCommand.SysSetAlertMessageEx(3, 4, "가나다라마바사아", "ABCDEFGHIJKLMN", "", "x"));
		body = nextBody(0x51);
		// Five header bytes and four 20-byte fields make 85; of eight characters seven are kept,
		// 14 bytes and six zeros, and of fourteen letters thirteen.
		assertEquals(85, body.length);
		assertArrayEquals(bytes(0x51, 0x62, 0x07, 3, 4), Arrays.copyOf(body, 5));
		assertArrayEquals(concat("가나다라마바사".getBytes("MS949"), new byte[6]), Arrays.copyOfRange(body, 5, 25));
		assertArrayEquals(concat("ABCDEFGHIJKLM".getBytes(), new byte[7]), Arrays.copyOfRange(body, 25, 45));
		// The empty third line becomes a field of all zeros.
		assertArrayEquals(new byte[20], Arrays.copyOfRange(body, 45, 65));
		assertArrayEquals(concat("x".getBytes(), new byte[19]), Arrays.copyOfRange(body, 65, 85));
	}

	@Test
	public void dateTimeGoesOutAsItsDigits() throws Exception {
		connect();

		assertEquals(Result.Success, SendCommand.SysSetDateTime("20261212093005"));
		// Same command bytes as the date-time frame sent on connect, followed by the 14 digits as
		// ASCII.
		assertArrayEquals(concat(bytes(0x51, 0x64, 0x02), "20261212093005".getBytes()), nextBody(0x51));
	}
}

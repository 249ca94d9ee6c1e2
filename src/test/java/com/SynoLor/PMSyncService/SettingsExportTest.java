/*
 * Checks that SysGetDeviceSettings returns the settings payload as lowercase hex and that
 * SysSetDeviceSettings sends hex back as raw bytes, in frames too long for LL alone.
 */
package com.SynoLor.PMSyncService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

// Job 7: settings export and import.
public class SettingsExportTest extends ScannerTestBase {

	// 300 bytes, more than LL alone can count
	private static byte[] settings() {
		return settings(300);
	}

	private static byte[] settings(int length) {
		byte[] settings = new byte[length];
		for (int i = 0; i < settings.length; i++)
			settings[i] = (byte) (i * 7);
		return settings;
	}

	@Test
	public void exportGivesLowercaseHexOfAReplyUsingHL() throws Exception {
		scanner.setPayload(0x6C, 0x02, settings());
		connect();

		String exported = SendCommand.SysGetDeviceSettings();
		assertEquals(SendCommand.bytArrayToHex(settings()), exported);
		// The first six bytes are 0, 7, 14, 21, 28 and 35, each written as two lowercase hex
		// digits.
		assertEquals("00070e151c23", exported.substring(0, 12));
	}

	@Test
	public void checkedExportWithLLOf0x80OrMoreGivesItsHex() throws Exception {
		// 400 bytes and 4 of header: LL 0x94, HL 1
		scanner.setPayload(0x6C, 0x02, settings(400));
		connect();
		Protocol.LRCCalcEnable = true;

		assertEquals(SendCommand.bytArrayToHex(settings(400)), SendCommand.SysGetDeviceSettings());
	}

	@Test
	public void importSendsTheSettingsWhileConnected() throws Exception {
		connect();

		assertEquals(Result.Success, SendCommand.SysSetDeviceSettings(SendCommand.bytArrayToHex(settings())));
		byte[] frame = scanner.nextFrame(0x51);
		// 300 settings bytes and three header bytes make 303 = 47 + 1*256, so LL is 47 and HL is
		// 1.
		assertArrayEquals(bytes(0x02, 47, 1, 0x51, 0x6C, 0x01), Arrays.copyOf(frame, 6));
		assertArrayEquals(settings(), Arrays.copyOfRange(frame, 6, 306));

		chatService.stop();
		assertEquals(Result.NotConnected, SendCommand.SysSetDeviceSettings(SendCommand.bytArrayToHex(settings())));
	}
}

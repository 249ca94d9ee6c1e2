package com.SynoLor.PMSyncService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

// Job 7: settings export and import.
public class SettingsExportTest extends ScannerTestBase {

	// 300 bytes, more than LL alone can count
	private static byte[] settings() {
		byte[] settings = new byte[300];
		for (int i = 0; i < settings.length; i++)
			settings[i] = (byte) (i * 7);
		return settings;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	@Test
	public void exportGivesLowercaseHexOfAReplyUsingHL() throws Exception {
		scanner.setPayload(0x6C, 0x02, settings());
		connect();

		assertEquals(hex(settings()), SendCommand.SysGetDeviceSettings());
	}

	@Test
	public void importSendsTheSettingsWhileConnected() throws Exception {
		connect();

		assertEquals(Result.Success, SendCommand.SysSetDeviceSettings(hex(settings())));
		byte[] frame = scanner.nextFrame(0x51);
		assertArrayEquals(bytes(0x02, 47, 1, 0x51, 0x6C, 0x01), Arrays.copyOf(frame, 6));
		assertArrayEquals(settings(), Arrays.copyOfRange(frame, 6, 306));

		chatService.stop();
		assertEquals(Result.NotConnected, SendCommand.SysSetDeviceSettings(hex(settings())));
	}
}

/*
 * Checks the one-value setters against ScannerStandIn's result code: 0 gives Result.Success, 1
 * gives Result.Fail with message 7, and no reply fails after one resend.
 */
package com.SynoLor.PMSyncService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 2: one-value settings.
public class SettingsTest extends ScannerTestBase {

	@Test
	public void settersSucceedOnTheScannersOk() throws Exception {
		connect();

		assertEquals(Result.Success, SendCommand.ScanSetBeep(true));
		// Body: command type 0x51, the two command bytes, then the value, with true sent as 1.
		assertArrayEquals(bytes(0x51, 0x1C, 0x01, 0x01), nextBody(0x51));
		// Each command in a row sees its own reply.
		assertEquals(Result.Success, SendCommand.SysSetBeepVolume(3));
		assertEquals(Result.Success, SendCommand.BTSetPower(1));
		assertEquals(Result.Success, SendCommand.USBSetMode(2));
		assertEquals(Result.Success, SendCommand.NFCEnableTagType(4));
		assertEquals(Result.Success, SendCommand.ScanSetTrigger());
		assertEquals(Result.Success, SendCommand.SysFactoryReset());
	}

	@Test
	public void enablingTheScannerSendsOneAndLockingSendsZero() throws Exception {
		connect();

		// The same parameter byte 0x0F carries both settings: enabling writes 1 and locking writes
		// 0.
		assertEquals(Result.Success, SendCommand.ScanSetEnableScanner(true));
		assertArrayEquals(bytes(0x51, 0x1C, 0x0F, 0x01), nextBody(0x51));
		assertEquals(Result.Success, SendCommand.ScanSetLock(true));
		assertArrayEquals(bytes(0x51, 0x1C, 0x0F, 0x00), nextBody(0x51));
	}

	@Test
	public void errorReplyFailsWithMessage7() throws Exception {
		connect();
		scanner.setResultCode(1);

		assertEquals(Result.Fail, SendCommand.ScanSetBeep(false));
		awaitMessage(7);
	}

	@Test
	public void unansweredCommandFailsAfterItsRetry() throws Exception {
		connect();
		scanner.setSilent(true);

		// The scanner stays silent but keeps every frame, so the command is seen twice with the
		// same body before Fail comes back.
		assertEquals(Result.Fail, SendCommand.SysSetLanguage(1));
		assertArrayEquals(bytes(0x51, 0x64, 0x0F, 0x01), nextBody(0x51));
		assertArrayEquals(bytes(0x51, 0x64, 0x0F, 0x01), nextBody(0x51));
	}
}

/*
 * Checks how notifications reach the app's Handler and get acknowledged, automatically or by the
 * app, and how the batch download of stored scans starts and ends.
 */
package com.SynoLor.PMSyncService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// Jobs 8 and 9: receiving scans, and the batch download.
public class ScansTest extends ScannerTestBase {

	@Test
	public void scansReachTheHandlerAndAreAcknowledged() throws Exception {
		connect();

		// Each notification ID has its own Handler code: 1 gives 2, 2 gives 16, 3 gives 15 and 5
		// gives 18; each is answered with an 0x41 frame holding the ID and 0x00.
		scanner.sendNotification(1, "8801234567893".getBytes());
		assertArrayEquals("8801234567893".getBytes(), (byte[]) awaitMessage(2).obj);
		assertArrayEquals(bytes(0x41, 0x01, 0x00), nextBody(0x41));

		scanner.sendNotification(2, bytes(0x04, 0xA1, 0xB2));
		assertArrayEquals(bytes(0x04, 0xA1, 0xB2), (byte[]) awaitMessage(16).obj);
		assertArrayEquals(bytes(0x41, 0x02, 0x00), nextBody(0x41));

		scanner.sendNotification(3, "20261212093005,123".getBytes());
		assertArrayEquals("20261212093005,123".getBytes(), (byte[]) awaitMessage(15).obj);
		assertArrayEquals(bytes(0x41, 0x03, 0x00), nextBody(0x41));

		scanner.sendNotification(5, bytes(1));
		awaitMessage(18);
		assertArrayEquals(bytes(0x41, 0x05, 0x00), nextBody(0x41));

		// ASCII data is forwarded when it ends in 0x04, and acknowledged under the last NID.
		scanner.sendRaw(bytes('1', '2', '3', 0x04));
		// These bytes hold no STX, so BluetoothChatService's reader passes them to NotiASCII as
		// one run.
		assertArrayEquals(bytes('1', '2', '3', 0x04), (byte[]) awaitMessage(2).obj);
		assertArrayEquals(bytes(0x41, 0x05, 0x00), nextBody(0x41));
	}

	@Test
	public void withACKEnableOnlyTheAppAcknowledges() throws Exception {
		// With these extra arguments no date-time frame goes out on connect, so FirsConnect stays
		// false.
		SendCommand.SendCommandInit(chatService, handler, true, false);
		chatService.connect(device);
		assertFalse(BluetoothChatService.FirsConnect);

		scanner.sendNotification(1, "4006381333931".getBytes());
		awaitMessage(2);
		// The reply comes after the notification, so any automatic ACK would have gone out first.
		assertEquals(Result.Success, SendCommand.ScanSetBeep(true));
		assertArrayEquals(bytes(0x51, 0x1C, 0x01, 0x01), nextBody(0x51));

		// The app's code byte goes third: 1 after NID 1 for a barcode, 0 after NID 2 for NFC.
		SendCommand.BarcodeAKCMessage((byte) 1);
		assertArrayEquals(bytes(0x41, 0x01, 0x01), nextBody(0x41));
		SendCommand.NFCAKCMessage((byte) 0);
		assertArrayEquals(bytes(0x41, 0x02, 0x00), nextBody(0x41));
	}

	@Test
	public void batchDownloadEndsWithEND() throws Exception {
		connect();

		// BatchMode is 1 during the download; a NID 4 notification with no payload ends it,
		// reaching the app as <END> under code 15 while BatchMode returns to 0.
		assertEquals(Result.Success, SendCommand.SysRequestAllScanData());
		assertEquals(1, Protocol.BatchMode);
		scanner.sendNotification(3, "20261211170000,A1".getBytes());
		assertArrayEquals("20261211170000,A1".getBytes(), (byte[]) awaitMessage(15).obj);
		scanner.sendNotification(4, new byte[0]);
		assertArrayEquals("<END>".getBytes(), (byte[]) awaitMessage(15).obj);
		assertEquals(0, Protocol.BatchMode);
	}

	@Test
	public void storedScanWithLLOf0x80OrMoreArrivesIntact() throws Exception {
		connect();

		// 140 bytes plus type and NID make LL 142 = 0x8E, negative as a Java byte; the 147-byte
		// frame reads right only if LL is taken as unsigned.
		byte[] scan = new byte[140];
		for (int i = 0; i < scan.length; i++)
			scan[i] = (byte) ('0' + i % 10);
		assertEquals(Result.Success, SendCommand.SysRequestAllScanData());
		scanner.sendNotification(3, scan);
		assertArrayEquals(scan, (byte[]) awaitMessage(15).obj);
	}
}

/*
 * Checks the date-time frame that connect sends and that SendCommand refuses work after stop;
 * state 3 is STATE_CONNECTED and 0 the state after stop.
 */
package com.SynoLor.PMSyncService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

// Job 1: connect and set up.
public class ConnectTest extends ScannerTestBase {

	@Test
	public void connectSendsDateTimeAndStopEndsCommands() throws Exception {
		byte[] frame = connect();

		assertEquals(3, chatService.getState());
		// LL 0x11 = 17 counts the type, the two command bytes and 14 digits; with five framing
		// bytes the frame is 22 long, so ETX sits at 20 and the LRC at 21.
		assertArrayEquals(bytes(0x02, 0x11, 0x00, 0x51, 0x64, 0x02), Arrays.copyOf(frame, 6));
		assertEquals(0x03, frame[20]);
		assertEquals(Protocol.LRCCalculator(frame), frame[21]);
		String dateTime = new String(frame, 6, 14);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setLenient(false);
		// Non-lenient parsing rejects out-of-range digits, and the one-minute window allows for
		// the time between sending and checking.
		assertTrue(dateTime, Math.abs(format.parse(dateTime).getTime() - new Date().getTime()) < 60000);
		assertTrue(BluetoothChatService.FirsConnect);

		chatService.stop();
		assertEquals(0, chatService.getState());
		// Each return type has its own not-connected value: a Result, null for text and bytes, -1
		// for numbers.
		assertEquals(Result.NotConnected, SendCommand.ScanSetBeep(true));
		assertNull(SendCommand.BTGetMACAddress());
		assertNull(SendCommand.NFCGetDetectInfo());
		assertEquals(-1, SendCommand.SysGetBatteryStatus());
	}
}

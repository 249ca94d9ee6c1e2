/*
 * Checks that the symbology commands fail and send nothing until the scanner type is known, then
 * follow the type the scanner reports.
 */
package com.SynoLor.PMSyncService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 6: symbologies.
public class SymbologyTest extends ScannerTestBase {

	@Test
	public void symbologiesFollowTheScannerType() throws Exception {
		scanner.setPayload(0x64, 0x0E, bytes(3));
		connect();

		// No known scanner type: both fail and send nothing, so the next frame is the type request.
		assertEquals(Result.Fail, SendCommand.ScanEnableSymbologies(Protocol.CODE128));
		assertEquals(Result.Fail, SendCommand.ScanSetSymbologyOptions(5, bytes(1)));
		assertEquals(3, SendCommand.SysGetScannerType());
		assertArrayEquals(bytes(0x51, 0x64, 0x0E), nextBody(0x51));

		assertEquals(Result.Success, SendCommand.ScanEnableSymbologies(Protocol.CODE128 | Protocol.EAN13));
		// The combined mask goes out as four bytes after 0x10 0x03.
		assertArrayEquals(bytes(0x51, 0x10, 0x03, 0x00, 0x00, 0x02, 0x20), nextBody(0x51));
		assertEquals(Result.Success, SendCommand.ScanSetSymbologyOptions(5, bytes(1, 2)));
		// The symbology number goes in the parameter byte, followed by the option bytes as given.
		assertArrayEquals(bytes(0x51, 0x16, 0x05, 1, 2), nextBody(0x51));
		assertEquals(Result.Success, SendCommand.SE4710EnableSymbologies(Protocol.CODE39, 0x01000001));
		// SE4710EnableSymbologies sends two four-byte masks, high byte first: 0x01000001 becomes
		// 01 00 00 01.
		assertArrayEquals(bytes(0x51, 0x10, 0x04, 0, 0, 0, 0x40, 0x01, 0, 0, 0x01), nextBody(0x51));
	}
}

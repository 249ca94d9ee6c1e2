/*
 * Checks that the NFC commands return ScannerStandIn's payloads untouched, and how each command
 * lays out its arguments in the frame body.
 */
package com.SynoLor.PMSyncService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 10: NFC tag work.
public class NfcTest extends ScannerTestBase {

	@Test
	public void tagWorkGivesTheScannersData() throws Exception {
		scanner.setPayload(0x41, 0x01, bytes(0x01, 0x04, 0xDE, 0xAD, 0xBE, 0xEF));
		scanner.setPayload(0x42, 0x04, bytes(0x11, 0x22, 0x33, 0x44));
		scanner.setPayload(0x42, 0x05, bytes(0x55, 0x66));
		scanner.setPayload(0x43, 0x01, bytes(0x90, 0x00));
		scanner.setPayload(0x44, 0x01, bytes(0x6A, 0x82));
		connect();

		// The detect info comes back as the whole payload, with no leading bytes removed.
		assertArrayEquals(bytes(0x01, 0x04, 0xDE, 0xAD, 0xBE, 0xEF), SendCommand.NFCGetDetectInfo());
		assertEquals(Result.Success, SendCommand.NFCReadComplete());
		assertEquals(Result.Success, SendCommand.NFCMifareClassicSetKey(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF)));
		assertEquals(Result.Success, SendCommand.NFCMifareClassicAuthenticateBlock(4, (byte) 0x60));
		assertEquals(Result.Success, SendCommand.NFCMifareClassicAuthenticateSector(1, (byte) 0x61));
		assertArrayEquals(bytes(0x11, 0x22, 0x33, 0x44), SendCommand.NFCMifareClassicReadBlock(4));
		assertArrayEquals(bytes(0x55, 0x66), SendCommand.NFCMifareClassicReadSector(1));
		assertArrayEquals(bytes(0x90, 0x00), SendCommand.NFCTypeADataExchange(bytes(0x00, 0xA4, 0x04, 0x00)));
		assertArrayEquals(bytes(0x6A, 0x82), SendCommand.NFCTypeBDataExchange(bytes(0x00, 0xB0)));

		// These two skip the frames of NFCGetDetectInfo and NFCReadComplete, whose bodies are not
		// checked.
		nextBody(0x51);
		nextBody(0x51);
		assertArrayEquals(bytes(0x51, 0x42, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF), nextBody(0x51));
		// The key-type byte goes before the block or sector number, the reverse of the argument
		// order: (4, 0x60) becomes 0x60, 4.
		assertArrayEquals(bytes(0x51, 0x42, 0x02, 0x60, 4), nextBody(0x51));
		assertArrayEquals(bytes(0x51, 0x42, 0x03, 0x61, 1), nextBody(0x51));
		assertArrayEquals(bytes(0x51, 0x42, 0x04, 4), nextBody(0x51));
		assertArrayEquals(bytes(0x51, 0x42, 0x05, 1), nextBody(0x51));
		// The exchange data follows the command bytes exactly as given; the Type B frame is not
		// examined.
		assertArrayEquals(bytes(0x51, 0x43, 0x01, 0x00, 0xA4, 0x04, 0x00), nextBody(0x51));
	}
}

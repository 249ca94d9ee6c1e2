/*
 * Checks that SendCommand's device queries return what ScannerStandIn puts in each response
 * payload, keyed by command and parameter bytes: text comes back as strings, one byte or two-byte
 * counts as ints.
 */
package com.SynoLor.PMSyncService;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Jobs 4 and 5: device information and memory.
public class DeviceInfoTest extends ScannerTestBase {

	@Test
	public void deviceInformationComesFromTheReplies() throws Exception {
		scanner.setPayload(0x20, 0x0B, "001122334455".getBytes());
		scanner.setPayload(0x20, 0x0C, "BT 2.1".getBytes());
		scanner.setPayload(0x64, 0x04, "FW 1.07".getBytes());
		scanner.setPayload(0x64, 0x05, "SN12345".getBytes());
		scanner.setPayload(0x6A, 0x04, "PN-77".getBytes());
		scanner.setPayload(0x40, 0x03, "NFC 3.0".getBytes());
		scanner.setPayload(0x64, 0x03, bytes(64));
		scanner.setPayload(0x64, 0x0E, bytes(2));
		connect();

		assertEquals("001122334455", SendCommand.BTGetMACAddress());
		assertEquals("BT 2.1", SendCommand.BTGetFWVersion());
		assertEquals("FW 1.07", SendCommand.SysGetDeviceFWVersion());
		assertEquals("SN12345", SendCommand.SysGetDeviceSerialNumber());
		assertEquals("PN-77", SendCommand.SysGetPartNumber());
		assertEquals("NFC 3.0", SendCommand.NFCGetFWVersion());
		assertEquals(64, SendCommand.SysGetBatteryStatus());
		assertEquals(2, SendCommand.SysGetScannerType());
	}

	@Test
	public void memoryCountsAreBigEndian16Bit() throws Exception {
		// Counts are read high byte first: 0x01,0x2C gives 256 + 44 = 300, and 0x02,0xC8 gives 512
		// + 200 = 712.
		scanner.setPayload(0x60, 0x01, bytes(0x01, 0x2C));
		scanner.setPayload(0x60, 0x02, bytes(0x02, 0xC8));
		connect();

		assertEquals(300, SendCommand.SysGetNumberOfStoredBarcodes());
		assertEquals(712, SendCommand.SysGetFreeMemory());

		// Payloads are looked up on each answer, so a change after connect shows in the next
		// reply; 0x9C has its top bit set, and 0x9C*256 + 0x40 = 40000 only when that byte is
		// taken as unsigned.
		scanner.setPayload(0x60, 0x02, bytes(0x9C, 0x40));
		assertEquals(40000, SendCommand.SysGetFreeMemory());
	}
}

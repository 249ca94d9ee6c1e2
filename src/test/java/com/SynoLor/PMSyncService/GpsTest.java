/*
 * Checks that the GPS commands succeed and set Protocol.GPS_NMEA_POWER and GPS_NMEA_BYPASS to
 * match, then looks at the frames they sent.
 */
package com.SynoLor.PMSyncService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 11: GPS.
public class GpsTest extends ScannerTestBase {

	@Test
	public void gpsCommandsSetTheirFlags() throws Exception {
		connect();

		assertEquals(Result.Success, SendCommand.GPSSetPower(1));
		assertTrue(Protocol.GPS_NMEA_POWER);
		assertEquals(Result.Success, SendCommand.GPSSetBypassData(true));
		assertTrue(Protocol.GPS_NMEA_BYPASS);
		assertEquals(Result.Success, SendCommand.GPSReset());
		assertEquals(Result.Success, SendCommand.GPSSetBypassData(false));
		assertFalse(Protocol.GPS_NMEA_BYPASS);
		assertEquals(Result.Success, SendCommand.GPSSetPower(0));
		assertFalse(Protocol.GPS_NMEA_POWER);

		// connect() has already taken the date-time frame, so these are the first three command
		// bodies in order: power 1, bypass on, reset; the last two frames are not examined.
		assertArrayEquals(bytes(0x51, 0x50, 0x01, 1), nextBody(0x51));
		assertArrayEquals(bytes(0x51, 0x50, 0x03, 1), nextBody(0x51));
		assertArrayEquals(bytes(0x51, 0x50, 0x05), nextBody(0x51));
	}
}

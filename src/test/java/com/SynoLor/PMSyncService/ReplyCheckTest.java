/*
 * Checks that a reply with a wrong LRC is dropped with Handler message 10, and that a frame split
 * across reads is joined.
 */
package com.SynoLor.PMSyncService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import scanner.ScannerStandIn;

// Job 12: reply checking, and frames that arrive in pieces.
public class ReplyCheckTest extends ScannerTestBase {

	@Test
	public void replyWithWrongLrcIsDroppedWithMessage10() throws Exception {
		connect();
		Protocol.LRCCalcEnable = true;

		byte[] reply = ScannerStandIn.frame(bytes(0x52, 0x1C, 0x01, 0x00));
		// XOR with 0x5A changes the last byte, so the LRC no longer matches; no command is waiting
		// for this reply.
		reply[reply.length - 1] ^= 0x5A;
		scanner.sendRaw(reply);
		awaitMessage(10);

		// A reply with the right LRC still passes.
		assertEquals(Result.Success, SendCommand.ScanSetBeep(true));
	}

	@Test
	public void frameSplitAcrossTwoReadsIsJoined() throws Exception {
		connect();

		byte[] scan = ScannerStandIn.frame(concat(bytes(0x4E, 0x01), "9780201379624".getBytes()));
		// The first read holds only STX and LL, so the frame length is known only once HL arrives;
		// the pause lets the reader see the two sends apart.
		scanner.sendRaw(Arrays.copyOf(scan, 2));
		Thread.sleep(200);
		scanner.sendRaw(Arrays.copyOfRange(scan, 2, scan.length));
		assertArrayEquals("9780201379624".getBytes(), (byte[]) awaitMessage(2).obj);
	}
}

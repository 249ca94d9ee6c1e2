package com.SynoLor.PMSyncService;

import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scanner.ScannerStandIn;

// Joins the library as an app does: the app's Handler on a looper of its own, the real
// BluetoothChatService and SendCommandInit, with the scanner's stand-in at the far end.
@RunWith(RobolectricTestRunner.class)
public abstract class ScannerTestBase {
	/**
	 * Filled on the app's looper thread and drained by the test thread.
	 */
	protected final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
	protected HandlerThread appThread;
	protected Handler handler;
	protected BluetoothDevice device;
	protected ScannerStandIn scanner;
	protected BluetoothChatService chatService;

	@Before
	public void setUp() throws Exception {
		// Protocol's state is static and outlives a test.
		Protocol.ScannerType = 0;
		Protocol.LRCCalcEnable = false;
		Protocol.BatchMode = 0;
		// Reset so that a test sees only what its own connect sets.
		BluetoothChatService.FirsConnect = false;

		appThread = new HandlerThread("app");
		appThread.start();
		handler = new Handler(appThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A copy, because the looper recycles msg once handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		};
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// Made before the library connects, so it holds the socket streams that the library then
		// uses.
		scanner = new ScannerStandIn(device);
		chatService = new BluetoothChatService();
	}

	@After
	public void tearDown() {
		chatService.stop();
		appThread.quitSafely();
	}

	// Connects with SendCommandInit's defaults; returns the date-time frame sent on connect.
	protected byte[] connect() throws Exception {
		// Init comes before connect, which may already send the date and time through SendCommand.
		SendCommand.SendCommandInit(chatService, handler);
		chatService.connect(device);
		return scanner.nextFrame(0x51);
	}

	// The next Handler message with the given code.
	protected Message awaitMessage(int what) throws InterruptedException {
		Message msg;
		// Messages with other codes are thrown away and cannot be awaited later. Each poll waits
		// up to 5 s.
		while ((msg = messages.poll(5, TimeUnit.SECONDS)) != null) {
			if (msg.what == what)
				return msg;
		}
		fail("no Handler message " + what);
		return null;
	}

	// The bytes of the next frame of that type, from the type byte up to ETX.
	protected byte[] nextBody(int type) throws InterruptedException {
		byte[] frame = scanner.nextFrame(type);
		if (frame == null)
			fail("no frame of type " + type);
		// A frame is STX, LL, HL, body, ETX, LRC: index 3 drops the header and length - 2 drops
		// ETX and LRC.
		return Arrays.copyOfRange(frame, 3, frame.length - 2);
	}

	protected static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	protected static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}

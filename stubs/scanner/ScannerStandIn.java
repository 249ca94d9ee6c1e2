// The scanner's stand-in, under Robolectric: a plain stand-in for the device, not its firmware.
// It sits at the far end of the shadow Bluetooth socket that BluetoothChatService connects
// through, keeps every frame that the library writes, answers each command (0x51) with a
// response (0x52) and sends notifications or raw bytes when its caller asks. Every value it
// reports comes from its caller.

package scanner;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.SynoLor.PMSyncService.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ScannerStandIn {
	private final OutputStream mToApp;
	private final InputStream mFromApp;
	private final BlockingQueue<byte[]> mFrames = new LinkedBlockingQueue<byte[]>();
	private final Map<Integer, byte[]> mPayloads = new ConcurrentHashMap<Integer, byte[]>();
	private volatile int mResultCode = 0;
	private volatile boolean mSilent = false;

	/**
	 * Robolectric hands every caller in a test the same socket, so this is the one that the
	 * library connects through.
	 */
	public ScannerStandIn(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		mToApp = shadowOf(socket).getInputStreamFeeder();
		mFromApp = shadowOf(socket).getOutputStreamSink();

		// The thread stays alive, so the pipe never reports its write end dead.
		Thread reader = new Thread(this::readFrames, "ScannerStandIn");
		reader.setDaemon(true);
		reader.start();
	}

	// Payload of the response to CMD and PARA; none set gives an empty payload.
	public void setPayload(int cmd, int para, byte[] payload) {
		mPayloads.put((cmd & 0xff) << 8 | (para & 0xff), payload);
	}

	// Result code of every response: 0 ok, 1 error.
	public void setResultCode(int resultCode) {
		mResultCode = resultCode;
	}

	public void setSilent(boolean silent) {
		mSilent = silent;
	}

	/**
	 * The next kept frame of the given type (0x51 command, 0x41 acknowledgement), skipping
	 * others; null after 5 s without one.
	 */
	public byte[] nextFrame(int type) throws InterruptedException {
		byte[] frame;
		while ((frame = mFrames.poll(5, TimeUnit.SECONDS)) != null) {
			if (frame[3] == (byte) type)
				return frame;
		}
		return null;
	}

	public void sendNotification(int nid, byte[] payload) {
		byte[] body = new byte[payload.length + 2];
		body[0] = Protocol.MT_N;
		body[1] = (byte) nid;
		System.arraycopy(payload, 0, body, 2, payload.length);
		sendRaw(frame(body));
	}

	// Bytes as given: ASCII data, or a frame built by the caller.
	public void sendRaw(byte[] bytes) {
		synchronized (mToApp) {
			try {
				mToApp.write(bytes);
				mToApp.flush();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	// STX, LL, HL, body, ETX, LRC; LL + HL*256 counts the body.
	public static byte[] frame(byte[] body) {
		byte[] frame = new byte[body.length + 5];
		frame[0] = Protocol.STX;
		frame[1] = (byte) body.length;
		frame[2] = (byte) (body.length >> 8);
		System.arraycopy(body, 0, frame, 3, body.length);
		frame[body.length + 3] = Protocol.ETX;
		frame[body.length + 4] = Protocol.LRCCalculator(frame);
		return frame;
	}

	private void readFrames() {
		while (true) {
			int b = readByte();
			// Zero bytes and anything else outside a frame are skipped.
			if (b != Protocol.STX)
				continue;

			int ll = readByte();
			int hl = readByte();
			byte[] frame = new byte[ll + hl * 256 + 5];
			frame[0] = Protocol.STX;
			frame[1] = (byte) ll;
			frame[2] = (byte) hl;
			for (int i = 3; i < frame.length; i++)
				frame[i] = (byte) readByte();
			mFrames.add(frame);

			if (frame[3] == Protocol.MT_Q && !mSilent)
				answer(frame[4], frame[5]);
		}
	}

	private void answer(byte cmd, byte para) {
		byte[] payload = mPayloads.getOrDefault((cmd & 0xff) << 8 | (para & 0xff), new byte[0]);
		byte[] body = new byte[payload.length + 4];
		body[0] = Protocol.MT_R;
		body[1] = cmd;
		body[2] = para;
		body[3] = (byte) mResultCode;
		System.arraycopy(payload, 0, body, 4, payload.length);
		try {
			sendRaw(frame(body));
		} catch (UncheckedIOException e) {
			// The library has gone; nothing to answer.
		}
	}

	// One byte from the library. A pipe reports an error while the thread that wrote last has
	// ended; the next writer clears it, so wait for one.
	private int readByte() {
		while (true) {
			try {
				int b = mFromApp.read();
				if (b >= 0)
					return b;
			} catch (IOException e) {
				// no live writer yet
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}

package com.SynoLor.PMSyncService;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

// Serial-port link to the scanner. SendCommand writes through it, and its reader thread hands
// what arrives to SendCommand.PacketData and SendCommand.NotiASCII.
public class BluetoothChatService {
	// Serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// getState() values; SendCommand sends only in STATE_CONNECTED.
	private static final int STATE_NONE = 0;
	public static final int STATE_CONNECTED = 3;

	/**
	 * Set by SendCommand.SysSetDateTimeFirst once the date and time went out on connect.
	 */
	public static boolean FirsConnect = false;

	private volatile BluetoothSocket mSocket;
	private OutputStream mOutStream;
	private volatile int mState = STATE_NONE;

	public int getState() {
		return mState;
	}

	/**
	 * Returns once connected, or in state 0 when the connection failed. With Protocol.DateTime
	 * set, the date and time go out before it returns, so that the app's first command does not
	 * share their reply.
	 */
	public void connect(BluetoothDevice device) {
		// Closes any earlier socket first. Its reader then fails its read and ends, and
		// connectionLost leaves the new link alone.
		stop();
		try {
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			// Socket, stream and state change under the same lock that stop() and write() take, so
			// a writer never sees the new socket with the old stream.
			synchronized (this) {
				mSocket = socket;
				mOutStream = socket.getOutputStream();
				mState = STATE_CONNECTED;
			}
			// Started only after mSocket is set; otherwise its mmSocket != mSocket check would end
			// it after the first read.
			new ReaderThread(socket, socket.getInputStream()).start();
		} catch (IOException e) {
			Log.e("BluetoothChatService", "connect failed", e);
			// Clears a half-made connection even if the state already read connected, so a failed
			// connect always ends in state 0.
			stop();
			return;
		}

		// Runs after the reader has started, because the reply to this command arrives through it.
		if (Protocol.DateTime) {
			// 14 digits, yyyyMMddHHmmss
			SendCommand.SysSetDateTimeFirst(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
		}
	}

	public synchronized void stop() {
		mState = STATE_NONE;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e("BluetoothChatService", "close failed", e);
			}
		}
		// Cleared even when close throws, so later writes are dropped.
		mSocket = null;
		mOutStream = null;
	}

	/**
	 * The reader thread (acknowledgements) and the app's thread may write at the same time; each
	 * buffer goes out whole.
	 */
	public void write(byte[] buffer) {
		BluetoothSocket socket;
		OutputStream out;
		// Both fields are taken together under the lock, then written outside it, so a slow write
		// does not hold up stop() or connect().
		synchronized (this) {
			socket = mSocket;
			out = mOutStream;
		}
		// Not connected: the buffer is dropped without an error.
		if (out == null)
			return;

		// Locks the stream rather than this, so two writers never interleave their bytes.
		synchronized (out) {
			try {
				out.write(buffer);
				out.flush();
			} catch (IOException e) {
				Log.e("BluetoothChatService", "write failed", e);
				// Passes the socket it wrote to, so a failure on a replaced connection does not
				// stop the current one.
				connectionLost(socket);
			}
		}
	}

	private synchronized void connectionLost(BluetoothSocket socket) {
		// A reader of an earlier connection must not stop the current one.
		if (socket == mSocket)
			stop();
	}

	private class ReaderThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final ByteArrayOutputStream mmFrame = new ByteArrayOutputStream();
		private int mmFrameLength = 0;

		ReaderThread(BluetoothSocket socket, InputStream inStream) {
			mmSocket = socket;
			mmInStream = inStream;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;

			while (true) {
				try {
					bytes = mmInStream.read(buffer);
				} catch (IOException e) {
					bytes = -1;
				}
				// Ends when the stream ends or fails, or when this reader's socket is no longer
				// the current one.
				if (bytes < 0 || mmSocket != mSocket)
					break;
				split(buffer, bytes);
			}
			connectionLost(mmSocket);
		}

		// A frame starts with STX and is LL + HL*256 + 5 bytes long; it may arrive over several
		// reads. Bytes that do not start a frame go to NotiASCII, one run per read.
		private void split(byte[] buffer, int bytes) {
			int i = 0;
			while (i < bytes) {
				if (mmFrame.size() == 0 && buffer[i] != Protocol.STX) {
					int start = i;
					while (i < bytes && buffer[i] != Protocol.STX)
						i++;
					SendCommand.NotiASCII(Arrays.copyOfRange(buffer, start, i));
					continue;
				}

				// Once a frame has begun, every byte counts toward its length, STX included.
				mmFrame.write(buffer[i++]);
				// Length is known once STX, LL and HL are in. For example, LL 47 and HL 1 give 47
				// + 256 + 5 = 308 bytes.
				if (mmFrame.size() == 3) {
					byte[] head = mmFrame.toByteArray();
					mmFrameLength = (head[1] & 0xff) + (head[2] & 0xff) * 256 + 5;
				}
				if (mmFrame.size() >= 3 && mmFrame.size() == mmFrameLength) {
					SendCommand.PacketData(mmFrame.toByteArray());
					mmFrame.reset();
				}
			}
		}
	}
}

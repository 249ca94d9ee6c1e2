/*
 * Builds framed command packets, sends them through BluetoothChatService and waits for the answer,
 * all through static members, so SendCommandInit must run before any command. Each command fills a
 * byte array as STX, LL, HL, message type, CMD, PARA, data, ETX and LRC, checks that the service
 * reports STATE_CONNECTED, writes the frame (usually after a five-byte zero preamble) and then
 * busy-waits on a static field of Protocol. Incoming frames go to PacketData: notifications are
 * copied out, posted to mHandler and, unless mACKEnable is set, acknowledged; responses are
 * checked and passed to ProcessPacketData, which stores the result or payload in the Protocol
 * field that the waiting command polls. Because the waits spin on the calling thread, PacketData
 * has to run on another thread for any command to see its reply. Most commands retry once after
 * 200 ms and return Result.Success, Fail or NotConnected, or null or -1 for queries.
 */
package com.SynoLor.PMSyncService;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Frame layout: STX(0x02), LL, HL, message type, CMD, PARA, data..., ETX(0x03), LRC
public class SendCommand {
	public static Context mContext;
	/**
	 * Every command calls getState and write on this service. While it is null, the command
	 * methods end in their catch blocks and report Fail, null or -1. NotificationACK and the two
	 * manual ACK senders have no catch block, so for them a null service throws to the caller.
	 */
	public static BluetoothChatService mBluetoothChatService;
	/**
	 * Receives every message posted here: what 2 for NID_BARCODE_VAL payloads and NotiASCII
	 * buffers, 16 for NID_NFC_VAL, 15 for notification IDs 3 and 4, 18 for ID 5, 7 when a command
	 * gets an error response, and 10 for barcode or NFC payloads that fail to copy and for
	 * responses that fail the LRC check or throw.
	 */
	public static Handler mHandler;
	/**
	 * When false, each handled notification except the ID 4 end marker is acknowledged
	 * automatically through NotificationACK. When true, the app has to acknowledge notifications
	 * itself, for example with BarcodeAKCMessage or NFCAKCMessage.
	 */
	public static boolean mACKEnable = false;

	/**
	 * Wait limits in milliseconds for the polling loops. The 3 s value is used only by
	 * GetScannerType, and SysResetMemory passes its own 18000 directly.
	 */
	private final static int RECEIVE_TIMEOUT_3S = 3000;
	/**
	 * The default wait for acknowledgements and for queried values.
	 */
	private final static int RECEIVE_TIMEOUT_5S = 5000;
	/**
	 * Used by SysSetDeviceSettings, whose frame may be longer than 255 bytes.
	 */
	private final static int RECEIVE_TIMEOUT_10S = 10000;
	/**
	 * Used by the settings export and by the symbology commands.
	 */
	private final static int RECEIVE_TIMEOUT_20S = 20000;

	public static int ProtocolResult;

	/**
	 * Stores the service and handler that every command and notification path uses, and chooses
	 * between automatic acknowledgement (false) and acknowledgement by the app (true).
	 * DateTimeEnable ends up in the shared Protocol.DateTime flag.
	 */
	public static void SendCommandInit(BluetoothChatService BTChatService, Handler handler, boolean ACKEnable,
			boolean DateTimeEnable) {
		mBluetoothChatService = BTChatService;
		mHandler = handler;
		mACKEnable = ACKEnable;
		Protocol.DateTime = DateTimeEnable;
	}

	/**
	 * Short form: automatic acknowledgement stays on, because mACKEnable is false, and
	 * Protocol.DateTime is forced to true.
	 */
	public static void SendCommandInit(BluetoothChatService BTChatService, Handler handler) {
		mBluetoothChatService = BTChatService;
		mHandler = handler;
		mACKEnable = false;
		Protocol.DateTime = true;
	}

	/**
	 * Lower-case hex with two digits per byte, used for logging and for the SysGetDeviceSettings
	 * result. The & 0xff turns the signed byte into 0..255 first, so {0x0A, (byte) 0xFF} gives
	 * "0aff".
	 */
	static String bytArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder();
		for (byte b : a) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/*********************************************************/
	/********************* Scan Commands *********************/
	/*********************************************************/

	// Beep
	public static Result ScanSetBeep(boolean BeepEnable) {
		// The frame is 9 bytes: STX, LL, HL, message type, CMD, PARA, one data byte, ETX, LRC. LL
		// is 3 plus the data length and HL is its high byte, so one data byte gives LL 4 and a
		// frame of LL + 5 = 9 bytes. PacketData uses the same LL + HL*256 + 4 rule to find a
		// reply's LRC.
		byte[] buffer = new byte[9];
		// Booleans go on the wire as 1 for true and 0 for false.
		int i = BeepEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			// The chained assignments also overwrite the shared Protocol.LL, HL, CMD and PARA
			// fields, so those fields hold values from the last frame built by any command.
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			// CMD 0x1C is shared by the single-byte scan settings that follow; PARA selects the
			// setting, here 0x01.
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x01;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			// The checksum is taken after ETX is in place, while the last slot is still 0, and is
			// then stored in that slot.
			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			// Nothing is written unless the service reports STATE_CONNECTED; in the other case the
			// method returns NotConnected at once, without waiting.
			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				// BTWrite first sends a five-byte zero preamble and pauses 200 ms, then writes the
				// frame.
				BTWrite(buffer);

				int result;
				// ResponseMSG returns 0 when Protocol.Response_Result shows success, 1 on an error
				// response and 2 after 5 s with no reply. Only 0 ends the method here.
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					// After an error or a timeout, the same frame is sent once more after 200 ms.
					// An interrupt only shortens the pause.
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				// A second non-zero result is reported as Fail, whether it was an error or a
				// timeout.
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			// Any exception, such as a null service, is reported as Fail.
			return Result.Fail;
		}
	}

	// LED
	public static Result ScanSetLED(boolean LEDEnable) {
		// Same exchange as ScanSetBeep, with PARA 0x02: one boolean data byte, up to two sends and
		// 5 s per wait.
		byte[] buffer = new byte[9];
		int i = LEDEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x02;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Success Vibration
	public static Result SysSetScanSuccessVibration(int VibraotorSuccess) {
		// Alias with no logic of its own; it returns whatever SysSetVibratorSuccess returns.
		return SysSetVibratorSuccess(VibraotorSuccess);
	}

	public static Result SysSetVibratorSuccess(int VibraotorSuccess) {
		// Uses PARA 0x03 under CMD 0x1C, with the int sent as one byte.
		byte[] buffer = new byte[9];
		int i = VibraotorSuccess;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x03;
			// (byte) keeps only the low 8 bits. 3 is sent as 0x03, but 259 is also sent as 0x03,
			// and -1 is sent as 0xFF.
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Fail Vibration
	public static Result SysSetScanFailVibration(int VibraotorFail) {
		// Alias with no logic of its own; it returns whatever SysSetVibratorFail returns.
		return SysSetVibratorFail(VibraotorFail);
	}

	public static Result SysSetVibratorFail(int VibraotorFail) {

		// Uses PARA 0x12 of the CMD 0x1C group; otherwise the exchange matches
		// SysSetVibratorSuccess.
		byte[] buffer = new byte[9];
		int i = VibraotorFail;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x12;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Trigger Timeout
	public static Result ScanSetTriggerTimeout(int TriggerTimeout) {
		// Uses PARA 0x04. The timeout travels as a single byte, so only 0 to 255 arrive intact;
		// 300, for example, arrives as 44.
		byte[] buffer = new byte[9];
		int i = TriggerTimeout;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x04;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Enable Autoscan
	public static Result ScanEnableAutoScan(boolean AutoscanEnable) {
		// Uses PARA 0x05 with a boolean data byte.
		byte[] buffer = new byte[9];
		int i = AutoscanEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x05;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Autoscan Timeinterval
	public static Result ScanSetAutoScanTimeInterval(int Timeinterval) {
		// Uses PARA 0x06; the interval is cut to its low byte like the other int settings.
		byte[] buffer = new byte[9];
		int i = Timeinterval;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x06;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Power Save Mode
	public static Result ScanSetPowerSaveMode(int PowerSaveMode) {
		// Uses PARA 0x07; the mode number is sent as one byte.
		byte[] buffer = new byte[9];
		int i = PowerSaveMode;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x07;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Powersave Timeout
	public static Result ScanSetPowerSaveTimeout(int PowerSaveTimeout) {
		// Uses PARA 0x08. The value is sent as one byte, so 256 would go out as 0.
		byte[] buffer = new byte[9];
		int i = PowerSaveTimeout;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x08;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Scan Terminator
	public static Result ScanSetTerminator(int Terminator) {
		// Uses PARA 0x09; the terminator code is sent as one byte.
		byte[] buffer = new byte[9];
		int i = Terminator;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x09;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Transmit Barcode ID
	public static Result ScanSetTransmitBarcodeID(boolean BarcodeIDEnable) {
		// Uses PARA 0x0A with a boolean data byte.
		byte[] buffer = new byte[9];
		int i = BarcodeIDEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x0A;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Prefix Label
	public static Result ScanSetPrefixLabel(String Prefix) {
		try {
			// The data is the prefix bytes, or a single 0x00 when Prefix is null or empty, so the
			// frame is 8 plus the data length either way. An empty prefix gives a 9-byte frame
			// with LL 4.
			byte[] PrefixBuffer = null;
			int PrefixLength = 0;
			boolean bNullBuf = false;
			int bufOffset = 0;
			if (Prefix != null && Prefix.length() != 0) {
				PrefixBuffer = Prefix.getBytes();
				// The length counts the bytes of the default-charset encoding, which the copy
				// takes.
				PrefixLength = PrefixBuffer.length;
			} else {
				PrefixLength = 1;
				bNullBuf = true;
			}
			byte[] buffer = new byte[8 + PrefixLength];

			buffer[0] = Protocol.STX;
			// (byte) keeps the low 8 bits of 3 plus the length, while HL stays 0. "AB" gives LL 5
			// and a 10-byte frame.
			buffer[1] = Protocol.LL = (byte) (0x03 + PrefixLength);

			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x0B;
			if (bNullBuf == false) {
				// Copies the encoded prefix into bytes 6 onward. bufOffset ends equal to
				// PrefixLength, which puts ETX and LRC right after the prefix.
				for (bufOffset = 0; bufOffset < PrefixLength; bufOffset++) {
					buffer[6 + bufOffset] = PrefixBuffer[bufOffset];
				}

				buffer[6 + bufOffset] = Protocol.ETX;

				byte LRC = Protocol.LRCCalculator(buffer);
				buffer[7 + bufOffset] = LRC;
			} else {
				// Empty prefix: a single 0x00 data byte, ETX at 7 and LRC at 8.
				buffer[6] = 0x00;
				buffer[7] = Protocol.ETX;

				byte LRC = Protocol.LRCCalculator(buffer);
				buffer[8] = LRC;
			}
			// Same send, wait and single retry as ScanSetBeep, with 5 s per wait.
			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}

		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Suffix Label
	public static Result ScanSetSuffixLabel(String Suffix) {
		try {
			// Built like ScanSetPrefixLabel, but with PARA 0x0C: the suffix's default-charset
			// bytes, or one 0x00 byte when the suffix is null or empty.
			byte[] SuffixBuffer = null;
			int SuffixLength = 0;
			boolean bNullBuf = false;
			int bufOffset = 0;
			if (Suffix != null && Suffix.length() != 0) {
				// The byte length, not the character count, sizes the frame, so a character
				// encoded in two bytes adds two to LL.
				SuffixBuffer = Suffix.getBytes();
				SuffixLength = SuffixBuffer.length;
			} else {
				SuffixLength = 1;
				bNullBuf = true;
			}
			byte[] buffer = new byte[8 + SuffixLength];

			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = (byte) (0x03 + SuffixLength);

			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x0C;

			if (bNullBuf == false) {
				for (bufOffset = 0; bufOffset < SuffixLength; bufOffset++) {
					buffer[6 + bufOffset] = SuffixBuffer[bufOffset];
				}

				buffer[6 + bufOffset] = Protocol.ETX;

				byte LRC = Protocol.LRCCalculator(buffer);
				buffer[7 + bufOffset] = LRC;
			} else {
				// Empty suffix: a single 0x00 data byte, ETX at 7 and LRC at 8.
				buffer[6] = 0x00;
				buffer[7] = Protocol.ETX;

				byte LRC = Protocol.LRCCalculator(buffer);
				buffer[8] = LRC;
			}
			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}

		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Linear Security Level
	public static Result ScanSetLinearSecurityLevel(int SecurityLevel) {
		// Uses PARA 0x0D; the level is sent as one byte.
		byte[] buffer = new byte[9];
		int i = SecurityLevel;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x0D;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Inverse 1D
	public static Result ScanSetInverse1D(int Inverse1D) {
		// Uses PARA 0x0E; the value is sent as one byte.
		byte[] buffer = new byte[9];
		int i = Inverse1D;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x0E;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Enable Scanner
	public static Result ScanSetEnableScanner(boolean ScanEnable) {
		// Passes the negation, so enabling sends lock = false, which ScanSetLock puts on the wire
		// as 1.
		return ScanSetLock(!ScanEnable);
	}

	public static Result ScanSetLock(boolean ScanLock) {
		byte[] buffer = new byte[9];

		try {
			// The wire value is inverted: lock true sends 0 and false sends 1.
			// ScanSetEnableScanner passes the opposite of its flag.
			int i = ScanLock ? 1 : 0;
			if (i == 0)
				i = 1;
			else
				i = 0;

			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			// Uses PARA 0x0F of CMD 0x1C.
			buffer[5] = Protocol.PARA = 0x0F;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				// Instead of BTWrite, the preamble and the frame are written separately, with an
				// extra 50 ms pause before the wait starts. Both tries do this, so each try takes
				// at least 250 ms before waiting.
				NullSendWrite();

				mBluetoothChatService.write(buffer);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				NullSendWrite();

				mBluetoothChatService.write(buffer);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Redundancy Level
	public static Result ScanSetRedundancyLevel(int RedundancyLevel) {
		// Uses PARA 0x10; the level is sent as one byte.
		byte[] buffer = new byte[9];
		int i = RedundancyLevel;

		try {

			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x10;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Security Level
	public static Result ScanSetSecurityLevel(int SecurityLevel) {
		// Uses PARA 0x11, which is separate from the PARA 0x0D used by ScanSetLinearSecurityLevel.
		byte[] buffer = new byte[9];
		int i = SecurityLevel;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x11;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Pick List Mode
	public static Result ScanSetPickListMode(boolean PickListModeEnable) {
		// Uses PARA 0x13 with a boolean data byte.
		byte[] buffer = new byte[9];
		int i = PickListModeEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x13;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Scan Angle
	public static Result ScanSetScanAngle(int ScanAngle) {
		// Uses PARA 0x14; the angle is sent as one byte.
		byte[] buffer = new byte[9];
		int i = ScanAngle;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x14;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Adaptive Scanning
	public static Result ScanSetAdaptiveScanning(boolean AdaptiveScanningEnable) {
		// Uses PARA 0x15 with a boolean data byte.
		byte[] buffer = new byte[9];
		int i = AdaptiveScanningEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1C;
			buffer[5] = Protocol.PARA = 0x15;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Trigger
	public static Result ScanSetTrigger() {
		// A command with no data byte: 8 bytes, LL 3, ETX at 6 and LRC at 7, under CMD 0x1E with
		// PARA 0x05. It is acknowledged through Response_Result like the settings.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1E;
			buffer[5] = Protocol.PARA = 0x05;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Wedge Storage
	public static Result ScanSetWedgeStore(int WedgeStore) {
		// CMD 0x1E, PARA 0x01, with the storage mode sent as one byte.
		byte[] buffer = new byte[9];
		int i = WedgeStore;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1E;
			buffer[5] = Protocol.PARA = 0x01;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Data Format
	public static Result ScanSetDataFormat(int DataFormat) {
		// CMD 0x1E, PARA 0x02; the format code is sent as one byte.
		byte[] buffer = new byte[9];
		int i = DataFormat;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1E;
			buffer[5] = Protocol.PARA = 0x02;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Handshake
	public static Result ScanSetHandshake(boolean HandshakeEnable) {
		// CMD 0x1E, PARA 0x03, with a boolean data byte.
		byte[] buffer = new byte[9];
		int i = HandshakeEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1E;
			buffer[5] = Protocol.PARA = 0x03;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Check Duplicate
	public static Result ScanSetCheckDuplicate(boolean CheckDuplicateEnable) {
		// CMD 0x1E, PARA 0x04, with a boolean data byte.
		byte[] buffer = new byte[9];
		int i = CheckDuplicateEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x1E;
			buffer[5] = Protocol.PARA = 0x04;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	/******************************************************/
	/********************* BT Commands ********************/
	/******************************************************/

	// Request MAC Address
	public static String BTGetMACAddress() {
		// Query with no data (LL 3, CMD 0x20, PARA 0x0B). The answer is not read from
		// Response_Result but from Protocol.BLUETOOTH_GetMACAdress, which ProcessPacketData fills
		// from the reply's payload.
		byte[] buffer = new byte[8];
		byte[] MACAddress = null;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x20;
			buffer[5] = Protocol.PARA = 0x0B;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				// Waits up to 5 s. A null result means no reply arrived and leads to the single
				// resend.
				MACAddress = GetMACAddress();
				if (MACAddress == null) {

					// Resend
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					BTWrite(buffer);

					MACAddress = GetMACAddress();
					if (MACAddress == null) {
						return null;
					} else {
						// The payload bytes are decoded with the platform default charset. The
						// method returns null when not connected, after two timeouts, or on any
						// exception.
						String U_MACAddress = new String(MACAddress, 0, MACAddress.length);
						return U_MACAddress;
					}
				} else {
					String U_MACAddress = new String(MACAddress, 0, MACAddress.length);
					return U_MACAddress;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] GetMACAddress() {
		// A timeout returns null.
		byte[] MACAdress = null;

		long tick = System.currentTimeMillis();

		// Spins without sleeping until the field is set or 5 s pass, so the reply has to be stored
		// by another thread.
		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.BLUETOOTH_GetMACAdress != null) {
				MACAdress = Protocol.BLUETOOTH_GetMACAdress;
				break;
			}
		}

		// Clears the shared slot after each wait, whether or not a value was taken, so the next
		// request starts with no value.
		Protocol.BLUETOOTH_GetMACAdress = null;
		return MACAdress;
	}

	// Request FW Version
	public static String BTGetFWVersion() {
		// Same query pattern as BTGetMACAddress, with PARA 0x0C, reading
		// Protocol.BLUETOOTH_GetFirmwareVersion through GetFWVersion.
		byte[] buffer = new byte[9];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x20;
			buffer[5] = Protocol.PARA = 0x0C;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			byte[] FirmwareVersion = null;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				FirmwareVersion = GetFWVersion();
				if (FirmwareVersion == null) {

					// Resend
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					BTWrite(buffer);
					FirmwareVersion = GetFWVersion();
					if (FirmwareVersion == null) {
						return null;
					} else {
						// Decoded with the default charset, like the other string queries.
						String U_FWVersion = new String(FirmwareVersion, 0, FirmwareVersion.length);
						return U_FWVersion;
					}
				} else {
					String U_FWVersion = new String(FirmwareVersion, 0, FirmwareVersion.length);
					return U_FWVersion;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same 5 s spin-and-clear as GetMACAddress, but on the firmware-version slot.
	 */
	private static byte[] GetFWVersion() {
		byte[] FirmwareVersion = null;
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.BLUETOOTH_GetFirmwareVersion != null) {
				FirmwareVersion = Protocol.BLUETOOTH_GetFirmwareVersion;
				break;
			}
		}

		Protocol.BLUETOOTH_GetFirmwareVersion = null;
		return FirmwareVersion;
	}

	// Connect alert
	public static Result BTSetConnectAlert(boolean ConnectAlertEnable) {
		// CMD 0x20 also carries settings: PARA 0x0E with a boolean data byte, answered through
		// Response_Result like the scan settings.
		byte[] buffer = new byte[9];
		int i = ConnectAlertEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x20;
			buffer[5] = Protocol.PARA = 0x0E;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Disconnect button
	public static Result BTSetDisconnectButton(boolean DisconnectButtonEnable) {
		// CMD 0x20, PARA 0x10, with a boolean data byte.
		byte[] buffer = new byte[9];
		int i = DisconnectButtonEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x20;
			buffer[5] = Protocol.PARA = 0x10;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// BT Power
	public static Result BTSetPower(int PowerEnable) {
		// CMD 0x22, PARA 0x01; the int is sent as one byte.
		byte[] buffer = new byte[9];
		int i = PowerEnable;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x22;
			buffer[5] = Protocol.PARA = 0x01;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// USB Mode
	public static Result USBSetMode(int USBMode) {
		// CMD 0x30, PARA 0x01; the mode is sent as one byte.
		byte[] buffer = new byte[9];
		int i = USBMode;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x30;
			buffer[5] = Protocol.PARA = 0x01;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	/******************************************************/
	/********************* NFC Commands *******************/
	/******************************************************/

	// RFID Power
	public static Result NFCSetPower(int PowerEnable) {
		// CMD 0x40 groups the NFC settings; here PARA 0x01, with the value sent as one byte.
		byte[] buffer = new byte[9];
		int i = PowerEnable;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x40;
			buffer[5] = Protocol.PARA = 0x01;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Enable RFID Tag Type
	public static Result NFCEnableTagType(int TagType) {
		// CMD 0x40, PARA 0x02; the tag type is sent as one byte.
		byte[] buffer = new byte[9];
		int i = TagType;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x40;
			buffer[5] = Protocol.PARA = 0x02;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Request NFC FW Version
	public static String NFCGetFWVersion() {
		// Query with no data under CMD 0x40, PARA 0x03. ProcessPacketData stores the reply in
		// Protocol.NFC_GetFirmwareVersion.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x40;
			buffer[5] = Protocol.PARA = 0x03;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			byte[] FirmwareVersion = null;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				// Up to 5 s per try and two tries. Null after both tries gives null; a reply is
				// decoded with the default charset.
				FirmwareVersion = NFCFWVersion();
				if (FirmwareVersion == null) {

					// Resend
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					BTWrite(buffer);
					FirmwareVersion = NFCFWVersion();
					if (FirmwareVersion == null) {
						return null;
					} else {
						String U_FWVersion = new String(FirmwareVersion, 0, FirmwareVersion.length);
						return U_FWVersion;
					}
				} else {
					String U_FWVersion = new String(FirmwareVersion, 0, FirmwareVersion.length);
					return U_FWVersion;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 5 s spin-and-clear wait on the NFC firmware slot.
	 */
	private static byte[] NFCFWVersion() {
		byte[] FirmwareVersion = null;
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.NFC_GetFirmwareVersion != null) {
				FirmwareVersion = Protocol.NFC_GetFirmwareVersion;
				break;
			}
		}

		Protocol.NFC_GetFirmwareVersion = null;
		return FirmwareVersion;
	}

	// RFID Auto Detect
	public static Result NFCEnableAutoDetect(boolean AutoDetect) {
		// CMD 0x40, PARA 0x04, with a boolean data byte.
		byte[] buffer = new byte[9];
		int i = AutoDetect ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x40;
			buffer[5] = Protocol.PARA = 0x04;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// RFID Get Detect Info
	public static byte[] NFCGetDetectInfo() {
		// Query under CMD 0x41, PARA 0x01. Unlike most queries, it makes a single attempt and
		// returns the raw payload bytes, not a string.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x41;
			buffer[5] = Protocol.PARA = 0x01;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			byte[] DetectInfo = null;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				// Null means 5 s passed with no reply; no resend follows.
				DetectInfo = NFCDetectInfo();
				if (DetectInfo == null) {
					return null;
				} else {
					return DetectInfo;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Spin-and-clear wait on Protocol.NFC_DetectInfo, which is filled from CMD 0x41, PARA 0x01
	 * replies.
	 */
	private static byte[] NFCDetectInfo() {
		byte[] DetectInfo = null;
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.NFC_DetectInfo != null) {
				DetectInfo = Protocol.NFC_DetectInfo;
				break;
			}
		}

		Protocol.NFC_DetectInfo = null;
		return DetectInfo;
	}

	// RFID Read Complete
	public static Result NFCReadComplete() {
		// CMD 0x41, PARA 0x02 with no data. It is answered through Response_Result and gets the
		// usual single retry.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x41;
			buffer[5] = Protocol.PARA = 0x02;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// RFID Set Key
	public static Result NFCMifareClassicSetKey(byte[] SetKey) {
		// The frame is sized from SetKey before the try block, so a null key throws to the caller
		// instead of returning Fail.
		byte[] buffer = new byte[8 + SetKey.length];

		try {
			buffer[0] = Protocol.STX;
			// LL is 3 plus the key length; a 6-byte key gives LL 9 and a 14-byte frame.
			buffer[1] = Protocol.LL = (byte) (0x03 + SetKey.length);
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x42;
			buffer[5] = Protocol.PARA = 0x01;

			int i;
			for (i = 0; i < SetKey.length; i++) {
				buffer[6 + i] = SetKey[i];
			}

			buffer[6 + i] = Protocol.ETX;
			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7 + i] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				// Written directly, with no zero preamble, and waited on once with no retry. The
				// authenticate, read and data-exchange commands below send the same way.
				mBluetoothChatService.write(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// RFID Authenticate Block
	public static Result NFCMifareClassicAuthenticateBlock(int AuthBlock, byte SelectTypeAB) {
		// Two data bytes, key type then block number, so LL is 5 and the frame is 10 bytes. The
		// block number is cut to one byte.
		byte[] buffer = new byte[10];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x05;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x42;
			buffer[5] = Protocol.PARA = 0x02;
			buffer[6] = SelectTypeAB;
			buffer[7] = (byte) AuthBlock;
			buffer[8] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[9] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				// Single attempt with no preamble; 1 or 2 from ResponseMSG both give Fail.
				mBluetoothChatService.write(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// RFID Authenticate Sector
	public static Result NFCMifareClassicAuthenticateSector(int AuthSector, byte SelectTypeAB) {
		// Same frame as the block form, but with PARA 0x03 and the sector number in byte 7.
		byte[] buffer = new byte[10];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x05;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x42;
			buffer[5] = Protocol.PARA = 0x03;
			buffer[6] = SelectTypeAB;
			buffer[7] = (byte) AuthSector;
			buffer[8] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[9] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				mBluetoothChatService.write(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// RFID Read Block
	public static byte[] NFCMifareClassicReadBlock(int ReadBlock) {
		// CMD 0x42, PARA 0x04, with the block number as one byte. It returns the reply payload
		// rather than a Result.
		byte[] buffer = new byte[9];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x42;
			buffer[5] = Protocol.PARA = 0x04;
			buffer[6] = (byte) ReadBlock;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			byte[] ReadBlockBuff = null;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				// Written once with no preamble; a 5 s timeout returns null with no resend.
				mBluetoothChatService.write(buffer);

				ReadBlockBuff = NFCReadBlock();
				if (ReadBlockBuff == null) {
					return null;
				} else {
					return ReadBlockBuff;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Spin-and-clear wait on Protocol.NFC_ReadBlcok, which ProcessPacketData fills for CMD 0x42,
	 * PARA 0x04 replies.
	 */
	private static byte[] NFCReadBlock() {
		byte[] ReadBlock = null;
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.NFC_ReadBlcok != null) {
				ReadBlock = Protocol.NFC_ReadBlcok;
				break;
			}
		}

		Protocol.NFC_ReadBlcok = null;
		return ReadBlock;
	}

	// RFID Read Sector
	public static byte[] NFCMifareClassicReadSector(int ReadSector) {
		// Sector form of the read: PARA 0x05, with the sector number as one byte.
		byte[] buffer = new byte[9];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x42;
			buffer[5] = Protocol.PARA = 0x05;
			buffer[6] = (byte) ReadSector;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			byte[] ReadSectorBuff = null;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				mBluetoothChatService.write(buffer);

				ReadSectorBuff = NFCReadSector();
				if (ReadSectorBuff == null) {
					return null;
				} else {
					return ReadSectorBuff;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Spin-and-clear wait on Protocol.NFC_ReadSector.
	 */
	private static byte[] NFCReadSector() {
		byte[] ReadSector = null;

		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.NFC_ReadSector != null) {
				ReadSector = Protocol.NFC_ReadSector;
				break;
			}
		}

		Protocol.NFC_ReadSector = null;
		return ReadSector;
	}

	// RFID Type A Data Exchange
	public static byte[] NFCTypeADataExchange(byte[] APDU) {
		// APDU.length is read outside the try block, so a null APDU throws to the caller.
		int DataLength = APDU.length;
		byte[] buffer = new byte[8 + DataLength];

		try {
			buffer[0] = Protocol.STX;
			// LL is 3 plus the APDU length, held in one byte with HL fixed at 0; a 5-byte APDU
			// gives LL 8 and a 13-byte frame.
			buffer[1] = Protocol.LL = (byte) (0x03 + DataLength);
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x43;
			buffer[5] = Protocol.PARA = 0x01;

			int i;
			for (i = 0; i < DataLength; i++) {
				buffer[6 + i] = APDU[i];
			}

			buffer[6 + i] = Protocol.ETX;
			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7 + i] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				// Single write with no preamble and no retry; the method returns the reply payload
				// or null.
				mBluetoothChatService.write(buffer);

				byte[] TypeADataExchangeBuff = NFCGetTypeADataExchange();

				if (TypeADataExchangeBuff == null) {
					return null;
				} else {
					return TypeADataExchangeBuff;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Spin-and-clear wait on Protocol.NFC_TypeADataExchange, which is filled from CMD 0x43
	 * replies.
	 */
	private static byte[] NFCGetTypeADataExchange() {
		byte[] TypeAData = null;
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.NFC_TypeADataExchange != null) {
				TypeAData = Protocol.NFC_TypeADataExchange;
				break;
			}
		}

		Protocol.NFC_TypeADataExchange = null;
		return TypeAData;
	}

	// RFID Type B Data Exchange
	public static byte[] NFCTypeBDataExchange(byte[] APDU) {
		// Same as NFCTypeADataExchange, but under CMD 0x44, reading its own result slot.
		int DataLength = APDU.length;
		byte[] buffer = new byte[8 + DataLength];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = (byte) (0x03 + DataLength);
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x44;
			buffer[5] = Protocol.PARA = 0x01;

			int i;
			for (i = 0; i < DataLength; i++) {
				buffer[6 + i] = APDU[i];
			}

			buffer[6 + i] = Protocol.ETX;
			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7 + i] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				mBluetoothChatService.write(buffer);

				byte[] TypeBDataExchangeBuff = NFCGetTypeBDataExchange();
				if (TypeBDataExchangeBuff == null) {
					return null;
				} else {
					return TypeBDataExchangeBuff;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Spin-and-clear wait on Protocol.NFC_TypeBDataExchange, which is filled from CMD 0x44
	 * replies.
	 */
	private static byte[] NFCGetTypeBDataExchange() {
		byte[] TypeBData = null;
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.NFC_TypeBDataExchange != null) {
				TypeBData = Protocol.NFC_TypeBDataExchange;
				break;
			}
		}

		Protocol.NFC_TypeBDataExchange = null;
		return TypeBData;
	}

	/******************************************************/
	/***************** GPS(NMEA) Commands *****************/
	/******************************************************/

	// GPS Module Power control
	public static Result GPSSetPower(int PowerEnable) {
		// CMD 0x50, PARA 0x01. Besides the device setting, it updates the local flag
		// Protocol.GPS_NMEA_POWER.
		byte[] buffer = new byte[9];
		int i = PowerEnable;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x50;
			buffer[5] = Protocol.PARA = 0x01;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {

				// Power off clears the flag before the frame goes out. Power on sets the flag only
				// after the first wait, whatever that wait returned.
				if (i == 0)
					Protocol.GPS_NMEA_POWER = false;
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (i == 1)
					Protocol.GPS_NMEA_POWER = true;
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				// Before the resend, the flag is set again from the value: 0 gives false and
				// anything else, such as 2, gives true. The flag keeps this value even if both
				// tries fail.
				if (i == 0)
					Protocol.GPS_NMEA_POWER = false;
				else
					Protocol.GPS_NMEA_POWER = true;

				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// GPS NMEA bypass control
	public static Result GPSSetBypassData(boolean BypassEnable) {
		// CMD 0x50, PARA 0x03. It mirrors GPSSetPower for Protocol.GPS_NMEA_BYPASS: false is set
		// before writing, true after the first wait, and the value again before the resend.
		byte[] buffer = new byte[9];
		int i = BypassEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x50;
			buffer[5] = Protocol.PARA = 0x03;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				if (i == 0)
					Protocol.GPS_NMEA_BYPASS = false;
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (i == 1)
					Protocol.GPS_NMEA_BYPASS = true;
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				if (i == 1)
					Protocol.GPS_NMEA_BYPASS = true;
				else
					Protocol.GPS_NMEA_BYPASS = false;

				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Reset GPS Engine
	public static Result GPSReset() {
		// CMD 0x50, PARA 0x05 with no data; same single-retry exchange.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x50;
			buffer[5] = Protocol.PARA = 0x05;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	/*********************************************************/
	/********************* Memory Commands *******************/
	/*********************************************************/

	// Get Number of Stored Barcodes
	public static int SysGetNumberOfStoredBarcodes() {
		// Query under CMD 0x60, PARA 0x01. ProcessPacketData leaves the reply's two payload bytes
		// in Protocol.GetNumberOfBarcodes, and this method combines them.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x60;
			buffer[5] = Protocol.PARA = 0x01;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			byte[] NumberOfStoredBarcodesBuffer = null;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				// GetNumberOfStoredBarcodes does not clear the field, so this method sets it back
				// to null after each wait.
				NumberOfStoredBarcodesBuffer = GetNumberOfStoredBarcodes();
				if (NumberOfStoredBarcodesBuffer == null) {

					// Resend
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					BTWrite(buffer);

					NumberOfStoredBarcodesBuffer = GetNumberOfStoredBarcodes();
					Protocol.GetNumberOfBarcodes = null;
					if (NumberOfStoredBarcodesBuffer == null) {
						// No reply after both tries returns 0, while not connected or an exception
						// returns -1.
						return 0;
					} else {
						int total = 0;
						int firstbyte = 0;
						int secondbyte = 0;

						firstbyte = NumberOfStoredBarcodesBuffer[0] & 0xff;
						secondbyte = NumberOfStoredBarcodesBuffer[1] & 0xff;
						// Bytes {0x01, 0x2C} give 1*256 + 44 = 300. Both bytes are read unsigned.
						total = firstbyte * 256 + secondbyte;

						return total;
					}
				} else {
					Protocol.GetNumberOfBarcodes = null;

					if (NumberOfStoredBarcodesBuffer == null) {
						return -1;
					} else {
						int total = 0;
						int firstbyte = 0;
						int secondbyte = 0;

						firstbyte = NumberOfStoredBarcodesBuffer[0] & 0xff;
						secondbyte = NumberOfStoredBarcodesBuffer[1] & 0xff;
						total = firstbyte * 256 + secondbyte;

						return total;
					}
				}
			} else {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Spins up to 5 s until the field is non-null and returns it unchanged, or null on timeout.
	 */
	private static byte[] GetNumberOfStoredBarcodes() {
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.GetNumberOfBarcodes != null)
				break;
		}

		return Protocol.GetNumberOfBarcodes;
	}

	// Get Free Memory Available
	public static int SysGetFreeMemory() {
		// Query under CMD 0x60, PARA 0x02. ProcessPacketData already combines the two reply bytes
		// into Protocol.GetFreeMemoryAvailable, so an int comes back directly.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x60;
			buffer[5] = Protocol.PARA = 0x02;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			int FreeMemoryAvailable;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				FreeMemoryAvailable = GetFreeMemoryAvailable();
				// -1 from the wait means no reply. After the second miss the method returns 0; -1
				// is kept for not connected or an exception.
				if (FreeMemoryAvailable == -1) {

					// Resend
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					BTWrite(buffer);

					FreeMemoryAvailable = GetFreeMemoryAvailable();
					if (FreeMemoryAvailable == -1) {
						return 0;
					} else {
						return FreeMemoryAvailable;
					}
				} else {
					return FreeMemoryAvailable;
				}
			} else {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Uses -1 as the no-value mark of Protocol.GetFreeMemoryAvailable, and any other value counts
	 * as a reply.
	 */
	private static int GetFreeMemoryAvailable() {
		int total;
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S)
				return -1;
			if (Protocol.GetFreeMemoryAvailable != -1)
				break;
		}

		total = Protocol.GetFreeMemoryAvailable;
		// Reset to -1 after each read so the next wait starts empty.
		Protocol.GetFreeMemoryAvailable = -1;

		return total;
	}

	// Reset Memory
	public static Result SysSetResetMemory() {
		// Alias with no logic of its own; it returns whatever SysResetMemory returns.
		return SysResetMemory();
	}

	public static Result SysResetMemory() {
		// CMD 0x60, PARA 0x03 with no data.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x60;
			buffer[5] = Protocol.PARA = 0x03;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				// Waits 18 s per try instead of the usual 5 s, so a failing call can block for
				// about 36.6 s: two 18 s waits plus three 200 ms pauses.
				result = ResponseMSG(18000);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(18000);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Set Auto Erase
	public static Result SysSetAutoErase(boolean AutoEraseEnable) {
		// CMD 0x60, PARA 0x04, with a boolean data byte.
		byte[] buffer = new byte[9];
		int i = AutoEraseEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x60;
			buffer[5] = Protocol.PARA = 0x04;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	/*********************************************************/
	/********************* System Commands *******************/
	/*********************************************************/

	// Beep Sound
	public static Result SysSetBeepSound(boolean BeepSoundEnable) {
		// CMD 0x62 groups sound and alert settings; here PARA 0x01 with a boolean.
		byte[] buffer = new byte[9];
		int i = BeepSoundEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x62;
			buffer[5] = Protocol.PARA = 0x01;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Beep Volume
	public static Result SysSetBeepVolume(int BeepVolume) {
		// CMD 0x62, PARA 0x05; the volume is sent as one byte.
		byte[] buffer = new byte[9];
		int i = BeepVolume;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x62;
			buffer[5] = Protocol.PARA = 0x05;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Alert Command
	public static Result SysSetAlertCommand(int BeepType, int VibratorInterval, String SecondLine, String ThirdLine) {
		// Alias with no logic of its own; it returns whatever SysSetAlertMessage returns.
		return SysSetAlertMessage(BeepType, VibratorInterval, SecondLine, ThirdLine);
	}

	public static Result SysSetAlertMessage(int BeepType, int VibratorInterval, String SecondLine, String ThirdLine) {
		// Fixed 38-byte frame. LL 0x21 (33) covers beep type and vibrator interval at 6 and 7 and
		// two 14-byte text fields at 8..21 and 22..35, followed by ETX at 36 and LRC at 37.
		// SecondLine fills the first field and ThirdLine the second.
		byte[] buffer = new byte[38];
		byte[] FirstLineByte = null;
		byte[] SecondLineByte = null;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x21;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x62;
			buffer[5] = Protocol.PARA = 0x06;
			// Both numbers are cut to one byte each.
			buffer[6] = (byte) BeepType;
			buffer[7] = (byte) VibratorInterval;

			String U_SecondLine = null;
			try {
				// Round trip through MS949: characters it cannot encode are replaced on the first
				// getBytes, so the later encode and the length checks see only MS949 bytes. A null
				// SecondLine throws NullPointerException past the inner catch, and the outer catch
				// turns it into Fail.
				U_SecondLine = new String(SecondLine.getBytes("MS949"), "MS949");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				FirstLineByte = U_SecondLine.getBytes("MS949");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			String U_ThirdLine = null;
			try {
				U_ThirdLine = new String(ThirdLine.getBytes("MS949"), "MS949");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			try {
				SecondLineByte = U_ThirdLine.getBytes("MS949");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// Negative bytes are the lead byte of a two-byte MS949 character
			try {
				// Long text: at most 13 bytes go into 8..20. A two-byte character starting at
				// index 12 would end past 20, so 0 is written at 20 and copying stops. A 0 is then
				// written at 9 + i, which is 21 after such a break.
				if (FirstLineByte.length > 13) {
					int i;

					for (i = 0; i < 13; i++) {
						if (FirstLineByte[i] < 0) {
							if (i > 11) {
								buffer[8 + i] = 0x00;
								break;
							} else {
								buffer[8 + i] = FirstLineByte[i];
								buffer[9 + i] = FirstLineByte[++i];
							}

						} else
							buffer[8 + i] = FirstLineByte[i];
					}

					buffer[9 + i] = 0x00;
				} else if (FirstLineByte.length == 13) {
					int i;

					for (i = 0; i < 13; i++) {
						if (FirstLineByte[i] < 0) {
							if (i > 11) {
								buffer[8 + i] = 0x00;
								break;
							} else {
								buffer[8 + i] = FirstLineByte[i];
								buffer[9 + i] = FirstLineByte[++i];
							}

						} else
							buffer[8 + i] = FirstLineByte[i];
					}

					buffer[9 + i] = 0x00;
				} else {
					int i;

					for (i = 0; i < FirstLineByte.length; i++) {
						if (FirstLineByte[i] < 0) {
							buffer[8 + i] = FirstLineByte[i];
							buffer[9 + i] = FirstLineByte[++i];
						} else
							buffer[8 + i] = FirstLineByte[i];
					}

					for (int j = i; j < 14; j++) {
						buffer[9 + j] = 0x00;
					}
				}
			} catch (Exception e) {
				// Any exception while copying zeroes the whole field 8..21, and the frame is still
				// sent.
				for (int j = 0; j < 14; j++) {
					buffer[8 + j] = 0x00;
				}
			}

			// Same rules for the second field at 22..35, with its terminator or padding at 23 + i.
			try {
				if (SecondLineByte.length > 13) {
					int i;

					for (i = 0; i < 13; i++) {
						if (SecondLineByte[i] < 0) {
							if (i > 11) {
								buffer[22 + i] = 0x00;
								break;
							} else {
								buffer[22 + i] = SecondLineByte[i];
								buffer[23 + i] = SecondLineByte[++i];
							}

						} else
							buffer[22 + i] = SecondLineByte[i];
					}

					buffer[23 + i] = 0x00;
				} else if (SecondLineByte.length == 13) {
					int i;

					for (i = 0; i < 13; i++) {
						if (SecondLineByte[i] < 0) {
							if (i > 11) {
								buffer[22 + i] = 0x00;
								break;
							} else {
								buffer[22 + i] = SecondLineByte[i];
								buffer[23 + i] = SecondLineByte[++i];
							}

						} else
							buffer[22 + i] = SecondLineByte[i];
					}

					buffer[23 + i] = 0x00;
				} else {
					int i;

					for (i = 0; i < SecondLineByte.length; i++) {
						if (SecondLineByte[i] < 0) {
							buffer[22 + i] = SecondLineByte[i];
							buffer[23 + i] = SecondLineByte[++i];
						} else
							buffer[22 + i] = SecondLineByte[i];
					}

					for (int j = i; j < 14; j++)
						buffer[23 + j] = 0x00;
				}
			} catch (Exception e) {
				for (int j = 0; j < 14; j++)
					buffer[22 + j] = 0x00;
			}

			// ETX and LRC sit at fixed positions, however long the texts were.
			buffer[36] = Protocol.ETX;
			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[37] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Alert Command Ex
	public static Result SysSetAlertMessageEx(int BeepType, int VibratorInterval, String FirtstLine, String SecondLine,
			String ThirdLine, String FourthLine) {
		// Fixed 90-byte frame. LL 0x55 (85) covers the two one-byte settings and four 20-byte text
		// fields starting at 8, 28, 48 and 68, followed by ETX at 88 and LRC at 89.
		byte[] buffer = new byte[90];
		byte[] FirstLineByte = null;
		byte[] SecondLineByte = null;
		byte[] ThirdLineByte = null;
		byte[] FourthLineByte = null;

		// Every byte starts at 0, so any position a line does not fill stays 0.
		for (int i = 0; i < 90; i++)
			buffer[i] = 0x00;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x55;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x62;
			buffer[5] = Protocol.PARA = 0x07;
			buffer[6] = (byte) BeepType;
			buffer[7] = (byte) VibratorInterval;

			String U_FirstLine = null;
			try {
				// Each line is round-tripped through MS949 as in SysSetAlertMessage. A null line
				// throws past the inner catches, and the method returns Fail.
				U_FirstLine = new String(FirtstLine.getBytes("MS949"), "MS949");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				FirstLineByte = U_FirstLine.getBytes("MS949");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			String U_SecondLine = null;
			try {
				U_SecondLine = new String(SecondLine.getBytes("MS949"), "MS949");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				SecondLineByte = U_SecondLine.getBytes("MS949");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			String U_ThirdLine = null;
			try {
				U_ThirdLine = new String(ThirdLine.getBytes("MS949"), "MS949");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				ThirdLineByte = U_ThirdLine.getBytes("MS949");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			String U_FourthLine = null;
			try {
				U_FourthLine = new String(FourthLine.getBytes("MS949"), "MS949");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				FourthLineByte = U_FourthLine.getBytes("MS949");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// Each line is limited by display width: two-byte characters count 16 pixels, others 10
			try {
				// The sum is checked after each character. 12 single-byte characters reach 120,
				// and the 13th makes 130 and is kept by the FixelENG == 13 test. 7 two-byte
				// characters reach 112, and the 8th makes 128 and is dropped.
				int FixelKOR = 0;
				int FixelENG = 0;
				int FixelSum = 0;
				int i;

				for (i = 0; i < FirstLineByte.length; i++) {
					// A negative byte starts a two-byte character. Both bytes are copied, and ++i
					// steps past the second.
					if (FirstLineByte[i] < 0) {
						FixelKOR++;
						FixelSum = FixelKOR * 16 + FixelENG * 10;

						if (FixelSum >= 128) {
							break;
						} else {
							buffer[8 + i] = FirstLineByte[i];
							buffer[9 + i] = FirstLineByte[++i];

						}
					} else if (FirstLineByte[i] >= 0x20) {
						// Bytes 0x00 to 0x1F match neither branch: they are skipped, add no width,
						// and their position in the field stays 0.
						FixelENG++;
						FixelSum = FixelKOR * 16 + FixelENG * 10;
						if (FixelSum >= 128) {
							// At the limit, a single-byte character is still kept when it is the
							// 13th of its kind or brings the total to exactly 130, as with 5
							// two-byte plus 5 single-byte characters. Otherwise it is dropped; for
							// example, 1 two-byte plus 12 single-byte characters reach 136.
							if (FixelENG == 13 || FixelSum == 130) {
								buffer[8 + i] = FirstLineByte[i];
								i++;
							}
							break;
						} else
							buffer[8 + i] = FirstLineByte[i];
					}
				}

			} catch (Exception e) {
				// Any exception zeroes the whole 20-byte field at 8..27, and the frame is still
				// sent.
				for (int j = 0; j < 20; j++) {
					buffer[8 + j] = 0x00;
				}
			}

			// Second line, same rules, field at 28..47.
			try {
				int FixelKOR = 0;
				int FixelENG = 0;
				int FixelSum = 0;
				int i;

				for (i = 0; i < SecondLineByte.length; i++) {
					if (SecondLineByte[i] < 0) {
						FixelKOR++;
						FixelSum = FixelKOR * 16 + FixelENG * 10;

						if (FixelSum >= 128) {
							break;
						} else {
							buffer[28 + i] = SecondLineByte[i];
							buffer[29 + i] = SecondLineByte[++i];

						}
					} else if (SecondLineByte[i] >= 0x20) {
						FixelENG++;
						FixelSum = FixelKOR * 16 + FixelENG * 10;
						if (FixelSum >= 128) {
							if (FixelENG == 13 || FixelSum == 130) {
								buffer[28 + i] = SecondLineByte[i];
								i++;
							}

							break;
						} else
							buffer[28 + i] = SecondLineByte[i];
					}
				}

			} catch (Exception e) {
				for (int j = 0; j < 20; j++) {
					buffer[28 + j] = 0x00;
				}
			}

			// Third line, same rules, field at 48..67.
			try {
				int FixelKOR = 0;
				int FixelENG = 0;
				int FixelSum = 0;
				int i;

				for (i = 0; i < ThirdLineByte.length; i++) {
					if (ThirdLineByte[i] < 0) {
						FixelKOR++;
						FixelSum = FixelKOR * 16 + FixelENG * 10;

						if (FixelSum >= 128) {
							break;
						} else {
							buffer[48 + i] = ThirdLineByte[i];
							buffer[49 + i] = ThirdLineByte[++i];

						}
					} else if (ThirdLineByte[i] >= 0x20) {
						FixelENG++;
						FixelSum = FixelKOR * 16 + FixelENG * 10;
						if (FixelSum >= 128) {
							if (FixelENG == 13 || FixelSum == 130) {
								buffer[48 + i] = ThirdLineByte[i];
								i++;
							}

							break;
						} else
							buffer[48 + i] = ThirdLineByte[i];
					}
				}

			} catch (Exception e) {
				for (int j = 0; j < 20; j++) {
					buffer[48 + j] = 0x00;
				}
			}

			// Fourth line, same rules, field at 68..87.
			try {
				int FixelKOR = 0;
				int FixelENG = 0;
				int FixelSum = 0;
				int i;

				for (i = 0; i < FourthLineByte.length; i++) {
					if (FourthLineByte[i] < 0) {
						FixelKOR++;
						FixelSum = FixelKOR * 16 + FixelENG * 10;

						if (FixelSum >= 128) {
							break;
						} else {
							buffer[68 + i] = FourthLineByte[i];
							buffer[69 + i] = FourthLineByte[++i];

						}
					} else if (FourthLineByte[i] >= 0x20) {
						FixelENG++;
						FixelSum = FixelKOR * 16 + FixelENG * 10;
						if (FixelSum >= 128) {
							if (FixelENG == 13 || FixelSum == 130) {
								buffer[68 + i] = FourthLineByte[i];
								i++;
							}

							break;
						} else
							buffer[68 + i] = FourthLineByte[i];
					}
				}

			} catch (Exception e) {
				for (int j = 0; j < 20; j++) {
					buffer[68 + j] = 0x00;
				}
			}

			buffer[88] = Protocol.ETX;
			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[89] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Set Time and Date
	public static Result SysSetDateTime(String Datetime) {
		// 22-byte frame: LL 0x11 (17) is 3 plus 14 data bytes copied from the string's
		// default-charset bytes. A string shorter than 14 bytes throws and returns Fail; bytes
		// past the 14th are ignored.
		byte[] buffer = new byte[22];

		try {
			byte[] DatetimeBuff = Datetime.getBytes();
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x11;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x64;
			buffer[5] = Protocol.PARA = 0x02;
			buffer[6] = DatetimeBuff[0];
			buffer[7] = DatetimeBuff[1];
			buffer[8] = DatetimeBuff[2];
			buffer[9] = DatetimeBuff[3];
			buffer[10] = DatetimeBuff[4];
			buffer[11] = DatetimeBuff[5];
			buffer[12] = DatetimeBuff[6];
			buffer[13] = DatetimeBuff[7];
			buffer[14] = DatetimeBuff[8];
			buffer[15] = DatetimeBuff[9];
			buffer[16] = DatetimeBuff[10];
			buffer[17] = DatetimeBuff[11];
			buffer[18] = DatetimeBuff[12];
			buffer[19] = DatetimeBuff[13];
			buffer[20] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[21] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	public static Result SysSetDateTimeFirst(String Datetime) {
		// Same frame as SysSetDateTime, but written without the zero preamble.
		// BluetoothChatService.FirsConnect is set to true right after the write, followed by a 200
		// ms pause and a single wait with no resend.
		byte[] buffer = new byte[22];

		try {
			byte[] DatetimeBuff = Datetime.getBytes();
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x11;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x64;
			buffer[5] = Protocol.PARA = 0x02;
			buffer[6] = DatetimeBuff[0];
			buffer[7] = DatetimeBuff[1];
			buffer[8] = DatetimeBuff[2];
			buffer[9] = DatetimeBuff[3];
			buffer[10] = DatetimeBuff[4];
			buffer[11] = DatetimeBuff[5];
			buffer[12] = DatetimeBuff[6];
			buffer[13] = DatetimeBuff[7];
			buffer[14] = DatetimeBuff[8];
			buffer[15] = DatetimeBuff[9];
			buffer[16] = DatetimeBuff[10];
			buffer[17] = DatetimeBuff[11];
			buffer[18] = DatetimeBuff[12];
			buffer[19] = DatetimeBuff[13];
			buffer[20] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[21] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				mBluetoothChatService.write(buffer);
				BluetoothChatService.FirsConnect = true;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;

			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Battery Status
	public static int SysGetBatteryStatus() {
		// Query under CMD 0x64, PARA 0x03. ProcessPacketData stores byte 7 of the reply in
		// Protocol.GetBattery.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x64;
			buffer[5] = Protocol.PARA = 0x03;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			int GetBattery;
			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				GetBattery = GetBattery();
				// A negative value means the wait timed out. Two misses return -1, as do not
				// connected and exceptions.
				if (GetBattery < 0) {

					// Resend
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					BTWrite(buffer);

					GetBattery = GetBattery();
					if (GetBattery < 0) {
						return -1;
					} else {
						return GetBattery;
					}
				} else {
					return GetBattery;
				}
			} else {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Treats Protocol.GetBattery >= 0 as a reply and resets it to -1 afterwards. Because byte 7 is
	 * stored signed, only reply bytes 0x00 to 0x7F register.
	 */
	private static int GetBattery() {
		int GetBattery = -1;

		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.GetBattery >= 0) {
				GetBattery = Protocol.GetBattery;
				break;
			}
		}

		Protocol.GetBattery = -1;

		return GetBattery;
	}

	// Get Device F/W Version
	public static String SysGetDeviceFWVersion() {
		// Query under CMD 0x64, PARA 0x04; the payload is decoded with the default charset.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x64;
			buffer[5] = Protocol.PARA = 0x04;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				byte[] GETDeviceFWVersion = GetDeviceFWVersion();
				if (GETDeviceFWVersion == null) {

					// Resend
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					BTWrite(buffer);

					GETDeviceFWVersion = GetDeviceFWVersion();
					if (GETDeviceFWVersion == null) {
						return null;
					} else {
						String U_DeviceFWVersion = new String(GETDeviceFWVersion, 0, GETDeviceFWVersion.length);
						return U_DeviceFWVersion;
					}
				} else {
					String U_DeviceFWVersion = new String(GETDeviceFWVersion, 0, GETDeviceFWVersion.length);
					return U_DeviceFWVersion;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Spin-and-clear wait on Protocol.SYSTEM_GetDeviceFirmwareVersion.
	 */
	private static byte[] GetDeviceFWVersion() {
		byte[] DeviceFirmwareVersion = null;
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.SYSTEM_GetDeviceFirmwareVersion != null) {
				DeviceFirmwareVersion = Protocol.SYSTEM_GetDeviceFirmwareVersion;
				break;
			}
		}

		Protocol.SYSTEM_GetDeviceFirmwareVersion = null;
		return DeviceFirmwareVersion;
	}

	// Get Device Serial Number
	public static String SysGetDeviceSerialNumber() {
		// Query under CMD 0x64, PARA 0x05, with the same two-try pattern and default-charset
		// decoding.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x64;
			buffer[5] = Protocol.PARA = 0x05;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				byte[] GETDeviceSerialNumber = DeviceGetSerialNumber();
				if (GETDeviceSerialNumber == null) {

					// Resend
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					BTWrite(buffer);

					GETDeviceSerialNumber = DeviceGetSerialNumber();
					if (GETDeviceSerialNumber == null) {
						return null;
					} else {
						String U_DeviceSerialNumber = new String(GETDeviceSerialNumber, 0,
								GETDeviceSerialNumber.length);
						return U_DeviceSerialNumber;
					}
				} else {
					String U_DeviceSerialNumber = new String(GETDeviceSerialNumber, 0, GETDeviceSerialNumber.length);
					return U_DeviceSerialNumber;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Spin-and-clear wait on Protocol.SYSTEM_GetDeviceSerialNumber.
	 */
	private static byte[] DeviceGetSerialNumber() {
		byte[] DeviceSerialNumber = null;
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.SYSTEM_GetDeviceSerialNumber != null) {
				DeviceSerialNumber = Protocol.SYSTEM_GetDeviceSerialNumber;
				break;
			}
		}

		Protocol.SYSTEM_GetDeviceSerialNumber = null;
		return DeviceSerialNumber;
	}

	// Set Button Lock
	public static Result SysSetButtonLock(boolean ButtonLock) {
		// CMD 0x64, PARA 0x06. true is sent as 1, without the inversion that ScanSetLock applies.
		byte[] buffer = new byte[9];
		int i = ButtonLock ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x64;
			buffer[5] = Protocol.PARA = 0x06;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Set Auto Exit
	public static Result SysSetAutoEXIT(boolean AutoEXITEnable) {
		// CMD 0x64, PARA 0x08, with a boolean data byte.
		byte[] buffer = new byte[9];
		int i = AutoEXITEnable ? 1 : 0;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x64;
			buffer[5] = Protocol.PARA = 0x08;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Set Display Format
	public static Result SysSetDisplayFormat(int DisplayFormat) {
		// CMD 0x64, PARA 0x0A; the format is sent as one byte.
		byte[] buffer = new byte[9];
		int i = DisplayFormat;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x64;
			buffer[5] = Protocol.PARA = 0x0A;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Get Scanner Type
	public static int SysGetScannerType() {
		// Query under CMD 0x64, PARA 0x0E. A successful call also sets Protocol.ScannerType, which
		// ScanEnableSymbologies and ScanSetSymbologyOptions switch on, so this must succeed before
		// those are used.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x64;
			buffer[5] = Protocol.PARA = 0x0E;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			int ScannerType;
			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				ScannerType = GetScannerType();
				// Zero or less counts as no answer and leads to the resend; after two misses the
				// method returns -1.
				if (ScannerType <= 0) {

					// Resend
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					BTWrite(buffer);

					ScannerType = GetScannerType();
					if (ScannerType <= 0) {
						return -1;
					} else {
						return ScannerType;
					}
				} else {
					return ScannerType;
				}
			} else {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Waits 3 s rather than 5 s and accepts only a positive Protocol.GetScannerType.
	 */
	private static int GetScannerType() {
		int result = 0;
		boolean TimeOut = false;
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_3S) {
				TimeOut = true;
				break;
			}

			// Copies the accepted value into Protocol.ScannerType, where it stays after this slot
			// is reset below.
			if (Protocol.GetScannerType > 0) {
				result = Protocol.GetScannerType;
				Protocol.ScannerType = Protocol.GetScannerType;
				break;
			}
		}

		if (TimeOut) {
			result = -1;
		}

		Protocol.GetScannerType = -1;

		return result;
	}

	// System Factory Reset
	public static Result SysFactoryReset() {
		// CMD 0x64, PARA 0x0D with no data; answered through Response_Result with one retry.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x64;
			buffer[5] = Protocol.PARA = 0x0D;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}

		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Set OS Language
	public static Result SysSetLanguage(int Language) {
		// CMD 0x64, PARA 0x0F; the language code is sent as one byte.
		byte[] buffer = new byte[9];
		int i = Language;

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x04;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x64;
			buffer[5] = Protocol.PARA = 0x0F;
			buffer[6] = (byte) i;
			buffer[7] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[8] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_5S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Get Part Number
	public static String SysGetPartNumber() {
		// Query under CMD 0x6A, PARA 0x04; the reply is decoded with the default charset.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x6A;
			buffer[5] = Protocol.PARA = 0x04;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				byte[] SYSTEMGetPartnumber = GetPartNumber();
				if (SYSTEMGetPartnumber == null) {

					// Resend
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					BTWrite(buffer);

					SYSTEMGetPartnumber = GetPartNumber();
					if (SYSTEMGetPartnumber == null) {
						return null;
					} else {
						String U_PartNumber = new String(SYSTEMGetPartnumber, 0, SYSTEMGetPartnumber.length);
						return U_PartNumber;
					}
				} else {
					String U_PartNumber = new String(SYSTEMGetPartnumber, 0, SYSTEMGetPartnumber.length);
					return U_PartNumber;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Spin-and-clear wait on Protocol.SYSTEM_GetPartNumber.
	 */
	private static byte[] GetPartNumber() {
		byte[] PartNumber = null;
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_5S) {
				break;
			}

			if (Protocol.SYSTEM_GetPartNumber != null) {
				PartNumber = Protocol.SYSTEM_GetPartNumber;
				break;
			}
		}

		Protocol.SYSTEM_GetPartNumber = null;
		return PartNumber;
	}

	/***************************************************/
	/***************** Config Commands *****************/
	/***************************************************/

	// Set Device Settings
	public static Result SysSetDeviceSettings(String Settings) {
		// The length is half the hex string; length+3 is split into HL = (length+3)/256 and LL = the
		// remainder. For example, 600 hex characters give 300 bytes, so HL 1 and LL 47.
		int SetSettingsLength = Settings.length() / 2;
		int high = 0;

		try {
			// An odd-length string makes hexStringToByteArray return null; SetData.length then
			// throws and the method returns Fail. "abc" fails this way.
			byte[] SetData = hexStringToByteArray(Settings);

			int low = 0;
			// For lengths over 255, low is the data length modulo 256. LL adds 3 to it, and HL is
			// computed from the length plus 3, so 254 data bytes give LL (byte) 257 = 1 and HL 1,
			// which is 257.
			if (SetSettingsLength > 255) {
				high = SetSettingsLength / 256;
				low = SetSettingsLength - high * 256;
			} else {
				low = SetSettingsLength;
			}

			// The frame is 8 plus the data bytes, so ETX lands at 6 + length and LRC right after
			// it.
			byte[] buffer = new byte[8 + SetData.length];
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = (byte) (low + 3);

			buffer[2] = Protocol.HL = (byte) ((SetSettingsLength + 3) / 256);
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x6C;
			buffer[5] = Protocol.PARA = 0x01;

			int i;
			for (i = 0; i < SetData.length; i++) {
				buffer[6 + i] = SetData[i];
			}

			buffer[6 + i] = Protocol.ETX;
			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7 + i] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				// 10 s per wait for this larger write, with one retry.
				result = ResponseMSG(RECEIVE_TIMEOUT_10S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_10S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Export System Settings
	public static String SysGetDeviceSettings() {
		// Query under CMD 0x6C, PARA 0x02. The reply can be longer than 255 bytes and is returned
		// as a lower-case hex string; hexStringToByteArray reads both cases, so
		// SysSetDeviceSettings accepts it back.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x6C;
			buffer[5] = Protocol.PARA = 0x02;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			byte[] ExportSystemSettings = null;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				ExportSystemSettings = GetExportSystemSettings();
				if (ExportSystemSettings == null) {

					// Resend
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					BTWrite(buffer);

					ExportSystemSettings = GetExportSystemSettings();
					if (ExportSystemSettings == null) {
						return null;
					} else {
						return bytArrayToHex(ExportSystemSettings);
					}
				} else {
					return bytArrayToHex(ExportSystemSettings);
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Allows 20 s, the longest poll here, before giving up, and clears the slot afterwards.
	 */
	private static byte[] GetExportSystemSettings() {
		byte[] GetExportSystem = null;
		long tick = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - tick > RECEIVE_TIMEOUT_20S) {
				break;
			}

			if (Protocol.SYSTEM_GetExportSettings != null) {
				GetExportSystem = Protocol.SYSTEM_GetExportSettings;
				break;
			}
		}

		Protocol.SYSTEM_GetExportSettings = null;
		return GetExportSystem;
	}

	// Request All Scan Data
	public static Result SysRequestAllScanData() {
		// CMD 0x6C, PARA 0x03 with no data and a single attempt. Its response makes
		// ProcessPacketData set Protocol.BatchMode to 1; notification ID 4 later sets it back to 0
		// and posts the end marker.
		byte[] buffer = new byte[8];

		try {
			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x03;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x6C;
			buffer[5] = Protocol.PARA = 0x03;
			buffer[6] = Protocol.ETX;

			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_5S);
				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	/*********************************************************/
	/********************* Symbology Commands ****************/
	/*********************************************************/

	// Enable Symbologies
	public static Result ScanEnableSymbologies(int SymEnable0) {
		// Sends a 32-bit enable mask as four big-endian bytes under CMD 0x10, with PARA taken from
		// Protocol.ScannerType.
		try {
			byte[] buffer = new byte[12];
			// intToByteArray(0x00010203) gives the bytes 00 01 02 03.
			byte[] IntToByte = intToByteArray(SymEnable0);

			int ScannerTypeBuffer;
			// Only scanner types 1 to 4 are accepted, each mapped to the same number. Any other
			// value is reset to -1 and the call fails without sending, so SysGetScannerType must
			// have succeeded first.
			switch (Protocol.ScannerType) {
			case 1:
				ScannerTypeBuffer = 0x01;
				break;

			case 2:
				ScannerTypeBuffer = 0x02;
				break;

			case 3:
				ScannerTypeBuffer = 0x03;
				break;

			case 4:
				ScannerTypeBuffer = 0x04;
				break;
			default:
				Protocol.ScannerType = -1;
				return Result.Fail;
			}

			buffer[0] = Protocol.STX;
			// LL 7 is 3 plus the four mask bytes, for a 12-byte frame.
			buffer[1] = Protocol.LL = 0x07;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x10;
			buffer[5] = Protocol.PARA = (byte) ScannerTypeBuffer;
			buffer[6] = IntToByte[0];
			buffer[7] = IntToByte[1];
			buffer[8] = IntToByte[2];
			buffer[9] = IntToByte[3];
			buffer[10] = Protocol.ETX;
			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[11] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				// 20 s per wait, with one retry.
				result = ResponseMSG(RECEIVE_TIMEOUT_20S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_20S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// SE4710 Enable Symbologies
	public static Result SE4710EnableSymbologies(int SymEnable0, int SymEnable1) {
		// Two 32-bit masks, eight bytes in all, hence LL 0x0B and a 16-byte frame. PARA is fixed
		// at 0x04, and Protocol.ScannerType is not consulted.
		try {
			byte[] buffer = new byte[16];
			byte[] IntToByte1 = intToByteArray(SymEnable0);
			byte[] IntToByte2 = intToByteArray(SymEnable1);

			buffer[0] = Protocol.STX;
			buffer[1] = Protocol.LL = 0x0B;
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = 0x10;
			buffer[5] = Protocol.PARA = 0x04;
			buffer[6] = IntToByte1[0];
			buffer[7] = IntToByte1[1];
			buffer[8] = IntToByte1[2];
			buffer[9] = IntToByte1[3];
			buffer[10] = IntToByte2[0];
			buffer[11] = IntToByte2[1];
			buffer[12] = IntToByte2[2];
			buffer[13] = IntToByte2[3];
			buffer[14] = Protocol.ETX;
			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[15] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_20S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_20S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	// Set Symbology Options
	public static Result ScanSetSymbologyOptions(int symbologyID, byte[] DetailBuffer) {
		// Sends option bytes for one symbology. CMD comes from the Protocol constant for the
		// current Protocol.ScannerType, and PARA is the symbology ID cut to one byte. A null
		// DetailBuffer throws inside the try and returns Fail.
		try {
			int DetailBufferLength = DetailBuffer.length;
			byte[] buffer = new byte[8 + DetailBufferLength];

			byte ScannerTypeBuffer;
			// Types outside 1 to 4 fail without sending; unlike in ScanEnableSymbologies, the
			// stored type is left unchanged.
			switch (Protocol.ScannerType) {
			case 1:
				ScannerTypeBuffer = Protocol.N4313_EnableSymbologies;
				break;

			case 2:
				ScannerTypeBuffer = Protocol.SE965_EnableSymbologies;
				break;

			case 3:
				ScannerTypeBuffer = Protocol.SE655_EnableSymbologies;
				break;

			case 4:
				ScannerTypeBuffer = Protocol.SE4710_EnableSymbologies;
				break;
			default:
				return Result.Fail;
			}

			buffer[0] = Protocol.STX;
			// LL is 3 plus the option length, held in one byte with HL 0.
			buffer[1] = Protocol.LL = (byte) (0x03 + DetailBufferLength);
			buffer[2] = Protocol.HL = 0x00;
			buffer[3] = Protocol.MT_Q;
			buffer[4] = Protocol.CMD = ScannerTypeBuffer;
			buffer[5] = Protocol.PARA = (byte) symbologyID;

			for (int i = 0; i < DetailBufferLength; i++) {
				buffer[6 + i] = DetailBuffer[i];
			}
			buffer[6 + DetailBufferLength] = Protocol.ETX;
			byte LRC = Protocol.LRCCalculator(buffer);
			buffer[7 + DetailBufferLength] = LRC;

			if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				BTWrite(buffer);

				int result;
				result = ResponseMSG(RECEIVE_TIMEOUT_20S);
				if (result == 0)
					return Result.Success;

				// Resend
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				BTWrite(buffer);

				result = ResponseMSG(RECEIVE_TIMEOUT_20S);

				if (result == 0)
					return Result.Success;
				else
					return Result.Fail;
			} else {
				return Result.NotConnected;
			}
		} catch (Exception e) {
			return Result.Fail;
		}
	}

	/**
	 * A new ByteBuffer is big-endian, so putInt writes the high byte first: 258 becomes 00 00 01
	 * 02.
	 */
	private static byte[] intToByteArray(int integer) {
		ByteBuffer buff = ByteBuffer.allocate(4);
		buff.putInt(integer);
		buff.order(ByteOrder.BIG_ENDIAN);
		return buff.array();
	}

	/**
	 * Handles a raw buffer whose last byte is 0x04: it posts the whole buffer as what 2 and,
	 * unless mACKEnable is set, acknowledges with RC 0 using whatever ID is in
	 * Protocol.Notification_NID. Other buffers are only logged, and an empty one throws at the
	 * last-byte check.
	 */
	public static void NotiASCII(byte[] ReceiveBuffer) {
		Log.i("", bytesToHex(ReceiveBuffer) + "");
		if (ReceiveBuffer[ReceiveBuffer.length - 1] == 0x04) {
			mHandler.obtainMessage(2, ReceiveBuffer.length, -1, ReceiveBuffer).sendToTarget();
			Protocol.Notification_RC = 0;
			if (!mACKEnable)
				NotificationACK();
		}
	}

	/************************************************************************/
	/************************ Notification Responses ************************/
	/************************************************************************/
	public static void PacketData(byte[] ReceiveBuffer) {
		// Entry point for received frames. Byte 3 selects notification (MT_N) or response (MT_R)
		// handling; other types are only logged.
		byte[] PacketData = ReceiveBuffer;

		Log.i("PacketData", bytArrayToHex(PacketData) + "");

		switch (PacketData[3]) {
		case Protocol.MT_N: // notification
			byte[] NotiBuffer;
			// The notification payload is LL - 2 bytes, with LL read unsigned, starting at byte 5
			// after the notification ID at 4. LL 0x0A gives 8 bytes at 5..12. LL below 2 makes the
			// array size negative, and that exception, raised outside the try blocks, leaves this
			// method.
			int NotiLength = PacketData[1] & 0xff;
			NotiBuffer = new byte[NotiLength - 2];

			switch (PacketData[4]) {
			case Protocol.NID_BARCODE_VAL: // barcode scan
				// A frame shorter than LL claims makes the copy throw. The catch then posts what
				// 10 with the partly filled buffer and sets RC 1, so the automatic ACK reports the
				// failure.
				try {
					for (int i = 0; i < NotiLength - 2; i++) {
						NotiBuffer[i] = PacketData[5 + i];
					}

					mHandler.obtainMessage(2, NotiBuffer.length, -1, NotiBuffer).sendToTarget();
					// Notification_NID and Notification_RC are set before NotificationACK, which
					// reads them to build the ACK.
					Protocol.Notification_NID = PacketData[4];
					Protocol.Notification_RC = 0;
					if (!mACKEnable)
						NotificationACK();
				} catch (Exception e) {
					mHandler.obtainMessage(10, NotiBuffer.length, -1, NotiBuffer)
							.sendToTarget();
					Protocol.Notification_NID = PacketData[4];
					Protocol.Notification_RC = 1;
					if (!mACKEnable)
						NotificationACK();
				}

				break;
			case Protocol.NID_NFC_VAL: // NFC
				try {
					for (int i = 0; i < NotiLength - 2; i++) {
						NotiBuffer[i] = PacketData[5 + i];
					}

					// NFC payloads go to what 16; the ID and RC are handled as in the barcode
					// case.
					mHandler.obtainMessage(16, NotiBuffer.length, -1, NotiBuffer).sendToTarget();
					Protocol.Notification_NID = PacketData[4];
					Protocol.Notification_RC = 0;

					if (!mACKEnable)
						NotificationACK();
				} catch (Exception e) {
					mHandler.obtainMessage(10, NotiBuffer.length, -1, NotiBuffer)
							.sendToTarget();
					Protocol.Notification_NID = PacketData[4];
					Protocol.Notification_RC = 1;
					if (!mACKEnable)
						NotificationACK();
				}
				break;

			// ID 3 payloads go to what 15 both on success and on a copy failure; only the RC in
			// the ACK tells the two apart.
			case 3: // scan with date and time
				try {

					for (int i = 0; i < NotiLength - 2; i++) {
						NotiBuffer[i] = PacketData[5 + i];
					}

					mHandler.obtainMessage(15, NotiBuffer.length, -1, NotiBuffer)
							.sendToTarget();
					Protocol.Notification_NID = PacketData[4];
					Protocol.Notification_RC = 0;
					if (!mACKEnable) {
						NotificationACK();
					}
				} catch (Exception e) {
					mHandler.obtainMessage(15, NotiBuffer.length, -1, NotiBuffer)
							.sendToTarget();
					Protocol.Notification_NID = PacketData[4];
					Protocol.Notification_RC = 1;
					if (!mACKEnable)
						NotificationACK();
				}
				break;

			case 4: // end of batch transfer, reported as "<END>"
				// Clears the batch flag set by the SysRequestAllScanData response; no ACK is sent
				// for this ID.
				Protocol.BatchMode = 0;
				NotiBuffer = new byte[5];
				NotiBuffer[0] = 0x3C;
				NotiBuffer[1] = 0x45;
				NotiBuffer[2] = 0x4E;
				NotiBuffer[3] = 0x44;
				NotiBuffer[4] = 0x3E;
				mHandler.obtainMessage(15, NotiBuffer.length, -1, NotiBuffer).sendToTarget();
				break;

			case 5: // bluetooth connected
				try {
					for (int i = 0; i < NotiLength - 2; i++) {
						NotiBuffer[i] = PacketData[5 + i];
					}

					// Posted as what 18 on success or failure, with RC again marking the
					// difference.
					mHandler.obtainMessage(18, NotiBuffer.length, -1, NotiBuffer)
							.sendToTarget();
					Protocol.Notification_NID = PacketData[4];
					Protocol.Notification_RC = 0;
					if (!mACKEnable) {
						NotificationACK();
					}
				} catch (Exception e) {
					mHandler.obtainMessage(18, NotiBuffer.length, -1, NotiBuffer)
							.sendToTarget();
					Protocol.Notification_NID = PacketData[4];
					Protocol.Notification_RC = 1;
					if (!mACKEnable)
						NotificationACK();
				}
				break;
			}
			// Notification IDs not listed above are ignored and not acknowledged.
			break;
		case Protocol.MT_R: // response
			try {
				// The LRC is recomputed over the received frame. It is compared only when
				// Protocol.LRCCalcEnable is true; otherwise every response is processed.
				byte LRC = Protocol.LRCCalculator(PacketData);

				if (Protocol.LRCCalcEnable == true) {
					// The received LRC sits at LL + HL*256 + 4: LL 0x05 and HL 0 give index 9, the
					// last byte of a 10-byte frame. A mismatch posts what 10 with no data.
					if (PacketData[(PacketData[1] & 0xff) + PacketData[2] * 256 + 4] == LRC) {
						Log.i("PacketData1", bytArrayToHex(PacketData) + "");
						ProcessPacketData(PacketData);
					} else {
						mHandler.obtainMessage(10, -1, -1, null).sendToTarget();
					}
				} else {
					Log.i("PacketData2", bytArrayToHex(PacketData) + "");
					ProcessPacketData(PacketData);
				}

			} catch (Exception e) {
				// An index past the end of the buffer, or any exception from ProcessPacketData,
				// also lands here and posts what 10.
				mHandler.obtainMessage(10, -1, -1, null).sendToTarget();
			}
			break;
		}
	}

	// PacketData[4] is the command, PacketData[5] the parameter, payload starts at 7
	private static void ProcessPacketData(byte[] PacketData) {
		// Response to Request MAC Address
		if ((PacketData[5] == 0x0B) & (PacketData[4] == 0x20)) {
			// The payload is LL - 4 bytes from index 7, so LL 0x0A gives 6 bytes at 7..12. These
			// branches read LL signed, so they handle LL up to 0x7F; larger values give a negative
			// size, which ends in the caller's catch.
			byte[] GetMACAdress = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				GetMACAdress[i] = PacketData[7 + i];
			}

			// Storing the array is what ends GetMACAddress's poll. Each branch returns right
			// after, so one frame fills one slot.
			Protocol.BLUETOOTH_GetMACAdress = GetMACAdress;
			return;
		}

		// Response to Request BT FW Version
		if ((PacketData[5] == 0x0C) & (PacketData[4] == 0x20)) {
			byte[] GetFirmwareVersion = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				GetFirmwareVersion[i] = PacketData[7 + i];
			}

			Protocol.BLUETOOTH_GetFirmwareVersion = GetFirmwareVersion;
			return;
		}

		// Response to Get Device Firmware Version
		if ((PacketData[5] == 0x04) & (PacketData[4] == 0x64)) {
			byte[] GetDeviceFirmwareVersion = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				GetDeviceFirmwareVersion[i] = PacketData[7 + i];
			}

			Protocol.SYSTEM_GetDeviceFirmwareVersion = GetDeviceFirmwareVersion;
			return;
		}

		// Response to Get Device Serial Number
		if ((PacketData[5] == 0x05) & (PacketData[4] == 0x64)) {
			byte[] GetDeviceSerialNumber = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				GetDeviceSerialNumber[i] = PacketData[7 + i];
			}

			Protocol.SYSTEM_GetDeviceSerialNumber = GetDeviceSerialNumber;
			return;
		}

		// Response to Get Scanner Serial Number
		if ((PacketData[5] == 0x02) & (PacketData[4] == 0x6A)) {
			byte[] GetScannerSerialNumber = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				GetScannerSerialNumber[i] = PacketData[7 + i];
			}

			Protocol.SYSTEM_GetScannerSerialNumber = GetScannerSerialNumber;
			return;
		}

		// Response to Get Part Number
		if ((PacketData[5] == 0x04) & (PacketData[4] == 0x6A)) {
			byte[] GetPartNumber = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				GetPartNumber[i] = PacketData[7 + i];
			}

			Protocol.SYSTEM_GetPartNumber = GetPartNumber;
			return;
		}

		// Response to Get Board Serial Number
		if ((PacketData[5] == 0x06) & (PacketData[4] == 0x6A)) {
			byte[] GetBoardSerialNumber = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				GetBoardSerialNumber[i] = PacketData[7 + i];
			}
			Protocol.SYSTEM_GetBoardSerialNumber = GetBoardSerialNumber;
			return;
		}

		// Response to Export System Settings
		if ((PacketData[5] == 0x02) & (PacketData[4] == 0x6C)) {
			// HL is the third byte, used here as a signed value, and LL is converted to 0..255,
			// because export replies can be longer than 255 bytes.
			int HLData = PacketData[2];
			int LLData;

			if (PacketData[1] < 0) {
				LLData = PacketData[1] + 256;
			} else {
				LLData = PacketData[1];
			}

			// The payload is LL + HL*256 - 4 bytes from index 7: LL 0x2F and HL 1 give 47 + 256 -
			// 4 = 299.
			byte[] GetExportSettings = new byte[LLData + HLData * 256 - 4];

			for (int i = 0; i < LLData + HLData * 256 - 4; i++) {
				GetExportSettings[i] = PacketData[7 + i];
			}

			Protocol.SYSTEM_GetExportSettings = GetExportSettings;
			return;
		}

		// Response to NFC Request FW Version
		if ((PacketData[5] == 0x03) & (PacketData[4] == 0x40)) {
			byte[] NFCGetFirmwareVersion = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				NFCGetFirmwareVersion[i] = PacketData[7 + i];
			}

			Protocol.NFC_GetFirmwareVersion = NFCGetFirmwareVersion;
			return;
		}

		// Response to RFID Get Detect Info
		if ((PacketData[5] == 0x01) & (PacketData[4] == 0x41)) {
			byte[] NFCDetectInfo = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				NFCDetectInfo[i] = PacketData[7 + i];
			}

			Protocol.NFC_DetectInfo = NFCDetectInfo;
			return;
		}

		// Response to RFID Read Block
		if ((PacketData[5] == 0x04) & (PacketData[4] == 0x42)) {
			byte[] NFCReadBlock = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				NFCReadBlock[i] = PacketData[7 + i];
			}

			Protocol.NFC_ReadBlcok = NFCReadBlock;
			return;
		}

		// Response to RFID Read Sector
		if ((PacketData[5] == 0x05) & (PacketData[4] == 0x42)) {
			byte[] NFCReadSector = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				NFCReadSector[i] = PacketData[7 + i];
			}

			Protocol.NFC_ReadSector = NFCReadSector;
			return;
		}

		// Response to Type A Data Exchange
		if ((PacketData[5] == 0x01) & (PacketData[4] == 0x43)) {
			byte[] TypeAData = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				TypeAData[i] = PacketData[7 + i];
			}

			Protocol.NFC_TypeADataExchange = TypeAData;
			return;
		}

		// Response to Type B Data Exchange
		if ((PacketData[5] == 0x01) & (PacketData[4] == 0x44)) {
			byte[] TypeBData = new byte[PacketData[1] - 4];

			for (int i = 0; i < PacketData[1] - 4; i++) {
				TypeBData[i] = PacketData[7 + i];
			}

			Protocol.NFC_TypeBDataExchange = TypeBData;
			return;
		}

		// Response to Get Scanner Type
		if ((PacketData[5] == 0x0E) & (PacketData[4] == 0x64)) {
			// The scanner type is byte 7, taken as a signed byte; GetScannerType accepts only
			// positive values.
			Protocol.GetScannerType = PacketData[7];
			return;
		}

		// Response to Get Number of Stored Barcodes
		if ((PacketData[5] == 0x01) & (PacketData[4] == 0x60)) {
			byte[] newbyte = new byte[2];

			// The two count bytes are stored raw for SysGetNumberOfStoredBarcodes to combine. Like
			// the other value branches, this one does not touch Response_Result.
			newbyte[0] = PacketData[7];
			newbyte[1] = PacketData[8];

			Protocol.GetNumberOfBarcodes = newbyte;

		} else if ((PacketData[5] == 0x02) & (PacketData[4] == 0x60)) {
			// Response to Get Free Memory Available
			byte[] newbyte = new byte[2];
			int firstbyte = 0;
			int secondbyte = 0;
			int total = 0;

			newbyte[0] = PacketData[7];
			newbyte[1] = PacketData[8];

			// A big-endian 16-bit value with both bytes made unsigned: 0x12, 0x80 gives 18*256 +
			// 128 = 4736.
			firstbyte = newbyte[0] & 0xff;
			secondbyte = newbyte[1];

			if (secondbyte < 0)
				secondbyte = 256 + secondbyte;
			total = firstbyte * 256 + secondbyte;

			Protocol.GetFreeMemoryAvailable = total;

		} else if ((PacketData[5] == 0x03) & (PacketData[4] == 0x64)) {
			// Battery level from byte 7, stored signed; GetBattery accepts only values of 0 and
			// above.
			Protocol.GetBattery = PacketData[7];
		} else if ((PacketData[5] == 0x03) & (PacketData[4] == 0x6C)) {
			// The request-all-scan-data response sets the batch flag and also passes its result
			// byte to ResponseMSG.
			Protocol.BatchMode = 1;
			Protocol.Response_Result = PacketData[6];
		} else {
			// Every other response is treated as an acknowledgement: byte 6 becomes the result
			// that ResponseMSG compares against the success and failure codes.
			Protocol.Response_Result = PacketData[6];
		}
	}

	// Acknowledge the last received notification
	public static void NotificationACK() {
		// ACK frame of 8 bytes: message type MT_A, byte 4 the ID of the last notification, byte 5
		// its result code.
		byte[] buffer = new byte[8];

		buffer[0] = Protocol.STX;
		buffer[1] = Protocol.LL = 0x03;
		buffer[2] = Protocol.HL = 0x00;
		buffer[3] = Protocol.MT_A;
		buffer[4] = Protocol.Notification_NID;
		// RC comes from Protocol.Notification_RC, so PacketData sets it before calling.
		buffer[5] = Protocol.RC = Protocol.Notification_RC;
		buffer[6] = Protocol.ETX;

		byte LRC = Protocol.LRCCalculator(buffer);
		buffer[7] = LRC;

		// When not connected, nothing is sent and Notification_RC keeps its value. There is no try
		// here, so a null service throws.
		if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
			mBluetoothChatService.write(buffer);
			// Marks the code as consumed once the ACK is written.
			Protocol.Notification_RC = -1;
			try {
				// The 200 ms pause runs on the caller's thread, which for automatic ACKs is the
				// thread running PacketData.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
	}

	// Barcode ACK, N_ID = 1
	public static void BarcodeAKCMessage(byte ACKMessage) {
		// Manual ACK for use when mACKEnable is true. It fixes the ID to NID_BARCODE_VAL, also
		// storing it in Notification_NID, and sends the caller's result code without touching
		// Notification_RC.
		byte[] buffer = new byte[8];

		buffer[0] = Protocol.STX;
		buffer[1] = Protocol.LL = 0x03;
		buffer[2] = Protocol.HL = 0x00;
		buffer[3] = Protocol.MT_A;
		buffer[4] = Protocol.Notification_NID = Protocol.NID_BARCODE_VAL;
		buffer[5] = Protocol.RC = ACKMessage;
		buffer[6] = Protocol.ETX;

		byte LRC = Protocol.LRCCalculator(buffer);
		buffer[7] = LRC;

		if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
			mBluetoothChatService.write(buffer);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
	}

	// NFC ACK, N_ID = 2
	public static void NFCAKCMessage(byte ACKMessage) {
		// Same as BarcodeAKCMessage, but with NID_NFC_VAL as the ID.
		byte[] buffer = new byte[8];

		buffer[0] = Protocol.STX;
		buffer[1] = Protocol.LL = 0x03;
		buffer[2] = Protocol.HL = 0x00;
		buffer[3] = Protocol.MT_A;
		buffer[4] = Protocol.Notification_NID = Protocol.NID_NFC_VAL;
		buffer[5] = Protocol.RC = ACKMessage;
		buffer[6] = Protocol.ETX;

		byte LRC = Protocol.LRCCalculator(buffer);
		buffer[7] = LRC;

		if (mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
			mBluetoothChatService.write(buffer);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
	}

	// Returns 0 on success, 1 on error response, 2 on timeout
	private static int ResponseMSG(int Timeout) {
		int result = 0;
		boolean TimeOut = false;
		long tick = System.currentTimeMillis();

		// Busy-waits on Protocol.Response_Result, which ProcessPacketData sets from byte 6 of an
		// acknowledgement. Any other value keeps the loop going until the timeout.
		while (true) {
			if (System.currentTimeMillis() - tick > Timeout) {
				TimeOut = true;
				break;
			}

			if (Protocol.Response_Result == Protocol.Response_Success) // Success
			{
				result = 0;
				break;
			} else if (Protocol.Response_Result == Protocol.Response_Fail) // Error
			{
				result = 1;
				break;
			}

		}

		if (TimeOut) {
			result = 2;
		}

		// Only an error response posts what 7 to the handler; a timeout posts nothing.
		switch (result) {
		case 0:
			break;

		case 1:
			mHandler.obtainMessage(7, -1, -1, null).sendToTarget();
			break;
		}

		// Reset to -1 before returning, so the next wait starts without a result.
		Protocol.Response_Result = -1;
		return result;
	}

	/**
	 * Every frame sent this way is preceded by NullSendWrite, so each call blocks for at least 200
	 * ms before the frame goes out.
	 */
	private static void BTWrite(byte[] buffer) {
		NullSendWrite();
		mBluetoothChatService.write(buffer);
	}

	private static void NullSendWrite() {
		// Five zero bytes are written ahead of a frame, then the thread sleeps 200 ms. An
		// interrupt ends the sleep early and is discarded.
		byte[] Nullbuffer = new byte[5];
		mBluetoothChatService.write(Nullbuffer);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Null or empty input gives null. A "0" is prefixed and the last two characters kept, so 0x0A
	 * gives "0a" and 0xFF gives "ff".
	 */
	private static String byteArrayToHex(byte[] ba) {
		if (ba == null || ba.length == 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer(ba.length * 2);
		String hexNumber;
		for (int x = 0; x < ba.length; x++) {
			hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

			sb.append(hexNumber.substring(hexNumber.length() - 2));
		}
		return sb.toString();
	}

	/**
	 * Upper-case digits indexed by nibble value, used by bytesToHex.
	 */
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	private static String bytesToHex(byte[] bytes) {
		// A null array throws here, outside the try. Each byte yields its high nibble, then its
		// low nibble, so 0xAB becomes 'A', 'B'.
		char[] hexChars = new char[bytes.length * 2];
		try {
			for (int j = 0; j < bytes.length; j++) {
				int v = bytes[j] & 0xFF;
				hexChars[j * 2] = hexArray[v >>> 4];
				hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			}
			return new String(hexChars);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * No zero padding: each char becomes its shortest hex form, so "\nA" gives "a41", and the
	 * result cannot be split back into fixed-width pairs.
	 */
	private static String asciiToHex(String asciiValue) {
		char[] chars = asciiValue.toCharArray();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			hex.append(Integer.toHexString(chars[i]));
		}

		return hex.toString();
	}

	/**
	 * Each pair of hex digits becomes one byte, high digit first, so "1f" gives 0x1F. An odd
	 * length throws at the last charAt and returns null. Character.digit yields -1 for a non-hex
	 * character without throwing, so "zz" gives (-1 << 4) + -1 = -17, which is 0xEF.
	 */
	private static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];

		try {
			for (int i = 0; i < len; i += 2) {
				data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
						+ Character.digit(s.charAt(i + 1), 16));
			}
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}

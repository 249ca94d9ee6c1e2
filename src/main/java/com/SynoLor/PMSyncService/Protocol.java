/*
 * Holds process-wide static state and constants for a byte-framed protocol: frame marker bytes,
 * message-type letters, command, parameter and response-code slots, the last reply values, and
 * barcode symbology bit flags. Every field is static, so all callers share one copy, and the
 * volatile reply slots make a write from one thread visible to readers on another. LRCCalculator
 * computes the XOR checksum over a frame's length bytes and payload.
 */
package com.SynoLor.PMSyncService;

public class Protocol {

	public static boolean DateTime = false;

	public static boolean GPS_NMEA_BYPASS = false;
	public static boolean GPS_NMEA_POWER = false;
	public static boolean LRCCalcEnable = false;
	public static String ReceiveToString = null;
	public static String NMEAString = null;
	public static boolean NMEAFirst = true;

	public static boolean IsASCIIReceived = false;

	public static int SymbologyID = 0;
	public static int ScannerType = 0;

	public static byte KeyEvent;

	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;

	public static byte LL = 0x00;
	public static byte HL = 0x00;

	public static final byte MT_Q = 'Q';
	public static final byte MT_R = 'R';
	public static final byte MT_N = 'N';
	public static final byte MT_A = 'A';

	public static byte CMD = 0x00;
	public static byte PARA = 0x00;
	public static byte DATA = 0x00;

	public static byte RC = 0x00;

	/**
	 * Starts at 0xFF, which matches neither Response_Success nor Response_Fail, so it reads as no
	 * result until a reply sets it.
	 */
	public static volatile byte Response_Result = (byte) 0xFF;
	public static final byte Response_Success = 0x00;
	public static final byte Response_Fail = 0x01;
	
	public static byte Notification_NID = 0x00;
	public static byte Notification_RC = 0x00;
	
	public static byte NULL_Result = (byte) 0xFF;
	
	public static int BatchMode = 0;

	/**
	 * Expects byte 0 to hold the start marker, byte 1 the low length byte and byte 2 the high
	 * length byte, with the payload after them; the checksum excludes byte 0.
	 */
	public static byte LRCCalculator(byte[] responseStream) {

		byte LRC = 0x00;

		try {
			// Byte 2 is used signed, so a value of 0x80 or more makes the loop bound below 1 and
			// the result 0x00.
			int HLData = responseStream[2];
			int LLData = 0x00;
			// Byte 1 is unsigned by adding 0x100 when negative, e.g. 0xC8 reads as -56 and becomes
			// 200.
			if (responseStream[1] < 0) {
				LLData = responseStream[1] + 0x100;
			} else {
				LLData = responseStream[1];
			}

			// XORs bytes 1 through length + 2. For example, with bytes 1 and 2 of 0x03 and 0x00,
			// the length is 3, so i runs 1..5 and covers both length bytes and three payload
			// bytes.
			for (int i = 1; i < LLData + (HLData * 256) + 3; i++) {
				LRC = (byte) (LRC ^ responseStream[i]);
			}
		} catch (Exception e) {
			LRC = 0x00;
		}

		return LRC;

	}

	public static volatile byte[] BLUETOOTH_GetMACAdress = null;
	public static volatile byte[] BLUETOOTH_GetFirmwareVersion = null;

	public static volatile byte[] NFC_GetFirmwareVersion = null;
	public static volatile byte[] NFC_DetectInfo = null;
	public static volatile byte[] NFC_ReadBlcok = null;
	public static volatile byte[] NFC_ReadSector = null;
	public static volatile byte[] NFC_TypeADataExchange = null;
	public static volatile byte[] NFC_TypeBDataExchange = null;

	public static volatile byte[] SYSTEM_GetDeviceFirmwareVersion = null;
	public static volatile byte[] SYSTEM_GetDeviceSerialNumber = null;
	public static byte[] SYSTEM_GetScannerSerialNumber = null;
	public static volatile byte[] SYSTEM_GetPartNumber = null;
	public static byte[] SYSTEM_GetBoardSerialNumber = null;

	public static byte[] SYSTEM_SetImportSettings = null;
	public static volatile byte[] SYSTEM_GetExportSettings = null;

	public static volatile int GetScannerType = -1;
	public static volatile byte[] GetNumberOfBarcodes = null;

	public static volatile int GetFreeMemoryAvailable = -1;
	
	public static volatile int GetBattery = -1;

	public static final byte NID_BARCODE_VAL = 0x01;
	public static final byte NID_NFC_VAL = 0x02;
	public static final byte NID_DEBUG_MSG = (byte) 0x99;

	public static byte N4313_EnableSymbologies = 0x12;
	public static byte SE965_EnableSymbologies = 0x14;
	public static byte SE655_EnableSymbologies = 0x16;
	public static byte SE4710_EnableSymbologies = 0x18;

	/**
	 * Each value is a distinct power of two, so several symbologies can be OR-ed into one int
	 * mask. The highest value is bit 30, so the sign bit stays unused.
	 */
	public static int CODABAR = 0x0001;
	public static int BOOKLAND_EAN = 0x0002;
	public static int CHINA_POST = 0x0004;
	public static int CHINESE2OF5 = 0x0008;
	public static int CODE11 = 0x0010;
	public static int CODE128 = 0x0020;
	public static int CODE39 = 0x0040;
	public static int CODE93 = 0x0080;
	public static int DISCRETE2OF5 = 0x0100;
	public static int EAN13 = 0x0200;
	public static int EAN8 = 0x0400;
	public static int GS1128 = 0x0800;
	public static int GS1DATABAR14 = 0x1000;
	public static int GS1DATABAREXPANDED = 0x2000;
	public static int GS1DATABARLIMITED = 0x4000;
	public static int GS1DATABAROMNIDIRECTIONAL = 0x8000;
	public static int INTERLEAVED2OF5 = 0x10000;
	public static int ISBT128 = 0x20000;
	public static int KOREAN3OF5 = 0x40000;
	public static int MATRIX2OF5 = 0x80000;
	public static int MSI = 0x100000;
	public static int NEC2OF5 = 0x200000;
	public static int PLESSEY = 0x400000;
	public static int STRAIGHT2OF5IATA = 0x800000;
	public static int STRAIGHT2OF5INDUSTRIAL = 0x1000000;
	public static int TELEPEN = 0x2000000;
	public static int TRIOPTIC_TRIOPTICCODE39 = 0x4000000;
	public static int UCCCOUPON = 0x8000000;
	public static int UPCA = 0x10000000;
	public static int UPCE = 0x20000000;
	public static int UPCE1 = 0x40000000;

	/**
	 * This group restarts at 0x0001 and reuses the first group's numbers; for example, USPOSTNET
	 * equals CODABAR. A mask built from both groups cannot tell them apart.
	 */
	public static int USPOSTNET = 0x0001;
	public static int USPLANET = 0x0002;
	public static int UKPOSTAL = 0x0004;
	public static int JAPANPOSTAL = 0x0008;
	public static int AUSTRALIAPOST = 0x0010;
	public static int NETHERLANDSKIXCODE = 0x0020;
	public static int USPS4CB_ONECODE_INTELLIGENTMAIL = 0x0040;
	public static int UPUFICSPOSTAL = 0x0080;
	public static int COMPOSITECCC = 0x0100;
	public static int COMPOSITECCAB = 0x0200;
	public static int COMPOSITETLC39 = 0x0400;
	public static int PDF417 = 0x0800;
	public static int MICROPDF417 = 0x1000;
	public static int DATAMATRIX = 0x2000;
	public static int MAXICODE = 0x4000;
	public static int QRCODE = 0x8000;
	public static int MICROQR = 0x10000;
	public static int AZTEC = 0x20000;
	public static int HANXIN = 0x40000;
	
}

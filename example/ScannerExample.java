// The README's example: the app's part, as an app joins the library, against the scanner's
// stand-in. Run it with: mvn -B test -Dtest=ScannerExample

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.SynoLor.PMSyncService.BluetoothChatService;
import com.SynoLor.PMSyncService.SendCommand;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scanner.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScannerExample {

	@Test
	public void run() throws Exception {
		// Counted down by the first Handler message with code 2, a scan, so the example ends once
		// the scan arrives, or after 5 s.
		final CountDownLatch barcode = new CountDownLatch(1);

		// The app's Handler, on a looper of its own: prints each message it gets.
		HandlerThread appThread = new HandlerThread("app");
		appThread.start();
		Handler handler = new Handler(appThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Scan payloads arrive as byte arrays. Other objects print through String.valueOf,
				// which gives "null" when there is none.
				String text = msg.obj instanceof byte[] ? new String((byte[]) msg.obj) : String.valueOf(msg.obj);
				System.out.println("Handler: code " + msg.what + ", " + text);
				if (msg.what == 2)
					barcode.countDown();
			}
		};

		// The scanner, with the values that it reports.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		ScannerStandIn scanner = new ScannerStandIn(device);
		// Set before the commands, because the scanner answers each command from the payload it
		// holds at that moment.
		scanner.setPayload(0x64, 0x05, "PM-2024-00123".getBytes());
		scanner.setPayload(0x64, 0x03, new byte[] { 87 });

		BluetoothChatService chatService = new BluetoothChatService();
		SendCommand.SendCommandInit(chatService, handler);
		chatService.connect(device);

		// Commands wait for their reply, so they run off the thread that receives.
		System.out.println("ScanSetBeep(true): " + SendCommand.ScanSetBeep(true));
		System.out.println("Serial number: " + SendCommand.SysGetDeviceSerialNumber());
		System.out.println("Battery: " + SendCommand.SysGetBatteryStatus());

		scanner.sendNotification(1, "4006381333931".getBytes());
		// The result of await is ignored, so with no scan in 5 s the example still stops without
		// failing.
		barcode.await(5, TimeUnit.SECONDS);

		chatService.stop();
		appThread.quitSafely();
	}
}

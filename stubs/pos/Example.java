/*
 * The example: the library calls that the screen doesn't reach, made on the stand-in POS device
 * (Device) from a worker thread, as an app makes them; prints each result.
 */
package pos;

import android.content.Context;

import com.veldenia.zposapi.Operation;
import com.veldenia.zposextlib.ipc.AppInfo;
import com.veldenia.zposextlib.ipc.OperationType;
import com.veldenia.zposlogerapi.ZLog;
import com.veldenia.zposprinterapi.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Device.arrange();
        Context context = RuntimeEnvironment.getApplication();
        Printer printer = Printer.Companion.getInstance(context);
        show("Printer.getDeviceSN", Device.call(() -> printer.getDeviceSN(10)));
        show("Printer.getDeviceName", Device.call(() -> printer.getDeviceName(10)));
        show("Printer.getQRCode", Device.call(() -> printer.getQRCode(10)));
        show("Printer.getAppInfo", describe(Device.call(() -> printer.getAppInfo(10))));
        show("Printer.getResponse(GetDeviceSN)", Device.call(() -> printer.getResponse(10, OperationType.GetDeviceSN)));

        Operation operation = Operation.Companion.getInstance(context);
        String[] purchase = Device.call(() -> operation.passOperation(1, 12.5, ""));
        show("purchase 12.5", Arrays.toString(purchase));
        show("tech reversal", Arrays.toString(Device.call(() -> operation.passOperation(0, 0.0, ""))));
        show("purchase 3.0", Arrays.toString(purchase = Device.call(() -> operation.passOperation(1, 3.0, ""))));
        String rrn = purchase[2];
        show("customer reversal of " + rrn, Arrays.toString(Device.call(() -> operation.passOperation(2, 0.0, rrn))));
        show("return 2.0", Arrays.toString(Device.call(() -> operation.passOperation(3, 2.0, ""))));
        show("batch close", Arrays.toString(Device.call(() -> operation.passOperation(4, 0.0, ""))));
        show("init", Arrays.toString(Device.call(() -> operation.passOperation(5, 0.0, ""))));
        show("unknown operation 9", Arrays.toString(Device.call(() -> operation.passOperation(9, 0.0, ""))));
        show("Operation.getAppInfo", describe(Device.call(operation::getAppInfo)));

        show("ZLog.setLevel(2), old level", ZLog.Companion.setLevel(2));
        ZLog.Companion.d(2, "Example", "a level 2 line, logged");
        ZLog.Companion.d(3, "Example", "a level 3 line, dropped");
        ZLog.Companion.add("Example", "hex data", "ZPOS hex dump example".getBytes());
        show("ZLog.getLevel", ZLog.Companion.getLevel());
        ZLog.Companion.sendLog(Device.serialNumber);
        Device.runUntil(() -> true, 1);
    }

    private static void show(String call, Object result) {
        System.out.println("example: " + call + " -> " + result);
    }

    private static String describe(AppInfo info) {
        return info == null ? null : info.getApplicationName() + " " + info.getApplicationVersion()
                + " " + info.getApplicationChecksum() + " " + info.getApplicationInfo();
    }
}

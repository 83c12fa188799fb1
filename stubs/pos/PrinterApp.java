/*
 * Stand-in (stubs/): the POS device's printer app. Prints the html and html2 of PrintData as text on
 * its paper (standard output, and the list `paper`), or answers the caller's flag when the device is
 * out of paper; answers the device's serial number, name and QR code, and its own AppInfo.
 */
package pos;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import com.veldenia.zposextlib.ipc.OperationType;

import java.util.ArrayList;
import java.util.List;

public class PrinterApp extends StandInService {
    public static final String PACKAGE = "com.veldenia.zpos.printer.standin";

    /** What the printer has printed, one entry a text. */
    public static final List<String> paper = new ArrayList<>();

    @Override
    protected String packageName() {
        return PACKAGE;
    }

    @Override
    protected Bundle answer(OperationType opType, Bundle request) {
        Bundle reply = new Bundle();
        switch (opType) {
            case PrintData:
                if (Device.paperOut) {
                    reply.putInt("result", request.getInt("flag"));
                    break;
                }
                print(request.getString("html"));
                print(request.getString("html2"));
                reply.putInt("result", 0);
                break;
            case GetDeviceSN:
                reply.putString("result", Device.serialNumber);
                break;
            case GetDeviceName:
                reply.putString("result", Build.MANUFACTURER + " " + Build.MODEL);
                break;
            case GetQRCode:
                reply.putString("result", "SN:" + Device.serialNumber + ";TID:" + Device.terminalId);
                break;
            case GetAppInfo:
                return appInfo();
            default:
                reply.putInt("result", -1);
        }
        return reply;
    }

    private static void print(String html) {
        String text = html == null ? "" : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        paper.add(text);
        System.out.println("printer: " + text);
    }
}

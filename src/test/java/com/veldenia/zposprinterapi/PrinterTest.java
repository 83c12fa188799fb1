package com.veldenia.zposprinterapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.veldenia.zposextlib.ipc.AppInfo;
import com.veldenia.zposextlib.ipc.OperationType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pos.Device;
import pos.PrinterApp;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private Printer printer;

    @Before
    public void setUp() {
        // arrange empties PrinterApp.paper, so the final check of the print test sees only that
        // test's calls.
        Device.arrange();
        printer = Printer.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // paperOut is a static Device field; it is reset so that later tests print with paper.
        Device.paperOut = false;
    }

    @Test
    public void queriesAnswerFromThePrinterApp() throws Exception {
        assertEquals(Device.serialNumber, Device.call(() -> printer.getDeviceSN(10)));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, Device.call(() -> printer.getDeviceName(10)));
        assertTrue(Device.call(() -> printer.getQRCode(10)).contains(Device.serialNumber));
        AppInfo info = Device.call(() -> printer.getAppInfo(10));
        assertEquals(PrinterApp.PACKAGE, info.getApplicationInfo());
        // 1.0 is the versionName that Device gives every app it installs.
        assertEquals("1.0", info.getApplicationVersion());
        assertEquals(Device.serialNumber,
                Device.call(() -> printer.getResponse(10, OperationType.GetDeviceSN)).getString("result"));
    }

    @Test
    public void printResultFollowsTheReplyCode() throws Exception {
        // With paper out, printData is expected to give CONTINUE_WITHOUT_PRINTING or
        // REFUSE_OPERATION when given that flag, and PRINT_ERROR for flag 7.
        Device.paperOut = true;
        assertEquals(Printer.PrintResult.CONTINUE_WITHOUT_PRINTING,
                Device.call(() -> printer.printData("a", "b", Printer.Flag.CONTINUE_WITHOUT_PRINTING, 10)));
        assertEquals(Printer.PrintResult.REFUSE_OPERATION,
                Device.call(() -> printer.printData("a", "b", Printer.Flag.REFUSE_OPERATION, 10)));
        assertEquals(Printer.PrintResult.PRINT_ERROR, Device.call(() -> printer.printData("a", "b", 7, 10)));
        // None of the three calls puts anything on the paper.
        assertTrue(PrinterApp.paper.isEmpty());
    }
}

/*
 * Clears both install flags before arrange, so only the logger app is installed and routed. It
 * then checks what the screen and the libraries report when their calls get no service.
 */
package com.selsarel.countrycodeapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import com.veldenia.zposapi.Operation;
import com.veldenia.zposprinterapi.Printer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pos.Device;

/** A device without the printer and card payment apps: their binds never connect. */
@RunWith(RobolectricTestRunner.class)
public class NoPosAppsTest {

    @Before
    public void setUp() {
        // arrange reads these flags, so they must be set before it is called.
        Device.printerInstalled = false;
        Device.cardInstalled = false;
        Device.arrange();
    }

    @Test
    public void screenShowsPrintErrorAndEmptyAppIds() {
        Activity screen = Robolectric.buildActivity(MainActivityJava.class).setup().get();
        // With no printer service the print call is expected to give PRINT_ERROR, and both app ids
        // come back empty rather than missing.
        assertEquals("printResult: PRINT_ERROR", Device.tap(screen.findViewById(R.id.btn1)));
        assertEquals("Success printerAppId: ", Device.tap(screen.findViewById(R.id.btn3)));
        assertEquals("Success operationAppId: ", Device.tap(screen.findViewById(R.id.btn4)));
    }

    @Test
    public void libraryCallsWithoutReply() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Printer printer = Printer.Companion.getInstance(context);
        // Without a reply, getDeviceSN is expected to return null.
        assertNull(Device.call(() -> printer.getDeviceSN(1)));
        Operation operation = Operation.Companion.getInstance(context);
        // passOperation is expected to report code 998 as element 0 when the card app cannot be
        // reached.
        assertEquals("998", Device.call(() -> operation.passOperation(5, 0.0, ""))[0]);
    }
}

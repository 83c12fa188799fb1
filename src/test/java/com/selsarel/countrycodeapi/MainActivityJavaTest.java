package com.selsarel.countrycodeapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import pos.CardApp;
import pos.Device;
import pos.PrinterApp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJavaTest {
    private Activity screen;

    @Before
    public void setUp() {
        // arrange empties the printer's paper, the card journal and the logger lines, and routes
        // the apps' bind intents before the screen is created.
        Device.arrange();
        screen = Robolectric.buildActivity(MainActivityJava.class).setup().get();
    }

    @After
    public void tearDown() {
        // paperOut is static; without this reset the out-of-paper test would leave later tests in
        // the same JVM without paper.
        Device.paperOut = false;
    }

    @Test
    public void screensOpen() {
        assertTrue(screen.findViewById(R.id.ediText1) instanceof EditText);
        assertTrue(screen.findViewById(R.id.ediText2) instanceof EditText);
        for (int id : new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}) {
            assertFalse(((Button) screen.findViewById(id)).getText().toString().isEmpty());
        }
        // MainActivity, unlike MainActivityJava, is expected to set no content: its content frame
        // has no children.
        Activity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) empty.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void printButtonPrintsBothFields() {
        ((EditText) screen.findViewById(R.id.ediText1)).setText("<b>Total</b>");
        ((EditText) screen.findViewById(R.id.ediText2)).setText("Thank you");
        // tap waits up to 240 seconds for a new toast and returns its text, here the screen's
        // report of the print call.
        assertEquals("printResult: PRINT_OK", Device.tap(screen.findViewById(R.id.btn1)));
        // The paper is expected to hold the first field without its <b> markup, then the second
        // field, one entry each.
        assertEquals(Arrays.asList("Total", "Thank you"), PrinterApp.paper);
    }

    @Test
    public void printButtonOutOfPaperContinuesWithoutPrinting() {
        Device.paperOut = true;
        assertEquals("printResult: CONTINUE_WITHOUT_PRINTING", Device.tap(screen.findViewById(R.id.btn1)));
        assertTrue(PrinterApp.paper.isEmpty());
    }

    @Test
    public void purchaseButtonShowsSixResultLines() {
        // The purchase toast joins its result lines with newlines.
        String[] lines = Device.tap(screen.findViewById(R.id.btn2)).split("\n");
        assertEquals("Success operationResult: 00", lines[0]);
        assertEquals("MerchandisePurchase approved", lines[1]);
        assertEquals(Device.terminalId, lines[3]);
        // CardApp writes Amt with two decimals in its check, so this line shows that the button's
        // purchase carries 5.55.
        assertTrue(Arrays.asList(lines).contains("Amount: 5.55"));
        assertEquals(Device.bank, lines[lines.length - 1]);
    }

    @Test
    public void appIdButtonsShowTheInstalledApps() {
        // The ids are the package names that Device installed for the printer and card apps.
        assertEquals("Success printerAppId: " + PrinterApp.PACKAGE, Device.tap(screen.findViewById(R.id.btn3)));
        assertEquals("Success operationAppId: " + CardApp.PACKAGE, Device.tap(screen.findViewById(R.id.btn4)));
    }
}

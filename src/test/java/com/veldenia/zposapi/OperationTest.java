package com.veldenia.zposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import pos.CardApp;
import pos.Device;

@RunWith(RobolectricTestRunner.class)
public class OperationTest {
    private Operation operation;

    @Before
    public void setUp() {
        Device.arrange();
        operation = Operation.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Device.call runs passOperation on a worker thread and keeps the main looper turning until
     * the call is done, so the card app's reply can be delivered.
     */
    private String[] pass(int index, double amount, String rrn) throws Exception {
        return Device.call(() -> operation.passOperation(index, amount, rrn));
    }

    /**
     * Reads the rqUID that Operation is expected to store; the tests match it against the RqUID
     * line of the check.
     */
    private static String storedRqUID() throws Exception {
        return new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "zposfiles/API/rqUID").toPath()));
    }

    @Test
    public void cardOperationsReachTheCardApp() throws Exception {
        String[] purchase = pass(1, 10.0, "");
        assertEquals("00", purchase[0]);
        // CardApp formats Amt with two decimals, so 10.0 shows as Amount: 10.00.
        assertTrue(purchase[4].contains("Amount: 10.00\n"));
        String rqUID = storedRqUID();
        assertTrue(purchase[4].contains("RqUID: " + rqUID));

        // The check's RqUID line shows that the stored RqUID is sent. CardApp therefore finds the
        // purchase by that value, removes it from its journal and names the purchase's TrnRefId in
        // its description.
        String[] techReversal = pass(0, 0.0, "");
        assertEquals("TechReversal of MerchandisePurchase " + purchase[2], techReversal[1]);
        assertTrue(techReversal[4].contains("RqUID: " + rqUID));

        purchase = pass(1, 7.0, "");
        // A customer reversal is looked up by TrnRefId, here that of the 7.0 purchase. No RqUID is
        // sent, so the check has no RqUID line.
        String[] customerReversal = pass(2, 0.0, purchase[2]);
        assertEquals("CustomerReversal of MerchandisePurchase " + purchase[2], customerReversal[1]);
        assertFalse(customerReversal[4].contains("RqUID"));

        String[] refund = pass(3, 4.0, "");
        assertEquals("Return approved", refund[1]);
        assertTrue(refund[4].contains("RqUID: " + storedRqUID()));
        // The return stored a new rqUID, so the file no longer holds the first purchase's value.
        assertFalse(rqUID.equals(storedRqUID()));

        // Both purchases were reversed and left the journal, so only the 4.00 return remains;
        // CardApp counts a return negative: 1 operation, total -4.00.
        assertEquals("Batch closed: 1 operations, total -4.00", pass(4, 0.0, "")[1]);
        assertEquals("00", pass(5, 0.0, "")[0]);
        // getAppInfo is expected to carry the card app's package name in its application info
        // field.
        assertEquals(CardApp.PACKAGE, Device.call(operation::getAppInfo).getApplicationInfo());
    }

    @Test
    public void amountIsSentOnlyAboveZero() throws Exception {
        // CardApp treats an amount of 0 as missing and answers 30, a format error; its check has
        // an Amount line only for amounts above zero.
        String[] purchase = pass(1, 0.0, "");
        assertEquals("30", purchase[0]);
        assertFalse(purchase[4].contains("Amount"));
    }

    @Test
    public void unknownIndexAndUnreadableRqUIDGiveErrorCodes() throws Exception {
        // Index 6 names no operation; its expected code is 997.
        String[] unknown = pass(6, 1.0, "");
        // No purchase or return has stored a rqUID yet.
        assertEquals("996", pass(0, 0.0, "")[0]);
        // Each call's result is its own.
        assertEquals("997", unknown[0]);
    }
}

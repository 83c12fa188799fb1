package com.veldenia.zposextlib.ipc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.veldenia.zposextlib.ipc.OperationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pos.Device;
import pos.PrinterApp;

@RunWith(RobolectricTestRunner.class)
public class IPCClientTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.arrange();
    }

    /**
     * The opType travels as a serializable in the message data, and what is the message code the
     * server checks.
     */
    private static Message request(int what) {
        Bundle data = new Bundle();
        data.putSerializable("opType", OperationType.GetDeviceSN);
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        return msg;
    }

    @Test
    public void sendsToTheBoundServiceAndWaitsForItsReply() throws Exception {
        Bundle reply = Device.call(() -> {
            // Bind and send run in one Device.call, so the main looper keeps running while the
            // worker waits for the connection and the reply.
            IPCClient.INSTANCE.bindService(context, PrinterApp.PACKAGE, 5);
            return IPCClient.INSTANCE.sendAndWaitResponse(request(1), 5);
        });
        assertEquals(Device.serialNumber, reply.getString("result"));
        // The server hands only what == 1 to its handler: another message gets no reply.
        assertNull(Device.call(() -> IPCClient.INSTANCE.sendAndWaitResponse(request(2), 1)));
        IPCClient.INSTANCE.unbindService(context);
        // After unbindService, the request answered earlier is expected to give null.
        assertNull(Device.call(() -> IPCClient.INSTANCE.sendAndWaitResponse(request(1), 5)));
    }
}
